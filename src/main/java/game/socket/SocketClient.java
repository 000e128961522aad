/*
 * Client that connects to a host on a ConnectThread and then runs itself on a reader thread. Every
 * 50 ms that thread polls the connection, hands complete packets to the SocketListener and
 * restarts the heartbeat sequence. Outgoing packets go into queue: in blocking mode the reader
 * loop and disconnect write them, otherwise a WriterThread waits on the queue. state is -2 when
 * closed, -1 while connecting and 0 when connected, plus 2 during a receive and 4 during a write.
 */
package game.socket;

import java.util.Vector;

public class SocketClient implements TimeoutListener, Runnable {
   private PacketConnection connection = null;
   private String host;
   private int timeout;
   private int maxRetries;
   private SocketListener listener = null;
   private int attempts;
   private int state;
   private HeartbeatTimer heartbeat = null;
   private boolean running = false;
   private Vector queue = new Vector();
   private byte[] currentPacket = null;
   private ConnectThread connectThread = null;
   private WriterThread writerThread = null;
   private boolean blocking = true;
   private int mode = 2;

   public SocketClient(String host, SocketListener listener) {
      // Defaults to a 60 s timeout and 3 connection attempts.
      this(host, 60, 3, listener);
   }

   public SocketClient(String host, int timeout, int maxRetries, SocketListener listener) {
      this.host = host;
      this.timeout = timeout;
      this.maxRetries = maxRetries;
      this.listener = listener;
      this.state = -2;
   }

   public void setBlocking(boolean blocking) {
      this.blocking = blocking;
   }

   public int getMode() {
      return this.mode;
   }

   public int getPacketLength() {
      return this.connection.getPacketLength();
   }

   public int getRemaining() {
      return this.connection.getRemaining();
   }

   public void run() {
      // Only non-blocking mode uses a separate writer thread, and packets queued before it starts
      // are dropped.
      if (!this.blocking) {
         this.queue.removeAllElements();
         this.writerThread = new SocketClient.WriterThread();
         this.writerThread.start();
      }

      while(this.running) {
         // Any exception in a cycle is ignored, so the loop runs until disconnect clears running.
         try {
            byte[] data = this.receive();
            if (data != null && data.length > 0) {
               if (this.heartbeat != null) {
                  this.heartbeat.resetTick(System.currentTimeMillis());
               }
               // In mode 1 a single response closes the connection before it is delivered, which
               // also ends this loop.
               if (this.mode == 1) {
                  this.disconnect();
               }

               if (this.listener != null) {
                  this.listener.onMessage(data);
               }

               data = null;
            }

            // in blocking mode the reader loop also sends queued packets
            if (this.blocking) {
               if (this.queue.size() > 0) {
                  synchronized(this.queue) {
                     this.currentPacket = (byte[])this.queue.elementAt(0);
                     this.queue.removeElementAt(0);
                  }

                  this.writeBytes(this.currentPacket, this.currentPacket.length);
                  this.currentPacket = null;
               }
            }

            Thread.sleep(50L);
         } catch (Exception ignored) {
         }
      }

   }

   private void fail(Exception cause, String message) {
      if (this.listener != null) {
         // Only the message reaches the listener, wrapped in a new Exception.
         this.listener.onError(new Exception(message), this);
      }

   }

   private void notifyConnected() {
      if (this.listener != null) {
         this.listener.onConnected(this);
      }

   }

   public void connect() {
      // A running connect attempt is halted and any old connection closed before a fresh
      // ConnectThread starts.
      if (this.connectThread != null && this.connectThread.isAlive()) {
         this.connectThread.halt();
      }

      if (this.connection != null) {
         this.connection.close();
         this.connection = null;
      }

      this.connectThread = new SocketClient.ConnectThread();
      this.connectThread.start();
   }

   public boolean isConnected() {
      // Any state of 0 or more counts as connected, since a receive or write in progress adds 2 or
      // 4 to the connected value 0.
      return this.state >= 0 && this.connection != null;
   }

