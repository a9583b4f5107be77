/*
 * Measures and draws the angle at a vertex point, swept from a start point to an end point. The
 * constructors take visibility and enablement from the three points. update checks that neither
 * arm has zero length, then calls computeArc, which caches the arc radius, start angle and signed
 * sweep that draw and isNear read. draw renders either concentric arcs with an optional tick, or a
 * square corner mark when the sweep is a quarter turn. moveTo shifts all three points by the same
 * drag offset.
 */
import java.awt.Color;
import java.awt.Graphics;

public class AngleMeasure extends DrawableObject {
  Point2 startPoint;
  Point2 vertex;
  Point2 endPoint;
  double radiusScale;
  double arcRadius;
  double startAngle;
  double sweepAngle;
  double absSweep;
  /**
   * Sweep from the previous computeArc call, used to keep the sweep continuous across the
   * full-turn boundary.
   */
  double prevSweep = 0.0;
  /**
   * Minimum arm length; an arm shorter than this disables the measure.
   */
  static final double TOLERANCE = 1.0E-6D;

  public AngleMeasure(Point2 start, Point2 apex, Point2 end) {
    this.startPoint = start;
    this.vertex = apex;
    this.endPoint = end;
    this.radiusScale = 1.0D;
    this.labelKey = "angle";
    // A hidden or attached defining point hides the measure but does not disable it.
    if ((!start.visible) || (!apex.visible) || (!end.visible) || (start.attached) || (apex.attached) || (end.attached)) {
      this.visible = false;
    }
    this.strokeColor = Color.black;
    this.lineWidth = 1;
    if ((!start.enabled) || (!apex.enabled) || (!end.enabled)) {
      this.enabled = false;
    }
    // A start or end point on the vertex leaves no angle defined. The constructor never calls
    // computeArc, so the arc fields stay zero until update runs.
    if ((start.distanceTo(apex.posX, apex.posY) < TOLERANCE) || (end.distanceTo(apex.posX, apex.posY) < TOLERANCE)) {
      this.enabled = false;
    }
  }

  public AngleMeasure(Point2 start, Point2 apex, Point2 end, double scale) {
    this(start, apex, end);
    // Taking the absolute value keeps the radius positive even for a negative scale.
    this.radiusScale = Math.abs(scale);
  }

  void computeArc() {
    double distStart = this.vertex.distanceTo(this.startPoint.posX, this.startPoint.posY);
    double distEnd = this.vertex.distanceTo(this.endPoint.posX, this.endPoint.posY);
    // The radius is a sixth of the shorter arm times the scale, then clamped to [unitScale/3,
    // 2*unitScale]. For example, arms of 60 and 90 with scale 1 give 10 before clamping.
    this.arcRadius = Math.abs(this.radiusScale * Math.min(distStart, distEnd) / 6.0D);
    if (this.arcRadius < CabriJava.unitScale / 3.0D) this.arcRadius = (CabriJava.unitScale / 3.0D);
    if (this.arcRadius > 2.0D * CabriJava.unitScale) this.arcRadius = (2.0D * CabriJava.unitScale);
    // Negated because screen y grows downward, so the start ray's angle is measured
    // counter-clockwise as seen on screen.
    this.startAngle = (-Math.atan2(this.startPoint.posY - this.vertex.posY, this.startPoint.posX - this.vertex.posX));
    // positiveAngleAt returns a value in [0, 2π).
    this.sweepAngle = this.vertex.positiveAngleAt(this.endPoint, this.startPoint);
    // If the sweep jumps up by more than half a turn from its last value, it is moved down a full
    // turn. An angle passing through zero then continues as a negative sweep: previous 0.1 and new
    // 6.2 give 6.2 - 2π ≈ -0.08.
    if ((this.prevSweep < this.sweepAngle) && (Math.abs(this.prevSweep - this.sweepAngle) > Math.PI)) {
      this.sweepAngle -= 6.283185307179586D;
    }
    this.prevSweep = this.sweepAngle;
    this.absSweep = Math.abs(this.sweepAngle);
  }

