import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Despite its name, an animated sprite. /spr holds the sheets as image records, then the templates
 * in templates; a sheet's image is made only while a template that uses it is reserved.
 */
public final class SoundPlayer {
    public static SoundPlayer[] templates;
    private static byte[][] sheetData;
    private static Image[] sheets;
    private static boolean[] reserved;

    public int index;
    private int sheet;
    private int frameCount;
    /**
     * Milliseconds a frame; 0 keeps the frame still.
     */
    private int delay;
    private boolean looping;
    private int frame;
    private long startTime;
    private int x;
    private int y;

    public SoundPlayer() {
    }

    /**
     * The copy shares the template's sheet and timing. Its frame, position and looping start
     * fresh.
     */
    public SoundPlayer(SoundPlayer template) {
        index = template.index;
        sheet = template.sheet;
        frameCount = template.frameCount;
        delay = template.delay;
    }

    public static void setCapacity(int count) {
        sheetData = new byte[count][];
        sheets = new Image[count];
    }

    public static void readAll(DataInputStream in) throws IOException {
        for (int i = 0; i < sheetData.length; i++) {
            // setCapacity must run first. Each sheet is a short length followed by that many
            // bytes.
            in.readFully(sheetData[i] = new byte[in.readShort()]);
        }
    }

    public static void setCount(int count) {
        templates = new SoundPlayer[count];
        reserved = new boolean[count];
    }

    public static void reserve(int template) {
        reserved[template] = true;
    }

    public static void release(int template) {
        reserved[template] = false;
    }

    /**
     * Makes the sheets of the reserved templates and drops the others.
     */
    public static void refreshAll() {
        for (int s = 0; s < sheets.length; s++) {
            boolean needed = false;
            for (int i = 0; i < templates.length; i++) {
                // A sheet is needed while any reserved template uses it.
                needed |= reserved[i] && templates[i].sheet == s;
            }
            if (!needed) {
                // The image is dropped to free memory. Its bytes stay in sheetData so it can be
                // made again.
                sheets[s] = null;
            } else if (sheets[s] == null) {
                // An image that already exists is kept, not made again.
                sheets[s] = Image.createImage(sheetData[s], 0, sheetData[s].length);
            }
        }
    }

    /**
     * A template: the sheet, its count of frames side by side, and the frame delay.
     */
    public void readFrom(DataInputStream in) throws IOException {
        sheet = in.readByte();
        frameCount = in.readByte();
        delay = in.readShort();
    }

    /**
     * Rewinds the animation to its first frame.
     */
    public void load() {
        setFrame(0);
    }

    public void setLooping(boolean loop) {
        looping = loop;
    }

    public void setFrame(int n) {
        frame = n;
        // Restarting the clock makes the animation count from this frame.
        startTime = System.currentTimeMillis();
    }

    public void moveTo(int px, int py) {
        x = px;
        y = py;
    }

    /**
     * Draws the current frame on the current Graphics, advancing it while looping.
     */
    public void draw() {
        int f = frame;
        if (looping && delay > 0) {
            // With delay 100, frame 1, 4 frames and 450 ms gone: (1 + 4) % 4 = 1.
            f = (int) ((frame + (System.currentTimeMillis() - startTime) / delay) % frameCount);
        }
        // A sheet not yet made draws nothing, so refreshAll must run after reserve.
        GMIDlet.drawCell(sheets[sheet], x, y, frameCount, 1, f, 0);
    }
}
