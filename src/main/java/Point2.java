/*
 * A drawable point that can be free, attached to a parent that positions it from a signed value,
 * or derived as a rotated copy of an anchor about a base. update repositions attached points
 * through the parent's placeAlong and recomputes derived points from anchor and base. translate
 * sets the position and, for derived points, writes the inverse-rotated position back into the
 * anchor. The angle helpers share one formula: atan2 of the cross and dot products of the two
 * vectors from this point.
 */
import java.awt.Graphics;

class Point2 extends DrawableObject {
  double posX;
  double posY;
  int index = -1;
  /**
   * Signed position along the parent. NaN means not yet computed, and getValue fills it in lazily.
   */
  double value;
  boolean attached;
  DrawableObject parent;
  boolean derived;
  Point2 base;
  Point2 anchor;
  int step;
  /**
   * A derived point rotates by turns/period of a full turn for each step.
   */
  int turns;
  int period;

  public Point2() {
    this.value = 0.0D;
    this.attached = false;
    this.parent = null;
    this.derived = false;
    this.base = null;
    this.anchor = null;
    this.step = 0;
    this.turns = 0;
    this.period = 0;
  }

  public Point2(double x, double y)
  {
    this.posX = x;
    this.posY = y;
    this.labelKey = "point";
  }

  // rotated copy of another point around a centre; the long packs turns (low 16 bits) and period
  public Point2(Point2 center, Point2 source, long packed) {
    // turns comes from the low 16 bits and period from the rest; for example, (6 << 16) | 1 gives
    // a 60° rotation.
    this(source.posX, source.posY);
    this.base = center;
    this.anchor = source;
    this.turns = ((int)(packed % 65536L));
    this.period = ((int)(packed >> 16));

    this.derived = true;
    double angle = this.turns * 2 * Math.PI / this.period;
    rotateAround(center, Math.cos(angle), Math.sin(angle));
  }

  public Point2(Point2 first, long packed) {
    this(first.posX, first.posY);
    // The cast applies before %, so step is the low 16 bits of the truncated int; the copy then
    // rotates by step times the shared angle about base.
    this.step = ((int)packed % 65536);
    this.base = first.base;
    this.anchor = first.anchor;
    this.turns = first.turns;
    this.period = first.period;

    this.derived = true;
    double angle = this.step * this.turns * 2 * Math.PI / this.period;
    rotateAround(this.base, Math.cos(angle), Math.sin(angle));
  }

  double distanceTo(double x, double y) {
    return Math.sqrt((x - this.posX) * (x - this.posX) + (y - this.posY) * (y - this.posY));
  }

  public double distanceBetween(double x1, double y1, double x2, double y2)
  {
    return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
  }

  /**
   * Signed angle in (-π, π] from the vector toward (x1, y1) to the vector toward (x2, y2); for
   * example, (1, 0) to (0, 1) gives π/2.
   */
  double rawAngle(double x1, double y1, double x2, double y2)
  {
    double ax = x1 - this.posX;
    double ay = y1 - this.posY;
    double bx = x2 - this.posX;
    double by = y2 - this.posY;
    return Math.atan2(ax * by - ay * bx, ax * bx + ay * by);
  }

  double angleAt(Point2 first, Point2 second)
  {
    double ax = first.posX - this.posX;
    double ay = first.posY - this.posY;
    double bx = second.posX - this.posX;
    double by = second.posY - this.posY;
    return Math.atan2(ax * by - ay * bx, ax * bx + ay * by);
  }

  /**
   * Same angle as angleAt, with negative results moved up a full turn into [0, 2π).
   */
  double positiveAngleAt(Point2 first, Point2 second)
  {
    double ax = first.posX - this.posX;
    double ay = first.posY - this.posY;
    double bx = second.posX - this.posX;
    double by = second.posY - this.posY;
    double angle = Math.atan2(ax * by - ay * bx, ax * bx + ay * by);

    if (angle < 0.0D) angle += 6.283185307179586D;
    return angle;
  }

  double angleTo(double x1, double y1, double x2, double y2)
  {
    double ax = x1 - this.posX;
    double ay = y1 - this.posY;
    double bx = x2 - this.posX;
    double by = y2 - this.posY;
    double angle = Math.atan2(ax * by - ay * bx, ax * bx + ay * by);

    if (angle < 0.0D) angle += 6.283185307179586D;
    return angle;
  }

