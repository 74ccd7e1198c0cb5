/*
 * Shows an audio playlist in a RecyclerView and drives a bound AudioService by sending it play,
 * pause, stop, skip and rewind actions as service intents, then follows its state through
 * broadcasts. On create, an expandable playlist is requested from the playlist manager service and
 * arrives through PlaylistManagerReceiver. The manager loads it from its saved JSON file, or
 * expands it from the resource arrays when no saved copy loads. A fixed playlist is instead built
 * directly from the same arrays. onStart binds the audio service and registers the receivers, and
 * onStop unbinds and unregisters them. Shuffle and repeat modes are stored by name in shared
 * preferences and read back whenever a playlist is built or a menu is shown.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that shows the audio playlist and controls its playback.
 */
public class Audio174395 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.RowMenuBuilder
    {
    /**
     * Set by setTrackTitle even when the title view is missing. It is saved in onSaveInstanceState
     * and restored in onCreate. The Stopped and now-playing handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;  // Title of the playing track or other status text.
    /**
     * Created while the activity is constructed, so it posts to the main thread. showTrackInfo and
     * the track info error paths post through it, so dialog calls reached from the info tasks'
     * listeners run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Brings the cache state of the playlist's tracks in line with the playback state.
     */
    final class CacheSyncTask extends AsyncTask
        {
        /**
         * Walks the playlist once off the main thread and reconciles each track's entry in the
         * cache service. The Boolean it returns tells onPostExecute whether any entry changed.
         * Nothing happens unless both the playlist and the cache service are present, and each
         * loop stops early once the task is cancelled, as onStop does.
         */
        @Override
        protected final Object doInBackground( Object[] params )
            {
            // Every setCached and setStatus call below sets this flag. Starting a queued download
            // alone does not set it, so a pass that only starts downloads causes no list redraw.
            boolean changed = false;
            if ( activity.playlist != null && activity.cacheService != null )
                {
                // Flags indicating whether cache operations are permitted
                boolean isDownloadCachingAllowed = CacheSettings.isCachingEnabled();
                // Both settings are read once at the start of a pass, so a change to either takes
                // effect on the next run of the task rather than midway through the loop.
                boolean isCacheQueueingAllowed = CacheSettings.isAutoDownloadEnabled();

                // Check if an audio service is running.
                if ( activity.audioService != null )
                    {
                    // If the current playlist is the one that's running, get the track that's currently playing.
                    // Otherwise there is no current track.
                    AudioItem currentItem = null;
                    // Tracks count as current only when the service runs this very playlist. With
                    // another playlist running, currentItem is AudioItem.empty() and
                    // runningCurrentPlaylist is false. Any PLAYING or STREAMING status left on
                    // these tracks is then reset to STOPPED below.
                    boolean runningCurrentPlaylist =
                        activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    if ( runningCurrentPlaylist )
                        { currentItem = activity.audioService.getCurrentItem(); }
                    else
                        { currentItem = AudioItem.empty(); }

                    int count = activity.playlist.size();
                    for ( int i = 0; i < count; i++ )
                        {
                        // If cancelled, don't do any more processing
                        if ( isCancelled() )
                            break;

                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null )
                            {
                            String trackUri = item.uri;
                            // isCurrentTrack is only ever used together with
                            // runningCurrentPlaylist, so its value when matched against
                            // AudioItem.empty() decides nothing.
                            boolean isCurrentTrack = item.matches( currentItem );
                            // A track with no cache entry skips the cached-flag and status checks.
                            // It can still reach the current-track status update further down.
                            if ( activity.cacheService.contains( trackUri ) )
                                {
                                CacheItem cacheItem = activity.cacheService.getItem( trackUri );
                                if ( cacheItem.cached )
                                    {
                                    // Marked as cached. Unmark it if caching isn't allowed or the file is gone.
                                    if ( !( isDownloadCachingAllowed && activity.isCachedLocally( trackUri ) ) )
                                        {
                                        // Example: caching is enabled but the file at
                                        // cacheService.getPath(uri) was deleted, so
                                        // isCachedLocally is false and the entry is unmarked. With
                                        // caching disabled, a cached entry is unmarked whether or
                                        // not its file still exists.
                                        activity.cacheService.setCached( trackUri, false );
                                        changed = true;
                                        }
                                    }

                                CacheItem.Status cacheStatus = cacheItem.status;
                                // A queued entry is only handed to download here and keeps its
                                // status. Live streams and non-cacheable items stay queued, and
                                // while auto download is off no queued track is started at all.
                                if ( isCacheQueueingAllowed && cacheStatus == CacheItem.Status.QUEUED )
                                    {
                                    // If this is a non-live stream, go ahead and cache it down
                                    if ( item.isCacheable() && !item.type.isLiveStream() )
                                        activity.cacheService.download( item.uri, false, false );
                                    }
                                else if ( cacheStatus == CacheItem.Status.PLAYING
                                    || cacheStatus == CacheItem.Status.STREAMING )
                                    {
                                    // Not playing or not this track: switch to STOPPED status
                                    if ( !runningCurrentPlaylist || !isCurrentTrack )
                                        {
                                        // Example: the service runs this playlist on track 2 while
                                        // track 5 still carries PLAYING from earlier. Track 5
                                        // fails isCurrentTrack and is reset to STOPPED, and the
                                        // current track keeps its status for the block below.
                                        activity.cacheService.setStatus( trackUri, CacheItem.Status.STOPPED );
                                        changed = true;
                                        }
                                    }
                                }

                            // If the current track is playing, or is paused, update its cache status
                            if ( runningCurrentPlaylist && isCurrentTrack )
                                {
                                // The current track's status is rewritten on every pass while it
                                // plays or is paused, so changed becomes true even if the status
                                // was already right. A stopped current track keeps whatever status
                                // it had.
                                if ( activity.audioService.isPlaying() )
                                    {
                                    if ( activity.audioService.isStreaming() )
                                        {
                                        activity.cacheService.setStatus( trackUri, CacheItem.Status.STREAMING );
                                        changed = true;
                                        }
                                    else
                                        {
                                        activity.cacheService.setStatus( trackUri, CacheItem.Status.PLAYING );
                                        changed = true;
                                        }
                                    }
                                else if ( activity.audioService.isPaused() )
                                    {
                                    activity.cacheService.setStatus( trackUri, CacheItem.Status.PAUSED );
                                    changed = true;
                                    }
                                }
                            }
                        }
                    }
                else
                    {
                    // No audio service. Unmark any cached tracks that are no longer usable.
                    int count = activity.playlist.size();
                    // Without a service, statuses are left as they are. Only the cached flag is
                    // rechecked, using the same rule as the branch above.
                    for ( int i = 0; i < count; i++ )
                        {
                        // If cancelled, don't do any more processing
                        if ( isCancelled() )
                            break;

                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null )
                            {
                            String trackUri = item.uri;
                            if ( activity.cacheService.contains( trackUri )
                                && activity.cacheService.getItem( trackUri ).cached
                                && !( isDownloadCachingAllowed && activity.isCachedLocally( trackUri ) ) )
                                {
                                activity.cacheService.setCached( trackUri, false );
                                changed = true;
                                }
                            }
                        }
                    }
                }

            // Return whether we made any changes
            return Boolean.valueOf( changed );
            }


        /**
         * Nothing to undo here. A cancelled AsyncTask does not run onPostExecute, so no adapter
         * refresh follows a cancellation.
         */
        @Override
        protected final void onCancelled()
            {
            }


        /**
         * Called after the updates have finished.
         */
        @Override
        protected final void onPostExecute( Object retVal )
            {
            // If something changed, update the adapter
            Boolean changed = (Boolean) retVal;
            // The change flag avoids redrawing the whole list after a pass that altered nothing. A
            // missing adapter means the list has not been filled yet, and refreshTrackList will
            // build it from the current playlist anyway.
            if ( !isCancelled() && changed && activity.recyclerView != null )
                {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                    {
                    adapter.notifyDataSetChanged();
                    }
                }
            }


        // The activity whose playlist is synced
        Audio174395 activity;
        } // CacheSyncTask


    /**
     * Builds the "listening to" text for a track, for sharing.
     */
    private String describeTrack( AudioItem item )
        {
        // Example: title "Song", album "Hits", year "1999" gives "Song (Hits, 1999)". With no
        // title, the uri alone is used and all metadata is ignored. A non-empty result is wrapped
        // in the listening_to format.
        String trackDescription = "";
        if ( item != null )
            {
            trackDescription = item.title;

            // Are there any metadata fields?
            if ( trackDescription != null && trackDescription.length() > 0 )
                {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = ( trackAlbum != null && trackAlbum.length() > 0 );
                boolean hasArtist = ( trackArtist != null && trackArtist.length() > 0 );
                boolean hasYear = ( trackYear != null && trackYear.length() > 0 );
                // Example: album empty, artist "Band" and year "2001" take the hasArtist branch
                // and give "Song (Band, 2001)". A year alone gives "Song (2001)". With all three
                // empty, no parentheses are added.
                if ( hasAlbum || hasArtist || hasYear )
                    {
                    // Append the metadata to the name
                    trackDescription = trackDescription + " (";
                    if ( hasAlbum )
                        {
                        trackDescription = trackDescription + trackAlbum;
                        if ( hasArtist )
                            { trackDescription = trackDescription + ", " + trackArtist; }
                        if ( hasYear )
                            { trackDescription = trackDescription + ", " + trackYear; }
                        }
                    else if ( hasArtist )
                        {
                        trackDescription = trackDescription + trackArtist;
                        if ( hasYear )
                            { trackDescription = trackDescription + ", " + trackYear; }
                        }
                    else if ( hasYear )
                        {
                        trackDescription = trackDescription + trackYear;
                        }
                    trackDescription = trackDescription + ")";
                    }

                // If it's a shoutcast stream, add the stream URL to the message
                if ( item.isRemote() )
                    {
                    // Example: a remote track titled "Song" with no metadata becomes "Song", a
                    // space, then its uri. This only runs for titled items, since an untitled item
                    // already uses its uri as the whole name.
                    if ( trackDescription.length() > 0 )
                        trackDescription = trackDescription + " ";
                    trackDescription = trackDescription + item.uri;
                    }
                }
            else
                {
                // Use the URL as the track name
                String trackPathOrUrl = item.uri;
                // Untitled items fall back to their uri. A null or empty uri leaves the
                // description empty, and the caller then substitutes the app label.
                if ( trackPathOrUrl != null && trackPathOrUrl.length() > 0 )
                    trackDescription = item.uri;
                else
                    trackDescription = "";
                }
            }
        else
            {
            // No item. Don't return a track description.
            trackDescription = "";
            }

        // An empty description stays empty, so the caller falls back to the app label.
        if ( trackDescription.length() > 0 )
            trackDescription = getString( R.string.listening_to, trackDescription );
        return trackDescription;
        }


    /**
     * Requests permission to write to external storage. If the permission was already granted, updates the ringtone,
     * notification sound, or alarm sound. Otherwise, stores the request and requests permission.
     *
     * @param type the type of request, to be stored so that this request can be carried on after the permission request
     *        gets back.
     * @param id the id of the item that is the source of the request.
     */
    private void requestStoragePermission( int type, final int id )
        {
        // Keep track of the current request
        pendingPermissionRequest = type;
        // Both fields stay set while the request is open, because onRequestPermissionsResult reads
        // pendingPermissionArg to know which track to use. Each way out of the request, including
        // an immediate grant, sets them back to -1, the no-request value.
        pendingPermissionArg = id;

        // The grant is checked first. If storage permission is already held, the sound is set
        // immediately without any dialog.
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
            PackageManager.PERMISSION_GRANTED )
            {
            // If the user previously rejected this, show a message explaining why.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
                {
                // Clicking the OK button requests the permission, anything else drops the request
                showConfirmDialog( getString( R.string.file_save_permission_request ),
                    new DialogInterface.OnClickListener()
                        {
                        @Override
                        public final void onClick( DialogInterface dialog, int which )
                            {
                            // Only the OK button leaves the pending fields in place. The system
                            // prompt it opens ends in onRequestPermissionsResult, which consumes
                            // and clears them.
                            switch ( which )
                                {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                    pendingPermissionRequest = -1;
                                    pendingPermissionArg = -1;
                                    break;
                                    }
                                case DialogInterface.BUTTON_POSITIVE:
                                    {
                                    ActivityCompat.requestPermissions( Audio174395.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest );
                                    break;
                                    }
                                default:
                                    {
                                    pendingPermissionRequest = -1;
                                    pendingPermissionArg = -1;
                                    break;
                                    }
                                }
                            } // onClick
                        }, new DialogInterface.OnCancelListener()
                        {
                        // Cancel request
                        @Override
                        public final void onCancel( DialogInterface dialog )
                            {
                            pendingPermissionRequest = -1;
                            pendingPermissionArg = -1;
                            }
                        });
                }
            else
                {
                // Request write storage permission.
                ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
                }
            }
        else
            {
            // Run the request
            switch ( type )
                {
                // Any other type does nothing, but the pending request is still cleared below.
                case PRIVATE_REQUEST_RINGTONE_STORAGE: { setTrackAsSound( id, RingtoneManager.TYPE_RINGTONE ); break; }
                case PRIVATE_REQUEST_NOTIFICATION_STORAGE: { setTrackAsSound( id, RingtoneManager.TYPE_NOTIFICATION ); break; }
                case PRIVATE_REQUEST_ALARM_STORAGE: { setTrackAsSound( id, RingtoneManager.TYPE_ALARM ); break; }
                default: { }
                }

            // Cleared after the direct call, so a later onActivityResult sees no pending request
            // and does not repeat it.
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
            }
        }


    private static boolean autoStartEnabled = true;

    /**
     * Starts a service to load the playlist
     * @param maxPlaylistAge the number of milliseconds of age to allow in a saved playlist
     */
    private void startPlaylistLoad( long maxPlaylistAge )
        {
        // Sends the load action and the JSON file name to the playlist manager service.
        // PlaylistManagerReceiver handles the answers: PLAYLIST_LOADED installs the loaded
        // playlist, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
        Intent intent = new Intent( "com.fennorex.mihrajanatalfaynwsb3.Audio174395.PlaylistManager.action.LOAD",
            null, this, Audio174395_PlaylistManager.class );
        intent.putExtra( "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME",
            "Audio174395_playlist.json" );
        // DateUtils.DAY_IN_MILLIS allows a saved playlist up to 24 hours old; 0 allows no age at all.
        intent.putExtra( "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxPlaylistAge );
        startService( intent );
        }


    /**
     * Vertical offset of the track info dialog's scroll view. It is saved in onSaveInstanceState,
     * applied again by onPrepareDialog, and reset to 0 whenever freshly fetched info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog. fillTrackInfo fills these fields, and they are saved
     * and restored with the instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set before the progress dialog opens and
     * cleared once info is shown or the fetch is cancelled, and it is saved as a Parcelable across
     * recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, if any. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when the result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track's uri by isNewBadHtml. It is volatile, so each read sees the latest
     * write from any thread, and it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;


    /**
     * Copies the information about a track into the fields shown by the track info dialog.
     * @param item the track whose info is to be shown
     * @param streamInfo the Shoutcast details, or null or TrackMetadata.empty() for none
     */
    private void fillTrackInfo( AudioItem item, TrackMetadata streamInfo )
        {
        // Reference comparison: only the shared TrackMetadata.empty() instance counts as no info.
        if ( streamInfo != null && streamInfo != TrackMetadata.empty() )
            {
            String nl = System.getProperty( "line.separator" );
            // Example: item title "Radio" and stream title "Song A" give "Radio", a blank line,
            // then "Song A". An empty stream title leaves just "Radio".
            if ( streamInfo.getStreamTitle().length() > 0 )
                trackInfoTitle = item.title + nl + nl + streamInfo.getStreamTitle();
            else
                trackInfoTitle = item.title;
            // Builds five lines, joined by the platform line separator, from the status, listener
            // counts and bitrate, each formatted through a string resource. Any nonzero online
            // value counts as online.
            trackInfoShoutcast = new StringBuilder()
                .append( streamInfo.online != 0
                    ? getString( R.string.metadata_status_online )
                    : getString( R.string.metadata_status_offline ) )
                .append( nl )
                .append( getString( R.string.metadata_current_listeners,
                    streamInfo.currentListeners, streamInfo.uniqueListeners ) )
                .append( nl )
                .append( getString( R.string.metadata_peak_listeners, streamInfo.peakListeners ) )
                .append( nl )
                .append( getString( R.string.metadata_max_listeners, streamInfo.maxListeners ) )
                .append( nl )
                .append( getString( R.string.metadata_bitrate, streamInfo.bitrate ) )
                .toString();
            }
        else
            {
            // Without stream details, the Shoutcast text is emptied, and onPrepareDialog hides
            // that row.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
            }
        // Artist, album and year come from the track; onPrepareDialog hides each row that is null
        // or empty.
        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = item.year;
        trackInfoDescription = item.description;
        }


    /**
     * Shows information about a track on the screen.
     * @param item the track whose info is to be shown
     * @param streamInfo the Shoutcast details, or null or TrackMetadata.empty() for none
     */
    void showTrackInfo( final AudioItem item, final TrackMetadata streamInfo )
        {
        // Clearing the task and item first marks the fetch as finished. The progress dialog's
        // cancel listener then has nothing to cancel, and onSaveInstanceState no longer saves a
        // pending item.
        trackInfoTask = null;
        trackInfoItem = null;
        if ( handler != null )
            handler.post( new Runnable()
                {
                @Override
                public final void run()
                    {
                    // Remove the progress dialog now that the info is retrieved.
                    removeDialog( 3 );
                    fillTrackInfo( item, streamInfo );
                    // A fresh dialog opens at the top. showingTrackInfo must be true before
                    // showDialog(2), because onPrepareDialog fills the views only while it is set.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );
                    isNewBadHtml( item.uri );
                    }
                } );
        }


    /**
     * Internal routine to set the shuffle mode and apply the shuffle mode. Also updates the state of the displayed
     * shuffle controls.
     *
     * @param mode the desired shuffle mode
     * @param message the message to display, or null if no message is to be displayed
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String message )
        {
        // The activity's playlist and the service's playlist both get the mode, since either may
        // be the one in use. shuffle() runs only when turning shuffle on, so switching to
        // SEQUENTIAL only changes the mode field here.
        if ( playlist != null )
            {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
                playlist.shuffle();
            }
        Playlist servicePlaylist = null;
        if ( audioService != null )
            {
            servicePlaylist = audioService.getPlaylist();
            }
        if ( servicePlaylist != null )
            {
            servicePlaylist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
                {
                // The service's playlist is shuffled separately only when the activity has no
                // playlist or isIdentical says the two differ. This keeps the playlist shuffled
                // just above from being shuffled a second time through the service.
                if ( playlist == null || !servicePlaylist.isIdentical( playlist ) )
                    servicePlaylist.shuffle();
                }
            }
        // The list is redrawn because its rows show the playlist whose mode just changed.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter != null )
            adapter.notifyDataSetChanged();
        updateShuffleIndicator( mode );

        // Save the mode and show the message
        SharedPreferences prefs = getSharedPreferences(
            "com.fennorex.mihrajanatalfaynwsb3.AudioActivity", Context.MODE_PRIVATE );
        if ( prefs != null )
            {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
                {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
                }
            }
        if ( message != null && message.length() > 0 )
            showToast( message );
        } // setShuffleMode

    /**
     * Saves the repeat mode and updates the repeat indicator.
     *
     * @param mode the desired repeat mode
     * @param message the message to display, or null if no message is to be displayed
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String message )
        {
        // Set the repeat mode for the playlist
        if ( audioService != null )
            audioService.setRepeatMode( mode );
        // Unlike shuffle, the service receives the repeat mode through its own setter rather than
        // through a field on its playlist.
        if ( playlist != null )
            playlist.repeatMode = mode;

        // Update the state of the indicator
        updateRepeatIndicator( mode );

        // Save the mode and show the message
        SharedPreferences prefs = getSharedPreferences(
            "com.fennorex.mihrajanatalfaynwsb3.AudioActivity", Context.MODE_PRIVATE );
        if ( prefs != null )
            {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
                {
                // Same preferences file as the shuffle mode, under the key REPEAT_MODE. commit
                // writes to storage before returning, so a following loadRepeatMode reads the new
                // name.
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
                }
            }
        if ( message != null && message.length() > 0 )
            showToast( message );
        } // setRepeatMode


    /**
     * Displays a confirmation dialog.
     * @param message the message to display in the dialog
     * @param listener the click listener to be invoked when buttons are clicked
     * @param cancelListener the cancel listener to be invoked when the dialog is cancelled
     */
    private void showConfirmDialog( String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener )
        {
        // OK and Cancel share one click listener, which tells them apart through the which
        // argument: BUTTON_POSITIVE or BUTTON_NEGATIVE. Back or a touch outside goes to the cancel
        // listener instead.
        AlertDialog.Builder builder =
            new AlertDialog.Builder( this ).setMessage( message )
            .setPositiveButton( android.R.string.ok, listener )
            .setNegativeButton( android.R.string.cancel, listener )
            .setOnCancelListener( cancelListener );
        builder.create().show();
        }


    /**
     * Updates the state of the play and pause buttons
     * @param playing true if the player is playing or is about to play this playlist
     */
    private void updatePlayPauseButtons( boolean playing )
        {
        // A true argument is ignored unless the service holds this activity's playlist. While
        // another playlist is in use, this screen keeps showing the play button and hides pause.
        playing = playing && isPlayingThisPlaylist();
        // Hide or show the play and pause buttons
        if ( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );
        if ( playButton != null )
            {
            if ( playing )
                playButton.setVisibility( View.GONE );
            else
                playButton.setVisibility( View.VISIBLE );
            }
        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );
        if ( pauseButton != null )
            {
            if ( playing )
                pauseButton.setVisibility( View.VISIBLE );
            else
                pauseButton.setVisibility( View.GONE );
            }
        }


    /**
     * Returns true if the given page differs from the last page that was bad.
     */
    private boolean isNewBadHtml( String html )
        {
        // A null argument never counts as new. With lastBadHtml null, any non-null argument counts
        // as new, because equals(null) is false.
        return ( html != null && !html.equals( lastBadHtml ) );
        }


    /**
     * Returns true if the track's file is in the cache.
     */
    private boolean isCachedLocally( String uri )
        {
        // Checks for a file at the path the cache service gives for the uri. Without a cache
        // service, or with a null or empty uri, the answer is false and the disk is not touched.
        return cacheService != null && uri != null && uri.length() > 0
            && new File( cacheService.getPath( uri ) ).exists();
        }


    /**
     * Returns true if the audio service is playing this activity's playlist.
     */
    private boolean isPlayingThisPlaylist()
        {
        // Compares playlists only and does not look at the playback state. The result is true
        // while the service is paused or stopped on this playlist, too.
        return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
        }


    /**
     * Shows a progress bar in the refresh action, or remembers to do so once the action exists
     */
    private void showRefreshSpinner()
        {
        // Before onCreateOptionsMenu runs there is no refresh item. The request is then remembered
        // in startProgressWhenActionReady, which onCreateOptionsMenu replays and
        // onSaveInstanceState keeps across recreation.
        if ( refreshMenuItem != null )
            {
            MenuItemCompat.setActionView( refreshMenuItem, R.layout.actionbar_indeterminate_progress );
            startProgressWhenActionReady = false;
            }
        else
            startProgressWhenActionReady = true;
        }


    /**
     * Hides the refresh spinner
     */
    void hideRefreshSpinner()
        {
        // Clearing the flag as well keeps a spinner that was requested before the menu existed
        // from appearing later.
        if ( refreshMenuItem != null )
            {
            MenuItemCompat.setActionView( refreshMenuItem, null );
            }
        startProgressWhenActionReady = false;
        }

    /**
     * Sets the track title
     * @param text
     */
    private void setTrackTitle( String text )
        {
        // statusText is updated first, so the text reaches the saved state even if the title view
        // cannot be found.
        statusText = text;
        if ( trackTitleView == null )
            trackTitleView = (TextView) findViewById( R.id.track_title );
        if ( trackTitleView != null )
            {
            trackTitleView.setText( text );
            }
        }


    /**
     * Starts the time blinker.
     */
    private void startBlinking()
        {
        if ( blinker != null )
            blinker.start();
        }


    /**
     * Stops the time blinker and leaves the time visible.
     */
    private void stopBlinking()
        {
        // Visibility is forced back on because the blinker may have stopped right after a tick
        // that hid the label.
        if ( blinker != null && currentTimeView != null )
            {
            blinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
            }
        }


    /**
     * Internal routine to begin playing the specified track. Ensures the specified track becomes current.
     * @param position The index of the track to start playing. If an invalid index is specified, the
     * call is ignored.
     */
    private void playTrackAt( int position )
        {
        // Ensure the specified track is current
        if ( playlist != null )
            {
            // The current index is set before the checks below. With no service bound, the
            // selection in the list still moves but no playback starts.
            playlist.setCurrentIndex( position );
            }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // A null row from the adapter, or no bound service, ends the call here without starting
        // playback.
        if ( ( adapter != null ? adapter.getItem( position ) : null ) != null && audioService != null )
            {
            // Start playback
            audioService.setPlaylist( playlist );
            // The same startPosition and auto-resume reset as at the other places in this activity
            // where a playlist is handed to the service.
            audioService.startPosition = 0;
            audioService.setAutoResume( false );
            // The play intent targets the service's own class with its play action and carries the
            // track index. The same intent is reused for binding below.
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.fennorex.mihrajanatalfaynwsb3.extra.TRACK_INDEX", position );
            startService( intent );

            // Dropping the cached title view makes syncPlaybackControls refresh the title, since
            // that method sets the title only while this field is null.
            trackTitleView = null;

            // Make sure the service is bound so that we can control it
            if ( !serviceBound )
                {
                bindRequested = true;
                bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
                }
            else
                {
                // Synchronize the playback controls
                syncPlaybackControls();
                }
            }
        }


    /**
     * Refreshes the list view with the current playlist
     */
    private void refreshTrackList()
        {
        if ( recyclerView != null )
            {
            // Update the track list
            if ( recyclerView.getAdapter() == null )
                {
                // The first call creates the adapter, with this activity filling the three leading
                // constructor arguments; the activity implements both adapter listener interfaces.
                // Later calls only swap in the current playlist.
                recyclerView.setAdapter( new AudioListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio174395 ) );
                }
            else
                {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.setPlaylist( playlist );
                }

            // Scroll to the saved index of the item to show first
            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if ( prefs != null )
                {
                // listIndex is written by savePlaylistState on each pause and before a manual
                // refresh. It defaults to 0 on a first run.
                int listIndex = prefs.getInt( "listIndex", 0 );
                if ( layoutManager != null )
                    layoutManager.scrollToPosition( listIndex );
                }

            // If a refresh is pending, start playing the first track.
            if ( pendingRefresh && playlist != null && audioService != null )
                {
                boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
                // && binds tighter than ||, so playback starts if the service is stopped, or if it
                // is paused on some other playlist. Example: paused on this same playlist means no
                // restart.
                if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
                    playTrackAt( 0 );
                // Cleared even when neither condition held, so the pending refresh is spent once
                // the list is shown with a service present.
                pendingRefresh = false;
                }
            }
        } // refreshTrackList


    /**
     * Loads the repeat mode
     */
    private Playlist.RepeatMode loadRepeatMode()
        {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
            "com.fennorex.mihrajanatalfaynwsb3.AudioActivity", Context.MODE_PRIVATE );
        if ( prefs != null )
            {
            // getString returns OFF's name when nothing is stored. A stored name that matches no
            // RepeatMode constant makes valueOf throw IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
            }
        // Falls back to the playlist's mode, then the service's, then OFF, but only when the
        // preferences lookup produced nothing.
        if ( mode == null )
            {
            if ( playlist != null )
                mode = playlist.repeatMode;
            else if ( audioService != null )
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
            }

        return mode;
        }


    /**
     * Loads the shuffle mode
     */
    private Playlist.ShuffleMode loadShuffleMode()
        {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
            "com.fennorex.mihrajanatalfaynwsb3.AudioActivity", Context.MODE_PRIVATE );
        if ( prefs != null )
            {
            // SEQUENTIAL is the default when no mode is stored. An unknown stored name makes
            // valueOf throw, as it does for the repeat mode.
            mode = Playlist.ShuffleMode.valueOf(
                prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
            }
        if ( mode == null )
            {
            if ( playlist != null )
                mode = playlist.shuffleMode;
            else if ( audioService != null )
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        return mode;
        }


    /**
     * Expands the built-in playlist through the playlist manager service and shows the refresh spinner.
     */
    private void expandPlaylist()
        {
        // The refresh spinner shown at the end stays until PlaylistManagerReceiver handles
        // PLAYLIST_EXPANDED, or an ERROR broadcast whose status is ERROR_EXPANDING.
        Intent intent = new Intent(
            "com.fennorex.mihrajanatalfaynwsb3.Audio174395.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio174395_PlaylistManager.class );

        // Hand the playlist to be expanded over to the manager
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
        // The builder is passed to the manager through its static setCurrentPlaylist, not the
        // intent. The receiver later reads the result back with getCurrentPlaylist.
        builder.path = "Audio174395/playlist_648779_550641_174395";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        // Modes come from the saved preferences, so the rebuilt playlist keeps the user's shuffle
        // and repeat settings.
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio174395_PlaylistManager.setCurrentPlaylist( builder.build() );

        // Put in the resource ids of the arrays defining the built-in playlist.
        intent.putExtra( "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio174395_track_files );
        intent.putExtra( "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio174395_track_titles );
        intent.putExtra( "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio174395_track_descriptions );
        intent.putExtra( "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio174395_track_types );
        intent.putExtra( "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME",
            "Audio174395_playlist.json" );
        // The same file name that startPlaylistLoad reads is used here, with the request to save
        // after expanding. This is why the PLAYLIST_EXPANDED handler does not call savePlaylist
        // itself.
        intent.putExtra( "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        // Issue the expansion command.
        startService( intent );

        // Show refresh spinner
        showRefreshSpinner();
        }


    /**
     * Saves the current playlist through the playlist manager service.
     */
    private void savePlaylist()
        {
        Intent intent = new Intent(
            "com.fennorex.mihrajanatalfaynwsb3.Audio174395.PlaylistManager.action.SAVE",
            null, this, Audio174395_PlaylistManager.class );
        intent.putExtra( "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME",
            "Audio174395_playlist.json" );

        // Attach the playlist.
        Audio174395_PlaylistManager.setCurrentPlaylist( playlist );

        // The playlist is handed over statically before the intent is sent. The resulting
        // PLAYLIST_SAVED broadcast needs no action in the receiver.
        startService( intent );
        }


    /**
     * Saves the scroll position and displayed track locally
     */
    private void savePlaylistState()
        {
        if ( layoutManager != null )
            {
            // Save index of first visible item in the playlist
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is completely visible, for example with an empty
            // list, and is stored as 0.
            if ( position == RecyclerView.NO_POSITION )
                position = 0;
            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if ( prefs != null )
                {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                    {
                    editor.putInt( "listIndex", position );
                    // The player state and current index are written only when a playlist exists,
                    // while listIndex is written either way.
                    if ( playlist != null )
                        {
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                        }
                    editor.commit();
                    }
                }
            }
        }


    /**
     * Synchronizes the controls based on whether or not the service is playing this playlist.
     */
    private void syncPlaybackControls()
        {
        // Looked up again on each call, because onStop clears the field.
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar != null )
            {
            // The controls are live only when the service holds this playlist. Otherwise the seek
            // bar is just disabled, and the title, times and listener keep their last values.
            if ( audioService != null && isPlayingThisPlaylist() )
                {
                // Set the state of the seek bar
                seekBar.setEnabled( true );
                if ( audioService.hasTrack() )
                    {
                    // Max and progress both come from the service, so they share its units. The
                    // same numbers go through TimeFormatter for the labels.
                    seekBar.setMax( audioService.getDuration() );

                    // Set the track title
                    if ( trackTitleView == null )
                        setTrackTitle( audioService.getNowPlayingText() );

                    // Set the current time
                    int seekPosition = audioService.getPosition();
                    // -1 means the service has no position yet. The bar and label then show zero
                    // and "0:00", and a duration of -1 is treated the same way.
                    if ( seekPosition != -1 )
                        {
                        seekBar.setProgress( seekPosition );
                        setCurrentTimeText( TimeFormatter.format( seekPosition ) );
                        }
                    else
                        {
                        seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                        }

                    int duration = audioService.getDuration();
                    if ( duration != -1 )
                        {
                        setTotalTimeText( TimeFormatter.format( duration ) );
                        }
                    else
                        {
                        setTotalTimeText( "0:00" );
                        }

                    // Start polling for the position
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                else
                    seekBar.setProgress( 0 );

                // Set up the listener
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                    {
                    @Override
                    public final void onProgressChanged( SeekBar bar, int progress, boolean fromUser )
                        {
                        // Jump to the position only if this was a user request.
                        if ( fromUser && audioService != null )
                            {
                            // Checked again because the service may have switched playlists since
                            // this listener was attached. In that case only the label follows the
                            // drag and no seek is sent.
                            if ( isPlayingThisPlaylist() )
                                audioService.seekTo( progress );
                            setCurrentTimeText( TimeFormatter.format( progress ) );
                            }
                        }

                    @Override
                    public final void onStartTrackingTouch( SeekBar bar )
                        {
                        }

                    @Override
                    public final void onStopTrackingTouch( SeekBar bar )
                        {
                        }
                    });

                updatePlayPauseButtons( audioService.isPlaying() );
                }
            else
                {
                seekBar.setEnabled( false );
                }
            }
        } // syncPlaybackControls


    /**
     * Sets the current time text
     * @param text
     */
    private void setCurrentTimeText( String text )
        {
        // Looked up on first use and cached. This is also the label that the blinker hides and
        // shows while paused.
        if ( currentTimeView == null )
            currentTimeView = (TextView) findViewById( R.id.time_current );
        if ( currentTimeView != null )
            {
            currentTimeView.setText( text );
            }
        }

    /**
     * Sets the total time text
     * @param text
     */
    private void setTotalTimeText( String text )
        {
        // Looked up on first use and cached, like the current-time label.
        if ( totalTimeView == null )
            totalTimeView = (TextView) findViewById( R.id.time_total );
        if ( totalTimeView != null )
            {
            totalTimeView.setText( text );
            }
        }


    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It differs
     * from the storage request codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Asks the user to allow writing settings. Stores the request so that it can be carried on when the user
     * returns from the system settings screen.
     *
     * @param requestType the type of request
     * @param id the id of the item that is the source of the request.
     */
    private void requestSettingsPermission( int requestType, int id )
        {
        // Keep track of the current request
        pendingPermissionRequest = requestType;
        // Unlike the storage request, this always shows the explanation first. After OK the system
        // settings screen opens, and onActivityResult continues with requestStoragePermission
        // using the stored type and id.
        pendingPermissionArg = id;

        showConfirmDialog( getString( R.string.write_settings_permission_request ),
            new DialogInterface.OnClickListener()
                {
                @Override
                public final void onClick( DialogInterface dialog, int which )
                    {
                    switch ( which )
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            {
                            pendingPermissionRequest = -1;
                            pendingPermissionArg = -1;
                            break;
                            }
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                            Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                            // The package uri opens the settings entry for this app itself rather
                            // than the general list.
                            intent.setData( Uri.parse( "package:com.fennorex.mihrajanatalfaynwsb3" ) );
                            startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
                            break;
                            }
                        default:
                            {
                            pendingPermissionRequest = -1;
                            pendingPermissionArg = -1;
                            break;
                            }
                        }
                    } // onClick
                }, new DialogInterface.OnCancelListener()
                {
                // Cancel request
                @Override
                public final void onCancel( DialogInterface dialog )
                    {
                    pendingPermissionRequest = -1;
                    pendingPermissionArg = -1;
                    }
                });
        }


    /**
     * Shows a message in a reused toast
     */
    private void showToast( String message )
        {
        // One Toast instance is created on first use and its text replaced for each later message,
        // so successive messages reuse it instead of creating new toasts.
        if ( message != null && message.length() > 0 )
            {
            if ( toast == null )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            if ( toast != null )
                {
                toast.setText( message );
                toast.show();
                }
            }
        }


    /**
     * Gates the share entry of the row context menu, in both buildContextMenu and
     * onContextItemSelected.
     */
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the menu entirely.
     */
    private boolean shareActionEnabled = true;


    @Override
    protected boolean getHandleCustomWindowColor()
        {
        return false;
        }


    /**
     * Applies the toolbar swatch to the music controls.
     *
     * @param rgb the background colour, or -1 if none
     * @param correctedRgb the colour for the icons and text
     */
    @Override
    protected void onToolbarSwatchReady( int rgb, int correctedRgb )
        {
        // -1 means no swatch colour. The controls keep their background, but applyToolbarColors
        // still runs, and with -1 it takes the colour from the toolbar theme.
        if ( rgb != -1 )
            {
            toolbarAccentColor = rgb;

            LinearLayout view = (LinearLayout) findViewById( R.id.music_controls );
            if ( view != null )
                view.setBackgroundColor( toolbarAccentColor );
            }

        applyToolbarColors( correctedRgb );
        } // onToolbarSwatchReady


    /**
     * Background colour most recently applied to the music controls from a toolbar swatch.
     */
    private int toolbarAccentColor;


    // Request codes for requesting permission
    private static final int PRIVATE_REQUEST_RINGTONE_STORAGE = 1;
    /**
     * Each value serves both as the pending request type and as the permission request code. It
     * must match the cases in requestStoragePermission and onRequestPermissionsResult, and
     * the menu group ids in buildContextMenu and onContextItemSelected.
     */
    private static final int PRIVATE_REQUEST_NOTIFICATION_STORAGE = 2;
    private static final int PRIVATE_REQUEST_ALARM_STORAGE = 3;


    /**
     * Applies the toolbar color to the music controls
     * @param color the color for the icons and text, or -1 to use the toolbar theme's
     */
    private void applyToolbarColors( int color )
        {
        // With -1 the icon colour is the toolbar theme's primary colour. If the theme attribute
        // does not resolve, activeIconColor keeps its previous value.
        if ( color == -1 )
            {
            int toolbarThemeRes = ThemeColors.resolveThemeResource( this, R.attr.toolbar_theme );
            if ( toolbarThemeRes != 0 )
                activeIconColor = ThemeColors.primaryColor( ThemeColors.themedContext( this, toolbarThemeRes ) );
            }
        else
            activeIconColor = color;

        // The inactive colour starts equal to the active one and becomes the theme's secondary
        // colour when a toolbar theme exists. Shuffle and repeat start inactive, and their
        // indicator updates switch them to active when a mode is on.
        inactiveIconColor = activeIconColor;
        int toolbarThemeRes = ThemeColors.resolveThemeResource( this, R.attr.toolbar_theme );
        if ( toolbarThemeRes != 0 )
            inactiveIconColor = ThemeColors.secondaryColor(
                ThemeColors.themedContext( this, toolbarThemeRes ), activeIconColor );

        ImageView imageView = (ImageView) findViewById( R.id.play );
        if ( imageView != null )
            imageView.setColorFilter( activeIconColor, PorterDuff.Mode.SRC_IN );
        imageView = (ImageView) findViewById( R.id.pause );
        if ( imageView != null )
            imageView.setColorFilter( activeIconColor, PorterDuff.Mode.SRC_IN );
        TextView view = (TextView) findViewById( R.id.track_title );
        if ( view != null )
            view.setTextColor( activeIconColor );
        view = (TextView) findViewById( R.id.time_current );
        if ( view != null )
            view.setTextColor( activeIconColor );
        imageView = (ImageView) findViewById( R.id.prev );
        if ( imageView != null )
            imageView.setColorFilter( activeIconColor, PorterDuff.Mode.SRC_IN );
        imageView = (ImageView) findViewById( R.id.next );
        if ( imageView != null )
            imageView.setColorFilter( activeIconColor, PorterDuff.Mode.SRC_IN );
        imageView = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( imageView != null )
            imageView.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN );
        imageView = (ImageView) findViewById( R.id.indicator_repeat );
        if ( imageView != null )
            imageView.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN );
        view = (TextView) findViewById( R.id.time_total );
        if ( view != null )
            view.setTextColor( activeIconColor );
        }


    /**
     * -1 until onCreate resolves the theme. The share fallbacks pass it to AppUtils.getAppLabel.
     */
    int lastThemeRes = -1;


    @Override
    public Object onRetainCustomNonConfigurationInstance()
        {
        // Marks that the activity is being kept through a configuration change. onPause clears the
        // flag again.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
        }


    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenActionReady;
    /**
     * When true, the next list refresh or service connection starts playback from track 0.
     * onCreate clears it.
     */
    private boolean pendingRefresh;


    @Override
    protected String getActivityTypeForAnalytics()
        {
        return "Audio";
        }


    /**
     * Set for expandable playlists and saved across recreation. onCreateOptionsMenu keeps the
     * refresh item only while this is true.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that must be expanded. It selects the
     * manager path in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog is up. It is set before showDialog(2), cleared by the
     * dialog's OK or cancel, and saved with the instance state.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown here. It may be null until loading finishes, and it is replaced by the
     * service's copy on connect or by a loaded or expanded playlist.
     */
    private Playlist playlist;
    private PlaylistLoader cacheStore;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;


    /**
     * -1 means no permission request is pending. Otherwise it holds a PRIVATE_REQUEST constant,
     * and the next field holds the playlist position that request applies to.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;


    /**
     * Hands a track to the ringtone service to be set as a ringtone, notification or alarm sound.
     *
     * @param id the id of the item whose sound is to be used.
     * @param ringtoneType one of the ringtone type constants
     */
    private void setTrackAsSound( int id, int ringtoneType )
        {
        // Check if external storage is writeable
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
            {
            // Checks run in order: storage mounted, playlist present, valid index, not a live
            // stream, and for ringtones a cellular radio. Each failure shows its own long toast
            // instead of starting the service.
            if ( playlist != null )
                {
                AudioItem item = null;
                if ( playlist.isValidIndex( id ) )
                    item = playlist.getItem( id );
                if ( item != null )
                    {
                    // Live streams are refused for all three sound types, and the toast names the
                    // type through soundTypeName.
                    if ( item.type.isLiveStream() )
                        {
                        Toast.makeText( this, getString(
                            R.string.unable_to_set_live_stream, soundTypeName( ringtoneType ) ),
                            Toast.LENGTH_LONG ).show();
                        }
                    else if ( !hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                        {
                        // Only ringtones need a cellular radio. Notification and alarm sounds
                        // still go ahead on devices without one.
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        }
                    else
                        {
                        // The work of installing the sound takes place in the service.
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        // The item, the playlist folder and the type go to SetRingtoneService as
                        // extras. SetRingtoneReceiver is registered for that service's broadcasts,
                        // but its onReceive takes no action.
                        intent.putExtra( "com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.AUDIO_ITEM", item );
                        intent.putExtra( "com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder );
                        intent.putExtra( "com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType );
                        startService( intent );
                        }
                    }
                else
                    {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                    }
                }
            else
                {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
        else
            {
            Toast.makeText( this, getString(
                R.string.unable_to_set_no_external_storage, soundTypeName( ringtoneType ) ),
                Toast.LENGTH_LONG ).show();
            }
        }


    /**
     * Checks if a cellular radio is installed. A missing telephony manager counts as having one.
     *
     * @return true if a cellular radio is installed, false if it is not.
     */
    private boolean hasCellularRadio()
        {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        // PHONE_TYPE_NONE marks a device without telephony. That both hides the ringtone context
        // entry and refuses ringtone requests in setTrackAsSound.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }


    /**
     * Converts the ringtone type into a string.
     *
     * @param ringtoneType
     * @return the string that describes the type of sound
     */
    private String soundTypeName( int ringtoneType )
        {
        String typeName;
        switch ( ringtoneType )
            {
            case RingtoneManager.TYPE_RINGTONE:
                {
                typeName = getString( R.string.ringtone );
                break;
                }
            case RingtoneManager.TYPE_NOTIFICATION:
                {
                typeName = getString( R.string.notification_sound );
                break;
                }
            case RingtoneManager.TYPE_ALARM:
                {
                typeName = getString( R.string.alarm_sound );
                break;
                }
            default:
                {
                // The callers in this class pass only the three RingtoneManager types above, so
                // this branch is not reached from here.
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
                }
            }
        return typeName;
        }


    /**
     * Hands a newly loaded or expanded playlist to the audio service, keeping the current track where possible.
     */
    private void applyPlaylistSelection( Playlist newPlaylist )
        {
        // The playlist receiver calls this right after assigning playlist = newPlaylist, so the
        // isIdentical test below compares the service's playlist with the one that just arrived.
        if ( audioService != null && newPlaylist != null )
            {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
                {
                Playlist.beginUpdate();
                if ( !servicePlaylist.isIdentical( playlist ) )
                    {
                    // The service holds a different playlist that is not a version of the new one.
                    // It is left untouched and nothing is handed over.
                    if ( !servicePlaylist.isSameAs( newPlaylist ) )
                        {
                        return;
                        }
                    // Find the playing track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if ( index == -1
                        || !AudioItem.areSameTrack( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
                        {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                            {
                            index = newPlaylist.indexOf( currentItem );
                            if ( index == -1 )
                                index = newPlaylist.indexOf( currentItem.uri );
                            }
                        else
                            {
                            index = -1;
                            }
                        }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if ( newPlaylist.isValidIndex( index ) )
                        newPlaylist.setCurrentIndex( index );
                    }
                // The new playlist takes the service's playback state, so the rows and controls
                // reflect whether it is playing or paused.
                newPlaylist.playerState = audioService.getPlaybackState();
                }
            // Reached whenever both are non-null and the early return above was not taken,
            // including when the service has no playlist yet. startPosition is reset as in every
            // other place a playlist is handed over.
            audioService.setPlaylist( newPlaylist );
            audioService.startPosition = 0;
            }
        }


    /**
     * Handles the manager broadcasts registered in onStart. A loaded or expanded playlist replaces
     * the shown one, a missing saved playlist triggers expandPlaylist, and an expansion error
     * hides the spinner. Playlists arrive through the manager's static getCurrentPlaylist, not the
     * intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive( Context context, Intent intent )
            {
            String action = intent.getAction();

            if ( "com.fennorex.mihrajanatalfaynwsb3.Audio174395.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals( action ) )
                {
                // Hand the playlist to the service only if it has no other playlist
                boolean reset = !( audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) );

                // Refresh the list with the loaded playlist.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio174395_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                    {
                    playlist = loadedPlaylist;

                    // Set the repeat and shuffle modes to match the app settings.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // reset below hands the playlist over again in the cases it covers, even when
                    // applyPlaylistSelection returned early.
                    applyPlaylistSelection( playlist );
                    refreshTrackList();
                    updateShuffleIndicator( loadShuffleMode() );
                    updateRepeatIndicator( loadRepeatMode() );
                    // Writes the just-loaded playlist back through the manager, now carrying the
                    // modes from preferences.
                    savePlaylist();

                    if ( reset )
                        {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                        }

                    // The controls are synced only after the service may have received the
                    // playlist, so they reflect the new hand-over.
                    syncPlaybackControls();

                    // If the player is paused, blink the time
                    if ( audioService != null && isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                        startBlinking();
                    }
                }

            // Handle a non-loaded playlist: expand it.
            else if ( "com.fennorex.mihrajanatalfaynwsb3.Audio174395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals( action ) )
                {
                // No saved playlist loaded, so it is rebuilt through expandPlaylist. That shows
                // the spinner until PLAYLIST_EXPANDED arrives.
                expandPlaylist();
                }

            // Handle an expanded playlist.
            else if ( "com.fennorex.mihrajanatalfaynwsb3.Audio174395.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals( action ) )
                {
                // Same reset rule as for a loaded playlist. The expanded playlist is not saved
                // here, because expandPlaylist already asked the manager to save after expanding.
                boolean reset = !( audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) );

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expandedPlaylist = Audio174395_PlaylistManager.getCurrentPlaylist();
                if ( expandedPlaylist != null )
                    {
                    playlist = expandedPlaylist;

                    // Set the repeat and shuffle modes to match the app settings.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistSelection( playlist );
                    refreshTrackList();
                    updateShuffleIndicator( loadShuffleMode() );
                    updateRepeatIndicator( loadRepeatMode() );

                    if ( reset )
                        {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                        }
                    }

                // Hide the refresh spinner
                hideRefreshSpinner();
                }

            else if ( "com.fennorex.mihrajanatalfaynwsb3.Audio174395.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals( action ) )
                {
                // Nothing to do when saved
                }

            // Handle an error
            else if ( "com.fennorex.mihrajanatalfaynwsb3.Audio174395.PlaylistManager.broadcast.ERROR"
                .equals( action ) )
                {
                String statusString =
                    intent.getStringExtra( "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.STATUS" );
                if ( statusString != null )
                    {
                    // Only ERROR_EXPANDING is acted on, and other statuses are ignored. A status
                    // name that is not a PlaylistStatus constant makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusString );
                    switch ( status )
                        {
                        case ERROR_EXPANDING:
                            {
                            // Remove the progress indicator on the menu.
                            hideRefreshSpinner();
                            break;
                            }
                        default:
                            { }
                        }
                    }
                }
            }
        } // PlaylistManagerReceiver


    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts. Its
     * onReceive takes no action, so results are not reported on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive( Context context, Intent intent )
            {
            }
        }


    /**
     * onReceive takes no action for any intent it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive( Context context, Intent intent )
            {
            } // onReceive
        } // AudioCacheServiceReceiver


    /**
     * A receiver for handling intents broadcast by the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
        {
        /**
         * Every update is dropped while the service holds some other playlist, so this screen
         * shows only this playlist's position, title and state.
         */
        @Override
        public void onReceive( Context context, Intent intent )
            {
            // If the service isn't playing this playlist, ignore the update.
            final String action = intent.getAction();
            if ( !isPlayingThisPlaylist() )
                {
                return;
                }

            if ( "com.fennorex.mihrajanatalfaynwsb3.broadcast.STATE_CHANGED".equals( action ) )
                {
                String stateStr = intent.getStringExtra( "com.fennorex.mihrajanatalfaynwsb3.extra.STATE" );

                // A missing or unknown state string makes valueOf throw, so the service must send
                // one of the PlaybackState names.
                switch ( AudioService.PlaybackState.valueOf( stateStr ) )
                    {
                    case Preparing:
                        {
                        // Preparing already counts as playing for the buttons, so pause shows
                        // while the track loads. The bar and clock restart at zero.
                        if ( audioService != null )
                            setTrackTitle( audioService.getNowPlayingText() );
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        if ( seekBar != null )
                            seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                        break;
                        }
                    case Stopped:
                        {
                        // Looked up again in case the field is still null from onStop.
                        if ( seekBar == null )
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        if ( seekBar != null )
                            seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                        updatePlayPauseButtons( false );
                        stopBlinking();
                        // The title is blanked unless it shows the no_track text, which stays
                        // visible after a stop.
                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                            setTrackTitle( "" );
                        break;
                        }
                    case Playing:
                        {
                        // A full sync also restarts the one-second position poll, which stops on
                        // its own while not playing.
                        syncPlaybackControls();
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        break;
                        }
                    case Paused:
                        {
                        updatePlayPauseButtons( false );
                        // Paused shows play again and blinks the current time until the next
                        // Preparing, Playing or Stopped state.
                        startBlinking();
                        break;
                        }
                    default:
                        {
                        }
                    }
                // Update the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    {
                    adapter.notifyDataSetChanged();
                    }
                }

            // Position changed: set the progress bar's position
            else if ( "com.fennorex.mihrajanatalfaynwsb3.broadcast.POSITION_CHANGED".equals( action ) )
                {
                if ( seekBar != null )
                    {
                    // The position comes in the intent and defaults to 0 if absent. Nothing
                    // happens while the seek bar field is null.
                    int position =
                        intent.getIntExtra( "com.fennorex.mihrajanatalfaynwsb3.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setCurrentTimeText( TimeFormatter.format( position ) );
                    }
                }

            else if ( "com.fennorex.mihrajanatalfaynwsb3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
                {
                String nowPlaying =
                    intent.getStringExtra( "com.fennorex.mihrajanatalfaynwsb3.extra.NOW_PLAYING_TEXT" );
                // Example: an empty text shows no_track. A non-empty text that arrives while the
                // service is stopped and a real title is displayed becomes an empty title,
                // matching the Stopped handling above.
                if ( nowPlaying == null || nowPlaying.length() == 0 )
                    {
                    nowPlaying = getString( R.string.no_track );
                    }
                else
                    {
                    // When stopped, clear any title other than the "no track" text
                    if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                        nowPlaying = "";
                    }
                setTrackTitle( nowPlaying );
                }

            else if ( "com.fennorex.mihrajanatalfaynwsb3.broadcast.TRACK_CHANGED".equals( action ) )
                {
                // Nothing to do
                }

            // Display service errors in the title
            else if ( "com.fennorex.mihrajanatalfaynwsb3.broadcast.ERROR".equals( action ) )
                {
                String errorMessage =
                    intent.getStringExtra( "com.fennorex.mihrajanatalfaynwsb3.extra.ERROR_MESSAGE" );
                if ( errorMessage != null )
                    {
                    // Errors replace the title through setTrackTitle, so they also become
                    // statusText and survive recreation.
                    setTrackTitle( errorMessage );
                    }
                }
            }
        }


    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, which is why each use checks it for
     * null.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection's onServiceConnected. While it is null, the download and delete
     * actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Saves state information.
     *
     * @param outState A Bundle in which to place any state information you wish to save.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
        {
        super.onSaveInstanceState( outState );

        // If track info is being fetched, save the item
        if ( trackInfoItem != null )
            {
            // Only the item of a pending fetch is saved, not the running task.
            outState.putParcelable( "GettingTrackInfo", trackInfoItem );
            }
        // The key must match the one onCreate reads back for lastBadHtml.
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // Save the scroll position
        if ( showingTrackInfo && trackInfoView != null )
            {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
                {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
                }
            }

        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        // These flags let onCreate restore the spinner, the refresh action and the expandable
        // state without recomputing them.
        outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenActionReady );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
        } // onSaveInstanceState


    /**
     * Icon colours for the music controls. applyToolbarColors replaces both in onCreate.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;


    /**
     * serviceBound turns true once the connection reports in. bindRequested stays true from the
     * bindService call until onStop, so onStop unbinds even a connection that never completed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Local item-type-specific menu preferences
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;


    /**
     * Called by the AudioListAdapter to fill the context menu for a row.
     *
     * @param menu The menu to fill.
     * @param position The row's position.
     */
    @Override
    public void buildContextMenu( ContextMenu menu, int position )
        {
        // Invalid positions leave the menu empty. The item id of every entry is the row position,
        // which onContextItemSelected reads back as the playlist index.
        if ( playlist != null && playlist.isValidIndex( position ) )
            {
            AudioItem item = playlist.getItem( position );
            if ( item != null )
                {
                menu.setHeaderTitle( item.title );
                menu.add( 6, position, Menu.NONE, R.string.audio_context_menu_track_info );
                }
            else
                {
                // A null item gets a generic header and no track info entry. The sound and share
                // entries still follow.
                menu.setHeaderTitle( R.string.audio_context_menu_title );
                }

            // The ringtone entry is offered only on devices with a cellular radio.
            if ( ringtoneMenuEnabled && hasCellularRadio() )
                menu.add( 1, position, Menu.NONE, R.string.audio_context_menu_ringtone );

            if ( notificationMenuEnabled )
                menu.add( 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound );

            if ( alarmMenuEnabled )
                menu.add( 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound );

            if ( shareMenuEnabled )
                menu.add( 4, position, Menu.NONE, R.string.audio_context_menu_share );
            }
        }


    @Override
    public String[] getParentClassNamesArray()
        {
        return getResources().getStringArray( R.array.activity_000_classes );
        }


    @Override
    protected boolean isDetailActivity()
        {
        return false;
        }


    @Override
    protected boolean isParentReachable()
        {
        return activityHelper.isReachable( this, "material" );
        }


    @Override
    protected boolean isToolbarEnabled()
        {
        return true;
        }


    @Override
    public void onCreate( Bundle savedInstanceState )
        {
        super.onCreate( savedInstanceState );

        // Set the toolbar title
        setToolbarTitle( R.string.Audio174395_activity_title );

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if ( stub != null )
            {
            // NO_ID leaves the inflated layout's own id in place. If inflation returns null, the
            // stub is hidden.
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( View.NO_ID );
            if ( stub.inflate() == null )
                stub.setVisibility( View.GONE );
            }

        // Set up the controls.
        if ( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );
        if ( playButton != null )
            playButton.setOnClickListener( this );
        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );
        if ( pauseButton != null )
            pauseButton.setOnClickListener( this );
        ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
        if ( prevButton != null )
            prevButton.setOnClickListener( this );
        ImageButton nextButton = (ImageButton) findViewById( R.id.next );
        if ( nextButton != null )
            nextButton.setOnClickListener( this );
        ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null )
            shuffleButton.setOnClickListener( this );
        ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( repeatButton != null )
            repeatButton.setOnClickListener( this );

        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        // Fixed size lets RecyclerView skip a full layout pass when only the adapter contents
        // change.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // The theme is resolved on the first create only, and the share fallbacks then use it.
        if ( lastThemeRes == -1 )
            {
            lastThemeRes = AppUtils.getThemeRes( this );
            }

        // Restore the saved state
        boolean restoringTrackInfo;
        if ( savedInstanceState != null )
            {
            // The restored flags decide the load path below. restoringTrackInfo is true if a fetch
            // was pending or the dialog was open.
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            trackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            restoringTrackInfo = trackInfoItem != null || wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            // The title text is shown again before the service connects and broadcasts a fresh
            // one.
            if ( statusText != null )
                setTrackTitle( statusText );
            startProgressWhenActionReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
            }
        else
            {
            restoringTrackInfo = false;
            }

        // While the manager is still loading or expanding, no new request is sent, because its
        // broadcast will deliver the playlist.
        pendingRefresh = false;
        if ( !Audio174395_PlaylistManager.isLoadingOrExpanding( this ) )
            {
            playlistExpandable = Playlist.isExpandable( this,
                R.array.Audio174395_track_types, R.array.Audio174395_track_files );
            if ( playlistExpandable )
                {
                // The refresh action is only offered for expandable playlists. DateUtils.DAY_IN_MILLIS is 24
                // hours; the 0 passed while restoring track info allows no age at all.
                needRefreshAction = true;
                // Load any saved playlist. Always refresh it if track info is being restored,
                // otherwise only daily.
                startPlaylistLoad( !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L );
                }
            else
                {
                // Make a built-in playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
                builder.path = "Audio174395/playlist_648779_550641_174395";
                // withResources returns the builder to use, so the result is reassigned.
                builder = builder.withResources( this,
                    R.array.Audio174395_track_files, R.array.Audio174395_track_titles,
                    R.array.Audio174395_track_descriptions, R.array.Audio174395_track_types );
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.activityClassName = getClass().getName();
                // A fixed playlist is built synchronously from the resource arrays and shown at
                // once, without going through the manager.
                playlist = builder.build();
                refreshTrackList();
                }
            }
        else
            {
            // On a fresh start these flags have no saved state to come from, so they are computed
            // here.
            if ( savedInstanceState == null )
                {
                needRefreshAction = playlistExpandable = Playlist.isExpandable( this,
                    R.array.Audio174395_track_types, R.array.Audio174395_track_files );
                }
            // Show the progress indicator if the playlist manager is still expanding the playlist
            if ( Audio174395_PlaylistManager.isExpanding( this ) )
                {
                showRefreshSpinner();
                }
            }

        // Set the volume control stream
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Set up the ads
        AdManager.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        // Get the current rotation
        Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        // The rotation is recorded at creation, and lastRotation stays -1 if no display is
        // available.
        if ( display != null )
            lastRotation = display.getRotation();
        // Theme colours are applied now. A toolbar swatch may replace them later through
        // onToolbarSwatchReady.
        applyToolbarColors( -1 );
        } //onCreate


    @Override
    protected void onStart()
        {
        super.onStart();

        // Sync the playback mode setting
        playerType = PodcastPreferences.getPlayerType( this );

        // Bind the audio service to this activity
        if ( !serviceBound && !bindRequested )
            {
            // Binds with the audio START action and player type 0. bindRequested keeps playTrackAt
            // and later onStart calls from binding again while this bind is pending.
            bindRequested = true;
            Intent intent = new Intent( "com.fennorex.mihrajanatalfaynwsb3.audio.action.START",
                null, this, AudioService.class );
            intent.putExtra( "com.fennorex.mihrajanatalfaynwsb3.extra.PLAYER_TYPE", 0 );
            bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
            }

        // Make receivers to listen to intents broadcast by the player service
        if ( audioServiceReceiver == null )
            {
            IntentFilter playbackFilter =
                new IntentFilter( "com.fennorex.mihrajanatalfaynwsb3.broadcast.STATE_CHANGED" );
            playbackFilter.addAction( "com.fennorex.mihrajanatalfaynwsb3.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            playbackFilter.addAction( "com.fennorex.mihrajanatalfaynwsb3.broadcast.POSITION_CHANGED" );
            playbackFilter.addAction( "com.fennorex.mihrajanatalfaynwsb3.broadcast.TRACK_CHANGED" );
            playbackFilter.addAction( "com.fennorex.mihrajanatalfaynwsb3.broadcast.ERROR" );
            playbackFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
                registerReceiver( audioServiceReceiver, playbackFilter );
            }

        // Make receivers to listen to intents broadcast by the ringtone service
        if ( ringtoneReceiver == null )
            {
            IntentFilter ringtoneFilter =
                new IntentFilter( "com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.RINGTONE_SET" );
            ringtoneFilter.addAction( "com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.ERROR" );
            ringtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
                registerReceiver( ringtoneReceiver, ringtoneFilter );
            }

        // Make receivers to listen to intents broadcast by the playlist service
        if ( playlistManagerReceiver == null )
            {
            IntentFilter playlistFilter = new IntentFilter(
                "com.fennorex.mihrajanatalfaynwsb3.Audio174395.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            playlistFilter.addAction(
                "com.fennorex.mihrajanatalfaynwsb3.Audio174395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            playlistFilter.addAction(
                "com.fennorex.mihrajanatalfaynwsb3.Audio174395.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            playlistFilter.addAction(
                "com.fennorex.mihrajanatalfaynwsb3.Audio174395.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            playlistFilter.addAction(
                "com.fennorex.mihrajanatalfaynwsb3.Audio174395.PlaylistManager.broadcast.ERROR" );
            playlistFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
                registerReceiver( playlistManagerReceiver, playlistFilter );
            }

        // Syncs with whatever service reference is present. onServiceConnected syncs again once
        // the binding completes.
        syncPlaybackControls();
        } // onStart


    @Override
    protected void onRestart()
        {
        super.onRestart();

        // Continue the playlist's expansion or reload it.
        if ( playlistExpandable )
            {
            // Only expandable playlists are revisited. The manager's saved status decides:
            // EXPANDED runs another expansion, SAVED reloads a saved copy up to a day old, and
            // other statuses do nothing.
            AdManager.refresh();
            PlaylistStatus status = Audio174395_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
                {
                expandPlaylist();
                }
            else if ( status == PlaylistStatus.SAVED )
                {
                startPlaylistLoad( DateUtils.DAY_IN_MILLIS );
                }
            }
        } // onRestart


    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();


    private void updateShuffleIndicator( Playlist.ShuffleMode mode )
        {
        ImageButton imageView = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( imageView != null )
            {
            // SHUFFLE only recolours and keeps the current drawable. SEQUENTIAL and unknown modes
            // reset the shuffle icon and use the inactive colour.
            switch ( mode )
                {
                case SEQUENTIAL:
                    {
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    imageView.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN );
                    break;
                    }
                case SHUFFLE:
                    {
                    imageView.setColorFilter( activeIconColor, PorterDuff.Mode.SRC_IN );
                    break;
                    }
                default:
                    {
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    imageView.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN );
                    break;
                    }
                } // mode
            } // /ImageButton exists
        } // updateShuffleIndicator


    private void updateRepeatIndicator( Playlist.RepeatMode mode )
        {
        ImageView imageView = (ImageView) findViewById( R.id.indicator_repeat );
        if ( imageView != null )
            {
            // ONE_TRACK switches to the repeat-one icon, while the other modes show the plain
            // repeat icon. ONE_TRACK and ALL_TRACKS end in the active colour, OFF and unknown
            // modes in the inactive one.
            switch ( mode )
                {
                case OFF:
                    {
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    imageView.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN );
                    break;
                    }
                case ONE_TRACK:
                    {
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    imageView.setColorFilter( activeIconColor, PorterDuff.Mode.SRC_IN );
                    break;
                    }
                case ALL_TRACKS:
                    {
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    imageView.setColorFilter( ThemeColors.resolveColor( this, R.attr.colorPrimary ) );
                    imageView.setColorFilter( activeIconColor, PorterDuff.Mode.SRC_IN );
                    break;
                    }
                default:
                    {
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    imageView.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN );
                    break;
                    }
                } // mode
            } // /ImageView exists
        } // updateRepeatIndicator


    @Override
    public void onClick( View view )
        {
        if ( view == null )
            return;

        int id = view.getId();
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or 0 without a playlist. The service's broadcasts then update the buttons.
        if ( id == R.id.play )
            {
            // Start playback
            if ( audioService != null )
                {
                audioService.setPlaylist( playlist );
                audioService.startPosition = 0;
                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                intent.putExtra( "com.fennorex.mihrajanatalfaynwsb3.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0 );
                intent.putExtra( "com.fennorex.mihrajanatalfaynwsb3.extra.PLAYER_TYPE", 0 );
                startService( intent );
                }
            }

        else if ( id == R.id.pause )
            {
            if ( audioService != null )
                {
                startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                }
            } // pause

        else if ( id == R.id.stop )
            {
            if ( audioService != null )
                {
                startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
            } // stop

        else if ( id == R.id.prev )
            {
            // If this is the current playlist, send the service a request to go to the previous track.
            // Otherwise, just move back in the playlist.
            if ( isPlayingThisPlaylist() )
                {
                startService( new Intent( audioService.getRewindAction(), null, this, audioService.getClass() ) );
                }
            else if ( playlist != null )
                {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
                }
            else
                {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            } // prev

        else if ( id == R.id.next )
            {
            // If this is the current playlist, send the service a request to go to the next track.
            // Otherwise, just advance the playlist.
            if ( isPlayingThisPlaylist() )
                {
                startService( new Intent( audioService.getSkipAction(), null, this, audioService.getClass() ) );
                }
            else if ( playlist != null )
                {
                playlist.advance( Playlist.AdvanceMode.MANUAL );
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
                }
            else
                {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            } // next

        else if ( id == R.id.indicator_shuffle )
            {
            // The toggle reads the stored mode, not the playlist's field, so it follows what
            // setShuffleMode last saved.
            if ( loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
            else
                {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            } // shuffle

        else if ( id == R.id.indicator_repeat )
            {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            // Cycle: OFF to ONE_TRACK to ALL_TRACKS to OFF, with a toast for each step.
            switch ( repeatMode )
                {
                case OFF:
                    {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;
                    }
                case ONE_TRACK:
                    {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;
                    }
                case ALL_TRACKS:
                    {
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;
                    }
                default:
                    {
                    break;
                    }
                }
            } // repeat
        } // onClick


    @Override
    protected void onStop()
        {
        super.onStop();

        // Persist the list if the playlist can be expanded and the manager isn't already saving it.
        if ( playlistExpandable && !Audio174395_PlaylistManager.isSavingOrExpanding( this ) )
            {
            savePlaylist();
            }

        // Stop the cache sync task.
        if ( cacheSyncTask != null )
            {
            // cancel(true) may interrupt the background pass, and onPostExecute is then skipped.
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
            }

        // Unbind from the playback service.
        if ( serviceBound || bindRequested )
            {
            // A bind that is still pending is unbound too, which is why bindRequested is checked
            // alongside serviceBound.
            unbindService( playbackConnection );
            serviceBound = false;
            bindRequested = false;
            }

        if ( audioServiceReceiver != null )
            {
            // Each receiver field is nulled after unregistering, so onStart registers a fresh
            // receiver.
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
            }

        if ( ringtoneReceiver != null )
            {
            unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
            }

        if ( playlistManagerReceiver != null )
            {
            unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
            }

        // Release object references
        trackTitleView = null;
        // These views are looked up again after a restart. hideRefreshSpinner also drops any
        // spinner still waiting for the menu.
        seekBar = null;
        hideRefreshSpinner();
        } // onStop


    @Override
    protected void onDestroy()
        {
        super.onDestroy();

        // Stop fetching track info
        if ( trackInfoTask != null )
            {
            // A fetch still running at destruction is cancelled, so its listener does not post
            // dialog work for this activity.
            trackInfoTask.cancel( true );
            trackInfoTask = null;
            }
        trackInfoItem = null;

        if ( blinker != null )
            blinker.stop();

        // The reference is dropped here, not on unbind, which is why the fields are checked for
        // null elsewhere.
        audioService = null;
        } // onDestroy


    private ServiceConnection playbackConnection = new ServiceConnection()
        {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder binder )
            {
            // The binder is cast to ServiceBinder, and its service reference supplies the
            // AudioService.
            audioService = (AudioService) ( (ServiceBinder) binder ).service.get();
            serviceBound = true;
            syncPlaybackControls();
            // Reconnecting to a paused service resumes the blinking clock.
            if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                {
                startBlinking();
                }

            // Reconcile the service's playlist with ours
            if ( playlist != null && audioService != null )
                {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist keeps it. If that playlist isSameAs ours,
                // the activity adopts the service's instance so the list and the service share one
                // object. A different non-empty playlist is left alone, and an empty or missing
                // one is replaced with ours.
                if ( svcPlaylist != null && svcPlaylist.size() != 0 )
                    {
                    // If it is the same playlist, use the service's copy
                    if ( playlist.isSameAs( svcPlaylist ) )
                        {
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.setPlaylist( svcPlaylist );
                        }
                    }
                else
                    {
                    // The service has no playlist; give it ours.
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setAutoResume( false );
                    }

                // If a refresh is pending, start playing now that we have the service
                if ( pendingRefresh )
                    {
                    // A refresh that was waiting for the service starts playback from the first
                    // track now.
                    playTrackAt( 0 );
                    pendingRefresh = false;
                    }
                }

            // Indicators are refreshed from the stored modes once the service is available.
            updateShuffleIndicator( loadShuffleMode() );
            updateRepeatIndicator( loadRepeatMode() );
            }

        @Override
        public final void onServiceDisconnected( ComponentName name )
            {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
            }
        };

    private ServiceConnection cacheConnection = new ServiceConnection()
        {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder binder )
            {
            // Each connection loads this activity's own cache file into the service.
            cacheService = (AudioCacheService) ( (ServiceBinder) binder ).service.get();
            cacheServiceBound = true;
            cacheService.loadCache( "Audio174395_cache.dat" );
            } // onServiceConnected

        @Override
        public final void onServiceDisconnected( ComponentName name )
            {
            cacheServiceBound = false;
            cacheStore = null;
            } // onServiceDisconnected
        };


    private boolean cacheServiceBound;


    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label. blinkVisible holds the state to apply on the next
     * tick, so the first tick after start hides the label and later ticks alternate.
     */
    private BlinkTimer blinker = new BlinkTimer( new Runnable()
        {
        // Toggles the visibility of the current time
        @Override
        public final void run()
            {
            if ( currentTimeView != null )
                {
                if ( blinkVisible )
                    currentTimeView.setVisibility( View.VISIBLE );
                else
                    currentTimeView.setVisibility( View.INVISIBLE );
                blinkVisible = !blinkVisible;
                }
            }
        });


    /**
     * Updates the progress indicator
     */
    private Runnable progressUpdater = new Runnable()
        {
        @Override
        public final void run()
            {
            // The poll stops when the service is gone. It reschedules only while the service
            // reports playing, so a pause ends the loop and the next Playing sync starts it again.
            if ( audioService == null )
                return;
            if ( seekBar != null )
                {
                int position = audioService.getPosition();
                if ( position != -1 )
                    {
                    seekBar.setProgress( position );
                    setCurrentTimeText( TimeFormatter.format( position ) );
                    }
                else
                    {
                    seekBar.setProgress( position );
                    setCurrentTimeText( "0:00" );
                    }
                if ( audioService.isPlaying() )
                    seekBar.postDelayed( progressUpdater, 1000L );
                }
            }
        };


    /** Called when one of the context menu items is selected. */
    @Override
    public boolean onContextItemSelected( MenuItem item )
        {
        boolean consume;

        int id = item.getItemId();
        // Item id -1 carries no row position, so the item goes to the superclass.
        if ( id != -1 )
            {
            // The item id is the playlist position and the group id picks the action. Groups 1 to
            // 4 and 6 come from buildContextMenu.
            switch ( item.getGroupId() )
                {
                // Ringtone
                case 1:
                    {
                    if ( ringtoneMenuEnabled )
                        {
                        // Writing settings is checked before storage, so setting a sound may pass
                        // through the settings screen, then the storage prompt, then
                        // setTrackAsSound.
                        if ( canWriteSettings() )
                            requestStoragePermission( PRIVATE_REQUEST_RINGTONE_STORAGE, id );
                        else
                            requestSettingsPermission( PRIVATE_REQUEST_RINGTONE_STORAGE, id );
                        }
                    break;
                    }
                case 2:
                    {
                    if ( notificationMenuEnabled )
                        {
                        if ( canWriteSettings() )
                            requestStoragePermission( PRIVATE_REQUEST_NOTIFICATION_STORAGE, id );
                        else
                            requestSettingsPermission( PRIVATE_REQUEST_NOTIFICATION_STORAGE, id );
                        }
                    break;
                    }
                case 3:
                    {
                    if ( alarmMenuEnabled )
                        {
                        if ( canWriteSettings() )
                            requestStoragePermission( PRIVATE_REQUEST_ALARM_STORAGE, id );
                        else
                            requestSettingsPermission( PRIVATE_REQUEST_ALARM_STORAGE, id );
                        }
                    break;
                    }
                // Share
                case 4:
                    {
                    if ( shareMenuEnabled )
                        {
                        Intent sendIntent;
                        if ( playlist != null )
                            {
                            AudioItem selectedItem = playlist.getItem( id );
                            if ( selectedItem != null )
                                {
                                String trackDescription = describeTrack( selectedItem );
                                // Only a track with neither a title nor a uri gives an empty
                                // description, and the app label is used instead.
                                if ( trackDescription.length() == 0 )
                                    {
                                    trackDescription = getString( R.string.listening_to,
                                        AppUtils.getAppLabel( this, lastThemeRes ) );
                                    }

                                sendIntent = new Intent( Intent.ACTION_SEND );
                                sendIntent.setType( "text/plain" );
                                sendIntent.putExtra( Intent.EXTRA_TEXT, trackDescription );
                                }
                            else
                                {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG ).show();
                                sendIntent = null;
                                }
                            }
                        else
                            {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                            sendIntent = null;
                            }
                        if ( sendIntent != null )
                            {
                            startActivity( sendIntent );
                            }
                        }
                    break;
                    }

                // Track info
                case 6:
                    {
                    if ( playlist != null )
                        {
                        AudioItem selectedItem = playlist.getItem( id );
                        if ( selectedItem != null )
                            {
                            selectedItem.type.isLiveStream();
                            // onPrepareDialog(3) reads this field to start the fetch, so it must
                            // be set before showDialog.
                            trackInfoItem = selectedItem;
                            showDialog( 3 );
                            }
                        }
                    break;
                    }

                // Download a track and play it when it's ready
                case 11:
                    {
                    if ( playlist != null )
                        {
                        AudioItem selectedItem = playlist.getItem( id );
                        if ( selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream() )
                            {
                            // With the cache service bound, the download is requested directly and
                            // the intent is skipped. The third argument mirrors the AUTOPLAY extra
                            // of the intent path: true here, false for case 12.
                            if ( cacheService != null )
                                {
                                cacheService.download( selectedItem.uri, false, true );
                                break;
                                }
                            // Without a bound cache service, the request goes to AudioCacheService
                            // as a DOWNLOAD intent.
                            Intent intent = new Intent( "com.fennorex.mihrajanatalfaynwsb3.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.fennorex.mihrajanatalfaynwsb3.extra.FROM_URI", selectedItem.uri );
                            intent.putExtra( "com.fennorex.mihrajanatalfaynwsb3.extra.AUTOPLAY", true );
                            startService( intent );
                            }
                        }
                    break;
                    }

                // Download a track
                case 12:
                    {
                    if ( playlist != null )
                        {
                        AudioItem selectedItem = playlist.getItem( id );
                        if ( selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream() )
                            {
                            if ( cacheService != null )
                                {
                                cacheService.download( selectedItem.uri, false, false );
                                break;
                                }
                            Intent intent = new Intent( "com.fennorex.mihrajanatalfaynwsb3.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.fennorex.mihrajanatalfaynwsb3.extra.FROM_URI", selectedItem.uri );
                            intent.putExtra( "com.fennorex.mihrajanatalfaynwsb3.extra.AUTOPLAY", false );
                            startService( intent );
                            }
                        }
                    break;
                    }

                // Cancel a download in progress
                case 13:
                    {
                    // Cancelling a download has no intent fallback, so it needs the bound cache
                    // service.
                    if ( playlist != null && cacheService != null )
                        {
                        AudioItem selectedItem = playlist.getItem( id );
                        if ( selectedItem != null )
                            {
                            cacheService.cancelDownload( selectedItem.uri );
                            }
                        }
                    break;
                    }

                // Play a track
                case 14:
                    {
                    // Play and play-while-downloading both go through playTrackAt, which ignores
                    // positions the adapter has no row for.
                    playTrackAt( id );
                    break;
                    }

                // Play a track and let it download in the background
                case 15:
                    {
                    playTrackAt( id );
                    break;
                    }

                // Pause the current track
                case 16:
                    {
                    // Acts only when the chosen row is the current track of the playlist the
                    // service holds. Otherwise the selection is ignored but still consumed.
                    if ( audioService != null && playlist != null
                        && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( id ) )
                        {
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );
                        startService( new Intent( audioService.getPauseAction(),
                            null, this, audioService.getClass() ) );
                        }
                    break;
                    }

                // Stop the current track
                case 17:
                    {
                    if ( audioService != null && playlist != null
                        && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( id ) )
                        {
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );
                        startService( new Intent( audioService.getStopAction(),
                            null, this, audioService.getClass() ) );
                        }
                    break;
                    }

                // Rewind a track
                case 18:
                    {
                    if ( audioService != null && playlist != null )
                        {
                        boolean resetCache;
                        // The playing track is sought to 0 in the service. With a cache service,
                        // the stored position for the row's uri is reset to 0 as well, and the
                        // list is redrawn only when one of these resets happened.
                        if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( id ) )
                            {
                            audioService.startPosition = 0;
                            audioService.setAutoResume( false );
                            audioService.seekTo( 0 );
                            if ( cacheService != null )
                                cacheService.setPosition( playlist.getUri( id ), 0 );
                            resetCache = true;
                            }
                        else if ( cacheService != null )
                            {
                            cacheService.setPosition( playlist.getUri( id ), 0 );
                            resetCache = true;
                            }
                        else
                            {
                            resetCache = false;
                            }
                        if ( resetCache )
                            {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                                adapter.notifyDataSetChanged();
                            }
                        }
                    break;
                    }

                // Delete a cached file
                case 19:
                    {
                    if ( playlist != null )
                        {
                        AudioItem selectedItem = playlist.getItem( id );
                        if ( selectedItem != null )
                            {
                            // With the cache service bound, the entry is deleted directly.
                            // Otherwise a DELETE intent is sent.
                            if ( cacheService != null )
                                {
                                cacheService.deleteItem( selectedItem.uri );
                                break;
                                }
                            Intent intent = new Intent( "com.fennorex.mihrajanatalfaynwsb3.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.fennorex.mihrajanatalfaynwsb3.extra.FROM_URI", selectedItem.uri );
                            startService( intent );
                            }
                        }
                    break;
                    }

                default:
                    {
                    // Unknown groups go to the superclass and skip the consume below.
                    return super.onContextItemSelected( item );
                    }
                }
            consume = true;
            }
        else
            {
            consume = super.onContextItemSelected( item );
            }

        return consume;
        }


    /** Called when a track is selected. */
    @Override
    public void onItemClick( int trackIndex )
        {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if ( trackIndex >= 0 )
            playTrackAt( trackIndex );
        }


    /**
     * Called when an options menu item is selected.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
        {
        boolean consume;

        switch ( item.getItemId() )
            {
            case R.id.share:
                {
                String trackDescription = "";
                // With a track loaded, the text is the now-playing title unless it is the no_track
                // text, plus the uri for remote items. Otherwise the current playlist item is
                // described through describeTrack.
                if ( audioService != null && audioService.hasTrack() )
                    {
                    // Get the track's title
                    String title = audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) )
                        {
                        trackDescription = getString( R.string.listening_to, title );
                        }

                    // Add the URL of a shoutcast stream
                    AudioItem playingItem = audioService.getCurrentItem();
                    if ( playingItem != null && playingItem.isRemote() )
                        {
                        if ( trackDescription.length() > 0 )
                            {
                            trackDescription = trackDescription + " ";
                            }
                        trackDescription = trackDescription + playingItem.uri;
                        }
                    }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                    {
                    // Nothing's playing; describe the current track
                    trackDescription = describeTrack( playlist.getCurrentItem() );
                    }

                // Example: no service track and no current item leave the text empty, so the app
                // label is shared instead.
                if ( trackDescription.length() == 0 )
                    {
                    trackDescription = getString( R.string.listening_to, AppUtils.getAppLabel( this, lastThemeRes ) );
                    }
                Intent sendIntent = new Intent( Intent.ACTION_SEND );
                sendIntent.setType( "text/plain" );
                sendIntent.putExtra( Intent.EXTRA_TEXT, trackDescription );
                startActivity( sendIntent );
                consume = true;
                break;
                }
            case R.id.stop:
                {
                if ( audioService != null )
                    {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                    }
                consume = true;
                break;
                }
            case R.id.refresh:
                {
                // The list position is saved first, so the refreshTrackList that follows the
                // expansion scrolls back to it.
                savePlaylistState();
                expandPlaylist();
                consume = true;
                break;
                }
            case R.id.shuffle_mode_on:
                {
                // false lets the superclass see the item too, through consume || super.
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                consume = false;
                break;
                }
            case R.id.shuffle_mode_off:
                {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                consume = false;
                break;
                }
            case R.id.repeat_mode_off:
                {
                // Without a playlist, the repeat choice is not applied and the item goes to the
                // superclass.
                if ( playlist != null )
                    {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    consume = true;
                    break;
                    }
                consume = false;
                break;
                }
            case R.id.repeat_mode_single:
                {
                if ( playlist != null )
                    {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    consume = true;
                    break;
                    }
                consume = false;
                break;
                }
            case R.id.repeat_mode_all:
                {
                if ( playlist != null )
                    {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    consume = true;
                    break;
                    }
                consume = false;
                break;
                }
            case R.id.goto_current_track:
                {
                // Always answers with the no_current_track toast and consumes the item.
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                consume = true;
                break;
                }
            default:
                {
                consume = false;
                }
            }

        return consume || super.onOptionsItemSelected( item );
        } // onOptionsItemSelected

    @Override
    protected void onPause()
        {
        super.onPause();

        // Persist the current list state
        savePlaylistState();

        // Cleared here. onRetainCustomNonConfigurationInstance sets it again only when the
        // activity is kept through a configuration change.
        retainedForConfigChange = false;
        }


    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
        {
        // Carry on a pending request once the user returns from the write settings screen
        if ( requestCode == REQUEST_WRITE_SETTINGS )
            {
            // If writing settings is now allowed and a request is still pending, it continues with
            // the storage step. If not, the pending request is dropped.
            if ( canWriteSettings() )
                {
                if ( pendingPermissionRequest != -1 && pendingPermissionArg != -1 )
                    requestStoragePermission( pendingPermissionRequest, pendingPermissionArg );
                }
            else
                {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
                }
            }
        // The superclass sees every result, including this request code.
        super.onActivityResult( requestCode, resultCode, data );
        }


    /**
     * Creates the track info dialog (2) and the progress dialog shown while fetching track info (3).
     *
     * @param id the id of the dialog to create
     */
    @Override
    protected Dialog onCreateDialog( int id )
        {
        Dialog dialog;
        switch ( id )
            {
            case 2:
                {
                // The view is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState
                // can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

                dialog = new AlertDialog.Builder( this ).setView( trackInfoView )
                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                        @Override
                        public final void onClick( DialogInterface di, int which )
                            {
                            showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener( new DialogInterface.OnCancelListener()
                        {
                        @Override
                        public final void onCancel( DialogInterface di )
                            {
                            showingTrackInfo = false;
                            }
                        })
                    .create();
                break;
                }
            case 3:
                {
                ProgressDialog dlg = new ProgressDialog( this );
                dialog = dlg;
                dlg.setMessage( getString( R.string.getting_track_info ) );
                dlg.setIndeterminate( true );
                // Cancelling cancels the fetch and removes the dialog, so the next request builds
                // a fresh one. With no task running, cancelling just closes it.
                dlg.setOnCancelListener( new DialogInterface.OnCancelListener()
                    {
                    // Stop fetching the track info
                    @Override
                    public final void onCancel( DialogInterface di )
                        {
                        if ( trackInfoTask != null )
                            {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog( 3 );
                            }
                        }
                    });
                break;
                }
            default:
                {
                dialog = super.onCreateDialog( id );
                break;
                }
            }

        return dialog;
        } // onCreateDialog


    /**
     * Prepares the dialog before it shows
     *
     * @param id the id of the dialog
     * @param dialog the dialog
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
        {
        super.onPrepareDialog( id, dialog );
        if ( id == 2 )
            {
            // Every optional field follows one rule: a null or empty value hides its heading,
            // divider and text, and otherwise all three are shown and the text set. The dialog is
            // reused, so rows hidden for one track must be shown again for the next.
            if ( showingTrackInfo && trackInfoView != null )
                {
                TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text );
                if ( titleText != null )
                    {
                    // A missing title shows the track_has_no_title text rather than an empty line.
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        titleText.setText( trackInfoTitle );
                    else
                        titleText.setText( getString( R.string.track_has_no_title ) );
                    }
                View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                View artistLine = trackInfoView.findViewById( R.id.artist_line );
                TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                    if ( artistHeading != null )
                        artistHeading.setVisibility( View.VISIBLE );
                    if ( artistLine != null )
                        artistLine.setVisibility( View.VISIBLE );
                    if ( artistText != null )
                        {
                        artistText.setText( trackInfoArtist );
                        artistText.setVisibility( View.VISIBLE );
                        }
                    }
                else
                    {
                    if ( artistHeading != null )
                        artistHeading.setVisibility( View.GONE );
                    if ( artistLine != null )
                        artistLine.setVisibility( View.GONE );
                    if ( artistText != null )
                        artistText.setVisibility( View.GONE );
                    }
                View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                View albumLine = trackInfoView.findViewById( R.id.album_line );
                TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                    if ( albumHeading != null )
                        albumHeading.setVisibility( View.VISIBLE );
                    if ( albumLine != null )
                        albumLine.setVisibility( View.VISIBLE );
                    if ( albumText != null )
                        {
                        albumText.setText( trackInfoAlbum );
                        albumText.setVisibility( View.VISIBLE );
                        }
                    }
                else
                    {
                    if ( albumHeading != null )
                        albumHeading.setVisibility( View.GONE );
                    if ( albumLine != null )
                        albumLine.setVisibility( View.GONE );
                    if ( albumText != null )
                        albumText.setVisibility( View.GONE );
                    }
                View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                View yearLine = trackInfoView.findViewById( R.id.year_line );
                TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                    if ( yearHeading != null )
                        yearHeading.setVisibility( View.VISIBLE );
                    if ( yearLine != null )
                        yearLine.setVisibility( View.VISIBLE );
                    if ( yearText != null )
                        {
                        yearText.setText( trackInfoYear );
                        yearText.setVisibility( View.VISIBLE );
                        }
                    }
                else
                    {
                    if ( yearHeading != null )
                        yearHeading.setVisibility( View.GONE );
                    if ( yearLine != null )
                        yearLine.setVisibility( View.GONE );
                    if ( yearText != null )
                        yearText.setVisibility( View.GONE );
                    }
                View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                    {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility( View.VISIBLE );
                    if ( shoutcastText != null )
                        {
                        shoutcastText.setText( trackInfoShoutcast );
                        shoutcastText.setVisibility( View.VISIBLE );
                        }
                    }
                else
                    {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility( View.GONE );
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility( View.GONE );
                    if ( shoutcastText != null )
                        shoutcastText.setVisibility( View.GONE );
                    }
                View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                    {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility( View.VISIBLE );
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility( View.VISIBLE );
                    if ( descriptionText != null )
                        {
                        descriptionText.setText( trackInfoDescription );
                        descriptionText.setVisibility( View.VISIBLE );
                        // Once the view is up, restore the scroll position.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if ( scroll != null )
                            scroll.post( new Runnable()
                                {
                                @Override
                                public final void run()
                                    {
                                    scroll.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                        }
                    }
                else
                    {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility( View.GONE );
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility( View.GONE );
                    if ( descriptionText != null )
                        descriptionText.setVisibility( View.GONE );
                    }
                }
            }
        else if ( id == 3 )
            {
            final AudioItem item = trackInfoItem;
            if ( item != null )
                {
                // Live streams fetch stream metadata unless isNewBadHtml rejects the uri. In that
                // case the dialog opens at once with no stream details.
                if ( item.type.isLiveStream() )
                    {
                    // Live stream: fetch its stream metadata
                    if ( isNewBadHtml( item.uri ) )
                        {
                        trackInfoItem = item;
                        MetadataFetchTask.PlaylistListener listener = new MetadataFetchTask.PlaylistListener()
                            {
                            @Override
                            public void onMetadataLoaded( TrackMetadata info )
                                {
                                // The listener calls showTrackInfo, which posts the dialog work to
                                // the handler.
                                showTrackInfo( item, info );
                                }
                            };
                        MetadataFetchTask metadataTask = new MetadataFetchTask( listener );
                        trackInfoTask = metadataTask;
                        metadataTask.execute( item.uri );
                        }
                    else
                        {
                        showTrackInfo( item, TrackMetadata.empty() );
                        }
                    }
                else
                    {
                    // For files, the listener does not use the received TrackInfo. It shows the
                    // item's own fields and passes null as stream info.
                    trackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener()
                        {
                        @Override
                        public void onTrackInfoReceived( TrackInfo info )
                            {
                            showTrackInfo( item, null );
                            }
                        };
                    if ( item.isAsset() )
                        {
                        // Read the info from the packaged asset
                        AssetInfoTask decodeTask = new AssetInfoTask( listener );
                        trackInfoTask = decodeTask;
                        try
                            {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null
                            // or empty folder uses the uri alone.
                            String assetPath = folder != null && !"".equals( folder ) ? folder + "/" + fileName : fileName;
                            decodeTask.execute( getAssets().openFd( assetPath ) );
                            }
                        catch ( IOException e )
                            {
                            // If the asset cannot be opened, the fetch is abandoned, but the
                            // dialog still opens with the item's own fields.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if ( handler != null )
                                handler.post( new Runnable()
                                    {
                                    @Override
                                    public final void run()
                                        {
                                        showTrackInfo( item, TrackMetadata.empty() );
                                        }
                                    } );
                            }
                        }
                    else
                        {
                        // Items that are not assets are fetched by uri through RemoteInfoTask,
                        // using the same listener.
                        RemoteInfoTask requestTask = new RemoteInfoTask( listener );
                        trackInfoTask = requestTask;
                        requestTask.execute( item.uri );
                        }
                    }
                }
            else if ( handler != null )
                {
                // No item was selected
                handler.post( new Runnable()
                    {
                    @Override
                    public final void run()
                        {
                        removeDialog( 3 );
                        }
                    } );
                }
            }
        }

    /**
     * Prepares the options menu for showing
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
        {
        // Check the shuffle menu item.
        MenuItem item = menu.findItem( R.id.shuffle_mode );
        if ( item != null )
            {
            SubMenu submenu = item.getSubMenu();
            if ( submenu != null )
                {
                // Checked states come from the stored preferences, not from the playlist, matching
                // what onClick and setShuffleMode save.
                MenuItem submenuItem = submenu.findItem(
                    loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if ( submenuItem != null )
                    {
                    submenuItem.setChecked( true );
                    }
                }
            } // shuffle item not null

        // Check the repeat menu item.
        item = menu.findItem( R.id.repeat_mode );
        if ( item != null )
            {
            SubMenu submenu = item.getSubMenu();
            if ( submenu != null )
                {
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Unknown modes check the off item, like OFF.
                switch ( repeatMode )
                    {
                    case ALL_TRACKS:
                        {
                        menuItemId = R.id.repeat_mode_all; break;
                        }
                    case ONE_TRACK:
                        {
                        menuItemId = R.id.repeat_mode_single; break;
                        }
                    case OFF:
                        {
                        menuItemId = R.id.repeat_mode_off; break;
                        }
                    default:
                        {
                        menuItemId = R.id.repeat_mode_off; break;
                        }
                    }
                MenuItem submenuItem = submenu.findItem( menuItemId );
                if ( submenuItem != null )
                    {
                    submenuItem.setChecked( true );
                    }
                }
            } // repeat item not null

        return super.onPrepareOptionsMenu( menu );
        }


    @Override
    public boolean onCreateOptionsMenu( Menu menu )
        {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // If the share icon should display on the action bar, configure it now.
        if ( shareActionEnabled )
            {
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null )
                {
                // With the share action enabled, it is forced onto the toolbar with its icon.
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareItem != null )
                    {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                    }
                }
            }
        else
            {
            menu.removeItem( R.id.share );
            }

        // Keep the refresh item, if it is enabled, so its progress indicator can be shown.
        if ( needRefreshAction )
            {
            // Keeping the item lets showRefreshSpinner attach the progress view, and a spinner
            // requested earlier is shown now.
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( startProgressWhenActionReady )
                showRefreshSpinner();
            }
        else
            {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
            }

        return super.onCreateOptionsMenu( inflater, menu, false );
        }


    /**
     * Called when permissions are received
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
        {
        switch ( requestCode )
            {
            case PRIVATE_REQUEST_RINGTONE_STORAGE:
                {
                // grantResults can be empty when the request was interrupted, hence the length
                // check. The track comes from pendingPermissionArg, because the result carries
                // only the request code.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setTrackAsSound( pendingPermissionArg, RingtoneManager.TYPE_RINGTONE );
                break;
                }
            case PRIVATE_REQUEST_NOTIFICATION_STORAGE:
                {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setTrackAsSound( pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION );
                break;
                }
            case PRIVATE_REQUEST_ALARM_STORAGE:
                {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setTrackAsSound( pendingPermissionArg, RingtoneManager.TYPE_ALARM );
                break;
                }
            default:
                {
                // Codes other than the three storage requests go to the superclass.
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                }
            }
        // Cleared for every result, granted or not, so the request is never replayed.
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
        }


    /**
     * Display rotation captured in onCreate. It stays -1 until then or if no display is available.
     */
    private int lastRotation = -1;


    @Override
    protected void onUserLeaveHint()
        {
        }


    /**
     * Set the content view
     */
    @Override
    protected void setContentView()
        {
        setContentView( R.layout.audio_main );
        }

    @Override
    protected void onResume()
        {
        super.onResume();
        }


    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
        {
        super.onRestoreInstanceState( savedInstanceState );
        }


    /**
     * Returns true if the app may write system settings.
     */
    private boolean canWriteSettings()
        {
        boolean retVal = false;

        // Before Android 6.0 (M) writing settings needs no runtime grant, so it counts as allowed.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
            retVal = true;
        else
            {
            retVal = Settings.System.canWrite( this );
            }

        return retVal;
        }


    @Override
    public void onBackPressed()
        {
        super.onBackPressed();
        }
    } // Audio174395
