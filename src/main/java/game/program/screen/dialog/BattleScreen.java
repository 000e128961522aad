/*
 * Runs one turn-based artillery battle. It holds the tanks, missiles, speech bubbles and damage
 * popups, draws the map, sprites and control panel each frame, and turns key and pointer input
 * into walking, aiming, item use and firing. Server packets are queued by handleQueued and applied
 * at most one per frame by processResults from process. They drive the state field through ready,
 * settle, own aim, waiting, replay, turn end and battle over. Another tank's shot is replayed
 * through enterFiring, a camera pan, onPanDone and applyNextMove, and results go back through
 * PacketFactory encoders. Every drawing and hit test shares a camera made of a clamped base offset
 * plus a drag offset.
 */
package game.program.screen.dialog;

import game.program.sprite.BattleRole;
import game.program.sprite.DamagePopup;
import game.program.sprite.EffectSprite;
import game.program.sprite.MarkerSprite;
import game.program.sprite.Missile;
import game.program.sprite.MoveController;
import game.program.sprite.SpeechBubble;
import game.program.processor.MapLoader;
import game.program.model.Skill;
import game.program.model.SpriteFrame;
import game.program.model.Role;
import game.program.data.Packet;
import game.program.data.PacketFactory;
import game.program.GameConfig;
import game.program.GraphicsUtil;
import game.program.FormNavigator;
import game.engine.Sprite;
import game.engine.ImageCache;
import game.engine.common.Rect;
import game.module.control.general.TextBox;
import game.module.ui.BitmapFont;
import game.util.ByteUtils;
import game.program.screen.ProgramScreen;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class BattleScreen extends ProgramScreen implements CommandListener {

    /**
     * Its mainLayer cells are rewritten by paintHitArea when a shell explodes. Its layoutWidth and
     * layoutHeight bound every camera offset in translate, clampOffset, centerOn and scrollTo.
     */
    public MapLoader battleMap = null;//战场地图.
    public BattleRole playerTank = null;//角色自己的坦克.
    /**
     * The constructor sets each tank's slotId to its array index, so packet arrays indexed by
     * position and lookups by slotId refer to the same tank.
     */
    public BattleRole[] tanks = null;//该场景下所有坦克的信息.
    /**
     * Holds Missile objects. processEvents and clearBlackout act only once it is empty, and
     * scrollByKeys refuses to move the view while any missile is flying.
     */
    public Vector effects = new Vector();//炮弹列表.
    /**
     * Holds DamagePopup objects. applyDamage and processEvents add to an existing popup for the
     * same targetIndex before creating a new one, so each tank has at most one popup here.
     */
    public Vector hitRecords = new Vector();//伤害数字列表.
    /**
     * Cleared at every new-round packet. While state is 1, showOverlay and showNextOverlay present
     * these bubbles one at a time before the next turn starts.
     */
    public Vector overlays = new Vector();//气泡列表.
    public Vector topOverlays = new Vector();//上层气泡列表.

    //==================镜头跟随区域开始====================
    private int panelX;
    /**
     * panelX and panelY are the screen top-left of the camera's follow box, computed in init to
     * centre it in the area above the control panel. followTarget moves the camera only when the
     * target's centre leaves this box.
     */
    private int panelY;
    /**
     * These defaults are overwritten by loadLayout with layout values before init computes panelX
     * and panelY from them.
     */
    private int panelWidth = 100; //跟随区域的宽度.
    private int panelHeight = 100; //跟随区域的高度.
    private final byte stepA = 5;
    private final byte stepB = 2;
    private final byte stepC = 10;
    private final byte stepD = 3;
    //==================镜头跟随区域结束====================
    /**
     * 镜头跟随的目标.
     */
    public Sprite viewTarget = null;
    /**
     * The visible world position is cameraBaseX plus dragOffsetX. translate clamps the base alone
     * to the range 0 to layoutWidth minus screenWidth.
     */
    private int cameraBaseX; //基础x偏移值,在此之上,还有一个x偏移值.
    private int cameraBaseY; //基础y偏移值,在此之上,还有一个y偏移值.
    /**
     * 拖动画面时偏移的距离.
     */
    private int dragOffsetX;
    /**
     * clampOffset keeps the base plus the drag offset inside the map. resetCameraOffset zeroes
     * both drag values, which snaps the view back to the base position.
     */
    private int dragOffsetY;
    /**
     * Used for arrow and key scrolling each frame. Half of it, 5 pixels, moves the drop pointer
     * while choosingDrop is set.
     */
    private static byte moveStep = 10;//移动画面时,每次移动的距离.
    //============画布的特殊移动状态开始=============
    private boolean autoScrolling = false; //正在自动移动画面.
    private final int limit = 1000;
    /**
     * scrollTarget is the world point that should end up at the screen centre. scrollTo clamps it
     * so the final view stays at least one pixel inside the map on every side.
     */
    private int[] scrollTarget = new int[2]; //移动的最终坐标.
    /**
     * Fixed point with three decimal digits, pixel times 1000, so a fractional per-frame step in
     * stepDx or stepDy accumulates without loss until roundPoint rounds it back to pixels.
     */
    private int[] scrollPos = new int[2]; //当前移动的精确坐标.
    /**
     * scrollSteps is the total frame count of the pan and scrollStep counts frames done. When they
     * meet, stepScroll snaps to scrollTarget exactly.
     */
    private int scrollSteps; //移动的次数.
    private int scrollStep; //当前移动的次数.
    /**
     * Per-frame camera centre change in thousandths of a pixel. The longer axis gets the full
     * divisor and the shorter axis a proportional share.
     */
    private int stepDx;
    private int stepDy;
    private int[] lastScrollPos = null; //上次移动到的坐标.
    //============画布的特殊移动状态结束=============
    private boolean blackout = false; //是否屏黑过渡状态.
    private Image panelImage = null; //下方面板的背景.
    /**
     * Indexed by a tank's signType, 0 or 1, to draw the waiting-to-revive marker in that side's
     * colour.
     */
    private Image[] riseImages = null;
    private Image shutImage = null;
    /**
     * First set by loadPanelAssets to centre the panel horizontally. loadLayout replaces it with
     * panelLayout[0] when the layout array has three entries.
     */
    private int originX; //面板的x坐标.
    private int originY; //面板的y坐标.
    //==================风向相关开始====================
    private int windDir; //风向.
    private int windLevel; //风力.
    private int windX; //风向标区域.
    private int windY; //风向标区域.
    private Image windBgImage = null; //风向标背景图片.
    private Image windImage = null; //风向图片.
    /**
     * Width of one frame of the wind strip, which is the image width divided by 8 in init.
     */
    private byte windFrames; //风向的帧宽.
    /**
     * Per-direction pixel offset of the wind arrow inside its background image, indexed by windDir
     * together with windShakeY.
     */
    private int[] windShakeX = new int[]{5, 4, 3, 3, 2, 3, 3, 4}; //风向的x偏移.
    private int[] windShakeY = new int[]{3, 3, 2, 3, 3, 4, 5, 4}; //风向的y偏移.
    //==================风向相关结束====================
    //==================道具相关开始====================
    private int[] itemSlots = null;//道具物品列表,在一场战斗开始就固定了.
    /**
     * The Skill level of the item used this turn, with 0 meaning none. fireType reads the values 1
     * and 7, and it is sent to the server with every turn report.
     */
    private int usedItem = 0;//当前使用中的道具的id.
    /**
     * Index of the last movement record when the item was used. It is sent so a replay can apply
     * the item at the same path step through applyPendingItem.
     */
    private int lastRecordIndex = 0; //使用道具时的移动记录下标.
    /**
     * Slot 0 always holds a Skill(7). A slot is set to null once its item is used, and drawing,
     * selection and itemAt skip null slots.
     */
    private Skill[] itemIcons = null;//道具图标列表.
    private int[] itemIconX = null;//每个道具图标的x坐标.
    private int itemIconY; //道具图标y坐标.
    private boolean selectingItem = false; //当前是否处于选择道具的状态.
    /**
     * -1 means nothing selected. useSelectedItem leaves it at 0 after a use, and the star key then
     * searches for the first non-null slot.
     */
    private int selectedItem = -1; //当前选中的道具下标.
    /**
     * The selected icon is hidden whenever this counter modulo 6 is 4 or 5, so it blinks off for
     * two of every six drawn frames.
     */
    private int blinkCounter = 0; //选择道具时的闪烁.
    /**
     * Percentage added to the final damage multiplier in handleHit. useItem sets it and each
     * new-round packet resets it to 0.
     */
    private int damageBonus = 0; //当前的伤害加成.
    //==================道具相关结束====================
    public final byte STATE_READY = 0;
    public final byte STATE_SETTLE = 1;
    public final byte STATE_AIM = 2;
    public final byte STATE_WAIT = 3;
    public final byte STATE_FIRE = 5;
    public final byte STATE_END = 6;
    public final byte STATE_OVER = 7;
    /**
     * Written mostly through setState, which also handles idle animation and the winner dialog.
     * showResult assigns 7 directly to skip that logic.
     */
    public byte state;
    /**
     * The new-round packet sets it from the server, and training mode increments it on each state
     * 6. It also selects the tutorial tip and the training score.
     */
    private int round = 0; //当前的回合数.
    /**
     * Slot index of the tank whose turn it is, taken from the new-round and fire-data packets and
     * used to index tanks directly.
     */
    public int activeTank; //当前在操作中的玩家标记id.
    /**
     * Only the new-round packet sets this to true, and nothing in this class clears it. While it
     * is set, the item bar shows a fixed image and fireType returns 2.
     */
    public boolean directMode = false; //是否直击模式.
    public boolean lockedMode = false; //是否道具锁定模式.
    /**
     * Set by the fire-data packet and cleared by the next new-round packet. startTurn uses it to
     * start a replay that arrived while the previous turn was still settling.
     */
    private boolean fireDataReceived = false; //是否已收到开火数据.
    /**
     * Values for fireStep. The code uses the literal numbers, and stepSprites watches for 3 during
     * a replay to wait for tanks to settle.
     */
    public final int FIRE_MOVE = 0; //角色移动到预定位置.
    public final int FIRE_READY = 1; //准备做出开火动作.
    public final int FIRE_SHOOT = 2; //进行开火动作.
    public final int FIRE_DONE = 3; //发送回合结束.
    public final int FIRE_ITEM = 4; //已发送掉落结束.
    public int fireStep = 1; //当前开火的状态.
    /**
     * Screen x of the drop marker while the own tank is dead and choosingDrop is set. sendDropX
     * adds viewX to turn it into a world x.
     */
    public int pointerX;
    /**
     * Scroll offset of the repeated drop marker image. paintHud advances it by 3 each frame and
     * wraps it back so the stripe loops.
     */
    public int resignOffsetY;
    public boolean choosingDrop = false;
    /**
     * Server correction of the active tank's position, held until startTurn has called resetTurn.
     * Applying it earlier would let resetTurn overwrite the corrected position.
     */
    private boolean pendingFall = false;
    private int fallX;
    private int fallY;
    /**
     * Ring of three y differences. Three equal entries count as settled in isSettled and
     * stepSprites, so a tank that moves by the same amount every frame does not stall the turn
     * forever.
     */
    private int[] lastYDeltas = new int[3]; //记录最后的y坐标差,用来处理坦克位置来回变化的情况.
    private int lastYIndex = 0; //记录最后y坐标差的下标游标.
    /**
     * Special effect created from the new-round packet. It is painted between the parallax layer
     * and the terrain, or on black while blackout is set.
     */
    public EffectSprite effect = null; //特殊效果.
    /**
     * Entries are {tank index, world x, rounds left}. Each new-round packet counts the rounds down
     * to 0, and paintHud draws a marker with that number.
     */
    private Vector riseList = new Vector(); //等待复活的坦克列表.
    /**
     * Entries are {tank index, world x}, taken in order by reviveNext.
     */
    private Vector risingList = new Vector(); //本回合复活的坦克列表.
    /**
     * Ids of tanks hit this turn, sent as the target list in turn reports and cleared at each new
     * round.
     */
    public Vector hitTankIds = new Vector();
    /**
     * Entries are {slotId, total damage}. applyDamage adds to an existing entry per tank, and
     * processEvents sends the totals with the turn report.
     */
    private Vector damageList = new Vector(); //当前回合中受伤的玩家受伤结构.
    /**
     * pathX, pathY and pathDir are parallel arrays from the fire-data packet. applyNextMove walks
     * them one index per step.
     */
    private int[] pathX = null; //移动路径的x.
    private int[] pathY = null; //移动路径的y.
    private int[] pathDir = null; //每步走的方向.
    private int fireAngle; //开火角度.
    private int firePower; //开火力度.
    private int fireItem; //使用的道具.
    private int fireItemStep; //使用道具时所在的步数.
    /**
     * Parallel to fallDamages. An entry becomes -1 once its damage has been fully applied, so
     * later passes skip it.
     */
    private int[] fallTargets = null; //掉落伤害的坦克id.
    private int[] fallDamages = null; //掉落伤害.
    /**
     * Tank indexes that must end up dead after a replay. stepSprites zeroes their health once
     * every tank has settled.
     */
    public int[] fallKilled = null; //掉落后阵亡的坦克id.
    /**
     * Current index into the replay path, or -1 once the path is finished, which makes
     * applyNextMove do nothing.
     */
    private int pathStep;
    private int gold = 0; //一场战斗中获得的金钱数.
    /**
     * Always the gold value followed by G, rebuilt by setGold and drawn with goldFont, whose glyph
     * set includes G.
     */
    private String goldText = null; //上面的字符串.
    /**
     * Drawn from the score digit strip. The new-round packet's server counts replace these in
     * startTurn, and decRemaining lowers them when a bubble is shown.
     */
    private int allyCount; //我方未战败坦克数.
    private int enemyCount; //敌方未战败坦克数.
    private BitmapFont goldFont = null; //金钱显示的字体.
    private Image scoreDigits = null; //敌我双方数量显示用的字体.
    private Image commonDigits = null;
    private Image timeDigits = null; //回合时间显示用的字体.
    private Image smallDigits = null;
    private Image bannerImage = null; //准备/开始,局中显示的图片.
    private Image itemStateImage = null;
    /**
     * Start time of the own turn in milliseconds. remainingSeconds measures from it while timing
     * is set.
     */
    private long turnStart;
    private int secondsLeft;
    /**
     * True only between startTurnTimer and stopTurnTimer. processResults holds queued packets on
     * the own turn while it is false, because the shot is in flight.
     */
    private boolean timing = false; //回合计时状态.
    /**
     * -1 until the battle-end packet arrives. After that, setState and process open the winner
     * dialog.
     */
    private int winnerCamp = -1; //胜利方标记id.
    private int[] goldRewards = null; //每个玩家获得的金钱.
    private int[] expRewards = null; //每个玩家获得的经验值.
    /**
     * Its event base is 10 for local or winner results and 20 for a server reward message.
     * exitBattle checks for 20 to send a different leave packet.
     */
    private TextBox resultBox = null; //战斗结束提示框.
    private TextBox tutorialBox = null; //教程用的信息框.
    private Vector deadTanks = new Vector();
    private int enemyDamageTotal = 0;
    private int enemyDamageTurn = 0;
    private int allyDamage = 0;
    private int critCounter = 0;
    private int markerState = 0;
    /**
     * Frame count when the battle-end packet arrived, or -1. process shows the winner dialog once
     * 300 frames have passed, if no state change has done so already.
     */
    private long winTick = -1L;
    private TextField chatField;
    private Command backCommand;
    private Command okCommand;
    /**
     * Static, so the unsent draft survives between chat forms. An OK press clears it, and Back
     * stores the current text.
     */
    private static String chatInput = "";
    /**
     * Entries are {text, colour as decimal string}. queueMessage drops the oldest entry once 100
     * are waiting.
     */
    private Vector messageQueue = new Vector();
    public String currentMessage = null;
    public int messageColor = -1;
    private int messageX;
    private int messageY;
    /**
     * Taken from layout values in init. messageSpeed uses them to scroll the ticker faster when
     * more messages are queued.
     */
    private int minSpeed;
    private int maxSpeed;
    private int speedDivisor;
    /**
     * Shared loop index for every paint and update loop. None of those loops may call another of
     * them mid-iteration, or the outer loop's position would be lost.
     */
    private int loopIndex = 0;
    private int digitWidth = 0;
    private int powerWidth;
    private int energyWidth;
    private int scoreDigitWidth;
    private int blinkFrame;
    /**
     * Set by enterFiring. processResults waits for it before applying the next round's start
     * packet, so the current shot's replay runs first.
     */
    private boolean fireHandled = false;
    public boolean trainingMode = false;
    private boolean onlineTraining = false;
    /**
     * Frame countdown in training mode, armed on each state 6. process calls showResult when it
     * reaches 0 and skips the rest of the frame while it is not negative.
     */
    private int resultDelay = 0;
    /**
     * Chosen in loadPanelAssets from a platform property: keyTips for one device and touchTips for
     * all others. The training round number indexes it.
     */
    private String[] tips = null;
    private String[] keyTips = new String[]{//按键版的游戏提示信息.
        "\u8bf7\u51fb\u6bc1\u6240\u6709\u7684\u654c\u65b9\u6218\u8f66\u3002\u6309\u4e00\u4e0b\u4e2d\u95f4\u952e\u53ef\u4ee5\u542f\u52a8\u70ae\u5f39\u7684\u53d1\u5c04\u529b\u91cf\uff0c\u518d\u6309\u4e00\u4e0b\u5219\u6309\u5f53\u524d\u7684\u529b\u5ea6\u53d1\u5c04\u70ae\u5f39\u3002",
        "\u4f7f\u7528\u5de6\u53f3\u65b9\u5411\u952e\u63a7\u5236\u6218\u8f66\u524d\u8fdb\u540e\u9000\uff0c\u4e0a\u4e0b\u952e\u63a7\u5236\u70ae\u5f39\u7684\u53d1\u5c04\u89d2\u3002",
        "\u4e0a\u4e00\u6b21\u4f7f\u7528\u7684\u89d2\u5ea6\u548c\u529b\u5ea6\u90fd\u4f1a\u88ab\u8bb0\u5f55\uff0c\u4ee5\u4f5c\u4e0b\u4e00\u70ae\u8c03\u6574\u7684\u4f9d\u636e\u3002",
        "\u6309*\u53f7\u952e\u53ef\u4ee5\u8c03\u5165\u9053\u5177\u4f7f\u7528\u83dc\u5355\u3002",
        "\u6309#\u53f7\u952e\u53ef\u4ee5\u548c\u6218\u573a\u4e0a\u5176\u4ed6\u7528\u6237\u8fdb\u884c\u804a\u5929\u3002",
        "\u6218\u6597\u4e2d\u4f7f\u7528\u53d6\u6d88\u952e\u53ef\u4ee5\u6b63\u5e38\u9000\u51fa\u6218\u6597\u3002"};
    private String[] touchTips = new String[]{//触屏版的游戏提示信息.
        "\u8bf7\u51fb\u6bc1\u6240\u6709\u9776\u8f66\uff0c\u70b9\u51fb\u4e0b\u65b9\u7684\"\u7784\u51c6\"\u6309\u94ae\u53ef\u4ee5\u542f\u52a8\u70ae\u5f39\u7684\u53d1\u5c04\u529b\u91cf\uff0c\u518d\u6309\u4e00\u4e0b\u5219\u6309\u5f53\u524d\u529b\u5ea6\u53d1\u5c04\u70ae\u5f39\u3002",
        "\u70b9\u51fb\u6218\u8f66\u8f66\u8eab\u7684\u5de6\u53f3\u533a\u57df\u63a7\u5236\u6218\u8f66\u7684\u79fb\u52a8\uff0c\u70b9\u51fb\u5de6\u4e0b\u7684\"\u4e0a\u4e0b\u7bad\u5934\"\u6309\u94ae\u8c03\u6574\u53d1\u5c04\u7684\u89d2\u5ea6\u3002",
        "\u4e0a\u4e00\u6b21\u4f7f\u7528\u7684\u89d2\u5ea6\u548c\u529b\u5ea6\u90fd\u4f1a\u88ab\u8bb0\u5f55\uff0c\u4ee5\u4f5c\u4e0b\u4e00\u70ae\u8c03\u6574\u7684\u4f9d\u636e\u3002",
        "\u70b9\u51fb\u9053\u5177\u7684\u56fe\u6807\uff0c\u5c31\u53ef\u4f7f\u7528\u6240\u9009\u4e2d\u7684\u9053\u5177\u3002",
        "\u70b9\u51fb\u5de6\u4e0b\u7684\"\u8bf4\u8bdd\u7684\u5c0f\u4eba\"\u56fe\u6807\u53ef\u4ee5\u8fdb\u5165\u804a\u5929\u8f93\u5165\u754c\u9762\u3002",
        "\u6218\u6597\u4e2d\u70b9\u51fb\u4e0b\u65b9\u201c\u95e8\u201d\u7684\u56fe\u6807\u53ef\u4ee5\u6b63\u5e38\u9000\u51fa\u6218\u6597\u3002"};
    /**
     * Frames left to show the start banner. The new-round packet sets it to 5 when it arrives in
     * state 0.
     */
    private byte goCountdown = 0;
    private final byte goFrames = 5;
    private Image exitTitleImage = null;
    private TextBox exitBox = null;
    /**
     * Pixel offset of the title text inside the image made by GraphicsUtil.createTextImage, filled
     * in by that call.
     */
    private int[] exitTitleOffset = null; //退出界面标题文字的偏移.
    private boolean exitDialogShown = false;
    /**
     * 0 selects the first button, which cancels, and 1 selects the second, which leaves the
     * battle. Key handling keeps it within 0 to 1.
     */
    private int exitChoice = 0; //退出界面下的选择按钮.
    private String exitTitle = null;
    private int exitY;
    private int exitX;
    private Rect exitButtons = null;
    private MarkerSprite exitCursor = null;
    private int exitGap;
    /**
     * exitTextPos[i] is the {x, y} of button text i. Pointer handlers split the two rows halfway
     * into the gap between them.
     */
    private int[][] exitTextPos;
    /**
     * Started when the chat form opens during a timed own turn, so the form closes by itself when
     * the turn time runs out.
     */
    private ChatTimer chatTimer = null; //聊天超时计时
    /**
     * Ally and enemy counts from the server. startTurn copies them into the displayed counts.
     */
    private int[] remainingCounts = new int[2]; //服务端下发的双方剩余数量.
    private Random random = new Random(System.currentTimeMillis());
    /**
     * Tank playing a random idle action, or -1. finishAction returns it to action 1 once its
     * animator has no target.
     */
    private int idleTank = -1;
    private long idleTime;
    /**
     * Set once the battle-end or reward packet has added rewards, so a later leave packet does not
     * count an extra loss.
     */
    private boolean rewardApplied = false;
    /**
     * Match the event bases given to resultBox: 10 for results and 20 for the server reward
     * message.
     */
    private final int RESULT_BOX = 10;
    private final int REWARD_BOX = 20;
    /**
     * Makes exitBattle act once only, since both keys and pointer can trigger it.
     */
    private boolean exiting = false;
    private Image powerFlagImage = null;
    private Image angleFlagImage = null;
    private boolean angleFlagShown = false;
    private long angleFlagTime;
    /**
     * {x, y, width, height} in screen pixels, built in init and tested by hitTestSized.
     */
    private int[] exitButtonRect = null;
    private Image exitButtonImage = null;
    /**
     * Drawing offset of the button. Press and drag set it to 2,2 while the pointer is on the
     * button, and release resets it.
     */
    private int[] exitButtonPress = new int[2];
    private int[] fireButtonRect = null;
    private Image[] fireButtonImages = null;
    private int[] fireButtonPress = new int[2];
    /**
     * Index into fireButtonImages. It is 1 while the shot is charging and is reset on firing and
     * on every setState.
     */
    private int fireButtonFrame = 0;
    private Image tuneImage = null;
    /**
     * 0 draws nothing, 1 draws the up half of tuneImage and 2 draws the down half. process sets it
     * from held keys or pointer each frame.
     */
    private int tuneState = 0;
    private Image arrowImage = null;
    /**
     * Screen positions of the scroll arrows: 0 top, 1 bottom, 2 left, 3 right, matching the
     * directions process applies to the drag offset.
     */
    private int[][] arrowPos = null;
    private int arrowHeight;
    private int arrowWidth;
    /**
     * Arrow under the held pointer this frame, or -1. paintScrollArrows draws that arrow with its
     * pressed frame.
     */
    private int arrowPressed = -1;
    /**
     * Filled by handleQueued and drained by processResults, which always takes the entry with the
     * lowest sequence number.
     */
    private Vector packetQueue = new Vector();
    /**
     * Rows are {position code, current tile, replacement tile}. lookupCell reads this table when
     * the crater range is 5 and matches the first two columns.
     */
    private byte[][] smallCraterTiles = new byte[][]{{11, 4, 6}, {11, 10, 0}, {11, 11, 0}, {11, 12, 0}, {11, 13, 7}, {11, 15, 0}, {11, 16, 21},
            {11, 19, 23}, {11, 22, 17}, {11, 24, 1}, {11, 26, 37}, {11, 27, 48}, {11, 28, 32}, {11, 30, 66},
            {11, 31, 64}, {11, 39, 68}, {11, 43, 0}, {11, 44, 0}, {11, 46, 51}, {11, 47, 63}, {11, 49, 36},
            {11, 55, 0}, {11, 59, 0}, {11, 61, 34}, {11, 67, 35}, {21, 1, 2}, {21, 3, 0}, {21, 4, 2}, {21, 8, 0},
            {21, 9, 0}, {21, 10, 0}, {21, 11, 0}, {21, 12, 0}, {21, 13, 5}, {21, 14, 0}, {21, 15, 0}, {21, 16, 0},
            {21, 17, 2}, {21, 18, 0}, {21, 19, 0}, {21, 20, 0}, {21, 21, 0}, {21, 22, 2}, {21, 23, 0}, {21, 24, 2},
            {21, 25, 2}, {21, 26, 41}, {21, 27, 0}, {21, 28, 0}, {21, 29, 0}, {21, 30, 58}, {21, 31, 54},
            {21, 32, 0}, {21, 33, 0}, {21, 34, 0}, {21, 35, 0}, {21, 36, 0}, {21, 37, 41}, {21, 38, 2}, {21, 39, 0},
            {21, 40, 0}, {21, 43, 0}, {21, 44, 0}, {21, 45, 2}, {21, 46, 0}, {21, 47, 0}, {21, 48, 0}, {21, 49, 0},
            {21, 50, 0}, {21, 51, 0}, {21, 52, 2}, {21, 53, 0}, {21, 54, 0}, {21, 55, 0}, {21, 56, 0}, {21, 59, 0},
            {21, 60, 0}, {21, 61, 0}, {21, 62, 0}, {21, 63, 0}, {21, 64, 54}, {21, 65, 0}, {21, 66, 58},
            {21, 67, 0}, {21, 68, 0}, {12, 1, 5}, {12, 3, 0}, {12, 4, 2}, {12, 6, 0}, {12, 8, 0}, {12, 9, 0},
            {12, 10, 0}, {12, 11, 0}, {12, 12, 0}, {12, 13, 5}, {12, 14, 0}, {12, 15, 0}, {12, 16, 0}, {12, 17, 5},
            {12, 18, 0}, {12, 19, 0}, {12, 20, 0}, {12, 21, 0}, {12, 22, 5}, {12, 23, 0}, {12, 24, 5}, {12, 25, 5},
            {12, 26, 58}, {12, 27, 0}, {12, 28, 0}, {12, 29, 0}, {12, 30, 58}, {12, 31, 54}, {12, 32, 0},
            {12, 33, 0}, {12, 34, 0}, {12, 35, 0}, {12, 36, 0}, {12, 37, 58}, {12, 39, 0}, {12, 40, 0}, {12, 41, 0},
            {12, 42, 0}, {12, 43, 0}, {12, 44, 0}, {12, 45, 5}, {12, 46, 0}, {12, 47, 0}, {12, 48, 7}, {12, 49, 0},
            {12, 50, 0}, {12, 51, 0}, {12, 53, 0}, {12, 55, 0}, {12, 57, 0}, {12, 59, 0}, {12, 60, 0}, {12, 61, 0},
            {12, 62, 56}, {12, 63, 0}, {12, 64, 54}, {12, 65, 0}, {12, 66, 58}, {12, 67, 0}, {12, 68, 0},
            {51, 1, 6}, {51, 7, 0}, {51, 9, 0}, {51, 10, 0}, {51, 13, 22}, {51, 14, 0}, {51, 16, 11}, {51, 20, 23},
            {51, 21, 18}, {51, 24, 4}, {51, 25, 38}, {51, 27, 31}, {51, 28, 47}, {51, 29, 66}, {51, 32, 63},
            {51, 39, 49}, {51, 40, 67}, {51, 43, 0}, {51, 44, 0}, {51, 45, 52}, {51, 48, 64}, {51, 50, 35},
            {51, 56, 0}, {51, 60, 0}, {51, 62, 33}, {51, 68, 36}, {41, 1, 3}, {41, 2, 0}, {41, 4, 3}, {41, 5, 0},
            {41, 7, 0}, {41, 8, 0}, {41, 9, 0}, {41, 10, 0}, {41, 11, 0}, {41, 12, 0}, {41, 13, 0}, {41, 14, 0},
            {41, 15, 0}, {41, 16, 0}, {41, 17, 0}, {41, 18, 3}, {41, 19, 0}, {41, 20, 0}, {41, 21, 3}, {41, 22, 0},
            {41, 23, 0}, {41, 24, 3}, {41, 25, 42}, {41, 26, 3}, {41, 27, 0}, {41, 28, 0}, {41, 29, 57},
            {41, 30, 0}, {41, 31, 0}, {41, 32, 0}, {41, 33, 0}, {41, 34, 0}, {41, 35, 0}, {41, 36, 0}, {41, 37, 3},
            {41, 38, 42}, {41, 39, 0}, {41, 40, 0}, {41, 43, 0}, {41, 44, 0}, {41, 45, 0}, {41, 47, 0}, {41, 48, 0},
            {41, 49, 0}, {41, 50, 0}, {41, 54, 0}, {41, 55, 0}, {41, 56, 0}, {41, 59, 0}, {41, 60, 0}, {41, 61, 0},
            {41, 62, 0}, {41, 63, 55}, {41, 64, 0}, {41, 65, 57}, {41, 66, 0}, {41, 67, 0}, {41, 68, 0}, {52, 1, 8},
            {52, 2, 0}, {52, 4, 8}, {52, 5, 0}, {52, 6, 0}, {52, 7, 0}, {52, 9, 0}, {52, 10, 0}, {52, 11, 0},
            {52, 12, 0}, {52, 13, 0}, {52, 14, 0}, {52, 15, 0}, {52, 16, 8}, {52, 17, 0}, {52, 18, 8}, {52, 19, 0},
            {52, 20, 0}, {52, 21, 8}, {52, 22, 0}, {52, 23, 0}, {52, 24, 8}, {52, 25, 0}, {52, 26, 8}, {52, 27, 0},
            {52, 28, 0}, {52, 29, 57}, {52, 30, 0}, {52, 31, 0}, {52, 32, 53}, {52, 33, 0}, {52, 34, 0},
            {52, 35, 0}, {52, 36, 0}, {52, 37, 8}, {52, 38, 0}, {52, 39, 55}, {52, 40, 0}, {52, 41, 0}, {52, 42, 0},
            {52, 43, 0}, {52, 44, 0}, {52, 45, 0}, {52, 46, 8}, {52, 47, 55}, {52, 48, 0}, {52, 49, 0}, {52, 50, 0},
            {52, 52, 0}, {52, 54, 0}, {52, 56, 0}, {52, 58, 0}, {52, 59, 0}, {52, 60, 0}, {52, 62, 0}, {52, 63, 53},
            {52, 64, 0}, {52, 65, 57}, {52, 66, 0}, {52, 67, 0}, {52, 68, 0}, {15, 1, 7}, {15, 3, 0}, {15, 4, 22},
            {15, 6, 0}, {15, 8, 0}, {15, 11, 0}, {15, 16, 10}, {15, 18, 23}, {15, 21, 20}, {15, 24, 13},
            {15, 25, 45}, {15, 26, 30}, {15, 28, 39}, {15, 29, 62}, {15, 32, 68}, {15, 37, 66}, {15, 38, 52},
            {15, 41, 0}, {15, 42, 0}, {15, 46, 61}, {15, 47, 49}, {15, 51, 34}, {15, 53, 0}, {15, 57, 0},
            {15, 63, 36}, {15, 65, 33}, {14, 1, 9}, {14, 2, 0}, {14, 3, 0}, {14, 4, 0}, {14, 5, 0}, {14, 6, 0},
            {14, 8, 0}, {14, 10, 0}, {14, 11, 0}, {14, 12, 0}, {14, 13, 9}, {14, 15, 0}, {14, 16, 9}, {14, 17, 0},
            {14, 18, 0}, {14, 19, 0}, {14, 20, 9}, {14, 21, 9}, {14, 22, 0}, {14, 23, 0}, {14, 24, 9}, {14, 25, 0},
            {14, 26, 0}, {14, 27, 9}, {14, 28, 0}, {14, 29, 56}, {14, 30, 0}, {14, 31, 0}, {14, 32, 60},
            {14, 33, 0}, {14, 34, 0}, {14, 35, 0}, {14, 36, 0}, {14, 37, 0}, {14, 38, 0}, {14, 39, 0}, {14, 40, 9},
            {14, 41, 0}, {14, 42, 0}, {14, 43, 0}, {14, 44, 0}, {14, 45, 7}, {14, 46, 0}, {14, 47, 0}, {14, 48, 9},
            {14, 49, 0}, {14, 51, 0}, {14, 52, 0}, {14, 53, 0}, {14, 54, 0}, {14, 55, 0}, {14, 57, 0}, {14, 58, 0},
            {14, 59, 0}, {14, 61, 0}, {14, 62, 56}, {14, 63, 0}, {14, 64, 0}, {14, 65, 0}, {14, 66, 0}, {14, 67, 0},
            {14, 68, 60}, {25, 1, 14}, {25, 2, 0}, {25, 3, 0}, {25, 4, 0}, {25, 5, 0}, {25, 6, 0}, {25, 7, 0},
            {25, 8, 0}, {25, 2, 0}, {25, 10, 0}, {25, 11, 0}, {25, 12, 0}, {25, 13, 14}, {25, 15, 0}, {25, 16, 14},
            {25, 17, 0}, {25, 18, 0}, {25, 19, 0}, {25, 20, 14}, {25, 21, 14}, {25, 22, 0}, {25, 23, 0},
            {25, 24, 14}, {25, 25, 7}, {25, 26, 0}, {25, 27, 14}, {25, 28, 10}, {25, 29, 56}, {25, 30, 0},
            {25, 31, 0}, {25, 32, 60}, {25, 33, 0}, {25, 34, 0}, {25, 35, 0}, {25, 36, 0}, {25, 37, 0}, {25, 38, 0},
            {25, 39, 43}, {25, 40, 14}, {25, 41, 0}, {25, 42, 0}, {25, 45, 7}, {25, 46, 0}, {25, 47, 0},
            {25, 48, 14}, {25, 49, 0}, {25, 51, 0}, {25, 52, 0}, {25, 53, 0}, {25, 54, 0}, {25, 55, 0}, {25, 57, 0},
            {25, 58, 0}, {25, 59, 0}, {25, 61, 0}, {25, 62, 56}, {25, 63, 0}, {25, 64, 0}, {25, 65, 0}, {25, 66, 0},
            {25, 67, 0}, {25, 68, 60}, {55, 1, 21}, {55, 2, 0}, {55, 4, 11}, {55, 5, 0}, {55, 6, 0}, {55, 7, 0},
            {55, 13, 10}, {55, 17, 23}, {55, 22, 19}, {55, 24, 16}, {55, 25, 29}, {55, 26, 46}, {55, 27, 40},
            {55, 30, 61}, {55, 31, 67}, {55, 37, 51}, {55, 38, 65}, {55, 41, 0}, {55, 42, 0}, {55, 45, 62},
            {55, 48, 50}, {55, 52, 33}, {55, 64, 35}, {55, 66, 34}, {45, 1, 0}, {45, 2, 0}, {45, 3, 0}, {45, 4, 15},
            {45, 5, 0}, {45, 6, 0}, {45, 7, 0}, {45, 8, 0}, {45, 9, 0}, {45, 10, 0}, {45, 11, 0}, {45, 13, 15},
            {45, 16, 15}, {45, 17, 0}, {45, 18, 0}, {45, 19, 15}, {45, 20, 0}, {45, 21, 0}, {45, 22, 15},
            {45, 23, 0}, {45, 24, 15}, {45, 25, 0}, {45, 26, 11}, {45, 27, 44}, {45, 28, 15}, {45, 29, 0},
            {45, 30, 55}, {45, 31, 59}, {45, 32, 0}, {45, 33, 0}, {45, 34, 0}, {45, 35, 0}, {45, 36, 0},
            {45, 37, 0}, {45, 38, 0}, {45, 39, 15}, {45, 40, 10}, {45, 41, 0}, {45, 42, 0}, {45, 45, 0},
            {45, 46, 11}, {45, 47, 49}, {45, 48, 0}, {45, 50, 0}, {45, 51, 0}, {45, 52, 0}, {45, 53, 0},
            {45, 54, 0}, {45, 56, 0}, {45, 57, 0}, {45, 58, 0}, {45, 61, 55}, {45, 62, 0}, {45, 63, 0}, {45, 64, 0},
            {45, 65, 0}, {45, 66, 0}, {45, 67, 59}, {45, 68, 0}, {54, 1, 0}, {54, 2, 0}, {54, 3, 0}, {54, 4, 12},
            {54, 5, 0}, {54, 6, 0}, {54, 7, 0}, {54, 8, 0}, {54, 9, 0}, {54, 10, 0}, {54, 11, 0}, {54, 13, 12},
            {54, 14, 0}, {54, 16, 12}, {54, 17, 0}, {54, 18, 0}, {54, 19, 12}, {54, 20, 0}, {54, 21, 0},
            {54, 22, 12}, {54, 23, 0}, {54, 24, 12}, {54, 25, 0}, {54, 26, 11}, {54, 27, 10}, {54, 28, 12},
            {54, 29, 0}, {54, 30, 55}, {54, 31, 59}, {54, 32, 0}, {54, 33, 0}, {54, 34, 0}, {54, 35, 0},
            {54, 36, 0}, {54, 37, 0}, {54, 38, 0}, {54, 39, 49}, {54, 40, 10}, {54, 41, 0}, {54, 42, 0},
            {54, 43, 0}, {54, 44, 0}, {54, 45, 0}, {54, 46, 11}, {54, 47, 12}, {54, 48, 0}, {54, 50, 0},
            {54, 51, 0}, {54, 52, 0}, {54, 53, 0}, {54, 54, 0}, {54, 56, 0}, {54, 57, 0}, {54, 58, 0}, {54, 60, 0},
            {54, 61, 55}, {54, 63, 0}, {54, 64, 0}, {54, 65, 0}, {54, 66, 0}, {54, 67, 59}, {54, 68, 0}};
    /**
     * Same row layout as smallCraterTiles. lookupCell uses it for every crater range other than 5.
     */
    private byte[][] largeCraterTiles = new byte[][]{{11, 1, 25}, {11, 3, 42}, {11, 4, 38}, {11, 8, 0}, {11, 9, 0}, {11, 10, 0}, {11, 11, 0},
            {11, 12, 0}, {11, 13, 45}, {11, 14, 0}, {11, 15, 0}, {11, 16, 29}, {11, 17, 52}, {11, 18, 65},
            {11, 19, 33}, {11, 20, 62}, {11, 21, 29}, {11, 22, 52}, {11, 23, 33}, {11, 24, 25}, {11, 26, 6},
            {11, 27, 7}, {11, 28, 0}, {11, 30, 58}, {11, 31, 54}, {11, 32, 0}, {11, 34, 0}, {11, 35, 0},
            {11, 36, 0}, {11, 37, 6}, {11, 39, 0}, {11, 40, 56}, {11, 43, 0}, {11, 44, 0}, {11, 46, 57},
            {11, 47, 0}, {11, 48, 7}, {11, 49, 0}, {11, 50, 56}, {11, 51, 57}, {11, 53, 0}, {11, 55, 0},
            {11, 59, 0}, {11, 60, 0}, {11, 61, 0}, {11, 63, 0}, {11, 64, 54}, {11, 66, 58}, {11, 67, 0},
            {11, 68, 0}, {31, 1, 37}, {31, 2, 41}, {31, 4, 26}, {31, 5, 0}, {31, 7, 0}, {31, 9, 0}, {31, 10, 0},
            {31, 12, 0}, {31, 13, 30}, {31, 14, 0}, {31, 15, 0}, {31, 16, 46}, {31, 17, 66}, {31, 18, 51},
            {31, 19, 61}, {31, 20, 34}, {31, 21, 51}, {31, 22, 30}, {31, 23, 34}, {31, 24, 26}, {31, 25, 6},
            {31, 27, 0}, {31, 28, 11}, {31, 29, 57}, {31, 31, 0}, {31, 32, 53}, {31, 33, 0}, {31, 35, 0},
            {31, 36, 0}, {31, 38, 6}, {31, 39, 55}, {31, 40, 0}, {31, 43, 0}, {31, 44, 0}, {31, 45, 58},
            {31, 47, 11}, {31, 48, 0}, {31, 49, 55}, {31, 52, 58}, {31, 54, 0}, {31, 56, 0}, {31, 59, 0},
            {31, 60, 0}, {31, 62, 0}, {31, 63, 53}, {31, 64, 0}, {31, 65, 57}, {31, 67, 0}, {31, 68, 0},
            {13, 1, 48}, {13, 2, 0}, {13, 3, 0}, {13, 4, 31}, {13, 5, 0}, {13, 6, 0}, {13, 8, 0}, {13, 11, 0},
            {13, 12, 0}, {13, 13, 27}, {13, 15, 44}, {13, 16, 40}, {13, 17, 64}, {13, 18, 35}, {13, 19, 67},
            {13, 20, 50}, {13, 21, 50}, {13, 22, 31}, {13, 23, 35}, {13, 24, 27}, {13, 25, 7}, {13, 26, 0},
            {13, 28, 10}, {13, 29, 56}, {13, 30, 0}, {13, 32, 60}, {13, 33, 0}, {13, 34, 0}, {13, 36, 0},
            {13, 37, 0}, {13, 38, 54}, {13, 39, 10}, {13, 41, 0}, {13, 42, 0}, {13, 45, 7}, {13, 46, 0},
            {13, 47, 59}, {13, 49, 59}, {13, 51, 0}, {13, 52, 54}, {13, 53, 0}, {13, 54, 0}, {13, 55, 0},
            {13, 57, 0}, {13, 58, 0}, {13, 61, 0}, {13, 62, 56}, {13, 63, 0}, {13, 65, 0}, {13, 66, 0},
            {13, 68, 60}, {33, 1, 32}, {33, 2, 0}, {33, 3, 0}, {33, 4, 47}, {33, 5, 0}, {33, 6, 0}, {33, 7, 0},
            {33, 8, 0}, {33, 9, 0}, {33, 13, 39}, {33, 14, 43}, {33, 16, 28}, {33, 17, 36}, {33, 18, 63},
            {33, 19, 49}, {33, 20, 68}, {33, 21, 32}, {33, 22, 49}, {33, 23, 36}, {33, 24, 28}, {33, 25, 0},
            {33, 26, 11}, {33, 27, 10}, {33, 29, 0}, {33, 30, 55}, {33, 31, 59}, {33, 33, 0}, {33, 34, 0},
            {33, 35, 0}, {33, 37, 53}, {33, 38, 0}, {33, 40, 10}, {33, 41, 0}, {33, 42, 0}, {33, 45, 0},
            {33, 46, 11}, {33, 48, 60}, {33, 50, 60}, {33, 51, 53}, {33, 52, 0}, {33, 54, 0}, {33, 56, 0},
            {33, 57, 0}, {33, 58, 0}, {33, 61, 55}, {33, 62, 0}, {33, 64, 0}, {33, 65, 0}, {33, 66, 0},
            {33, 67, 59}, {33, 68, 60}};
    //==================布局数据开始====================
    private int[] panelLayout = null;
    /**
     * Values read in loadLayout. Most are offsets from the panel origin and are added to originX
     * and originY when drawn; a few button arrays are shifted once by offsetByOrigin.
     */
    private int windBarY;
    private int goldX;
    private int goldY;
    private int windTextDx;
    private int windTextDy;
    private int timeRight;
    private int timeY;
    private int angleX;
    private int angleY;
    private int lastAngleX;
    private int lastAngleY;
    private int countX;
    private int countY;
    private int countGap;
    private int riseTextDx;
    private int riseTextY;
    private int boxWidth;
    private int boxHeight;
    private int layoutMessageY;
    private int layoutMinSpeed;
    private int layoutMaxSpeed;
    private int layoutSpeedDivisor;
    private int resultDelayFrames;
    private int exitBoxHeight;
    private int exitBoxWidth;
    private int exitButtonsGap;
    private int exitButtonsHeight;
    private int exitButtonsWidth;
    private int itemBarX;
    private int itemBarY;
    private int windDx;
    private int powerBarX;
    private int powerBarY;
    private int powerBarWidth;
    private int energyBarX;
    private int energyBarY;
    private int energyBarWidth;
    private int[] exitBoxStyle = null;
    private int angleFlagX;
    private int angleFlagY;
    private int powerFlagDx;
    private int powerFlagDy;
    private int[] chatButton = null;
    private int exitButtonY;
    private int fireButtonY;
    private int[] angleUpButton = null;
    private int[] angleDownButton = null;
    private int[] focusButton = null;
    private int tuneX;
    private int tuneY;
    private int[] arrowMargins = null;
    private int arrowTouchPad;
    //==================布局数据结束====================

    public BattleScreen(MapLoader battleMap, BattleRole[] tanks) {
        // Assigns slotIds before anything else so the rest of the class can treat the array index
        // and slotId as the same number.
        super(100);
        this.battleMap = battleMap;
        this.tanks = tanks;
        for (int i = 0; i < tanks.length; i++) {
            tanks[i].slotId = i;
        }
        // Only the panel image and tip texts load here. The layout and all other images wait for
        // init.
        this.loadPanelAssets();
    }

    /**
     * 设置为训练模式.
     */
    public void setTrainingMode(boolean z) {
        // Always switches to training. The argument only chooses online training, which changes
        // how exitBattle leaves and how the 20102 packet is handled.
        this.trainingMode = true;
        this.onlineTraining = z;
    }

    /**
     * 加载面板图片和提示信息.
     */
    private void loadPanelAssets() {
        // Loaded first because originX and originY, and everything placed relative to them, depend
        // on the panel's size.
        this.panelImage = ImageCache.getImage("/btl/panel.png");
        // The shift binds more loosely than the minus, so this is (screenWidth - width) / 2. For
        // example, a 240 pixel screen and a 176 pixel panel give 32.
        this.originX = GameConfig.screenWidth - panelImage.getWidth() >> 1;
        // The panel sits flush with the bottom of the screen, and the battle view is the area
        // above originY.
        this.originY = GameConfig.screenHeight - panelImage.getHeight();
        if (System.getProperty("microedition.platform").indexOf("SonyEricssonS700") >= 0) {
            this.tips = this.keyTips;
        } else {
            this.tips = this.touchTips;
        }
    }

    /**
     * 读取当前分辨率下的界面布局.
     */
    private void loadLayout() {
        // A three-entry array here marks a layout with explicit x positions: entry 0 for the
        // panel, entry 1 for the fire button and entry 2 for the exit button, as init reads them.
        this.panelLayout = loadIntArray(0);
        if (this.panelLayout.length == 3) {
            this.originX = panelLayout[0];
        }
        this.windBarY = lookupValue(1);
        this.goldX = lookupValue(2);
        this.goldY = lookupValue(3);
        this.windTextDx = lookupValue(4);
        this.windTextDy = lookupValue(5);
        this.timeRight = lookupValue(6);
        this.timeY = lookupValue(7);
        this.angleX = lookupValue(8);
        this.angleY = lookupValue(9);
        this.lastAngleX = lookupValue(11);
        this.lastAngleY = lookupValue(12);
        this.countX = lookupValue(14);
        this.countY = lookupValue(15);
        this.countGap = lookupValue(16);
        this.riseTextDx = lookupValue(17);
        this.riseTextY = lookupValue(18);
        this.boxWidth = lookupValue(19);
        this.boxHeight = lookupValue(20);
        this.layoutMessageY = lookupValue(21);
        this.layoutMinSpeed = lookupValue(22);
        this.layoutMaxSpeed = lookupValue(23);
        this.layoutSpeedDivisor = lookupValue(24);
        this.resultDelayFrames = lookupValue(25);
        this.exitBoxHeight = lookupValue(26);
        this.exitBoxWidth = lookupValue(27);
        this.exitButtonsGap = lookupValue(28);
        this.exitButtonsHeight = lookupValue(29);
        this.exitButtonsWidth = lookupValue(30);
        this.itemBarX = lookupValue(31);
        this.itemBarY = lookupValue(32);
        this.windDx = lookupValue(33);
        this.powerBarX = lookupValue(34);
        this.powerBarY = lookupValue(35);
        this.powerBarWidth = lookupValue(36);
        this.energyBarX = lookupValue(37);
        this.energyBarY = lookupValue(38);
        this.energyBarWidth = lookupValue(39);
        // These replace the follow box defaults, so init must compute panelX and panelY after this
        // call.
        this.panelWidth = lookupValue(40);
        this.panelHeight = lookupValue(41);
        this.exitBoxStyle = loadIntArray(42);
        this.angleFlagX = lookupValue(43);
        this.angleFlagY = lookupValue(44);
        this.powerFlagDx = lookupValue(45);
        this.powerFlagDy = lookupValue(46);
        this.chatButton = loadIntArray(47);
        // The button arrays are given relative to the panel and are shifted to screen coordinates
        // once here.
        offsetByOrigin(chatButton);
        this.exitButtonY = lookupValue(48);
        this.fireButtonY = lookupValue(49);
        this.angleUpButton = loadIntArray(50);
        offsetByOrigin(angleUpButton);
        this.angleDownButton = loadIntArray(51);
        offsetByOrigin(angleDownButton);
        this.focusButton = loadIntArray(52);
        offsetByOrigin(focusButton);
        // Stored directly as screen coordinates, unlike the other panel-relative values that are
        // offset when drawn.
        this.tuneX = lookupValue(53) + originX;
        this.tuneY = lookupValue(54) + originY;
        this.arrowMargins = loadIntArray(55);
        this.arrowTouchPad = lookupValue(56);
    }

    //布局中的坐标是相对于面板的,仅初始化使用.
    private void offsetByOrigin(int[] is) {
        // A missing layout entry yields null and is left as is. The offset is added in place, so
        // it must be applied once per loaded array.
        if (is == null) {
            return;
        }
        is[0] += originX;
        is[1] += originY;
    }

    /**
     * 进入战斗场景画面.
     */
    public void init() {
        // Must come first: panelX, panelY, the button positions and the arrow margins below all
        // read layout fields.
        this.loadLayout();
        this.canvas.setGameActionMode(false);
        this.panelX = GameConfig.screenWidth - panelWidth >> 1;
        // Centres the follow box vertically in the area above the panel. For example, a height of
        // 320, a panel of 60 and a box of 100 give (320 - 60 - 100) / 2 = 80.
        this.panelY = GameConfig.screenHeight - panelImage.getHeight() - panelHeight >> 1;
        this.exitButtonImage = Image.createImage(ImageCache.getImage("/ui/handle.png"), 48, 0, 14, 17, 0);
        this.exitButtonRect = new int[4];
        // Exit button x: an explicit layout value, or centred in the right margin beside the panel
        // when soft keys are swapped, otherwise centred in the left margin. With a 240 wide
        // screen, a 176 panel at 32 and a 14 pixel icon, swapped gives 113 + 104 = 217.
        if (panelLayout.length == 3) {
            exitButtonRect[0] = originX + panelLayout[2];
        } else if (GameConfig.softKeySwap == 1) {
            exitButtonRect[0] = (GameConfig.screenWidth - exitButtonImage.getWidth()) / 2
                    + (originX + panelImage.getWidth()) / 2;
        } else {
            exitButtonRect[0] = originX - exitButtonImage.getWidth() >> 1;
        }
        exitButtonRect[1] = originY + exitButtonY;
        exitButtonRect[2] = exitButtonImage.getWidth();
        exitButtonRect[3] = exitButtonImage.getHeight();
        fireButtonImages = new Image[2];
        fireButtonImages[0] = ImageCache.getImage("/btl/fire1.png");
        fireButtonImages[1] = ImageCache.getImage("/btl/fire2.png");
        fireButtonRect = new int[4];
        // The fire button mirrors the exit button and takes the other margin, so in each layout
        // the two sit on opposite sides of the panel.
        if (panelLayout.length == 3) {
            fireButtonRect[0] = originX + panelLayout[1];
        } else if (GameConfig.softKeySwap == 1) {
            fireButtonRect[0] = originX - fireButtonImages[0].getWidth() >> 1;
        } else {
            fireButtonRect[0] = (GameConfig.screenWidth + originX + panelImage.getWidth()
                    - fireButtonImages[0].getWidth()) / 2;
        }
        fireButtonRect[1] = originY + fireButtonY;
        fireButtonRect[2] = fireButtonImages[0].getWidth();
        fireButtonRect[3] = fireButtonImages[0].getHeight();
        tuneImage = ImageCache.getImage("/btl/tune.png");
        this.cameraBaseX = 0;
        this.cameraBaseY = 0;
        // Each tank gets a back reference to this screen. The last tank with showAim set becomes
        // playerTank, and its slot becomes the initial active tank.
        for (int i = 0; i < this.tanks.length; i++) {
            this.tanks[i].setBattle(this);
            if (this.tanks[i].showAim) {
                this.playerTank = this.tanks[i];
                this.activeTank = playerTank.slotId;
            }
        }
        this.windBgImage = ImageCache.getImage("/btl/windbg.png");
        this.windImage = ImageCache.getImage("/btl/wind.png");
        this.windFrames = (byte) (windImage.getWidth() / 8);
        // Centres the wind background horizontally and then shifts it by the layout's windDx.
        this.windX = (GameConfig.screenWidth >> 1) - (windBgImage.getWidth() >> 1) + windDx;
        this.windY = windBarY;
        riseImages = new Image[2];
        riseImages[0] = ImageCache.getImage("/btl/rise0.png");
        riseImages[1] = ImageCache.getImage("/btl/rise1.png");
        shutImage = ImageCache.getImage("/btl/resign.png");
        arrowImage = ImageCache.getImage("/btl/sca.png");
        arrowHeight = arrowImage.getHeight();
        // The strip holds four normal arrow frames followed by four pressed frames, so
        // paintScrollArrows uses frame i or i + 4.
        arrowWidth = arrowImage.getWidth() / 8;
        arrowPos = new int[4][2];
        arrowPos[0][0] = (GameConfig.screenWidth >> 1) - (arrowWidth >> 1);
        arrowPos[0][1] = arrowMargins[0];
        arrowPos[1][0] = arrowPos[0][0];
        arrowPos[1][1] = GameConfig.screenHeight - arrowMargins[1];
        arrowPos[2][0] = arrowMargins[2];
        // The left and right arrows are centred vertically in the battle area above the panel.
        arrowPos[2][1] = originY / 2 - arrowHeight / 2;
        arrowPos[3][0] = GameConfig.screenWidth - arrowWidth - arrowMargins[3];
        arrowPos[3][1] = arrowPos[2][1];
        // Needs originY, the layout's item bar position and itemSlots from setItemSlots.
        this.buildItemIcons(); //创建道具图标
        scoreDigits = ImageCache.getImage("/ui/numscore.png");
        // Glyphs are evenly spaced across the image in this character order, and the G entry lets
        // setGold's suffix be drawn.
        goldFont = this.buildFont(
                ImageCache.getImage("/ui/numgold.png"),
                new char[]{'G', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '-'});
        commonDigits = ImageCache.getImage("/ui/numcommon.png");
        timeDigits = ImageCache.getImage("/ui/numtime.png");
        smallDigits = ImageCache.getImage("/ui/num_little.png");
        powerFlagImage = ImageCache.getImage("/btl/flgpw.png");
        angleFlagImage = ImageCache.getImage("/btl/flgagl.png");
        // Training starts directly on the player's turn with one ally and every other tank as an
        // enemy. setState in training mode always ends in state 2 while the battle is not over.
        if (trainingMode) { //训练模式,角色自己的坦克先行动.
            this.playerTank.recording = false;
            this.startTurnTimer();
            this.allyCount = 1;
            this.enemyCount = tanks.length - 1;
            this.setState((byte) 2);
        } else { //临时值,之后由服务端下发的数量覆盖.
            // For example, four tanks give 3 for each side. startTurn replaces these with the
            // server's counts at the first turn.
            this.allyCount = this.enemyCount = (tanks.length >> 1) + 1;
        }
        // Drops every tank onto the ground found by findLanding before the first frame, so no tank
        // starts in the air.
        for (int i = 0; i < tanks.length; i++) {
            int[] is = tanks[i].findLanding();
            this.tanks[i].setPosition(is[0], is[1]);
        }
        this.setViewTarget(playerTank);
        this.centerOn(playerTank);
        // resolveTurn is run on every tank after the landing adjustment so their poses match the
        // new positions.
        this.resetAllSprites();
        this.setGold(0);
        this.messageY = layoutMessageY;
        this.minSpeed = layoutMinSpeed;
        this.maxSpeed = layoutMaxSpeed;
        this.speedDivisor = layoutSpeedDivisor;
        // Online battles wait in state 0 showing the ready banner and report the own tank's
        // position. The first new-round packet ends the wait.
        if (!trainingMode) {
            bannerImage = ImageCache.getImage("/btl/ready.png");
            this.setState((byte) 0);
            this.sendBytes(PacketFactory.encodeBattleReady(true, this.playerTank.x, this.playerTank.y));
        }
    }

    /**
     * 战斗是否结束.返回true表示结束了,false表示战斗仍然继续.
     */
    private boolean isBattleOver() {
        return allyCount == 0 || enemyCount == 0;
    }

    /**
     * Used only in training mode, from process when resultDelay reaches 0. The first part runs
     * once the battle is over, and the rest resets the player's turn.
     */
    private void showResult() {
        if (this.isBattleOver()) {
            if (allyCount == 0) {
                // A destroyed tank is recorded as 99 rounds, the worst value, because the table
                // keeps the lowest round counts first.
                round = 99; //战车坠毁,按最差成绩计.
            }
            round = Math.min(round, 99);
            // The stored table is three big-endian-style shorts as written by ByteUtils, six
            // bytes, one best round count per place.
            byte[] bs = getRms().getBytes("SCORE_ORDER");
            int[] is = new int[3];
            for (int i = 0; i < 3 * 2; i += 2) {
                int vs = ByteUtils.readShort(bs, i);
                is[i / 2] = vs;
            }
            boolean b = false;
            // Inserts the round before the first entry it does not exceed, shifting the rest down.
            // For example, {5, 8, 12} with round 7 becomes {5, 7, 8}, and a round of 13 changes
            // nothing.
            for (int i = 0; i < is.length; i++) {
                if (round > is[i]) {
                    continue;
                }
                if (i < is.length - 1) {
                    System.arraycopy(is, i, is, i + 1, is.length - i - 1);
                }
                is[i] = round;
                b = true;
                break;
            }
            if (b) {
                // Rewritten only when the round placed, and in the same two-byte-per-entry layout
                // it was read in.
                byte[] bs1 = new byte[is.length * 2];
                for (int i = 0; i < bs1.length; i += 2) {
                    byte[] bs2 = ByteUtils.toShortBytes(is[i / 2]);
                    bs1[i] = bs2[0];
                    bs1[i + 1] = bs2[1];
                }
                getRms().putBytes("SCORE_ORDER", bs1);
            }
            resultBox = new TextBox(centeredRect(boxWidth, boxHeight), true, true);
            resultBox.setEventBase(10);
            String s;
            if (allyCount == 0) {
                s = "\u6218\u8f66\u5760\u6bc1\n\u8bad\u7ec3\u7ed3\u675f\n\u6218\u7ee9\u699c\n";
            } else {
                s = "\u672c\u6b21\u6218\u7ee9\n" + round + "\u56de\u5408\n\u6218\u7ee9\u699c\n";
            }
            resultBox.setText(
                    s + "1ST " + is[0] + "\u56de\u5408\n"
                    + "2ND " + is[1] + "\u56de\u5408\n"
                    + "3RD " + is[2] + "\u56de\u5408\n");
            this.stopTurnTimer();
            // Assigned directly instead of through setState, so no winner dialog or idle handling
            // runs. Key and pointer handlers treat 7 as showing resultBox.
            this.state = 7;
            this.exitDialogShown = false;
            return;
        }
        // The turn is not over yet. Per-turn counters are reset and the dead-tank list is rebuilt,
        // as in startTurn.
        this.playerTank.recording = false;
        this.playerTank.pathLog.removeAllElements();
        this.usedItem = 0;
        this.selectedItem = -1;
        this.enemyDamageTurn = 0;
        this.allyDamage = 0;
        this.critCounter = 0;
        this.deadTanks.removeAllElements();
        for (int i = 0; i < tanks.length; i++) {
            if (!this.tanks[i].active) {
                this.deadTanks.addElement(new Integer(i));
            }
        }
        this.playerTank.resetTurn();
        this.setViewTarget(playerTank);
        // scrollTo adds viewX and viewY back, so passing the tank centre minus the view offset
        // makes the tank centre the pan target.
        this.scrollTo(playerTank.getCenterX() - viewX(), playerTank.getCenterY() - viewY());
        this.startTurnTimer();
    }

    private void setState(byte next) { //参数是将要转换到的状态id.
        // Any state change drops the charging look of the fire button, so a turn that ends while
        // charging does not leave it pressed.
        if (this.fireButtonFrame == 1) {
            this.fireButtonFrame = 0;
        }
        // Training mode keeps its own flow. Only a move to 6 counts a round and arms the result
        // delay, and the state is then forced back to 2 with the next tutorial tip while the
        // battle continues.
        if (trainingMode) { //训练模式,不走战场流程.
            if (next == 6) {
                resultDelay = resultDelayFrames;
                this.round++;
            }
            if (!this.isBattleOver()) {
                if (round < this.tips.length) {
                    if (this.tutorialBox == null) {
                        this.tutorialBox = new TextBox(centeredRect(boxWidth, boxHeight), true, true);
                    }
                    this.tutorialBox.setText(this.tips[round]);
                    // Shaking and swaying are stopped so the tank is still while the tip box
                    // pauses input.
                    this.playerTank.stopShake();
                    this.playerTank.stopSway();
                } else {
                    this.tutorialBox = null;
                }
                this.state = 2;
            }
            return;
        }
        this.state = next;
        // Leaving the idle-capable states 0, 2, 3 and 6 ends any random idle action.
        if (!this.canAct()) {
            this.finishAction();
        }
        // A winner already known is shown as soon as the screen reaches a state where a dialog can
        // open, and not in the middle of a replay or revival.
        if (this.winnerCamp >= 0 && (this.state == 0 || this.state == 6
                || this.state == 2 || this.state == 3)) {
            this.showWinnerDialog(); //某一方全部战败后,弹出胜利窗口.
        }
        if (this.state == 6) {
            this.collectTankPositions();
            int[] is1 = new int[this.tanks.length];
            for (int i = 0; i < this.tanks.length; i++) {
                is1[i] = this.tanks[i].health;
            }
        }
    }

    /**
     * 创建字体对象.
     */
    private BitmapFont buildFont(Image image, char[] cs) {
        // For example, a 120 pixel image with 12 characters gives glyph offsets 0, 10, 20 and so
        // on up to 110.
        int[] is = new int[cs.length];
        for (int i = 0; i < cs.length; i++) {
            is[i] = i * image.getWidth() / cs.length;
        }
        return new BitmapFont(image, cs, is);
    }

    /**
     * 发送战斗中的协议.
     */
    private void sendBytes(byte[] bs) {
        // Once the battle is over nothing more is sent. In training mode nothing is sent at all,
        // so callers need no mode checks.
        if (this.state == 7) {
            return;
        }
        if (bs == null) {
            return;
        }
        if (!trainingMode) {
            this.getSocket().send(bs);
        }
    }

    /**
     * 提供使用的道具id.
     */
    public void setItemSlots(int[] itemSlots) {
        this.itemSlots = itemSlots;
    }

    /**
     * 创建所有道具图标.
     */
    public void buildItemIcons() {
        // Builds the fixed item in slot 0 plus one icon per valid item id, places them left to
        // right on the item bar and then releases the id list.
        Image image = ImageCache.getImage("/ui/item.png");
        this.itemIconY = originY + itemBarY;
        // Counting starts at 1 for the built-in slot 0 and adds one for every non-zero id.
        int i = 1;
        if (this.itemSlots != null) {
            for (int i1 = 0; i1 < this.itemSlots.length; i1++) {
                if (this.itemSlots[i1] != 0) {
                    i++;
                }
            }
        }
        this.itemIcons = new Skill[i];
        this.itemIconX = new int[i];
        int i1 = 0;
        this.itemIcons[i1] = new Skill(7);
        this.itemIconX[i1] = originX + itemBarX;
        this.itemIcons[i1].createIcon(image);
        i1++;
        // Running sum of icon types. Each icon is placed 13 times this sum right of the first, so
        // for example a type-1 first icon puts the next at +13, and a type-2 icon after it pushes
        // the third to +39.
        int b = this.itemIcons[0].type;
        if (this.itemSlots != null) {
            for (int i2 = 0; i2 < this.itemSlots.length; i2++) {
                // Only ids 1..Skill.types.length are filled in. Any other counted entry leaves a
                // trailing null slot, which drawing and selection skip.
                if (this.itemSlots[i2] > 0 && this.itemSlots[i2] <= Skill.types.length) {
                    this.itemIcons[i1] = new Skill(this.itemSlots[i2]);
                    this.itemIconX[i1] = this.itemIconX[0] + 13 * b;
                    this.itemIcons[i1].createIcon(image);
                    b += this.itemIcons[i1].type;
                    i1++;
                }
            }
        }
        image = null;
        this.itemSlots = null;
    }

    /**
     * 刷新所有坦克.
     */
    public void resetAllSprites() {
        // Called after terrain changes in handleHit so each tank's pose and footing are
        // recomputed.
        for (int i = 0; i < this.tanks.length; i++) {
            this.tanks[i].resolveTurn();
        }
    }

    /**
     * 打开屏幕黑效果.
     */
    public void startBlackout() {
        this.blackout = true;
    }

    /**
     * 没有炮弹时清除屏幕黑效果.
     */
    public void clearBlackout() {
        // The black screen stays while any missile is still flying, so the last missile lifts it.
        if (effects.size() == 0) {
            this.blackout = false;
        }
    }

    /**
     * 炮弹全部结束后,发送本回合结果或处理掉落伤害.
     */
    public void processEvents() {
        // Acts only once no missile is left. In state 2 it reports the own shot and ends the turn;
        // in state 5 it applies the rest of the server's damage and lets stepSprites wait for
        // tanks to settle.
        if (effects.size() == 0) {
            if (state == 2) {
                if (!trainingMode) {
                    // The full report carries the movement records, aim, charge, item, remaining
                    // time, per-tank damage totals, every tank's landing position and the hit
                    // list. damageIds and damages stay null when nothing was hit.
                    int[][] records = this.collectCurrentRecords();
                    int[][] landings = this.collectTankPositions();
                    int[] damageIds = null;
                    int[] damages = null;
                    if (damageList.size() > 0) {
                        damageIds = new int[damageList.size()];
                        damages = new int[damageList.size()];
                        for (int i = 0; i < damageList.size(); i++) {
                            int[] entry = (int[]) damageList.elementAt(i);
                            // Slot ids pass through a byte cast here, so they are expected to fit
                            // in a byte.
                            damageIds[i] = (byte) entry[0];
                            damages[i] = entry[1];
                        }
                    }
                    int[] targets = this.collectTargetIds();
                    sendBytes(PacketFactory.encodeUpdateFull(round, records[0], records[1], records[2], playerTank.lastAim,
                            playerTank.chargeLevel, usedItemId(), lastRecordIndex, remainingSeconds(),
                            damageIds, damages, landings[0], landings[1], targets));
                }
                setState((byte) 6);
            } else if (state == 5) { // 掉落阶段.
                // fireStep 3 makes stepSprites wait for all tanks to settle and then end the
                // replay.
                fireStep = 3;
                if (fallTargets != null) {
                    for (int i = 0; i < fallTargets.length; i++) {
                        if (fallTargets[i] >= 0) {
                            for (int i1 = 0; i1 < tanks.length; i1++) {
                                // Damage not already taken during the replay is applied now, added
                                // onto any popup for that tank. The entry is then marked -1 with
                                // zero damage so a later call skips it.
                                if (tanks[i1].slotId == fallTargets[i] && tanks[i1].active) {
                                    tanks[i1].health -= fallDamages[i];
                                    tanks[i1].health = Math.max(0, tanks[i1].health);
                                    boolean b = false;
                                    for (int i2 = 0; i2 < hitRecords.size(); i2++) {
                                        DamagePopup popup = (DamagePopup) hitRecords.elementAt(i2);
                                        if (popup.targetIndex == tanks[i1].slotId) {
                                            popup.showValue(popup.lastValue + fallDamages[i]);
                                            b = true;
                                            break;
                                        }
                                    }
                                    if (!b) {
                                        DamagePopup popup = new DamagePopup(tanks[i1]);
                                        popup.showValue(fallDamages[i]);
                                        hitRecords.addElement(popup);
                                    }
                                    fallTargets[i] = -1;
                                    fallDamages[i] = 0;
                                    tanks[i1].isFinished();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null rather than an empty array when no tank was hit, matching the null arrays sent
     * when no damage was dealt.
     */
    private int[] collectTargetIds() {
        int[] is = null;
        if (hitTankIds.size() > 0) {
            is = new int[hitTankIds.size()];
            for (int i = 0; i < hitTankIds.size(); i++) {
                is[i] = ((Integer) hitTankIds.elementAt(i)).intValue();
            }
        }
        return is;
    }

    private int[][] collectCurrentRecords() {
        // Guarantees at least one record, the current x, y and animation frame, so the server
        // always gets a position even if the tank never moved.
        if (playerTank.pathLog.size() == 0) {
            playerTank.pathLog.addElement(new int[]{playerTank.x, playerTank.y,
                    playerTank.getAnimator().getFrame()});
        }
        // Turns the list of {x, y, frame} records into three parallel rows: all x values, all y
        // values and all frames.
        int[][] is = new int[3][playerTank.pathLog.size()];
        for (int i = 0; i < playerTank.pathLog.size(); i++) {
            int[] is1 = (int[]) playerTank.pathLog.elementAt(i);
            is[0][i] = is1[0];
            is[1][i] = is1[1];
            is[2][i] = is1[2];
        }
        return is;
    }

    private int[][] collectTankPositions() {
        // Row 0 holds every tank's landing x and row 1 its landing y, in tank index order.
        int[][] is = new int[2][tanks.length];
        for (int i = 0; i < tanks.length; i++) {
            int[] is1 = tanks[i].findLanding();
            is[0][i] = is1[0];
            is[1][i] = is1[1];
        }
        return is;
    }

    private void paintEffect(Graphics graphics) {
        if (effect != null) {
            effect.paint(graphics);
        }
    }

    /**
     * Bubbles in overlays are drawn after those in topOverlays, so despite the name the top list
     * sits below.
     */
    private void paintOverlays(Graphics graphics) {
        loopIndex = 0;
        while (loopIndex < overlays.size()) {
            ((SpeechBubble) overlays.elementAt(loopIndex)).paint(graphics);
            loopIndex++;
        }
    }

    private void paintTopOverlays(Graphics graphics) {
        loopIndex = 0;
        while (loopIndex < topOverlays.size()) {
            ((SpeechBubble) topOverlays.elementAt(loopIndex)).paint(graphics);
            loopIndex++;
        }
    }

    private void paintTanks(Graphics graphics) {
        loopIndex = 0;
        while (loopIndex < tanks.length) {
            // Inactive tanks are skipped, so destroyed tanks vanish until revived.
            if (tanks[loopIndex].active) {
                tanks[loopIndex].paint(graphics);
            }
            loopIndex++;
        }
    }

    private void paintEffects(Graphics graphics) {
        this.applyClip(graphics);
        loopIndex = 0;
        while (loopIndex < effects.size()) {
            ((Missile) effects.elementAt(loopIndex)).paint(graphics);
            loopIndex++;
        }
    }

    private void paintDamagePopups(Graphics graphics) {
        loopIndex = 0;
        while (loopIndex < hitRecords.size()) {
            ((DamagePopup) hitRecords.elementAt(loopIndex)).paint(graphics);
            loopIndex++;
        }
    }

    private void paintHud(Graphics graphics) {
        this.applyClip(graphics);

        // 画力度条.
        graphics.setColor(128, 128, 128);
        graphics.drawLine(originX + powerBarX, originY + powerBarY,
                originX + powerBarX + powerBarWidth, originY + powerBarY);
        graphics.drawLine(originX + powerBarX, originY + powerBarY + 3,
                originX + powerBarX + powerBarWidth, originY + powerBarY + 3);
        graphics.setColor(168, 168, 168);
        graphics.drawLine(originX + powerBarX, originY + powerBarY + 1,
                originX + powerBarX + powerBarWidth, originY + powerBarY + 1);
        graphics.setColor(102, 102, 102);
        graphics.drawLine(originX + powerBarX, originY + powerBarY + 2,
                originX + powerBarX + powerBarWidth, originY + powerBarY + 2);

        //画力度条中的实值.
        powerWidth = playerTank.chargeLevel * powerBarWidth / 100;
        if (powerWidth > 0) {
            graphics.setColor(254, 62, 175);
            graphics.drawLine(originX + powerBarX, originY + powerBarY,
                    originX + powerBarX + powerWidth, originY + powerBarY);
            graphics.setColor(254, 150, 213);
            graphics.drawLine(originX + powerBarX, originY + powerBarY + 1,
                    originX + powerBarX + powerWidth, originY + powerBarY + 1);
            graphics.setColor(208, 4, 125);
            graphics.drawLine(originX + powerBarX, originY + powerBarY + 2,
                    originX + powerBarX + powerWidth, originY + powerBarY + 2);
            graphics.setColor(158, 0, 95);
            graphics.drawLine(originX + powerBarX, originY + powerBarY + 3,
                    originX + powerBarX + powerWidth, originY + powerBarY + 3);
        }

        //画上次力度的黄色竖线.
        if (playerTank.lastPowerX >= 0) {
            graphics.setColor(255, 242, 0);
            graphics.drawLine(originX + powerBarX + playerTank.lastPowerX,
                    originY + powerBarY,
                    originX + powerBarX + playerTank.lastPowerX,
                    originY + powerBarY + 3);
            graphics.setColor(75, 75, 75);
            graphics.drawLine(originX + powerBarX + 1 + playerTank.lastPowerX,
                    originY + powerBarY,
                    originX + powerBarX + 1 + playerTank.lastPowerX,
                    originY + powerBarY + 3);
        }

        //画面板.
        graphics.drawImage(panelImage, originX, originY, 20);

        //画能量条.
        energyWidth = playerTank.energy * energyBarWidth / playerTank.maxEnergy;
        if (energyWidth > 0) {
            graphics.setColor(72, 152, 177);
            graphics.drawLine(originX + energyBarX, originY + energyBarY,
                    originX + energyBarX + energyWidth, originY + energyBarY);
            graphics.drawLine(originX + energyBarX, originY + energyBarY + 1,
                    originX + energyBarX + energyWidth, originY + energyBarY + 1);
            graphics.setColor(25, 119, 145);
            graphics.drawLine(originX + energyBarX, originY + energyBarY + 2,
                    originX + energyBarX + energyWidth, originY + energyBarY + 2);
        }

        //==================道具图标闪烁开始==================================
        if (!directMode && !lockedMode) {
            if (itemIcons != null) {
                this.applyClip(graphics);
                loopIndex = 0;
                while (loopIndex < itemIcons.length) {
                    if (itemIcons[loopIndex] != null) {
                        if (itemIcons[loopIndex].type == 2) {
                            graphics.setColor(0, 0, 0);
                            graphics.drawLine(itemIconX[loopIndex] + 12, itemIconY,
                                    itemIconX[loopIndex] + 12, itemIconY + 10);
                        }
                        boolean b = true;
                        if (selectingItem && selectedItem == loopIndex) {
                            blinkCounter++;
                            if (blinkCounter % 6 > 3) {
                                b = false;
                            }
                        }
                        if (b) {
                            graphics.drawImage(itemIcons[loopIndex].icon, itemIconX[loopIndex], itemIconY, 20);
                        }
                    }
                    loopIndex++;
                }
            }
        } else { //直击模式或者锁定模式下的道具栏显示.
            this.applyClip(graphics);
            if (itemStateImage != null) {
                graphics.drawImage(itemStateImage, originX + itemBarX, originY + itemBarY, 20);
            }
        }
        //==================道具图标闪烁结束==================================

        //画金币文字.
        if (GameConfig.clipMode != 1 && GameConfig.clipMode != 3) {
            goldFont.drawString(goldText, graphics, goldX, goldY);
        } else {
            goldFont.drawString(goldText, graphics,
                    goldX + GameConfig.clipBounds.width + 2, goldY);
        }

        //画角度数字.
        this.drawNumber(graphics, commonDigits, 11,
                playerTank.elevationOf(playerTank.directionAngle),
                originX + angleX, originY + angleY,
                true, true);
        this.drawNumber(graphics, smallDigits, 13, playerTank.aimElevation, originX + lastAngleX, originY + lastAngleY,
                true, true);

        //======画敌我双方剩余人数开始========================
        scoreDigitWidth = scoreDigits.getWidth() / 21;
        graphics.setClip(originX + countX, originY + countY, scoreDigitWidth, scoreDigits.getHeight());
        graphics.drawImage(scoreDigits, originX + countX - (10 + allyCount) * scoreDigitWidth, originY + countY, 20);

        graphics.setClip(originX + countX + countGap * 2, originY + countY, scoreDigitWidth, scoreDigits.getHeight());
        graphics.drawImage(scoreDigits, originX + countX + countGap * 2 - enemyCount * scoreDigitWidth,
                originY + countY, 20);

        graphics.setClip(originX + countX + countGap, originY + countY, scoreDigitWidth, scoreDigits.getHeight());
        graphics.drawImage(scoreDigits, originX + countX + countGap - 20 * scoreDigitWidth, originY + countY, 20);
        //======画敌我双方剩余人数结束========================

        //======画等待复活的坦克标记开始=====================
        loopIndex = 0;
        while (loopIndex < riseList.size()) {
            int[] is = (int[]) riseList.elementAt(loopIndex);
            // Markers are drawn only when their world x is at least partly on screen. The rounds
            // left are printed beside each one.
            if (is[1] - viewX() + riseImages[tanks[is[0]].signType].getWidth() / 2 > 0
                    && is[1] - viewX() - riseImages[tanks[is[0]].signType].getWidth() / 2 < GameConfig.screenWidth) {
                graphics.setClip(is[1] - viewX() - riseImages[tanks[is[0]].signType].getWidth() / 2, 0,
                        riseImages[tanks[is[0]].signType].getWidth(),
                        riseImages[tanks[is[0]].signType].getHeight());
                graphics.drawImage(riseImages[tanks[is[0]].signType], is[1] - viewX(), 0,
                        Graphics.TOP | Graphics.HCENTER);
                this.drawNumber(graphics, smallDigits, 13, is[2], is[1] - riseTextDx - viewX(), riseTextY,
                        false, false);
            }
            loopIndex++;
        }
        //======画等待复活的坦克标记结束=====================
        //======画玩家回合内时间开始=========================
        if (playerTank.slotId == activeTank) {
            if (GameConfig.clipMode != 2 && GameConfig.clipMode != 3) {
                this.drawNumber(graphics, timeDigits, 10,
                        remainingSeconds(),
                        GameConfig.screenWidth - timeRight, timeY, false, true);
            } else {
                this.drawNumber(graphics, timeDigits, 10,
                        remainingSeconds(),
                        GameConfig.screenWidth - timeRight - GameConfig.clipBounds.width
                                - 2, timeY,
                        false, true);
            }
        }
        //======画玩家回合内时间结束=========================

        this.applyClip(graphics);

        //============画风向开始==================================
        graphics.drawImage(windBgImage, windX, windY, 20);
        if (windLevel > 0) {
            // The strip frame chosen by windDir is clipped out and nudged by that direction's
            // shake offset. No arrow is drawn at wind level 0, but the level number always is.
            graphics.setClip(windX + windShakeX[windDir], windY + windShakeY[windDir],
                    windFrames, windImage.getHeight());
            graphics.drawImage(windImage,
                    windX + windShakeX[windDir] - windFrames * windDir,
                    windY + windShakeY[windDir],
                    20);
        }
        this.drawNumber(graphics, commonDigits, 11, windLevel,
                windX + windBgImage.getWidth() + windTextDx, windY + windTextDy,
                false, true);
        //============画风向结束==================================

        //============上下角度调整开始============================
        //0为无,1为向上,2为向下.
        if (tuneState > 0) {
            if (tuneState == 1) {
                // The tune image holds both arrows. Clipping 8 pixels at the top or 19 pixels
                // lower shows only the one being pressed.
                graphics.setClip(tuneX, tuneY, 14, 8);
            } else {
                graphics.setClip(tuneX, tuneY + 19, 14, 8);
            }
            graphics.drawImage(tuneImage, tuneX, tuneY, 20);
        }
        //============上下角度调整结束============================

        this.applyClip(graphics);
        // While choosing a drop point, the marker image is tiled upward from resignOffsetY and
        // every other copy is skipped by blinkFrame. Subtracting two heights after five keeps the
        // stripe looping without growing.
        if (this.state != 7 && choosingDrop) {
            resignOffsetY += 3;
            loopIndex = resignOffsetY;
            while (loopIndex > -shutImage.getHeight()) {
                if (blinkFrame % 2 == 0) {
                    graphics.drawImage(shutImage, pointerX, loopIndex, Graphics.TOP | Graphics.HCENTER);
                }
                blinkFrame++;
                loopIndex -= shutImage.getHeight();
            }
            if (resignOffsetY >= shutImage.getHeight() * 5) {
                resignOffsetY -= shutImage.getHeight() * 2;
            }
        }

        //调整角度时显示的标记.
        if (angleFlagShown) {
            graphics.drawImage(angleFlagImage, originX + angleFlagX, originY + angleFlagY, 20);
        }

        //蓄力标记.
        if (playerTank.chargeDirection != 0) {
            graphics.drawImage(powerFlagImage, originX + powerBarX + powerWidth + powerFlagDx,
                    originY + powerBarY + powerFlagDy, 20);
        }

        //退出按钮和开火按钮.
        graphics.drawImage(exitButtonImage, exitButtonRect[0] + exitButtonPress[0],
                exitButtonRect[1] + exitButtonPress[1], 20);
        graphics.drawImage(fireButtonImages[fireButtonFrame], fireButtonRect[0] + fireButtonPress[0],
                fireButtonRect[1] + fireButtonPress[1], 20);
    }

    private void paintDialogs(Graphics graphics) {
        if (this.isMessageShowing()) {
            tutorialBox.paint(graphics);
        }
        if (this.state == 7 && resultBox != null) {
            resultBox.paint(graphics);
        }
    }

    private void paintScrollArrows(Graphics graphics) {
        this.applyClip(graphics);
        for (int i = 0; i < 4; i++) {
            // Frame i is the normal arrow and frame i + 4 the pressed one for the arrow under the
            // pointer.
            if (arrowPressed != i) {
                graphics.drawRegion(arrowImage, i * arrowWidth, 0, arrowWidth, arrowHeight,
                        0, arrowPos[i][0], arrowPos[i][1],
                        20);
            } else {
                graphics.drawRegion(arrowImage, (i + 4) * arrowWidth, 0, arrowWidth, arrowHeight,
                        0, arrowPos[i][0], arrowPos[i][1],
                        20);
            }
        }
    }

    public int scalePower(int i) {
        // Maps a 0 to 100 power value to pixels on the power bar. For example, 75 on an 80 pixel
        // bar gives 60.
        return i * powerBarWidth / 100;
    }

    private void paintMessage(Graphics graphics) {
        if (currentMessage != null) {
            this.applyClip(graphics);
            // drawOutlinedText anchors at the right edge. Starting at screen width plus text width
            // puts the left edge just off screen, and the message is dropped once its right edge
            // passes x 0.
            messageX -= this.messageSpeed();
            this.drawOutlinedText(graphics, currentMessage, messageX, messageY, 0, messageColor);
            if (messageX < 0) {
                currentMessage = null;
                this.showNextMessage();
            }
        }
    }

    private void updateDialogCursor() {
        // The cursor sits just left of the button panel, vertically centred on the chosen text
        // row.
        exitCursor.setPosition(exitButtons.x + 8 - exitCursor.width,
                exitTextPos[exitChoice][1] - exitCursor.height / 2 + Font.getDefaultFont().getHeight() / 2);
    }

    private void openExitDialog() {
        exitTitle = "\u9000\u51fa\u6218\u6597";
        String s;
        if (trainingMode) {
            s = "\u786e\u8ba4\u79bb\u5f00\u8bad\u7ec3\u6a21\u5f0f?";
        } else {
            // The amount quoted is 100 per tank pair above the first, never below 100. For
            // example, six tanks give 200 and two tanks give 100.
            int i = Math.max(100 * (tanks.length / 2 - 1), 100);
            s = "\u9000\u51fa\u6218\u6597\u5c06\u635f\u5931" + i + "G,\u786e\u8ba4\u9000\u51fa\u4e48?";
        }
        this.exitTitleOffset = new int[2];
        exitTitleImage = GraphicsUtil.createTextImage(exitTitle, exitTitleOffset);
        // The text box is pulled up 4 pixels under the title image so they overlap slightly.
        int i = 4;
        int i1 = exitTitleImage.getHeight() - i + exitBoxHeight + exitButtonsGap + exitButtonsHeight;
        exitY = (GameConfig.screenHeight - i1) / 2;
        exitX = (GameConfig.screenWidth - exitBoxWidth) / 2;
        Rect rect = new Rect(exitX, exitY + exitTitleImage.getHeight() - i,
                exitBoxWidth, exitBoxHeight);
        exitBox = new TextBox(rect, true, false, exitBoxStyle);
        exitBox.setText(s);
        exitButtons = new Rect((GameConfig.screenWidth - exitButtonsWidth) / 2,
                exitY + exitTitleImage.getHeight() - i + exitBoxHeight + exitButtonsGap,
                exitButtonsWidth, exitButtonsHeight);
        // Splits the button panel's spare height into three equal gaps around two text rows. For
        // example, 60 pixels with a 16 pixel font gives 9.
        exitGap = (exitButtonsHeight - Font.getDefaultFont().getHeight() * 2) / 3;
        exitTextPos = new int[2][2];
        exitTextPos[0][0] = exitButtons.x + (exitButtonsWidth - Font.getDefaultFont().stringWidth(exitTitle) / 2) / 2;
        exitTextPos[1][0] = exitTextPos[0][0];
        exitTextPos[0][1] = exitButtons.y + exitGap;
        exitTextPos[1][1] = exitButtons.y + exitGap + Font.getDefaultFont().getHeight();
        exitChoice = 0;
        exitCursor = new MarkerSprite(1);
        this.updateDialogCursor();
    }

    /**
     * 隐藏退出对话框,释放资源.
     */
    private void closeExitDialog() {
        // Releases the dialog objects. openExitDialog must run again before the dialog is drawn or
        // hit-tested.
        this.exitDialogShown = false;
        exitTitleImage = null;
        exitBox = null;
        exitButtons = null;
        exitCursor = null;
    }

    /**
     * 退出对话框.
     */
    private void paintExitDialog(Graphics graphics) {
        // Reads exitBox, exitButtons and exitCursor, which exist only between openExitDialog and
        // closeExitDialog.
        if (!exitDialogShown) {
            return;
        }

        exitBox.paint(graphics);
        //标题
        this.applyClip(graphics);
        graphics.drawImage(exitTitleImage, exitX, exitY, 20);
        graphics.setColor(GraphicsUtil.rgb(255, 220, 0));
        graphics.drawString(exitTitle, exitX + exitTitleOffset[0], exitY + exitTitleOffset[1], 20);

        GraphicsUtil.drawPanel(graphics, exitButtons);

        this.applyClip(graphics);
        graphics.setColor(255, 255, 255);

        this.setDialogColor(graphics, 0);
        graphics.drawString("\u53d6\u6d88", exitTextPos[0][0], exitTextPos[0][1], 20);
        this.setDialogColor(graphics, 1);
        graphics.drawString("\u786e\u5b9a", exitTextPos[1][0], exitTextPos[1][1], 20);
        exitCursor.paint(graphics);
    }

    private void setDialogColor(Graphics graphics, int i) {
        if (i == exitChoice) {
            graphics.setColor(251, 236, 3);
        } else {
            graphics.setColor(255, 255, 255);
        }
    }

    private void drawNumber(Graphics graphics, Image img, int row,
            int num,
            int x, int y,
            boolean leftBonder, boolean rightBonder) {
        // The strip has row equal-width cells: digit d from 1 to 9 in cell d - 1, zero in cell 9
        // and the minus sign in cell 10. Each glyph is clipped to one cell.
        digitWidth = img.getWidth() / row;
        // A negative number draws a minus sign first. A positive number with leftBonder leaves
        // that slot blank so signed and unsigned values line up.
        if (num < 0) {
            graphics.setClip(x, y, digitWidth, img.getHeight());
            graphics.drawImage(img, x - 10 * digitWidth, y, 20);
            x += digitWidth;
        } else if (leftBonder) {
            x += digitWidth;
        }
        int abs = Math.abs(num);
        // A single digit gets a leading zero only when rightBonder is set. For example, 7 with
        // both flags draws a blank, 0 and 7, while -5 draws minus, 0 and 5.
        if (abs < 10) {
            if (rightBonder) {
                graphics.setClip(x, y, digitWidth, img.getHeight());
                graphics.drawImage(img, x - 9 * digitWidth, y, 20);
                x += digitWidth;
            }
        } else {
            graphics.setClip(x, y, digitWidth, img.getHeight());
            // Two-digit values draw their tens digit here. For example, 42 uses cell 3 for the 4
            // and then cell 1 for the 2.
            graphics.drawImage(img, x - (abs / 10 - 1) * digitWidth, y, 20);
            x += digitWidth;
        }
        graphics.setClip(x, y, digitWidth, img.getHeight());
        //个位为零时要单独处理.
        if (abs % 10 != 0) {
            graphics.drawImage(img, x - (abs % 10 - 1) * digitWidth, y, 20);
        } else {
            graphics.drawImage(img, x - 9 * digitWidth, y, 20);
        }
    }

    private void paintMap(Graphics graphics) {
        // The parallax layer is optional and moves at half the camera speed, so it seems farther
        // away than the terrain.
        if (battleMap.overlayLayer == null) {
            return;
        }
        battleMap.overlayLayer.setPosition(
                battleMap.posX - (viewX() >> 1),
                battleMap.posY - (viewY() >> 1));
        battleMap.overlayLayer.updateAndPaint(graphics);
    }

    private void paintTerrain(Graphics graphics) {
        // The terrain moves one to one with the camera, since tanks and missiles are in terrain
        // coordinates.
        battleMap.mainLayer.setPosition(
                battleMap.originX - viewX(),
                battleMap.originY - viewY());
        battleMap.mainLayer.updateAndPaint(graphics);
    }

    /**
     * 填充背景颜色.
     */
    public void render(Graphics graphics) {
        // Only clears to the map's background colour. postRender draws the battle over it.
        this.applyClip(graphics);
        graphics.setColor(battleMap.bgColor);
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    /**
     * 绘制战斗画面.
     */
    public void postRender(Graphics graphics) {
        // Draws back to front: background layers, tanks, bubbles, missiles, popups, panel, ticker,
        // banner, scroll arrows and then dialogs. Reordering would hide parts of the panel or
        // dialogs.
        this.applyClip(graphics);
        if (!this.blackout) {
            paintMap(graphics);
            paintEffect(graphics);
            paintTerrain(graphics);
        } else {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            paintEffect(graphics);
        }
        paintTanks(graphics);
        paintTopOverlays(graphics);
        paintOverlays(graphics);
        paintEffects(graphics);
        paintDamagePopups(graphics);
        paintHud(graphics);
        paintMessage(graphics);
        paintCountdown(graphics);
        paintScrollArrows(graphics);
        paintExitDialog(graphics);
        paintDialogs(graphics);
        super.postRender(graphics);
    }

    /**
     * 准备阶段显示"准备"字样,开始时显示"开始"字样.
     */
    private void paintCountdown(Graphics graphics) {
        if (bannerImage == null) {
            return;
        }

        this.applyClip(graphics);
        // State 0 shows the ready banner. After the new round sets goCountdown, the image becomes
        // the go banner on the first frame and is cleared after five.
        if (this.state == 0) {
            graphics.drawImage(bannerImage,
                    GameConfig.screenWidth >> 1,
                    originY >> 1,
                    Graphics.HCENTER | Graphics.VCENTER);
        } else if (goCountdown > 0) {
            if (goCountdown == 5) {
                bannerImage = ImageCache.getImage("/btl/go.png");
            }
            graphics.drawImage(bannerImage,
                    GameConfig.screenWidth >> 1,
                    originY >> 1,
                    Graphics.HCENTER | Graphics.VCENTER);
            goCountdown--;
            if (goCountdown == 0) {
                bannerImage = null;
            }
        }
    }

    /**
     * 加入协议队列.
     */
    public void handleQueued(Packet packet) {
        // Only queues the packet. processResults applies it later from process, in sequence order
        // and only when the battle is ready for it.
        packetQueue.addElement(packet.copy());
    }

    /**
     * 所有坦克是否都已停稳.
     */
    private boolean isSettled() {
        boolean b = true;
        loopIndex = 0;
        while (loopIndex < tanks.length) {
            int[] is = tanks[loopIndex].findLanding();
            // A tank is settled when findLanding returns exactly its current position. The scan
            // stops at the first tank that is not.
            if (is[0] == tanks[loopIndex].x && is[1] == tanks[loopIndex].y) {
                loopIndex++;
                continue;
            }
            // The index always wraps back to 0, so the three slots always hold the most recent
            // differences.
            if (lastYIndex < lastYDeltas.length) {
                lastYDeltas[lastYIndex++] = is[1] - tanks[loopIndex].y;
                if (lastYIndex == this.lastYDeltas.length) {
                    lastYIndex = 0;
                }
            }
            b = false;
            break;
        }
        //最近几次的差值都相同,也视为稳定.
        if (!b && lastYDeltas[0] == lastYDeltas[1] && lastYDeltas[1] == lastYDeltas[2]) {
            b = true;
        }
        return b;
    }

    /**
     * 按序号顺序处理队列中的协议.
     */
    private void processResults() {
        // Handles at most one queued packet per frame, and holds the queue during a replay (state
        // 5). On the player's own turn it holds them once the turn timer has stopped (the shot is
        // flying), and always until every tank has settled.
        if (this.state == 5) {
            return;
        }
        if (this.state == 2 && !timing) {
            return;
        }
        if (!isSettled()) {
            return;
        }
        // Picks the queued packet with the lowest sequence number, which keeps packets in server
        // order even if they arrived out of order.
        int i21 = 0;
        if (packetQueue != null && !packetQueue.isEmpty()) {
            if (packetQueue.size() == 1) {
                i21 = 0;
            } else {
                for (int i = 1; i < this.packetQueue.size(); i++) {
                    if (((Packet) packetQueue.elementAt(i)).sequence()
                            < ((Packet) packetQueue.elementAt(i21)).sequence()) {
                        i21 = i;
                    }
                }
            }

            // A round-start packet waits while the server round is more than one ahead. It also
            // waits at exactly one ahead until this round's shot replay has begun. For example,
            // with round 5, a round-6 packet waits for fireHandled and a round-7 packet waits
            // anyway.
            if (this.state == 3 && ((Packet) packetQueue.elementAt(i21)).getType() == 21030) {
                int v = ((Packet) packetQueue.elementAt(i21)).getInt(1033); //服务端的回合数.
                if (v - 1 > this.round) {
                    return;
                }
                if (v - 1 == this.round && this.round != 1 && !this.fireHandled) {
                    return;
                }
            }
            this.handlePacket((Packet) packetQueue.elementAt(i21));
            packetQueue.removeElementAt(i21);
        }
    }

    /**
     * 处理战斗中的协议.
     */
    public void handlePacket(Packet packet) {
        // Set by packets that end or change the turn. At the end, an open chat form is closed so
        // it does not cover the new situation.
        boolean closeChat = false;
        // Server reward message: three values are added to the model, the result text is shown in
        // a box with event base 20, and the battle is marked over.
        if (packet.getType() == 21077) {
            String str = packet.getString(2);
            int d1 = packet.getInt(1055);
            int d2 = packet.getInt(1056);
            int d3 = packet.getInt(1057);
            getModel().speed += d1;
            getModel().gold += d2;
            getModel().losses += d3;
            this.rewardApplied = true;
            closeChat = true;
            this.setState((byte) 7);
            if (this.exitDialogShown) {
                this.exitDialogShown = false;
            }
            this.resultBox = new TextBox(this.centeredRect(this.boxWidth, this.boxHeight), true, true);
            this.resultBox.setEventBase(20);
            this.resultBox.setText(str);
        }
        if (packet.getType() == 21076) {
            this.setGold(packet.getInt(1047));
        }
        // Types 21066, 21067 and 21075 all leave the battle. Field 1 being 0 opens the room
        // screen, otherwise the lobby screen. Type 20023 opens an item choice dialog instead.
        if (packet.getType() != 21066
                && packet.getType() != 21067
                && packet.getType() != 21075) {
            if (packet.getType() == 20023) {
                int[] is = packet.getIntArray(119);
                String[] s = packet.getStringArray(102);
                int[] v = packet.getIntArray(115);
                String[] s1 = packet.getStringArray(116);
                int[] v1 = packet.getIntArray(117);
                String[] s2 = packet.getStringArray(113);
                int[] s3 = packet.getIntArray(103);
                int[] s3_2 = packet.getIntArray(105);
                int[] s3_3 = packet.getIntArray(106);
                int[] s2_level = packet.getIntArray(703);
                String s2_name = packet.getString(118);
                // Each row gathers one entry from every parallel array, ten columns in a fixed
                // order, for ItemChoiceDialog.
                String[][] s4 = new String[is.length][10];
                for (int i = 0; i < is.length; i++) {
                    s4[i][0] = s[i];
                    s4[i][1] = s2[i];
                    s4[i][2] = is[i] + "";
                    s4[i][3] = v[i] + "";
                    s4[i][4] = s1[i];
                    s4[i][5] = v1[i] + "";
                    s4[i][6] = s3[i] + "";
                    s4[i][7] = s3_2[i] + "";
                    s4[i][8] = s3_3[i] + "";
                    s4[i][9] = s2_level[i] + "";
                }
                canvas.requestScene(new ItemChoiceDialog(s4, s2_name, false));
            }
        } else {
            int d1 = packet.getInt(1);
            // A 21067 packet counts as a loss only when no earlier result has already updated the
            // record.
            if (packet.getType() == 21067 && !this.rewardApplied) {
                getModel().losses++;
            }
            if (d1 == 0) {
                String[] vs = packet.getStringArray(127);
                int[] playerIds = packet.getIntArray(120);
                int[] speed = packet.getIntArray(128);
                int ownPlayerId = packet.getInt(129);
                int[] ecmp = packet.getIntArray(226);
                int[] roll = packet.getIntArray(244);
                int[] isp = packet.getIntArray(225);
                int[] ispri = packet.getIntArray(252);
                byte[][] dres = packet.getByteArrays(253);
                int[] lv = packet.getIntArray(208);
                int[] cls = packet.getIntArray(209);
                int[] mapIds = packet.getIntArray(1037);
                int roomNumber = packet.getInt(121);
                int[] starts = packet.getIntArray(150);
                String[] mapNames = packet.getStringArray(1038);
                int mapId = packet.getInt(130);
                Vector vector = new Vector();
                SpriteFrame[] c = new SpriteFrame[5];
                // Frame data come in groups of five per player: i1 % 5 picks the frame slot and i1
                // / 5 the player. A Role is built after each fifth entry. For example, ten entries
                // give two roles, and entries with ispri 0 leave their slot null.
                for (int i1 = 0; i1 < ispri.length; i1++) {
                    if (ispri[i1] != 0) {
                        if (dres[i1].length != 0) {
                            Image image = Image.createImage(dres[i1], 0, dres[i1].length);
                            c[i1 % 5] = new SpriteFrame("", image, lv[i1], cls[i1]);
                        } else {
                            c[i1 % 5] = new SpriteFrame();
                        }
                    }
                    if (i1 % 5 == 4) {
                        Role role = new Role(isp[i1 / 5],
                                starts[i1 / 5], roll[i1 / 5],
                                vs[i1 / 5], playerIds[i1 / 5],
                                ownPlayerId == playerIds[i1 / 5],
                                ecmp[i1 / 5],
                                speed[i1 / 5] == 1,
                                c);
                        c = new SpriteFrame[5];
                        vector.addElement(role);
                    }
                }
                // Falls back to index 0 when mapId matches no entry in mapIds.
                int i = 0;
                for (int i1 = 0; i1 < mapIds.length; i1++) {
                    if (mapIds[i1] == mapId) {
                        i = i1;
                        break;
                    }
                }
                canvas.requestScene(new RoomScreen(vector, i, roomNumber, mapIds, mapNames));
            } else {
                int[] places = packet.getIntArray(121);
                String[] users = packet.getStringArray(122);
                String[] isp = packet.getStringArray(125);
                int[] eli = packet.getIntArray(124);
                int[] ecmp = packet.getIntArray(126);
                int room = packet.getInt(123);
                int[] stars = packet.getIntArray(148);
                String[][] lobby = new String[places.length][6];
                for (int i1 = 0; i1 < places.length; i1++) {
                    lobby[i1][0] = users[i1];
                    lobby[i1][1] = places[i1] + "";
                    lobby[i1][2] = ecmp[i1] + "";
                    lobby[i1][3] = eli[i1] + "";
                    // An empty string becomes "0" and anything else "1".
                    lobby[i1][4] = isp[i1].equals("") ? "0" : "1";
                    lobby[i1][5] = stars[i1] + "";
                }
                canvas.requestScene(new BattleLobbyScreen(lobby, room));
            }
        }
        // After the battle is over only the scene-changing packets above take effect, and turn and
        // fire packets are ignored.
        if (this.state != 7) {
            switch (packet.getType()) {
                case 20102:
                    // In online training this packet ends the battle at once. Otherwise it is
                    // deferred into the global pending event list.
                    if (this.trainingMode && onlineTraining) {
                        closeChat = true;
                        this.exitBattle(true);
                        break;
                    }
                    GameConfig.pendingEvents.addElement(packet);
                    break;
                case 21030: { // 新回合开始.
                    // Counts each waiting revival down by one round, stopping at 0, before the new
                    // revival lists are read.
                    for (int i1 = 0; i1 < riseList.size(); i1++) {
                        int[] is = (int[]) riseList.elementAt(i1);
                        is[2]--;
                        is[2] = Math.max(0, is[2]);
                    }
                    damageList.removeAllElements();
                    overlays.removeAllElements();
                    hitTankIds.removeAllElements();
                    fireDataReceived = false;
                    damageBonus = 0;
                    round = packet.getInt(1033);
                    fireHandled = false;
                    activeTank = packet.getInt(1007);
                    int d1 = packet.getInt(1034);
                    // A zero direction keeps the previous wind. Otherwise the direction is the
                    // value minus 1 and the level comes with it.
                    if (d1 != 0) {
                        windDir = d1 - 1;
                        windLevel = packet.getInt(1035);
                    }
                    // A positive effect type starts a new effect, and type 4 also locks items. A
                    // negative value clears the effect and the lock, and 0 keeps whatever was
                    // active. The lock image never replaces the direct mode image.
                    int d2 = packet.getInt(1008);
                    if (d2 > 0) {
                        int d3 = packet.getInt(1009);
                        effect = new EffectSprite(this, d2, d3);
                        if (d2 == 4) {
                            lockedMode = true;
                            if (!directMode) {
                                itemStateImage = ImageCache.getImage("/btl/itemlock.png");
                            }
                        } else {
                            lockedMode = false;
                            if (!directMode) {
                                itemStateImage = null;
                            }
                        }
                    } else if (d2 < 0) {
                        effect = null;
                        lockedMode = false;
                        if (!directMode) {
                            itemStateImage = null;
                        }
                    }
                    int[] riseIds = packet.getIntArray(1011);
                    if (riseIds != null) {
                        int[] riseXs = packet.getIntArray(1012);
                        int[] riseRounds = packet.getIntArray(1054);
                        for (int i1 = 0; i1 < riseIds.length; i1++) {
                            riseList.addElement(new int[]{riseIds[i1], riseXs[i1], riseRounds[i1]});
                        }
                    }
                    // Tanks reviving this round are stored as {tank index, world x} and consumed
                    // one at a time by reviveNext.
                    int[] risingIds = packet.getIntArray(1052);
                    if (risingIds != null) {
                        int[] risingXs = packet.getIntArray(1053);
                        for (int i1 = 0; i1 < risingIds.length; i1++) {
                            risingList.addElement(new int[]{risingIds[i1], risingXs[i1]});
                        }
                    }
                    // A removed tank that is already inactive only loses its revival marker. A
                    // still-active one gets a type-2 bubble, which later plays its removal.
                    int[] removedIds = packet.getIntArray(1014);
                    if (removedIds != null) {
                        for (int i1 = 0; i1 < removedIds.length; i1++) {
                            if (!tanks[removedIds[i1]].active) {
                                for (int i2 = 0; i2 < riseList.size(); i2++) {
                                    if (((int[]) riseList.elementAt(i2))[0] == removedIds[i1]) {
                                        riseList.removeElementAt(i2);
                                        break;
                                    }
                                }
                            } else {
                                SpeechBubble bubble = new SpeechBubble(this, removedIds[i1], 2);
                                overlays.addElement(bubble);
                            }
                        }
                    }
                    if (packet.getInt(1015) > 0) {
                        itemStateImage = ImageCache.getImage("/btl/dmode.png");
                        directMode = true;
                    }
                    // Read before the position sync below, because the revival list alone decides
                    // whether state 1 starts with a revival.
                    boolean rising = hasRevivals();
                    remainingCounts[0] = packet.getInt(1048);
                    remainingCounts[1] = packet.getInt(1049);
                    int[] serverHealth = packet.getIntArray(1050);
                    int[] serverAlive = packet.getIntArray(1051);
                    int[] serverX = packet.getIntArray(1030);
                    int[] serverY = packet.getIntArray(1031);
                    // The sync runs only when all four server arrays are present and have one
                    // entry per tank. Otherwise local health and positions stay unchanged.
                    if (serverHealth != null && serverAlive != null && serverX != null && serverY != null && serverHealth.length == tanks.length
                            && serverAlive.length == tanks.length && serverX.length == tanks.length
                            && serverY.length == tanks.length) {
                        for (int i1 = 0; i1 < tanks.length; i1++) {
                            // A tank being removed by this packet counts as dead for the
                            // comparison.
                            boolean alive = tanks[i1].active;
                            if (alive && removedIds != null) {
                                for (int i2 = 0; i2 < removedIds.length; i2++) {
                                    if (removedIds[i2] == tanks[i1].slotId) {
                                        alive = false;
                                        break;
                                    }
                                }
                            }
                            // When life differs from the server, an active tank gets a type-3
                            // bubble and an inactive one is reactivated at once.
                            if (alive != (serverAlive[i1] != 0)) {
                                if (tanks[i1].active) {
                                    SpeechBubble bubble = new SpeechBubble(this, tanks[i1].slotId, 3);
                                    overlays.addElement(bubble);
                                } else {
                                    tanks[i1].active = true;
                                }
                            }
                            if (alive) {
                                if (tanks[i1].health != serverHealth[i1]) {
                                    tanks[i1].health = serverHealth[i1];
                                }
                                boolean moved = false;
                                if (tanks[i1].x != serverX[i1] || tanks[i1].y != serverY[i1]) {
                                    // The active tank's position correction is kept in
                                    // pendingFall. startTurn applies it after beginTurn, so the move
                                    // is not undone.
                                    if (activeTank == i1) {
                                        pendingFall = true;
                                        fallX = serverX[i1];
                                        fallY = serverY[i1];
                                    } else {
                                        tanks[i1].x = serverX[i1];
                                        tanks[i1].y = serverY[i1];
                                        moved = true;
                                    }
                                }
                                if (moved) {
                                    tanks[i1].resolveTurn();
                                }
                            }
                        }
                    }
                    // Only the first round-start after the ready phase arms the go banner.
                    if (state == 0) {
                        goCountdown = 5;
                    }
                    // With no revival and no bubble, the next turn starts at once. Otherwise state
                    // 1 plays them first, and handleEvent or showNextOverlay call startTurn when they
                    // finish.
                    if (!rising && overlays.size() <= 0) {
                        // Chat is closed only when the player's own turn begins, so it can stay
                        // open while others play.
                        if (activeTank == playerTank.slotId) {
                            closeChat = true;
                        }
                        resetCameraOffset();
                        startTurn();
                        break;
                    }
                    closeChat = true;
                    setState((byte) 1);
                    resetCameraOffset();
                    if (rising) {
                        reviveNext();
                        break;
                    }
                    showOverlay(0);
                    break;
                }
                case 21045: { // 开火数据.
                    // Stores the whole replay: shooter, its health, movement path and facings,
                    // angle, power, item and the step it was used at, and the fall damage and
                    // kills to apply.
                    activeTank = packet.getInt(1007);
                    int d1 = packet.getInt(1027);
                    tanks[activeTank].health = d1;
                    pathX = packet.getIntArray(1016);
                    pathY = packet.getIntArray(1017);
                    pathDir = packet.getIntArray(1032);
                    fireAngle = packet.getInt(1018);
                    firePower = packet.getInt(1019);
                    fireItem = packet.getInt(1020);
                    fireItemStep = packet.getInt(1036);
                    fallTargets = packet.getIntArray(1022);
                    fallDamages = packet.getIntArray(1023);
                    fallKilled = packet.getIntArray(1024);
                    // If the previous turn is still settling, enterFiring does nothing. startTurn
                    // starts the replay later, because this flag is set.
                    fireDataReceived = true;
                    closeChat = true;
                    stopTurnTimer();
                    this.enterFiring();
                    break;
                }
                case 21060: { // 战斗结束,加钱加经验.
                    // Rewards are indexed by tank slot. The player's record counts a win when
                    // their side matches the winning camp.
                    winnerCamp = packet.getInt(1040);
                    goldRewards = packet.getIntArray(1041);
                    expRewards = packet.getIntArray(1042);
                    getModel().speed += goldRewards[this.playerTank.slotId];
                    getModel().gold += expRewards[this.playerTank.slotId];
                    if (this.playerTank.signType == winnerCamp) {
                        getModel().wins++;
                    } else {
                        getModel().losses++;
                    }
                    this.rewardApplied = true;
                    this.winTick = frameCount;
                    closeChat = true;
                    // If the screen is in the middle of a replay or revival, process opens the
                    // dialog 300 frames later instead.
                    if (this.winnerCamp >= 0 && (this.state == 0 || this.state == 6
                            || this.state == 2 || this.state == 3)) {
                        this.showWinnerDialog();
                    }
                    break;
                }
                case 21065:
                    this.queueMessage(packet.getString(2), packet.getInt(1043));
                    break;
                default:
                    break;
            }
        }
        // Goes back from the chat form only when one is actually showing.
        if (closeChat && FormNavigator.getInstance().getForm() != null) {
            FormNavigator.getInstance().back(true);
        }
    }

    //显示胜利方.
    private void showWinnerDialog() {
        // Lists every tank under the winning or the losing side with its gold and experience
        // reward. It runs only once, because it moves the state to 7.
        if (this.winnerCamp >= 0 && this.state != 7) {
            this.setState((byte) 7);
            if (this.exitDialogShown) {
                this.exitDialogShown = false;
            }
            String s = "\u6218\u80dc\u65b9:\n";
            String s1 = "\u5931\u8d25\u65b9:\n";
            for (int i = 0; i < tanks.length; i++) {
                if (tanks[i].signType == winnerCamp) {
                    s += tanks[i].nameTag.title + " " + goldRewards[i] + "G  "
                            + expRewards[i] + "GP\n";
                } else {
                    s1 += tanks[i].nameTag.title + " " + goldRewards[i] + "G  "
                            + expRewards[i] + "GP\n";
                }
            }
            resultBox = new TextBox(centeredRect(boxWidth, boxHeight), true, true);
            resultBox.setEventBase(10);
            resultBox.setText(s + "\n" + s1);
        }
    }

    //切换选中的道具.
    private void moveItemSelection(boolean b) {
        // Steps in the given direction with wrap-around and skips used slots, which are null.
        // Coming back to the start leaves the selection as it was. For example, [A, null, C] with
        // 0 selected, moving forward, selects 2.
        int i = b ? 1 : -1;
        int i1 = this.selectedItem;
        while (true) {
            i1 += i;
            if (i1 >= this.itemIcons.length) {
                i1 = 0;
            } else if (i1 <= -1) {
                i1 = this.itemIcons.length - 1;
            }
            //回到原来的道具,就不处理了.
            if (i1 == this.selectedItem) {
                return;
            }
            //已经用过的道具跳过.
            if (this.itemIcons[i1] == null) {
                continue;
            }
            this.selectedItem = i1;
            return;
        }
    }

    //使用道具的函数
    private void useItem(int itemInd) {
        // Shared by the player's own item use and by replays through applyPendingItem, so both
        // apply the same effect to tanks[activeTank].
        switch (itemInd) {
            case 2: // 直击.
                damageBonus = Skill.baseValue;
                break;
            // Raises the damage bonus to Skill.maxValue in exchange for Skill.minValue percent of
            // maximum health, never dropping below 1. For example, 10 percent of 1000 costs 100.
            case 3:
                damageBonus = Skill.maxValue;
                tanks[activeTank].health -= tanks[activeTank].maxHealth * Skill.minValue / 100;
                if (tanks[activeTank].health <= 0) {
                    tanks[activeTank].health = 1;
                }
                break;
            // Heals Skill.stepValue percent of maximum health, capped at the maximum.
            case 4: //使用回复药.
                tanks[activeTank].health += tanks[activeTank].maxHealth * Skill.stepValue / 100;
                tanks[activeTank].health = Math.min(tanks[activeTank].health, tanks[activeTank].maxHealth);
                break;
            // Picks the living teammate with the least health, ties going to the lower index. The
            // two swap places with centres and bottoms aligned. For example, a 30x20 tank at
            // (100,50) and a 20x30 ally at (200,40) end at (195,50) and (105,40).
            case 5: { //和血量最少的队友交换位置.
                int i2 = -1;
                for (int i3 = 0; i3 < tanks.length; i3++) {
                    if (tanks[i3].signType == tanks[activeTank].signType && tanks[i3].active
                            && tanks[i3] != tanks[activeTank]) {
                        if (i2 == -1) {
                            i2 = i3;
                        } else if (tanks[i3].health < tanks[i2].health) {
                            i2 = i3;
                        }
                    }
                }
                if (i2 >= 0) {
                    int i4 = tanks[activeTank].x;
                    int i5 = tanks[activeTank].y;
                    byte b = BattleRole.spriteSizes[tanks[activeTank].roleIndex - 1][0];
                    byte b1 = BattleRole.spriteSizes[tanks[activeTank].roleIndex - 1][1];
                    int i6 = tanks[i2].x;
                    int i7 = tanks[i2].y;
                    byte b2 = BattleRole.spriteSizes[tanks[i2].roleIndex - 1][0];
                    byte b3 = BattleRole.spriteSizes[tanks[i2].roleIndex - 1][1];
                    tanks[i2].setPosition(
                            i4 + (b >> 1) - (b2 >> 1),
                            i5 + b1 - b3);
                    tanks[activeTank].setPosition(
                            i6 + (b2 >> 1) - (b >> 1),
                            i7 + b3 - b1);
                    tanks[i2].resolveTurn();
                    tanks[activeTank].resolveTurn();
                }
                // The swap ends the turn with no shot: the player's turn sends its report, and a
                // replay tells the server the replay is done.
                if (state == 2) {
                    this.sendAction();
                } else {
                    fireStep = 4;
                    this.sendBytes(PacketFactory.encodeReplayDone(round));
                }
                this.setState((byte) 6);
                break;
            }
            case 6:
                tanks[activeTank].health += tanks[activeTank].maxHealth * Skill.defaultValue / 100;
                tanks[activeTank].health = Math.min(tanks[activeTank].health, tanks[activeTank].maxHealth);
                break;
            default:
                break;
        }
    }

    //使用选中的道具.
    private void useSelectedItem() {
        // Records the item and the index of the last movement record, so a replay applies it at
        // the same path step. The icon is consumed, and hasShot blocks any second item this turn.
        usedItem = itemIcons[selectedItem].level;
        playerTank.loadScope();
        if (playerTank.pathLog.size() == 0) {
            lastRecordIndex = 0;
        } else {
            lastRecordIndex = playerTank.pathLog.size() - 1;
        }
        this.useItem(usedItem);
        itemIcons[selectedItem] = null;
        selectedItem = 0;
        selectingItem = false;
        playerTank.hasShot = true;
    }

    //移动到使用道具的那一步时使用道具.
    private void applyPendingItem(int step) {
        // Replay counterpart of useSelectedItem. It fires once, when the path reaches the recorded
        // step, then sets the step to -1 so it cannot repeat.
        if (fireItem == 0) {
            return;
        }
        if (fireItemStep == step) {
            tanks[activeTank].loadScope();
            this.useItem(fireItem);
            fireItemStep = -1;
        }
    }

    private void startTurn() {
        // The player's own turn resets per-turn tallies and the movement log and lists tanks that
        // are already dead. Any other tank's turn waits in state 3 for its fire data.
        if (activeTank == playerTank.slotId) {
            setState((byte) 2);
            this.playerTank.recording = true;
            this.playerTank.pathLog.removeAllElements();
            usedItem = 0;
            selectedItem = -1;
            enemyDamageTurn = 0;
            allyDamage = 0;
            critCounter = 0;
            deadTanks.removeAllElements();
            for (int i = 0; i < tanks.length; i++) {
                if (!tanks[i].active) {
                    deadTanks.addElement(new Integer(i));
                }
            }
        } else {
            setState((byte) 3);
        }
        tanks[activeTank].resetTurn();
        this.setViewTarget(tanks[activeTank]);
        // scrollTo adds the view offset back, so this pans until the active tank's centre is the
        // target point.
        this.scrollTo(tanks[activeTank].getCenterX() - viewX(), tanks[activeTank].getCenterY() - viewY());
        // The server position correction is applied only now, after resetTurn, so the correction
        // is not undone.
        if (pendingFall) {
            tanks[activeTank].setPosition(fallX, fallY);
            pendingFall = false;
            if (activeTank == playerTank.slotId) {
                tanks[activeTank].resolveTurn();
            }
        }
        if (this.state == 2) {
            this.startTurnTimer();//回合计时器开始.
        }
        // Every turn start is acknowledged with the round number, whoever's turn it is.
        this.sendBytes(PacketFactory.encodeTurnStarted(round));//回合开始确认.
        if (!trainingMode && (allyCount != remainingCounts[0] || enemyCount != remainingCounts[1])) {
            allyCount = remainingCounts[0];
            enemyCount = remainingCounts[1];
        }
        // Fire data that arrived while the previous turn was still settling found state not 3 and
        // was ignored by enterFiring. The replay starts here instead.
        if (state == 3 && fireDataReceived) {
            enterFiring();
        }
    }

    private void enterFiring() {
        // Only a tank waiting in state 3 can start a replay, so a second fire-data packet cannot
        // restart one in progress.
        if (this.state != 3) {
            return;
        }
        fireStep = 0;
        setState((byte) 5);
        fireHandled = true;
        // Clears the settle detector so old differences from an earlier replay cannot end this
        // one's wait early.
        for (int i = 0; i < lastYDeltas.length; i++) {
            lastYDeltas[i] = 0;
        }
        lastYIndex = 0;
        // The camera pans to the shooter. The path walk only starts once the pan ends, through
        // onPanDone.
        tanks[this.activeTank].resetTurn();
        this.setViewTarget(tanks[this.activeTank]);
        this.scrollTo(tanks[this.activeTank].getCenterX() - viewX(), tanks[this.activeTank].getCenterY() - viewY());
    }

    /**
     * 开火阶段镜头到位后开始移动.
     */
    private void onPanDone() {
        // Only the first pan of a replay starts the path walk. fireStep moves from 0 to 1 in
        // stepStartMove, so later pans do not restart it.
        if (this.state == 5 && fireStep == 0) {
            this.stepStartMove();
        }
    }

    private void stepStartMove() {
        pathStep = 0;
        fireStep = 1;
        if (pathDir != null) {
            // The shooter is placed on the first recorded path point so the replay starts from the
            // server's position.
            tanks[activeTank].setPosition(pathX[0], pathY[0]);
        }
        this.applyNextMove();
    }

    private boolean hasRevivals() {
        if (risingList.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * 让本回合复活的坦克重新出现.
     */
    private void reviveNext() {
        // Takes the first revival of this round, removes its waiting marker, revives the tank
        // above its drop x at y 0 and points the camera at it.
        int[] is = (int[]) risingList.elementAt(0);
        risingList.removeElement(is);
        for (int i = 0; i < riseList.size(); i++) {
            if (((int[]) riseList.elementAt(i))[0] == is[0]) {
                riseList.removeElementAt(i);
                break;
            }
        }
        BattleRole tank = tanks[is[0]];
        tank.revive();
        // The hand offset entry depends on which way the tank faces, frame 2 or lower versus
        // higher, so the drop x lines up with the tank's hand.
        int i = tank.getAnimator().getFrame() <= 2 ? 2 : 5;
        tank.setPosition(is[1] - tank.handOffsets[i][0], 0);
        tank.resolveTurn();
        centerOn(tank);
        setViewTarget(tank);
    }

    private void showOverlay(int i) {
        // Starting a bubble lowers the remaining count for its tank's side, so the displayed
        // counts drop as each removal is shown.
        SpeechBubble bubble = (SpeechBubble) overlays.elementAt(i);
        bubble.init();
        centerOn(bubble);
        setViewTarget(bubble);
        this.decRemaining(tanks[bubble.index].signType);
    }

    /**
     * 设置金币.
     */
    public void setGold(int gold) {
        this.gold = gold;
        goldText = String.valueOf(this.gold).concat("G");
    }

    /**
     * 在某一方有坦克阵亡时调用.
     */
    public void decRemaining(int camp) {
        // Camp 0 lowers allyCount and any other camp lowers enemyCount. Neither goes below 0.
        if (camp == 0) {
            allyCount--;
            allyCount = Math.max(0, allyCount);
        } else {
            enemyCount--;
            enemyCount = Math.max(0, enemyCount);
        }
    }

    public int getWindAngle() {
        // For example, windDir 3 gives 135 degrees.
        return windDir * 45;
    }

    public int getWindLevel() {
        return windLevel;
    }

    public int fireType() {
        // Returns 2 in direct mode or with item 1, 1 with item 7, and 0 otherwise. applyNextMove
        // uses the same mapping for replays.
        if (directMode || this.usedItem == 1) {
            return 2;
        }
        if (this.usedItem == 7) {
            return 1;
        }
        return 0;
    }

    public int usedItemId() {
        return usedItem;
    }

    /**
     * 返回回合剩余时间.
     */
    public int remainingSeconds() {
        // While a tutorial box is open in training, the full turn time is shown. Otherwise the
        // time counts down in whole seconds from turnStart. For example, 7.5 seconds into a 20
        // second turn gives 13. It stays frozen when timing is off and never goes below 0.
        if (trainingMode && tutorialBox != null) {
            return GameConfig.turnSeconds;
        }
        if (timing) {
            secondsLeft = GameConfig.turnSeconds - (int) (System.currentTimeMillis() - turnStart) / 1000;
        }
        secondsLeft = Math.max(0, secondsLeft);
        return secondsLeft;
    }

    /**
     * 启动回合计时
     */
    private void startTurnTimer() {
        // Restarts the countdown from the full turn length. It is called at the own turn's start
        // and when a tutorial box closes.
        this.turnStart = System.currentTimeMillis();
        this.secondsLeft = GameConfig.turnSeconds;
        this.timing = true;
    }

    /**
     * 停止回合计时
     */
    public void stopTurnTimer() {
        this.timing = false;
    }

    public void onEnter() {
        // Saves the chat draft so the next openChatForm shows it again.
        chatInput = chatField.getString();
    }

    /**
     * 打开聊天输入界面.
     */
    private void openChatForm() {
        Form form = new Form("\u804a\u5929");
        // Input is limited to 70 characters and starts with the saved draft.
        chatField = new TextField("\u8bf7\u8f93\u5165\u8bf4\u8bdd\u5185\u5bb9(70\u5b57\u4ee5\u5185)\uff1a",
                chatInput, 70, TextField.ANY);
        okCommand = new Command("\u786e\u5b9a", Command.SCREEN, GameConfig.soundVolume);
        backCommand = new Command("\u8fd4\u56de", Command.SCREEN, GameConfig.languageId);
        form.append(chatField);
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        FormNavigator.getInstance().show(form, id);
    }

    public void onKey(int keyCode) {
        // Key presses are ignored while a result, tutorial or exit dialog is showing. Those are
        // handled on key release instead.
        if (this.state == 7) { //比赛结束,已经弹出了结果框.
            return;
        }
        if (this.isMessageShowing()) {
            return;
        }
        if (exitDialogShown) { //退出对话框状态.
            return;
        }
        if (canvas.getKeys()[10]) { //聊天.
            canvas.beginFrame();
            // Chat cannot open while revivals play, during a replay or after the battle. During
            // the player's own timed turn a ChatTimer closes the form when time runs out.
            if (state != 1 && state != 5 && state != 7) {
                this.openChatForm();
                if (this.state == 2 && this.timing) {
                    chatTimer = new ChatTimer(remainingSeconds());
                    chatTimer.start();
                }
            }
            return;
        }

        // Recentres on the own tank unless a shot is being replayed.
        if (state != 5
                && playerTank.active
                && canvas.getKeys()[8]) { // 聚焦本方.
            this.setViewTarget(playerTank);
            this.scrollTo(playerTank.getCenterX() - playerTank.battle.viewX(),
                    playerTank.getCenterY() - playerTank.battle.viewY());
            canvas.beginFrame();
            return;
        }

        if (!playerTank.active && choosingDrop
                && (canvas.getKeys()[4] || canvas.getKeys()[15])) {
            canvas.beginFrame();
            this.sendDropX();
            return;
        }

        switch (this.state) {
            case 0:
            case 1:
            case 3:
            case 6:
                // Outside the player's own turn, the left and right keys only turn the tank to
                // face that way, and the tank does not walk.
                if (playerTank.active) {
                    if (canvas.getKeys()[2]) {
                        if (playerTank.getAnimator().getFrame() <= 2) {
                            canvas.beginFrame();
                            playerTank.updateFacing();
                        }
                        break;
                    }
                    if (canvas.getKeys()[3] && playerTank.getAnimator().getFrame() > 2) {
                        canvas.beginFrame();
                        playerTank.updateFacing();
                    }
                }
                break;
            case 2:
                if (playerTank.active) {
                    // On the own turn the left and right keys move the item selection while
                    // choosing. Otherwise they turn the tank if it faces the other way, or walk
                    // it.
                    if (canvas.getKeys()[2]) {
                        if (selectingItem) {
                            canvas.beginFrame();
                            this.moveItemSelection(false);
                        } else if (playerTank.getAnimator().getFrame() <= 2) {
                            canvas.beginFrame();
                            playerTank.updateFacing();
                        } else {
                            playerTank.jump(5);
                        }
                    } else if (canvas.getKeys()[3]) {
                        if (selectingItem) {
                            canvas.beginFrame();
                            moveItemSelection(true);
                        } else if (playerTank.getAnimator().getFrame() > 2) {
                            canvas.beginFrame();
                            playerTank.updateFacing();
                        } else {
                            playerTank.jump(2);
                        }
                    }
                    if (autoScrolling) {
                        return;
                    }
                    // The star key opens item selection on the last selected slot or the first
                    // unused one, or closes it if already open. Nothing happens once an item or
                    // shot was used this turn or while the tank is moving.
                    if (canvas.getKeys()[9]) { //按下*号键使用和切换道具
                        canvas.beginFrame();
                        //直击模式和锁定模式道具被锁定.
                        if (!this.directMode && !this.lockedMode) {
                            if (playerTank.hasShot) {
                                return;
                            }
                            if (playerTank.getAnimator().getTarget() != null) {
                                return;
                            }
                            if (selectingItem) {
                                selectingItem = false;
                                break;
                            }
                            if (selectedItem >= 0 && itemIcons[selectedItem] != null) {
                                selectingItem = true;
                                return;
                            }
                            for (int i = 0; i < itemIcons.length; i++) {
                                if (itemIcons[i] != null) {
                                    selectedItem = i;
                                    this.selectingItem = true;
                                    return;
                                }
                            }
                            return;
                        }
                        return;
                    }
                    // The fire key uses the chosen item while selecting. Otherwise the first press
                    // starts charging and the second fires at the current power, stopping the turn
                    // timer.
                    if (!canvas.getKeys()[4] && !canvas.getKeys()[15]) {
                        break;
                    }
                    canvas.beginFrame();
                    if (playerTank.getAnimator().getTarget() != null) {
                        return;
                    }
                    if (selectingItem) {
                        this.useSelectedItem();
                        break;
                    }
                    if (!playerTank.acted) {
                        if (playerTank.chargeDirection == 0) {
                            this.fireButtonFrame = 1;
                            playerTank.startCharge();
                            break;
                        }
                        this.fireButtonFrame = 0;
                        this.stopTurnTimer();
                        playerTank.fire(this.fireType());
                        // With GameConfig.ready set, the aim and path are reported as soon as the
                        // shot is fired, before its result is known.
                        if (GameConfig.ready) {
                            this.finishAim();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    public void onKeyRelease(int keyCode) {
        // In a tutorial box, keys 5, 4 and 15 page forward and close it after the last page, and
        // key 6 closes it at once. Closing restarts the turn timer, which was shown full while the
        // box was open.
        if (this.isMessageShowing()) {
            if (!canvas.getKeys()[5]
                    && !canvas.getKeys()[4]
                    && !canvas.getKeys()[15]) {
                if (canvas.getKeys()[6]) {
                    canvas.beginFrame();
                    this.startTurnTimer();
                    tutorialBox = null;
                }
            } else {
                canvas.beginFrame();
                if (tutorialBox.getPageIndex() < tutorialBox.getPageCount() - 1) {
                    tutorialBox.nextPage();
                } else {
                    this.startTurnTimer();
                    tutorialBox = null;
                }
            }
            return;
        }

        // On the result box, the same keys page through it and leave the battle after the last
        // page. Key 6 leaves at once.
        if (this.state == 7) {
            boolean close = false;
            if (!canvas.getKeys()[5]
                    && !canvas.getKeys()[4]
                    && !canvas.getKeys()[15]) {
                if (canvas.getKeys()[6]) {
                    close = true;
                }
            } else {
                canvas.beginFrame();
                if (resultBox.getPageIndex() < resultBox.getPageCount() - 1) {
                    resultBox.nextPage();
                } else {
                    close = true;
                }
            }
            if (close) {
                this.exitBattle(false);
            }
        } else {
            // Key 6 toggles the exit dialog, building it when opened and releasing it when closed.
            if (canvas.getKeys()[6]) { //切换退出对话框.
                exitDialogShown = !exitDialogShown;
                if (exitDialogShown) {
                    this.openExitDialog();
                } else {
                    this.closeExitDialog();
                }
                return;
            }

            if (exitDialogShown) {
                // Keys 1 and 18 move the choice down to confirm, and keys 0 and 12 move it up to
                // cancel, each clamped to the two buttons.
                if (canvas.getKeys()[1] || canvas.getKeys()[18]) {
                    exitChoice++;
                    exitChoice = Math.min(exitChoice, 1);
                    this.updateDialogCursor();
                } else if (canvas.getKeys()[0] || canvas.getKeys()[12]) {
                    exitChoice--;
                    exitChoice = Math.max(exitChoice, 0);
                    this.updateDialogCursor();
                } else if (canvas.getKeys()[4]
                        || canvas.getKeys()[15]
                        || canvas.getKeys()[5]) {
                    if (exitChoice == 0) { //取消.
                        this.closeExitDialog();
                    } else {
                        this.exitBattle(true);
                    }
                }
            }
        }
    }

    public void onPointerPress(final int x, final int y) {
        // Presses only change the button look and the dialog choice. All actions happen on
        // release, so dragging off a button cancels it.
        if (this.state == 7) {
            return;
        }
        if (this.isMessageShowing()) {
            return;
        }
        if (hitTestSized(exitButtonRect, x, y)) { //退出按钮.
            exitButtonPress[0] = 2;
            exitButtonPress[1] = 2;
            return;
        }
        if (exitDialogShown) {
            if (hitTest(exitButtons.x, exitButtons.y, exitButtons.width, exitButtons.height, x, y)) {
                // The border between the two text rows is half a gap above the second row.
                if (y <= exitTextPos[1][1] - (exitGap >> 1)) { //判断坐标是在第一个区域上还是第二个区域.
                    this.exitChoice = 0;
                } else {
                    this.exitChoice = 1;
                }
                this.updateDialogCursor();
            }
            return;
        }
        if (this.state == 2 && playerTank.active) {
            if (playerTank.getAnimator().getTarget() != null) {
                return;
            }
            if (this.autoScrolling) {
                return;
            }
            if (playerTank.acted) {
                return;
            }
            if (hitTestSized(fireButtonRect, x, y)) { //开火按钮.
                this.fireButtonPress[0] = 2;
                this.fireButtonPress[1] = 2;
                return;
            }
        }
    }

    public void onPointerRelease(int x, int y) {
        if (this.state == 7) {
            boolean close = false;
            // On the result box, a tap inside pages forward and closes after the last page, and a
            // tap anywhere else leaves the battle.
            if (hitTest(resultBox.x, resultBox.y,
                    resultBox.width, resultBox.height, x, y)) {
                canvas.beginFrame();
                if (resultBox.getPageIndex() < resultBox.getPageCount() - 1) {
                    resultBox.nextPage();
                } else {
                    close = true;
                }
            } else {
                close = true;
            }
            if (close) {
                this.exitBattle(false);
            }
            return;
        }
        if (this.isMessageShowing()) {
            boolean close = false;
            // On a tutorial box, a tap inside pages forward and a tap outside closes it,
            // restarting the turn timer.
            if (hitTest(tutorialBox.x, tutorialBox.y,
                    tutorialBox.width, tutorialBox.height, x, y)) {
                canvas.beginFrame();
                if (tutorialBox.getPageIndex() < tutorialBox.getPageCount() - 1) {
                    tutorialBox.nextPage();
                } else {
                    close = true;
                }
            } else {
                close = true;
            }
            if (close) {
                canvas.beginFrame();
                this.startTurnTimer();
                tutorialBox = null;
            }
            return;
        }
        if (hitTestSized(exitButtonRect, x, y)) {
            exitDialogShown = !exitDialogShown;
            if (exitDialogShown) {
                this.openExitDialog();
            } else {
                this.closeExitDialog();
            }
            exitButtonPress[0] = 0;
            exitButtonPress[1] = 0;
            return;
        }
        if (exitDialogShown) {
            // The upper half of the button panel cancels and the lower half confirms leaving. A
            // tap on the message box does nothing, and any other tap closes the dialog.
            if (hitTest(exitButtons.x, exitButtons.y, exitButtons.width, exitButtons.height, x, y)) {
                if (y <= exitTextPos[1][1] - (exitGap >> 1)) {
                    this.closeExitDialog();
                } else {
                    this.exitChoice = 1;
                    this.updateDialogCursor();
                    this.exitBattle(true);
                }
            } else {
                if (hitTest(exitBox.x, exitBox.y,
                        exitBox.width, exitBox.height, x, y)) {
                    return;
                }
                this.closeExitDialog();
            }
            return;
        }
        // Mirrors the fire key: the first release starts charging and the second fires. The press
        // look is cleared even when firing is refused.
        if (hitTestSized(fireButtonRect, x, y)) { //开火按钮.
            fireButtonPress[0] = 0;
            fireButtonPress[1] = 0;
            canvas.beginFrame();
            if (this.state == 2 && playerTank.active) {
                if (playerTank.getAnimator().getTarget() != null) {
                    return;
                }
                if (this.autoScrolling) {
                    return;
                }
                if (playerTank.acted) {
                    return;
                }
                if (playerTank.chargeDirection == 0) {
                    this.fireButtonFrame = 1;
                    playerTank.startCharge();
                } else {
                    this.fireButtonFrame = 0;
                    this.stopTurnTimer();
                    playerTank.fire(this.fireType());
                    if (GameConfig.ready) {
                        this.finishAim();
                    }
                }
            }
            return;
        }
        if (inPanel(x, y)) {
            if (hitTestSized(chatButton, x, y)) { //聊天.
                if (this.state != 1
                        && this.state != 5
                        && this.state != 7) {
                    this.openChatForm();
                    if (this.state == 2 && this.timing) {
                        this.chatTimer = new ChatTimer(this.remainingSeconds());
                        this.chatTimer.start();
                    }
                }
                return;
            }

            // ================点击道具图标=============================================
            if (this.state == 2
                    && playerTank.active
                    && !directMode
                    && !lockedMode
                    && !playerTank.hasShot
                    && playerTank.getAnimator().getTarget() == null) {
                int i = itemAt(x, y); //点击的道具图标下标.
                if (i >= 0) {
                    selectedItem = i;
                    useSelectedItem();
                    return;
                }
            }

            //聚焦本方.
            if (state != 5
                    && playerTank.active
                    && hitTestSized(focusButton, x, y)) {
                this.setViewTarget(playerTank);
                this.scrollTo(playerTank.getCenterX() - playerTank.battle.viewX(),
                        playerTank.getCenterY() - playerTank.battle.viewY());
                canvas.beginFrame();
                return;
            }
        } else {
            //点在滚屏箭头上时不处理.
            for (int i = 0; i < 4; i++) {
                if (hitTest(arrowPos[i][0] - arrowTouchPad,
                        arrowPos[i][1] - arrowTouchPad,
                        arrowWidth + arrowTouchPad * 2, arrowHeight + arrowTouchPad * 2,
                        canvas.getPointer().x,
                        canvas.getPointer().y)) {
                    return;
                }
            }
            // While the own tank is dead and a drop point is being chosen, a tap picks the drop x
            // and sends it.
            if (!playerTank.active && choosingDrop) {
                this.pointerX = x;
                this.sendDropX();
                return;
            }
            if ((this.state == 2 || this.state == 0
                    || this.state == 1 || this.state == 3
                    || this.state == 6)
                    && playerTank.active) {
                // Tapping left or right of the own tank turns it to face that side, in every state
                // that allows it.
                if (x < playerTank.getCenterX() - viewX()) {
                    if (playerTank.getAnimator().getFrame() <= 2) {
                        canvas.beginFrame();
                        playerTank.updateFacing();
                    }
                } else if (x > playerTank.getCenterX() - viewX() && playerTank.getAnimator().getFrame() > 2) {
                    canvas.beginFrame();
                    playerTank.updateFacing();
                }
            }
        }
    }

    public void onPointerDrag(int x, int y) {
        if (this.state == 7) {
            return;
        }
        if (this.isMessageShowing()) {
            return;
        }
        // Keeps the pressed look only while the pointer stays over the button, so releasing
        // elsewhere shows the button raised again.
        if (hitTestSized(exitButtonRect, x, y)) {
            exitButtonPress[0] = 2;
            exitButtonPress[1] = 2;
        } else {
            exitButtonPress[0] = 0;
            exitButtonPress[1] = 0;
        }

        if (exitDialogShown) {
            return;
        }

        if (hitTestSized(fireButtonRect, x, y)) {
            if (this.state == 2 && playerTank.active) {
                if (playerTank.getAnimator().getTarget() != null) {
                    return;
                }
                if (this.autoScrolling) {
                    return;
                }
                if (playerTank.acted) {
                    return;
                }
                fireButtonPress[0] = 2;
                fireButtonPress[1] = 2;
            }
        } else {
            fireButtonPress[0] = 0;
            fireButtonPress[1] = 0;
        }
    }

    /**
     * 退出战斗.
     *
     * @param quitting
     *  false 从战斗结束的结果界面退出.
     *  true 战斗中主动退出.
     */
    private void exitBattle(boolean quitting) {
        if (exiting) {
            return;
        }
        exiting = true;

        // A server reward box is left with its own message and nothing else. The exiting flag
        // stays set, so later calls do nothing.
        if (resultBox != null
                && resultBox.eventBase == 20) {
            this.getSocket().send(PacketFactory.encodeLeaveResult());
            return;
        }
        // Offline training goes straight to a menu or account screen, depending on whether an
        // account name is set and whether a pause was requested.
        if (trainingMode) {
            if (onlineTraining) {
                this.getSocket().send(PacketFactory.encodeLeaveBattle());
            } else if (GameConfig.account.trim().length() != 0) {
                canvas.requestScene(new MenuScreen());
            } else if (GameConfig.pauseRequested) {
                canvas.requestScene(new AccountScreen(1, false));
            } else {
                canvas.requestScene(new AccountScreen());
            }
        } else if (quitting) {
            // Quitting mid-battle and leaving from the results send different packets. Both clear
            // the pending event list.
            this.getSocket().send(PacketFactory.encodeQuitBattle());
            GameConfig.pendingEvents.removeAllElements();
        } else {
            GameConfig.pendingEvents.removeAllElements();
            this.getSocket().send(PacketFactory.encodeLeaveBattle());
        }
    }

    /**
     * 发送瞄准数据.
     */
    private void finishAim() {
        // Short report of the aim and path only, without damage or landing data. It is sent right
        // after firing when GameConfig.ready is set.
        int[][] s = this.collectCurrentRecords();
        this.sendBytes(PacketFactory.encodeUpdateSmall(
                round, s[0], s[1], s[2],
                playerTank.lastAim, playerTank.chargeLevel, this.usedItemId(),
                lastRecordIndex, this.remainingSeconds()));
    }

    public int viewX() {
        // The view's world x is the clamped base plus the drag from scroll arrows or keys.
        return cameraBaseX + dragOffsetX;
    }

    public int viewY() {
        return cameraBaseY + dragOffsetY;
    }

    /**
     * 清除拖动的偏移.
     */
    public void resetCameraOffset() {
        // Drops the manual scroll, so the view snaps back to the base camera position the follow
        // logic controls.
        dragOffsetX = 0;
        dragOffsetY = 0;
    }

    //结束本方回合,不开炮直接发送回合结果.
    private void sendAction() {
        // Ends the player's turn without firing. The last movement record gets the current facing,
        // 255 goes in the charge field, and the damage arrays are null.
        this.stopTurnTimer();
        if (!trainingMode) {
            if (playerTank.pathLog.size() > 0) {
                ((int[]) playerTank.pathLog.elementAt(playerTank.pathLog.size() - 1))[2]
                        = playerTank.getAnimator().getFrame();
            }
            int[][] s = this.collectCurrentRecords();
            int[][] sxy = this.collectTankPositions();
            int[] slist = null;
            int[] langs = null;
            int[] targets = this.collectTargetIds();
            this.sendBytes(PacketFactory.encodeUpdateFull(
                    round, s[0], s[1], s[2],
                    playerTank.lastAim, 255,
                    this.usedItemId(),
                    lastRecordIndex, this.remainingSeconds(),
                    slist, langs,
                    sxy[0], sxy[1],
                    targets));
        }
        selectingItem = false;
        playerTank.chargeDirection = 0;
        this.setState((byte) 6);
    }

    //本方回合超时后结束回合.
    private void checkTimeout() {
        // Only the player's own timed turn can time out, and it then ends as if no shot were
        // fired.
        if (this.state != 2) {
            return;
        }
        if (this.timing && this.remainingSeconds() <= 0) {
            this.sendAction();
        }
    }

    /**
     * 阵亡后发送选定的横坐标.
     */
    private void sendDropX() {
        if (this.state == 7) {
            return;
        }
        if (playerTank.active) {
            return;
        }
        // The chosen screen x is converted to world x before sending. choosingDrop is cleared so it
        // is sent once.
        this.sendBytes(PacketFactory.encodeDropX(viewX() + pointerX));
        this.choosingDrop = false;
    }

    /**
     * Draws the text at four one-pixel offsets in the outline colour, then once in the main colour
     * on top. Everything is right-anchored at x.
     */
    public void drawOutlinedText(Graphics graphics, String s, int x, int y, int outlineColor, int color) {
        graphics.setColor(outlineColor);
        graphics.drawString(s, x - 1, y, Graphics.TOP | Graphics.RIGHT);
        graphics.drawString(s, x + 1, y, Graphics.TOP | Graphics.RIGHT);
        graphics.drawString(s, x, y - 1, Graphics.TOP | Graphics.RIGHT);
        graphics.drawString(s, x, y + 1, Graphics.TOP | Graphics.RIGHT);
        graphics.setColor(color);
        graphics.drawString(s, x, y, Graphics.TOP | Graphics.RIGHT);
    }

    private void queueMessage(String text, int color) {
        // The colour is stored as a string and parsed back in showNextMessage.
        String[] cols = new String[]{text, String.valueOf(color)};
        synchronized (messageQueue) {
            if (messageQueue.size() >= 100) {
                messageQueue.removeElementAt(0);
            }
            messageQueue.addElement(cols);
        }
        this.showNextMessage();
    }

    public void showNextMessage() {
        // Starts the next message only when none is scrolling, so calling it while one is on
        // screen just leaves it queued.
        if (currentMessage == null) {
            String[] cols = this.pollMessage();
            if (cols != null) {
                currentMessage = cols[0];
                messageColor = Integer.parseInt(cols[1]);
                messageX = GameConfig.screenWidth + Font.getDefaultFont().stringWidth(this.currentMessage);
            } else {
                currentMessage = null;
                messageColor = -1;
            }
        }
    }

    private String[] pollMessage() {
        synchronized (messageQueue) {
            if (messageQueue.size() > 0) {
                String[] cols = (String[]) messageQueue.elementAt(0);
                messageQueue.removeElementAt(0);
                return cols;
            }
            return null;
        }
    }

    private int messageCount() {
        return messageQueue.size();
    }

    private int messageSpeed() {
        // Scrolls faster as messages pile up. For example, min 2, max 6 and divisor 5 with 12
        // waiting gives 2 + 12 / 5 = 4 pixels per frame.
        int pixles = this.minSpeed + this.messageCount() / this.speedDivisor;
        if (pixles < this.minSpeed) {
            return this.minSpeed;
        }
        if (pixles > this.maxSpeed) {
            return this.maxSpeed;
        }
        return pixles;
    }

    /**
     * 是否有教程提示框正在显示,提示框弹出时,其他的屏幕响应都要被暂停.
     */
    private boolean isMessageShowing() {
        // Only training mode on the player's turn shows tutorial tips, and only while a tip exists
        // for the current round.
        if (trainingMode
                && this.state == 2
                && tutorialBox != null
                && round < tips.length) {
            return true;
        }
        return false;
    }

    public void commandAction(Command command, Displayable displayable) {
        try {
            // OK with non-empty text sends it, and training shows it locally since there is no
            // server to echo it. The draft is cleared after OK and kept after Back. Any ChatTimer
            // is cancelled either way.
            if (command == okCommand) {
                String s = chatField.getString().trim();
                if (!s.equals("")) {
                    this.sendBytes(PacketFactory.encodeBattleChat(s));
                    if (trainingMode) { //训练模式本地显示.
                        this.queueMessage(playerTank.nameTag.title + ":" + s,
                                GraphicsUtil.rgb(255, 255, 255));
                    }
                }
                chatInput = ""; //清空用户输入.
            } else {
                chatInput = chatField.getString();
            }
            if (this.chatTimer != null) {
                this.chatTimer.cancel();
                this.chatTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //确定时输入为空则留在输入界面.
            if (command != okCommand
                    || !chatField.getString().trim().equals("")) {
                FormNavigator.getInstance().back(false);
            }
        }
    }

    private boolean canAct() {
        // Random idle actions run only in states 0, 2, 3 and 6, not while revivals play, replays
        // run or the battle is over.
        if (state != 0
                && state != 2
                && state != 3
                && state != 6) {
            return false;
        }
        return true;
    }

    /**
     * 结束当前空闲坦克的动作.
     */
    private void finishAction() {
        if (idleTank < 0) {
            return;
        }
        // The action resets to 1 only once the tank has no movement target, so an idle action
        // never cuts into real movement.
        if (tanks[idleTank].getAnimator().getTarget() == null) {
            tanks[idleTank].getAnimator().setAction(1);
            idleTank = -1;
        }
    }

    /**
     * 每隔一段时间随机让一辆空闲的坦克做动作.
     */
    private void playRandomIdle() {
        if (this.canAct()) {
            // Every 5 seconds a random on-screen active tank starts action 2. After 1 second it is
            // returned to action 1.
            if (System.currentTimeMillis() - idleTime >= 5000L) {
                this.finishAction();
                Vector vector = new Vector();
                for (int i = 0; i < tanks.length; i++) {
                    if (tanks[i].isOnScreen()) {
                        vector.addElement(new Integer(i));
                    }
                }
                if (vector.size() > 0) {
                    idleTank = Math.abs(random.nextInt()) % vector.size();
                    idleTank = ((Integer) vector.elementAt(idleTank)).intValue();
                    if (this.tanks[idleTank].active) {
                        tanks[idleTank].getAnimator().setAction(2);
                    } else {
                        idleTank = -1;
                    }
                } else {
                    idleTank = -1;
                }
                idleTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - idleTime >= 1000L) {
                this.finishAction();
            }
        }
    }

    private void markBlinkStart() {
        angleFlagTime = System.currentTimeMillis();
        angleFlagShown = true;
    }

    private void updateBlink() {
        // The angle flag stays for 2 seconds after the last angle change.
        if (angleFlagShown && System.currentTimeMillis() - angleFlagTime > 2000L) {
            angleFlagShown = false;
        }
    }

    public void process(boolean[] record, Graphics graphics) {
        // One frame: apply at most one packet, run training timing, then timeouts and idle
        // actions, pointer and key scrolling, input, sprite updates and the camera follow, in that
        // order.
        processResults(); //处理服务器返回的协议.
        if (trainingMode) {
            // Counts down from resultDelayFrames after each training turn. The frame stops early
            // until it goes negative, and at 0 showResult runs.
            if (resultDelay >= 0) {
                if (resultDelay == 0) {
                    showResult();
                }
                resultDelay--;
                return;
            }
            if (this.isMessageShowing()) {
                return;
            }
        }

        if (winTick > 0L && frameCount - winTick > 300L && this.state != 7) {
            showWinnerDialog();
        }

        //超时检测.
        checkTimeout();

        //随机空闲动作.
        playRandomIdle();

        //关闭角度调整标记.
        updateBlink();

        // Cleared once a scroll arrow takes the pointer, so the same hold does not also walk the
        // tank.
        boolean pointerHeld = canvas.getPointer() != null;
        arrowPressed = -1;
        if (this.state != 7
                && !this.isMessageShowing()
                && !exitDialogShown
                && canvas.getPointer() != null) {
            for (int i = 0; i < 4; i++) {
                if (pointerHeld && this.hitTest(
                        arrowPos[i][0] - arrowTouchPad,
                        arrowPos[i][1] - arrowTouchPad,
                        arrowWidth + arrowTouchPad * 2, arrowHeight + arrowTouchPad * 2,
                        canvas.getPointer().x,
                        canvas.getPointer().y)) {
                    arrowPressed = i;
                    switch (i) {
                        case 0:
                            dragOffsetY -= moveStep;
                            break;
                        case 1:
                            dragOffsetY += moveStep;
                            break;
                        case 2:
                            dragOffsetX -= moveStep;
                            break;
                        case 3:
                            dragOffsetX += moveStep;
                            break;
                        default:
                            break;
                    }
                    this.clampOffset();
                    pointerHeld = false;
                }
            }
        }

        boolean move = true;
        if (this.autoScrolling) {
            this.stepScroll();
            move = false;
        }
        if (this.choosingDrop && !this.exitDialogShown) {
            // While choosing a drop point, left and right move the marker 5 pixels per frame, kept
            // between 1 and screen width minus 1.
            if (record[2]) {
                this.pointerX -= moveStep >> 1;
            } else if (record[3]) {
                this.pointerX += moveStep >> 1;
            }
            this.pointerX = Math.max(1, this.pointerX);
            this.pointerX = Math.min(GameConfig.screenWidth - 1, this.pointerX);
        }
        if (move && !this.exitDialogShown) {
            switch (state) {
                case 0:
                case 3:
                case 6:
                    if (playerTank.active) {
                        tuneState = 0;
                        // Up wins over down: record[0] or the up button raises the angle, and only
                        // otherwise does record[1] or the down button lower it.
                        if (!record[0] && (canvas.getPointer() == null
                                || !this.hitTestSized(angleUpButton, canvas.getPointer().x, canvas.getPointer().y))) {
                            if (record[1] || canvas.getPointer() != null
                                    && this.hitTestSized(angleDownButton, canvas.getPointer().x, canvas.getPointer().y)) {
                                tuneState = 2;
                                this.playerTank.adjustAngle(false);
                                this.markBlinkStart();
                            }
                        } else {
                            tuneState = 1;
                            this.playerTank.adjustAngle(true);
                            this.markBlinkStart();
                        }
                    }
                    this.scrollByKeys(record);
                    break;
                case 2:
                    if (playerTank.active) {
                        // A pointer held above the panel walks the tank toward the side of the
                        // screen it is on.
                        if (pointerHeld && this.canPointerWalk()) {
                            if (canvas.getPointer().x < playerTank.getCenterX() - viewX()) {
                                playerTank.jump(5);
                            } else {
                                playerTank.jump(2);
                            }
                        } else {
                            tuneState = 0;
                            if (record[2]) {
                                playerTank.jump(5);
                            } else if (record[3]) {
                                playerTank.jump(2);
                            } else if (!record[0] && (canvas.getPointer() == null
                                    || !this.hitTestSized(angleUpButton, canvas.getPointer().x, canvas.getPointer().y))) {
                                if (record[1] || canvas.getPointer() != null
                                        && this.hitTestSized(angleDownButton, canvas.getPointer().x, canvas.getPointer().y)) {
                                    tuneState = 2;
                                    this.playerTank.adjustAngle(false);
                                    this.markBlinkStart();
                                }
                            } else {
                                tuneState = 1;
                                this.playerTank.adjustAngle(true);
                                this.markBlinkStart();
                            }
                        }
                    }
                    this.scrollByKeys(record);
                    break;
                default:
                    break;
            }
        }
        this.stepSprites();
        // The follow box is ignored during a pan, so the pan is not fought by the follow logic.
        if (!this.autoScrolling) {
            this.followTarget();
        }
    }

    //用方向键移动画面.
    private void scrollByKeys(boolean[] record) {
        // Manual scrolling is blocked while revivals play, during a replay and while any missile
        // flies, so those views stay on the action.
        if (this.state == 1) {
            return;
        }
        if (this.state == 5) {
            return;
        }
        if (this.effects.size() > 0) {
            return;
        }
        if (!record[11]
                && !record[12]
                && !record[13]
                && !record[14]
                && !record[15]
                && !record[16]
                && !record[17]
                && !record[18]
                && !record[19]) {
            return;
        }
        // The first held direction wins: up, down, left, right, then the four diagonals, each
        // moving moveStep on the needed axes.
        if (record[12]) {
            dragOffsetY -= moveStep;
        } else if (record[18]) {
            dragOffsetY += moveStep;
        } else if (record[14]) {
            dragOffsetX -= moveStep;
        } else if (record[16]) {
            dragOffsetX += moveStep;
        } else if (record[11]) {
            dragOffsetX -= moveStep;
            dragOffsetY -= moveStep;
        } else if (record[13]) {
            dragOffsetX += moveStep;
            dragOffsetY -= moveStep;
        } else if (record[17]) {
            dragOffsetX -= moveStep;
            dragOffsetY += moveStep;
        } else if (record[19]) {
            dragOffsetX += moveStep;
            dragOffsetY += moveStep;
        }
        this.clampOffset();
    }

    /**
     * For example, with cameraBaseX 100, a map 800 wide and a screen 240 wide, the drag is kept
     * between -100 and 460.
     */
    private void clampOffset() {
        //画面左侧边界.
        dragOffsetX = Math.max(-cameraBaseX, dragOffsetX);
        //画面上方边界.
        dragOffsetY = Math.max(-cameraBaseY, dragOffsetY);
        //画面右方边界.
        dragOffsetX = Math.min(battleMap.layoutWidth - GameConfig.screenWidth - cameraBaseX, dragOffsetX);
        //画面下方边界.
        dragOffsetY = Math.min(battleMap.layoutHeight - GameConfig.screenHeight - cameraBaseY, dragOffsetY);
    }

    /**
     * 设置镜头跟随.
     */
    public void setViewTarget(Sprite target) {
        this.viewTarget = target;
    }

    private void followTarget() {
        if (viewTarget != null) {
            int x = viewTarget.getCenterX();
            int y = viewTarget.getCenterY();
            // Moves the camera just enough to bring the target back to the follow box edge. For
            // example, panelX 70, width 100, base 0 and target x 200 move the camera 30 pixels
            // right.
            if (x < panelX + cameraBaseX) {
                this.translate(x - panelX - cameraBaseX, 0);
            } else if (x > panelX + panelWidth + cameraBaseX) {
                this.translate(x - panelX - panelWidth - cameraBaseX, 0);
            }
            if (y < panelY + cameraBaseY) {
                this.translate(0, y - panelY - cameraBaseY);
            } else if (y > panelY + panelHeight + cameraBaseY) {
                this.translate(0, y - panelY - panelHeight - cameraBaseY);
            }
        }
    }

    public void translate(int x, int y) {
        cameraBaseX += x;
        cameraBaseY += y;
        // The base camera is clamped to the map on its own, before any drag offset is added.
        cameraBaseX = Math.max(0, cameraBaseX);
        cameraBaseY = Math.max(0, cameraBaseY);
        cameraBaseX = Math.min(battleMap.layoutWidth - GameConfig.screenWidth, cameraBaseX);
        cameraBaseY = Math.min(battleMap.layoutHeight - GameConfig.screenHeight, cameraBaseY);
    }

    private void stepSprites() {
        loopIndex = 0;
        while (loopIndex < tanks.length) {
            if (tanks[loopIndex].active) {
                tanks[loopIndex].update();
            }
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < effects.size()) {
            ((Missile) effects.elementAt(loopIndex)).step();
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < overlays.size()) {
            ((SpeechBubble) overlays.elementAt(loopIndex)).update();
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < topOverlays.size()) {
            ((SpeechBubble) topOverlays.elementAt(loopIndex)).update();
            loopIndex++;
        }
        // During a replay with fireStep 3, it waits each frame until every tank settles. It then
        // kills the listed tanks, ends the turn and reports the replay done.
        if (state == 5 && fireStep == 3) {
            boolean done = true;
            loopIndex = 0;
            while (loopIndex < tanks.length) {
                int[] pos = tanks[loopIndex].findLanding();
                if (pos[0] == tanks[loopIndex].x
                        && pos[1] == tanks[loopIndex].y) {
                    loopIndex++;
                    continue;
                }
                if (lastYIndex < lastYDeltas.length) {
                    lastYDeltas[lastYIndex++] = pos[1] - tanks[loopIndex].y;
                    if (lastYIndex == this.lastYDeltas.length) {
                        lastYIndex = 0;
                    }
                }
                done = false;
                break;
            }
            if (!done && lastYDeltas[0] == lastYDeltas[1] && lastYDeltas[1] == lastYDeltas[2]) {
                done = true;
            }
            if (done) {
                if (fallKilled != null) {
                    loopIndex = 0;
                    while (loopIndex < fallKilled.length) {
                        int index = fallKilled[loopIndex];
                        if (index >= 0 && index < tanks.length && tanks[index].active) {
                            tanks[index].health = 0;
                            tanks[index].isFinished();
                        }
                        loopIndex++;
                    }
                }
                this.setState((byte) 6);
                fireStep = 4;
                this.sendBytes(PacketFactory.encodeReplayDone(round));
            }
            return;
        }
    }

    public void reset() {
        // Drops every reference and empties the shared lists and cached images. The screen cannot
        // be used again after this.
        canvas.setGameActionMode(true);
        battleMap = null;
        playerTank = null;
        tanks = null;
        viewTarget = null;
        effects.removeAllElements();
        effects = null;
        hitRecords.removeAllElements();
        hitRecords = null;
        overlays.removeAllElements();
        overlays = null;
        topOverlays.removeAllElements();
        topOverlays = null;
        panelImage = null;
        riseImages = null;
        shutImage = null;
        windBgImage = null;
        windImage = null;
        itemIcons = null;
        effect = null;
        risingList.removeAllElements();
        risingList = null;
        riseList.removeAllElements();
        riseList = null;
        hitTankIds.removeAllElements();
        hitTankIds = null;
        damageList.removeAllElements();
        damageList = null;
        goldFont = null;
        scoreDigits = null;
        ImageCache.clearGroup(3);
        ImageCache.clearGroup(2);
        System.gc();
        Thread.yield();
    }

    /**
     * 立即把画面移到以该点为中心的位置.
     */
    public void centerOn(int x, int y) {
        // ax is how far centring on x would show past the right edge of the map, and x is pulled
        // in by that amount. y is adjusted the same way only when x needed no adjustment.
        int ax = x + (GameConfig.screenWidth >> 1) - battleMap.layoutWidth; // x偏移差值.
        int ay = y + (GameConfig.screenHeight >> 1) - battleMap.layoutHeight; // y偏移差值.
        if (ax > 0) {
            x -= ax;
        } else if (ay > 0) {
            y -= ay;
        }
        // For example, a map 800 wide, a screen 240 wide and x 750 give ax 70. x becomes 680 and
        // the view's left edge 560, which is the rightmost position.
        this.translate(x - this.viewX() - (GameConfig.screenWidth >> 1),
                y - this.viewY() - (GameConfig.screenHeight >> 1));
        // Folds any drag into the base, clears the drag and cancels a pan, so the view jumps at
        // once.
        this.cameraBaseX = viewX();
        this.cameraBaseY = viewY();
        this.resetCameraOffset();
        this.autoScrolling = false;
    }

    /**
     * 画面以精灵为中心.
     */
    public void centerOn(Sprite target) {
        this.centerOn(target.getCenterX(), target.getCenterY());
    }

    /**
     * 先计算总偏移量和步数,每次偏移量固定,最后一步偏移到最终位置.
     */
    public void scrollTo(int x, int y) {
        // Folds the current drag into the base first, so the pan starts from what is actually on
        // screen.
        cameraBaseX = viewX();
        cameraBaseY = viewY();
        this.resetCameraOffset();
        scrollTarget[0] = x + viewX();
        scrollTarget[1] = y + viewY();
        scrollTarget[0] = Math.max(scrollTarget[0], (GameConfig.screenWidth >> 1) + 1);
        scrollTarget[1] = Math.max(scrollTarget[1], (GameConfig.screenHeight >> 1) + 1);
        scrollTarget[0] = Math.min(battleMap.layoutWidth - (GameConfig.screenWidth >> 1) - 1, scrollTarget[0]);
        scrollTarget[1] = Math.min(battleMap.layoutHeight - (GameConfig.screenHeight >> 1) - 1, scrollTarget[1]);
        scrollPos[0] = (cameraBaseX + (GameConfig.screenWidth >> 1)) * 1000;
        scrollPos[1] = (cameraBaseY + (GameConfig.screenHeight >> 1)) * 1000;
        int dirX = 0;
        int dirY = 0;
        int t = scrollTarget[0] - (cameraBaseX + (GameConfig.screenWidth >> 1));
        int l = scrollTarget[1] - (cameraBaseY + (GameConfig.screenHeight >> 1));
        // With no distance to cover, stepScroll never runs. onPanDone is therefore called here
        // directly, so a pending firing move still starts.
        if (t == 0 && l == 0) { //已经在目标所在位置.
            autoScrolling = false;
            this.onPanDone();
            return;
        }
        // Aims for steps of 5 pixels, limited to between 3 and 10 steps. For example, a 200 by 50
        // pan gives 20-pixel steps, 20 along x and 5 along y, for 10 frames. A 12 pixel pan gives
        // 4-pixel steps over 3 frames.
        int cutting = 5;
        int longest = Math.max(Math.abs(t), Math.abs(l));
        int steps = longest / cutting;
        if (steps >= 10) {
            cutting = longest / 10;
        } else if (steps <= 3) {
            cutting = longest / 3;
        }
        // Step length is at least 2 pixels and is stored in thousandths to match scrollPos.
        int divisor = Math.max(cutting, 2) * 1000;
        if (t != 0) {
            dirX = t / Math.abs(t);
        }
        if (l != 0) {
            dirY = l / Math.abs(l);
        }
        if (Math.abs(t) > Math.abs(l)) {
            stepDx = dirX * divisor;
            stepDy = Math.abs(divisor * l / t) * dirY;
            scrollSteps = computeSteps(t, stepDx);
        } else {
            stepDy = dirY * divisor;
            stepDx = Math.abs(divisor * t / l) * dirX;
            scrollSteps = computeSteps(l, stepDy);
        }
        scrollStep = 0;
        lastScrollPos = null;
        autoScrolling = true;
    }

    private int computeSteps(int range, int step) {
        // Divides range by step and rounds to the nearest whole number. For example, 25 pixels
        // with 10-pixel steps gives 2.5, which rounds up to 3.
        int scaled = range * 1000;
        if (scaled * 10 / step % 10 >= 5) {
            return scaled / step + 1;
        }
        return scaled / step;
    }

    private int[] roundPoint(int x, int y) {
        int rx;
        // Rounds half up using the hundreds digit. For example, 12500 becomes 13 and 12499 becomes
        // 12.
        if (x / 100 % 10 >= 5) {
            rx = x / 1000 + 1;
        } else {
            rx = x / 1000;
        }
        int ry;
        if (y / 100 % 10 >= 5) {
            ry = y / 1000 + 1;
        } else {
            ry = y / 1000;
        }
        return new int[]{rx, ry};
    }

    /**
     * 自动移动画面的一步.
     */
    public void stepScroll() {
        // One frame of the automatic pan. On the last frame the camera snaps to the exact target,
        // so rounding error from the steps never builds up. Only then is onPanDone called,
        // which lets a queued firing move begin after the camera arrives.
        if (this.autoScrolling) {
            if (lastScrollPos == null) {
                lastScrollPos = new int[]{cameraBaseX + (GameConfig.screenWidth >> 1),
                    cameraBaseY + (GameConfig.screenHeight >> 1)};
            }
            scrollStep++;
            scrollPos[0] += stepDx;
            scrollPos[1] += stepDy;
            int[] pos = roundPoint(scrollPos[0], scrollPos[1]);
            if (scrollStep >= scrollSteps) {
                // The final frame moves straight to scrollTarget, so the end position is exact
                // whatever the rounding on earlier frames.
                this.translate(scrollTarget[0] - (cameraBaseX + (GameConfig.screenWidth >> 1)),
                        scrollTarget[1] - (cameraBaseY + (GameConfig.screenHeight >> 1)));
                autoScrolling = false;
                lastScrollPos = null;
                this.onPanDone();
                return;
            }
            this.translate(pos[0] - (cameraBaseX + (GameConfig.screenWidth >> 1)),
                    pos[1] - (cameraBaseY + (GameConfig.screenHeight >> 1)));
            lastScrollPos = pos;
        }
    }

    //依次显示未关闭的气泡,全部关闭后进入下一回合.
    public void showNextOverlay() {
        boolean more = false;
        // Shows the first bubble that is not yet ready. When none is left, the next turn starts.
        for (int i = 0; i < overlays.size(); i++) {
            if (!((SpeechBubble) overlays.elementAt(i)).ready) {
                this.showOverlay(i);
                more = true;
                break;
            }
        }
        if (!more) {
            this.startTurn();
        }
    }

    public void onOwnTankDied() {
        this.sendAction();
    }

    public void handleEvent(BattleRole tank) {
        // While revivals and bubbles play in state 1, each finished one moves on to the next
        // revival, then the first bubble, then the turn itself.
        if (this.state == 1) {
            if (this.hasRevivals()) {
                this.reviveNext();
            } else if (this.overlays.size() > 0) {
                this.showOverlay(0);
            } else {
                this.startTurn();
            }
        }
    }

    /**
     * 按服务端下发的路径移动当前坦克,走完后开火.
     */
    public void applyNextMove() {
        if (this.pathStep < 0) {
            return;
        }
        int next = -1;
        // Each step turns the tank to the recorded facing, applies a pending item if this is its
        // step, and moves toward the next path point.
        if (this.pathDir != null) {
            tanks[activeTank].setFacing(this.pathDir[pathStep]);
            this.tanks[activeTank].resolveTurn();
            this.applyPendingItem(pathStep);
            if (pathStep < pathDir.length - 1) {
                next = pathStep + 1;
            }
        }
        if (next > 0) {
            pathStep = next;
            int dx = Math.abs(pathX[next] - pathX[next - 1]);
            int dy = Math.abs(pathY[next] - pathY[next - 1]);
            // The movement speed depends on the step size. For example, with tiles 8 high, a 3 by
            // 2 step moves at twice unitScale, a 6 pixel step at half a tile and a 10 pixel step
            // at a full tile.
            if (dx < battleMap.tileHeight && dy < battleMap.tileHeight) {
                if (dx < battleMap.tileHeight >> 1 && dy < battleMap.tileHeight >> 1) {
                    tanks[activeTank].getAnimator().setSpeed(MoveController.unitScale * 2);
                } else {
                    tanks[activeTank].getAnimator().setSpeed(MoveController.unitScale * battleMap.tileHeight >> 1);
                }
            } else {
                tanks[activeTank].getAnimator().setSpeed(MoveController.unitScale * battleMap.tileHeight);
            }
            tanks[activeTank].moveTo(pathX[next], pathY[next]);
        } else {
            pathStep = -1;
            // A tank destroyed on the way goes straight to the settle wait without shooting.
            if (tanks[activeTank].isFinished()) {
                fireStep = 3;
                return;
            }
            // A power above 100 means the recorded turn had no shot, and the replay goes straight
            // to the settle wait.
            if (firePower <= 100) {
                if (tanks[activeTank].x != pathX[pathX.length - 1]
                        || tanks[activeTank].y != pathY[pathY.length - 1]
                        || tanks[activeTank].getAnimator().getFrame() != pathDir[pathDir.length - 1]) {
                    // Snaps to the final recorded position and facing in case the walk ended
                    // short, so the shot leaves from the same spot as on the server.
                    tanks[activeTank].x = pathX[pathX.length - 1];
                    tanks[activeTank].y = pathY[pathY.length - 1];
                    tanks[activeTank].setFacing(pathDir[pathDir.length - 1]);
                }
                tanks[activeTank].directionAngle = fireAngle;
                tanks[activeTank].chargeLevel = firePower;
                // Same mapping as fireType: direct mode or item 1 fires type 2, item 7 type 1, and
                // any other item except 5 type 0. Item 5 fires nothing because the swap already
                // ended the turn.
                if (!directMode && fireItem != 1) {
                    if (fireItem == 7) {
                        tanks[activeTank].fire(1);
                    } else if (fireItem == 0 || fireItem != 5) {
                        tanks[activeTank].fire(0);
                    }
                } else {
                    tanks[activeTank].fire(2);
                }
                fireStep = 2;
            } else {
                fireStep = 3;
            }
        }
    }

    /**
     * 炸弹发生爆炸
     */
    public void handleHit(Missile missile, int range, int x, int y) {
        // The crater is cut before damage is worked out, and every tank's footing is refreshed
        // afterwards.
        paintHitArea(range, x, y);
        for (int i = 0; i < tanks.length; i++) {
            if (tanks[i].active) {
                int dx = missile.getHitX() - tanks[i].getCenterX();
                int dy = missile.getHitY() - tanks[i].getCenterY();
                int dis = dx * dx + dy * dy;
                // A tank is hit when its centre is within half the blast range in tiles, plus its
                // body radius, of the explosion point.
                int areaReach = (range * battleMap.tileWidth >> 1) + tanks[i].bodyRadius;
                int reachSquare = areaReach * areaReach;
                if (dis <= reachSquare) {
                    //离爆炸中心越远,伤害越小.
                    int groggy = Math.max(0, GraphicsUtil.sqrt(dis) - tanks[i].coreRadius);
                    // The base is attack plus missile strength minus defence, plus element power
                    // times the element factor. It is multiplied by the falloff and then by 100
                    // plus the link bonus plus damageBonus, divided by 10000, and never below 1.
                    int amend = Math.max(1,
                            (missile.owner.attack + missile.strength + missile.owner.nameTag.attack
                            - (tanks[i].defense + tanks[i].nameTag.defense)
                            + (missile.elementPower + tanks[i].elementPower)
                            * GraphicsUtil.elementFactor(missile.element, tanks[i].element))
                            * (100 - GraphicsUtil.sqrt(groggy * groggy * 10000 / reachSquare))
                            * (100 + missile.linkId + damageBonus) / 100 / 100);
                    this.applyDamage(tanks[i], missile, amend);
                }
            }
        }
        this.resetAllSprites();
    }

    public void applyDamage(BattleRole tank, Missile missile, int damage) {
        tank.startSway(missile);
        // On the player's own turn, damage is applied directly, added into one popup and one
        // damageList entry per tank for the report, and tallied as enemy or friendly damage.
        if (this.state == 2) {
            tank.health -= damage;
            tank.isFinished();
            boolean found = false;
            for (int i = 0; i < hitRecords.size(); i++) {
                DamagePopup popup = (DamagePopup) hitRecords.elementAt(i);
                if (popup.targetIndex == tank.slotId) {
                    popup.showValue(popup.lastValue + damage);
                    found = true;
                    break;
                }
            }
            //没找到标记过的,就重新添加一个.
            if (!found) {
                DamagePopup popup = new DamagePopup(tank);
                popup.showValue(damage);
                hitRecords.addElement(popup);
            }
            boolean listed = false;
            for (int i = 0; i < damageList.size(); i++) {
                int[] entry = (int[]) damageList.elementAt(i);
                if (entry[0] == tank.slotId) {
                    entry[1] += damage;
                    listed = true;
                    break;
                }
            }
            if (!listed) {
                damageList.addElement(new int[]{tank.slotId, damage});
            }
            if (tank.signType != playerTank.signType) {
                this.enemyDamageTotal += damage;
                this.enemyDamageTurn += damage;
                if (missile.linkId > 0 && critCounter == 0) {
                    critCounter = 10;
                }
                return;
            }
            allyDamage += damage;
            return;
        }
        // During a replay, damage is capped by the server's remaining fall damage for that tank,
        // so the replay never exceeds the server's totals. A target is finished once its share
        // reaches 0.
        if (this.state == 5 && fallTargets != null) {
            for (int i = 0; i < fallTargets.length; i++) {
                if (fallTargets[i] == tank.slotId) {
                    int subed = Math.min(damage, fallDamages[i]);
                    tank.health -= subed;
                    tank.health = Math.max(0, tank.health);
                    fallDamages[i] -= subed;
                    fallDamages[i] = Math.max(0, fallDamages[i]);
                    boolean found = false;
                    for (int i2 = 0; i2 < hitRecords.size(); i2++) {
                        DamagePopup popup = (DamagePopup) hitRecords.elementAt(i2);
                        if (popup.targetIndex == tank.slotId) {
                            popup.showValue(popup.lastValue + subed);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        DamagePopup popup = new DamagePopup(tank);
                        popup.showValue(subed);
                        hitRecords.addElement(popup);
                    }
                    if (fallDamages[i] == 0) {
                        fallTargets[i] = -1;
                        tank.isFinished();
                    }
                    return;
                }
            }
            return;
        }
    }

    /**
     * 在地形上炸出弹坑.
     */
    private void paintHitArea(int range, int x, int y) {
        // Clears a diamond of cells where row plus column distance is at most range / 2. The other
        // cells of the square around it are looked up in a crater table by position code and
        // current tile.
        int radius = range >> 1;
        for (int row = -radius; row <= radius; row++) {
            for (int col = -radius; col <= radius; col++) {
                int rx = x + row;
                int ry = y + col;
                if (Math.abs(row) + Math.abs(col) <= radius) {
                    this.setCell(rx, ry, 0);
                } else {
                    //弹坑边缘按位置和原图块查表替换.
                    int tile = this.lookupCell(
                            range,
                            (row + radius + 1) * 10 + col + radius + 1,
                            this.getCell(rx, ry));
                    if (tile >= 0) {
                        this.setCell(rx, ry, tile);
                    }
                }
            }
        }
    }

    private int lookupCell(int range, int pos, int tile) {
        byte[][] list;
        // Returns -1 when no row matches, and paintHitArea then leaves the cell unchanged.
        if (range == 5) {
            list = smallCraterTiles;
        } else {
            list = largeCraterTiles;
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i][0] == pos && list[i][1] == tile) {
                return list[i][2];
            }
        }
        return -1;
    }

    public int getCell(int col, int row) {
        // Cells outside the map read as 0, so craters at the edge treat the outside as empty.
        if (col >= 0 && row >= 0 && col < this.battleMap.columns
                && row < this.battleMap.rows) {
            int cell = this.battleMap.mainLayer.getCell(col, row);
            // Values above BattleRole.tileMaskTable.length are read as 24 before the table lookup.
            if (cell > BattleRole.tileMaskTable.length) {
                cell = 24;
            }
            return cell;
        }
        return 0;
    }

    private void setCell(int col, int row, int tile) {
        // Writes outside the map are ignored, so craters near the edges are simply cut off.
        if (col >= 0 && row >= 0 && col < this.battleMap.columns
                && row < this.battleMap.rows) {
            this.battleMap.mainLayer.setCell(col, row, tile);
            return;
        }
    }

    private boolean inPanel(int x, int y) { //点击坐标是否在面板内.
        if (hitTest(originX, originY,
                panelImage.getWidth(), panelImage.getHeight(),
                x, y)) {
            return true;
        }
        return false;
    }

    private int itemAt(int x, int y) { //点击坐标上的道具图标.
        // Icons are hit-tested in a 10 pixel tall band starting at itemIconY. Used slots are
        // skipped.
        if (y >= itemIconY && y <= 10 + itemIconY) {
            for (int i = 0; i < itemIcons.length; i++) {
                if (itemIcons[i] != null
                        && x >= itemIconX[i]
                        && x <= itemIconX[i] + itemIcons[i].icon.getWidth()) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Walking by holding the pointer is allowed only on the player's own turn with no dialog or
     * pan active, and with the pointer above the panel. It is also refused on a fire button placed
     * above the panel.
     */
    private boolean canPointerWalk() {
        if (canvas.getPointer() == null) {
            return false;
        }
        if (this.state != 2) {
            return false;
        }
        if (this.isMessageShowing()) {
            return false;
        }
        if (this.exitDialogShown) {
            return false;
        }
        if (!playerTank.active) {
            return false;
        }
        if (this.autoScrolling) {
            return false;
        }
        if (canvas.getPointer().y >= originY) {
            return false;
        }
        if (panelLayout.length == 3
                && this.hitTestSized(fireButtonRect, canvas.getPointer().x, canvas.getPointer().y)) {
            return false;
        }
        return true;
    }

    /**
     * Background countdown started with the turn's remaining seconds. When it reaches 0 it closes
     * the chat form, unless it was cancelled first.
     */
    private class ChatTimer extends Thread {
        private int secondsLeft;
        /**
         * Volatile because commandAction cancels the timer from the UI thread while run polls this
         * flag.
         */
        private volatile boolean running;

        public ChatTimer(int n) {
            this.secondsLeft = n;
            this.running = true;
        }

        public void cancel() {
            this.running = false;
        }

        public void run() {
            // Ticks once per second. After cancel, the loop ends within the next second.
            while (this.running) {
                try {
                    Thread.sleep(1000L);
                    --this.secondsLeft;
                    if (this.secondsLeft > 0) continue;
                    if (this.running && FormNavigator.getInstance().getForm() != null) {
                        FormNavigator.getInstance().back(true);
                    }
                    this.running = false;
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }
}
