/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file,
 * EXPAND builds a new playlist from the current one plus tracks taken from string-array resources,
 * and SAVE writes the current playlist to a file. The single loaded or expanded playlist is kept
 * in a static field shared with other components, which also read the job status persisted in
 * shared preferences through the static helpers. Each job reports its outcome through local
 * broadcasts whose extras carry the file name, playlist id or status name. A CANCEL request is
 * picked up in onStartCommand on the main thread and sets volatile flags that the running job
 * checks when it ends.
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

public class Audio453704_PlaylistManager extends IntentService 
{
	/**
	 * Action and broadcast names are built by appending to this prefix, while extras use
	 * EXTRA_PREFIX, so senders and receivers must build both the same way.
	 */
	private static final String PREFIX = "com.mivorio.dev686881.app880142.Audio453704.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev686881.app880142.PlaylistManager.extra.";
	private static final String PREFERENCES_NAME = "com.mivorio.dev686881.app880142.Audio453704.PlaylistManager";
	/**
	 * Static so it outlives a single service instance: set after a successful LOAD or EXPAND and
	 * read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These four fields are volatile because onStartCommand and onDestroy write or read them on
	 * the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;
	
	public Audio453704_PlaylistManager()
	{
		super("Audio453704_PlaylistManager");
	}	
	
	public static String getPrefix() 
	{
		return PREFIX;
	}	
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored value must be the name of a
	 * PlaylistStatus constant, since valueOf accepts nothing else.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}	
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = Audio453704_PlaylistManager.readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, so both report true
		// during an expansion.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio453704_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = Audio453704_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static Playlist getCurrentPlaylist()
	{
		return Audio453704_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio453704_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted; the 24-hour default in onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName)
	{
		Intent result = new Intent(Audio453704_PlaylistManager.PREFIX + "action.LOAD", null, context, Audio453704_PlaylistManager.class);
		result.putExtra(Audio453704_PlaylistManager.EXTRA_PREFIX + "FILENAME", playlistFileName);
		result.putExtra(Audio453704_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		
		return result;				
	}
	
	/**
	 * On success sets SAVED and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty name,
	 * or an IOException ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
		{
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				this.loader.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
				this.broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException iox)
			{
				iox.printStackTrace();
			}
			
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}
	
	/**
	 * Returns the playlist only when it is FRESH; STALE, NOT_FOUND, ERROR_LOADING and a cancelled
	 * loader all return null, and a cancelled loader leaves the status unchanged for the caller to
	 * handle.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
	{
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				long before = System.currentTimeMillis();
				this.loader.load(this, fileName);
				if (!this.loader.isCancelled() && !this.loader.isFailed())
				{
					// Age is measured from the time just before the load. With maxAgeMilliSecs
					// 86,400,000 and a timestamp 90,000,000 ms earlier, age exceeds the limit, so
					// the result is STALE; a timestamp later than the load start gives a negative
					// age and is also stale.
					long age = before - this.loader.timestamp;
					if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs)))
					{
						this.setStatus(PlaylistStatus.STALE);
						result = null;
					}
					else 
					{
						result = this.loader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (this.loader.isFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException iox)
			{
				iox.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Keeps the field for this instance and commits the name synchronously, so readStatus in other
	 * components sees it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sp = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();				
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(PREFIX + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which kind of failure this was; file name and
		// playlist id are added only when known.
		errorIntent.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
		if (fileName != null)
			errorIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(errorIntent);			
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService queues intents and handles them one after another, so a CANCEL waiting in
		// that queue would only run after the job it is meant to stop; it is therefore handled
		// here at once. The intent is still passed to super and reaches onHandleIntent, which
		// ignores it.
		if ((intent != null) && (PREFIX + "action.CANCEL").equals(intent.getAction()))
		{
			this.cancelled = true;
			if (this.loader != null)
				this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			this.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// try to stop the loader, but never cancel it while saving
		if (this.status != PlaylistStatus.SAVING)		
		{
			if ((this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))
			{
				this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}
		}
		// stop a pending or running expansion
		if (this.expander != null)
		{
			if (this.expander.isPending() || this.expander.isRunning())
				this.expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ((PREFIX + "action.LOAD").equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// default for max age is 24 hrs.
				long maxAgeMillisec = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if ((fileName == null) || ("".equals(fileName)))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
				else
				{
					Playlist result = this.loadPlaylist(fileName, maxAgeMillisec);
					// Cancellation is checked before the result, so a cancel reports
					// CANCELLED_LOADING even if a playlist was produced.
					if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					}
					else if (result != null)
					{
						if (result != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio453704_PlaylistManager.currentPlaylist = result;
							broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
							broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", result.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}						
					}
					else
					{
						// Reached for STALE, NOT_FOUND or ERROR_LOADING; the status extra says
						// which one.
						Intent errorIntent = new Intent();
						errorIntent.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
						errorIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
						this.broadcastManager.sendBroadcast(errorIntent);					
					}
				}
			}
			else if ((PREFIX + "action.EXPAND").equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				int filesRes = 0;
				int titlesRes = 0;
				int descriptionsRes = 0;
				int trackTypesRes = 0;
				String fileName = "";
				boolean saveAfterExpanding = false;
				// Expansion needs a current playlist; without one it ends in ERROR_EXPANDING with
				// neither a file name nor an id.
				Playlist cur = Audio453704_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (cur != null)
				{
					playlistId = cur.id;
					filesRes = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					titlesRes = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					descriptionsRes = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					trackTypesRes = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// A save is requested only when the SAVE_AFTER_EXPANDING extra is true and the
					// file name is not empty.
					saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
					if (this.cancelled)	
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, cur.id);
						result = null;
						return;
					}
					else if (cur != null)
					{
						Resources res = this.getResources();
						if (res != null)
						{
							// The new playlist keeps the current id, title, author, image,
							// description and link, and its tracks come from the four string
							// arrays named by the resource-id extras.
							this.expander = new Playlist.PlaylistExpander(cur.id, cur.title);
							if (this.expander != null)
							{
								String[] files = res.getStringArray(filesRes);
								String[] titles = res.getStringArray(titlesRes);
								String[] descriptions = res.getStringArray(descriptionsRes); 
								String[] trackTypes = res.getStringArray(trackTypesRes);
								this.expander.author = cur.author;
								this.expander.imageUrl = cur.imageUrl;
								this.expander.description = cur.description; 
								this.expander.link = cur.link;
								result = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				
				if (cur == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				else if ((this.expander != null) && this.expander.isCancelled())
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				else if (result != null)
				{
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(result);
					if (result != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the shared current playlist before the
						// broadcast, so receivers reading getCurrentPlaylist see the new one.
						Audio453704_PlaylistManager.currentPlaylist = result;
						broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", result.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding)
					{
						// Runs after the EXPANDED broadcast, so the status moves on to SAVED or
						// ERROR_SAVING.
						this.savePlaylist(result, fileName);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
			else if ((PREFIX + "action.SAVE").equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the last LOAD or EXPAND stored; a null one ends in
				// ERROR_SAVING.
				Playlist cur = Audio453704_PlaylistManager.currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				this.savePlaylist(cur, fileName);
			}
			else if ((PREFIX + "action.CANCEL").equals(action))
			{
				// nothing to do, will be handled by onStartCommand instead
			}
		}
		
		
	}
	
	
}
