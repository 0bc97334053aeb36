/*
 * Keeps a tree of Bookmark entries and shows one branch of it as a menu, either as cascading
 * vertical lists (paintAll, paintBranch) or as a grid of cells for the current level (paint). Each
 * parent's children form a circular doubly linked ring through next and prev, with firstChild
 * pointing into it. open saves the window's softkeys, puts the cursor on the first top-level entry
 * and runs updateSelection to set each entry's enabled flag for the current mode. keyPressed and
 * pointerEvent then move the cursor, and selectItem hands leaf commands to the host through
 * runCommand. reset restores the softkeys and detaches the menu. Painting writes x, y, width and
 * height into every drawn Bookmark, and hitTest reads them back, so pointer handling depends on
 * the most recent paint.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import multime.MultiME;

/**
 * Holds the menu tree, the cursor, the drawing pen and the softkeys saved while the menu is open;
 * one instance is driven by its host AppContext.
 */
public final class ListMenu
{
    /**
     * Flat list of every Bookmark made by insertItem, in creation order; clear walks it to unlink
     * all of them.
     */
    private Vector items;
    private AppContext host;
    /**
     * Window the menu is open on. open sets it and reset sets it back to null, so reset and
     * updateSelection may only run while the menu is open.
     */
    public PageWindow session;
    /**
     * Softkey saved from the session by open and restored by reset; the right one is replaced by
     * the host's cancel key while open.
     */
    public Command2 leftSoftKey;
    public Command2 rightSoftKey;
    /**
     * In mode -125 the position of the pressed key in this string picks the entry, so index 0 is
     * the first entry.
     */
    private static String keyChars;
    /**
     * Steers numbering (off in -125), shortcut-key boxes (modes 0 and 1), the enablement rules in
     * updateSelection, and runCommand, where a negative mode goes to runModeCommand.
     */
    private byte mode;
    /**
     * 1 while the menu is open, 0 after reset or clear.
     */
    public byte active;
    /**
     * Sentinel parent of all top-level entries; it is never drawn and its own next stays null.
     */
    private Bookmark root;
    /**
     * Highlighted entry; its parent's ring is the level being shown or edited. Null until open or
     * the first paint.
     */
    private Bookmark cursor;
    /**
     * Set when updateSelection finds no enabled entry at the cursor's level; keyPressed then
     * accepts only going up a level or closing.
     */
    private boolean noSelection;
    /**
     * Screen origin of the menu as last placed; -1 means not yet placed, and reset puts it back to
     * -1.
     */
    public int leftX;
    public int topY;
    /**
     * Drawing pen that paintBranch moves so each deeper level is drawn beside its parent's
     * selected row.
     */
    private int x;
    private int y;
    /**
     * Allows the one-time hint toast in selectItem; cleared once a hint is shown.
     */
    private boolean hintPending;
    /**
     * Static, so it is shared by all instances; paintBranch overwrites it with three character
     * widths on every call.
     */
    public static int minItemWidth;

    /**
     * Uses an initial capacity of 40 entries and mode 0.
     */
    public ListMenu(AppContext host) {
        this(40, 0, host);
    }

    public ListMenu(int capacity, int mode, AppContext host, byte b) {
        this.items = null;
        this.host = null;
        this.session = null;
        this.leftSoftKey = null;
        this.rightSoftKey = null;
        this.mode = 0;
        this.active = 0;
        this.root = null;
        this.cursor = null;
        this.noSelection = false;
        this.leftX = -1;
        this.topY = -1;
        this.x = -1;
        this.y = -1;
        this.hintPending = true;
        // Capacity only sizes the vector at first; it grows past it as needed.
        this.items = new Vector(capacity);
        this.root = new Bookmark();
        this.host = host;
        this.mode = (byte)mode;
        // The root label is shown only if the root itself is drawn, which the painting code does
        // not do for top-level lists.
        this.root.label = "root";
    }

    public ListMenu(final int capacity, final int mode, final AppContext host) {
        this(capacity, mode, host, (byte)0);
    }

    /**
     * Same as insertItem with id 0.
     */
    public final Bookmark addItem(final String label, final byte command, final Bookmark parent) {
        return this.insertItem(label, 0, command, parent);
    }

    /**
     * Appends a new entry at the end of the parent's ring (the root when parent is null) and
     * returns it, so it can serve as parent for further entries. The id is cut to a short and the
     * command to a byte, so a command of 200 is stored as -56.
     */
    public final Bookmark insertItem(final String label, final int id, final int command, final Bookmark parent) {
        final Bookmark item = new Bookmark();
        item.label = label;
        item.id = (short) id;
        item.command = (byte)command;
        final Bookmark menu = (parent == null) ? this.root : parent;
        item.parent = menu;
        if (menu.firstChild != null) {
            Bookmark last;
            // Finds the last entry of the ring: the one whose next wraps back to the first child.
            for (last = menu.firstChild; last.next != last.parent.firstChild; last = last.next) {}
            // Splices the new entry between the last and first entries; updating firstChild.prev
            // keeps backward walks in moveSibling and keyPressed correct.
            last.next = item;
            menu.firstChild.prev = item;
            item.prev = last;
            item.next = menu.firstChild;
        }
        else {
            // A lone child points to itself in both directions, so the do-while loops over a ring
            // run exactly once for it.
            menu.firstChild = item;
            item.next = item;
            item.prev = item;
        }
        // Only this list knows every entry for clear; the rings alone are reached from the root.
        this.items.addElement(item);
        return item;
    }

