/**
 * A rope that represents an edge between two vertices.
 */
class PathSegment extends Rope {
  
  //References to the two vertices that comprise this edge
  Arc start;
  Arc end;
  
  //Flag indicating that this edge is left out of the trace
  boolean noTrace;

  /**
   * Constructs a new edge between the base and end vertices.
   * @param s The base vertex.
   * @param e The end vertex.
   * @param in The index of this edge.
   * @param noTrace Flag indicating whether this edge is left out of the trace.
   */
  public PathSegment(Arc s, Arc e, long in, boolean noTrace) {
    //Initialize this rope with the base and end vertices.
    super(new CircleFigure(s.center, s.radius), new CircleFigure(e.center, e.radius), in);

    //Initialize references, and determine this edge's enabled state
    this.start = s;
    this.end = e;
    this.noTrace = noTrace;
    // The edge counts as enabled only when the rope's point lies on both vertex curves.
    this.enabled = (start.isOnCurve(posX, posY) && end.isOnCurve(posX, posY));
    
    //Register this edge unless it is left out of the trace
    if(!noTrace)
      this.recordIndex = (new EdgeRecord(this, start, end, branch)).register();
  }//PathSegment()

  /**
   * Constructs a new edge as above.
   * @param s The base vertex.
   * @param e The end vertex.
   * @param in The index of this edge.
   * @param limit A point passed on to the rope.
   * @param noTrace Flag indicating whether this edge is left out of the trace.
   */
  public PathSegment(Arc s, Arc e, long in, Point2 limit, boolean noTrace) {
    //Initialize this rope with the base and end vertices.
    super(new CircleFigure(s.center, s.radius), new CircleFigure(e.center, e.radius), in, limit);

    //Initialize references, and determine this edge's enabled state
    this.start = s;
    this.end = e;
    this.noTrace = noTrace;
    this.enabled = (start.isOnCurve(posX, posY) && end.isOnCurve(posX, posY));
    
    //Register this edge unless it is left out of the trace
    if(!noTrace)
      this.recordIndex = (new EdgeRecord(this, start, end, branch)).register();
  }//PathSegment()
  
  /**
   * Updates the status of this rope.
   */
  public void update() {
    //Clear this edge if either of its endpoints becomes disabled somehow.
    if(!(start.enabled && end.enabled)) {
      this.enabled = false;
      return;
    }//if
        
    //Initialize the vertices representing the base and end
    firstCircle.center = start.center;
    firstCircle.radius = start.radius;
    secondCircle.center = end.center;
    secondCircle.radius = end.radius;
    
    //Update the derived properties this rope
    computeIntersection();
       
    //Get the complementary intersecting line's index
    long complement;
    // Indices pair as 2k and 2k+1, so for example 4 and 5 are each other's complement.
    if((branch % 2) == 0)
      complement = branch+1;
    else
      complement = branch-1;

    //Disable a coinciding enabled node found for the complementary index.
    if(enabled && start.isOnCurve(posX, posY) && end.isOnCurve(posX, posY)) {
      enabled = true;
      EdgeRecord rec = new EdgeRecord(this, start, end, complement);
      int idx = rec.find();
      if((idx != -1) && !noTrace) {
        Point2 p = rec.getNode(idx);
        // A matching enabled node within 0.0001 on both axes is switched off so the same point is
        // not kept twice.
        if((p.enabled) && Math.abs(p.posX - posX) < 0.0001 && Math.abs(p.posY - posY) < 0.0001) {
          p.enabled = false;
        }//if
      }//if
    }//if
    else {
      // clockwise is flipped only for this search and is restored at the end of this branch.
      boolean temp = clockwise;

      //Search again with the opposite orientation.
      clockwise = !clockwise;
      enabled = false;
      EdgeRecord rec = new EdgeRecord(this, start, end, complement);
      int idx = rec.find();
      if((idx==-1) || noTrace) {
        // limit is cleared only for this recomputation and is put back afterwards.
        Point2 p = limit;
        limit = null;
        computeIntersection();
        limit = p;
      }//if
      clockwise = temp;
      
      // The edge stays enabled only when no complement record was found or the edge is untraced,
      // the recomputation left it enabled, and the point lies on both curves.
      if(!(idx!=-1 && !noTrace) && enabled && (start.isOnCurve(posX, posY) && end.isOnCurve(posX, posY)))
        enabled = true;
      else
        enabled = false;
    }//else
  }//update()

  
  
  
  
}//class PathSegment
