/*
 * Runs the in-game item shop: a tab bar of seven categories above a paged item list, with popup
 * menus to try on, buy, gift, view, wear, unequip or sell an item. The `state` field selects the
 * branch taken by process (keys), handleEvent (menu results) and the pointer handlers, and
 * postRender paints the overlays for that state. Requests go out through getSocket(), and
 * handlePacket applies each server reply to the player model from getModel(), to the owned-item
 * list and to `state`. init must run before any painting or input, because it loads every image
 * and all layout values. Pointer handlers mostly set canvas.keys flags, so taps reach process as
 * the matching key presses.
 */
package game.program.screen.dialog;

import game.engine.ImageCache;
import game.engine.common.Rect;
import game.engine.event.Event;
import game.module.sms.SmsSender;
import game.program.GameConfig;
import game.program.GraphicsUtil;
import game.program.StarGun;
import game.program.data.Packet;
import game.program.data.PacketFactory;
import game.program.model.Role;
import game.program.model.SpriteFrame;
import game.program.screen.ControlScreen;
import game.program.screen.MenuScreen;
import game.program.screen.ProgramScreen;
import game.program.screen.ShotScreen;
import game.program.screen.TextFieldScreen;
import game.program.sprite.MarkerSprite;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * 商城购买界面.
 */
public class ItemShopScreen extends ControlScreen implements CommandListener {
    /**
     * Receives event 9999 when the player leaves the shop from the list or the tab bar, just
     * before this screen removes itself.
     */
    private ProgramScreen listener = null;

    /**
     * Background layer, painted first in each postRender so everything else lands on top of it.
     */
    private TiledLayer rhombusLayer = null;

    /**
     * Context menu for states 2 and 5. A new one is built each time a row is opened, and menu
     * replies arrive in handleEvent.
     */
    private MenuScreen popupMenu = null;

    /**
     * Yes/no menu for states 7, 8 and 9. It is always opened together with confirmDialog, and the
     * two are removed as a pair.
     */
    private MenuScreen confirmMenu = null;

    /**
     * Default font. Its height sets the header line and the row positions of the buy-duration
     * panel.
     */
    private javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getDefaultFont();

    /**
     * Preview figure for the try-on panel (state 4). Its five equipment slots are filled by the
     * 20061 reply.
     */
    private Role equipModel = null;

    /**
     * Question text shown under confirmMenu. It is added with addScene while confirmMenu takes
     * focus through changeScene.
     */
    private TextFieldScreen confirmDialog;

    //请稍等...
    private ShotScreen tipDialog = null;

    //弹出购买点卷消息框
    private ShotScreen waitDialog = null;

    /**
     * Strip of category labels. paintSlotFrame shows one label by shifting the strip left by
     * statSlotX and clipping to slotWidths. Entry slot8 of both arrays gives the 点券 button.
     */
    private Image labelImage = null;

    private Image tabBackImage = null;

    private Image detailImage = null;

    /**
     * Holds two currency icons side by side, each coinWidth wide. paintCoinAmount picks one by
     * shifting the image.
     */
    private Image cashImage = null;

    /**
     * Strip of stat icons, one slotSize-wide cell each, in the order hp, mp, attack, defense,
     * speed. The cell index is the multiplier applied to slotSize when drawing.
     */
    private Image attributeImage = null;

    /**
     * Close-button art. Only the part that starts bkWidth pixels into the image falls inside the
     * button clip.
     */
    private Image battlefieldImage = null;

    /**
     * Loaded first with the digit sheet used for negative numbers, then replaced by the regular
     * sheet. From then on its height sizes the clip for both digit sets.
     */
    private Image smallDigitSheet = null;

    /**
     * Ten 4-pixel-wide images indexed by digit value, cut from the regular sheet in init.
     */
    private Image[] digitsSmall = null;

    /**
     * Same as digitsSmall, but cut from the sheet loaded first in init. Used for negative bonuses.
     */
    private Image[] digitsNegative = null;

    //选中背景图
    private Image selectorImage = null;

    /**
     * Unselected tab background. Its width fixes the spacing of the tabs in paintItemBar and the
     * tap-to-tab mapping in the pointer handlers.
     */
    private Image titleImage = null;

    /**
     * Drawn on rows of the owned tab whose item matches an equipped item.
     */
    private Image equipMarkImage = null;

    private Image iconImage = null;

    /**
     * One Vector of SpriteFrame per tab, in categoryOrder order. Index 0 is the owned list
     * (categoryOrder[0] is ownedCategory) and index 3 holds suits (category 6, 套装).
     */
    private Vector[] itemLists = null;

    /**
     * Gifts received. init opens one message dialog per entry.
     */
    private SpriteFrame[] giftItems = null;

    private final int[] digitOffsets =  { 0, 4, 8, 12,
            16, 20, 24, 28, 32, 36, 40, 44 };

    private final char[] keyChars = { '1', '2', '3', '4', '5', '6', '7', '8',
            '9', '0', '.', ':' };

    /**
     * Only its length (10) is used, to size the two digit image arrays.
     */
    private final int[] digitIndexes = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

    /**
     * X offset of each digit within a digit sheet, indexed by digit value. Digit 1 sits at 0 and
     * digit 0 at 36, so the sheet runs 1 to 9 and then 0.
     */
    private final int[] digitSpriteOffsets = { 36, 0, 4, 8, 12, 16, 20, 24, 28,
            32 };

    //列表光标
    private MarkerSprite listCursor = null;

    /**
     * Page arrows, painted only while the current tab has more than one page.
     */
    private MarkerSprite leftArrow;

    private MarkerSprite rightArrow = null;

    //购买光标
    private MarkerSprite buyCursor = null;

    /**
     * Item the cursor or menu acts on. It is re-read from itemLists whenever the row, page or
     * focus changes, and becomes null when the row lies past the end of the list.
     */
    private SpriteFrame selectedItem = null;

    /**
     * LCDUI form that asks for a gift recipient. While it is shown it replaces the canvas on the
     * display.
     */
    private Form giftForm = null;

    /**
     * Recipient nickname input, limited to 8 characters.
     */
    private TextField nameField = null;

    /**
     * Both commands are compared by identity in commandAction.
     */
    private Command cancelCommand = null;

    private Command okCommand = null;

    /**
     * Bordered list box. Row height is (listArea.height - 6) / rowsPerPage, and the tab bar sits
     * directly above it.
     */
    private Rect listArea = null;

    /**
     * Rectangle for the popup menu, rebuilt from rowY(listIndex) each time a menu opens.
     */
    private Rect subArea = null;

    /**
     * Buy-duration panel for state 3. Taps inside it choose a duration row.
     */
    private Rect buyArea = null;

    /**
     * Try-on preview panel for state 4.
     */
    private Rect itemArea = null;

    private int rowsPerPage = 0;

    /**
     * Row within the current page, not within the whole list. The item index is rowsPerPage *
     * pageIndex + listIndex.
     */
    private int listIndex = 0;

    /**
     * Tab index from 0 to 6. It indexes categoryOrder, categoryNames, iconXOffsets and itemLists.
     */
    private int categoryIndex = 0;

    /**
     * Number of pages, at least 1. For an empty list, (0 - 1) / rows + 1 gives 1, because Java
     * integer division of -1 truncates to 0.
     */
    private int pageCount = 0;

    private int pageIndex = 0;

    private int arrowGap = 0;

    /**
     * X of the item name within a row, and the value statX is reset to after each row.
     */
    private int iconOffsetX = 0;

    private int lineHeight = 0;

    /**
     * Equal to attributeImage's height. It is used as the width of one stat icon cell.
     */
    private int slotSize = 0;

    private int margin = 0;

    /**
     * X of the 星币 amount, 50 pixels left of the screen centre. The 点券 amount starts 9 pixels right
     * of the centre.
     */
    private int coinX = 0;

    /**
     * Index from 0 to 5 into durationNames and selectedItem.sounds. Even indices are priced in 点券
     * and odd ones in 星币, as the unit chosen in process and the icon chosen in paintBuyDuration
     * show.
     */
    private int buyOption = 0;

    private int priceOffsetX = 0;

    //0列表选择
    //1分类选择
    //2弹出列表
    //3购买时间&方式
    //4试穿
    //5弹出列表
    //7购买确定
    //8出售确定
    //9点卷确定
    private int state = 0;

    /**
     * Running x position of the next stat icon in a list row. It moves right only for non-zero
     * bonuses and returns to iconOffsetX after each row. paintStatEntry also adds it, so it must
     * hold iconOffsetX when the preview is painted.
     */
    private int statX = 0;

    /**
     * Last message text received from the server.
     */
    private String message;

    /**
     * Recipient of a purchase. When it equals getModel().description the purchase is for the
     * player; any other value makes it a gift.
     */
    private String ownerName = null;

    /**
     * Opened with platformRequest when the SMS purchase cannot be sent, but only if it is non-null
     * and non-empty.
     */
    private String fallbackUrl = "";

    /**
     * Shown in a dialog when the SMS purchase cannot be sent.
     */
    private String fallbackMessage = "";

    private final int slotCount = 9;

    /**
     * Named indices 0 to 4, used for array slots, stat icon cells and the currency icon choice.
     */
    private final int slotMin = 0;

    private final int slotOne = 1;

    private final int slotTwo = 2;

    private final int slotThree = 3;

    private final int slotFour = 4;

    /**
     * X offset of each label within labelImage, indexed by category id minus 1, with slot8 used
     * for the 点券 button.
     */
    private int[] statSlotX = null;

    /**
     * Width of each label, indexed like statSlotX.
     */
    private int[] slotWidths = null;

    /**
     * X offset of the label inside each tab, indexed by tab index.
     */
    private int[] iconXOffsets = null;

    /**
     * Values for the popup menu rectangle. Entry 1 also reduces the space that rowY divides among
     * the rows.
     */
    private int[] layoutY = null;

    /**
     * Three values passed to horizontalRect to build buyArea.
     */
    private int[] shopAreaCoords = null;

    /**
     * Three values passed to horizontalRect to build itemArea, the try-on panel.
     */
    private int[] giftAreaCoords = null;

    /**
     * Start x, start y, column step and row step for the stat grid in the try-on panel.
     */
    private int[] equipStatValues = null;

    private int[] coordsA = new int[2];

    /**
     * Replaced in init. The preview figure's position relative to itemArea.
     */
    private int[] statCoords = new int[2];

    /**
     * Replaced in init. The offset given to the preview figure relative to itemArea.
     */
    private int[] equipSlotCoords = new int[2];

    /**
     * Rectangle for the plain message dialogs (results, gifts, errors).
     */
    private int[] titleCoords = null;

    /**
     * Six values: the first three build confirmDialog's rectangle, the last three build
     * confirmMenu's rectangle.
     */
    private int[] buttonCoords = null;

    /**
     * Width of one CJK glyph. The category name box is this times the name's length, so it fits
     * names made only of such glyphs.
     */
    private int chineseCharWidth = 0;

    /**
     * Height of each of the six duration rows in buyArea.
     */
    private int rowHeight = 0;

    /**
     * Set once the SMS for 点券 is sent. It is cleared by reply 20066 or by the timeout check in
     * postRender.
     */
    private boolean purchasePending = false;

    private long purchaseStartTime = 0;

