/*
 * Posts an install report carrying a campaign code to one of two server endpoints, each from a new
 * background thread. The request is built with the ad widget id and the code, and the server's
 * plain-text reply decides which callback runs. Both callbacks run on that worker thread, not the
 * main thread.
 */
package vn.alvirix.util.referrer;

import android.content.Context;

import vn.alvirix.util.LoadParam;
import vn.alvirix.util.ads.AdsRequest;
import vn.alvirix.util.ads.AdRequestBuilder;
import vn.alvirix.util.http.HttpRequest.HttpMethod;

public class InstallReporter {
	
	public interface InstallCallback {
		void onSuccess();
		void onFailure();
	}
	
	/**
	 * Treats "10" and "9" as failure and any other reply, even an empty one, as success. No reply,
	 * including when the request throws, counts as failure.
	 */
	public void reportInstall(final Context context, 
			final String aCode,
			final InstallCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AdRequestBuilder.AdsUrlRequest urlRequest = new AdRequestBuilder.AdsUrlRequest("http://cpa.example/index/update-install");
				AdsRequest adsRequest = new AdsRequest();
				adsRequest.widgetId = new LoadParam(context).getAdWidgetId();
				AdRequestBuilder.buildRequest(
						context,
						urlRequest,
						adsRequest,
						"http://cpa.example/index/update-install"
						);
				//Add AlvirixCode
				urlRequest.addParam("amobicode", aCode);
				String response = null;
				try {
					response = urlRequest.request(HttpMethod.POST);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (response != null) {
					if (response.equals("10") || response.equals("9")) {
						callback.onFailure();
					} else {
						callback.onSuccess();
					}
				} else {
					callback.onFailure();
				}
			}
		}).start();
	}
	
	/**
	 * Stricter than reportInstall: only the exact reply "1" counts as success, so "10" or an empty
	 * reply fails.
	 */
	public void reportInstallWhitelist(final Context context, 
			final String aCode,
			final InstallCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AdRequestBuilder.AdsUrlRequest urlRequest = new AdRequestBuilder.AdsUrlRequest("http://cpa.example/index/update-installwl");
				AdsRequest adsRequest = new AdsRequest();
				adsRequest.widgetId = new LoadParam(context).getAdWidgetId();
				AdRequestBuilder.buildRequest(
						context,
						urlRequest,
						adsRequest,
						"http://cpa.example/index/update-installwl"
						);
				//Add AlvirixCode
				urlRequest.addParam("amobicode", aCode);
				String response = null;
				try {
					response = urlRequest.request(HttpMethod.POST);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (response != null) {
					if (response.equals("1")) {
						callback.onSuccess();
					} else {
						callback.onFailure();
					}
				} else {
					callback.onFailure();
				}
			}
		}).start();
	}
	
}
