/*
 * Pauses and resumes the running game and works its exit menu, reading the SplashScreen statics
 * after each key. startOnMap seeds two unlocked levels and waits for command slot 13 to read type
 * 1. pauseAndContinue writes the pause statics under the canvas lock and resumes with 53, key 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The branches run first: the job's test ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    private static void startOnMap() throws Exception {
        if (GameHarness.canvas == null) {
            GameScreen.unlockedLevels = 2;
            GameHarness.startPastSplash(-7);
            GameHarness.waitFor(() -> DeviceInfo.getCommandType(13) == 1);
        }
    }

    /** Pauses with the given state saved, then ends the pause with 5. */
    private static void pauseAndContinue(int state, int savedState) throws Exception {
        synchronized (GameHarness.canvas) {
            GameSettings.state = state;
            SplashScreen.savedState = savedState;
            SplashScreen.savedSubState = 1;
            SplashScreen.paused = true;
        }
        GameHarness.press(53);
        assertFalse(SplashScreen.paused);
    }

    @Test
    public void branchesNoStateStateTenAndExitMenuUpAreNotRestored() throws Exception {
        startOnMap();
        // savedState -1 leaves nothing to restore, and state 10 stays 10 after the resume; in both
        // cases screen 2 is left as it was.
        pauseAndContinue(50, -1);
        assertEquals(2, GameHarness.screen());
        pauseAndContinue(10, 50);
        assertEquals(10, GameSettings.state);
        assertEquals(2, GameHarness.screen());
        GameSettings.state = 50;

        // With the exit menu up, pauseApp records state 50 with sub-state 2. Resuming with -5
        // leaves the menu up, and after -7 closes it, three more frames show it is not brought
        // back.
        SplashScreen.exitMenuShown = true;
        MidletHolder.getInstance().pauseApp();
        assertEquals(50, SplashScreen.savedState);
        assertEquals(2, SplashScreen.savedSubState);
        GameHarness.press(-5);
        assertFalse(SplashScreen.paused);
        assertTrue(SplashScreen.exitMenuShown);
        GameHarness.press(-7);
        assertFalse(SplashScreen.exitMenuShown);
        GameHarness.frames(3);
        assertFalse(SplashScreen.exitMenuShown);
    }

    @Test
    public void pauseScreenAndExitMenuThenMoreGamesEndsTheMidlet() throws Exception {
        startOnMap();
        DCSnake midlet = MidletHolder.getInstance();
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        midlet.pauseApp();
        assertTrue(SplashScreen.paused);
        GameHarness.press(54);
        assertTrue(SplashScreen.paused);
        // 54 does not end the pause; -6 does, going back to state 50 on screen 2.
        GameHarness.press(-6);
        assertFalse(SplashScreen.paused);
        assertEquals(50, GameSettings.state);
        assertEquals(2, GameHarness.screen());

        GameHarness.press(-7);
        assertTrue(SplashScreen.exitMenuShown);
        GameHarness.press(-7);
        assertFalse(SplashScreen.exitMenuShown);
        GameHarness.waitFor(() -> DeviceInfo.getCommandType(13) == 1);
        GameHarness.press(-7);
        assertTrue(SplashScreen.exitMenuShown);
        // a confirm that is still set when the next frame draws the menu moves one stage only
        SplashScreen splash = (SplashScreen) GameHarness.get(GameHarness.canvas, "splash");
        // -6 is pressed and this draw runs while the lock is held; once the loop's own frame has
        // taken the key as well, exitStep reads 1.
        synchronized (GameHarness.canvas) {
            GameHarness.canvas.keyPressed(-6);
            splash.drawExitMenu(Image.createImage(240, 320).getGraphics());
        }
        GameHarness.waitFor(() -> SplashScreen.keyCode != -6);
        assertEquals(1, ((Integer) GameHarness.get(splash, "exitStep")).intValue());
        GameHarness.canvas.keyPressed(-6);
        // The second -6 ends the MIDlet, which shows as its context going null.
        GameHarness.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
    }
}
