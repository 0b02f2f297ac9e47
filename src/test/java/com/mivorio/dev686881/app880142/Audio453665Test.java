/*
 * Runs the Audio453665 screen as a user would under Robolectric, with the real AudioService and
 * AudioCacheService bound behind it. It covers opening the screen, track info for assets and
 * streams, and setting a track as a sound through the permission steps. It also covers sharing,
 * shuffle and repeat, rotation and the cache sync. Tests that need their own playlist hand it to
 * the service before open(), so the screen takes it over when it is created. A local HttpServer
 * stands in for a Shoutcast server, and tearDown undoes the cache registration, the server and the
 * DataSource transform so that no test leaks into the next.
 */
package com.mivorio.dev686881.app880142;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The screen Audio453665, run through its own class as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class Audio453665Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts the /7.html requests; it is atomic because the server's threads increment it while
     * the test thread reads it.
     */
    private final AtomicInteger statsAsked = new AtomicInteger();
    /**
     * Written by the test thread and read on the server's thread for each request, so a test can
     * change the answer between lookups.
     */
    private volatile String statsPage;
    private AudioService audio;
    private ActivityController<Audio453665> controller;
    /**
     * Replaced by each open() and after a recreate, so it always points at the current activity.
     */
    private Audio453665 screen;
    private HttpServer server;

    @Before
    public void setUp() {
        // Both services bind with their real onBind.
        audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent(app, AudioService.class)));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // Every test sees external storage as mounted, including the ringtone tests that check the
        // sound's public folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Clears the map that the cache-sync test registers, so later screens don't find it.
        AudioCacheService.registerCache("audio_cache.dat", null);
        if (null != server) server.stop(0);
        // Drops the file-descriptor transform that the asset test installs.
        DataSource.reset();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private Audio453665 open() {
        // setup() runs create, start and resume; the idle lets the service bindings connect.
        controller = Robolectric.buildActivity(Audio453665.class).setup();
        idle();
        return screen = controller.get();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private java.util.List<String> rows() {
        // Reads only the laid-out rows.
        String[] titles = new String[list().getChildCount()];
        for (int i = 0; i < titles.length; ++i) {
            titles[i] = ((TextView) list().getChildAt(i).findViewById(R.id.list_row_title)).getText().toString();
        }
        return Arrays.asList(titles);
    }

    /** Long-presses a row, as a user opens its context menu, and picks the entry with that title. */
    private void contextItem(int aRow, int aTitleRes) {
        // performLongClick returns true only when the long click was handled, so a missing menu
        // fails here.
        assertTrue(list().getChildAt(aRow).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); ++i) {
            // Entries are matched by their shown title, resolved through the screen's own
            // resources.
            if (((MenuItem) entries.getItem(i)).getTitle().toString().equals(screen.getString(aTitleRes))) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        // Fails instead of returning, so a missing entry can't pass silently.
        fail("no context menu entry " + screen.getString(aTitleRes));
    }

    /** Waits for the track-info lookup, then lets the screen show its result. */
    private Dialog trackInfo(int aRow) throws Exception {
        // Robolectric's showDialog prepares a dialog only when it creates it (the framework does
        // on every show), so an earlier info dialog is dropped first.
        screen.removeDialog(Audio453665.DIALOG_CONTEXT_SHOW_TRACK_INFO);
        contextItem(aRow, R.string.audio_context_menu_track_info);
        // The lookup runs in the background: get waits up to 20 s for it, and the idle then runs
        // the step on the main thread that hands its result to the screen.
        TrackInfoTask<?, ?> task = screen.trackInfoTask;
        // The field stays null when no lookup started.
        if (null != task) task.get(20, TimeUnit.SECONDS);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog aDialog, int aId) {
        TextView view = aDialog.findViewById(aId);
        // Null for a hidden view, so assertNull on a field means the dialog hides it.
        return View.VISIBLE == view.getVisibility() ? view.getText().toString() : null;
    }

    private static void press(Dialog aDialog, int aButton) {
        ((android.support.v7.app.AlertDialog) aDialog).getButton(aButton).performClick();
        idle();
    }

    /** The screen takes over the playlist the service already plays under the screen's id. */
    private void servicePlays(String[] aFiles, String[] aTypes) {
        // Titles go by position and are cut to the number of files, so one file is titled "Live
        // A".
        String[] titles = {"Live A", "Live B", "Missing"};
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app)
                .addTracks(aFiles, Arrays.copyOf(titles, aFiles.length), new String[aFiles.length], aTypes);
        // This id is what makes the screen adopt the service's playlist rather than its own.
        builder.playlistId = Audio453665.class.getName();
        audio.setPlaylist(builder.build());
    }

    /** A Shoutcast-style server: /7.html answers the statistics page the test sets. */
    private String shoutcast() throws Exception {
        // Port 0 lets the system choose a free port, which the returned URL reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statsAsked.incrementAndGet();
            // statsPage is read on every request, so each lookup gets whatever the test set last.
            byte[] body = statsPage.getBytes("UTF-8");
            // The body's exact length is sent as the content length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void opensWithItsTitleToolbarControlsAndTracks() {
        open();
        assertEquals("Tones", screen.getTitle().toString());
        assertTrue(screen.getSupportActionBar().isShowing());
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
        // Nothing plays yet, so the title bar shows its empty text.
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(Arrays.asList("Low tone", "Middle tone", "High tone"), rows());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleTagsAndDescription() throws Exception {
        // The screen opens the asset itself: every file descriptor is this one tagged data source
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every tag is keyed on the "asset" data source, the one that all file descriptors map to
        // through the transform above.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        Dialog info = trackInfo(1);
        // Index 0 is the context menu, so the second dialog shown has to be the progress dialog of
        // the lookup.
        assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
        // The progress dialog is gone once the result has arrived.
        assertNull(shadowOf(screen).getDialogById(Audio453665.DIALOG_CONTEXT_GETTING_TRACK_INFO));
        assertTrue(info.isShowing());
        assertEquals("Middle tone", text(info, R.id.title_text));
        assertEquals(Arrays.asList("Tester", "Tones", "1999"), Arrays.asList(
                text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text)));
        assertEquals("A short middle tone", text(info, R.id.description_text));
        // An asset has no statistics, so that field is hidden.
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatisticsAndABadServerIsNotAskedAgain() throws Exception {
        String base = shoutcast();
        servicePlays(new String[] {base + "/a", base + "/b", "Audio453665/missing.wav"},
                new String[] {"live", "live", "asset"});
        open();
        // The seven values split into 12 current listeners, status 1 (online), 30 peak, 100
        // maximum, 9 unique, a bitrate of 128 and the title "Band - Song", as the expected text
        // below shows.
        statsPage = "<html><body>12,1,30,100,9,128,Band - Song</body></html>";
        Dialog info = trackInfo(0);
        // The playlist title comes first, then a blank line, then the song title from the server.
        assertEquals("Live A\n\nBand - Song", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
        press(info, DialogInterface.BUTTON_POSITIVE);

        // This body doesn't hold seven comma-separated values, so parse gives
        // ShoutcastInfo.empty() and the dialog shows the title alone.
        statsPage = "<html><body><h1>Status</h1></body></html>";
        assertEquals("Live B", text(trackInfo(1), R.id.title_text));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The repeated lookup of the same bad server makes no new request: one for Live A and one
        // for Live B make two.
        assertEquals("Live B", text(trackInfo(1), R.id.title_text));
        assertEquals(2, statsAsked.get());

        // The third track is an asset file that isn't there, so the lookup fails and the toast
        // names its title.
        trackInfo(2);
        assertEquals("Error getting the track info: Missing", ShadowToast.getTextOfLatestToast());
        // The progress dialog is gone after an error, too.
        assertNull(shadowOf(screen).getDialogById(Audio453665.DIALOG_CONTEXT_GETTING_TRACK_INFO));
    }

    /** Write-settings and storage grants, as the framework's screens give them. */
    private void allowWriteSettings(boolean aAllowed) {
        // Writing settings is granted as an app op; MODE_ERRORED is how the refusal is modelled.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                aAllowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void answerStorageRequest(boolean aGranted) {
        String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The request code comes from the screen's own last request, so the result reaches its
        // handler.
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        // The grant is made before the result arrives, so the screen finds it held if it checks
        // again.
        if (aGranted) shadowOf(app).grantPermissions(permission);
        screen.onRequestPermissionsResult(code, permission, new int[] {
                aGranted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** The SetRingtoneService intent the screen started last, null without one. */
    private Intent ringtoneIntent() {
        // Every started intent is consumed until the SetRingtoneService one; intents for other
        // services are discarded.
        for (Intent started; null != (started = shadowOf(app).getNextStartedService()); ) {
            if (started.getComponent().getClassName().equals(SetRingtoneService.class.getName())) return started;
        }
        return null;
    }

    /** Runs the SetRingtoneService the screen started, with its intent, as the framework would. */
    private void runRingtoneService() {
        Intent started = ringtoneIntent();
        // The service is built with the screen's intent and run directly, because Robolectric
        // doesn't run started services.
        Robolectric.buildService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
    }

    @Test
    public void ringtoneNotificationAndAlarmSetTheDefaultAfterThePermissionSteps() throws Exception {
        // With writing settings refused, the first choice has to go through the explanation
        // dialog.
        allowWriteSettings(false);
        open();
        contextItem(0, R.string.audio_context_menu_ringtone);
        // The positive button leads to the system's write-settings screen, opened for a result.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        // The grant is in place before the result returns, so the screen goes on to the storage
        // request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        answerStorageRequest(true);
        runRingtoneService();
        assertSetTo(RingtoneManager.TYPE_RINGTONE, "Audio453665/tone_low.wav", Environment.DIRECTORY_RINGTONES);

        // With both grants held, the sound is set at once.
        contextItem(1, R.string.audio_context_menu_notification_sound);
        // Both grants are held now, so each choice starts the service with no dialog or request.
        runRingtoneService();
        contextItem(2, R.string.audio_context_menu_alarm_sound);
        runRingtoneService();
        assertSetTo(RingtoneManager.TYPE_NOTIFICATION, "Audio453665/tone_mid.wav", Environment.DIRECTORY_NOTIFICATIONS);
        assertSetTo(RingtoneManager.TYPE_ALARM, "Audio453665/tone_high.wav", Environment.DIRECTORY_ALARMS);
    }

    /** The default of the type is a MediaStore entry in the type's public folder holding the track. */
    private void assertSetTo(int aType, String aAsset, String aFolder) throws Exception {
        // The type's current default is expected to be a MediaStore entry the service created.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, aType);
        try (Cursor entry = app.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            // Any trailing slash is stripped, so "Alarms/" and "Alarms" both match the folder
            // name.
            assertEquals(aFolder, entry.getString(0).replaceAll("/$", ""));
        }
        try (InputStream copy = app.getContentResolver().openInputStream(uri);
             InputStream asset = app.getAssets().open(aAsset)) {
            // The copy has to hold the asset's exact bytes.
            assertArrayEquals(ByteStreams.toByteArray(asset), ByteStreams.toByteArray(copy));
        }
    }

    @Test
    public void aRefusalAtAnyPermissionStepSetsNothing() {
        allowWriteSettings(false);
        open();
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        // Declining the explanation opens no settings screen.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        // Back from the settings screen without the grant: no storage request follows.
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Back from settings with writing still refused, the screen has to stop before asking for
        // storage.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        // Storage refused.
        allowWriteSettings(true);
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        // Storage is denied, so no SetRingtoneService intent may follow.
        answerStorageRequest(false);
        assertNull(ringtoneIntent());
    }

    @Test
    public void aLiveStreamIsRefusedWithItsToast() {
        // The track's "live" type alone is expected to cause the refusal.
        servicePlays(new String[] {"http://127.0.0.1:9/live"}, new String[] {"live"});
        // Storage is granted up front, so the refusal can't come from the permission steps.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        contextItem(0, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneIntent());
    }

    private String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        // The share intent is expected directly, not wrapped in a chooser.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsTheNowPlayingTextWithArtistAlbumYearAndAStreamsUrl() {
        servicePlays(new String[] {"Audio453665/tone_low.wav", "http://host/song.mp3", "http://host/untitled.mp3"},
                new String[] {"asset", "stream", "stream"});
        // The playlist items are edited after setPlaylist but before open(), so the screen sees
        // the changes.
        Playlist playlist = audio.getPlaylist();
        playlist.itemAt(0).album = "Tones";
        playlist.itemAt(1).artist = "Band";
        playlist.itemAt(1).year = "1999";
        playlist.itemAt(2).title = "";
        open();
        // Row 0 adds the album in parentheses; row 1 adds artist and year, then the stream's URL;
        // row 2 has an empty title, so only its URL follows "Listening to".
        String[] texts = {"Listening to Live A (Tones)", "Listening to Live B (Band, 1999) http://host/song.mp3",
                "Listening to http://host/untitled.mp3"};
        for (int row = 0; row < texts.length; ++row) {
            contextItem(row, R.string.audio_context_menu_share);
            assertEquals(texts[row], shared());
        }
        // Nothing current: the options menu shares the app's title.
        choose(R.id.share);
        // With no current track, the options menu shares the app's title.
        assertEquals("Listening to Audio", shared());
    }

    private void tap(int aId) {
        screen.findViewById(aId).performClick();
        idle();
    }

    private void choose(int aId) {
        shadowOf(screen).clickMenuItem(aId);
        idle();
    }

    private boolean checked(int aId) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Called by hand so the check marks come from the current state before they are read.
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(aId).isChecked();
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAcrossARestart() {
        open();
        // Each tap on repeat moves one step through current track, all tracks and off, in that
        // order.
        for (String toast : new String[] {"Repeating the current track", "Repeating all tracks", "Repeat is off"}) {
            tap(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        choose(R.id.repeat_mode_all);
        choose(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);

        // The first activity is destroyed and a new one is built, so the modes can only come from
        // stored state.
        controller.pause().stop().destroy();
        open();
        assertTrue(checked(R.id.repeat_mode_all));
        assertTrue(checked(R.id.shuffle_mode_on));
        // The modes are stored under AudioActivity's preferences file, with the repeat mode kept
        // by its enum name.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.mivorio.dev686881.app880142.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void rotationKeepsTheStateAndTheInfoDialog() throws Exception {
        open();
        // Shuffle changes the row order, so the rotation check below also proves the order was
        // kept.
        tap(R.id.indicator_shuffle);
        java.util.List<String> order = rows();
        // An info dialog is open when the activity is recreated.
        trackInfo(0);
        controller.recreate();
        idle();
        screen = controller.get();
        // The framework shows the info dialog again from these (Robolectric keeps no managed dialogs).
        assertTrue(screen.showingTrackInfo);
        // The kept title is the title of the first row in shuffled order.
        assertEquals(order.get(0), screen.trackInfoTitle);
        assertEquals(order, rows());
    }

    @Test
    public void theCacheSyncMarksATrackWhoseFileIsGoneAsNoLongerCached() {
        AudioCacheMap map = new AudioCacheMap(null);
        // The stored path points at a file that doesn't exist, so the sync has something to
        // correct.
        map.setPath("Audio453665/tone_mid.wav", "/nowhere/tone_mid.wav");
        map.setFlag("Audio453665/tone_mid.wav", true);
        // The map is registered under the cache file name that tearDown clears.
        AudioCacheService.registerCache("audio_cache.dat", map);
        assertTrue(map.isInCache("Audio453665/tone_mid.wav"));
        // AsyncTasks run inline, so the sync finishes inside open().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        open();
        // The sync found no file at the stored path and cleared the cached flag.
        assertFalse(map.isInCache("Audio453665/tone_mid.wav"));
    }
}
