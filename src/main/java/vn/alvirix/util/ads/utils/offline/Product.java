package vn.alvirix.util.ads.utils.offline;

import android.os.Parcel;

import java.util.ArrayList;

import vn.alvirix.util.Utils;
import vn.alvirix.util.offers.Offer;

public class Product extends Offer implements Utils.WeightedItem {
	private ArrayList<Banner> banners;
	private String content;
	public int selectedBanner = 0;

	public Product() {
		selectedBanner = 0;
	}

	public ArrayList<Banner> getBanners() {
		return banners;
	}

	/**
	 * The list is created lazily, so getBanners returns null until the first banner is added.
	 */
	public void addBanner(Banner banner) {
		if (banners == null) {
			banners = new ArrayList<Product.Banner>();
		}
		banners.add(banner);
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		String r = super.toString() + ", Banner:\n";
		if (banners != null) {
			for (Banner b : banners) {
				r += "\t" + b.getSize() + "==>" + b.getUrl() + "\n";
			}
		}
		return r;
	}

	/**
	 * Only the Offer fields are written. Banners, content and selectedBanner are not
	 * parceled.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	public static final class Banner {
		private String url;
		private Size size;

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public Size getSize() {
			return size;
		}

		/**
		 * Dimensions matching no Size fall back to B320x50, e.g. setSize(468, 60) gives B320x50.
		 */
		public void setSize(int w, int h) {
			for (Size s : Size.values()) {
				if (s.getWidth() == w && s.getHeight() == h) {
					size = s;
					return;
				}
			}
			size = Size.B320x50;
		}

		public enum Size {
			B320x50(320, 50), B300x250(300, 250), B720x1280(720, 1280), B770x250(770, 250), B920x460(920, 460);

			private Size(int w, int h) {
				this.width = w;
				this.height = h;
			}

			int width;
			int height;

			public int getHeight() {
				return height;
			}

			public int getWidth() {
				return width;
			}
		}
	}

	/**
	 * The weight used for weighted selection is the offer's money value.
	 */
	@Override
	public float getWeight() {
		return getMoney();
	}
}
