import java.util.Vector;

/**
 * A loaded sprite sheet: its animations, one FrameSet each, in the order of the sheet.
 */
public final class Bitmap {

    public Vector entries = new Vector();
}
