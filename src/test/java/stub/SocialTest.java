/*
 * Tests the client's mail, friend, block and search lists, opened from lobby menu 4, while bob
 * sends and reads over the protocol. The server-side lists from Social.of(name) are checked and
 * also edited directly to set up or clean up a case. Each test ends back in the lobby through
 * toLobby or SOFT_RIGHT, which the next test's lobbyItem call depends on, and the tests run in
 * name order.
 */
package stub;

import static game.EmulatorHarness.*;
import static org.junit.Assert.*;
import static stub.TwoPlayers.*;

import game.program.GameConfig;
import game.program.StarGun;
import game.program.data.PacketFactory;
import game.program.screen.ItemListScreen;
import game.program.screen.TextFieldScreen;
import game.program.screen.dialog.BattleLobbyScreen;
import game.program.screen.dialog.MatchResultScreen;
import game.program.screen.dialog.RoomScreen;

import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Friends, search, block list and mail: alice plays in MicroEmulator, bob speaks the protocol. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialTest {
    static Player bob;

    @BeforeClass
    public static void aliceInTheLobbyBobOnline() throws Exception {
        enterLobby();
        bob = new Player("13900000002");
    }

    /**
     * Waits up to 3 seconds for a box and compares its text, leaving the box open.
     */
    static void box(String text) throws Exception {
        assertEquals(text, field(waitFor(TextFieldScreen.class, 3000), "text"));
    }

    static ItemListScreen list() throws Exception {
        return (ItemListScreen) waitFor(ItemListScreen.class, 3000);
    }

    static Object first() throws Exception {
        // The first row of the list currently shown.
        return ((Vector) field(list(), "items")).elementAt(0);
    }

    /** opens the menu of the list's row and picks an item */
    static void rowItem(int item) throws Exception {
        press(FIRE);
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        // The second FIRE takes the highlighted entry, counting from 0.
        press(FIRE);
    }

    /** a letter's Form: the recipient, then the text */
    static void letter(String text) throws Exception {
        // The pause lets the letter Form become current before field 1 is filled and the form is
        // submitted.
        Thread.sleep(300);
        ((TextField) ((Form) StarGun.getDisplay().getCurrent()).get(1)).setString(text);
        formOk();
    }

    /**
     * Polls the server's inbox for who until it holds exactly this many letters.
     */
    static void inbox(final String who, final int letters) throws Exception {
        waitUntil(who + "'s letters", 3000, new Condition() {
            public boolean holds() {
                return Social.of(who).inbox.size() == letters;
            }
        });
    }

    static void toLobby() throws Exception {
        // FIRE is pressed repeatedly until the lobby shows or 3 seconds pass, since boxes and
        // lists may stand in between.
        pressUntil(FIRE, BattleLobbyScreen.class, 3000);
    }

    @Test
    public void a_emptyListsShowTheirBoxes() throws Exception {
        // Each empty list shows a box instead of rows. The mailbox box is left with SOFT_LEFT, the
        // others with FIRE.
        lobbyItem(4, 0);
        box("\u60a8\u6ca1\u6709\u4fe1\u4ef6");
        press(SOFT_LEFT);
        waitFor(BattleLobbyScreen.class, 3000);
        lobbyItem(4, 1);
        box("\u60a8\u6ca1\u6709\u597d\u53cb");
        toLobby();
        lobbyItem(4, 2);
        box("\u60a8\u6ca1\u6709\u5c4f\u853d\u73a9\u5bb6");
        toLobby();
    }

    @Test
    public void b_searchViewAndAddAsFriend() throws Exception {
        lobbyItem(4, 3);
        // No online nickname contains zz, so a box quoting the search is shown. The search for "b"
        // then lists bob first.
        formOk("zz");
        box("\u6ca1\u6709\u6635\u79f0\u5305\u542bzz\u7684\u7528\u6237\u5728\u7ebf");
        toLobby();
        lobbyItem(4, 3);
        formOk("b");
        assertEquals("bob", first());
        // Row entry 0 views the player and entry 1 adds him. The server's friend list must then be
        // exactly [bob].
        rowItem(0);
        waitFor(MatchResultScreen.class, 3000);
        press(FIRE);
        rowItem(1);
        box("bob is now your friend");
        assertEquals(Arrays.asList("bob"), Social.of("alice").friends);
        press(FIRE);
        press(SOFT_RIGHT);
        waitFor(BattleLobbyScreen.class, 3000);
    }

    @Test
    public void c_friendListViewLetterDelete() throws Exception {
        lobbyItem(4, 1);
        // bob's row shows state 1 in the friend list.
        assertEquals(1, ((int[]) field(list(), "rowStates"))[0]);
        rowItem(0);
        waitFor(MatchResultScreen.class, 3000);
        press(FIRE);
        list();
        rowItem(1);
        // The letter reaches bob's server inbox, and bob's mail list names alice as the first
        // sender under key 370.
        letter("hello bob");
        inbox("bob", 1);
        bob.send(PacketFactory.encodeMailList("bob"));
        assertEquals("alice", bob.expect(20040).getStringArray(370)[0]);
        // bob's inbox is emptied so that later counts start at zero.
        Social.of("bob").inbox.clear();
        // Entry 2 deletes the friend and FIRE confirms. The list then shows the empty-friends box,
        // and the server list is empty.
        rowItem(2);
        press(FIRE);
        box("\u60a8\u6ca1\u6709\u597d\u53cb");
        assertEquals(Collections.emptyList(), Social.of("alice").friends);
        toLobby();
    }

    @Test
    public void d_mailReadReplyDelete() throws Exception {
        bob.send(PacketFactory.encodeMailSend("alice", "hi alice"));
        // The new-mail flag is set by bob's letter and cleared by opening the mailbox.
        waitUntil("the new-mail sign", 3000, () -> GameConfig.newMail);
        lobbyItem(4, 0);
        assertEquals("bob", first());
        assertFalse(GameConfig.newMail);
        rowItem(0);
        box("hi alice");
        // SOFT_LEFT on the letter's box starts a reply to the sender.
        press(SOFT_LEFT);
        letter("hi bob");
        inbox("bob", 1);
        bob.send(PacketFactory.encodeMailRead("alice"));
        // bob reading his mail gets alice's reply text under key 2.
        assertEquals("hi bob", bob.expect(20041).getString(2));
        press(FIRE);
        list();
        // Entry 1 deletes the letter, which empties both the list and alice's server inbox.
        rowItem(1);
        box("\u60a8\u6ca1\u6709\u4fe1\u4ef6");
        assertEquals(0, Social.of("alice").inbox.size());
        toLobby();
    }

    @Test
    public void e_aBlockedPlayersLettersAndLinesStayOutUntilUnblocked() throws Exception {
        // bob is blocked on the server side directly, with no client action.
        Social.of("alice").blocked.add("bob");
        bob.send(PacketFactory.encodeMailSend("alice", "let me in"));
        bob.send(PacketFactory.encodeLobbyChat("hi"));
        bob.send(PacketFactory.encodeMailList("bob")); // answered after the two above
        bob.expect(20040);
        // The 500 ms give alice's side time to show anything that got through.
        Thread.sleep(500);
        assertEquals(0, Social.of("alice").inbox.size());
        assertFalse(GameConfig.newMail);
        assertFalse(((Vector) field(current(), "chatHistory")).contains("bob:hi"));
        lobbyItem(4, 2);
        list();
        // Entry 1 unblocks bob. After that his letter has to arrive, and it is cleared again for
        // the next test.
        rowItem(1);
        box("\u60a8\u6ca1\u6709\u5c4f\u853d\u73a9\u5bb6");
        assertEquals(Collections.emptyList(), Social.of("alice").blocked);
        toLobby();
        bob.send(PacketFactory.encodeMailSend("alice", "let me in"));
        inbox("alice", 1);
        Social.of("alice").inbox.clear();
    }

    @Test
    public void f_listPagesBothWays() throws Exception {
        // With nine friends, f0 to f8, RIGHT jumps from row 0 to row 4, LEFT goes back to 0, and
        // LEFT from row 0 wraps to row 8, the last.
        for (int i = 0; i < 9; i++) {
            Social.of("alice").friends.add("f" + i);
        }
        lobbyItem(4, 1);
        ItemListScreen l = list();
        press(RIGHT);
        assertEquals(4, l.getSelectedIndex());
        press(LEFT);
        assertEquals(0, l.getSelectedIndex());
        press(LEFT);
        assertEquals(8, l.getSelectedIndex());
        // The friends are removed on the server before leaving, so later tests see an empty list.
        Social.of("alice").friends.clear();
        press(SOFT_RIGHT);
        waitFor(BattleLobbyScreen.class, 3000);
    }

    @Test
    public void g_roomAddFriendAndFriendsButton() throws Exception {
        lobbyItem(1, 1);
        formOk("ab", "");
        waitFor(TextFieldScreen.class, 5000);
        // FIRE is pressed past the creation box until the room shows. bob then joins the first
        // listed room, which must return 0 under key 1.
        pressUntil(FIRE, RoomScreen.class, 3000);
        bob.send(PacketFactory.encodeRoomList());
        bob.send(PacketFactory.encodeJoinRoom(bob.expect(20107).getIntArray(121)[0], ""));
        assertEquals(0, bob.expect(20102).getInt(1));
        // The pause gives alice's room screen time to list bob before his seat is picked.
        Thread.sleep(500);
        // Seat 1 is bob's, and the second entry of his seat menu adds him as a friend.
        seat(1);
        press(DOWN);
        press(FIRE);
        box("bob is now your friend");
        pressUntil(FIRE, RoomScreen.class, 3000);
        // Room button 4 opens the friend list, where bob must be the first row, and SOFT_RIGHT
        // returns to the room.
        roomButton(4);
        assertEquals("bob", first());
        press(SOFT_RIGHT);
        waitFor(RoomScreen.class, 3000);
    }
}
