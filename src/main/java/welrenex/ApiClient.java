/*
 * Sends the SDK's two API calls over HTTP and parses their answers. Each call builds its body as
 * text. post then tries the primary connection source and falls back to the secondary on any
 * ApiException, so a caller sees a failure only when both fail. For each attempt, post writes the
 * body, reads the whole response as UTF-8 and always disconnects. getClientConfig turns the answer
 * into a ClientConfig, while logEvents returns the status and body and reports a 205 through
 * onNewInfo.
 */
package welrenex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

/**
 * The API client. Each call posts JSON to the primary host and, when that fails (no connection or
 * an error status), to the secondary one. A LOG_EVENT answered with 205 (Reset Content) means the
 * client's config is out of date: onNewInfo then gets a null response, which queues a config
 * fetch.
 */
public class ApiClient implements ApiService {

    /**
     * Each attempt asks its cache for a connection keyed by the action and disconnects it
     * afterwards.
     */
    private final ReadableCache<ApiAction, HttpURLConnection> primary;
    private final ReadableCache<ApiAction, HttpURLConnection> secondary;
    /**
     * In this class it is only ever called with null.
     */
    private final Callback2<Void, ClientConfig> onNewInfo;
    private final ValueHolder<String> appVersion;

    public ApiClient(ReadableCache<ApiAction, HttpURLConnection> primary,
                               ReadableCache<ApiAction, HttpURLConnection> secondary,
                               Callback2<Void, ClientConfig> onNewInfo, ValueHolder<String> appVersion) {
        this.primary = primary;
        this.secondary = secondary;
        this.onNewInfo = onNewInfo;
        this.appVersion = appVersion;
    }

    @Override
    public ClientConfig getClientConfig(ClientConfigRequest entry) throws ApiException {
        JsonObject request = new JsonObject();
        request.put("appId", entry.getId());
        request.put("sdkVersion", entry.getType());
        request.put("version", entry.getPayload());
        request.put("deviceId", entry.getExtra());
        request.put("call", entry.getTag());
        request.put("appVersion", appVersion.get());
        // Only the body is used, and the status of a successful call is dropped. Placements are
        // read from the whole body through EventTypeJsonConverter, and the other fields from the
        // top-level object.
        String body = post(ApiAction.GET_CLIENT_CONFIG, request.toString())[1];
        try {
            JsonObject config = new JsonObject(body);
            return new ClientConfig(
                    new HashSet<PlacementConfig>(new EventTypeJsonConverter().fromJson(body)),
                    config.getString("configVersion"),
                    config.getBoolean("adsEnabled"),
                    config.getInt("adsPerDay"),
                    config.getString("deviceId"),
                    config.getInt("interval"),
                    config.getBoolean("eventsDisabled"),
                    config.getString("assets"),
                    config.getString("homescreens"),
                    config.getBoolean("richMediaEnabled"));
        } catch (JsonException | ConversionException e) {
            throw new InvalidResponseException("Unreadable client config", e);
        }
    }

    @Override
    public ApiResponse logEvents(EventBatch req) throws ApiException {
        String[] answer = post(ApiAction.LOG_EVENT, req.getBody());
        // The status arrives as text from post. Any other status below 400 is accepted without
        // calling onNewInfo.
        if (answer[0].equals("205")) {
            onNewInfo.call(null);
        }
        // The status code, for example "205", fills the last slot and the response text fills the
        // body slot.
        return new ApiResponse(ApiAction.LOG_EVENT.name(), answer[1], answer[0]);
    }

    /**
     * Returns the status code and the body text.
     */
    private String[] post(ApiAction action, String body) throws ApiException {
        try {
            // An error status, an I/O failure or a conversion failure on the primary all move the
            // call to the secondary. The secondary's exception is the one the caller sees.
            return post(primary, action, body);
        } catch (ApiException e) {
            return post(secondary, action, body);
        }
    }

    private static String[] post(ReadableCache<ApiAction, HttpURLConnection> host, ApiAction action, String body)
            throws ApiException {
        HttpURLConnection connection = null;
        try {
            connection = host.get(action);
            // The body is written before getResponseCode, which is what completes the exchange.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above count as failure, so a 205 or a 3xx status is read as a
            // success.
            if (status >= 400) {
                throw new ApiException(action + " answered " + status);
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Stops at the first read that returns no bytes, which is -1 at the end of the
                // stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
            }
            return new String[]{String.valueOf(status), new String(text.toByteArray(), StandardCharsets.UTF_8)};
        } catch (IOException | ConversionException e) {
            throw new ApiException(action + " failed", e);
        } finally {
            // connection stays null when host.get fails, so disconnect is skipped.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
