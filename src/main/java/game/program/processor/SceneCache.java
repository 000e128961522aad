/*
 * Keeps scene data in a persistent RmsStore, using a fixed number of equally sized slots indexed
 * by a compact byte table. The constructor sizes everything from GameConfig, then either formats a
 * fresh store or reloads the index and last-use times from it; isReady reports whether formatting
 * found enough room. saveScene fills the next free slot, updates a scene already present, or
 * overwrites the slot with the oldest use time, keeping the stored index, the in-memory tables and
 * the time records in step. A separate data pack of three short arrays, with a version number, is
 * stored alongside.
 */
package game.program.processor;

import game.module.rms.RmsStore;
import game.program.GameConfig;
import game.util.ByteUtils;

import java.util.Enumeration;
import java.util.Hashtable;

public class SceneCache {
    /**
     * Set from GameConfig by each constructor; it bounds both the index table and how many entries
     * saveScene keeps.
     */
    public static int sceneCount = 0; // 场景总数
    public static int slotCount = 0; // 缓存槽位数量
    /**
     * Every slot is written at this full size, zero-padded, and saveScene refuses larger data.
     */
    public static int slotSize = 0; // 每个缓存槽位的大小
    public static int reserveBytes = 0; // 预留字节数
    /**
     * Index record: 1 byte slot number, then scene id, first level and second level as 16-bit
     * values at offsets +1, +3 and +5.
     */
    private final int recordSize = 7; // 索引记录大小

    /**
     * Length of the zero-filled time records written during formatting; touchScene later replaces
     * them with a decimal millisecond string of its own length.
     */
    private final int timeRecordSize = 13; // 时间记录大小

    /**
     * Size of the zero-filled DATA_PACK written when formatting; its three zero counts read back
     * as three empty arrays.
     */
    private final int packSize = 546; // 数据包大小

    /**
     * Maps slot number (Integer) to {slot, scene id, level1, level2}. Slot numbers stay 0..size-1
     * because new entries are only ever added at index size().
     */
    private Hashtable sceneIndex; // 场景索引
    /**
     * Maps slot number to its last-use time as a millisecond string; saveScene evicts the
     * smallest.
     */
    private Hashtable timestamps; // 时间戳
    private Hashtable sceneValues; // 场景值
    private final String timeKeyPrefix = "SCTIME";
    private final String dataKeyPrefix = "SCDATA";
    private final String countKey = "SCPRE";
    /**
     * In-memory copy of RMS_SCENE_LIST: byte 0 is the entry count, followed by one recordSize
     * record per slot; it is written back whole after each change.
     */
    private byte[] indexBuffer;// 索引缓冲区

    /**
     * Number of data slots preallocated when formatting; saveScene adds a slot beyond this only
     * while the store still has room for a full one.
     */
    private int savedCount; // 已保存的场景数量
    /**
     * Static, so each new SceneCache replaces the store used by every instance.
     */
    private static RmsStore store = null;
    private boolean ready; // 是否准备好
    /**
     * Cursor for appendBytes, reset by saveDataPack before each pack is built.
     */
    private int writeOffset; // 写入偏移量

    public SceneCache(RmsStore rms) {
        sceneIndex = new Hashtable();
        timestamps = new Hashtable();
        sceneValues = new Hashtable();
        indexBuffer = null;
        ready = false;
        savedCount = 0;
        writeOffset = 0;
        store = rms;
        // The constants must be set before initStore, which sizes the index from sceneCount and
        // the slots from slotCount.
        initConstants();
        initStore();
    }

    private void initConstants() {
        sceneCount = GameConfig.cachedScenes;
        slotCount = GameConfig.cacheSlots;
        slotSize = 15360;
        reserveBytes = 2000;// 预留空间大小

    }

    public int getRequiredSpace() {
        // For example, 3 slots need 2000 + 3 × 15360 = 48080 bytes free before formatting starts.
        return reserveBytes + (slotCount * slotSize);
    }

