//////////////////////////////////////////////////////////////////////
// INTERSECTION CLASS
//////////////////////////////////////////////////////////////////////
class IntersectionPoint extends Point2 {
  Line curve; // can be a bounded segment
  CircleFigure context; // can be a circle or an arc
  boolean reversed;
  /**
   * Taken from bits 8 to 14 of the code; for segments and polygon sides its lowest bit is then
   * flipped, so each root and its partner differ only in that bit.
   */
  long branch;
  /**
   * When set, locate takes the other root if the first candidate lies within EPSILON of this
   * point.
   */
  Point2 limit = null;
  /**
   * Non-null only for a polygon side; curve is then that side, and enablement follows the polygon
   * instead of curve.
   */
  HullPolygon polygon = null;
  /**
   * Set only when quiet is false, from EdgeRecord.register.
   */
  int recordIndex;
  static double EPSILON = 0.0000001;
  boolean quiet;

  public IntersectionPoint() {
    super(0,0);
    visible = false;
  }

  public IntersectionPoint(Line line, CircleFigure circle, long code, boolean quiet) {
    this(); // default constructor
    curve = line;
    context = circle;
    // Example: code 0x10305 gives 0x305, then 3 after the shift, and 3 after the mask.
    branch = code%0x10000;
    branch >>= 8;
    branch &= 0x7F;
    reversed = (branch== 0);
    this.quiet = quiet; // quiet means don't create an EdgeRecord
    // For segments, the direction is reversed and the branch's lowest bit flips.
    if (line instanceof Segment) {
      reversed = !reversed;
      // Flips the lowest bit: 2 becomes 3, 3 becomes 2.
      if (branch%2 == 0) branch += 1;
      else branch -= 1;
    }
    // locate reads curve, context, branch and reversed, so it must run after they are set.
    locate(context);
    if (!quiet) recordIndex = new EdgeRecord(this, circle, line, branch).register();
  }

  public IntersectionPoint(CircleFigure circle, HullPolygon pol, int i, long code, boolean quiet) {
    this(); // default constructor
    context = circle;
    // Side i runs from vertex i to vertex i+1, wrapping: with 4 points, i = 3 joins points[3] to
    // points[0].
    curve = new Segment(pol.points[i], pol.points[(i+1)%(pol.points.length)]);
    branch = code%0x10000;
    branch >>= 8;
    branch &= 0x7F;
    reversed = (branch== 0);
    // The side index goes into bits 8 and up; code branch 0 on side 2 gives 512, then 513 after
    // the flip, with reversed ending false.
    branch += i<<8;
    this.quiet = quiet; // quiet means don't create an EdgeRecord
    if (branch%2 == 0) branch += 1;
    else branch -= 1;
    polygon = pol;
    reversed = !reversed;

    locate(context);
    if (!quiet) recordIndex = new EdgeRecord(this, circle, pol, branch).register();
  }

  public IntersectionPoint(Line line, CircleFigure circle, long code, Point2 limit, boolean quiet) {
    this(); // default constructor
    curve = line;
    context = circle;
    branch = code%0x10000;
    branch >>= 8;
    branch &= 0x7F;
    reversed = (branch== 0);
    this.limit = limit;
    this.quiet = quiet; // quiet means don't create an EdgeRecord
    if (line instanceof Segment) {
      reversed = !reversed;
      if (branch%2 == 0) branch += 1;
      else branch -= 1;
    }
    locate(context);
    if (!quiet) recordIndex = new EdgeRecord(this, circle, line, branch).register();
  }

