/*
 * Callbacks through which SocketClient reports errors, packets, timeouts and connection.
 */
package game.socket;

public interface SocketListener {
   void onError(Exception error, SocketClient client);

   void onMessage(byte[] data);

   void onTimeout(SocketClient client);

   void onConnected(SocketClient client);
}
