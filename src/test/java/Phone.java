import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Starts the real MIDlet headless in MicroEmulator, in the test's own JVM, and presses its keys.
 */
final class Phone {
    /**
     * Negative codes for the arrows and soft keys; code() passes characters such as '#' as key
     * codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** The URLs the MIDlet asked the phone to open. */
    static final Vector requests = new Vector();

    static MainCanvas canvas;

    interface Condition {
        boolean holds();
    }

    /**
     * Starts the MIDlet and answers the first-start questions: the language picker, then the sound
     * question (no), up to the main menu.
     */
    static void startToMainMenu(int language) {
        start();
        waitForScreen(7);
        for (int i = 0; i < language; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForScreen(10);
        press(RIGHT_SOFT);
        waitFor(new Condition() {
            public boolean holds() {
                return canvas.currentScreen == canvas.mainMenu;
            }
        });
    }

    static void start() {
        // Each call adds one more listener, so starting twice in one JVM records every URL twice.
        // The URL is the trimmed text after "URL: ".
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                int at = text.indexOf("URL: ");
                if (at >= 0) {
                    requests.addElement(text.substring(at + 5).trim());
                }
            }
        });
        // The system class loader lets the test read MainCanvas statics directly, and the jad
        // supplies the app properties.
        Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", "target/game.jad", "GMIDlet"});
        // MainCanvas.instance is set by the MIDlet itself, so the test waits before using it.
        waitFor(new Condition() {
            public boolean holds() {
                return MainCanvas.instance != null;
            }
        });
        canvas = MainCanvas.instance;
    }

    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        // The pause gives the MIDlet's own thread time to handle the key before the next one.
        sleep(180);
    }

    /** Holds a key down for the given time, as a player walks. */
    static void hold(int key, long ms) {
        canvas.keyPressed(key);
        sleep(ms);
        canvas.keyReleased(key);
        // A shorter pause after the release, since the walk itself already took ms.
        sleep(150);
    }

    /** Enters '#' and a three-key code. */
    static void code(String keys) {
        // '#' goes in as key code 35; "57*" then sends '5', '7' and '*'.
        press('#');
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    static boolean destroyed() {
        try {
            // Reads the MIDlet's private field; any reflection failure becomes an AssertionError
            // so the test fails.
            Field field = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
            field.setAccessible(true);
            return field.getBoolean(MainCanvas.midlet);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a static field of AppCanvas. */
    static Object appField(String name) {
        try {
            Field field = AppCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int completedCount() {
        try {
            java.lang.reflect.Method method = AppCanvas.class.getDeclaredMethod("getCompletedCount");
            method.setAccessible(true);
            return ((Integer) method.invoke(null)).intValue();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Opens a level from the menus with its code and waits for the map. */
    static void playLevel(String number) {
        // playLevel("05") enters "#050".
        code(number + "0");
        waitForMap();
    }

    static void waitForMap() {
        waitFor(new Condition() {
            public boolean holds() {
                return canvas.state == MainCanvas.STATE_RUNNING;
            }
        });
    }

    /** Dismisses the page text, walks both maps of a level to their exits, and waits for the result. */
    static void walkToExit() {
        press(FIRE);
        // Two stages, each one second right and then one second down.
        for (int stage = 0; stage < 2; stage++) {
            hold(RIGHT, 1000);
            hold(DOWN, 1000);
        }
        waitForScreen(68);
    }

    /** Leaves a running level through the pause menu's Quit and its question. */
    static void quitLevel() {
        press(LEFT_SOFT);
        waitForScreen(6);
        choose(5);
        waitForScreen(2);
        press(LEFT_SOFT);
        waitForScreen(4);
    }

    static int screen() {
        Menu menu = canvas.currentScreen;
        // 0 when there is no menu.
        return menu == null ? 0 : menu.id;
    }

    static void waitForScreen(final int id) {
        waitFor(new Condition() {
            public boolean holds() {
                // A running map does not count even if currentScreen still holds the last menu.
                return canvas.state != MainCanvas.STATE_RUNNING && screen() == id;
            }
        });
    }

    /** Moves the focus down to the row with the command and selects it. */
    static void choose(int command) {
        // At most 30 presses, then an error naming the screen if no row has the command.
        for (int i = 0; i < 30 && focused().command != command; i++) {
            press(DOWN);
        }
        if (focused().command != command) {
            throw new AssertionError("no row with command " + command + " on screen " + screen());
        }
        press(FIRE);
    }

    static Item focused() {
        try {
            Field field = Menu.class.getDeclaredField("focusItem");
            field.setAccessible(true);
            return (Item) field.get(canvas.currentScreen);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the current screen's rows. */
    static String texts() {
        StringBuffer text = new StringBuffer();
        Vector items = canvas.currentScreen.items;
        for (int i = 0; i < items.size(); i++) {
            Item item = (Item) items.elementAt(i);
            // String rows give their text and option rows their chosen option; other rows, such as
            // images, give nothing but still end with '|', as in "An|Deutsch|".
            if (item.data instanceof String) {
                text.append(item.data);
            } else if (item.indexes != null) {
                text.append(MainCanvas.strings[item.indexes[item.optionIndex]]);
            }
            text.append('|');
        }
        return text.toString();
    }

    static void waitFor(Condition condition) {
        // Waits up to 10 seconds, polling every 50 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + screen());
            }
            sleep(50);
        }
    }

    static void sleep(long ms) {
        try {
            // An interrupt only ends the sleep early.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
