/*
 * Runs on the services scheduler after the video is cached. It builds a VideoRenderer over the
 * cached file inside the ad layout and finds the video view there by ViewIds.VIDEO_VIEW. It
 * attaches a ClickCallback and queues PlaybackStartTask on the controller's TaskScheduler.
 */
package welrenex;

import android.net.Uri;
import android.os.Looper;

final class PlayerSetupTask implements Runnable {
	final VideoCacheTask task;
	final String clickUrl;
	PlayerSetupTask(VideoCacheTask task, String clickUrl) {
		super();
		this.task = task;
		this.clickUrl = clickUrl;
	}
	@Override
	public void run() {
		VideoRenderer rend = new VideoRenderer(task.controller.context, 
				task.controller.services, 
				Uri.fromFile(task.controller.cacheFile), 
				new NoOpCallback(this), 
				task.layout,
				new MainHandler(Looper.getMainLooper()), 
				task.controller.workerPool, 
				null, 
				0, 
				false);
		// The lookup comes after the renderer is built, since the renderer receives task.layout
		// and the view is searched for in that layout.
		final VideoControls cont = ((VideoControls)task.layout.findViewById(ViewIds.VIDEO_VIEW));
		rend.setClickCallback(new ClickCallback(this, cont, rend));
		task.controller.taskScheduler.post(new PlaybackStartTask(this, rend, cont));
	}
}
