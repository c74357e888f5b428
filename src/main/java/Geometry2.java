import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared helpers: images and streams, random numbers, rectangles ({x, y, w, h}, or corners {left,
 * top, right, bottom} where named so), directions and angles, numbers and text.
 */
public final class Geometry2 {
    /**
     * One generator shared by all callers of randomBetween and randomElement.
     */
    private static final Random random = new Random();
    /**
     * Key mask of each direction: 0 right, 1 left, 2 up, 3 down, 4 up-right, 5 up-left, 6
     * down-right, 7 down-left.
     */
    private static final short[] KEY_CODES = {8, 4, 1, 2, 9, 5, 10, 6};
    private static final int[] STEP_X = {1, -1, 0, 0, 1, -1, 1, -1};
    private static final int[] STEP_Y = {0, 0, -1, 1, -1, -1, 1, 1};

    public static final Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            throw new RuntimeException("image " + name + ": " + e);
        }
    }

    /**
     * The whole resource from memory, so that skip() and read() always take as many bytes as
     * asked.
     */
    public static final DataInputStream openStream(String url) throws IOException {
        // getResourceAsStream gives null for a missing resource, so the read below then throws
        // NullPointerException.
        InputStream in = Geometry2.class.getResourceAsStream(url);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read() returns -1 at the end, which ends the loop; every chunk read before it is kept.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /**
     * Both ends included.
     */
    public static final int randomBetween(int low, int high) {
        if (high <= low) {
            return low;
        }
        // The unsigned shift drops the sign, so the remainder is never negative. For example, low
        // 3 and high 5 give 3 plus a remainder of 3, so 3, 4 or 5.
        return low + (random.nextInt() >>> 1) % (high - low + 1);
    }

    public static final int randomElement(short[] values) {
        // An empty array throws here, because randomBetween(0, -1) returns 0.
        return values[randomBetween(0, values.length - 1)];
    }

    /**
     * Puts the ids of the needed sheets in the ascending order the scene file is read in.
     */
    public static final void markVisible(int[] ids) {
        // Insertion sort in place. Arrays of zero or one element stay as they are, and duplicates
        // are kept side by side.
        for (int i = 1; i < ids.length; i++) {
            int id = ids[i];
            int j = i - 1;
            while (j >= 0 && ids[j] > id) {
                ids[j + 1] = ids[j];
                j--;
            }
            ids[j + 1] = id;
        }
    }

    public static final void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int x, int y, int flipX, int flipY) {
        int transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        if (flipX != 0 && flipY != 0) {
            // Flipping both ways is the same as a half turn.
            transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
        } else if (flipX != 0) {
            transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        } else if (flipY != 0) {
            // A mirror followed by a half turn flips the image upside down only.
            transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
        }
        g.drawRegion(image, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final int distance(int dx, int dy) {
        // The squares are taken in double so large offsets cannot overflow int. The result is
        // truncated, so (3, 4) gives 5 and (1, 1) gives 1.
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    public static final int distance(int x1, int y1, int x2, int y2) {
        return distance(x2 - x1, y2 - y1);
    }

    /**
     * In degrees, counter-clockwise from the x axis, y pointing up, from -180 to 180. CLDC has no
     * atan: the angle of the smaller side over the larger, t, is 45t + 15.64t(1 - t) degrees, a
     * quarter of a degree off at most, then moved into its octant.
     */
    public static final int angle(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        // t runs from 0 to 1. For (2, 1), t is 0.5 and gives 22.5 + 3.91 = 26.41 degrees, which
        // truncates to 26.
        double t = (double) Math.min(ax, ay) / Math.max(ax, ay);
        double degrees = 45 * t + 15.64 * t * (1 - t);
        // When the vertical side is the longer one, the angle lies above 45 degrees and is
        // measured from the y axis.
        if (ay > ax) {
            degrees = 90 - degrees;
        }
        if (dx < 0) {
            // A negative dx mirrors the angle about 90 degrees. For example, (-1, 0) gives 180.
            degrees = 180 - degrees;
        }
        // A negative dy gives the negative angle, so (-1, -1) gives -135. The cast truncates
        // toward zero.
        return (int) (dy < 0 ? -degrees : degrees);
    }

    /**
     * Rounded to the nearest whole number, as CLDC has no Math.round.
     */
    public static final int offsetX(int length, int degrees) {
        // floor(v + 0.5) rounds halves upward. For example, length 10 at 60 degrees gives 5.
        return (int) Math.floor(length * Math.cos(Math.toRadians(degrees)) + 0.5);
    }

    public static final int offsetY(int length, int degrees) {
        return (int) Math.floor(length * Math.sin(Math.toRadians(degrees)) + 0.5);
    }

    /**
     * The horizontal facing of a direction, 0 right or 1 left; -1 for straight up or down.
     */
    public static final byte directionOf(int direction) {
        // A direction outside 0 to 7 gives -1 instead of an exception.
        if (direction < 0 || direction >= STEP_X.length || STEP_X[direction] == 0) {
            return -1;
        }
        return (byte) (STEP_X[direction] > 0 ? 0 : 1);
    }

    public static final short toKeyCode(int direction) {
        if (direction < 0 || direction >= KEY_CODES.length) {
            return 0;
        }
        return KEY_CODES[direction];
    }

    public static final int stepX(int direction) {
        // There is no range check here. A direction outside 0 to 7 throws
        // ArrayIndexOutOfBoundsException.
        return STEP_X[direction];
    }

    public static final int stepY(int direction) {
        return STEP_Y[direction];
    }

    /**
     * How far an action of a sheet reaches: the farthest edge of its attack boxes.
     */
    public static final int getRange(int sheet, int action) {
        RenderResult result = SceneLoader.tiles[sheet];
        return result == null ? 0 : result.getReach(action);
    }

    /**
     * The point distance pixels from (x, y) along the direction; diagonals take the same share on
     * each axis.
     */
    public static final int[] getTargetPoint(int direction, int x, int y, int distance) {
        // 7/10 is close to 1/√2, so a diagonal covers about the same length. For example, distance
        // 100 moves 70 on each axis, about 99 pixels. Integer division truncates, so distance 5
        // moves 3.
        int step = STEP_X[direction] != 0 && STEP_Y[direction] != 0 ? distance * 7 / 10 : distance;
        return new int[]{x + STEP_X[direction] * step, y + STEP_Y[direction] * step};
    }

    /**
     * Corner rectangles that share some area.
     */
    public static final boolean intersects(short[] a, short[] b) {
        // The comparisons are strict, so rectangles that only touch at an edge do not intersect.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    public static final boolean contains(int x, int y, short[] corners) {
        return pointInRect(x, y, corners[0], corners[1], corners[2], corners[3]);
    }

    public static final boolean pointInRect(int x, int y, int left, int top, int right, int bottom) {
        // All four edges are included, unlike intersects.
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    public static final void fillRect(Graphics g, short[] rect, int color) {
        // Here rect is {x, y, w, h}, not corners.
        fillRect(g, rect[0], rect[1], rect[2], rect[3], color);
    }

    public static final void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static final void fillScreen(Graphics g, int color) {
        fillRect(g, 0, 0, Screen.width(), Screen.height(), color);
    }

    public static final void fillRoundRect(Graphics g, short[] rect, int arcW, int arcH, int color) {
        g.setColor(color);
        g.fillRoundRect(rect[0], rect[1], rect[2], rect[3], arcW, arcH);
    }

    public static final void fillAlphaRect(Graphics g, short[] rect, int argb) {
        fillAlphaRect(g, rect[0], rect[1], rect[2], rect[3], argb);
    }

    public static final void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
        // Image.createRGBImage rejects a zero or negative size, so such a rectangle draws nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        // One pixel per point of the area is allocated on every call, and the alpha channel is
        // kept.
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws text from a strip of glyphCount equal glyphs: the digits 0 to 9 from baseGlyph on, any
     * other character as the glyph after them.
     */
    public static final void drawNumber(Graphics g, Image digits, String text, int x, int y, int anchor, int spacing, int baseGlyph, int glyphCount) {
        int glyphW = digits.getWidth() / glyphCount;
        int glyphH = digits.getHeight();
        // The last glyph has no spacing after it. For example, 3 characters of width 8 with
        // spacing 1 give 26 pixels. Empty text gives -spacing, and nothing is drawn.
        int width = text.length() * (glyphW + spacing) - spacing;
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= glyphH;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= glyphH >> 1;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int glyph = baseGlyph + (c >= '0' && c <= '9' ? c - '0' : 10);
            // A glyph missing from the strip leaves a gap, because the position still advances.
            if (glyph < glyphCount) {
                drawRegion(g, digits, glyph * glyphW, 0, glyphW, glyphH, x + i * (glyphW + spacing), y, 0, 0);
            }
        }
    }

    public static final void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
        g.setColor(outline);
        // Four copies shifted by one pixel make the outline. The text is drawn last so it sits on
        // top, and the colour is left set to color.
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Breaks text into lines no wider than width; '&' starts a new line.
     */
    public static final Vector wrap(Font font, String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        // i reaches text.length() so the last line is added too. Empty text gives one empty line,
        // and a trailing '&' gives an empty last line.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '&') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (i > start && font.substringWidth(text, start, i - start + 1) > width) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        return lines;
    }

    /**
     * Draws wrapped text in rect {x, y, w, h}, moved up by offset pixels, and returns the text's
     * height. Lines in angle brackets are headings drawn in headingColor.
     */
    public static final int drawScrollText(Graphics g, String text, int offset, short[] rect, int anchor, int color, int headingColor) {
        Font font = Fonts.normal;
        g.setFont(font);
        Vector lines = wrap(font, text, rect[2]);
        // Two pixels of space between lines.
        int lineH = font.getHeight() + 2;
        g.setClip(rect[0], rect[1], rect[2], rect[3]);
        // Only HCENTER is read for x. The anchor passed to drawString must still hold a vertical
        // part.
        int x = (anchor & Graphics.HCENTER) != 0 ? rect[0] + (rect[2] >> 1) : rect[0];
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // A heading is known only by its leading '<', and the brackets are drawn as they are.
            g.setColor(line.startsWith("<") ? headingColor : color);
            g.drawString(line, x, rect[1] + offset + i * lineH, anchor);
        }
        // The clip goes back to the whole screen, not to the clip that was set before.
        g.setClip(0, 0, Screen.width(), Screen.height());
        // For example, 5 lines with a font 14 pixels high give 80.
        return lines.size() * lineH;
    }

    public static final void writeShorts(short[] values, DataOutputStream out) throws Exception {
        // A length as int, then the elements. readShorts reads the same layout, and a negative
        // length there throws NegativeArraySizeException.
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    public static final short[] readShorts(DataInputStream in) throws Exception {
        short[] values = new short[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    public static final void writeInts(int[] values, DataOutputStream out) throws Exception {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    public static final int[] readInts(DataInputStream in) throws Exception {
        int[] values = new int[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    public static final void writeBooleans(boolean[] values, DataOutputStream out) throws Exception {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeBoolean(values[i]);
        }
    }

    public static final boolean[] readBooleans(DataInputStream in) throws Exception {
        boolean[] values = new boolean[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readBoolean();
        }
        return values;
    }

    public static final void writeShortTable(short[][] table, DataOutputStream out) throws Exception {
        // The row count, then each row with its own length before it.
        out.writeInt(table.length);
        for (int i = 0; i < table.length; i++) {
            writeShorts(table[i], out);
        }
    }

    public static final short[][] readShortTable(DataInputStream in) throws Exception {
        short[][] table = new short[in.readInt()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = readShorts(in);
        }
        return table;
    }
}
