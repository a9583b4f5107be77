//////////////////////////////////////////////////////////////////////
// MIDPOINT CLASS
//////////////////////////////////////////////////////////////////////
class MidPoint extends Point2 {
  Point2 p1, p2;
  Segment seg = null;
  HullPolygon poly = null;

  public MidPoint(Point2 a, Point2 b) {
    super((a.posX+b.posX)/2,(a.posY+b.posY)/2);
    p1 = a;
    p2 = b;
    // The start position is computed from the endpoints even when one is disabled; only the
    // enabled flag records it.
    if (!(p1.enabled && p2.enabled)) enabled = false;
  }

  public MidPoint(Segment a) {
    this(a.start, a.end);
    seg = a;
  }

  public MidPoint(HullPolygon a, int i) {
    this(a.points[i], a.points[(i+1)%(a.points.length)]);
    poly = a;
  }

  /**
   * Passes the drag to both endpoints, each offset by (vx-xn, vy-yn) from its own position, so
   * both shift by the same amount.
   */
  public void moveTo(int xn, int yn, double vx, double vy) {
    p1.moveTo(xn, yn, p1.posX+vx-xn, p1.posY+vy-yn);
    p2.moveTo(xn, yn, p2.posX+vx-xn, p2.posY+vy-yn);
  }

  public void update() {
    if (p1.enabled && p2.enabled) {
      posX = (p1.posX+p2.posX)/2;
      posY = (p1.posY+p2.posY)/2;
      enabled = true;
      // Shown only for a midpoint of two points, not of a segment or polygon side, with macFile
      // set, both points visible and neither attached.
      visible = (seg == null)&&(poly == null)&&(CabriJava.macFile)&&(p1.visible)&&(p2.visible)&&(!p1.attached)&&(!p2.attached);
    } else {
      enabled = false;
      visible = false;
    }
  }
}
