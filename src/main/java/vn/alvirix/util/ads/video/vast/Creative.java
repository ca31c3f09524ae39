/*
 * Parses the shared part of a VAST creative element: its id, an optional sequence, its AdID and
 * each Tracking element beneath it, each turned into a Tracking. getTrackingUrl then looks up the
 * URL for an event. The owning AdSession is kept from construction.
 */
package vn.alvirix.util.ads.video.vast;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import vn.alvirix.util.ads.video.model.Tracking;
import vn.alvirix.util.ads.video.model.session.AdSession;

public class Creative {


    protected String creativeId;
    protected int sequence;
    protected String adId;
    private List<Tracking> trackings;
    private AdSession owner;


    public Creative(AdSession session) {
        owner = session;
    }

    public Creative parse(Element xmlElement) {
        Log.w("element2","xmlElement"+xmlElement);
        creativeId = xmlElement.getAttribute("id");

        // Sequence stays 0 when the attribute is absent; a non-numeric value makes parseInt throw
        // NumberFormatException out of parse.
        if (xmlElement.hasAttribute("sequence")) {
            sequence = Integer.parseInt(xmlElement.getAttribute("sequence"));
        }

        adId = xmlElement.getAttribute("AdID");

        // populate trackings
        trackings = new ArrayList<Tracking>();

        // getElementsByTagName searches all descendants, so Tracking elements nested at any depth
        // are collected, in document order.
        NodeList trackingNodeList = xmlElement.getElementsByTagName("Tracking");
        if (trackingNodeList != null) {
            for (int i = 0; i < trackingNodeList.getLength(); i++) {
                Element trackingEl = (Element) trackingNodeList.item(i);
                Tracking tracking = new Tracking().parse(trackingEl);
                trackings.add(tracking);
            }
        }

        return this;
    }

    /**
     * Returns the URL of the first enabled tracking whose event matches, or null if none matches
     * or parse has not run yet.
     */
    public String getTrackingUrl(Tracking.Event trackingEvent) {
        if (trackings != null) {
            for (Tracking tracking : trackings) {
                if (tracking.isDisabled()) {
                    continue;
                }
                if (tracking.getEvent().equals(trackingEvent)) {
                    Log.w("trackingEvent","trackingEvent  ---- " + tracking.getEvent().getValue());
                    return tracking.getUrl();
                }
            }
        }
        return null;
    }
}
