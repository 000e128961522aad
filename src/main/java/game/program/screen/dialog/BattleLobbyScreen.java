/*
 * Runs the battle lobby: a paged room list, a chat panel and a bottom tab bar with popup menus,
 * all driven by keys and pointer. init builds the images, layout numbers, cursors and rectangles
 * that every other method uses, so it must run before process, postRender or any pointer handler.
 * Focus sits on the room list when mode is 0 and on the tab bar when it is 1. In the tab bar,
 * menuOpen, decorIndex and difficultyIndex choose which popup is live, with -100 meaning closed.
 * Requests go out on the socket while menuScreen is shown, and handlePacket removes menuScreen
 * when the matching reply arrives and opens the next screen or refreshes the list. The password,
 * new-room and chat forms share commandAction, which tells them apart by form title.
 */
package game.program.screen.dialog;

import game.engine.ImageCache;
import game.engine.common.Rect;
import game.engine.event.Event;
import game.module.ui.BitmapFont;
import game.program.FormNavigator;
import game.program.GameConfig;
import game.program.GraphicsUtil;
import game.program.data.Packet;
import game.program.data.PacketFactory;
import game.program.model.BattleInfo;
import game.program.model.Role;
import game.program.model.SpriteFrame;
import game.program.screen.ControlScreen;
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
 * Battle room lobby screen.
 */
public class BattleLobbyScreen extends ControlScreen implements CommandListener {
	private TiledLayer background = null;
	private Image regionImage = null;
	private Image lockImage = null;
	private Image roomIdImage = null;
	private Image messageImage = null;
	private Font font = Font.getDefaultFont();
	private int marginY;
	private int rowsPerPage;
	private int rowHeight;
	private int listTop;
	private int listLeft;
	private int gap;
	private int panelMarginX;
	private int buttonMargin;
	private int iconOffsetY;
	private int iconOffsetX;
	private int textOffsetX;
	private int statusPadding;
	private int lockOffsetX;
	/**
	 * Mail icon placement: element 0 is the gap from the right screen edge and element 1 is the
	 * top y, both read in postRender.
	 */
	private int[] iconPos = null;
	private int textPadding;
	private int chatLineHeight;
	/**
	 * Selected tab. It indexes tabXs, columnX, menuItems and mainMenuItems in parallel, so those
	 * four arrays must keep the same tab order.
	 */
	private int menuIndex;
	private int pageCount;
	/**
	 * The room shown in a row is roomList[pageIndex * rowsPerPage + rowIndex]; for example page 2,
	 * row 3 with 5 rows per page is room 13.
	 */
	private int pageIndex = 0;
	private int rowIndex = 0;
	// 0: room list has focus, 1: bottom menu bar has focus
	private int mode = 0;
	/**
	 * Highlight bar over the focused room row; only its y moves, and it is hidden while the tab
	 * bar has focus.
	 */
	private MarkerSprite listCursor = null;
	private MarkerSprite prevArrow = null;
	private MarkerSprite nextArrow = null;
	private MarkerSprite tabCursor = null;
	private MarkerSprite menuCursor = null;
	private MarkerSprite decorCursor = null;
	private MarkerSprite difficultyCursor = null;
	private Form form = null;
	private TextField chatField = null;
	private TextField roomNameField = null;
	private TextField passwordField = null;
	private Command cancelCommand = null;
	private Command okCommand = null;
	/**
	 * Raw chat messages, oldest first, capped at maxChatLines by dropping element 0 before each
	 * add.
	 */
	private Vector chatHistory = null;
	/**
	 * Id of a locked room waiting for its password; commandAction reads it when the password form
	 * is confirmed.
	 */
	private int selectedRoomId = -1;
	/**
	 * With 10, the eleventh message drops the oldest, so chatHistory never holds more than ten
	 * entries.
	 */
	private final int maxChatLines;
	private Rect chatBounds;
	/**
	 * Help text for the system tab's help item, unless the platform property names the device that
	 * gets GameConfig.controlsText instead.
	 */
	private static final String helpText;
	/**
	 * One item list per tab. Tabs 0 and 2 are empty, so selecting them acts at once instead of
	 * opening a popup, and updateMenuCursor hides the cursor for them.
	 */
	private final String[][] menuItems;
	/**
	 * Row i stands for quality length - 1 - i, so with four rows row 0 is quality 3 and row 3 is
	 * quality 0.
	 */
	private final String[] difficultyNames;
	private final String[] decorMenuItems;
	/**
	 * Pixel widths of menuItems, sized 6 by 5 in init, which fits at most five items per tab;
	 * drawMenus and the pointer hit tests centre items with them.
	 */
	private int[][] menuTextWidths;
	private final String[] mainMenuItems;
	private int[] decorTextWidths;
	private int[] difficultyTextWidths;
	/**
	 * Each row holds six strings: name, id, player count, player limit, "1" when a password is set
	 * and "0" otherwise, and a type that picks the text colour.
	 */
	private String[][] roomList;
	private int[] tabXs;
	private int tabWidth;
	private int regionHeight;
	/**
	 * Reset by markActivity and compared against GameConfig.idleSeconds in isIdle.
	 */
	private long lastActivityTime;
	private int fontHeight;
	/**
	 * True while the current tab's popup is drawn and up/down moves itemIndex instead of leaving
	 * the tab bar.
	 */
	private boolean menuOpen;
	private int[] columnX;
	private int menuWidth;
	private int menuHeight;
	private int lineHeight;
	private Rect menuRect;
	private Rect titleRect;
	private Rect decorMenuRect;
	private Rect difficultyMenuRect;
	/**
	 * Highlighted row of the open tab popup; reset to 0 whenever the tab changes.
	 */
	private int itemIndex;
	// -100 marks a closed popup menu
	private int decorSelection;
	/**
	 * Highlighted row of the two-item popup opened from the system tab's first item, or -100 when
	 * that popup is closed.
	 */
	private int decorIndex;
	/**
	 * Highlighted row of the quality popup, or -100 when it is closed; it opens after a decorIndex
	 * choice.
	 */
	private int difficultyIndex;
	private Rect chatRect;
	private String chatInput;
	private String roomName;
	private String roomPassword;
	/**
	 * Wrapped chat lines in reverse reading order, so element 0 is the last line of the newest
	 * message; drawChat paints element 0 at the bottom.
	 */
	private String[] chatLines;
	/**
	 * Dialog showing help or a server message; handleEvent code 10 removes it from the canvas.
	 */
	private TextFieldScreen messageBox;
	private Rect dialogBounds;
	/**
	 * Passed unchanged to encodeCreateRoom when the new-room form is confirmed.
	 */
	private int roomType;
	private BitmapFont textRenderer;
	/**
	 * Paired index by index with digits and given to BitmapFont along with roomIdImage, so room
	 * ids are drawn from image glyphs rather than the system font.
	 */
	private final int[] columnOffsets;
	private final char[] digits;
	/**
	 * Scene switched to while a request waits for its reply; every reply branch in handlePacket
	 * removes it again.
	 */
	private ShotScreen menuScreen;

	/**
	 * Only stores the room rows and room type; all images, sizes and cursors are built later by
	 * init. rooms may be null or empty, in which case init starts with the tab bar focused.
	 */
	public BattleLobbyScreen(String[][] rooms, int roomType) {
		super(50);
		this.maxChatLines = 10;
		this.chatBounds = null;
		this.menuItems = new String[][]{new String[0], {"\u5237\u65b0", "\u65b0\u5efa"}, new String[0], {"\u8f93\u5165"}, {"\u6536\u4fe1", "\u597d\u53cb", "\u5c4f\u853d", "\u67e5\u627e"}, {"\u753b\u9762", "\u4e2a\u4eba", "\u5e2e\u52a9", "\u6539\u540d", "\u9000\u51fa"}};
		this.difficultyNames = new String[]{"\u597d", "\u4e2d", "\u5dee", "\u81ea\u52a8"};
		this.decorMenuItems = new String[]{"\u80cc\u666f", "\u88c5\u5907"};
		this.menuTextWidths = null;
		this.mainMenuItems = new String[]{"\u5f00\u59cb", "\u623f\u95f4", "\u6211\u7684\u88c5\u5907", "\u53d1\u8a00", "\u597d\u53cb", "\u7cfb\u7edf"};
		this.decorTextWidths = null;
		this.difficultyTextWidths = null;
		this.roomList = null;
		this.tabXs = null;
		this.menuOpen = false;
		this.columnX = null;
		this.menuRect = null;
		this.titleRect = null;
		this.decorMenuRect = null;
		this.difficultyMenuRect = null;
		this.itemIndex = 0;
		this.decorSelection = -100;
		this.decorIndex = -100;
		this.difficultyIndex = -100;
		this.chatRect = null;
		this.chatInput = "";
		this.roomName = "";
		this.roomPassword = "";
		this.chatLines = null;
		this.messageBox = null;
		this.dialogBounds = null;
		this.textRenderer = null;
		this.columnOffsets = new int[]{0, 8, 16, 24, 32, 40, 48, 56, 64, 72, 80};
		this.digits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
		this.menuScreen = null;
		this.roomList = rooms;
		this.roomType = roomType;
	}