    /**
     * Lays out the cursor's level as a grid. The minimum cell holds four characters plus 12 px;
     * with a 240 px screen and 8 px characters, gridWidth is 232, minCellWidth 44, columns 5,
     * spare 12, so every cell is 46 px wide and the first two in each row get one more pixel.
     */
    public final void paint(final Painter g) {
        // Marks every entry unplaced first, so hitTest only finds cells drawn in this pass.
        this.clearLayout();
        // Falls back to the first top-level entry when the menu was painted before open set a
        // cursor.
        if (this.cursor == null) {
            this.cursor = this.root.firstChild;
        }
        final int font = Util.fontOf(g.getFont());
        final int charWidth = Util.charWidth(font);
        int fontHeight = Util.lineHeight(font);
        final int gridWidth = AppContext.screenWidth - 8;
        int padding = 12;
        final int minCellWidth = charWidth * 4 + 12;
        final int columns = gridWidth / minCellWidth;
        int count = 0;
        // Counts the entries of the ring to size the grid.
        Bookmark bookmark = this.cursor.parent.firstChild;
        do {
            ++count;
        } while ((bookmark = bookmark.next) != this.cursor.parent.firstChild);
        // Rounds up: 7 entries in 5 columns need 2 rows.
        final int rows = (count + columns - 1) / columns;
        final int titleHeight = fontHeight + 10 + 3;
        int cellHeight;
        int gridHeight;
        // shrink the cell padding until the grid fits into three quarters of the screen
        do {
            // Padding starts at 12 and drops by 2 after each try, so the smallest padding ever
            // used is 4. With a 16 px font and 2 rows the first try gives cells of 40 px and a
            // grid of 83 px, which fits a 320 px screen's 240 px limit at once.
            cellHeight = fontHeight + 2 * padding;
            gridHeight = cellHeight * rows + 3 * (rows - 1);
            // Only a submenu gets a title band; the top level shows just the cells.
            if (this.cursor.parent != null && this.cursor.parent != this.root) {
                gridHeight += titleHeight;
            }
            padding -= 2;
        } while (gridHeight > AppContext.screenHeight * 3 / 4 && padding > 2);
        // Anchors the grid's bottom 8 px above contentBottom[0]; topY and leftX are kept for
        // pointerEvent's outside area.
        this.y = (this.topY = AppContext.contentBottom[0] - gridHeight - 2 - 6);
        this.leftX = 1;
        this.x = 1;
        // Spare pixels left after whole cells are shared out: spareEach to every cell and one more
        // to the first widerCells cells of a row.
        final int spare = gridWidth - minCellWidth * columns;
        final int spareEach = spare / columns;
        final int widerCells = spare % columns;
        final int cellWidth = minCellWidth + spareEach;
        g.setColor(Theme.colors[335]);
        // Background of the whole panel, drawn before the frame and the cells.
        g.graphics.fillRect(this.x + 1, this.y + 1, AppContext.screenWidth - 4, gridHeight + 6 - 2);
        // In a submenu, draws the parent's label as a title and places the host's back button at
        // the right of the title band; pointerEvent later tests that button's stored box.
        if (this.cursor.parent != null && this.cursor.parent != this.root) {
            g.fillPaletteGradient(this.x + 1, this.y + 1, AppContext.screenWidth - 4, titleHeight, Theme.colors, 337, 8);
            g.setColor(Theme.colors[345]);
            g.drawLine(this.x + 1, this.y + 1, this.x - 1 + AppContext.screenWidth - 4, this.y + 1, false);
            g.setColor(Theme.colors[346]);
            g.drawText(this.cursor.parent.label, this.x + 10 + 1, this.y + 1, AppContext.screenWidth - 4, titleHeight, 1, 2, false);
            final int backWidth = charWidth * 2 + 12;
            // Only the back button's height uses this; cellHeight was fixed before this line.
            fontHeight += 10;
            this.host.backButton.x = (short)(this.x + 3 + gridWidth - backWidth - 1);
            this.host.backButton.y = (short)(this.y + 3);
            this.host.backButton.width = (short)backWidth;
            this.host.backButton.height = (short)fontHeight;
            this.paintItem(g, this.host.backButton);
        }
        g.setColor(Theme.colors[336]);
        g.drawFrame(this.x, this.y, AppContext.screenWidth - 2, gridHeight + 6, 1, false);
        // Cells start below the title band in a submenu, otherwise just inside the frame.
        if (this.cursor.parent != null && this.cursor.parent != this.root) {
            this.y += titleHeight + 3;
        }
        else {
            this.y += 3;
        }
        // Each row of cells starts 4 px from the left edge.
        this.x = 4;
        int drawn = 0;
        Bookmark item = this.cursor.parent.firstChild;
        int widerLeft = widerCells;
        do {
            item.x = (short)this.x;
            item.y = (short)this.y;
            // The post-decrement gives the extra pixel to exactly widerCells cells, then widerLeft
            // is reloaded at each new row.
            final int extra = (widerLeft-- > 0) ? 1 : 0;
            item.height = (short)cellHeight;
            // Cell boxes are 3 px narrower than their stride so neighbours do not touch; the same
            // box is what hitTest checks.
            item.width = (short)(cellWidth + extra - 2 - 1);
            this.paintItem(g, item);
            item = item.next;
            // Stride is cellWidth + extra + 1, leaving a 4 px gap after each 3 px narrower cell.
            this.x += cellWidth + extra + 2 - 1;
            // Starts a new row after every columns cells and resets the wider-cell count.
            if (++drawn % columns == 0) {
                this.x = 4;
                this.y += cellHeight + 3;
                widerLeft = widerCells;
            }
        } while (item != this.cursor.parent.firstChild);
    }

    /**
     * Draws one grid cell or the back button with colours chosen by whether it is the enabled
     * cursor and whether it is of kind 16, which selectItem treats as going up one level.
     */
    private void paintItem(final Painter g, final Bookmark bookmark) {
        // A disabled entry under the cursor is drawn like an unselected one.
        final boolean selected = bookmark == this.cursor && bookmark.enabled;
        int gradientStart;
        int gradientSteps;
        int textColor;
        if (selected) {
            if (bookmark.kind == 16) {
                textColor = Theme.colors[356];
                gradientStart = 357;
                gradientSteps = 8;
            }
            else {
                textColor = Theme.colors[379];
                gradientStart = 369;
                gradientSteps = 10;
            }
        }
        else if (bookmark.kind == 16) {
            textColor = Theme.colors[347];
            gradientStart = 348;
            gradientSteps = 8;
        }
        else {
            // Only ordinary unselected cells change text colour by enabled state; they use a
            // single gradient step.
            textColor = bookmark.enabled ? Theme.colors[366] : Theme.colors[367];
            gradientStart = 365;
            gradientSteps = 1;
        }
        g.fillPaletteGradient(bookmark.x, bookmark.y, bookmark.width, bookmark.height, Theme.colors, gradientStart, gradientSteps);
        g.setColor(textColor);
        g.drawText(bookmark.label, bookmark.x, bookmark.y, bookmark.width, bookmark.height, 2, 2, false);
        // Entries with children get a 9 px triangle in their bottom-right corner; kind 16 entries
        // never show it.
        if (bookmark.firstChild != null && bookmark.kind != 16) {
            final int arrowX = bookmark.x + bookmark.width - 2;
            final int arrowY = bookmark.y + bookmark.height - 9 - 2;
            int arrowColorIndex;
            // The arrow colour follows the cursor even when the entry is disabled, unlike the cell
            // colours.
            if (bookmark == this.cursor) {
                arrowColorIndex = 380;
            }
            else {
                arrowColorIndex = 368;
            }
            g.setColor(Theme.colors[arrowColorIndex]);
            g.graphics.fillTriangle(arrowX, arrowY, arrowX, arrowY + 9, arrowX - 9, arrowY + 9);
        }
    }

    /**
     * Draws the cascade from the outermost level in: the cursor and its ancestors below the root
     * are pushed, then popped so the top level is drawn first and each paintBranch starts from the
     * pen left by the one before.
     */
    public final void paintAll(final Painter g) {
        this.clearLayout();
        // The pen starts at the last placed origin; -1 lets paintBranch choose a default position.
        this.x = this.leftX;
        this.y = this.topY;
        final Stack stack = new Stack();
        Bookmark bookmark;
        if ((bookmark = this.cursor) == null) {
            // Before open has run, the cascade shows the top level with its first entry
            // highlighted.
            bookmark = (this.cursor = this.root.firstChild);
        }
        do {
            stack.push(bookmark);
        } while ((bookmark = bookmark.parent) != null && bookmark != this.root);
        while (stack.size() != 0) {
            // Only the last level popped, which holds the cursor, is drawn in focused colours.
            this.paintBranch((Bookmark)stack.pop(), g, stack.size() == 0);
        }
    }

