import java.awt.Color;
import java.awt.Graphics;

class CircleFigure extends DrawableObject
{
   Point2 center;
   double radius;

   public CircleFigure(Point2 theCenter, double theRadius)
   {
      center = theCenter;
      radius = theRadius;
      // The center is the only child.
      childCount = 1;
      children = new DrawableObject[childCount];
      children[0] = center;
      labelKey = "circle";
      strokeColor = Color.black;
      // A circle with a disabled center starts disabled.
      if (!center.enabled)
	 enabled = false;
   }

   public CircleFigure(Point2 theCenter, Point2 radiusPoint)
   {
      // The radius is set after the delegated constructor, which leaves it at 0.
      this(theCenter, 0);
      radius = theCenter.distanceTo(radiusPoint.posX, radiusPoint.posY);
   }

   // Fill the disc.
   public void paintFilled(Graphics g)
   {
      // The disc is filled only once colorChanged is set.
      if (!enabled || !colorChanged)
	 return;
      int width = (int) Math.round(2 * radius);
      g.setColor(fillColor);
      fillOval((int) Math.round(center.posX - radius),
	      (int) Math.round(center.posY - radius), width, width, g);
   }

   // Draw the outline and, if asked, the label.
   public void draw(Graphics g, boolean paintedHandle)
   {
      if (!enabled)
	 return;
      int width = (int) Math.round(2 * radius);
      g.setColor(strokeColor);
      drawThickOval((int) Math.round(center.posX - radius),
	 (int) Math.round(center.posY - radius),
	 width, width, lineWidth, g);
      if (handle != null && paintedHandle) {
	 // Anchor the label at the circle's center.
	 handle.originX = (int) Math.round(center.posX);
	 handle.originY = (int) Math.round(center.posY);
	 handle.draw(g, true);
      }
   }

   // True if (x, y) is within thickMargin of the outline.
   public boolean isNear(int x, int y, double thickMargin)
   {
      double distance = center.distanceTo(x, y);
      // A ring test: radius 50 and margin 3 accept distances from 47 to 53.
      return distance <= radius + thickMargin && distance >= radius - thickMargin;
   }

   public void setRadiusTo(int x, int y, double constrainX, double constrainY,
	   boolean snapToGrid)
   {
      // Snapping rounds to whole unitScale steps, at least one. With unitScale 20, distance 47
      // gives 40 and distance 5 gives 20.
      if (snapToGrid)
	 radius = Math.max(1, Math.round(center.distanceTo(constrainX,
		     constrainY) / CabriJava.unitScale)) * CabriJava.unitScale;
      else
	 radius = center.distanceTo(constrainX, constrainY);
      if (handle != null) 
      {
	 // The label keeps its angle and its distance from the outline.
	 handle.offsetX = (handle.signedDistance + radius) * Math.cos(handle.perpDistance);
	 handle.offsetY = (handle.signedDistance + radius) * Math.sin(handle.perpDistance);
      }
   }

   public void translate(int x, int y, double constrainX, double constrainY)
   {
      setRadiusTo(x, y, constrainX, constrainY, false);
   }
   
   public void dragRadius(int startX, int startY, double constrainX, double constrainY)
   {
      setRadiusTo(startX, startY, constrainX, constrainY, true);
   }
	   
   /*
    * Move a point onto the circle, along the line through the center.
    */
   public void placeOnCircle(Point2 thePoint)
   {
      double dx = 0, dy = 0;
      double cx = center.posX - thePoint.posX;
      double cy = center.posY - thePoint.posY;
      // Infinite or NaN when cx is 0, but only used when both cx and cy are nonzero.
      double ratio = cy / cx;
      // For a radius of at most 1e-05 the point lands on the center.
      if (radius > 1e-05) {
	 if (cy == 0) 
	 {
	    // dx takes the sign opposite to cx, keeping the point on its side of the center. A point
	    // at the center moves right by the radius.
	    dx = cx <= 0 ? radius : -radius;
	    dy = 0;
	 } else if (cx == 0) 
	 {
	    dx = 0;
	    dy = cy < 0 ? radius : -radius;
	 } else 
	 {
	    // This is ( radius / sqrt ( 1 + ratio^2 ) ).
	    dx = Math.sqrt(radius * radius / (1 + ratio * ratio));
	    dx = cx > 0 ? -dx : dx;
	    dy = ratio * dx;
	 }
      }
      thePoint.posX = center.posX + dx;
      thePoint.posY = center.posY + dy;
   }

   /*
    * Place a point on the circle in the direction of (startX, startY),
    * and set its parameter to the associated fraction of a turn.
    */
   public void projectTo(double startX, double startY, Point2 result)
   {
      if (!enabled)
	 return;
      // Put the point on the circle first, then rotate it.
      placeOnCircle(result);
      // Rotate from the placed point toward (startX, startY).
      double radians = center.rawAngle(result.posX, result.posY, startX, startY);
      result.rotateAround(center, Math.cos(radians), Math.sin(radians));
      // The fraction of a turn from the direction right of the center: a quarter turn gives 0.25.
      result.setValue(center.angleTo(result.posX, result.posY, center.posX
		  + 1000.0, center.posY) / (2 * Math.PI));
   }

   /*
    * Move result to the position on the circle given by its parameter.
    */
   public boolean placeAlong(Point2 result)
   {
      if (result.enabled && enabled) {
	 // Start right of the center and turn by the value taken as a fraction of a full turn.
	 double angle = -result.getValue() * 2 * Math.PI;
	 result.posX = center.posX + radius;
	 result.posY = center.posY;
	 result.rotateAround(center, Math.cos(angle), Math.sin(angle));
      }
      // Always true. A disabled point or circle is left unmoved.
      return true;
   }

   /*
    * The circle is enabled exactly when its center is.
    */
   public void update()
   {
      enabled = center.enabled;
   }
}
