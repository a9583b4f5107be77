import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

// A locus is an approximation of the trace of a point as some driver
// parameter changes.
class Locus extends DrawableObject
{
   // Sampled positions of the source, forming a chain of segments that
   // approximates the path. Filled in by sample().
   double xs[], ys[];

   // Second point of each sampled line source, or the pivot of each
   // sampled rotation figure.
   double secondXs[], secondYs[];

   // This is the parameter that governs how the locus changes.
   Point2 driver;

   // The value of the driver that produced each point in xs, ys.
   double params[];

   // This is the object that generates successive samples to form the
   // locus.
   DrawableObject source;

   // Number of sample slots, and number of slots actually used.
   int sampleCount, filledCount;
   CabriJava app;

   // Indices of the objects that depend on the driver, loci excluded.
   Vector dependents;

   // If set, the first and last point are joined by a straight line.
   boolean closed = false;

   // If set, samples are joined by segments and the first sample after a
   // gap has 65536 added to its x; otherwise samples are drawn as dots.
   boolean wrap = true;

   // If set, a line source is traced: each stored point is the
   // intersection of two successive positions of the line.
   boolean traced = false;

   // The path the driver moves along.
   DrawableObject target;

   // If two successive points are this far apart, interpret this as meaning the
   // segment joining them should not be drawn.
   static final double CLOSE_DISTANCE = 100;

   // The previous position of a traced line source.
   Line lastSegment;

   // Set when the previous sample could not be taken.
   boolean gap;

   // Start of the first position of a traced line source; its end is kept
   // in secondXs[0], secondYs[0]. Used to close a traced locus.
   double firstX, firstY;

   static final double EPSILON = 0.0000001;

   // A locus of source as driver moves, approximated with the given
   // number of samples.
   public Locus(Point2 driver, DrawableObject source, int numberOfSamples, boolean wrap,
	   boolean traced, CabriJava theApplication)
   {
      labelKey = "locus";
      this.gap = false;
      this.lastSegment = null;
      this.driver = driver;
      this.source = source;
      this.sampleCount = numberOfSamples;
      this.wrap = wrap;
      // Only a plain line can be traced; segments and rays leave traced false.
      if (source instanceof Line && !(source instanceof Segment) &&
	  !(source instanceof Ray))
	 this.traced = traced;
      // Without a path to move along, or with a disabled driver, we are
      // disabled. On a coordinate system the path is the driver's axis.
      target = driver.parent;
      if (target == null || !driver.enabled)
	 enabled = false;
      // Hull polygons and conics get sampleCount rounded down to a whole number of samples per
      // piece of the path: 100 samples on 7 vertices become 98, which is 14 per vertex.
      if (target instanceof CoordinateSystem)
	 target = ((CoordinateSystem) target).axes[driver.index];
      else if (target instanceof HullPolygon)
	 sampleCount -= (sampleCount % ((HullPolygon) target).points.length);
      else if (target instanceof Conic) {
	 Conic theConic = ((Conic) target);
	 // A conic is rounded only when it has more samples than pieces and at least one piece, so the
	 // modulo never divides by zero. 100 samples on 6 pieces become 96.
	 if (numberOfSamples > theConic.paramCount - theConic.paramOffset
		 && theConic.paramCount != theConic.paramOffset)
	    sampleCount -= (sampleCount % (theConic.paramCount - theConic.paramOffset));
      }
      this.app = theApplication;
      // The arrays are sized after rounding, so every index stays below the reduced sampleCount.
      xs = new double[sampleCount];
      ys = new double[sampleCount];
      secondXs = new double[sampleCount];
      secondYs = new double[sampleCount];
      params = new double[sampleCount];
      // A path that returns to its start gives a closed locus.
      if (target instanceof CircleFigure || target instanceof HullPolygon
	      || (target instanceof Locus && ((Locus) target).closed))
	 closed = true;
      dependents = new Vector();
      // The driver is passed as an Integer holding its index in elements.
      theApplication.collectReachable(Integer.valueOf
		 (Integer.toString(theApplication.elements.indexOf(driver))),
		 dependents);
      // We need to refresh these dependents whenever we refresh the locus.
      theApplication.sortIndices(dependents);
      // Filter out locus dependents, since we need to resample ourself.
      for (int i = 0; i < dependents.size(); ++i) {
	 // After a removal the next element shifts into slot i, so i steps back to check it.
	 Integer element = (Integer) dependents.elementAt(i);
	 if (theApplication.elements.elementAt(element.intValue())
		 instanceof Locus) {
	    dependents.removeElementAt(i);
	    --i;
	 }
      }
      visible = false;
   }

