import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Drives a mobile object along a guide arrow from startPoint to endPoint. The arrow's offset and
 * heading are kept so the guide can follow the target.
 */
class MobileAnimation {
// animation of a mobile object

    GeomObject mobile;
    CabriJava applet;

    GeoPoint startPoint = null;
    GeoPoint endPoint = null;

    double offsetX = 0, offsetY = 0;

    GeoLine segment = null;
    GeomObject target = null;

    boolean running = false;
    double startAngle = 0, angle = 0;
    double baseSpeed = 0, speed = 0;

    // sample indices and distance travelled along a sampled curve
    int startIndex, endIndex;
    double distance;

    Vector elements = null;

    double heading = 0;
    final static int STEP_SCALE = 50;
    final static int TIME_SCALE = 50;
    final static double TIME_UNIT = 0.02;
    final static int SUBSTEPS = 10;        // for dotted animation path
    final static int SEARCH_STEP = 5;

    final static int SAMPLE_STEP = 5;

    public MobileAnimation(GeomObject mobile, GeoPoint start, GeoPoint end, Vector elements,
                           CabriJava applet) {
        this.mobile = mobile;
        startPoint = start;
        endPoint = end;

        // The offset is the guide vector that draw and updatePosition keep.
        offsetX = endPoint.posX - startPoint.posX;
        offsetY = endPoint.posY - startPoint.posY;

        this.applet = applet;

        // Without a given list, every object reachable from the mobile's index in applet.objects
        // is collected and sorted before use.
        if (elements == null) {
            // elements list to be updated during animation
            this.elements = new Vector();
            applet.collectReachable(Integer.valueOf(
                    Integer.toString(applet.objects.indexOf(mobile))),
                    this.elements);
            applet.heapSort(this.elements);
        } else {
            this.elements = elements;
        }

        // check for special cases
        if (mobile instanceof GeoPoint && ((GeoPoint) mobile).attached) {
            // An attached point moves along its parent, so the parent is the object the guide
            // follows.
            target = ((GeoPoint) mobile).parent;
        } else {
            target = mobile;
        }

        if (target instanceof GeoPolygon) {
            GeoPolygon mapping = (GeoPolygon) target;
            int segNum = mapping.edgeIndexNear(start.posX, start.posY, SEARCH_STEP);
            // The modulo joins the last polygon point back to the first.
            segment = new GeoLine(mapping.points[segNum],
                            mapping.points[(segNum + 1) % mapping.points.length]
                    );
        } else if (target instanceof GeoCurve) {
            GeoCurve mapping = (GeoCurve) target;
            mapping.snapTo((int) start.posX, (int) start.posY, SEARCH_STEP);
            segment = new GeoLine(new GeoPoint(mapping.sx[mapping.firstIdx], mapping.sy[mapping.firstIdx]),
                            new GeoPoint(mapping.sx[mapping.secondIdx], mapping.sy[mapping.secondIdx])
                    );
        }
    }

