/*
 * Keeps key/value records in a MIDP RecordStore, where each record begins with its key written as
 * UTF and is followed by a value whose layout depends on its type: a UTF string, a length-prefixed
 * byte array, or an int. The class is its own RecordFilter. Each put or get first stores its key
 * in the key field, then enumerates with this as the filter, so matches() picks out the records
 * that lead with that key. A put overwrites the first matching record or adds a new one. Every
 * public access calls ensureOpen before its work and autoClose after it.
 */
package game.module.rms;

import game.program.GameConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

//////////////////////////////////////////////////////////////////////////////////
//                                  RmsStore                                   //
////////////////////////////////////////////////////////////////////////////////
/**
 * 记录集高速缓存读取保存管理器
 */
public class RmsStore implements RecordFilter{

	/**
	 * Key of the most recent put or get call; matches() reads it during enumeration, and while it
	 * is null no record matches.
	 */
	private String 			key 			= null;
	private String 			storeName 		= null;
	/**
	 * Becomes true only after openRecordStore returns, and false only after closeRecordStore
	 * returns.
	 */
	private boolean 		open 			= false;
	/**
	 * Null until openStore succeeds; every put and get throws NullPointerException while it is
	 * still null.
	 */
	private RecordStore 	store 			= null;

	/**
	 * With no name, ensureOpen can never open the store, so openStore must be called before any
	 * access.
	 */
	public RmsStore() {}

	/**
	 * 构造函数
	 * @param storeName 记录集名称
	 */
	public RmsStore(String storeName) {this.storeName = storeName;}


    ////////////////////////////////////////////////////////////////////////////////
	//							  	     基本方法                               //
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * 检测记录集状态
	 */
	private void ensureOpen()
	{
		// The store is reopened only when GameConfig.closeStoreAfterUse is set and a name is known.
		// Otherwise it must already have been opened through openStore.
		if (GameConfig.closeStoreAfterUse && storeName != null && !open) {
			openStore(storeName);
		}
	}

	/**
	 * 关闭记录集
	 */
	private void autoClose()
	{
		// This uses the same flag as ensureOpen. With closeStoreAfterUse on, each call opens and then closes
		// the store; with it off, the store stays open between calls.
		if (GameConfig.closeStoreAfterUse && open) {
			closeStore();
		}
	}



	/**
     * 打开记录集
     * @param storeName 记录集名称
     */
    public void openStore(String storeName)
    {
        // The true argument creates the store if it does not exist. Any failure is swallowed,
        // which leaves open and store unchanged.
        try {
			this.storeName = storeName;
			store = RecordStore.openRecordStore(storeName, true);
            open = true;
        }
        catch (Exception e){
        }
    }


    /**
     * 关闭记录集
     */
    public void closeStore()
    {
        // If closing throws, for example because store is null, the exception is ignored and open
        // stays true.
        try {
        	store.closeRecordStore();
            open = false;
        }
        catch (Exception e) {
        }
    }


    /**
     * 获取记录集可用空间
     * @return 返回记录集可用空间，-1则失败
     */
    public int getFreeSize()
    {
    	ensureOpen();

    	// Stays -1 when store is null or the size query throws.
    	int size = -1;
        try {
        	size = store.getSizeAvailable();
        }
        catch (Exception e) {
        }

        autoClose();
        
        return size;
    }


    ////////////////////////////////////////////////////////////////////////////////
	//							      存储记录方法                              //
	//////////////////////////////////////////////////////////////////////////////

