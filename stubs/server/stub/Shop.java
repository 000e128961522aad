package stub;

import game.program.data.Packet;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in server: the item shop. The catalogue is set up at start: items of the categories 1-5
 * (hat, clothes, flag, other, background; an item's slot type is its category) and suits
 * (category and type 6) whose pieces carry the suit's id. Each item has five stats and prices in
 * both currencies (星币 and 点券) for a week, a month and for good; 0 means not sold so. Each
 * account has its money (Account.starCoins, Account.points), the items it owns (with days left,
 * 0 for good) and the ones it wears (Account.equipped, an item id per slot or -1). 20060 lists
 * the catalogue and the player's own items (category 7), with the gifts received since the last
 * list; 20061-20065 try on, buy (for oneself or as a gift to a player by nickname), wear, remove
 * and sell from that state, refusing what the player cannot afford. Points are bought by SMS,
 * which no gateway here receives: the stand-in never credits points and never sends 20066.
 */
public class Shop {

    static class Item {
        int id, category, suit;
        String name;
        int[] stats, coins, points;
    }

    static class Owned {
        Item item;
        int days;
    }

    static final List<Item> catalogue = new ArrayList<Item>();
    static final Map<StandInServer.Account, List<Owned>> owned = new HashMap<StandInServer.Account, List<Owned>>();
    static final Map<StandInServer.Account, List<String>> gifts = new HashMap<StandInServer.Account, List<String>>();
    static final int[] DAYS = { 7, 30, 0 };

    static {
        // id, category, suit; hp, mp, attack, defense, speed; 星币 week, month, for good; 点券 the same
        item(101, 1, 0, "Red cap", 10, 0, 0, 0, 0, 100, 300, 2000, 0, 0, 0);
        item(102, 1, 0, "Blue cap", 0, 10, 0, 0, 0, 120, 350, 2500, 0, 0, 0);
        item(103, 1, 0, "Straw hat", 0, 0, 5, 0, 0, 80, 200, 1500, 2, 5, 30);
        item(104, 1, 0, "Iron helmet", 20, 0, 0, 10, -5, 0, 0, 0, 5, 12, 80);
        item(105, 1, 0, "Crown", 30, 30, 10, 10, 0, 900, 3000, 50000, 0, 0, 0);
        item(106, 1, 0, "Feather hat", 0, 0, 0, 0, 10, 150, 450, 3000, 0, 0, 0);
        item(201, 2, 0, "Coat", 15, 0, 0, 5, 0, 150, 400, 3000, 0, 0, 0);
        item(202, 2, 0, "Robe", 0, 20, 0, 0, 0, 0, 0, 0, 3, 8, 50);
        item(301, 3, 0, "Star flag", 0, 0, 8, 0, 0, 100, 300, 2000, 0, 0, 0);
        item(401, 4, 0, "Goggles", 0, 0, 0, 0, 8, 100, 300, 2000, 2, 5, 30);
        item(501, 5, 0, "Sunset", 0, 0, 0, 0, 0, 50, 150, 1000, 0, 0, 0);
        item(601, 6, 0, "Knight suit", 40, 10, 15, 20, 0, 600, 1800, 12000, 0, 0, 0);
        item(161, 1, 601, "Knight helm", 10, 0, 5, 5, 0, 0, 0, 0, 0, 0, 0);
        item(261, 2, 601, "Knight mail", 20, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0);
        item(361, 3, 601, "Knight banner", 0, 10, 5, 0, 0, 0, 0, 0, 0, 0, 0);
        item(461, 4, 601, "Knight boots", 10, 0, 5, 5, 0, 0, 0, 0, 0, 0, 0);
    }

    static void item(int id, int category, int suit, String name, int... v) {
        Item i = new Item();
        i.id = id;
        i.category = category;
        i.suit = suit;
        i.name = name;
        i.stats = new int[] { v[0], v[1], v[2], v[3], v[4] };
        i.coins = new int[] { v[5], v[6], v[7] };
        i.points = new int[] { v[8], v[9], v[10] };
        catalogue.add(i);
    }

    static boolean handle(StandInServer s, StandInServer.Client c, Packet p) {
        if (c.account == null || p.getType() < 20060 || p.getType() > 20065) {
            return false;
        }
        StandInServer.Account a = c.account;
        Item item = find(p.getInt(191));
        Reply r = new Reply(p.getType());
        switch (p.getType()) {
        case 20060:
            list(r, a);
            break;
        case 20061: // try on: the item, or a suit's pieces, with their pictures
            List<Owned> worn = pieces(item, 0);
            putPictures(r, worn);
            putColumns(r, worn, 191, 211);
            break;
        case 20062:
            buy(s, r, a, item, p.getString(223), p.getInt(210));
            break;
        case 20063: // wear an owned item in its slot
            boolean has = owner(a, item) != null;
            r.put(1, has ? 0 : -1);
            if (has) {
                a.equipped[item.category - 1] = item.id;
                r.put(207, image(item.id));
                r.put(208, 0);
                r.put(209, 0);
            }
            break;
        case 20064: // take off a worn item
            boolean wears = item != null && item.category < 6 && a.equipped[item.category - 1] == item.id;
            r.put(1, wears ? 0 : -1);
            if (wears) {
                a.equipped[item.category - 1] = -1;
            }
            break;
        case 20065:
            sell(r, a, owner(a, item));
            break;
        }
        c.send(r);
        return true;
    }

    static Item find(int id) {
        for (Item i : catalogue) {
            if (i.id == id) {
                return i;
            }
        }
        return null;
    }

    /** what a purchase of the item gives: the item itself, or a suit's pieces */
    static List<Owned> pieces(Item item, int days) {
        List<Owned> l = new ArrayList<Owned>();
        for (Item i : catalogue) {
            if (item != null && (i == item && item.category < 6 || i.suit == item.id)) {
                l.add(row(i, days));
            }
        }
        return l;
    }

    static List<Owned> owned(StandInServer.Account a) {
        if (!owned.containsKey(a)) {
            owned.put(a, new ArrayList<Owned>());
        }
        return owned.get(a);
    }

    static Owned owner(StandInServer.Account a, Item item) {
        for (Owned o : owned(a)) {
            if (o.item == item) {
                return o;
            }
        }
        return null;
    }

    static Owned row(Item item, int days) {
        Owned o = new Owned();
        o.item = item;
        o.days = days;
        return o;
    }

    /** one int field per row: 211 slot type, 191 id, 193-197 stats, 199-204 prices, 351 days, 401 suit, else 0 */
    static void putColumns(Reply r, List<Owned> rows, int... tags) {
        for (int tag : tags) {
            int[] v = new int[rows.size()];
            for (int k = 0; k < v.length; k++) {
                Item i = rows.get(k).item;
                v[k] = tag == 211 ? i.category : tag == 191 ? i.id : tag == 351 ? rows.get(k).days : tag == 401 ? i.suit
                        : tag < 198 ? i.stats[tag - 193] : tag < 205 ? (tag % 2 == 1 ? i.coins : i.points)[(tag - 199) / 2] : 0;
            }
            r.put(tag, v);
        }
    }

    static void putNames(Reply r, List<Owned> rows) {
        String[] names = new String[rows.size()];
        for (int k = 0; k < names.length; k++) {
            names[k] = rows.get(k).item.name;
        }
        r.put(192, names);
    }

    /** 20060: the catalogue, then the own items as category 7, the gifts, money and SMS terms */
    static void list(Reply r, StandInServer.Account a) {
        List<Owned> rows = new ArrayList<Owned>();
        for (Item i : catalogue) {
            rows.add(row(i, 0));
        }
        rows.addAll(owned(a));
        int[] lists = new int[rows.size()];
        for (int k = 0; k < lists.length; k++) {
            lists[k] = k < catalogue.size() ? rows.get(k).item.category : 7;
        }
        r.put(198, lists);
        putColumns(r, rows, 211, 191, 193, 194, 195, 196, 197, 199, 200, 201, 202, 203, 204, 351, 354, 401);
        putNames(r, rows);
        List<String> got = gifts.remove(a);
        if (got != null) {
            r.put(214, new int[got.size()]);
            r.put(215, got.toArray(new String[0]));
            r.put(216, new int[got.size()]);
        }
        r.put(228, a.starCoins);
        r.put(229, a.points);
        r.put(30, "");
        r.put(2, "The SMS was not sent: no points were bought");
        r.put(299, StandInServer.SMS_NUMBER);
        r.put(300, "POINTS " + a.number);
        r.put(301, "Buy 100 points by SMS (1 yuan)?");
        r.put(302, 60);
        r.put(303, "No word from the SMS gateway: no points were bought");
    }

    /** the worn items as the login profile carries them: 192, 207-209, 211, 193-197, 401 */
    static void putWorn(Reply r, StandInServer.Account a) {
        List<Owned> rows = new ArrayList<Owned>();
        for (int id : a.equipped) {
            rows.addAll(pieces(find(id), 0));
        }
        putNames(r, rows);
        putPictures(r, rows);
        putColumns(r, rows, 211, 193, 194, 195, 196, 197, 401);
    }

    /** 207 the rows' pictures, 208 and 209 their offsets (0) */
    static void putPictures(Reply r, List<Owned> rows) {
        byte[][] images = new byte[rows.size()][];
        for (int k = 0; k < images.length; k++) {
            images[k] = image(rows.get(k).item.id);
        }
        r.put(207, images);
        putColumns(r, rows, 208, 209);
    }

    /** 20062: option 0-5 is (week, month, for good) x (点券, 星币); the recipient gets the item */
    static void buy(StandInServer s, Reply r, StandInServer.Account a, Item item, String to, int option) {
        StandInServer.Account got = null;
        for (StandInServer.Account o : s.accounts.values()) {
            if (to.equals(o.nickname)) {
                got = o;
            }
        }
        boolean points = option % 2 == 0;
        int price = item == null || option < 0 || option > 5 ? 0 : (points ? item.points : item.coins)[option / 2];
        int money = points ? a.points : a.starCoins;
        String refusal = price == 0 ? "That is not for sale"
                : got == null ? "There is no player " + to
                : price > money ? "Not enough " + (points ? "points" : "star coins") + ": " + item.name + " costs " + price + ", you have " + money
                : null;
        r.put(1, refusal == null ? 0 : -1);
        if (refusal != null) {
            r.put(2, refusal);
            return;
        }
        if (points) {
            a.points -= price;
        } else {
            a.starCoins -= price;
        }
        owned(got).addAll(pieces(item, DAYS[option / 2]));
        if (got != a) {
            if (!gifts.containsKey(got)) {
                gifts.put(got, new ArrayList<String>());
            }
            gifts.get(got).add(a.nickname + " gave you " + item.name);
        }
        r.put(2, (got == a ? "You bought " : "You gave " + to + " ") + item.name
                + (DAYS[option / 2] == 0 ? " for good" : " for " + DAYS[option / 2] + " days"));
        r.put(228, a.starCoins);
        r.put(229, a.points);
    }

    /** 20065: a permanent item sells for half its 星币 price (or 5 星币 a 点券), a timed one for 1 */
    static void sell(Reply r, StandInServer.Account a, Owned o) {
        r.put(1, o == null ? -1 : 0);
        if (o == null) {
            r.put(2, "You do not own that");
            return;
        }
        int price = o.days == 0 ? o.item.coins[2] / 2 : 1;
        price = price == 0 ? o.item.points[2] * 5 : price;
        owned(a).remove(o);
        if (a.equipped[o.item.category - 1] == o.item.id) {
            a.equipped[o.item.category - 1] = -1;
        }
        a.starCoins += price;
        r.put(2, "You sold " + o.item.name + " for " + price + " star coins");
        r.put(228, a.starCoins);
        r.put(229, a.points);
    }

    /** an item's picture: a PNG in a colour of its own (none for no item) */
    static byte[] image(int id) {
        if (id <= 0) {
            return new byte[0];
        }
        BufferedImage b = new BufferedImage(12, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 12; x++) {
            for (int y = 0; y < 8; y++) {
                b.setRGB(x, y, Color.HSBtoRGB(id % 13 / 13f, 0.8f, 0.9f));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(b, "png", out);
        } catch (IOException e) {
        }
        return out.toByteArray();
    }
}
