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

	private static final Class<?> MANAGER = Audioplayer_1617407127_f6ddd0e391_PlaylistManager.class;

	private final AppHost host = new AppHost();

	private Intent command(String action) {
		return new Intent(action, null, host.app, MANAGER);
	}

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
		return broadcast.getStringExtra(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.EXTRA_STATUS);
	}

	private void saveExpandedPlaylist(String filename) {
		Audioplayer_1617407127_f6ddd0e391_PlaylistManager.setCurrentPlaylist(
			new Playlist.PlaylistExpander("lessons", "Lessons")
				.expand(new String[] { "a.mp3" }, new String[] { "A" }, new String[] { "" }, new String[] { "audio" })
				.toPlaylist());
		run(command(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.ACTION_SAVE)
			.putExtra(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.EXTRA_FILENAME, filename));
		only(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
	}

	@Test
	public void savedPlaylistLoadsFresh() {
		saveExpandedPlaylist("lessons.json");
		run(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.createLoadIntent(host.app, "lessons.json"));
		Intent loaded = only(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		assertEquals("lessons", loaded.getStringExtra(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.EXTRA_PLAYLIST_ID));
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1617407127_f6ddd0e391_PlaylistManager.readStatus(host.app));
		Playlist playlist = Audioplayer_1617407127_f6ddd0e391_PlaylistManager.getCurrentPlaylist();
		assertSame(playlist, AudioService.playlist);
		assertEquals("A", playlist.tracks.get(0).title);
	}

	@Test
	public void loadsThatGiveNoPlaylistSayWhy() throws InterruptedException {
		saveExpandedPlaylist("old.json");
		Thread.sleep(5);
		run(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.createLoadIntent(host.app, "old.json")
			.putExtra(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
		assertEquals("STALE", status(only(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED)));

		run(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.createLoadIntent(host.app, "none.json"));
		assertEquals("NOT_FOUND", status(only(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED)));

		run(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.createLoadIntent(host.app, ""));
		assertEquals("ERROR_LOADING", status(only(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.BROADCAST_ERROR)));

		host.start(command(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.ACTION_CANCEL));
		run(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.createLoadIntent(host.app, "old.json"));
		assertEquals("CANCELLED_LOADING", status(only(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.BROADCAST_ERROR)));
	}

	@Test
	public void expandGivesThePlayerTheShippedTracksAndSaves() {
		saveExpandedPlaylist("expand.json");
		run(command(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.ACTION_EXPAND)
			.putExtra(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
			.putExtra(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
			.putExtra(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
			.putExtra(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
			.putExtra(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.EXTRA_FILENAME, "expand.json")
			.putExtra(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
		assertEquals(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, host.broadcasts.get(0).getAction());
		assertEquals(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.BROADCAST_PLAYLIST_SAVED, host.broadcasts.get(1).getAction());
		Playlist expanded = Audioplayer_1617407127_f6ddd0e391_PlaylistManager.getCurrentPlaylist();
		assertSame(expanded, AudioService.playlist);
		String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
		assertEquals(titles.length, expanded.tracks.size());
		assertEquals(titles[1], expanded.tracks.get(1).title);
		assertEquals("lessons", expanded.id);

		host.broadcasts.clear();
		run(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.createLoadIntent(host.app, "expand.json"));
		assertEquals(titles.length, Audioplayer_1617407127_f6ddd0e391_PlaylistManager.getCurrentPlaylist().tracks.size());
	}

	@Test
	public void saveWithoutFilenameFails() {
		run(command(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.ACTION_SAVE));
		assertEquals("ERROR_SAVING", status(only(Audioplayer_1617407127_f6ddd0e391_PlaylistManager.BROADCAST_ERROR)));
	}

	@Test
	public void busyChecksReadTheStoredStatus() {
		String[][] cases = { { "LOADING", "true", "false" }, { "SAVING", "false", "true" },
			{ "EXPANDING", "true", "true" }, { "SAVED", "false", "false" } };
		for (String[] c : cases) {
			host.app.getSharedPreferences("com.braraZo.myapp.Audioplayer_1617407127_f6ddd0e391.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", c[0]).commit();
			assertEquals(c[0], Boolean.parseBoolean(c[1]), Audioplayer_1617407127_f6ddd0e391_PlaylistManager.isLoadingOrExpanding(host.app));
			assertEquals(c[0], Boolean.parseBoolean(c[2]), Audioplayer_1617407127_f6ddd0e391_PlaylistManager.isSavingOrExpanding(host.app));
		}
	}
}
