/*
 * Runs the startup splash and builds the game canvas. The constructor picks full-screen mode,
 * records the screen size and loads four images. run() repaints about every 40 ms until running is
 * false. paint() moves through numbered stages: stages 1 and 2 draw two stacked images on white,
 * and stage 2 also loads configuration into GameConfig and creates GameMain. Stage 3 shows the
 * centred logo until GameMain reports it has started, and stage 4 switches the display to the game
 * screen and ends the loop.
 */
package game.program;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import game.engine.common.RectRegion;
import game.program.adapter.ConfigManager;

/**
 * 游戏启动视图类，负责显示游戏启动画面和过渡动画。
 * 继承自GameCanvas，实现Runnable接口以便在独立线程中运行。
 */
public final class GameView extends GameCanvas implements Runnable {

	// 图形接口
	private Graphics graphics = getGraphics();

	// 显示屏
	Display display;

	// MIDlet实例
	private StarGun midlet;

	// 图像资源
	private Image logoImage;
	private Image monternetImage;
	private Image sloganImage;
	private Image boxImage;

	// 图像尺寸
	private int logoWidth;
	private int logoHeight;

	// 动画控制变量
	private int slideX; // 标语阶段的推进计数
	/**
	 * Stage 1 and 2 draw the image pair, 3 draws the logo, and 4 hands over; paint() only ever
	 * increments it.
	 */
	private int stage; // 当前阶段
	private int frameCount; // 帧计数

	// 标志与标语的布局高度
	private int screenHeight;

	// 线程控制
	private boolean running;

	/**
	 * 构造函数
	 * 
	 * @param display 显示屏幕
	 * @param midlet  MIDlet实例
	 */
	public GameView(Display display, StarGun midlet) {
		// 调用父类构造函数，不屏蔽按键事件
		super(false);

		// 获取平台信息
		GameConfig.platform = System.getProperty("microedition.platform");

		// 设置全屏模式（SonyEricssonP9上不使用全屏）
		if (GameConfig.platform != null
				&& GameConfig.platform.indexOf("SonyEricssonP9") >= 0) {
			// Full-screen mode stays off only when the platform property contains the checked
			// string; a null property falls through to full screen.
			this.setFullScreenMode(false);
		} else {
			this.setFullScreenMode(true);
		}

		// 初始化成员变量
		this.frameCount = 0;
		// Layout height for the image pair; paint() resets it to 200 on 176-pixel-wide screens and
		// to the canvas height otherwise.
		this.screenHeight = 200;
		this.running = true;
		this.display = display;
		this.midlet = midlet;

		// 获取屏幕尺寸
		GameConfig.screenWidth = this.getGraphics().getClipWidth();
		GameConfig.screenHeight = this.getGraphics().getClipHeight();

		// 加载图像资源
		try {
			this.monternetImage = Image.createImage("/monternet.png");
			this.sloganImage = Image.createImage("/slogan.png");
			this.boxImage = Image.createImage("/bbox50.png");
			this.logoImage = Image.createImage("/logo.png");
		} catch (IOException e) {
		}

		// 获取图像尺寸
		this.logoWidth = this.logoImage.getWidth();
		this.logoHeight = this.logoImage.getHeight();

		// 初始化动画控制变量
		this.slideX = 0;
		this.stage = 1;
	}

