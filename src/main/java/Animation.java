/*
 * Plays one of several FrameSets frame by frame and draws the current frame, either straight from
 * the FrameSet or through the current Sprite's Attachment when a tint or other drawing setting
 * applies. advance adds time to elapsed, steps frameIndex each time a frame's duration is used up,
 * and counts passes in playState: a negative value repeats endlessly, a positive one counts down,
 * and 0 holds the last frame. A loopMode of -2 takes the looping choice from FrameSet.isLooping.
 * The static fields are drawing settings shared by every instance; draw reads them, replaces them
 * for the call and restores them at the end. The no-argument constructor leaves frames and
 * currentFrame null, so only release is usable until frames are set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {
    /**
     * Sets selectable by index through setAnimation; currentFrame is always one of these, which
     * getIndex relies on.
     */
    private FrameSet[] frames;
    private FrameSet currentFrame;
    private int frameIndex;
    /**
     * Time spent in the current frame, in the units passed to advance.
     */
    private int elapsed;
    /**
     * Set true by setAnimation, so advance drops leftover time at each frame change instead of
     * carrying it into the next frame.
     */
    private boolean loop;
    /**
     * -2 means ask the FrameSet, -1 repeats endlessly and 1 plays one pass, as the constructors
     * choose.
     */
    private int loopMode;
    /**
     * Copied from loopMode by setFrameIndex and lowered once per completed pass while positive; 0
     * means finished.
     */
    private int playState;
    /**
     * A tint of -8355712 with mode 0, scales of 1024 and zero offsets lets draw use its direct
     * path; the static block sets exactly these values.
     */
    private static int tintColor;
    private static int tintMode;
    private static int scaleX;
    private static int scaleY;
    private static int offsetX;
    private static int extraOffsetX;
    private static int extraOffsetY;
    private static boolean ready;
    
    private Animation(final FrameSet[] array) {
        setFrames(array, -2);
    }
    
    public Animation(final FrameSet set) {
        this(new FrameSet[] { set });
    }
    
    /**
     * true gives loopMode -1 (endless) and false gives 1 (a single pass).
     */
    public Animation(final FrameSet[] array, final boolean b) {
        setFrames(array, b ? -1 : 1);
    }
    
    public Animation() {
    }
    
    /**
     * The copy shares this frames array and starts again at set 0, frame 0; the current position
     * is not carried over.
     */
    public final Animation copy() {
        if (this.loopMode == -2) {
            return new Animation(this.frames);
        }
        return new Animation(this.frames, this.loopMode == -1);
    }
    
    /**
     * Releases the sets currently held before replacing them, then starts at set 0.
     */
    private void setFrames(final FrameSet[] array, final int loopMode) {
        if (this.frames != null) {
            this.release();
        }
        this.frames = array;
        this.setAnimation(0, loopMode, true);
    }
    
    /**
     * Position within the whole set: for example, a frame starting at 300 with elapsed 40 gives
     * 340.
     */
    private int getTimeInSet() {
        return this.currentFrame.getFrameStart(this.frameIndex) + this.elapsed;
    }
    
    public final ImageFrame getFrameImage(final int n) {
        return this.currentFrame.getSprite(this.frameIndex).getPart(0);
    }
    
    /**
     * Trace with 100-unit frames: elapsed 90 plus n 30 gives 120, which reaches the duration;
     * elapsed drops to 20, then to 0 because loop is set, and frameIndex moves on. Going past the
     * last frame wraps to 0. When the pass count reaches 0, the animation parks on the last frame
     * with elapsed at duration - 1, and the loop ends.
     */
    public final void advance(final int n) {
        int duration = this.currentFrame.getFrameDuration(this.frameIndex);
        for (this.elapsed += n; this.elapsed >= duration; duration = this.currentFrame.getFrameDuration(this.frameIndex)) {
            this.elapsed -= duration;
            if (this.loop) {
                this.elapsed = 0;
            }
            final int count = this.currentFrame.getFrameCount();
            if (++this.frameIndex >= count) {
                // A negative playState is never lowered, so it wraps forever.
                if (this.playState > 0) {
                    --this.playState;
                }
                this.frameIndex = 0;
                if (this.playState == 0) {
                    this.frameIndex = count - 1;
                    this.elapsed = duration - 1;
                    break;
                }
            }
        }
    }
    
    public final void draw(final Graphics graphics, final int x, final int y) {
        int tint = Animation.tintColor;
        final int mode = Animation.tintMode;
        final int sx = Animation.scaleX;
        final int sy = Animation.scaleY;
        final int timeInSet = this.getTimeInSet();
        // -8355712 marks "no tint": use the frame colour, blended towards the next frame.
        if (tint == -8355712) {
            // At the last frame the blend target wraps to frame 0 only when another pass will
            // play; with playState 0 or 1 it stays on the same frame, so the colour does not drift
            // toward the start.
            int nextIndex = this.frameIndex + 1;
            if (nextIndex == this.currentFrame.getFrameCount()) {
                nextIndex = 0;
                boolean wraps;
                if (this.playState != 0) {
                    if (this.playState == 1) {
                        wraps = this.frameIndex != this.currentFrame.getFrameCount() - 1;
                    }
                    else {
                        wraps = true;
                    }
                }
                else {
                    wraps = false;
                }
                if (!wraps) {
                    nextIndex = this.frameIndex;
                }
            }
            final int color = this.currentFrame.getFrameColor(this.frameIndex);
            final int nextColor = this.currentFrame.getFrameColor(nextIndex);
            if (color == nextColor) {
                tint = color;
            }
            else {
                // The blend progress is elapsed out of the current frame's duration.
                tint = ImageLoader.blendColor(color, nextColor, this.elapsed, this.currentFrame.getFrameDuration(this.frameIndex));
            }
        }
        // Untinted, unscaled drawing goes straight to the FrameSet at the set-wide time.
        if (tint == -8355712 && mode == 0 && sx == 1024 && sy == 1024 && Animation.offsetX == 0 && Animation.extraOffsetX <= 1 && Animation.extraOffsetY <= 1) {
            this.currentFrame.draw(graphics, x, y, timeInSet);
        }
        else {
            // The statics are overwritten for the Attachment and put back below, so settings never
            // leak from one draw into the next.
            final int savedTintColor = Animation.tintColor;
            final int savedTintMode = Animation.tintMode;
            final int savedScaleX = Animation.scaleX;
            final int savedScaleY = Animation.scaleY;
            Animation.tintColor = tint;
            Animation.tintMode = mode;
            setScale(sx, sy);
            // Nothing is drawn on this path when the top byte of the tint is zero.
            if ((Animation.tintColor & 0xFF000000) != 0) {
                final Sprite sprite = this.currentFrame.getSprite(this.frameIndex);
                final Attachment attachment = sprite.getExtra();
                final boolean cached = sprite.hasExtra();
                // The Attachment is built only the first time; later calls reuse it and only
                // refresh its settings.
                if (!cached) {
                    final int width = this.currentFrame.getWidth();
                    final int height = this.currentFrame.getHeight();
                    int originX = this.currentFrame.getOriginX();
                    int originY = this.currentFrame.getOriginY();
                    Image image = null;
                    final int[][] elements = sprite.getCommands();
                    // A frame made of a single image element can use that image directly.
                    if (elements.length == 1) {
                        final int[] element = elements[0];
                        // A type-1 element moves the origin by its own offset; element[3] selects
                        // the image and element[4] is passed to the Attachment.
                        if (element[0] == 1) {
                            originX -= element[1];
                            originY -= element[2];
                            image = ImageLoader.getImage(element[3]);
                            attachment.setImage(image, originX, originY, element[4]);
                        }
                    }
                    if (image == null) {
                        // Otherwise the whole frame is rendered into an offscreen buffer the size
                        // of the set, at the set's origin.
                        attachment.createBuffer(width, height, originX, originY);
                        this.currentFrame.draw(attachment.getGraphics(), originX, originY, this.getTimeInSet());
                    }
                }
                // The tint is pushed again only for a new Attachment or when it differs from the
                // cached one.
                if (!cached || attachment.getTint() != Animation.tintColor) {
                    attachment.setTint(Animation.tintColor);
                }
                attachment.setReady(Animation.ready);
                attachment.setTintMode(Animation.tintMode);
                attachment.setScale(Animation.scaleX, Animation.scaleY);
                attachment.setExtraOffset(Animation.extraOffsetX, Animation.extraOffsetY);
                attachment.setMask(0, null);
                attachment.draw(graphics, x, y);
            }
            Animation.tintColor = savedTintColor;
            Animation.tintMode = savedTintMode;
            setScale(savedScaleY, savedScaleX);
        }
    }
    
    public final void setAnimation(final int index, final int loopMode, final boolean b) {
        // Restarts at frame 0 and resets playState; the boolean argument is not read.
        this.currentFrame = this.frames[index];
        this.loopMode = loopMode;
        this.loop = true;
        this.setFrameIndex(0);
    }
    
    public final int getIndex() {
        int index = 0;
        // This is an identity search, so it only terminates if currentFrame is an element of
        // frames.
        while (this.currentFrame != this.frames[index]) {
            ++index;
        }
        return index;
    }
    
    public final int getFrameCount() {
        return this.frames.length;
    }
    
    /**
     * Also restarts the pass count and zeroes elapsed, so any jump begins a fresh play-through.
     */
    public final void setFrameIndex(final int frameIndex) {
        this.frameIndex = frameIndex;
        this.playState = this.loopMode;
        if (this.loopMode == -2) {
            this.playState = 1;
            if (this.currentFrame.isLooping()) {
                this.playState = -1;
            }
        }
        this.elapsed = 0;
    }
    
    public final int getFrame() {
        return this.frameIndex;
    }
    
    public final boolean isFinished() {
        return this.playState == 0;
    }
    
    public final int getOffsetX() {
        return this.currentFrame.getBoundX();
    }
    
    public final int getOffsetY() {
        return this.currentFrame.getBoundY();
    }
    
    public final int getBoundWidth() {
        return this.currentFrame.getBoundWidth();
    }
    
    public final int getBoundHeight() {
        return this.currentFrame.getBoundHeight();
    }
    
    public final int getFrameOffsetX() {
        return this.currentFrame.getSprite(this.frameIndex).getOffsetX();
    }
    
    public final int getFrameOffsetY() {
        return this.currentFrame.getSprite(this.frameIndex).getOffsetY();
    }
    
    public final void release() {
        if (this.frames != null) {
            int n = this.frames.length;
            // Releases each set from last to first, then drops the array so a second call does
            // nothing.
            while (--n >= 0) {
                this.frames[n].release();
            }
            this.frames = null;
        }
    }
    
    private static void setScale(final int x, final int y) {
        Animation.scaleX = x;
        Animation.scaleY = y;
    }
    
    public static boolean isReady() {
        return Animation.ready;
    }
    
    static {
        // Starting values that match draw's direct-path test.
        Animation.tintColor = -8355712;
        Animation.tintMode = 0;
        Animation.scaleX = 1024;
        Animation.scaleY = 1024;
        Animation.offsetX = 0;
        Animation.extraOffsetX = 0;
        Animation.extraOffsetY = 0;
        Animation.ready = false;
    }
}
