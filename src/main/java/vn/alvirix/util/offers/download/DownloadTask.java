/*
 * Downloads an offer's APK from the ticket URL into app storage as a background task and reports
 * start, percent progress, completion or failure to a DownloadListener. The constructor fixes the
 * target path and an expected size. onPreExecute signals the start, and doInBackground streams the
 * bytes and turns them into percentages against that size. onPostExecute then chooses the
 * completion or error callback from the boolean result. errorCode is written during the transfer
 * and read afterwards to describe a failure.
 */
package vn.alvirix.util.offers.download;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import vn.alvirix.util.offers.OfferTicket;
import vn.alvirix.util.offers.helpers.StorageUtils;

public class DownloadTask extends
		BaseAsyncTask<Void, Void, Boolean> {
	private File targetFile;
	private Context context;
	private DownloadListener listener;
	private OfferTicket request;
	private Exception error = null;
	private String fileName;
	/**
	 * Divisor for percentages: the offer's reported size, or DEFAULT_SIZE when that is zero or
	 * negative, so the division never sees zero.
	 */
	int totalSize;
	int lastPercent = 0;
	/**
	 * Stays null when the failure is not an IO error or the stream was empty, so the error
	 * callback can receive a null code.
	 */
	ErrorCode errorCode = null;

	// assumed size in bytes when the offer reports none
	static int DEFAULT_SIZE = 21344284;

	public DownloadTask(Context context, OfferTicket request,
			DownloadListener listener) {
		this.context = context;
		fileName = StorageUtils.getFilePath(context, request.getOffer().getApkFileName());
		error = null;
		totalSize = request.getOffer().getFileSize();
		if (totalSize <= 0)
			totalSize = DEFAULT_SIZE;
		this.request = request;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		lastPercent = 0;
		if (listener != null) {
			listener.onDownloadStart(request);
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		InputStream input = null;
		FileOutputStream output = null;
		// Bytes written so far. The result is true only when this is above zero and no exception
		// was caught, so an empty response counts as a failure.
		int total = 0;
		error = null;
		try {
			URL url = new URL(request.getUrl());
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);

			// input stream to read file
			input = connection.getInputStream();
			// Output stream to write file
			ensureDirectory();
			targetFile = new File(StorageUtils.getFilePath(context,
					request.getOffer().getApkFileName()));

			output = new FileOutputStream(targetFile);

			byte data[] = new byte[8192];

			int count, percent;
			while ((count = input.read(data)) >= 0) {
				output.write(data, 0, count);
				output.flush();

				total += count;
				// Long arithmetic keeps total * 100 from overflowing on large files; for example
				// 5,000,000 of 20,000,000 bytes gives 25. The value is not capped, so a file
				// larger than totalSize reports over 100.
				percent = (int) (total * 100L / totalSize);
				// Progress is reported only when the whole percent changes, not after every
				// buffer.
				if (lastPercent != percent) {
					lastPercent = percent;
					reportProgress(percent);
				}

			}

		} catch (FileNotFoundException e) {
			error = e;
			e.printStackTrace();
			this.errorCode = ErrorCode.FILE_NOT_FOUND;
		} catch (IOException e) {
			error = e;

			e.printStackTrace();
			this.errorCode = ErrorCode.NETWORK_ERROR;
		} catch (Exception e) {
			error = e;
		} finally {
			// Both streams are closed in finally, so they are released on failure as well as on
			// success.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}

			}
			if (output != null) {
				try {
					output.flush();

					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

		}
		if (total > 0 && error == null) {
			return true;
		}
		return false;
	}

	protected void reportProgress(Integer... values) {
		if (listener != null) {
			listener.onProgressUpdate(request, values[0], fileName);
		}
	}

	@Override
	protected void onPostExecute(Boolean bRet) {
		if (bRet) {
			if (listener != null) {
				listener.onDownloadComplete(request, fileName);
			}
		} else {
			if (listener != null) {
				listener.onDownloadError(request, errorCode, fileName);
			}
		}

	}

	private void ensureDirectory() {
		String dirPath = StorageUtils.getBaseDir(context);
		File dirFile = new File(dirPath);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}

	}

	public static interface DownloadListener {
		public void onDownloadStart(OfferTicket request);

		public void onProgressUpdate(OfferTicket request, int percent,
				String localPath);

		public void onDownloadError(OfferTicket request, ErrorCode errorCode,
				String localPath);

		public void onDownloadComplete(OfferTicket request, String localPath);
	}

	public static enum ErrorCode {
		NETWORK_ERROR, FILE_NOT_FOUND;

	}

}
