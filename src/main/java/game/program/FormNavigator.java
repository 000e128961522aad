/*
 * Singleton that records which Form is on screen and the scene id it belongs to. show switches the
 * display to that form. back can re-enter the recorded scene through onEnter, then clears the
 * record and hands the display back to the game canvas.
 */
package game.program;

import game.program.screen.ProgramScreen;

import javax.microedition.lcdui.Form;

/**
 * 界面导航
 */
public class FormNavigator 
{
	private static FormNavigator instance = new FormNavigator();
	private Form form = null;
	private int screenIndex;
	
	public static FormNavigator getInstance() 
	{ 
		return instance; 
	}
	
	
	public Form getForm() { return form; }

	
	public void show(Form form, int screenIndex) 
	{
		// A null form is ignored, and the previous record is kept.
		if (form == null) {
			return;
		}
		this.form = form;
		this.screenIndex = screenIndex;
		StarGun.getDisplay().setCurrent(form);
	}

	
	public void back(boolean reload)
	{
		if(reload && form != null) 
		{
			try
			{
				// Any failure while re-entering the scene is printed, and the display still
				// returns to the canvas.
				if((ProgramScreen)StarGun.gameCanvas.getSceneById(screenIndex) != null)
					((ProgramScreen)StarGun.gameCanvas.getSceneById(screenIndex)).onEnter();
				
			}catch(Exception e) { e.printStackTrace(); }
		}

		reset();
		StarGun.getDisplay().setCurrent(StarGun.gameCanvas);
	}
	
	public void reset() 
	{
		screenIndex = 0;
		form = null;
	}
}
