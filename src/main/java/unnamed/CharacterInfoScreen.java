/*
 * Shows a clan's details in a centered panel drawn over the previous screen, and turns widget
 * presses into clan packets, popup menus and input prompts. setClan must run with a non-null clan
 * before onTick or render, because buildText and render read the clan's fields. setClan stores the
 * mode, calls buildText and creates the widgets for that mode. buildText wraps the description and
 * notice, may enlarge the panel, and sets the scroll range. onTick, handleKeyInput and handleTouch
 * move the scroll position, and render applies it as a vertical shift. Prompts are chained:
 * actions 3, 4, 8, 9 and 13 keep a DialogBox in dialog, and its confirm widget fires action 5 or
 * 10, which reads the box's input field.
 */
package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;

public final class CharacterInfoScreen extends Screen {

  /**
   * Panel bounds, set by layoutPanel and read by buildText, render and the touch placement in
   * setClan; they change when buildText enlarges the panel.
   */
  private int panelX;
  private int panelY;
  private int panelWidth;
  private int panelHeight;
  /**
   * Space kept free at the panel bottom in touch mode, where setClan places the left button;
   * buildText and render subtract it from the visible content height.
   */
  private int topPad;
  private ItemDefinition clan;
  private String[] descLines;
  private String[] infoLines;
  /**
   * 0 selects the full widget set and 1 the members-only set; case 0 of onOwnerCommand builds its
   * menu from it.
   */
  private byte mode;
  private Widget btnMenu;
  private Widget btnMembers;
  private Widget btnDonateCoins;
  private Widget btnDonateGems;
  private Widget btnLeave;
  private Widget btnActions;
  private Widget btnEditDescription;
  private Widget btnEditNotice;
  private Widget btnWithdraw;
  private Widget btnCancel;
  private Widget btnResign;
  private Widget btnChat;
  private Widget btnEditMotto;
  private Widget btnInfo;
  /**
   * Latest prompt; actions 5 and 10 read its inputField, so it has to be the prompt whose confirm
   * widget fired.
   */
  private DialogBox dialog;
  /**
   * Drives touch scrolling; its maxTarget is how far the content overflows the visible area, and
   * in touch mode onTick copies its offset into scrollState.y.
   */
  private ScrollBar scrollBar;
  /**
   * Vertical scroll state: render translates by its y, and handleKeyInput moves its targetY one
   * line at a time.
   */
  private Scroller scrollState;

  public CharacterInfoScreen() {
    this.scrollState = new Scroller();
    this.topPad = 0;
    if (Game.touchMode) {
      // In touch mode one widget height is reserved at the panel bottom for the left button.
      this.topPad = Widget.defaultHeight;
    }

    // Starts as a 180 px square; buildText may grow it to 220 once the clan's text lengths are
    // known.
    this.layoutPanel(180);
  }

  public final void activateFrom(Screen prev) {
    super.activateFrom(prev);
    Game.clearInput();
  }

