// Class for handling tracing of conics, using parametric methods

public class CurveTracer {
	// Tolerances for computations
	private double tolerance = .1;
	private double minY = - 1.0;
	private double minX = - 1.0;
	private double maxX = 1.0;
	private double maxY = 1.0;
	// Some arbitrary tolerance value
	private double epsilon = 0.000001;
	
	// Array of vertices
	public Vertex vertices[] = null;
	private int vertexCount = 0;
	private int capacity = 0;
	private final int growthStep = 20;
	
	// Conic kinds handled by the tracer
	static final int KIND_NONE = 0;
	static final int KIND_INTERSECTING_LINES = 1;
	static final int KIND_PARALLEL_LINES = 2;
	static final int KIND_LINE = 3;
	static final int KIND_EMPTY = 4;
	static final int KIND_DOUBLE_LINE = 5;
	static final int KIND_IMAGINARY = 6;
	static final int KIND_POINT = 7;
	static final int KIND_ELLIPSE = 8;
	static final int KIND_HYPERBOLA = 9;
	static final int KIND_PARABOLA = 10;
	
	// Finalize method - clean up code
	protected void finalize() throws Throwable
	{
		vertices = null;
		super.finalize();
	}
	
	// Accessor methods and mutators
	public double getTolerance()
	{
		return tolerance;
	}
	
	public void setTolerance(double tol)
	{
		tolerance = tol;
	}
	
	public double getEpsilon()
	{
		return epsilon;
	}
	
	public void setEpsilon(double eps)
	{
		epsilon = eps;
	}
	
	public void setBounds(double minX, double minY, double maxX, double maxY)
	{
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
	}
	
	public int getVertexCount()
	{
		return vertexCount;
	}
	
	// Method used for adding vertex
	private Vertex addVertex(int vertexType)
	{
		// Resize if need be
		if (vertexCount == capacity)
		{
			// Reallocate vertex array
			Vertex newArray[] = new Vertex[capacity + growthStep];
			
			// Copy array over
			for (int i = 0; i < vertexCount; i++)
			{
				newArray[i] = vertices[i];
				vertices[i] = null;
			}
			// The array grows by growthStep when full. The first call after construction or
			// clear() allocates, since capacity is 0.
			vertices = newArray;
			capacity += growthStep;
		}
		// The new Vertex is already stored when returned, so callers fill it in place.
		vertices[vertexCount] = new Vertex(vertexType);
		vertexCount++;
		return vertices[vertexCount-1];
	}
	
	// Method for clearing vertex array
	public void clear()
	{
		for ( int i= 0; i < vertexCount; i++)
		{
			vertices[i] = null;
		}
		// This restores the initial state, null with capacity 0, that addVertex expects.
		vertices = null;
		capacity = 0;
		vertexCount = 0;
	}
	
	// Adds a single point vertex given in homogeneous coordinates (x, y, w)
	/**
	  *@param coords - the homogeneous coordinates of the point
	  **/
	public void addPointVertex(double coords[])
	{
			double r = Math.abs(coords[0]) + Math.abs(coords[1]);
			// Points with w near zero relative to |x|+|y| are skipped; this includes x = y = w =
			// 0.
			if (Math.abs(coords[2]) <= epsilon*r) return;
			// Type 1 holds one point, (x/w, y/w), with parameter 0.
			Vertex v = addVertex(1);
			v.addPoint(coords[0]/coords[2], coords[1]/coords[2], 0.0);
	}
	
	// Here we clip a line ax+by+c=0 to the bounds of the clipping window.
	/**
	  *@param coeffs - the homogeneous coefficients (a, b, c) of the line
	  **/
	public void clipLineToBounds(double coeffs[])
	{
		double normalizedCoeffs[] = new double[3];
		
		// Normalize the coefficients by the sum of their absolute values
		double r = Math.abs(coeffs[0])+Math.abs(coeffs[1])+Math.abs(coeffs[2]);
		
		// If the line has no coefficients, return.
		if (r < epsilon) return;
		// Divide each component of the coefficients by the sum
		for (int i = 0; i < 3; i++)
		{
			normalizedCoeffs[i] = coeffs[i]/r;
		}
		
		// Return if there is no line: a = b = 0
		if (Math.abs(normalizedCoeffs[0]) + Math.abs(normalizedCoeffs[1]) < epsilon) return;
		
		// Pick a point P on the line that has zero x or y component
		double p_x = 0.0;
		double p_y = 0.0;
		// Pick the point where y = 0
		if (Math.abs(normalizedCoeffs[0]) > Math.abs(normalizedCoeffs[1]))
		{
			// This divides by the larger of |a| and |b|, never the smaller.
			p_x = -normalizedCoeffs[2]/normalizedCoeffs[0];
			p_y = 0.0;
		}
		// Pick the point where x = 0
		else
		{
			p_x = 0.0;
			p_y = -normalizedCoeffs[2]/normalizedCoeffs[1];
		}
		
		// Going to use Liang-Barsky clipping
		// Point continuation along line
		// Line direction
		double d_x = -normalizedCoeffs[1];
		// (-b, a) runs along the line, perpendicular to its normal (a, b).
		double d_y = normalizedCoeffs[0];
		
		// Min and Max values for parameter along line
		double t_min = -Double.MAX_VALUE;
		// The limits start unbounded and are narrowed edge by edge. A direction component within
		// epsilon of zero adds no limit for that pair of edges, and the line is rejected if it lies
		// beyond them.
		double t_max = Double.MAX_VALUE;
		
		// Check the direction of the directional component
		// Where does the line cross the left and right sides of window?
		if (d_x > epsilon)
		{
			// t = (edge value - initial point value) / direction of line component
			// Get the value left of window
			double temp = (minX - p_x)/d_x;
			if (temp > t_min) t_min = temp;
			// Get the value right of window
			temp = (maxX - p_x)/d_x;
			if (temp < t_max) t_max = temp;
		}
		else if (d_x < -epsilon)
		{
			double temp = (minX - p_x)/d_x;
			if (temp < t_max) t_max = temp;
			temp = (maxX - p_x)/d_x;
			if (temp > t_min) t_min = temp;
		}
		else if (p_x < minX || p_x > maxX) return;
		
		if (t_min > t_max) return;
		
		// Where does the line cross the bottom and top sides of the window?
		if (d_y > epsilon)
		{
			// Get the value below the window
			// t = (edge value - inital point value) / direction of line component
			double temp = (minY - p_y)/d_y;
			if (temp > t_min) t_min = temp;
			// Get the value above the window
			// t = (edge value - inital point value) / direction of line component
			temp = (maxY - p_y)/d_y;
			if (temp < t_max) t_max = temp;
		}
		else if (d_y < -epsilon)
		{
			// Get the value above the window
			// t = (edge value - inital point value) / direction of line component
			double temp = (minY - p_y)/d_y;
			if (temp < t_max) t_max = temp;
			// Get the value below the window
			// t = (edge value - initial point value) / direction of line component
			temp = (maxY - p_y)/d_y;
			if (temp > t_min) t_min = temp;
		}
		else if (p_y < minY || p_y > maxY) return;
		
		// The line doesn't intersect the window.
		if (t_min + epsilon > t_max) return;
		
		// There is an intersection.
		// Add two vertices, one for point where t_min, and point where t_max
		// Make a new line vertex, and add two points with their associated parameters
		Vertex v = addVertex(2);
		// Example: x - 0.5 = 0 normalizes to (2/3, 0, -1/3), giving P = (0.5, 0) and direction (0,
		// 2/3). t then runs from -1.5 to 1.5, giving (0.5, -1) to (0.5, 1) in the default window.
		v.addPoint(p_x + d_x*t_min, p_y + d_y*t_min, t_min);
		v.addPoint(p_x + d_x*t_max, p_y + d_y*t_max, t_max);
	}
	
