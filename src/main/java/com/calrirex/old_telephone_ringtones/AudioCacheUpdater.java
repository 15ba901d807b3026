package com.calrirex.old_telephone_ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.calrirex.old_telephone_ringtones.CacheItem.ItemStatus;

import java.io.File;

/**
 * Records a finished download in the cache it was queued for while another cache is active: in the
 * map registered under that name, else in one read from its file, which is then saved. Answers
 * SAVED or ERROR with the extras it was given, in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		final File file = getFileStreamPath(filename);
		String result = "SAVED";
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			// Without a registered map, the map is read from the file, or created new when there
			// is no file. Either way the result is written back to the file.
			if (cacheMap == null) cacheMap = file.exists() ? AudioCacheMap.read(file)
					: new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			// onDisk is set before the status, so a status listener sees the item already on disk.
			cacheMap.setItemOnDisk(key, true);
			cacheMap.setItemStatus(key, ItemStatus.DOWNLOADED);
			cacheMap.write(file);
		} catch (final Exception e) {
			e.printStackTrace();
			result = "ERROR";
		}
		final Intent reply = new Intent("com.calrirex.old_telephone_ringtones.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every request extra, so the receiver learns which key and which cache this was.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
