/**
 * A point where the edge, or one side of polygon, meets conic; only one of the up to
 * two roots is kept.
 */
class IntersectionArc extends Point2 {
    /**
     * The conic whose equation is substituted into the edge in computeIntersections.
     */
    Conic conic = null;

    Line edge;

    /**
     * Chooses which root to prefer. True starts from root index 0 and false from index 1, before
     * the direction flip in computeIntersections.
     */
    boolean outside;

    /**
     * The side number passed to EdgeRecord. Its partner is the same number with the lowest bit
     * toggled. In the polygon constructor it also carries the vertex index from bit 8 upward.
     */
    long sideIndex;
    /**
     * When set, a root lying within EPSILON of this point is rejected in favour of the other root.
     */
    Point2 previous = null;

    /**
     * Set only by the polygon constructor. The edge is then built from two consecutive vertices,
     * and the polygon's enabled flag replaces the edge's in the guards.
     */
    HullPolygon polygon = null;

    int recordIndex;

    static double EPSILON = 0.0000001D;

    static final int
        KIND_ELLIPSE = 8,
        KIND_HYPERBOLA = 9,
        KIND_PARABOLA = 10;

    public IntersectionArc() {
        super(0D, 0D);
        visible = false;
    }

    public IntersectionArc(Conic conic, Line edge, long code) {
        this();
        this.edge = edge;
        this.conic = conic;

        // bits 8..14 of the code select which of the two intersections to take
        sideIndex = (code % 65536L >> 8) & 0x7f;

        // For a parabola cut by a horizontal edge, outside is true for every side except 0. In
        // every other case it is true only for side 0.
        outside = conic.geometry.type == KIND_PARABOLA && edge.start.posY == edge.end.posY ? sideIndex != 0 : sideIndex == 0;

        // Sides pair up as 2k and 2k+1. When a segment meets a conic other than a hyperbola, or a
        // line a hyperbola, both the preference and the side swap to the partner, so 4 becomes 5.
        if (((edge instanceof Segment))
                != (conic.geometry.type == KIND_HYPERBOLA)) {
            outside = !outside;

            if (sideIndex % 2 == 0)
                sideIndex++;
            else
                sideIndex--;
        }

        // The root is solved before this arc registers its own record, and the index returned by
        // register is kept in recordIndex.
        computeIntersections();

        recordIndex = new EdgeRecord(this, conic, edge, sideIndex).register();
    }

    public IntersectionArc(Conic conic, HullPolygon polygon, int vertexIndex, long code) {
        this();
        this.conic = conic;
        // The modulo pairs the last vertex with vertex 0, so vertexIndex must lie in 0..length-1.
        this.edge = new Segment(polygon.points[vertexIndex], polygon.points[(vertexIndex + 1) % polygon.points.length]);
        this.polygon = polygon;

        sideIndex = (code % 65536L >> 8) & 0x7f;
        outside = conic.geometry.type == KIND_PARABOLA && edge.start.posY == edge.end.posY ? sideIndex != 0 : sideIndex == 0;

        // Shifting the vertex index past bit 8 gives each polygon edge its own side numbers.
        // 256·vertexIndex is even, so parity and pairing are unchanged: vertex 2, side 1 gives
        // 513, which the swap below turns into 512 for a non-hyperbola.
        sideIndex += vertexIndex << 8;

        // A polygon edge is always a Segment, so the segment rule of the other constructors
        // reduces to a test for a non-hyperbola.
        if (conic.geometry.type != KIND_HYPERBOLA) {
            outside = !outside;

            if (sideIndex % 2 == 0)
                sideIndex++;
            else
                sideIndex--;
        }

        computeIntersections();

        recordIndex = new EdgeRecord(this, conic, polygon, sideIndex).register();
    }

    public IntersectionArc(Conic conic, Line edge, long code, Point2 source) {
        this();
        this.edge = edge;
        this.conic = conic;

        sideIndex = (code % 65536L >> 8) & 0x7f;

        outside = conic.geometry.type == KIND_PARABOLA && edge.start.posY == edge.end.posY ? sideIndex != 0 : sideIndex == 0;

        previous = source;

        if (((edge instanceof Segment))
                != (conic.geometry.type == KIND_HYPERBOLA)) {
            outside = !outside;

            if (sideIndex % 2 == 0)
                sideIndex++;
            else
                sideIndex--;
        }

        computeIntersections();

        recordIndex = new EdgeRecord(this, conic, edge, sideIndex).register();
    }

