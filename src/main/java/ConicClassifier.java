/**
 * Classifies a general second-degree curve held in a ConicFitter's six coefficients and stores the
 * values a caller needs to draw or measure it in public fields. The coefficients are read as A x²
 * + 2D xy + B y² + 2F x + 2E y + C, which is the form the centre formula solves, with coefA to
 * coefF giving A to F. classify scales a copy so that |A| + |B| + |D| is 3 and A is non-negative.
 * It then branches on D² − AB: zero gives the parabolic cases, negative the ellipse-like cases and
 * positive the hyperbola-like cases. Each call writes type and only the fields its branch reaches;
 * the others keep earlier values, so callers should read only the fields that match type.
 */
public class ConicClassifier {

	public static final int
		TYPE_NONE				= 0,
		TYPE_INTERSECTING_LINES	= 1,
		TYPE_PARALLEL_LINES		= 2,
		TYPE_LINE				= 3,
		TYPE_EMPTY				= 4,
		TYPE_DOUBLE_LINE		= 5,
		TYPE_IMAGINARY			= 6,
		TYPE_POINT				= 7,
		TYPE_ELLIPSE			= 8,
		TYPE_HYPERBOLA			= 9,
		TYPE_PARABOLA			= 10;
	
	/**
	 * Holds one of the TYPE_ constants, set by classify; it tells which of the other fields hold
	 * results.
	 */
	public int type;
	/**
	 * Set only for ellipses and hyperbolas: true when the ellipse's normalized A and B match with
	 * no cross term, or when the hyperbola's two axis vectors are perpendicular.
	 */
	public boolean equalAxes;

	// standard form centre
	public double centerX = 0;
	/**
	 * For ellipses, hyperbolas and intersecting lines this solves A x + D y + F = 0 and D x + B y
	 * + E = 0; for parabolas it comes from the b ≠ 0 formulas.
	 */
	public double centerY = 0;
	// standard form reference constants
	public double normA, normD, normB, determinant;
	// parameters for non-degenerate types
	public double axis1X, axis1Y, axis2X, axis2Y, focusOffset;
	// parameters for line and parallel line types
    public double[] coefficients1 = new double[3];
    /**
     * Each array holds a, b, c of a line a x + b y + c = 0; coefficients2 is written only for the
     * two-line types.
     */
    public double[] coefficients2 = new double[3];

	/**
	 * Starts as TYPE_NONE, so type has a defined value before classify runs.
	 */
	public ConicClassifier() {
		type = TYPE_NONE;
	}

	// releases the coefficient arrays
	protected void finalize() throws Throwable {
		coefficients1 = null;
		coefficients2 = null;
		super.finalize();
	}

