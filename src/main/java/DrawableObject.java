import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

public class DrawableObject {

// attributes and related methods.

  // name of the object, used for label.

  String labelKey;          // label key for the message file

  boolean hasLabel = false; // specific label ?
  String label = "";        // specific label (if hasLabel)

  // display style, and the number of children.

  int displayX;
  int childCount = 0;

  // children of the object.

  DrawableObject [] children;

  // applet the object belongs to

  CabriJava applet;

  /** Line thickness used to draw this object.  */
  int lineWidth;

  /** Color used to draw this object.  */
  Color strokeColor = Color.black;

  /** Color used to fill this object.  */
  Color fillColor = Color.white;

  /** Is the object shown in the diagram ?  */
  boolean visible = true;

  boolean selected = false;

  /** Is the object defined ?  */
  boolean enabled = true;

  boolean movable = true;

  /** Has the fill color of this object been set ?  */
  boolean colorChanged = false;

  boolean dragging = false;

  MeasureLabel handle = null;

  boolean hidden = false;


// methods to modify any field.

  /** methods to modify the fields. */
  void setDisplayX (int value) {
    displayX = value;
  }

  void setStrokeColor (Color value) {
    strokeColor = value;
  }

  void setLineWidth (int value) {
    lineWidth = value;
  }


  /** Paint the object with {@link gfx gfx} (nothing by default).  */
  void paintFilled (Graphics gfx) { };


  /** Repaint the object with {@link gfx gfx} (nothing by default).  */
  void draw (Graphics gfx, boolean withHandles) { };


  /** Does the object lie within the given distance of the point (x,y) ?
   * Returns false by default.
   */
  boolean isNear(int x, int y, double precision) {
    return false;
  }


// relocation of a point on an object.

  /** Relocate a point from its stored value (nothing by default).  */
  boolean placeAlong (Point2 locator) {
    return false;   // by default, do nothing
  }

  /** Place a point on the object close to the given coordinates (nothing by
   * default).  */
  void projectTo (double xValue, double  yValue, Point2 locator) { }


  /** Nothing to do by default. */
  void attach (DrawableObject o, long value) { }


// moving objects. By default nothing is done.

  /** Move the object (nothing by default).  */
  void translate (int p, int q, double xValue, double yValue) { }

  /** Move the object using {@link translate translate}.  */
  void moveTo (int p, int q, double xValue, double yValue) {
    translate(p,q,xValue,yValue);
  }


  /** Recompute the object (nothing by default). */
  void update () { };


  /** Draw the label of the object (its specific label, or the message for its
   * label key) next to (x,y).
   */
  void drawLabel (int x, int y, Graphics g, Dimension size, String handleText) {
    g.setColor(strokeColor);
    // The text is placed 5 pixels right of and 5 pixels above (x,y).
    if (hasLabel)
      drawText(label,x+5,y-5,g);
    else
      drawText(CabriJava.messages.getString(labelKey),x+5,y-5,g);
  }

  /** Draw the "confused" message next to (x,y).
   */
  void drawConfusedLabel (int x, int y, Graphics g, Dimension size,
                           String s, int linesHeight) {
    g.setColor(strokeColor);
    drawText(CabriJava.messages.getString("confused"),x+5,y-5,g);
  }


// auxiliary methods for drawing and geometric computations.

  // set the fill Color.

  public void setFillColor (Color c) {
    // Marks the fill as explicitly set.
    colorChanged = true;
    fillColor = c;
  }


  // draw primitives shifted by the offset of the applet.

  public void drawArc (int xValue, int yValue, int width, int height,int angleA,
                     int angleB, Graphics g) {
    // Every primitive adds the applet offset; callers pass unshifted coordinates.
    g.drawArc(xValue+applet.offsetX,yValue+applet.offsetY,width,height,angleA,
              angleB);
  }

  public void drawLine (int x, int y, int v, int w, Graphics g) {
    g.drawLine(x+applet.offsetX,y+applet.offsetY,v+applet.offsetX,
               w+applet.offsetY);
  }

  public void drawOval (int x, int y, int width, int height, Graphics g) {
    g.drawOval(x+applet.offsetX,y+applet.offsetY,width,height);
  }

  public void drawRect (int x, int y, int width, int height, Graphics g) {
    g.drawRect(x+applet.offsetX,y+applet.offsetY,width,height);
  }

  public void drawText (String text, int x, int y, Graphics g) {
    g.drawString(text,x+applet.offsetX,y+applet.offsetY);
  }

  public void fillOval (int x, int y, int width, int height, Graphics g) {
    g.fillOval(x+applet.offsetX,y+applet.offsetY,width,height);
  }

  public void fillRect (int x, int y, int width, int height, Graphics g) {
    g.fillRect(x+applet.offsetX,y+applet.offsetY,width,height);
  }


  // clip a segment to a screen rectangle (Cohen-Sutherland). The clipped
  // segment is stored in screen coordinates (shifted by the offset of the
  // applet). Return false if the segment is outside the screen rectangle.

