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
	 * overlay, when not null, is laid over the video; playback starts at startPosition ms and
	 * loops when looping is set. onComplete is called when playback ends.
	 */
	public VideoRenderer(Context context, AppEnvironment env, Uri video, final Callback2<Void, Void> onComplete,
			RelativeLayout layout, Handler handler, ExecutorService executor, View overlay, final int startPosition,
			final boolean looping) {
		this.handler = handler;
		videoView = new VideoControls(context);
		videoView.setId(ViewIds.VIDEO_VIEW);
		videoView.setVisibility(View.INVISIBLE);
		videoView.setVideoURI(video);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				player.setLooping(looping);
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				onComplete.call(null);
			}
		});
		if (startPosition > 0) {
			videoView.seekTo(startPosition);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(videoView, params);
		if (overlay != null) {
			layout.addView(overlay);
		}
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

	public VideoControls getVideoView() {
		return videoView;
	}
}
