/*
 * Shows one of two measurement labels for a geometric relation, picking the label by whether the
 * relation currently holds between its operands. update() first sets enabled from the operands'
 * enabled flags. Only when enabled does it re-run the test, storing the outcome in useFirst. draw,
 * isNear and translate then act on pieces[0] when the relation holds and on pieces[1] otherwise.
 * Each constructor fills a different set of operand fields, and kind must match them, because each
 * test reads only the fields of its own kind.
 */
import java.awt.Graphics;

class ConstraintPair extends DrawableObject {
	int kind;
	MeasureLabel[] pieces;
	/**
	 * Result of the last relation test. It starts false, so pieces[1] is shown until a check
	 * succeeds, and it keeps its old value while the pair is disabled.
	 */
	boolean useFirst = false;
	Point2 origin = null;
	Point2 pointA = null;
	Point2 pointB = null;
	Line lineA = null;
	Line lineB = null;
	DrawableObject other = null;
	static final int KIND_PERPENDICULAR = 0;
	static final int KIND_PARALLEL = 1;
	static final int KIND_ON_CURVE = 2;
	static final int KIND_EQUIDISTANT = 3;
	static final int KIND_COLLINEAR = 4;
	/**
	 * Absolute threshold for every final comparison. For the cross-product tests the product grows
	 * with segment length, so the same angle error weighs more on long operands.
	 */
	static final double TOLERANCE = 1.0E-7;

	/**
	 * extras must hold at least two labels; only the first two are kept.
	 */
	public ConstraintPair(int k, MeasureLabel[] extras) {
		kind = k;
		pieces = new MeasureLabel[2];
		pieces[0] = extras[0];
		pieces[1] = extras[1];
		labelKey = "property";
	}

	public ConstraintPair(int k, MeasureLabel[] extras, Point2 point, DrawableObject target) {
		this(k, extras);
		origin = point;
		other = target;
	}

	public ConstraintPair(int k, MeasureLabel[] extras, Point2 base, Point2 firstPoint, Point2 secondPoint) {
		this(k, extras);
		origin = base;
		pointA = firstPoint;
		pointB = secondPoint;
	}

	public ConstraintPair(int k, MeasureLabel[] extras, Line firstLine, Line secondLine) {
		this(k, extras);
		lineA = firstLine;
		lineB = secondLine;
	}

	/**
	 * Builds lineA from polygon edge idx, running from vertex idx to the next vertex with
	 * wrap-around: with four vertices, idx 3 gives the edge from vertex 3 to vertex 0.
	 */
	public ConstraintPair(int k, MeasureLabel[] extras, HullPolygon polygon, int idx, Line line) {
		this(k, extras);
		lineA = new Line(polygon.points[idx], polygon.points[(idx + 1) % polygon.points.length]);
		lineB = line;
	}

	public ConstraintPair(int k, MeasureLabel[] extras, HullPolygon firstPolygon, int firstIdx,
			HullPolygon secondPolygon, int secondIdx) {
		this(k, extras);
		lineA = new Line(firstPolygon.points[firstIdx],
				firstPolygon.points[(firstIdx + 1) % firstPolygon.points.length]);
		lineB = new Line(secondPolygon.points[secondIdx],
				secondPolygon.points[(secondIdx + 1) % secondPolygon.points.length]);
	}

