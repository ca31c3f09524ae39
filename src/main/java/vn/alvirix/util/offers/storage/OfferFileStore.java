package vn.alvirix.util.offers.storage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentHashMap;

import vn.alvirix.util.ads.utils.FileHelper;
import vn.alvirix.util.offers.Offer;
import vn.alvirix.util.offers.OfferTicket;

/**
 * Keeps OfferTickets in a pipe-separated file, one per line:
 * linkId|campaignName|alvirixValue|money|currency|packageName|actionType|alvirixCode|clicked. A field
 * holding "|" or a newline shifts the columns when read back.
 */
public class OfferFileStore {
	private ConcurrentHashMap<String, OfferTicket> offers;
	private File file;
	private String placement;
	private String fileName;
	
	public OfferFileStore(String placement, String fileName) {
		this.file = FileHelper.createFile(placement, fileName);
		this.placement = placement;
		this.fileName = fileName;
		offers = new ConcurrentHashMap<String, OfferTicket>();
		load();
	}
	
	public ConcurrentHashMap<String, OfferTicket> getOffers() {
		// The file is reloaded and the live map returned. Any later call on this store clears and
		// refills that same map.
		load();
		return this.offers;
	}
	
	public void add(OfferTicket offer) {
		// Reloads first so the map mirrors the file. An existing ticket with the same link id is
		// overwritten.
		load();
		offers.put(offer.getOffer().getLinkId(), offer);
		save();
	}
	
	public OfferTicket get(String packageName) {
		// A null or blank name returns null without reading. The name is trimmed, and the first
		// match in map order wins.
		if (packageName == null || packageName.trim().equals(""))
			return null;
		
		load();
		for (OfferTicket offer : offers.values()) {
			if (packageName.trim().equals(offer.getOffer().getPackageName())) {
				return offer;
			}
		}
		return null;
	}
	
	public boolean remove(OfferTicket offer) {
		load();
		if (offer != null && offers.containsKey(offer.getOffer().getLinkId())) {
			offers.remove(offer.getOffer().getLinkId());
			return save();
		}
		
		return false;
	}

	private boolean save() {
		try {
			// The file is recreated and then the whole map is written, so each save rewrites it in
			// full.
			file = FileHelper.recreateFile(placement, fileName);
			FileWriter fstream = new FileWriter(file, true);
			BufferedWriter out = new BufferedWriter(fstream);
			for (OfferTicket o : offers.values()) {
				StringBuilder sb = new StringBuilder();
				sb.append(o.getOffer().getLinkId())
						.append("|")
						.append(o.getOffer().getCampaignName())
						.append("|")
						.append(o.getOffer().getPointValue())
						.append("|")
						.append(o.getOffer().getMoney())
						.append("|")
						.append(o.getOffer().getCurrency())
						.append("|")
						.append(o.getOffer().getPackageName())
						.append("|")
						.append(o.getOffer().getActionType())
						.append("|")
						.append(o.getSessionCode())
						.append("|")
						.append(o.getOffer().isClicked())
						.append("\n");
				
				out.write(sb.toString());
			}
			out.flush();
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	private void load() {
		offers.clear();
		try {
			FileInputStream fstream = new FileInputStream(this.file);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					fstream, Charset.forName("UTF-8")));
			String aLine = null;
			while ((aLine = in.readLine()) != null) {
				// split drops trailing empty fields. A line with fewer than eight fields, or
				// non-integer value or money, is skipped silently.
				String[] args = aLine.split("\\|");
				Offer offer = new Offer();
				try {
					offer.setLinkId(args[0]);
					offer.setCampaignName(args[1]);
					offer.setPointValue(Integer.parseInt(args[2]));
					offer.setMoney(Integer.parseInt(args[3]));
					offer.setCurrency(args[4]);
					offer.setPackageName(args[5]);
					offer.setActionType(args[6]);
					OfferTicket o = new OfferTicket(offer);
					o.setSessionCode(args[7]);
					// Eight-field lines load with clicked left at the Offer default.
					if (args.length > 8) {
						offer.setClicked(Boolean.parseBoolean(args[8]));
					}
					// When link ids repeat, the later line wins.
					offers.put(offer.getLinkId(), o);
				} catch (Exception ex) {
				}
			}
			in.close();
		} catch (Exception e) {
			// A missing or unreadable file leaves the map empty.
			e.printStackTrace();
		}
	}
}
