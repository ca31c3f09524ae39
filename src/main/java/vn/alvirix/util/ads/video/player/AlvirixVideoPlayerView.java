/*
 * Full-screen video ad player: a VideoView fills the layout, with a countdown ring at the bottom
 * left, a hidden skip button at the top right and a loading spinner in the centre. setVideo shows
 * the spinner and loads the URI. The VideoView's prepared callback is forwarded to an outside
 * listener, which is expected to call startPlayback to hide the spinner and start. While the video
 * plays, the countdown view redraws about every 200 ms through refreshHandler, reports progress
 * and reveals the skip button once the skip offset is passed. Taps, skips, pauses, resumes and
 * completion go to the PlayerEventListener.
 */
package vn.alvirix.util.ads.video.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import vn.alvirix.util.ads.video.AdManager;
import vn.alvirix.util.ads.video.model.MediaFile;

public class AlvirixVideoPlayerView extends RelativeLayout implements OnCompletionListener, OnPreparedListener {
    /**
     * Playback position in ms, recorded on every pause. start() seeks back to it if the player has
     * come back at position 0, and resume() treats a positive value as a reason to restart.
     */
    public int savedPosition;
    private MediaFile mediaFile;
    VideoView videoView;
    private OnPreparedListener preparedListener;

    Button skipButton;

    private VideoActivity activity;
    private PlayerEventListener eventListener;

    /**
     * Set by onCompletion and cleared by startPlayback; read through isCompleted.
     */
    private boolean completed;
    /**
     * Drives the countdown refresh loop. While playing, onDraw posts message 1 with a 200 ms
     * delay; each message invalidates the countdown view, which draws again and posts the next
     * one. The loop stops by itself once the video is not playing.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    countdownView.invalidate();
                    break;
            }
        }
    };

    /**
     * Circular countdown drawn over the video: the remaining whole seconds as text inside a white
     * ring whose arc shrinks as playback advances. It also pushes progress to the event listener
     * and shows the skip button, because its redraw loop is what runs periodically during
     * playback.
     */
    private class CountdownView extends View {
        RectF bounds = new RectF();
        private Paint textPaint;
        private Paint ringPaint;
        /**
         * degreesPerSecond and skipOffset are computed on the first frame drawn while playing, not
         * in the constructor, because mediaFile is only set later through setVideo.
         */
        private boolean firstFrame = true;
        private float degreesPerSecond;
        private int currentPosition;
        private int skipOffset;
        private float sweepAngle;

        public CountdownView(Context context) {
            super(context);
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(20);
            textPaint.setColor(Color.WHITE);
            textPaint.setShadowLayer(2, 0, 0, Color.BLACK);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setLinearText(true);

            ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(2 * getContext().getResources().getDisplayMetrics().density);
            ringPaint.setColor(Color.WHITE);

            Rect textBounds = new Rect();
            textPaint.getTextBounds("0123456789", 0, 9, textBounds);
            // The ring's square is three times the digit glyph height, inset by the stroke width
            // so the stroke is not clipped at the top and left.
            int arcSize = textBounds.height() * 3;
            bounds.set(ringPaint.getStrokeWidth(), ringPaint.getStrokeWidth(), arcSize, arcSize);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Reports the ring bounds plus twice the stroke width so the stroke fits on every
            // side; the parent's measure specs are ignored.
            setMeasuredDimension((int) bounds.width() + (int) (ringPaint.getStrokeWidth() * 2), (int) bounds.height() + (int) (ringPaint.getStrokeWidth() * 2));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (mediaFile == null) {
                return;
            }

            currentPosition = videoView.getCurrentPosition();
            // The creative duration is treated as milliseconds here and below.
            int remainingMillis = (int) (mediaFile.getCreative().getDuration() - currentPosition);
            // Remaining time rounds up to whole seconds: with a 15000 ms creative at position
            // 14001 ms, remaining is 999 and (999 + 999) / 1000 gives 1; at position 0 it gives
            // 15.
            int seconds = (remainingMillis + 999) / 1000;
            // Nothing is drawn and no refresh is scheduled while paused or stopped, so the
            // countdown vanishes until start() or startPlayback invalidates the view again.
            if (videoView.isPlaying()) {
                if (eventListener != null) {
                    // Progress is the fraction of the player's own duration, not the creative's,
                    // from 0 to 1.
                    eventListener.onProgress((float) currentPosition / videoView.getDuration());
                }
                if (firstFrame) {
                    // Example: a 15000 ms creative gives 360 / 15 = 24 degrees per second of
                    // remaining time.
                    degreesPerSecond = 360.0f / (((float)mediaFile.getCreative().getDuration()) / 1000);
                    skipOffset = AdManager.getInstance().getSession().getSkipOffset();

                    firstFrame = false;
                }

                // Shows the skip button once playback passes the session's skip offset in ms; an
                // offset of 0 means the button never appears, and nothing here hides it again.
                if (skipOffset > 0 && videoView.getCurrentPosition() > skipOffset) {
                    if (skipButton.getVisibility() != View.VISIBLE) {
                        skipButton.setVisibility(VISIBLE);
                    }
                }

                // The baseline is moved below the centre by the font's bottom metric so the digits
                // sit near the middle of the ring.
                canvas.drawText("" + seconds, bounds.centerX(), (float) (bounds.centerY() + 1.35 * textPaint.getFontMetrics().bottom), textPaint);
                // The sweep is proportional to the remaining time: at 24 degrees per second with 5
                // s played of 15 s, the arc spans 24 × 10 = 240 degrees.
                sweepAngle = (float) (degreesPerSecond * (((double)mediaFile.getCreative().getDuration() / 1000) - ((double)currentPosition / 1000)));

                // Starts at the top (270 degrees) and sweeps clockwise, so the ring empties as
                // time runs out.
                canvas.drawArc(bounds, 270.0f, sweepAngle, false, ringPaint);
                refreshHandler.sendEmptyMessageDelayed(1, 200);
            }
        }
    }

