/*
 * Drives the Audio453699 screen through real playback under Robolectric. Each test builds the
 * screen, then run() drains the application's started-service queue. Playlist manager intents go
 * to a freshly built Audio453699_PlaylistManager's onHandleIntent, and audio intents go to the one
 * AudioService instance made in setup. Setup also makes bindService reach that instance and the
 * cache service instance. It also maps every asset file descriptor to a single shadow media
 * source, so the service's MediaPlayer can prepare and play it. Assertions then read the service's
 * state and position next to the screen's buttons, title, rows and seek bar.
 */
package com.mivorio.dev686881.app880142;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Audio453699's jobs that need real playback: the intents the screen starts run through the
 * playlist manager and through AudioService's onStartCommand; MediaPlayer plays the asset chimes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio453699PlaybackTest {
    /**
     * Package prefix that the app's action and extra names are built from.
     */
    private static final String P = "com.mivorio.dev686881.app880142.";
    private final Application app = RuntimeEnvironment.getApplication();
    // Held here as the system holds a running service: the binders hold them weakly
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Counts up from 1 with each onStartCommand call, so every delivered intent gets a new start
     * id.
     */
    private int startId;

    @Before
    public void bindServicesAndRegisterTheChimes() {
        // The broadcast manager is a static: no receiver of an earlier test's screen may answer
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Created before binding, because the binder registered below is the one this instance's
        // onBind returns.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent audio = new Intent(P + "audio.action.START", null, app, AudioService.class);
        // A bindService with an intent equal to this one then connects to this instance's binder
        // instead of creating a service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audio, audio.getComponent(), audioService.onBind(audio));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), cacheService.onBind(cache));
        // The service opens the asset itself: every file descriptor is this one chime, a minute long
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // MediaInfo takes the duration (60000 ms) and the preparation delay (10 ms); the delay
        // fits inside the 20 ms that run() idles after each intent.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(60000, 10));
    }

    @After
    public void resetDataSources() {
        // Clears the descriptor transform and the registered media, which are static and would
        // otherwise carry into later tests.
        DataSource.reset();
    }

    /** Runs every intent the screen started: the manager's and the audio service's. */
    private void run() {
        // Intents started while one is handled join the queue and are taken by the same loop, so a
        // chain such as a load followed by a play runs to the end.
        for (Intent intent; null != (intent = shadowOf(app).getNextStartedService()); ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio453699_PlaylistManager.class.getName())) {
                // A new manager for each intent, with onHandleIntent called directly on the test
                // thread.
                Robolectric.buildService(Audio453699_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioService.class.getName())) {
                // Intents for any other component are taken from the queue and dropped.
                audioService.onStartCommand(intent, 0, ++startId);
            }
            // Long enough for the player to prepare
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private Audio453699 start(Intent aIntent) {
        // setup() runs the screen through create, start and resume; run() then handles the
        // playlist load the screen asks for.
        Audio453699 screen = Robolectric.buildActivity(Audio453699.class, aIntent).setup().get();
        run();
        return screen;
    }

    private void click(Audio453699 aScreen, int aId) {
        aScreen.findViewById(aId).performClick();
        run();
    }

    private static String title(Audio453699 aScreen) {
        return ((TextView) aScreen.findViewById(R.id.track_title)).getText().toString();
    }

    private static View row(Audio453699 aScreen, int aRow) {
        // Row by child index: with three short rows all laid out, child 1 is the second track.
        return ((RecyclerView) aScreen.findViewById(R.id.recycler)).getChildAt(aRow);
    }

    /** Playing the track: the service's state, the now-playing title, the buttons and the row. */
    private void assertPlaying(Audio453699 aScreen, String aTitle, int aRow) {
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals(aTitle, title(aScreen));
        assertEquals(View.GONE, aScreen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, aScreen.findViewById(R.id.pause).getVisibility());
        assertTrue(row(aScreen, aRow).isSelected());
        // The playing row shows the platform play icon, compared by the resource id its drawable
        // was created from.
        assertEquals(android.R.drawable.ic_media_play,
                shadowOf(((ImageView) row(aScreen, aRow).findViewById(R.id.list_row_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aTapOnATrackPlaysItAndTheRowAndTheTitleFollow() {
        Audio453699 screen = start(new Intent(app, Audio453699.class));
        row(screen, 1).performClick();
        run();
        // Row 1 is the second asset track, so the title reads "Chime B".
        assertPlaying(screen, "Chime B", 1);
    }

    @Test
    public void pausePlayNextAndPrevious() {
        Audio453699 screen = start(new Intent(app, Audio453699.class));
        row(screen, 0).performClick();
        run();
        click(screen, R.id.pause);
        // Pause leaves the service Paused and brings back the play button, which the next click
        // uses.
        assertEquals(AudioService.PlaybackState.Paused, audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertPlaying(screen, "Chime A", 0);
        click(screen, R.id.next);
        assertPlaying(screen, "Chime B", 1);
        click(screen, R.id.prev);
        assertPlaying(screen, "Chime A", 0);
    }

    @Test
    public void theSeekBarMovesThePosition() {
        Audio453699 screen = start(new Intent(app, Audio453699.class));
        row(screen, 2).performClick();
        run();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The bar's maximum is the track duration, the 60000 ms registered in setup.
        assertEquals(60000, seekBar.getMax());
        // A drag by the user
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        // Idling delivers the seek to the service.
        shadowOf(getMainLooper()).idle();
        assertEquals(30000, audioService.getPosition());
        // 30000 ms is shown as minutes and seconds, "0:30".
        assertEquals("0:30", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void anAutoPlayTrackPlaysWhenTheScreenOpens() {
        // AutoPlayTrack 2 picks the third track with no tap, so the play intent comes from the
        // screen's own start.
        Audio453699 screen = start(new Intent(app, Audio453699.class).putExtra("AutoPlayTrack", 2));
        assertPlaying(screen, "Chime C", 2);
    }
}
