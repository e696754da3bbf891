/*
 * Drives a MIDP game canvas through a splash image, a loading state, menu screens and the running
 * game, and stores progress and scores in the record store "op". run() is a phase machine: phase 1
 * shows the canvas and restarts run() on a worker thread, phase 2 calls the onStart hook, phase 3
 * is the menu loop, phase 4 starts a level and phase 5 watches the engine. keyPressed runs on the
 * event thread and either forwards keys to the engine or leaves them in pendingKey, which the
 * worker loops read and clear. Menus call back into handleCommand, which swaps screens through
 * setScreen and changes the shared static header, strings and language fields. Strings, help pages
 * and language settings come from the "/lang" and "/text__<language>.txt" resources.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * run() serves both the caller of startGame and the worker thread it starts; the phase field tells
 * each call where to resume.
 */
public class MainCanvas extends Canvas implements Runnable {

    /**
     * paint draws the engine in STATE_RUNNING, the splash in STATE_SPLASH and only drawLoading in
     * STATE_LOADING; any other state, STATE_MENU included, draws currentScreen.
     */
    static final int STATE_SPLASH = -3;
    static final int STATE_LOADING = -1;
    static final int STATE_RUNNING = 1;
    static final int STATE_MENU = 2;

    /**
     * Set by the constructor; static methods such as loadLanguageText and loadStrings reach the
     * canvas through it, so the canvas must be built before they run.
     */
    public static MainCanvas instance = null;
    /**
     * While no engine exists, the menu loop calls Navigator.play(0) once this time has passed;
     * Long.MAX_VALUE means no call is pending.
     */
    private long deadline = Long.MAX_VALUE;
    public static GMIDlet midlet;
    public static Graphics graphics;
    public static GameEngine engine;
    private Display display;
    private Image splash;
    /**
     * Picks the resource "/br" + splashIndex and scales the splash timeout in splashTimedOut.
     */
    protected byte splashIndex;
    static int width;
    static int height;
    /**
     * Passed to Navigator.play when the player resumes from the pause menu (command 16).
     */
    public static int gameSound = 1;
    protected int state = STATE_SPLASH;
    /**
     * Phases 1 to 5 select a branch of run(); -1 ends its loop and destroys the MIDlet.
     */
    public int phase = 1;
    /**
     * Holds the three keys that follow '#'; it is emptied once three have arrived.
     */
    private StringBuffer keyBuffer = new StringBuffer(3);
    private boolean awaitingCode;
    private static Thread thread;
    /**
     * Written by keyPressed and read then zeroed by the worker loops; 0 means no key waits, and a
     * newer key replaces an unread one.
     */
    public int pendingKey;
    /**
     * hideNotify zeroes showTime and sets hideTime; waitForShow then blocks until showNotify gives
     * showTime a value again.
     */
    private long showTime;
    private long hideTime;
    /**
     * Only paint takes this lock here, and only for screens flagged 8192.
     */
    private final Object paintLock = new Object();
    /**
     * Used as a timed wait object that paces the menu loop and the wait for the canvas to be shown
     * again.
     */
    private final Object sleepLock = new Object();
    /**
     * Passed to Config.buildUrl by command 60.
     */
    static int pendingCode;
    /**
     * The level handed to engine.startLevel in phase 4.
     */
    static int levelId;
    Menu currentScreen;
    Menu mainMenu;
    private Menu pauseMenu;
    /**
     * Three bytes written at the start of the saved record; setHeaderByte reacts only to index 2,
     * which the sound toggle on screen 3 also shows as its selection.
     */
    private static byte[] header;
    /**
     * Filled per language by loadLanguageText and read by fixed index throughout the menus.
     */
    public static String[] strings;
    /**
     * The number of entries at the front of languages whose text resource could be opened.
     */
    private static byte languageCount;
    /**
     * -1 until a language is chosen; initLanguages chooses one from the device locale only while
     * it is negative.
     */
    public static byte languageIndex;
    public static String[] languages;
    /**
     * When null, the main menu gets no portal item.
     */
    private static String portalUrl;
    /**
     * scores and names are five-entry arrays created by loadRecord and written by writeRecord.
     */
    private static int[] scores;
    private static String[] names;
    /**
     * Created by createScreen(7) when AppCanvas.topSpriteIndex is not negative; drawn by
     * decorateItem.
     */
    private SoundPlayer pointerSprite = null;
    public static String[] helpText;
    public static String[][] pageTexts;
    /**
     * Set when "/lang" contains the key "demo".
     */
    static boolean demoMode;
    /**
     * Reset and filled by getDemoMessage; when null, screen 20 offers only a back command.
     */
    private static String demoUrl;
    static boolean ready;

    /**
     * languageIndex is set to -1 so initLanguages will pick a language; Config.startTime taken
     * here may later be replaced by loadRecord.
     */
    public MainCanvas(GMIDlet m) {
        midlet = m;
        display = Display.getDisplay(m);
        instance = this;
        Menu.display = this;
        languageIndex = -1;
        Config.startTime = System.currentTimeMillis();
    }

    /**
     * In phase 1, run() shows the canvas, starts the worker thread and returns, so the caller gets
     * control back at once.
     */
    public final void startGame() {
        run();
    }

