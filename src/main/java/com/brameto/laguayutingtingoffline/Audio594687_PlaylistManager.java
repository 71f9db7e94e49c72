package com.brameto.laguayutingtingoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, saving and expanding
 * {@link Playlist}s. The work runs on the service's worker thread and local
 * broadcast events are provided such that classes can follow the progress.
 */
public class Audio594687_PlaylistManager extends IntentService {

	// ==================================================================
	// Members
	// ==================================================================

	/** Local Broadcast Manager used to signal events for interested components */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile store used to load and save Playlists
	 */
	private volatile Playlist.Store playlistStore;

	/**
	 * Volatile builder used to expand Playlists
	 */
	private volatile Playlist.Builder playlistExpander;

	/**
	 * Playlist last loaded or expanded by the IntentService
	 */
	private static Playlist currentPlaylist;

	/** Set once a CANCEL action has been received */
	private volatile boolean cancelled;

	/**
	 * Current status of the IntentService
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

	// ==================================================================
	// Constants
	// ==================================================================

	/**
	 * Used to preface the actions and broadcasts of the IntentService
	 */
	private static final String ACTION_PREFIX = "com.brameto.laguayutingtingoffline.Audio594687.PlaylistManager.";

	/**
	 * These actions are dispatched in onHandleIntent. CANCEL is also intercepted in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extras use their own prefix, not ACTION_PREFIX, so senders and receivers must use these
	 * exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.brameto.laguayutingtingoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.brameto.laguayutingtingoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brameto.laguayutingtingoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brameto.laguayutingtingoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brameto.laguayutingtingoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.brameto.laguayutingtingoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brameto.laguayutingtingoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.brameto.laguayutingtingoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brameto.laguayutingtingoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Preferences file and key in which the status is persisted */
	private static final String PREFS_NAME = "com.brameto.laguayutingtingoffline.Audio594687.PlaylistManager";
	/**
	 * The status is stored by enum name. getStatus resolves it with valueOf, which throws for a
	 * stored name that no longer exists in PlaylistManagerStatus.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Returns the prefix shared by the actions and broadcasts of the
	 * IntentService
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// ==================================================================
	// Construction
	// ==================================================================

	/**
	 * Default constructor of the IntentService must at least be visible
	 */
	public Audio594687_PlaylistManager() {
		super(Audio594687_PlaylistManager.class.getSimpleName());
	}

	// ==================================================================
	// Invocation
	// ==================================================================

