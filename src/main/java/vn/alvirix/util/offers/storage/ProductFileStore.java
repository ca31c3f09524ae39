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
import vn.alvirix.util.ads.utils.offline.Product;
import vn.alvirix.util.ads.utils.offline.request.LinkRequest.LinkResult;

/**
 * Keeps LinkResults in a pipe-separated file, one per line:
 * linkId|campaignName|alvirixValue|money|currency|packageName|actionType|alvirixCode|clicked, e.g.
 * "42|Name|5|1000|cur|com.example.app|act|code|true". A field holding "|" or a newline shifts the
 * columns when read back.
 */
public class ProductFileStore {
	private ConcurrentHashMap<String, LinkResult> products;
	private File file;
	private String placement;
	private String fileName;
	
	public ProductFileStore(String placement, String fileName) {
		this.file = FileHelper.createFile(placement, fileName);
		this.placement = placement;
		this.fileName = fileName;
		products = new ConcurrentHashMap<String, LinkResult>();
		load();
	}
	
	public void add(LinkResult product) {
		// Every operation reloads from the file first, so the map only mirrors the file. An entry
		// with the same link id is overwritten.
		load();
		products.put(product.getProduct().getLinkId(), product);
		save();
	}
	
	public LinkResult get(String packageName) {
		// A null or blank name returns null without touching the file. The name is trimmed, and
		// the first match in map order wins.
		if (packageName == null || packageName.trim().equals(""))
			return null;
		
		load();
		for (LinkResult offer : products.values()) {
			if (packageName.trim().equals(offer.getProduct().getPackageName())) {
				return offer;
			}
		}
		return null;
	}
	
	public boolean remove(LinkResult product) {
		load();
		if (product != null && products.containsKey(product.getProduct().getLinkId())) {
			products.remove(product.getProduct().getLinkId());
			return save();
		}
		return false;
	}

	private boolean save() {
		try {
			// The file is recreated and then the whole map is written, so every save rewrites it
			// in full.
			file = FileHelper.recreateFile(placement, fileName);
			FileWriter fstream = new FileWriter(file, true);
			BufferedWriter out = new BufferedWriter(fstream);
			for (LinkResult o : products.values()) {
				StringBuilder sb = new StringBuilder();
				sb.append(o.getProduct().getLinkId())
						.append("|")
						.append(o.getProduct().getCampaignName())
						.append("|")
						.append(o.getProduct().getPointValue())
						.append("|")
						.append(o.getProduct().getMoney())
						.append("|")
						.append(o.getProduct().getCurrency())
						.append("|")
						.append(o.getProduct().getPackageName())
						.append("|")
						.append(o.getProduct().getActionType())
						.append("|")
						.append(o.getSessionCode())
						.append("|")
						.append(o.getProduct().isClicked())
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
		products.clear();
		try {
			FileInputStream fstream = new FileInputStream(this.file);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					fstream, Charset.forName("UTF-8")));
			String aLine = null;
			while ((aLine = in.readLine()) != null) {
				// split drops trailing empty fields. A line with fewer than eight fields, or
				// non-integer value or money, throws and is skipped silently.
				String[] args = aLine.split("\\|");
				Product product = new Product();
				try {
					product.setLinkId(args[0]);
					product.setCampaignName(args[1]);
					product.setPointValue(Integer.parseInt(args[2]));
					product.setMoney(Integer.parseInt(args[3]));
					product.setCurrency(args[4]);
					product.setPackageName(args[5]);
					product.setActionType(args[6]);
					LinkResult o = new LinkResult(product);
					o.setSessionCode(args[7]);
					// Lines with only eight fields still load, leaving clicked at the Product
					// default.
					if (args.length > 8) {
						product.setClicked(Boolean.parseBoolean(args[8]));
					}
					// When link ids repeat, the later line wins.
					products.put(product.getLinkId(), o);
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
