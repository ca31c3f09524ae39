package vn.alvirix.util.offers.view;

import static vn.alvirix.util.offers.helpers.FontManager.dp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import vn.alvirix.util.LoadParam;
import vn.alvirix.util.Utils;
import vn.alvirix.util.ads.AdRequestBuilder;
import vn.alvirix.util.ads.AdsRequest;
import vn.alvirix.util.ads.utils.NetworkUtils;
import vn.alvirix.util.offers.Offer;
import vn.alvirix.util.offers.OfferManager;
import vn.alvirix.util.offers.OfferService;
import vn.alvirix.util.offers.download.BaseAsyncTask;
import vn.alvirix.util.offers.helpers.FontManager;

/**
 * Full-screen dialog that fetches offers each time it is shown. The list shows whatever
 * OfferService.filterInstalledOffers returns for the fetched offers. The listener hears about
 * close and about an empty result.
 */
public class OfferDialog extends BaseDialog {
	private float exchangeRate;
	private String currencySign;
	private String title;

	private TextView titleView;
	private ListView offerList;
	private ImageView closeButton;
	private ProgressBar progressBar;
	private OfferAdapter adapter;
	private ArrayList<Offer> offers = null;
	OfferManager.OfferEventListener listener;
	private AdRequestBuilder.QueryParams queryParams;

