package vn.alvirix.util.ads.video.player;

/**
 * Events from AlvirixVideoPlayerView. onProgress receives the position divided by the video
 * duration, a fraction from 0 to 1.
 */
public interface PlayerEventListener {
	void onStarted();
    void onProgress(float currentPoint);
    void onPaused();
    void onResumed();
    void onCompleted();
    void onClicked();
    void onSkipped();
}
