/*
 * Runs one download per request on the service's worker thread. It opens the URL and turns an HTTP
 * status of 400 or more, or a refused content type, into an IOException. It then copies the body
 * to the target file in 8 KB reads and reports each stage as a local broadcast. Any IOException
 * deletes the target file and ends in ERROR instead of DOWNLOADED, and the connection is closed in
 * every case.
 */
package com.calrirex.old_telephone_ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches a URL over HTTP to a file for AudioCacheService. Each broadcast carries the extras of
 * the request, so the service learns which download of which cache it is about.
 */
public class FileDownloader extends IntentService {
	private static final String BROADCAST_PREFIX = "com.calrirex.old_telephone_ringtones.FileDownloader.broadcast.";

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Sent before connecting, so listeners hear of the download even when it fails at once.
		broadcast("DOWNLOADING", intent, 0, 0, null);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
			final int responseCode = connection.getResponseCode();
			if (responseCode >= 400) throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
			// A type such as "text/html; charset=utf-8" is compared without its parameters.
			final String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(contentType.split(";")[0].trim()))
				throw new IOException("Unacceptable content type " + contentType);
			// This is minus one when the server gives no length, and that value is passed on as
			// the total.
			final long total = connection.getContentLength();
			long progress = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, count);
					progress += count;
					// One broadcast per read with the running count; for example, a four-byte body
					// read in one go gives PROGRESS 4 of 4.
					broadcast("PROGRESS", intent, progress, total, null);
				}
			}
			// Sent only after both streams are closed, so the file is complete when listeners open
			// it.
			broadcast("DOWNLOADED", intent, progress, total, null);
		} catch (final IOException e) {
			// Drops a partial or empty file, and ERROR carries zero counts and the exception's
			// message.
			file.delete();
			broadcast("ERROR", intent, 0, 0, e.getMessage());
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * The request's extras are copied first, so the three values set after them replace any extras
	 * of the same name.
	 */
	private void broadcast(final String name, final Intent request, final long progress, final long total, final String errorMessage) {
		final Intent broadcast = new Intent(BROADCAST_PREFIX + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request);
		broadcast.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progress);
		broadcast.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
		broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
