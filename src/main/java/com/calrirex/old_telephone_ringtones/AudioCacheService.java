/*
 * Runs the audio download cache as an Android service: it holds the active AudioCacheMap of items
 * keyed by source URI and hands the actual work to other services (file download, cache load,
 * cache save and per-cache update) that it starts with intents. It hears their results through
 * four inner receivers registered with LocalBroadcastManager in onCreate, updates item state, and
 * re-broadcasts the outcome to the app. Each started download raises a counter and keeps the
 * service in the foreground with a progress notification. Each result lowers the counter, and at
 * zero the service saves the map if it changed and leaves the foreground. Maps are shared by cache
 * filename through a static registry, and at most one load and one save is tracked at a time
 * through loadingFilename and savingFilename.
 */
package com.calrirex.old_telephone_ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.calrirex.old_telephone_ringtones.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
	implements AudioCacheCallback
{
	/**
	 * Each accessor from here down passes through to the active map and falls back when cacheMap
	 * is null, as it is after onDestroy: setters do nothing, getItem returns CacheItem.empty(),
	 * the boolean checks return false and the path getters return "".
	 */
	public final void setItemSize(final String key, final int size) {
		if (cacheMap != null) cacheMap.setItemSize(key, size);
	}
	public final void setItemStatusAt(final String key, final int flags, final ItemStatus status)
	{
		if (cacheMap != null) cacheMap.setItemStatusAt(key, flags, status);
	}
	public final void setItemStatus(final String key, final ItemStatus status)
	{
		if (cacheMap != null) cacheMap.setItemStatus(key, status);
	}
	/**
	 * The flag is passed to setItemOnDisk, so it records whether the item's file is on disk.
	 */
	public final void setItemFlag(final String key, final boolean flag)
	{
		if (cacheMap != null) cacheMap.setItemOnDisk(key, flag);
	}

	public final CacheItem getItem(String key) {
		if (cacheMap != null) return cacheMap.getItem(key);
		else return CacheItem.empty();
	}
	public final boolean containsItem(String key)
	{
		if (cacheMap != null) return cacheMap.containsItem(key);
		else return false;
	}
	public final boolean isCachedFile(String key)
	{
		if (cacheMap != null) return cacheMap.isCached(key);
		else return false;
	}
	public final String getItemPath(String key) {
		if (cacheMap != null) return cacheMap.getItemPath(key);
		else return "";
	}
	public final String getItemFilename(String key) {
		if (cacheMap != null) return cacheMap.getItemFilename(key);
		else return "";
	}

	/**
	 * Registry of maps by cache filename, static so that it outlives any one service instance and
	 * is reachable from static code. It is created lazily on the first registration as a
	 * ConcurrentHashMap and stays null until then, which is why getCacheMap checks for null.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;

	/**
	 * A null or empty filename is ignored. A null map removes the entry for that filename instead
	 * of storing null, because ConcurrentHashMap accepts no null values.
	 */
	public static void registerCacheMap(final String filename, final AudioCacheMap inCacheMap)
	{
		if (filename == null || filename.length() <= 0) return;
		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps != null)
		{
			if (inCacheMap != null) cacheMaps.put(filename, inCacheMap);
			else cacheMaps.remove(filename);
		}
	}
	/**
	 * Records in the private preferences file named by TAG a boolean "notfound_" + filename set to
	 * true. apply() writes it asynchronously, so the caller does not wait on disk.
	 */
	private static void markNotFound(final Context appContext, final String filename)
	{
		if (filename == null || filename.length() <= 0) return;
		final SharedPreferences preferences = appContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}
	/**
	 * Filename of the active cache, empty until switchCache sets it. It is sent with each download
	 * so that the receiver can tell whether a result belongs to the active map.
	 */
	String currentFilename = "";
	/**
	 * Filename of the save in flight. startSaver refuses to start a second save of the same name,
	 * and the saver receiver ignores replies for any other name. onCreate sets it to "", and each
	 * reply clears it.
	 */
	private String savingFilename;
	/**
	 * Filename of the load in flight. It follows the same one-per-name rule as savingFilename and
	 * is cleared by the matching loader reply.
	 */
	private String loadingFilename;
	private String pendingFilename = "";
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Given to every map the service makes active. It turns a map's delete result into a DELETED
	 * broadcast or an error broadcast carrying the path. This field is declared before cacheMap so
	 * that it is already set when the cacheMap initializer below runs.
	 */
	private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDelete(String key, String path, boolean deleted) {
			if (deleted) broadcastDeleted(key, path);
			else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Created with the service object, before onCreate. Its status listener is attached in
	 * onCreate, so status changes made before then are not broadcast.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
	/**
	 * Every item status change stamps lastChangeTime, which makes hasChanged true until the next
	 * SAVED reply. The change is then re-broadcast as STATUS_CHANGE and forwarded to listener if
	 * one is set.
	 */
	private AudioCacheCallback.StatusListener cacheItemListener = new AudioCacheCallback.StatusListener() {
		@Override
		public final void onStatusChanged(final String key, final ItemStatus status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (listener != null) // ugly double pipeing
				listener.onStatusChanged(key, status);
		}
	};
	private AudioCacheCallback.StatusListener listener;

	/**
	 * Both times start at 0, so hasChanged stays false until the first status change or load.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Count of downloads this service holds the foreground for. Result handlers clamp it at zero.
	 */
	private int activeDownloads;
	/**
	 * URIs with a download in flight. It is created lazily and set back to null whenever it
	 * becomes empty, so every reader checks for null.
	 */
	private Set<String> pendingDownloads;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Every call raises the count by one. The same notification id is reused by PROGRESS updates,
	 * so a single notification shows all downloads.
	 */
	private void startForegroundNotification(Notification notification)
	{
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Example: a status change at 1000 ms with the last SAVED reply at 900 ms gives true. The
	 * SAVED reply stamps the current time, which gives false until the next change.
	 */
	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * The builder is built once and shared, so content text and progress set by one caller remain
	 * on it until another caller overwrites them. download resets only the content text.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Skips a save of the name already being saved. The intent carries only the filename, so the
	 * map is registered under that name first. startForegroundService is used, and on Android 8
	 * and later the started service is expected to call startForeground soon after.
	 */
	private void startSaver(final String filename, final AudioCacheMap inCacheMap)
	{
		if (filename == null || filename.length() <= 0) return;
		if (inCacheMap != null && !filename.equals(savingFilename))
		{
			final Intent audioCacheSaverService = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(filename, inCacheMap);
			audioCacheSaverService.putExtra(EXTRA_FILENAME, filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(AudioCacheService.this, audioCacheSaverService);
		}
	}

	/**
	 * Set in onCreate. Every broadcast helper and receiver registration uses it, so none may run
	 * before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * ArraySet drops duplicates, so adding a URI twice keeps a single entry.
	 */
	private void addPendingDownload(final String url)
	{
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(url);
	}

	/**
	 * Null-safe for both the set and the URI. Both being null gives false.
	 */
	final boolean isPending(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * Starts a download without forcing it and without autoplay, so an item already on disk only
	 * gets an ALREADY_IN_CACHE broadcast.
	 */
	public final boolean queueDownload(String fromUri) {
		return download(fromUri, false, false, null);
	}
	/**
	 * Each download that is started raises activeDownloads by one through
	 * startForegroundNotification. Only the DOWNLOADED, CANCELLED and ERROR handlers, and the
	 * updater handlers, lower it again and take the service out of the foreground when it reaches
	 * zero.
	 */
	public final boolean download(String fromUri, boolean forceDownload, boolean autoPlay, PendingIntent autoplayIntent)
	{
		// A URI already pending returns true without starting a second download or raising the
		// counter a second time.
		if (isPending(fromUri)) return true;
		boolean isStarted = false;
		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			// A cached entry counts only if its file still exists. If the file is gone, control
			// falls through and the item is downloaded again.
			if (!forceDownload && cacheMap.isCached(fromUri))
			{
				final String path = cacheMap.getItemPath(fromUri);
				final File file = new File(path);
				if (file.exists())
				{
					cacheMap.setItemStatus(fromUri, ItemStatus.READY);
					broadcastAlreadyInCache(fromUri, path);
					return true;
				}
			}
			// When offline, nothing is started, the item status is left unchanged, and false is
			// returned.
			if (fromUri != null && ConnectivityChecker.isOnline())
			{
				// The service enters the foreground only for a download that is started, as only
				// its result lowers the counter again.
				startForegroundNotification(getNotificationBuilder()
						.setContentText("")
						.build());
				// The item is marked QUEUED and given a temp path before the downloader starts, so
				// status listeners see the queue state before any DOWNLOADING reply arrives.
				cacheMap.setItemStatus(fromUri, ItemStatus.QUEUED);
				final File file = new File(cacheMap.getDirectory());
				// Creates the cache directory if it is missing. The result of mkdirs is not
				// checked.
				file.mkdirs();
				final String tempPath = cacheMap.getTempPath(fromUri);
				cacheMap.setItemTempPath(fromUri, tempPath);
				isStarted = true;
				Intent fileDownloader = new Intent(this, FileDownloader.class);
				fileDownloader.putExtra(EXTRA_FROM_URI, fromUri);
				// The downloader gets the item's final path, while the temp path is stored only on
				// the item.
				fileDownloader.putExtra(EXTRA_TO_PATH, cacheMap.getItemPath(fromUri));
				fileDownloader.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				fileDownloader.putExtra(EXTRA_AUTOPLAY, autoPlay);
				// The active cache's filename travels with the download and comes back in every
				// downloader broadcast. This lets a result be routed to the right cache even after
				// a switch.
				fileDownloader.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				fileDownloader.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (autoplayIntent != null) fileDownloader.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				fileDownloader.putExtra(EXTRA_OVERWRITE, false);
				// Responses typed text/html are listed as unacceptable for the downloader.
				final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				fileDownloader.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
				startService(fileDownloader);
				// The URI is marked pending after the service is started. isPending then
				// short-circuits further requests until a result removes it.
				addPendingDownload(fromUri);
			}
		}
		return isStarted;
	}

	public final String getCacheDirectory() {
		if (cacheMap != null) return cacheMap.getDirectory();
		else return "";
	}

	/**
	 * All broadcast helpers add CATEGORY_DEFAULT and send through the local broadcast manager, so
	 * only receivers in this process see them.
	 */
	final void broadcastLoaded(final String filename)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.BROADCAST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.BROADCAST_DELETED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastCancelled(final String filename)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * A generic error carries an empty EXTRA_FILE and no message.
	 */
	final void broadcastError()
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILE, "");
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Here EXTRA_FILE holds the item key and EXTRA_ERROR_MESSAGE holds the text.
	 */
	final void broadcastErrorMessage(final String key, final String errorMessage)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcast.putExtra(AudioCacheService.EXTRA_FILE, key);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The status is sent as its enum name, so a receiver can turn it back with ItemStatus.valueOf.
	 */
	final void broadcastStatusChange(final String fileName, final ItemStatus status)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
		broadcast.putExtra(AudioCacheService.EXTRA_FILE, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Starts the loader unless the same filename is already loading. The result comes back to
	 * AudioCacheLoaderReceiver, which applies it only if the filename is still current.
	 */
	final void loadCache(final String filename)
	{
		if (filename == null || filename.length() <= 0) return;
		if (!filename.equals(loadingFilename))
		{
			final Intent audioCacheLoaderService = new Intent(this, AudioCacheLoader.class);
			audioCacheLoaderService.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
			loadingFilename = filename;
			startService(audioCacheLoaderService);
			if (filename.equals(pendingFilename)) pendingFilename = "";
		}
	}

	/**
	 * A result is handled when its cache filename equals currentFilename or when the active map
	 * holds the URI. A missing cache filename extra leaves isCurrentCache false.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean isCurrentCache = false;
			final String action = intent.getAction();
			final String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			if (audioCacheFilename != null && audioCacheFilename.equals(currentFilename)) isCurrentCache = true;
			// Marks the item DOWNLOADING, records it as pending, and relays the event to the app
			// with its target path.
			if ("com.calrirex.old_telephone_ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentCache || cacheMap.containsItem(fromUri))
					{
						final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setItemStatus(fromUri, ItemStatus.DOWNLOADING);
						addPendingDownload(fromUri);
						final Intent broadcast = new Intent();
						broadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
						broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			if ("com.calrirex.old_telephone_ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentCache || cacheMap.containsItem(fromUri))
					{
						final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

						// The item is marked as on disk before its status changes. Listeners that
						// react to the DOWNLOADED status therefore find the file recorded as
						// present.
						cacheMap.setItemOnDisk(fromUri, true);
						cacheMap.setItemStatus(fromUri, ItemStatus.DOWNLOADED);

						boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoPlay)
						{
							PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (pendingIntent != null) try {
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException ignored) {
							}
						}
						// Read before the URI is removed from the pending set below, since
						// isPending would be false afterwards.
						boolean isPending = isCurrentCache || isPending(fromUri);

						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						broadcastDownloaded(fromUri, toPath);
						// Only a result the service is tracking lowers the counter. A result for
						// an unrelated cache that happens to share the URI lowers it only through
						// this branch's conditions.
						if (isPending)
						{
							--activeDownloads;
							// The counter is clamped at zero, so extra results cannot drive it below
							// zero. At zero, changes are saved and the notification is removed.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					if (!isCurrentCache) // let the updater record the download in the cache it belongs to
					{
						final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (audioCacheFilename != null && audioCacheFilename.length() > 0
								&& fromUri != null && fromUri.length() > 0
								&& toPath != null && toPath.length() > 0)
						{
							final Intent audioCacheUpdaterService = new Intent("com.calrirex.old_telephone_ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
							{
								// All extras of the downloader broadcast are copied, including
								// autoplay and its PendingIntent, so the updater's SAVED reply can
								// start playback, unless the active map's handling above started it
								// already. The extras set after this line take precedence over the
								// copied ones.
								audioCacheUpdaterService.putExtras(intent.getExtras());
							}
							if (cacheMap.containsItem(fromUri)) audioCacheUpdaterService.putExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
							audioCacheUpdaterService.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
							audioCacheUpdaterService.putExtra(AudioCacheService.EXTRA_KEY, fromUri);
							audioCacheUpdaterService.putExtra(AudioCacheService.EXTRA_PATH, toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, audioCacheUpdaterService);
						}
					}
				}
			}
			// Updates the shared foreground notification in place and does not change item state.
			if ("com.calrirex.old_telephone_ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentCache || cacheMap.containsItem(fromUri))
					{
						final long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						final long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						String filename = "";
						if (toPath != null)
						{
							// Takes the text after the last '/' or, failing that, the last '\'.
							// Example: "/cache/audio/bell.mp3" gives "bell.mp3", and a path with
							// neither separator is used whole.
							int idx = toPath.lastIndexOf('/');
							if (idx < 0) idx = toPath.lastIndexOf('\\');
							if (idx >= 0) filename = toPath.substring(idx + 1);
							else filename = toPath;
						}
						// Byte counts are cast to int for setProgress. Example: total 2048 and
						// progress 512 show the bar a quarter full.
						Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int) total, (int) progress, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			// Marks the item CANCELLED. The counter is lowered only for the current cache or a
			// pending URI, the same rule DOWNLOADED uses.
			if ("com.calrirex.old_telephone_ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentCache || cacheMap.containsItem(fromUri))
					{
						cacheMap.setItemStatus(fromUri, ItemStatus.CANCELLED);
						if (isCurrentCache || isPending(fromUri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			// Marks the item ERROR before telling the app. A non-empty downloader message is sent
			// in EXTRA_FILE with no key, otherwise the generic broadcastError is used.
			if ("com.calrirex.old_telephone_ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentCache || cacheMap.containsItem(fromUri))
					{
						cacheMap.setItemStatus(fromUri, ItemStatus.ERROR);
						final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (errorMessage != null && errorMessage.length() > 0)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(AudioCacheService.EXTRA_FILE, errorMessage);
							broadcastManager.sendBroadcast(broadcast);
						}
						else broadcastError();
						// Pending cleanup and the counter follow the same rule as CANCELLED.
						if (isCurrentCache || isPending(fromUri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Handles replies only for the filename in savingFilename. Clearing it on every reply type
	 * lets the next save of that name start.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.calrirex.old_telephone_ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename))
				{
					// After this, hasChanged() is false until a status change or load stamps a
					// later time.
					lastSaveTime = System.currentTimeMillis(); // to turn off hasChanged for now
					final Intent broadcast = new Intent();
					broadcast.setAction(AudioCacheService.BROADCAST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			if ("com.calrirex.old_telephone_ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			if ("com.calrirex.old_telephone_ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Makes the map registered under filename the active one. If none is registered, a new empty
	 * map is registered and a load is started, and its contents arrive later through a LOADED
	 * reply. Example: switching to "b" while "b" is registered and forceMerge is true calls
	 * b.mergeFrom(the active map) and then makes b active. currentFilename is set last and in both
	 * branches, so a LOADED reply for the new name matches.
	 */
	final void switchCache(final String filename, final boolean forceMerge)
	{
		AudioCacheMap nextCache = getCacheMap(filename);
		if (nextCache == null)
		{
			// create new to get from file
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
			cacheMap.statusListener = cacheItemListener;
			AudioCacheService.registerCacheMap(filename, cacheMap);
			loadCache(filename);
		}
		else
		{
			// A reused map gets this service's listeners, since onDestroy clears them on the map
			// it leaves.
			nextCache.deleteListener = cacheListener;
			nextCache.statusListener = cacheItemListener;
			// Compared by reference, so a map is never merged into itself.
			if (forceMerge && cacheMap != null && nextCache != cacheMap) {
				nextCache.mergeFrom(cacheMap);
			}
			cacheMap = nextCache;
		}
		currentFilename = filename;
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Two modes. A merge-and-delete reply folds a cache file into the active cache and
			// removes that file. A normal reply applies the loaded cache if it is still the
			// current one.
			if ("com.calrirex.old_telephone_ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					if (mergeAndDelete) {
						// load data from file and merge it with current so item status changes (such as flags) do not get overwritten
						boolean deleted = false;
						// Only a cache other than the current one can be merged and deleted, and
						// only if its map is still registered. Otherwise nothing happens and no
						// LOADED broadcast is sent.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							final AudioCacheMap oldCache = AudioCacheService.getCacheMap(filename);
							if (oldCache != null) {
								oldCache.deleteListener = cacheListener;
								oldCache.statusListener = cacheItemListener;
								// The active entries are merged into the loaded map, which then
								// becomes active and is registered under the current filename.
								// Example: current "b" and reply for "a" give a's map with b's
								// entries merged in, stored as "b".
								if (oldCache != cacheMap && cacheMap != null) {
									oldCache.mergeFrom(cacheMap);
								}
								cacheMap = oldCache;
								registerCacheMap(currentFilename, cacheMap);
								// getFileStreamPath resolves the name in the app's private files
								// directory. Deletion runs asynchronously and its result is
								// ignored.
								final File toDelete = getFileStreamPath(filename);
								final String path = toDelete.getAbsolutePath();
								if (toDelete.exists()) {
									new FileDeleter(new FileDeleter.DeleteResultListener() {
										@Override
										public final void onResult(boolean deleted) {
											// nothing
										}
									}).execute(path);
								}
								// The old file is marked not found, and its name is removed from
								// the registry so that later lookups of it return null.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								deleted = true;
							}
						}
						if (deleted) {
							// Stamping a change makes the next saveIfChanged write the merged map
							// under the current filename.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else {
						// A normal LOADED reply is applied only if it is for the active cache; a
						// reply for another cache only ends its load.
						if (filename.equals(currentFilename)) {
							// switchCache picks up the map registered under this name and merges
							// the previously active map into it if the two differ.
							switchCache(filename, true);
							if (filename.equals(pendingFilename)) pendingFilename = "";
							lastChangeTime = System.currentTimeMillis(); // trigger save, in case the cache wasn't in memory (all change times start with 0)
							broadcastLoaded(filename);
							loadingFilename = "";
						}
						else if (filename.equals(loadingFilename)) loadingFilename = "";
					}
				}
			}
			// A cancel counts only for the load in flight and is relayed as a CANCELLED broadcast.
			if ("com.calrirex.old_telephone_ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			// In merge mode a missing file is only recorded in preferences, with no broadcast and
			// no change to loadingFilename. Otherwise it is reported as an error, but only for the
			// load in flight.
			if ("com.calrirex.old_telephone_ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
			// Errors in merge mode are dropped. Others are reported only for the load in flight.
			if ("com.calrirex.old_telephone_ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (!mergeAndDelete && (filename != null && filename.equals(loadingFilename))) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Saves the active map under the given name, which need not be currentFilename. An empty name
	 * starts nothing.
	 */
	final void saveCache(final String filename)
	{
		startSaver(filename, cacheMap);
	}

	/**
	 * Returns null for an empty name, an unregistered name, or before anything was ever
	 * registered.
	 */
	public static AudioCacheMap getCacheMap(final String filename)
	{
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			// still in memory
			return cacheMaps.get(filename);
		}
		return null;
	}
	/**
	 * Saves the active map under currentFilename only when it changed since the last SAVED reply.
	 */
	private void saveIfChanged()
	{
		if (hasChanged()) {
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this service, which gives bound clients the
	 * public methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(AudioCacheService.this);
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again after all have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must come first, since receiver registration and every broadcast helper use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		ConnectivityChecker.context = getApplicationContext();
		// Static, so it sets the audio directory under the app cache dir for AudioCacheMap as a
		// whole.
		AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android 8. The channel id here must match the one
		// used by getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// Replaces a missing map or the EMPTY placeholder, then attaches the status listener that
		// the field initializer left unset.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
		cacheMap.statusListener = cacheItemListener;

		// Each receiver is registered once per instance, and onDestroy unregisters it and sets it
		// back to null. Filters list the exact actions each receiver compares and require
		// CATEGORY_DEFAULT, which every sender in this service adds.
		if (downloaderReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.calrirex.old_telephone_ringtones.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.calrirex.old_telephone_ringtones.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.calrirex.old_telephone_ringtones.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.calrirex.old_telephone_ringtones.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.calrirex.old_telephone_ringtones.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}
		if (saverReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.calrirex.old_telephone_ringtones.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.calrirex.old_telephone_ringtones.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.calrirex.old_telephone_ringtones.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.calrirex.old_telephone_ringtones.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.calrirex.old_telephone_ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.calrirex.old_telephone_ringtones.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.calrirex.old_telephone_ringtones.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.calrirex.old_telephone_ringtones.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.calrirex.old_telephone_ringtones.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.calrirex.old_telephone_ringtones.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}
	/**
	 * Handles replies from the updater started for downloads that belong to a cache other than the
	 * active one. It follows the same pending and counter rules as the downloader results.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.calrirex.old_telephone_ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_KEY);
				if (fromUri != null && fromUri.length() > 0) {
					final String toPath = intent.getStringExtra(EXTRA_PATH);
					final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					// Autoplay fires only if the flag survived in the forwarded extras. The
					// DOWNLOADED handler sets it false when the active map already handled the
					// item.
					if (autoplay) {
						final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// A non-pending URI still gets a DOWNLOADED broadcast but does not touch the
					// counter.
					boolean isPending = isPending(fromUri);
					if (!isPending) broadcastDownloaded(fromUri, toPath);
					else
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			// Cancel and error change nothing but the pending set and the counter, and only for a
			// pending URI.
			if ("com.calrirex.old_telephone_ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_KEY);
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			if ("com.calrirex.old_telephone_ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_KEY);
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	/**
	 * Receivers go first, so no reply can reach the service while it is being torn down.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Runs before cacheMap is cleared, while currentFilename and the map are still set.
		// startSaver registers the map, so the saver can find it after this.
		saveIfChanged();
		if (cacheMap != null)
		{
			// Maps can stay in the static registry, so their listeners are cleared to keep them
			// from calling into this destroyed service. Setting cacheMap to null makes the public
			// accessors return their fallbacks.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	/**
	 * Requires a non-null intent with an action. START_NOT_STICKY means the system does not
	 * restart the service with a null intent after killing it. The action is compared against each
	 * constant in turn, and START and SET_ITEM do nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if (action.equals(AudioCacheService.ACTION_START))
		{
			// ignore
		}
		if (action.equals(AudioCacheService.ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			// An empty or missing filename falls back to the active cache's name. If both are
			// empty, saveCache starts nothing.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			final boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
			// With ONLY_IF_CHANGED set, the save runs only when hasChanged() is true. Otherwise it
			// always runs.
			if (!onlyIfChanged || hasChanged())
				saveCache(filename);
		}
		if (action.equals(AudioCacheService.ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			loadCache(filename);
		}
		if (action.equals(AudioCacheService.ACTION_SET_ITEM))
		{
			// ignore
		}
		if (action.equals(ACTION_DOWNLOAD))
		{
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			// The OVERWRITE extra becomes download's forceDownload, which skips the
			// already-on-disk check.
			final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		if (action.equals(ACTION_DELETE))
		{
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(fromUri);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Returns true whenever the key is cached in the active map, even if its path is empty or the
	 * file is already gone. When offline, it does nothing and returns false. A missing file only
	 * resets the item to READY and not on disk, with no DELETED broadcast.
	 */
	public final boolean deleteItem(final String key) {
		boolean queued = false;
		if (cacheMap != null && key != null && key.length() > 0 && ConnectivityChecker.isOnline())
		{
			if (cacheMap.isCached(key))
			{
				final String path = cacheMap.getItemPath(key);
				if (path != null && path.length() > 0)
				{
					final AudioCacheMap itemCacheMap = cacheMap;
					final File file = new File(path);
					if (file.exists())
					{
						final FileDeleter.DeleteResultListener resultListener =
								new FileDeleter.DeleteResultListener() {
									@Override
									public final void onResult(boolean isSuccess)
									{
										if (isSuccess) {
											// Runs when the deletion finishes, and updates the map
											// that held the item when the deletion was queued.
											itemCacheMap.setItemOnDisk(key, false);
											itemCacheMap.setItemStatus(key, ItemStatus.READY);
											broadcastDeleted(key, path);
										}
										else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
									}
								};
						// Deletion runs asynchronously, and the listener above reports the result
						// once it finishes.
						new FileDeleter(resultListener).execute(path);
					} else {
						cacheMap.setItemOnDisk(key, false);
						cacheMap.setItemStatus(key, ItemStatus.READY);
					}
				}
				queued = true;
			}
		}
		return queued;
	}

	/**
	 * Also the name of the preferences file used by markNotFound.
	 */
	public static final String TAG = "AudioCacheService";
	/**
	 * Actions this service sends through LocalBroadcastManager, always with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_SAVED = "com.calrirex.old_telephone_ringtones.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.calrirex.old_telephone_ringtones.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.calrirex.old_telephone_ringtones.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_LOADED = "com.calrirex.old_telephone_ringtones.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_DOWNLOADING = "com.calrirex.old_telephone_ringtones.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.calrirex.old_telephone_ringtones.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.calrirex.old_telephone_ringtones.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DELETED = "com.calrirex.old_telephone_ringtones.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_STATUS_CHANGE = "com.calrirex.old_telephone_ringtones.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Extra keys shared between this service, its helper services and its broadcast listeners.
	 */
	public static final String EXTRA_FILENAME = "com.calrirex.old_telephone_ringtones.extra.FILENAME";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.calrirex.old_telephone_ringtones.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_MERGE_AND_DELETE = "com.calrirex.old_telephone_ringtones.extra.MERGE_AND_DELETE";
	public static final String EXTRA_ACCEPT_HEADER = "com.calrirex.old_telephone_ringtones.extra.ACCEPT_HEADER";
	public static final String EXTRA_KEY = "com.calrirex.old_telephone_ringtones.extra.KEY";
	public static final String EXTRA_PATH = "com.calrirex.old_telephone_ringtones.extra.PATH";
	public static final String EXTRA_ERROR_MESSAGE = "com.calrirex.old_telephone_ringtones.extra.ERROR_MESSAGE";
	public static final String EXTRA_STATUS = "com.calrirex.old_telephone_ringtones.extra.STATUS";
	public static final String EXTRA_FILE = "com.calrirex.old_telephone_ringtones.extra.FILE";

	/**
	 * Actions handled by onStartCommand.
	 */
	public static final String ACTION_START = "com.calrirex.old_telephone_ringtones.AudioCache.action.START";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.calrirex.old_telephone_ringtones.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.calrirex.old_telephone_ringtones.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_TO_PATH = "com.calrirex.old_telephone_ringtones.extra.TO_PATH";
	public static final String EXTRA_FROM_URI = "com.calrirex.old_telephone_ringtones.extra.FROM_URI";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.calrirex.old_telephone_ringtones.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_TOTAL_BYTES = "com.calrirex.old_telephone_ringtones.extra.TOTAL_BYTES";
	public static final String EXTRA_PROGRESS_BYTES = "com.calrirex.old_telephone_ringtones.extra.PROGRESS_BYTES";
	public static final String EXTRA_AUTOPLAY = "com.calrirex.old_telephone_ringtones.extra.AUTOPLAY";
	public static final String EXTRA_OVERWRITE = "com.calrirex.old_telephone_ringtones.extra.OVERWRITE";
	public static final String EXTRA_TIMESTAMP = "com.calrirex.old_telephone_ringtones.extra.TIMESTAMP";
	public static final String ACTION_SAVE_CACHE = "com.calrirex.old_telephone_ringtones.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.calrirex.old_telephone_ringtones.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.calrirex.old_telephone_ringtones.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.calrirex.old_telephone_ringtones.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.calrirex.old_telephone_ringtones.AudioCache.action.DELETE";
}
