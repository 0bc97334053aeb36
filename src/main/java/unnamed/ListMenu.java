package unnamed;

import java.util.Stack;
import java.util.Vector;

import multime.MultiME;

public final class ListMenu
{
    private Vector items;
    private AppContext host;
    public PageWindow session;
    public Command2 leftSoftKey;
    public Command2 rightSoftKey;
    private static String keyChars;
    private byte mode;
    public byte active;
    private Bookmark root;
    private Bookmark cursor;
    private boolean noSelection;
    public int cursorRow;
    public int topY;
    private int x;
    private int y;
    private boolean hintPending;
    public static int itemHeight;

    public ListMenu(AppContext host) {
        this(40, 0, host);
    }

    public ListMenu(int n, int mode, AppContext host, byte b) {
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
        this.cursorRow = -1;
        this.topY = -1;
        this.x = -1;
        this.y = -1;
        this.hintPending = true;
        this.items = new Vector(n);
        this.root = new Bookmark();
        this.host = host;
        this.mode = (byte)mode;
        this.root.label = "root";
    }

    public ListMenu(final int n, final int n2, final AppContext appContext) {
        this(n, n2, appContext, (byte)0);
    }

    public final Bookmark addItem(final String s, final byte b, final Bookmark bookmark) {
        return this.insertItem(s, 0, b, bookmark);
    }

    public final Bookmark insertItem(final String label, final int id, final int command, final Bookmark bookmark) {
        final Bookmark value = new Bookmark();
        value.label = label;
        value.id = (short) id;
        value.command = (byte)command;
        final Bookmark root = (bookmark == null) ? this.root : bookmark;
        value.parent = root;
        if (root.firstChild != null) {
            Bookmark next;
            for (next = root.firstChild; next.next != next.parent.firstChild; next = next.next) {}
            next.next = value;
            root.firstChild.prev = value;
            value.prev = next;
            value.next = root.firstChild;
        }
        else {
            root.firstChild = value;
            value.next = value;
            value.prev = value;
        }
        this.items.addElement(value);
        return value;
    }

    public final void paint(final Painter graphics2) {
        this.clearLayout();
        if (this.cursor == null) {
            this.cursor = this.root.firstChild;
        }
        final int font = Util.fontOf(graphics2.getFont());
        final int b = Util.charWidth(font);
        int fontHeight = Util.lineHeight(font);
        final int n = AppContext.screenWidth - 8;
        int n2 = 12;
        final int n3 = b * 4 + 12;
        final int n4 = n / n3;
        int n5 = 0;
        Bookmark bookmark = this.cursor.parent.firstChild;
        do {
            ++n5;
        } while ((bookmark = bookmark.next) != this.cursor.parent.firstChild);
        final int n6 = (n5 + n4 - 1) / n4;
        final int n8 = fontHeight + 10 + 3;
        int n7;
        int n10;
        // shrink the cell padding until the grid fits into three quarters of the screen
        do {
            n7 = fontHeight + 2 * n2;
            n10 = n7 * n6 + 3 * (n6 - 1);
            if (this.cursor.parent != null && this.cursor.parent != this.root) {
                n10 += n8;
            }
            n2 -= 2;
        } while (n10 > AppContext.screenHeight * 3 / 4 && n2 > 2);
        this.y = (this.topY = AppContext.contentBottom[0] - n10 - 2 - 6);
        final int cursorRow = 1;
        this.cursorRow = cursorRow;
        this.x = cursorRow;
        final int n11 = n - n3 * n4;
        final int n12 = n11 / n4;
        final int n13 = n11 % n4;
        final int n14 = n3 + n12;
        graphics2.setColor(Theme.colors[335]);
        graphics2.graphics.fillRect(this.x + 1, this.y + 1, AppContext.screenWidth - 4, n10 + 6 - 2);
        if (this.cursor.parent != null && this.cursor.parent != this.root) {
            graphics2.fillPaletteGradient(this.x + 1, this.y + 1, AppContext.screenWidth - 4, n8, Theme.colors, 337, 8);
            graphics2.setColor(Theme.colors[345]);
            graphics2.drawLine(this.x + 1, this.y + 1, this.x - 1 + AppContext.screenWidth - 4, this.y + 1, false);
            graphics2.setColor(Theme.colors[346]);
            graphics2.drawText(this.cursor.parent.label, this.x + 10 + 1, this.y + 1, AppContext.screenWidth - 4, n8, 1, 2, false);
            final int n15 = b * 2 + 12;
            fontHeight += 10;
            this.host.backButton.x = (short)(this.x + 3 + n - n15 - 1);
            this.host.backButton.y = (short)(this.y + 3);
            this.host.backButton.width = (short)n15;
            this.host.backButton.height = (short)fontHeight;
            this.paintItem(graphics2, this.host.backButton);
        }
        graphics2.setColor(Theme.colors[336]);
        graphics2.drawFrame(this.x, this.y, AppContext.screenWidth - 2, n10 + 6, 1, false);
        if (this.cursor.parent != null && this.cursor.parent != this.root) {
            this.y += n8 + 3;
        }
        else {
            this.y += 3;
        }
        this.x = 4;
        int n16 = 0;
        Bookmark bookmark2 = this.cursor.parent.firstChild;
        int n17 = n13;
        do {
            bookmark2.x = (short)this.x;
            bookmark2.y = (short)this.y;
            final int extra = (n17-- > 0) ? 1 : 0;
            bookmark2.height = (short)n7;
            bookmark2.width = (short)(n14 + extra - 2 - 1);
            this.paintItem(graphics2, bookmark2);
            bookmark2 = bookmark2.next;
            this.x += n14 + extra + 2 - 1;
            if (++n16 % n4 == 0) {
                this.x = 4;
                this.y += n7 + 3;
                n17 = n13;
            }
        } while (bookmark2 != this.cursor.parent.firstChild);
    }

