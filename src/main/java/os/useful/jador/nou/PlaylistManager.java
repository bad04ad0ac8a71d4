package os.useful.jador.nou;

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
 * Background service that loads, expands and saves the audio playlist and broadcasts the
 * outcome of each operation through the local broadcast manager.
 */
public class PlaylistManager extends IntentService
{
	// Prefix of the extra keys.
	private static final String PACKAGE_PREFIX = "os.useful.jador.nou.";
	// Action prefix for the action and broadcast intents of this class.
	private static final String ACTION_PREFIX  = PACKAGE_PREFIX
			+ "Audioplayer_1592595956_cba7d9039c.PlaylistManager.";
	// Key for the playlist filename String extra that may be read from the
	// broadcast or action intent.
	static final String EXTRA_FILENAME         = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
	// Key for the maximum playlist age Long extra that may be read from the
	// action intent - in  milliseconds.
	static final String EXTRA_MAX_AGE_MILLISECS =
			PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Key for the playlist id String extra that may be read from the broadcast
	// intent.
	static final String EXTRA_PLAYLIST_ID       = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	// Key for the save-playlist-after-expanding option Boolean extra that may
	// be read from the action intent.
	static final String EXTRA_SAVE_AFTER_EXPANDING
													                    = PACKAGE_PREFIX +
			"PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Key for the status String extra that may be read from the broadcast intent.
	private static final String EXTRA_STATUS    = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
	// Key for the array of track files resource id from which the playlist
	// may be constructed.
	static final String EXTRA_FILES_RES_ID
													                    = PACKAGE_PREFIX +
			"PlaylistManager.extra.FILES_RES_ID";
	// Key for the array of track titles resource id from which the playlist
	// may be constructed.
	static final String EXTRA_TITLES_RES_ID
													                    = PACKAGE_PREFIX +
			"PlaylistManager.extra.TITLES_RES_ID";
	// Key for the array of track descriptions resource id from which the
	// playlist may be constructed.
	static final String EXTRA_DESCRIPTIONS_RES_ID
													                    = PACKAGE_PREFIX +
			"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// Key for the array of track types resource id from which the playlist
	// may be constructed.
	static final String EXTRA_TRACK_TYPES_RES_ID
													                    = PACKAGE_PREFIX +
			"PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Action String for request to load playlist.
	private static final String ACTION_LOAD     = ACTION_PREFIX + "action.LOAD";
	// Action String for request to expand playlist.
	static final String ACTION_EXPAND   = ACTION_PREFIX + "action.EXPAND";
	// Action String for request to save playlist.
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	// Action String for cancel playlist manager operation.
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// Intent broadcast action string for response to load playlist
	// operation.
	private static final String ACTION_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	// Intent broadcast action string for response to expand playlist
	// operation.
	private static final String ACTION_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	// Intent broadcast action string for response to save playlist
	// operation.
	private static final String ACTION_SAVED  = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	// Intent broadcast action string for response to playlist error.
	private static final String ACTION_ERROR  = ACTION_PREFIX + "broadcast.ERROR";
	// Intent broadcast action string for response to playlist not loaded.
	private static final String ACTION_NOT_LOADED
															  = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	// Name of the shared preferences in which the status is stored.
	private static final String PREFERENCES_NAME = PACKAGE_PREFIX
			+ "Audioplayer_1592595956_cba7d9039c.PlaylistManager";
	/**
	 * Key under which setStatus stores the status name; readStatus reads the same key from the
	 * same preferences file.
	 */
	private static final String STATUS_PREFERENCE_KEY      = "STATUS";
	// Reads and writes the playlist file.
	private volatile Playlist.PlaylistFile playlistStore = null;
	// Class used for expanding a playlist built from a simple list of media files.
	private volatile Playlist.PlaylistBuilder expander = null;
	// Volatile because it is set from onStartCommand while the worker thread
	// may be reading it.
	private volatile boolean cancelled = false;
	private LocalBroadcastManager localBroadcastManager;
	// Volatile because it's accessed from both ui thread and from the worker thread.
	private volatile PlaylistStatus status
									  = PlaylistStatus.UNKNOWN;
	// The playlist that is currently loaded.
	private static Playlist currentPlaylist = null;