    public void computeIntersections() {
        // Cleared first so that every early return leaves the arc disabled.
        this.enabled = false;

         if ((!conic.enabled) || ((!edge.enabled) && (polygon == null)) || ((polygon != null) && (!polygon.enabled)))
            return;

        int kind = 0;
        double edge_gradient = 0D, edge_constant = 0D;
        int intersectionCount;
        double rawIntersections[] = new double[2];
        double quadA = 0D, quadB = 0D, quadC = 0D;
        // substitute the line into the conic equation to get a quadratic
        if (Math.abs(edge.start.posX - edge.end.posX) > EPSILON) {
            // The conic is xx·x² + 2xy·xy + yy·y² + 2x·x + 2y·y + constant = 0. With y = m·x + c,
            // quadA, quadB and quadC are the x², x and constant coefficients.
            edge_gradient = (edge.start.posY - edge.end.posY) / (edge.start.posX - edge.end.posX);
            // For an edge from (0,1) to (2,5): m = (1−5)/(0−2) = 2 and c = 5 − 2·2 = 1.
            edge_constant = edge.end.posY - edge.end.posX * edge_gradient;
            quadA = conic.equation.coefA + edge_gradient * edge_gradient * conic.equation.coefB + 2D * edge_gradient * conic.equation.coefD;
            quadB = 2D * (edge_gradient * edge_constant * conic.equation.coefB
                            + edge_constant * conic.equation.coefD + edge_gradient * conic.equation.coefE
                            + conic.equation.coefF);
            quadC = conic.equation.coefC + 2D * edge_constant * conic.equation.coefE + edge_constant * edge_constant * conic.equation.coefB;
        } else {
            // vertical line: solve for y at fixed x
            kind = 1;
            // edge_gradient is reused here to hold the fixed x, and the roots of the quadratic are
            // y values.
            edge_gradient = edge.start.posX;
            quadA = conic.equation.coefB;
            quadB = 2D * (edge.start.posX * conic.equation.coefD + conic.equation.coefE);
            quadC = conic.equation.coefC + conic.equation.coefA * edge.start.posX * edge.start.posX + 2D * edge.start.posX * conic.equation.coefF;
        }
        // solveQuadratic fills rawIntersections and returns the number of roots. A count of zero
        // or less leaves the arc disabled.
        intersectionCount = conic.tracer.solveQuadratic(quadA, quadB, quadC, rawIntersections);
        if (intersectionCount <= 0)
            return;
        int preferIndex;
        if (outside)
            preferIndex = 0;
        else
            preferIndex = 1;
        // The preferred index is flipped when the edge runs towards smaller x, or, for a vertical
        // edge, when start has the larger y. The choice therefore follows the edge's direction
        // rather than the axis.
        if (((kind == 0) && (edge.start.posX - edge.end.posX > EPSILON)) || ((kind != 0) && (edge.start.posY > edge.end.posY)))
            preferIndex = 1 - preferIndex;
        if (kind == 0) {
            this.posX = rawIntersections[preferIndex];
            posY = edge_gradient * this.posX + edge_constant;
        } else {
            this.posX = edge_gradient;
            posY = rawIntersections[preferIndex];
        }
        this.enabled = true;
        // The partner side uses the same conic and edge. If its record holds an enabled point
        // within 0.0001 of this one on both axes, that point is disabled so the pair never shows
        // one intersection twice.
        long partnerSide = 0L;
        if (sideIndex % 2 == 0)
            partnerSide = sideIndex + 1L;
        else
            partnerSide = sideIndex - 1L;
        EdgeRecord edgerec;
        if (polygon == null)
            edgerec = new EdgeRecord(this, conic, edge, partnerSide);
        else
            edgerec = new EdgeRecord(this, conic, polygon, partnerSide);
        int xindex = edgerec.find();
        if (xindex != -1) {
            Point2 n = edgerec.getNode(xindex);
            if ((n.enabled) && (Math.abs(n.posX - this.posX) < 0.0001D)
                    && (Math.abs(n.posY - posY) < 0.0001D))
                n.enabled = false;
        }
        // If the preferred root lies off the edge or repeats previous, the other root is tried. It
        // is taken only when there are two roots, it lies on the edge and the partner lookup for
        // it finds nothing; otherwise the arc stays disabled.
        if ((!edge.containsPoint(this.posX, posY))
                || ((previous != null) && (previous.distanceTo(this.posX, posY) < EPSILON))) {
            if (intersectionCount > 1) {
                double cx, cy;
                if (kind == 0) {
                    cx = rawIntersections[1 - preferIndex];
                    cy = edge_gradient * rawIntersections[1 - preferIndex] + edge_constant;
                } else {
                    cx = edge_gradient;
                    cy = rawIntersections[1 - preferIndex];
                }
                if (edge.containsPoint(cx, cy)) {
                    EdgeRecord edgerec2;
                    if (polygon == null)
                        edgerec2 = new EdgeRecord(new Point2(cx, cy), conic, edge, partnerSide);
                    else
                        edgerec2 = new EdgeRecord(new Point2(cx, cy), conic, polygon, partnerSide);
                    if (edgerec2.find() == -1) {
                        this.posX = cx;
                        posY = cy;
                    } else
                        this.enabled = false;
                } else
                    this.enabled = false;
            } else
                this.enabled = false;
        }
    }

    public void update() {
        // Same guard as in computeIntersections. When it fails, the arc is disabled without
        // solving.
        if ((conic.enabled) && ((edge.enabled) || (polygon != null)) && ((polygon == null) || (polygon.enabled)))
            computeIntersections();
        else
            enabled = false;
    }
}
