/*
 * Shows a loading panel with a hint line, a car whose mouth opens and shuts as it moves right over
 * a row of balls, and a bar of randomly picked scrolling tips. Unless state is 3, it also shows a
 * cancel handle in a bottom corner. The panel removes itself 60 seconds after init while the timer
 * is enabled, or when cancelled by keys[4], keys[6] or a tap on the handle. init must run first:
 * it loads the images, reads the panel rectangle from config and builds the tip marquee. Only the
 * key path tells the listener, with event code 1000.
 */
package game.program.screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.ImageCache;
import game.engine.common.Rect;
import game.program.GraphicsUtil;
import game.engine.event.Event;
import game.program.GameConfig;

public class ShotScreen extends ControlScreen {

    private Rect area = null;
    private Image openImage;
    private Image shutImage;
    private Image ballImage;
    private Image carImage = null;
    private int carX;
    private int carY;
    private String hint = "";
    /**
     * Handle inset from the panel's side edge, in pixels; bottomMargin is the handle's gap from
     * the bottom edge.
     */
    private int handleRight = 10;
    private int bottomMargin = 5;
    /**
     * handleImage holds segments side by side, and these arrays give each segment's x and width
     * within the strip. Only segment 1 (x 26, 17 px wide) is drawn and hit-tested.
     */
    private int[] handleOffsets = {
        0, 26, 48
    };
    private int[] handleWidths = {
        23, 17, 17
    };
    private Image handleImage = null;
    private final int padding = 2;
    private final int spacing = 2;
    /**
     * State 3 hides the handle and disables cancelling by both key and pointer.
     */
    protected int state = 1;
    private MarqueeScreen tipMarquee = null;
    private Rect tipBar = null;
    private Vector tipQueue = null;
    private ProgramScreen listener = null;
    private long startTime;
    /**
     * In seconds; isTimedOut compares elapsed time against 60 × 1000 ms.
     */
    private final int timeout = 60;
    private boolean timerEnabled = true;
    private static String[] tipTexts = new String[]{
        "使用道具将延迟你的下次射击。",
        "每次战斗只能使用一次绝招。",
        "十二星座的战车特性各不相同。",
        "射击力量槽会保存上次射击的力量。",
        "每次射击前注意风向是否改变。",
        "将敌人脚下的土都打掉，敌人摔出地图也会失败。",
        "战斗前适当调整您携带的道具。",
        "多人对战被击毁后可以重新加入战斗。",
        "按*键可以使用道具。",
        "注意文明游戏，其他用户才乐于与你一起游戏。"
    };

    public ShotScreen() {
        super(6);
        hint = "正在读取中";
    }

    public ShotScreen(ProgramScreen listener) {
        super(6);
        hint = "正在读取中";
        this.listener = listener;
    }

    public void init() {
        openImage = ImageCache.getImage("/ui/open.png");
        shutImage = ImageCache.getImage("/ui/shut.png");
        ballImage = ImageCache.getImage("/ui/ball.png");
        carImage = ImageCache.getImage("/ui/car.png");
        handleImage = ImageCache.getImage("/ui/handle.png");

        // Reads config entry 0 directly with id 6, the same id passed to super.
        area = rectFromArray(adapter.getBindIntArray(0, 6));

        carX = area.x + 20;
        carY = area.y + 25;
        // The tip bar is 22 px high and 5 px in from each side, and it ends just above the handle
        // row.
        tipBar = new Rect(area.x + 5,
                area.y + area.height - bottomMargin
                - handleImage.getHeight() - 22,
                area.width - 10, 22);

        tipQueue = new Vector();
        for (int i = 0; i < tipTexts.length; i++) {
            tipQueue.addElement(tipTexts[i]);
        }

        // Mode 3 picks a random tip on each pass. Starting at the bar's middle shows the first tip
        // without waiting for it to scroll in.
        tipMarquee = new MarqueeScreen(tipBar, tipQueue);
        tipMarquee.init();
        tipMarquee.setMode(3);
        tipMarquee.setScrollX(tipBar.x + tipBar.width / 2);
        resetStartTime();
    }

    private long getStartTime() {
        return startTime;
    }

    private void resetStartTime() {
        startTime = System.currentTimeMillis();
    }

    protected boolean isTimedOut() {
        // Time counts from init; disabling the timer stops the timeout but does not reset the
        // start time.
        if (timerEnabled && ((System.currentTimeMillis() - getStartTime()) >= timeout * 1000)) {
            return true;
        } else {
            return false;
        }
    }

    public void setTimerEnabled(boolean timerEnabled) {
        this.timerEnabled = timerEnabled;
    }

