/*
 * Shows a quest journal with two tabs: tab 0 lists active quests from `Quest.questRegistry`
 * followed by completed ones, and tab 1 lists `Quest.pendingQuests`, where the row under the
 * cursor expands to show its lines. `updateLayout` counts rows to set the scroll bound of
 * `Screen.overlayLayer`. `render` draws the list shifted by that layer's offset and records where
 * the guide button sits. Key and touch handlers move `cursor`, switch `tabMode` and call
 * `refreshSelection`, which builds the details panel from `findSelectedQuest`. Buttons route
 * through `onOwnerCommand` by action code; action 3 sends a request to toggle the selected quest's
 * active state.
 */
package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;

public final class TaskListScreen extends BattleHud {

  /**
   * Set to the most recently constructed screen.
   */
  static TaskListScreen instance;
  /**
   * Tab captions, indexed by `tabMode`.
   */
  private String[] statusLabels = new String[] {
    "đang làm", "đã xong"
  };

  private Widget confirmButton;
  private Widget detailsButton;
  private Widget closeButton;
  private Widget questActionButton;
  /**
   * Buttons drawn on the details panel; `refreshSelection` clears it and adds `questActionButton`
   * only in touch mode.
   */
  private ObjectList widgets;
  private Quest selectedQuest;
  /**
   * Index into the current tab's list; a value equal to `itemCount` selects the guide button row
   * below the list.
   */
  private int cursor;
  /**
   * 0 shows active and completed quests; 1 shows pending quests.
   */
  private int tabMode;
  private int tabWidth;
  /**
   * X of the selected tab, written by `render`.
   */
  private int tabX;
  /**
   * Largest scroll offset of the list, computed in `updateLayout`.
   */
  private int scrollHeight;
  private int rowHeight;
  /**
   * Horizontal offset that centres the two tabs within the content width.
   */
  private int listOffsetX;
  private int itemCount;
  /**
   * Guide button position in unscrolled content coordinates; `handleTouch` subtracts the scroll
   * offset when hit-testing.
   */
  private int buttonX;
  private int buttonY;
  /**
   * Item names indexed by a quest's required ids; while null, item requirements are listed with an
   * empty name.
   */
  public static String[] itemNames = null;

  private boolean dragging = false;
  private int dragStartScroll = 0;
  private int dragStartY;

  public TaskListScreen() {
    tabMode = 0;
    widgets = new ObjectList();
    kind = 4;
    instance = this;
    title = "";

    // `rowHeight` must be set before `onOpen`, because `updateLayout` uses it to size the scroll
    // range.
    rowHeight = Game.lineHeight;
    if(Game.touchMode) rowHeight = Game.touchLineHeight;

    contentX = leftMargin + BattleHud.cellSize + (BattleHud.cellGap << 1) + BattleHud.cellGap;
    contentY = 0 + (Game.screenHeight / 5) + BattleHud.cellSize;

    onOpen();

    confirmButton = new Widget(Codes.labelOpen, 0, this);
    detailsButton = new Widget(Codes.labelDetails, 1, this);
    closeButton = new Widget(Codes.labelClose, -1, this);
    questActionButton = new Widget(Codes.questActionLabel, 2, this);

    int btnY = BattleHud.popupY + panelHeight;
    int btnX = BattleHud.popupX;

    // Places the quest action button at the horizontal centre of the popup, 15 pixels above its
    // bottom; in wide layout it moves to 10 above and gets an icon.
    questActionButton.setTarget(btnX + (BattleHud.popupWidth / 2), btnY - 15, null, questActionButton.text);
    if(wide) questActionButton.setTarget(questActionButton.x, btnY - 10, Resources.helpIcon, questActionButton.text);

    if(Game.touchMode) {
      closeButton.text = Codes.labelFallback;
    }

  }

