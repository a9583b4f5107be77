/*
 * Computes and paints the filled region of a polygon whose corners are Point2 objects, where the
 * edges may cross one another. update() rebuilds working vertices from the points and drops
 * collinear and spike vertices. It then finds the convex hull of those vertices with a quickhull
 * recursion and finds the crossings between non-adjacent edges. If no edge crosses another, the
 * vertex list itself is the fill outline. Otherwise coinciding vertices and crossings are linked
 * into rings, and each convex-hull gap is filled by tracing the polygon boundary, giving the hull
 * vector that fillPolygon and area read. Drawing, picking, projection and placement work directly
 * on the points array.
 */
import java.awt.Graphics;
import java.util.Vector;

public class HullPolygon extends DrawableObject {
  /**
   * Holds the same Point2 references as the constructor argument and as children, so drawing and
   * picking see live positions.
   */
  Point2 points[]; // vertices of the outline
  /**
   * Rebuilt on every update. Only the first nodeCount entries are live after removals, and each
   * Vertex's index equals its slot.
   */
  Vertex nodes[];  // vertices of the polygon
  /**
   * Marks nodes already placed in hull by the quickhull pass, so addHullPoints never picks one
   * twice.
   */
  boolean visited[];
  // outline to fill, and the polygon's vertices with the crossings on each side
  Vector hull, boundaryList; 
  /**
   * One Vector per edge k, the edge from nodes[k] to the next node, holding its Crossing objects
   * ordered by distance from nodes[k] and then by angle.
   */
  Vector crossings;
  /**
   * In isCollinear, EPSILON bounds an unnormalized cross product, so its reach there grows with
   * edge length.
   */
  static final double EPSILON = 1e-3, MIN_HULL_DISTANCE = 0.5, TOLERANCE = .001, SIDE_TOLERANCE = .01;
  private int nodeCount = 0;
    
  public HullPolygon(Point2 points[]) {
    labelKey = "polygon";
    this.points = new Point2[points.length];
    children = new DrawableObject[childCount = points.length];
    // The loop runs once more than the array length, so slot 0 is visited twice through the
    // modulo; the repeat rewrites the same references. The enabled and visible flags are only
    // cleared here, never set.
    for(int k = 0; k <= points.length; k++) {
      this.points[k % points.length] = points[k % points.length];
      children[k % points.length] = points[k % points.length];
      if(!points[k % points.length].enabled) enabled = false;
      if(points[k % points.length].attached || !points[k % points.length].visible ||
         points[k % points.length] instanceof MidPoint)
        visible = false;
    }
  }
  
  /**
   * Shifts later nodes down one slot and rewrites their index so it keeps matching the slot. Does
   * nothing when fewer than two nodes are live.
   */
  private void removeNode(int index) {
    if(nodeCount < 2) return;
    for(int k = index; k < nodeCount - 1; k++) {
      nodes[k] = nodes[k+1];
      nodes[k].index = k;
    }
    nodeCount--;
  }
  
  private void initNodes() {
    nodes = new Vertex[points.length];
    nodeCount = points.length;
    visited = new boolean[nodeCount];
    for(int k = 0; k < nodeCount; k++) {
      nodes[k] = new Vertex(points[k].posX, points[k].posY, k);
      visited[k] = false;
    }
    // For three consecutive nodes that isCollinear accepts: if the first and third coincide, the
    // middle is a spike tip and both it and the third go; otherwise only the middle goes.
    // nodeCount shrinks inside the loop and the bound is rechecked each pass.
    if(nodeCount > 2)
      for(int k = 0; k < nodeCount; k++) {
        if(isCollinear(nodes[k], nodes[(k + 1) % nodeCount], nodes[(k + 2) % nodeCount])) {
          if(distance(nodes[k], nodes[(k + 2) % nodeCount]) < EPSILON) {
            int n = (k + 1) % nodeCount;
            // When k+2 does not wrap, removing the higher slot first leaves n still naming the tip
            // after the shift.
            removeNode((k + 2) % nodeCount);
            removeNode(n); // spike: drop the tip and the returning vertex
          }
          else removeNode((k + 1) % nodeCount);
        }
      }
    // Fresh vectors on each rebuild, so nothing from a previous update survives.
    hull = new Vector();
    boundaryList = new Vector();
    crossings = new Vector();
  }
  
