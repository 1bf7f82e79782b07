/*
 * Runs a GET in an AsyncTask and reports the body, or a failure, to a listener on the main thread;
 * bad statuses and I/O errors are logged with E_30603.
 */
package com.renriria.sdk;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the ad server's response off the main thread.
 */
class NetworkConnector {

    interface ResponseListener {
        /**
         * Called on the main thread: success with the body on an HTTP 2xx answer, else false and
         * null.
         */
        void onResponse(boolean success, String response);
    }

    private NetworkConnector() { }

    /**
     * Starts a GET of url and returns its task, which may be cancelled.
     */
    static AsyncTask getNetworkResponse(String url, ResponseListener listener) {
        // THREAD_POOL_EXECUTOR lets several requests run in parallel instead of queuing behind
        // other AsyncTasks on the serial default executor.
        return new ResponseTask(url, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class ResponseTask extends AsyncTask<Void, Void, String> {
        private final String url;
        private final ResponseListener listener;

        ResponseTask(String url, ResponseListener listener) {
            this.url = url;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... voids) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                int status = connection.getResponseCode();
                // Integer division keeps only the hundreds digit: 204 gives 2 and passes, while
                // 302 gives 3 and 404 gives 4, and both fail.
                if (status / 100 != 2) {
                    AdZoneLogger.sharedLogger().error("NetworkConnector", AdZoneError.E_30603 + " Ad server answered " + status);
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    // The bytes are decoded as UTF-8 whatever charset the server declares; an
                    // empty 2xx body gives an empty string, which still counts as success.
                    return body.toString("UTF-8");
                }
            } catch (IOException e) {
                AdZoneLogger.sharedLogger().error("NetworkConnector", AdZoneError.E_30603 + " " + e);
                return null;
            } finally {
                // The connection is released on every path, including the early return on a bad
                // status.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String response) {
            // When the task is cancelled, AsyncTask skips onPostExecute, so the listener is never
            // called.
            listener.onResponse(response != null, response);
        }
    }
}
