public class ArcThrough extends DirectedLine
// creates a line through a point, perpendicular to a source line,
// polygon side or coordinate axis
{
   Point2 start2; // start of the source direction
   Point2 end2;   // end of the source direction
   DrawableObject source;
   int index = -1; // used to keep track of polygon side
   static final int SEARCH_RANGE = 5; // tolerance when searching the nearest polygon side

   public ArcThrough(Point2 p1, Line p2)
   {
      // Every direction given to super is the source direction turned by 90 degrees.
      super(p1, p2.start.posY - p2.end.posY, p2.end.posX - p2.start.posX);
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
      // end is a new point held by this line; update() places it.
      end = new Point2(0, 0);
      visible = false;
      update();
   }
   
   public ArcThrough(Point2 p1, HullPolygon p2, int i)
   // the index i can be -1, when we need to search for the nearest polygon side
   {
      super(p1, p2.points[1].posY - p2.points[0].posY, p2.points[0].posX - p2.points[1].posX);
      // index -1 makes update() search the nearest side from the current start each time.
      index = i;
      source = p2;
      end = new Point2(0, 0);
      visible = false;
      update();
   }
   
   public ArcThrough(Point2 p1, CoordinateSystem p2, int i)
   {
      super(p1, p2.axes[i].start.posY - p2.axes[i].end.posY, p2.axes[i].end.posX - p2.axes[i].start.posX);
      start2 = p2.origin;
      end2 = p2.axes[i].end;
      source = p2;
      end = new Point2(0, 0);
      visible = false;
      update();
   }
   
   public void update()
   {
      enabled = start.enabled && source.enabled;
      if (enabled && source instanceof HullPolygon)
      {
         HullPolygon polygon = (HullPolygon) source;
         int i = index;
         if (i == -1)
            i = polygon.edgeIndexNear(start.posX, start.posY, SEARCH_RANGE);
         // no side near the start: no perpendicular
         enabled = (i != -1);
         if (enabled)
         {
            end2 = polygon.points[i];
            start2 = polygon.points[(i + 1) % polygon.points.length];
         }
      }
      // a source of no length gives no direction
      enabled = enabled && (Math.abs(start2.posX - end2.posX) > 0.01 || Math.abs(start2.posY - end2.posY) > 0.01);
      end.enabled = enabled;
      if (!enabled)
         return;
      // end is start plus the source vector (end2 - start2) turned by 90 degrees
      end.posX = start.posX + start2.posY - end2.posY;
      end.posY = start.posY + end2.posX - start2.posX;
      if (handle != null)
      {
         double theta;
         // as in Translation: the handle keeps its place along and across the line.
         theta = start.rawAngle(start.posX + 1000, start.posY, end.posX, end.posY);
         handle.offsetX = handle.signedDistance * Math.cos(theta) + 
            handle.perpDistance * Math.sin(theta);
         handle.offsetY = handle.signedDistance * Math.sin(theta) - 
            handle.perpDistance * Math.cos(theta);
      }
   }
}
