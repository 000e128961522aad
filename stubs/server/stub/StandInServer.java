package stub;

import game.program.data.Packet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for the game's server, which cannot be had. It listens on 127.0.0.1 (port from the
 * command line, default 8821), one thread per client, and speaks the project's wire format with
 * the project's own Packet and a PacketBuilder (Reply). Every answer is computed from the request
 * and the in-memory state: accounts, their roles, the clients logged in, and the zones seeded at
 * start. This file is the core: connection, keep-alive, account, login and zone list.
 *
 * Usage: StandInServer [port] [--min-version V] [--latest-version V] [--block A B]...
 * A client whose version (login tag 293) is below --min-version must update (20016 code 1); below
 * --latest-version it may update (20016 code 2, then the login goes on). --block A B (repeatable)
 * puts player B on player A's block list.
 *
 * For the other stub files (Rooms, Shop, Social, Battle):
 * - dispatch() takes one line each: {@code if (Rooms.handle(this, c, p)) return;} where the file's
 *   {@code static boolean handle(StandInServer s, StandInServer.Client c, Packet p)} answers the
 *   packets it knows and returns true for them. drop() takes one line each for a client that left.
 * - c.send(reply) sends to one client; find(nickname) is the client logged in as that player (or
 *   null); clients() lists them all. c.account is the logged-in account (null before login),
 *   c.zone the zone chosen (set by the zone's owner, 20021).
 * - putZones(reply) writes the zone list tags (119, 102, 115, 116, 117, 113, 103, 105, 106, 703,
 *   118), as 20002 and the zone list reply 20023 carry them.
 * All packets are handled under the server's lock, so the handlers need no locking of their own.
 */
public class StandInServer {

    public static final int DEFAULT_PORT = 8821;
    /**
     * Accounts seeded at start (number, password, UUID, nickname): a returning player, and one
     * who registered but left before choosing a nickname.
     */
    public static final String[][] SEED = {
            { "13900000000", "starpass", "00000000-0000-0000-0000-000000000001", "Star" },
            { "13900000001", "neopass", "00000000-0000-0000-0000-000000000002", null } };

    /** the SMS gateway number and port handed out with a new account (20013) */
    static final String SMS_NUMBER = "10650000";
    static final String SMS_PORT = "16000";
    static final String UPDATE_URL = "http://127.0.0.1/update";
    /** the version of the three login tables (tags 294-297) */
    static final int TABLE_VERSION = 1;
    static final int[][] TABLES = { { 1, 2, 3 }, { 4, 5 }, { 6 } };

    public static class Account {
        public int id;
        public String number, password, uuid;
        public String nickname;
        public int gender, type = 1, car = 1, level = 1, gold, starCoins = 1000, points, wins, losses;
        public int[] skills = new int[6];
        public int[] equipped = { -1, -1, -1, -1, -1 };
    }

    public static class Zone {
        public int id, load, capacity, roomType, icon1, icon2;
        public String name, text;

        Zone(int id, String name, String text, int load, int capacity, int roomType) {
            this.id = id;
            this.name = name;
            this.text = text;
            this.load = load;
            this.capacity = capacity;
            this.roomType = roomType;
            this.icon1 = id;
            this.icon2 = id + 1;
        }
    }

    public class Client implements Runnable {
        final Socket socket;
        final OutputStream out;
        int sequence;
        public Account account;
        public int zone;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        public synchronized void send(Reply reply) {
            try {
                byte[] b = reply.build(++sequence);
                out.write(b);
                out.flush();
                if (verbose) {
                    log("-> " + new Packet(b).getType());
                }
            } catch (IOException e) {
                // the reader thread sees the closed socket and drops the client
                try {
                    socket.close();
                } catch (IOException e2) {
                }
            }
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] header = new byte[32];
                    in.readFully(header);
                    int total = new DataInputStream(new java.io.ByteArrayInputStream(header, 3, 4)).readInt();
                    byte[] data = new byte[total];
                    System.arraycopy(header, 0, data, 0, 32);
                    in.readFully(data, 32, total - 32);
                    Packet p = new Packet(data);
                    log("<- " + p.getType());
                    synchronized (StandInServer.this) {
                        dispatch(this, p);
                    }
                }
            } catch (Exception e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
            synchronized (StandInServer.this) {
                if (clients.remove(this)) {
                    drop(this);
                }
            }
        }
    }

    final String minVersion, latestVersion;
    final Map<String, Account> accounts = new HashMap<String, Account>();
    final List<Zone> zones = new ArrayList<Zone>();
    final List<Client> clients = new ArrayList<Client>();
    final Random random = new Random();
    ServerSocket server;
    boolean verbose;

    public StandInServer(String minVersion, String latestVersion) {
        this.minVersion = minVersion;
        this.latestVersion = latestVersion;
        zones.add(new Zone(1, "Novice Plain", "Levels 1 to 10, new players welcome", 20, 200, 0));
        zones.add(new Zone(2, "Iron Valley", "Levels 5 and up", 55, 200, 0));
        zones.add(new Zone(3, "Star Harbour", "All levels, free for all", 80, 200, 0));
        zones.add(new Zone(4, "Cannon Coast", "Team battles", 10, 100, 1));
        zones.add(new Zone(5, "Sky Fort", "Levels 20 and up", 40, 100, 1));
        for (String[] seed : SEED) {
            Account a = new Account();
            a.id = accounts.size() + 1;
            a.number = seed[0];
            a.password = seed[1];
            a.uuid = seed[2];
            a.nickname = seed[3];
            accounts.put(a.number, a);
        }
    }

    /** Starts listening on 127.0.0.1; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        Client c = new Client(server.accept());
                        synchronized (StandInServer.this) {
                            clients.add(c);
                        }
                        c.send(new Reply(6));
                        new Thread(c, "stand-in client").start();
                    } catch (IOException e) {
                    }
                }
            }
        }, "stand-in server");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        for (Client c : clients()) {
            c.close();
        }
    }

    public synchronized List<Client> clients() {
        return new ArrayList<Client>(clients);
    }

    public synchronized Client find(String nickname) {
        for (Client c : clients) {
            if (c.account != null && nickname.equals(c.account.nickname)) {
                return c;
            }
        }
        return null;
    }

    void log(String s) {
        if (verbose) {
            System.out.println(s);
        }
    }

    void dispatch(Client c, Packet p) {
        // other stub files: one line each here
        if (Rooms.handle(this, c, p)) return;
        if (Battle.handle(this, c, p)) return;
        if (Shop.handle(this, c, p)) return;
        if (Social.handle(this, c, p)) return;
        switch (p.getType()) {
        case 4: // keep-alive
            c.send(new Reply(4));
            break;
        case 20013: // a new account (in a room the client sends it for a solo start: no answer)
            if (c.account == null) {
                newAccount(c);
            }
            break;
        case 20014: // log in by the UUID of the account handed out
            byUuid(c, p.getString(5));
            break;
        case 20007: // registration: the account gets its password
            register(c, p.getString(222), p.getString(5));
            break;
        case 20008: // role: nickname and gender
            createRole(c, p.getString(222), p.getString(224), p.getString(223), p.getInt(225));
            break;
        case 20001:
            login(c, p.getString(222), p.getString(224), p.getString(293));
            break;
        case 20004: // leaves the zone list for the main menu, then disconnects
            c.account = null;
            break;
        default:
            log("unanswered " + p.getType());
        }
    }

    void drop(Client c) {
        // other stub files: one line each here
        Battle.drop(c);
        Rooms.drop(c);
    }

    void newAccount(Client c) {
        Account a = new Account();
        a.id = accounts.size() + 1;
        a.number = "139" + (10000000 + a.id);
        a.uuid = UUID.randomUUID().toString();
        accounts.put(a.number, a);
        Reply r = new Reply(20013);
        r.put(1, 0);
        r.put(702, SMS_NUMBER);
        r.putCompact(5, a.uuid);
        r.put(704, SMS_PORT);
        c.send(r);
        // The client now sends the UUID by SMS, which cannot reach anyone here: the stand-in
        // takes the account as confirmed and gives the client its number (20015).
        r = new Reply(20015);
        r.put(1, 0);
        r.putCompact(222, a.number);
        c.send(r);
    }

    void byUuid(Client c, String uuid) {
        Reply r = new Reply(20014);
        for (Account a : accounts.values()) {
            if (a.uuid.equals(uuid)) {
                r.put(1, 0);
                r.putCompact(222, a.number);
                c.send(r);
                return;
            }
        }
        r.put(1, -1);
        c.send(r);
    }

    void register(Client c, String number, String uuid) {
        Account a = accounts.get(number);
        if (a == null || !a.uuid.equals(uuid)) {
            Reply r = new Reply(20011);
            r.put(2, "Unknown account " + number);
            c.send(r);
            return;
        }
        if (a.password == null) {
            a.password = "";
            for (int i = 0; i < 8; i++) {
                a.password += (char) ('a' + random.nextInt(26));
            }
        }
        // 0: new, go on to the role; otherwise the role exists and the client logs in
        Reply r = new Reply(20010);
        r.put(1, a.nickname == null ? 0 : 1);
        r.put(2, (a.nickname == null ? "Registered account " : "Found account ") + a.number);
        r.putCompact(224, a.password);
        c.send(r);
    }

    void createRole(Client c, String number, String password, String nickname, int gender) {
        Account a = accounts.get(number);
        Reply r;
        if (a == null || !password.equals(a.password)) {
            r = new Reply(20009);
            r.put(1, -102);
            r.put(2, "Unknown account " + number);
            r.put(223, nickname);
        } else if (taken(nickname, a)) {
            r = new Reply(20009);
            r.put(1, -101);
            r.put(2, "The nickname " + nickname + " is taken");
            r.put(223, nickname);
        } else {
            a.nickname = nickname;
            a.gender = gender;
            r = new Reply(20012);
            r.put(1, 0);
            r.put(2, "Your role is " + nickname);
        }
        c.send(r);
    }

    boolean taken(String nickname, Account self) {
        for (Account a : accounts.values()) {
            if (a != self && nickname.equals(a.nickname)) {
                return true;
            }
        }
        return false;
    }

    void login(Client c, String number, String password, String version) {
        Account a = accounts.get(number.trim());
        Reply r;
        if (a == null || !password.equals(a.password)) {
            r = new Reply(20003);
            r.put(1, a == null ? -104 : -103);
            r.put(2, a == null ? "Unknown account " + number : "Wrong password");
            c.send(r);
            return;
        }
        boolean must = older(version, minVersion);
        if (must || older(version, latestVersion)) {
            r = new Reply(20016);
            r.put(1, must ? 1 : 2);
            r.put(2, "Version " + version + (must ? " is too old: please update" : " has an update"));
            r.put(6, UPDATE_URL);
            c.send(r);
            if (must) {
                return;
            }
        }
        c.account = a;
        r = new Reply(20002);
        r.put(1, 0);
        putProfile(r, a);
        putZones(r);
        r.put(298, 30);
        r.put(294, TABLE_VERSION);
        r.putShort(295, TABLES[0]);
        r.putShort(296, TABLES[1]);
        r.putShort(297, TABLES[2]);
        c.send(r);
    }

    /** true when version a is below b, comparing the dotted numbers one by one */
    static boolean older(String a, String b) {
        if (b == null) {
            return false;
        }
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int u = i < x.length ? Integer.parseInt(x[i]) : 0;
            int v = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (u != v) {
                return u < v;
            }
        }
        return false;
    }

    void putProfile(Reply r, Account a) {
        r.putCompact(222, a.number);
        r.put(223, a.nickname == null ? "" : a.nickname);
        r.put(221, a.id);
        r.put(225, a.gender);
        r.put(226, a.type);
        r.put(227, a.gold);
        r.put(228, a.starCoins);
        r.put(229, a.points);
        r.put(246, a.level);
        r.put(245, "");
        r.put(251, a.skills);
        r.put(252, a.equipped);
        r.put(244, a.car);
        r.put(234, a.wins);
        r.put(235, a.losses);
        Shop.putWorn(r, a);
        r.put(1045, 0);
        r.put(149, 60);
        r.put(260, 0);
    }

    public void putZones(Reply r) {
        int n = zones.size();
        int[] ids = new int[n], load = new int[n], capacity = new int[n], type = new int[n];
        int[] icon1 = new int[n], icon2 = new int[n], players = new int[n];
        String[] names = new String[n], texts = new String[n], state = new String[n];
        for (int i = 0; i < n; i++) {
            Zone z = zones.get(i);
            for (Client c : clients) {
                if (c.zone == z.id) {
                    players[i]++;
                }
            }
            ids[i] = z.id;
            names[i] = z.name;
            texts[i] = z.text;
            load[i] = Math.min(100, z.load + 100 * players[i] / z.capacity);
            state[i] = load[i] < 74 ? "open" : "busy";
            capacity[i] = z.capacity;
            type[i] = z.roomType;
            icon1[i] = z.icon1;
            icon2[i] = z.icon2;
        }
        r.put(119, ids);
        r.put(102, names);
        r.put(115, load);
        r.put(116, state);
        r.put(117, capacity);
        r.put(113, texts);
        r.put(103, type);
        r.put(105, icon1);
        r.put(106, icon2);
        r.put(703, players);
        r.put(118, "Choose a zone: " + n + " zones, " + clients.size() + " players online");
    }

    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT;
        String min = null, latest = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--min-version")) {
                min = args[++i];
            } else if (args[i].equals("--latest-version")) {
                latest = args[++i];
            } else if (args[i].equals("--block")) { // --block A B: A has B on his block list
                Social.of(args[++i]).blocked.add(args[++i]);
            } else {
                port = Integer.parseInt(args[i]);
            }
        }
        StandInServer s = new StandInServer(min, latest);
        s.verbose = true;
        System.out.println("stand-in server on 127.0.0.1:" + s.start(port));
        while (true) {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
