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

/** Issue 2's jobs: the start path to the main menu, its boxes, pause and resume, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void boot() throws Exception {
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
        assertSame(StarGun.gameCanvas, StarGun.getDisplay().getCurrent());
        press(DOWN);
        assertEquals(1, selected());
        press(UP);
        press(UP);
        assertEquals(4, selected());
        int optionY = ConfigManager.getInstance().getBindInt(1, 10);
        tap(GameConfig.screenWidth / 2, optionY + 2 * 20 + 5);
        assertEquals(2, selected());
    }

    @Test
    public void b_helpAndWebsiteShowTheirBoxesAndCloseBackToTheMenu() throws Exception {
        for (int row = 2; row <= 3; row++) {
            while (selected() != row) press(DOWN);
            press(FIRE);
            waitFor(TextFieldScreen.class, 3000);
            press(SOFT_RIGHT);
            waitFor(MenuScreen.class, 3000);
            assertEquals(1, StarGun.gameCanvas.getSceneCount());
        }
    }

    @Test
    public void c_pauseAndResumeBringBackTheCanvasOrTheOpenForm() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(StarGun.gameCanvas, StarGun.getDisplay().getCurrent());
        Form form = new Form("f");
        FormNavigator.getInstance().show(form, 10);
        MIDletBridge.getMIDletAccess().pauseApp();
        StarGun.getDisplay().setCurrent(StarGun.gameCanvas);
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(form, StarGun.getDisplay().getCurrent());
        FormNavigator.getInstance().back(false);
        assertSame(StarGun.gameCanvas, StarGun.getDisplay().getCurrent());
    }

    @Test
    public void d_exitEndsTheMidlet() throws Exception {
        while (selected() != 4) press(DOWN);
        press(FIRE);
        waitUntil("the MIDlet's end", 3000, new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() == null;
            }
        });
    }
}
