/*
 * Keeps one shared view rectangle in static fields and moves it toward a target each frame, while
 * each Camera instance is a zone that can claim the view. setView must run first, since it creates
 * viewBounds and focusRect, and follow or setLimits must run before track, which reads limits.
 * update claims the view when the target overlaps the zone, and follow turns the owner's bounds
 * plus margins, or focusRect when no zone owns it, into limits. track eases the view toward a
 * point set by the target's position and facing, kept inside those limits, and defers to stepMove
 * while a pan from startMove runs.
 */
import java.io.DataInputStream;

public final class Camera extends Entity {

    private static boolean moved = false;//视角是否移动，注意：moved只表示一帧内视角是否移动

    private static byte facing = 0;//面朝方向

    public static int moveSpeed = 10;//移动速度，以像素为单位

    public static boolean locked = false;//锁定镜头，停止移动

    private static Entity target;//聚焦的物体，即跟踪对象

    private boolean active = true;

    public byte[] edgeFlags;//跟踪限制标记，1表示跟踪对象到达场景边缘时放弃追踪

    private static Camera owner;//当前拥有镜头的对象

    /**
     * Held as left, top, right, bottom; replaced whole by setLimits rather than edited in place,
     * and read by track without a null check.
     */
    private static short[] limits;//镜头移动的范围边界，当镜头中心到达边界时放弃追踪

    /**
     * Upper bounds for the centre point passed to clampView, set in init from the screen size less
     * 120 and 160, the same offsets clampView uses as lower bounds.
     */
    public static short maxX = 0;
    public static short maxY = 0;

    private static short viewX;//视图坐标x

    private static short viewY;//视图坐标y

    private static short viewWidth;//视图宽

    private static short viewHeight;//视图高

    private static short[] focusRect;//主角跟踪盒

    public static short[] viewBounds;//画面包围盒

    public static short[] windowRect = new short[4];//镜头窗口

    public static short[] clampRect = new short[4];//Clamp图块裁切区

    public static Entity focus;

    public static short savedX;//临时保存的x位置

    public static short savedY;//临时保存的y位置

    public static short savedFlag;//临时保存的标记信息

    /**
     * Indices 5 and 6 of stats hold switch numbers read by update (one set on takeover, one
     * checked for shutdown), and 7 and 8 hold the margins follow adds around this zone; all four
     * are filled before super.init() runs.
     */
    public final void init() {

        this.stats = new int[9];
        this.stats[5] = this.data[20];
        this.stats[6] = this.data[21];
        this.stats[7] = this.data[22];//边界宽
        this.stats[8] = this.data[23];//边界高
        super.init();

        //设置镜头跟踪判定边界
        this.edgeFlags = new byte[4];
        this.edgeFlags[1] = (byte) this.data[18];
        this.edgeFlags[0] = (byte) this.data[19];
        this.edgeFlags[2] = (byte) this.data[16];
        this.edgeFlags[3] = (byte) this.data[17];
        maxX = (short) (Screen.width() - 120);
        maxY = (short) (Screen.height() - 160);

    }

    /**
     * Returns false only on the frame the shutdown switch fires, otherwise true, even after stop.
     * Ownership changes here go through follow with moveNow false, so the view is not snapped and
     * later track calls ease it.
     */
    public final boolean update() {

        if (this.active) {

            // A non-negative stats[6] names a switch; once that switch is above zero the zone
            // shuts down, and no code in this class sets active back to true.
            if (this.stats[6] >= 0 && Board.switches[this.stats[6]] > 0) {
                stop();
                return this.active;
            }

            if (target != null && this.active) {
                // Claims the view only while another zone or none owns it, so the switch in
                // stats[5] is set on the frame of takeover rather than on every frame of overlap.
                if (owner != this && overlaps(target)) {
                    follow(this, false);
                    focusOn(target, false);
                    if (this.stats[5] > -1) {
                        Board.switches[this.stats[5]] = 1;
                    }
                } else if (owner == this && !overlaps(target)) {
                    // The target has left this zone, so the limits fall back to focusRect.
                    follow((Camera) null, false);
                }
            } else {
                // Without a target, every active zone resets the limits to focusRect on each
                // frame.
                follow((Camera) null, false);
            }

        }

        return true;
    }