	/**
	 * Must run before any drawing or input, because process, postRender and the pointer handlers
	 * use the cursors, rectangles, chatHistory and menuScreen created here.
	 */
	public void init() {
		this.background = GraphicsUtil.loadTiledLayer("/ui/rhombus.png");
		this.regionImage = ImageCache.getImage("/ui/battleregion.png");
		this.lockImage = ImageCache.getImage("/ui/lock.png");
		this.roomIdImage = ImageCache.getImage("/ui/romm_id.png");
		this.messageImage = ImageCache.getImage("/ui/message.png");
		this.textRenderer = new BitmapFont(this.roomIdImage, this.digits, this.columnOffsets);
		// Layout numbers come from lookupValue by fixed index; changing an index here changes
		// which tuning value feeds which measurement.
		this.marginY = lookupValue(0);
		this.rowHeight = lookupValue(1);
		this.listTop = lookupValue(2);
		this.rowsPerPage = lookupValue(3);
		this.gap = lookupValue(4);
		this.panelMarginX = lookupValue(5);
		this.listLeft = lookupValue(6);
		// Horizontal inset of the page arrows, measured from listLeft.
		this.buttonMargin = this.listLeft - lookupValue(7);
		this.iconOffsetX = lookupValue(8);
		this.textOffsetX = lookupValue(9);
		this.statusPadding = lookupValue(11);
		this.lockOffsetX = lookupValue(12);
		this.tabWidth = lookupValue(13);
		this.menuWidth = lookupValue(14);
		this.lineHeight = lookupValue(15);
		this.textPadding = lookupValue(16);
		this.chatLineHeight = lookupValue(17);
		this.tabXs = loadIntArray(18);
		this.columnX = loadIntArray(19);
		this.dialogBounds = rectFromArray(loadIntArray(20));
		this.iconPos = loadIntArray(21);
		this.regionHeight = this.regionImage.getHeight();
		// The list cursor spans the full row width, matching the row rectangles that drawRoomList
		// outlines and the pointer handlers hit-test.
		this.listCursor = new MarkerSprite(new Rect(this.listLeft, this.listTop, GameConfig.screenWidth - 2 * this.listLeft, this.rowHeight));
		// Tab x is marginY - 2 + tabXs[i]. process and all three pointer handlers repeat this
		// formula, so a change must be made in each place or taps will miss the highlighted tab.
		this.tabCursor = new MarkerSprite(new Rect(this.marginY - 2 + this.tabXs[this.menuIndex], GameConfig.screenHeight - this.marginY - this.regionHeight, this.tabWidth + 2, this.regionHeight + 2));
		this.menuCursor = new MarkerSprite(1);
		this.prevArrow = new MarkerSprite(3);
		// Both arrows are centred on the list's middle; for example listTop 40, rowHeight 20, 5
		// rows and arrow height 10 give y = 40 + 50 - 5 = 85. The next arrow also uses prevArrow's
		// height.
		this.prevArrow.setPosition(this.buttonMargin, this.listTop + this.rowHeight * this.rowsPerPage / 2 - this.prevArrow.height / 2);
		this.nextArrow = new MarkerSprite(4);
		this.nextArrow.setPosition(GameConfig.screenWidth - this.buttonMargin - this.nextArrow.width, this.listTop + this.rowHeight * this.rowsPerPage / 2 - this.prevArrow.height / 2);
		// With no rooms, focus starts on the tab bar and pageCount stays at its default of 0.
		if (this.roomList == null || this.roomList.length == 0) {
			this.mode = 1;
		} else {
			// Rounds up: 11 rooms at 5 per page give 2 full pages plus 1, so 3 pages; 10 rooms
			// give exactly 2.
			this.pageCount = this.roomList.length / this.rowsPerPage + (this.roomList.length % this.rowsPerPage == 0 ? 0 : 1);
			// The arrows only animate when there is another page to turn to.
			if (this.pageCount > 1) {
				this.prevArrow.setBobbing(true);
				this.nextArrow.setBobbing(true);
			} else {
				this.prevArrow.setBobbing(false);
				this.nextArrow.setBobbing(false);
			}
		}

		// Widths for all six tabs, up to five items each; a tab with more than five items would
		// overflow this table.
		this.menuTextWidths = new int[6][5];

		for(int i = 0; i < this.menuItems.length; ++i) {
			for(int j = 0; j < this.menuItems[i].length; ++j) {
				this.menuTextWidths[i][j] = this.font.stringWidth(this.menuItems[i][j]);
			}
		}

		this.decorTextWidths = new int[this.decorMenuItems.length];

		for(int i = 0; i < this.decorTextWidths.length; ++i) {
			this.decorTextWidths[i] = this.font.stringWidth(this.decorMenuItems[i]);
		}

		this.difficultyTextWidths = new int[this.difficultyNames.length];

		for(int i = 0; i < this.difficultyTextWidths.length; ++i) {
			this.difficultyTextWidths[i] = this.font.stringWidth(this.difficultyNames[i]);
		}

		this.fontHeight = this.font.getHeight();
		// Replaces the value read from index 15, so popup rows are font height plus 2; a 12-pixel
		// font gives 14-pixel rows.
		int lineHeight = this.fontHeight + 2;
		this.lineHeight = lineHeight;
		if (this.menuItems[this.menuIndex].length != 0) {
			// For example four items at 14 pixels each give 56; an empty tab gives 0, which also
			// drives updateMenuCursor's hide rule.
			this.menuHeight = this.menuItems[this.menuIndex].length * lineHeight;
		} else {
			this.menuHeight = 0;
		}

		// Centres the digit glyph image vertically within a room row.
		this.iconOffsetY = (this.rowHeight - this.roomIdImage.getHeight()) / 2;
		// The popup sits directly above the region bar, with 6 pixels of padding added to the item
		// rows' height.
		this.menuRect = new Rect(this.columnX[this.menuIndex], GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - this.menuHeight - 6, this.menuWidth, this.menuHeight + 6);
		// The title box is one font line plus 6 pixels of padding and starts 3 pixels above the
		// region bar; it shows the tab name when no popup is open.
		this.titleRect = new Rect(this.columnX[this.menuIndex], GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - 3 - this.font.getHeight() - 6, this.font.stringWidth(this.mainMenuItems[this.menuIndex]) + 6, this.font.getHeight() + 6);
		// The chat panel fills the space between the list (plus gap) and the region bar (minus
		// gap); chatBounds below uses the same rectangle.
		this.chatRect = new Rect(this.panelMarginX, this.listTop + this.rowsPerPage * this.rowHeight + this.gap, GameConfig.screenWidth - 2 * this.panelMarginX, GameConfig.screenHeight - this.regionImage.getHeight() - this.gap - this.marginY - (this.listTop + this.rowsPerPage * this.rowHeight + this.gap));
		int decorHeight = this.decorMenuItems.length * this.lineHeight;
		int difficultyHeight = this.difficultyNames.length * this.lineHeight;
		// Both quality-related popups open from the system tab, so they are anchored at columnX[5]
		// rather than the current tab's column.
		this.decorMenuRect = new Rect(this.columnX[5], GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - decorHeight - 6, this.menuWidth, decorHeight + 6);
		this.difficultyMenuRect = new Rect(this.columnX[5], GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - difficultyHeight - 6, this.menuWidth, difficultyHeight + 6);
		// Places the popup cursor for the starting tab; for tab 0, which has no items, it hides
		// the cursor.
		this.updateMenuCursor();
		this.chatHistory = new Vector();
		this.chatBounds = new Rect(this.panelMarginX, this.listTop + this.rowsPerPage * this.rowHeight + this.gap, GameConfig.screenWidth - 2 * this.panelMarginX, GameConfig.screenHeight - this.regionImage.getHeight() - this.gap - this.marginY - (this.listTop + this.rowsPerPage * this.rowHeight + this.gap));
		this.menuScreen = new ShotScreen();
		// Starts the idle timer that postRender uses to trigger automatic room list refreshes.
		this.markActivity();
	}

	/**
	 * Puts the cursor just left of the current tab's column, on row itemIndex. For example, with
	 * screen height 320, marginY 4, region height 20, menuHeight 56, lineHeight 14 and itemIndex
	 * 2, y = 320 - 4 - 20 - 56 + 28 - 1 = 267. It also closes the popup when the tab has no items,
	 * so an empty popup never stays open.
	 */
	private void updateMenuCursor() {
		if (this.menuCursor != null) {
			int x = this.columnX[this.menuIndex] - this.menuCursor.width + 2;
			int y = GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - this.menuHeight + this.itemIndex * this.lineHeight - 1;
			this.menuCursor.setPosition(x, y);
			if (this.menuItems[this.menuIndex].length == 0) {
				this.menuCursor.setVisible(false);
				this.menuOpen = false;
			} else {
				this.menuCursor.setVisible(true);
			}
		}

	}

	/**
	 * Same placement as the popup cursor but for the decor popup rows; it does nothing until
	 * showDecorMenu has created decorCursor.
	 */
	private void updateDecorCursor() {
		if (this.decorCursor != null) {
			int x = this.columnX[5] - this.decorCursor.width + 2;
			int y = GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - this.decorMenuItems.length * this.lineHeight + this.decorIndex * this.lineHeight;
			this.decorCursor.setPosition(x, y);
		}

	}

	/**
	 * Places the quality cursor on row difficultyIndex; it does nothing until showDifficultyMenu
	 * has created difficultyCursor.
	 */
	private void updateDifficultyCursor() {
		if (this.difficultyCursor != null) {
			int x = this.columnX[5] - this.difficultyCursor.width + 2;
			int y = GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - this.difficultyNames.length * this.lineHeight + this.difficultyIndex * this.lineHeight;
			this.difficultyCursor.setPosition(x, y);
		}

	}

	private void markActivity() {
		this.lastActivityTime = System.currentTimeMillis();
	}

	private long getActivityTime() {
		return this.lastActivityTime;
	}

	private boolean isIdle() {
		// The threshold is GameConfig.idleSeconds; for example, 30 gives 30000 ms.
		return System.currentTimeMillis() - this.getActivityTime() >= (long)(GameConfig.idleSeconds * 1000);
	}