	/**
	 * initContainer must run before the adapter is set, because it creates offerList. The request
	 * parameters are built once here, and each show() builds its URL from them.
	 */
	public OfferDialog(Context context, float exchangeRate, String currencySign,
			String title, OfferManager.OfferEventListener listener) {
		super(context);
		this.exchangeRate = exchangeRate;
		this.currencySign = currencySign;
		this.title = title;
		this.listener = listener;
		initContainer();
		offers = new ArrayList<Offer>();
		// The adapter and every OfferSection share this one list instance. Loading fills it in
		// place and then notifies the adapter.
		adapter = new OfferAdapter(getContext(), offers, exchangeRate, currencySign);
		offerList.setAdapter(adapter);

		queryParams = new AdRequestBuilder.QueryParams();
		AdsRequest adsRequest = new AdsRequest();
		LoadParam loadParam = new LoadParam(context);
		adsRequest.widgetId = loadParam.getAdWidgetId();
		AdRequestBuilder.buildRequest(getContext(), queryParams, adsRequest,
				"http://cpa.example/index/get-listcam");
		// The stored int is sent as its decimal string, e.g. 2 becomes "2".
		queryParams.addParam("type_link", String.valueOf(loadParam.getInt("vn.alvirix.offer.link_type")));
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void initContainer() {
		RelativeLayout container = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(dp(10), dp(10), dp(10), dp(10));
		container.setLayoutParams(params);
		container.setPadding(dp(5), dp(5), dp(5), dp(5));
		container.setBackgroundDrawable(this.createBackground());

		closeButton = createCloseButton(FontManager.getScale());
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeParams.setMargins(dp(5), dp(5), dp(5), dp(5));
		container.addView(closeButton, closeParams);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		titleView = new TextView(getContext());
		titleView.setText(title);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		titleView.setTypeface(FontManager.getTypefaceBold());
		// RelativeLayout treats an anchor id of 0 as no anchor. nextInt(1000000) + 1 gives
		// 1..1000000, so the list's BELOW rule always has a usable id.
		titleView.setId(Utils.random.nextInt(1000000) + 1);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleParams.setMargins(0, dp(20), 0, dp(0));
		container.addView(titleView, titleParams);

		offerList = new ListView(getContext());
		offerList.setDivider(null);
		offerList.setSelector(android.R.color.transparent);

		TextView emptyView = new TextView(getContext());
		emptyView.setText("Hi\u00e1\u00bb\u2021n t\u00e1\u00ba\u00a1i kh\u00c3\u00b4ng c\u00c3\u00b3 y\u00c3\u00aau c\u00e1\u00ba\u00a7u n\u00c3\u00a0o. Vui l\u00c3\u00b2ng th\u00e1\u00bb\u00ad l\u00e1\u00ba\u00a1i sau.");
		emptyView.setTextColor(0xFFFFFFF0);
		emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		emptyView.setTypeface(FontManager.getTypefaceBold());
		offerList.setEmptyView(emptyView);

		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// Together with BELOW, this stretches the list from under the title to the bottom edge.
		listParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		listParams.addRule(RelativeLayout.BELOW, titleView.getId());
		listParams.setMargins(dp(5), 0, dp(5), dp(10));
		container.addView(offerList, listParams);

		progressBar = new ProgressBar(getContext());
		// The spinner stays hidden until start() sends message 2.
		progressBar.setVisibility(View.GONE);
		RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		container.addView(progressBar, progressBarParams);

		setContentView(container);
	}

	@Override
	public void show() {
		super.show();
		// Every show() starts a new fetch into the same list, even if an earlier one is still
		// running.
		new OfferSection(queryParams.buildUrl(), offers, adapter, progressBar).start();
	}

	/**
	 * One load of offers into the shared list. cachedOffers stays empty if the device is offline
	 * or parsing throws.
	 */
	private class OfferSection {
		private String url;
		private ArrayList<Offer> cachedOffers = new ArrayList<Offer>();
		private ArrayList<Offer> sectionOffers;
		private OfferAdapter sectionAdapter;
		private ProgressBar sectionProgress;
		private OfferLoadTask loadTask;

		public OfferSection(String url, ArrayList<Offer> sectionOffers,
				OfferAdapter sectionAdapter, ProgressBar sectionProgress) {
			this.url = url;
			this.sectionOffers = sectionOffers;
			this.sectionAdapter = sectionAdapter;
			this.sectionProgress = sectionProgress;
			loadTask = new OfferLoadTask();
		}

		public OfferSection start() {
			// Message 2 makes the spinner visible through the handler. A fresh task is then
			// created so that each start() executes its own instance.
			handler.sendEmptyMessage(2);
			loadTask = new OfferLoadTask();
			loadTask.execute();
			return this;
		}

		/**
		 * Message 1 shows the no-network alert and message 2 shows the spinner. The background
		 * task posts 1 here so the alert is built on this handler's thread.
		 */
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					showNoNetworkDialog();
					break;
				case 2:
					sectionProgress.setVisibility(View.VISIBLE);
					break;
				}
			}
		};

		private class OfferLoadTask extends
				BaseAsyncTask<Integer, Void, Void> {
			@Override
			protected Void doInBackground(Integer... params) {
				// Offline means no fetch at all. A parse exception is logged and leaves
				// cachedOffers as it was.
				if (NetworkUtils.isConnectedNotRoaming(getContext())) {
					try {
						cachedOffers = OfferService.parseOffers(url);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					handler.sendEmptyMessage(1);
				}
				return null;

			}

			@Override
			protected void onPostExecute(Void result) {
				sectionProgress.setVisibility(View.GONE);
				ArrayList<Offer> notInstalled = OfferService
						.filterInstalledOffers(getContext(), cachedOffers);
				// The shown list is replaced only when the filtered result is non-empty. Otherwise
				// any earlier entries stay.
				if (notInstalled.size() != 0) {
					sectionOffers.clear();
					sectionOffers.addAll(notInstalled);
					sectionAdapter.notifyDataSetChanged();
				} else {
					// With nothing to show, connectivity is checked again. Offline sends message
					// 1; online reports onNoOfferLoaded instead.
					if (!NetworkUtils.isConnectedNotRoaming(getContext())) {
						handler.sendEmptyMessage(1);
					} else if (listener != null) {
						listener.onNoOfferLoaded();
					}
				}
			}
		}

		private void showNoNetworkDialog() {
			AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
			dialog.setMessage("C\u00c3\u00b3 l\u00e1\u00bb\u2014i khi k\u00e1\u00ba\u00bft n\u00e1\u00bb\u2018i \u00c4\u2018\u00e1\u00ba\u00bfn m\u00c3\u00a1y ch\u00e1\u00bb\u00a7, vui l\u00c3\u00b2ng th\u00e1\u00bb\u00ad l\u00e1\u00ba\u00a1i sau!");
			dialog.setTitle("Th\u00c3\u00b4ng b\u00c3\u00a1o");
			dialog.setCancelable(false);
			dialog.setPositiveButton("\u00c4\ufffd\u00c3\u00b3ng",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// dismissQuietly closes the dialog without onOfferViewClosed or the
							// DismissListener callback.
							dismissQuietly();
						}
					});
			dialog.show();
		}
	}

	@Override
	public void dismiss() {
		// Runs before super.dismiss(), so the offer listener hears of the close before
		// BaseDialog's DismissListener.
		if (listener != null)
			listener.onOfferViewClosed();
		super.dismiss();
	}
}