    /**
     * Also resets the limits to focusRect and clears owner, even when another zone holds the view.
     */
    public final void stop() {
        this.active = false;
        follow((Camera) null, false);
    }

    /**
     * Creates new viewBounds and focusRect arrays, so arrays taken earlier through getViewBounds
     * no longer follow the view; focusRect starts at zeros and owner is cleared without
     * recomputing limits.
     */
    public static final void setView(short x, short y, short width, short height) {

        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
        viewBounds = new short[4];
        viewBounds[0] = viewX;
        viewBounds[1] = viewY;
        viewBounds[2] = (short) (viewX + viewWidth);
        viewBounds[3] = (short) (viewY + viewHeight);

        focusRect = new short[4];
        owner = null;

    }

    /**
     * Stores corners, not a size: x=10, y=20, w=100, h=50 gives {10, 20, 110, 70}. Needs setView
     * first, which allocates focusRect.
     */
    public static final void setFocusRect(int x, int y, int w, int h) {
        focusRect[0] = (short) x;
        focusRect[1] = (short) y;
        focusRect[2] = (short) (x + w);
        focusRect[3] = (short) (y + h);

    }

    /**
     * 锁定镜头，镜头跟踪特定对象
     */
    public static final void follow(Camera sprite, boolean moveNow) {

        owner = sprite;
        short[] rect = null;
        byte[] flags = null;
        // With no owner all four flags are 1 and rect is focusRect, so the limits equal focusRect
        // with no margins added.
        if (owner == null) {
            rect = focusRect;
            flags = new byte[4];
            for (int i = 0; i < flags.length; i++) {
                flags[i] = 1;
            }
        } else {
            rect = owner.getBounds();
            flags = owner.edgeFlags;
        }
        short x = 0;
        short y = 0;
        short mx = 0;
        short my = 0;

        // edgeFlags is filled from data 19, 18, 16, 17 in init, so flags[1] is the left edge,
        // [2] the top, [0] the right and [3] the bottom.
        if (flags[1] == 1) {
            x = rect[0];
        } else {
            x = focusRect[0];
        }
        if (flags[2] == 1) {
            y = rect[1];
        } else {
            y = focusRect[1];
        }
        if (flags[0] == 1) {
            mx = rect[2];
        } else {
            mx = focusRect[2];
        }
        if (flags[3] == 1) {
            my = rect[3];
        } else {
            my = focusRect[3];
        }
        // The owner's margins widen the box: bounds {100, 50, 400, 300}, all flags 1, stats[7]=20
        // and stats[8]=10 give limits {80, 40, 420, 310}.
        if (owner != null) {
            x -= owner.stats[7];
            y -= owner.stats[8];
            mx += owner.stats[7];
            my += owner.stats[8];
        }
        setLimits(new short[]{x, y, mx, my}, moveNow);

    }

    /**
     * 视图坐标变化标记
     */
    private static short targetX = -1;
    /**
     * targetX and targetY hold the pan's top-left goal and are -1 when no pan runs; lastX and
     * lastY keep the previous step's position so a pan that stops moving can end; while moving is
     * true, track hands over to stepMove.
     */
    private static short targetY = -1;
    private static short lastX = -1;
    private static short lastY = -1;
    private static short moveSteps = 0;
    private static Entity movingEntity;
    private static boolean moving = false;

    /**
     * Takes a centre point and stores a corner by subtracting 120 and 160, the same offsets
     * clampView uses; steps is both the distance per call and, once the pan ends, the new
     * moveSpeed.
     */
    public static final void startMove(Entity ent, short x, short y, short steps) {
        moving = true;
        movingEntity = ent;
        targetX = (short) (x - 120);
        targetY = (short) (y - 160);
        lastX = -1;
        lastY = -1;
        moveSteps = steps;
    }