	/**
	 * Handles one frame of key input. Key groups are checked in priority order: 0/1 move within a
	 * column, 2/3 move sideways, 4/5 select, 6 goes back, and only the first pressed group is
	 * handled. In each pair the first key steps backward (-1) and the second forward. Every
	 * handled branch ends with canvas.beginFrame().
	 */
	public void process(boolean[] keysPressed, Graphics g) {
		int roomId;
		if (!keysPressed[1] && !keysPressed[0]) {
			if (!keysPressed[2] && !keysPressed[3]) {
				if (!keysPressed[4] && !keysPressed[5]) {
					// Back with the tab popup open only closes the popup; in every other case the
					// lobby is left with a leave-zone request.
					if (keysPressed[6]) {
						if (this.mode == 1) {
							if (this.menuOpen) {
								this.menuOpen = false;
							} else {
								this.getSocket().send(PacketFactory.encodeLeaveZone());
								this.menuScreen.setState(3);
								canvas.changeScene(this.menuScreen);
							}
						} else if (this.mode == 0) {
							this.getSocket().send(PacketFactory.encodeLeaveZone());
							this.menuScreen.setState(3);
							canvas.changeScene(this.menuScreen);
						}

						canvas.beginFrame();
					}
				} else {
					// Select on a room: a locked room (column 4 is "1") opens the password form
					// and stores its id for commandAction, while an open room is joined at once
					// with an empty password.
					if (this.mode == 0) {
						if (this.roomList != null && this.roomList.length != 0) {
							if (this.roomList[this.pageIndex * this.rowsPerPage + this.rowIndex][4].equals("1")) {
								this.selectedRoomId = Integer.parseInt(this.roomList[this.pageIndex * this.rowsPerPage + this.rowIndex][1]);
								this.showPasswordForm();
							} else {
								roomId = Integer.parseInt(this.roomList[this.pageIndex * this.rowsPerPage + this.rowIndex][1]);
								this.getSocket().send(PacketFactory.encodeJoinRoom(roomId, ""));
								this.menuScreen.setState(1);
								canvas.changeScene(this.menuScreen);
							}
						}
					} else if (this.mode == 1) {
						String ownName;
						if (!this.menuOpen) {
							// Popups are handled innermost first: a decor choice opens the quality
							// popup, a quality choice applies it, and only with neither open does
							// the tab itself act.
							if (this.decorIndex != -100) {
								if (this.decorIndex == 0) {
									this.decorSelection = 0;
									// Either decor row opens the quality popup at row 0;
									// decorSelection keeps which one was chosen so the quality
									// goes to background or equipment.
									this.difficultyIndex = 0;
									this.showDifficultyMenu();
								} else if (this.decorIndex == 1) {
									this.decorSelection = 1;
									this.difficultyIndex = 0;
									this.showDifficultyMenu();
								}

								this.decorIndex = -100;
								this.decorCursor = null;
							} else if (this.difficultyIndex != -100) {
								// The stored quality is the reversed row: with four rows, row 0
								// gives 3 and row 3 gives 0. The same value is sent to the server
								// and kept in GameConfig.
								if (this.decorSelection == 0) {
									this.getSocket().send(PacketFactory.encodeBackgroundQuality(this.difficultyNames.length - 1 - this.difficultyIndex));
									GameConfig.backgroundQuality = this.difficultyNames.length - 1 - this.difficultyIndex;
								} else {
									this.getSocket().send(PacketFactory.encodeEquipmentQuality(this.difficultyNames.length - 1 - this.difficultyIndex));
									GameConfig.equipmentQuality = this.difficultyNames.length - 1 - this.difficultyIndex;
								}

								this.difficultyIndex = -100;
								this.difficultyCursor = null;
								this.menuOpen = false;
								this.updateMenuCursor();
							} else {
								// Tabs 0 and 2 have empty item lists, so they send their request
								// directly; every other tab opens its popup.
								switch(this.menuIndex) {
								case 0:
									this.getSocket().send(PacketFactory.encodeQuickJoin());
									this.menuScreen.setState(3);
									canvas.changeScene(this.menuScreen);
									break;
								case 2:
									this.getSocket().send(PacketFactory.encodeReset60());
									this.menuScreen.setState(1);
									canvas.changeScene(this.menuScreen);
									break;
								default:
									this.menuOpen = true;
								}
							}
						} else {
							switch(this.menuIndex) {
							case 1:
								// Item 0 refreshes the list, and the 20107 reply rebuilds
								// roomList. Item 1 opens the new-room form and leaves menuOpen
								// set.
								if (this.itemIndex == 0) {
									this.getSocket().send(PacketFactory.encodeRoomList());
									this.menuScreen.setState(1);
									canvas.changeScene(this.menuScreen);
									this.menuOpen = false;
								} else if (this.itemIndex == 1) {
									this.showCreateRoomForm();
								}
								break;
							case 3:
								if (this.itemIndex == 0) {
									this.showChatForm();
								} else if (this.itemIndex == 1) {
								}

								this.menuOpen = false;
								break;
							case 4:
								if (this.itemIndex == 0) {
									ownName = this.getModel().description;
									this.getSocket().send(PacketFactory.encodeMailList(ownName));
									this.menuScreen.setState(1);
									canvas.changeScene(this.menuScreen);
								} else if (this.itemIndex == 1) {
									this.getSocket().send(PacketFactory.encodeFriendList());
									this.menuScreen.setState(1);
									canvas.changeScene(this.menuScreen);
								} else if (this.itemIndex == 2) {
									this.getSocket().send(PacketFactory.encodeBlockList());
									this.menuScreen.setState(1);
									canvas.changeScene(this.menuScreen);
								} else if (this.itemIndex == 3) {
									canvas.changeScene(new FriendSearchScreen());
								}

								this.menuOpen = false;
								break;
							case 5:
								if (this.itemIndex == 0) {
									// Opens the decor popup at row 0 and hides the popup cursor.
									// menuOpen is cleared below, which lets drawMenus fall through
									// to the decor popup branch.
									this.decorIndex = 0;
									this.showDecorMenu();
									this.menuCursor.setVisible(false);
								} else {
									Role role;
									if (this.itemIndex == 1) {
										BattleInfo info = this.getModel();
										// Builds a role from the player's model so the profile
										// screen can show their own stats.
										role = new Role(info.price, info.exp, info.description, 0, true, info.attack, true, info.items);
										canvas.changeScene(new MatchResultScreen(role, info.speed, info.magic));
									} else if (this.itemIndex == 2) {
										// One platform gets GameConfig.controlsText in the help
										// dialog; every other platform gets the static helpText.
										if (System.getProperty("microedition.platform").indexOf("SonyEricssonS700") >= 0) {
											this.messageBox = new TextFieldScreen(this.dialogBounds, "\u5e2e\u52a9", GameConfig.controlsText, 1);
										} else {
											this.messageBox = new TextFieldScreen(this.dialogBounds, "\u5e2e\u52a9", helpText, 1);
										}

										canvas.changeScene(this.messageBox);
									} else if (this.itemIndex == 3) {
										canvas.changeScene(new AccountScreen(2, true));
									} else if (this.itemIndex == 4) {
										this.getSocket().send(PacketFactory.encodeLeaveZone());
										this.menuScreen.setState(3);
										canvas.changeScene(this.menuScreen);
									}
								}

								this.menuOpen = false;
							}
						}
					}

					canvas.beginFrame();
				}
			} else {
				// Turning pages wraps: going back from page 0 lands on pageCount - 1, and going
				// forward past the last page lands on 0. The cursor returns to row 0.
				if (this.mode == 0) {
					this.pageIndex += keysPressed[2] ? -1 : 1;
					if (this.pageIndex < 0) {
						this.pageIndex = this.pageCount - 1;
					} else if (this.pageIndex >= this.pageCount) {
						this.pageIndex = 0;
					}

					this.rowIndex = 0;
					this.listCursor.y = this.listTop + this.rowHeight / 2 - this.listCursor.height / 2 + this.rowHeight * this.rowIndex;
				} else if (this.mode == 1) {
					// Changing tabs wraps over tabXs.length and recomputes the popup box for the
					// new tab. menuOpen is kept, so an open popup moves to the new tab unless
					// updateMenuCursor closes it because the tab is empty.
					this.menuIndex += keysPressed[2] ? -1 : 1;
					if (this.menuIndex < 0) {
						this.menuIndex = this.tabXs.length - 1;
					} else if (this.menuIndex >= this.tabXs.length) {
						this.menuIndex = 0;
					}

					this.tabCursor.x = this.marginY - 2 + this.tabXs[this.menuIndex];
					if (this.menuItems[this.menuIndex].length != 0) {
						this.menuHeight = this.menuItems[this.menuIndex].length * this.lineHeight;
					} else {
						this.menuHeight = 0;
					}

					this.menuRect.x = this.columnX[this.menuIndex];
					this.menuRect.y = GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - this.menuHeight - 6;
					this.menuRect.setSize(this.menuWidth, this.menuHeight + 6);
					this.titleRect.x = this.columnX[this.menuIndex];
					this.titleRect.width = this.font.stringWidth(this.mainMenuItems[this.menuIndex]) + 6;
					this.itemIndex = 0;
					this.updateMenuCursor();
					// Switching tabs closes the decor and quality popups and drops their cursors.
					if (this.decorIndex != -100) {
						this.decorIndex = -100;
						this.decorCursor = null;
					}

					if (this.difficultyIndex != -100) {
						this.difficultyIndex = -100;
						this.difficultyCursor = null;
					}
				}

				canvas.beginFrame();
			}
		} else {
			// Vertical movement in the list. The last page may be short: with 11 rooms at 5 per
			// page it has 11 % 5 = 1 row, and with 10 rooms the remainder is 0, so it has a full
			// 5.
			if (this.mode == 0) {
				this.rowIndex += keysPressed[0] ? -1 : 1;
				if (this.pageIndex == this.pageCount - 1) {
					// On the last page, moving up from row 0 wraps to its final row, while moving
					// down past it hands focus to tab 0 of the tab bar with the popup closed.
					if (this.rowIndex < 0) {
						this.rowIndex = this.roomList.length % this.rowsPerPage == 0 ? this.rowsPerPage - 1 : this.roomList.length % this.rowsPerPage - 1;
					} else if (this.rowIndex >= (this.roomList.length % this.rowsPerPage == 0 ? this.rowsPerPage : this.roomList.length % this.rowsPerPage)) {
						this.rowIndex = 0;
						this.menuIndex = 0;
						this.itemIndex = 0;
						this.mode = 1;
						this.listCursor.setVisible(false);
						this.menuOpen = false;
						this.tabCursor.x = this.marginY - 2 + this.tabXs[this.menuIndex];
						if (this.menuItems[this.menuIndex].length != 0) {
							this.menuHeight = this.menuItems[this.menuIndex].length * this.lineHeight;
						} else {
							this.menuHeight = 0;
						}

						this.menuRect.x = this.columnX[this.menuIndex];
						this.menuRect.y = GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - this.menuHeight - 6;
						this.menuRect.setSize(this.menuWidth, this.menuHeight + 6);
						this.titleRect.x = this.columnX[this.menuIndex];
						this.titleRect.width = this.font.stringWidth(this.mainMenuItems[this.menuIndex]) + 6;
						this.itemIndex = 0;
						this.updateMenuCursor();
					}
				} else if (this.rowIndex < 0) {
					this.rowIndex = this.rowsPerPage - 1;
				} else if (this.rowIndex >= this.rowsPerPage) {
					this.rowIndex = 0;
					this.menuIndex = 0;
					this.itemIndex = 0;
					this.mode = 1;
					this.listCursor.setVisible(false);
					this.menuOpen = false;
					this.titleRect.x = this.columnX[this.menuIndex];
					this.tabCursor.x = this.marginY - 2 + this.tabXs[this.menuIndex];
					if (this.menuItems[this.menuIndex].length != 0) {
						this.menuHeight = this.menuItems[this.menuIndex].length * this.lineHeight;
					} else {
						this.menuHeight = 0;
					}

					this.menuRect.x = this.columnX[this.menuIndex];
					this.menuRect.y = GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - this.menuHeight - 6;
					this.menuRect.setSize(this.menuWidth, this.menuHeight + 6);
					this.titleRect.width = this.font.stringWidth(this.mainMenuItems[this.menuIndex]) + 6;
					this.itemIndex = 0;
					this.updateMenuCursor();
				}

				this.listCursor.y = this.listTop + this.rowHeight / 2 - this.listCursor.height / 2 + this.rowHeight * this.rowIndex;
			} else if (this.mode == 1) {
				// Up returns focus to the list only when no popup is open and there are rooms to
				// show; the list cursor goes back to the remembered rowIndex.
				if (keysPressed[0] && !this.menuOpen && this.decorIndex == -100 && this.difficultyIndex == -100 && this.roomList != null && this.roomList.length != 0) {
					this.mode = 0;
					this.listCursor.setVisible(true);
					this.menuIndex = 0;
					this.listCursor.y = this.listTop + this.rowHeight / 2 - this.listCursor.height / 2 + this.rowHeight * this.rowIndex;
				}

				// Moves within the open tab popup, wrapping at both ends; it is skipped while a
				// decor or quality popup is live.
				if (this.menuOpen && this.menuItems[this.menuIndex].length != 0 && this.decorIndex == -100 && this.difficultyIndex == -100) {
					this.itemIndex += keysPressed[0] ? -1 : 1;
					if (this.itemIndex < 0) {
						this.itemIndex = this.menuItems[this.menuIndex].length - 1;
					} else if (this.itemIndex >= this.menuItems[this.menuIndex].length) {
						this.itemIndex = 0;
					}
				}

				// The decor and quality popups wrap the same way and move their own cursors.
				if (this.decorIndex != -100) {
					this.decorIndex += keysPressed[0] ? -1 : 1;
					if (this.decorIndex < 0) {
						this.decorIndex = this.decorMenuItems.length - 1;
					} else if (this.decorIndex >= this.decorMenuItems.length) {
						this.decorIndex = 0;
					}

					this.updateDecorCursor();
				}

				if (this.difficultyIndex != -100) {
					this.difficultyIndex += keysPressed[0] ? -1 : 1;
					if (this.difficultyIndex < 0) {
						this.difficultyIndex = this.difficultyNames.length - 1;
					} else if (this.difficultyIndex >= this.difficultyNames.length) {
						this.difficultyIndex = 0;
					}

					this.updateDifficultyCursor();
				}

				// Runs on every vertical move so the popup cursor follows itemIndex and is hidden
				// on empty tabs.
				this.updateMenuCursor();
			}

			canvas.beginFrame();
		}

	}

