/*
 * Callbacks for when a video ad starts playing and when it finishes.
 */
package vn.alvirix.util.ads.video;

public interface AlvirixVideoAdListener {
	void onAdStarted();

	void onAdFinished();
}
