/*
 * Runs each of six playlist manager IntentServices through one scenario: expand a placeholder from
 * Audio453699's track arrays and save it, load it back, fail loads on age, absence and bad JSON,
 * save a copy, then cancel during a load. The managers name their static accessors differently, so
 * call finds a static method under any of several names by reflection. handle invokes
 * onHandleIntent on the test thread, then runs the main looper so the local broadcasts reach the
 * receiver, which records each as its action name plus any STATUS extra. After each step the
 * stored status is checked through status().
 */
package com.mivorio.dev686881.app880142;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each playlist manager run with its own intents, as the screens send them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * All managers share this extra-key prefix; only their actions and broadcasts carry the
     * per-manager prefix.
     */
    private static final String EXTRA = "com.mivorio.dev686881.app880142.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each entry is one run, named by the class through {0}.
        return Arrays.asList(new Object[][]{{Audio453665_PlaylistManager.class},
                {Audio453681_PlaylistManager.class}, {Audio453699_PlaylistManager.class},
                {Audio453704_PlaylistManager.class}, {Audio453709_PlaylistManager.class},
                {Audio456366_PlaylistManager.class}});
    }

    private final Class<? extends IntentService> managerClass;
    private final String prefix;
    private final List<String> broadcasts = new ArrayList<>();
    private IntentService manager;

    public PlaylistManagerTest(Class<? extends IntentService> aClass) {
        managerClass = aClass;
        // Audio453665_PlaylistManager gives
        // "com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.", ending in a dot.
        prefix = "com.mivorio.dev686881.app880142."
                + aClass.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
    }

    // The manager's static that has one of these names (the managers name them differently)
    private Object call(List<String> aNames, Object... aArgs) throws Exception {
        // The first declared method with a matching name is invoked with a null receiver, so it
        // must be static; none found throws NoSuchMethodException.
        for (Method method : managerClass.getDeclaredMethods()) {
            if (aNames.contains(method.getName())) {
                method.setAccessible(true);
                return method.invoke(null, aArgs);
            }
        }
        throw new NoSuchMethodException(aNames.toString());
    }

    private PlaylistStatus status() throws Exception {
        // The status accessor takes the manager itself as its argument.
        return (PlaylistStatus) call(Arrays.asList("getStatus", "readStatus"), manager);
    }

    private Playlist playlist() throws Exception {
        return (Playlist) call(Arrays.asList("getLoadedPlaylist", "getCurrentPlaylist"));
    }

    private Intent intent(String aAction, String aFilename) {
        // Builds prefix + "action." + aAction with FILENAME; CANCEL passes null for it.
        return new Intent(prefix + "action." + aAction).putExtra(EXTRA + "FILENAME", aFilename);
    }

    // Runs the intent as the manager's worker thread would and returns the broadcasts it sent
    private String handle(Intent aIntent) throws Exception {
        // Cleared first, so the result holds only this intent's broadcasts, in order.
        broadcasts.clear();
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, aIntent);
        // Local broadcasts are delivered when the main looper runs, so without this idle the list
        // would stay empty.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.toString();
    }

    @Test
    public void expandsSavesLoadsAndCancels() throws Exception {
        // Created but not started: each intent goes straight to onHandleIntent through handle.
        manager = Robolectric.buildService(managerClass).create().get();
        final Context context = manager.getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context aContext, Intent aIntent) {
                String status = aIntent.getStringExtra(EXTRA + "STATUS");
                // The extra 10 characters skip "broadcast.", so an ERROR with STATUS
                // CANCELLED_LOADING is recorded as "ERROR CANCELLED_LOADING".
                broadcasts.add(aIntent.getAction().substring(prefix.length() + 10)
                        + (null != status ? " " + status : ""));
            }
        }, filter);

        // The screen hands over a placeholder; EXPAND fills it from the track arrays and saves it
        Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(context);
        placeholder.playlistId = "Audio453699";
        call(Arrays.asList("setLoadedPlaylist", "setCurrentPlaylist"), placeholder.build());
        Intent expand = intent("EXPAND", "playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio453699_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio453699_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio453699_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio453699_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // With SAVE_AFTER_EXPANDING, the expand broadcast comes before the save broadcast.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", handle(expand));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = playlist();
        assertEquals("Audio453699", expanded.id);
        assertEquals(3, expanded.size());
        // Each uri is the playlist id, a slash and the file name from the track array.
        assertEquals("Audio453699/chime_a.wav", expanded.uriAt(0));
        assertEquals("Chime A", expanded.itemAt(0).title);
        assertEquals("Audio453699/chime_b.wav", expanded.uriAt(1));
        assertEquals("Audio453699/chime_c.wav", expanded.uriAt(2));

        // LOAD builds a new playlist from the file that equals the saved one by isEqualTo, and the
        // status reads FRESH.
        assertEquals("[PLAYLIST_LOADED]", handle(intent("LOAD", "playlist.json")));
        assertEquals(PlaylistStatus.FRESH, status());
        assertNotSame(expanded, playlist());
        assertTrue(playlist().isEqualTo(expanded));

        // The 5 ms wait makes the file older than the 1 ms MAX_AGE_MILLISECS, which gives STALE.
        Thread.sleep(5);
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", handle(intent("LOAD", "playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        // A missing file gives NOT_FOUND; a truncated JSON object gives ERROR_LOADING.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", handle(intent("LOAD", "none.json")));
        FileOutputStream out = context.openFileOutput("bad.json", 0);
        out.write("{\"timestamp\":".getBytes("UTF-8"));
        out.close();
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", handle(intent("LOAD", "bad.json")));

        assertEquals("[PLAYLIST_SAVED]", handle(intent("SAVE", "copy.json")));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(context.getFileStreamPath("copy.json").exists());

        // A CANCEL that arrives while a LOAD runs, as soon as the manager has stored LOADING
        SharedPreferences.OnSharedPreferenceChangeListener cancelOnLoading =
                new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences aPrefs, String aKey) {
                // Fires on any key whose new value is "LOADING" and sends CANCEL while
                // onHandleIntent is still inside that LOAD.
                if ("LOADING".equals(aPrefs.getString(aKey, null))) {
                    manager.onStartCommand(intent("CANCEL", null), 0, 2);
                }
            }
        };
        // The managers' preference files: 681's keeps the prefix's final dot
        for (String name : new String[]{prefix, prefix.substring(0, prefix.length() - 1)}) {
            context.getSharedPreferences(name, 0)
                    .registerOnSharedPreferenceChangeListener(cancelOnLoading);
        }
        // The LOAD cancelled mid-way reports CANCELLED_LOADING and keeps it as the stored status.
        assertEquals("[ERROR CANCELLED_LOADING]", handle(intent("LOAD", "playlist.json")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        // An EXPAND after that CANCEL reports the cancel, once
        assertEquals("[ERROR CANCELLED_EXPANDING]", handle(expand));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
