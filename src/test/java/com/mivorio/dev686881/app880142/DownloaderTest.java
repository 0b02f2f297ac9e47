/*
 * Tests Downloader.download against a local HttpServer on a free port: /a.mp3 sends 100,000 zero
 * bytes as audio/mpeg, /page sends HTML under a mixed-case content type, and every other path gets
 * the server's 404. Progress records each progress call, asks for 30,000-byte chunks, and answers
 * true to cancel once progress reaches cancelAt. A temporary folder gives each test a fresh target
 * file, and the server stops after each test.
 */
package com.mivorio.dev686881.app880142;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Downloader's chunk, cancel and error rules. */
public class DownloaderTest {
    /**
     * 100,000 bytes in 30,000-byte chunks gives three full chunks and 10,000 left over.
     */
    static final byte[] BODY = new byte[100_000];

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String base;
    private File file;

    /** Records progress calls; cancels from the call that reaches cancelAt. */
    static class Progress implements Downloader.ProgressListener {
        final List<Long> calls = new ArrayList<>();
        long total;
        long cancelAt = Long.MAX_VALUE;

        @Override
        public int getChunkSize() {
            return 30_000;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            total = totalBytes;
        }

        @Override
        public boolean onProgress(long progressBytes) {
            calls.add(progressBytes);
            // Returning true asks the download to cancel; with the default Long.MAX_VALUE it never
            // does.
            return progressBytes >= cancelAt;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, BODY.length);
            ex.getResponseBody().write(BODY);
            ex.close();
        });
        server.createContext("/page", ex -> {
            // The excluded type is written in lower case while this header mixes case and adds a
            // charset; the tests still expect it to be refused.
            ex.getResponseHeaders().set("Content-Type", "Text/HTML; charset=utf-8");
            // A length of 0 makes the server send the body chunked, with no Content-Length.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("<html></html>".getBytes());
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        file = new File(folder.getRoot(), "a.mp3");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void progressComesEveryChunkAndAtTheEnd() throws Exception {
        Progress progress = new Progress();
        assertTrue(Downloader.download(base + "/a.mp3", file, "audio/*", Collections.singleton("text/html"), progress));
        assertEquals(BODY.length, file.length());
        assertEquals(BODY.length, progress.total);
        List<Long> calls = progress.calls;
        assertEquals(BODY.length, (long) calls.get(calls.size() - 1));
        // Each call but the last is at least 30,000 bytes past the one before and the last equals
        // the total, e.g. 30000, 60000, 90000, 100000, so three or four calls.
        for (int i = 0; i + 1 < calls.size(); i++)
            assertTrue(calls.toString(), calls.get(i) - (i > 0 ? calls.get(i - 1) : 0) >= 30_000);
        assertTrue(calls.toString(), calls.size() >= 3 && calls.size() <= 4);
    }

    @Test
    public void cancelStopsAtTheProgressCallAndLeavesNoFile() throws Exception {
        Progress progress = new Progress();
        // The first progress call already reaches 1, so the download cancels there, returns false
        // and leaves no file.
        progress.cancelAt = 1;
        assertFalse(Downloader.download(base + "/a.mp3", file, null, null, progress));
        assertEquals(1, progress.calls.size());
        assertFalse(file.exists());
    }

    @Test
    public void unacceptableTypeAndHttpErrorThrowAndWriteNothing() throws Exception {
        // /page is refused by type and /missing gets a 404; both must throw IOException before any
        // file exists.
        for (String path : new String[] {"/page", "/missing"}) {
            try {
                Downloader.download(base + path, file, null, Collections.singleton("text/html"), new Progress());
                fail(path);
            } catch (IOException e) {
                assertFalse(file.exists());
            }
        }
    }
}
