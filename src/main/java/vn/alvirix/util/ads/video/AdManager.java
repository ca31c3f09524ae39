/*
 * Process-wide singleton that holds the single AdSession set by AlvirixVideoAd; setSession
 * replaces any earlier session and reset clears it. getMediaFile returns the first file in
 * document order that has a non-empty URL and an mp4, 3gpp or webm type.
 */
package vn.alvirix.util.ads.video;

import vn.alvirix.util.ads.video.model.MediaFile;
import vn.alvirix.util.ads.video.model.session.AdSession;

/**
 * Holds the video ad session that VideoActivity plays.
 */
public class AdManager {
	private static AdManager instance;
	private AdSession session;

	public static synchronized AdManager getInstance() {
		if (instance == null) {
			instance = new AdManager();
		}
		return instance;
	}

	public AdSession getSession() {
		return session;
	}

	public void setSession(AdSession session) {
		this.session = session;
	}

	/** The first media file the platform's player can play, or null. */
	public MediaFile getMediaFile(AdSession session) {
		if (session == null || session.getCreative() == null) {
			return null;
		}
		for (MediaFile mediaFile : session.getCreative().getMediaFiles()) {
			String type = mediaFile.getType();
			// For example, a video/x-flv file or an mp4 with an empty URL is skipped, and the
			// search moves on to the next file.
			if (mediaFile.getUrl().length() > 0 && (type.equals("video/mp4")
					|| type.equals("video/3gpp") || type.equals("video/webm"))) {
				return mediaFile;
			}
		}
		return null;
	}

	public void reset() {
		session = null;
	}
}
