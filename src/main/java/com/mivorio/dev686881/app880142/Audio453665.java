/*
 * Shows an audio playlist in a RecyclerView and controls a separately running AudioService by
 * sending it explicit play, pause, stop, previous and next intents, while also binding to it and
 * to AudioCacheService to read their state directly. The playlist is either built here from
 * resource arrays or obtained through Audio453665_PlaylistManager, which loads, expands and saves
 * a JSON file and answers with local broadcasts that PlaylistManagerReceiver handles.
 * AudioServiceReceiver turns the service's state, position and text broadcasts into seek bar,
 * time, title and play/pause updates, and CacheSyncTask reconciles cache entries with files on
 * disk once the cache service connects. Row context menus set ringtones through a chain of
 * permission steps, share text, manage the cache and fetch track info into a pair of managed
 * dialogs. Bindings, receivers and several view lookups are set up in onStart and undone in
 * onStop, so most handlers null-check the services and views they touch.
 */
package com.mivorio.dev686881.app880142;

import android.Manifest;
import android.app.Activity;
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
import android.content.res.AssetFileDescriptor;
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

/**
 * The activity is its own button click listener, row click listener and row context-menu listener,
 * so the same instance is handed to every control in onCreate and to AudioListAdapter in
 * refreshList.
 */
public class Audio453665
      extends MivorioActivity
      implements  View.OnClickListener,
                  AudioListAdapter.ItemClickListener,
                  AudioListAdapter.ContextMenuListener {


    private static boolean analyticsEnabled = true;

    //----------------------------------------------------------------------------------------------
    private String buildNowPlayingText(AudioItem aTrack) {
        // Builds the now-playing text from a track: the title, then whichever of artist, album and
        // year are non-empty inside parentheses and separated by commas, and for a stream the uri
        // after a space. For example title "Song", artist "A", no album and year "1999" give "Song
        // (A, 1999)", which is then passed through the listening_to string.
        String ret = "";
        if (null != aTrack) {
            String title = aTrack.title;
            if (null != title && title.length() > 0) {
                ret = title;
                String artist = aTrack.artist;
                String album = aTrack.album;
                String year = aTrack.year;
                boolean haveArtist = (null != artist && artist.length() > 0);
                boolean haveAlbum = (null != album && album.length() > 0);
                boolean haveYear = (null != year && year.length() > 0);
                // The parentheses are added only when at least one of the three fields is present,
                // so a bare title never ends in an empty "()"; with only album "B" and year "2001"
                // the suffix is " (B, 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    ret += " (";
                    if (haveArtist) {
                        ret += artist;
                        if (haveAlbum) {
                            ret += ", " + album;
                        }
                        if (haveYear) {
                            ret += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            ret += album;
                            if (haveYear) {
                                ret += ", " + year;
                            }
                        } else if (haveYear) {
                            ret += year;
                        }
                    }
                    ret += ")";
                }
                // A stream also carries its uri so the shared text can be opened; title "Live"
                // with no other fields on a stream gives "Live" plus a space and the uri.
                if (aTrack.isStream()) {
                    if (ret.length() > 0) { ret += " "; }
                    ret += aTrack.uri;
                }
            } else {
                // Without a title, the uri alone is used. A null track or an empty uri leaves the
                // text empty, and it is not wrapped in the listening_to format.
                String url = aTrack.uri;
                if (null != url && url.length() > 0) {
                    ret = aTrack.uri;
                }
            }
        }
        // Only non-empty text is wrapped, so a caller can test the result for length zero and fall
        // back to the app title, as the share paths do.
        if (ret.length() > 0) {
            ret = getString(R.string.listening_to, ret);
        }
        return ret;
    }
    //----------------------------------------------------------------------------------------------
    private void requestStoragePermission(int aAction, int aPlayIndex) {
        // The action and row are recorded first, because the answer arrives later through
        // onRequestPermissionsResult, onActivityResult or the dialog callbacks, all of which read
        // these fields rather than the arguments.
        pendingRequestCode = aAction;
        pendingRequestArg = aPlayIndex;
        // When storage writing is already granted the sound is set at once in the else branch;
        // otherwise the request goes either through a rationale dialog or straight to the system
        // prompt, using the action code as the request code.
        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // The positive button launches the system prompt with pendingRequestCode, so the
                // action stored before the dialog opened is the one answered in
                // onRequestPermissionsResult.
                showConfirmDialog(
                      message,
                      new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface aDialog, int aWhich) {
                              switch (aWhich) {
                                  case DialogInterface.BUTTON_POSITIVE:
                                      ActivityCompat.requestPermissions(Audio453665.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                      break;
                                  case DialogInterface.BUTTON_NEGATIVE:
                                  default:
                                      // Declining or dismissing clears the pending pair together,
                                      // so no later callback can act on a stale row index.
                                      pendingRequestCode = -1;
                                      pendingRequestArg = -1;
                                      break;
                              }
                          }
                      },
                      new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface dialog) {
                              pendingRequestCode = -1;
                              pendingRequestArg = -1;
                          }
                      });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                      new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      aAction);
            }
        } else {
            // With the grant already held, the action code picks the sound type: 1 sets the
            // ringtone, 2 the notification sound and 3 the alarm sound; any other code sets
            // nothing but still clears the pending pair below.
            switch (aAction) {
                case PERMISSION_REQUEST_CODE_RINGTONE:
                    setRingtone(aPlayIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
                    setRingtone(aPlayIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_CODE_ALARM_SOUND:
                    setRingtone(aPlayIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }

    }
    //----------------------------------------------------------------------------------------------
    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM_SOUND = 3;
    /**
     * Kept apart from the storage codes 1 to 3 because its answer comes back through
     * onActivityResult from the system settings screen, not through onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * -1 means no request is pending; every path that finishes or abandons a request resets this
     * and pendingRequestArg to -1 together, and onActivityResult only continues when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Replaced in onStart from PodcastPreferences; STREAM is only the value before the first
     * start.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    //----------------------------------------------------------------------------------------------
    private static String getAnalyticsEventName() {
        // Lower-cases a fixed word and appends "_event", giving "audio_event"; nothing is stored,
        // so the value is rebuilt on each call.
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }
    //----------------------------------------------------------------------------------------------
    private String getRingtoneTypeName(int aRingtoneType) {
        String name = null;
        int resId = -1;
        // Maps a RingtoneManager type to its display string for toasts; only the three types this
        // screen offers are accepted and any other value throws IllegalArgumentException, so
        // callers must pass one of them.
        switch (aRingtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + aRingtoneType);
        }
        name = getString(resId);
        return name;
    }
    //----------------------------------------------------------------------------------------------
    private void refreshList() {
        // Before onCreate has set up the recycler there is nothing to fill, so the call is
        // dropped.
        if (null == recyclerView) {
            return;
        }
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only hand the existing adapter the new playlist, keeping its
        // listeners and avoiding a new adapter.
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                  playlist, R.layout.audio_list_row_audio453665));
        } else {
            // Refresh playlist
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        // scroll to saved position
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        // Scrolls to the first fully visible row saved by savePlaylistState in onPause, or to the
        // top (row 0) when nothing was saved yet.
        if (null != prefs) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay is attempted only once both a playlist and a bound service exist; until then
        // the request stays pending and onServiceConnected or a later refresh handles it.
        if (null != playlist && null != audioService) {
            // An explicit autoplay index from the launching intent wins over pendingStartFirst,
            // and it is consumed (reset to -1) whether or not playback actually starts.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different list,
                // so a track paused on this same playlist is left for the user to resume. Example:
                // service paused on list B, this is list A and autoPlayTrack is 2, so track 2 of A
                // starts.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingStartFirst) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request pending, return here so pendingStartFirst is cleared
                // only on the two start paths above.
                return;
            }
            pendingStartFirst = false;
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onClick(View aView) {
        // Each control maps to one service action sent through startService with an explicit
        // intent for the bound service's class; before the service is bound only previous and next
        // do anything, by moving the local cursor.
        if (null != aView) {
            Intent startIntent;
            int id = aView.getId();
            if (id == R.id.play) {
                if (null != audioService) {
                    // Play first hands the service this playlist, then starts at the playlist's
                    // current index, or at 0 when there is no playlist, so pressing play switches
                    // the service onto the list shown here.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    startIntent = new Intent(audioService.playAction(), null,
                            this, audioService.getClass());
                    int trackIndex = (null != playlist) ? playlist.currentIndex() : 0;
                    startIntent.putExtra("com.mivorio.dev686881.app880142.extra.TRACK_INDEX", trackIndex);
                    // Player type 0 is the same value that onStart's bind intent and the cache
                    // autoplay intent send.
                    startIntent.putExtra("com.mivorio.dev686881.app880142.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    startIntent = new Intent(audioService.pauseAction(), null,
                            this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    startIntent = new Intent(audioService.stopAction(), null,
                            this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this list, stepping back is its job; otherwise only the
                // local cursor moves and the rows are redrawn to show the new current row, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    startIntent = new Intent(audioService.prevAction(), null,
                            this, audioService.getClass());
                    startService(startIntent);
                } else if (null != playlist) {
                    playlist.previous();
                    // Notify the adapter
                    RecyclerView.Adapter  adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as for previous: the service steps when it is playing this list,
                // otherwise only the local cursor advances and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startIntent = new Intent(audioService.nextAction(), null,
                            this, audioService.getClass());
                    startService(startIntent);
                } else if (null != playlist) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    // Notify the adapter
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button is a two-state toggle driven by the stored mode: SEQUENTIAL
                // becomes SHUFFLE, and any other value becomes SEQUENTIAL, each change saved and
                // announced by setShuffleMode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        // Turning shuffle on
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                        break;
                    default:
                        // Turning shuffle off
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                        break;
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles through three states, OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF; each step is pushed to the service and the list, persisted and announced
                // with a toast by setRepeatMode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        // Turning one-track repeat on
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Turning all-tracks repeat on
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Turning repeat off
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    //----------------------------------------------------------------------------------------------
    private void playTrack(int aIndex) {
        // The local cursor moves first so the adapter and any later state save see the chosen row
        // even when the service is not bound yet.
        if (null != playlist) {
            playlist.setCurrent(aIndex);
        }
        // Get the list adapter
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // A play intent is sent only when the adapter yields an item for the index and the service
        // is bound; otherwise only the cursor has moved.
        if (null != adapter) {
            AudioItem item = (AudioItem) adapter.getItem(aIndex);
            if (null != item) {
                if (null != audioService) {
                    // Start the service playing in this playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.playAction(),
                            null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev686881.app880142.extra.TRACK_INDEX", aIndex);
                    startService(serviceIntent);
                    // Force the track title to be looked up again
                    trackTitleView = null;
                    // If the bind has not completed, the same intent is used to bind and
                    // onServiceConnected refreshes the controls when it arrives; otherwise the
                    // controls are refreshed now.
                    if (!serviceBound) {
                        serviceBinding = true;
                        bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                    } else {
                        refreshPlaybackUi();
                    }
                }
            }
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onItemClick(int aPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (aPosition >= 0) {
            playTrack(aPosition);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    //----------------------------------------------------------------------------------------------
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * The group id selects the action in onContextItemSelected while each item's id carries the
     * row index, so one handler serves every row without extra state.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_ADD_CACHE = 11;
    private static final int MENU_GROUP_DOWNLOAD_NOW = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_NOW = 14;
    private static final int MENU_GROUP_PLAY_IN_BACKGROUND = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_REMOVE_CACHE = 19;
    /**
     * These switches are checked both when the context menu is built and again when an item is
     * chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Governs the share action in the options menu, separately from the per-row share entry
     * governed by shareEnabled.
     */
    private boolean shareMenuEnabled = true;
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreateContextMenu(ContextMenu aMenu, int aIndex) {
        // A menu appears only for a valid row, and every item added uses that row index as its
        // item id, which onContextItemSelected reads back.
        if (null != playlist &&  playlist.isValid(aIndex)) {
            AudioItem item = playlist.itemAt(aIndex);
            // Track info needs the item itself, so that entry is offered only when the row yields
            // one; otherwise a generic header is shown instead of the title.
            if (null != item) {
                aMenu.setHeaderTitle(item.title);
                aMenu.add(MENU_GROUP_TRACK_INFO, aIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                aMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without a phone radio, matching the refusal
            // setRingtone gives for TYPE_RINGTONE there.
            if (ringtoneEnabled && hasTelephony()) {
                aMenu.add(MENU_GROUP_RINGTONE, aIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                aMenu.add(MENU_GROUP_NOTIFICATION_SOUND, aIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                aMenu.add(MENU_GROUP_ALARM_SOUND, aIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                aMenu.add(MENU_GROUP_SHARE, aIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem aMenuItem) {
        // The item id is the row index set in onCreateContextMenu; -1 means the item did not carry
        // a row, so the base class handles it.
        int itemIndex = aMenuItem.getItemId();
        if (itemIndex != -1) {
            Intent intent = null;
            int group =
                    aMenuItem.getGroupId();
            switch (group) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Setting a sound takes two grants in sequence: system-settings write
                        // access first, through the settings screen, then storage write; the sound
                        // is set only when the second step resolves.
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_CODE_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, itemIndex);
                        }
                        // We set the ringtone in the results for the request permission call
                        return true;
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, itemIndex);
                        }
                        // We set the ringtone in the results for the request permission call
                        return true;
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, itemIndex);
                        }
                        // We set the ringtone in the results for the request permission call
                        return true;
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        if (null != playlist) {
                            AudioItem item = playlist.itemAt(itemIndex);
                            if (null != item) {
                                // A row with neither title nor uri gives empty text, so the app's
                                // own title is shared instead.
                                String text = buildNowPlayingText(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppInfo.getTitle(this, appTitleRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        // Share consumes the selection even when only an error toast was shown and
                        // no intent was built.
                        if (null != intent) startActivity(intent);
                        return true;
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (null != playlist) {
                        AudioItem item = playlist.itemAt(itemIndex);
                        if (null != item) {
                            item.trackType.isLive();
                            // The item is held in a field so that onPrepareDialog for the progress
                            // dialog knows what to fetch, including after a recreation, since
                            // onSaveInstanceState stores it.
                            gettingTrackInfoItem = item;
                            showDialog(DIALOG_CONTEXT_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY_NOW:
                // Both play entries go through playTrack and differ only in their group id.
                case MENU_GROUP_PLAY_IN_BACKGROUND:
                    playTrack(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case MENU_GROUP_PAUSE:
                    if (null != audioService && null != playlist) {
                        // Pause, stop and rewind act on the service only when it is on this
                        // playlist and this row is its current track; otherwise the case breaks
                        // and the method still returns true at the end.
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(itemIndex);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.pauseAction(), null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                            return true;
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (null != audioService && null != playlist) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(itemIndex);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.stopAction(), null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                            return true;
                        }
                    }
                    break;
                case MENU_GROUP_REWIND:
                    if (null != audioService && null != playlist) {
                        // Rewind resets both the player position and the cache's saved progress
                        // for the row; when the row is not the playing one, only the cached
                        // progress is reset, and only if the cache is bound.
                        boolean rewinding = false;
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(itemIndex);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            // Rewind the cached item if caching
                            if (null != cacheService) {
                                cacheService.updateProgress(playlist.uriAt(itemIndex), 0);
                            }
                            rewinding = true;
                        } else if (null != cacheService) {
                            cacheService.updateProgress(playlist.uriAt(itemIndex), 0);
                            rewinding = true;
                        }
                        // Rows show progress, so the list is redrawn; without an adapter the
                        // selection falls through to the common return of true.
                        if (rewinding) {
                            // Position has changed to 0
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case MENU_GROUP_ADD_CACHE:
                    if (null != playlist) {
                        AudioItem item = playlist.itemAt(itemIndex);
                        // Live streams and non-cacheable items are not downloaded; the case then
                        // breaks and still reports the selection as handled.
                        if (null != item && item.isCacheable() && !item.trackType.isLive()) {
                            // Two separate request codes keep the play PendingIntent and the load
                            // PendingIntent apart, since PendingIntents that match on intent and
                            // request code are shared by the system.
                            int requestId = RequestCodes.next();
                            String title = item.title;
                            // This play intent is not sent now; it is wrapped in a PendingIntent
                            // and given to the cache service as its autoplay intent, carrying the
                            // row index, player type, playlist id, manager prefix and title.
                            Intent serviceIntent = new Intent("com.mivorio.dev686881.app880142.audio.action.PLAY",
                                    null, this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev686881.app880142.extra.TRACK_INDEX",
                                    itemIndex);
                            serviceIntent.putExtra("com.mivorio.dev686881.app880142.extra.PLAYER_TYPE", 0);
                            if (null != playlist) {
                                serviceIntent.putExtra("com.mivorio.dev686881.app880142.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            String prefix = Audio453665_PlaylistManager.getActionPrefix();
                            serviceIntent.putExtra("com.mivorio.dev686881.app880142.extra.PLAYLIST_MANAGER_PREFIX",
                                    prefix);
                            if (null != title && !title.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev686881.app880142.extra.TITLE",
                                        title);
                            }
                            // If we have to reload the playlist to get the cached
                            // file to play, we need to pass an intent to load the
                            // playlist
                            Intent loadIntent = Audio453665_PlaylistManager.createLoadIntent(this,
                                    "Audio453665_playlist.json");
                            serviceIntent.putExtra("com.mivorio.dev686881.app880142.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadIntent, 0));
                            final PendingIntent pi = PendingIntent.getService(this, requestId,
                                    serviceIntent,0);
                            if (null != pi) {
                                // With the cache bound the download is requested on it directly;
                                // otherwise the same request goes to AudioCacheService as a
                                // DOWNLOAD intent with the uri, the autoplay flag and the autoplay
                                // intent in its extras.
                                if (null != cacheService) {
                                    cacheService.download(item.uri, false, true,  pi);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev686881.app880142.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev686881.app880142.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev686881.app880142.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev686881.app880142.extra.AUTOPLAY_INTENT", pi);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_NOW:
                    if (null != playlist) {
                        AudioItem item = playlist.itemAt(itemIndex);
                        if (null != item && item.isCacheable() && !item.trackType.isLive()) {
                            // Download-now queues the file without any autoplay intent, directly
                            // when the cache is bound or else through a DOWNLOAD intent whose
                            // AUTOPLAY extra is false.
                            if (null != cacheService) {
                                cacheService.enqueueDownload(item.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev686881.app880142.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev686881.app880142.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev686881.app880142.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; when it is not bound the case
                    // breaks and nothing is cancelled.
                    if (null != playlist && null != cacheService) {
                        AudioItem item = playlist.itemAt(itemIndex);
                        if (null != item) {
                            cacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    break;
                case MENU_GROUP_REMOVE_CACHE:
                    if (null != playlist) {
                        AudioItem item = playlist.itemAt(itemIndex);
                        if (null != item) {
                            // Deleting falls back to a DELETE intent sent to AudioCacheService
                            // when the cache is not bound.
                            if (null != cacheService) {
                                cacheService.deleteCached(item.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev686881.app880142.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev686881.app880142.extra.FROM_URI", item.uri);
                                startService(serviceIntent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    // Groups not listed here belong to other menus, so the base class decides.
                    return super.onContextItemSelected(aMenuItem);
            }
            // Known groups that took no action still report the selection as handled.
            return true;
        }
        return super.onContextItemSelected(aMenuItem);
    }
    //----------------------------------------------------------------------------------------------
    private boolean canWriteSettings() {
        // WRITE_SETTINGS only needs a runtime grant from API 23 on
        boolean ret = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            ret = Settings.System.canWrite(this);
        }
        return ret;
    }
    //----------------------------------------------------------------------------------------------
    private void requestWriteSettingsPermission(final int aAction, int aIndex) {
        // The action and row are stored so that onActivityResult can go on to the storage
        // permission step after the user returns from the settings screen.
        pendingRequestCode = aAction;
        pendingRequestArg = aIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
              message,
              new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface aDialog, int aWhich) {
                      switch (aWhich) {
                          case DialogInterface.BUTTON_POSITIVE:
                              Intent intent =
                                    new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              // The package data uri makes the settings screen open at this app's
                              // own write-settings toggle.
                              intent.setData(Uri.parse("package:com.mivorio.dev686881.app880142"));
                              // The answer arrives in onActivityResult with code 50, which
                              // rechecks canWriteSettings rather than relying on the result code.
                              startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
                              break;
                          case DialogInterface.BUTTON_NEGATIVE:
                          default:
                              pendingRequestCode = -1;
                              pendingRequestArg = -1;
                              break;
                      }
                  }
              },
              new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface aDialog) {
                      pendingRequestCode = -1;
                      pendingRequestArg = -1;
                  }
              });
    }
    //----------------------------------------------------------------------------------------------
    private boolean isCachedFileAvailable(String aPath) {
        // True only when the cache service is bound and the path is non-empty and names an
        // existing file; a null or empty path counts as missing.
        return null != cacheService && null != aPath && aPath.length() > 0
                && new File(aPath).exists();
    }
    //----------------------------------------------------------------------------------------------
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute; the background pass reads the activity's playlist
         * and both services through this reference.
         */
        Audio453665 activity;

        @Override
        protected Object doInBackground(Object[] aParams) {

            // Reconciles the cache index with the files on disk and with the service's playback
            // state for every track in the list. The flag changed says whether any entry changed, and
            // only then is the list redrawn.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is reconciled and the result is
            // false, so the list is not redrawn.
            if (null != currentPlaylist && null != activity.cacheService) {

                // Both settings are read once per run, so a change during a run applies only from
                // the next run.
                boolean cachingAllowed = ConnectionSettings.isCachingAllowed();
                boolean downloadingAllowed = ConnectionSettings.isDownloadingAllowed();

                if (null != activity.audioService) {
                    boolean same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, the empty item is compared instead, so
                    // no row is treated as the playing track.
                    AudioItem current = (same) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked on each pass so cancel(true) from onStop ends the loop early;
                        // onPostExecute ignores a cancelled result.
                        if (isCancelled()) break;
                        final AudioItem item = activity.playlist.itemAt(i);
                        if (null != item) {
                            final String uri = item.uri;
                            boolean sameTrack = item.isSameTrack(current);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned entry stays pinned only while caching is allowed and
                                // its file exists; otherwise the pin is cleared and the list
                                // marked changed.
                                if (cacheItem.pinned) {
                                    if (!(cachingAllowed && activity.isCachedFileAvailable(cacheItem.path))) {
                                        activity.cacheService.setCacheFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes pinned when caching is allowed
                                    // and its file is present, or is reset to NONE otherwise;
                                    // either way the entry changed.
                                    boolean canCache = cachingAllowed && activity.isCachedFileAvailable(cacheItem.path);
                                    if (canCache) {
                                        // File already exists
                                        activity.cacheService.setCacheFlag(uri, true);
                                    } else {
                                        // File does not exist
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cs = cacheItem.state;
                                // Queued entries are queued again while downloading is allowed and
                                // the item can be cached; PLAYING or STREAMING entries that are
                                // not the service's current track on this list are set to STOPPED.
                                if (downloadingAllowed && cs == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLive()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
                                        && (!same || !sameTrack)) {
                                    // Some other track is playing, so adjust
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is then marked STREAMING or PLAYING from
                            // the live player, or PAUSED; a stopped player leaves its entry as it
                            // is.
                            if (same && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState newState;
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.cacheService.setStatus(uri, newState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pinned and downloaded checks run, and
                    // play states are left unchanged.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;
                        final AudioItem item = activity.playlist.itemAt(i);
                        if (null != item) {
                            final String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean canCache = cachingAllowed && activity.isCachedFileAvailable(cacheItem.path);
                                    if (!canCache) {
                                        activity.cacheService.setCacheFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canCache = cachingAllowed && activity.isCachedFileAvailable(cacheItem.path);
                                    if (canCache) {
                                        // File already exists
                                        activity.cacheService.setCacheFlag(uri, true);
                                    } else {
                                        // File does not exist
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (null != activity.playlist) {
                    AudioCacheService cs = activity.cacheService;
                }
            }
            // Boxed for the untyped AsyncTask; onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task does not touch the list, and an unchanged result avoids a full
            // redraw.
            if (!isCancelled() && changed && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
    //----------------------------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            String action = aIntent.getAction();
            // Broadcasts arrive for any list the service plays; they are ignored unless it is on
            // this playlist, so the controls only follow the list shown here.
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev686881.app880142.broadcast.STATE_CHANGED".equals(action)) {
                String state = aIntent.getStringExtra("com.mivorio.dev686881.app880142.extra.STATE");
                int playerType = aIntent.getIntExtra("com.mivorio.dev686881.app880142.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                switch (ps) {
                    // While preparing, the title comes from the service, the position shows 0:00
                    // and the pause button is shown.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears the seek bar field, so it may need looking up again here.
                        if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is cleared unless it already reads no_track, which keeps that
                        // placeholder on screen after a stop.
                        if (null != statusText &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Paused makes the current time blink; the Preparing, Stopped and Playing
                        // states stop the blink.
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows show per-track state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev686881.app880142.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    // The position is in the same units as the seek bar's maximum, which
                    // refreshPlaybackUi sets from getDuration.
                    int pos = aIntent.getIntExtra("com.mivorio.dev686881.app880142.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev686881.app880142.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = aIntent.getStringExtra("com.mivorio.dev686881.app880142.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped with a real title on screen, an update
                // clears the title instead of showing the new text.
                if (null == text || 0 == text.length()) {
                    text = getString(R.string.no_track);
                } else if (null != audioService &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        null != statusText &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev686881.app880142.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev686881.app880142.broadcast.ERROR".equals(action)) {
                // An error message, when the broadcast carries one, replaces the title.
                String errorMessage = aIntent.getStringExtra("com.mivorio.dev686881.app880142.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    //----------------------------------------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
        }
    }
    //----------------------------------------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            String action = aIntent.getAction();
            if (!"com.mivorio.dev686881.app880142.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev686881.app880142.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    //----------------------------------------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            String action = aIntent.getAction();
            if ("com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: the service counts as on this
                // list when it has no list yet or holds the same playlist, and only then is it
                // handed the new one.
                boolean sameList = (null != audioService) &&
                        ((null == audioService.getPlaylist()) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Shuffle and repeat come from preferences and override whatever the loaded file
                // held.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist pl = Audio453665_PlaylistManager.getLoadedPlaylist();
                if (null != pl) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Merging carries the service's current track and play state into the new list
                    // before the adapter is given it.
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The merged list is written back to the JSON file through the playlist
                    // manager.
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (null != audioService && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was found, so expand it
                expandPlaylist();
            } else if ("com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion takes the same steps as a load, but the list is not saved from here,
                // because expandPlaylist asks the manager to save after expanding.
                boolean sameList = (null != audioService) &&
                        ((null == audioService.getPlaylist()) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist pl = Audio453665_PlaylistManager.getLoadedPlaylist();
                if (null != pl) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner stops whether or not a playlist arrived.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expanding error needs action, which is to stop the refresh spinner.
                String status = aIntent.getStringExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.STATUS");
                if (null != status) {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus code = PlaylistStatus.valueOf(status);
                    switch (code) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        //------------------------------------------------------------------------------------------
        private void mergePlaylist(Playlist aTarget) {
            // Carries the playing position and state of the audio service over into the given list
            if (null != audioService && null != aTarget) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (null != servicePlaylist) {
                    Playlist.sync();
                    // When the service's list equals this one only the play state is copied;
                    // otherwise the target must be the same playlist, or the method returns
                    // without changing anything.
                    if (!servicePlaylist.isEqualTo(playlist)) {
                        if (!servicePlaylist.isSamePlaylist(aTarget)) {
                            return;
                        }
                        // The service's cursor is used only if its row matches the item actually
                        // playing; otherwise that item is looked up in the target, first as an
                        // item and then by uri. Example: service index 4 while playing a track
                        // found at target index 7 gives 7.
                        int index = servicePlaylist.currentIndex();
                        if (index == -1 || !AudioItem.matches(servicePlaylist.itemAt(index),
                                audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (null != item) {
                                index = aTarget.indexOf(item);
                                if (index == -1) {
                                    index = aTarget.indexOfUri(item.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // An index of -1 (not found) leaves the target's cursor where it was.
                        if (aTarget.isValid(index)) {
                            aTarget.setCurrent(index);
                        }
                    }
                    aTarget.playbackState = audioService.getState();
                }
                // When the service had no list at all, it is handed the target here as well.
                audioService.setPlaylist(aTarget);
                audioService.startIndex = 0;
            }
        }

    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    //----------------------------------------------------------------------------------------------
    private SharedPreferences getPrefs() {
        // Shuffle and repeat live in this named preferences file, apart from the per-activity file
        // that savePlaylistState writes.
        return getSharedPreferences("com.mivorio.dev686881.app880142.AudioActivity", Activity.MODE_PRIVATE);
    }
    //----------------------------------------------------------------------------------------------
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            // Defaults to SEQUENTIAL; valueOf throws on a stored name that is not a ShuffleMode.
            String text = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(text);
        }
        // valueOf never returns null, so this runs only when no preferences object came back; the
        // playlist, then the service, then SEQUENTIAL supply the mode.
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else if (null != audioService) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    //----------------------------------------------------------------------------------------------
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            // Defaults to OFF; valueOf throws on a stored name that is not a RepeatMode, and the
            // fallback chain below mirrors the shuffle one.
            String text = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(text);
        }
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.repeatMode;
            } else if (null != audioService) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    //----------------------------------------------------------------------------------------------
    private void savePlaylistState() {
        // Activity preferences store the list position and playlist state
        if (null != layoutManager) {
            // The first fully visible row is what refreshList scrolls back to; NO_POSITION, as
            // with no rows laid out, is stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) pos = 0;  // If the first item is not visible...
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        // The play state name and current index are stored beside the scroll row;
                        // the index is written as the playlist reports it, including -1.
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentIndex = playlist.currentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    // commit writes synchronously, so the values are on disk when onPause returns.
                    editor.commit();
                }
            }
        }
    }
    //----------------------------------------------------------------------------------------------
    private boolean isPlayingThisPlaylist() {
        // Most service actions and broadcasts are gated on this: the service must be bound and its
        // list must be the same playlist as the one shown.
        return null != audioService && null != playlist
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    //----------------------------------------------------------------------------------------------
    private void setCurrentTimeText(String aText) {
        // Views are found lazily and cached, so these setters work whether or not the control stub
        // was inflated; a missing view makes them do nothing.
        if (null == currentTimeView) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(aText);
        }
    }
    //----------------------------------------------------------------------------------------------
    private void setTotalTimeText(String aText) {
        // Same lazy lookup as the current time; the total time is set only by refreshPlaybackUi.
        if (null == totalTimeView) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(aText);
        }
    }
    //----------------------------------------------------------------------------------------------
    private void setShuffleMode(Playlist.ShuffleMode aShuffleMode, String aMessage) {
        // Shuffling reorders this list and redraws it; switching to SEQUENTIAL only changes the
        // mode field and leaves the current order as it is.
        if (null != playlist) {
            playlist.shuffleMode = aShuffleMode;
            if (aShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // The rows follow the new order, which a tap on a row plays from
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        // We may be playing another playlist, so handle this as well
        Playlist  pl = (audioService != null) ? audioService.getPlaylist() : null;
        if (null != pl) {
            pl.shuffleMode = aShuffleMode;
            if (aShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only shuffle the service's list if it is not the same list as ours
                boolean needShuffle = (playlist != null) ? (!pl.sameTracks(playlist)) : true;
                if (needShuffle) {
                    pl.shuffle();
                }
            }
        }
        updateShuffleIndicator(aShuffleMode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                // Stored under PLAYLIST_MODE, the key getShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", aShuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and change the mode without a toast; the toolbar button passes
        // a message.
        if (null != aMessage && aMessage.length() > 0) showToast(aMessage);
    }
    //----------------------------------------------------------------------------------------------
    private void setRepeatMode(Playlist.RepeatMode aRepeatMode, String aMessage) {
        if (null != audioService) {
            // Unlike shuffle, repeat is set through the service itself rather than on its list.
            audioService.setRepeatMode(aRepeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = aRepeatMode;
        }
        updateRepeatIndicator(aRepeatMode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", aRepeatMode.name());
                editor.commit();
            }
        }
        if (null != aMessage && aMessage.length() > 0) showToast(aMessage);
    }
    //----------------------------------------------------------------------------------------------
    private void showConfirmDialog(String aMessage,
                                   DialogInterface.OnClickListener aClickListener,
                                   DialogInterface.OnCancelListener aCancelListener) {
        // One listener serves both buttons and tells them apart by the which value; back or a
        // touch outside goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(aMessage)
                .setPositiveButton(android.R.string.ok, aClickListener)
                .setNegativeButton(android.R.string.cancel, aClickListener)
                .setOnCancelListener(aCancelListener)
                .create().show();
    }
    //----------------------------------------------------------------------------------------------
    private void updateRepeatIndicator(Playlist.RepeatMode aRepeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatImage) {
            int color = 0;
            // ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS share the plain icon and
            // differ only in tint, the secondary color for OFF and the primary for ALL_TRACKS.
            switch (aRepeatMode) {
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatImage.setColorFilter(color);
                    color = primaryColor;
                    break;
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    //----------------------------------------------------------------------------------------------
    private void updateShuffleIndicator(Playlist.ShuffleMode aShuffleMode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleImage) {
            // The icon stays in place, only its color changes
            int color = 0;
            switch (aShuffleMode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                // SHUFFLE keeps the icon already set and only tints it with the primary color.
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    //----------------------------------------------------------------------------------------------
    private void setTrackTitle(String aText) {
        // statusText mirrors the shown title so other code can compare it with no_track without
        // reading the view, and onSaveInstanceState keeps it across a recreation.
        statusText = aText;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(aText);
        }
    }
    //----------------------------------------------------------------------------------------------
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Obtained in onCreate; every receiver is registered and unregistered through it, so these
     * broadcasts stay within the app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy, so the reference remains
     * between onStop and the next connection.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set when the cache service connects; CacheSyncTask and the cache menu actions check it
     * before calling the service directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheBinding cacheObserver;
    //----------------------------------------------------------------------------------------------
    private void expandPlaylist() {
        // Publishes a playlist built with the storage key, modes and id as the manager's loaded
        // playlist, then asks the manager service to fill it from the track resource arrays;
        // PLAYLIST_EXPANDED reports back, and the refresh spinner runs until then.
        Intent intent = new Intent(
                "com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio453665_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio453665/playlist_880142_686881_453665";
        builder.expandMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name is the playlist id, the same id the non-expandable path in onCreate sets.
        builder.playlistId = getClass().getName();
        Playlist pl = builder.build();
        Audio453665_PlaylistManager.setLoadedPlaylist(pl);
        intent.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.FILES_RES_ID", R.array.Audio453665_track_files);
        intent.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio453665_track_titles);
        intent.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio453665_track_descriptions);
        intent.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio453665_track_types);
        intent.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.FILENAME", "Audio453665_playlist.json");
        // The manager saves the expanded list to the JSON file afterwards, which is why the
        // PLAYLIST_EXPANDED handler does not save it again.
        intent.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    //----------------------------------------------------------------------------------------------
    private void loadPlaylist(long aMaxAgeMillisecs) {
        // Asks the manager to read the saved JSON file with the given age limit; the answer
        // arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
        Intent intent = new Intent("com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.action.LOAD",
                null, this, Audio453665_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.FILENAME", "Audio453665_playlist.json");
        intent.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.MAX_AGE_MILLISECS", aMaxAgeMillisecs);
        startService(intent);
    }
    //----------------------------------------------------------------------------------------------
    private final Handler handler = new Handler();
    /**
     * Read from the default display at the end of onCreate.
     */
    private int displayRotation = -1;
    private String statusText;
    /**
     * Replaced wholesale on load, expansion and service connection, so code reads the field each
     * time instead of holding on to an older list.
     */
    private Playlist playlist;
    // Toggles the current time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != currentTimeView) {
                // Each tick flips the view, so two ticks make one blink; while the time view has
                // not been found yet, ticks do nothing.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts the timer even before the time view is found, since the runnable skips ticks until it
     * exists.
     */
    private void startBlink() {
        if (null != blinker) {
            blinker.start();
        }
    }
    //----------------------------------------------------------------------------------------------
    private void stopBlink() {
        // Stopping also forces the view visible, so a blink stopped mid-cycle does not leave the
        // time hidden.
        if (null != blinker && null != currentTimeView) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    //----------------------------------------------------------------------------------------------
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One of play and pause is visible at a time: pause only when playing is requested and the
     * service is on this list, play in every other case.
     */
    private void updatePlayPauseButtons(boolean aIsPlaying) {
        boolean playing = (aIsPlaying && isPlayingThisPlaylist());
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    //----------------------------------------------------------------------------------------------
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    /**
     * -1 until onCreate resolves the app name resource; the share paths use it to build their
     * fallback text.
     */
    int appTitleRes  = -1;
    /**
     * Polls the service once a second while it is playing and reschedules itself through the seek
     * bar; when playback stops the loop ends until refreshPlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int pos = audioService.getPosition();
                    // -1 means no position yet: the bar still receives it, which SeekBar clamps to
                    // its minimum, and the time reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Repeat while playback continues
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both colors start at the same fixed value until applyTheme resolves them from the toolbar
     * theme or swatch.
     */
    private int primaryColor = 0xdfffffff;
    //----------------------------------------------------------------------------------------------
    private int secondaryColor = 0xdfffffff;
    //----------------------------------------------------------------------------------------------
    private boolean serviceBound = false;
    /**
     * Set when a bind is issued and cleared only in onStop, so onStart does not bind a second time
     * while a connection is pending or after a disconnect.
     */
    private boolean serviceBinding = false;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName aName, IBinder aService) {
            // The binder holds a reference to the service, which is read once here.
            ServiceBinder binder = (ServiceBinder) aService;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (null != audioService && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // Pick up the playlist the service is already playing
            if (null != playlist && null != audioService) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (null != audioServicePlaylist &&
                        audioServicePlaylist.size() != 0) {
                    // Same list: the service's own object becomes the shown list, so the screen
                    // and the service share one cursor and state; a different non-empty service
                    // list is left alone.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Any outstanding autoplay request is handled now
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingStartFirst = false;
                } else if (pendingStartFirst) {
                    playTrack(0);
                    pendingStartFirst = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName aName) {
            // Only the bound flag drops; audioService keeps its reference.
            serviceBound = false;
        }
    };
    //----------------------------------------------------------------------------------------------
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName aName, IBinder aService) {
            // The cache file is selected and this screen's own cache file merged into it before
            // the sync task starts.
            cacheService = (AudioCacheService) ((ServiceBinder) aService).reference.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio453665_cache.dat");
            // A fresh task for each connection, since an AsyncTask can execute only once; onStop
            // cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio453665.this;
            cacheTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName aName) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };
    //----------------------------------------------------------------------------------------------
    private boolean pendingStartFirst;
    /**
     * The inflated body of the info dialog, filled by onPrepareDialog and read by
     * onSaveInstanceState for its scroll offset.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean retainingInstance;
    /**
     * Uri of the last stream whose info fetch came back empty, so the same stream is not queried
     * again on the next request.
     */
    volatile String lastBadHtml;
    /**
     * Dialog ids for showDialog: 2 shows the gathered info, 3 is the progress dialog whose
     * preparation starts the fetch.
     */
    static final int DIALOG_CONTEXT_SHOW_TRACK_INFO = 2;
    static final int DIALOG_CONTEXT_GETTING_TRACK_INFO = 3;
    //----------------------------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int aId) {
        boolean dialogCreated = false;
        Dialog dialog = null;
        switch (aId) {
            case DIALOG_CONTEXT_SHOW_TRACK_INFO:
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface aDialogInterface, int aWhere) {
                                // Both ways of closing clear showingTrackInfo, so a recreation
                                // does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface aDialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialogCreated = true;
                break;
            case DIALOG_CONTEXT_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next request creates
                // and prepares it afresh, which starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface aDialogInterface) {
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_CONTEXT_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                dialogCreated = true;
                break;
            default:
                break;
        }
        // Ids this class does not own go to the base class.
        if (!dialogCreated) {
            dialog = super.onCreateDialog(aId);
        }
        return dialog;
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPrepareDialog(int aId, Dialog aDialog) {
        // fillTrackInfoViews calls this with a null dialog only to refill the views, so the base
        // call is skipped then.
        if (null != aDialog) super.onPrepareDialog(aId, aDialog);
        switch (aId) {
            case DIALOG_CONTEXT_SHOW_TRACK_INFO:
                // Nothing is filled unless the info is meant to be on screen and its view exists.
                if (!showingTrackInfo || null == trackInfoView) {
                    break;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != titleText) {
                    // An empty or null title shows track_has_no_title rather than a blank line.
                    if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section follows one rule: a non-empty value shows its heading, rule line
                // and text, and an empty or null value hides all three.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != artistHeading) artistHeading.setVisibility(View.VISIBLE);
                    if (null != artistLine) artistLine.setVisibility(View.VISIBLE);
                    if (null != artistText) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != artistHeading) artistHeading.setVisibility(View.GONE);
                    if (null != artistLine) artistLine.setVisibility(View.GONE);
                    if (null != artistText) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != albumHeading) albumHeading.setVisibility(View.VISIBLE);
                    if (null != albumLine) albumLine.setVisibility(View.VISIBLE);
                    if (null != albumText) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != albumHeading) albumHeading.setVisibility(View.GONE);
                    if (null != albumLine) albumLine.setVisibility(View.GONE);
                    if (null != albumText) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != yearHeading) yearHeading.setVisibility(View.VISIBLE);
                    if (null != yearLine) yearLine.setVisibility(View.VISIBLE);
                    if (null != yearText) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != yearHeading) yearHeading.setVisibility(View.GONE);
                    if (null != yearLine) yearLine.setVisibility(View.GONE);
                    if (null != yearText) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView statsText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != shoutcastHeading) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (null != shoutcastLine) shoutcastLine.setVisibility(View.VISIBLE);
                    if (null != statsText) {
                        statsText.setText(trackInfoShoutcast);
                        statsText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != shoutcastHeading) shoutcastHeading.setVisibility(View.GONE);
                    if (null != shoutcastLine) shoutcastLine.setVisibility(View.GONE);
                    if (null != statsText) statsText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                    if (null != descriptionHeading) descriptionHeading.setVisibility(View.VISIBLE);
                    if (null != descriptionLine) descriptionLine.setVisibility(View.VISIBLE);
                    if (null != description) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // at once could be limited to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != descriptionHeading) descriptionHeading.setVisibility(View.GONE);
                    if (null != descriptionLine) descriptionLine.setVisibility(View.GONE);
                    if (null != description) description.setVisibility(View.GONE);
                }
                break;
            case DIALOG_CONTEXT_GETTING_TRACK_INFO:
                // When the dialog restarts, make sure it's still getting track info
                final AudioItem item = gettingTrackInfoItem;
                // With no pending item only an error toast is shown.
                if (null != item) {
                    // Live streams query stream info and files read audio tags; each branch stores
                    // its running task in trackInfoTask so the cancel listener and onDestroy can
                    // stop it.
                    if (item.trackType.isLive()) {
                        // This is stream data
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            StreamInfoTask.Callback<ShoutcastInfo> ti =
                                    new StreamInfoTask.Callback<ShoutcastInfo>() {
                                @Override
                                public void onComplete(final ShoutcastInfo aInfo) {
                                    // An empty result records this uri, so the next request for it
                                    // skips the fetch.
                                    if (null == aInfo || aInfo == ShoutcastInfo.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, aInfo);
                                }
                                @Override
                                public void onError(Throwable aError) {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(ti);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // This is file data
                        gettingTrackInfoItem = item;
                        AudioInfoTask.Callback<AudioTags> ti =
                                new AudioInfoTask.Callback<AudioTags>() {
                            @Override
                            public void onComplete(final AudioTags aTags) {
                                // As showTrackInfo does, the pending fetch ends first; the tag
                                // callback then fills and shows dialog 2.
                                gettingTrackInfoItem = null;
                                trackInfoTask = null;
                                new Audio453665_TrackInfoListener(Audio453665.this, item).onTrackInfo(aTags);
                            }
                            @Override
                            public void onError(Throwable aError) {
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        // Assets are opened here as file descriptors, relative to the playlist
                        // folder when there is one: folder "music" and uri "a.mp3" open
                        // "music/a.mp3"; other items hand their uri to AudioInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(ti);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                // An expandable playlist may still be loading after a recreation
                                String folder = (null != playlist) ? playlist.folder : null;
                                // Asset path is relative to the playlist folder
                                String fullPath = uri;
                                if (null != folder && !"".equals(folder)) {
                                    fullPath = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fullPath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (null != handler) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_CONTEXT_GETTING_TRACK_INFO);
                                            Toast.makeText(
                                                    Audio453665.this,
                                                    getString(R.string.error_getting_track_info)
                                                            + ": " + item.title,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            AudioInfoTask audioTask = new AudioInfoTask(ti);
                            trackInfoTask = audioTask;
                            audioTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (null != handler) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio453665.this,
                                        R.string.error_getting_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }
    //----------------------------------------------------------------------------------------------
    private boolean isNewBadHtml(String aUri) {
        // True for any non-null uri other than the last one that gave empty info; a null uri
        // counts as not new. Example: lastBadHtml "x", asked about "y", gives true.
        boolean ret = false;
        if (null != aUri) {
            if (!aUri.equals(lastBadHtml)) {
                ret = true;
            }
        }
        return ret;
    }
    //----------------------------------------------------------------------------------------------
    void showTrackInfo(AudioItem aItem, ShoutcastInfo aInfo) {
        // The pending fetch is cleared at once, then the dialog work is posted to the handler's
        // thread.
        gettingTrackInfoItem = null;
        trackInfoTask = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_CONTEXT_GETTING_TRACK_INFO);
                    String line1 = "";
                    String line2 = "";
                    // Real stream info gives two blocks: the title with the stream name below it,
                    // and a status block with online state, listeners, peak, maximum and bitrate,
                    // each on its own line.
                    if (null != aInfo && aInfo != ShoutcastInfo.empty()) {
                        String crlf = System.getProperty("line.separator");
                        if (aInfo.getName().length() > 0) {
                            line1 = aItem.title + crlf + crlf + aInfo.getName();
                        } else {
                            line1 = aItem.title;
                        }
                        line2 = getString(aInfo.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        line2  += crlf;
                        line2 += getString(R.string.metadata_current_listeners,
                                aInfo.currentListeners, aInfo.uniqueListeners);
                        line2  += crlf;
                        line2 += getString(R.string.metadata_peak_listeners,
                                aInfo.peakListeners);
                        line2  += crlf;
                        line2 += getString(R.string.metadata_max_listeners,
                                aInfo.maxListeners);
                        line2  += crlf;
                        line2 += getString(R.string.metadata_bitrate,
                                aInfo.bitrate);
                    } else {
                        line1 = aItem.title;
                        line2 = "";
                    }
                    trackInfoTitle = line1;
                    trackInfoShoutcast = line2;
                    // Tag fields are cleared because stream info carries none; the item's own
                    // description is kept.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = aItem.description;
                    trackInfoScrollY = 0;
                    // Must be true before showDialog, because onPrepareDialog fills nothing
                    // without it.
                    showingTrackInfo = true;
                    showDialog(DIALOG_CONTEXT_SHOW_TRACK_INFO);
                    isNewBadHtml(aItem.uri);
                }
            });
        }
    }
    //----------------------------------------------------------------------------------------------
    static void clearTrackInfo(Audio453665 aActivity) {
        // Nothing from an earlier item survives, and the description is shown from its top.
        aActivity.trackInfoTitle = "";
        aActivity.trackInfoArtist = "";
        aActivity.trackInfoAlbum = "";
        aActivity.trackInfoYear = "";
        aActivity.trackInfoShoutcast = "";
        aActivity.trackInfoDescription = "";
        aActivity.trackInfoScrollY = 0;
    }
    //----------------------------------------------------------------------------------------------
    static void fillTrackInfoViews(Audio453665 aActivity) {
        // onPrepareDialog fills the info dialog's views from the fields; given no dialog, it does
        // only that.
        aActivity.onPrepareDialog(DIALOG_CONTEXT_SHOW_TRACK_INFO, null);
    }
    //----------------------------------------------------------------------------------------------
    static void showTrackInfoPanel(Audio453665 aActivity) {
        // As showTrackInfo does before showing dialog 2: onPrepareDialog fills it, and
        // onSaveInstanceState keeps it, only while this is set.
        aActivity.showingTrackInfo = true;
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu aMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, aMenu);
        // The share action is pinned to the toolbar with a share icon, or removed when disabled.
        if (shareMenuEnabled) {
            MenuItem shareItem = aMenu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            aMenu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; if an expansion started before
        // the menu existed, its spinner starts now.
        if (needRefreshAction) {
            refreshMenuItem = aMenu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            aMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater,  aMenu, false);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onPrepareOptionsMenu(Menu aMenu) {
        MenuItem shuffleItem = aMenu.findItem(R.id.shuffle_mode);
        if (null != shuffleItem) {
            SubMenu s = shuffleItem.getSubMenu();
            if (null != s) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Checks the submenu entry matching the stored mode each time the menu opens, so
                // it follows changes made with the toolbar buttons.
                int resId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem t = s.findItem(resId);
                if (null != t) {
                    t.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = aMenu.findItem(R.id.repeat_mode);
        if (null != repeatItem) {
            SubMenu s = repeatItem.getSubMenu();
            if (null != s) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is also used for any mode not listed below.
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem t = s.findItem(resId);
                if (null != t) {
                    t.setChecked(true);
                }
            }

        }
        return super.onPrepareOptionsMenu(aMenu);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        // Handle item selection
        boolean ret = false;
        int resId = aItem.getItemId();
        switch (resId) {
            case R.id.repeat_mode_off:
                // Repeat choices are taken only with a playlist; otherwise ret stays false and the
                // base class receives the item.
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;
            case R.id.stop:
                ret = true;
                if (null != audioService) {
                    Intent serviceIntent = new Intent(
                            audioService.stopAction(), null,
                          this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.share: {
                ret = true;
                String info = "";
                // With a prepared player the service's title is shared, skipping the no_track
                // placeholder, plus the uri for streams; otherwise the playlist's current row is
                // described by buildNowPlayingText.
                if (null != audioService && audioService.isPrepared()) {
                    String title = audioService.getTrackTitle();
                    if (null != title && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (null != ai && ai.isStream()) {
                        if (info.length() > 0) info += " ";
                        info += ai.uri;
                    }
                } else if (null != playlist) {
                    int index = playlist.currentIndex();
                    if (index != -1) {
                        AudioItem item = playlist.currentItem();
                        info = buildNowPlayingText(item);
                    }
                }
                // Falls back to the app title so the shared text is never empty.
                if (info.length() == 0) {
                    info = getString(R.string.listening_to, AppInfo.getTitle(this, appTitleRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off:
                // Shuffle choices leave ret false, so the base class also receives the item after
                // the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                ret = true;
                // The scroll position is saved first so the expanded list can return to it in
                // refreshList.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                ret = true;
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
        // Invoke our parent provided our standard menu items are not included
        if (!ret) {
            ret = super.onOptionsItemSelected(aItem);
        }
        return ret;
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int aRequestCode, String[] aPermissions,
                                           int[] aGrantResults) {
        // The request code names the sound type chosen earlier, and pendingRequestArg holds the
        // row stored before the prompt.
        switch (aRequestCode) {
            case PERMISSION_REQUEST_CODE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (aGrantResults.length > 0
                      && aGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (aGrantResults.length > 0
                      && aGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_CODE_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (aGrantResults.length > 0
                      && aGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(aRequestCode, aPermissions, aGrantResults);
                break;
        }
        // The pending pair is cleared after every result, granted or not, including codes passed
        // to the base class.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }
    //----------------------------------------------------------------------------------------------
    private void showToast(String aMessage) {
        if (null != aMessage && aMessage.length() > 0) {
            // One Toast is reused, so a quick series of mode changes replaces its text rather than
            // queueing several toasts.
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(aMessage);
                toast.show();
            }
        }
    }
    //----------------------------------------------------------------------------------------------
    private void applyTheme(int aThemeColor) {
        // -1 means no swatch color: the primary color becomes the contrast color of the toolbar
        // theme, and keeps its current value when no toolbar theme is set.
        if (-1 == aThemeColor) {
            // Resolve the color from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveResource(this,
                    R.attr.toolbar_theme);
            if (0 != toolbarTheme) {
                int theme = ThemeUtils.styleFor(this, toolbarTheme);
                int foregroundColor = ThemeUtils.contrastColor(theme);
                primaryColor = foregroundColor;
            }
        } else {
            primaryColor = aThemeColor;
        }
        // The secondary color, used for the shuffle and repeat indicators, is the primary blended
        // with the toolbar theme; without a toolbar theme the two colors are equal.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResource(this,
                R.attr.toolbar_theme);
        if (0 != toolbarTheme) {
            int theme = ThemeUtils.styleFor(this, toolbarTheme);
            secondaryColor = ThemeUtils.blendColor(theme, primaryColor);
        }
        // Controls are tinted by id, and any control missing from the inflated layout is skipped.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (null != playImage) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        playImage = (ImageView)findViewById(R.id.pause);
        if (null != playImage) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (null != tv) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (null != tv) {
            tv.setTextColor(primaryColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (null != prevImage) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (null != nextImage) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView otherImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (null != otherImage) {
            otherImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        otherImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != otherImage) {
            otherImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (null != tv) {
            tv.setTextColor(primaryColor);
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle aState) {
        super.onSaveInstanceState(aState);
        // A fetch in progress is saved as its item, so onCreate can restore it and the re-shown
        // progress dialog starts the fetch again in onPrepareDialog.
        if (null != gettingTrackInfoItem) {
            aState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        aState.putString("LastBad7Html", lastBadHtml);
        aState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // the last stored offset is saved.
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                aState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        aState.putString("TrackInfoTitle", trackInfoTitle);
        aState.putString("TrackInfoAlbum", trackInfoAlbum);
        aState.putString("TrackInfoArtist", trackInfoArtist);
        aState.putString("TrackInfoYear", trackInfoYear);
        aState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        aState.putString("TrackInfoDescription", trackInfoDescription);
        // Refresh and expandability flags are kept so a recreation during loading can restore the
        // spinner without starting a new load.
        aState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        aState.putBoolean("NeedRefreshAction", needRefreshAction);
        aState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        aState.putString("StatusText", statusText);
    }
    //----------------------------------------------------------------------------------------------
    // Track to start playing once the service is available
    private int autoPlayTrack = -1;
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        // The audio bind and the cache bind are issued together and share the serviceBinding flag,
        // which onStop uses to undo both.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent(
                     "com.mivorio.dev686881.app880142.audio.action.START",
                    null,
                     this,
                     AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev686881.app880142.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters and clears
        // all three, so every start registers a fresh set.
        if (null == audioServiceReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev686881.app880142.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev686881.app880142.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev686881.app880142.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev686881.app880142.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev686881.app880142.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        intentFilter);
            }
        }
        if (null == ringtoneReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev686881.app880142.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev686881.app880142.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver,
                        intentFilter);
            }
        }
        if (null == playlistManagerReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        intentFilter);
            }
        }
        // Sync up display with current state.
        refreshPlaybackUi();
    }
    //----------------------------------------------------------------------------------------------
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call, since onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (null != seekBar) {
            // When the service is not on this list every control resets: bar disabled at 0, both
            // times 0:00, title no_track, play shown and blink stopped.
            if (null == audioService || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Until the player is prepared there is no duration, so only the position is
                // reset.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A real title already on screen is kept; it is replaced only when the view
                    // has not been found yet, the text is missing or it is the placeholder.
                    if (null == trackTitleView || null == statusText ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second polling loop, which stops itself when playback
                    // ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar aSeekBar,
                                                          int aProgress, boolean aFromUser) {
                                // A user drag seeks only when the service is on this list, but the
                                // time text follows the thumb in either case.
                                if (aFromUser && null != audioService) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(aProgress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(aProgress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar aSeekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar aSeekBar) {

                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    //----------------------------------------------------------------------------------------------
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev686881.app880142.Audio453665.PlaylistManager.action.SAVE",
                null,
                this,
                Audio453665_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev686881.app880142.PlaylistManager.extra.FILENAME", "Audio453665_playlist.json");
        // The manager reads the list from this static slot, so it has to be set before the SAVE
        // intent is sent.
        Audio453665_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();
        // Expandable lists are saved on stop unless a save is already running.
        if (playlistExpandable) {
            if (!Audio453665_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // The sync task is cancelled so its background pass does not keep reading services after
        // they are unbound.
        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Also a bind still in flight, or one whose service disconnected
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != ringtoneReceiver) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View fields are cleared so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // onServiceConnected starts it again while paused
        stopBlink();

    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onUserLeaveHint() {
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        // List position and play state are saved on every pause, and refreshList later restores
        // the scroll from them.
        savePlaylistState();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            // On return from the background an expanded list is expanded again and a saved one is
            // reloaded; any other status triggers nothing.
            PlaylistStatus status = Audio453665_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist unless it is older than one day
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    //----------------------------------------------------------------------------------------------
    private boolean progressStartPending;
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    @Override
    protected void onResume() {
        super.onResume();
    }
    //----------------------------------------------------------------------------------------------
    private boolean hasTelephony() {
        // Assumes a phone unless the telephony service reports PHONE_TYPE_NONE; when no service
        // comes back it also counts as a phone.
        boolean hasTelephony = true;
        final TelephonyManager tm =
              (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (null != tm) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }
    //----------------------------------------------------------------------------------------------
    private void startRefreshAnimation() {
        // If the refresh menu item does not exist yet, start once the menu is created
        boolean pending = true;
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        // onCreateOptionsMenu reads this flag and starts the spinner once the refresh item exists.
        progressStartPending = pending;
    }
    //----------------------------------------------------------------------------------------------
    private void stopRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Clearing the flag also cancels a start still waiting for the menu.
        progressStartPending = false;
    }
    //----------------------------------------------------------------------------------------------
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onToolbarSwatchReady(int aBgColor, int aFgColor) {
        // A -1 background means no swatch color and the control bar keeps its color, but the
        // foreground is still applied, where -1 makes applyTheme resolve a color from the theme.
        if (aBgColor != -1) {
            toolbarColor = aBgColor;
            LinearLayout l = (LinearLayout) findViewById(R.id.music_controls);
            if (null != l) {
                l.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(aFgColor);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle aState) {
        super.onCreate(aState);

        // The broadcast manager has to exist before onStart registers receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio453665_activity_title);
        // The control bar is a ViewStub inflated here; setInflatedId(View.NO_ID) keeps the id set
        // in the inflated layout rather than overriding it.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (null != controlStub) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View v = controlStub.inflate();
            if (null == v) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // Each control sends its clicks to onClick, which tells them apart by view id.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatButton) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler and its layout manager must be in place before refreshList or
        // savePlaylistState run; fixed size lets it skip a relayout when row contents change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager =  new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appTitleRes == -1) {
            appTitleRes = AppInfo.getAppNameRes(this);
        }

        boolean alreadyShowing = false;
        // Restores the info dialog state; a pending fetch counts as already showing, and either
        // one makes the load below pass 0 instead of a day.
        if (null != aState) {
            alreadyShowing = aState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = alreadyShowing;
            lastBadHtml = aState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) aState.getParcelable("GettingTrackInfo");
            if (null != gettingTrackInfoItem) {
                alreadyShowing = true;
            }
            trackInfoTitle = aState.getString("TrackInfoTitle");
            trackInfoAlbum = aState.getString("TrackInfoAlbum");
            trackInfoArtist = aState.getString("TrackInfoArtist");
            trackInfoYear = aState.getString("TrackInfoYear");
            trackInfoShoutcast = aState.getString("TrackInfoShoutcast");
            trackInfoDescription = aState.getString("TrackInfoDescription");
            trackInfoScrollY = aState.getInt("TrackInfoScrollY", 0);
            statusText = aState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            progressStartPending = aState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = aState.getBoolean("NeedRefreshAction");
            playlistExpandable = aState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (null != intent) {
            // AutoPlayTrack names a row to start once both the list and the service are ready; -1
            // means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingStartFirst = false;
        // If the manager is already loading, no new load is sent; only the flags and the spinner
        // are restored.
        if (!Audio453665_PlaylistManager.isLoading(this)) {
            // Expandable lists go through the manager service; other lists are built here from the
            // resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio453665_track_types, R.array.Audio453665_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to one day old
                loadPlaylist(!showingTrackInfo && !alreadyShowing ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Load the playlist directly into this activity...
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio453665/playlist_880142_686881_453665";
                builder = builder.withTracks(this, R.array.Audio453665_track_files,
                        R.array.Audio453665_track_titles,
                        R.array.Audio453665_track_descriptions,
                        R.array.Audio453665_track_types
                );
                builder.expandMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (null == aState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio453665_track_types, R.array.Audio453665_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio453665_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }
        // Initial tint from the theme; onToolbarSwatchReady applies swatch colors later.
        applyTheme(-1);
    }
    //----------------------------------------------------------------------------------------------
    private CacheSyncTask cacheTask;
    //----------------------------------------------------------------------------------------------
    private boolean playlistExpandable;
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    //----------------------------------------------------------------------------------------------
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog should be on screen; saved and restored so a recreation shows it
     * again.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; non-null while a fetch is pending and saved across a
     * recreation.
     */
    AudioItem gettingTrackInfoItem;
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        // A running fetch is cancelled before the activity goes away, and the service reference is
        // dropped.
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle aState) {
        super.onRestoreInstanceState(aState);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio453665_activity_title);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        // On return from the settings screen: if write access is now granted, the stored action
        // moves on to the storage permission step; otherwise the pending pair is dropped.
        if (aRequestCode == PERMISSION_REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must still be set, since a cancel in between clears them.
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(aRequestCode, aResultCode, aData);
    }
    //----------------------------------------------------------------------------------------------
    private void setRingtone(int aPlayIndex, int aRingtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid row, not a live
        // stream, and for TYPE_RINGTONE a phone radio; each failure shows its own toast and
        // nothing is set.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (null != playlist) {
                AudioItem item = null;
                if (playlist.isValid(aPlayIndex)) {
                    item = playlist.itemAt(aPlayIndex);
                }
                if (null != item) {
                    if (item.trackType.isLive()) {
                        // A live stream can't be used as a ringtone
                        String message =
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(aRingtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() &&
                            aRingtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // No phone, so no ringtone
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work is done by SetRingtoneService, given the item, the playlist folder
                    // and the sound type; it reports back with the RINGTONE_SET or ERROR
                    // broadcasts that onStart registers for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev686881.app880142.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev686881.app880142.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev686881.app880142.SetRingtoneService.RINGTONE_TYPE", aRingtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message =
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(aRingtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    //----------------------------------------------------------------------------------------------
}
