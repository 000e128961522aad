/*
 * Main game canvas built on GameView. loadResources creates the socket client, the packet handler,
 * the record store and the scene cache, and only then sets ready, which StarGun.startApp checks
 * before showing this canvas. Key, pointer and soft-command events reach GameView and are then
 * forwarded to the current scene when it is a ProgramScreen. Socket callbacks either pass packets
 * to DataHandler or, on error or timeout, disconnect and request an ErrorScreen. The services live
 * in static fields, so every instance shares them.
 */
package game.program;

import game.engine.GameView;
import game.engine.Scene;
import game.module.rms.RmsStore;
import game.program.data.DataHandler;
import game.program.data.Packet;
import game.program.model.BattleInfo;
import game.program.processor.SceneCache;
import game.program.screen.ErrorScreen;
import game.program.screen.ProgramScreen;
import game.program.screen.dialog.MenuScreen;
import game.socket.SocketClient;
import game.socket.SocketListener;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏初始化
 */
public class GameCanvas2 extends GameView implements CommandListener, SocketListener
{
	private static SocketClient socket 			= null;
	private static RmsStore		rmsStore 		= null;
	private static SceneCache 	processor 		= null;
	private static DataHandler	dataHandler 	= null;
	/**
	 * Stays false until loadResources has finished; until then startApp shows the loader.
	 */
	private static boolean 		ready 			= false;
	private static BattleInfo	model 			= new BattleInfo();
	public static Command 		selectCommand 	= new Command("选择", Command.SCREEN, GameConfig.soundVolume);
	
	public GameCanvas2(MIDlet midlet)
	{
		// fullScreen is passed to GameView and also decides the Select command: it is added only
		// when fullScreen is false.
		super(GameConfig.fullScreen, false, midlet);

		/**
		 * 创建系统默认命令 选择 按钮
		 */
		if(!GameConfig.fullScreen)
		{
			addCommand(selectCommand);
			setCommandListener(this);
		}
		
		setFps(GameConfig.frameLimit);
	}

	public void loadResources()
	{
		socket = new SocketClient(GameConfig.serverAddress, this);
		socket.setBlocking(GameConfig.socketBlocking);
		dataHandler = new DataHandler(this);
		initStorage();
		// Set last, so isReady is true only once every service exists.
		ready = true;
	}

	public Scene createFirstScene()
	{
		return new MenuScreen();
	}

	public void onUpdate() {}

	public void releaseResources()
	{
		// Requires that loadResources has already run, because socket is null before it.
		socket.disconnect();
	}

	public void pause()
	{
		super.pause();
		// The socket timer is suspended together with the canvas and restarted in resume.
		getSocket().suspendTimer();
	}


	public void resume()
	{
		super.resume();
		getSocket().resumeTimer();
	}


	public void commandAction(Command command, Displayable displayable)
	{
		try
		{
			if(command == selectCommand)
			{
				// Select marks keys[5] and any other command marks keys[6]. keyReleased maps game
				// actions -1 and -2 to these same slots.
				keys[5] = true;
			}
			else
			{
				keys[6] = true;
			}
			
			if (currentScene != null && currentScene instanceof ProgramScreen)
				((ProgramScreen) currentScene).onKey(-9);
		}
		catch (Exception e) {e.printStackTrace();}
	}

	public SocketClient getSocket()
	{
		return socket;
	}

	
	public BattleInfo getModel()
	{
		return model;
	}


