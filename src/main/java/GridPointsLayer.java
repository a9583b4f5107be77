import java.awt.Graphics;
import java.awt.Rectangle;

/* Layer which draws the points of the coordinate grid and snaps points to
them. */

class GridPointsLayer extends DrawableObject {

  CoordinateSystem model;

  // scale of the grid along each of the two axes

  private double gridStepU;
  private double gridStepV;


  // constructor.

  public GridPointsLayer (CoordinateSystem coordSys) {
    model = coordSys;
    labelKey = "grid";
    visible = false;
  }


  // compute the index of the closest grid line in each axis direction.

  private int gridIndexU (double x, double y, double step) {
    // The signed distance from axes[1] gives the position along the U direction. Dividing by the
    // grid step and the model step and rounding gives the nearest index: distance 25, step 10 and
    // steps[0] 1 give 2.5, which rounds to 3.
    return (int) Math.round(model.axes[1].signedDistance(x,y) / step
                            / model.steps[0]);
  }

  private int gridIndexV (double x, double y, double step) {
    return (int) Math.round(model.axes[0].signedDistance(x,y) / step
                            / model.steps[1]);
  }


  // draw a small cross on a grid point.

  private void drawCross (int x, int y, Graphics g) {
    // Four single pixels around (x,y); the centre pixel itself is not drawn.
    g.drawLine(x-1,y,x-1,y);
    g.drawLine(x,y-1,x,y-1);
    g.drawLine(x+1,y,x+1,y);
    g.drawLine(x,y+1,x,y+1);
  }


  // compute the indexes of the grid lines crossing the drawing area and draw
  // a point at each intersection.

  public void draw (Graphics g, boolean screen) {

    int [] i = new int[4];
    int [] j = new int[4];
    int startX,startY,endX,endY,stepX,stepY;
    double xValue,yValue;

    g.setColor(strokeColor);

    Rectangle r = g.getClipBounds();
    i[0] = gridIndexU (r.x-applet.offsetX, r.y-applet.offsetY, gridStepU);
    i[1] = gridIndexU (r.x+r.width-applet.offsetX, r.y-applet.offsetY,
                       gridStepU);
    i[2] = gridIndexU (r.x-applet.offsetX, r.y+r.height-applet.offsetY,
                       gridStepU);
    i[3] = gridIndexU (r.x+r.width-applet.offsetX, r.y+r.height-applet.offsetY,
                       gridStepU);
    j[0] = gridIndexV (r.x-applet.offsetX, r.y-applet.offsetY, gridStepV);
    j[1] = gridIndexV (r.x+r.width-applet.offsetX, r.y-applet.offsetY,
                       gridStepV);
    j[2] = gridIndexV (r.x-applet.offsetX, r.y+r.height-applet.offsetY,
                       gridStepV);
    j[3] = gridIndexV (r.x+r.width-applet.offsetX, r.y+r.height-applet.offsetY,
                       gridStepV);

    // Taking the min and max over all four clip corners covers skewed or rotated axes, where any
    // corner can hold the extreme index.
    startX = Integer.MAX_VALUE;
    startY = Integer.MAX_VALUE;
    endX = Integer.MIN_VALUE;
    endY = Integer.MIN_VALUE;
    for (int k = 0; k < 4; k++) {
      if (i[k] < startX)
        startX = i[k];
      if (i[k] > endX)
        endX = i[k];
      if (j[k] < startY)
        startY = j[k];
      if (j[k] > endY)
        endY = j[k];
    }

    // draw about 50 points at most in each direction

    stepX = 1 + (endX - startX) / 50;
    // A range of 120 indexes gives step 1 + 120/50 = 3, about 41 points. Ranges under 50 give step
    // 1.
    stepY = 1 + (endY - startY) / 50;

    for (int u = startX; u <= endX; u += stepX) {
      for (int v = startY; v <= endY; v += stepY) {
        xValue = model.origin.posX + u * model.deltaX[0] * model.steps[0] +
                 v * model.deltaX[1] * model.steps[1];
        yValue = model.origin.posY + u * model.deltaY[0] * model.steps[0] +
                 v * model.deltaY[1] * model.steps[1];

        // && binds tighter than ||, so with offAxisOnly set, points with u or v equal to 0 (on an
        // axis) are skipped.
        if (! model.offAxisOnly || (u != 0) && (v != 0)) {
          drawCross((int) (xValue+applet.offsetX),
                    (int) (yValue+applet.offsetY),
                    g);
        }

      }
    }
  }


  // check whether a grid point lies within the given distance of (x,y).

  public boolean isNear (int x, int y, double precision) {
    int i = gridIndexU(x,y,gridStepU);
    int j = gridIndexV(x,y,gridStepV);
    double xValue = model.origin.posX + i * model.deltaX[0] * model.steps[0] +
                    j * model.deltaX[1] * model.steps[1];
    double yValue = model.origin.posY + i * model.deltaY[0] * model.steps[0] +
                    j * model.deltaY[1] * model.steps[1];
    // Strict comparison: a point exactly at distance precision does not count.
    if (Math.sqrt((xValue-x)*(xValue-x) + (yValue-y)*(yValue-y)) < precision)
      return true;
    return false;
  }


  // move a point to the closest grid point of a given location and store the
  // indexes of that grid point as the value of the point (negative indexes
  // are stored above 32768).

  public void projectTo (double x, double y, Point2 p) {
    double u,v;
    if (enabled) {
      u = gridIndexU(x,y,gridStepU) * model.steps[0];
      v = gridIndexV(x,y,gridStepV) * model.steps[1];
      p.posX = model.origin.posX + u * model.deltaX[0] + v * model.deltaX[1];
      p.posY = model.origin.posY + u * model.deltaY[0] + v * model.deltaY[1];
      // Negative coordinates are folded above 32768 so both fit the packed value: -3 becomes
      // 32771.
      if (u < 0)
        u = 32768 - u;
      if (v < 0)
        v = 32768 - v;
      // Packs u into the high 32 bits and v into the low part. For u 2 and v -3 the value is 2 *
      // 4294967296 + 32771.
      p.setValue(u * ((double) (1L<<16)) * ((double) (1L<<16)) + v);
    }
  }


  // relocate a point from the grid indexes stored in its value.

  public boolean placeAlong (Point2 p) {
    double u,v = 0;
    if (enabled) {
      // Decodes the packing of projectTo: the quotient by 2^32 gives u, the remainder gives v,
      // and values above 32768 are unfolded back to negatives.
      u = p.getValue() / ((double) (1L<<16)) / ((double) (1L<<16));
      if (u > 32768)
        u = 32768 - u;
      v = p.getValue() % (((double) (1L<<16)) * ((double) (1L<<16)));
      if (v > 32768)
        v = 32768 - v;
      p.posX = model.origin.posX + u * model.deltaX[0] +v * model.deltaX[1];
      p.posY = model.origin.posY + u * model.deltaY[0] +v * model.deltaY[1];
    }
    return true;
  }


  // compute the grid steps; the layer is enabled only while the grid is
  // shown.

  public void update () {
    if (model.gridVisible) {
      double xx = model.origin.posX + model.deltaX[0];
      double yy = model.origin.posY + model.deltaY[0];
      // One unit along deltaX[0] measured from axes[1], the same measure gridIndexU divides by, so
      // index and step agree.
      gridStepU = model.axes[1].signedDistance(xx,yy);
      xx = model.origin.posX + model.deltaX[1];
      yy = model.origin.posY + model.deltaY[1];
      gridStepV = model.axes[0].signedDistance(xx,yy);
      enabled = true;
    } else
      enabled = false;
  }

}