   // Take a sample of the source object and store the result in 
   // xs, ys.
   private void addSample(double parameter)
   {
      // During sampling filledCount is the index of the last stored sample and starts at -1. This
      // check keeps the increment below sampleCount.
      if (filledCount >= sampleCount - 1)
	 return;
      ++filledCount;
      // A disabled source stores nothing and marks a gap for the next stored point.
      if (!source.enabled) {
	 --filledCount;
	 gap = true;
	 return;
      }
      // Any stored sample re-enables the locus, which sample() disabled.
      enabled = true;
      params[filledCount] = parameter;
      // The source may be a circle, a line or a point.
      if (source instanceof Point2) {
	 xs[filledCount] = ((Point2) source).posX;
	 // Mark the first point after a gap by moving it past 65536.
	 if (wrap && gap)
	    xs[filledCount] += 65536;
	 ys[filledCount] = ((Point2) source).posY;
	 // A point within 2 of the previous one is dropped by reusing its slot.
	 if (filledCount > 0) {
	    double distance = distance(xs[filledCount], ys[filledCount],
		    xs[filledCount - 1], ys[filledCount - 1]);
	    if (distance < 2)
	       --filledCount; // Why waste a point on what's essentially the same point?
	 }
      } else if (source instanceof CircleFigure) {
	 xs[filledCount] = ((CircleFigure) source).center.posX;
	 ys[filledCount] = ((CircleFigure) source).center.posY;
	 // The pivot is stored so that paint and contains can recompute each copy's radius.
	 if (source instanceof RotationFigure) {
	    secondXs[filledCount] = ((RotationFigure) source).pivot.posX;
	    secondYs[filledCount] = ((RotationFigure) source).pivot.posY;
	 }
      } else if (traced) {
	 // Each intersection lands one slot behind, in filledCount - 1. The newest slot stays unset
	 // until the next sample or until the closing step in sample().
	 if (filledCount > 0) {
	    Point2 tracePoint = new Intersection(lastSegment, (Line) source);
	    if (tracePoint != null) 
	    {
	       xs[filledCount - 1] = tracePoint.posX;
	       ys[filledCount - 1] = tracePoint.posY;
	    }
	 } else {
	    // The first position is kept so that a closed traced locus can be closed.
	    firstX = ((Line) source).start.posX;
	    firstY = ((Line) source).start.posY;
	    secondXs[0] = ((Line) source).end.posX;
	    secondYs[0] = ((Line) source).end.posY;
	 }
	 // Built from the current coordinates, so moving the source on the next advance leaves it
	 // unchanged.
	 lastSegment = new Line(new Point2(((Line) source).start.posX,
		((Line) source).start.posY), new Point2(((Line) source).end.posX,
		((Line) source).end.posY));
      } else {
	 xs[filledCount] = ((Line) source).start.posX;
	 ys[filledCount] = ((Line) source).start.posY;
	 secondXs[filledCount] = ((Line) source).end.posX;
	 secondYs[filledCount] = ((Line) source).end.posY;
      }
      gap = false;
   }

   // Change the locus's driving parameter to value, and run
   // all dependent nodes.
   private void advance(double value)
   {
      // Order matters: set the value, place the driver, then refresh the dependents so that source
      // reflects the new value.
      driver.setValue(value);
      driver.update();
      app.refreshDependents(driver, dependents);
   }

