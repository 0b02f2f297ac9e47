/*
 * Starts SetRingtoneService directly with its action-prefixed extras, then listens through
 * LocalBroadcastManager for either its RINGTONE_SET or its ERROR broadcast. The first run uses a
 * local path that can't be read and expects ERROR with a message, with no alarm default set. The
 * second run serves WAV bytes from a local HTTP server and expects RINGTONE_SET, with the new
 * default alarm URI returning exactly those bytes.
 */
package com.mivorio.dev686881.app880142;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;

/** SetRingtoneService with the intent the screens send, for a track from a url or one that can't be read. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's action names and extra keys.
     */
    private static final String P = "com.mivorio.dev686881.app880142.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the last broadcast received. Each run overwrites it.
     */
    private Intent result;

    private void run(String aUri) {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // The broadcast matches only if every category it carries is listed in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context aContext, Intent aIntent) {
                result = aIntent;
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(aUri, "Bell", null, AudioItem.TrackType.STREAM))
                .putExtra(P + "AUDIO_FOLDER", "")
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // onHandleIntent is called on the test thread, so the whole copy is done when it returns.
        // Idling the main looper then delivers the local broadcast, and the receiver is removed
        // afterwards so the next run registers only its own.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void aTrackFromAUrlBecomesTheDefaultAndOneThatCantBeReadIsAnError() throws Exception {
        run("/sdcard/Music/none.mp3");
        assertEquals(P + "ERROR", result.getAction());
        assertNotNull(result.getStringExtra("com.mivorio.dev686881.app880142.extra.ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        byte[] track = "RIFF....WAVE".getBytes("US-ASCII");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bell.wav", exchange -> {
            exchange.sendResponseHeaders(200, track.length);
            exchange.getResponseBody().write(track);
            exchange.close();
        });
        server.start();
        run("http://127.0.0.1:" + server.getAddress().getPort() + "/bell.wav");
        // The server can stop here because run has already finished the download.
        server.stop(0);
        assertEquals(P + "RINGTONE_SET", result.getAction());
        // Reads back whatever the alarm default now points at and compares it byte for byte with
        // what was served.
        try (InputStream in = app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM))) {
            assertArrayEquals(track, ByteStreams.toByteArray(in));
        }
    }
}
