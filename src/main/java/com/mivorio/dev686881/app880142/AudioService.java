package com.mivorio.dev686881.app880142;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist. The playlist managers tell it, through the two statics, when they have loaded
 * or expanded a playlist, which may be the one it plays.
 * <p>
 * The screens bind it (action START), hand it their playlist with setPlaylist and start it with
 * the actions that playAction() .. nextAction() return. It tells them what it does with local
 * broadcasts: STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
 * Everything runs on the main thread, the MediaPlayer callbacks included.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener,
                   MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnErrorListener {

    enum PlaybackState {Preparing, Stopped, Playing, Paused}

    /**
     * The playlist the service plays, null while it has none. Static, so that the playlist
     * managers, which are not bound to the service, can compare theirs with it.
     */
    static volatile Playlist servicePlaylist;
    /**
     * The playlist that a manager has loaded for the cache's autoplay intent, for the service to
     * take over; null when there is none.
     */
    static volatile Playlist loadedPlaylist;
    /**
     * Set when a manager has expanded the service's playlist since: the tracks the service holds
     * are out of date until it is handed the expanded playlist, so an autoplay intent's track index
     * (of the saved, expanded playlist) does not fit them.
     */
    static volatile boolean playlistExpanded;
    /**
     * The id of the playlist that the cache's autoplay intent had a manager load, because the
     * service was not playing it; null when the service waits for none. A manager that loads it
     * keeps it in loadedPlaylist as well.
     */
    static volatile String awaitedPlaylistId;

    //----------------------------------------------------------------------------------------------
    static void onPlaylistLoaded(Playlist aPlaylist) {
        String awaited = awaitedPlaylistId;
        if (null != aPlaylist && null != awaited && awaited.equals(aPlaylist.id)) {
            loadedPlaylist = aPlaylist;
        }
    }
    //----------------------------------------------------------------------------------------------
    /**
     * The managers pass the expanded playlist, which keeps the id of the one it was expanded from.
     */
    static void onPlaylistExpanded(Playlist aPlaylist) {
        Playlist playing = servicePlaylist;
        if (null != playing && playing.isSamePlaylist(aPlaylist)) {
            playlistExpanded = true;
        }
    }
    //----------------------------------------------------------------------------------------------
    private static final String PREFIX = "com.mivorio.dev686881.app880142.";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * The cache's channel: all the app's audio notifications share the one channel that is named
     * R.string.audio_manager_notification_channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    //----------------------------------------------------------------------------------------------
    /**
     * The track that PLAY starts from when the intent names none and the playlist has no current
     * track. The screens set it back to 0, the first track, whenever they hand over a playlist.
     */
    int startIndex;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set while the service waits for a manager to load the playlist of a cache autoplay intent,
     * to play its track then. A screen that hands over its playlist clears it: what the user
     * chose since comes first.
     */
    private boolean autoPlay;
    private int autoPlayTrack = -1;
    private String autoPlayTitle;
    private BroadcastReceiver playlistLoadedReceiver;
    private MediaPlayer mediaPlayer;
    /**
     * The track the player holds, null when stopped. It stays the one playing when a screen hands
     * over a new copy of the playlist, whose current index may then point elsewhere.
     */
    private AudioItem currentItem;
    private boolean prepared;
    private int playerType;
    /**
     * The start request handled last: stopping after it leaves the service running for later ones.
     */
    private int lastStartId;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    //----------------------------------------------------------------------------------------------
    /**
     * Takes the playlist that the next PLAY indexes. A new copy of the playlist it plays (loaded
     * or expanded by a manager) comes with its current index on the track playing, which goes on.
     */
    void setPlaylist(Playlist aPlaylist) {
        if (null != playlist && playlist != aPlaylist) {
            // The rows of the playlist handed back show no playing track any more
            playlist.playbackState = PlaybackState.Stopped;
        }
        playlist = aPlaylist;
        servicePlaylist = aPlaylist;
        playlistExpanded = false;
        if (null != aPlaylist) {
            aPlaylist.playbackState = state;
        }
    }
    //----------------------------------------------------------------------------------------------
    Playlist getPlaylist() {
        return playlist;
    }
    //----------------------------------------------------------------------------------------------
    String playAction() {
        return "com.mivorio.dev686881.app880142.audio.action.PLAY";
    }
    //----------------------------------------------------------------------------------------------
    String pauseAction() {
        return "com.mivorio.dev686881.app880142.audio.action.PAUSE";
    }
    //----------------------------------------------------------------------------------------------
    String stopAction() {
        return "com.mivorio.dev686881.app880142.audio.action.STOP";
    }
    //----------------------------------------------------------------------------------------------
    String prevAction() {
        return "com.mivorio.dev686881.app880142.audio.action.PREV";
    }
    //----------------------------------------------------------------------------------------------
    String nextAction() {
        return "com.mivorio.dev686881.app880142.audio.action.NEXT";
    }
    //----------------------------------------------------------------------------------------------
    void setAutoPlay(boolean aAutoPlay) {
        autoPlay = aAutoPlay;
        if (!aAutoPlay) {
            stopWaitingForPlaylist();
        }
    }
    //----------------------------------------------------------------------------------------------
    AudioItem getCurrentItem() {
        return currentItem;
    }
    //----------------------------------------------------------------------------------------------
    /**
     * The title of the track the player holds, its uri when it has none; empty when stopped.
     */
    String getTrackTitle() {
        String title = "";
        if (null != currentItem) {
            title = currentItem.title;
            if (null == title || title.length() == 0) {
                title = currentItem.uri;
            }
        }
        return title;
    }
    //----------------------------------------------------------------------------------------------
    PlaybackState getState() {
        return state;
    }
    //----------------------------------------------------------------------------------------------
    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }
    //----------------------------------------------------------------------------------------------
    boolean isPaused() {
        return state == PlaybackState.Paused;
    }
    //----------------------------------------------------------------------------------------------
    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }
    //----------------------------------------------------------------------------------------------
    /**
     * True for a track played from the network: a live stream or any remote track.
     */
    boolean isStreaming() {
        return null != currentItem
                && (currentItem.isStream()
                || (null != currentItem.trackType && currentItem.trackType.isLive()));
    }
    //----------------------------------------------------------------------------------------------
    /**
     * True when the player holds a prepared track, so position and duration are known.
     */
    boolean isPrepared() {
        return prepared;
    }
    //----------------------------------------------------------------------------------------------
    int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }
    //----------------------------------------------------------------------------------------------
    int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }
    //----------------------------------------------------------------------------------------------
    void seekTo(int aPosition) {
        // A player that is still preparing cannot seek
        if (prepared) {
            mediaPlayer.seekTo(aPosition);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, aPosition);
            broadcastManager.sendBroadcast(intent);
        }
    }
    //----------------------------------------------------------------------------------------------
    Playlist.ShuffleMode getShuffleMode() {
        return null != playlist ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
    //----------------------------------------------------------------------------------------------
    Playlist.RepeatMode getRepeatMode() {
        return null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }
    //----------------------------------------------------------------------------------------------
    void setRepeatMode(Playlist.RepeatMode aMode) {
        if (null != playlist) {
            playlist.repeatMode = aMode;
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent aIntent) {
        playerType = aIntent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        stopWaitingForPlaylist();
        releasePlayer();
        if (null != playlist) {
            playlist.playbackState = PlaybackState.Stopped;
        }
        // The managers compare with the service's playlist only while there is a service
        if (servicePlaylist == playlist) {
            servicePlaylist = null;
        }
        super.onDestroy();
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
        lastStartId = aStartId;
        String action = (null != aIntent) ? aIntent.getAction() : null;
        if (playAction().equals(action)) {
            playerType = aIntent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            onPlay(aIntent);
        } else if (pauseAction().equals(action)) {
            pause();
        } else if (stopAction().equals(action)) {
            stop();
        } else if (prevAction().equals(action)) {
            if (null != playlist) {
                moveTo(playlist.previous());
            }
        } else if (nextAction().equals(action)) {
            if (null != playlist) {
                moveTo(playlist.advance(Playlist.AdvanceReason.MANUAL));
            }
        }
        // Restarted without its intent the service would have no playlist to play
        return START_NOT_STICKY;
    }
    //----------------------------------------------------------------------------------------------
    /**
     * PLAY from a screen names a track of the playlist it handed over (-1: the current one). PLAY
     * from the cache's autoplay intent also names the playlist, by PLAYLIST_ID: when the service
     * plays another one, or a copy of it from before an expansion, the intent's
     * PLAYLIST_LOAD_INTENT has that playlist's manager load it, and the track plays once it is
     * loaded.
     */
    private void onPlay(Intent aIntent) {
        int index = aIntent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = aIntent.getStringExtra(EXTRA_TITLE);
        String playlistId = aIntent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (null != playlistId
                && (null == playlist || !playlistId.equals(playlist.id) || playlistExpanded)) {
            waitForPlaylist(playlistId, index, title,
                    aIntent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                    (PendingIntent) aIntent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            return;
        }
        if (null == playlist) {
            return;
        }
        if (!playlist.isValid(index)) {
            index = playlist.isValid(playlist.currentIndex()) ? playlist.currentIndex() : startIndex;
        }
        index = findTrack(index, title);
        AudioItem item = playlist.itemAt(index);
        if (null == item) {
            return;
        }
        if (state != PlaybackState.Stopped && index == playlist.currentIndex()
                && item.isSameTrack(currentItem)) {
            // The track the player holds: a paused one goes on, a playing one is left playing
            if (state == PlaybackState.Paused) {
                resume();
            }
        } else {
            playTrack(index);
        }
    }
    //----------------------------------------------------------------------------------------------
    /**
     * The index of the track with the title that the autoplay intent names, in case the playlist
     * has been reordered since the intent was made; the index itself when it holds that track, or
     * when no track has that title.
     */
    private int findTrack(int aIndex, String aTitle) {
        AudioItem item = playlist.itemAt(aIndex);
        if (null != aTitle && (null == item || !aTitle.equals(item.title))) {
            for (int i = 0; i < playlist.size(); ++i) {
                if (aTitle.equals(playlist.itemAt(i).title)) {
                    return i;
                }
            }
        }
        return aIndex;
    }
    //----------------------------------------------------------------------------------------------
    private void waitForPlaylist(String aPlaylistId, int aIndex, String aTitle,
                                 String aManagerPrefix, PendingIntent aLoadIntent) {
        stopWaitingForPlaylist();
        if (null == aManagerPrefix || null == aLoadIntent) {
            return;
        }
        awaitedPlaylistId = aPlaylistId;
        autoPlay = true;
        autoPlayTrack = aIndex;
        autoPlayTitle = aTitle;
        // The manager's broadcasts are its prefix plus "broadcast." and their name
        IntentFilter filter = new IntentFilter(aManagerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(aManagerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context aContext, Intent aIntent) {
                onPlaylistLoadDone(aIntent.getAction().endsWith(".PLAYLIST_LOADED"));
            }
        };
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        try {
            aLoadIntent.send();
        } catch (PendingIntent.CanceledException ex) {
            stopWaitingForPlaylist();
        }
    }
    //----------------------------------------------------------------------------------------------
    /**
     * The manager has loaded a playlist, or found none to load. onPlaylistLoaded has kept the
     * awaited one in loadedPlaylist before the manager broadcast.
     */
    private void onPlaylistLoadDone(boolean aLoaded) {
        Playlist.sync();
        Playlist loaded = loadedPlaylist;
        String awaited = awaitedPlaylistId;
        if (aLoaded && (null == loaded || null == awaited || !awaited.equals(loaded.id))) {
            // Another playlist of the same manager
            return;
        }
        boolean play = aLoaded && autoPlay;
        int index = autoPlayTrack;
        String title = autoPlayTitle;
        stopWaitingForPlaylist();
        if (play) {
            loadedPlaylist = null;
            // A screen may have handed over its copy of that playlist meanwhile
            if (!loaded.isSamePlaylist(playlist) || playlistExpanded) {
                setPlaylist(loaded);
            }
            index = findTrack(index, title);
            if (playlist.isValid(index)) {
                playTrack(index);
            }
        }
    }
    //----------------------------------------------------------------------------------------------
    private void stopWaitingForPlaylist() {
        if (null != playlistLoadedReceiver) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
        awaitedPlaylistId = null;
        autoPlay = false;
        autoPlayTrack = -1;
        autoPlayTitle = null;
    }
    //----------------------------------------------------------------------------------------------
    /**
     * After PREV or NEXT: plays the new current track, or stops when there is none. While stopped
     * they only move the current track, as the screens do for a playlist the service is not on.
     */
    private void moveTo(int aIndex) {
        if (!playlist.isValid(aIndex)) {
            stop();
        } else if (state == PlaybackState.Stopped) {
            // Sent again, for the screens to redraw the current row
            setState(PlaybackState.Stopped);
        } else {
            playTrack(aIndex);
        }
    }
    //----------------------------------------------------------------------------------------------
    private void playTrack(int aIndex) {
        releasePlayer();
        playlist.setCurrent(aIndex);
        currentItem = playlist.itemAt(aIndex);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Keeps the CPU running while the screen is off
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            setDataSource(currentItem);
        } catch (IOException | IllegalArgumentException ex) {
            fail(ex.getMessage());
            return;
        }
        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, aIndex);
        broadcastManager.sendBroadcast(intent);
        // The screens read the title on Preparing; the now-playing text follows the state, so
        // that they do not take it for the text of a stopped player
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
        startForeground(R.id.audio_playback_notification, buildNotification());
        mediaPlayer.prepareAsync();
    }
    //----------------------------------------------------------------------------------------------
    /**
     * An asset's uri is relative to the playlist's folder, or to the assets root when the folder
     * is empty; a file's uri is its path and a remote track's its url.
     */
    private void setDataSource(AudioItem aItem) throws IOException {
        if (aItem.isAsset()) {
            String folder = playlist.folder;
            AssetFileDescriptor fd = (null != folder && folder.length() > 0)
                    ? getAssets().openFd(folder + "/" + aItem.uri)
                    : getAssets().openFd(aItem.uri);
            try {
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                        fd.getLength());
            } finally {
                fd.close();
            }
        } else {
            mediaPlayer.setDataSource(aItem.uri);
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onPrepared(MediaPlayer aPlayer) {
        prepared = true;
        // A track paused while it was preparing waits for PLAY
        if (state == PlaybackState.Preparing) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCompletion(MediaPlayer aPlayer) {
        int index = (null != playlist) ? playlist.advance(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (index == -1) {
            stop();
        } else {
            playTrack(index);
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onError(MediaPlayer aPlayer, int aWhat, int aExtra) {
        fail("MediaPlayer error " + aWhat + ", " + aExtra);
        // Handled: no completion follows
        return true;
    }
    //----------------------------------------------------------------------------------------------
    private void pause() {
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // A preparing player cannot pause; onPrepared leaves it unstarted
            setState(PlaybackState.Paused);
        }
    }
    //----------------------------------------------------------------------------------------------
    private void resume() {
        if (prepared) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }
    //----------------------------------------------------------------------------------------------
    /**
     * Stops and releases the player; the current track stays current, for PLAY to start it again.
     */
    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
        stopForeground(true);
        // A bound service lives on until the screens unbind
        stopSelf(lastStartId);
    }
    //----------------------------------------------------------------------------------------------
    /**
     * Stops, then broadcasts the error: the screens blank the title on Stopped and then show the
     * message.
     */
    private void fail(String aReason) {
        String title = getTrackTitle();
        stop();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title)
                + (null != aReason ? " (" + aReason + ")" : ""));
        broadcastManager.sendBroadcast(intent);
    }
    //----------------------------------------------------------------------------------------------
    private void releasePlayer() {
        if (null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        currentItem = null;
    }
    //----------------------------------------------------------------------------------------------
    /**
     * Keeps the playlist's state the service's, for the screens' list rows, and broadcasts it.
     */
    private void setState(PlaybackState aState) {
        state = aState;
        if (null != playlist) {
            playlist.playbackState = aState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, aState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }
    //----------------------------------------------------------------------------------------------
    /**
     * The title of the track, empty when stopped: the screens then show "no track".
     */
    private void sendNowPlayingText() {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
        broadcastManager.sendBroadcast(intent);
    }
    //----------------------------------------------------------------------------------------------
    private static Intent newBroadcast(String aAction) {
        Intent intent = new Intent(aAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
    //----------------------------------------------------------------------------------------------
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getTrackTitle())
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        if (null != playlist && null != playlist.title) {
            builder.setContentText(playlist.title);
        }
        return builder.build();
    }
}
