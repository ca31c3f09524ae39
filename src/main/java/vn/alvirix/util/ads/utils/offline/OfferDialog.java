/*
 * A dialog that holds a title, a close button and a ListBannerView, and appears only once that
 * view reports offers. The constructor builds the layout, registers the dialog as the view's
 * listener and starts loading. show() records the request; if the offers are not loaded yet,
 * onLoadSuccess shows the dialog later, so show() works before or after loading finishes. A failed
 * load is passed to the OfferEventListener as no offer loaded. Each dismiss, including one from
 * the close button, reports that the view was closed.
 */
package vn.alvirix.util.ads.utils.offline;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.alvirix.util.Utils;
import vn.alvirix.util.offers.OfferManager;
import vn.alvirix.util.offers.helpers.FontManager;
import vn.alvirix.util.offers.view.BaseDialog;

public class OfferDialog extends BaseDialog implements ListBannerView.LoadListener {

    /**
     * Set by show(), so onLoadSuccess can display the dialog when it was asked for before loading
     * ended.
     */
    private boolean showRequested;
    OfferManager.OfferEventListener listener;
    private ListBannerView bannerView;
    private TextView titleView;
    private ImageView closeButton;
    /**
     * Becomes true on the first successful load and is never reset.
     */
    private boolean bannerLoaded;

    public OfferDialog(Context context, OfferManager.OfferEventListener eventListener) {
        super(context);
        listener = eventListener;
        initContainer();
        bannerView.setEventListener(this);
        // Loading runs asynchronously, and its outcome returns through onLoadSuccess or
        // onLoadFailure.
        bannerView.loadOffers();
    }

    public void initContainer() {
        RelativeLayout container = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        containerParams.setMargins(FontManager.dp(10), FontManager.dp(10), FontManager
                .dp(10), FontManager.dp(10));
        container.setLayoutParams(containerParams);
        container.setPadding(FontManager.dp(5), FontManager.dp(5), FontManager.dp(5),
                FontManager.dp(5));
        container.setBackgroundDrawable(createBackground());

        closeButton = createCloseButton(FontManager.getScale());
        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        closeButtonParams.setMargins(FontManager.dp(5), FontManager.dp(5), FontManager
                .dp(5), FontManager.dp(5));
        container.addView(closeButton, closeButtonParams);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        titleView = new TextView(getContext());
        titleView.setText("T\u00e1\u00ba\u00a3i game v\u00c3\u00a0 nh\u00e1\u00ba\u00adn COIN mi\u00e1\u00bb\u2026n ph\u00c3\u00ad");
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleView.setTypeface(FontManager.getTypefaceBold());
        // Gives the title a nonzero id, which the BELOW rule on the list needs in order to refer
        // to it.
        titleView.setId(Utils.random.nextInt(1000000) + 1);
        RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tvParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tvParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        tvParams.setMargins(0, FontManager.dp(20), 0, FontManager.dp(0));

        container.addView(titleView, tvParams);

        bannerView = new ListBannerView(getContext(), this);
        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // With MATCH_PARENT height, ALIGN_PARENT_BOTTOM and BELOW the title, the list fills the
        // space from under the title down to its bottom margin.
        listParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        listParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        listParams.addRule(RelativeLayout.BELOW, titleView.getId());
        listParams.setMargins(FontManager.dp(5), 0, FontManager.dp(5), FontManager.dp(10));
        container.addView(bannerView, listParams);
        setContentView(container);
    }

    public void setTitle(String title) {
        // A null title clears the text to an empty string.
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setText("");
        }
    }

    @Override
    public void show() {
        showRequested = true;
        // Until a successful load, show only records the request.
        if (bannerLoaded) {
            super.show();
        }
    }

    @Override
    public void dismiss() {
        // The listener is told before the dialog actually closes.
        if (listener != null) {
            listener.onOfferViewClosed();
        }
        super.dismiss();
    }

    @Override
    public void onLoadSuccess() {
        bannerLoaded = true;
        if (showRequested) {
            // Calling show() again sets showRequested and, now that bannerLoaded is true, reaches
            // super.show().
            show();
        }
    }

    @Override
    public void onLoadFailure() {
        // A failure neither shows nor dismisses the dialog; what happens next is up to the
        // listener.
        if (listener != null) {
            listener.onNoOfferLoaded();
        }
    }

}
