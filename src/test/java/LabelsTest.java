/*
 * Builds measurement, formula, equation, text and table labels from figure text and compares their
 * formatted resultText. The shared head defines segment AB of 4 cm and triangle A B H with legs 4
 * and 3, so that later labels can measure or refer to them. Other tests cover a French locale, a
 * name label offset and yes/no property labels.
 */
import static org.junit.Assert.*;
import java.io.StringReader;
import org.junit.Test;

public class LabelsTest {
  /**
   * Style line that closes each label's text, with a newline on each side.
   */
  static final String S = "\np 0, Helvetica, s 12, c 0, y 0\n";
  static final String HEAD = "figure window 0 0 scale 30 unit 30\nA Pt : -9 4\nB Pt : -5 4\n"
    + "H Pt : -5 7\ns Seg A B\nT Pol A B H\nd Lgth s : 0 0 0 A N 0 | decimals 2 unit cm" + S;

  static CabriJava load(String text) {
    CabriJava a = new CabriJava();
    a.load(new StringReader(HEAD + text));
    assertNull(a.errorText);
    return a;
  }

  static Object get(CabriJava a, String name) {
    // Relies on names and elements sharing indices.
    return a.elements.elementAt(a.names.indexOf(name));
  }

  static String text(CabriJava a, String name) {
    return ((MeasureLabel) get(a, name)).resultText;
  }

  @Test public void length() {
    assertEquals("4.00 cm", text(load(""), "d"));
  }

  @Test public void area() {
    assertEquals("6.00 cm2", text(load("r Area T : 0 0 0 A N 0 | decimals 2 unit cm2" + S), "r"));
  }

  @Test public void frenchThousands() {
    CabriJava a = new CabriJava();
    a.locale = java.util.Locale.FRENCH;
    // Triangle A B K has legs 4 and 5 cm, so 10 cm² = 1000 mm². The French locale groups thousands
    // with a space.
    a.load(new StringReader(HEAD + "K Pt : -5 9\nU Pol A B K\nr Area U : 0 0 0 A N 0 | decimals 0 unit mm2" + S));
    assertEquals("1 000 mm2", text(a, "r"));
  }

  @Test public void nameLabelFarFromPointKeepsItsDirection() {
    // The requested label sits 0.8 cm left of and below P, about 34 px away. It must end up 30 px
    // away, still left and below (positive offsetY on screen).
    MeasureLabel h = ((Point2) get(load("P Pt : -6 -3 | label -6.8 -3.8" + S), "P")).handle;
    assertEquals(30, Math.hypot(h.offsetX, h.offsetY), 1e-6);
    assertTrue(h.offsetX < -20 && h.offsetY > 20);
  }

  @Test public void formulaConvertsUnits() {
    CabriJava a = load("v Val : 0 0 0 A N 0 -10 2 0 3 -0.7 | unit cm\n2.5 cm" + S
      + "f Formula v d : 0 0 0 A N 0 -10 1 0 3 -0.7 | unit mm decimals 1\na+b" + S
      + "g Formula : 0 0 0 A N 0 -10 0 0 3 -0.7 | unit cm decimals 2\n2inch+1cm" + S);
    // With v = 2.5 cm and d = 4 cm, a+b = 6.5 cm = 65.0 mm, and 2 inch + 1 cm = 5.08 + 1 = 6.08
    // cm.
    assertEquals("65.0 mm", text(a, "f"));
    assertEquals("6.08 cm", text(a, "g"));
  }

  @Test public void polarCircleEquation() {
    CabriJava a = load("O Pt : 0 0\nxy Axes O : 1 0 0 1 | style 1\nM Pt : 2 2\nN Pt : 3 2\n"
      + "k Cir M N\ne Eq/Co k xy : 0 0 0 A N 0 | decimals 2" + S);
    // For the centre (2, 2) and radius 1: r² − 2r(2cos t + 2sin t) + 8 − 1 = 0, and 4(cos t + sin
    // t) = 4√2 sin(t + 45°) ≈ 5.66r. The '^' marks squaring.
    assertEquals("r^ - 5.66r*sin(t + 45\u00b0) + 7 = 0", text(a, "e"));
  }

  @Test public void verticalLineInAxisUnits() {
    CabriJava a = load("O Pt : 0 0\nxy Axes O : 2 0 0 2\nl Line B H\n"
      + "e Eq/Co l xy : 0 0 0 A N 0 | decimals 2" + S);
    // Line B H is x = -5 cm, or -2.5 in axes whose unit is 2 cm.
    assertEquals("x =  - 2.5", text(a, "e"));
  }

