package game.program.screen.dialog;

import game.program.FormNavigator;

/**
 * Countdown thread that steps back from the current form once the given number of seconds has
 * passed.
 */
class BattleScreen$1
extends Thread {
    private int secondsLeft;
    private boolean running;
    private final BattleScreen screen;

    public BattleScreen$1(BattleScreen screen, int n) {
        this.screen = screen;
        this.secondsLeft = n;
        this.running = true;
    }

    public void stop() {
        // Takes effect after the current one-second sleep. The running check below then skips the
        // back navigation.
        this.running = false;
    }

    public void run() {
        while (this.running) {
            try {
                Thread.sleep(1000L);
                --this.secondsLeft;
                if (this.secondsLeft > 0) continue;
                if (this.running && FormNavigator.getInstance().getForm() != null) {
                    FormNavigator.getInstance().back(true);
                }
                this.running = false;
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
}
