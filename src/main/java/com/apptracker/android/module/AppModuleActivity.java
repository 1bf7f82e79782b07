/*
 * A full-screen Activity that renders one module ad passed in as a serializable extra. It layers
 * an html WebView, an optional VideoView with the same bounds on top of it, and a close button
 * that stays hidden until the close delay has elapsed. Tracking URLs fire as separate requests at
 * impression, video start and end, clicks and close. The module listener hears of creation, link
 * clicks and close, where completed records whether the video reached its end.
 */
package com.apptracker.android.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.request.AppRequest;
import com.apptracker.android.track.AppTracker;

import java.util.List;

/**
 * Shows one module ad: its html (links are clicks) and, for a video ad, its video over the html
 * until the video ends. The close button shows after the ad's close delay. Reports loaded, clicked
 * and closed (completed when the video played to the end) to AppTracker's module listener.
 */
public class AppModuleActivity extends Activity {

	static final String EXTRA_AD = "ad";
	static final String EXTRA_LOCATION = "location";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AppAd ad;
	private String location;
	private boolean completed;
	private Button closeButton;
	private VideoView videoView;

	static void show(Context context, String location, AppAd ad) {
		Intent intent = new Intent(context, AppModuleActivity.class);
		intent.putExtra(EXTRA_AD, ad);
		intent.putExtra(EXTRA_LOCATION, location);
		// Starting an Activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ad = (AppAd) getIntent().getSerializableExtra(EXTRA_AD);
		location = getIntent().getStringExtra(EXTRA_LOCATION);
		// Without an ad there is nothing to show, so the Activity finishes before any tracking or
		// listener call.
		if (ad == null) {
			finish();
			return;
		}
		FrameLayout root = new FrameLayout(this);
		// The mask alpha is a 0–1 fraction scaled to 0–255; for example, 0.5 gives 127 after the
		// int cast.
		root.setBackgroundColor(Color.argb((int) (255 * ad.getMaskAlpha()), 0, 0, 0));
		FrameLayout.LayoutParams adParams;
		if (ad.isFullScreen()) {
			adParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			// An ad that is not full screen is placed by its dp size and its offset from the
			// top-left corner, converted to pixels.
			adParams = new FrameLayout.LayoutParams(dp(ad.getWidth()), dp(ad.getHeight()));
			adParams.leftMargin = dp(ad.getPositionX());
			adParams.topMargin = dp(ad.getPositionY());
		}

		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				click(url);
				return true;
			}
		});
		webView.loadDataWithBaseURL(null, ad.getHtml(), "text/html", "utf-8", null);
		root.addView(webView, adParams);

		// The video uses the same bounds and is added after the WebView, so it draws on top; on
		// end or error it is hidden, revealing the html.
		if (ad.isVideo()) {
			videoView = new VideoView(this);
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					fire(ad.getMediaStartUrls());
				}
			});
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// completed is set only here, so closing early or after a playback error
					// reports false.
					completed = true;
					fire(ad.getMediaEndUrls());
					videoView.setVisibility(View.GONE);
				}
			});
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning true marks the error as handled, so no completion callback follows
					// and completed stays false.
					videoView.setVisibility(View.GONE);
					return true;
				}
			});
			// A locally cached media file is preferred over the remote URL.
			videoView.setVideoPath(ad.getMediaLocalPath() != null ? ad.getMediaLocalPath() : ad.getMediaUrl());
			root.addView(videoView, adParams);
			videoView.start();
		}

		closeButton = new Button(this);
		closeButton.setText("Close");
		closeButton.setMinimumWidth(dp(ad.getCloseSize()));
		closeButton.setMinimumHeight(dp(ad.getCloseSize()));
		closeButton.setVisibility(View.GONE);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		root.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		// The close delay is in seconds, so a delay of 5 reveals the button 5000 ms later and a
		// delay of 0 reveals it on the next loop.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				closeButton.setVisibility(View.VISIBLE);
			}
		}, 1000L * ad.getCloseDelay());
		setContentView(root);

		// The impression and onModuleLoaded are reported once per creation, after the content view
		// is set.
		fire(ad.getImpressionUrls());
		AppModuleListener listener = AppTracker.getModuleListener();
		if (listener != null) {
			listener.onModuleLoaded(location);
		}
	}

	@Override
	public void onBackPressed() {
		// Back does nothing until the close button is visible, so the close delay applies to it as
		// well.
		if (closeButton != null && closeButton.getVisibility() == View.VISIBLE) {
			close();
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the pending close-button reveal so that it never runs against a destroyed
		// Activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void click(String url) {
		fire(ad.getClickTrackingUrls());
		// The click is tracked before the link opens; an empty url opens nothing but still counts
		// as a click and is still reported.
		AppModuleLoader.openExternalURL(this, url);
		AppModuleListener listener = AppTracker.getModuleListener();
		if (listener != null) {
			listener.onModuleClicked(location);
		}
	}

	private void close() {
		// The close is tracked and reported, with completed, before finish().
		fire(ad.getCloseTrackingUrls());
		AppModuleListener listener = AppTracker.getModuleListener();
		if (listener != null) {
			listener.onModuleClosed(location, completed);
		}
		finish();
	}

	private void fire(List<String> urls) {
		if (urls != null) {
			for (String url : urls) {
				// Each URL is sent as its own AppTrackTask; a null list fires nothing.
				AppRequest.launchTask(new AppRequest.AppTrackTask(), new String[] { url });
			}
		}
	}

	private int dp(int value) {
		// For example, 50 dp at density 2.0 gives 100 px; the float result is truncated.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}
}
