import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	
	private int width;
	
	private int height;
	
	private ImageFrame[] parts;
	
	private int[][] commands;
	
	private Attachment extra;
	
	/**
	 * With empty true the part and command lists start empty, so draw and findPart work before
	 * read; with false they stay null until read.
	 */
	public Sprite(boolean empty) {
		if (empty) {
			parts = new ImageFrame[] {  };
			commands = new int[][] {  };
		}
	}
	
	public final int getWidth() {
		return width;
	}
	
	public final int getHeight() {
		return height;
	}
	
	/**
	 * Parses one record starting at pos and returns the position just past it. Sizes, counts and
	 * ids are unsigned bytes; offsets are signed.
	 */
	public final int read(byte[] data, int pos, boolean flag) {
		width = data[pos++] & 255;
		height = data[pos++] & 255;
		int count = data[pos++] & 255;
		parts = new ImageFrame[count];
		for (int index = 0; index < count; index++) {
			int frameId = data[pos++] & 255;
			byte x = data[pos++];
			byte y = data[pos++];
			int w = data[pos++] & 255;
			int h = data[pos++] & 255;
			parts[index] = new ImageFrame(x, y, w, h, frameId);
		}
		count = data[pos++] & 255;
		commands = new int[count][];
		// One scratch pair is reused for every image command: load fills slot 0 with the image id
		// and slot 1 with the flip flags.
		int[] imageInfo = new int[2];
		for (int index = 0; index < count; index++) {
			byte type = data[pos++];
			if (type == 1) {
				// image command: type, x, y, image id, flip flags
				int[] command = new int[5];
				command[1] = data[pos++];
				command[2] = data[pos++];
				int packed = data[pos++] & 255;
				// The high nibble is stored minus one, so it ranges 1 to 16 and the low nibble 0
				// to 15; 0x23 gives high 3 and low 3.
				int pieceCount = (packed >> 4) + 1;
				int pieceIndex = packed & 15;
				// Big-endian 32-bit value. The sign of the first byte is shifted out by the << 24.
				packed = data[pos++] << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
				int flipFlags = data[pos++] & 255;
				ImageLoader.load(packed, flipFlags, pieceIndex, pieceCount, flag, imageInfo);
				command[3] = imageInfo[0];
				command[4] = imageInfo[1];
				commands[index] = command;
			} else {
				// colour command: type, colour, x, y, width, height
				int color = 0xff000000 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
				int[] command = new int[6];
				command[2] = data[pos++];
				command[3] = data[pos++];
				command[4] = data[pos++] & 255;
				command[5] = data[pos++] & 255;
				command[1] = color;
				commands[index] = command;
			}
			// Any type other than 1 is read in the colour layout.
			commands[index][0] = type;
		}
		return pos;
	}
	
	public final void draw(Graphics g, int off_x, int off_y) {
		int count = commands.length;
		for (int index = 0; index < count; index++) {
			int[] command = commands[index];
			int type = command[0];
			if (type == 1) {
				int drawX = command[1] + off_x;
				int drawY = command[2] + off_y;
				int imageId = command[3];
				int flags = command[4];
				Image img = ImageLoader.getImage(imageId);
				if (flags != 0) {
					int trans = transform(flags);
					// Anchor 20 is TOP|LEFT.
					g.drawRegion(
							img, 0, 0, img.getWidth(), img.getHeight(), trans, drawX, drawY, 20);
				} else
					g.drawImage(img, drawX, drawY, 20);
			} else {
				// The colour is set for every non-image type, but only type 2 fills.
				g.setColor(command[1]);
				if (type == 2)
					g.fillRect(off_x + command[2], off_y + command[3], command[4], command[5]);
			}
		}
		
	}
	
	/**
	 * The drawRegion transform of an image command's flip flags.
	 */
	static int transform(int flags) {
		int trans = 0;
		if ((flags & 1) != 0)
			trans = 2;
		if ((flags & 2) != 0)
			trans |= 1;
		// Bit 1 mirrors horizontally (2) and bit 2 flips vertically (1); both give 3,
		// a 180 degree turn.
		return trans;
	}
	
	/**
	 * Searches from the end, so with duplicate ids the last part wins; null if none match.
	 */
	public final ImageFrame findPart(int part_id) {
		int i = parts.length;
		while (--i >= 0) {
			if (parts[i].getId() == part_id)
				return parts[i];
		}
		return null;
	}
	
	public final ImageFrame getPart(int index) {
		return parts[index];
	}
	
	public final int getPartCount() {
		return parts.length;
	}
	
	/**
	 * The left edge of what the commands draw: the smallest command x, 0 without commands.
	 */
	public final int getOffsetX() {
		return edge(1);
	}
	
	/**
	 * The top edge of what the commands draw: the smallest command y, 0 without commands.
	 */
	public final int getOffsetY() {
		return edge(2);
	}
	
	// Image commands hold x and y in slots 1 and 2, colour commands in slots 2 and 3.
	private int edge(int slot) {
		int edge = 0;
		for (int index = 0; index < commands.length; index++) {
			int[] command = commands[index];
			int value = command[command[0] == 1 ? slot : slot + 1];
			if (index == 0 || value < edge)
				edge = value;
		}
		return edge;
	}
	
	public final int[][] getCommands() {
		return commands;
	}
	
	public final Attachment getExtra() {
		// Created on first request, so this never returns null.
		if (extra == null)
			extra = new Attachment();
		return extra;
	}
	
	public final boolean hasExtra() {
		// An attachment without data counts as absent.
		if (extra != null && extra.getData() != null)
			return true;
		return false;
	}
	
	public final void clearExtra() {
		if (extra != null) {
			extra.dispose();
			extra = null;
		}
	}
	
}
