import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Brings the game up in MicroEmulator in-process, as org.microemu.app.Headless does, and drives
 * the running canvas with keys. One game a JVM: every test class gets its own fork.
 */
final class GameHarness {

    static DeviceInfo canvas;

    static void start() throws Exception {
        if (canvas != null) {
            return;
        }
        Headless.main(new String[] { "--appclassloader", "system", "DCSnake" });
        waitFor(() -> get(DeviceInfo.class, "canvas") != null);
        canvas = (DeviceInfo) get(DeviceInfo.class, "canvas");
        waitFor(() -> get(canvas, "splash") != null);
    }

    /** Starts the game and answers the sound prompt with the key; returns once the splash is done. */
    static void startPastSplash(int soundKey) throws Exception {
        start();
        waitFor(() -> ((Integer) get(get(canvas, "splash"), "step")).intValue() == 0);
        press(soundKey);
        waitFor(() -> SplashScreen.finished);
        frames(2);
    }

    /** Presses and releases the key, each seen by a frame of the loop, then lets a frame pass. */
    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        waitFor(() -> SplashScreen.keyCode != key);
        canvas.keyReleased(key);
        frames(2);
    }

    /** Waits for whole frames: each one consumes a key code that no screen acts on. */
    static void frames(int count) throws Exception {
        for (int frame = 0; frame < count; frame++) {
            synchronized (canvas) {
                SplashScreen.keyCode = 16777214;
            }
            waitFor(() -> SplashScreen.keyCode != 16777214);
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** A field of the object, or a static one when target is a Class. */
    static Object get(Object target, String name) {
        try {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int screen() {
        return ((Integer) get(canvas, "screen")).intValue();
    }
}
