// intersection of a conic and a circle
class RopeSegment extends CircleConicIntersection {
    Arc target;
    public RopeSegment(Conic conic, Arc target, long packed) {
        super(conic, new CircleFigure(target.center, target.radius), packed);
        this.conic = conic;
        this.target = target;
// the circle handed to the superclass copies the arc's center and radius
        if (target.isOnCurve(posX, posY)) enabled = true;
        else enabled = false;
        recordIndex = new EdgeRecord(this, conic, target, branch).register();
    }

    public void update() {
        if (target.enabled && conic.enabled) {
            // Re-read the arc before solving so that a moved or resized arc is followed.
            circle.center = target.center;
            circle.radius = target.radius;
            solveIntersection(target);
            if (enabled == true) {
                if (!target.isOnCurve(posX, posY)) {
                    enabled = false;
                }
            }
        }
        else
            enabled = false;
    }

}
