/*
 * Downloads videos into a cache directory under rotating file names. The first call to
 * nextFileIndex chooses the directory and deletes what it held, and from then on every caller
 * shares the static directory and counter. Synchronization stops two callers from getting the same
 * index. Indices run from 1 to max and then wrap, so a new download can overwrite an older file.
 */
package welrenex;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoCache {

	private static final Logger log = LoggerFactory.getLogger(VideoCache.class);
	
	private static int fileCounter = 0;
	private static File cacheDir = null;

	private static synchronized int nextFileIndex(Context context, int max) {
		log.debug("VIDEOCACHE doInit");
		if (cacheDir == null) {

			// External storage is used only with write permission and on releases below Jelly
			// Bean; otherwise the app's private cache directory is used.
			if (PermissionChecker.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				cacheDir = new File(Environment.getExternalStorageDirectory().getPath() + "/imd/ads/videos");
			} else {
				cacheDir = new File(context.getCacheDir().getPath() + "/imd/ads/videos");
			}

			clearCache();
			
		}

		if (!cacheDir.exists() && !cacheDir.isDirectory()) {
			log.debug("VIDEOCACHE cacheDir.mkDirs");
			cacheDir.mkdirs();
		}

		
		// With max = 3, successive calls return 1, 2, 3, 1, 2 and so on.
		if (fileCounter >= max) {
			log.debug("VIDEOCACHE increment started over");
			fileCounter = 1;
		} else {
			fileCounter++;
		}
		
		return fileCounter;
	}

	public static File cacheVideo(Context context, final String url, final int max) throws IOException {
		final int fileIndex = nextFileIndex(context, max);
		return writeFile(context, url, fileIndex);
	}
	
	public static boolean clearCache() {
		log.debug("VIDEOCACHE deleteWHOLE");
		return deleteRecursive(cacheDir);		
	}
	
	/**
	 * Deletes the children depth-first, then the directory itself. It stops and returns false at
	 * the first failed delete, and returns false for null.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {
		log.debug("VIDEOCACHE delete");
		if (fileOrDirectory != null) {
			if (fileOrDirectory.isDirectory()) {
				for (String child : fileOrDirectory.list()) {
					if (!deleteRecursive(new File(fileOrDirectory, child))) {
						return false;
					}
				}
			}
			return fileOrDirectory.delete();
		}
		
		return false;
	}
	
	private static File writeFile(final Context context, final String url, final int index) throws IOException {
		log.debug("VIDEOCACHE writeFile");
		// The same index gives the same name, so the earlier file is truncated and rewritten. The
		// .mp4 suffix is kept only when the URL ends with it, in any letter case.
		File videoFile = new File(cacheDir, context.getPackageName() + "-video-cache-file-" + index + ((url.toLowerCase().endsWith(".mp4")) ? ".mp4" : ""));
		FileOutputStream output = new FileOutputStream(videoFile);
		AssetSync.writeStream(output, url);

		log.debug("VIDEOCACHE writeFile DONE");
		return videoFile;
	}

}
