/*
 * Drives Audio453665 through taps on its rows, its transport buttons and its seek bar, with a real
 * AudioService bound behind it. The test then checks both the service's state and what the screen
 * shows. setUp registers both service binders before it builds the screen, so the screen can bind
 * on creation. Robolectric only records the services the screen starts, so deliver() hands each
 * start intent to the service by hand. Each tap idles the main looper before and after that
 * delivery, so the screen has caught up before any assertion runs.
 */
package com.mivorio.dev686881.app880142;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Audio453665's playback jobs against the real AudioService: it plays what the screen asks for
 * with MediaPlayer and tells the screen through its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio453665PlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private Audio453665 screen;

    @Before
    public void setUp() {
        // Every track the service opens plays for 200 s here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200_000, 0));
        // The binder from the service's own onBind is what the screen receives when it binds.
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent(app, AudioService.class)));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The cache service is matched by its intent, not only by its component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // setup() runs create, start and resume; the idle lets the bindings connect and runs any
        // work the screen posted.
        screen = Robolectric.buildActivity(Audio453665.class).setup().get();
        shadowOf(getMainLooper()).idle();
    }

    /** Hands the service the intents the screen started, as the framework would, then lets it play. */
    private void deliver() {
        // getNextStartedService removes each intent it returns, so an intent is delivered at most
        // once, and intents for other services are dropped.
        for (Intent started; null != (started = shadowOf(app).getNextStartedService()); ) {
            if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
                audio.onStartCommand(started, 0, 1);
            }
            // Runs whatever the command posted before the next intent is handled.
            shadowOf(getMainLooper()).idle();
        }
    }

    private View row(int aIndex) {
        // Counts only laid-out children; index 1 is the second track, "Middle tone".
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(aIndex);
    }

    private void tap(View aView) {
        aView.performClick();
        shadowOf(getMainLooper()).idle();
        deliver();
    }

    private String title() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private boolean shows(int aId) {
        return View.VISIBLE == screen.findViewById(aId).getVisibility();
    }

    @Test
    public void aTapOnATrackPlaysItAndTheRowAndTitleFollow() {
        tap(row(1));
        // The single tap has to reach the service through the delivered start intent.
        assertTrue(audio.isPlaying());
        assertEquals("Middle tone", audio.getCurrentItem().title);
        assertTrue(row(1).isSelected());
        assertFalse(row(0).isSelected());
        assertTrue(title(), title().contains("Middle tone"));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
    }

    @Test
    public void pausePlayNextAndPrevDriveTheService() {
        tap(row(0));
        tap(screen.findViewById(R.id.pause));
        assertTrue(audio.isPaused());
        assertTrue(shows(R.id.play));
        tap(screen.findViewById(R.id.play));
        assertTrue(audio.isPlaying());
        tap(screen.findViewById(R.id.next));
        assertEquals("Middle tone", audio.getCurrentItem().title);
        assertTrue(row(1).isSelected());
        assertTrue(title(), title().contains("Middle tone"));
        tap(screen.findViewById(R.id.prev));
        assertEquals("Low tone", audio.getCurrentItem().title);
        assertTrue(title(), title().contains("Low tone"));
    }

    @Test
    public void theSeekBarMovesThePosition() {
        tap(row(2));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The maximum is the 200 s duration from setUp, in milliseconds.
        assertEquals(200_000, seekBar.getMax());
        // A drag by the user, as the framework reports it
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65_000, true);
        // Lets the seek reach the service before its position is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(65_000, audio.getPosition());
        // 65000 ms is 65 s; 65 / 60 gives 1 minute and 65 % 60 gives 5 seconds, so the label reads
        // "1:05".
        assertEquals("1:05", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }
}
