/*
 * On each broadcast it receives while the device is connected and not roaming, retries the
 * campaign install report, resends unreported offer installs and refreshes the offline ad cache.
 * Without such a connection it does nothing.
 */
package vn.alvirix.util.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import vn.alvirix.util.ads.utils.NetworkUtils;
import vn.alvirix.util.ads.utils.offline.OfflineAdCache;
import vn.alvirix.util.referrer.AlvirixCampaign;

public class NetworkReceiver extends BroadcastReceiver {
	
	Context context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		
		if (NetworkUtils.isConnectedNotRoaming(context)) {
			// Report install
			AlvirixCampaign.checkInstall(context);
			new AlvirixCampaign().checkReportInstall(context);
			// Refresh Ads
			OfflineAdCache.getInstance(context).refresh();
		}
	}
	
}
