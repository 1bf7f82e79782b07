/*
 * Runs on the controller's executor. It caches the video at videoUrl through
 * VideoCache.cacheVideo, capped by MAX_VIDS, and stores the file on the controller. It then posts
 * PlayerSetupTask with the click URL to the services scheduler. I/O failures are logged and sent
 * to the render listener as an AdError.
 */
package welrenex;

import android.widget.RelativeLayout;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

final class VideoCacheTask implements Runnable {
	final VideoAdController controller;
	final String videoUrl;
	final RelativeLayout layout;
	final RenderListener listener;

	VideoCacheTask(VideoAdController controller, String videoUrl, RelativeLayout layout, RenderListener listener) {
		super();
		this.controller = controller;
		this.videoUrl = videoUrl;
		this.layout = layout;
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			String maxVideos = controller.getParams().get("MAX_VIDS");
			// MAX_VIDS defaults to 5 when absent; a non-numeric value makes Integer.valueOf throw
			// NumberFormatException, which none of the catch blocks below handle.
			if(maxVideos==null)maxVideos = "5";
			int maxVids = Integer.valueOf(maxVideos);
			controller.cacheFile = VideoCache.cacheVideo(controller.context, videoUrl, maxVids);
			final String clickUrl = controller.getParams().get("CLICK_URL_PROPERTY");
			controller.services.getScheduler().post(new PlayerSetupTask(this, clickUrl));
		} catch (FileNotFoundException e) {
			VideoAdController.LOG.error("ERROR:", e);
			listener.onError(new AdError("FILE NOT FOUND",e));
		} catch (MalformedURLException e) {
			VideoAdController.LOG.error("ERROR:", e);
			listener.onError(new AdError("MalformedURLException",e));
		} catch (IOException e) {
			VideoAdController.LOG.error("ERROR:", e);
			listener.onError(new AdError("IOException",e));
		}
	}
}
