/*
 * Checks whether an app is installed by asking the package manager for its info; any failure, such
 * as an unknown name, counts as not installed.
 */
package com.apptracker.android.util;

import android.content.Context;

public class AppDeviceParameters {

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
