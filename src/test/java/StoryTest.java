/*
 * Tests the story scene, first through the running game after the splash, then on scenes built
 * here with a plain TextPainter and driven under the canvas lock, with private fields read by
 * reflection. step presses key 5 down and up, ticks 100, paints and returns the tick's result,
 * which these tests take to be 0 when the stage ends. entry gives the script row at the current
 * scriptIndex.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StoryTest {

    private static Object story() {
        return GameHarness.get(GameHarness.canvas, "story");
    }

    private static int scriptIndex(Object story) {
        return ((Integer) GameHarness.get(story, "scriptIndex")).intValue();
    }

    private static boolean flag(Object story, String name) {
        return ((Boolean) GameHarness.get(story, name)).booleanValue();
    }

    @Test
    public void firstStartPlaysStageZeroUntilSkippedThenTheMap() throws Exception {
        GameHarness.startPastSplash(-5);
        assertEquals(1, GameHarness.screen());
        // After ten frames the text is up; key 5 then opens the menu box and hides the text.
        GameHarness.frames(10);
        assertTrue(flag(story(), "showText"));
        GameHarness.press(53);
        GameHarness.waitFor(() -> flag(story(), "menuActive"));
        assertFalse(flag(story(), "showText"));
        assertEquals(0, DeviceInfo.getCommandType(12));
        assertEquals(0, DeviceInfo.getCommandType(14));
        // -5 and -6 each move the script on by one entry, and -7 leaves the story for the map,
        // screen 2.
        int box = scriptIndex(story());
        GameHarness.press(-5);
        GameHarness.waitFor(() -> scriptIndex(story()) > box);
        GameHarness.press(-6);
        GameHarness.waitFor(() -> scriptIndex(story()) > box + 1);
        GameHarness.press(-7);
        GameHarness.waitFor(() -> GameHarness.screen() == 2);
    }

    /** A scene of its own, driven frame by frame: key 5 moves each entry on. */
    private static StoryScene scene(int stage) throws Exception {
        GameHarness.start();
        TextPainter painter = new TextPainter(Font.getDefaultFont(), 0, -1);
        StoryScene scene = new StoryScene(painter, painter, new SoundManager());
        scene.setStage((byte) stage);
        scene.setPhase(0);
        scene.setPhase(1);
        return scene;
    }

    private static int step(StoryScene scene) {
        scene.keyEvent(53, 0);
        scene.keyEvent(53, 1);
        int result = scene.tick(100);
        scene.paint(Image.createImage(240, 320).getGraphics());
        return result;
    }

    private static byte[] entry(StoryScene scene) {
        return ((byte[][]) GameHarness.get(StoryScene.class, "script"))[scriptIndex(scene)];
    }

    @Test
    public void stageEightRunsEffectsHidesSpritesAndChangesBackground() throws Exception {
        GameHarness.start();
        synchronized (GameHarness.canvas) {
            StoryScene scene = scene(8);
            // Stage 8 opens flipped and its first tick turns effects on; the entry with code 13
            // hides sprite 1, and the next two steps turn off the effects and then the flip.
            assertTrue(flag(scene, "flipped"));
            scene.tick(100);
            assertTrue(flag(scene, "effectsEnabled"));
            while (entry(scene)[0] != 13) {
                step(scene);
            }
            assertFalse(((boolean[]) GameHarness.get(scene, "spriteVisible"))[1]);
            step(scene);
            assertFalse(flag(scene, "effectsEnabled"));
            step(scene);
            assertFalse(flag(scene, "flipped"));
            int result = -1;
            // Capped at 30 steps, so a stage that never returns 0 fails the assertion instead of
            // hanging.
            for (int count = 0; count < 30 && result != 0; count++) {
                result = step(scene);
            }
            assertEquals(0, result);
        }
    }

    @Test
    public void drawOrderEndsAtMinusOneAndTokensBecomeIconRows() throws Exception {
        GameHarness.start();
        synchronized (GameHarness.canvas) {
            StoryScene scene = scene(0);
            // Stepping stops on the entry with code 7 and argument 2; its draw order lists 3 first
            // and 0 third and ends at -1.
            while (entry(scene)[0] != 7 || entry(scene)[1] != 2) {
                step(scene);
            }
            byte[] order = (byte[]) GameHarness.get(scene, "drawOrder");
            assertEquals(3, order[0]);
            assertEquals(0, order[2]);
            assertEquals(-1, order[3]);
            // This tick builds the menu rows; in each icon row, element 3 holds an array whose
            // element 1 is set.
            scene.tick(100);
            Vector rows = (Vector) GameHarness.get(GameHarness.get(scene, "menu"), "rows");
            // "find the [key] and the [star].": text, icon, text, icon, text
            assertEquals(5, rows.size());
            assertNotNull(((Object[]) ((Object[]) rows.elementAt(1))[3])[1]);
            assertNotNull(((Object[]) ((Object[]) rows.elementAt(3))[3])[1]);
        }
    }

    @Test
    public void themeThreeBoxEndsOnItsCommandOne() throws Exception {
        GameHarness.start();
        synchronized (GameHarness.canvas) {
            // Four ticks bring stage 9 to its box with theme 3; after a paint, keyEvent(1, 3)
            // makes the next tick return 0, ending the stage.
            StoryScene scene = scene(9);
            for (int count = 0; count < 4; count++) {
                scene.tick(100);
            }
            assertTrue(flag(scene, "menuActive"));
            assertEquals(3, ((Integer) GameHarness.get(scene, "theme")).intValue());
            assertEquals(0, DeviceInfo.getCommandType(1));
            scene.paint(Image.createImage(240, 320).getGraphics());
            scene.keyEvent(1, 3);
            assertEquals(0, scene.tick(100));
        }
    }
}
