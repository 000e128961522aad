/*
 * Draws a full-height band effect in battle space. Types 1 to 3 load an image, take its width and
 * get a duration of ten times the type. paint does nothing for type 4; otherwise it converts x to
 * view coordinates and tiles the image from the top of the screen down.
 */
package game.program.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.ImageCache;
import game.engine.Sprite;
import game.program.GameConfig;
import game.program.screen.dialog.BattleScreen;

public class EffectSprite extends Sprite  {
	private Image image = null;
	private BattleScreen screen = null;
	private int screenX;
	private int screenY;
	public int effectId;
	public int duration;

	public EffectSprite(
		BattleScreen screen,
		int type,
		int x) {
		this.effectId = type;
		this.x = x;
		this.screen = screen;
		switch (effectId) {
			case 1:
			case 2:
			case 3:
			image = ImageCache.getImage("/btl/eff" + effectId + ".png");
			width = image.getWidth();
			duration = effectId * 10;
			break;
		}
	}

	public void paint(Graphics g) {
		if (effectId == 4) {
			return;
		}
		screenX = x - screen.viewX();

		// Skips drawing when the band lies wholly left or right of the screen.
		if (screenX + width >= 0 && screenX <= GameConfig.screenWidth) { 
			for (screenY = 0; screenY < GameConfig.screenHeight; screenY += image.getHeight()) {
				g.drawImage(image, screenX, screenY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

}