    public void computeVelocity() {
        // Counts this animation as pending and switches advance and reset to running mode.
        applet.pendingSpringCount++;
        running = true;
        double stepAngle = 0, stepLength = 1;

        double fx = startPoint.posX, tx = endPoint.posX, fy = startPoint.posY, ty = endPoint.posY;

        // attached point: step along its parent object
        if (mobile instanceof GeoPoint) {
            GeoPoint point = (GeoPoint) mobile;
            // stepAngle holds the mobile's start parameter and stepLength its change per frame.
            stepAngle = point.getValue();
            if (point.parent instanceof GeoLine || point.parent instanceof GeoAxes) {
                GeoLine seg = null;
                if (point.parent instanceof GeoAxes) {
                    seg = ((GeoAxes) point.parent).axes[point.index];
                } else {
                    seg = (GeoLine) point.parent;
                }

                double mobileAngle = point.angleTo(tx, ty, seg.end.posX, seg.end.posY);
                // projected distance to the destination, in steps
                double destLength = -point.distanceTo(tx, ty) * Math.cos(mobileAngle);
                int pathLength = (int) Math.round(destLength / STEP_SCALE);
                // Forces at least one step toward the destination. A destLength of 20 rounds to 0
                // and becomes 1, and -20 becomes -1. A destLength of exactly 0 gives +1.
                if (pathLength == 0) {
                    pathLength = destLength < 0 ? -1 : 1;
                }

                // Straight lines and axes keep the raw step count, because their parameter is not
                // limited to 0..1.
                if (point.parent instanceof GeoStraightLine || point.parent instanceof GeoAxes) {
                    stepLength = pathLength;
                } else {
                    // For bounded lines the step is a share of the line's length, matching the
                    // 0..1 range used in advance. A pathLength of 2 on a 200 px segment gives 0.01
                    // per frame.
                    stepLength = pathLength /
                            seg.start.distanceTo(seg.end.posX, seg.end.posY);
                }

                // reverse when the line start lies on the other side
                GeoRay temp = new GeoRay(seg.end, point);
                // The sign flips when the line's start is not on the ray from its end through the
                // point, so the step points the same way along the line as the drag did.
                if (!temp.containsPoint(seg.start.posX, seg.start.posY)) {
                    stepLength = -stepLength;
                }
            } else if (point.parent instanceof GeoCircle) {
                GeoCircle split = (GeoCircle) point.parent;
                // angle between the destination and the center
                double mobileAngle = point.angleTo(tx, ty,
                        split.center.posX, split.center.posY) - Math.PI / 2;
                // projected distance to the destination, in steps
                double destLength = point.distanceTo(tx, ty) * Math.cos(mobileAngle);
                int pathLength = (int) Math.round(destLength / STEP_SCALE);
                if (pathLength == 0) {
                    pathLength = destLength < 0 ? -1 : 1;
                }
                // fraction of a turn per unit time
                stepLength = pathLength / 628.3185307179587;
            } else if (point.parent instanceof GeoArc) {
                GeoArc conic = (GeoArc) point.parent;
                double mobileAngle = point.angleTo(tx, ty,
                        conic.center.posX, conic.center.posY) - Math.PI / 2;
                // projected distance to the destination, in steps
                double destLength = -point.distanceTo(tx, ty) * Math.cos(mobileAngle);
                int pathLength = (int) Math.round(destLength / STEP_SCALE);
                if (pathLength == 0) {
                    pathLength = destLength < 0 ? -1 : 1;
                }
                // The divisor equals 200 * PI, so a pathLength of 3 gives about 0.0048 of the 0..1
                // range per frame.
                stepLength = pathLength / 628.3185307179587;
            } else if (point.parent instanceof GeoPolygon) {
                GeoPolygon mapping = (GeoPolygon) point.parent;
                // Same packing as in advance: the integer part shifted right by 10 is the edge
                // index, and the modulo in the next line closes the last edge back to point 0.
                int segNum = (int) stepAngle >> 10;
                GeoLine seg = new GeoSegment(mapping.points[segNum],
                        mapping.points[(segNum + 1) % mapping.points.length]
                );
                double mobileAngle = point.angleTo(tx, ty, seg.end.posX, seg.end.posY);
                // projected distance to the destination, in steps
                double destLength = -point.distanceTo(tx, ty) * Math.cos(mobileAngle);
                int pathLength = (int) Math.round(destLength / STEP_SCALE);
                if (pathLength == 0) {
                    pathLength = destLength < 0 ? -1 : 1;
                }

                stepLength = pathLength / seg.start.distanceTo(seg.end.posX, seg.end.posY);
            } else if (point.parent instanceof GeoPolyline) {
                GeoPolyline region = (GeoPolyline) point.parent;
                int segNum = (int) stepAngle >> 10;
                GeoLine seg = new GeoSegment(new GeoPoint(region.xs[segNum], region.ys[segNum]),
                        new GeoPoint(region.xs[(segNum + 1) % region.filledCount],
                                region.ys[(segNum + 1) % region.filledCount])
                );
                double mobileAngle = point.angleTo(tx, ty, seg.end.posX, seg.end.posY);
                // projected distance to the destination, in steps
                double destLength = -point.distanceTo(tx, ty) * Math.cos(mobileAngle);
                int pathLength = (int) Math.round(destLength / STEP_SCALE);
                if (pathLength == 0) {
                    pathLength = destLength < 0 ? -1 : 1;
                }

                stepLength = pathLength / seg.start.distanceTo(seg.end.posX, seg.end.posY);
            } else if (point.parent instanceof GeoCurve) {
                GeoCurve conic = (GeoCurve) point.parent;
                conic.snapTo((int) point.posX, (int) point.posY, SEARCH_STEP);
                GeoLine seg = new GeoSegment(new GeoPoint(point.posX, point.posY),
                        new GeoPoint(conic.sx[conic.secondIdx], conic.sy[conic.secondIdx])
                );

                double mobileAngle = point.angleTo(tx, ty, seg.end.posX, seg.end.posY);

                // projected distance to the destination, in steps
                double destLength = -point.distanceTo(tx, ty) * Math.cos(mobileAngle);
                int pathLength = (int) Math.round(destLength / STEP_SCALE);
                if (pathLength == 0) {
                    pathLength = destLength < 0 ? -1 : 1;
                }

                stepLength = pathLength;
                startIndex = conic.firstIdx;
                endIndex = conic.secondIdx;
                // Distance is measured from whichever sample the motion leaves, so advance can
                // interpolate from that same sample.
                if (stepLength > 0) {
                    distance = conic.arcLength(conic.sx[startIndex], conic.sy[startIndex],
                            point.posX, point.posY);
                } else {
                    distance = conic.arcLength(conic.sx[endIndex], conic.sy[endIndex],
                            point.posX, point.posY);
                }
            }
        } else if (mobile instanceof GeoCircle) {
            GeoCircle split = (GeoCircle) mobile;
            // For a circle the animated quantity is the radius.
            stepAngle = split.radius;

            GeoPoint test = new GeoPoint(fx, fy);
            double mobileAngle = test.angleTo(tx, ty,
                    split.center.posX, split.center.posY) - Math.PI / 2;
            // Only the part of the drag across the direction toward the center changes the radius,
            // at one unit per STEP_SCALE pixels.
            stepLength = -test.distanceTo(tx, ty) * Math.sin(mobileAngle)
                    / STEP_SCALE;
        } else if (mobile instanceof GeoNumber) {
            int decimals;
            stepAngle = ((GeoNumber) mobile).value;
            decimals = ((GeoNumber) mobile).decimals;

            // Vertical drags longer than STEP_SCALE set the step, so 150 px gives 3. Shorter drags
            // keep a step of ±1. The loop below then divides by 10 per decimal, so 3 with two
            // decimals becomes 0.03.
            if (Math.abs(ty - fy) > STEP_SCALE) {
                stepLength *= (ty - fy) / STEP_SCALE;
            } else {
                if (ty - fy < 0) {
                    stepLength = -stepLength;
                }
            }
            while (decimals > 0) {
                stepLength /= 10;
                decimals--;
            }
        } else {
            // mobile line: take the angle of the line and
            // use the distance to the line as step length
            stepAngle = -Math.atan2(((GeoLine) mobile).dy, ((GeoLine) mobile).dx);
            // The angle is negated to match dy = -tan(angle) * dx in advance and reset.
            GeoPoint test = new GeoPoint(fx, fy);
            double mobileAngle = test.angleTo(tx, ty, ((GeoLine) mobile).start.posX,
                    ((GeoLine) mobile).start.posY) - Math.PI / 2;
            // Each STEP_SCALE pixels of projected drag turns into one degree per frame, in
            // radians. A 100 px drag gives 2 degrees, about 0.0349.
            stepLength = test.distanceTo(tx, ty) * Math.cos(mobileAngle)
                    / STEP_SCALE * Math.PI / 180.0;
        }

        // Both the start values and the working values are stored, so reset and frame 0 can
        // restore angle and speed.
        startAngle = stepAngle;
        angle = stepAngle;

        baseSpeed = stepLength;
        speed = stepLength;
    }

