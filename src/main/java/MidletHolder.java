/**
 * Hands the running MIDlet to the screens.
 */
public final class MidletHolder {

    static DCSnake midlet;

    public static DCSnake getInstance() {
        return midlet;
    }
}
