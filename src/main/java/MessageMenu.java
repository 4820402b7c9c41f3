import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text box of rows. A row is one cell of text, or several cells of icons and text side by side;
 * text wraps to its cell and breaks at the two characters \n. Its commands go to the canvas's soft
 * keys. In mode 2, 2 and 8 held down scroll a text taller than the box.
 */
public final class MessageMenu {

    private int spacing;

    private int margin;

    /** The anchor of a cell that gives 0. */
    private int align;

    private TextPainter[] painters = new TextPainter[3];

    /** Each row is {int[] widths, int[] anchors, String[] texts, Image[] icons, Integer painter}. */
    private Vector rows = new Vector();

    /** Each option is {command id, command type}. */
    private Vector options = new Vector();

    private int mode;

    private int width;

    private int height;

    private int scroll;

    private int scrollStep;

    public final void setStyle(int spacing, int margin, int align) {
        this.spacing = spacing;
        this.margin = margin;
        this.align = align;
    }

    public final void setPainters(TextPainter first, TextPainter second, TextPainter third) {
        painters[0] = first;
        painters[1] = second;
        painters[2] = third;
    }

    /** One cell across the row, drawn with painter number painter. */
    public final void setLine(int row, int painter, String text, Image icon, int anchor) {
        setRow(row, new Object[] { new int[] { -1 }, new int[] { anchor }, new String[] { text },
                new Image[] { icon }, new Integer(painter) });
    }

    /** Cells of the given widths; a width of -1 takes what the others leave. */
    public final void setIconLine(int row, int[] widths, int[] anchors, String[] texts, Image[] icons) {
        setRow(row, new Object[] { widths, anchors, texts, icons, new Integer(0) });
    }

    public final void addText(String text, Image icon, int anchor) {
        setLine(rows.size(), 0, text, icon, anchor);
    }

    private void setRow(int row, Object[] cells) {
        if (rows.size() <= row) {
            rows.setSize(row + 1);
        }
        rows.setElementAt(cells, row);
    }

    public final void setOption(int commandId, int type) {
        options.addElement(new int[] { commandId, type });
    }

    public final void applyCommands() {
        for (int index = 0; index < options.size(); index++) {
            int[] option = (int[]) options.elementAt(index);
            DeviceInfo.addCommand(option[0], option[1]);
        }
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The height the rows take at the given width, margins included, at most maxHeight. */
    public final int measure(int width, int maxHeight) {
        return Math.min(paintRows(null, 0, 0, width - 2 * margin) + 2 * margin, maxHeight);
    }

    public final void update(int ms) {
        if (scrollStep == 0) {
            return;
        }
        int hidden = paintRows(null, 0, 0, width - 2 * margin) + 2 * margin - height;
        scroll = Math.max(0, Math.min(hidden, scroll + scrollStep * ms / 10));
    }

    public final void keyEvent(int key, int type) {
        if (mode == 2 && type == 1) {
            scrollStep = 0;
        } else if (mode == 2 && type == 0) {
            int code = DeviceInfo.getKeyChar(key);
            scrollStep = code == 50 ? -1 : code == 56 ? 1 : scrollStep;
        }
    }

    public final void paint(Graphics g, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, width, height);
        paintRows(g, x + margin, y + margin - scroll, width - 2 * margin);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Lays the rows out at the given width and returns their height; draws them if g is set. */
    private int paintRows(Graphics g, int x, int y, int rowWidth) {
        int top = y;
        for (int index = 0; index < rows.size(); index++) {
            Object[] row = (Object[]) rows.elementAt(index);
            if (row != null) {
                y += paintRow(g, row, x, y, rowWidth) + spacing;
            }
        }
        return Math.max(0, y - top - spacing);
    }

    private int paintRow(Graphics g, Object[] row, int x, int y, int rowWidth) {
        int[] widths = (int[]) row[0];
        int[] anchors = (int[]) row[1];
        String[] texts = (String[]) row[2];
        Image[] icons = (Image[]) row[3];
        TextPainter painter = painters[((Integer) row[4]).intValue()];
        int rest = rowWidth;
        for (int cell = 0; cell < widths.length; cell++) {
            rest -= Math.max(0, widths[cell]);
        }
        int rowHeight = 0;
        for (int cell = 0; cell < widths.length; cell++) {
            int cellWidth = widths[cell] < 0 ? rest : widths[cell];
            int anchor = (anchors[cell] == 0 ? align : anchors[cell]) & (Graphics.HCENTER | Graphics.RIGHT);
            int anchorX = anchor == Graphics.HCENTER ? x + cellWidth / 2 : anchor == Graphics.RIGHT ? x + cellWidth : x;
            anchor = (anchor == 0 ? Graphics.LEFT : anchor) | Graphics.TOP;
            int cellHeight = 0;
            if (icons != null && icons[cell] != null) {
                if (g != null) {
                    g.drawImage(icons[cell], anchorX, y, anchor);
                }
                cellHeight = icons[cell].getHeight();
            }
            if (texts != null && texts[cell] != null) {
                String[] lines = wrapText(texts[cell], painter, cellWidth);
                for (int line = 0; line < lines.length; line++) {
                    if (g != null) {
                        painter.drawString(g, lines[line], anchorX, y + cellHeight, anchor);
                    }
                    cellHeight += painter.getLineHeight();
                }
            }
            rowHeight = Math.max(rowHeight, cellHeight);
            x += cellWidth;
        }
        return rowHeight;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final void dispose() {
        rows.removeAllElements();
        options.removeAllElements();
    }

    /**
     * Breaks the text at each \n (the two characters), then into lines that fit the width, at the
     * last space that fits or, in a word too long for a line, at the last character.
     */
    public static String[] wrapText(String text, TextPainter painter, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int lineBreak = text.indexOf("\\n", start);
            int stop = lineBreak < 0 ? text.length() : lineBreak;
            if (start == stop) {
                lines.addElement("");
            }
            while (start < stop) {
                int end = start + 1;
                while (end < stop && painter.stringWidth(text.substring(start, end + 1)) <= width) {
                    end++;
                }
                int space = text.lastIndexOf(' ', end);
                if (end < stop && space > start) {
                    end = space + 1;
                }
                lines.addElement(text.substring(start, end).trim());
                start = end;
            }
            if (lineBreak < 0) {
                break;
            }
            start = lineBreak + 2;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