	/**
	 * Creates a fresh cursor for the decor popup; the bottom row lines up with the top of the
	 * region bar.
	 */
	private void showDecorMenu() {
		if (this.decorIndex != -100) {
			this.decorCursor = new MarkerSprite(1);
			int x = this.columnX[5] - this.decorCursor.width + 2;
			int y = GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - this.decorMenuItems.length * this.lineHeight + this.decorIndex * this.lineHeight;
			this.decorCursor.setPosition(x, y);
		}
	}

	/**
	 * Creates a fresh cursor for the quality popup, with the same placement rule over four rows.
	 */
	private void showDifficultyMenu() {
		if (this.difficultyIndex != -100) {
			this.difficultyCursor = new MarkerSprite(1);
			int x = this.columnX[5] - this.difficultyCursor.width + 2;
			int y = GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - this.difficultyNames.length * this.lineHeight + this.difficultyIndex * this.lineHeight;
			this.difficultyCursor.setPosition(x, y);
		}
	}

	/**
	 * Opens a form with one password field prefilled from the last entry, limited to 4 characters
	 * with constraint 2 (TextField.NUMERIC). commandAction recognises this form by its title, so
	 * the title literal here and there must stay identical.
	 */
	private void showPasswordForm() {
		this.form = new Form("\u8f93\u5165\u5bc6\u7801");
		this.passwordField = new TextField("\u8bf7\u8f93\u5165\u5bc6\u7801(\u53ef\u4e0d\u586b)", this.roomPassword, 4, 2);
		// Command type 1 is Command.SCREEN; both commands take their priority from GameConfig
		// fields.
		this.okCommand = new Command("\u786e\u5b9a", 1, GameConfig.soundVolume);
		this.cancelCommand = new Command("\u53d6\u6d88", 1, GameConfig.languageId);
		this.form.append(this.passwordField);
		this.form.addCommand(this.okCommand);
		this.form.addCommand(this.cancelCommand);
		this.form.setCommandListener(this);
		FormNavigator.getInstance().show(this.form, this.id);
	}

	/**
	 * Opens the new-room form with a 4-character name field (constraint 0, TextField.ANY) and a
	 * 4-character numeric password field, both prefilled from the last attempt.
	 */
	private void showCreateRoomForm() {
		this.form = new Form("\u65b0\u5efa\u6218\u573a");
		this.roomNameField = new TextField("\u8bf7\u8f93\u5165\u6218\u573a\u540d\u79f0(4\u5b57\u4ee5\u5185):", this.roomName, 4, 0);
		this.passwordField = new TextField("\u8bf7\u8f93\u5165\u5bc6\u7801(4\u4f4d\u6570\u5b57\u4ee5\u5185,\u53ef\u4e0d\u586b)", this.roomPassword, 4, 2);
		this.okCommand = new Command("\u786e\u5b9a", 1, GameConfig.soundVolume);
		this.cancelCommand = new Command("\u53d6\u6d88", 1, GameConfig.languageId);
		this.form.append(this.roomNameField);
		this.form.append(this.passwordField);
		this.form.addCommand(this.okCommand);
		this.form.addCommand(this.cancelCommand);
		this.form.setCommandListener(this);
		FormNavigator.getInstance().show(this.form, this.id);
	}

	/**
	 * Opens the chat form with a 70-character field prefilled with chatInput, which commandAction
	 * clears after a send.
	 */
	private void showChatForm() {
		this.form = new Form("\u53d1\u8a00");
		this.chatField = new TextField("\u53d1\u8a00(70\u5b57\u4ee5\u5185)", this.chatInput, 70, 0);
		this.okCommand = new Command("\u786e\u5b9a", 1, GameConfig.soundVolume);
		this.cancelCommand = new Command("\u53d6\u6d88", 1, GameConfig.languageId);
		this.form.append(this.chatField);
		this.form.addCommand(this.okCommand);
		this.form.addCommand(this.cancelCommand);
		this.form.setCommandListener(this);
		FormNavigator.getInstance().show(this.form, this.id);
	}

	/**
	 * Draws only the slots on the current page that hold a room, so a short last page leaves empty
	 * space. The focused row is lighter only while the list has focus. Anchor 20 is TOP|LEFT and
	 * 24 is TOP|RIGHT, so the players/limit text ends statusPadding from the right edge.
	 */
	private void drawRoomList(Graphics g) {
		for(int i = 0; i < this.rowsPerPage; ++i) {
			if (this.pageIndex * this.rowsPerPage + i < this.roomList.length) {
				applyClip(g);
				g.setColor(0, 0, 0);
				g.drawRect(this.listLeft, this.listTop + i * this.rowHeight, GameConfig.screenWidth - 2 * this.listLeft, this.rowHeight);
				if (this.rowIndex == i && this.mode == 0) {
					g.setColor(153, 147, 255);
				} else {
					g.setColor(96, 92, 168);
				}

				g.fillRect(this.listLeft + 1, this.listTop + i * this.rowHeight + 1, GameConfig.screenWidth - 2 * this.listLeft - 1, this.rowHeight - 1);
				// Type "0" gives white text and "1" dark grey; any other value keeps the colour
				// from the row fill.
				if (this.roomList[this.pageIndex * this.rowsPerPage + i][5].equals("0")) {
					g.setColor(255, 255, 255);
				} else if (this.roomList[this.pageIndex * this.rowsPerPage + i][5].equals("1")) {
					g.setColor(61, 61, 61);
				}

				// The room id uses the glyph font and, when column 4 is "1", is followed by the
				// lock image; the name starts textOffsetX further right.
				this.textRenderer.drawString(this.roomList[this.pageIndex * this.rowsPerPage + i][1], g, this.listLeft + this.iconOffsetX, this.listTop + i * this.rowHeight + this.iconOffsetY);
				if (this.roomList[this.pageIndex * this.rowsPerPage + i][4].equals("1")) {
					g.drawImage(this.lockImage, this.listLeft + this.iconOffsetX + this.lockOffsetX, this.listTop + i * this.rowHeight + this.iconOffsetY, 20);
				}

				g.drawString(this.roomList[this.pageIndex * this.rowsPerPage + i][0], this.listLeft + this.iconOffsetX + this.textOffsetX, this.listTop + i * this.rowHeight + (this.rowHeight - this.fontHeight) / 2, 20);
				g.drawString(this.roomList[this.pageIndex * this.rowsPerPage + i][2] + " / " + this.roomList[this.pageIndex * this.rowsPerPage + i][3], GameConfig.screenWidth - this.listLeft - this.statusPadding, this.listTop + i * this.rowHeight + (this.rowHeight - this.fontHeight) / 2, 24);
			}
		}

		this.prevArrow.paint(g);
		this.nextArrow.paint(g);
		this.listCursor.paint(g);
	}

	private void drawChat(Graphics g) {
		g.setColor(0, 84, 165);
		g.setClip(this.chatBounds.x, this.chatBounds.y, this.chatBounds.width, this.chatBounds.height);
		g.fillRect(this.chatBounds.x, this.chatBounds.y, this.chatBounds.width, this.chatBounds.height);
		GraphicsUtil.drawPanel(g, this.chatRect);
		g.setColor(255, 255, 255);
		g.setClip(this.chatBounds.x + 3, this.chatBounds.y + 3, this.chatBounds.width - 5, this.chatBounds.height - 5);
		if (this.chatLines != null) {
			for(int i = 0; i < this.chatLines.length; ++i) {
				g.drawString(this.chatLines[i], this.chatBounds.x + this.textPadding, this.chatBounds.y - 3 + this.chatBounds.height - (i + 1) * this.chatLineHeight, 20);
			}
		}

	}

	/**
	 * Walks the history newest to oldest, and each message's wrapped lines last to first. The
	 * result runs in reverse reading order, which is what drawChat's bottom-up stacking needs.
	 */
	private String[] buildChatLines() {
		Vector lines = new Vector();

		int j;
		for(int i = this.chatHistory.size() - 1; i >= 0; --i) {
			String[] wrapped = this.wrapText((String)this.chatHistory.elementAt(i), this.chatBounds);

			for(j = wrapped.length - 1; j >= 0; --j) {
				lines.addElement(wrapped[j]);
			}
		}

		String[] result = new String[lines.size()];

		for(j = 0; j < result.length; ++j) {
			result[j] = (String)lines.elementAt(j);
		}

		return result;
	}

	/**
	 * Grows the substring [begin, end) one character at a time. Once it is wider than bounds.width
	 * minus both paddings, it emits everything but the last character and starts the next line
	 * there. If 10 characters fit, 25 characters give lines of 10, 10 and 5. The loop never
	 * measures the whole string, so the checks after it handle the last character.
	 */
	private String[] wrapText(String text, Rect bounds) {
		int begin = 0;
		int end = 1;
		int lineCount = 0;
		Vector lines = new Vector();

		while(end <= text.length() - 1) {
			String sub = "";
			sub = text.substring(begin, end);
			if (this.font.stringWidth(sub) > bounds.width - 2 * this.textPadding) {
				lines.addElement(text.substring(begin, end - 1));
				begin = end - 1;
				++lineCount;
			}

			++end;
			// Once end reaches the text length after a break, the remaining tail is measured as a
			// whole. It is emitted as one line, or, if only the final character overflows, that
			// character goes on a line of its own.
			if (begin != 0 && end == text.length()) {
				sub = text.substring(begin, text.length());
				if (this.font.stringWidth(sub) <= bounds.width - 2 * this.textPadding) {
					lines.addElement(text.substring(begin, text.length()));
				} else {
					lines.addElement(text.substring(begin, text.length() - 1));
					lines.addElement(text.substring(text.length() - 1, text.length()));
					++lineCount;
				}
			}
		}

		// begin still 0 means no break happened in the loop: the text is one line, or two when
		// only its last character overflows. An empty string gives one empty line.
		if (begin == 0) {
			if (this.font.stringWidth(text) <= bounds.width - 2 * this.textPadding) {
				lines.addElement(text);
			} else {
				lines.addElement(text.substring(0, text.length() - 1));
				lines.addElement(text.substring(text.length() - 1, text.length()));
				++lineCount;
			}
		}

		String[] result = new String[lines.size()];

		for(int i = 0; i < result.length; ++i) {
			result[i] = (String)lines.elementAt(i);
		}

		return result;
	}

