/*
 * Runs the friend screen: it shows the friend list as an ItemListScreen scene, pops menus to view,
 * message or delete a friend, and handles adding friends. friendNames, friendIds and friendLabels
 * are parallel Vectors kept in step by index. Each change mutates all three and then rebuilds the
 * list's rows from them. Requests go out through getSocket(), and handlePacket turns the replies
 * into new scenes, while loadingView covers the wait. handleEvent dispatches on event codes from
 * child scenes, and commandAction handles the MIDP Form used to enter a nickname or a message.
 */
package game.program.screen.dialog;

import game.engine.event.Event;
import game.program.FormNavigator;
import game.program.GameConfig;
import game.program.GraphicsUtil;
import game.program.data.Packet;
import game.program.data.PacketFactory;
import game.program.model.Role;
import game.program.model.SpriteFrame;
import game.program.screen.ShotScreen;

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

/**
 * 好友窗口
 */
public class FriendDialog extends game.program.screen.ControlScreen implements CommandListener {
	private TiledLayer background = null;

	//菜单组件
	private game.program.screen.ItemListScreen friendList = null;
	private game.engine.common.Rect friendListRect = null;
	//表格区域
	private game.engine.common.Rect formRect = null;
	private game.engine.common.Rect confirmRect = null;

	private game.program.screen.MenuScreen friendMenu = null;
	private game.program.screen.MenuScreen deleteMenu = null;
	//菜单水平偏移
	private int menuInset;
	private int[] menuSize = null;
	private Image handleImage = null;
	private Image addFriendImage = null;
	/**
	 * Layout numbers for the two soft-key images at the bottom corners: inset from the screen
	 * edges, clip width, and the image shift that picks which slice shows.
	 */
	private int handleGap, handleWidth, handleInset, rowHeight;
    private game.program.screen.TextFieldScreen messageDialog = null;
    //删除确认提示
    private game.program.screen.TextFieldScreen deleteConfirm = null;

	//好友显示内容（字符串）
	private Vector friendNames = null;
	//好友ID
	private Vector friendIds = null;
	//好友显示内容
	private Vector friendLabels = null;
	
	//监听器
	private game.program.screen.ProgramScreen listener = null;
	//好友菜单
	private final String[] menuLabels = new String[] {"查看","留言","删除","返回" };
	private final String[] confirmLabels = new String[] {"确认","取消" };
	/**
	 * Shown while a view or add-friend request waits for its reply; handlePacket removes it in
	 * both success and failure paths.
	 */
	private ShotScreen loadingView = null;
    //表格设计
    private Form form = null;
    private TextField nicknameField = null;
    private TextField messageField = null;
    private StringItem recipientItem = null;
    private Command cancelCommand = null;
    private Command okCommand = null;
    /**
     * The nickname typed in the add form, kept so the add reply can append it to friendNames; the
     * reply's own name string goes to friendLabels instead.
     */
    private String nickname = "";
	//是否处于好友菜单状态（否则为删除确认）
	private boolean confirmMode = true;
	//列表文字缩进
	private int listInset;
	
