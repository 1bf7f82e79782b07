/*
 * Has its own static address and overrides address(), so get builds URLs on this address while all
 * other request setup stays shared.
 */
package welrenex;

/**
 * As PrimaryApiConnector, on the secondary API address (its own setting), which the client falls
 * back to.
 */
public class SecondaryApiConnector extends PrimaryApiConnector {

    private static volatile String address = "http://api2.example/";

    public SecondaryApiConnector(String apiKey) {
        super(apiKey);
    }

    public static void setAddress(String baseUrl) {
        address = baseUrl;
    }

    @Override
    String address() {
        return address;
    }
}
