/*
 * Builds geometry elements from records of a construction file and registers them in a CabriJava
 * figure. Nothing here sets kind, argCount, argIndices or the style fields, so they must already
 * hold the current record's values. createByType then turns the record's type code into a
 * DrawableObject, and addToFigure applies the style, appends the object to the figure's parallel
 * lists and links it into the dependency graph. Several builders and helpers pull further lines
 * through figure.readLine, so calls must follow the order of the file. The fields buffer, token,
 * tokenizer, text, argLabels, labelX and labelY are shared scratch state that one step leaves for
 * the next; for example, unescapeText reads buffer and parseTextSpec reads text.
 */
import java.awt.Color;
import java.text.NumberFormat;
import java.util.StringTokenizer;
import java.util.Vector;

// various construction operations

public class ConstructionLoader {

  /**
   * Owning figure: supplies the element lists, the line reader, window geometry, fonts, locale and
   * error reporting that the builders use.
   */
  CabriJava figure;
  /**
   * Record kind string; besides choosing branches in the builders, it is stored in
   * figure.elementKinds and matched against CURVE_NAMES as a substring.
   */
  String kind;
  Color foreground = Color.black;
  Color background = Color.white;
  /**
   * Style runs produced by parseTextSpec; each entry's end marks where the next run begins, with
   * -1 meaning up to the end of the text.
   */
  Vector argLabels = null;
  /**
   * A nonzero fillStyle makes addToFigure apply the background as fill, and fillStyle mod 16 is
   * passed to setDisplayX.
   */
  int fillStyle, thickness;
  /**
   * Count of digits after the decimal separator, set by parseNumber and copied onto value labels.
   */
  int decimals;
  /**
   * Unit text of the record; the value WU means no unit is cut from the number or appended to a
   * value label.
   */
  String unit, text;
  int fontStyle = 0;
  /**
   * Copied to the element's movable flag by addToFigure.
   */
  boolean visible = true;
  /**
   * When set, addToFigure hides the element together with its defining points, and point or
   * intersection builders also hide their parents.
   */
  boolean hidden = false;
  boolean angleAbsolute = false;
  boolean polar = false;
  /**
   * argCount is the number of leading argIndices entries that are Integer element indices; the
   * entries after them are String tokens that each builder reads by position.
   */
  int argCount, mode, reserved;
  /**
   * Per-record bit field: builders take polygon sides from bits 0-6 (and bits 8-14 for a second
   * polygon), axes from the low or second byte, and trace options from bits 14 and 15. addToFigure
   * stores its current value, which some builders reduce first.
   */
  long flags;
  /**
   * Mixed list: element indices as Integer objects first, then raw String tokens such as
   * coordinates, flags and sizes.
   */
  Vector argIndices;
  /**
   * placeLabel adds its screen conversion to the values already held here, so they must contain
   * the label's stored offset before the call.
   */
  double labelX = 0, labelY = 0;
  int maxWidth, maxHeight;
  /**
   * When true, addToFigure attaches a label built by placeLabel from a further line of the file.
   */
  boolean positioned = false;
  /**
   * Inside a macro, legacy false makes several builders treat the record as older and skip reading
   * position or value tokens.
   */
  boolean legacy = true;
  /**
   * Used only in error messages to identify the failing record.
   */
  double elementIndex;
  /**
   * Infix formula text passed to toPostfix for Formula kinds.
   */
  String formula;
  /**
   * Scratch tokenizer, token and current line shared between methods; buffer in particular is
   * filled by one step and consumed by unescapeText, parseTextSpec or parseNumber.
   */
  StringTokenizer tokenizer;
  String token = "", buffer = "";

  final static int ALIGN_START = 0, ALIGN_CENTER = 1,
                   ALIGN_END = 2, ALIGN_TOP = 3, ALIGN_BOTTOM = 4;
  /**
   * SCALE_FACTOR widens stored label widths unless a Mac-format file is opened on Mac OS.
   */
  final static double SCALE_FACTOR = 1.2, HUNDRED = 100.0;
  /**
   * Kinds whose arguments are also recorded in the new element's own adjacency list; membership is
   * a substring test, so Seg, Cir or Axes all qualify.
   */
  final static String CURVE_NAMES = "LineVecSegRayParPerpMidTrPolCirArcInvSymBissPBissAnglePRegPolRegConAxes";

  /**
   * Function names looked up by toPostfix with indexOf; the position of the first match selects a
   * one-letter operator code (sin is found at 0, cos at 3). Inserting or reordering names shifts
   * these positions and breaks the switch in toPostfix.
   */
  final static String FUNCTION_NAMES =
    "sincostansqrsqrtlnlog10absarcsinarccosarctanexprandomraclg10"
    +"minmaxasinacosatanfloorceilingroundsinhshcoshtanhchth"
    +"argshargchargtharcsharccharcsin"
    +"harccoshasinhacosh"
    +"\u221a"   // square root symbol
    +"signearctharctanhatanh";
  /**
   * Unit suffixes tried in order by toPostfix, which stops at the first match, so a longer name
   * must come before its tail: km2 and cm2 are tested before m2 and m, and inch2 before inch.
   */
  final static String[] UNIT_NAMES = {"km2", "mm2", "cm2", "m2", "mm", "cm",
                   "km", "inch2", "feet2", "foot2", "mile2", "inch", "feet",
                   "foot", "miles2", "mile", "m", "\u00B0", "deg", "gr", "rd",
                   "rad"};

  public ConstructionLoader(CabriJava g) {
    figure = g;
  }

  /**
   * Maps a palette code to a color; a code outside 0..40 reports an error and gives black, so 41
   * shows Color code 41 not supported.
   */
  Color colorOf(int colorCode) {
    Color color = Color.black;
    if (colorCode < 0 || colorCode > 40)
      figure.showError("Color code " + colorCode + " not supported",
                      1, "Illegal color");
    else
      color = CabriJava.PALETTE[colorCode];
    return color;
  }

  // parse the list of custom styles used to draw constituents of a label

  private void parseTextSpec(String s) {
    // Reads one style line into argLabels. Each run holds a keyword and a character position, then
    // a font name, then size, color and style, each as a keyword plus a value. The position of run
    // n closes run n-1, and a position at or past text.length() becomes -1, so the field text must
    // already hold the label text.
    Style oldStyle = null;
    tokenizer = new StringTokenizer(s, " :,");
    argLabels = new Vector();
    while (tokenizer.hasMoreTokens()) {
      Style style = new Style();
      token = tokenizer.nextToken();
      // The first read skips the run's keyword; the second read gives the run's start position.
      token = tokenizer.nextToken();		// pos
      if (oldStyle != null) {
        oldStyle.end = Integer.parseInt(token);
        if ((oldStyle.end) >= text.length())
          oldStyle.end = -1;
      }
      // With the delimiter set reduced to a comma, the token begins at the separator left after
      // the position, which substring(1) drops; the font name may then contain spaces.
      style.fontName = tokenizer.nextToken(",");	// font
      style.fontName = style.fontName.substring(1);
      // Font resolution: an exact name in figure.fontList first, else the first list entry
      // containing the name's first word, else a generic family chosen below by substring.
      boolean available = false;
      for(int j = 0; j < figure.fontList.length; j++)
        if(figure.fontList[j].equals(style.fontName))
          available = true;
      if (!available) {
        String font = new StringTokenizer(style.fontName,
                                         " ").nextToken();
        for(int j = 0; j < figure.fontList.length; j++)
          if(figure.fontList[j].indexOf(font) > -1) {
            style.fontName = figure.fontList[j];
            available = true;
            break;
          }
      }
      boolean systemFont = false;
      // Names still not found map to Java logical families by fragments of the name; a name
      // containing System picks a font from figure.osName, and anything else falls back to
      // SansSerif.
      if (!available)			// couldn't find font in figure
        if (style.fontName.indexOf("imes") != -1) style.fontName ="Serif";
        else if (style.fontName.indexOf("ourier") != -1) style.fontName = "Monospaced";
        else if (style.fontName.indexOf("elvetica") != -1) style.fontName = "SansSerif";
        else if (style.fontName.indexOf("System") != -1) {
          // systemFont also forces the size and style defaults below, whatever values the file gives.
          systemFont = true;
          if (figure.osName.indexOf("Mac") > -1)
            style.fontName = "Charcoal"; 
          else if (figure.osName.indexOf("Win") > -1)
            style.fontName = "System"; 
          else style.fontName = "SansSerif";
        }
        else style.fontName = "SansSerif";
      // The delimiter set now includes the double quote, so a quote closing the font name is
      // skipped; each pair of reads discards the keyword and keeps the value.
      token = tokenizer.nextToken(" ,:\"");	// size
      token = tokenizer.nextToken(" ,:\"");
      style.fontSize = Integer.parseInt(token);
      token = tokenizer.nextToken(" ,:\"");	// color
      token = tokenizer.nextToken(" ,:\"");
      // A bad color code is reported by colorOf and yields black rather than aborting the line.
      style.color = colorOf(Integer.parseInt(token));
      token = tokenizer.nextToken(" ,:\"");	// style
      token = tokenizer.nextToken(" ,:\"");
      // Size 0 or a system font forces 12 points, with style 1 on Windows and 0 elsewhere, and the
      // style token just read is ignored. Otherwise a non-numeric style token throws
      // NumberFormatException to the caller.
      if (style.fontSize == 0 || systemFont) {
        style.fontSize = 12;
        if(figure.osName.indexOf("Win") > -1)
          style.fontStyle = 1;
        else style.fontStyle = 0;
      }
      else
        style.fontStyle = Integer.parseInt(token);
      argLabels.addElement(style);
      oldStyle = style;
    }
    // After the loop the tokenizer has no tokens left; it is handed to the figure.
    figure.tokens = tokenizer;
  }

  // create custom label to be attached to element (which serves as parent)

  private void placeLabel(DrawableObject parent, double refX, double refY) {
    try {
      // Builds the text label for a positioned element. Inside a macro, unless the current kind is
      // Val, the label line is the figure's current line; otherwise the next line is read. Any
      // exception, such as a malformed style line, is reported as an illegal text label instead of
      // propagating.
      if (figure.currentMacro != null
         && !figure.currentKind.equals("Val"))
        buffer = figure.currentLine;
      else
        buffer = figure.readLine();		// line containing label
      parseTextSpec(buffer);
      // Disabled parents, and reference points at 1E07 or beyond in either coordinate, get a fixed
      // offset of (5, 1) that replaces the incoming label offset.
      if (!parent.enabled
           || Math.abs(refX) >= 1E07
           || Math.abs(refY) >= 1E07) {
        labelX = 5; labelY = 1;
      }
      else {
        // Converts the stored offset to screen space by subtracting the reference point and window
        // origin and adding half the applet size. Example: labelX 10, refX 50, windowX 0 and width
        // 401 give 10 + 2 - 50 - 0 + 200 = 162.
        labelX += 2 - refX - figure.windowX +
                   (figure.appletSize.width-1)/2;
        labelY += -refY + figure.windowY + (figure.appletSize.height-1)/2;
      }
      // For files in neither Mac nor DOS format, the first style run takes the element's
      // foreground color instead of the color from the style line.
      if (!figure.macFile && !figure.dosFile & argLabels != null)
        ((Style) argLabels.firstElement()).color = foreground; 
      parent.handle = new MeasureLabel(parent, text, argLabels,
                                           labelX, labelY, maxHeight, maxWidth);
      parent.handle.applet = figure;
      // Only enabled parents get the label offset constrained relative to the parent.
      if (parent.enabled)
        parent.handle.constrainOffset(labelX, labelY, parent);
    }
    catch (Exception x) {
      figure.showError("Text label "+elementIndex+
        " not supported form\n (" + x + ")",
        2, "Illegal text label");
    }
  }