   // Sample the current driver over its path using sampleCount points.
   // Returns false if the driver or its path is disabled.
   private boolean sample()
   {
      if (!driver.enabled || !driver.attached || !target.enabled) {
	 enabled = false;
	 return false;
      }
      // Stays false unless addSample stores at least one sample.
      enabled = false;
      // Restored at the end, so sampling leaves the driver where it was.
      double oldValue = driver.getValue();
      double valuesLeft = sampleCount;
      double trackerStep;
      double maxValue = 1;
      // addSample increments before storing, so the first sample goes to index 0.
      filledCount = -1;
      double start = 0;
      if (target instanceof CircleFigure || target instanceof Arc
	      || target instanceof Segment) {
	 // A segment or arc includes both ends, so n samples take n - 1 steps: 100 samples step by
	 // 1/99. A circle steps by 1/100 and stops at 0.99 instead of repeating 0.
	 if (target instanceof Segment || target instanceof Arc)
	    valuesLeft -= 1;
	 trackerStep = maxValue / valuesLeft;
	 for (int i = 0; i < sampleCount; ++i) {
	    advance(start);
	    addSample(start);
	    start += trackerStep;
	    // Keeps the parameter below 1, also against rounding in the running sum.
	    if (start > 0.9999999)
	       start = 0.9999999;
	 }
      } else if (target instanceof HullPolygon || target instanceof Locus
	      || target instanceof Conic) {
	 int length;
	 int step;
	 double calibrationStep;
	 double dynamicStep;
	 if (target instanceof HullPolygon)
	    length = ((HullPolygon) target).points.length;
	 else if (target instanceof Locus)
	    length = ((Locus) target).filledCount;
	 else /* Conic */
	    length = ((Conic) target).paramCount - ((Conic) target).paramOffset;
	 // Samples available for each piece of the path.
	 calibrationStep = (double) sampleCount / length;
	 // step counts pieces per sample and ratio the part of a piece per sample. 98 samples on 7
	 // vertices give step 1 and ratio 1/14. 50 samples on 200 pieces give step 4 and ratio 1,
	 // visiting every fourth piece.
	 dynamicStep = maxValue / calibrationStep;
	 step = 1;
	 while (dynamicStep > 1) {
	    dynamicStep -= 1;
	    ++step;
	 }
	 double ratio = dynamicStep;
	 // Whole samples per piece. At most one means a single sample at each piece start.
	 double samplesPerPiece = Math.round((double) sampleCount / length);
	 for (int i = 0; i < length; i += step) {
	    // Parameter at the start of piece i: vertex i << 10 for a hull
	    // polygon, the stored parameter for a conic, sample i << 10 for a locus.
	    double param;
	    if (target instanceof HullPolygon)
	       param = (i << 10);
	    else if (target instanceof Conic) {
	       Conic theConic = (Conic) target;
	       ratio = (theConic.paramValues[(i + 1) % theConic.paramCount] - theConic.paramValues[i])
		     * dynamicStep;
	       param = theConic.paramValues[i];
	    } else
	       param = (i << 10);
	    if (samplesPerPiece > 1) {
	       // With 14 samples per vertex, vertex 2 yields 2048, 2048 + 1/14, and so on up to 2048 +
	       // 13/14.
	       for (int j = 0; j < samplesPerPiece; ++j) {
		  advance(param);
		  addSample(param);
		  if (target instanceof Conic) {
		     // Step towards the next conic parameter without passing it.
		     if (ratio > 0) {
			param += ratio;
			param = Math.min(param, ((Conic) target).paramValues[(i + 1)
			   % ((Conic) target).paramCount]);
		     } else {
			param += ratio;
			param = Math.max(param, ((Conic) target).paramValues[(i + 1)
			   % ((Conic) target).paramCount]);
		     }
		  } else
		     param = param + ratio;
	       }
	    } else {
	       advance(param);
	       addSample(param);
	    }
	 }
      } else if (target instanceof Line) {
	 Line aLine = (Line) target;
	 // The clip area is the applet window, in the same screen coordinates as startX to endY.
	 Rectangle clipRect = new Rectangle(0, 0, app.appletSize.width, app.appletSize.height);
	 // Work in screen coordinates.
	 double startX = aLine.start.posX - app.offsetX;
	 double startY = aLine.start.posY - app.offsetY;
	 double endX = aLine.end.posX - app.offsetX;
	 double endY = aLine.end.posY - app.offsetY;
	 // The line is stretched far beyond the window and then clipped back.
	 double scaledMax = Integer.MAX_VALUE;
	 double deltaX = startX - endX;
	 double deltaY = startY - endY;
	 // How far to extend the line; nearly vertical or horizontal lines
	 // use the maximum directly.
	 double lineEnd;
	 // Nearly axis-parallel lines skip the division by a difference near zero.
	 if (Math.abs(startX - endX) <= 0.01 || Math.abs(startY - endY) <= 0.01)
	    lineEnd = scaledMax;
	 else
	    lineEnd = Math.min(Math.min((scaledMax - startX) /
		  Math.abs(startX - endX), (scaledMax - startY)
		  / Math.abs(startY - endY)), Math.min((scaledMax - endX)
		  / Math.abs(startX - endX), (scaledMax - endY)
		  / Math.abs(startY - endY)));
	 // Make a big enough copy of the line; rays keep their start.
	 if (!(aLine instanceof Ray) && !(aLine instanceof DrawableRay)) {
	    startX += lineEnd * deltaX;
	    startY += lineEnd * deltaY;
	 }
	 // deltaX is start minus end, so this pushes the end further away from the start.
	 endX -= lineEnd * deltaX;
	 endY -= lineEnd * deltaY;
	 Matrix2x2 matLine = new Matrix2x2(startX, startY,endX,endY);
	 // Afterwards matLine holds the clipped ends: the top row is the first end and the bottom row
	 // the second.
	 driver.clipSegment(matLine, clipRect);
	 // Signed distances of the clipped ends from the line's start.
	 Point2 intersection1 = new Point2(matLine.topLeft, matLine.topRight);
	 Point2 intersection2 =
	    new Point2(matLine.bottomLeft, matLine.bottomRight);
	 Ray ray;
	 // A ray along the line tells on which side of the start each end lies.
	 ray = new Ray(aLine.start, aLine.end);
	 double diff1, diff2;
	 // A negative distance means that end lies behind the start.
	 diff1 = intersection1.distanceTo(aLine.start.posX, aLine.start.posY);
	 if (!ray.containsPoint(matLine.topLeft, matLine.topRight)) 
	    diff1 = -diff1;
	 diff2 = intersection2.distanceTo(aLine.start.posX, aLine.start.posY);
	 if (!ray.containsPoint(matLine.bottomLeft, matLine.bottomRight)) 
	    diff2 = -diff2;
	 // The distances are absolute; make them relative to the length of
	 // the defining segment.
	 if (!(aLine instanceof DirectedLine) && !(aLine instanceof DrawableRay))
	 {
 	    // Distances become multiples of the defining length: ends 50 apart and a clipped end 200
 	    // away give 4. Directed lines and drawable rays keep absolute distances.
 	    double scale = aLine.start.distanceTo(aLine.end.posX, aLine.end.posY);
	    diff1 /= scale;
	    diff2 /= scale;
	 }
	 // sampleCount points cover both ends, so there are sampleCount - 1 steps.
	 double stepper = (Math.max(diff1, diff2) - Math.min(diff1, diff2)) /
	    (sampleCount - 1);
	 double tracker = Math.min(diff1, diff2);
	 // From -2.5 with step 0.3, -2.5 / 0.3 truncates to -8, so the step becomes 0.3125 and 0 is
	 // reached after 8 steps.
	 if (diff1 * diff2 < 0) {
	    // The range spans the start of the line; adjust the step so the
	    // start is a whole number of steps away.
	    stepper = tracker / (int) (tracker / stepper);
	 }
	 // On a line valuesLeft still equals sampleCount.
	 for (int i = 0; i < valuesLeft; ++i) {
	    advance(tracker);
	    addSample(tracker);
	    tracker += stepper;
	 }
      }
      if (traced && source instanceof Line) {
	 // A closed locus intersects the first position with the last to fill the slot left unset. On
	 // an open locus that slot has no point and is dropped.
	 if (closed) {
	    lastSegment = new Line(new Point2(firstX, firstY), new Point2(
		       secondXs[0], secondYs[0]));
	    Point2 tracePoint =
	       new Intersection(lastSegment, (Line) source);
	    xs[filledCount] = tracePoint.posX;
	    ys[filledCount] = tracePoint.posY;
	 } else 
	    filledCount--;
      }
      advance(oldValue);
      // filledCount turns from the last index into a count: indexes 0 to 97 give 98.
      filledCount++;
      return true;
   }

