/*
 * Drives the audio cache service inside a Robolectric host. Commands go in as intents started on
 * the host, the host is run until quiet, and outcomes are read from the broadcasts the host
 * recorded, from files in app storage and from the service's item map. JUnit builds a new instance
 * for each test, so each test gets its own host and bound service. cachedItem builds a downloaded
 * item backed by a real one-byte file, so cache hits, eviction and deletion can be checked on
 * disk. The two static helpers are reused by the other test classes.
 */
package com.braraZo.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private final AppHost host = new AppHost();
	private final AudioCacheService service = host.bind(AudioCacheService.class);

	/**
	 * Keeps only the recorded broadcasts with the given action, in arrival order. When none match,
	 * the list is empty, so a caller's get(0) throws if the broadcast never came.
	 */
	static List<Intent> received(AppHost host, String action) {
		List<Intent> result = new ArrayList<>();
		for (Intent intent : host.broadcasts) {
			if (action.equals(intent.getAction()))
				result.add(intent);
		}
		return result;
	}

	/**
	 * Builds an explicit intent aimed at AudioCacheService that carries one string extra; callers
	 * chain further extras onto the returned intent.
	 */
	static Intent command(AppHost host, String action, String key, String value) {
		return new Intent(action, null, host.app, AudioCacheService.class).putExtra(key, value);
	}

	// an item of the current cache that is cached in a file holding one byte
	private File cachedItem(String uri) throws IOException {
		// Status, filename and flag are all set before getItemPath is read, so the file is written
		// at the name the cache assigned to this uri.
		service.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
		service.currentCache.setItemFilename(uri, service.currentCache.createItemFilename(uri));
		service.setItemFlag(uri, true);
		File file = new File(service.getItemPath(uri));
		// The cache directory may not exist yet in fresh app storage, so it is created before the
		// file is opened.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(1);
		}
		return file;
	}

	@Test
	public void statusChangeIsBroadcastAndMarksTheCacheChanged() {
		// This save is asked to run only if the cache changed. On the first run nothing has
		// changed yet, so no SAVED broadcast may appear.
		Intent saveIfChanged = command(host, AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "changed.cache")
			.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
		host.start(saveIfChanged);
		host.runUntilQuiet();
		assertTrue(received(host, AudioCacheService.BROADCAST_ACTION_SAVED).isEmpty());

		// A status change must both broadcast and mark the cache changed, so that the same save
		// command then writes the file.
		service.setItemStatus("http://127.0.0.1/a.mp3", CacheItem.Status.QUEUED);
		host.runUntilQuiet();
		Intent change = received(host, AudioCacheService.BROADCAST_ACTION_STATUS_CHANGE).get(0);
		assertEquals("QUEUED", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
		assertEquals("http://127.0.0.1/a.mp3", change.getStringExtra(AudioCacheService.EXTRA_FILE));

		host.start(saveIfChanged);
		host.runUntilQuiet();
		// Over the whole test, exactly one save happened: the second one.
		assertEquals(1, received(host, AudioCacheService.BROADCAST_ACTION_SAVED).size());
		assertTrue(host.app.getFileStreamPath("changed.cache").exists());
	}

	@Test
	public void cachedItemIsReportedWithoutDownloadOrForegroundCount() throws IOException {
		File file = cachedItem("http://127.0.0.1/b.mp3");
		host.start(command(host, AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, "http://127.0.0.1/b.mp3"));
		host.runUntilQuiet();
		Intent reported = received(host, AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE).get(0);
		assertEquals(file.getPath(), reported.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertTrue(received(host, AudioCacheService.BROADCAST_ACTION_DOWNLOADING).isEmpty());
		// A hit that is already in the cache is answered without ever putting the service in the
		// foreground.
		assertNull(shadowOf(service).getLastForegroundNotification());
		// An empty uri is refused with false, and it also leaves no foreground notification.
		assertFalse(service.download("", false, false, null));
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void addingPastCapacityDeletesTheEldestFile() throws IOException {
		File eldest = cachedItem("http://127.0.0.1/eldest.mp3");
		// Adding defaultCacheSize new items after the eldest one makes N+1 items for a capacity of
		// N, so exactly the eldest is evicted. Its file is deleted, and the DELETED broadcast
		// names its uri and path.
		for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++)
			service.setItemStatus("http://127.0.0.1/" + i + ".mp3", CacheItem.Status.QUEUED);
		host.runUntilQuiet();
		assertFalse(eldest.exists());
		assertFalse(service.hasItem("http://127.0.0.1/eldest.mp3"));
		Intent deleted = received(host, AudioCacheService.BROADCAST_ACTION_DELETED).get(0);
		assertEquals("http://127.0.0.1/eldest.mp3", deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(eldest.getPath(), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
	}

	@Test
	public void deleteCacheRemovesTheFileOfACachedItemOnly() throws IOException {
		File file = cachedItem("http://127.0.0.1/c.mp3");
		// An unknown uri is reported as false and is not treated as a deletion.
		assertFalse(service.deleteCache("http://127.0.0.1/unknown.mp3"));
		host.start(command(host, AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, "http://127.0.0.1/c.mp3"));
		host.runUntilQuiet();
		assertFalse(file.exists());
		assertFalse(service.isCached("http://127.0.0.1/c.mp3"));
		assertEquals(1, received(host, AudioCacheService.BROADCAST_ACTION_DELETED).size());
	}

	@Test
	public void createItemFilenameKeepsNamesApart() {
		AudioCacheMap cache = service.currentCache;
		// The name comes from the last path segment with the query dropped: ".../one/song.mp3?x=1"
		// gives "song.mp3".
		String first = cache.createItemFilename("http://127.0.0.1/one/song.mp3?x=1");
		assertEquals("song.mp3", first);
		cache.setItemFilename("http://127.0.0.1/one/song.mp3?x=1", first);
		// Once a name is recorded for a uri, asking again for that uri returns the same name. A
		// different uri with the same last segment must get a different name.
		assertEquals(first, cache.createItemFilename("http://127.0.0.1/one/song.mp3?x=1"));
		assertFalse(first.equals(cache.createItemFilename("http://127.0.0.1/two/song.mp3")));
	}
}
