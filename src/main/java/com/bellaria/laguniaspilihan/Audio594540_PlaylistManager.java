/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a saved playlist
 * and checking its age, expanding the held playlist from string-array resources, and saving it to
 * app-private storage. Results go out as local broadcasts carrying a filename, playlist id or
 * status name. Each state change is also written to shared preferences, so the static helpers can
 * read it while the service is stopped. The static loadedPlaylist links the jobs: LOAD sets it,
 * EXPAND reads and replaces it and SAVE writes it, so EXPAND and SAVE need an earlier LOAD or a
 * call to setLoadedPlaylist.
 */
package com.bellaria.laguniaspilihan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio594540_PlaylistManager extends IntentService {
	/**
	 * Built from getActionPrefix during static initialisation, so that method must stay static and
	 * free of instance state.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Sent only through the local broadcast manager. onHandleIntent and its helpers send them to
	 * report how each job ended.
	 */
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXTRA_STATUS = "com.bellaria.laguniaspilihan.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.bellaria.laguniaspilihan.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.bellaria.laguniaspilihan.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.bellaria.laguniaspilihan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.bellaria.laguniaspilihan.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bellaria.laguniaspilihan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bellaria.laguniaspilihan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bellaria.laguniaspilihan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bellaria.laguniaspilihan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
	 * cancelled while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by ACTION_CANCEL on the main thread, then checked by the LOAD and EXPAND handling on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value passed to setStatus. broadcastError and the not-loaded broadcast send its name in
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistState status = PlaylistState.UNKNOWN;
	
	// Playlist is normally loaded by calling LOAD command
	// If Playlist is loaded it's stored in static field
	// This value must be then updated by activities 
	// if playlist is passed in different way
	private static Playlist loadedPlaylist;
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	public Audio594540_PlaylistManager() {
		super("Audio594540_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// cancel loading
		if (status != PlaylistState.SAVING) {
			if (loader != null) {
				if (loader.state == Playlist.PlaylistLoader.LoaderState.LOADING
						|| loader.state == Playlist.PlaylistLoader.LoaderState.SAVING) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// cancel expanding
		if (expander != null) {
			if (expander.state == Playlist.PlaylistBuilder.ExpanderState.EXPANDING
					|| expander.state == Playlist.PlaylistBuilder.ExpanderState.FINISHING) {
				expander.cancel();				
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// check if cancelled
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// cancel loading
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// cancel expanding
				if (expander != null) {
					expander.cancel();				
				}
				stopSelf();
			}
		}
		// The cancel intent is still handed to super, so it is queued and later reaches
		// onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistState.LOADING);
				// get the filename (and path)
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);  
				// max age in milliseconds for a playlist to be considered fresh
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// If the extra is absent, max age defaults to one day. A null or empty filename
				// fails before any loader is created.
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistState.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
					
				// load the playlist
				Playlist playlist = loadPlaylist(playlistFilename, maxAge);
				// notify if loading was cancelled, either through class field or playlistLoader field
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistState.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				// notify if playlist was loaded or not
				if (playlist != null) {
					// notify that playlist is loaded
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
			    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		// The static field is set before the broadcast, so receivers can fetch the
			    		// playlist with getLoadedPlaylist.
			    		setLoadedPlaylist(playlist);
			    		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    		broadcastManager.sendBroadcast(broadcastIntent);		    		
		    		}
				} else {
					// notify that playlist is not yet loaded
					Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		    		broadcastManager.sendBroadcast(broadcastIntent);
		    	}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistState.EXPANDING);
				// expand a previously loaded playlist
				Playlist loadedPlaylist = getLoadedPlaylist();
				Playlist playlist = null;
				String newPlaylistId = null;
				// check if we have a previously loaded playlist
				if (loadedPlaylist != null) {
					// Captured early so every later error broadcast for this job can name the
					// playlist.
					newPlaylistId = loadedPlaylist.id;
					// get files/titles/descriptions/types resource IDs
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);  
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int desctiptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);  
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check. If saving was requested, savePlaylist
					// then rejects it with ERROR_SAVING after the expanded broadcast has gone out.
					if (!"".equals(playlistFilename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// notify we're cancelled
					if (cancelled) {
						setStatus(PlaylistState.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					// parse the files/titles/descriptions arrays and get the playlist
					} else if (loadedPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {
								// prepare parse
								String[] filesArray = r.getStringArray(filesResId);
								String[] titlesArray = r.getStringArray(titlesResId);
								String[] descriptionsArray = r.getStringArray(desctiptionsResId);
								String[] trackTypesArray = r.getStringArray(trackTypesResId);
								// Copying these fields from the loaded playlist lets the expanded
								// playlist keep its header, metadata, options and extras, since
								// the builder starts with only the id and name.
								expander.header = loadedPlaylist.header;
								expander.metadata = loadedPlaylist.metadata;
								expander.options = loadedPlaylist.options;
								expander.extras = loadedPlaylist.extras;
								// expand the playlist
								playlist = expander.parse(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// notify if cancelled 
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistState.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylistId);
						return;
					}
					// notify if playlist was expanded or not
					if (playlist != null) { 
						setStatus(PlaylistState.EXPANDED);
						// AudioService receives the expanded playlist. The static field is
						// replaced just after.
						AudioService.playlistExpanded(playlist);
						// notify the current activity the new expanded playlist is available
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// update static loadedPlaylist
				    		setLoadedPlaylist(playlist);
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    		broadcastManager.sendBroadcast(broadcastIntent);		    		
			    		}
						// save playlist (if caller set so)
						if (saveAfterExpanding) {
							savePlaylist(playlist, playlistFilename);
						}
					} else {
						setStatus(PlaylistState.ERROR_EXPANDING);
						broadcastError(null, newPlaylistId);
					}
				} else {
					// No playlist is held, so the error carries only the status.
					setStatus(PlaylistState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistState.SAVING);
		    	// get the filename (and path)
		    	Playlist playlist = getLoadedPlaylist();
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
		    	savePlaylist(playlist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// here we do nothing, already handled in onStartCommand
			}
		}
	}
	
	/**
	 * Replaces the loader field before loading so that a CANCEL arriving mid-load reaches this
	 * loader.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try { 
				// The time is taken before the load, so time spent reading does not count toward
				// the playlist's age.
				long deviceTimestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!(loader.state == Playlist.PlaylistLoader.LoaderState.FAILED)) {
						// check if it's fresh enough
						long playlistAge = deviceTimestamp - loader.timestamp;
						// A maxAge below 1 turns off the age check. Example: with maxAge 86400000
						// and a file saved 2 hours earlier, the age is 7200000, so the playlist is
						// FRESH. A file timestamp later than the device clock gives a negative age
						// and counts as STALE.
						if (maxAge < 1 || (playlistAge >= 0 && playlistAge <= maxAge)) {
							// playlist ready
							playlist = new Playlist(loader, this);
							setStatus(PlaylistState.FRESH);
							AudioService.playlistLoaded(playlist);
						} else {
							// playlist too old
							setStatus(PlaylistState.STALE);
						}
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistState.NOT_FOUND);
			} catch (IOException e) {
				// error reading playlist
				e.printStackTrace();
				setStatus(PlaylistState.ERROR_LOADING);
			}
		}
		return playlist;
	}


	  /**
	   * Wraps the playlist in a loader to reuse its write format, and stores it in the loader
	   * field so onStartCommand can reach it.
	   */
	  private void savePlaylist(Playlist p, String filename) {
			if (p == null || filename == null || "".equals(filename)) {
				setStatus(PlaylistState.ERROR_SAVING);
				broadcastError(filename, null);
				return; 
			}
			setStatus(PlaylistState.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
				DataOutputStream out = null;
				try {
					// openFileOutput writes to app-private storage and, in MODE_PRIVATE, replaces
					// any existing file of the same name.
					out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					loader.write(out);				
					loader.state = Playlist.PlaylistLoader.LoaderState.SAVED;
				} catch (IOException e) {
					loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
					// Rethrown so the outer catch runs the ERROR_SAVING tail after the stream is
					// closed.
					throw e;
				} finally {
					// Flush comes first so buffered bytes reach the file. The nested finally
					// closes the stream even if flush throws, and any exception from either goes
					// to the outer catch.
					if (out != null) {
						try {
							out.flush();
						} finally {
							out.close();
						}
					}
				}
				// send broadcast playlist is saved
				setStatus(PlaylistState.SAVED);
				Intent broadcastIntent = new Intent();
	    		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    		broadcastManager.sendBroadcast(broadcastIntent);
	    		// Returns here so the error tail below runs only after an IOException.
	    		return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistState.ERROR_SAVING);
			broadcastError(filename, null);
	  }
	
	
	/**
	 * commit writes synchronously, so another component that calls getStatus right after sees the
	 * new value. The enum is stored by name.
	 */
	private void setStatus(PlaylistState status) {
		this.status = status;
		// storing status this way so that other classes 
		// can access it even if this Service is stopped
		SharedPreferences sharedPrefs = getSharedPreferences("com.bellaria.laguniaspilihan.Audio594540.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor edit = sharedPrefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet, for example before the first job.
	 */
	static PlaylistState getStatus(ContextWrapper cw) {
		PlaylistState status = PlaylistState.UNKNOWN; 
		SharedPreferences sharedPrefs = cw.getSharedPreferences("com.bellaria.laguniaspilihan.Audio594540.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			status = PlaylistState.valueOf(sharedPrefs.getString("STATUS", PlaylistState.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistState.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistState status = getStatus(cw);
		return status == PlaylistState.LOADING || status == PlaylistState.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistState status = getStatus(cw);
		return status == PlaylistState.SAVING || status == PlaylistState.EXPANDING;
	}
	
	
	/**
	 * A max age of 0 makes loadPlaylist skip the freshness check, so any readable file is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(Audio594540_PlaylistManager.ACTION_LOAD, null, context, Audio594540_PlaylistManager.class);
    	intent.putExtra(Audio594540_PlaylistManager.EXTRA_FILENAME, playlistFilename);
    	// always fresh if we force loading
    	intent.putExtra(Audio594540_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
	}


	/**
	 * The status name comes from the field, so callers must call setStatus before this method for
	 * the broadcast to describe the current failure.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	public static String getActionPrefix() {
		return "com.bellaria.laguniaspilihan.Audio594540.PlaylistManager.";
	}
	
}