	/**
	 * 构造器
	 */
	public FriendDialog(Vector friendNames,Vector friendIds,Vector friendLabels) {
		super(80);
        // The Vectors are stored by reference and mutated in place on add and delete, so the
        // caller sees the same changes.
        this.friendNames=friendNames;
        this.friendIds=friendIds;
        this.friendLabels=friendLabels;
	}
	/**
	 * 设置监听器
	 */
	public void setListener(game.program.screen.ProgramScreen listener){
		this.listener = listener;
	}
	/**
	 * 初始化各区域,图片的读取
	 */
	public void init() {
		//读取图片数据
		loadingView = new ShotScreen();
		background = GraphicsUtil.loadTiledLayer("/ui/rhombus.png");
		handleImage = game.engine.ImageCache.getImage("/ui/handle.png");
		addFriendImage = game.engine.ImageCache.getImage("/ui/addFriend.png");
		
		//读取原始数据
		friendListRect=rectFromArray(loadIntArray(0));
		listInset=lookupValue(1);
		menuInset=lookupValue(2);
		menuSize=loadIntArray(3);
		handleInset=lookupValue(4);
		handleGap=lookupValue(5);
		handleWidth=lookupValue(6);
		rowHeight=lookupValue(7);
		formRect = new game.engine.common.Rect(rectFromArray(loadIntArray(8)));
		confirmRect = new game.engine.common.Rect(rectFromArray(loadIntArray(9)));

	    //没有好友时显示提示
		if(friendNames==null||friendNames.size()==0) {
			messageDialog=new game.program.screen.TextFieldScreen(friendListRect,"提示","您没有好友",3);
			messageDialog.setEventCode(290);
			messageDialog.setListener(this);
			canvas.changeScene(messageDialog);
			messageDialog.startEditing(130);
			return;
		}
    	friendList = new game.program.screen.ItemListScreen(friendListRect,"好友",friendNames,this);
    	canvas.changeScene(friendList);
    	friendList.setLabelIndent(listInset);

    	// Rows are rebuilt from copies of ids and labels. Both arrays are sized by friendIds, so
    	// all three Vectors must have equal length.
    	int []tempFriendIds=new int[friendIds.size()];
    	String []tempFriendLabels=new String[friendIds.size()];
    	for(int i=0;i<tempFriendIds.length;i++) {
    		tempFriendIds[i]=((Integer)friendIds.elementAt(i)).intValue();
    		tempFriendLabels[i]=(String)friendLabels.elementAt(i);

    	}
    	friendList.setRowStates(tempFriendIds);
    	//设置显示字符
    	friendList.setItemTexts(tempFriendLabels,rowHeight);
	}

	/**
	 *  游戏背景层的渲染
	 *  @param  g
	 */
  	public void postRender(Graphics g) {
  		//渲染背景
		background.paint(g);
        
		//绘制处理条
  		if(GameConfig.softKeySwap ==1){
  			// Swap 1 puts the handle image on the right and the add-friend image on the left; swap
  			// 0 mirrors them. The handle image is drawn handleGap pixels left of its clip, showing
  			// a different slice.
  			g.setClip(GameConfig.screenWidth -handleInset-handleWidth, GameConfig.screenHeight -handleInset - handleImage.getHeight(), handleWidth, handleImage.getHeight());
  			g.drawImage(handleImage, GameConfig.screenWidth -handleInset-handleWidth-handleGap, GameConfig.screenHeight -handleInset - handleImage.getHeight(),20);
  			g.setClip(handleInset, GameConfig.screenHeight -handleInset - addFriendImage.getHeight(), addFriendImage.getWidth(), addFriendImage.getHeight());
  			g.drawImage(addFriendImage, handleInset, GameConfig.screenHeight -handleInset - addFriendImage.getHeight(),20);
  		}
  		else if(GameConfig.softKeySwap ==0){
  			g.setClip(handleInset,GameConfig.screenHeight -handleInset - handleImage.getHeight(), handleWidth,handleImage.getHeight());
			g.drawImage(handleImage, handleInset-handleGap, GameConfig.screenHeight -handleInset - handleImage.getHeight(),20);
	  		g.setClip(GameConfig.screenWidth -handleInset-handleWidth, GameConfig.screenHeight -handleInset - addFriendImage.getHeight(), addFriendImage.getWidth(), addFriendImage.getHeight());
  			g.drawImage(addFriendImage, GameConfig.screenWidth -handleInset-handleWidth, GameConfig.screenHeight -handleInset - addFriendImage.getHeight(),20);
  		}

	}

