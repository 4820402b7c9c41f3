/*
 * Checks the title and the sound prompt, once through the running game's keys and once on a fresh
 * SplashScreen drawn by hand under the canvas lock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void titleThenSoundPromptWaitsThenLogoHandsOverToTheStory() throws Exception {
        GameHarness.start();
        GameHarness.waitFor(() -> ((Integer) GameHarness.get(GameHarness.get(GameHarness.canvas, "splash"), "step")).intValue() == 0);
        // 52, key 4, is ignored at the prompt: five frames later the splash has not finished and
        // state is still 10.
        GameHarness.press(52);
        GameHarness.frames(5);
        assertFalse(SplashScreen.finished);
        assertEquals(10, GameSettings.state);

        // -6 turns sound on and lets the splash finish into state 50.
        GameHarness.press(-6);
        assertTrue(SoundManager.enabled);
        assertEquals(16777215, SplashScreen.keyCode);
        GameHarness.waitFor(() -> SplashScreen.finished);
        assertEquals(50, GameSettings.state);
        assertEquals(50, GameSettings.lastState);
        GameHarness.frames(2);
        // a first start with no progress plays story stage 0
        assertEquals(1, GameHarness.screen());
        assertEquals(0, ((Byte) GameHarness.get(GameHarness.get(GameHarness.canvas, "story"), "stage")).intValue());
    }

    @Test
    public void soundPromptTakesRightSoftKeyAsNoAndIgnoresOtherKeys() throws Exception {
        GameHarness.start();
        SplashScreen splash = new SplashScreen();
        splash.loadResources();
        Graphics g = Image.createImage(240, 320).getGraphics();
        synchronized (GameHarness.canvas) {
            // Twenty draws bring the fresh splash to its prompt, step 0; key 49 leaves it there,
            // while -7 turns sound off and moves to step 1, and clearKey keeps the running game
            // from seeing that -7.
            for (int frame = 0; frame < 20; frame++) {
                splash.drawSplash(g);
            }
            SplashScreen.keyCode = 49;
            splash.drawSplash(g);
            assertEquals(0, ((Integer) GameHarness.get(splash, "step")).intValue());
            SoundManager.setEnabled(true);
            SplashScreen.keyCode = -7;
            splash.drawSplash(g);
            assertFalse(SoundManager.enabled);
            assertEquals(1, ((Integer) GameHarness.get(splash, "step")).intValue());
            SplashScreen.clearKey();
        }
    }
}