  public void moveTo(int fromX, int fromY, double toX, double toY) {
    // Each point moves by the drag delta (toX - fromX, toY - fromY), so the figure moves rigidly.
    this.startPoint.moveTo(fromX, fromY, this.startPoint.posX + toX - fromX, this.startPoint.posY + toY - fromY);
    this.vertex.moveTo(fromX, fromY, this.vertex.posX + toX - fromX, this.vertex.posY + toY - fromY);
    this.endPoint.moveTo(fromX, fromY, this.endPoint.posX + toX - fromX, this.endPoint.posY + toY - fromY);
  }

  public void draw(Graphics graphics, boolean withHandles) {
    if (this.enabled) {
      double startDeg = this.startAngle * 180.0D / Math.PI;
      double sweepDeg = this.sweepAngle * 180.0D / Math.PI;
      int arcStart;
      // The rounding direction of the start depends on the sweep sign, and the extent absorbs the
      // rounding. For example, start 30.4° and sweep 45.3° give arcStart 30 and arcExtent
      // ceil(44.9) = 45.
      if (this.sweepAngle < 0.0D) {
        arcStart = (int)Math.ceil(startDeg);
      } else {
        arcStart = (int)Math.floor(startDeg);
      }
      double rounding = Math.abs(arcStart - startDeg);
      int arcExtent;
      if (this.sweepAngle < 0.0D) {
        arcExtent = (int)Math.floor(sweepDeg + rounding);
      } else {
        arcExtent = (int)Math.ceil(sweepDeg - rounding);
      }
      applyStrokeColor(graphics);
      // A sweep within 1e-8 of a quarter turn, in either direction, takes the square-mark branch;
      // every other sweep is drawn as arcs.
      if (Math.abs(Math.abs(this.sweepAngle) - 1.5707963267948966D) > 1.0E-8D) {
        // The low two bits of displayX give 0 to 3, so the loop draws 1 to 4 rings, spaced
        // lineWidth + 2 apart.
        int rings = this.displayX & 0x3;
        int spacing = this.lineWidth + 2;
        double radius = this.arcRadius - (this.lineWidth - 1);
        double diameter = 2.0D * radius;
        for (int ring = 0; ring <= rings; ring++) {
          // Case 3 falls through into case 2. Width 3 therefore adds arcs offset by ±2 and ±1
          // pixels, and width 2 only ±1; the base arc after the switch is drawn for every width.
          switch (this.lineWidth) {
          case 3:
            drawArc((int)Math.round(this.vertex.posX - radius + 2.0D - spacing * ring), (int)Math.round(this.vertex.posY - radius + 2.0D - spacing * ring), (int)(diameter - 4.0D + 2 * spacing * ring), (int)(diameter - 4.0D + 2 * spacing * ring), arcStart, arcExtent, graphics);

            drawArc((int)Math.round(this.vertex.posX - radius - 2.0D - spacing * ring), (int)Math.round(this.vertex.posY - radius - 2.0D - spacing * ring), (int)(diameter + 4.0D + 2 * spacing * ring), (int)(diameter + 4.0D + 2 * spacing * ring), arcStart, arcExtent, graphics);
          case 2:
            drawArc((int)Math.round(this.vertex.posX - radius + 1.0D - spacing * ring), (int)Math.round(this.vertex.posY - radius + 1.0D - spacing * ring), (int)(diameter - 2.0D + 2 * spacing * ring), (int)(diameter - 2.0D + 2 * spacing * ring), arcStart, arcExtent, graphics);

            drawArc((int)Math.round(this.vertex.posX - radius - 1.0D - spacing * ring), (int)Math.round(this.vertex.posY - radius - 1.0D - spacing * ring), (int)(diameter + 2.0D + 2 * spacing * ring), (int)(diameter + 2.0D + 2 * spacing * ring), arcStart, arcExtent, graphics);
            break;
          default:
            break;
          }

          drawArc((int)Math.round(this.vertex.posX - radius - spacing * ring), (int)Math.round(this.vertex.posY - radius - spacing * ring), (int)(diameter + 2 * spacing * ring), (int)(diameter + 2 * spacing * ring), arcStart, arcExtent, graphics);
        }

        // tick mark across the middle of the arc
        if (this.displayX % 16 >= 8) {
          // Runs only when bit 3 of displayX is set. The tick length and its outward radial offset
          // of (displayX % 4) * 2 both grow with the ring count.
          int tickLen = this.displayX % 4 + 3 + this.lineWidth;
          // These give the direction of the arc's bisector; the y coordinate below uses -sin
          // because screen y grows downward.
          double sin = Math.sin(this.startAngle + this.sweepAngle / 2.0D);
          double cos = Math.cos(this.startAngle + this.sweepAngle / 2.0D);
          int midX = (int)Math.round(this.vertex.posX + (this.arcRadius + this.displayX % 4 * 2) * cos);

          int midY = (int)Math.round(this.vertex.posY - (this.arcRadius + this.displayX % 4 * 2) * sin);

          int tickDx = (int)Math.round(tickLen * sin);
          int tickDy = (int)Math.round(tickLen * cos);
          int baseX = midX + tickDx;
          int baseY = midY + tickDy;
          // Base minus (tickDx, tickDy) is the arc midpoint, so the segment runs tickLen either
          // side of it along the radial direction (cos, -sin).
          drawSegment(baseX - tickDx - tickDy, baseY - tickDy + tickDx, baseX - tickDx + tickDy, baseY - tickDy - tickDx, 1, true, graphics);
        }
      } else {
        // right angle: draw the square corner mark
        double angle = this.startAngle;
        double scaledSin = this.arcRadius * Math.sin(angle);
        double scaledCos = this.arcRadius * Math.cos(angle);
        // u lies along the start ray and v is perpendicular to it, both of length arcRadius; v's
        // sign is then flipped toward the end point.
        double ux = scaledCos; double uy = -scaledSin;
        double vx = scaledSin; double vy = scaledCos;
        Point2 probe = new Point2(this.vertex.posX + ux, this.vertex.posY + uy);
        Ray ray = new Ray(this.vertex, probe);
        if (!ray.containsPoint(this.startPoint.posX, this.startPoint.posY)) ux = -ux;
        probe.posX = (this.vertex.posX + vx);
        probe.posY = (this.vertex.posY + vy);
        if (!ray.containsPoint(this.endPoint.posX, this.endPoint.posY)) {
          vx = -vx; vy = -vy;
        }
        // These two sides close the square vertex, vertex+u, vertex+u+v, vertex+v, whose other two
        // sides lie on the arms.
        drawSegment(this.vertex.posX + ux, this.vertex.posY + uy, this.vertex.posX + ux + vx, this.vertex.posY + uy + vy, this.lineWidth, true, graphics);

        drawSegment(this.vertex.posX + vx, this.vertex.posY + vy, this.vertex.posX + ux + vx, this.vertex.posY + uy + vy, this.lineWidth, true, graphics);
      }
    }
  }

