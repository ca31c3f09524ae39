package vn.alvirix.util.ads.video.model;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import vn.alvirix.util.offers.common.xml.XmlUtils;

/**
 * A VAST {@code <VideoClicks>}: the page a tap opens and the URLs that report the tap.
 */
public class VideoClicks {
	private String clickThrough;
	private List<String> clickTrackings = new ArrayList<String>();

	public VideoClicks parse(Element xmlElement) {
		clickThrough = XmlUtils.getElementText(xmlElement, "ClickThrough");
		NodeList nodes = xmlElement.getElementsByTagName("ClickTracking");
		for (int i = 0; i < nodes.getLength(); i++) {
			clickTrackings.add(nodes.item(i).getTextContent().trim());
		}
		return this;
	}

	public String getClickThrough() {
		return clickThrough;
	}

	public List<String> getClickTrackings() {
		return clickTrackings;
	}
}
