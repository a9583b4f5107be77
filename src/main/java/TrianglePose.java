/**
 * Keeps a line anchored at vertexA. Its end is placed 3000 units from vertexA towards vertexB,
 * then rotated about vertexA by half the angle rawAngle reports between vertexB and vertexC.
 * Dragging moves all three vertices together. update recomputes the end and the label handle's
 * offset from the current vertex positions.
 */
public class TrianglePose extends DirectedLine {
    Point2 vertexB;

    Point2 vertexC;

    public TrianglePose(Point2 vertexA, Point2 vertexB, Point2 vertexC) {
        super(vertexA, vertexA.posX, vertexA.posY);
        this.vertexB = vertexB;
        this.vertexC = vertexC;
    }

    public void translate(int fromX, int fromY, double dx, double dy) {
        // x and y are the new pointer position. Subtracting the drag origin turns them into the
        // offset applied to every vertex.
        dx -= fromX;
        dy -= fromY;
        start.posX += dx;
        start.posY += dy;
        vertexB.posX += dx;
        vertexB.posY += dy;
        vertexC.posX += dx;
        vertexC.posY += dy;
    }

    /** A drag moves the three vertices, not the direction. */
    public void moveTo(int fromX, int fromY, double x, double y) {
        translate(fromX, fromY, x, y);
    }

    public void update() {
        double d;
        // vertexB must differ from vertexA, otherwise d below would be zero.
        if ((start.enabled) && (vertexB.enabled) && (vertexC.enabled)
                && ((vertexB.posX != start.posX) || (vertexB.posY != start.posY))) {
            d = Math.sqrt((vertexB.posX - start.posX) * (vertexB.posX - start.posX)
                    + (vertexB.posY - start.posY) * (vertexB.posY - start.posY));
            end.posX = start.posX + (vertexB.posX - start.posX) * 3000D / d;
            end.posY = start.posY + (vertexB.posY - start.posY) * 3000D / d;
            // When vertexB and vertexC coincide, no rotation is applied and the end stays on the
            // line towards vertexB.
            if ((vertexB.posX != vertexC.posX) || (vertexB.posY != vertexC.posY)) {
                double alpha = start.rawAngle(vertexB.posX, vertexB.posY, vertexC.posX, vertexC.posY) / 2D;
                if ((vertexB.posX == vertexC.posX) && (vertexB.posY > vertexC.posY))
                    alpha = Math.PI / 2D;
                end.rotateAround(start, Math.cos(alpha), Math.sin(alpha));
            }
            enabled = true;
            visible = (applet.showConstructionLines) && (start.visible) && (vertexB.visible)
                && (vertexC.visible) && (!start.attached)
                && (!vertexB.attached) && (!vertexC.attached);
        } else {
            enabled = false;
        }
        if (handle != null) {
            // d is the angle rawAngle gives from a point 1000 units along +x from start to end.
            // The handle sits signedDistance along that direction and perpDistance across it. This
            // step runs even when the line is disabled, using the last end.
            d = start.rawAngle(start.posX + 1000D, start.posY, end.posX, end.posY);
            handle.offsetX = handle.signedDistance * Math.cos(d) + handle.perpDistance * Math.sin(d);
            handle.offsetY = handle.signedDistance * Math.sin(d) - handle.perpDistance * Math.cos(d);
        }
    }
}
