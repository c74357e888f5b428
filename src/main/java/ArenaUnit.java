/*
 * Runs an arena that wakes when the hero overlaps it. It then sets switches, clamps the camera and
 * its own bounds, and takes charge of the units whose ids sit in its slots. On each active frame
 * update() may spawn a wave copied from the slotted units and then calls tick(). tick() tests a
 * completion rule and calls deactivate(), which releases the units, the hero and the camera. While
 * the arena is active, canPass() decides whether an entity may step across the bounds. The static
 * current and defaultBounds are shared by every arena; setDefaultBounds() supplies the fallback
 * edges and reset() clears current.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ArenaUnit extends Entity
{
  /**
   * Per-edge switches read by applyFrom(): index 1 is the left edge, 2 the top, 0 the right and 3
   * the bottom. A value of 1 takes that edge from the arena's rect; any other value takes it from
   * defaultBounds.
   */
  public byte[] flags = new byte[4];
  /**
   * Rect [left, top, right, bottom] written by applyFrom() and tested by canPass().
   */
  private short[] bounds = new short[4];
  /**
   * Fallback rect [x, y, x+w, y+h]; for example setDefaultBounds(0, 0, 240, 320) stores {0, 0,
   * 240, 320}.
   */
  private static short[] defaultBounds = new short[4];
  /**
   * Entity ids (data[1]) of the units bound to this arena; -1 marks a free slot. init()
   * allocates 10 slots.
   */
  private short[] slots;
  /**
   * Counts successful addSlot() calls since the last deactivation.
   */
  private int slotCount = 0;
  /**
   * Counts active tick() calls since init(); rule 4 divides it by the frame rate.
   */
  private int frameCounter;
  public boolean active = false;
  /**
   * Number of waves spawned since the last deactivation, compared with stats[15] and stats[17].
   */
  private short spawnCount = 0;
  /**
   * Units of the latest wave; a new wave spawns only once every one of them is dead and has been
   * pruned.
   */
  private Vector pending = null;
  /**
   * Arena whose rect was last applied; null means the default bounds are in force.
   */
  public static ArenaUnit current;
  private static DrawRect highlight = null;
  
  public final void init()
  {
    // The array must exist before super.init(), which runs with this 22-entry array in place; the
    // copies below then overwrite entries from data.
    this.stats = new int[22];
    super.init();
    // stats[5] is the mode: 2 and 3 spawn waves, and 3 also scatters them. stats[6] picks the
    // completion rule, and stats[9], [10] and [12] are switch indices, where a negative value
    // means none.
    this.stats[5] = this.data[16];
    this.stats[21] = this.data[17];
    this.stats[6] = this.data[18];
    this.stats[7] = this.data[19];
    this.stats[8] = this.data[20];
    this.stats[9] = this.data[21];
    this.stats[11] = this.data[23];
    this.stats[10] = this.data[22];
    this.stats[12] = this.data[28];
    // The data order 26, 27, 24, 25 maps onto the right, left, top and bottom indices used by
    // applyFrom().
    this.flags[1] = ((byte)this.data[26]);
    this.flags[0] = ((byte)this.data[27]);
    this.flags[2] = ((byte)this.data[24]);
    this.flags[3] = ((byte)this.data[25]);
    this.stats[14] = this.data[32];
    this.stats[15] = this.data[33];
    this.stats[16] = this.data[34];
    this.stats[17] = this.data[35];
    this.stats[18] = this.data[29];
    this.stats[20] = this.data[31];
    this.stats[19] = this.data[30];
    // An existing array is kept across re-init, but every entry is reset to -1, so earlier
    // bindings are dropped.
    if (this.slots == null) {
      this.slots = new short[10];
    }
    for (int i = 0; i < this.slots.length; i++) {
      this.slots[i] = -1;
    }
    this.stats[13] = GameWorld.currentStage;
    this.frameCounter = 0;
  }
  
  public final boolean update()
  {
    // An inactive arena only tests for the hero overlapping it; update() returns true only on
    // frames when the arena is active.
    if (!this.active)
    {
      if (overlaps(GameWorld.hero))
      {
        activate();
        GameWorld.hero.owner = this;
      }
      return false;
    }
    if ((this.stats[5] == 2) || (this.stats[5] == 3)) {
      spawnUnits();
    }
    tick();
    return true;
  }
  
  public final void applyFrom(ArenaUnit other)
  {
    // Writes the static current even though the result is stored in this instance's bounds.
    if (other != current) {
      current = other;
    }
    short[] rect;
    byte[] flags;
    // With current null all four flags are 1 but the rect is defaultBounds itself, so every edge
    // comes from the defaults.
    if (current == null)
    {
      rect = defaultBounds;
      flags = new byte[] { 1, 1, 1, 1 };
    }
    else
    {
      rect = other.getSlotBounds();
      flags = other.flags;
    }
    int left;
    // Example: with flags {0,1,1,1}, rect {100,0,400,200} and defaults {0,0,240,320}, the bounds
    // become left 100, top 0, right 240 (flag 0 is off) and bottom 200.
    if (flags[1] == 1) {
      left = rect[0];
    } else {
      left = defaultBounds[0];
    }
    int top;
    if (flags[2] == 1) {
      top = rect[1];
    } else {
      top = defaultBounds[1];
    }
    int right;
    if (flags[0] == 1) {
      right = rect[2];
    } else {
      right = defaultBounds[2];
    }
    int bottom;
    if (flags[3] == 1) {
      bottom = rect[3];
    } else {
      bottom = defaultBounds[3];
    }
    this.bounds[0] = ((short)left);
    this.bounds[1] = ((short)top);
    this.bounds[2] = ((short)right);
    this.bounds[3] = ((short)bottom);
    // The camera is limited only when both right and bottom are positive; its vertical range is 0
    // to the screen height, not top to bottom.
    if ((right > 0) && (bottom > 0)) {
      Camera.setLimits(new short[] { (short)left, 0, (short)right, (short)Screen.height() }, false);
    }
  }
  
  private void activate()
  {
    this.active = true;
    if (this.stats[9] >= 0) {
      Board.switches[this.stats[9]] = 1;
    }
    // Bounds are clamped before the slotted units are claimed.
    applyFrom(this);
    for (int i = 0; i < this.slots.length; i++) {
      if (this.slots[i] != -1)
      {
        Unit unit = (Unit)GameWorld.getEntity(this.slots[i]);
        unit.owner = this;
        // Non-spawning modes engage the slotted units directly. Spawning modes hide and disable
        // them, because the fighters are copies made by GameWorld.spawnFrom().
        if ((this.stats[5] != 2) && (this.stats[5] != 3))
        {
          unit.setFlag(Entity.FLAG_ENGAGED);
        }
        else
        {
          unit.clearFlag(Entity.FLAG_ENGAGED);
          unit.clearFlag(Entity.FLAG_VISIBLE);
          unit.clearFlag(Entity.FLAG_ENABLED);
        }
      }
    }
  }
  
  private void deactivate()
  {
    clearFlag(Entity.FLAG_VISIBLE);
    clearFlag(Entity.FLAG_ENABLED);
    if (this.stats[10] >= 0) {
      Board.switches[this.stats[10]] = 1;
    }
    if (this.stats[12] >= 0) {
      // This switch is incremented rather than set, so it counts completions.
      Board.switches[this.stats[12]]++;
    }
    Camera.follow(null, false);
    applyFrom(null);
    if ((this.stats[5] == 1) && (current == this)) {
      current = null;
    }
    for (int i = 0; i < this.slots.length; i++) {
      if (this.slots[i] != -1)
      {
        Entity de = GameWorld.getEntity(this.slots[i]);
        // Slot ids that resolve to an entity that is not a Unit are skipped.
        if ((de instanceof Unit))
        {
          Unit u = (Unit)GameWorld.getEntity(this.slots[i]);
          if (u != null)
          {
            u.owner = null;
            u.clearFlag(Entity.FLAG_ENGAGED);
            u.setMarker(null, -1, -1);
          }
        }
      }
    }
    GameWorld.hero.owner = null;
    GameWorld.hero.setMarker(null, -1, -1);
    // Clearing these lets a later activation restart the waves from zero.
    this.spawnCount = 0;
    this.slotCount = 0;
    this.pending = null;
    this.active = false;
  }
  
  public final short[] getSlotBounds()
  {
    return getBounds();
  }
  
  public static final void setDefaultBounds(int x, int y, int w, int h)
  {
    defaultBounds[0] = ((short)x);
    defaultBounds[1] = ((short)y);
    defaultBounds[2] = ((short)(x + w));
    defaultBounds[3] = ((short)(y + h));
  }
  
  /**
   * Puts the entity's id (data[1]) in the first free slot. It returns false when the slots are
   * full or the id is already present; for example, with slots {5,-1,7,…}, adding 7 fails and
   * adding 9 fills index 1.
   */
  public final boolean addSlot(Entity mine)
  {
    int slotIndex = -1;
    for (int i = 0; i < this.slots.length; i++)
    {
      if ((this.slots[i] == -1) && (slotIndex == -1)) {
        slotIndex = i;
      }
      // The duplicate scan continues past the first free slot, so a later copy of the id still
      // causes a refusal.
      if ((this.slots[i] != -1) && (this.slots[i] == mine.data[1]))
      {
        slotIndex = -1;
        break;
      }
    }
    if (slotIndex == -1) {
      return false;
    }
    this.slots[slotIndex] = ((short)mine.data[1]);
    
    this.slotCount += 1;
    return true;
  }
  
  private void spawnUnits()
  {
    if (this.pending == null) {
      this.pending = new Vector();
    }
    int pendingCount = this.pending.size();
    // While any unit of the last wave is pending, dead units are only pruned and spawnCount does
    // not advance. Decrementing i and pendingCount after a removal keeps the next element from
    // being skipped.
    if (pendingCount > 0)
    {
      for (int i = 0; i < pendingCount; i++)
      {
        Entity pendingUnit = (Entity)this.pending.elementAt(i);
        if (pendingUnit.hasFlag(Entity.FLAG_DEAD))
        {
          this.pending.removeElement(pendingUnit);
          pendingCount--;
          i--;
        }
      }
      return;
    }
    // Wave size is stats[14] until stats[15] waves have spawned, then stats[16],
    // capped at the 10 slots.
    int maxCount = 1;
    // Example: with stats[14]=2, stats[15]=3 and stats[16]=4, waves 1 to 3 get 2 units each and
    // every later wave gets 4.
    if (this.spawnCount >= this.stats[15]) {
      maxCount = this.stats[16];
    } else {
      maxCount = this.stats[14];
    }
    if (maxCount > this.slots.length) {
      maxCount = this.slots.length;
    }
    int i = 0;
    int lastIndex = -1;
    int filled = 0;
    for (i = 0; i < this.slots.length; i++) {
      if (this.slots[i] != -1) {
        filled++;
      }
    }

    // With no filled slot the wave spawns nothing.
    for (i = 0; i < maxCount && filled > 0; i++)
    {
      int pick;
      // draw a random filled slot's id; where more than one slot is filled, one that differs from
      // the previous successful spawn
      while ((pick = Geometry2.randomElement(this.slots)) == -1 || (pick == lastIndex && filled > 1)) {}
      Entity source = GameWorld.getEntity(pick);
      // When spawnFrom() returns null, no unit is added and lastIndex keeps its value, so the same
      // slot may be drawn again.
      Entity spawned = GameWorld.spawnFrom(source);
      if (spawned != null)
      {
        spawned.setFlag(Entity.FLAG_VISIBLE);
        spawned.setFlag(Entity.FLAG_ENABLED);
        spawned.setFlag(Entity.FLAG_ENGAGED);
        if (this.stats[5] == 3)
        {
          short[] bounds = getBounds();
          // Mode 3 places each copy at a random point inside the bounds, 8 pixels in from the top
          // and bottom edges.
          spawned.data[8] = ((short)Geometry2.randomBetween(bounds[0], bounds[2]));
          spawned.data[9] = ((short)Geometry2.randomBetween(bounds[1] + 8, bounds[3] - 8));
        }
        if ((spawned instanceof Unit)) {
          ((Unit)spawned).resetState();
        }
        this.pending.addElement(spawned);
        lastIndex = pick;
      }
    }
    // Counts waves, not units; tick() ends spawning modes after stats[15] + stats[17]
    // waves.
    this.spawnCount = ((short)(this.spawnCount + 1));
  }
  
  /**
   * Checks the completion rule chosen by stats[6] once per active frame and deactivates when
   * it holds.
   */
  public final void tick()
  {
    this.frameCounter += 1;
    boolean complete = false;
    switch (this.stats[6])
    {
    case 0: 
      // Rule 0 completes as soon as the hero leaves the arena.
      if (!overlaps(GameWorld.hero)) {
        complete = true;
      }
      break;
    case 1: 
      // Rule 1 completes when there is no target id, or the target in stats[8] is gone, dead or in
      // berserkMode.
      if (this.stats[8] <= -1)
      {
        complete = true;
      }
      else
      {
        Entity target;
        if (((target = GameWorld.getEntity(this.stats[8])) == null) || (target.hasFlag(Entity.FLAG_DEAD)) || ((Unit)target).berserkMode) {
          complete = true;
        }
      }
      break;
    case 2: 
      // Rule 2 completes after all waves in spawning modes; otherwise it completes when no slotted
      // unit is alive, which includes the case where every slot is empty.
      if ((this.stats[5] == 2) || (this.stats[5] == 3))
      {
        if (this.spawnCount >= this.stats[15] + this.stats[17]) {
          complete = true;
        }
      }
      else
      {
        complete = true;   
        int i = 0;
        while (i < this.slots.length)
        {
          if ((this.slots[i] != -1) && (!((Unit)GameWorld.getEntity(this.slots[i])).hasFlag(Entity.FLAG_DEAD)))
          {
            complete = false;
            break;
          }
          i++;
        }
      }
      break;
    case 3: 
      // Rule 3 waits on switch stats[7] and consumes it by zeroing it.
      if ((this.stats[7] > -1) && (Board.switches[this.stats[7]] > 0))
      {
        complete = true;
        Board.switches[this.stats[7]] = 0;
      }
      break;
    case 4: 
      // FrameRate.fps frames make one second.
      int seconds = this.frameCounter / FrameRate.fps;
      // Example: at 20 fps with stats[7]=5, the rule completes on the 100th active frame.
      if (seconds >= this.stats[7]) {
        complete = true;
      }
      break;
    case 5: 
      if ((this.stats[5] == 2) || (this.stats[5] == 3))
      {
        if (this.spawnCount >= this.stats[15] + this.stats[17]) {
          complete = true;
        }
      }
      else
      {
         // Rule 5 turns a non-spawning arena into mode 2, so the next update() starts spawning and
         // this same case then waits for all waves.
         this.stats[5] = 2;
      }
      break;
    }
    if (complete) {
      deactivate();
    }
  }
  
  /**
   * Always allowed unless the arena is active and stats[11] is not 4. In that case, an entity
   * inside the bounds whose probe point one step ahead in its facing leaves them may be blocked
   * according to stats[11].
   */
  public final boolean canPass(Entity e, int nx, int ny)
  {
    // stats[21] (from data[17]) decides, on every call, whether the entity carries the highlight
    // marker drawn 6 pixels above it; otherwise the marker is cleared.
    if (this.stats[21] == 1)
    {
      if (highlight == null) {
        highlight = new DrawRect();
      }
      highlight.anchor = 17;
      highlight.iconIndex = 0;
      e.setMarker(highlight, e.getDrawX(), e.getDrawY() - 6);
    }
    else
    {
      e.setMarker(null, -1, -1);
    }
    if ((this.active) && (this.stats[11] != 4))
    {
      if (Geometry2.pointInRect(e.data[8], e.data[9], this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]))
      {
        int checkX = (int)e.data[8];
        int checkY = (int)e.data[9];
        // Probe distance is the entity's stats[15] along its facing data[15]: 0 moves the probe
        // right, 1 left, 2 up and 3 down.
        int step = (int)e.stats[15];
        switch (e.data[15])
        {
        case 0: 
          checkX += step;
          break;
        case 1: 
          checkX -= step;
          break;
        case 2: 
          checkY -= step;
          break;
        case 3: 
          checkY += step;
        }
        // When this arena's fixedX or fixedY is not -1, the proposed nx or ny replaces the probe
        // coordinate.
        if (this.fixedX != -1) {
          checkX = nx;
        }
        if (this.fixedY != -1) {
          checkY = ny;
        }
        if (!Geometry2.pointInRect(checkX, checkY, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]))
        {
          // The hero can never step out of an active arena, whatever stats[11] says.
          if ((e instanceof HeroUnit)) {
            return false;
          }
          if (this.stats[11] == 0)
          {
            if ((e instanceof HeroUnit)) {
              return false;
            }
          }
          else if (this.stats[11] == 3)
          {
            return false;
          }
          // Mode 1 blocks Units whose stats[56] holds this arena's id; mode 2 blocks Units whose
          // stats[52] is 1 and whose stats[55] holds the id.
          if (this.stats[11] == 1)
          {
            if (((e instanceof Unit)) && (e.stats[56] == this.data[1])) {
              return false;
            }
          }
          else if ((this.stats[11] == 2) && ((e instanceof Unit)) && (e.stats[52] == 1) && (e.stats[55] == this.data[1])) {
            return false;
          }
        }
      }
      return true;
    }
    return true;
  }
  
  public final RenderResult render(Graphics g, int xOffset, int yOffset)
  {
    return super.render(g, xOffset, yOffset);
  }
  
  public static final void reset()
  {
    current = null;
  }
}
