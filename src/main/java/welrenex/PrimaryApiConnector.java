/*
 * Builds, for each API action, a POST connection to the base address followed by the action's enum
 * name, with a JSON content type and the API key header. Opening the connection sends nothing; the
 * request goes out only once the caller writes the body or reads the answer.
 */
package welrenex;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens a connection for an API action: a POST to the primary API address followed by the
 * action's name, carrying the API key. The address is a setting (setAddress); runs point it at
 * their own server.
 */
public class PrimaryApiConnector implements ReadableCache<ApiService.ApiAction, HttpURLConnection> {

    private static volatile String address = "http://api.example/";
    private final String apiKey;

    public PrimaryApiConnector(String apiKey) {
        this.apiKey = apiKey;
    }

    public static void setAddress(String baseUrl) {
        address = baseUrl;
    }

    /**
     * SecondaryApiConnector overrides this, so get builds its URLs on that class's own address.
     */
    String address() {
        return address;
    }

    @Override
    public HttpURLConnection get(ApiService.ApiAction action) throws ConversionException {
        try {
            // The name is appended as it is, so the base address has to end where a path segment
            // can follow.
            HttpURLConnection connection = (HttpURLConnection) new URL(address() + action.name()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Api-Key", apiKey);
            return connection;
        } catch (IOException e) {
            throw new ConversionException("Failed to open " + action, e);
        }
    }

    @Override
    public boolean contains(ApiService.ApiAction action) {
        // Every action can be opened, so contains never touches the network.
        return true;
    }
}
