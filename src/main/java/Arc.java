/*
 * Models a circular arc through three Point2 children, running from the first point through the
 * second to the third. update disables the arc when a child is disabled or two children coincide.
 * Otherwise computeCenter caches the center, radius, start angle and a signed sweep. draw, isNear,
 * isOnCurve, projectTo and placeAlong all read those cached values, so update has to run after any
 * defining point moves. projectTo gives a point riding on the arc a value equal to its fraction of
 * the sweep, and placeAlong turns such a value back into a position.
 */
import java.awt.Graphics;

public class Arc extends DrawableObject {
	/**
	 * The defining points are also stored as children 0 to 2, so update can check them by index.
	 */
	Point2 first, second, third;

	Point2 center;
	/**
	 * These values are cached by computeCenter and are in radians. startAngle is the negated
	 * atan2, so it grows counter-clockwise on the y-down screen, which is the convention
	 * Graphics.drawArc uses. A negative sweepAngle means the arc turns the other way from the
	 * first point.
	 */
	double radius, sweepAngle, startAngle, endAngle, middleAngle;

	/**
	 * While this is set, center and radius keep their previous values, and draw connects the first
	 * and third points with a straight segment.
	 */
	boolean degenerate = false;

	public Arc(Point2 f, Point2 s, Point2 t) {
		first = f;
		second = s;
		third = t;
		childCount = 3;
		children = new DrawableObject[childCount];
		children[0] = first;
		children[1] = second;
		children[2] = third;
		labelKey = "arc";
		if ((!first.visible && !second.visible && !third.visible)
				|| first.attached || second.attached || third.attached)
			visible = false;
		center = new Point2(0.0, 0.0);
	}

	/**
	 * Serves as the minimum separation of defining points in update and as the angle tolerance in
	 * isNear and isOnCurve.
	 */
	static final double EPSILON = 1e-07;

	// Circumcenter of the three points; collinear points mark the arc as degenerate
	void computeCenter() {
		double x1 = first.posX, y1 = first.posY, x2 = second.posX, y2 = second.posY, x3 = third.posX, y3 = third.posY;
		// det is the determinant of the system (x1−x2)X + (y1−y2)Y = c1, (x2−x3)X + (y2−y3)Y = c2,
		// whose Cramer solution is the point equidistant from all three. Example: (1,0), (0,1),
		// (−1,0) give det 2 and c1 = c2 = 0, hence center (0,0) and radius 1.
		double det = (x1 - x2) * (y2 - y3) - (x2 - x3) * (y1 - y2);
		if (Math.abs(det) > 1e-10) {
			double c1 = (x1 * x1 - x2 * x2 + y1 * y1 - y2 * y2) / 2.0;
			double c2 = (x2 * x2 - x3 * x3 + y2 * y2 - y3 * y3) / 2.0;
			center.posX = (c1 * (y2 - y3) - c2 * (y1 - y2)) / det;
			center.posY = (c2 * (x1 - x2) - c1 * (x2 - x3)) / det;
			radius = center.distanceTo(first.posX, first.posY);
			startAngle = -Math.atan2(first.posY - center.posY, first.posX
					- center.posX);
			endAngle = center.positiveAngleAt(third, first);
			middleAngle = center.positiveAngleAt(second, first);
			// If the second point's angle lies beyond the third's, the arc must go the other way
			// round, so the sweep becomes the same end position reached negatively: endAngle − 2π.
			if (middleAngle > endAngle)
				sweepAngle = endAngle - 2 * Math.PI;
			else
				sweepAngle = endAngle;
			degenerate = false;
		} else {
			degenerate = true;
		}
	}

	/**
	 * Each child must be enabled and distinct from every earlier child (pairs 1-0, 2-0, 2-1).
	 * computeCenter runs only when all checks pass, so the cached geometry is left stale while the
	 * arc is disabled.
	 */
	public void update() {
		enabled = true;
		for (int i = 0; i < 3 && enabled; i++)
			if (!children[i].enabled) {
				enabled = false;
				return;
			} else
				for (int j = 0; j < i; j++)
					if (((Point2) children[i]).distanceTo(
							((Point2) children[j]).posX,
							((Point2) children[j]).posY) < EPSILON) {
						enabled = false;
						return;
					}
		computeCenter();
	}

