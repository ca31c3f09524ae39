/*
 * Tells whether the named permission is granted to the calling process or to this app.
 */
package vn.alvirix.util.ads.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionChecker {

	public static boolean hasPermission(String permission, Context context) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
