/*
 * Background loop that sends queued PacketStream objects over a NetworkClient while it stays
 * connected. It checks every 10 ms and sends only while the encrypted flag is set.
 */
package unnamed;

import java.util.Vector;

final class PacketSender3 implements Runnable {
   public final Vector queue;
   private NetworkClient connection;

   public PacketSender3(NetworkClient connection) {
      this.connection = connection;
      this.queue = new Vector();
   }

   public final void run() {
      try {
         while(this.connection.connected) {
            if(this.connection.encrypted) {
               while(this.queue.size() > 0) {
                  // Taking the head first sends packets in queue order.
                  PacketStream packet = (PacketStream)this.queue.elementAt(0);
                  this.queue.removeElementAt(0);
                  NetworkClient.sendPacketInternal(this.connection, packet);
               }
            }

            try {
               Thread.sleep(10L);
            } catch (InterruptedException e) {
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
