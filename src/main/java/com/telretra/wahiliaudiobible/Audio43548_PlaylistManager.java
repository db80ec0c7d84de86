/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a stored
 * playlist and checks its age. EXPAND builds a fuller playlist from four string-array resources,
 * reusing the current playlist's settings. SAVE writes the current playlist to a named file.
 * Results go out as local broadcasts, and each PlaylistStatus is kept in a volatile field and in
 * private SharedPreferences, so other components can poll it through readStatus and the is
 * helpers. The playlist is held in a static field, so EXPAND and SAVE rely on an earlier LOAD,
 * EXPAND or setCurrentPlaylist, while cancellation reaches the worker from onStartCommand through
 * volatile fields.
 */
package com.telretra.wahiliaudiobible;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands, and saves {@link Playlist}s.
 * This is an IntentService, which runs on a background
 * thread. To interrupt a running instance, call
 * <tt>startService()</tt> with an intent whose action is
 * <tt>"com.telretra.wahiliaudiobible.Audio43548.PlaylistManager.action.CANCEL"</tt>.
 */
public class Audio43548_PlaylistManager extends IntentService
{
	/*fields*************************************************************************************/
	private LocalBroadcastManager localBroadcaster;

	/**
	 * Static so it outlives each service instance; it is written by a successful LOAD or EXPAND or
	 * by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
	 * read them on the main thread; each load or save creates a new store.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * The last value passed to setStatus; broadcastError and the not-loaded broadcast send its
	 * name as the status extra.
	 */
	private volatile PlaylistStatus status
	    = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL intent and never cleared on this instance, so each later LOAD or EXPAND
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/*constants**********************************************************************************/
	private static final String ACTION_PREFIX
	    = "com.telretra.wahiliaudiobible.Audio43548.PlaylistManager.";

	private static final String PREFERENCES_NAME
	    = "com.telretra.wahiliaudiobible.Audio43548.PlaylistManager";

	private static final String EXTRA_KEY_PREFIX
	    = "com.telretra.wahiliaudiobible.PlaylistManager.";

	private static final String ACTION_CANCEL
	        = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_LOAD
	        = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND
	        = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE
	        = ACTION_PREFIX + "action.SAVE";

	private static final String EXTRA_STATUS
	        = EXTRA_KEY_PREFIX + "extra.STATUS";

	private static final String EXTRA_FILES_RES_ID
	        = EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID
	        = EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID
	        = EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID
	        = EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_FILENAME
	        = EXTRA_KEY_PREFIX + "extra.FILENAME";

	private static final String EXTRA_SAVE_AFTER_EXPANDING
	        = EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID
			 = EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Age limit for LOAD: a missing extra means one day (AlarmManager.INTERVAL_DAY, 86,400,000
	 * ms), and zero or less turns the stale check off.
	 */
	private static final String EXTRA_MAX_AGE_MSECS
			= EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String BROADCAST_PLAYLIST_LOADED
			= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED
			= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED
			= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED
			= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR
			= ACTION_PREFIX + "broadcast.ERROR";

