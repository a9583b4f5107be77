import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

class MeasureLabel extends DrawableObject {

    /**
     * draw passes originX and originY to drawText as the base point. The painted box and the box
     * tested by the bounding-box isNear both start at this origin plus the truncated offset.
     */
    int originX;
    int originY;
    /**
     * For text labels resultText holds the raw text, where each '£' marks the place of the next
     * embedded label in components. For measured and formula labels computeText rebuilds it.
     */
    String resultText = "";
    /**
     * value is the result in the label's own unit. A formula that uses this label as an operand
     * reads it together with unit.
     */
    double value = 0.;
    /**
     * offsetX and offsetY place the label. For a child label they are relative to the parent's
     * reference point (the point, a line's start or a circle's centre). An attached label copies
     * them from anchor.
     */
    double offsetX;
    double offsetY;
    /**
     * Both are filled by updateOffsetsFor. For a line they are the distance along it and the
     * distance across it. For a circle they are the distance outside the rim and the raw angle of
     * the label seen from the centre.
     */
    double signedDistance;
    double perpDistance;
    /**
     * Each drawText resets width and height to baseWidth and baseHeight, then replaces them with
     * the measured size. The base values set the wrap width for rich text.
     */
    int height;
    int width;
    int baseHeight;
    int baseWidth;

    /**
     * unit is the name appended to the text and looked up in units. decimals is the number of
     * fraction digits, and locale is the NumberFormat locale used by computeText.
     */
    String unit = "";
    String kind = "";
    int decimals;
    Locale locale;

    /**
     * segments holds Style runs, each with a font, size, colour, style bits and an end index into
     * resultText. The last run must have end -1 to stop the rich-text loop, and measured labels
     * use only the first run. selectionColor paints the frame in draw.
     */
    Vector segments;
    Color selectionColor;

    /**
     * parent is the figure that constrainOffset keeps a child label near. update casts it to
     * MeasureLabel, and for labels without components it copies the parent's enabled flag.
     */
    DrawableObject parent = null;
    /**
     * anchor is the point on the resolved geometry where an attached label sits. For a point
     * geometry it is that point object itself, so it moves with the point.
     */
    Point2 anchor = null;
    /**
     * For a length to an axis, angleMode/256 - 1 picks the axis, so 256 gives axes[0] and 512
     * gives axes[1]. For coordinates, zero asks for the first coordinate and any other value for
     * the second.
     */
    long angleMode = 0;
    /**
     * evalMode selects the work. 0 draws resultText as rich text and skips computeText, 2 measures
     * the components, 3 evaluates a formula, and any other non-zero value only formats value as it
     * stands.
     */
    int evalMode = 0;
    /**
     * Embedded labels are never painted by draw nor hit by the bounding-box isNear; their host
     * draws them at a '£' mark.
     */
    boolean embedded = false;
    /**
     * attached is true while the label sits on its geometry. During a drag it is recomputed only
     * when followParent is set or the kind is Eq/Co.
     */
    boolean attached;
    boolean followParent;
    /**
     * geometry caches the last result of resolveGeometry; the int-radius isNear refreshes it on
     * each call.
     */
    DrawableObject geometry = null;
    /**
     * needsLayout stays true until the first drawText, and until then draw skips the fill and
     * frame because width and height are not yet measured.
     */
    boolean needsLayout = true;
    /**
     * components are the inputs. They are measured figures and helpers in a fixed order for each
     * kind, formula tokens, or embedded labels in the order their '£' marks appear.
     */
    Vector components;

    /**
     * Leaves every field at its default, so evalMode is 0 and the label is drawn as rich text.
     */
    public MeasureLabel()
    {
    }

    /**
     * Sets up a measured label (evalMode 2) for kind. An 'Eq/Co' label whose first component is a
     * line or circle is tagged as an equation; every other kind is tagged as a number.
     */
    public MeasureLabel(String kind, Vector c, long angleMode) {

        try {
            labelKey = "number";
            this.kind = kind;
            originX = 0;
            originY = 0;
            strokeColor = Color.black;
            offsetX = 0.;
            offsetY = 0.;
            evalMode = 2;
            components = c;
            this.angleMode = angleMode;
            if(kind.equals("Eq/Co") &&
                ((c.elementAt(0) instanceof Line) || 
		(c.elementAt(0) instanceof CircleFigure)))
                labelKey = "equation";
        }
        catch(Exception e)
        {
            // An exception here, such as an index error on an empty c or a NullPointerException on
            // a null kind, is only printed. Fields set before it keep their values.
            System.out.println(kind+" element not supported form\n ("+e+")");
        }
    }

    /**
     * Adds the style runs and the starting offset, then resolves the geometry to attach to. A
     * Formula label has nothing to attach to, so it skips this step.
     */
    public MeasureLabel(String kind, Vector c, long angle, Vector shapes, double x, double y) {

        this(kind,c,angle);
        try
        {
            segments = shapes;
            offsetX = x; 
            offsetY = y; 
            if(!kind.equals("Formula")) {
                geometry = resolveGeometry();
                // A point geometry becomes the anchor itself. For any other figure, a new point at
                // (x, y) is projected onto it.
                if(geometry instanceof Point2) {
                    anchor = (Point2)geometry;
                }
                else {
                    anchor = new Point2(x,y);
                    geometry.projectTo(x,y,anchor);
                }
            }
        }
        catch(Exception e)
        {
            System.out.println(kind+" element not supported form\n ("+e+")");
        }
    }

    /**
     * Builds a text label whose '£' marks are filled from the labels in c. evalMode keeps its
     * default 0, so update only refreshes enabled.
     */
    public MeasureLabel(Vector c) {

        try
        {
            labelKey = "text";
            originX = 0;
            originY = 0;
            strokeColor = Color.black;
            offsetX = 0.;
            offsetY = 0.;
            components = c;
        }
        catch(Exception e)
        {
            System.out.println("Text :  element not supported form\n ("+e+")");
        }
    }
 
    /**
     * Builds a fixed-text label with the given box. The box is kept as baseWidth and baseHeight so
     * that each drawText wraps to it again.
     */
    public MeasureLabel(String text, Vector shapes, double x, double y, int h, int w)
    {
        try {
            labelKey = "text";
            segments = shapes;
            resultText = text;
            originX = 0;
            originY = 0;
            offsetX = x; 
            offsetY = y; 
            width = w;
            height = h;
            baseWidth = w;
            baseHeight = h;
        }
        catch(Exception e) {
            System.out.println("Text element "+text+" not supported form\n ("+e+")");
        }
    } 

    /**
     * Builds a child label tied to _parent. It is hidden while the parent is selected, and
     * signedDistance and perpDistance are taken from the starting offset. updateOffsetsFor runs
     * before parent is stored and acts only for a circle or line parent.
     */
    public MeasureLabel(DrawableObject _parent, String text, Vector shapes, double x, double y, int h, int w) {

        this(text,shapes,x,y,h,w);
        labelKey = "label";
        if(_parent.selected)
            visible = false;
        updateOffsetsFor(_parent);
        parent = _parent;
    }

    /**
     * Returns the figure or point a measured label attaches to, chosen by kind and by the
     * component types. This is a segment between the measured points, the measured polygon, conic,
     * circle or line, or a point placed inside an angle. Segments and points are built anew on
     * each call; only the components themselves are shared.
     */
    private DrawableObject resolveGeometry() {

        Point2 p, p2 = null;
        HullPolygon pol;
        DrawableObject d = null;
        Line axe;
        CircleFigure cercle;

        // For a length, one component is returned as is. Two components give a segment from the
        // point to a point on a line or axis, to the rim point of a circle on the ray through it,
        // or to a second point.
        if(kind.equals("Lgth")) {
            if(components.size() == 1)
                return (DrawableObject)components.elementAt(0);
            else if (components.size() == 2) {
                if((components.elementAt(1) instanceof Line) ||
                    (components.elementAt(1) instanceof CoordinateSystem))
                {
                    p = (Point2)components.elementAt(0);
                    axe=null;
                    if(components.elementAt(1) instanceof Line)
                        axe = (Line)components.elementAt(1);
                    else
                        axe = ((CoordinateSystem)components.elementAt(1)).axes[(int)(angleMode/256L -1L)];
                    p2 = axe.pick(p.posX,p.posY);
                    d = new Segment(p,p2);
                    return d;
                }
                else if(components.elementAt(1) instanceof CircleFigure) {
                    p = (Point2)components.elementAt(0);
                    cercle = (CircleFigure)components.elementAt(1);
                    // r is the point's distance from the centre, and centre + radius·(P −
                    // centre)/r is the rim point on the ray from the centre through P. Example:
                    // centre (0,0), radius 10 and P at (20,0) give r = 20 and the rim point
                    // (10,0).
                    double r = cercle.center.distanceTo(p.posX,p.posY);
                    double qx = cercle.center.posX + cercle.radius * (p.posX - cercle.center.posX) / r;
                    double qy = cercle.center.posY + cercle.radius * (p.posY - cercle.center.posY) / r;
                    // When that rim point's x offset from the centre has the opposite sign to P's,
                    // the point on the other side of the centre is used instead.
                    if((p.posX-cercle.center.posX)*(qx-cercle.center.posX)<0.0) {
                        qx = cercle.center.posX - cercle.radius * (p.posX - cercle.center.posX) / r;
                        qy = cercle.center.posY - cercle.radius * (p.posY - cercle.center.posY) / r;
                    }
                    p2 = new Point2(qx,qy);
                    d = new Segment(p,p2);
                    return d;
                }
                else {
                    p = (Point2)components.elementAt(0);
                    p2 = (Point2)components.elementAt(1);
                    d = new Segment(p,p2);
                    return d;
                }
            }
            /* (HullPolygon) for Length Points/Line */
            else if(components.elementAt(2) instanceof HullPolygon) {
                p = (Point2)components.elementAt(0);
                p2 = (Point2)components.elementAt(1);
                d = new Segment(p,p2);
                return d;
            }
        }
        else if(kind.equals("Area")) {
            if(components.elementAt(0) instanceof HullPolygon) {
                pol = (HullPolygon)components.elementAt(0);
                return pol;
            }
            else if(components.elementAt(0) instanceof Conic) {
                d = (Conic)components.elementAt(0);
                return d;
            }
            else {
                cercle = (CircleFigure)components.elementAt(0);
                return cercle;
            }
        }
        else if(kind.equals("Slo")) {
            d = (Line)components.elementAt(0);
            return d;
        }
        else if (kind.equals("AngVal")) {
            Point2 p0;
            Point2 p1;
            Point2 p3;
            Point2 p5;
            double x,y,rx;
            if(components.elementAt(0) instanceof Point2) {
                p1 = (Point2)components.elementAt(0);
                p0 = (Point2)components.elementAt(1);
                p5 = (Point2)components.elementAt(2);
                p2 = null;
                p3 = null;
                // p0 is the vertex. p3 becomes the arm point nearer the vertex and p2 the farther
                // one, so the label's starting distance follows the shorter arm.
                if(p0.distanceTo(p1.posX,p1.posY) < p0.distanceTo(p5.posX,p5.posY)) {
                    p3 = p1;
                    p2 = p5;
                }
                else {
                    p3 = p5;
                    p2 = p1;
                }
                // The label starts a third of the way from the vertex to p3. For example, vertex
                // (0,0) and p3 at (90,0) give (30,0), which is 30 px out.
                x = p0.posX+(p3.posX-p0.posX)/3.;
                y = p0.posY+(p3.posY-p0.posY)/3.;
                p = new Point2(x,y);
                x = p0.distanceTo(p.posX,p.posY);
                // Unless the arm points coincide, the point is rotated about the vertex by half
                // the raw angle from p3 to p2. rx is forced to π/2 when the two points share an x
                // and p3 has the larger y.
                if(p3.posX!=p2.posX || p3.posY!=p2.posY) {
                    rx = p0.rawAngle(p3.posX,p3.posY,p2.posX,p2.posY)/2.;
                    if(p3.posX==p2.posX && p3.posY>p2.posY)
                        rx = Math.PI/2.;
                    p.rotateAround(p0,Math.cos(rx),Math.sin(rx));
                }
                // x, measured before the rotation, is used to clamp the label to 22..100 px from
                // the vertex along its current direction. A nearer arm of 600 px gives 200 and is
                // pulled in to 100; an arm of 30 px gives 10 and is pushed out to 22.
                if(x>100.)
                {
                    p.posX = p0.posX + 100.*(p.posX-p0.posX)/x;
                    p.posY = p0.posY + 100.*(p.posY-p0.posY)/x;
                }
                else  if(x<22.)
                {
                    p.posX = p0.posX + 22.*(p.posX-p0.posX)/x;
                    p.posY = p0.posY + 22.*(p.posY-p0.posY)/x;
                }
                return p;
            }
            else {
                // For an angle-mark component, the point is the middle of its arc: the angle start
                // + sweep/2 at arcRadius from the vertex, with the sine term subtracted from y.
                AngleMeasure angl = (AngleMeasure)components.elementAt(0);
                p = new Point2(
                    angl.vertex.posX + angl.arcRadius*Math.cos(angl.startAngle+angl.sweepAngle/2.),
                    angl.vertex.posY - angl.arcRadius*Math.sin(angl.startAngle+angl.sweepAngle/2.));
                return p;
            }
        }
        else {
            // Every other kind attaches to its first component when that component is a point,
            // line, circle or conic.
            if(components.elementAt(0) instanceof Point2)
                return (DrawableObject)components.elementAt(0);
            else if(components.elementAt(0) instanceof Line)
                return (DrawableObject)components.elementAt(0);
            else if(components.elementAt(0) instanceof CircleFigure)
                return (DrawableObject)components.elementAt(0);
            else if(components.elementAt(0) instanceof Conic)
                return (DrawableObject)components.elementAt(0);
        }
        // null means no branch matched, for example a length whose third component is not a
        // polygon. update and the int-radius isNear test for it.
        return null;
    }

