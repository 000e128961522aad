/*
 * Shows a fixed prompt dialog over a tile background. When the button event arrives, it asks the
 * server for the room list and shows a waiting screen until the reply comes. Any incoming packet
 * first removes that waiting screen. A room-list reply (type 20107) is flattened into one
 * six-string row per player and handed to a new BattleLobbyScreen together with the room count.
 */
package game.program.screen.dialog;

import game.program.data.Packet;
import game.program.data.PacketFactory;
import game.program.screen.ShotScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.TiledLayer;

public class MapSelectScreen extends game.program.screen.ControlScreen {
	private TiledLayer mapTiles = null;
	private game.program.screen.TextFieldScreen mapFailDialog = null;
	private game.engine.common.Rect mapArea = null;

	/**
	 * Waiting screen shown between the room-list request and its reply. It is created in init, so
	 * the null check in handlePacket only matters if a packet arrives before init has run.
	 */
	private ShotScreen screenPager = null;

	public MapSelectScreen() {
		super(7);
	}

	public void init() {
		mapTiles = game.program.GraphicsUtil
				.loadTiledLayer("/ui/rhombus.png");
		mapArea = rectFromArray(loadIntArray(0));
		mapFailDialog = new game.program.screen.TextFieldScreen(mapArea, "\u63d0\u793a"/*提示*/,
				"\u5730\u56fe\u8f7d\u5165\u5931\u8d25", 2);
		// Registering this screen as listener routes the dialog's events to handleEvent below.
		mapFailDialog.setListener(this);
		canvas.changeScene(mapFailDialog);
		this.screenPager = new ShotScreen();
		this.screenPager.setState(3);
	}

	public void postRender(Graphics graphics) {
		mapTiles.paint(graphics);
	}

	public void handleEvent(game.engine.event.Event event) {
		if (event.getCode() == 10) {
			getSocket().send(PacketFactory.encodeRoomList());
			canvas.changeScene(screenPager);
		}
	}

	public void handlePacket(Packet packet) {
		if (this.screenPager != null) {
			canvas.removeScene(this.screenPager, true);
		}
		switch (packet.getType()) {
		case 20107:
			int[] playerArray = packet.getIntArray(121);//房间用户id
			String[] nickNameArray = packet.getStringArray(122);//房间用户昵称
			String[] playerTypeArray = packet.getStringArray(125);//房间用户账号类型
			int[] playerIconArray = packet.getIntArray(124);//房间用户身份
			int[] playerRankArray = packet.getIntArray(126);//房间用户等级
			int[] roomNumberArray = packet.getIntArray(148);//房间号
			int roomCount = packet.getInt(123);//房间数
			// Rows follow the length of playerArray, so every other per-player array must be at
			// least that long. Each int becomes its decimal text.
			String[][] rooms = new String[playerArray.length][6];//显示房间用户信息的数组
			for (int i = 0; i < playerArray.length; ++i) {
				rooms[i][0] = nickNameArray[i];
				rooms[i][1] = new StringBuffer().append(playerArray[i]).append(
						"").toString();//用户id
				rooms[i][2] = new StringBuffer().append(playerRankArray[i])
						.append("").toString();
				rooms[i][3] = new StringBuffer().append(playerIconArray[i])
						.append("").toString();//身份
				// An empty account type becomes "0" and anything else becomes "1".
				rooms[i][4] = playerTypeArray[i].equals("") ? "0" : "1";//账号类型
				rooms[i][5] = new StringBuffer().append(roomNumberArray[i])
						.append("").toString();//房间号
			}
			canvas.requestScene(new BattleLobbyScreen(rooms, roomCount));
			break;
		}
	}
}
