package com.calrirex.old_telephone_ringtones;

/**
 * The player's side of the playlist: it keeps the playlist that the playlist manager hands it,
 * the one it plays.
 */
public class AudioService {
	/**
	 * Volatile, since PlaylistManager sets it from its worker thread.
	 */
	static volatile Playlist playlist;

	static void onPlaylistLoaded(final Playlist playlist) {
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(final Playlist playlist) {
		AudioService.playlist = playlist;
	}
}
