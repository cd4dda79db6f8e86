package app.wallpaper.scene;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.HashMap;

/**
 * Plays raw sounds through MediaPlayer, one player per sound id. Calls come from several threads,
 * so every use of the players map synchronizes on it.
 */
public class SoundPlayer {

    private static final HashMap<Integer, MediaPlayer> players = new HashMap<>();

    /**
     * Starts the sound looping, unless it is already playing.
     */
    public static void play(Context context, int rawId) {
        synchronized (players) {
            MediaPlayer player = players.get(rawId);
            if (player == null || !player.isPlaying())
                playSound(context, rawId, true);
        }
    }

    /**
     * Starts the sound once, or looping; a player left for the same id is released first. A sound
     * played once is released when it ends. False when the sound can't be played.
     */
    public static boolean playSound(Context context, final int rawId, boolean loop) {
        synchronized (players) {
            MediaPlayer player = MediaPlayer.create(context, rawId);
            if (player == null)
                return false;
            player.setLooping(loop);
            if (!loop) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer done) {
                        synchronized (players) {
                            if (players.get(rawId) == done) {
                                players.remove(rawId);
                                done.release();
                            }
                        }
                    }
                });
            }
            MediaPlayer old = players.put(rawId, player);
            if (old != null)
                old.release();
            player.start();
            return true;
        }
    }

    /**
     * Stops and releases every sound started here.
     */
    public static void stopAll() {
        synchronized (players) {
            for (MediaPlayer player : players.values()) {
                player.stop();
                player.release();
            }
            players.clear();
        }
    }
}
