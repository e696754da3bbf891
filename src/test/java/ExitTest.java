import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Phone.startToMainMenu(0);
        Phone.choose(202);
        Phone.waitForScreen(77);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(destroyed());
    }

    /** #57* wipes the saved record and quits. */
    @Test
    public void wipeCodeDeletesTheRecordAndQuits() throws Exception {
        if (Phone.canvas == null) {
            Phone.startToMainMenu(0);
        }
        Phone.canvas.saveProgress();
        assertEquals(1, RecordStore.listRecordStores().length);
        Phone.code("57*");
        assertEquals(null, RecordStore.listRecordStores());
        assertTrue(destroyed());
    }

    private static boolean destroyed() throws Exception {
        Field field = MIDlet.class.getDeclaredField("destroyed");
        field.setAccessible(true);
        return field.getBoolean(MainCanvas.midlet);
    }
}
