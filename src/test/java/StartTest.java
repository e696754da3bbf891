import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    /** First start: splash, the language picker with a flag a language, the sound question, the main menu. */
    @Test
    public void firstStartAsksLanguageAndSoundThenShowsMainMenu() {
        // Only start(), since this test answers the first-start questions itself.
        Phone.start();
        Phone.waitForScreen(7);
        // the settings entry with a key the game does not use is skipped whole
        assertEquals(2, AppCanvas.topSpriteIndex);
        assertEquals(2, Phone.canvas.currentScreen.items.size());
        assertTrue(((Item) Phone.canvas.currentScreen.items.elementAt(1)).data instanceof Image);
        // The second language row, German.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(10);
        assertEquals("de", MainCanvas.languages[MainCanvas.languageIndex]);
        // The left soft key answers yes to sound, unlike startToMainMenu's right soft key.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(4);
        assertEquals(1, MainCanvas.getFlag(2));
        assertEquals("Start|Mehr|Portal|Einstellungen|Hilfe|Info|Beenden|", Phone.texts());
    }
}
