/*
 * Wraps a tiled layer whose animated tiles cycle through per-animation frame lists. Animations are
 * addressed by the negative index that createAnimatedTile returns, mapped to slot abs(tag)-1.
 * initAnimations must run before setAnimation, and every slot needs an interval and frames before
 * updateAndPaint, which advances each due animation, steps a shared tick and then paints.
 */
package game.program.model;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public class AnimatedTileLayer extends TiledLayer {

	private long frameTick = 0;

	private int animationCount = 0;

	private Object[] animations = null;

	private int[][] frameStates = null;

	public AnimatedTileLayer(int columns, int rows, Image image, int tileWidth,
			int tileHeight) {
		super(columns, rows, image, tileWidth, tileHeight);
	}

	/**
	 * When tags are given, one animated tile is created per entry first, so negative cells in the
	 * matrix refer to existing animated tiles; without tags, negative cells are skipped and keep
	 * the empty value 0.
	 */
	public AnimatedTileLayer(int[][] frameMatrix, int wTag[], Image image,
			int tileWidth, int tileHeight) {
		super(frameMatrix[0].length, frameMatrix.length, image, tileWidth,
				tileHeight);
		int columns = frameMatrix[0].length; // the number of columns
		int rows = frameMatrix.length; // the number of rows
		int count = (image.getWidth() * image.getHeight()) / tileWidth
				/ tileHeight; // number of tiles in the image
		if (wTag != null) {
			for (int i = 0; i < wTag.length; i++) {
				createAnimatedTile(wTag[i]);
			}
		}
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {
				if (wTag != null || (frameMatrix[y][x] >= 0)) {
					if (count >= frameMatrix[y][x]) {
						setCell(x, y, frameMatrix[y][x]);
					}
				}
			}
		}
	}

	public void initAnimations(int animationCount) {
		this.animationCount = animationCount;
		animations = new Object[animationCount];
		frameStates = new int[animationCount][2];
	}

	public void setAnimation(int wTag, int interval, int[] frames) {
		animations[Math.abs(wTag) - 1] = frames;
		frameStates[Math.abs(wTag) - 1][0] = interval;
	}

	public int[] getAnimationFrames(int wTag) {
		return (int[]) animations[Math.abs(wTag) - 1];
	}

	public int getFrameInterval(int wTag) {
		return frameStates[Math.abs(wTag) - 1][0];
	}

	public int nextFrame(int wTag) {
		return advanceFrame(wTag, getAnimationFrames(wTag));
	}

	// frameStates[n][1] holds the current position in the frame list
	private int advanceFrame(int wTag, int[] frames) {
		int animationIndex = Math.abs(wTag) - 1;
		if ((frameStates[animationIndex][1]) >= (frames.length - 1)) {
			frameStates[animationIndex][1] = 0;
			return frames[0];
		} else {
			frameStates[animationIndex][1] = frameStates[animationIndex][1] + 1;
			return frames[(frameStates[animationIndex][1])];
		}
	}

	public void updateAndPaint(Graphics g) {
		if (animationCount > 0) {
			for (int wTag = -1; wTag > -animationCount - 1; wTag--) {
				// Each interval is used as a divisor, so it must be non-zero; an interval of 3
				// updates that animation on ticks 0, 3, 6.
				if (frameTick % getFrameInterval(wTag) == 0) {
					setAnimatedTile(wTag, nextFrame(wTag));
				}
			}
			
			if (frameTick < Long.MAX_VALUE)
				frameTick++;
			else
				frameTick = 0;
		}
		paint(g);
	}

}
