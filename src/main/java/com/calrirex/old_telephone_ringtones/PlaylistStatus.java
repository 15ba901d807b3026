package com.calrirex.old_telephone_ringtones;

/**
 * Where the playlist manager's last step stands; persisted by name.
 */
public enum PlaylistStatus {
	/**
	 * Constants are stored by name, so renaming one makes a stored status unreadable.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