  /**
   * Both dot products must be at most -SIDE_TOLERANCE, so (x,y) must project strictly inside the
   * segment and points at or near either end are rejected. The margin in length is SIDE_TOLERANCE
   * divided by the segment length. Example: c1=(0,0), c2=(10,0), x=5 gives -10*5 = -50 and
   * -10*(10-5) = -50, so the result is true.
   */
  public boolean isOnSegment(Node c1, Node c2, double x, double y) {
    double ex = c1.coordX - c2.coordX, ey = c1.coordY - c2.coordY;
    if((ex != 0 || ey != 0) && 
       (ex*(x - c1.coordX) + ey*(y - c1.coordY) <= -SIDE_TOLERANCE) &&
       (ex*(c2.coordX - x) + ey*(c2.coordY - y) <= -SIDE_TOLERANCE))
      return true;
    return false;
  }    

  /**
   * Compares strictly on x unless the segment is near vertical, then on y. It does not test that
   * pt is on the line; intersect checks collinearity first.
   */
  public boolean isBetween(Node s1, Node s2, Node pt) {
    if(Math.abs(s1.coordX-s2.coordX) > EPSILON)
      return ((pt.coordX > s1.coordX && pt.coordX < s2.coordX) || (pt.coordX < s1.coordX && pt.coordX > s2.coordX));
    else  
      return ((pt.coordY > s1.coordY && pt.coordY < s2.coordY) || (pt.coordY < s1.coordY && pt.coordY > s2.coordY));
  }    

  public Node[] intersect(Node a1, Node a2, Node b1, Node b2) {
    // e is the cross product of the two direction vectors; a magnitude near zero means the lines
    // are parallel.
    double e = (a2.coordY - a1.coordY) * (b1.coordX - b2.coordX) -
               (a1.coordX - a2.coordX) * (b2.coordY - b1.coordY);
    if(Math.abs(e) > SIDE_TOLERANCE) { // lines a1a2 and b1b2 intersect at a single point
      double f = a1.coordX * a2.coordY - a1.coordY * a2.coordX;
      double g = b1.coordX * b2.coordY - b1.coordY * b2.coordX;
      // Solves for the crossing of the infinite lines, with f and g the cross products of each
      // line's end points. Example: a (0,0)-(2,2) and b (0,2)-(2,0) give e=-8, f=0, g=-4, so x =
      // (0-8)/-8 = 1 and y = (-4*2-0)/-8 = 1.
      double x = (f * (b1.coordX - b2.coordX) - g * (a1.coordX - a2.coordX)) / e;
      double y = (g * (a2.coordY - a1.coordY) - f * (b2.coordY - b1.coordY)) / e;
      // Only a point inside both segments by isOnSegment's margin counts, so segments touching at
      // an end give null.
      if(isOnSegment(a1,a2,x,y) && isOnSegment(b1,b2,x,y)) {
        Node pt[] = new Node[1];
        pt[0] = new Node(x,y);
        return pt;
      }
      else return null;
    }
    else { 
      // a1a2 is parallel to b1b2; check whether they lie on one line
      // and which end points lie inside the other segment
      if(isCollinear(a1,a2,b1)) { 
        // Overlapping collinear segments: collects the end points of each segment that lie
        // strictly inside the other, keeping the first two found as b and c.
        int n = 0;
        Node b = null, c = null; 
        if(isBetween(a1,a2,b1)) { b = b1; n++; }
        if(isBetween(a1,a2,b2)) { if(++n == 1) b = b2; else c = b2; }
        if(isBetween(b1,b2,a1)) { if(++n == 1) b = a1; else c = a1; }
        if(isBetween(b1,b2,a2)) { if(++n == 1) b = a2; else c = a2; }
        if(n == 0) return null;
        Node pt[] = new Node[n];
        pt[0] = b;
        if(n > 1) pt[1] = c;
        return pt;
      }
    }
    return null;
  }
  
  /**
   * Signed perpendicular distance: the sign tells which side of the directed line a1→a2 the point
   * is on, so swapping a1 and a2 flips it. Example: a1=(0,0), a2=(1,0) gives +1 for (0,1) and -1
   * for (0,-1). A zero-length line gives infinity.
   */
  private double distanceToLine(Node pt, Node a1, Node a2) {
    double ex = a1.coordX - a2.coordX, ey = a1.coordY - a2.coordY;
    if(Math.abs(ex) < 1e-7 && Math.abs(ey) < 1e-7) return Double.POSITIVE_INFINITY;
    return (ey * pt.coordX - ex * pt.coordY - ey * a1.coordX + ex * a1.coordY) / 
           Math.sqrt(ex * ex + ey * ey);
  }
  
