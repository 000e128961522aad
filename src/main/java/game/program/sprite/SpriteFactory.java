/*
 * Builds and registers the missile a battle role fires, taking every setting from static tables
 * indexed by roleIndex (1 to 12) and shot type (0 or 1). create chooses the Missile subclass,
 * applies slot config and stats, sets origin and age, then loads the flight sheet, its frame
 * layout and a death animation. Last it checks the trigger and adds the sprite to the battle's
 * effects. Table arrays are handed over by reference, so changing one on a sprite changes it for
 * later sprites too.
 */
package game.program.sprite;

import game.engine.ImageCache;
import javax.microedition.lcdui.Image;

public class SpriteFactory {

    /**
     * Two rows per role, at (roleIndex - 1) * 2 + type, passed to configure in order.
     */
    private static final byte[][] typeSlots = {
            {0, 1, 0},
            {0, 1, 0},
            {0, 1, 0},
            {0, 1, 0},
            {2, 0, 0},
            {2, 0, 0},
            {0, 2, 0},
            {0, 2, 0},
            {0, 2, 1},
            {0, 2, 1},
            {0, 1, 0},
            {0, 1, 0},
            {2, 1, 0},
            {2, 1, 0},
            {0, 0, 1},
            {0, 0, 1},
            {0, 2, 0},
            {1, 2, 0},
            {0, 2, 0},
            {0, 2, 0},
            {0, 1, 0},
            {0, 1, 0},
            {0, 0, 0},
            {0, 1, 0}};

    /**
     * One entry per role; entries p * 2 and p * 2 + 1 give the frame count or offsets and the
     * widths for sheet p.
     */
    private static final byte[][][] stepData = {
            {
                    {2}, null,
                    {4}, null
            },
            {
                    {4}, null
            },
            {
                    null, null
            },
            {
                    {0, 8, 22, 36}, {8, 14, 14, 16},
                    {0, 10, 26, 42}, {10, 16, 16, 18}
            },
            {
                    {0, 11, 24, 36}, {11, 13, 12, 12},
                    {0, 10, 23, 36}, {10, 13, 13, 13}
            },
            {
                    {4}, null
            },
            {
                    {2}, null
            },
            {
                    null, null
            },
            {
                    {0, 7, 24, 38}, {7, 17, 14, 14},
                    {0, 11, 27, 41}, {11, 16, 14, 14}
            },
            {
                    {0, 9, 24, 35}, {9, 15, 11, 10}
            },
            {
                    {2}, null, {2}, null
            },
            {
                    null, null, {4}, null
            }
    };


    /**
     * Roles whose type 1 shot uses the type 0 sheet.
     */
    private static final byte[] typeIds = {2, 3, 6, 7, 8, 10, 11};
    private static final byte[] variantCounts = {1, 2, 3, 3, 1, 2, 2, 3, 1, 3, 1, 1};

    /**
     * Generic blast layout for zone 3; the next three arrays serve every other zone.
     */
    private static final short[] blastOffsetX = {0, 16, 40};
    private static final short[] blastWidth = {15, 23, 22};
    private static final short[] blastFrameIdx = {0, 1, 2};

    private static final short[] blastOffsetY = {0, 28, 66};
    private static final short[] blastHeight = {26, 37, 40};
    private static final short[] blastFrameOrder = {0, 1, 2};

    /**
     * Per role {offsets, widths, frame order} of a role-specific death strip, or {null} to fall
     * back to the generic blast.
     */
    private static final short[][][] stripData = {
            {{0, 26, 58}, {26, 32, 32}, {0, 1, 0, 1, 2, 1, 2, 1, 2}},
            {null},
            {null},
            {{0, 23, 58, 92}, {23, 35, 34, 33}, {0, 1, 2, 3, 2, 3, 2, 3, 2, 1, 0}},
            {null},
            {null},
            {null},
            {{0, 27, 43, 64, 88}, {27, 16, 21, 24, 32}, {0, 1, 2, 0, 1, 2, 3, 4}},
            {{0, 26, 59, 95}, {26, 33, 36, 24}, {0, 1, 2, 2, 3}},
            {null},
            {null},
            {{0, 33}, {33, 33}, {0, 1, 0, 1, 0, 1, 0, 1}}
    };

    /**
     * Per role and type: size, strength, element, elementPower and zone, copied onto the missile
     * in that order.
     */
    public static short[][][] statTable = {
            {{100, 130, 4, 5, 3}, {100, 130, 4, 5, 5}},
            {{160, 130, 2, 5, 3}, {160, 130, 2, 5, 5}},
            {{100, 130, 1, 5, 3}, {100, 130, 1, 5, 5}},
            {{100, 130, 3, 5, 3}, {100, 130, 3, 5, 5}},
            {{100, 100, 4, 5, 5}, {100, 100, 4, 5, 5}},
            {{140, 130, 2, 5, 3}, {140, 130, 2, 5, 3}},
            {{100, 130, 1, 5, 3}, {100, 130, 1, 5, 5}},
            {{100, 130, 3, 5, 3}, {100, 130, 3, 5, 5}},
            {{120, 150, 4, 5, 3}, {0, 150, 4, 5, 0}},
            {{100, 130, 2, 5, 3}, {100, 130, 2, 5, 5}},
            {{160, 130, 1, 5, 3}, {160, 130, 1, 5, 3}},
            {{100, 130, 3, 5, 3}, {100, 130, 3, 5, 5}},

    };


