/**
 * Places this point at the inverse of target in the circle of arc, or of agent when arc is
 * null.
 */
class SeekPoint extends Point2 {
    Point2 target;
    CircleFigure agent;
    /**
     * When arc is set, it takes precedence over agent as the circle of inversion.
     */
    Arc arc = null;

    public SeekPoint(Point2 target, CircleFigure agent) {
        super(0D, 0D);
        visible = false;
        this.target = target;
        this.agent = agent;
    }

    public SeekPoint(Point2 target, Arc arc) {
        super(0D, 0D);
        visible = false;
        this.target = target;
        this.arc = arc;
    }

    public void moveTowards() {
        double agent_x, agent_y, agent_radius;
        Point2 agent_center;
        if (arc != null) {
            agent_x = arc.center.posX;
            agent_y = arc.center.posY;
            agent_radius = arc.radius;
            agent_center = arc.center;
        } else {
            agent_x = agent.center.posX;
            agent_y = agent.center.posY;
            agent_radius = agent.radius;
            agent_center = agent.center;
        }
        visible = false;
        double dx = target.posX - agent_x;
        double dy = target.posY - agent_y;
        // A target within 0.01 of the centre on both axes has no finite inverse, so the point is
        // disabled.
        if ((Math.abs(dx) < 0.01D) && (Math.abs(dy) < 0.01D)) {
            enabled = false;
            return;
        }
        // Each axis computes (r·|d|/dist)²/d = r²·d/dist², giving C + r²·(T−C)/|T−C|². With centre
        // (0,0), radius 2 and target (4,0): tmp = 2·4/4 = 2, so posX = 4/4 = 1. An axis offset of
        // 0.01 or less snaps that coordinate to the centre.
        double dist = agent_center.distanceTo(target.posX, target.posY);
        if (Math.abs(dx) > 0.01D) {
            double tmp = agent_radius * Math.abs(agent_x - target.posX) / dist;
            this.posX = tmp * tmp / dx + agent_x;
        } else
            this.posX = agent_x;
        if (Math.abs(dy) > 0.01D) {
            double tmp = agent_radius * Math.abs(agent_y - target.posY) / dist;
            this.posY = tmp * tmp / dy + agent_y;
        } else
            posY = agent_y;
    }

    public void update() {
        DrawableObject focus = null;
        if (arc != null)
            focus = arc;
        else
            focus = agent;
        // The point is recomputed only while both the circle and the target are enabled.
        if ((focus.enabled) && (target.enabled)) {
            moveTowards();
            enabled = true;
        } else {
            enabled = false;
        }
    }
}
