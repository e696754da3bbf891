import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game: a level of stageCount maps of gridSize by gridSize cells. The player walks from the
 * start cell while an arrow key is held, collects A and B things, loses one of three shields on a
 * hazard and leaves each map by its exit; the last exit wins. The resource "/m" + level holds the
 * game mode, the target time in frames and the maps, a byte a cell.
 */
public final class GameEngine {
    static final int FLOOR = 0;
    static final int WALL = 1;
    static final int THING_A = 2;
    static final int THING_B = 3;
    static final int HAZARD = 4;
    static final int EXIT = 5;
    /**
     * Indexed by the cell byte, so every map byte must be 0 to 5.
     */
    private static final int[] CELL_COLOURS = {0xffffff, 0x12004d, 0x3d8b2b, 0xd9a400, 0xee6a00, 0x4a8fd9};

    public static int gridSize;
    public static int startColumn;
    public static int startRow;
    /**
     * Frames of 70 ms a level may take.
     */
    public static int timeLimit;
    public static int stageCount;
    public static boolean isRetry;
    public static boolean started;
    public static Graphics graphics;

    // The figures of the last level, read by the result screens.
    public static int gameMode;
    public static int elapsedTime;
    public static int targetTime;
    public static int doneA;
    public static int totalA;
    public static int doneB;
    public static int totalB;
    /**
     * Shields left, 3 at the start.
     */
    public static int shields;
    public static int pointsGained;
    /**
     * The game mode of a won level, 0 for a lost one.
     */
    public static int result;
    /**
     * True when the level's win opened the bonus levels.
     */
    public static boolean bonusOpened;

    private static int heldKey;
    /**
     * The last key pressed, so that a tap moves one cell even when released within the frame.
     */
    private static int tappedKey;

    private final AppCanvas canvas;
    private byte[][] maps;
    private int stage;
    private int column;
    private int row;
    private boolean finished;
    private boolean intro;
    private long frameStart;

    public GameEngine(AppCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Frees the menus' images, reads the level, leaves the intro screen up for a moment and hands
     * the canvas over to the game.
     */
    public void startLevel(int levelId) {
        AppCanvas.releaseMenuImages();
        // These figures feed the result screens, so a retry must start them from zero.
        doneA = doneB = totalA = totalB = elapsedTime = pointsGained = result = 0;
        shields = 3;
        stage = 0;
        bonusOpened = false;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/m" + levelId));
            gameMode = in.readByte();
            targetTime = in.readShort();
            // stageCount and gridSize must be set before this point. Each map is read as gridSize
            // * gridSize bytes in stage order.
            maps = new byte[stageCount][gridSize * gridSize];
            for (int s = 0; s < stageCount; s++) {
                in.readFully(maps[s]);
                // Totals are counted at load, because collected cells later turn to floor.
                for (int i = 0; i < maps[s].length; i++) {
                    totalA += maps[s][i] == THING_A ? 1 : 0;
                    totalB += maps[s][i] == THING_B ? 1 : 0;
                }
            }
            in.close();
        } catch (Exception e) {
            // a level that cannot be read ends at once, unwon
            maps = null;
            // The next isFinished call then returns true at once.
            finished = true;
        }
        column = startColumn;
        row = startRow;
        // The intro shows only on a first try of a regular level, below 26.
        intro = !isRetry && levelId < 26;
        // Twenty repaints 70 ms apart keep the intro screen up for about 1.4 s.
        for (int i = 0; i < 20; i++) {
            canvas.flushRepaint();
            sleep(70);
        }
        canvas.setScreen(null);
    }

    public void start() {
        frameStart = System.currentTimeMillis();
    }

    public void pause() {
        onShow();
    }

    public static void onShow() {
        // Clearing both keys keeps a key pressed before a pause or a screen change from walking on
        // afterwards.
        heldKey = tappedKey = 0;
    }

    /**
     * Ends the level unwon.
     */
    public void stop() {
        finished = true;
    }

    public void dispose() {
        maps = null;
    }

    /**
     * One frame: a step of the game, a repaint and the wait to the next 70 ms. True once the level
     * has ended.
     */
    public boolean isFinished() {
        // During the intro the clock does not run and the player does not move.
        if (!intro && !finished) {
            step();
        }
        canvas.flushRepaint();
        // Sleeps what is left of the 70 ms frame. If the frame took 30 ms it sleeps 40; an overrun
        // does not sleep.
        sleep(70 - (System.currentTimeMillis() - frameStart));
        frameStart = System.currentTimeMillis();
        return finished;
    }

    private void step() {
        // elapsedTime counts frames. The level is lost on the frame it reaches timeLimit, before
        // any move.
        if (++elapsedTime >= timeLimit) {
            end(false);
            return;
        }
        int c = column;
        int r = row;
        // A held key beats a tap. Clearing tappedKey makes a tap move exactly one cell.
        int key = heldKey != 0 ? heldKey : tappedKey;
        tappedKey = 0;
        switch (key) {
            // The negative codes and the number keys 2, 8, 4 and 6 steer alike.
            case -1:
            case Canvas.KEY_NUM2:
                r--;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                r++;
                break;
            case -3:
            case Canvas.KEY_NUM4:
                c--;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                c++;
                break;
            default:
                return;
        }
        // Moves off the grid or into a wall are ignored.
        if (c < 0 || r < 0 || c >= gridSize || r >= gridSize) {
            return;
        }
        byte[] map = maps[stage];
        int cell = map[r * gridSize + c];
        if (cell == WALL) {
            return;
        }
        // The player moves before the cell takes effect. A hazard or an exit then puts the player
        // back on the start cell.
        column = c;
        row = r;
        if (cell == THING_A || cell == THING_B) {
            if (cell == THING_A) {
                doneA++;
            } else {
                doneB++;
            }
            // The thing is cleared in the loaded map so it counts only once.
            map[r * gridSize + c] = FLOOR;
        } else if (cell == HAZARD) {
            // The last shield ends the level, but the position is still reset.
            if (--shields == 0) {
                end(false);
            }
            column = startColumn;
            row = startRow;
        } else if (cell == EXIT) {
            if (++stage == stageCount) {
                // Stepping stage back keeps maps[stage] in range for paint after the last exit.
                stage--;
                end(true);
            }
            column = startColumn;
            row = startRow;
        }
    }