    /**
     * Draws the level that contains bookmark as a framed vertical list with bookmark highlighted,
     * stores each drawn row's box for hitTest, and leaves the pen at that row so the next level
     * can cascade from it.
     */
    private final void paintBranch(final Bookmark bookmark, final Painter g, final boolean focused) {
        if (bookmark == null) {
            return;
        }
        final Vector siblings = new Vector(8);
        final int font = Util.fontOf(g.getFont());
        final int textHeight = Util.lineHeight(font) + 2;
        // Placeholder until bookmark is met in its own ring, which the loop below always reaches.
        int selectedIndex = 99999;
        int maxWidth = 0;
        Bookmark sibling = bookmark.parent.firstChild;
        // Room for a number prefix, measured with the two characters "9.".
        final int numberWidth = Util.stringWidth(font, "9.");
        // Room for two shortcut-key boxes and their spacing.
        final int keysWidth = Util.charWidth(font) * 2 + 7;
        // One pass over the ring collects the siblings in order, finds the widest row and records
        // where bookmark sits.
        while (true) {
            int width = Util.stringWidth(font, sibling.label);
            if (this.mode != -125) {
                width += numberWidth;
            }
            if ((this.mode == 0 || this.mode == 1) && KeyMapCanvas.shortcutKeys(sibling.command) != null) {
                width += keysWidth;
            }
            if (sibling.firstChild != null) {
                width += 7;
            }
            if (maxWidth < width) {
                maxWidth = width;
            }
            if (sibling == bookmark) {
                selectedIndex = siblings.size();
            }
            siblings.addElement(sibling);
            if ((sibling = sibling.next) == bookmark.parent.firstChild) {
                break;
            }
        }
        // Width floor: narrow labels still get a list at least three characters wide.
        ListMenu.minItemWidth = Util.charWidth(font) * 3;
        if (maxWidth < ListMenu.minItemWidth) {
            maxWidth = ListMenu.minItemWidth;
        }
        // 10 px covers the frame and the 4 px text inset.
        final int menuWidth = maxWidth + 10;
        final int rowHeight = textHeight + 1;
        final int fullHeight = rowHeight * siblings.size();
        // Lists grow leftwards from the right edge when the app is right-aligned and the platform
        // is not mirrored.
        final boolean fromRight = AppContext.rightAligned && !Platform.isMirrored();
        // Space between the lower of the header and toolbar and the content bottom.
        final int maxHeight = AppContext.contentBottom[0] - Math.max(AppContext.headerBounds[1], AppContext.toolbarBounds[1]);
        final boolean scrolls = fullHeight > maxHeight;
        int visibleRows;
        int menuHeight;
        if (scrolls) {
            // one row is kept free for the scroll arrows
            visibleRows = maxHeight / rowHeight - 1;
            // Half a row above and half a row below hold the arrows. With 20 px rows and 150 px of
            // room, 7 rows fit, so 6 are shown and the list is 140 px high.
            menuHeight = (visibleRows + 1) * rowHeight;
            // Marks this level as scrolling so hitTest checks the arrow zones.
            bookmark.parent.kind = 1;
        }
        else {
            visibleRows = siblings.size();
            menuHeight = fullHeight;
        }
        // The first list goes against the right edge; deeper lists go to the left of the pen,
        // overlapping the previous list by 2 px.
        if (fromRight) {
            if (this.x == -1) {
                this.x = AppContext.screenWidth - menuWidth - 1;
            }
            else {
                this.x -= menuWidth - 2;
            }
        }
        else if (this.x == -1) {
            this.x = 1;
        }
        // An expanded view in layout mode 2 always anchors the list one text line plus 6 px above
        // the content bottom, ignoring the pen.
        if (this.host.currentView().isExpanded() && AppContext.layoutMode == 2) {
            this.y = AppContext.contentBottom[0] - menuHeight - Util.lineHeight(AppContext.font) - 6;
        }
        else if (this.y == -1) {
            this.y = AppContext.contentBottom[0] - menuHeight;
        }
        else if (this.y + menuHeight > AppContext.contentBottom[0] - 4) {
            this.y = AppContext.contentBottom[0] - 4 - menuHeight;
            this.y = Math.max(this.y, Math.max(AppContext.headerBounds[1], AppContext.toolbarBounds[1]));
        }
        // Final clamps keep the list on screen horizontally and below the top edge.
        if (this.x < 0) {
            this.x = 0;
        }
        if (this.x + menuWidth > AppContext.screenWidth) {
            this.x = AppContext.screenWidth - menuWidth;
        }
        if (this.y < 0) {
            this.y = 0;
        }
        final int[] colors = Theme.colors;
        // Focused and unfocused levels use separate palette entries for fill and both frame lines.
        g.graphics.setColor(focused ? colors[26] : colors[30]);
        g.graphics.fillRect(this.x, this.y, menuWidth, menuHeight);
        g.graphics.setColor(focused ? colors[27] : colors[37]);
        g.graphics.drawRect(this.x + 1, this.y + 1, menuWidth - 2, menuHeight - 2);
        g.graphics.setColor(focused ? colors[28] : colors[38]);
        g.graphics.drawRect(this.x, this.y, menuWidth, menuHeight);
        int selectedY = this.y;
        int firstRow = 0;
        if (scrolls) {
            final int arrowX = this.x + (menuWidth >> 1);
            final int arrowY = this.y + (rowHeight >> 2);
            g.graphics.setColor(focused ? colors[33] : colors[34]);
            g.graphics.drawLine(arrowX, arrowY, arrowX, arrowY);
            g.graphics.drawLine(arrowX - 1, arrowY + 1, arrowX + 1, arrowY + 1);
            g.graphics.drawLine(arrowX - 2, arrowY + 2, arrowX + 2, arrowY + 2);
            g.graphics.drawLine(arrowX - 3, arrowY + 3, arrowX + 3, arrowY + 3);
            // Rows begin half a row lower to clear the arrow.
            this.y += rowHeight >> 1;
            // Scrolls only when needed, keeping the selection on the last visible row: with
            // selectedIndex 9 and 6 visible rows, rows 4 to 9 are shown.
            firstRow = ((selectedIndex - (visibleRows - 1) > 0) ? (selectedIndex - (visibleRows - 1)) : 0);
        }
        // Character code of '1' (49) plus the first visible row, so prefixes number rows by their
        // place in the whole level.
        int digit = 49 + firstRow;
        for (int i = firstRow; i < visibleRows + firstRow; ++i) {
            final Bookmark item = (Bookmark)siblings.elementAt(i);
            // Only visible rows get boxes; scrolled-off rows keep -1 from clearLayout and hitTest
            // skips them.
            item.x = (short)this.x;
            item.y = (short)this.y;
            item.width = (short)menuWidth;
            item.height = (short)rowHeight;
            final boolean selected = i == selectedIndex;
            // The gradient highlight is drawn only when the selected entry is enabled.
            if (selected && item.enabled) {
                selectedY = this.y;
                g.save();
                g.fillGradient(new int[] { colors[29], colors[53], colors[54], colors[55], colors[56] }, this.x + 2, this.y + 2, menuWidth - 3, rowHeight - 3, false, 0, 5);
                g.restore();
            }
            if (!item.enabled) {
                g.setColor(focused ? colors[31] : colors[39]);
            }
            else if (selected) {
                g.setColor(focused ? colors[32] : colors[52]);
            }
            else {
                g.setColor(focused ? colors[33] : colors[34]);
            }
            String s;
            if (this.mode != -125) {
                // Prefix such as "1." made from the digit byte and a period, joined to the label
                // by Util.labelOf.
                s = Util.labelOf(new String(new byte[] { (byte)digit, 46 }), item.label);
            }
            else {
                s = item.label;
            }
            g.drawText(s, this.x + 4, this.y + 2, menuWidth - 3, rowHeight - 3, 1, 2, false);
            // Draws one framed box per shortcut character, right-aligned in the row and 3 px
            // apart.
            if (this.mode == 0 || this.mode == 1) {
                final char[] keys = KeyMapCanvas.shortcutKeys(item.command);
                if (keys != null) {
                    final int boxWidth = Util.charWidth(font);
                    final int boxHeight = rowHeight - 5;
                    int keyX = this.x + menuWidth - boxWidth * 2 - 2 - 4;
                    final int keyY = this.y + 3;
                    final int[] keyColors = new int[3];
                    if (!item.enabled) {
                        keyColors[0] = colors[49];
                        keyColors[1] = colors[50];
                        keyColors[2] = colors[51];
                    }
                    else if (selected) {
                        keyColors[0] = colors[46];
                        keyColors[1] = colors[47];
                        keyColors[2] = colors[48];
                    }
                    else {
                        keyColors[0] = colors[43];
                        keyColors[1] = colors[44];
                        keyColors[2] = colors[45];
                    }
                    for (int k = 0; k < keys.length; ++k) {
                        g.setColor(keyColors[0]);
                        g.graphics.fillRect(keyX + 1, keyY + 1, boxWidth - 2, boxHeight - 2);
                        g.drawFrame(keyX, keyY, boxWidth, boxHeight, 0, false);
                        g.setColor(keyColors[1]);
                        g.graphics.drawLine(keyX + 1, keyY + 1, keyX + boxWidth - 2, keyY + 1);
                        g.setColor(keyColors[2]);
                        g.drawText(new String(keys, k, 1), keyX, keyY, boxWidth, boxHeight, 2, 2, false);
                        keyX += boxWidth + 3;
                    }
                }
            }
            ++digit;
            // A small right-pointing triangle marks entries that open a submenu.
            if (item.firstChild != null) {
                final int x2 = this.x + menuWidth - 6 + 3;
                final int y2 = this.y + (rowHeight >> 1);
                g.save();
                g.setColor(selected ? colors[32] : (focused ? colors[33] : colors[34]));
                g.graphics.fillTriangle(x2, y2, x2 - 4, y2 - 4, x2 - 4, y2 + 4);
                g.restore();
            }
            this.y += rowHeight;
        }
        // Downward arrow mirroring the top one, drawn a quarter row below the last visible row.
        if (scrolls) {
            final int arrowX = this.x + (menuWidth >> 1);
            final int arrowY = this.y + (rowHeight >> 2);
            g.setColor(focused ? colors[33] : colors[34]);
            g.graphics.drawLine(arrowX, arrowY, arrowX, arrowY);
            g.graphics.drawLine(arrowX - 1, arrowY - 1, arrowX + 1, arrowY - 1);
            g.graphics.drawLine(arrowX - 2, arrowY - 2, arrowX + 2, arrowY - 2);
            g.graphics.drawLine(arrowX - 3, arrowY - 3, arrowX + 3, arrowY - 3);
        }
        // Leaves the pen on the selected row; left-to-right lists also move it to their right edge
        // minus 2 so the next list overlaps the border.
        if (fromRight) {
            this.y = selectedY;
        }
        else {
            this.y = selectedY;
            this.x += menuWidth - 2;
        }
        siblings.removeAllElements();
    }

