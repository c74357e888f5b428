/*
 * Runs the in-game menu screens: a dispatcher keyed on the integer currentMenu sends update,
 * paint, enter and exit calls to per-screen handlers for the main menu, help, options,
 * inventory/shop, skills, item list, load and save. open() calls close() first, so the old
 * screen's exit handler runs before the new screen's enter handler. All state is static and
 * shared: menuCursor and pollCursor turn key presses into cursor moves and action codes, and
 * showDialog, updateDialog and paintDialog run a modal dialog whose answer reaches the polling
 * screen through dialogResult and dialogPending. The class also draws the in-play HUD, the hero
 * sprite and a few framed animations through one shared scratch rectangle.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu {
    /**
     * Laid out as {position, count, orientation} by initCursor, which writes only the first three
     * bytes; the main menu, options and skills screens all reuse this one array, so entering any
     * of them resets the others' positions.
     */
    public static byte[] menuCursor = {0, 0, 0, 0};
    /**
     * Set by open() and cleared by close(), so it is true only while some screen is current.
     */
    public static boolean menuActive = false;
    /**
     * Loaded lazily and shared: paintHud and enterInventory load num4, while enterSkills loads
     * ui_num only when the field is still null, so the image in use depends on which screen filled
     * it first.
     */
    private static Image numberFont = null;
    private static Image hpImage = null;
    private static Image mpImage = null;
    /**
     * Its length (4) sets the main menu cursor range; updateMainMenu maps positions 0..3 to
     * inventory, skills, inventory in buy mode, and options.
     */
    public static final String[] menuTitles = {"\u80cc\u5305", "\u6280\u80fd", "\u5546\u5e97", "\u7cfb\u7edf"};
    /**
     * Icon drawer reused by every screen: callers set iconSet and iconIndex before each draw.
     * Enter handlers create it and exit handlers null it, which is why paintInventory returns
     * early when it is null.
     */
    private static DrawRect panel;
    /**
     * Keeps the main menu position across visits, because enterMainMenu re-initialises menuCursor
     * to 0 and then copies this value back.
     */
    public static byte savedCursor = 0;
    /**
     * Vertical offset for the scrolling help text; enterHelp starts it at 260 and paintHelp moves
     * it.
     */
    public static int scrollOffset;
    /**
     * Only its length (4) is read, as the options cursor range for moveOptionCursor and
     * enterOptions.
     */
    private static final String[] optionLabels = {"", "\u58f0\u97f3", "\u4fdd\u6301\u6e38\u620f", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    public static boolean paused = false;
    /**
     * When true, grid cells 9..20 list shopStock rows for purchase instead of Hotbar items;
     * updateMainMenu sets it and key 2048 toggles it inside the inventory.
     */
    public static boolean buyMode;
    /**
     * True while the two-row equipment popup is shown over cells 0..8; it takes priority over grid
     * navigation in updateInventory.
     */
    private static boolean equipConfirm;
    /**
     * Popup row, 0 or 1: confirming with 1 asks to upgrade the equipment and confirming with 0
     * equips it at once.
     */
    private static int equipChoice;
    /**
     * Inventory cell 0..20. Cells 0..8 are three rows of three equipment slots; cells 9..14 and
     * 15..20 are two rows of six item or shop cells drawn in layout cells 24..35.
     */
    private static int gridCursor;
    /**
     * Recomputed on every paintInventory call from the cell under gridCursor, so updateInventory
     * acts on whatever the last paint found. In buy mode it is a fresh Equipment.create result,
     * not a bag entry.
     */
    private static Equipment selectedEquipment;
    private static Accessory selectedItem;
    /**
     * ui_num digits for the inventory stat cells; those numbers are drawn only while it is loaded.
     */
    private static Image iconNumImage;
    // shop stock: {kind, id, remaining count}
    public static short[][] shopStock;
    /**
     * Tells updateInventory which question the next dialog answer belongs to: 0 equip notice, 1
     * upgrade, 2 use item, 3 purchase. Result notices set -1, so closing them falls to the switch
     * default and nothing repeats.
     */
    private static byte pendingAction;
    /**
     * Captured when the purchase question opens, then checked against Hotbar.gold and deducted
     * when the answer arrives.
     */
    private static int itemPrice;
    /**
     * True from showDialog until a key or the type 0 timeout closes the dialog; several update
     * handlers return early while it is set.
     */
    public static boolean dialogOpen;
    /**
     * Set only when a key closes the dialog, so a handler can tell a fresh answer from an old
     * dialogResult; screens clear it after reading it.
     */
    public static boolean dialogPending;
    /**
     * 0 while unanswered, 1 for the ok label, 2 for the cancel label, 3 for key 16384 or the type
     * 0 timeout. Callers treat 1 and 3 alike.
     */
    public static int dialogResult;
    /**
     * Counts updateDialog calls for type 0 dialogs and is reset by showDialog.
     */
    private static int dialogTimer;
    private static String dialogMessage;
    private static String dialogOkLabel;
    private static String dialogCancelLabel;
    /**
     * 0 draws bare centred text that closes on its own; any other value draws the framed confirm
     * box. Type 3 also ignores key 16384.
     */
    public static int dialogType;
    /**
     * Written by close() with the screen being left. updateInventory reads it right after its own
     * close() to tell menu 3 from menu 15.
     */
    public static int previousMenu;
    /**
     * -1 while no screen is open; values without a case in the dispatch switches do nothing.
     */
    public static int currentMenu;
    /**
     * Holds the rectangle of the latest drawing step; nearly every paint method overwrites it, so
     * its value does not survive from one method to the next.
     */
    private static short[] scratchRect;
    /**
     * Cycles 0..6, stepping once per updateMenu call.
     */
    private static int animFrame;
    /**
     * Two-short frame state handed to RenderResult.advance; drawFrame reads element 0 as the frame
     * to draw. Every drawHero call made without its own frame array shares it.
     */
    public static short[] scratchBuffer;
    /**
     * Mirror of menuCursor[0] on the skills screen, 0..2; 0 is the skill whose level lives in
     * stats[89].
     */
    private static byte skillCursor;
    /**
     * Offset added to action 4 in the skill 0 preview, wrapping at stats[89].
     */
    private static byte frameIndex;
    /**
     * Separate {position, count, orientation} cursor for the item list, so it does not disturb
     * menuCursor.
     */
    private static byte[] cursorState;
    private static int itemCount;
    /**
     * Rows built by enterItemList, each {index, name, description, table value} as strings.
     */
    private static Vector itemRows;
    /**
     * Set when the load screen has shown a no-save notice and waits for any answer.
     */
    public static boolean noSaveShown;
    public static boolean loadFailed;
    /**
     * Position for the animation in paintFrame; only frame ids 131584 and 131585 set it.
     */
    private static short[] anchorRect;
    /**
     * Animation tile ids for drawAnim kinds 0..3, read in this order by readAnimIds.
     */
    public static short animId0;
    public static short animId1;
    public static short animId2;
    public static short animId3;
    /**
     * Per-kind, per-action two-short states for drawAnim, created on first use of each kind and
     * sized by that render's actionCount.
     */
    private static short[][][] animStates;
    /**
     * When true, updateSave waits for the dialog answer and writes record saveSlot + 1 on ok.
     */
    private static boolean confirmSave;
    private static boolean saveFailed;
    private static boolean overwriteShown;
    private static boolean saveDone;
    /**
     * Slot 0 or 1 chosen by keys 4 and 8 on the load and save screens; loading uses record
     * saveSlot + 1.
     */
    private static int saveSlot;
    public static boolean busy;

    static {
        byte[] iconOrder = {7, 3, 2, 4};
        buyMode = false;
        equipConfirm = false;
        equipChoice = 0;
        gridCursor = 0;
        selectedEquipment = null;
        selectedItem = null;
        iconNumImage = null;
        // Kind 0 rows are Accessory ids; kinds 1 and 2 are equipment created with category 0 and
        // 1. Rows appear in cells 9..20, so at most 12 rows are reachable.
        shopStock = new short[][]{{0, 0, 100}, {0, 1, 100}, {0, 3, 20}, {0, 4, 20}, {0, 5, 20}, {0, 7, 100}, {1, 2, 1},
                {1, 5, 1}, {1, 8, 1}, {2, 2, 1}, {2, 5, 1}, {2, 8, 1}};
        pendingAction = 0;
        itemPrice = 0;
        dialogTimer = 0;
        dialogType = 0;
        short[] screenRect = {0, 0, 240, 320};
        // Matches the two-element frame state RenderResult.advance expects.
        scratchBuffer = new short[2];
        skillCursor = 0;
        frameIndex = 0;
        // Same three-byte layout that initCursor fills.
        cursorState = new byte[]{0, 0, 0};
        itemCount = 0;
        itemRows = null;
        String[] tradeLabels = {"\u4e70\u5165", "\u5356\u51fa"};
        anchorRect = null;
        short[] upArrowRect = {191, 133, 9, 9};
        short[] downArrowRect = {191, 195, 9, 9};
        short[] leftSoftRect = {11, 293, 35, 26};
        short[] rightSoftRect = {193, 293, 35, 26};
        String[] itemTabs = {"\u9053 \u5177", "\u4efb\u52a1\u7269\u54c1"};
        String[] quickActions = {"\u4f7f\u7528", "\u5feb\u6377", "\u4e22\u5f03"};
        String[] stackActions = {"\u4f7f\u7528", "\u5408\u5e76", "\u767b\u5f55", "\u8be6\u7ec6", "\u4e22\u5f03"};
        String[] usableActions = {"\u4f7f\u7528", "\u8be6\u7ec6", "\u4e22\u5f03"};
        String[] mergeActions = {"\u4f7f\u7528", "\u5408\u5e76", "\u8be6\u7ec6", "\u4e22\u5f03"};
        String[] infoActions = {"\u8be6\u7ec6", "\u4e22\u5f03"};
        busy = false;
    }

    /**
     * Updates only; updateAndPaint below does both steps in one call.
     */
    public static final void update() {
        updateMenu(currentMenu);
    }

    public static final void paint(Graphics graphics) {
        paintMenu(graphics, currentMenu);
    }

    /**
     * close() runs the old screen's exit handler and leaves currentMenu at -1, so this line stores
     * -1 in previousMenu; the value close() wrote is only visible to code that reads it before
     * calling open().
     */
    public static final void open(int menu) {
        close();
        menuActive = true;
        previousMenu = currentMenu;
        currentMenu = menu;
        // enterMenu runs after currentMenu is set, so an enter handler that reads currentMenu sees
        // the new screen.
        enterMenu(currentMenu);
        Layout.resetScroll();
    }

    /**
     * Safe to call with no screen open: exitMenu(-1) falls to the default case.
     */
    public static final void close() {
        menuActive = false;
        exitMenu(currentMenu);
        previousMenu = currentMenu;
        currentMenu = -1;
    }

    /**
     * Menus 3 and 15 share the inventory handlers and differ only in where the back key leads; 12
     * builds item rows but has no update or paint case below, so nothing is drawn for it here.
     */
    private static void enterMenu(int menu) {
        switch (menu) {
            case 3:
            case 15:
                enterInventory();
                return;
            case 4:
                enterHelp();
                break;
            case 5:
                enterOptions();
                return;
            case 6:
                enterSkills();
                return;
            case 12:
                enterItemList();
                return;
            case 13:
                enterLoad();
                return;
            case 14:
                enterMainMenu();
                return;
            case 111:
                enterSave();
                return;
            default:
                break;
        }
    }

    /**
     * Only screens holding images or the icon drawer (inventory, help, skills, main menu) release
     * anything; the empty cases just return.
     */
    private static void exitMenu(int menu) {
        switch (menu) {
            case 3:
            case 15:
                exitInventory();
                return;
            case 4:
                exitHelp();
                break;
            case 5:
                return;
            case 6:
                exitSkills();
                return;
            case 12:
                return;
            case 13:
                return;
            case 14:
                exitMainMenu();
                return;
            case 21:
                return;
            case 111:
                return;
            default:
                break;
        }
    }

    /**
     * animFrame steps 0,1,...,6,0, a cycle of seven calls, before the screen's own update runs.
     */
    private static void updateMenu(int menu) {
        animFrame++;
        if (animFrame > 6) {
            animFrame = 0;
        }
        switch (menu) {
            case 3:
            case 15:
                updateInventory();
                return;
            case 4:
                updateHelp();
                break;
            case 5:
                updateOptions();
                return;
            case 6:
                updateSkills();
                return;
            case 12:
                return;
            case 13:
                updateLoad();
                return;
            case 14:
                updateMainMenu();
                return;
            case 111:
                updateSave();
                return;
            default:
                break;
        }
    }

    public static final void updateAndPaint(Graphics graphics) {
        updateMenu(currentMenu);
        paintMenu(graphics, currentMenu);
    }

    /**
     * Screens 5, 6, 13, 14 and 111 draw the world scene themselves where needed; only cases listed
     * here paint anything.
     */
    private static void paintMenu(Graphics graphics, int menu) {
        switch (menu) {
            case 3:
            case 15:
                paintInventory(graphics);
                return;
            case 4:
                paintHelp(graphics);
                break;
            case 5:
                paintOptions(graphics);
                return;
            case 6:
                paintSkills(graphics);
                return;
            case 13:
                paintLoad(graphics);
                return;
            case 14:
                paintMainMenu(graphics);
                return;
            case 111:
                paintSave(graphics);
                return;
            default:
                break;
        }
    }

    /**
     * Draws the in-play HUD on layout page 2: cells 5..8 hold skill and quick-item icons, cell 11
     * a bar for stats[10] against stats[52], cells 16 and 17 two globes, and cells 9 and 10
     * stats[9] and stats[90]. The three images load on first use and stay cached.
     */
    public static final void paintHud(Graphics graphics, int mode) {
        if (numberFont == null) {
            numberFont = Geometry2.loadImage("num4");
        }
        if (hpImage == null) {
            hpImage = Geometry2.loadImage("hp");
        }
        if (mpImage == null) {
            mpImage = Geometry2.loadImage("mp");
        }
        // Background for the two skill cells (5, 6) and the two quick-item cells (7, 8) is drawn
        // even when they stay empty.
        for (int i = 5; i <= 8; i++) {
            Geometry2.fillRect(graphics, Layout.getRect(2, i), 6375199);
        }
        if (panel == null) {
            panel = new DrawRect();
        }
        // Only skills 0 and 1 get HUD slots, and only once unlocked; drawSkillCooldown receives i
        // + 1 as the skill number.
        for (int i = 0; i < 2; i++) {
            if (GameWorld.hero.skillTable.isUnlocked(i)) {
                panel.iconSet = 13;
                // HUD slot i shows the icon of skill i + 1 from paintSkills: index i for
                // faction 0, i + 3 otherwise.
                if (GameWorld.hero.faction == 0) {
                    panel.iconIndex = i;
                } else {
                    panel.iconIndex = i + 3;
                }
                scratchRect = Layout.getRect(2, 5 + i);
                panel.draw(scratchRect[0] + (scratchRect[2] >> 1), scratchRect[1] + (scratchRect[3] >> 1));
                GameWorld.hero.drawSkillCooldown(graphics, i + 1, scratchRect);
            }
        }
        Accessory accessory;
        // A quick item shows only while it holds at least one unit; its count is right-aligned 4
        // px inside the cell's bottom-right corner.
        if ((accessory = Hotbar.quickItem1) != null && accessory.count > 0) {
            panel.iconSet = 12;
            panel.iconIndex = 0;
            scratchRect = Layout.getRect((short) 2, (short) 7);
            panel.draw(scratchRect[0] + (scratchRect[2] >> 1), scratchRect[1] + (scratchRect[3] >> 1));
            Geometry2.drawNumber(graphics, numberFont, String.valueOf(accessory.count), scratchRect[0] + scratchRect[2] - 4, scratchRect[1] + scratchRect[3] - 4, 40, 1, 0, 11);
            GameWorld.hero.drawBuffTimer(graphics, accessory.id, scratchRect);
        }
        Accessory accessory1;
        if ((accessory1 = Hotbar.quickItem2) != null && accessory1.count > 0) {
            panel.iconSet = 12;
            panel.iconIndex = 1;
            scratchRect = Layout.getRect((short) 2, (short) 8);
            // The second item icon sits 1 px higher than the first.
            panel.draw(scratchRect[0] + (scratchRect[2] >> 1), scratchRect[1] + (scratchRect[3] >> 1) - 1);
            Geometry2.drawNumber(graphics, numberFont, String.valueOf(accessory1.count), scratchRect[0] + scratchRect[2] - 4, scratchRect[1] + scratchRect[3] - 4, 40, 1, 0, 11);
            GameWorld.hero.drawBuffTimer(graphics, accessory1.id, scratchRect);
        }
        int slot = 0;
        scratchRect = Layout.getRect((short) 2, (short) 11);
        int width;
        // Below the maximum the width is scaled with max + 1 as divisor, so a stats[52] of 0
        // cannot divide by zero; for example width 60 with 30 of 59 gives 60 * 30 / 60 = 30. At or
        // above the maximum the bar is full.
        if (GameWorld.hero.stats[10] < GameWorld.hero.stats[52]) {
            width = scratchRect[2] * GameWorld.hero.stats[10] / (GameWorld.hero.stats[52] + 1);
        } else {
            width = scratchRect[2];
        }
        Geometry2.fillRect(graphics, scratchRect[0], scratchRect[1], width, scratchRect[3] - 2, 8453936);
        scratchRect = Layout.getRect((short) 2, (short) 17);
        int hp = GameWorld.hero.getMaxHp();
        // The globe is clipped from the top by the missing share, so only the filled bottom part
        // shows. For example, height 40, max 100 and current 75 give posY 10 and a 30 px visible
        // band. getMaxHp() must be nonzero.
        int posY = scratchRect[3] * (hp - GameWorld.hero.stats[5]) / hp;
        graphics.setClip(scratchRect[0], scratchRect[1] + posY, scratchRect[2], scratchRect[3] - posY);
        graphics.drawImage(hpImage, scratchRect[0] + (scratchRect[2] >> 1), scratchRect[1] + (scratchRect[3] >> 1), 3);
        scratchRect = Layout.getRect((short) 2, (short) 16);
        int mp = GameWorld.hero.getMaxMp();
        // Same clipping for the second globe, so getMaxMp() must be nonzero. This clip stays set
        // after the method returns; paintConfirm resets it.
        int mpPosY = scratchRect[3] * (mp - GameWorld.hero.stats[7]) / mp;
        graphics.setClip(scratchRect[0], scratchRect[1] + mpPosY, scratchRect[2], scratchRect[3] - mpPosY);
        graphics.drawImage(mpImage, scratchRect[0] + (scratchRect[2] >> 1), scratchRect[1] + (scratchRect[3] >> 1), 3);
        // Drawn after both globes so the page 2 overlay frame covers their edges.
        Layout.drawPart(graphics, 2, 4);
        scratchRect = Layout.getRect((short) 2, (short) 9);
        // Numbers are top-left anchored (20) 2 px above each cell; cell 10 shows stats[90], the
        // skill points the skills screen spends.
        Geometry2.drawNumber(graphics, numberFont, String.valueOf(GameWorld.hero.stats[9]), scratchRect[0], scratchRect[1] - 2, 20, 1, 0, 10);
        scratchRect = Layout.getRect((short) 2, (short) 10);
        Geometry2.drawNumber(graphics, numberFont, String.valueOf(GameWorld.hero.stats[90]), scratchRect[0], scratchRect[1] - 2, 20, 1, 0, 10);
    }

    /**
     * initMenuCursor resets the position to 0 and clears keys, so savedCursor must be copied back
     * afterwards; orientation 0 moves with keys 4 and 8.
     */
    public static final void enterMainMenu() {
        initMenuCursor(menuTitles.length, 0);
        if (panel == null) {
            panel = new DrawRect();
        }
        menuCursor[0] = savedCursor;
    }

    public static final void exitMainMenu() {
        panel = null;
    }

    /**
     * pollCursorAction returns -1 on confirm and -2 on back; savedCursor is refreshed every frame
     * so a later visit reopens on the same entry.
     */
    public static final void updateMainMenu() {
        int action = pollCursorAction();
        savedCursor = menuCursor[0];
        if (action == -1) {
            // Positions 0 and 2 both open menu 3 and differ only in buyMode, which paintInventory
            // and updateInventory read.
            switch (savedCursor) {
                case 0:
                    buyMode = false;
                    open(3);
                    break;
                case 1:
                    open(6);
                    break;
                case 2:
                    buyMode = true;
                    open(3);
                    break;
                case 3:
                    open(5);
                    break;
                default:
                    break;
            }
            // Clears keys so the confirm press that opened the next screen is not read again by
            // it.
            Key.reset();
            return;
        }
        if (action == -2) {
            // close() leaves currentMenu at -1; it is then forced to 0 before the world goes to
            // state 4.
            close();
            currentMenu = 0;
            GameWorld.setState((byte) 4);
            Key.reset();
        }
    }

    /**
     * Dims the world scene, then fills an inset translucent panel: cell 7/1 shrunk by 2 px on each
     * side and 4 px top and bottom, e.g. a 100x80 cell becomes 96x72.
     */
    public static final void paintMainMenu(Graphics graphics) {
        GameWorld.paintScene(graphics);
        dimScreen(graphics);
        scratchRect = Layout.getRect((short) 7, (short) 1);
        scratchRect[0] += 2;
        scratchRect[2] -= 4;
        scratchRect[1] += 4;
        scratchRect[3] -= 8;
        Geometry2.fillAlphaRect(graphics, scratchRect, -2145962152);
        Layout.drawPart(graphics, 7, 1);
        Layout.drawPart(graphics, 7, 6);
        for (int i = 0; i < menuTitles.length; i++) {
            if (i == savedCursor) {
                Layout.drawSelected(graphics, 7, 2 + i);
            } else {
                Layout.drawNormal(graphics, 7, 2 + i);
            }
        }
    }

    /**
     * Starting at 260 puts the text below the 260 px tall text box, so it scrolls in from the
     * bottom.
     */
    public static final void enterHelp() {
        scrollOffset = 260;
    }

    public static final void exitHelp() {
        scrollOffset = 0;
    }

    /**
     * Keys 8192 or 32768 leave help: during world state 4 it returns to options, otherwise it
     * closes.
     */
    public static final void updateHelp() {
        if (Key.isPressed(8192) || Key.isPressed(32768)) {
            if (GameWorld.state == 4) {
                open(5);
            } else {
                close();
            }
            Key.reset();
        }
    }

    /**
     * Scrolls while painting, not in update: each paint call moves the text up 2 px.
     * drawScrollText returns the text height, and text shorter than the 260 px box stays still at
     * offset 0.
     */
    public static final void paintHelp(Graphics graphics) {
        Geometry2.fillScreen(graphics, 592136);
        drawFrameRect(graphics, 2, 2, 234, 314, 4211247);
        graphics.setColor(16777215);
        int textHeight;
        if ((textHeight = Geometry2.drawScrollText(graphics,
                "<\u6e38\u620f\u4ecb\u7ecd>&\u5343\u5e74\u524d\uff0c\u4eba\u9b54\u5927\u6218\uff0c\u9b54\u738b\u5965\u65af\u5728\u4eba\u7c7b\u4e94\u52c7\u58eb\u7684\u8054\u5408\u4e0b\u88ab\u5c01\u5370\uff0c\u5343\u5e74\u540e\uff0c\u9b54\u738b\u91cd\u73b0\uff0c\u4e94\u52c7\u58eb\u7684\u540e\u4eba\u518d\u6b21\u8e0f\u4e0a\u5f81\u9014\u3002&\u6e38\u620f\u4e2d\uff0c\u73a9\u5bb6\u4f1a\u9047\u5230\u9b54\u65cf\u5584\u826f\u7684\u5c11\u5973\u6708\u73b2\uff0c\u4f1a\u5728\u906d\u9047\u5f3a\u654c\u65f6\u770b\u5230\u5f3a\u5927\u9b54\u6cd5\u5e08\u7684\u9b54\u6cd5\u79c0\uff0c\u4f1a\u9047\u5230\u906d\u9047\u5f3a\u5927\u654c\u4eba\u88ad\u51fb\u7684\u7433\u516c\u4e3b\uff0c\u4f1a\u770b\u5230\u6b63\u4e49\u9ad8\u50b2\u7684\u738b\u5b50\u4e00\u6b65\u6b65\u8d70\u5411\u5815\u843d\u3002&\u5386\u7a0b\u4e2d\u8eab\u4e3a\u4e3b\u89d2\u7684\u4f60\u4f1a\u600e\u4e48\u505a\uff0c&\u62ef\u6551\u4e16\u754c\u7684\u4f7f\u547d\u5c31\u5728\u4f60\u80a9\u4e0a\u3002&&<\u6e38\u620f\u64cd\u4f5c>&\u5bfc\u822a\u4e2d\u952e(\u62165\u952e):\u653b\u51fb&\u65b9\u5411\u952e(2,4,6,8\u952e)\uff1a\u56db\u65b9\u5411\u79fb\u52a8&\u6570\u5b571,3\u952e:\u6280\u80fd\u5feb\u6377\u952e&\u6570\u5b577,9\u952e:\u7269\u54c1\u5feb\u6377\u952e&\u5de6\u8f6f\u952e\uff1a\u8c03\u51fa\u6e38\u620f\u83dc\u5355\uff0c\u786e\u5b9a&\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de&&<\u4e3b\u83dc\u5355\u64cd\u4f5c>&\u65b9\u5411\u952e\uff1a\u79fb\u52a8\u9009\u9879&\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a",
                scrollOffset, new short[]{20, 30, 200, 260}, 17, 16777215, 32768)) < 260) {
            scrollOffset = 0;
        } else {
            scrollOffset -= 2;
        }
        // The bound is 10 - textHeight; for a 500 px text the offset wraps to 270 once it falls
        // below -490, i.e. after the last line has left the box.
        if (scrollOffset < -textHeight - 10 - 320 + 340) {
            scrollOffset = 270;
        }
        // Anchor 40 is Graphics.RIGHT | BOTTOM, so the label's bottom-right corner sits at (236,
        // 316).
        graphics.drawString("\u8fd4\u56de", 236, 316, 40);
    }

    private static final void enterOptions() {
        // Four positions (the optionLabels length) on orientation 1: sound, save, back to the
        // title and help.
        initMenuCursor(optionLabels.length, 1);
        menuCursor[0] = 0;
        // only the answer to this screen's own question counts here
        dialogPending = false;
    }

    /**
     * Uses keys 1 and 2 directly instead of pollCursor, wrapping 0 to 3 and 3 to 0.
     */
    private static void moveOptionCursor() {
        if (Key.isPressed(1)) {
            menuCursor[0]--;
            if (menuCursor[0] < 0) {
                menuCursor[0] = (byte) (optionLabels.length - 1);
                return;
            }
        } else if (Key.isPressed(2)) {
            menuCursor[0]++;
            if (menuCursor[0] > (byte) (optionLabels.length - 1)) {
                menuCursor[0] = 0;
            }
        }
    }

    /**
     * The back keys reopen the main menu; the cursor switch below still runs in the same call with
     * whatever menuCursor then holds.
     */
    private static final void updateOptions() {
        if (Key.isPressed(40960) || Key.isPressed(32768)) {
            open(14);
            Key.reset();
        }
        moveOptionCursor();
        switch (menuCursor[0]) {
            // Position 0 toggles sound: turning it on restarts music GameWorld.musicId, turning it
            // off stops Sound only when something is playing (currentMusic not -1).
            case 0:
                if (Key.isPressed(20480)) {
                    GameWorld.soundOn = !GameWorld.soundOn;
                    if (GameWorld.soundOn) {
                        GameWorld.playMusic(1, GameWorld.musicId);
                    } else if (GameWorld.currentMusic != -1) {
                        Sound.stop();
                    }
                    Key.reset();
                    return;
                }
                break;
            case 1:
                if (Key.isPressed(20480)) {
                    GameWorld.setState((byte) 9);
                    Key.reset();
                    return;
                }
                break;
            case 2:
                // Two-step: a confirm press only shows the question; on a later call the pending
                // answer is read, and 1 or 3 sends the world to state 2 and closes, while cancel
                // just clears the flag.
                if (dialogPending) {
                    dialogPending = false;
                    if (dialogResult == 1 || dialogResult == 3) {
                        GameWorld.setState((byte) 2);
                        close();
                    }
                    return;
                }
                if (Key.isPressed(20480)) {
                    showDialog("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", "\u786e\u5b9a", "\u53d6\u6d88", 1);
                }
                break;
            case 3:
                // help, which returns here while in play
                if (Key.isPressed(20480)) {
                    open(4);
                    Key.reset();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cells 6..8 get a double rounded outline for positions 0..2; position 3 is marked by drawing
     * cell 10 selected.
     */
    private static final void paintOptions(Graphics graphics) {
        GameWorld.paintScene(graphics);
        dimScreen(graphics);
        scratchRect = Layout.getRect((short) 0, (short) 1);
        Geometry2.fillRect(graphics, scratchRect, 6495518);
        for (int i = 1; i <= 5; i++) {
            Layout.drawPart(graphics, 0, i);
        }
        for (int i = 6; i <= 8; i++) {
            if (menuCursor[0] == i - 6) {
                scratchRect = Layout.getRect(0, i);
                graphics.setColor(13804848);
                graphics.drawRoundRect(scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3], 8, 8);
                graphics.drawRoundRect(scratchRect[0] + 1, scratchRect[1] + 1, scratchRect[2] - 2, scratchRect[3] - 2, 6, 6);
            }
        }
        if (menuCursor[0] == 3) {
            Layout.drawSelected(graphics, 0, 10);
        } else {
            Layout.drawNormal(graphics, 0, 10);
        }
        // Cell 9 reflects the sound flag: drawn normal when sound is on and selected when it is
        // off.
        if (GameWorld.soundOn) {
            Layout.drawNormal(graphics, 0, 9);
            return;
        }
        Layout.drawSelected(graphics, 0, 9);
    }

    /**
     * Loads both digit images on every entry and clears any popup or stale dialog answer from an
     * earlier visit.
     */
    private static final void enterInventory() {
        numberFont = Geometry2.loadImage("num4");
        iconNumImage = Geometry2.loadImage("ui_num");
        equipConfirm = false;
        dialogPending = false;
        equipChoice = 0;
        if (panel == null) {
            panel = new DrawRect();
        }
    }

    /**
     * Nulling numberFont makes paintHud reload num4 on its next call.
     */
    private static final void exitInventory() {
        panel = null;
        numberFont = null;
        iconNumImage = null;
        dialogPending = false;
    }

    /**
     * Handles input in priority order: a pending dialog answer, then the equipment popup, then an
     * open dialog (which blocks everything), then the back, buy-toggle, confirm and direction
     * keys. Stats are refreshed first on every call so costs and bonuses reflect current
     * equipment.
     */
    private static final void updateInventory() {
        HeroUnit heroUnit = GameWorld.hero;
        heroUnit.refreshStats();
        if (dialogPending) {
            dialogPending = false;
            // pendingAction picks which question the answer belongs to; result notices set it to
            // -1, so their own dismissal falls to the default.
            switch (pendingAction) {
                case 0:
                    return;
                case 1:
                    {
                        // Cancel answers (2) drop the request with no change.
                        if (dialogResult == 2) {
                            return;
                        }
                        if (dialogResult != 1 && dialogResult != 3) {
                            break;
                        }
                        // The level cap is checked before the material, so a maxed item never
                        // consumes material.
                        if (!selectedEquipment.canUpgrade()) {
                            showDialog("\u88c5\u5907\u5df2\u5230\u6700\u9ad8\u7b49\u7ea7\uff01", "\u786e\u5b9a", null, 1);
                            pendingAction = -1;
                            return;
                        }
                        Accessory material;
                        // Upgrading needs at least one unit of the material item from Hotbar; it
                        // is consumed only when upgrade() returns 0.
                        if ((material = Hotbar.findItem(selectedEquipment.materialId())) != null && material.count > 0) {
                            if (selectedEquipment.upgrade() == 0) {
                                Hotbar.consume(selectedEquipment.materialId());
                                showDialog("\u5f3a\u5316\u6210\u529f\uff01", "\u786e\u5b9a", null, 1);
                                pendingAction = -1;
                            }
                        } else {
                            showDialog("\u7f3a\u5c11\u6750\u6599\u201c" + Accessory.names[selectedEquipment.materialId()]
                                    + "\u201d\uff01", "\u786e\u5b9a", null, 1);
                            pendingAction = -1;
                        }
                        return;
                    }
                case 2:
                    if (dialogResult == 2) {
                        return;
                    }
                    if (dialogResult != 1 && dialogResult != 3) {
                        break;
                    }
                    // Hotbar.use decides success; either way a notice follows and pendingAction
                    // becomes -1.
                    if (Hotbar.use(selectedItem)) {
                        showDialog("\u4f7f\u7528\u6210\u529f\uff01", "\u786e\u5b9a", null, 1);
                    } else {
                        showDialog("\u7269\u54c1\u672a\u5c31\u7eea\uff01", "\u786e\u5b9a", null, 1);
                    }
                    pendingAction = -1;
                    return;
                case 3:
                    {
                        if (dialogResult == 2) {
                            return;
                        }
                        if (dialogResult != 1 && dialogResult != 3) {
                            break;
                        }
                        // Gold is checked first, so no item is added and no stock used when the
                        // price exceeds Hotbar.gold.
                        if (itemPrice > Hotbar.gold) {
                            showDialog("\u91d1\u5e01\u4e0d\u591f\uff01", "\u786e\u5b9a", null, 1);
                            pendingAction = -1;
                            return;
                        }
                        if (selectedEquipment != null) {
                            // Equipment of category 0 fits only a faction 0 hero, and category 1
                            // only the other kind. Anything else is refused before any money
                            // moves.
                            if ((heroUnit.faction != 0 || selectedEquipment.category != 0) && (heroUnit.faction == 0 || selectedEquipment.category != 1)) {
                                showDialog("\u8be5\u88c5\u5907\u4e0d\u9002\u5408\u4f60\uff01", "\u786e\u5b9a", null, 1);
                                pendingAction = -1;
                                return;
                            }
                            // The item is added before the money is taken, and the stock count
                            // drops last.
                            heroUnit.bag.addEquipment(selectedEquipment);
                        } else if (selectedItem != null) {
                            Hotbar.add(selectedItem, 1);
                        }
                        heroUnit.bag.addMoney(-itemPrice);
                        showDialog("\u8d2d\u4e70\u6210\u529f\uff01", "\u786e\u5b9a", null, 1);
                        // gridCursor is still on the bought cell, so gridCursor - 9 indexes the
                        // shopStock row. For example, cell 12 decrements row 3.
                        shopStock[gridCursor - 9][2]--;
                        pendingAction = -1;
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        // In the popup, the back keys (40960) just close it, confirm acts on equipChoice, and keys
        // 5 or 10 move between its two rows.
        if (equipConfirm) {
            if (Key.isPressed(40960)) {
                equipConfirm = false;
                return;
            }
            if (Key.isPressed(20480)) {
                equipConfirm = false;
                if (equipChoice == 1) {
                    showDialog("\u662f\u5426\u5f3a\u5316\u201c" + selectedEquipment.name + "\u201d\uff1f", "\u786e\u5b9a", "\u53d6\u6d88", 1);
                    pendingAction = 1;
                    return;
                }
                heroUnit.applyEquipment(selectedEquipment);
                showDialog("\u88c5\u5907\u6210\u529f\uff01", "\u786e\u5b9a", null, 1);
                pendingAction = 0;
                return;
            }
            if (Key.isPressed(5)) {
                // Toggles either way: 0 becomes -1 and maps to 1; 1 becomes 0 and stays 0.
                equipChoice = --equipChoice < 0 ? 1 : 0;
                return;
            }
            if (Key.isPressed(10)) {
                // Also toggles: 0 becomes 1 and stays 1; 1 becomes 2 and maps to 0.
                equipChoice = ++equipChoice > 1 ? 0 : 1;
            }
            return;
        }
        if (dialogOpen) {
            return;
        }
        // close() stores the current menu in previousMenu, so only menu 3 (reached from the main
        // menu) goes back there; menu 15 simply closes.
        if (Key.isPressed(40960)) {
            close();
            if (previousMenu == 3) {
                open(14);
            }
            Key.reset();
            return;
        }
        if (Key.isPressed(2048)) {
            buyMode = !buyMode;
            return;
        }
        // Equipment cells open the popup only when the last paint found equipment under the
        // cursor; item cells branch on buyMode.
        if (Key.isPressed(20480)) {
            // cells 0..8 are equipment slots, 9 and up are items or shop stock
            if (gridCursor / 9 == 0) {
                if (selectedEquipment != null) {
                    equipConfirm = true;
                    equipChoice = 0;
                    return;
                }
            } else {
                // For cells 9 and up paint sets at most one of the two selections, so the other is
                // nulled to match the branch the purchase answer takes.
                if (buyMode) {
                    if (selectedEquipment != null) {
                        itemPrice = selectedEquipment.getPrice();
                        showDialog("\u662f\u5426\u82b1\u8d39" + itemPrice
                                + "\u679a\u91d1\u5e01\u8d2d\u4e70\u201c" + selectedEquipment.name + "\u201d\uff1f",
                                "\u786e\u5b9a", "\u53d6\u6d88", 1);
                        selectedItem = null;
                    } else if (selectedItem != null) {
                        itemPrice = selectedItem.price();
                        showDialog("\u662f\u5426\u82b1\u8d39" + itemPrice
                                + "\u679a\u91d1\u5e01\u8d2d\u4e70\u201c" + selectedItem.name + "\u201d\uff1f",
                                "\u786e\u5b9a", "\u53d6\u6d88", 1);
                        selectedEquipment = null;
                    }
                    pendingAction = 3;
                    return;
                }
                // Outside the shop only kind 0 items can be used from here; other kinds do nothing
                // on confirm.
                if (selectedItem != null && selectedItem.kind == 0) {
                    showDialog("\u662f\u5426\u4f7f\u7528\u201c" + selectedItem.name + "\u201d\uff1f",
                            "\u786e\u5b9a", "\u53d6\u6d88", 1);
                    pendingAction = 2;
                    return;
                }
            }
        } else {
            if (Key.isPressed(16)) {
                GameWorld.handleShortcut();
                return;
            }
            // Left wraps within the cursor's row: 0..2, 3..5, 6..8, 9..14 or 15..20. For example 9
            // becomes 8, which is below 9, so it wraps to 14.
            if (Key.isPressed(4)) {
                if (gridCursor / 3 == 0) {
                    gridCursor = --gridCursor < 0 ? 2 : gridCursor;
                } else if (gridCursor / 3 == 1) {
                    gridCursor = --gridCursor < 3 ? 5 : gridCursor;
                } else if (gridCursor / 3 == 2) {
                    gridCursor = --gridCursor < 6 ? 8 : gridCursor;
                } else if (gridCursor / 3 <= 4) {
                    gridCursor = --gridCursor < 9 ? 14 : gridCursor;
                } else {
                    gridCursor = --gridCursor < 15 ? 20 : gridCursor;
                }
                Layout.resetScroll();
                return;
            }
            // Right wraps the same rows the other way, e.g. 14 becomes 15, above 14, so it wraps
            // to 9.
            if (Key.isPressed(8)) {
                if (gridCursor / 3 == 0) {
                    gridCursor = ++gridCursor > 2 ? 0 : gridCursor;
                } else if (gridCursor / 3 == 1) {
                    gridCursor = ++gridCursor > 5 ? 3 : gridCursor;
                } else if (gridCursor / 3 == 2) {
                    gridCursor = ++gridCursor > 8 ? 6 : gridCursor;
                } else if (gridCursor / 3 <= 4) {
                    gridCursor = ++gridCursor > 14 ? 9 : gridCursor;
                } else {
                    gridCursor = ++gridCursor > 20 ? 15 : gridCursor;
                }
                Layout.resetScroll();
                return;
            }
            // Up: cells 0..2 jump to 18..20, cells 3..11 move up 3, and cells 12..20 move up 6, so
            // 12 goes to 6 and 15 to 9.
            if (Key.isPressed(1)) {
                if (gridCursor / 3 == 0) {
                    gridCursor += 18;
                } else if (gridCursor / 3 <= 3) {
                    gridCursor -= 3;
                } else {
                    gridCursor -= 6;
                }
                Layout.resetScroll();
                return;
            }
            // Down: cells 0..5 move down 3, cells 6..14 move down 6 (6 to 12, 9 to 15), and cells
            // 15..20 wrap to the top row, 15 to 0 and 18 to 0.
            if (Key.isPressed(2)) {
                if (gridCursor / 3 <= 1) {
                    gridCursor += 3;
                } else if (gridCursor / 3 <= 4) {
                    gridCursor += 6;
                } else if (gridCursor / 3 == 5) {
                    gridCursor -= 15;
                } else {
                    gridCursor -= 18;
                }
                Layout.resetScroll();
            }
        }
    }

    /**
     * Besides drawing, it chooses selectedEquipment and selectedItem from the cell under
     * gridCursor; updateInventory relies on this, so a paint must happen between cursor moves and
     * confirms.
     */
    private static final void paintInventory(Graphics graphics) {
        if (panel == null) {
            return;
        }
        // Cleared first so an empty cell under the cursor leaves both selections null.
        selectedEquipment = null;
        selectedItem = null;
        HeroUnit heroUnit = GameWorld.hero;
        dimScreen(graphics);
        Geometry2.fillRect(graphics, 0, 0, 240, 320, 6375199);
        Geometry2.fillRect(graphics, Layout.getRect((short) 6, (short) 2), 1517080);
        Geometry2.fillRect(graphics, Layout.getRect((short) 6, (short) 1), 1517080);
        Geometry2.fillRect(graphics, Layout.getRect((short) 6, (short) 38), 1517080);
        Layout.drawPart(graphics, 6, 8);
        Layout.drawPart(graphics, 6, 4);
        for (int i = 3; i <= 7; i++) {
            Layout.drawPart(graphics, 6, i);
        }
        if (buyMode) {
            Layout.drawSelected(graphics, 6, 36);
            Layout.drawSelected(graphics, 6, 37);
        } else {
            Layout.drawNormal(graphics, 6, 36);
            Layout.drawNormal(graphics, 6, 37);
        }
        drawHero(graphics, Layout.getRect((short) 6, (short) 5));
        // Cells 9..14 show hp/max, mp/max, attack, defense, stats[9] and gold, each centred 2 px
        // left of its cell centre.
        for (int i = 9; i <= 14; i++) {
            scratchRect = Layout.getRect(6, i);
            String str = null;
            switch (i) {
                case 9:
                    str = String.valueOf(heroUnit.stats[5]) + "/" + String.valueOf(heroUnit.getMaxHp());
                    break;
                case 10:
                    str = String.valueOf(heroUnit.stats[7]) + "/" + String.valueOf(heroUnit.getMaxMp());
                    break;
                case 11:
                    str = String.valueOf(heroUnit.getAttackPower());
                    break;
                case 12:
                    str = String.valueOf(heroUnit.getDefense());
                    break;
                case 13:
                    str = String.valueOf(heroUnit.stats[9]);
                    break;
                case 14:
                    str = String.valueOf(Hotbar.gold);
                    break;
                default:
                    break;
            }
            if (iconNumImage != null) {
                Geometry2.drawNumber(graphics, iconNumImage, String.valueOf(str), scratchRect[0] + (scratchRect[2] >> 1) - 2, scratchRect[1] + (scratchRect[3] >> 1), 3, 1, 0, 11);
            }
        }
        // Equipment icons come from set 10 for faction 0 and 11 otherwise, the same sets shop
        // kinds 1 and 2 use.
        panel.iconSet = (GameWorld.hero.faction == 0) ? 10 : 11;
        Object selection = null;
        int column = 0;
        int row = 0;
        int offsetX = 0;
        int offsetY = 0;
        int slotIndex = 0;
        for (int cell = 15; cell <= 23; cell++) {
            scratchRect = Layout.getRect(6, cell);
            Geometry2.fillRect(graphics, scratchRect[0] + 4, scratchRect[1] + 2, scratchRect[2] - 8, scratchRect[3] - 4, 592136);
        }
        // An entry's cell comes from its position(), not its list index, and it is tinted when
        // hero.equipped[slot] has the same id. The cursor frame, though, is drawn by list index.
        for (int cell = 15; cell <= 17; cell++) {
            Vector vector = GameWorld.hero.bag.firstRow;
            int index;
            if ((index = cell - 15) < vector.size()) {
                Equipment equipment = (Equipment) vector.elementAt(index);
                scratchRect = Layout.getRect(6, 15 + equipment.position());
                if (heroUnit.equipped[equipment.slot].id == equipment.id) {
                    Geometry2.fillRect(graphics, scratchRect[0] + 4, scratchRect[1] + 2, scratchRect[2] - 8, scratchRect[3] - 4, 15975757);
                }
                panel.iconIndex = 0 + equipment.position();
                panel.draw(scratchRect[0] + (scratchRect[2] >> 1), scratchRect[1] + (scratchRect[3] >> 1));
                if (gridCursor == equipment.position()) {
                    selectedEquipment = equipment;
                }
            }
            // When the row holds fewer than three entries, index still runs 0..2, so every cell in
            // the row gets a frame.
            if (gridCursor == index) {
                Layout.drawSelected(graphics, 6, cell);
            } else {
                Layout.drawNormal(graphics, 6, cell);
            }
        }
        // Second and third rows repeat the first with offsets 3 and 6 for both icon index and
        // cursor cell.
        for (int cell = 18; cell <= 20; cell++) {
            Vector vector2 = GameWorld.hero.bag.secondRow;
            int index;
            if ((index = cell - 18) < vector2.size()) {
                Equipment equipment2 = (Equipment) vector2.elementAt(index);
                scratchRect = Layout.getRect(6, 18 + equipment2.position());
                if (heroUnit.equipped[equipment2.slot].id == equipment2.id) {
                    Geometry2.fillRect(graphics, scratchRect[0] + 4, scratchRect[1] + 2, scratchRect[2] - 8, scratchRect[3] - 4, 15975757);
                }
                panel.iconIndex = 3 + equipment2.position();
                panel.draw(scratchRect[0] + (scratchRect[2] >> 1), scratchRect[1] + (scratchRect[3] >> 1));
                if (gridCursor == equipment2.position() + 3) {
                    selectedEquipment = equipment2;
                }
            }
            if (gridCursor == index + 3) {
                Layout.drawSelected(graphics, 6, cell);
            } else {
                Layout.drawNormal(graphics, 6, cell);
            }
        }
        for (int cell = 21; cell <= 23; cell++) {
            Vector vector3 = GameWorld.hero.bag.thirdRow;
            int index;
            if ((index = cell - 21) < vector3.size()) {
                Equipment equipment3 = (Equipment) vector3.elementAt(index);
                scratchRect = Layout.getRect(6, 21 + equipment3.position());
                if (heroUnit.equipped[equipment3.slot].id == equipment3.id) {
                    Geometry2.fillRect(graphics, scratchRect[0] + 4, scratchRect[1] + 2, scratchRect[2] - 8, scratchRect[3] - 4, 15975757);
                }
                panel.iconIndex = 6 + equipment3.position();
                panel.draw(scratchRect[0] + (scratchRect[2] >> 1), scratchRect[1] + (scratchRect[3] >> 1));
                if (gridCursor == equipment3.position() + 6) {
                    selectedEquipment = equipment3;
                }
            }
            if (gridCursor == index + 6) {
                Layout.drawSelected(graphics, 6, cell);
            } else {
                Layout.drawNormal(graphics, 6, cell);
            }
        }
        // Layout cells 24..35 are grid cells 9..20 (index + 9). In buy mode only rows with stock
        // above 0 are drawn and selectable, so a sold-out row leaves its cell empty.
        for (int cell = 24; cell <= 35; cell++) {
            int index = cell - 24;
            scratchRect = Layout.getRect(6, cell);
            Geometry2.fillRect(graphics, scratchRect[0] + 4, scratchRect[1] + 2, scratchRect[2] - 8, scratchRect[3] - 4, 592136);
            if (buyMode) {
                // Shop kind selects the icon set and factory: 0 Accessory, 1 and 2 equipment of
                // category 0 and 1; the object is created only for the cell under the cursor.
                if (index < shopStock.length && shopStock[index][2] > 0) {
                    switch (shopStock[index][0]) {
                        case 0:
                            panel.iconSet = 12;
                            if (gridCursor == index + 9) {
                                selectedItem = Accessory.create(shopStock[index][1]);
                            }
                            break;
                        case 1:
                            panel.iconSet = 10;
                            if (gridCursor == index + 9) {
                                selectedEquipment = Equipment.create(0, shopStock[index][1]);
                            }
                            break;
                        case 2:
                            panel.iconSet = 11;
                            if (gridCursor == index + 9) {
                                selectedEquipment = Equipment.create(1, shopStock[index][1]);
                            }
                            break;
                        default:
                            break;
                    }
                    // The id doubles as icon index, and the remaining stock is drawn right-aligned
                    // 8 px from the cell's right edge.
                    panel.iconIndex = shopStock[index][1];
                    panel.draw(scratchRect[0] + (scratchRect[2] >> 1), scratchRect[1] + (scratchRect[3] >> 1));
                    Geometry2.drawNumber(graphics, numberFont, String.valueOf(shopStock[index][2]), scratchRect[0] + scratchRect[2] - 8, scratchRect[1] + scratchRect[3] - 4, 40, 1, 0, 11);
                }
            } else {
                // Items are shown in Hotbar.items order; the one under the cursor also gets its
                // buff timer drawn.
                Vector vector4 = Hotbar.items;
                if (index < vector4.size()) {
                    Accessory accessory = (Accessory) vector4.elementAt(index);
                    panel.iconSet = 12;
                    panel.iconIndex = accessory.id;
                    panel.draw(scratchRect[0] + (scratchRect[2] >> 1), scratchRect[1] + (scratchRect[3] >> 1));
                    Geometry2.drawNumber(graphics, numberFont, String.valueOf(accessory.count), scratchRect[0] + scratchRect[2] - 8, scratchRect[1] + scratchRect[3] - 4, 40, 1, 0, 11);
                    if (gridCursor == index + 9) {
                        selectedItem = (Accessory) vector4.elementAt(index);
                        heroUnit.drawBuffTimer(graphics, selectedItem.id, scratchRect);
                    }
                }
            }
            if (gridCursor == index + 9) {
                Layout.drawSelected(graphics, 6, cell);
            } else {
                Layout.drawNormal(graphics, 6, cell);
            }
        }
        // The equipment grid maps to layout cells 15 + gridCursor, valid for cells 0..8.
        if (equipConfirm) {
            scratchRect = Layout.getRect(6, 15 + gridCursor);
            paintEquipPopup(graphics, scratchRect);
        }
        // Detail text goes to layout cell 39, taken from equipment first, else from the item.
        String detail = null;
        if (selectedEquipment != null) {
            detail = selectedEquipment.getDetail();
        } else if (selectedItem != null) {
            detail = selectedItem.description();
        }
        if (detail != null) {
            Layout.drawText(graphics, detail, 6, 39, 16777215, 592136, 20);
        }
    }

    /**
     * Places the two-row equip popup at the anchor cell's centre and picks a corner so it stays on
     * screen, then shades the row for equipChoice.
     */
    private static void paintEquipPopup(Graphics graphics, short[] anchor) {
        scratchRect = Layout.getRect((short) 8, (short) 1);
        int x = anchor[0] + (anchor[2] >> 1);
        int y = anchor[1] + (anchor[3] >> 1);
        short width = scratchRect[2];
        short height = scratchRect[3];
        // keep the popup inside the 240x320 screen
        int corner = 3;
        // Default corner 3 puts the popup right and below the centre. A centre x of 200 with width
        // 60 reaches 260, so it flips to the left (corner 2), or to up-left (corner 0) when it
        // would also pass the bottom.
        if (x + width >= 240) {
            if (y + height >= 320) {
                corner = 0;
            } else {
                corner = 2;
            }
        } else if (x - width <= 0) {
            if (y + height >= 320) {
                corner = 1;
            } else {
                corner = 3;
            }
        }
        switch (corner) {
            case 0:
                x -= width;
                y -= height;
                break;
            case 1:
                y -= height;
                break;
            case 2:
                x -= width;
                break;
            default:
                break;
        }
        scratchRect[0] = (short) x;
        scratchRect[1] = (short) y;
        // Each row is half the popup height, so row 1 starts height/2 below the top.
        int rowHeight = height >> 1;
        Geometry2.fillAlphaRect(graphics, scratchRect, -1728053248);
        Geometry2.fillAlphaRect(graphics, x, y + equipChoice * rowHeight, width, rowHeight, -1711341313);
        Layout.drawPartAt(graphics, 8, 1, scratchRect);
    }

    /**
     * Loads ui_num into the shared numberFont only when nothing is loaded yet; the cursor runs
     * vertically over three skills.
     */
    private static final void enterSkills() {
        if (panel == null) {
            panel = new DrawRect();
        }
        if (numberFont == null) {
            numberFont = Geometry2.loadImage("ui_num");
        }
        initMenuCursor(3, 1);
        skillCursor = 0;
    }

    private static final void exitSkills() {
        panel = null;
        // enterSkills may have loaded ui_num into the shared font; paintHud loads num4 again.
        numberFont = null;
    }

    /**
     * While a dialog is open no input is read. The back action returns to the main menu, key 16
     * goes to GameWorld.handleShortcut, and key 16384 spends one point on the selected skill.
     */
    private static final void updateSkills() {
        if (GameMenu.dialogOpen) {
            return;
        }
        int action = pollCursorAction();
        skillCursor = menuCursor[0];
        // close() is followed by open(14), which calls close() once more on the already closed
        // menu.
        if (action == -2) {
            close();
            open(14);
            Key.reset();
            return;
        }
        if (Key.isPressed(16)) {
            GameWorld.handleShortcut();
            return;
        }
        if (Key.isPressed(16384)) {
            // stats[90] holds spendable points and stats[79 + n] the progress put into skill n.
            // Reaching getPointsToLevel(n) resets that progress to 0.
            if (GameWorld.hero.stats[90] > 0) {
                boolean leveledUp = false;
                // Skill 0 has no SkillTable level: its level is stats[89], capped at 6 and shown
                // as stats[89] - 3, with progress in stats[79].
                if (skillCursor == 0) {
                    if (GameWorld.hero.stats[89] >= 6) {
                        showDialog("\u5df2\u8fbe\u5230\u8fde\u51fb\u7b49\u7ea7\u4e0a\u9650\uff01", "\u786e\u5b9a", null, 1);
                    } else {
                        GameWorld.hero.stats[90]--;
                        if (++GameWorld.hero.stats[79] >= GameWorld.hero.skillTable.getPointsToLevel(0)) {
                            leveledUp = true;
                            GameWorld.hero.stats[89]++;
                            GameWorld.hero.stats[79] = 0;
                        }
                    }
                } else if (GameWorld.hero.skillTable.isMaxed(skillCursor)) {
                    showDialog("\u5df2\u8fbe\u5230\u6280\u80fd\u7b49\u7ea7\u4e0a\u9650\uff01", "\u786e\u5b9a", null, 1);
                } else {
                    GameWorld.hero.stats[90]--;
                    if (++GameWorld.hero.stats[79 + skillCursor] >= GameWorld.hero.skillTable.getPointsToLevel(skillCursor)) {
                        leveledUp = true;
                        GameWorld.hero.stats[79 + skillCursor] = 0;
                        GameWorld.hero.skillTable.levelUp((byte) skillCursor);
                    }
                }
                // A level-up also takes one more point from stats[90] after queuing its notice,
                // which can leave the count at -1.
                if (leveledUp) {
                    showDialog("\u5347\u7ea7\u6210\u529f\uff01", "\u786e\u5b9a", null, 1);
                    GameWorld.hero.stats[90]--;
                }
                return;
            }
            // Reached with stats[90] at 0 or below, so this also lifts a negative count back to 0.
            GameWorld.hero.stats[90] = 0;
            showDialog("\u6280\u80fd\u70b9\u6570\u4e0d\u591f\uff01", "\u786e\u5b9a", null, 1);
        }
    }

    /**
     * Draws a preview of the selected skill, the three skill icons, the point count in cell 23,
     * then per skill its level (cells 6..8), progress bar (17..19) and count (20..22), and the
     * description in cell 27.
     */
    private static final void paintSkills(Graphics graphics) {
        dimScreen(graphics);
        scratchRect = Layout.getRect((short) 5, (short) 12);
        Geometry2.fillRect(graphics, scratchRect, 592136);
        // Height shrinks by 20 so the hero, drawn 8 px above the rect bottom, stands higher in the
        // frame.
        scratchRect[3] -= 20;
        if (skillCursor == 0) {
            RenderResult renderResult;
            if ((renderResult = drawHero(graphics, scratchRect, GameWorld.hero.data[6], (short) (4 + frameIndex), GameWorld.hero.renderFlags)).advance(4, scratchBuffer)) {
                // When advance reports the action finished, the preview steps to the next action 4
                // + frameIndex, wrapping to 0 at stats[89]; e.g. with stats[89] 5 it plays actions
                // 4..8.
                frameIndex = ++frameIndex >= GameWorld.hero.stats[89] ? (byte) 0 : frameIndex;
            }
        } else {
            // Skills 1 and 2 preview actions 13 and 12 respectively.
            drawHero(graphics, scratchRect, GameWorld.hero.data[6], skillCursor == 1 ? (short) 13 : (short) 12, GameWorld.hero.renderFlags);
        }
        for (int i = 2; i <= 5; i++) {
            Geometry2.fillRect(graphics, Layout.getRect(5, i), 6375199);
        }
        Geometry2.fillRect(graphics, Layout.getRect((short) 5, (short) 13), 1517080);
        Layout.drawPart(graphics, 5, 1);
        for (int i = 14; i <= 16; i++) {
            int skill = i - 14;
            if (panel != null) {
                panel.iconSet = 13;
                if (skill == 0) {
                    panel.iconIndex = 2;
                } else if (GameWorld.hero.faction == 0) {
                    // Skill 0 always uses icon 2. Skills 1 and 2 use 0 and 1 for faction 0 and 3
                    // and 4 otherwise, the same icons paintHud uses.
                    panel.iconIndex = skill - 1;
                } else {
                    panel.iconIndex = skill + 2;
                }
                scratchRect = Layout.getRect(5, i);
                panel.draw(scratchRect[0] + (scratchRect[2] >> 1), scratchRect[1] + (scratchRect[3] >> 1));
            }
            if (skill == skillCursor) {
                Layout.drawSelected(graphics, 5, i);
            } else {
                Layout.drawNormal(graphics, 5, i);
            }
        }
        scratchRect = Layout.getRect((short) 5, (short) 23);
        Geometry2.fillRoundRect(graphics, scratchRect, 11, 11, 1517080);
        Geometry2.drawNumber(graphics, numberFont, String.valueOf(GameWorld.hero.stats[90]), scratchRect[0] + (scratchRect[2] >> 1), scratchRect[1] + (scratchRect[3] >> 1), 3, 1, 0, 11);
        for (int i = 6; i <= 8; i++) {
            scratchRect = Layout.getRect(5, i);
            int skill = i - 6;
            int offset = 0;
            int level;
            if (skill == 0) {
                // Matches the cap check: stats[89] at 6 shows level 3.
                level = GameWorld.hero.stats[89] - 3;
            } else {
                level = GameWorld.hero.skillTable.getLevel(skill);
            }
            Geometry2.fillRect(graphics, scratchRect, 1517080);
            boolean maxed = false;
            if (skill == 0) {
                if (GameWorld.hero.stats[89] >= 6) {
                    maxed = true;
                }
            } else if (GameWorld.hero.skillTable.isMaxed(skill)) {
                maxed = true;
            }
            Geometry2.drawNumber(graphics, numberFont, String.valueOf(level), scratchRect[0] + (scratchRect[2] >> 1), scratchRect[1] + (scratchRect[3] >> 1), 3, 1, 0, 11);
            scratchRect = Layout.getRect(5, 17 + skill);
            int progress = GameWorld.hero.stats[79 + skill];
            int needed = GameWorld.hero.skillTable.getPointsToLevel(skill);
            // The bar width scales by progress over needed; e.g. width 50 with 2 of 5 points gives
            // 20. A maxed skill shows a full bar and needed/needed. getPointsToLevel must be nonzero
            // for any skill that is not maxed.
            scratchRect[2] = maxed ? scratchRect[2] : (short) (scratchRect[2] * progress / needed);
            Geometry2.fillRect(graphics, scratchRect, 65280);
            Layout.drawPart(graphics, 5, 24 + skill);
            scratchRect = Layout.getRect(5, 20 + skill);
            // Anchor 40 right-aligns the count on the cell's bottom-right corner.
            Geometry2.drawNumber(graphics, numberFont, new StringBuffer().append(maxed ? needed : progress).append("/").append(needed).toString(),
                    scratchRect[0] + scratchRect[2], scratchRect[1] + scratchRect[3], 40, 1, 0, 11);
        }
        Layout.drawText(graphics, new StringBuffer().append(SkillTable.getSkillTitle(GameWorld.hero.faction, skillCursor)).append(SkillTable.getSkillDescription(GameWorld.hero.faction, skillCursor)).toString(), 5, 27,
                16777215, 592136, 20);
    }

    /**
     * Clears keys so the press that opened a screen is not taken as input on it; count is stored
     * in a byte, so it must stay below 128.
     */
    public static final void initCursor(byte[] cursor, int count, int orientation) {
        Key.reset();
        cursor[0] = 0;
        cursor[1] = (byte) count;
        cursor[2] = (byte) orientation;
    }

    public static final void initMenuCursor(int count, int orientation) {
        initCursor(menuCursor, count, orientation);
    }

    // cursor = {position, count, orientation}; returns -1 confirm, -2 back, -4..-7 direction, -3 nothing
    public static final int pollCursor(byte[] cursor) {
        int action = -3;
        if (cursor[2] == 0 && Key.isPressed(4) || cursor[2] == 1 && Key.isPressed(1)) {
            // Wraps at both ends: with count 4, moving back from 0 gives 3, and moving on from 3
            // gives 0 in the next block.
            cursor[0] = (byte) (--cursor[0] < 0 ? cursor[1] - 1 : (int) cursor[0]);
            if (cursor[2] == 0) {
                action = -7;
            }
            if (cursor[2] == 1) {
                action = -4;
            }
            Layout.resetScroll();
        }
        if (cursor[2] == 0 && Key.isPressed(8) || cursor[2] == 1 && Key.isPressed(2)) {
            cursor[0] = ++cursor[0] > cursor[1] - 1 ? (byte) 0 : cursor[0];
            if (cursor[2] == 0) {
                action = -6;
            }
            if (cursor[2] == 1) {
                action = -5;
            }
            Layout.resetScroll();
        }
        if (cursor[2] == 0 && Key.isPressed(1) || cursor[2] == 1 && Key.isPressed(4)) {
            if (cursor[2] == 0) {
                action = -4;
            }
            if (cursor[2] == 1) {
                action = -7;
            }
        }
        if (cursor[2] == 0 && Key.isPressed(2) || cursor[2] == 1 && Key.isPressed(8)) {
            if (cursor[2] == 0) {
                action = -5;
            }
            if (cursor[2] == 1) {
                action = -6;
            }
        }
        // Confirm is checked first, so when confirm and back keys are both down the result is -1.
        if (Key.isPressed(20480)) {
            action = -1;
        } else if (Key.isPressed(40960) || Key.isPressed(32768)) {
            action = -2;
        }
        return action;
    }

    public static final int pollCursorAction() {
        return pollCursor(menuCursor);
    }

    /**
     * Clears keys so the confirm press that raised the dialog is not also taken as its answer; any
     * earlier result and pending flag are wiped.
     */
    public static final void showDialog(String message, String okLabel, String cancelLabel, int type) {
        Key.reset();
        GameMenu.dialogMessage = message;
        GameMenu.dialogOkLabel = okLabel;
        GameMenu.dialogCancelLabel = cancelLabel;
        GameMenu.dialogResult = 0;
        GameMenu.dialogOpen = true;
        GameMenu.dialogPending = false;
        GameMenu.dialogType = type;
        GameMenu.dialogTimer = 0;
    }

    /**
     * Type 0 draws outlined text with anchor 17 (TOP | HCENTER) at (120, 150); every other type
     * uses the framed box with both labels.
     */
    public static final void paintDialog(Graphics graphics) {
        graphics.setFont(Fonts.normal);
        switch (dialogType) {
            case 0:
                Geometry2.drawOutlinedString(graphics, dialogMessage, 120, 150, 17, 15975757, 3289650);
                return;
            default:
                paintConfirm(graphics, dialogMessage, dialogOkLabel, dialogCancelLabel);
                return;
        }
    }

    public static final void updateDialog() {
        // type 0 closes by itself after a short time
        if (dialogType == 0 && dialogTimer++ > 15) {
            // The post-increment lets counts 0..15 pass, so the dialog closes on the 17th call. It
            // sets result 3 but not dialogPending, so only screens polling dialogResult see this
            // close.
            dialogResult = 3;
            dialogOpen = false;
        }
        // Ok and cancel keys count only when their label exists, so a dialog with a null cancel
        // label ignores key 8192.
        if (Key.isPressed(20480) && dialogOkLabel != null && dialogOkLabel != "") {
            dialogResult = 1;
            dialogOpen = false;
            dialogPending = true;
            Key.reset();
            return;
        }
        if (Key.isPressed(8192) && dialogCancelLabel != null && dialogCancelLabel != "") {
            dialogResult = 2;
            dialogOpen = false;
            dialogPending = true;
            Key.reset();
            return;
        }
        // Key 16384 answers any type except 3 and gives result 3, which most screens treat like
        // ok.
        if (Key.isPressed(16384) && dialogType != 3) {
            dialogResult = 3;
            dialogOpen = false;
            dialogPending = true;
            Key.reset();
        }
    }

    /**
     * Shortcut: hero sprite data[6], action 0, shared scratchBuffer and the hero's render flags.
     */
    public static final RenderResult drawHero(Graphics graphics, short[] rect) {
        return drawHero(graphics, rect, GameWorld.hero.data[6], (short) 0, GameWorld.hero.renderFlags);
    }

    public static final RenderResult drawHero(Graphics graphics, short[] rect, short sprite, short action, short[] state) {
        return drawHero(graphics, rect, sprite, action, scratchBuffer, state);
    }

    /**
     * Advances the frame state before drawing, so each call shows the next frame. The sprite is
     * drawn at the rect's horizontal centre, 8 px above its bottom, and the render is returned so
     * callers can query it.
     */
    public static final RenderResult drawHero(Graphics graphics, short[] rect, short sprite, short action, short[] frame, short[] state) {
        RenderResult renderResult = SceneLoader.tiles[sprite];
        renderResult.advance(action, frame);
        renderResult.drawFrame(graphics, action, frame[0], rect[0] + (rect[2] >> 1), rect[1] + rect[3] - 8, false, state);
        return renderResult;
    }

    /**
     * Restores the previous colour so callers' later text keeps its colour.
     */
    public static final void drawFrameRect(Graphics graphics, int x, int y, int width, int height, int frameColor) {
        int color = graphics.getColor();
        graphics.setColor(frameColor);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(color);
    }

    /**
     * Sets up cursorState with the given count and orientation through initCursor, which also
     * clears keys.
     */
    public static final void setupScrollState(int i, int i2, int i3) {
        initCursor(cursorState, i2, i3);
    }

    /**
     * Lists every Accessory.table entry whose first column is 1, keeping its table index in the
     * row; itemCount becomes the cursor's count, vertical orientation.
     */
    public static final void enterItemList() {
        itemCount = 0;
        if (itemRows == null) {
            itemRows = new Vector();
        }
        itemRows.removeAllElements();
        for (int i = 0; i < Accessory.table.length; i++) {
            if (Accessory.table[i][0] == 1) {
                itemCount++;
                String[] row = {String.valueOf(i), Accessory.names[i], Accessory.descriptions[i], String.valueOf(Accessory.table[i][1])};
                itemRows.addElement(row);
            }
        }
        setupScrollState(4, itemCount, 1);
    }

    /**
     * Starts on slot 0 and asks GameWorld to refresh slotUsed before the first paint.
     */
    public static final void enterLoad() {
        noSaveShown = false;
        loadFailed = false;
        saveSlot = 0;
        GameWorld.readSaveSlots();
    }

    /**
     * After a failure or a no-save notice, any answer (dialogResult above 0) closes the screen and
     * sends the world to state 2. Otherwise confirm loads, key 8192 leaves, and keys 8 and 4 pick
     * slot 1 or 0.
     */
    public static final void updateLoad() {
        if (noSaveShown) {
            if (dialogResult > 0) {
                noSaveShown = false;
                close();
                GameWorld.setState((byte) 2);
            }
            return;
        }
        if (loadFailed) {
            if (dialogResult > 0) {
                loadFailed = false;
                close();
                GameWorld.setState((byte) 2);
            }
            return;
        }
        if (Key.isPressed(20480)) {
            if (GameWorld.slotUsed[saveSlot]) {
                // Slots 0 and 1 are records 1 and 2 in GameWorld.SAVE_STORE; on success the game
                // resumes from GameWorld.savedState.
                if (!GameWorld.loadGame(GameWorld.SAVE_STORE, saveSlot + 1)) {
                    loadFailed = true;
                    showDialog("\u5b58\u6863\u8bfb\u53d6\u9519\u8bef\uff01", "\u786e\u8ba4", null, 1);
                } else {
                    close();
                    GameWorld.resumeGame(GameWorld.savedState);
                }
            } else {
                // The screen closes before the notice is raised; the dialog state is separate, so
                // the notice still shows.
                close();
                GameWorld.setState((byte) 2);
                noSaveShown = true;
                showDialog("\u6ca1\u6709\u6709\u6548\u7684\u5b58\u6863\uff01", "\u786e\u8ba4", null, 1);
            }
            Key.reset();
            return;
        }
        if (Key.isPressed(8192)) {
            close();
            GameWorld.setState((byte) 2);
            Key.reset();
            return;
        }
        if (Key.isPressed(8)) {
            saveSlot = 1;
            Key.reset();
            return;
        }
        if (Key.isPressed(4)) {
            saveSlot = 0;
            Key.reset();
        }
    }

    public static final void paintLoad(Graphics graphics) {
        paintConfirm(graphics, "\u662f\u5426\u8bfb\u53d6\u5b58\u6863\uff1f");
    }

    /**
     * frameId picks layout page, part and fill rect; ids other than the four listed reuse the
     * previous scratchRect. A non-negative action draws a kind 1 animation at anchorRect's bottom
     * centre, so it needs an earlier 131584 or 131585 call to have set anchorRect.
     */
    public static final void paintFrame(Graphics graphics, int frameId, int action) {
        int offset = 0;
        int layoutPage = 1;
        int layoutPart = 7;
        int color = -2144851871;
        if (frameId == 131584) {
            layoutPart = 1;
            scratchRect = Layout.getRect((short) 1, (short) 1);
            anchorRect = Layout.getRect((short) 1, (short) 6);
        } else if (frameId == 131585) {
            layoutPart = 1;
            scratchRect = Layout.getRect((short) 1, (short) 1);
            anchorRect = Layout.getRect((short) 1, (short) 5);
        } else if (frameId == 131587) {
            // The confirm frame (131587) fills page 4 cell 1 with a rect trimmed 2 px on the
            // right, top and bottom edges, in its own colour.
            layoutPage = 4;
            layoutPart = 1;
            scratchRect = Layout.getRect((short) 4, (short) 1);
            scratchRect[2] -= 2;
            scratchRect[1] += 2;
            scratchRect[3] -= 2;
            color = 9382202;
        } else if (frameId == 131586) {
            layoutPart = 7;
            scratchRect = Layout.getRect((short) 1, (short) 7);
        }
        Geometry2.fillRoundRect(graphics, scratchRect, 10, 10, color);
        if (action >= 0) {
            drawAnim(graphics, (byte) 1, action, anchorRect[0] + (anchorRect[2] >> 1), anchorRect[1] + anchorRect[3], false);
        }
        Layout.drawPart(graphics, layoutPage, layoutPart);
    }

    public static final void paintFrame(Graphics graphics, int frameId) {
        paintFrame(graphics, frameId, -1);
    }

    /**
     * DataInputStream.readShort reads big-endian, so the four ids must be stored in kind order
     * 0..3.
     */
    public static final void readAnimIds(DataInputStream stream) throws Exception {
        animId0 = stream.readShort();
        animId1 = stream.readShort();
        animId2 = stream.readShort();
        animId3 = stream.readShort();
    }

    // returns true when the animation has nothing (more) to play
    public static final boolean drawAnim(Graphics graphics, byte kind, int action, int x, int y, boolean flip) {
        if (action == -1) {
            return true;
        }
        short animId = -1;
        switch (kind) {
            case 0:
                animId = animId0;
                break;
            case 1:
                animId = animId1;
                break;
            case 2:
                animId = animId2;
                break;
            case 3:
                animId = animId3;
                break;
            case 4:
                animId = -1;
                break;
            case 5:
                animId = -1;
                break;
            default:
                break;
        }
        if (animId >= 0 && animId < SceneLoader.tiles.length) {
            RenderResult renderResult;
            if ((renderResult = SceneLoader.tiles[animId]) == null) {
                return true;
            }
            // Each kind's state array is sized from the actionCount of its tile on first use, so
            // action must stay below that count.
            if (animStates == null) {
                animStates = new short[6][][];
            }
            short[][] states = (short[][]) null;
            switch (kind) {
                case 0:
                    if (animStates[0] == null) {
                        animStates[0] = new short[renderResult.actionCount][2];
                    }
                    states = animStates[0];
                    break;
                case 1:
                    if (animStates[1] == null) {
                        animStates[1] = new short[renderResult.actionCount][2];
                    }
                    states = animStates[1];
                    break;
                case 2:
                    if (animStates[2] == null) {
                        animStates[2] = new short[renderResult.actionCount][2];
                    }
                    states = animStates[2];
                    break;
                case 3:
                    if (animStates[3] == null) {
                        animStates[3] = new short[renderResult.actionCount][2];
                    }
                    states = animStates[3];
                    break;
                default:
                    break;
            }
            // Advance first, then draw the new frame; true is returned once the state is back to
            // {0, 0}, meaning the action has run through.
            renderResult.advance((short) action, states[action]);
            renderResult.drawAnimation(graphics, action, states[action][0], x, y, flip);
            if (states[action][0] == 0 && states[action][1] == 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Clears every save-flow flag so no earlier notice is awaited, and refreshes record 1's slot
     * info.
     */
    public static final void enterSave() {
        saveSlot = 0;
        confirmSave = false;
        saveFailed = false;
        overwriteShown = false;
        saveDone = false;
        refreshSlot(1);
    }

    public static final void refreshSlot(int slot) {
        GameWorld.updateSlotInfo(slot);
    }

    /**
     * Stages run in order: nothing while a dialog is open, then waits on the done, overwrite,
     * confirm and failed notices, then slot keys, confirm and back. Each waiting stage clears its
     * flag only once an answer exists.
     */
    public static final void updateSave() {
        if (dialogOpen) {
            return;
        }
        if (saveDone) {
            if (dialogResult > 0) {
                saveDone = false;
            }
            return;
        }
        if (overwriteShown) {
            if (dialogResult > 0) {
                overwriteShown = false;
            }
            return;
        }
        if (confirmSave) {
            // Results 0 and 2 do not write: 0 keeps waiting, 2 cancels the confirm stage.
            if (dialogResult != 1 && dialogResult != 3) {
                if (dialogResult == 2) {
                    confirmSave = false;
                }
                return;
            }
            // On success the screen closes and the world returns to GameWorld.previousState while
            // the success notice stays open, since close() does not touch dialogOpen.
            if (GameWorld.saveGame(GameWorld.SAVE_STORE, saveSlot + 1)) {
                refreshSlot(saveSlot + 1);
                confirmSave = false;
                saveDone = true;
                showDialog("\u4fdd\u5b58\u6210\u529f\uff01", "\u786e\u5b9a", null, 1);
                close();
                GameWorld.setState(GameWorld.previousState);
                return;
            }
            saveFailed = true;
            showDialog("\u4fdd\u5b58\u65f6\u51fa\u73b0\u9519\u8bef\uff01", "\u786e\u8ba4", null, 1);
            return;
        }
        if (saveFailed) {
            if (dialogResult > 0) {
                saveFailed = false;
            }
            return;
        }
        // saveSlot decides which slot's occupancy paintSave checks when it picks between the
        // overwrite and save questions.
        if (Key.isPressed(8)) {
            saveSlot = 1;
            Key.reset();
        }
        if (Key.isPressed(4)) {
            saveSlot = 0;
            Key.reset();
        }
        if (Key.isPressed(20480)) {
            // With Board.switches[60] nonzero the screen closes without writing; otherwise it
            // writes record 1.
            if (Board.switches[60] == 0) {
                if (GameWorld.saveGame(GameWorld.SAVE_STORE, 1)) {
                    refreshSlot(1);
                    Object pending = null;
                    String message = "\u4fdd\u5b58\u6210\u529f\uff01";
                    showDialog("\u4fdd\u5b58\u6210\u529f\uff01", "\u786e\u5b9a", null, 1);
                    GameWorld.hero.saved = true;
                } else {
                    showDialog("\u4fdd\u5b58\u65f6\u51fa\u73b0\u9519\u8bef\uff01", "\u786e\u8ba4", null, 1);
                }
            }
            // Runs whether or not anything was written, so confirm always leaves the screen and
            // restores GameWorld.previousState.
            close();
            GameWorld.setState(GameWorld.previousState);
            Key.reset();
            return;
        }
        // Back keys leave without writing and without a dialog.
        if (Key.isPressed(40960) || Key.isPressed(32768)) {
            close();
            GameWorld.setState(GameWorld.previousState);
        }
    }

    /**
     * Asks the overwrite question when the selected slot already holds a save, otherwise the plain
     * save question.
     */
    public static final void paintSave(Graphics graphics) {
        GameWorld.paintScene(graphics);
        if (GameWorld.slotUsed[saveSlot]) {
            paintConfirm(graphics, "\u662f\u5426\u8986\u76d6\u8bb0\u5f55\uff1f");
            return;
        }
        paintConfirm(graphics, "\u662f\u5426\u4fdd\u5b58\u6e38\u620f\uff1f");
    }

    public static final void paintConfirm(Graphics graphics, String message) {
        paintConfirm(graphics, message, "\u662f", "\u5426");
    }

    public static final void paintConfirm(Graphics graphics, String message, String okLabel, String cancelLabel) {
        // Resets any clip left by earlier drawing, such as the one paintHud sets for the second
        // globe, before the frame is drawn.
        graphics.setClip(0, 0, 240, 320);
        paintFrame(graphics, 131587);
        scratchRect = Layout.getRect((short) 4, (short) 1);
        Layout.drawText(graphics, message, 4, 2, 16777215, 7424823, 17);
        int y = scratchRect[1] + scratchRect[3] - 5;
        if (okLabel != null) {
            // Anchor 36 (BOTTOM | LEFT) puts ok 10 px inside the left edge; anchor 40 (BOTTOM |
            // RIGHT) puts cancel 10 px inside the right edge, and a null label is skipped.
            Geometry2.drawOutlinedString(graphics, okLabel, scratchRect[0] + 10, y, 36, 16777215, 7424823);
        }
        if (cancelLabel != null) {
            Geometry2.drawOutlinedString(graphics, cancelLabel, scratchRect[0] + scratchRect[2] - 10, y, 40, 16777215, 7424823);
        }
    }

    /**
     * Covers the whole 240x320 screen with one translucent fill so the panels drawn next stand
     * out.
     */
    public static final void dimScreen(Graphics graphics) {
        Geometry2.fillAlphaRect(graphics, 0, 0, 240, 320, -1728053248);
    }
}
