package stub;

import game.program.data.Packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server: the zones' rooms. A client that picks a zone (20021) is in its lobby; there it
 * lists, creates and joins rooms and chats. A room holds six seats, even seats the left camp and
 * odd seats the right; the one who creates it owns it. Everything a player does in a room (join,
 * leave, seat, ready, car, map, chat, kick) is sent on to the others in it, and the owner's start
 * takes them all to the battle load (21005).
 */
public class Rooms {

    static final int SEATS = 6;
    static final int[] MAP_IDS = { 1, 2, 3 };
    static final String[] MAP_NAMES = { "Grassland", "Desert", "Snowfield" };

    public static class Room {
        public int id, zone, roomType, map = MAP_IDS[0], owner;
        public String name, password;
        public StandInServer.Client[] seats = new StandInServer.Client[SEATS];
        public boolean[] ready = new boolean[SEATS];
        public boolean playing;

        public int count(int camp) {
            int n = 0;
            for (int s = camp; s < SEATS; s += 2) {
                n += seats[s] != null ? 1 : 0;
            }
            return n;
        }

        /** a free seat in the camp with fewer players (the left one when even), or -1 when full */
        public int freeSeat() {
            int camp = count(1) < count(0) ? 1 : 0;
            for (int k = 0; k < 2; k++, camp = 1 - camp) {
                for (int s = camp; s < SEATS; s += 2) {
                    if (seats[s] == null) {
                        return s;
                    }
                }
            }
            return -1;
        }

        public int seatOf(StandInServer.Client c) {
            for (int s = 0; s < SEATS; s++) {
                if (seats[s] == c) {
                    return s;
                }
            }
            return -1;
        }

        /** null when the owner may start: the camps equal and every other player ready */
        public String whyNotStart() {
            if (count(0) != count(1)) {
                return "The camps are not equal";
            }
            for (int s = 0; s < SEATS; s++) {
                if (seats[s] != null && s != owner && !ready[s]) {
                    return "Not everyone is ready";
                }
            }
            return null;
        }
    }

    static final List<Room> rooms = new ArrayList<Room>();
    static final Map<StandInServer.Client, Room> in = new HashMap<StandInServer.Client, Room>();
    static int lastId;

    static boolean handle(StandInServer s, StandInServer.Client c, Packet p) {
        Room r = in.get(c);
        switch (p.getType()) {
        case 20021: // a zone is chosen: its lobby
            c.zone = p.getInt(101);
            Reply z = new Reply(20021);
            z.put(1, 0);
            putList(z, c.zone);
            c.send(z);
            return true;
        case 20022: // leaves the zone for the zone list
            c.zone = 0;
            Reply l = new Reply(20023);
            s.putZones(l);
            c.send(l);
            return true;
        case 20107:
            Reply list = new Reply(20107);
            putList(list, c.zone);
            c.send(list);
            return true;
        case 20101:
            create(c, p.getString(122), p.getString(125), p.getInt(123));
            return true;
        case 20102:
        case 20108:
            if (p.getType() == 20102) {
                join(c, 20102, find(p.getInt(121)), p.getString(125));
            } else {
                join(c, 20108, pick(c.zone), "");
            }
            return true;
        case 20153: // lobby chat, to everyone in the zone outside the rooms who did not block him
            for (StandInServer.Client o : s.clients()) {
                if (o.zone == c.zone && in.get(o) == null && !Social.blocks(o.account, c)) {
                    Reply m = new Reply(20153);
                    m.put(223, c.account.nickname);
                    m.put(2, p.getString(2));
                    o.send(m);
                }
            }
            return true;
        case 20156: // display quality: the client keeps it
            return true;
        case 20050: // a player's profile
            profile(s, c, p.getString(223));
            return true;
        }
        if (r == null) {
            return false;
        }
        int seat = r.seatOf(c);
        switch (p.getType()) {
        case 20103:
            leave(r, c, true);
            Reply back = new Reply(20103);
            putList(back, r.zone);
            back.put(123, r.roomType);
            c.send(back);
            return true;
        case 20104: // another seat
            int to = p.getInt(120);
            Reply m = new Reply(20104);
            if (to < 0 || to >= SEATS || r.seats[to] != null) {
                m.put(1, -1);
                c.send(m);
                return true;
            }
            r.seats[seat] = null;
            r.seats[to] = c;
            r.ready[to] = r.ready[seat];
            if (r.owner == seat) {
                r.owner = to;
            }
            m.put(1, 0);
            m.put(223, c.account.nickname);
            m.put(120, to);
            toAll(r, m, null);
            return true;
        case 20121:
            r.ready[seat] = p.getInt(128) == 1;
            Reply rd = new Reply(20121);
            rd.put(223, c.account.nickname);
            rd.put(128, p.getInt(128));
            toAll(r, rd, null);
            return true;
        case 20031:
            c.account.car = p.getInt(131);
            Reply car = new Reply(20031);
            car.put(1007, seat);
            car.put(131, c.account.car);
            toAll(r, car, c);
            return true;
        case 20032: // the battle items: kept for the battle
            c.account.skills = p.getIntArray(251);
            return true;
        case 20106:
            if (seat == r.owner) {
                r.map = p.getInt(1037);
                Reply map = new Reply(20106);
                map.put(1037, r.map);
                toAll(r, map, null);
            }
            return true;
        case 20152: // room chat, to the room, the sender too, not to those who blocked him
            Reply say = new Reply(20152);
            say.put(2, c.account.nickname + ":" + p.getString(2));
            for (StandInServer.Client o : r.seats) {
                if (o != null && !Social.blocks(o.account, c)) {
                    o.send(say);
                }
            }
            return true;
        case 20105: // the owner kicks a player
            StandInServer.Client k = s.find(p.getString(223));
            if (seat != r.owner || k == null || in.get(k) != r) {
                return true;
            }
            leave(r, k, false);
            Reply kicked = new Reply(20105);
            kicked.put(223, k.account.nickname);
            putList(kicked, r.zone);
            kicked.put(123, r.roomType);
            k.send(kicked);
            Reply gone = new Reply(20105);
            gone.put(223, k.account.nickname);
            toAll(r, gone, null);
            return true;
        case 20122:
            start(r, c, seat);
            return true;
        }
        return false;
    }

