/*
 * Reports whether the app's manifest requests a given permission by scanning the requested
 * permissions in its own package info; this says nothing about whether the permission was granted,
 * and any failure yields false.
 */
package welrenex;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PermissionChecker {

    public static boolean hasPermission(final Context context, final String permission) {
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (final String p : info.requestedPermissions) {
                    if (p.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
