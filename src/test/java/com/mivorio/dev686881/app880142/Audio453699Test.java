/*
 * Runs the Audio453699 screen as a user would, but without playback. step() takes one started
 * service at a time. It hands playlist manager intents to a fresh manager's onHandleIntent, idles
 * the main looper so the manager's broadcasts reach the screen, and keeps every other intent in
 * others. settle() repeats step() until the queue is empty and returns the last segment of each
 * handled action, so tests can assert sequences such as LOAD then EXPAND then SAVE. Helpers
 * long-press a row and pick a context menu item by its label. The track info helper waits on the
 * screen's background lookup before reading dialog 2. Both services are bound in setup as real
 * playback would bind them.
 */
package com.mivorio.dev686881.app880142;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Audio453699 run as a user runs it: its playlist manager handles the intents the screen starts,
 * and AudioService is bound through its own onBind.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio453699Test {
    private static final String P = "com.mivorio.dev686881.app880142.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started intents meant for anything but the playlist manager, such as the play intent the
     * autoplay test looks for.
     */
    private final List<Intent> others = new ArrayList<>();
    /**
     * Only the stream test starts a server, so the teardown checks it for null.
     */
    private HttpServer server;
    // Held here as the system holds a running service: the binders hold them weakly
    private AudioService audioService;
    private AudioCacheService cacheService;

    @Before
    public void bindServices() {
        // The broadcast manager is a static: no receiver of an earlier test's screen may answer
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent audio = new Intent(P + "audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audio, audio.getComponent(), audioService.onBind(audio));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), cacheService.onBind(cache));
    }

    @After
    public void stopServer() {
        if (null != server) server.stop(0);
        DataSource.reset();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the next intent started for the playlist manager; its broadcasts reach the screen. */
    private String step() {
        // The loop's update adds an intent to others only when the loop goes on, which happens
        // just for intents that aren't the manager's; a manager intent returns before that.
        for (Intent intent; null != (intent = shadowOf(app).getNextStartedService()); others.add(intent)) {
            ComponentName component = intent.getComponent();
            if (component.getClassName().equals(Audio453699_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio453699_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
                idle();
                // Keeps the text after the last dot, so an action ending in ".LOAD" gives "LOAD".
                return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            }
        }
        // null once the queue is empty, which is what ends settle().
        return null;
    }

    private List<String> settle() {
        List<String> actions = new ArrayList<>();
        for (String action; null != (action = step()); ) actions.add(action);
        return actions;
    }

    private ActivityController<Audio453699> start() {
        // Unlike the first-start test, this handles the whole startup at once and keeps the
        // controller for pause, destroy or recreate.
        ActivityController<Audio453699> controller = Robolectric.buildActivity(Audio453699.class).setup();
        settle();
        return controller;
    }

    private static List<String> titles(Audio453699 aScreen) {
        RecyclerView list = aScreen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); ++i) {
            // Collects the shown title of each laid-out row, in row order.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.list_row_title)).getText().toString());
        }
        return titles;
    }

    /** Long-presses the row and picks the item of its context menu. */
    private static void contextMenu(Audio453699 aScreen, int aRow, int aItem) {
        ((RecyclerView) aScreen.findViewById(R.id.recycler)).getChildAt(aRow).performLongClick();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        int i = 0;
        while (!aScreen.getString(aItem).equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) ++i;
        shadowOf(menu).clickOnItem(i);
        idle();
    }

    /** Track info from the context menu; returns dialog 2 once the lookup has ended. */
    private static Dialog trackInfo(Audio453699 aScreen, int aRow) throws Exception {
        contextMenu(aScreen, aRow, R.string.audio_context_menu_track_info);
        // Waits up to 20 seconds for the background lookup to end; without it, dialog 2 might be
        // read before the lookup fills it.
        if (null != aScreen.trackInfoTask) aScreen.trackInfoTask.get(20, TimeUnit.SECONDS);
        idle();
        // Dialog 2 is the track info; dialog 3 is the progress dialog that the tests expect to be
        // gone.
        return shadowOf(aScreen).getDialogById(2);
    }

    /** The titles in the screen's playlist order, the order a tap on a row plays from. */
    private static List<String> order(Audio453699 aScreen) {
        // The playlist is a private field of the screen, so it is read by reflection.
        Playlist playlist = ReflectionHelpers.getField(aScreen, "playlist");
        List<String> order = new ArrayList<>();
        for (int i = 0; i < playlist.size(); ++i) order.add(playlist.itemAt(i).title);
        return order;
    }

    private static String text(Dialog aDialog, int aId) {
        return ((TextView) aDialog.findViewById(aId)).getText().toString();
    }

    @Test
    public void expandsItsPlaylistOnFirstStartAndLoadsTheSavedOneAfter() {
        // Built without start() so that each manager intent can be checked as it comes.
        ActivityController<Audio453699> first = Robolectric.buildActivity(Audio453699.class).setup();
        // Nothing saved yet: PLAYLIST_NOT_LOADED, and the screen asks for the expansion
        assertEquals("LOAD", step());
        // While the expansion runs, the refresh item shows an action view, a busy indicator; it is
        // cleared once EXPAND is handled.
        MenuItem refresh = shadowOf(first.get()).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        assertEquals(Arrays.asList("EXPAND"), settle());
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("Chime A", "Chime B", "Chime C"), titles(first.get()));
        // Tearing the screen down makes it save the expanded playlist, the SAVE handled next.
        first.pause().stop().destroy();
        assertEquals(Arrays.asList("SAVE"), settle());
        // PLAYLIST_LOADED: the saved playlist, which the screen saves again, and no expansion
        ActivityController<Audio453699> later = Robolectric.buildActivity(Audio453699.class).setup();
        // The second screen finds the saved file, so LOAD is followed only by a SAVE and there is
        // no EXPAND.
        assertEquals(Arrays.asList("LOAD", "SAVE"), settle());
        assertEquals(Arrays.asList("Chime A", "Chime B", "Chime C"), titles(later.get()));
    }

    @Test
    public void opensWithItsTitleToolbarControlsAndTracks() {
        Audio453699 screen = start().get();
        assertEquals("Chimes", screen.getTitle().toString());
        assertTrue(screen.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // The three asset chimes are listed, with nothing playing yet.
        assertEquals(3, titles(screen).size());
    }

    /** The screen opens the asset itself: every file descriptor is this one tagged data source. */
    private static void tagAssets() {
        // Any descriptor the screen opens maps to the key "asset", so the tags registered below
        // answer every asset lookup.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "C major");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsAndRemovesTheProgressDialog() throws Exception {
        tagAssets();
        Audio453699 screen = start().get();
        Dialog info = trackInfo(screen, 2);
        assertTrue(info.isShowing());
        assertEquals("C major", text(info, R.id.title_text));
        assertEquals("Bells", text(info, R.id.artist_text));
        assertEquals("Chimes", text(info, R.id.album_text));
        assertEquals("2001", text(info, R.id.year_text));
        // After the lookup ends, the progress dialog is removed and the track being looked up is
        // cleared.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(screen.gettingTrackItem);
    }

    @Test
    public void aStreamShowsItsStatisticsAndAnHtmlAnswerIsRememberedAsBad() throws Exception {
        // A one-element array lets the server's lambda read a page that the test swaps later. Per
        // the assertions, the fields give 12 listeners, 30 peak, 100 maximum, 9 unique, 128 kbps,
        // and the song last.
        final String[] page = {"<html><body>12,1,30,100,9,128,Band - Song</body></html>"};
        // Counts the requests the screen makes to the server, so the test can see when a lookup is
        // skipped.
        final int[] asked = {0};
        // Port 0 lets the system pick a free port, which the stream URL then carries.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The stream's statistics are fetched from /7.html on the stream's host, not from the
        // stream path itself.
        server.createContext("/7.html", exchange -> {
            ++asked[0];
            byte[] body = page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        // The saved playlist holds a live stream
        Playlist saved = new Playlist.PlaylistExpander(Audio453699.class.getName(), "Radio")
                .addTracks(new String[]{url, "missing.wav"}, new String[]{"Radio", "Missing"},
                        new String[]{"A station", ""}, new String[]{"live", "asset"}).build();
        // Saved under the file name the screen loads, so start() finds this two-track playlist and
        // does not expand the assets.
        new Playlist.PlaylistLoader(saved).save(app, "Audio453699_playlist.json");
        Audio453699 screen = start().get();
        Dialog info = trackInfo(screen, 0);
        String n = System.getProperty("line.separator");
        // The title shows the track title, a blank line, then the song from the page; the line
        // separator is the platform's own.
        assertEquals("Radio" + n + n + "Band - Song", text(info, R.id.title_text));
        assertEquals("Stream is online" + n + "Listeners: 12 (9 unique)" + n + "Peak listeners: 30" + n
                + "Maximum listeners: 100" + n + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        // A page without the comma-separated list is what the screen takes as a bad HTML answer.
        page[0] = "<html><body><h1>SHOUTcast Administrator</h1></body></html>";
        trackInfo(screen, 0);
        // The stream URL is remembered as having given a bad answer, while the dialog still shows
        // the track's own title.
        assertEquals(url, screen.lastBadHtml);
        assertEquals("Radio", screen.trackInfoTitle);
        trackInfo(screen, 0);
        // The third lookup sent no request, so the remembered bad URL is skipped and the count
        // stays at 2; the info dialog is still shown.
        assertEquals(2, asked[0]);
        assertTrue(screen.showingTrackInfo);
        // An asset that can't be opened ends in the toast, with the progress dialog gone
        trackInfo(screen, 1);
        assertEquals("Error getting the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        Audio453699 screen = start().get();
        // Share from row 2's menu sends the third track's title even though nothing is playing.
        contextMenu(screen, 2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Chime C", share.getStringExtra(Intent.EXTRA_TEXT));
        // A tapped track is the current one, which the options menu's share sends
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // The options menu's share sends the current track, which the tap on row 1 just set.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Chime B", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAcrossARestart() {
        ActivityController<Audio453699> first = start();
        Audio453699 screen = first.get();
        // Each press of the repeat button moves on a mode: the first gives single-track repeat,
        // and the second gives repeat of all tracks.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The rows are redrawn in the new order (three tracks keep theirs one time in six)
        while (order(screen).equals(Arrays.asList("Chime A", "Chime B", "Chime C"))) {
            // The menu reshuffles on each click until the order differs from A, B, C, so the check
            // below can tell that the rows were redrawn.
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        }
        idle();
        // After idling, the rows show the shuffled playlist order.
        assertEquals(order(screen), titles(screen));
        // The menu's single repeat replaces the button's repeat-all, and this is the mode that
        // must survive the restart.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        first.pause().stop().destroy();
        // Handles the SAVE from the teardown, so the next screen loads the modes that were just
        // set.
        settle();
        Audio453699 later = start().get();
        Menu menu = shadowOf(later).getOptionsMenu();
        // Called by hand so the item checks are set from the loaded modes before they are read.
        later.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        shadowOf(later).clickMenuItem(R.id.shuffle_mode_off);
        later.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void rotationKeepsTheTrackInfoAndTheList() throws Exception {
        tagAssets();
        ActivityController<Audio453699> controller = start();
        trackInfo(controller.get(), 1);
        // Recreating saves the info dialog's state and the playlist, then starts a new screen.
        controller.recreate();
        // The stopping screen saves; the new one loads that and saves what it loaded
        assertEquals(Arrays.asList("SAVE", "LOAD", "SAVE"), settle());
        // What dialog 2 shows again (Robolectric's activity shadow leaves out Android's restore of
        // managed dialogs, which shows it)
        Audio453699 screen = controller.get();
        assertTrue(screen.showingTrackInfo);
        assertEquals("C major", screen.trackInfoTitle);
        assertEquals("Bells", screen.trackInfoArtist);
        assertEquals(3, titles(screen).size());
    }

    @Test
    public void aRotationDuringAnAssetsLookupAsksAgainBeforeThePlaylistHasLoaded() throws Exception {
        tagAssets();
        List<Runnable> lookups = new ArrayList<>();
        // Lookups are collected and not run, so the asset lookup is still pending when the screen
        // is recreated.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        ActivityController<Audio453699> controller = start();
        contextMenu(controller.get(), 1, R.string.audio_context_menu_track_info);
        controller.recreate();
        // Android's restore of the managed progress dialog (Robolectric's shadow leaves it out)
        controller.get().showDialog(3);
        // There is no settle() after the recreate, so these lookups end while the new screen's
        // playlist load is still queued. The new screen must still fill dialog 2 with the tags.
        for (Runnable lookup : lookups) lookup.run();
        idle();
        assertEquals("C major", text(shadowOf(controller.get()).getDialogById(2), R.id.title_text));
    }

    private void state(String aState) {
        // Imitates the audio service's state broadcast; the default category and the state extra
        // are what the screen's receiver matches.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "broadcast.STATE_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.STATE", aState));
        // Idles just over a second after each state, so timers started by the new state have run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void theTimeBlinksOnlyWhilePaused() {
        Audio453699 screen = start().get();
        View time = screen.findViewById(R.id.time_current);
        List<Integer> seen = new ArrayList<>();
        state("Paused");
        seen.add(time.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        seen.add(time.getVisibility());
        for (String playing : new String[]{"Playing", "Preparing", "Stopped"}) {
            state(playing);
            seen.add(time.getVisibility());
        }
        // Only Paused hides the time, and only after a further 500 ms; for Playing, Preparing and
        // Stopped it stays visible.
        assertEquals(Arrays.asList(View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE), seen);
    }

    @Test
    public void anAutoPlayTrackIsPlayedOnceThePlaylistIsThereWhenTheServiceIsStopped() {
        Robolectric.buildActivity(Audio453699.class,
                new Intent(app, Audio453699.class).putExtra("AutoPlayTrack", 1)).setup();
        settle();
        Intent play = null;
        // The play intent is meant for the audio service, so step() leaves it in others; the last
        // such intent is the one checked.
        for (Intent intent : others) if ((P + "audio.action.PLAY").equals(intent.getAction())) play = intent;
        // The track index is the AutoPlayTrack extra, 1; the -1 default would show that the extra
        // was missing.
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
    }
}
