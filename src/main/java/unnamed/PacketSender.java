/*
 * Builds outgoing network requests and queues them through one shared sender that getInstance
 * creates lazily. Each send method calls createPacket with a fixed type byte, which replaces the
 * outgoing stream. It then writes its arguments into that stream in a fixed order and calls send
 * to queue it on NetworkClient. Because every method writes into the same outgoing field, one
 * packet must be fully built and sent before the next createPacket call. Each method catches a
 * write that throws and still queues the packet, and some methods also update game, camera or chat
 * state after queueing.
 */
package unnamed;

import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;
import com.dorverio.knight.TextBox;

public final class PacketSender {
    /**
     * Every request is built the same way: a packet is opened with its type byte, its body written
     * to outgoing, then queued on the network client.
     */
    protected PacketStream outgoing;

    /**
     * Replaces outgoing with a fresh stream for the given type, so a stream that was started but
     * not yet sent can no longer be reached through this sender.
     */
    public final void createPacket(byte type) {
        this.outgoing = new PacketStream(type);
    }

    /**
     * Hands the current outgoing stream to the NetworkClient singleton, so the body must be
     * complete before this call.
     */
    public final void send() {
        NetworkClient.getInstance().queuePacket(this.outgoing);
    }

    private static PacketSender instance;

    /**
     * Creates the single sender on first use and returns the same object afterwards, so every
     * caller shares its outgoing stream.
     */
    public static PacketSender getInstance() {
        if (instance == null) {
            instance = new PacketSender();
        }
        return instance;
    }

    public final void sendLogin(String username, String password, String token,
            String version, String model, String locale, int characterId, byte serverId) {
        // Login body: the six strings in argument order, the scale byte, a zero byte, the
        // four-byte characterId and serverId, then four bytes taken from TextBox, Game and
        // LoginScreen state at the time of the call.
        createPacket((byte) 1);
        try {
            outgoing.getStream().writeUTF(username);
            outgoing.getStream().writeUTF(password);
            outgoing.getStream().writeUTF(token);
            outgoing.getStream().writeUTF(version);
            outgoing.getStream().writeUTF(model);
            outgoing.getStream().writeUTF(locale);
            outgoing.getStream().writeByte(ScaledGraphics.scale);
            outgoing.getStream().writeByte(0);
            outgoing.getStream().writeInt(characterId);
            outgoing.getStream().writeByte(serverId);
            // Booleans go on the wire as one byte each, 1 for true and 0 for false.
            outgoing.getStream().writeByte((byte) (TextBox.altInput ? 1 : 0));
            outgoing.getStream().writeByte(Game.clientType);
            outgoing.getStream().writeByte(LoginScreen.currentScreenType);
            outgoing.getStream().writeByte(Game.loginOption ? 1 : 0);
        } catch (Exception e) {
        }
        send();
        // A characterId of -1 selects the new-character message, and any other value, including 0,
        // shows the regular login text. The message is shown after queueing, whether or not every
        // write succeeded.
        if (characterId == -1) {
            Game.showMessage(Codes.loginNewCharacterText, new Widget(Codes.dialogButtonText, 7));
        } else {
            Game.showMessage(Codes.loginText, new Widget(Codes.dialogButtonText, 7));
        }
    }

