/*
 * Shows the player's block list and lets them view or unblock a listed player through a pop-up
 * menu. The constructor takes three parallel vectors, one entry per blocked player: players holds
 * names, ids holds Integer row states and names holds sub-texts. init builds either an
 * ItemListScreen over them or, when players is null or empty, a message box whose event closes
 * this dialog. handleEvent opens a MenuScreen at the chosen row and acts on its selection. A view
 * request shows loadingScreen until handlePacket gets the reply. An unblock request edits the
 * three vectors in place and rebuilds the list.
 */
package game.program.screen.dialog;

import game.engine.ImageCache;
import game.engine.common.Rect;
import game.engine.event.Event;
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

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public class BlockListDialog extends ControlScreen {
  /**
   * Tiled background, painted in postRender before the handle image.
   */
  private TiledLayer background = null;

  private ItemListScreen playerList = null;
  /**
   * One rectangle shared by the player list and every message box this dialog opens.
   */
  private Rect area = null;
  private MenuScreen menu = null;

  private int menuOffsetX;
  /**
   * Menu width at index 0 and height at index 1; handleEvent uses the height to keep the menu on
   * screen.
   */
  private int[] menuSize = null;

  private Image handleImage = null;
  private int handleOffsetX;
  private int handleWidth;
  private int handleMargin;
  /**
   * Passed to setItemTexts along with the sub-texts, both in init and after an unblock.
   */
  private int handleRow;

  private TextFieldScreen confirmBox = null;
  private TextFieldScreen messageBox = null;

  /**
   * These three vectors must stay the same length and in the same order, because rows are indexed
   * across all three by the same selected index.
   */
  private Vector players = null;
  private Vector ids = null;
  private Vector names = null;

  /**
   * Event code given to the empty-list message box; handleEvent closes this dialog when an event
   * with this code arrives.
   */
  private final int screenId = 130;

  private final String[] menuItems = new String[] {"查看", "删除", "返回"};

  /**
   * Created in init and shown while a profile request is pending; handlePacket removes it
   * whichever way the reply goes.
   */
  private ShotScreen loadingScreen = null;

  public BlockListDialog(Vector players, Vector ids, Vector names) {
    super(130);
    this.players = players;
    this.ids = ids;
    this.names = names;

  }

  public void init() {
    loadingScreen = new ShotScreen();


    background = GraphicsUtil.loadTiledLayer("/ui/rhombus.png");
    this.handleImage = ImageCache.getImage("/ui/handle.png");
    // Layout values come from this screen's data by index: 0 is the area, 1 the label indent, 2
    // and 3 the menu offset and size, and 4 to 7 the handle settings.
    area = rectFromArray(loadIntArray(0));
    int labelIndent = lookupValue(1);

    menuOffsetX = lookupValue(2);
    menuSize = loadIntArray(3);

    handleMargin = lookupValue(4);
    handleOffsetX = lookupValue(5);
    handleWidth = lookupValue(6);
    handleRow = lookupValue(7);

    if(players == null || players.size() == 0){
      messageBox = new TextFieldScreen(area, "提示", "您没有屏蔽玩家", 3);
      messageBox.setEventCode(screenId);
      messageBox.setListener(this);
      canvas.changeScene(messageBox);
    }else{
      playerList = new ItemListScreen(area, "屏蔽", players, this);
      canvas.changeScene(playerList);
      playerList.setLabelIndent(labelIndent);

      // Each ids element must be an Integer and each names element a String, or these casts throw.
      int[] rowStates = new int[ids.size()];
      String[] rowSubTexts = new String[ids.size()];
      for (int i = 0; i < rowStates.length; i++) {
        rowStates[i] = ((Integer)ids.elementAt(i)).intValue();
        rowSubTexts[i] = (String)names.elementAt(i);
      }
      playerList.setRowStates(rowStates);
      playerList.setItemTexts(rowSubTexts, handleRow);
    }
  }

  public void postRender(Graphics graphics) {
    background.paint(graphics);

    // The handle sits in the bottom-right corner for softKeySwap 1 and the bottom-left for 0. It is
    // clipped to handleWidth, and handleOffsetX selects which part of the image shows.
    if (GameConfig.softKeySwap == 1) {
      graphics.setClip(GameConfig.screenWidth - handleMargin - handleWidth, GameConfig.screenHeight - handleMargin - handleImage.getHeight(),
              handleWidth, handleImage.getHeight());
      graphics.drawImage(handleImage, GameConfig.screenWidth - handleMargin - handleWidth - handleOffsetX,
              GameConfig.screenHeight - handleMargin - handleImage.getHeight(),
              Graphics.TOP | Graphics.LEFT);
    } else if (GameConfig.softKeySwap == 0) {
      graphics.setClip(handleMargin, GameConfig.screenHeight - handleMargin - handleImage.getHeight(),
              handleWidth, handleImage.getHeight());
      graphics.drawImage(handleImage, handleMargin - handleOffsetX,
              GameConfig.screenHeight - handleMargin - handleImage.getHeight(),
              Graphics.TOP | Graphics.LEFT);
    }
  }

  public void handlePacket(Packet dp) {
    switch (dp.getType()) {
      // Reply to the view request; status 0 at key 1 means success, and any other status shows a
      // failure message.
      case 20050:
        switch (dp.getInt(1)) {
          case 0:
            int variant = dp.getInt(226);
            int level = dp.getInt(246);
            String battleTitle = dp.getString(247);
            int roleType = dp.getInt(225);
            int roleNo = dp.getInt(244);
            int winCount = dp.getInt(234);
            int loseCount = dp.getInt(235);
            int[] partTypes = dp.getIntArray(252);
            byte[][] partBytes = dp.getByteArrays(253);
            int[] partXs = dp.getIntArray(208);
            int[] partYs = dp.getIntArray(209);
            // Five sprite parts are built from parallel arrays, so each array needs at least five
            // entries. A part whose type is -1 or whose bytes are empty stays null.
            SpriteFrame[] parts = new SpriteFrame[5];
            for (int i = 0; i < parts.length; i++) {
              if (partTypes[i] == -1 || partBytes[i].length == 0) {
                continue;
              }
              Image image = Image.createImage(partBytes[i], 0, partBytes[i].length);
              SpriteFrame part = new SpriteFrame(image, partXs[i], partYs[i]);
              parts[i] = part;
            }
            // The name comes from the list's selected row, which is the row whose profile was
            // requested in handleEvent.
            Role role = new Role(roleType, roleNo, (String)players.elementAt(playerList.getSelectedIndex()), 0, true, variant, true, parts);
            canvas.changeScene(new MatchResultScreen(role, level, battleTitle, winCount, loseCount, this));
            break;
          default:
            messageBox = new TextFieldScreen(area, "提示", "查看失败", 2);
            messageBox.setListener(this);
            canvas.changeScene(messageBox);
        }
        canvas.removeScene(loadingScreen, true);
        break;
      default:
    }
  }

  public void handleEvent(Event event) {
    if (event.getCode() == 100) {
      int iTemIndex = playerList.getIndex();
      // Opens the menu just below the chosen row and pulls it up if it would pass the screen
      // bottom. Example: list top 40, index 5, row height 30 gives 40 + 150 + 10 = 200. With a
      // menu height of 80 and a screen height of 260, 280 > 260, so the menu y becomes 260 - 80 -
      // 10 = 170.
      int iMenuY = playerList.getListArea().y + iTemIndex * playerList.getRowHeight() + 10;
      if ((iMenuY + menuSize[1]) > GameConfig.screenHeight) {
        iMenuY = GameConfig.screenHeight - menuSize[1] - 10;
      }
      Rect menuBound = new Rect(playerList.getListArea().x + menuOffsetX, iMenuY, menuSize[0], menuSize[1]);
      menu = new MenuScreen(menuBound, menuItems, this);
      canvas.changeScene(menu);
    } else if (event.getCode() == 110) {
      // The menu is removed before its selection is read; menu still holds the MenuScreen, so
      // getSelected is read from it after removal.
      canvas.removeScene(menu, true);
      if (menu.getSelected() == 0) {
        // Menu choice 0 requests the selected player's profile; handlePacket handles the reply.
        getSocket().send(PacketFactory.encodeViewProfile((String)players.elementAt(playerList.getSelectedIndex())));
        canvas.changeScene(loadingScreen);
      } else if (menu.getSelected() == 1) {
        // Menu choice 1 sends an unblock for the selected player and then drops that row from all
        // three vectors. The list still holds the old items, so getSelectedIndex returns the same
        // index for each removal.
        getSocket().send(PacketFactory.encodeUnblock((String)players.elementAt(playerList.getSelectedIndex())));
          players.removeElementAt(playerList.getSelectedIndex());
        ids.removeElementAt(playerList.getSelectedIndex());
        names.removeElementAt(playerList.getSelectedIndex());
        // When the last player is removed, the list is replaced by the same empty-list message
        // that init shows; its event code later closes this dialog.
        if(players.size() == 0){
          canvas.removeScene(playerList, true);
          messageBox = new TextFieldScreen(area, "提示", "您没有屏蔽玩家", 3);
          messageBox.setEventCode(screenId);
          messageBox.setListener(this);
          canvas.changeScene(messageBox);
        }else{
          playerList.setItems(players);
          int[] rowStates = new int[ids.size()];
          String[] rowSubTexts = new String[ids.size()];
          for (int i = 0; i < rowStates.length; i++) {
            rowStates[i] = ((Integer)ids.elementAt(i)).intValue();
            rowSubTexts[i] = (String)names.elementAt(i);
          }
          playerList.setRowStates(rowStates);
          playerList.setItemTexts(rowSubTexts, handleRow);
        }
      } else if (menu.getSelected() == 2) {

      }
    } else if (event.getCode() != 10) {
      if (event.getCode() == screenId) {
        canvas.removeScene(this, true);
      }else if(event.getCode() == 210){
        canvas.removeScene(this,true);
      }
    }
  }
}
