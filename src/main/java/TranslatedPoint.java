class TranslatedPoint extends Point2  // to compute translation of a point
{
   Point2 origin;
   Segment segment;
   public TranslatedPoint(Point2 o, Segment s)
   {
      super(0, 0);
      origin = o;
      segment = s;
      visible = false;
   }
   public void update()
   {
      if (!origin.enabled || !segment.enabled)
      {
         enabled = false;
         return;
      }
      enabled = true;
      double dx, dy;
      dx = segment.end.posX - segment.start.posX;
      dy = segment.end.posY - segment.start.posY;
      // Adds the segment's start-to-end vector: origin (1,1) with segment (0,0)-(2,3) gives (3,4).
      posX = origin.posX + dx;
      posY = origin.posY + dy;
   }
}
