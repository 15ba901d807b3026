package com.calrirex.old_telephone_ringtones;

import java.io.Serializable;

/**
 * One ringtone of the audio cache: the URL it comes from (its key), where its file goes and what
 * has become of it.
 */
public class CacheItem implements Serializable {
	/**
	 * Kept fixed, so cache files saved earlier still deserialize after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String key = "";
	public String filename = "";
	public String path = "";
	public String tempPath = "";
	public int size;
	public int flags;
	public ItemStatus status = ItemStatus.READY;
	public boolean onDisk;

	static CacheItem empty() {
		return new CacheItem();
	}
}
