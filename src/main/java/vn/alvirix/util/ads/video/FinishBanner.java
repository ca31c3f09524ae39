package vn.alvirix.util.ads.video;

import android.app.Activity;

/**
 * The banner of a finished video ad; VideoActivity only creates it.
 */
public class FinishBanner {
	private Activity activity;

	public FinishBanner(Activity activity) {
		this.activity = activity;
	}
}