  public boolean clipSegment (Matrix2x2 segment, Rectangle screen) {
    double temp;
    double x1,y1,x2,y2;
    boolean swapped;
    boolean tmp;
    boolean [] firstClip = new boolean[4];
    boolean [] secondClip = new boolean[4];
    boolean inside = false;
    boolean finished = false;
    int p,q,v,w;

    p = screen.x;
    q = screen.y;
    v = p + screen.width;
    w = q + screen.height;

    // the first point is the one with the smaller x
    if(segment.topLeft <= segment.bottomLeft) {
      // Remembers whether the points were swapped so the result is written back in the caller's
      // order.
      swapped = false;
      x1 = segment.topLeft + applet.offsetX;
      x2 = segment.bottomLeft + applet.offsetX;
      y1 = segment.topRight + applet.offsetY;
      y2 = segment.bottomRight + applet.offsetY;
    } else {
      swapped = true;
      x2 = segment.topLeft + applet.offsetX;
      x1 = segment.bottomLeft + applet.offsetX;
      y2 = segment.topRight + applet.offsetY;
      y1 = segment.bottomRight + applet.offsetY;
    }

    do {
      computeClipCodes(x1,y1,firstClip,p,q,v,w);
      computeClipCodes(x2,y2,secondClip,p,q,v,w);
      // Both points lie beyond the same edge, so the segment misses the rectangle; inside stays
      // false.
      if (anyCodeShared(firstClip,secondClip)) {
        finished = true;
      } else {
        inside = noCodeSet(firstClip,secondClip);
        if (inside) {
          finished = true;
        } else {
          // make sure the first point is outside the rectangle
          if ((!firstClip[0]) && (!firstClip[1]) && (!firstClip[2])
              && (!firstClip[3])) {
            temp = x1;
            x1 = x2;
            x2 = temp;
            temp = y1;
            y1 = y2;
            y2 = temp;

            for (int k = 0; k < 4; k++) {
              tmp = firstClip[k];
              firstClip[k] = secondClip[k];
              secondClip[k] = tmp;
            }
          }
          // Moves the outside point onto the edge it violates. The divisor is nonzero because the
          // other point does not share that code. Each pass clears one code, so the loop ends.
          if (firstClip[0]) {
            x1 += (x2-x1) * (w-y1) / (y2-y1);
            y1 = w;
          } else if (firstClip[1]) {
            x1 += (x2-x1) * (q-y1) / (y2-y1);
            y1 = q;
          } else if (firstClip[2]) {
            y1 += (y2-y1) * (v-x1) / (x2-x1);
            x1 = v;
          } else if (firstClip[3]) {
            y1 += (y2-y1) * (p-x1) / (x2-x1);
            x1 = p;
          }
        }
      }
    } while (! finished);

    if (inside) {
      if (!swapped) {
        segment.topLeft = x1;
        segment.bottomLeft = x2;
        segment.topRight = y1;
        segment.bottomRight = y2;
      } else {
        segment.topLeft = x2;
        segment.bottomLeft = x1;
        segment.topRight = y2;
        segment.bottomRight = y1;
      }
      return true;
    }
    return false;
  }


  // draw a segment from (x1,y1) to (x2,y2), optionally clipped to the clip
  // bounds. Thicker segments are drawn as parallel lines shifted vertically
  // or horizontally depending on the slope.

  public void drawSegment (double x1, double y1, double x2, double y2,
                           int thickness,boolean justClipping,
                           Graphics g) {

    int slope;

    if (justClipping) {
      Matrix2x2 tmpSegment = new Matrix2x2(x1,y1,x2,y2);
      Rectangle currentBounds = new Rectangle();
      currentBounds = g.getClipBounds();
      if (! clipSegment(tmpSegment,currentBounds))
        return;
      else {
        // clipSegment returns coordinates with the applet offset already added. It is removed here
        // because drawLine adds it again.
        x1 = tmpSegment.topLeft - applet.offsetX;
        x2 = tmpSegment.bottomLeft - applet.offsetX;
        y1 = tmpSegment.topRight - applet.offsetY;
        y2 = tmpSegment.bottomRight - applet.offsetY;
     }
    }

    drawLine((int) Math.round(x1),(int) Math.round(y1),
             (int) Math.round(x2),(int) Math.round(y2),g);

    if (thickness > 1) {
      int xInc = 0;
      int yInc = 0;
      // A near-vertical segment is given slope 100 to avoid dividing by almost zero.
      if (Math.abs(x2-x1) < 0.00001)
        slope = 100;
      else
        slope = (int) Math.abs(Math.round(10 * (y2-y1) /
                (x2-x1)));
      // slope is ten times |dy/dx|, rounded. Up to 10 (about 45 degrees) the extra lines are
      // shifted vertically, above that horizontally. For dy/dx 0.5, slope is 5 and lines shift in
      // y.
      if (slope <= 10)
        yInc = 1;
      else
        xInc = 1;

      // Width 2 draws the centre line plus lines at offset 1. Width 3 adds lines at offset 2. Any
      // other width draws only the centre line.
      switch (thickness) {
        case 2:
          break;
        case 3:
          drawLine((int) Math.round(x1)+2 * xInc,
                   (int) Math.round(y1)+2 * yInc,
                   (int) Math.round(x2)+2 * xInc,
                   (int) Math.round(y2)+2 * yInc,g);
          drawLine((int) Math.round(x1)-2 * xInc,
                   (int) Math.round(y1)-2 * yInc,
                   (int) Math.round(x2)-2 * xInc,
                   (int) Math.round(y2)-2 * yInc,g);
          break;
        default:
          return;
      }

      drawLine((int) Math.round(x1)+xInc,(int) Math.round(y1)+yInc,
               (int) Math.round(x2)+xInc,
               (int) Math.round(y2)+yInc,g);
      drawLine((int) Math.round(x1)-xInc,(int) Math.round(y1)-yInc,
               (int) Math.round(x2)-xInc,
               (int) Math.round(y2)-yInc,g);

    }
    return;
  }


