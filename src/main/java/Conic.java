import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * The conic through five points. ConicFitter gives its equation, ConicClassifier its type, centre
 * and axes, and CurveTracer its polylines within the window and the parameter of its points.
 */
class Conic extends DrawableObject {

  static final double EPSILON = 1.0E-7;

  Point2[] conicPoints;

  ConicFitter equation = new ConicFitter();
  ConicClassifier geometry = new ConicClassifier();
  CurveTracer tracer = new CurveTracer();

  // The traced polylines as one list of samples (position and parameter). skip marks a sample
  // that starts a new piece, so the interval ending there is not drawn. paramOffset is 0 when the
  // last sample joins the first (a whole ellipse), 1 otherwise.
  double[] sx = new double[0], sy = new double[0], paramValues = new double[0];
  boolean[] skip = new boolean[0];
  int paramCount = 0, paramOffset = 1;

  // The interval found by snapTo.
  int firstIdx = 0, secondIdx = 0;

  // The bounds of the last trace.
  Rectangle window;

  public Conic(Point2 p1, Point2 p2, Point2 p3, Point2 p4, Point2 p5) {
    conicPoints = new Point2[] {p1, p2, p3, p4, p5};
    childCount = 5;
    children = new DrawableObject[childCount];
    for (int k = 0; k < childCount; k++)
      children[k] = conicPoints[k];
    labelKey = "ellipse";
    update();
  }

  /** The window in figure coordinates (a fixed box when there is no applet yet). */
  Rectangle viewBounds() {
    if (applet == null)
      return new Rectangle(-1000, -1000, 2000, 2000);
    return new Rectangle(-applet.offsetX, -applet.offsetY, applet.appletSize.width,
                         applet.appletSize.height);
  }

  /** Refit, reclassify and retrace; disabled when a point is, or when the conic degenerates. */
  public void update() {
    enabled = true;
    Vector2D[] reference = new Vector2D[5];
    for (int k = 0; k < 5; k++) {
      if (!conicPoints[k].enabled)
        enabled = false;
      for (int j = 0; j < k; j++)
        if (conicPoints[k].distanceTo(conicPoints[j].posX, conicPoints[j].posY) < EPSILON)
          enabled = false;
      reference[k] = new Vector2D(conicPoints[k].posX, conicPoints[k].posY);
    }
    if (enabled && equation.fitConic(reference, EPSILON)) {
      geometry.classify(equation, EPSILON);
      // Only kinds 8 (ellipse), 9 (hyperbola) and 10 (parabola) are proper conics.
      enabled = geometry.type >= CurveTracer.KIND_ELLIPSE;
    } else
      enabled = false;
    if (enabled) {
      if (geometry.type == CurveTracer.KIND_ELLIPSE)
        labelKey = geometry.equalAxes ? "circular_ellipse" : "ellipse";
      else if (geometry.type == CurveTracer.KIND_HYPERBOLA)
        labelKey = "hyperbola";
      else
        labelKey = "parabola";
    }
    trace();
  }

  /** Trace the conic within the window and gather its polylines into the samples. */
  void trace() {
    window = viewBounds();
    tracer.clear();
    if (enabled) {
      tracer.setBounds(window.x, window.y, window.x + window.width, window.y + window.height);
      tracer.traceCurve(geometry);
    }
    int total = 0;
    for (int k = 0; k < tracer.getVertexCount(); k++)
      total += tracer.vertices[k].count;
    sx = new double[total];
    sy = new double[total];
    paramValues = new double[total];
    skip = new boolean[total];
    paramCount = 0;
    for (int k = 0; k < tracer.getVertexCount(); k++) {
      CurveTracer.Vertex v = tracer.vertices[k];
      for (int i = 0; i < v.count; i++) {
        // A piece starting where the previous one ended continues it.
        if (i == 0 && paramCount > 0 && v.xs[0] == sx[paramCount - 1]
            && v.ys[0] == sy[paramCount - 1])
          continue;
        skip[paramCount] = (i == 0);
        sx[paramCount] = v.xs[i];
        sy[paramCount] = v.ys[i];
        // Held within 1e100, as closestParameter does, so that pointOnCurve stays finite.
        paramValues[paramCount] = Math.max(-1e100, Math.min(1e100, v.params[i]));
        paramCount++;
      }
    }
    paramOffset = 1;
    if (paramCount > 1 && sx[paramCount - 1] == sx[0] && sy[paramCount - 1] == sy[0]) {
      paramCount--;
      paramOffset = 0;
      skip[0] = false;
    }
  }

  public void draw(Graphics g, boolean paintedHandle) {
    if (!enabled)
      return;
    if (!viewBounds().equals(window))
      trace();
    g.setColor(strokeColor);
    for (int k = 1; k <= paramCount - paramOffset; k++)
      if (!skip[k % paramCount])
        drawSegment(sx[k - 1], sy[k - 1], sx[k % paramCount], sy[k % paramCount], lineWidth,
                    false, g);
    if (handle != null && paintedHandle && paramCount > 0) {
      handle.originX = (int) Math.round(sx[0]);
      handle.originY = (int) Math.round(sy[0]);
      handle.draw(g, true);
    }
  }

  /**
   * Find the drawn interval nearest (x,y) and keep its ends in firstIdx and secondIdx. True if it
   * lies within limit.
   */
  boolean snapTo(int x, int y, double limit) {
    double best = Double.MAX_VALUE;
    for (int k = 1; k <= paramCount - paramOffset; k++) {
      int i = k - 1, j = k % paramCount;
      if (skip[j])
        continue;
      double dx = sx[j] - sx[i], dy = sy[j] - sy[i], length = dx * dx + dy * dy;
      double u = 0;
      if (length > 0)
        u = Math.max(0, Math.min(1, ((x - sx[i]) * dx + (y - sy[i]) * dy) / length));
      double distance = tracer.distance(x, y, sx[i] + u * dx, sy[i] + u * dy);
      if (distance < best) {
        best = distance;
        firstIdx = i;
        secondIdx = j;
      }
    }
    return best < limit;
  }

  public boolean isNear(int x, int y, double precision) {
    return enabled && snapTo(x, y, precision);
  }

  /** Put the point on the conic near (x,y); its value is the conic parameter there. */
  public void projectTo(double x, double y, Point2 p) {
    if (!enabled)
      return;
    p.setValue(tracer.closestParameter(x, y, geometry));
    placeAlong(p);
  }

  /** Put the point at the conic parameter given by its value. */
  public boolean placeAlong(Point2 p) {
    if (p.enabled && enabled) {
      Vector2D position = tracer.pointOnCurve(p.getValue(), geometry);
      p.posX = position.posX;
      p.posY = position.posY;
    }
    return true;
  }
}
