import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Progress and board state shared by the screens. The progress (unlocked levels, section,
 * ratings, records and earned achievements) lives in the record store "progress": the start
 * loads it once, and saveProgress writes it when it has changed since.
 */
public final class GameScreen {

    public static int boardWidth;

    public static int boardHeight;

    public static int columns;

    public static int rows;

    public static boolean landscape;

    public static int screenWidth;

    public static int screenHeight;

    public static boolean keepSelection;

    public static int unlockedLevels = 1;

    public static int section;

    /** The first level of each of the four sections, then the level count. */
    public static final int[] sectionStarts = { 0, 6, 12, 18, 24 };

    public static int levelStage;

    public static int currentLevel;

    /** Stars earned on each level, 0 to 3. */
    public static int[] levelRatings = new int[24];

    /** The levels that hold a record. */
    public static int[] records = new int[0];

    public static boolean messagesPending;

    /** Texts of achievements earned and not yet shown. */
    public static Vector messages = new Vector();

    public static boolean unlockAll;

    /** One bit for each section whose achievement is earned. */
    private static int achievements;

    /** Whether the record store holds the progress as it is. */
    private static boolean saved;

    private static final Random generator = new Random();

    public static int random(int bound) {
        return generator.nextInt(bound);
    }

    public static int getMaxTotal() {
        return sectionStarts[4];
    }

    public static void clearSavedFlag() {
        saved = false;
    }

    public static int indexOf(int[] array, int value) {
        for (int index = 0; index < array.length; index++) {
            if (array[index] == value) {
                return index;
            }
        }
        return -1;
    }

    /**
     * A section whose levels all have three stars earns its achievement once: its text
     * (LevelMapScreen.bonusTextIds) joins the messages. Returns whether one was earned now.
     */
    public static boolean checkAchievements() {
        boolean earned = false;
        for (int section = 0; section < 4; section++) {
            int level = sectionStarts[section];
            while (level < sectionStarts[section + 1] && levelRatings[level] == 3) {
                level++;
            }
            if (level == sectionStarts[section + 1] && (achievements & 1 << section) == 0) {
                achievements |= 1 << section;
                messages.addElement(DeviceInfo.getText(LevelMapScreen.bonusTextIds[section]));
                earned = true;
                saved = false;
            }
        }
        return earned;
    }

    public static void saveProgress() {
        if (saved) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(unlockedLevels);
            out.writeByte(section);
            out.writeByte(achievements);
            for (int level = 0; level < levelRatings.length; level++) {
                out.writeByte(levelRatings[level]);
            }
            out.writeByte(records.length);
            for (int index = 0; index < records.length; index++) {
                out.writeByte(records[index]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("progress", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            saved = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("progress", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                unlockedLevels = in.readByte();
                section = in.readByte();
                achievements = in.readByte();
                for (int level = 0; level < levelRatings.length; level++) {
                    levelRatings[level] = in.readByte();
                }
                records = new int[in.readByte()];
                for (int index = 0; index < records.length; index++) {
                    records[index] = in.readByte();
                }
            }
            store.closeRecordStore();
            saved = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
