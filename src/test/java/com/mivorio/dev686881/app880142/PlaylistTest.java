/*
 * Checks Playlist under Robolectric: which index advance and previous pick in each repeat mode,
 * that shuffle reorders the tracks but keeps the current item, and that an entry pointing at a
 * .pls or .m3u file on a local HTTP server is replaced by the tracks that file lists. Each test
 * builds its own playlist, so no state carries over between tests. The HTTP test holds one
 * download open with two latches, so that cancel can be called from the test thread while build is
 * still blocked.
 */
package com.mivorio.dev686881.app880142;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Robolectric's application context, used to resolve the resource arrays that tones reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a new playlist of the three tone tracks from four parallel arrays (files, titles,
     * descriptions, types). It then sets repeatMode on the field directly, so the mode is fixed
     * before the first advance.
     */
    private Playlist tones(Playlist.RepeatMode aRepeatMode) {
        Playlist playlist = new Playlist.PlaylistExpander(context).withTracks(context,
                R.array.Audio453665_track_files, R.array.Audio453665_track_titles,
                R.array.Audio453665_track_descriptions, R.array.Audio453665_track_types).build();
        playlist.repeatMode = aRepeatMode;
        return playlist;
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        // OFF at the last index: a track ending gives -1, which means nothing more plays, while a
        // MANUAL advance wraps to 0.
        Playlist off = tones(Playlist.RepeatMode.OFF);
        off.setCurrent(2);
        assertEquals(-1, off.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, off.advance(Playlist.AdvanceReason.MANUAL));
        // ONE_TRACK replays index 1 when the track ends, but a MANUAL advance still moves on to 2.
        Playlist one = tones(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrent(1);
        assertEquals(1, one.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, one.advance(Playlist.AdvanceReason.MANUAL));
        // ALL_TRACKS wraps from 2 to 0 at the end of a track. previous then starts from 0, which
        // shows that advance moved the current index, and wraps back to 2.
        Playlist all = tones(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrent(2);
        assertEquals(0, all.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, all.previous());
    }

    @Test
    public void shuffleKeepsTheCurrentTrack() {
        Playlist playlist = tones(Playlist.RepeatMode.OFF);
        // assertSame checks the identical AudioItem object, not an equal copy. Each of the 20
        // shuffles records the order of the three URIs as one string.
        playlist.setCurrent(1);
        AudioItem current = playlist.currentItem();
        Set<String> uris = new HashSet<>();
        for (int i = 0; i < 20; ++i) {
            playlist.shuffle();
            assertSame(current, playlist.currentItem());
            uris.add(playlist.uriAt(0) + playlist.uriAt(1) + playlist.uriAt(2));
        }
        // All three tracks are still there, in more than one order
        assertTrue(uris.size() > 1);
        // Only one recorded order is matched against the pattern: three tone file names in a row.
        assertTrue(uris.iterator().next().matches("(Audio453665/tone_(low|mid|high)\\.wav){3}"));
    }

    /**
     * The handler counts down aArrived as soon as a request comes in, then blocks until aRelease
     * reaches zero before it answers. If it is interrupted, it returns without sending any
     * response.
     */
    private static HttpHandler reply(final String aBody, final CountDownLatch aArrived,
                                     final CountDownLatch aRelease) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange aExchange) throws IOException {
                aArrived.countDown();
                try {
                    aRelease.await();
                } catch (InterruptedException ex) {
                    return;
                }
                byte[] body = aBody.getBytes("UTF-8");
                aExchange.sendResponseHeaders(200, body.length);
                aExchange.getResponseBody().write(body);
                aExchange.close();
            }
        };
    }

    @Test
    public void expandsPlaylistFilesFromHttpAndCancelsADownload() throws Exception {
        // The Audio453699 arrays contain an entry that can be expanded; the plain tone arrays
        // contain none.
        assertTrue(Playlist.isExpandable(context, R.array.Audio453699_track_types,
                R.array.Audio453699_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio453665_track_types,
                R.array.Audio453665_track_files));
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The latch passed here is never awaited, and the release latch already starts at zero, so
        // this file is answered at once. File1 is an absolute URL and keeps its Title1. File2 is
        // relative and resolves against the playlist's own URL, giving base + music/b.mp3.
        server.createContext("/radio.pls", reply("\n[playlist]\nFile1=http://radio.test/news\n"
                + "Title1=News\nFile2=music/b.mp3\nNumberOfEntries=2\n", new CountDownLatch(1),
                new CountDownLatch(0)));
        // This handler shares the test's latches, so the .m3u download stays open until the
        // finally block.
        server.createContext("/slow.m3u", reply("a.mp3\n", arrived, release));
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Playlist playlist = new Playlist.PlaylistExpander("radio", "Radio").addTracks(
                    new String[]{base + "radio.pls"}, new String[]{"Radio"},
                    new String[]{"Two streams"}, new String[]{"Playlist"}).build();
            assertEquals(2, playlist.size());
            assertEquals("http://radio.test/news", playlist.uriAt(0));
            assertEquals("News", playlist.itemAt(0).title);
            assertEquals(base + "music/b.mp3", playlist.uriAt(1));
            // The relative track read from the playlist file counts as cacheable. The lines after
            // round-trip it through a Parcel and require the copy to match.
            assertTrue(playlist.itemAt(1).isCacheable());
            Parcel parcel = Parcel.obtain();
            playlist.itemAt(1).writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            AudioItem unparcelled = AudioItem.CREATOR.createFromParcel(parcel);
            assertTrue(AudioItem.matches(playlist.itemAt(1), unparcelled));

            // The type here is written in lower case. The arrived latch shows that this entry is
            // still downloaded.
            final Playlist.PlaylistExpander slow = new Playlist.PlaylistExpander("slow", "Slow")
                    .addTracks(new String[]{base + "slow.m3u"}, new String[]{"Slow"},
                            new String[]{""}, new String[]{"playlist"});
            FutureTask<Playlist> building = new FutureTask<>(new Callable<Playlist>() {
                @Override
                public Playlist call() {
                    return slow.build();
                }
            });
            // build blocks inside the handler's wait, so it runs on its own thread while this
            // thread cancels it.
            new Thread(building).start();
            // Waiting for the request to reach the server guarantees that cancel hits a download
            // already in progress.
            assertTrue(arrived.await(5, TimeUnit.SECONDS));
            assertTrue(slow.isRunning());
            slow.cancel();
            // A cancelled build returns null instead of a playlist.
            assertNull(building.get(5, TimeUnit.SECONDS));
            assertTrue(slow.isCancelled());
        } finally {
            // Releases the blocked handler even when an assertion failed, so the server can stop.
            release.countDown();
            server.stop(0);
        }
    }
}