  /**
   * This applies the parsed style and then registers the element. elements, adjacency, elementKinds,
   * elementArgs and elementFlags each grow by one entry, so a single index addresses the same
   * element in all five.
   */
  public void addToFigure(DrawableObject element) {
    // add components to plot
    // also update connectivity

    int argIndex, hookPosition;

    // Style is applied before registration: the stroke is always set, the fill only when fillStyle
    // is nonzero, and setDisplayX gets fillStyle mod 16, so 18 gives 2.
    element.setStrokeColor(foreground);
    if (fillStyle != 0)
      element.setFillColor(background);
    element.setLineWidth(thickness);
    element.setDisplayX(fillStyle % 16);
    element.movable = visible;
    // A hidden element is also marked selected, and hideWithPoints hides its defining points, so
    // hiding a segment hides its endpoints too.
    if (hidden) {
      element.selected = true;
      element.visible = false;
      hideWithPoints(element);
    }
    // create label if specified

    if (figure.currentMacro != null && visible
        && figure.macroCursor == figure.macroRepeat
        && !figure.currentMacro.caption.equals("")) {
       // The macro caption becomes the label only for visible elements, only on the last
       // repetition (macroCursor equal to macroRepeat) and only when the caption is not empty.
       element.hasLabel = true;
       element.label = figure.currentMacro.caption;
    }
    element.applet = figure;
    // After this line the new element's index is elements.size()-1; the adjacency entry added next
    // gets the same index, which the loop below relies on.
    figure.elements.addElement(element);
    Vector vertices = new Vector();
    figure.adjacency.addElement(vertices);
    figure.elementKinds.addElement(kind);
    figure.elementArgs.addElement(argIndices);
    figure.elementFlags.addElement(new Long(flags));
    // For a Locus the first argument is skipped, so that argument's tie list gets no link to the
    // new element.
    argIndex = 0;
    if(kind.equals("Locus")) argIndex = 1;
    for(int index = argIndex; index < argCount; index++) {
      // Each argument index must name an element added earlier. Its tie list gains the new
      // element's index, so the dependents of any element can be found from its entry. Example: a
      // segment built from elements 3 and 5 as element 9 appends 9 to the lists at 3 and 5.
      hookPosition = ((Integer) argIndices.elementAt(index)).intValue();
      Vector ties = (Vector) figure.adjacency.elementAt(hookPosition);
      ties.addElement(new Integer(figure.adjacency.size()-1));
      figure.adjacency.setElementAt(ties, hookPosition);
      // Curve kinds also record each argument in their own list, so that entry lists the element's
      // parents as well.
      if (CURVE_NAMES.indexOf(kind) >= 0) {
        vertices.addElement(new Integer(hookPosition));
        figure.adjacency.setElementAt(vertices,
                          figure.adjacency.size()-1);
      }
    }
    // Geometry is updated before the label is placed, so placeLabel reads current coordinates.
    element.update();
    // Label reference point: a point's position, a line's start point or a circle's center; other
    // element types get no label here.
    if (positioned)
      if (element instanceof Point2) {
        if (!kind.equals("PReg")) {
          placeLabel(element, ((Point2) element).posX,
                               ((Point2) element).posY);
        }
        else {
          // Points of a regular polygon are labelled with a zero reference point, and the handle
          // offset is then stored relative to the point's position.
          placeLabel(element, 0, 0);
          ((Point2) element).handle.offsetX =
                 labelX - ((Point2) element).posX;
          ((Point2) element).handle.offsetY =
                 labelY - ((Point2) element).posY;
        }
      }
      else if (element instanceof Line)
        placeLabel(element, ((Line) element).start.posX,
                         ((Line) element).start.posY);
      else if (element instanceof CircleFigure)
        placeLabel(element, ((CircleFigure) element).center.posX,
                  ((CircleFigure) element).center.posY);
  }

  // extract text, which may span several lines, from label spec

  private String unescapeText() {
    // Collects a quoted label text from buffer, which holds the first line of the text, reading
    // more lines until a closing quote is found. A doubled quote stands for a literal quote, and a
    // quote followed by # remains in the text as the pound placeholder. Errors are reported, and
    // whatever text was collected by then is returned.
    String text = "";
    try {
      boolean continuation = true;
      // Every pound sign in the source becomes L first, because the pound sign is reserved for the
      // quote-hash placeholder built below.
      buffer = buffer.replace('\u00a3', 'L');
      while (continuation) {
        while (buffer.indexOf("\"\"") != -1) {
          // replace doubled quotes by a placeholder
          int delimiter = buffer.indexOf("\"\"");
          buffer = buffer.substring(0, delimiter) + "\u0178"
    	           +buffer.substring(delimiter + 2, buffer.length());
        }
        // The last quote on the line ends the text unless # directly follows it; a line holding
        // only a quote ends the text without adding anything.
        int delimiter = buffer.lastIndexOf("\"");
        if (delimiter != -1
              && ((delimiter != 0) || (buffer.length() != 1))
              && ((buffer.length() <= delimiter + 1)
              ||  (!buffer.substring(delimiter + 1,
                    delimiter + 2).equals("#")))) {	// \# doesn't end text
          text += buffer.substring(0, delimiter);
          continuation = false;
        }
        else if (delimiter == 0 && buffer.length() == 1)
          // empty last line
          continuation = false;
        else {
          // With no closing quote on this line, the line is kept with a newline and the next line
          // is read, with the same pound replacement applied.
          text += buffer+"\n";
          buffer = figure.readLine();
          buffer = buffer.replace('\u00a3', 'L'); 
        }
      }
      // replace \# by the placeholder character
      int delimiter = text.indexOf("\"");
      String newText = "";
      // Each quote followed by # is replaced by the pound placeholder; both characters are
      // consumed and the scan resumes after them.
      while (delimiter != -1) {
        if(text.substring(delimiter + 1, delimiter + 2).equals("#"))
          newText += text.substring(0, delimiter) + '\u00a3';
        else newText += text.substring(0, delimiter + 1);
        if (text.length() > delimiter + 1)
          text = text.substring(delimiter + 2);
        else text = "";
        delimiter = text.indexOf("\"");
      }
      text = newText + text;
      text = text.replace('\u0178', '"');		// restore doubled quotes
      // Only the exact template (£, £) with flags equal to 2 is affected, and only when the
      // language code is not en.
      if ((flags == 2) && (text.equals("(\u00a3, \u00a3)"))
            && !figure.langCode.equals("en"))
        // coordinates are separated by a semicolon outside English
        text = text.replace(',', ';');
    }
    catch (Exception x) {
      figure.showError("Text not supported form\n (" + x + ")",
        2, "Illegal element");
    }
    return text;
  }

  /**
   * Binding strength used by toPostfix: function codes (letters) 6, power 4, multiplication and
   * division 3, plus, minus and the negation marker _ 2, and everything else, including ( and the
   * comma, 0. Equal strengths pop each other, so a^b^c is grouped as (a^b)^c.
   */
  private int precedence(char op) {
     	int value = 0;
    	if (Character.isLetter(op))			// function
      	    value = 6;
        else if (op == '+' || op == '-' || op == '_')
      	    value = 2;
        else if (op == '*' || op == '/' || op == '\u00f7')
      	    value = 3;
	else if (op == '^') value = 4;
	return value;
  }

