class Triangle extends HullPolygon {
  public Triangle(Point2 a, Point2 b, Point2 c) {
    // labelKey "triangle" lets Macro.matchTypes accept it where a segment is expected.
    super(new Point2[] {a, b, c});
    labelKey = "triangle";
  }
  public Triangle (Point2[] a) {
    // A polygon with 3 sides is a triangle!
    super (a);
    labelKey = "triangle";
  }
}