	protected void keyPressed(int keyCode)
	{
		try
		{
			// GameView updates its key state before the scene sees the press.
			super.keyPressed(keyCode);
			
			if (currentScene != null && currentScene instanceof ProgramScreen)
				((ProgramScreen) currentScene).onKey(keyCode);
		}
		catch (Exception e) {e.printStackTrace();}
	}

	
	protected void keyReleased(int keyCode)
	{
		try
		{
			int action = 0;

			if(currentScene != null && currentScene instanceof ProgramScreen)
			{
				int gameAction = getGameAction(keyCode);

				// Here the switch maps the action to a slot: LEFT uses keys[2] and -3 uses
				// keys[7]. Any other action indexes the array directly, so -12 reads keys[12].
				if(useGameActions || -gameAction < 11) {
					switch (gameAction) {
					case LEFT:
						if(getKeys()[2])action = 1;
						break;
					case RIGHT:
						if(getKeys()[3])action = 1;
						break;
					case UP:
						if(getKeys()[0])action = 1;
						break;
					case DOWN:
						if(getKeys()[1])action = 1;
						break;
					case FIRE:
						if(getKeys()[4])action = 1;
						break;
					case -1:
						if(getKeys()[5])action = 1;
						break;
					case -2:
						if(getKeys()[6])action = 1;
						break;
					case -3:
						if (getKeys()[7])action = 1;
						break;
					case -4:
						if (getKeys()[8])action = 1;
						break;
					case -5:
						if (getKeys()[9])action = 1;
						break;
					case -6:
						if (getKeys()[10])action = 1;
						break;
					default:
						action = 0;
					}
				}
				else if(getKeys()[-gameAction]) action = 1;
			}

			// action stays 0 unless currentScene is a ProgramScreen whose key slot is marked, so
			// the cast is reached only in that case.
			if(action != 0)((ProgramScreen)currentScene).onKeyRelease(keyCode);

			// The keys array is read before super.keyReleased runs, so a release is forwarded only
			// while its key is still marked pressed.
			super.keyReleased(keyCode);
		}
		catch (Exception e) {e.printStackTrace();}
	}

	
	protected void pointerPressed(int x, int y)
	{
		try
		{
			super.pointerPressed(x, y);

			if (currentScene != null && currentScene instanceof ProgramScreen)
				((ProgramScreen)currentScene).onPointerPress(x, y);
		}
		catch (Exception e) {e.printStackTrace();}
	}
	

	protected void pointerReleased(int x, int y)
	{
		try
		{
			// On release the scene is called before super, which is the reverse of the press and
			// drag order.
			if (currentScene != null && currentScene instanceof ProgramScreen)
				((ProgramScreen)currentScene).onPointerRelease(x, y);

			super.pointerReleased(x, y);
		}
		catch (Exception e) {e.printStackTrace();}
	}
	

	protected void pointerDragged(int x, int y)
	{
		try
		{
			super.pointerDragged(x, y);

			if (currentScene != null && currentScene instanceof ProgramScreen)
				((ProgramScreen)currentScene).onPointerDrag(x, y);
		}
		catch (Exception e) {e.printStackTrace();}
	}


	public boolean isReady()
	{
		return ready;
	}

	
	public void initStorage()
	{
		rmsStore 	= new RmsStore("GUN_RMS");
		// The store is opened explicitly here; with closeStoreAfterUse off, RmsStore never opens itself.
		rmsStore.openStore("GUN_RMS");
		// The scene cache receives the store that has just been opened.
		processor 	= new SceneCache(rmsStore);
	}

	public RmsStore getRmsStore()
	{
		return rmsStore;
	}

	
	public SceneCache getProcessor()
	{
		return processor;
	}


	protected boolean applyPendingScene()
	{
		// After GameView applies a pending scene, a new frame is begun; the method returns false
		// when there was nothing to apply.
		if(super.applyPendingScene())
		{
			beginFrame();
			return true;
		}

		return false;
	}


	public void onMessage(byte[] data)
	{
		try
		{
			// Each message is wrapped in a Packet, handled and closed. If that throws, the message
			// is dropped and the socket is left as it is.
			Packet packet 	= new Packet(data);
			dataHandler.handle(packet);
			packet.close();
			packet 			= null;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	public void onError(Exception e, SocketClient socket)
	{
		socket.disconnect();
		// The error screen shows the exception message, which may be null.
		requestScene(new ErrorScreen(e.getMessage()));
	}

	
	public void onTimeout(SocketClient socket)
	{
		// A timeout disconnects at once and shows the SOCKET_TIMEOUT error screen.
		socket.disconnect();
		requestScene(new ErrorScreen("SOCKET_TIMEOUT"));
	}
	
	public void onConnected(SocketClient socket)
	{
	}

}
