/**
 * A line through a start point with a fixed direction, with the end point placed at 100 times the
 * direction vector. update carries the end along with any movement of the start, so the direction
 * holds. moveTo and snapTo instead rotate the end about the start toward the drag target, and
 * snapTo rounds the direction to 15° steps. placeAlong and projectTo convert between a point on
 * the line and its signed distance from the start.
 */
class DirectedLine extends Line {
  /**
   * Start position at the last update, used to measure how far the start has moved.
   */
  double lastX;
  double lastY;

  public DirectedLine(Point2 pt, double dx, double dy) {
    super(pt, new Point2(pt.posX + 100D * dx, pt.posY + 100D * dy));

    lastX = pt.posX;
    lastY = pt.posY;

    lineWidth = 1;
    // Visible when at least one point is unattached and at least one is visible.
    visible = ((!pt.attached) || (!end.attached)) && ((pt.visible) || (end.visible));
  }

  // rotates the end point around the start so the line points at (x0, y0)
  private void constrainTo(int x, int y, double x0, double y0, boolean snapAngle)
  {
    Ray r = new Ray(start, end);
    // Signed angle from the current direction to the target, as seen from the start.
    double a = start.rawAngle(end.posX, end.posY, x0, y0);

    // A target behind the ray is handled by rotating half a turn less, which aims the end directly
    // away from the target; the line still passes through the target.
    if (!r.containsPoint(x0, y0)) {
      if (a <= 0.0D)
        a += Math.PI;
      else {
        a += -Math.PI;
      }
    }

    if (snapAngle) {
      double a2 = Math.atan2(end.posY - start.posY, end.posX - start.posX);
      // Rounds the absolute direction to a multiple of π/12. For example, a + a2 = 0.3 gives
      // 0.3·12/π ≈ 1.15, which rounds to 1, so the direction becomes π/12.
      a = Math.round((a + a2) * 12.0D / Math.PI) * Math.PI / 12.0D - a2;
    }

    double cosA = Math.cos(a);
    double sinA = Math.sin(a);

    end.rotateAround(start, cosA, sinA);
    // Refreshes the stored direction from the rotated end.
    dx = (end.posX - start.posX);
    dy = (end.posY - start.posY);
  }

  public void moveTo(int x, int y, double x0, double y0)
  {
    constrainTo(x, y, x0, y0, false);
  }

  public void snapTo(int x, int y, double x0, double y0)
  {
    constrainTo(x, y, x0, y0, true);
  }

  public boolean placeAlong(Point2 pt) {
    if (this.enabled) {
      pt.enabled = true;

      if (this.start != this.end) {
        double x0 = this.start.posX;
        double y0 = this.start.posY;
        double x1 = this.end.posX;
        double y1 = this.end.posY;
        // The point's value is its signed distance from the start.
        double dist = pt.getValue();

        // A NaN value returns false without moving pt, but pt has already been enabled.
        if (Double.isNaN(dist)) return false;

        double backX = x0 - x1;
        double backY = y0 - y1;
        double offX;
        double offY;

        // Offsets run from start toward end. For example, back (-3, -4) with distance 10 gives
        // slope 4/3, offX = 10·3/5 = 6 and offY = 8.
        if (backY == 0.0D) {
          if (backX <= 0.0D)
            offX = dist;
          else
            offX = -dist;
          offY = 0.0D;
        } else if (backX == 0.0D) {
          offX = 0.0D;
          if (backY < 0.0D)
            offY = dist;
          else
            offY = -dist;
        } else {
          double slope = backY / backX;
          offX = dist / Math.sqrt(1.0D + slope * slope);
          if (backX > 0.0D) offX = -offX;
          offY = slope * offX;
        }

        pt.posX = (x0 + offX);
        pt.posY = (y0 + offY);
      } else {
        // When start and end are the same object, pt is placed on the start.
        pt.posX = start.posX;
        pt.posY = start.posY;
      }
    }
    return true;
  }

  public void projectTo(double x0, double y0, Point2 pt) {
    if (this.enabled) {
      Point2 pt2 = this.pick(x0, y0);

      if ((pt2 != null) && (!Double.isNaN(pt2.posX)) && (!Double.isNaN(pt2.posY))) {
        pt.posX = pt2.posX;
        pt.posY = pt2.posY;
      } else {
        // A missing or NaN foot leaves pt's position unchanged, and the signed value below is
        // computed from that old position.
        System.out.println(new StringBuffer().append("piedperp dans getcontrainte G_DroiteAvecDirection inexistant: point=").append(x0).append(" ").append(y0).append(" Droite=").append(start.posX).append(" ").append(start.posY).append(" ").append(end.posX).append(" ").append(end.posY).toString());
      }

      double dist = this.start.distanceTo(pt.posX, pt.posY);
      Ray r = new Ray(this.start, this.end);
      // The value is positive when (x0, y0) lies on the ray from start through end, negative
      // otherwise.
      if (r.containsPoint(x0, y0)) 
        pt.setValue(dist); else
        pt.setValue(-dist);
    }
  }

  public void update() {
    // Moves the end by the start's displacement since the last update, keeping the direction
    // fixed.
    double dx = this.start.posX - this.lastX;
    double dy = this.start.posY - this.lastY;
    this.end.posX += dx;
    this.end.posY += dy;
    this.lastX = this.start.posX;
    this.lastY = this.start.posY;
    super.update();
  }
}
