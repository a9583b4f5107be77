/** Representation of a regular polygon given by its vertices and its
 * center.  */

public class RegularPolygon extends HullPolygon {

  // center of the regular polygon.

  Point2 center = null;

  // first point in the "points" array.

  Point2 firstVertex = null;

  // number of turns around the center (greater than 1 for a star polygon).

  int turns = 0;

  // number of vertices.

  int vertexCount = 0;


  // constructor.

  public RegularPolygon (Point2 [] p, Point2 q) {
    super(p);
    center = q;
    firstVertex = p[0];

    // the numbers of turns and of vertices are taken from the third point if
    // they are set there, otherwise they are computed from the vertices and
    // the center.

    if (p[2].turns != 0) {
      // A nonzero turns count on the third vertex overrides the computation. At least three
      // vertices are required.
      turns = p[2].turns;
      vertexCount = p[2].period;
    } else {
      vertexCount = p.length;
      if (center != null)
        turns = (int) Math.round(center.positiveAngleAt(p[0],p[1]) * vertexCount
                                 / 6.283185307179586);
      else
        turns = 1;
    }

    labelKey = "regular_polygon";
  }


  // move the center with the polygon.

  public void translate (int p, int q, double xValue, double yValue) {
    if (center != null)
      center.translate (p,q,center.posX+xValue-p,center.posY+yValue-q);
    super.translate(p,q,xValue,yValue);
  }


  // compute the area of the polygon. For a star polygon, the triangles
  // between the inner intersections and the vertices are subtracted from the
  // area of the convex polygon with the same vertices.

  public double area () {

    // Without a center, the hull gives the area.
    if (center == null)
      return super.area();

    double radius = center.distanceTo (points[0].posX,points[0].posY);

    // Area n sin(2π/n) r²/2, converted to units by unitScale squared. A square with r 1 gives 2.
    double result = vertexCount * Math.sin(6.283185307179586/vertexCount) * radius *
                 radius / (2.0 * CabriJava.unitScale * CabriJava.unitScale);


    if (turns > 1) {
      // 7 exceeds 2π, so the first angle found always replaces it.
      double bestScore = 7;
      int bestIndex = 0;

      for (int k = 1; k < points.length; k++) {
        double score = center.positiveAngleAt(points[0],points[k]);
        if (score < bestScore) {
          bestScore = score;
          bestIndex = k;
        }
      }

      // bestIndex holds the vertex with the smallest angle from points[0]
      // around the center.

      Line lineA = new Line(points[0],points[1]);
      Line lineB = new Line(points[bestIndex],points[bestIndex-1]);
      Point2 overlap = new Intersection(lineA,lineB);
      // Triangle area: chord from points[0] to points[bestIndex] times the height from the overlap
      // to the chord midpoint, halved.
      double correction = points[bestIndex].distanceTo(points[0].posX,points[0].posY) *
                   overlap.distanceTo((points[0].posX+points[bestIndex].posX)/2.0,
                   (points[0].posY+points[bestIndex].posY)/2.0)/(2.0*CabriJava.unitScale*CabriJava.unitScale);

      result = result - vertexCount * correction;
    }

    return result;
  }


  // recompute the polygon; it is defined and visible according to its
  // center.

  public void update () {
    super.update();
    if (center != null) {
      enabled = center.enabled;
      // Hidden while the center is attached or invisible, shown otherwise.
      if (center.attached || !center.visible)
        visible = false;
      else
        visible = true;
    }
  }
}
