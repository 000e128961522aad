/*
 * Builds the client's outgoing packets as byte arrays, one static method per message. Each method
 * creates a PacketBuilder with a fixed packet id, adds tagged fields through put, putCompact,
 * putShort or putWide in a fixed order, and returns build(). The class keeps no state of its own.
 * The two login methods also read GameConfig's static fields, so their output depends on those
 * values at call time.
 */
package game.program.data;

import game.program.GameConfig;

public class PacketFactory {

    public static byte[] encodeKeepAlive() {
        PacketBuilder pb = new PacketBuilder(4);
        return pb.build();
    }

    public static byte[] encodeLogout() {
        PacketBuilder pb = new PacketBuilder(5);
        return pb.build();
    }

    /**
     * Ids 4 and 5 stand apart from the 20000- and 21000-range ids used by every other method here.
     */
    public static byte[] encodeHeartbeat() {
        PacketBuilder pb = new PacketBuilder(20013);
        return pb.build();
    }

    /**
     * The name goes to tag 5 via putCompact, the same tag and method encodeCharacterLogin uses for
     * GameConfig.suffix.
     */
    public static byte[] encodeNameRequest(String name) {
        PacketBuilder pb = new PacketBuilder(20014);
        pb.putCompact(5, name);
        return pb.build();
    }

    /**
     * The username and password go under 222 and 224 with putCompact and the hash under 232 with
     * put; flag is written under 294.
     */
    public static byte[] encodeLogin(String username, String password, String hash, int flag, int extra) {
        PacketBuilder pb = new PacketBuilder(20001);
        pb.putCompact(222, username);
        pb.putCompact(224, password);
        pb.put(232, hash);
        // Client version, screen size and platform are written with no null check, unlike the
        // optional fields below.
        pb.put(293, GameConfig.clientVersion);
        // Tag 42 is always sent as an empty string, here and in encodeCharacterLogin.
        pb.put(42, "");
        pb.put(294, flag);
        pb.put(45, GameConfig.screenWidth);
        pb.put(46, GameConfig.screenHeight);
        pb.put(12, GameConfig.platform);
        // Each optional field is added only when its GameConfig value is non-null, so the set of
        // tags varies with configuration; of these, only the save key uses putCompact.
        if (GameConfig.gameTitle != null) {
            pb.put(40, GameConfig.gameTitle);
        }
        if (GameConfig.serverUrl != null) {
            pb.put(41, GameConfig.serverUrl);
        }
        if (GameConfig.locale != null) {
            pb.put(44, GameConfig.locale);
        }
        if (GameConfig.saveKey != null) {
            pb.putCompact(43, GameConfig.saveKey);
        }
        return pb.build();
    }

    public static byte[] encodeLeaveZoneList() {
        PacketBuilder pb = new PacketBuilder(20004);
        return pb.build();
    }

    /**
     * This uses the same tags 232, 293 and 42 and the same optional 40, 41 and 44 as encodeLogin.
     * Here tag 222 carries the account, as in encodeLogin, and GameConfig.suffix is always
     * written.
     */
    public static byte[] encodeCharacterLogin(String account, String hash, int flag) {
        PacketBuilder pb = new PacketBuilder(20007);
        pb.putCompact(222, account);
        pb.put(232, hash);
        pb.put(293, GameConfig.clientVersion);
        pb.put(42, "");
        pb.putCompact(5, GameConfig.suffix);
        if (GameConfig.gameTitle != null) {
            pb.put(40, GameConfig.gameTitle);
        }
        if (GameConfig.serverUrl != null) {
            pb.put(41, GameConfig.serverUrl);
        }
        if (GameConfig.locale != null) {
            pb.put(44, GameConfig.locale);
        }
        return pb.build();
    }

    /**
     * Unlike encodeLogin, the hash goes under tag 223 and the flag under 225, while the username
     * and password reuse 222 and 224.
     */
    public static byte[] encodeRegister(String username, String password, String hash, int flag) {
        PacketBuilder pb = new PacketBuilder(20008);
        pb.putCompact(222, username);
        pb.putCompact(224, password);
        pb.put(223, hash);
        pb.put(225, flag);
        return pb.build();
    }

