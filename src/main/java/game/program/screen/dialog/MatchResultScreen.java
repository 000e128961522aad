/*
 * Shows a character's profile: the role model centred near the top, its rank name and icon, and a
 * column of labelled stats. The three-argument constructor shows the player's own data, read from
 * getModel() at draw time, plus coin and play counters and equipment stat bars. The six-argument
 * constructor shows another user's name, level, title and win/loss figures as passed in, with the
 * model and stats drawn 30 px lower to make room for the name. init must run before postRender,
 * because it loads the images and layout values and positions the role. Keys 4, 5 or 6, or a
 * pointer release, close the screen and notify the listener if one is set.
 */
package game.program.screen.dialog;

import game.engine.ImageCache;
import game.engine.event.Event;
import game.module.ui.BitmapFont;
import game.program.GameConfig;
import game.program.GraphicsUtil;
import game.program.Ranks;
import game.program.model.Role;
import game.program.screen.ControlScreen;
import game.program.screen.ProgramScreen;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * 角色资料界面
 */
public class MatchResultScreen extends ControlScreen {
    private TiledLayer background = null;
    private Image handleImage = null;
    private int playCount;
    private int coinCount;
    /**
     * Null for the own-profile constructor unless setListener is called; process only sends the
     * close event when this is set.
     */
    private ProgramScreen listener = null;
    private Image loseImage = null;
    private Image digitImage = null;
    private Image attributeImage = null;
    private Image cashImage = null;
    private Image gpImage = null;
    private Image rankImage = null;
    private Image winImage = null;
    private Image roleImages[] = null;
    private BitmapFont digitFont = null;
    private int topY;
    private int roleWidth;
    private int roleHeight;
    private int attributeWidth;
    private int rowHeight;
    private int infoOffsetY;
    private int iconOffsetX;
    private int nameWidth;
    private int spacing;
    private int modelWidth;
    private int titleWidth;
    private Role role = null;
    /**
     * Each character in digitChars is paired with the offset at the same index in digitOffsets.
     * The offsets step by 4, and BitmapFont is built from both arrays.
     */
    private final int digitOffsets[] = {0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48};
    private final char digitChars[] = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '-', '.', ':'};
    /**
     * Maps each drawing slot to the stat index given to sumEquipStat. Slots 0–2 show stats 3, 4
     * and 0 on the first bar row, and slots 3–4 show stats 1 and 2 on the second.
     */
    private final int statOrder[] = {3, 4, 0, 1, 2};
    private int modelAreaHeight;
    private int handleOffset;
    private int handleMargin;
    private int handleWidth;
    private int labelX;
    private int level;
    private int typeNameWidth;
    private String battleTitle;
    private int wins;
    private int losses;
    /**
     * Set by the constructor chosen: true for the own-profile view, false for another user's. It
     * selects the model's y in init and the branch taken in postRender.
     */
    private boolean showOwnInfo;
    private int fontHeight;

    /**
     * Own-profile view: coinCount and playCount feed drawCounters, and gold, wins, losses and
     * level are read from getModel() on every draw.
     */
    public MatchResultScreen(Role role, int playCount, int coinCount) {
        super(140);
        this.role = role;
        this.playCount = playCount;
        this.coinCount = coinCount;
        this.showOwnInfo = true;
    }

    /**
     * Another user's profile, as opened from the friend search with the searching screen as
     * listener.
     */
    public MatchResultScreen(Role role, int level, String battleTitle, int wins, int losses, ProgramScreen p) {
        super(140);
        this.role = role;
        this.level = level;
        this.battleTitle = battleTitle;
        this.wins = wins;
        this.losses = losses;
        this.listener = p;
        this.showOwnInfo = false;
    }

    /**
     * lookupValue slots 0–13 are read in a fixed order. typeNameWidth is measured from
     * rankNames[2] only, and every rank name is drawn starting that far left of centre.
     */
    public void init() {
        this.background = GraphicsUtil.loadTiledLayer("/ui/rhombus.png");

        this.digitImage = ImageCache.getImage("/ui/num_little.png");
        this.attributeImage = ImageCache.getImage("/ui/attribute.png");
        this.cashImage = ImageCache.getImage("/ui/cash.png");
        this.handleImage = ImageCache.getImage("/ui/handle.png");
        this.gpImage = ImageCache.getImage("/ui/gp.png");
        this.rankImage = ImageCache.getImage("/ui/rank.png");
        this.winImage = ImageCache.getImage("/ui/win.png");
        this.loseImage = ImageCache.getImage("/ui/lose.png");
        this.digitFont = new BitmapFont(this.digitImage, this.digitChars, this.digitOffsets);
        this.modelWidth = lookupValue(0);
        this.modelAreaHeight = lookupValue(1);
        this.topY = lookupValue(2);
        this.attributeWidth = lookupValue(3);
        this.roleWidth = lookupValue(4);
        this.roleHeight = lookupValue(5);
        this.rowHeight = lookupValue(6);
        this.infoOffsetY = lookupValue(7);
        this.iconOffsetX = lookupValue(8);
        this.spacing = lookupValue(9);
        this.handleMargin = lookupValue(10);
        this.handleOffset = lookupValue(11);
        this.handleWidth = lookupValue(12);
        this.labelX = lookupValue(13);
        if (this.showOwnInfo) {
            placeModel(this.topY);
        } else {
            // The 30 px shift leaves room for the user's name, which postRender draws at topY in
            // this view.
            placeModel(this.topY + 30);
        }
        this.typeNameWidth = Font.getDefaultFont().stringWidth(Ranks.rankNames[2]);
        this.nameWidth = Font.getDefaultFont().stringWidth(this.role.roleName);
        this.fontHeight = Font.getDefaultFont().getHeight();
        // titleWidth is only set when a title was passed; only the other-user view draws a title.
        if (this.battleTitle != null) {
            this.titleWidth = Font.getDefaultFont().stringWidth(this.battleTitle);
        }
        this.roleImages = GraphicsUtil.loadIconFrames(this.role.variant, this.role.roleType, 0);
    }

    public void setListener(ProgramScreen p) {
        this.listener = p;
    }

    /**
     * Centres the modelWidth-wide model horizontally at y. It also centres the role's roleWidth ×
     * roleHeight box on the point half a modelAreaHeight below y + modelAreaHeight. For example,
     * with screen width 176, roleWidth 40, y 20, modelAreaHeight 60 and roleHeight 50, the
     * position is x = 88 − 20 = 68 and y = 20 + 60 + 30 − 25 = 85.
     */
    private void placeModel(int y) {
        role.setOffset(GameConfig.screenWidth / 2 - this.modelWidth / 2, y);
        role.setPositionXY(GameConfig.screenWidth / 2 - this.roleWidth / 2, y + this.modelAreaHeight + this.modelAreaHeight / 2 - this.roleHeight / 2);
    }

    /**
     * Slots 0–2 sit on one row, attributeWidth × 5 apart and centred on slot 1; slots 3–4 sit a
     * row lower, half that spacing left and right of centre. Each slot clips to one
     * attributeWidth-wide window and shifts attribute.png left by slot × attributeWidth, so slot i
     * shows cell i of the strip. For example, with screen width 176 and attributeWidth 10, slot
     * 2's clip is at x 128 and its image at x 108, which exposes cell 2. The value is drawn 2 px
     * lower inside a 10 px wide clip.
     */
    private void drawStatBars(int baseY, Graphics g) {
        for (int i2 = 0; i2 < 5; i2++) {
            if (i2 < 3) {
                g.setClip(GameConfig.screenWidth / 2 - this.attributeWidth + (i2 - 1) * (this.attributeWidth * 5), baseY + this.rowHeight + 5, this.attributeWidth, this.attributeImage.getHeight());
                g.drawImage(this.attributeImage, GameConfig.screenWidth / 2 - (i2 + 1) * this.attributeWidth + (i2 - 1) * (this.attributeWidth * 5), baseY + this.rowHeight + 5, 20);
                g.setClip(GameConfig.screenWidth / 2 + this.attributeWidth + (i2 - 1) * (this.attributeWidth * 5), baseY + this.rowHeight + 2 + 5, 10, this.digitImage.getHeight());
                this.digitFont.drawString(this.role.sumEquipStat(statOrder[i2]) + "", g, GameConfig.screenWidth / 2 + this.attributeWidth + (i2 - 1) * (this.attributeWidth * 5), baseY + this.rowHeight + 2 + 5);
            } else {
                g.setClip(GameConfig.screenWidth / 2 - this.attributeWidth + (i2 % 2 == 1 ? -1 : 1) * this.attributeWidth * 5 / 2, baseY + 2 * this.rowHeight + 5, this.attributeWidth, this.attributeImage.getHeight());
                g.drawImage(this.attributeImage, GameConfig.screenWidth / 2 - (i2 + 1) * this.attributeWidth + (i2 % 2 == 1 ? -1 : 1) * this.attributeWidth * 5 / 2, baseY + 2 * this.rowHeight + 5, 20);
                g.setClip(GameConfig.screenWidth / 2 + this.attributeWidth + (i2 % 2 == 1 ? -1 : 1) * this.attributeWidth * 5 / 2, baseY + 2 * this.rowHeight + 2 + 5, 10, this.digitImage.getHeight());
                this.digitFont.drawString(this.role.sumEquipStat(statOrder[i2]) + "", g, GameConfig.screenWidth / 2 + this.attributeWidth + (i2 % 2 == 1 ? -1 : 1) * this.attributeWidth * 5 / 2, baseY + 2 * this.rowHeight + 2 + 5);
            }
        }
    }

    /**
     * The label only picks the icon. The icon is centred vertically in fontHeight + 2 from y: with
     * fontHeight 14 and a 12 px icon, it sits 2 px down. The value follows as " :  value", with
     * "%" added for LOSE. Unknown labels draw nothing.
     */
    private void drawStat(String label, int value, int y, Graphics g) {
        if (label.equals("GP")) {
            g.setClip(this.labelX, y, GameConfig.screenWidth / 2, g.getFont().getHeight() * 2);
            g.drawImage(this.gpImage, this.labelX, y + (fontHeight + 2 - this.gpImage.getHeight()) / 2, 20);
            GraphicsUtil.drawText(g, " :  " + value, this.labelX + this.rankImage.getWidth(), y);
        } else if (label.equals("LEVEL")) {
            g.setClip(this.labelX, y, GameConfig.screenWidth / 2, g.getFont().getHeight() * 2);
            g.drawImage(this.rankImage, this.labelX, y + (fontHeight + 2 - this.rankImage.getHeight()) / 2, 20);
            GraphicsUtil.drawText(g, " :  " + value, this.labelX + this.rankImage.getWidth(), y);
        } else if (label.equals("WIN")) {
            g.setClip(this.labelX, y, GameConfig.screenWidth / 2, g.getFont().getHeight() * 2);
            g.drawImage(this.winImage, this.labelX, y + (fontHeight + 2 - this.winImage.getHeight()) / 2, 20);
            GraphicsUtil.drawText(g, " :  " + value, this.labelX + this.rankImage.getWidth(), y);
        } else if (label.equals("LOSE")) {
            g.setClip(this.labelX, y, GameConfig.screenWidth / 2, g.getFont().getHeight() * 2);
            g.drawImage(this.loseImage, this.labelX, y + (fontHeight + 2 - this.loseImage.getHeight()) / 2, 20);
            GraphicsUtil.drawText(g, " :  " + value + "%", this.labelX + this.rankImage.getWidth(), y);
        }
    }

    /**
     * Row 0 shows coinCount and row 1 shows playCount. The clip covers half of cash.png's width.
     * Row 1 shifts the image left by half its width, so the two rows show the two halves of one
     * image. The digits go into a 25 px wide clip starting a quarter of the image width right of
     * centre.
     */
    private void drawCounters(int baseY, Graphics g) {
        for (int i2 = 0; i2 < 2; i2++) {
            g.setClip(GameConfig.screenWidth / 2 - this.cashImage.getWidth(), baseY + i2 * this.rowHeight + 5, this.cashImage.getWidth() / 2, this.cashImage.getHeight());
            g.drawImage(this.cashImage, GameConfig.screenWidth / 2 - this.cashImage.getWidth() - i2 * this.cashImage.getWidth() / 2, baseY + i2 * this.rowHeight + 5, 20);
            g.setClip(GameConfig.screenWidth / 2 + this.cashImage.getWidth() / 4, baseY + i2 * this.rowHeight + 5, 25, this.cashImage.getHeight());
            if (i2 == 0) {
                this.digitFont.drawString(this.coinCount + "", g, GameConfig.screenWidth / 2 + this.cashImage.getWidth() / 4, baseY + i2 * this.rowHeight + 5);
            } else {
                this.digitFont.drawString(this.playCount + "", g, GameConfig.screenWidth / 2 + this.cashImage.getWidth() / 4, baseY + i2 * this.rowHeight + 5);
            }
        }
    }

    /**
     * Any of keys 4, 5 or 6 removes this screen. With a listener set, it also sends that listener
     * an Event built from 200 and 110. beginFrame runs on every call, whether or not a key was
     * pressed.
     */
    public void process(boolean keys[], Graphics g) {
        if (keys[5] || keys[4] || keys[6]) {
            canvas.removeScene(this, true);
            if (this.listener != null) {
                this.listener.handleEvent(new Event(200, 110, this));
                canvas.removeScene(this, true);
            }
        }
        canvas.beginFrame();
    }

    /**
     * The background and role come first and the text after, so the labels sit on top. The handle
     * corner follows softKeySwap, as on the search screen.
     */
    public void postRender(Graphics g) {
        background.paint(g);
        role.drawAll(g);
        if (GameConfig.softKeySwap == 1) {
            g.setClip(GameConfig.screenWidth - this.handleMargin - this.handleWidth, GameConfig.screenHeight - this.handleMargin - this.handleImage.getHeight(), this.handleWidth, this.handleImage.getHeight());
            g.drawImage(this.handleImage, GameConfig.screenWidth - this.handleMargin - this.handleWidth - this.handleOffset, GameConfig.screenHeight - this.handleMargin - this.handleImage.getHeight(), 20);
        } else if (GameConfig.softKeySwap == 0) {
            g.setClip(this.handleMargin, GameConfig.screenHeight - this.handleMargin - this.handleImage.getHeight(), this.handleWidth, this.handleImage.getHeight());
            g.drawImage(this.handleImage, this.handleMargin - this.handleOffset, GameConfig.screenHeight - this.handleMargin - this.handleImage.getHeight(), 20);
        }
        if (this.showOwnInfo) {
            applyClip(g);
            g.setColor(255, 255, 255);
            // In screen modes 1 and 3 the heading starts 4 px past the clipBounds strip.
            if (GameConfig.clipMode == 1 || GameConfig.clipMode == 3) {
                g.drawString("资料", GameConfig.clipBounds.width + 4, 0, 20);
            } else {
                g.drawString("资料", 0, 0, 20);
            }
            // role.variant is used as a 1-based index into Ranks.rankNames.
            GraphicsUtil.drawText(g, Ranks.rankNames[role.variant - 1], GameConfig.screenWidth / 2 - this.typeNameWidth, this.topY + this.modelAreaHeight + this.infoOffsetY);
            GraphicsUtil.drawIcon(g, role.variant, role.roleType, 0, GameConfig.screenWidth / 2 + this.iconOffsetX, this.topY + this.modelAreaHeight + this.infoOffsetY + 6, roleImages);
            // Measured from the info line, GP sits 2 rows down, WIN 4, LOSE 6 and LEVEL 8; the
            // stat bars start 10.5 rows down and the counters 15 rows down.
            drawStat("GP", getModel().gold, 5 + this.topY + this.modelAreaHeight + this.infoOffsetY + 2 * this.rowHeight, g);
            drawStat("WIN", getModel().wins, 5 + this.topY + this.modelAreaHeight + this.infoOffsetY + 3 * this.rowHeight + this.rowHeight, g);
            // With no games played, the percentage shown is 0, which keeps the division below from
            // dividing by zero. Otherwise it is wins × 100 / (wins + losses), truncated: 7 wins
            // and 5 losses give 700 / 12 = 58.
            if (getModel().wins == 0 && getModel().losses == 0) {
                drawStat("LOSE", 0, 5 + this.topY + this.modelAreaHeight + this.infoOffsetY + 5 * this.rowHeight + this.rowHeight, g);
            } else {
                drawStat("LOSE", getModel().wins * 100 / (getModel().losses + getModel().wins), 5 + this.topY + this.modelAreaHeight + this.infoOffsetY + 5 * this.rowHeight + this.rowHeight, g);
            }
            drawStat("LEVEL", getModel().level, 5 + this.topY + this.modelAreaHeight + this.infoOffsetY + 7 * this.rowHeight + this.rowHeight, g);
            drawStatBars(this.topY + this.modelAreaHeight + this.infoOffsetY + 19 * this.rowHeight / 2 + this.rowHeight, g);
            drawCounters(this.topY + this.modelAreaHeight + this.infoOffsetY + 16 * this.rowHeight - this.rowHeight, g);
        } else {
            applyClip(g);
            g.setColor(255, 255, 255);
            // The name is centred at topY, above the model, which init placed 30 px lower for this
            // view.
            GraphicsUtil.drawText(g, role.roleName, GameConfig.screenWidth / 2 - this.nameWidth / 2, topY);
            GraphicsUtil.drawText(g, Ranks.rankNames[role.variant - 1], GameConfig.screenWidth / 2 - this.typeNameWidth, this.topY + this.modelAreaHeight + this.infoOffsetY + 30);
            GraphicsUtil.drawIcon(g, role.variant, role.roleType, 0, GameConfig.screenWidth / 2 + this.iconOffsetX, this.topY + this.modelAreaHeight + this.infoOffsetY + 6 + 30, roleImages);
            // These rows count from a base 36 px below the info line: WIN 4 rows down, LOSE 6,
            // LEVEL 7 and the title 9.
            drawStat("WIN", wins, this.topY + this.modelAreaHeight + this.infoOffsetY + 6 + 30 + rowHeight * 4, g);
            if (wins == 0 && losses == 0) {
                drawStat("LOSE", 0, this.topY + this.modelAreaHeight + this.infoOffsetY + 6 + 30 + rowHeight * 6, g);
            } else {
                // The same truncated percentage rule as the own-profile branch, with the figures
                // taken from the constructor.
                drawStat("LOSE", wins * 100 / (wins + losses), this.topY + this.modelAreaHeight + this.infoOffsetY + 6 + 30 + rowHeight * 6, g);
            }
            drawStat("LEVEL", level, this.topY + this.modelAreaHeight + this.infoOffsetY + 6 + 30 + rowHeight * 7, g);
            GraphicsUtil.drawText(g, battleTitle, GameConfig.screenWidth / 2 - this.titleWidth / 2, this.topY + this.modelAreaHeight + this.infoOffsetY + 6 + 30 + rowHeight * 9);
        }
        super.postRender(g);
    }

    /**
     * A tap anywhere sets key 6, which the next process call treats as a close request; the
     * pointer state is then cleared.
     */
    public void onPointerRelease(int x, int y) {
        canvas.keys[6] = true;
        canvas.clearPointer();
    }
}
