package game.program.sprite;

import game.program.GraphicsUtil;
import javax.microedition.lcdui.Graphics;

/**
 * Missile that damages every enemy its path passes near, each at most once, and draws a blast at
 * each hit point.
 */
public class BeamSprite extends Missile {


    private int[][] hits = null;
    public boolean multiTarget = false;

    public BeamSprite(BattleRole owner, int type, int x, int y) {
        super(owner, type, x, y);

        if (accelX > 0) multiTarget = true;
        else multiTarget = false;

    }

    protected boolean tryHit() {
        // Nothing is tested on the first step, before prevX and prevY hold a previous position.
        if (duration <= 0) return false;

        int[][] dot = null;

        // Lists every integer point from the previous to the current position, both ends included,
        // one per unit along the longer axis.
        if (prevX == cx) {
            dot = new int[Math.abs(prevY - cy) + 1][2];
            int dir = prevY < cy ? 1 : -1;
            for (int k = 0; k < dot.length; k++) {
                dot[k][0] = prevX;
                dot[k][1] = prevY + dir * k;
            }
        } else if (prevY == cy) {
            dot = new int[Math.abs(prevX - cx) + 1][2];
            int dir = prevX < cx ? 1 : -1;
            for (int k = 0; k < dot.length; k++) {
                dot[k][0] = prevX + dir * k;
                dot[k][1] = prevY;
            }
        } else if (Math.abs(prevX - cx) > Math.abs(prevY - cy)) {
            int dist = Math.abs(prevX - cx);
            int dir = prevX < cx ? 1 : -1;
            // The shorter axis uses a slope scaled by 10000: from (0,0) to (4,2) the ratio is
            // 5000, so point k=2 is (2,1).
            int ratio = (cy - prevY) * 10000 / dist;
            dot = new int[dist + 1][2];
            for (int k = 0; k < dot.length; k++) {
                dot[k][0] = prevX + dir * k;
                dot[k][1] = prevY + divRound(k * ratio, 10000);
            }
        } else {
            int dist = Math.abs(prevY - cy);
            int ratio = (cx - prevX) * 10000 / dist;
            int dir = prevY < cy ? 1 : -1;
            dot = new int[dist + 1][2];
            for (int k = 0; k < dot.length; k++) {
                dot[k][0] = prevX + divRound(k * ratio, 10000);
                dot[k][1] = prevY + dir * k;
            }
        }

        int[][] targets = collectTargets();

        for (int i = 0; i < targets.length; i++) {
            for (int k = 0; k < dot.length; k++) {
                // Counts as a hit when the squared distance is at most the target's weight
                // squared, so weight acts as a radius. One hit per target per call is enough.
                if ((targets[i][0] - dot[k][0]) * (targets[i][0] - dot[k][0])
                        + (targets[i][1] - dot[k][1]) * (targets[i][1] - dot[k][1])
                        <= owner.battle.roles[targets[i][2]].weight * owner.battle.roles[targets[i][2]].weight) {
                    addHit(targets[i][0], targets[i][1], owner.battle.roles[targets[i][2]]);
                    break;
                }
            }
        }

        return false;
    }

    /**
     * Returns {centreX, centreY, role index} for each active role of another signType, trimmed to
     * the number found.
     */
    private int[][] collectTargets() {
        int[][] tmp = new int[owner.battle.roles.length][3];
        int index = 0;

        for (int j = 0; j < tmp.length; j++) {
            if (owner.signType == owner.battle.roles[j].signType
                    || !owner.battle.roles[j].active) {
                continue;
            }
            tmp[index][0] = owner.battle.roles[j].getCenterX();
            tmp[index][1] = owner.battle.roles[j].getCenterY();
            tmp[index][2] = j;
            index++;
        }

        int[][] map = new int[index][3];
        System.arraycopy(tmp, 0, map, 0, index);

        return map;

    }

    public void step() {
        // A negative duration delays the beam. The new position is hit-tested against the old one
        // before prevX and prevY move up to it.
        if (duration >= 0) {
            updateFrame();
            cx = calcX();
            cy = calcY();
            tryHit();
            updateLink();
            recordPath(cx, cy);
            prevX = cx;
            prevY = cy;
            checkBounds();
        }
        duration++;
    }


    /**
     * Each entry is {x, y, blast frame, slotId}. A slotId already listed is ignored, so each
     * target takes damage once per beam.
     */
    private void addHit(int x, int y, BattleRole target) {
        if (hits == null) {
            hits = new int[1][4];
            hits[0][0] = x;
            hits[0][1] = y;
            hits[0][2] = 0;
            hits[0][3] = target.slotId;
        } else {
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
        // The bonus is an integer percentage: a base of 30 with damageBonus 20 gives 36.
        int damage = (owner.extraPower + power + owner.nameTag.hitType
                - (target.defense + target.nameTag.hitStrength)
                +
                (linkType + target.activeFactor)
                        * GraphicsUtil.hitRoll(attackType, target.agility)
                        )
                * (100 + damageBonus)
                / 100;

        owner.battle.onDamage(target, this, damage);
    }

    public void paint(Graphics g) {
        int drawX = x - (frameSize >> 1) - owner.battle.getOffsetX();
        int drawY = y - (image.getHeight() >> 1) - owner.battle.getOffsetY();

        int transform = 0;
        // In frameMode 2, animTick 4 draws with transform 1 and later ticks use transform 2 (the
        // MIDP mirror-and-rotate-180 and mirror values).
        if (frameMode == 2) {
            if (animTick == 4) transform = 1;
            else if (animTick > 4) transform = 2;
        }
        g.drawRegion(image, currentFrame, 0,
                frameSize, image.getHeight(), transform,
                drawX, drawY, Graphics.LEFT | Graphics.TOP);

        if (hits != null) {
            for (int j = 0; j < hits.length; j++) {
                // A blast frame of -1 marks a finished blast. The entry stays so its slotId still
                // blocks repeat hits.
                if (hits[j][2] >= 0) {
                    int r = hits[j][0] - (deathWidths[hits[j][2]] >> 1) - owner.battle.getOffsetX();
                    int q = hits[j][1] - (deathImage.getHeight() >> 1) - owner.battle.getOffsetY();
                    g.setClip(r, q, deathWidths[hits[j][2]], deathImage.getHeight());
                    g.drawImage(deathImage, r - deathOffsets[hits[j][2]], q, Graphics.LEFT | Graphics.TOP);
                    hits[j][2]++;
                    if (hits[j][2] >= deathWidths.length) hits[j][2] = -1;
                }
            }
        }
    }

}