    private void paintItem(final Painter graphics2, final Bookmark bookmark) {
        final boolean b = bookmark == this.cursor && bookmark.enabled;
        int n2;
        int n4;
        int n3;
        if (b) {
            if (bookmark.kind == 16) {
                n3 = Theme.colors[356];
                n2 = 357;
                n4 = 8;
            }
            else {
                n3 = Theme.colors[379];
                n2 = 369;
                n4 = 10;
            }
        }
        else if (bookmark.kind == 16) {
            n3 = Theme.colors[347];
            n2 = 348;
            n4 = 8;
        }
        else {
            n3 = bookmark.enabled ? Theme.colors[366] : Theme.colors[367];
            n2 = 365;
            n4 = 1;
        }
        graphics2.fillPaletteGradient(bookmark.x, bookmark.y, bookmark.width, bookmark.height, Theme.colors, n2, n4);
        graphics2.setColor(n3);
        graphics2.drawText(bookmark.label, bookmark.x, bookmark.y, bookmark.width, bookmark.height, 2, 2, false);
        if (bookmark.firstChild != null && bookmark.kind != 16) {
            final int n8 = bookmark.x + bookmark.width - 2;
            final int n9 = bookmark.y + bookmark.height - 9 - 2;
            final int[] colors = Theme.colors;
            int n10;
            if (bookmark == this.cursor) {
                n10 = 380;
            }
            else {
                n10 = 368;
            }
            graphics2.setColor(colors[n10]);
            graphics2.graphics.fillTriangle(n8, n9, n8, n9 + 9, n8 - 9, n9 + 9);
        }
    }

    public final void paintAll(final Painter graphics2) {
        this.clearLayout();
        this.x = this.cursorRow;
        this.y = this.topY;
        final Stack stack = new Stack();
        Bookmark bookmark;
        if ((bookmark = this.cursor) == null) {
            bookmark = (this.cursor = this.root.firstChild);
        }
        do {
            stack.push(bookmark);
        } while ((bookmark = bookmark.parent) != null && bookmark != this.root);
        while (stack.size() != 0) {
            this.paintBranch((Bookmark)stack.pop(), graphics2, stack.size() == 0);
        }
    }

