/*
 * Runs the pre-battle room screen: six seats in two teams, a map bar and a row of six action
 * buttons, driven by keys, pointer events and server packets. process turns key flags into seat,
 * map and button moves and sends requests through getSocket. Replies arrive through handlePacket,
 * which postRender feeds from GameConfig.pendingEvents each frame before it draws. The players
 * Vector of Role objects is the shared state, and avatarImages is indexed by list position, so an
 * add, remove or rebuild in the list is followed by reloadAvatars. Sub-screens such as the popup
 * menu, pickers and chat panel report back through handleEvent codes, and switchTo hands focus
 * back here.
 */
package game.program.screen.dialog;

import game.engine.common.Rect;
import game.engine.event.Event;
import game.program.FormNavigator;
import game.program.GameConfig;
import game.program.GraphicsUtil;
import game.program.data.Packet;
import game.program.data.PacketFactory;
import game.program.model.BattleInfo;
import game.program.model.Role;
import game.program.model.SpriteFrame;
import game.program.screen.MarqueeScreen;
import game.program.screen.MenuScreen;
import game.program.screen.ProgramScreen;
import game.program.screen.ShotScreen;
import game.program.screen.TextFieldScreen;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Acts as the CommandListener for its own chat Form, so commandAction receives that form's OK and
 * back commands.
 */
