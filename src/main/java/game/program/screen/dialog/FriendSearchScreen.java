/*
 * Lets the player look up online users by nickname and act on the hits. A native LCDUI form
 * collects the text, and commandAction sends the search over the socket and shows waitScreen.
 * handlePacket then fills three parallel result vectors and opens an ItemListScreen, or opens a
 * message dialog when nothing matched. Event 100 opens a three-entry option menu beside the list's
 * selected row, and event 110 acts on its choice by sending a profile or friend-add request whose
 * reply opens MatchResultScreen or a message. The _modal flag stays true until a search is sent,
 * and it decides both whether postRender draws and whether cancel closes this screen.
 */
package game.program.screen.dialog;

import game.engine.ImageCache;
import game.engine.common.Rect;
import game.engine.event.Event;
import game.program.FormNavigator;
import game.program.GameConfig;
import game.program.GraphicsUtil;
import game.program.data.Packet;
import game.program.data.PacketFactory;
import game.program.model.Role;
import game.program.model.SpriteFrame;
import game.program.screen.ControlScreen;
import game.program.screen.ItemListScreen;
import game.program.screen.MenuScreen;
import game.program.screen.ShotScreen;
import game.program.screen.TextFieldScreen;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * 好友查询界面
 */
public class FriendSearchScreen extends ControlScreen implements CommandListener {
    private Form searchForm = null;
    private TextField nameField = null;
    private Command okCommand = null;
    private Command cancelCommand = null;
    private TiledLayer background = null;
    private Image handleImage = null;
    private Image addFriendImage = null;
    /**
     * resultNames, resultLevels and resultTitles are parallel: index i of each describes the same
     * hit, and it matches row i of friendList, which is how the selected nickname is recovered for
     * later requests.
     */
    private Vector resultNames = new Vector();
    private Vector resultLevels = new Vector();
    private Vector resultTitles = new Vector();
    private String searchText = "";
    private TextFieldScreen errorDialog = null;
    /**
     * True while only the native form has been shown. It is cleared once a search is sent, after
     * which postRender paints and cancel no longer removes this screen.
     */
    private boolean _modal = true;
    private ItemListScreen friendList = null;
    private Rect dialogRect = null;
    private TextFieldScreen messageDialog = null;
    private int handleOffset;
    private int handleWidth;
    private int margin;
    private int itemTextOffset;
    private int labelIndent;
    private int menuOffsetX;
    /**
     * Index 0 is the option menu's width and index 1 its height; the height also keeps the menu
     * above the screen's bottom edge.
     */
    private int menuSize[] = null;
    private MenuScreen optionMenu = null;
    private ShotScreen waitScreen = null;

    /**
     * getSelected() indexes into this array, so case 110 treats 0 as view, 1 as add friend and 2
     * as back.
     */
    private final String menuLabels[] = {"查看", "好友", "返回"};

    public FriendSearchScreen() {
        super(150);
    }

    /**
     * The layout values come from lookupValue/loadIntArray slots 0–7 in a fixed order, and the
     * search form opens at the end, so it appears as soon as the screen is initialised.
     */
    public void init() {
        this.waitScreen = new ShotScreen();
        this.waitScreen.setState(3);
        this.background = GraphicsUtil.loadTiledLayer("/ui/rhombus.png");

        this.handleImage = ImageCache.getImage("/ui/handle.png");
        this.addFriendImage = ImageCache.getImage("/ui/addFriend.png");
        this.margin = lookupValue(0);
        this.handleOffset = lookupValue(1);
        this.handleWidth = lookupValue(2);
        this.itemTextOffset = lookupValue(3);
        this.labelIndent = lookupValue(4);
        this.dialogRect = rectFromArray(loadIntArray(5));
        this.menuSize = loadIntArray(6);
        this.menuOffsetX = lookupValue(7);
        buildSearchForm();
    }

    /**
     * Nothing is drawn until a search has been sent. softKeySwap picks which bottom corner gets
     * the handle and which gets the add-friend image. Each image is clipped first, so only
     * handleWidth pixels of handle.png show, with handleOffset shifting the image left inside that
     * window. Any other softKeySwap value draws only the background. Anchor 20 is Graphics.TOP |
     * Graphics.LEFT.
     */
    public void postRender(Graphics g) {
        if (!this._modal) {
            // draw background
            this.background.paint(g);
            // draw handles
            if (GameConfig.softKeySwap == 1) {
                g.setClip(GameConfig.screenWidth - this.margin - this.handleWidth, GameConfig.screenHeight - this.margin - this.handleImage.getHeight(), this.handleWidth, this.handleImage.getHeight());
                g.drawImage(this.handleImage, GameConfig.screenWidth - this.margin - this.handleWidth - this.handleOffset, GameConfig.screenHeight - this.margin - this.handleImage.getHeight(), 20);
                // draw addFriend button
                g.setClip(this.margin, GameConfig.screenHeight - this.margin - this.addFriendImage.getHeight(), this.addFriendImage.getWidth(), this.addFriendImage.getHeight());
                g.drawImage(this.addFriendImage, margin, GameConfig.screenHeight - this.margin - this.addFriendImage.getHeight(), 20);
            } else if (GameConfig.softKeySwap == 0) {
                g.setClip(this.margin, GameConfig.screenHeight - this.margin - this.handleImage.getHeight(), this.handleWidth, this.handleImage.getHeight());
                g.drawImage(this.handleImage, this.margin - this.handleOffset, GameConfig.screenHeight - this.margin - this.handleImage.getHeight(), 20);
                // draw addFriend button
                g.setClip(GameConfig.screenWidth - this.margin - this.handleWidth, GameConfig.screenHeight - this.margin - this.addFriendImage.getHeight(), this.addFriendImage.getWidth(), this.addFriendImage.getHeight());
                g.drawImage(this.addFriendImage, GameConfig.screenWidth - this.margin - this.handleWidth, GameConfig.screenHeight - this.margin - this.addFriendImage.getHeight(), 20);
            }
        }
    }


