/*
 * Holds one skill chosen by a 1-based level that indexes the parallel names and types tables, and
 * cuts its icon from a shared strip image.
 */
package game.program.model;

import javax.microedition.lcdui.Image;

public class Skill {

	public int level , type;

	public String name;

	public Image icon = null;

	public boolean active = false;

	public static final String[] names = { "\u53cc\u53d1\u5f39", "\u5a01\u529b\u589e\u5f3a\u5242", "\u5174\u594b\u5242", "\u6062\u590d\u5242", "\u4e92\u6362", "\u5f3a\u529b\u6062\u590d" , "SS" };

	public static final byte[] types = { 2 , 1 , 1 , 1 , 2 , 2 , 1 };

	/**
	 * level must lie from 1 to 7, the length of both tables.
	 */
	public Skill(int level) {
		this.level = level;

		name = names[level - 1];

		type = types[level - 1];
	}

	public Skill() {

	}

	// cuts this skill's icon out of a strip holding one cell per skill
	public void createIcon(Image img){
		int width = img.getWidth()/names.length;
		int iconWidth = 12;
		// Type 2 icons are 25 wide, others 12; in a 140-wide strip each cell is 20, so a level 2
		// icon of type 1 starts at x = 20 + 10 - 6 = 24.
		if(type == 2){
			iconWidth = 25;
		}
		icon = Image.createImage(img, width * (level-1) + width/2 - iconWidth/2, img.getHeight()/2-5, iconWidth, 10, 0);
	}

	public static int baseValue = 25;
	public static int maxValue = 40;
	public static int minValue = 5;
	public static int stepValue = 10;
	public static int defaultValue = 25;

}
