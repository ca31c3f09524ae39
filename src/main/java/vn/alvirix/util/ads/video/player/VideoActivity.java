/*
 * Shows a video ad full screen in landscape. It builds the player, loads the media file chosen for
 * the current ad session and reports playback events to that session as tracking events. The
 * player's prepared callback starts the ad. Start, progress, pause, resume, click, skip and
 * completion come back through PlayerEventListener and map to session track or report calls. Exits
 * go through finish, which resets AdManager only if playback started and notifies the app's ad
 * listener if one is set.
 */
package vn.alvirix.util.ads.video.player;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import vn.alvirix.util.ads.video.AdManager;
import vn.alvirix.util.ads.video.AlvirixVideoAd;
import vn.alvirix.util.ads.video.AlvirixVideoAdListener;
import vn.alvirix.util.ads.video.FinishBanner;
import vn.alvirix.util.ads.video.model.MediaFile;
import vn.alvirix.util.ads.video.model.Tracking;
import vn.alvirix.util.ads.video.model.session.AdSession;

public class VideoActivity extends Activity implements PlayerEventListener {
    AlvirixVideoPlayerView playerView;

    FinishBanner finishBanner;

    RelativeLayout rootLayout;

    private AdSession session;
    /**
     * Last progress fraction seen. It is used to detect quartile crossings and also as a flag: 0
     * means playback has not advanced yet.
     */
    private float lastProgress;
    private MediaFile mediaFile;

    private AlvirixVideoAdListener adListener;

    /**
     * Set by onStarted; finish uses it to decide whether AdManager state is reset.
     */
    private boolean started;

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Calls startAd only while lastProgress is still 0, so a later prepare after playback
            // has advanced does not start the ad or its tracking again.
            if (lastProgress == 0.0f){
                startAd();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout = new RelativeLayout(this);
        rootLayout.setLayoutParams(layoutParams);
        rootLayout.setBackgroundColor(Color.BLACK);

        playerView = new AlvirixVideoPlayerView(this);
        RelativeLayout.LayoutParams playerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        playerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        rootLayout.addView(playerView, playerLayoutParams);

        setContentView(rootLayout);

        finishBanner = new FinishBanner(this);

        session = AdManager.getInstance().getSession();
        playerView.setOnPreparedListener(preparedListener);
        playerView.setVideoEventListener(this);
        started = false;
        adListener = AlvirixVideoAd.getInstance().getVideoAdListener();
        mediaFile = AdManager.getInstance().getMediaFile(session);
        // Without a playable media file, the session reports an error and the activity closes at
        // once, which also fires onAdFinished through finish.
        if (mediaFile != null) {
            playerView.setVideo(mediaFile);
        }
        else {
            session.reportError();
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the video is prepared, this fires onResumed, which tracks nothing while
        // lastProgress is 0.
        playerView.resume();
    }

    private void startAd() {
        //disable music
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        sendBroadcast(i);

        session.prepare();
        // Reset before startPlayback so that quartile detection begins from 0.
        lastProgress = 0.0f;
        playerView.startPlayback();

        if (adListener != null) {
            adListener.onAdStarted();
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored until the video has completed.
        if (playerView.isCompleted()) {
            finish();
        }
    }

    @Override
    public void onProgress(float currentPoint) {
        // Fires a quartile event only on the call where the fraction first reaches 0.25, 0.5 or
        // 0.75, and the else-if chain fires at most one per call. Example: 0.24 then 0.26 tracks
        // FIRST_QUARTILE once, and a next call from 0.26 to 0.3 fires nothing.
        if (lastProgress < 0.25 && currentPoint >= 0.25) {
            session.track(Tracking.Event.FIRST_QUARTILE);
        }
        else if (lastProgress < 0.5 && currentPoint >= 0.5) {
            session.track(Tracking.Event.MID_POINT);
        }
        else if (lastProgress < 0.75 && currentPoint >= 0.75) {
            session.track(Tracking.Event.THIRD_QUARTILE);
        }
        lastProgress = currentPoint;
    }

    @Override
    public void onStarted() {
        session.track(Tracking.Event.CREATIVE_VIEW);
        session.track(Tracking.Event.START);
        started = true;
    }

    @Override
    public void onPaused() {
        session.track(Tracking.Event.PAUSE);
    }

    @Override
    public void onResumed() {
        // RESUME is tracked only after playback has progressed, so the resume on first display is
        // not counted.
        if (lastProgress > 0) {
            session.track(Tracking.Event.RESUME);
        }
    }

    @Override
    public void onCompleted() {
        session.track(Tracking.Event.COMPLETE);
        finish();
    }

    @Override
    public void onClicked() {
        // A null or empty click-through only skips opening the browser; the click is still
        // reported.
        String url = mediaFile.getCreative().getVideoClicks().getClickThrough();
        if(url != null && !url.equals("")) {
        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        	startActivity(intent);
        }
        session.reportClick();
    }

    @Override
    public void onSkipped() {
        session.track(Tracking.Event.SKIP);
        finish();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void finish() {
        // The reset and onAdFinished also run when finish is reached from onCreate with no media
        // file.
        super.finish();
        if (started) {
            AdManager.getInstance().reset();
        }
        if (adListener != null) {
            adListener.onAdFinished();
        }
        
    }
}
