package vn.alvirix.util.ads.pool;

import java.util.EnumMap;

import vn.alvirix.util.ads.AlvirixAdView;

/**
 * One cache entry per widget size. A new entry is expired, so its first check asks the server.
 */
public class WidgetPool {
	private final EnumMap<AlvirixAdView.WidgetSize, Entry> entries =
			new EnumMap<AlvirixAdView.WidgetSize, Entry>(AlvirixAdView.WidgetSize.class);

	public synchronized Entry findEntry(AlvirixAdView.WidgetSize widgetSize) {
		Entry entry = entries.get(widgetSize);
		if (entry == null) {
			entry = new Entry();
			entries.put(widgetSize, entry);
		}
		return entry;
	}

	public static class Entry {
		/** minutes the reply stays valid */
		private int count;
		private long timestamp;
		private boolean active;

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		public boolean getActive() {
			return active;
		}

		public void setActive(boolean active) {
			this.active = active;
		}
	}
}