public class RoomScreen extends ProgramScreen implements CommandListener {
	private Form chatForm = null;
	private Command backCommand = null;
	private Command okCommand = null;
	private TextField chatInput = null;
	private javax.microedition.lcdui.game.TiledLayer background = null;
	private javax.microedition.lcdui.Image battlefieldImage = null;
	private javax.microedition.lcdui.Image handleImage = null;
	private javax.microedition.lcdui.Image roomIdImage = null;
	private Rect dialogArea = null;
	/**
	 * Index shared by mapNames, mapNameWidths and mapIds. Key changes wrap it at both ends, and
	 * the 20106 packet sets it from a map id.
	 */
	private int mapIndex;
	/**
	 * Distance of the battlefield image's bottom edge above the screen bottom. Every bottom-row
	 * position is measured from it.
	 */
	private int bottomMargin;
	private int gridTop;
	private int gridLeft;
	/**
	 * Seat cells are cellHeight + 4 tall, and rows are cellHeight + 9 apart (cell plus a 5 px
	 * gap). With cellHeight 20 the rows start at gridTop, gridTop + 29 and gridTop + 58, and the
	 * map bar at gridTop + 87.
	 */
	private int cellHeight;
	private int menuBarHeight;
	private int gapX;
	private int gapY;
	/**
	 * Seat under the cursor, 0..5. Even seats are the left column and odd seats the right, and
	 * seat / 2 is the row.
	 */
	private int selectedSeat;
	/**
	 * Index shared by buttonLabels, buttonOffsetsX and buttonXs for the bottom action row.
	 */
	private int buttonIndex;
	private int[] handleOffsetsX = null;
	private int[] handleWidths = null;
	private int[] alertPosition = null;
	private javax.microedition.lcdui.Image readyImage = null;
	private Rect buttonRect = null;
	private MenuScreen popupMenu = null;
	private javax.microedition.lcdui.Image blueImage = null;
	private javax.microedition.lcdui.Image redImage = null;
	private javax.microedition.lcdui.Image readyButtonImage = null;
	private javax.microedition.lcdui.Image apanageImage = null;
	/**
	 * Icon frames per player, indexed by position in players and not by seat, so reloadAvatars
	 * rebuilds it when the list changes.
	 */
	private javax.microedition.lcdui.Image[][] avatarImages = null;
	private int seatMarginX;
	/**
	 * Start of the current idle countdown, in milliseconds. It is read only while idleTimerActive
	 * is true.
	 */
	private long idleStartTime;
	private javax.microedition.lcdui.Font defaultFont = javax.microedition.lcdui.Font.getDefaultFont();
	private int fontHeight = defaultFont.getHeight();
	private game.module.ui.BitmapFont textRenderer = null;
	private game.program.sprite.MarkerSprite leftArrow = null;
	private game.program.sprite.MarkerSprite rightArrow = null;
	private game.program.sprite.MarkerSprite selectorSprite = null;
	private game.program.sprite.MarkerSprite focusSprite = null;
	private Rect roomRect = null;
	/**
	 * Six seats, laid out as three rows of two.
	 */
	private final int maxPlayers = 6;
	/**
	 * 0 is the seat grid, 1 the map bar, 2 the bottom button row. It selects how process reads
	 * keys and which marker drawRoom paints.
	 */
	private int focusArea;
	/**
	 * Role objects in arrival order. As drawing and the start checks read them, each Role's level
	 * holds its seat 0..5, visible its ready state and flipped whether it owns the room.
	 */
	private Vector players = null;
	private int idleSeconds;
	/**
	 * Cleared once the timeout has fired or the player readied by hand, so the auto-ready in
	 * postRender runs at most once per countdown.
	 */
	private boolean idleTimerActive;
	/**
	 * Entry 0 is the width of every seat popup, and entry 1 is the height of the four-item owner
	 * popup.
	 */
	private int[] seatButtonWidths = null;
	private int seatButtonHeight;
	private ShotScreen chatPanel = null;
	private String[] mapNames = null;
	private int[] mapNameWidths = null;
	private int[] mapIds = null;
	private int[] buttonXs;
	/**
	 * postRender rewrites entry 0 every frame to match the local player's owner and ready state.
	 * Entries 1..5 map to the car picker, item picker, chat form, friend list and leave request in
	 * process.
	 */
	private final String[] buttonLabels = { "就绪", "战车", "道具", "说话", "好友", "退出" };
	private int[] buttonOffsetsX = null;
	private int buttonSize;
	private int roomNumber;
	private TextFieldScreen messageDialog = null;
	private javax.microedition.lcdui.Image alertImage = null;
	/**
	 * Set when a leave request is sent. The next 20103 packet is then read as the lobby list and
	 * not as another player leaving.
	 */
	private boolean closing = false;
	private int apanageFrameWidth;
	private int readyImageWidth;
	private int readyImageHeight;
	private int blueImageHeight;
	private int redImageHeight;
	/**
	 * Marquee strip added to the canvas as its own scene. Packet 20152 appends lines to it.
	 */
	private MarqueeScreen menuBar = null;
	private ItemSelectDialog itemPicker = null;
	private CarSelectDialog carPicker = null;
	/**
	 * When true, init sends a ready request at once and marks the local player ready.
	 */
	private boolean joinedFlag = false;
	public final String mapIdKey = "mapId";
	public final String roomIdKey = "roomId";
	public final String mapListIdKey = "mapListId";
	public final String mapNameListKey = "mapNameList";
	public final String roomOwnerKey = "RoomOwner";
	public final String playerLevelKey = "playerLevel";
	/**
	 * Glyph offsets passed with digitChars to the BitmapFont that init builds for the room number.
	 */
	private final int[] tileOffsets = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 72, 80 };
	private final char[] digitChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
	
	/**
	 * Stores the room state only. Images, layout values and sprites are created later in init.
	 */
	public RoomScreen(Vector players, int selectedMap, int roomNumber, int[] mapIds,
			String[] mapNames) {
		super(60);
		this.players = players;
		this.mapIndex = selectedMap;
		this.roomNumber = roomNumber;
		this.mapNames = mapNames;
		this.mapIds = mapIds;

	}
	
	/**
	 * Same as the other constructor, with joinedFlag added.
	 */
	public RoomScreen(Vector players, int selectedMap, int roomNumber, int[] mapIds,
			String[] mapNames, boolean joinedFlag) {
		super(60);
		this.players = players;
		this.mapIndex = selectedMap;
		this.roomNumber = roomNumber;
		this.mapNames = mapNames;
		this.mapIds = mapIds;
		this.joinedFlag = joinedFlag;
	}

	public void init() {
		background = GraphicsUtil.loadTiledLayer("/ui/rhombus.png");
		battlefieldImage = game.engine.ImageCache.getImage("/ui/battlefield.png");
		handleImage = game.engine.ImageCache.getImage("/ui/handle.png");
		roomIdImage = game.engine.ImageCache.getImage("/ui/romm_id.png");
		alertImage = game.engine.ImageCache.getImage("/ui/message.png");
		blueImage = game.engine.ImageCache.getImage("/ui/blue.png");
		redImage = game.engine.ImageCache.getImage("/ui/red.png");
		readyButtonImage = game.engine.ImageCache.getImage("/ui/toReady.png");
		apanageImage = game.engine.ImageCache.getImage("/ui/apanage.png");
		this.blueImageHeight = blueImage.getHeight();
		this.redImageHeight = redImage.getHeight();
		// apanage.png is a strip of 31 frames, so one frame is a 31st of its width.
		this.apanageFrameWidth = apanageImage.getWidth() / 31;
		this.textRenderer = new game.module.ui.BitmapFont(roomIdImage, digitChars, tileOffsets);
		// Layout numbers come from indices 0..17 of the screen's layout table. The array-valued
		// ones are indexed by button or by handle state.
		this.bottomMargin = lookupValue(0);
		this.gridTop = lookupValue(1);
		this.gridLeft = lookupValue(2);
		this.cellHeight = lookupValue(3);
		this.menuBarHeight = lookupValue(4);
		this.gapX = lookupValue(5);
		this.gapY = lookupValue(6);
		this.buttonOffsetsX = loadIntArray(7);
		this.buttonSize = lookupValue(8);
		this.buttonXs = loadIntArray(9);
		this.seatButtonWidths = loadIntArray(10);
		this.seatButtonHeight = lookupValue(11);
		this.handleOffsetsX = loadIntArray(12);
		this.handleWidths = loadIntArray(13);
		this.dialogArea = rectFromArray(loadIntArray(14));
		this.idleSeconds = lookupValue(15);
		this.alertPosition = loadIntArray(16);
		this.seatMarginX = lookupValue(17);
		// drawRoom uses this as its clip, adding 6 px of height.
		this.roomRect = new Rect(0, gridTop, GameConfig.screenWidth, gridLeft);
		this.leftArrow = new game.program.sprite.MarkerSprite(3);
		this.leftArrow.setBobbing(false);
		this.rightArrow = new game.program.sprite.MarkerSprite(4);
		this.rightArrow.setBobbing(false);
		// The arrows can be placed before mapNameWidths exists, because placeMapArrows measures
		// the name itself.
		placeMapArrows(mapNames[this.mapIndex]);
		this.mapNameWidths = new int[mapNames.length];
		for (int i = 0; i < mapNames.length; i++) {
			this.mapNameWidths[i] = defaultFont.stringWidth(mapNames[i]);
		}
		// The selector starts on button 0. The battlefield image is centred horizontally with its
		// bottom bottomMargin above the screen bottom, and each button square lies
		// buttonOffsetsX[i] into it, one pixel above the image top.
		this.selectorSprite = new game.program.sprite.MarkerSprite(new Rect((GameConfig.screenWidth - battlefieldImage.getWidth()) / 2
				+ buttonOffsetsX[0], GameConfig.screenHeight - battlefieldImage.getHeight() - 1 - bottomMargin,
				buttonSize, buttonSize));
		this.readyImage = game.engine.ImageCache.getImage("/ui/ready.png");
		this.readyImageWidth = readyImage.getWidth();
		this.readyImageHeight = readyImage.getHeight();
		this.selectedSeat = 0;
		this.buttonIndex = 0;
		this.focusSprite = new game.program.sprite.MarkerSprite(new Rect(seatMarginX, gridTop, 88, cellHeight + 4));
		this.focusArea = 0;
		// The label box sits above the battlefield image with a 3 px gap. It is one font line plus
		// 6 px tall and 6 px wider than the label.
		this.buttonRect = new Rect(buttonXs[buttonIndex], GameConfig.screenHeight - bottomMargin
				- battlefieldImage.getHeight() - 3 - defaultFont.getHeight() - 6,
				defaultFont.stringWidth(buttonLabels[buttonIndex]) + 6,
				defaultFont.getHeight() + 6);
		// Gives every current player a position and offset from its seat before the first frame.
		layoutSeats();
		this.menuBar = new MarqueeScreen(rectFromArray(new int[] { 5, GameConfig.screenWidth - 6, 28 }),
				new Vector());
		canvas.addScene(this.menuBar);
		this.menuBar.setMode(1);
		this.chatPanel = new ShotScreen();
		resetIdleTimer();
		// GameConfig.demoMode works as a shown-once flag. Both paths set it, so the hint dialog
		// appears only while it is still false.
		if (joinedFlag) {
			// Sends ready state 1 and marks the local Role ready without waiting for the 20121
			// echo.
			getSocket().send(PacketFactory.encodeReady(1));
			getPlayer(findOwnPlayerIndex()).visible = true;
			GameConfig.demoMode = true;
		} else if (!GameConfig.demoMode) {
			// First room visit: explain how a battle is started
			this.messageDialog = new TextFieldScreen(dialogArea, "提示",
					"当左、右人数相等并就绪后，由房主（黄色昵称）开始战斗。选好战车、道具后，选择左下菜单中的“准备”按钮。",
					2);
			this.messageDialog.setListener(this);
			canvas.changeScene(this.messageDialog);
			GameConfig.demoMode = true;
		}
		// Allocated before reloadAvatars, which writes one row per player into it.
		this.avatarImages = new javax.microedition.lcdui.Image[maxPlayers][2];
		reloadAvatars();
	}

	/**
	 * Only x moves, because every button square shares the y chosen in init.
	 */
	private void moveSelectorToButton(int n) {
		this.selectorSprite.x = (GameConfig.screenWidth - battlefieldImage.getWidth()) / 2
				+ buttonOffsetsX[n];
	}

	/**
	 * Clears visible while the icons load and sets it again afterwards. Row i matches players
	 * position i.
	 */
	private void reloadAvatars() {
		this.visible = false;
		for (int i = 0; i < this.players.size(); i++) {
			this.avatarImages[i] = GraphicsUtil.loadIconFrames(getPlayer(i).variant, getPlayer(i).roleType,
					getPlayer(i).facing);
		}
		this.visible = true;
	}

	/**
	 * Facing 0 puts the marker at the left margin and any other facing at the right column. The y
	 * comes from the seat row: seat 3 with cellHeight 20 gets gridTop + 29 + 16. The offset uses
	 * column level % 2 and row level / 2, matching the cell rectangles that drawRoom draws.
	 */
	private void layoutSeats() {
		for (int i = 0; i < this.players.size(); i++) {
			int[] position = new int[2];
			if (getPlayer(i).facing == 0) {
				position[0] = 2 + this.seatMarginX;
			} else {
				position[0] = GameConfig.screenWidth - 2
						- (GameConfig.screenWidth / 2 - 88 - this.seatMarginX);
			}
			position[1] = this.gridTop + getPlayer(i).level / 2
					* (this.cellHeight + 4 + 5) + this.cellHeight - 4;
			getPlayer(i).setPosition(position);
			getPlayer(i).setOffset(getPlayer(i).level % 2 * GameConfig.screenWidth / 2
					+ 3 + this.seatMarginX, getPlayer(i).level / 2
					* (this.cellHeight + 4 + 5) + this.gridTop + 3);
		}
	}

	/**
	 * True when no player's level equals selectedSeat.
	 */
	private boolean isSeatFree() {
		for (int i = 0; i < this.players.size(); i++) {
			if (getPlayer(i).level == this.selectedSeat)
				return false;
		}
		return true;
	}

	/**
	 * Finds the local player by comparing each roleName with the model's description. Returns -1
	 * when none matches.
	 */
	private int findOwnPlayerIndex() {
		for (int i = 0; i < this.players.size(); i++) {
			if (getPlayer(i).roleName.equals(getModel().description)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * n is a list position, not a seat.
	 */
	private Role getPlayer(int n) {
		return (Role) players.elementAt(n);
	}

	/**
	 * True only when the local player is the owner and allPlayersReady, which counts the owner as
	 * well.
	 */
	private boolean canStartGame() {
		return getPlayer(findOwnPlayerIndex()).flipped ? allPlayersReady() ? true : false
				: false;
	}

	/**
	 * Restarts the countdown from now and arms the timeout check in postRender.
	 */
	private void resetIdleTimer() {
		this.idleTimerActive = true;
		this.idleStartTime = System.currentTimeMillis();
	}

	private long getIdleStartTime() {
		return this.idleStartTime;
	}

	/**
	 * Compares elapsed milliseconds with idleSeconds * 1000. With idleSeconds 30, the timer
	 * expires after 30000 ms.
	 */
	private boolean isIdleTimeout() {
		return System.currentTimeMillis() - getIdleStartTime() >= this.idleSeconds * 1000 ? true
				: false;
	}

	/**
	 * Clears cache groups 0 through 3 before the battle loader is requested.
	 */
	private void unloadImages() {
		game.engine.ImageCache.clearGroup(0);
		game.engine.ImageCache.clearGroup(1);
		game.engine.ImageCache.clearGroup(2);
		game.engine.ImageCache.clearGroup(3);
	}

	/**
	 * Reads one frame's key flags in a fixed priority and handles only the first matching group:
	 * 0/1 move vertically, 2/3 horizontally, 4/5 confirm, 10 opens chat and 6 leaves.
	 */
	public void process(boolean[] keysPressed, javax.microedition.lcdui.Graphics g) {
		if (keysPressed[0] || keysPressed[1]) {
			if (this.focusArea == 0) {
				// Index 1 steps down a row (+2 seats) and index 0 steps up. Going up from row 0
				// wraps to row 2 in the same column. Going down from row 2 wraps the seat to row 0
				// and moves focus to the map bar, so seat 4 plus one step becomes seat 0 in area
				// 1.
				int step = keysPressed[1] ? 1 : -1;
				this.selectedSeat += step * 2;
				if (this.selectedSeat < 0) {
					this.selectedSeat += 6;
				} else if (this.selectedSeat > 5) {
					this.selectedSeat -= 6;
					this.focusArea = 1;
				}
				updateSeatFocus(this.selectedSeat);
			} else if (this.focusArea == 1) {
				// From the map bar, index 1 goes down to the buttons and index 0 goes back to the
				// seats.
				if (keysPressed[1]) {
					this.focusArea = 2;
					updateSeatFocus(this.selectedSeat);
				} else if (keysPressed[0]) {
					this.focusArea = 0;
					updateSeatFocus(this.selectedSeat);
				}
			} else if (this.focusArea == 2) {
				if (keysPressed[0]) {
					this.focusArea = 1;
					updateSeatFocus(this.selectedSeat);
				} else if (keysPressed[1]) {
					// Moving down past the buttons returns to the seat grid at seat 0.
					this.focusArea = 0;
					this.selectedSeat = 0;
					updateSeatFocus(this.selectedSeat);
				}
			}
		} else if (keysPressed[2] || keysPressed[3]) {
			if (this.focusArea == 0) {
				// Toggles between the two seats of one row, such as 2 and 3.
				this.selectedSeat = this.selectedSeat % 2 == 0 ? this.selectedSeat + 1
						: this.selectedSeat - 1;
				updateSeatFocus(this.selectedSeat);
			} else if (this.focusArea == 1) {
				// Only the owner can change the map. The request is sent only when more than one
				// map id exists, and it restarts the idle timer.
				if (getPlayer(findOwnPlayerIndex()).flipped) {
					if (keysPressed[3]) {
						this.mapIndex++;
						if (this.mapIndex > this.mapNames.length - 1) {
							this.mapIndex = 0;
						}
					} else if (keysPressed[2]) {
						this.mapIndex--;
						if (this.mapIndex < 0) {
							this.mapIndex = this.mapNames.length - 1;
						}
					}
					// The arrows are re-centred around the new name's width.
					placeMapArrows(this.mapNames[this.mapIndex]);
					if (mapIds.length != 1) {
						getSocket().send(
								PacketFactory.encodeSelectMap(this.mapIds[mapIndex]));
						resetIdleTimer();
					}
				}
			} else if (this.focusArea == 2) {
				if (keysPressed[3]) {
					this.buttonIndex++;
					if (this.buttonIndex > this.buttonOffsetsX.length - 1) {
						this.buttonIndex = 0;
					}
				} else if (keysPressed[2]) {
					this.buttonIndex--;
					if (this.buttonIndex < 0) {
						this.buttonIndex = this.buttonOffsetsX.length - 1;
					}
				}
				// The label box follows the button, taking x from buttonXs and its width from the
				// label plus 6 px.
				this.buttonRect.x = this.buttonXs[buttonIndex];
				this.buttonRect.width = Font.getDefaultFont().stringWidth(
						this.buttonLabels[buttonIndex]) + 6;
				moveSelectorToButton(buttonIndex);
			}
		} else if (keysPressed[4] || keysPressed[5]) {
			if (this.focusArea == 0) {
				if (isSeatFree()) {
					// Only a free seat on the other side can be taken
					if (this.selectedSeat % 2 != getPlayer(findOwnPlayerIndex()).level % 2) {
						getSocket().send(PacketFactory.encodeChangeSeat(this.roomNumber, this.selectedSeat));
						// chatPanel in state 3 is shown while the reply is awaited. The last step
						// of handlePacket removes it or selects this screen again.
						canvas.changeScene(this.chatPanel);
						this.chatPanel.setState(3);
					}
				} else if (getPlayer(findOwnPlayerIndex()).level != this.selectedSeat) {
					Rect popupArea;
					if (getPlayer(findOwnPlayerIndex()).flipped) {
						// The popup is anchored 30 px into the seat's column and 20 px below its
						// row, using a row pitch of cellHeight + 4 without the 5 px gap.
						popupArea = new Rect(this.selectedSeat
								% 2 * GameConfig.screenWidth / 2 + 30, this.selectedSeat
								/ 2
								* (this.cellHeight + 4) + 20,
								this.seatButtonWidths[0],
								this.seatButtonWidths[1]);
						String[] popupItems = { "查看", "好友", "踢出", "返回" };
						this.popupMenu = new MenuScreen(popupArea, popupItems, this);
						canvas.changeScene(this.popupMenu);
					} else {
						popupArea = new Rect(this.selectedSeat
								% 2 * GameConfig.screenWidth / 2 + 30, this.selectedSeat
								/ 2
								* (this.cellHeight + 4) + 20,
								this.seatButtonWidths[0], this.seatButtonHeight);
						String[] popupItems = { "查看", "好友", "返回" };
						this.popupMenu = new MenuScreen(popupArea, popupItems, this);
						canvas.changeScene(this.popupMenu);
					}
				} else {
					// Confirming on the player's own seat shows the player's own details, built
					// from the model.
					BattleInfo info = getModel();
					Role role = new Role(info.price, info.exp, info.description, 0, true, info.attack, true, info.items);
					MatchResultScreen dialog = new MatchResultScreen(role, info.speed, info.magic);
					dialog.setListener(this);
					canvas.changeScene(dialog);
				}
			} else if (this.focusArea == 1) {
			} else if (this.focusArea == 2) {
				if (this.buttonIndex == 0) {
					if (getPlayer(findOwnPlayerIndex()).flipped) {
						// The owner starts only when all others are ready and both sides are equal
						int leftCount = 0;
						int rightCount = 0;
						// Counting stops at the first other player who is not ready, and the
						// decision is made only when j reaches the last index. With four ready
						// players on seats 0..3, j ends at 3, which is odd, and the counts are 2
						// and 2, so the start request is sent.
						for (int j = 0; j < this.players.size(); j++) {
							if (getPlayer(j).level % 2 == 0) {
								leftCount++;
							} else {
								rightCount++;
							}
							if (!getPlayer(j).visible
									&& j != findOwnPlayerIndex()) {
								break;
							}
							if (j == this.players.size() - 1) {
								if (j % 2 == 1 && leftCount == rightCount) {
									getSocket().send(PacketFactory.encodeStartBattle());
								} else if (this.players.size() == 1) {
									canvas
											.requestScene(new BattleLoadDialog(
													getModel().exp,
													getModel().price,
													getModel().description, true));
									getSocket().send(PacketFactory.encodeHeartbeat());
								} else {
									// Any other finish, such as three ready players or unequal
									// sides, shows a count-mismatch message.
									this.messageDialog = new TextFieldScreen(
											this.dialogArea, "提示", "人员数目不符",
											2);
									this.messageDialog.setListener(this);
									canvas.changeScene(this.messageDialog);
								}
							}
						}
					} else if (!getPlayer(findOwnPlayerIndex()).visible) {
						// A non-owner who is not yet ready sends ready, and the idle timer stops
						// because the auto-ready it guards has been done.
						getPlayer(findOwnPlayerIndex()).visible = true;
						this.idleTimerActive = false;
						getSocket().send(PacketFactory.encodeReady(1));
						canvas.changeScene(this.chatPanel);
						this.chatPanel.setState(3);
					}
				} else if (this.buttonIndex == 1) {
					// The picker takes over the canvas while this screen and the marquee are
					// deactivated, until handleEvent codes 150/160 (car) or 130/140 (item) restore
					// them.
					this.carPicker = new CarSelectDialog(this);
					canvas.changeScene(this.carPicker);
					setActive(false);
					this.menuBar.setActive(false);
				} else if (this.buttonIndex == 2) {
					this.itemPicker = new ItemSelectDialog(this);
					canvas.changeScene(this.itemPicker);
					setActive(false);
					this.menuBar.setActive(false);
				} else if (this.buttonIndex == 3) {
					showChatForm();
				} else if (this.buttonIndex == 4) {
					// Requests the friend list. Packet 20049 later replaces the state-1 chat panel
					// with the list dialog.
					getSocket().send(PacketFactory.encodeFriendList());
					this.chatPanel.setState(1);
					canvas.changeScene(this.chatPanel);
				} else if (this.buttonIndex == 5) {
					// Sets closing so that the 20103 reply is read as the lobby list.
					getSocket().send(PacketFactory.encodeLeaveRoom());
					this.closing = true;
					canvas.changeScene(this.chatPanel);
					this.chatPanel.setState(3);
				}
			}
		} else if (keysPressed[10]) {
			showChatForm();
		} else if (keysPressed[6]) {
			// In the seat grid the leave request is sent only while this screen is the current
			// scene. From the other areas it is sent in every case.
			if (this.focusArea == 0) {
				if (canvas.getCurrentScene() == this) {
					closing = true;
					getSocket().send(PacketFactory.encodeLeaveRoom());
				}
			} else {
				closing = true;
				getSocket().send(PacketFactory.encodeLeaveRoom());
			}
		}
		canvas.beginFrame();

	}

	/**
	 * Receives results from the popup and pickers. Code 110 is a popup choice; 130/140 and 150/160
	 * are the item and car pickers' confirm/cancel pairs; 120, 10, 200 and 290 only hand focus
	 * back here and restart the idle timer.
	 */
	public void handleEvent(Event ev) {
		if (ev.getCode() == 110) {
			// Items 0 and 1 look up the name on selectedSeat and request profile or add-friend.
			// Item 2 kicks only for the owner, whose popup has a kick entry, and otherwise acts as
			// the back entry of the three-item popup.
			switch (this.popupMenu.getSelected()) {
			case 0:
				// Query info
				String name = "";
				for (int i = 0; i < this.players.size(); i++) {
					if (getPlayer(i).level == this.selectedSeat) {
						name = getPlayer(i).roleName;
						break;
					}
				}
				getSocket().send(PacketFactory.encodeViewProfile(name));
				canvas.changeScene(this.chatPanel);
				this.chatPanel.setState(1);
				break;
			case 1:
				// Add friend
				name = "";
				for (int i = 0; i < this.players.size(); i++) {
					if (getPlayer(i).level == this.selectedSeat) {
						name = getPlayer(i).roleName;
						break;
					}
				}
				getSocket().send(PacketFactory.encodeFriendAdd(name));
				canvas.changeScene(this.chatPanel);
				this.chatPanel.setState(1);
				break;
			case 2:
				if (getPlayer(findOwnPlayerIndex()).flipped) {
					name = "";
					for (int i = 0; i < this.players.size(); i++) {
						if (getPlayer(i).level == this.selectedSeat) {
							name = getPlayer(i).roleName;
							break;
						}
					}
					getSocket().send(PacketFactory.encodeKick(name));
					canvas.changeScene(this.chatPanel);
					this.chatPanel.setState(3);
					break;
				}

				switchTo(this.popupMenu);
				canvas.selectScene(this);
				break;
			case 3:
				switchTo(this.popupMenu);
				canvas.selectScene(this);
				break;
			}

			// Runs after every popup choice, so the popup scene is removed even when a case has
			// already switched back.
			switchTo(this.popupMenu);
		} else if (ev.getCode() == 130) {
			setActive(true);
			this.menuBar.setActive(true);
			// The chosen slot levels are sent, and their first six entries are copied into the
			// model's skillIds.
			if (this.itemPicker != null) {
				getSocket().send(
						PacketFactory.encodeBattleItems(this.itemPicker
								.getSlotLevels()));
				System.arraycopy(this.itemPicker.getSlotLevels(), 0,
						getModel().skillIds, 0, 6);
			}
			resetIdleTimer();
			canvas.selectScene(this);
			this.menuBar.setIndex(getIndex() + 1);
		} else if (ev.getCode() == 140) {
			this.itemPicker = null;
			setActive(true);
			this.menuBar.setActive(true);
			resetIdleTimer();
			canvas.selectScene(this);
			this.menuBar.setIndex(getIndex() + 1);
		} else if (ev.getCode() == 150) {
			setActive(true);
			this.menuBar.setActive(true);
			// Only a changed car is sent. The local Role is rebuilt with the new role number,
			// seats are laid out again, and the model's exp keeps the choice.
			if ((this.carPicker != null)
					&& (this.carPicker.getChosenIndex() != getPlayer(findOwnPlayerIndex()).roleNo)) {
				getSocket().send(
						PacketFactory.encodeSelectCar(this.carPicker
								.getChosenIndex()));
				replacePlayer(getPlayer(findOwnPlayerIndex()).level,
						this.carPicker.getChosenIndex());
				layoutSeats();
				getModel().exp = this.carPicker.getChosenIndex();
			}
			resetIdleTimer();
			canvas.selectScene(this);
			this.menuBar.setIndex(getIndex() + 1);
		} else if (ev.getCode() == 160) {
			this.carPicker = null;
			setActive(true);
			this.menuBar.setActive(true);
			resetIdleTimer();
			canvas.selectScene(this);
			this.menuBar.setIndex(getIndex() + 1);
		} else if (ev.getCode() == 120) {
			canvas.selectScene(this);
			this.menuBar.setIndex(getIndex() + 1);
			resetIdleTimer();
		} else if (ev.getCode() == 10) {
			canvas.selectScene(this);
			this.menuBar.setIndex(getIndex() + 1);
			resetIdleTimer();
		} else if (ev.getCode() == 200) {
			canvas.selectScene(this);
			this.menuBar.setIndex(getIndex() + 1);
			resetIdleTimer();
		} else if (ev.getCode() == 290) {
			canvas.selectScene(this);
			this.menuBar.setIndex(getIndex() + 1);
			resetIdleTimer();
		}
	}

	/**
	 * Rebuilds the Role on seat seatMark with seatIndex as its third constructor argument, the
	 * slot the 20102 handler fills with roleNo. The new Role goes back at the same list position,
	 * so avatarImages rows still line up. Nothing changes when no player holds seatMark.
	 */
	private void replacePlayer(int seatMark, int seatIndex) {
		for (int i = 0; i < this.players.size(); i++) {
			if (getPlayer(i).level == seatMark) {
				Role role = new Role(getPlayer(i).roleType, getPlayer(i).bonus, seatIndex,
						getPlayer(i).roleName, seatMark, getPlayer(i).flipped,
						getPlayer(i).variant, getPlayer(i).visible,
						getPlayer(i).equipments);
				this.players.removeElementAt(i);
				this.players.insertElementAt(role, i);
				break;
			}
		}
	}

	/**
	 * True when any player's level equals seatIndex.
	 */
	private boolean hasSeat(int seatIndex) {
		for (int i = 0; i < this.players.size(); i++) {
			if (getPlayer(i).level == seatIndex)
				return true;
		}
		return false;
	}

	/**
	 * Dispatches server packets by type, then deals with chatPanel at the end unless a branch
	 * returns early.
	 */
	public void handlePacket(Packet packet) {
		int code = packet.getType();
		// the friend list opened over the room answers its own profile and add-friend replies
		if ((code == 20050 || code == 20052) && canvas.getSceneById(80) != null) return;
		String title;
		switch (code) {
		// Appends the text to the marquee.
		case 20152:
			title = packet.getString(2);
			this.menuBar.addItem(title);
			break;
		// A player joined or was updated. Equipment slots with id 0 stay null, and slots with
		// empty image bytes get an empty SpriteFrame. Any player already on that seat is replaced,
		// and the new Role goes to the end of the list.
		case 20102:
			String name = packet.getString(127);
			int seat = packet.getInt(120);
			int readyState = packet.getInt(128);
			int variant = packet.getInt(226);
			int roleType = packet.getInt(225);
			int roleNo = packet.getInt(244);
			int[] equipment = packet.getIntArray(252);
			byte[][] frameData = packet.getByteArrays(253);
			int[] frameWidth = packet.getIntArray(208);
			int[] frameHeight = packet.getIntArray(209);
			int rank = packet.getInt(150);
			SpriteFrame[] frames = new SpriteFrame[5];
			for (int i = 0; i < frames.length; i++) {
				if (equipment[i] != 0) {
					if (frameData[i].length != 0) {
						javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(frameData[i], 0, frameData[i].length);
						frames[i] = new SpriteFrame(image, frameWidth[i],
								frameHeight[i]);
					} else {
						frames[i] = new SpriteFrame();
					}
				}
			}
			Role role = new Role(roleType, rank, roleNo, name, seat, false, variant, readyState == 1, frames);
			if (hasSeat(role.level)) {
				for (int i = 0; i < this.players.size(); i++) {
					if (getPlayer(i).level == role.level) {
						this.players.removeElementAt(i);
						break;
					}
				}
			}
			// Appending shifts list positions, so seats and avatars are rebuilt.
			this.players.addElement(role);
			layoutSeats();
			reloadAvatars();
			break;
		case 20103:
			// With closing set, this is the answer to the leave request. Otherwise it reports a
			// player leaving and the seat of the new owner.
			if (this.closing) {
				int[] ids = packet.getIntArray(121);
				String[] names = packet.getStringArray(122);
				String[] roomPasswords = packet.getStringArray(125);
				int[] roomLimitNumbers = packet.getIntArray(124);
				int[] roomPlayerNumbers = packet.getIntArray(126);
				int roomType = packet.getInt(123);
				int[] roomTypes = packet.getIntArray(148);
				String[][] arenaList = new String[ids.length][6];
				// Lobby row columns: 0 name, 1 id, 2 player count, 3 limit, 4 "1" if the password is
				// non-empty else "0", 5 room type. The 20105 branch builds the same layout.
				for (int i = 0; i < ids.length; i++) {
					arenaList[i][0] = names[i];
					arenaList[i][1] = ids[i] + "";
					arenaList[i][2] = roomPlayerNumbers[i] + "";
					arenaList[i][3] = roomLimitNumbers[i] + "";
					arenaList[i][4] = roomPasswords[i].equals("") ? "0" : "1";
					arenaList[i][5] = roomTypes[i] + "";
				}
				canvas.requestScene(new BattleLobbyScreen(arenaList, roomType));
			} else {
				int ownerSeat = packet.getInt(129);
				int leaverSeat = packet.getInt(1007);
				// An open popup on the leaver's seat is closed.
				if (canvas.getCurrentScene() == this.popupMenu) {
					for (int i = 0; i < this.players.size(); i++) {
						if (this.selectedSeat == leaverSeat) {
							switchTo(this.popupMenu);
						}
					}
				}
				// The player in ownerSeat gets the flipped flag. An open popup is rebuilt with the
				// current item set and keeps its cursor, with cursor 3 reset to 0.
				for (int i = 0; i < this.players.size(); i++) {
					if (getPlayer(i).level == ownerSeat) {
						getPlayer(i).flipped = true;
						if (i == findOwnPlayerIndex()) {
							getPlayer(i).visible = true;
							if (canvas.getCurrentScene() == this.popupMenu) {
								int cursor = this.popupMenu.getSelected();
								if (cursor == 3) {
									cursor = 0;
								}
								switchTo(this.popupMenu);
								if (getPlayer(findOwnPlayerIndex()).flipped) {
									Rect popupArea = new Rect(
											this.selectedSeat
													% 2 * GameConfig.screenWidth / 2
													+ 30, this.selectedSeat
													/ 2
													* (this.cellHeight + 4)
													+ 20,
											this.seatButtonWidths[0],
											this.seatButtonWidths[1]);
									String[] popupItems = { "查看", "好友", "踢出",
											"返回" };
									this.popupMenu = new MenuScreen(popupArea,
											popupItems, this);
									canvas.changeScene(this.popupMenu);
									this.popupMenu.setSelected(cursor);
								} else {
									Rect popupArea = new Rect(
											this.selectedSeat
													% 2 * GameConfig.screenWidth / 2
													+ 30, this.selectedSeat
													/ 2
													* (this.cellHeight + 4)
													+ 20,
											this.seatButtonWidths[0],
											this.seatButtonHeight);
									String[] popupItems = { "查看", "好友", "返回" };
									this.popupMenu = new MenuScreen(popupArea,
											popupItems, this);
									canvas.changeScene(this.popupMenu);
									this.popupMenu.setSelected(cursor);
								}
								updateSeatFocus(this.selectedSeat);
							}
							break;
						}
					}
				}
				// The player in leaverSeat is removed. Positions and avatars are rebuilt because
				// list indices shift.
				for (int i = 0; i < this.players.size(); i++) {
					if (getPlayer(i).level == leaverSeat) {
						this.players.removeElementAt(i);
						layoutSeats();
						reloadAvatars();
						break;

					}
				}
			}

			break;
		case 20121:
			// Ready state by name: 1 means ready and any other value means not ready.
			String readyName = packet.getString(223);
			int state = packet.getInt(128);
			for (int i = 0; i < this.players.size(); i++) {
				if (getPlayer(i).roleName.equals(readyName)) {
					getPlayer(i).visible = state == 1;
				}
			}
			break;
		case 20104:
			// Only result 0 applies the move. The named player gets the new seat and its facing
			// toggles between 0 and 1, which layoutSeats uses to pick the column.
			if (packet.getInt(1) == 0) {
				String movedName = packet.getString(223);
				int newSeat = packet.getInt(120);
				int oldSeat = -1;
				int newSeatN = -1;
				for (int i = 0; i < this.players.size(); i++) {
					if (getPlayer(i).roleName.equals(movedName)) {
						oldSeat = getPlayer(i).level;
						getPlayer(i).level = newSeat;
						newSeatN = getPlayer(i).level;
						getPlayer(i).facing = getPlayer(i).facing == 1 ? 0 : 1;
					}
				}
				layoutSeats();
				// If the popup was open on the moved player's old seat, it is rebuilt at the new
				// seat with the same cursor, and selectedSeat follows to newSeatN.
				if ((canvas.getCurrentScene() == this.popupMenu)
						&& (oldSeat == this.selectedSeat)) {
					int k = this.popupMenu.getSelected();
					switchTo(this.popupMenu);
					if (getPlayer(findOwnPlayerIndex()).flipped) {
						Rect popupArea = new Rect(newSeatN
								% 2 * GameConfig.screenWidth / 2 + 30, newSeatN
								/ 2
								* (this.cellHeight + 4) + 20,
								this.seatButtonWidths[0],
								this.seatButtonWidths[1]);
						String[] popupItems = { "查看", "好友", "踢出", "返回" };
						this.popupMenu = new MenuScreen(popupArea, popupItems,
								this);
						this.selectedSeat = newSeatN;
						canvas.changeScene(this.popupMenu);
						this.popupMenu.setSelected(k);
					} else {
						Rect popupArea = new Rect(newSeatN
								% 2 * GameConfig.screenWidth / 2 + 30, newSeatN
								/ 2
								* (this.cellHeight + 4) + 20,
								this.seatButtonWidths[0], this.seatButtonHeight);
						String[] popupItems = { "查看", "好友", "返回" };
						this.popupMenu = new MenuScreen(popupArea, popupItems,
								this);
						this.selectedSeat = newSeatN;
						canvas.changeScene(this.popupMenu);
						this.popupMenu.setSelected(k);
					}
					updateSeatFocus(this.selectedSeat);
				}
			}
			// Avatars are reloaded whatever the move result.
			reloadAvatars();
			break;

		case 20105:
			// If the local player was kicked, any open form is closed and the lobby list in the
			// packet is opened. Otherwise the kicked player is removed, and an open popup on that
			// player is closed.
			String kickedName = packet.getString(223);
			if (getPlayer(findOwnPlayerIndex()).roleName
					.equals(kickedName)) {
				int[] ids = packet.getIntArray(121);
				String[] names = packet.getStringArray(122);
				String[] roomPasswords = packet.getStringArray(125);
				int[] roomLimitNumbers = packet.getIntArray(124);
				int[] roomPlayerNumbers = packet.getIntArray(126);
				int roomType = packet.getInt(123);
				int[] roomTypes = packet.getIntArray(148);
				String[][] arenaList = new String[ids.length][6];
				for (int i = 0; i < ids.length; i++) {
					arenaList[i][0] = names[i];
					arenaList[i][1] = ids[i] + "";
					arenaList[i][2] = roomPlayerNumbers[i] + "";
					arenaList[i][3] = roomLimitNumbers[i] + "";
					arenaList[i][4] = roomPasswords[i].equals("") ? "0" : "1";
					arenaList[i][5] = roomTypes[i] + "";
				}
				if(FormNavigator.getInstance().getForm() != null) {
					FormNavigator.getInstance().back(true);
				}
				canvas.requestScene(new BattleLobbyScreen(arenaList, roomType));
			} else {
				if (canvas.getCurrentScene() == this.popupMenu) {
					for (int i = 0; i < this.players.size(); i++) {
						if (getPlayer(i).level == this.selectedSeat && getPlayer(i).roleName.equals(kickedName)) {
							switchTo(this.popupMenu);
						}
					}
				}
				for (int i = 0; i < this.players.size(); i++) {
					if (getPlayer(i).roleName.equals(kickedName)) {
						this.players.removeElementAt(i);
						break;
					}
				}
				// Only avatars need rebuilding here, because positions come from seats and the
				// other seats are unchanged.
				reloadAvatars();
			}
			break;
		case 20106:
			// Map change by id. If no id matches, mapIndex keeps its value.
			int targetId = packet.getInt(1037);
			for (int i = 0; i < this.mapIds.length; i++) {
				if (this.mapIds[i] == targetId) {
					this.mapIndex = i;
				}
			}
			placeMapArrows(this.mapNames[this.mapIndex]);
			break;
		case 21005:
			// A non-zero result shows the server's message and returns early, skipping the
			// chatPanel step at the end.
			if (packet.getInt(1) != 0) {
				title = packet.getString(2);
				this.messageDialog = new TextFieldScreen(this.dialogArea, "提示", title, 2);
				this.messageDialog.setListener(this);
				canvas.changeScene(this.messageDialog);
				return;
			} else {
				// Result 0 starts the battle. Seat data is gathered from the players, images are
				// unloaded, open forms are closed and the battle loader is requested.
				int side = packet.getInt(147);
				int seatMark = packet.getInt(130);
				int timeLimit = packet.getInt(1060);
				int[] heroId = packet.getIntArray(1000);
				int[] heroBody = packet.getIntArray(1046);
				String[] heroName = packet.getStringArray(1001);
				int[] heroLevel = packet.getIntArray(1002);
				int[] heroStr = packet.getIntArray(1003);
				int[] heroAgi = packet.getIntArray(254);
				int[] heroInt = packet.getIntArray(255);
				int[] heroHp = packet.getIntArray(256);
				int[] heroSkill = packet.getIntArray(258);
				for (int i = 0; i < heroName.length; i++) {
				}
				// These arrays are indexed by seat 0..5. Empty seats keep -1 in seats, and
				// occupied ones hold their own seat number. Only the first four of the five
				// equipment frames are passed on.
				int[] seats = new int[this.maxPlayers];
				for (int i = 0; i < seats.length; i++) {
					seats[i] = -1;
				}
				int[] roleNos = new int[this.maxPlayers];
				int[] roleTypes = new int[this.maxPlayers];
				int[] facings = new int[this.maxPlayers];
				SpriteFrame[][] equipments = new SpriteFrame[this.maxPlayers][4];
				for (int i = 0; i < this.players.size(); i++) {
					seats[getPlayer(i).level] = getPlayer(i).level;
					roleNos[getPlayer(i).level] = getPlayer(i).roleNo;
					roleTypes[getPlayer(i).level] = getPlayer(i).roleType;
					facings[getPlayer(i).level] = getPlayer(i).facing;
					for (int j = 0; j < 4; j++) {
						equipments[getPlayer(i).level][j] = getPlayer(i).equipments[j];
					}
				}
				unloadImages();
				// Two back calls close up to two stacked forms, each only if a form is still
				// showing.
				if(FormNavigator.getInstance().getForm() != null) {
					FormNavigator.getInstance().back(true);
				}
				if(FormNavigator.getInstance().getForm() != null) {
					FormNavigator.getInstance().back(true);
				}
				canvas.requestScene(new BattleLoadDialog(
						seats, roleNos, roleTypes,
						facings, equipments,
						seatMark, side, timeLimit, heroId, heroBody,
						heroName, heroLevel, heroStr, heroAgi, heroInt,
						heroHp, heroSkill));
			}
			break;
		case 20023:
			// Zone list rows hold ten columns: 0 name, 1 description, 2 id, 3 protection level, 4
			// image name, 5 type, 6 room type, 7 top icon, 8 bottom icon and 9 the userPhy value.
			int[] zoneIds = packet.getIntArray(119);
			String[] names = packet.getStringArray(102);
			int[] protectionLevels = packet.getIntArray(115);
			String[] imageNames = packet.getStringArray(116);
			int[] types = packet.getIntArray(117);
			String[] descriptions = packet.getStringArray(113);
			int[] roomTypes = packet.getIntArray(103);
			int[] topIconIds = packet.getIntArray(105);
			int[] bottomIconIds = packet.getIntArray(106);
			int[] userPhy = packet.getIntArray(703);
			String tip = packet.getString(118);
			String[][] zoneList = new String[zoneIds.length][10];
			for (int i = 0; i < zoneIds.length; i++) {
				zoneList[i][0] = names[i];
				zoneList[i][1] = descriptions[i];
				zoneList[i][2] = zoneIds[i] + "";
				zoneList[i][3] = protectionLevels[i] + "";
				zoneList[i][4] = imageNames[i];
				zoneList[i][5] = types[i] + "";
				zoneList[i][6] = roomTypes[i] + "";
				zoneList[i][7] = topIconIds[i] + "";
				zoneList[i][8] = bottomIconIds[i] + "";
				zoneList[i][9] = userPhy[i] + "";
			}
			// The waiting chat panel is removed before the zone dialog is requested.
			canvas.removeScene(this.chatPanel, true);
			canvas.requestScene(new ItemChoiceDialog(zoneList, tip, false));
			break;
		case 20031:
			replacePlayer(packet.getInt(1007), packet.getInt(131));
			layoutSeats();
			break;
		case 20049:
			// Friend list: three parallel arrays become Vectors, with values boxed as Integer. A
			// null name array gives an empty dialog.
			String[] listNames = packet.getStringArray(360);
			int[] listValues = packet.getIntArray(361);
			String[] listTexts = packet.getStringArray(362);
			Vector nameVector = new Vector();
			Vector valueVector = new Vector();
			Vector textVector = new Vector();
			if (listNames != null) {
				for (int i = 0; i < listNames.length; i++) {
					nameVector.addElement(listNames[i]);
					valueVector.addElement(new Integer(listValues[i]));
					textVector.addElement(listTexts[i]);
				}
			}
			canvas.removeScene(this.chatPanel, true);
			FriendDialog listDialog = new FriendDialog(nameVector, valueVector, textVector);
			listDialog.setListener(this);
			canvas.changeScene(listDialog);
			break;
		case 20050:
			// Profile reply. The name comes from the player on selectedSeat and not from the
			// packet.
			String playerName = "";
			for (int i = 0; i < this.players.size(); i++) {
				if (getPlayer(i).level == this.selectedSeat) {
					playerName = getPlayer(i).roleName;
					break;
				}
			}
			int playerVariant = packet.getInt(226);
			int level = packet.getInt(246);
			String battleTitle = packet.getString(247);
			int playerRoleType = packet.getInt(225);
			int playerRoleNo = packet.getInt(244);
			int wins = packet.getInt(234);
			int losses = packet.getInt(235);
			int[] gear = packet.getIntArray(252);
			byte[][] imageData = packet.getByteArrays(253);
			int[] xOffsets = packet.getIntArray(208);
			int[] yOffsets = packet.getIntArray(209);
			SpriteFrame[] playerFrames = new SpriteFrame[5];
			// Slots with gear -1 stay null, and empty image bytes give an empty SpriteFrame.
			for (int i = 0; i < 5; i++) {
				if (gear[i] == -1)
					continue;
				if (imageData[i].length != 0) {
					javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(imageData[i], 0,
							imageData[i].length);
					playerFrames[i] = new SpriteFrame(image, xOffsets[i], yOffsets[i]);
					continue;
				}
				playerFrames[i] = new SpriteFrame();
			}

			// An open popup is closed before the profile screen takes over.
			if (this.popupMenu != null) {
				switchTo(this.popupMenu);
			}
			Role player = new Role(playerRoleType, playerRoleNo, playerName, 0, true, playerVariant,
					true, playerFrames);
			canvas.changeScene(new MatchResultScreen(player, level, battleTitle,
					wins, losses, this));
			break;
		case 20052:
			// Shows the server's message text in a dialog, closing any popup first.
			title = packet.getString(2);
			this.messageDialog = new TextFieldScreen(this.dialogArea, "提示", title, 2);
			this.messageDialog.setListener(this);
			if (this.popupMenu != null) {
				switchTo(this.popupMenu);
			}
			canvas.changeScene(this.messageDialog);
			break;
		}
		// If another scene took over, the waiting chat panel is removed. Otherwise switchTo
		// removes it and selects this screen again.
		if ((canvas.getCurrentScene() != this)
				&& (canvas.getCurrentScene() != this.chatPanel)) {
			canvas.removeScene(this.chatPanel, true);
		} else {
			switchTo(this.chatPanel);
		}
	}

	/**
	 * Area 0 frames seat n's cell; seat 5 with cellHeight 20 gives x = screenWidth/2 + seatMarginX
	 * and y = gridTop + 58. Area 1 frames the map bar and makes the arrows bob only for the owner.
	 * Area 2 stops the bobbing and leaves the focus sprite as it is, because drawRoom paints the
	 * selector instead.
	 */
	private void updateSeatFocus(int n) {
		if (this.focusArea == 0) {
			this.focusSprite.x = n % 2 * GameConfig.screenWidth / 2 + this.seatMarginX;
			this.focusSprite.y = n / 2 * (this.cellHeight + 4 + 5) + this.gridTop;
			this.focusSprite.width = 88;
			this.focusSprite.height = (this.cellHeight + 4);
			this.rightArrow.setBobbing(false);
			this.leftArrow.setBobbing(false);
		} else if (this.focusArea == 1) {
			this.focusSprite.x = 10;
			this.focusSprite.y = this.gridTop + (this.cellHeight + 4 + 5) * 3;
			this.focusSprite.width = GameConfig.screenWidth - 20;
			this.focusSprite.height = (this.menuBarHeight - 2);
			if (getPlayer(findOwnPlayerIndex()).flipped) {
				this.rightArrow.setBobbing(true);
				this.leftArrow.setBobbing(true);
			}
		} else if (this.focusArea == 2) {
			this.rightArrow.setBobbing(false);
			this.leftArrow.setBobbing(false);
		}
	}

	/**
	 * Puts each arrow gapX outside the centred map name and centres it vertically in the map bar.
	 * For a 40 px name on a 176 px screen, the left arrow ends at x 68 - gapX and the right arrow
	 * starts at x 108 + gapX.
	 */
	private void placeMapArrows(String mapName) {
		this.leftArrow.setPosition(GameConfig.screenWidth
				/ 2
				- Font.getDefaultFont().stringWidth(mapName) / 2
				- this.leftArrow.width - this.gapX, this.gridTop + (this.cellHeight + 4 + 5) * 3
				+ (this.menuBarHeight - this.leftArrow.height) / 2);
		this.rightArrow.setPosition(GameConfig.screenWidth
				/ 2
				+ Font.getDefaultFont().stringWidth(mapName) / 2 + this.gapX,
				this.gridTop + (this.cellHeight + 4 + 5) * 3 + (this.menuBarHeight - this.rightArrow.height)
						/ 2);
	}

	/**
	 * Draws one player's ready badge, rank frame and outlined name. The level parameter receives
	 * the Role's bonus value.
	 */
	private void drawSeat(int state, int seatIndex, String name,
			boolean isOwner, int level, javax.microedition.lcdui.Graphics g) {
		int state_x;
		int start_x;

		// Left seats anchor the badge at the cell's right edge, and right seats half a badge past
		// the right column's start.
		if (seatIndex % 2 == 0) {
			state_x = this.seatMarginX + 88 - 2;
			start_x = 0 + 15;
		} else {
			state_x = GameConfig.screenWidth / 2 + this.seatMarginX + 2
					+ this.readyImage.getWidth() / 2;
			start_x = GameConfig.screenWidth - 5 - this.apanageFrameWidth - 20;
		}

		int state_y = seatIndex / 2 * (this.cellHeight + 4 + 5) + this.gridTop
				+ (this.cellHeight + 4) / 2 - this.readyImage.getHeight() / 2
				- 5;
		
		// readyImage holds two badge frames side by side, and the clip is a half-width window
		// ending at state_x. Drawn right-anchored at state_x, frame 0 (ready) shows the image's
		// right half, and frame 1 shifts by half a width to show the left half. With a 40 px image
		// the window is state_x - 20 to state_x.
		g.setClip(state_x - this.readyImage.getWidth() / 2, state_y,
				this.readyImage.getWidth() / 2, this.readyImage.getHeight());

		int frame = state == 1 ? 0 : 1;
		g.drawImage(this.readyImage, state_x + frame
				* this.readyImage.getWidth() / 2, state_y,
				javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.RIGHT);

		int start_y = seatIndex / 2 * (this.cellHeight + 4 + 5) + this.cellHeight
				+ 4 + this.gridTop - 2 - this.apanageImage.getHeight();
		g.setClip(start_x, start_y, this.apanageFrameWidth,
				this.apanageImage.getHeight());

		// apanageImage is a strip of 31 equal frames, and apanageFrameWidth is one frame's width.
		// Shifting left by (level - 1) frames puts frame level-1 under the clip. For example,
		// level 3 shifts by two widths. Levels outside 1..31 leave the clip empty.
		g.drawImage(this.apanageImage, start_x - (level - 1) * this.apanageFrameWidth,
				start_y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);

		applyClip(g);
		if (seatIndex % 2 == 0) {
			int strX = state_x - 2;
			int strY = seatIndex / 2 * (this.cellHeight + 4 + 5) + this.gridTop
					+ this.cellHeight + 4 - this.fontHeight;
			// The name is drawn four times, offset by one pixel, in white or in yellow for the
			// owner, then once on top in the team colour to give an outline. Left names are blue
			// and right-aligned; right names are red and left-aligned.
			if (isOwner) {
				g.setColor(255, 255, 0);
			} else {
				g.setColor(255, 255, 255);
			}
			g.drawString(name, strX + 1, strY,
					javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.RIGHT);
			g.drawString(name, strX - 1, strY,
					javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.RIGHT);
			g.drawString(name, strX, strY + 1,
					javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.RIGHT);
			g.drawString(name, strX, strY - 1,
					javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.RIGHT);

			g.setColor(0, 0, 255);
			g.drawString(name, strX, strY,
					javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.RIGHT);
		} else {
			int strX = state_x - this.readyImage.getWidth() / 2 + 2;
			int strY = seatIndex / 2 * (this.cellHeight + 4 + 5) + this.gridTop
					+ this.cellHeight + 4 - this.fontHeight;
			if (isOwner) {
				g.setColor(255, 255, 0);
			} else {
				g.setColor(255, 255, 255);
			}
			g.drawString(name, strX + 1, strY,
					javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
			g.drawString(name, strX - 1, strY,
					javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
			g.drawString(name, strX, strY + 1,
					javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
			g.drawString(name, strX, strY - 1,
					javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);

			g.setColor(255, 0, 0);
			g.drawString(name, strX, strY,
					javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
		}
	}

	/**
	 * Draws the six cells, the map bar with room number and map name, each player, and the focus
	 * marker for the current area, all inside roomRect plus 6 px of height.
	 */
	private void drawRoom(javax.microedition.lcdui.Graphics g) {
		g.setClip(this.roomRect.x, this.roomRect.y, this.roomRect.width,
				this.roomRect.height + 6);
		for (int i = 0; i < maxPlayers; i++) {
			g.setColor(96, 43, 95);
			g.drawRect(i % 2 * GameConfig.screenWidth / 2 + this.seatMarginX, i / 2
					* (this.cellHeight + 4 + 5) + this.gridTop, 88,
					this.cellHeight + 4);
			g.setColor(131, 245, 255);
			g.drawRect(i % 2 * GameConfig.screenWidth / 2 + this.seatMarginX + 1, i
					/ 2 * (this.cellHeight + 4 + 5) + this.gridTop + 1, 86,
					this.cellHeight + 4 - 2);
			// Each cell gets two team strips stacked vertically, blue in the left column and red
			// in the right.
			if (i % 2 == 0) {
				for (int j = 0; j < 2; j++) {
					g.drawImage(this.blueImage, i % 2 * 176 / 2 + this.seatMarginX + 3,
							i / 2 * (this.cellHeight + 4 + 5) + this.gridTop + 3 + j
									* this.blueImageHeight,
							javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
				}
			} else {
				for (int j = 0; j < 2; j++) {
					g.drawImage(this.redImage, i % 2 * GameConfig.screenWidth / 2
							+ this.seatMarginX + 3, i / 2
							* (this.cellHeight + 4 + 5) + this.gridTop + 3 + j
							* this.redImageHeight,
							javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
				}
			}
		}
		g.setColor(96, 43, 95);
		g.drawRect(10, this.gridTop + (this.cellHeight + 4 + 5) * 3,
				GameConfig.screenWidth - 20, this.menuBarHeight - 2);
		g.setColor(131, 245, 255);
		g.drawRect(11, this.gridTop + (this.cellHeight + 4 + 5) * 3 + 1,
				GameConfig.screenWidth - 2 - 20, this.menuBarHeight - 2 - 2);
		g.setColor(0, 84, 165);
		g.fillRect(12, this.gridTop + (this.cellHeight + 4 + 5) * 3 + 2,
				GameConfig.screenWidth - 3 - 20, this.menuBarHeight - 2 - 3);
		g.setColor(255, 255, 255);
		// The room number uses the bitmap digit font at x 30, centred vertically in the map bar.
		this.textRenderer.drawString(this.roomNumber + "", g, 30, this.gridTop
				+ (this.cellHeight + 4 + 5) * 3 + (this.menuBarHeight - this.roomIdImage.getHeight())
				/ 2);

		g.drawString(this.mapNames[this.mapIndex], GameConfig.screenWidth
				/ 2 - this.mapNameWidths[this.mapIndex] / 2, this.gridTop
				+ (this.cellHeight + 4 + 5) * 3 + (this.menuBarHeight - this.fontHeight)
				/ 2,
				javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
		this.leftArrow.paint(g);
		this.rightArrow.paint(g);
		// Avatars come from avatarImages[i], matching list position i, while all coordinates come
		// from the seat.
		for (int i = 0; i < this.players.size(); i++) {
			getPlayer(i).drawAll(g);
			int seat = getPlayer(i).level;
			drawSeat(getPlayer(i).visible ? 1 : 0, seat, getPlayer(i).roleName,
					getPlayer(i).flipped, getPlayer(i).bonus, g);

			int state_x;
			if (seat % 2 == 0) {
				state_x = 88 - 22 - this.readyImageWidth / 2;
			} else {
				state_x = GameConfig.screenWidth / 2 + this.readyImageHeight / 2
						+ this.seatMarginX + 12;
			}
			int state_y = seat / 2 * (this.cellHeight + 4 + 5) + this.gridTop
					+ (this.cellHeight + 4) / 2 - this.readyImageHeight / 2 + 3
					- 5;

			GraphicsUtil.drawIcon(g, getPlayer(i).variant, getPlayer(i).roleType,
					getPlayer(i).facing, state_x, state_y, this.avatarImages[i]);
		}

		// Areas 0 and 1 share the focus sprite placed by updateSeatFocus. Area 2 draws the button
		// selector and a box with the current button's label.
		if ((this.focusArea == 0) || (this.focusArea == 1)) {
			this.focusSprite.paint(g);
		} else if (this.focusArea == 2) {
			this.selectorSprite.paint(g);
			g.setClip(this.buttonRect.x, this.buttonRect.y,
					this.buttonRect.width, this.buttonRect.height);
			g.setColor(255, 255, 255);
			g.drawRect(this.buttonRect.x, this.buttonRect.y,
					this.buttonRect.width - 1, this.buttonRect.height - 1);
			g.setColor(27, 20, 100);
			g.fillRect(this.buttonRect.x + 1, this.buttonRect.y + 1,
					this.buttonRect.width - 2, this.buttonRect.height - 2);
			g.setColor(255, 255, 255);
			g.drawString(this.buttonLabels[this.buttonIndex],
					this.buttonRect.x + 3, this.buttonRect.y + 2,
					javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
		}

		applyClip(g);
	}

	/**
	 * Drops references to the player list, images and sub-screens. init does not recreate players,
	 * so a new instance is needed to show the room again.
	 */
	public void reset() {
		this.players = null;
		this.battlefieldImage = null;
		this.handleImage = null;
		this.roomIdImage = null;
		this.background = null;
		this.popupMenu = null;
		this.textRenderer = null;
		this.chatPanel = null;
		this.messageDialog = null;
		this.menuBar = null;
		this.itemPicker = null;
		this.carPicker = null;
	}

	/**
	 * Removes the given scene, selects this screen and sets the marquee's index to one past this
	 * screen's index.
	 */
	private void switchTo(ProgramScreen next) {
		canvas.removeScene(next, false);
		canvas.selectScene(this);
		this.menuBar.setIndex(getIndex() + 1);
	}

	public void postRender(javax.microedition.lcdui.Graphics g) {
		this.background.paint(g);
		// An owner whose whole room is ready gets a fresh countdown, so the timeout below can
		// start the battle on its own.
		if (canStartGame() && !this.idleTimerActive) {
			resetIdleTimer();
		}
		if (!GameConfig.pendingEvents.isEmpty()) {
			// Packets are handled in arrival order. Removing at i and stepping i back keeps the
			// index on the next entry.
			for (int i = 0; i < GameConfig.pendingEvents.size(); i++) {
				handlePacket((Packet) GameConfig.pendingEvents
						.elementAt(i));
				GameConfig.pendingEvents.removeElementAt(i--);
			}
		}
		// On timeout a player who is not ready is made ready, and the owner also starts if
		// teamsBalanced. The timer is then switched off.
		if (this.idleTimerActive && isIdleTimeout()) {
			if (!getPlayer(findOwnPlayerIndex()).visible) {
				// Player ready
				getSocket().send(PacketFactory.encodeReady(1));
				getPlayer(findOwnPlayerIndex()).visible = true;
			}
			this.idleTimerActive = false;
			if (getPlayer(findOwnPlayerIndex()).flipped
					&& teamsBalanced()) {
				getSocket().send(PacketFactory.encodeStartBattle());
			}
		}
		if (getPlayer(findOwnPlayerIndex()).flipped) {
			if (getPlayer(findOwnPlayerIndex()).visible)
				this.buttonLabels[0] = "开始";
			else
				this.buttonLabels[0] = "开始";
		} else if (getPlayer(findOwnPlayerIndex()).visible)
			this.buttonLabels[0] = "就绪";
		else {
			this.buttonLabels[0] = "准备";
		}
		// The clip skips the battlefield image's first 25 px.
		g.setClip((GameConfig.screenWidth - battlefieldImage.getWidth()) / 2 + 25,
				GameConfig.screenHeight - this.bottomMargin - battlefieldImage.getHeight(),
				battlefieldImage.getWidth() - 25, battlefieldImage.getHeight());
		g.drawImage(battlefieldImage, (GameConfig.screenWidth - battlefieldImage.getWidth()) / 2,
				GameConfig.screenHeight - this.bottomMargin,
				javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.BOTTOM);
		// The handle strip shows one slice chosen by state. Slice 0 is for an owner with balanced
		// teams (blinking with readyButtonImage) and for a non-owner who is not ready. Slice 1,
		// raised 3 px, is for a ready non-owner. Slice 2 is for an owner whose teams are not
		// balanced.
		if ((findOwnPlayerIndex() != -1)
				&& (getPlayer(findOwnPlayerIndex()).visible)) {
			if (getPlayer(findOwnPlayerIndex()).flipped) {
				if (teamsBalanced()) {
					g.setClip((GameConfig.screenWidth - battlefieldImage.getWidth()) / 2,
							GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(),
							this.handleWidths[0], this.handleImage.getHeight());
					// frameCount % 4 below 2 shows the handle for two frames, then the ready image
					// for the next two.
					if (this.frameCount % 4L < 2L) {
						g.drawImage(this.handleImage, (GameConfig.screenWidth - battlefieldImage
								.getWidth())
								/ 2 - this.handleOffsetsX[0],
								GameConfig.screenHeight - this.bottomMargin
										- this.handleImage.getHeight(),
								javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
					} else {
						g.drawImage(this.readyButtonImage, (GameConfig.screenWidth - battlefieldImage
								.getWidth()) / 2,
								GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(),
								javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
					}
				} else {
					g.setClip((GameConfig.screenWidth - battlefieldImage.getWidth()) / 2,
							GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(),
							this.handleWidths[2], this.handleImage.getHeight());
					g.drawImage(this.handleImage, (GameConfig.screenWidth - battlefieldImage
							.getWidth()) / 2 - this.handleOffsetsX[2],
							GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(),
							javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
				}
			} else {
				g.setClip((GameConfig.screenWidth - battlefieldImage.getWidth()) / 2,
						GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight() - 3,
						this.handleWidths[1], this.handleImage.getHeight());
				g.drawImage(this.handleImage, (GameConfig.screenWidth - battlefieldImage
						.getWidth()) / 2 - this.handleOffsetsX[1],
						GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight() - 3,
						javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
			}
		} else if (getPlayer(findOwnPlayerIndex()).flipped) {
			if (teamsBalanced()) {
				g.setClip((GameConfig.screenWidth - battlefieldImage.getWidth()) / 2,
						GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(),
						this.handleWidths[0], this.handleImage.getHeight());
				if (this.frameCount % 4L < 2L) {
					g.drawImage(this.handleImage, (GameConfig.screenWidth - battlefieldImage
							.getWidth())
							/ 2 - this.handleOffsetsX[0],
							GameConfig.screenHeight - this.bottomMargin
									- this.handleImage.getHeight(),
							javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
				} else {
					g.drawImage(this.readyButtonImage, (GameConfig.screenWidth - battlefieldImage
							.getWidth()) / 2,
							GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(),
							javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
				}
			} else {
				g.setClip((GameConfig.screenWidth - battlefieldImage.getWidth()) / 2,
						GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(),
						this.handleWidths[2], this.handleImage.getHeight());
				g.drawImage(this.handleImage, (GameConfig.screenWidth - battlefieldImage
						.getWidth()) / 2 - this.handleOffsetsX[2],
						GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(),
						javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
			}
		} else {
			g.setClip((GameConfig.screenWidth - battlefieldImage.getWidth()) / 2,
					GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(),
					this.handleWidths[0], this.handleImage.getHeight());
			g.drawImage(this.handleImage, (GameConfig.screenWidth - battlefieldImage.getWidth()) / 2
					- this.handleOffsetsX[0], GameConfig.screenHeight - this.bottomMargin
					- this.handleImage.getHeight(),
					javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
		}
		drawRoom(g);
		// The mail alert blinks four frames on and four off. In clip modes 2 and 3 it moves left
		// by clipBounds.width + 2.
		if (GameConfig.newMail && (this.frameCount % 8L < 4L)) {
			if ((GameConfig.clipMode == 2)
					|| (GameConfig.clipMode == 3)) {
				g.setClip(GameConfig.screenWidth
						- this.alertImage.getWidth()
						- this.alertPosition[0]
						- GameConfig.clipBounds.width
						- 2, this.alertPosition[1],
						this.alertImage.getWidth(), this.alertImage
								.getHeight());
				g.drawImage(
						this.alertImage,
						GameConfig.screenWidth - this.alertImage.getWidth()
								- this.alertPosition[0]
								- GameConfig.clipBounds.width - 2,
						this.alertPosition[1],
						javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
			} else {
				g.setClip(GameConfig.screenWidth
						- this.alertImage.getWidth()
						- this.alertPosition[0], this.alertPosition[1],
						this.alertImage.getWidth(), this.alertImage
								.getHeight());
				g.drawImage(this.alertImage, GameConfig.screenWidth
						- this.alertImage.getWidth() - this.alertPosition[0],
						this.alertPosition[1],
						javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
			}
		}
		super.postRender(g);
	}

	/**
	 * True when every player, the owner included, has visible set. An empty list gives true.
	 */
	private boolean allPlayersReady() {
		for (int i = 0; i < this.players.size(); i++) {
			if (!getPlayer(i).visible)
				return false;
		}
		return true;
	}

	/**
	 * Counts left (even) and right (odd) seats and returns false at the first other player who is
	 * not ready; the local player's own state is ignored. Seats 0, 1 and 2, all ready, give 2
	 * against 1, so the result is false.
	 */
	private boolean teamsBalanced() {
		int leftCount = 0;
		int rightCount = 0;
		for (int i = 0; i < this.players.size(); i++) {
			if (getPlayer(i).level % 2 == 0)
				leftCount++;
			else
				rightCount++;
			if ((i != findOwnPlayerIndex()) && (!getPlayer(i).visible))
				return false;
		}
		return leftCount == rightCount ? true : false;
	}

	/**
	 * Builds a new native Form each time and hands it to FormNavigator with this screen's id. The
	 * command priorities are taken from GameConfig.soundVolume and languageId.
	 */
	private void showChatForm() {
		this.chatForm = new Form("发言");
		// Constraint 0 is TextField.ANY, and input is capped at 70 characters.
		this.chatInput = new TextField("请输入(70字以内)", "", 70, 0);

		this.okCommand = new Command("确定", 1, GameConfig.soundVolume);
		this.backCommand = new Command("返回", 1, GameConfig.languageId);
		this.chatForm.append(this.chatInput);
		this.chatForm.addCommand(this.okCommand);
		this.chatForm.addCommand(this.backCommand);
		this.chatForm.setCommandListener(this);
		FormNavigator.getInstance().show(this.chatForm, this.id);
	}

	/**
	 * Back closes the form with back(false). OK sends trimmed, non-blank text and closes with
	 * back(true); blank input leaves the form open. Either command restarts the idle timer.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == this.backCommand) {
			FormNavigator.getInstance().back(false);
		} else if (c == this.okCommand) {
			if ((this.chatInput.getString() != null)
					&& (this.chatInput.getString().trim().length() > 0)) {
				getSocket().send(PacketFactory
						.encodeRoomChat(this.roomNumber, this.chatInput
								.getString().trim()));
				FormNavigator.getInstance().back(true);
			}
		}
		resetIdleTimer();
	}

	/**
	 * Hit-tests the same six cell rectangles that drawRoom draws, then the six button squares. A
	 * hit moves focus there without confirming.
	 */
	public void onPointerPress(int x, int y) {
		for (int i = 0; i < maxPlayers; i++) {
			if (hitTest(i % 2 * GameConfig.screenWidth / 2 + this.seatMarginX, i / 2
					* (this.cellHeight + 4 + 5) + this.gridTop, 88,
					this.cellHeight + 4, x, y)) {
				this.selectedSeat = i;
				this.focusArea = 0;
				updateSeatFocus(this.selectedSeat);
				break;
			}
		}
		for (int i = 0; i < this.buttonLabels.length; i++) {
			if (hitTest((GameConfig.screenWidth - battlefieldImage.getWidth()) / 2
					+ this.buttonOffsetsX[i], GameConfig.screenHeight - battlefieldImage.getHeight()
					- 1 - this.bottomMargin, this.buttonSize, this.buttonSize, x, y)) {
				this.buttonIndex = i;
				this.focusArea = 2;
				this.buttonRect.x = this.buttonXs[this.buttonIndex];
				this.buttonRect.width = this.defaultFont
						.stringWidth(this.buttonLabels[this.buttonIndex]) + 6;
				moveSelectorToButton(this.buttonIndex);
				break;
			}
		}
		canvas.clearPointer();
	}

	/**
	 * Works like a press, but also sets canvas.keys[4], so the next process confirms the seat or
	 * button that was hit. A tap on an arrow moves focus to the map bar and injects key 2 or 3 to
	 * step the map.
	 */
	public void onPointerRelease(int x, int y) {
		for (int i = 0; i < maxPlayers; i++) {
			if (hitTest(i % 2 * GameConfig.screenWidth / 2 + this.seatMarginX, i / 2
					* (this.cellHeight + 4 + 5) + this.gridTop, 88,
					this.cellHeight + 4, x, y)) {
				this.selectedSeat = i;
				this.focusArea = 0;
				updateSeatFocus(this.selectedSeat);
				canvas.keys[4] = true;
				break;
			}
		}
		for (int i = 0; i < this.buttonLabels.length; i++) {
			if (hitTest((GameConfig.screenWidth - battlefieldImage.getWidth()) / 2
					+ this.buttonOffsetsX[i], GameConfig.screenHeight - battlefieldImage.getHeight()
					- 1 - this.bottomMargin, this.buttonSize, this.buttonSize, x, y)) {
				this.buttonIndex = i;
				this.focusArea = 2;
				this.buttonRect.x = this.buttonXs[this.buttonIndex];
				this.buttonRect.width = this.defaultFont.stringWidth(this.buttonLabels[this.buttonIndex]) + 6;
				moveSelectorToButton(this.buttonIndex);
				canvas.keys[4] = true;
				break;
			}
		}
		if (hitTest(this.leftArrow.x, this.leftArrow.y, this.leftArrow.width,
				this.leftArrow.height, x, y)) {
			this.focusArea = 1;
			// updateSeatFocus ignores n outside area 0, so -1 has no effect here.
			updateSeatFocus(-1);
			canvas.keys[2] = true;
		}
		if (hitTest(this.rightArrow.x, this.rightArrow.y,
				this.rightArrow.width, this.rightArrow.height, x, y)) {
			this.focusArea = 1;
			updateSeatFocus(-1);
			canvas.keys[3] = true;
		}
		canvas.clearPointer();
	}

	/**
	 * Tracks the pointer like a press: focus follows it and nothing is confirmed.
	 */
	public void onPointerDrag(int x, int y) {
		for (int i = 0; i < maxPlayers; i++) {
			if (hitTest(i % 2 * GameConfig.screenWidth / 2 + this.seatMarginX, i / 2
					* (this.cellHeight + 4 + 5) + this.gridTop, 88,
					this.cellHeight + 4, x, y)) {
				this.selectedSeat = i;
				this.focusArea = 0;
				updateSeatFocus(this.selectedSeat);
				break;
			}
		}
		for (int i = 0; i < this.buttonLabels.length; i++) {
			if (hitTest((GameConfig.screenWidth - battlefieldImage.getWidth()) / 2
					+ this.buttonOffsetsX[i], GameConfig.screenHeight - battlefieldImage.getHeight()
					- 1 - this.bottomMargin, this.buttonSize, this.buttonSize, x, y)) {
				this.buttonIndex = i;
				this.focusArea = 2;
				this.buttonRect.x = this.buttonXs[this.buttonIndex];
				this.buttonRect.width = this.defaultFont
						.stringWidth(this.buttonLabels[this.buttonIndex]) + 6;
				moveSelectorToButton(this.buttonIndex);
				break;
			}
		}
		canvas.clearPointer();
	}
}
