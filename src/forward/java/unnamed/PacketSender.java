package unnamed;

/* forward stub, see README.txt */
public final class PacketSender {
    private static PacketSender instance;
    public static PacketSender getInstance() {
        if (instance == null) {
            instance = new PacketSender();
        }
        return instance;
    }
    public final void sendLogin(String username, String password, String token, String version, String model, String locale, int characterId, byte serverId) { }
    public final void sendShortBytes(short id, byte level, byte param) { }
    public final void sendShortBytesAlt(short id, byte a, byte b) { }
    public final void sendByteString(byte a, String b) { }
    public final void sendNamedPair(String username, String token) { }
    public final void sendOptionalString(byte opcode, String param) { }
    public final void sendEmpty(byte type) { }
}