   public byte[] receive() {
      if (!this.isConnected()) {
         return null;
      } else {
         byte[] data = null;

         try {
            // state is raised by 2 for the duration of the read and lowered again in finally, so 0
            // becomes 2, or 6 if a write is also running.
            this.state += 2;
            this.startTimer();
            data = this.connection.read();
            // In blocking mode the deadline keeps counting while a packet is only partly read, and
            // stops once nothing remains.
            if (this.blocking) {
               if (this.connection.getRemaining() == 0) {
                  this.stopTimer();
               }
            } else {
               this.stopTimer();
            }

            return data;
         } catch (Exception e) {
            this.stopTimer();
            // Only PACKAGE_ILLEGIMATE is reported under its own message; every other failure
            // becomes SOCKET_ABNORMITY.
            if ("PACKAGE_ILLEGIMATE".equals(e.getMessage())) {
               this.fail(e, "PACKAGE_ILLEGIMATE");
               return data;
            }

            this.fail(e, "SOCKET_ABNORMITY");
         } finally {
            this.state -= 2;
         }

         return data;
      }
   }

   public void send(byte[] packet) {
      // In blocking mode packets are queued even while not connected. writeBytes returns false for
      // each one if the connection is still missing when it is taken off the queue.
      if (this.blocking || this.isConnected()) {
         if (packet != null) {
            synchronized(this.queue) {
               this.queue.addElement(packet);
               if (!this.blocking) {
                  this.queue.notify();
               }

            }
         }
      }
   }

   private boolean writeBytes(byte[] packet, int length) {
      if (!this.isConnected()) {
         return false;
      } else {
         try {
            this.state += 4;
            this.connection.send(packet, length);
         } catch (Exception e) {
            // A failed write marks the client closed, and finally then skips the -4 so state stays
            // -2.
            this.state = -2;
            this.stopTimer();
            this.fail(e, "SOCKET_ABNORMITY");
            return false;
         } finally {
            if (this.state > -2) {
               this.state -= 4;
            }

         }

         return true;
      }
   }

