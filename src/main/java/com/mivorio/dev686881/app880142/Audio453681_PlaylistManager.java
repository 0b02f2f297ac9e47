/*
 * Loads, expands and saves playlists on the background worker thread of an IntentService, and
 * reports each outcome to the app through local broadcasts. Work passes through the static
 * currentPlaylist: a load sets it, an expand reads it and replaces it with the expanded result,
 * and a save writes it to a file, so expand and save need an earlier load or setCurrentPlaylist.
 * Each step records a PlaylistStatus both in a volatile field and in shared preferences, so the
 * static isX helpers can check progress from any context. Cancel requests are handled in
 * onStartCommand on the main thread, which sets flags the worker checks between steps.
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

public class Audio453681_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev686881.app880142.Audio453681.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev686881.app880142.PlaylistManager.";
    /**
     * The status preferences file is named after the action prefix, so readStatus from any context
     * opens the same file that setStatus writes.
     */
    private static final String preferenceFilename = ACTION_PREFIX;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, small enough for int arithmetic before widening to
     * long.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;     // one day
    private static final String STATUS = "STATUS";


    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Each resource id defaults to 0 when absent, and all four are passed to getStringArray during
     * an expand, so callers must supply every one of them.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";


    /**
     * Set on the main thread by ACTION_CANCEL and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status; setStatus also persists it for readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;
    /**
     * The main thread cancels these objects in onStartCommand and onDestroy while the worker
     * builds them, so both fields are volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader store;

    /**
     * Static, so it is shared by every service instance and outlives onDestroy for as long as the
     * process lives.
     */
    private static Playlist currentPlaylist;

    public Audio453681_PlaylistManager() {
        super("Audio453681_PlaylistManager");
    }

	static void setCurrentPlaylist(Playlist playlist) {
		Audio453681_PlaylistManager.currentPlaylist = playlist;
	}

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onHandleIntent call, so the broadcaster is ready for every
        // result.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone. A load is cancelled only by switching the loader's mode,
        // and a running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isRunning() || store.isPending() ) {
                    store.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the worker queue, so a
        // cancel takes effect at once instead of waiting behind queued work. The cancel intent
        // still reaches onHandleIntent, where it matches no action.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the work starts, so isLoadingOrExpanding sees it
                // during the load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after loading and outranks a loaded playlist. The
                    // expander field can remain from an earlier expand in this service instance,
                    // so its cancelled state counts here too.
                    if (cancelled || 
                            (store != null && store.isCancelled()) || 
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the input for later expand and save
                            // actions.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        return;		//return if playlist was loaded
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                        return;     //return if no playlist was loaded
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                // The filename is overwritten below and may become null when the extra is absent.
                // "".equals(null) is false, so saving then follows the extra, and savePlaylist
                // reports ERROR_SAVING for the null name.
                String filename = "";
                // Works on a snapshot of the shared playlist as it was when the expand began.
                final Playlist initialPlaylist = currentPlaylist;
                final String id;
                Playlist expandedPlaylist = null;
                if (initialPlaylist != null) {
                    id = initialPlaylist.id;
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename always disables saving, whatever the extra says.
                    if ("".equals(filename)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                        return;
                    } else if (initialPlaylist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The expander is stored in the field before it builds, so a cancel on
                            // the main thread can reach it mid-build.
                            expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
                            if (expander != null) {
                                String filenames[] = res.getStringArray(filesResID);
                                String titles[] = res.getStringArray(titlesResID);
                                String descriptions[] = res.getStringArray(descriptionsResID);
                                String trackTypes[] = res.getStringArray(trackTypesResID);
                                // Metadata is copied from the original playlist; only the tracks
                                // come from the resource arrays.
                                expander.description = initialPlaylist.description;
                                expander.imageUri = initialPlaylist.imageUri;
                                expander.author = initialPlaylist.author;
                                expander.category = initialPlaylist.category;
                                expandedPlaylist = expander.addTracks(
                                        filenames,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();
                            }
                        } 
                    } 
                } else {
                    // With no current playlist, the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // An expander cancelled while building wins over any result it produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast, and currentPlaylist is then
                    // replaced with the expanded result.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // A save here replaces EXPANDED with SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    } else {
                        return;     //return if playlist was expanded but not saved
                    }
                } else {
                    // A null result, for example when getResources returned null, reports
                    // ERROR_EXPANDING with the playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds when this intent is handled, which may be
                // null and is then reported as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;
            }
        }
    }

    /**
     * Writes the playlist through a new loader built from it, then broadcasts PLAYLIST_SAVED on
     * success. A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in the store field so onDestroy can see it; onDestroy does not cancel it while the
        // status is SAVING.
        store = new Playlist.PlaylistLoader(playlist);
        if (store == null) {
            return;
        }

        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }

    /**
     * Reads the status field at the time of the call, so every caller sets the status first.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the persisted status, which lasts across service instances until the next
     * setStatus.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so the new status is stored before any broadcast that
        // follows it.
        final SharedPreferences settings = getSharedPreferences(preferenceFilename, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor. putString(STATUS, status.name());
                settingsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored names come from setStatus, which
     * writes enum names, so valueOf matches a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = cw.getSharedPreferences(preferenceFilename, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the loaded playlist, or null with the reason left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        store = new Playlist.PlaylistLoader();
        if (store == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // Taken before the load, so time spent loading does not count toward the age.
            long now = System.currentTimeMillis();
            store.load(this, filename);
            // A cancelled load returns without a status change; onHandleIntent then records
            // CANCELLED_LOADING.
            if (store.isCancelled()) {
                return null;
            }
            if (store.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            long playlistAge = now - store.timestamp;
            // Example: with a max age of 86,400,000 ms, a file saved 90,000,000 ms ago is STALE. A
            // timestamp in the future gives a negative age and is also STALE.
            if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = store.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    public static String getActionPrefix() { return Audio453681_PlaylistManager.ACTION_PREFIX; }

    static Intent createLoadIntent(Context cw, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, cw, Audio453681_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a saved playlist of any age loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

}
