public class ArcThrough extends Translation
// creates a line through a point, perpendicular to a source line,
// polygon side or coordinate axis: the parallel of Translation turned
// by 90 degrees about the point
{
   public ArcThrough(Point2 p1, Line p2)
   {
      super(p1, p2);
      update();
   }

   public ArcThrough(Point2 p1, HullPolygon p2, int i)
   {
      super(p1, p2, i);
      update();
   }

   public ArcThrough(Point2 p1, CoordinateSystem p2, int i)
   {
      super(p1, p2, i);
      update();
   }

   public void update()
   {
      super.update();
      end.rotateAround(start, 0, 1);
      if (handle != null)
      {
         // the handle turns with the line
         double offsetX = handle.offsetX;
         handle.offsetX = -handle.offsetY;
         handle.offsetY = offsetX;
      }
   }
}
