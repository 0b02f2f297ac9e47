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
    // The screens' API. Bodies are the playback issue's: until then they only hold state.
    //----------------------------------------------------------------------------------------------
    int startIndex;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    void setPlaylist(Playlist aPlaylist) { playlist = aPlaylist; servicePlaylist = aPlaylist; }
    Playlist getPlaylist() { return playlist; }
    String playAction() { return "com.mivorio.dev686881.app880142.audio.action.PLAY"; }
    String pauseAction() { return "com.mivorio.dev686881.app880142.audio.action.PAUSE"; }
    String stopAction() { return "com.mivorio.dev686881.app880142.audio.action.STOP"; }
    String prevAction() { return "com.mivorio.dev686881.app880142.audio.action.PREV"; }
    String nextAction() { return "com.mivorio.dev686881.app880142.audio.action.NEXT"; }
    void setAutoPlay(boolean aAutoPlay) { }
    AudioItem getCurrentItem() { return null != playlist ? playlist.currentItem() : null; }
    String getTrackTitle() { return null; }
    PlaybackState getState() { return state; }
    boolean isStopped() { return state == PlaybackState.Stopped; }
    boolean isPaused() { return state == PlaybackState.Paused; }
    boolean isPlaying() { return state == PlaybackState.Playing; }
    boolean isStreaming() { return false; }
    boolean isPrepared() { return false; }
    int getPosition() { return -1; }
    int getDuration() { return -1; }
    void seekTo(int aPosition) { }
    Playlist.ShuffleMode getShuffleMode() { return null != playlist ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }
    Playlist.RepeatMode getRepeatMode() { return null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF; }
    void setRepeatMode(Playlist.RepeatMode aMode) { if (null != playlist) playlist.repeatMode = aMode; }
    //----------------------------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent aIntent) {
        return new ServiceBinder<AudioService>(this);
    }
}
