package vn.alvirix.util.ads.notifications;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import vn.alvirix.util.offers.common.xml.XmlUtils;

/**
 * One push ad from the ad server's reply:
 * {@code <response><title>..</title><message>..</message><url>..</url></response>}.
 */
public class PushInfo {
	/** The kinds of push ad this SDK shows. */
	public static enum PushType {
		NOTIFICATION
	}

	private String title;
	private String message;
	private String url;

	/** Returns null when the reply is not XML or holds no link. */
	public static PushInfo parse(String reply) {
		Document doc = XmlUtils.parseDocument(reply);
		if (doc == null) {
			return null;
		}
		Element root = doc.getDocumentElement();
		PushInfo info = new PushInfo();
		info.title = XmlUtils.getElementText(root, "title");
		info.message = XmlUtils.getElementText(root, "message");
		info.url = XmlUtils.getElementText(root, "url");
		return info.url == null || info.url.equals("") ? null : info;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public String getUrl() {
		return url;
	}
}
