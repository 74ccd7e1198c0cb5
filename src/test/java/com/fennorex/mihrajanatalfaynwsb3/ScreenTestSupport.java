/*
 * Drives the app's screens under Robolectric so screen tests share one way to do it. It opens a
 * screen with the intent the launcher row starts, binds one real AudioService instance, and
 * replays the services the app started through their own classes. It pumps the main looper until a
 * condition holds, serves a stats page from a local HttpServer, and answers media store and
 * permission calls. Two pieces of state are shared: startId, which bindAudioService resets and
 * startCommand raises, and MediaStoreProvider.rows, which is cleared whenever the provider is
 * created. bindAudioService must come before startCommand or runStartedServices, and mediaStore
 * must come before SetRingtoneService runs.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * What the screen tests share: a screen opened as the launcher opens it, AudioService bound for
 * real and the services a screen starts run through their own classes, waiting for main-thread
 * work, a stats page on 127.0.0.1, and the media store and permission answers behind a sound.
 */
final class ScreenTestSupport {
    /**
     * Prefix of the app's action and extra names; for example, P + "audio.action.START" gives
     * "com.fennorex.mihrajanatalfaynwsb3.audio.action.START".
     */
    private static final String P = "com.fennorex.mihrajanatalfaynwsb3.";

    /**
     * Start id last handed to AudioService. Binding resets it to 0, so the first command gets 1
     * and each later one gets the next number, as Android numbers them.
     */
    private static int startId;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ScreenTestSupport() {
    }

    /**
     * The Robolectric application that every helper registers against, starts from and resolves
     * through.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the tasks queued on the main looper that are due now, so posted callbacks and delivered
     * broadcasts take effect before the caller checks anything.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs main-thread work until the condition holds, for up to 10 s. */
    static void waitFor(Callable<Boolean> condition) {
        try {
            // The condition is checked before each sleep, so a condition that already holds
            // returns at once. Otherwise there are at most 1000 rounds of 10 ms, about 10 s. The
            // sleep lets worker and server threads progress, and idle then delivers what they
            // posted.
            for (int i = 0; i < 1000 && !condition.call(); i++) {
                Thread.sleep(10);
                idle();
            }
            // A condition still false after the last round fails the test here. The assertion's
            // AssertionError is an Error, not an Exception, so it passes the catch unchanged.
            assertTrue(condition.call());
        } catch (Exception e) {
            // An exception thrown by the condition, or an interrupted sleep, becomes a test
            // failure instead of a checked exception the caller must declare.
            throw new AssertionError(e);
        }
    }

