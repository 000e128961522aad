/*
 * Background thread that polls once a second to keep a SocketClient alive and to detect timeouts.
 * While the owner is connected, it sends keep-alives at 30 s and 45 s after lastTick and calls
 * onTimeout at 60 s. resetTick, called when data arrives, restarts that sequence. Separately,
 * startCounting arms a deadline of timeoutSeconds measured from lastActivity. The owner must be a
 * SocketClient, because run and sendHeartbeat cast it.
 */
package game.socket;

import game.program.data.PacketFactory;

public class HeartbeatTimer extends Thread {
   private long timeoutMillis;
   private TimeoutListener owner;
   private long lastActivity;
   private boolean running = false;
   private boolean active = false;
   private long lastTick;
   private int stage = 0;
   private long elapsed;
   private boolean paused = false;

   public HeartbeatTimer(TimeoutListener owner, int timeoutSeconds) {
      // A timeoutSeconds of 60 gives 60000 ms.
      this.timeoutMillis = timeoutSeconds * 1000;
      this.owner = owner;
   }

   public void resetTick(long time) {
      this.lastTick = time;
      this.stage = 0;
   }

   public void pause() {
      this.paused = true;
   }

   public void resumeTimer() {
      this.lastActivity = System.currentTimeMillis();
      this.lastTick = this.lastActivity;
      this.paused = false;
   }

   public void run() {
      this.running = true;
      this.active = false;
      this.stage = 0;
      this.lastActivity = System.currentTimeMillis();

      while(this.running) {
         if (((SocketClient)this.owner).isConnected()) {
            if (this.paused) {
               // While paused, the stage sequence is ignored: a keep-alive goes out every 30 s and
               // no timeout is raised.
               this.elapsed = (System.currentTimeMillis() - this.lastTick) / 1000L;
               if (this.elapsed >= 30L) {
                  this.sendHeartbeat();
                  this.lastTick = System.currentTimeMillis();
               }
            } else if (this.stage < 2) {
               // keep-alives after 30 s and 45 s of silence
               this.elapsed = (System.currentTimeMillis() - this.lastTick) / 1000L;
               if (this.elapsed >= 30L && this.stage == 0 || this.elapsed >= 45L && this.stage == 1) {
                  this.sendHeartbeat();
                  ++this.stage;
               }
            } else if ((System.currentTimeMillis() - this.lastTick) / 1000L >= 60L) {
               this.owner.onTimeout();
               this.stopCounting();
               this.running = false;
               this.stage = 0;
               return;
            }
         }

         // touch(0) reads lastActivity under the lock without changing it. This deadline applies
         // only between startCounting and stopCounting, and clearing running ends the loop after
         // the next sleep.
         if (this.active && System.currentTimeMillis() - this.touch(0L) > this.timeoutMillis) {
            this.owner.onTimeout();
            this.stopCounting();
            this.running = false;
            this.stage = 0;
         }

         try {
            sleep(1000L);
         } catch (InterruptedException ignored) {
         }
      }

   }

   private void sendHeartbeat() {
      // Keep-alives go out only in mode 2.
      if (((SocketClient)this.owner).getMode() == 2) {
         ((SocketClient)this.owner).send(PacketFactory.encodeKeepAlive());
      }

   }

   public synchronized long touch(long time) {
      if (time != 0L) {
         this.lastActivity = time;
      }

      return this.lastActivity;
   }

   public void startCounting() {
      if (!this.active) {
         this.active = true;
         this.touch(System.currentTimeMillis());
      }

   }

   public void stopCounting() {
      this.active = false;
   }

   public void stopRunning() {
      this.running = false;
   }
}
