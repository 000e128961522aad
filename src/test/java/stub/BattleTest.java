/*
 * Plays a network battle between the emulated client, alice, and bob, whose side of the protocol
 * the test sends and reads packet by packet. Tests run in name order and share bob, the battle
 * screen and what b_ records, which g_ replays from bob's side. Every packet bob expects must come
 * in the order the tests read them, and rounds count on from test to test, so one missed reply
 * breaks the tests after it. Battle.random is seeded with 1 before each battle so both loads start
 * alike.
 */
package stub;

import static game.EmulatorHarness.*;
import static org.junit.Assert.*;
import static stub.TwoPlayers.*;

import game.program.StarGun;
import game.program.data.Packet;
import game.program.data.PacketFactory;
import game.program.screen.ProgramScreen;
import game.program.screen.TextFieldScreen;
import game.program.screen.dialog.BattleLobbyScreen;
import game.program.screen.dialog.BattleScreen;
import game.program.screen.dialog.MapSelectScreen;
import game.program.screen.dialog.RoomScreen;
import game.program.processor.MapLoader;
import game.program.sprite.BattleRole;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A network battle through the stand-in: alice (MicroEmulator, car 0, camp 0) against bob (the
 * test speaks his side of the protocol, car 1, camp 1), from alice's room.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Bob sends encoded packets and reads each reply through expect with the packet's id.
     */
    static Player bob;
    /**
     * Refreshed by battle() whenever a new BattleScreen appears.
     */
    static BattleScreen battle;
    /** alice's first shot as bob got it, the map and bob's health on her side after it */
    static Packet aliceShot;
    /**
     * The crater is the whole cell array right after bob got the shot, compared cell by cell in
     * g_.
     */
    static int[] crater;
    static int damageToBob;

    /** alice creates a room, bob joins and is ready, alice starts; bob has the map and is ready */
    static void startBattle(boolean create) throws Exception {
        // With create, alice fills the room form, closes a message box if one shows after a
        // second, and bob lists the rooms and joins the first id from the 20107 list. Bob then
        // readies, alice starts, and bob asks for map 1 and reports ready to battle.
        if (create) {
            lobbyItem(1, 1);
            formOk("ab", "");
            Thread.sleep(1000);
            if (current() instanceof TextFieldScreen) {
                press(FIRE);
            }
            waitFor(RoomScreen.class, 3000);
            bob.send(PacketFactory.encodeRoomList());
            bob.send(PacketFactory.encodeJoinRoom(bob.expect(20107).getIntArray(121)[0], ""));
            assertEquals(0, bob.expect(20102).getInt(1));
        }
        bob.send(PacketFactory.encodeReady(1));
        bob.expect(20121);
        roomButton(0);
        assertEquals(0, bob.expect(21005).getInt(1));
        bob.send(PacketFactory.encodeMapRequest(1));
        bob.send(PacketFactory.encodeBattleReady(true, 0, 0));
    }

    static BattleScreen battle() throws Exception {
        // Also stores the screen in the static field the helpers read.
        return battle = (BattleScreen) waitFor(BattleScreen.class, 10000);
    }

    static void waitState(final int state) throws Exception {
        waitUntil("battle state " + state, 15000, new Condition() {
            public boolean holds() {
                return battle.state == state;
            }
        });
    }

    /** the battle map's cells, row by row */
    static int[] cells() {
        // Flattens row by row: with 70 columns, index 71 is column 1 of row 1.
        MapLoader m = battle.battleMap;
        int[] c = new int[m.columns * m.rows];
        for (int i = 0; i < c.length; i++) {
            c[i] = m.mainLayer.getCell(i % m.columns, i / m.columns);
        }
        return c;
    }

    static BattleRole car(int i) throws Exception {
        // tanks is read by reflection.
        return ((BattleRole[]) field(battle, "tanks"))[i];
    }

    /**
     * bob's shot: from where he stands, 45 degrees to the left, the landing y and the damage he
     * reports for alice
     */
    static void bobFires(int round, int aliceY, int... damage) throws Exception {
        // hit is all zeros, one per damage value; both arrays go as null when no damage is given.
        // The landing y list puts alice at aliceY and bob where he stands.
        BattleRole b = car(1);
        int[] hit = new int[damage.length];
        bob.send(PacketFactory.encodeUpdateFull(round, new int[] { b.x }, new int[] { b.y }, new int[] { 5 }, 135, 60,
                0, 0, 10, damage.length == 0 ? null : hit, damage.length == 0 ? null : damage,
                new int[] { car(0).x, b.x }, new int[] { aliceY, b.y }, null));
    }

    @BeforeClass
    public static void toTheRoom() throws Exception {
        // Before the first battle scene 1 is absent from the processor; a_ checks it is there
        // after the load.
        enterLobby();
        bob = new Player("13900000002");
        Battle.random.setSeed(1);
        assertNull(((ProgramScreen) current()).getProcessor().findScene(1));
        startBattle(true);
    }

    @Test
    public void a_theFirstLoadDownloadsTheMapIntoTheCache() throws Exception {
        battle();
        // The first 21030 packet has 1 under 1033 and 0 under 1007, the values later tests read as
        // round and car.
        assertNotNull(battle.getProcessor().findScene(1));
        Packet turn = bob.expect(21030);
        assertEquals(1, turn.getInt(1033));
        assertEquals(0, turn.getInt(1007));
    }

    @Test
    public void b_onItsTurnAliceMovesAimsAndFiresAndBobGetsTheShot() throws Exception {
        waitState(2);
        // Alice steps right, raises her aim and fires at power 40; the x list of the shot must
        // start at her old x and end further right, and the value under 1019 must be at most 100.
        int x = car(0).x;
        int[] before = cells();
        press(RIGHT);
        press(UP);
        aliceFires(40);
        Packet shot = aliceShot = bob.expect(21045);
        crater = cells();
        // The crater and bob's damage are taken on alice's side for g_.
        damageToBob = car(1).maxHealth - car(1).health;
        assertFalse(Arrays.equals(before, crater));
        assertEquals(0, shot.getInt(1007));
        assertEquals(x, shot.getIntArray(1016)[0]);
        assertTrue(shot.getIntArray(1016)[shot.getIntArray(1016).length - 1] > x);
        assertTrue(shot.getInt(1019) <= 100);
        // Confirming round 1's replay lets the turn pass to car 1.
        bob.send(PacketFactory.encodeReplayDone(1));
        assertEquals(1, bob.expect(21030).getInt(1007));
    }

    @Test
    public void c_bobsShotIsReplayedWithTheDamageHeReports() throws Exception {
        // Bob shoots in round 2 at alice's current y and reports 100 damage; her health must fall
        // by exactly that, and round 3 goes back to car 0.
        bobFires(2, car(0).y, 100);
        waitUntil("the replayed damage", 15000, new Condition() {
            public boolean holds() throws Exception {
                return car(0).health == car(0).maxHealth - 100;
            }
        });
        Packet turn = bob.expect(21030);
        assertEquals(3, turn.getInt(1033));
        assertEquals(0, turn.getInt(1007));
    }

    @Test
    public void d_chatReachesTheOther() throws Exception {
        waitState(2);
        waitUntil("the chat box", 5000, new Condition() {
            public boolean holds() throws Exception {
                // 35 is the MIDP key code of '#', which opens the chat form; it is pressed again
                // while the form has not shown.
                if (!(StarGun.getDisplay().getCurrent() instanceof Form)) {
                    press(35); // a press while the view pans is lost
                }
                return StarGun.getDisplay().getCurrent() instanceof Form;
            }
        });
        // Bob must get the line prefixed with alice's name.
        formOk("hello");
        assertEquals("alice:hello", bob.expect(21065).getString(2));
        bob.send(PacketFactory.encodeBattleChat("hi"));
        waitUntil("bob's line", 5000, new Condition() {
            public boolean holds() throws Exception {
                // The line may be on screen or still queued, so the shown message and the first
                // string of each queued entry are joined before the search.
                String lines = field(battle, "currentMessage") + "";
                for (Object line : (Vector) field(battle, "messageQueue")) {
                    lines += ((String[]) line)[0];
                }
                return lines.contains("bob:hi");
            }
        });
    }

    /**
     * the first press starts the charge, the second fires once the power is reached (a press while
     * the view pans is lost)
     */
    static void aliceFires() throws Exception {
        // Power 0 releases as soon as the charge has started.
        aliceFires(0);
    }

    static void aliceFires(final int power) throws Exception {
        waitState(2);
        waitUntil("the charge", 5000, new Condition() {
            public boolean holds() throws Exception {
                // FIRE is pressed only while the charge has not begun, so a repeated press cannot
                // release it early.
                if (battle.playerTank.chargeDirection == 0) {
                    press(FIRE);
                }
                return battle.playerTank.chargeDirection != 0;
            }
        });
        waitUntil("the power", 5000, new Condition() {
            public boolean holds() throws Exception {
                return battle.playerTank.chargeLevel >= power;
            }
        });
        waitUntil("the shot", 5000, new Condition() {
            public boolean holds() throws Exception {
                // Presses again until the car has acted, for the same reason as above.
                if (!battle.playerTank.acted) {
                    press(FIRE);
                }
                return battle.playerTank.acted;
            }
        });
    }

    /** alice fires, bob answers with a shot that kills her: by its damage or off the map */
    static void aliceFiresBobKills(int round, int aliceY, int... damage) throws Exception {
        // Bob reads alice's shot, confirms its replay, expects his turn and answers in the next
        // round, then the test waits for alice's car to go inactive.
        aliceFires();
        bob.expect(21045);
        bob.send(PacketFactory.encodeReplayDone(round));
        assertEquals(1, bob.expect(21030).getInt(1007));
        bobFires(round + 1, aliceY, damage);
        waitUntil("alice dead", 15000, new Condition() {
            public boolean holds() throws Exception {
                return !car(0).active;
            }
        });
    }

    /**
     * alice, dead, picks a drop place left of the marker; bob fires in the two rounds from the
     * first given: she comes back there on her turn
     */
    static void dropsBackIn(int round) throws Exception {
        // Waits for the drop choice, moves the marker left and keeps its world x (view x plus
        // pointer x) before confirming.
        waitUntil("the drop marker", 5000, new Condition() {
            public boolean holds() {
                return battle.choosingDrop;
            }
        });
        press(LEFT);
        int x = battle.viewX() + battle.pointerX;
        press(FIRE);
        // Bob gets car 1's turn and shoots in round and round + 1.
        for (int last = round + 2; round < last; round++) {
            assertEquals(1, bob.expect(21030).getInt(1007));
            bobFires(round, car(0).y);
        }
        Packet turn = bob.expect(21030);
        // The next turn packet must carry the chosen x under 1053, and alice's hand point must be
        // at that x; the animator frame picks hand offset 2 for frames up to 2, else 5.
        assertEquals(x, turn.getIntArray(1053)[0]);
        waitState(2);
        BattleRole alice = car(0);
        assertTrue(alice.active);
        assertEquals(x, alice.x + alice.handOffsets[alice.getAnimator().getFrame() <= 2 ? 2 : 5][0]);
    }

    @Test
    public void e_aCarKnockedOffTheMapDiesAndDropsBackInAtThePlaceChosen() throws Exception {
        // Round 3 is alice's and 4 bob's kill, so she drops back in over rounds 5 and 6.
        aliceFiresBobKills(3, battle.battleMap.layoutHeight); // no damage, a landing y at the bottom
        dropsBackIn(5);
    }

    @Test
    public void f_theEndShowsTheResultAndBothGoBackToTheRoom() throws Exception {
        // Five damage values of 255 kill alice in round 8; the end packet has 1 under 1040, and
        // the model must count one more loss and add the amount from 1041[0] to speed.
        int losses = battle.getModel().losses, gold = battle.getModel().speed;
        aliceFiresBobKills(7, car(0).y, 255, 255, 255, 255, 255);
        Packet end = bob.expect(21060);
        assertEquals(1, end.getInt(1040));
        waitState(7);
        assertEquals(losses + 1, battle.getModel().losses);
        assertEquals(gold + end.getIntArray(1041)[0], battle.getModel().speed);
        // Fire is pressed until the result screen gives way to the room.
        while (current() instanceof BattleScreen) {
            press(FIRE);
        }
        waitFor(RoomScreen.class, 5000);
        bob.send(PacketFactory.encodeLeaveBattle());
        assertEquals(0, bob.expect(21066).getInt(1));
    }

    @Test
    public void g_theNextLoadUsesTheCachedMapAndReplaysAShotAsItsShooterSawIt() throws Exception {
        // With an 8-byte map on bob's side, the battle can only load from the map alice keeps from
        // a_; it is removed once the screen is up.
        Battle.maps.put(1, new byte[8]);
        // Alice takes seat 3 and bob seat 0, each move answered with 20104, so car 1 is now alice.
        seat(3);
        bob.expect(20104);
        bob.send(PacketFactory.encodeChangeSeat(0, 0));
        bob.expect(20104);
        Battle.random.setSeed(1);
        startBattle(false);
        battle();
        Battle.maps.remove(1); // the stand-in serves the training map again
        assertEquals(0, bob.expect(21030).getInt(1007));
        // bob stands where alice stood and sends her first shot: alice's client replays it
        bob.send(PacketFactory.encodeUpdateFull(1, aliceShot.getIntArray(1016), aliceShot.getIntArray(1017),
                aliceShot.getIntArray(1032), aliceShot.getInt(1018), aliceShot.getInt(1019), aliceShot.getInt(1020),
                aliceShot.getInt(1036), 10, aliceShot.getIntArray(1022), aliceShot.getIntArray(1023), new int[2],
                new int[2], null));
        // Replaying the shot must give the same crater and the same damage to car 1 as b_
        // recorded.
        assertEquals(2, bob.expect(21030).getInt(1033));
        assertArrayEquals(crater, cells());
        assertEquals(damageToBob, car(1).maxHealth - car(1).health);
    }

    @Test
    public void h_anEarlyTurnWaitsForTheReplayBeforeIt() throws Exception {
        // Alice fires in round 2; after its replay the client waits in state 3 for round 3.
        aliceFires();
        bob.expect(21045);
        bob.send(PacketFactory.encodeReplayDone(2));
        assertEquals(3, bob.expect(21030).getInt(1033));
        waitState(3);
        // A round-4 turn (built with 100001) is handed over before the shot it follows (100000);
        // the round must stay at 3 for a second and reach 4 only after the shot.
        Reply turn = new Reply(21030);
        turn.put(1033, 4);
        turn.put(1007, 0);
        Reply shot = new Reply(21045);
        shot.put(1007, 0);
        shot.put(1027, car(0).health);
        shot.put(1016, new int[] { car(0).x });
        shot.put(1017, new int[] { car(0).y });
        shot.put(1032, new int[] { 2 });
        shot.put(1019, 255);
        battle.handleQueued(new Packet(turn.build(100001)));
        Thread.sleep(1000);
        assertEquals(3, field(battle, "round"));
        battle.handleQueued(new Packet(shot.build(100000)));
        waitUntil("round 4", 10000, new Condition() {
            public boolean holds() throws Exception {
                return (Integer) field(battle, "round") == 4;
            }
        });
    }

    @Test
    public void i_quittingGoesToTheLobbyWithALossAnd100Coins() throws Exception {
        // Quitting through SOFT_RIGHT, DOWN and FIRE costs a loss in the model and 100 star coins
        // on the server account.
        int losses = battle.getModel().losses, coins = server.accounts.get("13900000001").starCoins;
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        waitFor(BattleLobbyScreen.class, 5000);
        assertEquals(losses + 1, battle.getModel().losses);
        assertEquals(coins - 100, server.accounts.get("13900000001").starCoins);
        // Bob's shot in round 3 ends the battle for him; the 21060 packet carries 0 under 1040.
        bob.send(PacketFactory.encodeUpdateFull(3, new int[1], new int[1], new int[1], 45, 255, 0, 0, 10, null, null,
                new int[2], new int[2], null));
        Packet end = bob.expect(21060);
        assertEquals(0, end.getInt(1040));
        assertEquals(0, end.getIntArray(1041)[1]); // alice, car 1, left: no gold, no GP
        assertEquals(0, end.getIntArray(1042)[1]);
    }

    @Test
    public void j_aNewRevisionIsDownloadedAndABrokenMapGoesBackToTheLobby() throws Exception {
        // Revision 2 makes alice download the 8-byte map again, so the load fails with a text box
        // over MapSelectScreen and fire leads back to the lobby. Bob leaves the battle and the
        // room first so startBattle can create a room again.
        Battle.revision = 2;
        Battle.maps.put(1, new byte[8]);
        bob.send(PacketFactory.encodeLeaveBattle());
        bob.expect(21066);
        bob.send(PacketFactory.encodeLeaveRoom());
        bob.expect(20103);
        startBattle(true);
        waitUntil("the map load failed box", 10000, new Condition() {
            public boolean holds() throws Exception {
                return current() instanceof TextFieldScreen
                        && "\u5730\u56fe\u8f7d\u5165\u5931\u8d25".equals(field(current(), "text"));
            }
        });
        assertTrue(StarGun.gameCanvas.getScenes()[0] instanceof MapSelectScreen);
        pressUntil(FIRE, BattleLobbyScreen.class, 5000);
    }

    @Test
    public void k_aCarThatWalksOffTheMapDropsBackInOnTheGround() throws Exception {
        bob.send(PacketFactory.encodeLeaveBattle());
        bob.expect(21066);
        bob.send(PacketFactory.encodeLeaveRoom());
        bob.expect(20103);
        // Revision 3 with no map on bob's side serves the training map again.
        Battle.revision = 3;
        Battle.maps.remove(1);
        startBattle(true);
        battle();
        int round = 1;
        // One press lets the turn take the key, then LEFT is held until alice falls off or runs
        // out of energy and stops. Bob gets a shot packet whether or not she fired, confirms its
        // replay and shoots only while she lives; each pass covers two rounds.
        do { // alice holds left for as many turns as it takes
            assertEquals(0, bob.expect(21030).getInt(1007));
            waitState(2);
            press(LEFT); // a turn lets the key go
            hold(LEFT, true);
            waitUntil("alice's steps", 20000, new Condition() {
                public boolean holds() throws Exception {
                    return !car(0).active || car(0).energy == 0 && !car(0).getAnimator().isMoving();
                }
            });
            hold(LEFT, false);
            if (car(0).active) {
                aliceFires();
            }
            bob.expect(21045);
            bob.send(PacketFactory.encodeReplayDone(round));
            if (car(0).active) {
                assertEquals(1, bob.expect(21030).getInt(1007));
                bobFires(round + 1, car(0).y);
            }
            round += 2;
        } while (car(0).active);
        // The last pass ended two rounds after alice's turn, so bob's two rounds of the drop start
        // at round - 1.
        dropsBackIn(round - 1);
        BattleRole alice = car(0);
        int y = alice.y;
        Thread.sleep(1000);
        assertTrue(alice.active);
        // A second after the drop her y must be unchanged and inside the map: she stands on the
        // ground.
        assertEquals(y, alice.y);
        assertTrue(y < battle.battleMap.layoutHeight);
    }
}
