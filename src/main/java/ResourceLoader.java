import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads sprite sheets from the class path. The sheet with id N is the file /sheet/N.bin:
 *
 * <pre>
 * animation count                      one byte; then for each animation (a FrameSet):
 *   flags                              one byte, bit 0 set: the animation loops
 *   frame count                        one byte; then for each frame:
 *     duration                         one byte, in the time units Animation.advance counts
 *     colour                           four bytes, ARGB; 0xFF808080 draws untinted
 *     sprite record                    as Sprite.read reads it: width, height, parts (id, x, y,
 *                                      w, h; in 4 px units, see ImageFrame), then commands
 *                                      (1: x, y, piece, image id, flip flags; 2: rgb, x, y, w, h)
 * </pre>
 *
 * All values are unsigned but the part and command positions, which are signed.
 */
public final class ResourceLoader {

    public static Bitmap load(int id, boolean flag, LoadContext context) throws IOException {
        Bitmap bitmap = context.get(id);
        if (bitmap != null) {
            return bitmap;
        }
        InputStream in = ResourceLoader.class.getResourceAsStream("/sheet/" + id + ".bin");
        if (in == null) {
            throw new IOException("no sheet " + id);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[512];
        for (int count = in.read(chunk); count > 0; count = in.read(chunk)) {
            bytes.write(chunk, 0, count);
        }
        in.close();
        byte[] data = bytes.toByteArray();
        bitmap = new Bitmap();
        int pos = 0;
        int animations = data[pos++] & 255;
        for (int animation = 0; animation < animations; animation++) {
            boolean looping = (data[pos++] & 1) != 0;
            int frames = data[pos++] & 255;
            Sprite[] sprites = new Sprite[frames];
            int[] durations = new int[frames];
            int[] colors = new int[frames];
            for (int frame = 0; frame < frames; frame++) {
                durations[frame] = data[pos++] & 255;
                colors[frame] = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16
                        | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
                pos += 4;
                sprites[frame] = new Sprite(false);
                pos = sprites[frame].read(data, pos, flag);
            }
            bitmap.entries.addElement(new FrameSet(sprites, durations, colors, looping));
        }
        context.put(id, bitmap);
        return bitmap;
    }
}
