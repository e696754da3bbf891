import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the canvas once, and holds the image table and the drawing helpers the
 * screens share. An image record is a short byte length followed by PNG data; length 0 is an empty
 * slot.
 */
public class GMIDlet extends MIDlet {
    private static GMIDlet instance;
    private AppCanvas canvas;

    public static Image[] images;
    /**
     * Width and height of each slot, two ints a slot, kept when the slot's image is dropped.
     */
    public static int[] imageSizes;
    public static Graphics graphics;
    public static int[] hudCounts;

    public void startApp() {
        // exitApp uses instance, so it must be set before anything can call exitApp.
        instance = this;
        // startApp runs again when the MIDlet resumes. The canvas is built only once, so a resume
        // does not restart the game.
        if (canvas == null) {
            canvas = new AppCanvas(this);
            canvas.setFullScreenMode(true);
            canvas.startGame();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        Navigator.stop();
    }

    public static void exitApp() {
        // notifyDestroyed does not call destroyApp itself, so the sound is stopped here first.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public static void allocateImages(int count) {
        images = new Image[count];
        // Slot i keeps its width at 2 * i and its height at 2 * i + 1.
        imageSizes = new int[2 * count];
    }

    public static void loadImageAt(DataInputStream in, int index) throws IOException {
        loadImageSet(in, images, imageSizes, index, -1, false);
    }

    /**
     * Reads one image record into slot index of table and its size into sizes. A length of -1
     * reads the record's own length first; with skip the bytes are passed over and the slot kept.
     */
    public static void loadImageSet(DataInputStream in, Image[] table, int[] sizes, int index, int length, boolean skip)
            throws IOException {
        if (skip) {
            // With -1 the record's own short length is read and that many bytes skipped. The slot
            // and its size stay as they were.
            in.skipBytes(length < 0 ? in.readShort() : length);
            return;
        }
        Image image = readImage(in, length);
        table[index] = image;
        // An empty record nulls the slot but leaves its old size in sizes.
        if (image != null) {
            sizes[2 * index] = image.getWidth();
            sizes[2 * index + 1] = image.getHeight();
        }
    }

    public static Image readImage(DataInputStream in) throws IOException {
        return readImage(in, -1);
    }

    /**
     * Reads length bytes of PNG data, or with -1 an image record; an empty one gives null.
     */
    public static Image readImage(DataInputStream in, int length) throws IOException {
        if (length < 0) {
            length = in.readShort();
        }
        if (length == 0) {
            return null;
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return Image.createImage(data, 0, length);
    }

    /**
     * The width of image index: the strips 5 and 15 hold cells 12 pixels wide.
     */
    public static int getImageWidth(int index) {
        return imageSizes[2 * index];
    }

    public static int getImageHeight(int index) {
        return imageSizes[2 * index + 1];
    }

    /**
     * Draws image index if it is loaded.
     */
    public static void drawImage(int index, int x, int y, int anchor) {
        if (images[index] != null) {
            graphics.drawImage(images[index], x, y, anchor);
        }
    }

    /**
     * Draws one cell of image index cut into a grid of columns by rows, its top left at x, y.
     */
    public static void drawFrame(int index, int x, int y, int columns, int rows, int column, int row) {
        drawCell(images[index], x, y, columns, rows, column, row);
    }

    /**
     * Draws one cell of image cut into a grid, if the image is made.
     */
    static void drawCell(Image image, int x, int y, int columns, int rows, int column, int row) {
        if (image == null) {
            return;
        }
        // Cell sizes round down. A 50-pixel image cut into 4 columns gives 12-pixel cells.
        int w = image.getWidth() / columns;
        int h = image.getHeight() / rows;
        // The clip is saved so it can be restored after being narrowed to the cell.
        int cx = graphics.getClipX();
        int cy = graphics.getClipY();
        int cw = graphics.getClipWidth();
        int ch = graphics.getClipHeight();
        graphics.clipRect(x, y, w, h);
        // The whole image is shifted so the chosen cell lands at x, y. Column 2 of 12-pixel cells
        // draws the image at x - 24.
        graphics.drawImage(image, x - column * w, y - row * h, Graphics.TOP | Graphics.LEFT);
        // Restoring the clip keeps later drawing from being cut to this cell.
        graphics.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws a row of count marks from image index, cut into a lit and an unlit half. Mark k stands
     * for first + k * step and is lit below value.
     */
    public static void drawProgress(int index, int x, int y, int count, int step, int value, int first) {
        // Half the width is one mark. Marks are w + 2 apart, leaving a 2-pixel gap.
        int w = getImageWidth(index) / 2;
        for (int k = 0; k < count; k++) {
            // With first 0, step 10 and value 25, marks 0, 10 and 20 are lit and 30 and up are
            // unlit.
            drawFrame(index, x + k * (w + 2), y, 2, 1, first + k * step < value ? 0 : 1, 0);
        }
    }
}