	/**
	 * Draws the tab highlight, then exactly one of: the tab popup, the decor popup, the quality
	 * popup or, when none is open, the title box. They are checked in that order, so menuOpen
	 * hides the others. Row y adds (height - n * (fontHeight + 4)) / 2; with lineHeight =
	 * fontHeight + 2 that is -n, so 4 rows shift up by 4 pixels.
	 */
	private void drawMenus(Graphics g) {
		this.tabCursor.paint(g);
		int i;
		if (this.menuOpen) {
			GraphicsUtil.drawPanel(g, this.menuRect);
			if (this.menuItems[this.menuIndex].length != 0) {
				for(i = 0; i < this.menuItems[this.menuIndex].length; ++i) {
					g.setColor(255, 255, 255);
					int j = this.columnX[this.menuIndex] + (this.menuWidth - this.menuTextWidths[this.menuIndex][i]) / 2;
					int k = GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - this.menuHeight + (this.menuHeight - this.menuItems[this.menuIndex].length * (this.fontHeight + 4)) / 2 + i * (this.fontHeight + 2) + 3;
					g.drawString(this.menuItems[this.menuIndex][i], j, k, 20);
				}
			}

			this.menuCursor.paint(g);
		} else if (this.decorIndex != -100) {
			GraphicsUtil.drawPanel(g, this.decorMenuRect);

			for(i = 0; i < this.decorMenuItems.length; ++i) {
				g.setColor(255, 255, 255);
				int j = this.columnX[5] + (this.menuWidth - this.decorTextWidths[i]) / 2;
				int k = GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - this.decorMenuItems.length * this.lineHeight + (this.decorMenuItems.length * this.lineHeight - this.decorMenuItems.length * (this.fontHeight + 4)) / 2 + i * (this.fontHeight + 2);
				g.drawString(this.decorMenuItems[i], j, k, 20);
			}

			if (this.decorCursor != null) {
				this.decorCursor.paint(g);
			}
		} else if (this.difficultyIndex != -100) {
			GraphicsUtil.drawPanel(g, this.difficultyMenuRect);

			for(i = 0; i < this.difficultyNames.length; ++i) {
				g.setColor(255, 255, 255);
				// In the quality popup, the row for the current setting is drawn green; with
				// quality 3 that is row 0.
				if (this.decorSelection == 0) {
					if (i == this.difficultyNames.length - 1 - GameConfig.backgroundQuality) {
						g.setColor(103, 227, 28);
					}
				} else if (this.decorSelection == 1 && i == this.difficultyNames.length - 1 - GameConfig.equipmentQuality) {
					g.setColor(103, 227, 28);
				}

				int j = this.columnX[5] + (this.menuWidth - this.difficultyTextWidths[i]) / 2;
				int k = GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - this.difficultyNames.length * this.lineHeight + (this.difficultyNames.length * this.lineHeight - this.difficultyNames.length * (this.fontHeight + 4)) / 2 + i * (this.fontHeight + 2);
				g.drawString(this.difficultyNames[i], j, k, 20);
			}

			if (this.difficultyCursor != null) {
				this.difficultyCursor.paint(g);
			}
		} else {
			// With no popup open, only the current tab's name is shown, in a bordered box clipped
			// to titleRect.
			g.setClip(this.titleRect.x, this.titleRect.y, this.titleRect.width, this.titleRect.height);
			g.setColor(255, 255, 255);
			g.drawRect(this.titleRect.x, this.titleRect.y, this.titleRect.width - 1, this.titleRect.height - 1);
			g.setColor(27, 20, 100);
			g.fillRect(this.titleRect.x + 1, this.titleRect.y + 1, this.titleRect.width - 2, this.titleRect.height - 2);
			g.setColor(255, 255, 255);
			g.drawString(this.mainMenuItems[this.menuIndex], this.titleRect.x + 3, this.titleRect.y + 2, 20);
		}

	}

	/**
	 * Resets the idle timer while another scene is on top, so only time spent on this screen
	 * counts. After GameConfig.idleSeconds here it asks for a fresh room list and restarts the
	 * timer. It then draws the background, the region bar (anchor 36 is BOTTOM|LEFT), the list,
	 * the chat panel, the menus when the tab bar has focus, and the mail icon.
	 */
	public void postRender(Graphics g) {
		if (canvas.getCurrentScene() != this) {
			this.markActivity();
		} else if (this.isIdle()) {
			this.getSocket().send(PacketFactory.encodeRoomList());
			this.markActivity();
		}

		this.background.paint(g);
		g.drawImage(this.regionImage, (GameConfig.screenWidth - this.regionImage.getWidth()) / 2, GameConfig.screenHeight - this.marginY, 36);
		if (this.roomList != null && this.roomList.length != 0) {
			this.drawRoomList(g);
		}

		this.drawChat(g);
		if (this.mode == 1) {
			this.drawMenus(g);
		}

		// Blinks: shown 4 frames in every 8 while GameConfig.newMail is set.
		if (GameConfig.newMail && this.frameCount % 8L < 4L) {
			// In clip modes 2 and 3 the mail icon moves further left by the clip area's width plus
			// 2 pixels.
			if (GameConfig.clipMode != 2 && GameConfig.clipMode != 3) {
				g.setClip(GameConfig.screenWidth - this.messageImage.getWidth() - this.iconPos[0], this.iconPos[1], this.messageImage.getWidth(), this.messageImage.getHeight());
				g.drawImage(this.messageImage, GameConfig.screenWidth - this.messageImage.getWidth() - this.iconPos[0], this.iconPos[1], 20);
			} else {
				g.setClip(GameConfig.screenWidth - this.messageImage.getWidth() - this.iconPos[0] - GameConfig.clipBounds.width - 2, this.iconPos[1], this.messageImage.getWidth(), this.messageImage.getHeight());
				g.drawImage(this.messageImage, GameConfig.screenWidth - this.messageImage.getWidth() - this.iconPos[0] - GameConfig.clipBounds.width - 2, this.iconPos[1], 20);
			}
		}

		super.postRender(g);
	}