  private void applyStrokeColor(Graphics graphics) {
    graphics.setColor(this.strokeColor);
  }

  /**
   * True when (x, y) lies within tolerance of the arc's circle and its direction from the vertex
   * falls inside the sweep.
   */
  public boolean isNear(int x, int y, double tolerance) {
    boolean inside = false;
    double dist = this.vertex.distanceTo(x, y);
    double angle = this.vertex.angleTo(x, y, this.startPoint.posX, this.startPoint.posY);

    // For a positive sweep the angle must be below it. For a negative sweep, angle - 2π must
    // exceed it: sweep -0.5 accepts angles above 2π - 0.5.
    if (this.sweepAngle > 0.0D) {
      if (angle < this.sweepAngle) inside = true; 
    }
    else if (angle - 6.283185307179586D > this.sweepAngle) inside = true;

    return (dist <= this.arcRadius + tolerance) && (dist >= this.arcRadius - tolerance) && (inside);
  }

  public void update()
  {
    // Recomputes the arc only when both arms have length and all three points are enabled;
    // otherwise the cached arc is left stale and the measure is disabled.
    if ((this.startPoint.distanceTo(this.vertex.posX, this.vertex.posY) > TOLERANCE) && (this.endPoint.distanceTo(this.vertex.posX, this.vertex.posY) > TOLERANCE) && (this.startPoint.enabled) && (this.vertex.enabled) && (this.endPoint.enabled)) {
      this.enabled = true;
      computeArc();
    } else {
      this.enabled = false;
    }
  }
}
