package com.mivorio.dev686881.app880142;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist. The playlist managers tell it, through the two statics, when they have loaded
 * or expanded a playlist, which may be the one it plays.
 */
public class AudioService extends Service {

    enum PlaybackState {Preparing, Stopped, Playing, Paused}

    /**
     * The playlist the service plays, null while it has none. Static, so that the playlist
     * managers, which are not bound to the service, can compare theirs with it.
     */
    static volatile Playlist servicePlaylist;
    /**
     * A copy of the service's playlist that a manager has loaded since, for the service to take
     * over; null when there is none.
     */
    static volatile Playlist loadedPlaylist;
    /**
     * Set when a manager has expanded the service's playlist since: the tracks the service holds
     * are out of date until it is handed the expanded playlist.
     */
    static volatile boolean playlistExpanded;

    //----------------------------------------------------------------------------------------------
    static void onPlaylistLoaded(Playlist aPlaylist) {
        Playlist playing = servicePlaylist;
        if (null != playing && playing.isSamePlaylist(aPlaylist)) {
            loadedPlaylist = aPlaylist;
        }
    }
    //----------------------------------------------------------------------------------------------
    /**
     * The managers pass the playlist as it was before expanding.
     */
    static void onPlaylistExpanded(Playlist aPlaylist) {
        Playlist playing = servicePlaylist;
        if (null != playing && playing.isSamePlaylist(aPlaylist)) {
            playlistExpanded = true;
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent aIntent) {
        return null;
    }
}
