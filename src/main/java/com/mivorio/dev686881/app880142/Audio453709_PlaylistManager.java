/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences under "STATUS", so the
 * static helpers can query progress from any ContextWrapper. The loaded or expanded playlist lives
 * in a static field, and EXPAND and SAVE act on whatever it holds, so a LOAD or setCurrentPlaylist
 * must come first. A CANCEL intent is acted on in onStartCommand on the main thread, flagging the
 * running loader or expander and stopping the service instead of waiting in the queue.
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

public class Audio453709_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev686881.app880142.Audio453709."
			+ "PlaylistManager." ;
	/**
	 * The prefix ends in ".", so dropping the last character gives the preferences file name
	 * "com.mivorio.dev686881.app880142.Audio453709.PlaylistManager".
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() -1);
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Extra keys use a different prefix from actions (no "Audio453709" segment), so senders and
	 * receivers must use these exact constants.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev686881.app880142.PlaylistManager.";
	
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int before widening; it
	 * applies only when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance, which is destroyed once its queue
	 * empties.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
	 * cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only ever set to true in this class, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	public Audio453709_PlaylistManager() {
		super("Audio453709_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; the stored string comes from setStatus via name(),
	 * so valueOf can parse it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, which only applies when the age is
	 * positive.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(
				ACTION_LOAD, null, context,
				Audio453709_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}
	
	/**
	 * Returns null when the read is cancelled or fails, when the file is stale, missing or
	 * unreadable. Status is set for all but a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the age is measured from when loading
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// A positive maximum age rejects files that are too old
					// or dated in the future.
					long age = now - loader.timestamp;
					// With a 86,400,000 ms limit and a file stamped 90,000,000 ms before now, the
					// age exceeds the limit and the file is STALE; a limit of 0 accepts any age.
					if (maxAgeMillisecs > 0
							&& (age < 0
							|| age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * A null or empty filename fails at once with ERROR_SAVING; the error broadcast carries no
	 * filename when it is null.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving, which is why onDestroy checks for SAVING
			// before cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(
							broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs
		// and receivers must register locally.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish, while a pending or running expander is always
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		
		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast that
	 * follows it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status field, so callers set the status before
	 * broadcasting; null filename or id extras are omitted.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(
				Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the intent has no max-age extra.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				
				if (filename != null
						&& !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation wins over the result, since loadPlaylist returns null for a
					// cancelled read.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(
									broadcastIntent);
						}
					} else {
						// Here loadPlaylist has set STALE, NOT_FOUND or ERROR_LOADING, and that
						// status travels in the extra.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(
								broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist newPlaylist = null;
					
					final String playlistId = playlist != null ?
							playlist.id : null;
					
					// Missing extras default to 0, which is not a valid resource id, so senders
					// must supply all four arrays.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expanding starts ends the intent without
					// touching resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(
										descriptionsId);
								String[] trackTypes = resources.getStringArray(
										trackTypesId);
								
								// Copying the playback position and modes lets the expanded
								// playlist resume where the old one was.
								expander.currentTrack = playlist.currentTrack;
								expander.trackPosition = playlist.trackPosition;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;

								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Cancellation is checked only after build returns, so a cancelled build is
					// reported even if it produced a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the new playlist before the static field is
							// replaced and the broadcast goes out.
							AudioService.onPlaylistExpanded(newPlaylist);

							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(
										Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										newPlaylist.id);
								broadcastManager.sendBroadcast(
										broadcastIntent);
							}
					
							// Saving happens in this same intent, so the status moves from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist the static field holds; a null one yields ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the loader and expander while onHandleIntent is still busy.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	

	

}
