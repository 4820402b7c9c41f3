import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in one font and colour, outlined in outlineColor as the soft-key labels are, or
 * plain when outlineColor is -1.
 */
public final class TextPainter {

    private final Font font;

    private final int color;

    private final int outlineColor;

    /** IOException is in the signature StoryScene catches; a system font loads nothing. */
    public TextPainter(Font font, int color, int outlineColor) throws IOException {
        this.font = font;
        this.color = color;
        this.outlineColor = outlineColor;
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        if (outlineColor == -1) {
            g.setColor(color);
            g.drawString(text, x, y, anchor);
        } else {
            SplashScreen.drawOutlinedString(g, text, x, y, anchor, color, outlineColor);
        }
    }

    public final int getLineHeight() {
        return font.getHeight();
    }

    public final int stringWidth(String text) {
        return font.stringWidth(text);
    }
}
