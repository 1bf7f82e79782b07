/*
 * Runs the blocking Play services lookup in doInBackground and delivers its id, or null after any
 * failure, through onPostExecute.
 */
package com.renriria.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.ValueCallback;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Fetches the device's advertising id from Google Play services off the main thread and hands it
 * to the callback on the main thread: null when it cannot be had.
 */
class AdvertisingIdTask extends AsyncTask<Void, Void, String> {
    private final Context context;
    private final ValueCallback<String> callback;

    AdvertisingIdTask(Context context, ValueCallback<String> callback) {
        // Only the application context is kept, so the running task holds no Activity.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            // Any exception, for instance Play services being absent, is logged with E_30000 and
            // turned into null.
            AdZoneLogger.sharedLogger().error("AdvertisingIdTask", AdZoneError.E_30000 + " " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String id) {
        callback.onReceiveValue(id);
    }
}
