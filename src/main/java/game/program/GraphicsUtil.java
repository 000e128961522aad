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
        int cols = (GameConfig.screenWidth + tile.getWidth() - 1) / tile.getWidth();
        int rows = (GameConfig.screenHeight + tile.getHeight() - 1) / tile.getHeight();
        TiledLayer layer = new TiledLayer(cols, rows, tile, tile.getWidth(), tile.getHeight());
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
        Image plate = Image.createImage(font.stringWidth(text) + 12, font.getHeight() + 8);
        drawPanel(plate.getGraphics(), new Rect(0, 0, plate.getWidth(), plate.getHeight()));
        out[0] = 6;
        out[1] = 4;
        return plate;
    }

    /**
     * The standard dialog panel: three one-pixel frames and the fill inside them.
     */
    public static void drawPanel(Graphics g, Rect area) {
        g.setColor(0xffffff);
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
        return new Image[] { avatar, Image.createImage(avatar, 0, 0, avatar.getWidth(), avatar.getHeight(),
                javax.microedition.lcdui.game.Sprite.TRANS_MIRROR) };
    }

    public static void drawIcon(Graphics g, int type, int gender, int facing, int x, int y, Image[] frames) {
        g.drawImage(frames[facing], x, y, Graphics.TOP | Graphics.LEFT);
    }
}
