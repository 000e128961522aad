/*
 * Moves a sprite toward a target in equal fixed-point steps, spreading a diagonal move evenly over
 * the calls. setTarget must come before startMove, which reads the target and computes per-step
 * increments at unitScale (1000) precision plus a step count. Each advance adds one increment,
 * rounds the running position to whole units and translates the owner by the change; the last call
 * snaps the owner onto the target. frame and action are only stored for callers.
 */
package game.program.sprite;

import game.engine.Sprite;
import game.engine.common.Point;

public class MoveController {

    private Sprite owner;
    /**
     * ===== state =====
     */
    private int[] target = null;
    private boolean moving = false;
    private int frame = 0;

    /**
     * ===== pos ====
     */

    private int action = -1;

    /**
     * route is the destination in whole units; goal is the running position scaled by unitScale.
     */
    private Point route = new Point();
    private Point goal = new Point();


    /**
     * ===== calc ====
     */

    private int stepX;
    private int stepY;
    private int stepCount = 0;
    private int stepTotal = 0;

    /**
     * ===== render ====
     */
    private Point lastPos = null;
    private int pause = 0;

    /**
     * Step length along the longer axis in unitScale units, divided by scale; the default moves
     * one whole unit per step.
     */
    private int speed = unitScale;
    private int scale = 1;

    public static int unitScale = 1000;

    public MoveController(Sprite owner) {
        this.owner = owner;
    }

    public void setTarget(int x, int y) {
        if (target == null) target = new int[2];
        target[0] = x;
        target[1] = y;
    }

    public int[] getTarget() {
        return target;
    }

    public void clearTarget() {
        target = null;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setMoving(boolean state) {
        this.moving = state;
    }

    public boolean isMoving() {
        return moving;
    }

    public int getFrame() {
        return frame;
    }

    public int getAction() {
        return action;
    }

    public void setFrameAndAction(int frame, int action) {
        this.frame = frame;
        this.action = action;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void startMove() {
        this.route.set(target[0], target[1]);
        this.goal.set(owner.x * unitScale, owner.y * unitScale);

        int signX = 0, signY = 0;
        int dx = route.getX() - owner.x;
        int dy = route.getY() - owner.y;

        if (dx == 0 && dy == 0) {
            moving = false;
            return;
        }

        if (dx != 0) {
            signX = dx / Math.abs(dx);
        }
        if (dy != 0) {
            signY = dy / Math.abs(dy);
        }

        // The longer axis takes the full step and the shorter a proportional one. With dx 5, dy 2,
        // speed 1000 and scale 1: stepX 1000, stepY 400, stepTotal 5.
        if (Math.abs(dx) > Math.abs(dy)) {
            stepX = signX * speed / scale;
            stepY = Math.abs((speed * dy / dx)) * signY / scale;
            stepTotal = scaleStep(dx, stepX);
        } else {
            stepY = signY * speed / scale;
            stepX = Math.abs((speed * dx / dy)) * signX / scale;
            stepTotal = scaleStep(dy, stepY);
        }
        stepCount = 0;
        lastPos = null;
        moving = true;

    }

    /**
     * Steps to cover length, rounded half up from the tenths digit; length and speed share a sign,
     * so the result is positive.
     */
    private int scaleStep(int length, int speed) {
        length *= unitScale;
        if (length * 10 / speed % 10 >= 5) return length / speed + 1;
        else return length / speed;
    }

    public boolean advance() {
        boolean done = true;
        if (moving) {
            if (lastPos == null) lastPos = new Point(owner.x, owner.y);
            stepCount++;
            goal.x += stepX;
            goal.y += stepY;
            // With stepY 400 from y 0, goal.y reads 400 then 800, so the owner moves 0 and then 1
            // in y.
            Point temp = toTile(goal);
            if (stepCount < stepTotal) {
                int dx = temp.getX() - lastPos.x;
                int dy = temp.getY() - lastPos.y;
                owner.translate(dx, dy);
                done = false;
            } else {
                // The last step moves straight to route, absorbing any rounding left in goal.
                int dx = route.x - lastPos.x;
                int dy = route.y - lastPos.y;
                owner.translate(dx, dy);
                moving = false;
                done = true;
            }
            lastPos.copyFrom(temp);
        }
        return done;
    }

    private Point toTile(int x, int y) {
        int tileX;
        int tileY;
        // Rounds half up to a whole unit: 1500 gives 2 and 1499 gives 1.
        if (x / (unitScale / 10) % 10 >= 5) tileX = x / unitScale + 1;
        else tileX = x / unitScale;
        if (y / (unitScale / 10) % 10 >= 5) tileY = y / unitScale + 1;
        else tileY = y / unitScale;
        return new Point(tileX, tileY);
    }

    private Point toTile(Point temp) {
        return toTile(temp.x, temp.y);
    }
}