  /**
   * Mode 1 gets only the members button and mode 0 the full set. Any other mode keeps whatever
   * leftButton was already set, which the touch layout below then uses. A null clan returns to the
   * previous screen.
   */
  public final void setClan(ItemDefinition clan, byte mode) {
    this.mode = mode;
    this.clan = clan;
    if (this.clan == null) {
      this.previous.activateFrom(this.previous.previous);
    } else {
      // Must run before the touch placement below, because it may resize the panel that panelX,
      // panelY and the sizes describe.
      this.buildText();
      // The widget id arrives in onOwnerCommand as action: -1 closes the screen and 2 requests the
      // member list.
      this.btnCancel = new Widget(Codes.BACK, -1, this);
      this.btnMembers = new Widget(Codes.MEMBERS, 2, this);
      if (mode == 1) {
        this.btnMembers.text = Codes.VIEW_MEMBERS;
        this.leftButton = this.btnMembers;
      } else if (mode == 0) {
        // These ids match the cases of onOwnerCommand; id 0 opens the action menu, which is built
        // from mode and rank.
        this.btnMenu = new Widget(Codes.OPEN, 0, this);
        this.btnDonateCoins = new Widget(Codes.DONATE + Codes.COINS_SUFFIX, 3, this);
        this.btnDonateGems = new Widget(Codes.DONATE + Codes.GEMS_SUFFIX, 4, this);
        this.btnLeave = new Widget(Codes.LEAVE + " " + Codes.THE_CLAN, 6, this);
        this.btnActions = new Widget(Codes.ACTIONS, 7, this);
        this.btnEditDescription = new Widget(Codes.EDIT_DESCRIPTION, 8, this);
        this.btnEditNotice = new Widget(Codes.EDIT_NOTICE, 9, this);
        this.btnWithdraw = new Widget(Codes.WITHDRAW, 1, this);
        this.btnResign = new Widget(Codes.RESIGN, 11, this);
        this.btnChat = new Widget(Codes.CLAN_CHAT, 12, this);
        this.btnEditMotto = new Widget(Codes.EDIT_MOTTO, 13, this);
        this.btnInfo = new Widget(Codes.CLAN + " " + Codes.INFO, 14, this);
        this.leftButton = this.btnMenu;
      }

      this.rightButton = this.btnCancel;
      if (Game.touchMode) {
        // Touch layout: the left button is centered in the reserved strip at the panel bottom, and
        // the back button becomes a close icon near the top-right corner.
        this.leftButton.setTarget(
            this.panelX + this.panelWidth / 2,
            this.panelY + this.panelHeight - Widget.defaultHeight / 2 - 4,
            Resources.buttonFrame,
            this.leftButton.text
        );
        this.rightButton.setTarget(
            this.panelX + this.panelWidth - 12,
            this.panelY + 10,
            Resources.closeIcon,
            ""
        );
      }
    }
  }