  	//处理服务器回复
  	public void handlePacket(Packet p) {
		// Only reply types 20050 (view) and 20052 (add) are handled; a first int of 0 marks
		// success and anything else takes the failure branch.
		switch (p.getType()) {
			case 20050:
				//查看好友的回复
				if(p.getInt(1)==0)  {
					int variant=p.getInt(226);
					int level=p.getInt(246);
					String battleTitle=p.getString(247);
					int roleType=p.getInt(225);
					int roleNo=p.getInt(244);
					int[] resIds=p.getIntArray(252);
					byte[][] imageData=p.getByteArrays(253);
					int[] xOffsets=p.getIntArray(208);
					int[] yOffsets=p.getIntArray(209);
					int wins=p.getInt(234);
					int losses=p.getInt(235);
					SpriteFrame[] frames=new SpriteFrame[5];

    				// Builds up to five frames, leaving a slot null when its resource id is -1 or
    				// its image data is empty.
    				for(int i=0;i<5;i++) {
        					if(resIds[i]==-1||imageData[i].length==0)
        						continue;
        					Image image=Image.createImage(imageData[i],0,imageData[i].length);
        			        frames[i]=new SpriteFrame(image,xOffsets[i],yOffsets[i]);
    			    }
    					Role role=new Role(
    		    	    		  roleType,roleNo,(String)friendNames.elementAt(friendList.getSelectedIndex()) ,0,true,variant,true,frames);
    	    			canvas.changeScene(new MatchResultScreen(role,level,battleTitle,wins,losses,this));
    	    	}
    	    	else {
    	    		messageDialog=new game.program.screen.TextFieldScreen(friendListRect,"提示", "查看失败", 2);
    	    		messageDialog.setListener(this);
    	    		canvas.changeScene(messageDialog);
    	    	}
    			canvas.removeScene(loadingView, true);
			break;
			case 20052:
				//添加好友的回复
				String message;
		    	if(p.getInt(1)==0)  {
		    		message=p.getString(2);
		    		String fn=p.getString(362);
		    		int fid=p.getInt(361);
			    	if(messageDialog!=null)
						canvas.removeScene(messageDialog, true);
			    	// All three Vectors get one element each so indices stay aligned.
			    	friendNames.addElement(nickname);
			    	friendIds.addElement(new Integer(fid));
			        friendLabels.addElement(fn);

			    	//首次新加好友，其初始化对话框
			    	if(friendNames.size()==1) {
			        		
					friendList= new game.program.screen.ItemListScreen(
			            		  friendListRect,"好友",friendNames,this);
			          		  
						canvas.changeScene(friendList);
					friendList.setLabelIndent(listInset);
			        }
			    		
					
					friendList.setItems(friendNames);
			    	int []tempFriendIds=new int[friendIds.size()];
					String []tempFriendLabels=new String[friendIds.size()];
					for(int i=0;i<tempFriendIds.length;i++) {
						tempFriendIds[i]=((Integer)friendIds.elementAt(i)).intValue();
						tempFriendLabels[i]=(String)friendLabels.elementAt(i);
		
					}
		
					friendList.setRowStates(tempFriendIds);
		    		//设置显示字符
					friendList.setItemTexts(tempFriendLabels,rowHeight);
		    	}
		    	else {
		    		message=p.getString(2);
		    	}
		    	// The outcome message is shown on success and failure alike with event code 140,
		    	// the code handleEvent answers by rebuilding the list.
		    	messageDialog=new game.program.screen.TextFieldScreen(friendListRect,"提示", 
		    			message,2);
		    	messageDialog.setEventCode(140);
		    	canvas.removeScene(loadingView, true);
		    	canvas.changeScene(messageDialog);
			break;	
			default:
			break;
		}
    }

