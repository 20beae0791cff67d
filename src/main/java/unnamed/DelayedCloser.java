/*
 * Acts as a connection watchdog run as a Runnable: it waits twenty seconds, and if the owner's
 * client is still connecting, it closes its socket, sets the global timed-out flag and clears both
 * connection flags.
 */
package unnamed;

final class DelayedCloser implements Runnable {
    private ConnectTask owner;

    DelayedCloser(ConnectTask owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            Thread.sleep(20000L);
        } catch (InterruptedException unused) { }
        if (owner.client.connecting) {
            try {
                NetworkClient.getSocket(owner.client).close();
            } catch (Exception unused) { }
            NetworkClient.timedOut = true;
            owner.client.connecting = false;
            owner.client.connected = false;
        }
    }
}
