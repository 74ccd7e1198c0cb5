/*
 * Shows an audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * sending it play, pause, stop, rewind and skip requests as intents. The playlist comes from one
 * of two places. When it is not expandable, it is built on the spot from resource arrays. When it
 * is expandable, the Audio174399_PlaylistManager service loads, expands or saves a JSON file and
 * reports back by broadcasts, which PlaylistManagerReceiver handles. While the service plays this
 * activity's playlist, AudioServiceReceiver keeps the seek bar, times, title, play/pause buttons
 * and the blinking paused time in step with it. Row context menus set a track as a ringtone,
 * notification or alarm sound after a write-settings and storage permission chain, share a track,
 * control cache downloads or open a track info dialog filled by background tasks. Shuffle and
 * repeat modes are stored in shared preferences and copied to both the activity's playlist and the
 * service's playlist.
 */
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

/**
 * Registers itself as the click listener for the player buttons, as the row click listener and as
 * the row menu builder, so the player controls and AudioListAdapter both call back into this
 * activity.
 */
public class Audio174399 extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.RowMenuBuilder {
    /**
     * Becomes true only in onServiceConnected. bindPending covers the time between bindService and
     * that callback, and onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    protected RecyclerView recyclerView;
    private static boolean firstLaunch = true;
    /**
     * A value of -1 means the theme is not resolved yet; onCreate fills it from
     * AppUtils.getThemeRes, and the share actions pass it to AppUtils.getAppLabel.
     */
    int themeId = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The activity's own playlist. onServiceConnected may replace it with the service's matching
     * instance, and PlaylistManagerReceiver replaces it with the manager's loaded or expanded
     * list, so the object changes over the activity's life.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlaylistLoader playlistLoader;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private SeekBar seekBar;
    private Toast toast = null;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * onCreate and onToolbarSwatchReady overwrite these starting values through applyThemeColors.
     * activeColor tints the transport controls and time texts, and inactiveColor tints the shuffle
     * and repeat indicators when they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private boolean cacheBound;

    // For storage access permission checks
    private int pendingType = -1;
    /**
     * Paired with pendingType. Both are -1 when no sound-setting request is waiting; they hold the
     * request while the write-settings screen or the storage permission prompt is open, and every
     * exit path of that flow sets them back to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;


    // Configurable elements
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    // Display rotation when the activity was created
    private int lastRotation = -1;

    /**
     * onStop cancels this task and sets the field to null, so a running pass never touches views
     * after the activity stops.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Inflated once in onCreateDialog for dialog 2 and kept, so onPrepareDialog can fill its text
     * views each time the dialog is shown and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * These trackInfo fields hold the text shown in the track info dialog. onTrackInfoLoaded fills
     * them, onSaveInstanceState stores them and onCreate restores them, so the dialog shows the
     * same content after a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for dialog 3. It is saved as a parcelable so a fetch
     * survives recreation, and onCreate treats its presence as saved data.
     */
    AudioItem pendingTrack;

    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * onTrackInfoLoaded sets it to null when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream's uri in isNewErrorHtml before a metadata fetch is started.
     * It is kept in the saved state under its own key.
     */
    volatile String lastErrorHtml;

    private boolean playlistExpandable;

    /**
     * onCreate sets this to false. When true, the next onServiceConnected or refreshPlaylistView
     * starts track 0 and then clears it.
     */
    private boolean resumePending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * Created with the activity on the main thread, so every Runnable posted to it runs on the UI
     * thread. The fetch callbacks rely on this to touch views.
     */
    private final Handler handler = new Handler();

    /** Handles Audio service connection, binding, etc. */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs after bindService from onStart or playTrack. It stores the service, refreshes the
        // seek bar, restarts the blink if playback is paused and then reconciles playlists. A
        // service with no playlist gets this one. A service playing the same playlist replaces the
        // activity's copy, so both share one instance. A service playing a different playlist is
        // left alone.
        @Override public void onServiceConnected(ComponentName component, IBinder binder) {
            ServiceBinder audioBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioBinder.service.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is taken over without starting playback,
                // because auto resume is switched off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A resume request made before the service was connected is carried out here, once
                // a service exists to play track 0.
                if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }

