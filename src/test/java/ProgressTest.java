/*
 * Plays through level progress in one MIDlet started once for the class. The tests run in name
 * order, a to e, because each builds on the progress the one before left behind. Codes raise the
 * current level, the map lists the unlocked levels, a reload keeps completions, a won level opens
 * the bonus list, and the last level offers a fresh start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Progress over levels: the level map, the codes, a restart, the bonus levels and starting again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
    @BeforeClass
    public static void start() {
        Phone.startToMainMenu(0);
    }

    private static int currentLevel() {
        // Reads AppCanvas's private static currentLevel by reflection.
        return ((Integer) Phone.appField("currentLevel")).intValue();
    }

    @Test
    public void aCodesUnlockAndOpenLevels() {
        // In the menus each #12* raises the current level, and three of them bring it to 4.
        Phone.code("12*");
        Phone.code("12*");
        Phone.code("12*");
        assertEquals(4, currentLevel());
        Phone.playLevel("05");
        assertEquals(5, AppCanvas.levelIndex);
        Phone.quitLevel();
    }

    @Test
    public void bTheLevelMapListsTheGroupsAndTheirUnlockedLevels() {
        Phone.choose(12);
        Phone.waitForScreen(67);
        assertEquals("Continue|Meadow|Forest|Bonus|", Phone.texts());
        Phone.choose(153);
        Phone.waitForScreen(70);
        assertEquals("Old Oak|", Phone.texts());
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(5);
        assertEquals(3, AppCanvas.levelIndex);
        Phone.quitLevel();
    }

    @Test
    public void cProgressSurvivesARestart() {
        // a timed level won at once, with no shield lost, completes both its goals
        Phone.playLevel("01");
        // Inside a running level the same code ends it at once, giving result screen 68 and both
        // goals of level 1.
        Phone.code("12*");
        Phone.waitForScreen(68);
        int completed = Phone.completedCount();
        assertEquals(2, completed);
        ((int[]) Phone.appField("levelScores"))[1] = 0;
        Phone.canvas.loadRecord();
        assertEquals(completed, Phone.completedCount());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(67);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(4);
    }

    @Test
    public void dAllStarsOpenTheBonusLevelsWhoseEndShowsTheBonusList() {
        Phone.choose(12);
        Phone.waitForScreen(67);
        // Before any bonus is open, this command shows a text page; after the level 0 win below,
        // it opens the bonus list, screen 75.
        Phone.choose(200);
        Phone.waitForScreen(1024);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(67);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(4);

        Phone.playLevel("00");
        Phone.walkToExit();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(76);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(67);
        Phone.choose(200);
        Phone.waitForScreen(75);
        assertEquals("Bonus 0|", Phone.texts());
        Phone.choose(161);
        Phone.waitForScreen(5);
        assertEquals(26, AppCanvas.levelIndex);
        Phone.waitForMap();
        Phone.code("12*");
        Phone.waitForScreen(75);
        assertEquals(8, GameEngine.result);
        // Finishing Bonus 0 adds Bonus 1 to the list.
        assertEquals("Bonus 0|Bonus 1|", Phone.texts());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(4);
    }

    @Test
    public void eAfterTheLastLevelTheMapOffersToStartAgain() {
        Phone.code("11*");
        assertEquals(11, currentLevel());
        Phone.choose(12);
        Phone.waitForScreen(67);
        assertTrue(Phone.texts().startsWith("Start again|"));
        // Confirming here resets the current level to 1 and the completed count to 0.
        Phone.choose(501);
        Phone.waitForScreen(78);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(74);
        assertEquals(1, currentLevel());
        assertEquals(0, Phone.completedCount());
    }
}
