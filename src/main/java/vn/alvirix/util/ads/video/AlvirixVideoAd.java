/*
 * Singleton entry point for VAST video ads that also keeps the listener. showAd downloads and
 * parses the VAST document on the thread pool, then on the main thread stores a new AdSession in
 * AdManager and starts VideoActivity. The session is stored before the activity starts, because
 * AdManager holds the session that VideoActivity plays.
 */
package vn.alvirix.util.ads.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.w3c.dom.Document;

import vn.alvirix.util.ads.video.model.session.AdSession;
import vn.alvirix.util.ads.video.player.VideoActivity;
import vn.alvirix.util.http.HttpRequest;
import vn.alvirix.util.offers.common.xml.XmlUtils;
import vn.alvirix.util.offers.download.BaseAsyncTask;

/**
 * Starts VAST video ads.
 */
public class AlvirixVideoAd {
	private static AlvirixVideoAd instance;
	private AlvirixVideoAdListener videoAdListener;

	public static synchronized AlvirixVideoAd getInstance() {
		if (instance == null) {
			instance = new AlvirixVideoAd();
		}
		return instance;
	}

	public AlvirixVideoAdListener getVideoAdListener() {
		return videoAdListener;
	}

	public void setVideoAdListener(AlvirixVideoAdListener videoAdListener) {
		this.videoAdListener = videoAdListener;
	}

	/**
	 * Fetches the VAST document at the address in the background and plays its ad in
	 * VideoActivity. Nothing is shown when the document cannot be fetched or read.
	 */
	public void showAd(final Context context, String vastUrl) {
		new BaseAsyncTask<String, Void, Document>() {
			@Override
			protected Document doInBackground(String... params) {
				try {
					// Any exception from the request becomes null, and parseDocument also returns
					// null for text that is not XML, so both failures end in onResult doing
					// nothing.
					return XmlUtils.parseDocument(new HttpRequest(params[0]).request(HttpRequest.HttpMethod.GET));
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onResult(Document vast) {
				if (vast != null) {
					// This replaces any session that AdManager already held.
					AdManager.getInstance().setSession(new AdSession(vast));
					Intent intent = new Intent(context, VideoActivity.class);
					// Starting an activity from a context that is not an Activity, such as the
					// Application, requires FLAG_ACTIVITY_NEW_TASK.
					if (!(context instanceof Activity)) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					context.startActivity(intent);
				}
			}
		}.executeInParallel(vastUrl);
	}
}
