/*
 * Holds a single read-only preference: which player plays a track.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.content.Context;

/**
 * Playback preferences of the audio screens.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The app has no player setting: every track is played by AudioService, streamed or from its
     * file.
     */
    public static PlayerType getPlayerType(Context context) {
        // The context is never read, so every caller gets the same answer.
        return PlayerType.STREAM;
    }
}
