import java.util.Hashtable;

/**
 * The sheets one screen has loaded, so that its next load of the same id reuses them. A sheet
 * whose entries were emptied (LevelMapScreen.unload) is loaded again.
 */
public final class LoadContext {

    private final Hashtable sheets = new Hashtable();

    final Bitmap get(int id) {
        Bitmap bitmap = (Bitmap) sheets.get(new Integer(id));
        if (bitmap != null && bitmap.entries.isEmpty()) {
            return null;
        }
        return bitmap;
    }

    final void put(int id, Bitmap bitmap) {
        sheets.put(new Integer(id), bitmap);
    }
}
