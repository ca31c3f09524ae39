/*
 * Fetches one push ad on a new background thread and posts it as a notification. The request
 * carries the widget id from the host's meta-data and a push type chosen by a meta-data index.
 * AdRequestBuilder fills the query, NetworkUtils posts it, and PushInfo reads the XML reply. A
 * reply without a link posts nothing.
 */
package vn.alvirix.util.ads.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import vn.alvirix.util.LoadParam;
import vn.alvirix.util.ads.AdRequestBuilder;
import vn.alvirix.util.ads.AdsRequest;
import vn.alvirix.util.ads.utils.NetworkUtils;

/**
 * Asks the ad server for a push ad and posts it as a notification whose tap opens its link.
 */
public class AlvirixPushAd {
	private Context context;

	public AlvirixPushAd(Context context) {
		this.context = context;
	}

	public void sendRequest() {
		// The POST blocks, so it runs off the main thread; the notification is then posted from
		// this same worker thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				LoadParam loadParam = new LoadParam(context);
				AdsRequest adsRequest = new AdsRequest();
				adsRequest.widgetId = loadParam.getAdWidgetId();
				PushInfo.PushType[] types = PushInfo.PushType.values();
				int type = loadParam.getInt("vn.alvirix.util.AdsLauncher.PushAds.Type");
				// The index is clamped into the enum's range: with one type, 5 or -1 both pick
				// index 0, and an absent key reads as 0.
				adsRequest.notiType = types[Math.max(0, Math.min(type, types.length - 1))];
				AdRequestBuilder.QueryParams query = new AdRequestBuilder.QueryParams();
				AdRequestBuilder.buildRequest(context, query, adsRequest,
						"http://cpc.adnetwork.example/index/push-ad");
				PushInfo info = PushInfo.parse(NetworkUtils.sendPost(query.buildUrl()));
				if (info != null) {
					showNotification(info);
				}
			}
		}).start();
	}

	private void showNotification(PushInfo info) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getUrl()));
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(android.R.drawable.stat_notify_more);
		builder.setContentTitle(info.getTitle());
		builder.setContentText(info.getMessage());
		builder.setTicker(info.getTitle());
		builder.setWhen(System.currentTimeMillis());
		builder.setContentIntent(pendingIntent);
		builder.setAutoCancel(true);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Dividing the clock by 100 gives pushes posted at least 100 ms apart different ids, so a
		// later one does not replace an earlier one; the cast keeps only the low 32 bits.
		manager.notify((int) (System.currentTimeMillis() / 100), builder.build());
	}
}
