import static org.junit.Assert.*;

import org.junit.Test;

public class ConicTest {

  // (x-200)²/100² ± (y-150)²/50² = 1 through five of its points
  static Conic conic(double[] t, boolean hyperbola) {
    Point2[] p = new Point2[5];
    for (int k = 0; k < 5; k++)
      p[k] = hyperbola
          ? new Point2(200 + 100 * Math.cosh(t[k]) * (k == 4 ? -1 : 1), 150 + 50 * Math.sinh(t[k]))
          : new Point2(200 + 100 * Math.cos(t[k]), 150 + 50 * Math.sin(t[k]));
    return new Conic(p[0], p[1], p[2], p[3], p[4]);
  }

  static void checkPlacing(Conic c, double sign) {
    for (double v : new double[] {-2.5, -0.4, 0.3, 1.7}) {
      Point2 q = new Point2(0, 0);
      q.setValue(v);
      assertTrue(c.placeAlong(q));
      double x = (q.posX - 200) / 100, y = (q.posY - 150) / 50;
      assertEquals(1.0, x * x + sign * y * y, 1e-9);
      Point2 r = new Point2(0, 0);
      c.projectTo(q.posX, q.posY, r);
      assertEquals(v, r.getValue(), 1e-6);
      assertEquals(q.posX, r.posX, 1e-6);
      assertEquals(q.posY, r.posY, 1e-6);
    }
  }

  @Test
  public void ellipse() {
    Conic c = conic(new double[] {0, 1, 2, 3, 4.5}, false);
    assertTrue(c.enabled);
    assertEquals(CurveTracer.KIND_ELLIPSE, c.geometry.type);
    assertEquals("ellipse", c.labelKey);
    assertEquals(0, c.paramOffset);
    assertTrue(c.paramCount > 20);
    checkPlacing(c, 1);
    Point2 far = new Point2(0, 0);
    c.projectTo(1000, 1000, far); // beyond the ellipse in x and in y
    double x = (far.posX - 200) / 100, y = (far.posY - 150) / 50;
    assertEquals(1.0, x * x + y * y, 1e-9);
  }

  @Test
  public void hyperbola() {
    Conic c = conic(new double[] {0, 1, -0.5, 1.5, 0.7}, true);
    assertTrue(c.enabled);
    assertEquals(CurveTracer.KIND_HYPERBOLA, c.geometry.type);
    assertEquals("hyperbola", c.labelKey);
    checkPlacing(c, -1);
  }

  @Test
  public void collinearPointsDisable() {
    Conic c = new Conic(new Point2(0, 0), new Point2(1, 1), new Point2(2, 2), new Point2(3, 3),
        new Point2(5, 0));
    assertFalse(c.enabled);
  }
}