	// Solution to the quadratic a*t^2 + b*t + c = 0
	/**
	  *@param a - coefficient to the 2 power
	  *@param b - coefficient to the 1 power
	  *@param c - coefficient to the 0 power
	  *@param roots - output array for the roots
	  *@return int - number of roots found
	  **/
	public int solveQuadratic( double a, double b, double c, double roots[])
	{
		int rootCount = 0;
		double num[] = new double[2];
		double denom[] = new double[2];
		// Dividing by |a|+|b|+|c| keeps the discriminant within double range without moving the
		// roots. An all-zero equation gives 0 roots and leaves roots untouched.
		double r = Math.abs(a)+Math.abs(b)+Math.abs(c);
		
		if (r < 1e-100) return 0;
		a = a/r;
		b = b/r;
		c = c/r;
		
		// Compute discriminant
		double sqrtTerm = (-b/2.0)*(-b/2.0) - a*c;
		
		// Set up roots accordingly
		if (sqrtTerm <= -Double.MIN_VALUE)
		{
			rootCount = 0;
		}
		else if (sqrtTerm <= Double.MIN_VALUE)
		{
			// A discriminant within ±Double.MIN_VALUE counts as one double root, -b/(2a).
			num[0] = -b/2.0;
			denom[0] = a;
			rootCount = 1;
		}
		else
		{
			sqrtTerm = Math.sqrt(sqrtTerm);
			double qres1, qres2;
			qres1 = -b/2.0+sqrtTerm;
			qres2 = -b/2.0-sqrtTerm;
			// The two roots are q/a and c/q with q = -b/2 ± sqrt(disc). Each root takes the form
			// with the larger divisor, which avoids the cancellation in -b/2 ∓ sqrt. Example a=1,
			// b=-3, c=2: after scaling by 6, q is 1/3 and 1/6, giving roots 1 (c/q) and 2 (q/a).
			// Roots are not sorted.
			if (Math.abs(qres1) > Math.abs(a))
			{
				num[0] = c;
				denom[0] = qres1;
			}
			else
			{
				num[0] = qres2;
				denom[0] = a;
			}
			
			if (Math.abs(qres2) > Math.abs(a))
			{
				num[1] = c;
				denom[1] = qres2;
			}
			else
			{
				num[1] = qres1;
				denom[1] = a;
			}
			rootCount = 2;
		}
		
		// Divide
		for (int i = 0; i < rootCount; i++)
		{
			// A divisor below 1e-100 reports that root as Double.MAX_VALUE. With a = 0, e.g. b=1,
			// c=-1, the roots come back as Double.MAX_VALUE and 1, and the count is still 2.
			if (Math.abs(denom[i]) < 1e-100)
			{
				roots[i] = Double.MAX_VALUE;
			}
			else
			{
				roots[i] = num[i] / denom[i];
			}
		}
		
		return rootCount;
	}
	
	// Distance between 2 points
	/**
	  *@param x_0 - x coordinate of first point
	  *@param y_0 - y coordinate of first point
	  *@param x_1 - x coordinate of second point
	  *@param y_1 - y coordinate of second point
	  *@return double - distance between points
	  **/
	public double distance(double x_0, double y_0, double x_1, double y_1)
	{
		return Math.sqrt((x_0-x_1)*(x_0-x_1)+(y_0-y_1)*(y_0-y_1));
	}
	
