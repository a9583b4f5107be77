/*
 * Loads a figure holding a macro definition, chooses the macro by name through actionPerformed,
 * then picks its inputs with mouse presses. Picks of the right types add a midpoint carrying the
 * macro's label. A wrong type adds nothing and writes an error.
 */
import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import org.junit.Test;

/** A macro chosen from the menu and applied to objects picked with the mouse. */
public class MacroTest {
  CabriJava applet = new CabriJava();

  void pickAt(int x, int y) {
    applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
  }

  void load() {
    applet.load(new StringReader("A Pt : -2 0\nB Pt : 2 2\ns Seg A B\n"
        + "macro middle the middle\nentry point point\nM Mid 1 2\nend\n"));
    applet.actionPerformed(new ActionEvent(applet, 0, "middle"));
  }

  @Test
  public void appliesToPickedPoints() {
    load();
    // These pixels are A (-2, 0) and B (2, 2) cm, whose midpoint (0, 1) cm is pixel (199, 119).
    pickAt(139, 149);
    pickAt(259, 89);
    assertEquals(4, applet.elements.size());
    Point2 m = (Point2) applet.elements.lastElement();
    assertEquals(199, m.posX, 1e-9);
    assertEquals(119, m.posY, 1e-9);
    assertEquals("the middle", m.label);
  }

  @Test
  public void wrongTypesAddNothing() {
    load();
    // (199, 119) lies on segment s midway, so the first pick is a segment where a point is
    // expected.
    pickAt(199, 119);
    pickAt(139, 149);
    assertEquals(3, applet.elements.size());
    assertTrue(applet.errorText.indexOf("Incorrect macro call") >= 0);
  }
}
