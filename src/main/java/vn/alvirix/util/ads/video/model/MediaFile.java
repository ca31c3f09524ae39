/*
 * One rendition of a linear creative. parse fills in the trimmed URL text and the type attribute,
 * then returns this so it can be chained after the constructor.
 */
package vn.alvirix.util.ads.video.model;

import org.w3c.dom.Element;

import vn.alvirix.util.ads.video.vast.LinearCreative;

/**
 * A VAST {@code <MediaFile type="...">url</MediaFile>} of a linear creative.
 */
public class MediaFile {
	private LinearCreative creative;
	private String url;
	private String type;

	public MediaFile(LinearCreative creative) {
		this.creative = creative;
	}

	public MediaFile parse(Element xmlElement) {
		url = xmlElement.getTextContent().trim();
		// DOM getAttribute returns "" when the attribute is absent, so a file with no type never
		// passes AdManager's type check.
		type = xmlElement.getAttribute("type");
		return this;
	}

	public String getUrl() {
		return url;
	}

	public String getType() {
		return type;
	}

	public LinearCreative getCreative() {
		return creative;
	}
}
