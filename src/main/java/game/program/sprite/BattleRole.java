/*
 * Models one combatant on a tile-map battlefield. The constructor builds per-role images and
 * six-frame offset tables from the static per-role data, and the instance then walks in two-pixel
 * steps, falls, tilts with the slope, aims, charges, fires and paints itself. Frames 0..2 face
 * right (base angles 45, -45, 0) and frames 3..5 are their mirrors facing left (135, -135, 180),
 * and most geometry is looked up by the MoveController's current frame. Movement goes through
 * moveTo, which hands a target to the MoveController; update advances it each tick, and on arrival
 * finishAction calls resolveTurn, which may start a fall through findLanding and moveTo again.
 * Terrain is read through cellAt and probeGround from the battle map's main layer, whose tile
 * codes index tileMaskTable, and setBattle must run before update, jump, fire or paint, since
 * battle starts null and they all read it.
 */
package game.program.sprite;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.ImageCache;
import game.engine.Sprite;
import game.program.GameConfig;
import game.program.GraphicsUtil;
import game.program.screen.dialog.BattleScreen;

/**
 * Static tables with twelve rows are per role and indexed by roleIndex - 1, so roleIndex runs
 * 1..12. Per-instance offset tables have six frame rows: the constructor copies rows 0..2 from the
 * base tables and mirrors rows 3..5 from them.
 */
public class BattleRole extends Sprite {
    /**
     * Cleared by onLanded and set again by revive. While it is false, isFinished reports true and
     * findLanding returns the current position.
     */
    public boolean active = true;
    /**
     * Identifies this role in the battle's bookkeeping: it is compared with activeTank, the player
     * tank's slotId and the fallKilled entries, and it is added to hitTankIds.
     */
    public int slotId;

    /**
     * Team marker set by setActionSign. It picks /btl/actsign<signType>.png, colours the name (0
     * blue, anything else red) and is passed to decRemaining when the role dies.
     */
    public int signType;
    public int roleIndex;
    public int maxPower;
    /**
     * Column 1 of levelStats times ten. For example, a stored 5 gives 50 walking steps per turn,
     * and each step costs one energy.
     */
    public int maxEnergy;
    /**
     * Copied from climbLimits; jump refuses any step whose rise reaches this value.
     */
    private byte climbLimit;

    public int attack;
    /**
     * Both come from angleLimits. paint uses their difference as the aim arc sweep, while
     * adjustAngle clamps against angleLimits directly.
     */
    public int minAngle;
    public int maxAngle;
    public int element;
    /**
     * Spent one per jump step and refilled to maxEnergy by resetTurn and loadStats. jump refuses a
     * step at zero or below only while the battle state is 2.
     */
    public int energy;
    /**
     * Full-power shot range from levelStats column 6; fire scales it by chargeLevel.
     */
    public int range;

    public int defense;
    /**
     * Kept within 0..100 by updateCharge.
     */
    public int chargeLevel;
    /**
     * Absolute aim angle in degrees, counterclockwise from the positive x axis: paint draws the
     * aim line with +cos on x and -sin on y, so 90 points straight up on screen. toFrameAngle
     * turns it into an elevation relative to the current frame's base angle.
     */
    public int directionAngle;
    public int elementPower;
    public int lastAim;
    public int aimElevation;
    /**
     * Divisor of the health bar fill, so it must be nonzero before paint; revive restores health
     * to this value.
     */
    public int maxHealth;
    public int health;
    /**
     * Stays -1 until the first fire, which stores the battle's scalePower of the charge level
     * here.
     */
    public int lastPowerX = -1;

    public Vector records = new Vector();
    /**
     * Must be assigned before paint: paintNameTag calls its paint unless dead, and paintName reads
     * its title on every paint.
     */
    public PlayerSprite nameTag = null;

    /**
     * Per-role rise, copied into climbLimit, at which a jump step is refused.
     */
    public static byte[] climbLimits = new byte[]{8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8};
    /**
     * Width and height per role. They are passed to the Sprite constructor, and the width is the
     * mirror axis when offsets for frames 3..5 are built.
     */
    public static final byte[][] spriteSizes =
            new byte[][]{new byte[]{40, 30}, new byte[]{50, 25}, new byte[]{40, 33},
                    new byte[]{50, 34}, new byte[]{50, 33}, new byte[]{29, 25}, new byte[]{32, 21},
                    new byte[]{42, 33}, new byte[]{48, 35}, new byte[]{43, 34}, new byte[]{48, 34},
                    new byte[]{45, 29}};

    /**
     * Six frame images. Slots 0..2 are always loaded; slots 3..5 are loaded or mirrored only while
     * the tutorial is not done, otherwise they stay null and paintBody mirrors slots 0..2 while
     * drawing.
     */
    public Image[] bodyImages;

    private MoveController animator;
    public BattleScreen battle;
    public Image[] aimImages;
    private Image actionSignImage;
    /**
     * pulseValue bobs between 0 and 5 by pulseStep on each paint of the active role, and it lifts
     * the action sign by that many pixels.
     */
    private int pulseStep;
    private int pulseValue;

    /**
     * Holds two images for most roles, the same image twice. Roles 3 and 6 get separate a and b
     * images plus mirrored copies in slots 2 and 3 for left-facing frames. Each image holds two
     * leg poses side by side.
     */
    private Image[] walkImages;
    /**
     * Walk counter. Its parity selects which half of a walk image paintLegs shows.
     */
    private int frameTick;

    /**
     * Per role, the x offsets of the front (index 0) and back (index 1) ground probes from the
     * sprite's middle; probeGround negates them for frames 3..5.
     */
    public static final byte[][] hitProbe =
            new byte[][]{new byte[]{5, -5}, new byte[]{5, -5}, new byte[]{5, -5},
                    new byte[]{5, -5}, new byte[]{5, -5}, new byte[]{5, -5}, new byte[]{5, -5},
                    new byte[]{5, -5}, new byte[]{5, -5}, new byte[]{5, -5}, new byte[]{5, -5},
                    new byte[]{5, -5}};
    /**
     * Indexed per frame, not per role: the shift from the body point to the aim image's top-left
     * corner.
     */
    public static final byte[][] aimShifts =
            new byte[][]{new byte[]{-28, -40}, new byte[]{22, -28}, new byte[]{0, -40},
                    new byte[]{-28, -40}, new byte[]{-40, -28}, new byte[]{-39, -40}};
    
    /**
     * Per role, x,y pairs for frames 0..2 of the point that shots leave from and that the aim line
     * and arc are centred on.
     */
    public static final byte[][] bodyOffsetBase =
            new byte[][]{new byte[]{23, -1, 41, 10, 34, 2}, new byte[]{42, -2, 51, 13, 46, 3},
                    new byte[]{28, 0, 39, 4, 34, 1}, new byte[]{27, -2, 46, 12, 40, 4},
                    new byte[]{35, 3, 49, 22, 45, 12}, new byte[]{25, -2, 30, 6, 30, 1},
                    new byte[]{22, 2, 23, 4, 23, 3}, new byte[]{12, -1, 36, 5, 24, 1},
                    new byte[]{24, -2, 49, 12, 41, 3}, new byte[]{23, -1, 44, 12, 35, 4},
                    new byte[]{30, 1, 49, 14, 41, 7}, new byte[]{29, 1, 42, 18, 38, 10}};

    /**
     * Per role, x,y pairs for frames 0..2 of the body image's top-left corner relative to the
     * sprite.
     */
    public static final byte[][] trunkOffsetBase =
            new byte[][]{new byte[]{5, 0, 7, 5, 5, 1}, new byte[]{11, 0, 12, 1, 10, 4},
                    new byte[]{4, 0, 5, 2, 5, 0}, new byte[]{10, 0, 10, 7, 9, 3},
                    new byte[]{10, 0, 14, 6, 12, 2}, new byte[]{2, 0, 0, 3, 1, 2},
                    new byte[]{0, 0, 0, 0, 0, 0}, new byte[]{0, 1, 9, 0, 6, 2},
                    new byte[]{10, 0, 12, 3, 12, 3}, new byte[]{2, 0, 8, 3, 6, 3},
                    new byte[]{10, 0, 17, 5, 13, 4}, new byte[]{1, 0, 9, 2, 5, 4}};
    
    /**
     * Per role, x,y pairs for frames 0..2 of the point that getCenterX and getCenterY report and
     * that paintName places its text from.
     */
    public static final byte[][] handOffsetBase =
            new byte[][]{new byte[]{19, 19, 20, 15, 20, 16}, new byte[]{24, 15, 30, 11, 26, 14},
                    new byte[]{20, 21, 20, 19, 20, 20}, new byte[]{26, 19, 24, 18, 25, 18},
                    new byte[]{25, 23, 27, 21, 26, 24}, new byte[]{13, 17, 13, 16, 13, 17},
                    new byte[]{16, 12, 16, 12, 16, 12}, new byte[]{20, 22, 22, 23, 21, 26},
                    new byte[]{22, 23, 26, 22, 24, 22}, new byte[]{20, 21, 24, 21, 22, 22},
                    new byte[]{18, 17, 31, 15, 24, 17}, new byte[]{18, 14, 26, 13, 22, 14}};

