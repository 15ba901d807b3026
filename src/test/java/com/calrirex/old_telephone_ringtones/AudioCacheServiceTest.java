/*
 * Drives AudioCacheService from the test thread through its binder and direct onStartCommand
 * calls, against a loopback HTTP server that answers every path with the same four-byte body.
 * Robolectric records started services without running them, so startNext plays the host: it takes
 * the next recorded intent for a class, builds that service and runs the intent through it. Local
 * broadcasts of the listed actions collect in received, and await removes the first match while
 * idling the main looper. Each test uses a fresh service and server; tearDown destroys every
 * controller built, including those from startNext.
 */
package com.calrirex.old_telephone_ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.calrirex.old_telephone_ringtones.CacheItem.ItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final byte[] RINGTONE = {'R', 'I', 'N', 'G'};

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private final List<ServiceController<? extends Service>> controllers = new ArrayList<>();
	private HttpServer server;
	private String acceptHeader;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		// Port zero lets the system pick a free port; url reads it back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			// A path containing "html" gets a typed-with-parameters HTML answer, which the
			// download path should refuse; every other path gets audio.
			final boolean html = exchange.getRequestURI().getPath().contains("html");
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(200, RINGTONE.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(RINGTONE);
			}
		});
		server.start();
		final IntentFilter filter = new IntentFilter();
		// Only these actions reach received; other broadcasts are ignored.
		for (final String action : new String[] {AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_ERROR,
				AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_DOWNLOADING,
				AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
				AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_STATUS_CHANGE})
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// A caller in the package reaches the service through the binder, as a bound activity does.
		final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		controllers.add(controller);
		// onBind returns the service's ServiceBinder, so the cast yields the created service
		// instance itself.
		service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		for (final ServiceController<? extends Service> controller : controllers) controller.destroy();
		server.stop(0);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			received.add(intent);
		}
	};

	/** Runs the main looper until found gives something, as the app's main thread would. */
	private static <T> T waitFor(final String what, final Supplier<T> found) throws InterruptedException {
		// Up to 500 tries with a 10 ms sleep, so about five seconds before the AssertionError;
		// each try first idles the main looper so that pending local broadcasts are delivered.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			final T result = found.get();
			if (result != null) return result;
			Thread.sleep(10);
		}
		throw new AssertionError("waited in vain for " + what);
	}

	private Intent await(final String action) throws InterruptedException {
		return waitFor(action, () -> {
			for (final Intent intent : received) {
				if (action.equals(intent.getAction())) {
					// Removing the match means a second await for the same action needs a second
					// broadcast.
					received.remove(intent);
					return intent;
				}
			}
			return null;
		});
	}

	/** Does the host's part: starts the next recorded service of that class with its intent. */
	private void startNext(final Class<? extends Service> serviceClass) throws InterruptedException {
		final Intent intent = waitFor(serviceClass.getName(), () -> {
			Intent next;
			do {
				// Each call pops one recorded intent; intents for other classes are discarded
				// until the wanted class or none is found.
				next = shadowOf(context).getNextStartedService();
			} while (next != null && !serviceClass.getName().equals(next.getComponent().getClassName()));
			return next;
		});
		final ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent).create();
		controllers.add(controller);
		controller.startCommand(0, 1);
	}

	private String url(final String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private void startDownload(final String url, final PendingIntent autoplayIntent) throws InterruptedException {
		// The autoplay flag is true only when a PendingIntent is passed; startId is 1 as for a
		// first start.
		service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, url)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplayIntent != null)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent), 0, 1);
		startNext(FileDownloader.class);
	}

	/**
	 * Writes a file holding one item that is on disk and DOWNLOADED, as a saved cache would; the
	 * map has no delete listener.
	 */
	private static void writeCache(final File file, final String key) throws IOException {
		final AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		cacheMap.setItemOnDisk(key, true);
		cacheMap.setItemStatus(key, ItemStatus.DOWNLOADED);
		cacheMap.write(file);
	}

	@Test
	public void downloadFetchesRingtoneIntoCache() throws Exception {
		final String url = url("bell.mp3");
		// The test expects this PendingIntent to be fired, so its "autoplay" action appears as the
		// first broadcast intent recorded by Robolectric.
		final PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		startDownload(url, autoplay);
		assertEquals(url, await(AudioCacheService.BROADCAST_DOWNLOADING).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(service.getItemPath(url), await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertEquals("audio/*", acceptHeader);
		assertEquals(ItemStatus.DOWNLOADED, service.getItem(url).status);
		assertTrue(service.isCachedFile(url));
		assertArrayEquals(RINGTONE, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
		assertEquals("autoplay", shadowOf(context).getBroadcastIntents().get(0).getAction());
		// The service should leave the foreground once the download has finished.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadOfCachedFileOfflineOrHtmlStartsNoFetch() throws Exception {
		final String url = url("bell.mp3");
		startDownload(url, null);
		await(AudioCacheService.BROADCAST_DOWNLOADED);
		// A second request for a URL already on disk still returns true, but it answers
		// ALREADY_IN_CACHE and leaves the item READY.
		assertTrue(service.queueDownload(url));
		assertEquals(url, await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(ItemStatus.READY, service.getItem(url).status);

		final String page = url("page.html");
		// The HTML page is fetched but refused, so the item ends in ERROR and no file is left
		// behind.
		startDownload(page, null);
		await(AudioCacheService.BROADCAST_ERROR);
		assertEquals(ItemStatus.ERROR, service.getItem(page).status);
		assertFalse(new File(service.getItemPath(page)).exists());

		// With no active network ConnectivityChecker reports offline, so queueDownload returns
		// false, adds no item and starts no service.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.queueDownload(url("other.mp3")));
		assertFalse(service.containsItem(url("other.mp3")));
		assertEquals(null, shadowOf(context).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesCachedRingtone() throws Exception {
		final String url = url("bell.mp3");
		startDownload(url, null);
		await(AudioCacheService.BROADCAST_DOWNLOADED);
		// A second start id, as a later start command of the same service would have.
		service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 2);
		assertEquals(url, await(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(ItemStatus.READY, service.getItem(url).status);
		assertFalse(service.isCachedFile(url));
		assertFalse(new File(service.getItemPath(url)).exists());
	}

	@Test
	public void deleteThatFailsBroadcastsError() throws Exception {
		final String url = url("stuck.mp3");
		// A non-empty directory at the item's path makes File.delete fail, which turns deleteItem
		// into an ERROR broadcast whose message holds that path.
		final File directory = new File(service.getItemPath(url));
		assertTrue(new File(directory, "inside").mkdirs());
		// Marks the item as on disk, as the bound calls test also shows, so deleteItem has
		// something to delete.
		service.setItemFlag(url, true);
		assertTrue(service.deleteItem(url));
		assertEquals(context.getString(R.string.unable_to_delete_file, directory.getPath()),
				await(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void saveCacheWritesActiveMapToFile() throws Exception {
		// Creates one item so that the saved file has something to check.
		service.setItemStatus(url("bell.mp3"), ItemStatus.READY);
		service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
				.putExtra(AudioCacheService.EXTRA_FILENAME, "saved"), 0, 1);
		startNext(AudioCacheSaver.class);
		assertEquals("saved", await(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		// The saved file is read back through the same AudioCacheMap.read the loader uses.
		assertTrue(AudioCacheMap.read(context.getFileStreamPath("saved")).containsItem(url("bell.mp3")));
	}

	@Test
	public void switchCacheLoadsSavedCacheOrReportsMissingFile() throws Exception {
		writeCache(context.getFileStreamPath("switched"), url("bell.mp3"));
		service.setItemStatus(url("before.mp3"), ItemStatus.READY);
		// After the switch, the active map holds the file's items and no longer the earlier
		// before.mp3.
		service.switchCache("switched", true);
		startNext(AudioCacheLoader.class);
		assertEquals("switched", await(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertEquals(ItemStatus.DOWNLOADED, service.getItem(url("bell.mp3")).status);
		assertTrue(service.isCachedFile(url("bell.mp3")));
		assertFalse(service.containsItem(url("before.mp3")));
		// A load without a file name reloads the cache the service switched to, here "switched".
		service.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE), 0, 1);
		startNext(AudioCacheLoader.class);
		assertEquals("switched", await(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

		// For a file that does not exist the test expects ERROR, and an active map without the
		// earlier items.
		service.switchCache("missing", false);
		startNext(AudioCacheLoader.class);
		await(AudioCacheService.BROADCAST_ERROR);
		assertFalse(service.containsItem(url("bell.mp3")));
	}

	@Test
	public void loaderMergesCacheFileIntoActiveCacheAndDeletesIt() throws Exception {
		service.switchCache("active", false);
		service.setItemStatus(url("active.mp3"), ItemStatus.READY);
		final File old = context.getFileStreamPath("old");
		writeCache(old, url("old.mp3"));
		// Started directly rather than through the service, with the merge-and-delete flag set;
		// the active cache "active" should keep its own item and gain the file's item.
		final ServiceController<AudioCacheLoader> loader = Robolectric.buildService(AudioCacheLoader.class,
				new Intent(context, AudioCacheLoader.class)
						.putExtra(AudioCacheService.EXTRA_FILENAME, "old")
						.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true));
		controllers.add(loader);
		loader.create().startCommand(0, 1);
		assertEquals("old", await(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(service.isCachedFile(url("old.mp3")));
		assertTrue(service.containsItem(url("active.mp3")));
		// The service is expected to record the merged name as a "notfound_" preference and then
		// delete the merged file, which may happen later, hence the wait.
		assertTrue(context.getSharedPreferences(AudioCacheService.TAG, Context.MODE_PRIVATE).getBoolean("notfound_old", false));
		waitFor("deletion of the merged file", () -> old.exists() ? null : true);
	}

	@Test
	public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
		service.switchCache("queued", false);
		final String url = url("bell.mp3");
		final PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		startDownload(url, autoplay);
		// Switching away while the download is under way makes the service hand the result to
		// AudioCacheUpdater for the "queued" file instead of the active map.
		service.switchCache("other", false);
		startNext(AudioCacheUpdater.class);
		assertEquals(url, await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals("autoplay", shadowOf(context).getBroadcastIntents().get(0).getAction());
		final AudioCacheMap queued = AudioCacheMap.read(context.getFileStreamPath("queued"));
		assertEquals(ItemStatus.DOWNLOADED, queued.getItem(url).status);
		assertTrue(queued.isCached(url));
		// The download lands in the queued cache's file, and the autoplay still fires, while the
		// now active cache never gets the item.
		assertFalse(service.containsItem(url));
	}

	@Test
	public void boundItemCallsActOnActiveMapAndBroadcastStatus() throws Exception {
		final String url = url("bell.mp3");
		// Flags 2 and QUEUED in one call; the listener's broadcast carries the URL as EXTRA_FILE
		// and the status by its enum name.
		service.setItemStatusAt(url, 2, ItemStatus.QUEUED);
		final Intent change = await(AudioCacheService.BROADCAST_STATUS_CHANGE);
		assertEquals(url, change.getStringExtra(AudioCacheService.EXTRA_FILE));
		assertEquals("QUEUED", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
		service.setItemSize(url, 4);
		service.setItemFlag(url, true);
		final CacheItem item = service.getItem(url);
		assertEquals(2, item.flags);
		assertEquals(4, item.size);
		assertTrue(service.containsItem(url));
		assertTrue(service.isCachedFile(url));
		assertEquals("bell.mp3", service.getItemFilename(url));
		// An item's path is the cache directory joined with the last segment of its URL.
		assertEquals(new File(service.getCacheDirectory(), "bell.mp3").getPath(), service.getItemPath(url));
	}

	@Test
	public void fullCacheEvictsLeastRecentlyUsedRingtone() throws Exception {
		final String first = url("first.mp3");
		final String second = url("second.mp3");
		assertTrue(new File(service.getCacheDirectory()).mkdirs());
		for (final String url : new String[] {first, second}) {
			// Real files exist for both items, so evicting one shows up as a deleted file and a
			// DELETED broadcast.
			try (FileOutputStream out = new FileOutputStream(service.getItemPath(url))) {
				out.write(RINGTONE);
			}
			service.setItemFlag(url, true);
		}
		// Touching first makes second the least recently used item of the access-ordered map.
		service.getItem(first);
		// Adds items 2 up to the cache size, one more than fits; for a size of 10 that is 2 + 9 =
		// 11 items, so exactly the eldest, second, is evicted.
		for (int i = 2; i < AudioCacheService.getDefaultCacheSize() + 1; i++) service.setItemStatus(url(i + ".mp3"), ItemStatus.READY);
		assertEquals(second, await(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertFalse(new File(service.getItemPath(second)).exists());
		assertFalse(service.containsItem(second));
		assertTrue(service.isCachedFile(first));
	}
}