    /**
     * 存储String数据
     * @param key 记录键值
     * @param value 记录内容
     */
    public void putString(String key, String value)
    {
    	ensureOpen();

    	int i = 0;
        this.key = key;
        RecordEnumeration re = null;
        DataOutputStream out = null;

        if (value == null || store == null) {
        	throw new NullPointerException();
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            out = new DataOutputStream(baos);
            // Records carry no type tag, so each key must be read back with the getter that
            // matches its putter. For example, key "a" with value "bc" is stored as 00 01 61 00 02
            // 62 63, which is 7 bytes.
            out.writeUTF(key);
            out.writeUTF(value);

            byte[] data = baos.toByteArray();
            // Null comparator, keepUpdated false: the enumeration holds only the records whose
            // leading key equals this.key.
            re = store.enumerateRecords(this, null, false);

            // When several records share the key, only the first id returned is overwritten and
            // the others are left untouched.
            if (re.numRecords() > 0) {
            	i = re.nextRecordId();
            	store.setRecord(i, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            out.close();
        }

        catch (Exception e) {
            // Failures are printed and not rethrown, so the caller cannot tell that the write was
            // lost.
            e.printStackTrace();
        } finally {
            // The enumeration is destroyed on both the success path and the failure path.
            if (re != null) re.destroy();
        }

        autoClose();
    }



    /**
     * 存储字节数组
     * @param key 记录键值
     * @param value 记录内容
     */
    public void putBytes(String key, byte[] value)
    {
    	ensureOpen();

    	int i = 0;
        this.key = key;
        RecordEnumeration re = null;
        DataOutputStream out = null;

        if (value == null || store == null) {
        	throw new NullPointerException();
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            out = new DataOutputStream(baos);
            out.writeUTF(key);
            // Layout is the key, then a 4-byte big-endian length, then the raw bytes. Key "k" with
            // 3 bytes gives 3 + 4 + 3 = 10 bytes.
            out.writeInt(value.length);
            out.write(value, 0, value.length);

            byte[] data = baos.toByteArray();
            re = store.enumerateRecords(this, null, false);

            if (re.numRecords() > 0) {
            	i = re.nextRecordId();
            	store.setRecord(i, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            out.close();
        }

        catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (re != null) re.destroy();
        }

        autoClose();
    }




    /**
     * 存储int数据
     * @param key 记录键值
     * @param value 记录内容
     */
    public void putInt(String key, int value)
    {
    	ensureOpen();

    	int i = 0;
        this.key = key;
        RecordEnumeration re = null;
        DataOutputStream out = null;

        // The value is a primitive, so only the store needs to be checked.
        if (store == null) {
        	throw new NullPointerException();
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            out = new DataOutputStream(baos);
            out.writeUTF(key);
            // Layout is the key followed by a 4-byte int, which getIntOr reads back after skipping
            // the key.
            out.writeInt(value);

            byte[] data = baos.toByteArray();
            re = store.enumerateRecords(this, null, false);

            if (re.numRecords() > 0) {
            	i = re.nextRecordId();
            	store.setRecord(i, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            out.close();
        }

        catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (re != null)
                re.destroy();
        }

        autoClose();
    }


    ////////////////////////////////////////////////////////////////////////////////
	//							      读取记录方法                              //
	//////////////////////////////////////////////////////////////////////////////

    /**
     * 获取String数据
     * @param key 记录键值
     * @return 返回记录内容
     */
    public String getString(String key)
    {
    	ensureOpen();

    	this.key = key;
        byte[] ret = null;
        DataInputStream in = null;
        RecordEnumeration re = null;
        String value = null;

        if (store == null) {
        	throw new NullPointerException();
        }

        try {
            re = store.enumerateRecords(this, null, false);

            if (re.numRecords() > 0) {
                int i = re.nextRecordId();
                ret = store.getRecord(i);
                in = new DataInputStream(new ByteArrayInputStream(ret));

                // Skips the key, which the filter has already matched.
                in.readUTF();
                value = in.readUTF();
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (re != null)
                re.destroy();
        }

        autoClose();

        // Null when no record matches or when decoding throws.
        return value;
    }


    /**
     * 获取字节数组
     * @param key 记录键值
     * @return 返回记录内容
     */
	public byte[] getBytes(String key)
    {
		ensureOpen();

		this.key = key;
		byte[] ret = null;
		DataInputStream in = null;
		byte[] bytes = null;
		RecordEnumeration re = null;

		if (store == null) {
			throw new NullPointerException();
		}

		try {
			re = store.enumerateRecords(this, null, false);

			if (re.numRecords() > 0) {
				int i = re.nextRecordId();
				ret = store.getRecord(i);
				in = new DataInputStream(new ByteArrayInputStream(ret));

				in.readUTF();
				// The stored length sets the array size. If the stream ends early, the loop stops
				// and the unread tail stays zero.
				int len = in.readInt();
				bytes = new byte[len];

				for (int p = 0; p < bytes.length; ) {
					int readL = in.read(bytes, p, bytes.length - p);
					if (readL == -1) {
						break;
					}
					p = p + readL;
				}

				in.close();
				in = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (re != null)
				re.destroy();
		}

		autoClose();

		// Null when no record matches or when reading fails before the array is created.
		return bytes;
	}
	
	
	/**
     * 获取int数据
     * @param key 记录键值
     * @param defaultValue 默认值（获取失败返回默认值）
     * @return 返回记录内容
     */
    public int getIntOr(String key, int defaultValue)
    {
    	ensureOpen();

    	this.key = key;
        byte[] ret = null;
        DataInputStream in = null;
        RecordEnumeration re = null;
        // Returned unchanged when no record matches or when readInt throws.
        int value = defaultValue;

        if (store == null) {
        	throw new NullPointerException();
        }

        try {
            re = store.enumerateRecords(this, null, false);

            if (re.numRecords() > 0) {
                int i = re.nextRecordId();
                ret = store.getRecord(i);
                in = new DataInputStream(new ByteArrayInputStream(ret));

                in.readUTF();
                value = in.readInt();
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (re != null)
                re.destroy();
        }

        autoClose();

        return value;
    }



    public int getInt(String key)
    {
        // A stored 0 and a missing key both return 0.
        return getIntOr(key, 0);
    }

    ////////////////////////////////////////////////////////////////////////////////
	//							        数据验证方法                            //
	//////////////////////////////////////////////////////////////////////////////


    /**
     * 验证记录键值是否与当前键值相同
     * @param data 记录数据
     * @return true 属实
     */
    public boolean matches(byte[] data)
    {
        // The RecordStore calls this for each record during enumerateRecords. It compares the
        // record's leading UTF string with the current key.
        boolean accept = false;
        DataInputStream input = null;

        try {
            if (key != null) {
                input = new DataInputStream(new ByteArrayInputStream(data));
                String rk = input.readUTF();
                accept = key.equals(rk);
                input.close();
                input = null;
            }
        } catch (Exception e) {
            // A record that cannot be decoded is printed and rejected.
            System.err.println(e);
        }

        return accept;
    }
}
