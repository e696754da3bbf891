/*
 * Drives the app with demo mode on and wins each level at once with the code "12*". After the
 * second win the current level stays at 2, and the left soft key on screen 68 leads to the demo
 * text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DemoTest {
    /** A demo build stops at level 2 and offers the demo screen after the level. */
    @Test
    public void demoStopsAtLevelTwoAndOffersTheDemoScreen() {
        Phone.startToMainMenu(0);
        MainCanvas.demoMode = true;
        Phone.playLevel("00");
        // GameEngine.handleCode ends the level won while it is not yet finished.
        Phone.code("12*");
        Phone.waitForScreen(68);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(67);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(4);
        Phone.playLevel("01");
        Phone.code("12*");
        Phone.waitForScreen(68);
        assertEquals(2, ((Integer) Phone.appField("currentLevel")).intValue());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(-1);
        assertTrue(Phone.texts().startsWith("This is the demo"));
    }
}
