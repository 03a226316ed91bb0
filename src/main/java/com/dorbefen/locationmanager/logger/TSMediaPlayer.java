/*
 * Looks up a raw sound resource by name in the app's own package and plays it through one lazily
 * created shared instance. Each call builds its own MediaPlayer, so several sounds can overlap.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the app's debug sounds.
 */
public class TSMediaPlayer {
    private static TSMediaPlayer instance;

    public static synchronized TSMediaPlayer getInstance() {
        if (instance == null) {
            instance = new TSMediaPlayer();
        }
        return instance;
    }

    /**
     * Plays the app's raw sound of that name, where there is one.
     */
    public void debug(Context context, String name) {
        // getIdentifier returns 0 when the package has no raw resource of that name, and the call
        // then ends silently.
        int soundId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (soundId == 0) {
            return;
        }
        // create returns null when the resource can't be prepared; otherwise the player releases
        // itself once playback completes.
        MediaPlayer player = MediaPlayer.create(context, soundId);
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}
