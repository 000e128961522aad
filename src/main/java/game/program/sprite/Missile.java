/*
 * Simulates and draws a projectile fired by a battle role. The constructor splits speed by angle
 * into velocity parts, configure chooses the motion mode, frame mode and smoke trail, and
 * setOrigin fixes the start point. Each step computes the next position from origin, velocity,
 * wind and gravity over age, sweeps the segment since the last position against map tiles and
 * active tanks, and moves state from 0 to 1 (descending), 2 (hit) and 3 (finished). paint draws
 * the smoke and the current frame, or the death frames once state is 3. destroy takes the missile
 * off the battle's effects list.
 */
package game.program.sprite;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.ImageCache;
import game.engine.Sprite;
import game.program.GraphicsUtil;
import game.program.processor.MapLoader;

public class Missile extends Sprite {
	public int mode;
	public int zone;
	public int element;
	public int state;
	public int linkId;
	public int strength;
	public int trail;
	public int size;
	public int frameMode;
	public int angle;
	public int phase;
	public int elementPower;
	public int kind;
	private Vector pathHistory;
	public int lastX;
	public int lastY;

	private byte[] smokeFrameX = new byte[]{0, 14, 34};
	private byte[] smokeFrameW = new byte[]{14, 20, 22};
	private byte[] smokeIndex = new byte[]{1, 0};

	public int targetX;
	public int targetY;
	public int accelX;
	public int accelY;
	public int velX;
	public int velY;
	public int speed;
	protected int age;

	public BattleRole owner = null;
	public int originX;
	public int originY;

	public Image image = null;
	protected Image smokeImage = null;
	protected Image deathImage = null;
	public byte[] frameOffsets = null;
	public byte[] frameWidths = null;
	public short[] deathOffsets;
	public short[] deathWidths;
	public short[] deathFrameOrder;
	protected int frameCounter;
	protected int frameX;
	protected int frameW;
	protected int frameState = 0;
	protected int deathFrame;

	protected final int gravity = 1000000;
	protected final int precision = 10000;
	private final int maxTrail = 3;
	private final byte burstFrames = 5;
	public final byte depth = 20;
	public final int scale = 250000;

	public Missile(BattleRole owner, int kind, int speedVal, int angleVal) {
		this.owner = owner;
		this.kind = kind;
		this.speed = speedVal;
		this.angle = angleVal;
		// velX comes from the sine and drives the y position in calcY; velY comes from the cosine
		// and drives x in calcX.
		this.velX = -GraphicsUtil.sin(angleVal) * speedVal;
		this.velY = GraphicsUtil.cos(angleVal) * speedVal;
		state = 0;
	}

	public void configure(int mode, int frameMode, int trail) {
		this.mode = mode;
		this.frameMode = frameMode;
		this.trail = trail;
		if (trail == 1) {
			smokeImage = ImageCache.getImage("/role/smoke.png");
		}
	}

	public void setOrigin(int overrideX, int overrideY) {
		this.originX = overrideX;
		this.originY = overrideY;
		this.lastX = this.originX;
		this.lastY = this.originY;
	}

	public void setAge(int value) {
		this.age = value;
	}

	public void updateAccel() {
		int power = size;
		// Wind scales with size, the wind angle's sine or cosine and the wind level. The long
		// casts make the products multiply in 64 bits before the divisions. accelX feeds calcY and
		// accelY feeds calcX.
		accelX = -(int) ((long) scale * power * GraphicsUtil.sin(owner.battle.getWindAngle()) * owner.battle.getWindLevel() / 20L / 100000L / 100L);
		accelY = (int) ((long) scale * power * GraphicsUtil.cos(owner.battle.getWindAngle()) * owner.battle.getWindLevel() / 20L / 100000L / 100L);
	}

	protected int calcX() {
		// Kinematic form origin + (v*t + a*t²/2) / 3, then scaled down by 100000 with rounding:
		// velY 300000, age 2, accelY 0 gives 600000/3 = 200000, and divRound gives 2 pixels.
		return originX + divRound((velY * age + (accelY *age *age >> 1)) / 3, 100000);
	}

	protected int calcY() {
		// Mode 1 drops the gravity and wind term on y, so y changes linearly with age; other modes
		// add (gravity + accelX) as the t² term.
		if (mode == 1) {
			return originY + divRound(velX * age / 3, 100000);
		}

		return originY + divRound((velX * age + ((1000000 + accelX) * age *age >> 1)) / 3, 100000);
	}

	protected int getVelY() {
		return velY;
	}

