import java.awt.Color;
import java.awt.Graphics;

class Segment extends Ray
{
   public Segment(Point2 s, Point2 e)
   {
      super(s, e);
      childCount = 2;
      // Ray's constructor sized children while childCount was 1, so it has two slots and the end
      // point fills the second.
      children[1] = end;
      labelKey = "segment";
   }
   public void draw(Graphics g, boolean isSelected)
   {
      if (start.enabled && end.enabled)
         enabled = true;
      else
         enabled = false;
      if (enabled)
      {
         g.setColor(strokeColor);
         drawSegment(start.posX, start.posY, end.posX, end.posY, lineWidth, true, g);
         // displayX is the number of tick marks drawn across the segment.
         if (displayX != 0) // draw congruence markers
         {
            int j, arrowSize = 2 + lineWidth;
            int ix, iy, ex, ey, tx, ty;
            double norm;
            ix = (int)Math.round(start.posX);
            ex = (int)Math.round(end.posX);
            iy = (int)Math.round(start.posY);
            ey = (int)Math.round(end.posY);
            norm = Math.sqrt((ix-ex)*(ix-ex) + (iy-ey)*(iy-ey));
            tx = (int)Math.round(arrowSize*(ex-ix)/norm);
            ty = (int)Math.round(arrowSize*(ey-iy)/norm);
            g.setColor(Color.black);
            // tick marks centred on the midpoint
            int px, py;
            // Starts (displayX+1)/2 spacings past the midpoint and steps back one spacing per
            // tick, so the ticks are centred: displayX = 2 puts them at the midpoint plus and
            // minus half a spacing.
            px = (ix + ex + tx * (displayX+1)) / 2;
            py = (iy + ey + ty * (displayX+1)) / 2;
            for (j = displayX; j > 0; j--)
            {
               drawSegment(px-tx-ty, py-ty+tx, px-tx+ty, py-ty-tx, 1, true, g);
               px -= tx;
               py -= ty;
            }
         }
      }
   }
   
   public Point2 pick(double x, double y)
   // the projection is kept only if it does not lie beyond the end point
   {
      Point2 intersection = super.pick(x, y);
      if (intersection != null)
      {
         // dx is start minus end, as left by Line.pick during super.pick; negative means the end
         // lies to the right.
         if (dx < -0.01)
         {
            if (intersection.posX - end.posX < 0.01)
               return intersection;
            else
               return null;
         }
         if (Math.abs(dx) > 0.01)
         {
            if (end.posX - intersection.posX < 0.01)
               return intersection;
            else
               return null;
         }
         // The y tests run only when the segment is within 0.01 of vertical.
         if (dy < -0.01)
         {
            if (intersection.posY - end.posY < 0.01)
               return intersection;
            else
               return null;
         }
         if (Math.abs(dy) > 0.01)
         {
            if (end.posY - intersection.posY < 0.01)
               return intersection;
            else
               return null;
         }
      }
      return null;
   }

   public boolean containsPoint(double x, double y) 
   // in addition to the ray check, the point must not lie beyond the end point
   {
      double dot;
      boolean containsIt;
      containsIt = super.containsPoint(x, y); // inherit check for ray
      if (containsIt)
      {
         // Positive when the point lies past the end; the 0.01 tolerance applies to a dot product,
         // so it scales with the segment's length.
         dot = (start.posX - end.posX) *  (end.posX - x) + 
                 (start.posY - end.posY) * (end.posY - y);
         if ((start.posX - end.posX) == 0 && (start.posY - end.posY) == 0 || dot > 0.01)
             // degenerate segment or point not on segment
            containsIt = false;
      }
      return containsIt;
   }

   public boolean isNear(int eX, int eY, double threshold)
   // test if coordinates are near segment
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
      // Outside points snap to the nearer endpoint, with ties going to the end, and get value 1 at
      // the end or 0 at the start.
      if (!containsPoint(eX, eY)) // project on closer endpoint
      {
         if (start.distanceTo(eX, eY) >= end.distanceTo(eX, eY))
         {
            proj.posX = end.posX;
            proj.posY = end.posY;
            proj.setValue(1.0);
         }
         else
         {
            proj.posX = start.posX;
            proj.posY = start.posY;
            proj.setValue(0.0);
         }
         return;
      }
      super.projectTo(eX, eY, proj);  // direct projection is same as on ray
   }
      
   public boolean placeAlong(Point2 proj)
   {
      double x1, y1, x2, y2;
      double ax, ay;
      double length, segmentLength, px = 0, py = 0;
      
      if (!enabled) return true;
      proj.enabled = true; // projection should always work for segments
      // Compares references; distinct endpoints at the same spot take the general path, where
      // length 0 also yields the start.
      if (start == end) // special case of punctual segment
      {
         proj.posX = start.posX;
         proj.posY = start.posY;
         return true;
      }
      x1 = start.posX;
      y1 = start.posY;
      x2 = end.posX;
      y2 = end.posY;
      segmentLength = start.distanceTo(x2, y2);
      if (proj.getValue() > 1.0) 
         // drop the integer part rounded down to a multiple of 1024
      {
         // Example: 3072.4 gives nbdec 3072 and keeps 0.4; 5.0 gives nbdec 0 and keeps 5.0.
         int nbdec = ((int)proj.getValue() >> 10) << 10;
         length = (proj.getValue() - nbdec) * segmentLength;
      }
      else
         length = proj.getValue() * segmentLength;
      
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
         // Example: start (0,0), end (3,4), value 1: length 5, slope 4/3, px 3, py 4, landing on
         // the end.
         py = ay / ax;
         px = length / Math.sqrt(1 + py * py);
         px = (ax > 0) ? - px : px;
         py *= px;
      }
      proj.posX = x1 + px;
      proj.posY = y1 + py;
      return true;
   }
   
   
   public void update()
   {
      if (start.enabled && end.enabled)
         enabled = true; 
      else
         enabled = false;
   }
}
