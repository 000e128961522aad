/*
 * Checks the map file format and the rules of shells and damage inside one training battle loaded
 * before the tests. The battle is left on its first training tip, and each test builds shells with
 * SpriteFactory, steps or paints them by hand and reads the map and cars directly. Craters cut by
 * one test stay in the shared map for the others, so each test checks cells near its own hit.
 */
package game.program.sprite;

import static game.EmulatorHarness.*;
import static org.junit.Assert.*;

import game.engine.ImageCache;
import game.program.StarGun;
import game.program.processor.MapLoader;
import game.program.screen.dialog.BattleLoadDialog;
import game.program.screen.dialog.BattleScreen;
import game.util.ByteUtils;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the battle rests on: the map file, a shell's flight and crater, damage to a car. The
 * shells are stepped here while the training tip holds the battle still.
 */
public class BattleRulesTest {
    private static BattleScreen battle;

    @BeforeClass
    public static void boot() throws Exception {
        start(0);
        StarGun.gameCanvas.requestScene(new BattleLoadDialog(12, 1, "\u8bad\u7ec3\u8f66", false));
        battle = (BattleScreen) waitFor(BattleScreen.class, 15000);
        waitUntil("the battle's start", 5000, () -> battle.playerTank != null && battle.viewTarget == battle.playerTank);
    }

    @Test
    public void theMapLoaderReadsTheRunLengthGridOfTheTrainingMap() {
        byte[] bytes = ImageCache.loadResourceBytes("/btl/train.map");
        // The file's first short equals the file length.
        assertEquals(bytes.length, ByteUtils.readShort(bytes, 0));
        MapLoader map = new MapLoader(bytes);
        assertTrue(map.load());
        // 70 columns by 40 rows of 8-pixel tiles give 70 × 8 = 560 pixels of width; the ground
        // starts on row 25, with column 69 of row 24 empty and the bottom-right cell solid.
        assertEquals(70, map.columns);
        assertEquals(40, map.rows);
        assertEquals(8, map.tileWidth);
        assertEquals(560, map.layoutWidth);
        assertEquals(0, map.mainLayer.getCell(69, 24));
        assertEquals(1, map.mainLayer.getCell(0, 25));
        assertEquals(1, map.mainLayer.getCell(69, 39));
    }

    @Test
    public void aGridOfMoreCellsThanTheMapHoldsFailsTheLoad() {
        byte[] bytes = ImageCache.loadResourceBytes("/btl/train.map");
        bytes[ByteUtils.readShort(bytes, 4) + 4] = 69; // columns: 2800 cells no longer fit 69 x 40
        // load returns false for the mismatch instead of throwing.
        assertFalse(new MapLoader(bytes).load());
    }

    @Test
    public void aMapWithNoOverlayLoads() {
        byte[] map = ImageCache.loadResourceBytes("/btl/train.map");
        // The short at offset 6 is where the overlay block starts; the edits below work from it.
        int overlay = ByteUtils.readShort(map, 6);
        // the training map's 1 x 1 overlay and its 1-byte grid become 0 x 0 and an empty grid: the
        // two image offsets after it move up by that byte
        byte[] bytes = new byte[map.length - 1];
        // The two copies drop the byte at overlay + 5, the overlay's one grid byte, so the new
        // array is one byte shorter.
        System.arraycopy(map, 0, bytes, 0, overlay + 5);
        System.arraycopy(map, overlay + 6, bytes, overlay + 5, bytes.length - overlay - 5);
        // Zeroes the overlay's width, height and grid length bytes.
        bytes[overlay] = bytes[overlay + 1] = bytes[overlay + 4] = 0;
        // Touches the shorts at overlay + 5 and overlay + 7 and lowers each by one for the removed
        // byte.
        for (int at = overlay + 5; at <= overlay + 7; at += 2) {
            System.arraycopy(ByteUtils.toShortBytes(ByteUtils.readShort(bytes, at) - 1), 0, bytes, at, 2);
        }
        MapLoader loader = new MapLoader(bytes);
        assertTrue(loader.load());
        assertNull(loader.overlayLayer);
    }

