/*
 * Runs playlist jobs on an IntentService worker: loading a playlist from a file, expanding the
 * current playlist with tracks from string-array resources, and saving a playlist to a file, each
 * answered with a local broadcast. Every status change is written to private shared preferences,
 * so the static helpers can report progress without a service instance. The static currentPlaylist
 * is what expand and save work on, and a successful load or expand replaces it just before its
 * broadcast. Cancel intents are caught in onStartCommand on the main thread while a job may still
 * run, so the flags and workers read across threads are volatile.
 */
package com.calrirex.old_telephone_ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
	/**
	 * Set by a cancel intent and never cleared on this instance, so later jobs it handles see it
	 * too.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by all callers through the static accessors; null until a playlist has been loaded,
	 * expanded or set.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Kept in fields rather than locals so onStartCommand and onDestroy can cancel the job in
	 * flight.
	 */
	private volatile Playlist.FileStore playlistLoader;
	private volatile Playlist.Expander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Names the shared preferences file and prefixes the action and broadcast names; extras use
	 * the shorter EXTRA_PREFIX instead.
	 */
	private static final String PREFIX = "com.calrirex.old_telephone_ringtones.Audioplayer_1582951827_1fe4bba806.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.calrirex.old_telephone_ringtones.PlaylistManager";
	private static final String SHARED_PREFERENCES_NAME = PREFIX;
	private static final String pref_key_STATUS = "STATUS";

	private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	private static final String PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String ERROR = PREFIX + ".broadcast.ERROR";

	public PlaylistManager() {
		super("PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; only intents without this
	 * extra get the one-day default.
	 */
	static Intent loadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD,
				null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(pref_key_STATUS)) {
				status = PlaylistStatus.valueOf(
						sharedPreferences.getString(
								pref_key_STATUS, PlaylistStatus.UNKNOWN.name()
						)
				);
			}
		}

		return status;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		switch (status) {
		case SAVING:
		case EXPANDING:
			return true;
		default:
			return false;
		}
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	public static String getPrefix() {
		return PREFIX + ".";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the playlist that expand and save work on; the value is kept only in memory.
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		PlaylistManager.currentPlaylist = currentPlaylist;
	}

	// Loading playlist from file.
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		// Returns null on cancel, failure, staleness, a missing file or an I/O error. Each case
		// except cancel sets its own status, and the caller reports the cancel. The time is taken
		// before loading, so the age is measured from the start of the job.
		Playlist playlist = null;
		playlistLoader = new Playlist.FileStore();
		if (playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				do {
					if (this.cancelled || playlistLoader.isCancelled()) {
						break;
					}
					if (playlistLoader.state == Playlist.FileStore.State.FAILED) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						break;
					}
					// Example: a max age of one day (86400000 ms) and a timestamp two days old
					// give an age of 172800000, so the status becomes STALE.
					final long age = now-playlistLoader.timestamp;
					// With a positive maximum age, playlists that are too old or dated in the future are stale.
					if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
						setStatus(PlaylistStatus.STALE);
						break;
					}

					playlist = new Playlist(playlistLoader, this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller broadcasts the result.
					AudioService.onPlaylistLoaded(playlist);
				} while (false);
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	// Expanding playlist.
	private Playlist expandPlaylist(final Playlist playlist, 
			final int filesResId, final int titlesResId, 
			final int descriptionsResId, 
			final int trackTypesResId) {
		// Returns null when cancelled, when the playlist, resources or expander are missing, or
		// when build returns null. Only the cancel branch reports itself, so the caller must not
		// report it twice.
		Playlist expandedPlaylist = null;
		do {
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				break;
			}
			if (playlist == null) {
				break;
			}
			final Resources resources = getResources();
			if (resources == null) {
				break;
			}
			playlistExpander = new Playlist.Expander(playlist.id, playlist.name);
			if (playlistExpander == null) {
				break;
			}
			
			final String[] urlStrings = resources.getStringArray(filesResId);
			final String[] titles = resources.getStringArray(titlesResId);
			final String[] descriptions = resources.getStringArray(descriptionsResId);
			final String[] trackTypes = resources.getStringArray(trackTypesResId);

			// The source playlist's descriptive fields are copied onto the builder so the expanded
			// playlist keeps them.
			final Playlist.Expander expander = playlistExpander;
			expander.title = playlist.title;
			expander.description = playlist.description;
			expander.subtitle = playlist.subtitle;
			expander.imageName = playlist.imageName;
			expandedPlaylist = expander
					.addTracks(urlStrings, titles, descriptions, trackTypes)
					.build();
		} while (false);
		
		return expandedPlaylist;
	}
	
	// Saving playlist.
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename falls to the ERROR_SAVING tail, as does an
		// IOException; a successful save returns early to skip it.
		do {
			if (playlist == null)
				break;
			if (filename == null)
				break;
			if ("".equals(filename))
				break;
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.FileStore(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		} while (false);
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void persistStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new status once setStatus
				// returns.
				sharedPreferencesEditor.commit();
			}
		}
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		persistStatus(pref_key_STATUS, this.status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise only a loader that is still pending or
		// running is marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			do {
				if (playlistLoader == null) {
					break;
				}
				if ((playlistLoader.state != Playlist.FileStore.State.PENDING)) {
					if (playlistLoader.state != Playlist.FileStore.State.RUNNING) {
						break;
					}
				}
				playlistLoader.state = Playlist.FileStore.State.CANCELLED;
			} while (false);
		}
		// The expander is cancelled under the same pending-or-running rule, whatever the status.
		if (playlistExpander != null) {
			do {
				if ((playlistExpander.state != Playlist.Expander.State.PENDING)) {
					if (playlistExpander.state != Playlist.Expander.State.RUNNING) {
						break;
					}
				}
				playlistExpander.cancel();
			} while (false);
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int startFlags, final int startId) {
		do {
			if (intent == null) {
				break;
			}
			final String action = intent.getAction();
			// Only cancel intents are acted on here. Every intent, cancel included, still goes to
			// super and is queued for onHandleIntent, where a cancel does nothing more.
			if (!ACTION_CANCEL.equals(action)) {
				break;
			}
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.FileStore.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		} while (false);

		return super.onStartCommand(intent, startFlags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		do {
			if (intent == null) {
				break;
			}
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					break;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Any cancel flag wins over the load result, so no loaded broadcast is sent even
				// if the playlist was read.
				if ((this.cancelled)
						|| ((playlistLoader != null) && (playlistLoader.isCancelled()))
						|| ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					break;
				}
				// The broadcast for a null playlist carries the status loadPlaylist set, such as
				// STALE, NOT_FOUND or ERROR_LOADING.
				if (playlist == null) {
					broadcastPlaylistLoadingFailed(filename);
				} else {
					broadcastPlaylistLoaded(filename, playlist);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion reads the shared currentPlaylist, so a load or setCurrentPlaylist must
				// come first; without one the job ends in ERROR_EXPANDING.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					break;
				}
				final String playlistId = playlist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// Saving is asked for only with a non-empty filename. A missing filename is not ""
				// and still lets the flag through, after which savePlaylist ends in ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				final Playlist expandedPlaylist = 
						expandPlaylist(
								playlist, 
								filesResId, titlesResId, descriptionsResId, 
								trackTypesResId
								);
				// Checked before the result, so a cancelled expander is reported as
				// CANCELLED_EXPANDING whatever expandPlaylist returned.
				if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					break;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					// The save runs in the same job after the expanded broadcast, so receivers see
					// EXPANDED first and then SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else if (!this.cancelled) { // a cancel that expandPlaylist met is reported already
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist replaces this with SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		} while (false);
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		do {
			if (playlist == null) {
				break;
			}

			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced before sending, so receivers calling getCurrentPlaylist
			// get the playlist this broadcast names.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		} while (false);
	}

	private void broadcastPlaylistLoadingFailed(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		do {
			if (playlist == null) {
				break;
			}

			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with a load, a finished expansion becomes the current playlist before receivers
			// hear of it.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		} while (false);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status extra is the service's status at send time, so every caller sets the failure
	 * status first; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
