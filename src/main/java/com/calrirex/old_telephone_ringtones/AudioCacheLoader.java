package com.calrirex.old_telephone_ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the app's cache file of a name into a new cache map, registers the map under that name and
 * answers LOADED, FILE_NOT_FOUND or ERROR, passing on the merge-and-delete flag it was given.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final File file = getFileStreamPath(filename);
		// Stays FILE_NOT_FOUND when no file exists. Any failure while reading answers ERROR and
		// registers nothing.
		String result = "FILE_NOT_FOUND";
		if (file.exists()) try {
			AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(file));
			result = "LOADED";
		} catch (final Exception e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// The result ends the action name, so receivers filter on one of three actions.
		final Intent reply = new Intent("com.calrirex.old_telephone_ringtones.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		// Passed on unchanged, false by default, so the receiver decides what to do with the
		// loaded map.
		reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
