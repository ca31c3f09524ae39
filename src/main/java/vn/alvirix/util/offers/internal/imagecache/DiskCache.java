package vn.alvirix.util.offers.internal.imagecache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import vn.alvirix.util.Utils;

/**
 * Files on external storage, under one folder, named by the MD5 of their URL.
 */
public class DiskCache {
	private File folder;

	public DiskCache(Context context, String folder) {
		this.folder = new File(Environment.getExternalStorageDirectory(), folder);
	}

	public File getCacheFile(String url) {
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return new File(folder, Utils.hashMd5(url));
	}
}
