package com.calrirex.old_telephone_ringtones;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The app's playlist: what it is called and its tracks. FileStore keeps it in a private file of
 * the app together with the time it was saved; Expander builds one with tracks added.
 */
public class Playlist implements Serializable {
	/**
	 * Kept fixed, because saved playlists are read back by Java serialization.
	 */
	private static final long serialVersionUID = 1L;

	public static class Track implements Serializable {
		private static final long serialVersionUID = 1L;

		public final String url;
		public final String title;
		public final String description;
		public final String type;

		Track(final String url, final String title, final String description, final String type) {
			this.url = url;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	public String id;
	public String name;
	public String title;
	public String description;
	public String subtitle;
	public String imageName;
	public final ArrayList<Track> tracks = new ArrayList<>();

	Playlist(final String id, final String name) {
		this.id = id;
		this.name = name;
	}

	/** The playlist that fileStore loaded. */
	Playlist(final FileStore fileStore, final Context context) {
		// Tracks are copied into this object's own list, so adding to it leaves the loaded
		// playlist unchanged.
		this(fileStore.playlist.id, fileStore.playlist.name);
		title = fileStore.playlist.title;
		description = fileStore.playlist.description;
		subtitle = fileStore.playlist.subtitle;
		imageName = fileStore.playlist.imageName;
		tracks.addAll(fileStore.playlist.tracks);
	}

	public static class FileStore {
		public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

		/**
		 * Volatile: PlaylistManager sets CANCELLED from another thread while load or save runs.
		 */
		public volatile State state = State.PENDING;
		public long timestamp;
		private Playlist playlist;

		/** Loads a playlist. */
		FileStore() {
		}

		/** Saves playlist. */
		FileStore(final Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Reads the playlist and its save time: FileNotFoundException when there is no such file,
		 * and state FAILED with an IOException when the file holds no playlist.
		 */
		void load(final Context context, final String name) throws IOException {
			state = State.RUNNING;
			try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(name))) {
				// The save time comes before the playlist in the file, in the order save writes
				// them.
				timestamp = in.readLong();
				playlist = (Playlist) in.readObject();
				// A cancel that arrives during the read is kept, not overwritten with FINISHED.
				if (state == State.RUNNING) state = State.FINISHED;
			} catch (final IOException e) {
				state = State.FAILED;
				throw e;
			} catch (final ClassNotFoundException | ClassCastException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
		}

		void save(final Context context, final String name) throws IOException {
			state = State.RUNNING;
			// The save time is taken before writing and is written first.
			timestamp = System.currentTimeMillis();
			try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
				out.writeLong(timestamp);
				out.writeObject(playlist);
			} catch (final IOException e) {
				state = State.FAILED;
				throw e;
			}
			// Unlike load, this sets FINISHED even when a cancel arrived during the write.
			state = State.FINISHED;
		}
	}

	public static class Expander {
		public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

		public volatile State state = State.PENDING;
		public String title;
		public String description;
		public String subtitle;
		public String imageName;
		private final Playlist playlist;

		Expander(final String id, final String name) {
			playlist = new Playlist(id, name);
		}

		void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** Adds a track for each entry of the four arrays, until cancelled. */
		Expander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
			if (state == State.PENDING) state = State.RUNNING;
			// Cancellation is checked before each track, so a cancelled expander keeps the tracks
			// added so far. The other three arrays must be at least as long as files, or this
			// throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		Playlist build() {
			playlist.title = title;
			playlist.description = description;
			playlist.subtitle = subtitle;
			playlist.imageName = imageName;
			// A cancelled expander still returns its partial playlist and stays CANCELLED.
			if (!isCancelled()) state = State.FINISHED;
			return playlist;
		}
	}
}