    /**
     * The Graphics is published to several static fields before dispatch so that engine, text and
     * menu code draw into the same context.
     */
    public final void paint(Graphics g) {
        graphics = g;
        GMIDlet.graphics = g;
        TextRenderer.graphics = graphics;
        GameEngine.graphics = graphics;
        if (state == STATE_RUNNING) {
            engine.paint();
            return;
        }
        if (state == STATE_SPLASH) {
            drawSplash();
            return;
        }
        if (state == STATE_LOADING) {
            drawLoading();
            return;
        }
        if (currentScreen != null) {
            clearScreen();
            // Flag 8192 is set on the settings screen with a language choice; drawing is skipped
            // while strings is null, as loadLanguageText leaves it during a reload, or while the
            // first font is missing.
            if ((currentScreen.flags & 8192) != 0) {
                synchronized (paintLock) {
                    if (strings != null && TextRenderer.fonts[0] != null) {
                        currentScreen.paint(GMIDlet.graphics);
                    }
                }
            } else {
                currentScreen.paint(graphics);
            }
            // Hook for subclasses after a menu screen is drawn.
            afterDraw();
        }
    }

    protected void drawSplash() {
        int w = getWidth();
        int h = getHeight();
        // 16777215 is 0xFFFFFF, so the whole canvas is cleared to white before the image is
        // centred on it.
        graphics.setColor(16777215);
        graphics.setClip(0, 0, w, h);
        graphics.fillRect(0, 0, w, h);
        int x = w / 2;
        int y = h / 2;
        if (splash != null) {
            graphics.drawImage(splash, x, y, Graphics.VCENTER|Graphics.HCENTER);
        }
    }

    /**
     * Uses the width and height cached by run(), not the current canvas size.
     */
    protected void clearScreen() {
        GMIDlet.graphics.setColor(16777215);
        GMIDlet.graphics.fillRect(0, 0, width, height);
    }

    protected void afterDraw() {
    }

    /**
     * Only draws for menus flagged 65536, and only on the selected item. An odd side moves the
     * pointer half a screen to the left.
     */
    void decorateItem(Graphics g, int side, Menu menu, Item item, boolean selected) {
        if ((menu.flags & 65536) != 0 && selected) {
            int offset = 0;
            // Layout runs before item.spacing is read for the pointer's y position.
            item.layout();
            if ((side & 1) != 0) {
                offset = -(width >> 1);
            }
            if (pointerSprite != null) {
                // Example: on a 240-pixel screen with an odd side, offset is -120, so the sprite
                // goes to x -116 and y spacing + 12.
                pointerSprite.moveTo(offset + 4, item.spacing + 12);
                pointerSprite.draw();
            }
        }
    }

    protected void drawLoading() {
    }

