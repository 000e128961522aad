package game.program.sprite;

import game.engine.ImageCache;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Missile whose death shows a strip falling from the top of the view onto the target before the
 * blast plays. Only roles 3, 7 and 10 get frame tables here, and SpriteFactory builds this class
 * only for those roles.
 */
public class StripSprite extends Missile {

    private Image stripImage = null;
    private byte[] offsetX = null;
    private byte[] width = null;
    private byte[] flow = null;
    private int tick;
    private int fCounter;
    private boolean isArrived = false;
    private int startX;
    private int currentY;
    private int dropSteps = 4;
    private int ySpeed;

    public StripSprite(BattleRole owner, int type, int speedVal, int angleVal) {
        super(owner, type, speedVal, angleVal);

        stripImage = ImageCache.getImage(new StringBuffer().append("/role/ss")
                .append(owner.roleIndex).append(".png").toString());

        // offsetX and width pick one column of the strip image. flow is the column order, cycled
        // once per drawn frame.
        switch (owner.roleIndex) {
            case 10:
                offsetX = new byte[]{0, 16};
                width = new byte[]{16, 16};
                flow = new byte[]{0, 1};
                break;
            case 7:
                offsetX = new byte[]{0, 10, 21, 35};
                width = new byte[]{10, 11, 14, 19};

                if (type == 0) flow = new byte[]{0, 1};
                else flow = new byte[]{1, 2, 3};
                break;
            case 3:
                offsetX = new byte[]{0, 17, 25};
                width = new byte[]{16, 7, 3};

                if (type == 0) flow = new byte[]{2, 1};
                else flow = new byte[]{2, 1, 0, 1};
                break;
        }

    }

    protected void onFinish() {
        state = 3;
        if (phase == 3) notifyHit();
        if (mode == 2) setPosition(targetX, targetY);
        owner.battle.handleHit(this, zone, hitCol, hitRow);
    }

    /**
     * Draws the strip dropping onto the target, then the blast frames once it has arrived.
     */
    protected void drawDeath(Graphics g) {
        // Ends the sprite once every blast frame has been shown.
        if (deathFrame >= deathFrameOrder.length) {
            onOutOfRange();
            return;
        }
        int tailY = this.targetY;
        // On the first call the strip starts at the view's top edge and covers the distance in
        // `dropSteps` (4) moves, e.g. 0 to 100 gives 25 per call. The step rounds up, so a target 1 to 3
        // px below the top is reached too, and one at or above the top is reached on the next call.
        if (tick == 0) {
            startX = this.targetX;
            currentY = owner.battle.viewY();
            ySpeed = (tailY - currentY + dropSteps - 1) / dropSteps;
        } else if (!isArrived) {
            currentY += ySpeed;
            if (currentY >= tailY) {
                isArrived = true;
                currentY = tailY;
            }
        }

        fCounter = flow[tick % flow.length];
        int drawX = startX - owner.battle.viewX();
        int drawY = currentY - owner.battle.viewY();

        if (owner.roleIndex != 10) {
            // Tiles the strip from the screen top down and cuts the last tile at the target's
            // screen y.
            for (int i = 0; i < drawY; i += stripImage.getHeight()) {
                int r = 0;
                if (i + stripImage.getHeight() < tailY - owner.battle.viewY())
                    r = stripImage.getHeight();
                else r = tailY - owner.battle.viewY() - i;
                // Clips to one column and shifts the image left by its offset, e.g. offset 21 and
                // width 14 show columns 21-34 centred on drawX.
                g.setClip(drawX - (width[fCounter] >> 1), i, width[fCounter], r);
                g.drawImage(stripImage, drawX - offsetX[fCounter] - (width[fCounter] >> 1), i,
                        Graphics.LEFT | Graphics.TOP);
            }
        } else {
            // Role 10 draws a single piece whose bottom edge sits at the current y.
            int r = drawY - stripImage.getHeight();
            g.setClip(drawX - (width[fCounter] >> 1), r, width[fCounter], stripImage.getHeight());
            g.drawImage(stripImage, drawX - offsetX[fCounter] - (width[fCounter] >> 1), r,
                    Graphics.LEFT | Graphics.TOP);
        }

        tick++;

        // The blast starts only after the strip reaches the target, advancing one deathFrameOrder entry
        // per call.
        if (isArrived) {
            int r = x - (deathWidths[deathFrameOrder[deathFrame]] >> 1) - owner.battle.viewX();
            int q = y - (deathImage.getHeight() >> 1) - owner.battle.viewY();
            g.setClip(r, q, deathWidths[deathFrameOrder[deathFrame]], deathImage.getHeight());
            g.drawImage(deathImage, r - deathOffsets[deathFrameOrder[deathFrame]], q, Graphics.LEFT | Graphics.TOP);

            deathFrame++;
        }
        // The strip and blast narrow the clip; later drawing in the frame gets the screen's back.
        owner.battle.applyClip(g);

    }

}
