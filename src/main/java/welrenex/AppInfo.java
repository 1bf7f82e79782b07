/*
 * Fixed SDK version values behind static getters; the private constructor blocks instances.
 */
package welrenex;

/**
 * The SDK's own version, sent with every event and config request.
 */
public final class AppInfo {

    private static final String VERSION_NAME = "1.0";
    private static final int VERSION_CODE = 1;

    private AppInfo() {
    }

    public static String getAppVersion() {
        return VERSION_NAME;
    }

    public static int getSdkVersion() {
        return VERSION_CODE;
    }
}