    private final void paintBranch(final Bookmark bookmark, final Painter graphics2, final boolean b) {
        if (bookmark == null) {
            return;
        }
        final Bookmark bookmark2 = bookmark;
        final Bookmark firstChild = bookmark.parent.firstChild;
        final Vector vector = new Vector(8);
        final int font = Util.fontOf(graphics2.getFont());
        final int n = Util.lineHeight(font) + 2;
        int n2 = 99999;
        int n3 = 0;
        Bookmark bookmark3 = firstChild;
        final int n5 = Util.stringWidth(font, "9.");
        final int n6 = Util.charWidth(font) * 2 + 7;
        while (true) {
            int n8 = Util.stringWidth(font, bookmark3.label);
            if (this.mode != -125) {
                n8 += n5;
            }
            if ((this.mode == 0 || this.mode == 1) && KeyMapCanvas.keyCharsForCode((short)bookmark3.command) != null) {
                n8 += n6;
            }
            if (bookmark3.firstChild != null) {
                n8 += 7;
            }
            if (n3 < n8) {
                n3 = n8;
            }
            if (bookmark3 == bookmark2) {
                n2 = vector.size();
            }
            vector.addElement(bookmark3);
            if ((bookmark3 = bookmark3.next) == bookmark.parent.firstChild) {
                break;
            }
        }
        ListMenu.itemHeight = Util.charWidth(font) * 3;
        if (n3 < ListMenu.itemHeight) {
            n3 = ListMenu.itemHeight;
        }
        final int n9 = n3 + 10;
        final int n10 = n + 1;
        final int n11 = n10 * vector.size();
        final boolean b2 = AppContext.rightAligned && !Platform.isMirrored();
        final int n12 = AppContext.contentBottom[0] - Math.max(AppContext.headerBounds[1], AppContext.toolbarBounds[1]);
        final boolean b3 = n11 > n12;
        int n13;
        int n14;
        if (b3) {
            // one row is kept free for the scroll arrows
            n13 = n12 / n10 - 1;
            n14 = (n13 + 1) * n10;
            bookmark.parent.kind = 1;
        }
        else {
            n13 = vector.size();
            n14 = n11;
        }
        if (b2) {
            if (this.x == -1) {
                this.x = AppContext.screenWidth - n9 - 1;
            }
            else {
                this.x -= n9 - 2;
            }
        }
        else if (this.x == -1) {
            this.x = 1;
        }
        if (this.host.currentView().isExpanded() && AppContext.layoutMode == 2) {
            this.y = AppContext.contentBottom[0] - n14 - Util.lineHeight(AppContext.font) - 6;
        }
        else if (this.y == -1) {
            this.y = AppContext.contentBottom[0] - n14;
        }
        else if (this.y + n14 > AppContext.contentBottom[0] - 4) {
            this.y = AppContext.contentBottom[0] - 4 - n14;
            this.y = Math.max(this.y, Math.max(AppContext.headerBounds[1], AppContext.toolbarBounds[1]));
        }
        if (this.x < 0) {
            this.x = 0;
        }
        if (this.x + n9 > AppContext.screenWidth) {
            this.x = AppContext.screenWidth - n9;
        }
        if (this.y < 0) {
            this.y = 0;
        }
        final int[] colors = Theme.colors;
        graphics2.graphics.setColor(b ? colors[26] : colors[30]);
        graphics2.graphics.fillRect(this.x, this.y, n9, n14);
        graphics2.graphics.setColor(b ? colors[27] : colors[37]);
        graphics2.graphics.drawRect(this.x + 1, this.y + 1, n9 - 2, n14 - 2);
        graphics2.graphics.setColor(b ? colors[28] : colors[38]);
        graphics2.graphics.drawRect(this.x, this.y, n9, n14);
        int n15 = this.y;
        int n16 = 0;
        if (b3) {
            final int n17 = this.x + (n9 >> 1);
            final int n18 = this.y + (n10 >> 2);
            graphics2.graphics.setColor(b ? colors[33] : colors[34]);
            graphics2.graphics.drawLine(n17, n18, n17, n18);
            graphics2.graphics.drawLine(n17 - 1, n18 + 1, n17 + 1, n18 + 1);
            graphics2.graphics.drawLine(n17 - 2, n18 + 2, n17 + 2, n18 + 2);
            graphics2.graphics.drawLine(n17 - 3, n18 + 3, n17 + 3, n18 + 3);
            this.y += n10 >> 1;
            n16 = ((n2 - (n13 - 1) > 0) ? (n2 - (n13 - 1)) : 0);
        }
        int b4 = 49 + n16;
        for (int i = n16; i < n13 + n16; ++i) {
            final Bookmark bookmark4 = (Bookmark)vector.elementAt(i);
            bookmark4.x = (short)this.x;
            bookmark4.y = (short)this.y;
            bookmark4.width = (short)n9;
            bookmark4.height = (short)n10;
            final boolean b5 = i == n2;
            if (b5 && bookmark4.enabled) {
                n15 = this.y;
                graphics2.save();
                graphics2.fillGradient(new int[] { colors[29], colors[53], colors[54], colors[55], colors[56] }, this.x + 2, this.y + 2, n9 - 3, n10 - 3, false, 0, 5);
                graphics2.restore();
            }
            if (!bookmark4.enabled) {
                graphics2.setColor(b ? colors[31] : colors[39]);
            }
            else if (b5) {
                graphics2.setColor(b ? colors[32] : colors[52]);
            }
            else {
                graphics2.setColor(b ? colors[33] : colors[34]);
            }
            String s;
            if (this.mode != -125) {
                s = Util.labelOf(new String(new byte[] { (byte)b4, 46 }), bookmark4.label);
            }
            else {
                s = bookmark4.label;
            }
            graphics2.drawText(s, this.x + 4, this.y + 2, n9 - 3, n10 - 3, 1, 2, false);
            if (this.mode == 0 || this.mode == 1) {
                final char[] keys = KeyMapCanvas.keyCharsForCode((short)bookmark4.command);
                if (keys != null) {
                    final int b6 = Util.charWidth(font);
                    final int n19 = n10 - 5;
                    int keyX = this.x + n9 - b6 * 2 - 2 - 4;
                    final int keyY = this.y + 3;
                    final int[] array = new int[3];
                    if (!bookmark4.enabled) {
                        array[0] = colors[49];
                        array[1] = colors[50];
                        array[2] = colors[51];
                    }
                    else if (b5) {
                        array[0] = colors[46];
                        array[1] = colors[47];
                        array[2] = colors[48];
                    }
                    else {
                        array[0] = colors[43];
                        array[1] = colors[44];
                        array[2] = colors[45];
                    }
                    for (int n20 = 0; n20 < keys.length; ++n20) {
                        graphics2.setColor(array[0]);
                        graphics2.graphics.fillRect(keyX + 1, keyY + 1, b6 - 2, n19 - 2);
                        graphics2.drawFrame(keyX, keyY, b6, n19, 0, false);
                        graphics2.setColor(array[1]);
                        graphics2.graphics.drawLine(keyX + 1, keyY + 1, keyX + b6 - 2, keyY + 1);
                        graphics2.setColor(array[2]);
                        graphics2.drawText(new String(keys, n20, 1), keyX, keyY, b6, n19, 2, 2, false);
                        keyX += b6 + 3;
                    }
                }
            }
            ++b4;
            if (bookmark4.firstChild != null) {
                final int x2 = this.x + n9 - 6 + 3;
                final int y2 = this.y + (n10 >> 1);
                graphics2.save();
                graphics2.setColor(b5 ? colors[32] : (b ? colors[33] : colors[34]));
                graphics2.graphics.fillTriangle(x2, y2, x2 - 4, y2 - 4, x2 - 4, y2 + 4);
                graphics2.restore();
            }
            this.y += n10;
        }
        if (b3) {
            final int n22 = this.x + (n9 >> 1);
            final int n23 = this.y + (n10 >> 2);
            graphics2.setColor(b ? colors[33] : colors[34]);
            graphics2.graphics.drawLine(n22, n23, n22, n23);
            graphics2.graphics.drawLine(n22 - 1, n23 - 1, n22 + 1, n23 - 1);
            graphics2.graphics.drawLine(n22 - 2, n23 - 2, n22 + 2, n23 - 2);
            graphics2.graphics.drawLine(n22 - 3, n23 - 3, n22 + 3, n23 - 3);
        }
        if (b2) {
            this.y = n15;
        }
        else {
            this.y = n15;
            this.x += n9 - 2;
        }
        vector.removeAllElements();
    }

