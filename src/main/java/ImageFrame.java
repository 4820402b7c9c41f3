/**
 * One part of a Sprite: a rectangle with an id, such as a spot on the level map. Positions and
 * sizes are stored in units of 4 pixels, so a signed byte reaches 508 pixels from the sprite's
 * anchor: enough for a map that is wider than the screen.
 */
public final class ImageFrame {

    private final int x;

    private final int y;

    private final int width;

    private final int height;

    private final int id;

    public ImageFrame(byte x, byte y, int width, int height, int id) {
        this.x = x * 4;
        this.y = y * 4;
        this.width = width * 4;
        this.height = height * 4;
        this.id = id;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getId() {
        return id;
    }
}
