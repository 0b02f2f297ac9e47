/*
 * Runs an audio-player screen: a track list, transport and mode buttons, a seek bar and track-info
 * dialogs. Playback is handed to a bound AudioService and downloads to a bound AudioCacheService.
 * The playlist is either built straight from resource arrays or, when expandable, requested from
 * Audio453699_PlaylistManager, whose results arrive as local broadcasts. onStart binds both
 * services and registers three local receivers, and onStop undoes each of those steps. Service
 * broadcasts change the player views only while isPlayingThisPlaylist holds. Setting a track as a
 * ringtone, notification or alarm sound passes two permission steps, with pendingRequestCode and
 * pendingPosition carrying the request between them.
 */
package com.mivorio.dev686881.app880142;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio453699 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    static private boolean initialRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * its only use here.
     */
    static private ThemeChecker themeChecker = new ThemeChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and both share paths use it for
     * the fallback text that names the app.
     */
    int appTitleRes = -1;

    /**
     * Null until onCreate builds it or the playlist manager delivers it. onServiceConnected may
     * replace it with the service's own Playlist object when isSamePlaylist matches, after which
     * the activity and the service refer to one instance.
     */
    private Playlist playlist;
    /**
     * Created in onCreate; refreshPlaylistView attaches the AudioListAdapter on its first call and
     * afterwards only swaps the adapter's playlist.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up again on every refreshPlayerUi call and set to null in onStop; progressUpdater and
     * the service receiver skip their seek bar updates while it is null.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    /**
     * Set from onToolbarSwatchReady and painted onto the controls bar background; it stays 0 until
     * a swatch color other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Tint for the transport buttons, the title and the time texts; applyThemeColors replaces this
     * start value with a color from the toolbar theme or from a swatch.
     */
    private int themeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; equal to themeColor
     * unless a toolbar theme resolves, in which case it is blended from that theme and themeColor.
     */
    private int themeAccentColor = 0xDFFFFFFF;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Non-null exactly while registered with the local broadcast manager, between onStart and
     * onStop; the other two receiver fields follow the same rule.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * These four flags gate both the context-menu entries and their handlers in
     * onContextItemSelected; nothing in this class changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareMenuVisible = true;
    /**
     * The state the next blinker tick applies; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Set before bindService so that a repeated onStart cannot bind twice while the connection is
     * pending; onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBindRequested = false;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected and onStop; playTrackAt binds
     * again when it finds this false.
     */
    private boolean serviceBound = false;
    /**
     * The bound service instance, null before the first connection and after onDestroy; most
     * player actions are skipped while it is null.
     */
    private AudioService audioService;
    /**
     * Created with the constructing thread's looper, which is the main thread for an activity, so
     * posted runnables touch dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. Whichever of
     * refreshPlaylistView and onServiceConnected first has both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * True when the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner at that point. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it for expandable playlists, and
     * it is saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean configChanging;
    /**
     * The last text put into the track title, kept even when the view is missing. It is saved
     * across recreation and compared with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;
    private CacheBinding cacheTracker;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Started when the cache service connects and cancelled in onStop; it reads this activity's
     * fields from a background thread.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Whether the track list comes from Audio453699_PlaylistManager rather than being built
     * directly; it decides whether onRestart reloads and onStop saves. It is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * True while the info dialog (id 2) is meant to be showing. Its OK and cancel paths both clear
     * it, and onSaveInstanceState stores it so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is saved while the dialog shows,
     * reapplied by a posted scrollTo when the dialog is prepared again, and reset to 0 for each
     * new item.
     */
    int trackInfoScrollY;
    /**
     * Text fields shown in dialog 2, filled by the fetch callbacks or by setShoutcastTrackInfo; an
     * empty or null field hides its heading, underline and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 shows; non-null means a fetch
     * is pending. It is saved as a Parcelable, and onCreate treats a restored one as restoring
     * track info.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info fetch, kept so that cancelling dialog 3 or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose Shoutcast fetch returned ShoutcastInfo.empty(); a later request
     * for that same URI shows empty info without fetching. It is volatile and saved across
     * recreation.
     */
    volatile String lastBadHtml;
    /**
     * -1 in both fields means no sound request is waiting. pendingRequestCode is 1, 2 or 3
     * (ringtone, notification, alarm, the same numbers as the context-menu groups).
     * pendingPosition holds the track's playlist position.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    // Toggles the visibility of the current time text while blinking
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the current-time text between visible and invisible. blinkVisible
            // holds the state the next tick will apply.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Repeats once per second while the service plays. Each run copies the service position to the
     * seek bar and the current-time text, then posts itself again only if isPlaying is still true.
     * A pause or stop ends the chain, and refreshPlayerUi starts a new one.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // With no service nothing is shown and nothing is rescheduled, so the loop ends here.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    // -1 is the service's no-position value; the time text then reads 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Request code 50 comes back from the system write-settings screen opened by
     * requestWriteSettingsPermission. The grant is read from canWriteSettings, not from
     * resultCode. If it was granted and a request is waiting, the flow moves on to the
     * storage-permission step; otherwise the waiting request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both fields are -1 when nothing is waiting, for example after the explanation
                // dialog was cancelled.
                if (pendingRequestCode != -1 && pendingPosition != -1)
                {
                    setSoundOrRequestPermission(pendingRequestCode, pendingPosition);
                }
            }
            else
            {
                // Reset
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player-bar buttons by view id. Play, pause and stop send action intents to the
     * bound service and do nothing while it is unbound. Previous and next go to the service only
     * when it holds this playlist; otherwise they just move this playlist's current index and
     * redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        final int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service receives this playlist before the play intent, so TRACK_INDEX is
                // resolved against it; with no playlist the index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev686881.app880142.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                // Player type 0, the same value onStart puts in the bind intent.
                intent.putExtra("com.mivorio.dev686881.app880142.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.prevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // No playback here: only the highlighted position moves, and the redraw shows the
                // change.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.nextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // A two-state toggle; setShuffleMode persists each switch and confirms it with a
            // toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast for
            // the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Records statusText before touching the view, so the saved state and the placeholder checks
     * elsewhere see the text even when the view has not been found. The view is looked up lazily
     * because onStop drops the cached reference.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up once and caches it; the blinker and stopBlink use the same cached view.
     */
    private void setCurrentTimeText(final String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Uses the same lazy lookup as the current-time text.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * When both views exist, exactly one of play and pause is shown: pause while playing, play
     * otherwise. A playing request becomes not-playing when the service is on a different
     * playlist, so another screen's playback never shows a pause button here.
     */
    private void updatePlayPauseButtons(boolean play)
    {
        boolean playing = play;
        if (play)
        {
            if (!isPlayingThisPlaylist())
            {
                playing = false;
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only while a service reference exists and its playlist matches this one under
     * Playlist.isSamePlaylist. Most player UI updates, and the whole AudioServiceReceiver, depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Inflates the controls stub before looking up any button, because the buttons live in that
     * layout. Saved state is restored next, then the AutoPlayTrack extra is read. The playlist is
     * then obtained in one of three ways: wait for a playlist manager that is already busy, ask it
     * to load the saved file, or build the list synchronously from resource arrays. Volume keys,
     * the ad container and the theme tints are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio453699_activity_title);

        // The null check covers layouts without the stub. With NO_ID the inflated root keeps
        // whatever id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each listener is attached only if its view exists, so a layout missing a button simply
        // lacks that control.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells RecyclerView that adapter changes do not alter the list view's own
        // size, so it need not re-measure itself on each change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleRes == -1)
        {
            appTitleRes = AppInfo.getAppNameRes(this);
        }

        boolean restoringTrackInfo;

        // Restores what onSaveInstanceState wrote, under the same keys. A saved gettingTrackItem
        // also counts as restoring track info, which below makes the load use a max age of 0
        // instead of one day.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key is spelled "LastBad7Html" in both places; changing only one of them breaks
            // the round trip.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title right away shows it before the service connects and
            // refreshPlayerUi runs.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // These three flags come back from the bundle; on a fresh start they are computed
            // below.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        // If AutoPlayTrack was passed, remember it to trigger automatic playback.
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already busy, for instance because this activity was recreated
        // mid-load, no new request is sent; the manager's broadcast will deliver the playlist to
        // PlaylistManagerReceiver.
        if (Audio453699_PlaylistManager.isLoadingOrExpanding(this))
        {
            // After recreation the restored expandable and refresh flags stand; only a fresh start
            // computes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio453699_track_types, R.array.Audio453699_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only expansion shows the spinner; a plain load runs without it.
            if (Audio453699_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio453699_track_types, R.array.Audio453699_track_files);

            // Expandable lists load asynchronously through the manager, and playlist stays null
            // until PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
            if (playlistExpandable)
            {
                needRefreshAction = true; // Stick a Refresh button on the toolbar
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS; // One day

                // DAY_IN_MILLIS is 86,400,000; while the info dialog is open or being restored,
                // the age limit passed is 0 instead.
                if (showingTrackInfo || restoringTrackInfo)
                {
                    maxAgeMillis = 0L;
                }

                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Not expandable; just create the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The storage key and the class-name playlist id are the same values
                // expandPlaylist sets.
                expander.storageKey = "Audio453699/playlist_880142_686881_453699";
                expander = expander.withTracks(this, R.array.Audio453699_track_files, R.array.Audio453699_track_titles, R.array.Audio453699_track_descriptions, R.array.Audio453699_track_types);
                expander.expandMode = Playlist.ExpansionMode.AUTOMATIC;

                // Shuffle and repeat come from the saved preferences, so a rebuilt list starts in
                // the user's last modes.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                // Attaches the adapter; autoplay happens here only if the service is already
                // bound, otherwise onServiceConnected handles it.
                refreshPlaylistView();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take its color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A swatchColor of -1 takes themeColor from the toolbar theme's contrast color when a toolbar
     * theme attribute resolves, and otherwise leaves themeColor as it is; any other value becomes
     * themeColor. The accent is then blended from that theme and themeColor, or equals themeColor
     * when there is no theme. Transport buttons and texts get themeColor; shuffle and repeat get
     * the accent.
     */
    private void applyThemeColors(int swatchColor)
    {
        if (swatchColor == -1)
        {
            // First check if there's a toolbar theme that has a custom color.
            int themeRes = ThemeUtils.resolveResource(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                // Use default (primary) color for specified theme.
                themeColor = ThemeUtils.contrastColor(ThemeUtils.styleFor(this, themeRes));
                swatchColor = themeColor;
            }
        }
        else
        {
            themeColor = swatchColor;
        }

        themeAccentColor = themeColor;
        int themeRes = ThemeUtils.resolveResource(this, R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            themeAccentColor = ThemeUtils.blendColor(ThemeUtils.styleFor(this, themeRes), themeColor);
        }

        // SRC_IN keeps each icon's shape and replaces its color with the tint.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the indeterminate progress shown
     * while info is fetched. Each is created once, until removeDialog drops it, and
     * onPrepareDialog runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent because the dialog hosts it; the reference is kept for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear the flag, so a later save does not record the
                        // dialog as open.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog aborts the fetch and clears
                        // gettingTrackItem, so the item is not saved and restarted. removeDialog
                        // makes the next request build a fresh dialog 3, whose preparation starts
                        // a new fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the options menu from audio_list_options_menu, then removes the share and refresh
     * items when they are not wanted. The refresh item is kept in refreshMenuItem so the spinner
     * can be put on it, and a spinner requested earlier starts as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // With no refresh item, the spinner helpers only toggle startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Fills the same ad container onCreate used, once the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a pending info fetch and drops the service reference; unbinding happens in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items. The repeat items need a playlist. The two shuffle items
     * leave handled false, so after changing the mode they still reach the superclass, whose
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position and current track are saved before the expansion replaces
                // the playlist.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // The share text comes from the first source that yields any: the prepared service's
            // track title (unless it is the no_track placeholder) plus the URL of a stream, then
            // this playlist's current item, then the app name. Example: title "Tune" on a stream
            // gives the listening_to text for "Tune", a space, then the stream URL.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isStream())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += ai.uri;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1)
                {
                    text = getNowPlayingText(playlist.currentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getTitle(this, appTitleRes));
                }

                Intent shareText = new Intent(Intent.ACTION_SEND);
                shareText.setType("text/plain");
                shareText.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareText);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is reported as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the scroll position and current track each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * A null dialog skips the superclass call, so fillTrackInfoViews can use this method just to
     * fill the views. For id 2 the title falls back to track_has_no_title. For id 3, preparing the
     * dialog starts the fetch: Shoutcast info for live items, tags from an asset file descriptor
     * for assets, and tags from the URI otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d)
    {
        if (d != null)
        {
            super.onPrepareDialog(id, d);
        }
        switch (id)
        {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                         : getString(R.string.track_has_no_title));
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View underline = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, Shoutcast and description all follow this pattern: a
                    // non-empty value shows its heading, underline and text; an empty or null one
                    // hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (underline != null)
                        {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (underline != null)
                        {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    underline = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (underline != null)
                        {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (underline != null)
                        {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    underline = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (underline != null)
                        {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (underline != null)
                        {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    underline = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (underline != null)
                        {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (underline != null)
                        {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    underline = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (underline != null)
                        {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted because the scroll view cannot move until it
                            // has been laid out with the new text; a scrollTo before layout would
                            // find nothing to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (underline != null)
                        {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                if (gettingTrackItem != null)
                {
                    final AudioItem item = gettingTrackItem;
                    // Live items go to StreamInfoTask unless their URI is the one last found to
                    // have no info.
                    if (item.trackType.isLive())
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            gettingTrackItem = item;
                            StreamInfoTask.Callback<ShoutcastInfo> callback = new StreamInfoTask.Callback<ShoutcastInfo>()
                            {
                                @Override
                                public void onComplete(ShoutcastInfo info)
                                {
                                    // Compared by reference with ShoutcastInfo.empty(); an empty
                                    // result marks this URI, so the next request for it skips the
                                    // fetch.
                                    if (info == ShoutcastInfo.empty())
                                    {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(Throwable e)
                                {
                                    // An error also shows empty info but does not mark the URI, so
                                    // a later request fetches again.
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };
                            StreamInfoTask<ShoutcastInfo> task = new StreamInfoTask<ShoutcastInfo>(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            // Show empty Shoutcast info
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        gettingTrackItem = item;
                        AudioInfoTask.Callback<AudioTags> callback = new AudioInfoTask.Callback<AudioTags>()
                        {
                            // Clears the fetch state and shows the tags; trackInfoShoutcast is
                            // blanked so a stream block left from an earlier item cannot appear.
                            @Override
                            public void onComplete(AudioTags tags)
                            {
                                // As in showTrackInfo, the progress dialog goes and the fetch is done
                                removeDialog(3);
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                trackInfoTitle = tags.title;
                                trackInfoAlbum = tags.album;
                                trackInfoArtist = tags.artist;
                                trackInfoYear = tags.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;

                                showDialog(2);
                            }

                            @Override
                            public void onError(Throwable e)
                            {
                                removeDialog(3);
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                // The title and description can still be shown
                                trackInfoTitle = item.title;
                                trackInfoAlbum = "";
                                trackInfoArtist = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;

                                showDialog(2);
                            }
                        };

                        // Assets are read through a file descriptor from AssetManager.openFd;
                        // other items are read by URI.
                        if (item.isAsset())
                        {
                            AssetInfoTask<AudioTags> task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try
                            {
                                String assetName = item.uri;
                                // An asset is resolved relative to playlist.folder when that
                                // folder is set, e.g. folder "sounds" and url "a.mp3" give
                                // "sounds/a.mp3". An expandable playlist may still be loading.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                {
                                    assetName = playlist.folder + "/" + assetName;
                                }

                                // openFd throws IOException when the asset cannot be opened; the
                                // catch below handles that.
                                task.execute(getAssets().openFd(assetName));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                // The dismissal and the toast are posted, so they run after the
                                // current showDialog call has returned.
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            Toast.makeText(Audio453699.this, getString(R.string.error_getting_track_info, item.uri), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            AudioInfoTask<AudioTags> task = new AudioInfoTask<AudioTags>(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no item recorded, only a toast is shown.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(Audio453699.this, R.string.no_audio_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Each time the menu is about to show, checks the radio item in each submenu that matches the
     * stored modes. Repeat starts from the off item and switches to another for ONE_TRACK or
     * ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Get and set the shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                int id = shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = sub.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        // Get and set the repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                Playlist.RepeatMode repeat = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeat)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                item = sub.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable lists the manager's status decides what happens: EXPANDED expands again,
     * SAVED reloads with a one-day age limit, and any other status leaves the list as it is.
     * AdManager.resume is called only on this path.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio453699_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS); // Use one-day as the max age of a playlist
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads. gettingTrackItem is written only while a fetch is
     * pending, and the scroll offset only while the info dialog shows; onCreate defaults the
     * offset to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (gettingTrackItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // Read live from the view, so the restored dialog opens at the same scroll
                // position.
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Refreshes the playback mode, binds the audio and cache services unless a bind is already
     * outstanding, registers the three local receivers and redraws the player. This redraw uses
     * whatever audioService holds now; onServiceConnected redraws again once the binding
     * completes.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Start the service and bind in case it's not already running
        if (!serviceBound && !serviceBindRequested)
        {
            // Set before binding, so another onStart before the connection arrives does not bind a
            // second time.
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev686881.app880142.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev686881.app880142.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // then delivers audioService.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service shares the same flags, so both services are bound and unbound
            // together.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the audio service receiver
        if (audioServiceReceiver == null)
        {
            // Each receiver is registered only when its field is null, and onStop unregisters it
            // and nulls the field, which keeps one registration per start.
            IntentFilter playerIntentFilter = new IntentFilter("com.mivorio.dev686881.app880142.broadcast.STATE_CHANGED");
            playerIntentFilter.addAction("com.mivorio.dev686881.app880142.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerIntentFilter.addAction("com.mivorio.dev686881.app880142.broadcast.POSITION_CHANGED");
            playerIntentFilter.addAction("com.mivorio.dev686881.app880142.broadcast.TRACK_CHANGED");
            playerIntentFilter.addAction("com.mivorio.dev686881.app880142.broadcast.ERROR");
            playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, playerIntentFilter);
            }
        }

        // Set up the SetRingtone service receiver
        if (setRingtoneReceiver == null)
        {
            IntentFilter playerIntentFilter = new IntentFilter("com.mivorio.dev686881.app880142.SetRingtoneService.RINGTONE_SET");
            playerIntentFilter.addAction("com.mivorio.dev686881.app880142.SetRingtoneService.ERROR");
            playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, playerIntentFilter);
            }
        }

        // Set up the Playlist Manager receiver
        if (playlistManagerReceiver == null)
        {
            IntentFilter playerIntentFilter = new IntentFilter("com.mivorio.dev686881.app880142.Audio453699.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playerIntentFilter.addAction("com.mivorio.dev686881.app880142.Audio453699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playerIntentFilter.addAction("com.mivorio.dev686881.app880142.Audio453699.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playerIntentFilter.addAction("com.mivorio.dev686881.app880142.Audio453699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playerIntentFilter.addAction("com.mivorio.dev686881.app880142.Audio453699.PlaylistManager.broadcast.ERROR");
            playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playerIntentFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Reverses onStart: saves an expandable playlist, cancels the cache sync, unbinds both
     * services, unregisters the receivers, and drops cached views so the next start looks them up
     * again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding; expandPlaylist asks it to save after
        // expanding, so that save comes from the manager itself.
        if (playlistExpandable && !Audio453699_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also a bind still in flight, or one whose service disconnected
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With seekBar null, progressUpdater stops updating and stops rescheduling itself, which
        // ends its loop.
        trackTitleView = null;
        seekBar = null;

        // This also clears startProgressWhenReady.
        stopRefreshAnimation();
        // onServiceConnected starts it again while paused
        stopBlink();
    }

    /**
     * A color of -1 leaves the controls background unchanged; accentColor goes to
     * applyThemeColors, where -1 means the tint is derived from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor)
    {
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Empty, and does not call the superclass.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // audio_main supplies the views this class looks up by id, including the recycler, the
        // controls stub and the ad container.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The same title string that onCreate sets on the toolbar.
        return getString(R.string.Audio453699_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored; any other row
     * plays through playTrackAt.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. Example: long-pressing row 5 on a phone gives a ringtone
     * entry with group 1 and id 5. Nothing is added for a position the playlist reports as
     * invalid.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValid(position))
        {
            AudioItem item = playlist.itemAt(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // A null item still gets the sound and share entries, under a generic header.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the group id as the action and the item id as the row. Any group not listed goes to
     * the superclass. Every listed group ends in true, even when its guard fails, because its
     * break reaches the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 records the item and shows progress dialog 3, whose onPrepareDialog starts the
        // fetch.
        if (groupId == 6)
        {
            // Track info
            if (playlist != null)
            {
                AudioItem audioItem = playlist.itemAt(position);
                if (audioItem != null)
                {
                    audioItem.trackType.isLive();
                    gettingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1:
                if (ringtoneAllowed)
                {
                    // WRITE_SETTINGS is checked first; with it, the storage-permission step
                    // follows. Without it, the explanation dialog leads to the system settings
                    // screen, and onActivityResult resumes the request.
                    if (canWriteSettings())
                    {
                        setSoundOrRequestPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }

                    return true;
                }
                break;

            case 2:
                if (notificationSoundAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundOrRequestPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }

                    return true;
                }
                break;

            case 3:
                if (alarmSoundAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundOrRequestPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }

                    return true;
                }
                break;

            // Share builds the text with getNowPlayingText for the chosen row, falling back to the
            // app name.
            case 4:
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null)
                        {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppInfo.getTitle(this, appTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Builds a PendingIntent that will tell AudioService to play this row, carrying the
            // track index, playlist id, manager prefix, title and a nested PendingIntent for the
            // manager to load the saved playlist file. The cache service fires it after the
            // download. Live or uncacheable items fall through.
            case 11:
                // Download and play when cached
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive())
                    {
                        // Two separate codes from RequestCodes.next keep the play intent and
                        // the load intent from resolving to the same PendingIntent. With flags 0,
                        // a matching existing PendingIntent would be reused with its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist playList = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev686881.app880142.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev686881.app880142.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev686881.app880142.extra.PLAYER_TYPE", 0);
                        if (playList != null)
                        {
                            intent.putExtra("com.mivorio.dev686881.app880142.extra.PLAYLIST_ID", playList.id);
                        }

                        intent.putExtra("com.mivorio.dev686881.app880142.extra.PLAYLIST_MANAGER_PREFIX", Audio453699_PlaylistManager.getActionPrefix());

                        // Pass title if there's one.
                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.mivorio.dev686881.app880142.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio453699_PlaylistManager.createLoadIntent(this, "Audio453699_playlist.json");
                        intent.putExtra("com.mivorio.dev686881.app880142.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null)
                        {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent starts the service with the same autoplay intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev686881.app880142.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev686881.app880142.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev686881.app880142.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev686881.app880142.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // Download only: the bound service queues it, or a DOWNLOAD intent with AUTOPLAY false
            // starts the service.
            case 12:
                // Download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev686881.app880142.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev686881.app880142.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev686881.app880142.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            // Cancelling works only through a bound cache service.
            case 13:
            {
                // Cancel download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
            }
            break;

            // Play and resume both send the service's play action for this row through
            // playTrackAt.
            case 14:
            case 15:
            {
                // Play or resume
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause, stop and rewind act on the player only when the row is the current track of
            // the playlist the service holds.
            case 16:
            {
                // Pause
                if (audioService != null && playlist != null)
                {
                    boolean fromCurrentPlaylistAndTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
                    if (fromCurrentPlaylistAndTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
            }
            break;

            case 17:
            {
                // Stop
                if (audioService != null && playlist != null)
                {
                    boolean fromCurrentPlaylistAndTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
                    if (fromCurrentPlaylistAndTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
            }
            break;

            case 18:
            {
                // Rewind
                if (audioService != null && playlist != null)
                {
                    // Rewinding any other row only resets its stored cache progress to 0; the
                    // current track also seeks to 0.
                    boolean refreshAdapter = false;
                    boolean fromCurrentPlaylistAndTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
                    if (fromCurrentPlaylistAndTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.uriAt(position), 0);
                        }

                        refreshAdapter = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.uriAt(position), 0);
                        refreshAdapter = true;
                    }

                    if (refreshAdapter)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;

            // Deletes the cached file through the bound service, or through a DELETE intent while
            // it is unbound.
            case 19:
                // Delete cached file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev686881.app880142.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev686881.app880142.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Installs a newly built Playlist, configured like the one onCreate builds, as the manager's
     * current playlist. It then asks the manager to expand it from the resource arrays and save it
     * to the JSON file. The result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs
     * until then.
     */
    private void expandPlaylist()
    {
        Intent startService = new Intent("com.mivorio.dev686881.app880142.Audio453699.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio453699_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio453699/playlist_880142_686881_453699";
        expander.expandMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // Set before startService, so the manager works on this playlist.
        Audio453699_PlaylistManager.setCurrentPlaylist(expander.build());

        startService.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.FILES_RES_ID", R.array.Audio453699_track_files);
        startService.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio453699_track_titles);
        startService.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio453699_track_descriptions);
        startService.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio453699_track_types);
        startService.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.FILENAME", "Audio453699_playlist.json");
        startService.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startService);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the JSON file with maxAgeMillis as the age limit. PLAYLIST_LOADED
     * installs the result, and PLAYLIST_NOT_LOADED makes the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent startService = new Intent("com.mivorio.dev686881.app880142.Audio453699.PlaylistManager.action.LOAD", null, this, Audio453699_PlaylistManager.class);
        startService.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.FILENAME", "Audio453699_playlist.json");
        startService.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(startService);
    }

    /**
     * Puts the current playlist in the manager's static slot before starting the SAVE action, so
     * the manager saves this list.
     */
    private void savePlaylist()
    {
        Intent startService = new Intent("com.mivorio.dev686881.app880142.Audio453699.PlaylistManager.action.SAVE", null, this, Audio453699_PlaylistManager.class);
        startService.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.FILENAME", "Audio453699_playlist.json");
        Audio453699_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startService);
    }

    /**
     * Attaches an AudioListAdapter on the first call and later only gives the existing adapter the
     * new playlist. The list then scrolls to the row stored by savePlaybackState, or to 0 if none
     * is stored. With a bound service, a requested autoplay track plays only when the service is
     * stopped, or paused on another list.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio453699));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex lives in this activity's own preferences, not in the shared player
            // preferences.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Auto play, if requested.
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // A requested track plays only while the service is stopped, or paused on another
                // playlist. autoPlayTrack is cleared either way so it never fires twice.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    // Example: autoPlayTrack 3 with the service stopped plays row 3; with the
                    // service playing this list nothing plays. Either way the field then becomes
                    // -1.
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }

                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Marks trackIndex as current in this playlist. Then, only if the adapter has an item there
     * and the service exists, gives the service this playlist and sends play for that index. The
     * index is an adapter position, so it must match the adapter's order. Without a service only
     * the selection changes.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrent(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev686881.app880142.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // If the connection was lost, the play intent is also used to bind again; while bound,
            // the player views refresh right away.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, and appends the URL for
     * remote items. Example: title "Song", artist "Band", no album, year "1999", remote item →
     * "Song (Band, 1999) " followed by the URL. Without a title only the URL is used. The result
     * is wrapped in R.string.listening_to, unless no text was built.
     */
    private String getNowPlayingText(AudioItem ai)
    {
        String text = "";
        if (ai != null)
        {
            String title = ai.title;
            if (title != null && title.length() > 0)
            {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (ai.isStream())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    text = title + ai.uri;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                String url = ai.uri;
                if (url != null && url.length() > 0)
                {
                    text = ai.uri;
                }
            }
        }

        String label = text.length() > 0 ? getString(R.string.listening_to, text) : text;
        return label;
    }

    /**
     * Fills the info fields for a live item from Shoutcast data. Artist, album and year are always
     * blanked, and the description comes from the item.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastText;
        // Title example: item title "Radio" and song title "Tune" give "Radio", a blank line, then
        // "Tune". Any non-zero online counts as online. Listener counts and bitrate each go
        // on their own line.
        if (info != null && info != ShoutcastInfo.empty())
        {
            // The platform line separator puts each value on its own line in the dialog.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getName().length() > 0
                             ? item.title + lineSeparator + lineSeparator + info.getName()
                             : item.title;
            shoutcastText = new StringBuilder()
                            .append(getString(info.online != 0 ? R.string.metadata_status_online
                                              : R.string.metadata_status_offline)).append(lineSeparator)
                            .append(getString(R.string.metadata_current_listeners,
                                              info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                            .append(getString(R.string.metadata_peak_listeners,
                                              info.peakListeners)).append(lineSeparator)
                            .append(getString(R.string.metadata_max_listeners,
                                              info.maxListeners)).append(lineSeparator)
                            .append(getString(R.string.metadata_bitrate,
                                              info.bitrate)).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch markers at once, on whatever thread the callback runs. It then posts the
     * dialog swap to the handler's thread: remove progress dialog 3, fill the fields, reset the
     * scroll and show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Empties the info dialog's fields, so nothing from an earlier item survives, and its scroll
     * position.
     */
    static void clearTrackInfo(Audio453699 activity)
    {
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
        activity.trackInfoScrollY = 0;
    }

    /**
     * Fills the info dialog's views from the fields: onPrepareDialog does that, and only that
     * when it is given no dialog.
     */
    static void fillTrackInfoViews(Audio453699 activity)
    {
        activity.onPrepareDialog(2, null);
    }

    /**
     * The step before showDialog(2) in showTrackInfo: onPrepareDialog fills dialog 2, and
     * onSaveInstanceState keeps it, only while showingTrackInfo is set.
     */
    static void showTrackInfoPanel(Audio453699 activity)
    {
        activity.showingTrackInfo = true;
    }

    /**
     * Gives newPlaylist to the service while keeping the track the service is on. If the service
     * holds a playlist that isSamePlaylist does not match, nothing is changed. The track is found by
     * item first, then by URL; if neither is found, the current index is left as it is. The
     * service's playback state is copied over before the swap.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.sync();
                // When the service's list already equals this.playlist, the index search is
                // skipped and only the state copy and the handover below run.
                if (!svcPlaylist.isEqualTo(playlist))
                {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Keep the track the service is on as the current one
                    int index = svcPlaylist.currentIndex();
                    // Example: a service list at index 4 whose item matches the playing item keeps
                    // 4. If it does not match and the playing item is found in newPlaylist at 6,
                    // row 6 becomes current. An index of -1 fails isValid and leaves the current
                    // row unchanged.
                    if (index == -1 || !AudioItem.matches(svcPlaylist.itemAt(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValid(index))
                    {
                        newPlaylist.setCurrent(index);
                    }
                }
                // Copied even when the lists were equal.
                newPlaylist.playbackState = audioService.getState();
            }
            // Runs even when the service had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Named preferences holding the shuffle and repeat modes, separate from the activity's
     * getPreferences file, which holds list position and playback state.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.mivorio.dev686881.app880142.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to this playlist; turning shuffle on reshuffles it and redraws the rows.
     * The mode is then applied to the service's playlist, which is reshuffled on turning shuffle
     * on only when its tracks differ from this playlist's or there is no local playlist. The mode
     * is persisted with commit, a synchronous write, and a toast shows when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                // The rows follow the new order, which a tap on a row plays from
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !svcPlaylist.sameTracks(playlist) : true))
            {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and unknown modes restore the shuffle drawable with the accent tint; SHUFFLE
     * keeps the drawable and switches to themeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the stored mode name, or SEQUENTIAL when none is stored. The stored value must be a
     * ShuffleMode constant name, as setShuffleMode writes it, since valueOf rejects anything else
     * with IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.ShuffleMode mode = prefs != null ?
                                    Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Sets the mode on the service and on this playlist separately, then updates the icon,
     * persists the name and shows the toast if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes get the plain repeat drawable with the accent tint. ONE_TRACK uses the
     * repeat-one drawable and ALL_TRACKS the plain one, and both end with the themeColor tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Follows the same storage rules as getShuffleMode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.RepeatMode mode = prefs != null ?
                                   Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (for example in an
     * empty list), together with the playlist's playback state and current index, all committed
     * synchronously. Nothing is saved before layoutManager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1)
            {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Redraws the player bar from the service. While the service plays this list, the bar is
     * enabled, and once prepared it gets the duration as max, the position, both time texts and,
     * if playing, the once-a-second updater. Otherwise the bar is disabled and zeroed, the
     * placeholder title is shown, blinking stops and the rows are redrawn.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            final AudioService svc = audioService;
            if (svc != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (svc.isPrepared())
                {
                    seekBar.setMax(svc.getDuration());
                    // The service title replaces the view's text only when nothing real is shown,
                    // so a now-playing text from a broadcast is kept.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(svc.getTrackTitle());
                    }

                    int pos = svc.getPosition();
                    String text;
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    int duration = svc.getDuration();
                    // -1 means no known duration; the total time text then reads 0:00.
                    text = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(text);

                    if (svc.isPlaying())
                    {
                        // Each call posts another updater run; the chain ends once playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each refresh and replaces the earlier one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // fromUser excludes the setProgress calls made by the updater and the
                        // receivers. Seeking needs this playlist on the service, but the time text
                        // follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(svc.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" name.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Before API 23 there is no runtime WRITE_SETTINGS check, so this reports true; from API 23 on
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, which means no
     * phone radio, reports false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the refresh item is present, its action view becomes the refresh_progress layout;
     * otherwise the request is remembered and onCreateOptionsMenu applies it once the item exists.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and forgets any remembered request, so a later menu rebuild does not
     * restart it.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Records the request, then explains why WRITE_SETTINGS is needed. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult answers;
     * Cancel or back clears the waiting request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // Explain to the user why we need to write the settings.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                switch (i)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev686881.app880142");
                        intent.setData(uri);
                        // Request code 50 is the one onActivityResult checks.
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        // Reset
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * The storage step. Without WRITE_EXTERNAL_STORAGE it records the request and asks for the
     * permission, showing an explanation first when the platform says one is due; the sound kind 1
     * to 3 is the request code, so onRequestPermissionsResult can map it back. With the permission
     * it starts setting the sound and clears the waiting request. Example: requestCode 2 maps to
     * RingtoneManager.TYPE_NOTIFICATION.
     */
    private void setSoundOrRequestPermission(int requestCode, int position)
    {
        // See if we have permission to write to external storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // No, we don't have permission
            pendingRequestCode = requestCode;
            pendingPosition = position;

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain to the user why we need the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        switch (i)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // After the dialog is closed, request the permission
                                ActivityCompat.requestPermissions(Audio453699.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                // Reset
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Codes outside 1 to 3 start nothing, but the waiting request is still cleared.
            switch (requestCode)
            {
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Both buttons share onClickListener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; the back key reaches onCancelListener instead.
     */
    private void showPermissionDialog(String description, DialogInterface.OnClickListener onClickListener,
                                      final DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this).setMessage(description)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the sound kind, and pendingPosition supplies the track position.
        // The pending request is cleared afterwards whether or not the permission was granted.
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    private void stopBlink()
    {
        if (blinker != null)
        {
            // Needs the current-time view; the time is left visible.
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is valid, that the item is not live and, for a ringtone, that the device has
     * telephony. Each failure shows a toast and stops. On success SetRingtoneService receives the
     * item, the playlist folder and the sound type.
     */
    private void startSetRingtone(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValid(position) ? playlist.itemAt(position) : null;

                if (audioItem != null)
                {
                    if (audioItem.trackType.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev686881.app880142.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev686881.app880142.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev686881.app880142.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Maps the three RingtoneManager sound types to display names for the toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String soundTypeName;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return soundTypeName;
    }

    /**
     * Ignores null or empty messages; the single Toast is created on first use.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Receives messages from the SetRingtone service
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionName = intent.getAction();
            if (!"com.mivorio.dev686881.app880142.SetRingtoneService.RINGTONE_SET".equals(actionName))
            {
                "com.mivorio.dev686881.app880142.SetRingtoneService.ERROR".equals(actionName);
            }
        }
    }

    // Receives messages from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * LOADED and EXPANDED both install the manager's current playlist with the stored modes,
         * sync the service to it and redraw the list. LOADED also saves the list back, refreshes
         * the player and restarts the blink when paused, while EXPANDED stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionName = intent.getAction();

            if ("com.mivorio.dev686881.app880142.Audio453699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old local one; it is also true when the service holds no list.
                boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio453699_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    // The stored modes override those in the loaded list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saves the loaded list back through the manager.
                    savePlaylist();

                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev686881.app880142.Audio453699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName))
            {
                // A failed load falls back to expanding the list from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev686881.app880142.Audio453699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName))
            {
                boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio453699_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the spinner even when the manager had no playlist to give.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev686881.app880142.Audio453699.PlaylistManager.broadcast.ERROR".equals(actionName))
            {
                // STATUS carries a PlaylistStatus name; only ERROR_EXPANDING changes anything, by
                // stopping the spinner.
                String status = intent.getStringExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    // Receives messages from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Receives messages from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionName = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return; // The service is playing a different playlist
            }

            // STATE_CHANGED updates the buttons, the blink and the seek bar for the new state,
            // then redraws the rows.
            if ("com.mivorio.dev686881.app880142.broadcast.STATE_CHANGED".equals(actionName))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.STATE");
                intent.getIntExtra("com.mivorio.dev686881.app880142.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Playing redraws everything, which also restarts the progress updater.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused keeps the position shown and makes the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    // Preparing shows the new title and the pause button, with the position reset.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Stopped zeroes the position and shows play; a real title is blanked, while
                    // the placeholder is left in place.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev686881.app880142.broadcast.POSITION_CHANGED".equals(actionName))
            {
                // SEEK_POSITION, default 0, is shown only while seekBar is set.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev686881.app880142.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev686881.app880142.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName))
            {
                String text = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.NOW_PLAYING_TEXT");
                String textToShow;
                // Example: text "Tune" while the service is stopped and a real title is shown
                // gives an empty title; an empty or missing text gives the no_track placeholder.
                if (text != null && text.length() != 0)
                {
                    textToShow = text;
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        textToShow = "";
                    }
                }
                else
                {
                    textToShow = getString(R.string.no_track);
                }

                setTrackTitle(textToShow);
            }
            else if ("com.mivorio.dev686881.app880142.broadcast.ERROR".equals(actionName))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // The error message replaces the track title; a missing message changes
                    // nothing.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * On connect it takes the service from the binder and redraws the player, then reconciles
     * playlists. A non-empty service list that isSamePlaylist matches replaces this one, an empty
     * or missing one receives this one, and a different non-empty one is left alone. A waiting
     * autoplay runs afterwards, and then the mode icons refresh.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // audioService may come out null; the checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;

            refreshPlayerUi();
            if (audioService != null)
            {
                if (isPlayingThisPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(svcPlaylist))
                    {
                        // Use the existing playlist of the audio service
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter switches to the same shared object.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Autoplay runs here when the playlist was ready before the service connected.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag changes: audioService keeps the old reference, and
            // serviceBindRequested stays set, so onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * True for a non-null URI other than lastBadHtml, false for null. Example: after stream A came
     * back empty, A gives false and B gives true.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Selects the cache file, merges this screen's own cache file into it, then starts a
     * CacheSyncTask. The task's activity field must be set before execute because doInBackground
     * reads it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio453699_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio453699.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // audioCacheService keeps its old reference.
            cacheBound = false;
            cacheTracker = null;
        }
    };

    /**
     * Runs on a background thread against the activity's fields. It makes each playlist item's
     * cache record agree with the file on disk and, while the audio service is bound, with the
     * player. It returns whether any record changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio453699 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Read once per run; a change in the connection settings takes effect on the next
                // run.
                boolean shouldCache = ConnectionSettings.isCachingAllowed();
                boolean shouldDownload = ConnectionSettings.isDownloadingAllowed();

                if (activity.audioService != null)
                {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // playItem is the playing item only when the service holds this list;
                    // sameTrack is only used together with sameList.
                    AudioItem playItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            boolean sameTrack = audioItem.isSameTrack(playItem);

                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // The cache flag should match the actual file.
                                if (cacheItem.pinned)
                                {
                                    // Disallowed caching counts as no file, so pinned flags are
                                    // cleared while caching is off. Example: shouldCache false
                                    // with the file present still clears the flag.
                                    boolean fileExists =
                                        shouldCache && activity.audioCacheService != null &&
                                        cacheItem.path != null && cacheItem.path.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(url)).exists();
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setCacheFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED record is pinned when its file exists and reset
                                    // to NONE when it does not; either outcome counts as a change.
                                    boolean fileExists =
                                        shouldCache && activity.audioCacheService != null &&
                                        cacheItem.path != null && cacheItem.path.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(url)).exists();
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setCacheFlag(url, true);
                                    }
                                    else
                                    {
                                        // The downloaded file no longer exists
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are sent again only when downloading is allowed
                                // and the item is cacheable and not live.
                                if (shouldDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLive())
                                    {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // Only the current track may be playing; the current track's state is set below.
                                    if (!sameList || !sameTrack)
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // A paused player gives PAUSED; a current track that is neither
                            // playing nor paused keeps its state.
                            if (sameList && sameTrack)
                            {
                                // Set the current track's state from the player state.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run, and play states are left
                    // alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // The cache flag should match the actual file.
                                if (cacheItem.pinned)
                                {
                                    boolean fileExists =
                                        shouldCache && activity.audioCacheService != null &&
                                        cacheItem.path != null && cacheItem.path.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(url)).exists();
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setCacheFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists =
                                        shouldCache && activity.audioCacheService != null &&
                                        cacheItem.path != null && cacheItem.path.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(url)).exists();
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setCacheFlag(url, true);
                                    }
                                    else
                                    {
                                        // The downloaded file no longer exists
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // A cancelled task, such as one cancelled in onStop, does not redraw.
            if (!isCancelled() && (Boolean) result)
            {
                // Refresh the list if something changed in the cache
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}