  /**
   * Rotates about center using a precomputed cosine and sine rather than an angle.
   */
  public void rotateAround(Point2 center, double cos, double sin)
  {
    double dx = this.posX - center.posX;
    double dy = this.posY - center.posY;
    this.posX = (center.posX + cos * dx - sin * dy);
    this.posY = (center.posY + sin * dx + cos * dy);
  }

  public void draw(Graphics graphics, boolean withHandles) {
    if (this.enabled) {
      int i = (int)Math.round(this.posX);
      int j = (int)Math.round(this.posY);
      graphics.setColor(this.strokeColor);
      // displayX selects the marker: 0 a single pixel, 1 a 3×3 square, 2 a thick cross, 3 a hollow
      // ring of four strokes, 4 an X, 5 a thin cross; any other value draws no marker.
      switch (this.displayX) {
      case 0:
        drawLine(i, j, i, j, graphics);
        break;
      case 1:
        fillRect(i - 1, j - 1, 3, 3, graphics);
        break;
      case 2:
        fillRect(i - 1, j - 2, 3, 5, graphics);
        fillRect(i - 2, j - 1, 5, 3, graphics);
        break;
      case 3:
        drawLine(i - 1, j - 2, i + 1, j - 2, graphics);
        drawLine(i - 1, j + 2, i + 1, j + 2, graphics);
        drawLine(i - 2, j - 1, i - 2, j + 1, graphics);
        drawLine(i + 2, j - 1, i + 2, j + 1, graphics);
        break;
      case 4:
        drawLine(i - 2, j - 2, i + 2, j + 2, graphics);
        drawLine(i - 2, j + 2, i + 2, j - 2, graphics);
        break;
      case 5:
        drawLine(i - 2, j, i + 2, j, graphics);
        drawLine(i, j + 2, i, j - 2, graphics);
      }

      if ((this.handle != null) && (withHandles)) {
        this.handle.originX = i;
        this.handle.originY = j;
        this.handle.draw(graphics, true);
      }
    }
  }

  public boolean isNear(int x, int y, double tolerance) {
    // Adds one pixel of slack to the tolerance.
    return distanceTo(x, y) < tolerance + 1.0D;
  }

  public void translate(int fromX, int fromY, double x, double y) {
    this.posX = x;
    this.posY = y;
    if (this.derived) {
      // Inverse of the (step+1) rotation in update, so that after update recomputes, this point
      // lands back at (x, y).
      double angle = -(this.step + 1) * this.turns * 2 * Math.PI / this.period;
      this.anchor.posX = x;
      this.anchor.posY = y;
      this.anchor.rotateAround(this.base, Math.cos(angle), Math.sin(angle));
    }
  }

  public void attach(DrawableObject owner, long slot) {
    this.attached = true;
    this.parent = owner;
    // Coordinate-system slots are 1-based and index is 0-based.
    if ((owner instanceof CoordinateSystem)) this.index = ((int)(slot - 1L));
    this.enabled = true;

    // A disabled parent disables the point and clears its value to NaN; otherwise the parent
    // projects the current position to set the point's position and value.
    if (!owner.enabled) {
      this.enabled = false;
      setValue(Double.NaN);
    } else if ((!Double.isNaN(this.posX)) && (!Double.isNaN(this.posY)))
      this.parent.projectTo(this.posX, this.posY, this);
  }

  public void setValue(double value)
  {
    this.value = value;
  }

  public double getValue() {
    // Projects lazily, only when the value is unset and both the point and its parent are usable.
    if ((Double.isNaN(this.value)) && 
      (this.enabled) && (!Double.isNaN(this.posX)) && (!Double.isNaN(this.posY)) && (this.parent != null) && (this.parent.enabled))
    {
      this.parent.projectTo(this.posX, this.posY, this);
    }return this.value;
  }

  public void update()
  {
    if (this.attached) {
      // An attached point follows its parent's enabled state and is repositioned from its value.
      this.enabled = this.parent.enabled;
      if (this.enabled) this.parent.placeAlong(this);
    }

    if (this.derived) {
      this.enabled = this.base.enabled;
      this.posX = this.anchor.posX;
      this.posY = this.anchor.posY;
      // Uses step + 1, which for the centre-based constructor's step of 0 matches the turns/period
      // rotation applied there.
      double angle = (this.step + 1) * this.turns * 2 * Math.PI / this.period;
      rotateAround(this.base, Math.cos(angle), Math.sin(angle));
    }
  }
}