    /**
     * Returns true when no pan is running or on the call that ends it.
     */
    public static final boolean stepMove() {

        short tx = targetX;
        short ty = targetY;
        if (!moving) {
            return true;
        }

        int x = viewX;
        int y = viewY;
        boolean isFinish = false;
        // An unchanged position means the last step had no effect, for example when setPosition
        // held the view at 0, so the pan ends where it is.
        if (x == lastX && y == lastY) {
            isFinish = true;
        } else if (Geometry2.distance(tx - x, ty - y) < moveSteps) {
            isFinish = true;
            x = tx;
            y = ty;
        } else {
            lastX = (short) x;
            lastY = (short) y;
            // The y difference is negated before taking the angle and the y offset is negated
            // again, so the two sign flips cancel.
            int degrees = Geometry2.angle(tx - x, -(ty - y));
            int offsetX = Geometry2.offsetX(moveSteps, degrees);
            int offsetY = -Geometry2.offsetY(moveSteps, degrees);
            x += offsetX;
            y += offsetY;
        }
        setPosition((short) x, (short) y);

        // Clears the pan state and makes moveSteps the speed track uses next; movingEntity must be
        // non-null here because its cameraMoving flag is cleared.
        if (isFinish) {
            movingEntity.cameraMoving = false;
            targetX = -1;
            targetY = -1;
            moveSpeed = moveSteps;
            moveSteps = 0;
            movingEntity = null;
            moving = !isFinish;
        }

        return isFinish;
    }

    /**
     * 镜头追踪
     */
    public static final boolean track(boolean now) {

        if (locked) {
            return false;
        }//锁定时不允许追踪

        short px = 0;
        short py = 0;
        // While a pan runs, target tracking is suspended and stepMove moves the view instead.
        if (target != null && !moving) {

            int x = viewX;
            int y = viewY;
            int dx = x;
            int dy = y;

            if (target != null) {//get target position
                px = target.data[8];
                py = target.data[9];
            }
            if (target != null) {
                // data[15] sets where the target sits in the view. With viewWidth 240, viewHeight
                // 320 and the target at (500, 400), mode 0 gives dx = 500 - 80 = 420 and dy = 400
                // - 160 = 240, a third from the left; mode 1 gives dx = 340, two thirds across.
                // Other values leave dx and dy at the current position.
                short mode = target.data[15];
                facing = Geometry2.directionOf(mode);
                switch (mode) {
                    case 0:
                        dx = px - viewWidth / 3 * 1;
                        dy = py - (viewHeight >> 1);
                        break;
                    case 1:
                        dx = px - viewWidth / 3 * 2;
                        dy = py - (viewHeight >> 1);
                        break;
                    case 2:
                        dy = py - viewHeight / 2 * 1;
                        dx = px - (viewWidth >> 1);
                        break;
                    case 3:
                        dy = py - viewHeight / 2 * 1;
                        dx = px - (viewWidth >> 1);
                        break;
                    case 4:
                        dy = py - viewHeight / 2 * 1;
                        dx = px - viewWidth / 3 * 1;
                        break;
                    case 5:
                        dy = py - viewHeight / 2 * 1;
                        dx = px - viewWidth / 3 * 2;
                        break;
                    case 6:
                        dx = px - viewWidth / 2 * 1;
                        dy = py - viewHeight / 3 * 1;
                        break;
                    case 7:
                        dy = py - viewHeight / 2 * 1;
                        dx = px - viewWidth / 3 * 2;
                        break;
                }
            }
            //limit 0 1 2 3
            short lx = limits[0];
            short ly = limits[1];
            int mx = limits[2] - limits[0];
            int my = limits[3] - limits[1];

            // A limit box no wider than the view centres the view on it: lx 0, width 200 and
            // viewWidth 240 give dx = 0 + 100 - 120 = -20, which setPosition raises to 0. A wider
            // box only pushes dx back inside.
            if (mx <= viewWidth) {
                dx = lx + (mx >> 1) - (viewWidth >> 1);
            } else {
                if (dx < lx) {
                    dx = lx;
                } else if (dx + viewWidth > lx + mx) {
                    dx = lx + mx - viewWidth;
                }
            }
            if (my <= viewHeight) {
                dy = ly + (my >> 1) - (viewHeight >> 1);
            } else {
                if (dy < ly) {
                    dy = ly;
                } else if (dy + viewHeight > ly + my) {
                    dy = ly + my - viewHeight;
                }
            }

            // moved compares the start position with the goal, so it is true on any frame that had
            // distance left to cover, including the frame that reaches the goal.
            moved = !(x == dx && y == dy);
            // Without now, each axis moves at most moveSpeed per call and never past the goal: x
            // 400, goal 420 and speed 10 give 410, then 420.
            if (!now) {
                if (x > dx) {
                    x -= moveSpeed;
                    if (x < dx) {
                        x = dx;
                    }//越界容错处理
                } else if (x < dx) {
                    x += moveSpeed;
                    if (x > dx) {
                        x = dx;
                    }
                }
                if (y > dy) {//镜头上移
                    y -= moveSpeed;
                    if (y < dy) {
                        y = dy;
                    }
                } else if (y < dy) {//镜头下移
                    y += moveSpeed;
                    if (y > dy) {
                        y = dy;
                    }
                }

            } else {
                x = dx;
                y = dy;
            }
            setPosition((short) x, (short) y);
            // Compares the local goal, not the clamped view, so a negative goal still counts as
            // reached.
            if (x == dx && y == dy) {
                return true;
            }
        } else {
            return stepMove();
        }
        return false;

    }

