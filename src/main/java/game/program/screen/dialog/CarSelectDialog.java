/*
 * Runs a dialog that shows twelve cars in a 4-by-3 grid and lets the player pick one by keys or
 * touch. init must run first: it reads the layout numbers and images, builds the twelve grid cars
 * numbered 1 to 12 and a preview car, and places the marker from the model's exp value. process
 * and the pointer handlers share pageColumnID and pageRowID, and each selection change moves the
 * marker and rebuilds previewCar with car number column + row*4 + 1. postRender draws everything
 * each frame, and confirm or cancel reports to the listener and removes the dialog scene.
 */
package game.program.screen.dialog;

import game.engine.event.Event;
import game.program.GameConfig;
import game.program.GraphicsUtil;
import game.program.model.Role;
import game.program.model.SpriteFrame;
import game.program.sprite.MarkerSprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 选车窗口
 */
public class CarSelectDialog extends game.program.screen.ControlScreen {
	/**
	 * Grid cars in index order: index i is drawn at column i%4, row i/4 and carries car number
	 * i+1.
	 */
	private Role[] carModels=new Role[12];
	/**
	 * Car drawn by drawAll in postRender for the current selection; replaced by a new Role on
	 * every selection change, never mutated.
	 */
	private Role previewCar;
	
	//选择标记
	private MarkerSprite marker;
	
	/**
	 * Receives event 150 on confirm and 160 on cancel; when null, confirm neither records
	 * chosenIndex nor closes the dialog.
	 */
	private game.program.screen.ProgramScreen listener=null;
	//对话框边框区域数据
	private game.engine.common.Rect borderRect = null;
	private game.engine.common.Rect titleRect = null;
	private Image titleImage = null;
	private Image pageImage = null;

	private int[] titleStrOffset = null;

	
	//12星座名称
	private String[] signStrs = {"白羊座","金牛座","双子座","巨蟹座","狮子座","处女座","天平座","天蝎座","射手座","山羊座","水瓶座","双鱼座"};
	
	//翻页区域数据
	private int pageRectW = 0;
	private int pageRectOffset = 0;
	/**
	 * Pair read from layout data: element 0 is the horizontal gap and element 1 the vertical gap
	 * added to the 35-pixel cell width and 40-pixel row pitch.
	 */
	private int[] pageNumStrNum = null;

	//车型数据
	private int[] carSpec = null;
	
	//翻页按钮的高度
	private  int pageHeight = 0;
	
	//当前选择的队伍号码
	private int chosenIndex = 0;
	/**
	 * Selected column 0..3 and row 0..2; the sign name and car number both come from column +
	 * row*4.
	 */
	private int pageColumnID = 0;
	private int pageRowID = 0;
	private game.engine.common.Rect confirmRect = null;
	private game.engine.common.Rect cancelRect = null;
	
	//队伍选择区域
	private game.engine.common.Rect teamSelectRect = null;
	
	public CarSelectDialog(game.program.screen.ProgramScreen listener) {
		super(120);
		this.listener=listener;
	}

	/**
	 * 初始化各区域,图片的读取
	 */
	public void init() {
	
		//读取原始数据
		titleRect = rectFromArray(loadIntArray(0));
		titleStrOffset = loadIntArray(1);
		// Width of each soft-key button and its inset from the panel border.
		pageRectW = lookupValue(2);
		pageRectOffset = lookupValue(3);
		carSpec = loadIntArray(4);
		borderRect = rectFromArray(loadIntArray(5));
		pageNumStrNum = loadIntArray(6);

		
		//读取图片数据
		titleImage = GraphicsUtil.createTextImage("选择战车", titleStrOffset);
		pageImage = game.engine.ImageCache.getImage("/ui/handle.png");
			
		pageHeight = pageImage.getHeight();
			
		//其他数据------------
		pageColumnID =  (getModel().exp - 1)%4;
		// Start selection from the model's exp, taken as a 1-based car number: exp 7 gives column
		// (7-1)%4 = 2 and row (7-1)/4 = 1.
		pageRowID =(getModel().exp - 1)/4;

		for (int i = 0; i < 12; i++) {
			// Grid cars get an empty two-element spec, while previewCar gets carSpec from the
			// layout data.
			carModels[i] = new Role(i+1, getModel().price, new SpriteFrame[5], new int[2]);
		}
		previewCar=new Role(getModel().exp, getModel().price, new SpriteFrame[5], carSpec);
		
		//初始化选择标记
		marker = new MarkerSprite(titleRect);

		
		//设定选择标记位置
		placeMarker(pageColumnID, pageRowID);
		
		//翻页按钮区域
		int l = borderRect.x + pageRectOffset;
		// Both buttons sit on the panel's bottom edge, inset by pageRectOffset from the bottom and
		// from their side.
		int t = borderRect.y + borderRect.height - pageHeight - pageRectOffset;
		
		// The two buttons swap sides with softKeySwap. At 1 the left-hand rect is confirmRect; at
		// 0 it is cancelRect.
		if(GameConfig.softKeySwap ==1)
			confirmRect = new game.engine.common.Rect(l, t, pageRectW, pageHeight);
		else if(GameConfig.softKeySwap ==0)
			cancelRect = new game.engine.common.Rect(l, t, pageRectW, pageHeight);
		
		int r = borderRect.x + borderRect.width - pageRectW - pageRectOffset;
		if(GameConfig.softKeySwap ==1)
			cancelRect = new game.engine.common.Rect(r, t, pageRectW, pageHeight);
		else if(GameConfig.softKeySwap ==0)
			confirmRect = new game.engine.common.Rect(r, t, pageRectW, pageHeight);
		

		//选择区域
		teamSelectRect = new game.engine.common.Rect(borderRect.x + pageNumStrNum[0] +5-pageNumStrNum[0]/2, borderRect.y + 20 + pageNumStrNum[1]-pageNumStrNum[1]/2, (35+pageNumStrNum[0])*4, (40+pageNumStrNum[1])*3);
		
	}

