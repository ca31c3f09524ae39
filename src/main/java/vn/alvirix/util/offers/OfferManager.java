package vn.alvirix.util.offers;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

import vn.alvirix.util.offers.download.BaseAsyncTask;
import vn.alvirix.util.offers.storage.OfferStore;
import vn.alvirix.util.offers.view.OfferDialog;

public class OfferManager {
	public interface OfferEventListener{
		void onOffersSuccess(int money);
		void onOfferViewOpen();
		void onOfferViewClosed();
		void onNoOfferLoaded();
		void onCheckOfferFail(FailCode code);
	}
	public static enum FailCode{
		NO_PENDING_OFFER,
		NO_SUCCESS_OFFER,
		NETWORK_ERROR
	}
	/**
	 * Prepare the settings of the offer view.
	 * @param context
	 * @param exchangeRate : exchange rate of the money unit
	 * @param currencySign : sign of money unit
	 * @param title
	 */
    public static void prepare(Context context,float exchangeRate, String currencySign, String title) {
        if (instance == null)
            instance = new OfferManager(context);
        if (!context.equals(instance.context)){
        	instance.context = context;
        }
        instance.dialog = null;
        instance.exchangeRate = exchangeRate;
        instance.unit = currencySign;
        instance.title = title;
    }
    /**
	 * Prepare the settings of the offer view with the default title.
	 * @param context
	 * @param exchangeRate : exchange rate of the money unit
	 * @param currencySign : sign of money unit
	 */
    public static void prepare(Context context,float exchangeRate, String currencySign) {
        if (instance == null)
            instance = new OfferManager(context);
        if (!context.equals(instance.context)){
        	instance.context = context;
        }
        instance.dialog = null;
        instance.exchangeRate = exchangeRate;
        instance.unit = currencySign;
        instance.title = "T\u00e1\u00ba\u00a3i game v\u00c3\u00a0 nh\u00e1\u00ba\u00adn ngay COIN mi\u00e1\u00bb\u2026n ph\u00c3\u00ad";
    }
    /**
     * Set the event listener for offers
     * @param listener
     */
    public static void setOfferEventListener(OfferEventListener listener){
    	if (instance != null){
    		instance.listener = listener;
    		instance.dialog = null;
    	}
    }
    /**
     * Get the global instance of Offer Manager. A new context resets the offer dialog.
     * @param context
     * @return
     */
    public static OfferManager getInstance(Context context){
    	if (instance == null)
            instance = new OfferManager(context);
    	if (!context.equals(instance.context)){
    		instance.context = context;
    		instance.dialog = null;
    	}
    	return instance;
    }
	private Context context;
    private OfferDialog dialog;
    private float exchangeRate;
    private String unit;
    private String title;
    private OfferEventListener listener;
    private static OfferManager instance;
    /**
     * Start showing offers
     */
    public void showOffers(){
    	
    	if (dialog == null){
    		dialog = new OfferDialog(context, exchangeRate, unit, title, listener);
    	}
    	dialog.setTitle(title);
    	dialog.show();
    }
    /**
     * Start showing offers with custom title
     * @param title custom title
     */
    public void showOffers(String title){
    	if (dialog == null){
    		dialog = new OfferDialog(context, exchangeRate, unit, title, listener);
    	}
    	dialog.setTitle(title);
    	dialog.show();
    }
    /**
     * Hide offer dialog (if it's show)
     */
    public void hideOffersDialog(){
    	if (dialog != null && dialog.isShowing()){
    		dialog.dismissQuietly();
    	}
    }
    /**
     * Check the offers that need to be confirmed. This method confirms only clicked offers.
     * Stored successful offers are collected and removed from the OfferStore.
     */
    public void checkSuccessOffer(){
    	new CheckSuccessTask().execute();
    }
    /**
	 * Task that collects successful offers and confirms clicked pending offers. The listener gets the result.
	 *
	 */
	private class CheckSuccessTask extends BaseAsyncTask<Void, Void, FailCode> {
		int totalMoney;
		@Override
		protected FailCode doInBackground(Void... params) {
			totalMoney = 0;
			ConcurrentHashMap<String, OfferTicket> successfulOffers = OfferStore.getInstance().getSuccessfulOffers();
			
			for (OfferTicket offer:successfulOffers.values()){
				OfferStore.getInstance().removeSuccessful(offer);
				//remove from store, increase money collected
				totalMoney += offer.getOffer().getMoney();
			}
			
			ConcurrentHashMap<String, OfferTicket> pendingOffers = OfferStore.getInstance().getPendingOffers();
			//no successful offers and no pending offers to check
			if (totalMoney == 0 && pendingOffers.size() == 0){
				return FailCode.NO_PENDING_OFFER;
			}else{
				for (OfferTicket offer:pendingOffers.values()){
					//if offer is clicked
					if (offer.getOffer().isClicked()){
						if (OfferService.confirmOffer(context, offer)){
							OfferStore.getInstance().removePending(offer);
							//remove from store, increase money collected
							totalMoney += offer.getOffer().getMoney();
						}
					}
					
				}
				//no offer has been confirmed
				if (totalMoney > 0){
					return null;
				}else{
					return FailCode.NO_SUCCESS_OFFER;
				}
			}
		}
		
		@Override
    	protected void onPostExecute(FailCode result){
    		if (listener != null){
    			if (result == null)
    			listener.onOffersSuccess(totalMoney);
    			else{
    				listener.onCheckOfferFail(result);
    			}
    		}
    	}
	}
	
    public OfferManager(Context ctx){
    	this.context = ctx;
    }
}
