/*
 * Loads, expands and saves a playlist on the service's worker thread, and reports each outcome by
 * broadcast and by a status name kept in private SharedPreferences, which other components poll
 * through the static helpers. onHandleIntent dispatches on the intent action: LOAD goes through
 * loadPlaylist, EXPAND builds a new playlist from four string-array resources with
 * Playlist.PlaylistExpander and may then call savePlaylist, and SAVE writes the static
 * currentPlaylist. The service replaces currentPlaylist only after a successful load or expand. A
 * CANCEL intent is handled in onStartCommand, which sets cancelled and stops any active storage or
 * expander.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio174397_PlaylistManager extends IntentService {
	/**
	 * readStatus and setStatus must use this same file name and STATUS_PREF key, or readers would
	 * never see the stored status.
	 */
	private static final String PREFS_NAME = "com.fennorex.mihrajanatalfaynwsb3.Audio174397.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	/**
	 * Static, so it is shared with the rest of the process and outlives any one service instance
	 * for as long as the process lives.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet. valueOf turns the stored text back into the
	 * enum; this only works because setStatus stores name(), so renaming a constant would make
	 * older stored values throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctxWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_PREF)) {
				status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return (readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * A constructor is required, and must call the super <code>IntentService(name)</code>
	 * constructor with a name for the worker thread.
	 */
	public Audio174397_PlaylistManager() {
		super("Audio174397_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel the current processing if we're not already saving the playlist.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isLoading() || storage.isSaving()) {
					storage.state = Playlist.PlaylistStorage.State.CANCELLED;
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fennorex.mihrajanatalfaynwsb3.Audio174397.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 hours.
				long maxPlaylistAge = intent.getLongExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null filename leaves out the FILENAME extra in the error broadcast, while an
				// empty one is sent as an empty string.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Alert whoever started the service that an error occurred.  We don't need to tell it
					// the playlist ID since the actual loading of the playlist has not yet occurred.
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
					// Cancellation is checked after loading because CANCEL can arrive on the main
					// thread while load runs. The cancelled flag is never cleared, so every later
					// LOAD on this instance also reports CANCELLED_LOADING.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Alert whoever started the service that loading was cancelled.
						broadcastError(filename, null);
					} else {
						// A null playlist covers STALE, NOT_FOUND and ERROR_LOADING, and it also
						// covers a storage failure that threw nothing, which leaves the status at
						// LOADING. The STATUS extra lets receivers tell these cases apart.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.fennorex.mihrajanatalfaynwsb3.Audio174397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.fennorex.mihrajanatalfaynwsb3.Audio174397.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast is sent, so
								// receivers that call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			} else if ("com.fennorex.mihrajanatalfaynwsb3.Audio174397.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					String previousPlaylistId = originalPlaylist.id;
					Playlist expandedPlaylist = null;
					// Each ID defaults to 0 and must name a string-array resource. getStringArray
					// throws Resources.NotFoundException for an ID that does not exist, and that
					// exception is not caught here.
					int filesResId = intent.getIntExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A missing extra gives null, and !"".equals(null) is true, so the flag is
					// still read; savePlaylist then rejects the null name and reports
					// ERROR_SAVING.
					if (!"".equals(saveFilename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// Checking here avoids reading resources for a job that was cancelled before
					// it started.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Alert whoever started the service that expanding was cancelled.
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The playback place of the current playlist (stream, track,
								// segment and position) is copied into the expander before
								// expanding.
								expander.streamIndex = originalPlaylist.streamIndex;
								expander.trackIndex = originalPlaylist.trackIndex;
								expander.trackSegmentIndex = originalPlaylist.trackSegmentIndex;
								expander.position = originalPlaylist.position;

								// A null result from build() falls through to ERROR_EXPANDING
								// below.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					/* Check to see if expansion was cancelled or not. */
					if (cancelled || (expander != null && expander.isCancelled())) {
						// Expansion was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Alert whoever started the service that the operation has been cancelled.
						broadcastError(null, previousPlaylistId);
					} else if (expandedPlaylist == null) {
						// An error occurred during expansion.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Alert whoever started the service that an error occurred.
						broadcastError(null, previousPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.fennorex.mihrajanatalfaynwsb3.Audio174397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving starts only after the EXPANDED broadcast. savePlaylist then
						// overwrites the status with SAVING, and after that with SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					}
				} else {
					// There is no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// There is no filename or playlist ID to report, so the error broadcast
					// carries only the status.
					broadcastError(null, null);
				}
			} else if ("com.fennorex.mihrajanatalfaynwsb3.Audio174397.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME");
				// If no playlist has been loaded or expanded, currentPlaylist is null and
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.fennorex.mihrajanatalfaynwsb3.Audio174397.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL acts at
		// once instead of waiting behind the running job. The intent is still passed to super, so
		// it later reaches onHandleIntent, where it does nothing.
		if (intent != null && "com.fennorex.mihrajanatalfaynwsb3.Audio174397.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistStorage.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf asks the system to stop the service, which leads to onDestroy.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistStorage();
		if (storage != null) {
			try {
				// The time is taken before loading, so the load itself does not count toward the
				// age. For example, with the default limit of 86,400,000 ms and lastModified
				// 90,000,000 ms before this moment, the age exceeds the limit, the status becomes
				// STALE and null is returned.
				long currentTimeMillis = System.currentTimeMillis();
				storage.load(this, filename);
				// On cancel or failure the status is left unchanged and null is returned;
				// onHandleIntent then tells the two cases apart.
				if (storage.isCancelled() || storage.hasFailed()) {
					// Loading was cancelled or failed.  Just leave playlist set to null.
				} else {
					long playlistAge = currentTimeMillis - storage.lastModified;
					// A negative age means lastModified lies in the future, and that is also
					// treated as stale.
					if (maxPlaylistAge > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Every failure, including a null playlist, a null or empty name, or an IOException, falls
		// through to the single error path at the end; only success returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistStorage(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.fennorex.mihrajanatalfaynwsb3.Audio174397.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Alert whoever started the service that an error occurred.  We don't need to tell it
		// the playlist ID since the playlist has not been saved to a file.
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads status. commit() writes
		// synchronously, so readStatus in another component sees the new value once this returns.
		this.status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String previousPlaylistId) {
		// Alert whoever started the service that the operation failed or was cancelled.  We pass in
		// the service's current status member variable.
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.fennorex.mihrajanatalfaynwsb3.Audio174397.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus before this to report
		// the right outcome.
		errorIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME", filename);
		}
		if (previousPlaylistId != null) {
			errorIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.PLAYLIST_ID", previousPlaylistId);
		}
		sendBroadcast(errorIntent);
	}
}