  public final void onOpen() {
    updateLayout(true);
    // `updateLayout` has just set `tabWidth` to three cells. For example, with a content width of
    // 200 and a cell size of 30, the offset is (200 - 180) / 2 = 10.
    listOffsetX = (BattleHud.contentWidth - (tabWidth << 1)) / 2;

    if(!Game.touchMode) rightButton = closeButton;

    caption = null;
    items = null;
    subLabels = null;
    selectedQuest = null;
    detailsScroll = null;
    super.onOpen();
  }

  public final void handleBack() {
    BattleHud.mode = 0;
    cursor = 0;
    super.handleBack();
  }

  /**
   * Actions: -1 goes back, 0 activates the return screen, 1 opens the highlighted quest, 2 asks
   * for confirmation, and 3 sends the toggle. Cases 2 and 3 return without calling super when no
   * quest is selected.
   */
  public final void onOwnerCommand(int action, int param) {
    switch(action) {
      case -1:
        handleBack();
        break;

      case 0:
        Game.activeScreen.activateFrom(Game.returnScreen);
        break;

      case 1:
        Quest task;
        if((task = findSelectedQuest()) != null) {
          Game.openQuest(task);
        }
        break;

      case 2:
        if(selectedQuest == null) {
          return;
        }
        Game.showMessage((new StringBuffer(String.valueOf(Codes.questActionPrompt))).append(selectedQuest.name).toString(), new Widget(Codes.questActionLabel, 3, this));
        break;

      case 3:
        if(selectedQuest == null) {
          return;
        }
        // Sends the quest number, then 0 if the quest is active or 1 if it is not, then the
        // constant 2; the layout is then recomputed and the dialog closed.
        PacketSender.getInstance().sendShortBytes((short)selectedQuest.number, (byte)(selectedQuest.active ? 0 : 1), (byte)2);
        updateLayout(true);
        Game.closeDialog();
        break;
    }
    super.onOwnerCommand(action, param);
  }

  /**
   * Resolves `cursor` against active quests first, then completed ones, so it matches the order
   * `render` draws them in. Each call rebuilds `description` from `label`. For types 0 and 1 it
   * appends a suffix line and one "name: count/max" line per required id. For example, requiredIds
   * {5}, counts {3} and maxCounts {10} add the line "\n <itemNames[5]>: 3/10". Quests of other
   * types are returned with just their label. Out-of-range cursors, including the guide row, give
   * null.
   */
  private Quest findSelectedQuest() {
    Quest quest = null;
    int activeCount = Quest.questRegistry.size();

    if(cursor < 0 || cursor >= activeCount + Quest.completedQuests.size()) {
      return null;
    }

    if(cursor < activeCount) {
      quest = (Quest)Quest.questRegistry.get(cursor);
      quest.description = quest.label;
      if(quest.type == 0 || quest.type == 1) {
        quest.description = new StringBuffer(String.valueOf(quest.description)).append("\n ").append(Codes.labelSuffix).toString();
        for(int i = 0; i < quest.requiredIds.length; i++) {
          String labelStr = "";
          if(quest.type == 1) {
            // Type 1 requirements name monster templates; other types use the item name table.
            labelStr = Monster2.findTemplate(quest.requiredIds[i]).name;
          } else if(itemNames != null) {
            labelStr = itemNames[quest.requiredIds[i]];
          }
          quest.description = new StringBuffer(String.valueOf(quest.description)).append("\n ").append(labelStr).append(": ").append(quest.counts[i]).append("/").append(quest.maxCounts[i]).toString();
        }

        return quest;
      }
    } else {
      quest = (Quest)Quest.completedQuests.get(cursor - activeCount);
      quest.description = quest.label;
      if(quest.type == 0 || quest.type == 1) {
        quest.description = new StringBuffer(String.valueOf(quest.description)).append("\n ").append(Codes.labelSuffix).toString();
        for(int i = 0; i < quest.requiredIds.length; i++) {
          String labelStr = "";
          if(quest.type == 1) {
            labelStr = Monster2.findTemplate(quest.requiredIds[i]).name;
          } else if(itemNames != null) {
            labelStr = itemNames[quest.requiredIds[i]];
          }

          quest.description = new StringBuffer(String.valueOf(quest.description)).append("\n ").append(labelStr).append(": ").append(quest.counts[i]).append("/").append(quest.maxCounts[i]).toString();
        }

        return quest;
      }
    }

    return quest;
  }