    public final void sendShortPair(short x, short y) {
        // Body is x then y, two bytes each.
        createPacket((byte) 4);
        try {
            outgoing.getStream().writeShort(x);
            outgoing.getStream().writeShort(y);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendShort(short id) {
        // This method and sendId write the same two-byte body and differ only in the type byte, 5
        // versus 7.
        createPacket((byte) 5);
        try {
            outgoing.getStream().writeShort(id);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendId(short id) {
        createPacket((byte) 7);
        try {
            outgoing.getStream().writeShort(id);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendItemList(ObjectList targets, byte skill) {
        // Body is the skill byte, a one-byte count, then each target's id as a short. For example,
        // two targets with ids 10 and 20 give skill, 2, 10, 20. Every element must be an
        // AttackOrder; a failed cast is caught and the packet is queued with the ids written so
        // far.
        createPacket((byte) 9);
        try {
            outgoing.getStream().writeByte(skill);
            outgoing.getStream().writeByte(targets.size());
            for (int i = 0; i < targets.size(); i++) {
                AttackOrder order = (AttackOrder) targets.elementAt(i);
                outgoing.getStream().writeShort(order.id);
            }
        } catch (Exception e) {
        }
        send();
    }

    public final void sendNamedList(short id, String[] names) {
        // The cast type -53 is the unsigned byte 203 on the wire. Body is the id, a one-byte name
        // count, then each name as UTF. If names is null, the length read throws and the packet is
        // queued holding only the id.
        createPacket((byte) -53);
        try {
            outgoing.getStream().writeShort(id);
            outgoing.getStream().writeByte(names.length);
            for (int i = 0; i < names.length; i++) {
                outgoing.getStream().writeUTF(names[i]);
            }
        } catch (Exception e) {
        }
        send();
    }

    public final void sendByteShort(byte part, short variant) {
        // Body is part as a byte, then variant as a short.
        createPacket((byte) -52);
        try {
            outgoing.getStream().writeByte(part);
            outgoing.getStream().writeShort(variant);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendSelect(short id) {
        // sendSelect (-49) and sendRequest (-51) share this one-short body.
        createPacket((byte) -49);
        try {
            outgoing.getStream().writeShort(id);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendRequest(short id) {
        createPacket((byte) -51);
        try {
            outgoing.getStream().writeShort(id);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendStringBytes(byte a, String text, byte mode, byte tab, byte bits) {
        // Body is a, text, then mode, tab and bits, in argument order.
        createPacket((byte) 14);
        try {
            outgoing.getStream().writeByte(a);
            outgoing.getStream().writeUTF(text);
            outgoing.getStream().writeByte(mode);
            outgoing.getStream().writeByte(tab);
            outgoing.getStream().writeByte(bits);
        } catch (Exception e) {
        }
        send();
    }

    /**
     * The byte a goes on the wire before the amount.
     */
    public final void sendByteInt(byte a, int amount) {
        createPacket((byte) 13);
        try {
            outgoing.getStream().writeByte(a);
            outgoing.getStream().writeInt(amount);
        } catch (Exception e) {
        }
        send();
        // After queueing, shows the wait message with no widget attached.
        Game.showMessage(Codes.waitText, null);
    }

    public final void sendByte(byte id) {
        createPacket((byte) 23);
        try {
            outgoing.getStream().writeByte(id);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendByteTwoShorts(byte tabType, short itemId, short amount) {
        // Body is tabType as a byte, then itemId and amount as shorts, five bytes in all.
        createPacket((byte) 24);
        try {
            outgoing.getStream().writeByte(tabType);
            outgoing.getStream().writeShort(itemId);
            outgoing.getStream().writeShort(amount);
        } catch (Exception e) {
        }
        send();
    }

    /**
     * The parameters go on the wire as number, action, flag, which is not the order of the argument
     * list.
     */
    public final void sendShortBytes(short number, byte flag, byte action) {
        createPacket((byte) 52);
        try {
            outgoing.getStream().writeShort(number);
            outgoing.getStream().writeByte(action);
            outgoing.getStream().writeByte(flag);
        } catch (Exception e) {
        }
        send();
        // After sending, the camera position decides the follow-up. At (0, -5) the step counter is
        // advanced before Tutorial.show and refresh run. At (8, 10) the view is reset, the camera
        // target is cleared and the camera is cleared, refreshed and reset. Any other position
        // leaves state unchanged.
        if (GameWorld.camera.isAt(0, -5)) {
            GameWorld.camera.step++;
            Tutorial.show((byte) 0, (byte) 0);
            GameWorld.camera.refresh();
        } else if (GameWorld.camera.isAt(8, 10)) {
            Game.resetView();
            GameWorld.camera.target = null;
            GameWorld.camera.clear();
            GameWorld.camera.refresh();
            GameWorld.camera.reset();
        }
    }

    public final void sendShortBytesAlt(short kind, byte group, byte row) {
        // Body is kind as a short, then group and row as bytes.
        createPacket((byte) -30);
        try {
            outgoing.getStream().writeShort(kind);
            outgoing.getStream().writeByte(group);
            outgoing.getStream().writeByte(row);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendBytePair(byte slot, byte itemId) {
        // Types 21 and 11 carry the same two bytes in opposite order: slot first here, itemId
        // first in sendBytePairAlt.
        createPacket((byte) 21);
        try {
            outgoing.getStream().writeByte(slot);
            outgoing.getStream().writeByte(itemId);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendBytePairAlt(byte itemId, byte slot) {
        createPacket((byte) 11);
        try {
            outgoing.getStream().writeByte(itemId);
            outgoing.getStream().writeByte(slot);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendSlot(short slot) {
        createPacket((byte) 32);
        try {
            outgoing.getStream().writeShort(slot);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendByteShortByte(byte category, short itemId, byte sell) {
        // Body is category, itemId as a short, then sell, four bytes in all.
        createPacket((byte) 18);
        try {
            outgoing.getStream().writeByte(category);
            outgoing.getStream().writeShort(itemId);
            outgoing.getStream().writeByte(sell);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendShortByte(short id, byte action) {
        createPacket((byte) 20);
        try {
            outgoing.getStream().writeShort(id);
            outgoing.getStream().writeByte(action);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendByteByteShort(byte a, byte attribute, short points) {
        // Body is two bytes followed by points as a short.
        createPacket((byte) 22);
        try {
            outgoing.getStream().writeByte(a);
            outgoing.getStream().writeByte(attribute);
            outgoing.getStream().writeShort(points);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendItemId(short itemId) {
        createPacket((byte) 28);
        try {
            outgoing.getStream().writeShort(itemId);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendCode(byte choice) {
        createPacket((byte) 31);
        try {
            outgoing.getStream().writeByte(choice);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendMessage(String message) {
        // Body is the message alone.
        createPacket((byte) 27);
        try {
            outgoing.getStream().writeUTF(message);
        } catch (Exception e) {
        }
        send();
        // After queueing, the text is echoed into ChatRegistry under chatTitle, prefixed with the
        // player's name and ": ". For example, a player named Hero sending "hi" shows "Hero: "
        // with "hi". GameWorld.player is read outside the try, so it must be set.
        ChatRegistry.open(Codes.chatTitle, new StringBuffer().append(GameWorld.player.name).append(": ").toString(), message, (byte) 1, false);
    }

    public final void sendStringPair(String channel, String text) {
        // Body is channel, then text, both as UTF.
        createPacket((byte) 34);
        try {
            outgoing.getStream().writeUTF(channel);
            outgoing.getStream().writeUTF(text);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendByteString(byte action, String name) {
        createPacket((byte) 35);
        try {
            outgoing.getStream().writeByte(action);
            outgoing.getStream().writeUTF(name);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendNamedPair(String username, String password) {
        // Body is username, then password, in the same order as the first two strings of the login
        // packet.
        createPacket((byte) 39);
        try {
            outgoing.getStream().writeUTF(username);
            outgoing.getStream().writeUTF(password);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendOptionalString(byte opcode, String name) {
        // For example, opcode 2 with "x" sends byte 2 then "x", while opcode 4 sends the single
        // byte 4. For the text-less opcodes, name is never read, so it may be null.
        createPacket((byte) 48);
        try {
            outgoing.getStream().writeByte(opcode);
            // opcodes 0, 4 and 5 carry no text
            if (opcode != 0 && opcode != 5 && opcode != 4) {
                outgoing.getStream().writeUTF(name);
            }
        } catch (Exception e) {
        }
        send();
    }

    public final void sendSwitchPayload(byte mode, String name, byte level, short target, int cost) {
        createPacket((byte) 36);
        try {
            outgoing.getStream().writeByte(mode);
            // Modes 0, 1 and 9 add the name, modes 2 and 3 add level as a byte and target as a
            // short, and mode 7 adds the four-byte cost. Any other mode sends only the mode byte,
            // and the unused arguments are ignored. For example, mode 3 with level 1 and target
            // 500 gives 3, 1, 500.
            switch (mode) {
                case 0:
                case 1:
                    outgoing.getStream().writeUTF(name);
                    break;
                case 2:
                case 3:
                    outgoing.getStream().writeByte(level);
                    outgoing.getStream().writeShort(target);
                    break;
                case 7:
                    outgoing.getStream().writeInt(cost);
                    break;
                case 9:
                    outgoing.getStream().writeUTF(name);
                    break;
            }
        } catch (Exception e) {
        }
        send();
    }

    public final void sendByteItemList(byte skill, byte kind, ObjectList targets) {
        // Same layout as type 9, with a kind byte inserted between skill and the count.
        createPacket((byte) 40);
        try {
            outgoing.getStream().writeByte(skill);
            outgoing.getStream().writeByte(kind);
            outgoing.getStream().writeByte(targets.size());
            for (int i = 0; i < targets.size(); i++) {
                AttackOrder order = (AttackOrder) targets.elementAt(i);
                outgoing.getStream().writeShort(order.id);
            }
        } catch (Exception e) {
        }
        send();
    }

    public final void sendItemListAlt(ObjectList targets, byte skill) {
        // Type 6 uses exactly the layout of sendItemList: skill, count, then the ids.
        createPacket((byte) 6);
        try {
            outgoing.getStream().writeByte(skill);
            outgoing.getStream().writeByte(targets.size());
            for (int i = 0; i < targets.size(); i++) {
                AttackOrder order = (AttackOrder) targets.elementAt(i);
                outgoing.getStream().writeShort(order.id);
            }
        } catch (Exception e) {
        }
        send();
    }

    public final void sendByteOp42(byte mode) {
        createPacket((byte) 42);
        try {
            outgoing.getStream().writeByte(mode);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendStringByte(String username, byte accept) {
        // Body is username as UTF, then the accept byte.
        createPacket((byte) 49);
        try {
            outgoing.getStream().writeUTF(username);
            outgoing.getStream().writeByte(accept);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendByteOp51(byte a) {
        createPacket((byte) 51);
        try {
            outgoing.getStream().writeByte(a);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendByteArray(byte mode, byte tab, byte[] data) {
        createPacket((byte) 55);
        try {
            outgoing.getStream().writeByte(mode);
            outgoing.getStream().writeByte(tab);
            // A null array ends the body after tab, with no length field. Otherwise the length
            // goes out as a short, followed by each byte. For example, {7, 8, 9} gives mode, tab,
            // 3, 7, 8, 9.
            if (data != null) {
                int len = data.length;
                outgoing.getStream().writeShort(len);
                for (int i = 0; i < len; i++) {
                    outgoing.getStream().writeByte(data[i]);
                }
            }
        } catch (Exception e) {
        }
        send();
    }

    public final void sendByteOp56(byte page) {
        createPacket((byte) 56);
        try {
            outgoing.getStream().writeByte(page);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendCommandText(byte type) {
        createPacket((byte) -28);
        try {
            // The byte sent is the command code stored at index type, not the index itself. type
            // must be a valid index into both code arrays, because the history step below reads
            // them outside the try and would throw after the packet was already queued.
            outgoing.getStream().writeByte(Resources.commandCodes[type]);
        } catch (Exception e) {
        }
        send();
        int commandLen = Creature.commandHistory.size();
        // Dropping the oldest entry when five are held keeps the history at five entries after the
        // add.
        if (commandLen == 5) {
            Creature.commandHistory.removeElementAt(0);
        }
        // The recorded text comes from altCommandCodes only when alternate input is on and default
        // codes are off. The wire byte always comes from commandCodes.
        if (Game.useDefaultCodes || !TextBox.altInput) {
            Creature.commandHistory.addElement(new StringBuffer().append(Resources.commandCodes[type]).toString());
        } else {
            Creature.commandHistory.addElement(new StringBuffer().append(Resources.altCommandCodes[type]).toString());
        }
        // commandText is rebuilt from scratch as every history entry joined oldest first with no
        // separator, so entries "A" and "B" give "AB".
        Creature.commandText = "";
        for (int i = 0; i < Creature.commandHistory.size(); i++) {
            Creature.commandText = new StringBuffer().append(Creature.commandText).append(Creature.commandHistory.elementAt(i)).toString();
        }
    }

    public final void sendMixed(byte mode, short itemId, byte category, short amount) {
        // Body is mode, itemId, category and amount, six bytes in all.
        createPacket((byte) 65);
        try {
            outgoing.getStream().writeByte(mode);
            outgoing.getStream().writeShort(itemId);
            outgoing.getStream().writeByte(category);
            outgoing.getStream().writeShort(amount);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendShortBitsSlot(short id, byte bits, byte slot) {
        // Body is id as a short, then bits and slot as bytes.
        createPacket((byte) -32);
        try {
            outgoing.getStream().writeShort(id);
            outgoing.getStream().writeByte(bits);
            outgoing.getStream().writeByte(slot);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendEmpty(byte type) {
        // The caller's argument becomes the packet type itself, and the body stays empty.
        createPacket(type);
        send();
    }

    public final void sendByteShortByteAlt(byte type, short id, byte option) {
        // Body is type, id as a short, then option; sendByteShortAlt uses packet type 73 and drops
        // the trailing option.
        createPacket((byte) 67);
        try {
            outgoing.getStream().writeByte(type);
            outgoing.getStream().writeShort(id);
            outgoing.getStream().writeByte(option);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendByteShortAlt(byte type, short id) {
        createPacket((byte) 73);
        try {
            outgoing.getStream().writeByte(type);
            outgoing.getStream().writeShort(id);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendByteStringOp68(byte mode, String text) {
        // Same byte-then-UTF layout as the type 69 text subcommands, but under type 68.
        createPacket((byte) 68);
        try {
            outgoing.getStream().writeByte(mode);
            outgoing.getStream().writeUTF(text);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendOpcode8(byte type) {
        // Type 69 packets start with a subcommand byte. Here that byte is a fixed 8 and nothing
        // follows.
        createPacket((byte) 69);
        try {
            outgoing.getStream().writeByte(8);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendOpcode21(byte type) {
        // A fixed subcommand 21 with no further body.
        createPacket((byte) 69);
        try {
            outgoing.getStream().writeByte(21);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendSubcommandString(byte opcode, String text) {
        // The caller supplies the subcommand, followed by the text; sendSubcommandStringAlt writes
        // the identical layout.
        createPacket((byte) 69);
        try {
            outgoing.getStream().writeByte(opcode);
            outgoing.getStream().writeUTF(text);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendByteIntAlt(byte mode, int id) {
        // Subcommand byte then a four-byte int, the same layout sendSubcommandInt writes.
        createPacket((byte) 69);
        try {
            outgoing.getStream().writeByte(mode);
            outgoing.getStream().writeInt(id);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendSubcommandInt(byte mode, int amount) {
        createPacket((byte) 69);
        try {
            outgoing.getStream().writeByte(mode);
            outgoing.getStream().writeInt(amount);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendStringOp14(byte type, String text) {
        createPacket((byte) 69);
        try {
            // A fixed subcommand 14 followed by the text.
            outgoing.getStream().writeByte(14);
            outgoing.getStream().writeUTF(text);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendByteByteString(byte type, byte slot, String text) {
        createPacket((byte) 69);
        try {
            // A fixed subcommand 4, then the slot byte, then the text.
            outgoing.getStream().writeByte(4);
            outgoing.getStream().writeByte(slot);
            outgoing.getStream().writeUTF(text);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendStringOp18(byte op, String text) {
        createPacket((byte) 69);
        try {
            // A fixed subcommand 18 followed by the text.
            outgoing.getStream().writeByte(18);
            outgoing.getStream().writeUTF(text);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendSubcommandStringAlt(byte mode, String text) {
        createPacket((byte) 69);
        try {
            outgoing.getStream().writeByte(mode);
            outgoing.getStream().writeUTF(text);
        } catch (Exception e) {
        }
        send();
    }

    public final void sendStringOp71(String text) {
        // Type 71 carries only the text.
        createPacket((byte) 71);
        try {
            outgoing.getStream().writeUTF(text);
        } catch (Exception e) {
        }
        send();
    }
}
