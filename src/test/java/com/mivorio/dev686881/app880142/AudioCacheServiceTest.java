/*
 * Checks the audio cache jobs against a local HTTP server. The server serves a 100000-byte track,
 * a two-byte HTML page, and a 6 MiB track that stalls after 3 MiB until the test counts down
 * release. AudioCacheService starts helper services: FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater. run() starts the next one from the application's queue as
 * the framework would, first checking its class. Those services work on their own threads, so
 * every local broadcast of the listed actions is collected in received. await() then polls that
 * list, idling the main looper so the broadcasts are delivered, and removes the match. Setup
 * registers the index file with a null map, the same state a fresh process starts in.
 */
package com.mivorio.dev686881.app880142;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The cache jobs, each started with the intents the app sends, against an HTTP server here. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String P = "com.mivorio.dev686881.app880142.";
    /**
     * Prefix of every extra name the cache services read and write.
     */
    static final String X = P + "extra.";
    /**
     * Body of the fast track; one byte is set in setup so the stored file can't match just by
     * being zeros.
     */
    static final byte[] TRACK = new byte[100_000];

    /**
     * The receiver runs on the main looper, so intents arrive here only while a looper is idled,
     * as in await().
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds the slow track's second half back until a test, or the teardown, counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TRACK[5] = 42;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool keeps the stalled slow handler from blocking other requests, such as the
        // queued track in the cancel test.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, TRACK.length);
            ex.getResponseBody().write(TRACK);
            ex.close();
        });
        server.createContext("/page", ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // An HTML body with a declared length of 2 bytes; the download must fail with a
            // message naming text/html.
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("<p".getBytes(), 0, 2);
            ex.close();
        });
        // 3 MiB, then waits for the test, then 3 MiB more
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // 6 << 20 is 6 MiB in all, sent as two halves of 3 << 20 bytes.
            ex.sendResponseHeaders(200, 6 << 20);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[3 << 20]);
                out.flush();
                // Waits at most 10 seconds, so a test that never releases can't hold the server
                // forever.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[3 << 20]);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.LOADED",
                "AudioCacheSaver.broadcast.SAVED", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR"})
            filter.addAction(P + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Registers audio_cache.dat with no map, so no index left from an earlier test is in
        // memory.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @After
    public void tearDown() {
        // Lets a stalled slow handler finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    private Intent download(String url) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", url);
    }

    private ServiceController<AudioCacheService> startCache(Intent intent) {
        // The first command with start id 1; later commands on the same controller use higher ids.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    /** Starts the service the code under test asked for last, as the framework would. */
    private ServiceController<? extends Service> run(Class<? extends Service> serviceClass) {
        Intent next = shadowOf(app).getNextStartedService();
        // Fails at once if the code under test started some other service next.
        assertEquals(serviceClass.getName(), next.getComponent().getClassName());
        return Robolectric.buildService(serviceClass, next).create().startCommand(0, 1);
    }

    /** Waits for (and takes) the next local broadcast of an action; services run on their own threads. */
    private Intent await(String action) throws InterruptedException {
        // 1000 rounds of 10 ms give each broadcast about 10 seconds to arrive.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received)
                if (intent.getAction().equals(P + action)) {
                    // Taking the match out lets the same action be awaited again for a later
                    // broadcast; returning right away also ends the iteration before the list is
                    // used again.
                    received.remove(intent);
                    return intent;
                }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    /** Waits until an IntentService has handled the intent of startId: it stops that id when done. */
    private static void awaitHandled(Service service, int startId) throws InterruptedException {
        // Polls until the service's stopSelf id reaches startId, or gives up after about 10
        // seconds.
        for (int i = 0; i < 1000 && shadowOf(service).getStopSelfId() < startId; i++)
            Thread.sleep(10);
    }

    @Test
    public void downloadStoresTheFileMarksItInTheIndexAndSendsTheAutoplayIntent() throws Exception {
        String url = base + "/track.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService cache = startCache(download(url).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", play)).get();
        run(FileDownloader.class);
        // One progress broadcast carries the whole 100000 bytes, since the track is smaller than a
        // 2 MiB chunk.
        assertEquals(TRACK.length, await("FileDownloader.broadcast.PROGRESS").getLongExtra(X + "PROGRESS_BYTES", 0));
        File file = new File(await("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        CacheItem item = cache.getCacheItem(url);
        // Downloaded with autoplay, the item is pinned and points at the stored file.
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(file.getPath(), item.path);
        // The autoplay pending intent is sent as a broadcast once the download is stored.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // asked again, the track is not fetched again and the download notification goes away,
        // as it does for a request with no url or with no connection
        cache.enqueueDownload(url);
        await("AudioCache.broadcast.ALREADY_IN_CACHE");
        assertTrue(shadowOf(cache).isForegroundStopped());
        cache.enqueueDownload("");
        assertTrue(shadowOf(cache).isForegroundStopped());
        // With no active network, the download request is not started.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        cache.enqueueDownload(base + "/slow.mp3");
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String url = base + "/slow.mp3";
        AudioCacheService cache = startCache(download(url)).get();
        ServiceController<? extends Service> downloader = run(FileDownloader.class);
        // the first progress comes after a chunk: 5% of the total, at least 2 MiB
        assertEquals(2 << 20, await("FileDownloader.broadcast.PROGRESS").getLongExtra(X + "PROGRESS_BYTES", 0), 8192);
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getCacheItem(url).state);

        String queued = base + "/track.mp3";
        cache.enqueueDownload(queued);
        // Hands the queued download to the same downloader instance as start id 2, and the cancel
        // below as start id 3.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        cache.cancelDownload(url);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        downloader.destroy(); // the downloader stopped itself, dropping the queued download
        release.countDown();
        // The queued download is reported cancelled first. The running one is reported only after
        // the released server lets its read end.
        assertEquals(queued, await("FileDownloader.broadcast.CANCELLED").getStringExtra(X + "FROM_URI"));
        assertEquals(url, await("FileDownloader.broadcast.CANCELLED").getStringExtra(X + "FROM_URI")); // once it has ended
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);
        // The partly written file of the cancelled download is removed.
        assertFalse(new File(cache.getCachePath(url)).exists());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(queued).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelOfAQueuedDownloadIsNotRunAsADownload() throws Exception {
        String url = base + "/track.mp3";
        AudioCacheService cache = startCache(download(base + "/slow.mp3")).get();
        ServiceController<? extends Service> downloader = run(FileDownloader.class);
        await("FileDownloader.broadcast.PROGRESS");
        cache.enqueueDownload(url);
        cache.cancelDownload(url); // it waits behind the running download
        // Hands the queued download and then its cancel to the downloader that is still busy with
        // the slow track.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        release.countDown();
        awaitHandled(downloader.get(), 3);
        shadowOf(Looper.getMainLooper()).idle();
        // Once both intents are handled, the queued track ends up downloaded.
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        String url = base + "/track.mp3";
        ServiceController<AudioCacheService> cache = startCache(download(url));
        run(FileDownloader.class);
        File file = new File(await("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));

        // The DELETE action goes to the same service instance as start id 2.
        cache.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(X + "FROM_URI", url)).startCommand(0, 2);
        assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.get().isInCache(url));
    }

    @Test
    public void failedDownloadBroadcastsErrorWithItsKey() throws Exception {
        String url = base + "/page";
        AudioCacheService cache = startCache(download(url)).get();
        run(FileDownloader.class);
        Intent error = await("AudioCache.broadcast.ERROR");
        // The error carries the URL as its key, so it can be matched to the cache item.
        assertEquals(url, error.getStringExtra(X + "FILE"));
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
    }

    @Test
    public void indexIsSavedAndLoadedBackByANewServiceInstance() throws Exception {
        String url = "http://example.org/a.mp3";
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        // Choosing an index file starts the loader, which the next line runs.
        first.get().selectFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        await("AudioCache.broadcast.ERROR"); // no index file yet
        first.get().setCacheFlag(url, true);
        first.destroy(); // saves the changed index
        // Destroying the service started a saver, which runs in the foreground with a
        // notification.
        Service saver = run(AudioCacheSaver.class).get();
        await("AudioCacheSaver.broadcast.SAVED");
        assertNotNull(shadowOf(saver).getLastForegroundNotification());

        AudioCacheService.registerCache("audio_cache.dat", null); // a new process holds no map
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.selectFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        await("AudioCache.broadcast.LOADED");
        assertTrue(second.isInCache(url));
    }

    @Test
    public void aChangeMadeWhileTheIndexIsSavedIsSavedNextTime() throws Exception {
        String url = "http://example.org/a.mp3";
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        cache.get().selectFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        await("AudioCache.broadcast.ERROR"); // no index file yet
        cache.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 2);
        // Start id 1 handled means the file is written, while its SAVED broadcast is still queued.
        // The flag set next therefore comes after that save and must go into the next one.
        awaitHandled(run(AudioCacheSaver.class).get(), 1); // written; its SAVED waits on the main looper
        cache.get().setCacheFlag(url, true);
        await("AudioCacheSaver.broadcast.SAVED");
        cache.destroy(); // saves the index changed since
        run(AudioCacheSaver.class);
        await("AudioCacheSaver.broadcast.SAVED");
        // Reads the file directly, without the service, to check that the later change was
        // written.
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("audio_cache.dat")).isInCache(url));
    }

    @Test
    public void downloadAskedUnderAnotherIndexFileIsMarkedThereByTheUpdater() throws Exception {
        String url = base + "/track.mp3";
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.selectFile("x.dat");
        // Drops the load of x.dat from the queue without running it.
        shadowOf(app).getNextStartedService(); // its load
        cache.enqueueDownload(url);
        cache.selectFile("audio_cache.dat"); // x.dat is saved; another index is current when the download ends
        run(FileDownloader.class);
        await("FileDownloader.broadcast.DOWNLOADED");
        // The current index is audio_cache.dat, which never held this URL.
        assertFalse(cache.hasItem(url));
        // The save of x.dat and the load of audio_cache.dat are taken off the queue unrun, so
        // run() finds the updater next.
        shadowOf(app).getNextStartedService(); // the save of x.dat
        shadowOf(app).getNextStartedService(); // the load of audio_cache.dat
        // The updater marks the finished download in x.dat, the index under which it was asked.
        run(AudioCacheUpdater.class);
        await("AudioCache.broadcast.DOWNLOADED");
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("x.dat")).isInCache(url));
    }

    @Test
    public void failedDownloadAskedUnderAnotherIndexFileGivesBackTheNotification() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.selectFile("x.dat");
        shadowOf(app).getNextStartedService(); // its load
        cache.enqueueDownload(base + "/page");
        cache.selectFile("audio_cache.dat");
        run(FileDownloader.class);
        await("FileDownloader.broadcast.ERROR");
        // The download failed after the index changed, and the service still leaves the
        // foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
