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

import com.fennorex.mihrajanatalfaynwsb3.AudioService.PlaybackState;
import com.fennorex.mihrajanatalfaynwsb3.Playlist.AdvanceMode;
import com.fennorex.mihrajanatalfaynwsb3.Playlist.PlaylistType;
import com.fennorex.mihrajanatalfaynwsb3.Playlist.RepeatMode;
import com.fennorex.mihrajanatalfaynwsb3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control strip buttons and as the adapter's item click listener
 * and row menu builder, so row taps and context menus come back to onItemClick and
 * buildContextMenu; refreshTrackList passes this activity to the adapter for those roles.
 */
public class Audio174396 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.RowMenuBuilder {

	/**
	 * Group ids name the context menu action, while the item id carries the row index, so
	 * onContextItemSelected reads both from one MenuItem. The ringtone, notification and alarm ids
	 * are also stored in pendingPermissionRequest and sent as permission request codes, so
	 * onRequestPermissionsResult switches on the same three values.
	 */
	private static final int CONTEXTMENU_GROUP_SET_RINGTONE = 1;
	private static final int CONTEXTMENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXTMENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int CONTEXTMENU_GROUP_SHARE = 4;
	private static final int CONTEXTMENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXTMENU_GROUP_CACHE_QUEUE = 11;
	private static final int CONTEXTMENU_GROUP_CACHE_DOWNLOAD = 12;
	private static final int CONTEXTMENU_GROUP_CACHE_CANCEL = 13;
	private static final int CONTEXTMENU_GROUP_PLAY = 14;
	private static final int CONTEXTMENU_GROUP_PLAY_WHEN_CACHED = 15;
	private static final int CONTEXTMENU_GROUP_PAUSE = 16;
	private static final int CONTEXTMENU_GROUP_STOP = 17;
	private static final int CONTEXTMENU_GROUP_RESET = 18;
	private static final int CONTEXTMENU_GROUP_CACHE_DELETE = 19;
	/**
	 * Managed dialog ids for showDialog and removeDialog: onCreateDialog builds each dialog once
	 * and onPrepareDialog refreshes it every time it is shown, including when the activity
	 * restores it after recreation.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to continue a
	 * waiting set-as-sound request.
	 */
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
	private static boolean firstLaunch = true;
	/**
	 * Shared by all instances; isParentReachable asks it, with the "material" argument, whether
	 * the parent activity can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It outlives the title view, is saved in instance state
	 * and restored in onCreate, and is compared with the no_track string to decide whether a stop
	 * should blank the title.
	 */
	private String statusText;
	/**
	 * Assigned only by audioConnection when the service binds and cleared in onDestroy; it stays
	 * null until the first connection, which is why most paths test it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Assigned by cacheConnection; hasCachedFile needs it, and the cache context actions call it
	 * directly when present and fall back to intents to AudioCacheService otherwise.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, filled by fillTrackInfo and written to and read from the
	 * instance state bundle, so a dialog open before a rotation is rebuilt with the same text and
	 * scroll offset without fetching again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose information is being fetched while the progress dialog is up. showTrackInfo
	 * clears it; while it is non-null it is saved as a parcelable, so the fetch starts again after
	 * recreation.
	 */
	AudioItem pendingTrack;
	/**
	 * The running fetch task; cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared when its result reaches showTrackInfo.
	 */
	TrackInfoTask infoTask;
	/**
	 * URL of the last live stream whose metadata fetch produced null. It is written from the fetch
	 * callback, hence volatile; onPrepareDialog skips the network fetch for that same URL and
	 * opens the dialog with empty metadata instead.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, the first row is played once both the playlist and the service are available;
	 * onServiceConnected and refreshTrackList each clear it after acting on it.
	 */
	private boolean pendingPlayback;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that startRefreshAnimation was called before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner then. It is carried across recreation in instance
	 * state.
	 */
	private boolean progressStartPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable, and saved in instance state.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader cacheStore;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int themeRes = -1;
	/**
	 * -1 in both fields means no set-as-sound request is waiting. Together they carry the chosen
	 * action and row across the explanation dialog, the system settings screen and the permission
	 * callback, and the paths that end a request reset both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tints for active controls and for indicators that are off; these starting values are
	 * replaced by applyToolbarColors, which onCreate calls last and onToolbarSwatchReady calls
	 * again.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
	 * as bindService is called. onStart checks both so it does not bind twice while a connection
	 * is still pending, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Flipped on every blink tick, so the current time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * Connection to the playback service. On connect it reconciles playlists: if the service
	 * already holds a non-empty playlist that isSameAs accepts, the activity adopts that instance,
	 * so its current index and player state are the ones playing; if the service has none or an
	 * empty one, it receives the activity's. A service holding a different non-empty playlist
	 * keeps it, and isPlaybackActive then stays false.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is a ServiceBinder whose service field is dereferenced with get() to
			// reach the AudioService instance.
			Audio174396.this.audioService = (AudioService) ((ServiceBinder) service).service.get();
			Audio174396.this.serviceBound = true;
			Audio174396.this.updateSeekBar();
			// A service that is already paused when the activity binds starts the blinking time at
			// once, as a Paused broadcast would.
			if (Audio174396.this.audioService.getPlaybackState() == PlaybackState.Paused) {
				Audio174396.this.startBlink();
			}

			if (Audio174396.this.playlist != null && Audio174396.this.audioService != null) {
				Playlist updatedPlaylist = Audio174396.this.audioService.getPlaylist();
				if (updatedPlaylist != null && updatedPlaylist.size() != 0) {
					if (Audio174396.this.playlist.isSameAs(updatedPlaylist)) {
						Audio174396.this.playlist = updatedPlaylist;
						// Both branches zero startPosition and turn off auto-resume before any
						// play request is sent from this activity.
						Audio174396.this.audioService.startPosition = 0;
						Audio174396.this.audioService.setAutoResume(false);
						AudioListAdapter playlistAdapter = (AudioListAdapter) Audio174396.this.recyclerView
							.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(updatedPlaylist);
						}
					}
				} else {
					Audio174396.this.audioService.setPlaylist(Audio174396.this.playlist);
					Audio174396.this.audioService.startPosition = 0;
					Audio174396.this.audioService.setAutoResume(false);
				}

				// playTrackAt(0) needs audioService, which is now set, so a playback requested
				// before binding is carried out here.
				if (Audio174396.this.pendingPlayback) {
					Audio174396.this.playTrackAt(0);
					Audio174396.this.pendingPlayback = false;
				}
			}

			// The indicators come from shared preferences, so they show the stored modes even when
			// no playlist was reconciled above.
			Audio174396.this.updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag changes here; playTrackAt reads it to decide whether to bind
			// again.
			Audio174396.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Audio174396.this.cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			Audio174396.this.cacheBound = true;
			// The cache service is switched to this activity's own data file as soon as it
			// connects, before any cache call from here reaches it.
			Audio174396.this.cacheService.switchCache("Audio174396_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Losing the cache service also drops cacheStore.
			Audio174396.this.cacheBound = false;
			Audio174396.this.cacheStore = null;
		}
	};

	/**
	 * Each tick sets the time visible or invisible from the flag and then flips it; since
	 * blinkVisible starts false, the first tick hides the time. Ticks do nothing until
	 * currentTimeView has been looked up, and stopBlink makes the time visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (Audio174396.this.currentTimeView != null) {
				if (Audio174396.this.blinkVisible) {
					Audio174396.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio174396.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				Audio174396.this.blinkVisible = !Audio174396.this.blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second and reposts itself through the seek bar only while
	 * the service reports isPlaying, so the loop ends by itself on pause or stop and updateSeekBar
	 * restarts it. A position of -1 is passed to the bar unchanged while the time text shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (Audio174396.this.audioService != null) {
				if (Audio174396.this.seekBar != null) {
					int position = Audio174396.this.audioService.getPosition();
					if (position != -1) {
						Audio174396.this.seekBar.setProgress(position);
						Audio174396.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Audio174396.this.seekBar.setProgress(position);
						Audio174396.this.setCurrentTimeText("0:00");
					}

					if (Audio174396.this.audioService.isPlaying()) {
						Audio174396.this.seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text. For example, title "Intro", album "Live" and artist "Duo" give "Intro
	 * (Live, Duo)", and a title with no other fields stays "Intro". With no title, the URL alone
	 * is used. A non-empty result is wrapped in the listening_to string; with no title and no URL
	 * it is empty, so the caller falls back to the app label.
	 */
	private String describeTrack(AudioItem item) {
		String itemTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String itemAlbum = item.album;
				String itemArtist = item.artist;
				String itemYear = item.year;
				boolean albumValid = itemAlbum != null && itemAlbum.length() > 0;
				boolean artistValid = itemArtist != null && itemArtist.length() > 0;
				boolean yearValid = itemYear != null && itemYear.length() > 0;
				// The comma goes only before the second and third present fields; for example
				// title "Intro" with only artist "Duo" gives "Intro (Duo)".
				if (albumValid || artistValid || yearValid) {
					itemTitle = title + " (";
					if (albumValid) {
						itemTitle += itemAlbum;
						if (artistValid) itemTitle += ", " + itemArtist;
						if (yearValid) itemTitle += ", " + itemYear;
					} else if (artistValid) {
						itemTitle += itemArtist;
						if (yearValid) itemTitle += ", " + itemYear;
					} else if (yearValid) {
						itemTitle += itemYear;
					}

					itemTitle += ")";
				} else itemTitle = title;

				// A remote item also gets its URI appended after a space, so the shared text
				// carries the address of the stream or file; local items do not.
				if (item.isRemote()) {
					if (itemTitle.length() > 0) itemTitle += " ";

					itemTitle += item.uri;
				}
			} else {
				// Without a title the URI is used as is, whether the item is remote or not.
				String itemUrl = item.uri;
				itemTitle = itemUrl != null && itemUrl.length() > 0 ? item.uri : "";
			}
		}

		return itemTitle.length() > 0 ? getString(R.string.listening_to, itemTitle) : "";
	}

	/**
	 * The request is stored first because the dialog callbacks and onRequestPermissionsResult read
	 * it back later. If write-storage permission is missing, the user is either shown an
	 * explanation or asked at once; if it is already granted, the sound is set immediately and the
	 * pending state cleared.
	 */
	private void requestStoragePermission(int type, int trackIndex) {
		this.pendingPermissionRequest = type;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// shouldShowRequestPermissionRationale is true after an earlier refusal, so in that
			// case the explanation dialog comes between the menu choice and the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							// Declining discards the pending request.
							case DialogInterface.BUTTON_NEGATIVE: {
								Audio174396.this.pendingPermissionRequest = -1;
								Audio174396.this.pendingTrackIndex = -1;
								return;
							}
							// The permission request reuses the pending type as its request code,
							// so onRequestPermissionsResult can tell the sound types apart.
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat
									.requestPermissions(
										Audio174396.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Audio174396.this.pendingPermissionRequest);
								return;
							}
							// Any other button value is handled like Cancel.
							default: {
								Audio174396.this.pendingPermissionRequest = -1;
								Audio174396.this.pendingTrackIndex = -1;
							}
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Dismissing the dialog without a button, for example with Back, drops
							// the request as well.
							Audio174396.this.pendingPermissionRequest = -1;
							Audio174396.this.pendingTrackIndex = -1;
						}
					});
			} else {
				// The type doubles as the request code here too; the row index is read back from
				// pendingTrackIndex in the callback.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Granted already: a type other than the three sound groups matches no case and only
			// clears the pending state.
			switch (type) {
			case CONTEXTMENU_GROUP_SET_RINGTONE: {
				this.setAsSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case CONTEXTMENU_GROUP_SET_NOTIFICATION_SOUND: {
				this.setAsSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case CONTEXTMENU_GROUP_SET_ALARM_SOUND: {
				this.setAsSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
			}
			}

			this.pendingPermissionRequest = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist with maxAgeMillis as its
	 * age limit. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver, and the latter triggers expandPlaylist. onCreate passes 24 × 60 ×
	 * 60 × 1000 = 86,400,000 ms, or 0 while restoring the track info dialog; onRestart passes
	 * DAY_IN_MILLIS.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.fennorex.mihrajanatalfaynwsb3.Audio174396.PlaylistManager.action.LOAD",
			null, this, Audio174396_PlaylistManager.class);
		intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME",
			"Audio174396_playlist.json");
		intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * With metadata, a non-empty stream title is added after two line separators, so track "Radio"
	 * with stream title "Song" shows "Radio", a blank line, then "Song". The status block has five
	 * lines: online or offline, current and unique listeners, peak, maximum and bitrate; any
	 * non-zero online value reads as online.
	 */
	private void fillTrackInfo(AudioItem track, TrackMetadata metadata) {
		// Empty metadata is tested by reference, so only the exact instance returned by
		// empty() counts as empty.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String nl = System.getProperty("line.separator");
			if (metadata.getStreamTitle().length() > 0) {
				trackInfoTitle = track.title + nl + nl + metadata.getStreamTitle();
			} else {
				trackInfoTitle = track.title;
			}

			trackInfoShoutcast = (metadata.online != 0 ? this.getString(
				R.string.metadata_status_online) : this.getString(
				R.string.metadata_status_offline)) + nl + this
				.getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners) + nl + this
				.getString(R.string.metadata_peak_listeners,
					metadata.peakListeners) + nl + this
				.getString(R.string.metadata_max_listeners, metadata.maxListeners)
				+ nl + this.getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			// Without usable metadata the status block is set empty, which makes onPrepareDialog
			// hide that section.
			trackInfoTitle = track.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year come from the track. onPrepareDialog hides each one that is
		// null or empty.
		trackInfoArtist = track.artist;
		trackInfoAlbum = track.album;
		trackInfoYear = track.year;
		trackInfoDescription = track.description;
	}

	/**
	 * Called from the fetch callbacks. infoTask and pendingTrack are cleared at once, so a later
	 * save no longer records a pending fetch; the dialog work is posted to the handler, which was
	 * created with the activity and so runs on its thread.
	 */
	void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {
		infoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The order matters: the progress dialog is removed and the fields filled
					// before showingTrackInfo is set and showDialog runs, because onPrepareDialog
					// fills the view only while that flag is true. The scroll offset is reset so a
					// new track starts at the top.
					Audio174396.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					Audio174396.this.fillTrackInfo(track, metadata);
					Audio174396.this.trackInfoScrollY = 0;
					Audio174396.this.showingTrackInfo = true;
					Audio174396.this.showDialog(DIALOG_TRACK_INFO);
					Audio174396.this.isNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the drawable already set and only switches to activeColor; SEQUENTIAL and any
	 * other mode set the shuffle icon again with inactiveColor.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The activity's playlist is shuffled when the mode is SHUFFLE; the service's playlist is
	 * shuffled separately only when isIdentical does not match it to the activity's, so one list
	 * held by both is shuffled once. The list is then redrawn, the indicator retinted and the mode
	 * stored as PLAYLIST_MODE for getShuffleMode. A null or empty message, as from the options
	 * menu, shows no toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE
				&& (this.playlist == null || !servicePlaylist.isIdentical(this.playlist))) {
				servicePlaylist.shuffle();
			}
		}

		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		this.updateShuffleIndicator(mode);
		// Same preference file as REPEAT_MODE; commit writes the value to disk before returning.
		SharedPreferences preferences = this.getSharedPreferences("com.fennorex.mihrajanatalfaynwsb3.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * ONE_TRACK is the only mode with the repeat-one icon; ONE_TRACK and ALL_TRACKS end up tinted
	 * with activeColor, OFF and any other mode with inactiveColor.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeColors.resolveColor(this, R.attr.colorPrimary));
				repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service first so the current playback follows it, then to the
	 * activity's playlist, the indicator and the REPEAT_MODE preference. onClick passes a message
	 * and so shows a toast; the options menu passes null and shows none.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);
		SharedPreferences preferences = this.getSharedPreferences("com.fennorex.mihrajanatalfaynwsb3.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by its which argument; dismissal
	 * without a button goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause shows and play hides only when show is true and this activity's playlist is the one
	 * the service holds; otherwise play is visible. The button views are looked up once and kept.
	 */
	private void updatePlayPauseButtons(boolean show) {
		boolean doShow = show && this.isPlaybackActive();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (doShow) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (doShow) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty URL and an existing file at the path the
	 * service maps that URL to.
	 */
	private boolean hasCachedFile(String url) {
		return this.cacheService != null && url != null && url.length() > 0
			&& new File(this.cacheService.getPath(url)).exists();
	}

	/**
	 * False for a null URL and for the URL whose last metadata fetch failed; any other URL counts
	 * as new.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Used when the app may not modify system settings. Confirming opens the system screen for
	 * this package; the result comes back to onActivityResult, which goes on to
	 * requestStoragePermission only if writing is now allowed.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		this.pendingPermissionRequest = type;
		this.pendingTrackIndex = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						Audio174396.this.pendingPermissionRequest = -1;
						Audio174396.this.pendingTrackIndex = -1;
						return;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fennorex.mihrajanatalfaynwsb3"));
						Audio174396.this.startActivityForResult(intent,
							REQUEST_CODE_MANAGE_WRITE_SETTINGS);
						return;
					}
					default: {
						Audio174396.this.pendingPermissionRequest = -1;
						Audio174396.this.pendingTrackIndex = -1;
					}
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Audio174396.this.pendingPermissionRequest = -1;
					Audio174396.this.pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Merges a newly loaded or expanded playlist into the service without losing the playing
	 * position. When the service holds a playlist other than the activity's current object and
	 * isSameAs rejects the new one, it returns without handing anything over. Otherwise the
	 * current index is carried across, the service's playback state copied in, and the new list
	 * given to the service with startPosition reset.
	 */
	private void attachPlaylistToService(Playlist updatedPlaylist) {
		if (this.audioService != null && updatedPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginUpdate();
				if (!servicePlaylist.isIdentical(this.playlist)) {
					if (!servicePlaylist.isSameAs(updatedPlaylist)) {
						return;
					}

					// The service's own index is kept while it still points at the item actually
					// playing. Otherwise the playing item is searched for in the new list, first
					// as an item and then by URI; for example index -1 with the playing item at
					// row 5 of the new list gives 5. A result that isValidIndex rejects leaves the
					// new list's index unchanged.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem
						.areSameTrack(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = updatedPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = updatedPlaylist.indexOf(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					if (updatedPlaylist.isValidIndex(trackIndex)) {
						updatedPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The new list takes the service's playback state, which savePlaylistState later
				// stores under playerState.
				updatedPlaylist.playerState = this.audioService.getPlaybackState();
			}

			this.audioService.setPlaylist(updatedPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * A single Toast is created on first use and reused, so repeated messages replace its text
	 * instead of creating a new toast each time. Empty or null messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * accentColor -1 asks for the primary color of the toolbar theme, and if that theme attribute
	 * is unset activeColor keeps its previous value; any other value is used directly.
	 * inactiveColor comes from the same theme through secondaryColor, or equals activeColor
	 * without it. Controls and time texts take activeColor and both mode indicators inactiveColor;
	 * updateModeIndicators applies the mode-specific tint afterwards.
	 */
	private void applyToolbarColors(int accentColor) {
		if (accentColor == -1) {
			int toolbarTheme = ThemeColors.resolveThemeResource(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeColors.primaryColor(ThemeColors.themedContext(this, toolbarTheme));
			}
		} else {
			activeColor = accentColor;
		}

		inactiveColor = activeColor;
		int toolbarTheme = ThemeColors.resolveThemeResource(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeColors
				.secondaryColor(ThemeColors.themedContext(this, toolbarTheme), activeColor);
		}

		ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}

		TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeColor);
		}

		ImageView previousButton = (ImageView) this.findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}
	}

	/**
	 * Requires external storage in the Environment.MEDIA_MOUNTED state. Live streams
	 * cannot be used. Ringtones need a phone radio, but notification and alarm sounds do not.
	 */
	private void setAsSystemSound(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (this.playlist != null) {
				AudioItem selectedItem;
				if (this.playlist.isValidIndex(trackIndex)) {
					selectedItem = this.playlist.getItem(trackIndex);
				} else {
					selectedItem = null;
				}

				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
							this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (this.isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.AUDIO_ITEM",
							selectedItem);
						intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.AUDIO_FOLDER",
							this.playlist.folder);
						intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.RINGTONE_TYPE",
							type);
						this.startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast
				.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
					this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String timeString) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(timeString);
		}
	}

	/**
	 * The index is an adapter position: the playlist's current index moves there, the track is
	 * read from the adapter, and nothing is sent unless both that track and the service exist. The
	 * play intent carries the index as TRACK_INDEX. titleView is cleared so that updateSeekBar,
	 * which sets the title only when that field is null, takes the service's now-playing text.
	 */
	private void playTrackAt(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter audioAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
		AudioItem track = audioAdapter != null ? audioAdapter.getItem(trackIndex) : null;
		if (track != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoResume(false);
			Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this,
				this.audioService.getClass());
			playIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.TRACK_INDEX", trackIndex);
			this.startService(playIntent);
			this.titleView = null;
			// When the service object is known but not bound, for example after a disconnect, the
			// same intent is used to bind again; otherwise the seek bar is refreshed at once.
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(playIntent, this.audioConnection, BIND_AUTO_CREATE);
			} else {
				this.updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeString);
		}
	}

	/**
	 * Only the three RingtoneManager types have names; every caller here passes one of those, and
	 * any other value throws.
	 */
	private String getSoundTypeName(int type) {
		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: {
			typeName = this.getString(R.string.ringtone);
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			typeName = this.getString(R.string.notification_sound);
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			typeName = this.getString(R.string.alarm_sound);
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}

		return typeName;
	}

	/**
	 * The manager gets a template playlist through its static setPlaylist before it is started,
	 * since the intent carries only resource ids and options. The four arrays give files, titles,
	 * descriptions and types, and SAVE_AFTER_EXPANDING asks for the JSON file to be written
	 * afterwards. The refresh spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
	 * stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.fennorex.mihrajanatalfaynwsb3.Audio174396.PlaylistManager.action.EXPAND",
			null, this.getApplicationContext(), Audio174396_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio174396/playlist_648779_550641_174396";
		builder.type = PlaylistType.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.activityClassName = this.getClass().getName();
		Audio174396_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio174396_track_files);
		intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio174396_track_titles);
		intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio174396_track_descriptions);
		intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio174396_track_types);
		intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME",
			"Audio174396_playlist.json");
		intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * statusText is updated even when the view is not found yet, so the text still reaches
	 * instance state.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row stored by savePlaylistState. A pending playback starts the first track when the service
	 * is preparing, or when it is paused on a different playlist; once playlist and service both
	 * exist the flag is cleared either way.
	 */
	private void refreshTrackList() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist,
					R.layout.audio_list_row_audio174396));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			if (this.pendingPlayback && this.playlist != null && this.audioService != null) {
				boolean playingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				// && binds tighter than ||, so this reads as preparing, or paused while holding
				// another playlist.
				if (this.audioService.isPreparing() || this.audioService.isPaused() && !playingThisPlaylist) {
					this.playTrackAt(0);
				}

				this.pendingPlayback = false;
			}
		}
	}

	/**
	 * The stored preference decides; RepeatMode.valueOf throws on an unknown name rather than
	 * returning null, so the playlist and service fallbacks are reached only when
	 * getSharedPreferences returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences preferences = this.getSharedPreferences("com.fennorex.mihrajanatalfaynwsb3.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences preferences = this.getSharedPreferences("com.fennorex.mihrajanatalfaynwsb3.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			mode = ShuffleMode.valueOf(preferences
				.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Saves the first fully visible row so refreshTrackList can scroll back to it. NO_POSITION
	 * (-1), as with an empty list, is stored as 0. getPreferences(MODE_PRIVATE) is this
	 * activity's own file, separate from the shared mode preferences.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The central test for whether this screen controls the current playback: a service, a
	 * playlist, and isSameAs between the two. The service receiver, the seek bar, the play buttons
	 * and previous and next all depend on it.
	 */
	private boolean isPlaybackActive() {
		return this.audioService != null && this.playlist != null && this.playlist
			.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no separate grant for writing system settings, so it is treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * A missing telephony service counts as a phone; only PHONE_TYPE_NONE rules out setting a
	 * ringtone.
	 */
	private boolean isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) this
			.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Until onCreateOptionsMenu has set refreshMenuItem the request is only recorded; otherwise
	 * the item shows the indeterminate progress layout in place of its icon.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem,
				R.layout.actionbar_indeterminate_progress);
			this.progressStartPending = false;
		} else {
			this.progressStartPending = true;
		}
	}

	/**
	 * The time is made visible again because the blinker may have stopped on a hidden tick.
	 * Nothing happens before currentTimeView has been looked up.
	 */
	private void stopBlink() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The pending flag is cleared too, so a menu built later does not start the spinner.
	 */
	void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}

		this.progressStartPending = false;
	}

	/**
	 * The seek bar is looked up afresh each time, since onStop drops the reference. It is enabled
	 * only while this playlist is playing; then its maximum is the duration and position and times
	 * are filled in, with -1 from the service shown as 0:00. A playing service starts the
	 * one-second updater. The listener seeks only for user drags, and only while playback is still
	 * active.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlaybackActive()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.titleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int trackPosition = this.audioService.getPosition();
					if (trackPosition != -1) {
						this.seekBar.setProgress(trackPosition);
						this.setCurrentTimeText(TimeFormatter.format(trackPosition));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}

					int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTimeText(TimeFormatter.format(duration));
					} else {
						this.setTotalTimeText("0:00");
					}

					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && Audio174396.this.audioService != null) {
							if (Audio174396.this.isPlaybackActive()) {
								Audio174396.this.audioService.seekTo(progress);
							}

							// The time text follows the thumb even when no seek is sent.
							Audio174396.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Used on Stopped: zeroes the bar and the current time without touching its maximum or enabled
	 * state.
	 */
	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTimeText("0:00");
	}

	/**
	 * Same static hand-off as expandPlaylist: the playlist is placed in the manager before the
	 * SAVE intent starts it. The PLAYLIST_SAVED reply needs no action here.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.fennorex.mihrajanatalfaynwsb3.Audio174396.PlaylistManager.action.SAVE",
			null, this, Audio174396_PlaylistManager.class);
		intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME",
			"Audio174396_playlist.json");
		Audio174396_PlaylistManager.setPlaylist(this.playlist);
		this.startService(intent);
	}

	private void startBlink() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	/**
	 * Both modes are read from preferences, so the indicators match what was last stored rather
	 * than the playlist object.
	 */
	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	@Override
	public void onItemClick(int listIndex) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (listIndex >= 0) {
			this.playTrackAt(listIndex);
		}
	}

	/**
	 * Each item's id is the row index so onContextItemSelected can act on that row. Track info is
	 * offered only when a track exists at the index; the ringtone item also requires isPhone, and
	 * share and the other sound items follow their allow flags.
	 */
	@Override
	public void buildContextMenu(ContextMenu menu, int listIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(listIndex)) {
			AudioItem track = this.playlist.getItem(listIndex);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(CONTEXTMENU_GROUP_TRACK_INFO, listIndex, Menu.NONE,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneAllowed && this.isPhone()) {
				menu.add(CONTEXTMENU_GROUP_SET_RINGTONE, listIndex, Menu.NONE,
					R.string.audio_context_menu_ringtone);
			}

			if (this.notificationAllowed) {
				menu.add(CONTEXTMENU_GROUP_SET_NOTIFICATION_SOUND, listIndex, Menu.NONE,
					R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmAllowed) {
				menu.add(CONTEXTMENU_GROUP_SET_ALARM_SOUND, listIndex, Menu.NONE,
					R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareAllowed) {
				menu.add(CONTEXTMENU_GROUP_SHARE, listIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen: with writing now allowed and a request still
		// waiting, the storage permission step runs next; otherwise the waiting request is
		// dropped.
		if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
					this.requestStoragePermission(this.pendingPermissionRequest,
						this.pendingTrackIndex);
				}
			} else {
				this.pendingPermissionRequest = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the activity's playlist to the service and starts it at the playlist's current
	 * index, or 0 without a playlist. Previous and next go to the service only while this playlist
	 * is playing; otherwise they only move the playlist's current row and redraw, without starting
	 * playback.
	 */
	@Override
	public void onClick(View view) {
		Intent intent;
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					intent = new Intent(this.audioService.getPlayAction(), null, this,
						this.audioService.getClass());
					intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.TRACK_INDEX",
						this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.PLAYER_TYPE", 0);
					this.startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this,
						this.audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (this.isPlaybackActive()) {
					this.startService(new Intent(this.audioService.getRewindAction(), null,
						this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (this.isPlaybackActive()) {
					this.startService(new Intent(this.audioService.getSkipAction(), null, this,
						this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat steps from OFF to
				// ONE_TRACK to ALL_TRACKS and back to OFF. Each change shows a toast naming the
				// new mode.
				if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
				case OFF: {
					this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the row index and the group id the action. For any id other than -1 with a
	 * known group the result is true even when nothing could be done; unknown groups and id -1 go
	 * to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean rc;
		int listIndex = item.getItemId();
		Intent shareIntent;
		Intent cacheIntent;
		AudioItem track;
		if (listIndex != -1) {
			rc = true;
			switch (item.getGroupId()) {
			case CONTEXTMENU_GROUP_SET_RINGTONE:
				if (this.ringtoneAllowed) {
					// Settings write is checked before storage, so the full path is
					// requestWriteSettingsPermission, the settings screen, onActivityResult,
					// requestStoragePermission, onRequestPermissionsResult and finally
					// setAsSystemSound.
					if (this.canWriteSettings()) {
						this.requestStoragePermission(CONTEXTMENU_GROUP_SET_RINGTONE, listIndex);
					} else {
						this.requestWriteSettingsPermission(CONTEXTMENU_GROUP_SET_RINGTONE, listIndex);
					}
				}
				break;
			case CONTEXTMENU_GROUP_SET_NOTIFICATION_SOUND:
				if (this.notificationAllowed) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(CONTEXTMENU_GROUP_SET_NOTIFICATION_SOUND,
							listIndex);
					} else {
						this.requestWriteSettingsPermission(CONTEXTMENU_GROUP_SET_NOTIFICATION_SOUND,
							listIndex);
					}
				}
				break;
			case CONTEXTMENU_GROUP_SET_ALARM_SOUND:
				if (this.alarmAllowed) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(CONTEXTMENU_GROUP_SET_ALARM_SOUND, listIndex);
					} else {
						this.requestWriteSettingsPermission(CONTEXTMENU_GROUP_SET_ALARM_SOUND,
							listIndex);
					}
				}
				break;
			case CONTEXTMENU_GROUP_SHARE: {
				if (this.shareAllowed) {
					shareIntent = null;
					if (this.playlist != null) {
						AudioItem shareTrack = this.playlist.getItem(listIndex);
						if (shareTrack != null) {
							String shareString = this.describeTrack(shareTrack);
							// describeTrack returns empty only without title and URI; the app
							// label then fills the listening_to text.
							if (shareString.length() == 0) {
								shareString = this.getString(R.string.listening_to,
									AppUtils.getAppLabel(this, this.themeRes));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			}
			case CONTEXTMENU_GROUP_TRACK_INFO: {
				if (this.playlist != null) {
					track = this.playlist.getItem(listIndex);
					if (track != null) {
						// Only records the track and shows the progress dialog; onPrepareDialog
						// starts the actual fetch.
						this.pendingTrack = track;
						this.showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			// Queue and download differ in the third argument of download and in the AUTOPLAY
			// extra of the fallback intent, true for queue and false for download. Live streams
			// and items that are not cacheable are skipped, and without a bound cache service the
			// request goes by intent.
			case CONTEXTMENU_GROUP_CACHE_QUEUE: {
				if (this.playlist != null) {
					AudioItem cacheTrack = this.playlist.getItem(listIndex);
					if (cacheTrack != null && cacheTrack.isCacheable() && !cacheTrack.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(cacheTrack.uri, false, true);
						} else {
							cacheIntent = new Intent("com.fennorex.mihrajanatalfaynwsb3.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FROM_URI", cacheTrack.uri);
							cacheIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.AUTOPLAY", true);
							this.startService(cacheIntent);
						}
					}
				}
				break;
			}
			case CONTEXTMENU_GROUP_CACHE_DOWNLOAD: {
				if (this.playlist != null) {
					AudioItem cacheTrack = this.playlist.getItem(listIndex);
					if (cacheTrack != null && cacheTrack.isCacheable() && !cacheTrack.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(cacheTrack.uri, false, false);
						} else {
							cacheIntent = new Intent("com.fennorex.mihrajanatalfaynwsb3.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FROM_URI", cacheTrack.uri);
							cacheIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.AUTOPLAY", false);
							this.startService(cacheIntent);
						}
					}
				}
				break;
			}
			case CONTEXTMENU_GROUP_CACHE_CANCEL:
				// Cancelling needs the bound service; there is no intent fallback.
				if (this.playlist != null && this.cacheService != null) {
					AudioItem cacheTrack = this.playlist.getItem(listIndex);
					if (cacheTrack != null) {
						this.cacheService.cancelDownload(cacheTrack.uri);
					}
				}
				break;
			case CONTEXTMENU_GROUP_PLAY:
				this.playTrackAt(listIndex);
				break;
			case CONTEXTMENU_GROUP_PLAY_WHEN_CACHED:
				this.playTrackAt(listIndex);
				break;
			// Pause, and stop below, act only on the row that is current in the playlist the
			// service is playing; for other rows they do nothing.
			case CONTEXTMENU_GROUP_PAUSE: {
				if (this.audioService != null && this.playlist != null) {
					boolean playingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
					boolean playValid = playingThisPlaylist && this.playlist.isCurrentIndex(listIndex);
					if (playValid) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.startService(new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass()));
					}
				}
				break;
			}
			case CONTEXTMENU_GROUP_STOP: {
				if (this.audioService != null && this.playlist != null) {
					boolean playingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
					boolean playValid = playingThisPlaylist && this.playlist.isCurrentIndex(listIndex);
					if (playValid) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.startService(new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass()));
					}
				}
				break;
			}
			// On the current row of the playing playlist, reset seeks to 0 and clears the stored
			// position in the cache service; on any other row only the cache position is cleared,
			// which needs the cache service. The list is redrawn only if something changed.
			case CONTEXTMENU_GROUP_RESET: {
				if (this.audioService != null && this.playlist != null) {
					boolean playingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
					boolean playValid = playingThisPlaylist && this.playlist.isCurrentIndex(listIndex);
					boolean change = false;
					if (playValid) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setPosition(this.playlist.getUri(listIndex), 0);
						}

						change = true;
					} else if (this.cacheService != null) {
						this.cacheService.setPosition(this.playlist.getUri(listIndex), 0);
						change = true;
					}

					if (change) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletion uses the cache service when bound and a DELETE intent otherwise.
			case CONTEXTMENU_GROUP_CACHE_DELETE: {
				if (this.playlist != null) {
					AudioItem cacheTrack = this.playlist.getItem(listIndex);
					if (cacheTrack != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteItem(cacheTrack.uri);
						} else {
							cacheIntent = new Intent("com.fennorex.mihrajanatalfaynwsb3.AudioCache.action.DELETE",
								null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FROM_URI", cacheTrack.uri);
							this.startService(cacheIntent);
						}
					}
				}
				break;
			}
			default:
				rc = super.onContextItemSelected(item);
				break;
			}
		} else {
			rc = super.onContextItemSelected(item);
		}

		return rc;
	}

	/**
	 * Builds the control strip, wires its buttons, restores dialog and menu state, then obtains
	 * the playlist. With the manager idle, an expandable playlist is loaded through it and any
	 * other playlist is built at once from the resource arrays. With the manager busy, its
	 * broadcast will deliver the playlist, so only the flags and spinner are set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean restartInfo = false;
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio174396_activity_title);
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton previousButton = (ImageButton) this.findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// -1 means no theme has been resolved yet.
		if (this.themeRes == -1) {
			this.themeRes = AppUtils.getThemeRes(this);
		}

		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a fetch was pending or the info dialog was open; it selects the 0 age
			// limit for the load below.
			restartInfo = this.pendingTrack != null || this.showingTrackInfo;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		this.pendingPlayback = false;
		// Work already under way, for example from before a rotation, is left to finish instead of
		// starting a second load.
		if (!Audio174396_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist
				.isExpandable(this, R.array.Audio174396_track_types,
					R.array.Audio174396_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				this.startPlaylistLoad(
					!this.showingTrackInfo && !restartInfo ? 24L * 60L * 60L * 1000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio174396/playlist_648779_550641_174396";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio174396_track_files,
					R.array.Audio174396_track_titles, R.array.Audio174396_track_descriptions,
					R.array.Audio174396_track_types);
				resourceBuilder.type = PlaylistType.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = this.getRepeatMode();
				resourceBuilder.activityClassName = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshTrackList();
			}
		} else {
			// A fresh start has no saved state to take the flags from, so they are computed again
			// here.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist
					.isExpandable(this, R.array.Audio174396_track_types,
						R.array.Audio174396_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio174396_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors use the theme colors until onToolbarSwatchReady supplies
		// others.
		this.applyToolbarColors(-1);
	}

	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset; OK or cancel clears showingTrackInfo so it
	 * is not reopened after recreation. Cancelling the progress dialog cancels a running fetch and
	 * removes the dialog so the next request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO: {
			this.trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface
				.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					Audio174396.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					Audio174396.this.showingTrackInfo = false;
				}
			}).create();
			break;
		}
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (Audio174396.this.infoTask != null) {
						Audio174396.this.infoTask.cancel(true);
						Audio174396.this.infoTask = null;
						Audio174396.this.pendingTrack = null;
						Audio174396.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Share stays pinned to the action bar with its icon when shareMenuVisible; refresh is kept
	 * only when needRefreshAction holds, and a spinner requested earlier starts now that the item
	 * exists. The base overload receives the inflater and false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressStartPending) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Cancels an unfinished fetch, stops the blinker and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}

		this.pendingTrack = null;
		if (this.blinker != null) {
			this.blinker.stop();
		}
		this.audioService = null;
	}

	/**
	 * Share text prefers the service's now-playing text unless it is empty or the no_track
	 * placeholder, with a remote current item's URI appended; without a service track it describes
	 * the playlist's current item, and with nothing it uses the app label. Mode items return false
	 * so the base class also sees them, and repeat items do the same without a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String title;
		String nowPlayingText;
		boolean rc = true;
		switch (item.getItemId()) {
		case R.id.share: {
			title = "";
			if (this.audioService != null && this.audioService.hasTrack()) {
				nowPlayingText = this.audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 &&
					!nowPlayingText.equals(this.getString(R.string.no_track))) {
					title = this.getString(R.string.listening_to, nowPlayingText);
				}

				AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (title.length() > 0) title += " ";

					title += currentItem.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				title = this.describeTrack(this.playlist.getCurrentItem());
			}

			if (title.length() == 0) {
				title = this.getString(R.string.listening_to, AppUtils.getAppLabel(this, this.themeRes));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, title);
			this.startActivity(shareIntent);
			break;
		}
		case R.id.stop: {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this,
					this.audioService.getClass()));
			}
			break;
		}
		case R.id.refresh:
			// The visible row is saved first so refreshTrackList can scroll back to it when the
			// expanded playlist arrives.
			this.savePlaylistState();
			this.expandPlaylist();
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(ShuffleMode.SHUFFLE, null);
			rc = false;
			break;
		case R.id.shuffle_mode_off:
			this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			rc = false;
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.OFF, null);
			} else {
				rc = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				rc = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				rc = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			rc = false;
			break;
		}

		return rc || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the visible row, player state and current track whenever the activity leaves the
		// foreground.
		this.savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Runs on every showing of a managed dialog. For the info dialog, each of the artist, album,
	 * year, status and description sections appears with its heading and rule only when its text
	 * is non-empty, and an empty title falls back to track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					} else {
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the dialog lays out;
							// trackInfoScrollY holds the value restored from instance state, or 0
							// for a new track.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio174396.this.trackInfoScrollY);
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

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// This runs again when the activity restores the progress dialog, so a pending fetch
			// restarts after recreation. Live streams get stream metadata unless their URL failed
			// before; a null result records the URL in lastBadHtml and still opens the dialog.
			final AudioItem track = this.pendingTrack;
			if (track != null) {
				if (track.type.isLiveStream()) {
					if (this.isNewHtml(track.uri)) {
						this.pendingTrack = track;
						MetadataFetchTask.PlaylistListener streamHandler = new MetadataFetchTask.PlaylistListener() {
							@Override
							public void onMetadataLoaded(TrackMetadata metadata) {
								if (metadata == null) {
									Audio174396.this.lastBadHtml = track.uri;
								}

								Audio174396.this.showTrackInfo(track, metadata);
							}
						};
						MetadataFetchTask metadataTask = new MetadataFetchTask(streamHandler);
						this.infoTask = metadataTask;
						metadataTask.execute(track.uri);
					} else {
						this.showTrackInfo(track, TrackMetadata.empty());
					}
				} else {
					this.pendingTrack = track;
					// For non-live tracks the tag result is not used: showTrackInfo receives null
					// metadata, so the dialog shows the title, artist, album, year and description
					// stored on the track.
					TrackInfoListener tagHandler = new TrackInfoListener() {
						@Override
						public void onTrackInfoReceived(TrackInfo info) {
							Audio174396.this.showTrackInfo(track, null);
						}
					};
					// Assets are opened under the playlist folder when it is set and non-empty, so
					// folder "music" and URI "a.mp3" give "music/a.mp3". A failure to open clears
					// the fetch state and removes the progress dialog. Other tracks are fetched by
					// URI.
					if (track.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(tagHandler);
						this.infoTask = assetTask;
						try {
							String assetFilename = track.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							String assetFile = folder != null && !"".equals(folder)
								? folder + "/" + assetFilename : assetFilename;
							assetTask.execute(this.getAssets()
								.openFd(assetFile));
						} catch (IOException err) {
							err.printStackTrace();
							this.infoTask = null;
							this.pendingTrack = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public void run() {
										Audio174396.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(tagHandler);
						this.infoTask = remoteTask;
						remoteTask.execute(track.uri);
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						Audio174396.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
	 * is shown; an unknown repeat mode checks OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem subItem = shuffleMenu.findItem(this.getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int subItemId;
				RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
				case OFF: {
					subItemId = R.id.repeat_mode_off;
					break;
				}
				case ONE_TRACK: {
					subItemId = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					subItemId = R.id.repeat_mode_all;
					break;
				}
				default:
					subItemId = R.id.repeat_mode_off;
					break;
				}

				MenuItem subItem = repeatMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the group type set in requestStoragePermission. A refusal, or an
		// empty result as when the request is interrupted, sets nothing; the pending state is
		// cleared for every code.
		switch (requestCode) {
		case CONTEXTMENU_GROUP_SET_RINGTONE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case CONTEXTMENU_GROUP_SET_NOTIFICATION_SOUND: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case CONTEXTMENU_GROUP_SET_ALARM_SOUND: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}

		this.pendingPermissionRequest = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return from the background, and the ad is
		// refreshed with them.
		if (this.playlistExpandable) {
			AdManager.refresh();
			// On restart the manager's last status decides what happens: EXPANDED expands again,
			// and SAVED reloads with a one-day maximum age.
			PlaylistStatus status = Audio174396_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks recreation for a configuration change; onPause resets the flag.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it is showing; otherwise none is
	 * written and onCreate falls back to 0. The pending track goes in only while a fetch is
	 * waiting.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrack);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		View scrollView;
		if (this.showingTrackInfo && this.trackInfoView != null) {
			scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds with a START action when there is neither a connection nor a pending bind, registers
	 * the three receivers afresh since onStop dropped them, and refreshes the seek bar, which
	 * stays disabled while no service is known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent startIntent = new Intent("com.fennorex.mihrajanatalfaynwsb3.audio.action.START",
				null, this, AudioService.class);
			startIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.PLAYER_TYPE", 0);
			this.bindService(startIntent, this.audioConnection, BIND_AUTO_CREATE);
		}

		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fennorex.mihrajanatalfaynwsb3.broadcast.STATE_CHANGED");
			filter.addAction("com.fennorex.mihrajanatalfaynwsb3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fennorex.mihrajanatalfaynwsb3.broadcast.POSITION_CHANGED");
			filter.addAction("com.fennorex.mihrajanatalfaynwsb3.broadcast.TRACK_CHANGED");
			filter.addAction("com.fennorex.mihrajanatalfaynwsb3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.registerReceiver(this.audioReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fennorex.mihrajanatalfaynwsb3.Audio174396.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fennorex.mihrajanatalfaynwsb3.Audio174396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fennorex.mihrajanatalfaynwsb3.Audio174396.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fennorex.mihrajanatalfaynwsb3.Audio174396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fennorex.mihrajanatalfaynwsb3.Audio174396.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, filter);
			}
		}

		this.updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// the cache task, unbinds, unregisters all three receivers and drops cached views so the
		// next start looks them up again. audioService itself is kept until onDestroy.
		if (this.playlistExpandable && !Audio174396_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (this.audioReceiver != null) {
			this.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	/**
	 * rgb -1 means no swatch color and leaves the control strip background as it is; titleColor
	 * goes to applyToolbarColors, where -1 again selects the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int titleColor) {
		if (rgb != -1) {
			this.toolbarColor = rgb;
			LinearLayout controlLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the manager's results. For a loaded or expanded playlist, reattach is decided
	 * before the activity's playlist is replaced: it is false with no service, or when the service
	 * holds a playlist that isSameAs rejects against the old one; a service with no playlist keeps
	 * it true. The stored modes are applied to the new list before it is merged into the service
	 * and shown.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean reattach = true;
			String action = intent.getAction();
			if ("com.fennorex.mihrajanatalfaynwsb3.Audio174396.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (Audio174396.this.audioService == null || Audio174396.this.audioService
					.getPlaylist() != null && !Audio174396.this.audioService
					.getPlaylist().isSameAs(Audio174396.this.playlist)) {
					reattach = false;
				}

				RepeatMode loadRepeat = Audio174396.this.getRepeatMode();
				ShuffleMode loadShuffle = Audio174396.this.getShuffleMode();
				Playlist loadedPlaylist = Audio174396_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					Audio174396.this.playlist = loadedPlaylist;
					Audio174396.this.playlist.repeatMode = loadRepeat;
					Audio174396.this.playlist.shuffleMode = loadShuffle;
					Audio174396.this.attachPlaylistToService(Audio174396.this.playlist);
					Audio174396.this.refreshTrackList();
					Audio174396.this.updateModeIndicators();
					// A loaded playlist is written back at once; an expanded one is not, since
					// expandPlaylist already asked the manager to save after expanding.
					Audio174396.this.savePlaylist();
					// attachPlaylistToService can return early without handing the list over, so
					// with reattach the service is given the new list here as well.
					if (reattach) {
						Audio174396.this.audioService.setPlaylist(Audio174396.this.playlist);
						Audio174396.this.audioService.startPosition = 0;
					}

					Audio174396.this.updateSeekBar();
					// A paused service on this playlist starts the blinking time, as on connect.
					if (Audio174396.this.audioService != null && Audio174396
						.this.isPlaybackActive() && Audio174396.this.audioService
						.getPlaybackState() == PlaybackState.Paused) {
						Audio174396.this.startBlink();
					}
				}
			} else if ("com.fennorex.mihrajanatalfaynwsb3.Audio174396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist: build it from the resource arrays through the manager.
				Audio174396.this.expandPlaylist();
			} else if ("com.fennorex.mihrajanatalfaynwsb3.Audio174396.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio174396.this.audioService == null || Audio174396.this.audioService
					.getPlaylist() != null && !Audio174396.this.audioService
					.getPlaylist().isSameAs(Audio174396.this.playlist)) {
					reattach = false;
				}

				RepeatMode expandedRepeat = Audio174396.this.getRepeatMode();
				ShuffleMode expandedShuffle = Audio174396.this.getShuffleMode();
				Playlist expandedPlaylist = Audio174396_PlaylistManager.getPlaylist();
				if (expandedPlaylist != null) {
					Audio174396.this.playlist = expandedPlaylist;
					Audio174396.this.playlist.repeatMode = expandedRepeat;
					Audio174396.this.playlist.shuffleMode = expandedShuffle;
					Audio174396.this.attachPlaylistToService(Audio174396.this.playlist);
					Audio174396.this.refreshTrackList();
					Audio174396.this.updateModeIndicators();
					if (reattach) {
						Audio174396.this.audioService.setPlaylist(Audio174396.this.playlist);
						Audio174396.this.audioService.startPosition = 0;
					}
				}

				Audio174396.this.stopRefreshAnimation();
			} else if ("com.fennorex.mihrajanatalfaynwsb3.Audio174396.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fennorex.mihrajanatalfaynwsb3.Audio174396.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// valueOf throws for an unknown status name; only ERROR_EXPANDING needs
					// handling, to stop the spinner started by expandPlaylist.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
					case ERROR_EXPANDING:
						Audio174396.this.stopRefreshAnimation();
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
	 * Every broadcast is ignored unless this activity's playlist is the one the service holds, so
	 * playback of another list does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio174396.this.isPlaybackActive()) {
				if ("com.fennorex.mihrajanatalfaynwsb3.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.STATE");
					// The state extra must name a PlaybackState; valueOf throws on any other or
					// missing name.
					PlaybackState state = PlaybackState.valueOf(stateName);
					switch (state) {
					case Preparing:
						if (Audio174396.this.audioService != null) {
							Audio174396.this.setTrackTitle(Audio174396.this.audioService.getNowPlayingText());
						}

						Audio174396.this.updatePlayPauseButtons(true);
						Audio174396.this.stopBlink();
						if (Audio174396.this.seekBar != null) {
							Audio174396.this.seekBar.setProgress(0);
						}

						Audio174396.this.setCurrentTimeText("0:00");
						break;
					// Stopped blanks the title, except that a no_track placeholder is left in
					// place.
					case Stopped:
						Audio174396.this.resetSeekBar();
						Audio174396.this.updatePlayPauseButtons(false);
						Audio174396.this.stopBlink();
						if (Audio174396.this.statusText != null && !Audio174396.this.statusText
							.equals(Audio174396.this.getString(R.string.no_track))) {
							Audio174396.this.setTrackTitle("");
						}
						break;
					// updateSeekBar restarts the one-second updater, which stopped itself when
					// playback paused.
					case Playing:
						Audio174396.this.updateSeekBar();
						Audio174396.this.updatePlayPauseButtons(true);
						Audio174396.this.stopBlink();
						break;
					case Paused:
						Audio174396.this.updatePlayPauseButtons(false);
						Audio174396.this.startBlink();
						break;
					default:
						break;
					}

					// Rows are redrawn after every state change.
					RecyclerView.Adapter adapter = Audio174396.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.fennorex.mihrajanatalfaynwsb3.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio174396.this.seekBar != null) {
						// A missing position extra reads as 0.
						int position = intent.getIntExtra("com.fennorex.mihrajanatalfaynwsb3.extra.SEEK_POSITION", 0);
						Audio174396.this.seekBar.setProgress(position);
						Audio174396.this.setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.fennorex.mihrajanatalfaynwsb3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String titleText = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder; while the service is stopped
					// and the title is not that placeholder, any new text is replaced by an empty
					// title.
					if (titleText == null || titleText.length() == 0) {
						titleText = Audio174396.this.getString(R.string.no_track);
					} else if (Audio174396.this.audioService != null && Audio174396.this.audioService.getPlaybackState() == PlaybackState.Stopped && Audio174396
						.this.statusText != null && !Audio174396.this.statusText
						.equals(Audio174396.this.getString(R.string.no_track))) {
						titleText = "";
					}

					Audio174396.this.setTrackTitle(titleText);
				} else if ("com.fennorex.mihrajanatalfaynwsb3.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.fennorex.mihrajanatalfaynwsb3.broadcast.ERROR".equals(action)) {
					// The error message replaces the title; a broadcast without one changes
					// nothing.
					String errorMessage = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Audio174396.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache service's records in line with the playlist and
	 * playback. A cached flag is cleared when caching is disabled or the file is gone; with
	 * auto-download on, QUEUED items start downloading; PLAYING or STREAMING records are set to
	 * STOPPED unless they are this playlist's current item; that item gets STREAMING, PLAYING or
	 * PAUSED from the service. Without a service only the cached flags are checked.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio174396 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean change = false;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				boolean allowKeep = CacheSettings.isCachingEnabled();
				boolean allowAutoDownload = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean playlistMatches = this.activity.playlist
						.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem currentItem = playlistMatches ? this.activity.audioService
						.getCurrentItem() : AudioItem.empty();
					int trackCount = this.activity.playlist.size();

					// Cancellation is checked before each item, so a cancel from onStop ends the
					// loop at the next item.
					for (int index = 0;
						 index < trackCount && !this.isCancelled(); ++index) {
						AudioItem item = this.activity.playlist.getItem(index);
						if (item != null) {
							String cacheKey = item.uri;
							// When the playlists differ currentItem is AudioItem.empty(); both
							// uses of isCurrentItem are also gated on playlistMatches, so its
							// value does not matter then.
							boolean isCurrentItem = item.matches(currentItem);
							if (this.activity.cacheService.contains(cacheKey)) {
								CacheItem cacheItem = this.activity.cacheService
									.getItem(cacheKey);
								if (cacheItem.cached) {
									boolean cachedFile = allowKeep && this.activity.hasCachedFile(cacheKey);
									if (!cachedFile) {
										this.activity.cacheService.setCached(cacheKey, false);
										change = true;
									}
								}

								CacheItem.Status cacheState = cacheItem.status;
								if (allowAutoDownload && cacheState == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										this.activity.cacheService.download(item.uri, false, false);
									}
								} else if (cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING) {
									if (!playlistMatches || !isCurrentItem) {
										this.activity.cacheService.setStatus(cacheKey, CacheItem.Status.STOPPED);
										change = true;
									}
								}
							}

							if (playlistMatches && isCurrentItem) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setStatus(cacheKey, CacheItem.Status.STREAMING);
										change = true;
									} else {
										this.activity.cacheService.setStatus(cacheKey, CacheItem.Status.PLAYING);
										change = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setStatus(cacheKey, CacheItem.Status.PAUSED);
									change = true;
								}
							}
						}
					}
				} else {
					int trackCount = this.activity.playlist.size();

					for (int index = 0;
						 index < trackCount && !this.isCancelled(); ++index) {
						AudioItem item = this.activity.playlist.getItem(index);
						if (item != null) {
							String cacheKey = item.uri;
							if (this.activity.cacheService.contains(cacheKey)) {
								CacheItem cacheItem = this.activity.cacheService
									.getItem(cacheKey);
								if (cacheItem.cached) {
									boolean cachedFile = allowKeep && this.activity.hasCachedFile(cacheKey);
									if (!cachedFile) {
										this.activity.cacheService.setCached(cacheKey, false);
										change = true;
									}
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(change);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!this.isCancelled() && changed
				&& this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
