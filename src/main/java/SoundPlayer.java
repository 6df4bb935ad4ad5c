import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player: one sound at a time, sound id n being the resource "/n.wav". A phone (or
 * emulator) without sound may refuse a player; then every call here quietly does nothing.
 */
public class SoundPlayer {
    // id of the sound loaded last, -1 for none
    public int soundId = -1;
    private Player player;

    /** Loads sound id, ready but stopped; false if it cannot play. There is one channel. */
    public boolean load(byte channel, int id) {
        close();
        soundId = id;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
            player.realize();
            player.prefetch();
            return true;
        } catch (Exception e) {
            player = null;
            return false;
        }
    }

    /** Volume 0..11. */
    public void setVolume(byte volume) {
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume * 100 / 11);
        } catch (Exception e) {
        }
    }

    /** Starts playing; loops -1 repeats for ever. */
    public void play(int loops) {
        try {
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
        }
    }

    public void stop() {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    public void setMediaTime(long time) {
        try {
            player.setMediaTime(time);
        } catch (Exception e) {
        }
    }

    public void close() {
        try {
            player.close();
        } catch (Exception e) {
        }
        player = null;
    }
}
