/*
 * Draws a segment with an arrowhead at its end point; before painting, each draw resets the
 * enabled flag from the two endpoints, so a disabled endpoint hides the vector.
 */
import java.awt.Graphics;

class VectorSegment extends Segment
{
   public VectorSegment(Point2 s, Point2 e)
   {
      super(s, e);
      labelKey = "vector";
   }
   
   public void draw(Graphics g, boolean isSelected)
   {
      int arrowSize = 3 + lineWidth;
      
      if (start.enabled && end.enabled)
         enabled = true;
      else
         enabled = false;
      
      if (!enabled) return;
      g.setColor(strokeColor);
      drawSegment(start.posX, start.posY, end.posX, end.posY, lineWidth, true, g);
      
      // draw arrowhead at end
      int ix, iy, idx, idy;
      double norm;
      ix = (int)Math.round(start.posX);
      iy = (int)Math.round(start.posY);
      idx = (int)Math.round(end.posX);
      idy = (int)Math.round(end.posY);
      norm = Math.sqrt((ix-idx)*(ix-idx) + (iy-idy)*(iy-idy));
      ix = (int)(arrowSize*(idx-ix)/norm);
      iy = (int)(arrowSize*(idy-iy)/norm);
      // Each barb steps back from the tip by the scaled direction and sideways by its
      // perpendicular; for example, direction (4,0) gives barbs ending 4 pixels back and 4 pixels
      // to either side.
      drawSegment(idx, idy, idx-ix-iy, idy-iy+ix, lineWidth, true, g);
      drawSegment(idx, idy, idx-ix+iy, idy-iy-ix, lineWidth, true, g);
   }
}