	// Find closest parameter value
	/**
	  *@param x - x value
	  *@param y - y value
	  *@param conic - the conic
	  *@return double - parameter value for the point found
	  **/
	public double closestParameter(double x, double y, ConicClassifier conic)
	{
		int countx = 0;
		int county = 0;
		double tx[] = new double[2];
		double ty[] = new double[2];
		
		// Get parameterization for given ConicClassifier type
		double shiftx = 0.0, shifty = 0.0;
		switch (conic.type)
		{
			case KIND_INTERSECTING_LINES:
			case KIND_HYPERBOLA:
				// Candidates are parameters where the curve's x equals x, or its y equals y. For a
				// hyperbola, multiplying cX + a1X·t + a2X/t = x by t gives a1X·t^2 + (cX - x)·t +
				// a2X = 0.
				countx =  solveQuadratic(conic.axis1X, conic.centerX - x, conic.axis2X, tx);
				county =  solveQuadratic(conic.axis1Y, conic.centerY - y, conic.axis2Y, ty);
				break;
			case KIND_PARALLEL_LINES:
			case KIND_DOUBLE_LINE:
			case KIND_PARABOLA:
				// For a parabola, cX + t(t·a1X·focusOffset + a2X) = x rearranges directly into
				// this quadratic.
				countx = solveQuadratic(conic.axis1X*conic.focusOffset, conic.axis2X, conic.centerX - x, tx);
				county = solveQuadratic(conic.axis1Y*conic.focusOffset, conic.axis2Y, conic.centerY - y, ty);
				break;
			case KIND_ELLIPSE:
				// For an ellipse, multiplying x = cX - a1X + 2(a1X + a2X·t)/(1+t^2) by 1+t^2 gives
				// shift·t^2 - 2a2X·t + shift - 2a1X = 0.
				shiftx = x - conic.centerX + conic.axis1X;
				shifty = y - conic.centerY + conic.axis1Y;
				countx = solveQuadratic(shiftx, -2.0*(conic.axis2X),-2.0*conic.axis1X + shiftx, tx);
				county = solveQuadratic(shifty, -2.0*(conic.axis2Y),-2.0*conic.axis1Y + shifty, ty);
				break;
			default:
				break;
		}
		
		// Neither coordinate is reached (a point beyond the curve's extent in x and in y): a
		// spread of parameters stands in for the x candidates, and the nearest one wins.
		if (countx + county == 0)
		{
			tx = new double[63];
			for (countx = 0; countx < 63; countx++)
				tx[countx] = Math.tan((countx - 31)*Math.PI/64.0);
		}
		
		double dist = Double.MAX_VALUE;
		int i = 0, j = 0;
		int indx = 0;
		Vector2D points[] = new Vector2D[countx + county];
		double parampoints[] = new double[countx + county];
		for (i = 0; i < countx; i++)
		{
			points[i] = pointOnCurve(tx[i], conic );
			parampoints[i] = tx[i];
		}
		for (j = 0; j < county; j++)
		{
			points[i+j] = pointOnCurve(ty[j], conic);
			parampoints[ i + j] = ty[j];
		}
		
		
		// The candidate whose curve point lies nearest (x, y) wins. Ties keep the earlier one, and
		// x roots come before y roots.
		for ( int k = 0; k < i + j; k++)
		{
			if (distance(points[k].posX, points[k].posY, x, y) < dist)
			{
				dist = distance(points[k].posX, points[k].posY, x, y);
				indx = k;
			}
		}
		
		// Clamp the parameter magnitude to [1e-100, 1e100]
		if (Math.abs(parampoints[indx])< 1E100 && Math.abs(parampoints[indx])>1e-100)
		{
			// Magnitudes are held within [1e-100, 1e100] so that 1/t and t*t in pointOnCurve stay
			// finite. A zero parameter maps to -1e-100.
			return parampoints[indx];
		}
		
		else if (Math.abs(parampoints[indx]) > 1E100)
		{
			if (parampoints[indx]> 0)
				return 1E100;
			else
				return - 1E100;
		}
		else 
		{
			if (parampoints[indx] > 0)
				return 1e-100;
			else
				return - 1e-100;
		}
		
	}
	
	// Find the point on curve from canonical parameterization
	/**
	  *@param t - parameter
	  *@param conic - the conic
	  *@return parameterized point on curve
	  **/
	public Vector2D pointOnCurve(double t, ConicClassifier conic )
	{
		Vector2D point = new Vector2D(0.0, 0.0);
		
		switch(conic.type)
		{
			case KIND_PARALLEL_LINES:
			case KIND_DOUBLE_LINE:
			case KIND_PARABOLA:
				point.posX = conic.centerX + t*(t*conic.axis1X*conic.focusOffset + conic.axis2X);
				point.posY = conic.centerY + t*(t*conic.axis1Y*conic.focusOffset + conic.axis2Y);
				break;
			case KIND_INTERSECTING_LINES:
			case KIND_HYPERBOLA:
				// t must be nonzero; negative and positive t trace the two branches.
				point.posX = conic.centerX + (conic.axis1X * t + conic.axis2X/t);
				point.posY = conic.centerY + (conic.axis1Y * t + conic.axis2Y/t);
				break;
			case KIND_ELLIPSE:
				// Rational ellipse form: t=0 gives center + axis1, t=±1 gives center ± axis2, and
				// t→±∞ approaches center - axis1.
				point.posX = conic.centerX - conic.axis1X + 2.0*(conic.axis1X + conic.axis2X*t)/(1.0+t*t);
				point.posY = conic.centerY - conic.axis1Y + 2.0*(conic.axis1Y + conic.axis2Y*t)/(1.0+t*t);
				break;
			// Unhandled kinds return the origin.
			default:
				break;
		}
		return point;
	}
	