    /**
     * Category id shown by each tab. Ids are 1-based and are used minus 1 to index slotWidths and
     * statSlotX.
     */
    public static final int[] categoryOrder = { 7, 1, 2, 6, 3, 5, 4 };

    /**
     * Six options in pairs, each pair being 点券 then 星币 for one length. handlePacket maps each pair
     * to 7, 30 or 0 days.
     */
    private final String[] durationNames = { "1周", "1周", "1月", "1月", "永久",
            "永久" };

    /**
     * The order must match cases 0 to 3 of the state 2 branch in handleEvent.
     */
    private final String[] buyMenuItems = { "试穿", "购买", "赠送", "返回" };

    /**
     * For an owned item that is not equipped. The order matches cases 0 to 3 of the state 5
     * branch.
     */
    private final String[] equipMenuItems = { "查看", "穿上", "出售", "返回" };

    /**
     * Same positions as equipMenuItems, so case 1 handles both wearing and removing.
     */
    private final String[] unequipMenuItems = { "查看", "脱下", "出售", "返回" };

    /**
     * Entry 0 confirms the sale in state 8.
     */
    private final String[] sellMenuItems = { "出售", "取消" };

    /**
     * Indexed by tab index, like categoryOrder.
     */
    private final String[] categoryNames = { "我的装备", "帽子", "衣服", "套装", "旗帜",
            "背景", "其它" };

    /**
     * Entry 0 sends the SMS purchase in state 9.
     */
    private final String[] purchaseMenuItems = { "确定", "取消" };

    /**
     * Shift applied to battlefieldImage so that only its close-button part shows through the clip.
     */
    private final int bkWidth = 144;

    /**
     * Width of the close button's clip and hit area.
     */
    private final int sideWidth = 14;

    /**
     * Width of one currency icon and of its clip.
     */
    private final int coinWidth = 12;

    private final int slot0 = 0;

    private final int slot1 = 1;

    private final int slot2 = 2;

    private final int slot3 = 3;

    private final int slot4 = 4;

    private final int slot5 = 5;

    private final int slot6 = 6;

    /**
     * Id of the owned-items tab. That tab opens the view/wear/sell menu, shows equip marks and
     * shows remaining days instead of prices.
     */
    private final int ownedCategory = 7;

    private final int slot8 = 8;

    /**
     * The digit counting loops divide while the value exceeds this.
     */
    private final int maxDigit = 9;

    /**
     * Tap region for the tab bar: listArea's width, directly above it, selectorImage's height
     * tall.
     */
    private Rect tabArea = null;

    private Rect listRegion = null;

    /**
     * Tap region that starts the 点券 purchase (keys[5]).
     */
    private Rect sellButtonArea = null;

    /**
     * Tap region that closes the shop (keys[6]).
     */
    private Rect closeButtonArea = null;

    /**
     * Counts tab-bar paints and drives the blink of the selected tab.
     */
    int tabBarFrameCount = 0;

    /**
     * Only stores its arguments. Images, layout and state are set up later in init.
     */
    public ItemShopScreen(Vector[] itemLists, SpriteFrame[] giftItems,
            String fallbackUrl, String fallbackMessage,
            ProgramScreen listener) {
        super(90);

        this.itemLists = itemLists;

        this.giftItems = giftItems;

        this.listener = listener;

        this.fallbackUrl = fallbackUrl;

        this.fallbackMessage = fallbackMessage;
    }

    /**
     * Order matters here: fonts and images are loaded before the layout math that uses their
     * sizes, and listArea and rowsPerPage are set before the cursors built from them.
     */
    public void init() {
        chineseCharWidth = javax.microedition.lcdui.Font.getDefaultFont().stringWidth(
                "国");

        lineHeight = javax.microedition.lcdui.Font.getDefaultFont().getHeight();

        rhombusLayer = GraphicsUtil.loadTiledLayer("/ui/rhombus.png");

        labelImage = ImageCache.getImage("/ui/label.png");

        battlefieldImage = ImageCache.getImage("/ui/battlefield.png");

        attributeImage = ImageCache.getImage("/ui/attribute.png");

        cashImage = ImageCache.getImage("/ui/cash.png");

        smallDigitSheet = ImageCache.getImage("/ui/num_little_b.png");

        // Cuts each digit out of the sheet: a 4-pixel-wide mutable image gets the sheet drawn
        // shifted left by that digit's offset, and then an immutable copy replaces it. For digit 0
        // the shift is -36, so sheet columns 36 to 39 are kept.
        digitsNegative = new Image[digitIndexes.length];

        for (int i = 0; i < digitIndexes.length; i++) {
            digitsNegative[i] = Image.createImage(
                    4, smallDigitSheet.getHeight());

            digitsNegative[i].getGraphics().drawImage(smallDigitSheet,
                    -1 * digitSpriteOffsets[i], 0, Graphics.LEFT | Graphics.TOP);

            digitsNegative[i] = Image.createImage(
                    digitsNegative[i]);
        }

        // After this line smallDigitSheet holds the regular sheet, whose height the number
        // painters use for both digit sets.
        smallDigitSheet = ImageCache.getImage("/ui/num_little.png");

        digitsSmall = new Image[digitIndexes.length];

        for (int i = 0; i < digitIndexes.length; i++) {
            digitsSmall[i] = Image.createImage(
                    4, smallDigitSheet.getHeight());

            digitsSmall[i].getGraphics().drawImage(smallDigitSheet,
                    -1 * digitSpriteOffsets[i], 0, Graphics.LEFT | Graphics.TOP);

            digitsSmall[i] = Image.createImage(
                    digitsSmall[i]);
        }

        selectorImage = ImageCache.loadImageInto(
                "target.png", 9);

        titleImage = ImageCache.loadImageInto(
                "title.png", 9);

        equipMarkImage = ImageCache.getImage("/ui/equip.png");

        // Layout values are read by index from the layout tables.
        listArea = rectFromArray(loadIntArray(0));

        rowsPerPage = lookupValue(1);

        arrowGap = lookupValue(2);

        iconOffsetX = lookupValue(3);

        // statX starts where a row's stat icons begin.
        statX = iconOffsetX;

        margin = lookupValue(4);

        priceOffsetX = lookupValue(5);

        statSlotX = loadIntArray(6);

        slotWidths = loadIntArray(7);

        iconXOffsets = loadIntArray(8);

        layoutY = loadIntArray(9);

        shopAreaCoords = loadIntArray(10);

        giftAreaCoords = loadIntArray(11);

        equipStatValues = loadIntArray(12);

        statCoords = loadIntArray(13);

        equipSlotCoords = loadIntArray(14);

        titleCoords = loadIntArray(15);

        buttonCoords = loadIntArray(16);

        coinX = GameConfig.screenWidth / 2 - 50;

        tipDialog = new ShotScreen();

        waitDialog = new ShotScreen();

        waitDialog.setHint("正在购买点券,请稍后...");

        //装备列表光标
        listCursor = new MarkerSprite(new Rect(
                listArea.x, listArea.y - 1, listArea.width,
                (listArea.height - 6) / rowsPerPage + 5));

        listIndex = 0;

        setListCursorY(listIndex);

        buyArea = horizontalRect(shopAreaCoords[0],
                shopAreaCoords[1], shopAreaCoords[2]);

        //购买方式-点卷/星币
        buyCursor = new MarkerSprite(1);

        // Centres the buy cursor on the panel's left edge and puts it just below the header line.
        buyCursor.setPosition(buyArea.x - buyCursor.width / 2,
                buyArea.y + font.getHeight() + 5);

        // Splits what remains under the header into six rows. A height of 100 with a 14-pixel font
        // gives (100 - 14 - 3) / 6 = 13.
        rowHeight = (buyArea.height - font.getHeight() - 3) / 6;

        itemArea = horizontalRect(giftAreaCoords[0],
                giftAreaCoords[1], giftAreaCoords[2]);

        // Opens on the owned tab, index 0, with focus on the tab bar (state 1).
        categoryIndex = indexOfCategory(ownedCategory);

        pageCount = (itemLists[categoryIndex].size() - 1) / rowsPerPage + 1;

        pageIndex = 0;

        state = 1;

        slotSize = attributeImage.getHeight();

        leftArrow = new MarkerSprite(3);

        leftArrow.setPosition(listArea.x - leftArrow.width - arrowGap,
                listArea.y + listArea.height / 2 - leftArrow.height / 2);

        rightArrow = new MarkerSprite(4);

        rightArrow.setPosition(listArea.x + listArea.width + arrowGap,
                listArea.y + listArea.height / 2 - leftArrow.height / 2);

        // Preview figure with five equipment slots, filled only when a try-on reply arrives.
        equipModel = new Role(3, getModel().price,
                new SpriteFrame[5], new int[2]);

        // Copies each equipped slot's id into that item's index, so the index comparisons used for
        // equip marks, menu choice and sales match the equipped items.
        for (int i = 0; i < getModel().items.length; i++) {
            if (getModel().items[i] != null)
                getModel().items[i].index = getModel().equippedIds[i];
        }

        buyOption = 0;

        // Purchases go to the player until a gift recipient is entered.
        ownerName = getModel().description;

        //赠送宝贝显示
        if (giftItems != null && giftItems.length > 0) {
            for (int i = 0; i < giftItems.length; i++) {
                TextFieldScreen textDialog = new TextFieldScreen(rectFromArray(
                        titleCoords), "收到礼物", giftItems[i].text, 2);

                canvas.changeScene(textDialog);
            }
        }

        // Hit areas are derived from listArea, so they follow the same layout values as the
        // drawing.
        tabArea = new Rect(listArea.x,
                listArea.y - selectorImage.getHeight(), listArea.width,
                selectorImage.getHeight());

        listRegion = new Rect(listArea.x, listArea.y,
                listArea.width, listArea.height);

        // Hit areas for the two bottom buttons. Their sides swap with softKeySwap exactly as drawn
        // in postRender.
        if (GameConfig.softKeySwap == 1) {
            sellButtonArea = new Rect(margin, GameConfig.screenHeight
                    - margin - battlefieldImage.getHeight(),
                    slotWidths[slot8], battlefieldImage.getHeight());

            closeButtonArea = new Rect(GameConfig.screenWidth - margin
                    - sideWidth, GameConfig.screenHeight - margin
                    - battlefieldImage.getHeight(), sideWidth,
                    battlefieldImage.getHeight());
        } else {
            closeButtonArea = new Rect(margin, GameConfig.screenHeight
                    - margin - battlefieldImage.getHeight(),
                    slotWidths[slot8], battlefieldImage.getHeight());

            sellButtonArea = new Rect(GameConfig.screenWidth - margin
                    - sideWidth, GameConfig.screenHeight - margin
                    - battlefieldImage.getHeight(), sideWidth,
                    battlefieldImage.getHeight());
        }
    }

