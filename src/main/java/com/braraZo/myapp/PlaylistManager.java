/*
 * Loads, expands and saves playlists in the background as an IntentService, handling one queued
 * request at a time and reporting each outcome through local broadcasts. Every status change goes
 * both to a volatile field and to a private SharedPreferences file, so other components can query
 * progress through readStatus and the helpers built on it. The resulting playlist is kept in a
 * static field that callers read. Cancel requests are handled in onStartCommand, on the main
 * thread, so they can reach a load or expand that is still running on the worker thread; this is
 * why the loader and expander are kept in fields.
 */
package com.braraZo.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager
        extends IntentService {

    /**
     * Both the action names and the broadcast names are built from this prefix, and
     * getActionPrefix exposes it. Extras use their own prefix.
     */
    private static final String ACTION_PREFIX =
    "com.braraZo.myapp.Audioplayer_1617407127_f6ddd0e391.PlaylistManager.";

    private static final String EXTRA_PREFIX =
    "com.braraZo.myapp.PlaylistManager.extra.";

    // name of the preference file that holds the status
    private static final String PREFS_NAME =
    "com.braraZo.myapp.Audioplayer_1617407127_f6ddd0e391.PlaylistManager";

    /**
     * Key under which setStatus stores the enum constant's name; readStatus turns it back into a
     * PlaylistStatus with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

	public static final String ACTION_CANCEL =

		ACTION_PREFIX + "action.CANCEL";

	public static final String ACTION_LOAD =
		
		ACTION_PREFIX + "action.LOAD";

	public static final String ACTION_EXPAND =
		 
		ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_SAVE =
		 
		ACTION_PREFIX + "action.SAVE";

	public static final String BROADCAST_ERROR =

		ACTION_PREFIX + "broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_LOADED =

		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	// default maximum age of a playlist file when loading
	public static final long MAX_PLAYLIST_AGE_MILLISECS = 
		
		DateUtils.DAY_IN_MILLIS;

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =

		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED =

		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =

		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String EXTRA_FILENAME =

		EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS =

		EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID =

		EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID =

		EXTRA_PREFIX + "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =

		EXTRA_PREFIX + "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =

		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =

		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =

		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS =

		EXTRA_PREFIX + "STATUS";

	// the loaded playlist that we return to the caller
	private static Playlist currentPlaylist;

	/**
	 * Static, so the playlist outlives any single service instance. It is set by
	 * setCurrentPlaylist and by the loaded and expanded broadcast helpers, and read by the expand
	 * and save actions.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		currentPlaylist = loadedPlaylist;
	}

	// hang on to this so that we can cancel the load if desired
	private volatile Playlist.PlaylistLoader loader;

	// hang on to this too for expanding/cancelling
	private volatile Playlist.PlaylistExpander expander;

	// set when a cancel request arrives
	private volatile boolean cancelled;

	// member for broadcasting
	private LocalBroadcastManager broadcaster;

	/**
	 * The last status passed to setStatus. Error and not-loaded broadcasts send its name, and
	 * onDestroy checks it because savePlaylist reuses the loader field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public PlaylistManager() {
        super("PlaylistManager");
    }

	// build an Intent to pass to the IntentService that'll give it the info 
	// it needs for loading
	static Intent createLoadIntent(Context context, String filename) {

		Intent result = 
		new Intent(
			ACTION_LOAD, 
			null, 
			context, 
			PlaylistManager.class);

		// Passing a max age of 0 works because loadPlaylist checks a file's age only when the
		// limit is greater than 0.
		result.putExtra(EXTRA_FILENAME, filename);

		// tell the loader to load the playlist regardless of age
		result.putExtra(
			EXTRA_MAX_AGE_MILLISECS, 
			0L);

		return result;

	}

	// load a playlist from a file, rejecting it if it's older than 
	// maxAgeMilliSecs
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

		// Stays null when the load is cancelled, fails, throws or finds a stale file. In each case
		// onHandleIntent uses the status left here to choose its broadcast.
		Playlist result = null;

		// A new loader replaces the field on every load, so a cancel in onStartCommand marks this
		// load and not an older one.
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			try {
				
				// The time is taken before loading, so the age runs from the start of the load. A
				// timestamp later than this gives a negative age, which also counts as stale.
				long now = System.currentTimeMillis();

				this.loader.load(this, filename);

				// check the loader's state before using the data from the file
				if (this.loader.isCancelled()) {
					// A cancelled load leaves result null and the status unchanged;
					// onHandleIntent sorts out which broadcast to send.
					;
				} else if (this.loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// With the default limit of one day (86,400,000 ms), a file stamped 90,000,000
					// ms before now has an age above the limit and becomes STALE. With a limit of
					// 0 the file is accepted whatever its age.
					long fileAgeMilliSecs = 
						now - this.loader.timestamp;

					// file is too old
					if (maxAgeMilliSecs > 0L && 
						(fileAgeMilliSecs < 0 || 
						 fileAgeMilliSecs > maxAgeMilliSecs)) {

						setStatus(PlaylistStatus.STALE);

					} else {
						// if the file loaded properly then create a 
						// Playlist object now
						result = new Playlist(this.loader, this);
						setStatus(PlaylistStatus.FRESH);
					    AudioService.onPlaylistLoaded(result);
					}
				}

			} catch (FileNotFoundException e) {

				// A missing file gives NOT_FOUND. Any other IOException gives ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {

				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);

			}
		}

		return result;

	}

	/**
	 * These helpers read the stored preference, not the instance field, so any component can call
	 * them without a reference to the service. The value is whatever setStatus last wrote.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return
			(status == PlaylistStatus.LOADING || 
			 status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return
			(status == PlaylistStatus.SAVING || 
			 status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// read the status
    static PlaylistStatus readStatus(ContextWrapper context) {

    	// Returns UNKNOWN when nothing has been stored yet. valueOf expects a constant name, which
    	// is the form saveStatusPref writes.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences pref = 
			context.getSharedPreferences(
				PREFS_NAME, 
				Context.MODE_PRIVATE);
		
		if (pref != null && pref.contains(PREF_STATUS)) {
			
			result = 
				PlaylistStatus.valueOf(
					pref.getString(
						PREF_STATUS, 
						PlaylistStatus.UNKNOWN.name()));
			
		}
		
		return result;

    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		// Every broadcast helper uses this, so it must be set before onHandleIntent runs.
		super.onCreate();

		// set up so we can broadcast when necessary
		this.broadcaster = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// When status is SAVING, the loader field holds the save's loader, so only a load that is
		// pending or running is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.state == Playlist.PlaylistLoader.LoadState.PENDING ||
				loader.state == Playlist.PlaylistLoader.LoadState.RUNNING) {

		     	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

			}
		}

		if (expander != null) {
			if (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
				expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {

				expander.cancel();

			}
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(
		Intent intent, 
		int         flags, 
		int         startId) {

		// This runs on the main thread while onHandleIntent may be busy on the worker thread.
		// Setting the flags here lets the running job see the cancel after its step finishes.
		// Nothing in this class clears cancelled, so it stays set for the rest of this instance.
		if (intent != null) {
			String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
	     		// tell this instance to cancel
	     		this.cancelled = true;

	     		// cancel the loader if there is one
	     		if (loader != null) {
	     			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	     		}

	     		// also get the expander to stop if we can
	     		if (expander != null) {
	     			expander.cancel();
	     		}

	     		stopSelf();

	    	}
	    }

		// The parent still queues every intent, including CANCEL, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			String action = intent.getAction();
	     	if (ACTION_LOAD.equals(action)) {

	     		// LOADING is stored before any work so that isLoadingOrExpanding reports true for
	     		// the whole load.
	     		setStatus(PlaylistStatus.LOADING);

	     		String filename = intent.getStringExtra(EXTRA_FILENAME);
	     		
	     		// Defaults to one day when the extra is absent; createLoadIntent passes 0 instead.
	     		long maxAgeMillis = 
	     			intent.getLongExtra(
	     			     	EXTRA_MAX_AGE_MILLISECS, 
	     			     	MAX_PLAYLIST_AGE_MILLISECS);

	     		// A null or empty filename skips loading and reports ERROR_LOADING with an error
	     		// broadcast.
	     		if (null != filename && !"".equals(filename)) {

	     			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

		     		// only do this if we haven't been cancelled
		     		if (cancelled || 
		     			     (loader != null && loader.isCancelled()) ||
		     			     (expander != null && expander.isCancelled())) {
		     			// Cancellation is checked after the load returns, so a cancel that arrives
		     			// mid-load replaces whatever status loadPlaylist set.
		     			setStatus(PlaylistStatus.CANCELLED_LOADING);

		     			broadcastError(filename, null);

		     		} else if (playlist != null) {
		     			broadcastPlaylistLoaded(filename, playlist);
		     		} else {
			            // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
			            // ERROR_LOADING, so receivers can tell why nothing loaded.
			            Intent notLoadedIntent = new Intent();
			            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						notLoadedIntent.putExtra(
							EXTRA_STATUS, 
							status.name());

		            	notLoadedIntent.putExtra(
		            		EXTRA_FILENAME,
		            		filename);

		            	broadcaster.sendBroadcast(notLoadedIntent);
		     		}

	     		} else {
	     			setStatus(PlaylistStatus.ERROR_LOADING);

	     			broadcastError(filename, null);
	     		}
	     	} else if (ACTION_EXPAND.equals(action)) {
	     		// get playlist that we want to expand
	     		setStatus(PlaylistStatus.EXPANDING);

	     		// Expansion works on the static current playlist, so a load or an earlier expand
	     		// must already have set it.
	     		Playlist original = 
	     			currentPlaylist;

	     		if (original != null) {

		     		String playlistId = original.id;

		     		int tracksResId = 
		     			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

		     		int titlesResId = 
		     			intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

		     		int descriptionsResId = 
		     			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

		     		int trackTypesResId = 
		     			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

		     		String filename = 
		     			intent.getStringExtra(EXTRA_FILENAME);

		     		boolean saveAfterExpanding = false;

		     		// A save is possible only when filename is not empty. A null filename passes
		     		// this check, but savePlaylist then rejects it with ERROR_SAVING.
		     		if (!"".equals(filename)) {
		     			saveAfterExpanding = 
		     				intent.getBooleanExtra(
		     					EXTRA_SAVE_AFTER_EXPANDING, 
		     					false);
	    			}

		     		Playlist playlist = null;

		     		// A cancel that arrived before expansion begins skips the expander and
		     		// broadcasts right away.
		     		if (cancelled) {
		     			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		     			broadcastError(null, original.id);
		     		} else if (original != null) {

		     			Resources resources = getResources();

		     			if (resources != null) {

			     			// set up an expander
			     			this.expander = 
			     				new Playlist.PlaylistExpander(
			     					original.id, original.name);
			
			     			if (this.expander != null) {
			
			     				// The expander takes over the original's info, extras, settings
			     				// and options. Only the track data comes from the four resource
			     				// arrays.
			     				this.expander.info = original.info;
			     				this.expander.extras = original.extras;
			     				this.expander.settings = original.settings;
			     				this.expander.options = original.options;
			
			     				String[] tracks = 
			     					resources.getStringArray(tracksResId);
			
			     				String[] titles = 
			     					resources.getStringArray(titlesResId);
			
			     				String[] descriptions = 
			     					resources.getStringArray(descriptionsResId);
			
			     				String[] trackTypes = 
			     					resources.getStringArray(trackTypesResId);
			
				     			// and expand the playlist we already loaded
				     			playlist = 
				     				this.expander.
				     					expand(tracks, titles, descriptions, 
				     					  trackTypes).
				    						  toPlaylist();
			     			}
		     			}
		     		}

		     		// if this has been cancelled, ignore it
		     		if (this.expander != null && this.expander.isCancelled()) {

		     			// The expander's own cancel flag is checked after expand returns, so a
		     			// cancel that arrives mid-expansion suppresses the result.
		     			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		     			broadcastError(null, playlistId);

		     		} else if (playlist != null) {

		     			// broadcastPlaylistExpanded also replaces currentPlaylist before it sends.
		     			setStatus(PlaylistStatus.EXPANDED);

		    		    AudioService.onPlaylistExpanded(playlist);

			     		if (playlist != null) {
			     			broadcastPlaylistExpanded(playlist);
			     		}

			     		// The save comes after the broadcast, so the status moves from EXPANDED to
			     		// SAVING and then to SAVED or ERROR_SAVING.
			     		if (saveAfterExpanding) {
			     			savePlaylist(playlist, filename);
			     		}

		     		} else if (!cancelled) {
		     			// When cancelled was already set, the earlier branch has broadcast an
		     			// error, so this avoids sending a second one.
		     			setStatus(PlaylistStatus.ERROR_EXPANDING);
		     			broadcastError(null, playlistId);
		     		}
	     		} else {
	     			// With no current playlist there is neither a filename nor an id to report.
	     			setStatus(PlaylistStatus.ERROR_EXPANDING);
	     			broadcastError(null, null);
	     		}
	     	} else if (ACTION_SAVE.equals(action)) {

	     		setStatus(PlaylistStatus.SAVING);

	     		// save the currently loaded playlist
	     		String filename = 
	     			intent.getStringExtra(EXTRA_FILENAME);

	     		// Saves whatever the static field holds. A null playlist or filename ends in
	     		// ERROR_SAVING.
	     		savePlaylist(currentPlaylist, filename);

	     	} else if (ACTION_CANCEL.equals(action)) {
	     		// nothing to do here
        	}
        } 

	}

	// save the given playlist to a file
	private void savePlaylist(
		Playlist origPlaylist,
		String   filename) {

		// Invalid input sets the status and broadcasts an error but writes nothing.
		if (origPlaylist == null ||
		    filename == null || 
			"".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);

     		broadcastError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

     	// Saving goes through a loader built from the playlist. The loader field is reused for
     	// this, which is why onDestroy checks for SAVING.
     	loader = new Playlist.PlaylistLoader(origPlaylist);

     	if (loader != null) {
        	try {
        		loader.save(this, filename);

        		setStatus(PlaylistStatus.SAVED);

	            broadcastPlaylistSaved(filename);

        	} catch (IOException e) {

        		e.printStackTrace();

      			setStatus(PlaylistStatus.ERROR_SAVING);

         		broadcastError(filename, null);
        	}
     	}
	}

	/**
	 * Keeps the instance field and the stored preference in step; use this for every change, or
	 * readStatus will disagree with the broadcasts.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;

		saveStatusPref(PREF_STATUS, newStatus);

	}

	private void broadcastPlaylistExpanded(Playlist playlist) {

		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The playlist is published to the static field before sending, so a receiver that calls
		// getCurrentPlaylist sees the new one.
		currentPlaylist = playlist;
    	intent.putExtra(
    		EXTRA_PLAYLIST_ID,
    		currentPlaylist.id);

		broadcaster.sendBroadcast(intent);

	}

	private void broadcastPlaylistLoaded(
		String   filename, 
		Playlist playlist) {

		if (playlist != null) {

			Intent intent = new Intent();

			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = playlist;
        	intent.putExtra(
        		EXTRA_FILENAME, 
        		filename);

        	intent.putExtra(
        		EXTRA_PLAYLIST_ID,
        		currentPlaylist.id);

			broadcaster.sendBroadcast(intent);

		}

	}

	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

    	intent.putExtra(
    		EXTRA_FILENAME,
    		filename);

		broadcaster.sendBroadcast(intent);

	}

	/**
	 * Includes the current status name; the filename and id are added only when they are not null.
	 */
	private void broadcastError(String filename, String id) {

		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
	    	intent.putExtra(
	    		EXTRA_FILENAME, 
	    		filename);
		}

    	if (id != null) {
	    	intent.putExtra(
	    		EXTRA_PLAYLIST_ID,
	    		id);
    	}

		broadcaster.sendBroadcast(intent);

	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		
		SharedPreferences pref = 

			getSharedPreferences(
				PREFS_NAME, 
				Context.MODE_PRIVATE);


		if (pref != null) {

			SharedPreferences.Editor editor = pref.edit();

			if (editor != null) {

				editor.putString(
					key,
					status.name());

				// commit writes the preference before returning, so the status is stored by the
				// time any later broadcast is sent.
				editor.commit();
				
			}
		}
	}

}
