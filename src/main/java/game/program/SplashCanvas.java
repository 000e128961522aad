/*
 * Shows the startup splash screens while building the main game canvas in the background and
 * loading device settings into GameConfig. run repaints about once every 40 ms until running turns
 * false, and each paint advances a four-step state machine. States 1 and 2 draw the brand and
 * slogan images; the first paint in state 2 loads the config and creates GameCanvas2. State 3
 * shows the logo until that canvas reports ready. State 4 hands the display to it, clears
 * app.loader and ends the loop.
 */
package game.program;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import game.engine.common.Rect;
import game.program.adapter.ConfigManager;

public class SplashCanvas extends GameCanvas implements Runnable {

	/**
	 * Drawing goes to the GameCanvas off-screen buffer, and super.paint at the end of paint copies
	 * that buffer to the screen.
	 */
	private Graphics	screenGraphics	= getGraphics();
	Display display;
	private Image 		logoImage;
	private int 		logoWidth;
	private int 		logoHeight;
	private		boolean running = true;
	private Image 		brandImage;
	private Image 		sloganImage;	
	private Image 		bboxImage;
	private Image 		tempImage;
	private Image			cachedImage;
	private int				slideOffset;
	private int				scale;
	/**
	 * 1 and 2 show brand and slogan, 3 shows the logo, 4 switches to the game canvas.
	 */
	private int 		  state; // 1 2 3 4
	private StarGun 		app = null;
	private int frameCount=0;
	/**
	 * Height used to centre the brand and slogan pair: 200 on 176-pixel-wide screens, otherwise
	 * the canvas height.
	 */
	private int layoutHeight = 200;
	private ConfigManager settings = null;
	public SplashCanvas(Display d, StarGun a)
	{	
		super(false);
		GameConfig.deviceModel = System.getProperty("microedition.platform");
        // Full-screen mode is turned off only on platforms whose name contains one particular
        // model prefix.
        if(GameConfig.deviceModel != null && GameConfig.deviceModel.indexOf("SonyEricssonP9") >= 0)
            setFullScreenMode(false);
        else
            setFullScreenMode(true);
        display = d;
        app = a;
        GameConfig.screenWidth = getGraphics().getClipWidth();
		GameConfig.screenHeight = getGraphics().getClipHeight();
		try {
			brandImage =Image.createImage("/monternet.png");
			sloganImage=Image.createImage("/slogan.png");
			bboxImage = Image.createImage("/bbox50.png");
			logoImage = Image.createImage("/logo.png");
		}catch (IOException e) {
		}
		this.logoWidth = this.logoImage.getWidth();
		this.logoHeight = this.logoImage.getHeight();
		slideOffset=0;
		scale=1;
		state=1;
	}

	public void run()
	{
		long t;
		// Frame budget in ms: if a repaint takes 15 ms, the thread sleeps the remaining 25 ms.
		int steptime=40;
		while(running) {
		try {
			t = System.currentTimeMillis();
			repaint();
			// serviceRepaints blocks until paint returns, so the measured time includes drawing.
			serviceRepaints();
			t = System.currentTimeMillis() - t;
			if(t< steptime)
				Thread.sleep(steptime - t);
		}catch(Exception e)
		{
		}
		}
	}
	
