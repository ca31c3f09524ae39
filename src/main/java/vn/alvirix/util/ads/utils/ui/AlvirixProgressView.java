/*
 * Builds an in-layout progress panel with the same look as ProgressDialog. A rounded blue box
 * holds a header with a centred title and a close button, a message line, and a horizontal
 * progress bar. ProgressDialogHolder uses it when its context is not an Activity. Title and
 * message stay hidden until set, and setProgress turns the bar from indeterminate to determinate.
 * The close button goes through hide, which also notifies the DialogEventListener, while close
 * hides without telling it.
 */
package vn.alvirix.util.ads.utils.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.alvirix.util.CustomLayoutView;
import vn.alvirix.util.Utils;
import vn.alvirix.util.ads.AdRequestBuilder;
import vn.alvirix.util.offers.helpers.FontManager;

public class AlvirixProgressView extends CustomLayoutView implements ProgressView {

    private TextView titleView, messageView;
    private ProgressBar progressBar;
    /**
     * Only hide calls it, passing this view; while null, hiding notifies no one.
     */
    protected DialogEventListener listener;
    private ImageView closeButton;

    public AlvirixProgressView(Context context) {
        super(context);
        buildLayout();
    }


    public void buildLayout() {
        RelativeLayout container = new RelativeLayout(getContext());
        // Width comes from getMinScreenDimension and height wraps the content; the box is centred
        // with dp margins of 20 on the sides and 10 above and below.
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                AdRequestBuilder.getMinScreenDimension(), LinearLayout.LayoutParams.WRAP_CONTENT);
        containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        containerParams.setMargins(FontManager.dp(20), FontManager.dp(10),
                FontManager.dp(20), FontManager.dp(10));
        container.setLayoutParams(containerParams);
        container.setPadding(FontManager.dp(10), FontManager.dp(5), FontManager.dp(10), FontManager.dp(10));

        Drawable bgContainer = createBackground();
        container.setBackgroundDrawable(bgContainer);
        // Ids are random but drawn from separate ranges: container and header take 1 to 1000,
        // title 1001 to 2000, and message 2001 to 3000. The BELOW rules further down need the
        // header and message ids set before they are added.
        container.setId(Utils.random.nextInt(1000) + 1);

        RelativeLayout header = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headerParams.setMargins(0, 0, 0, FontManager.dp(5));

        // The FontManager scale is passed as the density that sizes the close button bitmaps.
        closeButton = createCloseButton(FontManager.getScale());
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        closeParams.addRule(RelativeLayout.CENTER_VERTICAL);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        header.addView(closeButton, closeParams);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Going through hide rather than close means the listener hears about taps on the
                // close button.
                hide();
            }
        });

        titleView = new TextView(getContext());
        // GONE takes no layout space, so an untitled panel has no blank gap in its header until
        // setTitle reveals the text.
        titleView.setVisibility(View.GONE);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleView.setTypeface(FontManager.getTypefaceBold());
        titleView.setId(Utils.random.nextInt(1000) + 1001);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleParams.setMargins(0, FontManager.dp(0), 0, FontManager.dp(0));
        header.addView(titleView, titleParams);
        header.setId(Utils.random.nextInt(1000) + 1);
        container.addView(header, headerParams);

        messageView = new TextView(getContext());
        messageView.setVisibility(View.GONE);
        messageView.setTextColor(0xFFFFFFF0);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        messageView.setTypeface(FontManager.getTypefaceBold());
        messageView.setId(Utils.random.nextInt(1000) + 2001);
        RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The message sits under the header by id, which is why header.setId has already run.
        messageParams.addRule(RelativeLayout.BELOW, header.getId());
        messageParams.setMargins(0, FontManager.dp(10), 0, FontManager.dp(0));
        container.addView(messageView, messageParams);

        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        // The bar animates until setProgress supplies a real value.
        progressBar.setIndeterminate(true);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressParams.addRule(RelativeLayout.BELOW, messageView.getId());
        container.addView(progressBar, progressParams);

        setContentView(container);
    }

    @Override
    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    public void setIndeterminate(Boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }

    @Override
    public void setProgress(int value) {
        // Indeterminate mode is switched off first, so a value of 40 shows as 40 of the bar's
        // default maximum of 100 instead of the animation.
        progressBar.setIndeterminate(false);
        progressBar.setProgress(value);
    }

    @Override
    protected ImageView createCloseButton(float density){
        String buttonResource = "/vn/alvirix/util/offers/data/resources/btn_close_normal.png";
        Bitmap normal = Utils.getBitmapFromPackage(getClass(), buttonResource, density);
        if(normal==null) normal = Utils.getBitmapFromAsset(getContext(), "btn_close_normal.png", density);
        buttonResource = "/vn/alvirix/util/offers/data/resources/btn_close_pressed.png" ;
        Bitmap pressed = Utils.getBitmapFromPackage(getClass(), buttonResource, density);
        if(pressed==null) pressed = Utils.getBitmapFromAsset(getContext(), "btn_close_pressed.png", density);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{-android.R.attr.state_pressed},
                new BitmapDrawable(getContext().getResources(), normal));
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                new BitmapDrawable(getContext().getResources(), pressed));
        ImageView closeButton = new ImageView(getContext());
        closeButton.setImageDrawable(stateListDrawable);
        return closeButton;
    }
    @Override
    protected Drawable createBackground(){
        GradientDrawable drawable = new GradientDrawable();
        // The corner radius is in pixels, unlike the stroke width, which is converted from dp.
        drawable.setCornerRadius(8);
        drawable.setColor(0xFF128ED5);
        drawable.setStroke(FontManager.dp(2), Color.WHITE);
        return drawable;
    }


    @Override
    public void setDialogEventListener(DialogEventListener listener) {
        this.listener = listener;
    }


    @Override
    public void hide() {
        // Hides first, then tells the listener, passing this view.
        super.hide();
        if(listener!=null) listener.onDismiss(this);
    }

    // hides without notifying the listener
    @Override
    public void close() {
        super.hide();
    }

    @Override
    public boolean isShowing() {
        return false;
    }
}
