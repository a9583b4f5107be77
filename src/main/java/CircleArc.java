//////////////////////////////////////////////////////////////////////
// CIRCLEARC CLASS
// image of a point by the dilation of a centre and a measured ratio:
// the twin of AnglePoint, with the ratio in place of the angle
//////////////////////////////////////////////////////////////////////
class CircleArc extends AnglePoint {

  public CircleArc(Point2 o, Point2 r, MeasureLabel m) {
    super(o, r, m);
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
