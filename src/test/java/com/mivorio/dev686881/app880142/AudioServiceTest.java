/*
 * Drives AudioService under Robolectric the way the screens do. setUp creates and binds the
 * service, gives it a playlist built from the Audio453665 track arrays, and registers a local
 * receiver that turns each service broadcast into a short string in events. Each test sends start
 * commands through send, moves the main looper's clock with idle so the shadow players prepare and
 * finish, and compares what take drains with the expected order. The shadow source lasts 1000 ms
 * and prepares in 100 ms, and the tests' delays are chosen around those two figures.
 */
package com.mivorio.dev686881.app880142;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService bound and started as the screens do, on the tones of Audio453665's assets. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * P prefixes the service's actions and broadcasts, X its extra keys.
     */
    static final String P = "com.mivorio.dev686881.app880142.";
    static final String X = P + "extra.";

    /**
     * Broadcasts in arrival order, each turned into one string by the receiver below; take drains
     * it.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Every MediaPlayer created, in creation order, so the last entry is the newest player, the
     * one a test injects an error into.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The broadcast manager is a static: no receiver of an earlier test's screen may answer
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The service opens each asset anew: all their descriptors stand for one source, 1 s long,
        // prepared in 0.1 s
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // With 100 ms to prepare, send's 150 ms leaves a track prepared and playing; with 1000 ms
        // of length, a track ends about 1.1 s after it is sent.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(1000, 100));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        IntentFilter filter = new IntentFilter();
        // Only these five actions reach the receiver; the filter also carries CATEGORY_DEFAULT, so
        // broadcasts with that category still match.
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // Strips P and "broadcast.", then maps each kind to a string: STATE_CHANGED gives
                // the bare state ("Playing"), TRACK_CHANGED with index 2 gives "track 2", and any
                // other action is read as an error; -1 shows a missing int extra.
                String name = i.getAction().substring(P.length() + "broadcast.".length());
                events.add(name.equals("STATE_CHANGED") ? i.getStringExtra(X + "STATE")
                        : name.equals("NOW_PLAYING_TEXT_CHANGED") ? "text " + i.getStringExtra(X + "NOW_PLAYING_TEXT")
                        : name.equals("TRACK_CHANGED") ? "track " + i.getIntExtra(X + "TRACK_INDEX", -1)
                        : name.equals("POSITION_CHANGED") ? "position " + i.getIntExtra(X + "SEEK_POSITION", -1)
                        : "error " + i.getStringExtra(X + "ERROR_MESSAGE"));
            }
        }, filter);
        // PLAYER_TYPE 0 goes with both creation and binding; the binder's reference must point
        // back to this very service instance.
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(X + "PLAYER_TYPE", 0);
        service = Robolectric.buildService(AudioService.class, bind).create().get();
        assertSame(service, ((ServiceBinder<?>) service.onBind(bind)).reference.get());
        // The playlist is expanded from the four Audio453665 arrays and given its id before build,
        // so it matches what the managers save and load.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).withTracks(app,
                R.array.Audio453665_track_files, R.array.Audio453665_track_titles,
                R.array.Audio453665_track_descriptions, R.array.Audio453665_track_types);
        expander.playlistId = "Audio453665";
        playlist = expander.build();
        service.setPlaylist(playlist);
        service.startIndex = 0;
    }

    /** Starts the service with an action, as the screens do, and lets 0.15 s pass. */
    private void send(String action, int index) {
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        // -2 leaves TRACK_INDEX out entirely; -1 is still sent as a value, which PLAY treats as
        // "the current track".
        if (index != -2) intent.putExtra(X + "TRACK_INDEX", index);
        // onStartCommand is called directly with startId 1; the 150 ms that follows covers the 100
        // ms preparation.
        service.onStartCommand(intent, 0, 1);
        idle(150);
    }

    /**
     * Advances the main looper's clock by millis and runs every task that falls due, including the
     * shadow players' preparation and completion.
     */
    private void idle(int millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Copies then clears, so each assertion sees only the events since the previous take.
     */
    private List<String> take() {
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    @Test
    public void playsTheAskedTrackPausesResumesSkipsSeeksAndStops() {
        // PLAY broadcasts the track change before Preparing, then the title text, then Playing
        // once prepared; the service also goes to the foreground.
        send("PLAY", 1);
        assertEquals(asList("track 1", "Preparing", "text Middle tone", "Playing"), take());
        assertEquals(1, playlist.currentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertTrue(service.isPrepared());
        assertEquals(1000, service.getDuration());
        assertEquals("Middle tone", service.getTrackTitle());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send("PAUSE", -2);
        assertEquals(asList("Paused"), take());
        send("PLAY", 1); // the screens' play button: the current index
        assertEquals(asList("Playing"), take());
        // NEXT from 1 moves to 2 and PREV back to 1, each preparing its track anew with the same
        // four events.
        send("NEXT", -2);
        assertEquals(asList("track 2", "Preparing", "text High tone", "Playing"), take());
        send("PREV", -2);
        assertEquals(asList("track 1", "Preparing", "text Middle tone", "Playing"), take());
        service.seekTo(500);
        // idle(0) runs only tasks already due, so the seek's broadcast arrives without moving the
        // clock.
        idle(0);
        assertEquals(asList("position 500"), take());
        // Playing goes on from there: the clock may have moved on by a frame (16 ms) meanwhile
        assertEquals(500, service.getPosition(), 50);

        send("STOP", -2);
        // STOP clears the now-playing text but keeps the playlist index at 1, while the position
        // reads -1 and no item is current.
        assertEquals(asList("Stopped", "text "), take());
        assertEquals(1, playlist.currentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        assertEquals(-1, service.getPosition());
        assertNull(service.getCurrentItem());
        assertTrue(shadowOf(service).isForegroundStopped());
        // PLAY with no current track named (-1) plays the current one
        send("PLAY", -1);
        assertEquals(1, playlist.currentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void atATracksEndItMovesOnOrStopsByTheRepeatMode() {
        // Track 1 is the middle of three, so OFF moves on to track 2 and stops after it.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 1);
        idle(1100); // track 1 ended at 1.1 s, track 2 plays since 1.2 s
        assertEquals(2, playlist.currentIndex());
        assertTrue(service.isPlaying());
        idle(1100); // the last track ended
        assertTrue(service.isStopped());
        // With OFF, running past the last track leaves the playlist at index -1 instead of
        // wrapping.
        assertEquals(-1, playlist.currentIndex());
        // containsAll, since other states come between these events.
        assertTrue(take().containsAll(asList("track 2", "Stopped", "text ")));

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 0);
        // Drops PLAY's own events, so the next take holds only what the track's end caused.
        take();
        idle(1100);
        // ONE_TRACK prepares track 0 again when it ends.
        assertEquals(asList("track 0", "Preparing", "text Low tone"), take().subList(0, 3));
        assertEquals(0, playlist.currentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last track, 2, to 0.
        send("PLAY", 2);
        idle(1100);
        assertEquals(0, playlist.currentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatFailsToPrepareStopsAndBroadcastsError() {
        // setDataSource throws
        String missing = "/nowhere/missing.wav";
        // setDataSource throws this IOException, whose message the error broadcast carries after
        // the track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("no such file"));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("files", "Files").addTracks(
                new String[] {missing, "/nowhere/broken.wav"}, new String[] {"Missing", "Broken"},
                new String[] {"", ""}, new String[] {"file", "file"});
        Playlist files = expander.build();
        service.setPlaylist(files);
        send("PLAY", 0);
        // No track or Preparing broadcast comes first: the failure stops playback right away.
        assertEquals(asList("Stopped", "text ", "error Unable to play Missing (no such file)"), take());
        assertTrue(service.isStopped());

        // the player reports an error while it prepares
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/nowhere/broken.wav"),
                new ShadowMediaPlayer.MediaInfo(1000, 500));
        // broken.wav takes 500 ms to prepare, so after send's 150 ms it is still preparing when
        // the error is injected.
        send("PLAY", 1);
        // MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_MALFORMED come back in the message as "1, -1007".
        shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN,
                MediaPlayer.MEDIA_ERROR_MALFORMED);
        idle(0);
        assertEquals(asList("track 1", "Preparing", "text Broken", "Stopped", "text ",
                "error Unable to play Broken (MediaPlayer error 1, -1007)"), take());
        assertTrue(service.isStopped());
        // The stopped state is stored on the playlist the service was given.
        assertEquals(AudioService.PlaybackState.Stopped, files.playbackState);
    }

    @Test
    public void cacheAutoplayHasTheManagerLoadItsPlaylistThenPlaysTheTrack() throws Exception {
        // The saved copy is stored with a Stopped state.
        playlist.playbackState = AudioService.PlaybackState.Stopped;
        new Playlist.PlaylistLoader(playlist).save(app, "Audio453665_playlist.json");
        // A manager expanded the playlist since: the service's copy of it is out of date
        AudioService.onPlaylistExpanded(playlist);
        Intent load = Audio453665_PlaylistManager.createLoadIntent(app, "Audio453665_playlist.json");
        // PLAY names the playlist, its manager's prefix and a title, and carries a PendingIntent
        // that loads the saved file.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 0).putExtra(X + "PLAYER_TYPE", 0)
                .putExtra(X + "PLAYLIST_ID", "Audio453665")
                .putExtra(X + "PLAYLIST_MANAGER_PREFIX", Audio453665_PlaylistManager.getActionPrefix())
                .putExtra(X + "TITLE", "High tone") // the track moved to index 2 since
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        // The service fires the PendingIntent, which Robolectric records as a started service: it
        // must be the manager's LOAD.
        service.onStartCommand(play, 0, 1);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        Audio453665_PlaylistManager manager = Robolectric.buildService(Audio453665_PlaylistManager.class, started)
                .create().get();
        // The manager's work runs on the test thread; idle then delivers its broadcasts to the
        // service.
        manager.onHandleIntent(started);
        idle(150);
        // The service swaps in the loaded copy and finds "High tone" by title at index 2, not at
        // the requested index 0.
        assertEquals("Audio453665", service.getPlaylist().id);
        assertNotSame(playlist, service.getPlaylist());
        assertEquals(2, service.getPlaylist().currentIndex());
        assertTrue(service.isPlaying());
    }
}
