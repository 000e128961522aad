/*
 * Drives the game client's battle lobby through the emulator harness while bob, a second account
 * that speaks the protocol directly, shares the same server. The tests cover room-list paging,
 * lobby chat, self-refresh, locked rooms, quick join, the system menu and leaving the zone. Each
 * test starts and ends in the lobby, so the NAME_ASCENDING order holds the class together, and z_
 * must run last because it leaves the client in a battle load. Rooms are seeded by editing
 * Rooms.rooms directly, then a refresh is asked for and rooms(n) waits for the client's list to
 * match.
 */
package stub;

import static game.EmulatorHarness.*;
import static org.junit.Assert.*;
import static stub.TwoPlayers.*;

import game.program.GameConfig;
import game.program.data.Packet;
import game.program.data.PacketFactory;
import game.program.model.Role;
import game.program.screen.TextFieldScreen;
import game.program.screen.dialog.AccountScreen;
import game.program.screen.dialog.BattleLoadDialog;
import game.program.screen.dialog.BattleLobbyScreen;
import game.program.screen.dialog.ItemChoiceDialog;
import game.program.screen.dialog.MatchResultScreen;
import game.program.screen.dialog.RoomScreen;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The lobby of zone 1 as alice sees it in MicroEmulator; bob (the test) is the other player. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LobbyTest {
    /**
     * Shared by every test, so any room bob creates has to be left again before the test ends or
     * it shows up in the next test's list.
     */
    static Player bob;
    static BattleLobbyScreen lobby;

    @BeforeClass
    public static void enter() throws Exception {
        // The cast assumes enterLobby leaves the lobby as the current screen.
        enterLobby();
        lobby = (BattleLobbyScreen) current();
        bob = new Player("13900000002");
    }

    /**
     * Polls for up to 5 seconds until the shown lobby lists exactly n rooms; a null roomList
     * counts as not loaded yet, so rooms(0) passes only once a list has arrived empty.
     */
    static void rooms(final int n) throws Exception {
        waitUntil(n + " rooms listed", 5000, new Condition() {
            public boolean holds() throws Exception {
                // The static lobby is reassigned on every poll, so later field reads go to
                // whichever lobby screen is shown at that moment.
                lobby = (BattleLobbyScreen) shown(BattleLobbyScreen.class);
                String[][] list = (String[][]) field(lobby, "roomList");
                return list != null && list.length == n;
            }
        });
    }

    @Test
    public void a_theListPageIsKeptInRangeAfterARefresh() throws Exception {
        // The list is changed while holding the lock on server, so the change is atomic with
        // respect to any other code that locks server.
        synchronized (server) {
            for (int i = 1; i <= 7; i++) {
                Rooms.Room r = new Rooms.Room();
                // Seven rooms, ids 101 to 107, all in zone 1 with names r1 to r7 and an empty
                // password.
                r.id = 100 + i;
                r.zone = 1;
                r.name = "r" + i;
                r.password = "";
                Rooms.rooms.add(r);
            }
        }
        // Called after each server-side change so the client fetches the list again.
        lobbyItem(1, 0);
        rooms(7);
        // These keys move the cursor onto the second page, which exists because 7 rooms do not fit
        // on one page.
        press(UP);
        press(RIGHT);
        press(DOWN);
        press(DOWN);
        assertEquals(1, field(lobby, "pageIndex"));
        synchronized (server) {
            // Clearing indices 4 to 6 leaves r1 to r4. Page 1 would now lie past the end, so the
            // lobby has to fall back to page 0. Together with the 7-room case, this means a page
            // holds between 4 and 6 rooms.
            Rooms.rooms.subList(4, 7).clear();
        }
        lobbyItem(1, 0);
        rooms(4);
        assertEquals(0, field(lobby, "pageIndex"));
        synchronized (server) {
            // An empty server list must still be loaded as a non-null list of length 0.
            Rooms.rooms.clear();
        }
        lobbyItem(1, 0);
        rooms(0);
    }

    @Test
    public void b_lobbyChatBothWays() throws Exception {
        lobbyItem(3, 0);
        formOk("hello");
        // The broadcast is checked by its content: the sender under key 223 and the text under key
        // 2.
        Packet said = bob.expect(20153);
        assertEquals("alice", said.getString(223));
        assertEquals("hello", said.getString(2));
        bob.send(PacketFactory.encodeLobbyChat("hi"));
        // Chat arrives asynchronously, so the test polls instead of checking the history once.
        waitUntil("bob's line", 3000, new Condition() {
            public boolean holds() throws Exception {
                return ((Vector) field(lobby, "chatHistory")).contains("bob:hi");
            }
        });
        // With "bob:hi" and these ten lines, at least eleven lines have arrived. Waiting for line9
        // first makes sure all of them are in before the size is checked.
        for (int i = 0; i < 10; i++) {
            bob.send(PacketFactory.encodeLobbyChat("line" + i));
        }
        waitUntil("bob's last line", 3000, new Condition() {
            public boolean holds() throws Exception {
                return ((Vector) field(lobby, "chatHistory")).contains("bob:line9");
            }
        });
        assertEquals(10, ((Vector) field(lobby, "chatHistory")).size()); // the oldest lines are dropped
    }

    @Test
    public void c_theListRefreshesByItself() throws Exception {
        // With idleSeconds at 1, the lobby refreshes on its own, so bob's new room appears without
        // a manual refresh. It is set back to 60 so later tests don't see the list change under
        // them.
        GameConfig.idleSeconds = 1;
        bob.send(PacketFactory.encodeCreateRoom("tm", "", 0));
        bob.expect(20101);
        rooms(1);
        GameConfig.idleSeconds = 60;
        // bob leaves, which removes his room before the next test counts rooms.
        bob.send(PacketFactory.encodeLeaveRoom());
        bob.expect(20103);
    }

    @Test
    public void d_lockedRoomThenReadyThenKicked() throws Exception {
        // A locked room with password "12", which is then opened once with a wrong password and
        // once with the right one.
        bob.send(PacketFactory.encodeCreateRoom("lk", "12", 0));
        bob.expect(20101);
        lobbyItem(1, 0);
        rooms(1);
        press(UP);
        press(FIRE);
        // A wrong password leads to an error box, and FIRE closes it back to the lobby.
        formOk("99");
        TextFieldScreen box = (TextFieldScreen) shown(TextFieldScreen.class);
        assertEquals("Wrong password", field(box, "text"));
        press(FIRE);
        shown(BattleLobbyScreen.class);
        press(FIRE);
        // The right password first shows a box, and dismissing it enters the room.
        formOk("12");
        shown(TextFieldScreen.class);
        press(FIRE);
        shown(RoomScreen.class);
        // As a guest, alice's first room button readies her, and bob sees a packet naming her.
        roomButton(0);
        Packet ready = bob.expect(20121);
        assertEquals("alice", ready.getString(223));
        // bob, as owner, kicks alice, and the client has to return to the lobby.
        bob.send(PacketFactory.encodeKick("alice"));
        bob.expect(20105);
        shown(BattleLobbyScreen.class);
        bob.send(PacketFactory.encodeLeaveRoom());
        bob.expect(20103);
    }

    @Test
    public void e_quickJoinAutoReadyViewAndTheOwnerSeatPasses() throws Exception {
        bob.send(PacketFactory.encodeCreateRoom("qj", "", 0));
        bob.expect(20101);
        // A tap at (6,205) is the quick-join route this test uses, and it puts alice into bob's
        // open room.
        tap(6, 205);
        RoomScreen room = (RoomScreen) shown(RoomScreen.class);
        // The room screen's private idleSeconds is set to 1 by reflection, so alice's ready packet
        // is sent within a second without any key press.
        java.lang.reflect.Field idle = RoomScreen.class.getDeclaredField("idleSeconds");
        idle.setAccessible(true);
        idle.setInt(room, 1);
        assertEquals("alice", bob.expect(20121).getString(223));
        // Seat 0 holds bob, the owner, and FIRE there opens his result screen.
        seat(0);
        press(FIRE);
        shown(MatchResultScreen.class);
        press(FIRE);
        shown(RoomScreen.class);
        // When bob leaves, ownership must pass to alice, the only player left, which is seen as
        // her Role becoming flipped.
        bob.send(PacketFactory.encodeLeaveRoom());
        bob.expect(20103);
        // The same Vector is polled each time, so this relies on the room screen updating its
        // players list in place.
        final Vector players = (Vector) field(room, "players");
        waitUntil("alice owning the room", 3000, new Condition() {
            public boolean holds() {
                return players.size() == 1 && ((Role) players.elementAt(0)).flipped;
            }
        });
        // Room button 5 takes alice back to the lobby.
        roomButton(5);
        shown(BattleLobbyScreen.class);
    }

    @Test
    public void f_systemMenu() throws Exception {
        // System menu entries: 1 opens a result screen, 2 opens a box, 0 a list where DOWN FIRE
        // DOWN FIRE sets equipmentQuality to 2, and 3 the account screen.
        lobbyItem(5, 1);
        shown(MatchResultScreen.class);
        press(FIRE);
        shown(BattleLobbyScreen.class);
        lobbyItem(5, 2);
        shown(TextFieldScreen.class);
        press(FIRE);
        shown(BattleLobbyScreen.class);
        lobbyItem(5, 0);
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals(2, GameConfig.equipmentQuality);
        lobbyItem(5, 3);
        shown(AccountScreen.class);
        // The account screen is closed through its command with this label.
        formCommand("\u8fd4\u56de");
        shown(BattleLobbyScreen.class);
    }

    @Test
    public void g_leaveTheZoneAndComeBack() throws Exception {
        // Entry 4 leaves the zone. The choice dialog's first entry, taken with FIRE, brings the
        // client back into the lobby.
        lobbyItem(5, 4);
        shown(ItemChoiceDialog.class);
        press(FIRE);
        shown(BattleLobbyScreen.class);
    }

    @Test
    public void z_theOwnerAloneStartsTheTraining() throws Exception {
        // Entry 1,1 creates a room named solo with no password. With the owner alone, the start
        // button has to lead to the battle load, which is why this test runs last.
        lobbyItem(1, 1);
        formOk("solo", "");
        shown(RoomScreen.class);
        roomButton(0);
        waitFor(BattleLoadDialog.class, 3000);
    }
}
