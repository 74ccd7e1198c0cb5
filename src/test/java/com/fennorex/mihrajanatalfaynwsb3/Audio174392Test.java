/*
 * Drives the Audio174392 screen under Robolectric, with AudioService bound before the screen
 * starts. Each test begins from a fresh launch whose started services have already run.
 * runStartedServices records the short name of each command in ran, so tests can check which
 * manager jobs ran and in what order. After each test, DataSource.reset clears Robolectric's data
 * source state, so media sources set up by one test aren't seen by the next.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import static com.fennorex.mihrajanatalfaynwsb3.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio174392 screen as the launcher opens it: its playlist through its manager, playing a
 * row through the bound AudioService, and a row's track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio174392Test {
    private Application app;
    private AudioService service;
    private Intent launch;
    private ActivityController<Audio174392> controller;
    /**
     * Short command names collected since the last clear, e.g. LOAD then EXPAND for the first
     * opening.
     */
    private final List<String> ran = new ArrayList<>();

    @Before
    public void openFromTheLauncher() {
        app = RuntimeEnvironment.getApplication();
        // The service is bound before the screen is built, so the commands the screen starts can
        // be run in this service.
        service = bindAudioService();
        launch = launcherIntent(0);
        // setup runs the whole start-up lifecycle, but the services the screen starts are only
        // queued until runStartedServices runs them.
        controller = Robolectric.buildActivity(Audio174392.class, launch).setup();
        runStartedServices();
    }

    @After
    public void resetDataSources() {
        DataSource.reset();
    }

    /** Runs the commands the screen starts: the manager's as its worker does, the player's in the service. */
    private void runStartedServices() {
        // idle() comes first, so anything posted to the main looper is handled before the queue of
        // started services is read.
        idle();
        for (Intent intent : ScreenTestSupport.runStartedServices(service, Audio174392_PlaylistManager.class)) {
            // Robolectric lists the screen's bind among the started services: no command of the screen's
            if (!intent.getAction().endsWith(".START")) {
                // Keeps the part after the last dot, e.g. an action ending .action.LOAD is
                // recorded as LOAD.
                ran.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
    }

    private static View row(Audio174392 activity, int index) {
        // findViewHolderForAdapterPosition gives null for a row that isn't laid out, so index must
        // be a row the layout has already bound.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private static List<String> rowTitles(Audio174392 activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Reads every row's title, which relies on all rows being laid out at once.
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(activity, i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Long-presses the row and picks "Track info" in its context menu. */
    private void openTrackInfo(int index) {
        row(controller.get(), index).performLongClick();
        // The context menu shows as an AlertDialog, so the latest dialog is the menu.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        idle();
    }

    @Test
    public void playlistIsExpandedAndSavedThenLoadedAndListed() {
        List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.Audio174392_track_titles));
        // On the first opening the manager runs LOAD and then EXPAND and ends with status SAVED.
        // The rows then match the track_titles array one to one.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), ran);
        assertEquals(PlaylistStatus.SAVED, Audio174392_PlaylistManager.readStatus(controller.get()));
        assertEquals(titles, rowTitles(controller.get()));

        // Saved on stop; opened again, the saved copy is loaded
        controller.pause().stop();
        // Cleared so that only the second opening's commands are compared.
        ran.clear();
        // Built with the same launch intent, as a second tap on the launcher would build it.
        Audio174392 again = Robolectric.buildActivity(Audio174392.class, launch).setup().get();
        runStartedServices();
        // SAVE comes first because stopping queued it before the new screen's LOAD. The load then
        // finds the saved copy FRESH.
        assertEquals(Arrays.asList("SAVE", "LOAD"), ran);
        assertEquals(PlaylistStatus.FRESH, Audio174392_PlaylistManager.readStatus(again));
        assertEquals(titles, rowTitles(again));
    }

    @Test
    public void rowTapPlaysItThroughTheServiceWithPauseAndItsTitle() throws Exception {
        // Row 1 plays Audio174392/evening_bell.wav, so that asset is given media info with a
        // length of 2000 ms before the tap.
        addMediaInfo("Audio174392/evening_bell.wav", 2000);
        Audio174392 activity = controller.get();
        row(activity, 1).performClick();
        runStartedServices();
        assertTrue(service.isPlaying());
        assertEquals("Evening Bell", service.getCurrentItem().title);
        assertEquals("Evening Bell", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // The notification's content intent must lead back to this screen's class.
        assertEquals(Audio174392.class.getName(), screenOpenedByTheNotification(service));

        activity.findViewById(R.id.pause).performClick();
        runStartedServices();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoShowsAPackagedTracksTags() throws Exception {
        // The tags of the packaged track, as the retriever reads them from its file descriptor
        DataSource track = packagedTrack();
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Festival Band");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Openings");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_GENRE, "Percussion");

        openTrackInfo(0);
        // The tags are read on a worker thread
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Opening Drum", section(info, R.id.title_text));
        assertEquals("Festival Band", section(info, R.id.artist_text));
        assertEquals("Openings", section(info, R.id.album_text));
        assertEquals("Percussion", section(info, R.id.genre_text));
        // No year tag was added, so there is no year section and section gives null.
        assertEquals(null, section(info, R.id.year_text));
        // The description comes from the playlist, not from the file's tags.
        assertEquals("A low drum beat that opens the set.", section(info, R.id.description_text));
    }

    @Test
    public void trackInfoRestoredWithoutItsLookupEndsInAToast() {
        openTrackInfo(1);
        // After a restart Android shows dialog 3 again, while the lookup ended with the old screen.
        // Robolectric keeps no managed dialogs across recreate, so the test shows it as Android does.
        controller.recreate();
        // Dialog id 3 is the progress dialog; Audio174395Test reads it the same way with
        // getDialogById(3).
        controller.get().showDialog(3);
        idle();
        // With no lookup behind the restored dialog, the screen gives up with the
        // unable_to_get_track_info toast.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