            // Both modes come from shared preferences, so the indicators match the last choice
            // even when the service plays another playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy.
        @Override public void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }

    };

    /** Handles AudioCache service connection, binding, etc. */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Stores the cache service and points it at this activity's own cache file name, so cache
        // entries are tracked separately for each audio activity.
        @Override public void onServiceConnected(ComponentName component, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) cacheBinder.service.get();
            cacheBound = true;
            cacheService.switchCache("Audio174399_cache.dat");
        }

        @Override public void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            // The loader depends on the cache service, so it is dropped together with the
            // connection.
            playlistLoader = null;
        }

    };

    /** Toggles the visibility of the current time, to make it blink. */
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time view between visible and invisible, so the paused position
     * blinks. The timer is started on Paused and stopped on Stopped, Preparing, Playing and in
     * onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied, so consecutive ticks alternate between
                // showing and hiding.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Updates the seek bar and the current time once a second while playing. */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, and the time text then shows
                    // "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // The Runnable reposts itself only while the service is playing. Once playback
                    // pauses or stops the chain ends, and updateSeekBar starts it again when
                    // playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The format is "Title (Album, Artist, Year)", with absent parts and their commas left out.
     * Remote items add the uri after a space. Without a title, the uri alone is used, or "" when
     * it is empty. A non-empty text is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            nowPlaying = audioItem.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                boolean thereIsAlbum = false;
                boolean thereIsArtist = false;
                boolean thereIsYear = false;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                if (album != null && album.length() > 0) thereIsAlbum = true;
                if (artist != null && artist.length() > 0) thereIsArtist = true;
                if (year != null && year.length() > 0) thereIsYear = true;

                // Worked example: title "Song", album empty, artist "Band", year "1999" gives
                // "Song (Band, 1999)". If only a year is present, the result is "Song (1999)".
                if (thereIsAlbum || thereIsArtist || thereIsYear) {
                    nowPlaying += " (";

                    if (thereIsAlbum) {
                        nowPlaying += album;
                        if (thereIsArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (thereIsYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (thereIsArtist) {
                        nowPlaying += artist;
                        if (thereIsYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (thereIsYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += audioItem.uri;
                }

            } else {
                nowPlaying = (audioItem.uri != null && audioItem.uri.length() > 0) ? audioItem.uri : "";
            }
        }

        // An item with no title and an empty uri yields "", and the callers then fall back to a
        // listening_to text built from the app label.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Background pass over the playlist that brings cache entries in line with the cache settings
     * and with the service's playback state. The activity field must be set before execute. The
     * pass returns Boolean true when any entry changed, and onPostExecute then redraws the list.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio174399 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean result = false;

            if (activity.playlist != null && activity.cacheService != null) {

                // A cached entry keeps its cached flag only when caching is enabled and its file
                // is still on disk; otherwise the flag is cleared and the list is marked for a
                // redraw.
                boolean autoDelete = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // When the service plays a different playlist, an empty item stands in as the
                    // current item, and the current-item block below is skipped because
                    // isThisPlaylist is false.
                    boolean isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem = isThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; i++) {

                        // Checked on every track, so a cancel from onStop ends the loop at the
                        // next item instead of after the whole list.
                        if (isCancelled()) break;

                        AudioItem listItem = activity.playlist.getItem(i);

                        // Null entries are skipped so that one bad slot does not stop the pass.
                        if (listItem == null) continue;

                        String uri = listItem.uri;
                        boolean isCurrentItem = listItem.matches(currentItem);

                        // Drop expired entries and bring the cache state in line with playback.
                        if (activity.cacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean keepExpired = autoDelete && cachedFileExists(activity, uri);
                                if (!keepExpired) {
                                    activity.cacheService.setCached(uri, false);
                                    result = true;
                                }
                            }

                            CacheItem.Status state = cacheItem.status;
                            // With auto download on, queued entries are started with the same
                            // arguments the queue-download menu uses. Entries that are not
                            // cacheable, and live streams, are left queued.
                            if (autoDownload && state == CacheItem.Status.QUEUED) {
                                if (listItem.isCacheable() && !listItem.type.isLiveStream()) {
                                    activity.cacheService.download(listItem.uri, false, false);
                                }
                            } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                    && (!isThisPlaylist || !isCurrentItem)) {
                                activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                result = true;
                            }
                        }
                        // The current track's status follows the service. Streaming playback gives
                        // STREAMING, local playback gives PLAYING, paused gives PAUSED, and a
                        // stopped service leaves the status as it is.
                        if (isThisPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    result = true;
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    result = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; i++) {

                        if (isCancelled()) break;

                        AudioItem listItem = activity.playlist.getItem(i);

                        if (listItem == null) continue;

                        String uri = listItem.uri;

                        // Drop expired entries.
                        if (activity.cacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean keepExpired = autoDelete && cachedFileExists(activity, uri);
                                if (!keepExpired) {
                                    activity.cacheService.setCached(uri, false);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(result);
        }

        @Override
        protected final void onPostExecute(Object result) {

            // A cancelled task leaves the views alone, because its activity may already be
            // stopped.
            if (isCancelled()) return;

            Boolean refreshAdapter = (Boolean) result;
            // The Boolean from doInBackground is unboxed here. The adapter is only redrawn when at
            // least one cache entry changed.
            if (refreshAdapter && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * The adapter calls this for a long-pressed row. Each added item uses the row's playlist index
     * as its item id and the action as its group id, and onContextItemSelected decodes both. An
     * invalid index gives an empty menu.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int listIndex) {

        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);

            // A null item still gets the sound and share entries under a generic header, but no
            // track info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info
                menu.add(6, listIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // "Set as ringtone" (Phone)
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, listIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            // "Set as notification sound"
            if (notificationMenuEnabled) {
                menu.add(2, listIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            // "Set as alarm sound"
            if (alarmMenuEnabled) {
                menu.add(3, listIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            // Share
            if (shareMenuEnabled) {
                menu.add(4, listIndex, Menu.NONE, R.string.audio_context_menu_share);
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
        // Reads the parent activity class names from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the "material" tag to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the system "write settings" screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Writing system settings is allowed now, so continue with the pending request.
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    // Continues the flow where it stopped: with settings writable, the next step
                    // is the storage permission check for the same type and row.
                    saveWithStoragePermission(pendingType, pendingTrackIndex);
                }
            } else {
                // Permission was not granted
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        // The base class gets every result, including request 50, so its own requests still reach
        // it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {

            // Each control's view id picks the action; ids with no case are ignored.
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The play button hands this playlist to the service, replacing whatever
                        // it held, and starts at the playlist's current index. With no playlist
                        // the index is 0.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.TRACK_INDEX", index);
                        intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:

                    // While the service plays this playlist, prev is sent to it as a rewind
                    // action. Otherwise only the local current index moves back, and the next play
                    // starts from there.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                case R.id.next:
                    // Skip works like prev. The service skips when it plays this playlist;
                    // otherwise the local index advances in MANUAL mode and the list is redrawn.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The button toggles between the two shuffle modes and shows the matching
                    // toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Each press steps through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                break;
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored, so a row without a valid adapter position never starts
        // playback.
        if (index >= 0) {
            playTrack(index);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;
        int listIndex = menuItem.getItemId();

        // The item id is the playlist index that buildContextMenu passes to menu.add. An id of -1
        // marks an item that didn't come from a row menu, so it goes to the base class.
        if (listIndex == -1) {
            result = super.onContextItemSelected(menuItem);
        } else {

            // Groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info,
            // 11 download and play, 12 queue download, 13 cancel download,
            // 14/15 play, 16 pause, 17 stop, 18 rewind, 19 delete cached file
            switch (menuItem.getGroupId()) {
                // The three sound groups share one flow. If settings can be written, it goes
                // straight to the storage step; otherwise it asks for write-settings access first.
                // The group number 1, 2 or 3 travels through the flow as the pending type.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(1, listIndex);
                        } else {
                            requestWriteSettingsPermission(1, listIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(2, listIndex);
                        } else {
                            requestWriteSettingsPermission(2, listIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(3, listIndex);
                        } else {
                            requestWriteSettingsPermission(3, listIndex);
                        }
                    }
                    break;
                // Shares the row's now-playing text as plain text. An empty text is replaced with
                // listening_to and the app label, and a missing playlist or row shows an error
                // toast without starting a share.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(listIndex);
                            if (item != null) {
                                String nowPlaying = getNowPlayingText(item);
                                if (nowPlaying.length() == 0) {
                                    String appName = AppUtils.getAppLabel(this, themeId);
                                    nowPlaying = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the row as the pending track and shows the progress dialog 3.
                // onPrepareDialog for that id then starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(listIndex);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingTrack = item;
                            showDialog(3);
                        }
                    }
                    break;

                // Download and play. The direct call is used when the cache service is connected;
                // otherwise a DOWNLOAD intent with AUTOPLAY true starts AudioCacheService. Live
                // streams and items that are not cacheable are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.fennorex.mihrajanatalfaynwsb3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Queue download: the same routes as group 11, with autoplay false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.fennorex.mihrajanatalfaynwsb3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a connected cache service, because this group has no intent
                // route.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(listIndex);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Deletes the row's cached file, directly or through a DELETE intent to
                // AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.fennorex.mihrajanatalfaynwsb3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row through playTrack.
                case 14:
                    playTrack(listIndex);
                    break;
                case 15:
                    playTrack(listIndex);
                    break;
                // Pause is only sent when the row is the current index of the playlist the service
                // is playing. Other rows ignore the request.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewinding the track that is playing seeks the service to 0 and clears its stored
                // cache position. For any other row only the stored cache position is cleared,
                // which needs the cache service. The list is redrawn only when one of these
                // happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean didRewind = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(listIndex), 0);
                            }
                            didRewind = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(listIndex), 0);
                                didRewind = true;
                            }
                        }
                        if (didRewind) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the base class's answer directly instead of the local
                    // result.
                    return super.onContextItemSelected(menuItem);
            }
        }

        return result;
    }

    /**
     * Sets up the screen in order. It inflates the control bar, wires the buttons, builds the
     * list, restores saved fields, then either requests a playlist load from the manager or builds
     * the playlist from resources. It finishes with ads, the starting rotation and the theme
     * colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio174399_activity_title);

        // Configure player buttons

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. With NO_ID as the inflated id, the
        // inflated root keeps whatever id its layout gives it.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedControls = musicControlsStub.inflate();
            if (inflatedControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; the other controls only need a listener.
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

        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) ib.setOnClickListener(this);

        // Configure indicators (looks like buttons)

        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) ib.setOnClickListener(this);

        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) ib.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is told its size does not depend on adapter contents, so content changes do not
        // trigger a relayout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeRes(this);
        }

        // Check for recent data

        boolean hadSavedData = false;

        // These keys match those written in onSaveInstanceState. refreshInProgress and
        // needsRefresh carry the refresh action's state across recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track means an info fetch was running when the activity was
            // destroyed.
            hadSavedData = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown at once, before any broadcast arrives from the
            // service.
            if (statusText != null) setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create, so a resume is never carried over from an earlier instance.
        resumePending = false;

        // Don't load or expand the playlist, if already expanding or loading
        if (!Audio174399_PlaylistManager.isLoadingOrExpanding(this)) {

            // Whether the playlist is expandable depends only on the track types and files
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio174399_track_types, R.array.Audio174399_track_files);

            if (playlistExpandable) {
                needsRefresh = true;

                // Request playlist load to check if it is expired. If it is expired,
                // then expand in the background.
                long maxAge = 24 * 3600 * 1000;
                // When track info is being shown or fetched, the load is asked for a maximum age
                // of 0 instead of one day.
                if (showingTrackInfo || hadSavedData) maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays, with the same path, type and class name that expandPlaylist uses, and
                // with modes taken from preferences.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio174399/playlist_648779_550641_174399";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(
                        this,
                        R.array.Audio174399_track_files,
                        R.array.Audio174399_track_titles,
                        R.array.Audio174399_track_descriptions,
                        R.array.Audio174399_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {

            // When the manager is busy and there is no saved state, expandability is still worked
            // out so the refresh action appears. With saved state, the restored value stays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio174399_track_types, R.array.Audio174399_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Audio174399_PlaylistManager.isExpanding(this)) {
                // If the menu does not exist yet, this only records the request, and
                // onCreateOptionsMenu shows the spinner later.
                showRefreshProgress();
            }
        }

        // Set default volume control to STREAM_MUSIC

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation time is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet, so the colors come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // 2: track info, 3: waiting for track info
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it
                // afterwards.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both the OK button and cancel clear showingTrackInfo, so a later
                                // save does not bring the dialog back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so the next showDialog(3) builds a fresh one. Without a running task, cancel
                // does nothing extra.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an action with its own icon, or removed when the share action
        // is configured off.
        if (shareActionVisible) {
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

        // Set up the update action item if it has an update action.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that the item is available.
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any info fetch, drops the pending track, stops the blink and releases the service
     * reference. Unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean result = true;
        // result is true for cases handled here. Cases that set it to false are passed on to the
        // base class afterwards.
        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share: {
                String nowPlaying = "";
                // The share text prefers the service's now-playing text, skipped when it equals
                // no_track. A remote item's uri is appended after a space. Without a service
                // track, the playlist's current item is used, and an empty result falls back to
                // the app label.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    String appName = AppUtils.getAppLabel(this, themeId);
                    nowPlaying = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }
            case R.id.refresh:
                // The list position is saved before expanding, because the reloaded list scrolls
                // back to that saved index.
                savePlaybackState();
                expandPlaylist();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                // The shuffle and repeat submenu items apply the mode without a toast. The shuffle
                // entries still return false, so the base class also sees the selection.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat entries only apply the mode when a playlist exists; otherwise the
                // base class handles the selection.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(menuItem);
        }

        return result;
    }

    @Override protected void onPause() {
        super.onPause();

        // The scroll position and playlist state are written on every pause, so they survive if
        // the process is later killed.
        savePlaybackState();

        configChanging = false;
    }

    /**
     * Called each time a dialog is shown. Dialog 2 is refilled from the trackInfo fields. For
     * dialog 3, the fetch of the pending track starts here, so showDialog(3) both opens the
     * spinner and starts the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            // The dialog is only filled while showingTrackInfo is set; onTrackInfoLoaded sets it
            // before showDialog(2).
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        tv.setText(getString(R.string.track_has_no_title));
                    } else {
                        tv.setText(trackInfoTitle);
                    }
                }

                // Each optional section has a heading, a divider line and a text. All three are
                // hidden together when the value is null or empty, and shown together otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its
                        // content. Without that, scrollTo would act on an unmeasured view and the
                        // restored offset would be lost.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

            }

        } else if (id == 3) {
            final AudioItem item = pendingTrack;
            if (item != null) {
                // Live streams fetch stream metadata only when their uri differs from
                // lastErrorHtml; otherwise the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewErrorHtml(item.uri)) {
                        pendingTrack = item;
                        MetadataFetchTask.PlaylistListener callback = new MetadataFetchTask.PlaylistListener() {

                            @Override
                            public void onMetadataLoaded(final TrackMetadata result) {
                                // The fetch callbacks post to the handler, so onTrackInfoLoaded
                                // runs on the UI thread. An error is reported as empty metadata
                                // rather than left unanswered, so the progress dialog always
                                // closes.
                                handler.post(new Runnable() {
                                    @Override public void run() {
                                        onTrackInfoLoaded(item, result);
                                    }
                                });
                            }

                            @Override
                            public void onError(String html, int code) {
                                handler.post(new Runnable() {
                                    @Override public void run() {
                                        onTrackInfoLoaded(item, TrackMetadata.empty());
                                    }
                                });
                            }

                        };

                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        onTrackInfoLoaded(item, TrackMetadata.empty());
                    }
                } else {

                    // Asset tracks are read through an asset file descriptor, and any other track
                    // through RemoteInfoTask. Both callbacks pass null metadata, so the dialog
                    // shows the item's title and description and clears the metadata sections.
                    pendingTrack = item;
                    String folder = null;
                    if (item.isAsset()) {
                        if (playlist != null) {
                            folder = playlist.folder;
                        }
                    }

                    // Post a response on the UI thread
                    final TrackInfoListener callback = new TrackInfoListener() {

                        @Override
                        public void onTrackInfoReceived(final TrackInfo result) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override public void run() {
                                        onTrackInfoLoaded(item, null);
                                    }
                                });
                            }
                        }

                        public void metadataFetchFailed() {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override public void run() {
                                        onTrackInfoLoaded(item, null);
                                    }
                                });
                            }
                        }

                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            String assetPath = uri;
                            // Asset path example: folder "music" and uri "a.mp3" give
                            // "music/a.mp3". A null or empty folder uses the uri alone.
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetInfoTask.execute(afd);
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override public void run() {
                                        callback.onTrackInfoReceived(null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending track, for example after the fetch was cancelled, the spinner is
                // removed. The removal is posted so it runs after dialog preparation has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the modes stored in preferences. An unknown repeat
     * mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu shuffleSubMenu = mi.getSubMenu();
            if (shuffleSubMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                mi = shuffleSubMenu.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu repeatSubMenu = mi.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                mi = repeatSubMenu.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1-3: ringtone, notification sound, alarm sound
        switch (requestCode) {
            case 1:
                // The request code is the sound type passed as pendingType in
                // saveWithStoragePermission, and pendingTrackIndex still holds the row. The sound
                // is only set when the first permission is granted.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed on to the base
        // class.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable playlist, the ad is refreshed and the manager's status
        // decides the next step. EXPANDED expands again, SAVED loads with a one-day maximum age,
        // and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio174399_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back. The track info scroll offset is only captured
        // when the dialog is showing; otherwise onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so a changed player preference takes effect when the activity comes
        // back.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending covers the gap between bindService and onServiceConnected, so two quick
        // starts don't bind twice. onStop unbinds and clears both flags once a bind was asked for,
        // whether or not the connection has been made.
        if (!serviceBound && !bindPending) {

            bindPending = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent startIntent = new Intent("com.fennorex.mihrajanatalfaynwsb3.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // sets the field back to null. Repeated starts therefore never register a receiver twice.
        if (audioReceiver == null) {
            // Set up receiver for notifications from the AudioService. Service may be already
            // playing when the activity is launched
            IntentFilter audioFilter = new IntentFilter("com.fennorex.mihrajanatalfaynwsb3.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fennorex.mihrajanatalfaynwsb3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fennorex.mihrajanatalfaynwsb3.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fennorex.mihrajanatalfaynwsb3.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fennorex.mihrajanatalfaynwsb3.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Set up receiver for notifications from the SetRingtoneService
            IntentFilter ringtoneFilter = new IntentFilter("com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Set up receiver for notifications from the Audio174399_PlaylistManager
            IntentFilter playlistFilter = new IntentFilter("com.fennorex.mihrajanatalfaynwsb3.Audio174399.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fennorex.mihrajanatalfaynwsb3.Audio174399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fennorex.mihrajanatalfaynwsb3.Audio174399.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fennorex.mihrajanatalfaynwsb3.Audio174399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            playlistFilter.addAction("com.fennorex.mihrajanatalfaynwsb3.Audio174399.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // The seek bar is refreshed from the service at once, in case a connection already exists.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If it has an expandable playlist and doesn't have a pending playlist
        // manager request, then update the save data.

        if (playlistExpandable && !Audio174399_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        // Remove pending AsyncTasks

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbind the service and unregister broadcast receivers

        if (serviceBound || bindPending) {
            // The unbind also runs when a bind was requested but not yet connected, which matches
            // the bindService call that set bindPending.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached title view and seek bar makes the next updateSeekBar look them up
        // again and reload the title from the service.
        trackTitleView = null;
        seekBar = null;

        // The spinner is taken off the menu item and the pending progress flag is cleared.
        hideRefreshProgress();
    }

    @Override protected void onToolbarSwatchReady(int color, int desaturatedColor) {
        // -1 means no swatch color. Only a real color recolors the control bar background; the
        // theme colors are applied either way using the desaturated color.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(desaturatedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * First step for a sound type when system settings cannot be written. It records the type and
     * row, then asks the user. "Yes" opens the system write-settings screen for this package with
     * request code 50, which onActivityResult handles; "No", cancel or any other button clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {

        pendingType = type;
        pendingTrackIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // "No"
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // "Yes"
                                // Request the permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fennorex.mihrajanatalfaynwsb3"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step. When the storage permission is missing, it shows a rationale dialog if the
     * system asks for one, or requests the permission directly. The type is the request code, so
     * onRequestPermissionsResult can map the answer back. When the permission is held, the sound
     * is set at once and the pending request is cleared.
     */
    private void saveWithStoragePermission(int type, int index) {

        pendingType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio174399.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Request types 1-3 map to the ringtone, notification and alarm sound types
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, as listIndex in the
     * activity's preferences; refreshPlaylistView scrolls back to it. The player state and current
     * track are stored only when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener handler,
            DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create().show();
    }

    /**
     * One Toast is reused, so quick successive messages replace its text instead of stacking up.
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, then
     * redraws, updates the indicator and stores the mode for getShuffleMode. Choosing SEQUENTIAL
     * only sets the mode and does not reorder either list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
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
            // When both references are the same playlist object, it has already been shuffled
            // above. It is only shuffled here when it is a different playlist, so one list is
            // never shuffled twice.
            boolean isDifferentPlaylist = playlist == null || !servicePlaylist.isIdentical(playlist);
            if (mode == Playlist.ShuffleMode.SHUFFLE && isDifferentPlaylist) {
                servicePlaylist.shuffle();
            }
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.fennorex.mihrajanatalfaynwsb3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The repeat mode goes to the service first, then to the local playlist, the indicator and
     * preferences. Each holder that is null is skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.fennorex.mihrajanatalfaynwsb3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE only changes the tint and keeps the current drawable. SEQUENTIAL and any
            // other mode set the shuffle icon again with the inactive tint.
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Looks up the seek bar each time and enables it only while the service plays this playlist.
     * In that case it sets max, position and total time, starts the once-a-second updater if
     * playing, installs the drag listener and updates the play/pause buttons. Otherwise the bar is
     * disabled.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            boolean isThisPlaylist = false;
            if (audioService != null) {
                isThisPlaylist = isPlayingThisPlaylist();
            }

            if (audioService != null && isThisPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view means the title has not been set since onStop or playTrack
                    // cleared it, so the service's now-playing text is loaded once here.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int dur = audioService.getDuration();
                    // Both times fall back to "0:00" when the service reports -1.
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist at the time of the drag. The time text follows the thumb in
                        // either case.
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                        // do nothing
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible. The pause button shows only while the service
        // is playing this playlist, and the play button shows in every other case.
        final boolean active = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // The time views are looked up on first use and then cached.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when no title view exists yet, because it is saved across
        // recreation and compared with no_track on state changes.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK has its own icon. OFF and ALL_TRACKS share the repeat icon and differ only
            // by inactive versus active tint.
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The final setColorFilter call with activeColor and SRC_IN decides how the
                    // indicator looks for ALL_TRACKS.
                    indicator.setColorFilter(
                            ThemeColors.resolveColor(this, R.attr.colorPrimary)
                    );
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets a row as one of the three sound types through SetRingtoneService. External storage must
     * be mounted, the index valid and the item not a live stream, and a ringtone also needs a
     * phone. Each refusal shows a toast; the service gets the item, the playlist folder and the
     * type.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other type throws
     * IllegalArgumentException, which the callers here never cause, because they pass only these
     * three.
     */
    private String getSoundTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    private boolean isPlayingThisPlaylist() {
        // Many UI updates depend on this check. It is true only when both objects exist and the
        // service's playlist isSameAs this one.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.fennorex.mihrajanatalfaynwsb3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // valueOf either returns a constant or throws IllegalArgumentException for an unknown
            // stored name. The fallback chain below therefore only runs when prefs is null. The
            // default stored name is OFF.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.fennorex.mihrajanatalfaynwsb3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // The same lookup as getRepeatMode, with SEQUENTIAL as the default name, and the
            // fallback again only reached when prefs is null.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Plays a row. It moves the playlist's current index, takes the item from the adapter and,
     * when both an item and a service exist, sends the playlist and a play intent for that index.
     * It then binds if needed, reusing the same intent; otherwise it refreshes the seek bar at
     * once.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem playItem = null;
        if (adapter != null) {
            playItem = adapter.getItem(index);
        }
        if (playItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar load the new track's title.
            trackTitleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service playlist counts as the same when it is null or isSameAs the old list.
            // This is computed before playlist is replaced, because it must compare against the
            // list the activity had before loading.
            if ("com.fennorex.mihrajanatalfaynwsb3.Audio174399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio174399_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    // The loaded list takes over the modes stored in preferences, so a saved file
                    // never overrides the user's current shuffle or repeat choice.
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After a load the state is saved at once through the manager, so the stored
                    // file matches what the activity now shows.
                    savePlaylistState();

                    if (sameServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this playlist, the time display starts blinking
                    // again.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.fennorex.mihrajanatalfaynwsb3.Audio174399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or expired load falls back to a full expansion, which later arrives as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.fennorex.mihrajanatalfaynwsb3.Audio174399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the LOADED case without the explicit save, since expandPlaylist
                // asks the manager to save after expanding. The refresh spinner is hidden whether
                // or not a playlist came back.
                boolean sameServicePlaylist = audioService != null &&
                                (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio174399_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.fennorex.mihrajanatalfaynwsb3.Audio174399.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.fennorex.mihrajanatalfaynwsb3.Audio174399.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is turned into a PlaylistStatus with valueOf. Only
                    // ERROR_EXPANDING hides the spinner, and other statuses are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as click listener and menu builder, or
     * hands the new playlist to the existing adapter. It then scrolls to the saved list position.
     * A pending resume plays track 0 when the service is stopped, or when it is paused on another
     * playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio174399));
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(playlist);
                }
            }

            // Scroll to the last location in the list
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (resumePending && playlist != null && audioService != null) {
                boolean sameServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameServicePlaylist)) {
                    playTrack(0);
                }
                resumePending = false;
            }
        }
    }

    /** Hands a reloaded playlist to the service, keeping the service's current track. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign playlist = newPlaylist just before calling, so the isIdentical check
        // compares the service's playlist with the reloaded one. If the service has no playlist,
        // the new one is handed over as it is. If it has a playlist that isSameAs does not match,
        // this returns early and the service keeps its own playlist. Otherwise the service's
        // current track is looked up in the reloaded list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginUpdate();
                // isIdentical compares the service's playlist with the reloaded one. When they are
                // identical, the index lookup is skipped and only the player state is copied.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If the service's index is -1 or points at a different track than the one
                    // playing, the playing item is looked up in the new list by item and then by
                    // uri. Example: index 3 in the old list, playing track found at 5 in the new
                    // list, so the index becomes 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSameTrack(
                            servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Find the current track in the reloaded playlist
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Only a valid index is applied; -1 leaves the reloaded playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // This also runs when the service had no playlist, so the reloaded list is handed over
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this playlist, so playback of
            // another activity's list never changes these controls.
            if (isPlayingThisPlaylist()) {
                if ("com.fennorex.mihrajanatalfaynwsb3.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.STATE");
                    // The state string from the broadcast is turned into a PlaybackState with
                    // valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state) {
                        case Stopped:
                            // Stopped resets position and time, shows the play button, stops the
                            // blink and blanks the title unless it already reads no_track.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Preparing shows the new title and the pause button and resets the
                        // position, ready for the Playing state that follows.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // Playing calls updateSeekBar, which restarts the once-a-second
                            // position updater.
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after any state change so the playing row's marker follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.fennorex.mihrajanatalfaynwsb3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.fennorex.mihrajanatalfaynwsb3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else
                if ("com.fennorex.mihrajanatalfaynwsb3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A non-empty text sent while stopped is
                    // blanked, unless the title already reads no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.fennorex.mihrajanatalfaynwsb3.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.fennorex.mihrajanatalfaynwsb3.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. It first sets a
     * freshly built playlist, with path, type, modes and class name, as the manager's current
     * list. The intent asks for the result to be saved to the JSON file, and the spinner stays
     * until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.fennorex.mihrajanatalfaynwsb3.Audio174399.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio174399_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio174399/playlist_648779_550641_174399";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio174399_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio174399_track_files);
        intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio174399_track_titles);
        intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio174399_track_descriptions);
        intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio174399_track_types);
        intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME", "Audio174399_playlist.json");
        intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Load the playlist in the background. If it isn't loaded, this will result in a broadcast
        // to expand the list
        Intent intent = new Intent("com.fennorex.mihrajanatalfaynwsb3.Audio174399.PlaylistManager.action.LOAD", null, this, Audio174399_PlaylistManager.class);
        intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME", "Audio174399_playlist.json");
        // The maximum age goes to the manager in milliseconds; onCreate passes one day, or 0 when
        // track info is involved.
        intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The activity's playlist is set as the manager's current list before the SAVE intent is sent,
     * because the manager reads the list from there instead of from the intent.
     */
    private void savePlaylistState() {

        // Save the playlist state through the playlist manager service
        Intent intent = new Intent("com.fennorex.mihrajanatalfaynwsb3.Audio174399.PlaylistManager.action.SAVE", null, this, Audio174399_PlaylistManager.class);
        intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME", "Audio174399_playlist.json");
        Audio174399_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void applyThemeColors(int color) {

        // -1 means no swatch. activeColor then comes from the toolbar theme's primary color when a
        // toolbar theme exists; otherwise the previous activeColor stays.
        if (color == -1) {
            int toolbarTheme = ThemeColors.resolveThemeResource(this, R.attr.toolbar_theme);
            // If it has a toolbar theme but no swatch, then use the toolbar theme color

            if (toolbarTheme != 0) {
                activeColor = ThemeColors.primaryColor(ThemeColors.themedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }

        // Match it to the toolbar theme, if included, or the active color

        int toolbarTheme = 0;

        // inactiveColor equals activeColor unless a toolbar theme provides a secondary color
        // derived from it.
        inactiveColor = activeColor;
        toolbarTheme = ThemeColors.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeColors.secondaryColor(ThemeColors.themedContext(
                    this, toolbarTheme), activeColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);}

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);}

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);}

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);}

        // Both indicators get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator apply the active tint when a mode is on.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);}

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);}

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    private boolean canWriteSettings() {
        // Before Android M writing settings needs no runtime grant, so this is always true there;
        // from M on the system grant decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean isNewErrorHtml(String html) {
        // True for a non-null value that differs from lastErrorHtml. A null uri returns false, so
        // that stream opens with empty metadata.
        return html != null && !html.equals(lastErrorHtml);
    }

    private static boolean cachedFileExists(Audio174399 activity, String uri) {
        // Static and given the activity, because the nested refresh task calls it. It returns
        // false when there is no cache service or the uri is null or empty.
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getPath(uri)).exists();
    }

    private boolean isPhoneAvailable() {
        // A missing TelephonyManager also counts as having a phone; only an explicit
        // PHONE_TYPE_NONE makes this false.
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and set back to null when the item is
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before refreshItem existed, so onCreateOptionsMenu can show
     * the spinner when it builds the menu.
     */
    private boolean refreshInProgress;
    private boolean needsRefresh;
    boolean showingTrackInfo;
    /**
     * With a menu item present, its action view becomes the progress layout and the pending flag
     * is cleared. Without one, only the flag is set.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);

            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        refreshInProgress = false;
    }

    /**
     * Clears the task and pending track right away, so a later save or cancel does not act on a
     * finished fetch. The view work is posted to the UI thread. That work closes the progress
     * dialog, builds the dialog text and opens the info dialog.
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {

                    removeDialog(3);

                    // Metadata counts as absent when it is null or the same object that
                    // TrackMetadata.empty() returns.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        // Title example: item title "Radio" and stream title "Song" give "Radio",
                        // a blank line, then "Song"; without a stream title only "Radio" is used.
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline +
                                    metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The shoutcast section has five lines separated by the system line
                        // separator. They are the online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast =
                                (metadata.online != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + newline +

                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners)
                                + newline +

                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + newline +

                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + newline +

                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        // No metadata
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    // Only the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset so the new dialog opens at the top instead of the
                    // previous track's position.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }
}
