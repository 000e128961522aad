/*
 * Base for the program's screens. It stores the screen id given by the subclass and uses it as the
 * key for per-screen configuration lookups through the shared ConfigManager. It also offers
 * rectangle builders that read compact size arrays, point hit tests and a full-screen clip. Its
 * accessors reach the socket, model, scene cache and record store through the canvas, which must
 * be a GameCanvas2 or the casts throw ClassCastException. The hooks for events, packets, keys and
 * pointer input do nothing here and are overridden as needed.
 */
package game.program.screen;

import javax.microedition.lcdui.Graphics;

import game.engine.Scene;
import game.engine.common.Rect;
import game.engine.event.Event;
import game.program.GameCanvas2;
import game.program.GameConfig;
import game.program.adapter.ConfigManager;
import game.program.data.Packet;
import game.program.model.BattleInfo;
import game.module.rms.RmsStore;
import game.program.processor.SceneCache;
import game.socket.SocketClient;

public abstract class ProgramScreen extends Scene {

    protected long frameCount = 0;
    protected ConfigManager adapter = null;

    public ProgramScreen(int newId) {
        super();
        this.id = newId;
        adapter = ConfigManager.getInstance();
    }

    /**
     * Reads config entry index for this screen's id; lookups are keyed by both values.
     */
    public int lookupValue(int index) {
        return adapter.getBindInt(index, id);
    }

    public int[] loadIntArray(int index) {
        return adapter.getBindIntArray(index, id);
    }

    public GameCanvas2 getProgram() {
        return (GameCanvas2) canvas;
    }

    public BattleInfo getModel() {
        return ((GameCanvas2) canvas).getModel();
    }

    /**
     * Centers a w×h box in the canvas; for a 240×320 canvas and a 100×80 box the origin is (70,
     * 120).
     */
    public Rect centeredRect(int w, int h) {
        return new Rect(
                (canvas.getWidth() - w) / 2,
                (canvas.getHeight() - h) / 2,
                w, h);
    }

    public Rect horizontalRect(int y, int w, int h) {
        return new Rect(
                (canvas.getWidth() - w) / 2, y,
                w, h);
    }

    /**
     * The array length decides the meaning: 2 is width and height, centered; 3 is y, width and
     * height, centered across; 4 is x, y, width and height. null or any other length gives null.
     */
    public Rect rectFromArray(int[] info) {
        if (info != null) {
            if (info.length == 2) {
                return centeredRect(info[0], info[1]);
            } else if (info.length == 3) {
                return horizontalRect(info[0], info[1], info[2]);
            } else if (info.length == 4) {
                return new Rect(info[0], info[1], info[2], info[3]);
            }
        }
        return null;
    }

    /**
     * Counts rendered frames; subclasses use frameCount for animation timing.
     */
    public void postRender(Graphics g) {
        frameCount++;
        if (frameCount > Long.MAX_VALUE) {
            frameCount = 0;
        }
    }

    public SocketClient getSocket() {
        return ((GameCanvas2) canvas).getSocket();
    }

    public SceneCache getProcessor() {
        return ((GameCanvas2) canvas).getProcessor();
    }

    public RmsStore getRms() {
        return ((GameCanvas2) canvas).getRmsStore();
    }

    public void onEnter() {
    }

    public void handleEvent(Event event) {
    }

    public void reset() {
    }

    /**
     * Uses the same array layouts as rectFromArray but centers on the GameConfig screen size
     * instead of the canvas size, halving with a shift; null or any other length is never a hit.
     */
    public boolean hitTestSized(int[] dimensions, int x, int y) {
        if (dimensions == null) {
            return false;
        }

        switch (dimensions.length) {
            case 2:
                return hitTest(
                        (GameConfig.screenWidth - dimensions[0]) >> 1,
                        (GameConfig.screenHeight - dimensions[1]) >> 1,
                        dimensions[0], dimensions[1],
                        x, y);
            case 3:
                return hitTest(
                        (GameConfig.screenWidth - dimensions[1]) >> 1,
                        dimensions[0], dimensions[1], dimensions[2], x, y);
            case 4:
                return hitTest(
                        dimensions[0], dimensions[1],
                        dimensions[2], dimensions[3], x, y);
            default:
                return false;
        }
    }

    /**
     * Edges are inclusive on all sides, so a box at x 10 with width 20 accepts x from 10 to 30,
     * which is 21 pixels.
     */
    public boolean hitTest(int boxx, int boxy, int boxWidth, int boxHeight,
            int pointx, int pointy) {
        return pointx >= boxx
                && pointy >= boxy
                && boxWidth + boxx >= pointx
                && boxHeight + boxy >= pointy;
    }

    /**
     * Resets the clip to the whole screen at the scene offset, undoing narrower clips set while
     * drawing.
     */
    public void applyClip(Graphics g) {
        g.setClip(offsetX, offsetY,
                GameConfig.screenWidth, GameConfig.screenHeight);
    }

    public void handlePacket(Packet packet) {
    }

    public void onKey(int keycode) {
    }

    public void onKeyRelease(int keycode) {
    }

    public void onPointerPress(int x, int y) {
    }

    public void onPointerRelease(int x, int y) {
    }

    public void onPointerDrag(int x, int y) {
    }
}