	/**
	 * Returns an {@link Intent} constructed with the parameters required to
	 * load a {@link Playlist} deserialized from the file whose name is
	 * supplied. The maximum age is set to <code>0</code>, so the playlist is
	 * accepted regardless of its age.
	 * <p>
	 * The result can be tracked from the following broadcasts:
	 * <ul>
	 * <li>PLAYLIST_LOADED -- the Playlist could be loaded</li>
	 * <li>PLAYLIST_NOT_LOADED -- the Playlist could not be loaded</li>
	 * <li>ERROR -- the request was cancelled or had no file name</li>
	 * </ul>
	 * 
	 * @param context
	 *            Required
	 * @param playlistFileName
	 *            Required
	 * @return An {@link Intent} with the LOAD action and the FILENAME and
	 *         MAX_AGE_MILLISECS extras
	 */
	static Intent createLoadIntent(
			final Context context,
			final String playlistFileName) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio594687_PlaylistManager.class);
		intent.putExtra(
				EXTRA_FILENAME,
				playlistFileName);
		// A max age of 0 accepts any age. Without this extra, onHandleIntent defaults to 24 hours.
		intent.putExtra(
				EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	// ===========================================================
	// Event Handling
	// ===========================================================

	/**
	 * Sets the status so that it is persisted across process kills
	 */
	private void setStatus(
		final PlaylistManagerStatus status) {
		
		// must be set before saving to preferences
		this.status = status;

		// commit() writes synchronously on the worker thread, so the status is persisted before
		// any broadcast that follows it.
		SharedPreferences prefs =
			getSharedPreferences(
								PREFS_NAME,
								MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
					PREF_STATUS,
					status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns the current status of the IntentService
	 */
	/* package */static PlaylistManagerStatus getStatus(
		final ContextWrapper wrapper) {
		SharedPreferences prefs =
			wrapper.getSharedPreferences(
									PREFS_NAME,
									MODE_PRIVATE);
		// A missing preferences file or key yields UNKNOWN.
		return ((prefs != null) && prefs.contains(PREF_STATUS)) ? PlaylistManagerStatus
				.valueOf(prefs.getString(
						PREF_STATUS,
						PlaylistManagerStatus.UNKNOWN.name())) :
				PlaylistManagerStatus.UNKNOWN;
	}

	/**
	 * Returns the current {@link Playlist} deserialized by the IntentService
	 */
	/* package */static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives this service instance for as long as the process lives.
		return Audio594687_PlaylistManager.currentPlaylist;
	}	

	/* package */static boolean isLoading(
		final ContextWrapper wrapper) {
		final PlaylistManagerStatus status =
			getStatus(wrapper);
		// EXPANDING counts as both loading and saving, because an expansion can end in a save.
		return (status == PlaylistManagerStatus.LOADING) ||
			   (status == PlaylistManagerStatus.EXPANDING);
	}

	/* package */static boolean isExpanding(
		final ContextWrapper wrapper) {
		return
			(getStatus(wrapper) == PlaylistManagerStatus.EXPANDING);
	}
	
	/* package */static boolean isSaving(
		final ContextWrapper wrapper) {
		final PlaylistManagerStatus status =
			getStatus(wrapper);
		return (status == PlaylistManagerStatus.SAVING) ||
			   (status == PlaylistManagerStatus.EXPANDING);
	}
	
	/* package */static void setCurrentPlaylist(
		final Playlist playlist) {
		currentPlaylist =
			playlist;
	}		
	
	// ===========================================================
	// Lifecycle
	// ===========================================================

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void
	onCreate() {
		super.onCreate();
		this.broadcastManager =
			LocalBroadcastManager.getInstance(
											this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void
	onDestroy() {
		// While the status is SAVING, the store's state is left as it is. Otherwise a pending or
		// running store is marked CANCELLED.
		if ((this.status != PlaylistManagerStatus.SAVING) && (this.playlistStore != null) &&
			((this.playlistStore.state == Playlist.Store.State.PENDING) || (this.playlistStore.state == Playlist.Store.State.RUNNING))) {
			this.playlistStore.state =
				Playlist.Store.State.CANCELLED;
		}
		if ((this.playlistExpander != null) &&
			((this.playlistExpander.state == Playlist.Builder.BuilderState.PENDING) || (this.playlistExpander.state == Playlist.Builder.BuilderState.RUNNING))) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(
		final Intent intent,
		final int flags,
		final int startId) {
		
		// a CANCEL request stops the current load, save or expansion
		if ((intent != null) &&
		    ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread while onHandleIntent runs on the worker thread, which
			// is why these fields are volatile. The flag is never reset, so later requests handled
			// by this instance report a cancellation.
			this.cancelled =
		   true;
			if (playlistStore != null) {
				this.playlistStore.state =
				Playlist.Store.State.CANCELLED;
			}
			if (playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			// stopSelf() without an id stops the service even with requests still queued.
			this.stopSelf();			
		}
		// The CANCEL intent is still queued by super, and onHandleIntent ignores it.
		return
			super.onStartCommand(intent, flags, startId);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void
	onHandleIntent(
		final Intent intent) {

		if (intent != null) {

			final String action =
				intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistManagerStatus.LOADING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null or empty file name is reported as ERROR_LOADING without touching the
				// store.
				if ((filename != null) && !("".equals(filename))) {
					final Playlist playlist =
						this.loadPlaylist(filename, maxAgeMillisecs);
					// only report the result if nothing was cancelled meanwhile
					final boolean notCancelled =
						!cancelled && ((this.playlistStore == null) || !this.playlistStore.isCancelled()) &&
						((this.playlistExpander == null) || !this.playlistExpander.isCancelled());
					// Checked after loading, so a cancellation that arrives mid-load suppresses
					// both the LOADED and NOT_LOADED broadcasts.
					if (notCancelled) {
						if (playlist != null) {
							final Intent loadedIntent =
								new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers can read
							// it through getCurrentPlaylist.
							Audio594687_PlaylistManager.currentPlaylist =
								playlist;
							loadedIntent.putExtra(
												EXTRA_FILENAME,
												filename);
							loadedIntent.putExtra(
												EXTRA_PLAYLIST_ID,
												playlist.playlistId);
							this.broadcastManager.sendBroadcast(loadedIntent);
						}
						else {
							final Intent loadedIntent =
								new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the store failed without an
							// exception.
							loadedIntent.putExtra(
												EXTRA_STATUS,
												status.name());
							loadedIntent.putExtra(
												EXTRA_FILENAME,
												filename);
							this.broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else {
						this.setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(
									filename,
									null);
					}
				}
				else {
					this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(
								filename,
								null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistManagerStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId =
						playlist.playlistId;
					// All four resource ids are required. The default of 0 is passed straight to
					// getStringArray.
					final int playlistFilesResId =
						intent.getIntExtra(
											EXTRA_FILES_RES_ID,
											0);
					final int playlistTitlesResId =
						intent.getIntExtra(
											EXTRA_TITLES_RES_ID,
											0);
					final int playlistDescriptionsResId =
						intent.getIntExtra(
											EXTRA_DESCRIPTIONS_RES_ID,
											0);
					final int playlistTrackTypesResId =
						intent.getIntExtra(
											EXTRA_TRACK_TYPES_RES_ID,
											0);
					final String saveFilename =
						intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean canAndShouldSaveAfterExpanding =
						!"".equals(saveFilename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							false);

					Playlist expandedPlaylist =
						null;
					if (!cancelled) {
						Resources resources =
							getResources();
						if (resources != null) {
							playlistExpander =
								new Playlist.Builder(
													playlist.playlistId,
													playlist.title);
							final String[] files =
								resources.getStringArray(playlistFilesResId);
							final String[] titles =
								resources.getStringArray(playlistTitlesResId);
							final String[] descriptions =
								resources.getStringArray(playlistDescriptionsResId);
							final String[] trackTypes =
								resources.getStringArray(playlistTrackTypesResId);
							// copy over the attributes of the existing Playlist
							playlistExpander.description =
								playlist.description;
							playlistExpander.artist =
								playlist.artist;
							playlistExpander.album =
								playlist.album;
							playlistExpander.year =
								playlist.year;
							playlistExpander.path =
								playlist.folder;
							playlistExpander.source =
								playlist.sourceKind;
							playlistExpander.defaultMode =
								playlist.playlistMode;
							playlistExpander.repeatMode =
								playlist.repeatMode;
							expandedPlaylist =
								playlistExpander.addTracks(
												files,
												titles,
												descriptions,
												trackTypes)
											  .build();
						}
					}
					else {
						this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(
							null,
							playlist.playlistId);
						return;
					}
					// stop here if the expansion itself was cancelled
					final boolean expansionCancelled =
						((this.playlistExpander != null) && this.playlistExpander.isCancelled());
					if (expansionCancelled) {
						this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(
							null,
							playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						this.setStatus(PlaylistManagerStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						final Intent expandedIntent =
							new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast.
						Audio594687_PlaylistManager.currentPlaylist =
							expandedPlaylist;
						expandedIntent.putExtra(
												EXTRA_PLAYLIST_ID,
												expandedPlaylist.playlistId);
						this.broadcastManager.sendBroadcast(expandedIntent);
						// Saving follows the EXPANDED broadcast, so the status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (canAndShouldSaveAfterExpanding) {
							savePlaylist(
										expandedPlaylist,
										saveFilename);
						}
					}
					else {
						this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(
									null,
									playlistId);
					}
				}
				else {
					this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(
								null,
								null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// getCurrentPlaylist may return null, in which case savePlaylist reports
				// ERROR_SAVING.
				this.setStatus(PlaylistManagerStatus.SAVING);
				final Playlist playlist =
					getCurrentPlaylist();
				final String saveFilename =
					intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(
							playlist,
							saveFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Loads the {@link Playlist} from the given file name
	 * but only where the content is not older than a specific amount
	 * of time (e.g. is <em>stale</em>). A maximum age of <code>0</code>
	 * or less accepts any age.
	 * 
	 * @param playlistFilename
	 * @param maxAgeMillisecs
	 * @return The {@link Playlist} loaded from the given file or
	 *         <code>null</code> if it is stale, missing, cancelled or
	 *         could not be read
	 */
	private Playlist
	loadPlaylist(
		final String playlistFilename,
		final long maxAgeMillisecs) {
	
		this.playlistStore =
			new Playlist.Store();
		Playlist playlist =
			null;
		try {
			// now is taken before loading, so the time spent reading does not count toward the
			// age.
			final long now =
				System.currentTimeMillis();
			this.playlistStore.load(
								this,
								playlistFilename);
			// A cancelled or FAILED store leaves the status at LOADING and returns null.
			if (!this.playlistStore.isCancelled() && (this.playlistStore.state != Playlist.Store.State.FAILED)) {
				final long playlistAge =
					now - this.playlistStore.savedAt; // age of the playlist in milliseconds
				// Example: with a max age of 86,400,000 and a save 2 hours ago, the age is
				// 7,200,000 and the playlist is fresh. A negative age, from savedAt being in
				// the future, counts as stale unless the max age is 0 or less.
				if ((maxAgeMillisecs <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillisecs))) {
					playlist =
						new Playlist(
									this.playlistStore,
									this);
					// FRESH is persisted before AudioService.onPlaylistLoaded is called.
					this.setStatus(PlaylistManagerStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					this.setStatus(PlaylistManagerStatus.STALE);
				}
			}
		}
		catch (FileNotFoundException ex) {
			// FileNotFoundException extends IOException, so it must be caught first. A missing
			// file yields NOT_FOUND rather than ERROR_LOADING.
			this.setStatus(PlaylistManagerStatus.NOT_FOUND);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
		}
		return
		playlist;
	}		
	
	/**
	 * Writes the {@link Playlist} to the given private file and broadcasts
	 * PLAYLIST_SAVED on success or ERROR otherwise.
	 */
	private void savePlaylist(
		final Playlist playlist,
		final String saveFilename) {
		
		if ((playlist != null) && (saveFilename != null) && !("".equals(saveFilename))) {
			this.setStatus(PlaylistManagerStatus.SAVING);
			this.playlistStore =
				new Playlist.Store(playlist);
			try {
				this.playlistStore.state =
					Playlist.Store.State.RUNNING;
				DataOutputStream dos =
					null;
				try {
					dos =
						new DataOutputStream(
						new BufferedOutputStream(
						openFileOutput(
						saveFilename,
						MODE_PRIVATE)));
					this.playlistStore.write(dos);
					this.playlistStore.state =
						Playlist.Store.State.FINISHED;
				}
				catch (IOException ex) {
					this.playlistStore.state =
						Playlist.Store.State.FAILED;
					// Rethrown so the outer catch reaches ERROR_SAVING. The finally block still
					// flushes and closes the stream.
					throw ex;
				}
				finally {
					if (dos != null) {
						try {
							dos.flush();
						}
						finally {
							dos.close();
						}
					}
				}
				// SAVED is set only after the stream is closed, so a failing flush or close ends
				// in ERROR_SAVING instead.
				this.setStatus(PlaylistManagerStatus.SAVED);
				final Intent savedIntent =
					new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(
									EXTRA_FILENAME,
									saveFilename);
				this.broadcastManager.sendBroadcast(savedIntent);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty file name, or any IOException while
		// writing.
		this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(
					saveFilename,
					null);
	}		

	/*
	 * Triggers an ERROR event that includes appropriate extras as part of the intent.
	 */
	private void
	broadcastError(
		String filename,
		String playlistId) {
		Intent errorIntent =
			new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries the current status, so callers must set the status before calling
		// this.
		errorIntent.putExtra(
							EXTRA_STATUS,
							status.name());
		if (filename != null) {
			errorIntent.putExtra(
								EXTRA_FILENAME,
								filename);				
		}
		if (playlistId != null) {
			errorIntent.putExtra(
								EXTRA_PLAYLIST_ID,
								playlistId);				
		}
		this.broadcastManager.sendBroadcast(errorIntent);
	}
}
