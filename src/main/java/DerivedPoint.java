class DerivedPoint extends Point2
{
   MeasureLabel context;
   DrawableObject target;
   Point2 startPoint;   // starting point, rotated about the circle's center or axis origin
   double angle;
   CoordinateSystem owner = null;
   /**
    * Selects the axis in owner.axes and the step in owner.deltaX and deltaY.
    */
   int axisIndex;
      
   public DerivedPoint(DrawableObject o, MeasureLabel l)
   {
      super(0, 0);
      visible = false;
      target = o;
      // Only the circle and coordinate-system constructors set startPoint.
      startPoint = null;
      context = l;
   }

   public DerivedPoint(CircleFigure o, Point2 a, MeasureLabel l)
   // point reached by moving an anchor point along a circle
   {
      super(0, 0);
      visible = false;
      target = o;
      startPoint = a;
      context = l;
   }

   public DerivedPoint(CoordinateSystem o, int c, MeasureLabel l)
   // point placed on an axis of a coordinate system
   {
      super(0, 0);
      visible = false;
      owner = o;
      axisIndex = c;
      target = o.axes[c];
      startPoint = o.origin;
      context = l;
   }

   public DerivedPoint(Point2 o, MeasureLabel l, double a)
   // point at a distance and angle from another point
   {
      super(0, 0);
      visible = false;
      target = o;
      context = l;
      angle = a;
   }

   private double convertUnit(double value, String s)
   // converts a value in the given unit to cm, or to radians for angles
   {
      // Units not listed, cm among them, pass through unchanged; s must not be null. Example: 2.5
      // m gives 250, 100 gr gives π/2.
      if (s.equals("mm")) value = value / 10;
      else if (s.equals("m")) value = value * 100;
      else if (s.equals("km")) value = value * 100000;
      else if (s.equals("mm2")) value = value / 100;
      else if (s.equals("m2")) value = value * 10000;
      else if (s.equals("km2")) value = value * 1E10;
      else if (s.equals("gr")) value = value * Math.PI / 200;
      else if (s.equals("°") || s.equals("deg") || 
         context.kind.equals("AngVal") && s.equals(""))
         // an angle value without unit is taken as degrees
         value = value * Math.PI / 180;
      return value;
   }
   
   public void computePosition()
   {
      // This local angle shadows the field; only the Point2 branch reads this.angle.
      double length, angle;
      Point2 p;

      // Only the Point2 branch makes the point visible again.
      visible = false;
      // Every Segment is a Ray, so plain segments take this branch as well.
      if (target instanceof VectorSegment || 
             target instanceof Ray || 
             target instanceof DrawableRay || 
             target instanceof DirectedLine)
      {
         angle = ((Line)target).start.rawAngle(((Line)target).start.posX + 1000,
                   ((Line)target).start.posY, 
                   ((Line)target).end.posX, 
                   ((Line)target).end.posY);
         length = convertUnit(context.value, context.unit);
         if (owner != null) // point on an axis of a coordinate system
         {
          // step from the origin along the axis by the raw coordinate value
            double coord = context.value; 
            // Uses the raw value, ignoring the unit: value 3 steps three times the axis delta from
            // the axis start.
            posX = ((Line)target).start.posX + owner.deltaX[axisIndex] * coord;
            posY = ((Line)target).start.posY + owner.deltaY[axisIndex] * coord;
         }
         else
         {
            posX = ((Line)target).start.posX + CabriJava.pixelsPerCm * length * Math.cos(angle);
            posY = ((Line)target).start.posY + CabriJava.pixelsPerCm * length * Math.sin(angle);
         }
      }
      else if (target instanceof CircleFigure)
         // point moved along the circle by an arc length
      {
         // A zero radius would divide by zero below, so the point sits on the center.
         if (((CircleFigure)target).radius < 0.00001)
         {
            posX = ((CircleFigure)target).center.posX;
            posY = ((CircleFigure)target).center.posY;
         }
         else
         {
            // Arc length over radius gives the angle in radians: 2.5 cm at 40 pixels per cm on
            // radius 100 gives 1.
            angle = convertUnit(context.value, context.unit) * CabriJava.pixelsPerCm / 
               ((CircleFigure)target).radius;
            posX = startPoint.posX;
            posY = startPoint.posY;
            // rotate the anchor about the center
            rotateAround(((CircleFigure)target).center, Math.cos(angle), Math.sin(-angle));
         }
         // Only this branch checks its inputs' flags here; the others rely on update().
         if (target.enabled && startPoint.enabled && context.enabled)
            enabled = true;
         else
         {
            enabled = false;
            return;
         }
      }
      else if (target instanceof Point2) // point measured with distance and angle from another point
      {
         double length1 = convertUnit(context.value, context.unit) * CabriJava.pixelsPerCm;
         posX = ((Point2)target).posX + length1 * Math.cos(this.angle);
         posY = ((Point2)target).posY + length1 * Math.sin(this.angle);
         visible = true;
      }
      else if (target instanceof HullPolygon) // a point measured from perimeter
      {
         double length1 = convertUnit(context.value, context.unit) * CabriJava.pixelsPerCm;
         // An infinite length would never leave the side walk below.
         if (Math.abs(length1) == Double.POSITIVE_INFINITY)
         {
            enabled = false;
            return;
         }
         // start travelling along perimeter
         int i0, i1 = 0;
         Segment s1;
         CircleFigure circle;
         double seglength = 0;
         // Walks sides forward from vertex 0 until the length runs out; length1 + seglength is
         // then what remains along side i0 to i1. Example: square of side 100, length 250 stops on
         // side 2 to 3 with 50 left. Zero also enters the loop, giving radius 0 on side 0 to 1.
         if (length1 >= 0)
         {
            i0 = -1;
            i1 = 0;
            while (length1 >= 0)
            {
               i0 = (i0+1)%((HullPolygon)target).points.length;
               i1 = (i1+1)%((HullPolygon)target).points.length;
               seglength = ((HullPolygon)target).points[i0].distanceTo(((HullPolygon)target).points[i1].posX, 
                  ((HullPolygon)target).points[i1].posY);
               length1 -= seglength;
            }
            circle = new CircleFigure(((HullPolygon)target).points[i0], length1 + seglength);
         }
         else
         {
            // Walks backwards: i1 starts at 0, so the first side runs from vertex 0 to the last
            // vertex.
            i0 = 1;
            while (length1 <= 0)
            {
               i0--;
               i1--;
               if (i1 < 0) i1 = ((HullPolygon)target).points.length - 1;
               if (i0 < 0) i0 = ((HullPolygon)target).points.length - 1;
               seglength = ((HullPolygon)target).points[i0].distanceTo(((HullPolygon)target).points[i1].posX, 
                   ((HullPolygon)target).points[i1].posY);
               length1 += seglength;
            }
            circle = new CircleFigure(((HullPolygon)target).points[i0], seglength - length1);
         }
         s1 = new Segment(((HullPolygon)target).points[i0], ((HullPolygon)target).points[i1]);
         // find intersection
         p = new IntersectionPoint(s1, circle, 1L, false);
         posX = p.posX;
         posY = p.posY;
      }
 
      // Runs after every branch, so an invalid value disables the point whatever position was
      // written.
      if (Double.isNaN(context.value) || Double.isInfinite(context.value))
         // check for any remaining cases of invalid value
         enabled = false;

   }

   public void moveTo(int eX, int eY, double x, double y)
   {
      Point2 proj;
      CircleFigure circ;
      
      if (target instanceof Point2)
      {
         proj = new Point2(x, y);
         // Dragging keeps the current distance from the target and changes only the direction.
         circ = new CircleFigure((Point2)target, ((Point2)target).distanceTo(posX, posY));
         circ.placeOnCircle(proj);
         posX = proj.posX;
         posY = proj.posY;
         // Stores the new direction so computePosition() reproduces the dragged spot.
         angle = Math.atan2(posY - ((Point2)target).posY, posX - ((Point2)target).posX);
      }
      else
         super.moveTo(eX, eY, x, y);
   }
      
   public void update()
   {
      if (owner != null && !owner.enabled)
      // coordinate system not available
      {
         enabled = false;
         return;
      }
      // With an owner, the target's own flag is not consulted.
      if (context.enabled && ((owner == null) && target.enabled || (owner != null)))
      {
         enabled = true;
         computePosition();
      }
      else
         enabled = false;
   }
}
