/*
 * Holds one chat channel's wrapped lines and, in mode 0, an input field. Each message is wrapped,
 * colored and appended to messages, and then overflowHeight is recomputed for scrolling. addText
 * takes incoming text and flags the box pending when another box is active. send shows the typed
 * text locally under the player's name and passes the channel and raw text to PacketSender. In
 * mode 2 the given name becomes the target and the channel falls back to the default.
 */
package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ObjectList;
import com.dorverio.knight.TextBox;

public final class ChatBox {
  public ObjectList messages = new ObjectList();
  
  String channel;
  
  String target;
  
  byte pendingDelay = -1;
  
  boolean pending = false;
  
  public TextBox inputField;
  
  public byte mode = 0;
  
  int overflowHeight = 0;
  
  private int colorIndex = 0;
  
  private byte alternateColors = 0;
  
  public ChatBox(String name, byte mode) {
    this.channel = name;
    this.mode = mode;
    if (this.mode == 0) {
      // The field sits 5 pixels in from the chat view's sides and one text line plus 5 pixels
      // above its bottom.
      this.inputField = new TextBox(Game.chatView.left + 5, Game.chatView.top + Game.chatView.height - (TextBox.lineHeight() + 5), Game.chatView.width - 10);
    } else if (this.mode == 2) {
      this.target = name;
      this.channel = Codes.CHANNEL_DEFAULT;
    } 
    // World, system and clan channels alternate colors instead of marking the player's own lines.
    if (name.compareTo(Codes.CHANNEL_WORLD) == 0 || name.compareTo(Codes.CHANNEL_SYSTEM) == 0 || name.compareTo(Codes.CHANNEL_CLAN) == 0) {
      this.alternateColors = 1;
    } else {
      this.alternateColors = 0;
    } 
  }
  
  public final void addText(String text, String sender) {
    if (text.length() > 0) {
      String[] lines;
      ChatLine[] chatLines;
      // Text wraps to the view width less both paddings and 8 pixels; all wrapped lines of one
      // message share the single color picked for it.
      if ((chatLines = wrapLines(lines = Drawing.font.wrap(text, Game.chatView.width - (Game.chatView.padding << 1) - 8), pickColor(sender))) != null)
        for (int i = 0; i < chatLines.length; i++)
          this.messages.add(chatLines[i]);  
      updateHeight();
      if (this.overflowHeight > 0 && Game.activeView != null && Game.activeView == Game.chatView && ChatRegistry.active != null && ChatRegistry.active == this)
        Game.chatView.scrollBy(lines.length); 
      // A message arriving while another box is active marks this one pending with a random delay,
      // except on the system channel.
      if (ChatRegistry.active != null && ChatRegistry.active != this && this.channel.compareTo(Codes.CHANNEL_SYSTEM) != 0) {
        this.pending = true;
        this.pendingDelay = (byte)MathUtil.randomRange(1, 11);
      } 
    } 
  }
  
  public final void send(String sender) {
    String text = "";
    if (this.inputField != null)
      text = this.inputField.getText(); 
    if (text.length() > 0) {
      String[] lines;
      ChatLine[] chatLines;
      if ((chatLines = wrapLines(lines = Drawing.font.wrap(new StringBuffer(String.valueOf(GameWorld.player.name)).append(": ").append(text).toString(), Game.chatView.width - (Game.chatView.padding << 1) - 8), pickColor(sender))) != null)
        for (int i = 0; i < chatLines.length; i++)
          this.messages.add(chatLines[i]);  
      updateHeight();
      if (ChatRegistry.active != null && ChatRegistry.active == this)
        Game.chatView.scrollBy(lines.length); 
      // The server gets the text without the name prefix shown locally.
      PacketSender.getInstance().sendStringPair(this.channel, text);
    } 
    // The field is cleared even when the text was empty.
    if (this.inputField != null)
      this.inputField.setText(""); 
  }
  
  public final void updateHeight() {
    // Example: 20 lines at lineHeight 12 take 240; with view height 200, cellSize 30 and a
    // 14-pixel text line, the visible room is 200-30-10-16 = 144, so overflowHeight is 96.
    this.overflowHeight = this.messages.size() * Game.lineHeight - (Game.chatView.height - BattleHud.cellSize - 10 - ((this.mode == 0) ? (TextBox.lineHeight() + 2) : 0));
    if (this.overflowHeight < 0)
      this.overflowHeight = 0; 
  }
  
  private static ChatLine[] wrapLines(String[] lines, byte color) {
    if (lines == null || lines.length == 0)
      return null; 
    ChatLine[] chatLines = new ChatLine[lines.length];
    for (int i = 0; i < lines.length; i++)
      chatLines[i] = new ChatLine(lines[i], color); 
    return chatLines;
  }
  
  private byte pickColor(String sender) {
    byte color = 0;
    if (this.alternateColors == 1) {
      // Alternate colors line by line
      color = (byte)((this.colorIndex % 2 == 0) ? 0 : 5);
      this.colorIndex++;
    } else if (sender.compareTo(GameWorld.player.name) == 0) {
      color = 5;
    } 
    return color;
  }
}
