/*
 * Drives the real MIDlet through the main menu's entries. Each test opens one screen by its
 * command and checks its rows, its saved record or the URLs it asked to open. All tests share one
 * MIDlet started once for the class, so the @After step must bring every test back to screen 4,
 * the main menu, and clear AndroidHelper.instance, or the next test starts from the wrong place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each main menu entry opens its screen and goes back.
 */
public class MenuScreensTest {
    @BeforeClass
    public static void start() {
        // Language 0 takes the picker's first entry, with no DOWN press.
        Phone.startToMainMenu(0);
    }

    @After
    public void backToMainMenu() {
        AndroidHelper.instance = null;
        // Presses the right soft key at most five times and stops as soon as screen 4 shows, so a
        // test left deeper fails the assert below.
        for (int i = 0; i < 5 && Phone.screen() != 4; i++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        assertEquals(4, Phone.screen());
    }

    @Test
    public void settingsSwitchSoundAndLanguageAndSaveThem() throws Exception {
        Phone.choose(7);
        Phone.waitForScreen(3);
        Phone.press(Phone.RIGHT);
        assertEquals(1, MainCanvas.getFlag(2));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        // DOWN moves to the language row and RIGHT steps it to the next language, so string 12 now
        // comes from the German table.
        assertEquals("Deutsch", MainCanvas.strings[12]);
        assertTrue(Phone.texts().startsWith("An|Deutsch|"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(4);

        // a restart reads the saved choices back
        Field header = MainCanvas.class.getDeclaredField("header");
        header.setAccessible(true);
        ((byte[]) header.get(null))[2] = 0;
        MainCanvas.languageIndex = -1;
        Phone.canvas.loadRecord();
        assertEquals(1, MainCanvas.languageIndex);
        assertEquals(1, MainCanvas.getFlag(2));

        // Steps the language back to English, since other tests compare English texts and no
        // method order is set for this class.
        Phone.choose(7);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        assertEquals("English", MainCanvas.strings[12]);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void helpOpensATopicPage() {
        Phone.choose(13);
        Phone.waitForScreen(73);
        assertEquals("How to play|Controls|Things|Progress|", Phone.texts());
        Phone.choose(158);
        Phone.waitForScreen(1024);
        assertTrue(Phone.texts().startsWith("Hold an arrow key"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(73);
    }

    @Test
    public void aboutShowsTheVersionFromTheJad() {
        Phone.choose(14);
        Phone.waitForScreen(1024);
        // The version comes from target/game.jad, which Phone passes to the emulator.
        assertTrue(Phone.texts().endsWith("|Version: 1.0.0|"));
    }

    @Test
    public void moreShowsTheCodeAndTheCompletedCount() {
        Phone.choose(3);
        Phone.waitForScreen(9);
        assertTrue(Phone.texts().startsWith("Code:|0|Completed:|Rank:|Newcomer"));
        assertEquals(null, Phone.canvas.currentScreen.titleItem);
    }

    @Test
    public void portalAsksThenOpensThePortalUrl() {
        Phone.choose(18);
        Phone.waitForScreen(8);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(4);
        waitForRequest("http://localhost:8080/portal");
    }

    @Test
    public void onAndroidMoreOffersTheCommunityPage() {
        AndroidHelper.instance = new AndroidHelper();
        Phone.choose(3);
        Phone.waitForScreen(9);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(-1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(4);
        // Only the prefix is checked; whatever follows start= is not compared.
        String url = Config.buildUrl(0, "en");
        assertTrue(url.startsWith("http://localhost:8080/community?code=0&lang=en&start="));
        waitForRequest(url);
    }

    @Test
    public void codesActAsSoftKeysInTheMenus() {
        Phone.choose(13);
        Phone.waitForScreen(73);
        Phone.code("93*");
        Phone.waitForScreen(4);
        assertNotNull(Phone.canvas.mainMenu);
    }

    /**
     * Polls every 50 ms for up to ten seconds until Phone's message listener has recorded this
     * exact URL.
     */
    private static void waitForRequest(final String url) {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.requests.contains(url);
            }
        });
    }
}
