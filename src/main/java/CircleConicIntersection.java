/**
 * One intersection point of a circle and a conic, chosen by a branch number. solveIntersection
 * substitutes the circle's rational parametrisation into the conic equation, solves the resulting
 * quartic, picks the root assigned to this branch and maps it back to a position. update reruns it
 * while both curves are enabled. Each instance registers an EdgeRecord for its own branch and
 * looks up the records of branches 0 to 3, so two branches landing on the same spot show a single
 * point.
 */
class CircleConicIntersection extends Point2 {
  Conic conic = null;
  CircleFigure circle;
  long branch;
  int recordIndex;

  public CircleConicIntersection()
  {
    super(0.0D, 0.0D);
    this.visible = false;
  }

  public CircleConicIntersection(Conic conic, CircleFigure circle, long packed)
  {
    this();
    this.conic = conic;
    this.circle = circle;
    // The branch is the low 7 bits of packed modulo 65536; for example, 0x10003 gives 3.
    this.branch = (packed % 65536L & 0x7F);
    solveIntersection(circle);
    this.recordIndex = new EdgeRecord(this, conic, circle, this.branch).register();
  }

  public void solveIntersection(DrawableObject source) {
    // The point starts disabled; only a root matching this branch enables it.
    this.enabled = false;
    if ((this.circle.enabled) && (this.conic.enabled)) {
      int rootCount = 0;

      double cx = this.circle.center.posX;
      double cy = this.circle.center.posY;
      double radius = this.circle.radius;
      // As the centre evaluation shows, the coefficients enter the conic as qxx x² + qyy y² + q0 +
      // 2(qxy xy + qy y + qx x).
      double qxx = this.conic.equation.coefA;
      double qyy = this.conic.equation.coefB;
      double q0 = this.conic.equation.coefC;
      double qxy = this.conic.equation.coefD;
      double qy = this.conic.equation.coefE;
      double qx = this.conic.equation.coefF;

      // conic equation evaluated at the circle centre
      double atCenter = qxx * cx * cx + qyy * cy * cy + q0 + 
        2.0D * (qxy * cx * cy + qy * cy + qx * cx);
      // circle parametrised by t = tan(theta / 2); the quartic's roots are the intersection parameters
      QuarticSolver solver = new QuarticSolver(
        radius * (qxx * radius - 2.0D * qxx * cx - 2.0D * qxy * cy - 2.0D * qx) + atCenter, 
        4.0D * radius * 
        (qxy * cx - 
        qxy * radius + 
        qyy * cy + 
        qy), 
        2.0D * (2.0D * qyy * radius * radius - 
        qxx * radius * radius + 
        atCenter), 
        4.0D * radius * 
        (qxy * radius + 
        qxy * cx + 
        qyy * cy + 
        qy), 
        radius * (qxx * radius + 
        2.0D * qxx * cx + 
        2.0D * qxy * cy + 
        2.0D * qx) + atCenter);

      rootCount = solver.solve();
      // Sorting gives each branch index a fixed position in roots.
      solver.sortRoots();

      int first = -1; int second = -1;
      // With only two real roots, the branch pair that owns them depends on where the circle
      // centre lies relative to the conic centre, along whichever axis has the larger offset. For
      // example, offX -5 and offY 2 pick branches 1 and 2.
      if (rootCount == 2) {
        double offX = this.circle.center.posX - this.conic.geometry.centerX;
        double offY = this.circle.center.posY - this.conic.geometry.centerY;
        if (Math.abs(offX) >= Math.abs(offY)) {
          if (offX < 0.0D) {
            first = 1; second = 2;
          } else {
            first = 0; second = 3;
          }
        }
        else if (offY < 0.0D) {
          first = 0; second = 1;
        } else {
          first = 2; second = 3;
        }
      }

      double t = 0.0D;
      if ((rootCount == 4) && (this.branch < rootCount)) {
        this.enabled = true;
        t = solver.roots[((int)this.branch)];
      } else if ((rootCount == 2) && ((this.branch == first) || (this.branch == second))) {
        if (this.branch == first) t = solver.roots[0]; else {
          t = solver.roots[1];
        }
        this.enabled = true;
      }

      if (this.enabled) {
        // Maps t to (cx + r(1-t²)/(1+t²), cy + 2rt/(1+t²)); t = 0 gives (cx+r, cy) and t = 1 gives
        // (cx, cy+r).
        Vector2D solution = new Vector2D(
          cx + 
          radius * 
          (1.0D - t * t) / 
          (1.0D + t * t), 
          cy + 
          radius * 
          2.0D * t / 
          (1.0D + t * t));
        this.posX = solution.posX;
        this.posY = solution.posY;
        // hide this point if another branch already yields the same location
        for (int otherBranch = 0; otherBranch < 4; otherBranch++) {
          if (otherBranch != this.branch)
          {
            // Builds a lookup record for each other branch. If that branch's point exists, is
            // enabled and lies within 1e-4 in both coordinates, this point is disabled.
            EdgeRecord record = new EdgeRecord(this, this.conic, this.circle, otherBranch);

            int found = record.find();
            if (found != -1) {
              Point2 node = record.getNode(found);
              if ((node.enabled) && 
                (Math.abs(node.posX - this.posX) < 1.0E-004D) && 
                (Math.abs(node.posY - this.posY) < 1.0E-004D)) {
                this.enabled = false;
                break;
              }
            }
          }
        }
      }
    }
  }

  public void update() {
    if ((this.circle.enabled) && (this.conic.enabled)) {
      solveIntersection(this.circle);
    } else
      this.enabled = false;
  }
}