    /**
     * Converts the current offset into distances relative to a circle or line parent, stored in
     * signedDistance and perpDistance. Any other parent leaves both unchanged.
     */
    public void updateOffsetsFor(DrawableObject la) {

        double xm, theta;
        double x0, y0;

        if(la instanceof CircleFigure) {
            // Circle: the label sits at centre + offset. signedDistance is its distance from the
            // rim, negative inside, and perpDistance holds the raw angle from the horizontal
            // through the centre to the label.
            x0 = offsetX + ((CircleFigure)la).center.posX;
            y0 = offsetY + ((CircleFigure)la).center.posY;
            signedDistance = ((CircleFigure)la).center.distanceTo(x0,y0) - ((CircleFigure)la).radius;
            perpDistance = ((CircleFigure)la).center.rawAngle(((CircleFigure)la).center.posX+1000.0,((CircleFigure)la).center.posY,x0,y0);
        }
        else if(la instanceof Line) {
            // Line: the label sits at start + offset, and pick gives the point on the line used
            // for it. signedDistance runs from start to that point and is negative when the point
            // lies on the side of start away from end, tested on x or, for an equal x, on y.
            // perpDistance runs from that point to the label.
            x0 = offsetX + ((Line)la).start.posX;
            y0 = offsetY + ((Line)la).start.posY;
            Line axe = new Line(((Line)la).start,((Line)la).end);
            Point2 pick = axe.pick(x0,y0);
            signedDistance = ((Line)la).start.distanceTo(pick.posX,pick.posY);
            perpDistance = pick.distanceTo(x0,y0);
            if(pick.posX - ((Line)la).start.posX != 0.0) {
                if((pick.posX - ((Line)la).start.posX)*(((Line)la).end.posX - ((Line)la).start.posX)<0.0)
                    signedDistance = - signedDistance;
            }
            else {
                if((pick.posY - ((Line)la).start.posY)*(((Line)la).end.posY - ((Line)la).start.posY)<0.0)
                    signedDistance = - signedDistance;
            }

            // theta is the line's direction, and xm rebuilds the label's x offset from the two
            // distances. If xm, rounded and added to start.x, misses x0, perpDistance takes the
            // other sign.
            theta = ((Line)la).start.rawAngle(((Line)la).start.posX+1000.0,((Line)la).start.posY,((Line)la).end.posX,((Line)la).end.posY);
            xm = signedDistance*Math.cos(theta) + perpDistance*Math.sin(theta);
            if((int)Math.round(xm) + (int)((Line)la).start.posX != (int)x0)
                perpDistance = - perpDistance;
        }
    }
    
    /**
     * The index of an operator character in this string is the op number that evaluateFormula
     * switches on. For example, '+' is 1, '*' is 3, '/' is 4, 'S' is 11 and 'Z' is 32.
     */
    static String codes = "D+-*/\u00f7^XMY_SCTRNLAIOGEQFBJHKPUVWZ";
    /**
     * The index of a unit name in this string is its unit code: 'm' 1, 'cm' 2, 'km' 4, 'deg' 7,
     * 'gr' 10, 'rad' 14, 'm2' 17, 'mm' 25, 'inch' 30 and 'mile2' 67. indexOf returns the first
     * match, so a name that contains another name must come after it.
     */
    static String units = "*mcmkm\u00b0deggrrdradm2cm2km2mmmm2inchfeetfootmileinch2feet2foot2miles2mile2";
    /**
     * Pixel limits in constrainOffset: from a point parent, from a line, from a circle's rim. SNAP_RADIUS is
     * the snap radius while dragging.
     */
    static final int MAX_FROM_POINT = 30;
    static final int MAX_FROM_LINE = 35;
    static final int MAX_FROM_RIM = 30;
    static final int SNAP_RADIUS = 60;
    /**
     * ln 10, so a base-10 logarithm is Math.log(x)/LN10.
     */
    static final double LN10 = Math.log(10);
    /**
     * EQ_THRESHOLD is the tolerance for coincident points, zero conic coefficients and a unit,
     * perpendicular grid. ZERO_THRESHOLD snaps tiny sin, cos and tan results to 0, so the sine of
     * π prints as 0 rather than about 1.2e-16.
     */
    static final double EQ_THRESHOLD = 1.0e-7;
    static final double ZERO_THRESHOLD = 1e-14;
    /**
     * These are compared with the trimmed text that formatTerm produces, so a term that prints as
     * 0 or -0 is dropped and a coefficient of 1 can be left out.
     */
    static final String ZERO_PATTERN = "0";
    static final String ZERO_NEG_PATTERN = "-0";
    static final String ONE_PATTERN = "1";


    /**
     * Returns the unit code of un from its position in units. 'deg' (7) folds onto 6 and 'rad'
     * (14) onto 12, so each angle unit has one code. A name that is not found gives -1, which no
     * conversion case matches.
     */
    private int unitIndex(String un) {

        int i = units.indexOf(un);
        if(i==7)
            i=6;
        if (i==14)
            i=12;
        return i;
    }

    /**
     * Maps a unit code back to a metric or angle name. Imperial codes and 0 give an empty name.
     */
    private String unitSymbol(int n) {

        String c;

        switch(n)
        {
            case 1:
                c = "m";
                break;
            case 2:
                c = "cm";
                break;
            case 4:
                c = "km";
                break;
            case 6:
            case 7:
                c = "°";
                break;
            case 10:
                c = "gr";
                break;
            case 12:
            case 14:
                c = "rd";
                break;
            case 17:
                c = "m2";
                break;
            case 19:
                c = "cm2";
                break;
            case 22:
                c = "km2";
                break;
            case 25:
                c = "mm";
                break;
            case 27:
                c = "mm2";
                break;
            default:
                c = "";
        }
        return c;
    }

    /**
     * Scales a value in unit j to the base unit of its kind: centimetres for lengths, square
     * centimetres for areas and radians for angles. For example, 3 m (code 1) gives 300, 2 km
     * (code 4) gives 200000 and 90° (code 6) gives π/2. Code 0 and unknown codes pass through
     * unchanged.
     */
    private double toBaseUnit(double d, int j) {

        switch(j)
        {
            case 1:
                d = 100.0*d;
                break;
            case 2:  /* centimeter */
                break;
            case 4:
                d = 100000.0*d;
                break;
            case 6:  /* degree */
            case 7:
                d = d*Math.PI/180.0;
                break;
            case 10:
                d = d*Math.PI/200.0;
                break;
            case 12: /* radian */
            case 14:
                break;
            case 17:
                d = 10000.0*d;
                break;
            case 19:
                break;
            case 22:
                d = d*1E10;
                break;
            case 25: /* millimeter */
                d = d/10.0;
                break;
            case 27:
                d = d/100.0;
                break;
            case 30: /* inch (2.54) */
                d = d * 2.54;
                break;
            case 34: /* feet (30.48) */
            case 38: /* foot (30.48) */
                d = d * 30.48;
                break;
            case 42: /* mile (160934) */
                d = d * 160934.0;
                break;
            case 46: /* inch2 (6.4516) */
                d = d * 6.4516;
                break;
            case 51: /* feet2 (929.0304) */
            case 56: /* foot2 (929.0304) */
                d = d * 929.0304;
                break;
            case 61: /* mile2 */
            case 67: /* mile2 */
                d = d * 2.5899752356E10;
                break;
                /* no unit similar to default */
            case 0:
            default:
                break;
        }
        return d;
    }

