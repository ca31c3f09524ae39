package vn.alvirix.util.offers.storage;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import vn.alvirix.util.ads.utils.offline.request.LinkRequest.LinkResult;
import vn.alvirix.util.offers.OfferTicket;

/**
 * Process-wide holder of four file-backed stores under dataPath ("/data/alvirix/" where the
 * separator is "/"). Entries are keyed by link id and looked up by package name.
 */
public class OfferStore {
	private OfferFileStore pendingStore;
	private ProductFileStore nonIncentStore;
	private OfferFileStore successfulStore;

	private static final String dataPath = File.separator + "data"
			+ File.separator + "alvirix" + File.separator;
	
	private OfferFileStore unreportedStore;
	private static OfferStore instance;

	/**
	 * Created on first call; the private constructor loads all four files.
	 */
	public static final OfferStore getInstance() {
		if (instance == null) {
			instance = new OfferStore();
		}
		return instance;
	}

	/**
	 * Each getter reloads from disk and returns the live map. The next operation on that store
	 * clears and refills it.
	 */
	public ConcurrentHashMap<String, OfferTicket> getPendingOffers() {
		return pendingStore.getOffers();
	}

	public ConcurrentHashMap<String, OfferTicket> getSuccessfulOffers() {
		return successfulStore.getOffers();
	}

	public ConcurrentHashMap<String, OfferTicket> getUnreportedOffers() {
		return unreportedStore.getOffers();
	}

	private OfferStore() {
		pendingStore = new OfferFileStore(dataPath, "pending");
		nonIncentStore = new ProductFileStore(dataPath, "nonincentpending");
		successfulStore = new OfferFileStore(dataPath, "successful");
		unreportedStore = new OfferFileStore(dataPath, "unreported");
	}

	public void addPending(OfferTicket offer) {
		pendingStore.add(offer);
	}

	public void addNonIncent(LinkResult product) {
		nonIncentStore.add(product);
	}

	public void addSuccessful(OfferTicket offer) {
		successfulStore.add(offer);
	}

	public void addUnreported(OfferTicket offer) {
		unreportedStore.add(offer);
	}

	public OfferTicket getPending(String packageName) {
		return pendingStore.get(packageName);
	}
	
	public LinkResult getNonIncent(String packageName) {
		return nonIncentStore.get(packageName);
	}
	
	public boolean removePending(OfferTicket offer) {
		return pendingStore.remove(offer);
	}
	
	public boolean removeNonIncent(LinkResult product) {
		return nonIncentStore.remove(product);
	}

	public boolean removeSuccessful(OfferTicket offer) {
		return successfulStore.remove(offer);
	}
	
	public boolean removeUnreported(OfferTicket offer) {
		return unreportedStore.remove(offer);
	}
}
