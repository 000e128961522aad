/*
 * Boots the emulator, stores a phone number and a finished role flag, builds the main menu and
 * presses fire on "Start". With nothing answering at the server address, it waits up to 15 seconds
 * for an ErrorScreen at scene 1, then presses fire until the menu returns.
 */
package game.program.screen.dialog;

import static game.EmulatorHarness.*;

import game.program.StarGun;
import game.program.screen.ErrorScreen;

import org.junit.Test;

/** "Start" with a stored account and no server behind the address. */
public class NoServerTest {

    @Test
    public void startWithoutServerShowsTheSocketErrorThenTheMenu() throws Exception {
        start(0);
        StarGun.gameCanvas.getRmsStore().putString("PhoneNumber", "13900000000");
        StarGun.gameCanvas.getRmsStore().putString("ROLE_DONE", "Done");
        newMainMenu();
        press(FIRE);
        waitUntil("the error screen", 15000, new Condition() {
            public boolean holds() {
                return StarGun.gameCanvas.getSceneById(1) instanceof ErrorScreen;
            }
        });
        pressUntil(FIRE, MenuScreen.class, 5000); // closes the message
    }
}
