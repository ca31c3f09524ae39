/*
 * Static helpers that copy a stream and build paths beneath a setup folder on external storage.
 */
package vn.alvirix.util.offers.helpers;

import android.content.Context;
import android.os.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import vn.alvirix.util.offers.download.SetupPaths;

public class StorageUtils {
	
	/**
	 * Groups thousands, e.g. 1234567 formats as "1,234,567".
	 */
	public static final NumberFormat numberFormat = new DecimalFormat("###,###,###");
	
	/**
	 * Copies until read returns -1. Neither stream is closed or flushed here, so the caller owns
	 * both.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int c;
		while ((c = in.read(buffer, 0, buffer.length)) != -1) {
			out.write(buffer, 0, c);
		}
	}
	
	public static String getBaseDir(Context context) {
		return Environment.getExternalStorageDirectory().toString() + SetupPaths.SETUP_DIR;
	}
	
	/**
	 * The name is appended with no separator, so the setup folder constant decides whether a slash
	 * appears between them.
	 */
	public static String getFilePath(Context context, String fileName) {
		return getBaseDir(context) + fileName;
	}
	
}