	protected int getEffectiveVelX() {
		if (mode == 1) {
			return velX;
		}

		// Velocity along the y axis with gravity over age but without wind; updateFrame uses it to
		// pick a facing.
		return velX + 1000000 * age;
	}

	protected void checkTrigger() {
		if (phase == 1) {
			notifyHit();
		}
	}

	/**
	 * Each call is one tick: state 2 completes the hit on the next call, state 3 stops movement
	 * while paint plays the death frames, and a negative age only counts up toward 0, delaying
	 * launch.
	 */
	public void step() {
		if (state == 2) {
			onFinish();
			return;
		}
		if (state == 3) {
			return;
		}
		if (age >= 0) {
			updateFrame();
			targetX = calcX();
			targetY = calcY();
			checkPeak();
			if (tryHit()) {
				switch (mode) {
					case 0:
					case 1:
					onArrive();
					break;
					case 2:
					int impactX = hitX;
					int impactY = hitY;
					// Saves the first impact, then sweeps again from (hitX, 0) down to it, because
					// tryHit may overwrite hitX and hitY.
					lastX = hitX;
					lastY = 0;
					// the hit test runs again, but the first impact point is used either way
					if (this.tryHit()) {
						this.state = 2;
						this.setPosition(impactX, impactY);
					} else {
						this.state = 2;
						this.setPosition(impactX, impactY);
					}
					break;
				}
			} else {
				// No hit: commit the new position, keep it as the start of the next sweep, extend
				// the trail, and destroy the missile if it left the map's clip bounds.
				this.setPosition(targetX, targetY);
				lastX = targetX;
				lastY = targetY;
				recordPath(lastX, lastY);
				checkBounds();
			}

		}

		age++;
	}

	private void recordPath(int x, int y) {
		if (trail == 0) return;
		if (pathHistory == null) pathHistory = new Vector();
		pathHistory.addElement(new int[]{x, y});
		// Keeps the three newest points; paint puts smoke only at the two oldest.
		if (pathHistory.size() > maxTrail) {
			pathHistory.removeElementAt(0);
		}
	}

	private void checkPeak() {
		// Fires once: state 0 turns to 1 the first tick y grows, that is, when the projectile
		// starts moving down the screen.
		if (state == 0 && targetY > lastY) {
			state = 1;
			onPeak();
		}
	}

	protected void updateFrame() {
		switch (frameMode) {
			case 0:
			frameX = 0;
			frameW = image.getWidth();
			break;
			case 1:
			int idx = frameCounter % frameOffsets.length;
			frameX = frameOffsets[idx];
			frameW = frameWidths[idx];
			frameCounter++;
			break;
			case 2:
			// Mode 2 picks one of eight facings from ratio = 100*dx/dy. For example, dx 200 and dy
			// 100 give ratio 200 with dy > 0, so frameState is 2. A dy of 0 picks 0 or 4 by the
			// sign of dx.
			int dx = -getEffectiveVelX();
			int dy = getVelY();
			long defaultRatio = 0L;
			long ratio;
			if (dy != 0) {
				ratio = dx * 100 / dy;
				if (dy > 0) {
					if (ratio >= -57L && ratio <= 57L) {
						frameState = 1;
					} else if (ratio > 57L && ratio < 373L) {
						frameState = 2;
					} else if (ratio >= 373L) {
						frameState = 0;
					} else if (ratio < -57L && ratio > -373L) {
						frameState = 3;
					} else if (ratio <= -373L) {
						frameState = 4;
					}
				} else if (ratio >= -57L && ratio <= 57L) {
					frameState = 5;
				} else if (ratio < -57L && ratio > -373L) {
					frameState = 6;
				} else if (ratio <= -373L) {
					frameState = 0;
				} else if (ratio > 57L && ratio < 373L) {
					frameState = 7;
				} else if (ratio >= 373L) {
					frameState = 4;
				}
			} else if (dx > 0) {
				frameState = 0;
			} else {
				frameState = 4;
			}

			// States 4 to 7 reuse frames 0 to 3; paint draws state 4 with transform 1 and states
			// above 4 with transform 2.
			int frameIdx = frameState <= 3 ? frameState : frameState - 4;
			frameX = frameOffsets[frameIdx];
			frameW = frameWidths[frameIdx];
		}
	}

	public int getHitX() {
		return hitX;
	}

	public int getHitY() {
		return hitY;
	}

	protected int hitX;
	protected int hitY;
	protected int hitCol;
	protected int hitRow;

	protected void checkBounds() {
		if (age < 0) {
			return;
		}
		// The missile lives while inside the map's clip rectangle, edges included.
		if (x >= owner.battle.battleMap.clipLeft && x <= owner.battle.battleMap.clipRight && y >= owner.battle.battleMap.clipTop && y <= owner.battle.battleMap.clipBottom) {
			return;
		}
		destroy();
	}

