package game.program.screen.dialog;

import static game.EmulatorHarness.*;
import static org.junit.Assert.*;

import game.module.rms.RmsStore;
import game.program.FormNavigator;
import game.program.GameConfig;
import game.program.StarGun;
import game.program.screen.TextFieldScreen;
import game.program.sprite.MarkerSprite;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import stub.StandInServer;

/**
 * Register, log in and the zone list, in MicroEmulator against the stand-in server.
 * The server takes client versions below 1.5 as too old and below 1.20 as outdated.
 */
public class AccountJobsTest {
    /**
     * Seeded accounts, used as [0] phone number, [1] password, [2] UUID and [3] nickname.
     */
    static final String[] STAR = StandInServer.SEED[0], NEO = StandInServer.SEED[1];
    static RmsStore rms;

    @BeforeClass
    public static void boot() throws Exception {
        // start(0) returns the port the server listens on, which becomes the JAD's Server address.
        start(new StandInServer("1.5", "1.20").start(0));
        rms = StarGun.gameCanvas.getRmsStore();
    }

    /** The main menu, offline, with this stored account, UUID and role flag. */
    static void menu(String number, String password, String uuid, String roleDone) throws Exception {
        // Every test starts offline with no Form shown, so it does not depend on where the
        // previous test stopped.
        StarGun.gameCanvas.getSocket().disconnect();
        FormNavigator.getInstance().back(false);
        rms.putString("PhoneNumber", number);
        rms.putString("PassWord", password);
        rms.putString("UUId", uuid);
        // An empty ROLE_DONE means the role has not been created; a successful creation stores
        // "Done".
        rms.putString("ROLE_DONE", roleDone);
        newMainMenu();
        press(FIRE); // "start"
    }