	// Traces a conic into vertices clipped to the bounds
	/**
	  *@param conic - the conic to trace
	  **/
	public void traceCurve(ConicClassifier conic)
	{
		double coef[] = new double[3];
		
		switch (conic.type)
		{
			case KIND_NONE:
			case KIND_EMPTY:
			case KIND_IMAGINARY:
				return;
			// Pair of lines
			case KIND_INTERSECTING_LINES:
			case KIND_PARALLEL_LINES:
				clipLineToBounds(conic.coefficients1);
				clipLineToBounds(conic.coefficients2);
				return;
			// Single line
			case KIND_LINE:
			case KIND_DOUBLE_LINE:
				clipLineToBounds(conic.coefficients1);
				return;
			case KIND_POINT:
				// A single point at the center
				coef[0] = conic.centerX;
				// A point conic goes to addPointVertex as homogeneous (centerX, centerY, 1), which adds
				// one point vertex.
				coef[1] = conic.centerY;
				coef[2] = 1.0;
				addPointVertex(coef);
				return;
			case KIND_ELLIPSE:
				initQuadricBreakpoints(conic);
				break;
			case KIND_HYPERBOLA:
				initLinearBreakpoints(conic);
				break;
			case KIND_PARABOLA:
				initParabolaBreakpoints(conic);
				break;
			default:
				break;
		}
		// Breakpoints must be in increasing parameter order for both flag passes to read them as
		// consecutive stretches.
		sortBreakpoints(0, breakpointCount);
		
		// Monitor flags when going forward to determine when we exit box
		int outcode = 0x0000;
		int i = 0;
		for (i = 0; i < breakpointCount; i++)
		{
			switch(breakpoints[i].kind)
			{
				case 0x01:
					outcode &= ~MASK_LOW;
					outcode |= FLAG_LOW_A;
					break;
				case 0x02:
					outcode &= ~MASK_LOW;
					outcode |= FLAG_LOW_B;
					break;
				case 0x10:
					outcode &= ~MASK_MID;
					outcode |= FLAG_MID_A;
					break;
				case 0x20:
					outcode &= ~MASK_MID;
					outcode |= FLAG_MID_B;
					break;
				case 0x100:
					outcode &= ~MASK_HIGH;
					outcode |= FLAG_HIGH_A;
					break;
				case 0x200:
					outcode &= ~MASK_HIGH;
					outcode |= FLAG_HIGH_B;
					break;
				default:
					break;
			}
			// The flags of breakpoint i describe the stretch from breakpoint i to i+1. The low
			// nibble tracks the parameter range, the mid nibble the x edges and the high nibble
			// the y edges. An A bit means inside for that group, and kind codes equal the matching
			// FLAG values.
			breakpoints[i].flags = outcode;
		}
		
		// outcode is bitflag that's to be set to the outcode
		for (i = breakpointCount -1; i >= 0; i--)
		{
			// Walking backwards undoes each crossing, so A and B swap. Stretch i-1 is overwritten
			// with the state implied by the crossings ahead of it. This fills groups the forward
			// pass left at zero before their first crossing; a group with no crossing ahead keeps
			// the final forward state.
			switch (breakpoints[i].kind)
			{
				case 0x01:
					outcode &= ~MASK_LOW;
					outcode |= FLAG_LOW_B;
					break;
				case 0x02:
					outcode &= ~MASK_LOW;
					outcode |= FLAG_LOW_A;
					break;
				case 0x10:
					outcode &= ~MASK_MID;
					outcode |= FLAG_MID_B;
					break;
				case 0x20:
					outcode &= ~MASK_MID;
					outcode |= FLAG_MID_A;
					break;
				case 0x100:
					outcode &= ~MASK_HIGH;
					outcode |= FLAG_HIGH_B;
					break;
				case 0x200:
					outcode &= ~MASK_HIGH;
					outcode |= FLAG_HIGH_A;
					break;
				default:
					break;
			}
			if (i > 0) {
				breakpoints[i-1].flags = outcode;
			}
		}
		
		// check if the curve never crosses the vertical or horizontal bounds
		if (((outcode & MASK_MID) == 0) || ((outcode & MASK_HIGH) == 0))
		{
			// Hyperbolas and parabolas are unbounded in both x and y, so no crossing of one pair
			// of edges means no part lies in the window.
			if (conic.type == KIND_HYPERBOLA ||
					conic.type == KIND_PARABOLA)
				return;
			
			// modify all breakpoint flags
			int insideBits = 0;
			// An ellipse with no crossing of the x edges lies wholly inside or wholly outside that
			// slab, and its center decides which. The y check below works the same way.
			if ((outcode & MASK_MID) == 0)
			{
				if ((conic.centerX > minX) && (conic.centerX < maxX))
				{
					insideBits |= FLAG_MID_A;
				}
				else
					return;
			}
			if ((outcode & MASK_HIGH) == 0)
			{
				if ((conic.centerY > minY) && (conic.centerY < maxY))
				{
					insideBits |= FLAG_HIGH_A;
				}
				else
					return;
			}
			
			// insideBits only holds A bits for groups that are zero in every flag, so OR sets them
			// without touching the other groups.
			for (i = 0; i < breakpointCount; i++)
			{
				breakpoints[i].flags |= insideBits;
			}
		}
		// Add all pieces lying inside the box, i.e. where all three flags are set
		for (i = 0; i < breakpointCount; i++)
		{
			// A stretch is drawn only when all three groups read A: inside the parameter range and
			// between both pairs of edges.
			if (breakpoints[i].flags == ( FLAG_LOW_A|FLAG_MID_A|FLAG_HIGH_A))
			{
				Vertex v = addVertex(2);
				switch( conic.type)
				{
					case KIND_ELLIPSE:
					case KIND_PARABOLA:
						// Ellipse and parabola pieces are refined from breakpoint i+1 back to i; a
						// hyperbola piece runs forward only for negative parameters. Depth 8
						// allows up to 256 subsegments per piece.
						refineSegment(conic, v, breakpoints[i+1].x, breakpoints[i+1].y, breakpoints[i].x, breakpoints[i].y, true, 8, breakpoints[i+1].parameter, breakpoints[i].parameter);
						break;
					case KIND_HYPERBOLA:
						if (breakpoints[i].parameter < 0.0)
						{
							refineSegment(conic, v, breakpoints[i].x, breakpoints[i].y, breakpoints[i+1].x, breakpoints[i+1].y, true, 8, breakpoints[i].parameter, breakpoints[i+1].parameter  );
						}
						else
						{
							refineSegment(conic, v, breakpoints[i+1].x, breakpoints[i+1].y, breakpoints[i].x, breakpoints[i].y, true, 8, breakpoints[i+1].parameter, breakpoints[i].parameter);
						}
						break;
					default:
						break;
				}
			}
		}
	}
	
