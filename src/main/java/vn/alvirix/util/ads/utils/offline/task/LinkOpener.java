/*
 * Fetches a product's link in doInBackground and then either hands the outcome to a LinkListener
 * or, with none set, acts on it directly. With no listener, a successful link opens in a browser
 * activity and anything else shows an alert. doInBackground returns null when given no parameters,
 * when isConnectedNotRoaming reports false, or when the task was cancelled, and onPostExecute
 * treats null as a failure. After either branch the product is marked not ready.
 */
package vn.alvirix.util.ads.utils.offline.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import vn.alvirix.util.ads.utils.NetworkUtils;
import vn.alvirix.util.ads.utils.offline.Product;
import vn.alvirix.util.ads.utils.offline.request.LinkRequest;
import vn.alvirix.util.offers.download.BaseAsyncTask;

public class LinkOpener
{

    public static class OpenLinkTask extends BaseAsyncTask<Product, Void, LinkRequest.LinkResult>
    {
        /**
         * Set from the first parameter in doInBackground and read again in onPostExecute.
         */
        private Product product;

        private LinkListener listener;

        private Context context;

        public OpenLinkTask(Context context)
        {
            this.context = context;
        }

        public void setListener(LinkListener listener)
        {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected LinkRequest.LinkResult doInBackground(Product... params)
        {
            if (params.length == 0) return null;
            this.product = params[0];
            LinkRequest.LinkResult result = null;
            if (NetworkUtils.isConnectedNotRoaming(context))
            {
                result = LinkRequest.request(context, product);
                // A reply that arrives after cancellation is discarded.
                if (isCancelled()) result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(LinkRequest.LinkResult result)
        {
            // A null result and a refused result both take the failure path, so a listener's
            // onGetLinkFailure may receive null.
            if (result != null && result.isSuccess())
            {
                if (listener != null)
                {
                    listener.onGetLinkSuccess(product, result);
                }
                else
                {
                    // open browser now
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(result.getUrl()));
                    // NEW_TASK is required because the stored context need not be an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
            else
            {
                if (listener != null)
                {
                    listener.onGetLinkFailure(product, result);
                }
                else
                {
                    AlertDialog.Builder alt = new AlertDialog.Builder(context);
                    alt.setMessage("\u00e1\u00bb\u00a8ng d\u00e1\u00bb\u00a5ng hi\u00e1\u00bb\u2021n kh\u00c3\u00b4ng kh\u00e1\u00ba\u00a3 d\u00e1\u00bb\u00a5ng, vui l\u00c3\u00b2ng th\u00e1\u00bb\u00ad l\u00e1\u00ba\u00a1i sau");
                    // The negative button has no handler, so pressing it only closes the alert.
                    alt.setNegativeButton("\u00c4\ufffd\u00c3\u00b3ng", null);
                    alt.show();
                }
            }
            product.setReady(false);
        }


    }

    public interface LinkListener
    {
        public void onGetLinkSuccess(Product product, LinkRequest.LinkResult result);

        public void onGetLinkFailure(Product product, LinkRequest.LinkResult result);
    }
}