  // draw a thick oval (using drawOval).

  public void drawThickOval (int x, int y, int width, int height, int thickness,
                             Graphics g) {
    drawOval(x,y,width,height,g);
    if(thickness > 1) {
      // Each extra ring is 1 pixel further in or out on every side, so width and height change by
      // 2.
      drawOval(x+1,y+1,width-2,height-2,g);
      drawOval(x-1,y-1,width+2,height+2,g);
    }
    if(thickness > 2) {
      drawOval(x+2,y+2,width-4,height-4,g);
      drawOval(x-2,y-2,width+4,height+4,g);
    }
  }


  // draw a ray starting at the first point and going through the second
  // one.

  public void drawExtendedLine (double x1, double y1,
                                double x2, double y2,
                                int thickness, Graphics g) {

    long screenWidth = 2147483647;
    long screenHeight = 2147483647;
    double deltaX = x1 - x2;
    double deltaY = y1 - y2;
    double maxLineLength;

    // When either delta is within 0.01 of zero, the full int range is used as the factor.
    if (!(Math.abs(deltaX) <= 0.01) && !(Math.abs(deltaY) <= 0.01))
      maxLineLength = Math.min((screenWidth-x2) / Math.abs(deltaX),
                            (screenHeight-y2) / Math.abs(deltaY));
    else
      maxLineLength = screenWidth;

    // The far end continues past the second point in the direction from the first point.
    // maxLineLength pushes it roughly to the int range before clipping.
    drawSegment(x1,y1,x2-maxLineLength*deltaX,
                y2-maxLineLength*deltaY,thickness,true,g);
  }


  // extend a segment in both directions far beyond the screen.

  public void extendSegment (Matrix2x2 segment) {

    long screenWidth = 2147483647;
    long screenHeight = 2147483647;
    double deltaX,deltaY;
    double maxLineLength;

    deltaX = segment.topLeft - segment.bottomLeft;
    deltaY = segment.topRight - segment.bottomRight;
    if (!(Math.abs(deltaX) <= 0.01) && !(Math.abs(deltaY) <= 0.01))
      maxLineLength = Math.min(Math.min((screenWidth-segment.topLeft) /
                               Math.abs(deltaX),
                               (screenHeight-segment.topRight) /
                               Math.abs(deltaY)),
                               Math.min((screenWidth-segment.bottomLeft) /
                               Math.abs(deltaX),
                               (screenHeight-segment.bottomRight) /
                               Math.abs(deltaY)));
    else
      maxLineLength = screenWidth;

    // The first point moves forward and the second back by the same multiple, extending both ends.
    segment.topLeft += maxLineLength * deltaX;
    segment.topRight += maxLineLength * deltaY;
    segment.bottomLeft -= maxLineLength * deltaX;
    segment.bottomRight -= maxLineLength * deltaY;
  }


  // draw a line extended to infinity (to screen bounds), given two finite
  // points on it.

  public void drawClippedSegment (double x1, double y1,
                                  double x2, double y2,
                                  int thickness, Graphics g) {
    Matrix2x2 tmpSegment = new Matrix2x2(x1,y1,x2,
                                         y2);
    extendSegment(tmpSegment);
    drawSegment(tmpSegment.topLeft,tmpSegment.topRight,tmpSegment.bottomLeft,
                tmpSegment.bottomRight,thickness,true,g);
  }


  // static methods to clip segments to screen area.

  public static void computeClipCodes (double x, double y, boolean [] bCode,
                                     int clipX1, int clipY1, int clipX2,
                                     int clipY2) {

    for(int i = 0; i < 4; i++)
      bCode[i] = false;

    if(x < clipX1)
      bCode[3] = true;
    else
      if(x > clipX2)
        bCode[2] = true;

    if(y < clipY1)
      bCode[1] = true;
    else
      if(y > clipY2)
        bCode[0] = true;
  }


  public static boolean anyCodeShared (boolean [] aCode, boolean [] bCode) {
    boolean result = false;

    for(int i = 0; i < 4; i++) {
      if(aCode[i] && bCode[i])
        result = true;
    }
    return result;
  }


  public static boolean noCodeSet (boolean [] aCode, boolean [] bCode) {
    boolean result = true;

    for(int i = 0; i < 4; i++) {
      if(aCode[i] || bCode[i])
        result = false;
    }
    return result;
  }

}
