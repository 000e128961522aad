/*
 * A missile that hit-tests the whole segment it crossed in each step, not a single point, so one
 * shot can strike several enemy tanks. step has tryHit rasterize the points from the previous
 * position to the new one and test them against each active enemy's body circle. addHit keeps one
 * row per struck tank and deals damage only on its first strike; paint draws the beam frame, then
 * advances a blast animation at each hit point.
 */
package game.program.sprite;

import game.program.GraphicsUtil;
import javax.microedition.lcdui.Graphics;

public class BeamSprite extends Missile {


    /**
     * Null until the first hit; each row is {x, y, blast frame index, target slotId}, and the
     * frame index becomes -1 once that blast has finished.
     */
    private int[][] hits = null;
    public boolean multiTarget = false;

    public BeamSprite(BattleRole owner, int type, int speedVal, int angleVal) {
        super(owner, type, speedVal, angleVal);

        if (accelX > 0) multiTarget = true;
        else multiTarget = false;

    }

    protected boolean tryHit() {
        // Nothing is tested on the first step, before lastX and lastY hold a previous position.
        if (age <= 0) return false;

        // One point per unit along the longer axis, both ends included, so a step of length n
        // yields n + 1 points.
        int[][] dot = null;

        if (lastX == targetX) {
            dot = new int[Math.abs(lastY - targetY) + 1][2];
            int dir = lastY < targetY ? 1 : -1;
            for (int k = 0; k < dot.length; k++) {
                dot[k][0] = lastX;
                dot[k][1] = lastY + dir * k;
            }
        } else if (lastY == targetY) {
            dot = new int[Math.abs(lastX - targetX) + 1][2];
            int dir = lastX < targetX ? 1 : -1;
            for (int k = 0; k < dot.length; k++) {
                dot[k][0] = lastX + dir * k;
                dot[k][1] = lastY;
            }
        } else if (Math.abs(lastX - targetX) > Math.abs(lastY - targetY)) {
            int dist = Math.abs(lastX - targetX);
            int dir = lastX < targetX ? 1 : -1;
            int ratio = (targetY - lastY) * 10000 / dist;
            dot = new int[dist + 1][2];
            for (int k = 0; k < dot.length; k++) {
                dot[k][0] = lastX + dir * k;
                dot[k][1] = lastY + divRound(k * ratio, 10000);
            }
        } else {
            int dist = Math.abs(lastY - targetY);
            int ratio = (targetX - lastX) * 10000 / dist;
            int dir = lastY < targetY ? 1 : -1;
            dot = new int[dist + 1][2];
            for (int k = 0; k < dot.length; k++) {
                dot[k][0] = lastX + divRound(k * ratio, 10000);
                dot[k][1] = lastY + dir * k;
            }
        }

        int[][] targets = collectTargets();

        // A tank is struck when any point lies within bodyRadius of its center, compared in
        // squares; the break passes each tank to addHit at most once per step.
        for (int i = 0; i < targets.length; i++) {
            for (int k = 0; k < dot.length; k++) {
                if ((targets[i][0] - dot[k][0]) * (targets[i][0] - dot[k][0])
                        + (targets[i][1] - dot[k][1]) * (targets[i][1] - dot[k][1])
                        <= owner.battle.tanks[targets[i][2]].bodyRadius * owner.battle.tanks[targets[i][2]].bodyRadius) {
                    addHit(targets[i][0], targets[i][1], owner.battle.tanks[targets[i][2]]);
                    break;
                }
            }
        }

        return false;
    }

    /**
     * Rows are {centerX, centerY, tank index} for active tanks whose signType differs from the
     * owner's, compacted to that count; with none, tryHit tests nothing.
     */
    private int[][] collectTargets() {
        int[][] tmp = new int[owner.battle.tanks.length][3];
        int index = 0;

        for (int j = 0; j < tmp.length; j++) {
            if (owner.signType == owner.battle.tanks[j].signType
                    || !owner.battle.tanks[j].active) {
                continue;
            }
            tmp[index][0] = owner.battle.tanks[j].getCenterX();
            tmp[index][1] = owner.battle.tanks[j].getCenterY();
            tmp[index][2] = j;
            index++;
        }

        int[][] result = new int[index][3];
        System.arraycopy(tmp, 0, result, 0, index);

        return result;

    }

