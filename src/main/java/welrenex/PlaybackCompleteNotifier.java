package welrenex;

/**
 * Reports the end of playback by setting the ad's visibility to false.
 */
final class PlaybackCompleteNotifier implements Runnable {
	final PlaybackPoller poller;
	PlaybackCompleteNotifier(PlaybackPoller pollTask) {
		super();
		this.poller = pollTask;
	}

	@Override
	public void run() {
		poller.startTask.setup.task.listener.onVisibilityChanged(false);
	}
}
