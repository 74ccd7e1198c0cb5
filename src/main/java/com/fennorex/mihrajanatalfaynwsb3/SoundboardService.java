package com.fennorex.mihrajanatalfaynwsb3;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * The service that controls playback of clips selected from the soundboard
 */
public class SoundboardService extends AudioService
{
    /**
     * Gets the channel value used by this service
     *
     * @return The channel value
     */
    @Override
    final int getChannel()
    {
        return AudioManager.STREAM_SYSTEM;
    }

    /**
     * Gets the focus type value used by this service
     *
     * @return The focus type value
     */
    @Override
    final int getFocusType()
    {
        return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
    }

    @Override
    protected final void onPaused()
    {
        // Do nothing
    }

    @Override
    protected final void onStopped()
    {
        // Do nothing
    }

    @Override
    protected final void onReleased()
    {
        // Do nothing
    }

    /**
     * Performs all actions related to a new data source
     *
     * @param source The path or URL of the data source
     */
    @Override
    protected final void onSource(String source)
    {
        // Do nothing
    }

    /**
     * Performs all operations that must happen after each progress event is called
     *
     * @param position The position of the player
     * @param duration The length of the loaded audio source
     */
    @Override
    protected final void onProgress(String position, long duration)
    {
        // Do nothing
    }

    @Override
    protected final void onFinished()
    {
        // Do nothing
    }

    /**
     * Requests audio focus again unless the focus state is already the default one
     */
    @Override
    final void resetState()
    {
        // Only act when not already in the default state
        if (focusState != Focus.DEFAULT && audioFocus != null)
        {
            // Record the new state only once the request succeeds
            if (audioFocus.request(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
            {
                // On a failed request focusState stays unchanged, so the next call tries again.
                focusState = Focus.DEFAULT;
            }
        }
    }

    @Override
    public final String getPlayAction() {
        // Senders must use exactly these strings; onStartCommand compares actions against the
        // getters.
        return "com.fennorex.mihrajanatalfaynwsb3.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.fennorex.mihrajanatalfaynwsb3.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.fennorex.mihrajanatalfaynwsb3.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.fennorex.mihrajanatalfaynwsb3.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.fennorex.mihrajanatalfaynwsb3.soundboard.action.REWIND";
    }

    /**
     * Returns a binder wrapping this service
     *
     * @return A binder used to send commands to this service
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Give the binder access to this service
        // A new binder is created for each bind call.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(PlaybackState.Playing);

        // Gives text of the form "<title> (<playing label>)", with the label taken from string
        // resources.
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

        // Called after the state and text change, so it runs with both values already updated.
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle empty launch
        if (intent == null) return START_NOT_STICKY;

        // The action may be null; each equals below then returns false and the intent is ignored.
        String action = intent.getAction();

        if (getPlayAction().equals(action)) {
            play(intent);
        }
        else if (getPauseAction().equals(action)) {
            pause(true);
        }
        else if (getSkipAction().equals(action)) {
            skip();
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getRewindAction().equals(action)) {
            rewind();
        }
        else if ("com.fennorex.mihrajanatalfaynwsb3.soundboard.action.URL".equals(action)) {
            playUrl(intent);
        }
        else if ("com.fennorex.mihrajanatalfaynwsb3.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
            pauseIfPlaying();
        }
        else if ("com.fennorex.mihrajanatalfaynwsb3.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
            playIfPaused(intent);
        }

        // Every intent, handled or not, returns START_NOT_STICKY, so Android does not restart a
        // killed service with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    final void play(Intent intent) {
        // Restart the clip from the beginning when it is already playing
        if (playbackState == PlaybackState.Playing && player != null && player.supports(PlayerCommand.SEEK_TO)) {
            // Seeking to 0 before super.play restarts a clip that is already playing; players
            // without SEEK_TO skip this step.
            player.seekTo(0);
        }

        super.play(intent);
    }
}
