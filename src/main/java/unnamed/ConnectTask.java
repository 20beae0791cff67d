package unnamed;

import com.dorverio.knight.SocketConnection;

final class ConnectTask implements Runnable {
   private final String host;
   private final int port;
   final NetworkClient client;

   ConnectTask(NetworkClient client, String host, int port) {
      this.client = client;
      this.host = host;
      this.port = port;
   }

   public final void run() {
      NetworkClient.timedOut = false;
      (new Thread(new DelayedCloser(this))).start();
      this.client.connecting = true;
      // Both flags are set up front; connecting is cleared only after the first packet is sent.
      this.client.connected = true;

      try {
         NetworkClient.setSocket(this.client, new SocketConnection(this.host, this.port));
         NetworkClient.setOutput(this.client, NetworkClient.getSocket(this.client).openOutputStream());
         this.client.input = NetworkClient.getSocket(this.client).openInputStream();
         (new Thread(NetworkClient.getSendQueue(this.client))).start();
         this.client.receiver = new Thread(new PacketReader(this.client));
         this.client.receiver.start();
         this.client.lastActivity = System.currentTimeMillis();
         NetworkClient.sendPacketInternal(this.client, new PacketStream((byte)-40));
         this.client.connecting = false;
      } catch (Exception e) {
         try {
            // After a failure the task waits half a second, then returns without disconnecting if
            // the watchdog timed the attempt out meanwhile.
            Thread.sleep(500L);
         } catch (InterruptedException ignored) {
         }

         if(NetworkClient.timedOut) {
            return;
         }

         // Both flags are cleared so a later attempt can start, and the handler tells the player.
         this.client.disconnect();
         if(this.client.handler != null) {
            this.client.handler.onConnectionLost();
         }
      }

   }
}
