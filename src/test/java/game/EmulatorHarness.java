/*
 * Test support that launches the MIDlet in a headless emulator from a generated JAD, then reaches
 * the running canvas through StarGun's static fields. Tests wait on polled conditions and feed
 * input by calling the canvas's own key and pointer methods through reflection, sleeping long
 * enough between calls for the game loop to see each event. On timeout every wait fails the test
 * and names the scene current at that moment.
 */
package game;

import static org.junit.Assert.fail;

import game.engine.Scene;
import game.program.StarGun;
import game.program.screen.TextFieldScreen;
import game.program.screen.dialog.MenuScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

/**
 * Starts game.program.StarGun in MicroEmulator (headless, memory RMS) inside the test JVM and
 * drives it as a player would, through the canvas's key and pointer callbacks. One start per JVM:
 * surefire gives each test class its own JVM.
 */
public class EmulatorHarness {
    /**
     * Key codes handed unchanged to the canvas's keyPressed and keyReleased.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Boots the MIDlet; port 0 leaves no server behind the address (nothing listens on port 1). */
    public static void start(int serverPort) throws Exception {
        // A temporary JAD naming the MIDlet class, plus a Server property pointing at the local
        // port.
        File jad = File.createTempFile("stargun", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        out.write(("MIDlet-1: StarGun,,game.program.StarGun\nMIDlet-Name: StarGun\nMIDlet-Vendor: test\n"
                + "MIDlet-Version: 1.0\nServer: socket://127.0.0.1:" + (serverPort == 0 ? 1 : serverPort) + "\n").getBytes("UTF-8"));
        out.close();
        // Set before the emulator starts, so that no AWT window is needed.
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "game.program.StarGun", "--propertiesjad", jad.getPath()});
        // Waits up to 20 s until the canvas exists, is on the display and holds a scene.
        waitUntil("the game canvas", 20000, new Condition() {
            public boolean holds() {
                return StarGun.gameCanvas != null && StarGun.getDisplay().getCurrent() == StarGun.gameCanvas && current() != null;
            }
        });
    }

    /** A fresh main menu in place of the whole stack, ready for keys (it reads the stored account in init). */
    public static void newMainMenu() throws Exception {
        final MenuScreen menu = new MenuScreen();
        StarGun.gameCanvas.requestScene(menu);
        waitUntil("the main menu", 5000, new Condition() {
            public boolean holds() {
                return current() == menu;
            }
        });
        Thread.sleep(300); // the switch clears the keys after init
    }

    public static Scene current() {
        return StarGun.gameCanvas.getCurrentScene();
    }

    /**
     * Waits until the current scene is of the given class, and returns it; a text box also until
     * it has revealed its text (a confirm during the reveal only completes it).
     */
    public static Scene waitFor(final Class type, long millis) throws Exception {
        waitUntil(type.getName(), millis, new Condition() {
            public boolean holds() throws Exception {
                Scene s = current();
                // Other scenes match on class alone; a text box also needs its fieldControl set
                // and showIndex at -1, which marks the end of the reveal.
                if (!(s instanceof TextFieldScreen)) return type.isInstance(s);
                Object box = field(s, "fieldControl");
                return type.isInstance(s) && box != null && ((Integer) field(box, "showIndex")).intValue() == -1;
            }
        });
        return current();
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only the object's own class, so the field must be declared there
        // and not in a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static void waitUntil(String what, long millis, Condition c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms; fail throws an AssertionError naming the scene current at that
        // moment.
        while (System.currentTimeMillis() < end) {
            if (c.holds()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what + " (current scene: " + (StarGun.gameCanvas == null ? null : current()) + ")");
    }

    public static void waitForDisplay(final Object shown) throws Exception {
        waitUntil("the display to show " + shown, 3000, new Condition() {
            public boolean holds() {
                return StarGun.getDisplay().getCurrent() == shown;
            }
        });
    }

    /**
     * Presses the key until the current scene is of the class: a first confirm on a text box that
     * is still revealing its text only completes the reveal.
     */
    public static Scene pressUntil(int keyCode, Class type, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Each round takes about 500 ms, 300 inside press and 200 here, so each second allows
        // about two presses.
        while (!type.isInstance(current()) && System.currentTimeMillis() < end) {
            press(keyCode);
            Thread.sleep(200);
        }
        // A final wait, which also fails the test if the class was never reached.
        return waitFor(type, 1000);
    }

    /** Holds the key for a few frames, then lets it go. */
    public static void press(int keyCode) throws Exception {
        call("keyPressed", keyCode);
        Thread.sleep(200);
        call("keyReleased", keyCode);
        Thread.sleep(100);
    }

    /** Holds the key down until the next call with false. */
    public static void hold(int keyCode, boolean down) throws Exception {
        // No sleep here: the caller sets the timing.
        call(down ? "keyPressed" : "keyReleased", keyCode);
    }

    public static void tap(int x, int y) throws Exception {
        call("pointerPressed", x, y);
        Thread.sleep(150);
        call("pointerReleased", x, y);
        Thread.sleep(100);
    }

    /**
     * Passes every argument as an int parameter; getDeclaredMethod looks only at the canvas's
     * runtime class, and setAccessible reaches callbacks that are not public.
     */
    private static void call(String name, int... args) throws Exception {
        Class[] types = new Class[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        Method m = StarGun.gameCanvas.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        m.invoke(StarGun.gameCanvas, values);
    }
}