    static void drop(StandInServer.Client c) {
        Room r = in.get(c);
        if (r != null) {
            leave(r, c, true);
        }
    }

    static Room find(int id) {
        for (Room r : rooms) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    /** the room a quick join takes: the fullest open one of the zone that has a seat */
    static Room pick(int zone) {
        Room best = null;
        for (Room r : rooms) {
            if (r.zone == zone && !r.playing && r.password.equals("") && r.freeSeat() >= 0
                    && (best == null || r.count(0) + r.count(1) > best.count(0) + best.count(1))) {
                best = r;
            }
        }
        return best;
    }

    static void create(StandInServer.Client c, String name, String password, int roomType) {
        Room r = new Room();
        r.id = ++lastId;
        r.zone = c.zone;
        r.name = name;
        r.password = password;
        r.roomType = roomType;
        r.seats[0] = c;
        r.ready[0] = true;
        rooms.add(r);
        in.put(c, r);
        Reply m = new Reply(20101);
        m.put(1, 0);
        m.put(121, r.id);
        m.put(1037, MAP_IDS);
        m.put(1038, MAP_NAMES);
        m.put(130, r.map);
        m.put(150, c.account.level);
        c.send(m);
    }

    static void join(StandInServer.Client c, int type, Room r, String password) {
        Reply m = new Reply(type);
        String why = r == null ? (type == 20108 ? "No room to join" : "The room is gone")
                : r.playing ? "The battle has begun" : r.freeSeat() < 0 ? "The room is full"
                : !r.password.equals(password) ? "Wrong password" : null;
        if (why != null) {
            m.put(1, -1);
            m.put(2, why);
            c.send(m);
            return;
        }
        int seat = r.freeSeat();
        r.seats[seat] = c;
        r.ready[seat] = false;
        in.put(c, r);
        Reply joined = new Reply(20102);
        putPlayer(joined, r, seat);
        toAll(r, joined, c);
        m.put(1, 0);
        putRoom(m, r);
        m.put(121, r.id);
        c.send(m);
    }

    /**
     * takes c out of r (the others hear of it when told); the owner's seat passes to the lowest
     * seat taken, who is ready from then on
     */
    static void leave(Room r, StandInServer.Client c, boolean tell) {
        int seat = r.seatOf(c);
        r.seats[seat] = null;
        r.ready[seat] = false;
        in.remove(c);
        if (r.count(0) + r.count(1) == 0) {
            rooms.remove(r);
            return;
        }
        if (r.owner == seat) {
            for (r.owner = 0; r.seats[r.owner] == null; r.owner++) {
            }
            r.ready[r.owner] = true;
        }
        if (tell) {
            Reply m = new Reply(20103);
            m.put(129, r.owner);
            m.put(1007, seat);
            toAll(r, m, null);
        }
    }

    static void start(Room r, StandInServer.Client c, int seat) {
        String why = seat != r.owner ? "Only the owner starts" : r.whyNotStart();
        Reply m = new Reply(21005);
        if (why != null) {
            m.put(1, -1);
            m.put(2, why);
            c.send(m);
            return;
        }
        r.playing = true;
        List<Integer> taken = new ArrayList<Integer>();
        for (int s = 0; s < SEATS; s++) {
            if (r.seats[s] != null) {
                taken.add(s);
            }
        }
        int n = taken.size();
        int[] actors = new int[n], seats = new int[n], x = new int[n], y = new int[n];
        int[] zero = new int[n];
        String[] names = new String[n];
        for (int i = 0; i < n; i++) {
            actors[i] = i;
            seats[i] = taken.get(i);
            names[i] = r.seats[seats[i]].account.nickname;
            x[i] = 104 + 80 * i;
            y[i] = 152;
        }
        m.put(1, 0);
        m.put(130, r.map);
        m.put(147, Battle.version);
        m.put(1060, Battle.revision);
        m.put(1000, actors);
        m.put(1046, seats);
        m.put(1001, names);
        m.put(1002, x);
        m.put(1003, y);
        for (int tag : new int[] { 254, 255, 258, 256 }) {
            m.put(tag, zero);
        }
        toAll(r, m, null);
        Battle.start(r, seats);
    }

    /** sends m to everyone in r but not to except */
    static void toAll(Room r, Reply m, StandInServer.Client except) {
        for (StandInServer.Client o : r.seats) {
            if (o != null && o != except) {
                o.send(m);
            }
        }
    }

    /** the room list of a zone (121, 122, 125, 126 players, 124 seats, 148 in battle) */
    static void putList(Reply m, int zone) {
        List<Room> l = new ArrayList<Room>();
        for (Room r : rooms) {
            if (r.zone == zone) {
                l.add(r);
            }
        }
        int n = l.size();
        int[] ids = new int[n], players = new int[n], seats = new int[n], busy = new int[n];
        String[] names = new String[n], passwords = new String[n];
        for (int i = 0; i < n; i++) {
            Room r = l.get(i);
            ids[i] = r.id;
            names[i] = r.name;
            passwords[i] = r.password;
            players[i] = r.count(0) + r.count(1);
            seats[i] = SEATS;
            busy[i] = r.playing ? 1 : 0;
        }
        m.put(121, ids);
        m.put(122, names);
        m.put(125, passwords);
        m.put(124, seats);
        m.put(126, players);
        m.put(148, busy);
    }

    /** the whole room: the players one per entry, their five equipment slots flattened */
    static void putRoom(Reply m, Room r) {
        List<Integer> taken = new ArrayList<Integer>();
        for (int s = 0; s < SEATS; s++) {
            if (r.seats[s] != null) {
                taken.add(s);
            }
        }
        int n = taken.size();
        String[] names = new String[n];
        int[] seats = new int[n], ready = new int[n], type = new int[n], car = new int[n];
        int[] gender = new int[n], rank = new int[n];
        int[] slots = new int[5 * n];
        byte[][] images = new byte[5 * n][];
        for (int i = 0; i < n; i++) {
            StandInServer.Account a = r.seats[taken.get(i)].account;
            names[i] = a.nickname;
            seats[i] = taken.get(i);
            ready[i] = r.ready[seats[i]] ? 1 : 0;
            type[i] = a.type;
            car[i] = a.car;
            gender[i] = a.gender;
            rank[i] = a.level;
            for (int j = 0; j < 5; j++) {
                slots[5 * i + j] = a.equipped[j] > 0 ? 1 : 0;
                images[5 * i + j] = Shop.image(a.equipped[j]);
            }
        }
        m.put(127, names);
        m.put(120, seats);
        m.put(128, ready);
        m.put(129, r.owner);
        m.put(226, type);
        m.put(244, car);
        m.put(225, gender);
        m.put(252, slots);
        m.put(253, images);
        m.put(208, new int[5 * n]);
        m.put(209, new int[5 * n]);
        m.put(1037, MAP_IDS);
        m.put(150, rank);
        m.put(1038, MAP_NAMES);
        m.put(130, r.map);
    }

    static void putPlayer(Reply m, Room r, int seat) {
        StandInServer.Account a = r.seats[seat].account;
        int[] slots = new int[5];
        byte[][] images = new byte[5][];
        for (int j = 0; j < 5; j++) {
            slots[j] = a.equipped[j] > 0 ? 1 : 0;
            images[j] = Shop.image(a.equipped[j]);
        }
        m.put(127, a.nickname);
        m.put(120, seat);
        m.put(128, r.ready[seat] ? 1 : 0);
        m.put(226, a.type);
        m.put(225, a.gender);
        m.put(244, a.car);
        m.put(252, slots);
        m.put(253, images);
        m.put(208, new int[5]);
        m.put(209, new int[5]);
        m.put(150, a.level);
    }

    /** 20050: type, level, title, gender, car, wins, losses and the five slots (-1 empty) */
    static void profile(StandInServer s, StandInServer.Client c, String nickname) {
        StandInServer.Account a = null;
        for (StandInServer.Account o : s.accounts.values()) {
            if (nickname.equals(o.nickname)) {
                a = o;
            }
        }
        Reply m = new Reply(20050);
        if (a == null) {
            m.put(1, -1);
            m.put(2, "No player " + nickname);
            c.send(m);
            return;
        }
        m.put(1, 0);
        m.put(226, a.type);
        m.put(246, a.level);
        m.put(247, "");
        m.put(225, a.gender);
        m.put(244, a.car);
        m.put(234, a.wins);
        m.put(235, a.losses);
        byte[][] images = new byte[5][];
        for (int j = 0; j < 5; j++) {
            images[j] = Shop.image(a.equipped[j]);
        }
        m.put(252, a.equipped);
        m.put(253, images);
        m.put(208, new int[5]);
        m.put(209, new int[5]);
        c.send(m);
    }
}
