/*
 * Loads a table of cells from a binary resource and tracks which cell is current and which of its
 * events is selected. Each cell is 13 ints: type, label, action slots, flag bits, neighbour links
 * and event count. Each cell also has a list of events, 8 ints each. `load` fills the static
 * tables once. `selectCell` moves to a cell, skipping cells that handlers veto, marks which events
 * are blocked, and snapshots the cell into `currentCellCopy` and `currentEvents`. `update` turns
 * held keys into moves or actions each tick, and `activate` routes action codes back into
 * `selectCell` or `runAction`. Up to three `Engine`s grant permissions and receive every
 * change, move, event and paint.
 */
package telvaro;

import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import unnamed.ResourceLoader;

public final class LevelManager implements CommandListener
{
   // <editor-fold defaultstate="collapsed" desc=" Private data ">
   private static int[] imageIds;
   /**
    * Object records, `EVT_NUM` ints each: two action codes at 0 and 1, the target they share at 2,
    * and an index into `imageIds` at 3.
    */
   private static int[] objectData;
   /**
    * Cell records, `CELL_SIZE` ints each. Slot 7 holds flag bits, slots 8 and 9 hold neighbour
    * cells or -1, slot 10 is the value handlers check in `isOptionEnabled`, and slots 11 and 12
    * both start as the event count.
    */
   private static int[] cellData;
   /**
    * Per cell, 8 ints per event. Slot 7 holds state bits written by `selectCell`: 1 means entry is
    * refused and 2 means exit is refused. These come from the labels in slots 5 and 6.
    */
   private static int[][] cellEvents;
   /**
    * The cell from which each cell was entered with `parent` set to true, or -1; action 5 returns
    * there.
    */
   private static int[] parentIndex;
   /**
    * The cell remembered by marked cells (flag 4) or inherited by unmarked neighbours, or -1; used
    * by `ACT_GOTO_LINK` and `resolveLabel`.
    */
   private static int[] linkedIndex;
   /**
    * The highlighted event of each cell, as an event number rather than an int offset.
    */
   private static int[] selectedIndex;
   /**
    * Stays -1 until the first `selectCell` call that succeeds; many methods index arrays with it
    * and need it set.
    */
   private static int currentCell = -1;
   /**
    * Fixed capacity of three; `addHandler` refuses more.
    */
   private static Engine[] handlers = new Engine[3];
   private static int handlerCount;
   private static int screenWidth;
   private static int screenHeight;
   /**
    * Cleared while the current cell carries flag 0x1000.
    */
   private static boolean actionEnabled = true;
   private static boolean loaded;
   private static int tickCount;
   /**
    * The last argument given to `moveSelection`. A value of 2 makes `selectCell` search neighbours
    * through slot 8 instead of slot 9.
    */
   private static int lastDirection;
   /**
    * Shared scratch array returned by `getCellData`; the next call overwrites it, so callers must
    * copy anything they keep.
    */
   private static int[] tempCell = new int[13];
   /**
    * Snapshot of the current cell, taken in `selectCell`. `paint`, `moveSelection` and `activate`
    * read from it.
    */
   private static int[] currentCellCopy = new int[13];
   private static int[] currentEvents;
   /**
    * Shared scratch array returned by `getObjectData`; it is overwritten on each call.
    */
   private static int[] tempObject = new int[5];
   private static final int EVT_TYPE = 0;
   private static final int EVT_IMAGE = 3;
   private static final int EVT_NUM = 5;
   /**
    * Any value other than `MODE_GAME` hides the soft-key images and stops the soft-key actions in
    * `update`.
    */
   private static int mode = 0;
   private static final int MODE_GAME = 0;
   // </editor-fold>
   private static final int CELL_EVENT_NUM = 11;   // index of event count
   private static final int CELL_WEST = 9;
   private static final int CELL_EAST = 8;
   private static final int ACT_ACTION1 = 5;
   private static final int ACT_ACTION2 = 6;
   private static final int EVT_FALSE = -1;
   private static final int CELL_SIZE = 13;
   private static final int EVT_LABEL = 1;
   private static final int ACT_GOTO_DEFAULT = 0;
   private static final int ACT_GOTO_CELL = 1;
   private static final int ACT_ACTIVATE_MESSAGE = 2;
   private static final int ACT_GOTO_LINK = 6;