    public void draw(Graphics g) {
        // Dividing the offset by 40 gives a step vector. The loop advances 4 steps per pass, and
        // 10 passes come to 40 steps, so the path ends exactly at the end point.
        double vx = offsetX / 40.0;
        double vy = offsetY / 40.0;

        // A vector 5 px long perpendicular to the offset, which sets the zigzag width.
        double ux = offsetY * 5.0
                / Math.sqrt(offsetX * offsetX + offsetY * offsetY);
        double uy = -offsetX * 5.0
                / Math.sqrt(offsetX * offsetX + offsetY * offsetY);

        g.setColor(new Color(0xdd00dd));

        double px = startPoint.posX + applet.offsetX;
        double py = startPoint.posY + applet.offsetY;
        // The zigzag is drawn only when the offset is at least about 28.3 px (40 times the square
        // root of 0.5). Otherwise a filled band 10 px wide joins start and end.
        if (Math.round(Math.abs(vx * vx + vy * vy)) != 0) {
            int i;
            int prevX = (int) px;
            int prevY = (int) py;
            int curX;
            int curY;
            for (i = 0; i < SUBSTEPS; i++) {
                curX = (int) (px + ux + vx);
                curY = (int) (py + uy + vy);
                g.drawLine(prevX, prevY, curX, curY);
                prevX = curX;
                prevY = curY;
                // This vertex is px + 3v - u, on the other side of the path from the previous one.
                curX = (int) (px + ux + vx + 2 * (vx - ux));
                curY = (int) (py + uy + vy + 2 * (vy - uy));
                g.drawLine(prevX, prevY, curX, curY);
                prevX = curX;
                prevY = curY;
                px = startPoint.posX + applet.offsetX + (i + 1) * 4 * vx;
                py = startPoint.posY + applet.offsetY + (i + 1) * 4 * vy;
            }
            // (px,py) now refer to the final point in the path
            g.drawLine(prevX, prevY, (int) px, (int) py);
        } else {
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

    public void advance(int direction) {
        double fx = startPoint.posX, tx = endPoint.posX, fy = startPoint.posY, ty = endPoint.posY;
        int nx = 0, ny = 0;
        // Before motion starts, during the first TIME_SCALE frames, only the guide moves.
        // TIME_UNIT * TIME_SCALE is 1, so the parameter runs 0..1 from the start point toward the
        // start point mirrored away from the end.
        if (!running && applet.frameCount <= TIME_SCALE) {
            double p1 = 0, p2 = 0;

            // p1 is the previous position and p2 the new one in the chosen direction, so
            // refreshDependents receives old and new screen coordinates.
            if (direction == 1) {
                p1 = (applet.frameCount - direction) * TIME_UNIT;
                p2 = applet.frameCount * TIME_UNIT;
            } else {
                p1 = applet.frameCount * TIME_UNIT;
                p2 = (applet.frameCount + direction) * TIME_UNIT;
            }
            // 2 * start - end mirrors the end point through the start point.
            int fx2 = (int) (2 * fx - tx), fy2 = (int) (2 * fy - ty);
            int x1 = (int) (fx * (1 - p1) + p1 * fx2), y1 = (int) (fy * (1 - p1) + p1 * fy2);
            int x2 = (int) (fx * (1 - p2) + p2 * fx2), y2 = (int) (fy * (1 - p2) + p2 * fy2);
            if (mobile.enabled) {
                applet.refreshDependents(mobile, x1 + applet.offsetX, y1 + applet.offsetY,
                        x2 + applet.offsetX, y2 + applet.offsetY, elements);
            }
        } else if (running) {
            if (mobile instanceof GeoNumber) {
                ((GeoNumber) mobile).value += direction * speed;
                angle = ((GeoNumber) mobile).value;
                mobile.update();
                if (mobile.enabled) applet.refreshDependents(mobile, elements);
            } else if (mobile instanceof GeoCircle && !(mobile instanceof GeoFixedCircle)) {
                // With a positive base speed the radius swings between its start value and 8/3 of
                // it; with a negative one, between 3/8 of it and the start value. A start radius
                // of 30 swings over 30..80 or 11.25..30. The check runs before the step, so the
                // radius can pass a bound by one step before it turns.
                if (baseSpeed > 0 && angle > startAngle * 8.0 / 3.0 ||
                        baseSpeed < 0 && angle < startAngle * 3.0 / 8 ||
                        baseSpeed > 0 && angle < startAngle ||
                        baseSpeed < 0 && angle > startAngle
                ) {
                    speed = -speed;
                }
                angle += direction * speed;
                nx = (int) (((GeoCircle) mobile).center.posX + ((GeoCircle) mobile).radius);
                ny = (int) ((GeoCircle) mobile).center.posY;
                ((GeoCircle) mobile).radius = angle;
                double ox = ((GeoCircle) mobile).center.posX + ((GeoCircle) mobile).radius;
                double oy = ny;
                if (mobile.enabled) {
                    mobile.translate(nx - applet.offsetX,
                            ny - applet.offsetY, ox - applet.offsetX, oy - applet.offsetY);
                    applet.refreshDependents(mobile, elements);
                }
            } else if (mobile instanceof GeoStraightLine) {
                angle += direction * speed;
                // Keeps the angle within -PI/2..PI/2. Each wrap shifts it by PI and flips dx, so
                // the line keeps turning the same way and tan stays finite.
                if (angle > Math.PI / 2) {
                    angle -= Math.PI;
                    ((GeoLine) mobile).dx = -((GeoLine) mobile).dx;
                } else if (angle < -Math.PI / 2) {
                    angle += Math.PI;
                    ((GeoLine) mobile).dx = -((GeoLine) mobile).dx;
                }
                ((GeoLine) mobile).dy = -Math.tan(angle) * ((GeoLine) mobile).dx;

                nx = (int) ((GeoLine) mobile).end.posX;
                ny = (int) ((GeoLine) mobile).end.posY;
                double ox = ((GeoLine) mobile).start.posX + ((GeoLine) mobile).dx;
                double oy = ((GeoLine) mobile).start.posY + ((GeoLine) mobile).dy;
                if (mobile.enabled) {
                    mobile.translate(nx - applet.offsetX, ny - applet.offsetY,
                            ox - applet.offsetX, oy - applet.offsetY);
                    applet.refreshDependents(mobile, elements);
                }
            } else if (mobile instanceof GeoPoint) {
                GeoPoint point = (GeoPoint) mobile;
                GeomObject graph = point.parent;
                double target = point.getValue();
                if (graph instanceof GeoLine || graph instanceof GeoAxes) {
                    GeoLine seg = null;
                    if (graph instanceof GeoAxes) {
                        graph = ((GeoAxes) graph).axes[point.index];
                    }
                    seg = (GeoLine) graph;
                    target += direction * speed;
                    if (point.enabled && seg.enabled) {
                        // method which handles clipping
                        point.setValue(target);
                        seg.placeOn(point);
                        if (graph instanceof GeoSegment) {
                            // Plain segments bounce at their ends and reverse speed, so 1.2
                            // becomes 0.8 and -0.1 becomes 0.1. Loop segments wrap instead, so 1.2
                            // becomes 0.2.
                            if (target < 0 || target > 1) {
                                if (graph instanceof GeoLoopSegment) {
                                    if (target < 0) {
                                        target++;
                                    } else {
                                        target--;
                                    }
                                } else {
                                    if (target < 0) {
                                        target = -target;
                                    } else {
                                        target = 2 - target;
                                    }
                                    speed = -speed;
                                }
                            }
                        } else {
                            double sx = ((GeoLine) graph).start.posX;
                            double sy = ((GeoLine) graph).start.posY;
                            double ex = ((GeoLine) graph).end.posX;
                            double ey = ((GeoLine) graph).end.posY;
                            double extendDist = 2147483647.0;
                            double dx = (sx - ex), dy = (sy - ey);
                            if (Math.abs(dx) <= 0.01 || Math.abs(dy) <= 0.01) {
                                // case 1 - horizontal or vertical line
                                extendDist = 2147483647.0;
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
                            if (!(graph instanceof GeoRay) &&
                                    !(graph instanceof GeoHalfLine)) {
                                sx += extendDist * dx;
                                sy += extendDist * dy;
                            }
                            // dx and dy point from end to start, so the end moves farther from the
                            // start. The start moves outward too, except on rays and half lines.
                            ex -= extendDist * dx;
                            ey -= extendDist * dy;
                            ClipLine clip = new ClipLine(sx, sy, ex, ey
                            );
                            point.clipSegment(clip, new Rectangle(0, 0, applet.appletSize.width,
                                    applet.appletSize.height));
                            double cx1, cx2, cy1, cy2, clipx1, clipx2, clipy1, clipy2;
                            cx1 = clip.topLeft - applet.offsetX;
                            cx2 = clip.bottomLeft - applet.offsetX;
                            cy1 = clip.topRight - applet.offsetY;
                            cy2 = clip.bottomRight - applet.offsetY;
                            // The clip corners may come back in either order, so each axis is
                            // sorted before the bounds test.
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
                                    // A point outside the clipped span jumps to the end farther
                                    // from it, so motion wraps around the visible part of the
                                    // line.
                                    point.posX = cx2;
                                    point.posY = cy2;
                                } else {
                                    point.posX = cx1;
                                    point.posY = cy1;
                                }
                                // calculate new relative position
                                target = point.distanceTo(((GeoLine) graph).start.posX,
                                        ((GeoLine) graph).start.posY);
                                // Rebuilds the parameter from the new position: it is negative
                                // behind the start and is a share of the length, except on
                                // straight lines and half lines.
                                if (!new GeoRay(((GeoLine) graph).start,
                                        ((GeoLine) graph).end).containsPoint(point.posX, point.posY)) {
                                    target = -target;
                                }
                                if (!(graph instanceof GeoStraightLine)
                                        &&
                                        !(graph instanceof GeoHalfLine)
                                ) {
                                    target /= ((GeoLine) graph).start.distanceTo(
                                            ((GeoLine) graph).end.posX,
                                            ((GeoLine) graph).end.posY);
                                }
                            }
                        }
                    }
                } else if (point.parent instanceof GeoCircle) {
                    GeoCircle split = (GeoCircle) point.parent;
                    target += direction * speed;
                    // Only the upper bound is wrapped here, by one full turn.
                    if (target > 1) {
                        target -= 1;
                    }
                } else if (point.parent instanceof GeoArc) {
                    GeoArc conic = (GeoArc) point.parent;
                    target += direction * speed;
                    // Arcs bounce at both ends like segments, so 1.1 becomes 0.9 and speed
                    // reverses.
                    if (target < 0) {
                        target = -target;
                        speed = -speed;
                    } else if (target > 1) {
                        target = 2 - target;
                        speed = -speed;
                    }
                } else if (point.parent instanceof GeoPolygon ||
                        point.parent instanceof GeoPolyline) {
                    int len;
                    if (point.parent instanceof GeoPolygon) {
                        len = ((GeoPolygon) point.parent).points.length;
                    } else {
                        len = ((GeoPolyline) point.parent).filledCount;
                    }
                    // edge index in the high bits, position on the edge in the rest
                    int seg = (int) target >> 10;
                    // Target packs the edge index times 1024 plus the position on that edge, so
                    // 3072.5 is edge 3 at 0.5. The cast binds before the shift, so the fraction is
                    // dropped first.
                    double mag = target - (seg << 10);
                    mag = mag + direction * speed;
                    // Each loop pass moves one edge and wraps at both ends. With 4 edges, edge 3
                    // at 1.3 becomes edge 0 at 0.3. A position of exactly 1 stays on its edge.
                    if (mag < 0) {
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
                } else if (point.parent instanceof GeoCurve) {
                    GeoCurve conic = (GeoCurve) point.parent;

                    distance += Math.abs(speed);
                    double D = conic.arcLength(conic.sx[startIndex], conic.sy[startIndex],
                            conic.sx[endIndex], conic.sy[endIndex]);

                    // Spends the travelled distance one sample interval at a time and moves both
                    // indices one sample in the direction of speed, wrapping around the count,
                    // until the rest fits inside the current interval.
                    while (distance > D) {
                        distance -= D;
                        if (speed > 0) {
                            startIndex = (startIndex + 1) % conic.count;
                            endIndex = (endIndex + 1) % conic.count;
                            // For owners with typeCode 8 no samples are skipped. For all others,
                            // an interval that ends on a skipped sample is jumped over.
                            if (conic.owner.typeCode != 8) {
                                if (conic.skip[endIndex]) {
                                    //skip past non-rendered section
                                    endIndex++;
                                    startIndex = endIndex - 1;
                                }
                            }
                        } else {
                            startIndex--;
                            if (startIndex < 0) {
                                startIndex = conic.count - 1;
                            }
                            endIndex--;
                            if (endIndex < 0) {
                                endIndex = conic.count - 1;
                            }
                            if (conic.owner.typeCode != 8) {
                                if (conic.skip[endIndex]) {
                                    //skip past non-rendered section
                                    endIndex--;
                                    if (endIndex < 0) {
                                        endIndex = conic.count - 1;
                                    }
                                    startIndex = endIndex - 1;
                                }
                            }
                        }
                        D = conic.arcLength(conic.sx[startIndex], conic.sy[startIndex],
                                conic.sx[endIndex], conic.sy[endIndex]);
                    }
                    double px, py;
                    // Going forward the rest is measured from the start sample; going backward it
                    // is measured from the end sample. This matches how distance is seeded in
                    // computeVelocity.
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
                    conic.placeAt(px, py, point);

                    target = point.getValue();
                }
                angle = target;
                if (point.enabled && graph.enabled) {
                    point.setValue(target);
                    // Dependents are refreshed only when placeOn reports that the point was
                    // placed.
                    if (graph.placeOn(point)) {
                        applet.refreshDependents(mobile, elements);
                    }
                }
            }
        }
        // At frame 0 the start angle and base speed come back, so every cycle starts from the same
        // state.
        if (applet.frameCount == 0) {
            angle = startAngle;
            speed = baseSpeed;
        }
        updatePosition();
    }

    /**
     * Records the path direction at the guide start. Targets other than lines, circles, arcs,
     * polygons and curves keep a heading of 0.
     */
    public void computeHeading() {
        // heading of the guide relative to the path of the target

        if (target instanceof GeoLine) {
            heading = ((GeoLine) target).start.rawAngle(
                    ((GeoLine) target).start.posX + offsetX,
                    ((GeoLine) target).start.posY + offsetY,
                    ((GeoLine) target).end.posX,
                    ((GeoLine) target).end.posY
            );
        } else if (target instanceof GeoCircle) {
            heading = startPoint.angleAt(endPoint, ((GeoCircle) target).center) + Math.PI / 2;
        } else if (target instanceof GeoArc) {
            heading = startPoint.angleAt(endPoint, ((GeoArc) target).center) + Math.PI / 2;
        } else if (target instanceof GeoPolygon || target instanceof GeoCurve) {
            heading = startPoint.angleAt(endPoint, segment.start);
        }
    }

    public void reset() {

        // Both int coordinates start at the end point mirrored through the start. Compound
        // assignment narrows the added double back to int.
        int x1 = (int) (2 * startPoint.posX - endPoint.posX),
                y1 = (int) (2 * startPoint.posY - endPoint.posY);
        if (applet.frameCount < TIME_SCALE) {
            // Walks back toward the start. With start (100,100), end (150,100) and frame 25, x1 =
            // 50 + 25 = 75.
            x1 += (endPoint.posX - startPoint.posX) * applet.frameCount / TIME_SCALE;
            y1 += (endPoint.posY - startPoint.posY) * applet.frameCount / TIME_SCALE;
        }

        if (!running) {
            applet.refreshDependents(mobile, x1 + applet.offsetX, y1 + applet.offsetY,
                    (int) (startPoint.posX + applet.offsetX), (int) (startPoint.posY + applet.offsetY),
                    elements);
        } else {
            // While running, the stored start values are restored and the mobile is placed there
            // again.
            speed = baseSpeed;
            angle = startAngle;

            if (mobile instanceof GeoNumber) {
                ((GeoNumber) mobile).value = startAngle;
                ((GeoNumber) mobile).update();
                applet.refreshDependents(mobile, elements);
            } else if (mobile instanceof GeoCircle && !(mobile instanceof GeoFixedCircle)) {
                int nx = (int) (((GeoCircle) mobile).center.posX + ((GeoCircle) mobile).radius);
                int ny = (int) ((GeoCircle) mobile).center.posY;
                ((GeoCircle) mobile).radius = angle;
                double ox = ((GeoCircle) mobile).center.posX + ((GeoCircle) mobile).radius;
                double oy = ny;
                mobile.translate(nx - applet.offsetX, ny - applet.offsetY,
                        ox - applet.offsetX, oy - applet.offsetY);
                applet.refreshDependents(mobile, elements);
            } else if (mobile instanceof GeoStraightLine) {
                ((GeoLine) mobile).dy = -Math.tan(angle) * ((GeoLine) mobile).dx;
                int nx = (int) ((GeoLine) mobile).end.posX;
                int ny = (int) ((GeoLine) mobile).end.posY;
                double ox = ((GeoLine) mobile).start.posX + ((GeoLine) mobile).dx;
                double oy = ((GeoLine) mobile).start.posY + ((GeoLine) mobile).dy;
                mobile.translate(nx - applet.offsetX, ny - applet.offsetY,
                        ox - applet.offsetX, oy - applet.offsetY);
                applet.refreshDependents(mobile, elements);
            } else if (mobile instanceof GeoPoint) {
                GeomObject graph = ((GeoPoint) mobile).parent;
                ((GeoPoint) mobile).setValue(angle);
                graph.placeOn((GeoPoint) mobile);
                applet.refreshDependents(mobile, elements);
            }
        }

        updatePosition();
    }

    public void updatePosition() {
        // The guide follows the mobile only while no animation runs and dragging is locked.
        if (!applet.animating && applet.lockDrag) {
            double angle;
            if (startPoint.attached) {
                if (mobile instanceof GeoNumber) {
                    startPoint.posX = ((GeoNumber) mobile).offsetX;
                    startPoint.posY = ((GeoNumber) mobile).height + ((GeoNumber) mobile).offsetY;
                } else {
                    startPoint.parent.placeOn(startPoint);
                }
            } else {
                if (mobile instanceof GeoPoint) {
                    startPoint.posX = ((GeoPoint) mobile).posX;
                    startPoint.posY = ((GeoPoint) mobile).posY;
                }
            }
            // The end keeps its offset from the start. It is then turned by the change in path
            // direction since computeHeading, and the offset is measured again from the result.
            endPoint.posX = startPoint.posX + offsetX;
            endPoint.posY = startPoint.posY + offsetY;

            angle = 0;
            if (target instanceof GeoLine) {
                angle = ((GeoLine) target).start.rawAngle(
                        ((GeoLine) target).start.posX + offsetX,
                        ((GeoLine) target).start.posY + offsetY,
                        ((GeoLine) target).end.posX,
                        ((GeoLine) target).end.posY
                );
            } else if (target instanceof GeoCircle) {
                angle = startPoint.angleAt(endPoint, ((GeoCircle) target).center) + Math.PI / 2;
            } else if (target instanceof GeoArc) {
                angle = startPoint.angleAt(endPoint, ((GeoArc) target).center) + Math.PI / 2;
            } else if (target instanceof GeoPolygon) {
                GeoPolygon mapping = (GeoPolygon) target;
                int segNum = mapping.edgeIndexNear(startPoint.posX, startPoint.posY, SEARCH_STEP);
                segment = new GeoLine(mapping.points[segNum],
                                mapping.points[(segNum + 1) % mapping.points.length]
                        );
                angle = startPoint.angleAt(endPoint, segment.start);
            } else if (target instanceof GeoCurve) {
                GeoCurve mapping = (GeoCurve) target;
                mapping.snapTo((int) startPoint.posX, (int) startPoint.posY, SEARCH_STEP);
                segment = new GeoLine(new GeoPoint(mapping.sx[mapping.firstIdx], mapping.sy[mapping.firstIdx]),
                                new GeoPoint(mapping.sx[mapping.secondIdx], mapping.sy[mapping.secondIdx])
                        );
                angle = startPoint.angleAt(endPoint, segment.start);
            }

            endPoint.rotateAround(startPoint, Math.cos(angle - heading),
                    Math.sin(angle - heading));

            offsetX = endPoint.posX - startPoint.posX;
            offsetY = endPoint.posY - startPoint.posY;
        }
    }
}
