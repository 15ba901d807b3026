package com.calrirex.old_telephone_ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to the app's file of that name, in the
 * foreground, and answers SAVED, or ERROR when no map is registered or the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs in the foreground on the audio_cache notification channel, so the write can finish
		// while the app is in the background.
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		// ERROR also covers a file name with no registered map; nothing is written then.
		String result = "ERROR";
		if (cacheMap != null) try {
			cacheMap.write(getFileStreamPath(filename));
			result = "SAVED";
		} catch (final IOException e) {
			e.printStackTrace();
		}
		final Intent reply = new Intent("com.calrirex.old_telephone_ringtones.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
