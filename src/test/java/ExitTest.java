/*
 * Choosing 202 on the main menu opens screen 77; the MIDlet is still alive there until the left
 * soft key is pressed.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Phone.startToMainMenu(0);
        Phone.choose(202);
        Phone.waitForScreen(77);
        assertFalse(Phone.destroyed());
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.destroyed());
    }
}
