package game.socket;

public interface SocketListener {
   void onError(Exception error, SocketClient client);

   void onMessage(byte[] data);

   void onConnect(SocketClient client);

   void onDisconnect(SocketClient client);
}
