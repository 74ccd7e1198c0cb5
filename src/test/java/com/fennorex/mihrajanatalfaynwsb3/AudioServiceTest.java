/*
 * Drives AudioService under Robolectric the way the screens do. setUp gives ShadowMediaPlayer
 * durations for the two packaged tracks, records every broadcast the service sends as a short
 * "ACTION value" string, creates and binds the service with a START intent, and hands it the
 * screen's playlist. Each test sends play, pause, skip, rewind, stop or seek commands through
 * startCommand, then advances the main looper so the fake player prepares, plays and completes. It
 * then compares the drained events, player state and notification with what the screens expect.
 * The receiver and the tests share the events list, and taken() both reads and clears it, so each
 * assertion sees only what happened since the last drain.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService bound and started as the screens do it, playing Audio174396's two packaged tracks,
 * with what its broadcasts tell the screens' receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The prefix that every action, extra and broadcast name is built from; it ends in a dot, so P
     * + "extra.STATE" forms the full key.
     */
    static final String P = "com.fennorex.mihrajanatalfaynwsb3.";
    static final String HORN = "Audio174396/harbour_horn.wav";
    static final String RAIN = "Audio174396/rain_tone.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in listen as the main looper delivers broadcasts, and
     * emptied only by taken().
     */
    private final List<String> events = new ArrayList<>();
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Raised before every command, so each startCommand gets a new id, as successive startService
     * calls would.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // MediaInfo(3000, 0) means a 3000 ms track with no preparation delay, so preparing
        // finishes within the idle() after a command. The key must equal the DataSource the
        // service later sets for the asset.
        ShadowMediaPlayer.addMediaInfo(asset(app, HORN), new MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(asset(app, RAIN), new MediaInfo(2000, 0));
        playlist = screenPlaylist(app);
        // Registered before the service is created and bound, so no broadcast the service sends
        // afterwards is missed.
        listen(app, events);
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        start.putExtra(P + "extra.PLAYER_TYPE", 0);
        // create() runs only onCreate; the START intent reaches the service through onBind in
        // bind(), not through onStartCommand.
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = bind(controller, start);
        // The playlist goes through the bound reference, as a screen hands it over after binding.
        service.setPlaylist(playlist);
    }

    @Test
    public void playStartsTheTrackWithItsNotification() {
        // Index 1 is the second track, Rain Tone. The expected order is the new text, then the
        // track change, then Preparing, then Playing, all inside the command's idle() because the
        // track has no preparation delay.
        command(service.getPlayAction(), 1);
        assertEquals(asList("NOW_PLAYING_TEXT_CHANGED Rain Tone", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), taken());
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        // 2000 is the duration registered for RAIN in setUp.
        assertEquals(2000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Rain Tone (Playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pauseHoldsThePositionAndPlayResumesIt() {
        command(service.getPlayAction(), 0);
        // Advances the fake clock so the horn is 1000 ms in before the pause.
        run(1000);
        taken();
        // -1 sends the intent without a TRACK_INDEX extra.
        command(service.getPauseAction(), -1);
        // A further second while paused must leave the position at 1000, which shows the player
        // really stopped advancing.
        run(1000);
        assertEquals(asList("STATE_CHANGED Paused"), taken());
        assertEquals(1000, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Playing the same index again is expected to resume: only one STATE_CHANGED event, and
        // the position stays at 1000 rather than restarting at 0.
        command(service.getPlayAction(), 0);
        assertEquals(asList("STATE_CHANGED Playing"), taken());
        assertEquals(1000, service.getPosition());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks() {
        command(service.getPlayAction(), 0);
        taken();
        command(service.getSkipAction(), -1);
        assertEquals(asList("NOW_PLAYING_TEXT_CHANGED Rain Tone", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), taken());
        assertEquals(1, playlist.getCurrentIndex());

        // From index 1, rewind goes back to index 0; only the first event is checked here.
        command(service.getRewindAction(), -1);
        assertEquals("NOW_PLAYING_TEXT_CHANGED Harbour Horn", taken().get(0));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekMovesThePosition() {
        command(service.getPlayAction(), 0);
        taken();
        // The seek is a direct call on the bound service, not an intent; idle() delivers the
        // POSITION_CHANGED broadcast it causes.
        service.seekTo(1500);
        idle();
        assertEquals(asList("POSITION_CHANGED 1500"), taken());
        assertEquals(1500, service.getPosition());
    }

    @Test
    public void stopReleasesTheTrack() {
        command(service.getPlayAction(), 0);
        taken();
        command(service.getStopAction(), -1);
        // Stop clears the text to an empty string. listen formats that as the action followed by a
        // space, because only a null value drops the space.
        assertEquals(asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "), taken());
        assertFalse(service.hasTrack());
        // With no track loaded, the position is expected to be -1.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Rain Tone is the last track and lasts 2000 ms, so 2500 ms runs past its end.
        command(service.getPlayAction(), 1);
        run(2500);
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS the end of Rain Tone at 2000 ms wraps to the horn, which is 500 ms in
        // when the run ends.
        command(service.getPlayAction(), 1);
        run(2500);
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // The horn has 2500 ms left, so the 3500 ms run passes its end. ONE_TRACK must restart the
        // same track, leaving the index on 0.
        run(3500);
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Harbour Horn", service.getNowPlayingText());
    }

    @Test
    public void aShuffledPlaylistStartsOverInANewOrder() {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            urls.add("https://example.com/clip" + i + ".mp3");
            // Each remote clip gets a 1000 ms duration under its URL data source, so the player
            // can prepare it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls.get(i)), new MediaInfo(1000, 0));
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Clips/clips", "Clips");
        String[] files = urls.toArray(new String[0]);
        String[] types = new String[8];
        Arrays.fill(types, "REMOTE_FILE");
        // The URL array is passed for both of the first two arrays, with an empty array third and
        // REMOTE_FILE for every type.
        Playlist clips = expander.expand(files, files, new String[0], types).build();
        // Shuffle is set on the field directly, before the service receives the playlist.
        clips.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.setPlaylist(clips);

        // Index 7 is the last clip; 1500 ms passes its 1000 ms end. With the repeat mode the
        // builder left, playback is expected to stop.
        command(service.getPlayAction(), 7);
        run(1500);
        assertTrue(service.isStopped());

        // With ALL_TRACKS, the end of the last clip starts over at index 0. Item 0 must be what
        // plays, and the URI order must differ from the insertion order, so starting over
        // reshuffles.
        clips.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        command(service.getPlayAction(), 7);
        run(1500);
        assertTrue(service.isPlaying());
        assertEquals(0, clips.getCurrentIndex());
        assertEquals(clips.getItem(0), service.getCurrentItem());
        List<String> order = new ArrayList<>();
        for (int i = 0; i < 8; i++) order.add(clips.getUri(i));
        assertNotEquals(urls, order);
    }

    @Test
    public void playbackFollowsTheAudioFocus() {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A refused focus request must keep play from doing anything: no broadcasts and no track.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        command(service.getPlayAction(), 0);
        assertTrue(taken().isEmpty());
        assertFalse(service.hasTrack());

        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        command(service.getPlayAction(), 0);
        // The listener the service passed with its granted focus request, called directly to
        // simulate focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        ShadowMediaPlayer player = shadowOf(service.player.mediaPlayer);
        // A duckable loss lowers the left volume to 0.2, and regaining focus restores it to 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, player.getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getLeftVolume(), 0f);

        // A transient loss pauses playback, and regaining focus resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // After a permanent loss, a later gain is expected to leave playback paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void playerErrorsStopPlaybackWithAMessage() throws IOException {
        // setDataSource throws for RAIN, so the service never reaches Preparing. It stops, clears
        // the text and reports an error naming the track.
        ShadowMediaPlayer.addException(asset(app, RAIN), new IOException("unreadable"));
        command(service.getPlayAction(), 1);
        assertEquals(asList("NOW_PLAYING_TEXT_CHANGED Rain Tone", "TRACK_CHANGED", "STATE_CHANGED Stopped",
                "NOW_PLAYING_TEXT_CHANGED ", "ERROR Unable to play Rain Tone"), taken());

        MediaInfo failing = new MediaInfo(3000, 0);
        // The error fires 500 ms into the horn, so the 1000 ms run reaches it. Re-registering HORN
        // replaces the info from setUp for this test only.
        failing.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(asset(app, HORN), failing);
        command(service.getPlayAction(), 0);
        run(1000);
        assertTrue(service.isStopped());
        List<String> taken = taken();
        assertEquals("ERROR Unable to play Harbour Horn", taken.get(taken.size() - 1));
    }

    @Test
    public void aSeekWhilePreparingStartsTheTrackThere() throws IOException {
        // A 100 ms preparation delay keeps the horn in Preparing after the command's idle(), so
        // the seek arrives before playback starts.
        ShadowMediaPlayer.addMediaInfo(asset(app, HORN), new MediaInfo(3000, 100));
        command(service.getPlayAction(), 0);
        assertTrue(service.isPreparing());
        service.seekTo(2000);
        // Preparation finishes within these 100 ms, and playback must begin at the seeked 2000 ms.
        run(100);
        assertTrue(service.isPlaying());
        assertEquals(2000, service.getPosition());
    }

    private void command(String action, int trackIndex) {
        command(controller, action, trackIndex, ++startId);
    }

    private List<String> taken() {
        // Copies before clearing, so the returned list is unaffected by later broadcasts.
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    /**
     * The packaged track as ShadowMediaPlayer knows it once the service sets it as the source.
     */
    static DataSource asset(Context context, String path) throws IOException {
        // The descriptor is closed once the DataSource key has been built from it.
        try (AssetFileDescriptor descriptor = context.getAssets().openFd(path)) {
            return DataSource.toDataSource(descriptor);
        }
    }

    /**
     * Audio174396's playlist, built from its resource arrays as the screen builds it.
     */
    static Playlist screenPlaylist(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The path is set on the expander before withResources reads the four resource arrays.
        expander.path = "Audio174396/playlist_648779_550641_174396";
        return expander.withResources(context, R.array.Audio174396_track_files, R.array.Audio174396_track_titles,
                R.array.Audio174396_track_descriptions, R.array.Audio174396_track_types).build();
    }

    /**
     * Records the service's broadcasts as a screen's AudioServiceReceiver reads them: the action's
     * last part and the extra it reads.
     */
    static void listen(Context context, final List<String> events) {
        // Covers the five broadcasts a screen's receiver handles; any other broadcast is not
        // recorded.
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after "broadcast.", for example STATE_CHANGED.
                String action = intent.getAction().substring((P + "broadcast.").length());
                // Picks the single extra that belongs to each action. TRACK_CHANGED carries none,
                // so it yields null and is recorded as the bare action. A POSITION_CHANGED without
                // its extra shows as -1.
                String value = action.equals("STATE_CHANGED") ? intent.getStringExtra(P + "extra.STATE")
                        : action.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
                        : action.equals("POSITION_CHANGED") ? String.valueOf(intent.getIntExtra(P + "extra.SEEK_POSITION", -1))
                        : action.equals("ERROR") ? intent.getStringExtra(P + "extra.ERROR_MESSAGE") : null;
                events.add(value != null ? action + " " + value : action);
            }
        }, filter);
    }

    /**
     * The service as a bound screen gets it: the ServiceBinder's reference.
     */
    static <T extends AudioService> T bind(ServiceController<T> controller, Intent intent) {
        @SuppressWarnings("unchecked")
        ServiceBinder<T> binder = (ServiceBinder<T>) controller.get().onBind(intent);
        return binder.service.get();
    }

    /**
     * Sends the service an intent as startService does, with TRACK_INDEX unless it is -1.
     */
    static void command(ServiceController<? extends AudioService> controller, String action, int trackIndex, int startId) {
        // Targets the controller's actual class, so a subclass of AudioService receives its own
        // commands.
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), controller.get().getClass());
        if (trackIndex != -1) intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        // Delivers the intent to onStartCommand with flags 0 and the caller's start id.
        controller.withIntent(intent).startCommand(0, startId);
        // Runs the broadcasts and zero-delay preparation the command caused before the caller
        // asserts.
        idle();
    }

    static void idle() {
        // Runs only the tasks already due and does not advance the fake clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void run(long ms) {
        // Advances the main looper's fake clock by ms, running each task as it falls due, so
        // playback positions and completions move with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
