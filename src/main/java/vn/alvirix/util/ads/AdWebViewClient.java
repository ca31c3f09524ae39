package vn.alvirix.util.ads;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the ad view once its page has loaded, opens tapped links outside and reports failed
 * loads. A page that reported an error through setError(true) is not shown.
 */
public class AdWebViewClient extends WebViewClient {
	private AlvirixAdView adView;
	private WebView webView;
	private boolean error;

	public AdWebViewClient(AlvirixAdView adView, WebView webView) {
		this.adView = adView;
		this.webView = webView;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Each new page starts without the error of the one before it.
		error = false;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (!error && !"about:blank".equals(url) && adView.isCanShowView()) {
			adView.notifyAdLoaded();
			adView.showAdView();
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		webView.getContext().startActivity(intent);
		adView.handler.sendEmptyMessage(4);
		return true;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		error = true;
		adView.handler.sendMessage(adView.handler.obtainMessage(3, AdEventInterface.ErrorCode.NO_ADS));
	}
}
