import java.awt.Graphics;

/* Circle centered at a point and going through a second point (the pivot).
The value of a point located on it is its angle from the pivot around the
center. */

class RotationFigure extends CircleFigure {

  Point2 pivot;


  // constructor.

  public RotationFigure (Point2 p, Point2 q) {
    // Starts with radius 0; the real radius is set from the pivot just below.
    super (p,0.0);
    pivot = q;
    radius = p.distanceTo(q.posX,q.posY);
    if (! (p.enabled && q.enabled))
      enabled = false;
    if (! (p.visible) || p.attached
        || ! (q.visible) || q.attached || q.derived
        || (q instanceof MidPoint) || (p instanceof MidPoint))
      visible = false;
  }


  // move the pivot and the center together.

  public void translate (int p, int q, double xValue, double yValue) {

    // Pivot and center move by the same offset, so the radius is kept.
    pivot.translate(p,q,pivot.posX+xValue-p,pivot.posY+yValue-q);
    center.translate(p,q,center.posX+xValue-p,center.posY+yValue-q);
  }


  // locate a point on the circle close to (xValue,yValue) and store its
  // angle from the pivot (in turns) as its value.

  public void projectTo (double xValue, double yValue, Point2 locator) {

    if (enabled) {
      placeOnCircle(locator);
      double x = center.rawAngle(locator.posX,locator.posY,xValue,yValue);
      locator.rotateAround(center,Math.cos(x),Math.sin(x));
      // Stored in turns: a quarter turn from the pivot is stored as 0.25.
      locator.setValue(center.angleTo(locator.posX,locator.posY,pivot.posX,pivot.posY)
                     / 6.283185307179586);
    }
  }


  // relocate a point by rotating the pivot around the center by the angle
  // stored in the value of the point.

  public boolean placeAlong (Point2 locator) {

    if (locator.enabled && enabled) {
      // The stored turns are converted to radians with the sign negated, then the pivot position
      // is rotated by that angle.
      double value = -locator.getValue()*2*Math.PI;
      locator.posX = pivot.posX;
      locator.posY = pivot.posY;
      locator.rotateAround(center,Math.cos(value),Math.sin(value));
    }
    return true;
  }


  // paint the circle; when the center is hidden, a line through the pivot is
  // drawn instead.

  public void draw (Graphics g, boolean update) {

    if (center.hidden) {
      g.setColor(strokeColor);
      // With the center hidden, its coordinates act as a direction. The line through the pivot is
      // perpendicular to the vector (center.posX, center.posY).
      drawClippedSegment(pivot.posX,pivot.posY,pivot.posX-center.posY,
                         pivot.posY+center.posX,lineWidth,g);

    } else
      super.draw(g,update);
  }


  // recompute the radius and the position of the measure label; the figure
  // is undefined when the center or the pivot is.

  public void update () {
    if (! center.enabled || ! pivot.enabled) {
      // The hidden flag follows the center even while the figure is undefined.
      hidden = center.hidden;
      enabled = false;
    } else {
      radius = center.distanceTo(pivot.posX,pivot.posY);
      enabled = true;
      if (handle != null) {
        // The label is placed at distance signedDistance + radius, in the direction of angle
        // perpDistance.
        handle.offsetX = (handle.signedDistance+radius)
                         * Math.cos(handle.perpDistance);
        handle.offsetY = (handle.signedDistance+radius)
                         * Math.sin(handle.perpDistance);
      }
    }
  }
}
