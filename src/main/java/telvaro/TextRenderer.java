package telvaro;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Badge;

/**
 * A bitmap font drawn from one font image and its metrics, and a static registry of clipped,
 * scrollable text boxes (the carousel) that Engine uses for slot 0. Metrics layout: u8 cell width,
 * u8 cell height, u8 first character, u8 glyph count, u8 glyphs per image row, then one u8 width
 * per glyph. A space, or any character the font lacks, advances by the space width set by
 * setStyle; '|' breaks lines in wrapped text.
 */
public final class TextRenderer {
    private Image image;
    private int cellWidth;
    private int cellHeight;
    private int firstChar;
    private int columns;
    private int[] widths;
    private int spaceWidth = 5;
    /**
     * One Object[] per registered box: the wrapped lines, the box data from showMenu (x, y, width,
     * height, start x and y offsets, line anchor, scroll step), the font, and the state (text x, y
     * of the first line, scroll bits).
     */
    private static Vector boxes = new Vector();
    private static final int UP_SCROLLABLE = 1;
    private static final int DOWN_SCROLLABLE = 2;

    public TextRenderer(Image fontImage, byte[] metrics) {
        image = fontImage;
        cellWidth = metrics[0] & 0xff;
        cellHeight = metrics[1] & 0xff;
        firstChar = metrics[2] & 0xff;
        widths = new int[metrics[3] & 0xff];
        columns = metrics[4] & 0xff;
        for (int i = 0; i < widths.length; i++) {
            widths[i] = metrics[5 + i] & 0xff;
        }
    }

    /**
     * Sets the width in pixels of a space.
     */
    public final void setStyle(int width) {
        spaceWidth = width;
    }

    /**
     * The handle that Platform and the more-games dialog measure with.
     */
    public final Object getFont() {
        return this;
    }

    public final int getHeight() {
        return cellHeight;
    }

    public final int getWidth(Badge text) {
        return text == null ? 0 : width(text.toString());
    }

    private int width(String line) {
        int w = 0;
        for (int i = 0; i < line.length(); i++) {
            w += advance(line.charAt(i));
        }
        return w;
    }

    private int advance(char c) {
        int glyph = c - firstChar;
        return glyph >= 0 && glyph < widths.length ? widths[glyph] + 1 : spaceWidth;
    }

    /**
     * Draws one line; anchor takes the Graphics LEFT/HCENTER/RIGHT and TOP/VCENTER/BOTTOM bits. A
     * null text draws nothing.
     */
    public final void drawText(Graphics g, int x, int y, Badge text, int anchor) {
        if (text != null) {
            drawLine(g, x, y, text.toString(), anchor);
        }
    }

    private void drawLine(Graphics g, int x, int y, String line, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width(line) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width(line);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= cellHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= cellHeight;
        }
        for (int i = 0; i < line.length(); i++) {
            int glyph = line.charAt(i) - firstChar;
            if (glyph >= 0 && glyph < widths.length) {
                g.drawRegion(image, glyph % columns * cellWidth, glyph / columns * cellHeight, widths[glyph], cellHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += advance(line.charAt(i));
        }
    }

    /**
     * Breaks the text at '|' and wherever a line would grow wider than maxWidth, draws the lines
     * one font height apart and returns how many there were.
     */
    public final int drawWrapped(Graphics g, int x, int y, Badge text, int anchor, int maxWidth) {
        if (text == null) {
            return 0;
        }
        String[] lines = wrap(text.toString(), maxWidth);
        for (int i = 0; i < lines.length; i++) {
            drawLine(g, x, y + i * cellHeight, lines[i], anchor);
        }
        return lines.length;
    }

    private String[] wrap(String text, int maxWidth) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('|', start);
            String paragraph = text.substring(start, end == -1 ? text.length() : end);
            String line = "";
            int from = 0;
            while (from < paragraph.length()) {
                int space = paragraph.indexOf(' ', from);
                String word = paragraph.substring(from, space == -1 ? paragraph.length() : space);
                String joined = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && width(joined) > maxWidth) {
                    lines.addElement(line);
                    joined = word;
                }
                line = joined;
                from = space == -1 ? paragraph.length() : space + 1;
            }
            lines.addElement(line);
            if (end == -1) {
                break;
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Removes every registered box.
     */
    public static void reset() {
        boxes.removeAllElements();
    }

    /**
     * Registers a box for the text, wrapped to the box width. box holds x, y, width and height,
     * the text's start offsets from the box corner, the anchor of each line and the scroll step.
     */
    public static void showMenu(Badge text, int[] box, TextRenderer font) {
        int[] state = {box[0] + box[4], box[1] + box[5], 0};
        boxes.addElement(new Object[]{font.wrap(text.toString(), box[2]), box, font, state});
        updateFlags(boxes.size() - 1);
    }

    /**
     * The number of registered boxes; the last one has index getSelection() - 1.
     */
    public static int getSelection() {
        return boxes.size();
    }

    private static void updateFlags(int slot) {
        Object[] entry = (Object[]) boxes.elementAt(slot);
        int[] box = (int[]) entry[1];
        int[] state = (int[]) entry[3];
        state[2] = 0;
        if (state[1] < box[1]) {
            state[2] |= UP_SCROLLABLE;
        }
        if (textBottom(entry) > box[1] + box[3]) {
            state[2] |= DOWN_SCROLLABLE;
        }
    }

    /**
     * The y just below a box's last line at its current scroll position.
     */
    private static int textBottom(Object[] entry) {
        return ((int[]) entry[3])[1] + ((String[]) entry[0]).length * ((TextRenderer) entry[2]).cellHeight;
    }

    /**
     * Scrolls a box by its step, downward or up, no further than its text reaches.
     */
    public static void setSelection(int slot, boolean downward) {
        Object[] entry = (Object[]) boxes.elementAt(slot);
        int[] box = (int[]) entry[1];
        int[] state = (int[]) entry[3];
        if ((state[2] & UP_SCROLLABLE) != 0 && !downward) {
            state[1] = Math.min(state[1] + box[7], box[1] + box[5]);
        } else if ((state[2] & DOWN_SCROLLABLE) != 0 && downward) {
            state[1] -= box[7];
            int end = textBottom(entry);
            if (end <= box[1] + box[3]) {
                state[1] += box[1] + box[3] - end;
            }
        }
        updateFlags(slot);
    }

    /**
     * Draws a box's visible lines clipped to the box.
     */
    public static void drawSlot(Graphics g, int slot) {
        Object[] entry = (Object[]) boxes.elementAt(slot);
        String[] lines = (String[]) entry[0];
        int[] box = (int[]) entry[1];
        TextRenderer font = (TextRenderer) entry[2];
        int[] state = (int[]) entry[3];
        g.setClip(box[0], box[1], box[2], box[3]);
        for (int i = 0; i < lines.length; i++) {
            font.drawLine(g, state[0], state[1] + i * font.cellHeight, lines[i], box[6]);
        }
    }

    /**
     * Bit 1: the box can scroll up; bit 2: it can scroll down.
     */
    public static int getFlags(int slot) {
        return ((int[]) ((Object[]) boxes.elementAt(slot))[3])[2];
    }
}
