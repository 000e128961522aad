/*
 * Loads game settings at startup from three files of bit-inverted text records and serves them by
 * index or by binding key. init stores the resource path, file prefix, platform name and screen
 * size, then loadAll reads the main config to choose a type string into GameConfig.message. It
 * then reads /pack.bin to find which numbered setting list holds that type, and reads prefix_N.bin
 * for named values and bindings. Each parser walks lines in file order, with boolean flags
 * tracking the current tag nesting. initValues must run before init, because type parameters are
 * written into the static table it allocates.
 */
package game.program.adapter;

import game.engine.ImageCache;
import game.program.GameConfig;

import java.util.Hashtable;
import java.util.Vector;

public class ConfigManager
{

    private String basePath;
    private String settingPrefix;
    /**
     * Bytes of the file currently being parsed; loadAll reuses it for each of the three files and
     * clears it at the end.
     */
    private byte data[];
    /**
     * Binding key used by the getDefault methods; it starts at 1000 and setBindIndex changes it.
     */
    private int bindIndex;
    private static boolean loaded = false;
    /**
     * Index of the setting list that pack lines are appended to, set by the most recent <Setting
     * line.
     */
    private int settingIndex;
    /**
     * Names from the Public Type block mapped to their text, so that quoted references in
     * parameter lines can be resolved.
     */
    private static Hashtable typeMap = new Hashtable();
    /**
     * Parameter tag name mapped to a Vector of its values; the getBind methods look it up by the
     * decimal text of a binding index.
     */
    private static Hashtable bindMap = new Hashtable();
    /**
     * Type parameters indexed by the number in each TypeGlobePara line; it stays null until
     * initValues is called.
     */
    private static String valueTable[] = null;
    private boolean inConfig;
    private boolean inPublic;
    private boolean inTypeBlock;
    private boolean inParameter;
    private boolean inBindBlock;
    private boolean inSettingBlock;
    private boolean inConfigure;
    private boolean inPlatform;
    private boolean inHeight;
    private boolean inWidth;
    private boolean inMatchedBlock;
    private boolean widthMatched;
    private boolean inTypeGlobe;
    private boolean configLoaded;
    /**
     * Stays true until a Platform line matches; after that, later Platform lines are skipped, so
     * the first match wins.
     */
    private boolean searching;
    /**
     * Set when the matched platform or height entry defers to a screen size section; heightMode
     * enables the Height section and widthMode enables the Width section.
     */
    private boolean heightMode;
    private boolean widthMode;
    /**
     * In the Width section, true means entries are being matched now; false means the parser must
     * first meet the <widthKey> block chosen by a height entry.
     */
    private boolean widthSearch;
    private final String tagConfig = "Config";
    private final String tagPublic = "Public";
    private final String tagType = "Type";
    private final String tagParameter = "Parameter";
    private final String tagConfigure = "Configure";
    private final String tagPlatform = "Platform";
    private final String tagHeight = "Height";
    private final String tagWidth = "Width";
    private final String tagTypeGlobePara = "TypeGlobePara";
    private final String tagSetting = "Setting";
    /**
     * uid of the matched platform line; both the Height and Width sections open a block named
     * after it.
     */
    private String heightKey;
    /**
     * Height value or range text of the matched height entry; the Width section opens a nested
     * block with this name.
     */
    private String widthKey;
    /**
     * Six lists, so the pack file can use setting indices 0 to 5.
     */
    private Vector settingLists[];
    /**
     * Index of the setting list holding the chosen type; it stays 0 when no list holds it.
     */
    private int matchedSetting;
    private static ConfigManager instance = new ConfigManager();
    /**
     * Values collected for the parameter tag that is still open, plus that tag's name; both are
     * reset when the matching closing tag arrives.
     */
    private static Vector pendingValues = new Vector();
    private static String currentParam = "";
    private String platformName;
    private int screenHeight;
    private int screenWidth;