    /**
     * The id is written before the name, the reverse of the parameter order; the name uses 222,
     * the account tag of the login packets.
     */
    public static byte[] encodeSelectTarget(String targetName, int targetId) {
        PacketBuilder pb = new PacketBuilder(20021);
        pb.put(101, targetId);
        pb.putCompact(222, targetName);
        return pb.build();
    }

    public static byte[] encodeLeaveZone() {
        PacketBuilder pb = new PacketBuilder(20022);
        return pb.build();
    }

    /**
     * Chat text uses tag 2 here and in encodeMailSend, encodeRoomChat and encodeBattleChat.
     */
    public static byte[] encodeLobbyChat(String text) {
        PacketBuilder pb = new PacketBuilder(20153);
        pb.put(2, text);
        return pb.build();
    }

    /**
     * The room password goes under 125 with putCompact, as in encodeJoinRoom; the name goes under
     * 122 and the type under 123.
     */
    public static byte[] encodeCreateRoom(String name, String password, int roomType) {
        PacketBuilder pb = new PacketBuilder(20101);
        pb.put(122, name);
        pb.putCompact(125, password);
        pb.put(123, roomType);
        return pb.build();
    }

    public static byte[] encodeRoomList() {
        PacketBuilder pb = new PacketBuilder(20107);
        return pb.build();
    }

    public static byte[] encodeBlockList() {
        PacketBuilder pb = new PacketBuilder(20053);
        return pb.build();
    }

    /**
     * Tag 223 carries a player name here, in the search, mail-list, profile, friend add and
     * remove, and kick packets, as the recipient in encodeMailSend, and as the name in
     * encodeCoordsName.
     */
    public static byte[] encodeUnblock(String player) {
        PacketBuilder pb = new PacketBuilder(20054);
        pb.put(223, player);
        return pb.build();
    }

    public static byte[] encodeNicknameSearch(String text) {
        PacketBuilder pb = new PacketBuilder(20056);
        pb.put(223, text);
        return pb.build();
    }

    public static byte[] encodeMailList(String nickname) {
        PacketBuilder pb = new PacketBuilder(20040);
        pb.put(223, nickname);
        return pb.build();
    }

    public static byte[] encodeMailSend(String recipient, String text) {
        PacketBuilder pb = new PacketBuilder(20151);
        pb.put(223, recipient);
        pb.put(2, text);
        return pb.build();
    }

    /**
     * Mail read and mail delete differ only in id (20041 and 20042); both send the value under tag
     * 370 rather than 223.
     */
    public static byte[] encodeMailRead(String player) {
        PacketBuilder pb = new PacketBuilder(20041);
        pb.put(370, player);
        return pb.build();
    }

    public static byte[] encodeMailDelete(String player) {
        PacketBuilder pb = new PacketBuilder(20042);
        pb.put(370, player);
        return pb.build();
    }

    public static byte[] encodeFriendList() {
        PacketBuilder pb = new PacketBuilder(20049);
        return pb.build();
    }

    public static byte[] encodeViewProfile(String name) {
        PacketBuilder pb = new PacketBuilder(20050);
        pb.put(223, name);
        return pb.build();
    }

    public static byte[] encodeFriendRemove(String nickname) {
        PacketBuilder pb = new PacketBuilder(20051);
        pb.put(223, nickname);
        return pb.build();
    }

    public static byte[] encodeFriendAdd(String nickname) {
        PacketBuilder pb = new PacketBuilder(20052);
        pb.put(223, nickname);
        return pb.build();
    }

    public static byte[] encodeQuickJoin() {
        PacketBuilder pb = new PacketBuilder(20108);
        return pb.build();
    }

