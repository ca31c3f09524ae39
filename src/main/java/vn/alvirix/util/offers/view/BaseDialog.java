package vn.alvirix.util.offers.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import vn.alvirix.util.Utils;
import vn.alvirix.util.offers.download.BaseAsyncTask;
import vn.alvirix.util.offers.helpers.FontManager;

/**
 * Full-screen translucent dialog whose content always sits inside a dimmed root container.
 */
public class BaseDialog extends Dialog {
	private RelativeLayout container;
	
	public BaseDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		FontManager.init();
		preloadResources(context);
		// This runs before any subclass constructor, so the container already exists when a
		// subclass calls setContentView.
		this.initContainer();
	}

	@Override
	public void setContentView(View view) {
		// Only the container's child is replaced; the window content remains the dim container.
		container.removeAllViews();
		container.addView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		container.removeAllViews();
		container.addView(view, params);
	}

	private void initContainer() {
		container = new RelativeLayout(getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		container.setLayoutParams(params);
		// An alpha of 0x99 is 153/255, so the backdrop is black at about 60% opacity.
		container.setBackgroundColor(0x99000000);
		super.setContentView(container);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// The listener is called only after the dialog has been dismissed. dismissQuietly skips
		// it.
		if (dismissListener != null) {
			dismissListener.onDismissed(this);
		}
	}

	// Closes the dialog without any subclass or listener callbacks.
	public void dismissQuietly() {
		super.dismiss();
	}
	@Override
	public void onBackPressed() {
		this.dismiss();
	}

	/**
	 * Each image is tried as a packaged resource first and then as an asset. The unpressed and
	 * pressed states are mutually exclusive, so their order does not matter.
	 */
	protected ImageView createCloseButton(float scale) {

		Bitmap btnNormal = Utils
				.getBitmapFromPackage(
						getClass(),
						"/vn/alvirix/util/offers/data/resources/btn_close_normal.png",
						scale);
		if (btnNormal == null) {
			btnNormal = Utils.getBitmapFromAsset(getContext(),
					"btn_close_normal.png", scale);
		}

		Bitmap btnPressed = Utils
				.getBitmapFromPackage(
						getClass(),
						"/vn/alvirix/util/offers/data/resources/btn_close_pressed.png",
						scale);
		if (btnPressed == null) {
			btnPressed = Utils.getBitmapFromAsset(getContext(),
					"btn_close_pressed.png", scale);
		}
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { -android.R.attr.state_pressed },
				new BitmapDrawable(getContext().getResources(), btnNormal));
		states.addState(new int[] { android.R.attr.state_pressed },
				new BitmapDrawable(getContext().getResources(), btnPressed));
		ImageView closeButton = new ImageView(getContext());
		closeButton.setImageDrawable(states);
		return closeButton;
	}

	protected Drawable createBackground() {
		GradientDrawable drawable = new GradientDrawable();
		// The radius is in raw pixels, while the stroke width goes through dp().
		drawable.setCornerRadius(8);
		drawable.setColor(0xFF128ED5);
		drawable.setStroke(FontManager.dp(2), Color.WHITE);
		return drawable;
	}

	protected DismissListener dismissListener;

	public final void preloadResources(Context context) {
		// getClass() passes the runtime subclass, not BaseDialog, to the font loader.
		new ResourceLoadTask(getClass()).execute(context);
	}

	public interface DismissListener {
		public void onDismissed(BaseDialog dialog);
	}

	private static class ResourceLoadTask extends
			BaseAsyncTask<Context, Void, Boolean> {
		Class cls;

		public ResourceLoadTask(Class cls) {
			this.cls = cls;
		}

		@Override
		protected Boolean doInBackground(Context... objects) {
			FontManager.loadFonts(cls, objects[0]);
			return true;
		}
	}

}
