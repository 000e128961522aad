package stub;

import game.program.data.Packet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server: friends, block lists and mail, kept per player. The lists (friends 20049,
 * blocked 20053, search 20056) give each player's nickname, 1 when he is logged in (0 when not)
 * and his level; a friend is added (20052) by nickname and removed (20051), a blocked player is
 * let through again (20054); the start option --block puts players on one's block list. A letter
 * (20151) goes to the recipient's inbox (20040): the inbox holds one letter per sender, a newer
 * one taking the older one's place, since reading (20041) and deleting (20042) name the sender.
 * An inbox row is 1 until the letter is read, then 0, with the day it was sent. A recipient
 * logged in gets 20151 with the sender as the letter lands. A blocked player's letters and chat
 * lines do not reach the one who blocked him.
 */
public class Social {

    static class Letter {
        String from, text, day;
        boolean read;
    }

    static class Book {
        final List<String> friends = new ArrayList<String>();
        final List<String> blocked = new ArrayList<String>();
        final List<Letter> inbox = new ArrayList<Letter>();
    }

    static final Map<String, Book> books = new HashMap<String, Book>();

    static Book of(String nickname) {
        Book b = books.get(nickname);
        if (b == null) {
            b = new Book();
            books.put(nickname, b);
        }
        return b;
    }

    static boolean handle(StandInServer s, StandInServer.Client c, Packet p) {
        if (c.account == null) {
            return false;
        }
        Book b = of(c.account.nickname);
        switch (p.getType()) {
        case 20049:
            c.send(list(s, 20049, b.friends, 360));
            return true;
        case 20053:
            c.send(list(s, 20053, b.blocked, 363));
            return true;
        case 20056: // the players logged in whose nickname holds the text
            List<String> found = new ArrayList<String>();
            for (StandInServer.Client o : s.clients()) {
                if (o != c && o.account != null && o.account.nickname.contains(p.getString(223))) {
                    found.add(o.account.nickname);
                }
            }
            c.send(list(s, 20056, found, 360));
            return true;
        case 20051:
            b.friends.remove(p.getString(223));
            return true;
        case 20054:
            b.blocked.remove(p.getString(223));
            return true;
        case 20052:
            addFriend(s, c, b, p.getString(223));
            return true;
        case 20151: // recipient 223, text 2; a name nobody has, or who blocked the sender, is dropped
            StandInServer.Account to = account(s, p.getString(223));
            if (to != null && !blocks(to, c)) {
                Book inbox = of(to.nickname);
                inbox.inbox.remove(letter(inbox, c.account.nickname));
                Letter l = new Letter();
                l.from = c.account.nickname;
                l.text = p.getString(2);
                l.day = new SimpleDateFormat("MM-dd").format(new Date());
                inbox.inbox.add(l);
                StandInServer.Client online = s.find(to.nickname);
                if (online != null) { // the new-mail sign: 20151 with the sender
                    Reply m = new Reply(20151);
                    m.put(223, c.account.nickname);
                    online.send(m);
                }
            }
            return true;
        case 20040:
            int n = b.inbox.size();
            String[] from = new String[n], day = new String[n];
            int[] unread = new int[n];
            for (int i = 0; i < n; i++) {
                Letter l = b.inbox.get(i);
                from[i] = l.from;
                unread[i] = l.read ? 0 : 1;
                day[i] = l.day;
            }
            Reply m = new Reply(20040);
            m.put(370, from);
            m.put(371, unread);
            m.put(372, day);
            c.send(m);
            return true;
        case 20041:
            Letter l = letter(b, p.getString(370));
            Reply r = new Reply(20041);
            r.put(1, l == null ? -1 : 0);
            r.put(2, l == null ? "No letter from " + p.getString(370) : l.text);
            if (l != null) {
                l.read = true;
            }
            c.send(r);
            return true;
        case 20042:
            b.inbox.remove(letter(b, p.getString(370)));
            return true;
        }
        return false;
    }

    static void addFriend(StandInServer s, StandInServer.Client c, Book b, String nickname) {
        StandInServer.Account a = account(s, nickname);
        Reply r = new Reply(20052);
        if (a == null || a == c.account || b.friends.contains(nickname)) {
            r.put(1, -1);
            r.put(2, a == null ? "No player " + nickname : a == c.account ? "You cannot add yourself"
                    : nickname + " is already your friend");
        } else {
            b.friends.add(nickname);
            r.put(1, 0);
            r.put(2, nickname + " is now your friend");
            r.put(361, s.find(nickname) != null ? 1 : 0);
            r.put(362, String.valueOf(a.level));
        }
        c.send(r);
    }

    /** names (tag), logged in or not (tag+1), levels (tag+2) */
    static Reply list(StandInServer s, int id, List<String> names, int tag) {
        int[] online = new int[names.size()];
        String[] levels = new String[names.size()];
        for (int i = 0; i < names.size(); i++) {
            StandInServer.Account a = account(s, names.get(i));
            online[i] = s.find(names.get(i)) != null ? 1 : 0;
            levels[i] = a == null ? "0" : String.valueOf(a.level);
        }
        Reply r = new Reply(id);
        r.put(tag, names.toArray(new String[0]));
        r.put(tag + 1, online);
        r.put(tag + 2, levels);
        return r;
    }

    /** whether the account (none for a client not logged in) has the sender on its block list */
    static boolean blocks(StandInServer.Account a, StandInServer.Client from) {
        return a != null && of(a.nickname).blocked.contains(from.account.nickname);
    }

    static StandInServer.Account account(StandInServer s, String nickname) {
        for (StandInServer.Account a : s.accounts.values()) {
            if (nickname.equals(a.nickname)) {
                return a;
            }
        }
        return null;
    }

    static Letter letter(Book b, String from) {
        for (Letter l : b.inbox) {
            if (l.from.equals(from)) {
                return l;
            }
        }
        return null;
    }
}
