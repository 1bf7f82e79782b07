/*
 * Handles a tap on the video. It acts only when a click URL is set and the tap is not blocked by
 * the CLICK_AFTER_COMPLETE rule. It then reports the ad as ended, pings the click-tracking URLs
 * and stops the video. It covers the ad layout with a black background and a loading view, and
 * opens the URL through a StartViewIntent posted 100 ms later.
 */
package welrenex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.RelativeLayout;

final class ClickCallback implements Callback2<Void, Void> {
	final PlayerSetupTask setup;
	final VideoControls controls;
	final VideoRenderer renderer;


	ClickCallback(PlayerSetupTask setup, VideoControls controls, VideoRenderer renderer) {
		super();
		this.setup = setup;
		this.controls = controls;
		this.renderer = renderer;
	}

	@Override
	public Void call(Void p) {
		// With CLICK_AFTER_COMPLETE exactly "true" (case-sensitive here), taps are ignored while
		// the video is still playing; with any other value, a tap works at any time.
		if (setup.clickUrl != null && !(controls.isPlaying() && "true".equals(setup.task.controller.getParams().get("CLICK_AFTER_COMPLETE")))) {
			setup.task.listener.onVideoEnded(false);
			VideoAdController.LOG.debug("Video clicked");
			UrlPinger.pingAll(new NetworkChecker(setup.task.controller.context), setup.task.controller.trackingUrls.getClickUrls());
			if(renderer.getVideoView().isPlaying()){
				renderer.getVideoView().stop();
			}
			RelativeLayout loadingLayot = (RelativeLayout)new LoadingView(setup.task.controller.context).buildView();
			RelativeLayout background = new RelativeLayout(setup.task.controller.context);
			background.setBackgroundColor(Color.BLACK);
			// The background is added before the loading view, so the loading view is drawn on top
			// of the black layer.
			setup.task.layout.addView(background);
			setup.task.layout.addView(loadingLayot);

			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(setup.clickUrl));
			// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK;
			// the other two flags keep the opened page out of recents and history.
			if (!(setup.task.controller.context instanceof Activity)) {
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			}
			new MainHandler().postDelayed(new StartViewIntent(this, i), 100);
		}
		return null;
	}
}