	// Recursive refinement procedure
	/**
	  *@param conic - the conic being traced
	  *@param v - vertex receiving the points
	  *@param x_0 - x coordinate of starting point of segment
	  *@param y_0 - y coordinate of starting point of segement
	  *@param x_1 - x coordinate of endpoint of segment
	  *@param y_1 - y coordinate of endpoint of segment
	  *@param first - flag indicating if this is first vertex
	  *@param depth - int indicating the depth of refinement
	  *@param t_0 - initial parameter value for start point
	  *@param t_1 - final parameter value for end point
	  **/
	private void refineSegment(ConicClassifier conic, Vertex v, double x_0, double y_0, double x_1, double y_1, boolean first, int depth,
			double t_0, double t_1)
	{
		double distToCurve = 0, distAlongCurve = 0, parameterValue = 0.0;
		double dirx = x_1 - x_0;
		double diry = y_1 - y_0;
		
		double dist = Math.sqrt(dirx*dirx + diry*diry);
		dirx = dirx/dist;
		diry = diry/dist;
		double dprime = ((conic.normA)*dirx*dirx + (2*conic.normD)*dirx*diry +
				conic.normB*diry*diry);
		// dprime is dir·M·dir with M = [[normA, normD], [normD, normB]]. The square root needs
		// determinant*dprime > 0, otherwise it yields NaN.
		distAlongCurve = Math.sqrt(1/conic.determinant/dprime);
		
		//Refined vertices
		double new_x = 0.0, new_y = 0.0, new_t = 0.0;
		if ( conic.type != KIND_PARABOLA){
			// For central conics the probe point is the center plus M·dir turned a quarter turn,
			// scaled by distAlongCurve. Its parameter is then recovered with closestParameter.
			new_x = conic.centerX + distAlongCurve * (conic.normD * dirx + conic.normB * diry);
			new_y = conic.centerY - distAlongCurve * (conic.normA * dirx + conic.normD * diry);
			new_t = closestParameter(new_x, new_y, conic);
		}
		else {
			// For a parabola the parameter is the cross product of axis1 with (center - chord
			// midpoint), over |axis1|^2, and the point comes from pointOnCurve.
			new_t = (conic.axis1Y*(conic.centerX - .5*(x_0+x_1)) -(conic.axis1X)*(
					conic.centerY - .5*(y_0+y_1)))/((conic.axis1X)*(conic.axis1X) +
					(conic.axis1Y*conic.axis1Y));
			Vector2D newPoint = pointOnCurve(new_t, conic);
			new_x = newPoint.posX;
			new_y = newPoint.posY;
		}
		
		// Check if we should refine or not
		distToCurve = Math.abs((new_y - .5*(y_0+y_1))*dirx - (new_x-.5*(x_0+x_1))*diry);
		
		// Stop when the probe is within tolerance of the chord line, the chord is shorter than
		// tolerance, or depth runs out. Each stop emits the probe and the end point, plus the
		// start only on the first leaf, so 256 leaves give 513 points.
		if (distToCurve < tolerance || dist < tolerance || depth <= 0)
		{
			if (first) v.addPoint(x_0, y_0, t_0 );
			v.addPoint(new_x, new_y, new_t);
			v.addPoint(x_1, y_1, t_1);
		}
		else
		{
			// The left half goes first and only it inherits first, so points stay in parameter
			// order and shared endpoints are not repeated.
			refineSegment(conic, v, x_0, y_0, new_x, new_y, first, depth -1, t_0, new_t);
			refineSegment(conic, v, new_x, new_y, x_1, y_1, false, depth-1, new_t, t_1);
		}
	}
	
	// Constants for bitmasks
	private static final int MASK_LOW = 0x000f;
	private static final int MASK_MID = 0x00f0;
	private static final int MASK_HIGH = 0x0f00;
	
	// Flags used in bitmask
	private static final int FLAG_LOW_A = 0x0001;
	private static final int FLAG_LOW_B = 0x0002;
	private static final int FLAG_MID_A = 0x0010;
	private static final int FLAG_MID_B = 0x0020;
	private static final int FLAG_HIGH_A = 0x0100;
	private static final int FLAG_HIGH_B = 0x0200;
	
	// Class for a traced piece: a single point (type 1, from addPointVertex) or a polyline (type 2),
	// with the parameter of each point
	public static class Vertex {
		public int type;
		public int count = 0;
		public double xs[] = new double[16];
		public double ys[] = new double[16];
		public double params[] = new double[16];
		
		public Vertex(int type)
		{
			this.type = type;
		}
		
		// The arrays double when full.
		public void addPoint(double x, double y, double t)
		{
			if (count == xs.length)
			{
				xs = java.util.Arrays.copyOf(xs, 2*count);
				ys = java.util.Arrays.copyOf(ys, 2*count);
				params = java.util.Arrays.copyOf(params, 2*count);
			}
			xs[count] = x;
			ys[count] = y;
			params[count] = t;
			count++;
		}
	}
	
	// Class for a breakpoint along parametric curve
	private class Breakpoint {
		public double parameter;
		public int kind;
		public double x;
		public double y;
		public int flags;
		
		public Breakpoint( double param, int kind){
			this.parameter = param;
			this.kind = kind;
		}
		public Breakpoint( double param, int kind, double x, double y)
		{
			this.parameter = param;
			this.kind = kind;
			this.x = x;
			this.y = y;
		}
	}
	
	// List of breakpoints
	private Breakpoint breakpoints[] = new Breakpoint[12];
	
	// Breakpoint count
	private int breakpointCount = 0;
	