   // Euclidean distance between (x1, y1) and (x2, y2).
   double distance(double x1, double y1, double x2, double y2)
   {
      return Math.sqrt((x1 - x2) * (x1 - x2)
	 + (y1 - y2) * (y1 - y2));
   }

   // Find the locus point closest to (x, y) and store it and
   // its parameter in result.
   public void projectTo(double x, double y, Point2 result)
   {
      if (!enabled)
	 return;
      // Track down the closest sampled point.
      int closeIndex = 0;
      Point2 closestPoint = null;
      Point2 pick1 = null;
      Point2 pick2 = null;
      double closeDistance = Double.MAX_VALUE;
      // Stays true unless some point on a segment is strictly closer than the nearest sample.
      boolean onPoint = true;
      for (int i = 0; i < filledCount; ++i)
      {
	 double distance = distance(x, y, xs[i], ys[i]);
	 if (distance < closeDistance) {
	    closeDistance = distance;
	    closeIndex = i;
	 }
      }
      // An open locus has no segment from the last point back to the first.
      int k = 0;
      if (!closed)
	    k = 1;
      // On a closed locus, i = 0 pairs the last sample with the first.
      for (int i = k; i < filledCount; ++i)
      {
	 Point2 first, second;
	 if (i == 0)
	    first = new Point2(xs[filledCount - 1] % 65536, ys[filledCount - 1]);
	 else
	    first = new Point2(xs[i - 1] % 65536, ys[i - 1]);
	 second = new Point2(xs[i] % 65536, ys[i]);
	 Point2 candidate = new Segment(first, second).pick(x, y);
	 if (candidate != null) {
	    double distance = candidate.distanceTo(x, y);
	    if (distance < closeDistance) {
	       onPoint = false;
	       closeDistance = distance;
	       closestPoint = candidate;
	       pick1 = first;
	       if (i == 0)
		  closeIndex = filledCount - 1;
	       else
		  closeIndex = i - 1;
	       pick2 = second;
	    }
	 }
      }
      // See if the closest point is actually one of our points.
      if (onPoint) {
	 Point2 pointCandidate = new Point2(xs[closeIndex] % 65536, ys[closeIndex]);
	 // A sample's parameter is its index shifted left by 10, so sample 3 gives 3072.
	 result.setValue(closeIndex << 10);
	 result.posX = pointCandidate.posX;
	 result.posY = pointCandidate.posY;
	 return;
      }
      // Okay, so it isn't one of our points. Find the factor between
      // closeDistance and the distance between two points which are joined
      // by a segment.
      double pointDistance = pick1.distanceTo(closestPoint.posX, closestPoint.posY);
      double segmentDistance = pick1.distanceTo(pick2.posX, pick2.posY);
      // These are the driver values at the segment's two ends. A segment from the last sample
      // counts as ending at 1, and one from sample 0 as starting at 0.
      double startRatio = params[(closeIndex + 1) % filledCount];
      double endRatio = params[closeIndex];
      if (closeIndex == filledCount - 1)
	 startRatio = 1;
      if (closeIndex == 0)
	 endRatio = 0;
      // A packed driver value whose next sample starts the next edge ends this one at 1.
      if ((target instanceof HullPolygon || target instanceof Locus)
	      && (int) startRatio >> 10 != (int) endRatio >> 10)
	 startRatio = ((int) endRatio >> 10 << 10) + 1;
      // We now have a properly computed ratio that we can convert
      // to a real value.
      double bestRatio = (startRatio - endRatio) * pointDistance
	 / segmentDistance + endRatio;
      // bestRatio interpolates: driver values 0.2 and 0.3 with the point 40% along give 0.24.
      double oldValue = driver.getValue(); 
      // The source is read at bestRatio, then the driver is restored.
      advance(bestRatio);
      // Do this to get the point in question in the calculation. Note
      // that advancing the value sets the location of the chosen point.
      if (source instanceof Point2) {
	 result.posX = ((Point2)source).posX;
	 result.posY = ((Point2)source).posY;
      } else {
	 result.posX = closestPoint.posX;
	 result.posY = closestPoint.posY;
      }
      advance(oldValue);
      // Uses the encoding project reads: 40% along the segment after sample 3 gives 3072.4.
      result.setValue(pointDistance / segmentDistance + (closeIndex << 10));
   }

