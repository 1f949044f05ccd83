/*
 * Holds a playlist's texts and tracks and moves them between memory and a JSON file in the app's
 * private storage. PlaylistLoader reads a file into its JSON, which the package-private
 * constructor then copies into a new Playlist; built from a Playlist, it writes that JSON with a
 * timestamp added. PlaylistExpander builds a Playlist from an id, a name and parallel track
 * arrays. Each helper keeps a volatile state that load and expand check, so setting it to
 * CANCELLED from another thread stops them early.
 */
package com.braraZo.myapp;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, the texts that describe and configure it, and its tracks. It is kept
 * in the app's files as JSON.
 */
public class Playlist {

	public static class Track {
		public String file;
		public String title;
		public String description;
		public String trackType;
	}

	public String id;
	public String name;
	public String info;
	public String extras;
	public String settings;
	public String options;
	public final List<Track> tracks = new ArrayList<>();

	private Playlist() {
	}

	// build the playlist that a loader read
	Playlist(PlaylistLoader loader, Context context) {

		// Expects a loader whose load has completed, since loader.json is read directly; a missing
		// key leaves the field null.
		this.id = loader.json.optString("id", null);
		this.name = loader.json.optString("name", null);
		this.info = loader.json.optString("info", null);
		this.extras = loader.json.optString("extras", null);
		this.settings = loader.json.optString("settings", null);
		this.options = loader.json.optString("options", null);

		JSONArray array = loader.json.optJSONArray("tracks");

		// A file without a tracks array gives an empty track list.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			Track track = new Track();
			track.file = item.optString("file", null);
			track.title = item.optString("title", null);
			track.description = item.optString("description", null);
			track.trackType = item.optString("trackType", null);
			this.tracks.add(track);
		}

	}

	/**
	 * Reads a playlist file, or writes one.
	 */
	public static class PlaylistLoader {

		public enum LoadState {
			PENDING,
			RUNNING,
			DONE,
			CANCELLED,
			FAILED
		}

		public volatile LoadState state = LoadState.PENDING;

		// when the file was saved
		public long timestamp;

		private JSONObject json;

		// for loading
		public PlaylistLoader() {
		}

		// for saving the given playlist
		public PlaylistLoader(Playlist playlist) {

			// A null field is left out of the JSON, since put with a null value removes the key,
			// and it reads back as null through optString's fallback.
			try {
				JSONArray array = new JSONArray();

				for (Track track : playlist.tracks) {
					array.put(new JSONObject()
						.put("file", track.file)
						.put("title", track.title)
						.put("description", track.description)
						.put("trackType", track.trackType));
				}

				this.json = new JSONObject()
					.put("id", playlist.id)
					.put("name", playlist.name)
					.put("info", playlist.info)
					.put("extras", playlist.extras)
					.put("settings", playlist.settings)
					.put("options", playlist.options)
					.put("tracks", array);

			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}

		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		// read the app's file; a missing one throws FileNotFoundException
		public void load(Context context, String filename) throws IOException {

			state = LoadState.RUNNING;

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();

			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				// The cancel check runs between 8 KB reads, so a cancelled load returns without an
				// exception, with state CANCELLED and json not replaced.
				for (int count; !isCancelled() && (count = in.read(buffer)) > 0; )
					bytes.write(buffer, 0, count);

				if (isCancelled())
					return;

				json = new JSONObject(bytes.toString("UTF-8"));
				// A file lacking a numeric timestamp fails here and is reported as FAILED, even
				// when its other fields parse.
				timestamp = json.getLong("timestamp");
				state = LoadState.DONE;

			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				// A missing file arrives here as FileNotFoundException, sets FAILED and is
				// rethrown unchanged.
				state = LoadState.FAILED;
				throw e;
			}

		}

		// write the playlist to the app's file, stamped with the time of saving
		public void save(Context context, String filename) throws IOException {

			// json must come from the Playlist constructor or an earlier load.
			state = LoadState.RUNNING;

			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				// The stamp is taken once the file is open and is put into json, so each later
				// save with this loader replaces it.
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				state = LoadState.DONE;

			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			}

		}

	}

	/**
	 * Gives a playlist the tracks listed in four parallel arrays.
	 */
	public static class PlaylistExpander {

		public enum ExpandState {
			PENDING,
			RUNNING,
			DONE,
			CANCELLED
		}

		public volatile ExpandState state = ExpandState.PENDING;

		public String info;
		public String extras;
		public String settings;
		public String options;

		/**
		 * Made through the private constructor, so only id and name are set until expand and
		 * toPlaylist fill in the rest.
		 */
		private final Playlist playlist = new Playlist();

		public PlaylistExpander(String id, String name) {
			playlist.id = id;
			playlist.name = name;
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}

		// one track for each index of the arrays
		public PlaylistExpander expand(
			String[] tracks,
			String[] titles,
			String[] descriptions,
			String[] trackTypes) {

			state = ExpandState.RUNNING;

			// The arrays are indexed together up to tracks.length, so each of the others must be
			// at least that long; e.g. three files need three titles, descriptions and types. A
			// cancel stops adding, and the tracks already added are kept.
			for (int i = 0; i < tracks.length && !isCancelled(); i++) {
				Track track = new Track();
				track.file = tracks[i];
				track.title = titles[i];
				track.description = descriptions[i];
				track.trackType = trackTypes[i];
				playlist.tracks.add(track);
			}

			if (!isCancelled())
				state = ExpandState.DONE;

			return this;
		}

		public Playlist toPlaylist() {
			// The texts are copied at each call, so values set after expand still arrive; the same
			// Playlist is returned every time, and another expand appends to it.
			playlist.info = info;
			playlist.extras = extras;
			playlist.settings = settings;
			playlist.options = options;
			return playlist;
		}

	}

}
