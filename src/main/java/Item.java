import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One row of a Menu. Types: 0 an entry that can be chosen (a String, an Image, or strings from
 * indexes, cycled with left/right when there are several), 1 a text row, 2 text that Menu wraps
 * into rows, 3 a back command whose data is the Menu to return to, 4 an image, 8 an entry.
 */
public final class Item {
    public int type;
    public Object data;
    public int[] indexes;
    /**
     * The caption string shown before the chosen option, or -1.
     */
    public int labelIndex = -1;
    public int command;
    /**
     * Pixels left free above the row.
     */
    public int spacing = 2;
    public int optionIndex;
    public boolean enabled = true;
    public Menu owner;
    /**
     * 1 while the row has the focus.
     */
    public int style;
    /**
     * The width the row takes; 0 measures its content.
     */
    public int itemWidth;
    public int iconIndex = -1;
    /**
     * The font the row is drawn in.
     */
    public int mode;

    private String label;
    private int width;

    public Item(int type, int label) {
        this(type, label, null);
    }

    public Item(int type, int label, Object data) {
        // A negative label gives no indexes, so the row has no text unless data is a String.
        this(type, label >= 0 ? new int[]{label} : null, data);
    }

    public Item(int type, int[] options, Object data) {
        this.type = type;
        this.indexes = options;
        this.data = data;
    }

    public boolean isSelectable() {
        return enabled;
    }

    /**
     * Owned rows are their Menu's itemSpacing high, other rows a font line; an image may be taller.
     */
    public int getHeight() {
        return heightFor(owner != null ? owner.itemSpacing : TextRenderer.lineHeight(mode));
    }

    private int heightFor(int rowHeight) {
        if (data instanceof Image) {
            return Math.max(rowHeight, ((Image) data).getHeight());
        }
        return rowHeight;
    }

    /**
     * Takes the row's current text and width.
     */
    public void layout() {
        label = null;
        if (data instanceof String) {
            label = (String) data;
        } else if (indexes != null && !(data instanceof Image)) {
            // optionIndex must stay within indexes.
            label = MainCanvas.strings[indexes[optionIndex]];
            if (labelIndex >= 0) {
                label = MainCanvas.strings[labelIndex] + ": " + label;
            }
        }
        // A fixed itemWidth overrides the measured width.
        width = itemWidth;
        if (width == 0) {
            if (data instanceof Image) {
                width = ((Image) data).getWidth();
            } else if (label != null) {
                width = TextRenderer.getStringWidth(mode, label);
            }
        }
    }

    /**
     * Draws the row at the origin, centred when the origin is near the middle of the screen, then
     * moves the origin down past it.
     */
    public void paint(Graphics g, int itemSpacing) {
        layout();
        g.translate(0, spacing);
        // Owned rows take the spacing passed in, not the owner's field.
        int h = owner != null ? heightFor(itemSpacing) : getHeight();
        // An origin more than a quarter of the screen in is taken as the row's centre.
        boolean centred = g.getTranslateX() > MainCanvas.width / 4;
        int x = centred ? -(width >> 1) : 0;
        if (style == 1) {
            g.setColor(0xff5900);
            // The highlight reaches 2 pixels past the content on each side.
            g.fillRect(x - 2, 0, width + 4, h);
        }
        if (data instanceof Image) {
            g.drawImage((Image) data, x, (h - ((Image) data).getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        } else if (label != null) {
            // The focused row is always drawn in font 1.
            int font = style == 1 ? 1 : mode;
            TextRenderer.drawText(font, label, x, (h - TextRenderer.lineHeight(font)) >> 1, Graphics.TOP | Graphics.LEFT);
        }
        // Moving the origin down by spacing plus h lets the next row paint below this one.
        g.translate(0, h);
    }

    public void setSelected(int index) {
        optionIndex = index;
    }

    public int getSelected() {
        return optionIndex;
    }
}
