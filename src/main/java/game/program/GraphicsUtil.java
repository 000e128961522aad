/*
 * Static drawing and maths helpers for the screens: a tiled full-screen background, a framed panel
 * and a text plate built on it, role images with a mirrored twin, and integer sine, cosine and
 * square root. createTextImage reports a text origin that depends on the panel's 3-pixel frame and
 * on the top-left anchor that drawText uses. The only state is the tables slot.
 */
package game.program;

import game.engine.ImageCache;
import game.engine.common.Rect;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Drawing helpers shared by the screens.
 */
public class GraphicsUtil {

    /**
     * A background that covers the whole screen with the image repeated.
     */
    public static TiledLayer loadTiledLayer(String path) {
        Image tile = ImageCache.getImage(path);
        // Ceiling division, so a partial last tile still covers the edge: a 176-pixel width with
        // 32-pixel tiles gives (176 + 31) / 32 = 6 columns, which is 192 pixels.
        int cols = (GameConfig.screenWidth + tile.getWidth() - 1) / tile.getWidth();
        int rows = (GameConfig.screenHeight + tile.getHeight() - 1) / tile.getHeight();
        TiledLayer layer = new TiledLayer(cols, rows, tile, tile.getWidth(), tile.getHeight());
        // TiledLayer numbers tiles from 1, and the image is a single tile, so every cell shows all
        // of it.
        layer.fillCells(0, 0, cols, rows, 1);
        return layer;
    }

    public static int rgb(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    /**
     * A title plate for the text; out receives where the caller draws the text on it.
     */
    public static Image createTextImage(String text, int[] out) {
        Font font = Font.getDefaultFont();
        // Twelve pixels wider and eight taller than the text, so the origin (6, 4) leaves even
        // margins inside the 3-pixel frame.
        Image plate = Image.createImage(font.stringWidth(text) + 12, font.getHeight() + 8);
        drawPanel(plate.getGraphics(), new Rect(0, 0, plate.getWidth(), plate.getHeight()));
        out[0] = 6;
        out[1] = 4;
        return plate;
    }

    /**
     * The standard dialog panel: three nested one-pixel frames; the fill starts inside them at a
     * 3-pixel inset.
     */
    public static void drawPanel(Graphics g, Rect area) {
        g.setColor(0xffffff);
        // drawRect covers width + 1 pixels, hence width - 1 for the outer frame; each inner frame
        // moves in by one and shrinks by two.
        g.drawRect(area.x, area.y, area.width - 1, area.height - 1);
        g.setColor(0x00aeef);
        g.drawRect(area.x + 1, area.y + 1, area.width - 3, area.height - 3);
        g.setColor(0x0694c9);
        g.drawRect(area.x + 2, area.y + 2, area.width - 5, area.height - 5);
        g.setColor(0x1b1464);
        g.fillRect(area.x + 3, area.y + 3, area.width - 6, area.height - 6);
    }

    public static void drawText(Graphics g, String text, int x, int y) {
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // login: the three tables of the login reply (tags 295-297), or the copy kept in RMS
    public static int[][] tables = null;

    public static void applyTables(int[] a, int[] b, int[] c) {
        tables = new int[][] { a, b, c };
    }

    // room: role images (the player's avatar for the gender, and its mirror), drawn for a facing
    public static Image[] loadIconFrames(int type, int gender, int facing) {
        Image avatar = ImageCache.loadImageInto(gender == 0 ? "/role/girl.png" : "/role/boy.png", 1);
        // Index 0 is the image as loaded and index 1 its horizontal mirror; drawIcon picks one of
        // them by facing.
        return new Image[] { avatar, Image.createImage(avatar, 0, 0, avatar.getWidth(), avatar.getHeight(),
                javax.microedition.lcdui.game.Sprite.TRANS_MIRROR) };
    }

    public static void drawIcon(Graphics g, int type, int gender, int facing, int x, int y, Image[] frames) {
        g.drawImage(frames[facing], x, y, Graphics.TOP | Graphics.LEFT);
    }

    // battle: sin and cos x100000 for any whole degrees, integer square root, the damage factor
    private static final int[] SINES = {
            0, 1745, 3490, 5234, 6976, 8716, 10453, 12187, 13917, 15643,
            17365, 19081, 20791, 22495, 24192, 25882, 27564, 29237, 30902, 32557,
            34202, 35837, 37461, 39073, 40674, 42262, 43837, 45399, 46947, 48481,
            50000, 51504, 52992, 54464, 55919, 57358, 58779, 60182, 61566, 62932,
            64279, 65606, 66913, 68200, 69466, 70711, 71934, 73135, 74314, 75471,
            76604, 77715, 78801, 79864, 80902, 81915, 82904, 83867, 84805, 85717,
            86603, 87462, 88295, 89101, 89879, 90631, 91355, 92050, 92718, 93358,
            93969, 94552, 95106, 95630, 96126, 96593, 97030, 97437, 97815, 98163,
            98481, 98769, 99027, 99255, 99452, 99619, 99756, 99863, 99939, 99985,
            100000};

    public static int sin(int degrees) {
        // Folds any angle into 0..359, adding 360 when Java's remainder is negative: -30 gives
        // 330, which falls in the last quarter and returns -SINES[30].
        int d = degrees % 360;
        if (d < 0) d += 360;
        // The table covers one quarter-turn and the other quarters mirror it: 120 reads SINES[60],
        // and 200 reads -SINES[20].
        if (d <= 90) return SINES[d];
        if (d <= 180) return SINES[180 - d];
        if (d <= 270) return -SINES[d - 180];
        return -SINES[360 - d];
    }

    public static int cos(int degrees) {
        return sin(degrees + 90);
    }

    // floor of the square root, 0 for n <= 0
    public static int sqrt(int n) {
        if (n <= 0) return 0;
        // Newton's iteration starting from n: for n = 10 the guesses go 10, 5, 3, and the loop
        // stops because the next guess, (3 + 10 / 3) / 2 = 3, is no smaller.
        int r = n;
        int next = (r + 1) / 2;
        while (next < r) {
            r = next;
            next = (r + n / r) / 2;
        }
        return r;
    }

    // the client holds no table for the shell's element against the car's: the element term counts 0
    public static int elementFactor(int shellElement, int carElement) {
        return 0;
    }
}