   private LevelManager()
   {
   }

   public static final void load(String name)
   {
      // Only the first successful load fills the tables; later calls return at once.
      if (loaded)
         return;

      DataInputStream s = null;
      try
      {
         s = ResourceLoader.openStream(name);
         // On a version mismatch the tables stay unset and `loaded` stays false, so a later call
         // tries again.
         if (!s.readUTF().equals("0.1"))
         {
            s.close();
            return;
         }

         // Counts are read as unsigned shorts and values as signed shorts, so -1 can mark an empty
         // slot.
         imageIds = new int[s.readUnsignedShort()];
         for (int i = 0; i < imageIds.length; i++)
            for (int j = 0; j < 1; j++)
               imageIds[i + j] = s.readShort();

         objectData = new int[s.readUnsignedShort() * EVT_NUM];
         for (int i = 0; i < objectData.length / EVT_NUM; i++)
            for (int j = 0; j < EVT_NUM; j++)
               objectData[i * EVT_NUM + j] = s.readShort();
         // Each cell reads 11 shorts from the stream; the event count then fills both slot 11 and
         // slot 12. For example, 3 events give `cellEvents[i]` a length of 24.
         cellData = new int[s.readUnsignedShort() * CELL_SIZE];
         parentIndex = new int[cellData.length / CELL_SIZE];
         linkedIndex = new int[parentIndex.length];
         for (int i = 0; i < parentIndex.length; i++)
         {
            parentIndex[i] = -1;
            linkedIndex[i] = -1;
         }

         selectedIndex = new int[parentIndex.length];
         cellEvents = new int[parentIndex.length][];
         for (int i = 0; i < cellData.length / CELL_SIZE; i++)
         {
            for (int j = 0; j < CELL_SIZE - 2; j++)
               cellData[i * CELL_SIZE + j] = s.readShort();
            int count = s.readUnsignedShort();
            cellData[i * CELL_SIZE + CELL_EVENT_NUM] =
               cellData[i * CELL_SIZE + CELL_SIZE - 1] = count;
            cellEvents[i] = new int[count << 3];
            for (int j = 0; j < count; j++)
               for (int h = 0; h < 8; h++)
                  cellEvents[i][(j << 3) + h] = s.readShort();
         }

         s.close();
         // Any exception skips this line, so `loaded` stays false and the arrays may be only
         // partly built.
         loaded = true;
      }
      catch (Exception e)
      {
         // close the stream that a read error left open
         try
         {
            if (s != null)
               s.close();
         }
         catch (Exception e2)
         {
         }
      }
   }

   public static final void setScreenSize(int width, int height)
   {
      screenWidth = width;
      screenHeight = height;
   }

   public static final boolean addHandler(Engine handler)
   {
      // Returns false for null or once three handlers are registered.
      if (handler != null && handlerCount < 3)
      {
         handlers[handlerCount++] = handler;
         return true;
      }
      return false;
   }