    /**
     * Per role, twelve values: the x,y of the leg clip for side 0 and then side 1, repeated for
     * frames 0, 1 and 2. The constructor scatters them into legClips.
     */
    public static final byte[][] legOffsets =
            new byte[][]{new byte[]{22, 14, 9, 24, 20, 19, 8, 9, 23, 16, 6, 16},
                    new byte[]{27, 10, 15, 18, 25, 14, 14, 5, 26, 13, 11, 13},
                    new byte[]{21, 27, 12, 27, 19, 23, 10, 23, 20, 24, 11, 24},
                    new byte[]{24, 19, 12, 30, 22, 24, 9, 13, 26, 24, 9, 24},
                    new byte[]{27, 16, 16, 25, 24, 24, 13, 15, 28, 22, 13, 22},
                    new byte[]{11, -3, -6, 3, 11, -8, -6, -2, 11, -6, -6, 0},
                    new byte[]{25, 11, 2, 20, 25, 20, 2, 11, 25, 14, 2, 14},
                    new byte[]{23, 18, 15, 26, 20, 27, 11, 19, 23, 26, 11, 26},
                    new byte[]{27, 20, 15, 30, 27, 28, 13, 16, 31, 26, 13, 26},
                    new byte[]{27, 14, 10, 27, 26, 27, 9, 13, 28, 22, 7, 22},
                    new byte[]{26, 21, 18, 27, 27, 28, 19, 17, 27, 25, 17, 25},
                    new byte[]{24, 14, 13, 24, 22, 22, 13, 15, 25, 22, 12, 22}};

    /**
     * Must be called before this role is painted as the battle's active tank, because paint draws
     * actionSignImage then and the image starts null.
     */
    public void setActionSign(int signType) {
        this.signType = signType;
        this.actionSignImage = ImageCache.loadImageInto("/btl/actsign" + signType + ".png", 2);
    }

