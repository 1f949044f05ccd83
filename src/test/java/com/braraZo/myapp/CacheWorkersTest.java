/*
 * Runs the service's download, save and load workers against a local HTTP server started fresh for
 * each test. The server echoes the request path as the body, sends text/html for ".html" paths and
 * answers 404 for paths starting with "/missing", so each outcome is chosen just by picking a
 * path. Results are checked through recorded broadcasts, through cache files read back with
 * AudioCacheMap.load, and through the static cache registry accessed by name. Some tests queue
 * work and switch caches before running the host, to check which cache file the finished work
 * lands in.
 */
package com.braraZo.myapp;

import static com.braraZo.myapp.AudioCacheServiceTest.command;
import static com.braraZo.myapp.AudioCacheServiceTest.received;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheWorkersTest {

	/**
	 * This literal extra key asks AudioCacheLoader to merge the named file into the current cache
	 * and then delete it; the merge test checks both effects.
	 */
	private static final String MERGE_AND_DELETE = "com.braraZo.myapp.extra.MERGE_AND_DELETE";

	private final AppHost host = new AppHost();
	private final AudioCacheService service = host.bind(AudioCacheService.class);
	private HttpServer server;

	@Before
	public void serve() throws IOException {
		// Port 0 lets the system pick a free port; url() reads the actual port back from the bound
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The body is the path itself, so a download of "/one.mp3" should leave a file
			// containing exactly "/one.mp3".
			byte[] body = path.getBytes();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			// The exact body length is given, so the response is sent with a fixed Content-Length
			// rather than chunked.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stop() {
		// A delay of 0 stops the server at once, so each test's port is released before the next
		// test starts.
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent download(String path) {
		return command(host, AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url(path));
	}

	/**
	 * Collects the status names broadcast for one uri, in the order they arrived.
	 */
	private List<String> statuses(String uri) {
		List<String> result = new ArrayList<>();
		for (Intent intent : received(host, AudioCacheService.BROADCAST_ACTION_STATUS_CHANGE)) {
			if (uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE)))
				result.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
		}
		return result;
	}

	private Intent loader(String filename) {
		return new Intent(host.app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, filename);
	}

	@Test
	public void downloadsEndDownloadedAndSaveTheCurrentCache() throws IOException {
		// Switching to a named file first makes the save that follows the downloads write
		// "current.cache".
		service.switchCache("current.cache", false);
		host.start(download("/one.mp3"));
		host.start(download("/two.mp3"));
		host.runUntilQuiet();
		List<Intent> downloaded = received(host, AudioCacheService.BROADCAST_ACTION_DOWNLOADED);
		assertEquals(2, downloaded.size());
		for (Intent intent : downloaded) {
			String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			byte[] bytes = Files.readAllBytes(Paths.get(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH)));
			assertEquals(uri.substring(uri.lastIndexOf('/')), new String(bytes));
			assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
			assertTrue(service.isCached(uri));
		}
		List<Intent> saved = received(host, AudioCacheService.BROADCAST_ACTION_SAVED);
		// Two downloads lead to a single save of the current cache.
		assertEquals(1, saved.size());
		assertEquals("current.cache", saved.get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		// The file is read back from disk on its own, so the check does not rely on the in-memory
		// map.
		assertTrue(AudioCacheMap.load(host.app, "current.cache").isCached(url("/two.mp3")));
	}

	@Test
	public void refusedDownloadsEndInErrorWithoutFile() {
		// Both a text/html response and a 404 must be refused. The broadcasts are cleared for each
		// path, so get(0) is this path's error.
		for (String path : new String[] { "/page.html", "/missing.mp3" }) {
			host.broadcasts.clear();
			host.start(download(path));
			host.runUntilQuiet();
			Intent error = received(host, AudioCacheService.BROADCAST_ACTION_ERROR).get(0);
			assertNotNull(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
			assertEquals("ERROR", service.getItem(url(path)).status.name());
			// A refused download leaves no file at the item's path.
			assertFalse(Files.exists(Paths.get(service.getItemPath(url(path)))));
		}
	}

	@Test
	public void autoplayIntentIsSentOnDownloaded() {
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		host.start(download("/play.mp3")
			.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
			.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play));
		host.runUntilQuiet();
		// The pending intent's broadcast is read from the shadow application, not from
		// host.broadcasts.
		assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void savedCacheLoadsBack() throws IOException {
		AudioCacheMap saved = service.currentCache;
		// Status and slot 4 are set so the save and load round trip can be checked field by field.
		service.setItemStatus("http://127.0.0.1/x.mp3", CacheItem.Status.QUEUED);
		service.setItemSlot("http://127.0.0.1/x.mp3", 4);
		host.start(command(host, AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "round.cache"));
		host.start(command(host, AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "round.cache"));
		// the load waits for the save to end
		Intent saver = shadowOf(host.app).getNextStartedService();
		assertNull(shadowOf(host.app).peekNextStartedService());
		host.start(saver);
		host.runUntilQuiet();
		assertEquals(1, received(host, AudioCacheService.BROADCAST_ACTION_LOADED).size());
		AudioCacheMap loaded = AudioCacheService.getCache("round.cache");
		// The load installs a new map, registers it under the filename and records that filename
		// as current.
		assertNotSame(saved, loaded);
		assertSame(loaded, service.currentCache);
		assertEquals("round.cache", service.currentFilename);
		assertEquals(4, loaded.getItem("http://127.0.0.1/x.mp3").slot);
		assertEquals(CacheItem.Status.QUEUED, loaded.getItem("http://127.0.0.1/x.mp3").status);
	}

	@Test
	public void switchingToAFileLoadsItAndMergesUnsavedItems() {
		service.setItemStatus("http://127.0.0.1/saved.mp3", CacheItem.Status.READY);
		host.start(command(host, AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "switch.cache"));
		host.runUntilQuiet();
		// With null registered under the name, the switch below is expected to load the file, and
		// the single LOADED broadcast checks that it did.
		AudioCacheService.registerCache("switch.cache", null);

		service.switchCache("switch.cache", false);
		// This item is added right after the switch, before the load has run. It must survive the
		// merge alongside the saved item.
		service.setItemStatus("http://127.0.0.1/unsaved.mp3", CacheItem.Status.QUEUED);
		host.runUntilQuiet();
		assertEquals(1, received(host, AudioCacheService.BROADCAST_ACTION_LOADED).size());
		assertTrue(service.hasItem("http://127.0.0.1/saved.mp3"));
		assertTrue(service.hasItem("http://127.0.0.1/unsaved.mp3"));
		assertEquals(AudioCacheService.getCache("switch.cache"), service.currentCache);
	}

	@Test
	public void mergeLoadFoldsTheFileInOrMarksItNotFound() {
		// Merging a file that does not exist records a "notfound_" plus filename flag in the
		// "AudioCacheService" preferences.
		host.start(loader("gone.cache").putExtra(MERGE_AND_DELETE, true));
		host.runUntilQuiet();
		assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_gone.cache", false));

		service.setItemStatus("http://127.0.0.1/other.mp3", CacheItem.Status.READY);
		host.start(command(host, AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "other.cache"));
		host.runUntilQuiet();
		// "main.cache" has never been saved, so after the switch the item from "other.cache" is
		// absent until the merge below.
		service.switchCache("main.cache", false);
		host.runUntilQuiet();
		assertFalse(service.hasItem("http://127.0.0.1/other.mp3"));

		host.start(loader("other.cache").putExtra(MERGE_AND_DELETE, true));
		host.runUntilQuiet();
		assertTrue(service.hasItem("http://127.0.0.1/other.mp3"));
		// After the merge, the item is present and the source file is gone. The LOADED broadcast
		// names the merged file, not the current one.
		assertFalse(host.app.getFileStreamPath("other.cache").exists());
		assertEquals("other.cache", received(host, AudioCacheService.BROADCAST_ACTION_LOADED).get(0)
			.getStringExtra(AudioCacheService.EXTRA_FILENAME));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
		service.switchCache("first.cache", false);
		// The download is queued while "first.cache" is current, then the cache is switched before
		// anything runs. The result must be recorded in "first.cache" on disk and not in the new
		// current cache.
		assertTrue(service.queueDownload(url("/later.mp3")));
		service.switchCache("second.cache", false);
		host.runUntilQuiet();
		AudioCacheMap first = AudioCacheMap.load(host.app, "first.cache");
		assertTrue(first.isCached(url("/later.mp3")));
		assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(url("/later.mp3")).status);
		assertFalse(service.hasItem(url("/later.mp3")));
		assertEquals(1, received(host, AudioCacheService.BROADCAST_ACTION_DOWNLOADED).size());
	}
}