  public void locate(DrawableObject circleOrArc) {
    // Starts disabled, so every early return leaves the point disabled.
    enabled = false;
    if (!context.enabled) return;
    if (polygon == null) {
      if (!curve.enabled) return;
    } else {
      if (!polygon.enabled) return;
    }
    // (normX, normY) is the start-to-end direction turned a quarter turn, a normal of the line.
    double normX = curve.start.posY-curve.end.posY;
    double normY = curve.end.posX-curve.start.posX;
    double radius = context.radius;
    // Distance is measured to the unbounded line; whether the point lies within the segment is
    // checked afterwards with containsPoint.
    Line l = new Line(curve.start,curve.end);
    double distance = l.distanceTo(context.center.posX,context.center.posY);
    if ( Math.abs(distance - radius) <= EPSILON ) {
      Point2 d = l.pick(context.center.posX,context.center.posY);
      posX = d.posX; posY = d.posY;
      if (  (!curve.containsPoint(posX, posY)) ||
            ((circleOrArc instanceof Arc) && !(((Arc) circleOrArc).isOnCurve(posX,posY))) )
        return;
      enabled = true;
    } else if ( distance - radius < -EPSILON ) { // two intersections
      double offset = normX*(curve.start.posX-context.center.posX)+
                      normY*(curve.start.posY-context.center.posY);
      double norm2 = (curve.end.posX-curve.start.posX)*(curve.end.posX-curve.start.posX)+
                     (curve.end.posY-curve.start.posY)*(curve.end.posY-curve.start.posY);
      // Example: start (0,0), end (2,0), center (0,0), radius 1 gives offset 0, norm2 4,
      // discriminant 2, foot (0,0) and vector (1,0), so the roots are (1,0) and (-1,0).
      double discriminant = Math.sqrt(radius*radius*norm2-offset*offset);

      normX = normX/norm2;
      normY = normY/norm2;
      posX = context.center.posX+offset*normX;
      posY = context.center.posY+offset*normY;

      double vectorX = discriminant*normY;
      double vectorY = discriminant*normX;

      // Plain picks the root ahead of the foot along start to end; reversed picks the one behind
      // it.
      double sign = (reversed)?-1.:1.;
      boolean flipB = true;

      if ( (limit != null) && (limit.distanceTo(posX+sign*vectorX, posY-sign*vectorY) < EPSILON)) {
        posX -= sign*vectorX;
        posY += sign*vectorY;
        flipB = false;
      } else {
        posX += sign*vectorX;
        posY -= sign*vectorY;
      }
      enabled = true;

      // b is the partner's branch, with the lowest bit flipped.
      long b;
      if (branch%2 == 0) b = branch + 1;
      else b = branch - 1;

      EdgeRecord r = null;
      if (polygon == null)
        r = new EdgeRecord(this, circleOrArc, curve, b);
      else
        r = new EdgeRecord(this, circleOrArc, polygon, b);
      int r1 = r.find();

      // A partner already within 0.0001 on both axes is disabled, so nearly equal roots show as
      // one point.
      if ( (r1 != -1) && !quiet ) { // other intersection: eliminate if too close
        Point2 partner = r.getNode(r1);
        if ( partner.enabled && (Math.abs(partner.posX-posX) < 0.0001) && (Math.abs(partner.posY-posY) < 0.0001) )
          partner.enabled = false;
      }

      // The two roots lie symmetrically about the foot, so moving 2*vector from the current root,
      // against the side it was taken from, reaches the other root.
      if (  (!curve.containsPoint(posX,posY)) ||
            ( ((circleOrArc instanceof Arc) && !(((Arc) circleOrArc).isOnCurve(posX,posY)))) ) {
        // not on the segment or arc the first try, then try flipping isometrically
        double x0 = posX;
        double y0 = posY;
        double x1, y1;

        if ( !flipB ) {
          x1 = x0+2*sign*vectorX;
          y1 = y0-2*sign*vectorY;
        } else {
          x1 = x0-2*sign*vectorX;
          y1 = y0+2*sign*vectorY;
        }
        if ( curve.containsPoint(x1,y1) &&
              ( !(circleOrArc instanceof Arc) || ((Arc) circleOrArc).isOnCurve(x1,y1) ) ) {
          if (polygon == null)
            r = new EdgeRecord(new Point2(x1,y1), circleOrArc, curve, b);
          else
            r = new EdgeRecord(new Point2(x1,y1), circleOrArc, polygon, b);
          // If the partner already sits at the other root, this point is disabled so the two do
          // not coincide.
          if ( (r.find() != -1) && !quiet ) // the other intersection already exists there
            enabled = false;
          else {
            posX = x1;
            posY = y1;
          }
        } else {
          enabled = false;
        }
      }
    }
  }

  /**
   * Recomputes only while the circle and the line or polygon are enabled; otherwise the point is
   * just disabled.
   */
  public void update() {
    if (context.enabled) {
      if (polygon == null) {
        if (curve.enabled) locate(context);
        else enabled = false;
      } else {
        if (polygon.enabled) locate(context);
        else enabled = false;
      }
    } else enabled = false;
  }
}
