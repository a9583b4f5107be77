/*
 * Animates one mobile object of the applet's figure along a guide running from a start point to an
 * end point, and draws that guide. The constructor fixes the guide's offset, the list of objects
 * to refresh and, for a polygon or conic target, a reference chord near the start. Before
 * computeVelocity, advance drags the mobile from the start point away from the end for the first
 * TIME_SCALE frames. After computeVelocity sets running, each advance call steps a single value by
 * speed and bounces or wraps it by case; that value is a radius, a label value, a line angle or a
 * point's value on its parent. reset restores the start state, and updatePosition, after
 * computeHeading has stored a reference heading, keeps the guide attached to the mobile and turned
 * with its path while dragging is locked.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

class MobileAnimation {
// animation of a mobile object

    DrawableObject mobile;
    CabriJava applet;

    /**
     * Tail of the guide; updatePosition rewrites its coordinates when the mobile is a free point
     * or the start point is attached.
     */
    Point2 startPoint = null;
    /**
     * Head of the guide, kept at startPoint plus (offsetX, offsetY) by updatePosition before it is
     * rotated.
     */
    Point2 endPoint = null;

    /**
     * Guide vector from start to end; set once in the constructor and afterwards only at the end
     * of updatePosition, after the rotation.
     */
    double offsetX = 0, offsetY = 0;

    /**
     * Reference chord for a HullPolygon or Conic target: the edge or the sample pair nearest the
     * start point. It stays null for other targets, and computeHeading reads its start only for
     * these two kinds.
     */
    Line segment = null;
    /**
     * The object whose path the guide follows: the parent of an attached point, otherwise the
     * mobile itself.
     */
    DrawableObject target = null;

    /**
     * Set by computeVelocity; it chooses between the drag phase and the stepping phase in advance
     * and in reset.
     */
    boolean running = false;
    /**
     * angle holds the animated value in whatever unit the case uses: a radius, a label value, a
     * line angle in radians, or the point's value on its parent. startAngle keeps the value taken
     * in computeVelocity so that reset and frame 0 can restore it.
     */
    double startAngle = 0, angle = 0;
    /**
     * speed is added once per call, times direction, and flips sign on bounces; baseSpeed keeps
     * the original sign and size.
     */
    double baseSpeed = 0, speed = 0;

    // sample indices and distance travelled along a sampled curve
    int startIndex, endIndex;
    /**
     * When moving forward, distance is measured from the startIndex sample; when moving backward,
     * from the endIndex sample.
     */
    double distance;

    /**
     * Objects passed to every refreshDependents call this animation makes.
     */
    Vector elements = null;

    /**
     * Angle of the guide relative to its path, as set by computeHeading; updatePosition rotates
     * the guide by the change from this value.
     */
    double heading = 0;
    /**
     * Pixels of projected guide length per step, so a projection of 120 pixels rounds to 2 steps.
     */
    final static int STEP_SCALE = 50;
    /**
     * Number of frames in the drag phase of advance and reset.
     */
    final static int TIME_SCALE = 50;
    final static double TIME_UNIT = 0.02;
    final static int SUBSTEPS = 10;        // for dotted animation path
    /**
     * Passed as the search step to edgeIndexNear and snapTo.
     */
    final static int SEARCH_STEP = 5;

    final static int SAMPLE_STEP = 5;

    /**
     * The guide offset is taken once from start and end here. The target and, for polygon and
     * conic targets, the reference chord are also resolved here, so computeHeading can run right
     * after construction.
     */
    public MobileAnimation(DrawableObject mobile, Point2 start, Point2 end, Vector elements,
                           CabriJava applet) {
        this.mobile = mobile;
        startPoint = start;
        endPoint = end;

        offsetX = endPoint.posX - startPoint.posX;
        offsetY = endPoint.posY - startPoint.posY;

        this.applet = applet;

        // Without a given list, every object reachable from the mobile's index in applet.elements
        // is collected and sorted before use.
        if (elements == null) {
            // elements list to be updated during animation
            this.elements = new Vector();
            // The mobile's position in applet.elements is passed boxed as an Integer, and the
            // collected list is sorted before it is used for refreshes.
            applet.collectReachable(Integer.valueOf(
                    Integer.toString(applet.elements.indexOf(mobile))),
                    this.elements);
            applet.sortIndices(this.elements);
        } else {
            // A list that is passed in is used as given, without sorting.
            this.elements = elements;
        }

        // check for special cases
        if (mobile instanceof Point2 && ((Point2) mobile).attached) {
            // An attached point moves along its parent, so the parent's path is the one the guide
            // follows.
            target = ((Point2) mobile).parent;
        } else {
            target = mobile;
        }

        if (target instanceof HullPolygon) {
            HullPolygon polygon = (HullPolygon) target;
            // The modulo makes the last edge end at points[0], which closes the polygon.
            int segNum = polygon.edgeIndexNear(start.posX, start.posY, SEARCH_STEP);
            segment = new Line(polygon.points[segNum],
                            polygon.points[(segNum + 1) % polygon.points.length]
                    );
        } else if (target instanceof Conic) {
            Conic conic = (Conic) target;
            // firstIdx and secondIdx are read right after snapTo, so the call must come before the
            // chord is built.
            conic.snapTo((int) start.posX, (int) start.posY, SEARCH_STEP);
            segment = new Line(new Point2(conic.sx[conic.firstIdx], conic.sy[conic.firstIdx]),
                            new Point2(conic.sx[conic.secondIdx], conic.sy[conic.secondIdx])
                    );
        }
    }

    /**
     * Prepares the stepping phase: it increments applet.pendingSpringCount, sets running, and
     * derives the starting value and the per-call step from the mobile's kind and from the guide.
     * In the point cases the guide is projected onto the path and rounded to whole STEP_SCALE
     * steps, and a zero result is forced to -1 or 1 by its sign so the point still moves. The
     * chosen value and step become both the start values and the current values.
     */
    public void computeVelocity() {
        applet.pendingSpringCount++;
        running = true;
        // For a MeasureLabel the step starts at 1 and is then scaled by the guide.
        double stepAngle = 0, stepLength = 1;

        // Guide ends: f is the start point, t the end point.
        double fx = startPoint.posX, tx = endPoint.posX, fy = startPoint.posY, ty = endPoint.posY;

        // attached point: step along its parent object
        if (mobile instanceof Point2) {
            Point2 point = (Point2) mobile;
            // The point's current value on its parent is the starting value in every point case.
            stepAngle = point.getValue();
            if (point.parent instanceof Line || point.parent instanceof CoordinateSystem) {
                Line seg = null;
                if (point.parent instanceof CoordinateSystem) {
                    // For a coordinate system, the point's index selects the axis it lies on.
                    seg = ((CoordinateSystem) point.parent).axes[point.index];
                } else {
                    seg = (Line) point.parent;
                }

                double mobileAngle = point.angleTo(tx, ty, seg.end.posX, seg.end.posY);
                // projected distance to the destination, in steps
                double destLength = -point.distanceTo(tx, ty) * Math.cos(mobileAngle);
                // Example: a projection of 120 pixels gives round(2.4) = 2 steps; a projection of
                // 10 pixels gives 0, which becomes 1 below.
                int pathLength = (int) Math.round(destLength / STEP_SCALE);
                if (pathLength == 0) {
                    pathLength = destLength < 0 ? -1 : 1;
                }

                // On a DirectedLine or an axis the step count is used directly. On other lines it
                // is divided by the line's length, so on a 200 pixel segment 2 steps become 0.01
                // per call, which matches the 0..1 range that Segment bounces use in advance.
                if (point.parent instanceof DirectedLine || point.parent instanceof CoordinateSystem) {
                    stepLength = pathLength;
                } else {
                    stepLength = pathLength /
                            seg.start.distanceTo(seg.end.posX, seg.end.posY);
                }

                // reverse when the line start lies on the other side
                Ray ray = new Ray(seg.end, point);
                if (!ray.containsPoint(seg.start.posX, seg.start.posY)) {
                    stepLength = -stepLength;
                }
            } else if (point.parent instanceof CircleFigure) {
                CircleFigure circle = (CircleFigure) point.parent;
                // angle between the destination and the center
                double mobileAngle = point.angleTo(tx, ty,
                        circle.center.posX, circle.center.posY) - Math.PI / 2;
                // projected distance to the destination, in steps
                double destLength = point.distanceTo(tx, ty) * Math.cos(mobileAngle);
                // The same rounding to whole steps with a forced minimum of one step is applied on
                // circles.
                int pathLength = (int) Math.round(destLength / STEP_SCALE);
                if (pathLength == 0) {
                    pathLength = destLength < 0 ? -1 : 1;
                }
                // fraction of a turn per unit time
                stepLength = pathLength / 628.3185307179587;
            } else if (point.parent instanceof Arc) {
                Arc arc = (Arc) point.parent;
                // This is the same projection as on a circle, but negated; the arc's sweep then
                // sets the final sign.
                double mobileAngle = point.angleTo(tx, ty,
                        arc.center.posX, arc.center.posY) - Math.PI / 2;
                // projected distance to the destination, in steps
                double destLength = -point.distanceTo(tx, ty) * Math.cos(mobileAngle);
                // The value runs the way of the sweep: with a positive sweep it turns as on a
                // circle, so the sign is the circle's.
                if (arc.sweepAngle > 0) {
                    destLength = -destLength;
                }
                int pathLength = (int) Math.round(destLength / STEP_SCALE);
                if (pathLength == 0) {
                    pathLength = destLength < 0 ? -1 : 1;
                }
                // An arc's step uses the same divisor as a circle's.
                stepLength = pathLength / 628.3185307179587;
            } else if (point.parent instanceof HullPolygon) {
                HullPolygon polygon = (HullPolygon) point.parent;
                // The value packs the edge index times 1024 together with the position on that
                // edge, so 2048.3 means edge 2 at 0.3 of its length. The step is scaled to the
                // edge the point is on now.
                int segNum = (int) stepAngle >> 10;
                // The edge runs from points[segNum] to the next point, wrapping after the last
                // one.
                Line seg = new Segment(polygon.points[segNum],
                        polygon.points[(segNum + 1) % polygon.points.length]
                );
                double mobileAngle = point.angleTo(tx, ty, seg.end.posX, seg.end.posY);
                // projected distance to the destination, in steps
                double destLength = -point.distanceTo(tx, ty) * Math.cos(mobileAngle);
                int pathLength = (int) Math.round(destLength / STEP_SCALE);
                if (pathLength == 0) {
                    pathLength = destLength < 0 ? -1 : 1;
                }

                // The step is a fraction of the current edge's length, matching the 0..1 position
                // kept in the low part of the value.
                stepLength = pathLength / seg.start.distanceTo(seg.end.posX, seg.end.posY);
            } else if (point.parent instanceof Locus) {
                Locus locus = (Locus) point.parent;
                // The value is packed the same way as for a polygon, but over the locus samples.
                int segNum = (int) stepAngle >> 10;
                // The modulo by filledCount joins the last filled sample to the first.
                Line seg = new Segment(new Point2(locus.xs[segNum], locus.ys[segNum]),
                        new Point2(locus.xs[(segNum + 1) % locus.filledCount],
                                locus.ys[(segNum + 1) % locus.filledCount])
                );
                double mobileAngle = point.angleTo(tx, ty, seg.end.posX, seg.end.posY);
                // projected distance to the destination, in steps
                double destLength = -point.distanceTo(tx, ty) * Math.cos(mobileAngle);
                int pathLength = (int) Math.round(destLength / STEP_SCALE);
                if (pathLength == 0) {
                    pathLength = destLength < 0 ? -1 : 1;
                }

                stepLength = pathLength / seg.start.distanceTo(seg.end.posX, seg.end.posY);
            } else if (point.parent instanceof Conic) {
                Conic conic = (Conic) point.parent;
                // Snapping sets the sample interval near the point; the chord runs from the point
                // itself to the second sample of that interval.
                conic.snapTo((int) point.posX, (int) point.posY, SEARCH_STEP);
                Line seg = new Segment(new Point2(point.posX, point.posY),
                        new Point2(conic.sx[conic.secondIdx], conic.sy[conic.secondIdx])
                );

                double mobileAngle = point.angleTo(tx, ty, seg.end.posX, seg.end.posY);

                // projected distance to the destination, in steps
                double destLength = -point.distanceTo(tx, ty) * Math.cos(mobileAngle);
                int pathLength = (int) Math.round(destLength / STEP_SCALE);
                if (pathLength == 0) {
                    pathLength = destLength < 0 ? -1 : 1;
                }

                // On a conic the step stays in the tracer's distance units along the samples
                // rather than being a fraction.
                stepLength = pathLength;
                // The interval found by snapTo becomes the starting interval for advance.
                startIndex = conic.firstIdx;
                endIndex = conic.secondIdx;
                // Forward motion measures distance from the first sample and backward motion from
                // the second, which matches how advance interpolates.
                if (stepLength > 0) {
                    distance = conic.tracer.distance(conic.sx[startIndex], conic.sy[startIndex],
                            point.posX, point.posY);
                } else {
                    distance = conic.tracer.distance(conic.sx[endIndex], conic.sy[endIndex],
                            point.posX, point.posY);
                }
            }
        } else if (mobile instanceof CircleFigure) {
            CircleFigure circle = (CircleFigure) mobile;
            // For a circle mobile, the radius is the animated value.
            stepAngle = circle.radius;

            Point2 guideStart = new Point2(fx, fy);
            double mobileAngle = guideStart.angleTo(tx, ty,
                    circle.center.posX, circle.center.posY) - Math.PI / 2;
            // The sine projects the guide across the direction to the center, and the result is
            // divided into STEP_SCALE pixel units.
            stepLength = -guideStart.distanceTo(tx, ty) * Math.sin(mobileAngle)
                    / STEP_SCALE;
        } else if (mobile instanceof MeasureLabel) {
            int decimals;
            // The label's value is animated, and decimals scales the step down to the label's
            // precision.
            stepAngle = ((MeasureLabel) mobile).value;
            decimals = ((MeasureLabel) mobile).decimals;

            // Vertical guide motion sets the step: beyond STEP_SCALE pixels the step is (ty - fy)
            // / 50, otherwise it is plus or minus 1 by direction. Example: ty - fy = -150 with 2
            // decimals gives -3, and then -0.03.
            if (Math.abs(ty - fy) > STEP_SCALE) {
                stepLength *= (ty - fy) / STEP_SCALE;
            } else {
                if (ty - fy < 0) {
                    stepLength = -stepLength;
                }
            }
            // Each decimal place divides the step by 10.
            while (decimals > 0) {
                stepLength /= 10;
                decimals--;
            }
        } else {
            // mobile line: take the angle of the line and
            // use the distance to the line as step length
            stepAngle = -Math.atan2(((Line) mobile).dy, ((Line) mobile).dx);
            Point2 guideStart = new Point2(fx, fy);
            double mobileAngle = guideStart.angleTo(tx, ty, ((Line) mobile).start.posX,
                    ((Line) mobile).start.posY) - Math.PI / 2;
            // This gives one degree, in radians, per STEP_SCALE pixels of projected guide length;
            // a 100 pixel projection turns the line about 0.035 radians per call.
            stepLength = guideStart.distanceTo(tx, ty) * Math.cos(mobileAngle)
                    / STEP_SCALE * Math.PI / 180.0;
        }

        // The start values are kept so that reset and the frame-zero check in advance can restore
        // them.
        startAngle = stepAngle;
        angle = stepAngle;

        baseSpeed = stepLength;
        speed = stepLength;
    }

    /**
     * Draws the guide in a fixed colour, shifted by the applet offset. A long guide is drawn as a
     * zigzag from the start point to the end point; a short one is drawn as a filled band.
     */
    public void draw(Graphics g) {
        // v is one fortieth of the offset. Each of the SUBSTEPS passes of the loop advances 4 v,
        // so the ten passes cover the whole offset; for example, offset (200, 0) gives 10 * 4 * 5
        // = 200.
        double vx = offsetX / 40.0;
        double vy = offsetY / 40.0;

        // u is perpendicular to the offset with length 5, which is the half-width of both the
        // zigzag and the band; offset (200, 0) gives u = (0, -5).
        double ux = offsetY * 5.0
                / Math.sqrt(offsetX * offsetX + offsetY * offsetY);
        double uy = -offsetX * 5.0
                / Math.sqrt(offsetX * offsetX + offsetY * offsetY);

        g.setColor(new Color(0xdd00dd));

        double px = startPoint.posX + applet.offsetX;
        double py = startPoint.posY + applet.offsetY;
        // The zigzag is used when |v| squared rounds to a nonzero value, which happens for offsets
        // of about 28.3 pixels or longer.
        if (Math.round(Math.abs(vx * vx + vy * vy)) != 0) {
            int i;
            int prevX = (int) px;
            int prevY = (int) py;
            int curX;
            int curY;
            for (i = 0; i < SUBSTEPS; i++) {
                // Each pass draws out to the +u side one v ahead, then across to the -u side three
                // v ahead, since px + u + v + 2(v - u) equals px - u + 3v.
                curX = (int) (px + ux + vx);
                curY = (int) (py + uy + vy);
                g.drawLine(prevX, prevY, curX, curY);
                prevX = curX;
                prevY = curY;
                curX = (int) (px + ux + vx + 2 * (vx - ux));
                curY = (int) (py + uy + vy + 2 * (vy - uy));
                g.drawLine(prevX, prevY, curX, curY);
                prevX = curX;
                prevY = curY;
                // The next pass's base is recomputed from the start point instead of being
                // accumulated.
                px = startPoint.posX + applet.offsetX + (i + 1) * 4 * vx;
                py = startPoint.posY + applet.offsetY + (i + 1) * 4 * vy;
            }
            // (px,py) now refer to the final point in the path
            g.drawLine(prevX, prevY, (int) px, (int) py);
        } else {
            // For a short guide, a filled quadrilateral 10 pixels wide spans from the start to the
            // end across the offset.
            int[] xPoints = new int[4];
            int[] yPoints = new int[4];
            xPoints[0] = (int) (px + ux);
            yPoints[0] = (int) (py + uy);
            xPoints[1] = (int) (px - ux);
            yPoints[1] = (int) (py - uy);
            xPoints[2] = (int) (px + offsetX - ux);
            yPoints[2] = (int) (py + offsetY - uy);
            xPoints[3] = (int) (px + offsetX + ux);
            yPoints[3] = (int) (py + offsetY + uy);
            g.fillPolygon(xPoints, yPoints, 4);
        }
    }

    /**
     * Moves the mobile by one frame in the given direction, 1 forward or -1 backward, in either
     * the drag phase or the stepping phase, and then re-attaches the guide.
     */
    public void advance(int direction) {
        double fx = startPoint.posX, tx = endPoint.posX, fy = startPoint.posY, ty = endPoint.posY;
        int nx = 0, ny = 0;
        // Without computeVelocity (not running), during the first TIME_SCALE frames the mobile is
        // dragged as by the mouse; the guide stays.
        // TIME_UNIT * TIME_SCALE is 1, so the parameter runs 0..1 from the start point toward the
        // start point mirrored away from the end.
        if (!running && applet.frameCount <= TIME_SCALE) {
            double p1 = 0, p2 = 0;

            // Forward motion goes from the previous frame's parameter to this frame's; backward
            // motion goes from this frame's parameter to the one before it.
            if (direction == 1) {
                p1 = (applet.frameCount - direction) * TIME_UNIT;
                p2 = applet.frameCount * TIME_UNIT;
            } else {
                p1 = applet.frameCount * TIME_UNIT;
                p2 = (applet.frameCount + direction) * TIME_UNIT;
            }
            // (fx2, fy2) is the end point mirrored through the start point. Example: with start
            // (100,100), end (150,100) and frame 10 forward, p1 = 0.18 and p2 = 0.2, so x1 = 91
            // and x2 = 90.
            int fx2 = (int) (2 * fx - tx), fy2 = (int) (2 * fy - ty);
            int x1 = (int) (fx * (1 - p1) + p1 * fx2), y1 = (int) (fy * (1 - p1) + p1 * fy2);
            int x2 = (int) (fx * (1 - p2) + p2 * fx2), y2 = (int) (fy * (1 - p2) + p2 * fy2);
            // Both positions are shifted by the applet offset before the refresh.
            if (mobile.enabled) {
                applet.refreshDependents(mobile, x1 + applet.offsetX, y1 + applet.offsetY,
                        x2 + applet.offsetX, y2 + applet.offsetY, elements);
            }
        } else if (running) {
            // The label's value changes by direction times speed and also becomes angle; the label
            // is updated before its dependents are refreshed.
            if (mobile instanceof MeasureLabel) {
                ((MeasureLabel) mobile).value += direction * speed;
                angle = ((MeasureLabel) mobile).value;
                mobile.update();
                if (mobile.enabled) applet.refreshDependents(mobile, elements);
            } else if (mobile instanceof CircleFigure && !(mobile instanceof RotationFigure)) {
                // The radius bounces: with a positive base speed it stays between startAngle and
                // 8/3 of it, and with a negative one between 3/8 of it and startAngle. The check
                // runs before the step, so the radius can pass a bound by one step before it
                // turns; for example, a radius of 30 with speed 2 grows past 80, then shrinks back
                // below 30.
                if (baseSpeed > 0 && angle > startAngle * 8.0 / 3.0 ||
                        baseSpeed < 0 && angle < startAngle * 3.0 / 8 ||
                        baseSpeed > 0 && angle < startAngle ||
                        baseSpeed < 0 && angle > startAngle
                ) {
                    speed = -speed;
                }
                angle += direction * speed;
                // The old rim point, on the horizontal line through the center, and the new rim
                // point after the radius change are the from and to positions given to translate.
                nx = (int) (((CircleFigure) mobile).center.posX + ((CircleFigure) mobile).radius);
                ny = (int) ((CircleFigure) mobile).center.posY;
                ((CircleFigure) mobile).radius = angle;
                double ox = ((CircleFigure) mobile).center.posX + ((CircleFigure) mobile).radius;
                double oy = ny;
                if (mobile.enabled) {
                    mobile.translate(nx, ny, ox, oy);
                    applet.refreshDependents(mobile, elements);
                }
            } else if (mobile instanceof DirectedLine) {
                // The angle is kept within -π/2..π/2 so that tan stays finite. Crossing a bound
                // shifts the angle by π, which leaves tan unchanged, and negates dx to carry the
                // half-turn instead.
                angle += direction * speed;
                if (angle > Math.PI / 2) {
                    angle -= Math.PI;
                    ((Line) mobile).dx = -((Line) mobile).dx;
                } else if (angle < -Math.PI / 2) {
                    angle += Math.PI;
                    ((Line) mobile).dx = -((Line) mobile).dx;
                }
                ((Line) mobile).dy = -Math.tan(angle) * ((Line) mobile).dx;

                // The old end and the new point at start + (dx, dy) are given to moveTo.
                nx = (int) ((Line) mobile).end.posX;
                ny = (int) ((Line) mobile).end.posY;
                double ox = ((Line) mobile).start.posX + ((Line) mobile).dx;
                double oy = ((Line) mobile).start.posY + ((Line) mobile).dy;
                if (mobile.enabled) {
                    // moveTo turns the line toward (ox,oy); translate would shift it.
                    mobile.moveTo(nx, ny, ox, oy);
                    applet.refreshDependents(mobile, elements);
                }
            } else if (mobile instanceof Point2) {
                Point2 point = (Point2) mobile;
                DrawableObject graph = point.parent;
                // Each branch below computes the point's new value into target, which is then set
                // on the point at the end of the method.
                double target = point.getValue();
                if (graph instanceof Line || graph instanceof CoordinateSystem) {
                    Line seg = null;
                    if (graph instanceof CoordinateSystem) {
                        graph = ((CoordinateSystem) graph).axes[point.index];
                    }
                    seg = (Line) graph;
                    target += direction * speed;
                    if (point.enabled && seg.enabled) {
                        // method which handles clipping
                        point.setValue(target);
                        // Placing the point here lets the clipping below read its new position;
                        // the value left after any bounce or clip is set and placed again at the
                        // end of the method.
                        seg.placeAlong(point);
                        if (graph instanceof Segment) {
                            // Segments bounce at their ends and reverse speed, so 1.2 becomes 0.8
                            // and -0.1 becomes 0.1.
                            if (target < 0 || target > 1) {
                                if (target < 0) {
                                    target = -target;
                                } else {
                                    target = 2 - target;
                                }
                                speed = -speed;
                            }
                        } else {
                            // For other lines, the ends are pushed apart along (dx, dy) by
                            // extendDist, with a Ray or DrawableRay keeping its start, and the
                            // result is clipped to the applet's area to find the visible ends.
                            double sx = ((Line) graph).start.posX;
                            double sy = ((Line) graph).start.posY;
                            double ex = ((Line) graph).end.posX;
                            double ey = ((Line) graph).end.posY;
                            double extendDist = Integer.MAX_VALUE;
                            double dx = (sx - ex), dy = (sy - ey);
                            if (Math.abs(dx) <= 0.01 || Math.abs(dy) <= 0.01) {
                                // case 1 - horizontal or vertical line
                                extendDist = Integer.MAX_VALUE;
                            } else {
                                // case 2 - translate by enough to cover bounds
                                double x1 = (extendDist - sx) / Math.abs(dx);
                                double x2 = (extendDist - sy) / Math.abs(dy);
                                double y1 = (extendDist - ex) / Math.abs(dx);
                                double y2 = (extendDist - ey) / Math.abs(dy);
                                double xdist = Math.min(x1, x2);
                                double ydist = Math.min(y1, y2);
                                extendDist = Math.min(xdist, ydist);
                            }
                            if (!(graph instanceof Ray) &&
                                    !(graph instanceof DrawableRay)) {
                                sx += extendDist * dx;
                                sy += extendDist * dy;
                            }
                            ex -= extendDist * dx;
                            ey -= extendDist * dy;
                            // After clipSegment, the clip result is read from the matrix fields,
                            // and the applet offset is removed to get figure coordinates.
                            Matrix2x2 clip = new Matrix2x2(sx, sy, ex, ey
                            );
                            point.clipSegment(clip, new Rectangle(0, 0, applet.appletSize.width,
                                    applet.appletSize.height));
                            double cx1, cx2, cy1, cy2, clipx1, clipx2, clipy1, clipy2;
                            cx1 = clip.topLeft - applet.offsetX;
                            cx2 = clip.bottomLeft - applet.offsetX;
                            cy1 = clip.topRight - applet.offsetY;
                            cy2 = clip.bottomRight - applet.offsetY;
                            // The ordered bounds form the box that the point must lie in to stay
                            // visible.
                            if (cx1 > cx2) {
                                clipx1 = cx2;
                                clipx2 = cx1;
                            } else {
                                clipx1 = cx1;
                                clipx2 = cx2;
                            }
                            if (cy1 > cy2) {
                                clipy1 = cy2;
                                clipy2 = cy1;
                            } else {
                                clipy1 = cy1;
                                clipy2 = cy2;
                            }
                            // test if the point is completely clipped
                            if (point.posX - clipx1 < 0 ||
                                    point.posY - clipy1 < 0 ||
                                    clipx2 - point.posX < 0 ||
                                    clipy2 - point.posY < 0) {
                                // and move to the end
                                if (point.distanceTo(cx1, cy1) < point.distanceTo(cx2, cy2)) {
                                    // Of the two clipped ends, the one farther from the point's
                                    // current position is chosen.
                                    point.posX = cx2;
                                    point.posY = cy2;
                                } else {
                                    point.posX = cx1;
                                    point.posY = cy1;
                                }
                                // calculate new relative position
                                target = point.distanceTo(((Line) graph).start.posX,
                                        ((Line) graph).start.posY);
                                // The value is made negative when the point lies behind start as
                                // seen along start to end.
                                if (!new Ray(((Line) graph).start,
                                        ((Line) graph).end).containsPoint(point.posX, point.posY)) {
                                    target = -target;
                                }
                                if (!(graph instanceof DirectedLine)
                                        &&
                                        !(graph instanceof DrawableRay)
                                ) {
                                    // The value becomes a fraction of the line's length, except on
                                    // a DirectedLine or DrawableRay, where it stays a distance.
                                    target /= ((Line) graph).start.distanceTo(
                                            ((Line) graph).end.posX,
                                            ((Line) graph).end.posY);
                                }
                            }
                        }
                    }
                } else if (point.parent instanceof CircleFigure) {
                    // On a circle the value wraps above 1 by subtracting 1.
                    target += direction * speed;
                    if (target > 1) {
                        target -= 1;
                    }
                } else if (point.parent instanceof Arc) {
                    // On an arc the value bounces inside 0..1 in the same way as on a segment,
                    // reversing speed at each end.
                    target += direction * speed;
                    if (target < 0) {
                        target = -target;
                        speed = -speed;
                    } else if (target > 1) {
                        target = 2 - target;
                        speed = -speed;
                    }
                } else if (point.parent instanceof HullPolygon ||
                        point.parent instanceof Locus) {
                    int len;
                    if (point.parent instanceof HullPolygon) {
                        len = ((HullPolygon) point.parent).points.length;
                    } else {
                        len = ((Locus) point.parent).filledCount;
                    }
                    // edge index in the high bits, position on the edge in the rest
                    int seg = (int) target >> 10;
                    // Example: target 2048.3 gives edge 2 at 0.3; a step of 0.9 makes 1.2, which
                    // carries over to edge 3 at 0.2, or to edge 0 when len is 3.
                    double mag = target - (seg << 10);
                    mag = mag + direction * speed;
                    if (mag < 0) {
                        // The loops handle steps longer than one edge, and the edge index wraps
                        // within 0..len-1 in both directions.
                        do {
                            mag += 1;
                            seg--;
                            if (seg < 0) {
                                seg = len - 1;
                            }
                        } while (mag < 0);
                    } else if (mag > 1) {
                        do {
                            mag -= 1;
                            seg++;
                            if (seg == len) {
                                seg = 0;
                            }
                        } while (mag > 1);
                    }
                    target = mag + (seg << 10);
                } else if (point.parent instanceof Conic) {
                    Conic conic = (Conic) point.parent;

                    // distance only grows, by the size of speed; the sign of speed picks the
                    // direction through the samples.
                    distance += Math.abs(speed);
                    double D = conic.tracer.distance(conic.sx[startIndex], conic.sy[startIndex],
                            conic.sx[endIndex], conic.sy[endIndex]);

                    // Each whole interval passed moves both indices one sample along, with wrap,
                    // and D is recomputed for the new interval before the next check.
                    while (distance > D) {
                        distance -= D;
                        if (speed > 0) {
                            startIndex = (startIndex + 1) % conic.paramCount;
                            endIndex = (endIndex + 1) % conic.paramCount;
                            // For an ellipse (type 8) no samples are skipped. For all others,
                            // an interval that ends on a skipped sample is jumped over.
                            if (conic.geometry.type != CurveTracer.KIND_ELLIPSE) {
                                if (conic.skip[endIndex]) {
                                    //skip past non-rendered section
                                    endIndex = (endIndex + 1) % conic.paramCount;
                                    startIndex = (endIndex + conic.paramCount - 1) % conic.paramCount;
                                }
                            }
                        } else {
                            // Backward motion decrements both indices, wrapping from 0 to
                            // paramCount - 1.
                            startIndex--;
                            if (startIndex < 0) {
                                startIndex = conic.paramCount - 1;
                            }
                            endIndex--;
                            if (endIndex < 0) {
                                endIndex = conic.paramCount - 1;
                            }
                            if (conic.geometry.type != CurveTracer.KIND_ELLIPSE) {
                                if (conic.skip[endIndex]) {
                                    //skip past non-rendered section
                                    endIndex--;
                                    if (endIndex < 0) {
                                        endIndex = conic.paramCount - 1;
                                    }
                                    startIndex = (endIndex + conic.paramCount - 1) % conic.paramCount;
                                }
                            }
                        }
                        D = conic.tracer.distance(conic.sx[startIndex], conic.sy[startIndex],
                                conic.sx[endIndex], conic.sy[endIndex]);
                    }
                    // The position is interpolated within the current interval, forward from
                    // startIndex or backward from endIndex. It is then projected onto the conic,
                    // and the point's resulting value is read back.
                    double px, py;
                    if (speed > 0) {
                        px = conic.sx[startIndex] +
                                (conic.sx[endIndex] - conic.sx[startIndex]) * distance / D;
                        py = conic.sy[startIndex] +
                                (conic.sy[endIndex] - conic.sy[startIndex]) * distance / D;
                    } else {
                        px = conic.sx[endIndex] -
                                (conic.sx[endIndex] - conic.sx[startIndex]) * distance / D;
                        py = conic.sy[endIndex] -
                                (conic.sy[endIndex] - conic.sy[startIndex]) * distance / D;
                    }
                    conic.projectTo(px, py, point);

                    target = point.getValue();
                }
                // angle tracks the point's latest value so that the stepping continues from it on
                // the next call.
                angle = target;
                if (point.enabled && graph.enabled) {
                    point.setValue(target);
                    // Dependents are refreshed only when placeAlong reports that the point was
                    // placed.
                    if (graph.placeAlong(point)) {
                        // Only the mobile's own elements list is refreshed.
                        applet.refreshDependents(mobile, elements);
                    }
                }
            }
        }
        // Whenever frameCount is 0, the value and speed go back to their start values, which
        // undoes any sign flips from bounces.
        if (applet.frameCount == 0) {
            angle = startAngle;
            speed = baseSpeed;
        }
        // The guide is re-attached after every frame.
        updatePosition();
    }

    /**
     * Sets heading with the same formulas that updatePosition uses for its angle, so while the
     * figure is unchanged the difference angle - heading there is zero.
     */
    public void computeHeading() {
        // heading of the guide relative to the path of the target

        if (target instanceof Line) {
            // The heading is the raw angle at the line's start between the guide direction and the
            // line's end.
            heading = ((Line) target).start.rawAngle(
                    ((Line) target).start.posX + offsetX,
                    ((Line) target).start.posY + offsetY,
                    ((Line) target).end.posX,
                    ((Line) target).end.posY
            );
        } else if (target instanceof CircleFigure) {
            // For a circle, the heading is the angle at the center plus a quarter turn.
            heading = startPoint.angleAt(endPoint, ((CircleFigure) target).center) + Math.PI / 2;
        } else if (target instanceof Arc) {
            heading = startPoint.angleAt(endPoint, ((Arc) target).center) + Math.PI / 2;
        } else if (target instanceof HullPolygon || target instanceof Conic) {
            // For polygon and conic targets, the chord set by the constructor supplies the
            // reference point.
            heading = startPoint.angleAt(endPoint, segment.start);
        }
    }

    /**
     * Returns the mobile to its start state. It either drags the mobile back to the start point or
     * restores the start value and speed, and then re-attaches the guide.
     */
    public void reset() {

        // (x1, y1) is the end point mirrored through the start point, which is where a full drag
        // phase ends.
        int x1 = (int) (2 * startPoint.posX - endPoint.posX),
                y1 = (int) (2 * startPoint.posY - endPoint.posY);
        if (applet.frameCount < TIME_SCALE) {
            // Where advance has left the mobile after frameCount frames. With start (100,100), end
            // (150,100) and frame 10, x1 = 50 + 40 = 90.
            x1 += (endPoint.posX - startPoint.posX) * (TIME_SCALE - applet.frameCount)
                    / TIME_SCALE;
            y1 += (endPoint.posY - startPoint.posY) * (TIME_SCALE - applet.frameCount)
                    / TIME_SCALE;
        }

        // When not running, the mobile is dragged from where the drag phase left it back to the
        // start point.
        if (!running) {
            applet.refreshDependents(mobile, x1 + applet.offsetX, y1 + applet.offsetY,
                    (int) (startPoint.posX + applet.offsetX), (int) (startPoint.posY + applet.offsetY),
                    elements);
        } else {
            // The bounce-free start speed and the start value are restored before the value is
            // reapplied.
            speed = baseSpeed;
            angle = startAngle;

            if (mobile instanceof MeasureLabel) {
                ((MeasureLabel) mobile).value = startAngle;
                ((MeasureLabel) mobile).update();
                applet.refreshDependents(mobile, elements);
            } else if (mobile instanceof CircleFigure && !(mobile instanceof RotationFigure)) {
                // This is the same translate as in advance, now toward the start radius.
                int nx = (int) (((CircleFigure) mobile).center.posX + ((CircleFigure) mobile).radius);
                int ny = (int) ((CircleFigure) mobile).center.posY;
                ((CircleFigure) mobile).radius = angle;
                double ox = ((CircleFigure) mobile).center.posX + ((CircleFigure) mobile).radius;
                double oy = ny;
                mobile.translate(nx, ny, ox, oy);
                applet.refreshDependents(mobile, elements);
            } else if (mobile instanceof DirectedLine) {
                ((Line) mobile).dy = -Math.tan(angle) * ((Line) mobile).dx;
                // The rise dy is rebuilt from the start angle, and the line is turned toward the
                // resulting point.
                int nx = (int) ((Line) mobile).end.posX;
                int ny = (int) ((Line) mobile).end.posY;
                double ox = ((Line) mobile).start.posX + ((Line) mobile).dx;
                double oy = ((Line) mobile).start.posY + ((Line) mobile).dy;
                mobile.moveTo(nx, ny, ox, oy);
                applet.refreshDependents(mobile, elements);
            } else if (mobile instanceof Point2) {
                // The point gets its start value, is placed on its parent, and its dependents are
                // refreshed.
                DrawableObject graph = ((Point2) mobile).parent;
                ((Point2) mobile).setValue(angle);
                graph.placeAlong((Point2) mobile);
                applet.refreshDependents(mobile, elements);
            }
        }

        updatePosition();
    }

    /**
     * Keeps the guide attached to the mobile and turned with its path. It acts only when the
     * applet is not animating and dragging is locked.
     */
    public void updatePosition() {
        if (!applet.animating && applet.lockDrag) {
            double angle;
            // An attached start point is re-placed on its parent, or for a label it is put at the
            // label's offset below its height.
            if (startPoint.attached) {
                if (mobile instanceof MeasureLabel) {
                    startPoint.posX = ((MeasureLabel) mobile).offsetX;
                    startPoint.posY = ((MeasureLabel) mobile).height + ((MeasureLabel) mobile).offsetY;
                } else {
                    startPoint.parent.placeAlong(startPoint);
                }
            } else {
                if (mobile instanceof Point2) {
                    startPoint.posX = ((Point2) mobile).posX;
                    startPoint.posY = ((Point2) mobile).posY;
                }
            }
            // The end point first keeps the stored offset from the moved start.
            endPoint.posX = startPoint.posX + offsetX;
            endPoint.posY = startPoint.posY + offsetY;

            angle = 0;
            if (target instanceof Line) {
                angle = ((Line) target).start.rawAngle(
                        ((Line) target).start.posX + offsetX,
                        ((Line) target).start.posY + offsetY,
                        ((Line) target).end.posX,
                        ((Line) target).end.posY
                );
            } else if (target instanceof CircleFigure) {
                angle = startPoint.angleAt(endPoint, ((CircleFigure) target).center) + Math.PI / 2;
            } else if (target instanceof Arc) {
                angle = startPoint.angleAt(endPoint, ((Arc) target).center) + Math.PI / 2;
            } else if (target instanceof HullPolygon) {
                HullPolygon polygon = (HullPolygon) target;
                // The nearest edge is searched again, so the reference chord follows the start
                // point as it moves around the polygon.
                int segNum = polygon.edgeIndexNear(startPoint.posX, startPoint.posY, SEARCH_STEP);
                segment = new Line(polygon.points[segNum],
                                polygon.points[(segNum + 1) % polygon.points.length]
                        );
                angle = startPoint.angleAt(endPoint, segment.start);
            } else if (target instanceof Conic) {
                Conic conic = (Conic) target;
                // The conic is snapped again at the start point to refresh the chord before the
                // angle is taken.
                conic.snapTo((int) startPoint.posX, (int) startPoint.posY, SEARCH_STEP);
                segment = new Line(new Point2(conic.sx[conic.firstIdx], conic.sy[conic.firstIdx]),
                                new Point2(conic.sx[conic.secondIdx], conic.sy[conic.secondIdx])
                        );
                angle = startPoint.angleAt(endPoint, segment.start);
            }

            // endPoint is rotated around startPoint by angle - heading, passed as its cosine and
            // sine.
            endPoint.rotateAround(startPoint, Math.cos(angle - heading),
                    Math.sin(angle - heading));

            // The rotated offset is stored for the next call; heading itself is not changed here.
            offsetX = endPoint.posX - startPoint.posX;
            offsetY = endPoint.posY - startPoint.posY;
        }
    }
}
