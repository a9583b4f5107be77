import static org.junit.Assert.*;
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
    assertEquals(0, dx * 10 + dy * 5, E);
  }

  @Test public void lineMeetsArc() {
    Arc arc = new Arc(new Point2(10, 0), new Point2(0, 10), new Point2(-10, 0));
    arc.update();
    Line l = new Line(new Point2(0, 0), new Point2(0, 1));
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
    assertEquals(5, c.posX, E);
    assertEquals(7, c.posY, E);
  }
}
