/*
 * Static helpers shared by the library: logging behind a debug switch, a lazily created preference
 * manager, MD5 hashing of "+"-joined strings, bitmap and text loading from assets or class
 * resources, weighted random choice, a cached default user-agent string and a no-network dialog.
 * All hash methods end in hashMd5, which returns 32 uppercase hex characters. USER_AGENT is static
 * state filled by getDefaultUserAgentString and read by HttpRequest's constructor, so requests
 * only carry a user agent if that method ran first.
 */
package vn.alvirix.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Random;

import vn.alvirix.util.security.AlvirixPreferenceManager;

public class Utils {
	public static final Random random = new Random();

	/**
	 * Both log overloads write to logcat only while this is true.
	 */
	public static final boolean DEBUG_MODE = true;
	/**
	 * Cached user agent; null or empty means not resolved yet. HttpRequest copies it into each new
	 * client.
	 */
	public static String USER_AGENT = null;

	/**
	 * Uses the fixed tag "AdKit"; logType is an android.util.Log priority such as Log.DEBUG.
	 */
	public static final void log(final String text, final int logType) {
		if (DEBUG_MODE) {
			Log.println(logType, "AdKit", text);
		}
	}

	public static final void log(final String logName, final String text, final int logType) {
		if (DEBUG_MODE) {
			Log.println(logType, logName, text);
		}
	}

	private static AlvirixPreferenceManager preferenceManager = null;

	/**
	 * The first caller's context creates the manager and it is reused afterwards, so context
	 * arguments on later calls are ignored.
	 */
	public static final AlvirixPreferenceManager getPrefecenceManager(Context context) {
		if (preferenceManager == null) {
			preferenceManager = new AlvirixPreferenceManager(context, "vn.alvirix", "prefs", 1);
		}

		return preferenceManager;
	}

	/** Tạo mã Hash code theo thuật toán MD5 */
	public static String getAlvirixHashCode(String alvirixCode, String advertisingId, String model, String widgetCode,
			String IP, String version, String packages, String... extraString) {
		// The hash input order is advertisingId, alvirixCode, model, widgetCode, IP, version,
		// packages, then the extras. Changing it changes every hash.
		return hash(extraString, advertisingId, alvirixCode, model, widgetCode, IP, version, packages);
	}

	/**
	 * Null arguments are dropped rather than kept as placeholders, so hash("a", null, "b") and
	 * hash("a", "b") give the same digest.
	 */
	public static String hash(String... str) {
		String values = "";
		for (String s : str) {
			if (s != null) {
				values += s + "+";
			}
		}

		// Removes the trailing "+" left by the loop, turning "a+b+" into "a+b".
		values = (values.length() > 0 ? values.substring(0, values.length() - 1) : values);
		return hashMd5(values);
	}

	/**
	 * str values come first and strA values after, which is how getAlvirixHashCode puts the fixed
	 * fields before the extras; strA itself must not be null or the second loop throws.
	 */
	public static String hash(String[] strA, String... str) {
		String values = "";
		for (String s : str) {
			if (s != null) {
				values += s + "+";
			}
		}

		for (String s : strA) {
			if (s != null) {
				values += s + "+";
			}
		}

		values = (values.length() > 0 ? values.substring(0, values.length() - 1) : values);
		return hashMd5(values);
	}

	public static String hashMd5(String data) {
		return hashMd5(data, null);
	}

	/** MD5 hash */
	public static String hashMd5(String data, String preHash) {
		// A non-null preHash is appended to the end of data before hashing.
		if (preHash != null) {
			data += preHash;
		}

		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// Hashing UTF-8 bytes keeps the digest independent of the platform default charset.
		digest.update(data.getBytes(Charset.forName("UTF-8")));
		byte[] dataReturn = digest.digest();
		String logMD5 = new String();
		for (int i = 0; i < dataReturn.length; i++) {
			// Masking maps signed bytes to 0..255, and values up to 0xF get a leading zero, so
			// byte 0x0A becomes "0a" and every byte yields two digits.
			int pos = dataReturn[i] & 0xFF;
			if (pos <= 0xF) {
				logMD5 += "0";
			}
			logMD5 += Integer.toHexString(pos);
		}

		// Output is uppercase, so any stored hash compared with it must be uppercase too.
		return logMD5.toUpperCase();
	}

	/**
	 * Lấy 1 ảnh từ Assets
	 * 
	 * @param scale
	 *            - tỷ lệ phóng đại
	 */
	public static Bitmap getBitmapFromAsset(Context context, String filePath, float scale) {
		Bitmap bitmap = null;
		InputStream istr = null;

		try {
			istr = context.getAssets().open(filePath);
			bitmap = BitmapFactory.decodeStream(istr);
			// A scale of zero or less is treated as 1, i.e. the decoded size is kept.
			bitmap = createScaleBitmap(bitmap, (scale <= 0 ? 1 : scale));

		} catch (IOException e) {
			// unreadable asset: return what was decoded so far
		} finally {
			if (istr != null) {
				try {
					istr.close();
				} catch (IOException e) {
				}
			}
		}

		return bitmap;
	}

