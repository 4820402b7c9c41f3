import javax.microedition.lcdui.Graphics;

/**
 * A sprite on screen: plays one animation of a sheet at a time through an Animation, which takes
 * its looping from the FrameSet.
 */
public final class Listener {

    private final FrameSet[] sets;

    private final Animation animation;

    private int x;

    private int y;

    public Listener(Bitmap bitmap, int x, int y) {
        sets = new FrameSet[bitmap.entries.size()];
        bitmap.entries.copyInto(sets);
        animation = new Animation(sets, true);
        setAnimation(0);
        this.x = x;
        this.y = y;
    }

    public final void setAnimation(int index) {
        animation.setAnimation(index, -2, true);
    }

    /** Switches to the animation at the given frame, unless it is already playing. */
    public final void playAnimation(int index, int frame) {
        if (index != animation.getIndex()) {
            setAnimation(index);
            setFrame(frame);
        }
    }

    public final void setFrame(int frame) {
        animation.setFrameIndex(frame);
    }

    public final int getFrame() {
        return animation.getFrame();
    }

    public final int getFrameCount() {
        return current().getFrameCount();
    }

    /** Moves one frame on: wraps when the animation loops, else holds the last frame. */
    public final void nextFrame() {
        animation.advance(current().getFrameDuration(animation.getFrame()));
    }

    /** Part i of the frame showing, as {x, y, width, height} on screen. */
    public final int[] getRect(int index) {
        ImageFrame part = sprite().getPart(index);
        return new int[] { x + part.getX(), y + part.getY(), part.getWidth(), part.getHeight() };
    }

    public final int getRectCount() {
        return sprite().getPartCount();
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void paint(Graphics g) {
        animation.draw(g, x, y);
    }

    private FrameSet current() {
        return sets[animation.getIndex()];
    }

    private Sprite sprite() {
        return current().getSprite(animation.getFrame());
    }
}