	/**
	 * 处理事件激发
	 */
	public void handleEvent(Event evt) {
        //好友列表选中，弹出菜单
		if (evt.getCode()==100) {
			// Places the menu 10 pixels below the top of the selected row and pulls it up so its
			// bottom stays 10 pixels above the screen edge. Row 5 with height 20 and list top 40
			// gives 150; a 100-high menu on a 208-high screen moves to 98.
			int menuY=friendList.getIndex()*friendList.getRowHeight()+10+friendList.getListArea().y;
        	if(menuY+menuSize[1]>GameConfig.screenHeight)
        		menuY=GameConfig.screenHeight-menuSize[1]-10;
     	   	int menuX=friendList.getListArea().x+menuInset;
        	friendMenu=new game.program.screen.MenuScreen(
        			new game.engine.common.Rect(menuX, menuY,menuSize[0],menuSize[1]), menuLabels,this);
        	// The next event 110 then comes from friendMenu; the delete branch sets it false so
        	// the following 110 is read as the yes/no answer.
        	confirmMode=true;
        	canvas.changeScene(friendMenu);
		}
        else if (evt.getCode()==210) {
            //隐藏自己
            canvas.removeScene(this, true);
            //通知上层
            if(listener!=null)
       		listener.handleEvent(new Event(290,0,this));
        }
        else if (evt.getCode()==220) {
        	showAddFriendForm();
        }
		else if (evt.getCode() == 110) {
	    	if(confirmMode)  {
	    		canvas.removeScene(friendMenu, true);
	    		// Selected indices follow menuLabels order: 0 view, 1 message, 2 delete, 3 back.
	    		if(friendMenu.getSelected()==0) {
	    			//查看好友
    	    		getSocket().send(PacketFactory.encodeViewProfile((String)friendNames.elementAt(friendList.getSelectedIndex())));
	    		    canvas.changeScene(loadingView);
	    		}
	    		else if(friendMenu.getSelected()==1) {
	        		//留言
	    			showMessageForm((String)friendNames.elementAt(friendList.getSelectedIndex()));
	    		}
	    		else if(friendMenu.getSelected()==2) {
	    			//删除
	    			deleteConfirm=new game.program.screen.TextFieldScreen(formRect,
	    					"提示","你确认要从好友列表里删除"+
	    					(String)friendNames.elementAt(friendList.getSelectedIndex())+
	    					"么？",1);
	    			// The question text is added as a scene and the yes/no menu becomes the active
	    			// scene over it.
	    			canvas.addScene(deleteConfirm);
	    			deleteMenu=new game.program.screen.MenuScreen(confirmRect,confirmLabels,this);
			    	confirmMode=false;
			    	canvas.changeScene(deleteMenu);
	    		}
	    		else if(friendMenu.getSelected()==3) {
	    			//返回：不做处理
	    		}
			}
	    	else {
	    		// Both scenes are removed before the choice is read; deleteMenu's selection is
	    		// still read afterwards.
	    		canvas.removeScene(deleteMenu, true);
	    		canvas.removeScene(deleteConfirm, true);
	    		//点确定
	    		if(deleteMenu.getSelected()==0) {
	    			// The remove request is sent before the local delete because the name comes
	    			// from friendNames. All three removals use the same selected index, keeping
	    			// the Vectors aligned.
	    			getSocket().send(PacketFactory.encodeFriendRemove((String)friendNames.elementAt(friendList.getSelectedIndex())));
	    			friendNames.removeElementAt(friendList.getSelectedIndex());
        			friendIds.removeElementAt(friendList.getSelectedIndex());
        	    	friendLabels.removeElementAt(friendList.getSelectedIndex());
        	    	//好友列表都没有了
        	    	if(friendNames.size()==0) {
        	    		canvas.removeScene(friendList, true);
           	    		messageDialog=new game.program.screen.TextFieldScreen(
           	    	    		  friendListRect,"提示","您没有好友",3);
        	    		messageDialog.setEventCode(290);
        	    		messageDialog.setListener(this);
        	    		canvas.changeScene(messageDialog);
        	    		messageDialog.startEditing(130);
        	    	}
        	    	//仍有好友
        	    	else {
        	    		// The existing list is reused with the shortened Vectors rather than
        	    		// recreated.
        	    		friendList.setItems(friendNames);
        	        	int []tempFriendIds=new int[friendIds.size()];
        	        	String []tempFriendLabels=new String[friendIds.size()];
        	        	for(int i=0;i<tempFriendIds.length;i++) {
        	        		tempFriendIds[i]=((Integer)friendIds.elementAt(i)).intValue();
        	        		tempFriendLabels[i]=(String)friendLabels.elementAt(i);
        	
        	        	}
        	
        		    	friendList.setRowStates(tempFriendIds);
        	        	//设置显示字符
        		    	friendList.setItemTexts(tempFriendLabels,rowHeight);
            	}
	    		}
			}
		}
		else if (evt.getCode() == 10) {
			// Code 10 and code 290 both close the dialog and send the listener 290.
			canvas.removeScene(this, true);
			//通知上层
	        if(listener!=null)
	   		listener.handleEvent(new Event(290,0,this));
	    }
		else if (evt.getCode() == 290) {
			canvas.removeScene(this, true);
			//通知上层
	        if(listener!=null)
	   		listener.handleEvent(new Event(290,0,this));
	    }
	    else if (evt.getCode() == 130) {
	    	    showAddFriendForm();
        }
	    //重建好友列表
	    else if (evt.getCode() == 140) {
	    		// Rebuilds the list from scratch, replacing any old list scene. With no friends
	    		// left, it shows the no-friends prompt instead.
	    		if(friendNames!=null&&friendNames.size()!=0) {
	    		//先删除原来的
	    		if(friendList!=null)
					canvas.removeScene(friendList, true);
	    		
	           	 friendList= new game.program.screen.ItemListScreen(
		            		  friendListRect,"好友",friendNames,this);
      		  
	    	 	canvas.changeScene(friendList);
				friendList.setLabelIndent(listInset);

		    	int []tempFriendIds=new int[friendIds.size()];
		    	String []tempFriendLabels=new String[friendIds.size()];
		    	for(int i=0;i<tempFriendIds.length;i++) {
		    		tempFriendIds[i]=((Integer)friendIds.elementAt(i)).intValue();
		    		tempFriendLabels[i]=(String)friendLabels.elementAt(i);
		
		    	}
		
		    	friendList.setRowStates(tempFriendIds);
		    	//设置显示字符
		    	friendList.setItemTexts(tempFriendLabels,rowHeight);
	    		}
	    		else {
	    			messageDialog=new game.program.screen.TextFieldScreen(friendListRect,"提示","您没有好友",3);
	    			messageDialog.setEventCode(290);
	    			messageDialog.setListener(this);
	    			canvas.changeScene(messageDialog);
	    			messageDialog.startEditing(130);
	    		}

	    }
	    	
		else if (evt.getCode() == 120) {
  			    		// Removes the delete question scene on event 120.
  			    		canvas.removeScene(deleteConfirm, true);
	    }
	}
	
