/*
 * Builds and runs a scrolling list screen for a MIDP canvas. Rows sit in a Vector, a window of
 * rows starting at firstVisible is sized to the usable height, and one row holds the focus. Text
 * passed to append or appendItem is split at separators and word-wrapped by wrapText into one-line
 * rows. Once items are added, reflow sizes the window and picks the first focus. handleKey then
 * moves the focus, cycles option values, and either hands chosen items to the listener or switches
 * the shared display to another Menu, while refreshLabels keeps the two corner captions and icons
 * in step with the focus.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu implements Runnable {
    /**
     * Shared by every Menu: run keeps looping only while this is non-null, and paint sets it to
     * null.
     */
    public static Thread thread;
    /**
     * Receives handleCommand for each item chosen in handleKey; when null, commands still switch
     * screens or play the tone but reach no handler.
     */
    public MainCanvas listener;

    /**
     * Static canvas shared by all menus; handleKey and run call repaint on it and paint reads its
     * width and height, so it must be set before any of them runs.
     */
    public static MainCanvas display;

    private boolean running = false;

    /**
     * titleItem is chosen by keys -6, -5, -10 and 5 when the focused row does not take the key,
     * commandItem by -7; they supply the left and right corner captions.
     */
    public Item titleItem;
    public Item commandItem;
    /**
     * Caption text and icons derived by refreshLabels; paint draws a caption's image when one is
     * set, otherwise its text.
     */
    private String titleText;
    private String commandText;
    private Image titleImage;
    private Image commandImage;

    /**
     * Passed unchanged to decorateItem and Item.paint for every drawn row.
     */
    public int itemSpacing = 20;

    /**
     * Offsets applied by paint before the rows are drawn; marginY is also taken off the height in
     * computeVisibleCount. The constructor resets marginX to 3.
     */
    public int marginX = 0;
    public int marginY = 4;

    /**
     * Rows in display order; focusIndex and firstVisible are indices into this vector.
     */
    final Vector items = new Vector();

    /**
     * focusIndex is -1 until a row is found, and focusItem is only reassigned when a valid index
     * exists.
     */
    private Item focusItem;
    private int focusIndex = -1;

    /**
     * Rows firstVisible through firstVisible + visibleCount - 1 are drawn; visibleCount stays -1
     * until computeVisibleCount first runs.
     */
    private int firstVisible;
    private int visibleCount = -1;

    public final int width;
    /**
     * Height left for the list after the constructor removes the header; corner icons are placed
     * so their bottom edge sits on this value.
     */
    public int height;
    /**
     * The default of -1 adds 1 px of usable height under the rule in computeVisibleCount.
     */
    public int heightOverride = -1;

    /**
     * Image index of the header drawn centred at the top; -1 means no header.
     */
    private int leftIconIndex = -1;
    private int rightIconIndex = -1;

    /**
     * Bit 256 turns off wrap-around in moveFocus, so the focus stops at the first and last rows
     * instead of jumping to the other end.
     */
    public int flags;

    public final int id;

    private int scrollState = 0;

    /**
     * Style given to the focused type 0 or 8 row during paint; every other row of those types gets
     * style 0.
     */
    private int focusedStyle = 1;

    public int state = 0;

    /**
     * Takes off the header image height and an 18 px gap only when a header index is given,
     * matching the translations paint makes. Example: height 320 with a 40 px image leaves 262.
     */
    public Menu(int width, int height, int leftIcon, int extra, int id) {
        this.id = id;
        this.width = width;
        this.height = height;
        if (leftIcon >= 0) {
            this.leftIconIndex = leftIcon;
            this.height -= GMIDlet.getImageHeight(leftIcon);
        }
        if (leftIcon >= 0) {
            this.height -= 18;
        }
        marginX = 3;
    }

    /**
     * The value goes into the item's command field, replacing any earlier one, before the item is
     * added.
     */
    public final void addItemWithValue(Item item, int value) {
        item.command = value;
        addItem(item);
    }

    /**
     * Neither the focus nor visibleCount is recomputed here; reflow does that.
     */
    public final void addItem(Item item) {
        items.addElement(item);
        item.owner = this;
    }

    /**
     * Type 2 text becomes rows: each segment ends at the next newline, or at the next ';' when no
     * newline follows, and is wrapped to width - 4 as type 1 rows with spacing 0. Example:
     * "Hi;there" gives rows "Hi" and "there". Returns the new item for other types and null for
     * type 2.
     */
    public final Item append(int type, Object data) {
        if (type == 2 && data != null) {
            if (data instanceof String) {
                String label = (String) data;
                int start = 0;
                int end = label.indexOf("\n");
                if (end < 0) {
                    end = label.indexOf(";");
                }
                if (end < 0) {
                    end = label.length();
                }
                // A label that begins with its separator is added whole as one unwrapped row.
                if (end == 0) {
                    items.addElement(new Item(1, null, label));
                } else {
                    // The loop needs start < end, so it stops at the first empty segment, such as
                    // two adjacent separators.
                    while (start < end) {
                        String substring = label.substring(start, end);
                        String[] lines = Menu.wrapText(substring, width - 4, 0);
                        for (int i = 0; i < lines.length; i++) {
                            Item item = new Item(1, null, lines[i]);
                            item.spacing = 0;
                            items.addElement(item);
                        }
                        start = end + 1;
                        end = label.indexOf("\n", start);
                        if (end < 0) {
                            end = label.indexOf(";", start);
                        }
                        if (end < 0) {
                            end = label.length();
                        }
                    }
                }
            } else {
                // A String[] is treated as several labels, each run through the type 2 path above.
                int len = ((String[]) data).length;
                for (int i = 0; i < len; ++i) {
                    append(2, ((String[]) data)[i]);
                }
            }
        } else {
            // Any other type, and type 2 with null data, becomes a single owned row of that type.
            final Item item = new Item(type, null, data);
            items.addElement(item);
            item.owner = this;
            return item;
        }
        return null;
    }

    /**
     * Like append but splits only on newlines, wraps to the full width and keeps the rows'
     * default spacing. A type 2 call may add both the data text and strings[indexes]; with
     * neither, an "Error!" row is added.
     */
    public final Item appendItem(int type, int indexes, Object data) {
        if (type == 2) {
            if (data != null) {
                if (data instanceof String) {
                    String label = (String) data;
                    int start = 0;
                    int end = label.indexOf("\n");
                    if (end < 0) {
                        end = label.length();
                    }
                    while (start < end) {
                        String substring = label.substring(start, end);
                        String[] lines = Menu.wrapText(substring, width, 0);
                        for (int i = 0; i < lines.length; i++) {
                            items.addElement(new Item(1, null, lines[i]));
                        }
                        start = end + 1;
                        end = label.indexOf("\n", start);
                        if (end < 0) {
                            end = label.length();
                        }
                    }
                } else {
                    int len = ((String[]) data).length;
                    for (int i = 0; i < len; ++i) {
                        appendItem(2, -1, ((String[]) data)[i]);
                    }
                }
            }
            // The string-table entry is split on newlines and wrapped the same way, after any rows
            // made from data.
            if (indexes >= 0) {
                String label = MainCanvas.strings[indexes];
                int start = 0;
                int end = label.indexOf("\n");
                if (end < 0) {
                    end = label.length();
                }
                while (start < end) {
                    String substring = label.substring(start, end);
                    String[] lines = Menu.wrapText(substring, width, 0);
                    for (int i = 0; i < lines.length; i++) {
                        items.addElement(new Item(1, null, lines[i]));
                    }
                    start = end + 1;
                    end = label.indexOf("\n", start);

                    if (end < 0) {
                        end = label.length();
                    }
                }
            } else if (data == null) {
                appendItem(2, -1, "Error!");
            }
        } else {
            Item item;
            // Only -1 selects the constructor without indexes; any other value, negatives
            // included, goes to the int constructor.
            if (indexes != -1) {
                item = new Item(type, indexes, data);
            } else {
                item = new Item(type, null, data);
            }
            items.addElement(item);
            item.owner = this;
            return item;
        }
        return null;
    }

    /**
     * Scrolls back to the top, recounts the window and focuses the first selectable row inside it.
     * Example: three rows fit and none is selectable, so the loop stops at 3 and the focus falls
     * back to row 2. With no rows the index ends at -1 and focusItem keeps its previous value.
     */
    public final void reflow() {
        firstVisible = 0;
        focusIndex = -1;
        computeVisibleCount();
        int limit = Math.min(visibleCount, items.size());

        while (++focusIndex < limit && !((Item) items.elementAt(focusIndex)).isSelectable()) {
        }

        if (focusIndex == limit) {
            focusIndex = limit - 1;
        }
        if (focusIndex >= 0) {
            focusItem = (Item) items.elementAt(focusIndex);
        }
        refreshLabels();
    }

    /**
     * Adds each row's height plus spacing from firstVisible on until the sum exceeds the usable
     * height, after one line of font 0 plus 4 px is held back. Example: 100 px usable and 20 px
     * rows without spacing fit 5 rows, since 100 is not more than 100. The count can be 0 when the
     * first row alone is too tall.
     */
    private void computeVisibleCount() {
        int heightUsed = 0;
        int itemCount = items.size();
        int avail = height - marginY;
        if (heightOverride > 0) {
            avail = heightOverride;
        }
        avail -= TextRenderer.lineHeight(0) + 4;
        // A negative heightOverride adds its magnitude back to the available height, while a
        // positive one replaces the height outright.
        if (heightOverride < 0) {
            avail -= heightOverride;
        }

        int i = firstVisible;
        do {
            if (i >= itemCount) {
                break;
            }
            Item item = (Item) items.elementAt(i);
            heightUsed += item.getHeight() + item.spacing;
            if (heightUsed > avail) {
                break;
            }
            ++i;
        } while (true);

        visibleCount = i - firstVisible;

    }

    /**
     * Steps to the next selectable row in the given direction, going at most one row past the
     * window, then scrolls one row at a time, recounting the window each step, until the focus is
     * inside it. If no selectable row comes first, the focus rests on that limit row even when it
     * is not selectable.
     */
    private void moveFocus(boolean up) {
        if (items.size() == 0) {
            return;
        }
        if (up) {
            int minIndex = Math.max(0, firstVisible - 1);
            // At the upper limit, unless flag 256 is set, the focus wraps to the last row and the
            // window is placed to end there using the current visibleCount.
            if (focusIndex == minIndex && (flags & 256) == 0) {
                focusIndex = items.size() - 1;
                focusItem = (Item) items.elementAt(focusIndex);
                firstVisible = items.size() - visibleCount;
                computeVisibleCount();
                refreshLabels();
                return;
            }

            while (focusIndex > minIndex) {
                --focusIndex;
                Item item = (Item) items.elementAt(focusIndex);
                if (item.isSelectable()) {
                    break;
                }
            }
            while (focusIndex < firstVisible) {
                --firstVisible;
                computeVisibleCount();
            }
        } else {
            // Down may reach the row just below the window. Example: firstVisible 0, visibleCount
            // 4 and 10 rows give maxIndex 4; landing on 4 advances firstVisible until row 4 is
            // inside the recounted window.
            int maxIndex = Math.min(items.size() - 1, firstVisible + visibleCount);
            // At the lower limit, unless flag 256 is set, the focus wraps to row 0 and the window
            // goes back to the top.
            if (focusIndex == maxIndex && (flags & 256) == 0) {
                focusIndex = 0;
                focusItem = (Item) items.elementAt(focusIndex);
                firstVisible = 0;
                computeVisibleCount();
                refreshLabels();
                return;
            }

            while (focusIndex < maxIndex) {
                ++focusIndex;
                Item item = (Item) items.elementAt(focusIndex);
                if (item.isSelectable()) {
                    break;
                }
            }
            while (focusIndex >= firstVisible + visibleCount) {
                ++firstVisible;
                computeVisibleCount();
            }
        }
        focusItem = (Item) items.elementAt(focusIndex);
        refreshLabels();
    }

    /**
     * Rebuilds both captions from scratch. A type 4 titleItem gives the left caption its own label
     * and image; otherwise a focused type 0 or 8 row picks a left caption from the string table.
     * Anything still unset falls back to textFor, and icons come from an item's iconIndex first,
     * then from iconFor on the caption text.
     */
    public final void refreshLabels() {
        titleText = null;
        commandText = null;
        titleImage = null;
        commandImage = null;
        if (focusItem != null) {
            if (titleItem != null && titleItem.type == 4) {
                titleText = MainCanvas.strings[titleItem.labelIndex];
                titleImage = (Image) titleItem.data;
            } else if (focusItem.type == 0) {
                // Reads as (data is neither String nor Item and indexes is null) or labelIndex is
                // not -1, since && binds tighter than ||; that case takes entry 16 and the rest
                // take entry 15.
                if (!(focusItem.data instanceof String) && !(focusItem.data instanceof Item) && focusItem.indexes == null
                        || focusItem.labelIndex != -1) {
                    titleText = MainCanvas.strings[16];
                } else {
                    titleText = MainCanvas.strings[15];
                }
            } else if (focusItem.type == 8) {
                titleText = MainCanvas.strings[15];
            }
        }
        if (titleText == null) {
            titleText = textFor(titleItem);
        }
        // commandText was cleared above and nothing sets it in between, so it always comes from
        // commandItem.
        if (commandText == null) {
            commandText = textFor(commandItem);
        }
        if (titleItem != null && titleItem.iconIndex >= 0) {
            titleImage = GMIDlet.images[titleItem.iconIndex];
        }
        if (commandItem != null && commandItem.iconIndex >= 0) {
            commandImage = GMIDlet.images[commandItem.iconIndex];
        }
        if (titleImage == null) {
            titleImage = iconFor(titleText);
        }
        if (commandImage == null) {
            commandImage = iconFor(commandText);
        }
    }

    /**
     * Matches by string content against fixed string-table entries, so any caption equal to one of
     * them gets that icon whatever its source; entries 15, 23 and 6 share image 24. Null or
     * unmatched text gives null.
     */
    private static Image iconFor(String text) {
        if (text != null) {
            if (text.equals(MainCanvas.strings[15])
                    || text.equals(MainCanvas.strings[23])
                    || text.equals(MainCanvas.strings[6])) {
                return GMIDlet.images[24];
            }
            if (text.equals(MainCanvas.strings[16])) {
                return GMIDlet.images[23];
            }
            if (text.equals(MainCanvas.strings[14])) {
                return GMIDlet.images[21];
            }
            if (text.equals(MainCanvas.strings[24])) {
                return GMIDlet.images[22];
            }
        }
        return null;
    }

    /**
     * Type 0 uses String data directly, else the entry named by indexes[0]; type 3 always uses
     * indexes[0]. Other types and a null item give null, leaving that caption empty.
     */
    private static String textFor(Item item) {
        if (item != null) {
            if (item.type == 0) {
                if (item.data instanceof String) {
                    return (String) item.data;
                }
                return MainCanvas.strings[item.indexes[0]];
            }
            if (item.type == 3) {
                return MainCanvas.strings[item.indexes[0]];
            }
        }
        return null;
    }

    /**
     * The focused row gets the first chance at a key; keys it does not take fall through to
     * titleItem or commandItem. The chosen item goes to the listener, then a type 3 item makes its
     * data, a Menu, the current screen, while any other item plays tone 102.
     */
    public final void handleKey(int key) {
        Item command = null;

        // -2 / '8': down, -1 / '2': up, -3 / '4': left, -4 / '6': right
        if (key != -2 && key != Canvas.KEY_NUM8) {
            if (key != -1 && key != Canvas.KEY_NUM2) {
                // On a focused type 0 or 8 row these keys choose that row; for an option row they
                // also cycle optionIndex, backwards on -3 and 4, forwards on the rest.
                if (focusItem != null && (focusItem.type == 0 || focusItem.type == 8)) {
                    if (key == -3 || key == -4 || key == -10 || key == -6 || key == -5
                            || key == Canvas.KEY_NUM5 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
                        command = focusItem;
                        if (focusItem.data instanceof Object[] && focusItem.type == 0) {
                            if (key != -3 && key != Canvas.KEY_NUM4) {
                                ++focusItem.optionIndex;
                                // Wraps around: with 3 options, index 2 moves on to 0, and going
                                // back 0 moves to 2.
                                if (focusItem.optionIndex == ((Object[]) focusItem.data).length) {
                                    focusItem.optionIndex = 0;
                                }
                            } else {
                                --focusItem.optionIndex;
                                if (focusItem.optionIndex < 0) {
                                    focusItem.optionIndex = ((Object[]) focusItem.data).length - 1;
                                }
                            }
                        } else if (focusItem.indexes != null && focusItem.indexes.length > 1 && focusItem.type == 0) {
                            // The same cycling runs over the indexes array when it has more than
                            // one entry.
                            if (key != -3 && key != Canvas.KEY_NUM4) {
                                ++focusItem.optionIndex;
                                if (focusItem.optionIndex >= focusItem.indexes.length) {
                                    focusItem.optionIndex = 0;
                                }
                            } else {
                                --focusItem.optionIndex;
                                if (focusItem.optionIndex < 0) {
                                    focusItem.optionIndex = focusItem.indexes.length - 1;
                                }
                            }
                        } else if (key == -3 || key == -4 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
                            // Left and right on a row without options choose nothing, so only -6,
                            // -5, -10 and 5 choose it.
                            command = null;
                        }
                    }
                    // Repaints whenever the focus is a type 0 or 8 row, whether or not the key was
                    // used.
                    display.repaint();
                }
            } else {
                moveFocus(true);
                display.repaint();
            }
        } else {
            moveFocus(false);
            display.repaint();
        }

        if (command == null) {
            // Only reached when the focused row did not claim the key, so an option row takes
            // these keys ahead of titleItem.
            if ((key == -6 || key == -5 || key == -10 || key == Canvas.KEY_NUM5) && titleItem != null) {
                command = titleItem;
            }
        }
        if (command == null) {
            if (key == -7 && commandItem != null) {
                command = commandItem;
            }
        }
        // Screen-switching items notify the listener before display.setScreen, and command is
        // cleared so no tone plays.
        if (command != null && command.type == 3) {
            if (listener != null) {
                listener.handleCommand(command, this);
            }
            display.setScreen((Menu) command.data);
            command = null;
        }
        if (command != null) {
            if (listener != null) {
                listener.handleCommand(command, this);
            }
            Navigator.playTone(102);
        }
    }

    public final void paint(Graphics g) {
        // Clearing the shared thread field ends the run loop at its next check.
        thread = null;
        if (leftIconIndex >= 0) {
            // Subtracting the x translation turns the display midpoint into canvas coordinates,
            // and anchor 17 is HCENTER | TOP, so the header is centred on the display.
            GMIDlet.drawImage(leftIconIndex, -g.getTranslateX() + (display.getWidth() >> 1), 18, 17);

            g.translate(0, GMIDlet.getImageHeight(leftIconIndex));
        }
        if (rightIconIndex >= 0) {
            g.setColor(0xff5900);
            TextRenderer.drawText(0, MainCanvas.strings[rightIconIndex], width >> 1, 22, 17);
            g.translate(0, TextRenderer.lineHeight(0));
        }
        if (leftIconIndex >= 0 || rightIconIndex >= 0) {
            // The extra 18 px matches the gap the constructor removed from height.
            g.translate(0, 18);
        }
        if (titleText != null || commandText != null) {
            // Corner positions 1 px in from each screen edge, whatever x translation is in effect.
            int leftX = -g.getTranslateX() + 1;
            int rightX = -g.getTranslateX() + MainCanvas.width - 1;
            if (titleImage != null) {
                // Anchors 20 and 24 are TOP | LEFT and TOP | RIGHT, and y is height minus the
                // image height, so each icon's bottom sits on height.
                g.drawImage(titleImage, leftX, height - titleImage.getHeight(), 20);
            } else if (titleText != null) {
                TextRenderer.drawText(0, titleText, leftX, height, 36);
            }
            if (commandImage != null) {
                g.drawImage(commandImage, rightX, height - commandImage.getHeight(), 24);
            } else if (commandText != null) {
                TextRenderer.drawText(0, commandText, rightX, height, 40);
            }
        }

        final int center = width >> 1;
        final boolean hasMore = firstVisible + visibleCount < items.size();
        final boolean hasPrevious = firstVisible > 0;

        // scroll arrows: frames of image 9
        if (hasMore || hasPrevious) {
            // Frame 1 is drawn when rows follow the window and frame 0 when rows precede it.
            // Example: a 20 px wide image gives midWidth 10; with both arrows they go at center -
            // 10 and center, and a lone arrow at center - 5.
            Image img = GMIDlet.images[9];
            int midWidth = img.getWidth() >> 1;
            int imgHeight = img.getHeight();

            int arrowY = height - imgHeight - 2;
            if (hasMore) {
                int x = center;
                if (hasPrevious) {
                    x += -midWidth;
                } else {
                    x += -(midWidth >> 1);
                }
                GMIDlet.drawFrame(9, x, arrowY, 2, 1, 1, 0);
            }
            if (hasPrevious) {
                int x2 = center;
                if (hasMore) {
                    x2 += 0;
                } else {
                    x2 += -(midWidth >> 1);
                }
                GMIDlet.drawFrame(9, x2, arrowY, 2, 1, 0, 0);
            }
        }

        g.translate(marginX, marginY);

        int drawW = display.getWidth();
        int drawH = display.getHeight();

        int remaining = visibleCount;
        int i = firstVisible;
        do {
            if (i >= items.size()) {
                break;
            }
            Item item = (Item) items.elementAt(i);
            // Only a type 0 or 8 row is drawn as focused, matching the rows handleKey lets a key
            // choose.
            boolean focused = focusItem != null && item == focusItem && (focusItem.type == 0 || focusItem.type == 8);

            if (item.type == 0 || item.type == 8) {
                if (i == focusIndex) {
                    item.style = focusedStyle;
                } else {
                    item.style = 0;
                }
            }
            // Resets the clip to the whole display before each row, so a clip left by one row's
            // painting does not cut off the next.
            g.setClip(-g.getTranslateX(), -g.getTranslateY(), drawW, drawH);
            MainCanvas.instance.decorateItem(g, itemSpacing, this, item, focused);
            item.paint(g, itemSpacing);
            --remaining;
            if (remaining == 0) {
                break;
            }
            ++i;
        } while (true);
    }

    /**
     * Characters that end a word in wrapText; each stays attached to the word before it, so lines
     * can break after punctuation as well as spaces.
     */
    private static char[] separators = {'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'};

    /**
     * Words are taken one at a time, up to and including the next separator, and added to the
     * current line while they fit maxWidth in font 0. A full line is moved to txt with a '\n', and
     * the lines come back trimmed. Example with 5 px letters, a 3 px space and maxWidth 20: "aa "
     * fills 13 px, "bb" would reach 23, so the result is {"aa", "bb"}.
     */
    public static String[] wrapText(String text, int maxWidth, int mode) {

        try {
            // For Greek text '?' becomes ';', the Greek question mark; the try ignores any failure
            // of the language lookup.
            if (("el".equals(MainCanvas.languages[MainCanvas.languageIndex]))) {
                text = text.replace('?', ';');
            }
        } catch (Exception e) {
        }

        // A '|' in the input acts as a forced line break.
        String rest = text.replace('|', '\n');

        int lineWidth = 0;
        int lineCount = 0;

        String line = "";

        String txt = "";

        int wordEnd;

        String s;
        int wordWidth;
        int trailingSpaceWidth;

        int i;
        while (rest != null && rest.length() > 0) {
            // wordEnd becomes the earliest separator of any kind, or the end of the text.
            wordEnd = rest.length();
            for (int j = 0; j < separators.length; j++) {
                int k = rest.indexOf(separators[j]);
                if (k < wordEnd && k != -1) {
                    wordEnd = k;
                }
            }

            if (wordEnd == rest.length()) {
                s = rest.substring(0, wordEnd);
                rest = "";
            } else {
                s = rest.substring(0, wordEnd + 1);
                rest = rest.substring(wordEnd + 1, rest.length());
            }


            // Longer words are measured trimmed, and a trailing space is counted separately
            // through trailingSpaceWidth; one-character words are measured untrimmed.
            if (s.length() <= 1) {
                wordWidth = TextRenderer.getStringWidth(0, s);
            } else {
                wordWidth = TextRenderer.getStringWidth(0, s.trim());
            }

            trailingSpaceWidth = 0;


            if (s.trim().length() != s.length()) {
                trailingSpaceWidth = TextRenderer.getStringWidth(0, " ");
            }

            // A line that already holds a newline is never extended, so the next word starts a new
            // line.
            if (lineWidth + wordWidth + trailingSpaceWidth < maxWidth - 1 && line.indexOf('\n') == -1) {
                line = line + s;
                lineWidth += wordWidth + trailingSpaceWidth;
            } else {
                i = 0;
                if (wordWidth > maxWidth) {
                    // the word alone is wider than a line: split it by characters
                    while (true) {
                        if (i >= s.length()) {
                            break;
                        }
                        // Counts the characters that still fit on the current line; at the first
                        // that does not, the leading characters go onto that line and the rest is
                        // kept as the next word.
                        if (lineWidth + TextRenderer.getCharWidth(0, s.charAt(i)) < maxWidth) {
                            lineWidth += TextRenderer.getCharWidth(0, s.charAt(i));
                            i++;
                            continue;
                        }
                        if (i > 1) {
                            line = line + s.substring(0, i - 1);
                            s = s.substring(i - 1, s.length());
                            wordWidth = TextRenderer.getStringWidth(0, s.trim());
                        }
                        // If the rest now fits it starts the next line; otherwise the line is
                        // flushed and splitting repeats on an empty line.
                        if (wordWidth < maxWidth) {
                            if (line.indexOf('\n') == 0) {
                                ++lineCount;
                            }
                            txt = txt + line;
                            if (line.indexOf('\n') == -1 || line.indexOf('\n') == 0) {
                                txt += '\n';
                            }
                            line = s;
                            lineWidth = wordWidth + trailingSpaceWidth;
                            ++lineCount;
                            break;
                        }
                        if (line.indexOf('\n') == 0) {
                            ++lineCount;
                        }
                        txt = txt + line;
                        if (line.indexOf("\n") == -1 || line.indexOf('\n') == 0) {
                            txt += '\n';
                        }
                        line = "";
                        ++lineCount;
                        lineWidth = 0;
                        i = 0;
                    }
                } else {
                    // Flushes the current line; no '\n' is added when the line already has one or
                    // the new word starts with one, so a forced break is not doubled.
                    if (line.length() > 0) {
                        txt = txt + line;
                        if (line.indexOf('\n') == -1) {
                            if (s.indexOf('\n') != 0) {
                                txt += '\n';
                            }
                        }
                        if (s.indexOf('\n') != 0 || rest.indexOf('\n') == 0 && s.indexOf('\n') == 0 || line.indexOf('\n') != -1) {
                            ++lineCount;
                        }
                    }
                    line = s;
                    lineWidth = wordWidth + trailingSpaceWidth;
                }
            }
            // After the last word, the line still being built is added to txt.
            if (!(rest.length() != 0 || s.length() <= 0)) {
                txt = txt + line;
            }
        }
        // One slot per counted line plus one; txt is then cut at each '\n' and each piece is
        // trimmed into the next slot.
        String[] arr = new String[lineCount + 1];

        int k = 0;
        for (int n = 0; k != -1 && n < arr.length; n++) {
            if ((k = txt.indexOf("\n")) == -1) {
                s = txt.substring(0, txt.length());
            } else {
                s = txt.substring(0, k);
            }
            arr[n] = s.trim();
            if (k >= txt.length() || k == -1) {
                break;
            }
            txt = txt.substring(k + 1, txt.length());
        }
        return arr;
    }


    /**
     * Requests a repaint every 100 ms while the shared thread field is set; the check after the
     * sleep skips the repaint if the field was cleared in the meantime.
     */
    public final void run() {
        while (thread != null) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {
            }
            if (thread == null) {
                break;
            }
            display.repaint();
        }
    }
}
