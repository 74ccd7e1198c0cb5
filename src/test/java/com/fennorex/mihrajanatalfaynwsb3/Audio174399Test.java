/*
 * Checks the Audio174399 screen end to end. Each test opens it through launch(), acts on views,
 * the options menu or a row's context menu, then calls runServices() so the main looper idles and
 * any services the action started are run. When work crosses threads, settle() repeats that until
 * a condition holds. The AudioService bound in setUp is shared by every launch and recreate in a
 * test, so playback, shuffle and repeat outlive a destroyed screen. Playlists reach the screen
 * only through the manager: saveOwnPlaylist() writes FILE, a LOAD command from managerCommand()
 * reads it, and managerStatus() reports the result.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import static com.fennorex.mihrajanatalfaynwsb3.ScreenTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio174399 screen opened as the launcher opens it, with the AudioService it binds bound for
 * real and every service it starts run through the real service class. Remote and live-stream
 * tracks come from a saved playlist the playlist manager loads, served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio174399Test {
    /**
     * Package prefix for the action and extra names the test builds, such as P +
     * "PlaylistManager.extra.FILENAME".
     */
    static final String P = "com.fennorex.mihrajanatalfaynwsb3.";
    /**
     * Prefix of the manager's actions; without its last dot it is also the name of the manager's
     * preferences file.
     */
    static final String MANAGER = P + "Audio174399.PlaylistManager.";
    /**
     * Name of the playlist file in app-private storage that the manager is told to read and write.
     */
    static final String FILE = "Audio174399_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in listenForRingtoneService(), one "ACTION TYPE" entry per
     * broadcast.
     */
    private final List<String> ringtoneBroadcasts = new ArrayList<>();
    private AudioService audio;
    private ActivityController<Audio174399> controller;
    private Audio174399 screen;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // The tests read these durations back: festival_march gives a 3000 ms seekbar max and
        // "0:03", quiet_reed gives "0:04", and final_call lasts 2000 ms.
        addMediaInfo("Audio174399/festival_march.wav", 3000);
        addMediaInfo("Audio174399/quiet_reed.wav", 4000);
        addMediaInfo("Audio174399/final_call.wav", 2000);
        // The manager's current playlist is static, so it is cleared to keep one test's loaded
        // list out of the next.
        Audio174399_PlaylistManager.setCurrentPlaylist(null);
        // Bound once here, the same service instance serves every launch() and recreate() in the
        // test.
        audio = bindAudioService();
    }

    @After
    public void tearDown() {
        // Only tests that called serve() have a server to stop.
        if (server != null) {
            server.stop(0);
        }
    }

    // ---- Jobs ----

    @Test
    public void opensOnItsPackagedTracksWithNothingToRefresh() {
        launch();
        assertEquals("Festival Bells", screen.getTitle().toString());
        assertEquals(asList("Festival March", "Quiet Reed", "Final Call"), rowTexts(R.id.row_title));
        assertEquals("A soft reed note.", rowText(1, R.id.row_description));
        assertTrue(view(R.id.play).isShown());
        assertFalse(view(R.id.pause).isShown());
        // With nothing playing, the seekbar stays disabled until a track starts.
        assertFalse(view(R.id.seekbar).isEnabled());
        // The adapter shows the very item objects of the service's playlist, not copies.
        assertSame(service().getPlaylist().getItem(0), adapter().getItem(0));
        assertTrue(service().isStopped());
        // A packaged list is built on the spot: no refresh action, no playlist request
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.share));
        assertNull(menu.findItem(R.id.refresh));
        // No LOAD was sent, so no playlist file has been written yet.
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void aPlaylistTheManagerLoadsReplacesTheListAndIsSavedBack() throws Exception {
        // Written before launch so the manager has a file to read when LOAD arrives.
        long saved = saveOwnPlaylist();
        launch();
        // The age limit is one day (86,400,000 ms); the file saved moments before is younger, and
        // the test expects its three rows.
        app.startService(managerCommand("LOAD").putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
        // Waits for both the new rows and the SAVED status, since the reload and the save back can
        // land on different passes.
        settle(() -> rowTexts(R.id.row_title).contains("Live Radio") && "SAVED".equals(managerStatus()));
        assertEquals(asList("Night Song", "Live Radio", "Festival March"), rowTexts(R.id.row_title));
        assertTrue(service().getPlaylist().getItem(1).type.isLiveStream());
        Playlist.PlaylistStorage file = new Playlist.PlaylistStorage();
        file.load(app, FILE);
        // The manager saved the file again after loading it, so its time is never older than the
        // first save.
        assertTrue(file.lastModified >= saved);
        assertEquals(3, file.read(app).size());
    }

    @Test
    public void aPlaylistTheManagerCannotLoadIsExpandedFromTheArraysAndSaved() throws Exception {
        launch();
        // No file exists, so the manager builds the list from the screen's own arrays and then
        // writes the result.
        app.startService(managerCommand("LOAD"));
        settle(() -> "SAVED".equals(managerStatus()));
        Playlist expanded = Audio174399_PlaylistManager.getCurrentPlaylist();
        // The manager's current playlist is the same object the service plays and the adapter
        // shows.
        assertSame(expanded, service().getPlaylist());
        assertSame(expanded.getItem(2), adapter().getItem(2));
        assertEquals(asList("Festival March", "Quiet Reed", "Final Call"), rowTexts(R.id.row_title));
        assertTrue(app.getFileStreamPath(FILE).isFile());
    }

    @Test
    public void refreshHasTheManagerExpandTheArraysAgain() throws Exception {
        loadOwnPlaylist();
        // Only a playlist built from arrays with remote tracks offers refresh in the menu, and this
        // screen's arrays are packaged, so the item is chosen as the action bar hands it on
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        // Runs the manager command that refresh started; afterwards the rows are the three
        // packaged tracks again and the status reads SAVED.
        runServices();
        assertEquals(asList("Festival March", "Quiet Reed", "Final Call"), rowTexts(R.id.row_title));
        assertEquals("SAVED", managerStatus());
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        launch();
        row(1).performClick();
        // The tap only sends a command; playback starts once the started service command is run.
        runServices();
        assertTrue(service().isPlaying());
        assertEquals("Quiet Reed", text(R.id.track_title));
        assertFalse(view(R.id.play).isShown());
        assertTrue(view(R.id.pause).isShown());
        // The playing row's title is drawn bold, which later checks use to find the marked row.
        assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.row_title)).getTypeface().getStyle());
        assertTrue(view(R.id.seekbar).isEnabled());
        // The total time comes from quiet_reed's 4000 ms, shown as minutes and seconds.
        assertEquals("0:04", text(R.id.time_total));
    }

    @Test
    public void playPauseAndStopDriveThePlayerAndTheButtons() {
        launch();
        // With no track chosen yet, play starts the first row.
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals("Festival March", text(R.id.track_title));

        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(view(R.id.play).isShown());
        assertFalse(view(R.id.pause).isShown());

        click(R.id.play);
        assertTrue(service().isPlaying());
        assertTrue(view(R.id.pause).isShown());

        // Stop is in the options menu, not on a button, and its service command needs
        // runServices() to take effect.
        shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.stop, 0);
        runServices();
        assertTrue(service().isStopped());
        // After stop, the title reads "No track" and the elapsed time resets.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(view(R.id.play).isShown());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks() {
        launch();
        click(R.id.play);
        click(R.id.next);
        assertEquals("Quiet Reed", text(R.id.track_title));
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        // Two steps back from index 1 pass index 0 and then reach the last track, Final Call.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Final Call", text(R.id.track_title));
        assertTrue(service().isPlaying());
    }

    @Test
    public void theSeekBarFollowsAndMovesThePosition() {
        launch();
        click(R.id.play);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // The max is the track length in ms: 3000 for festival_march.
        assertEquals(3000, seekBar.getMax());
        assertEquals("0:03", text(R.id.time_total));
        // Advances the main looper clock by a second so the screen's timed updates run.
        run(1000);
        // The range leaves room for an update that lands slightly after the 1000 ms mark.
        assertTrue(seekBar.getProgress() >= 1000 && seekBar.getProgress() < 1100);
        assertEquals("0:01", text(R.id.time_current));

        // Calls the listener as a user drag would (fromUser true); 2000 ms shows as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle();
        assertEquals(2000, service().getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreRememberedByTheNextVisit() {
        launch();
        // Each indicator tap switches its mode and confirms the change with a toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));

        // The screen is torn down, but the bound service keeps its modes for the next launch to
        // show.
        controller.pause().stop().destroy();
        launch();
        // Forces the options menu to be rebuilt so its checked items reflect the restored modes.
        screen.supportInvalidateOptionsMenu();
        idle();
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
        // A second tap moves repeat from one track on to all tracks.
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        // Shuffle > On while a track plays: the rows show the new order, and a tap plays the row it shows
        row(0).performClick();
        runServices();
        rowsFollowTheShuffle((RecyclerView) view(R.id.recycler), audio, () -> {
            shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.shuffle_mode_on, 0);
            runServices();
        }, this::runServices);
    }

    @Test
    public void shareSendsThePlayingTrackOrTheChosenRow() {
        launch();
        shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.share, 0);
        // With no track playing and no row chosen, the shared text uses a fixed name instead of a
        // track title.
        assertEquals("Listening to Mihrajan Al Faynws", sharedText(screen));

        row(1).performClick();
        runServices();
        shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Quiet Reed", sharedText(screen));

        // A row's own Share entry shares that row: Final Call, even though Quiet Reed is playing.
        chooseFromRowMenu(2, "Share");
        assertEquals("Listening to Final Call", sharedText(screen));
    }

    @Test
    public void trackInfoOfAPackagedTrackShowsItsTitleAndDescription() throws Exception {
        launch();
        chooseFromRowMenu(1, "Track info");
        Dialog info = awaitInfoDialog();
        assertEquals("Quiet Reed", dialogText(info, R.id.title_text));
        assertEquals("A soft reed note.", dialogText(info, R.id.description_text));
        // A packaged track has no artist and is not a stream, so both views are hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsProgressThenTheServerStats() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // The latch holds back the stats reply so the progress dialog can be checked before the
        // answer arrives.
        serve(200, "<html><body>12,1,40,100,9,128,Band - Song</body></html>", answer);
        loadOwnPlaylist();
        chooseFromRowMenu(1, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("Getting track info…", shadowOf((ProgressDialog) progress).getMessage().toString());
        // Opening the latch lets the server answer; the info dialog then follows the progress
        // dialog.
        answer.countDown();
        Dialog info = awaitInfoDialog();
        // The dialog joins its lines with the platform separator, so the expected text is built
        // the same way.
        String nl = System.getProperty("line.separator");
        assertEquals("Live Radio" + nl + nl + "Band - Song", dialogText(info, R.id.title_text));
        // The numbers trace from the page: 12 listeners with 9 unique, a peak of 40, a maximum of
        // 100 and a bit rate of 128.
        assertEquals("The stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Maximum listeners: 100" + nl + "Bit rate: 128 kbps", dialogText(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTitleAndDescription() throws Exception {
        // The server gives the saved URLs a live port; this test checks only the title and
        // description.
        serve(200, "", null);
        loadOwnPlaylist();
        chooseFromRowMenu(0, "Track info");
        Dialog info = awaitInfoDialog();
        assertEquals("Night Song", dialogText(info, R.id.title_text));
        assertEquals("A song from the harbour.", dialogText(info, R.id.description_text));
    }

    @Test
    public void aCancelledOrFailedStatsFetchShowsNoStats() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // The stats page answers 404, held back until the latch opens.
        serve(404, "gone", answer);
        loadOwnPlaylist();
        chooseFromRowMenu(1, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelled before the server has answered.
        progress.cancel();
        answer.countDown();
        // Gives the late reply time to reach the app, so any dialog shown for it would now be the
        // latest.
        Thread.sleep(300);
        idle();
        // No dialog followed the cancelled one, and that one stays closed.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());

        // On the second try the latch is already open, the fetch gets 404, and the dialog opens
        // without stats.
        chooseFromRowMenu(1, "Track info");
        Dialog info = awaitInfoDialog();
        assertEquals("Live Radio", dialogText(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The festival radio.", dialogText(info, R.id.description_text));
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsTheSound() {
        // External storage must be mounted for the ringtone entries to go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without the write-settings grant, choosing the entry first asks for it in a dialog.
        allowWriteSettings(false);
        listenForRingtoneService();
        launch();

        chooseFromRowMenu(0, "Set as ringtone");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), message(ask));
        // Accepting opens the system screen for this package's write-settings grant.
        press(ask, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // The grant is given before the result comes back, as if the user allowed it on that
        // screen.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        // No service starts yet, because the storage permission is still pending.
        assertNull(shadowOf(app).peekNextStartedService());

        // Granting it starts SetRingtoneService with row 0's item and this screen's folder name.
        grantRequestedPermission(screen);
        Intent set = shadowOf(app).peekNextStartedService();
        assertEquals("Festival March", ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
        assertEquals("Audio174399", set.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
        // The service's work finishes off the test thread, so its RINGTONE_SET broadcast is waited
        // for.
        settle(() -> !ringtoneBroadcasts.isEmpty());
        assertEquals(asList("RINGTONE_SET " + RingtoneManager.TYPE_RINGTONE), ringtoneBroadcasts);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With both permissions held, the other two sounds are set at once
        chooseFromRowMenu(1, "Set as notification sound");
        chooseFromRowMenu(2, "Set as alarm sound");
        settle(() -> ringtoneBroadcasts.size() == 3);
        assertEquals(asList("RINGTONE_SET " + RingtoneManager.TYPE_RINGTONE, "RINGTONE_SET " + RingtoneManager.TYPE_NOTIFICATION,
                "RINGTONE_SET " + RingtoneManager.TYPE_ALARM), ringtoneBroadcasts);
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheList() throws Exception {
        launch();
        row(1).performClick();
        runServices();
        chooseFromRowMenu(2, "Track info");
        awaitInfoDialog();

        // recreate() rebuilds the activity as a rotation does; the controller then holds a new
        // instance, so screen is fetched again.
        controller.recreate();
        screen = controller.get();
        idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Final Call", dialogText(info, R.id.title_text));
        assertEquals("The last call of the evening.", dialogText(info, R.id.description_text));
        assertEquals(asList("Festival March", "Quiet Reed", "Final Call"), rowTexts(R.id.row_title));
        // The playing row is still marked after the rebuild.
        assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.row_title)).getTypeface().getStyle());
        assertEquals("Quiet Reed", text(R.id.track_title));
    }

    // ---- Rules of this screen's own code ----

    @Test
    public void theTimeBlinksOnlyWhilePaused() {
        launch();
        click(R.id.play);
        // While a track plays, the elapsed time stays shown.
        run(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        click(R.id.pause);
        // While paused, the elapsed time hides for 500 ms and then shows for the next 500 ms.
        run(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        run(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        // Playing again shows it at once and stops the blinking, which is checked over the
        // following 1500 ms.
        click(R.id.play);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        run(1500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
    }

    @Test
    public void anotherScreensPlaybackIsLeftAloneAndNextOnlyMovesTheRow() throws IOException {
        // A track for the other screen, Audio174396, with its own duration.
        addMediaInfo("Audio174396/harbour_horn.wav", 3000);
        // A one-track packaged playlist for that other screen, built with the same expander as
        // this test's own playlist.
        Playlist other = new Playlist.PlaylistExpander("Audio174396/playlist_648779_550641_174396", null).expand(
                new String[] { "harbour_horn.wav" }, new String[] { "Harbour Horn" }, new String[] { "" },
                new String[] { "PACKAGED_FILE" }).build();
        service().setPlaylist(other);
        // Starts the other playlist through the service's own play command before this screen
        // opens.
        startCommand(service(), new Intent(service().getPlayAction(), null, app, AudioService.class));
        launch();
        // Opening this screen does not replace the playlist the service is playing.
        assertSame(other, service().getPlaylist());
        // The title stays empty and the controls stay idle because the playing track is not on
        // this screen's list.
        assertEquals("", text(R.id.track_title));
        assertFalse(view(R.id.seekbar).isEnabled());
        assertTrue(view(R.id.play).isShown());

        // Next marks this screen's first row, but the service stays on the other playlist's track
        // 0, still playing.
        click(R.id.next);
        assertEquals(Typeface.BOLD, ((TextView) row(0).findViewById(R.id.row_title)).getTypeface().getStyle());
        assertEquals("Harbour Horn", service().getNowPlayingText());
        assertEquals(0, other.getCurrentIndex());
        assertTrue(service().isPlaying());
    }

    @Test
    public void aRemoteTrackSharesItsDetailsAndUriAndALiveStreamIsNoSound() throws Exception {
        // A 404 server gives the saved URLs a live port.
        serve(404, "", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted and its permission granted, so the refusals below come from the track
        // type and then from the storage state.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        loadOwnPlaylist();
        chooseFromRowMenu(0, "Share");
        // The remote track's share text adds the album, artist and year set in saveOwnPlaylist(),
        // then its URL.
        assertEquals("Listening to Night Song (Harbour Tunes, The Band, 1999) " + url("/night_song.mp3"), sharedText(screen));

        chooseFromRowMenu(1, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // The refusal starts no service.
        assertNull(shadowOf(app).peekNextStartedService());

        // Once storage is removed, the ringtone entry fails with a toast instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        chooseFromRowMenu(2, "Set as ringtone");
        assertEquals("Cannot set the ringtone: no external storage is available", ShadowToast.getTextOfLatestToast());
    }

    // ---- Helpers ----

    /** Opens the screen with the intent the launcher sends, and lets it bind the player. */
    private void launch() {
        // setup() creates, starts and resumes the screen; runServices() then lets the binding and
        // any started commands land.
        controller = Robolectric.buildActivity(Audio174399.class, launcherIntent(4)).setup();
        screen = controller.get();
        runServices();
    }

    private AudioService service() {
        return audio;
    }

    /**
     * Runs the services the app has started through their real classes: the player's commands on
     * the bound AudioService, the others' work on a new instance each, as their worker does it.
     */
    private void runServices() {
        idle();
        ScreenTestSupport.runStartedServices(audio, Audio174399_PlaylistManager.class);
    }

    /** Runs started services and main-thread work until the condition holds, for up to 10 s. */
    private void settle(Callable<Boolean> condition) {
        waitFor(() -> {
            runServices();
            return condition.call();
        });
    }

    private Intent managerCommand(String action) {
        // For "LOAD" this gives the action P + "Audio174399.PlaylistManager.action.LOAD", sent to
        // Audio174399_PlaylistManager, always with FILE as the file name.
        return new Intent(MANAGER + "action." + action, null, app, Audio174399_PlaylistManager.class)
                .putExtra(P + "PlaylistManager.extra.FILENAME", FILE);
    }

    private String managerStatus() {
        // Drops MANAGER's trailing dot, so the file is P + "Audio174399.PlaylistManager"; STATUS
        // is null until the manager writes one.
        return app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), 0).getString("STATUS", null);
    }

    /**
     * Saves, as the manager would, this screen's playlist with a remote file and a live stream on
     * the test's server ahead of a packaged track. Returns the time of the save.
     */
    private long saveOwnPlaylist() throws IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio174399/playlist_648779_550641_174399", null);
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        // The four arrays line up by index: sources, titles, descriptions and types. That gives a
        // remote file and a live stream on the test server, then a packaged file named by its bare
        // file name.
        Playlist playlist = expander.expand(
                new String[] { url("/night_song.mp3"), url("/;stream.mp3"), "festival_march.wav" },
                new String[] { "Night Song", "Live Radio", "Festival March" },
                new String[] { "A song from the harbour.", "The festival radio.", "The opening note of the festival march." },
                new String[] { "REMOTE_FILE", "LIVE_STREAM", "PACKAGED_FILE" }).build();
        // Details set on the built item are saved with it and later appear in the share text.
        AudioItem remote = playlist.getItem(0);
        remote.album = "Harbour Tunes";
        remote.artist = "The Band";
        remote.year = "1999";
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage(playlist);
        storage.save(app, FILE);
        // Returned so a test can compare it with the time of the manager's later save.
        return storage.lastModified;
    }

    /** Opens the screen and has the manager load the saved playlist into it. */
    private void loadOwnPlaylist() throws IOException {
        saveOwnPlaylist();
        launch();
        app.startService(managerCommand("LOAD"));
        // Live Radio appears only once the saved file has replaced the packaged list.
        settle(() -> rowTexts(R.id.row_title).contains("Live Radio"));
    }

    private String url(String path) {
        // Before serve() runs there is no server, so a fixed fallback port is used.
        return "http://127.0.0.1:" + (server != null ? server.getAddress().getPort() : 9) + path;
    }

    /**
     * Serves the stream's stats page /7.html (with the status and body given, held back until the
     * latch opens when there is one) and a remote track on 127.0.0.1.
     */
    private void serve(final int status, final String page, final CountDownLatch hold) throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                if (hold != null) {
                    // Runs on the server's thread, so the app's request waits here until the test
                    // opens the latch, for at most 10 s.
                    hold.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and answers anyway.
                Thread.currentThread().interrupt();
            }
            // Only /7.html gets the given status and body; every other path, such as the remote
            // track, gets 200 and four bytes.
            boolean stats = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = stats ? page.getBytes(StandardCharsets.UTF_8) : new byte[] { 0, 0, 0, 0 };
            exchange.sendResponseHeaders(stats ? status : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private void listenForRingtoneService() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the part of the action after its last dot, plus the type extra or -1 if it
                // is missing, such as "RINGTONE_SET" followed by the ringtone type.
                ringtoneBroadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                        + intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
            }
        }, filter);
    }

    private Dialog awaitInfoDialog() {
        // The title_text check tells the info dialog apart from the progress dialog that may show
        // before it.
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks the entry of its context menu. */
    private void chooseFromRowMenu(int index, String entry) {
        AlertDialog menu = contextMenu(row(index));
        // indexOf gives -1 when the entry is absent, and the next assertion then reports the row
        // and the entry.
        int item = menuTitles(menu).indexOf(entry);
        assertTrue("no " + entry + " in the menu of row " + index, item >= 0);
        shadowOf(menu).clickOnItem(item);
        // The chosen entry may start services, so they are run before the test goes on.
        runServices();
    }

    private AudioListAdapter adapter() {
        return (AudioListAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter();
    }

    /** The row's view, after a layout pass such as the next frame makes, so it shows the row's data. */
    private View row(int index) {
        return laidOutRow((RecyclerView) view(R.id.recycler), index);
    }

    private String rowText(int index, int id) {
        return ((TextView) row(index).findViewById(id)).getText().toString();
    }

    private List<String> rowTexts(int id) {
        List<String> texts = new ArrayList<>();
        // Reads every row the adapter reports, laying out each one in turn.
        for (int i = 0; i < adapter().getItemCount(); i++) {
            texts.add(rowText(i, id));
        }
        return texts;
    }

    private int drawableOf(int id) {
        // Gives the resource id that the indicator's current drawable was created from.
        return shadowOf(((android.widget.ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        // performClick returns false when no listener handled the click, so a view with no
        // listener fails here.
        assertTrue(view(id).performClick());
        runServices();
    }

    private void run(long ms) {
        // Moves the main looper's clock forward, running the delayed posts that fall due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