   public static final void selectCell(int index, boolean parent)
   {
      // Indices outside the loaded table are ignored, and nothing changes.
      if (index < 0 || index >= parentIndex.length)
         return;
      if (currentCell != -1)
      {
         // Leaving a cell without flag 1 resets its selection to the first event.
         int flags = cellData[currentCell * CELL_SIZE + 7];
         if ((flags & 1) == 0)
            selectedIndex[currentCell] = 0;
         if (parent)
            parentIndex[index] = currentCell;
         // remember the current cell as link target of a marked cell
         if ((cellData[index * CELL_SIZE + 7] & 4) != 0
            && (linkedIndex[index] == -1 || linkedIndex[index] != linkedIndex[currentCell]))
            linkedIndex[index] = currentCell;
      }
      // find non-disabled cell
      boolean disabled =
         !allHandlersAllow(cellData[index * CELL_SIZE + 10], index);
      int newIndex = index;
      boolean backwards = lastDirection == 2;
      // While handlers veto a cell's slot-10 value, walk its neighbour chain (slot 8 after a move
      // in direction 2, otherwise slot 9). If the chain ends, the last vetoed cell's `ACT_ACTION1`
      // runs instead and `currentCell` stays put. Example: cell 4 is vetoed, its slot 9 is 6, 6 is
      // vetoed, and 6's slot 9 is -1, so `runAction(6, 5)` runs.
      while (disabled)
      {
         if ((index = cellData[index *
               CELL_SIZE + (backwards ? CELL_EAST : CELL_WEST)]) == -1)
         {
            runAction(newIndex, ACT_ACTION1);
            return;
         }
         disabled = !allHandlersAllow(cellData[index * CELL_SIZE + 10], index);
         newIndex = index;
      }
      int old = currentCell;
      // preprocess new cell
      if (index != -1)
      {
         int[] evt = null;
         // calculate states of cell events
         int[] data = getCellData(index);
         int count = cellData[index * CELL_SIZE + CELL_EVENT_NUM];
         evt = cellEvents[index];
         // a cell with flag 1 gets its remembered selection back if that event is still free
         int kept = selectedIndex[index];
         selectedIndex[index] = -1;
         for (int i = 0; i < count; i++)
         {
            int ei = i << 3;
            // enabling
            int lbl = evt[ei + 5];
            // A label of -1 never blocks. Entry labels are checked with the cell's parent, exit
            // labels without it. For example, if event 0 is blocked and events 1 and 2 are free,
            // the selection becomes 1.
            if (lbl != EVT_FALSE && !allHandlersCanEnter(lbl, index, parentIndex[index]))
               evt[ei + 7] |= 1;
            else
               evt[ei + 7] &= ~1;
            // disabling
            lbl = evt[ei + 6];
            if (lbl != EVT_FALSE && !allHandlersCanExit(lbl, index))
               evt[ei + 7] |= 2;
            else
               evt[ei + 7] &= ~2;
            // find first valid event
            if (selectedIndex[index] == -1 &&
               (evt[ei + 7] & 1) == 0 && (evt[ei + 7] & 2) == 0)
               selectedIndex[index] = i;
         }
         if ((data[7] & 1) != 0 && kept >= 0 && kept < count && (evt[(kept << 3) + 7] & 3) == 0)
            selectedIndex[index] = kept;
         // if no event is valid, select the first one
         if (selectedIndex[index] == -1)
            selectedIndex[index] = 0;
         // set selection state according to active control flag
         if ((data[7] & 0x1000) != 0)
            actionEnabled = false;
         else
            actionEnabled = true;
      }
      // notify listeners
      for (int j = 0; j < handlerCount; j++)
         handlers[j].enterMenu(old, index);
      // `currentCell` changes only after `enterMenu`, so a handler calling `getCurrentCell`
      // during the callback still sees the old cell.
      currentCell = index;
      // preprocess current cell
      if (currentCell != -1)
      {
         // Later writes to `cellData` for this cell are not seen here until the cell is selected
         // again; only `setCellEvents` updates the snapshot.
         System.arraycopy(cellData, currentCell * CELL_SIZE,
            currentCellCopy, 0, currentCellCopy.length);
         // copy the cell's events list
         currentEvents = new int[cellEvents[currentCell].length];
         System.arraycopy(cellEvents[currentCell], 0, currentEvents, 0, currentEvents.length);
      }
   }

