import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The image table that sprite commands draw from. A resource image is cut into equal pieces side
 * by side; each piece taken gets an id, and the same piece asked again keeps it.
 */
public final class ImageLoader {

    private static final Vector images = new Vector();

    private static final Hashtable ids = new Hashtable();

    /**
     * Puts the image id of piece index (of count) of the resource image in out[0] and the flip
     * flags in out[1].
     */
    public static void load(int resourceId, int flipFlags, int index, int count, boolean flag, int[] out) {
        String key = resourceId + "/" + index + "/" + count;
        Integer id = (Integer) ids.get(key);
        if (id == null) {
            Image whole = DeviceInfo.getImage(resourceId);
            int width = whole.getWidth() / count;
            images.addElement(count == 1 ? whole
                    : Image.createImage(whole, index * width, 0, width, whole.getHeight(), 0));
            id = new Integer(images.size() - 1);
            ids.put(key, id);
        }
        out[0] = id.intValue();
        out[1] = flipFlags;
    }

    public static Image getImage(int imageId) {
        return (Image) images.elementAt(imageId);
    }

    /** Each of the four channels moves from a towards b by elapsed / duration. */
    public static int blendColor(int a, int b, int elapsed, int duration) {
        int color = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int from = a >>> shift & 255;
            int to = b >>> shift & 255;
            color |= (from + (to - from) * elapsed / duration) << shift;
        }
        return color;
    }
}