    @Test
    public void aShellFallsUnderGravityAndCutsACraterWhereItLands() {
        Missile shell = SpriteFactory.create(battle.playerTank, 60, 45, 0, 1, 100, 150, 0);
        // The 100-step cap ends the loop if the shell never lands; state 3 is the landed state the
        // test asserts.
        for (int i = 0; i < 100 && shell.state != 3; i++) shell.step();
        // 45 degrees at speed 60 from (100,150): y = 150 + (-42.4t + 5t*t)/3 reaches the ground
        // (y 200) at t = 11.2, where x = 100 + 42.4t/3 = 258.
        assertEquals(3, shell.state);
        // A tolerance of 8 pixels allows one tile of error around the 258 worked out below.
        assertEquals(258, shell.getHitX(), 8);
        // Row 25 is y 200 / 8, the first ground row.
        assertEquals(25, shell.hitRow);
        // The cell under the hit is now empty: the crater was cut.
        assertEquals(0, battle.battleMap.mainLayer.getCell(shell.hitCol, shell.hitRow));
    }

    /** a car of the given role in the battle, with the name tag its shells read */
    private static BattleRole shooter(int roleIndex) {
        BattleRole car = new BattleRole(roleIndex, false);
        car.setBattle(battle);
        car.nameTag = new PlayerSprite(car, 0);
        return car;
    }

    private static Graphics screenGraphics() {
        // An off-screen image the size of the canvas gives a Graphics with a full-screen clip to
        // paint into.
        return Image.createImage(StarGun.gameCanvas.getWidth(), StarGun.gameCanvas.getHeight()).getGraphics();
    }

    @Test
    public void aPillarShellEndsOnceAndCutsItsCraterInCells() {
        BattleRole pillar = shooter(3);
        // Role 3's shell is a StripSprite aimed at x 300, so it must end in column 300 / 8 = 37
        // and clear that column's ground cell in row 25.
        Missile shell = SpriteFactory.create(pillar, 20, 270, 0, 1, 300, 100, 0);
        assertTrue(shell instanceof StripSprite);
        for (int i = 0; i < 100 && shell.state != 3; i++) shell.step();
        assertEquals(3, shell.state);
        assertEquals(300 / 8, shell.hitCol);
        assertEquals(0, battle.battleMap.mainLayer.getCell(shell.hitCol, 25));
    }

    @Test
    public void aPillarOnATargetJustBelowTheViewsTopStillEnds() {
        BattleRole pillar = shooter(3);
        Missile shell = SpriteFactory.create(pillar, 20, 270, 0, 1, 400, 100, 0);
        // Taken out of battle.effects; the loops below step and paint it directly.
        battle.effects.removeElement(shell);
        for (int i = 0; i < 100 && shell.state != 3; i++) shell.step();
        // After arrival the target is set 2 pixels below the view's top; up to 50 paints must play
        // the blast and clear deathImage.
        shell.targetY = battle.viewY() + 2;
        Graphics g = screenGraphics();
        for (int i = 0; i < 50 && shell.deathImage != null; i++) shell.paint(g);
        assertNull(shell.deathImage); // the strip arrived, its blast played and the shell ended
    }

    @Test
    public void aBeamsBlastGivesTheClipBackToTheScreen() throws Exception {
        BattleRole beamer = shooter(9);
        Missile beam = SpriteFactory.create(beamer, 20, 270, 1, 1, 300, 100, 0);
        battle.effects.removeElement(beam);
        beam.step();
        // hits is private, so one hit entry is set by reflection to have a blast to paint.
        Field hits = BeamSprite.class.getDeclaredField("hits");
        hits.setAccessible(true);
        hits.set(beam, new int[][] {{300, 100, 0, 0}}); // a car hit at (300,100), its blast at frame 0
        Graphics g = screenGraphics();
        beam.paint(g);
        // After the blast is painted the clip must be the full screen again, not the blast's area.
        assertEquals(StarGun.gameCanvas.getWidth(), g.getClipWidth());
        assertEquals(StarGun.gameCanvas.getHeight(), g.getClipHeight());
    }

    @Test
    public void aBlastOnACarTakesAttackLessDefence() {
        BattleRole car = battle.playerTank;
        // A shell of the player's own car is placed on the car's centre and handed to handleHit
        // with the tile column and row (pixels / 8).
        Missile shell = SpriteFactory.create(car, 0, 270, 0, 1, 0, 0, 0);
        battle.effects.removeElement(shell);
        shell.hitX = car.getCenterX();
        shell.hitY = car.getCenterY();
        int health = car.health;
        battle.handleHit(shell, shell.zone, car.getCenterX() / 8, car.getCenterY() / 8);
        // attack 147 + shell 130 - armour 5, at the centre of the blast
        assertEquals(health - 272, car.health);
    }
}