	public void draw(Graphics g, boolean withHandles) {
		if (enabled) {
			// drawArc takes a bounding-box size, so the diameter is twice the rounded radius; on
			// an os.name containing "Mac" it is one pixel larger.
			int width = 2 * (int) Math.round(radius);
			if (System.getProperty("os.name").indexOf("Mac") != -1)
				width++;
			double startAngleDeg = startAngle * 180 / Math.PI;
			double sweepAngleDeg = sweepAngle * 180 / Math.PI;
			int actualStartAngle, actualSweepAngle;
			// Both integer angles are rounded inward so the drawn arc stays inside the true one.
			// Example: start 10.3° and sweep 50.5° give start 11, diff 0.7, and sweep floor(49.8)
			// = 49, ending at 60° before the true 60.8°.
			if (sweepAngle < 0)
				actualStartAngle = (int) Math.floor(startAngleDeg);
			else
				actualStartAngle = (int) Math.ceil(startAngleDeg);
			double diff = Math.abs(actualStartAngle - startAngleDeg);
			if (sweepAngle < 0)
				actualSweepAngle = (int) Math.ceil(sweepAngleDeg + diff);
			else
				actualSweepAngle = (int) Math.floor(sweepAngleDeg - diff);
			double actualStart = actualStartAngle * Math.PI / 180, actualEnd = (actualStartAngle + actualSweepAngle)
					* Math.PI / 180;
			g.setColor(strokeColor);
			// Sweeps of one degree or less, and collinear points, are drawn as the straight chord
			// from first to third instead.
			if (Math.abs(actualSweepAngle) > 1 && !degenerate) {
				// These short segments bridge the gap that rounding leaves between the exact first
				// and third points and the ends of the drawn arc.
				drawSegment(first.posX, first.posY, center.posX + radius
						* Math.cos(actualStart), center.posY - radius
						* Math.sin(actualStart), lineWidth, true, g);
				drawSegment(third.posX, third.posY, center.posX + radius
						* Math.cos(actualEnd), center.posY - radius
						* Math.sin(actualEnd), lineWidth, true, g);
				// There is no break after case 3, so width 3 draws the offsets ±2 and ±1 plus the
				// central arc below (five arcs), and width 2 draws three.
				switch (lineWidth) {
				case 3:
					drawArc((int) Math.round(center.posX - radius + 2), (int) Math
							.round(center.posY - radius + 2), width - 4,
							width - 4, actualStartAngle, actualSweepAngle, g);
					drawArc((int) Math.round(center.posX - radius - 2), (int) Math
							.round(center.posY - radius - 2), width + 4,
							width + 4, actualStartAngle, actualSweepAngle, g);
				case 2:
					drawArc((int) Math.round(center.posX - radius + 1), (int) Math
							.round(center.posY - radius + 1), width - 2,
							width - 2, actualStartAngle, actualSweepAngle, g);
					drawArc((int) Math.round(center.posX - radius - 1), (int) Math
							.round(center.posY - radius - 1), width + 2,
							width + 2, actualStartAngle, actualSweepAngle, g);
				}
				drawArc((int) Math.round(center.posX - radius), (int) Math
						.round(center.posY - radius), width, width,
						actualStartAngle, actualSweepAngle, g);
			} else
				drawSegment(first.posX, first.posY, third.posX, third.posY,
						lineWidth, true, g);
		}
	}

	public boolean isNear(int x, int y, double lim) {
		double d = center.distanceTo(x, y);
		boolean between = false;
		double angleX = center.angleTo(x, y, first.posX, first.posY);
		// A point counts as between the ends when its angle from the first point, as reported by
		// angleTo, falls within the sweep. For a negative sweep the angle is compared after
		// subtracting 2π. The result also requires the distance from the center to be within lim
		// of the radius.
		if (sweepAngle > -EPSILON) {
			if (angleX < sweepAngle)
				between = true;
		} else if (angleX - 2 * Math.PI > sweepAngle)
			between = true;
		return d <= radius + lim && d >= radius - lim && between;
	}

	public boolean isOnCurve(double mouseX, double mouseY) {
		double d = center.distanceTo(mouseX, mouseY);
		boolean between = false;
		double angle = center.angleTo(mouseX, mouseY, first.posX, first.posY);
		// An angle within EPSILON of 0 or 2π returns true at once, with no check of the distance
		// from the center. Otherwise the radius band is fixed at ±1.
		if (Math.abs(angle) < EPSILON)
			return true;
		if (sweepAngle > -EPSILON && angle < sweepAngle)
			between = true;
		else if (Math.abs(angle - 2 * Math.PI) < EPSILON)
			return true;
		else if (angle - 2 * Math.PI > sweepAngle - EPSILON)
			between = true;
		return d <= radius + 1 && d >= radius - 1 && between;
	}

