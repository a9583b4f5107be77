import java.awt.Graphics;

/**
 * A line from a start point through a second point, extended beyond it.
 */
class DrawableRay extends DirectedLine {
  
  public DrawableRay(Point2 s, double ex, double ey) {
    super(s, ex, ey);
    // childCount sets the size of the children array, which holds only the start point.
    this.childCount = 1;
    this.children = new DrawableObject[this.childCount];
    this.children[0] = s;
    this.labelKey = "ray";
  }//DrawableRay()
  
  /**
   * Renders this ray.
   * @param g The graphics context used to render this ray.
   * @param cast Not used.
   */
  public void draw(Graphics g, boolean cast) {
    //Update the enabled state
    if(start.enabled && end.enabled)
      enabled = true;
    else
      enabled = false;
    
    //Draw this ray if enabled
    if(enabled) {
      //Draw the ray
      g.setColor(strokeColor);    
      drawExtendedLine(start.posX, start.posY, end.posX, end.posY, lineWidth, g);
    }//if
  }//draw()
  
  /**
   * Tests if the given coordinates do not lie behind the start point of this ray.
   * @param x,y The coordinates to be tested.
   * @return True iff the direction is defined and the coordinates are not behind the start point.
   */
  public boolean containsPoint(double x, double y) {
    double rx = end.posX - start.posX;
    double ry = end.posY - start.posY;
    // A zero-length ray has no direction. Otherwise a point is behind the start when direction dot
    // (start - point) exceeds 0.01, a tolerance that scales with ray length. For example,
    // direction (10, 0) rejects a point 0.002 behind the start, since the dot product is 0.02.
    if((rx==0 && ry==0) || ((rx*(start.posX-x) + ry*(start.posY-y)) > 0.01)) {
        return false;
      }//if

    return true;
  }//containsPoint()
  /**
   * Determines whether the coordinates are near this ray.
   * @param x,y The coordinates to be tested.
   * @param r The distance tolerance passed to the inherited test.
   * @return True iff the inherited test passes and the coordinates lie on this ray's side.
   */
  public boolean isNear(int x, int y, double r) {
    boolean result = super.isNear(x, y, r);
    // Narrows the inherited test to points that are not behind the start.
    if(result)
      result = containsPoint(x,y);
    
    return result;
  }//isNear()
  
  /**
   * Rotates this edge around the starting point.
   * @param px,py Not used.
   * @param cx,cy The target coordinates.
   * @param snap Flag indicating whether the angle is snapped to PI/12 steps.
   */
  private void rotateAround(final int px, final int py, double cx, double cy, boolean snap) {
    // The rotation is relative to the current direction from start to end.
    double newRotation = start.rawAngle(end.posX, end.posY, cx, cy);
    if(snap) {
      //Snap the resulting angle to the nearest increment
      double startAngle = Math.atan2(end.posY-start.posY, end.posX-start.posX);
      // Snapping works on the absolute angle and then converts back to a rotation. For example, an
      // absolute 0.27 rad gives 0.27 * 12 / pi = 1.03, which rounds to 1, giving pi/12.
      double snappedAngle = Math.round((newRotation+startAngle) * 12/Math.PI) * Math.PI/12;
      newRotation = snappedAngle - startAngle; 
    }//if
    end.rotateAround(start, Math.cos(newRotation), Math.sin(newRotation));
  }//rotateAround()
  
  /**
   * Rotates this ray towards the given coordinates.
   * @param px,py Not used.
   * @param cx,cy The target coordinates.
   */
  public void translate(final int px, final int py, double cx, double cy) {
    rotateAround(px, py, cx, cy, false);
  }//translate()
  
  /**
   * Rotates this ray towards the given coordinates, snapping to PI/12 radian intervals.
   */
  public void snapTo(final int px, final int py, double cx, double cy) {
    rotateAround(px, py, cx, cy, true);
  }//snapTo()
 
  /**
   * Projects the given coordinates onto this ray, storing the result
   * into the provided point.
   * @param x,y The coordinates to be projected.
   * @param prj The point object to contain the projection's results.
   * If this ray is disabled, prj will be left intact.
   */
  public void projectTo(double x, double y, Point2 prj) {
    if(enabled) {
      // Points behind the start project onto the start itself, with value 0.
      if(!containsPoint(x, y)) {
        prj.posX = start.posX;
        prj.posY = start.posY;
        prj.setValue(0);
      }//if
      else
        super.projectTo(x, y, prj);
    }//if
  }//projectTo()  
  
  
}//class DrawableRay
