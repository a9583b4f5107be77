import java.awt.Graphics;

class Ray extends Line
{
   public Ray(Point2 start, Point2 end)
   {
      super(start, end);
      childCount = 1;
      // Sized while childCount is 1, giving two slots; Segment fills the second with its end point.
      children = new DrawableObject[childCount + 1];
      children[0] = start;
      labelKey = "ray";
   }
   public void draw(Graphics g, boolean isSelected)
   {
      if (enabled)
      {
         g.setColor(strokeColor);
         drawExtendedLine(start.posX, start.posY, end.posX, end.posY, lineWidth, g);
      }
   }
   public boolean containsPoint(double x, double y) 
   // a point on the line belongs to the ray unless it lies behind the start point
   {
      double dot;
      // Positive when the point lies behind the start; the 0.01 tolerance is on a dot product.
      dot = (end.posX - start.posX) *  (start.posX - x) + 
              (end.posY - start.posY) * (start.posY - y);
      if ((end.posX - start.posX) == 0 && (end.posY - start.posY) == 0 || dot > 0.01)
          // degenerate ray or point not on ray
         return false;
      return true;
   }

   public Point2 pick(double x, double y)
   // the projection is kept only if it does not lie behind the start point
   {
      Point2 intersection = super.pick(x, y);
      // dx is start minus end as left by Line.pick; within 0.01 of vertical the y tests decide,
      // and with both deltas that small the pick returns null.
      if (dx < -0.01)
      {
         if (start.posX - intersection.posX < 0.01)
            return intersection;
         else
            return null;
      }
      if (Math.abs(dx) > 0.01)
      {
         if (intersection.posX - start.posX < 0.01)
            return intersection;
         else
            return null;
      }
      if (dy < -0.01)
      {
         if (start.posY - intersection.posY < 0.01)
            return intersection;
         else
            return null;
      }
      if (Math.abs(dy) > 0.01)
      {
         if (intersection.posY - start.posY < 0.01)
            return intersection;
         else
            return null;
      }
      return null;
   }
    
   public boolean isNear(int eX, int eY, double threshold)
   // test if coordinates are near ray
   {
      boolean nearIt;
      nearIt = super.isNear(eX, eY, threshold);
      if (nearIt)
         nearIt = containsPoint(eX, eY);
      return nearIt;
   }
   
   public void projectTo(double eX, double eY, Point2 proj)
   {
      if (!enabled) return;
      if (!containsPoint(eX, eY))
      {
         // Points behind the start snap to it with value 0.
         proj.posX = start.posX;
         proj.posY = start.posY;
         proj.setValue(0);
         return;
      }
      super.projectTo(eX, eY, proj);  // rest is as on a line
   }
 }
