/*
 * Keeps every screen part as a fixed rectangle looked up by page and part, and draws parts that
 * have no art. drawPart, drawPartAt, drawNormal and drawSelected all go through outline, which
 * changes only the colour and border width, then prints any label listed for that page and part.
 * drawText wraps a string into a part, clips to it and scrolls text that does not fit, using one
 * static counter that every call shares and that resetScroll rewinds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The screens' parts as rectangles {x, y, w, h}, by page and part: 0 system menu, 1 frames, 2 play
 * HUD, 4 confirm box, 5 skills, 6 bag and shop, 7 main menu, 8 equip popup. With no art, a part is
 * drawn as its outline and the words its art carried; the selected one is marked.
 */
public final class Layout {
    /**
     * One shared zero rectangle fills the unused part numbers, including part 0 of every page, so
     * the real parts start at 1.
     */
    private static final short[] NONE = {0, 0, 0, 0};
    /**
     * Indexed [page][part]; page 3 is null, so any lookup on that page throws a
     * NullPointerException.
     */
    private static final short[][][] rects = {
        // 0 system menu
        {NONE, {40, 70, 160, 170}, {50, 76, 140, 22}, {60, 106, 120, 96}, {40, 70, 10, 10}, {190, 230, 10, 10},
            {60, 108, 120, 28}, {60, 140, 120, 28}, {60, 172, 120, 28}, {160, 113, 16, 16}, {60, 204, 120, 28}},
        // 1 frames
        {NONE, {20, 90, 200, 140}, NONE, NONE, NONE, {30, 100, 60, 100}, {150, 100, 60, 100}, {10, 236, 220, 76}},
        // 2 play HUD
        {NONE, {6, 4, 24, 24}, {34, 4, 172, 14}, {180, 20, 24, 8}, {0, 268, 240, 52}, {54, 284, 26, 26}, {84, 284, 26, 26},
            {130, 284, 26, 26}, {160, 284, 26, 26}, {54, 272, 24, 8}, {100, 272, 24, 8}, {54, 313, 132, 5}, {58, 4, 124, 12},
            {36, 6, 168, 10}, {60, 6, 120, 8}, {184, 20, 24, 8}, {194, 272, 44, 44}, {2, 272, 44, 44}},
        null,
        // 4 confirm box
        {NONE, {20, 110, 200, 100}, {28, 118, 184, 60}},
        // 5 skills
        {NONE, {0, 0, 240, 320}, {4, 128, 232, 2}, {4, 230, 232, 2}, {127, 4, 2, 122}, {4, 316, 232, 2},
            {48, 142, 22, 22}, {48, 172, 22, 22}, {48, 202, 22, 22}, NONE, NONE, NONE, {130, 8, 102, 116}, {8, 8, 118, 116},
            {14, 140, 28, 28}, {14, 170, 28, 28}, {14, 200, 28, 28}, {76, 150, 100, 8}, {76, 180, 100, 8}, {76, 210, 100, 8},
            {180, 144, 50, 14}, {180, 174, 50, 14}, {180, 204, 50, 14}, {40, 40, 60, 30},
            {76, 150, 100, 8}, {76, 180, 100, 8}, {76, 210, 100, 8}, {10, 236, 220, 76}},
        // 6 bag and shop
        {NONE, {4, 4, 232, 98}, {4, 106, 232, 146}, {4, 4, 8, 8}, {228, 4, 8, 8}, {8, 8, 72, 90}, {4, 244, 8, 8},
            {228, 244, 8, 8}, {0, 0, 240, 320}, {88, 8, 144, 14}, {88, 23, 144, 14}, {88, 38, 144, 14}, {88, 53, 144, 14},
            {88, 68, 144, 14}, {88, 83, 144, 14},
            {64, 110, 36, 24}, {104, 110, 36, 24}, {144, 110, 36, 24}, {64, 136, 36, 24}, {104, 136, 36, 24},
            {144, 136, 36, 24}, {64, 162, 36, 24}, {104, 162, 36, 24}, {144, 162, 36, 24},
            {8, 190, 36, 28}, {46, 190, 36, 28}, {84, 190, 36, 28}, {122, 190, 36, 28}, {160, 190, 36, 28}, {198, 190, 36, 28},
            {8, 220, 36, 28}, {46, 220, 36, 28}, {84, 220, 36, 28}, {122, 220, 36, 28}, {160, 220, 36, 28}, {198, 220, 36, 28},
            {8, 112, 48, 22}, {8, 138, 48, 22}, {4, 256, 232, 60}, {8, 258, 224, 56}},
        // 7 main menu
        {NONE, {10, 120, 220, 70}, {18, 136, 48, 36}, {70, 136, 48, 36}, {122, 136, 48, 36}, {174, 136, 48, 36}, {10, 116, 220, 4}},
        // 8 equip popup, two rows
        {NONE, {0, 0, 72, 44}}};
    /**
     * {page, part} of the parts whose art carried words, and the words; '&' splits rows.
     */
    private static final short[][] labelParts = {{0, 2}, {0, 3}, {0, 10}, {6, 36}, {6, 37}, {7, 2}, {7, 3}, {7, 4}, {7, 5}, {8, 1}};
    /**
     * Runs parallel to labelParts: labels[i] belongs to the part that labelParts[i] names.
     */
    private static final String[] labels = {"系统", "声音&保存游戏&返回主菜单", "帮助", "买入", "卖出", "背包", "技能", "商店", "系统", "装备&强化"};
    private static int scroll = 0;