   // Put p at the locus position given by its parameter. Returns false
   // if that position falls on a gap in the locus.
   public boolean placeAlong(Point2 p)
   {
      if (p.enabled && enabled) {
	 double start = p.getValue();
	 // The cast applies before the shift, so 3072.4 gives index 3.
	 int index = (int) start >> 10;
	 // The first point after a gap is not joined to the one before it.
	 if (xs[index] > 65535)
	    return false;
	 double startX = xs[index];
	 double startY = ys[index];
	 // The last index pairs with sample 0.
	 double endX = xs[(index + 1) % filledCount];
	 double endY = ys[(index + 1) % filledCount];
	 double lineLength = Math.sqrt((startX - endX) * (startX - endX)
		 + (startY - endY) * (startY - endY));
	 // Segments this long are not drawn, so no point is placed on them.
	 if (lineLength >= CLOSE_DISTANCE)
	    return false;
	 // Compute the corresponding driving ratio.
	 double oldValue = driver.getValue(); 
	 double driverStart = params[(index + 1) % filledCount];
	 double driverEnd = params[index];
	 if (index == filledCount - 1)
	    driverStart = 1;
	 if (index == 0)
	    driverEnd = 0;
	 if ((target instanceof HullPolygon || target instanceof Locus)
		 && (int) driverStart >> 10 != (int) driverEnd >> 10)
	    driverStart = ((int) driverEnd >> 10 << 10) + 1;
	 // The fraction past the sample, 0.4 for 3072.4, scales the driver step.
	 double driverRatio = (driverStart - driverEnd)
		 * (start - (index << 10)) + driverEnd;
	 advance(driverRatio);
	 p.posX = ((Point2)source).posX;
	 p.posY = ((Point2)source).posY;
	 advance(oldValue);
      }
      // Also true when p or the locus is disabled, leaving p unchanged.
      return true;
   }

