/**
 * Positions a hidden point at an intersection of two circles, recomputed by update while both
 * circles are enabled. computeIntersection compares the center distance with the sum and
 * difference of the radii. It places the point on one of two crossings, or at the single touching
 * point for tangent circles, and disables it when the circles do not meet or their centers
 * coincide. With two crossings, limit, when set, steers away from a known point; otherwise the
 * parity of packed picks the side.
 */
class Rope extends Point2 {
    CircleFigure firstCircle, secondCircle;
    Point2 limit = null; // reference point that picks one of the two intersections
    long branch;
    boolean clockwise;
    int recordIndex;

    public Rope() {
        super(0.0, 0.0);
        visible = false;
    }

    /**
     * Even packed selects clockwise. A negative odd value leaves remainder -1, so it also reads
     * as not clockwise.
     */
    public Rope(CircleFigure firstCircle, CircleFigure secondCircle, long packed) {
        this();
        this.firstCircle = firstCircle;
        this.secondCircle = secondCircle;
        // Only the low seven bits survive, so branch is always 0 to 127. For example, 300 gives
        // 44.
        branch = (packed & 0x7FFF) % 256 & 0x7F;
        clockwise = (packed) % 2 == 0;
        computeIntersection();
    }

    public Rope(CircleFigure firstCircle, CircleFigure secondCircle, long packed, Point2 limit) {
        this();
        this.firstCircle = firstCircle;
        this.secondCircle = secondCircle;
        branch = (packed & 0x7FFF) % 256 & 0x7F;
        clockwise = (packed) % 2 == 0;
        this.limit = limit;
        computeIntersection();
    }

    public void computeIntersection() {
        double r0 = firstCircle.radius;
        double r1 = secondCircle.radius;
        double dx = firstCircle.center.posX - secondCircle.center.posX;
        double dy = (firstCircle.center.posY - secondCircle.center.posY);
        double dic = dx * dx + dy * dy; // distance^2
        double tempa = r0 + r1;
        double tempb = r0 - r1;
        double dis = Math.sqrt(dic);
        double EPSILON = 1e-7;
        // Coincident centers are disabled here before l and h divide by dic, which would be zero.
        if (!firstCircle.enabled || !secondCircle.enabled || dis < EPSILON) {
            enabled = false;
            return;
        }
        else if ((tempa * tempa - dic > -EPSILON) || ((tempa * tempa - dic) / 2 * Math.abs(2 * tempa - dis) > -EPSILON)) {
            if ((dic - tempb * tempb > -EPSILON) || ((dic - tempb * tempb) / (2 * Math.abs(dis - 2 * tempb)) > -EPSILON)) {
                // two intersections
                double l = -tempa * tempb / (2 * dic) - 0.5;
                double h = Math.sqrt(r0 * r0 / dic - l * l);
                posX = firstCircle.center.posX + l * dx;
                posY = firstCircle.center.posY + l * dy;
                // A candidate within 0.01 of limit on both axes is rejected, and the other
                // intersection is kept.
                if (limit != null) {//use limit to decide which intersection
                    if (Math.abs(posX + h * dy - limit.posX) < 0.01 && Math.abs(posY - h * dx - limit.posY) < 0.01) {
                        posX = posX - h * dy;
                        posY = posY + h * dx;
                    }
                    else {
                        posX = posX + h * dy;
                        posY = posY - h * dx;
                    }
                }
                else if (clockwise) { // packed is even
                    posX = posX + h * dy;
                    posY = posY - h * dx;
                }
                else { // packed is odd
                    posX = posX - h * dy;
                    posY = posY + h * dx;
                }
                enabled = true;
            }
            // internally tangent
            else if ((Math.abs(dis - Math.abs(tempb)) < EPSILON) || (Math.abs(dis - Math.abs(tempb)) / (10 * (dis + Math.abs(tempb)))) < EPSILON) {
                // A tangent point lies on the line through the centers, so only the base point is
                // used, with no h offset.
                double l = -tempa * tempb / (2 * dic) - 0.5;
                posX = firstCircle.center.posX + l * dx;
                posY = firstCircle.center.posY + l * dy;
                enabled = true;
            }
            else {
                enabled = false;
            }
        }
        // externally tangent
        else if ((dis - tempa < EPSILON) || ((dis - tempa) / (10 * (dis + tempa)) < EPSILON)) {
            double l = -tempa * tempb / (2 * dic) - 0.5;
            posX = firstCircle.center.posX + l * dx;
            posY = firstCircle.center.posY + l * dy;
            enabled = true;
        }
        else {
            enabled = false;
        }
    }

    public void update() {
        if (firstCircle.enabled && secondCircle.enabled) {
            enabled = true;
            // enabled is set before the call, yet computeIntersection may clear it again when the
            // circles no longer meet.
            computeIntersection();
        }
        else
            enabled = false;
    }

}