    /**
     * speed and angle go to the constructor. x and y become the origin.
     */
    public static Missile create(BattleRole owner, int speed, int angle, int type, int flying, int x, int y, int age) {
        // Roles 3 and 7 always get StripSprite; role 9 gets BeamSprite and role 10 StripSprite for
        // type 1 only; anything else is a plain Missile.
        Missile sprite = null;
        switch (owner.roleIndex) {
            case 3:
            case 7:
                sprite = new StripSprite(owner, type, speed, angle);
                break;
            case 9:
                if (type == 1)
                    sprite = new BeamSprite(owner, type, speed, angle);
                break;
            case 10:
                if (type == 1)
                    sprite = new StripSprite(owner, type, speed, angle);
                break;
        }
        if (sprite == null) sprite = new Missile(owner, type, speed, angle);

        byte[] config = typeSlots[(owner.roleIndex - 1) * 2 + type];
        sprite.configure(config[0], config[1], config[2]);

        sprite.size = statTable[owner.roleIndex - 1][type][0];
        sprite.strength = statTable[owner.roleIndex - 1][type][1];
        sprite.element = statTable[owner.roleIndex - 1][type][2];
        sprite.elementPower = statTable[owner.roleIndex - 1][type][3];
        sprite.zone = statTable[owner.roleIndex - 1][type][4];

        sprite.updateAccel();

        int offsetX = 0;

        // Only role 6 shifts its origin, 10 px right for flying 1 and 10 px left for flying 2.
        if (owner.roleIndex == 6) {
            if (flying == 1) offsetX = 10;
            else if (flying == 2) offsetX = -10;
        }

        sprite.setOrigin(x + offsetX, y);
        sprite.setAge(age);

        // p picks the sheet: type 1 of a role in typeIds uses sheet 0, so role 2 type 1 loads
        // /role/s2_0.png.
        int p = type;
        if (p == 1) {
            for (int m = 0; m < typeIds.length; m++) {
                if (owner.roleIndex == typeIds[m]) p = 0;
            }
        }

        sprite.image = loadSheet(owner.roleIndex, p, sprite.frameMode);
        switch (sprite.frameMode) {
            case 1:
                // Equal frames: a sheet 40 px wide with count 4 gives widths 10 and offsets 0, 10,
                // 20, 30.
                byte count = stepData[owner.roleIndex - 1][p * 2][0];
                sprite.frameOffsets = new byte[count];
                sprite.frameWidths = new byte[count];
                for (int i = 0; i < count; i++) {
                    sprite.frameWidths[i] = (byte) (sprite.image.getWidth() / count);
                    sprite.frameOffsets[i] = (byte) (sprite.frameWidths[i] * i);
                }
                break;
            case 2:
                sprite.frameOffsets = stepData[owner.roleIndex - 1][p * 2];
                sprite.frameWidths = stepData[owner.roleIndex - 1][p * 2 + 1];
                break;
        }

        if (type == 1) sprite.phase = variantCounts[owner.roleIndex - 1];

        // Type 0 always takes the generic blast; type 1 takes the role's own strip and
        // /btl/ssb<role>.png when stripData has one.
        if (type != 0 && stripData[owner.roleIndex - 1][0] != null) {
            sprite.deathOffsets = stripData[owner.roleIndex - 1][0];
            sprite.deathWidths = stripData[owner.roleIndex - 1][1];
            sprite.deathFrameOrder = stripData[owner.roleIndex - 1][2];
            sprite.deathImage = ImageCache.loadImageInto(
                    new StringBuffer().append("/btl/ssb").append(owner.roleIndex).append(".png").toString(),
                    2);
        } else {
            // The generic blast sheet is then /btl/blast<zone>.png.
            if (sprite.zone == 3) {
                sprite.deathOffsets = blastOffsetX;
                sprite.deathWidths = blastWidth;
                sprite.deathFrameOrder = blastFrameIdx;
            } else {
                sprite.deathOffsets = blastOffsetY;
                sprite.deathWidths = blastHeight;
                sprite.deathFrameOrder = blastFrameOrder;
            }
            sprite.deathImage = ImageCache.loadImageInto(
                    new StringBuffer().append("/btl/blast")
                            .append(sprite.zone).append(".png").toString(),
                    2);
        }

        sprite.checkTrigger();
        owner.battle.effects.addElement(sprite);

        // The view follows the new missile only when flying is 0.
        if (flying == 0) owner.battle.setViewTarget(sprite);

        return sprite;
    }

    /**
     * Loads /role/s<no>_<type>.png from the image cache; strip plays no part in the path.
     */
    private static Image loadSheet(int no, int type, int strip) {
        return ImageCache.
                getImage(new StringBuffer().append("/role/s").append(no)
                        .append("_").append(type).append(".png").toString());
    }

}
