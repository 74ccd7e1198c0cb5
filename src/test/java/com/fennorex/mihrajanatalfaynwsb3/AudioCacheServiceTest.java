/*
 * Checks AudioCacheService one action at a time, reading its state back through the binder after
 * each step. Every step that needs a helper follows the same order: send() queues the helper,
 * runStarted() pops it and checks its class, and await() idles until the matching broadcast is in
 * received. Skipping or reordering a runStarted() call makes the class check fail. The server
 * created in setUp serves a full track, an HTML page and a long slow stream from a thread pool, so
 * a download held open does not block other requests. startId grows with every command so each one
 * gets a fresh id.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import static com.fennorex.mihrajanatalfaynwsb3.ScreenTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs AudioCacheService through its intents and binder. The services it starts are taken from
 * the started-service queue and run with Robolectric; their worker threads are waited for while
 * the main looper delivers the broadcasts. Files are served by a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.fennorex.mihrajanatalfaynwsb3.";
    /**
     * Static, so setUp refills it on each run; byte i holds (byte) i, giving 20000 bytes the
     * download must reproduce exactly.
     */
    private static final byte[] TRACK = new byte[20000];

    /**
     * Cache broadcasts collected by receive() in the order they arrive.
     */
    private List<Intent> received;
    /**
     * One entry per /track.mp3 request, so the count shows whether a later download reached the
     * network.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    /**
     * Opens once the slow stream has written its first chunk.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private ExecutorService executor;
    private int startId;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) i;
        }
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            // Handlers run on pool threads, so the list is locked while it is written.
            synchronized (acceptHeaders) {
                acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            }
            reply(exchange, "audio/mpeg", TRACK);
        });
        // Served with an HTML type so the download is refused as not audio.
        server.createContext("/page.mp3", exchange ->
                reply(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        // Sends a chunk every 20 ms until the client goes away.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 asks for a chunked body of unknown length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // 500 chunks of 1000 bytes, 20 ms apart, take about 10 s, long enough for the test
                // to cancel midway.
                for (int i = 0; i < 500; i++) {
                    out.write(TRACK, 0, 1000);
                    out.flush();
                    slowStarted.countDown();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
        executor = Executors.newCachedThreadPool();
        // A pool lets other requests be served while the slow one is still writing.
        server.setExecutor(executor);
        server.start();

        // Registers for every cache broadcast name under the shared prefix.
        received = receive(P + "AudioCache.broadcast.", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
                "STATUS_CHANGE", "DELETED", "ERROR", "CANCELLED", "SAVED", "LOADED");
    }

    @After
    public void tearDown() {
        server.stop(0);
        // shutdownNow interrupts the slow handler's sleep so its thread ends.
        executor.shutdownNow();
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private ServiceController<AudioCacheService> startCacheService() {
        // Returns a controller whose service is already created and started once, ready for
        // further commands.
        return Robolectric.buildService(AudioCacheService.class,
                new Intent(P + "AudioCache.action.START")).create().startCommand(0, ++startId);
    }

    private void send(ServiceController<AudioCacheService> controller, String action,
            String key, String value) {
        final Intent intent = new Intent(P + "AudioCache.action." + action, null, app,
                AudioCacheService.class);
        intent.putExtra(key, value);
        // withIntent keeps the same service instance, so the command acts on the state the test
        // has already built.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private static AudioCacheService bound(ServiceController<AudioCacheService> controller) {
        @SuppressWarnings("unchecked")
        final ServiceBinder<AudioCacheService> binder =
                (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        return binder.service.get();
    }

    /** Runs the next service the app started, which must be of the given class. */
    private <T extends Service> ServiceController<T> runStarted(Class<T> cls) {
        // Pops the intent from the queue, so each call uses up one start; a wrong class fails here
        // instead of later.
        final Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Builds a new instance each time from the queued intent.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    private Intent await(String name) {
        return await(name, null, null);
    }

    /** Idles the main looper until this service broadcast (with the extra, if given) has come. */
    private Intent await(String name, String key, String value) {
        // waitFor idles until the broadcast is found, and find is then called again to return it.
        waitFor(() -> find(name, key, value) != null);
        return find(name, key, value);
    }

    private Intent find(String name, String key, String value) {
        for (Intent intent : received) {
            if ((P + "AudioCache.broadcast." + name).equals(intent.getAction())
                    && (key == null || value.equals(intent.getStringExtra(key)))) {
                return intent;
            }
        }
        return null;
    }

    private boolean wasReceived(String name) {
        return find(name, null, null) != null;
    }

    private String download(ServiceController<AudioCacheService> controller, String from) {
        // Starts the download, runs the downloader it queues, waits for DOWNLOADED and returns
        // where the file went.
        send(controller, "DOWNLOAD", P + "extra.FROM_URI", from);
        runStarted(FileDownloader.class);
        return await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadFetchesIntoTheCacheAndAnswersAlreadyInCacheAfter() throws IOException {
        final ServiceController<AudioCacheService> controller = startCacheService();
        final String from = url("/track.mp3");
        final Intent request = new Intent(P + "AudioCache.action.DOWNLOAD", null, app,
                AudioCacheService.class);
        request.putExtra(P + "extra.FROM_URI", from);
        request.putExtra(P + "extra.AUTOPLAY", true);
        controller.withIntent(request).startCommand(0, ++startId);
        runStarted(FileDownloader.class);

        // The downloader reports the URL it is fetching before the file is done.
        assertEquals(from, await("DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
        final Intent downloaded = await("DOWNLOADED");
        final String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        // The request's AUTOPLAY flag is carried through to DOWNLOADED.
        assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(bound(controller).getDirectory()));
        assertTrue(bound(controller).isCached(from));
        // The download asks for audio through its Accept header.
        assertEquals("audio/*", acceptHeaders.get(0));

        // Cleared so await finds only the broadcasts of the second request.
        received.clear();
        send(controller, "DOWNLOAD", P + "extra.FROM_URI", from);
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // A cached URL is answered by the service itself: no downloader is queued, and the server
        // sees one request in all.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, acceptHeaders.size());
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyNot() {
        final ServiceController<AudioCacheService> controller = startCacheService();
        final String from = url("/track.mp3");
        final String path = download(controller, from);

        send(controller, "DELETE", P + "extra.FROM_URI", from);
        assertEquals(path, await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(bound(controller).isCached(from));
        // After a delete the item is READY again rather than removed.
        assertEquals(CacheItem.Status.READY, bound(controller).getStatus(from));

        // A path that cannot be deleted (a folder that is not empty) gives ERROR.
        final File folder = new File(bound(controller).getDirectory(), "folder");
        new File(folder, "inside").mkdirs();
        // Points the cached item at that folder so DELETE tries to remove it.
        bound(controller).setPath(from, folder.getPath());
        bound(controller).setCached(from, true);
        send(controller, "DELETE", P + "extra.FROM_URI", from);
        final Intent error = await("ERROR");
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(from, error.getStringExtra(P + "extra.FILE"));
        // The item stays marked cached when the delete fails.
        assertTrue(bound(controller).isCached(from));
    }

    @Test
    public void savedCacheLoadsBackWithTheSameItems() {
        final ServiceController<AudioCacheService> controller = startCacheService();
        final String from = url("/track.mp3");
        final String path = download(controller, from);
        // A value the reloaded item must bring back.
        bound(controller).setPosition(from, 1234);

        send(controller, "SAVE_CACHE", P + "extra.FILENAME", "test_cache.dat");
        runStarted(AudioCacheSaver.class);
        await("SAVED", P + "extra.FILENAME", "test_cache.dat");

        // A second service instance, so the items can only come from the saved file.
        final ServiceController<AudioCacheService> other = startCacheService();
        send(other, "LOAD_CACHE", P + "extra.FILENAME", "test_cache.dat");
        runStarted(AudioCacheLoader.class);
        await("LOADED", P + "extra.FILENAME", "test_cache.dat");
        final CacheItem item = bound(other).getItem(from);
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(path, item.path);
        assertEquals(1234, item.position);
    }

    @Test
    public void loadingANewFileGivesAnEmptyCacheAndAnUnreadableOneAnError() throws IOException {
        final ServiceController<AudioCacheService> controller = startCacheService();
        // An entry that shows whether a load replaced the map.
        bound(controller).setStatus("http://example/kept.mp3", CacheItem.Status.READY);

        // Two bytes that are not a saved cache.
        try (FileOutputStream out = app.openFileOutput("bad_cache.dat", Context.MODE_PRIVATE)) {
            out.write(new byte[] {1, 2});
        }
        send(controller, "LOAD_CACHE", P + "extra.FILENAME", "bad_cache.dat");
        runStarted(AudioCacheLoader.class);
        await("ERROR");
        // A failed load leaves the existing items in place.
        assertTrue(bound(controller).contains("http://example/kept.mp3"));

        // A file that does not exist loads as an empty cache and replaces the map.
        send(controller, "LOAD_CACHE", P + "extra.FILENAME", "new_cache.dat");
        runStarted(AudioCacheLoader.class);
        await("LOADED", P + "extra.FILENAME", "new_cache.dat");
        assertFalse(bound(controller).contains("http://example/kept.mp3"));
    }

    @Test
    public void refusedMimeTypeAndMissingFileGiveErrors() {
        final ServiceController<AudioCacheService> controller = startCacheService();
        final String page = url("/page.mp3");
        send(controller, "DOWNLOAD", P + "extra.FROM_URI", page);
        runStarted(FileDownloader.class);
        // The error names the refused content type, and no file is left at the item's path.
        assertTrue(await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, bound(controller).getStatus(page));
        assertFalse(new File(bound(controller).getPath(page)).exists());

        received.clear();
        final String missing = url("/missing.mp3");
        send(controller, "DOWNLOAD", P + "extra.FROM_URI", missing);
        runStarted(FileDownloader.class);
        // An HTTP 404 also ends in ERROR, with the code in the message and no DOWNLOADED.
        assertTrue(await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, bound(controller).getStatus(missing));
        assertFalse(wasReceived("DOWNLOADED"));
    }

    @Test
    public void statusChangesAreBroadcastAndReachTheBoundListenerAlsoAfterALoad() {
        final ServiceController<AudioCacheService> controller = startCacheService();
        final List<String> heard = new ArrayList<>();
        // Records each status change as "STATUS url".
        bound(controller).setListener((from, status) -> heard.add(status + " " + from));
        final String from = url("/track.mp3");
        download(controller, from);

        // The listener hears three steps in order: QUEUED on the request, then DOWNLOADING and
        // DOWNLOADED.
        assertEquals(List.of("QUEUED " + from, "DOWNLOADING " + from, "DOWNLOADED " + from),
                heard);
        final List<String> broadcast = new ArrayList<>();
        for (Intent intent : received) {
            if ((P + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction())) {
                broadcast.add(intent.getStringExtra(P + "extra.STATUS") + " "
                        + intent.getStringExtra(P + "extra.FILE"));
            }
        }
        // The STATUS_CHANGE broadcasts carry the same steps in the same order.
        assertEquals(heard, broadcast);

        // The loaded map replaces the one the listener was on.
        send(controller, "LOAD_CACHE", P + "extra.FILENAME", "listener_cache.dat");
        runStarted(AudioCacheLoader.class);
        await("LOADED");
        heard.clear();
        // A change made on the loaded map still reaches the listener that was set before the load.
        bound(controller).setStatus(from, CacheItem.Status.PLAYING);
        assertEquals(List.of("PLAYING " + from), heard);
    }

    @Test
    public void switchingCacheWaitsForTheSaveOfTheLoadedOne() {
        final ServiceController<AudioCacheService> controller = startCacheService();
        // With nothing loaded, a switch loads at once.
        bound(controller).switchCache("a_cache.dat");
        runStarted(AudioCacheLoader.class);
        await("LOADED", P + "extra.FILENAME", "a_cache.dat");

        bound(controller).switchCache("b_cache.dat");
        // Only the save of the loaded cache starts, and it is checked before it runs.
        final Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("a_cache.dat", save.getStringExtra(P + "extra.FILENAME"));
        assertNull(shadowOf(app).getNextStartedService());
        // Runs the save by hand, since its intent was already taken off the queue.
        Robolectric.buildService(AudioCacheSaver.class, save).create().startCommand(0, 1);

        // The loader for b_cache.dat is queued only after a_cache.dat has been saved.
        await("SAVED", P + "extra.FILENAME", "a_cache.dat");
        final ServiceController<AudioCacheLoader> loader = runStarted(AudioCacheLoader.class);
        assertEquals("b_cache.dat", loader.getIntent().getStringExtra(P + "extra.FILENAME"));
        await("LOADED", P + "extra.FILENAME", "b_cache.dat");

        // A switch to the loaded cache starts nothing.
        bound(controller).switchCache("b_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelStopsARunningDownloadButLeavesAQueuedOne() throws InterruptedException {
        final ServiceController<AudioCacheService> controller = startCacheService();
        final String from = url("/slow.mp3");
        send(controller, "DOWNLOAD", P + "extra.FROM_URI", from);
        // Takes the queued download request without running it yet.
        final Intent request = shadowOf(app).getNextStartedService();

        // Cancelling while the download is only queued starts nothing; the queued request still
        // runs below.
        bound(controller).cancelDownload(from);
        assertNull(shadowOf(app).getNextStartedService());

        final ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        await("DOWNLOADING");
        // Waits for the first chunk so the cancel lands in the middle of the download.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        bound(controller).cancelDownload(from);
        // This cancel queues a command for the downloader.
        final Intent cancel = shadowOf(app).getNextStartedService();
        // Delivered to the running downloader instance as the next start of the same service.
        downloader.withIntent(cancel).startCommand(0, 2);

        // The cancel is reported as a STATUS_CHANGE whose status is CANCELLED.
        await("STATUS_CHANGE", P + "extra.STATUS", "CANCELLED");
        final String path = bound(controller).getPath(from);
        assertFalse(new File(path).exists());
        // Neither the final file nor its temporary file is left behind.
        assertFalse(new File(path + FileDownloader.TEMP_SUFFIX).exists());
        assertFalse(wasReceived("DOWNLOADED"));
    }
}
