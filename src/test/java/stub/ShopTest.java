/*
 * Seeds alice's server account, opens the item shop from the lobby, then drives one cursor through
 * browsing, try-on, buying, giving, selling, wearing and a points purchase. The tests run in name
 * order and each starts where the last left the cursor, so reordering or dropping one breaks the
 * rest. The shop's model is read for balances: speed tracks star coins, 1000 falling to 900 after
 * a buy, and magic tracks points. Private screen fields are read by name through get.
 */
package stub;

import static game.EmulatorHarness.*;
import static org.junit.Assert.*;
import static stub.TwoPlayers.*;

import game.program.model.BattleInfo;
import game.program.model.Role;
import game.program.model.SpriteFrame;
import game.program.screen.TextFieldScreen;
import game.program.screen.dialog.BattleLobbyScreen;
import game.program.screen.dialog.ItemShopScreen;
import game.program.screen.dialog.RoomScreen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * alice (in MicroEmulator) opens the shop from the lobby with 1000 星币, 50 点券 and three hats of
 * her own, and uses it against the stand-in; alice2 gets her gift.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    static ItemShopScreen shop;
    static BattleInfo model;
    static StandInServer.Account alice;

    @BeforeClass
    public static void openTheShop() throws Exception {
        enterLobby();
        alice = server.accounts.get("13900000001");
        // Points start at 50, so the 30-point purchase in e_ leaves 20.
        alice.points = 50;
        // alice2 is created here as the receiver of the gift in f_.
        account("13900000003", "alice2", 0);
        for (int i = 3; i < 6; i++) {
            // Catalogue entries 3, 4 and 5 become three owned rows, which is why the player's own
            // list later counts 5 after two purchases.
            Shop.owned(alice).add(Shop.row(Shop.catalogue.get(i), 0));
        }
        // This tap opens the shop from the lobby.
        tap(64, 205);
        shop = (ItemShopScreen) waitFor(ItemShopScreen.class, 5000);
        // Waits until the tab bar has more than two frames, so the shop is drawn before its model
        // and fields are read.
        waitUntil("the shop drawn", 5000, () -> (Integer) get("tabBarFrameCount") > 2);
        model = shop.getModel();
    }

    static Object get(String name) throws Exception {
        return field(shop, name);
    }

    static SpriteFrame selected() throws Exception {
        return (SpriteFrame) get("selectedItem");
    }

    static Vector mine() throws Exception {
        // The first of itemLists is the player's own items, whose size changes with buying, giving
        // and selling.
        return ((Vector[]) get("itemLists"))[0];
    }

    /** opens the row's menu and picks an entry */
    static void menu(int entry) throws Exception {
        press(FIRE);
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        // The second FIRE takes the highlighted entry, counting from 0.
        press(FIRE);
    }

    /** the text of the box shown; the box is closed */
    static String box() throws Exception {
        // Waits up to 5 seconds for the box and reads its text first. FIRE is then pressed until
        // the box is no longer current, since closing it can take more than one press.
        TextFieldScreen box = (TextFieldScreen) waitFor(TextFieldScreen.class, 5000);
        String text = (String) field(box, "text");
        while (current() == box) {
            press(FIRE);
        }
        return text;
    }

    static void waitForWorn(final SpriteFrame[] slots, final boolean worn) throws Exception {
        // Polls the same array object, so this relies on the screen filling or emptying slot 0 in
        // place. worn true waits for an item, false for an empty slot.
        waitUntil("the reply", 5000, () -> (slots[0] != null) == worn);
    }

    @Test
    public void a_browseCategoriesAndPages() throws Exception {
        // RIGHT and DOWN reach a category with two pages, and RIGHT moves to page 1, where Crown
        // comes first.
        press(RIGHT);
        press(DOWN);
        assertEquals(2, get("pageCount"));
        press(RIGHT);
        assertEquals(1, get("pageIndex"));
        assertEquals("Crown", selected().name);
        assertEquals(30, selected().hpBonus);
        // The 50000 at the end is the price quoted in the refusal in c_.
        assertArrayEquals(new int[] { 0, 900, 0, 3000, 0, 50000 }, selected().sounds);
    }

    @Test
    public void b_tryOn() throws Exception {
        // The preview role's equipment array is polled by waitForWorn after the try-on entry.
        SpriteFrame[] preview = ((Role) get("equipModel")).equipments;
        menu(0);
        waitForWorn(preview, true);
        assertEquals("Crown", preview[0].name);
        // The Crown is worn in the preview with its first image loaded.
        assertNotNull(preview[0].images[0]);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        // Two SOFT_RIGHT presses close the preview and the menu, so the shop is back in state 0.
        assertEquals(0, get("state"));
    }

    @Test
    public void c_theServerRefusesWhatCannotBeAfforded() throws Exception {
        menu(1);
        // Two DOWN presses take the third price option, Crown's 50000. The server refuses it, and
        // the balance stays at 1000.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals("Not enough star coins: Crown costs 50000, you have 1000", box());
        assertEquals(1000, model.speed);
    }

    @Test
    public void d_buyWithStarCoinsForAWeek() throws Exception {
        // LEFT returns to page 0, where the first option buys a Red cap for 7 days: 1000 − 900 =
        // 100 star coins spent.
        press(LEFT);
        menu(1);
        press(FIRE);
        press(FIRE);
        assertEquals("You bought Red cap for 7 days", box());
        assertEquals(900, model.speed);
        assertEquals(7, ((SpriteFrame) mine().lastElement()).days);
    }

    @Test
    public void e_buyWithPointsForGood() throws Exception {
        press(DOWN);
        press(DOWN);
        menu(1);
        // Four DOWN presses pick the fifth option, the points price. Points go from 50 to 20, a
        // cost of 30, and star coins stay at 900.
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        press(FIRE);
        assertEquals("You bought Straw hat for good", box());
        assertEquals(20, model.magic);
        assertEquals(900, model.speed);
        assertEquals(0, ((SpriteFrame) mine().lastElement()).days);
    }

    @Test
    public void f_giveToAnotherPlayer() throws Exception {
        // Giving the Blue cap costs 120 (900 → 780), adds nothing to alice's own list, which stays
        // at 5, and becomes the receiver's first owned row.
        press(UP);
        menu(2);
        formOk("alice2");
        press(FIRE);
        press(FIRE);
        assertEquals("You gave alice2 Blue cap for 7 days", box());
        assertEquals(780, model.speed);
        assertEquals(5, mine().size());
        assertEquals("Blue cap", Shop.owned(server.accounts.get("13900000003")).get(0).item.name);
    }

    @Test
    public void g_sellTheOnlyItemOfTheLastPage() throws Exception {
        // These keys move to the last page of alice's own items, which holds only the Straw hat.
        press(UP);
        press(UP);
        press(LEFT);
        press(DOWN);
        press(RIGHT);
        menu(2);
        press(FIRE);
        // Selling returns 750 star coins: 780 + 750 = 1530. The own list drops to 4, and the
        // emptied last page sends pageIndex back to 0.
        assertEquals("You sold Straw hat for 750 star coins", box());
        assertEquals(1530, model.speed);
        assertEquals(4, mine().size());
        assertEquals(0, get("pageIndex"));
    }

    @Test
    public void h_aSelectOnTheRowOfTheItemJustSoldDoesNothing() throws Exception {
        // Three DOWN presses reach a row whose item is sold, leaving 3. The FIRE on the now empty
        // row must neither print an exception nor leave the shop.
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        menu(2);
        press(FIRE);
        box();
        assertEquals(3, mine().size());
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard error is captured so that a printed stack trace fails the test, and it is
        // restored in finally so later output is not lost.
        System.setErr(new PrintStream(printed));
        try {
            press(FIRE); // the row under the cursor is empty now
        } finally {
            System.setErr(err);
        }
        assertFalse(printed.toString(), printed.toString().contains("Exception"));
        assertSame(shop, current());
        press(DOWN); // back to row 0
    }

    @Test
    public void i_wearAndRemove() throws Exception {
        // Wear toggles: the server records item 104 in slot 0, the second toggle clears it to −1,
        // and the third leaves it worn for k_.
        menu(1);
        waitForWorn(model.items, true);
        assertEquals(104, alice.equipped[0]);
        menu(1);
        waitForWorn(model.items, false);
        assertEquals(-1, alice.equipped[0]);
        menu(1);
        waitForWorn(model.items, true);
    }

    @Test
    public void j_pointsBySmsStayUnpaid() throws Exception {
        // SOFT_LEFT opens the points purchase and SOFT_RIGHT cancels it, staying in the shop. The
        // second try goes on to the SMS, which is not sent, so points stay at 20 in both the
        // client and the server.
        press(SOFT_LEFT);
        press(SOFT_RIGHT);
        assertSame(shop, current());
        press(SOFT_LEFT);
        press(FIRE);
        assertEquals("The SMS was not sent: no points were bought", box());
        assertEquals(20, model.magic);
        assertEquals(20, alice.points);
    }

    @Test
    public void k_leaveAndTheRoomShowsWhatIsWorn() throws Exception {
        // alice leaves the shop and creates room "ab". Her Role in seat 0 must show the Iron
        // helmet in slot 0, the item that i_ left worn.
        press(SOFT_RIGHT);
        waitFor(BattleLobbyScreen.class, 3000);
        lobbyItem(1, 1);
        formOk("ab", "");
        box();
        RoomScreen room = (RoomScreen) waitFor(RoomScreen.class, 3000);
        Role me = (Role) ((Vector) field(room, "players")).elementAt(0);
        assertEquals("Iron helmet", me.equipments[0].name);
    }
}
