/*
 * Shows an ad screen in front of a game and then hands over to the game's activity. onCreate reads
 * the launcher settings from LoadParam, builds the layout in code and, when configured, sends a
 * push-ad request. onResume loads an ad into the view each time the screen returns. The ad view
 * reports back through AdEventInterface, and closing the ad, a load error, the back key and the
 * enter button each lead to enterGame, which starts the configured class and finishes this
 * activity.
 */
package vn.alvirix.util.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

import vn.alvirix.util.LoadParam;
import vn.alvirix.util.ads.notifications.AlvirixPushAd;

public class AlvirixAdsLauncher extends Activity implements AdEventInterface {
	private AlvirixAdView adView;
	
	/** Alignment for ad view */
	private int adXPosition, adYPosition;

	/** Text for the enter button */
	protected String buttonText = "V\u00c3\u00a0o game";

	/** Alignment for the enter button */
	private int buttonXPosition, buttonYPosition;

	/** Enter button */
	private Button enterButton;

	/** Load param */
	protected LoadParam loadParam = null;

	/** Class name of game that will be launched */
	protected String launchClassName = "";

	/** Background for the launcher */
	protected String backgroundPath = null;

	/** Button for the launcher */
	protected String buttonNormalPath = null, buttonPressPath = null;

	/**
	 * Push ads are requested in onCreate only when this equals 1.
	 */
	int pushAds;
	
	int pushAdsType;
	
	AlvirixAdView.WidgetSize widgetSize;

	AlvirixAdView.AnimationType animType;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get parameters
		loadParam = new LoadParam(AlvirixAdsLauncher.this);
		launchClassName = loadParam.getAdsClassLauncher();
		backgroundPath = loadParam.getAdsLauncherBackground();
		buttonNormalPath = loadParam.getString("vn.alvirix.util.AdsLauncher.ButtonNormal");
		buttonPressPath = loadParam.getString("vn.alvirix.util.AdsLauncher.ButtonPress");
		pushAds = loadParam.getInt("vn.alvirix.util.AdsLauncher.PushAds");
		pushAdsType = loadParam.getInt("vn.alvirix.util.AdsLauncher.PushAds.Type");
		
		
		try {
			// The configured integer selects a WidgetSize constant by position; any index outside
			// the enum, negative ones included, falls back to SMALL.
			widgetSize =AlvirixAdView.WidgetSize.values()[loadParam.getInt("vn.alvirix.util.AdsLauncher.WidgetSize")];
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			widgetSize =AlvirixAdView.WidgetSize.SMALL;
		}
		animType = AlvirixAdView.AnimationType.fromString(loadParam
				.getString("vn.alvirix.util.AdsLauncher.AnimType"));

		// The layout is built after widgetSize is known, because only the SMALL size gets an enter
		// button.
		setupLayout();