   public void disconnect() {
      try {
         if (this.connectThread != null && this.connectThread.isAlive()) {
            this.connectThread.halt();
         }

         // flush whatever is still queued before closing
         if (this.blocking) {
            // Holding the queue lock keeps send from adding packets while the queue is written out
            // one packet at a time.
            synchronized(this.queue) {
               while(this.queue.size() > 0) {
                  this.currentPacket = (byte[])this.queue.elementAt(0);
                  this.queue.removeElementAt(0);
                  this.writeBytes(this.currentPacket, this.currentPacket.length);
                  this.currentPacket = null;
               }
            }
         } else if (this.writerThread != null) {
            this.writerThread.halt();
         }

         this.shutdownTimer();
         this.heartbeat = null;
         this.running = false;
         if (this.connection != null) {
            this.connection.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         // However the steps above end, the client is left closed, and in blocking mode its queue
         // is empty.
         this.state = -2;
         if (this.blocking) {
            synchronized(this.queue) {
               this.queue.removeAllElements();
            }
         }

      }

   }

   public void startTimer() {
      // A timeout of 0 or less disables both the heartbeat and the deadline.
      if (this.timeout > 0) {
         this.heartbeat = this.ensureTimer();
         this.heartbeat.startCounting();
      }

   }

   public void stopTimer() {
      if (this.timeout > 0 && this.heartbeat != null) {
         this.heartbeat.stopCounting();
      }

   }

   public void shutdownTimer() {
      if (this.timeout > 0 && this.heartbeat != null) {
         this.heartbeat.stopRunning();
      }

   }

   public void onTimeout() {
      // While connected, a timeout goes straight to the listener. While connecting (state -1), the
      // attempt is abandoned and the listener is told only once attempts reach maxRetries.
      if (this.isConnected()) {
         if (this.listener != null) {
            this.listener.onTimeout(this);
         }
      } else if (this.state == -1) {
         this.disconnect();
         if (this.attempts >= this.maxRetries && this.listener != null) {
            this.listener.onTimeout(this);
         }
      }

   }

   public void suspendTimer() {
      if (this.heartbeat != null) {
         this.heartbeat.pause();
      }

   }

   public void resumeTimer() {
      if (this.heartbeat != null) {
         this.heartbeat.resumeTimer();
      }

   }

   private HeartbeatTimer ensureTimer() {
      if (this.heartbeat == null) {
         // The timer is created on first use and started at once. disconnect drops the reference
         // after stopping it, so the next startTimer creates a new thread.
         this.heartbeat = new HeartbeatTimer(this, this.timeout);
         this.heartbeat.start();
      }

      return this.heartbeat;
   }

   private class WriterThread extends Thread {
      private boolean running = true;
      private final SocketClient client;

      WriterThread() {
         this.client = SocketClient.this;
      }

      public void halt() {
         this.running = false;
         // wakes the writer if it waits on an empty queue
         synchronized(this.client.queue) {
            this.client.queue.notify();
         }
      }

      public void run() {
         while(this.running) {
            // isEmpty is checked without the lock, while the removal is done under it.
            if (!this.client.queue.isEmpty()) {
               synchronized(this.client.queue) {
                  this.client.currentPacket = (byte[])this.client.queue.elementAt(0);
                  this.client.queue.removeElementAt(0);
               }

               this.client.writeBytes(this.client.currentPacket, this.client.currentPacket.length);
               this.client.currentPacket = null;
               synchronized(this.client.queue) {
                  // With the queue drained, the writer waits until send or halt notifies it.
                  if (this.client.queue.size() == 0) {
                     try {
                        this.client.queue.wait();
                     } catch (InterruptedException ignored) {
                     }
                  }
               }
            }

            try {
               Thread.sleep(50L);
            } catch (Exception ignored) {
            }
         }

      }
   }

   private class ConnectThread extends Thread {
      private final SocketClient client;
      private boolean alive = true;

      ConnectThread() {
         this.client = SocketClient.this;
      }

      public void halt() {
         this.alive = false;
      }

      public void run() {
         // The client's blocking flag becomes the connection's streamed flag, and the client's
         // mode is copied.
         PacketConnection pending = new PacketConnection(this.client.host, this.client.blocking);
         pending.setMode(this.client.mode);
         // attempts counts from 1, and the finally block increments it on every pass, including
         // the continue and return paths.
         this.client.attempts = 1;

         while(this.client.attempts <= this.client.maxRetries && this.alive) {
            try {
               this.client.startTimer();
               this.client.state = -1;
               pending.open();
               this.client.stopTimer();
               // If state changed while open() ran, this pass counts as an attempt and the loop
               // tries again.
               if (this.client.state != -1) {
                  continue;
               }

               this.client.state = 0;
            } catch (Exception e) {
               this.client.stopTimer();
               // Failures before the last attempt, or after a halt, wait 1 s and go round again.
               // With maxRetries 3, attempts 1 and 2 retry, and a third failure sets state -2 and
               // reports SOCKET_ABNORMITY.
               if (this.client.attempts < this.client.maxRetries || !this.alive) {
                  try {
                     Thread.sleep(1000L);
                  } catch (Exception ignored) {
                  }
                  continue;
               }

               this.client.state = -2;
               this.client.fail(e, "SOCKET_ABNORMITY");
               return;
            } finally {
               this.client.attempts++;
            }

            // Reached only after a successful open.
            break;
         }

         if (this.alive) {
            if (this.client.state == 0) {
               // Only a connection that reached state 0 is installed, and the reader thread starts
               // before the listener hears onConnected.
               this.client.connection = pending;
               if (this.client.heartbeat != null) {
                  this.client.heartbeat.resetTick(System.currentTimeMillis());
               }
               this.client.running = true;
               (new Thread(this.client)).start();
               this.client.notifyConnected();
            }
         } else if (pending != null) {
            pending.close();
            pending = null;
         }

         this.client.connectThread = null;
      }
   }
}