	/** Lấy ảnh từ resource */
	public static Bitmap getBitmapFromPackage(Class clazz, String path, float scale) {
		// Class.getResourceAsStream treats a path starting with "/" as absolute and any other path
		// as relative to clazz's package.
		InputStream fis = clazz.getResourceAsStream(path);

		if (fis == null) {
			// A missing resource returns null without attempting to decode.
			return null;
		}
		Bitmap bitmap = null;
		bitmap = BitmapFactory.decodeStream(fis);
		scale = (scale <= 0 ? 1 : scale);

		try {
			fis.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		bitmap = createScaleBitmap(bitmap, scale);

		return bitmap;
	}

	public static Bitmap createScaleBitmap(Bitmap bitmap, float multifly) {
		// Sizes are truncated to int: a 75x50 bitmap at 1.5 becomes 112x75. The true flag turns on
		// filtering for smoother scaling.
		return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * multifly),
				(int) (bitmap.getHeight() * multifly), true);
	}

	public static Bitmap createScaleBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** Lấy 1 string từ file text trong assets */
	public static String getStringFromTextAsset(final Context context, final String pathFile) {
		String res = null;

		try {
			InputStream is = context.getAssets().open(pathFile);
			// The buffer is sized by available() and filled with a single read call.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			// Bytes are decoded with the platform default charset; any failure above leaves res
			// null.
			res = new String(buffer);
		} catch (Exception e) {
			System.out.println(e);
		}

		return res;
	}

	/**
	 * getWeightedRandomItem picks items with probability proportional to these weights, so they
	 * are expected to be zero or more.
	 */
	public static interface WeightedItem {
		public float getWeight();
	};

	/**
	 * Lấy một object trong list có trọng lượng ngẫu nhiên
	 * 
	 * @param items
	 *            - danh sach cac vat pham
	 */
	public static final WeightedItem getWeightedRandomItem(List<WeightedItem> items) {

		// tinh ra tong khoi luong
		double totalWeight = 0;

		for (WeightedItem i : items) {
			totalWeight += i.getWeight();
		}

		// Draw in [0, total). Example: weights 1 and 3 give total 4; a draw of 2.5 becomes 1.5
		// after the first item and -1.5 after the second, so the second is returned.
		double weight = Math.random() * totalWeight;

		// thuc hien vong lap trong cac item
		for (WeightedItem i : items) {

			// tru di weight
			weight -= i.getWeight();

			// khi weigt = 0, hoac be hon 0
			// thi tra ve i
			if (weight <= 0) {
				return i;
			}
		}

		// An empty list returns null here; if the loop ends without a match on a non-empty list,
		// the first item is used.
		return items.size() > 0 ? items.get(0) : null;
	}

	/** Lấy UserAgent mặc định */
	public static String getDefaultUserAgentString(Context context) {

		// Resolved once and cached; the empty string stored when every strategy fails makes the
		// next call try again.
		if (USER_AGENT == null || USER_AGENT.equals("")) {
			// API 17 and up take the JVM http.agent property instead of a browser user agent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				USER_AGENT = System.getProperty("http.agent");

			} else {

				try {
					// Older releases build WebSettings through its non-public (Context, WebView)
					// constructor by reflection, reading the browser user agent without creating a
					// WebView.
					Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(
							Context.class,
							WebView.class);

					constructor.setAccessible(true);
					try {
						WebSettings settings = constructor.newInstance(context, null);
						USER_AGENT = settings.getUserAgentString();

					} finally {
						// Accessibility is reset in finally even if newInstance throws.
						constructor.setAccessible(false);
					}

				} catch (Exception e) {
					try {
						// Fallback when reflection fails; creating a WebView generally requires
						// the main thread, so this path expects to run there.
						WebView wView = new WebView(context);
						WebSettings webSettings = wView.getSettings();
						
						USER_AGENT = webSettings.getUserAgentString();

					} catch (Exception e1) {
						e1.printStackTrace();

						USER_AGENT = "";
					}

				}
			}
		}

		return USER_AGENT;
	}

	public static void showNetworkOfflineAlertDialog(final Context context) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		// Not cancelable, so back or an outside tap cannot dismiss it; Wifi opens the Wi-Fi
		// picker, 3G opens data roaming settings and the negative button only closes the dialog.
		// context must be able to host a dialog, such as an Activity.
		alertDialog
				.setMessage("Thông báo không có kết nối mạng, vui lòng bật wifi hoặc 3G để tiếp tục")
				.setTitle("Thông báo").setCancelable(false)
				.setPositiveButton("Wifi", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
						context.startActivity(intent);

					}
				}).setNeutralButton("3G", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
						context.startActivity(intent);
					}
				}).setNegativeButton("không", null);
		AlertDialog alert = alertDialog.create();
		alert.show();
	}
}