    /**
     * A new form is built on every call: from init, and again for events 130 and 220 so the player
     * can search again. Both commands report to commandAction.
     */
    private void buildSearchForm() {
        this.searchForm = new Form("查找");
        // The field accepts at most 8 characters of any kind.
        this.nameField = new TextField("请输入您要查找的用户昵称:", "", 8, TextField.ANY);
        this.okCommand = new Command("确定", Command.SCREEN, GameConfig.soundVolume);
        this.cancelCommand = new Command("取消", Command.SCREEN, GameConfig.languageId);
        this.searchForm.append(this.nameField);
        this.searchForm.addCommand(this.okCommand);
        this.searchForm.addCommand(this.cancelCommand);
        this.searchForm.setCommandListener(this);
        FormNavigator.getInstance().show(this.searchForm, this.id);
    }

    public void handlePacket(Packet p) {
        switch (p.getType()) {
            // This reply type answers the profile request sent from case 110. Field 1 is a status,
            // and per the existing note 0 means success.
            case 20050: {
                int status = p.getInt(1);
                if (status == 0) {// == 0 : success
                    int variant = p.getInt(226);
                    int level = p.getInt(246);
                    String battleTitle = p.getString(247);
                    int roleType = p.getInt(225);
                    int roleNo = p.getInt(244);
                    int hatid[] = p.getIntArray(252);
                    byte roleImage[][] = p.getByteArrays(253);
                    int imageOffsetX[] = p.getIntArray(208);
                    int imageOffsetY[] = p.getIntArray(209);
                    int win = p.getInt(234);
                    int lose = p.getInt(235);
                    // Exactly five frame slots are built. A slot stays null when its hatid is -1
                    // or its image bytes are empty, so Role receives gaps for the missing parts.
                    SpriteFrame frames[] = new SpriteFrame[5];
                    for (int i = 0; i < 5; i++) {
                        if (hatid[i] != -1 && roleImage[i].length != 0) {
                            Image image = Image.createImage(roleImage[i], 0, roleImage[i].length);
                            frames[i] = new SpriteFrame(image, imageOffsetX[i], imageOffsetY[i]);
                        }
                    }
                    // The name comes from the list row that is still selected, so friendList and
                    // resultNames must not change between the request and this reply.
                    Role friendRole = new Role(roleType, roleNo, (String) this.resultNames.elementAt(this.friendList.getSelectedIndex()), 0, true, variant, true, frames);
                    // This screen is passed as listener so the profile screen can report back when
                    // it closes.
                    canvas.changeScene(new MatchResultScreen(friendRole, level, battleTitle, win, lose, this));
                } else {
                    this.messageDialog = new TextFieldScreen(this.dialogRect, "提示", "查看失败", 2);
                    this.messageDialog.setListener(this);
                    canvas.changeScene(this.messageDialog);
                }
                // waitScreen is removed on both the success path and the failure path.
                canvas.removeScene(this.waitScreen, true);
                break;
            }
            // Shows the server-supplied message from field 2. Its event code -1 matches no case in
            // handleEvent.
            case 20052: {
                canvas.removeScene(this.waitScreen, true);
                String message = p.getString(2);
                this.errorDialog = new TextFieldScreen(this.dialogRect, "提示", message, 2);
                this.errorDialog.setListener(this);
                this.errorDialog.setEventCode(-1);
                canvas.changeScene(this.errorDialog);
                break;
            }
            case 20056: {
                // The three arrays are read at the same indexes as names, so the level and title
                // arrays must be at least as long as names. A null names array yields an empty
                // result.
                String names[] = p.getStringArray(360);
                int roleLevel[] = p.getIntArray(361);
                String roleBattleTitle[] = p.getStringArray(362);
                // The vectors are cleared before refilling so hits from an earlier search never
                // mix with new ones.
                this.resultNames.removeAllElements();
                this.resultLevels.removeAllElements();
                this.resultTitles.removeAllElements();
                if (names != null) {
                    for (int i = 0; i < names.length; i++) {
                        this.resultNames.addElement(names[i]);
                        this.resultLevels.addElement(new Integer(roleLevel[i]));
                        this.resultTitles.addElement(roleBattleTitle[i]);
                    }
                }
                // Any previous list or message is removed first, so repeated searches don't stack
                // scenes.
                canvas.removeScene(this.friendList, true);
                canvas.removeScene(this.messageDialog, true);
                if (this.resultNames != null && this.resultNames.size() != 0) {
                    this.friendList = new ItemListScreen(this.dialogRect, "好友", this.resultNames, this);
                    canvas.changeScene(this.friendList);
                    // Levels become the row states, and battle titles become the per-row item text
                    // drawn at itemTextOffset.
                    this.friendList.setLabelIndent(this.labelIndent);
                    int[] stateArray = new int[this.resultLevels.size()];
                    String[] labelArray = new String[this.resultLevels.size()];
                    for (int i = 0; i < stateArray.length; i++) {
                        stateArray[i] = ((Integer) this.resultLevels.elementAt(i)).intValue();
                        labelArray[i] = (String) this.resultTitles.elementAt(i);
                    }
                    this.friendList.setRowStates(stateArray);
                    this.friendList.setItemTexts(labelArray, itemTextOffset);
                } else {
                    // Event code 290 makes handleEvent close this whole screen. 130, passed to
                    // startEditing, is also the code handleEvent treats as a request to rebuild
                    // the search form.
                    this.messageDialog = new TextFieldScreen(this.dialogRect, "提示", "没有昵称包含" + this.searchText + "的用户在线", 3);
                    this.messageDialog.setEventCode(290);
                    this.messageDialog.setListener(this);
                    canvas.changeScene(this.messageDialog);
                    this.messageDialog.startEditing(130);
                }
                canvas.removeScene(this.waitScreen, true);
                break;
            }
            default:
                break;
        }
    }

