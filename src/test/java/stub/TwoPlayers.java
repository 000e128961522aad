package stub;

import static game.EmulatorHarness.*;
import static org.junit.Assert.*;

import game.program.GameCanvas2;
import game.program.GameConfig;
import game.program.StarGun;
import game.program.data.Packet;
import game.program.data.PacketFactory;
import game.program.screen.dialog.BattleLobbyScreen;
import game.program.screen.dialog.ItemChoiceDialog;
import game.program.screen.dialog.MatchResultScreen;
import game.program.screen.dialog.MenuScreen;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Two players in the stand-in: alice plays in MicroEmulator, bob speaks the protocol from the test
 * (he sends the client's own PacketFactory packets and keeps what the server sends him).
 */
public class TwoPlayers {
    /**
     * Set by enterLobby; Player connects to port, and account writes into this server's account
     * map.
     */
    static StandInServer server;
    static int port;

    static class Player {
        final Socket socket;
        final LinkedBlockingQueue<Packet> in = new LinkedBlockingQueue<Packet>();

        /**
         * Logs in with the fixed password "pw" and picks zone 1, so the account must already be
         * registered through account. The 20002 and 20021 answers are consumed here, so later
         * expect calls start after them.
         */
        Player(String number) throws Exception {
            socket = new Socket("127.0.0.1", port);
            final DataInputStream din = new DataInputStream(socket.getInputStream());
            new Thread() {
                public void run() {
                    try {
                        while (true) {
                            byte[] head = new byte[32];
                            din.readFully(head);
                            // A frame is a 32-byte header whose bytes 3 to 6 hold the big-endian
                            // total length, header included, followed by the other total - 32
                            // bytes. Any read error, such as the socket closing, ends the thread
                            // silently, and expect then fails on its timeout.
                            int total = new DataInputStream(new ByteArrayInputStream(head, 3, 4)).readInt();
                            byte[] all = new byte[total];
                            System.arraycopy(head, 0, all, 0, 32);
                            din.readFully(all, 32, all.length - 32);
                            in.add(new Packet(all));
                        }
                    } catch (Exception e) {
                    }
                }
            }.start();
            send(PacketFactory.encodeLogin(number, "pw", "test", 0, 1024));
            expect(20002);
            send(PacketFactory.encodeSelectTarget("", 1));
            expect(20021);
        }

        void send(byte[] b) throws Exception {
            socket.getOutputStream().write(b);
            socket.getOutputStream().flush();
        }

        /** the next packet of this type; the ones before it are dropped */
        Packet expect(int type) throws Exception {
            // Each poll waits up to 10 seconds. Packets of other types are discarded for good, so
            // a later expect never sees them.
            while (true) {
                Packet p = in.poll(10, TimeUnit.SECONDS);
                assertNotNull("no " + type, p);
                if (p.getType() == type) {
                    return p;
                }
            }
        }
    }

    static void account(String number, String nickname, int gender) {
        StandInServer.Account a = new StandInServer.Account();
        // Ids count up from the map's size, so the first account gets 1 and the second 2. The
        // number is used as the uuid and as the map key.
        a.id = server.accounts.size() + 1;
        a.number = a.uuid = number;
        a.password = "pw";
        a.nickname = nickname;
        a.gender = gender;
        a.type = 1;
        server.accounts.put(number, a);
    }

    /** starts the stand-in and the game; alice logs in with a stored account and picks zone 1 */
    static void enterLobby() throws Exception {
        server = new StandInServer(null, null);
        port = server.start(0);
        account("13900000001", "alice", 0);
        account("13900000002", "bob", 1);
        start(port);
        waitFor(MenuScreen.class, 20000);
        Thread.sleep(1000);
        // The credentials and the ROLE_DONE entry in the record store are set while the menu
        // shows. The FIRE presses that follow then walk through the result and item screens to the
        // battle lobby.
        GameConfig.account = "13900000001";
        GameConfig.password = "pw";
        ((GameCanvas2) StarGun.gameCanvas).getRmsStore().putString("ROLE_DONE", "Done");
        press(FIRE);
        shown(MatchResultScreen.class);
        press(FIRE);
        shown(ItemChoiceDialog.class);
        press(FIRE);
        shown(BattleLobbyScreen.class);
    }

    static void formOk(String... values) throws Exception {
        // Uses the fixed label in the escape as the command to give.
        formCommand("\u786e\u5b9a", values);
    }

    /** fills the shown Form's text fields in order and gives the command of that label */
    static void formCommand(String label, String... values) throws Exception {
        // The short sleep precedes reading the current Form. The values fill its first items in
        // order, and each of those items must be a TextField or the cast fails.
        Thread.sleep(300);
        Form f = (Form) StarGun.getDisplay().getCurrent();
        for (int i = 0; i < values.length; i++) {
            ((TextField) f.get(i)).setString(values[i]);
        }
        // The emulator's Displayable does not expose getCommands and getCommandListener publicly,
        // so they are reached by reflection. The first command with a matching label goes straight
        // to the listener, and the test fails if none matches.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector) commands.invoke(f)) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(f)).commandAction((Command) c, f);
                return;
            }
        }
        fail("no command " + label);
    }

    /** waits for the screen, then gives it a few frames before the keys */
    static game.engine.Scene shown(Class type) throws Exception {
        game.engine.Scene s = waitFor(type, 5000);
        Thread.sleep(300);
        return s;
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field inherited from a
        // superclass throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** lobby: taps a tab of the bar, then picks an item of its menu */
    static void lobbyItem(int tab, int item) throws Exception {
        // Each tab is tapped 5 px right of its left edge, so tab 2 is tapped at x 64, y 205. The
        // menu item is then reached by item DOWN presses before FIRE.
        tap(new int[] { 1, 30, 59, 88, 117, 146 }[tab] + 5, 205);
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** room: taps button i of the bar: 0 ready/start, 1 car, 2 items, 3 chat, 4 friends, 5 leave */
    static void roomButton(int i) throws Exception {
        // Buttons are 29 px apart starting at x 5, so button 5 is tapped at x 150, y 202.
        tap(29 * i + 5, 202);
    }

    static void seat(int i) throws Exception {
        // Seats lie in two columns 88 px apart and rows 33 px apart: seat 3 is tapped at x 98, y
        // 73, in the right column of the second row.
        tap(i % 2 * 88 + 10, i / 2 * 33 + 40);
    }
}
