/*
 * Holds one drawable piece, such as an equipment item or animation frame: an image, its mirrored
 * copy, draw offsets, stat bonuses, and animation and shop data in public fields. Constructors
 * that take an image and setImage build the mirror at once, while slot 1 offsets are left for the
 * caller, as Role computes them.
 */
package game.program.model;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteFrame {

    public String name, text;

    public int index;

    // [0] original image, [1] mirrored image
    public Image images[] = new Image[2];

    /**
     * Slot 0 is set with the image; slot 1 stays 0 until a caller fills it for the mirrored image.
     */
    public int xOffsets[] = new int[2], yOffsets[] = new int[2];
    
	public int hpBonus, mpBonus, attackBonus, defenseBonus, speedBonus;
	
    public int spanWidth;

    public int delay, loopCount;
    
    public int[] frames = null;

    public int[] hitAreas = null;

    public int[] sounds = null;
    
    public int duration;
    
	public int weight;

	public SpriteFrame(String pSpriteFrameName, Image pImage, int xOffset,
			int yOffset) {
		name = pSpriteFrameName;

		images[0] = pImage;
		// The mirror is a new image of the same size, made as soon as the image is given.
		images[1] = Image.createImage(pImage, 0, 0, pImage.getWidth(), pImage
				.getHeight(), Sprite.TRANS_MIRROR);

		xOffsets[0] = xOffset;
		yOffsets[0] = yOffset;
	}
	
	public SpriteFrame(Image pImage, int xOffset,
			int yOffset) {
		images[0] = pImage;
		images[1] = Image.createImage(pImage, 0, 0, pImage.getWidth(), pImage
				.getHeight(), Sprite.TRANS_MIRROR);

		xOffsets[0] = xOffset;
		yOffsets[0] = yOffset;
	}
	
    /**
     * Leaves both image slots null until setImage is called.
     */
    public SpriteFrame(String pSpriteFrameName) {
        name = pSpriteFrameName;
    }

    public SpriteFrame() {

    }

    public void setImage(String pSpriteFrameName, Image pImage,
            int xOffset,
            int yOffset) {
        name = pSpriteFrameName;

        images[0] = pImage;
        images[1] = Image.createImage(pImage, 0, 0, pImage.getWidth(),
                pImage.getHeight(), Sprite.TRANS_MIRROR);

        xOffsets[0] = xOffset;
        yOffsets[0] = yOffset;
    }

    // shop item: slot type (tag 211), suit id (401), days left (351), price mode (354)
    public int type, suitId, days, priceMode;

    // gift frame id (tag 216 of the shop list)
    public int giftId;

}
