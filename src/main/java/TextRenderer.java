import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in the device's fonts, each font in its own colour: font 0 for text, font 1 for the
 * focused row.
 */
public final class TextRenderer {
    public static Graphics graphics;
    public static Font[] fonts = new Font[2];
    /**
     * Indexed like fonts: font 0 draws dark, font 1 white.
     */
    private static final int[] colours = {0x12004d, 0xffffff};

    /**
     * Sets up the fonts; the device's fonts need nothing from the resources of resourceClass.
     */
    public static void init(Class resourceClass) {
        // Both fonts are small and proportional; the focused row's font is bold.
        fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * Before init the default font stands in, so screens can be measured early.
     */
    private static Font font(int index) {
        return fonts[index] != null ? fonts[index] : Font.getDefaultFont();
    }

    public static void drawText(int index, String text, int x, int y, int anchor) {
        // Font and colour are set on every call because the Graphics is shared.
        graphics.setFont(font(index));
        graphics.setColor(colours[index]);
        graphics.drawString(text, x, y, anchor);
    }

    public static int lineHeight(int index) {
        return font(index).getHeight();
    }

    public static int getStringWidth(int index, String s) {
        return font(index).stringWidth(s);
    }

    public static int getCharWidth(int index, char c) {
        return font(index).charWidth(c);
    }
}
