/*
 * Feeds press, drag and release events through the applet's own event dispatch and checks the
 * figure afterwards. The cases are dependent objects following a dragged free point, a point on a
 * circle staying on it, a fixed point staying put, and a drag on a bisector, with construction
 * lines shown, moving the points that define it.
 */
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.io.StringReader;
import org.junit.Test;

/** Drags through the applet's own mouse handling; (0,0) cm is at pixel (199,149). */
public class DragTest {
  CabriJava applet = new CabriJava();

  /**
   * One drag event between press and release, with the same modifiers on all three.
   */
  void drag(int x1, int y1, int x2, int y2, int modifiers) {
    applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_PRESSED, 0, modifiers, x1, y1, 1, false));
    applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_DRAGGED, 0, modifiers, x2, y2, 0, false));
    applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_RELEASED, 0, modifiers, x2, y2, 1, false));
  }

  Point2 point(int k) {
    return (Point2) applet.elements.elementAt(k);
  }

  @Test
  public void freePointMovesWhatIsBuiltOnIt() {
    applet.load(new StringReader("A Pt : -2 0\nB Pt : 2 0\nC Pt : 0 -2\nD Pt : 0 2\n"
        + "s Seg A B\nt Seg C D\nI Int s t\nM Mid A B\n"
        + "d Lgth s : 0 0 0 A N 0 | decimals 2 unit cm\np 0, Helvetica, s 12, c 0, y 0\n"));
    // A's pixel (139, 149), or (-2, 0) cm, is dragged to (-2, 2) cm.
    drag(139, 149, 139, 89, 0);
    assertEquals(89, point(0).posY, 1e-9);
    // I is where CD meets the moved AB: AB runs from (139,89) to (259,149).
    assertEquals(199, point(6).posX, 1e-6);
    assertEquals(119, point(6).posY, 1e-6);
    assertEquals(119, point(7).posY, 1e-6);
    // From (-2, 2) to (2, 0) cm gives √(16 + 4) ≈ 4.47 cm.
    assertEquals("4.47 cm", ((MeasureLabel) applet.elements.elementAt(8)).resultText);
  }

  @Test
  public void pointOnCircleStaysOnIt() {
    applet.load(new StringReader("O Pt : 0 0\nc Cir O : 2\nP Pon c : 2 0\n"));
    Point2 p = point(2);
    // P starts at (2, 0) cm, 60 px from the centre. After the drag it must keep that radius and
    // take the mouse's direction from the centre.
    drag(259, 149, 300, 40, 0);
    assertEquals(60, Math.hypot(p.posX - 199, p.posY - 149), 1e-6);
    assertEquals(Math.atan2(40 - 149, 300 - 199), Math.atan2(p.posY - 149, p.posX - 199), 1e-6);
  }

  @Test
  public void fixedPointDoesNotMove() {
    applet.load(new StringReader("A Pt : 1 1 | fixed\n"));
    drag(229, 119, 100, 100, 0);
    assertEquals(229, point(0).posX, 1e-9);
    assertEquals(119, point(0).posY, 1e-9);
  }

  @Test
  public void bisectorMovesItsThreePoints() {
    applet.showConstructionLines = true;
    applet.load(new StringReader("A Pt : 0 0\nB Pt : 4 0\nC Pt : 0 4\nb Biss B A C\nM Mid A B\n"));
    // The press at (2, 2) cm is on the bisector from A at 45°. The shift of (10, 20) px must move
    // A and C, and B too, since midpoint M of A and B moves by the same amount.
    drag(259, 89, 269, 109, 0);
    assertEquals(209, point(0).posX, 1e-9);
    assertEquals(49, point(2).posY, 1e-9);
    assertEquals(269, point(4).posX, 1e-9);
    assertEquals(169, point(4).posY, 1e-9);
  }
}
