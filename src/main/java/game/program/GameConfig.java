/*
 * Holds the program's shared settings and session values as public static fields that any class
 * reads or writes directly, with no accessors or locking. The defaults below stay in force until
 * code such as SplashCanvas overwrites them: its constructor and paint set screenWidth,
 * screenHeight and deviceModel, and its loadSettings replaces any field whose config entry is
 * present.
 */
package game.program;

import java.util.Vector;

import game.engine.common.Rect;

/**
 * Only static members are declared, so the instance from the empty constructor carries no state of
 * its own.
 */
public class GameConfig {

	public GameConfig() {
	}

	/**
	 * The values from here through chargeRate may be replaced by SplashCanvas.loadSettings from
	 * the config.
	 */
	public static boolean fullScreen = true;
	public static boolean socketBlocking = true;
	public static boolean bufferedPaint = true;
	public static boolean debugMode = false;
	public static int softKeySwap = 1;
	public static int soundVolume = 1;
	public static int languageId = 2;
	public static int softKeyLeft = -6;
	public static int softKeyRight = -7;
	public static int keyOk = -8;
	public static boolean vibrate = true;
	public static boolean paused = false;
	public static boolean closeStoreAfterUse = true;
	public static int clipMode = 0;
	/**
	 * Stays null whenever clipMode is 0; loadSettings builds it from config entries 7 to 10 only
	 * when clipMode is non-zero and entry 7 exists.
	 */
	public static Rect clipBounds = null;
	public static boolean fastMode = false;
	public static boolean animate = true;
	public static boolean infoVisible = true;
	public static boolean netEnabled = false;
	public static int cacheSlots = 2;
	public static int cachedScenes = 6;
	public static int chargeRate =2;				
	/**
	 * Along with tutorialDone, scoreBonus and deviceModel, this field lies past chargeRate but is
	 * still overwritten by SplashCanvas.loadSettings (entries 28, 29, 26 and 27).
	 */
	public static boolean bgmEnabled = true;
	public static boolean tutorialDone = false;
	public static int scoreBonus = 0;
	/**
	 * SplashCanvas first sets this from the microedition.platform property, which can be null, and
	 * loadSettings may then replace it with config entry 27.
	 */
	public static String deviceModel = "Unknown";
	/**
	 * Set during the splash to the platform property, or to the four-letter text "null" when that
	 * property is absent.
	 */
	public static String platform = null;
	public static String clientVersion = null;
	public static String serverUrl = null;
	public static String gameTitle = null;
	public static String saveKey = null;
	public static String serverAddress = "socket://203.0.113.10:8821";
	public static String locale = null;
	public static int frameLimit = 15;		
	public static boolean wrapScreen = true;
	public static String message = "";
	public static String nickname = "";
	/**
	 * Multi-line help text telling the player which keys move the arrow, scroll the screen,
	 * confirm, fire and cancel.
	 */
	public static String controlsText = "方向键：移动箭头、移动战车\n数字键：2、4、6、8移动屏幕\nOK键： 确定选项、开炮\n左软键：确定选项\n右软键：取消选择、退出";
	public static int pendingAction = 0;
	public static boolean newMail = false;
	/**
	 * Both sizes are replaced at startup with the real canvas size and are re-checked by
	 * SplashCanvas.paint on each frame.
	 */
	public static int screenWidth = 176;
	public static int screenHeight = 204;
	public static String account = "";
	public static String password = "";
	public static String roleDone = "";
	public static String suffix = "";		
	public static boolean pauseRequested = false;
	public static boolean demoMode = false;
	public static boolean ready = false;
	public static int turnSeconds = 30;
	public static int idleSeconds;
	public static String userName;
	public static int backgroundQuality;
	public static int equipmentQuality;
	public static String skinName;
	public static String serverHost;
	public static String token;
	public static int coins;		
	public static String sessionId;
	/**
	 * One Vector object shared by every class that uses it.
	 */
	public static Vector pendingEvents = new Vector();	
}
