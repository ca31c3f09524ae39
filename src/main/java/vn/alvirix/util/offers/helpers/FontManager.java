/*
 * Holds one shared instance with the screen density, a scale relative to a 720-pixel minimum
 * dimension, and three typefaces. The static initializer fills density and scale when the class
 * loads, so dp and getScale work before any font is loaded. loadFonts must run before the typeface
 * getters return anything but null. Each typeface is taken from a bundled class resource cached on
 * external storage, and falls back to an app asset.
 */
package vn.alvirix.util.offers.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import vn.alvirix.util.ads.AdRequestBuilder;

public class FontManager {
	
	static {
		init();
	}
	
	private static FontManager instance;
	
	public static void init() {
		if (instance == null) {
			instance = new FontManager();
			DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
			instance.density = dm.density;
			// Example: a minimum screen dimension of 1080 gives a scale of 1.5.
			instance.scale = AdRequestBuilder.getMinScreenDimension() / 720.0F;
		}
	}
	
	private float density;
	/**
	 * Adds 0.5 before truncating, so the result is rounded: with density 2.0, dp(10) gives 20.5,
	 * which truncates to 20.
	 */
	public static int dp(int x) {
		return (int)(x * instance.density + .5f);
	}
	
	protected Typeface typefaceRegular;
	protected Typeface typefaceBold;
	protected Typeface typefaceItalic;
	private float scale;
	
	/**
	 * Only null typefaces are loaded, so later calls don't reload fonts already found. Each is
	 * tried from the class resource first and from the context's assets second, and stays null if
	 * both fail.
	 */
	public static void loadFonts(Class<?> clazz, Context context) {
		if (instance.typefaceRegular == null) {
			instance.typefaceRegular = loadFontFromResource(clazz, "/vn/alvirix/util/offers/data/resources/text.ttf");
		}
		if (instance.typefaceRegular == null) {
			instance.typefaceRegular = loadFontFromAssets(context.getAssets(), "text.ttf");
		}
		if (instance.typefaceBold == null) {
			instance.typefaceBold = loadFontFromResource(clazz, "/vn/alvirix/util/offers/data/resources/text_bold.ttf");
		}
		if (instance.typefaceBold == null) {
			instance.typefaceBold = loadFontFromAssets(context.getAssets(), "text_bold.ttf");
		}
		if (instance.typefaceItalic == null) {
			instance.typefaceItalic = loadFontFromResource(clazz, "/vn/alvirix/util/offers/data/resources/text_italic.ttf");
		}
		if (instance.typefaceItalic == null) {
			instance.typefaceItalic = loadFontFromAssets(context.getAssets(), "text_italic.ttf");
		}
	}
	
	/**
	 * Any failure, such as a missing asset, yields null.
	 */
	public static Typeface loadFontFromAssets(AssetManager assetManager, String fontAssetPath) {
		Typeface typeface = null;
		try {
			typeface = Typeface.createFromAsset(assetManager, fontAssetPath);
		} catch (Exception e) {
		}
		return typeface;
	}
	
	public static Typeface getTypefaceRegular() {
		return instance.typefaceRegular;
	}
	
	public static Typeface getTypefaceBold() {
		return instance.typefaceBold;
	}
	
	public static float getScale() {
		return instance.scale;
	}
	
	// Copies the bundled font to external storage and loads it from there
	public static Typeface loadFontFromResource(Class<?> clazz, String fontAssetPath) {
		Typeface typeface = null;
		InputStream fontStream = clazz.getResourceAsStream(fontAssetPath);
		// Without the resource nothing is cached and null is returned.
		if (fontStream != null) {
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/alvirix/temp";
			File folder = new File(path);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			if (folder.exists()) {
				// The cache file mirrors the resource path beneath the temp folder, so each font
				// gets its own file.
				String cacheFont = path + "/" + fontAssetPath;
				File saveFontFile = new File(cacheFont);
				if (saveFontFile.exists()) {
					try {
						//load from file
						typeface = Typeface.createFromFile(saveFontFile);
						// A cached file that loads is returned without reading the resource. If
						// loading it throws, control falls through and the file is rewritten from
						// the resource.
						return typeface;
					} catch (Exception e) {
						try {
							e.printStackTrace();
						} catch (Exception e2) {
							e2.printStackTrace();
							saveFontFile.delete();
						}
					}
				} else {
					try {
						// An empty file is created first; if that fails, null is returned before
						// any copy.
						saveFontFile.getParentFile().mkdirs();
						saveFontFile.createNewFile();
					} catch (IOException eIO) {
						eIO.printStackTrace();
						return null;
					}
				}
				//write cache
				try {
					byte[] buffer = new byte[8192];
					BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(saveFontFile));
					int c;
					// Copying stops when read returns 0 or -1.
					while ((c = fontStream.read(buffer)) > 0) {
				        outputStream.write(buffer, 0, c);
				    }
					outputStream.close();
					try {
						//load from file
						typeface = Typeface.createFromFile(saveFontFile);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception eW) {
					// A write failure deletes the partial file so a later call does not load it.
					saveFontFile.delete();
				}
			}
		}
		return typeface;
	}
	
}
