/*
 * Drives the game as a state machine: update sends input to the title, an open GameMenu or play,
 * and paint draws the matching screen, with any dialog drawn last on top. Stages come from the
 * static tables: loadStage swaps sheets through SceneLoader, builds an entity for each row into
 * entities, lists them in activeIds, then sets up sparks and the camera. In play each enabled
 * active entity updates every frame, finished dead ones leave the list, and a set exit switch
 * loads the next stage. The shared hero and Board.switches are what saveGame writes to a record
 * store and loadGame reads back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's state and its stages. States: 2 title, 4 play (a menu of GameMenu may be open over
 * it), 8 the step Board.waitingForAction waits for, then play again, 9 the save screen. Each frame
 * the screen calls update() and paint().
 */
public final class GameWorld {
    /**
     * Records 1 and 2 of this store are the two save slots that readSaveSlots checks.
     */
    public static final String SAVE_STORE = "DT_RMS_GAME";
    /**
     * The scene file and the number of sheets in it.
     */
    public static final String SCENE_FILE = "/scene.bin";
    public static final int SHEET_COUNT = 15;
    /**
     * Gold in the bag at the start of a new game.
     */
    public static final int START_GOLD = 30000;
    /**
     * Each stage's map, a row of cells a string; a cell above 0 is blocked.
     */
    public static final String[][] maps = {
        {"111111111111111111111111111111111111111111111111111111111111",
            "111111111111111111111111111111111111111111111111111111111111",
            "111111111111111111111111111111111111111111111111111111111111",
            "111111111111111111111111111111111111111111111111111111111111",
            "000000000000000000000000000000000000000000000000000000000000",
            "000000000000000000000000000000000000000000000000000000000000",
            "000000000000000000001100000000000000000000000000000000000000",
            "000000000000000000001100000000000000000000000000000000000000",
            "000000000000000000000000000000000000000000000000000000000000",
            "000000000000000000000000000000000000000000000000000000000000",
            "000000000000000000000000000000000000000000000000000000000000",
            "000000000000000000000000000000000000000000000000000000000000",
            "000000000000000000000000000000001100000000000000000000000000",
            "000000000000000000000000000000001100000000000000000000000000",
            "000000000000000000000000000000000000000000000000000000000000",
            "000000000000000000000000000000000000000000000000000000000000",
            "111111111111111111111111111111111111111111111111111111111111",
            "111111111111111111111111111111111111111111111111111111111111",
            "111111111111111111111111111111111111111111111111111111111111",
            "111111111111111111111111111111111111111111111111111111111111"},
        {"1111111111111111111111111111111111111111",
            "1111111111111111111111111111111111111111",
            "1111111111111111111111111111111111111111",
            "1111111111111111111111111111111111111111",
            "0000000000000000000000000000000000000000",
            "0000000011000000000000000000000000000000",
            "0000000011000000000000000000000000000000",
            "0000000000000000000000000000000000000000",
            "0000000000000000000000000000000000000000",
            "0000000000000000000000000000000000000000",
            "0000000000000000000000000000000000000000",
            "0000000000000000000000000000000000000000",
            "0000000000000000000000000000000000000000",
            "0000000000000000000000000000000000000000",
            "0000000000000000000000000000000000000000",
            "0000000000000000000000000000000000000000",
            "1111111111111111111111111111111111111111",
            "1111111111111111111111111111111111111111",
            "1111111111111111111111111111111111111111",
            "1111111111111111111111111111111111111111"}};
    /**
     * Each stage's entities, one row each in Entity.data's layout; row 0 is where the hero stands.
     * Types: 0 hero, 1 enemy, 2 large enemy, 3 pet, 4 camera zone, 5 arena.
     */
    public static final short[][][] stageEntities = {
        {{0, 0, 15, 0, 0, 0, 1, -1, 40, 160, 0, 0, 0, 0, 0, 0, 4, 0, 300, 100, 0, 0, 0, 0, 1, 0, 0, 0},
            {1, 1, 15, 0, 0, 0, 2, -1, 260, 130, 0, 0, 0, 0, 0, 1, 800, 50, 20, 120, 1, 2, -1, 1, 1},
            {1, 2, 15, 0, 0, 1, 2, -1, 300, 210, 0, 0, 0, 0, 0, 1, 800, 50, 20, 120, 1, 2, -1, 1, 1},
            {4, 3, 4, 0, 0, 0, -1, -1, 400, 64, 120, 192, 0, 0, 0, 0, 1, 1, 1, 1, 1, -1, 40, 0},
            {5, 4, 4, 0, 0, 0, -1, -1, 620, 64, 240, 192, 0, 0, 0, 0, 0, 1, 2, -1, -1, 2, 3, 0, 1, 1, 1, 1, -1, 0, 0, 0, 0, 0, 0, 0},
            {1, 5, 15, 0, 0, 0, 2, -1, 760, 120, 0, 0, 0, 0, 0, 1, 800, 60, 20, 120, 1, 2, 4, 1, 1},
            {2, 6, 15, 0, 0, 0, 2, -1, 800, 200, 0, 0, 0, 0, 0, 1, 3000, 80, 30, 300, 2, 2, 4, 2, 2}},
        {{0, 0, 15, 0, 0, 0, 1, -1, 40, 160, 0, 0, 0, 0, 0, 0, 4, 0, 300, 100, 0, 0, 0, 0, 1, 0, 0, 0},
            {5, 1, 4, 0, 0, 0, -1, -1, 200, 64, 320, 192, 0, 0, 0, 0, 2, 1, 2, -1, -1, 5, 4, 0, 1, 1, 1, 1, -1, 0, 0, 0, 2, 2, 1, 1},
            {1, 2, 0, 0, 0, 0, 5, -1, 400, 120, 0, 0, 0, 0, 0, 1, 900, 60, 25, 150, 2, 3, 1, 1, 1},
            {1, 3, 0, 0, 0, 0, 5, -1, 440, 200, 0, 0, 0, 0, 0, 1, 900, 60, 25, 150, 2, 3, 1, 1, 2}}};
    /**
     * The sheets (RenderResult ids) each stage uses.
     */
    public static final short[][] stageSheets = {{0, 1, 2, 3, 4, 10, 11, 12, 13, 14}, {0, 1, 3, 4, 5, 10, 11, 12, 13, 14}};
    /**
     * Each stage's spark areas, {x, y, w, h, number of sparks} each.
     */
    public static final short[][] stageSparks = {{100, 70, 200, 180, 5, 560, 70, 300, 180, 5}, {50, 70, 500, 180, 8}};
    /**
     * The switch that leads from each stage to the next, -1 for the last.
     */
    public static final short[] stageExits = {3, -1};
    /**
     * Kind bits of each entity type, see Entity.isKind; type 27 is the hero's shot.
     */
    public static final byte[] typeFlags = {0, 3, 5, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * updateTitle maps cursor 0 to a new game, 1 to menu 13, 2 to menu 4 and any other entry to
     * exit.
     */
    private static final String[] titleItems = {"新游戏", "读取游戏", "帮助", "退出"};
    /**
     * setState keeps the state before this one in previousState, which saveGame stores when saving
     * from the save screen.
     */
    public static byte state = 0;
    public static byte previousState = 0;
    /**
     * Set by loadGame to the first byte of the record it read.
     */
    public static byte savedState = 4;
    /**
     * Follows GameMenu.menuActive at the end of each update.
     */
    public static boolean paused = false;
    public static HeroUnit hero = null;
    public static HeroUnit[] heroes = new HeroUnit[2];
    /**
     * Slots below stageRows hold the stage's rows at their row index; entities added in play take
     * free slots after them.
     */
    public static Entity[] entities = new Entity[96];
    /**
     * Indices into entities of what is updated and drawn; only the first activeCount entries
     * count.
     */
    public static int[] activeIds = new int[96];
    public static int activeCount = 0;
    /**
     * -1 until the first loadStage, so that load releases no sheets.
     */
    public static int currentStage = -1;
    public static String levelLabel = "";
    public static boolean soundOn = true;
    public static int musicId = 0;
    public static int currentMusic = -1;
    /**
     * slotUsed[i] tells whether record i + 1 holds data.
     */
    public static boolean[] slotUsed = new boolean[2];
    private static Spark[] sparks = new Spark[0];
    /**
     * Row count of the current stage: add never uses a slot below it and updatePlay frees only
     * slots from it on.
     */
    private static int stageRows = 0;
    private static int titleCursor = 0;
    /**
     * Set once when the hero dies so the defeat dialog shows once; cleared when that dialog closes
     * and the title returns.
     */
    private static boolean heroDead = false;

    public static final void setState(byte newState) {
        previousState = state;
        state = newState;
        // Entering the title closes any menu and puts the cursor on the first entry; entering
        // state 9 opens menu 111.
        if (newState == 2) {
            GameMenu.close();
            titleCursor = 0;
        } else if (newState == 9) {
            GameMenu.open(111);
        }
    }

    /**
     * A screen waits while a dialog over it is open.
     */
    public static final void update() {
        switch (state) {
            case 2:
                if (!GameMenu.dialogOpen) {
                    if (GameMenu.menuActive) {
                        GameMenu.update();
                    } else {
                        updateTitle();
                    }
                }
                break;
            // State 8 lasts a single frame before play resumes.
            case 8:
                setState((byte) 4);
                break;
            case 4:
                // After death play stops; once the defeat dialog is dismissed the game goes back
                // to the title.
                if (heroDead) {
                    if (!GameMenu.dialogOpen) {
                        heroDead = false;
                        setState((byte) 2);
                    }
                } else if (GameMenu.menuActive) {
                    if (!GameMenu.dialogOpen) {
                        GameMenu.update();
                    }
                } else if (!GameMenu.dialogOpen || GameMenu.dialogType == 0) {
                    updatePlay();
                }
                break;
            case 9:
                if (!GameMenu.dialogOpen) {
                    GameMenu.update();
                }
                break;
            default:
                break;
        }
        // The open dialog is updated after the screen's own step, in every state.
        if (GameMenu.dialogOpen) {
            GameMenu.updateDialog();
        }
        paused = GameMenu.menuActive;
    }

    public static final void paint(Graphics g) {
        // Shared so DrawRect icons and animations draw on this frame's graphics.
        DrawRect.graphics = g;
        g.setClip(0, 0, Screen.width(), Screen.height());
        g.setFont(Fonts.normal);
        // On the title an open menu is drawn over the title art; in the other states an open menu
        // replaces the scene.
        if (state == 2) {
            paintTitle(g);
            if (GameMenu.menuActive) {
                GameMenu.paint(g);
            }
        } else if (GameMenu.menuActive) {
            GameMenu.paint(g);
        } else if (hero != null) {
            paintScene(g);
        }
        if (GameMenu.dialogOpen) {
            // The clip is reset because the scene or a menu may have narrowed it.
            g.setClip(0, 0, Screen.width(), Screen.height());
            GameMenu.paintDialog(g);
        }
    }

    private static void updateTitle() {
        // Keys 1 and 2 move the cursor up and down with wrap-around: up from entry 0 gives (0 + 4
        // - 1) % 4 = 3.
        if (Key.isPressed(1)) {
            titleCursor = (titleCursor + titleItems.length - 1) % titleItems.length;
        } else if (Key.isPressed(2)) {
            titleCursor = (titleCursor + 1) % titleItems.length;
        } else if (Key.isPressed(20480)) {
            Key.reset();
            switch (titleCursor) {
                case 0:
                    newGame();
                    break;
                case 1:
                    GameMenu.open(13);
                    break;
                case 2:
                    GameMenu.open(4);
                    break;
                default:
                    GameMIDlet.instance.exit();
                    break;
            }
        }
    }

    private static void paintTitle(Graphics g) {
        Geometry2.fillScreen(g, 0x101828);
        // where the title art goes
        Geometry2.fillRect(g, 40, 50, 160, 70, 0x3a5070);
        // Entries stand 30 pixels apart from y 150; the one under the cursor gets a yellow frame
        // and white text, the others grey.
        for (int i = 0; i < titleItems.length; i++) {
            int y = 150 + i * 30;
            if (i == titleCursor) {
                g.setColor(0xFFE040);
                g.drawRect(70, y - 4, 100, 24);
            }
            g.setColor(i == titleCursor ? 0xFFFFFF : 0xA0A0A0);
            g.drawString(titleItems[i], Screen.width() >> 1, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * A new hero from the first stage's row, with the starting bag, in the first stage.
     */
    public static final void newGame() {
        // Empties the bag and quick slots, restores the starting gold and clears every switch
        // before the hero is built.
        Hotbar.items.removeAllElements();
        Hotbar.quickItem1 = null;
        Hotbar.quickItem2 = null;
        Hotbar.gold = START_GOLD;
        // A new array of the same length, replacing any array a loaded game put there.
        Board.switches = new short[Board.switches.length];
        hero = new HeroUnit((byte) 0);
        heroes[0] = hero;
        // The hero's data is a copy of the stage row, so play leaves the table unchanged.
        hero.data = copy(stageEntities[0][0]);
        hero.init();
        // placeHero true puts him at the x and y of his row.
        loadStage(0, true);
        setState((byte) 4);
        playMusic(1, musicId);
    }

    public static final void resumeGame(byte resumeState) {
        setState(resumeState);
        playMusic(1, musicId);
    }

    /**
     * Releases the sheets only the old stage used, reads those only the new one uses, makes the
     * stage's entities from its rows and sets up the view on the hero. placeHero puts him where the
     * stage's row says.
     */
    public static final void loadStage(int stage, boolean placeHero) {
        int last = currentStage;
        SceneLoader.tileLinks = stageSheets;
        SceneLoader.entryCount = SHEET_COUNT;
        // With an old stage, the sheets to drop are worked out and released first; computeVisible
        // then runs the other way round for the sheets to read.
        if (last >= 0) {
            SceneLoader.computeVisible(last, stage);
            SceneLoader.releaseUnused(SceneLoader.activeIds, SceneLoader.tilePool, SceneLoader.objectPool);
        }
        SceneLoader.computeVisible(stage, last);
        SceneLoader.tiles = SceneLoader.loadScene(SCENE_FILE, SceneLoader.activeIds, SceneLoader.tilePool, SceneLoader.objectPool);
        SceneLoader.objects = SceneLoader.objectPool;
        currentStage = stage;
        Screen.map = maps[stage];
        // Every slot is cleared, those made in play too; creatures other than the hero drop their
        // references through cleanup, while the hero object carries over.
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] instanceof Creature && entities[i] != hero) {
                ((Creature) entities[i]).cleanup();
            }
            entities[i] = null;
        }
        activeCount = 0;
        short[][] rows = stageEntities[stage];
        stageRows = rows.length;
        for (int i = 0; i < rows.length; i++) {
            Entity e;
            // Each row's index becomes its entity's id; the hero's row reuses the existing hero
            // and moves him only with placeHero, so a loaded game keeps his saved place.
            if (rows[i][0] == 0) {
                e = hero;
                if (placeHero) {
                    hero.setPosition(rows[i][8], rows[i][9]);
                }
                hero.data[1] = (short) i;
                // On arrival the hero belongs to no arena.
                hero.owner = null;
            } else {
                e = create(rows[i][0]);
                e.data = copy(rows[i]);
                e.init();
            }
            entities[i] = e;
            activeIds[activeCount++] = i;
        }
        // A second pass, once every row exists: a Unit whose stats[56] is not negative becomes a
        // slot of the arena entity at that index.
        for (int i = 0; i < rows.length; i++) {
            if (entities[i] instanceof Unit && entities[i].stats[56] >= 0) {
                ((ArenaUnit) entities[entities[i].stats[56]]).addSlot(entities[i]);
            }
        }
        ArenaUnit.reset();
        // Arena state is reset and the default bounds cover the whole map.
        ArenaUnit.setDefaultBounds(0, 0, Screen.getMapWidth(), Screen.getMapHeight());
        short[] areas = stageSparks[stage];
        int count = 0;
        // Each area is five shorts; the sparks are counted first, e.g. 5 + 5 = 10 for stage 0, and
        // all sparks of one area share one rectangle array.
        for (int a = 0; a < areas.length; a += 5) {
            count += areas[a + 4];
        }
        sparks = new Spark[count];
        for (int a = 0, n = 0; a < areas.length; a += 5) {
            short[] rect = {areas[a], areas[a + 1], areas[a + 2], areas[a + 3]};
            for (int i = 0; i < areas[a + 4]; i++) {
                sparks[n++] = new Spark(rect);
            }
        }
        // The view covers the screen and the focus rectangle the whole map; following is cleared
        // and the view jumps straight onto the hero.
        Camera.setView((short) 0, (short) 0, (short) Screen.width(), (short) Screen.height());
        Camera.setFocusRect(0, 0, Screen.getMapWidth(), Screen.getMapHeight());
        Camera.follow(null, false);
        Camera.focusOn(hero, true);
    }

    private static short[] copy(short[] row) {
        short[] data = new short[row.length];
        System.arraycopy(row, 0, data, 0, row.length);
        return data;
    }

    private static Entity create(int type) {
        // Types 1 and 2 both become Unit; any other type, 0 included, gives a plain Entity.
        switch (type) {
            case 1:
            case 2:
                return new Unit();
            case 3:
                return new Pet();
            case 4:
                return new Camera();
            case 5:
                return new ArenaUnit();
            default:
                return new Entity();
        }
    }

    /**
     * Puts an entity made in play into the first free place after the stage's own and makes it
     * active; false when there is none.
     */
    public static final boolean add(Entity e) {
        // Stage rows keep their slots for the whole stage, so the search starts after them; the
        // new entity's id is set to its slot.
        for (int i = stageRows; i < entities.length; i++) {
            if (entities[i] == null) {
                entities[i] = e;
                e.data[1] = (short) i;
                activeIds[activeCount++] = i;
                return true;
            }
        }
        return false;
    }

    /**
     * A new entity like the template, or null.
     */
    public static final Entity spawnFrom(Entity template) {
        if (template == null) {
            return null;
        }
        // The class follows data[0] and the template's data is copied, so the two never share an
        // array; null also when entities is full.
        Entity e = create(template.data[0]);
        e.data = copy(template.data);
        e.init();
        return add(e) ? e : null;
    }

    public static final Entity getEntity(int id) {
        return id >= 0 && id < entities.length ? entities[id] : null;
    }

    private static void updatePlay() {
        // Key 4096 opens menu 14 and ends the frame; key 16 opens the bag unless
        // HeroUnit.berserkMode is set.
        if (Key.isPressed(4096)) {
            GameMenu.open(14);
            Key.reset();
            return;
        }
        if (Key.isPressed(16) && !HeroUnit.berserkMode) {
            handleShortcut();
            return;
        }
        // activeCount is read on every pass, so an entity added during the loop is updated in this
        // same frame.
        for (int i = 0; i < activeCount; i++) {
            Entity e = entities[activeIds[i]];
            if (e != null && e.hasFlag(Entity.FLAG_ENABLED)) {
                e.update();
            }
        }
        // the dead that are done leave the active list; those made in play also leave their place
        int kept = 0;
        // Compacts activeIds in place, keeping order: an entry leaves when dead and no longer
        // enabled, but the hero always stays and stage slots keep their entity.
        for (int i = 0; i < activeCount; i++) {
            int id = activeIds[i];
            if (entities[id] != null && entities[id].hasFlag(Entity.FLAG_DEAD) && !entities[id].hasFlag(Entity.FLAG_ENABLED) && entities[id] != hero) {
                if (id >= stageRows) {
                    entities[id] = null;
                }
            } else {
                activeIds[kept++] = id;
            }
        }
        activeCount = kept;
        Camera.track(false);
        // Stage 0 waits for switch 3; the switch is cleared before loading so the next stage loads
        // once, and -1 marks the last stage.
        int exit = stageExits[currentStage];
        if (exit >= 0 && Board.switches[exit] > 0 && currentStage + 1 < maps.length) {
            Board.switches[exit] = 0;
            loadStage(currentStage + 1, true);
        }
    }

    /**
     * Key 16: the bag in play, or back to play from a menu.
     */
    public static final void handleShortcut() {
        if (GameMenu.menuActive) {
            GameMenu.close();
        } else {
            // The bag opens with buyMode off.
            GameMenu.buyMode = false;
            GameMenu.open(15);
        }
        Key.reset();
    }

    /**
     * The map, the entities from back to front, the sparks and the HUD; the view shakes while
     * DrawRect.shakeTicks runs.
     */
    public static final void paintScene(Graphics g) {
        int viewX = Camera.getX();
        int viewY = Camera.getY();
        // While shaking, the view jumps up to 3 pixels on each axis every frame.
        if (DrawRect.shakeTicks > 0) {
            viewX += Geometry2.randomBetween(-3, 3);
            viewY += Geometry2.randomBetween(-3, 3);
        }
        g.setClip(0, 0, Screen.width(), Screen.height());
        int tile = Screen.TILE;
        // Cells start at the multiple of TILE at or before the view edge so partly visible ones
        // are filled; blocked cells are brown, open ones alternate two greens by the parity of
        // column plus row.
        for (int y = viewY / tile * tile; y < viewY + Screen.height(); y += tile) {
            for (int x = viewX / tile * tile; x < viewX + Screen.width(); x += tile) {
                int color = Screen.getTileAt(x, y) > 0 ? 0x4a3c30 : (((x + y) / tile & 1) == 0 ? 0x35503a : 0x3b5841);
                Geometry2.fillRect(g, x - viewX, y - viewY, tile, tile, color);
            }
        }
        // Insertion sort of a copy of the active ids by y, so lower entities draw later over
        // higher ones; equal y keeps the active order.
        int[] order = new int[activeCount];
        System.arraycopy(activeIds, 0, order, 0, activeCount);
        for (int i = 1; i < order.length; i++) {
            int id = order[i];
            int j = i - 1;
            while (j >= 0 && entities[order[j]].data[9] > entities[id].data[9]) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = id;
        }
        for (int i = 0; i < order.length; i++) {
            Entity e = entities[order[i]];
            // Screen position is world position less the view.
            e.render(g, e.data[8] - viewX, e.data[9] - viewY);
        }
        // Sparks draw in world coordinates, so the graphics is moved by the view and moved back
        // after.
        g.translate(-viewX, -viewY);
        for (int i = 0; i < sparks.length; i++) {
            sparks[i].draw(g);
        }
        g.translate(viewX, viewY);
        // The HUD, the combo counter and the target's health draw last, above the scene.
        GameMenu.paintHud(g, 0);
        g.setClip(0, 0, Screen.width(), Screen.height());
        hero.drawComboCounter(g);
        hero.drawTargetHealth(g);
    }

    public static final void onHeroDead() {
        // Repeated calls show the defeat dialog only once.
        if (!heroDead) {
            heroDead = true;
            GameMenu.showDialog("你被击败了！", "确定", null, 1);
        }
    }

    /**
     * The berserk change has played out: back to standing.
     */
    public static final void finishTransform() {
        hero.setState((short) 0);
    }

    /**
     * mode 1 loops the tune.
     */
    public static final void playMusic(int mode, int id) {
        // musicId and currentMusic are kept even with sound off; the tune's name is "music"
        // followed by its id.
        musicId = id;
        currentMusic = id;
        if (soundOn) {
            Sound.play("music" + id, mode == 1);
        }
    }

    public static final void readSaveSlots() {
        for (int i = 0; i < slotUsed.length; i++) {
            // Slot i maps to record i + 1.
            updateSlotInfo(i + 1);
        }
    }

    public static final void updateSlotInfo(int record) {
        boolean used = false;
        try {
            // Opened without creating it, so a missing store or record throws and the slot counts
            // as empty; the store is closed either way.
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
            try {
                used = store.getRecordSize(record) > 0;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            used = false;
        }
        slotUsed[record - 1] = used;
    }

    /**
     * Writes the state to resume in, the stage, the hero with his bag and skills, and the switches.
     */
    public static final boolean saveGame(String name, int record) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // From the save screen the record holds the state the save screen was entered from.
            out.writeByte(state == 9 ? previousState : state);
            out.writeShort(currentStage);
            hero.save(out);
            Geometry2.writeShorts(Board.switches, out);
            byte[] written = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // RMS record ids start at 1 and setRecord needs the record to exist, so empty ones
                // are added first; saving to record 2 in a new store adds records 1 and 2.
                while (store.getNumRecords() < record) {
                    store.addRecord(new byte[0], 0, 0);
                }
                store.setRecord(record, written, 0, written.length);
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            // Any failure, from writing the hero to the record store, gives false.
            return false;
        }
    }

    /**
     * Reads a record written by saveGame and puts its hero in its stage; false, with play as it
     * was, when the record cannot be read.
     */
    public static final boolean loadGame(String name, int record) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] bytes;
            try {
                // The whole record is read before the store is closed and parsed.
                bytes = store.getRecord(record);
            } finally {
                store.closeRecordStore();
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            // Fields come back in saveGame's order: state byte, stage short, hero, then switches.
            byte resumeState = in.readByte();
            int stage = in.readShort();
            // A stage outside the maps is refused before anything shared has changed.
            if (stage < 0 || stage >= maps.length) {
                throw new IOException("stage " + stage);
            }
            // Every read is done into locals before hero, savedState or the stage change.
            HeroUnit loaded = new HeroUnit((byte) 0);
            loaded.load(in);
            loaded.applyLook();
            short[] switches = Geometry2.readShorts(in);
            hero = loaded;
            heroes[0] = loaded;
            savedState = resumeState;
            // placeHero false keeps the saved position; the read switches replace the old ones
            // after the stage is built.
            loadStage(stage, false);
            Board.switches = switches;
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
