/*
 * Checks single constructions built directly: an arc through a point perpendicular to a line, a
 * line meeting an arc, and a dilation by a measured factor. Further tests load figure text
 * appended to a 4 cm square to check a signed length along the perimeter, the reflection of an
 * undefined point, a regular polygon's area, a locus driven along a locus and a parallel to a
 * zero-length segment.
 */
import static org.junit.Assert.*;
import java.io.StringReader;
import org.junit.Test;

public class ConstructionsTest {
  static final double E = 1e-9;

  @Test public void arcThroughIsPerpendicular() {
    Line l = new Line(new Point2(0, 0), new Point2(10, 5));
    Point2 p = new Point2(3, 7);
    ArcThrough a = new ArcThrough(p, l);
    assertTrue(a.enabled);
    assertSame(p, a.start);
    double dx = a.end.posX - p.posX, dy = a.end.posY - p.posY;
    assertTrue(Math.hypot(dx, dy) > 1);
    // A zero dot product with the line's direction (10, 5) means start to end runs perpendicular
    // to the line.
    assertEquals(0, dx * 10 + dy * 5, E);
  }

  @Test public void lineMeetsArc() {
    Arc arc = new Arc(new Point2(10, 0), new Point2(0, 10), new Point2(-10, 0));
    arc.update();
    Line l = new Line(new Point2(0, 0), new Point2(0, 1));
    // b takes 0 and 256; both must give the same point. The arc is the upper half of the circle of
    // radius 10 about the origin, so x = 0 meets it only at (0, 10), not at (0, -10).
    for (long b = 0; b < 512; b += 256) {
      ParametricOperation q = new ParametricOperation(l, arc, b, true);
      assertTrue(q.enabled);
      assertEquals(0, q.posX, E);
      assertEquals(10, q.posY, E);
      assertTrue(arc.isOnCurve(q.posX, q.posY));
    }
    // meets the circle, but not the arc
    Line miss = new Line(new Point2(0, -5), new Point2(1, -5));
    assertFalse(new ParametricOperation(miss, arc, 0, true).enabled);
  }

  @Test public void circleArcIsDilation() {
    MeasureLabel m = new MeasureLabel();
    m.value = 2;
    CircleArc c = new CircleArc(new Point2(3, 4), new Point2(1, 1), m);
    c.update();
    assertTrue(c.enabled);
    // (5, 7) = (1, 1) + 2 × ((3, 4) − (1, 1)): the second point is the centre and the first is the
    // point scaled.
    assertEquals(5, c.posX, E);
    assertEquals(7, c.posY, E);
  }

  // a square of side 4 cm with a corner at the origin, (199, 149) in pixels
  static final String SQUARE = "figure window 0 0 scale 30 unit 30\nA Pt : 0 0\nB Pt : 4 0\n"
    + "C Pt : 4 4\nD Pt : 0 4\nT Pol A B C D\n";

  static CabriJava load(String text) {
    CabriJava a = new CabriJava();
    a.load(new StringReader(SQUARE + text));
    assertNull(a.errorText);
    return a;
  }

  @Test public void negativeLengthGoesBackAlongThePerimeter() {
    // A length of -1 cm from A runs backward along A B C D, along side DA, to (0, 1) cm. With
    // screen y growing downward, that is 30 px above A's pixel.
    Point2 p = (Point2) LabelsTest.get(load("v Val : 0 0 0 A N 0 -10 -4 0 3 -0.7 | unit cm\n-1 cm\n"
      + "p 0, Helvetica, s 12, c 0, y 0\np Report T v\n"), "p");
    assertEquals(199, p.posX, E);
    assertEquals(149 - 30, p.posY, E);
  }

  @Test public void reflectionInASideOfAnUndefinedPoint() {
    // The line through B (4, 0) and E (9, 9) passes about 3.5 cm from A, beyond the 1 cm circle. J
    // is therefore undefined, and its reflection R must be undefined too.
    CabriJava a = load("k Cir A : 1\nE Pt : 9 9\nm Line E B\nJ Int m k\nR Refl J T | flags 1\n");
    assertFalse(((Point2) LabelsTest.get(a, "J")).enabled);
    assertFalse(((Point2) LabelsTest.get(a, "R")).enabled);
  }

  @Test public void regularPolygonWithoutCentreHasAnArea() {
    CabriJava a = load("q PolReg A B C D\nr Area q : 0 0 0 A N 0 | decimals 2 unit cm2\n"
      + "p 0, Helvetica, s 12, c 0, y 0\n");
    // The four points form a square of side 4, so the area is 16 cm².
    assertEquals("16.00 cm2", ((MeasureLabel) LabelsTest.get(a, "r")).resultText);
  }

  @Test public void locusDrivenAlongALocus() {
    Locus u = (Locus) LabelsTest.get(load("P Pon T : 1 0\nt Locus P P | mode 40\nQ Pon t : 4 2\n"
      + "u Locus Q Q | mode 80\n"), "u");
    assertEquals(80, u.filledCount);
    for (int i = 0; i < u.filledCount; i++) {
      // The y coordinate is flipped because screen y grows downward. Each sample must lie inside
      // the square and within 1e-6 of one of its sides.
      double x = (u.xs[i] - 199) / 30, y = (149 - u.ys[i]) / 30;
      assertTrue(x > -E && x < 4 + E && y > -E && y < 4 + E);
      assertTrue(Math.min(Math.min(x, 4 - x), Math.min(y, 4 - y)) < 1e-6);
    }
  }

  @Test public void parallelToANullSegmentIsUndefined() {
    // Seg A A has no direction, so no parallel through C can be drawn.
    assertFalse(((Line) LabelsTest.get(load("h Seg A A\nq Par C h\n"), "q")).enabled);
  }
}
