/*
 * Shows the startup splash, the two-stage exit menu and the pause screen, drawing at fixed 240x320
 * coordinates and reacting to the static keyCode, which these methods read and overwrite but never
 * read from any other source. drawSplash is called once per frame and advances step: step -1 holds
 * for 20 calls, step 0 waits for a sound choice, and steps 1 to 25 play a scripted logo sequence.
 * During its 10 calls, the final stage sets GameSettings.state to 50, frees the splash images and
 * player, and sets finished. loadResources must run before drawSplash, because each step
 * dereferences the loaded images. The static block measures the screen once and derives the menu
 * layout, the font and the soft-key baseline.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SplashScreen {
    /**
     * Filled once from DeviceInfo in the static block; the exit menu uses it for the full-screen
     * clear and for right-label placement.
     */
    public static final int screenWidth;
    private static int screenHeight;
    private static boolean smallScreen;
    private static int menuTop;
    private static int menuItemWidth;
    private static int menuItemHeight;
    private static int menuSpacing;
    private static int menuBottom;
    private static Font font;
    public static boolean visible;
    public static boolean finished;
    public static Graphics screenGraphics;
    private Image background = null;
    private Image[] logoParts;
    private Image gameLogo;
    private Image soundAsk;
    private Image logo51 = null;
    private Image logo52 = null;
    private Image lastScreen = null;
    private Image levelStar = null;
    private Player player = null;
    public static Image logoImage;
    public static Image splashImage;
    /**
     * Per-step call counter for the steps that hold for several calls; it is reset to 0 whenever
     * such a step completes.
     */
    private int tick;
    /**
     * Splash script position; -1 is the first screen, and values above 25 fall through to default
     * and only keep counting.
     */
    private int step = -1;
    static int softKeyY;
    public static int keyCode;
    /**
     * Exit menu stage: 0 asks for confirmation, 1 shows the games page text, and 2 opens the page
     * and ends the MIDlet.
     */
    private int exitStep;
    private String[] moreGamesText = { "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053", "wap.games.example" };
    public static boolean exitMenuShown;
    public static int savedState;
    public static int savedSubState;
    public static boolean paused;

    public static void clearKey() {
        SplashScreen.keyCode = 16777215;
    }
    
    public final void loadResources() {
        // Images load in order; the first failure jumps to the catch, leaving that field and all
        // later ones null and printing one message.
        try {
            splashImage = Image.createImage("/splash.png");
            logoImage = Image.createImage("/logo_0.png");
            this.gameLogo = Image.createImage("/logo2/gameLogo.png");
            this.soundAsk = Image.createImage("/logo2/soundAsk.png");
            this.background = Image.createImage("/logo2/bg.png");
            this.logoParts = new Image[6];
            for (int i = 0; i < 6; i++) {
                this.logoParts[i] = Image.createImage("/logo2/logo" + i + ".png");
            }
            this.logo51 = Image.createImage("/logo2/logo51.png");
            this.logo52 = Image.createImage("/logo2/logo52.png");
            this.lastScreen = Image.createImage("/logo2/last.png");
            this.levelStar = Image.createImage("/logo2/levelstar.png");
            Image.createImage("/logo2/hotG.png");
            // The player reads the bundled MP3 through the class of a String, which resolves an
            // absolute resource path.
            this.player = Manager.createPlayer("".getClass().getResourceAsStream("/gj.mp3"), "audio/mpeg");
            return;
        }
        catch (Exception ex) {
            System.out.println("there is a error when init");
        }
    }
    
    public final void drawSplash(final Graphics graphics) {
        // Steps 2..25 form the logo animation and run at a fixed pace.
        if (this.step >= 2 && this.step <= 25) {
            try {
                Thread.sleep(80L);
            }
            catch (Exception ex) {}
        }
        switch (this.step) {
            // Black fill, then the logo anchored TOP|HCENTER and the star centred; this screen
            // holds for 20 calls before step becomes 0.
            case -1: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(this.gameLogo, 120, 64, 17);
                graphics.drawImage(this.levelStar, 120, 160, 3);
                this.tick++;
                if (this.tick < 20) {
                    return;
                }
                this.tick = 0;
                break;
            }
            // This screen waits on keyCode every call and sets step to 1 itself, returning before
            // the shared increment at the end.
            case 0: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(this.gameLogo, 120, 64, 17);
                graphics.drawImage(this.soundAsk, 0, 261, 20);
                graphics.drawImage(this.levelStar, 120, 160, 3);
                // Sound prompt: right soft key declines, left soft key / fire / 5 enables sound.
                switch (SplashScreen.keyCode) {
                    case -7: {
                        SoundManager.setEnabled(false);
                        this.step = 1;
                        return;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        try {
                            // A failing start is only logged; sound is still enabled.
                            this.player.start();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        SoundManager.setEnabled(true);
                        this.step = 1;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            // The first logo frame holds for 10 calls; from step 2 on, each break passes a single
            // call before the next step.
            case 1: {
                graphics.drawImage(this.background, 0, 0, 20);
                graphics.drawImage(this.logoParts[2], 46, 131, 20);
                graphics.drawImage(this.logoParts[0], 97, 139, 20);
                graphics.drawImage(this.logoParts[1], 149, 139, 20);
                this.tick++;
                if (this.tick < 10) {
                    return;
                }
                this.tick = 0;
                break;
            }
            case 2: {
                graphics.drawImage(this.background, 0, 0, 20);
                graphics.drawImage(this.logoParts[2], 46, 134, 20);
                graphics.drawImage(this.logoParts[0], 97, 142, 20);
                graphics.drawImage(this.logoParts[1], 149, 142, 20);
                break;
            }
            case 3: {
                graphics.drawImage(this.background, 0, 0, 20);
                graphics.drawImage(this.logoParts[2], 46, 143, 20);
                graphics.drawImage(this.logoParts[0], 97, 151, 20);
                graphics.drawImage(this.logoParts[1], 149, 151, 20);
                break;
            }
            case 4: {
                graphics.drawImage(this.background, 0, 0, 20);
                break;
            }
            case 5: {
                graphics.drawImage(this.background, 0, 0, 20);
                graphics.drawImage(this.logo51, 95, 124, 20);
                break;
            }
            case 6: {
                graphics.drawImage(this.background, 0, 0, 20);
                graphics.drawImage(this.logo52, 95, 123, 20);
                break;
            }
            case 7: {
                graphics.drawImage(this.background, 0, 0, 20);
                break;
            }
            case 8: {
                graphics.drawImage(this.background, 0, 0, 20);
                graphics.drawImage(this.logo51, 95, 124, 20);
                break;
            }
            case 9: {
                graphics.drawImage(this.background, 0, 0, 20);
                graphics.drawImage(this.logo52, 95, 123, 20);
                graphics.drawImage(this.logoParts[5], 152, 118, 20);
                break;
            }
            case 10: {
                graphics.drawImage(this.background, 0, 0, 20);
                graphics.drawImage(this.logo51, 43, 124, 20);
                graphics.drawImage(this.logo52, 147, 123, 20);
                break;
            }
            case 11: {
                graphics.drawImage(this.background, 0, 0, 20);
                graphics.drawImage(this.logo52, 43, 123, 20);
                graphics.drawImage(this.logoParts[5], 97, 118, 20);
                graphics.drawImage(this.logo51, 147, 124, 20);
                break;
            }
            case 12: {
                graphics.drawImage(this.background, 0, 0, 20);
                graphics.drawImage(this.logo52, 95, 123, 20);
                graphics.drawImage(this.logoParts[5], 152, 118, 20);
                break;
            }
            case 13: {
                graphics.drawImage(this.background, 0, 0, 20);
                graphics.drawImage(this.logo51, 43, 124, 20);
                graphics.drawImage(this.logo52, 147, 123, 20);
                break;
            }
            case 14: {
                graphics.drawImage(this.background, 0, 0, 20);
                graphics.drawImage(this.logo52, 43, 123, 20);
                graphics.drawImage(this.logoParts[2], 97, 145, 20);
                graphics.drawImage(this.logo51, 147, 124, 20);
                break;
            }
            case 15: {
                graphics.drawImage(this.background, 0, 0, 20);
                graphics.drawImage(this.logoParts[2], 97, 143, 20);
                graphics.drawImage(this.logoParts[5], 152, 121, 20);
                break;
            }
            case 16: {
                graphics.drawImage(this.background, 0, 0, 20);
                graphics.drawImage(this.logoParts[5], 47, 121, 20);
                graphics.drawImage(this.logoParts[2], 97, 130, 20);
                break;
            }
            case 17: {
                graphics.drawImage(this.background, 0, 0, 20);
                graphics.drawImage(this.logo52, 43, 123, 20);
                graphics.drawImage(this.logoParts[2], 97, 126, 20);
                graphics.drawImage(this.logo51, 147, 124, 20);
                break;
            }
            case 18: {
                graphics.drawImage(this.background, 0, 0, 20);
                graphics.drawImage(this.logoParts[2], 97, 127, 20);
                graphics.drawImage(this.logoParts[5], 152, 122, 20);
                break;
            }
            case 19: {
                graphics.drawImage(this.background, 0, 0, 20);
                graphics.drawImage(this.logoParts[3], 45, 167, 20);
                graphics.drawImage(this.logoParts[2], 97, 131, 20);
                break;
            }
            case 20: {
                graphics.drawImage(this.background, 0, 0, 20);
                graphics.drawImage(this.logoParts[3], 45, 132, 20);
                graphics.drawImage(this.logoParts[2], 97, 131, 20);
                graphics.drawImage(this.logoParts[5], 152, 124, 20);
                break;
            }
            case 21: {
                graphics.drawImage(this.background, 0, 0, 20);
                graphics.drawImage(this.logoParts[3], 45, 127, 20);
                graphics.drawImage(this.logoParts[2], 97, 131, 20);
                graphics.drawImage(this.logo52, 147, 123, 20);
                break;
            }
            case 22: {
                graphics.drawImage(this.background, 0, 0, 20);
                graphics.drawImage(this.logoParts[3], 45, 124, 20);
                graphics.drawImage(this.logoParts[2], 97, 131, 20);
                break;
            }
            case 23: {
                graphics.drawImage(this.background, 0, 0, 20);
                graphics.drawImage(this.logoParts[3], 45, 127, 20);
                graphics.drawImage(this.logoParts[2], 97, 131, 20);
                graphics.drawImage(this.logoParts[4], 150, 150, 20);
                break;
            }
            case 24: {
                graphics.drawImage(this.background, 0, 0, 20);
                graphics.drawImage(this.logoParts[3], 45, 127, 20);
                graphics.drawImage(this.logoParts[2], 97, 131, 20);
                graphics.drawImage(this.logoParts[4], 150, 141, 20);
                break;
            }
            case 25: {
                graphics.drawImage(this.background, 0, 0, 20);
                graphics.drawImage(this.logoParts[3], 45, 127, 20);
                graphics.drawImage(this.logoParts[2], 97, 131, 20);
                graphics.drawImage(this.logoParts[4], 150, 133, 20);
                // Tick runs from 0 to 9 here; tick 5 switches the game state before tick 9 frees
                // the resources, so the state change comes first.
                if (this.tick == 9) {
                    // Release splash resources; the exit screen image is kept.
                    this.gameLogo = null;
                    this.soundAsk = null;
                    this.background = null;
                    for (int index = 0, count = this.logoParts.length; index < count; ++index) {
                        this.logoParts[index] = null;
                    }
                    this.logoParts = null;
                    this.logo51 = null;
                    this.logo52 = null;
                    this.levelStar = null;
                    try {
                        // Closing errors are ignored; the player is dropped either way.
                        this.player.stop();
                        this.player.close();
                    }
                    catch (Exception ex) {}
                    this.player = null;
                    System.gc();
                    SplashScreen.finished = true;
                }
                if (this.tick == 5) {
                    GameSettings.lastState = 50;
                    GameSettings.state = 50;
                }
                this.tick++;
                if (this.tick < 10) {
                    return;
                }
                // After the tenth call step becomes 26 and later calls draw nothing.
                this.tick = 0;
                break;
            }
            default: {
                break;
            }
        }
        ++this.step;
    }
    
    /**
     * Two-stage exit menu. At exitStep 0 the confirmation is shown: -7 resumes and hides the menu,
     * and -6 moves to stage 1. At stage 1, -7 ends the MIDlet, while -6 opens the games page and
     * then ends it. A -6 is consumed, so it moves one stage only.
     */
    public final void drawExitMenu(final Graphics graphics) {
        // Key handling comes before drawing, so the stage shown on this call already reflects the
        // key.
        switch (SplashScreen.keyCode) {
            case -7: {
                switch (this.exitStep) {
                    case 0: {
                        DeviceInfo.resume();
                        SplashScreen.exitMenuShown = false;
                        break;
                    }
                    case 1: {
                        MidletHolder.getInstance().notifyDestroyed();
                        break;
                    }
                }
                break;
            }
            case -6: {
                ++this.exitStep;
                // Clearing the key stops the next call from advancing another stage on the same
                // press.
                clearKey();
                switch (this.exitStep) {
                    case 2: {
                        DCSnake.openUrl("wapd.games.example");
                        MidletHolder.getInstance().notifyDestroyed();
                        break;
                    }
                }
                break;
            }
        }
        switch (this.exitStep) {
            case 0: {
                // Stage 0 clears the whole screen through the shared screenGraphics rather than
                // the passed Graphics.
                final Graphics target = SplashScreen.screenGraphics;
                target.setColor(0);
                target.fillRect(0, 0, SplashScreen.screenWidth, SplashScreen.screenHeight);
                break;
            }
            case 1: {
                graphics.drawImage(this.lastScreen, 0, 0, 20);
                break;
            }
            default: {
                break;
            }
        }
        graphics.setColor(16777215);
        // Lines of the games text fall at 88, 111 and 134, each 23 pixels lower, centred at x 120.
        int lineY = 88;
        switch (this.exitStep) {
            case 0: {
                graphics.drawString("\u786e\u8ba4\u9000\u51fa\uff1f", 120, 160, 17);
                break;
            }
            case 1: {
                for (int index = 0, count = this.moreGamesText.length; index < count; ++index, lineY += 23) {
                    graphics.drawString(this.moreGamesText[index], 120, lineY, 17);
                }
                break;
            }
        }
        // Both labels go through screenGraphics at softKeyY - 5: the left one is anchored TOP|LEFT
        // at x 6, and the right one TOP|RIGHT, 6 pixels from the right edge.
        drawButtonLabel((this.exitStep == 0) ? "是" : "确认", 16777215, -5, SplashScreen.screenGraphics);
        final String rightLabel = (this.exitStep == 0) ? "否" : "退出";
        final Graphics target = SplashScreen.screenGraphics;
        target.setColor(16777215);
        drawOutlinedString(target, rightLabel, SplashScreen.screenWidth - 6, SplashScreen.softKeyY - 5, 24, 16777215, 0x24165);
    }

    /**
     * Draws the text four times, shifted one pixel left, right, up and down in the outline colour,
     * then once on top in the main colour, giving a one-pixel border.
     */
    static void drawOutlinedString(Graphics graphics, String text, int x, int y, int anchor, int color, int outlineColor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Places the label TOP|LEFT at x 6, yOffset pixels from softKeyY.
     */
    static void drawButtonLabel(String text, int color, int yOffset, Graphics graphics) {
        graphics.setColor(color);
        drawOutlinedString(graphics, text, 6, SplashScreen.softKeyY + yOffset, 20, color, 0x24165);
    }
    
    public static void drawPauseScreen(final Graphics graphics) {
        switch (SplashScreen.keyCode) {
            case -6:
            case -5:
            case 53: {
                SplashScreen.paused = false;
                // The saved state is restored only when one was stored (savedState is -1 when none
                // is), the game state is not 10, and the exit menu is not open.
                if (SplashScreen.savedState != -1 && GameSettings.state != 10 && !SplashScreen.exitMenuShown) {
                    DeviceInfo.resumeState(SplashScreen.savedState, SplashScreen.savedSubState);
                }
                // The key is overwritten so the same press does not act again on the next frame.
                SplashScreen.keyCode = 268435455;
                break;
            }
            default: {
                break;
            }
        }
        // The pause screen is redrawn in full on every call, with its left label 10 pixels above
        // softKeyY.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString("\u6e38\u620f\u6682\u505c\u4e2d", 120, 160, 17);
        drawButtonLabel("继续游戏", 16777215, -10, graphics);
    }

    static {
        final String[] array = { "\u672c\u6e38\u620f\u4e3a\u8bd5\u73a9\u7248\u6e38\u620f", "\u8bd5\u73a9\u540e\u53ef\u81ea\u884c\u9009\u62e9", "\u8d2d\u4e70\u8be5\u6e38\u620f\u3002", "\u60a8\u5c1a\u672a\u8d2d\u4e70\u3002", "\u8d2d\u4e70\u4e00\u6b21\uff0c\u4ed8\u6b3e6\u5143\u3002", "(\u65e0\u6708\u79df\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c", "\u9700\u53d1\u90013\u6761\u77ed\u4fe1)", "\u5373\u53ef\u83b7\u5f97\u5b8c\u6574\u7248\u6e38\u620f\u3002", "\u6c38\u4e45\u4f7f\u7528\uff0c", "\u4e0d\u518d\u6536\u53d6\u4efb\u4f55\u8d39\u7528\u3002", "\u5982\u6709\u4efb\u4f55\u7591\u95ee\uff0c", "\u8bf7\u4e0eACME\u5ba2\u670d\u8054\u7cfb\uff0c", "\u7535\u8bdd\uff1a000-00000000", "\u90ae\u7bb1\uff1asupport@mail.example" };
        final String[] array2 = { "\u611f\u8c22\u60a8\u7684\u8d2d\u4e70\uff01", "\u672c\u6e38\u620f\u5df2\u8f6c\u4e3a\u5b8c\u6574\u7248\u6e38\u620f", "\u53ef\u6c38\u4e45\u4f7f\u7528\uff0c", "\u4e0d\u518d\u6536\u53d6\u4efb\u4f55\u8d39\u7528\u3002", "\u5982\u6709\u4efb\u4f55\u7591\u95ee\uff0c", "\u8bf7\u4e0eACME\u5ba2\u670d\u8054\u7cfb\uff0c", "\u7535\u8bdd\uff1a000-00000000", "\u90ae\u7bb1\uff1asupport@mail.example" };
        screenWidth = DeviceInfo.getScreenWidth();
        screenHeight = DeviceInfo.getScreenHeight();
        // A width of 128 selects the small layout; every other width uses the large one.
        SplashScreen.smallScreen = (SplashScreen.screenWidth == 128);
        SplashScreen.menuTop = (SplashScreen.smallScreen ? 52 : 77);
        SplashScreen.menuItemWidth = (SplashScreen.smallScreen ? 79 : 116);
        SplashScreen.menuItemHeight = (SplashScreen.smallScreen ? 37 : 54);
        // The height left below menuTop, minus a bottom margin, is split into three gaps. For
        // example, a large layout at height 320 gives (320 - 77 - 64) / 3 = 59 and menuBottom 77 +
        // 118 = 195; a small layout at height 160 gives (160 - 52 - 50) / 3 = 19 and menuBottom
        // 90.
        SplashScreen.menuSpacing = (SplashScreen.screenHeight - SplashScreen.menuTop - (SplashScreen.smallScreen ? 50 : 64)) / 3;
        SplashScreen.menuBottom = SplashScreen.menuTop + (SplashScreen.menuSpacing << 1);
        // Pick the system font size whose height is closest to 18 pixels.
        final int[] heights = { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight(), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight(), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight() };
        int bestDiff = 100;
        int best = -1;
        // The comparison is strict, so a tie keeps the smaller size; for example, heights 14, 18
        // and 22 pick medium.
        for (int index = 0; index < 3; index++) {
            if (Math.abs(heights[index] - 18) < bestDiff) {
                best = index;
                bestDiff = Math.abs(heights[index] - 18);
            }
        }
        SplashScreen.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, best == 0 ? Font.SIZE_SMALL : (best == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE));
        SplashScreen.visible = true;
        SplashScreen.finished = false;
        SplashScreen.logoImage = null;
        SplashScreen.splashImage = null;
        // The soft-key baseline sits 20 pixels above the bottom edge, for example at 300 on a
        // 320-pixel screen.
        softKeyY = screenHeight - 18 - 2;
        SplashScreen.exitMenuShown = false;
        SplashScreen.savedState = -1;
        SplashScreen.savedSubState = -1;
        SplashScreen.paused = false;
    }
}
