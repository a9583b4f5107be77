/**
 * Computes one intersection point of two conics, chosen by a selector. solve substitutes the
 * parameterised second curve into the first curve's implicit equation, solves the resulting
 * quartic and picks a root by selector and root count. It then maps that root back to coordinates
 * through the second curve's tracer. The point stays disabled when either curve is disabled or the
 * chosen root is missing. It is also disabled when an enabled point recorded for the same curve
 * pair in the shared EdgeRecord list already sits at that spot. update re-runs solve.
 */
class IntersectionPoint2 extends Point2 {
	Conic firstCurve;
	Conic secondCurve;
	long selector;
	static final int KIND_ELLIPSE = 8;
	static final int KIND_HYPERBOLA = 9;
	static final int KIND_PARABOLA = 10;

	public IntersectionPoint2() {
		super(0.0, 0.0);
		visible = false;
	}

	public IntersectionPoint2(Conic first, Conic second, long sel) {
		this();
		firstCurve = first;
		secondCurve = second;
		// Keeps selector in 0..127: 70000 % 65536 = 4464 and 4464 & 127 = 112. Only values 0 to 3
		// can ever enable the point.
		selector = ((sel % 65536L) & 127L);
		solve();
	}

	public void solve() {
		// Starting disabled means every early exit or missing root leaves the point hidden.
		enabled = false;
		if (!(firstCurve.enabled && secondCurve.enabled)) {
			return;
		}
		int numRoots = 0;
		// coefficients of the quartic in the second curve's parameter
		double coef0 = 0.0;
		double coef1 = 0.0;
		double coef2 = 0.0;
		double coef3 = 0.0;
		double coef4 = 0.0;
		double a = firstCurve.equation.coefA;
		double b = firstCurve.equation.coefB;
		double c = firstCurve.equation.coefC;
		double d = firstCurve.equation.coefD;
		double e = firstCurve.equation.coefE;
		double f = firstCurve.equation.coefF;
		double qx = secondCurve.geometry.centerX;
		double qy = secondCurve.geometry.centerY;
		// First conic's equation evaluated at the second curve's center, reused by the
		// type-specific coefficients.
		double fVal = a * qx * qx + b * qy * qy + c + 2.0 * (d * qx * qy + e * qy + f * qx);
		double dx = secondCurve.geometry.axis1X;
		double dy = secondCurve.geometry.axis1Y;
		double ox = secondCurve.geometry.axis2X;
		double oy = secondCurve.geometry.axis2Y;
		double r = secondCurve.geometry.focusOffset;
		// Each branch expands the first equation along the second curve's parameterisation, using
		// its center, its axis vectors and, for the parabola, focusOffset. An unrecognised type
		// leaves all five coefficients at zero.
		if (secondCurve.geometry.type == KIND_ELLIPSE) {
			coef0 = fVal - 2.0 * e * dy - 2.0 * f * dx + b * dy * dy + a * dx * dx + 2.0 * d * dx * dy - 2.0 * d * qx * dy
					- 2.0 * b * qy * dy - 2.0 * d * dx * qy - 2.0 * a * qx * dx;
			coef1 = -4.0 * (d * dx * oy - e * oy + b * dy * oy + a * dx * ox - f * ox + d * ox * dy - b * qy * oy
					- a * qx * ox - d * qx * oy - d * ox * qy);
			coef2 = -2.0 * (b * dy * dy + 2.0 * d * dx * dy - 2.0 * a * ox * ox - 4.0 * d * ox * oy + a * dx * dx - fVal
					- 2.0 * b * oy * oy);
			coef3 = 4.0 * (b * dy * oy + d * ox * dy + a * dx * ox + e * oy + f * ox + d * dx * oy + b * qy * oy
					+ d * qx * oy + d * ox * qy + a * qx * ox);
			coef4 = b * dy * dy + 2.0 * f * dx + 2.0 * e * dy + a * dx * dx + 2.0 * d * dx * dy + fVal
					+ 2.0 * a * qx * dx + 2.0 * b * qy * dy + 2.0 * d * qx * dy + 2.0 * d * dx * qy;
		} else if (secondCurve.geometry.type == KIND_HYPERBOLA) {
			coef0 = b * dy * dy + a * dx * dx + 2.0 * d * dx * dy;
			coef1 = 2.0 * (e * dy + f * dx + d * qx * dy + d * dx * qy + a * qx * dx + b * qy * dy);
			coef2 = 2.0 * (b * dy * oy + d * dx * oy + d * ox * dy + a * dx * ox) + fVal;
			coef3 = 2.0 * (e * oy + f * ox + a * qx * ox + d * qx * oy + d * ox * qy + b * qy * oy);
			coef4 = b * oy * oy + a * ox * ox + 2.0 * d * ox * oy;
		} else if (secondCurve.geometry.type == KIND_PARABOLA) {
			coef0 = 2.0 * d * r * r * dx * dy + b * r * r * dy * dy + a * r * r * dx * dx;
			coef1 = -2.0
					* (d * dy * dy * r - d * r * dx * dx + a * r * dx * dy - b * r * dy * dx);
			coef2 = 2.0
					* (d * r * dx * qy + e * r * dy + b * qy * r * dy + a * qx * r * dx + d * qx * r * dy + f * r * dx
							- d * dx * dy)
					+ a * dy * dy
					+ b * dx * dx;
			coef3 = -2.0 * (d * dy * qy - b * qy * dx - d * qx * dx - e * dx + f * dy + a * qx * dy);
			coef4 = 2.0 * e * qy + c + a * qx * qx + 2.0 * f * qx + b * qy * qy + 2.0 * d * qx * qy;
		}
		QuarticSolver solver = new QuarticSolver(coef0, coef1, coef2, coef3, coef4);
		numRoots = solver.solve();
		solver.sortRoots();
		int firstRootSlot = -1;
		int secondRootSlot = -1;
		// With two real roots only two selector values are valid, and for ellipses and hyperbolas
		// which two depends on the direction from the first center to the second. For deltaX = 5
		// and deltaY = 2, x dominates and is positive, so selector 0 takes roots[0] and selector 3
		// takes roots[1].
		if (numRoots == 2) {
			if (secondCurve.geometry.type == KIND_PARABOLA) {
				firstRootSlot = 0;
				secondRootSlot = 3;
			} else {
				double deltaX = secondCurve.geometry.centerX - firstCurve.geometry.centerX;
				double deltaY = secondCurve.geometry.centerY - firstCurve.geometry.centerY;
				if (Math.abs(deltaX) >= Math.abs(deltaY)) {
					if (deltaX < 0.0) {
						firstRootSlot = 1;
						secondRootSlot = 2;
					} else {
						firstRootSlot = 0;
						secondRootSlot = 3;
					}
				} else {
					if (deltaY < 0.0) {
						firstRootSlot = 1;
						secondRootSlot = 0;
					} else {
						firstRootSlot = 3;
						secondRootSlot = 2;
					}
				}
			}
		}
		double result = 0.0;
		// With four roots the selector rotates through them, starting at 0 except for parabolas,
		// where the start depends on the centers' x order. Selector 2 with baseIndex 3 reads
		// roots[1]. Selectors of 4 and above, and root counts other than 2 or 4, leave the point
		// disabled.
		if (numRoots == 4 && selector < numRoots) {
			enabled = true;
			int baseIndex = 0;
			if (secondCurve.geometry.type == KIND_PARABOLA) {
				if (secondCurve.geometry.centerX < firstCurve.geometry.centerX) {
					baseIndex = 1;
				} else {
					baseIndex = 3;
				}
			}
			result = solver.roots[((int) selector + baseIndex) % 4];
		} else if (numRoots == 2) {
			if ((selector == firstRootSlot) || (selector == secondRootSlot)) {
				if (selector == firstRootSlot) {
					result = solver.roots[0];
				} else {
					result = solver.roots[1];
				}
				enabled = true;
			}
		}
		if (enabled) {
			Vector2D point = secondCurve.tracer.pointOnCurve(result, secondCurve.geometry);
			posX = point.posX;
			posY = point.posY;
			// hide this point if another selector of the same curves already gives this position
			for (int i = 0; i < 4; i++) {
				if (i != selector) {
					// A probe record with key i is built only for lookup and is never registered.
					EdgeRecord edgeRec = new EdgeRecord(this, firstCurve, secondCurve, i);
					int idx = edgeRec.find();
					if (idx == -1) {
						continue;
					}
					Point2 other = edgeRec.getNode(idx);
					// Positions within 1.0E-4 in both coordinates count as the same point, so this
					// one is hidden in favour of the enabled one.
					if (other.enabled && (Math.abs(other.posX - posX) < 1.0E-4)
							&& (Math.abs(other.posY - posY) < 1.0E-4)) {
						enabled = false;
						break;
					}
				}
			}
		}
	}

	public void update() {
		// Disables directly when a curve is off, without re-solving.
		if (!(firstCurve.enabled && secondCurve.enabled)) {
			enabled = false;
			return;
		}
		solve();
	}
}