    /**
     * Handles pointer types 0, 1 and 2; only type 2 acts on the hit, but hitTest already moves the
     * cursor for every type. Targets are tried innermost first: the cursor's level, then each
     * ancestor level, then in touch mode the back button and an outside area.
     */
    public final void pointerEvent(final int px, final int py, final int type) {
        switch (type) {
            case 0:
            case 1:
            case 2: {
                if (this.cursor == null) {
                    break;
                }
                final Vector targets = new Vector();
                Bookmark bookmark;
                // From a kind 16 entry, testing starts at the first entry of the same level.
                if (this.cursor.kind == 16) {
                    bookmark = this.cursor.parent.firstChild;
                }
                else {
                    bookmark = this.cursor;
                }
                do {
                    targets.addElement(bookmark);
                } while ((bookmark = bookmark.parent) != null && bookmark != this.root);
                if (Theme.touchMode == 1) {
                    if (this.cursor.parent != null && this.cursor.parent != this.root) {
                        targets.addElement(this.host.backButton);
                    }
                    // Touch mode adds an area from the menu origin to the content bottom, of kind
                    // 32, so taps beside the cells are swallowed instead of closing the menu.
                    final Bookmark outside = new Bookmark();
                    outside.x = (short)this.leftX;
                    outside.y = (short)this.topY;
                    outside.width = (short)AppContext.screenWidth;
                    outside.height = (short)(AppContext.contentBottom[0] - outside.y);
                    outside.kind = 32;
                    targets.addElement(outside);
                }
                int hit = -1;
                // The first slot notes that a target missed; the second then notes that the hit
                // came from a later target (an outer level, back button or outside area), which
                // asks for the full repaint 62 instead of 16.
                final int[] array = { 0, 0 };
                while (targets.size() != 0) {
                    hit = this.hitTest((Bookmark)targets.elementAt(0), px, py);
                    if (array[0] == 0 && hit == -1) {
                        array[0] = 1;
                    }
                    if (hit < 0) {
                        targets.removeElementAt(0);
                    }
                    else {
                        if (array[0] == 1) {
                            array[1] = 1;
                        }
                        break;
                    }
                }
                targets.removeAllElements();
                final int[] array2 = { hit, array[1] };
                // A release that hits nothing closes the menu.
                if (array2[0] == -1 && type == 2) {
                    this.reset();
                    array2[1] = 1;
                }
                else if (array2[0] == 998 && type == 2) {
                    this.keyPressed(1);
                }
                else if (array2[0] == 999 && type == 2) {
                    this.keyPressed(6);
                }
                else if (array2[0] == 1000 && type == 2) {
                    this.keyPressed(8);
                }
                this.host.repaint((array2[1] == 0) ? 16 : 62);
                break;
            }
            default: {
                break;
            }
        }
    }

    // 1000: item selected, 1001: hit without selection, 998/999: scroll area above/below, 10001: submenu open
    private final int hitTest(final Bookmark bookmark, final int px, final int py) {
        // Tests px, py against one target: a kind 16 or kind 32 entry by its own box, any other
        // entry by every placed row of its level, including the scroll zones.
        if (bookmark == null) {
            return -1;
        }
        int result = -1;
        // A hit on a kind 16 entry also makes it the cursor.
        if (bookmark.kind == 16) {
            if (Util.contains(px, py, bookmark.x, bookmark.y, bookmark.width, bookmark.height)) {
                result = 1000;
                this.cursor = bookmark;
                this.noSelection = false;
            }
            return result;
        }
        // The kind 32 outside area only reports a hit and never moves the cursor.
        if (bookmark.kind == 32) {
            if (Util.contains(px, py, bookmark.x, bookmark.y, bookmark.width, bookmark.height)) {
                result = 1001;
            }
            return result;
        }
        final Bookmark firstChild = bookmark.parent.firstChild;
        Bookmark sibling = firstChild;
        // Set by paintBranch when the level needed scroll arrows.
        final boolean scrolls = bookmark.parent.kind == 1;
        boolean firstRow = true;
        // Arrow zones are half a line of AppContext.font high.
        final int arrowHeight = Util.lineHeight(AppContext.font) >> 1;
        do {
            // Rows not drawn in the last paint still hold -1 and are skipped.
            if (sibling.x >= 0) {
                if (scrolls) {
                    // The zone above the first placed row, or below the last placed row (the one
                    // whose next is unplaced), scrolls the list.
                    if (firstRow && py >= sibling.y - arrowHeight && py < sibling.y) {
                        // When this entry's own child list is on screen, 10001 is returned instead
                        // of a scroll code.
                        if (bookmark.firstChild != null && bookmark.firstChild.x >= 0) {
                            return 10001;
                        }
                        return 998;
                    }
                    else if (sibling.next.x < 0 && py >= sibling.y + sibling.height && py < sibling.y + sibling.height + arrowHeight) {
                        if (bookmark.firstChild != null && bookmark.firstChild.x >= 0) {
                            return 10001;
                        }
                        return 999;
                    }
                    else {
                        firstRow = false;
                    }
                }
                // A hit on an enabled row moves the cursor there; a hit on a disabled row is
                // reported as 1001 without moving it.
                if (Util.contains(px, py, sibling.x, sibling.y, sibling.width, sibling.height)) {
                    if (sibling.enabled) {
                        result = 1000;
                        this.cursor = sibling;
                        this.noSelection = false;
                    }
                    else {
                        result = 1001;
                    }
                    return result;
                }
            }
        } while ((sibling = sibling.next) != firstChild);
        // -1 when no placed row contains the point.
        return result;
    }