  /**
   * Converts an infix formula to postfix and writes it back into temp, which is cleared and
   * refilled. The result holds Doubles, each followed by a unit String (empty if none), the
   * operand objects that replace variables, and Character operator codes. The local stack is the
   * output queue and outputs is the operator stack.
   */
  private Vector toPostfix(String formula, Vector temp) {

    // specialized infix to postfix translator

    int position = 0;
    Vector stack = new Vector();
    Vector outputs = new Vector();
    // Copy of the incoming operands, needed because temp is cleared before variables are
    // substituted.
    Vector newTemp = new Vector();

    for (int index = 0; index < temp.size(); index++) {
        newTemp.addElement(temp.elementAt(index));
    }
    // Operators, parentheses and commas come back as separate tokens, so 2e-3 arrives as 2e, - and
    // 3 and is rejoined below.
    StringTokenizer tokenizer = new StringTokenizer(formula,
                                            "+-*/\u00f7^(),", true);
    String token;
    // result is 1 while an operand is expected (at the start, after an operator, a comma or an
    // opening parenthesis) and 0 after an operand; a + or - read while it is 1 is unary.
    int result = 1;
    double value;
    int indention = 0;
    // correspondence marks which of the 26 lowercase letters occur, and is later turned into their
    // order among the used letters.
    int[] correspondence = new int[26];

    for (int index = 0; index < 26; index++)
      correspondence[index] = -1;
    while (tokenizer.hasMoreTokens()) {
      token = tokenizer.nextToken();
      StringBuffer tempText = new StringBuffer(token);
      char token0 = tempText.charAt(0);
      char lastChar = tempText.charAt(tempText.length()-1);
      int unitFound = -1;
      // A number or pi token ending in a letter, a 2 or a degree sign may carry a unit; the first
      // UNIT_NAMES entry found after position 0 is cut off and remembered. Example: 5cm fails km2,
      // mm2, cm2, m2 and mm, then matches cm at 1, leaving 5 with unit cm.
      if ((Character.isDigit(token0) || (token0 == '\u03c0')
          || (token0 == '\u220f') || token.indexOf("pi") == 0)
          && token.length() > 1 && (Character.isLetter(lastChar)
          || lastChar == '2' || lastChar == '\u00B0'))
        for(int unit=0; unit < UNIT_NAMES.length; unit++) {
          unitFound = token.indexOf(UNIT_NAMES[unit]);
          if(unitFound > 0) {
            token = token.substring(0, unitFound);
            unitFound = unit;
            break;
          }
        }
      // A token containing e or E that is not found in FUNCTION_NAMES is read as scientific
      // notation; this test keeps names such as exp out of this branch.
      if ((Character.isDigit(token0) || token.length() > 1)
          && (token.indexOf("e") > -1 || token.indexOf("E") > -1)
          && FUNCTION_NAMES.indexOf(token.toLowerCase()) == -1) {
        // number in scientific notation
        result = 0;
        // A mantissa ending in e lost its signed exponent to the tokenizer, so the next two tokens
        // are appended: 2e, - and 3 become 2e-3.
        if (tempText.charAt(tempText.length()-1) == 'e'
            || tempText.charAt(tempText.length()-1) == 'E') {
          tempText.append(tokenizer.nextToken());
          tempText.append(tokenizer.nextToken());
          token = tempText.toString();
        }
	    value = new Double(token).doubleValue();
        if (indention != 0) value *= indention;
	indention = 0;
        // Each number is pushed followed by its unit entry, so the postfix list holds numbers as
        // value-and-unit pairs.
        stack.addElement(new Double(value));
        if(unitFound >= 0) stack.addElement(UNIT_NAMES[unitFound]);
        else stack.addElement("");
      }
      else if (Character.isDigit(token0) || token.equals("\u03c0")
            || token.equals("\u220f") || token.equals("PI")
            || token.equals("pi")) {
	result = 0;
        // Digit tokens are parsed as doubles; the pi forms push Math.PI.
        if (Character.isDigit(token0))
          value = new Double(token).doubleValue();
        else value = Math.PI;
        if (indention != 0) value *= indention;
	indention = 0;
        stack.addElement(new Double(value));
        if(unitFound >= 0) stack.addElement(UNIT_NAMES[unitFound]);
        else stack.addElement("");
      }
      else if ((!Character.isDigit(token0) && token.length() > 1)
          || token.equals("\u03c0") || token.equals("\u221a")) {	// function
        // Multi-character names map to a one-letter operator code through their position in
        // FUNCTION_NAMES; Log is treated as ln first.
        result = 0;
        if(token.equals("Log")) token = "ln";
	String code = token.toLowerCase();
	// indexOf returns the first occurrence, so a name that also appears earlier inside another
	// name is looked up at that earlier position. Positions without a case keep the token's first
	// character as the code. Example: Sin lowercases to sin, is found at 0 and gets code S.
	int where = FUNCTION_NAMES.indexOf(code);
	// A name not found in FUNCTION_NAMES is printed and dropped, so the formula loses that
	// function.
	if (where >= 0) {
	  switch (where) {
	    case 0:
	      token0 = 'S';
	      break;
	    case 3:
	      token0 = 'C';
	      break;
	    case 6:
	      token0 = 'T';
	      break;
            case 9:
              token0 = 'Q';
              break;
	    case 12:
	    case 53:
	    case 162:
	      token0 = 'R';
	      break;
            case 16:
              token0 = 'N';
              break;
	    case 18:
	    case 56:
	      token0 = 'L';
	      break;
	    case 23:
	      token0 = 'A';
	      break;
	    case 26:
	    case 66:
	      token0 = 'I';
	      break;
	    case 32:
	    case 70:
	      token0 = 'O';
	      break;
	    case 38:
	    case 74:
	      token0 = 'G';
	      break;
            case 44:
              token0 = 'E';
              break;
	    case 47:
	      token0 = 'D';
	      break;
	    case 90:
	      token0 = 'J';
	      break;
	    case 60:
	      token0 = 'X';
	      break;
	    case 63:
	      token0 = 'M';
	      break;
	    case 78:
	      token0 = 'F';
	      break;
	    case 83:
	      token0 = 'B';
	      break;
	    case 95:
	    case 99:
	      token0 = 'H';
	      break;
	    case 101:
	    case 109:
	      token0 = 'K';
	      break;
	    case 105:
	    case 111:
	      token0 = 'P';
	      break;
	    case 113:
	    case 128:
	    case 152:
	    case 138:
	      token0 = 'U';
	      break;
	    case 118:
	    case 133:
	    case 145:
	    case 157:
	      token0 = 'V';
	      break;
	    case 180:
	    case 173:
	    case 168:
	    case 123:
	      token0 = 'W';
	      break;
            case 163:
              token0 = 'Z';
              break;
	    default:
	      break;
	  }
	  if (indention == -1) {
	    outputs.addElement(new Character('_'));
	  }
	  indention = 0;
	  outputs.addElement(new Character(token0));
        }
        else 
          System.out.println("Illegal function in formula : "+code);
      }
      else if (Character.isLowerCase(token0)) {     // new variable
    	result = 0;
        // Letters a to z give indices 0 to 25 (getNumericValue yields 10 to 35, minus 10); the
        // index is pushed as an Integer and replaced by its operand at the end.
        int index = Character.getNumericValue(token0) - Character.getNumericValue('a');
    	if (indention == -1) {
      	    outputs.addElement(new Character('_'));
    	}
    	indention = 0;
    	correspondence[index] = 1;
    	stack.addElement(new Integer(index));
      }
      else if (token0 == '(') {
	// An opening parenthesis waits on the operator stack and makes the next + or - unary.
	result = 1;
	if (indention == -1) {
	  outputs.addElement(new Character('_'));
	}
	indention = 0;
	outputs.addElement(new Character('('));
      }
      else if (token0 == ')') {
	result = 0;
	indention = 0;
	// At a closing parenthesis, operators above the matching ( move to the output, commas are
	// dropped but remembered, and the ( itself is removed.
	position = outputs.size() - 1;
	boolean arg = false;
	while (!(outputs.elementAt(position) instanceof Character)
               || ((Character) outputs.elementAt(position)).charValue() != '(') {
          if (((Character) outputs.elementAt(position)).charValue() == ',')
            arg = true;
          else
            stack.addElement(outputs.elementAt(position));
          outputs.removeElementAt(position);
          position -= 1;
	}
        outputs.removeElementAt(position);
        // If a comma appeared inside the parentheses of D (the code for random, found at index
        // 47), the code becomes Y, so the postfix tells the call with a comma from the one
        // without.
        if (position > 0 && ((Character) outputs.elementAt(position-1)).charValue() == 'D'
            && arg) outputs.setElementAt(new Character('Y'), position-1);
      }
      else if ((token0 != '+' && token0 != '-') || result == 0) {
	// regular operator
	result = 1;
	// For a binary operator or a comma, pending operators of equal or higher strength move to the
	// output first. A comma has strength 0, so it flushes everything down to the enclosing ( and
	// then waits there until ) removes it.
	position = outputs.size() - 1;
	int precedence = precedence(token0);
	while (position >= 0
         && (outputs.elementAt(position) instanceof Character)
             && ((Character) outputs.elementAt(position)).charValue() != '('
       && precedence(((Character) outputs.elementAt(position)).charValue()) >= precedence) {
	  stack.addElement(outputs.elementAt(position));
	  outputs.removeElementAt(position);
	  position -= 1;
	}
	outputs.addElement(new Character(token0));
      }
      else {						// minus flag
	// A unary minus becomes the negation marker _ on the operator stack; a unary plus is dropped.
	if (token0 == '-')
	    outputs.addElement(new Character('_'));
      }
    }

    // update index list

    int next = 0;
    // Used letters are numbered in alphabetical order: if only a and c occur, they get 0 and 1, so
    // c*a with operands [X, Y] takes X for a and Y for c.
    for(int i = 0; i < 26; i++)
      if (correspondence[i] > -1)
        correspondence[i] = next++;

    // add operators if any

    for (int index = outputs.size() - 1; index >= 0; index--)
      stack.addElement(outputs.elementAt(index));
    // Remaining operators are appended from the top of the stack down. Example: a+b*2 leaves
    // output [0, 1, 2.0, ""] and stack [+, *]; appending * then + completes the postfix, and the
    // indices become the first and second operands.
    temp.removeAllElements();
    for (int index = 0; index < stack.size(); index++) {
      if (stack.elementAt(index) instanceof Integer)
        stack.setElementAt(newTemp.elementAt(correspondence[((Integer) stack.elementAt(index)).intValue()]), index);
      temp.addElement(stack.elementAt(index));
    }
    return temp;
  }

  /**
   * Turns the number text in buffer into a double after normalizing separators and sets decimals
   * to the number of digits after the separator. For Formula kinds it instead adds the number or
   * its postfix form to ancestors and returns NaN. Any exception is printed and the value reached
   * so far, NaN if parsing failed, is returned.
   */
  private double parseNumber(Vector ancestors, String numberText) {
    String text = "";
    double value = Double.NaN;
    try {
      // For non-formula kinds with a real unit, everything from the unit text onward is cut off,
      // so 3,5 cm with unit cm becomes 3,5 followed by a space.
      if (!kind.equals("Formula") && !unit.equals("WU")) {
        int unitPos = buffer.indexOf(unit);
        if (unitPos > -1) buffer = buffer.substring(0, unitPos);
      }
      // For files in neither Mac nor DOS format, all spaces go, and decimals counts the characters
      // after the last comma, or after the last period if there is no comma.
      if (figure.macFile || figure.dosFile 
          || kind.equals("Formula")) {
      }
      else {
        while (buffer.lastIndexOf(" ") != -1)
          buffer = buffer.substring(0, buffer.lastIndexOf(" "))
              + buffer.substring(buffer.lastIndexOf(" ")+1,
                                 buffer.length());
        int position = buffer.lastIndexOf(",");
	if (position == -1)
	  position = buffer.lastIndexOf(".");
	if (position > -1)
          decimals = buffer.length()-position-1;
	else decimals = 0;
      }
      boolean noDecimal = true;
      if (kind.equals("Formula")) {
      }
      else {
        if (buffer.endsWith(" "))
          buffer = buffer.substring(0, buffer.length()-1);
        // A period, when present, sets decimals again from its own position, overriding the
        // comma-based count.
        if (buffer.lastIndexOf(".") != -1)
          decimals = buffer.length()-buffer.lastIndexOf(".")-1;
        // Both separators are then removed, so the digits form an integer string and decimals
        // alone says where the point belongs; leading zeros are stripped down to one character.
        // Example: 3,14 gives decimals 2 and 314.
        while (buffer.lastIndexOf(".") != -1) {
          noDecimal = false;
          buffer = buffer.substring(0, buffer.lastIndexOf("."))
              + buffer.substring(buffer.lastIndexOf(".")+1,
                                 buffer.length());
        }
        while (buffer.lastIndexOf(",") != -1) {
          noDecimal = false;
          buffer = buffer.substring(0, buffer.lastIndexOf(","))
              + buffer.substring(buffer.lastIndexOf(",")+1,
                                 buffer.length());
        }
        while (buffer.length() > 1 && buffer.substring(0, 1).equals("0"))
          buffer = buffer.substring(1);
      }
      // Ordinary and non-breaking spaces are removed in every case, formulas included.
      while (buffer.lastIndexOf(" ") != -1)
        buffer = buffer.substring(0, buffer.lastIndexOf(" "))
              + buffer.substring(buffer.lastIndexOf(" ")+1, buffer.length());
      while (buffer.lastIndexOf("\u00a0") != -1)
        buffer = buffer.substring(0, buffer.lastIndexOf("\u00a0"))
              + buffer.substring(buffer.lastIndexOf("\u00a0")+1, buffer.length());
      if (kind.equals("Formula")) {

        // rewrite 10^ exponents in scientific notation

        text = buffer;
        StringBuffer temporary = new StringBuffer(buffer);
        // Each 10^ followed by a digit, or by a sign and a digit, becomes 1e in text, so 2*10^-3
        // turns into 2*1e-3 and later parses as scientific notation. Other 10^ occurrences are
        // rewritten only in buffer, which still lets the loop end.
        while (buffer.lastIndexOf("10^") != -1) {
	  boolean changed = false;
	  char ch1 = ' ';
	  int position = buffer.lastIndexOf("10^");
          char ch0 = temporary.charAt(position+3);
          if((ch0 == '+') || (ch0 == '-')) changed = true;
          if (changed) ch1 = temporary.charAt(position+4);
          if (!Character.isDigit(ch0)
             && !(changed && Character.isDigit(ch1))) {
            buffer = buffer.substring(0, position)+"1e" 
                      +buffer.substring(position+3,
                             buffer.length());
          }
	  else {
	    text = text.substring(0, position)+"1e" 
                   +text.substring(position+3, text.length()); 
            buffer = text;
          }
        }
        // A formula that is a plain number is added as a single Double; anything else is converted
        // by toPostfix into ancestors.
        try {
          double numberValue = new Double(text).doubleValue();
          ancestors.addElement(new Double(numberValue));
        }
        catch (NumberFormatException x) {
          toPostfix(text, ancestors);
        }
      }
      else {
        // The decimal point is put back decimals places from the right, padding with zeros when
        // needed: 314 with 2 gives 3.14, and 5 with 2 becomes 005 and then 0.05.
        if (decimals > 0 && !noDecimal) {
          while (buffer.length() <= decimals)
            buffer = "0"+buffer;
          // inserting decimal point
          buffer = buffer.substring(0,
                         buffer.length()-decimals)+"."
                         +buffer.substring(buffer.length()-decimals);
        }
        value = new Double(buffer).doubleValue();
        NumberFormat format = NumberFormat.getNumberInstance(figure.locale);
        format.setMaximumFractionDigits(decimals);
        format.setMinimumFractionDigits(decimals);
        String temp = format.format(value)+" ";
        int unitIndex = -1;
        for(int index=0; index < UNIT_NAMES.length; index++)
          if (unit.indexOf(UNIT_NAMES[index]) >= 0) {
            unitIndex = index;
            break;
          }
      }
      if (!unit.equals("WU")) { 
        text += unit;
      }
    }
    catch (Exception x) {
      System.out.println("Number parsing error :  "+x+" "+buffer);
    }
    return value;
  }