   // Index of the segment closest to (x, y) if it is nearer than
   // threshold, else -1.
   public int nearestSegment(double x, double y, double threshold)
   {
      double bestDistance = Double.MAX_VALUE;
      int best = -1;
      // Includes the segment from the last sample back to the first, and uses the x values as
      // stored.
      for (int loop=0;loop<filledCount;loop++) {
	 Segment segment =
	    new Segment(new Point2(xs[loop], ys[loop]),
	    new Point2(xs[(loop + 1) % filledCount],
	       ys[(loop + 1) % filledCount]));
	 Point2 pick = segment.pick(x, y);
	 if (pick != null) {
	    double distance = pick.distanceTo(x, y);
	    if (distance < bestDistance) {
	       bestDistance = distance;
	       best = loop;
	    }
	 }
      }
      if (bestDistance < threshold)
	 return best;
      return -1;
   }

   public boolean isNear(int x, int y, double threshold)
   {
      // For a point, pretend to be a segment.
      if (source instanceof Point2 
	   || (source instanceof Line && traced)) 
      {
	 return nearestSegment(x, y, threshold) != -1;
      }
      // Otherwise we must run through a list of lines and test
      // each of them.
      for (int loop=0;loop<filledCount;loop++)
      {
	 if (source instanceof CircleFigure) {
	    CircleFigure figure = null;
	    // Rotation copies take their radius from the stored pivot. Other circles all use the
	    // source's current radius.
	    if (source instanceof RotationFigure)
	       figure = new CircleFigure(new Point2(xs[loop],
		  ys[loop]), new Point2(secondXs[loop],
		  secondYs[loop]));
	    else
	       figure = new CircleFigure(new Point2(xs[loop],
		  ys[loop]), ((CircleFigure) source).radius);
	    if (figure.isNear(x, y, threshold))
	       return true;
	 } else {
	    // Let the currently visited line try out the pick.
	    Line line = null;
	    // Each copy is rebuilt as the source's own kind, so its own containment rule applies.
	    if (source instanceof Segment)
	       line = new Segment(new Point2(
		  xs[loop], ys[loop]), new Point2(
		  secondXs[loop], secondYs[loop]));
	    else if (source instanceof Ray)
	       line = new Ray(new Point2(
		  xs[loop], ys[loop]), new Point2(
		  secondXs[loop], secondYs[loop]));
	    else
	       line = new Line(new Point2(xs[loop],
		  ys[loop]), new Point2(secondXs[loop],
		  secondYs[loop]));
	    // See if the pick succeeds.
	    if (line.isNear(x, y, threshold))
	       return true;
	 }
      }
      return false;
   }