    /** After a login the zone list opens with the own profile over it; closes the profile. */
    static ItemChoiceDialog zoneList() throws Exception {
        waitFor(MatchResultScreen.class, 10000);
        Thread.sleep(300);
        press(FIRE);
        return (ItemChoiceDialog) waitFor(ItemChoiceDialog.class, 5000);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Chooses a command of the Form that AccountScreen shows, after filling its text field. */
    static void form(AccountScreen a, String command, String text) throws Exception {
        // The Form's first item is taken as the TextField to fill.
        if (text != null) {
            ((TextField) FormNavigator.getInstance().getForm().get(0)).setString(text);
        }
        // Calls the screen's own command listener with its private Command field, as choosing that
        // command would.
        a.commandAction((Command) field(a, command), FormNavigator.getInstance().getForm());
    }

    static void waitForState(final AccountScreen a, final int state) throws Exception {
        waitUntil("account state " + state, 10000, new Condition() {
            public boolean holds() throws Exception {
                Form f = FormNavigator.getInstance().getForm();
                // For state 2 it also waits for a Form whose first item is a TextField, so that
                // form() can fill it.
                return field(a, "state").equals(state) && (state != 2 || f != null && f.get(0) instanceof TextField);
            }
        });
        Thread.sleep(200);
    }

    @Test
    public void newPlayerRegistersAndReachesTheZoneList() throws Exception {
        // No stored account: the new-player path.
        menu("", "", "", "");
        press(DOWN);
        press(FIRE); // "skip" the training
        AccountScreen a = (AccountScreen) waitFor(AccountScreen.class, 5000);
        form(a, "rejectCommand", null); // the user agreement: reject returns to the menu
        waitFor(MenuScreen.class, 5000);
        Thread.sleep(300);
        // Start again, then DOWN and FIRE to skip the training a second time.
        press(FIRE);
        press(DOWN);
        press(FIRE);
        a = (AccountScreen) waitFor(AccountScreen.class, 5000);
        form(a, "agreeCommand", null);
        waitFor(TextFieldScreen.class, 10000); // 20013, 20015, 20007 -> 20010: registered
        // Registration stored a password.
        assertTrue(rms.getString("PassWord").length() > 0);
        press(FIRE);
        waitForState(a, 2);
        // Ann is entered as the nickname.
        form(a, "okCommand", "Ann");
        waitForState(a, 4);
        // RIGHT changes the choice at the gender step, and FIRE confirms it.
        press(RIGHT);
        press(FIRE); // 20008 -> 20012
        waitFor(TextFieldScreen.class, 10000);
        assertEquals("Done", rms.getString("ROLE_DONE"));
        press(FIRE); // 20001 -> 20002
        zoneList();
        // The profile model carries the new nickname.
        assertEquals("Ann", StarGun.gameCanvas.getModel().description);
        assertEquals(1, StarGun.gameCanvas.getModel().price);
    }

    @Test
    public void returningPlayerLogsInToTheZoneList() throws Exception {
        // A stored account with a created role logs in straight from start.
        menu(STAR[0], STAR[1], "", "Done");
        zoneList();
        assertEquals(STAR[3], StarGun.gameCanvas.getModel().description);
        assertEquals(STAR[0], StarGun.gameCanvas.getModel().title);
    }

    @Test
    public void unfinishedRoleGoesToTheNicknameAndCreatesTheRole() throws Exception {
        // An account and UUID are stored but no role exists, so start leads to the nickname step.
        menu(NEO[0], NEO[1], NEO[2], "");
        AccountScreen a = (AccountScreen) waitFor(AccountScreen.class, 5000);
        waitForState(a, 2);
        form(a, "okCommand", "Neo");
        waitForState(a, 4);
        MIDletBridge.getMIDletAccess().pauseApp(); // a resume at the gender step shows the canvas
        MIDletBridge.getMIDletAccess().startApp();
        waitForDisplay(StarGun.gameCanvas);
        press(FIRE); // connects; packet 6 with a stored UUID and account sends 20008
        waitFor(TextFieldScreen.class, 10000);
        assertEquals("Done", rms.getString("ROLE_DONE"));
    }

    @Test
    public void versionPrompt() throws Exception {
        String version = GameConfig.clientVersion;
        try {
            GameConfig.clientVersion = "1.19"; // may update: yes/no, "no" goes on
            menu(STAR[0], STAR[1], "", "Done");
            // Waits for the MenuScreen of game.program.screen, a different class from this
            // package's main menu, which here holds the yes/no choice.
            waitFor(game.program.screen.MenuScreen.class, 10000);
            // DOWN and FIRE choose "no".
            press(DOWN);
            press(FIRE);
            zoneList();
            menu("", "", STAR[2], ""); // the same through AccountScreen's login
            press(DOWN);
            press(FIRE);
            AccountScreen a = (AccountScreen) waitFor(AccountScreen.class, 5000);
            form(a, "agreeCommand", null);
            waitFor(TextFieldScreen.class, 10000);
            press(FIRE);
            waitFor(game.program.screen.MenuScreen.class, 10000);
            press(DOWN);
            press(FIRE);
            zoneList();
            GameConfig.clientVersion = "1.4"; // must update: the box, no login
            menu(STAR[0], STAR[1], "", "Done");
            waitFor(TextFieldScreen.class, 10000);
            Thread.sleep(500);
            // The box is still shown half a second later, so no login followed.
            assertTrue(current() instanceof TextFieldScreen);
        } finally {
            // Restores the version for the tests that follow.
            GameConfig.clientVersion = version;
        }
    }

    @Test
    public void zoneListTurnsPagesAndExitsToTheMenu() throws Exception {
        menu(STAR[0], STAR[1], "", "Done");
        ItemChoiceDialog d = zoneList();
        press(RIGHT); // 5 zones, 3 a page
        assertEquals(1, field(d, "pagePtr"));
        press(DOWN);
        press(DOWN); // the last page holds 2 rows, so the cursor wraps
        assertEquals(0, field(d, "selectPtr"));
        // centred on row 0's box: list top 28 + row top 8 + (box 34 - selector 38) / 2
        assertEquals(34, ((MarkerSprite) field(d, "selectorSprite")).y);
        press(SOFT_RIGHT); // exit: 20004
        waitFor(MenuScreen.class, 5000);
        // Leaving the zone list closes the connection.
        assertFalse(StarGun.gameCanvas.getSocket().isConnected());
    }

    @Test
    public void loginFailureClearsTheStoredAccountOnlyWhenUnknown() throws Exception {
        menu(STAR[0], "wrong", "", "Done"); // 20003 -103
        waitFor(TextFieldScreen.class, 10000);
        // A wrong password for a known number keeps the stored number.
        assertEquals(STAR[0], rms.getString("PhoneNumber"));
        menu("13999999999", "wrong", "", "Done"); // 20003 -104
        waitFor(TextFieldScreen.class, 10000);
        // An unknown number clears both the stored number and GameConfig.account.
        assertEquals("", rms.getString("PhoneNumber"));
        assertEquals("", GameConfig.account);
    }

    @Test
    public void roleCreationRefusedForATakenNicknameOrAnUnknownAccount() throws Exception {
        menu(NEO[0], NEO[1], NEO[2], "");
        AccountScreen a = (AccountScreen) waitFor(AccountScreen.class, 5000);
        waitForState(a, 2);
        // The seeded account's nickname, which is already taken.
        form(a, "okCommand", STAR[3]);
        waitForState(a, 4);
        press(FIRE); // 20009 -101: the name is taken
        waitFor(TextFieldScreen.class, 10000);
        press(FIRE);
        waitForState(a, 2);
        // A refusal for a taken name keeps the stored account.
        assertEquals(NEO[0], rms.getString("PhoneNumber"));
        // An unknown number with a role still to create.
        menu("13999999999", "x", "x", "");
        a = (AccountScreen) waitFor(AccountScreen.class, 5000);
        waitForState(a, 2);
        form(a, "okCommand", "Zed");
        waitForState(a, 4);
        press(FIRE); // 20009 -102: unknown account
        waitFor(TextFieldScreen.class, 10000);
        // An unknown account clears the stored number and UUID.
        assertEquals("", rms.getString("PhoneNumber"));
        assertEquals("", rms.getString("UUId"));
    }

    @Test
    public void nicknameOfMoreThanEightUnitsIsRefused() throws Exception {
        menu(NEO[0], NEO[1], NEO[2], "");
        AccountScreen a = (AccountScreen) waitFor(AccountScreen.class, 5000);
        waitForState(a, 2);
        form(a, "okCommand", "\u4e00\u4e8c\u4e09\u56db\u4e94"); // five CJK characters count 10
        // State 3 is the refusal; OK there returns to the nickname entry.
        waitForState(a, 3);
        form(a, "okCommand", null);
        waitForState(a, 2);
        // Four CJK characters count 8, which is within the limit.
        form(a, "okCommand", "\u4e00\u4e8c\u4e09\u56db");
        waitForState(a, 4);
    }

    @Test
    public void storedUuidWithoutAccountFindsTheAccount() throws Exception {
        // Only a UUID is stored, and the server finds the account by it.
        menu("", "", STAR[2], "");
        press(DOWN);
        press(FIRE); // skip the training
        AccountScreen a = (AccountScreen) waitFor(AccountScreen.class, 5000);
        form(a, "agreeCommand", null); // packet 6 sends 20014; 20007 -> 20010: found
        waitFor(TextFieldScreen.class, 10000);
        assertEquals(STAR[0], rms.getString("PhoneNumber"));
        press(FIRE); // logs in
        zoneList();
        assertEquals(STAR[3], StarGun.gameCanvas.getModel().description);
    }
}