  /**
   * Hides the element and the points that define it: the endpoints of lines, the center of circles
   * (and the pivot of a RotationFigure), every polygon vertex, the three points of an arc and the
   * five points of a conic. The type checks run in order, so an element matching an earlier branch
   * does not reach a later one.
   */
  private void hideWithPoints(DrawableObject element) {
    element.selected = true;
    element.visible = false;
    if (element instanceof Line) {
      ((Line) element).start.visible = false;
      ((Line) element).end.visible = false;
    }
    else if (element instanceof CircleFigure) {
      ((CircleFigure) element).center.visible = false;
      if (element instanceof RotationFigure)
        ((RotationFigure) element).pivot.visible =
           false;
    }
    else if (element instanceof HullPolygon) {
      for (int index = 0; index < ((HullPolygon) element).points.length;
											 index++)
        ((HullPolygon) element).points[index].visible = false;
    }
    else if (element instanceof Arc) {
      ((Arc) element).first.visible = false;
      ((Arc) element).second.visible = false;
      ((Arc) element).third.visible = false;
    }
    else if (element instanceof Conic)
      for (int index = 0; index < 5; index++)
        ((Conic) element).conicPoints[index].visible = false;
  }

  /**
   * Dispatches on the record's numeric type code; codes that share a builder are told apart inside
   * it by kind. An unknown code, or any exception thrown while building, is reported through
   * figure.showError and the method then returns null.
   */
  public DrawableObject createByType(int typeCode) {

    // create element and report on success/failure

    DrawableObject temp = null;
    try {
      switch (typeCode) {
        case 0 :
        case 2 :
          temp = createPoint();
          break;
        case 5 :
        case 9 :
        case 12 :
        case 15 :
          temp = createLinear();
          break;
        case 18 :
          temp = createTriangle();
          break;
        case 20 :
          temp = createAngleBisector();
          break;
        case 24 :
          temp = createPerpendicularLine();
          break;
        case 28 :
          temp = createIntersection();
          break;
        case 31 :
          temp = createCircle();
          break;
        case 34 :
          temp = createArc();
          break;
        case 37 :
          temp = createPolygon();
          break;
        case 40 :
          temp = createParallelLine();
          break;
        case 43 :
          temp = createMidPoint();
          break;
        case 46 :
          temp = createPerpendicularBisector();
          break;
        case 51 :
        case 54 :
          temp = createReflection();
          break;
        case 58 :
          temp = createInverse();
          break;
        case 61 :
          temp = createTranslatedPoint();
          break;
        case 65 :
          temp = createLabel();
          break;
        case 69 :
        case 72 :
        case 76 :
        case 80 :
        case 83 :
        case 89 :
        case 90 :
        case 125 :
          temp = createValueLabel();
          break;
        case 94 :
          temp = createMeasureTransfer();
          break;
        case 100 :
          temp = createRotation();
          break;
        case 103 :
          temp = createDilation();
          break;
        case 106 :
          temp = createAxes();
          break;
        case 110 :
          temp = createAngleMeasure();
          break;
        case 115 :
          temp = createDerivedPoint();
          break;
        case 119 :
          temp = createRegularPolygon();
          break;
        case 132 :
          temp = createTrace();
          break;
        case 137 :
          temp = createConic();
          break;
        case 140 :
          temp = createGrid();
          break;
        case 144 :
          temp = createPropertyCheck(ConstraintPair.KIND_PERPENDICULAR);
          break;
        case 149 :
          temp = createPropertyCheck(ConstraintPair.KIND_PARALLEL);
          break;
        case 153 :
          temp = createPropertyCheck(ConstraintPair.KIND_ON_CURVE);
          break;
        case 158 :
          temp = createPropertyCheck(ConstraintPair.KIND_EQUIDISTANT);
          break;
        case 163 :
          temp = createPropertyCheck(ConstraintPair.KIND_COLLINEAR);
          break;
        case 167 :
          temp = createMultiLineText();
          break;
        default :
          figure.showError(CabriJava.messages.getString("unsupported")+"  :\n"+
		    kind, 2, CabriJava.messages.getString("notyet"));
          break;
	  }
    }
    catch (Exception x) {
      figure.showError(kind+" "+elementIndex+" not supported form\n (" + x + ")",
        2, "Illegal "+kind);
    }

    return temp;
  }

  // handling specific elements and measures

  private DrawableObject createPoint() {
    // Builds a free point, or, with one argument, a point on that element. In a macro, unless the
    // current kind is Val, the position is random; otherwise the next two String tokens give the
    // coordinates.
    Point2 point = null;
    int argIndex = 0;
    int argValue = 0;
    double absolute = 0; 

    if (argCount == 1) {
      argIndex = 0;
      argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    }
    if (figure.currentMacro != null && !figure.currentKind.equals("Val")) {
      // Eleven values are drawn and only the last one is used.
      double random = CabriJava.nextRandom();
      for(int j = 0; j < 10; j++)
        random = CabriJava.nextRandom();
      point = new Point2(0.0, 0.0);
      DrawableObject parent = (DrawableObject) figure.elements.elementAt(argValue);
      if ((parent instanceof CircleFigure) || parent instanceof RotationFigure
            || (parent instanceof Arc) || parent instanceof Segment
            || (parent instanceof Locus)
            || ((parent instanceof Line)
            && !(parent instanceof DirectedLine))) {
        if (parent instanceof Locus) {
          // pick a sample whose next point is close enough
          int sample = (int) (random*(((Locus) parent).filledCount-1));
          double x1, y1, x2, y2, length = 100000;
          // length starts at 100000 so the loop runs at least once; it repeats until the sample's
          // successor has an x value of at most 65535 and lies within 100 of the sample, whose x
          // is taken modulo 65536.
          while (((Locus) parent).xs[sample+1] > 65535 || length > 100) { 
            random = CabriJava.nextRandom();
            sample = (int) (random*(((Locus) parent).filledCount-1));
            x1 = ((Locus) parent).xs[sample]%65536;
            y1 = ((Locus) parent).ys[sample];
            x2 = ((Locus) parent).xs[sample+1];
            y2 = ((Locus) parent).ys[sample+1]; 
            length = Math.sqrt((x1-x2)*(x1-x2)+(y1-y2)*(y1-y2));
          }
          // The sample index goes into the integer part, shifted left by 10, and the random
          // fraction is kept: sample 7 and random 0.3 give 7168.3.
          random = (sample << 10)+random;
        }
        point.setValue(random);
      }
      else if (parent instanceof DirectedLine) {
        absolute = ((Line) parent).start.distanceTo(((Line) parent).end.posX,
                             ((Line) parent).end.posY);
        // On a directed line the parameter is the random fraction times the line's length divided
        // by 10, so a length of 200 and random 0.5 give 10.
        point.setValue(random*absolute/10);
      }
      else if (parent instanceof GridPointsLayer) {
        // A grid layer gets the projection of a random point in a 640 by 480 box starting at the
        // figure offset, with separate random values for x and y.
        absolute = figure.offsetX+random*640;
        for(int j = 0; j < 10; j++)
          random = CabriJava.nextRandom();
        parent.projectTo(absolute,
                                  figure.offsetY+random*480, point);
      }
      parent.placeAlong(point);
    }
    else {
      token = ((String) argIndices.elementAt(argIndex++));
      // File coordinates are converted by parseScaled against the window origin and centered on
      // the applet; y is negated, so a larger file y gives a smaller screen y.
      absolute = figure.parseScaled(token, figure.windowX)
                               +(figure.appletSize.width-1)/2;
      token = ((String) argIndices.elementAt(argIndex++));
      double y = -figure.parseScaled(token, figure.windowY)
                             +(figure.appletSize.height-1)/2;
      point = new Point2(absolute, y);
    }
    // Attachment happens after creation in both branches; a hidden point on an object also hides
    // that object and its points.
    if (argCount == 1) {
      point.attach((DrawableObject) figure.elements.elementAt(argValue), flags);
      if (hidden)
        hideWithPoints((DrawableObject) figure.elements.elementAt(argValue));
    }
    return point;
  }

  private DrawableObject createDerivedPoint() {
    // Builds a point from one point, or from two when argCount is 2, passing flags to the
    // constructor.
    Point2 result = null;
    Point2 point = null;
    int argIndex = 0;
    int argValue;
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    point = (Point2) figure.elements.elementAt(argValue);
    if (argCount == 2) {
      argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
      Point2 source = (Point2) figure.elements.elementAt(argValue);
      result = new Point2(point, source, flags);
    }
    else result = new Point2(point, flags);
    return result;
  }

  private DrawableObject createAxes() {
    // The origin is the first argument. With more than three argIndices entries, four String
    // tokens give the two axis vectors, with y negated; otherwise two more element indices name
    // the axis points.
    Point2 point = null;
    int argIndex = 0;
    int argValue;
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    point = (Point2) figure.elements.elementAt(argValue);
    double[] vertexX = new double[2], vertexY = new double[2];
    CoordinateSystem axes;
    if (argIndices.size() > 3) {
      token = ((String) argIndices.elementAt(argIndex++));
      vertexX[0] = figure.parseScaled(token, 0);
      token = ((String) argIndices.elementAt(argIndex++));
      vertexY[0] = -figure.parseScaled(token, 0);
      token = ((String) argIndices.elementAt(argIndex++));
      vertexX[1] = figure.parseScaled(token, 0);
      token = ((String) argIndices.elementAt(argIndex++));
      vertexY[1] = -figure.parseScaled(token, 0);
      axes = new CoordinateSystem(point, vertexX, vertexY);
    }
    else {
      argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
      Point2 xPoint = (Point2) figure.elements.elementAt(argValue);
      argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
      Point2 yPoint = (Point2) figure.elements.elementAt(argValue);
      axes = new CoordinateSystem(point, xPoint, yPoint);
    }
    axes.locale = figure.locale;
    return axes;
  }

