/*
 * HTTP helpers built on HttpURLConnection. request sends any method with an optional UTF-8 body
 * and returns the fully read body, headers and status. fetchBytes and fetchString do a buffered
 * GET and disconnect before returning. openStream and openResponse leave the connection open and
 * return its live input stream. Every method turns a 401 status into UnauthorizedException, and
 * turns MalformedURLException and ProtocolException into a plain IOException after logging them.
 */
package welrenex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebUtil {

    private static final Logger logger = LoggerFactory.getLogger(WebUtil.class);

    /**
     * Carries an unread response stream together with a copy of the headers and the status; only
     * the body is exposed.
     */
    public static class StreamResponse {

        private final InputStream body;

        /**
         * putAll in the constructor copies the map entries, so later changes to the caller's map
         * do not reach here, though the List values are shared.
         */
        private final Map<String, List<String>> headers = new HashMap<String, List<String>>();

        private final int statusCode;

        public StreamResponse(final InputStream body, final Map<String, List<String>> headers, final int statusCode) {
            super();
            this.body = body;
            this.headers.putAll(headers);
            this.statusCode = statusCode;
        }

        public InputStream getBody() {
            return this.body;
        }

    }

    /**
     * Carries a fully read response body along with its headers and status code.
     */
    public static class Response {

        private final byte[] body;

        private final Map<String, List<String>> headers = new HashMap<String, List<String>>();

        private final int statusCode;

        public Response(final byte[] body, final Map<String, List<String>> headers, final int statusCode) {
            super();
            this.body = body;
            this.headers.putAll(headers);
            this.statusCode = statusCode;
        }

        public byte[] getBody() {
            return this.body;
        }

        public Map<String, List<String>> getHeaders() {
            // Each call returns a new map, so callers cannot change the stored headers, but the
            // List values are still shared.
            return new HashMap<String, List<String>>(this.headers);
        }

    }

    /**
     * Sends one request and buffers the whole reply. timeout is applied only as the read timeout,
     * in milliseconds. headers must not be null, and a null or empty body sends no request body.
     */
    public static Response request(final URL url, final Map<String, String> headers, final String method,
            final String body, final int timeout) throws UnauthorizedException, IOException {
        try {
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setReadTimeout(timeout);
                connection.setRequestMethod(method);
                for (final Entry<String, String> entry : headers.entrySet()) {
                    // addRequestProperty adds a value alongside any existing value for the same
                    // name instead of replacing it.
                    connection.addRequestProperty(entry.getKey(), entry.getValue());
                }
                connection.setDoInput(true);
                // Output must be enabled before the output stream is requested; an empty string
                // counts as no body.
                if (body != null && body.length() > 0) {
                    connection.setDoOutput(true);
                }

                if (body != null && body.length() > 0) {
                    final OutputStream oStr = connection.getOutputStream();

                    // getOutputStream has already opened the connection, and URLConnection ignores
                    // connect on an open connection.
                    connection.connect();
                    try {
                        // The body is encoded as UTF-8, and the stream is closed in finally even
                        // if copying fails.
                        StreamUtils.copy(new ByteArrayInputStream(body.getBytes("UTF-8")), oStr);
                    } finally {
                        oStr.close();
                    }
                } else {
                    connection.connect();
                }

                // getResponseCode completes the request if needed and reads the status line.
                final int responseCode = connection.getResponseCode();

                logger.info("response code " + responseCode);

                // A 401 is thrown before any body is read; the outer finally still disconnects.
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw new UnauthorizedException();
                }

                // A 204 reply returns an empty body with its headers without opening the input
                // stream.
                if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    final Map<String, List<String>> headerFields = connection.getHeaderFields();

                    return new Response(new byte[] {}, headerFields, HttpURLConnection.HTTP_NO_CONTENT);
                }

                final ByteArrayOutputStream response = new ByteArrayOutputStream();

                // HttpURLConnection's getInputStream throws IOException for 4xx and 5xx statuses,
                // so those fail here instead of producing a Response. The null branch turns a
                // missing stream into an IOException.
                final InputStream responseInputStream = connection.getInputStream();
                if (responseInputStream != null) {
                    try {
                        StreamUtils.copy(responseInputStream, response);
                    } finally {
                        responseInputStream.close();
                    }
                } else {
                    throw new IOException("<WebUtil><1>Failed to get response");
                }

                // The second getResponseCode returns the status already read, not a new request.
                return new Response(response.toByteArray(), connection.getHeaderFields(),
                        connection.getResponseCode());

            } finally {
                // Runs on every path, including the 401 throw, so the returned Response holds only
                // copied data.
                connection.disconnect();
            }
        } catch (final MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so this catch sees it before any
            // caller would.
            logger.error("<WebUtil><2>ERROR:", e);
            // The new IOException carries no cause, so the details survive only in the log.
            throw new IOException("<WebUtil><3>ERROR:");
        } catch (final ProtocolException e) {
            // Raised, for example, by setRequestMethod for a method HttpURLConnection does not
            // support, such as "PATCH".
            logger.error("<WebUtil><4>ERROR:", e);
            throw new IOException("<WebUtil><5>Error:");
        }
    }

    public static String fetchString(final URL url, final Map<String, String> headers) throws UnauthorizedException,
            IOException {
        // new String without a charset decodes with the platform default, unlike request's UTF-8
        // body.
        return new String(fetchBytes(url, headers));
    }

    public static String fetchString(final URL url, final Map<String, String> headers, final int timeout)
            throws UnauthorizedException, IOException {
        return new String(fetchBytes(url, headers, timeout));
    }

    public static byte[] fetchBytes(final URL url, final Map<String, String> headers) throws UnauthorizedException,
            IOException {
        // Defaults the read timeout to 30000 ms, i.e. 30 seconds.
        return fetchBytes(url, headers, 30000);
    }

    /**
     * Buffered GET that returns only the body bytes. Headers and status are discarded, and the
     * connection is disconnected in finally.
     */
    public static byte[] fetchBytes(final URL url, final Map<String, String> headers, final int timeout)
            throws UnauthorizedException, IOException {
        try {
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestMethod("GET");
                connection.setReadTimeout(timeout);
                connection.setDoOutput(false);
                connection.setDoInput(true);

                for (final Entry<String, String> entry : headers.entrySet()) {
                    connection.addRequestProperty(entry.getKey(), entry.getValue());
                }
                connection.connect();

                final ByteArrayOutputStream response = new ByteArrayOutputStream();

                // Checked before getInputStream, which would otherwise throw a plain IOException
                // for 401 instead of UnauthorizedException.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw new UnauthorizedException();
                }
                final InputStream responseInputStream = connection.getInputStream();
                if (responseInputStream != null) {
                    try {
                        StreamUtils.copy(responseInputStream, response);
                    } finally {
                        responseInputStream.close();
                    }
                } else {
                    throw new IOException("<WebUtil><1>Failed to get response");
                }

                return response.toByteArray();
            } finally {
                connection.disconnect();
            }
        } catch (final MalformedURLException e) {
            logger.error("<WebUtil><2>ERROR:", e);
            throw new IOException("<WebUtil><3>ERROR:");
        } catch (final ProtocolException e) {
            logger.error("<WebUtil><4>ERROR:", e);
            throw new IOException("<WebUtil><5>Error:");
        }
    }

    /**
     * GET whose connection outlives the call: the caller must close the returned stream, and that
     * close is what disconnects.
     */
    public static InputStream openStream(final URL url, final Map<String, String> headers) throws UnauthorizedException,
            IOException {
        try {
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(30000);
            connection.setDoOutput(false);
            connection.setDoInput(true);

            for (final Entry<String, String> entry : headers.entrySet()) {
                connection.addRequestProperty(entry.getKey(), entry.getValue());
            }
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // No stream is handed back on this path, so the connection is released here before
                // throwing.
                connection.disconnect();
                throw new UnauthorizedException();
            }
            final InputStream in;
            try {
                in = connection.getInputStream();
            } catch (final IOException e) {
                // If opening the body fails, for example on a 404, the connection is released and
                // the original exception is rethrown unchanged.
                connection.disconnect();
                throw e;
            }
            return new DelegatingInputStream(in) {

                @Override
                public void close() throws IOException {
                    // The wrapped stream is closed first, then the connection is disconnected; a
                    // disconnect failure is only logged, so close reports just stream errors.
                    super.close();
                    try {
                        connection.disconnect();
                    } catch (final Throwable t) {
                        logger.error("ERROR", t);
                    }
                }

            };

        } catch (final MalformedURLException e) {
            logger.error("<WebUtil><16>ERROR:", e);
            throw new IOException("<WebUtil><17>ERROR:");
        } catch (final ProtocolException e) {
            logger.error("<WebUtil><18>ERROR:", e);
            throw new IOException("<WebUtil><19>Error:");
        }
    }

    /**
     * GET that returns the live body stream together with a copy of the headers and the status.
     * StreamResponse keeps no reference to the connection, and disconnect is called here only on
     * the 401 path.
     */
    public static StreamResponse openResponse(final URL url, final Map<String, String> headers)
            throws UnauthorizedException, IOException {
        try {
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(30000);

            for (final Entry<String, String> entry : headers.entrySet()) {
                connection.addRequestProperty(entry.getKey(), entry.getValue());
            }
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                connection.disconnect();
                throw new UnauthorizedException();
            }

            return new StreamResponse(connection.getInputStream(), connection.getHeaderFields(),
                    connection.getResponseCode());

        } catch (final MalformedURLException e) {
            logger.error("<WebUtil><16>ERROR:", e);
            throw new IOException("<WebUtil><17>ERROR:");
        } catch (final ProtocolException e) {
            logger.error("<WebUtil><18>ERROR:", e);
            throw new IOException("<WebUtil><19>Error:");
        }
    }

}