    public void postRender(Graphics g) {
        // Every removal also drops tipMarquee, so a removed scene must not be rendered again.
        if (isTimedOut()) {
            canvas.removeScene(this, true);
            tipMarquee = null;
            return;
        }

        g.setClip(area.x, area.y, area.width, area.height);
        // 矩形背景
        GraphicsUtil.drawPanel(g, area);

        g.setColor(0xffffff);
        // Centers the hint in the panel: x is the area's middle minus half the text width.
        g.drawString(hint,
                area.x + area.width / 2
                - g.getFont().stringWidth(hint) / 2,
                area.y + 5,
                Graphics.TOP | Graphics.LEFT);

        // Moves the car 2 px per frame and jumps it back to the start once it passes the right
        // limit. The limit mirrors the left margin of area.x + 20 from the screen's right edge,
        // minus the car and mouth widths; e.g. screen 240, area.x 20, car 30 px and mouth 20 px
        // give 150.
        if (carX <= GameConfig.screenWidth - area.x - 20 - carImage.getWidth() - openImage.getWidth()) {
            carX = carX + 2;
        } else {
            carX = area.x + 20;
        }

        drawCar(carX, carY, frameCount, g);

        if (state != 3) {
            if (GameConfig.softKeySwap == 1) {
                // Clips to a 17 px window at the handle's spot and draws the strip shifted left by
                // segment 1's offset, so only that segment shows. softKeySwap 1 uses the
                // bottom-right corner; any other value uses the bottom-left.
                g.setClip(area.x + area.width - handleRight - handleWidths[1],
                        area.y + area.height - bottomMargin - handleImage.getHeight(),
                        handleWidths[1], handleImage.getHeight());

                g.drawImage(handleImage,
                        area.x + area.width - handleRight - handleOffsets[1]
                        - handleWidths[1],
                        area.y + area.height - bottomMargin
                        - handleImage.getHeight(),
                        Graphics.LEFT | Graphics.TOP);
            } else {
                g.setClip(area.x + handleRight,
                        area.y + area.height - bottomMargin - handleImage.getHeight(),
                        handleWidths[1], handleImage.getHeight());
                g.drawImage(handleImage,
                        area.x + handleRight - handleOffsets[1],
                        area.y + area.height - bottomMargin
                        - handleImage.getHeight(),
                        Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setColor(0x1b1464);
        g.setClip(tipBar.x, tipBar.y, tipBar.width, tipBar.height);
        g.fillRect(tipBar.x, tipBar.y, tipBar.width, tipBar.height);

        // The marquee sets its own clip inside the tip bar, so the bar's fill must be drawn before
        // it.
        tipMarquee.postRender(g);

        super.postRender(g);
    }

    public void setState(int newState) {
        this.state = newState;
    }

    public void setHint(String newHint) {
        hint = newHint;
    }

    private void drawCar(int x, int y, long frameCount, Graphics g) {
        // The clip starts just behind the front of the car and always ends at the ball row's fixed
        // right end, screenWidth − area.x − 20. Only balls ahead of the car show, so the row seems
        // eaten as the car advances.
        g.setClip(x + carImage.getWidth() + openImage.getWidth() - ballImage.getWidth() - 2,
                y + 12,
                GameConfig.screenWidth - area.x - 20 - x - carImage.getWidth() - openImage.getWidth() + ballImage.getWidth() + 2,
                ballImage.getHeight());

        drawBallRow(y + 12, g);
        // Restores the full-screen clip so the car is not cut to the ball strip.
        applyClip(g);

        g.drawImage(carImage, x, y, Graphics.TOP | Graphics.LEFT);
        // The mouth image toggles every 2 frames: counts 0–1 are open and 2–3 are shut.
        if (frameCount / 2 % 2 == 0) {
            g.drawImage(openImage, x + 26, y + 10, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(shutImage, x + 26, y + 10, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawBallRow(int y, Graphics g) {
        // Balls are placed right-anchored from the fixed right end going left, one ball width plus
        // 2 px apart, and stop at area.x + 20.
        for (int i = GameConfig.screenWidth - area.x - 20;
                i > area.x + 20;
                i -= ballImage.getWidth() + spacing) {
            g.drawImage(ballImage, i, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public void process(boolean[] keys, Graphics g) {
        // Cancelling by key notifies the listener with event 1000 before the panel removes itself;
        // keys are ignored while state is 3.
        if ((keys[4] || keys[6]) && state != 3) {
            canvas.beginFrame();

            if (listener != null) {
                listener.handleEvent(new Event(1000, 0, this));
            }

            canvas.removeScene(this, true);
            tipMarquee = null;
        }
    }

    public void onPointerRelease(int x, int y) {
        if (state != 3) {
            if (GameConfig.softKeySwap == 1) {
                // The hit area matches the visible handle window drawn in postRender; a hit
                // removes the panel without notifying the listener.
                if (hitTest(area.x + area.width - handleRight
                        - handleWidths[1],
                        area.y + area.height - bottomMargin
                        - handleImage.getHeight(), handleWidths[1],
                        handleImage.getHeight(), x, y)) {
                    canvas.removeScene(this, true);
                    tipMarquee = null;
                }
            } else if (hitTest(area.x + handleRight,
                    area.y + area.height
                    - bottomMargin - handleImage.getHeight(),
                    handleWidths[1], handleImage.getHeight(), x, y)) {
                canvas.removeScene(this, true);
                tipMarquee = null;
            }
        }
        canvas.clearPointer();
    }
}