  private DrawableObject createAngleMeasure() {
    int argIndex = 0;
    int argValue;

    // older is true only inside a macro when legacy is false; in that case no screen flag or
    // proportion token is read.
    boolean older = (figure.currentMacro != null && !legacy);
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    Point2 center = (Point2) figure.elements.elementAt(argValue);
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    Point2 start = (Point2) figure.elements.elementAt(argValue);
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    Point2 end = (Point2) figure.elements.elementAt(argValue);
    AngleMeasure angle;
    if (!older) {
      token = ((String) argIndices.elementAt(argIndex++));
      int argIsScreen = Integer.parseInt(token);
      token = ((String) argIndices.elementAt(argIndex++));
      double proportion = figure.parseNumber(token);
      // Screen flag 1 keeps the order center, start, end; any other value swaps the first and
      // third points.
      if (argIsScreen == 1)
        angle = new AngleMeasure(center, start, end, proportion);
      else angle = new AngleMeasure(end, start, center, proportion);
    }
    else angle = new AngleMeasure(center, start, end);
    return angle;
  }

  private DrawableObject createLabel() {
    // Builds a free text label. The arguments are elements embedded in the text, followed by
    // String tokens: referencePos, orientation, a skipped token, A for absolute angle, a P flag,
    // another skipped token, x and y, a skipped token, then width and height. Two more lines
    // follow in the file: the quoted text and the style line.
    int argIndex = 0;
    int argValue;
    Vector components = null;
    int referencePos = 0, orientation = 0;
    double unitScaledWidth = 0, unitScaledHeight = 0, oldScale = 0; 

    if (argCount > 0) {
      components = new Vector();
      for(int j = 0; j < argCount; j++) {
        argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
        DrawableObject parent = (DrawableObject) figure.elements.elementAt(argValue);
        components.addElement(parent);
        if (parent instanceof MeasureLabel)
          ((MeasureLabel) parent).embedded = true;
      }
    }
    token = ((String) argIndices.elementAt(argIndex++));
    referencePos = Integer.parseInt(token);
    token = ((String) argIndices.elementAt(argIndex++));
    orientation = Integer.parseInt(token);
    argIndex++;

    token = ((String) argIndices.elementAt(argIndex++));
    if (token.equals("A"))
      angleAbsolute = true;
    else angleAbsolute = false;
    token = ((String) argIndices.elementAt(argIndex++));

    if (token.equals("P"))
      polar = true;
    argIndex++;

    token = ((String) argIndices.elementAt(argIndex++));
    double middleX = figure.parseScaled(token, figure.windowX);
    // Each axis scale divides referencePos (or minus orientation for y) by the raw coordinate.
    // When automatic rescaling is off and the mean of the two scales differs from figure.scale by
    // more than 0.01, the figure is flagged for rescaling and the old scale is stored.
    double scaleX = referencePos / figure.parseNumber(token);
    token = ((String) argIndices.elementAt(argIndex++));
    double middleY = -figure.parseScaled(token, figure.windowY);
    double scaleY = -orientation / figure.parseNumber(token);
    double centerX = middleX +(figure.appletSize.width-1)/2;
    double centerY = middleY +(figure.appletSize.height-1)/2;
    if (!figure.autoRescale) {
      oldScale = (scaleX + scaleY)/2;
      if (Math.abs(oldScale - figure.scale) > 0.01) {
        figure.rescaleFigure = true;
        figure.oldScale = oldScale;
      }
    }
    argIndex++;
    token = ((String) argIndices.elementAt(argIndex++));
    unitScaledWidth = Math.round(figure.parseScaled(token, 0));
    // Widths are multiplied by SCALE_FACTOR unless a Mac-format file runs on Mac OS, so 100
    // becomes 120.
    if (!figure.macFile || figure.osName.indexOf("Mac") <= -1)
      unitScaledWidth *= SCALE_FACTOR;
    token = ((String) argIndices.elementAt(argIndex++));
    // The height is rounded and negated, like the y coordinates.
    unitScaledHeight = -Math.round(figure.parseScaled(token, 0));
    buffer = figure.readLine();		// label declaration
    // The first character of the declaration line is dropped before unescapeText, which reads
    // buffer and may consume further lines.
    buffer = buffer.substring(1);
    text = unescapeText();
    buffer = figure.readLine();		// parse style 
    parseTextSpec(buffer);
    MeasureLabel temp = new MeasureLabel(text, argLabels, centerX, centerY,
                            (int) unitScaledHeight, (int) unitScaledWidth);
    temp.components = components;
    temp.attached = angleAbsolute;
    temp.followParent = polar;
    // The first embedded MeasureLabel is looked for; if none exists the index runs past the end,
    // and the resulting exception makes createByType report the record.
    if (components != null) {
      argIndex = 0;
      while (!(components.elementAt(argIndex) instanceof MeasureLabel))
        argIndex++;
      MeasureLabel text = (MeasureLabel) components.elementAt(argIndex);
      // A dynamic measure (evalMode 2) gets this label as its parent; mode 3 marks it as a number
      // and copies the embedded label's font style, and files in neither Mac nor DOS format invert
      // attached.
      if (text.evalMode == 2) {
        text.parent = temp;
        if (mode == 3) {
          temp.labelKey = "number";
          if (argLabels != null)
            ((Style) argLabels.firstElement()).fontStyle = ((Style) 
                                     text.segments.firstElement()).fontStyle;
       }
        if (!figure.macFile && !figure.dosFile)
          temp.attached = !temp.attached;
      }
    }
    temp.selectionColor = foreground; 
    return temp;
  }

  private DrawableObject createValueLabel() {
    // Builds a measurement, value or formula label whose components are all argCount arguments.
    // Unless the record is older, the tokens are an integer position, the stored value, the A and
    // P flags and a skipped token; any further tokens make the label static, with its own position
    // and size.
    int argIndex = 0;
    int argValue;
    Vector components = null;
    MeasureLabel parent = null;
    double unitScaledWidth = 0, unitScaledHeight = 0;
    boolean dynamic = true;
    boolean older = (figure.currentMacro != null && !legacy);
    double labelX = 0, labelY = 0, value = 0;

    components = new Vector();
    for(int j = 0; j < argCount; j++) {
      argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
      components.addElement((DrawableObject) figure.elements.elementAt(argValue));
    }
    if (!older) {
      token = ((String) argIndices.elementAt(argIndex++));
      // The integer position is shifted by the window origin and half the applet size; unlike the
      // scaled coordinates elsewhere, its y is not negated.
      labelX = Integer.parseInt(token) +
        (1-figure.windowX+(figure.appletSize.width-1)/2);
      token = ((String) argIndices.elementAt(argIndex++));
      labelY = Integer.parseInt(token) +
           (figure.windowY+(figure.appletSize.height-1)/2);
      token = ((String) argIndices.elementAt(argIndex++));
      try { 
        value = new Double(token).doubleValue();
        // Lengths (kind Lgth or a unit ending in m) are divided by unitScale and areas (kind Area
        // or a unit ending in 2) by its square, so with unitScale 2 an area of 8 becomes 2. The
        // length test runs first; km2 does not end in m and reaches the area case.
        if (kind.equals("Lgth") || unit.endsWith("m"))
          value /= CabriJava.unitScale;
        else if (kind.equals("Area") || unit.endsWith("2"))
          value /= CabriJava.unitScale*CabriJava.unitScale;
      }
      catch (NumberFormatException t) {
        value = Double.NaN;
      }
      token = ((String) argIndices.elementAt(argIndex++));
      if (token.equals("A"))
        angleAbsolute = true;
      else angleAbsolute = false;
      token = ((String) argIndices.elementAt(argIndex++));
      if (token.equals("P"))
        polar = true;
      argIndex++;
      // Extra tokens mean a static label: x and y are scaled like other coordinates, a token is
      // skipped, then width and height follow. Its number comes from the next line through
      // parseNumber, except for a formula inside a macro, which is converted to postfix instead.
      if (argIndex < argIndices.size()) {
        dynamic = false;
        token = ((String) argIndices.elementAt(argIndex++));
        labelX = figure.parseScaled(token, figure.windowX)+
                                      (figure.appletSize.width-1)/2;
        token = ((String) argIndices.elementAt(argIndex++));
        labelY = -figure.parseScaled(token, figure.windowY)+
                                      (figure.appletSize.height-1)/2;
        argIndex++;
        token = ((String) argIndices.elementAt(argIndex++));
        unitScaledWidth = Math.round(figure.parseScaled(token, 0));
        if (!figure.macFile || figure.osName.indexOf("Mac") <= -1)
          unitScaledWidth *= SCALE_FACTOR;
        token = ((String) argIndices.elementAt(argIndex++));
        unitScaledHeight = -Math.round(figure.parseScaled(token, 0));
        if (figure.currentMacro != null && kind.equals("Formula"))
          components = toPostfix(formula, components);
        else {
          buffer = figure.readLine();
          value = parseNumber(components, text);
        }
      }
      // The style line follows in both the static and the dynamic case.
      buffer = figure.readLine();
      parseTextSpec(buffer);
    }
    else if (kind.equals("Formula"))
      // recalculate post-fix expression
      components = toPostfix(formula, components);
    // Static labels evaluate in mode 1 with the parsed number; dynamic ones evaluate in mode 2
    // from their components and flags. Older dynamic labels get default units: cm for lengths, cm2
    // for areas and deg for angle values.
    if (!dynamic) {
      parent = new MeasureLabel(text, argLabels, labelX, labelY,
                               (int) unitScaledHeight, (int) unitScaledWidth);
      parent.evalMode = 1;
      parent.labelKey = "number";
      parent.kind = kind;
    }
    else {
      parent = new MeasureLabel(kind, components, flags, argLabels, labelX, labelY);
      parent.evalMode = 2;  
      if (older) {
        if (kind.equals("Lgth"))
          parent.unit = "cm";
        else if (kind.equals("Area"))
          parent.unit = "cm2";
        else if (kind.equals("AngVal"))
          parent.unit = "deg";
      }
    }
    parent.components = components;
    if (argLabels != null)
      parent.strokeColor = ((Style) argLabels.firstElement()).color;
    parent.decimals = decimals;
    if (!older && !unit.equals("WU"))
      parent.unit = unit;
    if (!older)
      parent.value = value;
    else parent.value = 0;
    // Formula kinds, including older labels whose kind is Formula, switch to mode 3, overriding
    // the mode set above.
    if (kind.equals("Formula") || (older && (parent.kind.equals("Formula"))))
        parent.evalMode = 3;
    parent.locale = figure.locale;
    parent.attached = angleAbsolute;
    parent.followParent = polar;
    // As in createLabel, files in neither Mac nor DOS format invert attached.
    if (!figure.macFile && !figure.dosFile)
      parent.attached = !parent.attached;
    parent.selectionColor = foreground; 
    return parent;
  }
 
