/*
 * Tests the three info tasks: StreamInfoTask, AudioInfoTask and AssetInfoTask. Each test executes
 * a task, waits for it, and idles the main looper so the callback fires. Result records whichever
 * of onComplete or onError was called. Stream tests fetch statistics pages from a local
 * HttpServer, and parse is also called directly on sample pages. Tag tests register tags or an
 * exception with ShadowMediaMetadataRetriever for the exact data source the task will open.
 */
package com.mivorio.dev686881.app880142;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;

    /** Records what the task hands the callback, as the screens' callbacks receive it. */
    static class Result<T> implements TrackInfoTask.Callback<T> {
        /**
         * A test expects exactly one of value and error to be set.
         */
        T value;
        Throwable error;
        public void onComplete(T aResult) { value = aResult; }
        public void onError(Throwable aError) { error = aError; }
    }

    @After
    public void stopServer() {
        // Tests that never call serve leave server null.
        if (null != server) server.stop(0);
    }

    /** A Shoutcast-style server answering /7.html with the page, as v1 does, only to a browser. */
    private String serve(final int aStatus, final String aPage) throws Exception {
        // Only /7.html has a context. The task must therefore derive that path on the same host
        // and port from the returned stream URL, because any other path gets the server's 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // The page goes only to a User-Agent containing Mozilla. Any other client gets "ICY
            // 200 OK", which fails the statistics checks.
            byte[] body = (null != agent && agent.contains("Mozilla") ? aPage : "ICY 200 OK").getBytes("UTF-8");
            exchange.sendResponseHeaders(aStatus, body.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Waits for the background lookup, then lets the main looper deliver its result. */
    private static void run(AsyncTask<?, ?, ?> aTask) throws Exception {
        // get waits for the background part, up to 20 seconds. The result is delivered through the
        // main looper, so the callback only runs after idle.
        aTask.get(20, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    private static Result<ShoutcastInfo> stream(String aUrl) throws Exception {
        Result<ShoutcastInfo> result = new Result<ShoutcastInfo>();
        run(new StreamInfoTask<ShoutcastInfo>(result).execute(aUrl));
        return result;
    }

    @Test
    public void streamStatisticsReachOnComplete() throws Exception {
        // The seven comma-separated fields map in order to current 12, online 1, peak 30, max 100,
        // unique 9 and bitrate 128. Everything after the sixth comma, including further commas,
        // becomes the name.
        String url = serve(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,100,9,128,Band - Song, live</body></html>");
        Result<ShoutcastInfo> result = stream(url);
        ShoutcastInfo info = result.value;
        assertNull(result.error);
        assertEquals("Band - Song, live", info.getName());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
    }

    @Test
    public void anHtmlPageThatIsNotTheStatisticsIsTheBadHtmlResult() throws Exception {
        // Audio453665 remembers the stream as lastBadHtml on this empty result.
        Result<ShoutcastInfo> result = stream(serve(200, "<html><body><h1>Status</h1></body></html>"));
        assertNull(result.error);
        // An empty result is the single shared ShoutcastInfo.empty() instance, not merely an equal
        // one.
        assertSame(ShoutcastInfo.empty(), result.value);
    }

    @Test
    public void noAnswerOrAnHttpErrorEndsInOnError() throws Exception {
        // An HTTP 404 leads to onError with no value.
        Result<ShoutcastInfo> notFound = stream(serve(404, "<html><body>Not found</body></html>"));
        assertNotNull(notFound.error);
        assertNull(notFound.value);
        int port;
        // Takes a free port and closes the socket again, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        Result<ShoutcastInfo> dead = stream("http://127.0.0.1:" + port + "/");
        assertNotNull(dead.error);
        assertNull(dead.value);
    }

    @Test
    public void parseReadsTheStatisticsAndNothingElse() {
        // The name keeps its inner spaces and commas. Each case after it gives empty(): a
        // non-numeric field, only six fields, no HTML body, or a body with no closing tag.
        ShoutcastInfo info = StreamInfoTask.parse("<html><BODY>0,0,5,50,3,64,A, B ,C</BODY></html>");
        assertEquals("A, B ,C", info.getName());
        assertEquals(0, info.online);
        assertEquals(3, info.uniqueListeners);
        assertSame(ShoutcastInfo.empty(), StreamInfoTask.parse("<html><body>a,b,c,d,e,f,g</body></html>"));
        assertSame(ShoutcastInfo.empty(), StreamInfoTask.parse("<html><body>1,1,5,50,3,64</body></html>"));
        assertSame(ShoutcastInfo.empty(), StreamInfoTask.parse("1,1,5,50,3,64,no html"));
        assertSame(ShoutcastInfo.empty(), StreamInfoTask.parse("<html><body>1,1,5,50,3,64,cut off"));
    }

    /**
     * The source must match what the task passes to the retriever, either the same path or the
     * same descriptor, offset and length.
     */
    private static void addTags(DataSource aSource) {
        ShadowMediaMetadataRetriever.addMetadata(aSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(aSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(aSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(aSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    private static void assertTags(Result<AudioTags> aResult) {
        assertNull(aResult.error);
        assertEquals("Tone", aResult.value.title);
        assertEquals("Band", aResult.value.artist);
        assertEquals("Tones", aResult.value.album);
        assertEquals("1999", aResult.value.year);
    }

    @Test
    public void aFileDeliversItsTags() throws Exception {
        addTags(DataSource.toDataSource("/sdcard/Music/tone.mp3"));
        Result<AudioTags> result = new Result<AudioTags>();
        run(new AudioInfoTask<AudioTags>(result).execute("/sdcard/Music/tone.mp3"));
        assertTags(result);
    }

    @Test
    public void anAssetDeliversItsTags() throws Exception {
        // A real asset is used, and the source is keyed by its descriptor, start offset and
        // length. AssetInfoTask must use that same triple to find the tags.
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio453665/tone_low.wav");
        addTags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        Result<AudioTags> result = new Result<AudioTags>();
        run(new AssetInfoTask(result).execute(afd));
        assertTags(result);
    }

    @Test
    public void aFailedLookupEndsInOnError() throws Exception {
        // The exception is thrown when the retriever opens this path, and the task passes it to
        // onError.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/Music/bad.mp3"),
                new IllegalArgumentException("unreadable"));
        Result<AudioTags> result = new Result<AudioTags>();
        run(new AudioInfoTask<AudioTags>(result).execute("/sdcard/Music/bad.mp3"));
        assertNotNull(result.error);
        assertNull(result.value);
    }
}