    private ConfigManager()
    {
        basePath = "";
        settingPrefix = "";
        bindIndex = 1000;
        inConfig = false;
        inPublic = false;
        inTypeBlock = false;
        inParameter = false;
        inBindBlock = false;
        inSettingBlock = false;
        inConfigure = false;
        inPlatform = false;
        inHeight = false;
        inWidth = false;
        inMatchedBlock = false;
        widthMatched = false;
        inTypeGlobe = false;
        configLoaded = false;
        searching = true;
        heightMode = false;
        widthMode = false;
        widthSearch = false;
        heightKey = "";
        widthKey = "";
        settingLists = new Vector[6];
        matchedSetting = 0;
        platformName = "";
    }

    /**
     * Size the table to cover the largest index used by TypeGlobePara lines, or parseTypeGlobe
     * will throw on a larger index.
     */
    public void initValues(int num) {
        valueTable = new String[num];
    }

    /**
     * A null platform becomes the text "null" so that string matching in parseConfigure still
     * works. The lists are created before loadAll because parsePackLine appends to them.
     */
    public void init(String path, String name, String plat, int height, int width)
    {
        basePath = path;
        settingPrefix = name;
        if(plat == null) {
			platformName = "null";
        } else {
			platformName = plat;
        }
        for(int i = 0; i < settingLists.length; i++) {
            settingLists[i] = new Vector();
        }
        screenHeight = height;
        screenWidth = width;
        loadAll();
    }

    public static ConfigManager getInstance() {
        return instance;
    }

    /**
     * The order is required. The config pass sets GameConfig.message, the pack pass fills the
     * lists that are searched for it, and the setting file name depends on the result.
     */
    private void loadAll() {
		data = ImageCache.loadResourceBytes(basePath);
        parseBlock(data, "config");
        data = ImageCache.loadResourceBytes("/pack.bin");
        parseBlock(data, "pack");
        // The break only leaves the inner loop, so if several lists contain the type, the highest
        // index wins.
        for(int i = 0; i < settingLists.length; i++) {
            for(int j = 0; j < settingLists[i].size(); j++) {
                if(settingLists[i].elementAt(j).equals(GameConfig.message)) {
                    matchedSetting = i;
                    break;
                }
            }
        }
        data = ImageCache.loadResourceBytes(settingPrefix + "_" + matchedSetting + ".bin");
        parseBlock(data, "setting");
        data = null;
    }

    private int readLength(byte hi, byte lo) {
        // Big-endian length where only the low byte is read as unsigned. For example, bytes 1 and
        // -56 give 1*256 + (256-56) = 456.
        return hi * 256 + (lo >= 0 ? ((int) (lo)) : 256 + lo);
    }

    public static byte[] decrypt(byte bArray[])
    {
        // XOR with all ones flips every bit, so applying it twice restores the input. The array is
        // changed in place and also returned.
        for(int i = 0; i < bArray.length; i++)
            bArray[i] = (byte)(bArray[i] ^ 0xffffffff);

        return bArray;
    }

    // Each record is a 2-byte inverted length followed by that many inverted text bytes
    private void parseBlock(byte[] x, String type)
    {
        byte header[] = new byte[2];
        // The loop ends only when pos lands exactly on the end, so records must fill the array
        // with no trailing bytes.
        for(int pos = 0; pos != x.length;)
        {
            header[0] = x[pos];
            header[1] = x[pos + 1];
            header = decrypt(header);
            int len = readLength(header[0], header[1]);
            pos += 2;
            byte text[] = new byte[len];
            for(int idx = 0; idx < len; idx++)
                text[idx] = x[pos + idx];

            text = decrypt(text);
            String line = new String(text, 0, text.length);
            if(type.equals("setting"))
                parseConfigLine(line);
            else if(type.equals("config")) {
                // Config lines go to parseConfigure until it reports that a type was chosen. Every
                // later line, including the rest of the Configure section, goes to parseTypeGlobe.
                if(!configLoaded) {
                    if(parseConfigure(line)) {
                        configLoaded = true;
                    }
                } else {
                    parseTypeGlobe(line);
                }
            }
            else if(type.equals("pack"))
                parsePackLine(line);
            pos += len;
        }
    }