   public static final void paint(Graphics g)
   {
      int flags = 0;
      // Handlers return bits that are ORed together; bit 8 from any handler stops the built-in
      // images being drawn.
      for (int i = 0; i < handlerCount; i++)
         flags |= handlers[i].drawMenu(g);
      // render images
      if ((flags & 8) != 0 || mode != MODE_GAME)
         return;
      g.setColor(0x00ffffff);
      // left image
      int imageIndex = currentCellCopy[ACT_ACTION1];
      if (imageIndex != -1)
      {
         int[] data = getObjectData(imageIndex);
         g.drawImage(ResourceLoader.getImage(imageIds[data[EVT_IMAGE]]), 2,
            screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
      }
      // right image
      imageIndex = currentCellCopy[ACT_ACTION2];
      if (imageIndex != -1)
      {
         int[] data = getObjectData(imageIndex);
         g.drawImage(ResourceLoader.getImage(imageIds[data[EVT_IMAGE]]),
            screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
      }
   }
   private static int disabledMask;
   private static int pendingCommand;

   public static final void update()
   {
      // A cell with flag 0x1000 takes no move or fire keys; its soft keys still work.
      if (actionEnabled)
      {
         int type = cellData[currentCell * CELL_SIZE];
         int cellFlags = cellData[currentCell * CELL_SIZE + 7];
         // Branches are tested in order, so at most one of the direction or fire keys acts per tick.
         if (isPressed(33024))
            moveSelection(1);
         else if (isPressed(16388))
            moveSelection(0);
         else if (isPressed(4112))
         {
            // Horizontal keys first run the cell's slot 3 or slot 4 action. `moveSelection` then
            // records direction 2 or 3 for `selectCell`.
            runAction(currentCell, 3);
            moveSelection(2);
         }
         else if (isPressed(8256))
         {
            runAction(currentCell, 4);
            moveSelection(3);
         }
         else if (isPressed(65568))
         {
            // cell flag 2 redirects fire to the first soft action
            if ((cellFlags & 2) != 0)
               runAction(currentCell, ACT_ACTION1);
            else
               if (type != 1)
                  activateCurrent();
         }
      }
      // The two soft keys are checked separately from the branches above, so they can act in the
      // same tick as a move.
      if (mode == MODE_GAME)
         if (isPressed(131072))
            runAction(currentCell, ACT_ACTION1);
         else if (isPressed(262144))
            runAction(currentCell, ACT_ACTION2);
      // notify handlers about earlier invoked event
      if (pendingCommand != 0)
         notifyHandlers(pendingCommand);
      // A pending command is delivered at most once, and is cleared whether or not it was set.
      pendingCommand = 0;
      for (int i = 0; i < handlerCount; i++)
         handlers[i].update();
      tickCount++;
   }

   /**
    * Reads the object number from the given slot of the cell, then activates both of that object's
    * action codes against the same target. Example: slot 5 holds 7, and `objectData[35..37]` is
    * {1, -1, 12}, so cell 12 is entered as a child and the -1 code is skipped.
    */
   private static final void runAction(int cell, int index)
   {
      // look up the object bound to the given slot of the cell
      if ((index = cellData[cell * CELL_SIZE + index]) != EVT_FALSE)
      {
         int t = objectData[index * EVT_NUM + 2];
         activate(objectData[index * EVT_NUM + EVT_TYPE], t);
         activate(objectData[index * EVT_NUM + 1], t);
      }
   }

   private static final void moveSelection(int direction)
   {
      // Flag 0x800 freezes the cell: no selection change and no `playCommandSound`.
      if ((currentCellCopy[7] & 0x800) != 0)
         return;
      lastDirection = direction;
      if (direction == 0 || direction == 1)
      {
         // cells of type 1 keep their selection
         if (currentCellCopy[0] != 1)
         {
            int count = cellData[currentCell * CELL_SIZE + CELL_EVENT_NUM];
            int s = selectedIndex[currentCell];
            // Steps cyclically past blocked events. Example: with a count of 3 and `s` at 2,
            // moving forwards wraps to 0, then keeps going if event 0 has bit 1 or bit 2 set.
            boolean forwards = direction == 1;
            // At most one full turn: with every event blocked, `s` ends where it started.
            int tries = count;
            do
            {
               s = forwards ? s + 1 : s - 1;
               if (s < 0)
                  s = count - 1;
               else if (s >= count)
                  s = 0;
            } while (--tries > 0 && ((cellEvents[currentCell][(s << 3) + 7] & 2) != 0 ||
               (cellEvents[currentCell][(s << 3) + 7] & 1) != 0));
            // a cell without events keeps its selection
            if (count > 0)
               selectedIndex[currentCell] = s;
         }
      }
      // notify listeners
      for (int i = 0; i < handlerCount; i++)
         handlers[i].playCommandSound(direction);
   }

   public static final void resetSelection()
   {
      selectedIndex[currentCell] = 0;
   }

   public static final void setSelectedIndex(int cell, int index)
   {
      selectedIndex[cell] = index;
   }

   private static final void activateCurrent()
   {
      // Flag 0x400 stops the selected event from firing.
      if ((currentCellCopy[7] & 0x400) != 0)
         return;
      // In the selected event, slots 1 and 2 are action codes and slot 3 is their shared target.
      int[] d = cellEvents[currentCell];
      int index = selectedIndex[currentCell] << 3;
      // exists and is enabled
      if (index + 8 <= d.length && (d[index + 7] & 1) == 0 &&
         // and not disabled
         (d[index + 7] & 2) == 0)
      {
         // activate
         int t = d[index + 3];
         activate(d[index + 1], t);
         activate(d[index + 2], t);
      }
   }

   private static final void activate(int code, int cell)
   {
      // Negative codes do nothing and produce no notification. Codes with no matching case still
      // reach the handlers.
      if (code < 0)
         return;
      int next;
      switch (code)
      {
         case ACT_GOTO_DEFAULT:
            selectCell(cell, false);
            break;
         case ACT_GOTO_CELL:
            selectCell(cell, true);
            break;
         case 3: // follow the neighbour in slot 8
            // Neighbours come from the snapshot, not from `cellData`.
            next = currentCellCopy[CELL_EAST];
            if (next != -1)
            {
               // unmarked cells inherit the link of the current cell
               if ((cellData[next * CELL_SIZE + 7] & 4) == 0)
                  linkedIndex[next] = linkedIndex[currentCell];
               selectCell(next, false);
            }
            break;
         case 4: // follow the neighbour in slot 9
            next = currentCellCopy[CELL_WEST];
            if (next != -1)
            {
               // unmarked cells inherit the link of the current cell
               if ((cellData[next * CELL_SIZE + 7] & 4) == 0)
                  linkedIndex[next] = linkedIndex[currentCell];
               selectCell(next, false);
            }
            break;
         case 5: // go back to the parent cell
            if (currentCell != -1 && parentIndex[currentCell] != -1)
               selectCell(parentIndex[currentCell], false);
            break;
         case ACT_GOTO_LINK:
            if (currentCell != -1 && linkedIndex[currentCell] != -1)
               selectCell(linkedIndex[currentCell], false);
            break;
         case ACT_ACTIVATE_MESSAGE:
            activateCurrent();
            break;
         case 7:
            runAction(currentCell, ACT_ACTION1);
            break;
         case 8:
            runAction(currentCell, ACT_ACTION2);
            break;
      }
      // notify listeners
      for (int i = 0; i < handlerCount; i++)
         handlers[i].handleAction(code, currentCell, cell);
   }
   // inspector

   public static final int getCurrentCell()
   {
      return currentCell;
   }

   public static final int getSelectedIndex()
   {
      if (selectedIndex == null || currentCell == -1)
         return -1;
      return selectedIndex[currentCell];
   }

   public static final int getParent(int index)
   {
      if (parentIndex != null)
         return parentIndex[index];
      return -1;
   }

   public static final int[] getCellData(int index)
   {
      // For the current cell this returns the live snapshot, so writes through it change what
      // `paint` and `activate` read.
      if (index == currentCell)
         return currentCellCopy;
      System.arraycopy(cellData, index * CELL_SIZE, tempCell, 0, tempCell.length);
      return tempCell;
   }

   public static final void setCellEvents(int cell, int[] data)
   {
      // The event count becomes `data.length / 8`. The current cell's snapshot is replaced by a
      // copy of `data`.
      cellEvents[cell] = new int[data.length];
      int count = data.length / 8;
      System.arraycopy(data, 0, cellEvents[cell], 0, data.length);
      cellData[cell * CELL_SIZE + CELL_EVENT_NUM] = count;
      if (cell == currentCell)
      {
         currentEvents = new int[data.length];
         System.arraycopy(data, 0, currentEvents, 0, data.length);
         currentCellCopy[CELL_EVENT_NUM] = count;
      }
   }

   public static final int[] getCellEvents(int index)
   {
      // The current cell returns its live snapshot array; any other cell returns a fresh copy.
      if (index == currentCell)
         return currentEvents;
      int[] r = new int[cellEvents[index].length];
      System.arraycopy(cellEvents[index], 0, r, 0, cellEvents[index].length);
      return r;
   }

   public static final int[] getObjectData(int index)
   {
      System.arraycopy(objectData, index * EVT_NUM, tempObject, 0, tempObject.length);
      return tempObject;
   }

   public static final int resolveLabel(int index)
   {
      // Takes the cell's own label, then the first label that is not -1 up the parent chain, then
      // the label of the original cell's link. Example: cell 5 and its parent 2 both have a label
      // of -1, 2 has no parent, and 5 links to 9 with label 40, so the result is 40.
      int r = cellData[index * CELL_SIZE + EVT_LABEL];
      int copy = index;
      // a walk longer than the table has gone round a cycle of parents
      int steps = parentIndex.length;
      while (r == EVT_FALSE && steps-- > 0 && (index = parentIndex[index]) != -1)
         r = cellData[index * CELL_SIZE + EVT_LABEL];
      if (r == EVT_FALSE && linkedIndex[copy] != -1)
         r = cellData[linkedIndex[copy] * CELL_SIZE + EVT_LABEL];
      return r;
   }

   private static final boolean allHandlersAllow(int value, int cell)
   {
      // With no handlers registered, every check passes.
      for (int i = 0; i < handlerCount; i++)
         if (!handlers[i].isOptionEnabled(value))
            return false;
      return true;
   }

   private static final boolean allHandlersCanEnter(int label, int cell, int parent)
   {
      // Only the label and the parent reach the handlers; `cell` is not forwarded.
      for (int i = 0; i < handlerCount; i++)
         if (!handlers[i].isCommandEnabled(label, parent))
            return false;
      return true;
   }

   private static final boolean allHandlersCanExit(int label, int cell)
   {
      for (int i = 0; i < handlerCount; i++)
         if (!handlers[i].isSoftKeyEnabled(label))
            return false;
      return true;
   }

   public static final int getMode()
   {
      return mode;
   }

   public static final void setMode(int m)
   {
      if (mode != m)
         mode = m;
   }

   public final void commandAction(Command command, Displayable displayable)
   {
   }
   // controls

   public static final void setFlag(int flag, boolean value)
   {
      // Bits set here are removed from every key mask in `isPressed`, so those keys read as not
      // pressed.
      if (value)
         disabledMask |= flag;
      else
         disabledMask &= ~flag;
   }

   private static final boolean isPressed(int keys)
   {
      return Engine.isHeld(keys & ~disabledMask);
   }

   public static final void flush(int flags, boolean fromKeyEvent)
   {
      // Delivers the flags to the handlers at once instead of through `pendingCommand` on the next
      // `update`.
      notifyHandlers(flags);
   }

   private static final void notifyHandlers(int flags)
   {
      // All handlers get `checkNavigation` before any gets `resetTimer`.
      if ((flags & 1) != 0)
         for (int i = 0; i < handlerCount; i++)
            handlers[i].checkNavigation();
      if ((flags & (1 << 2)) != 0)
         for (int i = 0; i < handlerCount; i++)
            handlers[i].resetTimer();
   }
}