    protected final void loadSplash() {
        try {
            // Any failure, such as a missing resource, is swallowed and leaves splash as it was,
            // so drawSplash shows only the white screen.
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/br" + splashIndex));
            splash = GMIDlet.readImage(stream, -1);
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only once in STATE_LOADING past the limit. The limit is (splashIndex + 1) *
     * 1500 ms after start: 1500 ms for the first splash. Past it, splashIndex becomes 1, which
     * already ends the splash and enters STATE_LOADING; loading then ends 3000 ms after start, but
     * moves to STATE_MENU only if mainMenu exists.
     */
    protected final boolean splashTimedOut(long start) {
        long elapsed = System.currentTimeMillis() - start;
        long limit = (splashIndex + 1) * 1500;
        if (state == STATE_SPLASH && elapsed > limit) {
            splashIndex++;
            if (splashIndex >= 1) {
                state = STATE_LOADING;
                splash = null;
            } else {
                loadSplash();
            }
            // Repaints at once so the new splash state shows without waiting for the next loop
            // pass.
            flushRepaint();
        } else if (state == STATE_LOADING && elapsed > limit) {
            if (mainMenu != null) {
                state = STATE_MENU;
            }
            return true;
        }
        return false;
    }

    protected void onStart() {
    }

    public void showNotify() {
        // A nonzero showTime releases the wait loop in waitForShow.
        showTime = System.currentTimeMillis();
        GameEngine.onShow();
    }

    public void hideNotify() {
        hideTime = System.currentTimeMillis();
        showTime = 0;
        // Cancelling the deadline keeps the menu loop from calling Navigator.play while the canvas
        // is hidden.
        deadline = Long.MAX_VALUE;
        Navigator.stop();
        if (engine != null) {
            engine.pause();
        }
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so each loop pass finishes its frame
     * before timing its sleep.
     */
    public final void flushRepaint() {
        this.repaint();
        this.serviceRepaints();
    }

    public final void run() {
        // Width and height are cached in statics for clearScreen and the screens built with them.
        width = getWidth();
        height = getHeight();
        while (phase != -1) {
            switch (phase) {
                case 1: // show the canvas and continue on a worker thread
                    // Phase 1 runs on the caller of startGame; the new thread re-enters run() in
                    // phase 2, and this call returns.
                    if (display.getCurrent() != this) {
                        display.setCurrent(this);
                    }
                    phase = 2;
                    thread = new Thread(this);
                    thread.start();
                    return;
                case 2: // one-time start hook
                    onStart();
                    phase = 3;
                    continue;
                case 3: // menu loop
                    while (phase == 3) {
                        // If the canvas was hidden, this blocks until it is shown again and may
                        // arm the deadline.
                        waitForShow();
                        long now = System.currentTimeMillis();
                        if (now > deadline) {
                            deadline = Long.MAX_VALUE;
                            if (engine == null) {
                                Navigator.play(0);
                            }
                        }
                        int key = pendingKey;
                        pendingKey = 0;
                        if (key != 0) {
                            if (currentScreen != null) {
                                // On screen 9, fire (-5) and the digits 4, 5 and 6
                                // (key codes 52–54) are ignored. Other keys still go to the
                                // screen.
                                if (currentScreen.id != 9
                                        || key != -5 && key != KEY_NUM5 && key != KEY_NUM4 && key != KEY_NUM6) {
                                    // A screen only ever sees keys queued through pendingKey,
                                    // since keyPressed forwards to the engine only in
                                    // STATE_RUNNING.
                                    currentScreen.handleKey(key);
                                }
                            }
                        }
                        flushRepaint();
                        long elapsed = System.currentTimeMillis() - now;
                        Thread.yield();
                        // Frames are paced to about 70 ms: if a pass took 20 ms, the wait is 50
                        // ms; a pass of 70 ms or more goes straight on.
                        if (elapsed < 70L) {
                            synchronized (sleepLock) {
                                try {
                                    sleepLock.wait(70L - elapsed);
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    }
                    continue;
                case 4: // startNewGame
                    GameEngine.started = true;
                    // started is set before startLevel so engine code sees the game as started
                    // while the level is set up.
                    engine.startLevel(levelId);
                    phase = 5;
                    continue;
                case 5: // gameLoop
                    while (phase == 5) {
                        boolean paused;
                        // waitForShow returns true when the canvas had been hidden; that, or a
                        // queued -6 soft key, opens the pause menu. Otherwise the loop checks the
                        // engine again.
                        if (!(paused = waitForShow()) && pendingKey != -6) {
                            if (engine.isFinished()) {
                                // The end screen is 75 when GameEngine.result is 8, otherwise 68;
                                // progress is saved while the engine still exists, then the engine
                                // is disposed and cleared.
                                Menu screen = createScreen(GameEngine.result == 8 ? 75 : 68, null);
                                saveProgress();
                                phase = 3;
                                setScreen(screen);
                                engine.dispose();
                                engine = null;
                                onInit();
                                break;
                            }
                            continue;
                        }
                        pendingKey = 0;
                        phase = 3;
                        engine.pause();
                        // The pause menu is reflowed before it becomes the current screen.
                        pauseMenu.reflow();
                        setScreen(pauseMenu);
                        // When the pause came from hiding the canvas, hideNotify has already
                        // called Navigator.stop.
                        if (!paused) {
                            Navigator.stop();
                        }
                        break;
                    }
                    continue;
                default:
                    continue;
            }
        }
        // Reached only when phase is -1.
        Navigator.stop();
        midlet.notifyDestroyed();
    }

    public void onInit() {
    }

    protected void handleCode(String code) {
    }

    public final void keyPressed(int key) {
        // On the first key press the time and a random id are recorded once; writeRecord saves
        // both.
        if (Config.firstKeyTime == 0) {
            Config.firstKeyTime = (int) System.currentTimeMillis();
            Config.randomId = Config.random(32);
        }
        // '#' starts a three-key code: "57*" wipes the saved data, "71*" and "93*" act as the soft keys
        if (awaitingCode) {
            // Keys are stored as chars, so '#', '7', '1', '*' gives the code "71*". The keys of a
            // code, and the '#' before it, still go on to the engine or queue below.
            keyBuffer.append((char) key);
            if (keyBuffer.length() == 3) {
                String code;
                if ((code = keyBuffer.toString()).equals("57*")) {
                    try {
                        RecordStore.deleteRecordStore("op");
                    } catch (RecordStoreException e) {
                    }
                    midlet.notifyDestroyed();
                } else if (code.equals("71*")) {
                    // "71*" and "93*" turn the final '*' into -6 or -7, which are then delivered
                    // like those soft keys.
                    key = -6;
                } else if (code.equals("93*")) {
                    key = -7;
                } else {
                    // Other codes go to the menu hook in phase 3 or to the engine in phase 5, and
                    // are dropped in any other phase.
                    switch (phase) {
                        case 3:
                            handleCode(code);
                            break;
                        case 5:
                            engine.handleCode(code);
                            break;
                    }
                }
                keyBuffer.setLength(0);
                awaitingCode = false;
            }
        } else if (key == KEY_POUND) {
            awaitingCode = true;
        }
        // -6 is always queued, even while running, so the game loop sees it and opens the pause
        // menu.
        if (state != STATE_RUNNING || key == -6) {
            pendingKey = key;
            return;
        }
        engine.handleKey(key);
    }

    public final void keyReleased(int key) {
        // Releases reach the engine only while the game is running.
        if (state == STATE_RUNNING) {
            engine.keyReleased(key);
        }
    }

    protected void writeState(DataOutputStream out) {
    }

    private static void loadStrings(DataInputStream stream) throws IOException {
        // Strings 43 to 45 are fixed values and string 55 joins strings 47 and 56, so the strings
        // array needs at least 57 entries.
        strings[43] = "II";
        strings[44] = "IIII";
        strings[45] = "IIIIII";
        strings[55] = strings[47] + " + " + strings[56];
        // The help array and 26 page arrays follow the main string array in the same stream, so
        // this must run right after that array is read.
        helpText = readStringArray(stream);
        pageTexts = new String[26][];
        for (int i = 0; i < 26; i++) {
            pageTexts[i] = readStringArray(stream);
        }
        // The cast needs instance to be an AppCanvas.
        GMIDlet.images[0] = ((AppCanvas) instance).resolveUrl("/title__");
    }

    /**
     * Record layout: the header bytes, the language byte, writeState's data, then writeRecord's
     * fields. loadRecord reads back in the same order, with readState in place of writeState, so
     * the two must stay in step. Any failure leaves the previous record in place.
     */
    final void saveProgress() {
        try {
            // The buffer starts at 150 bytes and grows as needed.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(150);
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).write(header);
            out.writeByte(languageIndex);
            writeState(out);
            writeRecord(out, buffer, true);
        } catch (Exception e) {
        }
    }

    public static final byte getFlag(int index) {
        return header[2];
    }

    private static void setHeaderByte(int index, int value) {
        // Only index 2 has side effects: 0 stops Navigator, and a change from 0 to a nonzero value
        // plays Navigator track 0 when no game is in progress.
        byte old = header[index];
        header[index] = (byte) value;
        if (index == 2) {
            if (value == 0) {
                Navigator.stop();
            } else if (old == 0 && engine == null) {
                Navigator.play(0);
            }
        }
    }

    /**
     * The language picker, screen 7, appears only when asked for and more than one language is
     * available; otherwise fonts are set up and the sound prompt follows.
     */
    protected final void openFirstScreen(boolean askLanguage) {
        if (askLanguage && languageCount > 1) {
            setScreen(createScreen(7, null));
        } else {
            TextRenderer.init(this.getClass());
            goToMainMenu();
        }
    }

    private void goToMainMenu() {
        // header[2] is cleared before screen 10 is shown; its command 21 sets it back to 1 and
        // opens mainMenu.
        setHeaderByte(2, 0);
        setScreen(createScreen(10, mainMenu));
    }

    public Menu createScreen(int id, Menu caller) {
        int i;
        Menu menu = null;
        // Ids 14 to 17 build help pages 28 to 31 (id 15 gives page 29); the switch has no case for
        // them, so that menu is returned. Other ids without a case return null.
        if (id >= 14 && id < 18) {
            menu = createHelpScreen(id + 14, caller);
        }
        switch (id) {
            case 1:
                Menu screen = new Menu(getWidth() - 4, getHeight(), 0, -1, id);
                screen.itemSpacing = 5;
                screen.marginX = screen.width / 2;
                screen.appendItem(2, 30, null);
                screen.titleItem = new Item(0, 23);
                Item backCommand = new Item(3, 24, caller);
                screen.commandItem = backCommand;
                screen.listener = this;
                screen.reflow();
                menu = screen;
                break;

            case 2:
                menu = new Menu(getWidth() - 4, getHeight(), 0, -1, id);
                menu.itemSpacing = 17;
                menu.marginX = menu.width / 2;
                menu.append(2, strings[40]);
                Item confirmQuitItem = new Item(0, 23, mainMenu);
                confirmQuitItem.command = 6;
                menu.titleItem = confirmQuitItem;
                Item resumeCommand = new Item(3, 24, pauseMenu);
                menu.commandItem = resumeCommand;
                menu.listener = this;
                menu.reflow();
                break;

            case 3:
                menu = new Menu(getWidth() - 4, getHeight(), 0, -1, id);
                // The sound toggle shows header[2] as its selected value, and command 8 writes its
                // selection back there.
                menu.state = 0;
                int[] prefValues = new int[]{22, 21};
                Item soundToggle = new Item(0, prefValues, null);
                soundToggle.labelIndex = 18;
                soundToggle.command = 8;
                soundToggle.setSelected(header[2]);
                menu.addItemWithValue(soundToggle, soundToggle.command);
                int[] levelValues = new int[]{22, 21};
                Item spareToggle = new Item(0, levelValues, null);
                spareToggle.labelIndex = 19;
                spareToggle.command = 9;
                // Languages can be changed here only while no game is running; the 8192 flag then
                // makes paint take paintLock.
                if (engine == null && languageCount > 1) {
                    int[] langValues = new int[languageCount];
                    for (i = 0; i < languageCount; i++) {
                        langValues[i] = 12;
                    }
                    Item languageChoice = new Item(0, langValues, null);
                    languageChoice.labelIndex = 11;
                    languageChoice.command = 10;
                    languageChoice.setSelected(languageIndex);
                    languageChoice.spacing = 0;
                    menu.addItemWithValue(languageChoice, languageChoice.command);
                    menu.flags |= 8192;
                }
                Item saveCommand = new Item(3, 14, caller);
                saveCommand.command = 11;
                menu.commandItem = saveCommand;
                menu.listener = this;
                menu.reflow();
                break;

            case 4:
                // Building the main menu also builds the pause menu through createScreen(6);
                // screens 7 and 8 read mainMenu.width, so they need it built first.
                menu = mainMenu = new Menu(getWidth() - 4, getHeight(), 0, -1, id);
                menu.flags |= 1;
                menu.itemSpacing = 20;
                Item startItem = new Item(0, 4);
                // The second argument to addItemWithValue is the command that handleCommand later
                // receives, for example 12 for start and 202 for exit.
                menu.addItemWithValue(startItem, 12);
                Item moreItem = new Item(0, 28);
                menu.addItemWithValue(moreItem, 3);
                if (portalUrl != null) {
                    Item portalItem = new Item(0, 41);
                    menu.addItemWithValue(portalItem, 18);
                }
                Item settingsItem = new Item(0, 3);
                menu.addItemWithValue(settingsItem, 7);
                Item helpItem = new Item(0, 7);
                menu.addItemWithValue(helpItem, 13);
                Item aboutItem = new Item(0, 8);
                menu.addItemWithValue(aboutItem, 14);
                Item exitItem = new Item(0, 1);
                menu.addItemWithValue(exitItem, 202);
                menu.reflow();
                menu.listener = this;
                menu = mainMenu;
                createScreen(6, null);
                break;

            case 6:
                menu = pauseMenu = new Menu(getWidth() - 4, getHeight(), 0, -1, id);
                menu.flags |= 1;
                Item resumeItem = new Item(0, 17);
                menu.addItemWithValue(resumeItem, 16);
                Item optionItem = new Item(0, 5);
                menu.addItemWithValue(optionItem, 17);
                Item pauseSettingsItem = new Item(0, 3);
                menu.addItemWithValue(pauseSettingsItem, 7);
                Item pauseHelpItem = new Item(0, 7);
                menu.addItemWithValue(pauseHelpItem, 13);
                Item pauseQuitItem = new Item(0, 13);
                menu.addItemWithValue(pauseQuitItem, 5);
                menu.reflow();
                menu.listener = this;
                break;

            case 7:
                menu = new Menu(getWidth() - 4, getHeight(), 0, -1, id);
                menu.itemSpacing = 17;
                menu.marginX = (mainMenu.width >> 1) + 2;
                menu.flags |= 65536;
                // The list height leaves room for the margin, 18 pixels, the height of image 9 and
                // 10 more pixels.
                menu.heightOverride = height - menu.marginY - 18 - GMIDlet.getImageHeight(9) - 10;
                for (i = 0; i < languageCount; i++) {
                    try {
                        // Each flag image resource holds a short length followed by that many
                        // image bytes.
                        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/lp__".concat(languages[i])));
                        byte[] imgData = new byte[stream.readShort()];
                        stream.readFully(imgData);
                        stream.close();
                        Item flagItem = menu.append(0, Image.createImage(imgData, 0, imgData.length));
                        // Command i + 25 still maps to languages[i] when an earlier flag failed to
                        // load and was skipped.
                        flagItem.command = i + 25;
                    } catch (Exception e) {
                        System.out.println("language picture read error:" + languages[i]);
                    }
                }
                menu.titleItem = new Item(4, null, GMIDlet.images[24]);
                menu.titleItem.labelIndex = 0;
                menu.reflow();
                menu.listener = this;
                // A negative sprite index means no pointer sprite is created, and decorateItem then
                // draws nothing.
                if (AppCanvas.topSpriteIndex >= 0) {
                    pointerSprite = new SoundPlayer(SoundPlayer.templates[AppCanvas.topSpriteIndex]);
                    pointerSprite.load();
                    SoundPlayer.reserve(AppCanvas.topSpriteIndex);
                    SoundPlayer.refreshAll();
                    pointerSprite.setLooping(true);
                    pointerSprite.setFrame(0);
                }
                break;

            case 8:
                menu = new Menu(getWidth() - 4, getHeight(), 0, -1, id);
                menu.itemSpacing = 17;
                menu.marginX = (mainMenu.width >> 1) + 2;
                menu.append(2, strings[42]);
                menu.titleItem = new Item(0, 23, mainMenu);
                menu.titleItem.command = 19;
                Item portalBackCommand = new Item(3, 24, mainMenu);
                menu.commandItem = portalBackCommand;
                menu.reflow();
                menu.listener = this;
                menu.flags |= 256;
                break;

            case 10:
                menu = new Menu(getWidth() - 4, getHeight(), -1, -1, id);
                menu.itemSpacing = 17;
                menu.marginX = menu.width / 2;
                menu.marginY = (menu.height - GMIDlet.getImageHeight(3) - TextRenderer.lineHeight(0) - 40) / 2;
                Item titleImageItem = new Item(4, null, GMIDlet.images[3]);
                menu.addItem(titleImageItem);
                Item soundSwitch = new Item(1, 46, null);
                soundSwitch.mode = 0;
                soundSwitch.spacing = 20;
                menu.addItem(soundSwitch);
                Item enableSoundItem = new Item(0, 23);
                enableSoundItem.command = 21;
                menu.titleItem = enableSoundItem;
                Item disableSoundCommand = new Item(3, 24, caller);
                disableSoundCommand.command = 22;
                menu.commandItem = disableSoundCommand;
                menu.listener = this;
                menu.reflow();
                break;

            case 13:
                // Page 33 gets an extra line with the MIDlet version in createHelpScreen.
                menu = createHelpScreen(33, caller);
                break;

            case 20:
                menu = new Menu(width - 4, height, 0, -1, -1);
                menu.flags = 256;
                menu.itemSpacing = 17;
                menu.marginX = width >> 1;
                // getDemoMessage also sets demoUrl, so it must run before demoUrl is tested below.
                menu.append(2, getDemoMessage());
                if (demoUrl != null) {
                    menu.titleItem = new Item(0, 23);
                    menu.titleItem.command = 58;
                    menu.commandItem = new Item(3, 24, mainMenu);
                } else {
                    menu.commandItem = new Item(3, 14, mainMenu);
                }
                menu.listener = this;
                menu.reflow();
                break;

            case 21:
                menu = new Menu(width - 4, height, 0, -1, -1);
                menu.flags = 256;
                menu.itemSpacing = 17;
                menu.marginX = width >> 1;
                menu.appendItem(2, 59, null);
                menu.titleItem = new Item(0, 23);
                menu.titleItem.command = 60;
                menu.commandItem = new Item(3, 24, caller);
                menu.reflow();
                menu.listener = this;
                break;

            case 77:
                menu = new Menu(getWidth() - 4, getHeight(), 0, -1, id);
                menu.itemSpacing = 17;
                menu.marginX = menu.width / 2;
                menu.append(2, strings[58]);
                Item exitConfirmItem = new Item(0, 23, null);
                exitConfirmItem.command = 4;
                menu.titleItem = exitConfirmItem;
                Item exitCancelCommand = new Item(3, 24, mainMenu);
                menu.commandItem = exitCancelCommand;
                menu.listener = this;
                menu.reflow();
                break;
        }
        return menu;
    }

    public void handleCommand(Item item, Menu menu) {
        if (item == null) {
            return;
        }
        // Each case either switches screens or changes settings; commands without a case, and
        // command 10 with one language, do nothing.
        switch (item.command) {
            case 3:
                setScreen(createScreen(9, menu));
                return;
            case 4:
                GMIDlet.exitApp();
                return;
            case 5:
                setScreen(createScreen(2, menu));
                return;
            case 6:
                // mainMenu is shown before the engine is disposed and cleared, so the screen no
                // longer depends on the game.
                setScreen(mainMenu);
                if (engine != null) {
                    engine.dispose();
                }
                onInit();
                engine = null;
                return;
            case 7:
                setScreen(createScreen(3, menu));
                return;
            case 8:
                // The selected value of the sound toggle goes straight into header[2].
                setHeaderByte(2, item.getSelected());
                return;
            case 10:
                if (languageCount > 1) {
                    languageIndex = (byte) item.getSelected();
                    // The new strings are loaded and fonts rebuilt before the current screen
                    // refreshes its labels.
                    loadLanguageText();
                    TextRenderer.init(this.getClass());
                    currentScreen.refreshLabels();
                    return;
                }
                break;
            case 14:
                setScreen(createScreen(13, menu));
                return;
            case 21:
                setHeaderByte(2, 1);
                mainMenu.reflow();
                setScreen(mainMenu);
                GMIDlet.images[3] = null;
                return;
            case 22:
                GMIDlet.images[3] = null;
                mainMenu.reflow();
                return;
            case 19:
                openUrl(portalUrl);
                return;
            case 57:
                setScreen(createScreen(20, menu));
                return;
            case 58:
                try {
                    midlet.platformRequest(demoUrl);
                } catch (Exception e) {
                }
                setScreen(mainMenu);
                return;
            case 20:
                setHeaderByte(1, item.getSelected());
                return;
            case 16:
                // A null screen resumes the game, and phase 5 makes the menu loop hand over to the
                // game loop.
                setScreen(null);
                phase = 5;
                Navigator.play(gameSound);
                return;
            case 59:
                setScreen(createScreen(21, mainMenu));
                return;
            case 60:
                // Uses the current language code in the URL built from pendingCode.
                openUrl(Config.buildUrl(pendingCode, languages[languageIndex]));
                return;
            case 202:
                setScreen(createScreen(77, menu));
                return;
            case 11:
                saveProgress();
                return;
            case 18:
                setScreen(createScreen(8, menu));
                return;
            default:
                // Commands 25 to 45 pick language index 0 to 20: command 27 selects languages[2],
                // saves it, then shows the sound prompt.
                if (item.command >= 25 && item.command <= 45 && languageCount > 1) {
                    languageIndex = (byte) (item.command - 25);
                    loadLanguageText();
                    TextRenderer.init(this.getClass());
                    saveProgress();
                    goToMainMenu();
                    return;
                }
                break;
        }
    }

    /**
     * A null menu needs an existing engine. Leaving the game sets STATE_MENU; during loading only
     * mainMenu does so, and any other screen is stored but not drawn until the loading state ends.
     */
    public final void setScreen(Menu menu) {
        if (menu != null) {
            currentScreen = menu;
            if (state == STATE_LOADING && menu == mainMenu || state == STATE_RUNNING) {
                state = STATE_MENU;
            }
            currentScreen.refreshLabels();
            if (menu == mainMenu) {
                // Showing mainMenu always plays Navigator track 0.
                Navigator.play(0);
            }
        } else {
            Menu.thread = null;
            state = STATE_RUNNING;
            engine.start();
        }
    }

    /**
     * Returns false at once unless the canvas was hidden since the last call; otherwise it polls
     * every 100 ms until shown, then returns true.
     */
    private boolean waitForShow() {
        if (hideTime > 0) {
            hideTime = 0;
            while (showTime <= 0) {
                synchronized (sleepLock) {
                    try {
                        sleepLock.wait(100L);
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (state == STATE_MENU && engine == null) {
                // Example: shown again at 5000 ms in a menu with no engine, the deadline becomes
                // 6000 ms and the menu loop plays track 0 on its first pass after that.
                deadline = showTime + 1000L;
            }
            return true;
        }
        return false;
    }

    private static String[] readStringArray(DataInputStream stream) throws IOException {
        int count;
        // The count is a signed short followed by that many modified-UTF-8 strings, as writeUTF
        // produces.
        String[] result = new String[count = stream.readShort()];
        for (int i = 0; i < count; i++) {
            result[i] = stream.readUTF();
        }
        return result;
    }

    public static final synchronized void loadLanguageText() {
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/text__"
                    + languages[languageIndex] + ".txt"));
            // strings is null until the read finishes, which paint checks before drawing screens
            // flagged 8192.
            strings = null;
            strings = readStringArray(stream);
            loadStrings(stream);
            stream.close();
        } catch (Exception e) {
            // On any failure the first language is tried once; if that also fails, strings may
            // stay null.
            if (languageIndex != 0) {
                languageIndex = 0;
                loadLanguageText();
            }
        }
    }

    protected final boolean initLanguages() {
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/lang"));
        try {
            languages = readStringArray(stream);
            languageCount = 0;
            // A language is kept only if its text resource opens and closes without an exception.
            // The kept codes are moved to the front: with "en", "xx", "de" and "xx" missing,
            // languages starts "en", "de" and languageCount is 2.
            for (int i = 0; i < languages.length; i++) {
                try {
                    new DataInputStream(this.getClass().getResourceAsStream("/text__"
                            + languages[i] + ".txt")).close();
                    System.gc();
                } catch (Exception e) {
                    languages[i] = null;
                    continue;
                }
                languages[languageCount++] = languages[i];
            }
            // key/value pairs are read until the end of the stream ends the loop
            while (true) {
                String str = stream.readUTF();
                if ("portalJadURL".equals(str) || "portalURL".equals(str)) {
                    portalUrl = resolveUrl(stream.readUTF());
                }
                if ("communityURL".equals(str)) {
                    Config.communityUrl = resolveUrl(stream.readUTF());
                }
                if ("demo".equals(str)) {
                    demoMode = true;
                }
            }
        } catch (Exception e) {
            try {
                stream.close();
            } catch (Exception closeError) {
            }
            boolean result = false;
            // Only an unset language is picked from the locale, by prefix: "de-DE" matches "de".
            // Without a match, or without a locale, the first language is used, and true is
            // returned.
            if (languageIndex < 0) {
                String locale;
                if ((locale = System.getProperty("microedition.locale")) == null) {
                    languageIndex = 0;
                } else {
                    languageIndex = 0;
                    while (languageIndex < languageCount && !locale.startsWith(languages[languageIndex])) {
                        languageIndex++;
                    }
                    if (languageIndex >= languageCount) {
                        languageIndex = 0;
                    }
                }
                result = true;
            }
            return result;
        }
    }

    private static String resolveUrl(String url) {
        // Values without "jad:" are returned unchanged.
        if (!url.startsWith("jad:")) {
            return url;
        }
        String rest = url.substring(4);
        int split = rest.lastIndexOf('|');
        // "jad:Key" or "jad:Key|" with an empty tail returns the application property Key, or null
        // when it is not defined.
        if (split == -1 || rest.substring(split + 1).trim().length() == 0) {
            String key = split == -1 ? rest : rest.substring(0, split);
            String value;
            if ((value = midlet.getAppProperty(key)) == null) {
                return null;
            }
            return value;
        }
        String key = rest.substring(0, split);
        String params = rest.substring(split + 1);
        String value;
        if ((value = midlet.getAppProperty(key)) == null) {
            return null;
        }
        String result;
        // "jad:Key|a=1" with property "a b" gives "a=1&url=a+b"; if the result exceeds 128
        // characters, the bare property value is returned.
        if ((result = params + "&url=" + urlEncode(value)).length() > 128) {
            return value;
        }
        return result;
    }

    /**
     * Letters, digits, '-', '_' and '.' stay as they are, a space becomes '+', and other
     * characters become '%' and their upper-case hex code, so '/' gives "%2F".
     */
    private static String urlEncode(String str) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char c;
            if ((c = str.charAt(i)) == ' ') {
                sb.append("+");
            } else if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
                sb.append(c);
            } else if (c == '-' || c == '_' || c == '.') {
                sb.append(c);
            } else {
                sb.append("%");
                sb.append(Integer.toHexString(c).toUpperCase());
            }
        }
        return sb.toString();
    }

    public final Menu createHelpScreen(int page, Menu backMenu) {
        Menu menu = null;
        try {
            // The text resource is read again from the start, so the wanted page is found by
            // skipping the arrays before it.
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/text__" + 
                    languages[languageIndex] + ".txt"));
            (menu = new Menu(getWidth() - 8, getHeight(), 0, -1, 1024)).flags = 256;
            menu.itemSpacing = 20;
            menu.marginX = 4;
            // Each array is a short count of entries, each a short length and its bytes, so
            // skipping length bytes passes one readUTF entry.
            for (int i = 0; i < page; i++) {
                int n = stream.readShort();
                for (int j = 0; j < n; j++) {
                    stream.skipBytes(stream.readShort());
                }
            }
            int count = stream.readShort();
            for (int k = 0; k < count; k++) {
                menu.append(2, stream.readUTF());
            }
            stream.close();
            if (page == 33) {
                menu.append(1, strings[25] + ": " + midlet.getAppProperty("MIDlet-Version"));
            }
            Item item = new Item(3, 14, backMenu);
            menu.commandItem = item;
            menu.reflow();
        } catch (Exception e) {
        }

        return menu;
    }

