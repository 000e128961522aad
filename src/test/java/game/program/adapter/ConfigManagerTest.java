/*
 * Loads the shipped settings through the ConfigManager singleton, calling initValues before init,
 * and checks global values and the shape of the blocks that the screens read.
 */
package game.program.adapter;

import static org.junit.Assert.*;

import game.program.GameConfig;

import org.junit.Test;

/** ConfigManager reads the settings files that the build writes from src/main/settings. */
public class ConfigManagerTest {

    @Test
    public void shippedFilesSelectTypeZeroAndGiveEveryScreenItsBlock() {
        ConfigManager config = ConfigManager.getInstance();
        config.initValues(34);
        config.init("/config.bin", "/setting", "MicroEmulator-2.0", 220, 176);
        assertEquals("0", GameConfig.message);
        assertEquals(0, config.getInt(2));
        assertFalse(config.hasValue(0));
        // the main menu: ints first, then the rects that MenuScreen wraps in new Rect(..)
        assertEquals(1, config.getBindArray(2, 10).length);
        int[] mainArea = config.getBindIntArray(4, 10);
        // The main area in block 10 may hold two to four ints, and the test accepts any of these.
        assertTrue(mainArea.length >= 2 && mainArea.length <= 4);
        assertEquals(2, config.getBindIntArray(0, 6).length);
    }
}
