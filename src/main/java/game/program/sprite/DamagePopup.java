/*
 * Shows a number that rises above a battle role. The constructor slices the digit strip into
 * twelve equal glyph cells for a bitmap font, and showValue sets the text and places it above the
 * target tank. Each paint lifts the text one pixel; after 16 frames the popup removes itself from
 * the screen's hitRecords.
 */
package game.program.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.ImageCache;
import game.engine.Sprite;
import game.module.ui.BitmapFont;
import game.program.screen.dialog.BattleScreen;

public class DamagePopup extends Sprite  {
	//飘血
	private Image digitImage = null;
	private char digits[] = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '-'};
	private int digitOffsets[] = new int[digits.length];
	private BitmapFont font = null;
	private String text = null;

	private BattleScreen screen = null;
	public int targetIndex;
	private byte frameCount = 0;
	private final byte frameStep = 1;
	private final byte maxFrames = 16;
	public int lastValue; 

	public DamagePopup(BattleRole tank) {
		this.screen = tank.battle;

		this.targetIndex = tank.slotId;
		digitImage = ImageCache.loadImageInto("/btl/dmg.png", 2);
		for (int i = 0; i < digitOffsets.length; i++) {
			// Glyph i starts at i twelfths of the strip width: with a 120-pixel strip, '+' (index
			// 10) starts at x 100.
			digitOffsets[i] = i * digitImage.getWidth() / digits.length;
		}
		font = new BitmapFont(digitImage, digits, digitOffsets);
	}	
	public void showValue(int value) {
		text = String.valueOf(value);
		int blockWidth = font.measureWidth(text);
		// Position is set only while lastValue is still 0, so a later value on the same popup
		// keeps the first anchor.
		if (lastValue == 0) {
			setPosition(screen.tanks[targetIndex].getCenterX() - (blockWidth >> 1), screen.tanks[targetIndex].getCenterY() - (screen.tanks[targetIndex].height >> 1) - digitImage.getHeight()
			);
		}
		lastValue = value;
	}
	public void paint(Graphics g) {
		frameCount++;

		if (frameCount <= maxFrames) {
			font.drawString(text, g, x - screen.viewX(), y - screen.viewY() - frameCount);
		} else {
			screen.hitRecords.removeElement(this);
		}
	}
}
