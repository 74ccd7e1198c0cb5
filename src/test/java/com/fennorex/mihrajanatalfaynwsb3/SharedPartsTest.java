/*
 * Tests the pieces the audio screens share, using the ScreenTestSupport helpers. MetadataFetchTask
 * reads a stats page from a local HttpServer; the test records its listener calls in order and
 * waits until the last call is metadata or null. SetRingtoneService copies a packaged track into
 * the provider-backed media store, sets it as a default sound, and replies by broadcast.
 * TimeFormatter and AudioListAdapter are checked directly. Each served page's server is kept in a
 * field, so @After stops the last one.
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
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The shared parts of the audio screens: the stream stats fetch, setting a sound, the time format
 * and the track list's row contract.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedPartsTest {
    /**
     * The most recent server started; tests that serve nothing leave it null.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the page as /7.html on 127.0.0.1 and returns the uri of a stream on that server. */
    private String serveStatsPage(final String page) throws IOException {
        // A latch of count 0 lets the page be answered immediately; the request count is not read.
        server = serveStats(page, new CountDownLatch(0), new AtomicInteger());
        return address(server) + "/;stream.mp3";
    }

    /** Records the listener calls of one fetch, in order. */
    private static List<Object> fetch(String uri) throws Exception {
        // Each entry is either a TrackMetadata or null from onMetadataLoaded, or a "code text"
        // string from onError.
        final List<Object> calls = new ArrayList<>();
        new MetadataFetchTask(new MetadataFetchTask.PlaylistListener() {
            @Override
            public void onMetadataLoaded(TrackMetadata metadata) {
                calls.add(metadata);
            }

            @Override
            public void onError(String text, int code) {
                calls.add(code + " " + text);
            }
        }).execute(uri);
        // Waits until the last call is not a String. An error alone does not end the wait, because
        // errors are expected to be followed by a null metadata call.
        waitFor(() -> !calls.isEmpty() && !(calls.get(calls.size() - 1) instanceof String));
        return calls;
    }

    @Test
    public void metadataFetchReadsTheStreamStatsPage() throws Exception {
        // The body is a comma-separated list: current listeners, online flag, peak, max, unique
        // listeners, bitrate, then a title that keeps its own comma and has &amp; decoded.
        List<Object> calls = fetch(serveStatsPage("<html><head></head><body>12,1,40,100,9,128,"
            + "Band &amp; Co - Song, Live</body></html>"));

        // A good page gives exactly one call, with no error before it.
        assertEquals(1, calls.size());
        TrackMetadata metadata = (TrackMetadata) calls.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band & Co - Song, Live", metadata.getStreamTitle());
    }

    @Test
    public void badStatsPagesGiveTheirErrorCodeThenNoMetadata() throws Exception {
        String noStats = "<html><body></body></html>";
        // A page with no stats gives code -1 with the whole page as text, then null metadata.
        List<Object> calls = fetch(serveStatsPage(noStats));
        assertEquals(2, calls.size());
        assertEquals("-1 " + noStats, calls.get(0));
        assertNull(calls.get(1));
        // Stops this server before the next page replaces the field.
        server.stop(0);

        // A non-numeric field, "forty", gives code -3.
        String badStats = "<html><body>12,1,forty,100,9,128,Song</body></html>";
        calls = fetch(serveStatsPage(badStats));
        assertEquals("-3 " + badStats, calls.get(0));
        assertNull(calls.get(1));
        server.stop(0);

        // Too few fields also give code -3.
        calls = fetch(serveStatsPage("<html><body>12,1,40</body></html>"));
        assertEquals("-3 <html><body>12,1,40</body></html>", calls.get(0));
        assertNull(calls.get(1));
    }

    private static Intent soundRequest(Application app, String file, int type) {
        AudioItem item = new AudioItem(file, "Morning Chime", "", AudioItem.Type.PACKAGED_FILE);
        return new Intent(app, SetRingtoneService.class)
            .putExtra("com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.AUDIO_ITEM", item)
            .putExtra("com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.AUDIO_FOLDER", "Audio174395")
            .putExtra("com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.RINGTONE_TYPE", type);
    }

    @Test
    public void setRingtoneServiceCopiesTheTrackAndSetsItAsTheSound() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Makes room for one sound; bytes the service writes to sound(1) land in this stream.
        ByteArrayOutputStream copied = mediaStore(1).get(0);

        // Passes flags 0 and start id 1. The test waits for a reply broadcast instead of returning
        // at once.
        Robolectric.buildService(SetRingtoneService.class,
            soundRequest(app, "morning_chime.wav", RingtoneManager.TYPE_NOTIFICATION)).create().startCommand(0, 1);
        waitFor(() -> !shadowOf(app).getBroadcastIntents().isEmpty());

        Intent reply = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.RINGTONE_SET", reply.getAction());
        assertTrue(reply.hasCategory(Intent.CATEGORY_DEFAULT));
        // The default notification sound must now be the first inserted row, id 1.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(sound(1), sound);
        ContentValues row = MediaStoreProvider.rows.get(0);
        // The inserted row must carry the notification folder, the notification flag and the WAV
        // MIME type, and the copied bytes must match the asset.
        assertEquals("Notifications/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertArrayEquals(app.getAssets().open("Audio174395/morning_chime.wav").readAllBytes(),
            copied.toByteArray());

        // A track that can't be read leaves the alarm sound as it was
        shadowOf(app).clearBroadcastIntents();
        // An asset that does not exist gives an ERROR broadcast, and no alarm default is set.
        Robolectric.buildService(SetRingtoneService.class,
            soundRequest(app, "missing.wav", RingtoneManager.TYPE_ALARM)).create().startCommand(0, 1);
        waitFor(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        assertEquals("com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.ERROR",
            shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void timeFormatterGivesMinutesAndTwoDigitSeconds() {
        // Milliseconds are truncated to whole seconds: 59999 gives 0:59, and 3723000 is 62 min 3
        // s. Minutes never roll over into hours, and -1 gives 0:00.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:15", TimeFormatter.format(75000));
        assertEquals("62:03", TimeFormatter.format(3723000));
        assertEquals("0:00", TimeFormatter.format(-1));
    }

    @Test
    public void rowTapAndLongPressReportTheRowIndex() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The expander takes parallel arrays of files, titles, a third field and types. Current
        // index 1 is "B".
        Playlist playlist = new Playlist.PlaylistExpander("Test/list", "Test")
            .expand(new String[] { "a.wav", "b.wav", "c.wav" }, new String[] { "A", "B", "C" },
                new String[] { "First", "", "Third" },
                new String[] { "PACKAGED_FILE", "PACKAGED_FILE", "PACKAGED_FILE" })
            .build();
        playlist.setCurrentIndex(1);
        final List<Integer> taps = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();
        // Taps go to taps::add. The menu builder records the index and adds one item whose id is
        // the row index.
        AudioListAdapter adapter = new AudioListAdapter(activity, taps::add, new AudioListAdapter.RowMenuBuilder() {
            @Override
            public void buildContextMenu(ContextMenu menu, int index) {
                menus.add(index);
                menu.add(6, index, 0, "Track info");
            }
        }, null, R.layout.audio_list_row_audio174395);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        idle();
        // With no playlist there are no rows, and getItem gives null.
        assertEquals(0, recycler.getChildCount());
        assertNull(adapter.getItem(0));

        adapter.setPlaylist(playlist);
        idle();
        // After setPlaylist there are three rows; getItem past the end gives null.
        assertEquals(3, recycler.getChildCount());
        assertEquals("C", adapter.getItem(2).title);
        assertNull(adapter.getItem(3));
        RecyclerView.ViewHolder current = recycler.findViewHolderForAdapterPosition(1);
        TextView title = (TextView) current.itemView.findViewById(R.id.row_title);
        assertEquals("B", title.getText().toString());
        assertTrue(isBoldText(title));
        // The current row is both bold and activated; other rows are not bold.
        assertTrue(current.itemView.isActivated());
        TextView third = (TextView) recycler.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_title);
        assertFalse(isBoldText(third));

        // A tap on row 2 reports only 2, and a long press on row 0 builds the menu only for index
        // 0.
        recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
        recycler.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertEquals(List.of(2), taps);
        assertEquals(List.of(0), menus);
    }
}