    /**
     * Paint order: background, list, tab bar, cursor, arrows, bottom buttons, balances, then the
     * state 3 or state 4 panel on top.
     */
    public void postRender(Graphics g) {
        applyClip(g);

        rhombusLayer.paint(g);

        paintItemList(g);

        paintItemBar(g);

        // The row cursor is hidden while the tab bar has focus.
        if (state != 1)
            listCursor.paint(g);

        if (pageCount > 1) {
            leftArrow.paint(g);

            rightArrow.paint(g);
        }

        // With softKeySwap 1, the 点券 button is on the left and close is on the right; otherwise
        // they swap. These clips must stay in step with sellButtonArea and closeButtonArea set in
        // init.
        if (GameConfig.softKeySwap == 1) {
            g.setClip(margin, GameConfig.screenHeight - margin
                    - battlefieldImage.getHeight(), slotWidths[slot8],
                    battlefieldImage.getHeight());

            // The label strip is shifted left by statSlotX[slot8], so only the 点券 button label
            // lands inside the clip.
            g.drawImage(labelImage, margin - statSlotX[slot8],
                    GameConfig.screenHeight - margin - labelImage.getHeight(),
                    Graphics.TOP | Graphics.LEFT);

            // 关闭
            g.setClip(GameConfig.screenWidth - margin - sideWidth,
                    GameConfig.screenHeight - margin - battlefieldImage.getHeight(),
                    sideWidth, battlefieldImage.getHeight());

            g.drawImage(battlefieldImage, GameConfig.screenWidth - margin
                    - sideWidth - bkWidth, GameConfig.screenHeight - margin
                    - battlefieldImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        } else {
            // 关闭
            g.setClip(margin, GameConfig.screenHeight - margin
                    - battlefieldImage.getHeight(), slotWidths[slot8],
                    battlefieldImage.getHeight());

            g.drawImage(battlefieldImage, margin - bkWidth,
                    GameConfig.screenHeight - margin
                            - battlefieldImage.getHeight(),
                    Graphics.TOP | Graphics.LEFT);

            g.setClip(GameConfig.screenWidth - margin - slotWidths[slot8],
                    GameConfig.screenHeight - margin - labelImage.getHeight(),
                    slotWidths[slot8], labelImage.getHeight());

            g.drawImage(labelImage, GameConfig.screenWidth - margin
                    - slotWidths[slot8] - statSlotX[slot8],
                    GameConfig.screenHeight - margin - labelImage.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        }

        //点卷和星币显示
        paintCoinAmount(coinX, GameConfig.screenHeight - margin * 2
                - cashImage.getHeight(), 1, getModel().speed, g);

        paintCoinAmount(GameConfig.screenWidth / 2 + 9,
                GameConfig.screenHeight - margin * 2 - cashImage.getHeight(),
                0, getModel().magic, g);

        if (state == 3)
            //购买天数显示
            paintBuyDuration(g);
        else if (state == 4)
            paintEquipPanel(g);

        //提示正在购买
        if (purchasePending
                && System.currentTimeMillis() - purchaseStartTime >= GameConfig.coins * 1000) {
            purchasePending = false;

            canvas.removeScene(waitDialog, true);

            TextFieldScreen textDialog = new TextFieldScreen(rectFromArray(
                    titleCoords), "购买点券", GameConfig.sessionId, 2);

            canvas.changeScene(textDialog);
        }

        super.postRender(g);
    }

    /**
     * Spreads the tabs so that the first sits at the list's left edge, the last sits flush with
     * its right edge, and the inner ones sit at i * stepX + offsetX. The selected tab is then
     * painted again with selectorImage.
     */
    private void paintItemBar(Graphics g) {
        tabBarFrameCount++;

        int length = categoryOrder.length;

        // A 160-pixel list with 22-pixel tabs gives stepX = 138 / 6 = 23.
        int stepX = (listArea.width - titleImage.getWidth()) / (length - 1);

        int unusedX = 0;

        //分类当前选中图片的位置
        int baseY = listArea.y + 2;

        // Folds the division remainder into a small shift for the inner tabs. A remainder of 4
        // gives 4 / 5 + 1 = 1.
        int offsetX = (listArea.width - titleImage.getWidth()) % (length - 1)
                / (length - 2) + 1;

        // Goes from right to left, so where tabs overlap, lower-index tabs are painted over their
        // right-hand neighbours.
        for (int i = length - 1; i >= 0; i--) {
            //分类非选中图片的位置间隔
            int x;

            if (i == 0) {
                x = listArea.x;
            }
            else if (i == length - 1) {
                x = listArea.x + listArea.width - titleImage.getWidth();
            }
            else {
                x = listArea.x + i * stepX + offsetX;
            }

            // Tab images are bottom-anchored at baseY, so each tab rises above the list's top
            // edge, and the clip keeps it within its own width.
            g.setClip(x, baseY - titleImage.getHeight(), titleImage.getWidth(),
                    titleImage.getHeight());

            //画非选中状态的图片
            //绘制选项
            g.drawImage(titleImage, x, baseY, Graphics.BOTTOM | Graphics.LEFT);

            // paintSlotFrame takes the category id (1-based), while iconXOffsets takes the tab
            // index.
            paintSlotFrame(g, categoryOrder[i], x + iconXOffsets[i], baseY);
        }

        int selectedX;

        if (categoryIndex == 0) {
            selectedX = listArea.x;
        }
        else if (categoryIndex == length - 1) {
            selectedX = listArea.x + listArea.width - titleImage.getWidth();
        }
        else {
            selectedX = listArea.x + categoryIndex * stepX + offsetX;
        }

        //分类选中图片的位置
        g.setClip(selectedX, baseY - titleImage.getHeight(),
                titleImage.getWidth(),
                titleImage.getHeight());

        g.drawImage(selectorImage, selectedX, baseY, Graphics.BOTTOM | Graphics.LEFT);

        paintSlotFrame(g, categoryOrder[categoryIndex], selectedX
                + iconXOffsets[categoryIndex], baseY);

        // While the tab bar has focus, one frame in nine paints the plain tab over the highlight
        // to make it blink, and a box with the category name appears below the tab.
        if (state == 1) {
            if (tabBarFrameCount % 9 == 3) {
                g.setClip(selectedX, baseY - titleImage.getHeight(),
                        titleImage.getWidth(), titleImage.getHeight());

                g.drawImage(titleImage, selectedX, baseY, Graphics.BOTTOM
                        | Graphics.LEFT);

                paintSlotFrame(g, categoryOrder[categoryIndex], selectedX
                        + iconXOffsets[categoryIndex], baseY);
            }

            // 分类名称提示框
            g.setClip(selectedX + iconXOffsets[categoryIndex] - 2, baseY + 2,
                    chineseCharWidth * categoryNames[categoryIndex].length() + 5,
                    lineHeight + 5);

            g.setColor(255, 255, 255);

            g.drawRect(selectedX + iconXOffsets[categoryIndex] - 2, baseY + 2,
                    chineseCharWidth * categoryNames[categoryIndex].length() + 4,
                    lineHeight + 4);

            g.setColor(27, 20, 100);

            g.fillRect(selectedX + iconXOffsets[categoryIndex] - 1, baseY + 3,
                    chineseCharWidth * categoryNames[categoryIndex].length() + 3,
                    lineHeight + 3);

            g.setColor(255, 255, 255);

            g.drawString(categoryNames[categoryIndex], selectedX
                    + iconXOffsets[categoryIndex] + 1, baseY + 4,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the bordered list, its row dividers and one page of rows. Each row shows the name, the
     * non-zero stat bonuses, an equip mark on the owned tab, and either the remaining days or a
     * price.
     */
    private void paintItemList(Graphics g) {
        //框框
        g.setColor(95, 43, 95);

        g.drawRect(listArea.x, listArea.y, listArea.width, listArea.height);

        g.drawRect(listArea.x + 2, listArea.y + 2, listArea.width - 4, listArea.height
                - 4);

        g.setColor(251, 175, 93);

        g.drawRect(listArea.x + 1, listArea.y + 1, listArea.width - 2, listArea.height
                - 2);

        //区域背景
        g.setColor(96, 92, 168);

        g.fillRect(listArea.x + 3, listArea.y + 3, listArea.width - 5,
                listArea.height - 5);

        //分割线
        g.setColor(131, 245, 255);

        // Draws rowsPerPage - 1 dividers at the row boundaries, using the same (listArea.height -
        // 6) / rowsPerPage spacing as the rows.
        for (int row = 0; row < rowsPerPage - 1; row++) {
            g.drawLine(listArea.x + 3, listArea.y + (row + 1)
                    * (listArea.height - 6) / rowsPerPage + 4, listArea.x + 3
                    + listArea.width - 6, listArea.y + (row + 1) * (listArea.height - 6)
                    / rowsPerPage + 4);
        }

        int rowCount = 0;

        // An empty list still gets the frame and dividers, but no rows.
        if (itemLists[categoryIndex].size() == 0)
            return;

        // Recomputed on every paint so that purchases and sales added to or removed from the list
        // change the page count at once.
        pageCount = (itemLists[categoryIndex].size() - 1) / rowsPerPage + 1;

        // A sale can empty the last page.
        pageIndex = pageIndex > pageCount - 1 ? pageCount - 1 : pageIndex;

        //判断最后一页
        if (pageIndex == pageCount - 1) {
            // The last page shows the remainder of the list. Size 13 with 5 rows per page gives 3
            // rows, and size 10 gives 0, which becomes a full 5.
            rowCount = itemLists[categoryIndex].size() % rowsPerPage;

            if (rowCount == 0)
                rowCount = rowsPerPage;
        }
        else {
            rowCount = rowsPerPage;
        }

        for (int row = 0; row < rowCount; row++) {
            // Each row starts from the full clip again, because the stat and price drawing below
            // narrows it.
            applyClip(g);

            // slotOne is 1, the tab-bar state, so no row is highlighted while the tabs have focus.
            if (row == listIndex && state != slotOne) {
                g.setColor(153, 147, 255);

                //选中背景
                g.fillRect(listArea.x + 3, listArea.y + 3 + row
                        * (listArea.height - 6) / rowsPerPage + 1, listArea.width - 6,
                        (listArea.height - 6) / rowsPerPage);
            }

            g.setColor(255, 255, 255);

            SpriteFrame spriteFrame = (SpriteFrame) itemLists[categoryIndex].elementAt(rowsPerPage
                    * pageIndex + row);

            g.drawString(spriteFrame.name, listArea.x + 3 + iconOffsetX, listArea.y + row
                    * (listArea.height - 6) / rowsPerPage + 5,
                    Graphics.TOP | Graphics.LEFT);

            // Each non-zero bonus gets one icon cell and its number, in the order hp, mp, attack,
            // defense, speed, using icon cells 0 to 4. Zero bonuses take no space. Negative values
            // use the second digit set and are drawn without a sign. For hp 0, mp 5 and attack -3,
            // the mp icon sits at iconOffsetX and the attack icon at iconOffsetX + 2 * slotSize +
            // 3.
            if (spriteFrame.hpBonus != 0) {
                g.setClip(listArea.x + 3 + statX, listArea.y + (row + 1)
                        * (listArea.height - 6) / rowsPerPage - 6, slotSize,
                        slotSize * 2);

                g.drawImage(attributeImage, listArea.x + 3 + statX - slotSize
                        * 0, listArea.y + (row + 1) * (listArea.height - 6)
                        / rowsPerPage - 6, Graphics.TOP | Graphics.LEFT);

                if (spriteFrame.hpBonus < 0)
                    paintNegativeNumber(spriteFrame.hpBonus, g, listArea.x + 3
                            + statX + slotSize + 1, listArea.y + (row + 1)
                            * (listArea.height - 6) / rowsPerPage - 5);
                else
                    paintSmallNumber(spriteFrame.hpBonus, g, listArea.x + 3 + statX
                            + slotSize + 1, listArea.y + (row + 1)
                            * (listArea.height - 6) / rowsPerPage - 5);

                // Moves past the icon and about one slot of digits before the next bonus.
                statX += slotSize * 2 + 3;
            }

            if (spriteFrame.mpBonus != 0) {
                g.setClip(listArea.x + 3 + statX, listArea.y + (row + 1)
                        * (listArea.height - 6) / rowsPerPage - 6, slotSize,
                        slotSize * 2);

                g.drawImage(attributeImage, listArea.x + 3 + statX - slotSize
                        * 1, listArea.y + (row + 1) * (listArea.height - 6)
                        / rowsPerPage - 6, Graphics.TOP | Graphics.LEFT);

                if (spriteFrame.mpBonus < 0)
                    paintNegativeNumber(spriteFrame.mpBonus, g, listArea.x + 3
                            + statX + slotSize + 1, listArea.y + (row + 1)
                            * (listArea.height - 6) / rowsPerPage - 5);
                else
                    paintSmallNumber(spriteFrame.mpBonus, g, listArea.x + 3 + statX
                            + slotSize + 1, listArea.y + (row + 1)
                            * (listArea.height - 6) / rowsPerPage - 5);

                statX += slotSize * 2 + 3;
            }

            if (spriteFrame.attackBonus != 0) {
                g.setClip(listArea.x + 3 + statX, listArea.y + (row + 1)
                        * (listArea.height - 6) / rowsPerPage - 6, slotSize,
                        slotSize * 2);

                g.drawImage(attributeImage, listArea.x + 3 + statX - slotSize
                        * 2, listArea.y + (row + 1) * (listArea.height - 6)
                        / rowsPerPage - 6, Graphics.TOP | Graphics.LEFT);

                if (spriteFrame.attackBonus < 0)
                    paintNegativeNumber(spriteFrame.attackBonus, g, listArea.x + 3
                            + statX + slotSize + 1, listArea.y + (row + 1)
                            * (listArea.height - 6) / rowsPerPage - 5);
                else
                    paintSmallNumber(spriteFrame.attackBonus, g, listArea.x + 3 + statX
                            + slotSize + 1, listArea.y + (row + 1)
                            * (listArea.height - 6) / rowsPerPage - 5);

                statX += slotSize * 2 + 3;
            }

            if (spriteFrame.defenseBonus != 0) {
                g.setClip(listArea.x + 3 + statX, listArea.y + (row + 1)
                        * (listArea.height - 6) / rowsPerPage - 6, slotSize,
                        slotSize * 2);

                g.drawImage(attributeImage, listArea.x + 3 + statX - slotSize
                        * 3, listArea.y + (row + 1) * (listArea.height - 6)
                        / rowsPerPage - 6, Graphics.TOP | Graphics.LEFT);

                if (spriteFrame.defenseBonus < 0)
                    paintNegativeNumber(spriteFrame.defenseBonus, g, listArea.x + 3
                            + statX + slotSize + 1, listArea.y + (row + 1)
                            * (listArea.height - 6) / rowsPerPage - 5);
                else
                    paintSmallNumber(spriteFrame.defenseBonus, g, listArea.x + 3 + statX
                            + slotSize + 1, listArea.y + (row + 1)
                            * (listArea.height - 6) / rowsPerPage - 5);

                statX += slotSize * 2 + 3;
            }

            if (spriteFrame.speedBonus != 0) {
                g.setClip(listArea.x + 3 + statX, listArea.y + (row + 1)
                        * (listArea.height - 6) / rowsPerPage - 6, slotSize,
                        slotSize * 2);

                g.drawImage(attributeImage, listArea.x + 3 + statX - slotSize
                        * 4, listArea.y + (row + 1) * (listArea.height - 6)
                        / rowsPerPage - 6, Graphics.TOP | Graphics.LEFT);

                if (spriteFrame.speedBonus < 0)
                    paintNegativeNumber(spriteFrame.speedBonus, g, listArea.x + 3
                            + statX + slotSize + 1, listArea.y + (row + 1)
                            * (listArea.height - 6) / rowsPerPage - 5);
                else
                    paintSmallNumber(spriteFrame.speedBonus, g, listArea.x + 3 + statX
                            + slotSize + 1, listArea.y + (row + 1)
                            * (listArea.height - 6) / rowsPerPage - 5);

                statX += slotSize * 2 + 3;
            }

            // On the owned tab, marks the row when any equipped slot holds an item with the same
            // index.
            if (categoryOrder[categoryIndex] == ownedCategory) {
                for (int i = 0; i < getModel().items.length; i++) {
                    if (getModel().items[i] != null
                            && getModel().items[i].index == spriteFrame.index) {
                        g.setClip(listArea.x + listArea.width / 2, listArea.y - 3
                                + row * (listArea.height - 6) / rowsPerPage + 10,
                                equipMarkImage.getWidth(),
                                equipMarkImage.getHeight());

                        g.drawImage(equipMarkImage, listArea.x + listArea.width / 2,
                                listArea.y - 3 + row * (listArea.height - 6)
                                        / rowsPerPage + 10, Graphics.TOP
                                        | Graphics.LEFT);
                    }
                }
            }

            // Reset here so that the next row, and paintStatEntry later in the same frame, start
            // at iconOffsetX.
            statX = iconOffsetX;

            // categoryIndex 0 is the owned tab. Its rows with days > 0 show the remaining days,
            // and all other rows fall through to the price display.
            if (spriteFrame.days > 0 && categoryIndex == 0) {
                //期限
                g.setClip(listArea.x + 3 + priceOffsetX, listArea.y - 3 + row
                        * (listArea.height - 6) / rowsPerPage + 5 + 3, 50, 50);

                g.drawString(spriteFrame.days + "天", listArea.x + 3 + priceOffsetX,
                        listArea.y - 3 + row * (listArea.height - 6) / rowsPerPage
                                + 5 + 3, Graphics.TOP | Graphics.LEFT);
            }
            else {
                // Items with priceMode 1 show a fixed amount of 1 with the 星币 icon on the owned
                // tab, and no price in the shop tabs.
                if (spriteFrame.priceMode == 1) {
                    //价格
                    if (categoryOrder[categoryIndex] == ownedCategory) {
                        paintCoinAmount(listArea.x + 3 + priceOffsetX,
                                listArea.y + row * (listArea.height - 6)
                                        / rowsPerPage + (listArea.height - 6)
                                        / rowsPerPage / 2, slotOne, 1, g);
                    }
                }
                else {
                    // When frames[2] is 0, a single 星币 amount is shown: hitAreas[0] in shop tabs,
                    // half of hitAreas[2] on the owned tab.
                    if (spriteFrame.frames[slotTwo] == 0) {
                        if (categoryOrder[categoryIndex] != ownedCategory) {
                            paintCoinAmount(listArea.x + 3 + priceOffsetX,
                                    listArea.y + row * (listArea.height - 6)
                                            / rowsPerPage + (listArea.height - 6)
                                            / rowsPerPage / 2, slotOne,
                                    spriteFrame.hitAreas[slot0], g);
                        }
                        else {
                            paintCoinAmount(listArea.x + 3 + priceOffsetX,
                                    listArea.y + row * (listArea.height - 6)
                                            / rowsPerPage + (listArea.height - 6)
                                            / rowsPerPage / 2, slotOne,
                                    spriteFrame.hitAreas[slotTwo] / 2, g);
                        }
                    }
                    else if (spriteFrame.hitAreas[slotTwo] == 0) {
                        if (categoryOrder[categoryIndex] != ownedCategory) {
                            paintCoinAmount(listArea.x + 3 + priceOffsetX,
                                    listArea.y + row * (listArea.height - 6)
                                            / rowsPerPage + (listArea.height - 6)
                                            / rowsPerPage / 2 + 4, slotMin,
                                    spriteFrame.frames[slot0], g);
                        }
                        else {
                            paintCoinAmount(listArea.x + 3 + priceOffsetX,
                                    listArea.y + row * (listArea.height - 6)
                                            / rowsPerPage + (listArea.height - 6)
                                            / rowsPerPage / 2, slotOne,
                                    spriteFrame.frames[slotTwo] * 10 / 2, g);
                        }
                    }
                    else {
                        // When both are set, shop tabs stack the 星币 amount 8 pixels above centre
                        // and the 点券 amount 4 pixels below it. The owned tab shows half of
                        // hitAreas[2].
                        if (categoryOrder[categoryIndex] != ownedCategory) {
                            paintCoinAmount(listArea.x + 3 + priceOffsetX,
                                    listArea.y + row * (listArea.height - 6)
                                            / rowsPerPage + (listArea.height - 6)
                                            / rowsPerPage / 2 - 8, slotOne,
                                    spriteFrame.hitAreas[slot0], g);

                            paintCoinAmount(listArea.x + 3 + priceOffsetX,
                                    listArea.y + row * (listArea.height - 6)
                                            / rowsPerPage + (listArea.height - 6)
                                            / rowsPerPage / 2 + 4, slotMin,
                                    spriteFrame.frames[slot0], g);
                        }
                        else {
                            paintCoinAmount(listArea.x + 3 + priceOffsetX,
                                    listArea.y + row * (listArea.height - 6)
                                            / rowsPerPage + (listArea.height - 6)
                                            / rowsPerPage / 2, slotOne,
                                    spriteFrame.hitAreas[slotTwo] / 2, g);
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists the six duration options. An option is drawn only when selectedItem.sounds has a
     * non-zero price at that index, and its icon is 点券 for even indices and 星币 for odd ones. Needs
     * selectedItem to be non-null.
     */
    private void paintBuyDuration(Graphics g) {
        g.setClip(buyArea.x, buyArea.y, buyArea.width, buyArea.height);

        GraphicsUtil.drawPanel(g, buyArea);

        //购买天数和购买方式
        g.setColor(255, 255, 255);

        g.drawString("您要购买多久:", buyArea.x + 3, buyArea.y + 5,
                Graphics.LEFT | Graphics.TOP);

        // Row j starts at buyArea.y + rowHeight * j + font height. With rowHeight 13 and a
        // 14-pixel font, row 2 text sits 26 + 14 + 8 = 48 pixels below the panel top.
        for (int j = 0; j < durationNames.length; j++) {
            g.setClip(buyArea.x + 10, buyArea.y + rowHeight * j
                    + font.getHeight() + 3, buyArea.width, buyArea.height);

            if (selectedItem.sounds[j] != 0) {
                g.drawString(durationNames[j], buyArea.x + 10, buyArea.y
                        + rowHeight * j + font.getHeight() + 8,
                        Graphics.LEFT | Graphics.TOP);

                paintCoinAmount(buyArea.x + 50, buyArea.y + rowHeight * j
                        + font.getHeight() + 14, j % 2,
                        selectedItem.sounds[j], g);
            }
        }

        buyCursor.paint(g);
    }

    /**
     * Sums the bonuses of the previewed equipment into a 3-plus-2 stat grid and draws the preview
     * figure beside it.
     */
    private void paintEquipPanel(Graphics g) {
        if (selectedItem == null)
            return;

        g.setClip(itemArea.x, itemArea.y, itemArea.width, itemArea.height);

        GraphicsUtil.drawPanel(g, itemArea);

        int x = equipStatValues[0];

        int y = equipStatValues[1];

        int stepX = equipStatValues[2];

        int stepY = equipStatValues[3];

        int sum0 = 0;

        int sum1 = 0;

        int sum2 = 0;

        int sum3 = 0;

        int sum4 = 0;

        // When the first four slots all hold pieces of one suit, the suit's own bonuses are shown
        // instead of the sum of the pieces. If no suit entry is found, all stats show 0.
        if (commonSuitId(equipModel.equipments) != 0) {
            SpriteFrame frame = findSuitById(
                    equipModel.equipments[0].suitId);

            if (frame != null) {
                sum0 += frame.hpBonus;

                sum1 += frame.mpBonus;

                sum2 += frame.attackBonus;

                sum3 += frame.defenseBonus;

                sum4 += frame.speedBonus;
            }
        }
        else {
            for (int i = 0; i < equipModel.equipments.length; i++) {
                if (equipModel.equipments[i] != null) {
                    sum0 += equipModel.equipments[i].hpBonus;

                    sum1 += equipModel.equipments[i].mpBonus;

                    sum2 += equipModel.equipments[i].attackBonus;

                    sum3 += equipModel.equipments[i].defenseBonus;

                    sum4 += equipModel.equipments[i].speedBonus;
                }
            }
        }

        // Top row: hp, mp and attack at x, x + stepX and x + 2 * stepX. Bottom row: defense at x
        // and speed at x + 2 * stepX, leaving the middle cell empty.
        paintStatEntry(g, x, y, slotMin, sum0);

        paintStatEntry(g, x + stepX, y, slot1, sum1);

        paintStatEntry(g, x + stepX * 2, y, slotTwo, sum2);

        paintStatEntry(g, x, y + stepY, slotThree, sum3);

        paintStatEntry(g, x + stepX * 2, y + stepY, 4, sum4);

        // The figure is placed relative to itemArea on every paint, so moving the panel moves the
        // figure with it.
        equipModel.setOffset(itemArea.x + equipSlotCoords[0],
                itemArea.y + equipSlotCoords[1]);

        equipModel.setPositionXY(itemArea.x + statCoords[0],
                itemArea.y + statCoords[1]);

        equipModel.drawOverlay(g);
    }

    /**
     * Draws |value| with the regular digit set in 4-pixel cells, least significant digit in the
     * rightmost cell. For 305 the count is 3, the clip is 12 pixels wide, and 5, 0 and 3 land at x
     * + 8, x + 4 and x. Zero draws one cell.
     */
    private void paintSmallNumber(int value, Graphics g, int x, int y) {
        int absValue = Math.abs(value);

        int digitCount = 0;

        int temp = absValue;

        // maxDigit is 9, so this loop counts the digits after the first.
        while (temp > maxDigit) {
            temp /= 10;

            digitCount++;
        }

        digitCount++;

        // Clipped to exactly the digit cells, so nothing beyond them is touched.
        g.setClip(x, y, 4 * digitCount, smallDigitSheet.getHeight());

        for (int j = 0; j < digitCount; j++) {
            g.drawImage(digitsSmall[absValue % 10], x + 4
                    * (digitCount - 1 - j), y, Graphics.TOP | Graphics.LEFT);

            absValue /= 10;
        }
    }

    /**
     * Same layout as paintSmallNumber, but uses the digits cut from the first sheet. The sign is
     * not drawn.
     */
    private void paintNegativeNumber(int value, Graphics g, int x, int y) {
        int absValue = Math.abs(value);

        int digitCount = 0;

        int temp = absValue;

        while (temp > maxDigit) {
            temp /= 10;

            digitCount++;
        }

        digitCount++;

        g.setClip(x, y, 4 * digitCount, smallDigitSheet.getHeight());

        for (int j = 0; j < digitCount; j++) {
            g.drawImage(digitsNegative[absValue % 10], x + 4
                    * (digitCount - 1 - j), y, Graphics.TOP | Graphics.LEFT);

            absValue /= 10;
        }
    }

    private void paintStatEntry(Graphics g, int x, int y, int slot, int value) {
        g.setClip(
                x + itemArea.x + 3,
                y + itemArea.y - 3 + (itemArea.height - 6) / rowsPerPage + 5
                        + g.getFont().getHeight() / 2 + 8, slotSize,
                slotSize * 2);

        g.drawImage(
                attributeImage,
                x + itemArea.x + 3 - slot * slotSize,
                y + itemArea.y - 3 + (itemArea.height - 6) / rowsPerPage + 5
                        + g.getFont().getHeight() / 2 + 8,
                Graphics.TOP | Graphics.LEFT);

        if (value < 0) {
            g.setColor(255, 255, 255);

            g.drawLine(
                    x + itemArea.x + 3,
                    y + itemArea.y - 3 + (itemArea.height - 6) / rowsPerPage + 5
                            + g.getFont().getHeight() / 2 + 12,
                    x + itemArea.x + 3 + slotSize + 1,
                    y + itemArea.y - 3 + (itemArea.height - 6) / rowsPerPage + 5
                            + g.getFont().getHeight() / 2 + 12);
        }

        // The number is shifted by statX as well, which equals iconOffsetX once paintItemList has
        // finished its rows.
        paintSmallNumber(
                value,
                g,
                x + itemArea.x + 3 + statX + slotSize + 1,
                y + itemArea.y - 3 + (itemArea.height - 6) / rowsPerPage + 5
                        + g.getFont().getHeight() / 2 + 10);
    }

    /**
     * slot 0 selects the first icon (点券) and any other value selects the second (星币) by shifting
     * the image left by coinWidth inside a coinWidth clip. The amount starts 2 pixels after the
     * icon.
     */
    private void paintCoinAmount(int x, int y, int slot, int value, Graphics g) {
        int offset = slot == 0 ? 0 : 1;

        //0:点券图标 1:星币图标
        g.setClip(x, y, coinWidth, cashImage.getHeight());

        g.drawImage(cashImage, x - offset * coinWidth, y, Graphics.TOP
                | Graphics.LEFT);

        paintSmallNumber(value, g, x + coinWidth + 2, y + 2);
    }

    /**
     * Category ids are 1-based, so id 7 reads entry 6 of slotWidths and statSlotX. The label is
     * bottom-anchored at y and clipped to the strip above it.
     */
    private void paintSlotFrame(Graphics g, int category, int x, int y) {
        g.setClip(x, y - labelImage.getHeight(),
                slotWidths[category - 1], labelImage.getHeight());

        g.drawImage(labelImage, x - statSlotX[category - 1], y + 0,
                Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Replaces the canvas on the display with a nickname form. commandAction brings the canvas
     * back and, on OK, opens the duration panel for a gift.
     */
    private void showGiftForm() {
        giftForm = new Form("赠送");

        nameField = new TextField("输入您要赠送的用户昵称", "", 8, TextField.ANY);

        okCommand = new Command("确定", Command.SCREEN, GameConfig.soundVolume);

        cancelCommand = new Command("取消", Command.SCREEN, GameConfig.languageId);

        giftForm.append(nameField);

        giftForm.addCommand(okCommand);

        giftForm.addCommand(cancelCommand);

        giftForm.setCommandListener(this);

        StarGun.getDisplay().setCurrent(giftForm);
    }

    /**
     * Row top plus 2 pixels. With listArea.y 40, height 126 and 6 rows, row 3 gives 40 + 3 * 120 /
     * 6 + 2 = 102.
     */
    private void setListCursorY(int index) {
        listCursor.y = listArea.y + index * (listArea.height - 6) / rowsPerPage + 2;
    }

    /**
     * The position comes from the buyOption field, not the parameter, so buyOption must be set
     * before each call.
     */
    private void setBuyCursorY(int index) {
        buyCursor.y = buyArea.y + rowHeight * buyOption + font.getHeight() + 10;
    }

    /**
     * Maps a category id to its tab index, or -1 if no tab shows it.
     */
    private int indexOfCategory(int category) {
        for (int k = 0; k < categoryOrder.length; k++) {
            if (categoryOrder[k] == category)
                return k;
        }
        return -1;
    }

    /**
     * Y for the popup menu of a row. It divides the space from the list top down to 5 pixels above
     * the screen bottom, less layoutY[1] + 5, into rowsPerPage steps. With top 40, screen 220 and
     * layoutY[1] 60: (215 - 40 - 65) / 5 = 22 per row.
     */
    private int rowY(int index) {
        int top = listArea.y;

        int bottom = GameConfig.screenHeight - 5;

        return top + (bottom - top - layoutY[slot1] - 5)
                / rowsPerPage * index;
    }

    /**
     * Returns the shared suitId of the first four slots when all four are filled and match.
     * Otherwise, or when any is null, it returns 0. The array needs at least four entries.
     */
    private int commonSuitId(SpriteFrame[] items) {
        for (int i = 0; i < 4; i++) {
            if (items[i] == null)
                return 0;
        }

        if (items[slotMin].suitId == items[slot1].suitId
                && items[slotMin].suitId == items[slotTwo].suitId
                && items[slotMin].suitId == items[slotThree].suitId)
            return items[slotMin].suitId;

        return 0;
    }

    /**
     * Looks only in itemLists[3], the 套装 tab, and returns the first frame whose index equals the
     * id.
     */
    private SpriteFrame findSuitById(int id) {
        SpriteFrame frame = null;

        for (int i = 0; i < itemLists[slotThree].size(); i++) {
            frame = (SpriteFrame) itemLists[slotThree].elementAt(i);

            if (frame.index == id)
                return frame;
        }

        return null;
    }

    /**
     * Finds an item by index within the tab that shows the given category id.
     */
    private SpriteFrame findItemInCategory(int id, int category) {
        SpriteFrame frame = null;

        int categoryIdx = indexOfCategory(category);

        for (int i = 0; i < itemLists[categoryIdx].size(); i++) {
            frame = (SpriteFrame) itemLists[categoryIdx].elementAt(i);

            if (frame.index == id)
                return frame;
        }

        return null;
    }

    public void handlePacket(Packet packet) {
        // Every reply ends the "please wait" dialog, whatever its type.
        canvas.removeScene(tipDialog, true);

        switch (packet.getType()) {
        case 20061: // Packet 20061: test wear result
        {
            canvas.removeScene(popupMenu, true);

            // Starts the preview from the player's current equipment, then puts each item sent by
            // the server into slot type - 1, decoding image bytes when any were sent. Any
            // exception ends the loop early, and state 4 is set either way.
            try {
                for (int i = 0; i < getModel().items.length; i++) {
                    equipModel.equipments[i] = getModel().items[i];
                }

                byte[][] bytes = packet.getByteArrays(0xCF);

                int[] xOffsets = packet.getIntArray(0xD0);

                int[] yOffsets = packet.getIntArray(0xD1);

                int[] ids = packet.getIntArray(0xBF);

                int[] types = packet.getIntArray(0xD3);

                for (int i = 0; i < ids.length; i++) {
                    SpriteFrame frame = findItemInCategory(
                            ids[i], types[i]);

                    if (bytes[i].length > 0) {
                        frame.setImage(frame.name, Image.createImage(bytes[i], 0,
                                bytes[i].length), xOffsets[i], yOffsets[i]);
                    }

                    equipModel.equipments[
                            frame.type - 1] = frame;
                }
            }
            catch (Exception e1) {
            }

            state = 4;
            break;
        }
        case 20062: // Packet 20062: buy result
        {
            // Result code is at key 1 and message text at key 2. On success (0) the two balances
            // arrive at keys 0xE4 and 0xE5.
            int resultCode = packet.getInt(1);

            message = packet.getString(2);

            //0:成功
            if (resultCode == 0) { //购买成功
                getModel().speed = packet.getInt(0xE4);

                getModel().magic = packet.getInt(0xE5);

                //自己购买
                if (ownerName.equals(getModel().description)) {
                    SpriteFrame frame;

                    // A suit (type 6) adds, from each of the tabs at indices 1, 2, 4 and 6, the
                    // first piece whose suitId equals the suit's index. The shared SpriteFrame
                    // object itself is appended, so its new days also show in the shop tab.
                    if (selectedItem.type == slot6) { //套装
                        frame = new SpriteFrame();

                        for (int i = 0; i < itemLists[slot1]
                                .size(); i++) {
                            frame = (SpriteFrame) itemLists[slot1]
                                    .elementAt(i);

                            if (frame.suitId == selectedItem.index) {
                                // Duration pairs map to days: options 0 and 1 give 7, options 2
                                // and 3 give 30, and options 4 and 5 give 0, which the list treats
                                // as permanent.
                                switch (buyOption) {
                                case slot0:
                                case slot1:
                                    frame.days = 7;
                                    break;
                                case slotTwo:
                                case slotThree:
                                    frame.days = 30;
                                    break;
                                case slotFour:
                                case slot5:
                                    frame.days = 0;
                                    break;
                                default:
                                    break;
                                }

                                itemLists[slot0]
                                        .addElement(frame);

                                break;
                            }
                        }

                        for (int i = 0; i < itemLists[slotTwo]
                                .size(); i++) {
                            frame = (SpriteFrame) itemLists[slotTwo]
                                    .elementAt(i);

                            if (frame.suitId == selectedItem.index) {
                                switch (buyOption) {
                                case slot0:
                                case slot1:
                                    frame.days = 7;
                                    break;
                                case slotTwo:
                                case slotThree:
                                    frame.days = 30;
                                    break;
                                case slotFour:
                                case slot5:
                                    frame.days = 0;
                                    break;
                                default:
                                    break;
                                }

                                itemLists[slot0]
                                        .addElement(frame);

                                break;
                            }
                        }

                        for (int i = 0; i < itemLists[slotFour]
                                .size(); i++) {
                            frame = (SpriteFrame) itemLists[slotFour]
                                    .elementAt(i);

                            if (frame.suitId == selectedItem.index) {
                                switch (buyOption) {
                                case slot0:
                                case slot1:
                                    frame.days = 7;
                                    break;
                                case slotTwo:
                                case slotThree:
                                    frame.days = 30;
                                    break;
                                case slotFour:
                                case slot5:
                                    frame.days = 0;
                                    break;
                                default:
                                    break;
                                }

                                itemLists[slot0]
                                        .addElement(frame);

                                break;
                            }
                        }

                        for (int i = 0; i < itemLists[slot6]
                                .size(); i++) {
                            frame = (SpriteFrame) itemLists[slot6]
                                    .elementAt(i);

                            if (frame.suitId == selectedItem.index) {
                                switch (buyOption) {
                                case slot0:
                                case slot1:
                                    frame.days = 7;
                                    break;
                                case slotTwo:
                                case slotThree:
                                    frame.days = 30;
                                    break;
                                case slotFour:
                                case slot5:
                                    frame.days = 0;
                                    break;
                                default:
                                    break;
                                }

                                itemLists[slot0]
                                        .addElement(frame);

                                break;
                            }
                        }
                    }
                    else {
                        switch (buyOption) {
                        case slot0:
                        case slot1:
                            selectedItem.days = 7;
                            break;
                        case slotTwo:
                        case slotThree:
                            selectedItem.days = 30;
                            break;
                        case slotFour:
                        case 5:
                            selectedItem.days = 0;
                            break;
                        default:
                            break;
                        }

                        itemLists[slot0].addElement(selectedItem);
                    }
                }
            }

            // After any buy result, both confirm scenes close and focus returns to the list before
            // the result dialog opens.
            canvas.removeScene(confirmMenu, true);

            canvas.removeScene(confirmDialog, true);

            state = 0;

            String msgTitle = "";

            // The dialog title follows whether this was a purchase for the player or a gift.
            if (ownerName.equals(getModel().description)) {
                msgTitle = "购买道具";
            }
            else {
                msgTitle = "赠送道具";
            }

            TextFieldScreen textDialog = new TextFieldScreen(rectFromArray(
                    titleCoords), msgTitle, message, 2);

            canvas.changeScene(textDialog);
            break;
        }
        case 20063: // Packet 20063: wear item
        {
            canvas.removeScene(popupMenu, true);

            int resultCode = packet.getInt(1);

            // On success the item may get new image data, then becomes the equipped item in slot
            // type - 1 with its index recorded in equippedIds.
            if (resultCode == 0) {
                byte[] imageData = packet.getBytes(0xCF);

                if (imageData.length != 0) {
                    selectedItem.setImage(selectedItem.name, Image.createImage(imageData, 0,
                            imageData.length), packet.getInt(0xD0),
                            packet.getInt(0xD1));
                }

                getModel().items[selectedItem.type - 1] = selectedItem;

                getModel().equippedIds[
                        selectedItem.type - 1] = selectedItem.index;
            }
            break;
        }
        case 20064: // Packet 20064: remove item
        {
            canvas.removeScene(popupMenu, true);

            int resultCode = packet.getInt(1);

            // On success, slot type - 1 is emptied and its id is reset to 0.
            if (resultCode == 0) {
                getModel().items[
                        selectedItem.type - 1] = null;

                getModel().equippedIds[
                        selectedItem.type - 1] = 0;
            }
            break;
        }
        case 20065: // Packet 20065: 商店出售物品--需要更新面板数值
        {
            canvas.removeScene(confirmMenu, true);

            canvas.removeScene(confirmDialog, true);

            state = 0;

            int resultCode = packet.getInt(1);

            message = packet.getString(2);

            // Removes the first owned entry with the sold item's index, clearing its equip slot
            // first if that slot holds it, then applies the new balances.
            if (resultCode == 0) {
                for (int i = 0; i < itemLists[slot0]
                        .size(); i++) {
                    SpriteFrame frame = (SpriteFrame) itemLists[slot0]
                            .elementAt(i);

                    if (frame.index == selectedItem.index) {
                        if (getModel().items[frame.type - 1] != null
                                && getModel().items[frame.type - 1].index == frame.index)
                            getModel().items[frame.type - 1] = null;

                        itemLists[slot0]
                                .removeElementAt(i);
                        break;
                    }
                }

                getModel().speed = packet.getInt(0xE4);

                getModel().magic = packet.getInt(0xE5);

            }

            canvas.removeScene(confirmMenu, true);

            canvas.removeScene(confirmDialog, true);

            state = 0;

            //道具已售出
            if (message != null) {
                TextFieldScreen textDialog = new TextFieldScreen(rectFromArray(
                        titleCoords), "出售道具", message, 2);
                canvas.changeScene(textDialog);
            }

            break;
        }
        case 20066: // 购买点卷
        {
            // Ends the SMS wait. Key 1 is read but not branched on, so the message and balances
            // are applied whatever it holds.
            canvas.removeScene(waitDialog, true);

            purchasePending = false;

            packet.getInt(1);

            String msg = packet.getString(2);

            getModel().speed = packet.getInt(0xE4);

            getModel().magic = packet.getInt(0xE5);

            TextFieldScreen textDialog = new TextFieldScreen(rectFromArray(
                    titleCoords), "购买点券", msg, 2);

            canvas.changeScene(textDialog);
        }
        }
    }

    /**
     * Handles the replies of the menus and dialogs this screen opens. Code 120 cancels, code 110
     * acts on the entry selected in the menu for the current state, and code 555 comes from the
     * "not enough 点券" dialog.
     */
    public void handleEvent(Event event) {
        // Event 120 closes the open dialog: the confirm pair in states 7, 8 and 9, otherwise the
        // popup menu. Either way, focus returns to the list.
        if (event.getCode() == 120) {
            if (state == 7 || state == 8 || state == 9) {
                canvas.removeScene(confirmMenu, true);

                canvas.removeScene(confirmDialog, true);

                state = 0;
            }
            else {
                //点击退出菜单.
                canvas.removeScene(popupMenu, true);

                state = 0;
            }
        }
        else if (event.getCode() == 110) {
            if (state == 2) //选择操作菜单
            {
                // Replies: try-on arrives as 20061. Purchase opens the duration panel for the
                // player, skipping option 0 when it has no price. Gift asks for a nickname first.
                switch (popupMenu.getSelected()) {
                case 0: //试穿
                    getSocket().send(PacketFactory.encodeCoords(selectedItem.index,
                            selectedItem.type));

                    canvas.changeScene(tipDialog);
                    break;
                case 1: //购买
                    canvas.removeScene(popupMenu, true);

                    ownerName = getModel().description;

                    buyOption = 0;

                    if (itemLists[categoryIndex].size() > 0
                            && selectedItem.sounds[buyOption] == 0)
                        buyOption++;

                    setBuyCursorY(buyOption);

                    state = 3;
                    break;
                case 2: //赠送
                    showGiftForm();
                    break;
                case 3: //返回
                    canvas.removeScene(popupMenu, true);

                    state = 0;
                    break;
                default:
                    break;
                }
            }
            else if (state == 5) //我的装备菜单
            {
                switch (popupMenu.getSelected()) {
                case 0: //查看
                    getSocket().send(PacketFactory.encodeCoords(selectedItem.index,
                            selectedItem.type));

                    canvas.changeScene(tipDialog);
                    break;
                case 1: //脱/ 穿
                    // If the item's slot holds this same item, the request sent is the remove
                    // request (reply 20064). Otherwise it is the wear request (reply 20063),
                    // whether the slot is empty or holds something else.
                    if (getModel().items[selectedItem.type - 1] != null) {
                        if (getModel().items[
                                selectedItem.type - 1].index == selectedItem.index)
                            getSocket().send(
                                    PacketFactory.encodeState64(selectedItem.index));
                        else
                            getSocket().send(
                                    PacketFactory.encodeState63(selectedItem.index));
                    }
                    else {
                        getSocket().send(PacketFactory.encodeState63(
                                selectedItem.index));
                    }

                    canvas.changeScene(tipDialog);

                    state = 0;
                    break;
                case 2: //出售
                {
                    canvas.removeScene(popupMenu, true);

                    // Sale price: a permanent item (days 0) sells for half of sounds[5], and a
                    // timed one for 1. If that comes to 0 the price is sounds[4] * 5, and
                    // priceMode 1 overrides everything with 1. Example: permanent, sounds[5] = 0,
                    // sounds[4] = 20 gives 100.
                    int price = selectedItem.days == 0 ? selectedItem.sounds[5] / 2
                            : 1;

                    int coins = price == 0 ? selectedItem.sounds[4] * 5
                            : price;

                    if (selectedItem.priceMode == 1)
                        coins = 1;

                    state = 8;

                    confirmDialog = new TextFieldScreen(
                            horizontalRect(buttonCoords[0], buttonCoords[1],
                                    buttonCoords[2]), "出售道具",
                            "您确认以" + coins + "G 出售" + selectedItem.name.trim()
                                    + "么？",
                            2);

                    canvas.addScene(confirmDialog);

                    confirmMenu = new MenuScreen(horizontalRect(buttonCoords[3],
                            buttonCoords[4], buttonCoords[5]),
                            sellMenuItems, 1, this);

                    canvas.changeScene(confirmMenu);
                    break;
                }
                case 3: //返回
                    canvas.removeScene(popupMenu, true);

                    state = 0;
                    break;
                default:
                    break;
                }
            }
            else if (state == 7) { //确定菜单
                switch (confirmMenu.getSelected()) {
                case 0:
                    // Only 点券 (even) options are checked against the magic balance here. Falling
                    // short closes the confirm and offers to buy 点券 through event 555.
                    if (buyOption % 2 == 0
                            && selectedItem.sounds[buyOption] > getModel().magic) //点卷不足
                    {
                        canvas.removeScene(confirmMenu, true);

                        canvas.removeScene(confirmDialog, true);

                        state = 0;

                        TextFieldScreen textDialog = new TextFieldScreen(
                                rectFromArray(titleCoords), "购买道具",
                                "您不够点券买" + selectedItem.name, 2);

                        textDialog.setEventCode(555); //购买点卷

                        textDialog.setListener(this);

                        canvas.changeScene(textDialog);
                    }
                    else {
                        //购买物品
                        getSocket().send(
                                PacketFactory.encodeCoordsName(selectedItem.index,
                                        ownerName, buyOption,
                                        selectedItem.type));

                        canvas.changeScene(tipDialog);
                    }
                    break;
                case 1:
                    canvas.removeScene(confirmMenu, true);

                    canvas.removeScene(confirmDialog, true);

                    state = 0;
                    break;
                default:
                    break;
                }
            }
            else if (state == 8) { // 出售的确认窗口
                switch (confirmMenu.getSelected()) {
                case 0:
                    getSocket().send(
                            PacketFactory.encodeState65(selectedItem.index));

                    canvas.changeScene(tipDialog);
                    break;
                case 1:
                    canvas.removeScene(confirmMenu, true);

                    canvas.removeScene(confirmDialog, true);

                    state = 0;
                    break;
                default:
                    break;
                }
            }
            else if (state == 9) //点卷确定菜单
            {
                switch (confirmMenu.getSelected()) {
                case 0:
                    boolean diaSucess = false;

                    canvas.removeScene(confirmMenu, true);

                    canvas.removeScene(confirmDialog, true);

                    state = 0;

                    // A failed or throwing SmsSender.send leaves diaSucess false. The player then
                    // sees fallbackMessage and, if a URL is set, the platform is asked to open it.
                    try {
                        diaSucess = SmsSender.send(
                                GameConfig.serverHost.getBytes("UTF-8"),
                                GameConfig.skinName, 0);
                    }
                    catch (Exception error) {
                    }

                    // On success, postRender shows the wait dialog until reply 20066 or the
                    // timeout.
                    if (diaSucess) {
                        canvas.changeScene(waitDialog);

                        purchasePending = true;

                        purchaseStartTime = System.currentTimeMillis();
                    }
                    else {
                        TextFieldScreen textDialog = new TextFieldScreen(
                                rectFromArray(titleCoords), "购买点券",
                                fallbackMessage, 2);

                        canvas.changeScene(textDialog);

                        //弹出购买链接.
                        if (fallbackUrl != null && fallbackUrl.length() > 0) {
                            try {
                                canvas.getMidlet()
                                        .platformRequest(fallbackUrl);
                            }
                            catch (Exception e) {
                            }
                        }
                    }

                    break;
                case 1:
                    canvas.removeScene(confirmMenu, true);

                    canvas.removeScene(confirmDialog, true);

                    state = 0;
                    break;
                default:
                    break;
                }
            }
        }
        else if (event.getCode() == 555) {
            state = 9;

            confirmDialog = new TextFieldScreen(
                    horizontalRect(buttonCoords[0], buttonCoords[1],
                            buttonCoords[2]), "购买点券",
                    GameConfig.token, 2);

            canvas.addScene(confirmDialog);

            confirmMenu = new MenuScreen(horizontalRect(buttonCoords[3],
                    buttonCoords[4], buttonCoords[5]),
                    purchaseMenuItems, 1, this);

            canvas.changeScene(confirmMenu);
        }
    }

    /**
     * Handles one key group per call, in the priority order up/down, left/right, select (keys[4]),
     * back (keys[6]), 点券 purchase (keys[5]). Pointer release handlers feed this method by setting
     * the same flags.
     */
    public void process(boolean[] keys, Graphics g) {
        // 判定方向键
        if (keys[0] || keys[1]) {
            switch (state) {

            case 0: // 列表中选中某物品
            {
                // keys[0] moves up. Moving above the first row hands focus to the tab bar and
                // returns to page 0. Moving past the last row wraps to row 0: on a last page of 3
                // rows, row 3 becomes 0.
                listIndex += keys[0] ? -1 : 1;

                int rowCount;

                if (pageIndex == pageCount - 1) {
                    rowCount = itemLists[categoryIndex].size() % rowsPerPage;

                    if (rowCount == 0)
                        rowCount = rowsPerPage;
                }
                else {
                    rowCount = rowsPerPage;
                }

                if (listIndex < 0) {
                    state = 1;

                    listIndex = 0;

                    pageIndex = 0;

                    //分类选择
                }
                else if (listIndex > rowCount - 1) {
                    listIndex = 0;

                }

                //数据安全
                if (rowsPerPage * pageIndex + listIndex < itemLists[categoryIndex].size()
                        && itemLists[categoryIndex].size() > 0) {
                    selectedItem = (SpriteFrame) itemLists[categoryIndex].elementAt(rowsPerPage
                            * pageIndex + listIndex);
                }
                else {
                    selectedItem = null;
                }

                setListCursorY(listIndex);
                break;
            }

            case 1: //分类选择
                // Down moves focus from the tab bar into the list. Up keeps it on the tabs.
                state = keys[1] ? 0 : 1;

                if (rowsPerPage * pageIndex + listIndex < itemLists[categoryIndex].size()
                        && itemLists[categoryIndex].size() > 0) {
                    selectedItem = (SpriteFrame) itemLists[categoryIndex].elementAt(rowsPerPage
                            * pageIndex + listIndex);

                }
                else {
                    selectedItem = null;
                }

                break;
            case 3: //购买时间选择,星币或点卷
                // Steps and wraps within 0 to 5, then steps once more past an option with no price
                // and wraps again. With sounds {0, 5, 0, 0, 10, 20}, pressing up on option 1 gives
                // 0, then -1, which wraps to 5. Only one priceless option is skipped per press.
                buyOption += keys[0] ? -1 : 1;

                buyOption = buyOption >= durationNames.length ? 0 : buyOption;

                buyOption = buyOption < 0 ? durationNames.length - 1
                        : buyOption;

                if (itemLists[categoryIndex].size() > 0
                        && selectedItem.sounds[buyOption] == 0) {
                    buyOption += keys[0] ? -1 : 1;
                }

                buyOption = buyOption >= durationNames.length ? 0 : buyOption;

                buyOption = buyOption < 0 ? durationNames.length - 1
                        : buyOption;

                setBuyCursorY(buyOption);
                break;
            default:
                break;
            }

            canvas.beginFrame();

        }
        else if (keys[2] || keys[3]) {
            switch (state) {
            case 0: //内容翻页
                // Pages wrap in both directions, and the cursor returns to the first row of the
                // new page.
                pageIndex += keys[2] ? -1 : 1;

                pageIndex = pageIndex > pageCount - 1 ? 0 : pageIndex;

                pageIndex = pageIndex < 0 ? pageCount - 1 : pageIndex;

                listIndex = 0;

                if (rowsPerPage * pageIndex + listIndex < itemLists[categoryIndex].size()
                        && itemLists[categoryIndex].size() > 0) {
                    selectedItem = (SpriteFrame) itemLists[categoryIndex].elementAt(rowsPerPage
                            * pageIndex + listIndex);

                }
                else {
                    selectedItem = null;
                }

                setListCursorY(listIndex);
                break;
            case 1:
                // Tabs wrap between 0 and 6, and the page resets. selectedItem is refreshed when
                // focus next enters the list.
                categoryIndex += keys[3] ? 1 : -1;

                categoryIndex = categoryIndex > 6 ? 0 : categoryIndex;

                categoryIndex = categoryIndex < 0 ? 6 : categoryIndex;

                pageIndex = 0;

                pageCount = (itemLists[categoryIndex].size() - 1) / rowsPerPage
                        + 1;
                break;
            default:
                break;
            }

            canvas.beginFrame();

        }
        else if (keys[4]) { // 选定
            // Select does nothing on a row with no item (an empty category, or the row of an item
            // just sold), even from the tab bar.
            if (rowsPerPage * pageIndex + listIndex >= itemLists[categoryIndex].size())
                return;

            switch (state) {
            case 0:
            case 4:
                // The owned tab opens the view/wear/sell menu, with the unequip wording when any
                // slot holds this item. Other tabs open the try-on/buy/gift menu.
                if (categoryOrder[categoryIndex] == ownedCategory) {
                    if (rowsPerPage * pageIndex + listIndex < itemLists[categoryIndex].size()
                            && itemLists[categoryIndex].size() > 0)
                        selectedItem = (SpriteFrame) itemLists[categoryIndex].elementAt(rowsPerPage
                                * pageIndex + listIndex);
                    else
                        selectedItem = null;

                    state = 5;

                    subArea = horizontalRect(rowY(listIndex), layoutY[slotMin],
                            layoutY[slot1]);

                    String[] items = equipMenuItems;

                    for (int i = 0; i < getModel().items.length; i++) {
                        if (getModel().items[i] != null
                                && getModel().items[i].index == selectedItem.index)
                            items = unequipMenuItems;
                    }

                    popupMenu = new MenuScreen(subArea, items, 1, this);

                    canvas.changeScene(popupMenu);
                }
                else {
                    state = 2;

                    subArea = horizontalRect(rowY(listIndex), layoutY[slotMin],
                            layoutY[slot1]);

                    popupMenu = new MenuScreen(subArea, buyMenuItems, 1,
                            this);

                    canvas.changeScene(popupMenu);
                }
                break;
            case 1:
                state = 0;

                if (rowsPerPage * pageIndex + listIndex < itemLists[categoryIndex].size()
                        && itemLists[categoryIndex].size() > 0) {
                    selectedItem = (SpriteFrame) itemLists[categoryIndex].elementAt(rowsPerPage
                            * pageIndex + listIndex);
                }
                else {
                    selectedItem = null;
                }
                break;
            case 3: //点卷or星币选定 buyOption
                // Builds the confirm text from the chosen price and duration. For a gift, the
                // recipient's name is added, for example "您确认花费15点券 赠送1周的…给…么？".
                int price = selectedItem.sounds[buyOption];
                String unit = buyOption % 2 == 0 ? "点券" : "星币";
                state = 7;

                String title = "";

                String text = "";

                String[] items = null;

                //自己购买
                if (ownerName.equals(getModel().description)) {
                    // An ownerName equal to the player's own nickname is treated as buying
                    // for oneself. Anything else is a gift to ownerName, with its own title, menu
                    // and wording.
                    title = "购买道具";
                    items = new String[] { "购买", "取消" };
                    text = "您确认花费" + price + unit + " 购买"
                            + durationNames[buyOption] + "的" + selectedItem.name + "么？";
                }
                else {
                    title = "赠送道具";
                    items = new String[] { "赠送", "取消" };
                    text = "您确认花费" + price + unit + " 赠送"
                            + durationNames[buyOption] + "的" + selectedItem.name + "给"
                            + ownerName + "么？";
                }

                confirmDialog = new TextFieldScreen(horizontalRect(buttonCoords[0],
                        buttonCoords[1], buttonCoords[2]),
                        title, text, 2);

                canvas.addScene(confirmDialog);

                confirmMenu = new MenuScreen(horizontalRect(buttonCoords[3],
                        buttonCoords[4], buttonCoords[5]), items,
                        1, this);

                canvas.changeScene(confirmMenu);
                break;
            default:
                break;
            }

            canvas.beginFrame();

        }
        else if (keys[6]) { // 退出
            switch (state) {
            // Leaving from the list or the tab bar tells the listener with event 9999 and removes
            // this screen.
            case 0: //列表中退出
            case 1: //分类选择退出
                listener.handleEvent(new Event(9999, 90,
                        this));

                canvas.removeScene(this, true);
                break;
            case 3: //购买时间方式选择
            case 4: //试穿
                // Back from the duration panel or the preview returns to the popup menu for the
                // current row. For shop tabs it also resets the duration choice to 0.
                if (categoryOrder[categoryIndex] != ownedCategory) {
                    state = 2;

                    subArea = horizontalRect(rowY(listIndex), layoutY[slotMin],
                            layoutY[slot1]);

                    popupMenu = new MenuScreen(subArea, buyMenuItems, 1,
                            this);

                    canvas.changeScene(popupMenu);

                    buyOption = 0;

                    setBuyCursorY(buyOption);
                }
                else {
                    state = 5;

                    subArea = horizontalRect(rowY(listIndex), layoutY[slotMin],
                            layoutY[slot1]);

                    String[] items = equipMenuItems;

                    for (int i = 0; i < getModel().items.length; i++) {
                        if (getModel().items[i] != null
                                && getModel().items[i].index == selectedItem.index)
                            items = unequipMenuItems;
                    }

                    popupMenu = new MenuScreen(subArea, items, 1, this);

                    canvas.changeScene(popupMenu);
                }
                break;
            default:
                break;
            }

            canvas.beginFrame();

        }
        else if (keys[5]) { //购买点卷
            // Opens the 点券 purchase confirm from any state.
            state = 9; //购买点卷

            confirmDialog = new TextFieldScreen(
                    horizontalRect(buttonCoords[0], buttonCoords[1],
                            buttonCoords[2]), "购买点券",
                    GameConfig.token, 2);

            canvas.addScene(confirmDialog);

            confirmMenu = new MenuScreen(horizontalRect(buttonCoords[3],
                    buttonCoords[4], buttonCoords[5]),
                    purchaseMenuItems, 1, this);

            canvas.changeScene(confirmMenu);
        }
    }

    /**
     * Cancel returns to the canvas and leaves the popup menu and state unchanged. OK stores the
     * trimmed nickname as the recipient, closes the popup and opens the duration panel, so the
     * confirm and the purchase request both name that recipient.
     */
    public void commandAction(Command cmd, Displayable disp) {
        //赠送界面
        if (cmd == cancelCommand)
            StarGun.getDisplay().setCurrent(canvas);
        else if (cmd == okCommand) {
            ownerName = nameField.getString().trim();
            //赠送

            setBuyCursorY(buyOption);

            StarGun.getDisplay().setCurrent(canvas);

            canvas.removeScene(popupMenu, true);

            buyOption = 0;

            if (itemLists[categoryIndex].size() > 0
                    && selectedItem.sounds[buyOption] == 0)
                buyOption++;

            setBuyCursorY(buyOption);

            state = 3;
        }
    }

    /**
     * Tap handling. In state 3 a tap picks a duration row, in state 4 it is ignored, and otherwise
     * it moves focus to a tab or a row without opening anything.
     */
    public void onPointerPress(int x, int y) {
        if (state == 3) { // 购买时间方式选择中
            if (buyArea.contains(x, y)) {
                chooseBuyDuration(x, y);

                setBuyCursorY(buyOption);
            }

        }
        else if (state == 4) { //试穿
        }
        else {
            if (tabArea.contains(x, y)) { //分类内容

                state = 1;

                // Tab from x divided by the tab spacing, capped at 6. With the tap 50 pixels in
                // and a spacing of 23, the tab is 2.
                categoryIndex = (x - tabArea.x)
                        / ((listArea.width - titleImage.getWidth()) / (categoryOrder.length - 1));

                categoryIndex = Math.abs(categoryIndex);

                categoryIndex = categoryIndex > 6 ? 6 : categoryIndex;

            }
            else if (listRegion.contains(x, y)) { //列表

                state = 0;
                //定位

                listIndex = (y - listRegion.y)
                        / (listRegion.height / rowsPerPage);

                clampListCursor();
            }
        }
    }

    /**
     * Turns a release into key flags for the next process call. In state 4 a release selects. In
     * state 3 a release inside the panel picks and confirms a duration, and one outside goes back.
     * A release on a list row opens that row's menu.
     */
    public void onPointerRelease(int x, int y) {
        if (state == 4) //试穿
            canvas.keys[4] = true; //触发选定事件

        else if (state == 3) { // 购买时间方式选择中
            if (buyArea.contains(x, y)) {
                chooseBuyDuration(x, y);

                setBuyCursorY(buyOption);

                canvas.keys[4] = true; //触发选定事件

            }
            else
                canvas.keys[6] = true; //触发返回事件
        }
        else {
            if (tabArea.contains(x, y)) { //分类内容

                state = 1;

                this.listIndex = 0;

                pageIndex = 0;

                clampListCursor();

                categoryIndex = (x - tabArea.x)
                        / ((listArea.width - titleImage.getWidth()) / (categoryOrder.length - 1));

                categoryIndex = Math.abs(categoryIndex);

                categoryIndex = categoryIndex > 6 ? 6 : categoryIndex;
            }
            else if (listRegion.contains(x, y)) { //列表

                state = 0;

                this.listIndex = (y - listRegion.y)
                        / (listRegion.height / rowsPerPage);

                clampListCursor();

                if (rowsPerPage * pageIndex + listIndex < itemLists[categoryIndex].size()
                        && itemLists[categoryIndex].size() > 0)
                    selectedItem = (SpriteFrame) itemLists[categoryIndex].elementAt(rowsPerPage
                            * pageIndex + listIndex);
                else
                    selectedItem = null;

                canvas.keys[4] = true; //触发选定事件

            }
            else if (sellButtonArea.contains(x, y)) //购买点卷
            {
                canvas.keys[5] = true; //触发购买点卷事件

            }
            else if (closeButtonArea.contains(x, y)) { //弹出返回主游戏菜单.

                canvas.keys[6] = true;

            }
            else if (hitTest(0, listArea.y + listArea.height / 2
                    - leftArrow.height / 2, listArea.x, leftArrow.height, x, y)) //左箭

            {
                if (state == 0)
                    canvas.keys[2] = true; //触发上一页事件

            }
            else if (hitTest(listArea.x + listArea.width + arrowGap, listArea.y
                    + listArea.height / 2 - leftArrow.height / 2, listArea.x,
                    leftArrow.height, x, y)) //右箭

            {
                if (state == 0)
                    canvas.keys[3] = true; //触发下一页事件

            }
        }
    }

    /**
     * Dragging behaves like pressing, so focus follows the finger across tabs and rows.
     */
    public void onPointerDrag(int x, int y) {
        if (state == 3) { // 购买时间方式选择中
            if (buyArea.contains(x, y)) {
                chooseBuyDuration(x, y);

                setBuyCursorY(buyOption);
            }

        }
        else if (state == 4) { //试穿
        }
        else {
            if (tabArea.contains(x, y)) { //分类内容

                state = 1;

                categoryIndex = (x - tabArea.x)
                        / ((listArea.width - titleImage.getWidth()) / (categoryOrder.length - 1));

                categoryIndex = Math.abs(categoryIndex);

                categoryIndex = categoryIndex > 6 ? 6 : categoryIndex;

            }
            else if (listRegion.contains(x, y)) { //列表

                state = 0;
                //定位

                listIndex = (y - listRegion.y)
                        / (listRegion.height / rowsPerPage);

                clampListCursor();
            }
        }
    }

    /**
     * Unlike key movement, a row past the end of the page is clamped to the last row instead of
     * wrapping. A negative row hands focus to the tab bar.
     */
    private void clampListCursor() {
        int rowCount;

        if (pageIndex == pageCount - 1) {
            rowCount = itemLists[categoryIndex].size() % rowsPerPage;

            if (rowCount == 0) {
                rowCount = rowsPerPage;
            }
        }
        else {
            rowCount = rowsPerPage;
        }

        if (listIndex < 0) {
            state = 1;

            listIndex = 0;

            pageIndex = 0;
        }
        else if (listIndex > rowCount - 1) {
            listIndex = rowCount - 1;

        }

        setListCursorY(listIndex);
    }

    /**
     * Maps a tap's y inside buyArea to a duration option by its distance above the panel bottom.
     */
    private void chooseBuyDuration(int x, int y) {
        // If hitAreas[0] is 0, only the even (点券) options 0, 2 and 4 can be picked, one per pair
        // of rows. With buyArea y 100, height 100, a 14-pixel font and rowHeight 13, a tap at y
        // 150 gives 2 - 35 / 26 = 1, so option 2.
        if (selectedItem.hitAreas[slotMin] == 0) {
            buyOption = 2 - (buyArea.height - 8 + buyArea.y - y - font.getHeight()
                    / 2)
                    / (rowHeight * 2);

            buyOption = buyOption >= 2 ? 2 : buyOption;

            buyOption = buyOption < 0 ? 0 : buyOption;

            buyOption *= 2;

        }
        else if (selectedItem.frames[slotMin] == 0) {
            // If frames[0] is 0, only the odd (星币) options 1, 3 and 5 can be picked, using the
            // same paired-row mapping.
            buyOption = 2 - (buyArea.height - 8 + buyArea.y - y + font.getHeight()
                    / 2)
                    / (rowHeight * 2);

            buyOption = buyOption >= 2 ? 2 : buyOption;

            buyOption = buyOption < 0 ? 0 : buyOption;

            switch (buyOption) {
            case 0:
                buyOption = 1;
                break;
            case 1:
                buyOption = 3;
                break;
            case 2:
                buyOption = 5;
                break;
            default:
                break;
            }
        }
        else {
            // Otherwise each of the six rows maps to its own option. With the same panel, a tap at
            // y 150 gives 5 - 42 / 13 = 2.
            buyOption = 5 - (buyArea.height - 8 + buyArea.y - y) / rowHeight;

            buyOption = buyOption >= durationNames.length ? durationNames.length - 1
                    : buyOption;

            buyOption = buyOption < 0 ? 0 : buyOption;
        }
    }
}