  /**
   * Does nothing while no popup width is set. Tab 1 never shows a details panel, so its fields are
   * cleared there.
   */
  private void refreshSelection() {
    if(BattleHud.popupWidth == 0) {
      return;
    }
    widgets.clear();
    if(tabMode == 1) {
      caption = null;
      items = null;
      subLabels = null;
      selectedQuest = null;
      detailsScroll = null;
      return;
    }
    selectedQuest = findSelectedQuest();
    if(selectedQuest != null) {
      caption = selectedQuest.name;
      items = Drawing.font.wrap(selectedQuest.description, BattleHud.popupWidth - 8);
      int maxScroll;
      // maxScroll is the wrapped description's line count times line height, minus the space left
      // after two widget heights. It never goes below 0.
      if((maxScroll = (items.length * Game.lineHeight) - (BattleHud.availHeight - (Widget.defaultHeight << 1))) < 0) {
        maxScroll = 0;
      }
      // For example, 12 wrapped lines at line height 14 give 168; with availHeight 150 and widget
      // height 20, the remaining space is 110, so maxScroll is 58.
      detailsScroll = new ScrollBar(BattleHud.popupX, BattleHud.popupY, BattleHud.popupWidth, BattleHud.availHeight, 0, 0, maxScroll);
      if(Game.touchMode) {
        widgets.add(questActionButton);
      }
      subLabels = null;
    } else {
      caption = null;
      items = null;
      subLabels = null;
      selectedQuest = null;
    }
  }

