/*
 * Plays one offline training battle in ordered steps that share the static battle, so each test
 * continues from the screen and map the previous one left. Helpers read private battle fields by
 * reflection and poll them from the test thread until the game thread reaches a turn, a charge or
 * a round change. Tests a to e run through the battle that the menu opens, f starts a fresh one
 * and plays to the result, and g breaks the map resource to reach the error path.
 */
package game.program.screen.dialog;

import static game.EmulatorHarness.*;
import static org.junit.Assert.*;

import game.program.GameConfig;
import game.program.StarGun;
import game.program.screen.ErrorScreen;
import game.program.screen.TextFieldScreen;
import game.program.sprite.BattleRole;
import game.program.sprite.Missile;
import game.util.ByteUtils;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The offline training battle from the main menu to its end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingBattleTest {
    /**
     * These are the MIDP key codes of '*', '0' and '6', which the harness has no names for.
     */
    private static final int STAR = 42, KEY_0 = 48, KEY_6 = 54;
    /** Charge that drops a 45-degree shell from the start position on each target (tank index). */
    private static final int[] POWER = {0, 44, 60, 73, 84, 84, 84};
    /**
     * Set by waitForBattle and read by every helper, so the tests depend on their name order.
     */
    private static BattleScreen battle;
    /**
     * Written by the test thread and polled by the camera thread in b_; volatile makes the write
     * visible so the thread's loop can end.
     */
    private static volatile boolean landed;

    @BeforeClass
    public static void boot() throws Exception {
        start(0);
    }

    /**
     * Looks the name up in each class from the object's own class upwards, so private fields
     * declared in a superclass are found too. Only the class whose superclass is null rethrows
     * NoSuchFieldException, so a misspelt name fails the test instead of looping.
     */
    private static Object field(Object o, String name) throws Exception {
        for (Class c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    private static int round() throws Exception {
        return ((Integer) field(battle, "round")).intValue();
    }

    /**
     * Counts the non-empty cells of the main layer; a crater makes the count drop, which b_
     * checks.
     */
    private static int solidCells() {
        int n = 0;
        for (int r = 0; r < battle.battleMap.rows; r++)
            for (int c = 0; c < battle.battleMap.columns; c++)
                if (battle.battleMap.mainLayer.getCell(c, r) != 0) n++;
        return n;
    }

    /** Closes the training tips and waits until the player may act. */
    private static void playerTurn() throws Exception {
        // Each poll presses fire while a tip box is open, so tips are closed one after another.
        // The turn counts as ready once no tip is shown, the result delay is negative, the car has
        // not acted and the view is not scrolling; state 7 also ends the wait.
        waitUntil("the player's turn", 15000, () -> {
            if (battle.state == 7) return true;
            if (field(battle, "tutorialBox") != null) press(FIRE);
            return field(battle, "tutorialBox") == null && ((Integer) field(battle, "resultDelay")).intValue() < 0
                    && !battle.playerTank.acted
                    && !((Boolean) field(battle, "autoScrolling")).booleanValue();
        });
    }

    /** Two fire presses: the second lands once the charge reaches power; waits for the turn's end. */
    private static void shoot(final int power) throws Exception {
        // The round is taken before firing, so the wait ends only after the round has moved on and
        // no effect is left in flight.
        final int r = round();
        press(FIRE);
        waitUntil("the charge", 10000, () -> battle.playerTank.chargeLevel >= power);
        press(FIRE);
        // && binds before ||, so this holds on state 7 alone or on a later round with an empty
        // effects list.
        waitUntil("the end of the turn", 15000, () -> battle.state == 7 || round() > r && battle.effects.isEmpty());
    }

    private static void newBattle() throws Exception {
        // Loads the same battle as the menu's training row: role 12 for the player.
        StarGun.gameCanvas.requestScene(new BattleLoadDialog(12, 1, "\u8bad\u7ec3\u8f66", false));
        waitForBattle();
    }

    private static void waitForBattle() throws Exception {
        battle = (BattleScreen) waitFor(BattleScreen.class, 15000);
        // The battle counts as started once the player's car exists and the camera follows it.
        waitUntil("the battle's start", 5000, () -> battle.playerTank != null && battle.viewTarget == battle.playerTank);
    }

    @Test
    public void a_theMenusTrainingRowLoadsTheBattleWithTheCarsOnTheGround() throws Exception {
        waitFor(MenuScreen.class, 10000);
        // DOWN then FIRE picks the menu's second row.
        press(DOWN);
        press(FIRE);
        assertTrue(current() instanceof BattleLoadDialog);
        waitForBattle();
        // Seven cars: the player's role 12 at index 0 and six of role 5. Each must rest where
        // findLanding puts it, its bottom edge on y 200.
        assertEquals(7, battle.tanks.length);
        assertSame(battle.tanks[0], battle.playerTank);
        assertEquals(12, battle.playerTank.roleIndex);
        for (int i = 0; i < battle.tanks.length; i++) {
            BattleRole car = battle.tanks[i];
            assertEquals(i == 0 ? 12 : 5, car.roleIndex);
            assertTrue(car.active);
            assertEquals(car.y, car.findLanding()[1]);
            assertEquals(200, car.y + car.height);
        }
    }

    @Test
    public void b_theShellFollowedByTheCameraCutsACraterAndDestroysTheCarItHits() throws Exception {
        playerTurn();
        int cells = solidCells();
        int view = battle.viewX();
        final int[] farthest = {view};
        landed = false;
        // Samples viewX while a shell is in flight and keeps the largest; it stops once landed is
        // set after the shot.
        Thread camera = new Thread(() -> {
            while (!landed) {
                if (!battle.effects.isEmpty()) farthest[0] = Math.max(farthest[0], battle.viewX());
                Thread.yield();
            }
        });
        camera.start();
        shoot(POWER[1]);
        landed = true;
        camera.join();
        // A larger viewX than before the shot shows the camera followed the shell to the right.
        assertTrue(farthest[0] > view);
        assertFalse(battle.tanks[1].active);
        // Six enemies less the one destroyed leave 5.
        assertEquals(5, ((Integer) field(battle, "enemyCount")).intValue());
        assertTrue(solidCells() < cells);

        playerTurn();
        BattleRole car = battle.playerTank;
        int x = car.x, energy = car.energy, angle = car.directionAngle;
        // A single step moves the car right and costs energy.
        press(RIGHT);
        assertTrue(car.x > x);
        assertTrue(car.energy < energy);
        // a direction let go while a soft key is still down stops the walk
        hold(RIGHT, true);
        Thread.sleep(200);
        hold(SOFT_LEFT, true);
        hold(RIGHT, false);
        Thread.sleep(200);
        // x is sampled after RIGHT is released and compared after another 300 ms with the soft key
        // still down, so any further walking would fail the assertion.
        x = car.x;
        Thread.sleep(300);
        hold(SOFT_LEFT, false);
        assertEquals(x, car.x);
        // UP raises the aim angle.
        press(UP);
        assertTrue(car.directionAngle > angle);
    }

    @Test
    public void c_theStarKeyUsesOneItemPerTurn() throws Exception {
        // The first STAR opens item selection and FIRE uses item 7, counting as the turn's shot; a
        // second STAR in the same turn must not open it again.
        press(STAR);
        assertTrue(((Boolean) field(battle, "selectingItem")).booleanValue());
        press(FIRE);
        assertEquals(7, ((Integer) field(battle, "usedItem")).intValue());
        assertTrue(battle.playerTank.hasShot);
        press(STAR);
        assertFalse(((Boolean) field(battle, "selectingItem")).booleanValue());
        // Two FIRE presses start and release the charge; the first effect must be a Missile of
        // kind 1.
        press(FIRE);
        press(FIRE);
        waitUntil("the SS shell", 3000, () -> !battle.effects.isEmpty());
        assertEquals(1, ((Missile) battle.effects.elementAt(0)).kind);
    }

    @Test
    public void d_keysScrollAndCentreTheViewAndTheClockEndsTheTurn() throws Exception {
        playerTurn();
        int view = battle.viewX();
        // KEY_6 scrolls the view right and KEY_0 returns it to the car, checked by the view x
        // going back to its old value.
        press(KEY_6);
        assertTrue(battle.viewX() > view);
        press(KEY_0);
        waitUntil("the view back on the car", 3000, () -> battle.viewX() == view);
        int r = round();
        // A 2-second clock ends the turn without a shot; finally restores 30 seconds so a failed
        // wait does not shorten the later tests' turns.
        GameConfig.turnSeconds = 2;
        try {
            waitUntil("the clock", 6000, () -> round() > r);
        } finally {
            GameConfig.turnSeconds = 30;
        }
    }

    @Test
    public void e_theExitDialogLeavesForTheMainMenu() throws Exception {
        playerTurn();
        // SOFT_RIGHT opens the exit dialog and DOWN moves to its second option before FIRE
        // confirms.
        press(SOFT_RIGHT);
        assertTrue(((Boolean) field(battle, "exitDialogShown")).booleanValue());
        press(DOWN);
        // The account is set before confirming, and the canvas must use game actions again back in
        // the menu.
        GameConfig.account = "13800000000"; // a player with an account
        press(FIRE);
        waitFor(MenuScreen.class, 5000);
        assertTrue(((Boolean) field(StarGun.gameCanvas, "useGameActions")).booleanValue());
    }

    @Test
    public void f_destroyingTheTargetsShowsTheResultAndKeepsTheBestRounds() throws Exception {
        newBattle();
        // At most 10 turns; each aims at the first car from 1 to 5 still active with that target's
        // charge from POWER.
        for (int turn = 0; turn < 10 && battle.state != 7; turn++) {
            playerTurn();
            int target = 1;
            while (target < 6 && !battle.tanks[target].active) target++;
            if (battle.state != 7) shoot(POWER[target]);
        }
        waitUntil("the result", 5000, () -> battle.state == 7 && field(battle, "resultBox") != null);
        // The best-rounds record holds two shorts: the first must equal the rounds this battle
        // took, the second is read as 99.
        byte[] best = battle.getRms().getBytes("SCORE_ORDER");
        assertEquals(round(), ByteUtils.readShort(best, 0));
        assertEquals(99, ByteUtils.readShort(best, 2));
        GameConfig.account = "13800000000";
        while (current() == battle) press(FIRE);
        waitFor(MenuScreen.class, 5000);
    }

    @Test
    public void g_aTrainingMapThatCannotBeLoadedEndsInTheErrorScreenAndTheMenu() throws Exception {
        // Renaming the map resource makes the load fail; finally renames it back even when the
        // wait times out, so later runs still find the map.
        File map = new File(BattleLoadDialog.class.getResource("/btl/train.map").toURI());
        File away = new File(map.getPath() + ".away");
        assertTrue(map.renameTo(away));
        try {
            StarGun.gameCanvas.requestScene(new BattleLoadDialog(12, 1, "\u8bad\u7ec3\u8f66", false));
            waitFor(TextFieldScreen.class, 10000);
        } finally {
            away.renameTo(map);
        }
        // The failure leaves a TextFieldScreen on top with an ErrorScreen as scene 0; fire leads
        // back to the menu.
        assertTrue(StarGun.gameCanvas.getScenes()[0] instanceof ErrorScreen);
        pressUntil(FIRE, MenuScreen.class, 5000);
    }
}