    private void parseConfigLine(String line)
    {
        // Lines outside <Config> and </Config> are ignored. The Public and Parameter flags are
        // checked in that order, and both share inTypeBlock.
        if(line.equals("<Config>"))
        {
            inConfig = true;
            return;
        }
        if(!inConfig)
            return;
        if(line.equals("</Config>"))
        {
            inConfig = false;
            return;
        }
        if(line.equals("<Public>"))
        {
            inPublic = true;
            return;
        }
        if(line.equals("<Parameter>"))
        {
            inParameter = true;
            return;
        }
        if(inPublic)
        {
            if(line.equals("</Public>"))
            {
                inPublic = false;
                return;
            }
            if(line.equals("<Type>"))
            {
                inTypeBlock = true;
                return;
            }
            if(inTypeBlock)
            {
                if(line.equals("</Type>"))
                {
                    inTypeBlock = false;
                    return;
                }
                // Each Public Type line is name:value split at the first colon. For example,
                // "Speed:5" maps Speed to 5.
                int sig = line.indexOf(":");
                String name = line.substring(0, sig);
                String con = line.substring(sig + 1, line.length());
                typeMap.put(name, con);
                return;
            }
        }
        if(!inParameter)
            return;
        if(line.equals("</Parameter>"))
        {
            inParameter = false;
            return;
        }
        if(line.equals("<Type>"))
        {
            inTypeBlock = true;
            return;
        }
        if(!inTypeBlock)
            return;
        if(line.equals("</Type>"))
        {
            inTypeBlock = false;
            return;
        }
        // Inside a Parameter Type block, a tagged line either closes the open parameter or opens a
        // new one named by the text between its first < and >.
        boolean fr = line.indexOf("<") != -1 && line.indexOf(">") != -1;
        if(fr)
        {
            boolean last = line.indexOf("</" + currentParam + ">") != -1;
            if(last)
            {
                String key = currentParam;
                // Copy the values, because pendingValues is static and is cleared for the next
                // parameter.
                Vector d = new Vector();
                for(int i = 0; i < pendingValues.size(); i++)
                    d.addElement(pendingValues.elementAt(i));

                bindMap.put(key, d);
                pendingValues.removeAllElements();
                currentParam = "";
                inBindBlock = false;
            } else
            {
                currentParam = line.substring(line.indexOf("<") + 1, line.indexOf(">"));
                inBindBlock = true;
            }
        } else
        if(inBindBlock)
        {
            int fix = line.indexOf(":");
            String valu = line.substring(fix + 1, line.length());
            // A quoted value is replaced by its typeMap entry. For "k:'Speed'", the text from
            // after the first quote up to the last character is Speed, so the stored value is
            // typeMap.get("Speed"). An unknown name stores null.
            if(valu.indexOf("'") != -1)
            {
                int sta = valu.indexOf("'");
                int end = valu.length() - 1;
                String q = valu.substring(sta + 1, end);
                valu = (String)typeMap.get(q);
            }
            pendingValues.addElement(valu);
        }
    }

