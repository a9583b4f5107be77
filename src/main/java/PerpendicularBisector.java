//////////////////////////////////////////////////////////////////////
// PERPENDICULARBISECTOR CLASS
//////////////////////////////////////////////////////////////////////
public class PerpendicularBisector extends DirectedLine {
  Point2 p1, p2;
  Segment seg = null;
  HullPolygon poly = null;

  public PerpendicularBisector(Point2 a, Point2 b) {
    super(a,a.posX-b.posX,a.posY-b.posY);
    p1 = a;
    p2 = b;
    double midX = (p1.posX+p2.posX)/2;
    double midY = (p1.posY+p2.posY)/2;
    start = new Point2(midX,midY);
    double dX = p1.posX - p2.posX;
    double dY = p1.posY - p2.posY;
    double distance = Math.sqrt(dX*dX+dY*dY);
    // end lies 3000 units from the midpoint: p1 (0,0), p2 (2,0) give midpoint (1,0), scale 1500
    // and end (1,-3000).
    double scale = 3000./distance;
    end = new Point2(start.posX-scale*dY,start.posY+scale*dX);
    // Coincident points give distance 0; the line and both its points are disabled.
    if (  !(p1.enabled && p2.enabled) ||
          ((dX == 0) && (dY == 0)) ) {
      start.enabled = false; end.enabled = false;
      enabled = false;
    }
  }

  public PerpendicularBisector(Segment a) {
    this(a.start, a.end);
    seg = a;
  }

  public PerpendicularBisector(HullPolygon a, int i) {
    this(a.points[i], a.points[(i+1)%(a.points.length)]);
    poly = a;
    // The side's line is disabled whenever its polygon is.
    if (!a.enabled) enabled = false;
  }

  public void moveTo(int xn, int yn, double vx, double vy) {
    p1.moveTo(xn, yn, p1.posX+vx-xn, p1.posY+vy-yn);
    p2.moveTo(xn, yn, p2.posX+vx-xn, p2.posY+vy-yn);
  }

  public void update() {
    if (  p1.enabled && p2.enabled &&
          // the polygon itself may be invalid
          ((poly==null)|| poly.enabled) ) {
      start.posX = (p1.posX+p2.posX)/2;
      start.posY = (p1.posY+p2.posY)/2;
      double dX = p1.posX - p2.posX;
      double dY = p1.posY - p2.posY;
      // Endpoints within 0.1 on both axes count as coincident here, looser than the exact zero
      // test in the constructor.
      if ((Math.abs(dX) <= 0.1)&&(Math.abs(dY) <= 0.1)) {
        start.enabled = false; end.enabled = false;
        enabled = false;
      } else {
        double distance = Math.sqrt(dX*dX+dY*dY);
        double scale = 3000./distance;
        end.posX = start.posX-scale*dY;
        end.posY = start.posY+scale*dX;
        start.enabled = true; end.enabled = true;
        enabled = true;
        if (handle != null) {
          // The handle offset is rotated by the line's angle from the horizontal, keeping the
          // label fixed relative to the line.
          double angle = start.rawAngle(start.posX+1000., start.posY, end.posX, end.posY);
          handle.offsetX = handle.signedDistance*Math.cos(angle)+handle.perpDistance*Math.sin(angle);
          handle.offsetY = handle.signedDistance*Math.sin(angle)-handle.perpDistance*Math.cos(angle);
        }
      }
      // Same visibility rule as for midpoints.
      visible = (seg == null)&&(poly == null)&&(CabriJava.macFile)&&(p1.visible)&&(p2.visible)&&(!p1.attached)&&(!p2.attached);
    } else {
      visible = false;
      start.enabled = false; end.enabled = false;
      enabled = false;
    }
  }
}