  /**
   * action is the widget id. In cases 5 and 10, option is the widget's second code (6, 7, 16, 17 or
   * 2) and is sent as the packet type. Every action requires a clan that is not locked; otherwise
   * the screen closes with a message.
   */
  public final void onOwnerCommand(int action, int option) {
    // The check reads the player's own clan, not the clan shown here, so even the back action
    // takes the else branch when it fails.
    if (GameWorld.player.clan != null && !GameWorld.player.clan.locked) {
      ObjectList menu;
      switch (action) {
        case -1:
          this.previous.activateFrom(this.previous.previous);
          return;
        // The mode 0 menu always has members, leave and chat, then actions and info for ranks 125
        // to 127, then both donations, then resign for every rank but 127. Rank 126 gets eight
        // entries, rank 127 gets seven with no resign, and rank 10 gets six.
        case 0:
          menu = new ObjectList();
          if (this.mode == 1) {
            menu.add(this.btnMembers);
            menu.add(null);
          } else if (this.mode == 0) {
            menu.add(this.btnMembers);
            menu.add(this.btnLeave);
            menu.add(this.btnChat);
            if (GameWorld.player.clan.rank == 127 || GameWorld.player.clan.rank == 126 || GameWorld.player.clan.rank == 125) {
              menu.add(this.btnActions);
              menu.add(this.btnInfo);
            }

            menu.add(this.btnDonateCoins);
            menu.add(this.btnDonateGems);
            if (GameWorld.player.clan.rank != 127) {
              menu.add(this.btnResign);
            }
          }

          Game.popup.openSimple(menu, 2, Codes.ACTIONS, false, null);
          return;
        case 1:
          // Withdraw sends subcommand 0 with the shown clan's id.
          PacketSender.getInstance().sendByteIntAlt((byte) 0, this.clan.clanId);
          Game.showMessage(Codes.MESSAGE_OK);
          return;
        case 2:
          // The member list request is type 13 with the clan id; the back widget handed to the
          // message has no owner screen.
          PacketSender.getInstance().sendByteIntAlt((byte) 13, this.clan.clanId);
          Game.showMessage(Codes.LOADING_MEMBERS, new Widget(Codes.BACK, -1));
          return;
        case 3:
          // Coin donation prompt: its confirm widget has id 5 and second code 6, which case 5
          // receives as option. Setting Game.activeDialog also stops render from drawing this
          // screen's widgets.
          this.dialog = new DialogBox();
          this.dialog.showPrompt(
              Codes.COINS_PROMPT,
              new Widget(Codes.DONATE, 5, 6, this),
              true,
              Codes.DONATE + Codes.COINS_SUFFIX
          );
          Game.activeDialog = this.dialog;
          return;
        case 4:
          // Same as case 3, with option 7 for gems.
          this.dialog = new DialogBox();
          this.dialog.showPrompt(
              Codes.GEMS_PROMPT,
              new Widget(Codes.DONATE, 5, 7, this),
              true,
              Codes.DONATE + Codes.GEMS_SUFFIX
          );
          Game.activeDialog = this.dialog;
          return;
        case 5:
          int amount = 0;

          try {
            // Input that is not a whole number leaves silently, and only a positive amount is
            // sent. Typing 250 in the coin prompt sends subcommand 6 with 250, while 0 or -5 sends
            // nothing.
            amount = Integer.parseInt(this.dialog.inputField.getText());
          } catch (Exception ex) {
            return ;
          }

          if (amount > 0) {
            PacketSender.getInstance().sendSubcommandInt((byte) option, amount);
            Game.showMessage(Codes.DONE);
          }
          break;
        case 6:
          // Id 6 is the leave widget; the request carries the player's own name as a type 14
          // string.
          PacketSender.getInstance().sendStringOp14((byte) 14, GameWorld.player.name);
          Game.showMessage(Codes.LOADING_MEMBERS, new Widget(Codes.BACK, -1));
          return;
        case 7:
          // Rank 127 gets a second menu with withdraw and the three edit prompts. Ranks 125 and
          // 126, the other ranks that see this entry in case 0, activate the withdraw widget
          // directly.
          if (GameWorld.player.clan.rank == 127) {
            menu = new ObjectList();
            menu.add(this.btnWithdraw);
            menu.add(this.btnEditDescription);
            menu.add(this.btnEditNotice);
            menu.add(this.btnEditMotto);
            Game.popup.openSimple(menu, 2, Codes.ACTIONS, false, null);
            return;
          }

          this.btnWithdraw.activate();
          return;
        case 8:
          // The text prompts for description (option 16), notice (option 17) and, in case 13,
          // motto (option 2) all confirm through id 10.
          this.dialog = new DialogBox();
          this.dialog.showPrompt(
              Codes.TEXT_PROMPT,
              new Widget(Codes.SAVE, 10, 16, this),
              false,
              Codes.SAVE + " " + Codes.DESCRIPTION
          );
          Game.activeDialog = this.dialog;
          return;
        case 9:
          this.dialog = new DialogBox();
          this.dialog.showPrompt(
              Codes.TEXT_PROMPT,
              new Widget(Codes.SAVE, 10, 17, this),
              false,
              Codes.SAVE + " " + Codes.NOTICE
          );
          Game.activeDialog = this.dialog;
          return;
        case 10:
          // Only a null text is skipped, so an empty string is still sent as the new value.
          String text = this.dialog.inputField.getText();
          if (text != null) {
            PacketSender.getInstance().sendSubcommandString((byte) option, text);
            Game.showMessage(Codes.DONE);
          }
          break;
        case 11:
          // Resign sends the player's name as a type 18 string, then closes this screen without
          // waiting for a reply.
          PacketSender.getInstance().sendStringOp18((byte) 18, GameWorld.player.name);
          this.previous.activateFrom(this.previous.previous);
          break;
        case 12:
          // Opens the clan channel and brings up the message composer.
          ChatRegistry.open(Codes.CLAN_CHANNEL, "", "", (byte) 0, true);
          Game.showComposer();
          break;
        case 13:
          this.dialog = new DialogBox();
          this.dialog.showPrompt(
              Codes.TEXT_PROMPT,
              new Widget(Codes.SAVE, 10, 2, this),
              false,
              Codes.SAVE + " " + Codes.MOTTO
          );
          Game.activeDialog = this.dialog;
          break;
        case 14:
          // The clan info request carries only its type byte.
          PacketSender.getInstance().sendOpcode21((byte) 21);
          Game.showMessage(Codes.DONE);
      }
    } else {
      this.previous.activateFrom(this.previous.previous);
      Game.showMessage(Codes.NOT_ALLOWED);
    }
  }

  private void layoutPanel(int size) {
    // Makes a square of the given size, clamps each side to leave 10 px at both screen edges, then
    // centers it. On a 176 by 208 screen, size 220 gives 156 wide and 188 high, with panelX =
    // centerX - 78.
    this.panelWidth = this.panelHeight = size;
    if (this.panelHeight > Game.screenHeight - 20) {
      this.panelHeight = Game.screenHeight - 20;
    }

    if (this.panelWidth > Game.screenWidth - 20) {
      this.panelWidth = Game.screenWidth - 20;
    }

    this.panelX = Game.centerX - this.panelWidth / 2;
    this.panelY = Game.centerY - this.panelHeight / 2;
  }

