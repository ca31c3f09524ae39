package vn.alvirix.util.offers.download;

import android.os.AsyncTask;

/**
 * AsyncTask whose result is handed on to onResult, so that a subclass may keep the default
 * onPostExecute and still see the result.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	@SafeVarargs
	public final void executeInParallel(Params... params) {
		executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}

	@Override
	protected void onPostExecute(Result result) {
		onResult(result);
	}

	protected void onResult(Result result) {
	}
}
