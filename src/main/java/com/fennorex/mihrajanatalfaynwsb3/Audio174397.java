package com.fennorex.mihrajanatalfaynwsb3;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio174397 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.RowMenuBuilder {


	/**
	 * The playlist manager reads and writes this same file name for load, save and expand, so a
	 * saved list is what a later load finds.
	 */
	private static final String PLAYLIST_FILENAME = "Audio174397_playlist.json";
	/**
	 * Handed to cacheService.switchCache as soon as the cache service connects, so cache records
	 * are kept per screen.
	 */
	private static final String CACHE_FILENAME = "Audio174397_cache.dat";
	/**
	 * Joined with IDENTIFIER as SOURCE_FOLDER + "/" + IDENTIFIER to form the expander path, both
	 * in expandPlaylist and in the local build in onCreate.
	 */
	private static final String SOURCE_FOLDER = "Audio174397";
	private static final String IDENTIFIER = "playlist_648779_550641_174397";
	/**
	 * Shuffle and repeat modes live in this named preferences file; the list scroll position and
	 * player state go to getPreferences(MODE_PRIVATE), a separate per-activity file.
	 */
	private static final String PREF_FILE_NAME = "com.fennorex.mihrajanatalfaynwsb3.AudioActivity";
	/**
	 * Stored as the enum constant's name(); loadShuffleMode parses it back with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";   // String
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";     // String
	/**
	 * These codes also serve as permission request codes, and checkStoragePermission switches on
	 * them.
	 */
	private static final int RC_SET_RINGTONE = 1;
	private static final int RC_SET_NOTIFICATION = 2;
	private static final int RC_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume the
	 * pending sound request.
	 */
	private static final int RC_SYSTEM_SETTINGS = 50;
	/**
	 * Key for the item whose track info was being fetched; when onCreate restores one, the
	 * playlist is loaded with a maximum age of 0 instead of a day.
	 */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	/**
	 * Key for lastBadHtml, written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

	/**
	 * Dialog ids for showDialog and removeDialog; opening DIALOG_TRACK_INFO_PROGRESS is what
	 * starts the info fetch in onPrepareDialog, which ends by showing DIALOG_TRACK_INFO.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	// Context menu groups
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 3;
	private static final int SHARE = 4;
	private static final int INFO = 6;
	private static final int DOWNLOAD_AND_PLAY = 11;
	private static final int DOWNLOAD = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int PLAY = 14;
	private static final int PLAY_NOW = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int RESTART = 18;
	private static final int DELETE = 19;


	private static boolean firstRun = true;


	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it.
	 */
	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Set from Playlist.isExpandable in onCreate and kept across recreation; onRestart reloads and
	 * onStop saves the playlist only when it is true.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	/**
	 * When true, the next service connection or list update starts track 0 and clears it; onCreate
	 * resets it to false.
	 */
	private boolean pendingPlay;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the last one instead of
	 * queuing another.
	 */
	private Toast toast = null;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, which happens only when
	 * needRefreshAction is set.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a startRefreshing call made before the refresh item existed; onCreateOptionsMenu
	 * replays it, and it is saved in instance state.
	 */
	private boolean progressPending;

	/**
	 * Decides whether the options menu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be on screen; cleared by its OK button or
	 * cancel, and saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Mirrors the text last passed to setStatusText, even when the title view is missing, so it
	 * can be saved and compared with the no_track string.
	 */
	private String statusText;

	/**
	 * -1 until onCreate resolves the theme resource; it is passed to getAppLabel for the share
	 * fallback text.
	 */
	int themeRes = -1;
	/**
	 * A running cache reconcile task; onStop cancels and clears it.
	 */
	private CacheSyncTask cacheSync;

	// Semi-opaque white until the theme or toolbar swatch provides a color
	private int primaryColor = -536870913;
	private int indicatorColor = -536870913;
	private int swatchColor;


	// Audio player data
	int trackInfoScrollY;
	/**
	 * The track info fields are filled just before showDialog(DIALOG_TRACK_INFO), read by
	 * onPrepareDialog, and saved in onSaveInstanceState so a recreated activity can redraw the
	 * dialog.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose info is being fetched; parcelled into instance state so the fetch can be
	 * resumed after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task; it is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata fetch reported an error; shouldFetchMetadata
	 * refuses that URI.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * -1 in either field means no sound request is waiting; both carry the request code and row
	 * index across the permission dialog and the settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private PlaylistLoader cacheStore;
	private boolean retainingConfig;


	/**
	 * serviceBound turns true in onServiceConnected; serviceBinding marks a bindService already
	 * issued, so onStart does not bind twice and onStop unbinds even before the connection
	 * callback arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;

	/**
	 * Feature switches that decide which rows buildContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	private AudioCacheService cacheService;



	/**
	 * Flipped on every blink tick, so the current time shows and hides in turn.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed on the main thread, so work posted here, such as
	 * showing track info dialogs, runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Connects the bound AudioService to this screen and reconciles the two playlists once a
	 * reference is available.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection () {
		@Override
		public final void onServiceConnected (ComponentName name, IBinder service) {

			// Get a reference to the AudioService
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			// The seek bar can show live position only once audioService is set, so it is
			// refreshed here.
			refreshSeekBar();
			
			// If the audio service is already paused, start blinking the time
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

			// If another activity or instance of this activity started the audio service, update our 
			// audio service with the settings and use the service's playlist in this activity.
			if (playlist != null && audioService != null) {

				// Get the service playlist if different, otherwise send our playlist to the service
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service holding a non-empty playlist is adopted only when it is the same list
				// as ours; a service with no or an empty playlist receives ours. When it holds a
				// different non-empty list nothing changes, and the broadcast receiver keeps
				// ignoring its events.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Sharing the service's own object means index and state changes made by
						// the service show up in this list without copying.
						playlist = servicePlaylist;

						// Make sure that the audio service has the correct playlist settings
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// A play request queued before the service connected starts track 0 now and is
				// consumed.
				if (pendingPlay) {
					playTrack(0);
					pendingPlay = false;
				}
			}

			// The icons follow the stored preferences, not the modes the service reports.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected (ComponentName name) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};


	private ServiceConnection cacheConnection = new ServiceConnection () {
		@Override
		public final void onServiceConnected (ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) (
					(ServiceBinder) service).service.get();
			cacheBound = true;
			// Points the cache service at this screen's cache file.
			cacheService.switchCache(CACHE_FILENAME);
		}
		@Override
		public final void onServiceDisconnected (ComponentName name) {
			cacheBound = false;
			cacheStore = null;
		}
	};


	/**
	 * While running, the timer toggles the current-time view; stop() does not restore it, so every
	 * caller that stops it also sets the view to VISIBLE.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run () {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	

	/**
	 * Listens for the two SetRingtoneService results; it is registered in onStart and unregistered
	 * in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.RINGTONE_SET".equals(action)){
			} else if ("com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}


	/**
	 * Applies the results of playlist manager requests: a loaded or expanded list replaces the
	 * current one, a missing list triggers an expansion, and errors may end the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends  BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean listWasPlaying;
			
			if ("com.fennorex.mihrajanatalfaynwsb3.Audio174397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, since afterwards the comparison
				// would be against the new list; true when the service has no playlist or plays
				// one that is the same as ours.
				listWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The stored user modes override whatever modes the loaded list carried.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist pl = Audio174397_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Hands the new list to the service with its current track carried over before
					// the adapter is given the list.
					syncServicePlaylist(playlist);

					updateList();

					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					// Only the LOADED branch saves here; for an expansion, expandPlaylist already
					// asks the manager to save after expanding.
					savePlaylist();
					
					// When the service was idle or playing this list, it is pointed at the new
					// object and restarts at position 0.
					if (listWasPlaying && playlist != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshSeekBar();

					// If the audio service is already paused, start blinking the time
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
					}
				}

			} else if ("com.fennorex.mihrajanatalfaynwsb3.Audio174397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be used, so it is rebuilt from the resource arrays.
				expandPlaylist();
				
			} else if ("com.fennorex.mihrajanatalfaynwsb3.Audio174397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				listWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist pl = Audio174397_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					updateList();

					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (listWasPlaying && playlist != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
				}
				// Runs whether or not a playlist was available, so a failed expansion does not
				// leave the spinner turning.
				stopRefreshing();
				
			} else if ("com.fennorex.mihrajanatalfaynwsb3.Audio174397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
				
			} else if ("com.fennorex.mihrajanatalfaynwsb3.Audio174397.PlaylistManager.broadcast.ERROR".equals(action)){
				// The extra names a PlaylistStatus constant; valueOf throws on any other name.
				// Only ERROR_EXPANDING has an effect, ending the spinner.
				String statusStr = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshing();
						break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	/**
	 * Reflects AudioService broadcasts in the controls, but only while the service plays this
	 * screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isPlayingCurrentPlaylist()) {
				String action = intent.getAction();
				
				if ("com.fennorex.mihrajanatalfaynwsb3.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.STATE");
					
					// The STATE extra must hold a PlaybackState name; valueOf throws on anything
					// else.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
					
					switch (state) {
						case Preparing:
							if (audioService != null) {
								setStatusText(audioService.getNowPlayingText());
							}

							// Preparing counts as playing for the buttons, so the pause button
							// shows while the track loads.
							updatePlayPauseButtons(true);

							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
							
						case Playing:
							refreshSeekBar();

							updatePlayPauseButtons(true);

							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
							break;
							
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
                                blinkTimer.start();
                            }
							break;
							
						case Stopped:
							// onStop nulls seekBar, so a Stopped broadcast can find it null and
							// looks it up again before resetting it.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");

							updatePlayPauseButtons(false);

							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								// Only clear the status text if it isn't the no_track value
								setStatusText("");
							}
							break;
							
						default:
							break;
					}

					// Rows show per-track play state, so every state change redraws the whole
					// list.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.fennorex.mihrajanatalfaynwsb3.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position is in milliseconds, the same unit as the seek bar maximum
						// set from getDuration in refreshSeekBar.
						int seekPosition = intent.getIntExtra("com.fennorex.mihrajanatalfaynwsb3.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}

				} else if ("com.fennorex.mihrajanatalfaynwsb3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String newText = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track; a non-empty text arriving while the service is
					// stopped is blanked unless no_track is already shown, so "Listening to X"
					// does not reappear after a stop.
					if (newText == null || newText.length() == 0) {
						newText = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								newText = "";
							}
						}
					}
					setStatusText(newText);

				} else if ("com.fennorex.mihrajanatalfaynwsb3.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do

				} else if ("com.fennorex.mihrajanatalfaynwsb3.broadcast.ERROR".equals(action)) {
					String errorMsg = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.ERROR_MESSAGE");
					if (errorMsg != null) {
						setStatusText(errorMsg);
					}
				}
			}
		}
	}



	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}


	/**
	 * Brings the cache records for each playlist track in line with the files on disk and with the
	 * player's state, off the main thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by whoever creates the task; doInBackground and onPostExecute read all state through
		 * it.
		 */
		Audio174397 activity;


		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Returning FALSE makes onPostExecute skip the list refresh.
			if (activity.playlist == null || activity.cacheService == null) {
				return Boolean.FALSE;
			}

			// Bring the cache records in line with the cached files and the player state
			boolean cachingEnabled = CacheSettings.isCachingEnabled();
			boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
			boolean updated = false;
			if (activity.audioService != null) {
				// When the service plays another list, each item is compared with an empty item
				// instead of the service's current track.
				boolean isPlayingList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem currentTrack = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int numTracks = activity.playlist.size();
				// The loop checks for cancellation before each track, so a cancelled task stops
				// early.
				for (int trackNum = 0; trackNum < numTracks && !isCancelled(); trackNum++) {
					AudioItem item = activity.playlist.getItem(trackNum);
					if (item != null) {
						String uri = item.uri;
						boolean isThisTrack = item.matches(currentTrack);
						if (activity.cacheService.contains(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.cached) {
								// cacheFileExists is forced to false whenever caching is disabled,
								// so in that case every cached flag in the
								// playlist is cleared. With caching on, a flag survives only if
								// the file for a non-empty URI is still on disk.
								boolean cacheFileExists = cachingEnabled && (activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists());
								if (!cacheFileExists) {
									activity.cacheService.setCached(uri, false);
									updated = true;
								}
							}

							CacheItem.Status cacheState = cacheItem.status;


							// A QUEUED item starts downloading when auto-download is on and it is
							// cacheable and not a live stream; otherwise a row still marked
							// PLAYING or STREAMING that is not the track being played is reset to
							// STOPPED.
							if (autoDownloadEnabled && cacheState == CacheItem.Status.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri, false, false);
								}

							} else if ((cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING) && (!isPlayingList || !isThisTrack)) {
								activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
								updated = true;
							}
						}

						// The playing track's status is taken from the service: STREAMING or
						// PLAYING while it plays, PAUSED when paused, untouched when stopped.
						if (isPlayingList && isThisTrack) {
							if (activity.audioService.isPlaying()) {

								if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    updated = true;
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    updated = true;
                                }

							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
								updated = true;
							}
						}
					}
				}

			} else {
				// Without a bound player only the cached flags are checked against the files.
				int numTracks = activity.playlist.size();
				for (int trackNum = 0; trackNum < numTracks && !isCancelled(); trackNum++) {
					AudioItem item = activity.playlist.getItem(trackNum);
					if (item != null) {
						String uri = item.uri;
						if (activity.cacheService.contains(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.cached) {
								boolean cacheFileExists = cachingEnabled && (activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists());
								if (!cacheFileExists) {
									activity.cacheService.setCached(uri, false);
									updated = true;
								}
							}
						}
					}
				}
			}

			// TRUE when any record changed, which makes onPostExecute redraw the list.
			return Boolean.valueOf(updated);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;

			// A cancelled task leaves the list alone even if it had changed records.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/**
	 * Builds the now-playing line for a track. Example: title "Song", artist "A", no album and
	 * year "1999" give "Song (A, 1999)"; a remote item then gets a space and its URI appended.
	 * With no title the URI alone is used. With no title and no URI, or with a null track, the
	 * text is empty. A non-empty text is passed as the argument of the listening_to string.
	 */
	private String getNowPlayingText (AudioItem currentTrack) {
		String trackStr = "";
		
		if (currentTrack != null) {
			trackStr = currentTrack.title;
			
			if (trackStr != null && trackStr.length() > 0) {
				
				String artist = currentTrack.artist;
				String album = currentTrack.album;
				String year = currentTrack.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				
				if (hasArtist || hasAlbum || hasYear) {
					trackStr += " (";
					
					if (hasArtist) {
						trackStr += artist;
						if (hasAlbum) {
							trackStr += ", " + album;
						}
						if (hasYear) {
							trackStr += ", " + year;
						}
					} else if (hasAlbum) {
						trackStr += album;
						if (hasYear) {
							trackStr += ", " + year;
						}
					} else if (hasYear) {
						trackStr += year;
					}
					
					trackStr += ")";
				}
				
				// Only the titled branch appends the URI, because the untitled branch already uses
				// the URI as the whole text.
				if (currentTrack.isRemote()) {
					if (trackStr.length() > 0) {
						trackStr += " ";
					}
					
					trackStr += currentTrack.uri;
				}
			} else {
				String uriStr = currentTrack.uri;
				if (uriStr != null && uriStr.length() > 0) {
					trackStr = currentTrack.uri;
				} else {
					trackStr = "";
				}
			}
		} else {
			trackStr = "";
		}
		
		return trackStr.length() > 0 ? getString(R.string.listening_to, trackStr) : "";
	}

	
	/**
	 * Runs the sound request at once when storage writing is granted; otherwise it asks for the
	 * permission, first through an explanation dialog when the system suggests one. The pending
	 * values are stored first because the dialog callbacks and onRequestPermissionsResult read
	 * them later.
	 */
	private void checkStoragePermission (int whichRCRequest, int position) {
		pendingRequestCode = whichRCRequest;
		pendingPosition = position;
		
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
        	
        	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        		showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
		                    // The request code passed is the pending one, so
		                    // onRequestPermissionsResult can tell ringtone, notification and alarm
		                    // apart.
		                    ActivityCompat.requestPermissions(Audio174397.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
		                    break;
		                    
						case DialogInterface.BUTTON_NEGATIVE:
		                    pendingRequestCode = -1;
		                    pendingPosition = -1;
		                    break;
		                    
		                default:
		                	pendingRequestCode = -1;
		                	pendingPosition = -1;
		                	break;
						}
        			}
        		}, new DialogInterface.OnCancelListener() {
        			@Override
        			public void onCancel(DialogInterface dialog) {
                    	pendingRequestCode = -1;
                    	pendingPosition = -1;
        			}
        		});
        		
        	} else {
        		
        		// Without a rationale the permission is requested directly, using the same code as
        		// the sound type.
        		ActivityCompat.requestPermissions(Audio174397.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, whichRCRequest);
        	}
        	
        } else {
        	// Any other code sets nothing, but it still clears the pending values.
        	switch (whichRCRequest) {
			case RC_SET_RINGTONE:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case RC_SET_NOTIFICATION:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case RC_SET_ALARM:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
				
			default:
                break;
			}
        	
            // The request was served synchronously, so nothing remains pending.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
	}
	
	
	/**
	 * Asks the playlist manager to load the saved playlist file; maxAge is in milliseconds, and
	 * the result comes back as a broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist (long maxAge) {
		Intent intent = new Intent("com.fennorex.mihrajanatalfaynwsb3.Audio174397.PlaylistManager.action.LOAD", null, this, Audio174397_PlaylistManager.class);
		intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	
	/**
	 * Called from the metadata task's callbacks; the task references are cleared first, and all
	 * dialog work is posted to the handler so it runs on the UI thread.
	 */
	void showTrackInfo (final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					
					// A missing result and the shared TrackMetadata.empty() instance both produce
					// a title-only dialog with no stream section.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						String streamTitle = metadata.getStreamTitle();
						// A non-empty stream title is shown below the item title after a blank
						// line.
						if (streamTitle.length() > 0) {
							trackTitle = item.title + newline + newline + streamTitle;
						} else {
							trackTitle = item.title;
						}
						// Builds a five-line stream block: online state, current and unique
						// listeners, peak, maximum and bitrate.
						trackShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					shouldFetchMetadata(item.uri);
				}
			});
		}
	}

	
	/**
	 * Before API 23 writing system settings needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings () {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
			
		} else {
			return true;
		}
	}


	/**
	 * Shows shuffle state by tint: primaryColor marks shuffle on, indicatorColor marks it off; the
	 * call does nothing when the button is not in the layout.
	 */
	private void updateShuffleIcon (Playlist.ShuffleMode mode) {
		
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		
		if (button != null) {
			switch (mode) {
			
			case SEQUENTIAL: // Player will advance or select track as in a standard playlist that starts at 
									// the beginning and ends at the end

				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case SHUFFLE: // Player will advance or select track randomly from the list
				
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	
	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the list
	 * and icon, persists the mode and shows msg when it is non-empty.
	 */
	private void setShuffleMode (Playlist.ShuffleMode mode, String msg) {
		
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is reshuffled only when it is not identical to the local one,
				// so a shared list is not shuffled twice.
				if (playlist ==null || !servicePlaylist.isIdentical(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateShuffleIcon(mode);

		SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				// commit writes the preference before returning.
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	
	/**
	 * Shows repeat state by icon and tint: OFF uses the plain icon with indicatorColor, ONE_TRACK
	 * the repeat-one icon with primaryColor, ALL_TRACKS the plain icon with primaryColor.
	 */
	private void updateRepeatIcon (Playlist.RepeatMode mode) {
		
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (button != null) {
			switch (mode) {
			
			case OFF: // Player will terminate after the current track ends
				
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ONE_TRACK: // Current track will repeat indefinitely
				
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeColors.resolveColor(this, R.attr.colorPrimary));
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	
	/**
	 * Applies a repeat mode to the service and the local playlist, updates the icon, persists the
	 * mode and shows msg when it is non-empty.
	 */
	private void setRepeatMode (Playlist.RepeatMode mode, String msg) {


		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}

	}

	
	/**
	 * Both buttons share one listener, so callers switch on the which argument; cancelListener
	 * covers back-press and outside-touch dismissal.
	 */
	private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}


	/**
	 * Exactly one of the play and pause buttons is visible; pause shows only when isPlaying is
	 * true and the service holds this screen's playlist.
	 */
	private void updatePlayPauseButtons (boolean isPlaying) {
		boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Refuses a null URI and the URI whose last fetch failed; for example, after an error on
	 * stream A, A is skipped while stream B is still fetched.
	 */
	private boolean shouldFetchMetadata (String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	
	/**
	 * Explains why settings access is needed; on OK it opens the system write-settings screen for
	 * this package, whose result returns through onActivityResult, and any other outcome drops the
	 * pending request.
	 */
	private void requestWriteSettings (int whichRCRequest, int position) {
		pendingRequestCode = whichRCRequest;
		pendingPosition = position;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.fennorex.mihrajanatalfaynwsb3"));
					startActivityForResult(intent, RC_SYSTEM_SETTINGS);
					break;
	                
				case DialogInterface.BUTTON_NEGATIVE:
	                pendingRequestCode = -1;
	                pendingPosition = -1;
	                break;
	                
	            default:
	            	pendingRequestCode = -1;
	            	pendingPosition = -1;
	            	break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
		    	pendingRequestCode = -1;
		    	pendingPosition = -1;
			}
		});
	}


	// Carries the current track and player state of the service's playlist over to the new playlist
	private void syncServicePlaylist (Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginUpdate();
				// When the service already holds the local playlist object, no index search is
				// needed and only the player state is copied.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// The service plays an unrelated list, so nothing is handed over.
						return;
					}

					// The service's index is trusted only while it still points at the service's
					// current item; otherwise the item is searched in the new list, first as an
					// item and then by URI. For example, a renamed file at index 4 is not found as
					// an item but is found by its URI.
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 || (!AudioItem.areSameTrack(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))) {
						// Current track index is invalid or no longer refers to the 
						// same track; need to find it by searching playlist
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {

							// If the URI is the same, it's the same file with a different name
							currentTrackIndex = newPlaylist.indexOf(currentTrack);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOf(currentTrack.uri);
							}

						} else {
							currentTrackIndex = -1;
						}
					}

					// An index that is not found, -1, leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}

				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// The new list reaches the service whenever the service holds no playlist or one that
			// matches.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}


	/**
	 * Ignores null or empty messages.
	 */
	private void showToast (String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio174397.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}


	/**
	 * Sets primaryColor and indicatorColor, then tints the controls; onCreate passes -1 and
	 * onToolbarSwatchReady passes the swatch's text color.
	 */
	private void applyColors (int toolbarTextColor) {
		// If toolbarTextColor is -1, then there's no palette and we need to get the current theme's Toolbar text color
		if (toolbarTextColor == -1) {
			int styleId = ThemeColors.resolveThemeResource(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				// With no toolbar theme, primaryColor keeps its previous value.
				this.primaryColor = ThemeColors.primaryColor(ThemeColors.themedContext(this, styleId));
			}
        
		} else {
			this.primaryColor = toolbarTextColor;
		}

		// The indicator color follows the primary color unless the toolbar theme provides one
		indicatorColor = this.primaryColor;
		int styleId = ThemeColors.resolveThemeResource(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			indicatorColor = ThemeColors.secondaryColor(ThemeColors.themedContext(this, styleId), this.primaryColor);
		}

		// Colorize the active controls using the primary color
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(this.primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.primaryColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.primaryColor);
		}
	}

	
	/**
	 * Sets a playlist row as a system sound through SetRingtoneService after checking, in order,
	 * mounted external storage, a playlist, a valid row and a non-live track. A ringtone also
	 * needs a phone, while notification and alarm sounds do not; for example, a device with phone
	 * type NONE asked for TYPE_ALARM still starts the service.
	 */
	private void setAsSound (int menuIndex, int ringtoneFlag) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(menuIndex)) {
                    item = playlist.getItem(menuIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneFlag)),
                                Toast.LENGTH_LONG
                        ).show();

                    } else if (hasPhoneService() || ringtoneFlag != RingtoneManager.TYPE_RINGTONE) {

                        Intent intent = new Intent(Audio174397.this, SetRingtoneService.class);
                        intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.RINGTONE_TYPE", ringtoneFlag);
                        startService(intent);

                    } else {
                        Toast.makeText(Audio174397.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(Audio174397.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(Audio174397.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneFlag)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

	
	/**
	 * Looks the view up lazily and skips the update when the layout has no total-time view.
	 */
	private void setTotalTime (String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}
	
	
	/**
	 * Makes a row current and asks the service to play it; nothing plays without a bound service
	 * or when the adapter has no item at that index. recyclerView must already exist, as onCreate
	 * ensures.
	 */
	private void playTrack (int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;


		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				// The play action is sent as a started-service command carrying the row index.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.TRACK_INDEX", index);

				startService(intent);
				
				// Clearing the cached view makes refreshSeekBar set the now-playing text again,
				// since it does so only while trackTitleView is null.
				trackTitleView = null;
				
				// If the binding was lost, the same intent rebinds, and onServiceConnected
				// refreshes the seek bar.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshSeekBar();
				}
			}
		}
	}
	
	
	private void setCurrentTime (String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	
	
	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName (int ringtoneFlag) {
		String typeName;
		
		switch (ringtoneFlag) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneFlag);
		}

		return typeName;
	}


	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays, save it to
	 * PLAYLIST_FILENAME, and broadcast PLAYLIST_EXPANDED, while the refresh spinner shows.
	 */
	private void expandPlaylist () {
		Intent intent = new Intent("com.fennorex.mihrajanatalfaynwsb3.Audio174397.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio174397_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = SOURCE_FOLDER + "/" + IDENTIFIER;
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.activityClassName = getClass().getName();

		// The empty expander result is published as the manager's current playlist before the
		// service starts, so the manager fills this list.
		Audio174397_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio174397_track_files);
		intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio174397_track_titles);
		intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio174397_track_descriptions);
		intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio174397_track_types);
		intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshing();
	}


	/**
	 * Stores the text even when the view is missing, so it survives into instance state.
	 */
	private void setStatusText (String statusText) {
		Audio174397.this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}
	
	
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
	 * scroll row, and starts any queued play.
	 */
	private void updateList () {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				AudioListAdapter adapter = new AudioListAdapter(this, this, this, 
						playlist, 
						R.layout.audio_list_row_audio174397
				);
				recyclerView.setAdapter(adapter);
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// The scroll row saved by savePosition is read back here, defaulting to 0.
			SharedPreferences appState = getPreferences(MODE_PRIVATE);
			if (appState != null) {
				int listIndex = appState.getInt("listIndex", 0);
				
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingPlay) {
				if (playlist != null && audioService != null) {
					boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
					// A queued play starts track 0 only when the service is stopped, or paused on
					// another list; a service already playing is left alone. pendingPlay stays set
					// until a playlist and a service are both present.
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {
						playTrack(0);
					}
					pendingPlay = false;
				}
			}
		}
	}


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Reads the stored repeat mode, defaulting to OFF; valueOf throws if the stored text is not a
     * constant name. The later fallbacks run only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode () {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);

		if (settings != null) {
			mode = Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}

	/**
	 * Same as loadRepeatMode for shuffle, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode () {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);

		if (settings != null) {
			mode = Playlist.ShuffleMode.valueOf(settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	
	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, together with the
	 * playlist's player state and current index.
	 */
	private void savePosition () {
		if (layoutManager != null) {
			int firstVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleRow == RecyclerView.NO_POSITION) {
				firstVisibleRow = 0;
			}
		
			SharedPreferences appState = getPreferences(MODE_PRIVATE);
			if (appState != null) {
				SharedPreferences.Editor editor = appState.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleRow);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	// Returns true if the current playlist is what currently being played or paused on the audio service
	private boolean isPlayingCurrentPlaylist () {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}


	/**
	 * Treats a missing TelephonyManager as a phone, so only a device that reports PHONE_TYPE_NONE
	 * is refused ringtones.
	 */
	private boolean hasPhoneService () {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	/**
	 * Shows an indeterminate progress view in the refresh item, or defers it through
	 * progressPending until onCreateOptionsMenu creates the item.
	 */
	private void startRefreshing () {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}


	/**
	 * Also clears any deferred request so a later menu build does not start the spinner.
	 */
	private void stopRefreshing () {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressPending = false;
	}

	
	/**
	 * Syncs the seek bar with the service: it is enabled only for this screen's playlist, its
	 * maximum is the track duration in milliseconds, and a position or duration of -1 shows as
	 * 0:00. The view is looked up again on every call because onStop nulls it.
	 */
	private void refreshSeekBar () {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// After playTrack or onStop clears the title view, this is where the
					// now-playing text gets set again.
					if (trackTitleView == null) {
						setStatusText(audioService.getNowPlayingText());
					}
					int positionMillisec = audioService.getPosition();
					if (positionMillisec != -1) {
						seekBar.setProgress(positionMillisec);
						setCurrentTime(TimeFormatter.format(positionMillisec));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTimeMillisec = audioService.getDuration();
					if (totalTimeMillisec != -1) {
						setTotalTime(TimeFormatter.format(totalTimeMillisec));
					} else {
						setTotalTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						// Starts the once-per-second progress loop while the track plays.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on every refresh; drags seek the service only while it
				// holds this playlist, but the time label always follows.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
			}
		}
	}


	/**
	 * Publishes the current playlist to the manager and asks it to write PLAYLIST_FILENAME.
	 */
	private void savePlaylist () {
		Intent intent = new Intent("com.fennorex.mihrajanatalfaynwsb3.Audio174397.PlaylistManager.action.SAVE", null, this, Audio174397_PlaylistManager.class);
		intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio174397_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * After the write-settings screen, the stored sound request continues to the storage check if
	 * access was granted, and is dropped if not; the result code is not used because
	 * canWriteSettings is asked directly.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_SYSTEM_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					checkStoragePermission (pendingRequestCode, pendingPosition);
				}

			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}



	
	/**
	 * Handles the control buttons: play, pause and stop go to the service as commands, prev and
	 * next either control the service or just move the selection, and the indicators cycle the
	 * modes.
	 */
	@Override
	public void onClick (View view) {
		if (view != null) {
			int viewId = view.getId();
			
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Make sure that the audio service has the correct playlist settings
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the playlist's current row, or row 0 when there is no playlist.
					intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.TRACK_INDEX", (this.playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.PLAYER_TYPE", 0);

					startService(intent);
				}

			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				
			} else if (viewId == R.id.prev) {
				
				// While the service plays this list it rewinds or skips; otherwise only the
				// selected row moves and the list redraws.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				
			} else if (viewId == R.id.next) {
				
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio174397.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
				
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}



	/**
	 * Context items carry the row index as their item id and the action as their group id, both
	 * set in buildContextMenu.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item) {
	
		boolean handled = false;
		int listIndex = item.getItemId();
		
		if (listIndex != -1) {
			switch (item.getGroupId()) {

			case RINGTONE:
				if (ringtoneEnabled) {
					// Write-settings access is checked before storage permission; without it the
					// request waits for the settings screen.
					if (canWriteSettings()) {
						checkStoragePermission(RC_SET_RINGTONE, listIndex);
					} else {
						requestWriteSettings(RC_SET_RINGTONE, listIndex);
					}
				}
				break;
				
			case NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(RC_SET_NOTIFICATION, listIndex);
					} else {
						requestWriteSettings(RC_SET_NOTIFICATION, listIndex);
					}
				}
				break;
				
			case ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(RC_SET_ALARM, listIndex);
					} else {
						requestWriteSettings(RC_SET_ALARM, listIndex);
					}
				}
				break;
				
			case SHARE:
				if (shareEnabled) {
					String shareStr;
					Intent shareIntent;
					if (playlist != null) {
						AudioItem newTrack = playlist.getItem(listIndex);
						if (newTrack != null) {
							shareStr = getNowPlayingText(newTrack);

							// With nothing to describe, the share text names the app instead.
							shareStr = shareStr.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppLabel(this, themeRes)) : shareStr;

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");

							shareIntent.putExtra(Intent.EXTRA_TEXT, shareStr);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
				
			case INFO:
				if (playlist != null) {
					AudioItem newTrack = playlist.getItem(listIndex);

					if (newTrack != null) {
						newTrack.type.isLiveStream();
						trackInfoItem = newTrack;

						// Opening the progress dialog leads onPrepareDialog to start the fetch for
						// trackInfoItem.
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
				
			case DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem newTrack = playlist.getItem(listIndex);
					if (newTrack != null) {
						// Only cacheable, non-live tracks are downloaded; a bound cache service is
						// called directly, otherwise a DOWNLOAD command is started. This entry
						// sets autoplay to true, DOWNLOAD sets it to false.
						if (newTrack.isCacheable() && !newTrack.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(newTrack.uri, false, true);
							} else {
								Intent downloadIntent = new Intent("com.fennorex.mihrajanatalfaynwsb3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FROM_URI", newTrack.uri);
								downloadIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
				
			case DOWNLOAD:
				if (playlist != null) {
					AudioItem newTrack = playlist.getItem(listIndex);
					if (newTrack != null) {
						if (newTrack.isCacheable() && !newTrack.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(newTrack.uri, false, false);
							} else {
								Intent downloadIntent = new Intent("com.fennorex.mihrajanatalfaynwsb3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FROM_URI", newTrack.uri);
								downloadIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
				
			case CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem newTrack = playlist.getItem(listIndex);
					if (newTrack != null) {
						// Cancelling needs a bound cache service; without one the request is
						// dropped.
						cacheService.cancelDownload(newTrack.uri);
					}
				}
				break;
				
			case DELETE:
				if (playlist != null) {
					AudioItem newTrack = playlist.getItem(listIndex);
					if (newTrack != null) {
						if (cacheService != null) {
							cacheService.deleteItem(newTrack.uri);
						} else {
							Intent delIntent = new Intent("com.fennorex.mihrajanatalfaynwsb3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							delIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FROM_URI", newTrack.uri);
							startService(delIntent);
						}
					}
				}
				break;
				
			case PLAY:
				playTrack(listIndex);
				break;
				
			case PLAY_NOW:
				playTrack(listIndex);
				break;
				
			case PAUSE:
				if (audioService != null && playlist != null) {
					boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
					if (isPlayingList && playlist.isCurrentIndex(listIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
				
			case STOP:
				if (audioService != null && playlist != null) {
					boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
					if (isPlayingList && playlist.isCurrentIndex(listIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
				
			case RESTART:
				if (audioService != null && playlist != null) {
					// On the playing row, RESTART seeks the service to 0 and resets the cached
					// position; on any other row it only resets the cached position, which needs
					// the cache service. With neither service, nothing changes and the list is not
					// redrawn.
					boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
					boolean changed;
					if (isPlayingList && playlist.isCurrentIndex(listIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(listIndex), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setPosition(playlist.getUri(listIndex), 0);
						changed = true;
					} else {
						changed = false;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			default:
				// An unknown group returns super's answer directly, skipping handled = true.
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}


	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}


	@Override
	protected boolean isDetailActivity () {
		return false;
	}
	
	
	/**
	 * Builds the controls, wires the list, restores dialog and status state, then gets a playlist:
	 * loading or expanding through the manager when the track set is expandable, or building it
	 * locally from the resource arrays.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio174397_activity_title);

		// Inflate the audio controls layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Initialize the RecyclerView list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, since the view is used without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore any saved instance state
		boolean hasStoredTrackInfo = false;
		if (themeRes == -1) {
			themeRes = AppUtils.getThemeRes(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);

			AudioItem newItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (newItem != null) {
				trackInfoItem = newItem;
				hasStoredTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}


		pendingPlay = false;

		// When the manager is already loading or expanding, no new request is made; the flags are
		// restored and the spinner shown, and the result arrives through the receiver.
		if (!Audio174397_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio174397_track_types, R.array.Audio174397_track_files);
			if (playlistExpandable) {
				// The maximum age is one day. A track-info dialog that is showing
				// or being restored passes 0 instead.
				needRefreshAction = true;

				// Load the playlist through the playlist manager service
				loadPlaylist(showingTrackInfo || hasStoredTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);

			} else {

				// Create the playlist from local track metadata
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = SOURCE_FOLDER + "/" + IDENTIFIER;
				Playlist.PlaylistExpander filledExpander =
						expander.withResources(this, R.array.Audio174397_track_files, R.array.Audio174397_track_titles, R.array.Audio174397_track_descriptions, R.array.Audio174397_track_types);
				filledExpander.type = Playlist.PlaylistType.AUTOMATIC;
				filledExpander.shuffleMode = loadShuffleMode();
				filledExpander.repeatMode = loadRepeatMode();
				filledExpander.activityClassName = getClass().getName();

				playlist = filledExpander.build();
				updateList();
			}
		} else {
			if (savedInstanceState == null) {
				// A fresh start sets both flags from the resource arrays; a recreated one keeps
				// the values restored from the bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio174397_track_types, R.array.Audio174397_track_files);
			}
			if (Audio174397_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}


		// Set the volume controls stream type to music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);


		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);



		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyColors to take colors from the toolbar theme until a swatch arrives.
		applyColors(-1);
	}


	/**
	 * Creates the progress dialog, whose cancel stops the running fetch, and the info dialog,
	 * whose OK or cancel clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog (int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog pDialog = new ProgressDialog(this);
			dialog = pDialog;
			pDialog.setMessage(getString(R.string.getting_track_info));
			pDialog.setIndeterminate(true);
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});
			break;
			
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(Audio174397.this);
			// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads its
			// scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(Audio174397.this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
			
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		
		return dialog;
	}


	/**
	 * Adds the share action when enabled, and keeps the refresh item only for expandable
	 * playlists, replaying a spinner request that was deferred.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
        }

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to the base class's overload that takes the inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	/**
	 * Cancels any running track-info task, stops the blink timer and drops the service reference.
	 * The binding itself was already released in onStop.
	 */
	@Override
	protected void onDestroy () {
		super.onDestroy();
		
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}


	/**
	 * Share builds text from the service's now-playing text plus a remote URI, or from the
	 * selected row when nothing is loaded, and falls back to the app label; refresh saves the
	 * scroll row before expanding again.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share:
				String shareStr = "";

				if (audioService != null && audioService.hasTrack()) {
					// Music is playing, so construct a share text string using the track title and description
					String titleStr = audioService.getNowPlayingText();

					// The no_track placeholder is not shared as a title.
					if (titleStr != null && titleStr.length() > 0 && !titleStr.equals(getString(R.string.no_track))) {
						shareStr = getString(R.string.listening_to, titleStr);
					}

					AudioItem dataSource = audioService.getCurrentItem();
					if (dataSource != null && dataSource.isRemote()) {
						if (shareStr.length() > 0) {
							shareStr += " ";
						}
						shareStr += dataSource.uri;
					}

				} else {
					// No music playing yet, so construct a share text string that describes what 
					// would be played using the currently-selected track
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentTrack = playlist.getCurrentItem();

						shareStr = getNowPlayingText(currentTrack);
					}
				}

				shareStr = shareStr.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppLabel(this, themeRes)) : shareStr;

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareStr);

				startActivity(shareIntent);

				handled = true;
				break;
				

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
				

			case R.id.refresh:
				// Save the list position
				savePosition();

				// Reload the playlist
				expandPlaylist();
				handled = true;
				break;
				

			// handled stays false for the shuffle items, so they also reach the superclass.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

		// Unhandled items go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}


	/**
	 * Saves the scroll row and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause () {
		super.onPause();

		savePosition();
		
		retainingConfig = false;
	}


	/**
	 * Fills the info dialog from the track fields, hiding each optional section whose text is null
	 * or empty; for the progress dialog, it starts the info fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog (int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		
		if (dialogId == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {

				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackTitle != null && trackTitle.length() > 0) {
						titleText.setText(trackTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View itemLine = trackInfoView.findViewById(R.id.artist_line);
				TextView itemText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackArtist != null && trackArtist.length() > 0) {

					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (itemLine != null) {
						itemLine.setVisibility(View.VISIBLE);
					}
					if (itemText != null) {
						itemText.setText(trackArtist);
						itemText.setVisibility(View.VISIBLE);
					}

				} else {

					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (itemLine != null) {
						itemLine.setVisibility(View.GONE);
					}
					if (itemText != null) {
						itemText.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				itemLine = trackInfoView.findViewById(R.id.album_line);
				itemText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackAlbum != null && trackAlbum.length() > 0) {

					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (itemLine != null) {
						itemLine.setVisibility(View.VISIBLE);
					}
					if (itemText != null) {
						itemText.setText(trackAlbum);
						itemText.setVisibility(View.VISIBLE);
					}

				} else {

					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (itemLine != null) {
						itemLine.setVisibility(View.GONE);
					}
					if (itemText != null) {
						itemText.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				itemLine = trackInfoView.findViewById(R.id.year_line);
				itemText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackYear != null && trackYear.length() > 0) {

					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (itemLine != null) {
						itemLine.setVisibility(View.VISIBLE);
					}
					if (itemText != null) {
						itemText.setText(trackYear);
						itemText.setVisibility(View.VISIBLE);
					}

				} else {

					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (itemLine != null) {
						itemLine.setVisibility(View.GONE);
					}
					if (itemText != null) {
						itemText.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				itemLine = trackInfoView.findViewById(R.id.shoutcast_line);
				itemText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackShoutcast != null && trackShoutcast.length() > 0) {

					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (itemLine != null) {
						itemLine.setVisibility(View.VISIBLE);
					}
					if (itemText != null) {
						itemText.setText(trackShoutcast);
						itemText.setVisibility(View.VISIBLE);
					}

				} else {

					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (itemLine != null) {
						itemLine.setVisibility(View.GONE);
					}
					if (itemText != null) {
						itemText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackDescription != null && trackDescription.length() > 0) {

					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the restored scroll position applies after the dialog has
							// laid out its content.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}

				} else {
					
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}

		} else if (dialogId == DIALOG_TRACK_INFO_PROGRESS) {
			
			// Live streams fetch stream metadata, unless their URI failed before; other tracks
			// read tags from a bundled asset or a remote file.
			final AudioItem item = trackInfoItem;

			if (item != null) {
				if (item.type.isLiveStream()) {

					if (shouldFetchMetadata(item.uri)) {
						trackInfoItem = item;
						MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.PlaylistListener() {
							@Override
							public void onMetadataLoaded(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}

							@Override
							public void onError(String html, int code) {
								lastBadHtml = item.uri;
								showTrackInfo(item, TrackMetadata.empty());
							}
						});
						trackInfoTask = metadataTask;
						metadataTask.execute(item.uri);
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}

				} else {
					trackInfoItem = item;
					TrackInfoListener infoListener = new TrackInfoListener() {
						@Override
						public void onTrackInfoReceived(TrackInfo info) {
							if (info != null) {
								// Non-null info updates the dialog directly, while null info posts
								// the same title-only dialog through the handler.
								if (handler != null) {

									removeDialog(DIALOG_TRACK_INFO_PROGRESS);

									trackTitle = item.title;
									trackArtist = info.artist != null ? info.artist : "";
									trackAlbum = info.album != null ? info.album : "";
									trackYear = info.year != null ? info.year : "";
									trackShoutcast = "";
									trackDescription = item.description;
									showingTrackInfo = true;

									showDialog(DIALOG_TRACK_INFO);
								}

							} else {
								// Show the track info dialog without the extra metadata
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {

											removeDialog(DIALOG_TRACK_INFO_PROGRESS);

											trackTitle = item.title;
											trackArtist = "";
											trackAlbum = "";
											trackYear = "";
											trackShoutcast = "";
											trackDescription = item.description;
											showingTrackInfo = true;

											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						}
					};

					// Asset paths are prefixed by the playlist folder when it is non-empty; for
					// example, folder "music" and uri "a.mp3" open "music/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
						trackInfoTask = assetInfoTask;

						AssetFileDescriptor afd = null;
						try {
							String trackPath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								trackPath = folder + "/" + trackPath;
							}

							afd = getAssets().openFd(trackPath);
							assetInfoTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							// Show the track info dialog without the extra metadata
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {

										removeDialog(DIALOG_TRACK_INFO_PROGRESS);

										trackTitle = item.title;
										trackArtist = "";
										trackAlbum = "";
										trackYear = "";
										trackShoutcast = "";
										trackDescription = item.description;
										showingTrackInfo = true;

										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						RemoteInfoTask uriInfoTask = new RemoteInfoTask(infoListener);
						trackInfoTask = uriInfoTask;
						uriInfoTask.execute(item.uri);
					}
				}

			} else {
				// With no item the progress dialog is just removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
			}
		}
	}


	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {

		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				int menuItemId;
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				} else {
					menuItemId = R.id.shuffle_mode_on;
				}
				MenuItem checkItem = submenu.findItem(menuItemId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				int menuItemId;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					menuItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkItem = submenu.findItem(menuItemId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Continues the stored sound request when the first permission result is a grant; pending
	 * values are cleared for every request code.
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {

		case RC_SET_RINGTONE:
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    	setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
		    }
		    break;
		    
		case RC_SET_NOTIFICATION:
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    	setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
		    }
		    break;
		    
		case RC_SET_ALARM:
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    	setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
		    }
		    break;
		    
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	
	/**
	 * When returning to the screen, an expandable playlist is expanded again if its last status
	 * was EXPANDED, or reloaded with a one-day maximum age if it was SAVED.
	 */
	@Override
	protected void onRestart () {
		super.onRestart();

		if (playlistExpandable) {
			// Check the playlist status to determine how to proceed
			AdManager.refresh();
			PlaylistStatus plsStatus = Audio174397_PlaylistManager.readStatus(this);
			if (plsStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (plsStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}


	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected void onResume () {
		super.onResume();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		
		// Marks a configuration-change teardown; onPause resets the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Saves the info dialog state, including its current scroll offset, and the spinner, refresh
	 * and status flags that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
		}

		// onCreate reads this back under the same key.
		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
	}


	/**
	 * Binds the AudioService unless a binding exists or is pending, and registers each receiver
	 * once, since onStop clears the references.
	 */
	@Override
	protected void onStart () {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.fennorex.mihrajanatalfaynwsb3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.PLAYER_TYPE", 0);

			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.fennorex.mihrajanatalfaynwsb3.broadcast.STATE_CHANGED");
			filter.addAction("com.fennorex.mihrajanatalfaynwsb3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fennorex.mihrajanatalfaynwsb3.broadcast.POSITION_CHANGED");
			filter.addAction("com.fennorex.mihrajanatalfaynwsb3.broadcast.TRACK_CHANGED");
			filter.addAction("com.fennorex.mihrajanatalfaynwsb3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Register for broadcasts indicating that a playlist load or expand was successful
			IntentFilter filter;
			filter = new IntentFilter("com.fennorex.mihrajanatalfaynwsb3.Audio174397.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fennorex.mihrajanatalfaynwsb3.Audio174397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fennorex.mihrajanatalfaynwsb3.Audio174397.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fennorex.mihrajanatalfaynwsb3.Audio174397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fennorex.mihrajanatalfaynwsb3.Audio174397.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Update the seekbar if music is already playing
		refreshSeekBar();
	}
	
	
	/**
	 * Saves the playlist unless the manager is busy, cancels cache sync, unbinds the service,
	 * unregisters the receivers and drops cached views so later calls look them up again.
	 */
	@Override
	protected void onStop () {
		super.onStop();
		

		if (playlistExpandable) {
			if (!Audio174397_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSync != null) {
			cacheSync.cancel(true);
			cacheSync = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshing();
	}
	
	
	@Override
	protected void onUserLeaveHint() {
    }

    /**
     * A color of -1 means no swatch, so only the text color is applied.
     */
    @Override
    protected void onToolbarSwatchReady (int color, int textColor) {
        if (color != -1) {
            // Recolor the controls area using the swatch color
            swatchColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyColors(textColor);
    }


	@Override
	protected void setContentView () {
		setContentView(R.layout.audio_main);
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Updates position and time once per second and reschedules itself while the service plays; it
	 * stops when playback pauses or stops, and refreshSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int positionMillisec = audioService.getPosition();
					
					if (positionMillisec != -1) {
						seekBar.setProgress(positionMillisec);
						setCurrentTime(TimeFormatter.format(positionMillisec));

					} else {
						seekBar.setProgress(positionMillisec);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    /**
     * Negative indices are ignored; any other index plays that row.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Adds entries for a valid row, with the row index as each item id; the info entry needs a
     * non-null item and the ringtone entry needs a phone.
     */
    @Override
    public void buildContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Add extra info feature to the context menu
                menu.add(INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add ringtone and share features to the context menu, if enabled
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

}
