/*
 * Tests sprite records, tinted and timed animations, sheet loading, the Walker script and GameData
 * flags. Records go to Sprite.read as raw bytes and are drawn onto a 40 by 40 mutable image, which
 * MIDP starts all white, so a pixel still 0xFFFFFF was not drawn. Tests that draw or load a sheet
 * start the emulated game first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest {

    private static final int NEUTRAL = 0xFF808080;

    /** A sprite record: part 7 at (-2, 3) sized 4 by 5 units, and a red fill of 6 by 4 at (1, 2). */
    private static final byte[] FILL = { 10, 10, 1, 7, -2, 3, 4, 5, 1, 2, (byte) 255, 0, 0, 1, 2, 6, 4 };

    private static Sprite sprite(byte[] data) {
        Sprite sprite = new Sprite(false);
        // read returns the position after the record, so matching the array length proves every
        // byte was consumed.
        assertEquals(data.length, sprite.read(data, 0, false));
        return sprite;
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private static Image canvas() {
        return Image.createImage(40, 40);
    }

    @Test
    public void readGivesPartsAndCommandsThatDrawWhereTheRecordSays() throws Exception {
        GameHarness.start();
        Sprite sprite = sprite(FILL);
        // Part positions are in 4 px units: -2 and 3 read back as -8 and 12.
        assertEquals(-8, sprite.findPart(7).getX());
        assertEquals(12, sprite.findPart(7).getY());
        assertNull(sprite.findPart(8));
        assertEquals(1, sprite.getOffsetX());
        Image image = canvas();
        sprite.draw(image.getGraphics(), 10, 10);
        // The red fill at (10 + 1, 10 + 2) sized 6 by 4 covers x 11 to 16 and y 12 to 15, so (16,
        // 15) is its last pixel and (17, 12) lies just outside it.
        assertEquals(0xFF0000, pixel(image, 11, 12));
        assertEquals(0xFF0000, pixel(image, 16, 15));
        assertEquals(0xFFFFFF, pixel(image, 17, 12));

        // an image command: piece 1 of 2 of the 16x16 icon 131081, mirrored
        byte[] data = { 16, 16, 0, 1, 1, 0, 0, 0x11, 0, 2, 0, 9, 1 };
        Sprite icon = sprite(data);
        int[] command = icon.getCommands()[0];
        // The piece is 8 px wide, half the 16 px icon, and command[4] holds the flip flag 1; the
        // source's (0, 0) pixel turns up at (7, 15), while column 8 stays white.
        assertEquals(8, ImageLoader.getImage(command[3]).getWidth());
        assertEquals(1, command[4]);
        image = canvas();
        icon.draw(image.getGraphics(), 0, 0);
        assertEquals(pixel(DeviceInfo.getImage(131081), 0, 0), pixel(image, 7, 15));
        assertEquals(0xFFFFFF, pixel(image, 8, 0));
    }

    private static FrameSet set(boolean looping, int[] colors) {
        Sprite[] sprites = { sprite(FILL), sprite(FILL), sprite(FILL) };
        return new FrameSet(sprites, new int[] { 10, 10, 10 }, colors, looping);
    }

    @Test
    public void animationPlaysItsPassesThenHoldsTheLastFrame() throws Exception {
        // Three frames of 10 units make 30, and four advances give 40, so the one-shot animation
        // finishes and holds its last frame, 2, even after more time.
        Animation once = new Animation(set(false, new int[] { NEUTRAL, NEUTRAL, NEUTRAL }));
        for (int frame = 1; frame < 5; frame++) {
            once.advance(10);
        }
        assertTrue(once.isFinished());
        assertEquals(2, once.getFrame());
        once.advance(10);
        assertEquals(2, once.getFrame());

        // Looping, 40 units pass frames 0, 1 and 2, wrap to 0 at 30 and reach 1 at 40.
        Animation looping = new Animation(set(true, new int[] { NEUTRAL, NEUTRAL, NEUTRAL }));
        for (int frame = 1; frame < 5; frame++) {
            looping.advance(10);
        }
        assertFalse(looping.isFinished());
        assertEquals(1, looping.getFrame());

        // Built from an array of sets with false, even a looping set stops after one pass: three
        // advances cover its 30 units.
        Animation passes = new Animation(new FrameSet[] { set(true, new int[] { NEUTRAL, NEUTRAL, NEUTRAL }) }, false);
        for (int frame = 1; frame < 4; frame++) {
            passes.advance(10);
        }
        assertTrue(passes.isFinished());
    }

    @Test
    public void frameColoursTintBlendAndHide() throws Exception {
        GameHarness.start();
        Animation animation = new Animation(set(true, new int[] { 0xFF404040, 0xFF808080, 0x00808080 }));
        Image image = canvas();
        animation.draw(image.getGraphics(), 10, 10);
        // Frame 0's 0x40 grey against the 0x80 neutral halves the red: 255 * 0x40 / 0x80 gives
        // 0x7F.
        assertEquals(0x7F0000, pixel(image, 12, 12));

        // half way through frame 0 the colour is half way to frame 1's
        animation.setFrameIndex(0);
        // After 5 of 10 units the grey is half way from 0x40 to 0x80, at 0x60, and 255 * 0x60 /
        // 0x80 gives 0xBF.
        animation.advance(5);
        image = canvas();
        animation.draw(image.getGraphics(), 10, 10);
        assertEquals(0xBF0000, pixel(image, 12, 12));

        animation.advance(5);
        animation.advance(10);
        image = canvas();
        animation.draw(image.getGraphics(), 10, 10);
        assertEquals(0xFFFFFF, pixel(image, 12, 12));
    }

    @Test
    public void listenerPlaysALoadedSheet() throws Exception {
        GameHarness.start();
        LoadContext context = new LoadContext();
        Bitmap sheet = ResourceLoader.load(65620, false, context);
        assertTrue(sheet == ResourceLoader.load(65620, false, context));
        Listener spots = new Listener(sheet, 0, 0);
        spots.setAnimation(4);
        assertEquals(24, spots.getRectCount());
        // level 6 is the first of section 1, which starts 128 px in
        assertEquals(136, spots.getRect(6)[0]);

        Listener cursor = new Listener(ResourceLoader.load(65614, false, context), 0, 0);
        assertEquals(4, cursor.getFrameCount());
        // Six steps end on frame 3, the last of four; playing animation 2 again after one step
        // keeps it at frame 1 instead of restarting, and the next step goes to 0.
        for (int step = 0; step < 6; step++) {
            cursor.nextFrame();
        }
        assertEquals(3, cursor.getFrame());
        cursor.playAnimation(2, 0);
        cursor.nextFrame();
        cursor.playAnimation(2, 0);
        assertEquals(1, cursor.getFrame());
        cursor.nextFrame();
        assertEquals(0, cursor.getFrame());

        sheet.entries.removeAllElements();
        assertFalse(sheet == ResourceLoader.load(65620, false, context));
    }

    @Test
    public void walkerFollowsItsScriptAndStartsOver() {
        Walker walker = new Walker(0, 0, 1);
        walker.setScript(new byte[] { 1, 3, 2, 2 });
        // Reading the script as pairs of direction and count, five steps run 3 along x and then 2
        // along y, and the sixth starts over at x 4.
        for (int step = 0; step < 5; step++) {
            walker.advance(null);
        }
        assertEquals(3, walker.getX());
        assertEquals(2, walker.getY());
        walker.advance(null);
        assertEquals(4, walker.getX());

        // a shorter script given in the second pair starts at its own beginning
        for (int step = 0; step < 3; step++) {
            walker.advance(null);
        }
        // Three more steps take x to 6 and y to 3, so the script is in its second pair when the
        // new one's direction 3 moves x back to 5.
        assertEquals(3, walker.getY());
        walker.setScript(new byte[] { 3, 1 });
        walker.advance(null);
        assertEquals(5, walker.getX());
    }

    @Test
    public void entityFlagsTakeTheirArgument() {
        GameData entity = new GameData();
        entity.setDead(true);
        entity.setWon(true);
        assertTrue(entity.isDead() && entity.isWon());
        entity.setDead(false);
        entity.setWon(false);
        assertFalse(entity.isDead());
        assertFalse(entity.isWon());
    }
}
