//////////////////////////////////////////////////////////////////////
// SIDEINTERSECTION CLASS
//////////////////////////////////////////////////////////////////////
class SideIntersection extends Intersection {
  HullPolygon firstPolygon, secondPolygon;
  int firstIndex, secondIndex;

  public SideIntersection(HullPolygon poly1, HullPolygon poly2, int i1, int i2) {
    super();
    visible = false;
    firstPolygon = poly1;
    secondPolygon = poly2;
    firstIndex = i1;
    secondIndex = i2;
    // Each side runs from vertex i to i+1, wrapping to vertex 0 after the last.
    firstLine = new Segment(poly1.points[i1], poly1.points[(i1+1)%(poly1.points.length)]);
    secondLine = new Segment(poly2.points[i2], poly2.points[(i2+1)%(poly2.points.length)]);
  }

  public void update() {
    // enabled is set before recompute runs; with either polygon disabled the point is disabled
    // without recomputing.
    if (firstPolygon.enabled && secondPolygon.enabled) {
      enabled = true;
      recompute();
    } else {
      enabled = false;
    }
  }
}