    /**
     * Reverses toBaseUnit: 300 with code 1 gives 3, for metres, and π/2 with code 6 gives 90, for
     * degrees.
     */
    private double fromBaseUnit(double d, int j) {

        switch(j)
        {
            case 1:
                d = d / 100.0;
                break;
            case 2:  /* centimeter */
                break;
            case 4:
                d = d / 100000.0;
                break;
            case 6:
            case 7:
                d = d*180.0/Math.PI;
                break;
            case 10:
                d = d*200.0/Math.PI;
                break;
            case 12: /* radian */
            case 14:
                break;
            case 17:
                d = d / 10000.0;
                break;
            case 19:
                break;
            case 22:
                d = d / 1E10;
                break;
            case 25: /* millimeter */
                d = d * 10.0;
                break;
            case 27: /* millimeter2 */
                d = d * 100.0;
                break;
            case 30: /* inch (2.54) */
                d = d / 2.54;
                break;
            case 34: /* feet (30.48) */
            case 38: /* foot (30.48) */
                d = d / 30.48;
                break;
            case 42: /* mile (160934) */
                d = d / 160934.0;
                break;
            case 46: /* inch2 (6.4516) */
                d = d / 6.4516;
                break;
            case 51: /* feet2 (929.0304) */
            case 56: /* foot2 (929.0304) */
                d = d / 929.0304;
                break;
            case 61: /* mile2 */
            case 67: /* mile2 */
                d = d / 2.5899752356E10;
                break;
                /* no unit similar to default */
            case 0:
            default:
                break;
        }
        return d;
    }

    /**
     * Converts radians into degrees (codes 6 and 7) or grads (code 10); any other code keeps the
     * value.
     */
    private double radiansToUnit( double value, int curUnit )
    {

        double v = value;

        if( curUnit == 10 )
            v = v * 200.0 / Math.PI;
        else if( curUnit == 6 
            || curUnit == 7 )
            v = v * 180.0 / Math.PI;

        return v;
    }

    /**
     * Converts a value in the unit curUnit into radians. Codes 0, 12 and 14 pass through and 10 is
     * grads. Every other code, length and area codes included, is read as degrees.
     */
    private double unitToRadians( double value, int curUnit )
    {

        double v = value;

        if( curUnit == 0
            || curUnit == 12
            || curUnit == 14 )
            v = v;
        else if ( curUnit == 10 )
            v = v * Math.PI / 200.0;
        else
            v = v * Math.PI / 180.0;

        return v;
    }

    /**
     * Returns the unit code of a binary result. Division (op 4 or 5) is unitless when unit2 has no
     * unit or both have one. Otherwise a missing unit takes the other's unit, a power of two
     * different units is unitless, and the rest keep unit1. evaluateFormula passes the right-hand
     * operand's code as unit1, so 6 cm / 2 stays in cm.
     */
    private static int combineUnits(
        int unit1,
        int unit2,
        int op )
    {

        if( ( unit1 > 0 && unit2 > 0 || unit2 < 1 )
            && ( op == 4 || op == 5 ) )
            return 0;

        if( unit2 < 1 )
            return unit1;

        if( unit1 < 1 )
            return unit2;

        if( unit1 != unit2 &&
            op == 6 )
            return 0;

        /* take first unit as reference */
        return unit1;
    }