    /**
     * Tag 121 holds the room id here, in encodeChangeSeat and in encodeRoomChat.
     */
    public static byte[] encodeJoinRoom(int roomId, String password) {
        PacketBuilder pb = new PacketBuilder(20102);
        pb.put(121, roomId);
        pb.putCompact(125, password);
        return pb.build();
    }

    /**
     * The seat goes under 120, after the room id under 121.
     */
    public static byte[] encodeChangeSeat(int roomId, int seat) {
        PacketBuilder pb = new PacketBuilder(20104);
        pb.put(121, roomId);
        pb.put(120, seat);
        return pb.build();
    }

    public static byte[] encodeReady(int value) {
        PacketBuilder pb = new PacketBuilder(20121);
        pb.put(128, value);
        return pb.build();
    }

    public static byte[] encodeBattleItems(int[] items) {
        PacketBuilder pb = new PacketBuilder(20032);
        pb.putShort(251, items);
        return pb.build();
    }

    public static byte[] encodeSelectCar(int car) {
        PacketBuilder pb = new PacketBuilder(20031);
        pb.put(131, car);
        return pb.build();
    }

    public static byte[] encodeAck124() {
        PacketBuilder pb = new PacketBuilder(20124);
        return pb.build();
    }

    public static byte[] encodeLeaveRoom() {
        PacketBuilder pb = new PacketBuilder(20103);
        return pb.build();
    }

    public static byte[] encodeKick(String nickname) {
        PacketBuilder pb = new PacketBuilder(20105);
        pb.put(223, nickname);
        return pb.build();
    }

    public static byte[] encodeStartBattle() {
        PacketBuilder pb = new PacketBuilder(20122);
        return pb.build();
    }

    /**
     * useCached is an int written with putCompact under 1004; encodeBattleReady instead turns a
     * boolean into 1 or 0 for the same kind of call.
     */
    public static byte[] encodeMapRequest(int useCached) {
        PacketBuilder pb = new PacketBuilder(21015);
        pb.putCompact(1004, useCached);
        return pb.build();
    }

    /**
     * The text is written before the room id, the reverse of the parameter order.
     */
    public static byte[] encodeRoomChat(int roomId, String text) {
        PacketBuilder pb = new PacketBuilder(20152);
        pb.put(2, text);
        pb.put(121, roomId);
        return pb.build();
    }

    public static byte[] encodeReset60() {
        PacketBuilder pb = new PacketBuilder(20060);
        return pb.build();
    }

    /**
     * Tag 191 is the first field of every packet from 20061 to 20065. Here it holds type, and 211
     * holds value, the tag encodeCoordsName uses for y.
     */
    public static byte[] encodeCoords(int type, int value) {
        PacketBuilder pb = new PacketBuilder(20061);
        pb.put(191, type);
        pb.put(211, value);
        return pb.build();
    }

    public static byte[] encodeCoordsName(int owner, String name, int x, int y) {
        PacketBuilder pb = new PacketBuilder(20062);
        pb.put(191, owner);
        pb.put(223, name);
        pb.put(210, x);
        pb.put(211, y);
        return pb.build();
    }

    /**
     * The state 63, 64 and 65 packets differ only in id; each sends its value under 191.
     */
    public static byte[] encodeState63(int value) {
        PacketBuilder pb = new PacketBuilder(20063);
        pb.put(191, value);
        return pb.build();
    }

    public static byte[] encodeState64(int value) {
        PacketBuilder pb = new PacketBuilder(20064);
        pb.put(191, value);
        return pb.build();
    }

    public static byte[] encodeState65(int value) {
        PacketBuilder pb = new PacketBuilder(20065);
        pb.put(191, value);
        return pb.build();
    }

    public static byte[] encodeSelectMap(int mapId) {
        PacketBuilder pb = new PacketBuilder(20106);
        pb.put(1037, mapId);
        return pb.build();
    }

    /**
     * loaded becomes 1 or 0 so it can go through the int form of putCompact under 1006.
     */
    public static byte[] encodeBattleReady(boolean loaded, int x, int y) {
        PacketBuilder pb = new PacketBuilder(21025);
        pb.putCompact(1006, loaded ? 1 : 0);
        pb.put(1028, x);
        pb.put(1029, y);
        return pb.build();
    }

