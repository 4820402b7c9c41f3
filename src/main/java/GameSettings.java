/**
 * The game's top-level state: 10 while the splash runs, 50 once it has handed over.
 */
public final class GameSettings {

    public static int state = 10;

    public static int lastState = 10;
}