	/**
	 * 绘制窗口
	 */
	public void postRender(Graphics g) {
		//帧计数
		index++;
		//底界面渲染----------------
		//绘制菜单底
		GraphicsUtil.drawPanel(g, borderRect);
		
		//绘制标题
		g.setColor(255,255,255);
		// Limits the title to the top 50 pixels of the screen; later clips replace this one.
		g.setClip(0, 0, GameConfig.screenWidth,50);
		g.drawImage(titleImage,borderRect.x,borderRect.y - 10,4| 16);
		g.drawString("选择战车", borderRect.x + titleStrOffset[0], borderRect.y + titleStrOffset[1] - 10,4| 16);
		
		//绘制队员(先遍历绘制每个队员，再绘制当前队员)---------------------------
		int x = borderRect.x + pageNumStrNum[0]+5 , y = borderRect.y + 20 + pageNumStrNum[1];
		int teamW = 35, teamH = 30;

		for (int i = 0; i < 12; i++) {
			// Each car is clipped to 35x30. Rows step by 40 + pageNumStrNum[1], the same pitch
			// placeMarker uses, so the marker lines up with the drawn car.
			int l = borderRect.x + pageNumStrNum[0]+5 + i%4*(teamW+pageNumStrNum[0]) ,t = borderRect.y + 40 + i/4*(teamH+10+pageNumStrNum[1]);
			g.setClip(l,t,teamW,teamH);
			carModels[i].setPositionXY(l,t);
			(carModels[i]).drawLayered(g);
		}

		// Drawn after the grid loop without resetting the clip, so it is still clipped to the last
		// car's 35x30 cell.
		previewCar.drawAll(g);
		//绘制翻页---------------------------------
		g.setColor(255,255,255);
		//显示星座名
		g.setClip(0, borderRect.y + borderRect.height-50,GameConfig.screenWidth, 50);
		// Index runs 0..11 because the column stays within 0..3 and the row within 0..2; text is
		// anchored at its horizontal centre and bottom.
		g.drawString(signStrs[pageColumnID + pageRowID*4], GameConfig.screenWidth/2, borderRect.y + borderRect.height-5,1| 32);

		//两个按钮
		if(GameConfig.softKeySwap ==1){
			int gl = borderRect.x + pageRectOffset, gt = borderRect.y + borderRect.height - pageHeight - pageRectOffset;
			g.setClip(gl, gt,  pageRectW, pageHeight);
			// The handle image holds several button faces side by side. Each button clips a
			// pageRectW-wide window and shifts the image so the confirm button always shows the
			// slice at offset 0 and the cancel button the slice starting at 2*pageRectW, whichever
			// side it is on.
			g.drawImage(pageImage,gl, gt, 20);
			int gr =  borderRect.x + borderRect.width - pageRectW - pageRectOffset, gy = borderRect.y + borderRect.height - pageHeight - pageRectOffset;
			g.setClip(gr, gy,pageRectW, pageHeight);
			g.drawImage(pageImage,gr - pageRectW*2, gt, 20);
		}
		else{
			int gl = borderRect.x + pageRectOffset, gt = borderRect.y + borderRect.height - pageHeight - pageRectOffset;
			g.setClip(gl, gt,  pageRectW, pageHeight);
			// Here cancel is on the left, so the left button shows the slice starting at
			// 2*pageRectW and the right, confirm, shows the slice at offset 0.
			g.drawImage(pageImage,gl - pageRectW*2, gt, 20);
			int gr =  borderRect.x + borderRect.width - pageRectW - pageRectOffset, gy = borderRect.y + borderRect.height - pageHeight - pageRectOffset;
			g.setClip(gr, gy,pageRectW, pageHeight);
			g.drawImage(pageImage,gr, gt, 20);
		}
		marker.paint(g);

		
	}
	
	//确定选择标记的位置
	private void placeMarker(int column, int row)
	{
		// Marker x and y come from the same cell pitch the grid uses. Column 2 with gapX 10 gives
		// borderRect.x + 10 + 2*45.
		marker.x = borderRect.x +pageNumStrNum[0] + column*(35+pageNumStrNum[0]);
		marker.y = borderRect.y + 15 + row*(40+pageNumStrNum[1]);
	}


