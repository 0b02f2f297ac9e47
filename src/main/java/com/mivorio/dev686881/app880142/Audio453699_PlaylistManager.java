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

/** Service that loads, expands and saves playlists.
 * Loading and saving need a String extra identified FILENAME. Expanding the
 * current playlist needs int extras indicated as FILES_RES_ID, TITLES_RES_ID,
 * DESCRIPTIONS_RES_ID and TRACK_TYPES_RES_ID. The corresponding values must be
 * resource IDs of a string array:
 * FILES_RES_ID points to the files of the tracks,
 * TITLES_RES_ID points to the titles of the tracks,
 * DESCRIPTIONS_RES_ID points to the descriptions of the tracks and,
 * TRACK_TYPES_RES_ID points to the types of the tracks.
 * A loading Intent may contain a long extra MAX_AGE_MILLISECS, 24 hours by default.
 * A boolean extra SAVE_AFTER_EXPANDING together with FILENAME saves the
 * expanded playlist.
 * <p/>
 * The current status is kept in shared preferences and reported by local broadcasts.
 */
public class Audio453699_PlaylistManager extends IntentService
	{
	/**
	 * Static so the playlist outlives each service instance. It is replaced only after a
	 * successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile. It holds whichever loader or saver ran last.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status. broadcastError and the not-loaded broadcast send this
	 * value, so it must be set before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Set by a CANCEL intent and not reset afterwards, so later loads and expansions handled by
	 * this instance also report cancellation.
	 */
	private volatile boolean cancelled; 

	public Audio453699_PlaylistManager()
		{
		super("Audio453699_PlaylistManager");
		}

	/**
	 * Reads the status persisted by setStatus, so callers outside the service can check it.
	 * Returns UNKNOWN when none is stored. A stored name that is not a PlaylistStatus makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
		{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name must match the one used in setStatus.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev686881.app880142.Audio453699.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
		}

	/**
	 * Creates an intent to load a playlist
	 * @param context The Context that will start the service
	 * @param file the file name containing the playlist to load
	 * @return the initialized intent
	 */
	static Intent createLoadIntent(Context context, String file)
		{
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio453699_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		// Overrides the one-day default that onHandleIntent applies when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // 0 disables the age check
		return intent;
		}

	/** 
	 * Returns true if the playlist manager is currently expanding a playlist
	 * @return true if the playlist manager is currently expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
		{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
		}

	/** 
	 * Returns true if the playlist manager is currently loading or expanding
	 * 
	 * @return true if the playlist manager is currently loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
		{
		PlaylistStatus status = getStatus(contextWrapper); 
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		}

	/** 
	 * Returns true if the playlist manager is currently saving or expanding
	 * @return true if the playlist manager is currently saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
		{
		PlaylistStatus status = getStatus(contextWrapper); 
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		}

	public static String getActionPrefix()
		{
		// Broadcast actions are this prefix plus a BROADCAST_ constant, e.g. prefix +
		// "broadcast.ERROR". Receivers must register the joined name.
		return "com.mivorio.dev686881.app880142.Audio453699.PlaylistManager.";
		}
	
	static Playlist getCurrentPlaylist()
		{
		return currentPlaylist;
		}
	
	static void setCurrentPlaylist(Playlist playlist)
		{
		currentPlaylist = playlist;
		}
	
	/**
	 * Reports SAVED by broadcast, or ERROR_SAVING through broadcastError. A null playlist or a
	 * null or empty name fails before any storage is touched.
	 */
	private void savePlaylist(Playlist playlist, String saveFileName)
		{
		if (playlist == null || saveFileName == null || "".equals(saveFileName))
			{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFileName, null);
			return;
			}
		setStatus(PlaylistStatus.SAVING);
		// Kept in playlistLoader so cancel and onDestroy can reach it. onDestroy leaves it alone
		// while status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		try
			{
			playlistLoader.save(this, saveFileName);
			// playlist saved
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(getActionPrefix()+BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, saveFileName);
			broadcastManager.sendBroadcast(intent);
			}
		catch (IOException e)
			{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFileName, null);
			}
		}
	
	/** Loads a playlist specified by the supplied file string
	 * 
	 * @param filename the file to load the playlist from
	 * @param maxAgeMillis maximum age in milliseconds of the stored playlist, 
	 * 			0 or less to accept any age
	 * @return loaded Playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
		{
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist 			= null;
		if (playlistLoader != null)
			{
			try
				{
				// Taken before loading, so time spent reading does not count towards the age. E.g.
				// a limit of 86400000 and a timestamp 25 hours old gives age 90000000, which is
				// STALE.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed())
        			return playlist;
    			long	age = (now - playlistLoader.timestamp);
    			// A negative age means a timestamp in the future and is also treated as stale. A
    			// limit of 0 or less skips both checks.
    			if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
    				{
    				setStatus(PlaylistStatus.STALE);
    				return null;
    				}
    			playlist = playlistLoader.createPlaylist(this);
    			setStatus(PlaylistStatus.FRESH);
       	    	AudioService.onPlaylistLoaded(playlist);
				}
			catch (FileNotFoundException e)
				{
				setStatus(PlaylistStatus.NOT_FOUND);
				}
			catch (IOException e)
				{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		return playlist;
		}
	
    /**
     * Updates both the field and the preferences. commit writes before returning, so the stored
     * status is current once this returns.
     */
    private void setStatus(PlaylistStatus status)
		{
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev686881.app880142.Audio453699.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
			{
			SharedPreferences.Editor prefsEditor = prefs.edit(); 
			if (prefsEditor != null)
				{
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
				}
			}
		}

	/**
	 * Sends BROADCAST_ERROR with the current status name. Filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
		{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix()+BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
		}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
		{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
		{
		// A save in progress is left to finish. Pending or running loads and expansions are
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning()))
       		playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
		}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
		{
		// Runs on the IntentService worker thread, one intent at a time in arrival order.
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
			{ // attempt to load the playlist
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
			// LOADING is persisted before validation, so even a malformed intent leaves a status
			// behind.
			this.setStatus(PlaylistStatus.LOADING);
			if (filename == null || "".equals(filename))
				{ // malformed Intent
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
				}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loadPlaylist returns, so a load cancelled part way reports
			// CANCELLED_LOADING rather than NOT_LOADED.
			if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
					((this.playlistExpander != null) && this.playlistExpander.isCancelled()))
				{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
				}
			if (playlist == null)
				{ // playlist failed to load
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix()+BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Holds STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			else
				{ // playlist loaded successfully
		    	if (playlist != null)
		    		{
		    		Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction(getActionPrefix()+BROADCAST_PLAYLIST_LOADED);
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		// Replaced before broadcasting so receivers calling getCurrentPlaylist see the
		    		// new playlist.
		    		currentPlaylist = playlist;
		    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    		this.broadcastManager.sendBroadcast(broadcastIntent);
		    		}
				}
			}
		else if (ACTION_EXPAND.equals(action))
			{ // expand the current playlist
			this.setStatus(PlaylistStatus.EXPANDING);
			// Expands whatever a load or setCurrentPlaylist left in the static field.
			Playlist foundPlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;
			String foundPlaylistId = null;
			if (foundPlaylist == null)
				{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
				}
			foundPlaylistId = foundPlaylist.id;
			// All four extras are required. With the default 0, getStringArray throws
			// Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String savePlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the boolean extra and a non-empty name. A null name passes this test
			// and then ends in ERROR_SAVING inside savePlaylist.
			boolean saveAfterExpanding = ("".equals(savePlaylistFileName) ? false : 
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)); 
			if (cancelled)
				{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, foundPlaylist.id);
				return;
				}
			else if (foundPlaylist != null)
				{
				Resources resources = this.getResources();
				if (resources != null)
					{ // initiate expansion
					// Builder takes id and title. The remaining metadata is copied below, and only
					// the tracks change.
					this.playlistExpander = new Playlist.PlaylistExpander(foundPlaylist.id, foundPlaylist.title);
					if (this.playlistExpander != null)
						{
			    		String[] files = resources.getStringArray(filesResId);
			    		String[] titles = resources.getStringArray(titlesResId);
			    		String[] descriptions = resources.getStringArray(descriptionsResId);
			    		String[] trackTypes = resources.getStringArray(trackTypesResId);
			    		playlistExpander.description = foundPlaylist.description;
			    		playlistExpander.artworkUrl = foundPlaylist.artworkUrl;
			    		playlistExpander.author = foundPlaylist.author;
			    		playlistExpander.category = foundPlaylist.category;
			    		expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
			    				.build();
						}
					}
				}
			if (this.playlistExpander != null && this.playlistExpander.isCancelled())
				{ // expansion cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, foundPlaylistId);
				return;
				}
			if (expandedPlaylist != null)
				{ // playlist was successfully expanded
				setStatus(PlaylistStatus.EXPANDED);
      	    	AudioService.onPlaylistExpanded(expandedPlaylist);
        		if (expandedPlaylist != null)
        			{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix()+BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Swapped before the EXPANDED broadcast, as after loading.
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				if (saveAfterExpanding)
					{
					// Runs on the same worker thread straight after expansion. Status moves from
					// EXPANDED to SAVING, then SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, savePlaylistFileName);
					return;
					}
				}
			else
				{ // there was an error while expanding the playlist
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, foundPlaylistId);
				}
			}
		else if (ACTION_SAVE.equals(action))
			{
			// A null current playlist or an empty name ends in ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
			}
		else if (ACTION_CANCEL.equals(action))
			{
			// handled in onStartCommand
			}
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		if (intent != null)
			{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
				{
				// Handled here on the main thread because onHandleIntent may still be busy with
				// the running intent. A queued CANCEL would arrive too late.
				cancelled = true;
				if (playlistLoader != null)
		       		playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED; 
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf(); // ensures the service will actually stop
				}
			}
		// Still passed on, so the CANCEL intent is also queued and reaches the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
		}

	/** Intent type to initiate load of a playlist */
	final static String ACTION_LOAD 					= "com.mivorio.dev686881.app880142.Audio453699.PlaylistManager.action.LOAD";
	/** Intent type to initiate saving the current playlist */
	final static String ACTION_SAVE 					= "com.mivorio.dev686881.app880142.Audio453699.PlaylistManager.action.SAVE";
	/** Intent type to initiate expansion of the currently loaded playlist */
	final static String ACTION_EXPAND 					= "com.mivorio.dev686881.app880142.Audio453699.PlaylistManager.action.EXPAND";
	/** Intent type to cancel an in-process operation */
	final static String ACTION_CANCEL 					= "com.mivorio.dev686881.app880142.Audio453699.PlaylistManager.action.CANCEL";
	/** Extra to identify a string array resource containing the filenames to expand */
	final static String EXTRA_FILES_RES_ID				= "com.mivorio.dev686881.app880142.PlaylistManager.extra.FILES_RES_ID";
	/** Extra to identify a string array resource containing the titles to use for each track */
	final static String EXTRA_TITLES_RES_ID				= "com.mivorio.dev686881.app880142.PlaylistManager.extra.TITLES_RES_ID";
	/** Extra to identify a string array resource containing the descriptions to use for each track */
	final static String EXTRA_DESCRIPTIONS_RES_ID		= "com.mivorio.dev686881.app880142.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Extra to identify a string array resource containing the track types for each track */
	final static String EXTRA_TRACK_TYPES_RES_ID		= "com.mivorio.dev686881.app880142.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Extra to identify a PlaylistStatus enum value */
	final static String EXTRA_STATUS					= "com.mivorio.dev686881.app880142.PlaylistManager.extra.STATUS";
	/** Extra to identify the playlist that has been loaded or expanded */
	final static String EXTRA_PLAYLIST_ID				= "com.mivorio.dev686881.app880142.PlaylistManager.extra.PLAYLIST_ID";
	/** Extra to identify the maximum age in milliseconds of a loaded playlist */
	final static String EXTRA_MAX_AGE_MILLISECS			= "com.mivorio.dev686881.app880142.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Extra to identify the file name of the playlist */
	final static String EXTRA_FILENAME					= "com.mivorio.dev686881.app880142.PlaylistManager.extra.FILENAME";
	final static String EXTRA_SAVE_AFTER_EXPANDING		= "com.mivorio.dev686881.app880142.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Intent type to broadcast that a playlist has loaded successfully */
	final static String BROADCAST_PLAYLIST_LOADED 		= "broadcast.PLAYLIST_LOADED";
	/** Intent type to broadcast that a playlist has been saved successfully */
	final static String BROADCAST_PLAYLIST_SAVED 		= "broadcast.PLAYLIST_SAVED";
	/** Intent type to broadcast that a playlist could not be loaded */
	final static String BROADCAST_PLAYLIST_NOT_LOADED	= "broadcast.PLAYLIST_NOT_LOADED";
	/** Intent type to broadcast that a playlist has expanded successfully */
	final static String BROADCAST_PLAYLIST_EXPANDED		= "broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_ERROR					= "broadcast.ERROR";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long MILLISECS_PER_DAY = 86400000l;
	}
