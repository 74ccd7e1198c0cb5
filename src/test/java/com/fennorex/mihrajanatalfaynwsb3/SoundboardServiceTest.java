/*
 * Tests SoundboardService by binding to it in Robolectric and then sending it start commands, each
 * an action name appended to ACTION. Every test checks the result through the bound service, the
 * shared playlist and the events list that AudioServiceTest.listen fills. setUp must register both
 * clips with ShadowMediaPlayer before any command plays them, and then hand over the playlist.
 * startId goes up with every command, so each startCommand call gets a new id.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import static com.fennorex.mihrajanatalfaynwsb3.AudioServiceTest.P;
import static com.fennorex.mihrajanatalfaynwsb3.AudioServiceTest.asset;
import static com.fennorex.mihrajanatalfaynwsb3.AudioServiceTest.idle;
import static com.fennorex.mihrajanatalfaynwsb3.AudioServiceTest.run;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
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
 * SoundboardService bound by a caller and driven by its eight actions, on Audio174396's two
 * packaged clips.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Prefix for every action the service accepts; the command names such as PLAY or URL are
     * appended to it.
     */
    private static final String ACTION = P + "soundboard.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast lines such as "STATE_CHANGED Stopped", in the order they arrive; tests clear it to
     * look only at what one command sends.
     */
    private final List<String> events = new ArrayList<>();
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;
    private Playlist playlist;
    /**
     * Only goes up, so no two start commands share an id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // The horn clip lasts 3000 ms and the rain clip 2000 ms; a preparation delay of 0 makes
        // each clip ready without advancing the clock.
        ShadowMediaPlayer.addMediaInfo(asset(app, AudioServiceTest.HORN), new MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(asset(app, AudioServiceTest.RAIN), new MediaInfo(2000, 0));
        playlist = AudioServiceTest.screenPlaylist(app);
        AudioServiceTest.listen(app, events);
        Intent bind = new Intent(app, SoundboardService.class);
        controller = Robolectric.buildService(SoundboardService.class, bind).create();
        // The same intent is used to create the service and to bind to it.
        service = AudioServiceTest.bind(controller, bind);
        service.setPlaylist(playlist);
    }

    @Test
    public void playRestartsAClipAlreadyPlaying() {
        // Track index 0 is the horn clip; commands that take no track pass -1.
        command("PLAY", 0);
        run(1000);
        assertEquals(1000, service.getPosition());
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The service asks for transient, duckable focus, not permanent focus.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                shadowOf(audioManager).getLastAudioFocusRequest().durationHint);
        events.clear();

        command("PLAY", 0);
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());
        // The events list was cleared just before, so an empty list means the restart sent no
        // state or text change.
        assertTrue(events.isEmpty());
    }

    @Test
    public void pauseActionsPauseAndPlayActionsResume() {
        command("PLAY", 0);
        run(1000);
        // Here PAUSE acts as a toggle: it pauses while playing, and further down it resumes while
        // paused.
        command("PAUSE", -1);
        assertTrue(service.isPaused());
        command("PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());

        // Resumes from the paused position, 1000, instead of restarting at 0.
        command("PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getPosition());
        command("PLAY_IF_PAUSED", -1);
        // PLAY_IF_PAUSED on a playing clip does nothing, so the position stays at 1000 with no
        // time run.
        assertEquals(1000, service.getPosition());

        command("PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        command("PAUSE", -1);
        assertTrue(service.isPlaying());
    }

    @Test
    public void skipAndRewindMoveBetweenClips() {
        command("PLAY", 0);
        // SKIP moves forward one clip, to index 1 (Rain Tone), and REWIND moves back to index 0;
        // playback keeps going through both.
        command("SKIP", -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Rain Tone", service.getNowPlayingText());
        command("REWIND", -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Harbour Horn", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void stopEndsPlayback() {
        command("PLAY", 1);
        events.clear();
        command("STOP", -1);
        // STOP sends exactly two broadcasts, the Stopped state and then an empty now-playing text.
        assertEquals(asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "), events);
        assertFalse(service.hasTrack());
    }

    @Test
    public void urlPlaysTheClipAtTheUrlOnce() {
        String url = "https://example.com/clips/whistle.mp3";
        // The shadow player only knows clips whose data source was registered, so the URL gets a
        // 1000 ms duration of its own.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(1000, 0));
        Intent intent = new Intent(ACTION + "URL", Uri.parse(url), app, SoundboardService.class);
        // Sent by hand because the URL goes in the intent's data, which the command helper does
        // not set.
        controller.withIntent(intent).startCommand(0, ++startId);
        // Lets the work queued by the start command run before the checks.
        idle();
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertNull(service.getCurrentItem());
        assertEquals(url, service.getNowPlayingText());

        // After 1500 ms the 1000 ms stream has ended; the service stops and the playlist index
        // stays at -1, so it does not move on to a playlist clip.
        run(1500);
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    private void command(String name, int trackIndex) {
        AudioServiceTest.command(controller, ACTION + name, trackIndex, ++startId);
    }
}