	protected void releaseFocus() {
		if (owner.battle.viewTarget == this) {
			owner.battle.setViewTarget(null);
		}

	}

	protected void onArrive() {
		state = 2;
		this.setPosition(hitX, hitY);
		lastX = hitX;
		lastY = hitY;
	}

	protected void onFinish() {
		state = 3;
		if (phase == 3) {
			notifyHit();
		}

		if (mode == 2) {
			this.setPosition(hitX, hitY);
		}
		// State is set to 3 first so later steps stop moving it; the battle then receives the zone
		// and the hit tile.
		owner.battle.handleHit(this, zone, hitCol, hitRow);
	}

	protected void onOutOfRange() {
		destroy();
	}

	protected void notifyHit() {
		if (kind == 1) {
			owner.battle.startBlackout();
		}

	}

	protected void notifyEnd() {
		if (kind == 1) {
			owner.battle.clearBlackout();
		}

	}

	protected void onPeak() {
		if (phase == 2) {
			notifyHit();
		}

		// For kind 1, role 2 swaps in another image and re-slices it into equal frames. Role 6
		// drops view focus, creates two more missiles through SpriteFactory with the same launch
		// values (variants 1 and 2), already in state 1 at this point, and then takes focus back.
		if (kind == 1) {
			if (owner.roleIndex == 2) {
				image = ImageCache.getImage("/role/s" + owner.roleIndex + "_" + kind + ".png");
				for (int i = 0; i < frameWidths.length; i++) {
					// A 60-pixel image with 3 frames gives widths of 20 and offsets 0, 20 and 40;
					// the byte casts keep only the low 8 bits.
					frameWidths[i] = (byte) (image.getWidth() / frameWidths.length);
					frameOffsets[i] = (byte) (frameWidths[i] *i);
				}
			} else if (owner.roleIndex == 6) {
				releaseFocus();

				for (int i = 1; i < 3; i++) {
					Missile split = SpriteFactory.create(owner, speed, angle, kind, i, originX, originY, age);
					split.state = 1;
					split.setPosition(x, y);
					split.lastX = x;
					split.lastY = y;
				}
				owner.battle.setViewTarget(this);
			}
		}

	}

	protected void passFocus() {
		// Passes the camera to the first remaining effect.
		if (owner.battle.viewTarget == this && owner.battle.effects.size() > 0) {
			owner.battle.setViewTarget((Missile) owner.battle.effects.elementAt(0));
		}

	}

	protected void destroy() {
		// Leaving effects first keeps passFocus from picking this missile again; the images are
		// dropped last.
		owner.battle.effects.removeElement(this);
		owner.battle.processEvents();
		notifyEnd();
		passFocus();
		releaseFocus();
		image = null;
		smokeImage = null;
		deathImage = null;
	}

	public int getCenterX() {
		return x;
	}

	public int getCenterY() {
		return y;
	}