    /**
     * Routes a key by state: no cursor, no enabled entry, keypad digits, touch-mode grid, or list
     * navigation. Afterwards it asks for repaint 62 unless a list move already asked for 16, then
     * flushes repaints; the early returns in the keypad branch skip both.
     */
    public final void keyPressed(final int key) {
        if (this.cursor == null) {
            if (this.active == 1) {
                this.reset();
            }
            return;
        }
        boolean fullRepaint = true;
        if (this.noSelection) {
            // With nothing enabled, only keys 2 and 42 (up a level) and -7 (close) do anything.
            if (key == 2 || key == 42) {
                this.moveCursor(-1);
                this.noSelection = false;
            }
            if (-7 == key) {
                this.reset();
                this.noSelection = false;
            }
        }
        else if (KeyCodes.isKeypadKey(key)) {
            // Outside mode -125, 42 goes up a level and 35 enters the submenu.
            if (this.mode != -125 && (key == 35 || key == 42)) {
                this.moveCursor((key == 42) ? -1 : 1);
            }
            else {
                final Vector children = childrenOf(this.cursor);
                int index;
                if (this.mode == -125) {
                    // Mode -125 maps '0' to the first entry; other modes map '1' to the first, so
                    // only nine entries can be picked by number.
                    index = ListMenu.keyChars.indexOf(key);
                }
                else {
                    index = "123456789".indexOf(key);
                }
                // Keys past the end of the level or not in the string are ignored.
                if (index == -1 || index >= children.size()) {
                    return;
                }
                final Bookmark item = (Bookmark)children.elementAt(index);
                if (!item.enabled) {
                    return;
                }
                this.cursor = item;
                if (this.mode == -125) {
                    // Mode -125 closes first, then asks the current view to focus the entry's id.
                    this.reset();
                    this.host.currentView().focusEntry(this.cursor.id);
                }
                else {
                    final byte command = this.cursor.command;
                    // A leaf closes the menu and runs its command; an entry with children opens
                    // its submenu.
                    if (this.cursor.firstChild == null) {
                        this.reset();
                        this.runCommand(command);
                    }
                    else {
                        this.moveCursor(1);
                    }
                }
                children.removeAllElements();
            }
        }
        else if (Theme.touchMode == 1) {
            // Touch mode navigates the grid: keys 1 and 6 walk the ring to the nearest enabled
            // entry in the same column, 2 and 5 to the previous or next enabled entry, wrapping.
            if (!this.noSelection && this.cursor != null) {
                switch (key) {
                    case -7: {
                        this.reset();
                        break;
                    }
                    case -6:
                    case 8: {
                        this.selectItem();
                        break;
                    }
                    case 1: {
                        Bookmark above;
                        // With 5 columns and the cursor on the eighth entry, walking backwards
                        // reaches the third entry first, since it has the same x.
                        for (above = this.cursor.prev; this.cursor != above; above = above.prev) {
                            if (above.x == this.cursor.x && above.enabled) {
                                this.cursor = above;
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        Bookmark prev;
                        for (prev = this.cursor.prev; this.cursor != prev; prev = prev.prev) {
                            if (prev.enabled) {
                                this.cursor = prev;
                                break;
                            }
                        }
                        break;
                    }
                    case 5: {
                        Bookmark next;
                        for (next = this.cursor.next; this.cursor != next; next = next.next) {
                            if (next.enabled) {
                                this.cursor = next;
                                break;
                            }
                        }
                        break;
                    }
                    case 6: {
                        Bookmark below;
                        for (below = this.cursor.next; this.cursor != below; below = below.next) {
                            if (below.x == this.cursor.x && below.enabled) {
                                this.cursor = below;
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // fullRepaint stays true here, so repaint 62 is asked for as well.
                this.host.repaint(16);
            }
        }
        else {
            // List navigation: 1 or 50 and 6 or 56 step through the level, 2 or 52 goes up, 5 or
            // 54 goes into a submenu, -6, 8 or 53 select, -7 closes.
            switch (key) {
                case -7: {
                    this.reset();
                    break;
                }
                case -6:
                case 8:
                case 53: {
                    this.selectItem();
                    break;
                }
                case 1:
                case 50: {
                    this.moveSibling(-1);
                    // moveSibling has already asked for repaint 16, so the full repaint is
                    // skipped.
                    fullRepaint = false;
                    break;
                }
                case 2:
                case 52: {
                    this.moveCursor(-1);
                    break;
                }
                case 5:
                case 54: {
                    this.moveCursor(1);
                    fullRepaint = false;
                    break;
                }
                case 6:
                case 56: {
                    this.moveSibling(1);
                    fullRepaint = false;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        if (fullRepaint) {
            this.host.repaint(62);
        }
        this.host.serviceRepaints();
    }

    /**
     * Acts on the cursor entry: in mode -125 it closes and activates the entry id; a kind 16 entry
     * goes up a level, a leaf closes the menu and runs its command, and any other entry opens its
     * submenu.
     */
    private void selectItem() {
        if (this.cursor == null || !this.cursor.enabled) {
            return;
        }
        if (this.mode == -125) {
            this.reset();
            this.host.currentView().activateEntry(this.cursor.id, new int[1]);
            return;
        }
        final byte command = this.cursor.command;
        if (this.cursor.kind == 16) {
            this.moveCursor(-1);
        }
        else if (this.cursor.firstChild == null) {
            // Closing first restores the softkeys before the command runs; command -128 only
            // closes.
            this.reset();
            if (command != -128) {
                this.runCommand(command);
                if (this.mode == 0) {
                    // a hint is shown once, the first time one of these commands is used
                    if (this.hintPending) {
                        // Parallel tables: the command's index picks the string id, so command 12
                        // at index 2 shows string 437. Commands 23 and 28 share 439.
                        final int[] hintCommands = { 1, 11, 12, 14, 23, 21, 4, 28, 13 };
                        final int[] hintIds = { 435, 436, 437, 438, 439, 440, 441, 439, 442 };
                        boolean found = false;
                        int i = 0;
                        int hint = -1;
                        while (i < hintCommands.length) {
                            if (command == hintCommands[i]) {
                                hint = i;
                                found = true;
                                break;
                            }
                            ++i;
                        }
                        if (found) {
                            this.host.showToast(StringTable.get(hintIds[hint]));
                            // The flag is cleared only when a hint was shown; other commands leave
                            // it pending.
                            this.hintPending = false;
                        }
                    }
                }
            }
        }
        else {
            this.moveCursor(1);
        }
    }

    /**
     * Non-negative modes use the host's general handler; negative modes pass the mode along with
     * the command.
     */
    private void runCommand(final byte command) {
        if (this.mode >= 0) {
            this.host.runCommand(command);
        }
        else {
            this.host.runModeCommand(this.mode, command, null);
        }
    }

    /**
     * Direction 1 enters the first child when there is one and recomputes enabled flags for the
     * new level; -1 moves to the parent, or closes the menu at the top level. Other directions do
     * nothing.
     */
    private void moveCursor(final int direction) {
        if (direction != -1 && direction != 1) {
            return;
        }
        if (this.cursor == null) {
            return;
        }
        if (direction == 1) {
            if (this.cursor.firstChild != null) {
                this.cursor = this.cursor.firstChild;
            }
            // Also runs for a leaf, refreshing its own level, and may move the cursor to that
            // level's first enabled entry.
            this.updateSelection();
            this.host.repaint(16);
        }
        else if (direction == -1 && this.cursor.parent != null) {
            if (this.cursor.parent != this.root) {
                this.cursor = this.cursor.parent;
            }
            else {
                this.reset();
                this.host.repaint(62);
            }
        }
        if (Theme.touchMode == 1) {
            // In touch mode the back button is given the level's parent as its own, matching the
            // level shown.
            this.host.backButton.parent = this.cursor.parent;
        }
    }

    /**
     * Steps to the next or previous enabled entry in the ring. It relies on noSelection being
     * false, which means updateSelection found an enabled entry at this level.
     */
    private void moveSibling(final int direction) {
        if (this.noSelection) {
            return;
        }
        if (direction != -1 && direction != 1) {
            return;
        }
        if (this.cursor == null) {
            return;
        }
        do {
            if (direction == 1) {
                this.cursor = this.cursor.next;
            }
            else if (direction == -1) {
                this.cursor = this.cursor.prev;
            }
        } while (!this.cursor.enabled);
        this.host.repaint(16);
    }

    /**
     * Restores the saved softkeys, unhooks the menu from its session and clears the origin so the
     * next paint places it afresh. The session must be set, so this may only run once per open.
     */
    public final void reset() {
        this.active = 0;
        this.session.setSoftkeys(this.leftSoftKey, this.rightSoftKey);
        // The session's menu panel is cleared only if it still points to this menu.
        if (this.session.menuPanel == this) {
            this.session.menuPanel = null;
        }
        this.session = null;
        this.topY = -1;
        this.leftX = -1;
    }

    /**
     * Must run before keys or selection changes that use session. The left softkey stays; the
     * right becomes the host's cancel key until reset.
     */
    public final void open(final PageWindow session) {
        this.session = session;
        this.cursor = this.root.firstChild;
        this.leftSoftKey = session.getLeftSoftkey();
        this.rightSoftKey = session.getRightSoftkey();
        session.setSoftkeys(this.leftSoftKey, this.host.cancelKey);
        this.active = 1;
        this.updateSelection();
    }

    // opens the menu at the sub-menu of one of its items
    public final void open(final PageWindow session, final Bookmark item) {
        // open puts the cursor on the first top-level entry; it is then moved to item and into its
        // children, whose flags updateSelection computes.
        this.open(session);
        this.cursor = item;
        this.moveCursor(1);
    }

    /**
     * Marks the whole tree as not drawn before a new layout pass.
     */
    private final void clearLayout() {
        this.clearLayoutOf(this.root);
    }

    /**
     * Depth-first: children first, then the next sibling, stopping where the ring wraps to its
     * first child; setting -1 is what hitTest and paintBranch treat as unplaced. Recursion depth
     * grows with the number of entries.
     */
    private final void clearLayoutOf(final Bookmark bookmark) {
        if (bookmark == null) {
            return;
        }
        if (bookmark.firstChild != null) {
            this.clearLayoutOf(bookmark.firstChild);
        }
        // The root has no next, which stops the walk at the top.
        if (bookmark.next != null && bookmark.next != bookmark.parent.firstChild) {
            this.clearLayoutOf(bookmark.next);
        }
        bookmark.width = -1;
        bookmark.height = -1;
        bookmark.y = -1;
        bookmark.x = -1;
    }

    /**
     * Closes the menu if open, unlinks every entry made by insertItem and empties the root,
     * leaving the tree ready to be rebuilt.
     */
    public final void clear() {
        if (this.active == 1) {
            this.reset();
        }
        for (int i = 0; i < this.items.size(); ++i) {
            final Bookmark bookmark = (Bookmark)this.items.elementAt(i);
            bookmark.label = null;
            bookmark.next = null;
            bookmark.firstChild = null;
            bookmark.parent = null;
        }
        this.items.removeAllElements();
        this.root.firstChild = null;
        this.active = 0;
    }

    /**
     * Returns the entries of bookmark's level, itself included, in ring order from the first
     * child.
     */
    private static Vector childrenOf(final Bookmark bookmark) {
        final Vector children = new Vector(10);
        Bookmark sibling = bookmark.parent.firstChild;
        do {
            children.addElement(sibling);
        } while ((sibling = sibling.next) != bookmark.parent.firstChild);
        return children;
    }

    /**
     * Sets enabled for each entry of the cursor's level by rules that depend on mode, then moves
     * the cursor to the first enabled entry in ring order and sets noSelection when there is none.
     * Needs an open session for getResolvedPage.
     */
    private final void updateSelection() {
        final Vector children = childrenOf(this.cursor);
        final Deck deck = this.session.getResolvedPage();
        for (int i = 0; i < children.size(); ++i) {
            final Bookmark bookmark = (Bookmark)children.elementAt(i);
            switch (this.mode) {
                case -126: {
                    bookmark.enabled = true;
                    // In mode -126 only commands 1, 3 and 5 can be disabled, when the host input
                    // text is empty and its input state is not 2.
                    switch (bookmark.command) {
                        case 1:
                        case 3:
                        case 5: {
                            if (this.host.inputText.length() <= 0 && this.host.inputState != 2) {
                                bookmark.enabled = false;
                            }
                            continue;
                        }
                        default: {
                            continue;
                        }
                    }
                }
                case -125: {
                    bookmark.enabled = true;
                    // Mode -125 judges each entry by the command mapped from its id instead of its
                    // own command.
                    this.checkItem(bookmark, deck, KeyMapCanvas.commandFor(bookmark.id));
                    break;
                }
                case -122: {
                    bookmark.enabled = true;
                    final DownloadItem selected = ((DownloadScreen)this.host.mainView.content).selectedItem();
                    // Defaults for no selected download: state -2 and kind 0.
                    byte state = -2;
                    byte source = 0;
                    if (selected != null) {
                        state = selected.state;
                        source = selected.kind;
                    }
                    // In this switch, continue keeps the entry enabled and break reaches the line
                    // after the switch that disables it.
                    switch (bookmark.command) {
                        case -99:
                        case 4: {
                            // Commands -99 and 4 stay enabled only for a selected download of kind
                            // 1 in state 4 while syncing.
                            if (selected != null && source == 1 && state == 4 && DownloadScreen.isSyncing()) {
                                continue;
                            }
                            break;
                        }
                        case 1:
                        case 3: {
                            if (selected == null) {
                                break;
                            }
                            continue;
                        }
                        case 5:
                        case 6: {
                            if (selected != null && source == 1 && state == 4 && selected.progress() != 0 && DownloadScreen.isSyncing()) {
                                continue;
                            }
                            break;
                        }
                        case 10: {
                            // Command 10 needs a selection in a state other than 1 and 3; command
                            // 11 one in a state other than -1 and 0.
                            if (selected != null && state != 1 && state != 3) {
                                continue;
                            }
                            break;
                        }
                        case 11: {
                            if (selected != null && state != -1 && state != 0) {
                                continue;
                            }
                            break;
                        }
                        case 13: {
                            if (selected == null) {
                                break;
                            }
                            // For a kind 1 download, command 13 needs state 4 to 8 and syncing;
                            // downloads of other kinds only need a selection.
                            if (source == 1 && ((state != 6 && state != 5 && state != 7 && state != 4 && state != 8) || !DownloadScreen.isSyncing())) {
                                break;
                            }
                            continue;
                        }
                        case 14: {
                            if (DownloadScreen.hasItemsOfKind(2)) {
                                continue;
                            }
                            break;
                        }
                        case 17:
                        case 18: {
                            if (DownloadScreen.hasItemsOfKind(1)) {
                                continue;
                            }
                            break;
                        }
                        case 32:
                        case 33: {
                            if (selected != null && state != -1 && state != 0) {
                                continue;
                            }
                            break;
                        }
                        case 34: {
                            // State 2 only comes from a selected download, since the default is
                            // -2.
                            if (state == 2 && (((DownloadScreen)this.host.mainView.content).isUctFile(null) || FileHandle.extension(selected.fileName).equals(".uhtml") || Platform.supportsOpen())) {
                                continue;
                            }
                            break;
                        }
                        // Command 63 is switched off by either check and otherwise stays enabled.
                        case 63: {
                            if (Constants.networkMode != 1) {
                                bookmark.enabled = false;
                            }
                            if (!AppContext.isSupported(((DownloadScreen)this.host.mainView.content).selectedName())) {
                                bookmark.enabled = false;
                            }
                            continue;
                        }
                        default: {
                            continue;
                        }
                    }
                    bookmark.enabled = false;
                    break;
                }
                case -121: {
                    bookmark.enabled = true;
                    switch (bookmark.command) {
                        case 0:
                        case 102: {
                            // File browser mode: commands 0 and 102 need a selection, 3 a copied
                            // file.
                            if (((FileBrowser)this.host.currentView().content).hasSelection()) {
                                continue;
                            }
                            break;
                        }
                        case 3: {
                            if (((FileBrowser)this.host.currentView().content).hasCopiedFile()) {
                                continue;
                            }
                            break;
                        }
                        case 103: {
                            final Deck current = this.host.currentView().opener.getResolvedPage();
                            final byte[] bytes;
                            if ((bytes = (byte[])current.content()) == null) {
                                bookmark.enabled = false;
                            }
                            // Command 103 stays enabled when attribute 2 is found in the opener
                            // page's content.
                            if (AttributeReader.find(current.strings, bytes, 2) != null) {
                                continue;
                            }
                            break;
                        }
                        default: {
                            continue;
                        }
                    }
                    bookmark.enabled = false;
                    break;
                }
                case -120: {
                    bookmark.enabled = true;
                    Bookmark selected = null;
                    // Bookmarks with flag 2 count as no selection.
                    if (deck.owner instanceof BookmarkPage && (selected = ((BookmarkPage)deck.owner).selectedBookmark()) != null && Util.hasFlag(selected.flags, 2)) {
                        selected = null;
                    }
                    switch (bookmark.command) {
                        case 2:
                        case 13: {
                            // Moving a bookmark needs a neighbour in that direction: -1 for
                            // commands 2 and 13, 1 for 3 and 14.
                            if (selected == null || BookmarkPage.findSibling(selected, -1) == null) {
                                break;
                            }
                            continue;
                        }
                        case 3:
                        case 14: {
                            if (selected == null || BookmarkPage.findSibling(selected, 1) == null) {
                                break;
                            }
                            continue;
                        }
                        case 4: {
                            // Command 4 needs at least two bookmarks.
                            if (BookmarkPage.bookmarks.size() < 2) {
                                break;
                            }
                            continue;
                        }
                        case 6: {
                            if (selected == null || Util.hasFlag(selected.flags, 1)) {
                                break;
                            }
                            continue;
                        }
                        case 7: {
                            // Command 7 needs a previous history entry and no load in progress.
                            if (this.session.isLoading() || this.session.historyNeighbor(-1) == -1) {
                                break;
                            }
                            continue;
                        }
                        case 8: {
                            if (selected == null || Util.hasFlag(selected.flags, 1) || TextUtil.isFolderUrl(selected.url)) {
                                break;
                            }
                            continue;
                        }
                        case 9: {
                            if (selected == null || selected.url == null || TextUtil.isSystemUrl(selected.url) || Util.hasFlag(selected.flags, 1)) {
                                break;
                            }
                            continue;
                        }
                        case 11:
                        case 12:
                        case 15: {
                            if (selected == null) {
                                break;
                            }
                            continue;
                        }
                        default: {
                            continue;
                        }
                    }
                    bookmark.enabled = false;
                    break;
                }
                case 0:
                case 1: {
                    // Modes 0 and 1 judge entries by their own command.
                    this.checkItem(bookmark, deck, -1);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // The cursor moves to the first enabled entry even if its old entry is still enabled.
        boolean found = false;
        for (int j = 0; j < children.size(); ++j) {
            if (((Bookmark)children.elementAt(j)).enabled) {
                this.cursor = (Bookmark)children.elementAt(j);
                found = true;
                break;
            }
        }
        this.noSelection = !found;
        children.removeAllElements();
    }

    /**
     * Sets one entry's enabled flag from the command, which is mapped unless mapped is -1. In this
     * switch, return keeps the entry enabled and break reaches the last line, which disables it.
     * The first group of commands is never disabled here; unlisted commands stay enabled only
     * while the session is ready and not busy.
     */
    private final void checkItem(final Bookmark bookmark, final Deck deck, final int mapped) {
        bookmark.enabled = true;
        // Record under the page cursor, read up front; case 47 tests its first byte.
        final byte[] nodeData = Deck.recordOf(deck.currentNode, deck.cursorIndex);
        final int command = (mapped == -1) ? bookmark.command : mapped;
        switch (command) {
            case -127:
            case -103:
            case 0:
            case 5:
            case 23:
            case 33:
            case 34:
            case 38:
            case 45:
            case 66:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 102:
            case 122: {
                return;
            }
            case -104: {
                if (this.session.hasActiveLink() && !this.session.isBusy()) {
                    return;
                }
                bookmark.enabled = false;
                return;
            }
            case 8: {
                if (AppContext.savedPages.size() > 0 && !this.session.isBusy()) {
                    return;
                }
                bookmark.enabled = false;
                return;
            }
            case 9: {
                if (deck.action != null && !TextUtil.isSpecialUrl(deck.action) && !Util.isEmpty(Constants.settings[2])) {
                    return;
                }
                bookmark.enabled = false;
                return;
            }
            case 11: {
                // Forward needs a next page or a later history entry, with no load or busy state.
                if (!this.session.isLoading() && (deck.nextDeck != null || this.session.historyNeighbor(1) != -1) && !this.session.isBusy()) {
                    return;
                }
                bookmark.enabled = false;
                return;
            }
            case 12: {
                if (!this.session.isLoading() && this.session.historyNeighbor(-1) != -1 && !this.session.isBusy()) {
                    return;
                }
                bookmark.enabled = false;
                return;
            }
            case 14: {
                if (!this.session.isLoading() && deck != null && deck.previousDeck != null && !this.session.isBusy()) {
                    return;
                }
                bookmark.enabled = false;
                return;
            }
            case 21:
            case 22: {
                if (this.host.views.size() <= 1) {
                    break;
                }
                return;
            }
            case 24: {
                // Needs more than one view, except the case of exactly two where view 0 is current
                // and the second is the main view.
                if (this.host.views.size() > 1
                        && (this.host.views.size() != 2 || this.host.viewIndex != 0 || !this.host.views.elementAt(1).equals(this.host.mainView))) {
                    return;
                }
                bookmark.enabled = false;
                return;
            }
            case 25: {
                if (this.host.views.size() > 1 && this.host.currentView() != this.host.mainView) {
                    return;
                }
                bookmark.enabled = false;
                return;
            }
            case 91: {
                // Command 91 is disabled while busy and otherwise gets command 28's link check.
                if (this.session.isBusy()) {
                    bookmark.enabled = false;
                    return;
                }
                // falls through to the link check
            }
            case 28: {
                final String target;
                // The link target must be present, valid and non-empty.
                if ((target = deck.linkTarget()) == null || !TextUtil.isValidTarget(target) || target.length() == 0) {
                    bookmark.enabled = false;
                }
                return;
            }
            case 36: {
                if (deck != null && deck.currentNode != null && deck.cursorIndex != -1 && !this.session.isBusy()) {
                    final Vector attributes;
                    if ((attributes = deck.nodeAttributes(deck.currentNode, deck.cursorIndex, 0)) != null && attributes.size() > 0) {
                        final byte[] record = (byte[])attributes.elementAt(0);
                        final int size = Deck.readInt(record, 5);
                        // Enabled only for a media record with deck flag 3 off and storage on,
                        // when the page is cached or the size read at offset 5 exceeds sizeLimit.
                        // With sizeLimit 100, an uncached item of size 50 is disabled.
                        if (!Deck.isMediaType(record[0]) || deck.hasFlag(3) || Theme.storageMode == 0
                                || !deck.isCached() && (this.session.isBusy() || size <= AppContext.sizeLimit)) {
                            bookmark.enabled = false;
                        }
                        return;
                    }
                    bookmark.enabled = false;
                    return;
                }
                bookmark.enabled = false;
                return;
            }
            case 47: {
                if (deck != null && deck.currentNode != null && deck.cursorIndex != -1 && nodeData[0] == 14 && !this.session.isBusy() && !deck.hasFlag(14)) {
                    return;
                }
                bookmark.enabled = false;
                return;
            }
            case 48: {
                if (deck.action != null && deck.currentNode != null && deck.cursorIndex != -1 && !TextUtil.isSpecialUrl(deck.action) && !this.session.isBusy()) {
                    return;
                }
                bookmark.enabled = false;
                return;
            }
            case 56: {
                // Commands 56, 57 and 58 are disabled when the text size is already 2, 1 or 0, or
                // while busy.
                if (Theme.textSize != 2 && !this.session.isBusy()) {
                    return;
                }
                bookmark.enabled = false;
                return;
            }
            case 57: {
                if (Theme.textSize != 1 && !this.session.isBusy()) {
                    return;
                }
                bookmark.enabled = false;
                return;
            }
            case 58: {
                if (Theme.textSize != 0 && !this.session.isBusy()) {
                    return;
                }
                bookmark.enabled = false;
                return;
            }
            case 61: {
                if (Theme.storageMode != 0 && deck != null && deck.currentNode != null && deck.cursorIndex != -1 && !this.session.isBusy()) {
                    if (Deck.recordOf(deck.currentNode, deck.cursorIndex)[0] == 14 && deck.canSave(deck.currentNode, deck.cursorIndex)) {
                        return;
                    }
                    bookmark.enabled = false;
                    return;
                }
                bookmark.enabled = false;
                return;
            }
            case 63: {
                final String address;
                if ((address = deck.action) != null && !TextUtil.isSystemUrl(address) && !this.session.isBusy()) {
                    return;
                }
                bookmark.enabled = false;
                return;
            }
            case 64: {
                if (!this.session.isLoading() && deck != null && deck.previousDeck != null && !this.session.isBusy()) {
                    return;
                }
                bookmark.enabled = false;
                return;
            }
            case 67: {
                // Paired toggles: 67 is off when imageSetting is 0 and 68 when it is 1; 72 and 73
                // do the same for soundMode.
                if (Theme.imageSetting == 0) {
                    break;
                }
                return;
            }
            case 68: {
                if (Theme.imageSetting == 1) {
                    break;
                }
                return;
            }
            case 72: {
                if (Theme.soundMode == 0) {
                    break;
                }
                return;
            }
            case 73: {
                if (Theme.soundMode == 1) {
                    break;
                }
                return;
            }
            case 89: {
                if (SpanRegistry.getInstance().isActive() && !this.session.isBusy() && this.session.isReady(false)) {
                    return;
                }
                bookmark.enabled = false;
                return;
            }
            case 90: {
                // Starts disabled; an editable record of type 8 or 7 is enabled unless its
                // parameter 2 reads 3, and one of type 14 is enabled only when the view query
                // returns a result starting with 0.
                bookmark.enabled = false;
                if (this.session.isBusy()) {
                    return;
                }
                if (deck.isEditable(deck.currentNode, deck.cursorIndex)) {
                    final byte[] data;
                    if ((data = Deck.recordOf(deck.currentNode, deck.cursorIndex))[0] != 8 && data[0] != 7) {
                        if (data[0] == 14) {
                            final LayoutNode[] nodes = { deck.currentNode };
                            final int[] indexes = { deck.cursorIndex };
                            final byte[] result;
                            if ((result = deck.view.query(deck.currentNode, 32769L, nodes, indexes)) != null && result[0] == 0) {
                                bookmark.enabled = true;
                            }
                        }
                        return;
                    }
                    if (LayoutNode.readParam(data, Deck.TEXT_FIELD_PARAMS, 2) == 3) {
                        bookmark.enabled = false;
                        return;
                    }
                    bookmark.enabled = true;
                    return;
                }
                return;
            }
            case 96: {
                // Command 96 is disabled while the registry has a current name.
                if (!Util.isEmpty(SpanRegistry.getInstance().currentName())) {
                    break;
                }
                return;
            }
            default: {
                if (!this.session.isBusy() && this.session.isReady(false)) {
                    return;
                }
                break;
            }
        }
        // Reached only by a break in the switch.
        bookmark.enabled = false;
    }

    static {
        MultiME.classLoaded("bb");
        // With this order '0' is index 0, '*' index 10 and '#' index 11.
        ListMenu.keyChars = "0123456789*#";
        ListMenu.minItemWidth = 60;
    }

    /**
     * Sets the same static values as the static initializer, so they can be restored after
     * staticSuperCleaningRoutine.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bb");
        ListMenu.keyChars = "0123456789*#";
        ListMenu.minItemWidth = 60;
    }

    /**
     * Clears the statics; keyChars must be restored before a keypad key arrives in mode -125.
     */
    public static void staticSuperCleaningRoutine() {
        ListMenu.keyChars = null;
        ListMenu.minItemWidth = 0;
    }
}
