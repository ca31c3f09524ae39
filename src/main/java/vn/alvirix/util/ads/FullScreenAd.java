package vn.alvirix.util.ads;

import android.content.Context;
import android.view.View;

import vn.alvirix.util.CustomLayoutView;

/**
 * The overlay that holds FULL_SCREEN and LIST ads over the parent view.
 */
public class FullScreenAd extends CustomLayoutView {

	public FullScreenAd(Context context) {
		super(context);
	}

	public void attachView(View view) {
		addView(view);
	}

	/** Hides the overlay and drops its views. */
	public void close() {
		hide();
		removeAllViews();
	}
}