   // Draw the sampled locus.
   public void draw(Graphics g, boolean paintedHandle)
   {
      // Do nothing if we are not enabled
      if (!enabled)
	 return;
      g.setColor(strokeColor);
      if (source instanceof Point2 
	   || (source instanceof Line && traced)) 
      {
	 // Mark the first point of an open locus.
	 if (!closed)
	    fillRect((int) (xs[0] - 1) % 65536, (int) ys[0] - 1, 3, 3, g);
	 
	 // Run the loop only to filledCount - 1; the last point is drawn
	 // after the loop.
	 boolean oldGap = false;
	 // The segment runs from sample loop to loop + 1, and A drops its gap marker.
	 for (int loop = 0; loop < filledCount - 1; ++loop) {
	    // Get the locus points of the next segment in the chain.
	    double locusA_x = xs[loop] % 65536;
	    double locusA_y = ys[loop];
	    // A point past 65535 starts a new piece after a gap.
	    double locusB_x = xs[loop + 1];
	    // A marked point starts a new piece: the segment into it is skipped and oldGap is cleared.
	    if (locusB_x > 65535) {
	       locusB_x %= 65536;
	       oldGap = true;
	    }
	    double locusB_y = ys[loop + 1];
	    // Only points closer than CLOSE_DISTANCE are joined or drawn.
	    if (distance(locusA_x, locusA_y, locusB_x, locusB_y) <
		  CLOSE_DISTANCE) {
	       if (wrap) {
		  if (!oldGap)
		     drawSegment(locusA_x, locusA_y, locusB_x, locusB_y, lineWidth, true, g);
		  else
		     oldGap = false;
	       } else
		  fillRect((int) locusA_x - 1, (int) locusA_y - 1, 3, 3, g);
	    }
	 }
	 // Draw a segment that completely ignores CLOSE_DISTANCE.
	 if (wrap && closed) {
	    // The closing segment is skipped when the first sample carries a gap marker.
	    if (xs[0] < 65535)
	       drawSegment(xs[filledCount - 1] % 65536, ys[filledCount - 1],
		  xs[0] % 65536, ys[0], lineWidth, true, g);
	 } else
	    fillRect((int) xs[filledCount - 1] - 1, (int) ys[filledCount - 1] - 1,
		  3, 3, g);
      } else {
	 double radius = 0;
	 if (source instanceof CircleFigure) 
	    radius = ((CircleFigure) source).radius;
	 for (int i = 0; i < filledCount; ++i) {
	    double startX = xs[i];
	    double startY = ys[i];
	    double endX = secondXs[i];
	    double endY = secondYs[i];
	    // Draw source.
	    if (source instanceof CircleFigure) {
	       if (source instanceof RotationFigure) {
		  // A rotation copy's radius is the distance from its center to its pivot.
		  radius = Math.sqrt((startX - endX) * (startX - endX)
			  + (startY - endY) * (startY - endY));
	       }
	       // drawCircle takes the bounding box: left, top, width, height.
	       drawThickOval((int) Math.round(startX - radius), (int) Math.round(startY -
		     radius), (int) Math.round(2 * radius), (int) Math.round(
			2 * radius), lineWidth, g);
	    } else if (source instanceof Segment)
	       drawSegment(startX, startY, endX, endY, lineWidth, true, g);
	    else if (source instanceof Ray)
	       drawExtendedLine(startX, startY, endX, endY, lineWidth, g);
	    // The only line that's left is Line.
	    else if (source instanceof Line)
	       drawClippedSegment(startX, startY, endX, endY, lineWidth, g);
	 }
      }
   }

   // Update the locus by sampling the path.
   public void update()
   {
      // The result is not needed, since sample() has already set enabled.
      sample();
   }
}