  public final void render(ScaledGraphics canvas) {
    int rowX = leftMargin + BattleHud.cellSize + (BattleHud.cellGap << 1) + BattleHud.cellGap + listOffsetX;
    int rowY = 0 + (Game.screenHeight / 5) + BattleHud.cellGap;

    // The unselected tab is drawn first: the second slot in tab 0, the first slot in tab 1, after
    // which `rowX` moves to the second slot.
    if(tabMode == 0) {
      drawTabBackground(canvas, rowX + tabWidth, rowY - 1, tabWidth);
      Drawing.font.drawString(canvas, statusLabels[1], rowX + tabWidth + tabWidth / 2, rowY + BattleHud.cellSize / 2 - 7, 2);
    } else {
      drawTabBackground(canvas, rowX, rowY - 1, tabWidth);
      Drawing.font.drawString(canvas, statusLabels[0], rowX + tabWidth / 2, rowY + BattleHud.cellSize / 2 - 7, 2);
      rowX += tabWidth;
    }
    tabX = rowX;
    // background of the selected tab
    int segY = rowY - 1;
    if(!Game.simpleGraphics) {
      // Builds the selected tab from 32-pixel segments: a left cap, middle tiles, and the same cap
      // drawn with transform 2 at the right edge.
      for(int seg = 0; seg <= tabWidth / 32; seg++) {
        if(seg == 0) {
          canvas.drawImage(BattleHud.sprites[9], tabX, segY, 0);
        } else if(seg == tabWidth / 32) {
          canvas.drawRegion(BattleHud.sprites[9], 0, 0, 32, 32, 2, tabX + tabWidth - 32, segY, 0);
        } else {
          canvas.drawImage(BattleHud.sprites[2], tabX + (seg << 5), segY, 0);
        }
      }
    } else {
      BattleHud.fillBox(canvas, tabX, segY, tabWidth, 32, 2);
    }
    Drawing curFont = Drawing.smallFont;
    // The selected tab's caption uses the larger font while focus is on the tabs (mode 0), and the
    // small font while the list has focus.
    if(BattleHud.mode == 0) {
      curFont = Drawing.font;
    }
    curFont.drawString(canvas, statusLabels[tabMode], tabX + tabWidth / 2, rowY + BattleHud.cellSize / 2 - 7, 2);
    // Clips to the content box and shifts upward by the scroll offset, so list rows are laid out
    // in unscrolled coordinates.
    canvas.setClip(contentX, contentY, BattleHud.contentWidth, BattleHud.contentHeight);
    canvas.translate(0, -Screen.overlayLayer.y);
    int listY = contentY + 4;
    int listX = contentX + 4;
    int itemIndex = 0;
    if(itemCount == 0) {
      int centerX = listX + BattleHud.contentWidth / 2 - 4;
      int textY = listY + BattleHud.cellGap;
      Drawing.font.drawString(canvas, Codes.labelNone, centerX, textY, 2);
      listY += rowHeight;
    } else if(tabMode == 1) {
      for(int idx = 0; idx < Quest.pendingQuests.size(); idx++) {
        if(BattleHud.mode == 1 && cursor == idx) {
          // Subtracting `frameCounter % 3` makes the cursor arrow shift back and forth by up to 2
          // pixels.
          canvas.drawRegion(ButtonBar.arrowImage, 0, 0, 12, 16, 4, listX - Game.frameCounter % 3, listY, 0);
        }
        Quest quest = (Quest)Quest.pendingQuests.get(idx);
        Drawing.smallFont.drawString(canvas, quest.name, listX + 18, listY, 0);
        if(BattleHud.mode == 1 && cursor == idx) {
          // Only the highlighted pending quest expands; each line adds `lineHeight`, and
          // `updateLayout` and `handleTouch` must count these lines too.
          for(int line = 0; line < quest.lines.length; line++) {
            listY += Game.lineHeight;
            Drawing.font.drawString(canvas, quest.lines[line], listX + 25, listY, 0);
          }
        }
        listY += rowHeight;
        itemIndex++;
      }
    } else {
      if(Quest.questRegistry.size() > 0) {
        ButtonBar.drawShadowText(canvas, Codes.labelActiveHeader, listX, listY, 0);
        listY += rowHeight;
        // `itemIndex` keeps running from the active list into the completed list, so one cursor
        // value addresses both.
        for(int idx = 0; idx < Quest.questRegistry.size(); idx++) {
          if(BattleHud.mode == 1 && cursor == itemIndex) {
            canvas.drawRegion(ButtonBar.arrowImage, 0, 0, 12, 16, 4, listX - Game.frameCounter % 3, listY, 0);
          }
          Quest quest = (Quest)Quest.questRegistry.get(idx);
          Drawing.smallFont.drawString(canvas, quest.name, listX + 18, listY, 0);
          listY += rowHeight;
          itemIndex++;
        }
      }
      if(Quest.completedQuests.size() > 0) {
        ButtonBar.drawShadowText(canvas, Codes.labelCompletedHeader, listX, listY, 0);
        listY += rowHeight;
        for(int idx = 0; idx < Quest.completedQuests.size(); idx++) {
          Quest quest = (Quest)Quest.completedQuests.get(idx);
          if(BattleHud.mode == 1 && cursor == itemIndex) {
            canvas.drawRegion(ButtonBar.arrowImage, 0, 0, 12, 16, 4, listX - Game.frameCounter % 3, listY, 0);
          }
          Drawing.smallFont.drawString(canvas, quest.name, listX + 18, listY, 0);
          listY += rowHeight;
          itemIndex++;
        }

      }
    }
    // After the loops, `itemIndex` equals the number of items, so the button below is highlighted
    // when `cursor` equals `itemCount`.
    int buttonTop = listY + rowHeight / 2;
    if(BattleHud.mode == 1 && cursor == itemIndex) {
      canvas.setColor(BattleHud.palette[3]);
      canvas.fillRect(contentX + BattleHud.contentWidth / 2 - 49, buttonTop - 1, 98, 18);
    }
    buttonX = contentX + BattleHud.contentWidth / 2 - 48;
    buttonY = buttonTop;
    if(!Game.simpleGraphics) {
      // Four 24-pixel tiles make the 96-pixel-wide button that `handleTouch` hit-tests.
      for(int idx = 0; idx < 4; idx++) {
        canvas.drawRegion(BattleHud.sprites[8], 0, 0, 24, 16, 0, buttonX + idx * 24, buttonY, 0);
      }
    } else {
      BattleHud.fillBox(canvas, buttonX, buttonY, 96, 16, 4);
    }
    Drawing.font.drawString(canvas, Codes.labelGuide, contentX + BattleHud.contentWidth / 2, buttonTop + 2, 2);
    if(BattleHud.popupWidth > 0 && BattleHud.mode == 1 && caption != null) {
      drawDetails(canvas, false);
      if(widgets != null) {
        for(int idx = 0; idx < widgets.size(); idx++) {
          Widget widget = (Widget)widgets.get(idx);
          widget.render(canvas, widget.x, widget.y);
        }

      }
    }
  }

