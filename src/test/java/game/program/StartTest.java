/*
 * Boots the game once with no server and runs four tests in name order. Each test starts from the
 * main menu state the previous one left, so renaming a test can break the one after it.
 */
package game.program;

import static game.EmulatorHarness.*;
import static org.junit.Assert.*;

import game.program.adapter.ConfigManager;
import game.program.screen.TextFieldScreen;
import game.program.screen.dialog.MenuScreen;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start path to the main menu, its boxes, pause and resume, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void boot() throws Exception {
        // Port 0, so no server: none of these paths needs one.
        start(0);
    }

    private static int selected() throws Exception {
        Field f = MenuScreen.class.getDeclaredField("selectedIndex");
        f.setAccessible(true);
        return f.getInt(waitFor(MenuScreen.class, 5000));
    }

    @Test
    public void a_splashEndsInTheMainMenuWhoseCursorMovesAndWraps() throws Exception {
        waitFor(MenuScreen.class, 10000);
        press(DOWN);
        // DOWN from row 0 gives row 1; two UPs pass row 0 and wrap to row 4, so the menu has five
        // rows.
        assertEquals(1, selected());
        press(UP);
        press(UP);
        assertEquals(4, selected());
    }

    @Test
    public void b_helpAndWebsiteShowTheirBoxesAndCloseBackToTheMenu() throws Exception {
        int optionY = ConfigManager.getInstance().getBindInt(1, 10);
        // Taps at y = optionY + 3 * 20 + 10, the middle of the fourth 20-pixel row below optionY,
        // which opens a text box.
        tap(GameConfig.screenWidth / 2, optionY + 3 * 20 + 10);
        waitFor(TextFieldScreen.class, 3000);
        press(SOFT_RIGHT);
        waitFor(MenuScreen.class, 3000);
        while (selected() != 2) press(UP);
        press(FIRE);
        waitFor(TextFieldScreen.class, 3000);
        Thread.sleep(700); // the website row waits 500 ms after asking the platform to open the address
        press(SOFT_RIGHT);
        waitFor(MenuScreen.class, 3000);
        // Both boxes are closed, so only the menu remains on the stack.
        assertEquals(1, StarGun.gameCanvas.getSceneCount());
    }

    @Test
    public void c_pauseAndResumeBringBackTheCanvasOrTheOpenForm() throws Exception {
        int row = selected();
        MIDletBridge.getMIDletAccess().pauseApp();
        press(DOWN); // a paused game takes no key
        MIDletBridge.getMIDletAccess().startApp();
        // The key sent while paused did not move the cursor.
        assertEquals(row, selected());
        waitForDisplay(StarGun.gameCanvas);
        Form form = new Form("f");
        FormNavigator.getInstance().show(form, 10);
        waitForDisplay(form);
        MIDletBridge.getMIDletAccess().pauseApp();
        // While the game is paused the display switches to the canvas; resuming must bring the
        // open form back.
        StarGun.getDisplay().setCurrent(StarGun.gameCanvas);
        waitForDisplay(StarGun.gameCanvas);
        MIDletBridge.getMIDletAccess().startApp();
        waitForDisplay(form);
        FormNavigator.getInstance().back(false);
        waitForDisplay(StarGun.gameCanvas);
    }

    @Test
    public void d_exitEndsTheMidlet() throws Exception {
        while (selected() != 4) press(DOWN);
        // FIRE on row 4, which DOWN reaches from any row because the cursor wraps.
        press(FIRE);
        waitUntil("the MIDlet's end", 3000, new Condition() {
            public boolean holds() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof StarGun);
            }
        });
    }
}
