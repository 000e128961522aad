package stub;

import game.program.data.Packet;
import game.program.sprite.BattleRole;
import game.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in server: the battle of a room whose owner started it (Rooms.start sends 21005 and calls
 * start). The cars are the room's players in seat order, even seats camp 0, odd seats camp 1. The
 * clients compute the shots; this file serves the map (21015, answered by 21020), starts the first
 * turn once every client is ready (21025), sends each turn (21030: round, active car, wind),
 * relays each shot (21035) to the others (21045), keeps each car's health from the damage the
 * shooter reports (a car whose landing y is at or below the map's bottom dies too), and starts
 * the next turn when the others have replayed it (21050). A camp has one life more than its cars
 * (as the client counts them before the first turn) and every death takes one: a dead car whose
 * player picked a drop place (21055) comes back there while its camp has a life to spare,
 * announced one turn ahead. A camp left with no life or no player loses: 21060 with the winner
 * camp, gold and GP per car. It also relays chat (21065), answers leave (21066) with the room and
 * quit (21067, which costs 100 of the game money) with the lobby.
 */
public class Battle {

    /** the map bytes by map id; every map is /btl/train.map unless a test puts another */
    static final Map<Integer, byte[]> maps = new HashMap<Integer, byte[]>();
    /** map version and revision sent in 21005 (the client keeps its cached copy while they hold) */
    static int version = 1, revision = 1;
    static final Random random = new Random();
    static final Map<StandInServer.Client, Battle> in = new HashMap<StandInServer.Client, Battle>();

    final Rooms.Room room;
    final StandInServer.Client[] cars;
    final int[] camp, hp, kills, drop, wait;
    final boolean[] alive, ready, gone;
    final int[] lives = new int[2];
    final Set<StandInServer.Client> replaying = new HashSet<StandInServer.Client>();
    final List<Integer> leaving = new ArrayList<Integer>();
    int round, active = -1;
    boolean started, over;

    Battle(Rooms.Room room, int[] seats) {
        this.room = room;
        int n = seats.length;
        cars = new StandInServer.Client[n];
        camp = new int[n];
        hp = new int[n];
        kills = new int[n];
        drop = new int[n];
        wait = new int[n];
        alive = new boolean[n];
        ready = new boolean[n];
        gone = new boolean[n];
        for (int i = 0; i < n; i++) {
            cars[i] = room.seats[seats[i]];
            camp[i] = seats[i] % 2;
            hp[i] = BattleRole.levelStats[cars[i].account.car - 1][0];
            alive[i] = true;
            drop[i] = -1;
            lives[camp[i]]++;
            in.put(cars[i], this);
        }
        lives[0]++;
        lives[1]++;
    }

    /** called by Rooms.start after 21005 went out: actor i sits at seats[i] */
    static void start(Rooms.Room r, int[] seats) {
        new Battle(r, seats);
    }

    static byte[] map(int id) {
        if (!maps.containsKey(id)) {
            try {
                InputStream is = Battle.class.getResourceAsStream("/btl/train.map");
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                for (int k; (k = is.read()) >= 0;) {
                    b.write(k);
                }
                maps.put(id, b.toByteArray());
            } catch (Exception e) {
                maps.put(id, new byte[0]);
            }
        }
        return maps.get(id);
    }

    /** the map's height in px, from its info section (after id and name), as MapLoader reads it */
    static int height(byte[] map) {
        int info = ByteUtils.readShort(map, 2);
        return ByteUtils.readShort(map, info + 3 + ByteUtils.toUnsigned(map[info + 2]) + 2);
    }

    static boolean handle(StandInServer s, StandInServer.Client c, Packet p) {
        Battle b = in.get(c);
        if (p.getType() == 21066 && Rooms.in.get(c) != null) { // leave: back to the room
            if (b != null) {
                b.quit(c);
            }
            Reply m = new Reply(21066);
            m.put(1, 0);
            Rooms.putRoom(m, Rooms.in.get(c));
            m.put(121, Rooms.in.get(c).id);
            c.send(m);
            return true;
        }
        if (b == null) {
            return false;
        }
        int car = b.carOf(c);
        switch (p.getType()) {
        case 21015: // 0: the client has no usable copy of the map
            if (p.getInt(1004) == 0) {
                Reply m = new Reply(21020);
                m.put(1005, map(b.room.map));
                c.send(m);
            }
            return true;
        case 21025: // ready; 0 when the map did not load: that client leaves
            if (p.getInt(1006) == 0) {
                b.quit(c);
                Rooms.leave(b.room, c, true);
                return true;
            }
            b.ready[car] = true;
            b.begin();
            return true;
        case 21031: // turn start and aim seen by the client: nothing to answer
        case 21036:
            return true;
        case 21035:
            if (car == b.active && p.getInt(1033) == b.round && b.replaying.isEmpty()) {
                b.shot(c, p);
            }
            return true;
        case 21050:
            if (p.getInt(1033) == b.round && b.replaying.remove(c) && b.replaying.isEmpty()) {
                b.next();
            }
            return true;
        case 21055:
            if (!b.alive[car]) {
                b.drop[car] = p.getInt(1025);
            }
            return true;
        case 21065:
            Reply say = new Reply(21065);
            say.put(2, c.account.nickname + ":" + p.getString(2));
            say.put(1043, b.camp[car] == 0 ? 0x66ccff : 0xff6666);
            b.toAll(say, null);
            return true;
        case 21067: // quit mid-battle: a loss and 100 of the game money, back to the lobby
            b.quit(c);
            c.account.losses++;
            c.account.starCoins = Math.max(0, c.account.starCoins - 100);
            Rooms.Room r = b.room;
            Rooms.leave(r, c, true);
            Reply m = new Reply(21067);
            m.put(1, 1);
            Rooms.putList(m, r.zone);
            m.put(123, r.roomType);
            c.send(m);
            return true;
        }
        return false;
    }

    static void drop(StandInServer.Client c) {
        Battle b = in.get(c);
        if (b != null) {
            b.quit(c);
        }
    }

    int carOf(StandInServer.Client c) {
        for (int i = 0; i < cars.length; i++) {
            if (cars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    void begin() {
        for (int i = 0; i < cars.length; i++) {
            if (!ready[i] && !gone[i]) {
                return;
            }
        }
        if (!started) {
            started = true;
            next();
        }
    }

    /** the shooter's report: health from the damage, then the shot to everyone else */
    void shot(StandInServer.Client c, Packet p) {
        int shooterHp = hp[active]; // the others replay the shot from the shooter's health before it
        int[] hit = p.getIntArray(1022), damage = p.getIntArray(1023), fell = p.getIntArray(1039);
        List<Integer> killed = new ArrayList<Integer>();
        for (int i = 0; hit != null && i < hit.length; i++) {
            hp[hit[i]] = Math.max(0, hp[hit[i]] - damage[i]);
            if (hp[hit[i]] == 0 && alive[hit[i]]) {
                die(hit[i], killed);
            }
        }
        for (int i = 0; fell != null && i < fell.length; i++) {
            if (alive[fell[i]]) {
                die(fell[i], killed);
            }
        }
        int[] landingY = p.getIntArray(1031);
        int bottom = height(map(room.map));
        for (int i = 0; landingY != null && i < landingY.length; i++) {
            if (landingY[i] >= bottom && alive[i]) { // knocked off the map
                die(i, killed);
            }
        }
        Reply m = new Reply(21045);
        m.put(1007, active);
        m.put(1027, shooterHp);
        for (int tag : new int[] { 1016, 1017, 1032 }) {
            m.put(tag, p.getIntArray(tag));
        }
        for (int tag : new int[] { 1018, 1019, 1020, 1036 }) {
            m.put(tag, p.getInt(tag));
        }
        if (hit != null) {
            m.put(1022, hit);
            m.put(1023, damage);
        }
        if (!killed.isEmpty()) {
            int[] k = new int[killed.size()];
            for (int i = 0; i < k.length; i++) {
                k[i] = killed.get(i);
            }
            m.put(1024, k);
        }
        for (int i = 0; i < cars.length; i++) {
            if (!gone[i] && cars[i] != c) {
                replaying.add(cars[i]);
            }
        }
        toAll(m, c);
        if (replaying.isEmpty()) {
            next();
        }
    }

    void die(int car, List<Integer> killed) {
        alive[car] = false;
        hp[car] = 0;
        lives[camp[car]]--;
        kills[active] += camp[car] != camp[active] ? 1 : 0;
        killed.add(car);
    }

    /** the player leaves the battle (quit, leave, lost connection or a map that did not load) */
    void quit(StandInServer.Client c) {
        int car = carOf(c);
        in.remove(c);
        boolean awaited = replaying.remove(c);
        if (gone[car]) {
            return;
        }
        if (alive[car]) {
            lives[camp[car]]--;
        }
        leaving.add(car); // the others see it leave, or drop its revival marker
        alive[car] = false;
        gone[car] = true;
        wait[car] = 0;
        if (!started) {
            begin();
        } else if (replaying.isEmpty() && (awaited || car == active)) {
            next();
        }
    }

    /** the end when a camp has lost, otherwise the next turn */
    void next() {
        if (over) {
            return;
        }
        for (int k = 0; k < 2; k++) {
            boolean playing = false;
            for (int i = 0; i < cars.length; i++) {
                playing |= camp[i] == k && !gone[i];
            }
            if (lives[k] == 0 || !playing) {
                end(1 - k);
                return;
            }
        }
        Reply m = new Reply(21030);
        round++;
        List<int[]> waiting = new ArrayList<int[]>(), rising = new ArrayList<int[]>();
        for (int i = 0; i < cars.length; i++) {
            int spare = lives[camp[i]];
            for (int j = 0; j < cars.length; j++) {
                spare -= camp[j] == camp[i] && (alive[j] || wait[j] > 0) ? 1 : 0;
            }
            if (wait[i] > 0 && --wait[i] == 0) {
                alive[i] = true;
                hp[i] = BattleRole.levelStats[cars[i].account.car - 1][0];
                rising.add(new int[] { i, drop[i] });
                drop[i] = -1;
            } else if (!alive[i] && !gone[i] && drop[i] >= 0 && wait[i] == 0 && spare > 0) {
                wait[i] = 1;
                waiting.add(new int[] { i, drop[i], wait[i] });
            }
        }
        for (int k = 0; k < cars.length; k++) {
            active = (active + 1) % cars.length;
            if (alive[active]) {
                break;
            }
        }
        m.put(1033, round);
        m.put(1007, active);
        m.put(1034, 1 + random.nextInt(8));
        m.put(1035, random.nextInt(10));
        m.put(1008, 0);
        m.put(1015, 0);
        m.put(1048, lives[0]);
        m.put(1049, lives[1]);
        if (!waiting.isEmpty()) {
            putColumns(m, waiting, 1011, 1012, 1054);
        }
        if (!rising.isEmpty()) {
            putColumns(m, rising, 1052, 1053);
        }
        if (!leaving.isEmpty()) {
            int[] l = new int[leaving.size()];
            for (int i = 0; i < l.length; i++) {
                l[i] = leaving.get(i);
            }
            m.put(1014, l);
            leaving.clear();
        }
        toAll(m, null);
    }

    static void putColumns(Reply m, List<int[]> rows, int... tags) {
        for (int t = 0; t < tags.length; t++) {
            int[] column = new int[rows.size()];
            for (int i = 0; i < column.length; i++) {
                column[i] = rows.get(i)[t];
            }
            m.put(tags[t], column);
        }
    }

    /**
     * 21060: the winners get 100 gold and 20 GP, the others 20 and 5, and 10 gold a kill; a car
     * that left the battle gets nothing
     */
    void end(int winner) {
        over = true;
        int[] gold = new int[cars.length], gp = new int[cars.length];
        for (int i = 0; i < cars.length; i++) {
            boolean won = camp[i] == winner;
            if (!gone[i]) {
                gold[i] = (won ? 100 : 20) + 10 * kills[i];
                gp[i] = won ? 20 : 5;
                StandInServer.Account a = cars[i].account;
                // the battle's gold is game money (星币, tag 228); GP is tag 227
                a.starCoins += gold[i];
                a.gold += gp[i];
                a.wins += won ? 1 : 0;
                a.losses += won ? 0 : 1;
            }
        }
        Reply m = new Reply(21060);
        m.put(1040, winner);
        m.put(1041, gold);
        m.put(1042, gp);
        toAll(m, null);
        room.playing = false;
        for (int s = 0; s < Rooms.SEATS; s++) {
            room.ready[s] = s == room.owner;
        }
        for (int i = 0; i < cars.length; i++) {
            in.remove(cars[i]);
        }
    }

    void toAll(Reply m, StandInServer.Client except) {
        for (int i = 0; i < cars.length; i++) {
            if (!gone[i] && cars[i] != except) {
                cars[i].send(m);
            }
        }
    }
}
