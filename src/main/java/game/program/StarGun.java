/*
 * MIDlet entry point. The constructor copies application properties into GameConfig, creates the
 * display and the splash loader, runs the loader on its own thread and shows it. startApp resumes
 * gameCanvas only once it is ready: it prefers a form recorded by FormNavigator and otherwise
 * shows the canvas, and before that point it shows the loader. pauseApp pauses the canvas.
 * gameCanvas stays null here, which is why both lifecycle methods check it.
 */
package game.program;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * 运行中的主要组件初始化
 */
public class StarGun extends MIDlet
{
	private static Display 	 	display 	= null;
	public static GameCanvas2  	gameCanvas 	= null;
	public SplashCanvas 		loader 		= null;

    public static int freeMemory;//可用空间

		
	public StarGun()
	{
		display 	= null;
		gameCanvas 	= null;
		loader 		= null;

        // Bytes converted to kilobytes: 2,097,152 bytes gives 2048.
        freeMemory = (int)(Runtime.getRuntime().freeMemory()/1024);

        // locale becomes null when the property is absent. An Edition value of 20 gives
        // clientVersion 1.20.
        GameConfig.locale = getAppProperty("MJS-User-ID");

        // Application properties override GameConfig fields. Absent ones keep their defaults,
        // except clientVersion, which gets a fixed fallback.
        if(getAppProperty("Edition")!=null)
            GameConfig.clientVersion = "1." + getAppProperty("Edition");
        else
            GameConfig.clientVersion = "1.20.3900";
        if(getAppProperty("Mobile")!=null)
            GameConfig.serverUrl = getAppProperty("Mobile");
        if(getAppProperty("PT")!=null)
            GameConfig.gameTitle = getAppProperty("PT");
        if(getAppProperty("BindID")!=null)
            GameConfig.saveKey = getAppProperty("BindID");
        if(getAppProperty("Server")!=null)
            GameConfig.serverAddress = getAppProperty("Server");

		display 	= Display.getDisplay(this);
		loader 		= new SplashCanvas(display, this);
		new Thread(loader).start();
		display.setCurrent(loader);

	}

	public static Display getDisplay()
	{
		return display;
	}


	///////////////////////////////////////////////////////////////////////////////
	//							      	MIDlet API                                 //
	///////////////////////////////////////////////////////////////////////////////

	public void startApp()
	{
		try
		{
			if (gameCanvas != null && gameCanvas.isReady())
			{
				// 有菜单界面则菜单优先
				Form form = FormNavigator.getInstance().getForm();

				if (form != null)
				{
					display.setCurrent(form);
				}
				else
				{
					FormNavigator.getInstance().reset();
					display.setCurrent(gameCanvas);
				}

				// A frame is begun before the canvas resumes.
				gameCanvas.beginFrame();
				gameCanvas.resume();
			}
			else
			{
				display.setCurrent(loader);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	public void pauseApp()
	{
		// notifyPaused is called first, and the canvas and its socket timer are paused afterwards.
		notifyPaused();
		
		if (gameCanvas != null)
		{
			gameCanvas.beginFrame();
			gameCanvas.pause();
		}
	}

	
	public void destroyApp(boolean unconditional) 
	{
	}


}
