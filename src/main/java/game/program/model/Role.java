/*
 * Builds and draws a layered battle character: an avatar with worn equipment, two body part
 * images, a hand image and an optional effect, each with a mirrored copy for the other facing. The
 * constructors load images through the shared cache, then fill per-frame offset tables from
 * BattleRole and PlayerSprite data indexed by roleNo-1, deriving frames 3-5 by mirroring frames
 * 0-2 across the sprite width. Drawing uses only frames 2 and 5, picked by facing, and frame/3
 * selects original (0) or mirrored (1) images. The draw methods combine base, body and hand passes
 * in an order chosen per role.
 */
package game.program.model;

import game.engine.ImageCache;
import game.program.GameConfig;
import game.program.sprite.BattleRole;
import game.program.sprite.PlayerSprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Role {

	public int roleType;// 0 girl, 1 boy
	/**
	 * Top-left of the effect image drawn by drawEffect; stays null until setOffset is called, and
	 * drawAll skips the effect while it is null.
	 */
	public int[] offset = null;

	/**
	 * Reference point the sprite box is placed around: getDrawX shifts it by roleOffsets and
	 * getDrawY puts the box above it.
	 */
	public int[] position = new int[2];
	/**
	 * Sprite box width and height, filled by loadRole from BattleRole.spriteSizes.
	 */
	private int[] size = new int[2];

	public SpriteFrame[] equipments = new SpriteFrame[5];

	public int roleNo;
	public int bonus;
	public String roleName;
	public int level, facing, variant, faceIndex;
	public boolean visible;

	/**
	 * Only slots 2 and 5 are filled, by loadBodyImages; drawHand reads them.
	 */
	private Image[] bodyImages = new Image[6];
	public boolean flipped;

	private Image[] partImages = null;

	/**
	 * Indexed [part][frame][x or y]: top-left of each body part relative to the sprite box.
	 */
	private int[][][] partPositions = null;

	/**
	 * Indexed [frame][x or y]: offset of the avatar from the sprite box.
	 */
	private int[][] anchors = null;

	private int drawX, drawY;

	private boolean effectEnabled = true;

	/**
	 * Indexed [frame][x or y]: offset of the hand image from the sprite box.
	 */
	private int[][] weaponPositions = null;

	// [0] original avatar, [1] mirrored avatar
	private Image[] roleImages = new Image[2];
	// frame index used for each facing
	private final int[] frameIndices = new int[] { 2, 5 };
	/**
	 * Horizontal distance from position to the sprite box edge, one entry per roleNo from 1 to 12.
	 */
	private final int[] roleOffsets = new int[] { 5, 10, 5, 9, 12, -6,
			0, 6, 12, 6, 13, 5 };
	
	/**
	 * Facing comes from the level's parity: an even level gives facing 0 (frame 2, original
	 * images), an odd one facing 1 (frame 5, mirrored images).
	 */
	public Role(int roleType , int roleNo, String roleName, int level, boolean flipped, int variant,
			boolean visible, SpriteFrame[] equipments) {
		String avatarFile = null, convertedAvatarFile = null;
		this.roleType = roleType;
		this.roleNo = roleNo;
		this.roleName = roleName;
		this.level = level;
		facing = this.level % 2 == 0 ? 0 : 1;
		this.flipped = flipped;
		this.faceIndex = this.facing == 0 ? 0 : 1;
		this.variant = variant;
		this.visible = visible;
		this.equipments = equipments;
		
		switch (roleType) {
		case 0:
			avatarFile = "girl.png";
			convertedAvatarFile = "girlB.png";
			break;
			
		case 1:
			avatarFile = "boy.png";
			convertedAvatarFile = "boyB.png";
			break;
		}
		roleImages[0] = ImageCache.loadImageInto("/role/" + avatarFile, 1);
		roleImages[1] = ImageCache.getImage("/role/" + convertedAvatarFile);
		// The mirrored avatar is made once and put into cache group 1, so later roles of the same
		// type reuse it.
		if (roleImages[1] == null) {
			roleImages[1] = Image.createImage(roleImages[0], 0, 0,
					roleImages[0].getWidth(), roleImages[0].getHeight(),
					Sprite.TRANS_MIRROR);
			ImageCache.getGroup(1).put("/role/" + convertedAvatarFile,
					roleImages[1]);
		}
		for (int i = 0; i < this.equipments.length; i++) {
			if ((equipments[i] != null) && (equipments[i].images != null)
					&& (equipments[i].images[0] != null)) {
				// The mirrored x offset keeps the same gap from the opposite edge: avatar width
				// 40, item width 10 and x offset 5 give 40 - 10 - 5 = 25. This writes into the
				// caller's SpriteFrame objects.
				this.equipments[i].xOffsets[1] = roleImages[1]
						.getWidth()
						- this.equipments[i].images[0].getWidth()
						- this.equipments[i].xOffsets[0];
				this.equipments[i].yOffsets[1] = this.equipments[i].yOffsets[0];
			}
		}
		
		loadRole(this.roleNo);
		anchors = new int[6][2];
		// hitOffsets holds x,y pairs; entry i goes to frame i/2, coordinate i%2, so a row may hold
		// at most 12 values.
		for (int i = 0; i < PlayerSprite.hitOffsets[roleNo - 1].length; i++) {
			anchors[i / 2][(i % 2)] = PlayerSprite.hitOffsets[roleNo -1][i];
		}

		// Frames 3-5 mirror frames 0-2: the avatar's left edge moves to size[0] minus the x offset
		// minus the avatar width.
		for (int i = 3; i < 6; i++) {
			anchors[i][0] = size[0] - anchors[(i - 3)][0]
					- roleImages[0].getWidth();
			anchors[i][1] = anchors[(i - 3)][1];
		}
	}
	public Role(int roleType , int bonus , int roleNo, String roleName, int level, boolean flipped, int variant,
			boolean visible, SpriteFrame[] equipments) {
		this(roleType , roleNo, roleName , level, flipped, variant,
				visible, equipments);
		this.bonus = bonus;
	}

	/**
	 * Faces 0 and keeps the given position array itself; level, name and variant keep their
	 * defaults.
	 */
	public Role(int roleNo, int roleType, SpriteFrame[] equipments , int [] pos) {
		String avatarFile = null, convertedAvatarFile = null;
		this.roleNo = roleNo;
		this.position = pos;
		this.equipments = equipments;
		this.facing = 0;
		this.faceIndex = this.facing == 0 ? 0 : 1;
		
		switch (roleType) {
		case 0:
			avatarFile = "girl.png";
			convertedAvatarFile = "girlB.png";
			break;
			
		case 1:
			avatarFile = "boy.png";
			convertedAvatarFile = "boyB.png";
			break;
		}
		this.roleImages[0] = ImageCache.loadImageInto("/role/" + avatarFile, 1);
		this.roleImages[1] = ImageCache.getImage("/role/" + convertedAvatarFile);
		if (this.roleImages[1] == null) {
			this.roleImages[1] = Image.createImage(this.roleImages[0], 0, 0,
					this.roleImages[0].getWidth(), this.roleImages[0].getHeight(),
					Sprite.TRANS_MIRROR);
			ImageCache.getGroup(1).put("/role/" + convertedAvatarFile,
					this.roleImages[1]);
		}
		for (int i = 0; i < this.equipments.length; i++) {
			if ((equipments[i] != null) && (equipments[i].images != null)
					&& (equipments[i].images[0] != null)) {
				this.equipments[i].xOffsets[1] = this.roleImages[1].getWidth()
						- this.equipments[i].images[0].getWidth()
						- this.equipments[i].xOffsets[0];
				this.equipments[i].yOffsets[1] = this.equipments[i].yOffsets[0];
			}
		}
		
		loadRole(this.roleNo);
		this.anchors = new int[6][2];
		for (int i = 0; i < PlayerSprite.hitOffsets[(this.roleNo - 1)].length; i++) {
			this.anchors[i / 2][(i % 2)] = PlayerSprite.hitOffsets[(this.roleNo - 1)][i];
		}

		for (int i = 3; i < 6; i++) {
			this.anchors[i][0] = (this.size[0] - this.anchors[(i - 3)][0] - this.roleImages[0].getWidth());
			this.anchors[i][1] = this.anchors[(i - 3)][1];
		}
	}
	
	public void setPosition(int[] pos){
		position = pos;
	}
	
	public void setOffset(int x, int y){
		offset = new int[2];
		offset[0] = x;
		offset[1] = y;
	}

	public void setPositionXY(int x, int y) {
		position = new int[] { x, y };
	}

	/**
	 * Called with roleNo; fills size, the part images and the part and hand offset tables for that
	 * role.
	 */
	private void loadRole(int roleType) {
		this.size[0] = BattleRole.spriteSizes[(roleType - 1)][0];
		this.size[1] = BattleRole.spriteSizes[(roleType - 1)][1];

		loadBodyImages(roleType);
		if ((roleType == 3) || (roleType == 6)) {
			this.partImages = new Image[4];
		} else
			this.partImages = new Image[2];
		
		// roles 3 and 6 use two separate part images plus mirrored copies
		if ((roleType == 3) || (roleType == 6)) {
			this.partImages[0] = ImageCache.loadImageInto("/role/w" + roleType + "a.png", 1);
			this.partImages[1] = ImageCache.loadImageInto("/role/w" + roleType + "b.png", 1);
			this.partImages[2] = Image.createImage(this.partImages[0], 0, 0, this.partImages[0].getWidth(), 
					this.partImages[0].getHeight(), Sprite.TRANS_MIRROR);
			this.partImages[3] = Image.createImage(this.partImages[1], 0, 0, this.partImages[1].getWidth(), 
					this.partImages[1].getHeight(), Sprite.TRANS_MIRROR);
		} 
		else {
			
			this.partImages[0] = ImageCache.loadImageInto("/role/w" + roleType + ".png", 1);
			this.partImages[1] = this.partImages[0];
		}
		this.partPositions = new int[2][6][2];
		// legOffsets lists, per frame, part 0 x,y then part 1 x,y: entry i goes to part i/2%2,
		// frame i/4, coordinate i%2, so entry 6 is part 1, frame 1, x.
		for (int i = 0; i < BattleRole.legOffsets[(roleType - 1)].length; i++) {
			this.partPositions[(i / 2 % 2)][(i / 4)][(i % 2)] = BattleRole.legOffsets[(roleType - 1)][i];
		}

		for (int j = 0; j < 2; j++) {
			for (int i = 3; i < 6; i++) {
				// Only the left half of each part image shows through drawBody's clip, so the
				// mirrored x subtracts half the image width.
				this.partPositions[j][i][0] = (BattleRole.spriteSizes[(roleType - 1)][0]
						- this.partPositions[j][(i - 3)][0] - this.partImages[j]
						.getWidth() / 2);

				this.partPositions[j][i][1] = this.partPositions[j][(i - 3)][1];
			}
		}
		this.weaponPositions = new int[6][2];
		for (int i = 0; i < BattleRole.trunkOffsetBase[(roleType - 1)].length; i++) {
			this.weaponPositions[(i >> 1)][(i % 2)] = BattleRole.trunkOffsetBase[(roleType - 1)][i];
		}

		// Only frame 5 is mirrored, since drawing uses frames 2 and 5 and bodyImages holds only
		// those two.
		for (int i = 3; i < 6; i++) {
			if (i == 5) {
				this.weaponPositions[i][0] = (BattleRole.spriteSizes[(roleType - 1)][0]
						- this.weaponPositions[(i - 3)][0] - this.bodyImages[i]
						.getWidth());

				this.weaponPositions[i][1] = this.weaponPositions[(i - 3)][1];
			}
		}
	}

	private void loadBodyImages(int roleType) {
		this.bodyImages = new Image[6];
		this.bodyImages[2] = ImageCache
				.loadImageInto("/role/t" + roleType + "_" + 2 + ".png", 1);

		String key = "/role/t" + roleType + "_" + 5 + ".png";
		this.bodyImages[5] = ImageCache.loadImageInto(key, 1);
		// When no image comes back for frame 5, a mirror of frame 2 is made and cached under that
		// key for later loads.
		if (bodyImages[5] == null) {
			this.bodyImages[5] = Image.createImage(this.bodyImages[2], 0, 0,
					this.bodyImages[2].getWidth(), this.bodyImages[2].getHeight(),
					Sprite.TRANS_MIRROR);
			ImageCache.getGroup(1).put(key, this.bodyImages[5]);
		}
	}

	/**
	 * Index 0 to 4 picks the hp, mp, attack, defense or speed bonus; empty slots add nothing and
	 * any other index gives 0.
	 */
	public int sumEquipStat(int statIndex) {
		int sum = 0;

		for (int i = 0; i < this.equipments.length; i++) {
			if (this.equipments[i] != null) {
				switch (statIndex) {
				case 0:
					sum += this.equipments[i].hpBonus;
					break;

				case 1:
					sum += this.equipments[i].mpBonus;
					break;

				case 2:
					sum += this.equipments[i].attackBonus;
					break;

				case 3:
					sum += this.equipments[i].defenseBonus;
					break;

				case 4:
					sum += this.equipments[i].speedBonus;
					break;
				}
			}
		}
		return sum;
	}

	private void drawHand(Graphics g) {
		// Clips to the sprite box so the hand cannot draw outside it; anchor 20 is TOP|LEFT.
		g.setClip(getDrawX(), getDrawY(), size[0], size[1]);
		g.drawImage(bodyImages[frameIndices[facing]],
				getDrawX() + weaponPositions[frameIndices[facing]][0],
				getDrawY() + weaponPositions[frameIndices[facing]][1],
				20);
	}

	private void drawEffect(Graphics g) {
		if (!effectEnabled) {
			return;
		}
		// Slot 4 holds the effect, drawn at offset rather than relative to the sprite box, so
		// offset must already be set.
		if (equipments[4] == null) return;
		if (equipments[4].images[facing] == null) {
			return;
		}
		g.setClip(offset[0], offset[1], equipments[4].images[facing].getWidth(),
						equipments[4].images[facing].getHeight());
		g.drawImage(equipments[4].images[facing], offset[0], offset[1],
				20);
	}

	private void drawBody(Graphics g) {
		for (int i = 0; i < 2; i++) {
			int j = 0;
			// For roles 3 and 6, facing 1 gives j = 5/3*2 = 2, switching to the mirrored copies in
			// slots 2 and 3; the clip still measures slot i, which has the same size.
			if ((roleNo == 3) || (roleNo == 6)) {
				j = frameIndices[facing] / 3 * 2;
			}

			g.setClip(getDrawX() + partPositions[i][frameIndices[facing]][0],
					getDrawY() + partPositions[i][frameIndices[facing]][1],
					partImages[i].getWidth() / 2, partImages[i].getHeight());
			g.drawImage(partImages[(i + j)], getDrawX()
					+ partPositions[i][frameIndices[facing]][0], getDrawY()
					+ partPositions[i][frameIndices[facing]][1], 20);
		}
	}

	private void drawBase(Graphics g) {
		// The avatar sits at the sprite box plus the anchor of the current frame.
		this.drawX = (getDrawX() + this.anchors[frameIndices[facing]][0]);
		this.drawY = (getDrawY() + this.anchors[frameIndices[facing]][1]);

		// The clip is reset to the whole screen so earlier sprite-box clips do not cut the avatar
		// or its equipment.
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		g.drawImage(this.roleImages[(frameIndices[facing] / 3)],
				this.drawX, this.drawY, 20);
		
		// Slots 2 down to 0 are drawn in that order, so slot 0 ends on top; slots 3 and 4 are not
		// drawn here.
		for (int i = 2; i >= 0; i--) {
			if (this.equipments[i] != null && this.equipments[i].images[frameIndices[facing] / 3] != null) {
				g.drawImage(this.equipments[i].images[(frameIndices[facing] / 3)],
						this.drawX + this.equipments[i].xOffsets[frameIndices[facing] / 3], 
						this.drawY + this.equipments[i].yOffsets[frameIndices[facing] / 3], 20);
			}
		}
	}

	/**
	 * Draws only body and hand, in the per-role order from drawOrder; drawOverlay supplies effect
	 * and avatar.
	 */
	public void drawLayered(Graphics g) {
		if (BattleRole.drawOrder[(roleNo - 1)] == 0) {
			drawBody(g);
			drawHand(g);
		} else {
			drawHand(g);
			drawBody(g);
		}
	}

	public void drawOverlay(Graphics g) {
		drawEffect(g);
		drawBase(g);
	}

	public void drawAll(Graphics g) {
		// The effect goes first so every later layer covers it.
		if (equipments[4] != null && offset != null) {
			drawEffect(g);
		}
		// drawOrderAlt decides whether the avatar lies under (0) or over the body and hand.
		if (BattleRole.drawOrderAlt[(roleNo - 1)] == 0) {
			drawBase(g);
		}
		if (BattleRole.drawOrder[(roleNo - 1)] == 0) {
			drawBody(g);
			drawHand(g);
		} else {
			drawHand(g);
			drawBody(g);
		}
		if (BattleRole.drawOrderAlt[(roleNo - 1)] != 0) {
			drawBase(g);
		}
	}

	private int getDrawY() {
		// Puts the sprite box above position: y 100, height offset 0 and sprite height 50 give a
		// top of 54.
		return position[1] + BattleRole.heightOffsets[(roleNo - 1)][frameIndices[facing]] - BattleRole.spriteSizes[(roleNo - 1)][1] + 4;
	}

	private int getDrawX() {
		int r = 0;

		// Facing 0 puts the box's left edge roleOffsets left of position; facing 1 mirrors it, so
		// x 100, offset 5 and width 40 give a left edge of 95 or 65.
		if (facing == 0) {
			r = position[0] - roleOffsets[(roleNo - 1)];
		} else {
			
			r = position[0] + roleOffsets[(roleNo - 1)] - BattleRole.spriteSizes[(roleNo - 1)][0];
		}
		return r;
	}
}