	/**
	 * 返回当前队伍号码(1-12)
	 */
	public int getChosenIndex() {
		// Set only when the player confirms with a listener present; until then it stays 0.
		return chosenIndex;
	}
	/**
	 * 键盘处理
	 */
	public void process(boolean[] j, Graphics g) {
		// 左、右键处理
		if (j[2] || j[3]) {
			// Column wraps: right from 3 goes to 0, left from 0 goes to 3. Rows below wrap the
			// same way over 0..2, and j[1] moves down.
			pageColumnID+=(j[3])?1:-1;
			pageColumnID = (pageColumnID > 3)?0:pageColumnID;
			pageColumnID = (pageColumnID < 0)?3:pageColumnID;
			placeMarker(pageColumnID,pageRowID);
			previewCar = new Role(pageColumnID + pageRowID*4+1, getModel().price, new SpriteFrame[5], carSpec);
			// Requests a redraw after each change so the marker and preview update at once.
			canvas.beginFrame();
		// 上、下键处理
		} else if (j[1] || j[0]) {
			pageRowID+=(j[1])?1:-1;
			pageRowID = (pageRowID > 2)?0:pageRowID;
			pageRowID = (pageRowID < 0)?2:pageRowID;
			placeMarker(pageColumnID,pageRowID);
			previewCar = new Role(pageColumnID + pageRowID*4+1, getModel().price, new SpriteFrame[5], carSpec);
			canvas.beginFrame();
		// 确定，返回（隐藏）
		} else if (j[4] || j[5]) {
			if (listener != null) {
				// The car number is recorded before the listener is notified, so the listener can
				// read it through getChosenIndex while handling event 150.
				chosenIndex = pageColumnID + pageRowID*4+1;
				listener.handleEvent(new Event(150, 120, this));
				canvas.removeScene(this, true);
			}
			canvas.beginFrame();
		} else if (j[6]) {
			// 告诉上一屏幕取消，并隐藏窗口
			if (listener != null) {
				listener.handleEvent(new Event(160, 120, this));
			}
			// Cancel closes the dialog even with no listener, unlike confirm.
			canvas.removeScene(this, true);
			canvas.beginFrame();
		}
		
	}
	
	/**
	 * 释放资源
	 */
	public void reset() {
		// Drops images and cars; postRender dereferences these, so init must run again before the
		// dialog is drawn.
		titleImage = null;
		pageImage = null;
		carModels = null;
		previewCar = null;
		}
	
	/**
	 * 触屏
	 */
	public void onPointerPress(int pointerX, int pointerY) {
	if (teamSelectRect.contains(pointerX, pointerY)) {
	//	选择队伍
	pageColumnID = (pointerX - teamSelectRect.x)/(teamSelectRect.width/4);
	pageRowID = (pointerY - teamSelectRect.y)/(teamSelectRect.height/3);
	placeMarker(pageColumnID,pageRowID);
	previewCar = new Role(pageColumnID + pageRowID*4+1, getModel().price, new SpriteFrame[5], carSpec);
	}}
	public void onPointerRelease(int pointerX, int pointerY) {
	
	
	// The checks run in order: a release outside the panel cancels, then each button, then the
	// grid. It acts only by setting canvas key flags at the indices process reads for confirm (4)
	// and cancel (6).
	if(!borderRect.contains(pointerX, pointerY))
	{
	// 取消
	canvas.keys[6] = true;
	}
	else if (confirmRect.contains(pointerX, pointerY))
	{
	// 确定
	canvas.keys[4] = true;
	}
	else if (cancelRect.contains(pointerX, pointerY)) 
	{
	// 取消
	canvas.keys[6] = true;
	}
	else if (teamSelectRect.contains(pointerX, pointerY)) {
	//	选择队伍
		pageColumnID = (pointerX - teamSelectRect.x)/(teamSelectRect.width/4);
		pageRowID = (pointerY - teamSelectRect.y)/(teamSelectRect.height/3);
		placeMarker(pageColumnID,pageRowID);
		// A release on a cell both selects it and confirms, so one tap picks a car.
		previewCar = new Role(pageColumnID + pageRowID*4+1, getModel().price, new SpriteFrame[5], carSpec);
		// 确定选择
		canvas.keys[4] = true;
	}
	}
	public void onPointerDrag(int pointerX, int pointerY) {
		// Dragging only moves the selection; it never confirms.
		if (teamSelectRect.contains(pointerX, pointerY)) {
		//	选择队伍
			pageColumnID = (pointerX - teamSelectRect.x)/(teamSelectRect.width/4);
			pageRowID = (pointerY - teamSelectRect.y)/(teamSelectRect.height/3);
			placeMarker(pageColumnID,pageRowID);
			previewCar = new Role(pageColumnID + pageRowID*4+1, getModel().price, new SpriteFrame[5], carSpec);
		}		
	}
	

}
