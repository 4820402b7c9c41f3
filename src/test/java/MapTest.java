/*
 * Drives the level map of one running game that every test in the class shares, since GameHarness
 * starts it once and later calls find the canvas already set. startOnMap seeds progress statics
 * before that first start and waits for screen 2. The key-driven test then reads map fields by
 * reflection after each press, while the others hold the canvas lock and call GameScreen and
 * LevelMapScreen code directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class MapTest {

    private static void startOnMap() throws Exception {
        // The seed only counts before the first start: once a canvas exists, the game is already
        // running with the progress it had, so a later test skips this block.
        if (GameHarness.canvas == null) {
            // three levels unlocked, and every level of section 1 with three stars
            GameScreen.unlockedLevels = 3;
            for (int level = 6; level < 12; level++) {
                GameScreen.levelRatings[level] = 3;
            }
            GameHarness.startPastSplash(-7);
            GameHarness.waitFor(() -> GameHarness.screen() == 2);
        }
    }

    private static Object map() {
        return GameHarness.get(GameHarness.canvas, "map");
    }

    private static int selected() {
        return ((Integer) GameHarness.get(map(), "selectedLevel")).intValue();
    }

    @Test
    public void mapScrollsInEntersUnlockedLevelsOnlyAndGoesBack() throws Exception {
        startOnMap();
        // the achievement dialog is up with its OK command; the scroll is skipped first
        assertTrue(((Boolean) GameHarness.get(map(), "dialogOpen")).booleanValue());
        assertEquals(3, DeviceInfo.getCommandType(14));
        // -5 skips the scroll, and the wait for command slot 1 to read type 0 comes before -6,
        // which the next assertion shows is the press that closes the dialog.
        GameHarness.press(-5);
        GameHarness.waitFor(() -> DeviceInfo.getCommandType(1) == 0);
        GameHarness.press(-6);
        assertFalse(((Boolean) GameHarness.get(map(), "dialogOpen")).booleanValue());

        assertEquals(2, selected());
        GameHarness.waitFor(() -> DeviceInfo.getCommandType(0) == 0);
        GameHarness.press(54);
        assertEquals(3, selected());
        assertEquals(-1, DeviceInfo.getCommandType(0));
        assertEquals(1, DeviceInfo.getCommandType(13));
        // -5 on locked level 3 enters nothing: after three frames for the loop to act,
        // currentLevel is still 0 and keepSelection still false.
        GameHarness.press(-5);
        GameHarness.frames(3);
        assertEquals(0, GameScreen.currentLevel);
        assertFalse(GameScreen.keepSelection);

        // Six -4 presses take the selection from 3 to 9, past 5 into section 1, and the wait lets
        // the section change finish before eight presses of 52 bring it back to 1.
        for (int step = 0; step < 6; step++) {
            GameHarness.press(-4);
        }
        assertEquals(9, selected());
        GameHarness.waitFor(() -> GameScreen.section == 1);
        for (int step = 0; step < 8; step++) {
            GameHarness.press(52);
        }
        assertEquals(1, selected());
        GameHarness.waitFor(() -> ((Integer) GameHarness.get(map(), "scrollX")).intValue() == 0);
        // -6 on unlocked level 1 enters it, and the wait covers both the level change and the
        // return to screen 2, after which keepSelection holds the selection on 1.
        GameHarness.press(-6);
        GameHarness.waitFor(() -> GameScreen.currentLevel == 1 && GameHarness.screen() == 2);
        assertTrue(GameScreen.keepSelection);
        GameHarness.waitFor(() -> DeviceInfo.getCommandType(0) == 0);
        assertEquals(1, selected());

        GameHarness.press(-7);
        assertTrue(SplashScreen.exitMenuShown);
        assertFalse(GameScreen.keepSelection);
    }

    @Test
    public void achievementsAreShownOnceAndProgressSurvivesARestart() throws Exception {
        startOnMap();
        // the map's load showed section 1's achievement and saved it
        assertTrue(GameScreen.messages.isEmpty());
        synchronized (GameHarness.canvas) {
            // a restart loads what the map saved
            GameScreen.unlockedLevels = 1;
            GameScreen.levelRatings[6] = 0;
            GameScreen.loadProgress();
            assertEquals(3, GameScreen.unlockedLevels);
            assertEquals(3, GameScreen.levelRatings[6]);
            assertFalse(GameScreen.checkAchievements());
        }
    }

    @Test
    public void tierForMapsLevelsToSectionsAndClearsTheSavedFlagOnChange() throws Exception {
        startOnMap();
        Method tierFor = LevelMapScreen.class.getDeclaredMethod("tierFor", int.class);
        tierFor.setAccessible(true);
        synchronized (GameHarness.canvas) {
            int section = GameScreen.section;
            // Paired by index: levels 0 and 5 give tier 0, 6 and 11 give tier 1, 12 gives 2 and 23
            // gives 3, six levels to a tier as level / 6 gives (23 / 6 = 3).
            int[] expected = { 0, 0, 1, 1, 2, 3 };
            int[] levels = { 0, 5, 6, 11, 12, 23 };
            for (int index = 0; index < levels.length; index++) {
                assertEquals(expected[index], ((Integer) tierFor.invoke(null, levels[index])).intValue());
            }
            // With saved set and section 2, level 13 gives tier 2, the same section, and saved
            // stays true; level 3 gives tier 0, a change, and saved is cleared.
            GameScreen.saveProgress();
            GameScreen.section = 2;
            tierFor.invoke(null, 13);
            assertTrue((Boolean) GameHarness.get(GameScreen.class, "saved"));
            tierFor.invoke(null, 3);
            assertFalse((Boolean) GameHarness.get(GameScreen.class, "saved"));
            GameScreen.section = section;
        }
    }

    @Test
    public void resolveModePicksTheStoryStage() throws Exception {
        startOnMap();
        synchronized (GameHarness.canvas) {
            int unlocked = GameScreen.unlockedLevels;
            boolean keep = GameScreen.keepSelection;
            int level = GameScreen.currentLevel;
            int section = GameScreen.section;
            boolean intro = LevelMapScreen.introShown;

            LevelMapScreen.introShown = false;
            GameScreen.unlockedLevels = 1;
            GameScreen.currentLevel = 0;
            GameScreen.section = 0;
            GameScreen.levelStage = 0;
            assertEquals(0, LevelMapScreen.resolveMode());
            LevelMapScreen.introShown = true;
            GameScreen.keepSelection = false;
            assertEquals(-1, LevelMapScreen.resolveMode());
            GameScreen.keepSelection = true;
            // Each case is level, section and expected mode: a kept level in a later tier than the
            // section gives twice that tier (6 gives 2, 12 gives 4, 18 gives 6), and level 6 in
            // section 1, its own tier, gives -1.
            int[][] cases = { { 6, 0, 2 }, { 12, 1, 4 }, { 18, 2, 6 }, { 6, 1, -1 } };
            for (int index = 0; index < cases.length; index++) {
                GameScreen.currentLevel = cases[index][0];
                GameScreen.section = cases[index][1];
                assertEquals(cases[index][2], LevelMapScreen.resolveMode());
            }
            // unlockAll yields mode 8, opens all 24 levels and is cleared by resolveMode itself.
            GameScreen.unlockAll = true;
            assertEquals(8, LevelMapScreen.resolveMode());
            assertEquals(24, GameScreen.unlockedLevels);
            assertFalse(GameScreen.unlockAll);

            GameScreen.unlockedLevels = unlocked;
            GameScreen.keepSelection = keep;
            GameScreen.currentLevel = level;
            GameScreen.section = section;
            LevelMapScreen.introShown = intro;
        }
    }
}
