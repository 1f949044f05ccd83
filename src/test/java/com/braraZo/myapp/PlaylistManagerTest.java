/*
 * Runs PlaylistManager commands through the host and reads each result from the broadcasts and
 * from the status stored in SharedPreferences. saveExpandedPlaylist puts a one-track playlist with
 * id "lessons" on disk, and the load, expand and error tests start from that file. only() asserts
 * a single broadcast and clears the list, so every step starts with no broadcasts left over from
 * the one before.
 */
package com.braraZo.myapp;

import static com.braraZo.myapp.AudioCacheServiceTest.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final Class<?> MANAGER = PlaylistManager.class;

	private final AppHost host = new AppHost();

	private Intent command(String action) {
		return new Intent(action, null, host.app, MANAGER);
	}

	/**
	 * Fails unless exactly one broadcast with the given action was recorded, then clears the list
	 * so the next step starts empty.
	 */
	private Intent only(String action) {
		assertEquals(1, host.broadcasts.size());
		Intent intent = host.broadcasts.get(0);
		assertEquals(action, intent.getAction());
		host.broadcasts.clear();
		return intent;
	}

	private void run(Intent intent) {
		host.start(intent);
		host.runUntilQuiet();
	}

	private String status(Intent broadcast) {
		return broadcast.getStringExtra(PlaylistManager.EXTRA_STATUS);
	}

	/**
	 * Sets a one-track playlist as current and saves it, consuming the SAVED broadcast.
	 */
	private void saveExpandedPlaylist(String filename) {
		PlaylistManager.setCurrentPlaylist(
			new Playlist.PlaylistExpander("lessons", "Lessons")
				.expand(new String[] { "a.mp3" }, new String[] { "A" }, new String[] { "" }, new String[] { "audio" })
				.toPlaylist());
		run(command(PlaylistManager.ACTION_SAVE)
			.putExtra(PlaylistManager.EXTRA_FILENAME, filename));
		only(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
	}

	@Test
	public void savedPlaylistLoadsFresh() {
		saveExpandedPlaylist("lessons.json");
		run(PlaylistManager.createLoadIntent(host.app, "lessons.json"));
		Intent loaded = only(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		assertEquals("lessons", loaded.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
		assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));
		Playlist playlist = PlaylistManager.getCurrentPlaylist();
		// The loaded playlist is the same object AudioService plays from.
		assertSame(playlist, AudioService.playlist);
		assertEquals("A", playlist.tracks.get(0).title);
	}

	@Test
	public void loadsThatGiveNoPlaylistSayWhy() throws InterruptedException {
		saveExpandedPlaylist("old.json");
		// Sleeping 5 ms makes the file older than the 1 ms maximum age below, so the load reports
		// STALE.
		Thread.sleep(5);
		run(PlaylistManager.createLoadIntent(host.app, "old.json")
			.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
		assertEquals("STALE", status(only(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED)));

		run(PlaylistManager.createLoadIntent(host.app, "none.json"));
		assertEquals("NOT_FOUND", status(only(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED)));

		// An empty filename gives ERROR_LOADING rather than NOT_FOUND.
		run(PlaylistManager.createLoadIntent(host.app, ""));
		assertEquals("ERROR_LOADING", status(only(PlaylistManager.BROADCAST_ERROR)));

		// The cancel is only queued. run() then drives it together with the load, and the load
		// ends as CANCELLED_LOADING.
		host.start(command(PlaylistManager.ACTION_CANCEL));
		run(PlaylistManager.createLoadIntent(host.app, "old.json"));
		assertEquals("CANCELLED_LOADING", status(only(PlaylistManager.BROADCAST_ERROR)));
	}

	@Test
	public void expandGivesThePlayerTheShippedTracksAndSaves() {
		saveExpandedPlaylist("expand.json");
		// Expands from the shipped resource arrays over the saved playlist and saves to the same
		// file. The expanded playlist keeps the id "lessons".
		run(command(PlaylistManager.ACTION_EXPAND)
			.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
			.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
			.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
			.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
			.putExtra(PlaylistManager.EXTRA_FILENAME, "expand.json")
			.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
		// EXPANDED arrives before SAVED.
		assertEquals(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, host.broadcasts.get(0).getAction());
		assertEquals(PlaylistManager.BROADCAST_PLAYLIST_SAVED, host.broadcasts.get(1).getAction());
		Playlist expanded = PlaylistManager.getCurrentPlaylist();
		assertSame(expanded, AudioService.playlist);
		String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
		assertEquals(titles.length, expanded.tracks.size());
		assertEquals(titles[1], expanded.tracks.get(1).title);
		assertEquals("lessons", expanded.id);

		host.broadcasts.clear();
		run(PlaylistManager.createLoadIntent(host.app, "expand.json"));
		// Reloading the file gives the expanded track count, so the save wrote the expanded
		// playlist.
		assertEquals(titles.length, PlaylistManager.getCurrentPlaylist().tracks.size());
	}

	@Test
	public void saveWithoutFilenameFails() {
		run(command(PlaylistManager.ACTION_SAVE));
		assertEquals("ERROR_SAVING", status(only(PlaylistManager.BROADCAST_ERROR)));
	}

	@Test
	public void busyChecksReadTheStoredStatus() {
		// Each row gives a stored status, then the expected results of isLoadingOrExpanding and
		// isSavingOrExpanding. EXPANDING counts for both, and SAVED counts for neither.
		String[][] cases = { { "LOADING", "true", "false" }, { "SAVING", "false", "true" },
			{ "EXPANDING", "true", "true" }, { "SAVED", "false", "false" } };
		for (String[] c : cases) {
			// The status is written straight into the preferences. commit() is synchronous, so the
			// check below reads the new value.
			host.app.getSharedPreferences("com.braraZo.myapp.Audioplayer_1617407127_f6ddd0e391.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", c[0]).commit();
			// The status string is used as the assertion message, so a failure names the case that
			// failed.
			assertEquals(c[0], Boolean.parseBoolean(c[1]), PlaylistManager.isLoadingOrExpanding(host.app));
			assertEquals(c[0], Boolean.parseBoolean(c[2]), PlaylistManager.isSavingOrExpanding(host.app));
		}
	}
}