	/**
	 * Dispatches server replies by type; every branch that answers a request removes menuScreen
	 * before showing its result.
	 */
	public void handlePacket(Packet pkt) {
		switch(pkt.getType()) {
		// Reads each array at the same index as zoneIds and packs nine strings per zone for the
		// choice dialog. The dialog is queued with requestScene rather than switched to at once.
		case 20023: {
			int[] zoneIds = pkt.getIntArray(119);
			String[] name = pkt.getStringArray(102);
			int[] protectionLevels = pkt.getIntArray(115);
			String[] imageName = pkt.getStringArray(116);
			int[] type = pkt.getIntArray(117);
			String[] description = pkt.getStringArray(113);
			int[] roomTypes = pkt.getIntArray(103);
			int[] topIconIds = pkt.getIntArray(105);
			int[] bottomIconIds = pkt.getIntArray(106);
			String tip = pkt.getString(118);
			String[][] items = new String[zoneIds.length][9];

			for(int i = 0; i < zoneIds.length; ++i) {
				items[i][0] = name[i];
				items[i][1] = description[i];
				items[i][2] = zoneIds[i] + "";
				items[i][3] = protectionLevels[i] + "";
				items[i][4] = imageName[i];
				items[i][5] = type[i] + "";
				items[i][6] = roomTypes[i] + "";
				items[i][7] = topIconIds[i] + "";
				items[i][8] = bottomIconIds[i] + "";
			}

			canvas.removeScene(this.menuScreen, true);
			canvas.requestScene(new ItemChoiceDialog(items, tip, false));
			break;
		}
		// Mail entries become three parallel Vectors; send times are boxed as Integer because
		// Vector only holds objects.
		case 20040: {
			String[] senders = pkt.getStringArray(370);
			int[] sendTimes = pkt.getIntArray(371);
			String[] contents = pkt.getStringArray(372);
			Vector senderList = new Vector();
			Vector sendTimeList = new Vector();
			Vector contentList = new Vector();

			for(int i = 0; i < senders.length; ++i) {
				senderList.addElement(senders[i]);
				sendTimeList.addElement(new Integer(sendTimes[i]));
				contentList.addElement(contents[i]);
			}

			canvas.removeScene(this.menuScreen, true);
			canvas.changeScene(new MailDialog(senderList, sendTimeList, contentList));
			break;
		}
		// A null friend array yields empty Vectors, so the friend dialog still opens.
		case 20049: {
			String[] friends = pkt.getStringArray(360);
			int[] friendTimes = pkt.getIntArray(361);
			String[] addList = pkt.getStringArray(362);
			Vector friendList = new Vector();
			Vector friendTimeList = new Vector();
			Vector addInfoList = new Vector();
			if (friends != null) {
				for(int i = 0; i < friends.length; ++i) {
					friendList.addElement(friends[i]);
					friendTimeList.addElement(new Integer(friendTimes[i]));
					addInfoList.addElement(addList[i]);
				}
			}

			canvas.removeScene(this.menuScreen, true);
			canvas.changeScene(new FriendDialog(friendList, friendTimeList, addInfoList));
			break;
		}
		case 20053: {
			String[] blocks = pkt.getStringArray(363);
			int[] blockTimes = pkt.getIntArray(364);
			String[] blockInfo = pkt.getStringArray(365);
			Vector blockList = new Vector();
			Vector blockTimeList = new Vector();
			Vector blockInfoList = new Vector();
			if (blocks != null && blocks.length != 0) {
				for(int i = 0; i < blocks.length; ++i) {
					blockList.addElement(blocks[i]);
					blockTimeList.addElement(new Integer(blockTimes[i]));
					blockInfoList.addElement(blockInfo[i]);
				}
			}

			canvas.removeScene(this.menuScreen, true);
			canvas.changeScene(new BlockListDialog(blockList, blockTimeList, blockInfoList));
			break;
		}
		// Updates the player model and several GameConfig values, then sorts each item into the
		// Vector at the position its category holds in ItemShopScreen.categoryOrder. Items with a
		// category not in that order go into no list.
		case 20060: {
			Vector[] itemLists = new Vector[8];

			for(int i = 0; i < itemLists.length; ++i) {
				itemLists[i] = new Vector();
			}

			int[] categories = pkt.getIntArray(198);
			int[] ranks = pkt.getIntArray(211);
			int[] ids = pkt.getIntArray(191);
			int[] values = pkt.getIntArray(193);
			int[] effect1 = pkt.getIntArray(194);
			int[] effect2 = pkt.getIntArray(195);
			int[] effect3 = pkt.getIntArray(196);
			int[] effect4 = pkt.getIntArray(197);
			int[] slots = pkt.getIntArray(351);
			int[] requirements = pkt.getIntArray(354);
			int[] effect5 = pkt.getIntArray(199);
			int[] effect6 = pkt.getIntArray(200);
			int[] frameList1 = pkt.getIntArray(201);
			int[] frameList2 = pkt.getIntArray(202);
			int[] frameList3 = pkt.getIntArray(203);
			int[] frameList4 = pkt.getIntArray(204);
			int[] frameTypes = pkt.getIntArray(214);
			String[] frameNames = pkt.getStringArray(215);
			int[] frameIds = pkt.getIntArray(216);
			int[] equipmentRanks = pkt.getIntArray(401);
			String[] names = pkt.getStringArray(192);
			String titleText = pkt.getString(30);
			String itemText = pkt.getString(2);
			this.getModel().speed = pkt.getInt(228);
			this.getModel().magic = pkt.getInt(229);
			GameConfig.skinName = pkt.getString(299);
			GameConfig.serverHost = pkt.getString(300);
			GameConfig.token = pkt.getString(301);
			GameConfig.coins = pkt.getInt(302);
			GameConfig.sessionId = pkt.getString(303);
			SpriteFrame[] frames = null;
			int i;
			if (frameTypes != null) {
				frames = new SpriteFrame[frameTypes.length];

				for(i = 0; i < frameTypes.length; ++i) {
					frames[i] = new SpriteFrame();
					frames[i].index = frameTypes[i];
					frames[i].giftId = frameIds[i];
					frames[i].text = frameNames[i];
				}
			}

			for(i = 0; i < ids.length; ++i) {
				SpriteFrame frame = new SpriteFrame();
				frame.type = ranks[i];
				frame.index = ids[i];
				frame.days = slots[i];
				frame.priceMode = requirements[i];
				frame.hpBonus = values[i];
				frame.mpBonus = effect1[i];
				frame.attackBonus = effect2[i];
				frame.defenseBonus = effect3[i];
				frame.speedBonus = effect4[i];
				frame.hitAreas = new int[3];
				frame.hitAreas[0] = effect5[i];
				frame.hitAreas[1] = frameList1[i];
				frame.hitAreas[2] = frameList3[i];
				frame.frames = new int[3];
				frame.frames[0] = effect6[i];
				frame.frames[1] = frameList2[i];
				frame.frames[2] = frameList4[i];
				// sounds interleaves the two triples: frames[0], hitAreas[0], frames[1],
				// hitAreas[1], frames[2], hitAreas[2].
				frame.sounds = new int[6];
				frame.sounds[0] = effect6[i];
				frame.sounds[1] = effect5[i];
				frame.sounds[2] = frameList2[i];
				frame.sounds[3] = frameList1[i];
				frame.sounds[4] = frameList4[i];
				frame.sounds[5] = frameList3[i];
				frame.name = names[i];
				frame.suitId = equipmentRanks[i];

				for(int j = 0; j < ItemShopScreen.categoryOrder.length; ++j) {
					if (categories[i] == ItemShopScreen.categoryOrder[j]) {
						itemLists[j].addElement(frame);
					}
				}
			}

			canvas.removeScene(this.menuScreen, true);
			canvas.changeScene(new ItemShopScreen(itemLists, frames, titleText, itemText, this));
			// The lobby stays hidden behind the shop until handleEvent receives code 9999 or a
			// 20107 reply arrives.
			this.setVisible(false);
			break;
		}
		// Result 0 opens a room holding only the player's own role. The map index is the first
		// position in map equal to mapId, or 0 if none matches. Any other result shows the
		// server's message text.
		case 20101: {
			int result = pkt.getInt(1);
			if (result == 0) {
				int roomId = pkt.getInt(121);
				int[] map = pkt.getIntArray(1037);
				String[] mapName = pkt.getStringArray(1038);
				int mapId = pkt.getInt(130);
				int rank = pkt.getInt(150);
				Role ownRole = new Role(this.getModel().price, rank, this.getModel().exp, this.getModel().description, 0, true, this.getModel().attack, true, this.getModel().items);
				Vector roles = new Vector();
				roles.addElement(ownRole);
				int mapIndex = 0;

				int i;
				for(i = 0; i < map.length; ++i) {
					if (map[i] == mapId) {
						mapIndex = i;
						break;
					}
				}

				canvas.removeScene(this.menuScreen, true);
				canvas.requestScene(new RoomScreen(roles, mapIndex, roomId, map, mapName));
			} else {
				this.messageBox = new TextFieldScreen(this.dialogBounds, "\u63d0\u793a", pkt.getString(2), 1);
				canvas.removeScene(this.menuScreen, true);
				canvas.changeScene(this.messageBox);
			}
			break;
		}
		// Result 0 opens a room with every member. For 20102 the room id comes from the
		// highlighted list row, for 20108 from the packet.
		case 20102:
		case 20108: {
			int result = pkt.getInt(1);
			if (result == 0) {
				String[] playerNames = pkt.getStringArray(127);
				int[] seats = pkt.getIntArray(120);
				int[] readyStates = pkt.getIntArray(128);
				int ownerSeat = pkt.getInt(129);
				int[] variants = pkt.getIntArray(226);
				int[] roleNos = pkt.getIntArray(244);
				int[] roleTypes = pkt.getIntArray(225);
				int[] boolFlags = pkt.getIntArray(252);
				byte[][] iconBytes = pkt.getByteArrays(253);
				int[] iconWidths = pkt.getIntArray(208);
				int[] iconHeights = pkt.getIntArray(209);
				int[] mapsIds = pkt.getIntArray(1037);
				int[] ranks = pkt.getIntArray(150);
				String[] mapsNames = pkt.getStringArray(1038);

				for(int i = 0; i < readyStates.length; ++i) {
				}

				for(int i = 0; i < mapsNames.length; ++i) {
				}

				int mapId = pkt.getInt(130);
				int roomId = -1;
				if (pkt.getType() == 20102) {
					roomId = Integer.parseInt(this.roomList[this.pageIndex * this.rowsPerPage + this.rowIndex][1]);
				} else if (pkt.getType() == 20108) {
					roomId = pkt.getInt(121);
				}

				Vector roles = new Vector();
				SpriteFrame[] spriteFrames = new SpriteFrame[5];

				// Sprite entries come in groups of five per player: entries 5 to 9 belong to
				// player 1. A zero flag leaves the slot null, and a set flag with no bytes gives
				// an empty SpriteFrame. At every fifth entry a Role is built and a new five-slot
				// array started.
				for(int j = 0; j < boolFlags.length; ++j) {
					if (boolFlags[j] != 0) {
						if (iconBytes[j].length != 0) {
							Image img = Image.createImage(iconBytes[j], 0, iconBytes[j].length);
							spriteFrames[j % 5] = new SpriteFrame("", img, iconWidths[j], iconHeights[j]);
						} else {
							spriteFrames[j % 5] = new SpriteFrame();
						}
					}

					if (j % 5 == 4) {
						// Every per-player field is read at index j / 5. The owner flag is
						// set where the seat equals ownerSeat.
						Role role = new Role(roleTypes[j / 5], ranks[j / 5], roleNos[j / 5], playerNames[j / 5], seats[j / 5], ownerSeat == seats[j / 5], variants[j / 5], readyStates[j / 5] == 1, spriteFrames);
						spriteFrames = new SpriteFrame[5];
						roles.addElement(role);
					}
				}

				int selectedIndex = 0;

				// The first mapsIds entry equal to mapId picks the starting map, with 0 as the
				// fallback.
				for(int j = 0; j < mapsIds.length; ++j) {
					if (mapsIds[j] == mapId) {
						selectedIndex = j;
						break;
					}
				}

				canvas.removeScene(this.menuScreen, true);
				canvas.requestScene(new RoomScreen(roles, selectedIndex, roomId, mapsIds, mapsNames));
			} else {
				canvas.removeScene(this.menuScreen, true);
				this.messageBox = new TextFieldScreen(this.dialogBounds, "\u63d0\u793a", pkt.getString(2), 1);
				canvas.changeScene(this.messageBox);
			}
			break;
		}
		// Rebuilds roomList; a non-empty password string marks the room as locked in column 4. The
		// screen is hidden during the rebuild and shown again at the end.
		case 20107: {
			int[] roomIds = pkt.getIntArray(121);
			String[] roomNames = pkt.getStringArray(122);
			String[] roomPasswords = pkt.getStringArray(125);
			int[] roomLimitNumbers = pkt.getIntArray(124);
			int[] roomPlayerNumbers = pkt.getIntArray(126);
			int[] roomTypes = pkt.getIntArray(148);
			this.setVisible(false);
			this.roomList = new String[roomIds.length][6];

			for(int i = 0; i < roomIds.length; ++i) {
				this.roomList[i][0] = roomNames[i];
				this.roomList[i][1] = roomIds[i] + "";
				this.roomList[i][2] = roomPlayerNumbers[i] + "";
				this.roomList[i][3] = roomLimitNumbers[i] + "";
				this.roomList[i][4] = roomPasswords[i].equals("") ? "0" : "1";
				this.roomList[i][5] = roomTypes[i] + "";
			}

			if (this.roomList != null && this.roomList.length != 0) {
				this.pageCount = this.roomList.length / this.rowsPerPage + (this.roomList.length % this.rowsPerPage == 0 ? 0 : 1);
				if (this.pageCount > 1) {
					this.prevArrow.setBobbing(true);
					this.nextArrow.setBobbing(true);
				} else {
					this.prevArrow.setBobbing(false);
					this.nextArrow.setBobbing(false);
				}

				// The cursor returns to row 0 and the page is clamped to the new count: on page
				// index 3 with 2 pages now, it moves to index 1.
				this.rowIndex = 0;
				this.pageIndex = this.pageIndex > this.pageCount - 1 ? this.pageCount - 1 : this.pageIndex;
				if (this.mode != 0) {
					this.listCursor.setVisible(false);
				}

				this.listCursor.y = this.listTop + this.rowHeight / 2 - this.listCursor.height / 2 + this.rowHeight * this.rowIndex;
			} else if (this.mode != 1) {
				this.rowIndex = 0;
				this.menuIndex = 0;
				this.itemIndex = 0;
				this.mode = 1;
				this.listCursor.setVisible(false);
				this.menuOpen = false;
				this.titleRect.x = this.columnX[this.menuIndex];
				this.tabCursor.x = this.marginY - 2 + this.tabXs[this.menuIndex];
				if (this.menuItems[this.menuIndex].length != 0) {
					this.menuHeight = this.menuItems[this.menuIndex].length * this.lineHeight;
				} else {
					this.menuHeight = 0;
				}

				this.menuRect.x = this.columnX[this.menuIndex];
				this.menuRect.y = GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - this.menuHeight - 6;
				this.menuRect.setSize(this.menuWidth, this.menuHeight + 6);
				this.titleRect.width = this.font.stringWidth(this.mainMenuItems[this.menuIndex]) + 6;
				this.itemIndex = 0;
				this.updateMenuCursor();
			}

			this.setVisible(true);
			canvas.removeScene(this.menuScreen, true);
			break;
		}
		// Only messages from other players are added here; the player's own lines are added by
		// commandAction when sent. The cap drops the oldest entry first.
		case 20153: {
			String sender = pkt.getString(223);
			String content = pkt.getString(2);
			if (!sender.equals(this.getModel().description)) {
				if (this.chatHistory.size() >= this.maxChatLines) {
					this.chatHistory.removeElementAt(0);
				}

				this.chatHistory.addElement(sender + ":" + content);
				this.chatLines = this.buildChatLines();
			}
			break;
		}
		default:
			break;
		}

	}

