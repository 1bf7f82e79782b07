/*
 * Adds one extra tag value to the general request fields; the other four constructor arguments go
 * straight to the superclass.
 */
package welrenex;

/**
 * A GeneralRequest that also carries a tag string, stored unchanged.
 */
public class ClientConfigRequest extends GeneralRequest {

	private final String tag;

	public ClientConfigRequest(String appId, int sdkVersion, String version,
			String deviceId, String tag) {
		super(appId, sdkVersion, version, deviceId);
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

}
