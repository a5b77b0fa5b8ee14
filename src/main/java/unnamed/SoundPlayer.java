/*
 * Plays short audio clips loaded from classpath resources through the mobile media API, keeping at
 * most one realized and prefetched Player at a time. setSources must succeed first: until then,
 * loading, playing, stopping and releasing all do nothing. play loads the requested clip when
 * needed, which replaces any other loaded clip, then rewinds and starts it. A looping request sets
 * the clip's bit in playingMask, and playerUpdate restarts the current clip at end of media while
 * that bit stays set. stop clears the bit, and releaseAll closes the player.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
    /**
     * Parallel arrays indexed by clip number, with each path matched to the MIME type at the same
     * index.
     */
    private String[] resourcePaths;
    private String[] mimeTypes;
    private Player player;
    /**
     * loadedIndex is the clip the held player was built from, and currentIndex is the last clip
     * started; -1 means none.
     */
    private int loadedIndex = -1;
    private int currentIndex = -1;
    private boolean ready;
    /**
     * Off by default, so play does nothing until setSoundEnabled(true), while stop and release
     * still work.
     */
    private boolean soundEnabled = false;
    // one bit per clip index that should keep looping until stopped
    private long playingMask;
    /**
     * Static, so every instance shares it; this class sets it to false on DEVICE_UNAVAILABLE and
     * never sets it back to true.
     */
    public static boolean deviceAvailable = true;

    public final void setSources(String[] resourcePaths, String[] mimeTypes) {
        // Null paths or mismatched lengths are ignored, which keeps any earlier sources and the
        // ready state as they were.
        if (resourcePaths == null || resourcePaths.length != mimeTypes.length) {
            return;
        }
        this.resourcePaths = new String[resourcePaths.length];
        System.arraycopy(resourcePaths, 0, this.resourcePaths, 0, resourcePaths.length);
        this.mimeTypes = new String[mimeTypes.length];
        System.arraycopy(mimeTypes, 0, this.mimeTypes, 0, mimeTypes.length);
        this.ready = true;
    }

    public final void setSoundEnabled(boolean enabled) {
        this.soundEnabled = enabled;
    }

    public final void loadClip(int clipIndex) {
        if (this.ready && clipIndex >= 0 && clipIndex < this.resourcePaths.length) {
            Player pl = null;
            try {
                // Only one Player is held at a time, so loading any clip closes the previous one
                // first. If loading then fails, the player stays null and the new one is closed.
                this.unloadClip(clipIndex);
                InputStream iStream = null;
                String path = this.resourcePaths[clipIndex];
                // Class.getResourceAsStream resolves paths without a leading slash relative to the
                // class's package, so "snd/a.mid" becomes "/snd/a.mid" and is looked up from the
                // classpath root.
                if (!path.startsWith("/")) {
                    path = new StringBuffer().append("/").append(path).toString();
                }
                iStream = ".".getClass().getResourceAsStream(path);
                pl = Manager.createPlayer(iStream, this.mimeTypes[clipIndex]);
                pl.realize();
                // Spin until the player reports REALIZED before prefetching.
                while (pl.getState() != Player.REALIZED) {
                    Thread.yield();
                }
                pl.prefetch();
                while (pl.getState() != Player.PREFETCHED) {
                    Thread.yield();
                }
                // The listener is added only after prefetch succeeds, so only a fully loaded
                // player reports end-of-media to playerUpdate.
                pl.addPlayerListener(this);
                this.player = pl;
                this.loadedIndex = clipIndex;
            }
            catch (Exception ex) {
                if (pl != null) {
                    pl.close();
                }
            }
        }
    }

    public final void play(int clipIndex, boolean loop) {
        if (this.ready && this.soundEnabled) {
            try {
                // A repeat request for the clip already running is ignored, so the clip is not
                // restarted and its loop bit is left unchanged.
                if (clipIndex == this.currentIndex && this.isPlaying()) {
                    return;
                }
                this.stop();
                // If loading fails, pl is null, the later call throws, and the empty catch leaves
                // currentIndex unchanged.
                if (this.player == null || clipIndex != this.loadedIndex) {
                    this.loadClip(clipIndex);
                }
                Player pl = this.player;
                if (loop) {
                    // For example, clip 3 sets bit value 8.
                    this.playingMask |= 1 << clipIndex;
                }
                pl.setMediaTime(0);
                pl.start();
                // start() returns once playback has begun, and a short clip
                // may already have ended, so the thread yields once instead of waiting for it.
                if (pl.getState() != Player.STARTED) {
                    Thread.yield();
                }
                this.currentIndex = clipIndex;
            }
            catch (Exception ex) {}
        }
    }

    public final void stop() {
        if (this.ready) {
            try {
                if (this.player != null && this.player.getState() == Player.STARTED) {
                    this.player.stop();
                    this.playingMask &= ~(1 << this.currentIndex);
                }
            }
            catch (Exception ex) {}
        }
    }

    public final void unloadClip(int clipIndex) {
        // Only the index range is checked: whichever clip is loaded gets closed, even if it is not
        // clipIndex.
        if (this.ready && clipIndex >= 0 && clipIndex < this.resourcePaths.length) {
            try {
                this.stop();
                if (this.player != null) {
                    this.player.close();
                    this.player = null;
                }
            }
            catch (Exception ex) {}
        }
    }

    public final void releaseAll() {
        if (!this.ready) {
            return;
        }
        try {
            this.stop();
            if (this.player != null) {
                this.player.close();
                this.player = null;
            }
        }
        catch (Exception ex) {}
    }

    public final boolean isPlaying() {
        Player pl;
        // currentIndex is not cleared by stop, so the answer comes from the player's state.
        if (this.currentIndex != -1 && (pl = this.player) != null) {
            return pl.getState() == Player.STARTED;
        }
        return false;
    }

    public final int getCurrentIndex() {
        return this.currentIndex;
    }

    public final void playerUpdate(Player pl, String message, Object data) {
        // restart the clip when it ends while still marked as playing
        if (message == PlayerListener.END_OF_MEDIA && this.currentIndex != -1 && (this.playingMask & (1 << this.currentIndex)) != 0) {
            // After end of media, isPlaying is false, so play rewinds and restarts the clip
            // already loaded; this happens only while sound stays enabled.
            this.play(this.currentIndex, true);
        }
        if (message == PlayerListener.DEVICE_UNAVAILABLE) {
            deviceAvailable = false;
        }
    }
}
