import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's full-screen canvas and its loop, and what the screens ask of the device: screen
 * size, texts (/text.txt, one "id=text" a line), images (/img/id.png), keys and the soft-key
 * commands. There is one, made by DCSnake; the screens reach it through static members.
 *
 * Each frame draws, in this order of precedence, the pause screen, the exit menu, the splash, or
 * the story scene or the level map. A key press sets SplashScreen.keyCode, which the frame
 * consumes; after the splash it also reaches the story or the map: a soft key as (command id, 3)
 * for the command it holds, other keys as (key, 0) on press and (key, 1) on release.
 */
public final class DeviceInfo extends Canvas implements Runnable {

    private static final int STORY = 1;

    private static final int MAP = 2;

    private static DeviceInfo canvas;

    private static final Hashtable texts = new Hashtable();

    /** Command id and type held by the left (0) and right (1) soft key; id -1 for none. */
    private static final int[] commandIds = { -1, -1 };

    private static final int[] commandTypes = new int[2];

    private static TextPainter painter;

    private volatile Thread thread;

    private Image buffer;

    private SplashScreen splash;

    private StoryScene story;

    private LevelMapScreen map;

    /** STORY or MAP once the splash has handed over. */
    private int screen;

    DeviceInfo() {
        canvas = this;
        setFullScreenMode(true);
    }

    public static int getScreenWidth() {
        return canvas.getWidth();
    }

    public static int getScreenHeight() {
        return canvas.getHeight();
    }

    public static String getText(int id) {
        String text = (String) texts.get(new Integer(id));
        return text == null ? "" : text;
    }

    /** The image with the given id, or null when there is none. */
    public static Image getImage(int id) {
        try {
            return Image.createImage("/img/" + id + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    /** A type 0 command takes the left soft key while it is free, any other the right one. */
    public static void addCommand(int id, int type) {
        int key = type == 0 && (commandIds[0] == -1 || commandIds[0] == id) ? 0 : 1;
        commandIds[key] = id;
        commandTypes[key] = type;
    }

    public static void clearCommands() {
        commandIds[0] = -1;
        commandIds[1] = -1;
    }

    /** The type of the command with this id, -1 if no soft key holds it. */
    public static int getCommandType(int id) {
        for (int key = 0; key < 2; key++) {
            if (commandIds[key] == id) {
                return commandTypes[key];
            }
        }
        return -1;
    }

    /** Digits as they are; the arrows and fire as 2, 4, 6, 8 and 5 (50, 52, 54, 56, 53). */
    public static int getKeyChar(int key) {
        if (key >= 0) {
            return key;
        }
        switch (canvas.getGameAction(key)) {
            case UP:
                return 50;
            case LEFT:
                return 52;
            case FIRE:
                return 53;
            case RIGHT:
                return 54;
            case DOWN:
                return 56;
        }
        return key;
    }

    public static int getLineHeight() {
        return painter.getLineHeight();
    }

    public static void prepareDialog() {
        clearCommands();
    }

    /** The exit menu's "no": the map goes on. */
    public static void resume() {
        canvas.map.enter();
    }

    public static void resumeState(int state, int subState) {
        GameSettings.state = state;
        canvas.screen = subState;
    }

    /** pauseApp and hideNotify: keeps where the game was for the pause screen to restore. */
    static void pause() {
        if (!SplashScreen.paused) {
            SplashScreen.savedState = GameSettings.state;
            SplashScreen.savedSubState = canvas.screen;
            SplashScreen.paused = true;
        }
    }

    protected void showNotify() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    protected void hideNotify() {
        pause();
    }

    final void stop() {
        thread = null;
    }

    public void run() {
        try {
            if (splash == null) {
                loadTexts();
                Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                painter = new TextPainter(font, 0x69340D, -1);
                SoundManager sound = new SoundManager();
                story = new StoryScene(painter, new TextPainter(font, 0xFFFFFF, 0x24165), sound);
                map = new LevelMapScreen(painter, sound);
                splash = new SplashScreen();
                splash.loadResources();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        long last = System.currentTimeMillis();
        while (thread == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            frame((int) (now - last));
            last = now;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private synchronized void frame(int delta) {
        if (buffer == null) {
            buffer = Image.createImage(getWidth(), getHeight());
        }
        Graphics g = buffer.getGraphics();
        SplashScreen.screenGraphics = g;
        if (SplashScreen.paused) {
            SplashScreen.drawPauseScreen(g);
        } else if (SplashScreen.exitMenuShown) {
            splash.drawExitMenu(g);
        } else if (!SplashScreen.finished) {
            splash.drawSplash(g);
            if (SplashScreen.finished) {
                play();
            }
        } else if (screen == STORY) {
            if (story.tick(delta) == 0) {
                story.setPhase(2);
                story.release();
                showMap();
            } else {
                story.paint(g);
                drawCommands(g);
            }
        } else {
            int result = map.update(delta);
            if (result == 0) {
                SplashScreen.exitMenuShown = true;
            } else if (result == 1) {
                GameScreen.keepSelection = true;
                map.unload();
                play();
            } else {
                map.paint(g);
                drawCommands(g);
            }
        }
        SplashScreen.clearKey();
    }

    /** The story stage that LevelMapScreen.resolveMode gives, if any, then the map. */
    private void play() {
        int mode = LevelMapScreen.resolveMode();
        if (mode >= 0) {
            story.setStage((byte) mode);
            story.setPhase(0);
            story.setPhase(1);
            screen = STORY;
        } else {
            showMap();
        }
    }

    private void showMap() {
        for (int stage = 0; stage < 4; stage++) {
            map.load(stage);
        }
        map.enter();
        screen = MAP;
    }

    private void drawCommands(Graphics g) {
        if (commandIds[0] != -1) {
            SplashScreen.drawButtonLabel(getText(commandIds[0]), 0xFFFFFF, -5, g);
        }
        if (commandIds[1] != -1) {
            SplashScreen.drawOutlinedString(g, getText(commandIds[1]), SplashScreen.screenWidth - 6,
                    SplashScreen.softKeyY - 5, Graphics.TOP | Graphics.RIGHT, 0xFFFFFF, 0x24165);
        }
    }

    protected void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void keyPressed(int key) {
        key(key, 0);
    }

    protected void keyReleased(int key) {
        key(key, 1);
    }

    private synchronized void key(int key, int type) {
        if (type == 0) {
            SplashScreen.keyCode = key;
        }
        if (SplashScreen.paused || SplashScreen.exitMenuShown || !SplashScreen.finished) {
            return;
        }
        if (key == -6 || key == -7) {
            key = commandIds[key == -6 ? 0 : 1];
            if (type != 0 || key == -1) {
                return;
            }
            type = 3;
        }
        if (screen == STORY) {
            story.keyEvent(key, type);
        } else if (screen == MAP) {
            map.handleKey(key, type);
        }
    }

    private static void loadTexts() throws IOException {
        InputStream in = DeviceInfo.class.getResourceAsStream("/text.txt");
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        StringBuffer line = new StringBuffer();
        for (int c = reader.read(); ; c = reader.read()) {
            if (c == '\n' || c == -1) {
                String entry = line.toString();
                int equals = entry.indexOf('=');
                if (equals > 0) {
                    texts.put(new Integer(Integer.parseInt(entry.substring(0, equals))), entry.substring(equals + 1));
                }
                line.setLength(0);
                if (c == -1) {
                    break;
                }
            } else {
                line.append((char) c);
            }
        }
        reader.close();
    }
}
