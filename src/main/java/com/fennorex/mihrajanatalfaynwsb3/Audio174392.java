/*
 * Binding to AudioService and the broadcast receiver both last from onStart to onStop, so
 * audioService is null outside that span and every use of it is checked. showPlaylist is reached
 * from both the service connection and the manager's broadcasts, and whichever comes last can
 * switch the list to the service's own Playlist object. The trackInfo* fields are the state shared
 * by the lookup listeners, dialog 2's views and the saved instance state, which carries them
 * across a restart. Dialog 3's onPrepareDialog is what starts a lookup, so pendingTrack must be
 * set before showDialog(3).
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The Audio174392 screen. Its playlist opens through Audio174392_PlaylistManager (the saved copy
 * while it is younger than a day, else expanded from the Audio174392_track_* arrays and saved),
 * and is saved again on stop. A tapped row plays through AudioService; play/pause and the title
 * playing now follow the service's broadcasts. A row's context menu looks up the track's info:
 * dialog 3 shows while it is fetched, and the listeners at the end take the result to dialog 2.
 */
public class Audio174392 extends AndromoActivity
        implements AudioListAdapter.ItemClickListener, AudioListAdapter.RowMenuBuilder, View.OnClickListener {
    /**
     * Prefix for the manager's actions ("action.") and broadcasts ("broadcast."), completed by
     * managerIntent and the receiver.
     */
    private static final String MANAGER = "com.fennorex.mihrajanatalfaynwsb3.Audio174392.PlaylistManager.";
    /**
     * Prefix of the extra keys sent with every manager request.
     */
    private static final String MANAGER_EXTRA = "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.";
    /**
     * Prefix of AudioService's broadcasts that the receiver listens for.
     */
    private static final String AUDIO = "com.fennorex.mihrajanatalfaynwsb3.broadcast.";
    /**
     * Sent with every manager request as the file to load, save or expand into.
     */
    private static final String FILENAME = "Audio174392_playlist.json";

    /** The last stats page of a live stream that held no readable stats (set by MetadataListener) */
    String metadataError;
    /** What dialog 2 shows */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoYear;
    String trackInfoDescription;
    /** True while the fields above are to be shown in dialog 2 */
    boolean trackInfoLoaded;

    /** The stats of a live stream's server, shown in dialog 2's stream section */
    private String trackInfoStream;
    /**
     * Dialog 2's scroll offset, kept across restarts so a restored dialog reopens at the same
     * place. It is reset to 0 for each new lookup.
     */
    private int trackInfoScrollY;
    /**
     * Created in onCreateDialog(2) and null until then, which fillTrackInfoViews and
     * onSaveInstanceState check.
     */
    private View trackInfoView;
    /** The track whose info dialog 3 is fetching */
    private AudioItem pendingTrack;
    /**
     * The lookup in progress, kept so that onDestroy and cancelling dialog 3 can stop it.
     */
    private TrackInfoTask<?, ?> trackInfoTask;
    /**
     * The list being shown. It may be the service's own object (see showPlaylist) and is what
     * onStop saves.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioListAdapter adapter;
    /**
     * Runs the failure and fallback runnables on the main thread later, after dialog 3's
     * preparation has returned.
     */
    private final Handler handler = new Handler();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose service field yields the running instance.
            audioService = (AudioService) ((ServiceBinder<?>) binder).service.get();
            // Relisting lets the screen switch to the service's copy when the manager's reply came
            // first. If no playlist has arrived yet, only the controls are refreshed.
            showPlaylist(playlist);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /** Hears the playlist manager and the audio service */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Either reply means the manager now holds the playlist, which is read back through
            // getCurrentPlaylist.
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                setRefreshing(false);
                showPlaylist(Audio174392_PlaylistManager.getCurrentPlaylist());
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist, or a stale one
                expandPlaylist();
            } else if ((MANAGER + "broadcast.ERROR").equals(action)) {
                // A manager failure only stops the spinner, and the list keeps what it had.
                setRefreshing(false);
            } else if ((AUDIO + "ERROR").equals(action) && isPlayingThisPlaylist()) {
                ((TextView) findViewById(R.id.track_title)).setText(
                        intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.ERROR_MESSAGE"));
            } else {
                // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED and an audio ERROR while another
                // playlist plays all end up here.
                updateControls();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.pause).setOnClickListener(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AudioListAdapter(this, this, this, null, R.layout.audio_list_row_audio174392);
        recyclerView.setAdapter(adapter);

        // Dialog 2 is restored after onCreate, from these
        if (savedInstanceState != null && savedInstanceState.containsKey("TrackInfo")) {
            // The indexes 0 to 6 follow the order written in onSaveInstanceState, so both places
            // must change together.
            String[] info = savedInstanceState.getStringArray("TrackInfo");
            trackInfoTitle = info[0];
            trackInfoArtist = info[1];
            trackInfoAlbum = info[2];
            trackInfoGenre = info[3];
            trackInfoYear = info[4];
            trackInfoDescription = info[5];
            trackInfoStream = info[6];
            trackInfoLoaded = savedInstanceState.getBoolean("TrackInfoLoaded");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
        }

        // A load or expansion already under way reports to this screen as well
        if (!Audio174392_PlaylistManager.isLoadingOrExpanding(this)) {
            loadPlaylist();
        } else if (Audio174392_PlaylistManager.isExpanding(this)) {
            setRefreshing(true);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main_audio174392);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it isn't running. onServiceConnected arrives
        // later, so audioService stays null for the rest of onStart.
        bindService(new Intent("com.fennorex.mihrajanatalfaynwsb3.audio.action.START", null, this,
                AudioService.class), connection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { MANAGER + "broadcast.PLAYLIST_LOADED",
                MANAGER + "broadcast.PLAYLIST_NOT_LOADED", MANAGER + "broadcast.PLAYLIST_EXPANDED",
                MANAGER + "broadcast.ERROR", AUDIO + "STATE_CHANGED", AUDIO + "NOW_PLAYING_TEXT_CHANGED",
                AUDIO + "ERROR" }) {
            filter.addAction(action);
        }
        // A broadcast matches only if all of its categories are in the filter, so ones sent with
        // the default category still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Broadcasts that arrive while the screen is stopped are missed. onRestart makes up for
        // this by reloading a saved playlist.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back on the screen, the saved playlist is read again (and expanded anew once a day old)
        if (Audio174392_PlaylistManager.readStatus(this) == PlaylistStatus.SAVED) {
            loadPlaylist();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved with its current track, unless the manager is still at work on it
        if (playlist != null && !Audio174392_PlaylistManager.isSavingOrExpanding(this)) {
            // Handed to the manager first, because the SAVE request itself carries only the file
            // name.
            Audio174392_PlaylistManager.setCurrentPlaylist(playlist);
            startService(managerIntent("SAVE"));
        }
        // Paired with onStart. audioService is cleared by hand because an unbind doesn't call
        // onServiceDisconnected.
        unregisterReceiver(receiver);
        unbindService(connection);
        audioService = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            // Stops a lookup still running when the screen goes away.
            trackInfoTask.cancel(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoView != null) {
            // Read from the live view, because the field holds only the offset last restored or
            // reset.
            trackInfoScrollY = trackInfoView.getScrollY();
        }
        // Seven entries, in the order onCreate reads them back.
        outState.putStringArray("TrackInfo", new String[] { trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoGenre, trackInfoYear, trackInfoDescription, trackInfoStream });
        outState.putBoolean("TrackInfoLoaded", trackInfoLoaded);
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    }

    private Intent managerIntent(String action) {
        return new Intent(MANAGER + "action." + action, null, this, Audio174392_PlaylistManager.class)
                .putExtra(MANAGER_EXTRA + "FILENAME", FILENAME);
    }

    /** Asks for the saved playlist; one missing or a day old comes back as PLAYLIST_NOT_LOADED. */
    private void loadPlaylist() {
        // 24 * 3600 * 1000 = 86,400,000 ms, which is one day. The L suffix sends it as a long
        // extra.
        startService(managerIntent("LOAD").putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", 24 * 3600 * 1000L));
    }

    /** Has the manager build the playlist from the arrays, then save it. */
    private void expandPlaylist() {
        // An empty shell carrying only the path, type and screen name. It becomes the manager's
        // current playlist before EXPAND is sent.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(this);
        shell.path = "Audio174392/playlist_648779_550641_174392";
        shell.type = Playlist.PlaylistType.AUTOMATIC;
        shell.activityClassName = getClass().getName();
        Audio174392_PlaylistManager.setCurrentPlaylist(shell.build());
        // Passes the resource ids of the four parallel arrays, not their contents.
        startService(managerIntent("EXPAND")
                .putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio174392_track_files)
                .putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio174392_track_titles)
                .putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio174392_track_descriptions)
                .putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio174392_track_types)
                .putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));
        // The spinner stays until PLAYLIST_EXPANDED or ERROR arrives.
        setRefreshing(true);
    }

    /** The spinner shown while the playlist is expanded */
    private void setRefreshing(boolean refreshing) {
        findViewById(R.id.refresh_progress).setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    /**
     * Lists the playlist. While the service holds the same tracks, its copy is listed, so that both
     * share the current track.
     */
    private void showPlaylist(Playlist loaded) {
        // A null playlist only refreshes the controls.
        if (loaded != null) {
            // The manager's expansion keeps only some fields of the shell: the screen is named again
            loaded.activityClassName = getClass().getName();
            Playlist served = audioService != null ? audioService.getPlaylist() : null;
            // Both checks must pass for the service's object to be used. With no service bound,
            // served is null and the loaded copy is kept.
            playlist = loaded.isSameAs(served) && loaded.isIdentical(served) ? served : loaded;
            adapter.setPlaylist(playlist);
        }
        updateControls();
    }

    private boolean isPlayingThisPlaylist() {
        // False while unbound or before any playlist has arrived.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /** Shows pause while this playlist plays (play otherwise) and the title playing now. */
    private void updateControls() {
        boolean ours = isPlayingThisPlaylist();
        // A track the service is still preparing counts as playing, so pause already shows during
        // that time.
        boolean playing = ours && (audioService.isPlaying() || audioService.isPreparing());
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.track_title)).setText(ours ? audioService.getNowPlayingText() : "");
        // Redraws every row after each state change.
        adapter.notifyDataSetChanged();
    }

    /** Plays the track at the index (-1: the first); the current track resumes when paused. */
    private void playTrack(int index) {
        if (audioService != null && playlist != null) {
            // The service gets this playlist first, so a tap moves playback here even if another
            // playlist was playing.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                    .putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.TRACK_INDEX", index));
        }
    }

    @Override
    public void onItemClick(int index) {
        // A negative index plays nothing. -1 reaches playTrack only through onClick.
        if (index >= 0) {
            playTrack(index);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.play) {
            // With no playlist yet, -1 is passed and playTrack does nothing, because it needs a
            // playlist.
            playTrack(playlist != null ? playlist.getCurrentIndex() : -1);
        } else if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
        }
    }

    /** The item id is the row's index. */
    @Override
    public void buildContextMenu(ContextMenu menu, int index) {
        AudioItem item = adapter.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Using the row index as the item id lets onContextItemSelected find the track again
            // without storing it.
            menu.add(Menu.NONE, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = adapter.getItem(menuItem.getItemId());
        // An index with no item goes to the default handling.
        if (item == null) {
            return super.onContextItemSelected(menuItem);
        }
        pendingTrack = item;
        // Cleared so that a previous stream's stats don't show for a file track, since the file
        // listeners never set this field.
        trackInfoStream = null;
        // Showing dialog 3 runs onPrepareDialog, which starts the lookup for pendingTrack.
        showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // 2: track info, 3: getting track info
        if (id == 2) {
            // Kept in a field so that fillTrackInfoViews and onSaveInstanceState can reach the
            // dialog's views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null).create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Once dismissed, onPrepareDialog skips refilling dialog 2 until a lookup sets
                    // the flag again.
                    trackInfoLoaded = false;
                }
            });
            return dialog;
        } else if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                    }
                    // removeDialog drops the cached dialog, so the next showDialog(3) builds a
                    // fresh one and runs onPrepareDialog again.
                    removeDialog(3);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // A restored dialog 2 is filled from the saved fields only while trackInfoLoaded holds.
        if (id == 2 && trackInfoLoaded) {
            fillTrackInfoViews();
        } else if (id == 3) {
            // Runs on every showing of dialog 3, so each showing starts a new lookup.
            fetchTrackInfo(pendingTrack);
        }
    }

    /**
     * Starts the lookup of the track's info: a live stream's server stats, or the tags of a
     * packaged or remote file. Without a track (dialog 3 restored after a restart), it fails.
     */
    private void fetchTrackInfo(AudioItem item) {
        if (item == null) {
            // Posted rather than run directly, so removeDialog(3) happens after dialog 3's
            // preparation has finished.
            handler.post(new TrackInfoFailedRunnable(this));
        } else if (item.type.isLiveStream()) {
            MetadataFetchTask task = new MetadataFetchTask(new MetadataListener(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
        } else if (item.isAsset()) {
            // Assets sit under the playlist's folder when it has one. For example, folder "a" and
            // uri "b.mp3" open "a/b.mp3", and a null or empty folder opens the uri as it is.
            String folder = playlist != null ? playlist.folder : null;
            try {
                AssetFileDescriptor descriptor = getAssets().openFd(
                        folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                AssetInfoTask task = new AssetInfoTask(new ItemTrackInfoListener(this, item));
                trackInfoTask = task;
                task.execute(descriptor);
            } catch (IOException e) {
                // An asset that can't be opened still gets a dialog with the item's own title and
                // description.
                handler.post(new ShowItemInfoRunnable(this, item));
            }
        } else {
            // Any other track is read from its uri by RemoteInfoTask.
            RemoteInfoTask task = new RemoteInfoTask(new ItemTrackInfoListener(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * Shows a live stream's info: its title and description, and the stream's title and its
     * server's stats when there are any (null or TrackMetadata.empty(): none).
     */
    private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Closes the progress dialog first, and removeDialog also drops it from the cache.
        removeDialog(3);
        setRefreshing(false);
        trackInfoTitle = item.title;
        // TrackMetadata.empty() is compared by reference, as the shared empty result.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // A stream title goes under the item title after a blank line, as in "Station", two
            // line separators, then "Song".
            if (metadata.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getStreamTitle();
            }
            // A nonzero online field picks the online status. The listener and bitrate figures
            // follow on separate lines in the stream section.
            trackInfoStream = getString(metadata.online != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)
                    + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        // A live stream has no file tags, so these empty strings hide their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoGenre = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        // Set before showDialog so that onPrepareDialog fills the views.
        trackInfoLoaded = true;
        showDialog(2);
    }

    /** Fills dialog 2's views from the fields; an empty field hides its section. */
    private void fillTrackInfoViews() {
        final View view = trackInfoView;
        // Null until dialog 2 has been created once. onPrepareDialog fills the views after that.
        if (view == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.title_text)).setText(trackInfoTitle == null || trackInfoTitle.length() == 0
                ? getString(R.string.track_has_no_title) : trackInfoTitle);
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.genre_heading, R.id.genre_line, R.id.genre_text, trackInfoGenre);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoStream);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        // Scrolled once the dialog is laid out
        view.post(new Runnable() {
            @Override
            public void run() {
                view.scrollTo(0, trackInfoScrollY);
            }
        });
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        // Null and empty both hide the heading, line and text views together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** Takes a live stream's stats to dialog 2 */
    static final class MetadataListener implements MetadataFetchTask.PlaylistListener {
        final Audio174392 activity;
        final AudioItem item;

        MetadataListener(Audio174392 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata metadata) {
            activity.showTrackInfo(item, metadata);
        }

        @Override
        public final void onError(String message, int status) {
            // Only ERROR_BAD_STATS and ERROR_NO_STATS are stored in metadataError; any other
            // failure leaves it unchanged.
            switch(status) {
                case MetadataFetchTask.ERROR_BAD_STATS:
                case MetadataFetchTask.ERROR_NO_STATS:
                    activity.metadataError = message;
                    break;
                default:
                    break;
            }
        }
    }

    /** Takes a file's tags to dialog 2 */
    static final class ItemTrackInfoListener implements TrackInfoListener {
        final Audio174392 activity;
        final AudioItem item;

        ItemTrackInfoListener(Audio174392 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfoReceived(TrackInfo info) {
            // Closes the progress dialog and spinner before any field is written.
            activity.removeDialog(3);
            activity.setRefreshing(false);
            activity.trackInfoTitle = item.title;
            // A null info still yields a complete dialog. Title and description come from the item, and
            // the other fields are blanked.
            if(info != null) {
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
                activity.trackInfoGenre = info.genre;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoGenre = "";
            }

            // Year is always blank on this path, even when info is present.
            activity.trackInfoYear = "";
            activity.trackInfoDescription = item.description;
            // Fills a dialog 2 that already exists right away. onPrepareDialog fills it again once
            // showDialog(2) runs with the flag set.
            activity.fillTrackInfoViews();
            activity.trackInfoLoaded = true;
            activity.trackInfoScrollY = 0;
            activity.showDialog(2);
        }
    }

    /**
     * Fallback that shows the track dialog with only the item's title and description; every other
     * field is blank.
     */
    static final class ShowItemInfoRunnable implements Runnable {
        final Audio174392 activity;
        final AudioItem item;

        ShowItemInfoRunnable(Audio174392 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Posted from fetchTrackInfo when the asset can't be opened, so it runs after dialog 3
            // has been prepared.
            activity.removeDialog(3);
            activity.setRefreshing(false);
            activity.trackInfoScrollY = 0;
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
            activity.trackInfoYear = "";
            activity.trackInfoDescription = item.description;
            activity.fillTrackInfoViews();
            activity.trackInfoLoaded = true;
            activity.showDialog(2);
        }
    }

    /** Closes dialog 3 and shows a long toast in place of the track dialog */
    static final class TrackInfoFailedRunnable implements Runnable {
        final Audio174392 activity;

        TrackInfoFailedRunnable(Audio174392 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Dialog 2 isn't shown, and trackInfoLoaded and the fields keep their earlier values.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
