/*
 * Turns a package-added broadcast into a call to the package event listener, passing the package
 * name.
 */
package vn.alvirix.util.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import vn.alvirix.util.offers.helpers.PackageEventListener;

public class PackagesReceiver extends BroadcastReceiver {
 	
	@Override
	public void onReceive(Context context, Intent intent) {
		Uri data = intent.getData();
		String pkgName = null;
		if (data != null) {
			// For a data URI such as package:com.example.app, the scheme-specific part is
			// com.example.app.
			pkgName = data.getSchemeSpecificPart();
		}
		// Other actions are ignored. The name passed on is null when the intent had no data.
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			new PackageEventListener().onPackageAdded(context, pkgName);
		}
	}
	
}
