/*
 * Matches a tracking element's event attribute, case-sensitively, to the Event whose value equals
 * it, and keeps the element's trimmed text as the URL.
 */
package vn.alvirix.util.ads.video.model;

import org.w3c.dom.Element;

/**
 * A VAST {@code <Tracking event="...">url</Tracking>}. An event this SDK does not send is
 * disabled.
 */
public class Tracking {
	public static enum Event {
		CREATIVE_VIEW("creativeView"), START("start"), FIRST_QUARTILE("firstQuartile"),
		MID_POINT("midpoint"), THIRD_QUARTILE("thirdQuartile"), COMPLETE("complete"),
		PAUSE("pause"), RESUME("resume"), SKIP("skip");

		private String value;

		private Event(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	private Event event;
	private String url;

	public Tracking parse(Element xmlElement) {
		String name = xmlElement.getAttribute("event");
		// The values are distinct, so at most one constant matches; a name outside the list, or a
		// missing attribute, leaves event null and makes isDisabled true.
		for (Event e : Event.values()) {
			if (e.getValue().equals(name)) {
				event = e;
			}
		}
		url = xmlElement.getTextContent().trim();
		return this;
	}

	public Event getEvent() {
		return event;
	}

	public String getUrl() {
		return url;
	}

	public boolean isDisabled() {
		return event == null;
	}
}
