/*
 * Draws one spark image that drifts mostly upward inside the rect [x, y, width, height] it was
 * built with. The constructor picks a random image and start point; each draw() moves it and
 * re-randomizes a coordinate that has left the rect.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Spark
{
  /**
   * Repeats weight the random pick toward low image numbers; 1 comes up 3 times in 8.
   */
  private static final short[] sparkFrames = { 1, 1, 1, 2, 2, 3, 4, 5 };
  /**
   * Static and shared, so the direction change every third draw counts the calls made by all
   * sparks together.
   */
  private static int tick = 0;
  public Image image = null;
  public int x = 0;
  public int y = 0;
  public int dx = 0;
  public int dy = 0;
  public short[] rect = null;
  
  public Spark(short[] rect)
  {
    this.rect = rect;
    int frame = Geometry2.randomElement(sparkFrames);
    this.image = Geometry2.loadImage("spark" + frame);
    this.x = Geometry2.randomBetween(rect[0], rect[0] + rect[2]);
    this.y = Geometry2.randomBetween(rect[1], rect[1] + rect[3]);
  }
  
  public final void draw(Graphics g)
  {
    if (tick++%3 == 0)
    {
      this.dx = Geometry2.randomBetween(-1, 1);
      this.dy = Geometry2.randomBetween(-2, -1);
    }
    if ((this.x < this.rect[0]) || (this.x > this.rect[0] + this.rect[2])) {
      this.x = Geometry2.randomBetween(this.rect[0], this.rect[0] + this.rect[2]);
    } else {
      this.x += this.dx;
    }
    if ((this.y < this.rect[1]) || (this.y > this.rect[1] + this.rect[3])) {
      this.y = Geometry2.randomBetween(this.rect[1], this.rect[1] + this.rect[3]);
    } else {
      this.y += this.dy;
    }
    // Anchor 3 is HCENTER|VCENTER, so the image is centered on x, y.
    g.drawImage(this.image, this.x, this.y, 3);
  }
}
