/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, reporting each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so other components can poll it through the
 * static getStatus helpers. The last loaded or expanded playlist is kept in a static field: LOAD
 * fills it, EXPAND reads it and replaces it with the expanded copy, and SAVE writes it out. A
 * CANCEL intent is caught in onStartCommand on the main thread and flags the running loader or
 * expander, which the worker checks after its step returns.
 */
package com.mivorio.dev686881.app880142;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An EXPAND or SAVE only works after a LOAD, or after setLoadedPlaylist, has filled
 * loadedPlaylist.
 */
public class Audio453665_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate; every broadcast in this class depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the expander from the latest EXPAND in this instance, so its cancelled state is still
     * seen by a later LOAD.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the loader from the latest load or save, so onStartCommand and onDestroy can cancel
     * it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Mirrors the value persisted by setStatus; broadcastError reads it, so setStatus must run
     * before any error broadcast.
     */
    private volatile PlaylistStatus status;
    
    public Audio453665_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio453665_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.action.LOAD", null, context, Audio453665_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent with no
        // such extra gets one day.
        intent.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an IO error. Cancel
     * leaves the status as the caller set it; a failure is ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            // The time is taken before the load, so time spent loading is not counted toward the
            // file's age.
            final long currentTimeMillis = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled() || this.loader.isFailed()) {
                if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // For example, with maxAgeMillis set to one day and a timestamp two days old, age
            // exceeds the limit and the result is STALE; a timestamp later than now gives a
            // negative age, which is also stale.
            final long age = currentTimeMillis - this.loader.timestamp;
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.loader.createPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before onHandleIntent stores it or
            // broadcasts.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException ex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException ex2) {
            ex2.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }
    
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file that setStatus writes, so any component with a context
        // sees the worker's latest status.
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev686881.app880142.Audio453665.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text does not name a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getActionPrefix() {
        // Action and broadcast names begin with this prefix; the extra keys use a different prefix
        // and do not.
        return "com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.";
    }
    
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audio453665_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips the save and reports ERROR_SAVING with
        // an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The save loader is stored in the field, but onDestroy leaves it alone while status
            // is SAVING; only a CANCEL intent flags it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                // The error broadcast carries the filename but no playlist id.
                this.broadcastError(filename, null);
            }
        }
        else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so the new status is on disk before the worker goes on, and
        // a getStatus call made after this step reads it.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev686881.app880142.Audio453665.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status must already be set, since it travels with the error.
        intent.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getLoadedPlaylist() {
        return Audio453665_PlaylistManager.loadedPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here, and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // IntentService destroys itself once its queue is empty; a loader still pending or running
        // is flagged as cancelled, unless a save is under way.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.action.LOAD".equals(action)) {
                // Set first, so a caller polling isLoading sees the work at once.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.FILENAME");
                // If the extra is absent the limit is one day; createLoadIntent passes 0, which
                // means no limit.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even when loadPlaylist returned a playlist.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast goes out, so receivers
                            // that call getLoadedPlaylist find it.
                            Audio453665_PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why loading failed: NOT_FOUND, STALE or
                        // ERROR_LOADING, as loadPlaylist set it.
                        broadcastIntent.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // A null or empty filename fails at once without touching the loader.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist loadedPlaylist = Audio453665_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null) {
                    // The id is kept so later error broadcasts can name the playlist even after
                    // the static field changes.
                    final String playlistId = loadedPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Each of these four extras must name a string-array resource; getStringArray
                    // throws Resources.NotFoundException for an id it cannot find, and nothing
                    // here catches it.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFilename = intent.getStringExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.FILENAME");
                    // A missing filename counts as non-empty, so saving can still be requested;
                    // savePlaylist then reports ERROR_SAVING for the null name.
                    final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander starts from the loaded playlist's id and name and
                            // copies its metadata; the tracks come from the four parallel resource
                            // arrays.
                            this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.title = loadedPlaylist.title;
                                this.expander.album = loadedPlaylist.album;
                                this.expander.artist = loadedPlaylist.artist;
                                this.expander.artwork = loadedPlaylist.artwork;
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A CANCEL that arrived while tracks were being added is detected here, after
                    // the build has returned.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the static playlist is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio453665_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The status then moves on from EXPANDED to SAVING and ends at SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no loaded playlist there is no id, so the error broadcast carries
                    // neither a filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.action.SAVE".equals(action)) {
                // Setting SAVING here as well as in savePlaylist means even a rejected request
                // passes through SAVING before ending at ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio453665_PlaylistManager.loadedPlaylist, intent.getStringExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker, so a cancel
        // takes effect at once instead of waiting behind queued work.
        if (intent != null && "com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent does nothing further with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