    public void step() {
        // A negative age delays the beam. The new position is hit-tested against the old one
        // before lastX and lastY move up to it.
        if (age >= 0) {
            updateFrame();
            targetX = calcX();
            targetY = calcY();
            tryHit();
            updateLink();
            setPosition(targetX, targetY);
            lastX = targetX;
            lastY = targetY;
            checkBounds();
        }
        // Age advances even while negative, so a delayed beam starts once the count reaches 0.
        age++;
    }


    private void addHit(int x, int y, BattleRole target) {
        if (hits == null) {
            hits = new int[1][4];
            hits[0][0] = x;
            hits[0][1] = y;
            hits[0][2] = 0;
            hits[0][3] = target.slotId;
        } else {
            // A tank already recorded is skipped, so it takes damage once per beam however many
            // steps cross it.
            for (int j = 0; j < hits.length; j++) {
                if (hits[j][3] == target.slotId)
                    return;
            }
            int[][] tmp = new int[hits.length + 1][4];
            System.arraycopy(hits, 0, tmp, 0, hits.length);
            tmp[hits.length][0] = x;
            tmp[hits.length][1] = y;
            tmp[hits.length][2] = 0;
            tmp[hits.length][3] = target.slotId;
            hits = tmp;
        }
        applyDamage(target);
    }

    private void applyDamage(BattleRole target) {
        // Attack minus defense plus the elemental term, scaled by linkId percent. Example: attack
        // 10, strength 130, defense 20, nameTag values 0, element powers 5 and 5 with a factor of
        // 1 give 130; linkId 20 makes 130 * 120 / 100 = 156.
        int damage = (owner.attack + strength + owner.nameTag.attack
                - (target.defense + target.nameTag.defense)
                +
                (elementPower + target.elementPower)
                        * GraphicsUtil.elementFactor(element, target.element)
                        )
                * (100 + linkId)
                / 100;

        owner.battle.applyDamage(target, this, damage);
    }

    public void paint(Graphics g) {
        int drawX = x - (frameW >> 1) - owner.battle.viewX();
        int drawY = y - (image.getHeight() >> 1) - owner.battle.viewY();

        int transform = 0;
        // In frameMode 2, frameState 4 draws with transform 1 and later ticks use transform 2 (the
        // MIDP mirror-and-rotate-180 and mirror values).
        if (frameMode == 2) {
            if (frameState == 4) transform = 1;
            else if (frameState > 4) transform = 2;
        }
        g.drawRegion(image, frameX, 0,
                frameW, image.getHeight(), transform,
                drawX, drawY, Graphics.LEFT | Graphics.TOP);

        if (hits != null) {
            for (int j = 0; j < hits.length; j++) {
                if (hits[j][2] >= 0) {
                    // One blast frame per paint: the clip is that frame's width centered on the
                    // hit, and the sheet is shifted left by the frame's offset so only that frame
                    // shows inside it.
                    int r = hits[j][0] - (deathWidths[hits[j][2]] >> 1) - owner.battle.viewX();
                    int q = hits[j][1] - (deathImage.getHeight() >> 1) - owner.battle.viewY();
                    g.setClip(r, q, deathWidths[hits[j][2]], deathImage.getHeight());
                    g.drawImage(deathImage, r - deathOffsets[hits[j][2]], q, Graphics.LEFT | Graphics.TOP);
                    hits[j][2]++;
                    if (hits[j][2] >= deathWidths.length) hits[j][2] = -1;
                }
            }
            // The blasts narrow the clip; later drawing in the frame gets the screen's back.
            owner.battle.applyClip(g);
        }
    }

}
