/*
 * Tests AudioCacheService through AndroidHost, with a local HttpServer on a free port serving a
 * few fixed paths. Each test gets a new host and a newly started service, drives it with intents
 * or calls on the bound service, and checks broadcasts, index entries and files on disk.
 * Downloads, saves and loads finish on worker services, so the tests wait with runUntil on
 * broadcast counts or on status instead of asserting right away.
 */
package com.sysatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AudioCacheService driven as the app's other components drive it, with
 * AndroidHost playing Android and files served from this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every broadcast that the service sends.
	 */
	static final String B = "com.sysatec.AudioCache.broadcast.";
	static HttpServer server;
	static String base;
	/**
	 * Volatile because the server thread writes it and the test thread reads it.
	 */
	static volatile String accept;

	AndroidHost host;
	AudioCacheService service;

	@BeforeClass
	public static void serve() throws IOException {
		// Port 0 lets the system pick a free port; base is built from the actual port once the
		// server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			accept = exchange.getRequestHeaders().getFirst("Accept");
			// Only these four paths are found; any other path, such as /missing.mp3, gets a 404
			// with an empty body.
			boolean found = path.matches("/(a\\.mp3|b\\.ogg|page\\.mp3|slow\\.mp3)");
			// /page.mp3 is served as text/html even though its name ends in .mp3, so the
			// downloader's content-type check can reject it.
			exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of 0 makes HttpServer send the body chunked, without a Content-Length.
			exchange.sendResponseHeaders(found ? 200 : 404, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				// The slow file comes in 1 KiB pieces, 50 ms apart, for 10 seconds at most.
				for (int i = 0; found && i < (path.startsWith("/slow") ? 200 : 1); i++) {
					// Each body is the path followed by a space, so a downloaded /a.mp3 contains
					// exactly "/a.mp3 ".
					out.write((path + " ").repeat(path.startsWith("/slow") ? 100 : 1).getBytes());
					out.flush();
					if (path.startsWith("/slow")) Thread.sleep(50);
				}
			}
			catch (IOException | InterruptedException e) {
				// The client went away.
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void shutdown() {
		server.stop(0);
	}

	@Before
	public void start() {
		host = new AndroidHost();
		// Each test uses a new host, so broadcasts and started services from earlier tests are not
		// seen.
		service = host.start();
	}

	Intent action(String name, String fromUri) {
		return new Intent("com.sysatec.AudioCache.action." + name).putExtra("com.sysatec.extra.FROM_URI", fromUri);
	}

	int count(String action) {
		int n = 0;
		for (Intent intent : host.broadcasts) {
			if (intent.getAction().equals(action)) n++;
		}
		return n;
	}

	/** Downloads through the bound service and waits for the DOWNLOADED broadcast. */
	String download(String fromUri) {
		// The count is taken before the call, so DOWNLOADED broadcasts from earlier downloads do
		// not end the wait.
		int done = count(B + "DOWNLOADED");
		assertTrue(host.bind().download(fromUri, false, false));
		assertTrue(host.runUntil(() -> count(B + "DOWNLOADED") > done));
		return service.getFilePath(fromUri);
	}

	@Test
	public void startRegistersReceiversAndBindHandsOutTheService() {
		assertEquals(service, host.bind());
		int receivers = 0;
		// The host's own broadcast recorder is an anonymous class, so only the service's named
		// receiver classes are counted.
		for (Object wrapper : shadowOf(host.app).getRegisteredReceivers()) {
			if (wrapper.toString().contains("Receiver@")) receivers++;
		}
		assertEquals(3, receivers);
		// An intent with no action goes to the service that is already running, and bind still
		// returns the same instance.
		host.send(new Intent());
		assertEquals(service, host.bind());
	}

	@Test
	public void setItemSetsLengthAndStatusOnlyWithAUri() {
		// STATUS is passed as the enum name.
		host.send(action("SET_ITEM", "u").putExtra("com.sysatec.extra.LENGTH", 42).putExtra("com.sysatec.extra.STATUS", "READY"));
		assertEquals(42, service.getItem("u").length);
		assertEquals(CacheStatus.READY, service.getStatus("u"));
		int changes = count(B + "STATUS_CHANGE");
		// Without FROM_URI the intent changes nothing: there is no status broadcast and the length
		// stays 42.
		host.send(new Intent("com.sysatec.AudioCache.action.SET_ITEM").putExtra("com.sysatec.extra.LENGTH", 7));
		assertEquals(changes, count(B + "STATUS_CHANGE"));
		assertEquals(42, service.getItem("u").length);
	}

	@Test
	public void boundCallsReadAndEditTheIndex() {
		AudioCacheService bound = host.bind();
		assertFalse(bound.contains("u"));
		assertEquals(CacheStatus.NONE, bound.getStatus("u"));
		assertEquals("", bound.getFileUri("u"));
		String path = bound.makeFileName("http://host/music/song.mp3?x=1");
		assertTrue(path.startsWith(bound.getCachePath()) && path.endsWith(".mp3") && !new File(path).exists());
		// Two calls for the same uri give different paths because each draws a new UUID.
		assertNotEquals(path, bound.makeFileName("http://host/music/song.mp3?x=1"));
		bound.setPath("u", path);
		assertTrue(bound.contains("u"));
		// Setting a path creates the entry but does not make it cached.
		assertFalse(bound.isCached("u"));
		bound.setDownloaded("u", true);
		bound.setLength("u", 5);
		// setItemState replaces the length 5 that was set just before with 9.
		bound.setItemState("u", 9, CacheStatus.READY);
		assertTrue(bound.isCached("u"));
		assertEquals(path, bound.getFilePath("u"));
		assertEquals("file://" + path, bound.getFileUri("u"));
		assertEquals(9, bound.getItem("u").length);
		assertEquals(CacheStatus.READY, bound.getItem("u").status);
	}

	@Test
	public void everyStatusIsBroadcastAndGivenToTheListener() {
		List<String> heard = new ArrayList<String>();
		host.bind().setListener((fromUri, status) -> heard.add(fromUri + " " + status));
		host.bind().setStatus("u", CacheStatus.QUEUED);
		// Idling the main looper delivers the STATUS_CHANGE broadcast to the host's recorder.
		host.runUntil(() -> true);
		Intent change = host.last(B + "STATUS_CHANGE");
		assertEquals("QUEUED", change.getStringExtra("com.sysatec.extra.STATUS"));
		assertEquals("u", change.getStringExtra("com.sysatec.extra.FILE"));
		// The listener hears the status exactly once.
		assertEquals(List.of("u QUEUED"), heard);
	}

	@Test
	public void downloadFetchesOnceUnlessOverwriteAndSkipsAnEmptyUri() throws IOException {
		String a = base + "/a.mp3";
		host.send(action("DOWNLOAD", a).putExtra("com.sysatec.extra.AUTOPLAY", true));
		Intent downloaded = host.await(B + "DOWNLOADED");
		assertEquals(a, downloaded.getStringExtra("com.sysatec.extra.FROM_URI"));
		// AUTOPLAY is carried from the request through to the DOWNLOADED broadcast.
		assertTrue(downloaded.getBooleanExtra("com.sysatec.extra.AUTOPLAY", false));
		String pathA = downloaded.getStringExtra("com.sysatec.extra.TO_PATH");
		assertEquals("/a.mp3 ", new String(Files.readAllBytes(new File(pathA).toPath())));
		// The service's request sends this Accept header to the server.
		assertEquals("audio/*", accept);
		assertEquals(pathA, host.last(B + "DOWNLOADING").getStringExtra("com.sysatec.extra.TO_PATH"));
		assertTrue(service.isCached(a));
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(a));

		String pathB = download(base + "/b.ogg");
		assertTrue(pathB.endsWith(".ogg") && new File(pathB).exists());
		assertNotEquals(pathA, pathB);

		// The uri is already downloaded, so the answer is ALREADY_IN_CACHE with status READY and
		// no new fetch; DOWNLOADED stays at 2, one for a and one for b.
		host.send(action("DOWNLOAD", a));
		assertEquals(a, host.last(B + "ALREADY_IN_CACHE").getStringExtra("com.sysatec.extra.FROM_URI"));
		assertEquals(CacheStatus.READY, service.getStatus(a));
		assertEquals(2, count(B + "DOWNLOADED"));
		// With OVERWRITE the same uri is fetched again, which gives the third DOWNLOADED.
		host.send(action("DOWNLOAD", a).putExtra("com.sysatec.extra.OVERWRITE", true));
		assertTrue(host.runUntil(() -> count(B + "DOWNLOADED") == 3));

		// An empty uri is refused before any worker service is started.
		assertFalse(service.download("", false, false));
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void refusedDownloadsEndInErrorForTheUriAndKeepNoFile() {
		// Two ways a download is refused: a content type of text/html, and an HTTP 404.
		for (String name : new String[] {"/page.mp3", "/missing.mp3"}) {
			String uri = base + name;
			int errors = count(B + "ERROR");
			host.send(action("DOWNLOAD", uri));
			assertTrue(host.runUntil(() -> count(B + "ERROR") > errors));
			Intent error = host.last(B + "ERROR");
			assertEquals(uri, error.getStringExtra("com.sysatec.extra.FILE"));
			// The message names the content type for the page and the status code for the missing
			// file.
			assertTrue(error.getStringExtra("com.sysatec.extra.ERROR_MESSAGE").contains(name.equals("/page.mp3") ? "text/html" : "404"));
			assertEquals(CacheStatus.ERROR, service.getStatus(uri));
			// Neither the target file nor the part file is left on disk.
			assertFalse(new File(service.getFilePath(uri)).exists());
			assertFalse(new File(service.getFilePath(uri) + ".part").exists());
		}
	}

	@Test
	public void cancelStopsARunningDownloadAndLeavesNoFile() {
		String uri = base + "/slow.mp3";
		host.send(action("DOWNLOAD", uri));
		// Waiting for DOWNLOADING makes the cancel reach a fetch that is running; the slow file
		// takes up to 10 seconds.
		host.await(B + "DOWNLOADING");
		host.bind().cancelDownload(uri);
		assertTrue(host.runUntil(() -> service.getStatus(uri) == CacheStatus.CANCELLED));
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertFalse(new File(service.getFilePath(uri) + ".part").exists());
		assertFalse(service.isCached(uri));
	}

	@Test
	public void deleteRemovesEachFileAndKeepsTheEntry() {
		for (String name : new String[] {"/a.mp3", "/b.ogg"}) {
			String uri = base + name;
			String path = download(uri);
			int deleted = count(B + "DELETED");
			host.send(action("DELETE", uri));
			// Deletion runs on an AsyncTask, so the test waits for the DELETED broadcast.
			assertTrue(host.runUntil(() -> count(B + "DELETED") > deleted));
			assertEquals(path, host.last(B + "DELETED").getStringExtra("com.sysatec.extra.TO_PATH"));
			assertEquals(uri, host.last(B + "DELETED").getStringExtra("com.sysatec.extra.FROM_URI"));
			assertFalse(new File(path).exists());
			assertFalse(service.isCached(uri));
			assertTrue(service.contains(uri));
			assertEquals(CacheStatus.READY, service.getStatus(uri));
		}
		int broadcasts = host.broadcasts.size();
		// A uri the index does not know is refused at once, and nothing is broadcast.
		assertFalse(service.deleteCachedFile(base + "/never.mp3"));
		host.runUntil(() -> true);
		assertEquals(broadcasts, host.broadcasts.size());
	}

	/** Gives the service two entries, one of them downloaded. */
	void fill(AudioCacheService store) {
		// u1 is a complete downloaded entry; u2 is set only through setItemState, so it has no
		// path and is not downloaded.
		store.setPath("u1", "/music/1.mp3");
		store.setDownloaded("u1", true);
		store.setStatus("u1", CacheStatus.DOWNLOADED);
		store.setItemState("u2", 3, CacheStatus.QUEUED);
	}

	@Test
	public void savedIndexLoadsInANewServiceAndGarbageLeavesItInPlace() throws IOException {
		fill(service);
		host.send(new Intent("com.sysatec.AudioCache.action.SAVE_CACHE"));
		// With no FILENAME extra the index is saved to this default file.
		assertEquals("com.sysatec_cache.dat", host.await(B + "SAVED").getStringExtra("com.sysatec.extra.FILENAME"));
		host.stop();

		// The new instance starts with an empty index until LOAD_CACHE is handled.
		service = host.start();
		assertFalse(service.contains("u1"));
		host.send(new Intent("com.sysatec.AudioCache.action.LOAD_CACHE"));
		host.await(B + "LOADED");
		assertTrue(service.isCached("u1"));
		assertEquals("/music/1.mp3", service.getFilePath("u1"));
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus("u1"));
		assertEquals(CacheStatus.QUEUED, service.getStatus("u2"));
		assertEquals(3, service.getItem("u2").length);

		try (FileOutputStream out = host.app.openFileOutput("garbage.dat", 0)) {
			// These bytes were not written by a Parcel, so the loader answers ERROR.
			out.write("not an audio cache index".getBytes());
		}
		host.send(new Intent("com.sysatec.AudioCache.action.LOAD_CACHE").putExtra("com.sysatec.extra.FILENAME", "garbage.dat"));
		// The generic error carries an empty FILE extra, and the index loaded before is kept.
		assertEquals("", host.await(B + "ERROR").getStringExtra("com.sysatec.extra.FILE"));
		assertTrue(service.isCached("u1"));
	}

	@Test
	public void requestLoadSavesTheCurrentFileBeforeSwitching() {
		AudioCacheService bound = host.bind();
		// first.dat does not exist yet, so it loads as an empty index.
		bound.requestLoad("first.dat");
		host.await(B + "LOADED");
		fill(bound);
		// Switching files first saves the current index to first.dat, then loads second.dat.
		bound.requestLoad("second.dat");
		assertTrue(host.runUntil(() -> count(B + "LOADED") == 2));
		assertEquals("first.dat", host.last(B + "SAVED").getStringExtra("com.sysatec.extra.FILENAME"));
		// second.dat does not exist, so the index after the switch is empty.
		assertFalse(bound.contains("u1"));
		// Loading first.dat again brings back the u1 entry that was saved during the switch.
		bound.requestLoad("first.dat");
		assertTrue(host.runUntil(() -> count(B + "LOADED") == 3));
		assertTrue(bound.isCached("u1"));
		// The loaded index still reports its statuses.
		bound.setStatus("u1", CacheStatus.READY);
		host.runUntil(() -> true);
		// The status change is broadcast, so the reloaded index has a listener.
		assertEquals("READY", host.last(B + "STATUS_CHANGE").getStringExtra("com.sysatec.extra.STATUS"));
	}

	@Test
	public void destroySavesTheLoadedFile() {
		host.send(new Intent("com.sysatec.AudioCache.action.LOAD_CACHE").putExtra("com.sysatec.extra.FILENAME", "kept.dat"));
		host.await(B + "LOADED");
		fill(service);
		host.stop();
		// The save from destroy is awaited by the saver's own reply because no service receiver is
		// left to rebroadcast it.
		assertEquals("kept.dat", host.await("com.sysatec.AudioCacheSaver.broadcast.SAVED").getStringExtra("com.sysatec.extra.FILENAME"));

		// Old broadcasts are cleared so that the await below sees only the new LOADED.
		host.broadcasts.clear();
		service = host.start();
		host.send(new Intent("com.sysatec.AudioCache.action.LOAD_CACHE").putExtra("com.sysatec.extra.FILENAME", "kept.dat"));
		host.await(B + "LOADED");
		// The index saved when the service was destroyed loads in the new one.
		assertTrue(service.isCached("u1"));
	}
}
