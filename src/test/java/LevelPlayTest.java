/*
 * The tests share one app started once, and they run in name order, so the letter prefixes fix
 * their sequence. Each test must leave the app at a menu, and later tests read state left by
 * earlier ones. For example, test d still expects current level 1 because level 0 is first won in
 * test e.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing a level: the intros, walking, collecting, hazards, the clock, the exit and the pause menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelPlayTest {
    /**
     * Each test depends on this single start to the main menu.
     */
    @BeforeClass
    public static void start() {
        Phone.startToMainMenu(0);
    }

    @Test
    public void aStartShowsTheGroupAndLevelIntrosThenTheMap() {
        // Command 12 starts level 0 through the group intro, screen 74, and then the level intro,
        // screen 5.
        Phone.choose(12);
        Phone.waitForScreen(74);
        assertEquals("Meadow|", Phone.texts());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(5);
        assertEquals("Level|First Steps|", Phone.texts());
        Phone.waitForMap();
        assertEquals(0, AppCanvas.levelIndex);
        Phone.quitLevel();
        assertNull(MainCanvas.engine);
    }

    @Test
    public void bWalkingCollectsThingsAndAHazardCostsAShield() {
        Phone.playLevel("00");
        // While the intro is up, handleKey only clears it, so this first key moves nothing.
        Phone.press(Phone.FIRE);
        // startLevel counts these totals over every map of the level before play.
        assertEquals(4, GameEngine.totalA);
        assertEquals(2, GameEngine.totalB);
        // A held key repeats one step a frame, so a second of holding walks along the row until a
        // wall or the grid edge stops it.
        Phone.hold(Phone.RIGHT, 1000);
        assertEquals(2, GameEngine.doneA);
        assertEquals(1, GameEngine.doneB);
        Phone.hold(Phone.LEFT, 1000);
        Phone.press(Phone.DOWN);
        assertEquals(3, GameEngine.shields);
        // This second step lands on the hazard; step() takes the shield and sends the player back
        // to the start cell.
        Phone.press(Phone.DOWN);
        assertEquals(2, GameEngine.shields);
        // back on the start cell: two more steps down reach the hazard again
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameEngine.shields);
        Phone.quitLevel();
    }

    @Test
    public void cLosingTheLastShieldLosesTheLevelUnrecorded() {
        Phone.playLevel("00");
        Phone.press(Phone.FIRE);
        // Every hazard hit returns the player to the start, so holding down hits it again until
        // shields reach 0 and end(false) runs. end(false) neither sets result nor records a score.
        Phone.hold(Phone.DOWN, 1500);
        Phone.waitForScreen(68);
        assertEquals(0, GameEngine.shields);
        assertEquals(0, GameEngine.result);
        assertEquals(0, ((int[]) Phone.appField("levelScores"))[0]);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void dRunningOutOfTimeLosesTheLevelUnrecorded() {
        // timeLimit is static, so the test saves it here and restores it after use.
        int timeLimit = GameEngine.timeLimit;
        Phone.playLevel("00");
        Phone.press(Phone.FIRE);
        // Three more frames reach the limit, and step() then ends the level unwon.
        GameEngine.timeLimit = GameEngine.elapsedTime + 3;
        Phone.waitForScreen(68);
        GameEngine.timeLimit = timeLimit;
        assertEquals(0, GameEngine.result);
        assertEquals(0, ((int[]) Phone.appField("levelScores"))[0]);
        assertEquals(1, ((Integer) Phone.appField("currentLevel")).intValue());
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void eTheLastExitWinsAndContinueOpensTheNextLevelAfterANewBonusNotice() {
        Phone.playLevel("00");
        Phone.walkToExit();
        // result takes the game mode read from the level file, which here is 1.
        assertEquals(1, GameEngine.result);
        // With every B thing taken, end() calls unlockLevel(27), and its result becomes
        // bonusOpened, which brings up screen 76.
        assertEquals(GameEngine.totalB, GameEngine.doneB);
        assertTrue(((int[]) Phone.appField("levelScores"))[0] > 0);
        assertEquals(2, ((Integer) Phone.appField("currentLevel")).intValue());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(76);
        assertEquals("A bonus level is open!|", Phone.texts());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(5);
        assertEquals(1, AppCanvas.levelIndex);
        // all stars again: the bonus levels are already open, so Continue goes straight on
        Phone.waitForMap();
        Phone.walkToExit();
        assertEquals(GameEngine.totalB, GameEngine.doneB);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(5);
        assertEquals(2, AppCanvas.levelIndex);
        Phone.quitLevel();
    }

    @Test
    public void fThePauseMenuResumesRetriesAndOpensSettingsAndHelp() {
        Phone.playLevel("01");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(6);
        Phone.choose(16);
        Phone.waitForMap();
        GameEngine engine = MainCanvas.engine;
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(6);
        Phone.choose(17);
        // isRetry is set, so startLevel skips the intro and the map comes up at once.
        Phone.waitForMap();
        assertTrue(GameEngine.isRetry);
        // A retry builds a fresh engine rather than reusing the paused one.
        assertFalse(engine == MainCanvas.engine);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(6);
        Phone.choose(7);
        // Command 7 opens screen 3, which holds a single row.
        Phone.waitForScreen(3);
        assertEquals(1, Phone.canvas.currentScreen.items.size());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(6);
        Phone.choose(13);
        Phone.waitForScreen(73);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(6);
        // Command 5 leaves the level; after screen 2 the left soft key goes back to screen 4 and
        // the engine is cleared.
        Phone.choose(5);
        Phone.waitForScreen(2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(4);
        assertNull(MainCanvas.engine);
    }
}
