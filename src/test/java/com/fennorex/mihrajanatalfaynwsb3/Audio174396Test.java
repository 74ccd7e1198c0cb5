/*
 * Robolectric tests that drive the Audio174396 activity as a user would, with one AudioService
 * bound in setUp and shared by every test, which read its playback state directly. Each test calls
 * launch(), then acts through tap, choose or chooseOption. These helpers click, idle the main
 * looper and, where the action may start services, run them, so that a service's effects can be
 * seen before the assertions. Tests with remote tracks first start a local HttpServer through
 * serve(), then save a playlist file that points at it, then have the manager load that file;
 * tearDown stops the server.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import static com.fennorex.mihrajanatalfaynwsb3.ScreenTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio174396 screen opened from the launcher, with AudioService bound for real and the
 * services it starts run through their own classes: each job as a user sees it, then the rules of
 * this screen's own code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Audio174396Test {
    /**
     * Name of the saved playlist file: PlaylistStorage writes it, getFileStreamPath finds it, and
     * deleting it forces the manager to expand its own arrays.
     */
    private static final String FILE = "Audio174396_playlist.json";
    /**
     * Permission string that is compared with the screen's last request, then granted or denied
     * through the shadow application.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String PLAYLIST_ID = "Audio174396/playlist_648779_550641_174396";

    /**
     * The Robolectric application, used for assets, file paths, permissions and the default sound
     * settings.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private ActivityController<Audio174396> controller;
    private Audio174396 screen;
    private HttpServer server;
    /**
     * Counts requests that reach the stats handler; the failed-stream test expects 1, then 2, then
     * still 2 to show a failure is remembered.
     */
    private final AtomicInteger statsRequests = new AtomicInteger();
    /**
     * Byte streams from mediaStore(2) that receive the copied sound data; index 0 holds the first
     * sound written.
     */
    private List<ByteArrayOutputStream> copiedSounds;

    @Before
    public void setUp() throws IOException {
        // Registers a 3000 ms duration, which the seek bar test reads back as a maximum of 3000
        // and a total time of "0:03".
        addMediaInfo("Audio174396/harbour_horn.wav", 3000);
        addMediaInfo("Audio174396/rain_tone.wav", 2000);
        // Bound before any launch, so the screen and the assertions deal with this same service
        // instance.
        audio = bindAudioService();
    }

    @After
    public void tearDown() {
        // Only serve() sets the server, so tests without remote tracks leave it null.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Opens the screen as the launcher does, with a tap on its title. */
    private void launch() {
        // setup() drives the activity through create, start and resume; the idle afterwards runs
        // whatever the screen posted while doing so.
        controller = Robolectric.buildActivity(Audio174396.class, launcherIntent(2)).setup();
        screen = controller.get();
        idle();
    }

    /** Runs the services the screen started, each through its own class, in order. */
    private void runStartedServices() {
        ScreenTestSupport.runStartedServices(audio, Audio174396_PlaylistManager.class);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int index) {
        return laidOutRow(list(), index);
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

    /**
     * The order matters: idling first delivers work the click posted, which may start services,
     * and only then are those services run.
     */
    private void tap(int id) {
        screen.findViewById(id).performClick();
        idle();
        runStartedServices();
    }

    private AlertDialog rowMenu(int index) {
        return contextMenu(row(index));
    }

    /** Chooses an item of a row's context menu. */
    private void choose(int row, String title) {
        // Fails the test unless the row's context menu is showing and titled with that row's
        // title.
        AlertDialog menu = rowMenu(row);
        assertTrue(menu.isShowing());
        assertEquals(rowTitle(row), shadowOf(menu).getTitle().toString());
        // Picks the item by its position in the menu's title list, so callers name items by
        // visible text; choose never runs started services, and callers do that themselves where
        // needed.
        shadowOf(menu).clickOnItem(menuTitles(menu).indexOf(title));
        idle();
    }

    private void chooseOption(int id) {
        shadowOf(screen).clickMenuItem(id);
        idle();
        runStartedServices();
    }

    /** The progress dialog shown while the track info is looked up. */
    private static ProgressDialog progressDialog() {
        // Returns the first ProgressDialog among the shown dialogs; if there is none, the
        // AssertionError fails the test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                return (ProgressDialog) dialog;
            }
        }
        throw new AssertionError("no progress shown");
    }

    /**
     * Serves a live stream's stats page (or none: 404), once the answer is let go, and a remote
     * track on 127.0.0.1; returns the server's address.
     */
    private String serve(final String statsPage, final CountDownLatch answer) throws IOException {
        // The counter and latch go to serveStats: each stats request is counted, and its answer
        // waits until the latch reaches zero.
        server = serveStats(statsPage, answer, statsRequests);
        server.createContext("/chant.wav", exchange -> {
            // Serves the packaged harbour horn bytes with their exact length, which is why a
            // remote track's copied sound is compared with that asset.
            byte[] body = app.getAssets().open("Audio174396/harbour_horn.wav").readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return address(server);
    }

    private String serve(String statsPage) throws IOException {
        // A latch of count zero lets every stats request be answered at once.
        return serve(statsPage, new CountDownLatch(0));
    }

    /** Saves this screen's playlist file with a live stream and a remote track of the server. */
    private void saveRemotePlaylist(String base) throws IOException {
        // The arrays are parallel: index 0 is a LIVE_STREAM titled Festival Radio with a
        // description, and index 1 is a REMOTE_FILE titled Night Chant whose empty description
        // produces no description section.
        Playlist playlist = new Playlist.PlaylistExpander(PLAYLIST_ID, null)
            .expand(new String[] { base + "/;stream.mp3", base + "/chant.wav" },
                new String[] { "Festival Radio", "Night Chant" }, new String[] { "Live from the square", "" },
                new String[] { "LIVE_STREAM", "REMOTE_FILE" })
            .build();
        // Saved under FILE so that when the manager loads, it reads these two tracks instead of
        // the packaged ones.
        new Playlist.PlaylistStorage(playlist).save(app, FILE);
    }

    /** The manager loads the playlist file as this screen asks it to. */
    private void managerLoads() {
        loadSavedPlaylist(Audio174396_PlaylistManager.class, "Audio174396");
    }

    @Test
    public void opensFromTheLauncherWithItsTracks() {
        launch();
        assertEquals("Festival Chants", screen.getTitle().toString());
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Harbour Horn", rowTitle(0));
        assertEquals("Rain Tone", rowTitle(1));
        assertEquals("A light, high tone like falling rain.",
            ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // With no track loaded yet, the seek bar stays disabled.
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void theManagersPlaylistLoadsFreshOrIsExpandedAndSaved() throws Exception {
        // This test checks only loading and saving, so no server is started and no stats are
        // fetched.
        saveRemotePlaylist("http://127.0.0.1:9");
        launch();
        managerLoads();
        assertEquals("Festival Radio", rowTitle(0));
        assertEquals("Night Chant", rowTitle(1));
        runStartedServices();
        // The status is read only after the started services have run, since they save the
        // playlist.
        assertEquals(PlaylistStatus.SAVED, Audio174396_PlaylistManager.readStatus(app));

        // No file: the screen has the manager expand its arrays, and it saves them
        assertTrue(app.getFileStreamPath(FILE).delete());
        managerLoads();
        runStartedServices();
        assertEquals("Harbour Horn", rowTitle(0));
        assertEquals("Rain Tone", rowTitle(1));
        assertEquals(PlaylistStatus.SAVED, Audio174396_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).isFile());
    }

    @Test
    public void rowTapPlaysTheTrack() {
        launch();
        row(1).performClick();
        idle();
        runStartedServices();
        assertEquals("Rain Tone", text(R.id.track_title));
        assertTrue(audio.isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // Only the current track's row is bold.
        assertTrue(isBold(1));
        assertFalse(isBold(0));
    }

    @Test
    public void playPauseAndStop() {
        launch();
        tap(R.id.play);
        assertEquals("Harbour Horn", text(R.id.track_title));
        assertTrue(audio.isPlaying());
        assertTrue(shown(R.id.pause));

        tap(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // The time blinks while paused
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
        assertFalse(shown(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
        assertTrue(shown(R.id.time_current));

        tap(R.id.play);
        assertTrue(audio.isPlaying());
        assertTrue(shown(R.id.pause));
        // Resuming shows the time again, whatever phase the blink was in.
        assertTrue(shown(R.id.time_current));

        chooseOption(R.id.stop);
        assertTrue(audio.isStopped());
        // Stopping resets the title to "No track" and the time to "0:00".
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks() {
        launch();
        // With nothing playing yet, the first Next plays track 0 rather than track 1.
        tap(R.id.next);
        assertEquals("Harbour Horn", text(R.id.track_title));
        tap(R.id.next);
        assertEquals("Rain Tone", text(R.id.track_title));
        assertTrue(isBold(1));
        tap(R.id.prev);
        assertEquals("Harbour Horn", text(R.id.track_title));
        assertTrue(isBold(0));
        assertTrue(audio.isPlaying());
    }

    @Test
    public void seekBarFollowsThePlaybackAndSeeks() {
        launch();
        row(0).performClick();
        idle();
        runStartedServices();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());
        assertEquals("0:03", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Dividing by 1000 checks whole seconds only, which tolerates how finely the progress
        // updates.
        assertEquals(1, seekBar.getProgress() / 1000);
        assertEquals("0:01", text(R.id.time_current));

        // The user drags the thumb
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        idle();
        assertEquals(2500, audio.getPosition());
        assertEquals(2500, seekBar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSetAndRemembered() {
        launch();
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The shuffle indicator's filter before any tap is the reference for "off".
        ColorFilter off = shuffle.getColorFilter();
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertFalse(off.equals(shuffle.getColorFilter()));
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Repeat getting the same filter as shuffle means both indicators are drawn as on.
        assertEquals(shuffle.getColorFilter(), repeat.getColorFilter());
        // Repeat cycles through off, then the current song, then all songs.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // The screen is torn down and launched again, and its options menu must show the modes set
        // earlier.
        controller.pause().stop().destroy();
        launch();
        Menu menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertNull(menu.findItem(R.id.refresh));

        // Setting repeat off from the menu and then tapping the indicator gives "current song"
        // again, so the menu and the indicator share one cycle.
        chooseOption(R.id.repeat_mode_off);
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());

        // Shuffle > On while a track plays: the rows show the new order, and a tap plays the row it shows
        row(0).performClick();
        idle();
        runStartedServices();
        // rowsFollowTheShuffle turns shuffle on through the menu while a track plays, then checks
        // the row order and what a row tap plays.
        rowsFollowTheShuffle(list(), audio, () -> chooseOption(R.id.shuffle_mode_on), this::runStartedServices);
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() {
        launch();
        chooseOption(R.id.share);
        // With nothing playing, the share text has no track title.
        assertEquals("Listening to Mihrajan Al Faynws", sharedText(screen));

        row(1).performClick();
        idle();
        runStartedServices();
        chooseOption(R.id.share);
        assertEquals("Listening to Rain Tone", sharedText(screen));

        // Share from a row's menu uses that row, not the track that is playing (Rain Tone).
        choose(0, "Share");
        assertEquals("Listening to Harbour Horn", sharedText(screen));
    }

    @Test
    public void trackInfoOfAPackagedTrack() throws Exception {
        launch();
        AlertDialog menu = rowMenu(0);
        assertEquals("Harbour Horn", shadowOf(menu).getTitle().toString());
        // The menu's items in their order; choose() relies on these titles.
        assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
            "Share"), menuTitles(menu));
        shadowOf(menu).clickOnItem(0);
        idle();
        ProgressDialog progress = progressDialog();
        // The progress dialog shows before the info is ready, and trackInfo() finds it dismissed.
        assertEquals("Getting track info…", shadowOf(progress).getMessage().toString());

        Dialog info = trackInfo();
        assertFalse(progress.isShowing());
        assertEquals("Harbour Horn", section(info, R.id.title_text));
        assertEquals("A ship's horn from the harbour.", section(info, R.id.description_text));
        // A packaged track has neither an artist section nor a stats section.
        assertNull(section(info, R.id.artist_text));
        assertNull(section(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfALiveStreamAndARemoteTrack() throws Exception {
        // Going by the assertions below, the fields map as first to listeners (12), third to peak
        // (40), fourth to maximum (100), fifth to unique (9), sixth to bit rate (128), and the
        // last to the song that joins the title.
        String base = serve("<html><body>12,1,40,100,9,128,Band - Song</body></html>");
        saveRemotePlaylist(base);
        launch();
        managerLoads();

        choose(0, "Track info");
        Dialog info = trackInfo();
        assertEquals("Festival Radio\n\nBand - Song", section(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
            + "Maximum listeners: 100\nBit rate: 128 kbps", section(info, R.id.shoutcast_text));
        assertEquals("Live from the square", section(info, R.id.description_text));
        // The dialog is closed before the next menu is opened.
        press(info, DialogInterface.BUTTON_POSITIVE);

        choose(1, "Track info");
        info = trackInfo();
        assertEquals("Night Chant", section(info, R.id.title_text));
        assertNull(section(info, R.id.shoutcast_text));
        assertNull(section(info, R.id.description_text));

        // A remote track is shared with its address
        choose(1, "Share");
        // A remote track's share text ends with its server address.
        assertEquals("Listening to Night Chant " + base + "/chant.wav", sharedText(screen));
    }

    @Test
    public void trackInfoShowsItsProgressAndAFailedStreamOnce() throws Exception {
        // A count of one holds back the stats answer, so the progress is still showing when the
        // test cancels it.
        CountDownLatch answer = new CountDownLatch(1);
        saveRemotePlaylist(serve(null, answer));
        launch();
        managerLoads();

        // While the stats are fetched the progress shows; cancelling it drops the fetch
        choose(0, "Track info");
        ProgressDialog progress = progressDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        // The answer is released only after the cancel, so the fetch finishes after its dialog is
        // gone.
        answer.countDown();
        waitFor(() -> statsRequests.get() == 1);
        // The sleep gives the background request time to complete, and idle() then delivers its
        // result, which must show no info dialog.
        Thread.sleep(200);
        idle();
        assertFalse(progress.isShowing());
        // The latest dialog is still the cancelled progress, so no info dialog was opened.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // A stream whose stats can't be had shows its title alone, and isn't asked again
        choose(0, "Track info");
        Dialog info = trackInfo();
        assertEquals("Festival Radio", section(info, R.id.title_text));
        assertNull(section(info, R.id.shoutcast_text));
        // The cancelled fetch recorded no outcome, so this open asks again (count 2), and the 404
        // is then remembered.
        assertEquals(2, statsRequests.get());
        press(info, DialogInterface.BUTTON_POSITIVE);
        choose(0, "Track info");
        info = trackInfo();
        assertEquals("Festival Radio", section(info, R.id.title_text));
        // The count stays at 2: a stream whose stats failed is not asked again.
        assertEquals(2, statsRequests.get());
    }

    /** Storage mounted and a media store that takes two sounds. */
    private void soundStorage() {
        // Mounted storage, and a media store that accepts two inserted sounds.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        copiedSounds = mediaStore(2);
    }

    @Test
    public void setAsRingtoneAsksForThePermissionsThenSetsTheSound() throws Exception {
        soundStorage();
        // Write-settings access starts refused, so the settings explanation comes first.
        allowWriteSettings(false);
        launch();

        // The system settings first
        choose(0, "Set as ringtone");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("To set a track as a sound, the app needs permission to change system settings.", message(ask));
        press(ask, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The settings intent targets this app's own package.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        allowWriteSettings(true);
        // The access is allowed before the result arrives, so the screen goes on to request
        // storage.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        idle();

        // Then the storage
        assertEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        grantRequestedPermission(screen);
        runStartedServices();
        // The first sound inserted becomes the ringtone, and its row keeps the asset's file name.
        assertEquals(sound(1), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("harbour_horn.wav",
            MediaStoreProvider.rows.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        // Storage taken back: the screen says why it asks again
        shadowOf(app).denyPermissions(STORAGE);
        // With storage denied and a rationale wanted, the screen explains itself before it asks
        // again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(1, "Set as alarm sound");
        ask = ShadowDialog.getLatestDialog();
        assertEquals("To set a track as a sound, the app needs permission to save it to storage.", message(ask));
        press(ask, DialogInterface.BUTTON_POSITIVE);
        grantRequestedPermission(screen);
        runStartedServices();
        // The second inserted sound becomes the alarm, and its row gets the track title.
        assertEquals(sound(2), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals("Rain Tone",
            MediaStoreProvider.rows.get(1).getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void aRemoteTrackIsFetchedAsASoundButALiveStreamIsNot() throws Exception {
        soundStorage();
        // Storage is already granted, so no permission request comes between the menu choice and
        // the service.
        shadowOf(app).grantPermissions(STORAGE);
        saveRemotePlaylist(serve(null));
        launch();
        managerLoads();
        runStartedServices();
        choose(0, "Set as notification sound");
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        // A live stream is refused with a toast and no service is started.
        assertNull(shadowOf(app).getNextStartedService());

        choose(1, "Set as notification sound");
        runStartedServices();
        assertEquals(sound(1), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("chant.wav",
            MediaStoreProvider.rows.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The copied bytes equal the asset because /chant.wav serves harbour_horn.wav.
        assertArrayEquals(app.getAssets().open("Audio174396/harbour_horn.wav").readAllBytes(),
            copiedSounds.get(0).toByteArray());
    }

    @Test
    public void rotationKeepsTheTrackInfoAndTheList() throws Exception {
        launch();
        row(1).performClick();
        idle();
        runStartedServices();
        choose(0, "Track info");
        trackInfo();

        // recreate() builds a new activity instance, so the screen field has to be read again.
        controller.recreate();
        screen = controller.get();
        idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The restored dialog still shows row 0's info even though row 1 is the track that plays.
        assertEquals("Harbour Horn", section(info, R.id.title_text));
        assertEquals("A ship's horn from the harbour.", section(info, R.id.description_text));
        assertEquals("Harbour Horn", rowTitle(0));
        assertEquals("Rain Tone", rowTitle(1));
        assertTrue(isBold(1));
        assertEquals("Rain Tone", text(R.id.track_title));
    }
}
