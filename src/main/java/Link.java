/**
 * Places a hidden point at the mirror image of origin, either through linkedPoint or through the
 * point edge.pick gives for origin's coordinates. The constructor used sets the mode: the segment,
 * polygon-edge and axis forms build edge, while the point form leaves edge null and sets
 * linkedPoint instead. update calls updatePosition only when origin and whichever source was set
 * are enabled, and otherwise disables the link.
 */
public class Link extends Point2 {
    Point2 origin; // point being reflected
    Line segment = null;
    Point2 linkedPoint = null;
    HullPolygon polygon = null;
    int edgeIndex;
    Line edge = null;

    public Link(Point2 origin, Line segment) {
        super(0.0, 0.0);
        visible = false;
        this.origin = origin;
        this.segment = segment;
        edge = new Line(segment.start, segment.end);
    }

    public Link(Point2 origin, HullPolygon polygon, int edgeIndex) {
        super(0.0, 0.0);
        visible = false;
        this.origin = origin;
        this.polygon = polygon;
        // The modulo wraps the last index to the first point, so edgeIndex 3 of a four-point
        // polygon uses points[3] to points[0].
        edge = new Line(polygon.points[edgeIndex], polygon.points[((edgeIndex + 1) % polygon.points.length)]);
        this.edgeIndex = edgeIndex;
    }

    public Link(Point2 origin, Point2 linkedPoint) {
        super(0.0, 0.0);
        visible = false;
        this.origin = origin;
        this.linkedPoint = linkedPoint;
    }

    public Link(Point2 origin, CoordinateSystem system, int nth) {
        this(origin, system.axes[nth]);
    }

// reflect origin through linkedPoint, or through its foot on the edge
    public void updatePosition() {
        if (linkedPoint != null) {
            double x, y;
            x = linkedPoint.posX - origin.posX;
            y = linkedPoint.posY - origin.posY;
            // For origin (1,2) and linkedPoint (3,5) the offset is (2,3), giving (5,8), so
            // linkedPoint is the midpoint.
            posX = linkedPoint.posX + x;
            posY = linkedPoint.posY + y;
        }
        else {
            Point2 foot = edge.pick(origin.posX, origin.posY);
            double x, y;
            x = foot.posX - origin.posX;
            y = foot.posY - origin.posY;
            posX = foot.posX + x;
            posY = foot.posY + y;
        }
        enabled = true;
    }

    public void update() {
        if ((linkedPoint != null && linkedPoint.enabled && origin.enabled) ||
                (segment != null && segment.enabled && origin.enabled) ||
                (polygon != null && polygon.enabled && origin.enabled)) {
            updatePosition();
        }
        else enabled = false;
    }

}