		// Request push ads
		if (pushAds==1) {
			AlvirixPushAd pushAds = new AlvirixPushAd(this);
			pushAds.sendRequest();
		}

	}

	@Override
	protected void onResume() {
		// Runs on every resume, so returning to this screen requests a fresh ad with the size and
		// animation read in onCreate.
		super.onResume();

		// Load ad
		adView.loadAd(this.widgetSize,this.animType);

	}

	/**
	 * Builds a full-screen black RelativeLayout with an optional background image from the assets,
	 * the ad view and, for SMALL widgets only, the enter button.
	 */
	private void setupLayout() {
		RelativeLayout relativeLayout = new RelativeLayout(this);
		relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		relativeLayout.setBackgroundColor(Color.BLACK);

		// Load background
		if (backgroundPath != null && ! "".equals(backgroundPath.trim())) {
			Drawable background = loadDrawable(backgroundPath);
			if (background != null) {
				ImageView backgroundImageView = new ImageView(this);
				backgroundImageView.setImageDrawable(background);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				backgroundImageView.setLayoutParams(layoutParams);
				relativeLayout.addView(backgroundImageView);
			}
		}
		
		// These are read before createAdView and createButton, which place their views from these
		// fields.
		adXPosition = loadParam.getLauncherAdsXPosition();
		adYPosition = loadParam.getLauncherAdsYPosition();
		buttonXPosition = loadParam.getLauncherButtonXPosition();
		buttonYPosition = loadParam.getLauncherButtonYPosition();

		// Setup ad view
		adView = createAdView();

		adView.setEventListener(this);
		adView.setParentView(relativeLayout);
		// Setup button
		
		if (widgetSize== AlvirixAdView.WidgetSize.SMALL) {
            StateListDrawable buttonStateList = createButtonStateList(loadDrawable(buttonNormalPath), loadDrawable(buttonPressPath));
            enterButton = createButton(buttonStateList);
            // The button is added before the ad view, so the RelativeLayout draws the ad above it
            // where the two overlap.
            relativeLayout.addView(enterButton);
		}

		relativeLayout.addView(adView);

		// An empty listener makes the root clickable, so taps on empty space are handled by the
		// root and do nothing.
		relativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Do nothing
			}
		});

		setContentView(relativeLayout);
	}

	/**
	 * Wraps the ad view to its content and places it from adXPosition and adYPosition;
	 * unrecognised values default to horizontally centred and top-aligned.
	 */
	private AlvirixAdView createAdView() {
		AlvirixAdView adView = new AlvirixAdView(AlvirixAdsLauncher.this);

		android.widget.RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// 1 = left, 2 = center, 3 = right
		switch (adXPosition) {
		case 1:
			adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			break;
		case 2:
			adLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			break;
		case 3:
			adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			break;
		default:
			adLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			break;
		}

		// 1 = top, 2 = middle, 3 = bottom
		switch (adYPosition) {
		case 1:
			adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			break;
		case 2:
			adLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			break;
		case 3:
			adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			break;
		default:
			adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			break;
		}

		adView.setLayoutParams(adLayoutParams);

		return adView;
	}

	/**
	 * Uses the drawable as the background when one was loaded, and the text label otherwise.
	 * Margins are 10 pixels on every side, and unrecognised positions default to the bottom-right
	 * corner.
	 */
	private Button createButton(Drawable buttonBackground) {
		Button enterButton = new Button(AlvirixAdsLauncher.this);
		if (buttonBackground != null) {
			enterButton.setBackgroundDrawable(buttonBackground);
		} else {
			enterButton.setText(buttonText);
		}

		android.widget.RelativeLayout.LayoutParams enterButtonLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		enterButtonLayoutParams.setMargins(10, 10, 10, 10);
		switch (buttonXPosition) {
		case 1:
			enterButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			break;
		case 2:
			enterButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			break;
		case 3:
			enterButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			break;
		default:
			enterButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			break;
		}
		switch (buttonYPosition) {
		case 1:
			enterButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			break;
		case 2:
			enterButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			break;
		case 3:
			enterButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			break;
		default:
			enterButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			break;
		}
		enterButton.setLayoutParams(enterButtonLayoutParams);

		enterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Enter game
				enterGame();
			}
		});

		return enterButton;
	}

	/**
	 * Reads an image from the app's assets and returns null for a null path or when opening fails;
	 * once a stream is opened, it is closed in every case.
	 */
	private Drawable loadDrawable(String imagePath) {
		Drawable drawable = null;
		InputStream input = null;
		if (imagePath != null) {
			try {
				input = getAssets().open(imagePath);
				drawable = Drawable.createFromStream(input, null);
			} catch (IOException e) {
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return drawable;
	}

	/**
	 * The pressed state is added before the empty state set, because a StateListDrawable uses the
	 * first entry that matches and the empty set matches every state; in the other order, the
	 * pressed image would never show. Returns null when both images are missing, which makes
	 * createButton fall back to text.
	 */
	private StateListDrawable createButtonStateList(final Drawable normalButton,
			final Drawable pressButton) {
		if (normalButton == null && pressButton == null) {
			return null;
		}
		final StateListDrawable buttonStateList = new StateListDrawable();

		if (pressButton != null) {
			buttonStateList.addState(new int[] { android.R.attr.state_pressed },
					pressButton);
		}

		if (normalButton != null) {
			buttonStateList.addState(new int[] {}, normalButton);
		}

		return buttonStateList;
	}

	/**
	 * Finishes this activity even when the class name does not resolve, so the user leaves the ad
	 * screen in that case without reaching the game.
	 */
	public void enterGame() {
		try {
			Intent intent = new Intent(AlvirixAdsLauncher.this,
					Class.forName(launchClassName));
			startActivity(intent);
		} catch (ClassNotFoundException e) {

		}

		finish();
	}

	/**
	 * enterGame has already finished the activity before the superclass call runs.
	 */
	@Override
	public void onBackPressed() {
		enterGame();
		super.onBackPressed();
	}

	@Override
	public void onAdViewLoaded() {
		// Do nothing
	}

	/**
	 * Closing the ad and failing to load it both hand over to the game, so a load error does not
	 * leave the player on this screen.
	 */
	@Override
	public void onAdViewClose() {
		enterGame();
	}

	@Override
	public void onLoadAdError(ErrorCode error) {
		enterGame();
	}
}