    /**
     * A copy, so a caller may change it.
     */
    public static final short[] getRect(int page, int part) {
        short[] rect = rects[page][part];
        return new short[]{rect[0], rect[1], rect[2], rect[3]};
    }

    public static final void drawPart(Graphics g, int page, int part) {
        drawPartAt(g, page, part, rects[page][part]);
    }

    /**
     * The label lookup still uses page and part, so a moved copy of a part's rectangle keeps that
     * part's words.
     */
    public static final void drawPartAt(Graphics g, int page, int part, short[] rect) {
        outline(g, page, part, rect, 0xC8B478, 1);
    }

    public static final void drawNormal(Graphics g, int page, int part) {
        outline(g, page, part, rects[page][part], 0x8C7850, 1);
    }

    public static final void drawSelected(Graphics g, int page, int part) {
        outline(g, page, part, rects[page][part], 0xFFE040, 2);
    }

    private static void outline(Graphics g, int page, int part, short[] rect, int color, int width) {
        g.setColor(color);
        // Each pass steps one pixel inward; drawRect covers w+1 pixels, hence the -1. Width 2 on
        // {50, 76, 140, 22} draws (50, 76, 139, 21), then (51, 77, 137, 19).
        for (int i = 0; i < width; i++) {
            g.drawRect(rect[0] + i, rect[1] + i, rect[2] - 1 - 2 * i, rect[3] - 1 - 2 * i);
        }
        for (int i = 0; i < labels.length; i++) {
            if (labelParts[i][0] == page && labelParts[i][1] == part) {
                Vector rows = Geometry2.wrap(Fonts.normal, labels[i], rect[2]);
                g.setFont(Fonts.normal);
                for (int r = 0; r < rows.size(); r++) {
                    // Splits the height into equal bands and takes the middle of each band: three
                    // rows in {60, 106, 120, 96} give 122, 154 and 186.
                    int y = rect[1] + rect[3] * (2 * r + 1) / (2 * rows.size());
                    // A bottom anchor half a font height below the band's middle centres the row
                    // on that middle.
                    g.drawString((String) rows.elementAt(r), rect[0] + (rect[2] >> 1), y + (Fonts.normal.getHeight() >> 1), Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Wraps text into the part; text taller than the part scrolls up slowly, from the start again
     * after resetScroll().
     */
    public static final void drawText(Graphics g, String text, int page, int part, int color, int outline, int anchor) {
        short[] rect = rects[page][part];
        Font font = Fonts.normal;
        g.setFont(font);
        // Wraps four pixels narrower than the part, which leaves room for the two-pixel left
        // margin used below.
        Vector lines = Geometry2.wrap(font, text, rect[2] - 4);
        int lineH = font.getHeight();
        int overflow = lines.size() * lineH - rect[3];
        // The post-increment counts calls. The offset stays 0 for the first 42 calls, then grows
        // one pixel every two calls until it reaches overflow; with overflow 10 it reaches 10 at
        // scroll 60.
        int offset = overflow > 0 ? Math.min(Math.max(scroll++ / 2 - 20, 0), overflow) : 0;
        // Checked after the increment: with overflow 10, the call that raises scroll to 102 (102/2
        // - 40 = 11) starts the text over, after about 40 calls at the bottom.
        if (overflow > 0 && scroll / 2 - 40 > overflow) {
            scroll = 0;
        }
        // Centred text anchors at the part's middle; any other anchor starts two pixels in from
        // the left.
        int x = (anchor & Graphics.HCENTER) != 0 ? rect[0] + (rect[2] >> 1) : rect[0] + 2;
        // The clip cuts off lines that have scrolled above or below the part.
        g.setClip(rect[0], rect[1], rect[2], rect[3]);
        for (int i = 0; i < lines.size(); i++) {
            Geometry2.drawOutlinedString(g, (String) lines.elementAt(i), x, rect[1] + i * lineH - offset, anchor, color, outline);
        }
        // Resets the clip to the whole screen, not to any clip the caller had set.
        g.setClip(0, 0, Screen.width(), Screen.height());
    }

    public static final void resetScroll() {
        scroll = 0;
    }
}
