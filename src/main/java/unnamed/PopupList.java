/*
 * Draws a pop-up list of labelled items, each with an optional icon, and reports the chosen item's
 * id to its ItemModel. layout measures every item to fix the row height, panel size and position;
 * it must run before paint or selectItem rely on those values, and refresh reruns it.
 * selectedIndex and topIndex keep the highlighted row visible while keys move it. updateScroll,
 * called repeatedly, slides a selected label that is too wide for its row. Items with a null label
 * are drawn as separator lines.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import multime.MultiME;

public final class PopupList extends BaseWidget {

    private static final int CONTENT_PADDING = 2;

    private static final int SELF_PADDING = 4;

    public ItemModel model;

    /**
     * Pixels by which the marquee shifts the selected label left; 0 when it is not scrolling.
     */
    private int scrollOffset;

    /**
     * Index of the first visible item.
     */
    private int topIndex;

    /**
     * Calls of updateScroll since the marquee last moved or the selection changed.
     */
    private int scrollTicks;

    private int selectedIndex;

    private int rowHeight;

    /**
     * Pixel height of the list area, capped to the screen.
     */
    private int listHeight;

    private int panelWidth;

    private int panelX;

    private int panelY;

    private int iconWidth;

    private int maxTextWidth;

    static {
        MultiME.classLoaded("bi");
    }

    private int visibleRowCount() {
        // Rows that fit in listHeight, never more than the number of items.
        return Math.min(listHeight / rowHeight, model.items.size());
    }

    public PopupList(ItemModel model) {
        this.model = model;
    }

    protected final void setSoftKeys() {
        Screen.setSoftKey("j2", "q");
    }

    private int contentWidth() {
        // Text plus icon plus padding, at least minWidth and at most the screen width less frame,
        // scrollbar and margins.
        return Math.min(
                Math.max(maxTextWidth + iconWidth + CONTENT_PADDING + SELF_PADDING, minWidth),
                Screen.getWidth() - (6 + scrollbarWidth + 3 + 4));
    }

    protected final void resetSelection() {
        // Starts on the model's initial item with no marquee offset.
        selectedIndex = model.initialIndex;
        scrollOffset = 0;
        scrollTicks = 0;
    }

    protected final void layout() {
        scrollOffset = 0;
        scrollTicks = 0;

        Font f = Painter.font;

        rowHeight = f.getHeight();
        maxTextWidth = 0;
        iconWidth = 0;

        int sz = model.items.size();
        for (int i = 0; i < sz; i++) {

            ListItem item;
            item = model.getItem(i);

            // Separators count toward neither row height nor widths.
            if (item.label == null)
                continue;

            ItemIcon icon = item.icon;

            if (icon != null) {
                rowHeight = Math.max(rowHeight, icon.height);
                iconWidth = Math.max(iconWidth, icon.width);
            }

            maxTextWidth = Math.max(maxTextWidth, f.stringWidth(item.label));
        }

        // One extra pixel separates the rows.
        rowHeight++;
        rowHeight = Math.max(rowHeight, 0);

        int h = Screen.getHeight();
        int w = Screen.getWidth();
        int totalWidth = contentWidth();

        // The panel is at least a third of the screen wide and leaves at least 4 pixels spare.
        panelWidth = Math.max(w / 3, Math.min(totalWidth, w - SELF_PADDING));
        listHeight = Math.min(h - 5, rowHeight * model.items.size());
        // Centred horizontally, with one third of the spare height above the panel.
        panelX = (w - panelWidth) / 2 - 1;
        panelY = (h - listHeight) / 3;
        // Re-selecting clamps the index and recomputes topIndex for the new row count.
        selectItem(selectedIndex);
    }

    public final void refresh() {
        layout();
        repaint();
    }

    public final int getSelectedId() {
        return model.idAt(selectedIndex);
    }

    protected final void paint(Painter g) {
        int totalItems = model.items.size();
        int rows = visibleRowCount();
        // The scrollbar is drawn, and the frame widened, only when items outnumber visible rows.
        boolean scrolls = totalItems > rows;
        int totalWidth = contentWidth();
        int w = totalWidth + 2;
        int h = rowHeight * rows;

        int selectedIdx = this.selectedIndex;
        int rowTop = this.topIndex;

        if (scrolls)
            w += scrollbarWidth;

        int y = panelY;
        int x = panelX;

        drawFrame(g, style);

        g.setStyle(0);
        g.drawBox(x, y, w, h + 1 + 1, (byte) 29, (byte) 30, (byte) 28);
        x++;
        y++;
        g.setClip(x, y, w + 1, h + 1);

        if (scrolls)
            g.drawScrollbar(x + 1 + totalWidth, y, scrollbarWidth, h, rowTop, rows, totalItems);

        Font font = Painter.font;
        int rowWidth = contentWidth();
        int textWidth = rowWidth - (iconWidth + CONTENT_PADDING + SELF_PADDING);
        int iconX = x + 2 + iconWidth / 2;
        int iconY = y + 1 + (rowHeight - 1) / 2;
        int textX = x + 2 + iconWidth + 2;
        int textY = y + 1 + (rowHeight - 1) / 2 - font.getHeight() / 2;
        g.setFont(font);
        int index = this.topIndex;

        // Draws exactly rows rows starting at topIndex, each under its own clip.
        for (int curRow = rows; curRow > 0; curRow--) {
            g.setClip(x, y, rowWidth + 1, rowHeight + 1);
            if (selectedIdx == index) {
                g.setColor((byte) 32);
                int color = Painter.colorOf((byte) 32);
                g.fillShaded(color, Painter.shade(color, -32), x, y, rowWidth, rowHeight);
                g.setColor((byte) 33);
                g.drawRect(x, y, rowWidth, rowHeight);
            }
            ListItem item = model.getItem(index);
            g.drawIcon(item.icon, iconX, iconY);
            // Clips the text to its column so a long or scrolled label does not spill over the
            // icon or the frame.
            g.setClip(textX, y + 1 - 1, textWidth, rowHeight - 1 + 2);
            if (item.label == null) {
                // separator row
                int midY = y + rowHeight / 2;
                int right = x + rowWidth;
                g.setColor((byte) 28);
                g.drawLine(right - 5, midY, right - 3, midY + 1);
                g.drawLine(x + 3, midY + 1, right - 3, midY + 1);
                g.setColor((byte) 30);
                g.drawLine(x + 2, midY, right - 4, midY);
            } else if (selectedIdx == index) {
                g.setColor((byte) 34);
                // Only the selected label is offset by the marquee.
                g.drawString(item.label, textX - scrollOffset, textY, 20);
            } else {
                g.setColor((byte) 31);
                g.drawString(item.label, textX, textY, 20);
            }
            y += rowHeight;
            iconY += rowHeight;
            textY += rowHeight;
            index++;
        }
    }

    private int clampIndex(int i, int delta) {
        // Clamps i + delta to a valid index, giving 0 for an empty model.
        return Math.max(Math.min(i + delta, model.items.size() - 1), 0);
    }

    private void selectItem(int index) {
        // The clamped index becomes an id and then an index again through indexOfId, so the scroll
        // state resets only when the selected id really changes.
        index = model.idAt(clampIndex(index, 0));

        if (getSelectedId() != index) {
            selectedIndex = model.indexOfId(index);
            scrollOffset = 0;
            scrollTicks = 0;
            repaint();
        }

        int totalItems = model.items.size();
        int rows = visibleRowCount();
        boolean scrolls = totalItems > rows;

        if (!scrolls)
            topIndex = 0;
        else {
            // topIndex moves only as far as needed. Example with 10 items, 4 rows, top 0 and
            // selection 3: max(0, 3+2-4 = 1) = 1, min(1, 10-4 = 6) = 1, min(1, 3-1 = 2) = 1, so
            // rows 1 to 4 show with one row below the selection. Selecting 0 next gives min(1, 0)
            // = 0.
            int top = topIndex;
            top = Math.max(top, clampIndex(selectedIndex, 2 - rows));
            top = Math.min(top, clampIndex(totalItems, -rows));
            top = Math.min(top, clampIndex(selectedIndex, -1));
            topIndex = top;
        }

        repaint();
    }

    protected final void handleKey(int key, int mapped, int event) {

        // Up and down act on every event except 3 and wrap around; adding size - 1 steps back by
        // one without going negative. Example: with 5 items, up from index 0 gives 4 % 5 = 4.
        if (event != 3) {
            switch (mapped) {
            case 1048587: // up
            case 1048588: // down
                selectItem((selectedIndex + (1048588 == mapped ? 1
                        : model.items.size() - 1))
                        % model.items.size());
                return;
            }
        }

        // All other keys act only on event 1.
        if (event != 1)
            return;

        switch (key) {
        case Canvas.KEY_NUM1:
            selectItem(0);
            return;

        case Canvas.KEY_NUM3:
        // Moves a page of visibleRowCount rows; selectItem clamps the result to the ends of the
        // list.
        case Canvas.KEY_NUM9: {
            // page up / page down
            int offsetDir = (Canvas.KEY_NUM3 == key) ? -1 : 1;
            selectItem(selectedIndex + offsetDir * visibleRowCount());
            return;
        }

        case Canvas.KEY_NUM7:
            selectItem(model.items.size() - 1);
            return;

        // This key sends the selection, while 1048577 to 1048579 only dismiss the list.
        case 1048576:
            notifySelect(getSelectedId());
            return;

        case 1048577:
        case 1048578:
        case 1048579:
            dismiss();
            return;

        default:
            switch (mapped) {
            case 1048585:
            case 1048589:
                notifySelect(getSelectedId());
                return;
            case 1048586:
                dismiss();
                break;
            }
            return;
        }
    }

    protected final void updateScroll() {

        // At offset 0 the marquee waits 8 calls before moving, and labels that fit never move.
        // After that, each call slides the label 2 pixels. Once the end has passed by 10 pixels,
        // it holds for 4 calls and resets to 0, which starts the 8-call wait again.
        scrollTicks++;

        if (scrollOffset == 0 && scrollTicks < 8)
            return;

        int textWidth = Painter.font
                .stringWidth(model.getItem(selectedIndex).label);
        int ow = contentWidth();
        int cw = ow - (iconWidth + CONTENT_PADDING + SELF_PADDING);

        if (textWidth <= cw)
            return;

        // Every step sets scrollTicks to 0, so this end pause counts up from 0 to 4.
        if (scrollOffset + cw > textWidth + 10) {
            if (scrollTicks >= 4)
                scrollOffset = 0;
            else
                return;
        } else
            scrollOffset += 2;

        scrollTicks = 0;
        repaint();
    }

    private void notifySelect(int id) {
        // Hands this list and the id to the model, which handles the choice.
        model.select(this, id);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bi");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