    public final void pointerEvent(final int n, final int n2, final int n3) {
        switch (n3) {
            case 0:
            case 1:
            case 2: {
                if (this.cursor == null) {
                    break;
                }
                final Vector vector = new Vector();
                Bookmark bookmark;
                if (this.cursor.kind == 16) {
                    bookmark = this.cursor.parent.firstChild;
                }
                else {
                    bookmark = this.cursor;
                }
                do {
                    vector.addElement(bookmark);
                } while ((bookmark = bookmark.parent) != null && bookmark != this.root);
                if (Theme.touchMode == 1) {
                    if (this.cursor.parent != null && this.cursor.parent != this.root) {
                        vector.addElement(this.host.backButton);
                    }
                    final Bookmark value = new Bookmark();
                    value.x = (short)this.cursorRow;
                    value.y = (short)this.topY;
                    value.width = (short)AppContext.screenWidth;
                    value.height = (short)(AppContext.contentBottom[0] - value.y);
                    value.kind = 32;
                    vector.addElement(value);
                }
                int hitTest = -1;
                final int[] array = { 0, 0 };
                while (vector.size() != 0) {
                    hitTest = this.hitTest((Bookmark)vector.elementAt(0), n, n2);
                    if (array[0] == 0 && hitTest == -1) {
                        array[0] = 1;
                    }
                    if (hitTest < 0) {
                        vector.removeElementAt(0);
                    }
                    else {
                        if (array[0] == 1) {
                            array[1] = 1;
                        }
                        break;
                    }
                }
                vector.removeAllElements();
                final int[] array2 = { hitTest, array[1] };
                if (array2[0] == -1 && n3 == 2) {
                    this.reset();
                    array2[1] = 1;
                }
                else if (array2[0] == 998 && n3 == 2) {
                    this.keyPressed(1);
                }
                else if (array2[0] == 999 && n3 == 2) {
                    this.keyPressed(6);
                }
                else if (array2[0] == 1000 && n3 == 2) {
                    this.keyPressed(8);
                }
                this.host.repaintPointer((array2[1] == 0) ? 16 : 62);
                break;
            }
            default: {
                break;
            }
        }
    }

