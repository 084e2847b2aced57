/*
 * Plays MIDI tracks held in ByteBuffer objects through a Mobile Media API Player, with the actual
 * start done on a worker thread. restart must run first: it starts that thread and sets volume to
 * 0, so nothing sounds until setVolume gives a positive value. startTrack stops the current
 * player, loads the new data and sets ready under the object lock. run then wakes, applies the
 * loop count and volume, and prefetches and starts. allowEvent acts as a priority gate: the
 * playing track's initialSize is kept in eventCount, and for one second a request with a smaller
 * initialSize is refused.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements Runnable, PlayerListener {
    public boolean ready = false, looping = false;
    public int volume, level, maxLevel, currentTrack = NO_TRACK,
            eventCount, loopCount = NO_LOOP;
    public ByteBuffer[] tracks;
    public long lastEventTime;
    public Thread worker;
    public Player player;

    public static int
            NO_TRACK = -1,
            NO_VOLUME = -1,
            NO_LOOP = -1,
            MODE_ONCE = 0,
            MODE_LOOP = 1,
            MODE_SUSTAIN = 2;
    // tracks of the title, the opening and the options sample
    public static final int titleTrack = GameConstants.CUE_GAMEPLAY, openingTrack = GameConstants.CUE_MENU, optionsTrack = 4;
    private VolumeControl volumeControl;

    public final void restart() {
        // setVolume and setVolumeLevel both compare against this cap of 99.
        maxLevel = 99;
        eventCount = 0;
        lastEventTime = System.currentTimeMillis();
        volume = 0;
        startThread();
    }

    public final boolean allowEvent(int maxEvents) {
        long now = System.currentTimeMillis();
        // More than a second after the last accepted request the gate reopens. A lastEventTime of
        // 0, set for looping tracks, disables this reset, so a loop stays protected until a
        // request with at least its initialSize arrives. For example, with a current size of 5, a
        // request of 3 is refused and one of 5 is accepted.
        if (lastEventTime != 0 &&
                now > lastEventTime + 1000)
            eventCount = 0;
        if (eventCount > maxEvents)
            return false;
        lastEventTime = now;
        return true;
    }

    public final void playTrackIndex(int index) {
        // An index of NO_TRACK (-1) or zero volume means no sound.
        if (volume <= 0 || index <= NO_TRACK)
            return;
        if (index >= tracks.length)
            return;
        if (allowEvent(tracks[index].initialSize))
            startTrack(tracks[index], volume, false);
    }

    public final void playTrack(ByteBuffer buffer) {
        // A buffer whose initialSize is NO_TRACK or below is never played.
        if (volume <= 0 || buffer.initialSize <= NO_TRACK)
            return;
        if (allowEvent(buffer.initialSize)) {
            startTrack(buffer, volume, looping);
        }
    }

    public final void applyVolume() {
        setVolume(volume);
    }

    public final synchronized void startTrack(ByteBuffer buffer, int volume, boolean looping) {
        stop();
        if (looping)
            lastEventTime = 0;
        // MMAPI treats a loop count of -1 as endless repetition and 1 as a single play.
        this.loopCount = looping ? -1 : 1;
        this.looping = looping;
        eventCount = buffer.initialSize;
        setVolume(volume);
        try {
            // stop() resets currentTrack whenever a player existed, so a fresh Player is normally
            // built here.
            if (currentTrack == NO_TRACK)
                loadTrack(buffer);
            ready = true;
            // This wakes run(), which performs the prefetch and start outside this call.
            notify();
        } catch (Exception ex) {
        }
    }

    public final void loadTrack(ByteBuffer buffer) {
        try {
            if (player != null) {
                player.close();
                player = null;
            }
            currentTrack = buffer.index;
            player = Manager.createPlayer(
                    new ByteArrayInputStream(buffer.data), "audio/midi");
            // Realizing here leaves only prefetch and start for the worker thread.
            player.realize();
        } catch (Exception ex) {
            System.out.println(new StringBuffer(" load e,").append(ex).toString());
        }
    }

    public final boolean isValidMode(int mode) {
        return mode == MODE_ONCE || mode == MODE_LOOP;
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
    }

    public final int stop() {
        looping = false;
        loopCount = looping ? -1 : 1;
        return deallocate();
    }

    public final int deallocate() {
        int lastTrack = NO_TRACK;
        try {
            if (player != null) {
                lastTrack = currentTrack;
                player.stop();
                player.deallocate();
                currentTrack = NO_TRACK;
            }
        } catch (Exception ex) {
        }
        return lastTrack;
    }

    public final void setLooping(boolean looping) {
        this.looping = looping;
        loopCount = looping ? -1 : 1;
    }

    public final void setVolumeLevel(int volume) {
        try {
            volumeControl = (VolumeControl)
                    ((Controllable) player).getControl("VolumeControl");
            if (volumeControl == null)
                return;
            level = volume;
            // Here a request above maxLevel becomes silence (level 0), whereas setVolume clamps it
            // to the cap.
            if (level > maxLevel)
                level = 0;
            // setLevel returns the level the device actually applied, which is what level keeps.
            level = volumeControl.setLevel(level);
        } catch (Exception ex) {
        }
    }

    public final void setVolume(int value) {
        if (value > maxLevel)
            value = maxLevel;
        volume = value;
    }

    public final void startThread() {
        worker = new Thread(this);
        worker.start();
    }

    public final void run() {
        while (true) {
            synchronized (this) {
                try {
                    // Waiting in a loop on the flag guards against wake-ups that arrive without a
                    // new track.
                    while (!ready)
                        wait();
                } catch (Exception e) {
                }
            }
            try {
                synchronized (this) {
                    // Clearing ready first means each startTrack leads to at most one start.
                    ready = false;

                    if (player != null) {
                        // The loop count has to be set before start, which is why it is applied
                        // here on each wake-up.
                        setLooping(looping);
                        setVolumeLevel(volume);
                        player.setLoopCount(loopCount);
                        player.prefetch();
                        player.start();
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
