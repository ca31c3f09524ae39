/*
 * Built from a parsed VAST document. It keeps every Impression and Error element anywhere in the
 * document and parses only the first Linear into a LinearCreative. prepare, track, reportClick and
 * reportError each send their URLs through one BackgroundFetcher.
 */
package vn.alvirix.util.ads.video.model.session;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import vn.alvirix.util.ads.video.fetch.BackgroundFetcher;
import vn.alvirix.util.ads.video.model.Tracking;
import vn.alvirix.util.ads.video.vast.LinearCreative;

/**
 * One ad read from a VAST document: its linear creative and its impression and error URLs. Every
 * report is sent in the background.
 */
public class AdSession {
	private LinearCreative creative;
	private NodeList impressions;
	private NodeList errors;
	private BackgroundFetcher fetcher = new BackgroundFetcher();

	public AdSession(Document vast) {
		impressions = vast.getElementsByTagName("Impression");
		errors = vast.getElementsByTagName("Error");
		// With no Linear element, creative stays null, and AdManager.getMediaFile then finds
		// nothing to play for this session.
		NodeList linears = vast.getElementsByTagName("Linear");
		if (linears.getLength() > 0) {
			creative = new LinearCreative(this);
			creative.parse((Element) linears.item(0));
		}
	}

	public LinearCreative getCreative() {
		return creative;
	}

	/** Sends the impressions. */
	public void prepare() {
		// Nothing records that the impressions were sent, so each call sends them again.
		fetchAll(impressions);
	}

	public void track(Tracking.Event event) {
		fetcher.fetch(creative.getTrackingUrl(event));
	}

	public void reportClick() {
		for (String url : creative.getVideoClicks().getClickTrackings()) {
			fetcher.fetch(url);
		}
	}

	public void reportError() {
		fetchAll(errors);
	}

	public int getSkipOffset() {
		return creative.getSkipOffset();
	}

	/**
	 * Each element's trimmed text is fetched as one URL, in document order.
	 */
	private void fetchAll(NodeList urls) {
		for (int i = 0; i < urls.getLength(); i++) {
			fetcher.fetch(urls.item(i).getTextContent().trim());
		}
	}
}
