package game.program;

import game.engine.EngineCanvas;
import game.engine.GameState;
import game.module.rms.RmsStore;
import game.program.data.DataManager;
import game.program.data.DataPacket;
import game.program.model.GameModel;
import game.program.processor.DataProcessor;
import game.program.screen.ActionScreen;
import game.program.screen.MessageScreen;
import game.program.screen.dialog.MenuDialog;
import game.socket.GameSocket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏主类，继承自EngineCanvas，负责游戏的核心逻辑和用户交互。
 */
public final class GameMain extends EngineCanvas implements CommandListener {
	
	// Socket客户端连接
	private static GameSocket socketClient = null;
	// 数据存储管理器
	private static RmsStore rmsStore = null;
	// 数据处理器
	private static DataProcessor dataProcessor = null;
	// 数据管理器
	private static DataManager dataManager = null;
	// 游戏启动状态标志
	private static boolean started = false;
	// 游戏模型
	private static GameModel model = new GameModel();
	// 选择命令
	public static Command selectCommand = new Command("选择", 1,
			GameConfig.soundVolume);

	/**
	 * 构造函数
	 * @param midlet MIDlet实例
	 */
	public GameMain(MIDlet midlet) {
		// 调用父类构造函数
		super(GameConfig.fullScreen, false, midlet);
		
		// 如果不使用软键盘，添加选择命令
		if (GameConfig.fullScreen == false) {
			// Without soft keys, select is exposed as an LCDUI Command. fullScreen is read here,
			// after GameView.loadSettings has applied config index 0.
			addCommand(selectCommand);
			setCommandListener(this);
		}
		
		// 设置帧率限制
		setFrameLimit(GameConfig.frameLimit);
	}

	/**
	 * 游戏启动方法
	 */
	public final void start() {
		// 创建Socket客户端
		socketClient = new GameSocket("socket://203.0.113.1:8821", this);
		// socketBlocking can come from config index 25.
		socketClient.setThreaded(GameConfig.socketBlocking);
		
		// 初始化数据管理器
		dataManager = new DataManager(this);
		
		// 初始化游戏数据
		initData();
		
		// 标记游戏已启动
		started = true;
	}

	/**
	 * 创建主菜单
	 * @return 主菜单对象
	 */
	public final GameState createMainMenu() {
		return new MenuDialog();
	}

	/**
	 * 关闭Socket连接
	 */
	public final void closeSocket() {
		// Relies on start() having created socketClient; it is null before then.
		socketClient.reset();
	}

	/**
	 * 当游戏暂停时调用
	 */
	public final void onPause() {
		super.onPause();
		// getSocketClient() returns null until start() runs.
		getSocketClient().pauseHeartbeat();
	}

	/**
	 * 当游戏恢复时调用
	 */
	public final void onResume() {
		super.onResume();
		getSocketClient().resumeHeartbeat();
	}

