/*
 * Lets the player pick items from a grid of columns × 2 cells and lay them into a row of slotCount
 * slots. The slots start from the model's skillIds. A type-1 item fills one slot. A type-2 item
 * fills two, with a type-0 placeholder Skill in the second. focusMode selects whether keys act on
 * the grid (0) or on the slot row (1). process turns the action array into cursor moves,
 * placement, removal, confirm or cancel. The pointer handlers map taps onto the same cursors and,
 * on release, set canvas.keys flags in place of acting directly. Confirm and cancel both send an
 * event to the listener and remove this screen; cancel first rebuilds slots from skillIds.
 */
package game.program.screen.dialog;

import game.engine.ImageCache;
import game.engine.common.Rect;
import game.engine.event.Event;
import game.program.GameConfig;
import game.program.GraphicsUtil;
import game.program.model.Skill;
import game.program.screen.ControlScreen;
import game.program.screen.ProgramScreen;
import game.program.sprite.MarkerSprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemSelectDialog extends ControlScreen {
  private Rect frameArea = null;
  private Rect itemArea = null;
  private Rect slotArea = null;
  /**
   * Pointer hit box for the grid, built in init so that dividing the offset by the cell step
   * yields a grid index.
   */
  private Rect gridArea = null;
  private Rect confirmButton = null;
  private Rect cancelButton = null;

  private Image titleImage = null;
  private Image itemIcon = null;
  private Image handleImage = null;

  /**
   * Drawn only while focusMode is 0; moveCursorTo places it on the selected grid cell.
   */
  private MarkerSprite cursor = null;

  /**
   * Index 0 and 1 give the grid offset inside itemArea; index 2 and 3 give the horizontal and
   * vertical step between cells.
   */
  private int[] gridSpec = null;
  private int[] titlePos = null;
  private int scrollY = 0;
  /**
   * Grid cursor, kept in 0..columns*2-1 by process; with columns 3 that is 0..5.
   */
  private int selectedIndex = 0;
  /**
   * Slot cursor, kept in 0..slots.length-1 and moved off placeholders where process and the
   * pointer handlers check for them.
   */
  private int slotIndex = 0;
  private int columns = 3;
  private int cellWidth = 24;
  private int buttonSize = 22;
  private int padding = 5;
  private int focusMode = 0;

  private final int firstIndex = 0;
  private final int lastIndex = 1;

  private int slotCount = 6;
  /**
   * Slot width at index 0 and slot height at index 1.
   */
  private int[] slotSpec = null;
  // A two-cell item fills its slot and the next one, which holds a placeholder of type 0.
  private Skill[] slots = new Skill[slotCount];
  /**
   * Grid contents: one Skill per cell, built from ids 1 to slotCount.
   */
  private Skill[] listItems;

  private ProgramScreen listener = null;

  public ItemSelectDialog(ProgramScreen listener) {
    super(110);
    this.listener = listener;
  }

  public void init() {
    this.frameArea = rectFromArray(loadIntArray(0));

    int[] cursorSpec = loadIntArray(1);
    // Only the four values of cursorSpec are used as the marker's rectangle; its position is set
    // later by moveCursorTo.
    cursor = new MarkerSprite(new Rect(cursorSpec[0], cursorSpec[1], cursorSpec[2], cursorSpec[3]));

    this.gridSpec = loadIntArray(2);
    this.titlePos = loadIntArray(3);
    this.scrollY = lookupValue(4);
    this.cellWidth = lookupValue(5);
    this.buttonSize = lookupValue(6);
    this.padding = lookupValue(7);
    this.slotSpec = loadIntArray(8);

    this.titleImage = GraphicsUtil.createTextImage("选择道具", titlePos);
    this.itemIcon = ImageCache.getImage("/ui/item.png");
    this.handleImage = ImageCache.getImage("/ui/handle.png");

    // The item panel is the frame minus the title image's height at the top.
    this.itemArea = new Rect(frameArea.x, frameArea.y + titleImage.getHeight(), frameArea.width,
        frameArea.height - titleImage.getHeight());

    this.focusMode = 0;
    this.selectedIndex = 0;
    moveCursorTo(selectedIndex);

    this.slotArea = horizontalRect(itemArea.y + itemArea.height - slotSpec[1] * 2, slotSpec[0]
        * slotCount, slotSpec[1]);

    // Shifted by half a cell width minus half a step, so each pointer hit box is centred on its
    // icon. Its height of (columns - 1) steps gives two rows when columns is 3.
    this.gridArea = new Rect(itemArea.x + gridSpec[0] + cellWidth / 2 - gridSpec[2] / 2, itemArea.y
        + gridSpec[1] + itemIcon.getHeight() / 2 - gridSpec[3] / 2, columns * gridSpec[2],
        (columns - 1) * gridSpec[3]);

    this.slots = new Skill[this.slotCount];
    // Fills slots from the model. A type-2 skill also writes a placeholder into the next slot and
    // skips that id, so both cells count as one item.
    for (int i = 0; i < getModel().skillIds.length; i++) {
      if (getModel().skillIds[i] != 0) {
        slots[i] = new Skill(getModel().skillIds[i]);
        if (slots[i].type == 2) {
          slots[i + 1] = new Skill();
          i++;
        }
      } else {
        slots[i] = null;
      }
    }

    listItems = new Skill[this.slotCount];
    for (int i = 0; i < this.listItems.length; i++) {
      this.listItems[i] = new Skill(i + 1);
    }

    int startX = frameArea.x + padding;
    int startY = frameArea.y + frameArea.height - handleImage.getHeight() - padding;
    // Button positions are mirrored by softKeySwap: 1 puts confirmButton on the left and 0 swaps them;
    // other values create neither button.
    if (GameConfig.softKeySwap == 1) {
      confirmButton = new Rect(startX, startY, buttonSize, handleImage.getHeight());
    } else if (GameConfig.softKeySwap == 0) {
      cancelButton = new Rect(startX, startY, buttonSize, handleImage.getHeight());
    }
    startX = frameArea.x + frameArea.width - buttonSize - padding;
    if (GameConfig.softKeySwap == 1) {
      cancelButton = new Rect(startX, startY, buttonSize, handleImage.getHeight());
    } else if (GameConfig.softKeySwap == 0) {
      confirmButton = new Rect(startX, startY, buttonSize, handleImage.getHeight());
    }
  }

  public void postRender(Graphics graphics) {
    GraphicsUtil.drawPanel(graphics, itemArea);

    graphics.setColor(255, 255, 255);
    graphics.setClip(frameArea.x, frameArea.y, frameArea.width, frameArea.height);
    graphics.drawImage(titleImage, frameArea.x, frameArea.y + scrollY, Graphics.TOP | Graphics.LEFT);
    graphics.drawString("选择道具", frameArea.x + titlePos[0], frameArea.y + titlePos[1] + scrollY,
            Graphics.TOP | Graphics.LEFT);

    int gridOffsetX = gridSpec[0];
    int gridOffsetY = gridSpec[1];
    int gridStartX = itemArea.x + gridOffsetX;
    int gridStartY = itemArea.y + gridOffsetY;
    int cellW = cellWidth;
    int iconHeight = itemIcon.getHeight();
    int cellStepX = gridSpec[2];
    int cellStepY = gridSpec[3];

    // itemIcon is a strip of icons cellWidth apart. Each cell is clipped to one icon and the strip
    // is shifted left by cell × cellWidth, so cell n shows the nth icon. Example with columns 3:
    // cell 4 sits at column 1, row 1, and its strip starts at gridStartX - 4 × cellWidth +
    // cellStepX.
    for (int cell = 0; cell < slotCount; cell++) {
      graphics.setClip(gridStartX + (cell % columns) * cellStepX,
                       gridStartY + (cell / columns) * cellStepY, cellW, iconHeight);
      graphics.drawImage(itemIcon,
              gridStartX - cell * cellWidth + (cell % columns) * cellStepX,
              gridStartY + (cell / columns) * cellStepY, Graphics.TOP | Graphics.LEFT);
    }

    int textX = itemArea.x + gridOffsetX;
    // The name line sits two vertical steps below the grid's top, under both rows of icons.
    int textY = itemArea.y + gridOffsetY + cellStepY * 2;
    graphics.setColor(255, 255, 255);
    graphics.setClip(textX, textY, itemArea.width, itemArea.height);

    // Shows the name of the grid item under the cursor, or of the focused slot's item when that
    // slot is filled.
    if (focusMode == 0) {
      graphics.drawString(listItems[selectedIndex].name, textX, textY, Graphics.TOP | Graphics.LEFT);
    } else if (focusMode == 1 && slots[slotIndex] != null) {
      graphics.drawString(slots[slotIndex].name, textX, textY, Graphics.TOP | Graphics.LEFT);
    }
    // Each handle is clipped to buttonSize. Drawing the image buttonSize * 2 further left exposes
    // a later part of it, and the side that gets this shift depends on softKeySwap.
    if (GameConfig.softKeySwap == 1) {
      int leftX = itemArea.x + padding;
      int arrowY = itemArea.y + itemArea.height - handleImage.getHeight() - padding;
      graphics.setClip(leftX, arrowY, buttonSize, handleImage.getHeight());
      graphics.drawImage(handleImage, leftX, arrowY, Graphics.TOP | Graphics.LEFT);
      int rightX = itemArea.x + itemArea.width - buttonSize - padding;
      graphics.setClip(rightX, arrowY, buttonSize, handleImage.getHeight());
      graphics.drawImage(handleImage, rightX - buttonSize * 2, arrowY, Graphics.TOP | Graphics.LEFT);
    } else {
      int leftX = itemArea.x + padding;
      int arrowY = itemArea.y + itemArea.height - handleImage.getHeight() - padding;
      graphics.setClip(leftX, arrowY, buttonSize, handleImage.getHeight());
      graphics.drawImage(handleImage, leftX - buttonSize * 2, arrowY, Graphics.TOP | Graphics.LEFT);
      int rightX = itemArea.x + itemArea.width - buttonSize - padding;
      graphics.setClip(rightX, arrowY, buttonSize, handleImage.getHeight());
      graphics.drawImage(handleImage, rightX, arrowY, Graphics.TOP | Graphics.LEFT);
    }
    graphics.setColor(0x9a95eb);

    int slotY = itemArea.y + itemArea.height - slotSpec[1] * 2;
    graphics.setClip(slotArea.x - 5, slotArea.y - 5, slotArea.width + 12, slotArea.height + 10);
    graphics.drawRect(slotArea.x - 3, slotArea.y - 1, slotArea.width + 6, slotArea.height + 1);
    // Dividers fall every slotSpec[0] + 1 pixels, one pixel wider than a slot so each slot gets
    // its own border line.
    for (int i = 1; i < slotCount; i++) {
      graphics.drawLine(slotArea.x - 3 + (slotSpec[0] + 1) * i, slotArea.y - 1, slotArea.x - 3
          + (slotSpec[0] + 1) * i, slotArea.y - 1 + slotSpec[1]);
    }
    // A type-1 item's icon is picked from the strip by level - 1. A type-2 item gets a filled
    // background two slots wide, and i is bumped to skip its placeholder; a placeholder is never
    // drawn alone.
    for (int i = 0; i < slots.length; i++) {
      if (slots[i] != null) {
        if (slots[i].type == 1) {
          graphics.setClip(slotArea.x - 2 + (slotSpec[0] + 1) * i, slotArea.y, slotSpec[0], slotSpec[1]);
          graphics.drawImage(itemIcon, (slotArea.x - 3 + (slotSpec[0] + 1) * i)
              - (slots[i].level - 1) * cellWidth - 5, slotArea.y - 1 - 3, Graphics.TOP | Graphics.LEFT);
        } else if (slots[i].type == 2) {
          graphics.setClip(slotArea.x - 2 + (slotSpec[0] + 1) * i, slotArea.y, slotSpec[0] * 2 + 1,
              slotSpec[1]);
          
          graphics.setColor(0x605ca8);
          graphics.fillRect(slotArea.x - 2 + (slotSpec[0] + 1) * i, slotArea.y, slotSpec[0] * 2 + 1,
              slotSpec[1]);
          graphics.drawImage(itemIcon, (slotArea.x - 3 + (slotSpec[0] + 1) * i)
              - (slots[i].level - 1) * cellWidth + 3, slotArea.y - 1 - 3, Graphics.TOP
              | Graphics.LEFT);
          i++;
        }
      }
    }
    // Focus on the slot row draws two nested rectangles around the focused slot, twice as wide for
    // a type-2 item; empty slots get the single-width frame.
    if (focusMode == 1) {
      graphics.setClip(slotArea.x - 6, slotArea.y - 6, slotArea.width + 14, slotArea.height + 12);
      if (slots[slotIndex] != null) {
        if (slots[slotIndex].type == 2) {
          graphics.setColor(0xfccc48);
          graphics.drawRect(slotArea.x - 3 + slotIndex * (slotSpec[0] + 1), slotArea.y - 1,
              (slotSpec[0] + 1) * 2, slotArea.height + 1);
          graphics.setColor(0x6b5005);
          graphics.drawRect(slotArea.x - 4 + slotIndex * (slotSpec[0] + 1), slotArea.y - 2,
              (slotSpec[0] + 1) * 2 + 2, slotArea.height + 3);
        } else {
          graphics.setColor(0xfccc48);
          graphics.drawRect(slotArea.x - 3 + slotIndex * (slotSpec[0] + 1), slotArea.y - 1,
              slotSpec[0] + 1, slotSpec[1] + 1);
          graphics.setColor(0x6b5005);
          graphics.drawRect(slotArea.x - 4 + slotIndex * (slotSpec[0] + 1), slotArea.y - 2,
              slotSpec[0] + 3, slotSpec[1] + 3);
        }
      } else {
        graphics.setColor(0xfccc48);
        graphics.drawRect(slotArea.x - 3 + slotIndex * (slotSpec[0] + 1), slotArea.y - 1,
            slotSpec[0] + 1, slotSpec[1] + 1);
        graphics.setColor(0x6b5005);
        graphics.drawRect(slotArea.x - 4 + slotIndex * (slotSpec[0] + 1), slotArea.y - 2,
            slotSpec[0] + 3, slotSpec[1] + 3);
      }
    } else if (focusMode == 0) {
      cursor.paint(graphics);
    }
  }

  /**
   * The +15 and +9 are fixed offsets from the cell's top-left corner in itemArea.
   */
  private void moveCursorTo(int index) {
    this.cursor.x = itemArea.x + (index % columns) * gridSpec[2] + 15;
    this.cursor.y = itemArea.y + (index / columns) * gridSpec[3] + 9;
  }

  /**
   * Returns one level per slot; empty slots and placeholders both give 0, so a type-2 item's level
   * appears only at its first index.
   */
  public int[] getSlotLevels() {
    int[] slotLevels = new int[slotCount];
    for (int i = 0; i < slots.length; i++) {
      if (slots[i] != null) {
        if (slots[i].type != 0) {
          slotLevels[i] = slots[i].level;
        } else {
          slotLevels[i] = 0;
        }
      }
    }
    return slotLevels;
  }

  // Returns the first index where slotSize consecutive slots are empty, or -1.
  private int findFreeSlot(int slotSize) {
    for (int i = 0; i < slots.length - slotSize + 1; i++) {
      switch (slotSize) {
        case 1:
          if (slots[i] == null) {
            return i;
          }
          break;
        case 2:
          if (slots[i] == null && slots[i + 1] == null) {
            return i;
          }
          break;
      }
    }
    return -1;
  }

  public void process(boolean[] action, Graphics graphics) {
    // action[3] steps forward and action[2] back, wrapping at both ends. In the slot row, a step
    // that lands on a placeholder takes one more step in the same direction. Example: a type-2
    // item in slots 1 and 2 makes a forward step from 1 go to 3.
    if (action[2] || action[3]) {
      if (focusMode == 0) {
        selectedIndex += action[3] ? 1 : -1;
        selectedIndex = selectedIndex > columns * 2 - 1 ? 0 : selectedIndex;
        selectedIndex = selectedIndex < 0 ? columns * 2 - 1 : selectedIndex;
        moveCursorTo(selectedIndex);
      } else if (focusMode == 1) {
        slotIndex += action[3] ? 1 : -1;
        slotIndex = slotIndex > slots.length - 1 ? 0 : slotIndex;
        slotIndex = slotIndex < 0 ? slots.length - 1 : slotIndex;
        if (slots[slotIndex] != null && slots[slotIndex].type == 0) {
          slotIndex += action[3] ? 1 : -1;
        }
        slotIndex = slotIndex > slots.length - 1 ? 0 : slotIndex;
        slotIndex = slotIndex < 0 ? slots.length - 1 : slotIndex;
      }
      canvas.beginFrame();
    } else if (action[1] || action[0]) {
      if (focusMode == 0) {
        selectedIndex += action[1] ? columns : -columns;
        selectedIndex = selectedIndex < 0 ? selectedIndex + columns * 2 : selectedIndex;
        if (selectedIndex > columns * 2 - 1) {
          focusMode = 1;
          selectedIndex -= columns;
        }
        moveCursorTo(selectedIndex);
      } else if (focusMode == 1) {
        focusMode = 0;
      }
      canvas.beginFrame();
    } else if (action[4]) {
      if (focusMode == 0) {
        // The grid item's type doubles as the number of slots it needs.
        int freeSlot = findFreeSlot(listItems[selectedIndex].type);
        if (freeSlot != -1) {
          switch (listItems[selectedIndex].type) {
            case 1:
              slots[freeSlot] = listItems[selectedIndex];
              break;
            case 2:
              slots[freeSlot] = listItems[selectedIndex];
              slots[freeSlot + 1] = new Skill();
              // If the slot cursor was on the cell that just became a placeholder, it moves back
              // onto the item's first cell.
              if (slotIndex == freeSlot + 1) {
                slotIndex--;
              }
              break;
          }
        }
      } else if (focusMode == 1) {
        if (slots[slotIndex] != null) {
          if (slots[slotIndex].type == 1) {
            slots[slotIndex] = null;
          } else if (slots[slotIndex].type == 2) {
            slots[slotIndex] = null;
            slots[slotIndex + 1] = null;
          } else if (slots[slotIndex].type == 0) {
            slots[slotIndex] = null;
            slots[slotIndex - 1] = null;
          }
        }
      }
      canvas.beginFrame();
    } else if (action[5]) {
      if (listener != null) {
        listener.handleEvent(new Event(130, 110, this));
        canvas.removeScene(this, true);
      }
      canvas.beginFrame();
    } else if (action[6] && listener != null) {
      // Cancel: slots are rebuilt from the model's skillIds before the listener is told, with an
      // empty Skill for each zero id.
      slots = new Skill[slotCount];
      for (int j = 0; j < getModel().skillIds.length; j++) {
        if (getModel().skillIds[j] != 0) {
          slots[j] = new Skill(getModel().skillIds[j]);
        } else {
          slots[j] = new Skill();
        }
      }
      listener.handleEvent(new Event(130, 110, this));
      canvas.removeScene(this, true);
      canvas.beginFrame();
    }
  }

  /**
   * Drops the images and both item arrays; process, the pointer handlers and postRender all read
   * slots.
   */
  public void reset() {
    titleImage = null;
    itemIcon = null;
    handleImage = null;
    slots = null;
    listItems = null;
  }

  public void onPointerPress(int x, int y) {
    if (gridArea.contains(x, y)) {
      focusMode = 0;
      // The grid index is the column from the x offset plus the row from the y offset times
      // columns; gridArea's size limits the result to two rows.
      selectedIndex = (x - gridArea.x) / gridSpec[2] + ((y - gridArea.y) / gridSpec[3]) * columns;
      moveCursorTo(selectedIndex);
    } else if (slotArea.contains(x, y)) {
      focusMode = 1;
      // A hit on a placeholder moves back to the two-slot item that owns it.
      slotIndex = (x - slotArea.x) / slotSpec[0];
      if (slots[slotIndex] != null && slots[slotIndex].type == 0) {
        slotIndex--;
      }
    }
  }

  /**
   * Sets canvas.keys flags in place of acting directly. 6 is set for a release outside the frame
   * or on cancelButton, and 5 on confirmButton. 4 is set after picking a grid cell or slot. The
   * grid and slot areas are tested before the buttons.
   */
  public void onPointerRelease(int x, int y) {
    if (!frameArea.contains(x, y)) {
      canvas.keys[6] = true;
    } else if (gridArea.contains(x, y)) {
      focusMode = 0;
      selectedIndex = (x - gridArea.x) / gridSpec[2] + ((y - gridArea.y) / gridSpec[3]) * columns;
      moveCursorTo(selectedIndex);
      canvas.keys[4] = true;
    } else if (slotArea.contains(x, y)) {
      focusMode = 1;
      slotIndex = (x - slotArea.x) / slotSpec[0];
      if (slots[slotIndex] != null && slots[slotIndex].type == 0) {
        slotIndex--;
      }
      canvas.keys[4] = true;
    } else if (confirmButton.contains(x, y)) {
      canvas.keys[5] = true;
    } else if (cancelButton.contains(x, y)) {
      canvas.keys[6] = true;
    }
  }

  /**
   * Drags move the grid or slot cursor the same way a press does, but set no key flags.
   */
  public void onPointerDrag(int x, int y) {
    if (gridArea.contains(x, y)) {
      focusMode = 0;
      selectedIndex = (x - gridArea.x) / gridSpec[2] + ((y - gridArea.y) / gridSpec[3]) * columns;
      moveCursorTo(selectedIndex);
    } else if (slotArea.contains(x, y)) {
      focusMode = 1;
      slotIndex = (x - slotArea.x) / slotSpec[0];
      if (slots[slotIndex] != null && slots[slotIndex].type == 0) {
        slotIndex--;
      }
    }
  }
}
