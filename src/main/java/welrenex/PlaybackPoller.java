/*
 * PlaybackStartTask posts this first. It then reposts itself every 100 ms on the services
 * scheduler. Once playing has been seen, finished stays true, so a later pause ends polling
 * silently instead of being reported as a start failure.
 */
package welrenex;

/**
 * Polls the player until playback starts (failing after 30 seconds), then until it reaches the end.
 */
final class PlaybackPoller implements Runnable {
	final PlaybackStartTask startTask;
	final StopWatch stopwatch;
	private boolean finished;

	PlaybackPoller(PlaybackStartTask startTask, StopWatch timer) {
		super();
		this.startTask = startTask;
		this.stopwatch = timer;
	}

	@Override
	public void run() {
		// The timeout is 30000 ms; at 100 ms per poll that is roughly 300 checks before "failed to
		// start" is raised.
		if (!finished && !startTask.controls.isPlaying() && stopwatch.getElapsedTime() < 30000L) {
			startTask.setup.task.controller.services.getScheduler().postDelayed(this, 100);
		} else if (!finished && !startTask.controls.isPlaying()) {
			startTask.setup.task.listener.onError(new AdError("failed to start"));
		} else {
			finished = true;
			int total = startTask.controls.getDuration();
			int current = startTask.controls.getCurrentPosition();
			// If playback stops or pauses before the position reaches the duration, nothing more
			// is posted and no end is reported.
			if (current != total && startTask.controls.isPlaying()) {
				startTask.setup.task.controller.services.getScheduler().postDelayed(this, 100);
			} else if (current == total) {
				// End of playback is reported 500 ms after the position is seen equal to the
				// duration.
				startTask.setup.task.controller.services.getScheduler().postDelayed(new PlaybackCompleteNotifier(this), 500);
			}
		}
	}
}
