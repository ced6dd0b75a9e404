/*
 * Tests the jobs of AudioCacheService by starting it with intents through AudioCacheHost, which
 * delivers each start, runs the main looper and keeps every broadcast, and by calling the bound
 * service directly. A local HttpServer serves bodies built from the request path, so cached files
 * can be compared byte for byte with body(path). Before each test the service is started with
 * ACTION_START and bound; after it the held-back slow answer is released and the server stopped.
 * Most checks first take a broadcast count with settled(), then look only at what came after it
 * through sent().
 */
package com.belnetor.aghani_maghribia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of AudioCacheService, run through AudioCacheHost as Android runs them, against an HTTP
 * server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix of every action and extra name; sent() strips it to make short labels such as
	 * "AudioCache SAVED".
	 */
	private static final String P = AudioCacheService.PACKAGE;

	/**
	 * JUnit makes a new instance for each test, so each test gets its own host and broadcast list.
	 */
	private final AudioCacheHost host = new AudioCacheHost();
	/**
	 * Holds back the second half of /slow until the cancel test releases it; stopServer counts it
	 * down as well, so no handler is left waiting.
	 */
	private final CountDownLatch slowRest = new CountDownLatch(1);
	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void startAndBind() throws IOException
	{
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
		// Starting first means bind finds the running instance and hands over that same one, which
		// bindingHandsTheCallerTheRunningService checks.
		host.start(new Intent(host.app, AudioCacheService.class).setAction(AudioCacheService.ACTION_START));
		host.bind(AudioCacheService.class, new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				// This runs inside host.bind, so service is set before any test method starts.
				service = ((ServiceBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		});
	}

	@After
	public void stopServer()
	{
		// Releases a /slow handler that is still waiting, so that stopping the server does not
		// leave it blocked for up to 30 seconds.
		slowRest.countDown();
		server.stop(0);
	}

	/**
	 * /missing answers 404, /page answers text/html, /slow sends half and waits for slowRest.
	 */
	private void serve(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		byte[] body = body(path);
		// Every answer, a 404 included, gets a content type; only /page is text/html, which
		// downloadBranches expects to end as an error.
		exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
		if (path.startsWith("/missing"))
			exchange.sendResponseHeaders(404, -1);
		else
		{
			boolean slow = path.startsWith("/slow");
			// /slow announces twice the length of its first write, so the client sees an
			// unfinished body until slowRest lets the second half through.
			exchange.sendResponseHeaders(200, slow ? 2 * body.length : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			if (slow)
			{
				// The flush makes the first half reach the client, so its download is under way
				// while the handler waits.
				out.flush();
				try
				{
					slowRest.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException e)
				{
					throw new IOException(e);
				}
				out.write(body);
			}
		}
		exchange.close();
	}

	private static byte[] body(String path)
	{
		// Repeating the text 2000 times makes the body bigger than one 8192-byte read buffer:
		// "audio of /a.mp3" is 15 bytes, so 30000 bytes, which takes at least four reads.
		return ("audio of " + path).repeat(2000).getBytes(StandardCharsets.UTF_8);
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent action(String action, String extra, String value)
	{
		// Any extra name fits here; the save and load tests pass EXTRA_FILENAME, the others
		// EXTRA_FROM_URI.
		return new Intent(host.app, AudioCacheService.class).setAction(action).putExtra(extra, value);
	}

	private void download(String url)
	{
		// host.start returns only once the download and all it set off have finished, so the file
		// and status can be checked right after.
		host.start(action(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url));
	}

	/**
	 * The count of broadcasts once all that was sent so far has arrived.
	 */
	private int settled()
	{
		// runUntil(null) waits until only AudioCacheService runs and no worker is busy, so the
		// count includes every broadcast sent so far.
		host.runUntil(null);
		return host.broadcasts.size();
	}

	/**
	 * The broadcasts since the given count, each as its short action, then the value of the extra.
	 */
	private List<String> sent(int since, String extra)
	{
		List<String> sent = new ArrayList<String>();
		for (Intent intent : host.broadcasts.subList(since, host.broadcasts.size()))
			sent.add(intent.getAction().replace(P + ".", "").replace(".broadcast.", " ") + " " + intent.getStringExtra(P + ".extra." + extra));
		return sent;
	}

	@Test
	public void bindingHandsTheCallerTheRunningService()
	{
		assertSame(host.running(AudioCacheService.class), service);
		// AudioCacheApplication puts the cache folder in an "audio" folder under getCacheDir().
		assertTrue(service.getCachePath().startsWith(host.app.getCacheDir().getPath()));
	}

	@Test
	public void entriesKeepWhatIsSetAndReportStatusChanges()
	{
		List<String> heard = new ArrayList<String>();
		service.setListener((fileUri, status) -> heard.add(fileUri + " " + status));
		// Taking the count first keeps broadcasts from setup out of the check.
		int since = settled();
		service.setStatus("http://a", DownloadStatus.QUEUED);
		service.setStatus("http://b", DownloadStatus.READY);
		// setPath and setCached change no status, so they add nothing to heard or to the
		// broadcasts.
		service.setPath("http://a", "/x/a.mp3");
		service.setCached("http://a", true);
		host.runUntil(null);

		assertEquals(List.of("http://a QUEUED", "http://b READY"), heard);
		assertEquals(List.of("AudioCache STATUS_CHANGE http://a", "AudioCache STATUS_CHANGE http://b"), sent(since, "FILE"));
		assertEquals(List.of("AudioCache STATUS_CHANGE QUEUED", "AudioCache STATUS_CHANGE READY"), sent(since, "STATUS"));
		assertTrue(service.contains("http://a") && service.isCached("http://a"));
		// getFileName is the last name in the stored path: /x/a.mp3 gives a.mp3.
		assertEquals("a.mp3", service.getFileName("http://a"));

		// Asking about an unknown URL returns CacheItem.empty() defaults without adding an entry,
		// so contains stays false.
		assertFalse(service.contains("http://unknown") || service.isCached("http://unknown"));
		assertEquals(DownloadStatus.NONE, service.getStatus("http://unknown"));
		assertEquals("", service.getPath("http://unknown"));
		assertEquals(0, service.getItem("http://unknown").progress);
		// generatePath only names a file: two calls get different UUID prefixes, and no file is
		// made and no entry is stored.
		String path = service.generatePath("http://a/song.mp3");
		assertEquals(service.getCachePath(), new File(path).getParent());
		assertTrue(!path.equals(service.generatePath("http://a/song.mp3")) && !new File(path).exists());

		// The status travels as the enum name string; progress travels as an int.
		host.start(action(AudioCacheService.ACTION_SET_ITEM, AudioCacheService.EXTRA_FROM_URI, "http://a")
				.putExtra(AudioCacheService.EXTRA_PROGRESS, 40).putExtra(AudioCacheService.EXTRA_STATUS, "DOWNLOADING"));
		assertEquals(40, service.getItem("http://a").progress);
		assertEquals(DownloadStatus.DOWNLOADING, service.getStatus("http://a"));
	}

	@Test
	public void storeComesBackFromAParcel()
	{
		AudioCacheMap map = new AudioCacheMap();
		map.setPath("http://a", "/x/a.mp3");
		map.setCached("http://a", true);
		map.setItem("http://a", 100, DownloadStatus.DOWNLOADED);
		map.setItem("http://b", 30, DownloadStatus.ERROR);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Rewinds so that createFromParcel starts at the entry count.
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);

		assertEquals(List.copyOf(map.items.keySet()), List.copyOf(copy.items.keySet()));
		assertEquals("/x/a.mp3", copy.getPath("http://a"));
		assertTrue(copy.isCached("http://a") && !copy.isCached("http://b"));
		assertEquals(DownloadStatus.DOWNLOADED, copy.getStatus("http://a"));
		assertEquals(30, copy.getItem("http://b").progress);
	}

	@Test
	public void downloadPutsTheServersBytesInTheCache() throws IOException
	{
		int since = settled();
		// Only /a.mp3 asks for autoplay; the loop at the end checks that each DOWNLOADED broadcast
		// carries EXTRA_AUTOPLAY true for that URL alone.
		host.start(action(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url("/a.mp3"))
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true));
		download(url("/b.mp3"));

		for (String path : List.of("/a.mp3", "/b.mp3"))
		{
			File file = new File(service.getPath(url(path)));
			assertEquals(service.getCachePath(), file.getParent());
			assertArrayEquals(body(path), Files.readAllBytes(file.toPath()));
			assertTrue(service.isCached(url(path)));
			assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(url(path)));
		}
		List<String> statuses = sent(since, "STATUS");
		// The first three STATUS_CHANGE broadcasts belong to /a.mp3, because its start ran to the
		// end before /b.mp3 was started.
		assertEquals(List.of("AudioCache STATUS_CHANGE QUEUED", "AudioCache STATUS_CHANGE DOWNLOADING", "AudioCache STATUS_CHANGE DOWNLOADED"),
				statuses.stream().filter(s -> s.startsWith("AudioCache STATUS_CHANGE")).limit(3).toList());
		List<String> uris = sent(since, "FROM_URI");
		assertTrue(uris.contains("FileDownloader PROGRESS " + url("/a.mp3")));
		assertTrue(uris.contains("AudioCache DOWNLOADING " + url("/a.mp3")));
		for (Intent intent : host.broadcasts)
			if (intent.getAction().equals(AudioCacheService.BROADCAST_AUDIOCACHE_DOWNLOADED))
				assertEquals(url("/a.mp3").equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)),
						intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
	}

	@Test
	public void downloadBranches()
	{
		download(url("/a.mp3"));
		int since = settled();
		download(url("/a.mp3"));
		// A repeat download sends one status change, then ALREADY_IN_CACHE with no FILE extra, and
		// leaves the entry READY without fetching again.
		assertEquals(List.of("AudioCache STATUS_CHANGE " + url("/a.mp3"), "AudioCache ALREADY_IN_CACHE null"), sent(since, "FILE"));
		assertEquals(DownloadStatus.READY, service.getStatus(url("/a.mp3")));

		// A 404 and an HTML answer must both end as ERROR with a message, the URL left uncached
		// and the ERROR broadcast sent last.
		for (String path : List.of("/missing.mp3", "/page.mp3"))
		{
			since = settled();
			download(url(path));
			assertEquals(DownloadStatus.ERROR, service.getStatus(url(path)));
			assertFalse(service.isCached(url(path)));
			Intent error = host.broadcasts.get(host.broadcasts.size() - 1);
			assertEquals(AudioCacheService.BROADCAST_AUDIOCACHE_ERROR, error.getAction());
			assertEquals(url(path), error.getStringExtra(AudioCacheService.EXTRA_FILE));
			assertFalse(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).isEmpty());
		}

		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, download returns false at once and adds no entry for the URL.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(service.download(url("/b.mp3"), false, false));
		host.runUntil(null);
		assertFalse(service.contains(url("/b.mp3")));
	}

	@Test
	public void fileDownloaderOnItsOwn() throws IOException
	{
		File folder = host.app.getFilesDir();
		Intent intent = new Intent(host.app, FileDownloader.class).putExtra(AudioCacheService.EXTRA_FROM_URI, url("/a.mp3"));
		// FileDownloader started on its own: EXTRA_TO_PATH names a folder, and the file name a.mp3
		// comes from the URL.
		host.start(new Intent(intent).putExtra(AudioCacheService.EXTRA_TO_PATH, folder.getPath()));
		assertArrayEquals(body("/a.mp3"), Files.readAllBytes(new File(folder, "a.mp3").toPath()));

		File kept = new File(folder, "kept.mp3");
		Files.write(kept.toPath(), new byte[] {1});
		// With EXTRA_OVERWRITE false, an existing file keeps its one byte {1}.
		host.start(new Intent(intent).putExtra(AudioCacheService.EXTRA_TO_PATH, kept.getPath()).putExtra(AudioCacheService.EXTRA_OVERWRITE, false));
		assertArrayEquals(new byte[] {1}, Files.readAllBytes(kept.toPath()));

		int since = settled();
		// Without EXTRA_TO_PATH the downloader's only answer is ERROR for the URL.
		host.start(new Intent(host.app, FileDownloader.class).putExtra(AudioCacheService.EXTRA_FROM_URI, url("/a.mp3")));
		assertEquals(List.of("FileDownloader ERROR " + url("/a.mp3")), sent(since, "FROM_URI"));
	}

	@Test
	public void cancelStopsARunningDownload()
	{
		String url = url("/slow.mp3");
		service.download(url, false, false);
		// The second download shows that cancelling one URL still lets the other end as
		// DOWNLOADED.
		service.download(url("/b.mp3"), false, false);
		// Returns once /slow is DOWNLOADING, while the server still holds back its second half.
		host.runUntil(() -> service.getStatus(url) == DownloadStatus.DOWNLOADING);
		int since = host.broadcasts.size();
		service.cancelDownload(url);
		// Hands the cancel to FileDownloader before the server sends the rest.
		host.runUntil(() -> true);
		// The server may finish only now, so the download cannot end normally before the cancel is
		// seen.
		slowRest.countDown();
		host.runUntil(null);

		assertEquals(DownloadStatus.CANCELLED, service.getStatus(url));
		assertFalse(service.isCached(url));
		assertTrue(sent(since, "FROM_URI").contains("FileDownloader CANCELLED " + url));
		// Neither DOWNLOADED for the cancelled URL nor any ERROR may follow the cancel.
		assertFalse(sent(since, "FROM_URI").stream().anyMatch(s -> s.contains("DOWNLOADED " + url) || s.contains("ERROR")));
		assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(url("/b.mp3")));
	}

	@Test
	public void deleteRemovesTheFileAndKeepsTheEntry()
	{
		download(url("/a.mp3"));
		download(url("/b.mp3"));
		// The path is read before the delete; the entry keeps it, and the DELETED broadcast must
		// report it.
		String path = service.getPath(url("/a.mp3"));
		int since = settled();
		host.start(action(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, url("/a.mp3")));

		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url("/a.mp3")));
		assertEquals(DownloadStatus.READY, service.getStatus(url("/a.mp3")));
		// The delete sends the READY status change, which has no TO_PATH, then DELETED with the
		// removed file's path.
		assertEquals(List.of("AudioCache STATUS_CHANGE null", "AudioCache DELETED " + path), sent(since, "TO_PATH"));
		assertEquals(url("/a.mp3"), host.broadcasts.get(host.broadcasts.size() - 1).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertTrue(service.isCached(url("/b.mp3")) && new File(service.getPath(url("/b.mp3"))).exists());
	}

	@Test
	public void deleteBranches()
	{
		download(url("/a.mp3"));
		// The file is gone before deleteFile runs; FileDeleteCallback.check counts a file that no
		// longer exists as deleted.
		new File(service.getPath(url("/a.mp3"))).delete();
		assertTrue(service.deleteFile(url("/a.mp3")));
		assertFalse(service.isCached(url("/a.mp3")));
		assertEquals(DownloadStatus.READY, service.getStatus(url("/a.mp3")));

		int since = settled();
		// An entry that is no longer cached and a URL never seen are both refused with false and
		// send nothing.
		assertFalse(service.deleteFile(url("/a.mp3")));
		assertFalse(service.deleteFile("http://never.seen"));
		host.runUntil(null);
		assertEquals(List.of(), sent(since, "FILE"));
	}

	@Test
	public void saveWritesTheStoreToAFile()
	{
		service.setStatus("http://a", DownloadStatus.READY);
		int since = settled();
		host.start(action(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "songs.dat"));
		// An empty name falls back to com.belnetor.aghani_maghribia_cache.dat, which the SAVED
		// broadcast reports.
		host.start(action(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, ""));

		assertEquals(List.of("AudioCache SAVED songs.dat", "AudioCache SAVED com.belnetor.aghani_maghribia_cache.dat"), sent(since, "FILENAME"));
		assertTrue(new File(host.app.getFilesDir(), "songs.dat").exists());
		assertTrue(new File(host.app.getFilesDir(), "com.belnetor.aghani_maghribia_cache.dat").exists());
	}

	@Test
	public void loadBringsTheSavedEntriesBack()
	{
		download(url("/a.mp3"));
		service.setItem("http://b", 30, DownloadStatus.ERROR);
		String path = service.getPath(url("/a.mp3"));
		host.start(action(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "songs.dat"));
		host.start(action(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, url("/a.mp3")));
		service.setItem("http://b", 0, DownloadStatus.NONE);

		int since = settled();
		host.start(action(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "songs.dat"));
		assertEquals(List.of("AudioCache LOADED songs.dat"), sent(since, "FILENAME"));
		assertTrue(service.isCached(url("/a.mp3")));
		assertEquals(path, service.getPath(url("/a.mp3")));
		assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(url("/a.mp3")));
		assertEquals(30, service.getItem("http://b").progress);
		assertEquals(DownloadStatus.ERROR, service.getStatus("http://b"));

		since = settled();
		service.setStatus("http://b", DownloadStatus.READY);
		host.runUntil(null);
		assertEquals(List.of("AudioCache STATUS_CHANGE http://b"), sent(since, "FILE"));
	}

	@Test
	public void loadBranches()
	{
		service.setStatus("http://a", DownloadStatus.READY);
		int since = settled();
		host.start(action(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "missing.dat"));
		// A missing file gives AudioCache ERROR with an empty FILE extra and leaves the live store
		// as it was.
		assertEquals(List.of("AudioCache ERROR "), sent(since, "FILE"));
		assertEquals(DownloadStatus.READY, service.getStatus("http://a"));

		host.start(action(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "other.dat"));
		host.start(action(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "first.dat"));
		service.requestLoad("first.dat");
		host.runUntil(null);
		service.setStatus("http://b", DownloadStatus.QUEUED);
		since = settled();
		service.requestLoad("other.dat");
		host.runUntil(null);
		assertEquals(List.of("AudioCache SAVED first.dat", "AudioCache LOADED other.dat"), sent(since, "FILENAME"));
		assertFalse(service.contains("http://b"));

		service.setStatus("http://c", DownloadStatus.QUEUED);
		host.app.stopService(new Intent(host.app, AudioCacheService.class));
		host.runUntil(null);
		host.start(action(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "first.dat"));
		// A new instance, made by the start after the stop.
		AudioCacheService restarted = host.running(AudioCacheService.class);
		assertTrue(restarted.contains("http://b"));
		restarted.requestLoad("other.dat");
		host.runUntil(null);
		assertTrue(restarted.contains("http://c"));
	}
}
