/*
 * Lets the user rebind which physical keys trigger a fixed list of logical keys, and answers
 * binding lookups for the rest of the application. A shared static table holds one row per logical
 * key with its current bound code, and a second static table maps logical keys to action ids.
 * findEntryCode, commandFor and shortcutKeys chain through the two tables, either from a key press
 * to an action or from an action back to its printable keys. The canvas lists the rows, moves the
 * selection with game keys, taps or drags, and swaps bindings when a key is pressed. OK saves and
 * reloads the map, the HELP-type command resets to defaults and saves, and Cancel rebuilds the
 * defaults, calls Config.load and returns to the parent.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import javay.microedition.lcdui.Canvas;

import multime.FakeDisplay;
import multime.MultiME;

public final class KeyMapCanvas extends Canvas implements CommandListener {
   private FakeDisplay display;
   private AppContext parent;
   /**
    * Index into entries of the highlighted row; a single-step move wraps at both ends.
    */
   private int selectedIndex = 0;
   /**
    * Vertical scroll in pixels. It is subtracted from row tops when drawing and added to the touch
    * y when hit-testing taps.
    */
   private int scrollY = 0;
   private int fontId = 0;
   private int lineHeight = 0;
   /**
    * Text line count per row, first estimated by measureRows and corrected by paint; a row's
    * height is this count times lineHeight.
    */
   private byte[] rowLines;
   /**
    * Set by a lone '#' so that the next key is read as a '#' combination; ignored once
    * hashPressedTime is more than 50000 ms old.
    */
   private boolean hashPressed = false;
   private long hashPressedTime;
   // Each entry is {label, short[]{key, code}}; codes below zero stand for '#' followed by a key.
   public static Object[] entries;
   /**
    * Set by any drag and cleared on release; together with pressY it tells a tap from a paging
    * swipe.
    */
   private boolean dragged = false;
   private int pressY = 0;
   /**
    * Created from the first Graphics passed to paint and reused on later paints.
    */
   private Painter painter;
   // Pairs of {key, action id}.
   private static short[][] keyActions;

   static {
      MultiME.classLoaded("m");
      StringTable.get(54);
      entries = null;
      // Logical keys here use the same ids as the entries table: char codes 48, 49, 51, 55, 57 and
      // 42 for '0', '1', '3', '7', '9' and '*', and -1001 onward for the extra rows. Key -1014 has
      // no pair, so commandFor returns -8888 for it.
      keyActions = new short[][]{{48, 1}, {49, 102}, {51, 21}, {55, 12}, {57, 11}, {42, 14}, {-1001, 2}, {-1002, 28}, {-1003, 4}, {-1004, 22}, {-1005, 13}, {-1006, 5}, {-1007, 24}, {-1008, 44}, {-1009, 89}, {-1010, 122}, {-1011, 123}, {-1012, 124}, {-1013, -100}, {-1015, 33}, {-1016, 34}, {-1017, 45}, {-1018, 53}, {-1019, 37}, {-1020, 61}, {-1021, 62}, {-1022, 31}};
   }

   /**
    * Only when no table exists yet are the defaults built and then Config.load called, so later
    * canvases reuse the shared table as it stands. measureRows must run last because it needs
    * fontId and the table.
    */
   public KeyMapCanvas(FakeDisplay display, AppContext parent) {
      this.display = display;
      this.parent = parent;
      if(entries == null) {
         loadDefaults();
         Config.load();
      }

      this.fontId = AppContext.font;
      // One pixel of spacing is added to the font's line height; the key boxes drawn in paint are
      // up to lineHeight - 2 tall inside it.
      this.lineHeight = Util.lineHeight(this.fontId) + 1;
      this.setFullScreenMode(false);
      // In MIDP, command types 4, 5 and 3 are OK, HELP and CANCEL, and commandAction dispatches on
      // exactly these types.
      this.addCommand(new Command(StringTable.get(26), 4, 1));
      this.addCommand(new Command(StringTable.get(359), 5, 1));
      this.addCommand(new Command(StringTable.get(8), 3, 2));
      this.setCommandListener(this);
      this.measureRows();
   }

   /**
    * Replaces entries with a fresh table. '0' to '9' and '*' are bound to themselves, rows -1001
    * to -1012 are bound to '#' combinations, and the rest are unbound (-1111). A '#' combination
    * is stored as -(char + 1000), so -1048 is '#0' and -1035 is '##'. The table has 32 rows, or 33
    * when the platform supports the optional key row.
    */
   public static void loadDefaults() {
      Vector list;
      (list = new Vector()).addElement(new Object[]{StringTable.get(421), new short[]{'0', '0'}});
      list.addElement(new Object[]{StringTable.get(395), new short[]{'1', '1'}});
      list.addElement(new Object[]{StringTable.get(422), new short[]{'2', '2'}});
      list.addElement(new Object[]{StringTable.get(423), new short[]{'3', '3'}});
      list.addElement(new Object[]{StringTable.get(424), new short[]{'4', '4'}});
      list.addElement(new Object[]{StringTable.get(425), new short[]{'5', '5'}});
      list.addElement(new Object[]{StringTable.get(426), new short[]{'6', '6'}});
      list.addElement(new Object[]{StringTable.get(356), new short[]{'7', '7'}});
      list.addElement(new Object[]{StringTable.get(427), new short[]{'8', '8'}});
      list.addElement(new Object[]{StringTable.get(355), new short[]{'9', '9'}});
      list.addElement(new Object[]{StringTable.get(180), new short[]{'*', '*'}});
      list.addElement(new Object[]{StringTable.get(1), new short[]{-1001, -1048}});
      list.addElement(new Object[]{StringTable.get(35), new short[]{-1002, -1049}});
      list.addElement(new Object[]{StringTable.get(6), new short[]{-1003, -1050}});
      list.addElement(new Object[]{StringTable.get(366), new short[]{-1004, -1051}});
      list.addElement(new Object[]{StringTable.get(371), new short[]{-1005, -1052}});
      list.addElement(new Object[]{StringTable.get(351), new short[]{-1006, -1053}});
      list.addElement(new Object[]{StringTable.get(368), new short[]{-1007, -1054}});
      list.addElement(new Object[]{StringTable.get(377), new short[]{-1008, -1055}});
      list.addElement(new Object[]{StringTable.get(411), new short[]{-1009, -1056}});
      list.addElement(new Object[]{StringTable.get(428), new short[]{-1010, -1057}});
      list.addElement(new Object[]{StringTable.get(429), new short[]{-1011, -1042}});
      list.addElement(new Object[]{StringTable.get(430), new short[]{-1012, -1035}});
      list.addElement(new Object[]{StringTable.get(276), new short[]{-1013, -1111}});
      list.addElement(new Object[]{StringTable.get(486), new short[]{-1014, -1111}});
      list.addElement(new Object[]{StringTable.get(0), new short[]{-1015, -1111}});
      list.addElement(new Object[]{StringTable.get(381), new short[]{-1016, -1111}});
      list.addElement(new Object[]{StringTable.get(379), new short[]{-1017, -1111}});
      list.addElement(new Object[]{StringTable.get(431), new short[]{-1018, -1111}});
      if(Platform.supportsOptionalKey()) {
         list.addElement(new Object[]{StringTable.get(432), new short[]{-1019, -1111}});
      }

      list.addElement(new Object[]{StringTable.get(393), new short[]{-1020, -1111}});
      list.addElement(new Object[]{StringTable.get(433), new short[]{-1021, -1111}});
      list.addElement(new Object[]{StringTable.get(405), new short[]{-1022, -1111}});
      // The Vector is copied into a plain array because the rest of the class indexes entries
      // directly.
      entries = new Object[list.size()];
      list.copyInto(entries);
      list.removeAllElements();
   }

   /**
    * Saves through Config and then has the controller reload its key map; nothing happens when the
    * table is missing or empty.
    */
   private static void flushEntries() {
      if(entries != null && entries.length > 0) {
         Config.save();
         WebClient.controller.reloadKeyMap();
      }
   }

   /**
    * Resets every binding to the defaults and persists the result.
    */
   public static void reload() {
      loadDefaults();
      flushEntries();
   }

   /**
    * Returns a row's bound code, or -1111 when the index is out of range or no table exists. That
    * is the same value an unbound row holds.
    */
   private static short getEntryCode(int index) {
      if(entries != null && entries.length > 0) {
         return index >= 0 && index <= entries.length - 1?((short[])((Object[])entries[index])[1])[1]:-1111;
      } else {
         return -1111;
      }
   }

   private static void setEntryCode(short code, int index) {
      if(entries != null && entries.length > 0) {
         if(index >= 0 && index <= entries.length - 1) {
            ((short[])((Object[])entries[index])[1])[1] = code;
         }

      }
   }

   /**
    * Turns a bound code into the characters shown in the key box: null when unbound, one char for
    * a positive code, else '#' plus the char -(code + 1000). For -1053 that gives '#' and
    * (char)53, which is '5'.
    */
   private static char[] toKeyChars(short code) {
      return code == -1111?null:(code > 0?new char[]{(char)code}:new char[]{'#', (char)(-(code + 1000))});
   }

   /**
    * Linear search for the first row bound to code, returning its label or null. All unbound rows
    * share -1111, so passing -1111 yields the label of the first unbound row.
    */
   public static String labelForCode(short code) {
      if(entries != null && entries.length > 0) {
         int found = 0;

         int index;
         for(index = 0; index < entries.length; ++index) {
            if(code == ((short[])((Object[])entries[index])[1])[1]) {
               found = 1;
               break;
            }
         }

         return found != 0?(String)((Object[])entries[index])[0]:null;
      } else {
         return null;
      }
   }

   /**
    * Maps a physical press to a logical key by encoding the press the same way bound codes are
    * stored. Key 53 with withHash gives -1053; in the default table row -1006 is bound to that, so
    * -1006 is returned. -9999 means no row uses the code.
    */
   public static short findEntryCode(int key, boolean withHash) {
      short code = withHash?(short)(-key - 1000):(short)key;
      int found = 0;

      int index;
      for(index = 0; entries != null && index < entries.length; ++index) {
         if(getEntryCode(index) == code) {
            found = 1;
            break;
         }
      }

      return found != 0?getEntryKey(index):-9999;
   }

   private static short getEntryKey(int index) {
      if(entries != null && entries.length > 0) {
         return index >= 0 && index <= entries.length - 1?((short[])((Object[])entries[index])[1])[0]:-9999;
      } else {
         return -9999;
      }
   }

   /**
    * Returns the action id of the first keyActions pair for this logical key, or -8888 when there
    * is none.
    */
   public static short commandFor(int key) {
      short action = -8888;

      for(int index = 0; index < keyActions.length; ++index) {
         if(key == keyActions[index][0]) {
            action = keyActions[index][1];
            break;
         }
      }

      return action;
   }

   /**
    * Works back from an action to what the user must press: the first pair with that action gives
    * a logical key, that key's row gives its bound code, and toKeyChars renders it. Null results
    * when the action has no pair, no row has the key, or the row is unbound. With defaults, action
    * 2 leads to key -1001, bound to -1048, giving {'#', '0'}.
    */
   public static char[] shortcutKeys(short action) {
      boolean found = false;
      short key = 0;

      int index;
      for(index = 0; index < keyActions.length; ++index) {
         if(action == keyActions[index][1]) {
            found = true;
            key = keyActions[index][0];
            break;
         }
      }

      if(!found) {
         return null;
      } else {
         short entryKey = key;
         boolean entryFound = false;

         for(index = 0; index < entries.length; ++index) {
            if(getEntryKey(index) == entryKey) {
               entryFound = true;
               break;
            }
         }

         char[] chars;
         if(entryFound && (chars = toKeyChars(getEntryCode(index))) != null) {
            return chars;
         } else {
            return null;
         }
      }
   }

   /**
    * Draws nothing until the table exists. Rows are stacked by cumulative height, and the loop
    * stops at the first row whose top lies below the visible area.
    */
   protected final void paint(Graphics g) {
      if(entries == null) {
         return;
      } else {
         if(this.painter == null) {
            this.painter = new Painter(g);
         }

         this.painter.setColor(15660280);
         this.painter.fillRect(0, 0, this.getWidth(), this.getHeight());
         int rowTop = 0;

         for(int index = 0; index < entries.length; ++index) {
            int y = rowTop;
            KeyMapCanvas canvas = this;
            if(rowTop > this.scrollY + this.getHeight()) {
               break;
            }

            int x = 0;
            y -= canvas.scrollY;
            if(index == canvas.selectedIndex) {
               canvas.painter.setColor(3105752);
               // The highlight reaches one pixel above and one pixel below the row.
               canvas.painter.fillRect(0, y - 1, canvas.getWidth(), canvas.getRowHeight(index) + 2);
            }

            char[] keyChars = toKeyChars(((short[])((Object[])entries[index])[1])[1]);
            String label = (String)((Object[])entries[index])[0];
            x += 2;
            ++y;
            int cellWidth = canvas.getCellWidth();
            int charIndex = 0;

            // An unbound row still gets one blank box, so charCount is 1 when keyChars is null. A
            // '#' combination splits the cell into two half-width boxes.
            for(int charCount = keyChars != null?keyChars.length:1; charIndex < charCount; ++charIndex) {
               canvas.painter.setColor(2764863);
               int boxWidth;
               if(charCount < 2) {
                  boxWidth = cellWidth - 3;
               } else {
                  boxWidth = (cellWidth - 2) / 2 - 1;
               }

               // Two overlapping rectangles, one shorter and one narrower, give each box clipped
               // corners.
               canvas.painter.fillRect(x, y + 1, boxWidth, canvas.lineHeight - 4);
               canvas.painter.fillRect(x + 1, y, boxWidth - 2, canvas.lineHeight - 2);
               canvas.painter.setColor(16777215);
               canvas.painter.setFont(Util.getFont(canvas.fontId));
               if(keyChars == null) {
                  // Anchor 17 is HCENTER | TOP, which centres the character horizontally in its
                  // box.
                  canvas.painter.drawString(" ", x + boxWidth / 2, y, 17);
               } else {
                  canvas.painter.drawString(new String(keyChars, charIndex, 1), x + boxWidth / 2, y, 17);
               }

               x += boxWidth + 1;
            }

            // Labels start 5 pixels right of the key cell, the same 5 pixels that
            // getAvailableTextWidth subtracts.
            int textX = cellWidth + 5;
            if(index == canvas.selectedIndex) {
               canvas.painter.setColor(16777215);
            } else {
               canvas.painter.setColor(2764863);
            }

            // Re-layout when the drawn line count differs from the measured one.
            int lines;
            if((lines = canvas.painter.drawWrappedText(label.toCharArray(), textX, y, canvas.getAvailableTextWidth(), canvas.getRowHeight(index))) != canvas.rowLines[index]) {
               canvas.rowLines[index] = (byte)lines;
               canvas.repaint();
            }

            rowTop += getRowHeight(index);
         }

      }
   }

   public final void commandAction(Command command, Displayable displayable) {
      // When MultiME.previewCommandAction returns true, the command has already been handled and
      // is ignored here.
      if(!MultiME.previewCommandAction(this, command, displayable)) {
         if(command.getCommandType() == 4) {
            flushEntries();
            this.parent.showAlert(StringTable.get(600), this.parent);
         } else if(command.getCommandType() == 5) {
            loadDefaults();
            flushEntries();
            this.repaint();
         } else if(command.getCommandType() == 3) {
            // The in-memory edits are dropped by replacing the table with defaults, and
            // Config.load is then called before switching back to the parent.
            loadDefaults();
            Config.load();
            this.display.setCurrent(this.parent);
         }
      }
   }

   /**
    * Game actions DOWN, UP, LEFT and RIGHT (6, 1, 2, 5) move or page the selection. Any other
    * positive code becomes a binding request for the selected row, and a lone '#' only arms the
    * prefix.
    */
   protected final void KeyPressed(int keyCode) {
      boolean hashPrefix = this.hashPressed;
      if(System.currentTimeMillis() - this.hashPressedTime > 50000L) {
         this.hashPressed = hashPrefix = false;
      }

      // A lone '#' press is remembered and combined with the next key.
      if(hashPrefix || keyCode != KEY_POUND) {
         this.hashPressed = false;
         int action = keyCode;
         // Non-positive codes are translated to a game action; positive codes are compared as they
         // are.
         if(keyCode <= 0) {
            action = this.getGameAction(keyCode);
         }

         if(action == 6) {
            this.moveSelection(1);
         } else if(action == 1) {
            this.moveSelection(-1);
         } else if(action == 2) {
            this.pageSelection(-1);
         } else if(action == 5) {
            this.pageSelection(1);
         } else if(keyCode > 0) {
            if(hashPrefix) {
               // For example, '#' followed by '5' (53) becomes -1053, the same encoding the table
               // stores.
               keyCode = -keyCode - 1000;
            }

            // When no row holds the pressed code, the bindings stay unchanged.
            int found = 0;

            int index;
            for(index = 0; index < entries.length; ++index) {
               if(getEntryCode(index) == keyCode) {
                  found = 1;
                  break;
               }
            }

            // The pressed key is already bound elsewhere: swap the bindings.
            if(found != 0 && index != this.selectedIndex) {
               int current = this.selectedIndex;
               int target = index;
               if(index >= 0 && target <= entries.length - 1 && current >= 0 && current <= entries.length - 1 && target != current) {
                  short code = getEntryCode(target);
                  setEntryCode(getEntryCode(current), target);
                  setEntryCode(code, current);
               }
            }
         }

         // The selection is scrolled into view and the canvas repainted after every handled key,
         // including a rebinding.
         this.ensureVisible();
         this.repaint();
      } else {
         this.hashPressed = true;
         this.hashPressedTime = System.currentTimeMillis();
      }
   }

   /**
    * Scrolls only when part of the selected row lies outside the screen, and then puts the row's
    * top at the top of the screen.
    */
   private void ensureVisible() {
      int top = this.getRowOffset(this.selectedIndex, 16);
      int bottom = this.getRowOffset(this.selectedIndex, 32);
      if(top < this.scrollY || bottom > this.getHeight() + this.scrollY) {
         this.scrollY = top;
      }

   }

   protected final void pointerPressed(int x, int y) {
      this.pressY = y;
   }

   protected final void pointerDragged(int x, int y) {
      this.dragged = true;
   }

   /**
    * A release counts as a tap when there was no drag or the finger moved at most 15 pixels
    * vertically. Otherwise it pages: a downward drag passes 1 to pageSelection and an upward one
    * passes -1.
    */
   protected final void pointerReleased(int x, int y) {
      if(!this.dragged || Math.abs(y - this.pressY) <= 15) {
         int row;
         // A tap below the last row is ignored, and a negative row from rowAt selects the last
         // row.
         if((row = this.rowAt(this.scrollY + y)) > entries.length - 1) {
            return;
         }

         if(row < 0) {
            row = entries.length - 1;
         }

         this.selectedIndex = row;
         this.ensureVisible();
         this.repaint();
      } else {
         this.pageSelection(y - this.pressY > 1?1:-1);
      }

      this.dragged = false;
   }

   /**
    * Moves one row with wrap-around: up from row 0 goes to the last row, and down from the last
    * row goes to row 0. Other values do nothing.
    */
   private void moveSelection(int direction) {
      if(direction == -1) {
         --this.selectedIndex;
         if(this.selectedIndex < 0) {
            this.selectedIndex = entries.length - 1;
         }
      } else if(direction == 1) {
         ++this.selectedIndex;
         if(this.selectedIndex > entries.length - 1) {
            this.selectedIndex = 0;
         }
      }

   }

   /**
    * Direction -1 selects the row one screen below the current scroll position, and 1 the row one
    * screen above. Past the end wraps to row 0. Above the start goes to row 0, unless row 0 is
    * already selected, in which case it jumps to the last page.
    */
   private void pageSelection(int direction) {
      if(direction == -1 || direction == 1) {
         int targetY;
         if(direction == -1) {
            targetY = this.scrollY + this.getHeight();
         } else {
            targetY = this.scrollY - this.getHeight();
         }

         direction = this.rowAt(targetY);
         KeyMapCanvas canvas = this;
         if(direction < this.rowLines.length) {
            if(direction < 0) {
               if(this.selectedIndex == 0) {
                  // The last page starts at the total row height rounded down to a multiple of the
                  // screen height: with a 100-pixel screen and 350 pixels of rows, targetY is 300.
                  targetY = canvas.getRowOffset(canvas.rowLines.length - 1, 32) / canvas.getHeight() * canvas.getHeight();
                  direction = this.rowAt(targetY);
               } else {
                  direction = 0;
               }
            }
         } else {
            direction = 0;
         }

         this.selectedIndex = direction;
         this.ensureVisible();
         this.repaint();
      }

   }

   /**
    * Estimates each row's line count as label width divided by text width, rounded up. A 250-pixel
    * label in 100 pixels needs (250 + 99) / 100 = 3 lines, and an empty label gives 0.
    */
   private void measureRows() {
      if(entries != null && entries.length != 0) {
         this.rowLines = new byte[entries.length];
         int textWidth = this.getAvailableTextWidth();

         for(int index = 0; index < entries.length; ++index) {
            String label = (String)((Object[])entries[index])[0];
            int lines = (Util.stringWidth(this.fontId, label) + textWidth - 1) / textWidth;
            this.rowLines[index] = (byte)lines;
         }

      } else {
         this.rowLines = new byte[0];
      }
   }

   private int getCellWidth() {
      return Util.charWidth(this.fontId) * 3;
   }

   private int getAvailableTextWidth() {
      return this.getWidth() - this.getCellWidth() - 5;
   }

   private int getRowHeight(int index) {
      return this.rowLines[index] * this.lineHeight;
   }

   // Top of the row for edge 16, bottom of the row for edge 32.
   private int getRowOffset(int index, int edge) {
      // The bottom edge equals the top of the next row, so the loop sums one more row.
      if(edge == 32) {
         ++index;
      }

      int offset = 0;

      for(int row = 0; row < this.rowLines.length && row < index; ++row) {
         offset += this.getRowHeight(row);
      }

      return offset;
   }

   /**
    * Returns the row containing y, and a y exactly on a row's bottom edge belongs to that row. For
    * heights 20 and 40, y = 20 gives row 0 and y = 25 gives row 1. A negative y returns -1, and a
    * y past the last row returns the row count.
    */
   private int rowAt(int y) {
      int result = y < 0?-1:0;
      int row = 0;
      int bottom = 0;

      while(row < this.rowLines.length) {
         bottom += this.getRowHeight(row);
         if(y <= bottom) {
            break;
         }

         ++row;
         ++result;
      }

      return result;
   }

   /**
    * Repeats the static initializer, which marks the table as not yet loaded and restores
    * keyActions.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("m");
      StringTable.get(54);
      entries = null;
      keyActions = new short[][]{{48, 1}, {49, 102}, {51, 21}, {55, 12}, {57, 11}, {42, 14}, {-1001, 2}, {-1002, 28}, {-1003, 4}, {-1004, 22}, {-1005, 13}, {-1006, 5}, {-1007, 24}, {-1008, 44}, {-1009, 89}, {-1010, 122}, {-1011, 123}, {-1012, 124}, {-1013, -100}, {-1015, 33}, {-1016, 34}, {-1017, 45}, {-1018, 53}, {-1019, 37}, {-1020, 61}, {-1021, 62}, {-1022, 31}};
   }

   /**
    * Clears both static tables. The next constructor rebuilds entries, but in this class only
    * staticClinitSuperClone or class initialization assigns keyActions.
    */
   public static void staticSuperCleaningRoutine() {
      entries = null;
      keyActions = null;
   }
}
