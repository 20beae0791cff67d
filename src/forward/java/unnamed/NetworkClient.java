package unnamed;

/* forward stub, see README.txt */
public final class NetworkClient {
    private static NetworkClient instance;
    public static NetworkClient getInstance() {
        if (instance == null) {
            instance = new NetworkClient();
        }
        return instance;
    }
    public final boolean isConnected() { return false; }
}
