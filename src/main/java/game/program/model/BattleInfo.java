package game.program.model;

public class BattleInfo {
	public String title;
	public String description;
	public int price;
	public String iconName;
	
	public int level;
	public int attack;
	public int magic;
	public int speed;
	public int defense;
	public int hitRate;
	public int[] skillIds;
	
	public int exp;
	public int gold;
	/**
	 * Both arrays are created with five slots for every instance, empty until filled.
	 */
	public int [] itemCounts=new int [5];
    public SpriteFrame[] items=new SpriteFrame[5];
	
	public int rank;
	public String[][] dialogLines = null;

	/**
	 * Login reply 20002, one field per tag: 222 title, 223 description, 221 id, 225 price, 226 attack,
	 * 227 gold, 228 speed, 229 magic, 246 level, 245 note, 251 skillIds, 252 equippedIds, 244 exp,
	 * 234 wins, 235 losses, 192-211 items.
	 */
	public int id;
	public String note;
	public int[] equippedIds;
	public int wins;
	public int losses;
}
