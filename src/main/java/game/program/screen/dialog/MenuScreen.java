/*
 * Runs the main menu: five options drawn from one image, with a cursor moved by keys or pointer.
 * Choosing the first option can connect the socket and show a waiting screen, and from there the
 * server's packets drive the sequence. Type 6 triggers the login request, 20003 reports a failure,
 * 20016 announces a forced or optional update, and 20002 carries the profile, zone rows and data
 * tables. loginState, set by 20016, decides whether 20002 opens the zone list at once or leaves it
 * to the update choice. That choice, like the other dialogs, reports back through handleEvent.
 */
package game.program.screen.dialog;

import game.program.sprite.MarkerSprite;
import game.program.model.SpriteFrame;
import game.program.screen.TextFieldScreen;
import game.program.screen.ShotScreen;
import game.program.data.Packet;
import game.program.data.PacketFactory;
import game.program.GameConfig;
import game.program.GraphicsUtil;
import game.engine.ImageCache;
import game.engine.common.Rect;
import game.engine.event.Event;
import game.module.control.general.TextBox;
import game.module.rms.RmsStore;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public class MenuScreen extends game.program.screen.ControlScreen {

	private TiledLayer starTiles = null;
	private Image logoImage = null;
	private Image optionImage = null;
	private int logoX;
	private int logoY;
	private int optionX;
	private int optionY;
	private MarkerSprite cursor = null;
	private int selectedIndex = 0;
	/**
	 * Top of the first cursor row: the options image top plus half the gap between a fifth of the
	 * image height and the cursor height.
	 */
	private int cursorBaseY;
	private TextFieldScreen infoDialog = null;
	private TextFieldScreen websiteDialog = null;
	private TextFieldScreen trainPromptDialog = null;
	private TextFieldScreen messageDialog = null;
	private game.program.screen.MenuScreen updateChoice = null;
	private game.program.screen.MenuScreen trainConfirmChoice = null;

	private Rect mainArea = null;
	private Rect choiceArea = null;
	private ShotScreen waitDialog = null;
	/**
	 * Link from the 20016 update notice, opened by event 200 or by the first choice of the
	 * optional-update menu.
	 */
	private String updateUrl = null;
	/**
	 * Zone rows built from packet 20002, ten strings each. They are kept so the optional-update
	 * choice can open the zone list later.
	 */
	private String[][] playerRows = null;
	/**
	 * Result code of packet 20002's predecessor 20016: 1 means a forced update and 2 an optional
	 * one. Either value stops 20002 from opening the zone list itself.
	 */
	private int loginState = 0;
	private String serverMessage = null;

	private boolean autoLoginPending = false;
	/**
	 * Hit boxes for the five options, used by the pointer handlers. Each box is a fifth of the
	 * options image tall.
	 */
	private Rect[] menuRects = null;
	/**
	 * Help dialog text: a fixed description followed by the client version and GameConfig.message,
	 * built once per instance.
	 */
	private String helpText = new StringBuffer().append("\u300a\u661f\u5ea7\u70ae\u70ae\u300b\u662f\u793a\u4f8b\u79d1\u6280\u7ee7\u300a\u4e09\u754c\u4f20\u8bf4\u300b\u7cfb\u5217\u4ea7\u54c1\u540e\uff0c\u5386\u65f6\u4e00\u5e74\u5f00\u53d1\u51fa\u7684\u5168\u65b0\u7406\u5ff5\u7684\u7f51\u7edc\u4f11\u95f2\u6e38\u620f\u3002\u5728\u300a\u661f\u5ea7\u70ae\u70ae\u300b\u4e2d\u7528\u6237\u53ef\u4ee5\u5f7b\u5e95\u544a\u522b\u4f20\u7edf\u7f51\u7edc\u6e38\u620f\u4e2d\u67af\u71e5\u65e0\u804a\u7684\u6740\u602a\u7ec3\u7ea7\uff0c\u6bcf\u573a\u6218\u6597\u90fd\u4f1a\u662f\u4e00\u6b21\u5b8c\u5168\u4e0d\u540c\u7684\u4f11\u95f2\u4f53\u9a8c\u3002\u540c\u65f6\uff0c\u5355\u7eaf\u4f9d\u8d56\u65f6\u95f4\u5806\u780c\u51fa\u7684\u7b49\u7ea7\u548c\u5c5e\u6027\u4f18\u52bf\u7684\u4f20\u7edf\u6846\u67b6\uff0c\u5728\u8fd9\u6b3e\u4f5c\u54c1\u4e2d\u5b8c\u5168\u88ab\u98a0\u8986\u3002\u53ea\u8981\u4f60\u7684\u5f00\u70ae\u6c34\u5e73\u5929\u8d4b\u591f\u597d\uff0c\u5bf9\u89d2\u5ea6\u548c\u529b\u5ea6\u7684\u62ff\u634f\u591f\u5230\u4f4d\uff0c\u4e00\u4e2a\u65b0\u624b\u7167\u6837\u53ef\u4ee5\u628a\u4e0d\u5f97\u8981\u9886\u7684\u8001\u9e1f\u8f70\u7684\u6655\u5934\u8f6c\u5411\u3002\u53e6\u5916\u6bcf\u4e00\u5c40\u7684\u6218\u6597\u90fd\u662f\u4e00\u4e2a\u72ec\u7acb\u7684\u4e8b\u4ef6\uff0c\u5e76\u4e0d\u4f1a\u5f71\u54cd\u4e0b\u4e00\u5c40\u7684\u53d1\u6325\uff0c\u9762\u5bf9\u65b0\u7684\u961f\u53cb\uff0c\u65b0\u7684\u5bf9\u624b\uff0c\u4ee5\u53ca\u968f\u673a\u751f\u6210\u7684\u73af\u5883\u56e0\u7d20\uff0c\u7528\u6237\u5728\u6bcf\u4e00\u5c40\u90fd\u53ef\u4ee5\u8fdb\u884c\u5168\u65b0\u6311\u6218\u548c\u5c1d\u8bd5\u3002")
			.append("\n" + "\u5ba2\u6237\u7aef\u7248\u672c:").append(GameConfig.clientVersion)
			.append("\nBuild Ver:").append("")
			.append("\nMatchType:").append(GameConfig.message).toString();
	
	private String[] trainOptions = { "\u8bad\u7ec3"/*训练*/, "\u8df3\u8fc7" };
	private String[] yesNoOptions = { "\u662f"/*是*/, "\u5426"/*否*/ };
	private RmsStore recordStore = null;
	
	private final int menuItemCount = 5;
	private final byte menuItemSpacing = 20;
	private final int menuItemHeightLimit = 200;


	public MenuScreen() {
		super(10);
	}

	public void init() {
		this.starTiles = GraphicsUtil.loadTiledLayer("/ui/star.png");
		this.logoImage = ImageCache.getImage("/ui/menulogo.png");
		this.optionImage = ImageCache.getImage("/ui/menuopt.png");
		this.logoX = (GameConfig.screenWidth - this.logoImage.getWidth()) / 2;
		this.logoY = lookupValue(0);
		this.optionX = (GameConfig.screenWidth - this.optionImage.getWidth()) / 2;
		this.optionY = lookupValue(1);
		this.cursor = new MarkerSprite(1);
		// Example: an options image 100 high gives rows of 20, and a 12-high cursor then sits (20
		// - 12) / 2 = 4 below the row top.
		this.cursorBaseY = lookupValue(1) + (this.optionImage.getHeight() / 5 - this.cursor.height) / 2;
		this.cursor.setPosition(this.optionX - this.cursor.width - lookupValue(2), this.cursorBaseY);
		this.mainArea = new Rect(rectFromArray(loadIntArray(4)));
		this.choiceArea = new Rect(rectFromArray(loadIntArray(5)));
		this.recordStore = getRms();
		// Stored credentials go into GameConfig. The first menu option checks the account to
		// choose between the training prompt and connecting.
		GameConfig.account = this.recordStore.getString("PhoneNumber").trim();
		GameConfig.password = this.recordStore.getString("PassWord");
		this.waitDialog = new ShotScreen();
		this.menuRects = new Rect[5];
		for (int i = 0; i < this.menuRects.length; ++i) {
			// Boxes start at cursorBaseY rather than optionY, matching the offsets the cursor uses
			// in process and the pointer handlers.
			this.menuRects[i] = new Rect(this.optionX,
					this.cursorBaseY + i * (this.optionImage.getHeight() / 5),
					this.optionImage.getWidth(),
					this.optionImage.getHeight() / 5);
		}
		// Starts the same connect-and-wait step as the first menu option, without waiting for a
		// key.
		if(autoLoginPending) {
			getSocket().connect();
			canvas.changeScene(waitDialog);
		}
		// When storage is short, a text box states the required space in kilobytes (bytes / 1024,
		// so 51200 shows 50) and init returns. Its event base 20 is one of the codes handleEvent
		// stops the program on.
		if (!( getProcessor().isReady())) {
			TextBox notice = new TextBox(
					centeredRect(GameConfig.screenWidth * 4 / 5,
							GameConfig.screenHeight * 4 / 5), true, true);
			notice.setEventBase(20);
			notice.setText(new StringBuffer().append(
					"\u63d0\u793a!\n\u4e3a\u4fdd\u8bc1\u672c\u6e38\u620f\u7684\u987a\u5229\u8fd0\u884c,\u8bf7\u5148\u9000\u51fa\u6e38\u620f\u7136\u540e\u91ca\u653e ")
					.append(getProcessor().getRequiredSpace() / 1024)
					.append(" K\u4ee5\u4e0a\u5b58\u50a8\u7a7a\u95f4,\u4e4b\u540e\u91cd\u65b0\u8fdb\u5165\u6e38\u620f\u5373\u53ef,\u8c22\u8c22\u3002")
					.toString());
			addAndActivateControl(notice);
			return;
		}
	}

	public void postRender(Graphics graphics) {
		starTiles.paint(graphics);
		graphics.drawImage(this.logoImage, this.logoX, this.logoY, 20);
		graphics.drawImage(this.optionImage, this.optionX, this.optionY, 20);
		cursor.paint(graphics);
		super.postRender(graphics);
	}

	public void process(boolean[] keys, Graphics graphics) {
		// Keys consumed by a focused control, such as the storage notice, never reach the menu.
		if (handleFocusedKeys(keys, graphics)) {
			return;
		}

		byte delta = 0;
		// keys[1] steps forward and keys[0] back, wrapping at both ends. From 4, forward gives 5,
		// which resets to 0; from 0, back gives -1, which becomes 4.
		if (keys[1] || keys[0]) {
			delta = (byte) (keys[1] ? 1 : -1);
			selectedIndex += delta;
			if (selectedIndex >= 5) {
				selectedIndex = 0;
			} else if (selectedIndex < 0) {
				selectedIndex = 4;
			}
			this.cursor.y = this.cursorBaseY
					+ selectedIndex
					* (this.optionImage.getHeight() / 5);
		} else if (keys[4] || keys[5]) {
			// Either confirm key opens the highlighted option.
			activateMenuItem(selectedIndex);
		}
		// A frame is started on every call, even when no key changed anything.
		canvas.beginFrame();
	}

	public void handlePacket(Packet packet) {
		switch (packet.getType()) {
		// Type 6 follows a connect. The reply is the login request carrying the stored
		// credentials, device model, local data version and total heap in kilobytes.
		case 6:
			getSocket()
					.send(PacketFactory.encodeLogin(GameConfig.account, GameConfig.password,
							GameConfig.deviceModel,getProcessor().getDataVersion(),
							(int)(Runtime.getRuntime().totalMemory() / 1024)));
			break;
		case 20002:
			applyProfile(packet);
			int[] zoneIds = packet.getIntArray(119);
			String[] zoneNames = packet.getStringArray(102);
			int[] loads = packet.getIntArray(115);
			String[] typeArray = packet.getStringArray(116);//账号类型
			int[] playerRankArray = packet.getIntArray(117);
			String[] descriptions = packet.getStringArray(113);
			int[] roomTypes = packet.getIntArray(103);
			this.serverMessage = packet.getString(118);//后台消息
			int[] topIconIds = packet.getIntArray(105);
			int[] bottomIconIds = packet.getIntArray(106);
			int[] rechargeCountArray  = packet.getIntArray(703);

			// One row per zone, with all parallel arrays indexed alike: name, description, id,
			// load, account type, rank, room type, two icon ids and recharge count.
			this.playerRows = new String[zoneIds.length][10];
			for (int i = 0; i < zoneIds.length; ++i) {
				this.playerRows[i][0] = zoneNames[i];
				this.playerRows[i][1] = descriptions[i];
				this.playerRows[i][2] = new StringBuffer()
						.append(zoneIds[i]).append("").toString();
				this.playerRows[i][3] = new StringBuffer()
						.append(loads[i]).append("").toString();
				this.playerRows[i][4] = typeArray[i];
				this.playerRows[i][5] = new StringBuffer()
						.append(playerRankArray[i]).append("").toString();
				this.playerRows[i][6] = new StringBuffer()
						.append(roomTypes[i]).append("").toString();
				this.playerRows[i][7] = new StringBuffer().append(
						topIconIds[i]).append("").toString();
				this.playerRows[i][8] = new StringBuffer()
						.append(bottomIconIds[i]).append("").toString();
				this.playerRows[i][9] = new StringBuffer().append(
						rechargeCountArray[i]).append("").toString();
			}
			GameConfig.turnSeconds = packet.getInt(298, 30);
			int dataVersion = packet.getInt(294);
			// newer records from the server replace the stored ones
			if (getProcessor().getDataVersion() < dataVersion) {
				int[] bodies = packet.getIntArray(295);
				int[] sps = packet.getIntArray(296);
				int[] flags = packet.getIntArray(297);
				GraphicsUtil.applyTables(bodies, sps, flags);
				getProcessor().saveDataPack(dataVersion, bodies,
						sps, flags);
			} else {
				// Otherwise the tables saved earlier are reloaded, and the three arrays are passed
				// to applyTables in the order saveDataPack received them.
				int[][] arr = getProcessor().readDataPack();
				GraphicsUtil.applyTables(arr[0],arr[1],arr[2]);
			}
			// While an update is pending (loginState 1 or 2), the zone list is not opened here.
			// The optional update's second choice opens it later with these rows.
			if ((loginState != 1) && (loginState != 2)) {
				canvas.requestScene(new ItemChoiceDialog(
						this.playerRows, this.serverMessage,true));
			}
			break;
		case 20003:
			// Code -104 clears the stored and in-memory credentials, so the next press of the
			// first option shows the training prompt again.
			if (packet.getInt(1) == -104) {
				recordStore.putString("PhoneNumber", "");
				recordStore.putString("PassWord", "");
				recordStore.putString("UUId", "");
				GameConfig.account = "";
				GameConfig.password = "";
				GameConfig.suffix = "";
			}
			String msg = packet.getString(2);
			infoDialog = new TextFieldScreen(rectFromArray(loadIntArray(3)), "\u63d0\u793a"/*提示*/, msg, 3);
			canvas.changeScene(infoDialog);
			// The waiting screen from the connect is removed only after the message dialog is
			// shown.
			canvas.removeScene(waitDialog, true);
			break;

		case 20016:
			int ok = packet.getInt(1);
			String info = packet.getString(2);
			this.updateUrl = packet.getString(6);
			this.loginState = ok;
			// Forced update: the dialog's event 200 opens updateUrl and stops the program.
			if (ok == 1) {
				messageDialog = new TextFieldScreen(rectFromArray(loadIntArray(3)), "\u63d0\u793a"/*提示*/, info, 2);
				messageDialog.setEventCode(200);
				messageDialog.setListener(this);
				canvas.changeScene(messageDialog);
				canvas.removeScene(waitDialog, true);
			} else if (ok == 2) {
				messageDialog = new TextFieldScreen(this.mainArea, "\u63d0\u793a"/*提示*/,
						info, 1);
				canvas.addScene(messageDialog);
				updateChoice = new game.program.screen.MenuScreen(this.choiceArea, yesNoOptions,
						this);
				canvas.changeScene(updateChoice);
				canvas.removeScene(waitDialog, true);
			}
			break;
		}
	}

	/**
	 * Copies player stats from the 20002 reply into the model, then rebuilds the item frames from
	 * parallel arrays.
	 */
	public void applyProfile(Packet packet) {
		getModel().title = packet.getString(222);
		getModel().description = packet.getString(223);
		getModel().id = packet.getInt(221);
		getModel().price = packet.getInt(225);
		getModel().attack = packet.getInt(226);
		getModel().gold = packet.getInt(227);
		getModel().speed = packet.getInt(228);
		getModel().magic = packet.getInt(229);
		getModel().level = packet.getInt(246);
		getModel().note = packet.getString(245);
		getModel().skillIds = packet.getIntArray(251);
		getModel().equippedIds = packet.getIntArray(252);
		getModel().exp = packet.getInt(244);
		getModel().wins = packet.getInt(234);
		getModel().losses = packet.getInt(235);

		String[] names = packet.getStringArray(192);
		byte[][] images = packet.getByteArrays(207);
		int[] xOffsets = packet.getIntArray(208);
		int[] yOffsets = packet.getIntArray(209);
		int[] types = packet.getIntArray(211);

		int[] hpBonuses = packet.getIntArray(193);
		int[] mpBonuses = packet.getIntArray(194);
		int[] attackBonuses = packet.getIntArray(195);
		int[] defenseBonuses = packet.getIntArray(196);
		int[] speedBonuses = packet.getIntArray(197);
		int[] suitIds = packet.getIntArray(401);
		
		// Any non-zero value in field 1045 counts as ready.
		GameConfig.ready = packet.getInt(1045)!=0;
		GameConfig.idleSeconds = packet.getInt(149);
		GameConfig.pendingAction = packet.getInt(260);
		
		for (int i=0;names != null && i<names.length;i++){
			
		}
		if (names != null) {
			for (int i = 0; i < names.length; ++i) {
				// types is one-based, so type 1 fills items[0]. An empty image byte array gives a
				// frame with only a name; otherwise the bytes are decoded as an image placed at
				// the given offsets.
				if (images[i].length != 0) {
					getModel().items[types[i] - 1] = new SpriteFrame(
							names[i], Image.createImage(images[i], 0,
									images[i].length), xOffsets[i], yOffsets[i]);
				} else {
					getModel().items[types[i] - 1] = new SpriteFrame(
							names[i]);
				}
				getModel().items[types[i] - 1].hpBonus = hpBonuses[i];
				getModel().items[types[i] - 1].mpBonus = mpBonuses[i];
				getModel().items[types[i] - 1].attackBonus = attackBonuses[i];
				getModel().items[types[i] - 1].defenseBonus = defenseBonuses[i];
				getModel().items[types[i] - 1].speedBonus = speedBonuses[i];
				getModel().items[types[i] - 1].suitId = suitIds[i];
			}
		}
	}

	public void handleEvent(Event event) {
		// The try covers platformRequest and Thread.sleep, both of which can throw checked
		// exceptions.
		try{
		switch (event.getCode()) {
		// Codes 10, 20 and 23 end the program.
		case 10:
		case 20:
		case 23:
			getProgram().stop();
			break;
		case 120:
			// With the training prompt on top, code 120 goes to the account screen. Otherwise it
			// closes the update menu and its message and stays on the main menu.
			if (canvas.getCurrentScene() == this.trainConfirmChoice) {
				canvas.requestScene(new AccountScreen());
			} else {
				canvas.removeScene(this.updateChoice, true);
				canvas.removeScene(this.messageDialog, true);
			}
			break;
		case 110:
			// From the training prompt, the first choice starts a training battle. The second goes
			// to the account screen, in mode 1 when GameConfig.pauseRequested is set.
			if (canvas.getCurrentScene() == this.trainConfirmChoice) {
				if (this.trainConfirmChoice.getSelected() == 0) {
					canvas.requestScene(new BattleLoadDialog(
							12, 1, "\u8bad\u7ec3\u8f66", false));
				} else if (this.trainConfirmChoice.getSelected() == 1) {
					if (GameConfig.pauseRequested) {
						canvas.requestScene(new AccountScreen(1,false));
					} else {
						canvas.requestScene(new AccountScreen());
					}
				}
			} else if (canvas.getCurrentScene() == this.updateChoice) {
				// From the optional update, the first choice opens the update link, waits half a
				// second and quits. The second opens the zone list saved from 20002.
				if (this.updateChoice.getSelected() == 0) {
						canvas.getMidlet().platformRequest(updateUrl);
						Thread.sleep(500);
						getProgram().stop();
				} else if (this.updateChoice.getSelected() == 1) {
					canvas.requestScene(new ItemChoiceDialog(
							this.playerRows, this.serverMessage,true));
				}
			}
			break;
		case 200:
				canvas.getMidlet().platformRequest(updateUrl);
				Thread.sleep(500);
				getProgram().stop();
			break;
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Runs one of the five options: 0 training prompt, role setup or connect; 1 training battle; 2
	 * website; 3 help; 4 exit.
	 */
	private void activateMenuItem(int i) {
		switch (i) {
		case 0:
			// Without a stored account, a prompt dialog is placed underneath and a two-choice menu
			// on top. The answer arrives in handleEvent.
			if ((GameConfig.account == null)
					|| (GameConfig.account.equals(""))) {
				this.trainPromptDialog = new TextFieldScreen(this.mainArea, "\u63d0\u793a"/*提示*/,
						"\u60a8\u662f\u5426\u8981\u5148\u8fdb\u884c\u5355\u4eba\u8bad\u7ec3\u6a21\u5f0f\u5462?", 1);
				canvas.addScene(this.trainPromptDialog);
				this.trainConfirmChoice = new game.program.screen.MenuScreen(this.choiceArea, trainOptions,
						this);
				canvas.changeScene(this.trainConfirmChoice);
				return;
			} else if ((recordStore.getString("ROLE_DONE") == null)
					|| (!(recordStore.getString("ROLE_DONE").trim()
							.equals("Done")))) {
				// The account exists but the stored ROLE_DONE value is not "Done", so the account
				// screen opens in mode 2 first.
				canvas.requestScene(new AccountScreen(2,false));
				return;
			}
			else{
				// Only an account with ROLE_DONE set connects here; the server's type 6 packet
				// continues the login.
				getSocket().connect();
				canvas.changeScene(waitDialog);
			}
			break;
		case 1:
			canvas.requestScene(new BattleLoadDialog(
					12, 1, "\u8bad\u7ec3\u8f66", false));
			break;
		case 2:
			this.websiteDialog = new TextFieldScreen(
					rectFromArray(loadIntArray(3)),
					"\u7f51\u7ad9"/*网站*/,
					"\u8bf7\u8bbf\u95ee\u661f\u5ea7\u70ae\u6ce1\u7f51\u7ad9http://wap.example/mgame/Home.aspx",
					1);
			canvas.changeScene(this.websiteDialog);
			try {
				canvas.getMidlet()
						.platformRequest(
								"http://wap.example/mgame/Home.aspx");
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// In fast mode the program stops right after opening the site.
			if(GameConfig.fastMode){
				getProgram().stop();
				return;
			}
			canvas.beginFrame();
			break;
		case 3:
			this.infoDialog = new TextFieldScreen(
					rectFromArray(loadIntArray(3)), "\u5e2e\u52a9"/*帮助*/, helpText, 1);
			canvas.changeScene(this.infoDialog);
			break;
		case 4:
			getProgram().stop();
			break;
		}
	}

	public void reset() {
	}

	/**
	 * Press and drag only move the highlight. Release both selects and activates, so a tap opens
	 * the option under the pointer.
	 */
	public void onPointerPress(int x, int y) {
		for (int i = 0; i < this.menuRects.length; ++i) {
			if (this.menuRects[i].contains(x, y)) {
				selectedIndex = i;
				this.cursor.y = this.cursorBaseY
						+ selectedIndex
						* (this.optionImage.getHeight() / 5);
				break;
			}
		}
		// Pointer state is cleared whether or not a box was hit.
		canvas.clearPointer();
	}

	public void onPointerRelease(int x, int y) {
		for (int i = 0; i < this.menuRects.length; ++i) {
			if (this.menuRects[i].contains(x, y)) {
				selectedIndex = i;
				activateMenuItem(selectedIndex);
				break;
			}
		}
		canvas.clearPointer();
	}

	public void onPointerDrag(int x, int y) {
		for (int i = 0; i < this.menuRects.length; ++i) {
			if (this.menuRects[i].contains(x, y)) {
				selectedIndex = i;
				this.cursor.y = this.cursorBaseY
						+ selectedIndex
						* (this.optionImage.getHeight() / 5);
				break;
			}
		}
		canvas.clearPointer();
	}
}
