/*
 * Single callback HeartbeatTimer invokes when its silence or activity limit expires.
 */
package game.socket;

public interface TimeoutListener {
   void onTimeout();
}
