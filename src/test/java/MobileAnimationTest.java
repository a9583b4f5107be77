import static org.junit.Assert.*;

import java.io.StringReader;
import org.junit.Test;

/** Springs on a point on a segment and on a number label; (0,0) cm is at pixel (199,149). */
public class MobileAnimationTest {
  CabriJava a = new CabriJava();

  @Test
  public void pointOnSegmentMovesItsMidpointAndResets() {
    a.load(new StringReader("A Pt : -2 0\nB Pt : 2 0\ns Seg A B\nP Pon s : 0 0\n"
        + "C Pt : 0 3\nM Mid P C\n"));
    Point2 p = (Point2) a.elements.elementAt(3), m = (Point2) a.elements.elementAt(5);
    double mx = m.posX, my = m.posY;
    // Pulled 100 px toward B, P goes the other way, 2 px a frame on a 120 px segment.
    MobileAnimation spring = new MobileAnimation(p, new Point2(p.posX, p.posY),
        new Point2(p.posX + 100, p.posY), null, a);
    spring.computeHeading();
    spring.computeVelocity();
    for (int f = 1; f <= 40; f++) {
      a.frameCount = f;
      spring.advance(1);
      assertEquals(149, p.posY, 1e-9);
      assertTrue(p.posX >= 139 - 1e-9 && p.posX <= 259 + 1e-9);
      assertEquals((p.posX + 199) / 2, m.posX, 1e-9);
    }
    // 30 frames reach A, where it bounces: 10 frames back, 20 px from A.
    assertEquals(159, p.posX, 1e-6);
    assertEquals(179, m.posX, 1e-6);
    assertEquals(my, m.posY, 1e-9);
    spring.reset();
    assertEquals(199, p.posX, 1e-9);
    assertEquals(mx, m.posX, 1e-9);
  }

  @Test
  public void springOnNumberStepsItsValue() {
    a.load(new StringReader("k Val : 0 0 1.5 - - - -9 -7 - 2 1 | decimals 1\n1.5\n"
        + "p 0, Helvetica, s 12, c 0, y 0\n"));
    MeasureLabel k = (MeasureLabel) a.elements.elementAt(0);
    // 120 px down is 120 / 50 = 2.4 steps, a tenth each with one decimal: 0.24 a frame.
    MobileAnimation spring = new MobileAnimation(k, new Point2(k.offsetX, k.offsetY),
        new Point2(k.offsetX, k.offsetY + 120), null, a);
    spring.computeHeading();
    spring.computeVelocity();
    for (int f = 1; f <= 3; f++) {
      a.frameCount = f;
      spring.advance(1);
    }
    assertEquals(1.5 + 3 * 0.24, k.value, 1e-9);
    spring.reset();
    assertEquals(1.5, k.value, 1e-12);
  }
}
