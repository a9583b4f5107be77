import java.awt.Graphics;

class Line extends DrawableObject
{
   Point2 start;
   Point2 end;
   double dx, dy;  // in a Line, components dx and dy keep delta
   public Line(Point2 s, Point2 e)
   {
      start = s;
      end = e;
      dx = e.posX - s.posX;
      dy = e.posY - s.posY;
      labelKey = "line";
      lineWidth = 1;
      if (!s.enabled || !e.enabled)
         enabled = false;
      // Hidden when either endpoint is hidden or attached.
      visible = s.visible && e.visible && !s.attached && !e.attached;
   }
   public void draw(Graphics g, boolean isSelected)
   {
      if (enabled)
      {
         g.setColor(strokeColor);
         drawClippedSegment(start.posX, start.posY, end.posX, end.posY, lineWidth, g);
         // draw handle if moving line and is selected
         if (handle != null && isSelected)
         {
            handle.originX = (int)Math.round(start.posX);
            handle.originY = (int)Math.round(start.posY);
            handle.draw(g, true);
         }
      }
   }
      
   public Point2 pick(double x, double y)
   // projects point on line, used for intersections
   {
      double A, C, det;
      // Overwrites the fields with start minus end, the opposite sign of update(); Ray.pick and
      // Segment.pick read these values just after this call.
      dx = start.posX - end.posX;
      dy = start.posY - end.posY;
      if (Math.abs(dx) <= 0.01 || Math.abs(dy) <= 0.01) // handle case of horizontal / vertical line
      {
         // Here |dx| is at most 0.01, so the line is taken as vertical.
         if (Math.abs(dy) > 0.01) // vertical line: line's x and point's y
            return new Point2(start.posX, y);
         else
            return new Point2(x, start.posY); // point's x and line's y
      }
      // Foot of the perpendicular: the line is dy*x - dx*y = C and the perpendicular through the
      // point is dx*x + dy*y = A. Example: start (0,0), end (2,2), point (2,0) gives (1,1).
      C = end.posX * dy - end.posY * dx;
      A = x * dx + y * dy;
      det = dy * dy + dx * dx;
      return new Point2((C * dy + A * dx) / det, (A * dy - C * dx) / det);
   }
   
   double distanceTo(double eX, double eY)
   {
      return Math.abs(signedDistance(eX, eY));
   }

   double signedDistance(double eX, double eY)
   // point-line distance, the sign tells on which side of the line the point lies
   {
      double normSquared;
      
      // Locals shadow the fields, so this leaves dx and dy unchanged.
      double dx = start.posX - end.posX;
      double dy = start.posY - end.posY;
      // degenerate vector
      if (Math.abs(dx) < 0.0000001 && Math.abs(dy) < 0.0000001)
         return Double.POSITIVE_INFINITY;
      normSquared = dx * dx + dy * dy;
      // Example: start (0,0), end (1,0): point (5,3) gives 3, point (5,-3) gives -3.
      return (dy * eX - dx * eY - dy * start.posX + dx * start.posY) / Math.sqrt(normSquared);
   }

   public boolean isNear(int eX, int eY, double threshold)
   {
      if (enabled)
         return distanceTo(eX, eY) < threshold;
      return false;
   }
   
   public void translate(int eX, int eY, double tx, double ty)
   {
      double dx = tx - eX;
      double dy = ty - eY;
      
      start.moveTo(eX, eY, start.posX + dx, start.posY + dy);
      end.moveTo(eX, eY, end.posX + dx, end.posY + dy);
   }
   
   public boolean containsPoint(double x, double y) // to be used as filter, overridden in subclasses
   {
      return true;
   }
   
   public boolean placeAlong(Point2 proj)
   {
      double x1, y1, x2, y2;
      double ax, ay, sx;
      double length, px = 0, py = 0;
      
      if (!enabled) return true;
      proj.enabled = true; // projection should always work for lines
      if (start == end) // special case of punctual line
      {
         proj.posX = start.posX;
         proj.posY = start.posY;
         return true;
      }
      
      x1 = start.posX;
      y1 = start.posY;
      x2 = end.posX;
      y2 = end.posY;
      sx = start.distanceTo(x2, y2);
      // Value is a fraction of the start-end distance: 0 at start, 1 at end, negative behind
      // start.
      length = proj.getValue() * sx;
      
      ax = x1 - x2;
      ay = y1 - y2;
      if (ay == 0) // point on horizontal line
      {
         px = (ax > 0) ? - length : length;
         py = 0;
      }
      else if (ax == 0) // point on vertical line
      {
         px = 0;
         py = (ay < 0) ? length : - length;
      }
      else
      {
         py = ay / ax;
         px = length / Math.sqrt(1 + py * py);
         px = (ax > 0) ? - px : px;
         py *= px;
      }
      proj.posX = x1 + px;
      proj.posY = y1 + py;
      return true;
   }
   
   public void projectTo(double eX, double eY, Point2 proj)
   {
      if (!enabled) return;
      Point2 intersection;
      
      intersection = pick(eX, eY);
      // If pick yields NaN, proj keeps its previous position and only its value is recomputed.
      if (intersection != null && !Double.isNaN(intersection.posX) && !Double.isNaN(intersection.posY))
         // use pick() to first get intersection of (infinite) line with perpendicular from requested point
      {
         proj.posX = intersection.posX;
         proj.posY = intersection.posY;
      }
      // get signed length from start (for use when in different parts of corresponding ray)
      Ray l2 = new Ray(start, end);
      double length1 = proj.distanceTo(start.posX, start.posY);
      double length2 = start.distanceTo(end.posX, end.posY);
      // Negative when behind the start: start (0,0), end (4,0), request (-2,1) gives value -0.5.
      if (!l2.containsPoint(eX, eY)) length1 = -length1;
      proj.setValue(length1 / length2);
   }

   public void update()
   {
      if (start.enabled && end.enabled)
      {
         // Restores dx and dy as end minus start after pick may have reversed them.
         dx = end.posX - start.posX;
         dy = end.posY - start.posY;
         enabled = true;
        // if moving, also compute new position for handle
         if (handle != null)
         {
            double theta;
            theta = start.rawAngle(start.posX + 1000, start.posY, end.posX, end.posY);
            handle.offsetX = handle.signedDistance * Math.cos(theta) + 
               handle.perpDistance * Math.sin(theta);
            handle.offsetY = handle.signedDistance * Math.sin(theta) - 
               handle.perpDistance * Math.cos(theta);
         }
      }
      else
         enabled = false;
   }
}