  /**
   * Draws an unselected tab from 32-pixel segments, as for the selected tab, but with sprites 10
   * and 11, at height cellSize - cellGap + 1; in simple graphics mode it fills a box instead.
   */
  private static void drawTabBackground(ScaledGraphics canvas, int x, int y, int w) {
    if(Game.simpleGraphics) {
      BattleHud.fillBox(canvas, x, y, w, BattleHud.cellSize - BattleHud.cellGap + 1, 3);
      return;
    }
    for(int seg = 0; seg <= w / 32; seg++) {
      if(seg == 0) {
        canvas.drawRegion(BattleHud.sprites[11], 0, 0, 32, BattleHud.cellSize - BattleHud.cellGap + 1, 0, x, y, 0);
      } else if(seg == w / 32) {
        canvas.drawRegion(BattleHud.sprites[11], 0, 0, 32, BattleHud.cellSize - BattleHud.cellGap + 1, 2, x + w - 32, y, 0);
      } else {
        canvas.drawRegion(BattleHud.sprites[10], 0, 0, 32, BattleHud.cellSize - BattleHud.cellGap + 1, 0, x + (seg << 5), y, 0);
      }
    }

  }

  public final void onTick() {
    // Advances the scroll animation toward its target each tick.
    Screen.overlayLayer.stepBounded();
    super.onTick();
  }

  public final void handleKeyInput() {
    // Keys act on the list only while it has focus. Key 4 hands focus back (mode 0) from tab 0, or
    // returns to tab 0 from tab 1. Key 6 switches between the tabs.
    if(BattleHud.mode == 1) {
      int oldCursor = cursor;
      if(Game.keyStates[2]) {
        cursor--;
        Game.consumeKey(2);
      } else if(Game.keyStates[8]) {
        cursor++;
        Game.consumeKey(8);
      }
      if(Game.keyStates[4]) {
        if(tabMode == 0) {
          BattleHud.mode = 0;
          cursor = 0;
        } else {
          tabMode = 0;
          updateLayout(true);
        }
        Game.consumeKey(4);
      } else if(Game.keyStates[6]) {
        if(tabMode == 1) {
          tabMode = 0;
          updateLayout(true);
        } else {
          tabMode = 1;
          updateLayout(true);
        }
        Game.consumeKey(6);
      }
      if(itemCount > 0) {
        cursor = ButtonBar.clamp(cursor, itemCount, true);
      } else {
        cursor = 0;
      }
      // Runs after clamping, so the details panel always reflects the final cursor.
      refreshSelection();
      if(tabMode == 1) {
        if(!Game.touchMode) {
          if(cursor < itemCount) {
            if(middleButton != null) {
              middleButton = null;
            }
          } else if(middleButton != confirmButton) {
            middleButton = confirmButton;
            Animator.frameDelay = 10;
          }
          if(leftButton != null) {
            leftButton = null;
          }
        }
        if(oldCursor != cursor) {
          // In tab 1, moving the cursor changes which quest is expanded and therefore the row
          // count. Passing false updates only the bound and keeps the current scroll.
          updateLayout(false);
          if(cursor == itemCount) {
            Screen.overlayLayer.setTarget(0, Screen.overlayLayer.maxY);
          } else {
            Quest quest = (Quest)Quest.pendingQuests.get(cursor);
            // Centres the expanded quest. For example, cursor 2, rowHeight 20, 3 lines at line
            // height 14 and content height 150 give 40 + 42 - 75 = 7.
            Screen.overlayLayer.setTarget(0, cursor * rowHeight + quest.lines.length * Game.lineHeight - BattleHud.contentHeight / 2);
          }
        }
      } else if(cursor < itemCount) {
        if(!Game.touchMode) {
          if(middleButton != detailsButton) {
            middleButton = detailsButton;
            Animator.frameDelay = 10;
          }
          if(oldCursor != cursor) {
            // The +2 rows leave room for the header. For example, cursor 3, rowHeight 20 and
            // content height 150 give a target of 100 - 75 = 25.
            Screen.overlayLayer.setTarget(0, (cursor + 2) * rowHeight - BattleHud.contentHeight / 2);
          }
        }
      } else if(middleButton != confirmButton && !Game.touchMode) {
        middleButton = confirmButton;
        Animator.frameDelay = 10;
        if(oldCursor != cursor) {
          Screen.overlayLayer.setTarget(0, Screen.overlayLayer.maxY);
        }
        if(leftButton != null) {
          leftButton = null;
        }
      }
    }
    super.handleKeyInput();
  }

