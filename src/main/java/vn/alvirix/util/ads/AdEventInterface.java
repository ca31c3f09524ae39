/*
 * Callbacks through which an ad view reports a load, its closing and a load failure.
 */
package vn.alvirix.util.ads;

/**
 * Listener of an AlvirixAdView.
 */
public interface AdEventInterface {
	public static enum ErrorCode {
		NO_ADS
	}

	public void onAdViewLoaded();

	public void onAdViewClose();

	public void onLoadAdError(ErrorCode error);
}