	public void translate(int mouseX, int mouseY, double absX, double absY) {
		double dx = absX - mouseX, dy = absY - mouseY;
		// Each visible defining point moves by the drag offset (absX − mouseX, absY − mouseY);
		// hidden points stay put.
		if (first.visible)
			first.translate(mouseX, mouseY, first.posX + absX - mouseX, first.posY
					+ absY - mouseY);
		if (second.visible)
			second.translate(mouseX, mouseY, second.posX + absX - mouseX,
					second.posY + absY - mouseY);
		if (third.visible)
			third.translate(mouseX, mouseY, third.posX + absX - mouseX, third.posY
					+ absY - mouseY);
	}

	private void moveOntoCircle(Point2 point) {
		// a is used only when dx and dy are both nonzero. Example: center (0,0), point (3,4), radius
		// 10 gives a = 4/3, offsetX = sqrt(100 / (25/9)) = 6, offsetY = 8, so point becomes (6,8).
		double dx = center.posX - point.posX, dy = center.posY - point.posY, a = dy
				/ dx;
		double offsetX, offsetY;
		// Exact zeros are handled separately. A point equal to the center lands at radius to the
		// right of the center.
		if (dy == 0) {
			if (dx <= 0)
				offsetX = radius;
			else
				offsetX = -radius;
			offsetY = 0;
		} else if (dx == 0) {
			offsetX = 0;
			if (dy < 0)
				offsetY = radius;
			else
				offsetY = -radius;
		} else {
			offsetX = Math.sqrt(radius * radius / (1 + a * a));
			// The offset points from the center toward the original point: when dx > 0 the center
			// lies to its right, so offsetX is negative. The slope a then keeps the same ray.
			if (dx > 0)
				offsetX = -offsetX;
			offsetY = a * offsetX;
		}
		point.posX = center.posX + offsetX;
		point.posY = center.posY + offsetY;
	}

	public void projectTo(double X, double Y, Point2 s) {
		if (enabled) {
			double angle = center.angleTo(X, Y, first.posX, first.posY);
			// This gives the angle the same sign as the sweep, so angle/sweep is a non-negative
			// fraction. Example: sweep π/2 and angle π/4 yield the value 0.5.
			if (angle * sweepAngle < 0)
				angle -= 2 * Math.PI;
			// If s already sits at the target (squared distance below 1e-6), only its value is
			// updated. Otherwise s is rotated about the center toward the target, and if it leaves
			// the arc it snaps to the nearer endpoint with value 0 or 1.
			if (Math.abs((s.posX - X) * (s.posX - X) + (s.posY - Y)
					* (s.posY - Y)) < 1e-6)
				s.setValue(Math.abs(angle / sweepAngle));
			else {
				double at = center.angleTo(s.posX, s.posY, X, Y);
				if (middleAngle > endAngle)
					at -= 2 * Math.PI;
				s.rotateAround(center, Math.cos(at), Math.sin(at));
				if (isOnCurve(s.posX, s.posY))
					s.setValue(Math.abs(angle / sweepAngle));
				else if (first.distanceTo(X, Y) < third.distanceTo(X, Y)) {
					s.posX = first.posX;
					s.posY = first.posY;
					s.setValue(0.0);
				} else {
					s.posX = third.posX;
					s.posY = third.posY;
					s.setValue(1.0);
				}
			}
			// Rotation and snapping can leave s slightly off the radius, so this final step puts
			// it back on the circle.
			moveOntoCircle(s);
		}
	}

	public boolean placeAlong(Point2 point) {
		if (point.enabled && enabled) {
			// The point restarts at the first point and is rotated about the center by an angle
			// proportional to its value. This method reports true even when either object is
			// disabled and nothing moves.
			double angle = -point.getValue() * sweepAngle;
			if (angle * sweepAngle < endAngle)
				angle -= 2 * Math.PI;
			point.posX = first.posX;
			point.posY = first.posY;
			point.rotateAround(center, Math.cos(angle), Math.sin(angle));
		}
		return true;
	}

}
