package com.calrirex.old_telephone_ringtones;

import com.calrirex.old_telephone_ringtones.CacheItem.ItemStatus;

/**
 * What the audio cache tells the one that holds it.
 */
public interface AudioCacheCallback {
	/**
	 * Called from AudioCacheMap.setItemStatus while that map's lock is held, with the key whose
	 * status was just set.
	 */
	interface StatusListener {
		void onStatusChanged(String key, ItemStatus status);
	}
}