	/**
	 * 播放动画线程
	 */
	public final void run() {
		// Exceptions inside the loop are swallowed, so a failed frame or interrupted sleep just
		// starts the next frame.
		while (running) {
			try {
				long startTime = System.currentTimeMillis();

				// 重绘屏幕
				this.repaint();
				this.serviceRepaints();

				// 帧率控制
				long elapsedTime = System.currentTimeMillis() - startTime;
				// Pads each frame to 40 ms, e.g. a 15 ms repaint is followed by a 25 ms sleep,
				// while a repaint over 40 ms gets no sleep.
				final int FRAME_TIME = 40; // 帧时间(ms)

				if (elapsedTime < FRAME_TIME) {
					Thread.sleep(FRAME_TIME - elapsedTime);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 处理按键事件
	 * 
	 * @param keyCode 按键代码
	 */
	public final void keyPressed(int keyCode) {
		// 忽略按键
	}

	/**
	 * 处理按键重复事件
	 * 
	 * @param keyCode 按键代码
	 */
	public final void keyRepeated(int keyCode) {
		// 按键重复事件转发给按下事件处理
		keyPressed(keyCode);
	}

	/**
	 * 绘制启动动画，包括标志、标语和logo显示
	 */
	public final void paint(Graphics g) {
		// 更新屏幕尺寸（处理屏幕尺寸可能发生变化的情况）
		if (GameConfig.screenHeight != this.getHeight()) {
			// Keeps GameConfig in step with the canvas in case its size changed after
			// construction.
			GameConfig.screenHeight = this.getHeight();
		}

		if (GameConfig.screenWidth != this.getWidth()) {
			GameConfig.screenWidth = this.getWidth();
		}

		// 根据当前阶段执行不同的绘制逻辑
		switch (this.stage) {
		case 1: // 标志与标语显示阶段
		case 2: // 游戏初始化阶段
			// 调整布局高度
			if (GameConfig.screenWidth == 176) {
				this.screenHeight = 200;
			} else {
				this.screenHeight = this.getHeight();
			}

			// 在阶段2初始化游戏主屏幕
			if (this.stage == 2 && StarGun.gameScreen == null) {
				// 初始化配置适配器
				this.adapter = ConfigManager.getInstance();
				// loadSettings reads indices up to 33.
				ConfigManager.allocateValues(34);

				// 获取平台信息
				if (System.getProperty("microedition.platform") != null) {
					// The raw property is kept for display, with the literal "null" standing in
					// when the platform reports none.
					GameConfig.platformName = System
							.getProperty("microedition.platform");
				} else {
					GameConfig.platformName = "null";
				}

				// 初始化配置参数
				this.adapter.init("/config.bin", "/setting",
						System.getProperty("microedition.platform"),
						GameConfig.screenHeight, GameConfig.screenWidth);

				// 加载游戏设置
				this.loadSettings();

				// 创建游戏主屏幕
				StarGun.gameScreen = new GameMain(this.midlet);
			}

			// 设置白色背景
			this.graphics.setColor(16777215);
			this.graphics.setClip(0, 0, this.getWidth(), this.getHeight());
			// Fills the screen with white (16777215 is 0xFFFFFF); anchor 20 in the drawImage calls
			// is TOP|LEFT.
			this.graphics.fillRect(0, 0, GameConfig.screenWidth,
					GameConfig.screenHeight);

			// 绘制标语
			this.graphics.drawImage(this.sloganImage, (GameConfig.screenWidth
					- this.sloganImage.getWidth())
					/ 2,
					(this.screenHeight - this.sloganImage.getHeight() - this.monternetImage
							.getHeight()) / 2
							+ this.monternetImage.getHeight() + 4, 20);

			// 推进计数，结束后进入下一阶段
			if (this.slideX < this.sloganImage.getWidth()) {
				// slideX is never reset, so stage 2 lasts one frame: with a 150-pixel slogan it
				// goes 0, 80, 160, stage 1 becomes 2 on the third frame, and on the next frame the
				// game screen is built and 160 ≥ 150 moves straight to stage 3.
				this.slideX += 80;
			} else {
				this.stage += 1;
			}

			// 绘制标志图像
			this.graphics.drawImage(this.monternetImage, (GameConfig.screenWidth
					- this.monternetImage.getWidth())
					/ 2,
					(this.screenHeight - this.sloganImage.getHeight() - this.monternetImage
							.getHeight()) / 2, 20);
			break;

		// Waits at least 16 frames and for GameMain.isStarted(), so a slow start keeps the logo on
		// screen.
		case 3: // 显示Logo动画阶段
			// 增加帧计数
			this.frameCount++;

			// 设置白色背景
			this.graphics.setColor(16777215);
			this.graphics.fillRect(0, 0, GameConfig.screenWidth,
					GameConfig.screenHeight);

			// 绘制背景图
			this.graphics.drawImage(this.boxImage, 0, 0, 20);

			// 绘制Logo图像
			this.graphics.drawImage(this.logoImage,
					GameConfig.screenWidth - this.logoWidth >> 1,
					GameConfig.screenHeight - this.logoHeight >> 1, 20);

			// 如果游戏已启动且时间足够，进入下一阶段
			if (GameMain.isStarted() && this.frameCount > 15) {
				this.stage += 1;
			}
			break;

		case 4: // 切换到游戏主画面阶段
			// 切换到游戏主屏幕并清理资源
			this.display.setCurrent(StarGun.gameScreen);
			// The game screen is made current before the images are dropped; clearing running
			// stops run() after this frame.
			this.releaseImages();
			this.logoImage = null;
			this.midlet.gameCanvas = null;
			this.running = false; // 停止线程
			break;
		}

		// Passes the original Graphics to GameCanvas so the off-screen buffer drawn through
		// graphics is flushed.
		super.paint(g);
	}

	/**
	 * 释放图像资源
	 */
	private void releaseImages() {
		// 释放图像资源
		this.logoImage = null;
		this.monternetImage = null;
		this.sloganImage = null;
		this.boxImage = null;
		this.monternetImage = null;

		// 请求垃圾回收
		System.gc();
		// Yields after asking for collection so the freed images can be reclaimed before the game
		// screen starts.
		Thread.yield();
	}

	// 配置管理器引用
	private ConfigManager adapter = null;

	/**
	 * 加载游戏配置设置
	 */
	private void loadSettings() {
		// 基本游戏设置
		if (ConfigManager.hasValue(0))
			GameConfig.fullScreen = ConfigManager.getBoolean(0);
		// Each key is applied only when present, so a missing key leaves the GameConfig default in
		// place.
		if (ConfigManager.hasValue(1))
			GameConfig.debugMode = ConfigManager.getBoolean(1);
		if (ConfigManager.hasValue(2))
			GameConfig.softKeySwap = ConfigManager.getInt(2);
		if (ConfigManager.hasValue(3))
			GameConfig.soundVolume = ConfigManager.getInt(3);
		if (ConfigManager.hasValue(4))
			GameConfig.playerLives = ConfigManager.getInt(4);

		// 广告设置
		if (ConfigManager.hasValue(6))
			GameConfig.adType = ConfigManager.getInt(6);

		// An ad type of 0 clears the region; otherwise the region is rebuilt from keys 7–10 only
		// when key 7 exists, keeping any earlier region if it does not.
		if (GameConfig.adType == 0) {
			GameConfig.adRegion = null;
		} else if (ConfigManager.hasValue(7)) {
			int x = ConfigManager.getInt(7);
			int y = ConfigManager.getInt(8);
			int width = ConfigManager.getInt(9);
			int height = ConfigManager.getInt(10);
			GameConfig.adRegion = new RectRegion(x, y, width, height);
		}

		// 音效和显示设置
		if (ConfigManager.hasValue(11))
			GameConfig.vibrationOn = ConfigManager.getBoolean(11);
		if (ConfigManager.hasValue(12))
			GameConfig.musicOn = ConfigManager.getBoolean(12);
		if (ConfigManager.hasValue(13))
			GameConfig.promptOn = ConfigManager.getBoolean(13);

		// 软键和按键设置
		if (ConfigManager.hasValue(14))
			GameConfig.leftSoftKey = ConfigManager.getInt(14);
		if (ConfigManager.hasValue(15))
			GameConfig.rightSoftKey = ConfigManager.getInt(15);
		if (ConfigManager.hasValue(16))
			GameConfig.fireKey = ConfigManager.getInt(16);
		if (ConfigManager.hasValue(17))
			ConfigManager.getBoolean(17);

		// 其他游戏设置
		if (ConfigManager.hasValue(18))
			GameConfig.loggingOn = ConfigManager.getBoolean(18);
		if (ConfigManager.hasValue(20))
			ConfigManager.getBoolean(20);
		if (ConfigManager.hasValue(23))
			GameConfig.showHud = ConfigManager.getBoolean(23);
		if (ConfigManager.hasValue(25))
			GameConfig.socketBlocking = ConfigManager.getBoolean(25);
		if (ConfigManager.hasValue(26))
			ConfigManager.getInt(26);
		// A value here replaces the platform string read from the system property in the
		// constructor.
		if (ConfigManager.hasValue(27))
			GameConfig.platform = ConfigManager.getValue(27);
		if (ConfigManager.hasValue(28))
			GameConfig.allowRetry = ConfigManager.getBoolean(28);
		if (ConfigManager.hasValue(29))
			GameConfig.isTrial = ConfigManager.getBoolean(29);
		if (ConfigManager.hasValue(30))
			GameConfig.soundOn = ConfigManager.getBoolean(30);
		if (ConfigManager.hasValue(31))
			GameConfig.maxPlayers = ConfigManager.getInt(31);
		if (ConfigManager.hasValue(32))
			GameConfig.maxLevel = ConfigManager.getInt(32);
		if (ConfigManager.hasValue(33))
			GameConfig.chargeRate = ConfigManager.getInt(33);
	}
}