	/**
	 * Opens the add-friend form with an 8-character nickname field. messageField is cleared so
	 * commandAction treats the OK press as an add request.
	 */
	private void showAddFriendForm() {
		form=new Form("添加好友");
		nicknameField = new TextField("昵称","",8,TextField.ANY);
		messageField = null;
		okCommand = new Command("确定",Command.SCREEN,GameConfig.soundVolume);
		cancelCommand = new Command("取消",Command.SCREEN,GameConfig.languageId);
		form.append(nicknameField);
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);
		FormNavigator.getInstance().show(form,id);
	}

	/**
	 * Opens the message form with a 70-character field. nicknameField is cleared so commandAction
	 * treats the OK press as a message to the selected friend.
	 */
	private void showMessageForm(String info) {
		form=new Form("信件");
		recipientItem = new StringItem("收件人",info);
		messageField = new TextField("内容(70字以内)","",70,TextField.ANY);
		nicknameField = null;
		okCommand = new Command("确定",Command.SCREEN,GameConfig.soundVolume);
		cancelCommand = new Command("取消",Command.SCREEN,GameConfig.languageId);
		form.append(recipientItem);
		form.append(messageField);
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);
		FormNavigator.getInstance().show(form,id);
	}

	/**
	 * On OK, the nickname branch is tried before the message branch. Blank input sends nothing but
	 * still leaves the form. Each field is set to null after sending, so a repeated OK sends
	 * nothing.
	 */
	public void commandAction(Command action,Displayable nextDisplayable ){
		if(action==cancelCommand)
			FormNavigator.getInstance().back(true);
		else if(action==okCommand) {
			if (nicknameField != null && nicknameField.getString() != null && nicknameField.getString().trim().length() != 0) {
				nickname = nicknameField.getString().trim();
		        getSocket().send(PacketFactory.encodeFriendAdd(nickname));
		        canvas.changeScene(loadingView);
	    		nicknameField = null;
			}
			else if (messageField != null && messageField.getString() != null && messageField.getString().trim().length() != 0) {
				String message = messageField.getString().trim();
				// The recipient is taken from the list's selected row at send time, not from the
				// name shown in the form.
				getSocket().send(PacketFactory.encodeMailSend((String)friendNames.elementAt(friendList.getSelectedIndex()),
						message));
				messageField = null;
			}
			FormNavigator.getInstance().back(true);
		}
	}	
}
