package stub;

import static game.EmulatorHarness.*;
import static org.junit.Assert.*;
import static stub.TwoPlayers.*;

import game.program.data.Packet;
import game.program.data.PacketFactory;
import game.program.screen.ProgramScreen;
import game.program.screen.TextFieldScreen;
import game.program.screen.dialog.BattleLobbyScreen;
import game.program.screen.dialog.BattleScreen;
import game.program.screen.dialog.MapSelectScreen;
import game.program.screen.dialog.RoomScreen;
import game.program.sprite.BattleRole;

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
    static Player bob;
    static BattleScreen battle;

    /** alice creates a room, bob joins and is ready, alice starts; bob has the map and is ready */
    static void startBattle(boolean create) throws Exception {
        if (create) {
            lobbyItem(1, 1);
            formOk("ab", "");
            waitFor(TextFieldScreen.class, 5000);
            press(FIRE);
            waitFor(RoomScreen.class, 3000);
            bob.send(PacketFactory.encodeStatus());
            bob.send(PacketFactory.encodeSetTitle(bob.expect(20107).getIntArray(121)[0], ""));
            assertEquals(0, bob.expect(20102).getInt(1));
        }
        bob.send(PacketFactory.encodeSetValue128(1));
        bob.expect(20121);
        roomButton(0);
        assertEquals(0, bob.expect(21005).getInt(1));
        bob.send(PacketFactory.encodeSetLevel(1));
        bob.send(PacketFactory.encodeFlagged(true, 0, 0));
    }

    static BattleScreen battle() throws Exception {
        return battle = (BattleScreen) waitFor(BattleScreen.class, 10000);
    }

    static void waitState(final int state) throws Exception {
        waitUntil("battle state " + state, 15000, new Condition() {
            public boolean holds() {
                return battle.state == state;
            }
        });
    }

    static BattleRole car(int i) throws Exception {
        return ((BattleRole[]) field(battle, "tanks"))[i];
    }

    /** bob's shot: from where he stands, 45 degrees to the left, the damage he reports to alice */
    static void bobFires(int round, int... damage) throws Exception {
        BattleRole b = car(1);
        int[] hit = new int[damage.length];
        bob.send(PacketFactory.encodeUpdateFull(round, new int[] { b.x }, new int[] { b.y }, new int[] { 5 }, 135, 60,
                0, 0, 10, damage.length == 0 ? null : hit, damage.length == 0 ? null : damage,
                new int[] { car(0).x, b.x }, new int[] { car(0).y, b.y }, null));
    }

    @BeforeClass
    public static void toTheRoom() throws Exception {
        enterLobby();
        bob = new Player("13900000002");
        assertNull(((ProgramScreen) current()).getProcessor().findScene(1));
        startBattle(true);
    }

    @Test
    public void a_theFirstLoadDownloadsTheMapIntoTheCache() throws Exception {
        battle();
        assertNotNull(battle.getProcessor().findScene(1));
        Packet turn = bob.expect(21030);
        assertEquals(1, turn.getInt(1033));
        assertEquals(0, turn.getInt(1007));
    }

    @Test
    public void b_onItsTurnAlicMovesAimsAndFiresAndBobGetsTheShot() throws Exception {
        waitState(2);
        int x = car(0).x;
        press(RIGHT);
        press(UP);
        press(FIRE);
        Thread.sleep(500);
        press(FIRE);
        Packet shot = bob.expect(21045);
        assertEquals(0, shot.getInt(1007));
        assertEquals(x, shot.getIntArray(1016)[0]);
        assertTrue(shot.getIntArray(1016)[shot.getIntArray(1016).length - 1] > x);
        assertTrue(shot.getInt(1019) <= 100);
        bob.send(PacketFactory.encodeInt50(1));
        assertEquals(1, bob.expect(21030).getInt(1007));
    }
}
