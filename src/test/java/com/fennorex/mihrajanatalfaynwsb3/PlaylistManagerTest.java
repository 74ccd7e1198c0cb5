/*
 * Runs the same scenarios once for each of the five screens' playlist managers, found by name at
 * runtime. Each test sets the manager's static playlist, builds a fresh service controller per
 * command, and then waits for the worker thread's broadcasts while the main looper delivers them.
 * Results are read from three places: the recorded intents, the STATUS value in the manager's
 * shared preferences, and the JSON file. Every controller created is kept, so tearDown can destroy
 * it and end its worker.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import static com.fennorex.mihrajanatalfaynwsb3.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs each of the five playlist managers through its intents as the screens send them (the
 * playlist handed over through the manager's static setter, the commands as startService intents
 * on the IntentService worker) and checks the broadcasts, the persisted status and the file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.fennorex.mihrajanatalfaynwsb3.";
    /**
     * Prefix shared by every extra the managers read and send, such as PLAYLIST_ID, FILENAME and
     * STATUS.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens() {
        // Each value fills in "Audio" + number to name the manager class, its broadcasts, its
        // resource arrays and its file.
        return Arrays.asList(new Object[][] { { "174392" }, { "174395" }, { "174396" }, { "174397" }, { "174399" } });
    }

    private final String number;
    private final String fileName;
    private Application app;
    private Class<? extends IntentService> manager;
    private List<Intent> received;
    private final List<ServiceController<? extends IntentService>> controllers = new ArrayList<>();
    private int startId;

    public PlaylistManagerTest(String number) {
        this.number = number;
        // For example, "174392" gives Audio174392_playlist.json.
        this.fileName = "Audio" + number + "_playlist.json";
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        manager = Class.forName(P + "Audio" + number + "_PlaylistManager").asSubclass(IntentService.class);
        // The manager's playlist is static and set by the tests, so it is cleared before anything
        // else runs.
        setManagerPlaylist(null);
        // Collects the manager's five broadcasts under its own prefix into received, which find()
        // searches.
        received = receive(P + "Audio" + number + ".PlaylistManager.broadcast.",
            "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    @After
    public void tearDown() {
        // Destroying each remaining controller ends its IntentService worker before the next test.
        for (ServiceController<? extends IntentService> controller : controllers) {
            controller.destroy();
        }
    }

    @Test
    public void expandBuildsThePlaylistFromItsArraysAndSavesIt() throws Exception {
        // EXPAND fills the manager's current playlist. The PLAYLIST_ID it reports must equal the
        // shell's path, "Audio" + number + "/playlist".
        setManagerPlaylist(shell());
        start(expandCommand());

        Intent expanded = await("PLAYLIST_EXPANDED");
        assertEquals("Audio" + number + "/playlist", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        await("PLAYLIST_SAVED");
        assertEquals("SAVED", status());
        assertTrue(app.getFileStreamPath(fileName).isFile());

        Playlist playlist = managerPlaylist();
        Resources resources = app.getResources();
        String[] files = resources.getStringArray(array("files"));
        String[] titles = resources.getStringArray(array("titles"));
        // Needs at least two tracks, so the per-track checks below compare more than one item.
        assertTrue(files.length >= 2);
        assertEquals(files.length, playlist.size());
        assertEquals("Audio" + number, playlist.folder);
        for (int i = 0; i < files.length; i++) {
            AudioItem item = playlist.getItem(i);
            assertEquals(files[i], item.uri);
            assertEquals(titles[i], item.title);
            assertTrue(item.isAsset());
            // The screens open a packaged track as playlist.folder + "/" + uri, stored uncompressed
            assertTrue(app.getAssets().openFd(playlist.folder + "/" + item.uri).getLength() > 0);
        }
    }

    @Test
    public void saveThenLoadReadsTheSamePlaylistBackFresh() throws Exception {
        // Built straight from the resources, with shuffle, repeat and index 1 set, so each of
        // these must survive the save and load.
        Playlist saved = new Playlist.PlaylistExpander(app).withResources(app, array("files"), array("titles"),
                array("descriptions"), array("types")).build();
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(1);
        setManagerPlaylist(saved);
        start(command("SAVE"));
        assertEquals(fileName, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Clearing the static playlist first proves the load produced the playlist read back.
        setManagerPlaylist(null);
        // 86400000 ms is one day, so a file saved moments earlier counts as fresh.
        start(command("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(fileName, await("PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("FRESH", status());
        Playlist loaded = managerPlaylist();
        assertTrue(loaded.isIdentical(saved));
        assertTrue(loaded.isSameAs(saved));
        assertEquals(saved.folder, loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
    }

    @Test
    public void loadOfAStaleOrMissingFileIsNotLoaded() throws Exception {
        Playlist kept = shell();
        setManagerPlaylist(kept);
        start(command("SAVE"));
        await("PLAYLIST_SAVED");

        // A file older than the maximum age is stale
        Thread.sleep(20);
        // The file is at least 20 ms old after the sleep, above the 5 ms maximum age.
        start(command("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals("STALE", status());

        // No file at all
        received.clear();
        // Deleting the file must fail the load with NOT_FOUND and leave the earlier playlist in
        // place.
        assertTrue(app.getFileStreamPath(fileName).delete());
        start(command("LOAD"));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", status());
        assertSame(kept, managerPlaylist());
    }

    @Test
    public void cancelStopsARunningLoadAndTheQueuedWork() throws Exception {
        // A saved playlist, to be fed to the load through a pipe once the cancel is in
        setManagerPlaylist(shell());
        start(command("SAVE"));
        await("PLAYLIST_SAVED");
        File file = app.getFileStreamPath(fileName);
        final byte[] content = Files.readAllBytes(file.toPath());
        assertTrue(file.delete());
        // A named pipe replaces the file; mkfifo must exit with 0. The load's open for reading
        // blocks until the writer opens it, and then its read blocks until the writer writes.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        final CountDownLatch opened = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final File pipe = file;
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                // Opening the pipe waits until the manager's load opens it for reading
                try (FileOutputStream out = new FileOutputStream(pipe)) {
                    // Signals that the manager has opened the pipe, then holds back the content
                    // until the cancel has gone in.
                    opened.countDown();
                    release.await();
                    out.write(content);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        writer.start();

        received.clear();
        // The load occupies the worker thread, so the EXPAND sent next waits in its queue.
        ServiceController<? extends IntentService> controller = start(command("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertTrue("the load did not start", opened.await(10, TimeUnit.SECONDS));
        controller.withIntent(expandCommand()).startCommand(0, ++startId);
        // CANCEL arrives while the load is still blocked; the service is then expected to have
        // called stopSelf.
        controller.withIntent(command("CANCEL")).startCommand(0, ++startId);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // Removed so tearDown doesn't destroy this controller a second time.
        controllers.remove(controller);
        // Lets the writer send the saved bytes, so the blocked load can finish and report that it
        // was cancelled.
        release.countDown();
        writer.join(10000);

        Intent error = await("ERROR");
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_LOADING", status());
        // Waits, then delivers any late broadcast, so the single-broadcast check also covers the
        // queued EXPAND, which must never report.
        Thread.sleep(200);
        idle();
        assertEquals(1, received.size());
        assertNull(find("PLAYLIST_EXPANDED"));
    }

    @Test
    public void anExpandHandledAfterACancelIsReportedCancelledOnce() throws Exception {
        setManagerPlaylist(shell());
        // CANCEL is the first command, and EXPAND follows on the same instance.
        ServiceController<? extends IntentService> controller = start(command("CANCEL"));
        controller.withIntent(expandCommand()).startCommand(0, ++startId);

        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        Thread.sleep(200);
        idle();
        // Only one broadcast may arrive, the cancelled error, with nothing sent before or after
        // it.
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", status());
    }

    private Playlist shell() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio" + number + "/playlist";
        // An AUTOMATIC playlist with a path but no tracks, left for EXPAND or SAVE to work on.
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        return expander.build();
    }

    private int array(String kind) {
        // Looks the array up by name, for example Audio174396_track_files. A 0 result means no
        // such array and fails the assertion before it is used as an id.
        int id = app.getResources().getIdentifier("Audio" + number + "_track_" + kind, "array", app.getPackageName());
        assertTrue(id != 0);
        return id;
    }

    private Intent command(String action) {
        // The FILENAME extra is added to every command, so each one works on this test's file.
        return new Intent(P + "Audio" + number + ".PlaylistManager.action." + action, null, app, manager)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    /**
     * EXPAND as the screens send it: the four arrays, saving after expanding.
     */
    private Intent expandCommand() {
        return command("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private ServiceController<? extends IntentService> start(Intent intent) {
        // A new controller per command. tearDown destroys it only if it stays in controllers.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager, intent).create();
        controllers.add(controller);
        controller.startCommand(0, ++startId);
        return controller;
    }

    private String status() {
        // The status is the STATUS string the manager keeps in shared preferences named after its
        // prefix.
        return app.getSharedPreferences(P + "Audio" + number + ".PlaylistManager", 0).getString("STATUS", null);
    }

    private Intent find(String broadcast) {
        for (Intent intent : received) {
            // Matches on the broadcast's last part and returns the first such intent received.
            if (intent.getAction().endsWith(".broadcast." + broadcast)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Waits for the manager's worker thread to send the broadcast, delivering broadcasts on the
     * main looper meanwhile.
     */
    private Intent await(String broadcast) {
        waitFor(() -> find(broadcast) != null);
        return find(broadcast);
    }

    private void setManagerPlaylist(Playlist playlist) {
        switch (number) {
            case "174392": Audio174392_PlaylistManager.setCurrentPlaylist(playlist); break;
            case "174395": Audio174395_PlaylistManager.setCurrentPlaylist(playlist); break;
            // Audio174396's manager names its accessors setPlaylist and getPlaylist, unlike the
            // other four.
            case "174396": Audio174396_PlaylistManager.setPlaylist(playlist); break;
            case "174397": Audio174397_PlaylistManager.setCurrentPlaylist(playlist); break;
            default: Audio174399_PlaylistManager.setCurrentPlaylist(playlist); break;
        }
    }

    private Playlist managerPlaylist() {
        switch (number) {
            case "174392": return Audio174392_PlaylistManager.getCurrentPlaylist();
            case "174395": return Audio174395_PlaylistManager.getCurrentPlaylist();
            case "174396": return Audio174396_PlaylistManager.getPlaylist();
            case "174397": return Audio174397_PlaylistManager.getCurrentPlaylist();
            default: return Audio174399_PlaylistManager.getCurrentPlaylist();
        }
    }
}