	/**
	 * Lists every integer point from the last position to the target. It steps one pixel along the
	 * longer axis and interpolates the other axis in 1/10000 units: from (0,0) to (10,4) this
	 * gives 11 points, with y = round(i*0.4), so point 2 is (2,1).
	 */
	protected boolean tryHit() {
		// No sweep while delayed or on the first tick.
		if (age <= 0) return false;

		int collisionPoints[][] = null;

		if (lastX == targetX) {
			collisionPoints = new int[Math.abs(lastY - targetY) + 1][2];

			int stepY = lastY < targetY ? 1 : -1;

			for (int i = 0; i < collisionPoints.length; i++) {
				collisionPoints[i][0] = lastX;
				collisionPoints[i][1] = lastY + stepY *i;
			}

		} else if (lastY == targetY) {
			collisionPoints = new int[Math.abs(lastX - targetX) + 1][2];

			int stepX = lastX < targetX ? 1 : -1;

			for (int i = 0; i < collisionPoints.length; i++) {
				collisionPoints[i][0] = lastX + stepX *i;
				collisionPoints[i][1] = lastY;
			}

		} else if (Math.abs(lastX - targetX) > Math.abs(lastY - targetY)) {
			int stepCount = Math.abs(lastX - targetX);

			int stepX = lastX < targetX ? 1 : -1;
			int ratioY = 10000 * (targetY - lastY) / stepCount;

			collisionPoints = new int[stepCount + 1][2];

			for (int i = 0; i < collisionPoints.length; i++) {
				collisionPoints[i][0] = lastX + stepX *i;
				collisionPoints[i][1] = lastY + divRound(i * ratioY, 10000);
			}
		} else {
			int stepCount = Math.abs(lastY - targetY);

			int ratioX = 10000 * (targetX - lastX) / stepCount;

			int stepY = lastY < targetY ? 1 : -1;

			collisionPoints = new int[stepCount + 1][2];

			for (int i = 0; i < collisionPoints.length; i++) {
				collisionPoints[i][0] = lastX + divRound(i * ratioX, 10000);
				collisionPoints[i][1] = lastY + stepY *i;
			}
		}


		boolean collisionFound = false;

		int nearestIndex = Integer.MAX_VALUE;
		MapLoader map = owner.battle.battleMap;
		for (int i = 0; i < collisionPoints.length; i++) {

			// Only every tileHeight-th point and the last point are checked against tiles, and
			// only inside the map area; a mainLayer cell above 0 is solid.
			if ((i % map.tileHeight == 0 || i == collisionPoints.length - 1) && collisionPoints[i][0] >= map.originX && collisionPoints[i][0] <= map.originX + map.getWidth() && collisionPoints[i][1] >= map.originY && collisionPoints[i][1] <= map.originY + map.getHeight()) {
				int cell[] = new int[]{(collisionPoints[i][0] - map.originX) / map.tileWidth, (collisionPoints[i][1] - map.originY) / map.tileHeight};

				if (cell[0] >= 0 && cell[1] >= 0 && cell[0] < map.columns && cell[1] < map.rows && map.mainLayer.getCell(cell[0], cell[1]) > 0) {
					collisionFound = true;
					hitCol = cell[0];
					hitRow = cell[1];
					int idx = -1;
					int rectTop = map.originY + map.tileHeight *hitRow;
					int rectBottom = map.originY + map.tileHeight *(hitRow + 1);
					int rectLeft = map.originX + map.tileWidth *hitCol;
					int rectRight = map.originX + map.tileWidth *(hitCol + 1);

					// The hit point is the first swept point inside the solid tile's rectangle, or
					// the tile centre if no point falls in it. In that case nearestIndex stays at
					// MAX_VALUE, so any tank hit wins.
					for (int j = 0; j < collisionPoints.length; j++) {
						if (collisionPoints[j][0] >= rectLeft && collisionPoints[j][0] <= rectRight && collisionPoints[j][1] >= rectTop && collisionPoints[j][1] <= rectBottom) {
							idx = j;
							break;
						}
					}

					if (idx >= 0) {
						hitX = collisionPoints[idx][0];
						hitY = collisionPoints[idx][1];
						nearestIndex = idx;
					} else {
						hitX = map.originX + map.tileWidth *hitCol + (map.tileWidth >> 1);
						hitY = map.originY + map.tileHeight *hitRow + (map.tileHeight >> 1);
					}

					targetX = hitX;
					targetY = hitY;
					break;
				}
			}
		}

		int tankHits[][] = collectTargets();

		if (tankHits != null) {
			boolean searching = true;

			for (int i = 0; i < collisionPoints.length && searching; i++) {
				for (int j = 0; j < tankHits.length; j++) {
					// A tank is hit when a swept point lies within its bodyRadius of its centre.
					// That hit replaces a tile hit only if it comes earlier on the path, and its
					// tile cell is derived from the point.
					if ((tankHits[j][0] - collisionPoints[i][0]) * (tankHits[j][0] - collisionPoints[i][0]) + (tankHits[j][1] - collisionPoints[i][1]) * (tankHits[j][1] - collisionPoints[i][1]) > owner.battle.tanks[tankHits[j][2]].bodyRadius * owner.battle.tanks[tankHits[j][2]].bodyRadius) {
						continue;
					}
					if (!collisionFound || collisionFound && i < nearestIndex) {
						hitX = collisionPoints[i][0];
						hitY = collisionPoints[i][1];
						nearestIndex = i;
						hitCol = (hitX - map.originX) / map.tileWidth;
						hitRow = (hitY - map.originY) / map.tileHeight;
						targetX = hitX;
						targetY = hitY;
					}

					collisionFound = true;
					searching = false;
					break;
				}
			}

		}
		// updateLink runs whether or not something was hit.
		if (collisionFound) {
			updateLink();
			return true;
		} else {
			updateLink();
			return false;
		}
	}

	private int[][] collectTargets() {
		if (this.age < 0) {
			return null;
		}

		int[][] candidates = new int[owner.battle.tanks.length][3];
		int count = 0;

		for (int i = 0; i < candidates.length; i++) {
			// The shooter cannot be hit during its own missile's first five ticks.
			if (owner.battle.tanks[i].active && (owner != owner.battle.tanks[i] || age >= 5)) {
				candidates[count][0] = owner.battle.tanks[i].getCenterX();
				candidates[count][1] = owner.battle.tanks[i].getCenterY();
				candidates[count][2] = i;
				count++;
			}
		}

		int[][] result = new int[count][3];
		System.arraycopy(candidates, 0, result, 0, count);
		return result;
	}