  /**
   * Tab 0 counts items, one header row per non-empty list and 2 extra rows; tab 1 counts items, 2
   * extra rows and the expanded lines of the cursor's quest. For example, 3 active and 2 completed
   * quests give 9 rows; at rowHeight 20 and content height 150 that is 180 - 150 + 5 = 35.
   */
  public final void updateLayout(boolean resetScroll) {
    Animator.frameDelay = 10;
    int totalRows = 0;
    if(tabMode == 0) {
      itemCount = Quest.questRegistry.size() + Quest.completedQuests.size();
      totalRows = itemCount;
      if(Quest.questRegistry.size() > 0) {
        totalRows++;
      }
      if(Quest.completedQuests.size() > 0) {
        totalRows++;
      }
      totalRows += 2;
    } else {
      itemCount = Quest.pendingQuests.size();
      if(cursor < itemCount) {
        totalRows = itemCount;
        Quest quest = (Quest)Quest.pendingQuests.get(cursor);
        totalRows += 2 + quest.lines.length;
      } else {
        totalRows = itemCount + 2;
      }
    }
    scrollHeight = totalRows * rowHeight - BattleHud.contentHeight + 5;
    if(scrollHeight < 0) {
      scrollHeight = 0;
    }
    tabWidth = BattleHud.cellSize * 3;
    if(resetScroll) {
      // resetScroll puts the scroll offset back at the top. Otherwise only the bound changes, so
      // the view stays where it is.
      Screen.overlayLayer.setBounds(0, scrollHeight, 0, 0);
    } else {
      Screen.overlayLayer.maxY = scrollHeight;
    }
  }

