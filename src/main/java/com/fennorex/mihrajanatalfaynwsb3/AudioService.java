/*
 * Plays one Playlist at a time with a single MediaPlayer wrapped in Player, which load replaces
 * for every track. Intents reach onStartCommand and call play, pause, skip, stop or rewind, while
 * a bound screen calls the same methods and the getters directly. A track goes from Stopped to
 * Preparing in load and to Playing when Player.onPrepared fires; on completion advance picks the
 * next track or stop ends the run. Every state, track and text change is broadcast to this package
 * only, and the audio focus is requested before any new track and abandoned in stop.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.IOException;

/**
 * The service that plays the tracks of a playlist. A screen binds it with the START action, hands
 * it its playlist and reads its state; it starts it with the play, pause, stop, skip and rewind
 * actions. The service broadcasts its state, position, track and now-playing text back, holds the
 * audio focus while it plays and keeps a notification while a track is playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener
{
    /**
     * The states of playback; name() is the STATE extra of the STATE_CHANGED broadcast
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The audio focus: DEFAULT while held, DUCKED while another app lets this one go on quietly,
     * NONE while not held
     */
    public enum Focus { DEFAULT, DUCKED, NONE }

    /**
     * What a player may or may not be able to do with the loaded track
     */
    public enum PlayerCommand { SEEK_TO }

    /**
     * Actions of the broadcasts sent through send; receivers in this package match on these
     * strings.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.fennorex.mihrajanatalfaynwsb3.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.fennorex.mihrajanatalfaynwsb3.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.fennorex.mihrajanatalfaynwsb3.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.fennorex.mihrajanatalfaynwsb3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "com.fennorex.mihrajanatalfaynwsb3.broadcast.ERROR";
    /**
     * Extra keys shared by those broadcasts and by the intents the service receives, such as
     * PLAYER_TYPE and TRACK_INDEX.
     */
    private static final String EXTRA_STATE = "com.fennorex.mihrajanatalfaynwsb3.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.fennorex.mihrajanatalfaynwsb3.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.fennorex.mihrajanatalfaynwsb3.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.fennorex.mihrajanatalfaynwsb3.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.fennorex.mihrajanatalfaynwsb3.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = "com.fennorex.mihrajanatalfaynwsb3.extra.TRACK_INDEX";

    /**
     * Channel id registered on Android O and later; the builder is given the same id on every
     * version.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    /**
     * One fixed id, so each updateNotification replaces the single notification shown.
     */
    private static final int NOTIFICATION_ID = 1;
    // Volume while another app holds the focus and lets this one duck
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * Changed only through setState, so every change is broadcast.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    Focus focusState = Focus.NONE;
    AudioFocus audioFocus;
    /**
     * Null while nothing is loaded; load builds a new one and releasePlayer clears it.
     */
    Player player;

    /**
     * Position (ms) at which the next prepared track starts: a seek asked for while the track is
     * still being prepared. Callers reset it to 0 before every play the user starts.
     */
    public int startPosition;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Used in the notification and the error message; load sets it and stop leaves it as it is.
     */
    private String title = "";
    private String nowPlayingText = "";
    private String notificationText = "";
    private boolean streaming;
    /**
     * Set only when a transient focus loss pauses a playing track; any user pause or stop clears
     * it.
     */
    private boolean autoResume;
    /**
     * Echoed in every STATE_CHANGED broadcast; a bind or play intent without the extra keeps the
     * value it had.
     */
    private int playerType;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here rather than as a field initializer because its AudioManager lookup needs
        // the service's context, which is attached before onCreate runs.
        audioFocus = new AudioFocus();
    }

    @Override
    public void onDestroy()
    {
        // Releases the player before abandoning the focus, and removes any notification left from
        // the foreground state.
        releasePlayer();
        audioFocus.abandon();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Returns a binder wrapping this service
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // A bind intent may set the player type before any play.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent does nothing; START_NOT_STICKY keeps the system from recreating the
        // service after it has been killed.
        if (intent == null) return START_NOT_STICKY;

        // The START action and unknown actions only start the service.
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            play(intent);
        }
        else if (getPauseAction().equals(action)) {
            // toggle is true, so the PAUSE action also resumes a paused track.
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
        return START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return "com.fennorex.mihrajanatalfaynwsb3.audio.action.PLAY";
    }

    public String getPauseAction()
    {
        return "com.fennorex.mihrajanatalfaynwsb3.audio.action.PAUSE";
    }

    public String getStopAction()
    {
        return "com.fennorex.mihrajanatalfaynwsb3.audio.action.STOP";
    }

    /**
     * The action that moves on to the next track
     */
    public String getSkipAction()
    {
        return "com.fennorex.mihrajanatalfaynwsb3.audio.action.SKIP";
    }

    /**
     * The action that goes back to the previous track
     */
    public String getRewindAction()
    {
        return "com.fennorex.mihrajanatalfaynwsb3.audio.action.REWIND";
    }

    /**
     * The audio stream the service plays on and asks the focus for
     */
    int getChannel()
    {
        return AudioManager.STREAM_MUSIC;
    }

    /**
     * The kind of audio focus the service asks for
     */
    int getFocusType()
    {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    /**
     * Requests audio focus again unless the focus state is already the default one
     */
    void resetState()
    {
        // DUCKED also counts as not held, so a play while ducked asks for the focus again; a
        // refused request leaves focusState as it was.
        if (focusState != Focus.DEFAULT && audioFocus != null) {
            if (audioFocus.request(getFocusType())) {
                focusState = Focus.DEFAULT;
            }
        }
    }

    /**
     * Called after a pause
     */
    protected void onPaused()
    {
    }

    /**
     * Called after a stop
     */
    protected void onStopped()
    {
    }

    /**
     * Called after the player of a track has been released
     */
    protected void onReleased()
    {
    }

    /**
     * Called when playback ends with the last track (or a URL) played to its end
     */
    protected void onFinished()
    {
    }

    /**
     * Called when a track's data source is set
     *
     * @param source The asset path, file path or URL of the data source
     */
    protected void onSource(String source)
    {
    }

    /**
     * Called after each seek
     *
     * @param position The new position of the player, as m:ss
     * @param duration The length of the loaded track (ms)
     */
    protected void onProgress(String position, long duration)
    {
    }

    /**
     * Plays track TRACK_INDEX of the playlist (the current track when there is no such extra, the
     * first when there is no current track). The loaded track is resumed when paused and left as
     * it is while playing or preparing.
     */
    void play(Intent intent)
    {
        // Read before the playlist check, so the type is kept even when nothing plays.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (playlist == null) return;

        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        // An index that isValidIndex rejects becomes 0, the first track.
        if (!playlist.isValidIndex(index)) index = 0;
        AudioItem item = playlist.getItem(index);
        if (item == null) return;

        // With the same index and the same track, a second PLAY does not restart the loaded track
        // and only resumes it when paused. Both checks are needed because setPlaylist may have put
        // a different track at that index.
        if (player != null && playlist.isCurrentIndex(index) && AudioItem.areSameTrack(item, currentItem)) {
            if (playbackState == PlaybackState.Paused) resume();
            return;
        }
        // The focus is asked for before setCurrentIndex, so a refused request leaves the current
        // track unchanged.
        if (!requestFocus()) return;
        playlist.setCurrentIndex(index);
        load(item, null);
    }

    /**
     * Plays the URL given as the intent's data, outside the playlist
     */
    void playUrl(Intent intent)
    {
        Uri uri = intent.getData();
        if (uri == null || !requestFocus()) return;
        // A null item marks this track as outside the playlist, so completed stops rather than
        // advancing.
        load(null, uri.toString());
    }

    /**
     * Resumes the paused track; the intent picks another track as for play
     */
    void playIfPaused(Intent intent)
    {
        // Playing, Preparing and Stopped leave everything as it is.
        if (playbackState == PlaybackState.Paused) play(intent);
    }

    /**
     * Pauses the playing track
     */
    void pauseIfPlaying()
    {
        pause(false);
    }

    /**
     * Pauses the playing track
     *
     * @param toggle true to resume the track instead when it is paused
     */
    void pause(boolean toggle)
    {
        // Cleared first, so a user pause is not undone when a transient focus loss ends.
        autoResume = false;
        if (playbackState == PlaybackState.Playing) {
            // Preparing does not count, so a pause during preparation does nothing and the track
            // still starts once prepared.
            player.mediaPlayer.pause();
            setState(PlaybackState.Paused);
            updateNotification();
            onPaused();
        }
        else if (toggle && playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    /**
     * Plays the next track; from the last track on to the first
     */
    void skip()
    {
        if (playlist == null || !requestFocus()) return;
        advance(Playlist.AdvanceMode.MANUAL);
    }

    /**
     * Plays the previous track; from the first track back to the last
     */
    void rewind()
    {
        if (playlist == null || !requestFocus()) return;
        AudioItem item = playlist.previous();
        // A null from previous plays nothing and keeps the loaded track.
        if (item != null) load(item, null);
    }

    /**
     * Stops playback, releases the player and the audio focus and removes the notification
     */
    void stop()
    {
        autoResume = false;
        releasePlayer();
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
        audioFocus.abandon();
        focusState = Focus.NONE;
        // Runs after setState(Stopped), so it takes the branch that leaves the foreground and
        // removes the notification; run while the state was still Playing, it would post the
        // notification again.
        updateNotification();
        onStopped();
        // The service ends itself, though a screen still bound to it keeps it alive until it
        // unbinds.
        stopSelf();
    }

    /**
     * Sets the state and broadcasts it
     */
    void setState(PlaybackState state)
    {
        playbackState = state;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    public PlaybackState getPlaybackState()
    {
        return playbackState;
    }

    /**
     * The track is playing: it gets the notification
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // Reached from Player.onPrepared after the track has started.
        setState(PlaybackState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    void setNotificationText(String text)
    {
        notificationText = text;
    }

    /**
     * The title of the loaded track (its URL when it has none)
     */
    String getTitle()
    {
        return title;
    }

    /**
     * Shows the notification while a track is playing (the service then runs in the foreground)
     * and removes it otherwise
     */
    void updateNotification()
    {
        // Paused, Preparing and Stopped all remove the notification, so the service runs in the
        // foreground only while sound plays.
        if (playbackState != PlaybackState.Playing) {
            stopForeground(true);
            return;
        }
        // Channels exist from Android O on; creating one whose id already exists only updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_audio_notification)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(notificationText)
                .setOngoing(true);
        // A tap opens the screen whose playlist plays, brought to the front if it runs
        if (playlist != null && !TextUtils.isEmpty(playlist.activityClassName)) {
            Intent screen = new Intent().setClassName(this, playlist.activityClassName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            notification.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        }
        // A repeated startForeground with the same id updates the notification already shown.
        startForeground(NOTIFICATION_ID, notification.build());
    }

    /**
     * The playlist being played; null until a screen hands one over
     */
    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Hands over the playlist to play; the loaded track plays on
     */
    public void setPlaylist(Playlist playlist)
    {
        // Only the reference changes: the player, currentItem and playback state stay as they are.
        this.playlist = playlist;
    }

    /**
     * The playlist item of the loaded track; null before the first track and for a URL
     */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /**
     * Whether a track paused on a passing loss of the audio focus resumes when the focus returns
     */
    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public boolean isPlaying()
    {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPreparing()
    {
        return playbackState == PlaybackState.Preparing;
    }

    /**
     * True while the loaded track comes from the network
     */
    public boolean isStreaming()
    {
        // streaming is left over from the last load, so a player must also exist.
        return player != null && streaming;
    }

    /**
     * True when a track is prepared, so its position and duration are known
     */
    public boolean hasTrack()
    {
        // prepared is set only in Player.onPrepared, so this is false during Preparing.
        return player != null && player.prepared;
    }

    /**
     * The position (ms) in the loaded track; -1 when unknown
     */
    public int getPosition()
    {
        return hasTrack() ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * The length (ms) of the loaded track; -1 when unknown
     */
    public int getDuration()
    {
        return hasTrack() ? player.mediaPlayer.getDuration() : -1;
    }

    /**
     * Moves to the position (ms) in the loaded track; a track still being prepared starts there
     */
    public void seekTo(int position)
    {
        // A prepared track with a length seeks at once and reports POSITION_CHANGED, a track still
        // preparing keeps the position for Player.onPrepared, and any other case, such as a live
        // stream, ignores the seek.
        if (player != null && player.supports(PlayerCommand.SEEK_TO)) {
            player.seekTo(position);
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
            onProgress(TimeFormatter.format(position), getDuration());
        }
        else if (playbackState == PlaybackState.Preparing) {
            startPosition = position;
        }
    }

    /**
     * The text of the NOW_PLAYING_TEXT_CHANGED broadcast: the loaded track's title, "" when there
     * is none
     */
    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // Defaults until a screen hands over a playlist.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // Without a playlist the mode is dropped.
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Asks for the audio focus unless it is held; true when it is held
     */
    private boolean requestFocus()
    {
        resetState();
        // True only for DEFAULT; a ducked or lost focus that the new request could not regain
        // gives false.
        return focusState == Focus.DEFAULT;
    }

    private void resume()
    {
        // Without the focus the track stays paused.
        if (!requestFocus()) return;
        // start on the same MediaPlayer continues from the paused position.
        player.mediaPlayer.start();
        setState(PlaybackState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    /**
     * Moves the playlist on and plays its new current track. With repeat off, the end of the
     * last track stops playback; a shuffled playlist gets a new order when it starts over.
     */
    private void advance(Playlist.AdvanceMode mode)
    {
        // Kept to detect a wrap: with shuffle on, a new index below the old one, such as 4 going
        // to 0 in a five-track list, means the list has started over.
        int from = playlist.getCurrentIndex();
        AudioItem item = playlist.advance(mode);
        if (item == null) {
            // A null from playlist.advance ends playback; onFinished runs after stop, so the hook
            // sees the Stopped state.
            stop();
            onFinished();
            return;
        }
        if (playlist.getCurrentIndex() < from && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
            // The reshuffled order is played from its first track, not from the index advance
            // returned.
            playlist.setCurrentIndex(0);
            item = playlist.getCurrentItem();
        }
        load(item, null);
    }

    /**
     * The loaded track has played to its end
     */
    private void completed()
    {
        // A null currentItem means playUrl loaded a URL, and a null playlist leaves nothing to
        // advance, so both cases end playback.
        if (currentItem == null || playlist == null) {
            stop();
            onFinished();
        }
        else {
            advance(Playlist.AdvanceMode.AUTOMATIC);
        }
    }

    /**
     * Loads a track into a new player and prepares it; it starts playing once prepared
     *
     * @param item The playlist item, or null for a URL
     * @param url The URL when item is null
     */
    private void load(AudioItem item, String url)
    {
        // Only one MediaPlayer exists at a time: the old one is released before its replacement is
        // built.
        releasePlayer();
        currentItem = item;
        boolean asset = item != null && item.isAsset();
        // The source is the URL for a playUrl track, the asset path for a packaged track, and the
        // item's uri otherwise.
        String source = item == null ? url : asset ? assetPath(item.uri) : item.uri;
        // Example: a packaged item with an empty title and uri "a.mp3" in folder "sounds" gets the
        // title "sounds/a.mp3".
        title = item != null && !TextUtils.isEmpty(item.title) ? item.title : source;
        // Packaged tracks never stream; other sources stream only when URLUtil sees a network URL,
        // so a local file path does not count.
        streaming = !asset && URLUtil.isNetworkUrl(source);
        // Screens get the new title and TRACK_CHANGED before preparation, even when the source
        // then fails.
        setNowPlayingText(title);
        send(new Intent(BROADCAST_TRACK_CHANGED));

        player = new Player();
        try {
            if (asset) {
                // The asset is opened here; setSource closes the descriptor once the player holds
                // the source.
                player.setSource(getAssets().openFd(source));
            }
            else {
                player.mediaPlayer.setDataSource(source);
            }
        }
        catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // fail stops playback, which releases this new player, and broadcasts ERROR.
            fail();
            return;
        }
        onSource(source);
        // Preparing is broadcast before prepareAsync, which returns at once; the outcome arrives
        // later through Player.onPrepared or Player.onError.
        setState(PlaybackState.Preparing);
        player.mediaPlayer.prepareAsync();
    }

    /**
     * The path of a packaged track: its file under the playlist's folder, e.g. folder "sounds" and
     * file "a.mp3" give "sounds/a.mp3"; a null or empty folder gives "a.mp3"
     */
    private String assetPath(String fileName)
    {
        String folder = playlist != null ? playlist.folder : null;
        return folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
    }

    /**
     * The track cannot be played: playback stops and the error is broadcast
     */
    private void fail()
    {
        // The message names the track whose source or playback failed.
        String message = getString(R.string.audio_error_playing, title);
        stop();
        // Sent after stop, so receivers see STATE_CHANGED with Stopped before the ERROR.
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer()
    {
        if (player != null) {
            player.mediaPlayer.release();
            // A null player makes hasTrack, isStreaming and seekTo treat the service as having
            // nothing loaded.
            player = null;
            // The hook runs only when a player existed.
            onReleased();
        }
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        // Broadcast even when the text has not changed.
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    /**
     * Broadcasts to this app's screens
     */
    private void send(Intent intent)
    {
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void focusChanged(int change)
    {
        switch (change) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusState = Focus.DEFAULT;
                // A gain restores full volume after ducking, and resumes only a pause that a
                // transient loss caused.
                if (player != null) player.mediaPlayer.setVolume(1f, 1f);
                if (autoResume && playbackState == PlaybackState.Paused) resume();
                // Cleared either way, so a later gain does not resume a track the user paused.
                autoResume = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusState = Focus.DUCKED;
                // DUCK_VOLUME on both channels; playback keeps going.
                if (player != null) player.mediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Paused until the focus comes back
                focusState = Focus.NONE;
                if (playbackState == PlaybackState.Playing) {
                    pause(false);
                    // Set after pause(false), which clears autoResume; in the other order it would
                    // be cleared again.
                    autoResume = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Paused until the user plays again
                focusState = Focus.NONE;
                // autoResume stays false, since pause clears it.
                pause(false);
                break;
            default:
                break;
        }
    }

    /**
     * Requests and abandons the audio focus on the service's stream and hands focus changes back
     * to the service
     */
    final class AudioFocus implements AudioManager.OnAudioFocusChangeListener
    {
        /**
         * Looked up once, when the service creates this object in onCreate.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        /**
         * @return true when the focus is granted
         */
        boolean request(int focusType)
        {
            // This object is passed as the listener, so focus changes come back through
            // onAudioFocusChange, and abandon must be given the same object.
            return audioManager.requestAudioFocus(this, getChannel(), focusType) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandon()
        {
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange)
        {
            focusChanged(focusChange);
        }
    }

    /**
     * The media player of the loaded track: once prepared it starts the track (at startPosition)
     * and hands on to the service's onPrepared; it reports the track's end and its errors to the
     * service
     */
    final class Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
    {
        final MediaPlayer mediaPlayer = new MediaPlayer();
        boolean prepared;

        Player()
        {
            // Set while the player is still idle, before any data source or prepare.
            mediaPlayer.setAudioStreamType(getChannel());
            // The partial wake lock keeps the CPU running while the track plays with the screen
            // off; MediaPlayer holds it only during playback.
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            // These listeners route every player event through this object into the service.
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        }

        /**
         * Sets a packaged track as the source and closes its descriptor
         */
        void setSource(AssetFileDescriptor descriptor) throws IOException
        {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The AssetFileDescriptor overload exists from Android N on; before that the
                    // offset and length pick out the asset inside the package file.
                    mediaPlayer.setDataSource(descriptor);
                }
                else {
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            }
            finally {
                // Closing right after setDataSource is allowed, because the player keeps its own
                // reference to the file.
                descriptor.close();
            }
        }

        /**
         * SEEK_TO: a prepared track with a length (a live stream has none)
         */
        boolean supports(PlayerCommand command)
        {
            // getDuration is read only after prepared is true, since the checks short-circuit in
            // this order.
            return command == PlayerCommand.SEEK_TO && prepared && mediaPlayer.getDuration() > 0;
        }

        void seekTo(int position)
        {
            mediaPlayer.seekTo(position);
        }

        @Override
        public void onPrepared(MediaPlayer mp)
        {
            // Set first, because supports() checks it.
            prepared = true;
            if (startPosition > 0 && supports(PlayerCommand.SEEK_TO)) mp.seekTo(startPosition);
            // Reset so the next track starts from its beginning unless another seek arrives while
            // it prepares. Example: a seek to 30000 during Preparing starts this track at 30 s and
            // the next one at 0.
            startPosition = 0;
            mp.start();
            // The service's own onPrepared then sets Playing and posts the notification.
            AudioService.this.onPrepared(mp);
        }

        @Override
        public void onCompletion(MediaPlayer mp)
        {
            completed();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            fail();
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }
    }
}
