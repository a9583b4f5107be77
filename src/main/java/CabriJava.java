import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The applet: it reads a figure, keeps its elements and the links between them, and refreshes
 * what depends on a moved element.
 */
public class CabriJava extends Applet implements MouseListener, MouseMotionListener,
    ActionListener, Runnable {

  /** Pixels per grid unit, per length unit shown and per cm. */
  static double unitScale = 30, pixelsPerUnit = 30, pixelsPerCm = 30;

  /** The 41 colours a figure names by their code, 0 to 40. */
  static final Color[] PALETTE = new Color[41];
  static {
    int[] rgb = {0x000000, 0xFFFFFF, 0xFF0000, 0x00A000, 0x0000FF, 0xFFFF00, 0x00FFFF,
      0xFF00FF, 0x808080, 0x404040, 0xC0C0C0, 0xFF8000, 0xFF80C0, 0x800000, 0x004000,
      0x000080, 0x808000, 0x008080, 0x800080, 0xFFC080, 0x80FF80, 0x8080FF, 0xFF8080,
      0xFFFF80, 0x80FFFF, 0xFF80FF, 0xC06000, 0x60C000, 0x0060C0, 0xC00060, 0x6000C0,
      0x00C060, 0x804000, 0x408000, 0x004080, 0x800040, 0x400080, 0x008040, 0xE0E0E0,
      0x202020, 0xA0A0A0};
    for (int i = 0; i < PALETTE.length; i++)
      PALETTE[i] = new Color(rgb[i]);
  }

  static ResourceBundle messages = ResourceBundle.getBundle("messages");
  static boolean macFile = false;
  static Random random = new Random();

  Vector elements = new Vector(), adjacency = new Vector();
  Vector elementKinds = new Vector(), elementArgs = new Vector(), elementFlags = new Vector();
  Vector macroPoints = new Vector(), macroPointIds = new Vector();
  Macro currentMacro = null;
  int macroCursor, macroRepeat;
  String currentKind = "", currentLine = "";
  StringTokenizer tokens;
  String[] fontList = new String[0];
  String osName = "", langCode = "en";
  Locale locale = Locale.ENGLISH;
  boolean dosFile, autoRescale, rescaleFigure, animating, lockDrag, showConstructionLines;
  int offsetX, offsetY;
  double windowX, windowY;
  Dimension appletSize = new Dimension(400, 300);
  double scale = 30, oldScale = 30;
  int frameCount, pendingSpringCount;

  /** The kind names; the offset of a name in this string is its type code. */
  static final String KINDS = "PtPonLineVecSegRayTrBissPerpIntCirArcPolParMidPBissSymRefl"
    + "InvTranTextValLgthAreaSloAngValEq/CoReportRotDilAxesAnglePRegPolRegFormulaLocusCon"
    + "GridOrthoParaOnObjEquidCollTable";

  /** The figure being read, its element names, and the last error reported. */
  BufferedReader reader;
  Vector names = new Vector();
  String errorText = null;
  Image buffer;

  /** Pixels within which the pointer is on an element. */
  static final double NEAR = 3;

  /** What is dragged, where the pointer was, and what it hovers. */
  DrawableObject dragged;
  int lastX, lastY, hoverX, hoverY;
  Vector hovered = new Vector();

  /** The springs that run, the one being pulled, and the thread that runs them. */
  Vector springs = new Vector();
  MobileAnimation pulling;
  Thread animation;

  /** The figure's macros, their menu, the one whose objects are being picked, and the names of
   * the picked objects while its construction is built. */
  Vector macros = new Vector();
  PopupMenu macroMenu = new PopupMenu();
  Macro picking;
  Hashtable macroRefs;

  public CabriJava() {
    addMouseListener(this);
    addMouseMotionListener(this);
    add(macroMenu);
    macroMenu.addActionListener(this);
  }

  public void init() {
    langCode = getParameter("lang") != null ? getParameter("lang") : "en";
    locale = new Locale(langCode);
    messages = ResourceBundle.getBundle("messages", locale);
    showConstructionLines = "true".equals(getParameter("constructionLines"));
    autoRescale = "true".equals(getParameter("autoRescale"));
    osName = System.getProperty("os.name");
    fontList = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    appletSize = getSize();
    try {
      URL figure = new URL(getDocumentBase(), getParameter("figure"));
      load(new InputStreamReader(figure.openStream(), "UTF-8"));
      if (rescaleFigure) {
        // The labels were placed at another scale: read the figure again at theirs.
        scale = oldScale;
        autoRescale = true;
        load(new InputStreamReader(figure.openStream(), "UTF-8"));
      }
    } catch (Exception x) {
      showError(x.toString(), 2, "Cannot read the figure");
    }
  }

  /**
   * Read a figure: a header line, then one declaration per element, each followed by the lines
   * that its kind reads itself.
   */
  void load(Reader in) {
    elements.removeAllElements();
    adjacency.removeAllElements();
    elementKinds.removeAllElements();
    elementArgs.removeAllElements();
    elementFlags.removeAllElements();
    names.removeAllElements();
    macros.removeAllElements();
    macroMenu.removeAll();
    EdgeRecord.records.removeAllElements();
    reader = new BufferedReader(in);
    readDeclarations();
  }

  private void readDeclarations() {
    ConstructionLoader loader = new ConstructionLoader(this);
    while ((currentLine = readLine()) != null) {
      StringTokenizer words = new StringTokenizer(currentLine);
      if (!words.hasMoreTokens() || currentLine.trim().startsWith("#"))
        continue;
      String name = words.nextToken();
      if (name.equals("figure"))
        readHeader(words);
      else if (name.equals("macro"))
        readMacro(words);
      else
        declare(loader, name, words);
    }
  }

  /**
   * macro NAME [caption], then for each entry a line "entry TYPE... [: DUPLICATION...]" and its
   * construction, up to "end". An entry is the six items that Macro reads: object count,
   * construction, two unused, duplication counts and types.
   */
  private void readMacro(StringTokenizer words) {
    String name = words.nextToken();
    Vector definitions = new Vector();
    macros.addElement(new Macro(name, definitions,
        words.hasMoreTokens() ? words.nextToken("").trim() : "no name"));
    macroMenu.add(new MenuItem(name));
    String line;
    while ((line = readLine()) != null && !line.trim().equals("end")) {
      StringTokenizer entry = new StringTokenizer(line);
      if (entry.hasMoreTokens() && entry.nextToken().equals("entry")) {
        Vector types = new Vector(), duplications = new Vector();
        String word;
        while (entry.hasMoreTokens() && !(word = entry.nextToken()).equals(":"))
          types.addElement(word);
        while (duplications.size() < types.size())
          duplications.addElement(new Integer(entry.hasMoreTokens() ? entry.nextToken() : "0"));
        definitions.addElement(String.valueOf(types.size()));
        definitions.addElement("");
        definitions.addElement("");
        definitions.addElement("");
        definitions.addElement(duplications);
        definitions.addElement(types);
      } else {
        int construction = definitions.size() - 5;
        definitions.setElementAt(definitions.elementAt(construction) + line + "\n", construction);
      }
    }
  }

  /** Match the picked objects to the macro, then build its entry's construction on them. */
  void applyMacro(Macro macro) {
    int entry = macro.apply(this);
    if (entry >= 0) {
      macroRefs = new Hashtable();
      for (int k = 0; k < macroPoints.size(); k++)
        macroRefs.put(String.valueOf(k + 1), new Integer(elements.indexOf(macroPoints.elementAt(k))));
      BufferedReader figure = reader;
      reader = new BufferedReader(new StringReader((String) macro.definitions.elementAt(entry + 1)));
      currentMacro = macro;
      macroCursor = macroRepeat = 1;
      readDeclarations();
      currentMacro = null;
      macroRefs = null;
      reader = figure;
    }
    macroPoints.removeAllElements();
    macroPointIds.removeAllElements();
    repaint();
  }

  /** A macro chosen from the menu: its objects are picked next. */
  public void actionPerformed(ActionEvent e) {
    for (int k = 0; k < macros.size(); k++)
      if (((Macro) macros.elementAt(k)).name.equals(e.getActionCommand()))
        picking = (Macro) macros.elementAt(k);
  }

  /**
   * Add the element under (x,y) to the picked objects, a polygon side with its number above the
   * element index; once as many are picked as an entry takes, apply the macro.
   */
  void pick(int x, int y) {
    Vector found = elementsAt(x, y);
    if (found.isEmpty() || !elements.contains(found.firstElement()))
      return;
    DrawableObject element = (DrawableObject) found.firstElement();
    int id = elements.indexOf(element);
    if (element instanceof HullPolygon)
      id += (((HullPolygon) element).edgeIndexNear(x, y, NEAR) + 1) << 16;
    macroPoints.addElement(element);
    macroPointIds.addElement(new Integer(id));
    for (int k = 0; k < picking.definitions.size(); k += 6)
      if (Integer.parseInt((String) picking.definitions.elementAt(k)) == macroPoints.size()) {
        Macro macro = picking;
        picking = null;
        applyMacro(macro);
        return;
      }
  }

  private void readHeader(StringTokenizer words) {
    macFile = dosFile = false;
    while (words.hasMoreTokens()) {
      String key = words.nextToken();
      if (key.equals("window")) {
        windowX = parseNumber(words.nextToken());
        windowY = parseNumber(words.nextToken());
      } else if (key.equals("scale")) {
        double value = parseNumber(words.nextToken());
        if (!autoRescale)
          scale = value;
        pixelsPerUnit = pixelsPerCm = scale;
      } else if (key.equals("unit"))
        unitScale = parseNumber(words.nextToken());
      else if (key.equals("mac"))
        macFile = true;
      else if (key.equals("dos"))
        dosFile = true;
    }
  }

  /** Declaration: name Kind [reference...] [: token...] [| option...]. */
  private void declare(ConstructionLoader loader, String name, StringTokenizer words) {
    try {
      loader.kind = currentKind = words.nextToken();
      int code = KINDS.indexOf(loader.kind);
      if (code < 0 || !Character.isUpperCase(loader.kind.charAt(0)))
        throw new IllegalArgumentException("unknown kind " + loader.kind);
      loader.argIndices = new Vector();
      loader.argCount = 0;
      loader.flags = loader.mode = loader.fillStyle = loader.decimals = 0;
      // a name label wraps its text within this box
      loader.maxWidth = 60;
      loader.maxHeight = 20;
      loader.thickness = 1;
      loader.labelX = loader.labelY = 0;
      loader.positioned = loader.hidden = false;
      loader.visible = loader.legacy = true;
      loader.foreground = Color.black;
      loader.background = Color.white;
      loader.unit = "WU";
      loader.formula = "";
      loader.text = name;
      loader.elementIndex = elements.size();
      String part = "references";
      while (words.hasMoreTokens()) {
        String word = words.nextToken();
        if (word.equals(":") || word.equals("|"))
          part = word;
        else if (part.equals("references")) {
          Integer local = macroRefs == null ? null : (Integer) macroRefs.get(word);
          int index = local != null ? local.intValue() : names.lastIndexOf(word);
          if (index < 0)
            throw new IllegalArgumentException("no element " + word);
          loader.argIndices.addElement(new Integer(index));
          loader.argCount++;
        } else if (part.equals(":"))
          loader.argIndices.addElement(word);
        else
          readOption(loader, word, words);
      }
      DrawableObject element = loader.createByType(code);
      if (element != null) {
        loader.addToFigure(element);
        names.addElement(name);
      }
    } catch (RuntimeException x) {
      showError(name + ": " + x.getMessage(), 2, "Illegal declaration");
    }
  }

  private void readOption(ConstructionLoader loader, String key, StringTokenizer words) {
    if (key.equals("colour"))
      loader.foreground = loader.colorOf(Integer.parseInt(words.nextToken()));
    else if (key.equals("fill"))
      loader.background = loader.colorOf(Integer.parseInt(words.nextToken()));
    else if (key.equals("style"))
      loader.fillStyle = Integer.parseInt(words.nextToken());
    else if (key.equals("thick"))
      loader.thickness = Integer.parseInt(words.nextToken());
    else if (key.equals("flags"))
      loader.flags = Long.parseLong(words.nextToken());
    else if (key.equals("mode"))
      loader.mode = Integer.parseInt(words.nextToken());
    else if (key.equals("decimals"))
      loader.decimals = Integer.parseInt(words.nextToken());
    else if (key.equals("unit"))
      loader.unit = words.nextToken();
    else if (key.equals("size")) {
      loader.maxWidth = Integer.parseInt(words.nextToken());
      loader.maxHeight = Integer.parseInt(words.nextToken());
    } else if (key.equals("label")) {
      loader.positioned = true;
      loader.labelX = parseScaled(words.nextToken(), 0);
      loader.labelY = -parseScaled(words.nextToken(), 0);
      if (currentMacro != null && !currentKind.equals("Val"))
        currentLine = readLine();
    } else if (key.equals("fixed"))
      loader.visible = false;
    else if (key.equals("hidden"))
      loader.hidden = true;
    else if (key.equals("short"))
      loader.legacy = false;
    else if (key.equals("formula"))
      loader.formula = words.nextToken("").trim();
    else
      throw new IllegalArgumentException("unknown option " + key);
  }

  public void update(Graphics g) {
    paint(g);
  }

  /**
   * Every element in construction order but the hidden ones (selected), into a buffer shown at
   * once. visible false only keeps an element from being dragged: intersections, images and
   * other elements bound to others are drawn all the same.
   */
  public void paint(Graphics screen) {
    Dimension size = getSize();
    if (buffer == null || buffer.getWidth(null) != size.width
        || buffer.getHeight(null) != size.height)
      buffer = createImage(size.width, size.height);
    Graphics g = buffer.getGraphics();
    g.setClip(0, 0, size.width, size.height);
    g.setColor(Color.white);
    g.fillRect(0, 0, size.width, size.height);
    for (int k = 0; k < elements.size(); k++) {
      DrawableObject element = (DrawableObject) elements.elementAt(k);
      if (!element.selected) {
        element.paintFilled(g);
        element.draw(g, true);
      }
    }
    if (hovered.size() == 1)
      ((DrawableObject) hovered.firstElement()).drawLabel(hoverX, hoverY, g, size, null);
    else if (hovered.size() > 1)
      ((DrawableObject) hovered.firstElement()).drawConfusedLabel(hoverX, hoverY, g, size, null, 0);
    for (int k = 0; k < springs.size(); k++)
      ((MobileAnimation) springs.elementAt(k)).draw(g);
    if (pulling != null)
      pulling.draw(g);
    if (errorText != null) {
      g.setColor(Color.red);
      g.drawString(errorText, 4, size.height - 6);
    }
    g.dispose();
    screen.drawImage(buffer, 0, 0, null);
  }

  /** Next line of the figure, without its end of line; null at its end. */
  String readLine() {
    try {
      return reader.readLine();
    } catch (java.io.IOException x) {
      showError(x.toString(), 2, "Read error");
      return null;
    }
  }

  /** A length of the figure file in pixels, less origin. */
  double parseScaled(String text, double origin) {
    return parseNumber(text) * scale - origin;
  }

  double parseNumber(String text) {
    return Double.valueOf(text.trim()).doubleValue();
  }

  /** Report an error to the user; level 2 and above are errors, below warnings. */
  void showError(String message, int level, String title) {
    errorText = title + ": " + message.replace('\n', ' ');
    System.err.println(errorText);
    repaint();
  }

  static double nextRandom() {
    return random.nextDouble();
  }

  /** Add to out every element index reached from start through adjacency. */
  void collectReachable(Integer start, Vector out) {
    Vector pending = new Vector();
    pending.addElement(start);
    while (!pending.isEmpty()) {
      Vector ties = (Vector) adjacency.elementAt(((Integer) pending.remove(0)).intValue());
      for (int k = 0; k < ties.size(); k++) {
        Object next = ties.elementAt(k);
        if (!out.contains(next)) {
          out.addElement(next);
          pending.addElement(next);
        }
      }
    }
  }

  /** Sort a Vector of Integer indices in ascending order, which is a valid update order. */
  void sortIndices(Vector list) {
    Collections.sort(list);
  }

  private static int valueAt(Vector list, int k) {
    return ((Integer) list.elementAt(k)).intValue();
  }

  /** Recompute each listed element, in the order of the list. */
  void refreshDependents(DrawableObject moved, Vector list) {
    for (int k = 0; k < list.size(); k++)
      ((DrawableObject) elements.elementAt(valueAt(list, k))).update();
  }

  /** Drag moved from screen point (x1,y1) to (x2,y2), then recompute the listed elements. */
  void refreshDependents(DrawableObject moved, int x1, int y1, int x2, int y2, Vector list) {
    drag(moved, x1 - offsetX, y1 - offsetY, x2 - offsetX, y2 - offsetY, false);
    refreshDependents(moved, list);
  }

  /**
   * Move an element as the pointer goes from (x1,y1) to (x2,y2), with its own move: a point on
   * an object slides along it, a label keeps where it was grabbed, and with snap the snapped
   * variants run.
   */
  void drag(DrawableObject moved, int x1, int y1, int x2, int y2, boolean snap) {
    if (moved instanceof Point2 && ((Point2) moved).attached)
      ((Point2) moved).parent.projectTo(x2, y2, (Point2) moved);
    else if (moved instanceof MeasureLabel)
      ((MeasureLabel) moved).updatePosition(x1 - (int) ((MeasureLabel) moved).offsetX,
          y1 - (int) ((MeasureLabel) moved).offsetY, x2, y2);
    else if (moved instanceof CoordinateSystem)
      ((CoordinateSystem) moved).moveTo(x1, y1, x2, y2, snap);
    else if (snap && moved instanceof DirectedLine)
      ((DirectedLine) moved).snapTo(x1, y1, x2, y2);
    else if (snap && moved instanceof CircleFigure)
      ((CircleFigure) moved).dragRadius(x1, y1, x2, y2);
    else
      moved.moveTo(x1, y1, x2, y2);
  }

  /** Shown elements and name labels under (x,y), the last built first, points before the rest. */
  Vector elementsAt(int x, int y) {
    Vector found = new Vector();
    int points = 0;
    for (int k = elements.size() - 1; k >= 0; k--) {
      DrawableObject element = (DrawableObject) elements.elementAt(k);
      if (element.selected)
        continue;
      if (element.handle != null && element.handle.isNear(x, y, NEAR))
        found.addElement(element.handle);
      if (element.isNear(x, y, NEAR))
        found.insertElementAt(element, element instanceof Point2 ? points++ : found.size());
    }
    return found;
  }

  public void mousePressed(MouseEvent e) {
    lastX = e.getX() - offsetX;
    lastY = e.getY() - offsetY;
    hovered.removeAllElements();
    if (e.isPopupTrigger() && !macros.isEmpty()) {
      macroMenu.show(this, e.getX(), e.getY());
      return;
    }
    if (picking != null) {
      pick(lastX, lastY);
      return;
    }
    if (lockDrag && !e.isControlDown()) {
      stopSprings();
      return;
    }
    Vector found = elementsAt(lastX, lastY);
    dragged = found.isEmpty() ? null : (DrawableObject) found.firstElement();
    if (dragged != null && (!dragged.movable || !dragged.enabled || !dragged.visible))
      dragged = null;
    if (dragged != null && e.isControlDown())
      pullSpring(dragged);
    else if (dragged != null)
      dragged.dragging = true;
  }

  /**
   * Start pulling a spring from a point on an object, a free circle, a number or a line by a point
   * and a direction; the spring starts on it where the pointer is.
   */
  void pullSpring(DrawableObject mobile) {
    Point2 start = new Point2(lastX, lastY);
    if (mobile instanceof Point2 && ((Point2) mobile).attached)
      start = new Point2(((Point2) mobile).posX, ((Point2) mobile).posY);
    else if (mobile instanceof DirectedLine
        || mobile instanceof CircleFigure && !(mobile instanceof RotationFigure))
      start.attach(mobile, 0);
    else if (mobile instanceof MeasureLabel && elements.contains(mobile))
      start.attached = true;
    else
      return;
    pulling = new MobileAnimation(mobile, start, new Point2(lastX + 1, lastY), null, this);
    dragged = null;
    lockDrag = true;
  }

  /** Release a pulled spring: it runs with the others, after the pull-back of its first frames. */
  void releaseSpring() {
    pulling.computeHeading();
    springs.addElement(pulling);
    pulling = null;
    frameCount = 0;
    if (!animating) {
      animating = true;
      animation = new Thread(this);
      animation.start();
    }
  }

  /** Stop the springs and take their mobiles back. */
  synchronized void stopSprings() {
    animating = false;
    for (int k = 0; k < springs.size(); k++)
      ((MobileAnimation) springs.elementAt(k)).reset();
    springs.removeAllElements();
    frameCount = pendingSpringCount = 0;
    lockDrag = false;
    repaint();
  }

  /** One frame: each spring pulls back for its first frames, then runs. */
  synchronized void advanceSprings() {
    frameCount++;
    for (int k = 0; k < springs.size(); k++) {
      MobileAnimation spring = (MobileAnimation) springs.elementAt(k);
      if (!spring.running && frameCount > MobileAnimation.TIME_SCALE) {
        spring.reset();
        spring.computeVelocity();
      }
      spring.advance(1);
    }
    repaint();
  }

  public void run() {
    while (animating && Thread.currentThread() == animation) {
      advanceSprings();
      try {
        Thread.sleep(40);
      } catch (InterruptedException x) {
        return;
      }
    }
  }

  public void stop() {
    animating = false;
  }

  public void destroy() {
    animating = false;
  }

  public void mouseDragged(MouseEvent e) {
    int x = e.getX() - offsetX, y = e.getY() - offsetY;
    if (pulling != null) {
      pulling.endPoint.posX = x;
      pulling.endPoint.posY = y;
      pulling.offsetX = x - pulling.startPoint.posX;
      pulling.offsetY = y - pulling.startPoint.posY;
      repaint();
    }
    if (dragged == null)
      return;
    drag(dragged, lastX, lastY, x, y, e.isShiftDown());
    lastX = x;
    lastY = y;
    int index = elements.indexOf(dragged);
    if (index >= 0) {
      Vector dependents = new Vector();
      dependents.addElement(new Integer(index));
      collectReachable(new Integer(index), dependents);
      sortIndices(dependents);
      refreshDependents(dragged, dependents);
    }
    repaint();
  }

  public void mouseReleased(MouseEvent e) {
    if (pulling != null)
      releaseSpring();
    if (dragged != null)
      dragged.dragging = false;
    dragged = null;
  }

  public void mouseMoved(MouseEvent e) {
    hoverX = e.getX() - offsetX;
    hoverY = e.getY() - offsetY;
    hovered = elementsAt(hoverX, hoverY);
    repaint();
  }

  public void mouseClicked(MouseEvent e) { }

  public void mouseEntered(MouseEvent e) { }

  public void mouseExited(MouseEvent e) { }
}
