/*
 * Shows a shuffled list of cached offers, with a centered spinner while loading. loadOffers
 * refreshes the offline cache on a background task. On the result it hides the spinner and passes
 * the cached products to setListBanner. That method drops installed apps, shuffles, refreshes the
 * adapter and tells the listener whether anything remains. The adapter is built on this view's
 * offers list, so that list is changed in place rather than replaced.
 */
package vn.alvirix.util.ads.utils.offline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;

import vn.alvirix.util.offers.Offer;
import vn.alvirix.util.offers.download.BaseAsyncTask;
import vn.alvirix.util.offers.helpers.ApkHelper;
import vn.alvirix.util.offers.helpers.FontManager;

public class ListBannerView extends RelativeLayout {
	private ProductAdapter adapter;
	private ProgressBar progressBar;
	private ListView listView;
	private ArrayList<Offer> offers;
	private ApkHelper offerHelper;
	private LoadListener listener;

	public ListBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews();
	}

	public ListBannerView(Context context, LoadListener eventListener) {
		super(context);
		offers = null;
		initViews();
		setEventListener(eventListener);
	}

	public interface LoadListener {
		public void onLoadSuccess();

		public void onLoadFailure();
	}

	public void loadOffers() {
		new LoadBannersTask().executeInParallel();
	}

	public void setEventListener(LoadListener eventListener) {
		this.listener = eventListener;
	}

	/**
	 * The offers list must exist before the adapter is built on it. The progress bar is added
	 * after the list, so it is drawn above it.
	 */
	public void initViews() {
		offerHelper = new ApkHelper(getContext());
		FontManager.init();
		listView = new ListView(getContext());
		listView.setDivider(null);
		listView.setSelector(android.R.color.transparent);
		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(listView, listParams);

		progressBar = new ProgressBar(getContext());
		RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(progressBar, progressLayoutParams);

		offers = new ArrayList<Offer>();
		adapter = new ProductAdapter(getContext(), offers);
		listView.setAdapter(adapter);
	}

	public void setListBanner(ArrayList<Product> list) {
		// Null or empty input reports failure and leaves the current list untouched.
		if (list == null || list.size() == 0) {
			if (listener != null) {
				listener.onLoadFailure();
			}
			return;
		} else {
			offers.clear();
			// removeInstalled filters out the products whose apps are installed. If every product
			// is filtered out, the list ends up empty and failure is reported below.
			offers.addAll(offerHelper.removeInstalled(list));
			Collections.shuffle(offers);
			adapter.notifyDataSetChanged();
			if (offers.size() > 0) {
				if (listener != null) {
					listener.onLoadSuccess();
				}
			} else {
				if (listener != null) {
					listener.onLoadFailure();
				}
			}
		}
	}

	private class LoadBannersTask extends BaseAsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// doInBackground always returns true, so onResult always tries to read the cache. An
			// exception while reading is only printed, and in that case the listener hears
			// nothing.
			OfflineAdCache.getInstance(getContext()).refresh();
			return true;
		}

		@Override
		protected void onResult(Boolean result) {
			// The spinner is hidden whatever the outcome of the load.
			progressBar.setVisibility(View.GONE);
			if (result) {
				try {
					setListBanner(OfflineAdCache.getInstance(getContext()).loadCachedProducts());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
