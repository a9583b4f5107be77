//////////////////////////////////////////////////////////////////////
// LOCUSPOINT CLASS
//////////////////////////////////////////////////////////////////////
class LocusPoint extends Rope {
  Arc source;
  boolean silent;

  public LocusPoint(Arc a, CircleFigure b, long id, boolean silent) {
    // The Rope works on the arc's full circle; validity is then limited to the arc.
    super(new CircleFigure(a.center,a.radius),b,id);
    source = a;
    this.silent = silent;
    if (source.isOnCurve(posX,posY)) enabled = true;
    else enabled = false;
    // Unless silent, the point is registered under branch.
    if (!silent) recordIndex = new EdgeRecord(this, a, b, branch).register();
  }

  public LocusPoint(Arc a, CircleFigure b, long id, Point2 limit, boolean silent) {
    super(new CircleFigure(a.center,a.radius),b,id,limit);
    source = a;
    this.silent = silent;
    if (source.isOnCurve(posX,posY)) enabled = true;
    else enabled = false;
    if (!silent) recordIndex = new EdgeRecord(this, a, b, branch).register();
  }

  public void update() {
    if (source.enabled && secondCircle.enabled) {
      // firstCircle is a separate circle, so it has to follow the arc on every update.
      firstCircle.center = source.center;
      firstCircle.radius = source.radius;
      computeIntersection();
      EdgeRecord r = null;
      int r1;
      long partner;
      // partner is the partner branch, with branch's lowest bit flipped.
      if (branch %2 == 0) partner = branch + 1;
      else partner = branch - 1;
      if (enabled && source.isOnCurve(posX,posY)) { // try to keep same sign
        enabled = true;
        r = new EdgeRecord(this, source, secondCircle, partner);
        r1 = r.find();
        // A registered partner within 0.0001 is invalidated so the point is not duplicated.
        if ( (r1 != -1) && !silent ) { // other intersection: eliminate if too close
          Point2 e = r.getNode(r1);
          if ( e.enabled && (Math.abs(e.posX-posX) < 0.0001) && (Math.abs(e.posY-posY) < 0.0001) )
            e.enabled = false;
        }
      } else {
        // The partner lookup runs with clockwise flipped. Without a partner, or when silent, the
        // point is recomputed without limit. Both fields are restored afterwards.
        boolean clock = clockwise;
        clockwise = !clockwise; // try alternate sign
        r = new EdgeRecord(this, source, secondCircle, partner);
        r1 = r.find();
        if ((r1 == -1)||silent) {
          Point2 limitSaved = limit;
          limit = null; // try no anchor at all
          computeIntersection();
          limit = limitSaved;
        }
        clockwise = clock;
        if ((r1 == -1)||silent) {
          if (enabled && source.isOnCurve(posX,posY)) enabled = true;
          else enabled = false;
        } else {
          // If the partner already exists, this point gives way to it.
          enabled = false;
        }
      }
    } else enabled = false;
  }
}