  private DrawableObject createReflection() {
    // Builds a Link from the first point to a point, a line, a polygon side or an axis.
    int argIndex = 0;
    int argValue;
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    Point2 point = (Point2) figure.elements.elementAt(argValue);
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    Link image;
    if ((DrawableObject) figure.elements.elementAt(argValue) instanceof Point2)
      image = new Link(point, (Point2) figure.elements.elementAt(argValue));
    else if ((DrawableObject) figure.elements.elementAt(argValue) instanceof Line)
      // constant locus of lines
      image = new Link(point, (Line) figure.elements.elementAt(argValue));
    else if ((DrawableObject) figure.elements.elementAt(argValue) instanceof HullPolygon) {
        HullPolygon polygon = (HullPolygon) figure.elements.elementAt(argValue);
        // Flags above 255 are reduced by 255, then bits 0-6 modulo the vertex count pick the side:
        // 260 becomes 5, which gives side 1 on a four-point polygon.
        if (flags > 255) flags -= 255;
	int side = (int) ((flags % 255) & 127) % polygon.points.length;
        image = new Link(point, polygon, side);
    }
    else {
        CoordinateSystem axes = (CoordinateSystem) figure.elements.elementAt(argValue);
        // The axis index is flags mod 255 minus 1, so 1 gives 0 and 2 gives 1.
        image = new Link(point, axes, (int) (flags % 255 - 1));
    }
    return image;
  }

  private DrawableObject createInverse() {
    int argIndex = 0;
    int argValue;
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    Point2 point = (Point2) figure.elements.elementAt(argValue);
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    DrawableObject parent = (DrawableObject) figure.elements.elementAt(argValue);
    // Only a circle or an arc as the second argument yields a SeekPoint; for any other type the
    // method returns null.
    SeekPoint inverse = null;
    if (parent instanceof CircleFigure)
      inverse = new SeekPoint(point, (CircleFigure) parent);
    else if (parent instanceof Arc)
      inverse = new SeekPoint(point, (Arc) parent);
    return inverse;
  }

  private DrawableObject createMeasureTransfer() {
    int argIndex = 0;
    int argValue;
    // The second argument is a point for circle parents and a measure label for every other
    // parent. A circle also takes a measure label as its third argument, and axes take the axis
    // index from flags.
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    DrawableObject parent = (DrawableObject) figure.elements.elementAt(argValue);
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    DerivedPoint derived;
    if (parent instanceof CircleFigure)
      derived = new DerivedPoint((CircleFigure) parent,
           (Point2) figure.elements.elementAt(argValue),
           (MeasureLabel) figure.elements.elementAt(((Integer)
           argIndices.elementAt(argIndex++)).intValue()));
    else if (parent instanceof CoordinateSystem) {
      CoordinateSystem axes = (CoordinateSystem) parent;
      derived = new DerivedPoint(axes, (int) (flags % 255 - 1),
           (MeasureLabel) figure.elements.elementAt(argValue));
    }
    else {
      if(parent instanceof Point2) {
        double angle = 0;
        // Outside a macro, or for Val, two String tokens give a direction and the angle is the
        // negated atan2 of the second over the first: 1 and 1 give -π/4. In a macro the angle
        // stays 0.
        if (figure.currentMacro == null ||
                figure.currentKind.equals("Val")) {
          token = ((String) argIndices.elementAt(argIndex++));
          double width = figure.parseNumber(token);
          token = ((String) argIndices.elementAt(argIndex++));
          angle = -Math.atan2(figure.parseNumber(token), width);
        }
        derived = new DerivedPoint((Point2) parent,
           (MeasureLabel) figure.elements.elementAt(argValue),
           angle);
      }
      else derived = new DerivedPoint(parent,
           (MeasureLabel) figure.elements.elementAt(argValue));
    }
    return derived;
  }

  private DrawableObject createRotation() {
    // Passes the first two arguments as points and the third as a measure label to AnglePoint.
    int argIndex = 0;
    int argValue;
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    Point2 point2 = (Point2) figure.elements.elementAt(argValue);
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    DrawableObject parent1 = (DrawableObject) figure.elements.elementAt(argValue);
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    return new AnglePoint(point2, (Point2) parent1, (MeasureLabel) figure.elements.elementAt(argValue));
  }

  private DrawableObject createDilation() {
    // Passes the first two arguments as points and the third as a measure label to CircleArc.
    int argIndex = 0;
    int argValue;
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    Point2 point2 = (Point2) figure.elements.elementAt(argValue);
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    DrawableObject parent = (DrawableObject) figure.elements.elementAt(argValue);
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    return new CircleArc(point2, (Point2) parent, (MeasureLabel) figure.elements.elementAt(argValue));
  }

  private DrawableObject createIntersection() {
    // Chooses an intersection class from the pair of argument types. Bits 0-6 of flags give the
    // side of a polygon first argument, and bits 8-14 the side of a polygon second argument. When
    // argCount is 3, the third argument is a reference point passed to the constructor.
    Point2 result = null;
    int argIndex = 0;
    int argValue;
    int reference = (int) flags & 127;
    boolean older = (figure.currentMacro != null && !legacy);
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    DrawableObject parent = (DrawableObject) figure.elements.elementAt(argValue);
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    DrawableObject parent2 = (DrawableObject) figure.elements.elementAt(argValue);
    if (hidden) {
      hideWithPoints(parent);
      hideWithPoints(parent2);
    }
    // selector keeps the low 15 bits. A coordinate system is replaced by one of its axes: for the
    // first argument the low byte (less 256 when above 255), for the second the next byte, each
    // taken mod 3 minus 1, so 1 gives axes[0] and 2 gives axes[1].
    long selector = flags % 32768;
    if (parent instanceof CoordinateSystem) {
      if (selector > 255) selector -= 256;
      parent = ((CoordinateSystem) parent).axes[(int) selector % 3 - 1];
    }
    if (parent2 instanceof CoordinateSystem)
	parent2 = ((CoordinateSystem)
              parent2).axes[(int) (selector >> 8) % 3 - 1];
    // The first argument's type is tested in the order conic, polygon, circle, arc; any other
    // first argument is treated as a line, and the second argument's type then decides.
    if (parent instanceof Conic) {
      if (parent2 instanceof Conic)
        result = new IntersectionPoint2((Conic) parent,
               (Conic) parent2, flags);
      else if (parent2 instanceof HullPolygon) {
        int integer = ((int) flags >> 8 & 127) % 
                         ((HullPolygon) parent2).points.length;
        result = new IntersectionArc((Conic) parent,
               (HullPolygon) parent2, integer, flags);
      }
      else if (parent2 instanceof CircleFigure)
        result = new CircleConicIntersection((Conic) parent,
               (CircleFigure) parent2, flags);
      else if (parent2 instanceof Arc)
        result = new RopeSegment((Conic) parent,
                 (Arc) parent2, flags);
      else if (argCount == 3) {
        argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
        Point2 reference2 = (Point2) figure.elements.elementAt(argValue);
        result = new IntersectionArc((Conic) parent,
               (Line) parent2, flags, reference2);
      }
      else result = new IntersectionArc((Conic) parent,
                 (Line) parent2, flags);
    }
    else if (parent instanceof HullPolygon) {
      int integer = reference % ((HullPolygon) parent).points.length;
      if (parent2 instanceof Conic)
        result = new IntersectionArc((Conic) parent2,
               (HullPolygon) parent, integer, flags);
      else if (parent2 instanceof HullPolygon) {
        int integer2 = ((int) flags >> 8 & 127) %
                      ((HullPolygon) parent2).points.length;
        result = new SideIntersection((HullPolygon) parent,
               (HullPolygon) parent2, integer, integer2);
      }
      else if (parent2 instanceof CircleFigure)
        result = new IntersectionPoint((CircleFigure) parent2,
               (HullPolygon) parent, integer, flags, older);
      else if (parent2 instanceof Arc)
        result = new ParametricOperation((Arc) parent2, flags,
               (HullPolygon) parent, integer, older);
      else result = new Intersection((Line) parent2,
               (HullPolygon) parent, integer);
    }
    else if (parent instanceof CircleFigure) {
      if (parent2 instanceof Conic)
        result = new CircleConicIntersection((Conic) parent2,
               (CircleFigure) parent, flags);
      else if (parent2 instanceof CircleFigure) {
        if (argCount == 3) {
          argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
          Point2 reference2 = (Point2) figure.elements.elementAt(argValue);
            result = new Rope((CircleFigure) parent,
                     (CircleFigure) parent2, flags, reference2);
        }
        else result = new Rope((CircleFigure) parent,
                     (CircleFigure) parent2, flags);
      }
      else if (parent2 instanceof Arc) {
        if (argCount == 3) {
          argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
          Point2 reference2 = (Point2) figure.elements.elementAt(argValue);
          // flags^1 toggles bit 0 because here LocusPoint receives the arc and circle in the
          // opposite order from the file; the arc-first branch below passes flags unchanged.
          result = new LocusPoint((Arc) parent2,
                   (CircleFigure) parent, flags^1, reference2, older);
        }
        else result = new LocusPoint((Arc) parent2,
                   (CircleFigure) parent, flags^1, older);
      }
      else result = new IntersectionPoint((Line) parent2,
                   (CircleFigure) parent, flags, older);
    }
    else if (parent instanceof Arc) {
      if (parent2 instanceof Conic) {
          result = new RopeSegment((Conic) parent2,
                   (Arc) parent, flags);
      }
      else if (parent2 instanceof CircleFigure) {
        if (argCount == 3) {
          argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
          Point2 reference2 = (Point2) figure.elements.elementAt(argValue);
          result = new LocusPoint((Arc) parent, (CircleFigure)
                          parent2, flags, reference2, older);
        }
       else result = new LocusPoint((Arc) parent, (CircleFigure)
                          parent2, flags, older);
      }
      else if (parent2 instanceof Arc) {
        if (argCount == 3) {
          argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
          Point2 reference2 = (Point2) figure.elements.elementAt(argValue);
          result = new PathSegment((Arc) parent, (Arc) parent2,
                  flags, reference2, older);
        }
        else result = new PathSegment((Arc) parent, (Arc) parent2,
                               flags, older);
      }
      else result = new ParametricOperation((Line) parent2,
                               (Arc) parent, flags, older);
    }
    else if (parent2 instanceof Conic) {
      if (argCount == 3) {
        argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
        Point2 reference2 = (Point2) figure.elements.elementAt(argValue);
        result = new IntersectionArc((Conic) parent2, (Line) parent,
                flags, reference2);
      }
      else result = new IntersectionArc((Conic) parent2, (Line) parent,
                                      flags);
    }
    else if (parent2 instanceof CircleFigure) {
      if (argCount == 3) {
        argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
        Point2 reference2 = (Point2) figure.elements.elementAt(argValue);
        result = new IntersectionPoint((Line) parent, (CircleFigure) parent2,
               flags, reference2, older);
      }
      else result = new IntersectionPoint((Line) parent, (CircleFigure) parent2,
                                      flags, older);
    }
    else if (parent2 instanceof Arc) {
      if (argCount == 3) {
        argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
        Point2 reference2 = (Point2) figure.elements.elementAt(argValue);
        result = new ParametricOperation((Line) parent, (Arc) parent2, flags,
                         reference2, older);
      }
      else result = new ParametricOperation((Line) parent, (Arc) parent2,
                                      flags, older);
    }
    else if (parent2 instanceof HullPolygon) {
      // With a line first and a polygon second, flags above 255 are shifted right by 8 so the side
      // comes from the second byte: 0x0302 gives 3 before the modulo.
      if (flags > 255) flags >>= 8;
      int integer = (int) (flags & (long) 127) % 
           ((HullPolygon) parent2).points.length;
      result = new Intersection((Line) parent,
               (HullPolygon) parent2, integer);
    }
    else result = new Intersection((Line) parent, (Line) parent2);

    return result;
  }

