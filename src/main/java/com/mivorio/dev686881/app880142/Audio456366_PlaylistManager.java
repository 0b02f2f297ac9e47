/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, recording each
 * step's status in shared preferences and reporting results as local broadcasts. Cancel intents
 * are acted on at once in onStartCommand on the main thread, while load, expand and save intents
 * run one at a time in onHandleIntent. The playlist being worked on lives in a static field shared
 * across service instances: a successful load or expand replaces it, and expand and save read it,
 * so expand needs a prior load. writeStatus updates both a volatile field, which is used in
 * broadcasts and onDestroy, and the stored preference read by readStatus and its helpers. The
 * running loader and expander are kept in fields so that cancelling or destroying the service can
 * stop them.
 */
package com.mivorio.dev686881.app880142;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio456366_PlaylistManager extends IntentService {

    /**
     * Status is stored under this preference file and key as the enum constant's name, so
     * readStatus can map it back with valueOf.
     */
    private static final String PREFS_NAME = "com.mivorio.dev686881.app880142.Audio456366.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance and is visible to other classes through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Reads the last status saved in the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status has ever been written.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            // writeStatus only stores name() values, so valueOf finds the matching constant.
            if (settings.contains(PREF_STATUS))
                result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }

    // helper methods for compound states

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    /**
     * EXPANDING counts as loading and as saving, so isExpanding, isLoading and isSaving all return
     * true during an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev686881.app880142.Audio456366.PlaylistManager.";
    /**
     * Gives callers the common prefix of the action and broadcast names built below.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    // action constants for intents
    private static final String ACTION_LOAD     = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND   = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE     = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL   = ACTION_PREFIX + "action.CANCEL";

    // broadcast action constants
    private static final String BCAST_ERROR     = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BCAST_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BCAST_NOT_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_EXPANDED  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_SAVED     = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private LocalBroadcastManager broadcaster;

    // extra constants for intents
    private static final String EXTRA_PREFIX    = "com.mivorio.dev686881.app880142.PlaylistManager.";
    /**
     * Extra keys use their own prefix, which lacks the class segment, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_STATUS    = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME  = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // other internal helpful constants
    private static final long DEFAULT_MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000; // 1 day default

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    /**
     * Factory to generate the Intent to load the Playlist from the given file
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent playlistIntent = new Intent(ACTION_LOAD, null, context, Audio456366_PlaylistManager.class);
        playlistIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero turns the age check in loadPlaylist off, so this intent accepts saved
        // data of any age.
        playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return playlistIntent;
    }


    public Audio456366_PlaylistManager() {
        super("Audio456366_PlaylistManager");
    }

    @Override
    public void onCreate () {
        super.onCreate();

        // onCreate runs before any intent is handled, so broadcaster is set before onHandleIntent
        // sends anything.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop the running background tasks, unless a save is in progress
        if (status != PlaylistStatus.SAVING && loader != null && loader.isRunning())
            loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            // IntentService queues intents for one worker thread, so cancel is handled here to
            // reach work already running instead of waiting behind it. The intent still goes to
            // super and reaches onHandleIntent, where it does nothing. The cancelled flag stays
            // set for this instance, so later load or expand intents it handles end as cancelled.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }        
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * Called on a worker thread to load, expand or save a playlist
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the filename is checked, so every load request leaves a
            // status behind.
            writeStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An intent without the max-age extra gets the one-day default.
            final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);

            if (filename != null && !"".equals(filename)) {

                final Playlist newPlaylist = loadPlaylist(filename, maxPlaylistAge);

                // stop if the service or one of its tasks was cancelled meanwhile
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    writeStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent bCast = new Intent();
                        bCast.setAction(BCAST_LOADED);
                        bCast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast is sent, so
                        // receivers calling getCurrentPlaylist see the new one.
                        setCurrentPlaylist(newPlaylist);
                        bCast.putExtra(EXTRA_FILENAME, filename);
                        bCast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(bCast);
                    }
                }
                else {
                    Intent bCast = new Intent();
                    bCast.setAction(BCAST_NOT_LOADED);
                    bCast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    bCast.putExtra(EXTRA_STATUS, status.name());
                    bCast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(bCast);
                }
            }
            else {
                // Reached for a null or empty filename.
                writeStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            writeStatus(PlaylistStatus.EXPANDING);

            // This local variable shadows the static field and is read once, so the rest of the
            // expansion uses one consistent playlist.
            final Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null) {
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
                
            Playlist newPlaylist = null;
            final String playlistID = currentPlaylist.id;
            // Each array id falls back to 0 when its extra is missing, so callers must supply all
            // four ids for the getStringArray calls below.
            final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // For example, an empty filename gives false whatever the flag, while a null filename
            // with the flag set gives true, and savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = (! "".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // A cancel that arrived before this intent ran stops the expansion before any
            // resources are read.
            if (cancelled) {
                writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            }
            else if (currentPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander starts from the current playlist's id and title; the base URL,
                    // order, description and image are copied over so the expanded playlist keeps
                    // them.
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (expander != null) {
                        final String[] files = res.getStringArray(filesResID);
                        final String[] titles = res.getStringArray(titlesResID);
                        final String[] details = res.getStringArray(descriptionsResID);
                        final String[] trackTypes = res.getStringArray(trackTypesResID);
                        // Reads the volatile field once, so the whole build works on one expander
                        // object.
                        final Playlist.PlaylistExpander myExpander = expander;
                        myExpander.baseUrl = currentPlaylist.baseUrl;
                        myExpander.order = currentPlaylist.order;
                        myExpander.description = currentPlaylist.description;
                        myExpander.imageUrl = currentPlaylist.imageUrl;
                        newPlaylist = myExpander.addTracks(files, titles, details, trackTypes).build();
                    }
                }
            }

            // stop if the expanding was cancelled meanwhile
            if (expander != null && expander.isCancelled()) {
                writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }

            if (newPlaylist != null) {
                // EXPANDED is written before AudioService is told and the broadcast goes out; an
                // optional save afterwards moves the status on to SAVING and then SAVED or
                // ERROR_SAVING, with its own broadcast.
                writeStatus(PlaylistStatus.EXPANDED);

                if (currentPlaylist != null) {
                    AudioService.onPlaylistExpanded(newPlaylist);
                }
                if (newPlaylist != null) {
                    Intent bCast = new Intent();
                    bCast.setAction(BCAST_EXPANDED);
                    bCast.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(newPlaylist);
                    bCast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(bCast);
                }
                if (saveAfterExpanding) {
                    // save the expanded playlist under the given filename
                    savePlaylist(newPlaylist, saveFilename);
                }
            }
            else {
                writeStatus(PlaylistStatus.ERROR_EXPANDING);                
                broadcastError(null, playlistID);
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            // SAVING is written even when no playlist is current; savePlaylist then records
            // ERROR_SAVING and broadcasts the error.
            writeStatus(PlaylistStatus.SAVING);

            final Playlist playlistToSave = getCurrentPlaylist();
            final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlistToSave, saveFilename);
        }

        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
        }
    }

    /*
     * Loads the Playlist from the given file, unless it is older than maxAgeMillis milliseconds.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // blocking call to load the playlist from the file
        Playlist.PlaylistLoader myLoader = loader = new Playlist.PlaylistLoader();
        if (myLoader != null) {
            try {
                // retrieves the playlist data and timestamp
                final long loadTime = System.currentTimeMillis();
                // loadTime is taken before this blocking call, so the age is measured from when
                // the load began.
                myLoader.load(this, filename);
                
                if (! myLoader.isCancelled() && ! myLoader.isFailed()) {
                    // check the age of the playlist before creating it from the data
                    final long playlistTimestamp = myLoader.timestamp;
                    final long playlistAge = loadTime - playlistTimestamp;

                    // A maxAgeMillis of zero or less turns the age check off, so the intent from
                    // createLoadIntent accepts data of any age. Otherwise the age must lie in
                    // 0..maxAgeMillis. For example, loadTime 100000 and timestamp 40000 give an age of
                    // 60000, which is accepted under the one-day default. A timestamp later than
                    // loadTime gives a negative age, which is rejected as STALE.
                    if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        // Only data that passes the age check becomes a Playlist, and AudioService
                        // is told before the caller sends its broadcast.
                        final Playlist myPlaylist = myLoader.createPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                        
                        AudioService.onPlaylistLoaded(myPlaylist);
                            
                        return myPlaylist;
                    }
                    else {
                        writeStatus(PlaylistStatus.STALE);                        
                    }
                }
                else if (myLoader.isFailed()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException notFound) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND.
                writeStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void writeStatus(PlaylistStatus newStatus) {
        status = newStatus;
        
        // commit writes the preference synchronously on the worker thread, unlike apply.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent bCast = new Intent();
        bCast.setAction(BCAST_ERROR);
        bCast.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which step failed; the filename and playlist id are
        // added only when known.
        bCast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            bCast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            bCast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                        
        broadcaster.sendBroadcast(bCast);
    }

    private void savePlaylist(Playlist plToSave, String filename) {
        
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING.
        if (plToSave != null && filename != null && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);

            // Storing the save loader in the loader field lets onDestroy see it together with the
            // SAVING status and leave it running.
            Playlist.PlaylistLoader myLoader = loader = new Playlist.PlaylistLoader(plToSave);
            if (myLoader == null) {
                return;
            }
            try {
                myLoader.save(this, filename);
                writeStatus(PlaylistStatus.SAVED);
                
                Intent bCast = new Intent();
                bCast.setAction(BCAST_SAVED);
                bCast.addCategory(Intent.CATEGORY_DEFAULT);
                bCast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(bCast);
                
                // Returning here means the error lines below run only on rejected input or an
                // IOException.
                return;
            }
            catch (final IOException e) {
            	e.printStackTrace();
            }
        }
        
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
