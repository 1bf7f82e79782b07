package welrenex;

/**
 * Reports the end of playback through onVideoEnded(false).
 */
final class PlaybackCompleteNotifier implements Runnable {
	final PlaybackPoller poller;
	PlaybackCompleteNotifier(PlaybackPoller pollTask) {
		super();
		this.poller = pollTask;
	}

	@Override
	public void run() {
		poller.startTask.setup.task.listener.onVideoEnded(false);
	}
}
