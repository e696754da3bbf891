/*
 * Saves progress so that one record store exists, then enters #57* from the main menu. Afterwards
 * listRecordStores returns null because no stores remain, and the MIDlet's private destroyed flag,
 * read by reflection, is set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class WipeCodeTest {
    /** #57* wipes the saved record and quits. */
    @Test
    public void wipeCodeDeletesTheRecordAndQuits() throws Exception {
        Phone.startToMainMenu(0);
        Phone.canvas.saveProgress();
        assertEquals(1, RecordStore.listRecordStores().length);
        assertFalse(Phone.destroyed());
        Phone.code("57*");
        assertEquals(null, RecordStore.listRecordStores());
        assertTrue(Phone.destroyed());
    }
}