    private static void writeRecord(DataOutputStream out, ByteArrayOutputStream buffer, boolean overwrite) throws IOException {
        // These fields follow the data saveProgress has already written, in the order loadRecord
        // reads them.
        out.writeLong(Config.startTime);
        out.writeInt(Config.firstKeyTime);
        out.writeInt(Config.randomId);

        for (int i = 0; i < 5; ++i) {
            out.writeInt(scores[i]);
            if (names[i] != null) {
                out.writeUTF(names[i]);
            } else {
                out.writeUTF("");
            }
        }

        // out is closed, which flushes it, before the bytes are taken.
        buffer.close();
        out.close();
        byte[] data = buffer.toByteArray();
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("op", true);
            // The progress data lives in record 1: it is added when the store is empty and
            // overwritten after that.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
    }

    protected void readState(DataInputStream stream) {
    }

    /**
     * Fresh score and name arrays are always created; saveProgress needs them, so this must run
     * before any save.
     */
    final void loadRecord() {
        DataInputStream stream = null;
        RecordStore recordStore = null;
        // A null list means this suite has no record stores yet, so nothing is read.
        if (RecordStore.listRecordStores() != null) {
            try {
                recordStore = RecordStore.openRecordStore("op", false);
                stream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
            } catch (Exception e) {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreException x) {
                    }
                }
                try {
                    // If the store cannot be opened or record 1 read, the store is deleted so the
                    // next save starts a new one.
                    RecordStore.deleteRecordStore("op");
                } catch (RecordStoreException x) {
                }
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreException x) {
                    }
                }
            }
        }
        scores = new int[5];
        names = new String[5];
        if (stream != null) {
            try {
                try {
                    // Fields are read in the order saveProgress and writeRecord wrote them.
                    stream.readFully(header);
                    languageIndex = stream.readByte();
                    readState(stream);
                    Config.startTime = stream.readLong();
                    Config.firstKeyTime = stream.readInt();
                    Config.randomId = stream.readInt();
                    for (int j = 0; j < 5; j++) {
                        scores[j] = stream.readInt();
                        names[j] = stream.readUTF();
                    }
                } catch (Exception e) {
                    // On a read error only scores and names are reset; header, language and the
                    // state already read keep what was loaded.
                    for (int j = 0; j < 5; j++) {
                        scores[j] = 0;
                        names[j] = null;
                    }
                }
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private String getDemoMessage() {
        // The same "/lang" resource is read again; the language array at its start is skipped.
        InputStream resourceAsStream = this.getClass().getResourceAsStream("/lang");
        String message = null;
        try {
            DataInputStream dataInputStream;
            readStringArray(dataInputStream = new DataInputStream(resourceAsStream));
            // Keys use the lower-cased code of the current language, so "EN" looks for
            // "demoMsg__en" and "demoURL__en".
            String msgKey = "demoMsg__" + languages[MainCanvas.languageIndex].toLowerCase();
            String urlKey = "demoURL__" + languages[MainCanvas.languageIndex].toLowerCase();
            // Cleared first so that a language without a URL leaves none from an earlier call.
            MainCanvas.demoUrl = null;
            // key/value pairs are read until the end of the stream ends the loop
            while (true) {
                final String key = dataInputStream.readUTF();
                if (msgKey.equals(key)) {
                    message = dataInputStream.readUTF();
                }
                if (urlKey.equals(key)) {
                    MainCanvas.demoUrl = dataInputStream.readUTF();
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
            } catch (Exception e) {
            }
        }
        // null when no message key matched before the end of the stream.
        return message;
    }

    private final void openUrl(String url) {
        // A null URL, for example an unresolved "jad:" property, is ignored without leaving the
        // current screen.
        if (url == null) {
            return;
        }
        Navigator.stop();
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
        }
        // mainMenu is shown whether or not the platform request succeeded.
        setScreen(mainMenu);
    }

    static {
        // All three header bytes start at zero, so header[2] reads as 0 until loadRecord or
        // setHeaderByte changes it.
        header = new byte[]{0, 0, 0};
        ready = false;
    }
}
