/*
 * Shows the mail inbox and the screens around it. init reads layout values and shows either a
 * no-mail message box or an ItemListScreen of senders, with row states from mailTypes and labels
 * from mailIds. Choosing a row opens a three-entry menu. Viewing sends a read request and shows a
 * loading screen until packet 20041 delivers the text into a message box. Deleting removes the
 * entry and sends a delete request. Closing an opened message leads to an LCDUI compose form
 * addressed to that sender, whose commands commandAction handles.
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
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.TiledLayer;

public class MailDialog extends ControlScreen implements CommandListener {

	private TiledLayer background = null;
	private ItemListScreen mailList = null;
	private TextFieldScreen messageBox = null;
	private Rect listRect = null;
	private Rect boxRect = null;
	private int itemOffsetX;
	private int marginY;
	private MenuScreen menu = null;
	private int[] menuSize = null;
	private Image handleImage = null;
	private Image regionImage = null;
	private Image messageImage = null;
	private int regionDx;
	private int regionWidth;
	private int handleDx;
	private int handleWidth;
	private int edgeMargin;
	private int titleY;
	private int rowGap;
	/**
	 * senders, mailTypes and mailIds are parallel vectors: index i holds the sender name, an
	 * Integer row state and a String label for the same mail. Deletion removes the same index from
	 * all three to keep them aligned.
	 */
	private Vector senders = null;
	private Vector mailTypes = null;
	private Vector mailIds = null;
	private Form composeForm = null;
	private TextField inputField = null;
	private TextField contentField = null;
	private StringItem recipientItem = null;
	/**
	 * Placeholder scene shown between a read request and its 20041 reply.
	 */
	private ShotScreen loadingScreen = null;
	/**
	 * Sender of the mail opened last. It stays null until a mail is read, which makes event 130
	 * close the dialog instead of opening the compose form.
	 */
	private String recipient;
	private Command cancelCommand = null;
	private Command okCommand = null;
	private final int maxWidth = 150;
	/**
	 * True while an opened message is on screen; postRender draws the region image only then.
	 */
	private boolean hasPending = false;
	private final String[] menuLabels = new String[]{"查看", "删除", "返回"};

	public MailDialog(Vector senders, Vector mailTypes, Vector ids) {
		super(70);
		this.senders = senders;
		this.mailTypes = mailTypes;
		mailIds = ids;
		// Clears the new-mail flag as soon as the inbox is built.
		GameConfig.newMail  = false;
	}

	public void init() {
		background = GraphicsUtil.loadTiledLayer("/ui/rhombus.png");
		loadingScreen = new ShotScreen();
		messageImage = ImageCache.getImage("/ui/message.png");
		handleImage = ImageCache.getImage("/ui/handle.png");
		regionImage = ImageCache.getImage("/ui/battleregion.png");
		titleY = lookupValue(1);
		rowGap = lookupValue(2);
		itemOffsetX = lookupValue(3);
		menuSize = loadIntArray(4);
		marginY = lookupValue(5);
		listRect = rectFromArray(loadIntArray(0));
		boxRect = rectFromArray(loadIntArray(11));
		regionDx = lookupValue(6);
		regionWidth = lookupValue(7);
		edgeMargin = lookupValue(8);
		handleDx = lookupValue(9);
		handleWidth = lookupValue(10);
		// With no mail, the list is replaced by a message box whose event code 150 closes the
		// whole dialog.
		if (senders == null || senders.size() == 0) {
			messageBox = new TextFieldScreen(listRect, "提示", "您没有信件", 3);
			messageBox.setEventCode(150);
			messageBox.setListener(this);
			canvas.changeScene(messageBox);
			messageBox.startEditing(130);
		} else {
			mailList = new ItemListScreen(listRect, "收件箱", senders, this);
			// mailIds must hold at least as many Strings as mailTypes holds Integers, or the casts
			// and lookups here throw.
			int[] states = new int[mailTypes.size()];
			String[] labels = new String[mailTypes.size()];
			for (int index = 0; index < states.length; index++) {
				states[index] = ((Integer) mailTypes.elementAt(index)).intValue();
				labels[index] = (String) mailIds.elementAt(index);
			}
			canvas.changeScene(mailList);
			mailList.setLabelIndent(rowGap);
			mailList.setRowStates(states);
			mailList.setItemTexts(labels, marginY);
		}
	}

	public void process(boolean[] keys, Graphics graphics) {
	}

	/**
	 * softKeySwap 1 puts the region image bottom-left and the handle bottom-right; softKeySwap 0
	 * mirrors them. Any other value draws neither. Each clip limits drawing to a width-sized slice
	 * of the image, and the dx offsets choose which slice appears.
	 */
	public void postRender(Graphics graphics) {
		background.paint(graphics);

		// The region image appears only while a read message is open; the handle below is drawn
		// whenever softKeySwap is 0 or 1.
		if (hasPending) {
			if (GameConfig.softKeySwap == 1) {
				graphics.setClip(edgeMargin, GameConfig.screenHeight - edgeMargin - regionImage.getHeight(), regionWidth, regionImage.getHeight());
				graphics.drawImage(regionImage, edgeMargin - regionDx, GameConfig.screenHeight - edgeMargin - regionImage.getHeight(), Graphics.LEFT | Graphics.TOP);
			} else if (GameConfig.softKeySwap == 0) {
				graphics.setClip(GameConfig.screenWidth - edgeMargin - regionWidth, GameConfig.screenHeight - edgeMargin - regionImage.getHeight(), regionWidth, regionImage.getHeight());
				graphics.drawImage(regionImage, GameConfig.screenWidth - edgeMargin - regionWidth - regionDx, GameConfig.screenHeight - edgeMargin - regionImage.getHeight(), Graphics.LEFT | Graphics.TOP);
			}
		}

		if (GameConfig.softKeySwap == 1) {
			graphics.setClip(GameConfig.screenWidth - edgeMargin - handleWidth, GameConfig.screenHeight - edgeMargin - handleImage.getHeight(), handleWidth, handleImage.getHeight());
			graphics.drawImage(handleImage, GameConfig.screenWidth - edgeMargin - handleWidth - handleDx, GameConfig.screenHeight - edgeMargin - handleImage.getHeight(), Graphics.LEFT | Graphics.TOP);
		} else if (GameConfig.softKeySwap == 0) {
			graphics.setClip(edgeMargin, GameConfig.screenHeight - edgeMargin - handleImage.getHeight(), handleWidth, handleImage.getHeight());
			graphics.drawImage(handleImage, edgeMargin - handleDx, GameConfig.screenHeight - edgeMargin - handleImage.getHeight(), Graphics.LEFT | Graphics.TOP);
		}
	}

	public void handlePacket(Packet packet) {
		switch (packet.getType()) {
			// Reply to a read request. The selected row supplies the box title and style: mail
			// type 1 gives style 4, and any other type gives 5. The list stays inactive until
			// event 10, and the loading screen added on event 110 is removed.
			case  20041: {
				mailList.setActive(false);
				String content = packet.getString(2);
				int style = ((Integer) mailTypes.elementAt(mailList.getSelectedIndex())).intValue() == 1 ? 4 : 5;
				messageBox = new TextFieldScreen(boxRect, (String) senders.elementAt(mailList.getSelectedIndex()), content, style);
				messageBox.setListener(this);
				canvas.changeScene(messageBox);
				messageBox.startEditing(130);
				hasPending = true;
				canvas.removeScene(loadingScreen, true);
				break;
			}
		}
	}

	public void handleEvent(Event event) {
		// When a row is chosen, the menu opens 10 pixels below the row's top and is pulled up to
		// stay 10 pixels clear of the screen bottom. With list y 20, row 9, row height 30, menu
		// height 60 and screen height 320, 300 + 60 exceeds 320, so menuY becomes 250.
		if (event.getCode() == 100) {
			int row = mailList.getIndex();
			int menuY = mailList.getListArea().y + row * mailList.getRowHeight() + 10;
			if (menuY + menuSize[1] > GameConfig.screenHeight) {
				menuY = GameConfig.screenHeight - menuSize[1] - 10;
			}
			Rect bounds = new Rect(mailList.getListArea().x + itemOffsetX, menuY, menuSize[0], menuSize[1]);
			menu = new MenuScreen(bounds, menuLabels, this);
			canvas.changeScene(menu);
		} else if (event.getCode() == 110) {
			canvas.removeScene(menu, true);
			// View: keeps the sender for the compose form and shows loadingScreen until packet
			// 20041 arrives.
			if (menu.getSelected() == 0) {
				recipient = (String) senders.elementAt(mailList.getSelectedIndex());
				getSocket().send(PacketFactory.encodeMailRead(recipient));
				canvas.changeScene(loadingScreen);
			} else if (menu.getSelected() == 1) {
				// Delete: the sender name is read before removal because the request sends it. The
				// same index then leaves all three vectors.
				String sender = (String) senders.elementAt(mailList.getSelectedIndex());
				senders.removeElementAt(mailList.getSelectedIndex());
				mailTypes.removeElementAt(mailList.getSelectedIndex());
				mailIds.removeElementAt(mailList.getSelectedIndex());
				getSocket().send(PacketFactory.encodeMailDelete(sender));
				// When the last mail is gone, the list is replaced by the no-mail box, whose event
				// 150 closes the dialog.
				if (senders.size() == 0) {
					messageBox = new TextFieldScreen(listRect, "提示", "您没有信件", 3);
					messageBox.setEventCode(150);
					messageBox.setListener(this);
					canvas.removeScene(mailList, true);
					canvas.changeScene(messageBox);
				} else {
					// Otherwise the list is rebuilt from the shortened vectors, in the same way as
					// in init.
					mailList.setItems(senders);
					int[] states = new int[mailTypes.size()];
					String[] labels = new String[mailTypes.size()];
					for (int index = 0; index < states.length; index++) {
						states[index] = ((Integer) mailTypes.elementAt(index)).intValue();
						labels[index] = (String) mailIds.elementAt(index);
					}
					mailList.setRowStates(states);
					mailList.setLabelIndent(rowGap);
					mailList.setItemTexts(labels, marginY);
				}
			} else if (menu.getSelected() == 2) {
				hasPending = false;
			}
		} else if (event.getCode() == 10) {
			hasPending = false;
			mailList.setActive(true);
		} else if (event.getCode() == 150) {
			canvas.removeScene(this, true);
		} else if (event.getCode() == 210) {
			canvas.removeScene(this, true);
		} else if (event.getCode() == 130) {
			// Event 130 comes from a message box started with startEditing(130). If no mail has
			// been read yet, it closes both the box and the dialog; otherwise it opens a compose
			// form addressed to the last sender.
			if (recipient == null || recipient.trim().length() == 0) {
				canvas.removeScene(messageBox, true);
				canvas.removeScene(this, true);
			} else {
				showComposeForm(recipient);
			}
		} else if (event.getCode() == 220) {
			// Same menu placement as for event 100.
			int row = mailList.getIndex();
			int menuY = mailList.getListArea().y + row * mailList.getRowHeight() + 10;
			if (menuY + menuSize[1] > GameConfig.screenHeight) {
				menuY = GameConfig.screenHeight - menuSize[1] - 10;
			}
			Rect bounds = new Rect(mailList.getListArea().x + itemOffsetX, menuY, menuSize[0], menuSize[1]);
			menu = new MenuScreen(bounds, menuLabels, this);
			canvas.changeScene(menu);
		}
	}

	/**
	 * Builds a form with a recipient label and a content field capped at 70 characters;
	 * commandAction handles both of its commands.
	 */
	private void showComposeForm(String recipientName) {
		composeForm = new Form("信件");
		recipientItem = new StringItem("收件人", recipientName);
		contentField = new TextField("内容(70字以内)", "", 70, TextField.ANY);
		okCommand = new Command("确定", 1, GameConfig.soundVolume);
		cancelCommand = new Command("取消", 1, GameConfig.languageId);
		composeForm.append(recipientItem);
		composeForm.append(contentField);
		composeForm.addCommand(okCommand);
		composeForm.addCommand(cancelCommand);
		composeForm.setCommandListener(this);
		FormNavigator.getInstance().show(composeForm, id);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == cancelCommand) {
			FormNavigator.getInstance().back(true);
		} else if (command == okCommand) {
			// Only non-blank text is sent, and it is trimmed first. Clearing contentField
			// afterwards means a second OK on the same form sends nothing. In every case the
			// navigator then goes back.
			if (contentField != null && contentField.getString() != null && contentField.getString().trim().length() != 0) {
				String text = contentField.getString().trim();
				getSocket().send(PacketFactory.encodeMailSend(recipient, text));
				contentField = null;
			}
			FormNavigator.getInstance().back(true);
		}
	}
}
