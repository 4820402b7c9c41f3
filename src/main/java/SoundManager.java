import javax.microedition.lcdui.Graphics;

/**
 * The sound setting chosen at the sound prompt, and the panel that dialogs are drawn on.
 */
public final class SoundManager {

    public static boolean enabled;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public final void paintPanel(Graphics g, int x, int y, int width, int height) {
        g.setColor(0xF0E0B0);
        g.fillRect(x, y, width, height);
        g.setColor(0x69340D);
        g.drawRect(x, y, width - 1, height - 1);
    }
}