    public void handleEvent(Event e) {
        switch (e.getCode()) {
            case 10: {
                canvas.removeScene(this, true);
                break;
            }
            // The menu opens just below the selected row: top = list y + index × rowHeight + 10.
            // If it would overrun the bottom, it is pinned 10 px above the bottom. For example,
            // with list y 40, rowHeight 20, menu height 60 and screen height 208, index 3 gives
            // top 110 (110 + 60 ≤ 208, so it is kept), while index 8 gives 210, which overruns and
            // becomes 208 − 60 − 10 = 138.
            case 100: {
                int index = this.friendList.getIndex();
                int top = this.friendList.getListArea().y + index * this.friendList.getRowHeight() + 10;
                if (top + this.menuSize[1] > GameConfig.screenHeight) {
                    top = GameConfig.screenHeight - this.menuSize[1] - 10;
                }
                Rect menuRect = new Rect(this.friendList.getListArea().x + this.menuOffsetX, top, this.menuSize[0], this.menuSize[1]);
                this.optionMenu = new MenuScreen(menuRect, this.menuLabels, this);
                canvas.changeScene(this.optionMenu);
                break;
            }
            // The menu is removed before acting. Choices 0 and 1 send a request for the selected
            // nickname and show waitScreen until the reply reaches handlePacket; choice 2 only
            // closes the menu.
            case 110: {
                canvas.removeScene(this.optionMenu, true);
                if (this.optionMenu.getSelected() == 0) {
                    getSocket().send(PacketFactory.encodeViewProfile((String) this.resultNames.elementAt(this.friendList.getSelectedIndex())));
                    canvas.changeScene(this.waitScreen);
                    break;
                }
                if (this.optionMenu.getSelected() == 1) {
                    getSocket().send(PacketFactory.encodeFriendAdd((String) this.resultNames.elementAt(this.friendList.getSelectedIndex())));
                    canvas.changeScene(this.waitScreen);
                    break;
                }
                if (this.optionMenu.getSelected() == 2) {
                }
                break;
            }
            case 130:
            case 220: {
                buildSearchForm();
                break;
            }
            case 210: {
                canvas.removeScene(this, true);
                break;
            }
            case 290: {
                canvas.removeScene(this, true);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Cancel leaves the native form and removes this screen only while _modal is set. Any other
     * command counts as OK: blank or whitespace-only text does nothing and keeps the form up.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == this.cancelCommand) {
            FormNavigator.getInstance().back(true);
            if (this._modal) {
                canvas.removeScene(this, true);
            }
        } else if (this.nameField.getString() == null || this.nameField.getString().trim().length() == 0) {
        } else {
            // The trimmed text is kept in searchText, because the "no users found" message quotes
            // it later.
            this.searchText = this.nameField.getString().trim();
            this.getSocket().send(PacketFactory.encodeNicknameSearch(searchText));
            FormNavigator.getInstance().back(true);
            canvas.changeScene(this.waitScreen);
            // From here on postRender draws the background and handles, and cancel stops removing
            // this screen.
            this._modal = false;
        }
    }
}