	/**
	 * Creates the service with the name of its worker thread.
	 */
	public PlaylistManager() {
		super("Audioplayer_1592595956_cba7d9039c_PlaylistManager");
	}
    /**
	 * Creates an intent that asks the service to load the playlist from the given file.
	 */
    static Intent createLoadIntent(Context context, String filenameOrUrlString) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so the one-day default in
		// onHandleIntent applies only to load intents built without this extra.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filenameOrUrlString);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
    }
    public static String getActionPrefix() {
		return ACTION_PREFIX;
    }
	/**
	 * Loads the playlist from the specified playlist file.  If the specified maximum age
	 * is greater than zero and the saved playlist is older than it, the status is set to
	 * STALE and no playlist is returned.
	 * @return playlist that was loaded, or null if a playlist couldn't be loaded.
	 */
	private Playlist loadPlaylist(String loadFileName, long loadMaxAgeMilliseconds) {
		// Construct the playlist file reader.
		playlistStore = new Playlist.PlaylistFile();
		Playlist playlist = null;
		try {
			// Begin by reading the playlist file.
			final long timeMilliseconds = System.currentTimeMillis();
			// The clock was read before this call, so time spent reading the file does not
			// count toward the playlist's age.
			playlistStore.load(this, loadFileName);
			// Check if the read was actually carried out:
			if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
				// Read was carried out.  Now check to see if the specified
				// maximum age has been exceeded.
				final long ageMilliseconds = timeMilliseconds - playlistStore.timestamp;
				// A negative age means the saved timestamp is ahead of the clock, and it is
				// treated as stale too. Example: with a max age of 86,400,000 ms, a playlist
				// saved 90,000,000 ms ago gives STALE and no playlist.
				if (loadMaxAgeMilliseconds > 0 && (ageMilliseconds < 0L
						|| ageMilliseconds > loadMaxAgeMilliseconds)) {
					// The saved playlist is older than the maximum age.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Converted only after the age check passes, so a stale file never becomes the
				// playlist.
				playlist = playlistStore.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Notify the audio service of the loaded playlist.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Null when the file is stale, missing or unreadable, or when the read was cancelled or
		// failed without an exception; in those last two cases the status is left as the caller
		// set it.
		return playlist;
	}

	/**
	 * Reads the playlist manager's status from the shared preferences, stored under 'STATUS'.
	 * @param context Context from which shared preferences are read.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			// UNKNOWN is returned until a status has been written. A stored string that is not a
			// PlaylistStatus name makes valueOf throw IllegalArgumentException.
			if (preferences.contains(STATUS_PREFERENCE_KEY)) {
				final String statusString
						= preferences.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name());
				status  = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	/**
	 * Broadcast a PLAYLIST_SAVED action - pass in the filename.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcast an error action - pass in the filename or play-list id as appropriate.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field, so setStatus must run before this call for the broadcast to
		// carry the status of the failure.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Writes the manager's status name to the shared preferences.
	 * @param preferenceKey Shared preference key used for the status string.
	 * @param managerStatus status to be stored
	 */
	private void saveStatus(String preferenceKey, PlaylistStatus managerStatus) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(preferenceKey, managerStatus.name());
				// commit() writes synchronously, so a component calling readStatus right after
				// setStatus returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sets the current playlist.
	 * @param playlist the playlist to be used as the current one
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static, so every instance shares the playlist and it outlives the service
		// after stopSelf, for as long as the process lives.
		currentPlaylist = playlist;
	}

	/**
	 * Returns the current playlist or null if not available.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the stored status, not the field, so they work from other components and reflect
	 * the last status written by any instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean complete = false;
		// A null playlist or a null or empty filename skips the write and is reported as
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile(playlist);
			try {
				playlistStore.save(this, filename);
				complete = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (complete) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the instance variable status and the stored status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it and onDestroy checks it for
		// SAVING.
		this.status = status;
		// Also store the status so it can be read by other components.
		saveStatus(STATUS_PREFERENCE_KEY, status);
	}

	// Overridden Service methods:

	/**
	 * Overridden Service method.  Gets the local broadcast manager instance.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Get the local broadcast manager instance
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Overridden Service method: Called when the service instance is shutting down, so running
	 * playlist file and expanding operations are interrupted, but not in the midst of a save.
	 */
	@Override
	public void onDestroy() {
		// Tell the worker thread that any of these operations in progress should stop.
		if (status != PlaylistStatus.SAVING
				&& playlistStore != null
				&& (playlistStore.isRunning() || playlistStore.isPending()))
			playlistStore.cancelReason = Playlist.PlaylistFile.CancelReason.STOPPED;
		// The playlist file is left running while SAVING so that a save is not cut short; the
		// expander is cancelled in any state.
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

	/**
	 * Called from the worker thread to process queue of incoming requests.  Each incoming intent
	 * carries an action String indicating the request.  Available request types are:
	 *   - ACTION_LOAD: loads a playlist from a file,
	 *   - ACTION_EXPAND: expands the current playlist from the string array resources of file
	 *     names, titles, descriptions and track types,
	 *   - ACTION_SAVE: saves the current playlist to a file, and
	 *   - ACTION_CANCEL: handled in onStartCommand.
	 * @param intent intent whose action tells us what to do.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before any check, so isLoadingOrExpanding reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				final String filenameOrUrlString = intent.getStringExtra(EXTRA_FILENAME);
				// PlaylistManager's load action intent may specify a  maximum age for the
				// saved playlist.  If not, then it defaults to one day - 24 hours * 60 mins
				// * 60 secs/min * 1000 millisecs/sec.
				final long maxAgeMillSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24L * 60L * 60L * 1000L);
				// A missing or empty filename fails at once; when it is null the error broadcast
				// carries no filename extra.
				if (filenameOrUrlString == null || "".equals(filenameOrUrlString)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameOrUrlString, null);
					return;
				}
				final Playlist loadedPlaylist = loadPlaylist(filenameOrUrlString, maxAgeMillSecs);
				// All complete - unless it was cancelled.
				boolean alreadyCancelled = (playlistStore != null && playlistStore.isCancelled())
						|| (expander != null && expander.isCancelled());
				// Cancellation takes priority over the load result and replaces whatever status
				// loadPlaylist set with CANCELLED_LOADING.
				if (cancelled || alreadyCancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filenameOrUrlString, null);
				} else if (loadedPlaylist != null) {
					// Signal completion with Intent broadcast so anyone interested can read
					// the new playlist.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Store the playlist and emit a broadcast playlist loaded event.
					currentPlaylist = loadedPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filenameOrUrlString);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					// currentPlaylist was replaced before this send, so receivers that call
					// getCurrentPlaylist get the loaded playlist.
					localBroadcastManager.sendBroadcast(broadcastIntent);
				} else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filenameOrUrlString);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so the whole expansion works on one playlist even if currentPlaylist
				// is replaced in the meantime.
				final Playlist mediaList = currentPlaylist;
				Playlist expandedPlaylist = null;
				final String playlistId
						= mediaList != null ? mediaList.id : null;
				if (mediaList == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Extract the extras from the intent.
					final int filesResId
							= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId
							= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId
							= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId
							= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename
							= intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving after expanding. A null filename does
					// not, and the later save then reports ERROR_SAVING.
					final boolean savePlaylistAfterExpanding
							= !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked once before building; a cancel that arrives during addTracks is
					// caught by the isCancelled check further down.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, mediaList.id);
						return;
					} else {
						// Get app resources.
						final Resources resources = getResources();
						if (resources != null) {
							// A new builder for each request, kept in the field so that onDestroy
							// and onStartCommand can cancel it while it runs.
							expander =	new Playlist.PlaylistBuilder(
									mediaList.id, mediaList.version);
							// Extract the file table, title table, description table and
							// track type table string arrays from resources.
							final String[] files
									= resources.getStringArray(filesResId);
							// Each id must name a string array resource. An id missing from
							// the intent is 0, and getStringArray throws
							// Resources.NotFoundException for it.
							final String[] titles
									= resources.getStringArray(titlesResId);
							final String[] descriptions
									= resources.getStringArray(descriptionsResId);
							final String[] trackTypes
									= resources.getStringArray(trackTypesResId);
							// Carry over the cache settings of the current playlist.
							expander.tagCacheValidities = mediaList.tagCacheValidities;
							expander.trackTypeCacheValidities = mediaList.trackTypeCacheValidities;
							expander.tagCacheSizes = mediaList.tagCacheSizes;
							expander.trackTypeCacheSizes = mediaList.trackTypeCacheSizes;
							expandedPlaylist =
									expander.addTracks(files, titles, descriptions, trackTypes)
											.build();
						}
					}
					// All complete - unless it was cancelled.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					// Signal completion with Intent broadcast so anyone interested can read
					// the new playlist.
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notify the audio service of the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Store the playlist and emit a broadcast playlist expanded event.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
						// Saving runs after the EXPANDED broadcast. Its SAVING status, then SAVED
						// or ERROR_SAVING, replaces EXPANDED in the preferences.
						if (savePlaylistAfterExpanding) savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment; if no playlist is loaded
				// the result is ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				// Extract the extras from the intent.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Overridden Service method called each time the service is sent an Intent.  Checks to see
	 * if the cancel action is coming through and if so, does the following:
	 * * marks the service as cancelled,
	 * * cancels the playlist file operation and the expanding, and
	 * * calls stopSelf().
	 */
	@Override
	public int onStartCommand(Intent intentToStart, int flags, int startId)
	{
		if (intentToStart != null) {
			final String action = intentToStart.getAction();
			// Handled here because the worker thread runs queued intents one at a time, so a
			// cancel reaching onHandleIntent would arrive only after the work it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				// Stays true for the life of this instance, so requests still queued behind the
				// cancel also end as cancelled.
				cancelled = true;
				if (playlistStore != null) playlistStore.cancelReason = Playlist.PlaylistFile.CancelReason.STOPPED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intentToStart, flags, startId);
	}
}
