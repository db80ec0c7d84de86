/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. The static currentPlaylist carries the playlist
 * between requests: a successful load or expand replaces it, and expand and save read it. Each
 * step writes a PlaylistStatus to private shared preferences, which the static status helpers read
 * from any context. Cancellation arrives through onStartCommand on the main thread; it sets a flag
 * and cancels the live store or expander, and onHandleIntent checks for this after its work
 * returns.
 */
package com.telretra.wahiliaudiobible;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio43087_PlaylistManager extends IntentService {

	/**
	 * Static, so it persists between requests; a successful load or expand replaces it, and expand
	 * and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, cancel the store or
	 * expander while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; a load or expand that sees it reports a cancelled status.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio43087_PlaylistManager() {
        super("Audio43087_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left to finish, while a store in any other phase and a live
		// expander are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isStarted() || playlistStore.isRunning()))
				playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here, on the main thread, because onHandleIntent runs queued
			// intents one by one and would reach it only after the work it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				// Cancel running work immediately
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Passing the intent to super still queues it for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default maximum age is one day.
				// createLoadIntent passes 0, which disables the age check.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				// A missing or empty filename ends with ERROR_LOADING, and a null filename is left
				// out of the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns, so a cancel during the load
					// is reported as CANCELLED_LOADING and no playlist is published.
					if (cancelRequested || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // Published before the broadcast, so receivers calling
						    // getCurrentPlaylist get the new playlist.
						    currentPlaylist = playlist;
							responseIntent.putExtra(EXTRA_FILENAME, filename);
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    				broadcaster.sendBroadcast(responseIntent);
			    		}
					} else {
						Intent responseIntent = new Intent();
						responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells why nothing was loaded, e.g. STALE, NOT_FOUND or
						// ERROR_LOADING.
						responseIntent.putExtra(EXTRA_STATUS, status.name());
						responseIntent.putExtra(EXTRA_FILENAME, filename);
  						broadcaster.sendBroadcast(responseIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio43087_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than empty; a null filename
					// passes here, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveAfterExpandingFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// A cancel that came before the expand starts skips the work.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// Kept in the field so that a CANCEL arriving mid-expand can reach
								// it.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// ID3 tags, owner class name and base URL are copied from the
									// current playlist into the expander.
									expander.id3Artist = playlist.id3Artist;
									expander.id3Album = playlist.id3Album;
									expander.id3Genre = playlist.id3Genre;
									expander.id3Year = playlist.id3Year;
									expander.ownerClassName = playlist.ownerClassName;
									expander.baseUrl = playlist.baseUrl;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after expand returns, so a cancel during expansion wins over any
					// result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first; only then is currentPlaylist replaced
							// and the broadcast sent.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent responseIntent = new Intent();
								responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			    				broadcaster.sendBroadcast(responseIntent);
				    		}
							// The save runs after the EXPANDED broadcast and sends its own SAVED
							// or error broadcast.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio43087_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	// Load a saved playlist from file
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field so that a CANCEL or onDestroy can mark it cancelled while the load
        // runs.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
        	try {
				// The time is read before the load, so the age does not include the time spent
				// loading.
				long timeNow = System.currentTimeMillis();
	        	playlistStore.load(this, filename);
	        	// A cancelled or failed load returns null; the caller tells of a cancel.
	        	if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age =  timeNow - playlistStore.timestamp;
					// A maximum of 0 or less disables the check, and a timestamp in the future
					// counts as stale. Example: with the default of one day, 86,400,000 ms, a file
					// stamped two days ago is STALE and null is returned.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
		        } else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
		        }
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
		// Null when the file is stale, failed, cancelled or not found.
		return playlist;
	}

	// Save the playlist to file
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistStore(playlist);

			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * isLoadingOrExpanding, isSavingOrExpanding and isExpanding read only this persisted value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(KEY_STATUS, status);
	}

	private void persistStatus(String statusKey, PlaylistStatus statusValue) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusKey, statusValue.name());
				// commit writes synchronously, so the stored value is current when setStatus
				// returns.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(Context context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
		// UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException for a
		// stored name not in the enum.
		if (prefs != null && prefs.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

 	static boolean isExpanding(Context context) {
 		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

 	static boolean isLoadingOrExpanding(Context context) {
 		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(Context context) {
 		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds a LOAD intent that accepts a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio43087_PlaylistManager.ACTION_LOAD, null, context,
				Audio43087_PlaylistManager.class);
		intent.putExtra(Audio43087_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio43087_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(responseIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		// Filename and id are added only when non-null, so receivers can tell the error's context
		// by which extras are present.
		if (filename != null)
			responseIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(responseIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_PREFIX = "com.telretra.wahiliaudiobible.Audio43087.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String EXTRA_PREFIX = "com.telretra.wahiliaudiobible.PlaylistManager.extra.";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String BROADCAST_PREFIX =
			"com.telretra.wahiliaudiobible.Audio43087.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Preferences file shared by persistStatus and readStatus; KEY_STATUS is the only key written
	 * to it.
	 */
	private static final String STATUS_PREFERENCES = "com.telretra.wahiliaudiobible.Audio43087.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
}