	private void checkConstraint() {
		switch (kind) {
		case KIND_PERPENDICULAR:
			// Both lines are non-vertical, so they are perpendicular when the slope product is -1,
			// tested as product + 1 near zero. Slopes 2 and -0.5 give 2 * -0.5 + 1 = 0, so the
			// first label is chosen.
			if ((Math.abs(lineA.end.posX - lineA.start.posX) > TOLERANCE)
					&& (Math.abs(lineB.end.posX - lineB.start.posX) > TOLERANCE)) {
				useFirst = (Math.abs((lineA.end.posY - lineA.start.posY) * (lineB.end.posY - lineB.start.posY)
						/ ((lineA.end.posX - lineA.start.posX) * (lineB.end.posX - lineB.start.posX)) + 1.0) < TOLERANCE);
			} else if (Math.abs(lineA.end.posX - lineA.start.posX) < TOLERANCE) {
				// lineA is vertical here, so it can be perpendicular only to a horizontal lineB.
				useFirst = (Math.abs(lineB.end.posY - lineB.start.posY) < TOLERANCE);
			} else {
				// Only lineB is vertical here, so lineA must be horizontal.
				useFirst = (Math.abs(lineA.end.posY - lineA.start.posY) < TOLERANCE);
			}
			break;
		case KIND_PARALLEL:
			if ((Math.abs(lineA.end.posX - lineA.start.posX) < TOLERANCE)
					&& (Math.abs(lineB.end.posX - lineB.start.posX) < TOLERANCE)) {
				// Two vertical lines count as parallel without dividing by a zero run.
				useFirst = true;
			} else {
				double slope1 = (lineA.end.posY - lineA.start.posY) / (lineA.end.posX - lineA.start.posX);
				double slope2 = (lineB.end.posY - lineB.start.posY) / (lineB.end.posX - lineB.start.posX);
				useFirst = (Math.abs(slope1 - slope2) < TOLERANCE);
			}
			break;
		case KIND_ON_CURVE:
			if (other instanceof CircleFigure) {
				useFirst = Math
						.abs(origin.distanceTo(((CircleFigure) other).center.posX, ((CircleFigure) other).center.posY)
								- ((CircleFigure) other).radius) < TOLERANCE;
			} else if (other instanceof Point2) {
				useFirst = Math.abs(origin.distanceTo(((Point2) other).posX, ((Point2) other).posY)) < TOLERANCE;
			} else if (other instanceof Arc) {
				useFirst = Math.abs(
						origin.distanceTo(((Arc) other).center.posX, ((Arc) other).center.posY) - ((Arc) other).radius) < TOLERANCE;
			} else if (other instanceof Line) {
				// Line.isNear with a limit of 2.0 is asked first. Only if it accepts origin does
				// the exact test run: the cross product of the vectors from origin to both
				// endpoints is zero when origin lies on the line through them.
				if (other.isNear((int) origin.posX, (int) origin.posY, 2.0)) {
					// check Ax+By+C=0
					useFirst = Math.abs(
							(((Line) other).start.posX - origin.posX) * (((Line) other).end.posY - origin.posY)
									- (((Line) other).end.posX - origin.posX)
											* (((Line) other).start.posY - origin.posY)) < TOLERANCE;
				} else {
					useFirst = false;
				}
			} else if (other instanceof CoordinateSystem) {
				// check Ax+By+C=0
				useFirst = Math
						.abs((((CoordinateSystem) other).axes[0].start.posX - origin.posX)
								* (((CoordinateSystem) other).axes[0].end.posY - origin.posY)
								- (((CoordinateSystem) other).axes[0].end.posX - origin.posX)
										* (((CoordinateSystem) other).axes[0].start.posY - origin.posY)) < TOLERANCE;
				// The point satisfies the constraint if it lies on either axis line.
				useFirst = useFirst
						|| (Math.abs((((CoordinateSystem) other).axes[1].start.posX - origin.posX)
								* (((CoordinateSystem) other).axes[1].end.posY - origin.posY)
								- (((CoordinateSystem) other).axes[1].end.posX - origin.posX)
										* (((CoordinateSystem) other).axes[1].start.posY - origin.posY)) < TOLERANCE);
			} else if (other instanceof Conic) {
				// Evaluates A x^2 + B y^2 + C + 2(D x y + E y + F x) at origin; the point is on
				// the curve when this is near zero.
				useFirst = Math.abs(((Conic) other).equation.coefA * origin.posX * origin.posX
						+ ((Conic) other).equation.coefB * origin.posY * origin.posY + ((Conic) other).equation.coefC
						+ 2.0 * (((Conic) other).equation.coefD * origin.posX * origin.posY
								+ ((Conic) other).equation.coefE * origin.posY + ((Conic) other).equation.coefF * origin.posX)) < TOLERANCE;
			} else if (other instanceof HullPolygon) {
				// check Ax+By+C=0
				int idx = ((HullPolygon) other).edgeIndexNear(origin.posX, origin.posY, 2.0);
				// Second vertex of the edge found near origin, wrapping to vertex 0 after the last
				// edge.
				int k = (idx + 1) % ((HullPolygon) other).points.length;
				useFirst = Math.abs((((HullPolygon) other).points[idx].posX - origin.posX)
						* (((HullPolygon) other).points[k].posY - origin.posY)
						- (((HullPolygon) other).points[k].posX - origin.posX)
								* (((HullPolygon) other).points[idx].posY - origin.posY)) < TOLERANCE;
			}
			break;
		case KIND_EQUIDISTANT:
			// Equal distances from origin to pointA and pointB mean origin lies on their
			// perpendicular bisector.
			useFirst = Math.abs(origin.distanceTo(pointA.posX, pointA.posY)
					- origin.distanceTo(pointB.posX, pointB.posY)) < TOLERANCE;
			break;
		case KIND_COLLINEAR:
			// check Ax+By+C=0
			useFirst = Math.abs((pointA.posX - origin.posX) * (pointB.posY - origin.posY)
					- (pointB.posX - origin.posX) * (pointA.posY - origin.posY)) < TOLERANCE;
			break;
		}
	}

	@Override
	public boolean isNear(int x, int y, double limit) {
		if (useFirst) {
			return pieces[0].isNear(x, y, limit);
		} else {
			return pieces[1].isNear(x, y, limit);
		}
	}

	public void translate(int origX, int origY, double dragX, double dragY) {
		if (useFirst) {
			// Shifts only the label now shown by the drag delta; the hidden label keeps its
			// offset.
			pieces[0].offsetX += dragX - origX;
			pieces[0].offsetY += dragY - origY;
		} else {
			pieces[1].offsetX += dragX - origX;
			pieces[1].offsetY += dragY - origY;
		}
	}

	public void draw(Graphics g, boolean doLabel) {
		if (enabled) {
			if (useFirst) {
				pieces[0].draw(g, doLabel);
			} else {
				pieces[1].draw(g, doLabel);
			}
		}
	}

	public void update() {
		switch (kind) {
		case KIND_PERPENDICULAR:
		case KIND_PARALLEL:
			enabled = (lineA.enabled && lineB.enabled);
			break;
		case KIND_ON_CURVE:
			enabled = (origin.enabled && other.enabled);
			break;
		case KIND_EQUIDISTANT:
		case KIND_COLLINEAR:
			enabled = (origin.enabled && pointA.enabled && pointB.enabled);
			break;
		}
		// The test runs only while every operand of this kind is enabled.
		if (enabled) {
			checkConstraint();
		}
	}
}