    private boolean parseConfigure(String line) {
        if(line.equals("<Configure>")) {
            inConfigure = true;
            return false;
        }
        if(inConfigure) {
            if(line.equals("</Configure>")) {
                // On the closing tag the type defaults to "0", as a level 2 entry gives it, and
                // the TypeGlobePara lines after it are read for that type.
                GameConfig.message = "0";
                inConfigure = false;
                return true;
            }
            if(line.equals("<Platform>")) {
                inPlatform = true;
                return false;
            }
            if(inPlatform) {
                if(line.equals("</Platform>")) {
                    inPlatform = false;
                    return false;
                }
                if(!searching) {
                    return false;
                }
                // Platform lines have the form [level]uid:context. Level 0 needs uid to equal the
                // platform name, level 1 needs uid to appear inside it, and level 2 always matches
                // with type "0". For example, "[0]ABC:Type3" on platform ABC selects type 3.
                int level = Integer.parseInt(line.substring(line.indexOf("[") + 1, line.indexOf("]")));
                String uid = line.substring(line.indexOf("]") + 1, line.indexOf(":"));
                String context = line.substring(line.indexOf(":") + 1, line.length());
                if(level == 0) {
                    if(!uid.equals(platformName)) {
						return false;
                    } else {
						// A context with no quote names the type directly: the text after "Type"
						// is used. A quoted context instead names a Height or Width tag, and the
						// search moves into that section.
						if(context.indexOf("'") == -1) {
							String type = context.substring(context.indexOf("Type") + 4, context.length());
							searching = false;
							GameConfig.message = type;
							return true;
						} else {
							int sign = context.indexOf("<") + 1;
							int end = context.indexOf(">");
							String tag = context.substring(sign, end);
							if(tag.equals(tagHeight)) {
								searching = false;
								heightMode = true;
								heightKey = uid;
								return false;
							} else if(tag.equals(tagWidth)) {
								searching = false;
								widthMode = true;
								widthSearch = true;
								heightKey = uid;
								return false;
							}
						}
					}
                } else if(level == 1) {
                    if(platformName.indexOf(uid) == -1) {
						return false;
					} else {
						if(context.indexOf("'") == -1) {
							String type = context.substring(context.indexOf("Type") + 4, context.length());
							searching = false;
							GameConfig.message = type;
							return true;
						} else {
							int sign = context.indexOf("<") + 1;
							int end = context.indexOf(">");
							String tag = context.substring(sign, end);
							if(tag.equals(tagHeight)) {
								searching = false;
								heightMode = true;
								heightKey = uid;
								return false;
							} else if(tag.equals(tagWidth)) {
								searching = false;
								widthMode = true;
								widthSearch = true;
								heightKey = uid;
								return false;
							}
						}
					}
                } else if(level == 2) {
                    GameConfig.message = "0";
                    return true;
                }
            }
            if(line.equals("<Height>")) {
                inHeight = true;
                return false;
            }
            if(inHeight) {
                if(line.equals("</Height>")) {
                    inHeight = false;
                    return false;
                }
                if(!heightMode) {
                    return false;
                }
                if(line.equals("<" + heightKey + ">")) {
                    inMatchedBlock = true;
                    return false;
                }
                if(inMatchedBlock) {
                    if(line.equals("</" + heightKey + ">")) {
                        inMatchedBlock = false;
                        return false;
                    }
                    // Height entries use the same [level]uid:context form. Level 0 compares uid to
                    // screenHeight, level 1 reads uid as an inclusive range "a-b", and level 2
                    // defaults to "0". For example, "[1]200-320:Type2" selects type 2 for a height
                    // of 240.
                    int level = Integer.parseInt(line.substring(line.indexOf("[") + 1, line.indexOf("]")));
                    String uid = line.substring(line.indexOf("]") + 1, line.indexOf(":"));
                    String context = line.substring(line.indexOf(":") + 1, line.length());
                    if(level == 0) {
						if(Integer.parseInt(uid) == screenHeight) {
							if(context.indexOf("'") == -1) {
								String type = context.substring(context.indexOf("Type") + 4, context.length());
								searching = false;
								GameConfig.message = type;
								return true;
							} else {
								int sign = context.indexOf("<") + 1;
								int end = context.indexOf(">");
								String tag = context.substring(sign, end);
								// A height entry that defers to Width keeps its uid as widthKey,
								// so the Width section looks for the nested block with that name.
								if(tag.equals(tagWidth)) {
									heightMode = false;
									widthMode = true;
									widthSearch = false;
									widthKey = uid;
									return false;
								}
							}
						}
					} else if(level == 1) {
						int begin = Integer.parseInt(uid.substring(0, uid.indexOf("-")));
						int terminal = Integer.parseInt(uid.substring(uid.indexOf("-") + 1, uid.length()));
						if(begin <= screenHeight && screenHeight <= terminal) {
							if(context.indexOf("'") == -1) {
								String type = context.substring(context.indexOf("Type") + 4, context.length());
								searching = false;
								GameConfig.message = type;
								return true;
							} else {
								int sign = context.indexOf("<") + 1;
								int end = context.indexOf(">");
								String tag = context.substring(sign, end);
								if(tag.equals(tagWidth)) {
									heightMode = false;
									widthMode = true;
									widthSearch = false;
									widthKey = uid;
									return false;
								}
							}
						} else {
							return false;
						}
					} else if(level == 2) {
						GameConfig.message = "0";
						return true;
					}
				}
            }
            if(line.equals("<Width>")) {
                inWidth = true;
                return false;
            }
            if(inWidth) {
                if(line.equals("</Width>")) {
                    inWidth = false;
                    return false;
                }
                if(!widthMode) {
                    return false;
                }
                // Width entries sit inside the <heightKey> block, either directly when the
                // platform line chose Width, or inside a <widthKey> block when a height entry did.
                if(line.equals("<" + heightKey + ">")) {
                    inMatchedBlock = true;
                    return false;
                }
                if(inMatchedBlock) {
                    if(line.equals("</" + heightKey + ">")) {
                        inMatchedBlock = false;
                        return false;
                    }
                    if(widthSearch) {
                        if(line.equals("</" + widthKey + ">")) {
                            inMatchedBlock = false;
                            return false;
                        }
                        int level = Integer.parseInt(line.substring(line.indexOf("[") + 1, line.indexOf("]")));
						String uid = line.substring(line.indexOf("]") + 1, line.indexOf(":"));
						String context = line.substring(line.indexOf(":") + 1, line.length());
						// Width matching has the same form as height but compares screenWidth, and
						// a match always takes the type from the text after "Type".
						if(level == 0) {
							if(Integer.parseInt(uid) == screenWidth) {
								String type = context.substring(context.indexOf("Type") + 4, context.length());
								searching = false;
								GameConfig.message = type;
								return true;
							} else {
								return false;
							}
						} else if(level == 1) {
							int begin = Integer.parseInt(uid.substring(0, uid.indexOf("-")));
							int terminal = Integer.parseInt(uid.substring(uid.indexOf("-") + 1, uid.length()));
							if(begin <= screenWidth && screenWidth <= terminal) {
								String type = context.substring(context.indexOf("Type") + 4, context.length());
								searching = false;
								GameConfig.message = type;
								return true;
							} else {
								return false;
							}
                        } else if(level == 2) {
                            GameConfig.message = "0";
                            return true;
                        }
                    } else if(line.equals("<" + widthKey + ">")) {
                        widthMatched = true;
                        widthSearch = true;
                        return false;
                    }
                }
            }
        }
        return false;
    }

