//////////////////////////////////////////////////////////////////////
// ANGLEPOINT CLASS
// Warning : measure can only be in cm, m, km or mm; cm2, m2, km2 or mm2;
// deg, °, gr or rad!
//////////////////////////////////////////////////////////////////////
class AnglePoint extends Point2 {
  MeasureLabel measure;
  Point2 origin, reference;

  /**
   * Hidden. The position is set only by placeAngle.
   */
  public AnglePoint(Point2 o, Point2 r, MeasureLabel m) {
    super(0,0);
    visible = false;
    origin = o;
    reference = r;
    measure = m;
  }

  public void placeAngle() {
    // A NaN or infinite measure leaves the point invalid.
    if (  Double.isNaN(measure.value) || Double.isInfinite(measure.value) ) {
      enabled = false;
      return;
    }
    double angle = measure.value;
    // Units ending in "m" or "2" are lengths or areas; their value in cm or cm2 is read as
    // degrees, e.g. 2 m gives 200 degrees. Other units, such as "rad", pass through as radians.
    if(measure.unit.endsWith("m") || measure.unit.endsWith("2")) { // convert length or area measure
      // convert value to cm or cm2
      if(measure.unit.equals("mm"))
        angle /= 10.;
      else if(measure.unit.equals("m"))
        angle *= 100.;
      else if(measure.unit.equals("km"))
        angle *= 100000.;
      else if(measure.unit.equals("mm2"))
        angle /= 100.;
      else if(measure.unit.equals("m2"))
        angle *= 10000.;
      else if(measure.unit.equals("km2"))
        angle *= 10000000000.;
      // read the value as degrees and convert to radians
      angle = angle*Math.PI/180.;
    } else {
      // convert grads or degrees to radians
      if(measure.unit.equals("gr"))
        angle = angle*Math.PI/200.;
      else if(measure.unit.equals("°")||measure.unit.equals("deg")||measure.unit.equals("")) // degrees
        angle = angle*Math.PI/180.;
    }
    posX = origin.posX;
    posY = origin.posY;
    // Starts from origin and rotates around reference by the cosine and the negated sine of the
    // angle.
    rotateAround(reference, Math.cos(angle), Math.sin(-angle));
    enabled = true;
  }

  public void update() {
    if (origin.enabled && reference.enabled && measure.enabled) placeAngle();
    else enabled = false;
  }
}
