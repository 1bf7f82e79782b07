/*
 * Starts playback on the controller's TaskScheduler. It records an impression unless one was sent
 * at load, tells the listener the video started, and shows and plays the renderer. It then hands a
 * fresh stopwatch to a PlaybackPoller.
 */
package welrenex;

final class PlaybackStartTask implements Runnable {
	final PlayerSetupTask setup;
	final VideoRenderer renderer;
	final VideoControls controls;

	PlaybackStartTask(PlayerSetupTask setup, VideoRenderer rend, VideoControls cont) {
		super();
		this.setup = setup;
		this.renderer = rend;
		this.controls = cont;
	}

	@Override
	public void run() {
		if(!"true".equalsIgnoreCase(setup.task.controller.getParams().get("IMPRESSIONS_ON_LOAD"))){
			setup.task.controller.trackImpression();
		}
		setup.task.listener.onVideoStarted();
		renderer.show();
		renderer.play();
		// The stopwatch starts right after play(), so the poller's 30-second start timeout counts
		// from this point.
		StopWatch timer = new StopWatch();
		timer.start();
		PlaybackPoller poller = new PlaybackPoller(this, timer);
		setup.task.controller.services.getScheduler().post(poller);
	}
}
