/*
 * Reads figure text after a header setting 30 px per cm. It checks the class, computed position,
 * visibility and fill colour of each element, and that an unknown kind, an out-of-range colour or
 * a missing reference is named in errorText while the other lines still load.
 */
import static org.junit.Assert.*;

import java.io.StringReader;
import org.junit.Test;

public class FigureReaderTest {

  static CabriJava load(String declarations) {
    CabriJava applet = new CabriJava();
    applet.load(new StringReader("figure window 0 0 scale 30 unit 30\n" + declarations));
    return applet;
  }

  static DrawableObject at(CabriJava applet, int k) {
    return (DrawableObject) applet.elements.elementAt(k);
  }

  @Test public void buildsEachDeclaration() {
    CabriJava a = load("A Pt : -2 0\nB Pt : 2 0\nC Pt : 0 3\nl Line A B\n"
        + "c Cir C : 5 | hidden\ni Int l c | flags 256\nt Tr A B C | fill 5 style 16\n");
    assertNull(a.errorText);
    assertEquals(7, a.elements.size());
    assertTrue(at(a, 0) instanceof Point2);
    assertTrue(at(a, 3) instanceof Line);
    assertTrue(at(a, 4) instanceof CircleFigure);
    assertTrue(at(a, 5) instanceof IntersectionPoint);
    assertTrue(at(a, 6) instanceof Triangle);
    // the line y = 0 meets the circle of centre (0, 3) cm and radius 5 cm at x = 4 cm; the
    // origin is the centre of the 400 x 300 applet, (199, 149)
    Point2 i = (Point2) at(a, 5);
    assertTrue(i.enabled);
    assertEquals(199 + 4 * 30, i.posX, 1e-6);
    assertEquals(149, i.posY, 1e-6);
    assertFalse(at(a, 4).visible);
    // fill 5 selects palette entry 5.
    assertEquals(CabriJava.PALETTE[5], at(a, 6).fillColor);
  }

  @Test public void unknownKindIsReportedAndSkipped() {
    CabriJava a = load("A Pt : 0 0\nx Foo A\nB Pt : 1 0\ns Seg A B\n");
    assertTrue(a.errorText.contains("Foo"));
    // The Foo line creates nothing, so the segment moves up to index 2.
    assertEquals(3, a.elements.size());
    assertTrue(at(a, 2) instanceof Segment);
  }

  @Test public void colourOutOfRangeIsReportedAndBlack() {
    CabriJava a = load("A Pt : 0 0 | colour 41\nB Pt : 1 0\n");
    assertTrue(a.errorText.contains("41"));
    assertEquals(2, a.elements.size());
    // The out-of-range colour is reported, but the point is still built and stroked in black.
    assertEquals(java.awt.Color.black, at(a, 0).strokeColor);
  }

  @Test public void missingReferenceIsReportedAndSkipped() {
    CabriJava a = load("A Pt : 0 0\ns Seg A Q\nB Pt : 1 0\nt Seg A B\n");
    assertTrue(a.errorText.contains("Q"));
    assertEquals(3, a.elements.size());
    // The dropped line does not disturb name lookup: t's end is still B, now at index 1.
    assertSame(at(a, 1), ((Line) at(a, 2)).end);
  }
}
