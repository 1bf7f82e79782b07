/*
 * Downloads a fixed list of image files into a data subdirectory whenever the assets address
 * changes. sync reads the current address and returns early when it is missing, empty or equal to
 * the last fully written one. Otherwise it fetches each name by appending it to the address and
 * writes it to a file of the same name. The last-synced address is static, so every instance in
 * the process shares it, and it is updated only after all eight files succeed.
 */
package welrenex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the images of the SDK's own screens (the files DemoImageLoader opens) in step with the
 * client config's assets address: each address is downloaded once, file by file.
 */
public class AssetSync {
	private static final Logger log = LoggerFactory.getLogger(AssetSync.class);
	private static final String[] ASSETS = { "info_demo", "close", "sound_demo", "rewind_demo", "pause_demo",
			"forward_demo", "sound_on_demo", "play_demo" };
	/**
	 * The address whose files are in place.
	 */
	private static String syncedUrl;
	private final AppEnvironment env;
	private final ValueSupplier<String> assetsUrl;

	public AssetSync(AppEnvironment env, ValueSupplier<String> assetsUrl) {
		this.env = env;
		this.assetsUrl = assetsUrl;
	}

	/**
	 * A failed download is logged and tried again on the next sync.
	 */
	public void sync() {
		try {
			String url = assetsUrl.get();
			if (url == null || url.isEmpty() || url.equals(syncedUrl)) {
				return;
			}
			File dir = FileUtil.resolveDir("postitial-configuration/postitial-assets", env);
			for (String name : ASSETS) {
				// The name is joined without a separator, so the address must end with "/"; for
				// example, an address ending in "assets/" fetches "assets/close". A failure midway
				// leaves earlier files rewritten and syncedUrl unchanged.
				writeStream(new FileOutputStream(new File(dir, name)), url + name);
			}
			syncedUrl = url;
		} catch (ConversionException | IOException e) {
			log.error("ERROR syncing assets", e);
		}
	}

	/**
	 * Copies what url answers into output, then closes output.
	 */
	public static void writeStream(OutputStream output, String url) throws IOException {
		// An error status makes getInputStream throw an IOException, which sync then logs.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (OutputStream out = output; InputStream in = connection.getInputStream()) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} finally {
			connection.disconnect();
		}
	}
}
