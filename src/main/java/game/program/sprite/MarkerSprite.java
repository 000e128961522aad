/*
 * Animates small UI markers in place. The type constructor picks an image and timing, and the Rect
 * constructor builds a framed corner highlight (kind 5). Each paint call bumps a shared tick and
 * redraws by kind: kinds 1 and 2 cycle frames from a horizontal strip, kinds 3 and 4 slide the
 * image back and forth by up to three pixels, and kind 5 draws a two-tone border with animated
 * corners. The caller's clip is saved at the start of paint and restored at the end.
 */
package game.program.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.ImageCache;
import game.engine.Sprite;
import game.engine.common.Rect;

public class MarkerSprite extends Sprite {
	

	private long tick = 0;//计时
	private int period = 1;//周期
	private int step = 0;//运动规律
	private int offset = 0;
	private boolean bobbing = true;
	private int kind;
	private Image image = null;
	private int imageWidth;
	private int imageHeight;
	private int frameCount = 1;

	public MarkerSprite(int type) {//标记精灵
		kind = type;

		switch (type) {
			case 1:
			image = ImageCache.getImage("/ui/arrow.png");
			period = 1;
			step = 1;
			frameCount = 4;
			break;
			case 2:
			image = ImageCache.getImage("/ui/next.png");
			period = 3;
			step = 1;
			frameCount = 2;
			break;
			case 3:
			image = ImageCache.getImage("/ui/turn.png");
			// Kind 3 uses the turn image with drawRegion transform 2 and slides left, while kind 4
			// uses it unchanged and slides right.
			image = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), 2);
			period = 2;
			step = -1;
			break;
			case 4:
			image = ImageCache.getImage("/ui/turn.png");
			period = 2;
			step = 1;
			break;
		}

		// Sprite width is one frame of the strip; kinds 3 and 4 keep frameCount 1, so they use the
		// whole image.
		width = image.getWidth() / frameCount;
		height = image.getHeight();
		measureImage();
	}

	public void setBobbing(boolean enabled) {
		bobbing = enabled;
	}

	public MarkerSprite(Rect r) {
		setPosition(r.x, r.y);
		width = r.width;
		height = r.height;
		kind = 5;
		image = ImageCache.getImage("/ui/corner.png");
		period = 2;
		step = 1;
		frameCount = 2;
		measureImage();
	}

	private void measureImage() {
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
	}

	public void paint(Graphics g) {
		if (!visible) return;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		tick += 1;

		switch (kind) {
			case 1:
			case 2:
			// offset advances once every period paints and wraps at frameCount, so kind 1 shows
			// frames 0,1,2,3,0… on every call, and kind 2 flips between its 2 frames every third
			// call.
			if (tick % (long) period == 0) {
				offset += step;
				if (offset >= frameCount) {
					offset = 0;
				}
			}

			g.setClip(x, y, width, height);
			// Shifting the strip left by offset frame widths under a one-frame clip leaves only
			// the current frame visible.
			g.drawImage(image, x - offset * width, y, Graphics.TOP | Graphics.LEFT);
			break;
			case 3:
			case 4:
			if (tick % (long) period == 0) {
				// While bobbing is false the offset stays put, but the direction still flips at
				// the limits.
				if (bobbing) {
					offset += step;
				}

				// Kind 3 swings offset between 0 and -3, and kind 4 between 0 and 3, reversing
				// step at each limit.
				if (kind == 3) {
					if (offset <= -3) {
						step = 1;
					} else if (offset >= 0) {
						step = -1;
					}
				} else if (offset >= 3) {
					step = -1;
				} else if (offset <= 0) {
					step = 1;
				}
			}

			g.setClip(x + offset, y, width, height);
			g.drawImage(image, x + offset, y, Graphics.TOP | Graphics.LEFT);
			break;
			case 5:
			if (tick % (long) period == 0) {
				offset += step;
				if (offset >= frameCount) {
					offset = 0;
				}
			}

			g.setClip(x, y, width, height);
			g.setColor(107, 79, 5);
			// The dark outer rectangle and the light one inset by a pixel form a two-pixel border;
			// the -1 and -3 keep both inside the clip.
			g.drawRect(x, y, width - 1, height - 1);
			g.setColor(251, 205, 70);
			g.drawRect(x + 1, y + 1, width - 3, height - 3);
			// All four corners show frame offset of the corner strip: the left ones align it to x,
			// the right ones to x + width, and the bottom ones to the bottom edge.
			g.setClip(x, y, imageWidth / frameCount, imageHeight);
			g.drawImage(image, x - offset * imageWidth / frameCount, y, Graphics.TOP | Graphics.LEFT);
			g.setClip(x + width - imageWidth / frameCount, y, imageWidth / frameCount, imageHeight);
			g.drawImage(image, x + width - (1 + offset) * imageWidth / frameCount, y, Graphics.TOP | Graphics.LEFT);
			g.setClip(x, y + height - imageHeight, imageWidth / frameCount, imageHeight);
			g.drawImage(image, x - offset * imageWidth / frameCount, y + height - imageHeight, Graphics.TOP | Graphics.LEFT);
			g.setClip(x + width - imageWidth / frameCount, y + height - imageHeight, imageWidth / frameCount, imageHeight
			);
			g.drawImage(image, x + width - (1 + offset) * imageWidth / frameCount, y + height - imageHeight, Graphics.TOP | Graphics.LEFT
			);
			break;
		}

		// Restores the clip that was active on entry.
		g.setClip(clipX, clipY, clipW, clipH);
	}

}
