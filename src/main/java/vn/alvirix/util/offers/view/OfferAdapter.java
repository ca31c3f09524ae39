/*
 * List adapter that builds each offer row in code and fills it with a name, a description, a fixed
 * hint, a converted price and an icon loaded in the background. A tap installs an APK already on
 * storage or, when the device is connected and not roaming, shows a progress dialog and asks
 * OfferService for a link on the thread pool. A DIRECT link is downloaded with this adapter as the
 * listener, whose callbacks update and close the dialog and install the file. Any other link is
 * recorded and opened in an outside app.
 */
package vn.alvirix.util.offers.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import vn.alvirix.util.Utils;
import vn.alvirix.util.ads.utils.NetworkUtils;
import vn.alvirix.util.ads.utils.ui.ProgressDialogHolder;
import vn.alvirix.util.offers.Offer;
import vn.alvirix.util.offers.OfferService;
import vn.alvirix.util.offers.OfferTicket;
import vn.alvirix.util.offers.download.BaseAsyncTask;
import vn.alvirix.util.offers.download.DownloadTask;
import vn.alvirix.util.offers.download.NotificationDownloadListener;
import vn.alvirix.util.offers.helpers.ApkHelper;
import vn.alvirix.util.offers.helpers.FontManager;
import vn.alvirix.util.offers.helpers.StorageUtils;
import vn.alvirix.util.offers.internal.imagecache.ImageLoader;
import vn.alvirix.util.offers.storage.OfferStore;

/**
 * Rows of offers: icon, name, description, a hint and the price in the host's currency. A tap
 * installs a recent APK or asks the server for the offer's link.
 */
public class OfferAdapter extends BaseAdapter implements DownloadTask.DownloadListener {
	private Context context;
	private ArrayList<Offer> offers;
	/**
	 * Multiplies each offer's money to give the shown price, which is followed by currencySign.
	 */
	private float exchangeRate;
	private String currencySign;
	protected ApkHelper apkHelper;
	protected ProgressDialogHolder progressDialog;
	protected ImageLoader imageLoader;

	public static class ViewHolder {
		public ImageView iconView;
		public TextView titleView;
		public TextView subtitleView;
		public TextView hintView;
		public TextView priceView;
	}

