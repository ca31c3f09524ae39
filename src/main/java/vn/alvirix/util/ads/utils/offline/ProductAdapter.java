/*
 * Adapts the generic offer list to Product items: each row shows the product content as a two-line
 * subtitle and hides the hint and the price. A click on a product that is not ready does one of
 * two things. It installs a recent local APK, or, when online and not roaming, marks the product
 * ready, shows the progress dialog and fetches its link in the background. The link result either
 * starts a notification download, whose completion installs the APK, or opens the URL in a viewer,
 * while a failure shows a toast. The ready flag blocks repeat clicks until the link opens, the
 * download completes or the request fails.
 */
package vn.alvirix.util.ads.utils.offline;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import vn.alvirix.util.Utils;
import vn.alvirix.util.ads.utils.NetworkUtils;
import vn.alvirix.util.ads.utils.offline.task.LinkOpener.LinkListener;
import vn.alvirix.util.ads.utils.offline.task.LinkOpener.OpenLinkTask;
import vn.alvirix.util.ads.utils.offline.request.LinkRequest.LinkResult;
import vn.alvirix.util.offers.Offer;
import vn.alvirix.util.offers.OfferTicket;
import vn.alvirix.util.offers.download.NotificationDownloadListener;
import vn.alvirix.util.offers.helpers.StorageUtils;
import vn.alvirix.util.offers.storage.OfferStore;
import vn.alvirix.util.offers.view.OfferAdapter;

public class ProductAdapter extends OfferAdapter implements LinkListener {

	public ProductAdapter(Context context, ArrayList<Offer> list) {
		super(context, list, 0, "");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Every item in the list must be a Product, or this cast fails.
		Product product = (Product) getOffer(position);
		// Relies on the base getView having tagged the row with its ViewHolder, so super must run
		// first.
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.subtitleView.setText(product.getContent());
		return view;
	}

	@Override
	protected View buildItemView(ViewHolder holder) {
		View view = super.buildItemView(holder);

		holder.hintView.setVisibility(View.GONE);
		holder.priceView.setVisibility(View.GONE);

		holder.subtitleView.setSingleLine(false);
		holder.subtitleView.setMaxLines(2);

		return view;
	}

	@Override
	public void handleOfferClick(Offer offer, Context context) {
		Product product = (Product) offer;
		if (!product.isReady()) {
			// A recent APK already on storage is installed directly, with no network call.
			if (apkHelper.isRecentApk(StorageUtils.getFilePath(context, offer.getApkFileName()), new Date())) {
				apkHelper.install(StorageUtils.getFilePath(context, offer.getApkFileName()));
			} else {
				if (NetworkUtils.isConnectedNotRoaming(context)) {
					progressDialog.show();
					// Marking the product ready before the task starts stops a second tap from
					// launching another fetch.
					product.setReady(true);
					notifyDataSetChanged();
					OpenLinkTask task = new OpenLinkTask(getContext());
					task.setListener(this);
					task.executeInParallel(product);
				} else {
					Utils.showNetworkOfflineAlertDialog(context);
				}
			}
		}
	}

	@Override
	public void onGetLinkSuccess(Product product, LinkResult result) {
		// The link result is added to the store only for products that are not yet marked clicked.
		if (!product.isClicked()) {
			OfferStore.getInstance().addNonIncent(result);
		}
		
		switch (product.getLinkType()) {
		case DIRECT:
			// For DIRECT links the progress dialog stays open and the product stays ready until
			// onDownloadComplete handles both.
			NotificationDownloadListener listener = new NotificationDownloadListener(getContext(), this,
					imageLoader);
			OfferTicket ticket = new OfferTicket(product);
			ticket.setUrl(result.getUrl());
			listener.startDownload(ticket);
			break;
		case GOOGLE_PLAY:
		case QPLAY:
		case OTHER_TYPE:
			progressDialog.close();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(result.getUrl()));
			// NEW_TASK is set because the intent is started from the adapter's context rather than
			// from an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
			product.setReady(false);
			break;
		default:
			break;
		}
	}

	@Override
	public void onGetLinkFailure(Product product, LinkResult result) {
		progressDialog.close();
		String message = "";

		// For any error other than NETWORK or SERVER_REFUSE the message stays empty, but the toast
		// is still shown.
		switch (result.getError()) {
		case NETWORK:
			message = "L\u00e1\u00bb\u2014i k\u00e1\u00ba\u00bft n\u00e1\u00bb\u2018i m\u00e1\u00ba\u00a1ng, vui l\u00c3\u00b2ng ki\u00e1\u00bb\u0192m tra l\u00e1\u00ba\u00a1i k\u00e1\u00ba\u00bft n\u00e1\u00bb\u2018i.";
			break;
		case SERVER_REFUSE:
			message = "Qu\u00e1\u00ba\u00a3ng c\u00c3\u00a1o t\u00e1\u00ba\u00a1m th\u00e1\u00bb\ufffdi kh\u00c3\u00b4ng kh\u00e1\u00ba\u00a3 d\u00e1\u00bb\u00a5ng, vui l\u00c3\u00b2ng th\u00e1\u00bb\u00ad l\u00e1\u00ba\u00a1i sau.";
			break;
		default:
			break;
		}

		Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
		product.setReady(false);
	}

	@Override
	public void onDownloadComplete(OfferTicket ticket, String localPath) {
		Toast.makeText(getContext(), "T\u00e1\u00ba\u00a3i t\u00e1\u00bb\u2021p tin th\u00c3\u00a0nh c\u00c3\u00b4ng", Toast.LENGTH_SHORT).show();
		progressDialog.close();

		// Clearing ready and refreshing the rows lets the product be tapped again, and the install
		// then starts from the same file path the click handler checks.
		ticket.getOffer().setReady(false);
		notifyDataSetChanged();
		apkHelper.install(StorageUtils.getFilePath(getContext(), ticket.getOffer().getApkFileName()));
	}
}
