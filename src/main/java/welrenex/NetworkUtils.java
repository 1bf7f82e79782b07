/*
 * Keeps the device's public IP in static fields. init fetches it from the configured URL,
 * getPublicIp reads the cached value, and setRefreshIp(true) makes the next init fetch it again.
 */
package welrenex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The device's public IP address, as the public-IP service answers it. The service's address is a
 * setting; while it is null the address stays unknown (null).
 */
public class NetworkUtils {
	private static final Logger log = LoggerFactory.getLogger(NetworkUtils.class);
	private static volatile String publicIpUrl;
	private static volatile String publicIp;
	private static volatile boolean refreshIp = true;

	public static void setPublicIpUrl(String url) {
		publicIpUrl = url;
	}

	/**
	 * Asks the service for the address when none is known yet or a refresh was requested. A failed
	 * request keeps the old address and asks again next time.
	 */
	public static synchronized void init() {
		// Nothing is fetched until a URL is set; refreshIp starts true, so the first init that has
		// a URL fetches.
		if (!refreshIp || publicIpUrl == null) {
			return;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(publicIpUrl).openConnection();
			// Caps connecting and reading at five seconds each, because init holds the class lock
			// for the whole request.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
				String line = reader.readLine();
				// Only the first line counts, and an empty body stores null; only a successful
				// read clears the refresh flag.
				publicIp = line == null ? null : line.trim();
				refreshIp = false;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			log.error("ERROR getting public ip", e);
		}
	}

	public static String getPublicIp() {
		return publicIp;
	}

	public static void setRefreshIp(boolean refresh) {
		refreshIp = refresh;
	}
}