  public final void render(ScaledGraphics g) {
    if (this.previous != null) {
      // The previous screen is drawn first so that the panel overlays it.
      this.previous.render(g);
    }

    // The panel is drawn only while this is the active screen; otherwise only the screen beneath
    // shows.
    if (Game.activeScreen == this) {
      Game.resetClip(g);
      int top = this.panelY;
      int x = this.panelX;
      ButtonBar.drawTitledPanel(g, x, top, this.panelWidth, this.panelHeight, Codes.INFO);
      x = x + 5;
      int contentTop = top + (Game.barHeight + 2);
      // Clips to the content area between the title bar and the reserved bottom strip, then shifts
      // everything up by the scroll offset.
      g.setClip(this.panelX, contentTop, this.panelWidth, this.panelHeight - Game.barHeight - this.topPad - 5);
      g.translate(0, -this.scrollState.y);
      ButtonBar.drawShadowText(g, this.clan.name, this.panelX + this.panelWidth / 2, contentTop + 4, 2);
      int y1 = contentTop + (Game.lineHeight + Game.lineHeight / 2);
      Drawing.small.drawString(g, Codes.TAG_LABEL, x, y1, 0);
      ImageEntry entry;
      // The clan image is drawn beside the tag label only when ImageCache has it loaded.
      if ((entry = ImageCache.getPetImage(this.clan.id)).image != null) {
        g.drawImage(entry.image, x + 70, y1 + 6, 3);
      }

      Drawing.small.drawString(g, this.clan.tag, x + 78, y1, 0);
      int y2 = y1 + Game.lineHeight;
      // bonus is in tenths: 125 prints "+12,5%".
      Drawing.small
          .drawString(
              g,
              Codes.BONUS_PREFIX
                  + this.clan.bonusName
                  + " +"
                  + this.clan.bonus / 10
                  + ","
                  + this.clan.bonus % 10
                  + "%    "
                  + Codes.MOTTO_LABEL
                  + ": "
                  + this.clan.motto,
              x,
              y2,
              0
          );
      int y3 = y2 + Game.lineHeight;
      Drawing.small.drawString(g, Codes.MEMBERS_PREFIX + this.clan.members + "/" + this.clan.maxMembers, x, y3, 0);
      int y4 = y3 + Game.lineHeight;
      Drawing.small.drawString(g, Codes.LEADER_LABELS[0] + ": " + this.clan.leader, x, y4, 0);
      int y5 = y4 + Game.lineHeight;

      // The row spacing here has to stay in step with the height sum in buildText, which counts
      // six fixed lines, each wrapped line, 20 px per stat and 5 px after the stats.
      for (int n = 0; n < this.descLines.length; n++) {
        Drawing.labelFont.drawString(g, this.descLines[n], x, y5, 0);
        y5 += Game.lineHeight;
      }

      Drawing.small.drawString(g, Codes.SCORE_PREFIX + ShopItem.formatFraction(this.clan.score), x, y5, 0);
      int y6 = y5 + Game.lineHeight;
      Drawing.small.drawString(g, Codes.FUNDS_PREFIX + ShopItem.formatDecimal(this.clan.funds), x, y6, 0);
      // Each stat row takes 20 px, with its icon on the left and its amount and label beside it; 5
      // px follow the last row.
      if (this.clan.stats != null) {
        for (int r = 0; r < this.clan.stats.length; r++) {
          y6 += 20;
          if ((entry = ImageCache.getUiImage((short) this.clan.stats[r].id)).image != null) {
            g.drawImage(entry.image, x + 9, y6 + 5, 3);
          }

          Drawing.smallAccent.drawString(g, this.clan.stats[r].amount + "", x + 16, y6 + 4, 2);
          Drawing.small.drawString(g, ": " + this.clan.stats[r].label, x + 22, y6, 0);
        }

        y6 += 5;
      }

      int y7 = y6 + Game.lineHeight;

      for (int idx = 0; idx < this.infoLines.length; idx++) {
        Drawing.labelFont.drawString(g, this.infoLines[idx], x, y7, 0);
        y7 += Game.lineHeight;
      }

      // Widgets are drawn only when no popup, dialog or menu covers the screen.
      if (Game.activeScreen == this && !Game.popup.isShown && Game.activeDialog == null && Game.activeMenu == null) {
        super.render(g);
      }
    }
  }