    /**
     * A won level is recorded and unlocks the next; a regular one won with all its B things also
     * opens the bonus levels.
     */
    private void end(boolean won) {
        finished = true;
        // Clears the keys so the next screen does not inherit them.
        onShow();
        if (won) {
            result = gameMode;
            // With 3 A, 2 B and 2 shields left this gives 10 * 5 + 5 * 2 = 60.
            pointsGained = 10 * (doneA + doneB) + 5 * shields;
            AppCanvas.recordScore();
            // A regular level passes its own number; a bonus level passes the next bonus's number.
            AppCanvas.unlockLevel(AppCanvas.levelIndex + (AppCanvas.levelIndex < 26 ? 1 : 2));
            // Only a regular level with at least one B thing, all of them collected, tries to open
            // the bonus levels.
            if (AppCanvas.levelIndex < 26 && totalB > 0 && doneB == totalB) {
                bonusOpened = AppCanvas.unlockLevel(27);
            }
        }
    }

    public void handleKey(int key) {
        if (intro) {
            // The first key only closes the intro and does not move the player.
            intro = false;
            return;
        }
        // heldKey keeps walking while the key is down. tappedKey keeps a press released within the
        // same frame.
        heldKey = tappedKey = key;
    }

    public void keyReleased(int key) {
        // Releasing some other key leaves the held key walking.
        if (key == heldKey) {
            heldKey = 0;
        }
    }

    /**
     * "12*" wins the level at once.
     */
    public void handleCode(String code) {
        if (code.equals("12*") && !finished) {
            end(true);
        }
    }

    /**
     * The cells, the player, a line with the time left, the counts and the shields, and until the
     * first key the level's page text.
     */
    public void paint() {
        Graphics g = graphics;
        int w = MainCanvas.width;
        int line = TextRenderer.lineHeight(0);
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, MainCanvas.height);
        if (maps == null) {
            return;
        }
        // The square grid fits both the width and the height below the status line. On 176 by 208
        // with a 12-pixel line and grid 8, min(176, 196) / 8 = 22.
        int cell = Math.min(w, MainCanvas.height - line) / gridSize;
        int left = (w - cell * gridSize) >> 1;
        byte[] map = maps[stage];
        for (int i = 0; i < map.length; i++) {
            g.setColor(CELL_COLOURS[map[i]]);
            g.fillRect(left + i % gridSize * cell, line + i / gridSize * cell, cell, cell);
        }
        g.setColor(0xff5900);
        g.fillArc(left + column * cell, line + row * cell, cell, cell, 0, 360);
        // Frames left times 70 ms: 100 frames shows 7s. Shields 0 to 3 pick strings 42 to 45.
        TextRenderer.drawText(0, (timeLimit - elapsedTime) * 70 / 1000 + "s  A " + doneA + "/" + totalA + "  B " + doneB
                + "/" + totalB + "  " + MainCanvas.strings[42 + shields], 2, 0, Graphics.TOP | Graphics.LEFT);
        if (intro) {
            int lines = MainCanvas.pageTexts[AppCanvas.levelIndex].length;
            g.setColor(0xffffff);
            g.fillRect(4, 40, w - 8, (lines + 1) * line);
            g.setColor(0xff5900);
            // drawRect covers one pixel more than its width, so w - 9 matches the fill's w - 8.
            g.drawRect(4, 40, w - 9, (lines + 1) * line);
            for (int i = 0; i < lines; i++) {
                TextRenderer.drawText(0, AppCanvas.getPageText(AppCanvas.levelIndex, i), w >> 1, 40 + line / 2 + i * line,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Screen 9's completed count: a bar of segments at x, y, lit up to value, in alternating lit and
     * unlit colours between a shine and a shadow line, with the count written on it in font.
     */
    public static void drawBanner(int x, int value, int y, int height, int segments, int width, int frame, int litA,
            int litB, int unlitA, int unlitB, int shine, int shadow, int font) {
        Graphics g = graphics;
        // Segment width rounds down, so the bar may be narrower than width. Width 100 with 7
        // segments gives 14-pixel segments and a 98-pixel bar.
        int seg = width / segments;
        int barWidth = seg * segments;
        g.setColor(frame);
        // The frame sits one pixel outside the segments on every side.
        g.drawRect(x - 1, y - 1, barWidth + 1, height + 1);
        for (int i = 0; i < segments; i++) {
            if (i < value) {
                g.setColor((i & 1) == 0 ? litA : litB);
            } else {
                g.setColor((i & 1) == 0 ? unlitA : unlitB);
            }
            g.fillRect(x + i * seg, y, seg, height);
        }
        g.setColor(shine);
        g.drawLine(x, y, x + barWidth - 1, y);
        g.setColor(shadow);
        g.drawLine(x, y + height - 1, x + barWidth - 1, y + height - 1);
        TextRenderer.drawText(font, Integer.toString(value), x + (barWidth >> 1), y + ((height - TextRenderer.lineHeight(font)) >> 1),
                Graphics.TOP | Graphics.HCENTER);
    }

    private static void sleep(long ms) {
        // Zero or negative waits are skipped.
        if (ms > 0) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
            }
        }
    }
}