    /**
     * Per role, the minimum and maximum elevation in degrees relative to the frame's base angle.
     */
    public static byte[][] angleLimits =
            new byte[][]{new byte[]{15, 75}, new byte[]{15, 90}, new byte[]{15, 75},
                    new byte[]{15, 75}, new byte[]{15, 75}, new byte[]{15, 75}, new byte[]{15, 75},
                    new byte[]{15, 75}, new byte[]{15, 90}, new byte[]{15, 75}, new byte[]{15, 75},
                    new byte[]{15, 75}};
    /**
     * Per role and frame, a vertical shift added to y for drawing, for the centre point and for
     * the shot origin.
     */
    public static final byte[][] heightOffsets =
            new byte[][]{new byte[]{(byte) 3, (byte) 7, (byte) 5, (byte) 3, (byte) 7, (byte) 5},
                    new byte[]{(byte) 2, (byte) 6, (byte) 1, (byte) 2, (byte) 6, (byte) 1},
                    new byte[]{(byte) 1, (byte) 4, (byte) 1, (byte) 1, (byte) 4, (byte) 1},
                    new byte[]{(byte) 6, (byte) 7, (byte) 2, (byte) 6, (byte) 7, (byte) 2},
                    new byte[]{(byte) 3, (byte) 4, (byte) -1, (byte) 3, (byte) 4, (byte) -1},
                    new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0},
                    new byte[]{(byte) 0, (byte) 0, (byte) -2, (byte) 0, (byte) 0, (byte) -2},
                    new byte[]{(byte) 4, (byte) 3, (byte) -1, (byte) 4, (byte) 3, (byte) -1},
                    new byte[]{(byte) 5, (byte) 6, (byte) 1, (byte) 5, (byte) 6, (byte) 1},
                    new byte[]{(byte) 7, (byte) 7, (byte) 3, (byte) 7, (byte) 7, (byte) 3},
                    new byte[]{(byte) 5, (byte) 7, (byte) 2, (byte) 5, (byte) 7, (byte) 2},
                    new byte[]{(byte) 6, (byte) 7, (byte) 1, (byte) 6, (byte) 7, (byte) 1}};

    /**
     * Six frame rows of x,y. Rows 3..5 use spriteWidth - x, so each point mirrors about the sprite
     * box.
     */
    public int[][] bodyOffsets;
    private int[][] trunkOffsets;
    public int[][] handOffsets;

    private final int hitMargin = 30;

    /**
     * Indexed [side][frame][x or y]: the top-left corner of the half-width clip that each leg
     * image is drawn through.
     */
    private int[][][] legClips;

    /**
     * One row per tile code, starting at code 1. Each value is the solid height in pixels of one
     * of the tile's four two-pixel columns. probeGround compares these against cellHeight to tell
     * full cells.
     */
    public static final byte[][] tileMaskTable = {
        {8, 8, 8, 8}, {8, 8, 8, 8}, {8, 8, 8, 8}, 
        {8, 8, 8, 8}, {8, 8, 0, 0}, {8, 8, 8, 8}, 
        {6, 5, 0, 0}, {0, 0, 8, 8}, {4, 2, 0, 0}, 
        {1, 3, 3, 1}, {0, 0, 5, 6}, {0, 0, 2, 4},
        {8, 8, 6, 4}, {4, 2, 1, 1}, {1, 1, 2, 4},
        {4, 6, 8, 8}, {8, 8, 6, 5}, {5, 6, 8, 8}, 
        {5, 6, 6, 4}, {4, 6, 6, 5}, {4, 6, 8, 8}, 
        {8, 8, 6, 4}, {5, 7, 7, 5}, {8, 8, 8, 8},
        {8, 8, 8, 8}, {8, 8, 8, 8}, {6, 4, 2, 1},
        {1, 2, 4, 6}, {4, 6, 8, 8}, {8, 8, 6, 4},
        {6, 4, 2, 1}, {1, 2, 4, 6}, {5, 7, 7, 0},
        {0, 7, 7, 5}, {5, 4, 3, 0}, {0, 3, 4, 5},
        {8, 8, 8, 8}, {8, 8, 8, 8}, {1, 3, 5, 5},
        {5, 5, 3, 1}, {8, 8, 8, 8}, {8, 8, 8, 8},
        {1, 2, 1, 1}, {1, 1, 2, 1}, {8, 8, 7, 0},
        {0, 7, 8, 8}, {0, 3, 5, 6}, {6, 5, 3, 0},
        {0, 3, 5, 5}, {5, 5, 3, 0}, {0, 7, 8, 8},
        {8, 8, 7, 0}, {0, 0, 5, 6}, {6, 5, 0, 0},
        {0, 0, 5, 5}, {5, 5, 0, 0}, {0, 7, 8, 8},
        {8, 8, 7, 0}, {0, 3, 3, 1}, {1, 3, 3, 0},
        {0, 7, 6, 4}, {4, 6, 7, 0}, {0, 3, 5, 6},
        {6, 5, 3, 0}, {5, 7, 8, 8}, {8, 8, 7, 5},
        {5, 4, 2, 1}, {1, 2, 4, 5}
    };

    /**
     * Per role: maxPower, energy / 10, attack, defense, element, elementPower and range, read in
     * that order by loadStats.
     */
    public static int[][] levelStats =
            new int[][]{new int[]{1100, 5, 156, 5, 4, 5, 150},
                    new int[]{1000, 5, 151, 8, 2, 5, 150},
                    new int[]{1100, 5, 160, 3, 1, 5, 150},
                    new int[]{1200, 5, 150, 5, 3, 5, 150},
                    new int[]{1100, 4, 157, 5, 4, 5, 150},
                    new int[]{1000, 4, 159, 8, 2, 5, 150},
                    new int[]{1100, 5, 166, 3, 1, 5, 150},
                    new int[]{1200, 4, 145, 5, 3, 5, 150},
                    new int[]{1100, 5, 155, 5, 4, 5, 150},
                    new int[]{1000, 5, 150, 8, 2, 5, 150},
                    new int[]{1100, 5, 153, 3, 1, 5, 150},
                    new int[]{1200, 4, 147, 5, 3, 5, 120}};

    /**
     * Per role: 0 paints the legs under the body, 1 paints the body first.
     */
    public static final byte[] drawOrder =
            new byte[]{(byte) 0, (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1,
                    (byte) 1, (byte) 0, (byte) 0, (byte) 1, (byte) 1};
    /**
     * Per role: 0 paints the name tag before the body and legs, anything else paints it after
     * them.
     */
    public static final byte[] drawOrderAlt =
            new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                    (byte) 1, (byte) 1, (byte) 1, (byte) 0, (byte) 0};

    public byte bodyRadius;
    public byte coreRadius;
    public static byte[] bodyRadii =
            new byte[]{10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
    public static byte[] coreRadii =
            new byte[]{(byte) 5, (byte) 7, (byte) 5, (byte) 9, (byte) 9, (byte) 7, (byte) 7,
                    (byte) 4, (byte) 5, (byte) 7, (byte) 7, (byte) 8};

    public boolean hasShot;
 
    /**
     * Set by fire. It blocks further jumps and, for the active tank, a second fire until resetTurn
     * clears it.
     */
    public boolean acted;
    /**
     * 0 when idle, 1 while the charge rises and -1 while it falls. Any nonzero value blocks jump.
     */
    public byte chargeDirection;
    /**
     * Shared by all roles. Every constructor overwrites it with GameConfig.chargeRate.
     */
    public static int chargeRate;

    /**
     * Entries are int[]{x, y, frame} added by recordPath; fire rewrites the last entry with the
     * firing position.
     */
    public Vector pathLog;
   
    /**
     * Gates recordPath; fire turns it off.
     */
    public boolean recording;

    private Image scopeImage;
    /**
     * Number of paints left in the scope animation. loadScope sets it to the length of
     * scopeFrameOrder and paintScope counts it down.
     */
    private int scopeFrames;
    private byte[] scopeFrameOrder = new byte[]{(byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 2,
            (byte) 1, (byte) 2, (byte) 1, (byte) 0};

    /**
     * Set by kill. It suppresses the name tag and the speech bubble that onLanded would otherwise
     * add.
     */
    public boolean dead;
    /**
     * Pairs each frame with its mirror (0 with 4, 1 with 3, 2 with 5); updateFacing uses them to
     * turn around.
     */
    private int[][] aimPairs =
            new int[][]{new int[]{0, 4}, new int[]{1, 3}, new int[]{2, 5}, new int[]{4, 0},
                    new int[]{3, 1}, new int[]{5, 2}};
    private final byte maxWait = 10;

    private final byte hitRadius;
    private int[] arcAngles = null;

    public boolean showAim;

    private int[] scratchPos;
    /**
     * -1 when idle, otherwise the next step, 0..4, of the firing recoil.
     */
    private int shakeStep;

    /**
     * -1 when idle, otherwise the next step, 0..4, of the hit wobble; swayMirror flips its
     * direction.
     */
    private int swayStep;
    private boolean swayMirror;
    /**
     * Horizontal pixel offset shared by recoil and wobble. It is added to getCenterX and getViewX.
     */
    private int swayOffset;
    private final int baseRank = 1;

    /**
     * roleIndex must be 1..12. The order of steps matters: body images load before trunkOffsets
     * are mirrored from their widths, and the animator exists before setAim reads its frame.
     */
    public BattleRole(int roleIndex, boolean showAim) {
        super(spriteSizes[roleIndex - 1][0], spriteSizes[roleIndex - 1][1]);
        this.bodyImages = null;
        this.animator = null;
        this.battle = null;
        this.aimImages = null;
        this.actionSignImage = null;
        this.pulseStep = 1;
        this.pulseValue = 0;
        this.walkImages = null;
        this.frameTick = 0;
        this.bodyOffsets = null;
        this.trunkOffsets = null;
        this.handOffsets = null;
        this.legClips = null;
        this.hasShot = false;
        this.acted = false;
        this.chargeDirection = 0;
        this.pathLog = new Vector();
        this.recording = false;
        this.scopeImage = null;
        this.scopeFrames = 0;
        this.scopeFrameOrder = new byte[]{(byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 2,
                (byte) 1, (byte) 2, (byte) 1, (byte) 0};
        this.dead = false;
        this.aimPairs =
                new int[][]{new int[]{0, 4}, new int[]{1, 3}, new int[]{2, 5}, new int[]{4, 0},
                        new int[]{3, 1}, new int[]{5, 2}};
        this.hitRadius = 33;
        this.arcAngles = null;
        this.showAim = showAim;
        this.scratchPos = new int[2];
        this.shakeStep = -1;
        this.swayStep = -1;
        this.swayMirror = false;
        this.swayOffset = 0;
        this.roleIndex = roleIndex;

        loadBodyImages();
        this.animator =
                new MoveController(this);
        // Starts on frame 2, flat and facing right, with action 1. update counts walk ticks only
        // under action 2.
        this.animator.setFrameAndAction(2, 1);
 
        this.directionAngle = 45;
        // Sets lastAim and aimElevation from the 45-degree start; on frame 2 the elevation is 45.
        setAim(this.directionAngle);
        this.minAngle = angleLimits[roleIndex - 1][0];
        this.maxAngle = angleLimits[roleIndex - 1][1];
        this.climbLimit = climbLimits[roleIndex - 1];
        this.animator.setScale(1);
        this.animator.setSpeed(MoveController.unitScale * 2);
        this.coreRadius = coreRadii[roleIndex - 1];
        this.bodyRadius = bodyRadii[roleIndex - 1];
        // The field is static, so the last role constructed decides the charge speed of every
        // role.
        BattleRole.chargeRate = GameConfig.chargeRate;
        if (roleIndex == 3 || roleIndex == 6) {
            this.walkImages = new Image[4];
            this.walkImages[0] =
                    ImageCache.loadImageInto("/role/w" + roleIndex + "a.png", 2);
            this.walkImages[1] =
                    ImageCache.loadImageInto("/role/w" + roleIndex + "b.png", 2);
            // Slots 2 and 3 are horizontal mirrors of slots 0 and 1, made with transform 2, the
            // MIDP mirror transform.
            this.walkImages[2] =
                    Image.createImage(this.walkImages[0], 0, 0, this.walkImages[0].getWidth(),
                            this.walkImages[0].getHeight(), 2);
            this.walkImages[3] =
                    Image.createImage(this.walkImages[1], 0, 0, this.walkImages[1].getWidth(),
                            this.walkImages[1].getHeight(), 2);
        } else {
            this.walkImages = new Image[2];
            this.walkImages[0] =
                    ImageCache.loadImageInto("/role/w" + roleIndex + ".png", 2);
            // Both sides share one image, and paintLegs never adds a frame offset for these roles.
            this.walkImages[1] = this.walkImages[0];
        }

        this.legClips = new int[2][6][2];
        for(int clipIdx = 0; clipIdx < legOffsets[roleIndex - 1].length; clipIdx++){
            // Example: index 6 goes to legClips[1][1][0], since (6 >> 1) % 2 = 1, 6 / 4 = 1 and 6
            // % 2 = 0. Pairs therefore alternate between side 0 and side 1 within each frame.
            this.legClips[(clipIdx >> 1) % 2][clipIdx / 4][clipIdx % 2] =
                    legOffsets[roleIndex - 1][clipIdx];
        }
        // Frames 3..5 face the other way: mirror the leg clips horizontally
        for(int leftIdx = 0; leftIdx < 2; leftIdx++){
            for(int rightIdx = 3; rightIdx < 6; rightIdx++){
               // The mirrored clip also subtracts half the walk image width, which is the clip
               // width, so it covers the same span on the other side. Example with sprite width
               // 40, x 22 and a 20-pixel image: 40 - 22 - 10 = 8.
               this.legClips[leftIdx][rightIdx][0] =
                        spriteSizes[roleIndex - 1][0] - this.legClips[leftIdx][rightIdx - 3][0]
                                - (this.walkImages[leftIdx].getWidth() >> 1);
                this.legClips[leftIdx][rightIdx][1] = this.legClips[leftIdx][rightIdx - 3][1];
            }
        }
        // Aim images load only when bgmEnabled is false, but arcAngles below is built either way.
        if(showAim){
            if(!GameConfig.bgmEnabled){
                this.aimImages = new Image[6];
                for(int aimIdx = 0; aimIdx <= 2; aimIdx++){
                    this.aimImages[aimIdx] =
                            ImageCache.loadImageInto("/role/aim" + aimIdx + ".png", 2);
                }
              // Frame 3 reuses frame 0's image.
              this.aimImages[3] = this.aimImages[0];
                if(!GameConfig.tutorialDone){
                    for(int mirrorIdx = 4; mirrorIdx <= 5; mirrorIdx++){
                        this.aimImages[mirrorIdx] =
                                ImageCache.loadImageInto("/role/aim" + mirrorIdx + ".png", 2);
                        // A missing mirrored image is made from slot 1 or 2 with the mirror
                        // transform and stored in cache group 2 under the path that failed, so
                        // later roles find it there.
                        if(this.aimImages[mirrorIdx] == null){
                            this.aimImages[mirrorIdx] =
                                    Image.createImage(this.aimImages[mirrorIdx - 3], 0, 0,
                                            this.aimImages[mirrorIdx - 3].getWidth(),
                                            this.aimImages[mirrorIdx - 3].getHeight(), 2);
                            ImageCache.getGroup(2).put(
                                    "/role/aim" + mirrorIdx + ".png",
                                    this.aimImages[mirrorIdx]);
                        }
                    }
                }
            }
            // Start angle of the aim arc per frame. The sweep is maxAngle - minAngle, which hold
            // this role's angleLimits, and drawArc angles run counterclockwise from 3 o'clock.
            // Example with limits 15..75: frame 2 starts at 15, frame 0 at 60, frame 5 at 105,
            // each sweeping 60. arcAngles exists only when showAim is set, and paint reads it only
            // then.
            this.arcAngles = new int[6];
            this.arcAngles[2] = this.minAngle;
            this.arcAngles[0] = this.minAngle + 45;
            this.arcAngles[1] = this.minAngle - 45;
            this.arcAngles[5] = 180 - this.minAngle - (this.maxAngle - this.minAngle);
            this.arcAngles[3] = this.arcAngles[5] - 45;
            this.arcAngles[4] = this.arcAngles[5] + 45;
        }
        // The six base values fill rows 0..2 as x,y pairs; for example, index 3 is row 1, y.
        this.bodyOffsets = new int[6][2];
        for(int bodyIdx = 0; bodyIdx < bodyOffsetBase[roleIndex - 1].length; bodyIdx++){
            this.bodyOffsets[bodyIdx >> 1][bodyIdx % 2] =
                    bodyOffsetBase[roleIndex - 1][bodyIdx];
        }
        for(int mirrorBodyIdx = 3; mirrorBodyIdx < 6; mirrorBodyIdx++){
            this.bodyOffsets[mirrorBodyIdx][0] =
                    spriteSizes[roleIndex - 1][0] - this.bodyOffsets[mirrorBodyIdx - 3][0];
            this.bodyOffsets[mirrorBodyIdx][1] = this.bodyOffsets[mirrorBodyIdx - 3][1];
        }
        this.handOffsets = new int[6][2];
        for(int handIdx = 0; handIdx < handOffsetBase[roleIndex - 1].length; handIdx++){
            this.handOffsets[handIdx >> 1][handIdx % 2] =
                    handOffsetBase[roleIndex - 1][handIdx];
        }
        for(int mirrorHandIdx = 3; mirrorHandIdx < 6; mirrorHandIdx++){
            this.handOffsets[mirrorHandIdx][0] =
                    spriteSizes[roleIndex - 1][0] - this.handOffsets[mirrorHandIdx - 3][0];
            this.handOffsets[mirrorHandIdx][1] = this.handOffsets[mirrorHandIdx - 3][1];
        }
        this.trunkOffsets = new int[6][2];
        for(int trunkIdx = 0; trunkIdx < trunkOffsetBase[roleIndex - 1].length; trunkIdx++){
            this.trunkOffsets[trunkIdx >> 1][trunkIdx % 2] =
                    trunkOffsetBase[roleIndex - 1][trunkIdx];
        }
        for(int mirrorTrunkIdx = 3; mirrorTrunkIdx < 6; mirrorTrunkIdx++){
            // Besides the mirror about the sprite width, rows 3..5 subtract the body image width,
            // because the mirrored image is still anchored at its top-left corner.
            this.trunkOffsets[mirrorTrunkIdx][0] =
                    spriteSizes[roleIndex - 1][0] - this.trunkOffsets[mirrorTrunkIdx - 3][0]
                            - this.bodyImages[mirrorTrunkIdx - 3].getWidth();
            this.trunkOffsets[mirrorTrunkIdx][1] = this.trunkOffsets[mirrorTrunkIdx - 3][1];
        }
        // Runs last and sets energy to the full maxEnergy.
        loadStats();
    }

    public void kill(){
        this.dead = true;
    }

    private void loadStats(){
        this.maxPower = levelStats[this.roleIndex - 1][0];
        this.maxEnergy = levelStats[this.roleIndex - 1][1] * 10;
        this.attack = levelStats[this.roleIndex - 1][2];
        this.defense = levelStats[this.roleIndex - 1][3];
        this.element = levelStats[this.roleIndex - 1][4];
        this.elementPower = levelStats[this.roleIndex - 1][5];
        this.range = levelStats[this.roleIndex - 1][6];
        this.energy = this.maxEnergy;
    }
    public void setBattle(BattleScreen battle) {
        this.battle = battle;
    }
    /**
     * Every frame goes through cache group 2, and a mirrored image made here is put back in that
     * group under the path that failed to load.
     */
    private void loadBodyImages() {
        this.bodyImages = new Image[6];
        for(int slot = 0; slot < 3; slot++){
            this.bodyImages[slot] = ImageCache.loadImageInto(
                    "/role/t" + roleIndex + "_" + slot + ".png", 2);
        }
        if (!GameConfig.tutorialDone) {
            for(int slot = 3; slot < 6; slot++){
                String loadPath = "/role/t" + roleIndex + "_" + slot + ".png";
                this.bodyImages[slot] = ImageCache.loadImageInto(loadPath, 2);
                if (this.bodyImages[slot] == null) {
                    this.bodyImages[slot] = Image.createImage(this.bodyImages[slot - 3], 0, 0,
                            this.bodyImages[slot - 3].getWidth(), this.bodyImages[slot - 3].getHeight(), 2);
                    ImageCache.getGroup(2).put(loadPath,
                            this.bodyImages[slot]);
                }
            }
        }
    }

    public MoveController getAnimator() {
        return this.animator;
    }

    /**
     * Base angle in degrees of each facing frame; any other frame maps to 0.
     */
    private int angleForFrame(int frame){
        switch (frame)
        {
            case 0 : return 45;
            case 1 : return -45;
            case 2 : return 0;
            case 3 : return 135;
            case 4 : return -135;
            case 5 : return 180;
        }
        return 0;
    }

    /**
     * Gives the elevation of an absolute angle relative to the current frame, measured the other
     * way round for left-facing frames. Example: frame 5 with angle 135 gives 180 - 135 = 45, and
     * frame 0 with angle 60 gives 15.
     */
    public int toFrameAngle(int frameAngle){
        if(this.animator.getFrame() <= 2){
            return frameAngle - angleForFrame(this.animator.getFrame());
        }
        return angleForFrame(this.animator.getFrame()) - frameAngle;
    }

    /**
     * Turns to the mirror of the current frame, then lets resolveTurn settle any fall and the
     * slope. A frame not listed in aimPairs leaves the facing as it is.
     */
    public void updateFacing(){
        for(int i = 0; i < this.aimPairs.length; i++){
            if(this.aimPairs[i][0] == this.animator.getFrame()){
                setFacing(this.aimPairs[i][1]);
                break;
            }
        }
        resolveTurn();
    }

    /**
     * Keeps the elevation relative to the frame while changing the frame. Example: from frame 2 at
     * 45, setFacing(5) gives 180 - 45 = 135. The relative angle is read before the frame changes,
     * so the order of these lines matters.
     */
    public void setFacing(int frameIndex){
        int localAngle = toFrameAngle(this.directionAngle);
        if(frameIndex <= 2){
            this.directionAngle = angleForFrame(frameIndex) + localAngle;
        } else {
            this.directionAngle = angleForFrame(frameIndex) - localAngle;
        }
        this.animator.setFrame(frameIndex);
    }

    /**
     * Takes one 2-pixel step left (direction 5) or right (any other value), lifted by the rise at
     * the new spot. The step is refused while charging, after acting, with no energy in state 2,
     * or while a step is still under way. Each accepted step costs one energy and faces frame 5 or
     * 2.
     */
    public void jump(int direction){
        if(this.chargeDirection != 0) return;
        if(this.acted) return;
        if(this.battle.state == 2 && this.energy <= 0) return;
        if(this.animator.getTarget() == null){
            int dirOffsetX;
            if (direction == 5) dirOffsetX = -2;
            else dirOffsetX = 2;
            // Gaps from probeGround are positive for air below the feet line and negative for
            // terrain above it. They are taken here and one step over, at the centre and at the
            // front probe.
            int centerGap = probeGround(2, 0);
            int centerStepGap = probeGround(2, dirOffsetX);
            int frontGap = probeGround(0, 0);
            int frontStepGap = probeGround(0, dirOffsetX);
            if(centerGap >= 0) {
                // A rise of climbLimit or more at the centre or at the front probe blocks the step;
                // a smaller rise lifts the role by that amount. Example with climbLimit 8: a 7-pixel
                // rise is climbed, an 8-pixel rise is not. Descents are left to resolveTurn after
                // the move.
                if(centerStepGap - centerGap <= -this.climbLimit || frontStepGap - frontGap <= -this.climbLimit){
                    return;
                }
                if(centerStepGap - centerGap < 0) {
                    this.animator.setSpeed(MoveController.unitScale * 2);
                    this.moveTo(this.x + dirOffsetX, this.y + (centerStepGap - centerGap));
                    this.energy--;
                } else {
                    this.animator.setSpeed(MoveController.unitScale * 2);
                    this.moveTo(this.x + dirOffsetX, this.y);
                    this.energy--;
                }
            } else {
                // The centre is already sunk into terrain, so the stepped gaps alone decide, and
                // the role rises by the whole depth of terrain above its feet at the new spot.
                if(centerStepGap <= -this.climbLimit || frontStepGap <= -this.climbLimit){
                    return;
                }
                if(centerStepGap < 0) {
                    this.animator.setSpeed(MoveController.unitScale * 2);
                    this.moveTo(this.x + dirOffsetX, this.y + centerStepGap);
                    this.energy--;
                } else {
                    this.animator.setSpeed(MoveController.unitScale * 2);
                    this.moveTo(this.x + dirOffsetX, this.y);
                    this.energy--;
                }
            }
            // moveTo has already logged the pre-step frame. The new frame is logged when the step
            // finishes, after resolveTurn has tilted the role.
            if(direction == 5) this.setFacing(5);
            else this.setFacing(2);
        }
    }

    /**
     * Prepares the role for a new turn: clears acted and hasShot and refills energy.
     */
    public void resetTurn(){
        clearActed();
        this.hasShot = false;
        this.energy = this.maxEnergy;
    }

    private void clearActed(){
        this.acted = false;
    }

    public void startCharge(){
        this.chargeDirection = 1;
        this.chargeLevel = 0;
    }
    /**
     * Ping-pongs the charge between 0 and 100 by chargeRate per tick, clamping at each end and
     * reversing there. Example with rate 7: 91, 98, 100, then 93 and down to 0, then up again.
     */
    public void updateCharge(){
        if(this.chargeDirection == 0) return;
        this.chargeLevel += (this.chargeDirection * chargeRate);
        this.chargeLevel = Math.max(0, this.chargeLevel);
        this.chargeLevel = Math.min(100, this.chargeLevel);
        if(this.chargeLevel == 100 || this.chargeLevel == 0){
            this.chargeDirection = (byte) (-1 * this.chargeDirection);
        }
    }
    /**
     * Arms a nine-paint scope animation that paintScope plays and then releases.
     */
    public void loadScope(){
        this.scopeImage = ImageCache.loadImageInto("/btl/scope.png", 2);
        this.scopeFrames = this.scopeFrameOrder.length;
    }
    /**
     * Launches this role's shots through SpriteFactory from the body point of the current frame,
     * then marks the role as acted and starts the recoil. It is refused only when this role is the
     * active tank and has already acted.
     */
    public void fire(int shotType){
        if(this.battle.activeTank == this.slotId && this.acted) return;
        this.chargeDirection = 0;
        // Outside training in state 2, the last path entry is made to hold the firing position and
        // frame, and recording stops.
        if(this.battle.state == 2 && !this.battle.trainingMode){
            if(this.pathLog.size() == 0){
               recordPath(this.x, this.y, this.animator.getFrame());
            }
            int[] lastPath = (int[])this.pathLog.elementAt(this.pathLog.size() - 1);
            lastPath[0] = this.x;
            lastPath[1] = this.y;
            lastPath[2] = this.animator.getFrame();
            this.recording = false;
        }
        setAim(this.directionAngle);
        this.battle.resetCameraOffset();
       int offsetX = this.x + this.bodyOffsets[getAnimator().getFrame()][0];
        int offsetY =
                this.y + heightOffsets[this.roleIndex - 1][this.animator.getFrame()]
                        + this.bodyOffsets[getAnimator().getFrame()][1];
        // Example: range 150 at charge 60 gives 90.
        int chargedRange = this.range * this.chargeLevel / 100;
        this.lastPowerX = this.battle.scalePower(this.chargeLevel);
        // Role 9's type 1 shot ignores the charge and always uses 60% of range, which is 90 for a
        // range of 150.
        if(this.roleIndex == 9 && shotType == 1){
            SpriteFactory.create(this, this.range * 6 / 10, this.directionAngle,
                    shotType, 0, offsetX, offsetY, 0);
        } else if(this.roleIndex == 11 && shotType == 1){
            // Role 11's type 1 shot is a spread of three, at the aim angle and two degrees either
            // side, numbered 0, 1 and 2.
            SpriteFactory.create(this, chargedRange, this.directionAngle, shotType, 0, offsetX,
                    offsetY, 0);
            SpriteFactory.create(this, chargedRange, this.directionAngle - 2, shotType, 1, offsetX,
                    offsetY, 0);
            SpriteFactory.create(this, chargedRange, this.directionAngle + 2, shotType, 2, offsetX,
                    offsetY, 0);
        } else if(shotType == 2){
            // Type 2 becomes two type 0 shots on the same path that differ only in the last
            // argument, -5 and 0.
            SpriteFactory.create(this, chargedRange, this.directionAngle, 0, 0, offsetX, offsetY, -5);
            SpriteFactory.create(this, chargedRange, this.directionAngle, 0, 0, offsetX, offsetY, 0);
        } else {
            SpriteFactory.create(this, chargedRange, this.directionAngle, shotType, 0, offsetX,
                    offsetY, 0);
        }
        this.acted = true;
        startShake();
    }
    /**
     * A beam's multiTarget flag picks the wobble direction; any other missile mirrors the wobble
     * when its hit x lies left of this role's centre.
     */
    public void startSway(Missile miss){
        this.swayStep = 0;
        if(miss instanceof BeamSprite){
            this.swayMirror = ((BeamSprite) miss).multiTarget;
        } else if(miss.getHitX() < this.getCenterX()){
            this.swayMirror = true;
        } else {
            this.swayMirror = false;
        }
    }
    public void stopSway(){
        if(this.swayStep < 0) return;
        this.swayStep = -1;
        this.swayOffset = 0;
    }
    /**
     * Advances the hit wobble by one of five steps: offsets 2, -2, 1, -1, 0 when mirrored,
     * otherwise -2, 2, -1, 1, 0, and then the wobble goes idle.
     */
    private void stepSway(){
        if(this.swayStep < 0) return;
        // A recoil past its first step is cancelled, so the wobble takes over the shared offset.
        if(this.shakeStep > 0) this.shakeStep = -1;
        if(this.swayMirror){
            if(this.swayStep == 0){
                this.swayOffset = 2;
            } else if(this.swayStep == 1){
                this.swayOffset = -2;
            } else if(this.swayStep == 2){
                this.swayOffset = 1;
            } else if(this.swayStep == 3){
                this.swayOffset = -1;
            } else if(this.swayStep == 4){
                this.swayOffset = 0;
            }
        } else if(this.swayStep == 0){
            this.swayOffset = -2;
        } else if(this.swayStep == 1){
            this.swayOffset = 2;
        } else if(this.swayStep == 2){
            this.swayOffset = -1;
        } else if(this.swayStep == 3){
            this.swayOffset = 1;
        } else if(this.swayStep == 4){
            this.swayOffset = 0;
        }
        this.swayStep++;
        if(this.swayStep >= 5) this.swayStep = -1;
    }
    private void startShake(){
        this.shakeStep = 0;
    }
    public void stopShake(){
        if(this.shakeStep < 0) return;
        this.shakeStep = -1;
        this.swayOffset = 0;
    }
    /**
     * Advances the firing recoil through offsets 0, -3, -5, -3, 0 for right-facing frames, or
     * their negatives for left-facing ones, so the role moves back against its facing. It returns
     * true while steps remain.
     */
    private boolean stepShake(){
        if(this.shakeStep < 0) return false;
        if(this.animator.getFrame() <= 2){
            if(this.shakeStep == 0){
                this.swayOffset = 0;
            } else if(this.shakeStep == 1){
                this.swayOffset = -3;
            } else if(this.shakeStep == 2){
                this.swayOffset = -5;
            } else if(this.shakeStep == 3){
                this.swayOffset = -3;
            } else if(this.shakeStep == 4){
                this.swayOffset = 0;
            }
        } else if(this.shakeStep == 0){
            this.swayOffset = 0;
        } else if(this.shakeStep == 1){
            this.swayOffset = 3;
        } else if(this.shakeStep == 2){
            this.swayOffset = 5;
        } else if(this.shakeStep == 3){
            this.swayOffset = 3;
        } else if(this.shakeStep == 4){
            this.swayOffset = 0;
        }
        this.shakeStep++;
        if(this.shakeStep >= 5){
            this.shakeStep = -1;
            return false;
        }
        return true;
    }
    private void setAim(int newAngle){
        this.lastAim = newAngle;
        this.aimElevation = elevationOf(newAngle);
    }
    /**
     * Left-facing frames first wrap the angle into 0..359 and measure it from 180, and any result
     * over 90 folds back. Example: frame 5 with 135 gives 45, and frame 2 with 100 folds to 80.
     */
    public int elevationOf(int angle){
        int normalizedElevation;
        if(this.animator.getFrame() <= 2) normalizedElevation = angle;
        else {
            angle %= 360;
            if(angle < 0) angle += 360;
            normalizedElevation = 180 - angle;
        }
        if(normalizedElevation > 90) normalizedElevation = 180 - normalizedElevation;
        return normalizedElevation;
    }

    /**
     * Moves the relative elevation by one degree and clamps it to the role's angleLimits. Example
     * on frame 5 at 135 with limits 15..75: raising gives relative 46, so the angle becomes 134.
     */
    public void adjustAngle(boolean raise){
        int elevation = toFrameAngle(this.directionAngle);
        elevation += (raise ? 1 : -1) * 1;
        elevation = Math.min(angleLimits[this.roleIndex - 1][1], elevation);
        elevation = Math.max(angleLimits[this.roleIndex - 1][0], elevation);
        if(this.animator.getFrame() <= 2){
            this.directionAngle = angleForFrame(this.animator.getFrame()) + elevation;
        } else {
            this.directionAngle = angleForFrame(this.animator.getFrame()) - elevation;
        }
    }

    /**
     * Returns false, changing nothing, while a move is in progress. The start position is logged
     * after the move begins, so the log keeps where each step set off from.
     */
    public boolean moveTo(int targetX, int targetY){
        if(this.animator.isMoving()) return false;
        this.animator.setTarget(targetX, targetY);
        beginAnimation();
        this.recordPath(this.x, this.y, getAnimator().getFrame());
        return true;
    }

    /**
     * Logs only while recording and while the player's tank is the active one.
     */
    private void recordPath(int col, int row, int frameIndex){
        if(this.recording && this.battle.activeTank == (this.battle.playerTank).slotId){
            if(this.pathLog.size() > 0){
               int[] lastPos = (int[])this.pathLog.elementAt(this.pathLog.size() - 1);
                // A new entry at the same position replaces the previous one, so turning on the
                // spot keeps a single entry that holds the latest frame.
                if(lastPos[0] == col && lastPos[1] == row){
                    this.pathLog.removeElementAt(this.pathLog.size() - 1);
                }
            }
           this.pathLog.addElement(new int[]{col, row, frameIndex});
        }
    }

    /**
     * isFinished may take the role out, so it runs first. frameTick counts only while the action is
     * 2, which drives the leg animation.
     */
    public void update(){
        if(isFinished()) return;
        if(this.animator.getAction() == 2) this.frameTick++;
        this.updateCharge();
        if(this.animator.getTarget() != null){
            this.stopShake();
            this.stopSway();
            // advance returns true on arrival, which ends the move. Shake and sway are cancelled
            // above for as long as a target is set.
            if(this.animator.isMoving() && stepMove()) finishAction();
        }
        this.stepShake();
        stepSway();
    }
    private boolean stepMove(){
        return this.animator.advance();
    }
    private void beginAnimation(){
        this.animator.setAction(2);
        this.animator.startMove();
    }
    /**
     * Ends a move and settles the role: it returns to idle, then resolveTurn may start a fall as a
     * new move. In state 1, only a role that has come to rest reports to the battle.
     */
    private void finishAction(){
        this.animator.setMoving(false);
        this.animator.clearTarget();
        this.animator.setAction(1);
        // During state 5 with fireStep 1, the active tank asks the battle for its next move.
        if(this.battle.state == 5 && this.battle.fireStep == 1 && this.slotId == this.battle.activeTank){
            this.battle.applyNextMove();
        }
        boolean falling = resolveTurn();
        if(this.battle.state == 1 && !falling){
            // A role that has left the map or has no health is listed as hit before the event is
            // handled.
            if(isFinished() && this.battle.state == 1){
                this.battle.hitTankIds.addElement(new Integer(this.slotId));
            }
            this.battle.handleEvent(this);
        }
        // Logs where the step ended, after any facing change made by resolveTurn.
        recordPath(this.x, this.y, getAnimator().getFrame());
    }
    /**
     * Sway shifts x only; getCenterY has no sway term.
     */
    public int getCenterX(){
        return this.x + this.handOffsets[this.animator.getFrame()][0] + this.swayOffset;
    }
    public int getCenterY(){
        return this.y + heightOffsets[this.roleIndex - 1][this.animator.getFrame()]
                + this.handOffsets[this.animator.getFrame()][1];
    }
    /**
     * Screen position of the sprite's top-left corner, shifted by swayOffset like getCenterX;
     * getViewY also lowers it by the frame's height offset.
     */
    public int getViewX(){
        return this.x - this.battle.viewX() + this.swayOffset;
    }
    public int getViewY(){
        return this.y - this.battle.viewY()
                + heightOffsets[this.roleIndex - 1][this.animator.getFrame()];
    }
    public int getFootY(){
        return this.y + this.height;
    }
    /**
     * Visibility test on the centre point, with a 30-pixel margin on the left, right and bottom
     * and 60 pixels above. scratchPos holds the two view coordinates.
     */
    public boolean isOnScreen(){
        this.scratchPos[0] = this.getCenterX() - this.battle.viewX();
        this.scratchPos[1] = this.getCenterY() - this.battle.viewY();
        if(this.scratchPos[0] < -30) return false;
        if(this.scratchPos[0] > GameConfig.screenWidth + 30) return false;
        if(this.scratchPos[1] < -60) return false;
        if(this.scratchPos[1] > GameConfig.screenHeight + 30) return false;
        return true;
    }
    /**
     * Paints in layers: the aim line for the player's tank, the name tag and body parts in the
     * role's draw order, the scope, health bar and name, the aim graphics when showAim is set, and
     * the bobbing action sign for the active tank. Nothing is painted when isOnScreen fails.
     */
    public void paint(Graphics g){
        if(!isOnScreen()) return;
        // Draws a 30-pixel line from the body point along directionAngle, red with a white copy
        // one pixel above; the trig results are divided by 100000 to give pixels.
        if((this.battle.playerTank).slotId == this.slotId){
            g.setColor(255, 0, 0);
            g.drawLine(
                    this.getViewX() + this.bodyOffsets[this.animator.getFrame()][0],
                    this.getViewY() + this.bodyOffsets[this.animator.getFrame()][1],
                    this.getViewX() + this.bodyOffsets[this.animator.getFrame()][0]
                            + 30 * GraphicsUtil.cos(this.directionAngle) / 100000,
                    this.getViewY() + this.bodyOffsets[this.animator.getFrame()][1]
                            - 30 * GraphicsUtil.sin(this.directionAngle) / 100000);
            g.setColor(255, 255, 255);
            g.drawLine(
                    this.getViewX() + this.bodyOffsets[this.animator.getFrame()][0],
                    this.getViewY() + this.bodyOffsets[this.animator.getFrame()][1] - 1,
                    this.getViewX() + this.bodyOffsets[this.animator.getFrame()][0]
                            + 30 * GraphicsUtil.cos(this.directionAngle) / 100000,
                    this.getViewY() + this.bodyOffsets[this.animator.getFrame()][1]
                            - 30 * GraphicsUtil.sin(this.directionAngle) / 100000 - 1);
        }
        if(drawOrderAlt[this.roleIndex - 1] == 0){
            paintNameTag(g);
        }
        if(drawOrder[this.roleIndex - 1] == 0){
            paintLegs(g);
            paintBody(g);
        } else {
            paintBody(g);
            paintLegs(g);
        }
        if(drawOrderAlt[this.roleIndex - 1] != 0){
            paintNameTag(g);
        }
        paintScope(g);
        paintHealthBar(g);
        paintName(g);
        if(this.showAim){
            // Earlier layers leave their own clip set, so the battle clip is restored first.
            this.battle.applyClip(g);
            if(!GameConfig.bgmEnabled){
                // Frames 4 and 5 draw a mirrored frame 1 or 2 image when the mirrored images were
                // not loaded. Frame 3 always takes the other branch and draws slot 3, the frame 0
                // image. Anchor 20 is top-left.
                if(this.animator.getFrame() > 3 && GameConfig.tutorialDone){
                    g.drawRegion(this.aimImages[this.animator.getFrame() - 3], 0, 0,
                            this.aimImages[this.animator.getFrame() - 3].getWidth(),
                            this.aimImages[this.animator.getFrame() - 3].getHeight(), 2,
                            this.getViewX() + this.bodyOffsets[this.animator.getFrame()][0]
                                    + aimShifts[this.animator.getFrame()][0],
                            this.getViewY() + this.bodyOffsets[this.animator.getFrame()][1]
                                    + aimShifts[this.animator.getFrame()][1],
                            20);
                } else {
                    g.drawImage(this.aimImages[this.animator.getFrame()], this.getViewX()
                                    + this.bodyOffsets[this.animator.getFrame()][0]
                                    + aimShifts[this.animator.getFrame()][0], this.getViewY()
                                    + this.bodyOffsets[this.animator.getFrame()][1]
                                    + aimShifts[this.animator.getFrame()][1],
                            20);
                }
            }
            g.setColor(80, 255, 80);
            // Draws an arc of radius 34 around the body point, starting at this frame's arcAngles
            // entry and sweeping maxAngle - minAngle degrees. With bgmEnabled, two more arcs of
            // radius 33 and 35 thicken it.
            g.drawArc(this.getViewX() + this.bodyOffsets[this.animator.getFrame()][0] - 33 - 1,
                    this.getViewY() + this.bodyOffsets[this.animator.getFrame()][1] - 33 - 1,
                    68, 68, this.arcAngles[this.animator.getFrame()], this.maxAngle - this.minAngle);
            if(GameConfig.bgmEnabled){
                g.setColor(57, 186, 123);
                g.drawArc(this.getViewX() + this.bodyOffsets[this.animator.getFrame()][0] - 33,
                        this.getViewY() + this.bodyOffsets[this.animator.getFrame()][1] - 33, 66, 66,
                        this.arcAngles[this.animator.getFrame()], this.maxAngle - this.minAngle);
                g.setColor(57, 186, 123);
                g.drawArc(this.getViewX() + this.bodyOffsets[this.animator.getFrame()][0] - 33 - 2,
                        this.getViewY() + this.bodyOffsets[this.animator.getFrame()][1] - 33 - 2, 70,
                        70, this.arcAngles[this.animator.getFrame()], this.maxAngle - this.minAngle);
            }
        }
        // pulseValue moves by one step per paint and reverses at 0 and 5. Anchor 33 (HCENTER |
        // BOTTOM) keeps the sign centred over the sprite, with its bottom 18 to 23 pixels above
        // the sprite's top.
        if(this.battle.activeTank == this.slotId){
            this.pulseValue += this.pulseStep;
            if(this.pulseValue < 0){
                this.pulseValue = 0;
                this.pulseStep *= -1;
            } else if(this.pulseValue > 5){
                this.pulseValue = 5;
                this.pulseStep *= -1;
            }
            g.drawImage(this.actionSignImage, this.getViewX() + (this.width >> 1),
                    this.getViewY() - 18 - this.pulseValue, 33);
        }
    }
    /**
     * Plays a horizontal strip of three equal frames in scopeFrameOrder, one entry per paint; the
     * index is length - scopeFrames, so with 9 left it shows order[0]. The strip is centred on the
     * role's centre x with its bottom on the feet line, and the image is dropped after the last
     * entry.
     */
    private void paintScope(Graphics g){
        this.battle.applyClip(g);
        if(this.scopeFrames > 0){
            int aimX = this.getCenterX() - this.battle.viewX();
            int aimY = this.getFootY() - this.battle.viewY();
            g.drawRegion(this.scopeImage,
                    this.scopeFrameOrder[this.scopeFrameOrder.length - this.scopeFrames]
                            * this.scopeImage.getWidth() / 3, 0, this.scopeImage.getWidth() / 3,
                    this.scopeImage.getHeight(), 0, aimX, aimY, 33);
            this.scopeFrames--;
            if(this.scopeFrames == 0) this.scopeImage = null;
        }
    }
    private void paintNameTag(Graphics g) {
        if(this.dead) return;
        this.nameTag.paint(g);
    }
    private void paintBody(Graphics g){
        this.battle.applyClip(g);
        if(this.animator.getFrame() >= 3 && GameConfig.tutorialDone){
            g.drawRegion(this.bodyImages[this.animator.getFrame() - 3], 0, 0,
                    this.bodyImages[this.animator.getFrame() - 3].getWidth(),
                    this.bodyImages[this.animator.getFrame() - 3].getHeight(), 2,
                    this.getViewX() + this.trunkOffsets[this.animator.getFrame()][0],
                    this.getViewY() + this.trunkOffsets[this.animator.getFrame()][1], 20);
        } else {
            g.drawImage(this.bodyImages[this.animator.getFrame()],
                    this.getViewX() + this.trunkOffsets[this.animator.getFrame()][0],
                    this.getViewY() + this.trunkOffsets[this.animator.getFrame()][1], 20);
        }
    }
    /**
     * Draws each leg through a clip half as wide as its walk image. On odd frameTick values the
     * image shifts left by half its width, so the other pose shows.
     */
    private void paintLegs(Graphics g){
        for(int side = 0; side < 2; side++){
            int frameOffset = 0;
            if(this.roleIndex == 3 || this.roleIndex == 6){
               // Roles 3 and 6 switch to the mirrored images 2 and 3 for frames 3..5: frame / 3 *
               // 2 is 0 for frames 0..2 and 2 for frames 3..5.
               frameOffset = this.animator.getFrame() / 3 * 2;
            }
            g.setClip(this.getViewX() + this.legClips[side][this.animator.getFrame()][0],
                    this.getViewY() + this.legClips[side][this.animator.getFrame()][1],
                    this.walkImages[side].getWidth() >> 1, this.walkImages[side].getHeight());
            g.drawImage(this.walkImages[side + frameOffset],
                    this.getViewX() + this.legClips[side][this.animator.getFrame()][0]
                            - (this.frameTick % 2 * this.walkImages[side].getWidth() >> 1),
                    this.getViewY() + this.legClips[side][this.animator.getFrame()][1], 20);
        }
    }
    /**
     * Draws a white 28x5 frame 14 pixels left of the sprite's middle and 18 pixels above its top,
     * black inside, with a green bar of up to 26 pixels clipped to the health share. Example: 50
     * of 100 health gives 13 pixels, and zero or negative health draws no bar. The clip is left
     * set for the next layer.
     */
    private void paintHealthBar(Graphics g){
        int barX = this.getViewX() + (this.width >> 1) - 14;
        int barY = this.getViewY() - 18;
        g.setColor(255, 255, 255);
        g.drawRect(barX, barY, 27, 4);
        g.setColor(0, 0, 0);
        g.fillRect(barX + 1, barY + 1, 26, 3);
        int fillWidth = 0;
        fillWidth = Math.max(0, this.health * 26 / this.maxHealth);
        if(fillWidth > 0){
            g.setClip(barX + 1, barY + 1, fillWidth, 3);
            g.setColor(25, 123, 48);
            g.drawRect(barX + 1, barY + 1, 25, 2);
            g.setColor(99, 194, 68);
            g.drawLine(barX + 2, barY + 2, barX + 25, barY + 2);
        }
    }

    /**
     * Draws nameTag's title, when present, centred below the current frame's body image and placed
     * from the hand point. The four offset copies in the team colour form an outline around the
     * white text.
     */
    private void paintName(Graphics g){
        this.battle.applyClip(g);
        if((this.nameTag).title != null){
            int bodyIndex;
            if(getAnimator().getFrame() < 3) bodyIndex = getAnimator().getFrame();
            else bodyIndex = getAnimator().getFrame() - 3;
            int textX = this.getViewX() + this.handOffsets[getAnimator().getFrame()][0]
                    + this.bodyImages[bodyIndex].getWidth() / 2;
            int textY = this.getViewY() + this.handOffsets[getAnimator().getFrame()][1]
                    + this.bodyImages[bodyIndex].getHeight() + 4;
            if(this.signType == 0){
                g.setColor(69, 152, 220);
            } else {
                g.setColor(236, 29, 37);
            }
            g.drawString((this.nameTag).title, textX + 1, textY, Graphics.TOP | Graphics.HCENTER);
            g.drawString((this.nameTag).title, textX - 1, textY, Graphics.TOP | Graphics.HCENTER);
            g.drawString((this.nameTag).title, textX, textY + 1, Graphics.TOP | Graphics.HCENTER);
            g.drawString((this.nameTag).title, textX, textY - 1, Graphics.TOP | Graphics.HCENTER);
            g.setColor(255, 255, 255);
            g.drawString((this.nameTag).title, textX, textY, Graphics.TOP | Graphics.HCENTER);
        }
    }
    /**
     * Lets the role fall unless it is the active tank during state 5 with fireStep 1. If no fall
     * started, it flattens the frame for its side, then tilts it when any probe near the centre is
     * off the ground. Returns whether a fall started.
     */
    public boolean resolveTurn(){
        boolean falling = false;
        if(this.battle.state == 5 && this.battle.activeTank == this.slotId){
            if(this.battle.fireStep != 1){
                falling = tryFall();
            }
        } else {
            falling = tryFall();
        }
        if(!falling){
            if(this.animator.getFrame() < 3){
                setFacing(2);
            } else {
                setFacing(5);
            }
        }
        int centerGap = probeGround(2, 0);
        int rightGap = probeGround(2, 2);
        int leftGap = probeGround(2, -2);
        // Tilt the role to follow the slope under its feet
        if((centerGap != 0) || (rightGap != 0) || (leftGap != 0)){
            int frontGap = probeGround(0, 0);
            int backGap = probeGround(1, 0);
            if(this.animator.getFrame() < 3){
                // The front and back probes sit hitProbe pixels either side of the middle, and a
                // difference of half a tile or more picks the tilted frame. Example with 8-pixel
                // tiles: 4 more pixels of air in front than behind gives frame 1 (base -45) on the
                // right side or frame 4 (base -135) on the left.
                if(frontGap - backGap >= (this.battle.battleMap.tileHeight >> 1)){
                    setFacing(1);
                } else if(backGap - frontGap >= (this.battle.battleMap.tileHeight >> 1)){
                    setFacing(0);
                } else {
                    setFacing(2);
                }
            } else {
                if(frontGap - backGap >= (this.battle.battleMap.tileHeight >> 1)){
                    setFacing(4);
                } else if(backGap - frontGap >= (this.battle.battleMap.tileHeight >> 1)){
                    setFacing(3);
                } else {
                    setFacing(5);
                }
            }
        }

        return falling;
    }

    /**
     * Starts a fall to findLanding's position when that lies below the current y. Drops of a full
     * tile or more move at unitScale * tileHeight per step; shorter drops move at half of that,
     * since the shift applies after the multiplication.
     */
    private boolean tryFall(){
        int[] dropPosition = findLanding();
        int dropDistance = dropPosition[1] - this.y;
        if(dropDistance <= 0) return false;
        if(dropDistance >= this.battle.battleMap.tileHeight){
            this.animator.setSpeed(MoveController.unitScale * this.battle.battleMap.tileHeight);
        } else {
            this.animator.setSpeed(MoveController.unitScale * this.battle.battleMap.tileHeight >> 1);
        }
        moveTo(this.x, dropPosition[1]);
        return true;
    }

    // Scans downwards cell by cell until the role's feet would rest on terrain or reach the ground line
    public int[] findLanding(){
        if(!this.active){
            return new int[]{this.x, this.y};
        }
        // No air under the centre means there is nothing to fall through.
        if(probeGround(2, 0) <= 0){
            return new int[]{this.x, this.y};
        }
        int offsetY = 0;
        int footY = getFootY();
        while(true){
            // Only the centre column is tested; cellHit is the solid height of the tile column
            // under the scan point.
            int cellHit = cellAt(this.x + (this.width >> 1), footY + offsetY);
            if(cellHit > 0){
                int bottomGap = groundGap(footY + offsetY);
                // The feet go on top of the solid part: bottomGap reaches the tile's lower edge,
                // and cellHit goes back up from there. Example with 8-pixel tiles and origin 0:
                // feet at 13 and an empty first tile, so the scan moves to 21; bottomGap is 3 and
                // solid height 5, so y moves by 8 + 3 - 5 = 6 and the feet rest at 19.
                if(bottomGap > 0) return new int[]{this.x, this.y + offsetY + bottomGap - cellHit};
                return new int[]{this.x, this.y + offsetY - cellHit};
            }
            // A scan past the map bottom returns layoutHeight as y, which isFinished treats as
            // having left the map.
            if (footY + offsetY >= this.battle.battleMap.layoutHeight) {
                return new int[] { this.x, this.battle.battleMap.layoutHeight };
            }
            offsetY += this.battle.battleMap.tileHeight;
            if (cellHit != 0) {
                return new int[] { this.x, 0 };
            }
        }
    }

    /**
     * Distance from targetY down to the next tile boundary, or 0 when it lies on one. Example with
     * originY 0 and 8-pixel tiles: 13 gives 3, and above the origin -3 also gives 3.
     */
    private int groundGap(int targetY){
        if(targetY <= this.battle.battleMap.originY){
            return (this.battle.battleMap.originY - targetY) % this.battle.battleMap.tileHeight;
        }
        int fractionalOffset = (targetY - this.battle.battleMap.originY)
                % this.battle.battleMap.tileHeight;
        if(fractionalOffset > 0) return this.battle.battleMap.tileHeight - fractionalOffset;
        return 0;
    }

    /**
     * Runs onLanded once the role has dropped to layoutHeight or lost its health. onLanded can
     * leave the role alive with health 1, and then false is returned.
     */
    public boolean isFinished(){
        if(!this.active) return true;
        if(this.y >= this.battle.battleMap.layoutHeight){

            onLanded();
            if (this.health <= 0) return true;
        }
        if (this.health <= 0) {
            onLanded();
            if (this.health > 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * The role either survives at 1 health (in state 5 when its slot is not in fallKilled) or
     * dies. Death sets health to 0, marks the role inactive, lowers its team count, updates the
     * camera and the drop choice, and adds a speech bubble unless the role was killed.
     */
    private void onLanded(){
        if(this.battle.state == 5){
            boolean revivePending = false;
            // A slot listed in fallKilled is consumed (set to -1) so the same entry does not count
            // twice, and the death goes ahead.
            if(this.battle.fallKilled != null){
                for(int idx = 0; idx < this.battle.fallKilled.length; idx++){
                    if(this.battle.fallKilled[idx] == this.slotId){
                        revivePending = true;
                        this.battle.fallKilled[idx] = -1;
                        break;
                    }
                }
            }
            if(!revivePending){
                this.health = 1;
                return;
            }
        } else if(this.battle.state == 2 && this.slotId == this.battle.activeTank && !this.acted){
            this.battle.onOwnTankDied();
        }
        this.health = 0;
        this.active = false;
        // Outside state 1 the team count always drops; in state 1 it drops only when the role is
        // still above the map bottom.
        if(this.battle.state != 1 || this.y < this.battle.battleMap.layoutHeight){
            (this.battle).decRemaining(this.signType);
        }
        // When the player's own tank dies outside state 7 and outside training, the battle starts
        // choosing a drop point from the middle of the screen.
        if(this.battle.playerTank == this){
            if(this.battle.state != 7 && !this.battle.trainingMode){
                this.battle.pointerX = (GameConfig.screenWidth >> 1);
                this.battle.choosingDrop = true;
            }
        }
        if(this.battle.viewTarget == this) this.battle.setViewTarget(null);
        if(!this.dead){
            SpeechBubble bubble = new SpeechBubble(this.battle, this.slotId, 1);
            this.battle.topOverlays.addElement(bubble);
            bubble.init();
        }
    }
    /**
     * Restores full health and marks the role active again.
     */
    public void revive(){
        this.health = this.maxHealth;
        this.active = true;
        // A step started as the role fell out (a held key) is dropped, so the revived role is
        // placed and falls from where it is put.
        this.animator.setMoving(false);
        this.animator.clearTarget();
    }

    // Height difference between the feet line and the terrain at a probe point (2 = centre, 0/1 = probe table)
    private int probeGround(int probe, int shiftX){
        int offsetX;
        // probe 2 probes the centre shifted by shiftX. probe 0 and 1 use the hitProbe row, flipped for
        // frames 3..5.
        if(probe == 2){
            offsetX = (this.width >> 1) + shiftX;
        } else {
            int dir = this.animator.getFrame() <= 2 ? 1 : -1;
            offsetX = (this.width >> 1) + (dir * hitProbe[this.roleIndex - 1][probe]) + shiftX;
        }
        // A positive result means air between the feet and the terrain, a negative one means
        // terrain above the feet line. An empty foot cell looks one tile down, and a full one adds
        // what stands in the tile above, so the result spans up to two tiles.
        int groundGap = groundGap(getFootY());
        int hit = cellAt(this.x + offsetX, getFootY());
        if(hit == 0){
            hit = -(this.battle.battleMap.tileHeight
                    - cellAt(this.x + offsetX, getFootY() + this.battle.battleMap.tileHeight));
        } else if(hit == this.battle.battleMap.tileHeight){
            hit = this.battle.battleMap.tileHeight
                    + cellAt(this.x + offsetX, getFootY() - this.battle.battleMap.tileHeight);
        }
        // Example with 8-pixel tiles and the feet on a boundary: an empty cell over a cell of
        // solid height 5 gives 0 - (-(8 - 5)) = 3 pixels of air, and a full cell under an empty
        // one gives -8.
        return groundGap - hit;
    }

    // Solid height of the map tile column at the given pixel, 0 outside the map
    private int cellAt(int col, int row){
        int regionX;
        // A boundary pixel belongs to the tile before it: with 8-pixel tiles, originX + 1 to
        // originX + 8 is column 0. Anything at or left of the origin gives a negative index and
        // reads as empty.
        if(col <= this.battle.battleMap.originX){
            regionX = (col - this.battle.battleMap.originX) / this.battle.battleMap.tileWidth - 1;
        } else {
            regionX = (col - this.battle.battleMap.originX - 1) / this.battle.battleMap.tileWidth;
        }
        int regionY;
        if(row <= this.battle.battleMap.originY){
            regionY = (row - this.battle.battleMap.originY) / this.battle.battleMap.tileHeight - 1;
        } else {
            regionY = (row - this.battle.battleMap.originY - 1) / this.battle.battleMap.tileHeight;
        }
        if(regionX < 0 || regionX >= this.battle.battleMap.columns) return 0;
        if(regionY < 0 || regionY >= this.battle.battleMap.rows) return 0;
        // Gives which two-pixel column of the tile the pixel falls in, 0..3 for 8-pixel tiles.
        // Example: originX + 12 gives 11 % 8 >> 1 = 1.
        int innerX = Math.abs(col - this.battle.battleMap.originX - 1) % this.battle.battleMap.tileWidth >> 1;
        return maskBit(this.battle.battleMap.mainLayer.getCell(regionX, regionY), innerX);
    }
    private int maskBit(int tileCode, int tileColumn){
        if(tileCode == 0) return 0;
        // Codes past the 68-row table read as code 24, whose row is fully solid.
        if(tileCode > tileMaskTable.length) tileCode = 24;
        return tileMaskTable[tileCode - 1][tileColumn];
    }
}
