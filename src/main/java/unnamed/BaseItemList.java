/*
 * Keeps a selected row and a first visible row (top), and paints rows between a caption bar and a
 * bottom bar of the same height. The subclass supplies the row count, cell painting, row width and
 * back action. setRow clamps the row and scrolls it into view, and layout, paging and taps all go
 * through it. updateScroll runs on the widget's ticker and moves an over-long caption in 2 px
 * steps.
 */
package unnamed;

import multime.MultiME;

/**
 * A scrolling list of rows under a caption line. Rows are as tall as the item width (or the font). A
 * subclass paints a row's cells; a selectable row is drawn selected here. The caption scrolls when it is
 * too long. Tapping a row selects it; tapping elsewhere calls onBack().
 */
public abstract class BaseItemList extends BaseWidget {

    private String caption;
    private int captionOffset;
    private int row;
    private int top;

    static {
        MultiME.classLoaded("BaseItemList");
    }

    protected BaseItemList(String caption) {
        this.caption = caption;
    }

    public final int getRow() {
        return row;
    }

    /** Selects a row (kept in range) and scrolls it into view. */
    public final void setRow(int r) {
        // With 0 rows the min gives -1 and the max lifts it to 0, so row is 0 even when there is
        // nothing to select.
        row = Math.max(0, Math.min(r, getRowCount() - 1));
        int page = pageSize();
        // Scrolls only as far as needed. For example, with page 5, top 0 and row 7, top becomes 3,
        // so row 7 is the last visible line.
        if (row < top) {
            top = row;
        } else if (row >= top + page) {
            top = row - page + 1;
        }
        repaint();
    }

    public final void setCaption(String text) {
        caption = text;
        captionOffset = 0;
    }

    public final void scrollPage(int rows) {
        setRow(row + rows);
    }

    public final int pageSize() {
        // The space between the two bars is divided by the row height, and the result is never
        // below 1. For example, height 200 and font 14 give bar 16; a row height of 26 then gives
        // (200-32)/26 = 6.
        return Math.max(1, (getHeight() - 2 * bar()) / rowHeight());
    }

    private int bar() {
        return Painter.font.getHeight() + 2;
    }

    private int rowHeight() {
        // Only row 0's item width is read, so every row gets the same height.
        return Math.max(Painter.font.getHeight(), getRowCount() > 0 ? getItemWidth(0) : 0) + 2;
    }

    protected void resetSelection() {
        captionOffset = 0;
    }

    protected void layout() {
        setRow(row);
    }

    protected void paint(Painter g) {
        int w = getWidth();
        int bar = bar();
        int rh = rowHeight();
        int rows = getRowCount();
        drawFrame(g, style);
        g.setColor(Theme.colors[26]);
        g.fillRect(0, 0, w, bar);
        g.setColor(Theme.colors[33]);
        g.drawClippedString(caption, 2, 0, w - 4, bar, 1, 2, null, true, captionOffset);
        int y = bar;
        // Stops at the first row that would overlap the bottom bar.
        for (int r = top; r < rows && y + rh <= getHeight() - bar; r++) {
            if (r == row && isSelectable(r)) {
                g.fillShaded(Theme.colors[29], Theme.colors[56], 0, y, w - scrollbarWidth - 2, rh);
            }
            paintCells(g, r, y, 0, y + rh);
            y += rh;
        }
        if (rows > pageSize()) {
            g.drawScrollbar(w - scrollbarWidth - 1, bar, scrollbarWidth, getHeight() - 2 * bar, top, pageSize(), rows);
        }
    }

    protected void updateScroll() {
        // over is how many pixels the caption is wider than the width less 4 px of margin. The
        // offset grows by 2 each tick and goes back to 0 once it reaches over.
        int over = caption == null ? 0 : Painter.font.stringWidth(caption) - getWidth() + 4;
        if (over > 0) {
            captionOffset = captionOffset >= over ? 0 : captionOffset + 2;
            repaint();
        }
    }

    protected void pointerReleased(int x, int y) {
        // Taps inside the caption bar can still give r = top, because integer division truncates
        // toward zero. The range test below sends those taps, taps on the bottom bar and taps past
        // the last row to onBack.
        int r = top + (y - bar()) / rowHeight();
        if (y >= bar() && y < getHeight() - bar() && r < getRowCount()) {
            setRow(r);
        } else {
            onBack();
        }
    }

    protected abstract boolean isSelectable(int row);

    protected abstract void paintCells(Painter g, int row, int top, int x, int bottom);

    protected abstract int getItemWidth(int row);

    protected abstract int getRowCount();

    protected abstract void onBack();

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("BaseItemList");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