    /**
     * The round goes under 1033 with putWide. encodeReplayDone uses the same tag and method for
     * its round, and both update packets use them for map.
     */
    public static byte[] encodeTurnStarted(int round) {
        PacketBuilder pb = new PacketBuilder(21031);
        pb.putWide(1033, round);
        return pb.build();
    }

    /**
     * Nine fields are written in this order: map, unit, scaled, arr4, x, y, dir, state, count.
     * encodeUpdateFull starts with the same sequence, tags and methods, so the two packets differ
     * up to that point only in id (21036 here, 21035 there).
     */
    public static byte[] encodeUpdateSmall(int map, int[] unit, int[] scaled, int[] arr4, int x, int y, int dir, int state,
            int count) {
        PacketBuilder pb = new PacketBuilder(21036);
        pb.putWide(1033, map);
        pb.putShort(1016, unit);
        pb.putShort(1017, scaled);
        pb.put(1032, arr4);
        pb.putShort(1018, x);
        pb.putCompact(1019, y);
        pb.putCompact(1020, dir);
        pb.putWide(1036, state);
        pb.putCompact(1021, count);
        return pb.build();
    }

    public static byte[] encodeUpdateFull(int map, int[] unit, int[] scaled, int[] arr4, int x, int y, int dir, int state, int count,
                                         int[] icons, int[] dates, int[] customs, int[] res1, int[] res2) {
        PacketBuilder pb = new PacketBuilder(21035);
        pb.putWide(1033, map);
        pb.putShort(1016, unit);
        pb.putShort(1017, scaled);
        pb.put(1032, arr4);
        pb.putShort(1018, x);
        pb.putCompact(1019, y);
        pb.putCompact(1020, dir);
        pb.putWide(1036, state);
        pb.putCompact(1021, count);
        // icons, dates and res2 are left out when null, while customs and res1 are always passed
        // on to putShort.
        if (icons != null) {
            pb.put(1022, icons);
        }
        if (dates != null) {
            pb.putCompact(1023, dates);
        }
        // putShort is given whole arrays here and in encodeBattleItems, and a single int for x
        // under 1018.
        pb.putShort(1030, customs);
        pb.putShort(1031, res1);
        if (res2 != null) {
            pb.put(1039, res2);
        }
        return pb.build();
    }

    public static byte[] encodeReplayDone(int round) {
        PacketBuilder pb = new PacketBuilder(21050);
        pb.putWide(1033, round);
        return pb.build();
    }

    public static byte[] encodeDropX(int x) {
        PacketBuilder pb = new PacketBuilder(21055);
        pb.put(1025, x);
        return pb.build();
    }

    public static byte[] encodeBattleChat(String text) {
        PacketBuilder pb = new PacketBuilder(21065);
        pb.put(2, text);
        return pb.build();
    }

    /**
     * Leave, quit and leave-result are field-less packets told apart only by ids 21066, 21067 and
     * 21078.
     */
    public static byte[] encodeLeaveBattle() {
        PacketBuilder pb = new PacketBuilder(21066);
        return pb.build();
    }

    public static byte[] encodeQuitBattle() {
        PacketBuilder pb = new PacketBuilder(21067);
        return pb.build();
    }

    public static byte[] encodeLeaveResult() {
        PacketBuilder pb = new PacketBuilder(21078);
        return pb.build();
    }

    /**
     * This shares packet id 20156 with encodeEquipmentQuality. The two differ only in the field tag, 1060
     * here and 1061 there.
     */
    public static byte[] encodeBackgroundQuality(int value) {
        PacketBuilder pb = new PacketBuilder(20156);
        pb.put(1060, value);
        return pb.build();
    }

    public static byte[] encodeEquipmentQuality(int value) {
        PacketBuilder pb = new PacketBuilder(20156);
        pb.put(1061, value);
        return pb.build();
    }
}