    CountdownView countdownView;
    ProgressBar progressBar;

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public AlvirixVideoPlayerView(VideoActivity context) {
        super(context);
        activity = context;

        // Subclassed so that pause and start keep savedPosition and restart the countdown loop,
        // which stops whenever playback is not running.
        videoView = new VideoView(context) {
            @Override
            public void pause() {
                savedPosition = getCurrentPosition();
                super.pause();
            }

            @Override
            public void start() {
                // Seeks only when the player reports 0, so a normal resume from the current
                // position is left alone.
                if (savedPosition > 0 && getCurrentPosition() == 0) {
                    seekTo(savedPosition);
                }
                super.start();

                countdownView.invalidate();
            }
        };
        // The view itself receives completion and prepared callbacks and relays them to its
        // listeners.
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        layoutParams.addRule(CENTER_IN_PARENT);
        addView(videoView, layoutParams);

        countdownView = new CountdownView(context);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(ALIGN_PARENT_LEFT);
        layoutParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(countdownView, layoutParams);

        skipButton = new Button(context);
        skipButton.setText("Bỏ qua");
        skipButton.setTextColor(Color.WHITE);
        skipButton.setShadowLayer(2, 2, 2, Color.BLACK);
        // setBackground exists only from API 16, so older devices clear the background through the
        // deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            skipButton.setBackgroundDrawable(null);
        } else {
            skipButton.setBackground(null);
        }

        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(ALIGN_PARENT_RIGHT);
        layoutParams.addRule(ALIGN_PARENT_TOP);
        addView(skipButton, layoutParams);

        // Stays hidden until the countdown view finds the skip offset passed.
        skipButton.setVisibility(GONE);

        progressBar = new ProgressBar(context);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_IN_PARENT);
        addView(progressBar, layoutParams);
        // Shown by setVideo while the URI loads and hidden again by startPlayback.
        progressBar.setVisibility(GONE);

        completed = false;

        // A tap anywhere on the player pauses a playing video and reports onClicked, then
        // onPaused. A tap while paused does nothing, so playback restarts only through resume().
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    if (eventListener != null) {
                        eventListener.onClicked();
                        eventListener.onPaused();
                    }
                }
            }
        });

        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                eventListener.onSkipped();
            }
        });
    }

    /**
     * Restarts playback when pause saved a position or the video is not playing, and fires
     * onResumed first. The activity calls this from every onResume, including the first one before
     * the video is prepared, when the not-playing test is true.
     */
    public void resume() {
        if (savedPosition > 0 || !videoView.isPlaying()) {
            if (eventListener != null) {
                eventListener.onResumed();
            }
            videoView.start();
        }
    }

    /**
     * Expects a non-null media file; the spinner stays up until startPlayback runs.
     */
    public void setVideo(MediaFile mediaFile) {
        this.mediaFile = mediaFile;
        progressBar.setVisibility(VISIBLE);
        videoView.setVideoURI(Uri.parse(mediaFile.getUrl()));
    }

    public void setOnPreparedListener(OnPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    public void setVideoEventListener(PlayerEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Called once the video is prepared. It clears completed so that isCompleted reflects this
     * run, and invalidates the countdown to start its refresh loop.
     */
    public void startPlayback() {
        progressBar.setVisibility(GONE);
        completed = false;
        videoView.start();
        countdownView.invalidate();

        if (eventListener != null) {
            eventListener.onStarted();
        }
    }

    public boolean isCompleted() {
        return completed;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        completed = true;
        if (eventListener != null) {
            eventListener.onCompleted();
        }
    }

    /**
     * Only forwards the callback; starting playback is left to the listener.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (preparedListener != null) {
            preparedListener.onPrepared(mp);
        }
    }
}