  @Test public void formulaArgshOfNegative() {
    CabriJava a = load("f Formula : 0 0 0 A N 0 -10 1 0 3 -0.7 | decimals 4\nargsh(-1)" + S);
    // argsh(-1) = −ln(1 + √2) ≈ -0.8814.
    assertEquals("-0.8814", text(a, "f").trim());
  }

  @Test public void formulaAddsRadiansToDegrees() {
    CabriJava a = load("f Formula : 0 0 0 A N 0 -10 1 0 3 -0.7 | unit \u00b0 decimals 2\npi/2+90\u00b0" + S);
    // π/2 is taken as 90°, so the sum is 180°.
    assertEquals("180.00 \u00b0", text(a, "f"));
  }

  @Test public void formulaSubtractsRadiansFromDegrees() {
    CabriJava a = load("f Formula : 0 0 0 A N 0 -10 1 0 3 -0.7 | unit \u00b0 decimals 2\n90\u00b0-pi/2" + S);
    assertEquals("0.00 \u00b0", text(a, "f"));
  }

  @Test public void equationConstantOne() {
    String xy = "O Pt : 0 0\nxy Axes O : 1 0 0 1\n", po = "O Pt : 0 0\nxy Axes O : 1 0 0 1 | style 1\n";
    String e = "e Eq/Co k xy : 0 0 0 A N 0 | decimals 2" + S;
    assertEquals("10x^ - 10y + 1 = 0", text(load(xy + "P1 Pt : -2 4.1\nP2 Pt : -1 1.1\nP3 Pt : 0 0.1\n"
      + "P4 Pt : 1 1.1\nP5 Pt : 2 4.1\nk Con P1 P2 P3 P4 P5\n" + e), "e"));
    assertEquals("(x - 1)^ + (y - 2)^ = 2^", text(load(xy + "M Pt : 1 2\nN Pt : 3 2\nk Cir M N\n" + e), "e"));
    assertEquals("r^ - 2.83r*sin(t + 45\u00b0) + 1 = 0", text(load(po + "M Pt : 1 1\nN Pt : 2 1\nk Cir M N\n" + e), "e"));
  }

  @Test public void polarLineThroughOrigin() {
    CabriJava a = load("O Pt : 0 0\nxy Axes O : 1 0 0 1 | style 1\nN Pt : 2 1.1547005\nk Line O N\n"
      + "e Eq/Co k xy : 0 0 0 A N 0 | decimals 2" + S);
    // The slope 1.1547005 / 2 ≈ 0.57735 = tan 30°.
    assertEquals("t = 30\u00b0", text(a, "e"));
  }

  @Test public void perpendicularAxesOfTwoSystems() {
    String two = "0 0 0 7 0 6 -0.7\n\"yes\"" + S + "0 0 0 6 0 6 -0.7\n\"no\"" + S;
    CabriJava a = load("O Pt : 0 0\nxy Axes O : 1 0 0 1\nQ Pt : 3 3\nuv Axes Q : 1 0 0 1\n"
      + "p Ortho xy uv | flags 514\n" + two);
    // A true useFirst means the first of the two pieces, "yes", is chosen.
    assertTrue(((ConstraintPair) get(a, "p")).useFirst);
  }

  @Test public void formulaOverUndefinedValue() {
    CabriJava a = load("z AngVal A A B : 0 0 0 A N 0 | unit \u00b0" + S
      + "f Formula z : 0 0 0 A N 0 -10 1 0 3 -0.7\na*2" + S);
    assertEquals(CabriJava.messages.getString("nonexistent"), text(a, "f"));
  }

  @Test public void propertyTrueAndFalse() {
    String two = "0 0 0 7 0 6 -0.7\n\"yes\"" + S + "0 0 0 6 0 6 -0.7\n\"no\"" + S;
    CabriJava a = load("m Line A B\nn Line B H\nk Line A H\n"
      + "p Ortho m n\n" + two + "q Ortho m k\n" + two);
    // AB is horizontal and BH vertical, so the first property holds. AH is neither, so the second
    // one selects its second piece.
    assertTrue(((ConstraintPair) get(a, "p")).useFirst);
    assertFalse(((ConstraintPair) get(a, "q")).useFirst);
    assertEquals("no", ((ConstraintPair) get(a, "q")).pieces[1].resultText);
  }

  @Test public void tableHeadingsFromTexts() {
    CabriJava a = load("t Text d : 0 0 0 N N 0 0 7 0 5 -0.7\n\"AB = \"#\"" + S
      + "tab Table t : -9 2 0 6 -3\n4.00\n5.00" + S + "\n");
    TableFigure tab = (TableFigure) get(a, "tab");
    // The heading comes from the text before the '#' placeholder.
    assertEquals("AB = ", tab.labels.elementAt(0));
    assertEquals("4.00\n5.00", tab.resultText);
  }
}