	protected void updateLink() {
		// Sets linkId once, to the current effect's duration, when the swept x range crosses
		// either vertical edge of that effect's band; effect 4 is ignored.
		if (linkId == 0 && owner.battle.effect != null && owner.battle.effect.effectId != 4) {
			if (this.inRange(owner.battle.effect.x, lastX, targetX) || this.inRange(owner.battle.effect.x + owner.battle.effect.width, lastX, targetX)) {
				linkId = owner.battle.effect.duration;
			}
		}
	}

	private boolean inRange(int value, int bound1, int bound2) {

		if (value > Math.max(bound1, bound2) || value < Math.min(bound1, bound2)) {
			return false;
		}
		return true;
	}

	/**
	 * Rounds half away from zero using the first digit after the quotient. divRound(150000,
	 * 100000) sees 15, digit 5, and returns 2; divRound(-149999, 100000) sees 14 and returns -1.
	 * The denominator must be at least 10, or denominator/10 is 0.
	 */
	protected int divRound(int numerator, int denominator) {
		if (numerator == 0) {
			return 0;
		}

		int sign = numerator / Math.abs(numerator);

		int roundUp = Math.abs(numerator / (denominator / 10)) % 10 >= 5 ? sign : 0;

		return numerator / denominator + roundUp;
	}

	/**
	 * Each paint shows the next frame in deathFrameOrder, centred on the missile, then restores
	 * the battle clip. After the list ends, it keeps counting until burstFrames (5) and then calls
	 * onOutOfRange, which destroys the missile.
	 */
	protected void drawDeath(Graphics g) {
		if (deathFrame >= deathFrameOrder.length) {
			if (deathFrame >= burstFrames) {
				onOutOfRange();
				return;
			}

			++deathFrame;
		} else {
			final int drawX = x - ( deathWidths [deathFrameOrder[deathFrame]] >> 1) - owner.battle.viewX();
			final int drawY = y - ( deathImage.getHeight() >> 1) - owner.battle.viewY();

			g.setClip(drawX, drawY, deathWidths [deathFrameOrder[deathFrame]], deathImage.getHeight());

			g.drawImage(deathImage, drawX - deathOffsets[deathFrameOrder[deathFrame]], drawY, Graphics.TOP | Graphics.LEFT);
			owner.battle.applyClip(g);

			++deathFrame;
		}
	}

	public void paint(Graphics g) {
		if (this.age >= 0) {
			if (state == 3) {
				this.drawDeath(g);
			} else {
				// Smoke goes on the two oldest trail points. Point 1 alternates smoke frames 0 and
				// 1, point 0 alternates frames 1 and 2, and both are centred by anchor 3.
				if (trail == 1 && pathHistory != null) {
					int[] ps;
					if (pathHistory.size() >= 2) {
						ps = (int[]) pathHistory.elementAt(1);
						g.drawRegion(smokeImage, smokeFrameX[smokeIndex[1]], 0, smokeFrameW[smokeIndex[1]], smokeImage.getHeight(), 0, ps[0] - owner.battle.viewX(), ps[1] - owner.battle.viewY(), 3
						);
						smokeIndex[1]++;
						if (smokeIndex[1] >= 2) {
							smokeIndex[1] = 0;
						}
					}

					if (pathHistory.size() >= 1) {
						ps = (int[]) pathHistory.elementAt(0);
						g.drawRegion(smokeImage, smokeFrameX[smokeIndex[0]], 0, smokeFrameW[smokeIndex[0]], smokeImage.getHeight(), 0, ps[0] - owner.battle.viewX(), ps[1] - owner.battle.viewY(), 3
						);
						smokeIndex[0]++;
						if (smokeIndex[0] >= 3) {
							smokeIndex[0] = 1;
						}
					}
				}

				int transform = 0;
				if (frameMode == 2) {
					if (frameState == 4) {
						transform = 1;
					} else if (frameState > 4) {
						transform = 2;
					}
				}

				// Centres the current frame on (x, y) by subtracting half its size and drawing
				// with a top-left anchor (20).
				g.drawRegion(image, frameX, 0, frameW, image.getHeight(), transform, x - (frameW >> 1) - owner.battle.viewX(), y - (image.getHeight() >> 1) - owner.battle.viewY(), 20
				);
			}
		}
	}
}
