/*
 * Shows a paged list of entries, each drawn as a framed row with a label, a digit-font value, a
 * scrolling name, two icons and a protection bar, and sends the chosen entry's column-2 id to the
 * server. init must run first: it loads images and layout values, derives row height, page size
 * and page count, and caches per-entry numbers and icons that postRender reads by absolute entry
 * index. process and the pointer handlers share pagePtr and selectPtr and keep the selector
 * sprite's y in step through selectorY. After a choice the fade scene stays up until handlePacket
 * gets a reply, which opens a lobby or room screen built from packet arrays or shows the server's
 * message.
 */
package game.program.screen.dialog;

import game.engine.ImageCache;
import game.engine.common.Rect;
import game.engine.event.Event;
import game.module.ui.BitmapFont;
import game.program.GameConfig;
import game.program.GraphicsUtil;
import game.program.data.Packet;
import game.program.data.PacketFactory;
import game.program.model.BattleInfo;
import game.program.model.Role;
import game.program.model.SpriteFrame;
import game.program.screen.MarqueeScreen;
import game.program.screen.ProgramScreen;
import game.program.screen.ShotScreen;
import game.program.screen.TextFieldScreen;
import game.program.sprite.MarkerSprite;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public class ItemChoiceDialog extends ProgramScreen {
	private TiledLayer background = null;

	/**
	 * Each row is a String array read by column: 0 label text, 1 scrolling name, 2 drawn with the
	 * digit font and parsed as the id sent on confirm, 3 protection value, 6 room type handed to
	 * the lobby, 7 and 8 icon ids.
	 */
	private String[][] entries = null;

	/**
	 * Built once from the widest column-0 text, so one image fits behind every row's label.
	 */
	private Image labelImage = null;

	// text position inside the label image, filled by GraphicsUtil
	private int[] labelTextPos = new int[2];

	private int pageSize;

	private int pageCount;

	private int pagePtr = 0;

	/**
	 * Row within the current page, not an entry index; the entry is pagePtr * pageSize +
	 * selectPtr, so page 2, size 3, row 1 gives entry 7.
	 */
	private int selectPtr = 0;

	private MarkerSprite selectorSprite = null;

	private MarkerSprite leftarrow = null;

	private MarkerSprite rightarrow = null;

	private Image protImg;

	private Image emptyProtImg;

	private Image numLittleImg = null;

	private Image[][] topIcons;

	private Image[][] bottomIcons;

	private int hpos;

	/**
	 * Recomputed for each drawn row in postRender and only meaningful inside that loop.
	 */
	private int rowY;

	private int rowHeight;

	private int wordMoveSpeed;

	private Rect wordMoveArea = null;

	private String title;

	private MarqueeScreen wordMover = null;

	private TextFieldScreen rollText = null;

	private Rect text = null;

	private ShotScreen fade = null;

	private int memListPaddingTop;

	private int ypos;

	private int memListUnitWidth;

	private int memListUnitHeight;

	private int memHpos;

	private int selectorHeight;

	private int debutInfoMod;

	private int memInfoTitleTopMar;

	private int[] nameArea = null;

	private BitmapFont levelFont = null;

	private boolean showResult;

	private int zoneIconLeftMar;

	private Image handleImg = null;

	private int[] handleSrcX = null;

	private int[] handleWidths = null;

	private int handleMarginX;

	private int handleMarginBottom;

	private int[] levelOffset = null;

	private int[] iconOffset = null;

	private int[] zoneOffset = null;

	/**
	 * Subtracted from the name area width for both the name clip and the scroll area.
	 */
	private int nameTrim;

	private int[] topIconIds = null;

	private int[] bottomIconIds = null;

	/**
	 * Parsed from column 3; postRender turns each value into zero to two empty zone icons.
	 */
	private int[] protValues = null;

	/**
	 * Default-font pixel widths of column 1, compared with the name area width to decide whether a
	 * name scrolls.
	 */
	private int[] nameWidths = null;

	private int lineHeight;

	/**
	 * Both tables hold 13 entries in matching order, offsets rising in steps of 4; BitmapFont
	 * receives them together.
	 */
	private final int[] digitOffsets = { 0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40,
			44, 48 };

	private final char[] digitChars = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0',
			'-', '.', ':' };

	public ItemChoiceDialog(String[][] names, String title, boolean flag) {
		super(20);

		entries = names;
		this.title = title;
		showResult = flag;
	}

	public void init() {
		// Every layout field and per-entry array is set here, so init must run before any drawing
		// or input.
		background = GraphicsUtil.loadTiledLayer("/ui/rhombus.png");

		protImg = ImageCache.getImage("/ui/zoneprot.png");
		emptyProtImg = ImageCache.getImage("/ui/zoneempty.png");
		numLittleImg = ImageCache.getImage("/ui/num_little.png");

		// Half of what is left of the protection bar after three empty icons, used as the gap
		// between drawn empty icons; a 40-pixel bar and 10-pixel icons give 5.
		zoneIconLeftMar = (protImg.getWidth() - emptyProtImg.getWidth()
				* 3) / 2;
		levelFont = new BitmapFont(numLittleImg, digitChars, digitOffsets);

		// the widest entry name decides the label image
		int index = 0;

		// Only a strictly wider text replaces index, so among equal widths the first entry is
		// kept.
		if (entries.length > 1) {
			for (int i = 1; i < entries.length; i++) {
				if (Font.getDefaultFont()
						.stringWidth(entries[index][0]) < Font
						.getDefaultFont().stringWidth(
								entries[i][0])) {
					index = i;
				}
			}
		}

		handleImg = ImageCache.getImage("/ui/handle.png");

		handleMarginX = lookupValue(18);
		handleMarginBottom = lookupValue(19);
		handleSrcX = loadIntArray(20);
		handleWidths = loadIntArray(21);
		levelOffset = loadIntArray(22);
		iconOffset = loadIntArray(23);
		zoneOffset = loadIntArray(24);

		nameTrim = lookupValue(25);
		text = rectFromArray(loadIntArray(17));

		// With an empty entries array index stays 0 and this access throws, so at least one entry
		// is required.
		labelImage = GraphicsUtil.createTextImage(entries[index][0],
				labelTextPos);
		// Row pitch is vertical offset plus unit height plus a gap; it must be set before pageSize
		// divides by it.
		rowHeight = lookupValue(3) + lookupValue(1)
				+ lookupValue(7);
		// Integer division drops a partial row, so only whole rows fit; a result of zero would
		// make the pageCount division below throw ArithmeticException.
		pageSize = (lookupValue(6) - lookupValue(5))
				/ rowHeight;

		memListUnitWidth = lookupValue(0);
		memListUnitHeight = lookupValue(1);
		memHpos = lookupValue(2);
		ypos = lookupValue(3);
		memListPaddingTop = lookupValue(5);
		nameArea = loadIntArray(8);
		selectorHeight = lookupValue(10);
		debutInfoMod = lookupValue(13);
		memInfoTitleTopMar = lookupValue(14);

		// Centres the row boxes; a 240-pixel screen with 200-pixel rows gives 20.
		hpos = (GameConfig.screenWidth - lookupValue(0)) / 2;
		// Ceiling division: 7 entries with pageSize 3 give 2 + 1 = 3 pages, the last holding one
		// row.
		pageCount = entries.length / pageSize
				+ ((entries.length % pageSize == 0) ? 0 : 1);

		int selectorX = (GameConfig.screenWidth - lookupValue(9)) / 2;

		// selectorY reads memListPaddingTop, rowHeight, ypos, memListUnitHeight and
		// selectorHeight, all set above, so this must stay after them.
		selectorSprite = new MarkerSprite(new Rect(selectorX, selectorY(),
				lookupValue(9), lookupValue(10)));
		leftarrow = new MarkerSprite(3);
		leftarrow.setPosition(lookupValue(12),
				lookupValue(11));
		rightarrow = new MarkerSprite(4);
		// Subtracting the arrow's own width mirrors the left arrow, keeping the same margin from
		// the right edge.
		rightarrow.setPosition(GameConfig.screenWidth
				- lookupValue(12) - rightarrow.width,
				lookupValue(11));

		wordMoveSpeed = lookupValue(15);
		wordMoveArea = rectFromArray(loadIntArray(16));

		Vector<String> titleLines = new Vector<String>();

		titleLines.addElement(title);

		// The title is the single line handed to the marquee scene drawn in wordMoveArea.
		wordMover = new MarqueeScreen(wordMoveArea, titleLines);

		canvas.addScene(wordMover);

		fade = new ShotScreen();

		fade.setState(3);

		// Per-entry caches are sized to entries.length and indexed by absolute entry index when
		// drawing, so paging needs no reload.
		protValues = new int[entries.length];
		topIconIds = new int[entries.length];
		bottomIconIds = new int[entries.length];
		nameWidths = new int[entries.length];

		topIcons = new Image[entries.length][2];
		bottomIcons = new Image[entries.length][2];

		for (int i = 0; i < entries.length; i++) {
			// Columns 3, 7 and 8 must hold integers; otherwise parseInt throws
			// NumberFormatException out of init.
			protValues[i] = Integer.parseInt(entries[i][3]);

			topIconIds[i] = Integer
					.parseInt(
							entries[i][7]);
			bottomIconIds[i] = Integer
					.parseInt(
							entries[i][8]);
			// pagePtr is still 0 here, so this reads entries[i][1], matching the absolute index
			// used when drawing.
			nameWidths[i] = Font
					.getDefaultFont().stringWidth(
							entries[pagePtr
									* pageSize + i][1]);
			topIcons[i] = GraphicsUtil.loadIconFrames(topIconIds[i],
					getModel().price, 0);
			bottomIcons[i] = GraphicsUtil.loadIconFrames(bottomIconIds[i],
					getModel().price, 0);
		}

		lineHeight = Font
				.getDefaultFont().getHeight();

		// With showResult set, a result screen built from the model takes over at once, with this
		// list as its listener.
		if (showResult) {
			BattleInfo info = getModel();

			Role role = new Role(info.price,
					info.exp, info.description, 0, true,
					info.attack, true, info.items);

			MatchResultScreen intro = new MatchResultScreen(role,
					info.speed, info.magic);

			intro.setListener(this);

			canvas.changeScene(intro);
		}
	}

	// vertical position of the selector centred on the selected row
	private int selectorY() {
		// For example padding 10, row 2, rowHeight 30, ypos 4, unit 24 and selector 20 give 10 +
		// 60 + 4 + 2 = 76.
		return memListPaddingTop + selectPtr * rowHeight + ypos
				+ (memListUnitHeight - selectorHeight) / 2;
	}

	public void postRender(Graphics g) {
		// The clip starts at the marquee area; applyClip resets it before each row.
		background.paint(g);

		g.setClip(wordMoveArea.x, wordMoveArea.y, wordMoveArea.width,
				wordMoveArea.height);

		g.setColor(255, 255, 255);

		for (int i = 0; i < pageSize; i++) {
			// Rows past the end of entries are skipped, so a short last page draws only its filled
			// rows.
			if (pagePtr * pageSize + i < entries.length) {
				applyClip(g);

				rowY = memListPaddingTop + i * rowHeight
						+ ypos;

				g.setColor(131, 245, 255);

				g.drawRect(hpos, rowY, memListUnitWidth - 1, memListUnitHeight - 1);

				if (i == selectPtr) {
					g.setColor(153, 147, 255);
				} else {
					g.setColor(96, 92, 168);
				}

				g.fillRect(hpos + 1, rowY + 1,
						memListUnitWidth - 2, memListUnitHeight - 2);
				// Anchor 20 is Graphics.TOP | Graphics.LEFT, as in every drawImage and drawString
				// here.
				g.drawImage(labelImage, hpos - memHpos,
						rowY - ypos, 20);

				// Column 2 is placed from the label image's bottom-right corner, pulled back by
				// levelOffset.
				levelFont
						.drawString(
								entries[pagePtr
										* pageSize + i][2],
								g,
								hpos
										- memHpos
										+ labelImage.getWidth() - levelOffset[0],
								rowY - ypos
										+ labelImage.getHeight() - levelOffset[1]);

				g.setColor(255, 255, 255);
				g.drawString(
						entries[pagePtr * pageSize
								+ i][0], labelTextPos[0]
								+ hpos - memHpos
								, labelTextPos[1] + rowY
								- ypos, 20);

				// Clipping to the name area hides the part of a scrolling name lying outside it.
				g
						.setClip(hpos
								+ nameArea[0], rowY
								+ nameArea[1], nameArea[2]
								- nameTrim, lineHeight);

				drawScrollingText(
						entries[pagePtr * pageSize
								+ i][1],
						nameWidths[pagePtr * pageSize
								+ i], new Rect(hpos + nameArea[0], rowY + nameArea[1],
								nameArea[2] - nameTrim, lineHeight), frameCount,
						g);

				// Both icons share an x iconOffset[0] left of the name area's right edge; the top
				// one sits iconOffset[1] below the row top, the bottom one iconOffset[1] + 10
				// above the row bottom.
				GraphicsUtil.drawIcon(g, topIconIds[pagePtr
								* pageSize + i],
						getModel().price, 0, hpos - memHpos + nameArea[2]
								- iconOffset[0], rowY - ypos + iconOffset[1],
						topIcons[pagePtr
								* pageSize + i]);

				GraphicsUtil.drawIcon(g, bottomIconIds[pagePtr
								* pageSize + i],
						getModel().price, 0, hpos - memHpos + nameArea[2]
								- iconOffset[0], rowY - ypos + rowHeight
								- iconOffset[1] - 10,
						bottomIcons[pagePtr
								* pageSize + i]);

				// The clip is reset before the protection bar so the narrow name clip does not cut
				// it.
				applyClip(g);

				int zoneNum = 0;

				// Below 49 two slots show empty, below 74 one, otherwise none; a value of 60 draws
				// one empty icon.
				if (protValues[pagePtr
						* pageSize + i] < 49) {
					zoneNum = 2;
				} else if (protValues[pagePtr
						* pageSize + i] < 74) {
					zoneNum = 1;
				}

				g.drawImage(protImg, hpos - memHpos + nameArea[2] - iconOffset[0]
						- zoneOffset[0], rowY - ypos + zoneOffset[1],
						20);

				// empty zone icons cover the protection bar from the right
				for (int slot = 0; slot < zoneNum; slot++) {
					// Slot 0 sits flush with the bar's right edge and each further slot moves one
					// icon width plus zoneIconLeftMar left; with 10-pixel icons and gap 5, slot 1
					// starts 25 pixels left of the edge.
					g
							.drawImage(
									emptyProtImg,
									hpos
											- memHpos
											+ nameArea[2]
											- iconOffset[0]
											- zoneOffset[0]
											+ protImg
													.getWidth()
											- (slot + 1) * emptyProtImg.getWidth() - slot * zoneIconLeftMar, rowY
											- ypos
											+ zoneOffset[1], 20);
				}
			}
		}

		// Arrows, selector and handles are painted after the rows so they stay on top of them.
		leftarrow.paint(g);

		rightarrow.paint(g);

		selectorSprite.paint(g);

		// Each handle is a slice of handle.png: the clip is the slice width and the image is
		// shifted left by handleSrcX so only that slice shows. With softKeySwap 1 slice 0 goes
		// left and slice 2 right; otherwise they swap.
		if (GameConfig.softKeySwap == 1) {
			g
					.setClip(
							handleMarginX,
							GameConfig.screenHeight
									- handleMarginBottom
									- handleImg.getHeight(), handleWidths[0],
							handleImg.getHeight());
			g
					.drawImage(
							handleImg,
							handleMarginX
									- handleSrcX[0],
							GameConfig.screenHeight
									- handleMarginBottom
									- handleImg.getHeight(), 20);
			g
					.setClip(
							GameConfig.screenWidth
									- handleMarginX
									- handleWidths[2],
							GameConfig.screenHeight
									- handleMarginBottom
									- handleImg.getHeight(), handleWidths[2],
							handleImg.getHeight());
			g
					.drawImage(
							handleImg,
							GameConfig.screenWidth
									- handleMarginX
									- handleSrcX[2]
									- handleWidths[2],
							GameConfig.screenHeight
									- handleMarginBottom
									- handleImg.getHeight(), 20);
		} else {
			g
					.setClip(
							handleMarginX,
							GameConfig.screenHeight
									- handleMarginBottom
									- handleImg.getHeight(), handleWidths[2],
							handleImg.getHeight());
			g
					.drawImage(
							handleImg,
							handleMarginX
									- handleSrcX[2],
							GameConfig.screenHeight
									- handleMarginBottom
									- handleImg.getHeight(), 20);
			g
					.setClip(
							GameConfig.screenWidth
									- handleMarginX
									- handleWidths[0],
							GameConfig.screenHeight
									- handleMarginBottom
									- handleImg.getHeight(), handleWidths[0],
							handleImg.getHeight());
			g
					.drawImage(
							handleImg,
							GameConfig.screenWidth
									- handleMarginX
									- handleSrcX[0]
									- handleWidths[0],
							GameConfig.screenHeight
									- handleMarginBottom
									- handleImg.getHeight(), 20);
		}

		super.postRender(g);
	}

	// text wider than the area scrolls from right to left
	private void drawScrollingText(String s,
			int width, Rect rect, long tick, Graphics g) {
		// Names narrower than the area are drawn once at its top-left, with no centring.
		if (width < rect.width) {
			g.drawString(s, rect.x,
					rect.y, 20);
		} else {
			// The cast applies to the product before the remainder; the offset cycles through
			// width + rect.width, so the text enters at the right edge and leaves fully past the
			// left before restarting. Area 50, text 80, speed 2 and tick 10 give offset 20 and x =
			// rect.x + 30.
			g.drawString(s,
					rect.x
							+ rect.width
							- (int) (tick * wordMoveSpeed) % (width + rect.width),
					rect.y
							+ (rect.height - g.getFont().getHeight()) / 2, 20);
		}
	}

	/**
	 * Replies to a confirm arrive here while the fade scene is shown; every branch removes fade
	 * before opening the next scene.
	 */
	public void handlePacket(Packet packet) {
		switch (packet.getType()) {
		case 20021:
			// A 0 at key 1 builds the list below; any other value shows the message text at key 2
			// instead.
			if (packet.getInt(1) == 0) {
				int[] ids = packet
						.getIntArray(121);

				String[] names = packet
						.getStringArray(122);

				String[] passwords = packet
						.getStringArray(125);

				int[] seatCounts = packet
						.getIntArray(124);

				int[] playerCounts = packet
						.getIntArray(126);

				int[] roomStates = packet
						.getIntArray(148);

				// Six columns per room: name, id, player count, seat count, password flag and
				// state; each packet array must be at least as long as ids.
				String[][] s = new String[ids.length][6];

				for (int i = 0; i < ids.length; i++) {
					s[i][0] = names[i];

					s[i][1] = ids[i] + "";

					s[i][2] = playerCounts[i]
							+ "";

					s[i][3] = seatCounts[i]
							+ "";

					// "1" only when the password is non-empty.
					s[i][4] = passwords[i]
							.equals("") ? "0"
							: "1";

					s[i][5] = roomStates[i]
							+ "";
				}

				// Room type comes from column 6 of whichever entry is selected when the reply
				// arrives.
				int roomType = Integer.parseInt(entries[pagePtr
						* pageSize + selectPtr][6]);

				canvas
						.removeScene(fade, true);

				canvas
						.requestScene(new BattleLobbyScreen(s,
								roomType));
			} else {
				rollText = new TextFieldScreen(text,
						"\u63d0\u793a",
						packet
								.getString(2), 3);

				// With this screen as listener, handleEvent can take the keys back when the box
				// closes.
				rollText.setListener(this);

				canvas
						.removeScene(fade, true);

				canvas.changeScene(rollText);
			}

			break;

		case 20108:
			if (packet.getInt(1) == 0) {
				String[] nicknames = packet
						.getStringArray(127);

				int[] seats = packet
						.getIntArray(120);

				int[] readyStates = packet
						.getIntArray(128);

				int ownerSeat = packet.getInt(129);

				int[] playerTypes = packet
						.getIntArray(226);

				int[] cars = packet
						.getIntArray(244);

				int[] genders = packet
						.getIntArray(225);

				int[] slotFlags = packet
						.getIntArray(252);

				byte[][] slotImages = packet
						.getByteArrays(253);

				int[] xOffsets = packet
						.getIntArray(208);

				int[] yOffsets = packet
						.getIntArray(209);

				int[] mapIds = packet
						.getIntArray(1037);

				String[] mapNames = packet
						.getStringArray(1038);

				int[] ranks = packet
						.getIntArray(150);

				for (int i = 0; i < readyStates.length; i++) {

				}

				for (int i = 0; i < mapNames.length; i++) {

				}

				int mapId = packet.getInt(130);

				int roomId = packet.getInt(121);

				Vector<Role> players = new Vector<Role>();

				// A fresh array is made after each role is built, so roles never share one.
				SpriteFrame[] frames = new SpriteFrame[5];

				// every five frames make up one role
				for (int i = 0; i < slotFlags.length; i++) {
					// Slots with slotFlags 0 leave their frame null in the role.
					if (slotFlags[i] != 0) {
						// An empty byte array gives a default SpriteFrame; non-empty bytes go to
						// Image.createImage, which throws IllegalArgumentException on data it
						// cannot decode.
						if (slotImages[i].length != 0) {
							Image img = Image
									.createImage(
											slotImages[i],
											0,
											slotImages[i].length);

							SpriteFrame frame = new SpriteFrame(
									"", img, xOffsets[i],
									yOffsets[i]);

							frames[i % 5] = frame;
						} else {
							frames[i % 5] = new SpriteFrame();
						}
					}

					// Roles are built on the fifth slot of a group, so slot i belongs to player i
					// / 5, e.g. slot 7 is frame 2 of player 1; trailing slots that do not fill a
					// group of five make no role.
					if ((i % 5) == 4) {
						boolean isOwner = false;

						// The owner is the player whose seat equals the seat read from key 129.
						if (ownerSeat == seats[i / 5]) {
							isOwner = true;
						}

						Role role = new Role(genders[i / 5],
								ranks[i / 5], cars[i / 5],
								nicknames[i / 5], seats[i / 5], isOwner, playerTypes[i / 5],
								readyStates[i / 5] == 1,
								frames);

						frames = new SpriteFrame[5];

						players.addElement(role);
					}
				}

				int index = 0;

				// The first match wins. Index 0 is used when mapId is not in mapIds.
				for (int i = 0; i < mapIds.length; i++) {
					if (mapIds[i] == mapId) {
						index = i;

						break;
					}
				}

				canvas
						.removeScene(fade, true);

				canvas
						.requestScene(new RoomScreen(
								players, index, roomId, mapIds, mapNames,
								true));
			} else {
				canvas
						.removeScene(fade, true);

				rollText = new TextFieldScreen(text,
						"\u63d0\u793a",
						packet
								.getString(2), 1);

				canvas.changeScene(rollText);
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Keys are checked in fixed priority: rows, pages, confirm, then leave, so one call performs
	 * at most one action.
	 */
	public void process(boolean[] key, Graphics g) {
		int zoneId;

		if (key[1] || key[0]) {
			// key[0] steps back a row and key[1] forward; if both are set, key[0] wins.
			selectPtr += (key[0] ? -1
					: 1);

			// the last page may hold fewer rows
			if (pagePtr == (pageCount - 1)) {
				if (selectPtr < 0) {
					// Wrapping back lands on the last filled row: with 7 entries and pageSize 3
					// the last page holds 7 % 3 = 1 row, giving index 0; with 6 entries it holds
					// 3, giving index 2.
					selectPtr = (entries.length % pageSize == 0 ? pageSize - 1
							: entries.length % pageSize - 1);
				} else if (selectPtr >= (entries.length % pageSize == 0 ? pageSize
						: entries.length % pageSize)) {
					selectPtr = 0;
				}
			} else {
				if (selectPtr < 0) {
					selectPtr = pageSize - 1;
				} else if (selectPtr >= pageSize) {
					selectPtr = 0;
				}
			}

			selectorSprite.y = selectorY();
		} else if (key[2] || key[3]) {
			// Paging wraps both ways and resets the row to 0, which is filled on every page.
			pagePtr += (key[2] ? -1
					: 1);

			if (pagePtr < 0) {
				pagePtr = pageCount - 1;
			} else if (pagePtr >= pageCount) {
				pagePtr = 0;
			}

			selectPtr = 0;
			selectorSprite.y = selectorY();
		} else if (key[4] || key[5]) {
			// Confirm sends column 2 of the selected entry with the model's title, then shows fade
			// until handlePacket gets the reply.
			zoneId = Integer
					.parseInt(entries[pagePtr
							* pageSize + selectPtr][2]);

			getSocket()
					.send(PacketFactory
							.encodeSelectTarget(getModel().title, zoneId));

			canvas.changeScene(fade);
		} else if (key[6]) {
			// The server is told before the socket is disconnected, then the menu opens.
			getSocket()
					.send(PacketFactory
							.encodeLeaveZoneList());

			getSocket().disconnect();

			canvas.requestScene(new MenuScreen());
		}

		// beginFrame runs after every branch, including when no key is set.
		canvas.beginFrame();
	}

	public void handleEvent(Event event) {
		// Codes 10 and 200 come after a box over this list closed itself; the list takes the keys back.
		if (event.getCode() == 10) {
			canvas.selectScene(this);
		} else if (event.getCode() == 200) {
			canvas.selectScene(this);
		}
	}

	public void reset() {
	}

	/**
	 * A press only moves the selector to the filled row under the point; confirming is left to
	 * release.
	 */
	public void onPointerPress(int x, int y) {
		for (int i = 0; i < pageSize; i++) {
			if (pagePtr * pageSize + i < entries.length) {
				if (hitTest(
						hpos,
						memListPaddingTop
								+ i * rowHeight
								+ ypos,
						memListUnitWidth - 1,
						memListUnitHeight - 1,
						x, y)) {
					selectPtr = i;

					selectorSprite.y = selectorY();

					break;
				}
			}
		}

		canvas.clearPointer();
	}

	public void onPointerRelease(int x, int y) {
		int zoneId;

		// Mirrors the handle layout of postRender: with softKeySwap 1 the left handle confirms and
		// the right one exits, otherwise the reverse.
		if (GameConfig.softKeySwap == 1) {
			if (hitTest(handleMarginX,
					GameConfig.screenHeight - handleMarginBottom - handleImg.getHeight(),
					handleWidths[0], handleImg.getHeight(),
					x, y)) {
				zoneId = Integer
						.parseInt(entries[pagePtr * pageSize + selectPtr][2]);

				getSocket()
						.send(PacketFactory
								.encodeSelectTarget(getModel().title, zoneId));

				canvas.changeScene(fade);
			} else if (hitTest(GameConfig.screenWidth
					- handleMarginX - handleWidths[2], GameConfig.screenHeight - handleMarginBottom - handleImg.getHeight(),
					handleWidths[2], handleImg.getHeight(),
					x, y)) {
				getSocket()
						.send(PacketFactory
								.encodeLeaveZoneList());

				getSocket().disconnect();

				canvas.requestScene(new MenuScreen());
			}
		} else {
			if (hitTest(handleMarginX,
					GameConfig.screenHeight - handleMarginBottom - handleImg.getHeight(),
					handleWidths[2], handleImg.getHeight(),
					x, y)) {
				getSocket()
						.send(PacketFactory
								.encodeLeaveZoneList());

				getSocket().disconnect();

				canvas.requestScene(new MenuScreen());
			} else if (hitTest(GameConfig.screenWidth
					- handleMarginX - handleWidths[0], GameConfig.screenHeight - handleMarginBottom - handleImg.getHeight(),
					handleWidths[0], handleImg.getHeight(),
					x, y)) {
				zoneId = Integer
						.parseInt(entries[pagePtr
								* pageSize + selectPtr][2]);

				getSocket()
						.send(PacketFactory
								.encodeSelectTarget(getModel().title, zoneId));

				canvas.changeScene(fade);
			}
		}

		// Arrow taps page with wraparound and reset the row, like keys 2 and 3.
		if (hitTest(leftarrow.x,
				leftarrow.y,
				leftarrow.width,
				leftarrow.height,
				x, y)) {
			pagePtr--;

			if (pagePtr < 0) {
				pagePtr = pageCount - 1;
			} else if (pagePtr >= pageCount) {
				pagePtr = 0;
			}

			selectPtr = 0;
			selectorSprite.y = selectorY();
		} else if (hitTest(
				rightarrow.x,
				rightarrow.y,
				rightarrow.width,
				rightarrow.height,
				x, y)) {
			pagePtr++;

			if (pagePtr < 0) {
				pagePtr = pageCount - 1;
			} else if (pagePtr >= pageCount) {
				pagePtr = 0;
			}

			selectPtr = 0;
			selectorSprite.y = selectorY();
		}

		// A release on a filled row selects and confirms it at once, sending the same request as
		// the confirm key; this runs after paging, so it tests the rows of the page now shown.
		for (int i = 0; i < pageSize; i++) {
			if (pagePtr * pageSize + i < entries.length) {
				if (hitTest(
						hpos,
						memListPaddingTop
								+ i * rowHeight
								+ ypos,
						memListUnitWidth - 1,
						memListUnitHeight - 1,
						x, y)) {
					selectPtr = i;

					selectorSprite.y = selectorY();

					zoneId = Integer
							.parseInt(entries[pagePtr
									* pageSize + selectPtr][2]);

					getSocket()
							.send(PacketFactory
									.encodeSelectTarget(getModel().title, zoneId));

					canvas.changeScene(fade);

					break;
				}
			}
		}

		canvas.clearPointer();
	}

	/**
	 * Dragging moves the selector to whichever filled row is under the point without confirming.
	 */
	public void onPointerDrag(int x, int y) {
		for (int i = 0; i < pageSize; i++) {
			if (pagePtr * pageSize + i < entries.length) {
				if (hitTest(
						hpos,
						memListPaddingTop
								+ i * rowHeight
								+ ypos,
						memListUnitWidth - 1,
						memListUnitHeight - 1,
						x, y)) {
					selectPtr = i;

					selectorSprite.y = selectorY();

					break;
				}
			}
		}

		canvas.clearPointer();
	}
}