	// Sorting function for breakpoints
	/**
	  *@param start - start index of array
	  *@param count - number of elements
	  **/
	private void sortBreakpoints(int start, int count){
		// This is an in-place quicksort of breakpoints[start .. start+count) by parameter, with
		// the first element as pivot. Equal values go to the left part.
		if (count <= 1) return;
		
		Breakpoint temp;
		Breakpoint pivot = breakpoints[start];
		double pivotValue = pivot.parameter;
		
		int leftIndex = start + 1;
		int rightIndex = (start + count) -1;
		
		while( true ){
			while (leftIndex <= rightIndex && breakpoints[leftIndex].parameter
					<= pivotValue) leftIndex += 1;
			
			while (leftIndex <= rightIndex && breakpoints[rightIndex].parameter
					> pivotValue) rightIndex -= 1;
			
			if (leftIndex > rightIndex) break;
			
			if (leftIndex != rightIndex) {
				temp = breakpoints[leftIndex];
				breakpoints[leftIndex] = breakpoints[rightIndex];
				breakpoints[rightIndex] = temp;
			}
			leftIndex += 1;
			rightIndex -= 1;
			if (leftIndex > rightIndex) break;
		}
		
		// Move pivot
		if (rightIndex != start){
			// Here leftIndex == rightIndex + 1, so the pivot lands at rightIndex and the two
			// recursive ranges plus the pivot cover all count entries.
			breakpoints[start] = breakpoints[rightIndex];
			breakpoints[rightIndex] = pivot;
		}
		
		// sort left and right sides
		sortBreakpoints ( start, rightIndex - start);
		sortBreakpoints ( leftIndex, count - (rightIndex - start) - 1);
	}
	
	// Initialize breakpoint list for the ellipse parameterization
	/**
	  *@param conic - the conic
	  **/
	private void initQuadricBreakpoints (ConicClassifier conic){
		// Up to four range ends plus two roots on each of four edges give 12 entries, the size of
		// breakpoints.
		breakpointCount = 0;
		double u1, u2, temp;
		double roots[] = new double[2];
		int rootCount;
		
		////// PROCESS PARAMETER RANGE ENDPOINTS \\\\\\
		Breakpoint bp = new Breakpoint(-Double.MAX_VALUE, 0x01, conic.centerX - conic.axis1X,
				conic.centerY - conic.axis1Y);
		// The parameter line is split at zero into two pieces, each bounded by a 0x01 start and a
		// 0x02 end. Their points are the limits center - axis1 (t→±∞) and center + axis1 (t→0).
		breakpoints[breakpointCount++] = bp;
		bp = new Breakpoint(-Double.MIN_VALUE, 0x02, conic.centerX + conic.axis1X,
				conic.centerY + conic.axis1Y);
		breakpoints[breakpointCount++] = bp;
		bp = new Breakpoint(Double.MIN_VALUE, 0x01, conic.centerX + conic.axis1X,
				conic.centerY + conic.axis1Y);
		breakpoints[breakpointCount++] = bp;
		bp = new Breakpoint(Double.MAX_VALUE, 0x02, conic.centerX - conic.axis1X,
				conic.centerY - conic.axis1Y);
		breakpoints[breakpointCount++] = bp;
		
		///// PROCESS LEFT EDGE ROOTS \\\\\\\\\\
		u1 = conic.centerX - minX;
		// Setting the ellipse x to minX and clearing 1+t^2 gives (u1 - axis1X)t^2 + 2axis2X·t +
		// (u1 + axis1X) = 0 with u1 = centerX - minX. Only two distinct roots make breakpoints, so
		// a tangent touch adds none and crossings stay paired.
		rootCount = solveQuadratic( u1-conic.axis1X, 2.0*conic.axis2X, u1+conic.axis1X, roots);
		
		if (rootCount == 2){
			for (int i = 0; i < rootCount; i++){
				double temp_parameter = roots[i];
				u1 = Math.abs(temp_parameter);
				// determine the crossing direction from the sign of the derivative
				if (u1 > 1.0){
					// For |t| > 1 the same point is evaluated through s = -1/t, avoiding large
					// t^2. u2 has the sign of dx/dt: (1 - t^2)·axis2X - 2t·axis1X, or that times
					// s^2 in this branch.
					u2 = -1.0/temp_parameter;
					temp = conic.centerY + conic.axis1Y + (-2.0)/(1+u2*u2)*(conic.axis1Y + u2*conic.axis2Y);
					u2 = -(1.0 - u2*u2)*conic.axis2X + 2.0*u2*conic.axis1X;
				} else {
					temp = conic.centerY - conic.axis1Y + 2.0/(1 + temp_parameter*temp_parameter)*(conic.axis1Y + temp_parameter*conic.axis2Y);
					u2 = (1.0 - temp_parameter*temp_parameter)*conic.axis2X - 2.0*temp_parameter*conic.axis1X;
				}
				// Rising x at the left edge means entering the slab (MID_A); the right edge uses
				// the opposite mapping.
				if (u2 > 0.0) bp = new Breakpoint( temp_parameter, 0x10, minX, temp);
				else bp = new Breakpoint( temp_parameter, 0x20, minX, temp );
				breakpoints[breakpointCount++] = bp;
			}
		}
		
		///// PROCESS RIGHT EDGE ROOTS \\\\\\\
		u1 = conic.centerX - maxX;
		rootCount = solveQuadratic (u1-conic.axis1X, 2.0*conic.axis2X, u1 + conic.axis1X, roots);
		if (rootCount == 2) {
			for (int i = 0; i < rootCount; i++)
			{
				double temp_parameter = roots[i];
				u1 = Math.abs(temp_parameter);
				if (u1 > 1.0){
					u2 = -1.0/temp_parameter;
					temp = conic.centerY + conic.axis1Y + (-2.0)/(1+ u2*u2)*(conic.axis1Y + u2*conic.axis2Y);
					u2 = -(1.0 - u2*u2)*conic.axis2X + 2.0*u2*conic.axis1X;
				} else {
					temp = conic.centerY - conic.axis1Y + 2.0/(1 + temp_parameter*temp_parameter)*(conic.axis1Y + temp_parameter*conic.axis2Y);
					u2 = (1.0 - temp_parameter*temp_parameter)*conic.axis2X - 2.0*temp_parameter*conic.axis1X;
				}
				if (u2 > 0.0) bp = new Breakpoint( temp_parameter, 0x20, maxX, temp);
				else bp = new Breakpoint( temp_parameter, 0x10, maxX, temp );
				breakpoints[breakpointCount++ ] = bp;
			}
		}
		
		/////  PROCESS BOTTOM EDGE  \\\\\\
		u1 = conic.centerY - minY;
		rootCount = solveQuadratic( u1 - conic.axis1Y, 2.0*conic.axis2Y, u1+conic.axis1Y , roots );
		if (rootCount == 2)
		{
			for (int i = 0; i < rootCount; i++)
			{
				double temp_parameter = roots[i];
				u1 = Math.abs(temp_parameter);
				if (u1 > 1.0){
					u2 = -1.0/temp_parameter;
					temp = conic.centerX+ conic.axis1X + (-2.0)/(1+ u2*u2)*(conic.axis1X + u2*conic.axis2X);
					u2 = -(1.0 - u2*u2)*conic.axis2Y + 2.0*u2*conic.axis1Y;
				}
				else{
					temp = conic.centerX - conic.axis1X + 2.0/(1 + temp_parameter*temp_parameter)*( conic.axis1X + temp_parameter*conic.axis2X);
					u2 = (1.0 - temp_parameter*temp_parameter)*conic.axis2Y - 2.0*temp_parameter*conic.axis1Y;
				}
				if (u2 > 0.0) bp  = new Breakpoint( temp_parameter, 0x0100, temp, minY);
				else bp = new Breakpoint( temp_parameter, 0x0200, temp, minY);
				breakpoints[breakpointCount++] = bp;
			}
		}
		
		////// PROCESS TOP EDGE \\\\\\\
		u1 = conic.centerY - maxY;
		rootCount = solveQuadratic( u1 - conic.axis1Y, 2.0*conic.axis2Y, u1+conic.axis1Y, roots);
		if (rootCount == 2)
		{
			for (int i = 0; i < rootCount; i++)
			{
				double temp_parameter = roots[i];
				u1 = Math.abs(temp_parameter);
				if (u1 > 1.0){
					u2 = -1.0/temp_parameter;
					temp = conic.centerX + conic.axis1X + (-2.0)/(1 + u2*u2)*(conic.axis1X + u2*conic.axis2X);
					u2 = -(1.0 - u2*u2)*conic.axis2Y + 2.0*u2*conic.axis1Y;
				}
				else {
					temp = conic.centerX - conic.axis1X + 2.0/(1 + temp_parameter*temp_parameter)*(conic.axis1X + temp_parameter*conic.axis2X);
					u2 = (1.0 - temp_parameter*temp_parameter)*conic.axis2Y - 2.0*temp_parameter*conic.axis1Y;
				}
				if (u2 > 0.0) bp = new Breakpoint( temp_parameter, 0x0200, temp, maxY);
				else bp = new Breakpoint( temp_parameter, 0x0100, temp, maxY);
				breakpoints[breakpointCount++] = bp;
			}
		}
		
	}
	
