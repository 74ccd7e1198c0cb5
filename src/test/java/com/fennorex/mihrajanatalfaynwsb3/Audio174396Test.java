package com.fennorex.mihrajanatalfaynwsb3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The Audio174396 screen opened from the launcher, with AudioService bound for real and the
 * services it starts run through their own classes: each job as a user sees it, then the rules of
 * this screen's own code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Audio174396Test {
    private static final String P = "com.fennorex.mihrajanatalfaynwsb3.";
    private static final String MANAGER = P + "Audio174396.PlaylistManager.action.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILE = "Audio174396_playlist.json";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String PLAYLIST_ID = "Audio174396/playlist_648779_550641_174396";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private ActivityController<Audio174396> controller;
    private Audio174396 screen;
    private HttpServer server;
    private final AtomicInteger statsRequests = new AtomicInteger();
    private final List<ByteArrayOutputStream> copiedSounds = new ArrayList<>();
    private int startId;

    @Before
    public void setUp() throws IOException {
        ShadowMediaPlayer.addMediaInfo(asset("Audio174396/harbour_horn.wav"), new MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(asset("Audio174396/rain_tone.wav"), new MediaInfo(2000, 0));
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        audio = Robolectric.buildService(AudioService.class, start).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            audio.onBind(start));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private DataSource asset(String path) throws IOException {
        try (AssetFileDescriptor file = app.getAssets().openFd(path)) {
            return DataSource.toDataSource(file);
        }
    }

    /** Opens the screen as the launcher does, with a tap on its title. */
    private void launch() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView screens = (ListView) launcher.findViewById(R.id.list);
        screens.performItemClick(null, 2, 2);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio174396.class, intent).setup();
        screen = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs main-thread work until the condition holds, for up to 10 s. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.call());
    }

    /** Runs the services the screen started, each through its own class, in order. */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, ++startId);
            } else if (service.equals(Audio174396_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio174396_PlaylistManager.class, intent).create().handleIntent();
            } else if (service.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
            }
            idle();
        }
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int index) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private String rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
    }

    /** The current track's row shows its title in bold. */
    private boolean isBold(int index) {
        TextView title = (TextView) row(index).findViewById(R.id.row_title);
        return title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0
            || title.getPaint().isFakeBoldText();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        idle();
        runStartedServices();
    }

    /** Long-presses a row and returns its context menu, as the framework shows it. */
    private AlertDialog rowMenu(int index) {
        row(index).performLongClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> titles(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Chooses an item of a row's context menu. */
    private void choose(int row, String title) {
        AlertDialog menu = rowMenu(row);
        assertTrue(menu.isShowing());
        assertEquals(rowTitle(row), shadowOf(menu).getTitle().toString());
        shadowOf(menu).clickOnItem(titles(menu).indexOf(title));
        idle();
    }

    private void chooseOption(int id) {
        shadowOf(screen).clickMenuItem(id);
        idle();
        runStartedServices();
    }

    private String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The track info dialog, once the lookup has finished. */
    private Dialog trackInfo() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
            && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    /** The progress dialog shown while the track info is looked up. */
    private static ProgressDialog progressDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                return (ProgressDialog) dialog;
            }
        }
        throw new AssertionError("no progress shown");
    }

    private static String section(Dialog dialog, int textId) {
        TextView text = (TextView) dialog.findViewById(textId);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * Serves a live stream's stats page (or none: 404), once the answer is let go, and a remote
     * track on 127.0.0.1; returns the server's address.
     */
    private String serve(final String statsPage, final CountDownLatch answer) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statsRequests.incrementAndGet();
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = statsPage != null ? statsPage.getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.sendResponseHeaders(statsPage != null ? 200 : 404, statsPage != null ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/chant.wav", exchange -> {
            byte[] body = app.getAssets().open("Audio174396/harbour_horn.wav").readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private String serve(String statsPage) throws IOException {
        return serve(statsPage, new CountDownLatch(0));
    }

    private static void press(Dialog dialog, int button) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    /** Saves this screen's playlist file with a live stream and a remote track of the server. */
    private void saveRemotePlaylist(String base) throws IOException {
        Playlist playlist = new Playlist.PlaylistExpander(PLAYLIST_ID, null)
            .expand(new String[] { base + "/;stream.mp3", base + "/chant.wav" },
                new String[] { "Festival Radio", "Night Chant" }, new String[] { "Live from the square", "" },
                new String[] { "LIVE_STREAM", "REMOTE_FILE" })
            .build();
        new Playlist.PlaylistStorage(playlist).save(app, FILE);
    }

    /** The manager loads the playlist file as this screen asks it to. */
    private void managerLoads() {
        Intent load = new Intent(MANAGER + "LOAD", null, app, Audio174396_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", FILE);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        Robolectric.buildIntentService(Audio174396_PlaylistManager.class, load).create().handleIntent();
        idle();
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
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void theManagersPlaylistLoadsFreshOrIsExpandedAndSaved() throws Exception {
        saveRemotePlaylist("http://127.0.0.1:9");
        launch();
        managerLoads();
        assertEquals("Festival Radio", rowTitle(0));
        assertEquals("Night Chant", rowTitle(1));
        runStartedServices();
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
        assertTrue(shown(R.id.time_current));

        chooseOption(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks() {
        launch();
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
        assertEquals(1, seekBar.getProgress() / 1000);
        assertEquals("0:01", text(R.id.time_current));

        // The user drags the thumb
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        idle();
        assertEquals(2500, audio.getPosition());
        assertEquals(2500, seekBar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
    }

    /** The options menu as the screen fills and prepares it. */
    private Menu optionsMenu() {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void shuffleAndRepeatAreSetAndRemembered() {
        launch();
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        ColorFilter off = shuffle.getColorFilter();
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertFalse(off.equals(shuffle.getColorFilter()));
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(shuffle.getColorFilter(), repeat.getColorFilter());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        controller.pause().stop().destroy();
        launch();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertNull(menu.findItem(R.id.refresh));

        chooseOption(R.id.repeat_mode_off);
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() {
        launch();
        chooseOption(R.id.share);
        assertEquals("Listening to Mihrajan Al Faynws", sharedText());

        row(1).performClick();
        idle();
        runStartedServices();
        chooseOption(R.id.share);
        assertEquals("Listening to Rain Tone", sharedText());

        choose(0, "Share");
        assertEquals("Listening to Harbour Horn", sharedText());
    }

    @Test
    public void trackInfoOfAPackagedTrack() throws Exception {
        launch();
        AlertDialog menu = rowMenu(0);
        assertEquals("Harbour Horn", shadowOf(menu).getTitle().toString());
        assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
            "Share"), titles(menu));
        shadowOf(menu).clickOnItem(0);
        idle();
        ProgressDialog progress = progressDialog();
        assertEquals("Getting track info…", shadowOf(progress).getMessage().toString());

        Dialog info = trackInfo();
        assertFalse(progress.isShowing());
        assertEquals("Harbour Horn", section(info, R.id.title_text));
        assertEquals("A ship's horn from the harbour.", section(info, R.id.description_text));
        assertNull(section(info, R.id.artist_text));
        assertNull(section(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfALiveStreamAndARemoteTrack() throws Exception {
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
        press(info, DialogInterface.BUTTON_POSITIVE);

        choose(1, "Track info");
        info = trackInfo();
        assertEquals("Night Chant", section(info, R.id.title_text));
        assertNull(section(info, R.id.shoutcast_text));
        assertNull(section(info, R.id.description_text));

        // A remote track is shared with its address
        choose(1, "Share");
        assertEquals("Listening to Night Chant " + base + "/chant.wav", sharedText());
    }

    @Test
    public void trackInfoShowsItsProgressAndAFailedStreamOnce() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        saveRemotePlaylist(serve(null, answer));
        launch();
        managerLoads();

        // While the stats are fetched the progress shows; cancelling it drops the fetch
        choose(0, "Track info");
        ProgressDialog progress = progressDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        answer.countDown();
        waitFor(() -> statsRequests.get() == 1);
        Thread.sleep(200);
        idle();
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // A stream whose stats can't be had shows its title alone, and isn't asked again
        choose(0, "Track info");
        Dialog info = trackInfo();
        assertEquals("Festival Radio", section(info, R.id.title_text));
        assertNull(section(info, R.id.shoutcast_text));
        assertEquals(2, statsRequests.get());
        press(info, DialogInterface.BUTTON_POSITIVE);
        choose(0, "Track info");
        info = trackInfo();
        assertEquals("Festival Radio", section(info, R.id.title_text));
        assertEquals(2, statsRequests.get());
    }

    /** The media store entry of the n-th sound the app adds. */
    private static Uri sound(int n) {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, n);
    }

    /** Storage mounted and a media store that takes two sounds. */
    private void soundStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(SharedPartsTest.MediaStoreProvider.class, "media");
        for (int n = 1; n <= 2; n++) {
            copiedSounds.add(new ByteArrayOutputStream());
            shadowOf(app.getContentResolver()).registerOutputStream(sound(n), copiedSounds.get(n - 1));
        }
    }

    /** The user grants what the screen asked for; the answer comes back as Android sends it. */
    private void grantRequestedPermission() {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        Intent answer = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                new int[] { PackageManager.PERMISSION_GRANTED });
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "dispatchRequestPermissionsResult",
            ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
        idle();
    }

    private void allowWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
            app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setAsRingtoneAsksForThePermissionsThenSetsTheSound() throws Exception {
        soundStorage();
        allowWriteSettings(false);
        launch();

        // The system settings first
        choose(0, "Set as ringtone");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("To set a track as a sound, the app needs permission to change system settings.",
            ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        press(ask, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        idle();

        // Then the storage
        assertEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        grantRequestedPermission();
        runStartedServices();
        assertEquals(sound(1), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("harbour_horn.wav",
            SharedPartsTest.MediaStoreProvider.rows.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        // Storage taken back: the screen says why it asks again
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(1, "Set as alarm sound");
        ask = ShadowDialog.getLatestDialog();
        assertEquals("To set a track as a sound, the app needs permission to save it to storage.",
            ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        press(ask, DialogInterface.BUTTON_POSITIVE);
        grantRequestedPermission();
        runStartedServices();
        assertEquals(sound(2), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals("Rain Tone",
            SharedPartsTest.MediaStoreProvider.rows.get(1).getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void aRemoteTrackIsFetchedAsASoundButALiveStreamIsNot() throws Exception {
        soundStorage();
        shadowOf(app).grantPermissions(STORAGE);
        saveRemotePlaylist(serve(null));
        launch();
        managerLoads();
        runStartedServices();
        choose(0, "Set as notification sound");
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        choose(1, "Set as notification sound");
        runStartedServices();
        assertEquals(sound(1), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("chant.wav",
            SharedPartsTest.MediaStoreProvider.rows.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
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

        controller.recreate();
        screen = controller.get();
        idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Harbour Horn", section(info, R.id.title_text));
        assertEquals("A ship's horn from the harbour.", section(info, R.id.description_text));
        assertEquals("Harbour Horn", rowTitle(0));
        assertEquals("Rain Tone", rowTitle(1));
        assertTrue(isBold(1));
        assertEquals("Rain Tone", text(R.id.track_title));
    }
}