    private void parseTypeGlobe(String line) {
        if(line.equals("<TypeGlobePara>")) {
            inTypeGlobe = true;
            return;
        }
        if(inTypeGlobe) {
            if(line.equals("</TypeGlobePara>")) {
                inTypeGlobe = false;
                return;
            }
            // Only the Type block whose name equals the chosen type is read. Other Type blocks
            // leave inTypeBlock false and are skipped.
            if(line.equals("<Type " + GameConfig.message + ">")) {
                inTypeBlock = true;
                return;
            }
            if(inTypeBlock) {
                if(line.equals("</Type " + GameConfig.message + ">")) {
                    inTypeBlock = false;
                    return;
                }
                int sig = line.indexOf(":");
                // The first four characters are skipped, and the digits up to the colon give the
                // table index. The text after the colon is stored there.
                int presit = Integer.parseInt(line.substring(4, sig));
                String con = line.substring(sig + 1, line.length());
                valueTable[presit] = con;
            }
        }
    }

    private void parsePackLine(String line)
    {
        if(line.indexOf("<" + tagSetting) != -1)
        {
            inSettingBlock = true;
            // the index digit follows "<Setting" after one separator character
            int s = ("<" + tagSetting).length() + 1;
            int end = s + 1;
            settingIndex = Integer.parseInt(line.substring(s, end));
            return;
        }
        if(inSettingBlock)
        {
            if(line.indexOf("</" + tagSetting) != -1)
            {
                inSettingBlock = false;
                return;
            }
            // Each line in a Setting block contributes the text after its colon as one name in the
            // current list.
            int sig = line.indexOf(":");
            String name = line.substring(sig + 1, line.length());
            settingLists[settingIndex].addElement(name);
        }
    }

