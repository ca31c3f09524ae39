/*
 * Wraps DownloadTask with a status-bar notification and forwards every callback to an optional
 * inner listener. It starts a single task and shows an ongoing notification with an indeterminate
 * bar. On completion that notification is replaced by a tap-to-install one; on error it is removed
 * and a toast is shown. onDownloadStart must run first, because it creates the notificationManager
 * and builder that the completion and error handlers reuse. The offer icon is fetched by a
 * parallel task and patched into the same notification id while the download is still running.
 */
package vn.alvirix.util.offers.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.File;

import vn.alvirix.util.offers.OfferTicket;
import vn.alvirix.util.offers.download.DownloadTask.DownloadListener;
import vn.alvirix.util.offers.download.DownloadTask.ErrorCode;
import vn.alvirix.util.offers.internal.imagecache.ImageLoader;

public class NotificationDownloadListener implements DownloadListener {
	private NotificationManager notificationManager;
	private int notificationId;
	private DownloadListener listener;
	private DownloadTask downloadTask;
	private Context context;

	private int statusIconId;
	private int progressBarId;
	private int statusTextId;
	private int layoutId;
	private int cancelButtonId;

	NotificationCompat.Builder builder;
	private ImageLoader loader;

	/**
	 * Layout and view ids are looked up by name in the host package, and getIdentifier yields 0
	 * for any name the app does not define. The notification id comes from the clock in tenths of
	 * a second, so instances built in the same tenth share one id.
	 */
	public NotificationDownloadListener(Context context,
			DownloadListener listener, ImageLoader loader) {
		this.context = context;
		this.listener = listener;
		layoutId = context.getResources().getIdentifier(
				"notification_progress_layout", "layout",
				context.getPackageName());
		progressBarId = context.getResources().getIdentifier(
				"pgb_status_progress", "id", context.getPackageName());
		statusTextId = context.getResources().getIdentifier("txt_status", "id",
				context.getPackageName());
		statusIconId = context.getResources().getIdentifier("status_icon", "id",
				context.getPackageName());

		cancelButtonId = context.getResources().getIdentifier("btn_cancel",
				"id", context.getPackageName());
		notificationId = (int) (System.currentTimeMillis() / 100);
		this.loader = loader;
	}

	public void startDownload(OfferTicket request) {

		// downloadTask is never cleared, so each instance starts at most one download and ignores
		// later calls.
		if (downloadTask == null) {
			downloadTask = new DownloadTask(context, request, this);
			downloadTask.execute();
		}
	}

	@Override
	public void onDownloadStart(OfferTicket request) {
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(android.R.drawable.stat_sys_download);
		builder.setTicker("T\u00e1\u00ba\u00a3i file cho: " + request.getOffer().getName());

		// The icon is fetched off the main thread and shown while the download still runs.
		final String iconUrl = request.getOffer().getIconUrl();
		new BaseAsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return loader.downloadBitmap(iconUrl);
			}

			@Override
			protected void onResult(Bitmap largeIcon) {
				// Skipping the update once the task has finished keeps a late icon from reposting
				// over the completed or cancelled notification.
				if (downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
					builder.setLargeIcon(largeIcon);
					notificationManager.notify(notificationId, builder.build());
				}
			}
		}.executeInParallel();

		builder.setWhen(System.currentTimeMillis());
		builder.setContentText("\u00c4\ufffdang trong qu\u00c3\u00a1 tr\u00c3\u00acnh t\u00e1\u00ba\u00a3i xu\u00e1\u00bb\u2018ng");
		builder.setContentTitle("T\u00e1\u00ba\u00a3i file cho: " + request.getOffer().getName());
		// Zero max and progress with indeterminate set show a moving bar; percent updates are only
		// forwarded and never drawn here.
		builder.setProgress(0, 0, true);
		builder.setAutoCancel(true);
		// Ongoing keeps the notification from being swiped away until completion clears the flag.
		builder.setOngoing(true);
		Notification notification = builder.build();
		notificationManager.notify(notificationId, notification);
		if (listener != null) {
			listener.onDownloadStart(request);
		}
	}

	@Override
	public void onProgressUpdate(OfferTicket request, int percent,
			String localPath) {
		if (listener != null) {
			listener.onProgressUpdate(request, percent, localPath);
		}
	}

	@Override
	public void onDownloadError(OfferTicket request, ErrorCode errorCode,
			String localPath) {
		// On error the notification is removed entirely instead of being updated.
		notificationManager.cancel(notificationId);
		Toast.makeText(context, "T\u00e1\u00ba\u00a3i file kh\u00c3\u00b4ng th\u00c3\u00a0nh c\u00c3\u00b4ng", Toast.LENGTH_SHORT).show();
		if (listener != null) {
			listener.onDownloadError(request, errorCode, localPath);
		}

	}

	@Override
	public void onDownloadComplete(OfferTicket request, String localPath) {
		builder.setProgress(0, 0, false);
		builder.setContentText("T\u00e1\u00ba\u00a3i th\u00c3\u00a0nh c\u00c3\u00b4ng, nh\u00e1\u00ba\u00a5n \u00c4\u2018\u00e1\u00bb\u0192 c\u00c3\u00a0i \u00c4\u2018\u00e1\u00ba\u00b7t");
		// ACTION_VIEW with the package-archive MIME type on the file URI asks the system to open
		// the downloaded APK for installation.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra("filepath", localPath);
		intent.setDataAndType(Uri.fromFile(new File(localPath)),
				"application/vnd.android.package-archive");

		// FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so a tap
		// carries this download's file path.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				0 /*
				 * request code
				 */, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setContentIntent(pendingIntent);
		builder.setAutoCancel(true);
		builder.setOngoing(false);
		builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
		Notification notification = builder.build();
		notificationManager.notify(notificationId, notification);

		if (listener != null) {
			listener.onDownloadComplete(request, localPath);
		}
	}

}
