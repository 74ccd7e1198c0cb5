/*
 * Drives the Audio174397 activity under Robolectric against a real bound AudioService, covering
 * playback controls, the seek bar, remembered shuffle and repeat modes, sharing, the per-row
 * context menu, track info lookups and setting system sounds. Each test calls launch() and then
 * acts through small helpers. Those helpers click a view or menu item, call idle(), then run
 * whatever services the screen started, so one user action passes through the activity,
 * AudioService and Audio174397_PlaylistManager in the order it would on a device. The tests share
 * the bound service, the activity controller, an optional local stats server and a counter of the
 * requests that server receives. setUp registers media durations before binding, and tearDown
 * stops the server and clears the data-source registry.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import static com.fennorex.mihrajanatalfaynwsb3.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio174397 screen opened from the launcher, with AudioService bound for real and the
 * services it starts run through their own classes: each job as a user sees it, then the rules of
 * this screen's own code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Audio174397Test {
    /**
     * Package prefix joined onto intent actions, extra keys and the preferences file name, e.g. P
     * + "extra.TRACK_INDEX".
     */
    private static final String P = "com.fennorex.mihrajanatalfaynwsb3.";
    /**
     * Name of the playlist file in the app's private files; saveRemotePlaylist writes it, and one
     * test deletes it through getFileStreamPath so the manager has to expand the resource arrays
     * instead.
     */
    private static final String FILE = "Audio174397_playlist.json";
    private static final String PLAYLIST_ID = "Audio174397/playlist_648779_550641_174397";
    /**
     * A stats body whose fields the live-stream test reads back: 12 listeners, 40 peak, 100
     * maximum, 9 unique, 128 kbps, and "Drum Circle" appended to the stream title.
     */
    private static final String STATS = "<html><body>12,1,40,100,9,128,Drum Circle</body></html>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bound once per test in setUp and shared by every test, so assertions read the very service
     * state that the screen's taps drive.
     */
    private AudioService audio;
    /**
     * Kept so tests can pause, stop and destroy the activity, or recreate it to simulate a
     * rotation.
     */
    private ActivityController<Audio174397> controller;
    /**
     * Must be reassigned from controller.get() after every recreate, because the old instance is
     * no longer the one on screen.
     */
    private Audio174397 screen;
    /**
     * Stays null unless a test calls serve, which is why tearDown checks before stopping it.
     */
    private HttpServer server;
    /**
     * Incremented for each request the stats server receives; the failed-lookup test relies on it
     * staying at 1 across a rotation.
     */
    private final AtomicInteger statsRequests = new AtomicInteger();

    @Before
    public void setUp() throws IOException {
        // The durations registered here are what the seek bar test reads back: 3000 ms for low_hum
        // gives a bar maximum of 3000 and a total time of 0:03.
        addMediaInfo("Audio174397/low_hum.wav", 3000);
        addMediaInfo("Audio174397/high_whistle.wav", 2000);
        // Bound before any launch, so the screen works with this same service instance and tests
        // can inspect it directly.
        audio = bindAudioService();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // Clears Robolectric's data-source registry so metadata added with
        // ShadowMediaMetadataRetriever in one test does not carry into the next.
        DataSource.reset();
    }

    /** Opens the screen as the launcher does, with a tap on its title. */
    private void launch() {
        // setup() drives the activity through create, start, postCreate, resume and visible; the
        // idle that follows lets the work the screen posted on the way finish before any
        // assertion.
        controller = Robolectric.buildActivity(Audio174397.class, launcherIntent(3)).setup();
        screen = controller.get();
        idle();
    }

    /** Runs the services the screen started, each through its own class, in order. */
    private void runStartedServices() {
        ScreenTestSupport.runStartedServices(audio, Audio174397_PlaylistManager.class);
    }

    private View row(int index) {
        return laidOutRow((RecyclerView) screen.findViewById(R.id.recycler), index);
    }

    private int rows() {
        // Counts adapter items rather than laid-out children, so rows that are not on screen still
        // count.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private String rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
    }

    /** The current track's row shows its title in bold. */
    private boolean isBold(int index) {
        return isBoldText((TextView) row(index).findViewById(R.id.row_title));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(int id) {
        // The order matters: click, then idle so posted work and service start requests land, then
        // run those services so their reply reaches the views before the caller asserts.
        screen.findViewById(id).performClick();
        idle();
        runStartedServices();
    }

    /** Long-presses a row and returns the titles of its context menu. */
    private List<String> rowMenu(int index) {
        return menuTitles(contextMenu(row(index)));
    }

    /** Chooses an item of a row's context menu. */
    private void choose(int row, String title) {
        // rowMenu long-presses the row and leaves its menu as the latest alert dialog, so the
        // title's position in the returned list is also the item position that is clicked.
        int item = rowMenu(row).indexOf(title);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
        runStartedServices();
    }

    private Menu options() {
        // onPrepareOptionsMenu is called by hand so visibility and checked states reflect the
        // current state, e.g. shuffle shown as checked after a relaunch.
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void chooseOption(int id) {
        // Goes through the activity's menu handling just as a tap on the item would.
        shadowOf(screen).clickMenuItem(id);
        idle();
        runStartedServices();
    }

    /** Answers the latest confirmation dialog with its positive button and returns its message. */
    private static String confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is read before the button is pressed, since pressing a button normally
        // dismisses the dialog.
        String message = message(dialog);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        return message;
    }

    /** Serves a live stream's stats page (or none: 404) on 127.0.0.1. */
    private String serve(final String statsPage) throws IOException {
        // A latch created with a count of zero is already open, so nothing waiting on it ever
        // blocks and every request is answered at once.
        server = serveStats(statsPage, new CountDownLatch(0), statsRequests);
        return address(server);
    }

    /** Saves this screen's playlist file with a live stream and a remote track of the server. */
    private void saveRemotePlaylist(String base) throws IOException {
        // The four arrays are parallel per track: files, titles, descriptions and types. Index 0
        // is a live stream at base/;stream.mp3; index 1 is a remote file at base/drum.wav with an
        // empty description.
        Playlist playlist = new Playlist.PlaylistExpander(PLAYLIST_ID, null)
            .expand(new String[] { base + "/;stream.mp3", base + "/drum.wav" },
                new String[] { "Drum Radio", "Night Drum" }, new String[] { "Live from the square", "" },
                new String[] { "LIVE_STREAM", "REMOTE_FILE" })
            .build();
        // Written to FILE, where the manager looks when the screen asks it to load.
        new Playlist.PlaylistStorage(playlist).save(app, FILE);
    }

    /** The manager loads the playlist file as the screens ask it to. */
    private void managerLoads() {
        loadSavedPlaylist(Audio174397_PlaylistManager.class, "Audio174397");
    }

    @Test
    public void opensFromTheLauncherWithItsTracks() {
        launch();
        assertEquals("Festival Drums", screen.getTitle().toString());
        assertEquals(2, rows());
        assertEquals("Low Hum", rowTitle(0));
        assertEquals("High Whistle", rowTitle(1));
        assertEquals("A short high whistle.", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // The seek bar stays disabled until a track of this screen is playing.
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        // Packaged tracks only: the list is built on the spot and has nothing to refresh
        assertNull(options().findItem(R.id.refresh));
        // Share is always offered, even when nothing is playing.
        assertNotNull(options().findItem(R.id.share));
    }

    @Test
    public void theManagersPlaylistLoadsFreshOrIsExpandedAndSaved() throws Exception {
        // The server is started first so its address can be stored inside the saved playlist.
        saveRemotePlaylist(serve(STATS));
        launch();
        managerLoads();
        assertEquals("Drum Radio", rowTitle(0));
        assertEquals("Night Drum", rowTitle(1));
        // The manager's started work has to run before it records its status as SAVED.
        runStartedServices();
        assertEquals(PlaylistStatus.SAVED, Audio174397_PlaylistManager.readStatus(app));

        // No file: the screen has the manager expand its arrays, and it saves them
        assertTrue(app.getFileStreamPath(FILE).delete());
        // With the file deleted, the same load makes the manager expand the packaged arrays, which
        // replaces the remote rows with the two packaged tracks.
        managerLoads();
        runStartedServices();
        assertEquals("Low Hum", rowTitle(0));
        assertEquals("High Whistle", rowTitle(1));
        assertEquals(PlaylistStatus.SAVED, Audio174397_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).isFile());
    }

    @Test
    public void refreshHasTheManagerExpandTheArraysAgain() throws Exception {
        saveRemotePlaylist(serve(STATS));
        launch();
        managerLoads();
        runStartedServices();
        assertEquals("Drum Radio", rowTitle(0));
        // The menu shows refresh only when the arrays hold tracks the manager expands; this
        // screen's are packaged, so the item is handed on as the action bar would hand it
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        idle();
        // Peeking does not remove the intent, so runStartedServices still runs this EXPAND request
        // afterwards.
        assertEquals(P + "Audio174397.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
        runStartedServices();
        assertEquals("Low Hum", rowTitle(0));
        assertEquals(2, rows());
        assertEquals(PlaylistStatus.SAVED, Audio174397_PlaylistManager.readStatus(app));
    }

    @Test
    public void rowTapPlaysTheTrack() {
        launch();
        row(1).performClick();
        idle();
        runStartedServices();
        assertEquals("High Whistle", text(R.id.track_title));
        assertTrue(audio.isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // Only the current track's row is bold, so row 0 must not be.
        assertTrue(isBold(1));
        assertFalse(isBold(0));
    }

    @Test
    public void playPauseNextPreviousAndStop() {
        launch();
        tap(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals("Low Hum", text(R.id.track_title));

        // Pausing swaps the buttons back, and the service reports paused rather than stopped.
        tap(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

        // Next from row 0 moves to row 1, and the bold marker moves with it.
        tap(R.id.next);
        assertTrue(audio.isPlaying());
        assertEquals("High Whistle", text(R.id.track_title));
        assertTrue(isBold(1));

        tap(R.id.prev);
        assertEquals("Low Hum", text(R.id.track_title));
        assertTrue(isBold(0));

        // Stop is reached only through the options menu; afterwards the title and elapsed time are
        // reset.
        chooseOption(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void seekBarShowsTheTimesAndSeeks() {
        launch();
        row(0).performClick();
        idle();
        runStartedServices();
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(3000, bar.getMax());
        assertEquals("0:03", text(R.id.time_total));

        // setProgress alone reports fromUser as false, so the listener is called by hand with
        // true, as a drag would; 2000 ms then shows as 0:02.
        bar.setProgress(2000);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        idle();
        assertEquals(2000, audio.getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreRememberedForTheNextOpening() {
        launch();
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
            shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // A full teardown, so the next launch has to read the remembered modes instead of any
        // saved instance state.
        controller.pause().stop().destroy();

        launch();
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
        row(0).performClick();
        idle();
        runStartedServices();
        // The modes are checked on the service only after a track has been played from this
        // screen.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());

        // Shuffle > On with a track playing: the rows show the new order, and a tap plays the row it shows
        rowsFollowTheShuffle((RecyclerView) screen.findViewById(R.id.recycler), audio, () -> chooseOption(R.id.shuffle_mode_on), this::runStartedServices);
    }

    @Test
    public void shareTellsWhatIsPlaying() {
        launch();
        chooseOption(R.id.share);
        // With nothing playing, the shared text names the app instead of a track.
        assertEquals("Listening to Mihrajan Al Faynws", sharedText(screen));

        row(1).performClick();
        idle();
        runStartedServices();
        chooseOption(R.id.share);
        assertEquals("Listening to High Whistle", sharedText(screen));
    }

    @Test
    public void rowMenuSharesItsTrack() throws Exception {
        launch();
        choose(0, "Share");
        assertEquals("Listening to Low Hum", sharedText(screen));

        // A remote track's text ends with its address
        String base = serve(STATS);
        saveRemotePlaylist(base);
        managerLoads();
        choose(1, "Share");
        assertEquals("Listening to Night Drum " + base + "/drum.wav", sharedText(screen));
    }

    @Test
    public void trackInfoOfAPackagedTrackShowsItsTagsAfterTheProgress() throws Exception {
        // The tags of the packaged track, as the retriever reads them from its file descriptor
        DataSource track = packagedTrack();
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Drum Corps");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        launch();
        assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
            rowMenu(0));
        assertEquals("Low Hum", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // A no-op executor keeps the lookup from running, so the progress dialog stays up for the
        // assertions below.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        choose(0, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals("Getting track info…", shadowOf((ProgressDialog) progress).getMessage().toString());
        // A rotation while it runs starts the lookup again in the new screen
        ShadowPausedAsyncTask.reset();
        controller.recreate();
        screen = controller.get();

        Dialog info = trackInfo();
        assertEquals("Low Hum", section(info, R.id.title_text));
        assertEquals("Drum Corps", section(info, R.id.artist_text));
        // No album tag was added for this track, so that section is left out and reads as null.
        assertNull(section(info, R.id.album_text));
        assertEquals("2019", section(info, R.id.year_text));
        assertNull(section(info, R.id.shoutcast_text));
        assertEquals("A steady low hum.", section(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStats() throws Exception {
        saveRemotePlaylist(serve(STATS));
        launch();
        managerLoads();
        choose(0, "Track info");
        Dialog info = trackInfo();
        // The song name from the stats page is added under the stream title after a blank line.
        assertEquals("Drum Radio\n\nDrum Circle", section(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\n"
            + "Bit rate: 128 kbps", section(info, R.id.shoutcast_text));
        assertEquals("Live from the square", section(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteTrackShowsItsTags() throws Exception {
        String base = serve(STATS);
        saveRemotePlaylist(base);
        // Metadata is keyed by the same URL the playlist stores for row 1.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "/drum.wav"),
            MediaMetadataRetriever.METADATA_KEY_ALBUM, "Night Songs");
        launch();
        managerLoads();
        choose(1, "Track info");
        Dialog info = trackInfo();
        assertEquals("Night Drum", section(info, R.id.title_text));
        assertEquals("Night Songs", section(info, R.id.album_text));
        assertNull(section(info, R.id.shoutcast_text));
        // The empty description saved for this track produces no description section.
        assertNull(section(info, R.id.description_text));
    }

    @Test
    public void aFailedStreamLookupShowsTheTrackAloneAndIsNotRepeated() throws Exception {
        saveRemotePlaylist(serve(null));
        launch();
        managerLoads();

        choose(0, "Track info");
        Dialog info = trackInfo();
        assertEquals("Drum Radio", section(info, R.id.title_text));
        assertNull(section(info, R.id.shoutcast_text));
        // Exactly one stats request was made, the one that failed.
        assertEquals(1, statsRequests.get());
        press(info, DialogInterface.BUTTON_POSITIVE);

        // The stream whose stats failed is not asked again, even after a rotation
        controller.recreate();
        screen = controller.get();
        managerLoads();
        choose(0, "Track info");
        assertEquals("Drum Radio", section(trackInfo(), R.id.title_text));
        assertEquals(1, statsRequests.get());
    }

    @Test
    public void cancellingTheProgressDropsTheLookup() throws Exception {
        // The lookup is held pending so the cancel happens while it is still running.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        launch();
        choose(1, "Track info");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.cancel();
        idle();
        assertFalse(progress.isShowing());

        // Rotating now restarts no lookup
        controller.recreate();
        screen = controller.get();
        idle();
        // Only the cancelled progress dialog exists, and it stays hidden after recreation.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void setsATrackAsAlarmNotificationAndRingtoneAfterAskingForBothPermissions() throws Exception {
        // Starts with write-settings denied and the storage permission flagged to show its
        // rationale, so both requests appear in turn.
        mediaStore(3);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        launch();

        choose(0, "Set as alarm sound");
        // The write-settings explanation comes first; confirming it opens the system settings
        // screen for this package.
        assertEquals(app.getString(R.string.write_settings_permission_request), confirm());
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.fennorex.mihrajanatalfaynwsb3", settings.getDataString());

        // The user allows it on the settings screen, then agrees to the storage request
        allowWriteSettings(true);
        // Returning from the settings screen with the permission now allowed moves on to the
        // storage request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        assertEquals(app.getString(R.string.file_save_permission_request), confirm());
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        grantRequestedPermission(screen);
        runStartedServices();
        // After the grant, the alarm points at the first stored sound, and the provider's first
        // row carries the track title.
        assertEquals(sound(1), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals("Low Hum", MediaStoreProvider.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));

        // With both permissions held, the sound is set at once
        choose(1, "Set as notification sound");
        assertEquals(sound(2), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("High Whistle", MediaStoreProvider.rows.get(1).getAsString(MediaStore.MediaColumns.TITLE));
        choose(0, "Set as ringtone");
        assertEquals(sound(3), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void rotationKeepsTheTrackInfoAndTheList() throws Exception {
        launch();
        choose(1, "Track info");
        Dialog before = trackInfo();
        controller.recreate();
        screen = controller.get();
        idle();
        Dialog info = ShadowDialog.getLatestDialog();
        // The recreated screen shows a new dialog for the same track, and the old dialog is no
        // longer showing.
        assertNotSame(before, info);
        assertFalse(before.isShowing());
        assertTrue(info.isShowing());
        assertEquals("High Whistle", section(info, R.id.title_text));
        assertEquals("A short high whistle.", section(info, R.id.description_text));
        assertEquals(2, rows());
        assertEquals("Low Hum", rowTitle(0));
    }

    // The rules of this screen's own code

    @Test
    public void anotherScreensPlaybackIsLeftAloneAndNotShown() throws Exception {
        // Shares the folder and resource arrays of this screen but has a different id, so it
        // stands for another screen's playback.
        Playlist other = new Playlist.PlaylistExpander("Audio174395/other", "Other")
            .withResources(app, R.array.Audio174397_track_files, R.array.Audio174397_track_titles,
                R.array.Audio174397_track_descriptions, R.array.Audio174397_track_types)
            .build();
        other.folder = "Audio174397";
        audio.setPlaylist(other);
        // Playback is started at index 1 directly through the service, before this screen ever
        // opens.
        startCommand(audio, new Intent(audio.getPlayAction(), null, app, AudioService.class)
            .putExtra(P + "extra.TRACK_INDEX", 1));
        idle();
        assertTrue(audio.isPlaying());

        launch();
        // Opening the screen leaves the other playlist in place instead of replacing it.
        assertSame(other, audio.getPlaylist());
        // The controls show no playback, since the playing list is not this screen's.
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertTrue(shown(R.id.play));
        tap(R.id.next);
        // After the next tap the service's current item is High Whistle while the list still marks
        // row 0, so the screen neither follows nor shows that playback.
        assertEquals("High Whistle", audio.getCurrentItem().title);
        assertTrue(isBold(0));

        // The manager's playlist is not pushed to the service either
        saveRemotePlaylist(serve(STATS));
        managerLoads();
        assertSame(other, audio.getPlaylist());
    }

    @Test
    public void aLoadedPlaylistTakesTheRememberedModes() throws Exception {
        // commit() writes synchronously, so the remembered repeat mode is in place before the
        // screen opens.
        app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).edit()
            .putString("REPEAT_MODE", "ONE_TRACK").commit();
        saveRemotePlaylist(serve(STATS));
        launch();
        managerLoads();
        assertEquals("Drum Radio", audio.getPlaylist().getItem(0).title);
        // The playlist loaded from the file takes the remembered ONE_TRACK mode.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
    }

    @Test
    public void soundsAreRefusedForLiveStreamsWithoutStorageAndRingtonesWithoutAPhone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is granted and the phone type is set to none, so the ringtone refusal comes only
        // from the missing phone.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        saveRemotePlaylist(serve(STATS));
        launch();
        managerLoads();
        // Without a phone the row menu drops the ringtone entry.
        assertFalse(rowMenu(0).contains("Set as ringtone"));
        // The menu is dismissed so that the next choose opens and clicks a fresh one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        choose(0, "Set as alarm sound");
        // Row 0 is the live stream, which cannot become a sound even with storage available.
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // Removing storage makes the remote track in row 1 fail for the storage reason instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(1, "Set as notification sound");
        assertEquals("Cannot set the notification sound: no external storage is available",
            ShadowToast.getTextOfLatestToast());
    }
}