    /**
     * eps is compared with raw coefficient sums before scaling and with normalized values after
     * it, so it is an absolute tolerance first and a relative one afterwards.
     */
    public void classify( ConicFitter fit, double eps ) {
        // effectively a zero vector
		double n = Math.abs( fit.coefA ) + Math.abs( fit.coefB ) + Math.abs( fit.coefD );
        // When all six coefficients are near zero, no curve is described.
        if ( n + Math.abs( fit.coefC ) + Math.abs( fit.coefE ) + Math.abs( fit.coefF ) < eps ) {
			type = TYPE_NONE;
			return;
		}

        // calculate the degenerate cases

        if ( n < eps ) {
            // With A, B and D near zero the equation is 2F x + 2E y + C = 0; if F and E are also
            // near zero, only C is left.
            if ( ( Math.abs( fit.coefF ) < eps ) && ( Math.abs( fit.coefE ) < eps ) ) {
                // only the constant term remains
				type = TYPE_EMPTY;
				return;
			}
            // no quadratic terms, a single line
			type = TYPE_LINE;
            // Stored as a, b, c of 2F x + 2E y + C = 0, which doubles the halved linear
            // coefficients back.
            coefficients1[0] = 2 * fit.coefF;
            coefficients1[1] = 2 * fit.coefE;
            coefficients1[2] = fit.coefC;
			return;
        }

        // Example: A = 2, B = 1, D = −1 gives n = 4 and scale 0.75, so the copy has A = 1.5, B =
        // 0.75, D = −0.75 and |A| + |B| + |D| = 3; the curve is unchanged.
        double scale = 3 / n;

        // always scale so as to keep the 'x^2' coefficient positive
		if ( fit.coefA < 0 ) {
			scale = -scale;
		}

        // The fit's coefficients are only read; all later changes go to this copy.
        ConicFitter working = new ConicFitter();

        working.coefA = fit.coefA * scale;
        working.coefB = fit.coefB * scale;
        working.coefC = fit.coefC * scale;
        working.coefD = fit.coefD * scale;
        working.coefE = fit.coefE * scale;
        working.coefF = fit.coefF * scale;

        // calculate the special case quantities, then test for true conics

		determinant = ( working.coefD * working.coefD ) - ( working.coefA * working.coefB );
        if ( Math.abs( determinant ) < eps ) {
            // zero determinant: parabolic cases
            if ( Math.abs( working.coefA ) > Math.abs( working.coefB ) ) {
                // |A| is the larger squared coefficient
                axis1X = working.coefD;
				axis1Y = -working.coefA;
				axis2X = working.coefA;
				axis2Y = working.coefD;
                // n is reused as (A + B)², a scale shared by the remaining formulas of this
                // branch.
                n = ( working.coefA + working.coefB );
				n *= n;
                double p = ( working.coefA * working.coefF ) + ( working.coefD * working.coefE );
				double a = ( working.coefA * working.coefF * working.coefF ) - ( working.coefB * working.coefE * working.coefE );
                double b = 2 * ( ( working.coefA * working.coefE ) - ( working.coefD * working.coefF ) );
                // b is −2 times the dot product of (F, E) with axis1, so near zero the linear part
                // has no component along axis1 and the curve reduces to lines parallel to axis1,
                // or to no points.
                if ( Math.abs( b ) < eps ) {
                    // special case b = 0
                    double disc = ( p * p ) - ( working.coefA * working.coefC * n );
                    if ( disc < -eps ) {
						// case of null set
						type = TYPE_IMAGINARY;
						return;
					}
                    // p1 is the squared length of axis1; every line built here has the normal
                    // (axis1Y, −axis1X), perpendicular to axis1, and the lines differ only in
                    // their constant.
                    double p1 = ( axis1X * axis1X ) + ( axis1Y * axis1Y );
					if ( disc < eps ) {
                        // case of double line
						disc = p / working.coefA / n;
                        coefficients1[0] = axis1Y;
                        coefficients1[1] = -axis1X;
                        coefficients1[2] = -p1 * disc;
						type = TYPE_DOUBLE_LINE;
						return;
                    }
					// case of pair of parallel lines
					disc = Math.sqrt( disc );
					double root = ( p - disc ) / working.coefA / n;
                    coefficients1[0] = axis1Y;
                    coefficients1[1] = -axis1X;
                    coefficients1[2] = -p1 * root;
					root = ( p + disc ) / working.coefA / n;
                    coefficients2[0] = axis1Y;
                    coefficients2[1] = -axis1X;
                    coefficients2[2] = -p1 * root;
					type = TYPE_PARALLEL_LINES;
					return;
				}
                // case b != 0
                centerX = ( ( working.coefD * working.coefC * n ) - ( 2 * working.coefA * working.coefE * p ) + ( working.coefD * a ) ) / n / b;
                centerY = ( ( -working.coefA * working.coefC * n ) + ( 2 * ( working.coefF * working.coefB * p ) ) + ( working.coefA * a ) ) / n / b;
                focusOffset = working.coefA * n / b;
				type = TYPE_PARABOLA;
				return;
			} else {
                // |B| is the larger squared coefficient
                axis1X = -working.coefB;
				axis1Y = working.coefD;
				axis2X = -working.coefD;
				axis2Y = -working.coefB;
                n = working.coefA + working.coefB;
                n *= n;
                double p = ( working.coefB * working.coefE ) + ( working.coefD * working.coefF );
				double a = ( working.coefB * working.coefE * working.coefE ) - ( working.coefA * working.coefF * working.coefF );
                double b = 2 * ( ( working.coefB * working.coefF ) - ( working.coefD * working.coefE ) );
                if ( Math.abs( b ) < eps ) {
                    // special case b = 0
                    double disc = ( p * p ) - ( working.coefB * working.coefC * n );
                    if ( disc < -eps ) {
						// case of null set
						type = TYPE_IMAGINARY;
						return;
					}
                    double p1 = ( axis1X * axis1X ) + ( axis1Y * axis1Y );
					if ( disc < eps ) {
                        // case of double line
						disc = p / working.coefB / n;
                        coefficients1[0] = axis1Y;
                        coefficients1[1] = -axis1X;
                        coefficients1[2] = p1 * disc;
						type = TYPE_DOUBLE_LINE;
						return;
					}
					// case of pair of parallel lines
					disc = Math.sqrt( disc );
					double root = ( p - disc ) / working.coefB / n;
                    coefficients1[0] = axis1Y;
                    coefficients1[1] = -axis1X;
					coefficients1[2] = p1 * root;
					root = ( p + disc ) / working.coefB / n;
                    coefficients2[0] = axis1Y;
                    coefficients2[1] = -axis1X;
					coefficients2[2] = p1 * root;
					type = TYPE_PARALLEL_LINES;
					return;
                }
                // case b != 0
                centerX = ( ( -working.coefB * working.coefC * n ) + ( 2 * working.coefE * working.coefA * p ) + ( working.coefB * a ) ) / n / b;
                centerY = ( ( working.coefD * working.coefC * n ) - ( 2 * ( working.coefB * working.coefF * p ) ) + ( working.coefD * a ) ) / n / b;
				focusOffset = working.coefB * n / b;
				type = TYPE_PARABOLA;
				return;
			}
		}

        // true conics

		// calculate the centre
        centerX = ( ( working.coefB * working.coefF ) - ( working.coefD * working.coefE ) ) / determinant;
        centerY = ( ( working.coefA * working.coefE ) - ( working.coefD * working.coefF ) ) / determinant;
        // Moving the origin to the centre removes the linear terms, and the new constant is the
        // curve's value at the centre: C − (A x0² + 2D x0 y0 + B y0²).
        working.coefC -= working.coefA * centerX * centerX + 2 * working.coefD * centerX * centerY + working.coefB * centerY * centerY;

        // Negative D² − AB means the quadratic part is definite: the result is an ellipse, a
        // single point or no points.
        if ( determinant < 0 ) {
			// keep A + B non-negative
			if ( working.coefA + working.coefB < 0 ) {
				// Negating the whole equation keeps the curve but makes the quadratic part
				// positive, so the sign of C alone decides the case below.
				working.coefA = -working.coefA;
				working.coefB = -working.coefB;
				working.coefD = -working.coefD;
				working.coefC = -working.coefC;
			}
            // A positive form plus a positive constant has no real points, a zero constant leaves
            // only the centre, and a negative constant gives an ellipse.
            if ( Math.abs( working.coefC ) < eps ) {
				type = TYPE_POINT;
				return;
            } else if ( working.coefC > 0 ) {
				// case of null set
				type = TYPE_IMAGINARY;
				return;
            } else {
				type = TYPE_ELLIPSE;
				// Dividing by the negative C turns the centred equation into normA x² + 2normD xy
				// + normB y² + 1 = 0 with normB negative, so the quantities under the roots below
				// are positive.
				normA = working.coefA / working.coefC;
				normB = working.coefB / working.coefC;
				normD = working.coefD / working.coefC;
				determinant = determinant / working.coefC / working.coefC;
				// axis1 reaches the ellipse on the y axis, and axis2 is the conjugate
				// semi-diameter that also lies on the ellipse.
				axis1X = 0;
				axis1Y = Math.sqrt( -1 / normB );
				axis2X = Math.sqrt( normB / determinant );
				axis2Y = normD * Math.sqrt( 1 / determinant / normB );
                // Swaps the axes so that the cross product axis1 × axis2 is non-negative, giving a
                // counter-clockwise pair.
                if ( ( axis1X * axis2Y ) - ( axis1Y * axis2X ) < 0 ) {
                    double p = axis1X;
					axis1X = axis2X;
					axis2X = p;
                    p = axis1Y;
					axis1Y = axis2Y;
					axis2Y = p;
				}
				if ( ( Math.abs( normA - normB ) < eps ) && ( Math.abs( normD ) < eps ) ) {
					// equal squared coefficients and no cross term
					equalAxes = true;
				} else {
					equalAxes = false;
				}
				type = TYPE_ELLIPSE;
				return;
            }
		}

        // pick the largest of |A|, |B|, |A+B+2D|, |A+B-2D| to build the axes from
		double p = Math.sqrt( determinant );
		int j = 0;
		double m = Math.abs( working.coefA );
		double a;
        if ( ( a = Math.abs( working.coefB ) ) > m ) {
			j = 1;
			m = a;
        }
        if ( ( a = Math.abs( working.coefA + working.coefB + ( 2 * working.coefD ) ) ) > m ) {
			j = 2;
			m = a;
        }
        if ( ( a = Math.abs( working.coefA + working.coefB - ( 2 * working.coefD ) ) ) > m ) {
			j = 3;
			m = a;
		}
        switch ( j ) {
		case 0:
            // Example x² − y² = 0: the copy has A = 1.5, B = −1.5, D = 0, determinant 2.25 and p =
            // 1.5; |A| wins the tie, so axis1 = (1.5, 1.5) and axis2 = (1.5, −1.5).
            axis1X = -working.coefD + p;
			axis1Y = working.coefA;
			axis2X = working.coefD + p;
			axis2Y = -working.coefA;
			p = working.coefA;
			break;
		case 1:
            axis1X = working.coefB;
			axis1Y = -working.coefD + p;
			axis2X = -working.coefB;
			axis2Y = working.coefD + p;
			p = working.coefB;
			break;
		case 2:
            axis1X = working.coefD + working.coefB + p;
            axis1Y = -working.coefA - working.coefD + p;
            axis2X = -working.coefD - working.coefB + p;
            axis2Y = working.coefA + working.coefD + p;
            p = working.coefA + working.coefB + ( 2 * working.coefD );
			break;
		case 3:
            axis1X = working.coefD - working.coefB - p;
            axis1Y = -working.coefA + working.coefD + p;
            axis2X = -working.coefD + working.coefB - p;
            axis2Y = working.coefA - working.coefD + p;
            p = working.coefA + working.coefB - ( 2 * working.coefD );
			break;
		default:
			break;
        }

		// test for degenerate conics
        if ( Math.abs( working.coefC ) < eps ) {
            // case of two lines meeting at the centre
			type = TYPE_INTERSECTING_LINES;
            // Each line uses the normal (axisY, −axisX) and passes through the centre; the x² − y²
            // example gives 1.5x − 1.5y = 0 and −1.5x − 1.5y = 0, which are y = x and y = −x.
            coefficients1[0] = axis1Y;
            coefficients1[1] = -axis1X;
            coefficients1[2] = -( coefficients1[0] * centerX ) - ( coefficients1[1] * centerY );
            coefficients2[0] = axis2Y;
            coefficients2[1] = -axis2X;
            coefficients2[2] = -( coefficients2[0] * centerX ) - ( coefficients2[1] * centerY );
			return;
		}
        // calculate the normalization factor
		type = TYPE_HYPERBOLA;
        normA = working.coefA / working.coefC;
        normB = working.coefB / working.coefC;
        normD = working.coefD / working.coefC;
		// determinant is positive here; dividing by C² puts it on the same scale as normA, normB
		// and normD.
		determinant = Math.abs( determinant ) / working.coefC / working.coefC;
        m = Math.sqrt( ( axis1X * axis1X ) + ( axis1Y * axis1Y ) );
        a = Math.sqrt( ( axis2X * axis2X ) + ( axis2Y * axis2Y ) );
		// m and a are the lengths of the two direction vectors; the stretches make both lengths
		// √(|factor|·m·a), and the sign of factor sets the direction of axis2.
		double factor = 0.25 / determinant / p / working.coefC;
		double stretch1 = Math.sqrt( Math.abs( factor ) * a / m );
        axis1X *= stretch1;
		axis1Y *= stretch1;
        double stretch2 = Math.sqrt( Math.abs( factor ) * m / a );
        if ( factor > 0 ) {
			stretch2 = -stretch2;
        }
		axis2X *= stretch2;
		axis2Y *= stretch2;
        // keep the sum of the first components non-negative
        if ( axis1X + axis2X < 0 ) {
			axis1X = -axis1X;
			axis1Y = -axis1Y;
			axis2X = -axis2X;
			axis2Y = -axis2Y;
		}
        // Same orientation rule as the ellipse: the cross product of the axes is kept
        // non-negative.
        if ( ( axis1X * axis2Y ) - ( axis1Y * axis2X ) < 0 ) {
            m = axis1X;
			axis1X = axis2X;
			axis2X = m;
            m = axis1Y;
			axis1Y = axis2Y;
			axis2Y = m;
		}
        // Perpendicular axes mark a rectangular hyperbola.
        if ( Math.abs( ( axis1X * axis2X ) + ( axis1Y * axis2Y ) ) < eps ) {
			equalAxes = true;
        } else {
			equalAxes = false;
		}
		return;
	}
}