  private DrawableObject createMidPoint() {
    // Midpoint of two points, of a polygon side picked by bits 0-6 of flags modulo the vertex
    // count, or of a segment.
    MidPoint result = null;
    int argIndex = 0;
    int argValue;
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    if (argCount == 2) {
      Point2 first = (Point2) figure.elements.elementAt(argValue);
      argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
      Point2 second = (Point2) figure.elements.elementAt(argValue);
      result = new MidPoint(first, second);
    }
    else if ((DrawableObject) figure.elements.elementAt(argValue) instanceof HullPolygon) {
      HullPolygon polygon = (HullPolygon) figure.elements.elementAt(argValue);
      int side = (int) (flags & (long) 127) % polygon.points.length;
      result = new MidPoint(polygon, side);
    }
    else {
      Segment segment = (Segment) figure.elements.elementAt(argValue);
      result = new MidPoint(segment);
    }
    return result;
  }

  private DrawableObject createLinear() {
    // Serves the line, segment, vector and ray codes, chosen by kind; any kind other than Line,
    // Seg and Vec gives a Ray. With a single point the direction comes from two String tokens with
    // y negated, or in a macro from a random r: (100r, 100) for a line and (r, 1) for a ray.
    Line result = null;
    Point2 point = null;
    int argIndex = 0;
    int argValue;
    double directionX = 0, directionY = 0;
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    point = (Point2) figure.elements.elementAt(argValue);
    if (argCount == 2) {
      argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
      Point2 point2 = (Point2) figure.elements.elementAt(argValue);
      if (kind.equals("Line"))
        result = new Line(point, point2);
      else if (kind.equals("Seg"))
        result = new Segment(point, point2);
      else if (kind.equals("Vec"))
        result = new VectorSegment(point, point2);
      else result = new Ray(point, point2);
    }
    else {
      DirectedLine line = null;
      DrawableRay ray = null;
      if (figure.currentMacro != null && !figure.currentKind.equals("Val")) {
        double random = CabriJava.nextRandom();
        for(int j = 0; j < 10; j++)
          random = CabriJava.nextRandom();
        if (kind.equals("Line"))
          line = new DirectedLine(point, 100*random, 100.0);
        else ray = new DrawableRay(point, random, 1.0);
      }
      else {
        token = ((String) argIndices.elementAt(argIndex++));
        directionX = figure.parseScaled(token, 0);
        token = ((String) argIndices.elementAt(argIndex++));
        directionY = -figure.parseScaled(token, 0);
        if (kind.equals("Line"))
          line = new DirectedLine(point, directionX, directionY);
        else ray = new DrawableRay(point, directionX, directionY);
      }
      if (kind.equals("Line"))
        result = line;
      else result = ray;
    }
    return result;
  }

  private DrawableObject createAngleBisector() {
    // TrianglePose gets the second argument first, followed by the first and then the third.
    int argIndex = 0;
    int argValue;
    Point2[] points = new Point2[3];
    for(int i = 0; i < 3; i++) {
      argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
      points[i] = (Point2) figure.elements.elementAt(argValue);
    }
    return new TrianglePose(points[1], points[0], points[2]);
  }

  private DrawableObject createPerpendicularBisector() {
    // With one argument, the target is a polygon side, chosen as in createReflection, or a
    // segment; with two arguments it is the bisector of two points.
    DrawableObject bisector = null;
    int argIndex = 0;
    int argValue;
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    if (argCount == 1) {
      if ((DrawableObject) figure.elements.elementAt(argValue) instanceof HullPolygon) {
        HullPolygon polygon = (HullPolygon) figure.elements.elementAt(argValue);
        if (flags > 255) flags -= 255;
	int side = (int) ((flags % 255) & 127) % polygon.points.length;
        bisector = new PerpendicularBisector(polygon, side);
      }
      else {
        Segment segment = (Segment) figure.elements.elementAt(argValue);
        bisector = new PerpendicularBisector(segment);
      }
    }
    else {
      Point2 point = (Point2) figure.elements.elementAt(argValue);
      argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
      Point2 point2 = (Point2) figure.elements.elementAt(argValue);
      bisector = new PerpendicularBisector(point,
                               point2);
    }
    return bisector;
  }

  private DrawableObject createPerpendicularLine() {
    // The line passes through the first argument and is built against a line, a polygon or an
    // axis. For a polygon, flags above 255 drop by 255; bit 7 set passes -1, otherwise bits 0-6
    // modulo the vertex count give the index, so 130 gives -1 and 2 gives 2 on a five-point
    // polygon.
    int argIndex = 0;
    int argValue;
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    Point2 point = (Point2) figure.elements.elementAt(argValue);
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    ArcThrough perpendicular;
    if ((DrawableObject) figure.elements.elementAt(argValue) instanceof HullPolygon) {
      if (flags > 255) flags -= 255;
      HullPolygon polygon = (HullPolygon) figure.elements.elementAt(argValue);
      if (((int) (flags % 255) & 128) != 0)
        perpendicular = new ArcThrough(point, polygon, -1);
      else {
        int vertex = ((int) (flags % 255) & 127) % polygon.points.length;
        perpendicular = new ArcThrough(point, polygon, vertex);
      }
    }
    else if ((DrawableObject) figure.elements.elementAt(argValue) instanceof CoordinateSystem) {
        CoordinateSystem axes = (CoordinateSystem) figure.elements.elementAt(argValue);
        perpendicular = new ArcThrough(point, axes, (int) (flags % 255 - 1));
    }
    else {
        Line line = (Line) figure.elements.elementAt(argValue);
        perpendicular = new ArcThrough(point, line);
    }
    return perpendicular;
  }

  private DrawableObject createParallelLine() {
    // Same argument and flag rules as createPerpendicularLine, building a Translation instead.
    int argIndex = 0;
    int argValue;
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    Point2 point = (Point2) figure.elements.elementAt(argValue);
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    Translation parallel;
    if ((DrawableObject) figure.elements.elementAt(argValue) instanceof HullPolygon) {
      if (flags > 255) flags -= 255;
      HullPolygon polygon = (HullPolygon) figure.elements.elementAt(argValue);
      if (((int) (flags % 255) & 128) != 0)
        parallel = new Translation(point, polygon, -1);
      else {
        int vertex = ((int) (flags % 255) & 127) % polygon.points.length;
        parallel = new Translation(point, polygon, vertex);
      }
    }
    else if ((DrawableObject) figure.elements.elementAt(argValue) instanceof CoordinateSystem) {
        CoordinateSystem axes = (CoordinateSystem) figure.elements.elementAt(argValue);
        parallel = new Translation(point, axes, (int) (flags % 255 - 1));
    }
    else {
        Line line = (Line) figure.elements.elementAt(argValue);
        parallel = new Translation(point, line);
    }
    return parallel;
  }

  private DrawableObject createTriangle() {
    // Takes exactly three point arguments in order.
    int argIndex = 0;
    int argValue;
    Point2[] points = new Point2[3];
    for(int j = 0; j < 3; j++) {
      argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
      points[j] = (Point2) figure.elements.elementAt(argValue);
    }
    return new Triangle(points);
  }

  private DrawableObject createPolygon() {
    int argIndex = 0;
    int argValue;
    // A slot whose element is null stays null in the boundary array.
    Point2[] boundary = new Point2[argCount];
    for(int j = 0; j < argCount; j++) {
      argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
      if ((Point2) figure.elements.elementAt(argValue) != null)
        boundary[j] = (Point2) figure.elements.elementAt(argValue);
    }
    return new HullPolygon(boundary);
  }

  private DrawableObject createRegularPolygon() {
    int argIndex = 0;
    int argValue;
    Point2 center = null;
    // If the second vertex has a base point, that point becomes the center.
    Point2[] vertices = new Point2[argCount];
    for(int j = 0; j < argCount; j++) {
      argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
      if (j == 1 && ((Point2) figure.elements.elementAt(argValue)).base != null)
        center = ((Point2) figure.elements.elementAt(argValue)).base;
      vertices[j] = (Point2) figure.elements.elementAt(argValue);
    }
    if (center == null) {
      // look for an existing point at the centroid
      double x = 0, y = 0;
      // Centroid of the vertices, e.g. (0,0), (2,0) and (1,3) give (1,1); the first point in the
      // figure within 1e-6 of it in both coordinates becomes the center, otherwise the center
      // stays null.
      for (int j = 0; j < argCount; j++) {
        x += vertices[j].posX;
        y += vertices[j].posY;
      }
      x /= argCount;
      y /= argCount;
      for (int j = 0; j < figure.elements.size(); j++) {
        DrawableObject temp = (DrawableObject) figure.elements.elementAt(j);
        if ((temp instanceof Point2) && (Math.abs(x-((Point2) temp).posX) < 0.000001)
            && (Math.abs(y-((Point2) temp).posY) < 0.000001)) {
          center = (Point2) temp;
          break;
        }
      }
    }
    return new RegularPolygon(vertices, center);
  }

  private DrawableObject createCircle() {
    Object result;
    int argIndex = 0;
    int argValue;
    double radius = 0;
    // With one argument, a circle about that point, with the radius from a token or, inside a
    // macro, a random radius below 100 returned directly. With two arguments, a RotationFigure
    // through both points, hidden when the second point is attached.
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    if (argCount == 1)
      if (figure.currentMacro != null && !figure.currentKind.equals("Val")) {
        double random = CabriJava.nextRandom();
        for(int j = 0; j < 10; j++)
          random = CabriJava.nextRandom();
        return new CircleFigure((Point2) figure.elements.elementAt(argValue), 100*random);
      }
      else {
        token = ((String) argIndices.elementAt(argIndex++));
        radius = figure.parseScaled(token, 0);
        result = new CircleFigure((Point2) figure.elements.elementAt(argValue), radius);
      }
    else {
      Point2 point = (Point2) figure.elements.elementAt(argValue);
      argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
      Point2 pivot = (Point2) figure.elements.elementAt(argValue);
      result = new RotationFigure(point, pivot);
      if (pivot.attached)
        ((RotationFigure) result).visible = false;
    }
    return (DrawableObject) result;
  }

  private DrawableObject createArc() {
    int argIndex = 0;
    int argValue;
    // An arc through three points, passed in argument order.
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    Point2 start = (Point2) figure.elements.elementAt(argValue);
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    Point2 end = (Point2) figure.elements.elementAt(argValue);
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    return new Arc(start, end, (Point2) figure.elements.elementAt(argValue));
  }

  private DrawableObject createTranslatedPoint() {
    Point2 point = null;
    int argIndex = 0;
    int argValue;
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    point = (Point2) figure.elements.elementAt(argValue);
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    // The second argument must be a Segment; any other type throws, and createByType reports the
    // record.
    Segment vector = (Segment) figure.elements.elementAt(argValue);
    return new TranslatedPoint(point, vector);
  }