	/**
	 * Code 10 closes the help or server message dialog; code 9999 shows the lobby again after the
	 * shop hid it.
	 */
	public void handleEvent(Event evt) {
		if (evt.getCode() == 10) {
			canvas.removeScene(this.messageBox, true);
		} else if (evt.getCode() == 9999) {
			this.setVisible(true);
		}

	}

	/**
	 * Cancel closes any of the three forms. OK is routed by the form's title. A chat with blank
	 * text does nothing and leaves the form open.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == this.cancelCommand) {
			FormNavigator.getInstance().back(true);
		} else if (c == this.okCommand) {
			if (this.form.getTitle().equals("\u53d1\u8a00")) {
				if (this.chatField.getString() != null && this.chatField.getString().trim().length() > 0) {
					// The local copy is indented with four spaces and carries the player's name,
					// but the server only receives the trimmed text.
					this.chatInput = "    " + this.getModel().description + ":" + this.chatField.getString().trim();
					if (this.chatHistory.size() >= this.maxChatLines) {
						this.chatHistory.removeElementAt(0);
					}

					this.chatHistory.addElement(this.chatInput);
					this.chatLines = this.buildChatLines();
					this.getSocket().send(PacketFactory.encodeLobbyChat(this.chatField.getString().trim()));
					this.chatInput = "";
					this.menuOpen = false;
					FormNavigator.getInstance().back(true);
				}
			} else {
				if (this.form.getTitle().equals("\u65b0\u5efa\u6218\u573a")) {
					this.roomName = this.roomNameField.getString();
					this.roomPassword = this.passwordField.getString();
					// A blank room name sends nothing but still closes the form; the name and
					// password are kept to prefill the next attempt.
					if (this.roomName != null && this.roomName.trim().length() != 0) {
						this.getSocket().send(PacketFactory.encodeCreateRoom(this.roomName, this.roomPassword, this.roomType));
						this.menuScreen.setState(3);
						canvas.changeScene(this.menuScreen);
					}

					FormNavigator.getInstance().back(true);
				} else if (this.form.getTitle().equals("\u8f93\u5165\u5bc6\u7801")) {
					// The password may be empty; it is sent together with the id stored when the
					// locked room was selected.
					this.roomPassword = this.passwordField.getString();
					this.getSocket().send(PacketFactory.encodeJoinRoom(this.selectedRoomId, this.roomPassword));
					FormNavigator.getInstance().back(true);
					this.menuScreen.setState(3);
					canvas.changeScene(this.menuScreen);
				}
			}
		}

	}

	/**
	 * A press only moves focus and highlights. It tests room rows, then tabs, then the open
	 * popup's items, then the decor and quality rows, and triggers no action. Popup items are
	 * hit-tested on their text width and font height, not the whole row.
	 */
	public void onPointerPress(int x, int y) {
		int i;
		// Only rows that hold a room respond, so a tap below a short last page is ignored.
		for(i = 0; i < this.rowsPerPage; ++i) {
			if (this.pageIndex * this.rowsPerPage + i < this.roomList.length && hitTest(this.listLeft, this.listTop + i * this.rowHeight, GameConfig.screenWidth - 2 * this.listLeft, this.rowHeight, x, y)) {
				this.mode = 0;
				this.listCursor.setVisible(true);
				this.rowIndex = i;
				if (this.pageIndex == this.pageCount - 1) {
					if (this.rowIndex < 0) {
						this.rowIndex = this.roomList.length % this.rowsPerPage == 0 ? this.rowsPerPage - 1 : this.roomList.length % this.rowsPerPage - 1;
					}
				} else if (this.rowIndex < 0) {
					this.rowIndex = this.rowsPerPage - 1;
				}

				this.listCursor.y = this.listTop + this.rowHeight / 2 - this.listCursor.height / 2 + this.rowHeight * this.rowIndex;
				break;
			}
		}

		for(i = 0; i < this.tabXs.length; ++i) {
			if (hitTest(this.marginY - 2 + this.tabXs[i], GameConfig.screenHeight - this.marginY - this.regionHeight, this.tabWidth + 2, this.regionHeight + 2, x, y)) {
				this.menuIndex = i;
				this.mode = 1;
				this.tabCursor.x = this.marginY - 2 + this.tabXs[this.menuIndex];
				this.listCursor.setVisible(false);
				this.tabCursor.setVisible(true);
				if (this.menuIndex < 0) {
					this.menuIndex = this.tabXs.length - 1;
				} else if (this.menuIndex >= this.tabXs.length) {
					this.menuIndex = 0;
				}

				this.tabCursor.x = this.marginY - 2 + this.tabXs[this.menuIndex];
				if (this.menuItems[this.menuIndex].length != 0) {
					this.menuHeight = this.menuItems[this.menuIndex].length * this.lineHeight;
				} else {
					this.menuHeight = 0;
				}

				this.menuRect.x = this.columnX[this.menuIndex];
				this.menuRect.y = GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - this.menuHeight - 6;
				this.menuRect.setSize(this.menuWidth, this.menuHeight + 6);
				this.titleRect.x = this.columnX[this.menuIndex];
				this.titleRect.width = this.font.stringWidth(this.mainMenuItems[this.menuIndex]) + 6;
				this.itemIndex = 0;
				this.updateMenuCursor();
				break;
			}
		}

		// A tap on a popup item only moves itemIndex; the action waits for the release.
		if (this.menuOpen && this.menuItems[this.menuIndex].length != 0) {
			for(i = 0; i < this.menuItems[this.menuIndex].length; ++i) {
				if (hitTest(this.columnX[this.menuIndex] + (this.menuWidth - this.menuTextWidths[this.menuIndex][i]) / 2, GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - this.menuHeight + (this.menuHeight - this.menuItems[this.menuIndex].length * (this.fontHeight + 4)) / 2 + i * (this.fontHeight + 2), this.menuTextWidths[this.menuIndex][i], this.fontHeight, x, y)) {
					if (this.menuOpen && this.menuItems[this.menuIndex].length != 0) {
						this.itemIndex = i;
						if (this.itemIndex < 0) {
							this.itemIndex = this.menuItems[this.menuIndex].length - 1;
						} else if (this.itemIndex >= this.menuItems[this.menuIndex].length) {
							this.itemIndex = 0;
						}
					}

					this.updateMenuCursor();
					break;
				}
			}
		}

		if (this.decorIndex != -100) {
			for(i = 0; i < this.decorMenuItems.length; ++i) {
				if (hitTest(this.columnX[5] + (this.menuWidth - this.decorTextWidths[i]) / 2, GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - this.decorMenuItems.length * this.lineHeight + (this.decorMenuItems.length * this.lineHeight - this.decorMenuItems.length * (this.fontHeight + 4)) / 2 + i * (this.fontHeight + 2), this.decorTextWidths[i], this.fontHeight, x, y)) {
					this.decorIndex = i;
					if (this.decorIndex < 0) {
						this.decorIndex = this.decorMenuItems.length - 1;
					} else if (this.decorIndex >= this.decorMenuItems.length) {
						this.decorIndex = 0;
					}

					this.updateDecorCursor();
					break;
				}
			}
		}

		if (this.difficultyIndex != -100) {
			for(i = 0; i < this.difficultyNames.length; ++i) {
				if (hitTest(this.columnX[5] + (this.menuWidth - this.difficultyTextWidths[i]) / 2, GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - this.difficultyNames.length * this.lineHeight + (this.difficultyNames.length * this.lineHeight - this.difficultyNames.length * (this.fontHeight + 4)) / 2 + i * (this.fontHeight + 2), this.difficultyTextWidths[i], this.fontHeight, x, y)) {
					this.difficultyIndex = i;
					if (this.difficultyIndex < 0) {
						this.difficultyIndex = this.difficultyNames.length - 1;
					} else if (this.difficultyIndex >= this.difficultyNames.length) {
						this.difficultyIndex = 0;
					}

					this.updateDifficultyCursor();
				}
			}
		}

		canvas.clearPointer();
	}

