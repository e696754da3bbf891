import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Despite its name, the sound player: music and effects from the sound list in /l, played only
 * while header byte 2 is on. A phone without a sound device stays silent.
 */
public final class Navigator {
    private static String[] names;
    private static String[] types;
    private static Player player;

    /**
     * The sound list: a byte count, then a resource name and a content type for each sound.
     */
    public static void load(DataInputStream in) throws IOException {
        // The count is a signed byte, so at most 127 sounds are read.
        int count = in.readByte();
        names = new String[count];
        types = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = in.readUTF();
            types[i] = in.readUTF();
        }
    }

    /**
     * Loops sound n.
     */
    public static void play(int n) {
        start(n, -1);
    }

    /**
     * Plays sound n once.
     */
    public static void playOnce(int n) {
        start(n, 1);
    }

    /**
     * Synchronized with stop so two threads cannot leave a second player running.
     */
    private static synchronized void start(int n, int loops) {
        // Stopping first keeps at most one player alive. It also silences the last sound even when
        // the new one is not played.
        stop();
        if (MainCanvas.getFlag(2) == 0 || names == null || n >= names.length) {
            return;
        }
        try {
            player = Manager.createPlayer(Navigator.class.getResourceAsStream(names[n]), types[n]);
            // -1 loops without end; 1 plays once.
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            // A sound that cannot be played leaves silence, not an error.
            player = null;
        }
    }

    public static synchronized void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }

    /**
     * The short tone of a menu command, of the given MIDI note.
     */
    public static void playTone(int note) {
        if (MainCanvas.getFlag(2) != 0) {
            try {
                // A 60 ms tone at volume 60.
                Manager.playTone(note, 60, 60);
            } catch (Exception e) {
            }
        }
    }
}