    // 1000: item selected, 1001: hit without selection, 998/999: scroll area above/below, 10001: submenu open
    private final int hitTest(final Bookmark bookmark, final int n, final int n2) {
        if (bookmark == null) {
            return -1;
        }
        int index = -1;
        if (bookmark.kind == 16) {
            if (Util.contains(n, n2, bookmark.x, bookmark.y, bookmark.width, bookmark.height)) {
                index = 1000;
                this.cursor = bookmark;
                this.noSelection = false;
            }
            return index;
        }
        if (bookmark.kind == 32) {
            if (Util.contains(n, n2, bookmark.x, bookmark.y, bookmark.width, bookmark.height)) {
                index = 1001;
            }
            return index;
        }
        final Bookmark firstChild = bookmark.parent.firstChild;
        Bookmark bookmark2 = firstChild;
        final boolean b = bookmark.parent.kind == 1;
        boolean b2 = true;
        final int n3 = Util.lineHeight(AppContext.font) >> 1;
        do {
            if (bookmark2.x >= 0) {
                if (b) {
                    if (b2 && n2 >= bookmark2.y - n3 && n2 < bookmark2.y) {
                        if (bookmark.firstChild != null && bookmark.firstChild.x >= 0) {
                            return 10001;
                        }
                        return 998;
                    }
                    else if (bookmark2.next.x < 0 && n2 >= bookmark2.y + bookmark2.height && n2 < bookmark2.y + bookmark2.height + n3) {
                        if (bookmark.firstChild != null && bookmark.firstChild.x >= 0) {
                            return 10001;
                        }
                        return 999;
                    }
                    else {
                        b2 = false;
                    }
                }
                if (Util.contains(n, n2, bookmark2.x, bookmark2.y, bookmark2.width, bookmark2.height)) {
                    if (bookmark2.enabled) {
                        index = 1000;
                        this.cursor = bookmark2;
                        this.noSelection = false;
                    }
                    else {
                        index = 1001;
                    }
                    return index;
                }
            }
        } while ((bookmark2 = bookmark2.next) != firstChild);
        return index;
    }