    /**
     * 镜头强制移动
     */
    public static final void setPosition(short x, short y) {
        // Only the low side is clamped, at 0; the high side is bounded only by the limits applied
        // in track. viewBounds is rewritten in place, keeping the array setView created.
        viewX = x;
        viewY = y;
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewY < 0) {
            viewY = 0;
        }//到达画面顶端停止
        viewBounds[0] = viewX;
        viewBounds[1] = viewY;
        viewBounds[2] = (short) (viewX + viewWidth);
        viewBounds[3] = (short) (viewY + viewHeight);
    }

    public static final int getX() {
        return viewX;
    }

    public static final int getY() {
        return viewY;
    }

    public static final short[] getViewBounds() {
        return viewBounds;
    }

    /**
     * Clamps a centre point into 120..maxX and 160..maxY, then builds windowRect 480 wide and 640
     * tall around it: xx=50 and yy=1000 with maxY 800 give a window starting at (0, 640).
     * clampRect is the current view bounds grown by twice each screen margin on every side.
     */
    public static final void clampView(int xx, int yy) {

        if (yy < 160) {
            yy = 160;
        } else if (yy > maxY) {
            yy = maxY;
        }
        if (xx < 120) {
            xx = 120;
        } else if (xx > maxX) {
            xx = maxX;
        }
        // On screens 120 wide or less the centre becomes half the width, overriding the clamp
        // above; the height test also uses 120.
        if (Screen.width() <= 120) {
            xx = Screen.width() >> 1;
        }
        if (Screen.height() <= 120) {
            yy = Screen.height() >> 1;
        }

        short[] rect = getViewBounds();
        windowRect[0] = (short) (xx - 120);
        windowRect[1] = (short) (yy - 160);
        windowRect[2] = (short) (xx + 360);
        windowRect[3] = (short) (yy + 480);

        clampRect[0] = (short) (rect[0] - (Screen.marginX() << 1));
        clampRect[1] = (short) (rect[1] - (Screen.marginY() << 1));
        clampRect[2] = (short) (rect[2] + (Screen.marginX() << 1));//预留图块缓存
        clampRect[3] = (short) (rect[3] + (Screen.marginY() << 1));

    }

    /**
     * Returns true only when moveNow snaps the view at once through track(true); otherwise later
     * track calls ease toward the new target.
     */
    public static final boolean focusOn(Entity ent, boolean moveNow) {
        if (ent != target) {
            target = ent;
        }
        if (moveNow) {
            track(true);
            return true;
        }
        return false;
    }

    /**
     * Keeps the given array itself, so later edits to it change the limits.
     */
    public static final boolean setLimits(short[] rect, boolean moveNow) {
        limits = rect;
        if (moveNow) {
            track(true);
            return true;
        }
        return false;
    }

    /**
     * Reads a leading boolean and discards it, then the two saved coordinates; savedFlag is not
     * read here.
     */
    public static final void load(DataInputStream in) throws Exception {
        in.readBoolean();
        savedX = in.readShort();
        savedY = in.readShort();
    }

    public static final void clearFocus() {
        focus = null;
    }

    public static final byte getFacing() {
        return facing;
    }

    public static final boolean isMoved() {
        return moved;
    }

}