    /** Collects the app's broadcasts of these names (default category) as the main looper delivers them. */
    static List<Intent> receive(String prefix, String... names) {
        // The receiver fills this list and the caller gets it back live, so intents appear in it
        // only after a later idle delivers them.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            // Each name is appended to the prefix as given; for example, prefix "a.b." and name
            // "DONE" give action "a.b.DONE".
            filter.addAction(prefix + name);
        }
        // Every category an intent carries must be listed in the filter, so this lets broadcasts
        // sent with CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver stays registered for the rest of the test.
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        return received;
    }

    /** Lets ShadowMediaPlayer play the packaged track, for this long, once a player is given its file. */
    static void addMediaInfo(String asset, int durationMs) throws IOException {
        // openFd throws IOException for an asset it cannot open, and that exception reaches the
        // caller. The try block closes the descriptor once the info is registered.
        try (AssetFileDescriptor file = app().getAssets().openFd(asset)) {
            // The second MediaInfo argument is the preparation delay, so prepare completes without
            // waiting.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new MediaInfo(durationMs, 0));
        }
    }

    /** The one source the retriever reads for any packaged track's file descriptor, to give tags to. */
    static DataSource packagedTrack() {
        // Every file descriptor, whatever its offset, maps to the same key, so all packaged tracks
        // resolve to one source. The transform stays set on DataSource for the rest of the run.
        DataSource.setFileDescriptorTransform((fd, offset) -> "packaged track");
        // Uses the same key the transform returns, so tags registered for this source apply to any
        // packaged track.
        return DataSource.toDataSource("packaged track");
    }

    /** Creates AudioService and has the screens bind it for real, with its START action. */
    static AudioService bindAudioService() {
        Intent start = new Intent(P + "audio.action.START", null, app(), AudioService.class);
        // create() runs only onCreate. Commands reach the service later through startCommand, not
        // through this build.
        AudioService audio = Robolectric.buildService(AudioService.class, start).create().get();
        // Maps AudioService's component to this instance's binder, so a screen's bindService
        // connects to the same object the test holds rather than a new one.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioService.class),
            audio.onBind(start));
        // Resets the count so the new instance's first command gets start id 1.
        startId = 0;
        return audio;
    }

    /** Hands AudioService a command, as Android hands a started service its intents. */
    static void startCommand(AudioService audio, Intent intent) {
        // Passes flags 0 and the next start id: 1, 2, 3 and so on.
        audio.onStartCommand(intent, 0, ++startId);
    }

    /** The intent the launcher opens a screen with, on a tap of the screen's row. */
    static Intent launcherIntent(int row) {
        // setup() takes the launcher through create, start and resume, so its list has rows to
        // click.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ((ListView) launcher.findViewById(R.id.list)).performItemClick(null, row, row);
        // Pops the intent the click started; this is null if the click started nothing.
        return shadowOf(launcher).getNextStartedActivity();
    }

    /**
     * Runs the services the app has started, each through its own class, in order: the player's
     * commands on the bound AudioService, the others' work on a new instance each, as their worker
     * does it. Returns the intents it ran.
     */
    static List<Intent> runStartedServices(AudioService audio, Class<? extends IntentService> manager) {
        List<Intent> ran = new ArrayList<>();
        Intent intent;
        // The queue is re-read on every pass, so services started while another one runs are also
        // run, in the order they were started.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Each started intent must name its component, because the service is matched by class
            // name.
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                // Commands go to the bound instance, so player state carries over from one command
                // to the next.
                startCommand(audio, intent);
            } else if (service.equals(manager.getName())) {
                // Builds a new instance per intent, and handleIntent runs its work synchronously
                // on the test thread.
                Robolectric.buildIntentService(manager, intent).create().handleIntent();
            } else if (service.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
            } else {
                // Any other service fails the test.
                fail("unexpected service " + intent);
            }
            ran.add(intent);
            // Idles after each intent so its posted results and broadcasts land before the next
            // intent runs.
            idle();
        }
        return ran;
    }

    /** The screen's playlist manager loads its saved playlist file, as the screens ask it to. */
    static void loadSavedPlaylist(Class<? extends IntentService> manager, String screen) {
        // For screen "x", the action is P + "x.PlaylistManager.action.LOAD" and the file is
        // "x_playlist.json". The age limit of 86400000 ms is 24 hours.
        Intent load = new Intent(P + screen + ".PlaylistManager.action.LOAD", null, app(), manager);
        load.putExtra(P + "PlaylistManager.extra.FILENAME", screen + "_playlist.json");
        load.putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // Runs the load synchronously on the test thread; idle then delivers what it posted.
        Robolectric.buildIntentService(manager, load).create().handleIntent();
        idle();
    }

    /** A row of the list, after a layout pass such as the next frame makes, so it shows its track. */
    static View laidOutRow(RecyclerView list, int index) {
        // Measures and lays out at exactly 480 by 800 px, so the list binds its rows. Only rows
        // that fit in that height get a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * With a track playing, chooses Shuffle > On until the playlist's first track changes; the rows
     * then show the new order with the current track in bold, and a tap on a row plays what it shows.
     */
    static void rowsFollowTheShuffle(RecyclerView list, AudioService audio, Runnable shuffleOn, Runnable runServices) {
        // Records the title row 0 shows before any shuffle.
        String first = ((TextView) laidOutRow(list, 0).findViewById(R.id.row_title)).getText().toString();
        // Shuffles at least once and repeats while the first track keeps the old title. The
        // playlist therefore needs at least two different titles for the loop to end.
        do {
            shuffleOn.run();
        } while (first.equals(audio.getPlaylist().getItem(0).title));
        // Each row must show its playlist title, and must be bold exactly when its index is the
        // current one.
        for (int i = 0; i < audio.getPlaylist().size(); i++) {
            TextView title = (TextView) laidOutRow(list, i).findViewById(R.id.row_title);
            assertEquals(audio.getPlaylist().getItem(i).title, title.getText().toString());
            assertEquals(audio.getPlaylist().isCurrentIndex(i), isBoldText(title));
        }
        String shown = ((TextView) laidOutRow(list, 0).findViewById(R.id.row_title)).getText().toString();
        // Taps the first row, then runs the services it started; the track now playing must be the
        // one that row showed.
        laidOutRow(list, 0).performClick();
        runServices.run();
        assertEquals(shown, audio.getCurrentItem().title);
    }

    /** Taps the playing notification and returns the activity it starts. */
    static String screenOpenedByTheNotification(AudioService audio) throws PendingIntent.CanceledException {
        // Reads the notification from the last startForeground call and fires its content
        // PendingIntent.
        shadowOf(audio).getLastForegroundNotification().contentIntent.send();
        return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
    }

    /** The current track's row shows its title in bold. */
    static boolean isBoldText(TextView title) {
        // && binds tighter than ||, so a null typeface falls through to the paint's fake-bold
        // flag. For example, style BOLD_ITALIC (3) & BOLD (1) is 1, which counts as bold.
        return title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0
            || title.getPaint().isFakeBoldText();
    }

    /** Long-presses a row and returns its context menu, as the framework shows it. */
    static AlertDialog contextMenu(View row) {
        // performLongClick returns true only when a listener handled the long press. Idling lets
        // the menu dialog appear before it is read.
        assertTrue(row.performLongClick());
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static List<String> menuTitles(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        // Each entry of the dialog's list adapter is a MenuItem, and its title is what the row
        // shows.
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** The options menu as the action bar builds and prepares it. */
    static Menu optionsMenu(Activity screen) {
        // Calls create and then prepare, the order the framework uses, so items that prepare hides
        // or checks show their current state.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    static String sharedText(Activity screen) {
        // Pops the next started activity, which must be a text/plain ACTION_SEND; returns its
        // EXTRA_TEXT.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The dialog on top while it shows, unless it is a lookup's progress: a confirmation, or the track info. */
    static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when there is no dialog, when it has been dismissed, or when it is a
        // ProgressDialog.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    /** The track info dialog, once the lookup has finished. */
    static Dialog trackInfo() {
        // Waits up to 10 s for a showing dialog that is not a progress dialog.
        waitFor(() -> latestDialog() != null);
        return latestDialog();
    }

    /** A section's text in the track info dialog; null while the section is hidden. */
    static String section(Dialog dialog, int textId) {
        TextView text = (TextView) dialog.findViewById(textId);
        // A section that is GONE or INVISIBLE gives null.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    static String message(Dialog dialog) {
        // android.R.id.message is the standard message view of an alert dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void press(Dialog dialog, int button) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    /**
     * Serves a live stream's stats page as /7.html on 127.0.0.1 (none: 404), counting each request
     * and answering it once the latch opens; returns the server, started.
     */
    static HttpServer serveStats(final String statsPage, final CountDownLatch answer, final AtomicInteger requests)
            throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html has a handler; the server answers other paths with 404 on its own.
        server.createContext("/7.html", exchange -> {
            // Requests are counted before the wait, so a test can see a request arrived while its
            // answer is still held.
            requests.incrementAndGet();
            try {
                // Blocks the handler thread until the latch reaches zero; a latch made with count
                // 0 answers at once. If interrupted, the handler restores the interrupt flag and
                // answers anyway.
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = statsPage != null ? statsPage.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 sends the 404 with no body; the write below then writes an empty
            // array.
            exchange.sendResponseHeaders(statsPage != null ? 200 : 404, statsPage != null ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Starts serving in the background; the caller must stop the server.
        server.start();
        return server;
    }

    static String address(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The media store entry of the n-th sound the app adds. */
    static Uri sound(int n) {
        // For example, n = 2 gives EXTERNAL_CONTENT_URI with id 2. This matches the ids
        // MediaStoreProvider.insert hands out, which count from 1.
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, n);
    }

    /** Puts in the media store, to take this many sounds; returns what each sound's file is copied into. */
    static List<ByteArrayOutputStream> mediaStore(int sounds) {
        // Registers the provider under the media store's authority, "media", so resolver calls on
        // MediaStore uris reach it. Creating it runs onCreate, which clears rows.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        List<ByteArrayOutputStream> copied = new ArrayList<>();
        for (int n = 1; n <= sounds; n++) {
            copied.add(new ByteArrayOutputStream());
            // Bytes written to sound(n) through the resolver go into stream n - 1, because sounds
            // are numbered from 1.
            shadowOf(app().getContentResolver()).registerOutputStream(sound(n), copied.get(n - 1));
        }
        return copied;
    }

    /** The media store, as far as SetRingtoneService and RingtoneManager use it. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows are shared by every provider instance: row n sits at index n - 1, and each onCreate
         * empties the list.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            rows.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after the add, so the first insert gets id 1 and the second
            // gets id 2.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Maps the id back to its row and returns the MIME type that was inserted; an id of 0,
            // or one past the last row, throws.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Query always returns null, so readers never get a cursor.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report zero rows.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes remove nothing and report zero rows.
            return 0;
        }
    }

    /** Whether the app may change system settings, as the user sets it on the settings screen. */
    static void allowWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this uid and package; MODE_ERRORED is the refusal.
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(),
            allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The user grants what the screen asked for last; the answer comes back as Android sends it. */
    static void grantRequestedPermission(Activity screen) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Grants the permissions in the shadow application, so later permission checks pass.
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        // The results array holds one GRANTED entry, so it matches a request for a single
        // permission.
        Intent answer = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                new int[] { PackageManager.PERMISSION_GRANTED });
        // Calls Activity's hidden dispatchRequestPermissionsResult with the request's code, so the
        // screen's onRequestPermissionsResult runs as it does for the framework's answer.
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "dispatchRequestPermissionsResult",
            ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
        idle();
    }
}
