package game.program;

/**
 * 军衔等级定义接口
 * 定义游戏中使用的各个军衔等级
 */
public interface Ranks {
    /**
     * 军衔等级名称数组，按照等级从低到高排列
     */
    String[] rankNames = {
        "新兵",     // Private
        "大兵",     // Private First Class
        "上等兵",   // Corporal
        "下士",     // Sergeant
        "中士",     // Staff Sergeant
        "上士",     // Sergeant First Class
        "少尉",     // Second Lieutenant
        "中尉",     // First Lieutenant
        "上尉",     // Captain
        "少校",     // Major
        "中校",     // Lieutenant Colonel
        "上校",     // Colonel
        "准将",     // Brigadier General
        "少将",     // Major General
        "中将",     // Lieutenant General
        "上将",     // General
        "元帅"      // Field Marshal
    };
}