    /**
     * All four accessors index valueTable directly, so index must be below the size given to
     * initValues. isTrue accepts only the exact text "1".
     */
    public boolean hasValue(int index)
    {
        return valueTable[index] != null;
    }

    public String getValue(int index)
    {
        return valueTable[index];
    }

    public boolean isTrue(int index)
    {
        return valueTable[index].equals("1");
    }

    public int getInt(int index)
    {
        return Integer.parseInt(valueTable[index]);
    }

    public void setBindIndex(int i)
    {
        bindIndex = i;
    }

    /**
     * Value number index of the binding stored under the decimal text of bindIndex. For example,
     * bindIndex 1000 reads the Vector filed under "1000".
     */
    public String getBindValue(int index, int bindIndex)
    {
        if(index > ((Vector)bindMap.get("" + bindIndex)).size())
            try {
                throw new Exception("Out of binds");
            } catch (Exception e) {
                e.printStackTrace();
            }
        return (String)((Vector)bindMap.get("" + bindIndex)).elementAt(index);
    }

    public int getBindInt(int index, int bindIndex)
    {
        return Integer.parseInt(getBindValue(index, bindIndex));
    }

    public String[] getBindArray(int index, int bindIndex)
    {
        if(index > ((Vector)bindMap.get("" + bindIndex)).size())
            try {
                throw new Exception("Out of binds");
            } catch (Exception e) {
                e.printStackTrace();
            }
        String value = (String)((Vector)bindMap.get("" + bindIndex)).elementAt(index);
        // Count the commas to size the result. For example, "a,b,c" has two commas, giving three
        // slots.
        int sumCount = 0;
        for(String each = value; each.indexOf(",") != -1; each = each.substring(each.indexOf(",") + 1, each.length()))
            sumCount++;

        sumCount++;
        String back[] = new String[sumCount];
        int count = 0;
        // Tracing "a,b,c": slot 0 gets a, then slot 1 gets b. When count reaches length-1, value
        // is not advanced, so the next pass writes b into slot 2 and then strips it to leave "c".
        // The final step overwrites slot 2 with c, giving a, b, c.
        while(value.indexOf(",") != -1)
        {
            back[count] = value.substring(0, value.indexOf(","));
            count++;
            if(count != back.length - 1)
                value = value.substring(value.indexOf(",") + 1, value.length());
        }

        // With no comma, the whole value becomes the single element.
        if(count != 0)
            back[count - 1] = value;
        else
            back[0] = value;
        return back;
    }

    public String[] getDefaultArray(int index)
    {
        return getBindArray(index, bindIndex);
    }

    public int[] getBindIntArray(int index, int bindIndex)
    {
        // Elements are trimmed before parsing, so "1, 2" gives 1 and 2. A non-numeric element
        // throws NumberFormatException.
        String nums[] = getBindArray(index, bindIndex);
        int back[] = new int[nums.length];
        for(int i = 0; i < back.length; i++)
            back[i] = Integer.parseInt(nums[i].trim());

        return back;
    }

    /**
     * Same conversion as getBindIntArray, but it uses the stored default bindIndex.
     */
    public int[] getDefaultIntArray(int index)
    {
        String nums[] = getDefaultArray(index);
        int back[] = new int[nums.length];
        for(int i = 0; i < back.length; i++)
            back[i] = Integer.parseInt(nums[i].trim());

        return back;
    }
}