	/**
	 * Repeats go to keyPressed, which does nothing, so keys have no effect during the splash.
	 */
	public void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}
	public void keyPressed(int keyCode) {
	}

	public void paint(Graphics g){
		if(GameConfig.screenHeight != this.getHeight()){
			GameConfig.screenHeight=this.getHeight();
		}
		if(GameConfig.screenWidth != this.getWidth()){
			GameConfig.screenWidth=this.getWidth();
		}
		
		switch(state){
			case 1:case 2:
				if(GameConfig.screenWidth == 176 )
					layoutHeight =200;
				else
					layoutHeight = this.getHeight();
				if(state == 2){
					// The null check runs this block once, and the order matters: initValues(34)
					// sizes the store for entries 0 to 33 before init reads the file. loadSettings
					// then fills GameConfig before GameCanvas2 is constructed.
					if(app.gameCanvas == null){
						settings = ConfigManager.getInstance();
						settings.initValues(34);
						if (System.getProperty("microedition.platform") != null)
							GameConfig.platform = System
									.getProperty("microedition.platform");
						else
							GameConfig.platform = "null";
						// Gets the raw platform property, which may be null, not the "null" text
						// stored above.
						settings.init("/config.bin", "/setting",
								System.getProperty("microedition.platform"),
								GameConfig.screenHeight, GameConfig.screenWidth);	
						loadSettings();
						app.gameCanvas = new GameCanvas2(app);
					}
				}
				screenGraphics.setColor(0xFFFFFF);
				screenGraphics.setClip(0, 0,getWidth(), getHeight());
				screenGraphics.fillRect(0, 0, GameConfig.screenWidth,GameConfig.screenHeight);
				// Brand and slogan are centred as one block with a 4-pixel gap: with layoutHeight
				// 200, slogan height 20 and brand height 40, the brand goes at y 70 and the slogan
				// at 114.
				screenGraphics.drawImage(sloganImage,(GameConfig.screenWidth - sloganImage.getWidth())/2,(layoutHeight - sloganImage.getHeight()-brandImage.getHeight())/2+brandImage.getHeight()+4, Graphics.TOP | Graphics.LEFT);
				// slideOffset only times this phase and is never drawn. With a 150-pixel slogan it
				// goes 0, 80, 160, and the next frame moves to state 2. Because the offset is
				// already past the width, state 2 lasts one frame, the one that does the loading.
				if(slideOffset<sloganImage.getWidth())
					slideOffset+=80;
			    else
			    	state++;
				screenGraphics.drawImage(brandImage,(GameConfig.screenWidth - brandImage.getWidth())/2,(layoutHeight - sloganImage.getHeight()-brandImage.getHeight())/2, Graphics.TOP | Graphics.LEFT);
				break;
			case 3:
				frameCount++;
				screenGraphics.setColor(0xFFFFFF);
				screenGraphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				screenGraphics.drawImage(bboxImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				screenGraphics.drawImage(logoImage,(GameConfig.screenWidth-logoWidth)>>1,(GameConfig.screenHeight-logoHeight)>>1,Graphics.TOP|Graphics.LEFT);
				// Needs both a ready game canvas and at least 16 logo frames, about 640 ms at 40
				// ms each.
				if(app.gameCanvas.isReady()&&frameCount>15)
					state++;
				break;
			case 4:
				// Switching the display, dropping references and clearing running ends run's loop
				// after this frame.
				display.setCurrent(app.gameCanvas);
				releaseImages();
				logoImage = null;
				app.loader = null;
				running = false;
				break;
		}
		super.paint(g);
	}
	
	void releaseImages() {
		this.logoImage = null;
		this.brandImage = null;
		this.sloganImage = null;
		this.bboxImage = null;
		this.brandImage = null;
		this.tempImage = null;
		this.cachedImage = null;
		// Clearing every image reference first lets the collection requested here reclaim the
		// splash bitmaps before the game starts.
		System.gc();
		Thread.yield();
	}

	public void loadSettings() {
		// Each field is overwritten only when its entry is present, so missing entries keep the
		// GameConfig defaults; entries 5, 19, 21, 22 and 24 are never read.
		if (settings.hasValue(0))
			GameConfig.fullScreen = settings.isTrue(0);
		if (settings.hasValue(1))
			GameConfig.debugMode = settings.isTrue(1);
		if (settings.hasValue(2))
			GameConfig.softKeySwap = settings.getInt(2);
		if (settings.hasValue(3))
			GameConfig.soundVolume = settings.getInt(3);
		if (settings.hasValue(4))
			GameConfig.languageId = settings.getInt(4);
		if (settings.hasValue(6))
			GameConfig.clipMode = settings.getInt(6);
		// A clipMode of 0 always clears clipBounds; a non-zero mode without entry 7 leaves
		// clipBounds as it was.
		if (GameConfig.clipMode == 0)
			GameConfig.clipBounds = null;
		else if (settings.hasValue(7)) {
			GameConfig.clipBounds = new Rect(settings.getInt(7),settings.getInt(8), settings.getInt(9), settings.getInt(10));
		}
		if (settings.hasValue(11))
			GameConfig.paused = settings.isTrue(11);
		if (settings.hasValue(12))
			GameConfig.vibrate = settings.isTrue(12);
		if (settings.hasValue(13))
			GameConfig.fastMode = settings.isTrue(13);
		if (settings.hasValue(14))
			GameConfig.softKeyLeft = settings.getInt(14);
		if (settings.hasValue(15))
			GameConfig.softKeyRight = settings.getInt(15);
		if (settings.hasValue(16))
			GameConfig.keyOk = settings.getInt(16);
		if (settings.hasValue(17))
			GameConfig.animate = settings.isTrue(17);
		if (settings.hasValue(18))
			GameConfig.netEnabled = settings.isTrue(18);
		if (settings.hasValue(20))
			GameConfig.infoVisible = settings.isTrue(20);
		if (settings.hasValue(23))
			GameConfig.closeStoreAfterUse = settings.isTrue(23);	
		if (settings.hasValue(25))
			GameConfig.socketBlocking = settings.isTrue(25);	
		if (settings.hasValue(26))
			GameConfig.scoreBonus = settings.getInt(26);
		if (settings.hasValue(27))
			GameConfig.deviceModel = settings.getValue(27);
		if (settings.hasValue(28))
			GameConfig.bgmEnabled = settings.isTrue(28);
		if (settings.hasValue(29))
			GameConfig.tutorialDone = settings.isTrue(29);
		if (settings.hasValue(30))
			GameConfig.bufferedPaint = settings.isTrue(30);
		if (settings.hasValue(31))
			GameConfig.cacheSlots = settings.getInt(31);
		if (settings.hasValue(32))
			GameConfig.cachedScenes = settings.getInt(32);
		if (settings.hasValue(33))
			GameConfig.chargeRate = settings.getInt(33);
	}
}
