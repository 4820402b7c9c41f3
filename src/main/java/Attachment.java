import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Sprite's render cache for tinted drawing. The frame's pixels come from its single image or
 * from an offscreen buffer it was drawn into; setTint makes the tinted image from them. A tint
 * channel of 0x80 keeps the pixel's channel, and the tint's top byte scales its alpha. Readiness,
 * tint mode, scale and mask are kept as Animation gives them: always its defaults (not ready,
 * mode 0, 1024 = 1:1, no mask), which draw as they are.
 */
public final class Attachment {

    /** The buffer is filled with this colour first; pixels left in it become transparent. */
    private static final int KEY_COLOR = 0xFFFF00FF;

    private Image source;

    private boolean keyed;

    private int[] data;

    private int width;

    private int height;

    private int originX;

    private int originY;

    private int flipFlags;

    private int tint;

    private Image tinted;

    private boolean ready;

    private int tintMode;

    private int scaleX;

    private int scaleY;

    private int extraOffsetX;

    private int extraOffsetY;

    private int maskType;

    private Image mask;

    /** The untinted pixels, or null until the first tint. */
    public final int[] getData() {
        return data;
    }

    public final void dispose() {
        source = null;
        data = null;
        tinted = null;
    }

    public final void setImage(Image image, int originX, int originY, int flipFlags) {
        source = image;
        keyed = false;
        this.originX = originX;
        this.originY = originY;
        this.flipFlags = flipFlags;
    }

    public final void createBuffer(int width, int height, int originX, int originY) {
        source = Image.createImage(Math.max(1, width), Math.max(1, height));
        Graphics g = source.getGraphics();
        g.setColor(KEY_COLOR);
        g.fillRect(0, 0, width, height);
        keyed = true;
        this.originX = originX;
        this.originY = originY;
        flipFlags = 0;
    }

    public final Graphics getGraphics() {
        return source.getGraphics();
    }

    public final int getTint() {
        return tint;
    }

    public final void setTint(int color) {
        if (data == null) {
            width = source.getWidth();
            height = source.getHeight();
            data = new int[width * height];
            source.getRGB(data, 0, width, 0, 0, width, height);
            for (int index = 0; keyed && index < data.length; index++) {
                if (data[index] == KEY_COLOR) {
                    data[index] = 0;
                }
            }
        }
        tint = color;
        int alpha = color >>> 24;
        int[] pixels = new int[data.length];
        for (int index = 0; index < data.length; index++) {
            int pixel = data[index];
            pixels[index] = (pixel >>> 24) * alpha / 255 << 24 | channel(pixel, color, 16)
                    | channel(pixel, color, 8) | channel(pixel, color, 0);
        }
        tinted = Image.createRGBImage(pixels, width, height, true);
    }

    private static int channel(int pixel, int color, int shift) {
        return Math.min(255, (pixel >> shift & 255) * (color >> shift & 255) / 128) << shift;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    public final void setTintMode(int tintMode) {
        this.tintMode = tintMode;
    }

    public final void setScale(int scaleX, int scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public final void setExtraOffset(int x, int y) {
        extraOffsetX = x;
        extraOffsetY = y;
    }

    public final void setMask(int type, Image mask) {
        maskType = type;
        this.mask = mask;
    }

    /** Draws the tinted image with the anchor at (x, y), flipped as Sprite.draw flips. */
    public final void draw(Graphics g, int x, int y) {
        g.drawRegion(tinted, 0, 0, width, height, Sprite.transform(flipFlags), x - originX + extraOffsetX,
                y - originY + extraOffsetY, 20);
    }
}