	/**
	 * A release acts. On a room row it joins or opens the password form, on an arrow it turns the
	 * page with wrap-around, and on a tab or popup item it sets the select entry of the canvas key
	 * array so the next process call runs the select branch.
	 */
	public void onPointerRelease(int x, int y) {
		int i;
		for(i = 0; i < this.rowsPerPage; ++i) {
			if (this.pageIndex * this.rowsPerPage + i < this.roomList.length && hitTest(this.listLeft, this.listTop + i * this.rowHeight, GameConfig.screenWidth - 2 * this.listLeft, this.rowHeight, x, y)) {
				this.mode = 0;
				this.listCursor.setVisible(true);
				this.rowIndex = i;
				if (this.pageIndex == this.pageCount - 1) {
					if (this.rowIndex < 0) {
						this.rowIndex = this.roomList.length % this.rowsPerPage == 0 ? this.rowsPerPage - 1 : this.roomList.length % this.rowsPerPage - 1;
					}
				} else if (this.rowIndex < 0) {
					this.rowIndex = this.rowsPerPage - 1;
				}

				this.listCursor.y = this.listTop + this.rowHeight / 2 - this.listCursor.height / 2 + this.rowHeight * this.rowIndex;
				String roomIdText;
				if (this.roomList != null && this.roomList.length != 0) {
					if (!this.roomList[this.pageIndex * this.rowsPerPage + this.rowIndex][4].equals("1")) {
						roomIdText = this.roomList[this.pageIndex * this.rowsPerPage + this.rowIndex][1];
						int roomId = Integer.parseInt(roomIdText);
						this.getSocket().send(PacketFactory.encodeJoinRoom(roomId, ""));
						this.menuScreen.setState(1);
						canvas.changeScene(this.menuScreen);
					} else {
						this.selectedRoomId = Integer.parseInt(this.roomList[this.pageIndex * this.rowsPerPage + this.rowIndex][1]);
						this.showPasswordForm();
					}
				}
				break;
			}
		}

		// Page turns mirror process: they wrap at both ends and reset the cursor to row 0.
		if (hitTest(this.prevArrow.x, this.prevArrow.y, this.prevArrow.width, this.prevArrow.height, x, y)) {
			--this.pageIndex;
			if (this.pageIndex < 0) {
				this.pageIndex = this.pageCount - 1;
			} else if (this.pageIndex >= this.pageCount) {
				this.pageIndex = 0;
			}

			this.rowIndex = 0;
			this.listCursor.y = this.listTop + this.rowHeight / 2 - this.listCursor.height / 2 + this.rowHeight * this.rowIndex;
		} else if (hitTest(this.nextArrow.x, this.nextArrow.y, this.nextArrow.width, this.nextArrow.height, x, y)) {
			++this.pageIndex;
			if (this.pageIndex < 0) {
				this.pageIndex = this.pageCount - 1;
			} else if (this.pageIndex >= this.pageCount) {
				this.pageIndex = 0;
			}

			this.rowIndex = 0;
			this.listCursor.y = this.listTop + this.rowHeight / 2 - this.listCursor.height / 2 + this.rowHeight * this.rowIndex;
		}

		for(i = 0; i < this.tabXs.length; ++i) {
			if (hitTest(this.marginY - 2 + this.tabXs[i], GameConfig.screenHeight - this.marginY - this.regionHeight, this.tabWidth + 2, this.regionHeight + 2, x, y)) {
				this.menuIndex = i;
				this.mode = 1;
				this.tabCursor.x = this.marginY - 2 + this.tabXs[this.menuIndex];
				this.listCursor.setVisible(false);
				this.tabCursor.setVisible(true);
				if (this.menuIndex < 0) {
					this.menuIndex = this.tabXs.length - 1;
				} else if (this.menuIndex >= this.tabXs.length) {
					this.menuIndex = 0;
				}

				this.tabCursor.x = this.marginY - 2 + this.tabXs[this.menuIndex];
				if (this.menuItems[this.menuIndex].length != 0) {
					this.menuHeight = this.menuItems[this.menuIndex].length * this.lineHeight;
				} else {
					this.menuHeight = 0;
				}

				this.menuRect.x = this.columnX[this.menuIndex];
				this.menuRect.y = GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - this.menuHeight - 6;
				this.menuRect.setSize(this.menuWidth, this.menuHeight + 6);
				this.titleRect.x = this.columnX[this.menuIndex];
				this.titleRect.width = this.font.stringWidth(this.mainMenuItems[this.menuIndex]) + 6;
				this.itemIndex = 0;
				this.updateMenuCursor();
				// With no popup open, releasing on a tab selects it: tabs 0 and 2 act at once and
				// the others open their popup. With a popup open it only switches tabs.
				if (!this.menuOpen) {
					canvas.getKeys()[4] = true;
				}
				break;
			}
		}

		if (this.menuOpen && this.menuItems[this.menuIndex].length != 0) {
			for(i = 0; i < this.menuItems[this.menuIndex].length; ++i) {
				if (hitTest(this.columnX[this.menuIndex] + (this.menuWidth - this.menuTextWidths[this.menuIndex][i]) / 2, GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - this.menuHeight + (this.menuHeight - this.menuItems[this.menuIndex].length * (this.fontHeight + 4)) / 2 + i * (this.fontHeight + 2), this.menuTextWidths[this.menuIndex][i], this.fontHeight, x, y)) {
					if (this.menuOpen && this.menuItems[this.menuIndex].length != 0) {
						this.itemIndex = i;
						if (this.itemIndex < 0) {
							this.itemIndex = this.menuItems[this.menuIndex].length - 1;
						} else if (this.itemIndex >= this.menuItems[this.menuIndex].length) {
							this.itemIndex = 0;
						}
					}

					this.updateMenuCursor();
					canvas.keys[4] = true;
					break;
				}
			}
		}

		if (this.decorIndex != -100) {
			for(i = 0; i < this.decorMenuItems.length; ++i) {
				if (hitTest(this.columnX[5] + (this.menuWidth - this.decorTextWidths[i]) / 2, GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - this.decorMenuItems.length * this.lineHeight + (this.decorMenuItems.length * this.lineHeight - this.decorMenuItems.length * (this.fontHeight + 4)) / 2 + i * (this.fontHeight + 2), this.decorTextWidths[i], this.fontHeight, x, y)) {
					this.decorIndex = i;
					if (this.decorIndex < 0) {
						this.decorIndex = this.decorMenuItems.length - 1;
					} else if (this.decorIndex >= this.decorMenuItems.length) {
						this.decorIndex = 0;
					}

					this.updateDecorCursor();
					canvas.keys[4] = true;
					break;
				}
			}
		}

		if (this.difficultyIndex != -100) {
			for(i = 0; i < this.difficultyNames.length; ++i) {
				if (hitTest(this.columnX[5] + (this.menuWidth - this.difficultyTextWidths[i]) / 2, GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - this.difficultyNames.length * this.lineHeight + (this.difficultyNames.length * this.lineHeight - this.difficultyNames.length * (this.fontHeight + 4)) / 2 + i * (this.fontHeight + 2), this.difficultyTextWidths[i], this.fontHeight, x, y)) {
					this.difficultyIndex = i;
					if (this.difficultyIndex < 0) {
						this.difficultyIndex = this.difficultyNames.length - 1;
					} else if (this.difficultyIndex >= this.difficultyNames.length) {
						this.difficultyIndex = 0;
					}

					this.updateDifficultyCursor();
					canvas.keys[4] = true;
				}
			}
		}

		canvas.clearPointer();
	}

	/**
	 * Dragging tracks the same targets as a press, moving focus and highlights under the finger
	 * without triggering any action.
	 */
	public void onPointerDrag(int x, int y) {
		int i;
		for(i = 0; i < this.rowsPerPage; ++i) {
			if (this.pageIndex * this.rowsPerPage + i < this.roomList.length && hitTest(this.listLeft, this.listTop + i * this.rowHeight, GameConfig.screenWidth - 2 * this.listLeft, this.rowHeight, x, y)) {
				this.mode = 0;
				this.listCursor.setVisible(true);
				this.rowIndex = i;
				if (this.pageIndex == this.pageCount - 1) {
					if (this.rowIndex < 0) {
						this.rowIndex = this.roomList.length % this.rowsPerPage == 0 ? this.rowsPerPage - 1 : this.roomList.length % this.rowsPerPage - 1;
					}
				} else if (this.rowIndex < 0) {
					this.rowIndex = this.rowsPerPage - 1;
				}

				this.listCursor.y = this.listTop + this.rowHeight / 2 - this.listCursor.height / 2 + this.rowHeight * this.rowIndex;
				break;
			}
		}

		for(i = 0; i < this.tabXs.length; ++i) {
			if (hitTest(this.marginY - 2 + this.tabXs[i], GameConfig.screenHeight - this.marginY - this.regionHeight, this.tabWidth + 2, this.regionHeight + 2, x, y)) {
				this.menuIndex = i;
				this.mode = 1;
				this.tabCursor.x = this.marginY - 2 + this.tabXs[this.menuIndex];
				this.listCursor.setVisible(false);
				this.tabCursor.setVisible(true);
				if (this.menuIndex < 0) {
					this.menuIndex = this.tabXs.length - 1;
				} else if (this.menuIndex >= this.tabXs.length) {
					this.menuIndex = 0;
				}

				this.tabCursor.x = this.marginY - 2 + this.tabXs[this.menuIndex];
				if (this.menuItems[this.menuIndex].length != 0) {
					this.menuHeight = this.menuItems[this.menuIndex].length * this.lineHeight;
				} else {
					this.menuHeight = 0;
				}

				this.menuRect.x = this.columnX[this.menuIndex];
				this.menuRect.y = GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - this.menuHeight - 6;
				this.menuRect.setSize(this.menuWidth, this.menuHeight + 6);
				this.titleRect.x = this.columnX[this.menuIndex];
				this.titleRect.width = this.font.stringWidth(this.mainMenuItems[this.menuIndex]) + 6;
				this.itemIndex = 0;
				this.updateMenuCursor();
				break;
			}
		}

		if (this.menuOpen && this.menuItems[this.menuIndex].length != 0) {
			for(i = 0; i < this.menuItems[this.menuIndex].length; ++i) {
				if (hitTest(this.columnX[this.menuIndex] + (this.menuWidth - this.menuTextWidths[this.menuIndex][i]) / 2, GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - this.menuHeight + (this.menuHeight - this.menuItems[this.menuIndex].length * (this.fontHeight + 4)) / 2 + i * (this.fontHeight + 2), this.menuTextWidths[this.menuIndex][i], this.fontHeight, x, y)) {
					if (this.menuOpen && this.menuItems[this.menuIndex].length != 0) {
						this.itemIndex = i;
						if (this.itemIndex < 0) {
							this.itemIndex = this.menuItems[this.menuIndex].length - 1;
						} else if (this.itemIndex >= this.menuItems[this.menuIndex].length) {
							this.itemIndex = 0;
						}
					}

					this.updateMenuCursor();
					break;
				}
			}
		}

		if (this.decorIndex != -100) {
			for(i = 0; i < this.decorMenuItems.length; ++i) {
				if (hitTest(this.columnX[5] + (this.menuWidth - this.decorTextWidths[i]) / 2, GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - this.decorMenuItems.length * this.lineHeight + (this.decorMenuItems.length * this.lineHeight - this.decorMenuItems.length * (this.fontHeight + 4)) / 2 + i * (this.fontHeight + 2), this.decorTextWidths[i], this.fontHeight, x, y)) {
					this.decorIndex = i;
					if (this.decorIndex < 0) {
						this.decorIndex = this.decorMenuItems.length - 1;
					} else if (this.decorIndex >= this.decorMenuItems.length) {
						this.decorIndex = 0;
					}

					this.updateDecorCursor();
					break;
				}
			}
		}

		if (this.difficultyIndex != -100) {
			for(i = 0; i < this.difficultyNames.length; ++i) {
				if (hitTest(this.columnX[5] + (this.menuWidth - this.difficultyTextWidths[i]) / 2, GameConfig.screenHeight - this.marginY - this.regionImage.getHeight() - this.difficultyNames.length * this.lineHeight + (this.difficultyNames.length * this.lineHeight - this.difficultyNames.length * (this.fontHeight + 4)) / 2 + i * (this.fontHeight + 2), this.difficultyTextWidths[i], this.fontHeight, x, y)) {
					this.difficultyIndex = i;
					if (this.difficultyIndex < 0) {
						this.difficultyIndex = this.difficultyNames.length - 1;
					} else if (this.difficultyIndex >= this.difficultyNames.length) {
						this.difficultyIndex = 0;
					}

					this.updateDifficultyCursor();
				}
			}
		}

		canvas.clearPointer();
	}

	static {
		// Built once when the class loads, so a later change to GameConfig.softKeySwap does not
		// change the text chosen here.
		helpText = "\u70b9\u51fb\u83dc\u5355\u9879\u8fdb\u884c\u9009\u62e9\n\u70b9\u51fb" + (GameConfig.softKeySwap == 1 ? "\u53f3" : "\u5de6") + "\u4e0b\u6807\u8bb0\u9000\u51fa\u5f53\u524d\u754c\u9762\n" + "\u6218\u6597\u4e2d\u70b9\u51fb\u6218\u8f66\u5de6\u53f3\u4fa7\u79fb\u52a8\n" + "\u70b9\u51fb" + (GameConfig.softKeySwap == 1 ? "\u5de6" : "\u53f3") + "\u4e0b\u53d1\u5c04\u6309\u94ae\u5f00\u70ae\n" + "\u70b9\u51fb\u5c4f\u5e55\u4e0a\u3001\u4e0b\u3001\u5de6\u3001\u53f3\u8fb9\u7f18\u7684\u7bad\u5934\u79fb\u52a8\u5c4f\u5e55";
	}
}
