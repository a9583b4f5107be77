/*
 * Builds ellipses and hyperbolas through five points sampled from one known centred equation. It
 * checks that Conic classifies each one and that placing a point by parameter and projecting it
 * back agree. Further tests cover CurveTracer clipping lines to a window, QuarticSolver root
 * counting and sorting, a locus on a conic read from figure text, and that five points with four
 * collinear leave a Conic disabled.
 */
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

  /**
   * The sign is +1 for the ellipse equation and -1 for the hyperbola's. Each parameter is placed,
   * checked against the curve to 1e-9, then projected back: the projection must return the same
   * parameter and position, making placing and projecting inverses.
   */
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
    // A far point outside the curve must still project onto it, not merely towards it.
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
    assertFalse(c.geometry.equalAxes); // its asymptotes are not perpendicular
    checkPlacing(c, -1);
  }

  @Test
  public void linesClippedToTheWindow() {
    CurveTracer t = new CurveTracer();
    t.setBounds(-10, -10, 10, 10);
    t.clipLineToBounds(new double[] {1, -1, 0}); // through the origin
    // After one line crossing the window the count is 1; the two lines outside it must leave it
    // unchanged.
    assertEquals(1, t.getVertexCount());
    t.clipLineToBounds(new double[] {1, 0, -20}); // x = 20, right of the window
    t.clipLineToBounds(new double[] {0, 1, 20}); // y = -20, below it
    assertEquals(1, t.getVertexCount());
  }

  @Test
  public void threeRootsSorted() {
    // A zero leading coefficient makes this the cubic x³ − x² − 4x + 4 = (x − 1)(x² − 4), so solve
    // must report 3 roots, and only the first three entries of roots are compared.
    QuarticSolver q = new QuarticSolver(0, 1, -1, -4, 4); // (x - 2)(x - 1)(x + 2)
    assertEquals(3, q.solve());
    q.sortRoots();
    assertArrayEquals(new double[] {-2, 1, 2}, java.util.Arrays.copyOf(q.roots, 3), 1e-9);
  }

  @Test
  public void locusOnConicSamplesWithinPieces() {
    CabriJava a = new CabriJava();
    // The five points satisfy x²/16 + y²/4 = 1, e.g. 3.2²/16 + 1.2²/4 = 0.64 + 0.36. With the
    // default 30 px per cm and origin at (199, 149), the semi-axes become 120 and 60 px.
    a.load(new java.io.StringReader("E1 Pt : 4 0\nE2 Pt : 0 2\nE3 Pt : -4 0\nE4 Pt : 0 -2\n"
        + "E5 Pt : 3.2 1.2\ne Con E1 E2 E3 E4 E5\nP Pon e : 4 0\nt Locus P P | mode 400\n"));
    Conic e = (Conic) a.elements.elementAt(5);
    Locus t = (Locus) a.elements.elementAt(7);
    int between = 0;
    for (int i = 0; i < t.filledCount; i++) {
      double x = (t.xs[i] - 199) / 120, y = (t.ys[i] - 149) / 60;
      assertEquals(1, x * x + y * y, 1e-6);
      // A sample whose parameter equals none of the conic's stored paramValues lies between them;
      // more than a third must, so the locus is sampled inside pieces, not only at their ends.
      boolean piece = false;
      for (int k = 0; k < e.paramCount; k++)
        piece |= t.params[i] == e.paramValues[k];
      if (!piece)
        between++;
    }
    assertTrue(between > t.filledCount / 3);
  }

  @Test
  public void collinearPointsDisable() {
    Conic c = new Conic(new Point2(0, 0), new Point2(1, 1), new Point2(2, 2), new Point2(3, 3),
        new Point2(5, 0));
    assertFalse(c.enabled);
  }
}
