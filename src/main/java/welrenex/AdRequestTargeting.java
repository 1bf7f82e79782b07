/*
 * Static helpers that each copy one kind of data into an AdRequest.Builder. Three read the params
 * map, and applyContextExtras reads the device's location. Both load paths in AdMobFullScreenAd
 * call all four in the same order.
 */
package welrenex;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.util.Map;

/**
 * Copies what the SDK knows about the user and the request into an AdMob request.
 */
public class AdRequestTargeting {

	/**
	 * USER_DATA_GENDER "m" or "f", in any case, sets the gender.
	 */
	public static void applyTargeting(AdRequest.Builder builder, Map<String, String> params) {
		String gender = params.get("USER_DATA_GENDER");
		// Any other value, or none, leaves the gender unset.
		if ("m".equalsIgnoreCase(gender)) {
			builder.setGender(AdRequest.GENDER_MALE);
		} else if ("f".equalsIgnoreCase(gender)) {
			builder.setGender(AdRequest.GENDER_FEMALE);
		}
	}

	/**
	 * ADMOB_KEYWORDS holds comma-separated keywords.
	 */
	public static void applyKeywords(AdRequest.Builder builder, Map<String, String> params) {
		String keywords = params.get("ADMOB_KEYWORDS");
		if (keywords != null) {
			// Empty pieces are kept: "a,,b" adds "a", "" and "b". split drops only trailing empty
			// strings, so "a," adds just "a".
			for (String keyword : keywords.split(",")) {
				builder.addKeyword(keyword.trim());
			}
		}
	}

	/**
	 * Every USER_DATA_ entry goes to the AdMob adapter as an extra.
	 */
	public static void applyExtras(AdRequest.Builder builder, Map<String, String> params) {
		Bundle extras = new Bundle();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Keys keep their USER_DATA_ prefix, so USER_DATA_GENDER is sent here too, in addition
			// to setting the gender.
			if (entry.getKey().startsWith("USER_DATA_")) {
				extras.putString(entry.getKey(), entry.getValue());
			}
		}
		// No bundle is added when no key matches.
		if (!extras.isEmpty()) {
			builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}
	}

	/**
	 * The last known network location, when the host may read it.
	 */
	public static void applyContextExtras(Context context, AdRequest.Builder builder, Map<String, String> params) {
		// Only the coarse permission is checked; without it the request carries no location.
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// This reads a cached fix without starting a new one, so it returns null when the
			// network provider has none.
			Location location = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				builder.setLocation(location);
			}
		}
	}
}
