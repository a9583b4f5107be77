// intersection point of two lines, or of a line and a polygon side
class Intersection extends Point2
{
   Line firstLine;
   Line secondLine;
   HullPolygon polygon = null;
   // set when the second line is a side of this polygon
   public Intersection()
   {
      super(0, 0);
      // Starts at the origin and hidden; the line constructors fill in the position through
      // recompute().
      visible = false;
   }
   public Intersection(Line lin1, Line lin2)
   {
      this();
      firstLine = lin1;
      secondLine = lin2;
      recompute();
   }
   public Intersection(Line lin1, HullPolygon p, int idx)
   // intersects line lin1 with perimeter of polygon p between indices idx and idx+1 
   {
      this();
      firstLine = lin1;
      // The modulo wraps the last vertex to the first, so idx = points.length - 1 gives the
      // closing side.
      secondLine = new Segment(p.points[idx], p.points[(idx+1)%p.points.length]);
      polygon = p;
      recompute();
   }
   public void recompute()
   // computes the intersection point and whether it exists
   {
      // With a polygon, the polygon's flag decides and the side segment's own flag is not
      // consulted.
      if (!firstLine.enabled || 
         !(secondLine.enabled && polygon == null ||
            polygon != null && polygon.enabled))
      {
         enabled = false;
         return;
      }
      enabled = true;
      hidden = false;
      
      // intersect the two lines using determinants of their endpoints
      double det, det1, det2;
      det = (firstLine.end.posY - firstLine.start.posY) * (secondLine.start.posX - secondLine.end.posX) -
            (firstLine.start.posX - firstLine.end.posX) * (secondLine.end.posY - secondLine.start.posY);
      // The 0.01 threshold is absolute, so short or nearly parallel lines count as parallel.
      if (Math.abs(det) > 0.01)
      // there is an intersection of the two lines
      {
         det1 = firstLine.start.posX * firstLine.end.posY - firstLine.start.posY * firstLine.end.posX;
         det2 = secondLine.start.posX * secondLine.end.posY - secondLine.start.posY * secondLine.end.posX;
      
         posX = (det1 * (secondLine.start.posX - secondLine.end.posX) -
                det2 * (firstLine.start.posX - firstLine.end.posX)) / det;
         posY = (det2 * (firstLine.end.posY - firstLine.start.posY) -
                det1 * (secondLine.end.posY - secondLine.start.posY)) / det;
         // check that the intersection lies on both objects
         if (!firstLine.containsPoint(posX, posY) || !secondLine.containsPoint(posX, posY)) 
            enabled = false;
      }
      else
      // lines are parallel, no valid intersection
      {
         hidden = true;
         // This is not a point on either line; the intersection stays disabled and hidden.
         posX = firstLine.end.posX - firstLine.start.posX; // to have non-degenerate vector
         posY = secondLine.end.posY - secondLine.start.posY;
         enabled = false;
      }      
   }
   
   public void update()
   {
      if (!firstLine.enabled || 
         !(secondLine.enabled && polygon == null ||
            polygon != null && polygon.enabled))
      {
         enabled = false;
         return;
      }
      recompute();
   }
}
