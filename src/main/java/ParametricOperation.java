//////////////////////////////////////////////////////////////////////
// PARAMETRICOPERATION CLASS
// intersection of a line (ray, segment, polygon side) with an arc
//////////////////////////////////////////////////////////////////////
class ParametricOperation extends IntersectionPoint {
  Arc arc;

  // The IntersectionPoint works on the arc's full circle, quietly; locate(arc) then limits the
  // point to the arc, and the point is registered under the arc.
  public ParametricOperation(Line c, Arc a, long b, boolean z) {
    super(c, new CircleFigure(a.center, a.radius), b, true);
    init(a, c, z);
  }

  public ParametricOperation(Line c, Arc a, long b, Point2 limit, boolean z) {
    super(c, new CircleFigure(a.center, a.radius), b, limit, true);
    init(a, c, z);
  }

  public ParametricOperation(Arc a, long b, HullPolygon pol, int i, boolean z) {
    super(new CircleFigure(a.center, a.radius), pol, i, b, true);
    init(a, pol, z);
  }

  private void init(Arc a, DrawableObject other, boolean z) {
    arc = a;
    quiet = z; // quiet means don't create an EdgeRecord
    update();
    if (!quiet) recordIndex = new EdgeRecord(this, a, other, branch).register();
  }

  public void update() {
    // context is a separate circle, so it has to follow the arc on every update.
    context.center = arc.center;
    context.radius = arc.radius;
    if (arc.enabled && (polygon == null ? curve.enabled : polygon.enabled)) locate(arc);
    else enabled = false;
  }
}
