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
	public int wins;
	public int losses;
}