	// Initialize breakpoints for the hyperbola parameterization
	/**
	  *@param conic - the conic
	  **/
	private void initLinearBreakpoints (ConicClassifier conic){
		breakpointCount = 0;
		double u1;
		double maxAbsParameter = 1.0/epsilon;
		double roots[] = new double[2];
		int rootCount;
		
		/////  PROCESS PARAMETER RANGE ENDPOINTS \\\\\\
		Breakpoint bp = new Breakpoint(-Double.MAX_VALUE, 0x01);
		// Range ends at ±Double.MIN_VALUE and ±Double.MAX_VALUE keep t = 0 out of every drawn
		// stretch, so the two branches stay separate. These breakpoints carry no point.
		breakpoints[breakpointCount++] = bp;
		bp = new Breakpoint( -Double.MIN_VALUE, 0x02);
		breakpoints[breakpointCount++] = bp;
		bp = new Breakpoint( Double.MIN_VALUE, 0x01);
		breakpoints[breakpointCount++] = bp;
		bp = new Breakpoint( Double.MAX_VALUE, 0x02);
		breakpoints[breakpointCount++] = bp;
		
		//// PROCESS LEFT EDGE ROOTS \\\\\\
		u1 = conic.centerX - minX;
		// Multiplying hyperbola x = minX by t gives axis1X·t^2 + u1·t + axis2X = 0.
		rootCount = solveQuadratic( conic.axis1X, u1, conic.axis2X, roots);
		if (rootCount == 2){
			for( int i = 0; i < rootCount; i++)
			{
				double temp_parameter = roots[i];
				double absParameter = Math.abs(temp_parameter);
				// By the root equation, -t·u1 - 2axis2X equals axis1X·t^2 - axis2X, which is t^2
				// times dx/dt, so its sign gives the crossing direction.
				if ((-temp_parameter*u1 - 2.0*conic.axis2X) > 0.0)  bp = new Breakpoint( temp_parameter, 0x10);
				else bp = new Breakpoint ( temp_parameter, 0x20);
				if (absParameter > epsilon || absParameter < maxAbsParameter ){
					bp.x = minX;
					bp.y = conic.centerY + conic.axis1Y * temp_parameter + conic.axis2Y/temp_parameter;
				}
				
				breakpoints[breakpointCount++] = bp;
			}
		}
		
		/////// PROCESS RIGHT EDGE ROOTS \\\\\\\
		u1 = conic.centerX - maxX;
		rootCount = solveQuadratic(conic.axis1X, u1, conic.axis2X, roots);
		if (rootCount == 2){
			for (int i = 0; i < rootCount; i++)
			{
				double temp_parameter = roots[i];
				double absParameter = Math.abs(temp_parameter);
				if ((-temp_parameter*u1 - 2.0*conic.axis2X) > 0.0) bp = new Breakpoint( temp_parameter, 0x20);
				else bp = new Breakpoint( temp_parameter, 0x10);
				if (absParameter > epsilon || absParameter < maxAbsParameter)
				{
					bp.x = maxX;
					bp.y = conic.centerY + conic.axis1Y*temp_parameter + conic.axis2Y/temp_parameter;
				}
				breakpoints[breakpointCount++] = bp;
			}
		}
		
		//// PROCESS BOTTOM EDGE ROOTS \\\\
		u1 = conic.centerY - minY;
		rootCount = solveQuadratic( conic.axis1Y, u1, conic.axis2Y, roots);
		if (rootCount == 2){
			for (int i = 0; i < rootCount; i++)
			{
				double temp_parameter = roots[i];
				double absParameter = Math.abs(temp_parameter);
				if ((-temp_parameter*u1 - 2.0*conic.axis2Y) > 0.0)
					bp = new Breakpoint ( temp_parameter, 0x0100);
				else bp = new Breakpoint( temp_parameter, 0x0200);
				if (absParameter > epsilon || absParameter < maxAbsParameter)
				{
					bp.y = minY;
					bp.x = conic.centerX + conic.axis1X*temp_parameter + conic.axis2X/temp_parameter;
				}
				breakpoints[breakpointCount++] = bp;
			}
		}
		
		///// PROCESS TOP EDGE ROOTS \\\\\
		u1 = conic.centerY - maxY;
		rootCount = solveQuadratic(conic.axis1Y, u1, conic.axis2Y, roots);
		if (rootCount == 2)
		{
			for (int i =0; i < rootCount; i++)
			{
				double temp_parameter = roots[i];
				double absParameter = Math.abs( temp_parameter );
				if ((-temp_parameter*u1 - 2.0*conic.axis2Y) > 0.0)
					bp = new Breakpoint ( temp_parameter, 0x0200);
				else bp = new Breakpoint( temp_parameter, 0x0100);
				if (absParameter > epsilon || absParameter < maxAbsParameter)
				{
					bp.y = maxY;
					bp.x = conic.centerX + conic.axis1X*temp_parameter + conic.axis2X/temp_parameter;
				}
				breakpoints[breakpointCount++] = bp;
			}
		}
	}
	
