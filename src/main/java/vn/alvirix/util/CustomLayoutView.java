/*
 * Full-size overlay that adds itself, stretched to match its parent, to the view set by
 * setParentView when show() is called, and removes itself from its current parent on hide().
 * setContentView swaps in a single child. The view's own background is the dimmed backdrop, with
 * the content drawn over it.
 */
package vn.alvirix.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * A dialog drawn inside the layout: show() puts it over its parent view on a dimmed backdrop,
 * hide() takes it off again.
 */
public class CustomLayoutView extends RelativeLayout {
	private ViewGroup parentView;

	public CustomLayoutView(Context context) {
		super(context);
		setBackgroundColor(0x99000000);
	}

	public void setParentView(ViewGroup parentView) {
		this.parentView = parentView;
	}

	public void setContentView(View view) {
		removeAllViews();
		addView(view);
	}

	public void show() {
		// Adding only when detached lets show() be called again while attached, since adding a
		// view that already has a parent throws; with no parent view set, show() only changes
		// visibility.
		if (getParent() == null && parentView != null) {
			parentView.addView(this, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		setVisibility(VISIBLE);
	}

	public void hide() {
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
	}

	protected ImageView createCloseButton(float scale) {
		return new ImageView(getContext());
	}

	protected Drawable createBackground() {
		return new GradientDrawable();
	}
}
