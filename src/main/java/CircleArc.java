//////////////////////////////////////////////////////////////////////
// CIRCLEARC CLASS
// image of a point by the dilation of a centre and a measured ratio
//////////////////////////////////////////////////////////////////////
class CircleArc extends Point2 {
  MeasureLabel measure;
  Point2 origin, reference;

  /**
   * Hidden. The position is set only by update.
   */
  public CircleArc(Point2 o, Point2 r, MeasureLabel m) {
    super(0,0);
    visible = false;
    origin = o;
    reference = r;
    measure = m;
  }

  public void update() {
    // A NaN or infinite ratio leaves the point invalid.
    enabled = origin.enabled && reference.enabled && measure.enabled
      && !Double.isNaN(measure.value) && !Double.isInfinite(measure.value);
    if (!enabled) return;
    // reference + ratio * (origin - reference)
    posX = reference.posX + measure.value * (origin.posX - reference.posX);
    posY = reference.posY + measure.value * (origin.posY - reference.posY);
  }
}
