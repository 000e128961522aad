/*
 * Sets up a room that alice creates in the client and bob joins over the protocol, then checks
 * seats, ready rules, car, items, map, chat and the start. The tests run in name order and each
 * relies on the state the previous one left: after c_ bob is ready and alice is back in seat 0, so
 * z_ can start the battle. player(name) reads the room screen's players list to see what the
 * client shows, and bob.expect checks what the server forwarded.
 */
package stub;

import static game.EmulatorHarness.*;
import static org.junit.Assert.*;
import static stub.TwoPlayers.*;

import game.program.data.Packet;
import game.program.data.PacketFactory;
import game.program.model.Role;
import game.program.screen.TextFieldScreen;
import game.program.screen.dialog.BattleLoadDialog;
import game.program.screen.dialog.CarSelectDialog;
import game.program.screen.dialog.ItemSelectDialog;
import game.program.screen.dialog.MatchResultScreen;
import game.program.screen.dialog.RoomScreen;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A room that alice (in MicroEmulator) creates and owns; bob (the test) joins it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomTest {
    static Player bob;
    static RoomScreen room;

    @BeforeClass
    public static void aliceCreatesBobJoins() throws Exception {
        enterLobby();
        // Entry 1,1 creates the room "ab" with an empty password. The box that follows is
        // dismissed before the room screen appears.
        lobbyItem(1, 1);
        formOk("ab", "");
        shown(TextFieldScreen.class);
        press(FIRE);
        room = (RoomScreen) shown(RoomScreen.class);
        bob = new Player("13900000002");
        bob.send(PacketFactory.encodeRoomList());
        // bob asks for the room list, takes the first room id from key 121 of the reply and joins
        // with an empty password. The join reply must carry 0 under key 1.
        bob.send(PacketFactory.encodeJoinRoom(bob.expect(20107).getIntArray(121)[0], ""));
        assertEquals(0, bob.expect(20102).getInt(1));
    }

    /**
     * Polls for up to 3 seconds until the room screen lists a Role with this name. The one-element
     * array lets the anonymous Condition hand the match back, and if names repeat, the last match
     * wins.
     */
    static Role player(final String name) throws Exception {
        final Role[] found = new Role[1];
        waitUntil(name + " in the room", 3000, new Condition() {
            public boolean holds() throws Exception {
                Vector players = (Vector) field(room, "players");
                for (int i = 0; i < players.size(); i++) {
                    if (((Role) players.elementAt(i)).roleName.equals(name)) {
                        found[0] = (Role) players.elementAt(i);
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    @Test
    public void a_theOtherJoinsTheOtherCamp() throws Exception {
        // bob joins at level 1 facing 1, and alice as the owner is flipped, the same flag the
        // lobby tests watch when ownership passes.
        assertEquals(1, player("bob").level);
        assertEquals(1, player("bob").facing);
        assertTrue(player("alice").flipped);
    }

    @Test
    public void b_takeAFreeSeatOnTheOtherSide() throws Exception {
        // Moving alice to seat 3 is forwarded to bob with her name and seat 3 under key 120. Her
        // facing then becomes 1, the same as bob's, so both now sit on one side.
        seat(3);
        Packet moved = bob.expect(20104);
        assertEquals("alice", moved.getString(223));
        assertEquals(3, moved.getInt(120));
        waitUntil("alice on the right", 3000, new Condition() {
            public boolean holds() throws Exception {
                return player("alice").facing == 1;
            }
        });
    }

    @Test
    public void c_startNeedsEveryoneReadyAndEqualSides() throws Exception {
        // bob is not ready yet, so the start button does nothing, and 500 ms later the room is
        // still the current screen.
        roomButton(0);
        Thread.sleep(500);
        assertSame(room, current());
        bob.send(PacketFactory.encodeReady(1));
        bob.expect(20121);
        // Everyone is ready now, but both players sit on one side, so the start is refused with a
        // box instead of a battle.
        roomButton(0);
        TextFieldScreen box = (TextFieldScreen) shown(TextFieldScreen.class);
        assertEquals("\u4eba\u5458\u6570\u76ee\u4e0d\u7b26", field(box, "text"));
        press(FIRE);
        // alice returns to seat 0, which leaves the sides equal for z_.
        seat(0);
        assertEquals(0, bob.expect(20104).getInt(120));
    }

    @Test
    public void d_carIsSeenByTheOther() throws Exception {
        roomButton(1);
        shown(CarSelectDialog.class);
        // RIGHT then FIRE picks the next car, and bob receives the change with 0 under key 1007
        // and 2 under key 131.
        press(RIGHT);
        press(FIRE);
        Packet car = bob.expect(20031);
        assertEquals(0, car.getInt(1007));
        assertEquals(2, car.getInt(131));
    }

    @Test
    public void e_battleItems() throws Exception {
        roomButton(2);
        shown(ItemSelectDialog.class);
        // FIRE picks the first item and SOFT_LEFT confirms. The check goes to the server account,
        // whose first skill slot becomes 1.
        press(FIRE);
        press(SOFT_LEFT);
        waitUntil("the items at the server", 3000, new Condition() {
            public boolean holds() {
                return server.accounts.get("13900000001").skills[0] == 1;
            }
        });
    }

    @Test
    public void f_ownerChangesTheMap() throws Exception {
        // DOWN moves focus between areas until area 1, where RIGHT changes the map. bob is sent
        // the new map 2 under key 1037.
        while ((Integer) field(room, "focusArea") != 1) {
            press(DOWN);
        }
        press(RIGHT);
        assertEquals(2, bob.expect(20106).getInt(1037));
    }

    @Test
    public void g_roomChat() throws Exception {
        roomButton(3);
        formOk("hi");
        // Room chat reaches bob as a single "name:text" string under key 2, unlike the lobby
        // broadcast, which carries the name separately.
        assertEquals("alice:hi", bob.expect(20152).getString(2));
    }

    @Test
    public void h_viewAnotherPlayer() throws Exception {
        // Seat 1 is bob's, and FIRE opens his result screen, which FIRE closes again.
        seat(1);
        press(FIRE);
        shown(MatchResultScreen.class);
        press(FIRE);
        shown(RoomScreen.class);
    }

    @Test
    public void z_startTakesEveryoneToTheBattleLoad() throws Exception {
        // With everyone ready and equal sides, the owner's start sends bob 0 under key 1, and the
        // client reaches the battle load within 5 seconds.
        roomButton(0);
        assertEquals(0, bob.expect(21005).getInt(1));
        waitFor(BattleLoadDialog.class, 5000);
    }
}
