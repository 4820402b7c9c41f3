import javax.microedition.lcdui.Graphics;

/**
 * One animation of a sheet: its frames (a Sprite each) with their durations and colours. The
 * bounds enclose what every frame draws, from each Sprite's offset and size; the origin is the
 * anchor's place inside them.
 */
public final class FrameSet {

    private final Sprite[] sprites;

    private final int[] durations;

    private final int[] colors;

    private final boolean looping;

    private int boundX;

    private int boundY;

    private int boundWidth;

    private int boundHeight;

    public FrameSet(Sprite[] sprites, int[] durations, int[] colors, boolean looping) {
        this.sprites = sprites;
        this.durations = durations;
        this.colors = colors;
        this.looping = looping;
        int right = 0;
        int bottom = 0;
        for (int index = 0; index < sprites.length; index++) {
            Sprite sprite = sprites[index];
            if (index == 0 || sprite.getOffsetX() < boundX) {
                boundX = sprite.getOffsetX();
            }
            if (index == 0 || sprite.getOffsetY() < boundY) {
                boundY = sprite.getOffsetY();
            }
            right = Math.max(right, sprite.getOffsetX() + sprite.getWidth());
            bottom = Math.max(bottom, sprite.getOffsetY() + sprite.getHeight());
        }
        boundWidth = right - boundX;
        boundHeight = bottom - boundY;
    }

    public final int getFrameCount() {
        return sprites.length;
    }

    public final Sprite getSprite(int index) {
        return sprites[index];
    }

    public final int getFrameDuration(int index) {
        return durations[index];
    }

    /** The time at which the frame starts, counted from the start of the first. */
    public final int getFrameStart(int index) {
        int start = 0;
        for (int frame = 0; frame < index; frame++) {
            start += durations[frame];
        }
        return start;
    }

    public final int getFrameColor(int index) {
        return colors[index];
    }

    public final boolean isLooping() {
        return looping;
    }

    public final int getWidth() {
        return boundWidth;
    }

    public final int getHeight() {
        return boundHeight;
    }

    public final int getOriginX() {
        return -boundX;
    }

    public final int getOriginY() {
        return -boundY;
    }

    public final int getBoundX() {
        return boundX;
    }

    public final int getBoundY() {
        return boundY;
    }

    public final int getBoundWidth() {
        return boundWidth;
    }

    public final int getBoundHeight() {
        return boundHeight;
    }

    /** Draws the frame that is showing at the given time; past the end, the last one. */
    public final void draw(Graphics g, int x, int y, int timeInSet) {
        int frame = 0;
        while (frame < sprites.length - 1 && timeInSet >= durations[frame]) {
            timeInSet -= durations[frame++];
        }
        sprites[frame].draw(g, x, y);
    }

    /** Drops the render caches of the frames. */
    public final void release() {
        for (int index = 0; index < sprites.length; index++) {
            sprites[index].clearExtra();
        }
    }
}
