/*
 * Contract for a network adapter: one call turns an ad type and parameters into an Ad.
 */
package welrenex;

import java.util.Map;

/**
 * A network adapter: loads one ad of the given type with the request's parameters.
 */
public interface AdLoader {

    Ad loadAd(AdType adType, Map<String, String> params);
}
