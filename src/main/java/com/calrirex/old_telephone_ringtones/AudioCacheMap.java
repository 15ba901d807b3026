package com.calrirex.old_telephone_ringtones;

import android.net.Uri;

import com.calrirex.old_telephone_ringtones.CacheItem.ItemStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ringtones of one audio cache by URL, at most size of them: past that the least recently used
 * one leaves and its file is deleted. Each file goes to directory under the last segment of its
 * URL; AudioCacheService sets directory when it is created. Saved and loaded as a list of items.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDelete(String key, String path, boolean deleted);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	static String directory = "";

	volatile AudioCacheCallback.StatusListener statusListener;
	volatile DeleteListener deleteListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int size, final DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// Access order (true): get and put move an entry to the end, so the eldest entry is the
		// least recently used.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
				// Runs after each put. With size 0, as in EMPTY, size() is 1 after a put, so the
				// new entry is evicted at once.
				if (size() <= size) return false;
				final File file = new File(eldest.getValue().path);
				// The listener hears only of files that existed; the entry leaves the map either
				// way.
				if (file.exists()) {
					final boolean deleted = file.delete();
					// Read once into a local, since the volatile field can change between the
					// check and the call.
					final DeleteListener listener = AudioCacheMap.this.deleteListener;
					if (listener != null) listener.onDelete(eldest.getKey(), file.getPath(), deleted);
				}
				return true;
			}
		};
	}

	/** The item of key, added to the map when it holds none yet. */
	private CacheItem item(final String key) {
		// With access order, this get also marks the item as most recently used.
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			item.key = key;
			item.filename = getItemFilename(key);
			item.path = getItemPath(key);
			// This put may evict the eldest item and delete its file.
			items.put(key, item);
		}
		return item;
	}

	public synchronized void setItemSize(final String key, final int size) {
		item(key).size = size;
	}

	public synchronized void setItemStatusAt(final String key, final int flags, final ItemStatus status) {
		item(key).flags = flags;
		setItemStatus(key, status);
	}

	public synchronized void setItemStatus(final String key, final ItemStatus status) {
		item(key).status = status;
		final AudioCacheCallback.StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(key, status);
	}

	public synchronized void setItemOnDisk(final String key, final boolean onDisk) {
		item(key).onDisk = onDisk;
	}

	public synchronized void setItemTempPath(final String key, final String tempPath) {
		item(key).tempPath = tempPath;
	}

	public synchronized CacheItem getItem(final String key) {
		final CacheItem item = items.get(key);
		// A missing key gives a new item, not null, and that item is not added to the map.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean containsItem(final String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(final String key) {
		final CacheItem item = items.get(key);
		return item != null && item.onDisk;
	}

	public String getDirectory() {
		return directory;
	}

	public String getItemFilename(final String key) {
		final String filename = Uri.parse(key).getLastPathSegment();
		// A URL with no path segment gives an empty name.
		return filename != null ? filename : "";
	}

	public String getItemPath(final String key) {
		return new File(getDirectory(), getItemFilename(key)).getPath();
	}

	public String getTempPath(final String key) {
		return getItemPath(key) + ".tmp";
	}

	/** Takes in the other map's items, which replace those of the same key. */
	public void mergeFrom(final AudioCacheMap other) {
		// The other map's items are copied under its own lock first, so the two locks are never
		// held together.
		final ArrayList<CacheItem> otherItems = other.list();
		synchronized (this) {
			// Each put can evict. Items arrive least recently used first, so eviction follows that
			// order.
			for (final CacheItem item : otherItems) items.put(item.key, item);
		}
	}

	/** The items, least recently used first. */
	private synchronized ArrayList<CacheItem> list() {
		// A copy, so callers can iterate it without holding the lock.
		return new ArrayList<>(items.values());
	}

	void write(final File file) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			// The list is taken under the lock, but the stream is written outside it.
			out.writeObject(list());
		}
	}

	static AudioCacheMap read(final File file) throws IOException, ClassNotFoundException {
		// Items are put back in saved order, so recency survives. A smaller default size evicts
		// the oldest items and deletes their files, with no listener told.
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			for (final Object item : (ArrayList<?>) in.readObject()) map.items.put(((CacheItem) item).key, (CacheItem) item);
		}
		return map;
	}
}
