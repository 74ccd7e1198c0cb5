/*
 * Checks the Audio174395 screen end to end under Robolectric. setUp gives the three packaged
 * tracks media info, binds AudioService and mounts external storage; launch opens the screen and
 * runs what it started. Later tests swap in a saved remote playlist through saveRemotePlaylist and
 * managerLoads, and serve a stats page from a local HttpServer for the live stream. They drive
 * permission dialogs and their results through the activity shadow. Each test builds its own
 * screen, and tearDown stops any server it started.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import static com.fennorex.mihrajanatalfaynwsb3.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio174395 screen opened from the launcher, with AudioService bound for real and the
 * services it starts run through their own classes: each job as a user sees it, then the rules
 * those jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio174395Test {
    /**
     * The app's package with a trailing dot; every action and extra named here starts with it.
     */
    private static final String P = "com.fennorex.mihrajanatalfaynwsb3.";
    /**
     * Each manager action is this prefix plus a job name, e.g. MANAGER + "EXPAND".
     */
    private static final String MANAGER = P + "Audio174395.PlaylistManager.action.";
    /**
     * The playlist file in the app's files folder, reached through getFileStreamPath(FILE).
     */
    private static final String FILE = "Audio174395_playlist.json";
    private static final String PLAYLIST_ID = "Audio174395/playlist_648779_550641_174395";
    /**
     * Equals SetRingtoneService's own prefix, so RINGTONE + "AUDIO_ITEM" is that service's
     * AUDIO_ITEM extra.
     */
    private static final String RINGTONE = P + "SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private ActivityController<Audio174395> controller;
    private Audio174395 screen;
    /**
     * Set only by serve. It stays null in tests that serve nothing, which tearDown checks for.
     */
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Lengths are in milliseconds: closing_gong's 4000 becomes the seek bar's maximum and the
        // total time 0:04.
        addMediaInfo("Audio174395/morning_chime.wav", 3000);
        addMediaInfo("Audio174395/soft_flute.wav", 2000);
        addMediaInfo("Audio174395/closing_gong.wav", 4000);
        audio = bindAudioService();
        // Storage is mounted for every test; one test unmounts it to see a sound request refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Opens the screen as the launcher does, with a tap on its title. */
    private void launch() {
        controller = Robolectric.buildActivity(Audio174395.class, launcherIntent(1)).setup();
        screen = controller.get();
        // idle() first lets the screen's posted work finish, so all its started services are
        // queued before they run.
        idle();
        runStartedServices();
    }

    /** Runs the services the screen started, each through its own class, in order. */
    private void runStartedServices() {
        // The returned list of intents isn't needed here, unlike the order check in
        // Audio174392Test.
        ScreenTestSupport.runStartedServices(audio, Audio174395_PlaylistManager.class);
    }

    /**
     * The list is looked up again on each call, so it follows the screen after recreation.
     */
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

    /**
     * Reads a TextView's text on the current screen; an id that isn't a TextView fails the cast.
     */
    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false.
     */
    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Clicks, idles, then runs the queued services: the path a user's tap takes through the screen
     * and the player.
     */
    private void tap(int id) {
        screen.findViewById(id).performClick();
        idle();
        runStartedServices();
    }

    /**
     * Hands the item to onOptionsItemSelected as the action bar would, then lets the player
     * answer.
     */
    private void chooseOption(int id) {
        // findItem gives null for an item the menu doesn't show, such as refresh on this screen.
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(id));
        idle();
        runStartedServices();
    }

    /**
     * A row's long-press menu, shown as an AlertDialog.
     */
    private AlertDialog rowMenu(int index) {
        return contextMenu(row(index));
    }

    /** Chooses an item of a row's context menu. */
    private void choose(int row, String title) {
        AlertDialog menu = rowMenu(row);
        // The entry is found by its title, so tests don't depend on the menu's order.
        shadowOf(menu).clickOnItem(menuTitles(menu).indexOf(title));
        idle();
    }

    /** Serves a live stream's stats page on 127.0.0.1, once the gate opens (none: 404). */
    private String serve(final String statsPage, final CountDownLatch gate) throws IOException {
        server = serveStats(statsPage, gate, new AtomicInteger());
        return address(server);
    }

    /** Saves this screen's playlist file: a live stream, a remote track with tags and one without a title. */
    private void saveRemotePlaylist(String base) throws IOException {
        // The arrays run in parallel, one entry per track: uris, titles, descriptions and types.
        // Item 0 is the live stream, 1 the tagged remote track and 2 the untitled one.
        Playlist playlist = new Playlist.PlaylistExpander(PLAYLIST_ID, null)
            .expand(new String[] { base + "/;stream.mp3", base + "/night_song.mp3", base + "/untitled.mp3" },
                new String[] { "Festival Radio", "Night Song", "" },
                new String[] { "Live from the square", "Recorded at night", "" },
                new String[] { "LIVE_STREAM", "REMOTE_FILE", "REMOTE_FILE" })
            .build();
        // The album and year end up in the share text, as in "Night Song (Hits, 1999)".
        playlist.getItem(1).album = "Hits";
        playlist.getItem(1).year = "1999";
        // Written straight to the file the manager reads, as if a past run had saved it.
        new Playlist.PlaylistStorage(playlist).save(app, FILE);
    }

    /** The manager loads the playlist file as this screen asks it to, and the screen answers. */
    private void managerLoads() {
        loadSavedPlaylist(Audio174395_PlaylistManager.class, "Audio174395");
        runStartedServices();
    }

    /**
     * Closes the track info dialog with its button. Android prepares a managed dialog again on
     * each showDialog; Robolectric's shadow only when it makes it, so the closed one is dropped.
     */
    private void close(Dialog info) {
        press(info, DialogInterface.BUTTON_POSITIVE);
        // Id 2 is the track info dialog, the one rotationKeepsTheTrackInfoDialogAndTheList shows
        // again.
        screen.removeDialog(2);
    }

    /**
     * Packaged tracks only, with no manager involved: what the screen shows before anything is
     * played.
     */
    @Test
    public void opensFromTheLauncherWithItsTracks() {
        launch();
        // The launcher label and the three packaged tracks in array order. Nothing plays yet, so
        // play shows and the seek bar is disabled.
        assertEquals("Festival Songs", screen.getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Morning Chime", rowTitle(0));
        assertEquals("Soft Flute", rowTitle(1));
        assertEquals("Closing Gong", rowTitle(2));
        assertEquals("A gentle flute note.", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        // Packaged tracks only: the playlist is built on the spot, so there is nothing to refresh
        assertNull(optionsMenu(screen).findItem(R.id.refresh));
        assertNotNull(optionsMenu(screen).findItem(R.id.share));
    }

    /**
     * The saved file decides the list: it is used as it is while fresh, and replaced by the
     * packaged arrays once it is older than a day.
     */
    @Test
    public void theManagersPlaylistShowsWhenFreshElseIsExpandedAndSaved() throws Exception {
        // These addresses are only listed in this test, never fetched.
        saveRemotePlaylist("http://127.0.0.1:9");
        launch();
        // A file saved just before is shown as it is, so the remote titles appear.
        managerLoads();
        assertEquals("Festival Radio", rowTitle(0));
        assertEquals("Night Song", rowTitle(1));
        assertEquals(PlaylistStatus.SAVED, Audio174395_PlaylistManager.readStatus(app));

        // A day-old file is stale: the screen has the manager expand its arrays, and it saves them
        File file = app.getFileStreamPath(FILE);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the save time back by 2 × 86,400,000 ms, two days, past the one-day limit.
        saved.put("saved", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        managerLoads();
        assertEquals("Morning Chime", rowTitle(0));
        assertEquals("Closing Gong", rowTitle(2));
        assertEquals(PlaylistStatus.SAVED, Audio174395_PlaylistManager.readStatus(app));
        // The file saved after expanding names the packaged tracks again.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("morning_chime.wav"));
    }

    /**
     * A refresh takes the same EXPAND path a stale file does, even though a fresh file is loaded.
     */
    @Test
    public void refreshHasTheManagerExpandTheArraysAgain() throws Exception {
        saveRemotePlaylist("http://127.0.0.1:9");
        launch();
        managerLoads();
        assertEquals("Festival Radio", rowTitle(0));
        // The menu shows refresh only when the arrays hold tracks the manager expands; this
        // screen's are packaged, so the item is handed on as the action bar would hand it
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        idle();
        // Peeked before running, so the command the screen sent can be checked before it is
        // handled.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals(MANAGER + "EXPAND", expand.getAction());
        runStartedServices();
        assertEquals("Morning Chime", rowTitle(0));
        // After the expand, the three packaged tracks replace the remote list.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio174395_PlaylistManager.readStatus(app));
    }

    /**
     * One row tap must reach the bound service and mark its row, and the notification must open
     * this screen.
     */
    @Test
    public void rowTapPlaysTheTrackAndItsNotificationOpensTheScreen() throws Exception {
        launch();
        row(1).performClick();
        idle();
        runStartedServices();
        assertEquals("Soft Flute", text(R.id.track_title));
        assertTrue(audio.isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(isBold(1));
        assertFalse(isBold(0));
        assertEquals(Audio174395.class.getName(), screenOpenedByTheNotification(audio));
    }

    /**
     * Goes through every player control in turn, checking the service's state and the controls'
     * visibility after each.
     */
    @Test
    public void playPauseStopPreviousAndNext() {
        launch();
        // play with no current track starts the first row.
        tap(R.id.play);
        assertEquals("Morning Chime", text(R.id.track_title));
        assertTrue(audio.isPlaying());
        assertFalse(shown(R.id.play));

        tap(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // While paused the time blinks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        tap(R.id.play);
        assertTrue(audio.isPlaying());
        // Playing again stops the blink and shows the time.
        assertTrue(shown(R.id.time_current));

        // next and prev move one row each way: to row 1, row 2, then back to row 1.
        tap(R.id.next);
        assertEquals("Soft Flute", text(R.id.track_title));
        assertTrue(isBold(1));
        tap(R.id.next);
        assertEquals("Closing Gong", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Soft Flute", text(R.id.track_title));
        assertTrue(audio.isPlaying());

        // Stop is in the options menu, not among the controls, and it clears the time and the
        // title.
        chooseOption(R.id.stop);
        assertTrue(audio.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    /**
     * The seek bar and the time labels follow the service while it plays, and a user's drag seeks
     * it.
     */
    @Test
    public void seekBarAndTimesFollowThePlayerAndSeek() {
        launch();
        row(2).performClick();
        idle();
        runStartedServices();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The 4000 ms media info given in setUp; TimeFormatter turns 4000 into 0:04.
        assertEquals(4000, seekBar.getMax());
        assertEquals("0:04", text(R.id.time_total));

        // After 1100 ms of playback the progress is at least 1000, and 1100 ms formats as 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));

        // fromUser set to true makes the screen seek the player; 3500 ms shows as 0:03 because
        // seconds are truncated.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3500, true);
        idle();
        assertTrue(audio.getPosition() >= 3500);
        assertEquals("0:03", text(R.id.time_current));
    }

    /**
     * Both modes can be changed from the indicators or from the menu; both routes reach the
     * service, and the modes outlast the screen.
     */
    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreRemembered() {
        launch();
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The tint of an indicator that is off, kept to compare with once shuffle is on.
        ColorFilter off = shuffle.getColorFilter();
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertNotEquals(off, shuffle.getColorFilter());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Indicators that are on share one tint.
        assertEquals(shuffle.getColorFilter(), repeat.getColorFilter());
        // Repeat cycles through one track, all tracks and off, with a toast naming each.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        chooseOption(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // A screen opened later starts with the same modes
        controller.pause().stop().destroy();
        launch();
        Menu menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        chooseOption(R.id.shuffle_mode_off);
        assertTrue(optionsMenu(screen).findItem(R.id.shuffle_mode_off).isChecked());
        // The indicator and the menu change the same setting: after choosing Off in the menu, a
        // tap turns shuffle on again.
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        // Shuffle > On while a track plays: the rows show the new order, and a tap plays the row it shows
        row(0).performClick();
        idle();
        runStartedServices();
        rowsFollowTheShuffle(list(), audio, () -> chooseOption(R.id.shuffle_mode_on), this::runStartedServices);
    }

    /**
     * Under GraphicsMode NATIVE the icons really draw, so their tinted pictures can be compared
     * pixel by pixel.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachControlLooksDifferentUnderTheTintTheScreenGivesIt() {
        launch();
        List<Bitmap> looks = new ArrayList<>();
        for (int id : new int[] { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat }) {
            ImageView control = (ImageView) screen.findViewById(id);
            // mutate gives this drawable its own state, so the filter set on it doesn't reach
            // other users of the same icon.
            Drawable icon = control.getDrawable().mutate();
            icon.setColorFilter(control.getColorFilter());
            // All controls are drawn at the same 50 by 26 size, so sameAs compares only their
            // looks.
            icon.setBounds(0, 0, 50, 26);
            Bitmap look = Bitmap.createBitmap(50, 26, Bitmap.Config.ARGB_8888);
            icon.draw(new Canvas(look));
            // Each new picture must differ from every earlier one.
            for (Bitmap other : looks) {
                assertFalse(look.sameAs(other));
            }
            looks.add(look);
        }
    }

    /**
     * The share text follows whatever is playing.
     */
    @Test
    public void shareTellsWhatIsPlaying() {
        launch();
        chooseOption(R.id.share);
        // With nothing playing, the share text carries no track title.
        assertEquals("Listening to Mihrajan Al Faynws", sharedText(screen));
        row(1).performClick();
        idle();
        runStartedServices();
        chooseOption(R.id.share);
        assertEquals("Listening to Soft Flute", sharedText(screen));
    }

    /**
     * With nothing playing, going to the current track only explains that with a toast.
     */
    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        launch();
        chooseOption(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A packaged track's info needs no network: a progress dialog shows, then the info from the
     * playlist.
     */
    @Test
    public void trackInfoOfAPackagedTrack() throws Exception {
        launch();
        // A row's context menu lists these five entries in this order.
        assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
            menuTitles(rowMenu(1)));
        choose(1, "Track info");
        // The progress dialog shows while the lookup runs, and the info dialog follows it.
        Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog)
            .findFirst().get();
        assertEquals("Getting track info…", shadowOf((ProgressDialog) progress).getMessage().toString());
        Dialog info = trackInfo();
        assertEquals("Soft Flute", section(info, R.id.title_text));
        assertEquals("A gentle flute note.", section(info, R.id.description_text));
        // A packaged track without tags shows no artist section and no stream stats.
        assertNull(section(info, R.id.artist_text));
        assertNull(section(info, R.id.shoutcast_text));
        // The progress dialog is gone (Robolectric's removeDialog forgets it without closing it)
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /**
     * The live stream's stats come from the page the local server gives; the remote track shows
     * only its playlist text.
     */
    @Test
    public void trackInfoOfARemoteTrackAndOfALiveStream() throws Exception {
        // A gate of 0 lets the server answer at once. Going by the assertions below, the page
        // gives 12 current listeners, online 1, a peak of 40, a maximum of 100, 9 unique listeners
        // and 128 kbit/s, then the title with &amp; read as &.
        saveRemotePlaylist(serve("<html><body>12,1,40,100,9,128,Band &amp; Song</body></html>", new CountDownLatch(0)));
        launch();
        managerLoads();

        choose(1, "Track info");
        Dialog info = trackInfo();
        assertEquals("Night Song", section(info, R.id.title_text));
        assertEquals("Recorded at night", section(info, R.id.description_text));
        assertNull(section(info, R.id.shoutcast_text));
        // The dialog is closed and dropped, so the next choose builds a fresh dialog for row 0.
        close(info);

        choose(0, "Track info");
        info = trackInfo();
        String nl = System.getProperty("line.separator");
        // A stream's title section adds a blank line and then the title taken from the stats.
        assertEquals("Festival Radio" + nl + nl + "Band & Song", section(info, R.id.title_text));
        assertEquals("The stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
            + "Maximum listeners: 100" + nl + "Bit rate: 128 kbps", section(info, R.id.shoutcast_text));
        assertEquals("Live from the square", section(info, R.id.description_text));
    }

    /**
     * A lookup can be cancelled while its server stalls, and a stream without stats still gets an
     * info dialog.
     */
    @Test
    public void aStreamWithoutStatsShowsItsTitleOnlyAndCancellingStopsTheLookup() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // The gate stays closed, so the lookup waits and the progress dialog is still up when it
        // is cancelled.
        saveRemotePlaylist(serve(null, gate));
        launch();
        managerLoads();

        // Cancelling the progress dialog drops the lookup: no info dialog follows
        choose(0, "Track info");
        ProgressDialog progress = (ProgressDialog) shadowOf(screen).getDialogById(3);
        assertTrue(progress.isShowing());
        progress.cancel();
        // The server answers only after the cancel, and the 300 ms sleep lets the worker finish
        // before the main looper is idled.
        gate.countDown();
        Thread.sleep(300);
        idle();
        assertFalse(progress.isShowing());
        // A lookup that finishes after the cancel shows no dialog at all.
        assertNull(latestDialog());

        // A stream whose stats can't be had shows its title and description, no stats
        choose(0, "Track info");
        Dialog info = trackInfo();
        assertEquals("Festival Radio", section(info, R.id.title_text));
        assertEquals("Live from the square", section(info, R.id.description_text));
        assertNull(section(info, R.id.shoutcast_text));
    }

    /**
     * Share in a row's menu describes that row, not what is playing.
     */
    @Test
    public void contextShareDescribesTheTrack() throws IOException {
        launch();
        choose(1, "Share");
        // A packaged track's share text is just its title.
        assertEquals("Listening to Soft Flute", sharedText(screen));

        // Tags go in brackets; a remote track or stream adds its address; one without a title is its address
        saveRemotePlaylist("http://127.0.0.1:9");
        managerLoads();
        choose(1, "Share");
        assertEquals("Listening to Night Song (Hits, 1999) http://127.0.0.1:9/night_song.mp3", sharedText(screen));
        choose(0, "Share");
        assertEquals("Listening to Festival Radio http://127.0.0.1:9/;stream.mp3", sharedText(screen));
        choose(2, "Share");
        assertEquals("Listening to http://127.0.0.1:9/untitled.mp3", sharedText(screen));
    }

    /**
     * The full permission path for a sound: write settings, then storage, then SetRingtoneService
     * copying the asset.
     */
    @Test
    public void setAsNotificationSoundAsksForWriteSettingsThenStorage() throws Exception {
        // copied receives the bytes written for the sound; its size is compared with the asset's
        // length at the end.
        ByteArrayOutputStream copied = mediaStore(1).get(0);
        // Write settings are denied at first, so the screen must ask for them before asking for
        // storage.
        allowWriteSettings(false);
        launch();
        choose(1, "Set as notification sound");
        Dialog confirm = latestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), message(confirm));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // P without its final dot is the package name, so the settings screen opens for this app.
        assertEquals("package:" + P.substring(0, P.length() - 1), settings.intent.getDataString());

        allowWriteSettings(true);
        // The result arrives after the setting has been allowed, which moves the flow on to the
        // storage request.
        shadowOf(screen).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // Granting starts SetRingtoneService, with extras carrying row 1's item, the folder its
        // asset is opened from, and the notification type.
        grantRequestedPermission(screen);
        Intent set = shadowOf(app).peekNextStartedService();
        assertEquals("Soft Flute", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals("Audio174395", set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        runStartedServices();
        assertEquals(sound(1), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // The whole asset was copied: the byte count equals the packaged file's length.
        assertEquals(app.getAssets().openFd("Audio174395/soft_flute.wav").getLength(), copied.size());
    }

    /**
     * Every way a sound request can stop early.
     */
    @Test
    public void soundPermissionRulesAndTheTracksThatCantBeSounds() throws Exception {
        saveRemotePlaylist("http://127.0.0.1:9");
        launch();

        // Write settings refused on return: nothing more is asked
        allowWriteSettings(false);
        choose(0, "Set as ringtone");
        // OK on the request dialog opens the settings screen, whose result comes back cancelled.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
            android.app.Activity.RESULT_CANCELED, null);
        idle();
        // A cancelled result with the setting still off ends the flow with no storage request.
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // Storage refused before: the reason is shown first; Cancel drops the request, OK asks
        allowWriteSettings(true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(0, "Set as alarm sound");
        Dialog reason = latestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request), message(reason));
        press(reason, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        choose(0, "Set as alarm sound");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);

        // Storage granted: a live stream can't be a sound; without storage no track can
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        managerLoads();
        choose(0, "Set as alarm sound");
        // The toast names the kind of sound that was chosen.
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(1, "Set as ringtone");
        assertEquals("Cannot set the ringtone: no external storage is available", ShadowToast.getTextOfLatestToast());
        // Neither refusal started SetRingtoneService.
        assertNull(shadowOf(app).peekNextStartedService());

        // Without a phone there is no ringtone to set
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(menuTitles(rowMenu(1)).contains("Set as ringtone"));
    }

    /**
     * Recreation must keep both the open info dialog's track and the rows.
     */
    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheList() throws Exception {
        launch();
        choose(1, "Track info");
        assertEquals("Soft Flute", section(trackInfo(), R.id.title_text));

        // Android shows the managed dialog again on the new screen; Robolectric's shadow keeps no
        // managed dialogs across recreation, so the test does that step
        controller.recreate();
        screen = controller.get();
        idle();
        // showingTrackInfo is set on the new instance after recreation.
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2);
        Dialog info = trackInfo();
        assertEquals("Soft Flute", section(info, R.id.title_text));
        assertEquals("A gentle flute note.", section(info, R.id.description_text));
        // The list is rebuilt with all three rows.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Closing Gong", rowTitle(2));
    }

    /**
     * The screen follows the player only while the service plays this screen's own playlist.
     */
    @Test
    public void screenFollowsOnlyItsOwnPlaylistAndShowsPlayerErrors() {
        launch();
        // Another playlist playing: prev and next only move the highlight, the bar stays off
        Playlist other = new Playlist.PlaylistExpander("Other/list", null)
            .expand(new String[] { "a.wav" }, new String[] { "A" }, new String[] { "" }, new String[] { "PACKAGED_FILE" })
            .build();
        // Set straight on the service, so the player's playlist is not this screen's.
        audio.setPlaylist(other);
        tap(R.id.next);
        assertTrue(isBold(0));
        tap(R.id.prev);
        // prev from row 0 wraps round to row 2, the last of the three.
        assertTrue(isBold(2));
        assertFalse(audio.isPlaying());
        app.sendBroadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", "Broken"));
        idle();
        // The error belongs to another playlist, so the title keeps its text.
        assertNotEquals("Broken", text(R.id.track_title));

        // Its own playlist: the player's errors show as the title
        row(0).performClick();
        idle();
        runStartedServices();
        app.sendBroadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", "Broken"));
        idle();
        assertEquals("Broken", text(R.id.track_title));
    }
}
