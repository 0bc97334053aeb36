/*
 * Shows a grid of icons with a caption for the selected cell and returns the value paired with
 * that cell. The constructor fits as many fixed-width cells per row as the width allows. The base
 * list tracks the current row and selectedColumn holds the column; row * columnCount + column
 * indexes labels, values and the icons of source. Arrow keys move the cell with wrap-around, and
 * closing the panel calls listener once.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import multime.MultiME;

public final class GridPicker extends BaseItemList {

    private int columnCount;
    private int cellWidth;
    /**
     * Column of the selected cell; the selected row is kept by the base list through setRow and
     * getRow.
     */
    private int selectedColumn;
    private int rowCount;
    private String[] labels;

    /**
     * Called by closePanel and then cleared.
     */
    public ChoiceListener listener;

    private ItemSource source;
    private String[] values;

    static {
        MultiME.classLoaded("bj");
    }

    public GridPicker(ItemSource source, String[] labels,
            String[] values) {
        super(null);

        this.source = source;
        this.labels = labels;
        this.values = values;

        int availableWidth = getWidth() - BaseWidget.scrollbarWidth - 2;

        // Each cell is the icon width plus 5 pixels.
        cellWidth = Math.max(0, source.width + 5);
        columnCount = availableWidth / cellWidth;
        // Rows round up. Example: 170 free pixels and 16-pixel icons give cells of 21 pixels and 8
        // columns, so 20 labels need 3 rows, the last holding 4.
        rowCount = (labels.length + columnCount - 1) / columnCount;
        selectCell(0, 0);
    }

    protected final boolean isSelectable(int row) {
        return false;
    }

    protected final void paintCells(Painter g, int row, int itemY,
            int itemX, int itemBottom) {
        int cellX = 2;
        int offset = columnCount * row;
        int iconCount = source.count();
        // Only the base list's current row draws a highlight, and only in selectedColumn.
        boolean selected = getRow() == row;

        // Stops at the end of labels, so the last row may be short.
        for (int col = 0; col < columnCount && offset < labels.length; col++, offset++) {
            int nextX = cellX + cellWidth;

            // The highlight is filled before the icon and the frame is drawn after it, so the
            // frame sits on top.
            if (selected && col == selectedColumn)
                if (UiFlags.rounded) {
                    g.setStyle(0);
                    g.setColor((byte) 41);
                    g.graphics.fillRoundRect(cellX, itemY, cellWidth - 1,
                            itemBottom - itemY - 1, 4, 4);
                } else {
                    int color = Painter.colorOf((byte) 2);
                    g.fillShaded(color, Painter.shade(color, -32), cellX, itemY, cellWidth - 1,
                            itemBottom - itemY - 1);
                }

            // Labels past source.count() still get a cell, but without an icon.
            if (offset < iconCount) {
                int iconX = cellX + cellWidth / 2;
                int iconY = (itemY + itemBottom) / 2;
                g.drawIcon(source.iconAt(offset), iconX, iconY);
            }

            if (selected && col == selectedColumn)
                if (UiFlags.rounded) {
                    g.setStyle(0);
                    g.setColor((byte) 13);
                    g.graphics.drawRoundRect(cellX, itemY, cellWidth - 1,
                            itemBottom - itemY - 1, 4, 4);
                } else {
                    g.setColor((byte) 13);
                    g.setStyle(1);
                    g.drawRect(cellX, itemY, cellWidth - 1, itemBottom - itemY
                            - 1);
                }

            cellX = nextX;
        }
    }

    public final String getSelectedValue() {
        // Uses the same index formula as selectCell.
        return values[getRow() * columnCount + selectedColumn];
    }

    private final void selectCell(int col, int row) {

        setRow(row);
        selectedColumn = col;
        int selectedItem = getRow() * columnCount
                + selectedColumn;

        // The caption changes only when the index names a label.
        if (labels.length > selectedItem) {
            setCaption(labels[selectedItem]);
        }
        repaint();
    }

    protected final int getItemWidth(int row) {
        return cellWidth;
    }

    protected final int getRowCount() {
        return rowCount;
    }

    protected final void handleKey(int key, int mapped, int event) {

        // Input with event code 3 is ignored entirely.
        if (3 == event) {
            return;
        }

        switch (key) {

        // This key closes the panel and notifies the listener, while 1048577 and 1048579 only
        // dismiss it.
        case 1048576:
            closePanel();
            return;

        case 1048577:
        case 1048579:
            dismiss();
            return;
        }

        int col;
        int row;
        int rows;

        row = getRow();
        col = selectedColumn;
        rows = rowCount;

        switch (mapped) {
        // Right moves along the row and then to the start of the next row; stepping past the last
        // label goes back to the first cell. Example with 8 columns and 20 labels: cell (3,2) is
        // index 19, right gives (4,2) = 20, so the result is (0,0).
        case 1048585: // right
            if (col < columnCount - 1) {
                col++;
            } else {
                col = 0;
                row++;
            }
            if (col + row * columnCount >= labels.length) {
                col = 0;
                row = 0;
            }
            break;

        // Left from (0,0) reaches row -1, which jumps to the column of the last label in row rows,
        // one beyond the end; the check after the switch pulls it back a row. Example: 20 labels
        // give (19 % 8, 3) = (3,3), then (3,2), which is index 19.
        case 1048586: // left
            if (col != 0) {
                col--;
            } else {
                col = columnCount - 1;
                row--;
            }
            if (row < 0) {
                col = (labels.length - 1) % columnCount;
                row = rows;
            }
            break;

        // Up from the top row goes to the bottom row one column to the left, or to the last column
        // from column 0. Example: up from (5,0) gives (4,2) = 20, which the final check turns into
        // (4,1).
        case 1048587: // up
            row--;
            if (row < 0) {
                row = rows - 1;
                col = (col == 0 ? columnCount : col) - 1;
            }
            break;

        // Down past the last label wraps to the top row of the next column, or to column 0 after
        // the last column. Example: (4,1) down gives (4,2) = 20, so the result is (5,0).
        case 1048588: // down
            row++;

            if (col + row * columnCount >= labels.length) {
                row = 0;
                col = col < columnCount - 1 ? col + 1 : 0;
            }
            break;

        case 1048589:
            closePanel();
            return;

        default:
            // Number keys move only the row, through the base list, and keep the column.
            switch (key) {
            case Canvas.KEY_NUM1:
                setRow(0);
                break;
            case Canvas.KEY_NUM3:
                scrollPage(-pageSize());
                break;
            case Canvas.KEY_NUM7:
                setRow(this.rowCount - 1);
                break;
            case Canvas.KEY_NUM9:
                scrollPage(pageSize());
                break;

            default:
                return;
            }
            row = getRow();
            break;
        }
        // Moves up a row when the cell lies past the last label, which happens only in or after
        // the short last row.
        if (labels.length <= col + row * columnCount) {
            row--;
        }
        selectCell(col, row);
    }

    /**
     * Back behaves like the close key and notifies the listener.
     */
    protected final void onBack() {
        closePanel();
    }

    private void closePanel() {
        // Without a listener nothing is dismissed or notified here; the listener is cleared either
        // way, so it fires at most once.
        if (listener != null) {
            dismiss();
            listener.onChoice(this);
        }
        listener = null;
    }

    protected final void setSoftKeys() {
        Screen.setSoftKey("j2", "t");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bj");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
