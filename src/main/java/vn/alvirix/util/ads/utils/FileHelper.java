/*
 * Builds File handles under the external storage root and creates any missing folders first.
 * createFile keeps an existing file, while recreateFile deletes it and makes a new empty one. Both
 * return null if creating the file throws.
 */
package vn.alvirix.util.ads.utils;

import android.os.Environment;

import java.io.File;

public class FileHelper {

	public static final File createFile(String directory, String fileName) {
		// The directory and file name are joined by plain concatenation, so directory needs a
		// leading and trailing separator; for example "/x/" and "a.txt" give root + "/x/a.txt".
		String path = Environment.getExternalStorageDirectory().toString() + directory;
		File storeFolder = new File(path);
		if (!storeFolder.exists())
			storeFolder.mkdirs();

		File storeFile = new File(path + fileName);
		try {
			if (!storeFile.exists()) {
				storeFile.createNewFile();
			}
		} catch (Exception ex) {
			storeFile = null;
			ex.printStackTrace();
		}
		return storeFile;
	}

	public static final File recreateFile(String directory, String fileName) {
		String path = Environment.getExternalStorageDirectory().toString() + directory;
		File storeFolder = new File(path);
		if (!storeFolder.exists())
			storeFolder.mkdirs();

		File storeFile = new File(path + fileName);
		try {
			if (storeFile.exists()) {
				storeFile.delete();
			}
			storeFile.createNewFile();
		} catch (Exception ex) {
			storeFile = null;
			ex.printStackTrace();
		}
		return storeFile;
	}
}
