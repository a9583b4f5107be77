public class Translation extends DirectedLine
// creates a line through a point, translated from a source line,
// polygon side or coordinate axis
{
   Point2 start2; // start of the translation vector
   Point2 end2;   // end of the translation vector
   DrawableObject source;
   int index = -1; // used to keep track of polygon side
   static final int SEARCH_RANGE = 5; // tolerance when searching the nearest polygon side

   public Translation(Point2 p1, Line p2)
   {
      super(p1, p2.end.posX - p2.start.posX, p2.end.posY - p2.start.posY);
      // see whether we have a basic segment
      if (p2 instanceof Segment)
      {
         start2 = p2.end;
         end2 = p2.start;
      }
      else
      {
         start2 = p2.start;
         end2 = p2.end;
      }
      source = p2;
      double dx = p1.posX - start2.posX;
      double dy = p1.posY - start2.posY;
      // end is a new point held by this line; update() moves it.
      end = new Point2(end2.posX + dx, end2.posY + dy);
      if (!p1.enabled || !p2.enabled)
      {
         end.enabled = false;
         enabled = false;
      }
      visible = false;
   }
   
   public Translation(Point2 p1, HullPolygon p2, int i)
   // the index i can be -1, when we need to search for the nearest polygon side
   {
      // The direction given to super always comes from points 0 and 1; end below uses side i.
      super(p1, p2.points[0].posX - p2.points[1].posX, p2.points[0].posY - p2.points[1].posY);
      if (i == -1)
      {
         // index stays -1 here, so update() searches the nearest side again from the current start
         // each time.
         i = p2.edgeIndexNear(p1.posX, p1.posY, SEARCH_RANGE);
      }
      else
         index = i; // only needed to keep track of side
      end2 = p2.points[i];
      start2 = p2.points[(i + 1) % p2.points.length];
      source = p2;
      double dx = p1.posX - start2.posX;
      double dy = p1.posY - start2.posY;
      end = new Point2(end2.posX + dx, end2.posY + dy);
      visible = false;
      if (!p1.enabled || !p2.enabled)
      {
         end.enabled = false;
         enabled = false;
      }
   }
   
   public Translation(Point2 p1, CoordinateSystem p2, int i)
   {
      super(p1, p2.axes[i].end.posX - p2.axes[i].start.posX, p2.axes[i].end.posY - p2.axes[i].start.posY);
      start2 = p2.origin;
      end2 = p2.axes[i].end;
      source = p2;
      end = new Point2(p1.posX + p2.axes[i].end.posX - p2.axes[i].start.posX,
         p1.posY + p2.axes[i].end.posY - p2.axes[i].start.posY);
      if (!p1.enabled || !p2.enabled)
      {
         end.enabled = false;
         enabled = false;
      }
      visible = false;
   }
   
   public void update()
   {
      if (!start.enabled || !source.enabled)
      {
         end.enabled = false;
         enabled = false;
         return;
      }
      if (Math.abs(start2.posX - end2.posX) <= 0.01 && Math.abs(start2.posY - end2.posY) <= 0.01)
      {
         end.enabled = false;
         enabled = false;
         return;
      }
      else if (source instanceof HullPolygon)
      {
         int i;
         if (index == -1)
            i = ((HullPolygon)(source)).edgeIndexNear(start.posX, start.posY, SEARCH_RANGE);
         else
            i = index;
         end2 = ((HullPolygon)(source)).points[i];
         start2 = ((HullPolygon)(source)).points[(i + 1) % ((HullPolygon)(source)).points.length];
      }
      double dx = start.posX - start2.posX;
      double dy = start.posY - start2.posY;
      end.posX = end2.posX + dx;
      end.posY = end2.posY + dy;
      end.enabled = true;
      enabled = true;
      if (handle != null)
      {
         double theta;
         // theta is taken from a horizontal reference 1000 pixels right of start towards end; the
         // handle's offsets are (signedDistance, -perpDistance) rotated by theta, so the handle
         // keeps its place along and across the line.
         theta = start.rawAngle(start.posX + 1000, start.posY, end.posX, end.posY);
         handle.offsetX = handle.signedDistance * Math.cos(theta) + 
            handle.perpDistance * Math.sin(theta);
         handle.offsetY = handle.signedDistance * Math.sin(theta) - 
            handle.perpDistance * Math.cos(theta);
      }
   }
}