  private void addHullPoints(int a, int b) {
    int ai = -1;
    double maxDist = -Double.MAX_VALUE;
    int maxIndex = -1;
  // Finds a's position in hull so the new point is inserted right after it, between a and b.
  for(int k = 0; k < hull.size(); k++)
      if(((Vertex)hull.elementAt(k)).index == a) {
        ai = k;
        break;
      }
    for(int k = 0; k < nodeCount; k++)
      if(!visited[k]) {
        double dist = distanceToLine(nodes[k],nodes[a],nodes[b]);
        // Only points on the positive side and farther than MIN_HULL_DISTANCE count, so near-collinear
        // points are not added. Calling with (a,b) and then (b,a) covers both sides.
        if(dist > maxDist && dist > MIN_HULL_DISTANCE) {
          maxDist = dist;
          maxIndex = k;
        }
      }
    // Nothing farther than MIN_HULL_DISTANCE on this side means the hull edge a→b is final and the
    // recursion stops.
    if(maxIndex != -1) {
      visited[maxIndex] = true;
      if(ai == hull.size()- 1) hull.addElement(nodes[maxIndex]);
      else hull.insertElementAt(nodes[maxIndex],ai+1);
      // Recurses on both new sub-edges, each looking only outward from its directed line.
      addHullPoints(a,maxIndex);
      addHullPoints(maxIndex,b);
    }
  }
  
  /**
   * Seeds the hull with the leftmost and rightmost nodes, keeping the first found on ties; both
   * must lie on the convex hull. If every x is equal, node 0 is both seeds, and computeHull stops
   * at its size check.
   */
  private void initHull() {
    double minx = Double.MAX_VALUE, maxx = -Double.MAX_VALUE;
    int minIndex = -1, maxIndex = -1;
    for(int k = 0; k < nodeCount; k++) {
      if(nodes[k].coordX < minx) {
        minx = nodes[k].coordX;
        minIndex = k;
      }
      if(nodes[k].coordX > maxx) {
        maxx = nodes[k].coordX;
        maxIndex = k;
      }
    }
    hull.addElement(nodes[minIndex]);
    visited[minIndex] = true;
    hull.addElement(nodes[maxIndex]);
    visited[maxIndex] = true;
    if(nodes[minIndex].coordX != nodes[maxIndex].coordX) {
      addHullPoints(minIndex,maxIndex);
      addHullPoints(maxIndex,minIndex);
    }
  }  
  
  private double distance(Node a, Node b) {
    return Math.sqrt((a.coordX - b.coordX) * (a.coordX - b.coordX) + 
      (a.coordY - b.coordY) * (a.coordY - b.coordY));
  }
  
  /**
   * Keeps list ordered by param, the distance from the edge's start vertex.
   */
  private void insertSorted(Crossing c, Vector list, Vertex v, double edgeLength) {
    double param = c.param;
    if(list.size() == 0) list.addElement(c);
    else {
      int k = 0;
      Crossing a = (Crossing)list.firstElement();
      double paramA = a.param;
    // Advances to the first entry whose param is not below c's.
    while(paramA < param && k < list.size() - 1) {
        k++;
        a = (Crossing)list.elementAt(k);
        paramA = a.param;
      }
      // Appends when every stored param is smaller.
      if(k == list.size() - 1 && paramA < param) list.addElement(c);
      else {
        // Equal params mean crossings at one spot. They are ordered by the angle at the crossing
        // from v to the far end of each one's edge, smaller first.
        while(paramA == param && k < list.size() - 1 &&
              !(normalizedAngle(c,v,nodes[c.prevIndex]) < normalizedAngle(c,v,nodes[a.prevIndex]))) {
          k++;
          if(k > list.size() - 1) break;
          a = (Crossing)list.elementAt(k);
          paramA = a.param;
        }
        list.insertElementAt(c,k);
      }
    }
  }
  