    private void initStore() {
        try {
            // Formats the store when INIT_FINISHED reads 0. The flag is written after every other
            // record, so it becomes 1 only once all of them have been written.
            if (store.getInt("INIT_FINISHED") == 0) {
                // Without room for the reserve plus every slot nothing is written, ready is false
                // and indexBuffer stays null.
                if (store.getFreeSize() >= getRequiredSpace()) {
                    // All-zero table: count byte 0 followed by sceneCount empty records.
                    indexBuffer = new byte[1 + sceneCount * recordSize];
                    store.putBytes("RMS_SCENE_LIST", indexBuffer);
                    for (int i = 0; i < sceneCount; i++) {
                        // 写入13字节，初始全0作为时间字段
                        byte[] initialTimeData = new byte[timeRecordSize];
                        store.putBytes(timeKeyPrefix + i, initialTimeData);
                    }
                    String sj = "";

                    // The default PhoneNumber and PassWord values are 11 and 8 spaces.
                    for (int i = 0; i < 11; i++) {
                        sj = sj.concat(" ");
                    }
                    store.putString("PhoneNumber", sj);
                    sj = "";
                    for (int i = 0; i < 8; i++) {
                        sj = sj.concat(" ");
                    }
                    store.putString("PassWord", sj);
                    byte[] value = ByteUtils.toShortBytes(99);
                    // Three copies of the 16-bit value 99.
                    byte[] scoreOrder = new byte[6];
                    scoreOrder[0] = value[0];
                    scoreOrder[1] = value[1];
                    scoreOrder[2] = value[0];
                    scoreOrder[3] = value[1];
                    scoreOrder[4] = value[0];
                    scoreOrder[5] = value[1];
                    store.putBytes("SCORE_ORDER", scoreOrder);
                    store.putInt("DATA_VERSION", 0);
                    byte[] dt = new byte[packSize];
                    store.putBytes("DATA_PACK", dt);

                    store.putInt(countKey, 0);
                    savedCount = 0;

                    // Preallocates slots while space lasts; savedCount records how many fit, which
                    // can be fewer than slotCount.
                    for (int i = 0; i < slotCount; i++) {
                        if (store.getFreeSize() >= slotSize) {
                            byte[] emptyData = new byte[slotSize];
                            store.putBytes(dataKeyPrefix + i, emptyData);
                            savedCount++;
                        }
                    }

                    store.putInt(countKey, savedCount);

                    store.putInt("INIT_FINISHED", 1);// 标记初始化完成
                    ready = true;
                } else {
                    ready = false;
                }
            } else {
                // Reload path: rebuilds sceneIndex from the stored table, keyed by each record's
                // slot byte.
                ready = true;
                savedCount = store.getInt(countKey);

                indexBuffer = store.getBytes("RMS_SCENE_LIST");
                if (indexBuffer != null) {
                    // Only the first dataCount records are parsed; the rest of the table is
                    // ignored.
                    int dataCount = ByteUtils.toUnsigned(indexBuffer[0]);
                    if (dataCount > 0) {
                        for (int i = 0; i < dataCount; i++) {
                            int id = ByteUtils.toUnsigned(indexBuffer[1 + i * recordSize]);
                            int sceneId = ByteUtils.readShort(indexBuffer, 1 + i * recordSize + 1);
                            int sceneLevel1 = ByteUtils.readShort(indexBuffer, 1 + i * recordSize + 3);
                            int sceneLevel2 = ByteUtils.readShort(indexBuffer, 1 + i * recordSize + 5);
                            int[] entry = new int[]{id, sceneId, sceneLevel1, sceneLevel2};
                            sceneIndex.put(new Integer(id), entry);
                        }
                        // Time records are loaded by position 0..dataCount-1, which matches the
                        // slot numbers because slots are filled in order.
                        for (int i = 0; i < dataCount; i++) {
                            byte[] timeData = store.getBytes(timeKeyPrefix + i);
                            if (timeData != null) {
                                String timeStr = ByteUtils.readString(timeData, 0, timeData.length);
                                timestamps.put(new Integer(i), timeStr);
                            }
                        }
                    }
                }
            }
            refreshIndex();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Looks the scene up by id and copies the leading bytes of its padded slot. The first 16-bit
     * value of the stored data is taken as the total length including itself, so a value of 1200
     * returns bytes 0–1199. Returns null when the scene is unknown or the slot record is missing.
     */
    public byte[] getSceneData(int sceneId) {
        byte[] result = null;
        int[] entry = findScene(sceneId);

        if (entry != null) {
            byte[] slotData = store.getBytes(dataKeyPrefix + entry[0]);
            if (slotData != null) {
                int actualLength = ByteUtils.readShort(slotData, 0);
                result = new byte[actualLength];
                System.arraycopy(slotData, 0, result, 0, actualLength);
            }
        }

        return result;
    }

    /**
     * Kept only in memory, keyed by scene id; nothing here writes it to the store.
     */
    public synchronized void setSceneValue(int sceneId, int sceneLevel) {
        sceneValues.put(new Integer(sceneId), new Integer(sceneLevel));
    }

    /**
     * The argument is matched against the scene id field, as in findScene. The new time goes to
     * SCTIME plus the slot number and to timestamps, which drives eviction. If the store write
     * throws, timestamps is not updated.
     */
    public synchronized void touchScene(int slotIndex) {
        int[] entry = findScene(slotIndex);
        if (entry != null) {
            try {
                Integer id = new Integer(entry[0]);
                String time = String.valueOf(System.currentTimeMillis());
                byte[] bb = time.getBytes();
                store.putBytes(timeKeyPrefix + id.intValue(), bb);
                timestamps.put(id, time);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Linear search by scene id (entry[1]) that returns the live array, so changing it changes the
     * index entry; returns null when the id is absent.
     */
    public int[] findScene(int sceneId) {
        int[] result = null;

        Enumeration keys = sceneIndex.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            int[] entry = (int[]) sceneIndex.get(key);
            if (entry[1] == sceneId) {
                result = entry;
                break;
            }
        }
        return result;
    }

    /**
     * The first argument is stored as the scene id. Returns false when the data is larger than a
     * slot, when an existing entry is not newer, when eviction has no times to go by, or on a
     * storage error.
     */
    public synchronized boolean saveScene(int slotId, int data1, int data2, byte[] data) {
        refreshIndex();
        try {
            if (data.length > slotSize) {
                return false;
            }

            // Zero-padded copy, so every slot is written at the full slotSize.
            byte[] buffer = new byte[slotSize];
            System.arraycopy(data, 0, buffer, 0, data.length);

            int[] existingEntry = findScene(slotId);

            if (existingEntry == null) {
                boolean shouldReplace = false;

                // A new entry takes slot number size(). It falls back to eviction only if the
                // store is short of a full slot and that slot number was not preallocated.
                if (sceneIndex.size() < sceneCount) {
                    int newIndex = sceneIndex.size();
                    if (store.getFreeSize() < slotSize && newIndex >= savedCount) {
                        shouldReplace = true;
                    } else {
                        int[] newEntry = new int[]{newIndex, slotId, data1, data2};
                        sceneIndex.put(new Integer(newIndex), newEntry);
                        setSceneValue(slotId, data1);
                        // Cast to a byte and read back as unsigned, so only counts up to 255
                        // survive the round trip.
                        indexBuffer[0] = (byte) sceneIndex.size();
                        indexBuffer[1 + newIndex * recordSize] = (byte) newIndex;
                        byte[] slotBytes = ByteUtils.toShortBytes(slotId);
                        System.arraycopy(slotBytes, 0, indexBuffer, 1 + newIndex
                                * recordSize + 1, slotBytes.length);
                        byte[] dataBytes1 = ByteUtils.toShortBytes(data1);
                        System
                                .arraycopy(dataBytes1, 0, indexBuffer, 1
                                        + newIndex * recordSize + 3, dataBytes1.length);
                        byte[] dataBytes2 = ByteUtils.toShortBytes(data2);
                        System
                                .arraycopy(dataBytes2, 0, indexBuffer, 1
                                        + newIndex * recordSize + 5, dataBytes2.length);

                        // The slot data is written first, then the index, then the time;
                        // touchScene has to come after the entry is in sceneIndex because it looks
                        // the scene up there.
                        store.putBytes(dataKeyPrefix + newIndex, buffer);
                        store.putBytes("RMS_SCENE_LIST", indexBuffer);
                        touchScene(slotId);
                    }
                } else {
                    // The table is full, so every new scene displaces an old one.
                    shouldReplace = true;
                }

                // 空间不足时替换最久未使用的槽位
                if (shouldReplace) {
                    if (timestamps.size() > 0) {
                        int replaceIndex = -1;
                        long oldestTime = -1;

                        // Picks the slot whose stored time parses smallest; because the comparison
                        // is strict, a tie keeps whichever key the enumeration returned first.
                        Enumeration keys = timestamps.keys();
                        while (keys.hasMoreElements()) {
                            Integer key = (Integer) keys.nextElement();
                            String timestamp = (String) timestamps.get(key);
                            boolean isEmpty = false;

                            if (replaceIndex == -1) {
                                replaceIndex = key.intValue();
                                oldestTime = Long.parseLong(timestamp);
                            } else if (Long.parseLong(timestamp) < oldestTime) {
                                replaceIndex = key.intValue();
                                oldestTime = Long.parseLong(timestamp);
                            }
                        }

                        if (replaceIndex >= 0) {
                            // Overwrites the evicted slot's entry under the same key, so the old
                            // scene id is no longer found. The count byte is unchanged because the
                            // number of entries stays the same.
                            int[] newEntry = new int[]{replaceIndex, slotId, data1, data2};
                            sceneIndex.put(new Integer(replaceIndex), newEntry);
                            setSceneValue(slotId, data1);

                            byte[] slotBytes = ByteUtils.toShortBytes(slotId);
                            System.arraycopy(slotBytes, 0, indexBuffer, 1 + replaceIndex
                                    * recordSize + 1, slotBytes.length);

                            byte[] dataBytes1 = ByteUtils.toShortBytes(data1);
                            System
                                    .arraycopy(dataBytes1, 0, indexBuffer, 1 + replaceIndex
                                            * recordSize + 3, dataBytes1.length);

                            byte[] dataBytes2 = ByteUtils.toShortBytes(data2);
                            System
                                    .arraycopy(dataBytes2, 0, indexBuffer, 1 + replaceIndex
                                            * recordSize + 5, dataBytes2.length);

                            store.putBytes(dataKeyPrefix + replaceIndex, buffer);
                            store.putBytes("RMS_SCENE_LIST", indexBuffer);
                            touchScene(slotId);

                            buffer = null;
                        }
                    } else {
                        // No slot was ever written, so there is none to reuse and nothing is saved.
                        return false;
                    }
                }
            } else {
                // An existing scene is rewritten only when data1 is higher than stored or data2
                // differs: stored (5, 2) rejects (4, 2) and (5, 2) but accepts (6, 2) or (3, 1).
                if (existingEntry[2] >= data1 && existingEntry[3] == data2) {
                    return false;
                }
                // Changes the array held in sceneIndex directly; the put below stores the same
                // object again.
                existingEntry[2] = data1;
                existingEntry[3] = data2;

                sceneIndex.put(new Integer(existingEntry[0]), existingEntry);
                setSceneValue(slotId, data1);

                byte[] dataBytes1 = ByteUtils.toShortBytes(data1);
                System.arraycopy(dataBytes1, 0, indexBuffer, 1 + existingEntry[0]
                        * recordSize + 3, dataBytes1.length);

                byte[] dataBytes2 = ByteUtils.toShortBytes(data2);
                System.arraycopy(dataBytes2, 0, indexBuffer, 1 + existingEntry[0]
                        * recordSize + 5, dataBytes2.length);

                // The scene id field in the index is left as it is; only the two level fields
                // change.
                store.putBytes("RMS_SCENE_LIST", indexBuffer);
                store.putBytes(dataKeyPrefix + existingEntry[0], buffer);
                touchScene(slotId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        refreshIndex();

        return true;
    }

    /**
     * Serializes three short arrays, each as a 16-bit count followed by its values. The buffer is
     * sized 6 + 2 × total elements, so lengths 2, 1 and 0 give 12 bytes; data1 is stored
     * separately as DATA_VERSION.
     */
    public void saveDataPack(int data1, int[] data2, int[] data3, int[] data4) {
        try {
            writeOffset = 0;
            int totalSize = 3 * 2;
            totalSize += data2.length * 2;
            totalSize += data3.length * 2;
            totalSize += data4.length * 2;
            byte[] buffer = new byte[totalSize];
            byte[] lengthBuffer = ByteUtils.toShortBytes(data2.length);
            appendBytes(lengthBuffer, buffer);
            for (int i = 0; i < data2.length; i++) {
                byte[] valueBuffer = ByteUtils.toShortBytes(data2[i]);
                appendBytes(valueBuffer, buffer);
            }
            lengthBuffer = ByteUtils.toShortBytes(data3.length);
            appendBytes(lengthBuffer, buffer);

            for (int i = 0; i < data3.length; i++) {
                byte[] valueBuffer = ByteUtils.toShortBytes(data3[i]);
                appendBytes(valueBuffer, buffer);
            }

            lengthBuffer = ByteUtils.toShortBytes(data4.length);
            appendBytes(lengthBuffer, buffer);

            for (int i = 0; i < data4.length; i++) {
                byte[] valueBuffer = ByteUtils.toShortBytes(data4[i]);
                appendBytes(valueBuffer, buffer);

            }

            store.putBytes("DATA_PACK", buffer);

            // The version is written after the pack, so an exception while writing the pack leaves
            // the previous version in place.
            store.putInt("DATA_VERSION", data1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getDataVersion() {
        return store.getInt("DATA_VERSION");
    }

    /**
     * Reverses saveDataPack's layout. A missing record returns three null rows, any read error
     * returns a new array of three null rows, and the zero-filled pack from formatting gives three
     * empty arrays.
     */
    public int[][] readDataPack() {
        int[][] result = new int[3][];
        try {
            byte[] buffer = store.getBytes("DATA_PACK");

            if (buffer == null) {
                return result;
            }

            int offset = 0;

            int dataCount = ByteUtils.readShort(buffer, offset);
            offset += 2;
            result[0] = new int[dataCount];
            for (int i = 0; i < dataCount; i++) {
                result[0][i] = ByteUtils.readShort(buffer, offset);
                offset += 2;
            }

            dataCount = ByteUtils.readShort(buffer, offset);
            offset += 2;
            result[1] = new int[dataCount];
            for (int i = 0; i < dataCount; i++) {
                result[1][i] = ByteUtils.readShort(buffer, offset);
                offset += 2;
            }

            dataCount = ByteUtils.readShort(buffer, offset);
            offset += 2;
            result[2] = new int[dataCount];
            for (int i = 0; i < dataCount; i++) {
                result[2][i] = ByteUtils.readShort(buffer, offset);
                offset += 2;
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return new int[3][];
        }
    }

    private void appendBytes(byte[] src, byte[] dst) {
        // Writes at the shared writeOffset and advances it; writing past the end of dst throws,
        // and saveDataPack catches that.
        System.arraycopy(src, 0, dst, writeOffset, src.length);
        writeOffset += src.length;
    }

    private void refreshIndex() {
        try {
            int count = ByteUtils.toUnsigned(indexBuffer[0]);
            int[] entry = null;
            String timestamp = null;

            Enumeration keys = sceneIndex.keys();
            while (keys.hasMoreElements()) {
                Integer key = (Integer) keys.nextElement();
                entry = (int[]) sceneIndex.get(key);
                timestamp = (String) timestamps.get(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
