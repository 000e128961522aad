/*
 * Loads MIDP images and raw resource bytes from the application's resources, and caches images in
 * numbered groups, each a Hashtable from path to Image. getImage and loadImageInto first search
 * every group for the path. Only loadImageInto stores a newly loaded image, in the group it is
 * given. The group table is static, so all callers share it, and clearing a group lets its images
 * be loaded again.
 */
package game.engine;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class ImageCache {
    public static ImageCache instance = new ImageCache();
    private static Hashtable groups = new Hashtable();

    /**
     * Groups are created on first request. Integer keys compare by value, so the same id always
     * finds the same table.
     */
    public static Hashtable getGroup(int groupId) {
        Hashtable group = (Hashtable) groups.get(new Integer(groupId));
        if (group == null) {
            group = new Hashtable();
            groups.put(new Integer(groupId), group);
        }
        return group;
    }

    /**
     * Returns the first group hit. Through loadImageInto, a path is stored only when no group
     * holds it, so it sits in one group.
     */
    private static Object findCached(String path) {
        Object image = null;
        Enumeration keys = groups.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Hashtable containers = (Hashtable) groups.get(key);
            if (containers.containsKey(path)) {
                image = containers.get(path);
                break;
            }
        }
        return image;
    }

    /**
     * Empties the group but keeps it registered.
     */
    public static void clearGroup(int groupId) {
        if (groups.get(new Integer(groupId)) != null)
            ((Hashtable) groups.get(new Integer(groupId))).clear();
    }

    private static byte[] loadBytes(String path) {
        byte[] data = null;
        return data;
    }

    public static Image loadImage(String path) {
        byte[] data = loadBytes(path);
        if (data != null) {
            try {
                return Image.createImage(data, 0, data.length);
            } catch (Exception ignored) {
                return null;
            }
        }
        // Null, empty or blank paths return null before any resource lookup.
        if ((path == null) || (path.trim().equals("")))
            return null;
        // Relative paths are made absolute, for example img/a.png becomes /img/a.png. A missing
        // image prints a message and returns null.
        if (!path.substring(0, 1).equals("/"))
            path = "/" + path;
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception err) {
            System.err.println("Image File[" + path + "] not found");
        }
        return image;
    }

    /**
     * 获取图像(无容器)
     */
    public static Image getImage(String path) {
        Image image = (Image) findCached(path);
        if (image != null)
            return image;
        return loadImage(path);
    }

    /**
     * 通过指定容器获取（加载）图像
     */
    public static Image loadImageInto(String path, int group) {
        Image image = (Image) findCached(path);
        if (image == null) {
            image = loadImage(path);
            if (image != null)
                getGroup(group).put(path, image);
        }
        return image;
    }

    public static byte[] readAll(DataInputStream in) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] block = null;
            byte[] buffer = new byte[1024];
            int b;
            // Reads in 1024-byte blocks; for example, 2500 bytes arrive as 1024, 1024 and 452.
            while ((b = in.read(buffer, 0, buffer.length)) != -1)
                baos.write(buffer, 0, b);
            // An empty stream gives null, not an empty array. The stream is closed here.
            if (baos.size() > 0)
                block = baos.toByteArray();
            return block;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    public static byte[] loadResourceBytes(String path) {
        byte[] data = loadBytes(path);
        if (data != null)
            return data;
        if ((path == null) || (path.trim().equals("")))
            return null;
        if (!path.substring(0, 1).equals("/"))
            path = "/" + path;
        // A missing resource gives a null stream, whose read fails inside readAll, so the method
        // returns null.
        DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(path));
        return readAll(dis);
    }
}