    public final void keyPressed(final int n) {
        if (this.cursor == null) {
            if (this.active == 1) {
                this.reset();
            }
            return;
        }
        boolean b = true;
        if (this.noSelection) {
            if (n == 2 || n == 42) {
                this.moveCursor(-1);
                this.noSelection = false;
            }
            if (-7 == n) {
                this.reset();
                this.noSelection = false;
            }
        }
        else if (KeyCodes.isKeypadKey(n)) {
            if (this.mode != -125 && (n == 35 || n == 42)) {
                this.moveCursor((n == 42) ? -1 : 1);
            }
            else {
                final Vector children = childrenOf(this.cursor);
                int n2;
                if (this.mode == -125) {
                    n2 = ListMenu.keyChars.indexOf(n);
                }
                else {
                    n2 = "123456789".indexOf(n);
                }
                if (n2 == -1 || n2 >= children.size()) {
                    return;
                }
                final Bookmark cursor = (Bookmark)children.elementAt(n2);
                if (!cursor.enabled) {
                    return;
                }
                this.cursor = cursor;
                if (this.mode == -125) {
                    this.reset();
                    this.host.currentView().openEntry(this.cursor.id);
                }
                else {
                    final byte command = this.cursor.command;
                    if (this.cursor.firstChild == null) {
                        this.reset();
                        this.sendKey(command);
                    }
                    else {
                        this.moveCursor(1);
                    }
                }
                children.removeAllElements();
            }
        }
        else if (Theme.touchMode == 1) {
            if (!this.noSelection && this.cursor != null) {
                switch (n) {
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
                        Bookmark prev;
                        for (prev = this.cursor.prev; this.cursor != prev; prev = prev.prev) {
                            if (prev.x == this.cursor.x && prev.enabled) {
                                this.cursor = prev;
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        Bookmark prev2;
                        for (prev2 = this.cursor.prev; this.cursor != prev2; prev2 = prev2.prev) {
                            if (prev2.enabled) {
                                this.cursor = prev2;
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
                        Bookmark next2;
                        for (next2 = this.cursor.next; this.cursor != next2; next2 = next2.next) {
                            if (next2.x == this.cursor.x && next2.enabled) {
                                this.cursor = next2;
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                this.host.repaint(16);
            }
        }
        else {
            switch (n) {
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
                    b = false;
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
                    b = false;
                    break;
                }
                case 6:
                case 56: {
                    this.moveSibling(1);
                    b = false;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        if (b) {
            this.host.repaint(62);
        }
        this.host.flushRepaint();
    }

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
            this.reset();
            if (command != -128) {
                this.sendKey(command);
                if (this.mode == 0) {
                    final byte b = command;
                    final ListMenu listMenu = this;
                    // a hint is shown once, the first time one of these commands is used
                    if (listMenu.hintPending) {
                        final int[] array = { 1, 11, 12, 14, 23, 21, 4, 28, 13 };
                        final int[] array2 = { 435, 436, 437, 438, 439, 440, 441, 439, 442 };
                        boolean b2 = false;
                        int i = 0;
                        int n = -1;
                        while (i < array.length) {
                            if (b == array[i]) {
                                n = i;
                                b2 = true;
                                break;
                            }
                            ++i;
                        }
                        if (b2) {
                            listMenu.host.showHint(StringTable.get(array2[n]));
                            listMenu.hintPending = false;
                        }
                    }
                }
            }
        }
        else {
            this.moveCursor(1);
        }
    }

    private void sendKey(final byte b) {
        if (this.mode >= 0) {
            this.host.openScreen(b);
        }
        else {
            this.host.runModeCommand(this.mode, b, null);
        }
    }

    private void moveCursor(final int n) {
        if (n != -1 && n != 1) {
            return;
        }
        if (this.cursor == null) {
            return;
        }
        if (n == 1) {
            if (this.cursor.firstChild != null) {
                this.cursor = this.cursor.firstChild;
            }
            this.updateSelection();
            this.host.repaint(16);
        }
        else if (n == -1 && this.cursor.parent != null) {
            if (this.cursor.parent != this.root) {
                this.cursor = this.cursor.parent;
            }
            else {
                this.reset();
                this.host.repaint(62);
            }
        }
        if (Theme.touchMode == 1) {
            this.host.backButton.parent = this.cursor.parent;
        }
    }

    private void moveSibling(final int n) {
        if (this.noSelection) {
            return;
        }
        if (n != -1 && n != 1) {
            return;
        }
        if (this.cursor == null) {
            return;
        }
        do {
            if (n == 1) {
                this.cursor = this.cursor.next;
            }
            else if (n == -1) {
                this.cursor = this.cursor.prev;
            }
        } while (!this.cursor.enabled);
        this.host.repaint(16);
    }

    public final void reset() {
        this.active = 0;
        this.session.setSoftkeys(this.leftSoftKey, this.rightSoftKey);
        if (this.session.menuPanel == this) {
            this.session.menuPanel = null;
        }
        this.session = null;
        final int n = -1;
        this.topY = n;
        this.cursorRow = n;
    }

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
        this.open(session);
        this.cursor = item;
        this.moveCursor(1);
    }

    private final void clearLayout() {
        this.clearLayoutOf(this.root);
    }

    private final void clearLayoutOf(final Bookmark bookmark) {
        if (bookmark == null) {
            return;
        }
        if (bookmark.firstChild != null) {
            this.clearLayoutOf(bookmark.firstChild);
        }
        if (bookmark.next != null && bookmark.next != bookmark.parent.firstChild) {
            this.clearLayoutOf(bookmark.next);
        }
        bookmark.width = -1;
        bookmark.height = -1;
        bookmark.y = -1;
        bookmark.x = -1;
    }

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

    private static Vector childrenOf(final Bookmark bookmark) {
        final Vector vector = new Vector(10);
        Bookmark bookmark2 = bookmark.parent.firstChild;
        do {
            vector.addElement(bookmark2);
        } while ((bookmark2 = bookmark2.next) != bookmark.parent.firstChild);
        return vector;
    }

    private final void updateSelection() {
        new Vector(10);
        final Vector children = childrenOf(this.cursor);
        final Deck deck = this.session.getResolvedPage();
        for (int i = 0; i < children.size(); ++i) {
            final Bookmark bookmark = (Bookmark)children.elementAt(i);
            switch (this.mode) {
                case -126: {
                    bookmark.enabled = true;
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
                    this.checkItem(bookmark, deck, KeyMapCanvas.mapKeyCode(bookmark.id));
                    break;
                }
                case -122: {
                    bookmark.enabled = true;
                    final DownloadItem selected = ((DownloadScreen)this.host.mainView.content).selectedItem();
                    byte state = -2;
                    byte source = 0;
                    if (selected != null) {
                        state = selected.state;
                        source = selected.kind;
                    }
                    switch (bookmark.command) {
                        case -99:
                        case 4: {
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
                            if (state == 2 && (((DownloadScreen)this.host.mainView.content).isUctFile(null) || FileHandle.extension(selected.fileName).equals(".uhtml") || Platform.supportsOpen())) {
                                continue;
                            }
                            break;
                        }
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
                            final Deck current = this.host.currentView().childWindow.getResolvedPage();
                            final byte[] bytes;
                            if ((bytes = (byte[])current.content()) == null) {
                                bookmark.enabled = false;
                            }
                            if (AttributeReader.find(current.contentType, bytes, 2) != null) {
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
                    Bookmark bookmark2 = null;
                    if (deck.owner instanceof BookmarkPage && (bookmark2 = ((BookmarkPage)deck.owner).selectedBookmark()) != null && Util.hasFlag(bookmark2.flags, 2)) {
                        bookmark2 = null;
                    }
                    switch (bookmark.command) {
                        case 2:
                        case 13: {
                            if (bookmark2 == null || BookmarkPage.findSibling(bookmark2, -1) == null) {
                                break;
                            }
                            continue;
                        }
                        case 3:
                        case 14: {
                            if (bookmark2 == null || BookmarkPage.findSibling(bookmark2, 1) == null) {
                                break;
                            }
                            continue;
                        }
                        case 4: {
                            if (BookmarkPage.bookmarks.size() < 2) {
                                break;
                            }
                            continue;
                        }
                        case 6: {
                            if (bookmark2 == null || Util.hasFlag(bookmark2.flags, 1)) {
                                break;
                            }
                            continue;
                        }
                        case 7: {
                            if (this.session.isLoading() || this.session.historyNeighbor(-1) == -1) {
                                break;
                            }
                            continue;
                        }
                        case 8: {
                            if (bookmark2 == null || Util.hasFlag(bookmark2.flags, 1) || TextUtil.isFolderUrl(bookmark2.url)) {
                                break;
                            }
                            continue;
                        }
                        case 9: {
                            if (bookmark2 == null || bookmark2.url == null || TextUtil.isSystemUrl(bookmark2.url) || Util.hasFlag(bookmark2.flags, 1)) {
                                break;
                            }
                            continue;
                        }
                        case 11:
                        case 12:
                        case 15: {
                            if (bookmark2 == null) {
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
                    this.checkItem(bookmark, deck, -1);
                    break;
                }
                default: {
                    break;
                }
            }
        }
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

    private final void checkItem(final Bookmark bookmark, final Deck deck, final int n) {
        bookmark.enabled = true;
        final byte[] nodeData = Deck.recordOf(deck.currentNode, deck.cursorIndex);
        final int n2 = (n == -1) ? bookmark.command : n;
        switch (n2) {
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
                if (deck.action != null && !TextUtil.isSpecialUrl(deck.action) && !Util.isNullOrEmpty(Constants.settings[2])) {
                    return;
                }
                bookmark.enabled = false;
                return;
            }
            case 11: {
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
                if (this.session.isBusy()) {
                    bookmark.enabled = false;
                    return;
                }
                // falls through to the link check
            }
            case 28: {
                final String target;
                if ((target = deck.linkTarget()) == null || !TextUtil.isValidTarget(target) || target.length() == 0) {
                    bookmark.enabled = false;
                }
                return;
            }
            case 36: {
                if (deck != null && deck.currentNode != null && deck.cursorIndex != -1 && !this.session.isBusy()) {
                    final Vector attributes;
                    if ((attributes = deck.nodeAttributes(deck.currentNode, deck.cursorIndex, 0)) != null && attributes.size() > 0) {
                        final byte[] array = (byte[])attributes.elementAt(0);
                        final int size = Deck.readInt(array, 5);
                        if (!Deck.isMediaType(array[0]) || deck.hasFlag(3) || Theme.storageMode == 0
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
                if (deck != null && deck.currentNode != null && deck.cursorIndex != -1 && nodeData[0] == 14 && !this.session.isBusy() && !deck.hasFlag(14)
                        && !this.session.isBusy()) {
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
                            if ((result = deck.scripts.query(deck.currentNode, 32769L, nodes, indexes)) != null && result[0] == 0) {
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
        bookmark.enabled = false;
    }

    static {
        MultiME.classLoaded("bb");
        ListMenu.keyChars = "0123456789*#";
        ListMenu.itemHeight = 60;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bb");
        ListMenu.keyChars = "0123456789*#";
        ListMenu.itemHeight = 60;
    }

    public static void staticSuperCleaningRoutine() {
        ListMenu.keyChars = null;
        ListMenu.itemHeight = 0;
    }
}