	public OfferAdapter(Context context, ArrayList<Offer> offers, float exchangeRate, String currencySign) {
		this.context = context;
		this.offers = offers;
		this.exchangeRate = exchangeRate;
		this.currencySign = currencySign;
		apkHelper = new ApkHelper(context);
		// The lists run in a dialog, whose context wraps the Activity that can show the progress.
		Context owner = context;
		// The loop unwraps context wrappers until it reaches an Activity. For example, a
		// ContextThemeWrapper around an Activity yields the Activity after one step; if no
		// Activity is found, the innermost context is used.
		while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
			owner = ((ContextWrapper) owner).getBaseContext();
		}
		progressDialog = new ProgressDialogHolder(owner);
		imageLoader = new ImageLoader(context);
	}

	public Context getContext() {
		return context;
	}

	public Offer getOffer(int position) {
		return offers.get(position);
	}

	@Override
	public int getCount() {
		return offers.size();
	}

	@Override
	public Object getItem(int position) {
		return getOffer(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		// A new row is built only when the list has none to recycle; the holder stored in its tag
		// saves looking the views up again on reuse.
		if (view == null) {
			holder = new ViewHolder();
			view = buildItemView(holder);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		final Offer offer = getOffer(position);
		holder.titleView.setText(offer.getName());
		holder.subtitleView.setText(offer.getDescription());
		holder.hintView.setText("Cài đặt và mở ứng dụng để nhận thưởng");
		// The price is money times exchangeRate before formatting; for example, money 2 at a rate
		// of 1000 gives 2000, then a space and the sign.
		holder.priceView.setText(StorageUtils.numberFormat.format(offer.getMoney() * exchangeRate) + " " + currencySign);
		// A recycled row would otherwise keep showing the previous offer's icon until the download
		// ends.
		holder.iconView.setImageBitmap(null);
		// The tag records which URL this row now wants; IconTask compares it before setting the
		// bitmap.
		holder.iconView.setTag(offer.getIconUrl());
		// Every bind starts a fresh download, because ImageLoader does not cache.
		new IconTask(holder.iconView).executeInParallel(offer.getIconUrl());
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is set again on each bind, so a recycled row opens the offer it now
				// shows.
				handleOfferClick(offer, context);
			}
		});
		return view;
	}

	protected View buildItemView(ViewHolder holder) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(FontManager.dp(5), FontManager.dp(5), FontManager.dp(5), FontManager.dp(5));

		holder.iconView = new ImageView(context);
		row.addView(holder.iconView, new LinearLayout.LayoutParams(FontManager.dp(48), FontManager.dp(48)));

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(FontManager.dp(8), 0, FontManager.dp(8), 0);
		holder.titleView = createText(15, Color.WHITE);
		holder.titleView.setTypeface(FontManager.getTypefaceBold());
		holder.subtitleView = createText(13, 0xFFFFFFF0);
		holder.subtitleView.setSingleLine(true);
		holder.hintView = createText(12, 0xFFFFE082);
		texts.addView(holder.titleView);
		texts.addView(holder.subtitleView);
		texts.addView(holder.hintView);
		// Zero width with weight 1 lets the text column take all the space the icon and the price
		// leave.
		row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		holder.priceView = createText(15, Color.WHITE);
		holder.priceView.setTypeface(FontManager.getTypefaceBold());
		row.addView(holder.priceView);
		return row;
	}

	private TextView createText(int size, int color) {
		TextView text = new TextView(context);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		text.setTextColor(color);
		text.setTypeface(FontManager.getTypefaceRegular());
		return text;
	}

	public void handleOfferClick(Offer offer, Context context) {
		String apkPath = StorageUtils.getFilePath(context, offer.getApkFileName());
		// An APK on storage that ApkHelper judges recent as of now is installed directly, without
		// any network call.
		if (apkHelper.isRecentApk(apkPath, new Date())) {
			apkHelper.install(apkPath);
		} else if (NetworkUtils.isConnectedNotRoaming(context)) {
			// The dialog stays open until the link fails, a non-DIRECT link is opened, or the
			// download ends with an error or completes.
			progressDialog.show();
			new LinkTask().executeInParallel(offer);
		} else {
			Utils.showNetworkOfflineAlertDialog(context);
		}
	}

	/** Asks for the offer's link; a DIRECT link is downloaded, any other opens outside. */
	private class LinkTask extends BaseAsyncTask<Offer, Void, OfferTicket> {
		@Override
		protected OfferTicket doInBackground(Offer... params) {
			return OfferService.requestOfferLink(context, params[0]);
		}

		@Override
		protected void onResult(OfferTicket ticket) {
			// A failed ticket only closes the dialog and shows the message; the offer is neither
			// marked clicked nor recorded.
			if (!ticket.isSuccess()) {
				progressDialog.close();
				Toast.makeText(context, "Ứng dụng hiện không khả dụng, vui lòng thử lại sau", Toast.LENGTH_SHORT).show();
				return;
			}
			// The offer is marked clicked and recorded as pending before branching, so DIRECT and
			// outside links are both recorded.
			ticket.getOffer().setClicked(true);
			OfferStore.getInstance().addPending(ticket);
			if (ticket.getOffer().getLinkType() == Offer.LinkType.DIRECT) {
				// This adapter is passed in as the DownloadListener whose callbacks below move the
				// dialog's progress, close it and install the file.
				new NotificationDownloadListener(context, OfferAdapter.this, imageLoader).startDownload(ticket);
			} else {
				progressDialog.close();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ticket.getUrl()));
				// The adapter's context may not be an Activity, and starting an activity from such
				// a context requires a new task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
	}

	private class IconTask extends BaseAsyncTask<String, Void, Bitmap> {
		private ImageView iconView;
		private String url;

		IconTask(ImageView iconView) {
			this.iconView = iconView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// The URL is kept so onResult can compare it with the tag the row holds once the
			// download ends.
			url = params[0];
			return imageLoader.downloadBitmap(url);
		}

		@Override
		protected void onResult(Bitmap bitmap) {
			// The row may have been reused for another offer meanwhile.
			if (bitmap != null && url.equals(iconView.getTag())) {
				iconView.setImageBitmap(bitmap);
			}
		}
	}

	@Override
	public void onDownloadStart(OfferTicket request) {
	}

	@Override
	public void onProgressUpdate(OfferTicket request, int percent, String localPath) {
		progressDialog.setProgress(percent);
	}

	@Override
	public void onDownloadError(OfferTicket request, DownloadTask.ErrorCode errorCode, String localPath) {
		progressDialog.close();
	}

	@Override
	public void onDownloadComplete(OfferTicket request, String localPath) {
		progressDialog.close();
		// The dialog is closed first, then the downloaded file at localPath is handed to the
		// installer.
		apkHelper.install(localPath);
	}
}
