/*
 * Each start carries extras naming the app, the click time, a window in seconds, a tracking URL
 * and whether to open the app. Each start gets its own polling runnable on the main thread, and it
 * ends with stopSelf(startId), so one start that ends does not stop a later one that is still
 * waiting. A start that lacks the app or the URL stops at once.
 */
package com.apptracker.android.track;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.apptracker.android.module.AppModuleLoader;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.re.AppWakeLock;
import com.apptracker.android.util.AppDeviceParameters;

/**
 * Watches for an advertised app to be installed after a native ad click: until the time window
 * from the click has passed, it looks every 10 s; once the app is there it fires the tracking URL,
 * opens the app if asked, and stops.
 */
public class AppTrackerService extends Service {

	/**
	 * Milliseconds between checks for the installed app.
	 */
	private static final long CHECK_INTERVAL = 10000;

	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A null intent carries no extras, so it falls through to stopping.
		if (intent != null) {
			// the keys ATNativeAd.handleClick puts the extras under
			final String appId = intent.getStringExtra(ATNativeAdOptions.decode(""));
			final long clickTime = intent.getLongExtra(AppWakeLock.decode(""), 0);
			final int window = intent.getIntExtra(ATNativeAdOptions.decode(""), 0);
			final String url = intent.getStringExtra(AppWakeLock.decode(""));
			final boolean open = intent.getBooleanExtra(ATNativeAdOptions.decode(""), false);
			if (appId != null && url != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (AppDeviceParameters.isPackageInstalled(AppTrackerService.this, appId)) {
							AppModuleLoader.trackAppInstall(url);
							Intent launch = getPackageManager().getLaunchIntentForPackage(appId);
							// Opens the app only when asked and when it has a launcher entry;
							// tracking runs either way.
							if (open && launch != null) {
								// Starting an activity from a service context needs NEW_TASK.
								startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							}
							stopSelf(startId);
						} else if (System.currentTimeMillis() > clickTime + 1000L * window) {
							stopSelf(startId);
						} else {
							handler.postDelayed(this, CHECK_INTERVAL);
						}
					}
				});
				// If the process is killed while it waits, the system does not restart the
				// service, and the watch ends.
				return START_NOT_STICKY;
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Drops pending checks, so no runnable runs against a destroyed service.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