	/**
	 * 处理命令动作
	 * @param cmd 命令
	 * @param source 源显示对象
	 */
	public final void commandAction(Command cmd, Displayable source) {
		try {
			// 根据命令类型设置按键状态
			if (cmd == selectCommand) {
				// The select command maps to keyStates[5] and any other command maps to
				// keyStates[6]. Either way the current ActionScreen then receives key code -9.
				super.keyStates[5] = true;
			} else {
				super.keyStates[6] = true;
			}
			
			// 如果当前状态是ActionScreen，处理按键
			if (currentState != null && currentState instanceof ActionScreen) {
				((ActionScreen) currentState).handleKeyPressed(-9);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取Socket客户端
	 * @return Socket客户端实例
	 */
	public static GameSocket getSocketClient() {
		return socketClient;
	}

	/**
	 * 获取游戏模型
	 * @return 游戏模型
	 */
	public static GameModel getModel() {
		return model;
	}

	/**
	 * 处理按键按下事件
	 * @param keyCode 按键代码
	 */
	protected final void keyPressed(int keyCode) {
		// The engine handles the press before the screen does. pointerReleased uses the reverse
		// order.
		try {
			// 调用父类方法
			super.keyPressed(keyCode);
			
			// 如果当前状态是ActionScreen，处理按键
			if (currentState != null && currentState instanceof ActionScreen) {
				((ActionScreen) currentState).handleKeyPressed(keyCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理按键释放事件
	 * @param keyCode 按键代码
	 */
	protected final void keyReleased(int keyCode) {
		try {
			// Stays false unless the current state is an ActionScreen. handleKeyReleased therefore
			// only sees releases of keys recorded as pressed.
			boolean isPressed = false;
			
			// 检查按键状态
			if (currentState != null && currentState instanceof ActionScreen) {
				int gameAction = getGameAction(keyCode);
				
				// 判断是否需要处理该按键
				if (useKeyCodes || -gameAction < 11) {
					// Game actions -1..-6 map to keyStates 5..10, so -3 reads index 7. UP, DOWN,
					// LEFT, RIGHT and FIRE map to 0, 1, 2, 3 and 4. Any other value leaves
					// isPressed false.
					switch (gameAction) {
					case -1:
						isPressed = super.keyStates[5];
						break;
					case -2:
						isPressed = super.keyStates[6];
						break;
					case -3:
						isPressed = super.keyStates[7];
						break;
					case -4:
						isPressed = super.keyStates[8];
						break;
					case -5:
						isPressed = super.keyStates[9];
						break;
					case -6:
						isPressed = super.keyStates[10];
						break;
					case 1: // UP
						isPressed = super.keyStates[0];
						break;
					case 2: // LEFT
						isPressed = super.keyStates[2];
						break;
					case 5: // RIGHT
						isPressed = super.keyStates[3];
						break;
					case 6: // DOWN
						isPressed = super.keyStates[1];
						break;
					case 8: // FIRE
						isPressed = super.keyStates[4];
						break;
					}
				} else {
					// Reached only when useKeyCodes is false and gameAction is -11 or lower. The
					// index is -gameAction, so -12 reads keyStates[12].
					isPressed = super.keyStates[-gameAction];
				}
			}

			// 如果按键被按下，通知ActionScreen
			if (isPressed) {
				((ActionScreen) currentState).handleKeyReleased(keyCode);
			}

			// 调用父类方法
			super.keyReleased(keyCode);
		} catch (Exception e) {
			// An exception thrown earlier in the try also skips super.keyReleased.
			e.printStackTrace();
		}
	}

	/**
	 * 处理指针按下事件
	 * @param x 指针X坐标
	 * @param y 指针Y坐标
	 */
	protected final void pointerPressed(int x, int y) {
		try {
			// 调用父类方法
			super.pointerPressed(x, y);
			
			// 如果当前状态是ActionScreen，处理指针按下
			if (currentState != null && currentState instanceof ActionScreen) {
				((ActionScreen) currentState).handlePointerPressed(x, y);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理指针释放事件
	 * @param x 指针X坐标
	 * @param y 指针Y坐标
	 */
	protected final void pointerReleased(int x, int y) {
		// The screen sees the release before the engine does.
		try {
			// 如果当前状态是ActionScreen，处理指针释放
			if (currentState != null && currentState instanceof ActionScreen) {
				((ActionScreen) currentState).handlePointerReleased(x, y);
			}
			
			// 调用父类方法
			super.pointerReleased(x, y);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理指针拖动事件
	 * @param x 指针X坐标
	 * @param y 指针Y坐标
	 */
	protected final void pointerDragged(int x, int y) {
		try {
			// 调用父类方法
			super.pointerDragged(x, y);
			
			// 如果当前状态是ActionScreen，处理指针拖动
			if (currentState != null && currentState instanceof ActionScreen) {
				((ActionScreen) currentState).handlePointerDragged(x, y);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检查游戏是否已启动
	 * @return 是否已启动
	 */
	public static boolean isStarted() {
		// Set only at the end of start(), after the socket, DataManager and RMS store exist.
		// GameView waits for it before switching screens.
		return started;
	}

	/**
	 * 初始化游戏数据
	 */
	private static void initData() {
		// 初始化RMS存储
		rmsStore = new RmsStore("GUN_RMS");
		
		// 打开存储
		rmsStore.open("GUN_RMS");
		
		// 初始化数据处理器
		dataProcessor = new DataProcessor(rmsStore);
	}

	/**
	 * 获取RMS存储管理器
	 * @return RMS存储管理器
	 */
	public static RmsStore getRmsStore() {
		// Null until start() has run initData().
		return rmsStore;
	}

	/**
	 * 获取数据处理器
	 * @return 数据处理器
	 */
	public static DataProcessor getDataProcessor() {
		return dataProcessor;
	}

	/**
	 * 处理返回事件
	 * @return 是否处理成功
	 */
	protected final boolean handleBack() {
		// Input is reset only when the engine consumed the back event.
		if (super.handleBack()) {
			resetInput();
			return true;
		}
		return false;
	}

	/**
	 * 接收数据方法，当客户端收到数据时调用
	 * @param data 接收到的数据
	 */
	public final void onDataReceived(byte[] data) {
		// The packet is released only if dispatch returns without throwing.
		try {
			// 创建数据包对象
			DataPacket packet = new DataPacket(data);
			
			// 分发数据
			dataManager.dispatch(packet);
			
			// 释放数据包
			packet.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 收发数据异常时调用
	 * @param ex 异常
	 * @param client Socket客户端
	 */
	public final void onSocketError(Exception ex, GameSocket client) {
		// 重置Socket连接
		client.reset();
		
		// 显示异常信息
		showScreen(new MessageScreen(ex.getMessage()));
	}

	/**
	 * 数据传输超时时调用
	 * @param client Socket客户端
	 */
	public final void onSocketTimeout(GameSocket client) {
		// 重置Socket连接
		client.reset();
		
		// 显示超时信息
		showScreen(new MessageScreen("SOCKET_TIMEOUT"));
	}

}
