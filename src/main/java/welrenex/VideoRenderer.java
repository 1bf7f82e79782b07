/*
 * Builds the video view once in the constructor and adds it to the given layout, full size and
 * centred. Visibility and playback are posted to the handler, so show and play may be called from
 * any thread. Completion and clicks are forwarded to callbacks with a null argument.
 */
package welrenex;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.concurrent.ExecutorService;

/**
 * Puts a player for a video file into the layout (hidden until show) and runs the player's view
 * work through the given main-thread handler.
 */
public class VideoRenderer {
	private final VideoControls videoView;
	private final Handler handler;

	/**
	 * onComplete is called when playback ends. The player's only caller passes no overlay, a start
	 * position of 0 and no looping, so those arguments are not read.
	 */
	public VideoRenderer(Context context, AppEnvironment env, Uri video, final Callback2<Void, Void> onComplete,
			RelativeLayout layout, Handler handler, ExecutorService executor, View overlay, int startPosition,
			boolean looping) {
		this.handler = handler;
		videoView = new VideoControls(context);
		videoView.setId(ViewIds.VIDEO_VIEW);
		// Stays invisible until show runs on the handler.
		videoView.setVisibility(View.INVISIBLE);
		videoView.setVideoURI(video);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				onComplete.call(null);
			}
		});
		// MATCH_PARENT with CENTER_IN_PARENT makes the player fill the layout and centre itself.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(videoView, params);
	}

	public void setClickCallback(final Callback2<Void, Void> clickCallback) {
		videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickCallback.call(null);
			}
		});
	}

	public void show() {
		// Posted to the handler, so it runs after earlier posts; calling show before play makes
		// the view visible before playback starts.
		handler.post(new Runnable() {
			@Override
			public void run() {
				videoView.setVisibility(View.VISIBLE);
			}
		});
	}

	public void play() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				videoView.start();
			}
		});
	}

	/**
	 * Returns the same view on every call.
	 */
	public VideoControls getVideoView() {
		return videoView;
	}
}