  private DrawableObject createTrace() {
    int argIndex = 0;
    int argValue;
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    Point2 point = (Point2) figure.elements.elementAt(argValue);
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    DrawableObject parent = (DrawableObject) figure.elements.elementAt(argValue);
    // options are stored in bits 15 and 14 of the flags
    boolean bit15 = flags >> 15 == 1;
    // bit15 compares the whole shifted value with 1, so it holds only for flags from 32768 to
    // 65535; bit14 tests parity. Example: 49152 shifts to 1 and 3, so both are true.
    boolean bit14 = (flags >> 14) % 2 == 1;
    Locus trace;
    // Circle and line parents get half of mode by integer division, so 5 becomes 2.
    if (!(parent instanceof CircleFigure) && !(parent instanceof Line))
      trace = new Locus(point, parent, mode, bit15, bit14, figure);
    else trace = new Locus(point, parent, mode / 2, bit15, bit14, figure);
    return trace;
  }

  private DrawableObject createConic() {
    int argIndex = 0;
    int argValue;
    // Five point arguments, passed in order.
    Point2[] points = new Point2[5];
    for(int j = 0; j < 5; j++) {
      argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
      points[j] = (Point2) figure.elements.elementAt(argValue);
    }
    return new Conic(points[0], points[1], points[2], points[3], points[4]);
  }

  private DrawableObject createGrid() {
    int argIndex = 0;
    int argValue;
    // Turns on the grid of the axes argument and wraps those axes in a GridPointsLayer.
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    CoordinateSystem axes = (CoordinateSystem) figure.elements.elementAt(argValue);
    axes.gridVisible = true;
    return new GridPointsLayer(axes);
  }

  private DrawableObject createPropertyCheck(int kind) {
    // Builds a ConstraintPair with two text labels read from the file. Collinear and equidistant
    // checks take three point arguments; the other checks take two elements.
    MeasureLabel[] twinLabels = new MeasureLabel[2];
    int argIndex = 0;
    int argValue;
    double unitScaledWidth = 0, unitScaledHeight = 0;
    int argValue0 = 0;
    double labelX = 0, labelY = 0;
    argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    int argValue2 = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    if (kind == ConstraintPair.KIND_COLLINEAR || kind == ConstraintPair.KIND_EQUIDISTANT)
      argValue0 = ((Integer) argIndices.elementAt(argIndex++)).intValue();
    // Each of the two labels uses three lines: a position line whose first two tokens are skipped,
    // followed by x, y, a skipped token, width and height; a quoted text line; and a style line.
    for (int j = 0; j < 2; j++) {
      Vector styleVector = new Vector();
      buffer = figure.readLine();		// label position
      tokenizer = new StringTokenizer(buffer, " :,");
      while (tokenizer.hasMoreTokens()) {
        token = tokenizer.nextToken();
        styleVector.addElement(token);
      }
      int tokenCount = 2;			// fixed header size
      token = ((String) styleVector.elementAt(tokenCount++));
      labelX = figure.parseScaled(token, figure.windowX)+
                                      (figure.appletSize.width-1)/2;
      token = ((String) styleVector.elementAt(tokenCount++));
      labelY = -figure.parseScaled(token, figure.windowY)+
                                      (figure.appletSize.height-1)/2;
      tokenCount++;
      token = ((String) styleVector.elementAt(tokenCount++));
      unitScaledWidth = Math.round(figure.parseScaled(token, 0));
      if (!figure.macFile || figure.osName.indexOf("Mac") <= -1)
         unitScaledWidth *= SCALE_FACTOR;
      token = ((String) styleVector.elementAt(tokenCount++));
      unitScaledHeight = -Math.round(figure.parseScaled(token, 0));
      buffer = figure.readLine();		// label declaration
      buffer = buffer.substring(1);
      text = unescapeText();
      buffer = figure.readLine();		// parse style
      parseTextSpec(buffer);
      twinLabels[j] = new MeasureLabel(text, argLabels,
          labelX, labelY, (int) unitScaledHeight, (int) unitScaledWidth);
      twinLabels[j].components = null;
      twinLabels[j].attached = false;
      twinLabels[j].followParent = false;
      twinLabels[j].labelKey = "text";	
      twinLabels[j].selectionColor = foreground; 
      twinLabels[j].applet = figure;
    }
    DrawableObject result;
    // An on-curve check pairs a point with any element. Perpendicular and parallel checks resolve
    // axes and polygon sides from flags: bits 0-6 or the low byte for the first target, bits 8-14
    // or the next byte for the second.
    if (kind != ConstraintPair.KIND_COLLINEAR
          && kind != ConstraintPair.KIND_EQUIDISTANT)
      
      if (kind == ConstraintPair.KIND_ON_CURVE) {
        Point2 xTarget = (Point2) figure.elements.elementAt(argValue);
        DrawableObject yTarget = (DrawableObject) figure.elements.elementAt(argValue2);
        result = new ConstraintPair(ConstraintPair.KIND_ON_CURVE,twinLabels,xTarget,yTarget);
      }
      else {
        DrawableObject xTarget = (DrawableObject) figure.elements.elementAt(argValue);
        DrawableObject yTarget = (DrawableObject) figure.elements.elementAt(argValue2);
        int argIndex0, argIndex2;
        if (xTarget instanceof CoordinateSystem && yTarget instanceof CoordinateSystem) {
          argIndex0 = (int) flags % 3 - 1;
          argIndex2 = (int) (flags >> 8) % 3 - 1;
          result = new ConstraintPair(kind, twinLabels,
                   ((CoordinateSystem) xTarget).axes[argIndex0],
                   ((CoordinateSystem) yTarget).axes[argIndex2]);
        }
        else if (!(xTarget instanceof CoordinateSystem)
                 && !(yTarget instanceof CoordinateSystem)) {
          if (xTarget instanceof HullPolygon && yTarget instanceof HullPolygon)
            result = new ConstraintPair(kind, twinLabels, (HullPolygon) xTarget,
              ((int) flags & 127) % ((HullPolygon) xTarget).points.length,
              (HullPolygon) yTarget,
              ((int) flags >> 8 & 127) % ((HullPolygon) yTarget).points.length);
          else if (xTarget instanceof HullPolygon || yTarget instanceof HullPolygon) {
            if (xTarget instanceof HullPolygon)
              result = new ConstraintPair(kind, twinLabels, (HullPolygon) xTarget,
                  ((int) flags & 127) % ((HullPolygon) xTarget).points.length,
                  (Line) yTarget);
            else result = new ConstraintPair(kind, twinLabels, (HullPolygon) yTarget,
                  ((int) flags >> 8 & 127) % ((HullPolygon) yTarget).points.length,
                  (Line) xTarget);
          }
          else result = new ConstraintPair(kind, twinLabels, (Line) xTarget,
                                                           (Line) yTarget);
        }
        else if (xTarget instanceof CoordinateSystem) {
          argIndex0 = (int) flags % 3 - 1;
          if (yTarget instanceof HullPolygon)
            result = new ConstraintPair(kind, twinLabels, (HullPolygon) yTarget,
                ((int) flags >> 8 & 127) % ((HullPolygon) yTarget).points.length,
                ((CoordinateSystem) xTarget).axes[argIndex0]);
          else result = new ConstraintPair(kind, twinLabels,
               (Line) yTarget, ((CoordinateSystem) xTarget).axes[argIndex0]);
        }
        else {
          argIndex2 = (int) (flags >> 8) % 3 - 1;
          if (xTarget instanceof HullPolygon)
            result = new ConstraintPair(kind, twinLabels, (HullPolygon) xTarget,
                ((int) flags & 127) % ((HullPolygon) xTarget).points.length,
                ((CoordinateSystem) yTarget).axes[argIndex2]);
          else result = new ConstraintPair(kind, twinLabels,
               (Line) xTarget, ((CoordinateSystem) yTarget).axes[argIndex2]);
        }
      }
      else {
        // Collinear and equidistant checks pass the first two arguments as a pair and the third
        // separately.
        Point2 xTarget = (Point2) figure.elements.elementAt(argValue),
                        xTarget2 = (Point2) figure.elements.elementAt(argValue2); 
        Point2 yTarget = (Point2) figure.elements.elementAt(argValue0);
        result = new ConstraintPair(kind, twinLabels,
                 xTarget, xTarget2, yTarget);
      }
    return result;
  }    

  private DrawableObject createMultiLineText() {
    // Builds a table. Arguments that are MeasureLabels in eval mode 0 contribute their result text
    // up to the first pound sign; a label whose text has no pound sign throws, and createByType
    // reports the record.
    int argIndex = 0;
    int argValue;
    Vector components = null;
    double unitScaledWidth = 0, unitScaledHeight = 0;
    components = new Vector();
    if (argCount > 0) {
      for(int j = 0; j < argCount; j++) {
        argValue = ((Integer) argIndices.elementAt(argIndex++)).intValue();
        DrawableObject object = (DrawableObject) figure.elements.elementAt(argValue);
        if (object instanceof MeasureLabel
                 && ((MeasureLabel) object).evalMode == 0) {
          String aText = ((MeasureLabel) object).resultText;
          components.addElement(aText.substring(0, aText.indexOf("\u00a3")));
        }
      }
    }
    token = ((String) argIndices.elementAt(argIndex++));
    double labelX = figure.parseScaled(token, figure.windowX);
    token = ((String) argIndices.elementAt(argIndex++));
    double labelY = -figure.parseScaled(token, figure.windowY);
    double centerX = labelX +(figure.appletSize.width-1)/2;
    double centerY = labelY +(figure.appletSize.height-1)/2;
    argIndex++;
    token = ((String) argIndices.elementAt(argIndex++));
    unitScaledWidth = Math.round(figure.parseScaled(token, 0));
    if (!figure.macFile || figure.osName.indexOf("Mac") <= -1)
       unitScaledWidth *= SCALE_FACTOR;
    token = ((String) argIndices.elementAt(argIndex++));
    unitScaledHeight = -Math.round(figure.parseScaled(token, 0));

    // table rows follow until the style line

    buffer = figure.readLine();
    text = "";
    // Rows follow until an empty line or a line starting with p; the whitespace-separated cells of
    // each row are joined with tabs and each row ends with a newline, so 1  2 3 becomes 1\t2\t3\n.
    while(buffer.length() > 0 && buffer.charAt(0) != 'p') {
      tokenizer = new StringTokenizer(buffer, " \t");
      while(tokenizer.hasMoreTokens()) {
        token = tokenizer.nextToken();
        text += token+"\t";
      }
      text = text.substring(0, text.length()-1)+"\n";
      buffer = figure.readLine();
    }
    // If the rows ended at an empty line, the style line is the next one.
    if(buffer.length() == 0) buffer = figure.readLine();
    // The final newline is trimmed.
    if(!text.equals("")) text = text.substring(0,text.length()-1);
    parseTextSpec(buffer);
    // One more line after the style line is consumed before the table is built.
    buffer = figure.readLine();
    return new TableFigure(components, text, argLabels,
                                centerX, centerY, 
                            (int) unitScaledHeight, (int) unitScaledWidth);
  }

}