  public final void handleTouch() {
    if(Game.pointerPressed) {
      // Tab hit areas reuse the geometry `render` uses for the tabs.
      int tabsX = leftMargin + BattleHud.cellSize + (BattleHud.cellGap << 1) + BattleHud.cellGap + listOffsetX;
      int tabsY = 0 + (Game.screenHeight / 5) + BattleHud.cellGap;
      if(Game.wasClickedIn(tabsX, tabsY, tabWidth, BattleHud.cellSize - BattleHud.cellGap + 1)) {
        if(tabMode != 0) {
          tabMode = 0;
          updateLayout(true);
        }
        Game.pointerPressed = false;
      } else if(Game.wasClickedIn(tabsX + tabWidth, tabsY, tabWidth, BattleHud.cellSize - BattleHud.cellGap + 1)) {
        if(tabMode != 1) {
          tabMode = 1;
          updateLayout(true);
        }
        Game.pointerPressed = false;
      }
    }
    // The hit box starts 4 pixels above the drawn button and is 24 pixels tall, against the
    // button's drawn height of 16.
    if(Game.pointerPressed && Game.wasClickedIn(buttonX, buttonY - Screen.overlayLayer.y - 4, 96, 24)) {
      Game.pointerPressed = false;
      confirmButton.activate();
    }
    if(itemCount > 0) {
      if(Game.wasClickedIn(contentX, contentY, BattleHud.contentWidth, BattleHud.contentHeight)) {
        if(tabMode == 0) {
          int rowY = contentY + 4 + rowHeight;
          // The first row sits below the header, so it starts at contentY + 4 + rowHeight. The
          // list offset is added so taps line up with the scrolled content.
          int idx = (Game.pointerY - rowY + Screen.overlayLayer.y) / rowHeight;
          // skip the header row between the two lists
          if(Quest.questRegistry.size() > 0 && Quest.completedQuests.size() > 0) {
            // With 2 active and 3 completed quests, row index 2 is the completed header and is
            // ignored, and index 3 becomes item 2, the first completed quest.
            if(idx == Quest.questRegistry.size()) {
              idx = -1;
            } else if(idx > Quest.questRegistry.size()) {
              idx--;
            }
          }
          // An index equal to `itemCount` selects the guide row. Tapping the row already selected
          // opens the quest, but only when no popup is shown.
          if(idx > -1 && idx <= itemCount) {
            if(idx == cursor) {
              if(BattleHud.popupWidth == 0 && cursor < itemCount) {
                detailsButton.activate();
              }
            } else {
              cursor = idx;
              cursor = ButtonBar.clamp(cursor, itemCount, false);
            }
            Game.pointerPressed = false;
          }
          refreshSelection();
        } else {
          int itemIdx;
          // Rows above the cursor are collapsed, so they map straight to an index. Below the
          // expanded quest, the rows past its last line are counted. For example, contentY 40,
          // cursor 1, rowHeight 20 and 3 lines at 14 give itemTop 106; a tap at scrolled y 150
          // moves the cursor by 2, to 3.
          if((itemIdx = (Game.pointerY - contentY - 4 + Screen.overlayLayer.y) / rowHeight) < cursor) {
            cursor = itemIdx;
          } else if(cursor < itemCount) {
            Quest quest = (Quest)Quest.pendingQuests.get(cursor);
            int itemTop;
            if((itemTop = contentY + 4 + cursor * rowHeight + quest.lines.length * Game.lineHeight) < Game.pointerY + Screen.overlayLayer.y) {
              cursor += (Game.pointerY + Screen.overlayLayer.y - itemTop) / rowHeight;
              cursor = ButtonBar.clamp(cursor, itemCount, false);
              Game.pointerPressed = false;
            }
          }
          refreshSelection();
        }
      }
      if(Game.pointerHeld) {
        if(scrollHeight > 0 &&
            Game.pointerX > contentX &&
            Game.pointerX < contentX + BattleHud.contentWidth &&
            Game.pointerY > contentY &&
            Game.pointerY < contentY + BattleHud.contentHeight) {
          // The first held frame records the start point; later frames move the scroll target by
          // the pointer's travel, clamped to 0 through `maxY`.
          if(!dragging) {
            dragging = true;
            dragStartScroll = Screen.overlayLayer.y;
            dragStartY = Game.pointerY;
          } else {
            Screen.overlayLayer.targetY = dragStartScroll + (Game.pointerY - dragStartY);
            if(Screen.overlayLayer.targetY > Screen.overlayLayer.maxY) Screen.overlayLayer.targetY = Screen.overlayLayer.maxY;
            if(Screen.overlayLayer.targetY < 0) Screen.overlayLayer.targetY = 0;
            Animator.frameDelay = 10;
          }
        }
      } else {
        // Releasing the pointer ends the drag, so the next press starts from the scroll offset at
        // that moment.
        dragging = false;
        dragStartScroll = 0;
      }
      // Buttons get hover updates only while the details panel is shown, matching when `render`
      // draws them.
      if(widgets != null && BattleHud.mode == 1 && caption != null) {
        for(int wIdx = 0; wIdx < widgets.size(); wIdx++) {
          Widget widget = (Widget)widgets.get(wIdx);
          widget.updateHover();
        }
      }
    }
    super.handleTouch();
  }
}
