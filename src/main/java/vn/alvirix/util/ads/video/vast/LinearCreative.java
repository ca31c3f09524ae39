/*
 * Extends the creative parse with linear-ad data: the duration, ad parameters, skip offset, click
 * URLs and each media file found. Each MediaFile is constructed with this creative as its parent.
 * The player reads the duration as milliseconds.
 */
package vn.alvirix.util.ads.video.vast;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import vn.alvirix.util.ads.utils.TimeParser;
import vn.alvirix.util.ads.video.model.MediaFile;
import vn.alvirix.util.ads.video.model.VideoClicks;
import vn.alvirix.util.ads.video.model.session.AdSession;
import vn.alvirix.util.offers.common.xml.XmlUtils;

public class LinearCreative extends Creative {

    private int duration;
    private String adParameters;
    private int skipOffset;
    private VideoClicks videoClicks;
    private List<MediaFile> mediaFiles;

    public LinearCreative(AdSession session) {
        super(session);
    }

    @Override
    public Creative parse(Element xmlElement) {
        super.parse(xmlElement);

        duration = TimeParser.parseDuration(XmlUtils.getElementText(xmlElement, "Duration"));
        adParameters = XmlUtils.getElementText(xmlElement, "AdParameters");

        // DOM getAttribute returns an empty string when skipoffset is absent, so neither branch
        // runs and skipOffset stays 0, which the player treats as no skip.
        String skipOffsetStr = xmlElement.getAttribute("skipoffset");
        if (skipOffsetStr.contains("%")) {
            // The percentage form drops the final character and scales the duration: "25%" with a
            // 20000 ms duration gives 20000 * 25 / 100 = 5000. Multiplying before dividing keeps
            // the integer result exact for whole percentages.
            int percentageValue = Integer.parseInt(skipOffsetStr.substring(0, skipOffsetStr.length() - 1));
            skipOffset = duration * percentageValue / 100;
        }
        else if (skipOffsetStr.length() > 0){
            skipOffset = TimeParser.parseDuration(skipOffsetStr);
        }

        // populate videoClicks
        videoClicks = new VideoClicks();
        // Only the first VideoClicks element is parsed. Without one, videoClicks remains an empty
        // object rather than null, so getVideoClicks always returns something after parse.
        NodeList videoClicksNode = xmlElement.getElementsByTagName("VideoClicks");
        if (videoClicksNode != null && videoClicksNode.getLength() > 0) {
            videoClicks.parse( (Element) videoClicksNode.item(0));
        }

        // populate media files
        mediaFiles = new ArrayList<MediaFile>();

        // Collects MediaFile elements at any depth, in document order; an ad with none leaves an
        // empty list.
        NodeList mediaFileNodeList = xmlElement.getElementsByTagName("MediaFile");
        if (mediaFileNodeList != null) {
            for (int i = 0; i < mediaFileNodeList.getLength(); i++) {
                Element mediaFileEl = (Element) mediaFileNodeList.item(i);
                MediaFile mediaFile = new MediaFile(this).parse(mediaFileEl);
                mediaFiles.add(mediaFile);
            }
        }

        return this;
    }

    public long getDuration() {
        return duration;
    }

    public int getSkipOffset() {
        return skipOffset;
    }

    public VideoClicks getVideoClicks() {
        return videoClicks;
    }

    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }
}
