/*
 * Shows a server or network error to the player as a dialog over a tiled background, and drops the
 * socket connection. The constructor turns three known error codes into fixed messages and keeps
 * any other text as given. init builds the dialog from this screen's config entry 0 and registers
 * itself as the dialog's listener, so dismissing the dialog arrives in handleEvent. handleEvent
 * either opens url through the platform and stops the program, or requests a new MenuScreen from
 * the dialog package.
 */
package game.program.screen;

import game.engine.common.Rect;
import game.engine.event.Event;
import game.program.GraphicsUtil;
import game.program.screen.dialog.MenuScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.TiledLayer;

public class ErrorScreen extends ProgramScreen {

    private String message;
    private String url;
    private TiledLayer background = null;
    private TextFieldScreen dialog = null;
    private Rect dialogArea = null;

    public ErrorScreen(String tip) {
        super(1);
        // Codes are compared with equals, so tip must not be null; any unmatched string is shown
        // as the message verbatim.
        if (tip.equals("PACKAGE_ILLEGIMATE")) {
            message = "与服务器的通讯异常,请重新登录.";
        } else if (tip.equals("SOCKET_ABNORMITY")) {
            message = "与服务器连接中断,请重新登录.";
        } else if (tip.equals("SOCKET_TIMEOUT")) {
            message = "网络连接超时,请稍候再试.";
        } else {
            this.message = tip;
        }
    }

    public void init() {
        background = GraphicsUtil.loadTiledLayer("/ui/rhombus.png");
        dialogArea = rectFromArray(loadIntArray(0));
        dialog = new TextFieldScreen(
                dialogArea, "提示", message, 2);
        dialog.setListener(this);
        canvas.changeScene(dialog);
        getSocket().disconnect();
    }

    public void postRender(Graphics g) {
        background.paint(g);
    }

    public void process(boolean keys[], Graphics g) {
    }

    public void handleEvent(Event e) {
        if (url != null) {
            try {
                // Sleeps 500 ms between the platform request and stopping the program; an
                // exception from any of the three calls is printed and the program keeps running.
                canvas.getMidlet().platformRequest(url);
                Thread.sleep(500);
                getProgram().stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            canvas.requestScene(new MenuScreen());
        }
    }

    public void reset() {
    }

    /**
     * Any pointer release takes the same two branches as a dialog event, wherever on the screen it
     * lands.
     */
    public void onPointerRelease(int x, int y) {
        if (url != null) {
            try {
                canvas.getMidlet().platformRequest(url);
                Thread.sleep(500);
                getProgram().stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            canvas.requestScene(new MenuScreen());
        }
        canvas.clearPointer();
    }
}
