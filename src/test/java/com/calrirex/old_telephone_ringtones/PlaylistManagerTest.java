/*
 * Robolectric tests that drive the `PlaylistManager` service with intents and check the local
 * broadcasts it sends back. The `run` helper registers a receiver for five broadcast actions and
 * starts each intent in order on one service controller. It then polls the main looper until
 * enough broadcasts arrive or five seconds pass, and finally destroys the service. Before each run
 * the tests set shared static state: the current playlist via `setCurrentPlaylist`, and
 * `AudioService.playlist`. Afterwards they check that state, the playlist files in app storage and
 * the status persisted in shared preferences, which is read with `readStatus` and the progress
 * checks.
 */
package com.calrirex.old_telephone_ringtones;

import static com.calrirex.old_telephone_ringtones.PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID;
import static com.calrirex.old_telephone_ringtones.PlaylistManager.EXTRA_FILENAME;
import static com.calrirex.old_telephone_ringtones.PlaylistManager.EXTRA_FILES_RES_ID;
import static com.calrirex.old_telephone_ringtones.PlaylistManager.EXTRA_MAX_AGE_MILLISECS;
import static com.calrirex.old_telephone_ringtones.PlaylistManager.EXTRA_PLAYLIST_ID;
import static com.calrirex.old_telephone_ringtones.PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING;
import static com.calrirex.old_telephone_ringtones.PlaylistManager.EXTRA_STATUS;
import static com.calrirex.old_telephone_ringtones.PlaylistManager.EXTRA_TITLES_RES_ID;
import static com.calrirex.old_telephone_ringtones.PlaylistManager.EXTRA_TRACK_TYPES_RES_ID;
import static com.calrirex.old_telephone_ringtones.PlaylistManager.getCurrentPlaylist;
import static com.calrirex.old_telephone_ringtones.PlaylistManager.getPrefix;
import static com.calrirex.old_telephone_ringtones.PlaylistManager.loadIntent;
import static com.calrirex.old_telephone_ringtones.PlaylistManager.setCurrentPlaylist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The application context is used to build the intents, write and inspect files, and register
	 * the receiver.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Starts the intents in turn on one new manager and returns the first `count` broadcasts it
	 * sends, each as its action's last part followed by its status and "#" playlist id, if any.
	 */
	private List<String> run(final int count, final Intent... intents) throws InterruptedException {
		final List<String> received = new ArrayList<>();
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				final String status = intent.getStringExtra(EXTRA_STATUS);
				final String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
				// The action loses its prefix plus "broadcast.", so for example a not-loaded
				// broadcast with status NOT_FOUND and no id becomes "PLAYLIST_NOT_LOADED
				// NOT_FOUND".
				received.add(intent.getAction().substring((getPrefix() + "broadcast.").length())
						+ (status == null ? "" : " " + status) + (id == null ? "" : " #" + id));
			}
		};
		final IntentFilter filter = new IntentFilter();
		// Only these five actions are recorded, and any other broadcast from the manager is
		// ignored.
		for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(getPrefix() + "broadcast." + name);
		}
		// An intent that carries the default category matches only if the filter lists that
		// category too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		final ServiceController<PlaylistManager> controller =
				Robolectric.buildService(PlaylistManager.class, intents[0]).create();
		try {
			for (int i = 0; i < intents.length; i++) {
				// Start ids count up from 1, so each command gets a distinct id.
				controller.withIntent(intents[i]).startCommand(0, i + 1);
			}
			// If the broadcasts do not arrive within five seconds, the test fails and the message
			// lists those that did.
			final long deadline = System.currentTimeMillis() + 5000;
			while (received.size() < count) {
				assertTrue("only " + received, System.currentTimeMillis() < deadline);
				// Idling delivers the broadcasts queued on the main looper, and the short sleep
				// lets time pass between polls.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		} finally {
			// This runs even when the deadline assertion fails, so the next run starts with a new
			// manager and no leftover receiver.
			controller.destroy();
			LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		}
		// The list can hold more than `count` entries if one idle delivered several, and since the
		// tests compare whole lists, any extra broadcast fails them.
		return received;
	}

	private Intent request(final String action, final String filename) {
		// The explicit component sends each request straight to `PlaylistManager`, with the action
		// named as the prefix plus "action." plus the name.
		final Intent intent = new Intent(getPrefix() + "action." + action, null, app, PlaylistManager.class);
		return intent.putExtra(EXTRA_FILENAME, filename);
	}

	private Intent expandAndSave(final String filename) {
		// Expansion reads four parallel resource arrays for files, titles, descriptions and track
		// types, and the flag asks for a save once it is done.
		return request("EXPAND", filename)
				.putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
				.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	private static Playlist playlist(final String id) {
		final Playlist playlist = new Playlist(id, "Old telephones");
		// The title "Ringing <id>" lets the tests check that expanding or loading keeps the title.
		playlist.title = "Ringing " + id;
		return playlist;
	}

	private static List<String> urls(final Playlist playlist) {
		final List<String> urls = new ArrayList<>();
		for (final Playlist.Track track : playlist.tracks) {
			urls.add(track.url);
		}
		return urls;
	}

	@Test
	public void expandAddsTheArraysTracksThenSaves() throws Exception {
		setCurrentPlaylist(playlist("bells"));
		AudioService.playlist = null;
		// The expanded broadcast carries the playlist's id, and the save that follows reports
		// none.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED #bells", "PLAYLIST_SAVED"), run(2, expandAndSave("bells.playlist")));
		final Playlist expanded = getCurrentPlaylist();
		// The track URLs must match the files array entry for entry, in order.
		assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_files)), urls(expanded));
		assertEquals("notification", expanded.tracks.get(2).type);
		assertEquals("bells", expanded.id);
		assertEquals("Ringing bells", expanded.title);
		// The audio service must hold the very same playlist object, not a copy.
		assertSame(expanded, AudioService.playlist);
		assertTrue(app.getFileStreamPath("bells.playlist").exists());
	}

	@Test
	public void savedPlaylistLoadsBack() throws Exception {
		final Playlist saved = playlist("dials");
		saved.tracks.add(new Playlist.Track("https://example.com/dial.mp3", "Dial", "A dial", "ringtone"));
		setCurrentPlaylist(saved);
		// The save must write the file before the current playlist is cleared, so the load below
		// can only restore it from storage.
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(1, request("SAVE", "dials.playlist")));
		setCurrentPlaylist(null);
		AudioService.playlist = null;
		assertEquals(Arrays.asList("PLAYLIST_LOADED #dials"), run(1, loadIntent(app, "dials.playlist")));
		assertEquals("Ringing dials", getCurrentPlaylist().title);
		assertEquals(urls(saved), urls(getCurrentPlaylist()));
		assertSame(getCurrentPlaylist(), AudioService.playlist);
	}

	@Test
	public void loadFailuresKeepThePlaylistAndReportStatus() throws Exception {
		final Playlist current = playlist("current");
		setCurrentPlaylist(current);
		AudioService.playlist = current;
		// A missing file is reported as NOT_FOUND.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(1, loadIntent(app, "missing.playlist")));
		new Playlist.FileStore(playlist("old")).save(app, "old.playlist");
		// Sleeping 20 ms makes the file older than the 1 ms maximum age given below, which forces
		// STALE.
		Thread.sleep(20);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"),
				run(1, loadIntent(app, "old.playlist").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L)));
		try (OutputStream out = app.openFileOutput("garbage.playlist", Context.MODE_PRIVATE)) {
			// Eight arbitrary bytes are not a readable playlist, so loading them reports
			// ERROR_LOADING.
			out.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
		}
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(1, loadIntent(app, "garbage.playlist")));
		// After all three failures, both the manager and the audio service still hold the original
		// object.
		assertSame(current, getCurrentPlaylist());
		assertSame(current, AudioService.playlist);
	}

	@Test
	public void saveWithoutPlaylistOrFilenameIsErrorSaving() throws Exception {
		setCurrentPlaylist(null);
		// With no current playlist, or with an empty filename, the save fails with ERROR_SAVING.
		assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(1, request("SAVE", "none.playlist")));
		setCurrentPlaylist(playlist("unnamed"));
		assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(1, request("SAVE", "")));
	}

	@Test
	public void expandWithoutPlaylistIsErrorExpanding() throws Exception {
		setCurrentPlaylist(null);
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(1, expandAndSave("none.playlist")));
	}

	@Test
	public void cancelStopsLaterExpandAndLoadOfTheSameManager() throws Exception {
		final Playlist current = playlist("cancelled");
		setCurrentPlaylist(current);
		AudioService.playlist = current;
		new Playlist.FileStore(playlist("other")).save(app, "other.playlist");
		// The cancel comes first, so the later load and expand on the same manager each end as
		// cancelled, and only those two broadcasts are expected, the expand's carrying the current
		// playlist's id.
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING #cancelled"),
				run(2, request("CANCEL", null), loadIntent(app, "other.playlist"), expandAndSave("cancelled.playlist")));
		// The persisted status is the one from the last request, the cancelled expand.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(app));
		assertSame(current, getCurrentPlaylist());
		assertSame(current, AudioService.playlist);
		// The cancelled expand must not have saved its file.
		assertFalse(app.getFileStreamPath("cancelled.playlist").exists());
	}

	@Test
	public void progressChecksFollowThePersistedStatus() throws Exception {
		setCurrentPlaylist(playlist("status"));
		// The real save persists SAVED, so the first row checks a status written by the manager
		// itself.
		run(1, request("SAVE", "status.playlist"));
		assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
		final String[] statuses = {"SAVED", "EXPANDING", "LOADING", "SAVING"};
		// Each string gives `isSavingOrExpanding`, `isExpanding` and `isLoadingOrExpanding`, in
		// that order; for example LOADING yields "false false true".
		final String[] expected = {"false false false", "true true true", "false false true", "true false false"};
		for (int i = 0; i < statuses.length; i++) {
			// From the second status on, the value is written directly, and `commit()` stores it
			// before the checks read it.
			if (i > 0) {
				// The manager's preferences are named after its prefix without the final dot.
				app.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE)
						.edit().putString("STATUS", statuses[i]).commit();
			}
			assertEquals(statuses[i], expected[i],
					PlaylistManager.isSavingOrExpanding(app) + " "
					+ PlaylistManager.isExpanding(app) + " "
					+ PlaylistManager.isLoadingOrExpanding(app));
		}
	}
}