  private void buildText() {
    // A description or notice longer than 100 characters enlarges the panel to 220 before
    // wrapping, so the wrap uses the larger width.
    if (this.clan.description.length() > 100) {
      this.layoutPanel(220);
    } else if (this.clan.notice.length() > 100) {
      this.layoutPanel(220);
    }

    // The wrap width is the panel width less 10, matching the 5 px left inset in render.
    this.descLines = Drawing.labelFont.wrap(this.clan.description, this.panelWidth - 10);
    this.infoLines = Drawing.labelFont.wrap(this.clan.notice, this.panelWidth - 10);
    // Estimates the content height. With barHeight 12, lineHeight 12, three description lines, two
    // notice lines and two stats: 12 + 2 + 11 * 12 = 146, plus 2 * 20 + 5 = 191.
    int height = Game.barHeight + 2 + (6 + this.infoLines.length + this.descLines.length) * Game.lineHeight;
    if (this.clan.stats != null) {
      height = height + this.clan.stats.length * 20 + 5;
    }

    // Height beyond the visible area becomes the scroll range. A 180 px panel with topPad 0 shows
    // 180 - 12 - 5 = 163 px, so a height of 191 gives a maximum of 28; content that fits gets 0.
    if (height > this.panelHeight - Game.barHeight - this.topPad - 5) {
      this.scrollBar = new ScrollBar(
          this.panelX,
          this.panelY,
          this.panelWidth,
          this.panelHeight,
          0,
          0,
          height - (this.panelHeight - Game.barHeight - this.topPad - 5)
      );
    } else {
      this.scrollBar = new ScrollBar(this.panelX, this.panelY, this.panelWidth, this.panelHeight, 0, 0, 0);
    }

    // The key-driven scroller receives the bar's maximum, so touch and key input share one range.
    this.scrollState.setBounds(0, this.scrollBar.maxTarget, 0, 0);
    // Clears the static flag so onTick does not rebuild straight away.
    needsRebuild = false;
  }

  /**
   * Shared by all instances; while true, the next onTick rebuilds the text and layout.
   */
  public static boolean needsRebuild = true;

  public final void onTick() {
    if (this.previous != null) {
      // Ticks the screen beneath as well, so it keeps running while covered.
      this.previous.onTick();
    }

    // The flag is shared, so whichever instance ticks next rebuilds; buildText clears it too.
    if (needsRebuild) {
      this.buildText();
      needsRebuild = false;
    }

    // In touch mode the offset comes from the scroll bar; otherwise scrollState steps its own y
    // with stepBounded, which handleKeyInput drives through targetY.
    if (Game.touchMode) {
      this.scrollBar.update();
      this.scrollState.y = this.scrollBar.offset;
    } else {
      this.scrollState.stepBounded();
    }

    super.onTick();
  }

  public final void handleKeyInput() {
    // Keys scroll only when content overflows, one line per press, clamped to 0..maxY. With maxY
    // 28 and lineHeight 12, a targetY of 24 goes to 36 and is cut back to 28.
    if (this.scrollState.maxY > 0) {
      if (Game.keyStates[2]) {
        if (this.scrollState.targetY > 0) {
          this.scrollState.targetY = this.scrollState.targetY - Game.lineHeight;
        }

        if (this.scrollState.targetY < 0) {
          this.scrollState.targetY = 0;
        }

        Game.consumeKey(2);
      } else if (Game.keyStates[8]) {
        if (this.scrollState.targetY < this.scrollState.maxY) {
          this.scrollState.targetY = this.scrollState.targetY + Game.lineHeight;
        }

        if (this.scrollState.targetY > this.scrollState.maxY) {
          this.scrollState.targetY = this.scrollState.maxY;
        }

        Game.consumeKey(8);
      }
    }

    super.handleKeyInput();
  }

  public final void handleTouch() {
    if (Game.touchMode) {
      // In touch mode the scroll bar sees each touch before the widgets handle it in
      // super.handleTouch.
      this.scrollBar.handleTouch();
    }

    super.handleTouch();
  }
}
