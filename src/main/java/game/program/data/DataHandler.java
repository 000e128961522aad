/*
 * Forwards each received packet to every scene on the canvas's stack after raising the mail flag.
 */
package game.program.data;

import game.engine.Scene;
import game.program.GameConfig;
import game.program.GameCanvas2;
import game.program.screen.ProgramScreen;
import game.program.screen.dialog.BattleScreen;

/**
 * Hands each packet from the socket thread to every screen in the canvas's list, bottom first:
 * a reply often arrives while the screen that asked for it lies under a loading panel or a box.
 * The battle screen queues its packets and replays them in order. A new letter (20151) sets the
 * new-mail sign that the lobby and the room blink.
 */
public class DataHandler {
    private GameCanvas2 canvas;

    public DataHandler(GameCanvas2 canvas) {
        this.canvas = canvas;
    }

    public void handle(Packet packet) {
        // Set before the loop, so any screen handling this same packet already sees the flag.
        if (packet.getType() == 20151) GameConfig.newMail = true;
        Scene[] list = canvas.getScenes();
        for (int i = 0; i < list.length; i++) {
            // Tested before ProgramScreen, so a battle screen gets the packet only through its
            // queue; scenes of neither kind are skipped.
            if (list[i] instanceof BattleScreen) {
                ((BattleScreen) list[i]).handleQueued(packet);
            } else if (list[i] instanceof ProgramScreen) {
                ((ProgramScreen) list[i]).handlePacket(packet);
            }
        }
    }
}
