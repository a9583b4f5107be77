/*
 * Draws and edits an on-screen coordinate system made of an origin Point2 and two axis vectors,
 * deltaX/deltaY, each giving one unit of its axis in screen coordinates. adjustStep picks a tick
 * step per axis from a 1-2-5 sequence so that one step spans a readable distance, and drawAxis
 * renders the arrow, label, ticks and step value. isNear records in firstAxisNearer and shift
 * whether the pointer is on an axis or on one of its ticks. moveTo uses those fields, so it relies
 * on isNear having run first: a tick drag rescales an axis, while an axis drag rotates it. update
 * rebuilds both DirectedLines from the origin and the vectors, or from the two defining points
 * when they exist.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.text.NumberFormat;
import java.util.Locale;

public class CoordinateSystem extends DrawableObject {
	/**
	 * firstPoint and secondPoint are non-null only when the system was built from three points;
	 * moveTo and update branch on firstPoint.
	 */
	Point2 origin, firstPoint = null, secondPoint = null;

	DirectedLine[] axes;

	/**
	 * Axis values between ticks, one per axis. They are kept by adjustStep in the sequence …, 0.1,
	 * 0.2, 0.5, 1, 2, 5, 10, …
	 */
	double[] steps;

	/**
	 * The signed axis value of the tick under the pointer, set by isNear; 0 means the pointer is
	 * on the axis but not on a tick.
	 */
	double shift = 0;

	double[] deltaX, deltaY;

	/**
	 * Tells moveTo which axis isNear found closer to the pointer.
	 */
	boolean firstAxisNearer;

	Locale locale;

	/** 0: Cartesian, both axes shown; else polar, only axes[0] shown, angles in degrees (1),
	 * grads (2) or radians. */
	int measureMode;

	/** The grid on this system is shown; its points on an axis are skipped. */
	boolean gridVisible, offAxisOnly;

	/**
	 * Both axes start at the origin and end one unit away along their vectors, and the steps start
	 * at 1 before adjustStep adapts them to the vector lengths.
	 */
	public CoordinateSystem(Point2 o, double dx[], double dy[]) {
		origin = o;
		deltaX = new double[2];
		deltaY = new double[2];
		childCount = 1;
		children = new DrawableObject[childCount];
		children[0] = origin;
		deltaX[0] = dx[0];
		deltaX[1] = dx[1];
		deltaY[0] = dy[0];
		deltaY[1] = dy[1];
		axes = new DirectedLine[2];
		steps = new double[2];
		steps[0] = steps[1] = 1;
		axes[0] = new DirectedLine(o, dx[0], dy[0]);
		axes[1] = new DirectedLine(o, dx[1], dy[1]);
		labelKey = "coordinate_system";
		strokeColor = Color.black;
		lineWidth = 1;
		for (int i = 0; i < 2; i++)
			adjustStep(i);
		if (!o.enabled)
			enabled = false;
	}

	/**
	 * The vectors are the offsets of x and y from o. A system built this way is hidden and is
	 * disabled whenever either point is.
	 */
	public CoordinateSystem(Point2 o, Point2 x, Point2 y) {
		this(o, new double[] { x.posX - o.posX, y.posX - o.posX }, new double[] {
				x.posY - o.posY, y.posY - o.posY });
		firstPoint = x;
		secondPoint = y;
		if (!firstPoint.enabled || !secondPoint.enabled)
			enabled = false;
		visible = false;
	}

	void setDisplayX(int value) {
		measureMode = value;
	}

	/**
	 * The first loop shrinks the step while one step spans more than 2·(unitScale+1) screen units,
	 * and the second loop grows it while one step spans less than unitScale − 1. The leading digit
	 * picks the factor: 1 → 0.5 → 0.2 (÷2.5 from a 5) → 0.1 when shrinking, and 1 → 2 → 5 (×2.5
	 * from a 2) → 10 when growing.
	 */
	private void adjustStep(int i) {
		while (origin.distanceTo(origin.posX + steps[i] * deltaX[i], origin.posY
				+ steps[i] * deltaY[i]) > 2 * (CabriJava.unitScale + 1)) {
			int exp = (int) Math.floor(Math.log(steps[i]) / Math.log(10));
			if (Math.abs(steps[i] / Math.pow(10, exp) - 5) < 0.1)
				steps[i] /= 2.5;
			else
				steps[i] /= 2;
		}
		while (origin.distanceTo(origin.posX + steps[i] * deltaX[i], origin.posY
				+ steps[i] * deltaY[i]) < CabriJava.unitScale - 1) {
			int exp = (int) Math.floor(Math.log(steps[i]) / Math.log(10));
			if (Math.abs(steps[i] / Math.pow(10, exp) - 2) < 0.1)
				steps[i] *= 2.5;
			else
				steps[i] *= 2;
		}
	}

	public void drawAxis(int direction, Graphics g) {
		g.setColor(strokeColor);
		Font oldFont = g.getFont();
		g.setFont(new Font("Serif", Font.PLAIN, 9));
		int dx = 0, dy = 0;
		// Ticks run roughly across the axis. A mostly horizontal axis gets vertical ticks and a
		// mostly vertical one gets horizontal ticks; in between the tick is diagonal, with its
		// sign flipped when the axis slopes the other way.
		if (2 * Math.abs(deltaY[direction]) < Math.abs(deltaX[direction]))
			dy = lineWidth;
		else if (Math.abs(deltaY[direction]) < 2 * Math.abs(deltaX[direction])) {
			dx = -lineWidth;
			dy = lineWidth;
			if (deltaY[direction] * deltaX[direction] < 0)
				dx = lineWidth;
		} else
			dx = lineWidth;
		double sx = axes[direction].start.posX, sy = axes[direction].start.posY, ex = sx
				+ deltaX[direction], ey = sy + deltaY[direction];
		Matrix2x2 segment = new Matrix2x2(sx, sy, ex, ey);
		// The unit segment is extended and clipped to the clip rectangle. Nothing is drawn when
		// clipSegment returns false, but the font is still restored.
		extendSegment(segment);
		Rectangle rect = g.getClipBounds();
		if (axes[direction].start.clipSegment(segment, rect)) {
			double x0 = segment.topLeft - applet.offsetX;
			double x1 = segment.bottomLeft - applet.offsetX;
			double y0 = segment.topRight - applet.offsetY;
			double y1 = segment.bottomRight - applet.offsetY;
			drawSegment(x0, y0, x1, y1, lineWidth, false, g);
			g.setColor(new Color(221, 0, 0));
			int offset = 2 + lineWidth;
			int sX = (int) (Math.round(x1)), ex_ = (int) Math.round(x0), sY = (int) Math
					.round(y1), ey_ = (int) Math.round(y0);
			double l = Math.sqrt((sX - ex_) * (sX - ex_) + (sY - ey_)
					* (sY - ey_));
			// (dx_, dy_) has length offset and points toward the (x0, y0) end. The two segments
			// below go back from that end, turned to either side, to form the arrowhead, and the
			// axis letter sits three times as far back.
			int dx_ = (int) (offset * (ex_ - sX) / l), dy_ = (int) (offset
					* (ey_ - sY) / l);
			int thick = Math.min(lineWidth + 1, 3);
			drawSegment(ex_, ey_, ex_ - dx_ - dy_, ey_ - dy_ + dx_, thick,
					false, g);
			drawSegment(ex_, ey_, ex_ - dx_ + dy_, ey_ - dy_ - dx_, thick,
					false, g);
			String axis = "x";
			if (direction == 1)
				axis = "y";
			drawText(axis, ex_ - (dx_ + dy_) * 3, ey_ - 3 * (dy_ - dx_) + 1, g);
			// calculation and draw of ticks
			for (int i = 0; i < 2; i++)
				adjustStep(i);
			int k = 0;
			// The first tick index k is computed along whichever coordinate differs more from the
			// origin. This avoids dividing by a tiny delta component on a nearly vertical or
			// horizontal axis.
			if (Math.abs(sX - origin.posX) > Math.abs(sY - origin.posY))
				k = (int) Math.ceil((sX - origin.posX)
						/ (steps[direction] * deltaX[direction]));
			else
				k = (int) Math.ceil((sY - origin.posY)
						/ (steps[direction] * deltaY[direction]));
			double px = origin.posX + k * steps[direction] * deltaX[direction];
			double py = origin.posY + k * steps[direction] * deltaY[direction];
			double xmin = rect.x - applet.offsetX, xmax = rect.x + rect.width
					- applet.offsetX;
			double ymin = rect.y - applet.offsetY, ymax = rect.y + rect.height
					- applet.offsetY;
			// Each range is tested in both orders, so the walk does not depend on the sign of the
			// step vector. The tick at the origin itself is skipped.
			while (((px >= xmin && px <= xmax) || (px <= xmin && px >= xmax))
					&& ((py >= ymin && py <= ymax) || (py <= ymin && py >= ymax))) {
				if (Math.abs(px - origin.posX) > 0.001 || Math.abs(py - origin.posY) > 0.001)
					drawLine((int) (px - dx), (int) (py - dy), (int) (px + dx),
							(int) (py + dy), g);
				px += steps[direction] * deltaX[direction];
				py += steps[direction] * deltaY[direction];
			}
			// The step value is printed in the system's locale just past the first tick on the
			// positive side.
			drawText(NumberFormat.getNumberInstance(locale).format(
					steps[direction]), (int) (origin.posX + steps[direction]
					* deltaX[direction] + 2), (int) (origin.posY + steps[direction]
					* deltaY[direction] + 9), g);
		}
		g.setFont(oldFont);
	}

	public void draw(Graphics g, boolean withHandles) {
		if (enabled) {
			drawAxis(0, g);
			// Only measureMode 0 draws the second axis.
			if (measureMode == 0)
				drawAxis(1, g);
		}
	}

	public boolean isNear(int X, int Y, double lim) {
		double d1 = axes[0].distanceTo(X, Y), d2;
		if (measureMode == 0)
			d2 = axes[1].distanceTo(X, Y);
		else
			d2 = Double.MAX_VALUE;
		if (d1 < lim || d2 < lim) {
			firstAxisNearer = d1 < d2;
			double d = origin.distanceTo(X, Y);
			int index = 0;
			if (!firstAxisNearer)
				index = 1;
			double step = origin.distanceTo(origin.posX + steps[index]
					* deltaX[index], origin.posY + steps[index] * deltaY[index]);
			// n is the nearest tick count along the closer axis. Example: ticks 40 apart, pointer
			// 81 from the origin, lim 3 give n = 2 and |80 − 81| < 3, so the tick is hit.
			int n = Math.round((float) (d / step));
			if (Math.abs(step * n - d) < lim) {
				double vx = axes[index].end.posX - axes[index].start.posX, vy = axes[index].end.posY
						- axes[index].start.posY;
				// A positive dot product of the axis direction with (start − pointer) means the
				// pointer lies behind the origin, so shift is negative. A zero-length axis is also
				// treated as negative.
				if ((vx == 0 && vy == 0)
						|| vx * (axes[index].start.posX - X) + vy
								* (axes[index].start.posY - Y) > 0.01)
					shift = -n * steps[index];
				else
					shift = n * steps[index];
				if (shift != 0)
					labelKey = "unit";
				else
					labelKey = "coordinate_system";
			} else {
				labelKey = "coordinate_system";
				shift = 0.0;
			}
			// The method reports true for any point near an axis, whether or not a tick was hit.
			return true;
		} else
			shift = 0.0;
		return false;
	}

	public boolean placeAlong(Point2 s) {
		if (s.enabled && enabled)
			axes[s.index].placeAlong(s);
		return true;
	}

	public void projectTo(double x, double y, Point2 s) {
		if (enabled)
			axes[s.index].projectTo(x, y, s);
	}

	public void moveTo(int mouseX, int mouseY, double absX, double absY,
			boolean keyDown) {
		// A system defined by points moves rigidly: all three points are translated by the drag
		// offset.
		if (firstPoint != null) {
			firstPoint.translate(mouseX, mouseY, firstPoint.posX + absX - mouseX,
					firstPoint.posY + absY - mouseY);
			secondPoint.translate(mouseX, mouseY,
					secondPoint.posX + absX - mouseX, secondPoint.posY + absY
							- mouseY);
			origin.translate(mouseX, mouseY, origin.posX + absX - mouseX,
					origin.posY + absY - mouseY);
		} else if (shift != 0) {
			int index = 0;
			if (!firstAxisNearer)
				index = 1;
			double a = deltaY[index] / deltaX[index], dx0 = deltaX[index], dy0 = deltaY[index];
			boolean vertical = false;
			if (Math.abs(deltaX[index]) < 0.001)
				vertical = true;
			Point2 on = null;
			// With keyDown the new tick position snaps to a whole number of steps from the origin.
			// Otherwise it is taken from the axis by pick.
			if (keyDown) {
				double len = origin.distanceTo(absX, absY);
				int n;
				if (!firstAxisNearer)
					n = 1;
				else
					n = 0;
				int units = (int) (len / (origin.distanceTo(origin.posX
						+ steps[n] * deltaX[n], origin.posY + steps[n]
						* deltaY[n])));
				double pshift = 0.0;
				double vx = axes[index].end.posX - axes[index].start.posX, vy = axes[index].end.posY
						- axes[index].start.posY;
				if ((vx == 0 && vy == 0)
						|| vx * (axes[index].start.posX - absX) + vy
								* (axes[index].start.posY - absY) > 0.01)
					pshift = -units * steps[index];
				else
					pshift = units * steps[index];
				on = new Point2(origin.posX + pshift * deltaX[index], origin.posY
						+ pshift * deltaY[index]);
			} else
				on = axes[index].pick(absX, absY);
			// The new unit is the tick's new offset divided by shift, keeping the slope a.
			// Example: shift 2 and the tick now 100 right of the origin give deltaX 50. A vertical
			// axis rescales only deltaY, and moves under 0.1 change nothing.
			if (vertical) {
				if (Math.abs(on.posY - origin.posY) > 0.1)
					deltaY[index] = (on.posY - origin.posY) / shift;
			} else if (Math.abs(on.posX - origin.posX) > 0.1) {
				deltaX[index] = (on.posX - origin.posX) / shift;
				deltaY[index] = deltaX[index] * a;
			}
			axes[index].end.posX = origin.posX + deltaX[index];
			axes[index].end.posY = origin.posY + deltaY[index];
			// Rescaling the first axis scales the second by the same ratio, so both keep their
			// proportions.
			if (index == 0) {
				if (vertical) {
					deltaX[1] *= deltaY[0] / dy0;
					deltaY[1] *= deltaY[0] / dy0;
				} else {
					deltaX[1] *= deltaX[0] / dx0;
					deltaY[1] *= deltaX[0] / dx0;
				}
				axes[1].end.posX = origin.posX + deltaX[1];
				axes[1].end.posY = origin.posY + deltaY[1];
			}
		} else {
			double angle = 0, sin = 0, cos = 0;
			if (firstAxisNearer) {
				angle = origin.rawAngle(axes[0].end.posX, axes[0].end.posY,
						absX, absY);
				if (keyDown) {
					double st0 = Math
							.atan2(
									axes[0].end.posY - axes[0].start.posY,
									axes[0].end.posX
											- axes[0].start.posX);
					// keyDown snaps the axis's absolute direction to a multiple of π/12 (15°).
					// Example: direction 0 and a turn of 0.3 rad give round(1.146) = 1, so the
					// turn becomes π/12.
					angle = Math.round((angle + st0) * 12 / Math.PI) * Math.PI
							/ 12 - st0;
				}
				cos = Math.cos(angle);
				sin = Math.sin(angle);
				axes[0].end.rotateAround(origin, Math.cos(angle), Math
						.sin(angle));
				double dx1 = deltaX[0], dy1 = deltaY[0];
				deltaX[0] = cos * dx1 - sin * dy1;
				deltaY[0] = sin * dx1 + cos * dy1;
			} else {
				angle = origin.rawAngle(axes[1].end.posX, axes[1].end.posY,
						absX, absY);
				if (keyDown) {
					double st1 = Math
							.atan2(
									axes[1].end.posY - axes[1].start.posY,
									axes[1].end.posX
											- axes[1].start.posX);
					angle = Math.round((angle + st1) * 12 / Math.PI) * Math.PI
							/ 12 - st1;
				}
				cos = Math.cos(angle);
				sin = Math.sin(angle);
			}
			// the second axis turns with either axis
			axes[1].end.rotateAround(origin, Math.cos(angle), Math.sin(angle));
			double dx1 = deltaX[1], dy1 = deltaY[1];
			deltaX[1] = cos * dx1 - sin * dy1;
			deltaY[1] = sin * dx1 + cos * dy1;
			angle = origin.rawAngle(axes[0].end.posX, axes[0].end.posY,
					axes[1].end.posX, axes[1].end.posY);
			// Axes that end up parallel or opposite within tolerance disable the system until a
			// later rotation separates them.
			if (Math.abs(angle) < 0.001
					|| Math.abs(angle - Math.PI) < 0.00001)
				enabled = false;
			else
				enabled = true;
		}
	}

	/**
	 * Translating is an unsnapped drag, and this four-argument moveTo is a snapped one.
	 */
	public void translate(int mouseX, int mouseY, double absX, double absY) {
		moveTo(mouseX, mouseY, absX, absY, false);
	}

	public void moveTo(int mouseX, int mouseY, double absX, double absY) {
		moveTo(mouseX, mouseY, absX, absY, true);
	}

	public void update() {
		if (origin.enabled) {
			enabled = true;
			// When defining points exist, the vectors are recomputed from them here, which
			// overrides any rescale or rotation that moveTo stored.
			if (firstPoint != null) {
				if (!firstPoint.enabled || !secondPoint.enabled)
					enabled = false;
				deltaX[0] = firstPoint.posX - origin.posX;
				deltaX[1] = secondPoint.posX - origin.posX;
				deltaY[0] = firstPoint.posY - origin.posY;
				deltaY[1] = secondPoint.posY - origin.posY;
			}
			axes[0].start.posX = origin.posX;
			axes[0].start.posY = origin.posY;
			axes[1].start.posX = origin.posX;
			axes[1].start.posY = origin.posY;
			axes[0].end.posX = origin.posX + deltaX[0];
			axes[0].end.posY = origin.posY + deltaY[0];
			axes[1].end.posX = origin.posX + deltaX[1];
			axes[1].end.posY = origin.posY + deltaY[1];
		} else
			enabled = false;
	}

}
