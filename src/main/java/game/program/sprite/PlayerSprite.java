/*
 * Draws a role's player character, choosing an image and an anchor from the animator's current
 * frame. The constructor loads a front image and a mirrored one and builds six anchors, three from
 * the role's hitOffsets row and three mirrored across the role's width. Frames 0 to 2 draw
 * images[0], frames 3 to 5 draw images[1], with effect images layered over them.
 */
package game.program.sprite;

import game.engine.ImageCache;
import game.engine.Sprite;
import game.program.model.SpriteFrame;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayerSprite extends Sprite {

    private BattleRole battle = null;

    public int gender;
    public Image[] images = new Image[2];
    public int drawX;

    public int drawY;
    public String title;
    public SpriteFrame[] effects = new SpriteFrame[4];

    private int[][] anchors = null;

    /**
     * One row per role at roleIndex - 1, holding three x, y pairs read in order into anchors 0 to
     * 2.
     */
    public static final int[][] hitOffsets = {
            {3, 0, 14, -6, 10, -4},
            {11, -7, 18, -15, 13, -9},
            {6, 0, 6, 0, 6, 0},
            {5, 0, 15, -8, 10, -3},
            {9, 3, 18, -4, 13, 0},
            {-5, -3, -5, -10, -6, -7},
            {3, -9, 3, -9, 3, -9},
            {8, 3, 15, 2, 12, 5},
            {7, 3, 18, -3, 16, 0},
            {6, -3, 18, -2, 15, 0},
            {3, 0, 17, -8, 10, -3},
            {0, -4, 14, -10, 6, -6}};

    public int attack;
    public int defense;
    public int hitDelay;
    public int hitBonus;

    public PlayerSprite(BattleRole battle, int gender) {
        this.battle = battle;
        this.gender = gender;

        String face = null;
        String back = null;
        switch (gender) {
            case 0:
                face = "girl.png";
                back = "girlB.png";
                break;
            case 1:
                face = "boy.png";
                back = "boyB.png";
                break;
        }

        images[0] = ImageCache.loadImageInto(new StringBuffer().append("/role/").append(face).toString(),
                2);

        images[1] = ImageCache.getImage(new StringBuffer().append("/role/").append(back).toString());
        // Without a cached back image, a copy mirrored with transform 2 is made and stored in
        // cache group 2 under the back path, so later players reuse it.
        if (images[1] == null) {
            // mirrored copy of the front image
            images[1] = Image.createImage(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), 2);
            ImageCache.getGroup(2).put(
                    new StringBuffer().append("/role/").append(back).toString(), images[1]);
        }

        anchors = new int[6][2];
        for (int i = 0; i < hitOffsets[battle.roleIndex - 1].length; i++) {
            anchors[i >> 1][i % 2] = hitOffsets[battle.roleIndex - 1][i];
        }
        for (int i = 3; i < 6; i++) {
            // Mirrors x across the role's width: width 40, anchor x 3 and image width 20 give 17.
            anchors[i][0] = (battle.width -
                    anchors[i - 3][0] - images[0].getWidth());
            anchors[i][1] = anchors[i - 3][1];
        }

    }

    public void setAttack(int attack, int defense, int power, int incPower) {
        this.attack = attack;
        this.defense = defense;
        this.hitDelay = power;
        this.hitBonus = incPower;
        // Maximum health is maxPower raised by incPower percent, e.g. 200 with 25 gives 250, and
        // health refills to it.
        battle.maxHealth = battle.maxPower * (100 + incPower) / 100;
        battle.health = battle.maxHealth;

    }

    public int getScreenX() {
        return battle.x + anchors[battle.getAnimator().getFrame()][0];
    }

    public int getScreenY() {
        return battle.y + anchors[battle.getAnimator().getFrame()][1];
    }

    public void paint(Graphics g) {
        drawX = battle.getViewX()
                + anchors[battle.getAnimator().getFrame()][0];
        drawY = battle.getViewY()
                + anchors[battle.getAnimator().getFrame()][1];

        // Resets the clip, which other sprites leave narrowed.
        battle.battle.applyClip(g);

        g.drawImage(images[battle.getAnimator().getFrame() / 3],
                drawX, drawY, Graphics.LEFT | Graphics.TOP);
        // Effect slots are drawn from 2 down to 0, so slot 0 ends on top.
        for (int i = 2; i >= 0; i--) {
            if (effects[i] != null && effects[i].images[battle.getAnimator().getFrame() / 3] != null) {
                g.drawImage(effects[i].images[battle.getAnimator().getFrame() / 3],
                        drawX + effects[i].xOffsets[battle.getAnimator().getFrame() / 3],
                        drawY + effects[i].yOffsets[battle.getAnimator().getFrame() / 3],
                        Graphics.LEFT | Graphics.TOP);
            }
        }

    }

}