  /**
   * atan2 of the cross and dot products gives the turn from ab to ac in (-π, π]. Example: b due
   * east of a and c due north gives π/2.
   */
  private double signedAngle(Node a, Node b, Node c) {
    double ux = b.coordX - a.coordX, uy = b.coordY - a.coordY;
    double vx = c.coordX - a.coordX, vy = c.coordY - a.coordY;
    double angle = Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy);
    if(angle - Math.PI > 0) return angle - Math.PI;
    else return angle;
  }

  /**
   * Maps the turn into [0, 2π), so c due south gives -π/2 + 2π = 3π/2.
   */
  private double normalizedAngle(Node a, Node b, Node c) {
    double angle = signedAngle(a,b,c);
    if(angle < 0) return angle + 2 * Math.PI;
    else return angle;
  }
  
  private boolean computeCrossings(int index1, int index2) {
    Vector list = new Vector();
    int start = 0;
    // An edge ending at node 0 shares that node with edge 0, so edge 0 is skipped.
    if(index2 == 0) start = 1;
    double edgeLength = distance(nodes[index1],nodes[index2]);
    // Only edges below index1-1 are tested, so each pair of non-adjacent edges is tested once, by
    // the later edge. Example: with six nodes, edge 4→5 tests edges 0, 1 and 2.
    for(int k = start; k < index1 - 1; k++) {
      if((k+1) % nodeCount == index1 || k == index2 || (k+1) % nodeCount == index2) continue;
      // skip computing two crossings for adjacent segments 
      double sideLength = distance(nodes[k],nodes[(k+1) % nodeCount]);
      Node crossingPoints[] = intersect(nodes[k], nodes[(k+1) % nodeCount], nodes[index1], nodes[index2]);
      if(crossingPoints != null)
        for(int i = 0; i < crossingPoints.length; i++) {
          Node pt = crossingPoints[i];
          Crossing c;
          // Calls from computeHull pass index1 < index2 except on the closing edge, which the
          // second clause excludes. So nextIndex is index1 there and param measures from
          // nodes[index1].
          if(index1 >= index2 && !(index1 == nodeCount - 1 && index2 == 0)) 
            c = new Crossing(pt.coordX,pt.coordY,null,index2,index1);
          else c = new Crossing(pt.coordX,pt.coordY,null,index1,index2);
          insertSorted(c,list,nodes[index1],edgeLength);
          Crossing c2 = new Crossing(pt.coordX,pt.coordY,c,k,(k + 1) % nodeCount);
          // two crossings for each pair of segments, one on each segment
          c.twin = c2;
          // The twin joins edge k's list, which an earlier call has already stored in crossings.
          insertSorted(c2,(Vector)crossings.elementAt(k),nodes[k],sideLength);
        }
    }
    // Replaces whatever is in slot index1. Calls must therefore run in increasing index1, so later
    // edges add twins to this list only after it is stored.
    crossings.setElementAt(list,index1);
    // True when this edge crosses none of the earlier edges.
    return list.isEmpty();
  }
  
  private boolean isCollinear(Node a, Node b, Node c) {
    boolean answer = false;
    // Example: (0,0), (1,0), (2,0.0004) gives a cross product of 0.0004, below EPSILON, so they
    // count as collinear.
    if(distance(a,c) < EPSILON) return true;
    if(Math.abs(b.coordX - a.coordX) < EPSILON && Math.abs(b.coordX - c.coordX) < EPSILON)
      answer = true;
    else 
    answer = Math.abs((b.coordX - a.coordX) * (c.coordY - a.coordY) -
                      (c.coordX - a.coordX) * (b.coordY - a.coordY)) < EPSILON;
    return answer;
  }

  private void computeHull() {
    initNodes();
    // With two or fewer live nodes hull stays empty, so fillPolygon fills nothing and area returns
    // 0.
    if(nodeCount <= 2) return;
    initHull();
    if(hull.size() <= 2) return;
    boolean interiorHull = true;
    for(int k = 0; k < nodeCount; k++)
      crossings.addElement(new Vector());
    // Increasing order is required by computeCrossings' setElementAt.
    for(int k = 1; k < nodeCount; k++) {
      if(!computeCrossings(k - 1, k)) interiorHull = false;
    }
    if(!computeCrossings(nodeCount - 1, 0)) interiorHull = false;
    // Each vertex is followed by its edge's crossings, nearest first, which is the order met when
    // walking the polygon.
    for(int k = 0; k < nodeCount; k++) {
      boundaryList.addElement(nodes[k]);
      if(!interiorHull && crossings.size() > k && crossings.elementAt(k) != null &&
          ((Vector)crossings.elementAt(k)).size() != 0) {
        Vector vector = (Vector)crossings.elementAt(k);
        for(int j = 0; j < vector.size(); j++)
          boundaryList.addElement(vector.elementAt(j));
      }
    }
    if(interiorHull) { hull = boundaryList; return; }
    
    // link coinciding nodes into rings
    for(int i = 0; i < boundaryList.size(); i++) {
      Node pt = (Node)boundaryList.elementAt(i);
      // k < i-1 skips the node directly before pt.
      for(int k = 0; k < i - 1; k++) {
        Node q = (Node)boundaryList.elementAt(k);
        if(Math.abs(pt.coordX - q.coordX) < EPSILON && Math.abs(pt.coordY - q.coordY) < EPSILON) {
          // A last entry coinciding with the first repeats the start, so it is removed instead of
          // linked.
          if(!(i == boundaryList.size() - 1 && k == 0)) {
            pt.next = q;
            // A lone q forms a two-node cycle with pt. Otherwise the walk finds the node before q
            // and splices pt in, keeping the ring cyclic.
            if(q.next == null) { q.next = pt; break; }
          Node last = q;
          while(last.next != q) 
            last = last.next;
          last.next = pt;
          break;
          }
          else boundaryList.removeElementAt(boundaryList.size() - 1);
        }
      }
    }
    int index = 0;
    // index is where traced nodes go in hull. previousIndex starts as the hull vertex before
    // hull[0].
    Node currentNode = (Vertex)hull.elementAt(index++);
    int size = hull.size();
    int previousIndex = ((Vertex)hull.lastElement()).index;
    // size is the original hull count, so only the original hull edges are visited while traced
    // nodes are inserted.
    for(int k = 0; k < size; k++) {
      Node nextNode = (Node)hull.elementAt(index % hull.size());
      int currentIndex = ((Vertex)currentNode).index;
      int nextIndex = ((Vertex)nextNode).index;
      // does a node linked to the current vertex lie next to the next hull vertex?
      boolean linked = false;
      if(nodes[currentIndex].next != null) {
        Node linkNode = nodes[currentIndex].next;
        while(linkNode != nodes[currentIndex]) {
          if(linkNode instanceof Vertex &&
             (Math.abs(((Vertex)linkNode).index - nextIndex) == 1 ||
              Math.abs(((Vertex)linkNode).index - nextIndex) == nodeCount - 1)) {
            linked = true;
            break;
          }
          linkNode = linkNode.next;
        }
      }
      // A difference of nodeCount-1 covers the wrap between node 0 and the last node.
      if(!(linked ||
         Math.abs(currentIndex - nextIndex) == 1 || 
         Math.abs(currentIndex - nextIndex) == nodeCount - 1)) {
        // Direction 1 walks toward increasing indices, -1 toward decreasing ones; it picks the
        // neighbour with the smaller signed angle toward the target.
        int direction = 
        (signedAngle(currentNode,nodes[(currentIndex + 1) % nodeCount],nodes[nextIndex]) <
        signedAngle(currentNode,nodes[currentIndex == 0 ? nodeCount - 1 : currentIndex - 1],
                  nodes[nextIndex])) ? 1 : -1;
        while(true) {
          if(currentNode.samePoint(nextNode)) break;
          if(currentNode.next != null) { // the current node coincides with other nodes:
                                         // follow the link with the widest angle
            Node linkNode = currentNode;
            Node bestLink = currentNode;
            double maxAngle = 0;
            do {
              if(linkNode instanceof Vertex) { 
                // Tries both neighbours of each linked vertex. Example with eight nodes: index 5
                // tries 4 with direction -1, then 6 with direction 1; index 0 tries 7, then
                // (7+2)%8 = 1. The widest angle at the current vertex, measured from the previous
                // vertex, wins.
                int i = ((Vertex)linkNode).index == 0 ? nodeCount - 1 : ((Vertex)linkNode).index - 1;
                for(int j = -1; j < 2; j = j + 2) {
                  if(previousIndex != i) {
                    double d = normalizedAngle(nodes[currentIndex],nodes[previousIndex],nodes[i]);
                    if(d > maxAngle) {
                      maxAngle = d;
                      bestLink = linkNode;
                      direction = j;
                    }
                  }
                  i = (i + 2) % nodeCount; // from the previous vertex to the following one
                }
              }
              else { // a crossing
                  // A linked crossing counts only when its twin lies on the edge starting at the
                  // current vertex. Its own edge's ends are the candidates, and the move goes to
                  // the twin.
                  if(linkNode != currentNode) {
                    Crossing c = ((Crossing)linkNode).twin;
                    if(c.nextIndex == currentIndex) {
                      if(!(currentNode.samePoint(nodes[((Crossing)linkNode).nextIndex])) &&
                         previousIndex != ((Crossing)linkNode).nextIndex) {
                        double d = normalizedAngle(currentNode,nodes[previousIndex],nodes[((Crossing)linkNode).nextIndex]);
                        if(d > maxAngle) {
                          maxAngle = d;
                          bestLink = c;
                          direction = -1;
                        }
                      }
                      if(!(currentNode.samePoint(nodes[((Crossing)linkNode).prevIndex])) &&
                         previousIndex != ((Crossing)linkNode).prevIndex) {
                        double d = normalizedAngle(currentNode,nodes[previousIndex],nodes[((Crossing)linkNode).prevIndex]);
                        if(d > maxAngle) {
                          maxAngle = d;
                          bestLink = c;
                          direction = 1;
                        }
                      }
                    }
                  }
              }
              linkNode = linkNode.next;
            } while(linkNode != currentNode);
            linked = false;
            if(bestLink != currentNode) {
              currentNode = bestLink;
              if(currentNode instanceof Vertex) currentIndex = ((Vertex)currentNode).index;
              linked = true;
            }
          }
          if(currentNode instanceof Vertex) { // both currentNode and nextNode are vertices
            int next = (direction == 1 ? (currentIndex + 1) % nodeCount : 
                        currentIndex == 0 ? nodeCount - 1 : currentIndex - 1);
            int nextCrossingIndex = (direction == 1 ? currentIndex :
                        currentIndex == 0 ? nodeCount - 1 : currentIndex - 1);
            linked = false;
            Node nextCrossing = null;
            // Because crossings[k] is ordered from nodes[k], the nearest crossing is the first of
            // crossings[currentIndex] going forward and the last of crossings[currentIndex-1]
            // going back. Crossings on either end vertex are skipped.
            int n = (direction == 1) ? 0 : ((Vector)crossings.elementAt(nextCrossingIndex)).size();
            if(direction == 1)
              while(n < ((Vector)crossings.elementAt(currentIndex)).size()) {
                nextCrossing = (Node)((Vector)crossings.elementAt(currentIndex)).elementAt(n);
                if(nextCrossing.samePoint(nodes[currentIndex]) ||
                   nextCrossing.samePoint(nodes[next])) 
                   n++;
                else { linked = true; break; }
              }
            else
              while(n > 0) {
                n--;
                nextCrossing = (Node)((Vector)crossings.elementAt(nextCrossingIndex)).elementAt(n);
                if(nextCrossing.samePoint(nodes[currentIndex]) ||
                   nextCrossing.samePoint(nodes[next])) 
                  continue;
                else { linked = true; break; }
              }
            // With no crossing in between, step to the neighbouring vertex.
            if(!linked) {
              currentNode = nodes[next];
              previousIndex = currentIndex;
            }
            else currentNode = nextCrossing;
          }
          else {
            // At a crossing, switch to the twin on the other edge. A twin sitting on one of that
            // edge's end vertices continues from that vertex.
            Crossing c = ((Crossing)currentNode).twin;
            if(currentNode.samePoint(nodes[c.nextIndex])) { currentNode = nodes[c.nextIndex]; }
            else if(!currentNode.samePoint(nodes[c.prevIndex])) {
              if(!linked) 
                direction = normalizedAngle(currentNode,nodes[currentIndex],nodes[c.nextIndex]) < normalizedAngle(currentNode,nodes[currentIndex],nodes[c.prevIndex]) ? 1 : -1;
              currentNode = c; currentIndex = direction == 1 ? c.nextIndex : c.prevIndex;
              // step along the boundary list to the next node
              // that is not a crossing already on the hull
              do {
                // Steps through boundaryList with wrap-around, skipping crossings already inserted
                // into hull.
                int i = (boundaryList.indexOf(currentNode)+ direction) % boundaryList.size();
                if(i < 0) i = boundaryList.size() - 1;
                currentNode = (Node)boundaryList.elementAt(i);
              } while(currentNode instanceof Crossing && hull.indexOf(currentNode) != -1);
            }
            else currentNode = nodes[c.prevIndex];
          }
          if(currentNode instanceof Vertex) currentIndex = ((Vertex)currentNode).index;
          // The target is already in hull, so reaching it ends the trace without inserting it
          // again.
          if(nextNode.samePoint(currentNode)) break;
          hull.insertElementAt(currentNode,index++);
          // Stops both loops once index passes twice the boundary size, with k = size ending the
          // outer loop.
          if(index > boundaryList.size() * 2) { k = size; break; }
        }
      }
      else previousIndex = currentIndex;
      // index++ steps past nextNode, which is already in hull.
      currentNode = nextNode;
      index++;
      if(index > boundaryList.size() * 2) break;
    }
  }
 
  /**
   * Reads the hull from the last update, rounding each node and shifting it by the applet offset.
   */
  public void fillPolygon(Graphics g) {
    int xPoints[] = new int[hull.size()];
    int yPoints[] = new int[hull.size()];
    for(int k = 0; k < hull.size(); k++) {
      xPoints[k] = (int)Math.round(((Node)hull.elementAt(k)).coordX) + applet.offsetX;
      yPoints[k] = (int)Math.round(((Node)hull.elementAt(k)).coordY) + applet.offsetY;
    }
    g.fillPolygon(xPoints, yPoints, hull.size());
  }
  
  public void paintFilled(Graphics g) {
    if(!enabled) return;
    // Fills only after colorChanged is set.
    if(colorChanged) { g.setColor(fillColor); fillPolygon(g); }
  }

  /**
   * Strokes every edge of the live points, including the closing edge from the last point to the
   * first; hull is not used.
   */
  public void draw(Graphics g, boolean imageUpdate) {
    if(!enabled) return;
    g.setColor(strokeColor);
    for(int k = 0; k < points.length; k++)
      drawSegment(points[k].posX, points[k].posY, 
                  points[(k + 1) % points.length].posX, points[(k + 1) % points.length].posY,
                  lineWidth, true, g);
  }
  
  /**
   * Returns the smallest distance to the point Segment.pick gives on each edge. Edges where pick
   * returns null are ignored, and 1e9 comes back when every edge does.
   */
  double distanceToBoundary(double x, double y) {
    double distance =  1.0e9;
    Point2 p12, p1, p2;
    double dist12;
    for(int k = 0; k < points.length; k++) {
      p1 = points[k];
      p2 = points[(k + 1) % points.length];
      p12 = (new Segment(p1,p2)).pick(x,y);
      if(p12 != null) {
        dist12 = p12.distanceTo(x,y);
        if(dist12 < distance) distance = dist12;
      }
    }
    return distance;
  }
  
  /**
   * Edge k runs from points[k] to points[(k+1)%length]. The closest edge index is returned only
   * when it is under distanceLimit.
   */
  public int edgeIndexNear(double x, double y, double distanceLimit) {
    int index = -1;
    Point2 p12, p1, p2;
    double distance =  1.0e9, dist12;
    for(int k = 0; k < points.length; k++) {
      p1 = points[k];
      p2 = points[(k + 1) % points.length];
      p12 = (new Segment(p1,p2)).pick(x,y);
      if(p12 != null) {
        dist12 = p12.distanceTo(x,y);
        if(dist12 < distance) { distance = dist12; index = k; }
      }
    }
    if(distance < distanceLimit) return index;
    else return -1;
  }

  public boolean isNear(int x, int y, double eps) {
    return (edgeIndexNear(x, y, eps) != -1);
  }

  /**
   * Moves each point by the drag offset (toX-fromX, toY-fromY).
   */
  public void translate(int fromX, int fromY, double toX, double toY) {
    for(int k = 0; k < points.length; k++)
      points[k].moveTo(fromX, fromY, points[k].posX + toX - fromX, points[k].posY + toY - fromY);
  }

  public void projectTo(double mx, double my, Point2 toPoint) {
    if(!enabled) return;
    double distance = Double.MAX_VALUE;
    Point2 p12, p1 = null, p2 = null;
    Point2 closest = null, start = null, end = null;
    double dist12, minimalParam = 0;
    int minimalEdge = 0;
    boolean atVertex = true;
    // nearest vertex
    for(int k = 0; k < points.length; k++) {
      dist12 = points[k].distanceTo(mx,my);
      if(dist12 < distance) { distance = dist12; minimalEdge = k; }
    }   
    // An edge point replaces the nearest vertex only if strictly closer. Here edge k-1 runs from
    // points[k-1] to points[k], so k=0 covers the closing edge, recorded as length-1.
    for(int k = 0; k < points.length; k++) {
      if(k == 0) p1 = points[points.length - 1];
      else p1 = points[k - 1];
      p2 = points[k];
      p12 = (new Segment(p1,p2)).pick(mx,my);
      if(p12 != null) {
        dist12 = p12.distanceTo(mx,my);
        if(dist12 < distance) { distance = dist12; atVertex = false; 
                                closest = p12; start = p1; end = p2;
                                if(k == 0) minimalEdge = points.length-1; else minimalEdge = k-1; }
      }
    }
    // At a vertex the fraction is zero and the encoded edge is the one starting at that vertex;
    // otherwise the fraction is distance from start over edge length.
    if(atVertex) {
      closest = points[minimalEdge];
      // Encodes the edge index above the low 10 bits and the fraction along the edge below them.
      // For example, edge 3 at a quarter of its length gives 3 * 1024 + 0.25 = 3072.25.
      // placeAlong recovers the edge with >> 10.
      minimalParam = minimalEdge << 10;
    }
    else minimalParam = start.distanceTo(closest.posX,closest.posY) / 
      start.distanceTo(end.posX,end.posY) + (minimalEdge << 10);
    // Both the encoded value and the position are written to toPoint.
    toPoint.setValue(minimalParam);
    toPoint.posX = closest.posX;
    toPoint.posY = closest.posY;
  }
  
  public boolean placeAlong(Point2 point) {
    // Returns true without moving the point when either is disabled.
    if (!point.enabled || !enabled) return true;
    // Decodes the value set by projectTo: (int)3072.25 >> 10 = 3, so edge 3 runs from points[3]
    // to points[4 % length].
    int minimalEdge = (int)point.getValue() >> 10;
    // The modulo wraps the last edge back to points[0].
    Segment segment = new Segment(points[minimalEdge], points[(minimalEdge+1)%points.length]);
    segment.placeAlong(point);
    return true;
  }
  
  /**
   * Trapezoid form of the shoelace formula over hull. Example: square (0,0),(2,0),(2,2),(0,2)
   * gives terms 0, 0, -8, 0; the absolute value halved is 4.
   */
  public double area() {
    if(nodeCount <= 2) return 0;
    double sum = 0;
    for(int k = 0; k < hull.size(); k++) {
      Node n0 = (Node)hull.elementAt(k);
      Node n1 = (Node)hull.elementAt((k + 1) % hull.size());
      sum += (n1.coordX - n0.coordX) * (n0.coordY + n1.coordY);
    }
    // Divides by the square of unitScale, as area scales with the square of length.
    return Math.abs(sum / (2.0 * CabriJava.unitScale * CabriJava.unitScale));
  }
  
  /**
   * enabled ends true only when every point is enabled with numeric coordinates; the loop stops at
   * the first failure. The hull is rebuilt only then, and visibility can only be cleared.
   */
  public void update() {
    enabled = true;
    for(int k = 0; k < points.length && enabled; k++) {
      if(!points[k].enabled) enabled = false;
      if(Double.isNaN(points[k].posX) || Double.isNaN(points[k].posY)) enabled = false;
    }
    if(enabled) {
      computeHull();
      for(int k = 0; k <= points.length; k++)
        if(points[k % points.length].attached || !points[k % points.length].visible)
          visible = false;
    }
  }
  
  /**
   * next links nodes at one spot into a cyclic ring, with null meaning no ring. samePoint uses
   * exact equality, unlike the EPSILON tests elsewhere.
   */
  public class Node {
    double coordX, coordY; 
    Node next = null;                  
    public Node(double x_, double y_) { coordX = x_; coordY = y_; }
    public boolean samePoint(Node node) { 
      if(coordX == node.coordX && coordY == node.coordY) return true;
      else return false;
    }
  }
  
  /**
   * index is the node's slot in nodes, kept current by removeNode; sameVertex also compares it.
   */
  public class Vertex extends Node {
    int index;
    public Vertex(double x_, double y_, int i) { super(x_,y_); index = i; }
    public boolean sameVertex(Vertex v) { 
      if(coordX == v.coordX &&
         coordY == v.coordY && 
         index == v.index) return true;
      else return false;
    }
  }
  
  /**
   * twin is the matching crossing on the other edge. param is the distance from nodes[nextIndex],
   * so a Crossing must be built after initNodes fills nodes.
   */
  public class Crossing extends Node {
    Crossing twin;
    int nextIndex, prevIndex;
    double param;
    public Crossing(double x_, double y_, Crossing twin_, int nextSide, int prevSide) { 
      super(x_, y_); twin = twin_; 
      nextIndex = nextSide;
      prevIndex = prevSide;
      param = distance(nodes[nextIndex], this);
    }
  }
}