    /**
     * Evaluates components as a postfix expression. A Double followed by its unit name, or another
     * label's value and unit, is pushed. A Character operator pops one operand, or two when op <
     * 10, computes in base units and pushes the result with its unit. stkd holds the values, stku
     * the matching unit codes and stkt the top index.
     */
    private double evaluateFormula() {

        try {
            double result = 0;
            double opd1 = 0;
            double opd2 = 0;
            int nunit = 0;
            int cunit = 0;
            boolean converted = false;
            int op = -1;
            int stkt = -1;
            Vector stkd = new Vector();
            Vector stku = new Vector();
            Object obj;
            char ch;

            for(int i=0; i<components.size(); i++)
            {
                obj = components.elementAt(i);

                // A number is always followed by its unit name, so i is moved past that name here.
                if(obj instanceof Double)
                {
                    result = ((Double)obj).doubleValue();
                    stkd.addElement(new Double(result));
                    obj = components.elementAt(++i);
                    stku.addElement(new Integer(unitIndex((String)obj)));
                    stkt++;
                }
                else if(obj instanceof Character)
                {
                    ch = ((Character)obj).charValue();
                    // The operator's position in codes is its number. 'D' (0) pops nothing; every
                    // other known operator pops the right-hand operand into opd2.
                    op = codes.indexOf(ch);
                    if(op>0) {
                        opd2 = ((Double)stkd.elementAt(stkt)).doubleValue();
                        cunit = ((Integer)stku.elementAt(stkt)).intValue();

                        // Trigonometric, inverse and hyperbolic operators convert their operand to
                        // radians; all other operators convert it to its base unit.
                        if( ( op > 10 && op < 14 ) /* trigonometry */
                            || ( op > 17 && op < 21 ) /* arcs */
                            || ( op > 25 && op < 32 ) /* hyperbolics */
                            )
                        {
                            opd2 = unitToRadians( opd2, cunit );
                        }
                        else {
                            opd2 = toBaseUnit(opd2,cunit);
                        }
                        // floor, ceil and round (23 to 25) convert back, so they act on the number
                        // as written in its unit, and converted stops the result from being
                        // rescaled.
                        if(op>22 && op < 26) {
                            converted = true;
                            opd2 = fromBaseUnit(opd2,cunit);
                        }
                        stkd.removeElementAt(stkt);
                        stku.removeElementAt(stkt);
                        stkt--;
                        // Binary operators (1 to 9) also pop the left-hand operand into opd1,
                        // converted to its base unit, with its code in nunit.
                        if(op<10) {
                            int hasUnit1 = 0;
                            int hasUnit2 = 0;
                            int areaUnit1 = 0;
                            int angleUnit2 = 0;
                            int areaUnit2 = 0;
                            int angleUnit1 = 0;
                            // Three flags per operand: it has a unit (index not 0); its index lies
                            // in 5..16, where °, gr and rd sit; its index is above 14 and not 25
                            // nor 30..42 (inch to mile), which covers the area units. The same
                            // three tests are repeated for the first operand.
                            hasUnit2 = cunit!=0 ? 1 : 0;
                            angleUnit2 = cunit>4 && cunit<17 ? 1 : 0;
                            areaUnit2 = cunit>14 && cunit!=25 && (cunit<30 || cunit>42) ? 1 : 0;
                            opd1 = ((Double)stkd.elementAt(stkt)).doubleValue();
                            nunit = ((Integer)stku.elementAt(stkt)).intValue();
                            opd1 = toBaseUnit(opd1,nunit);
                            hasUnit1 = nunit!=0 ? 1 : 0;
                            angleUnit1 = nunit>4 && nunit<17 ? 1 : 0;
                            areaUnit1 = nunit>14 && nunit!=25 && (nunit<30 || nunit>42) ? 1 : 0;
                            /* both operands have a unit */
                            if(hasUnit1 != 0 && hasUnit2 != 0) {
                                // When both operands have units, min and max across area/non-area
                                // or angle/non-angle kinds, and + or − across area/non-area kinds,
                                // fall back to the raw numbers instead of base units.
                                if(((op==7 || op==8) && (areaUnit2!=areaUnit1 || angleUnit2!=angleUnit1)) || (areaUnit2!=areaUnit1 && (op==1 || op==2))) {
                                    opd2 = fromBaseUnit(opd2,cunit);
                                    opd1 = fromBaseUnit(opd1,nunit);
                                    converted = true;
                                }
                            }
                            /* only one operand has a unit */
                            else if( ( hasUnit1 != 0 || hasUnit2 != 0 )
                                && (op==1 || op==2 || op==7 || op==8) )
                            {
                                if(hasUnit2 != 0)
                                {
                                    if(cunit>4 && cunit<12)
                                    {
                                        opd2 = fromBaseUnit(opd2,cunit);
                                        opd1 = fromBaseUnit(opd1,nunit);
                                        if(op<3) {
                                            opd1 = radiansToUnit(opd1,cunit);
                                        }
                                        converted = true;
                                    }
                                    else {
                                        opd1 = toBaseUnit(opd1,cunit);
                                    }
                                }
                                else {
                                    if(nunit>4 && nunit<12) {
                                        opd1 = fromBaseUnit(opd1,nunit);
                                        opd2 = fromBaseUnit(opd2,cunit);
                                        if(op<3) {
                                            opd2 = radiansToUnit(opd2,nunit);
                                        }
                                        converted = true;
                                    }
                                    else {
                                        opd2 = toBaseUnit(opd2,nunit);
                                    }
                                }
                            }
                            stkd.removeElementAt(stkt);
                            stku.removeElementAt(stkt);
                            stkt--;
                        }
                    }

                    // Computes the result from opd1 and opd2. Division by zero gives NaN, and the
                    // two random operators draw from the shared random source.
                    switch(op)
                    {
                        case 0:
                            result = CabriJava.nextRandom();
                            break;
                        case 1:
                            result = opd1+opd2;
                            break;
                        case 2:
                            result = opd1-opd2;
                            break;
                        case 3:
                            result = opd1*opd2;
                            break;
                        case 4:
                        case 5:
                            {
                                if(opd2 == 0) {
                                    result = Double.NaN;
                                }
                                else result = opd1/opd2;
                            }
                            break;
                        case 6:
                            result = Math.pow(opd1,opd2);
                            break;
                        case 7:
                            result = Math.min(opd1,opd2);
                            break;
                        case 8:
                            result = Math.max(opd1,opd2);
                            break;
                        case 9:
                            result = Math.min(opd1,opd2)+CabriJava.nextRandom()*(Math.max(opd2,opd1)-Math.min(opd2,opd1));
                            break;
                        /* unary operator */
                        case 10:
                            result = - opd2;
                            break;
                        case 11:
                            result = Math.sin(opd2);
                            if(Math.abs(result) < ZERO_THRESHOLD)
                                result = 0.0;
                            break;
                        case 12:
                            result = Math.cos(opd2);
                            if(Math.abs(result) < ZERO_THRESHOLD)
                                result = 0.0;
                            break;
                        case 13:
                            result = Math.tan(opd2);
                            if(Math.abs(result) < ZERO_THRESHOLD) {
                                result = 0.0;
                            }
                            else if(Math.abs(result) > 1e14) {
                                if(opd2>=0.)
                                    result = Double.POSITIVE_INFINITY;
                                else
                                    result = Double.NEGATIVE_INFINITY;
                            }
                            break;
                        case 14:
                            result = Math.sqrt(opd2);
                            break;
                        case 15:
                            result = Math.log(opd2);
                            break;
                        case 16:
                            result = Math.log(opd2)/LN10;
                            break;
                        case 17:
                            result = Math.abs(opd2);
                            break;
                        case 18:
                            result = Math.asin(opd2);
                            break;
                        case 19:
                            result = Math.acos(opd2);
                            break;
                        case 20:
                            result = Math.atan(opd2);
                            break;
                        case 21:
                            result = Math.exp(opd2);
                            break;
                        case 22:
                            result = opd2*opd2;
                            break;
                        case 23:
                            result = Math.floor(opd2);
                            break;
                        case 24:
                            if(Math.abs(result) < ZERO_THRESHOLD) {
                                result = 0.0;
                                break;
                            }
                            result = Math.ceil(opd2);
                            break;
                        case 25:
                            result = Math.round(opd2);
                            break;
                        case 26:
                            result = (Math.exp(opd2) - Math.exp(-opd2)) / 2.0;
                            break;
                        case 27:
                            result = (Math.exp(opd2) + Math.exp(-opd2)) / 2.0;
                            break;
                        case 28:
                            {
                                double e1 = Math.exp(opd2);
                                double e2 = Math.exp(-opd2);
                                result = (e1 - e2) / (e1 + e2);
                            }
                            break;
                        case 29:
                            {
                                double f=1.0;
                                if(opd2 < 0.0)
                                    f = -1.0;
                                result = f*Math.log((Math.abs(opd2)+Math.sqrt(1.0+opd2*opd2)));
                            }
                            break;
                        case 30:
                            result = Math.log(opd2 + Math.sqrt(opd2*opd2 - 1.0));
                            break;
                        case 31:
                            {
                                double d2 = (opd2+1.0)/(1.0-opd2);
                                if(d2 >= 0)
                                    result = Math.log(d2)/2.0;
                                else
                                    result = Double.NaN;
                            }
                            break;
                        case 32: /* sign(x) */
                            if(opd2>0.0)
                                result = 1.0;
                            else if(opd2<0.0)
                                result = -1.0;
                            else
                                result = 0.0;
                            break;
                        default:
                            System.out.println("Formula evaluation error : unknown operator");
                            break;
                    };

                    // A binary result takes its unit from combineUnits.
                    if(op>0 && op<10) {
                        /* binary */
                        cunit = combineUnits(cunit,nunit,op);
                    }
                    /* negation, sqrt to abs, square to round and sign keep the operand unit */
                    else if(op != 10
                        && ( op <= 13 || op >= 18 )
                        && ( op <= 21 || op >= 26 )
                        && op <= 31 )
                    {
                        cunit=0;
                    }
                    stku.addElement(new Integer(cunit));

                    // Unless a branch above already worked in raw numbers, the base-unit result is
                    // scaled back to its unit. Example: 2 cm, then 3 m, then '+' gives 2 + 300 =
                    // 302 in base units; combineUnits picks m, and 3.02 is pushed.
                    if(converted) {
                        converted = false;
                    }
                    else {
                        result = fromBaseUnit(result,cunit);
                    }
                    stkd.addElement(new Double(result));
                    stkt++;
                }
                else if(obj instanceof MeasureLabel) {
                    result = ((MeasureLabel)obj).value;
                    stkd.addElement(new Double(result));
                    stku.addElement(new Integer(unitIndex(((MeasureLabel)obj).unit)));
                    stkt++;
                }
            }
            result = ((Double)stkd.firstElement()).doubleValue();
            cunit = ((Integer)stku.firstElement()).intValue();
            // While a macro runs, a Formula label with no unit name takes the computed unit's
            // name, unless the last operator was trigonometric, inverse trigonometric or
            // hyperbolic.
            if(applet.currentMacro != null && unit.equals("") &&
                kind.equals("Formula")) {
                if((op>=11 && op<=13) || (op>=18 && op<=20) || (op>=26 && op<=31)) {
                    /* don't change unit for trigo */
                }
                else {
                    unit = unitSymbol(cunit);
                }
            }
            // When the label's unit differs from the computed one, the result is converted between
            // them. For example, label unit 'm' and computed code 2 turn 3 into 0.03.
            int labelUnit = unitIndex(unit);
            if(labelUnit!=cunit)
                result = toBaseUnit(fromBaseUnit(result,labelUnit),cunit);
            return result;
        }
        catch(NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * Formats one signed term of an equation. Trailing fraction zeros and a bare separator are
     * cut, and a term that prints as 0 or -0 returns the empty string. A minus becomes a leading
     * '- ', and a positive term that is not first gets '+ '. Unless force1 is set, a coefficient
     * of exactly 1 is left out. Example with two decimals: 2.5 prints as '2.50', is trimmed to
     * '2.5', and as a later term becomes '+ 2.5'; -1 without force1 gives '- '.
     */
    private String formatTerm( double arg, boolean first, boolean force1, NumberFormat nf )
    {
        String result = "";
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        int l = 0;
        String str = nf.format(arg);
        if ( str.indexOf( dfs.getDecimalSeparator() ) != -1 )
        {
            l = str.length();
            // l > 1 keeps at least one character. The separator test then drops the separator if
            // it is left last, so '10.00' becomes '10'.
            while ( l > 1 && str.charAt( l - 1 ) == '0' )
                l--;

            if ( str.charAt( l - 1 ) == dfs.getDecimalSeparator() )
                l -= 1;

            str = str.substring( 0, l );
        }
        if ( str.equals(ZERO_PATTERN) )
            return result;

        if( str.equals(ZERO_NEG_PATTERN) )
            return result;

        if ( str.indexOf("-")==0 )
        {
            str = str.substring(1);
            result = result + "- ";
        }
        else if ( !first )
            result = result + "+ ";

        if ( !force1 )
        {
            l = str.equals(ONE_PATTERN) ? 0 : 1;
            if ( l != 0 )
                result = result + str;
        }
        else
        {
            result = result + str;
        }
        return result;
    }

    /**
     * Writes the conic from cf as text ending in '= 0'. The six coefficients of x², xy, y², x, y
     * and 1 are divided by the constant. When the constant is below EQ_THRESHOLD, they are divided
     * instead by the last non-zero one of the other five, and the constant is left out. All are
     * then scaled so that the largest in size becomes 10. '^' stands for a square and is drawn as
     * a raised 2.
     */
    private String formatConic( ConicFitter cf, NumberFormat fmt )
    {
        double[] a;
        String[] d;
        String eq;
        double factor;
        int sign;
        boolean first;
        int k;
        String term;
        boolean force1;
        double maxabs;
        int maxidx, noconst;
        force1 = false;
        maxabs = Double.MIN_VALUE;
        maxidx = -1;

        a = new double[6];
        d = new String[] { "x^", "xy", "y^", "x", "y", "" };
        eq = "";
        sign = 1;
        first = true;
        a[0] = cf.coefA;
        a[1] = 2. * cf.coefD;
        a[2] = cf.coefB;
        a[3] = 2. * cf.coefF;
        a[4] = 2. * cf.coefE;
        a[5] = cf.coefC;
        noconst = Math.abs(a[5]) < EQ_THRESHOLD ? 1 : 0;
        k = 5;
        if(noconst!=0)
        {
            k = 4;
            // k steps down from 4 past near-zero entries, which limits the scan for the largest
            // coefficient.
            for(; k >= 0 && Math.abs(a[k]) < EQ_THRESHOLD;)
                k--;

            for(int i = 0; i < 5; i++)
                a[i] /= a[k];

        }
        else
        {
            for(int i = 0; i < 6; i++)
                a[i] /= a[5];

        }
        for(int i = 0; i < k + 1; i++)
            if(Math.abs(a[i]) > maxabs)
            {
                maxabs = Math.abs(a[i]);
                maxidx = i;
            }

        // Example: entries 1, 0, 1, 0, 0, -1 are divided by the constant into -1, 0, -1, 0, 0, 1.
        // The first largest is at index 0, so factor is -10 and the terms print as '10x^ + 10y^ -
        // 10', followed by '= 0'.
        factor = 10. / a[maxidx];
        for(int i = 0; i < 6; i++)
        {
            term = formatTerm(factor * sign * a[i], first, force1, fmt);
            if(!term.equals(""))
            {
                eq = eq + term + d[i] + " ";
                first = false;
                // If the first printed term is negative, its minus is cut and sign flips every
                // later term, which writes the whole equation with the opposite sign.
                if(eq.indexOf("-")==0)
                {
                    sign = -1;
                    eq = eq.substring(1);
                }
            }
            // From the constant on, force1 keeps a coefficient of 1. With no constant, the loop
            // stops here.
            if(i==4)
            {
                force1 = true;
                if ( noconst != 0 )
                    break;
            }
        }
        eq += "= 0";
        return eq;
    }

    /**
     * Recomputes value and resultText. In measure mode it dispatches on kind: length, area, slope,
     * angle, or otherwise a coordinate or equation in the coordinate system held in component 1.
     * Lengths and areas are divided by the global pixel scale, and value is then converted into
     * the label's unit. Equation branches write resultText themselves and set own_fmt, so the
     * number formatting at the end is skipped.
     */
    private void computeText() {

        double d, d2, xx, yy, r, xm, ym, xm2, ym2, scaleX, scaleY;
        int own_fmt, sin, i, last, exponent;
        boolean first;
        NumberFormat numberformat;
        String str1, str2, str4;
        Point2 P, P2, P3;
        Line l, axe;
        Segment L;
        HullPolygon pol;
        CircleFigure c;
        Arc arc;
        AngleMeasure ang;
        CoordinateSystem cs;
        ConicFitter confit;
        Conic conic;
        Vector2D[] conf;

        own_fmt = 0;
        d = 0.;
        enabled = true;
        // Fixes the number of fraction digits at decimals, in the label's locale.
        numberformat = NumberFormat.getNumberInstance(locale);
        numberformat.setMaximumFractionDigits(decimals);
        numberformat.setMinimumFractionDigits(decimals);
        if(evalMode==2) {
            if(kind.equals("Lgth")) {
                // One component gives a segment length, a polygon perimeter that wraps from the
                // last vertex to the first, a circle's circumference, or otherwise an arc length
                // of |sweep|·radius.
                if(components.size()==1) {
                    if(components.elementAt(0) instanceof Segment) {
                        L = (Segment)components.elementAt(0);
                        d = L.start.distanceTo(L.end.posX,L.end.posY)/CabriJava.pixelsPerUnit;
                    }
                    else {
                        if(components.elementAt(0) instanceof HullPolygon) {
                            pol = (HullPolygon)components.elementAt(0);
                            d=0;
                            for(int j=0; j<pol.points.length; j++)
                                d += pol.points[j].distanceTo(pol.points[(j+1)%pol.points.length].posX,pol.points[(j+1)%pol.points.length].posY);
                            d /= CabriJava.pixelsPerUnit;
                        }
                        else if(components.elementAt(0) instanceof CircleFigure) {
                            c = (CircleFigure)components.elementAt(0);
                            d = 2.*Math.PI*c.radius/CabriJava.pixelsPerUnit;
                        }
                        else {
                            arc = (Arc)components.elementAt(0);
                            d = Math.abs(arc.sweepAngle)*arc.radius/CabriJava.pixelsPerUnit;
                        }
                    }
                }
                else if (components.size()==2) {
                    // Two components give a point's distance to a line or to the chosen axis, the
                    // absolute distance to a circle's rim, or the distance to another point.
                    if((components.elementAt(1) instanceof Line) ||
                        (components.elementAt(1) instanceof CoordinateSystem))
                    {
                        P = (Point2)components.elementAt(0);
                        axe=null;
                        if(components.elementAt(1) instanceof Line)
                            axe = (Line)components.elementAt(1);
                        else
                            axe = ((CoordinateSystem)components.elementAt(1)).axes[(int)(angleMode/256L -1L)];
                        d = axe.distanceTo(P.posX,P.posY)/CabriJava.pixelsPerUnit;
                    }
                    else if(components.elementAt(1) instanceof CircleFigure) {
                        P = (Point2)components.elementAt(0);
                        c = (CircleFigure)components.elementAt(1);
                        d = Math.abs((P.distanceTo(c.center.posX,c.center.posY)-c.radius)/CabriJava.pixelsPerUnit);
                    }
                    else {
                        P = (Point2)components.elementAt(0);
                        P2 = (Point2)components.elementAt(1);
                        d = P2.distanceTo(P.posX,P.posY)/CabriJava.pixelsPerUnit;
                    }
                }
                else {
                    /* (HullPolygon) for Length Points/Line */
                    if(components.elementAt(2) instanceof HullPolygon) {
                        // Length along a polygon from P to P2. i is the start vertex and last the
                        // end vertex, walked forward with wrap-around. A point that is not a
                        // vertex first adds its distance to a vertex next to its nearest edge. End
                        // points closer than 1e-6 give 0.
                        i=-1;
                        last=-1;
                        d = 0.;
                        P = (Point2)components.elementAt(0);
                        P2 = (Point2)components.elementAt(1);
                        if(P.distanceTo(P2.posX,P2.posY) > 1.0e-6) {
                            pol = (HullPolygon)components.elementAt(2);
                            for(int j=0; j<pol.points.length; j++) {
                                if(P == pol.points[j]) {
                                    i=j;
                                    break;
                                }
                            }
                            if(i==-1) {
                                // The start walks on to the vertex after the edge index that
                                // edgeIndexNear returns within 10 px. The end is measured from the
                                // vertex at its edge index.
                                i = (pol.edgeIndexNear(P.posX,P.posY,10.0)+1)%pol.points.length;
                                P3 = pol.points[i];
                                d += P.distanceTo(P3.posX,P3.posY);
                            }
                            for(int j=0; j<pol.points.length; j++) {
                                if(P2 == pol.points[j]) {
                                    last = j;
                                    break;
                                }
                            }
                            if(last==-1) {
                                last = pol.edgeIndexNear(P2.posX,P2.posY,10.0);
                                P3 = pol.points[last];
                                d += P2.distanceTo(P3.posX,P3.posY);
                            }
                            // Stops only when stepping forward reaches last, so last must be a
                            // valid vertex index.
                            for(int j=i; j!=last; j=(j+1)%pol.points.length) {
                                P3 = pol.points[j%pol.points.length];
                                Point2 P4 = pol.points[(j+1)%pol.points.length];
                                d += P3.distanceTo(P4.posX,P4.posY);
                            }
                            d /= CabriJava.pixelsPerUnit;
                        }
                    }
                }
            }
            else if(kind.equals("Area")) {
                if(components.elementAt(0) instanceof HullPolygon) {
                    pol = (HullPolygon)components.elementAt(0);
                    d = pol.area();
                }
                else if(components.elementAt(0) instanceof Conic) {
                    conic = (Conic)components.elementAt(0);
                    if( conic.labelKey.equals("ellipse")
                        || conic.labelKey.equals("circular_ellipse") )
                    {
                        // Ellipse area from the matrix [[xx, normD], [normD, yy]]. The two roots
                        // are twice its eigenvalues, and their product is 4(xx·yy − normD²), so d
                        // = π/√(xx·yy − normD²) in squared pixels before scaling. Any other conic
                        // gives infinity.
                        xx = -conic.geometry.normA;
                        yy = -conic.geometry.normB;
                        r = conic.geometry.normD*2.;
                        d = 2.*Math.PI*(1./Math.sqrt(
                            xx+yy+Math.sqrt((xx-yy)*(xx-yy)+r*r)))*
                            (1/Math.sqrt(xx+yy-Math.sqrt((xx-yy)*(xx-yy)+r*r)));
                        d = d / ( CabriJava.pixelsPerUnit * CabriJava.pixelsPerUnit );
                    }
                    else {
                        d = Double.POSITIVE_INFINITY;
                    }
                }
                else {
                    c = (CircleFigure)components.elementAt(0);
                    d = Math.PI * (c.radius * c.radius);
                    d = d / ( CabriJava.pixelsPerUnit * CabriJava.pixelsPerUnit );
                }
            }
            else if(kind.equals("Slo")) {
                l = (Line)components.elementAt(0);
                // The y difference is start minus end, so with screen y growing downward a line
                // rising to the right has a positive slope. A vertical line, whose ratio is
                // infinite or above 1e10 in size, shows as +infinity.
                d = (l.start.posY-l.end.posY)/(l.end.posX-l.start.posX);
                if(Math.abs(d)>1.0e10)
                {
                    d = Double.POSITIVE_INFINITY;
                }
            }
            else if (kind.equals("AngVal")) {
                if(components.elementAt(0) instanceof Point2) {
                    P = (Point2)components.elementAt(0);
                    P2 = (Point2)components.elementAt(1);
                    P3 = (Point2)components.elementAt(2);

                    // The angle needs distinct arms. An arm point within EQ_THRESHOLD of the
                    // vertex gives NaN, which is shown as nonexistent.
                    if( P.distanceTo( P2.posX, P2.posY ) < EQ_THRESHOLD
                        || P3.distanceTo( P2.posX, P2.posY ) < EQ_THRESHOLD )
                        d = Double.NaN;
                    else
                        d = P2.angleAt(P,P3);
                }
                else {
                    ang = (AngleMeasure)components.elementAt(0);
                    d = ang.absSweep;
                }
                // Only the size of the angle is shown.
                if(d<0.0) d = -d;
            }
            else {
                // Coordinates and equations: in this code, deltaX and deltaY at index 0 and 1 step
                // one unit along each axis from the origin. Signed distances are divided by the
                // size of that step to give units.
                cs = (CoordinateSystem)components.elementAt(1);
                if(components.elementAt(0) instanceof Point2) {
                    P = (Point2)components.elementAt(0);
                    // angleMode 0 asks for the first coordinate: x in cartesian mode (measureMode
                    // 0), as the signed distance from axes[1] in x steps, or r in polar mode, as
                    // the distance from the origin in step lengths. A non-zero angleMode asks for
                    // y, or in polar mode the angle, which is undefined at the origin.
                    if(angleMode==0L) {
                        if(cs.measureMode == 0) {
                            d = cs.axes[1].signedDistance(cs.origin.posX+cs.deltaX[0],cs.origin.posY+cs.deltaY[0]);
                            d = cs.axes[1].signedDistance(P.posX,P.posY)/d;
                        }
                        else {
                            d = cs.origin.distanceTo(cs.origin.posX+cs.deltaX[0],cs.origin.posY+cs.deltaY[0]);
                            d = cs.origin.distanceTo(P.posX,P.posY)/d;
                        }
                    }
                    else {
                        if(cs.measureMode == 0) {
                            d = cs.axes[0].signedDistance(cs.origin.posX+cs.deltaX[1],cs.origin.posY+cs.deltaY[1]);
                            d = cs.axes[0].signedDistance(P.posX,P.posY)/d;
                        }
                        else {
                            if(P.distanceTo(cs.origin.posX,cs.origin.posY)<EQ_THRESHOLD) {
                                resultText = CabriJava.messages.getString("undefined");
                                return;
                            }
                            d = cs.origin.angleAt(P,cs.axes[0].end);
                        }
                    }
                }
                else {
                    // Equations build resultText here. own_fmt skips the numeric formatting, and
                    // fraction digits are no longer forced up to decimals.
                    numberformat.setMinimumFractionDigits(0);
                    resultText = "";
                    own_fmt=1;
                    if(components.elementAt(0) instanceof Line) {
                        l = (Line)components.elementAt(0);
                        scaleX = cs.axes[1].signedDistance(cs.origin.posX+cs.deltaX[0],cs.origin.posY+cs.deltaY[0]);
                        if(cs.measureMode != 0) {
                            P = l.pick(cs.origin.posX,cs.origin.posY);
                            // Polar line: r is the origin's signed distance to the line in x-step
                            // units. d is the raw angle at P between the x-step direction and the
                            // line's direction.
                            r = l.signedDistance(cs.origin.posX,cs.origin.posY)/scaleX;
                            d = P.rawAngle(P.posX - cs.deltaX[0],P.posY + cs.deltaY[0],P.posX + l.dx,P.posY + l.dy);
                            sin = 1;
                            str1="sin";
                            /* bring the angle into [-pi/4, pi/4], switching between sin and cos */
                            for (; Math.abs(d) > Math.PI / 4.; )
                            {
                                if ( d > Math.PI / 4. )
                                {
                                    d = d - Math.PI / 2.;
                                    if ( sin == 0 ) r = -r;
                                }
                                else
                                {
                                    d = d + Math.PI / 2.;
                                    if ( sin == 1 ) r = -r;
                                }
                                sin = 1 - sin;
                            }
                            if(sin==0) {
                                str1="cos";
                            }
                            str4 = formatTerm(r,true,true,numberformat);
                            // r printing as zero means the line passes through the origin. The
                            // equation is then the angle alone, where sin or cos(t + d) is 0.
                            if(str4.equals(""))
                                d = (sin == 0 ? Math.PI / 2. : 0.) - d;
                            // The angle is shown in degrees for measureMode 1, in grads for 2, and
                            // in radians otherwise.
                            if(cs.measureMode == 1) {
                                d = d*180.0/Math.PI;
                            }
                            else if(cs.measureMode == 2) {
                                d = d*200.0/Math.PI;
                            }
                            str2 = formatTerm( d, str4.equals(""), true, numberformat );
                            if(cs.measureMode == 1) {
                                str2 = str2+"°";
                            }
                            else if(cs.measureMode == 2) {
                                str2 = str2+" gr";
                            }
                            else {
                                str2 = str2+" rd";
                            }
                            // Example: r = 2 with a reduced angle below 1e-3 prints 'r = 2/sint'.
                            // With 30° it prints 'r = 2/sin(t + 30°)'.
                            if(str4.equals("")) {
                                resultText = "t = "+str2;
                            }
                            else {
                                resultText = "r = "+str4;
                                if(Math.abs(d)<1.0e-3)
                                    resultText += ("/"+str1)+"t";
                                else
                                    resultText += ("/"+str1)+"(t "+ str2+")";
                            }
                        }
                        else {
                            // Cartesian line: xm, ym and xm2, ym2 are the end points' signed
                            // distances from axes[1] and axes[0], and scaleX and scaleY turn them
                            // into units. Ends closer than 1e-3 px in x give 'x = c'; otherwise
                            // the form is 'y = mx + b', with m the slope in units. A zero slope
                            // drops the x term.
                            scaleY = cs.axes[0].signedDistance(cs.origin.posX+cs.deltaX[1],cs.origin.posY+cs.deltaY[1]);
                            first=true;
                            xm = cs.axes[1].signedDistance(l.start.posX,l.start.posY);
                            ym = cs.axes[0].signedDistance(l.start.posX,l.start.posY);
                            xm2 = cs.axes[1].signedDistance(l.end.posX,l.end.posY);
                            ym2 = cs.axes[0].signedDistance(l.end.posX,l.end.posY);
                            if(Math.abs(xm - xm2)<1.0e-3) {
                                resultText = "x = ";
                                d = xm/scaleX;
                            }
                            else {
                                resultText = "y = ";
                                str4 = formatTerm(((ym - ym2)*scaleX/(xm-xm2)/scaleY),first,false,numberformat);
                                if(!str4.equals("")) {
                                    first=false;
                                    resultText += (str4+"x");
                                }
                                // b = (ym·xm2 − xm·ym2)/(xm2 − xm) is the y value where x is 0, in
                                // y units.
                                d = (ym*xm2 - xm*ym2)/(xm2 - xm)/scaleY;
                            }
                            // The intercept is printed with force1. When both slope and intercept
                            // vanish, the text reads 'y = 0'.
                            if(!(str4=formatTerm( d, first, true, numberformat )).equals("")) {
                                resultText = resultText + " " + str4;
                            }
                            else {
                                if(first)
                                    resultText = resultText+"0";
                            }
                        }
                    }
                    else {
                        if(components.elementAt(0) instanceof CircleFigure) {
                            c = (CircleFigure)components.elementAt(0);
                            scaleX = cs.axes[1].signedDistance(cs.origin.posX+cs.deltaX[0],cs.origin.posY+cs.deltaY[0]);
                            if(cs.measureMode == 0) {
                                scaleY = cs.axes[0].signedDistance(cs.origin.posX+cs.deltaX[1],cs.origin.posY+cs.deltaY[1]);
                                // The centre-and-radius form is used only when both axes step
                                // exactly one global unit and are perpendicular. For example,
                                // centre (2, −1) and radius 3 print '(x - 2)^ + (y + 1)^ = 3^'.
                                if(Math.abs(Math.abs(scaleX)-CabriJava.pixelsPerUnit)<EQ_THRESHOLD &&
                                    Math.abs(Math.abs(scaleY)-CabriJava.pixelsPerUnit)<EQ_THRESHOLD &&
                                    Math.abs(cs.deltaX[0]*cs.deltaX[1]+cs.deltaY[0]*cs.deltaY[1])<EQ_THRESHOLD)
                                {
                                    str4 = formatTerm(-(cs.axes[1].signedDistance(c.center.posX,c.center.posY)/scaleX),false,true,numberformat);
                                    if(str4.equals(""))
                                        resultText = "x^" + " + ";
                                    else
                                        resultText = "(x "+str4+")^" + " + ";
                                    str4 = formatTerm(-(cs.axes[0].signedDistance(c.center.posX,c.center.posY)/scaleY),false,true,numberformat);
                                    if(str4.equals(""))
                                        resultText += "y^ = ";
                                    else
                                        resultText += ("(y "+str4+")^ = ");
                                    d = c.radius/CabriJava.pixelsPerUnit;
                                    str2=formatTerm( d, true, true, numberformat );
                                    resultText += str2;
                                    // A radius of 1 is written without the square.
                                    if(!str2.equals("1"))
                                        resultText += "^";
                                }
                                else {
                                    // Otherwise the circle is sampled at five points 72° apart,
                                    // the points are mapped into axis units, and a conic is fitted
                                    // through them.
                                    confit = new ConicFitter();
                                    conf = new Vector2D[5];
                                    for(int j=0; j<5; j++) {
                                        xx = c.center.posX + c.radius*Math.cos(j*Math.PI/2.5);
                                        yy = c.center.posY + c.radius*Math.sin(j*Math.PI/2.5);
                                        conf[j] = new Vector2D(cs.axes[1].signedDistance(xx,yy)/scaleX, cs.axes[0].signedDistance(xx,yy)/scaleY);
                                    }
                                    confit.fitConic(conf,EQ_THRESHOLD);
                                    resultText = formatConic(confit,numberformat);
                                }
                            }
                            else {
                                // Polar circle r² - 2·r0·r·cos(t - θ0) + const = 0, with r0 the
                                // centre's distance from the origin. d2 holds the -2·r0 coefficient
                                // and is reduced with d as for lines. A circle centred at the
                                // origin is written r = R.
                                r = cs.origin.distanceTo(c.center.posX,c.center.posY)/scaleX;
                                if(!(r<EQ_THRESHOLD)) {
                                    d2 = cs.origin.angleAt(c.center,cs.axes[0].end);
                                    resultText = "r^ ";
                                    d = Math.PI / 2. - d2;
                                    d2 = -2.0*r;
                                    sin=1;
                                    str1="sin";
                                    for (; Math.abs(d) > Math.PI / 4.; )
                                    {
                                        if ( d > Math.PI / 4. )
                                        {
                                            d = d - Math.PI / 2.;
                                            if ( sin == 0 ) d2 = -d2;
                                        }
                                        else
                                        {
                                            d = d + Math.PI / 2.;
                                            if ( sin == 1 ) d2 = -d2;
                                        }
                                        sin = 1 - sin;
                                    }
                                    if(sin==0) {
                                        str1="cos";
                                    }
                                    str4 = formatTerm(d2,false,false,numberformat);
                                    resultText += str4+"r*"+str1+"(t";
                                    if(cs.measureMode == 1) {
                                        d = d*180.0/Math.PI;
                                    }
                                    else if(cs.measureMode == 2) {
                                        d = d*200.0/Math.PI;
                                    }
                                    str2 = formatTerm( d, false, true, numberformat );
                                    if(!str2.equals("")) {
                                        if(cs.measureMode == 1) {
                                            str2 = str2+"°";
                                        }
                                        else if(cs.measureMode == 2) {
                                            str2 = str2+"gr";
                                        }
                                        else {
                                            str2 = str2+"rd";
                                        }
                                        resultText += (" "+ str2);
                                    }
                                    resultText += ") ";
                                    str4 = formatTerm(r*r - c.radius*c.radius/CabriJava.pixelsPerUnit/CabriJava.pixelsPerUnit,false,true,numberformat);
                                    resultText += (str4+" = 0");
                                }
                                else {
                                    resultText = "r = "+formatTerm( c.radius/CabriJava.pixelsPerUnit, true, true, numberformat );
                                }
                            }
                        }
                        else
                        if (components.elementAt(0) instanceof Conic) {
                            // A conic is refitted from its five defining points, mapped into axis
                            // units.
                            scaleX=cs.axes[1].signedDistance(cs.origin.posX+cs.deltaX[0],cs.origin.posY+cs.deltaY[0]);
                            scaleY=cs.axes[0].signedDistance(cs.origin.posX+cs.deltaX[1],cs.origin.posY+cs.deltaY[1]);
                            conic = (Conic)components.elementAt(0);
                            confit = new ConicFitter();
                            conf = new Vector2D[5];
                            for(int j=0; j<5; j++) {
                                conf[j] = new Vector2D(cs.axes[1].signedDistance(conic.conicPoints[j].posX,conic.conicPoints[j].posY)/scaleX,cs.axes[0].signedDistance(conic.conicPoints[j].posX,conic.conicPoints[j].posY)/scaleY);
                            }
                            confit.fitConic(conf,EQ_THRESHOLD);
                            resultText = formatConic(confit,numberformat);
                        }
                    }
                }
            }
            // d is read as a base-unit value and converted into the label's unit; for example, 150
            // becomes 1.5 when unit is 'm'.
            value = fromBaseUnit(d,unitIndex(unit));
        }
        else if(evalMode==3)
        {
            value = evaluateFormula();
        }
        else {
            d = value;
        }

        if(own_fmt==0) {
            try {
                d = Math.abs(value);
                // Sizes of 1e14 and up are shown as a mantissa and a power of ten. With decimals
                // 1, 2.5e15 becomes '2.5 10^15 '. The two loops correct a floor that is off by
                // one.
                if(d>=1.0e14)
                {
                    exponent = (int)Math.floor(Math.log(d)/LN10);
                    d2 = value/Math.pow(10.0,exponent);
                    for(; Math.abs(d2)>=10.; ) {
                        d2 /= 10.0;
                        exponent++;
                    }
                    for(; Math.abs(d2)<1.; ) {
                        d2 *= 10.0;
                        exponent--;
                    }
                    resultText = numberformat.format(d2)+" 10^"+Integer.toString(exponent)+" ";
                }
                else if ( (unit.equals("WU") || unit.equals("")) && d < 1.0e-12 && d > Double.MIN_VALUE && evalMode==3)  {
                    exponent = (int)Math.rint(Math.log(d)/LN10);
                    d2 = value/Math.pow(10.0,exponent);
                    for(; Math.abs(d2)>=10.; ) {
                        d2 /= 10.0;
                        exponent++;
                    }
                    for(; Math.abs(d2)<1.; ) {
                        d2 *= 10.0;
                        exponent--;
                    }
                    numberformat.setMinimumFractionDigits(0);
                    resultText = numberformat.format(d2)+"e"+Integer.toString(exponent);
                }
                else {
            /* round to eliminate errors */
                    double scale = Math.pow(10.0, decimals);
                    // Otherwise the value is rounded to decimals before it is formatted.
                    double rounded_value = Math.round(value*scale)/scale;
                    resultText = numberformat.format(rounded_value);
                    // Some locales group digits with a no-break space or a narrow no-break
                    // space, which is replaced by a plain space.
                    resultText = resultText.replace('\u00A0',' ').replace('\u202F',' ');
                    // Separators and spaces are turned into '0' so that the text parses as a
                    // number. If it reads as zero, a leading minus is removed. Text that does not
                    // parse ends in the catch below.
                    String trick = resultText.replace('.','0');
                    trick = trick.replace(',','0');
                    trick = trick.replace(' ','0');
                    Double zdbl = new Double(trick);
                    if( zdbl.doubleValue() == 0.0 )
                    {
                        if( resultText.startsWith("-") )
                            resultText = resultText.substring(1);
                    }
                    resultText += " ";
                }
                resultText = resultText+unit;
                // An infinity replaces the whole text: '-' for negative, then an infinity sign
                // when the OS name contains the checked text, or 'INF' otherwise. The unit is
                // dropped.
                if(value == Double.POSITIVE_INFINITY || value == Double.NEGATIVE_INFINITY) {
                    if(value == Double.POSITIVE_INFINITY)
                        resultText = "";
                    else
                        resultText = "-";
                    if(applet.osName.indexOf("Mac")>-1)
                        resultText += "\u221e ";
                    else
                        resultText += "INF";
                }
                else if(Double.isNaN(value))
                {
                    // NaN shows the localised 'nonexistent' message, as does any exception raised
                    // while formatting.
                    resultText = CabriJava.messages.getString("nonexistent");
                }
            }
            catch(Exception x) {
                resultText = CabriJava.messages.getString("nonexistent");
            }
        }
    }

    /**
     * Draws str with its baseline at textY and adds the lines set in style. Bit 2 underlines just
     * above the descent and bit 7 overlines just below the ascent, each as wide as the string in
     * fm.
     */
    private void drawDecoratedText(
        String str,
        int textX,
        int textY,
        int style,
        FontMetrics fm,
        Graphics g )
    {
        drawText( str, textX, textY, g );

        /* underline */
        if( ( style >> 2 ) % 2 == 1 )
            drawLine( textX, textY + fm.getDescent() - 1,
                textX + fm.stringWidth( str ),
                textY + fm.getDescent() - 1, g );

        /* overline */
        if( ( style >> 7 ) % 2 == 1 )
            drawLine( textX, textY - fm.getAscent() + 1,
                textX + fm.stringWidth( str ),
                textY - fm.getAscent() + 1, g );
    }

    /**
     * Paints resultText at base point (xo, yo) plus the offset and records the size used in width
     * and height. Rich text (evalMode 0) walks the Style runs with word wrap and embedded labels.
     * Any other mode draws one line in the first run's style, with raised exponents, and returns
     * the width drawn. The graphics colour and font are restored at the end, and needsLayout is
     * cleared.
     */
    public int drawText(int xo, int yo, Graphics g) {

        String str, str1, fontname;
        int i;
        int fontSize, xpos = 0, maxwidth = 0, drawn_width = 0;
        int step1 = 0, start = 0, x = 1, runEnd, style;
        int comp = 0;
        int cursor_pos = 0;
        Color color, save_color;
        Font font, current_font;
        FontMetrics fm1;
        StringTokenizer st1;
        MeasureLabel sub;

        save_color = g.getColor();
        current_font = g.getFont();

        // Starts from the constructor box on every call, so wrapping uses the fixed width rather
        // than the last drawn one.
        width = baseWidth;
        height = baseHeight;

        if(evalMode == 0) {
            // Each pass draws one run: the text from start to the run's end index, or to the end
            // of the text when end is -1, which also ends the loop.
            do {
                fontname = ((Style)segments.elementAt(step1)).fontName;
                runEnd = ((Style)segments.elementAt(step1)).end;
                fontSize = ((Style)segments.elementAt(step1)).fontSize;
                color = ((Style)segments.elementAt(step1)).color;
                style = ((Style)segments.elementAt(step1)).fontStyle;
                int valign = 0;
                // Bit 8 raises the baseline by a third of the font size and bit 9 lowers it by the
                // same amount. style % 4 carries the plain, bold and italic bits that Font
                // expects.
                if((style>>8)%2 == 1) { /* superscript */
                    valign = fontSize / 3;
                } else
		if((style>>9)%2 == 1) { /* subscript */
                    valign = -fontSize / 3;
                }
                g.setColor(color);
                font = new Font(fontname, style%4, fontSize);
                fm1 = g.getFontMetrics(font);
                // The first line's baseline sits one ascent below the top.
                if(step1 == 0) {
                    cursor_pos = fm1.getAscent();
                }
                g.setFont(font);
                if(runEnd>-1)
                    str1 = resultText.substring(start, runEnd);
                else
                    str1 = resultText.substring(start);
                str = "";
                // Delimiters come back as tokens, so spaces, newlines and '£' marks are seen one
                // at a time.
                st1 = new StringTokenizer(str1, "£ \n",true);
                /* skip to the next embedded label */
                if(components != null && comp < components.size())
                {
                    // comp is moved on to the next label among components, so non-label entries
                    // are skipped.
                    while(!(components.elementAt(comp) instanceof MeasureLabel))
                        comp++;
                }
                while(st1.hasMoreTokens())
                {
                    str1 = st1.nextToken();
                    if(!str1.equals("£") && !str1.equals("\n"))
                    {
                        // x is 1 only before the first token of the whole text, so a single
                        // leading space is dropped; later spaces are kept.
                        if(x==0 || !str1.equals(" "))
                        {
                            str += str1;
                        }

			/* word wrap */
			while( xpos + fm1.stringWidth( str ) > width )
			{
		            // Word wrap runs while the pending text would pass width. The break goes at a
		            // space, moving back to earlier spaces only while another row still fits in
		            // height. With no space, the longest prefix that fits is cut. The part before
		            // the break is drawn, the spaces after it are skipped, and the rest starts a
		            // new row at xpos 0.
		            i = str.lastIndexOf( ' ' );
			    if( i == -1 )
			    {
				/* try to split string */

				i = str.length();
				if( i > 1 )
				{
				    for(; 
					i > 0 && 
					xpos + fm1.stringWidth( str.substring( 0, i ) )
					> width
					; i-- )
					{
					};
				}
			    }
			    else
			    {
	                    	for( ; 
				i != -1 &&
				xpos + fm1.stringWidth(str.substring(0,i)) 
				> width && cursor_pos + fm1.getHeight() <= height; )
	                    	{
        	                    i = str.substring(0, i).lastIndexOf(' ');
                        	}  
			    }

		            String wr_str = str;
		            if( i != -1 )
                 		str = str.substring( 0, i );
                            drawDecoratedText(str, xo+(int)offsetX+xpos, yo+(int)offsetY+cursor_pos-valign, style, fm1, g );
			    maxwidth = Math.max(xpos+fm1.stringWidth(str),maxwidth);

		            if( i != -1 )
		            {
		                while( i < wr_str.length() && wr_str.charAt(i) == ' ' )
                    		    i++;
		                str = wr_str.substring( i );
		            }

		            cursor_pos += fm1.getHeight();
		            xpos = 0;
                	}
                    }
                    else if(str1.equals("£") && ((MeasureLabel)components.elementAt(comp)).movable) {
                        drawDecoratedText( str, xo+(int)offsetX+xpos, yo+(int)offsetY+cursor_pos-valign, style, fm1, g );
                        xpos += fm1.stringWidth(str);
                        maxwidth = Math.max(xpos, maxwidth);
                        sub = (MeasureLabel)components.elementAt(comp++);
                        if(sub.enabled) {
                            sub.offsetX = offsetX + xpos;
                            sub.offsetY = offsetY + cursor_pos;
                            // The sub-label's top is lifted by its own first-run ascent, so that
                            // after it adds that ascent again its baseline meets this row's
                            // baseline. Its drawn width then moves the pen on.
                            xpos += sub.drawText(xo, yo-g.getFontMetrics(new Font(((Style)sub.segments.firstElement()).fontName,0,((Style)sub.segments.firstElement()).fontSize)).getAscent(), g);
                            maxwidth = Math.max(xpos, maxwidth);
                        }
                        str = "";
                    }
                    else {
                        drawDecoratedText( str, xo+(int)offsetX+xpos, yo+(int)offsetY+cursor_pos-valign, style, fm1, g );
                        maxwidth = Math.max(xpos+fm1.stringWidth(str), maxwidth);
                        cursor_pos += fm1.getHeight();
                        str = "";
                        xpos = 0;
                    }
                    x=0;
                }
                // Text left after the last token is drawn and the pen advances, so the next run
                // continues on the same row.
                if(x==0) {
                    drawDecoratedText( str, xo+(int)offsetX+xpos, yo+(int)offsetY+cursor_pos-valign, style, fm1, g );
                    maxwidth = Math.max(xpos+fm1.stringWidth(str), maxwidth);
                    xpos += fm1.stringWidth(str);
                }
                // The last run shrinks width to the widest row plus 1; earlier runs can only widen
                // it.
                if(runEnd==-1) {
                    width = maxwidth+1;
                }
                else {
                    width = Math.max(width, maxwidth+1);
                }
                // height runs from the top to the current row's descent.
                height = cursor_pos + fm1.getDescent();
                start = runEnd;
                step1++;
            } while(start != -1);
        }
        else {
            // Single-line mode for values and equations uses only the first Style run.
            fontname = ((Style)segments.elementAt(step1)).fontName;
            runEnd = ((Style)segments.elementAt(step1)).end;
            fontSize = ((Style)segments.elementAt(step1)).fontSize;
            color = ((Style)segments.elementAt(step1)).color;
            style = ((Style)segments.elementAt(step1)).fontStyle;
            g.setColor(color);
            font = new Font(fontname, style%4, fontSize);
            fm1 = g.getFontMetrics(font);
            int base = fm1.getAscent();
            int valign = 0;
            if((style>>8)%2 == 1) { /* superscript */
                valign = fontSize / 3;
            } else
	    if((style>>9)%2 == 1) { /* subscript */
                valign = -fontSize / 3;
            }
            g.setFont(font);
            st1 = new StringTokenizer(resultText, " ");
            // For a finite value whose unit ends in '2' or '3', that last character, which also
            // ends resultText, is drawn 3 points smaller and 3 px higher, so 'cm2' reads as a
            // squared unit.
            if( value != Double.POSITIVE_INFINITY 
                && value != Double.NEGATIVE_INFINITY
                && !unit.equals("")
                && ( unit.charAt( unit.length() - 1 ) == '2'
			|| unit.charAt( unit.length() - 1 ) == '3' ))
            {
                /* draw the unit's exponent as a smaller raised digit */
                str1 = resultText.substring(0,resultText.length()-1);
                drawDecoratedText(str1, xo+(int)offsetX, yo+(int)offsetY+base-valign, style, fm1, g );
                i = fm1.stringWidth(resultText.substring(0,resultText.length()-1));
                drawn_width = i;
                Font font2 = new Font(fontname, 0, fontSize-3);
                fm1 = g.getFontMetrics(font2);
                str1 = String.valueOf(unit.charAt(unit.length()-1));
                g.setFont(font2);
                drawText(str1, xo+(int)offsetX+i, yo+(int)offsetY+base-3, g);
                drawn_width += fm1.stringWidth(str1);
            }
            else if (kind.equals("Eq/Co") && resultText.indexOf("^")>-1) {
                /* each '^' is drawn as a raised 2 */
                str1 = resultText;
                xpos = 0;
                Font font2 = new Font(fontname, 0, fontSize-3);
                int done = 0;
                for(; str1.indexOf("^")>-1 ;) {
                    g.setFont(font);
                    drawDecoratedText(str1.substring(0,str1.indexOf("^")), xo+(int)offsetX+xpos, yo+(int)offsetY+base-valign, style, fm1, g );
                    i = fm1.stringWidth(str1.substring(0,str1.indexOf("^")));
                    drawn_width += i;
                    xpos += i;
                    g.setFont(font2);
                    drawText("2", xo+(int)offsetX+xpos, yo+(int)offsetY+base-3, g);
                    i = fm1.stringWidth("2");
                    drawn_width += i;
                    xpos += i;
                    // A caret at the very end leaves nothing to draw after it.
                    if(str1.indexOf("^") == str1.length()-1) {
                        done = 1;
                        break;
                    }
                    str1 = str1.substring(str1.indexOf("^")+1);
                }
                if(done==0) {
                    g.setFont(font);
                    drawDecoratedText(str1, xo+(int)offsetX+xpos, yo+(int)offsetY+base-valign, style, fm1, g);
                    drawn_width += fm1.stringWidth(str1);
                }
            }
            else {
                drawn_width = fm1.stringWidth(resultText);
                drawDecoratedText(resultText,(int)offsetX+xo,(int)offsetY+base+yo-valign, style, fm1, g);
            }
            // height is the ascent plus the descent and leading of the run's font, and width is
            // the width drawn.
            height = base+fm1.getHeight()-fm1.getAscent(); 
            width  = drawn_width;
        }
        g.setFont(current_font);
        g.setColor(save_color);
        // Cleared after the first layout, which lets draw paint the fill and frame.
        needsLayout = false;
        return drawn_width;
    }

    /**
     * Paints only enabled, active labels that are not embedded. Bit 0 of displayX fills the box,
     * and the higher bits draw a frame set by lineWidth. lineWidth 0 gives a 1-px rectangle; 1 and
     * 2 give four 3- or 5-px bars just outside the box. Both need a laid-out size, hence the
     * needsLayout test.
     */
    public void draw(Graphics g, boolean isactive) {

        if(enabled && !embedded && isactive) {
            if(displayX % 2 != 0 && !needsLayout){
                g.setColor(fillColor);
                fillRect(originX + (int)offsetX -1, originY + (int)offsetY, width, height, g);
            }
            if(displayX >> 1 != 0 && !needsLayout) {
                g.setColor(selectionColor);
                switch(lineWidth)
                {
                    case 0:
                        drawRect(originX + (int)offsetX -1, originY + (int)offsetY, width, height, g);
                        break;
                    case 1:
                        fillRect(originX + (int)offsetX -4, originY + (int)offsetY -3, width +6, 3, g);
                        fillRect(originX + (int)offsetX -4, originY + (int)offsetY -3, 3, height + 6, g);
                        fillRect(originX + (int)offsetX -4, originY + (int)offsetY + height, width +6, 3, g);
                        fillRect(originX + (int)offsetX -1 + width, originY + (int)offsetY -3, 3, height + 6, g);
                        break;
                    case 2:
                        fillRect(originX + (int)offsetX -6, originY + (int)offsetY -5, width +10, 5, g);
                        fillRect(originX + (int)offsetX -6, originY + (int)offsetY -5, 5, height + 10, g);
                        fillRect(originX + (int)offsetX -6, originY + (int)offsetY + height, width +10, 5, g);
                        fillRect(originX + (int)offsetX -1 + width, originY + (int)offsetY -5, 5, height + 10, g);
                        break;
                }
            }
            // The text is drawn last, over the fill and frame.
            drawText(originX,originY,g);
        }
    }

    /**
     * Hit test on the box from the last drawText, with its edges counted as inside. Embedded
     * labels are never hit, because their host draws them.
     */
    public boolean isNear(int _x, int _y, double delta) {
        if(embedded) return false;
        if(_x >= originX + (int)offsetX && _x <= originX + (int)offsetX +width && _y >= originY + (int)offsetY && _y <= originY + (int)offsetY + height) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Keeps a label near its parent after a drag; dx and dy are the pointer's position relative to
     * the parent's reference point. A point parent allows up to MAX_FROM_POINT (30 px): a drag to (40, 30),
     * 50 px away, lands 30 px out in that direction. A line allows MAX_FROM_LINE (35 px) from the line, and
     * a circle MAX_FROM_RIM (30 px) inside or outside the rim. Within the limit the offset is left as
     * updatePosition set it.
     */
    public void constrainOffset(double dx, double dy, DrawableObject d) {

        Line a;
        CircleFigure c;
        Point2 P;
        double theta, d2, r, r2;
        if(d instanceof Point2)
        {
            r = Math.sqrt(dx*dx+dy*dy);
            if(r>MAX_FROM_POINT) {
                P = (Point2)d;
                // theta is the raw angle from the horizontal through P to the pointer, so the
                // label is placed MAX_FROM_POINT along that direction.
                theta = P.rawAngle(P.posX+1000.0, P.posY, P.posX+dx, P.posY+dy);
                offsetX = MAX_FROM_POINT * Math.cos(theta);
                offsetY = MAX_FROM_POINT * Math.sin(theta);
            }
        }
        else if(d instanceof Line)
        {
            a = (Line)d;
            // d2 is the pointer's distance from the line. Beyond the limit, the label goes
            // MAX_FROM_LINE from the picked point toward the pointer, stored relative to the line
            // start.
            d2 = a.distanceTo(a.start.posX+dx,a.start.posY+dy);
            if(d2>MAX_FROM_LINE)
            {
                P = a.pick(a.start.posX+dx,a.start.posY+dy);
                if(P!=null) {
                    theta = P.rawAngle(P.posX + 1000.0, P.posY, a.start.posX+dx, a.start.posY+dy);
                    r = MAX_FROM_LINE * Math.cos(theta);
                    r2 = MAX_FROM_LINE * Math.sin(theta);
                    offsetX = r + P.posX - a.start.posX;
                    offsetY = r2 + P.posY - a.start.posY;
                }
            }
            // signedDistance and perpDistance are refreshed from the final offset whether or not
            // it was clamped.
            updateOffsetsFor(d);
        }
        else if(d instanceof CircleFigure) {
            c = (CircleFigure)d;
            d2 = c.center.distanceTo(c.center.posX+dx,c.center.posY+dy) - c.radius;
            // The rim test uses MAX_FROM_POINT and the placement uses MAX_FROM_RIM, both 30. r
            // keeps the label on the side of the rim where the pointer is.
            if(Math.abs(d2)>MAX_FROM_POINT) {
                theta = c.center.rawAngle(c.center.posX+1000.0, c.center.posY, c.center.posX+dx, c.center.posY+dy);
                r = 1;
                if(d2<0.)
                    r = -1;
                offsetX = (c.radius+r*MAX_FROM_RIM) * Math.cos(theta);
                offsetY = (c.radius+r*MAX_FROM_RIM) * Math.sin(theta);
            }
            updateOffsetsFor(d);
        }
    }

    /**
     * Tests a point against the label's geometry rather than its box: a point geometry must be
     * within k px, and any other figure uses its own isNear. A call whose third argument is an int
     * picks this overload, as updatePosition does. geometry is re-resolved on each call.
     */
    public boolean isNear(int x, int y, int k) {
        boolean flag = false;

        geometry = resolveGeometry();
        if(geometry != null) {
            if(geometry instanceof Point2) {
                flag = ((Point2)geometry).distanceTo(x,y) < k;
            }
            else
            {
                flag = geometry.isNear(x,y,k);
            }
        }
        return flag;
    }

    /**
     * Moves the label during a drag, where (posX, posY) is the pointer and (_x, _y) the grab
     * offset inside the label. The reference label decides snapping to its anchor. It is the last
     * component, or this label itself for evalMode 1, for a label without components, or for
     * Eq/Co. A child label is then held near its parent.
     */
    public void updatePosition(int _x, int _y, double posX, double posY) {
        MeasureLabel label;

        label = this;
	/* use the last component as the reference label */
        if(evalMode != 1 && components !=null && !kind.equals("Eq/Co"))
            label = (MeasureLabel)label.components.elementAt(components.size()-1);

        if(label.anchor != null) {
            // The snap radius is SNAP_RADIUS (60 px) while attached and half that while free. A label must
            // come closer to attach than it may stray to stay attached.
            int k = SNAP_RADIUS;
            if(!label.attached)
                k /= 2;
            boolean oldAttach = label.attached;
            // attached is recomputed only for followParent or Eq/Co labels, and is written to both
            // this label and the reference label.
            if(label.followParent || kind.equals("Eq/Co")) {
                this.attached = label.attached =
                    label.isNear((int)posX, (int)posY, k);
            }
            // While attached, the grabbed position is projected onto the geometry into anchor, and
            // the offset jumps to the anchor.
            if(label.attached) {
                label.geometry.projectTo(posX-_x,posY-_y,label.anchor);
                this.offsetX = label.anchor.posX;
                this.offsetY = label.anchor.posY;
            }
            else if(oldAttach && !label.attached) { 
		/* move out */
                this.offsetX = posX;
                this.offsetY = posY;
            }
            else {/* move with pointer keeping distance */
                this.offsetX = posX-_x;
                this.offsetY = posY-_y;
            }
        }
        else {
            this.offsetX = posX-_x;
            this.offsetY = posY-_y;
        }
        // A child label is then clamped relative to its parent's reference point: the point
        // itself, a line's start or a circle's centre.
        if(parent != null) {
            if(parent instanceof Point2) {
                constrainOffset(posX-((Point2)parent).posX,posY-((Point2)parent).posY,parent);
            }
            else if (parent instanceof Line) {
                constrainOffset(posX-((Line)parent).start.posX,posY-((Line)parent).start.posY,parent);
            }
            else if (parent instanceof CircleFigure) {
                constrainOffset(posX-((CircleFigure)parent).center.posX,posY-((CircleFigure)parent).center.posY,parent);
            }
        }
    }

    /**
     * Refreshes the label after its inputs change. Computed labels rebuild their text, attached
     * measured labels move with their geometry, and enabled is recomputed.
     */
    public void update() {

        DrawableObject d;
        if(evalMode!=0) {
            computeText();
            if(evalMode==2) {
                MeasureLabel parent_measurelabel = (MeasureLabel)parent;
                if(parent_measurelabel != null && parent_measurelabel.attached && followParent ||
                    (parent_measurelabel==null && attached)) {
                    // A non-point geometry moves the existing anchor along itself, and a point
                    // geometry becomes the anchor. The anchor then becomes the offset of this
                    // label and of a MeasureLabel parent.
                    if(( d = resolveGeometry() ) != null)
                    {
                        if(!(d instanceof Point2))
                            d.placeAlong(anchor);
                        else
                            anchor = (Point2)d;
                        if(parent_measurelabel != null) {
                            parent_measurelabel.offsetX = offsetX = anchor.posX;
                            parent_measurelabel.offsetY = offsetY = anchor.posY;
                        }
                        else {
                            offsetX = anchor.posX;
                            offsetY = anchor.posY;
                        }
                    }
                }
            }
        }
        // The label is enabled only while every drawable component is enabled. Without components
        // it follows its parent, or stays enabled when there is no parent.
        if(components != null) {
            enabled = true;
            for(int i=0; i<components.size();i++) {
                if((components.elementAt(i) instanceof DrawableObject) && !((DrawableObject)components.elementAt(i)).enabled) {
                    enabled = false;
                    break;
                }
            }
        }
        else {
            enabled = true;
            if(parent!=null)
                enabled = parent.enabled;
        }
    }
}