	// Parabolic breakpoints
	/** 
	  *@param conic - the conic
	  **/
	private void initParabolaBreakpoints (ConicClassifier conic)
	{
		breakpointCount = 0;
		double u1;
		double roots[] = new double[2];
		int rootCount;
		
		/////  PROCESS PARAMETER RANGE ENDPOINTS  \\\\\
		Breakpoint bp = new Breakpoint( -Double.MAX_VALUE, 0x01);
		// A parabola needs only the two ends of the parameter line.
		breakpoints[breakpointCount++] = bp;
		bp = new Breakpoint (Double.MAX_VALUE, 0x02);
		breakpoints[breakpointCount++] = bp;
		
		//// LEFT EDGE ROOTS \\\\\
		rootCount = solveQuadratic( conic.axis1X*conic.focusOffset, conic.axis2X, conic.centerX - minX, roots);
		if (rootCount == 2){
			for( int  i = 0; i < rootCount; i++)
			{
				double temp_parameter = roots[i];
				// u1 is dx/dt at the root.
				u1 = 2.0*temp_parameter*conic.focusOffset*conic.axis1X + conic.axis2X;
				if(u1 > 0.0){
					bp = new Breakpoint ( temp_parameter, 0x10, minX, conic.centerY + temp_parameter*(temp_parameter*conic.focusOffset*conic.axis1Y + conic.axis2Y));
				}
				else bp  = new Breakpoint( temp_parameter, 0x20, minX, conic.centerY + temp_parameter*(temp_parameter*conic.focusOffset*conic.axis1Y + conic.axis2Y));
				breakpoints[breakpointCount++] =bp;
			}
		}
		
		///// RIGHT EDGE ROOTS \\\\\\
		rootCount = solveQuadratic( conic.axis1X*conic.focusOffset, conic.axis2X, conic.centerX - maxX, roots );
		if (rootCount == 2){
			for( int i = 0; i < rootCount; i++)
			{
				double temp_parameter = roots[i];
				u1 = 2.0*temp_parameter*conic.focusOffset*conic.axis1X + conic.axis2X;
				if (u1 > 0.0){
					bp = new Breakpoint( temp_parameter, 0x20, maxX, conic.centerY + temp_parameter*(temp_parameter*conic.focusOffset*conic.axis1Y+conic.axis2Y));
				} else bp = new Breakpoint( temp_parameter, 0x10, maxX, conic.centerY + temp_parameter*(temp_parameter*conic.focusOffset*conic.axis1Y + conic.axis2Y));
				breakpoints[breakpointCount++] = bp;
			}
		}
		
		///// BOTTOM EDGE ROOTS  \\\\\\\
		rootCount = solveQuadratic( conic.axis1Y*conic.focusOffset, conic.axis2Y, conic.centerY - minY, roots);
		if (rootCount == 2){
			for( int i = 0; i < rootCount; i++)
			{
				double temp_parameter = roots[i];
				u1 = 2.0*temp_parameter*conic.focusOffset*conic.axis1Y + conic.axis2Y;
				if (u1 > 0.0){
					bp= new Breakpoint( temp_parameter, 0x0100, conic.centerX + temp_parameter*(temp_parameter*conic.focusOffset*conic.axis1X + conic.axis2X), minY);
				} else bp = new Breakpoint( temp_parameter, 0x0200, conic.centerX +temp_parameter*(temp_parameter*conic.focusOffset*conic.axis1X + conic.axis2X), minY);
				breakpoints[breakpointCount++] = bp;
			}
		}
		
		//// TOP EDGE ROOTS \\\\
		rootCount = solveQuadratic( conic.axis1Y*conic.focusOffset, conic.axis2Y, conic.centerY - maxY, roots);
		if (rootCount == 2){
			for( int i =0; i < rootCount; i++)
			{
				double temp_parameter = roots[i];
				u1 = 2.0*temp_parameter*conic.focusOffset*conic.axis1Y + conic.axis2Y;
				if (u1 > 0.0)
					bp = new Breakpoint ( temp_parameter, 0x0200, conic.centerX + temp_parameter*(temp_parameter*conic.focusOffset*conic.axis1X + conic.axis2X), maxY);
				else bp = new Breakpoint( temp_parameter, 0x0100, conic.centerX + temp_parameter*(temp_parameter*conic.focusOffset*conic.axis1X + conic.axis2X), maxY);
				breakpoints[breakpointCount++] = bp;
			}
		}
	}
}