	/*public-constructors*************************************************************************/
	public Audio43548_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super( Audio43548_PlaylistManager.class.getSimpleName() );
	}

	/*package-private-methods*********************************************************************/
	static void setCurrentPlaylist( Playlist list )
	{
		currentPlaylist = list;
	}

	/**
	 * Returns null until a playlist has been loaded, expanded or set.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/*public-instance-methods*********************************************************************/
	@Override
	public void onCreate()
	{
		super.onCreate();

		// All results go through this in-process broadcaster, and onCreate runs before any intent
		// is handled, so it is ready for onHandleIntent.
		localBroadcaster = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// A store in use while the status is SAVING is not marked cancelled, so a save in progress
		// is left to finish.
		if ( status != PlaylistStatus.SAVING
			&& playlistStore != null
			&& ( playlistStore.isStarted() || playlistStore.isRunning() ) )
		{
			playlistStore.state   = Playlist.PlaylistStore.State.CANCELLED;
		}

		if ( playlistExpander != null
			&& ( playlistExpander.isStarted() || playlistExpander.isRunning() ) )
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Runs on the main thread before the intent is queued, so a CANCEL reaches a job the
		// worker is still running; the CANCEL intent itself is still queued and onHandleIntent
		// ignores it.
		if ( intent  != null
			&& ACTION_CANCEL.equals( intent.getAction() ) )
		{
			cancelled = true;

			if ( playlistStore != null )
			{
				playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
			}

			if ( playlistExpander != null )
			{
				playlistExpander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand( intent, flags, startId );
    }

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			// Actions and broadcasts use ACTION_PREFIX but extras use the shorter
			// EXTRA_KEY_PREFIX, so senders and receivers must use these constants rather than
			// rebuilding the keys.
			final String action = intent.getAction();

			if ( ACTION_LOAD.equals( action ) )
			{
				// Stored first so isLoadingOrExpanding reports true while the file is read.
				setStatus( PlaylistStatus.LOADING );

				String  filename =
				        intent.getStringExtra( EXTRA_FILENAME );

				long    maxAgeMilliSecs =
						intent.getLongExtra( EXTRA_MAX_AGE_MSECS, AlarmManager.INTERVAL_DAY );

				// A missing or empty filename ends with ERROR_LOADING; for null, the error
				// broadcast carries no filename extra.
				if ( filename == null || "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}

				Playlist list = loadPlaylist( filename, maxAgeMilliSecs );

				// Checked after loading returns, so a cancel that arrives mid-load replaces
				// whatever status loadPlaylist set with CANCELLED_LOADING, and no list is
				// published.
				if ( cancelled
					|| ( playlistStore != null && playlistStore.isCancelled() )
					|| ( playlistExpander != null && playlistExpander.isCancelled() ) )
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );

					broadcastError( filename, null );

					return;
				}

				// The status extra lets receivers tell a stale, missing or failed file apart.
				if ( list == null )
				{
					Intent notLoadedIntent = new Intent();

					notLoadedIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
					notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );

					notLoadedIntent.putExtra( EXTRA_STATUS, status.name() );
					notLoadedIntent.putExtra( EXTRA_FILENAME, filename );

					localBroadcaster.sendBroadcast( notLoadedIntent );
				}
				else
				{
					if ( list != null )
					{
						Intent loadedIntent = new Intent();

						loadedIntent.setAction( BROADCAST_PLAYLIST_LOADED );
						loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );

						// Stored before broadcasting so a receiver can fetch the list with
						// getCurrentPlaylist when the broadcast arrives.
						currentPlaylist = list;

						loadedIntent.putExtra( EXTRA_FILENAME, filename );
						loadedIntent.putExtra( EXTRA_PLAYLIST_ID, list.id );

						localBroadcaster.sendBroadcast( loadedIntent );
					}
				}
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );

				// Local copy so the whole expansion works on one playlist even if the static field
				// changes meanwhile.
				Playlist currentPlaylist = Audio43548_PlaylistManager.currentPlaylist;

				if ( currentPlaylist == null )
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}

				Playlist expandedList = null;

				// Kept for the error broadcasts sent after expansion.
				String playlistId = currentPlaylist.id;

				// Each id defaults to 0 when its extra is absent; the sender must supply all four,
				// since getStringArray throws Resources.NotFoundException for an id with no
				// resource.
				int     filesResId =
				        intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );

				int     titlesResId =
				        intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );

				int     descriptionsResId =
				        intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );

				int     trackTypesResId =
				        intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );

				String  filename  =
				        intent.getStringExtra( EXTRA_FILENAME );

				// A null filename passes the empty-string test, so with the flag set, savePlaylist
				// still runs and reports ERROR_SAVING.
				boolean saveAfterExpand =
				        !"".equals( filename ) &&
				        intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

				if ( cancelled )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );

					broadcastError( null, currentPlaylist.id );

					return;
				}
				else
				{
					Resources res = getResources();

					if ( res != null )
					{
						// Stored in the field so onStartCommand and onDestroy can cancel it;
						// identity comes from the constructor and the remaining settings are
						// copied below.
						playlistExpander =
						        new Playlist.PlaylistExpander(
								        currentPlaylist.id,
								        currentPlaylist.name
						        );

						if ( playlistExpander != null )
						{
							String [] files =
								res.getStringArray( filesResId );
							String [] titles =
								res.getStringArray( titlesResId );
							String [] descriptions =
								res.getStringArray( descriptionsResId );
							String [] trackTypes =
								res.getStringArray( trackTypesResId );

							playlistExpander.baseUrl  = currentPlaylist.baseUrl;
							playlistExpander.cacheDir = currentPlaylist.cacheDir;
							playlistExpander.locale   = currentPlaylist.locale;
							playlistExpander.folder   = currentPlaylist.folder;
							playlistExpander.ownerClassName = currentPlaylist.ownerClassName;

							// Expansion runs synchronously on the worker thread, and a cancel
							// during it is caught by the isCancelled check below.
							expandedList =
								playlistExpander.expand(
								        files,
										titles,
										descriptions,
										trackTypes
								)
								.build();
						}
					}
				}

				if ( ( playlistExpander != null && playlistExpander.isCancelled() ) )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );

					broadcastError( null, playlistId );

					return;
				}

				if ( expandedList != null )
				{
					setStatus( PlaylistStatus.EXPANDED );

					// AudioService gets the expanded list before the static field is replaced and
					// the broadcast is sent.
					AudioService.onPlaylistExpanded( expandedList );

					if ( expandedList != null )
					{
						Intent expandedIntent = new Intent();

						expandedIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
						expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );

						Audio43548_PlaylistManager.currentPlaylist = expandedList;

						expandedIntent.putExtra( EXTRA_PLAYLIST_ID, expandedList.id );

						localBroadcaster.sendBroadcast( expandedIntent );
					}

					/* ---- if the user wants to save the playlist as well ---- */
					if ( saveAfterExpand )
					{
						// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after an
						// expand-and-save the stored status is the save result, not EXPANDED.
						savePlaylist( expandedList, filename );
					}
				}
				else /* not expanded */
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );

				String filename = intent.getStringExtra( EXTRA_FILENAME );

				// Saves whatever the static field holds; with nothing loaded or set, this reports
				// ERROR_SAVING.
				savePlaylist( currentPlaylist, filename );
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
				/* cancellation is handled in onStartCommand */
			}
		}
	}

	/**
	 * Returns the list only when the store neither failed nor was cancelled and the file is young
	 * enough; otherwise it returns null, and the status records why. Example: with maxAgeMilliSecs
	 * 86,400,000 and a timestamp 90,000,000 ms before now, the age exceeds the limit and the
	 * status becomes STALE.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliSecs )
	{
		Playlist list = null;

		playlistStore = new Playlist.PlaylistStore();

		if ( playlistStore != null )
		{
			try
			{
				// Taken before load so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();

				playlistStore.load( this, filename );

				if ( !playlistStore.isCancelled()
				     && !playlistStore.hasFailed() )
				{
					long millisSinceModified = now - playlistStore.timestamp;

					// A negative age, meaning a timestamp in the future, also counts as stale;
					// with a limit of 0, as createLoadIntent sets, age is never checked.
					if ( maxAgeMilliSecs  > 0L
							&& ( millisSinceModified < 0L || millisSinceModified > maxAgeMilliSecs ) )
					{
						setStatus( PlaylistStatus.STALE );
					}
					else /* age ok, try to read the file */
					{
						list = playlistStore.toPlaylist( this );

						setStatus( PlaylistStatus.FRESH );

						AudioService.onPlaylistLoaded( list );
					}
				}
				else if ( playlistStore.hasFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch ( FileNotFoundException fnfe )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException ioe )
			{
				ioe.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return list;
	}

	/**
	 * Each call ends with a status and a broadcast: SAVED with a saved broadcast, or ERROR_SAVING
	 * with an error broadcast for a null playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if ( playlist != null
			&& filename != null && !"".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );

			// Replacing the field exposes this store to onDestroy, which leaves it running while
			// the status is SAVING.
			playlistStore = new Playlist.PlaylistStore( playlist );

			if ( playlistStore != null )
			{
				try
				{
					playlistStore.save( this, filename );

					setStatus( PlaylistStatus.SAVED );

					broadcastPlaylistSaved( filename );

					// Returning here skips the error status and broadcast below.
					return;
				}
				catch ( IOException ioe )
				{
					ioe.printStackTrace();
				}
			}
		}

		setStatus( PlaylistStatus.ERROR_SAVING );

		broadcastError( filename, null );
	}

	private void setStatus( PlaylistStatus status )
	{
		// The field and the stored copy are written together; commit writes synchronously, so
		// readStatus sees the new value once this returns.
		this.status = status;
		putStoredStatus( "STATUS", status );
	}

	private void putStoredStatus( String key, PlaylistStatus status )
	{
		SharedPreferences prefs = getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE );

		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();

			if ( editor != null )
			{
				editor.putString( key, status.name() );

				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until a status has been stored; the stored value persists across service
	 * instances, so it may be left from an earlier run.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE );

		if ( prefs != null
			&& prefs.contains( "STATUS" ) )
		{
			status =
				PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}

		return status;
	}

	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );

		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );

		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an explicit intent for this service; passing it to startService queues a LOAD with no
	 * age limit.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent( ACTION_LOAD, null, context, Audio43548_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );

		intent.putExtra( EXTRA_MAX_AGE_MSECS, 0L ); /* 0 means never stale */

		return intent;
	}

	/*instance-methods****************************************************************************/

	/* ---- notification messages ---- */
	private void broadcastPlaylistSaved( String filename )
	{
		Intent savedIntent = new Intent();

		savedIntent.setAction( BROADCAST_PLAYLIST_SAVED );
		savedIntent.addCategory( Intent.CATEGORY_DEFAULT );

		savedIntent.putExtra( EXTRA_FILENAME, filename );

		localBroadcaster.sendBroadcast( savedIntent );
	}

	/**
	 * The status extra is the current status field, so setStatus must run first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent errorMessage = new Intent();

		errorMessage.setAction( BROADCAST_ERROR );
		errorMessage.addCategory( Intent.CATEGORY_DEFAULT );

		errorMessage.putExtra( EXTRA_STATUS, status.name() );

		if ( filename != null )
		{
			errorMessage.putExtra( EXTRA_FILENAME, filename  );
		}

		if ( playlistId != null )
		{
			errorMessage.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}

		localBroadcaster.sendBroadcast( errorMessage );
	}

	/*public-accessor-methods*********************************************************************/
	public static String getActionPrefix()
	{
		// Action and broadcast names are this prefix followed by "action." or "broadcast." and a
		// suffix, such as "action.CANCEL" or "broadcast.ERROR".
		return ACTION_PREFIX;
	}
}
