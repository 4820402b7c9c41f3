import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the saved progress once and shows the game canvas, whose loop runs the game.
 */
public final class DCSnake extends MIDlet {

    private DeviceInfo canvas;

    public DCSnake() {
        MidletHolder.midlet = this;
    }

    protected void startApp() {
        if (canvas == null) {
            GameScreen.loadProgress();
            canvas = new DeviceInfo();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        DeviceInfo.pause();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stop();
    }

    /** Shows the frame the loop has drawn so far. */
    public final void refresh() {
        canvas.repaint();
    }

    public static void openUrl(String url) {
        try {
            MidletHolder.getInstance().platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
