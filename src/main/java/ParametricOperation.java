//////////////////////////////////////////////////////////////////////
// PARAMETRICOPERATION CLASS
// intersection of a line (ray, segment, polygon side) with an arc
//////////////////////////////////////////////////////////////////////
class ParametricOperation extends IntersectionPoint {
  Arc arc;

  // The IntersectionPoint works on the arc's full circle, quietly; locate(arc) then limits the
  // point to the arc, and the point is registered under the arc.
  public ParametricOperation(Line line, Arc a, long packed, boolean quiet) {
    super(line, new CircleFigure(a.center, a.radius), packed, true);
    init(a, line, quiet);
  }

  public ParametricOperation(Line line, Arc a, long packed, Point2 limit, boolean quiet) {
    super(line, new CircleFigure(a.center, a.radius), packed, limit, true);
    init(a, line, quiet);
  }

  public ParametricOperation(Arc a, long packed, HullPolygon pol, int i, boolean quiet) {
    super(new CircleFigure(a.center, a.radius), pol, i, packed, true);
    init(a, pol, quiet);
  }

  private void init(Arc a, DrawableObject other, boolean quiet) {
    arc = a;
    this.quiet = quiet; // quiet means don't create an EdgeRecord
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
