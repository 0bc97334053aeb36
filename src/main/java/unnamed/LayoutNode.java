/*
 * Lays out and paints a tree of page records: each node keeps its own record in data and holds
 * children that are either raw byte[] records or nested LayoutNode objects. Layout starts from a
 * dirty mark set by propagateLayoutMark or relayout. layoutContent then measures children
 * (measureNode, measureRecord, applySize), flows inline items into lines through the Deck's shared
 * items vector and flowLines, and hands table nodes to layoutTable, which sizes columns from
 * collectRows. Positions and sizes are packed into the record bytes at offsets 1 and 5 as a 12-bit
 * high part and a 20-bit low part. paint walks the same tree, translating to each node's origin
 * and dispatching on the type byte at record[0]; paintHighlight outlines a group of records.
 * Layout must run before painting, because the painters read positions and sizes from the packed
 * values the layout wrote.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * The node is both the layout engine and the painter for its subtree. The static helpers work on
 * any record and need only the Deck that owns its styles, texts and images.
 */
public final class LayoutNode {

    static {
        // Reports the class load to MultiME with the same key that staticClinitSuperClone passes.
        MultiME.classLoaded("bc");
    }

    /**
     * Children in document order, each either a LayoutNode or a byte[] record. Only the first
     * childCount slots are meaningful, and the layout loops read each child's record through
     * Deck.recordOf.
     */
    public Object[] children;
    /**
     * Number of live entries in children; indexOfChild and every loop stop here rather than at the
     * array length.
     */
    public short childCount;
    /**
     * Enclosing node, null at the root. propagateLayoutMark climbs it, and paintBackgroundImage
     * looks this node up in it to key the image cache.
     */
    public LayoutNode parent;
    /**
     * The node's own record. It holds the type byte at offset 0, packed x/y at 1 and packed
     * width/height at 5. At 9 is a short giving the length of the attribute area, which starts at
     * 11; the type's params read by readParam come after that area.
     */
    public byte[] data;
    /**
     * Lowest child index whose layout is out of date. 32767 means there is nothing to do and makes
     * layoutContent return at once. -32768 makes layoutContent skip every child while still
     * recomputing the node's own size.
     */
    public short layoutMark;

    public LayoutNode() {
        children = null;
        childCount = 0;
        parent = null;
        data = null;
        // Starts clean: a new node is laid out only after something marks it.
        layoutMark = 32767;
        // Starts with room for 16 children.
        children = new Object[16];
    }

    /**
     * Lowers the dirty mark on this node and its ancestors. At each step up, the mark becomes the
     * index of the current node inside its parent, so every ancestor records where in its child
     * list the change lies. The climb stops early when a node already has a mark at or below the
     * new one, since an earlier call marked its ancestors. Example: marking a child with 0 whose
     * parent holds it at index 3 sets the child to 0 and the parent to 3.
     */
    public final void propagateLayoutMark(int mark) {
        LayoutNode node = this;
        while (mark < node.layoutMark) {
            node.layoutMark = (short) mark;
            if (node.parent == null) {
                break;
            }

            mark = node.parent.indexOfChild(node);
            node = node.parent;
        }
    }

    /**
     * Sets this node's mark to 0 unless it is already 0 or negative, and sets every descendant
     * node's mark to 0. The whole subtree is then laid out from its first child on the next pass.
     * Raw record children carry no mark and are left alone.
     */
    private void resetLayoutMarks(Object unused) {
        if (this.layoutMark > 0) {
            this.layoutMark = 0;
        }

        for (int i = 0; i < this.childCount; ++i) {
            if (this.children[i] instanceof LayoutNode) {
                ((LayoutNode) this.children[i]).layoutMark = 0;
                ((LayoutNode) this.children[i]).resetLayoutMarks(null);
            }
        }

    }

    /**
     * Marks the path to the root first, so layout reaches this node from above, and then dirties
     * the whole subtree below it.
     */
    public final void relayout() {
        this.propagateLayoutMark(0);
        this.resetLayoutMarks(null);
    }

    /**
     * Looks up a child by identity, not equals, scanning from the last live child backwards;
     * returns -1 when the object is not a direct child.
     */
    public final int indexOfChild(Object child) {
        int i = this.childCount - 1;

        while (i >= 0) {
            if (this.children[i] == child) {
                return i;
            }

            --i;
        }

        return -1;
    }

    /**
     * Lays out the children within limit_width and stores this node's final width and height in
     * data. Inline children collect in deck_data.items from firstItem on and are placed one line
     * at a time by flowLines. Kind-38 children and nested nodes are laid out recursively at the
     * content width and stacked with collapsed margins. Nested calls share the items vector but
     * flush their own entries before returning. Flag bit 1 routes type-19 children to layoutTable
     * and ignores this node's own width attributes; flag bit 2 stops applySize on record children.
     */
    public final void layoutContent(int limit_width, int flags, Deck deck_data) {
        if (this.layoutMark == 32767) {
            return;
        }
        // The mark is saved and cleared before any child work. A propagateLayoutMark call made
        // during this pass, as the image check near the loop end makes, therefore leaves the node
        // dirty for a later pass instead of being wiped here.
        short startMark = this.layoutMark;
        this.layoutMark = 32767;
        int tagIndex = findTagIndex(this.data);
        int explicitWidth = 0;
        int gaps = 0;
        int spacing = 0;
        // With flag bit 1 set, explicitWidth, spacing and gaps stay 0, so the node takes the full
        // limit width.
        if (tagIndex != -1 && !Util.hasFlag(flags, 1)) {
            explicitWidth = getIntAttr(42, tagIndex, deck_data, limit_width);
            spacing = getLeftSpacing(this.data, deck_data, limit_width) + getRightSpacing(this.data, deck_data, limit_width);
            gaps = getLeftMargin(this.data, deck_data, limit_width) + getRightMargin(this.data, deck_data, limit_width);
        }
        // The node's own kind decides whether it shrinks to fit its content.
        int ownKind = getChildKind(this, deck_data);
        int preferredWidth;
        // Java precedence reads this as (no flag bit 1 and kind 50) or kind 41 or kind 37. Those
        // kinds shrink to their measured preferred width. Flag bit 2 is added because measureNode
        // already ran applySize on the record children, so they are not resized again below.
        if (!Util.hasFlag(flags, 1) && ownKind == 50 || ownKind == 41 || ownKind == 37) {
            preferredWidth = measureNode(this, deck_data, limit_width, true, false)[0];
            flags |= 2;
        } else if (explicitWidth > 0) {
            preferredWidth = explicitWidth + spacing;
        } else {
            preferredWidth = limit_width - gaps;
        }
        // Clamps the chosen width into 0..limit_width - gaps. Example: limit 240, gaps 10,
        // explicit width 300 with spacing 4 give preferred 304 and avail_width 230.
        int avail_width = Math.max(0, Math.min(limit_width - gaps, preferredWidth));
        // Stores the new width now and keeps the previous height, so the packed size already holds
        // this pass's width while the children are processed. The height is written after the last
        // line.
        setPackedValue(this.data, 5, avail_width, getPackedLow(this.data, 5));
        // A mark of -32768 sets startIndex to 32767, which is past any short child count, so no
        // child is visited. Any other mark restarts from child 0.
        int startIndex = startMark == -32768 ? 32767 : 0;
        int minLineHeight = 0;
        if (tagIndex != -1) {
            minLineHeight = getIntAttr(12, tagIndex, deck_data, 0);
        }
        // Without a positive line-height attribute, the minimum line is 1.2 times the font line
        // height, rounded up by the +9. A 14-pixel font gives (168 + 9) / 10 = 17.
        if (minLineHeight <= 0) {
            minLineHeight = (Util.lineHeight(resolveFont(deck_data, tagIndex)) * 12 + 9) / 10;
        }
        int textOffset = -1;
        // Content box: y starts below the top spacing, x at the left spacing, and the content
        // width excludes both horizontal spacings.
        int y = getTopSpacing(this.data, deck_data);
        int leftSpacing = getLeftSpacing(this.data, deck_data, limit_width);
        int rightSpacing = getRightSpacing(this.data, deck_data, limit_width);
        int lineX = leftSpacing;
        int contentWidth = avail_width - leftSpacing - rightSpacing;
        char[] text = null;
        int font = 0;
        // Items at or beyond this index belong to this node's current line. Anything below was
        // queued by an enclosing node and is left for it.
        int firstItem = deck_data.items.size();
        int remainingWidth = contentWidth;
        int index = startIndex;
        while (index < this.childCount) {
            byte[] record;
            // Records that are not layout tags take no space and are skipped.
            if (!Deck.isLayoutTag((record = Deck.recordOf(this, index))[0])) {
                index++;
                continue;
            }
            int childTag = findTagIndex(record);
            int kind;
            // For kinds 37, 41 and 50, the child's own horizontal margins come off the width left
            // on the current line before it is placed.
            if ((kind = getChildKind(this.children[index], deck_data)) == 37 || kind == 41 || kind == 50) {
                remainingWidth = remainingWidth - getLeftMargin(record, deck_data, contentWidth) - getRightMargin(record, deck_data, contentWidth);
            }
            // Record children get their size refreshed from attributes or image data, unless this
            // node was already measured under flag bit 2.
            if (this.children[index] instanceof byte[] && !Util.hasFlag(flags, 2)) {
                applySize(record, contentWidth, deck_data);
            }
            switch (record[0]) {
                // Text record: it is wrapped into one run per line, and the loop stays on the same
                // index until every character is placed.
                case 0: {
                    // text is null only when a new text record starts. While a text is being split
                    // across lines, the char array, the offset and the font persist between
                    // iterations.
                    if (text == null) {
                        text = getTextChars(record, deck_data);
                        textOffset = 0;
                        font = resolveFont(deck_data, childTag);
                    }
                    int textLeft = getLeftSpacing(record, deck_data, contentWidth);
                    int textRight = getRightSpacing(record, deck_data, contentWidth);
                    // When even the first character cannot fit inside the content width less the
                    // text padding, the content width is widened to the limit width less this
                    // node's spacing, so wrapping can progress.
                    if (contentWidth - textLeft - textRight < Util.charWidth(font, text[0])) {
                        remainingWidth = contentWidth = limit_width - leftSpacing - rightSpacing;
                    }
                    // If the padding alone uses up what is left on the line, the line is flushed
                    // and the text starts on a fresh one.
                    if (remainingWidth <= textLeft + textRight) {
                        y = flowLines(deck_data, y, lineX, contentWidth, minLineHeight, remainingWidth, firstItem);
                        remainingWidth = contentWidth;
                    }
                    // wrapText reads and updates wrapState. Index 2 is preset to the full content
                    // width; once the call returns, it is taken as the width of the run that was
                    // placed.
                    deck_data.wrapState[2] = contentWidth;
                    int nextOffset;
                    // The return value is the offset after the placed run, -1 to drop the text, or
                    // the same offset when nothing fit.
                    if ((nextOffset = Util.wrapText(text, textOffset, remainingWidth, font, deck_data.wrapState)) > textOffset) {
                        textOffset = nextOffset;
                        Vector runs = deck_data.tempRects;
                        int runWidth = deck_data.wrapState[2] += textLeft + textRight;
                        int runHeight = Util.lineHeight(font);
                        // Each run is an 11-byte record of type 120. It holds the packed size at
                        // offset 5, the packed position at 1 (filled in later by flowLines), and
                        // at 9 the text offset where the run ends, which paintText reads back as
                        // the run boundary.
                        byte[] run = new byte[11];
                        run[0] = 120;
                        Deck.writeShort(run, 9, (short) textOffset);
                        setPackedValue(run, 5, runWidth, runHeight);
                        runs.addElement(run);
                        // Text remains, so this run is queued as a {record, run} pair: flowLines
                        // positions the run while taking styles from the record. The line is then
                        // flushed and the loop repeats on the same record.
                        if (textOffset < text.length) {
                            deck_data.items.addElement(new byte[][]{record, (byte[]) deck_data.tempRects.lastElement()});
                            y = flowLines(deck_data, y, lineX, contentWidth, minLineHeight, remainingWidth - deck_data.wrapState[2], firstItem);
                            remainingWidth = contentWidth;
                            continue;
                        }
                        // The whole text is placed: keep its line runs with the record
                        int runIndex = readParam(record, Deck.TEXT_PARAMS, 1);
                        int runCount;
                        // A single run means the text fits on one line. Its packed position and
                        // size (bytes 1 to 8) are copied into the record itself, the record is
                        // queued on its own, and any run array an earlier pass stored for it is
                        // cleared.
                        if ((runCount = deck_data.tempRects.size()) == 1) {
                            System.arraycopy((byte[]) deck_data.tempRects.elementAt(0), 1, record, 1, 8);
                            if (runIndex != -1) {
                                deck_data.lineRuns.setElementAt(null, runIndex);
                            }
                        } else {
                            // Several runs are kept as an array in deck_data.lineRuns, and param 1
                            // of the text record holds its slot. The first pass appends a new
                            // slot; later passes overwrite the old one. The last run is queued as
                            // a pair because the earlier runs were already placed line by line.
                            byte[][] lines = new byte[deck_data.tempRects.size()][];
                            for (int i = 0; i < runCount; i++) {
                                lines[i] = (byte[]) deck_data.tempRects.elementAt(i);
                            }
                            if (runIndex == -1) {
                                writeParam(record, Deck.TEXT_PARAMS, 1, deck_data.lineRuns.size());
                                deck_data.lineRuns.addElement(lines);
                            } else {
                                deck_data.lineRuns.setElementAt(null, runIndex);
                                deck_data.lineRuns.setElementAt(lines, runIndex);
                            }
                        }
                        if (runCount > 1) {
                            deck_data.items.addElement(new byte[][]{record, (byte[]) deck_data.tempRects.lastElement()});
                        } else {
                            deck_data.items.addElement(record);
                        }
                        // Resetting text makes the next iteration load the following record. The
                        // width of the last run is charged to the line, so later inline items
                        // follow it.
                        text = null;
                        index++;
                        deck_data.tempRects.removeAllElements();
                        remainingWidth -= deck_data.wrapState[2];
                        continue;
                    }
                    // wrapText gave up on this text: its runs are discarded and layout moves on.
                    if (nextOffset == -1) {
                        text = null;
                        deck_data.tempRects.removeAllElements();
                        index++;
                        continue;
                    }
                    // Nothing fit. Zeroing the remaining width makes the next pass through this
                    // record flush the line before retrying, because 0 never exceeds the padding.
                    remainingWidth = 0;
                    continue;
                }
                // Type 2 forces a line break.
                case 2:
                    y = flowLines(deck_data, y, lineX, contentWidth, minLineHeight, remainingWidth, firstItem);
                    remainingWidth = contentWidth;
                    index++;
                    continue;
                default: {
                    // Type 25 with param 1 equal to 1 takes no space; measureNode skips it the
                    // same way.
                    if (record[0] == 25 && readParam(record, Deck.BREAK_PARAMS, 1) == 1) {
                        index++;
                        continue;
                    }
                    if (this.children[index] instanceof LayoutNode) {
                        // Kind 38 starts on its own line, so the pending inline items are flushed
                        // before it is laid out.
                        if (kind == 38) {
                            y = flowLines(deck_data, y, lineX, contentWidth, minLineHeight, remainingWidth, firstItem);
                            remainingWidth = contentWidth;
                        }
                        if (record[0] == 19 && Util.hasFlag(flags, 1)) {
                            ((LayoutNode) this.children[index]).layoutTable(contentWidth, flags, deck_data);
                        } else {
                            ((LayoutNode) this.children[index]).layoutContent(contentWidth, flags, deck_data);
                        }
                    }
                    // A kind-38 child stacks vertically. Its top margin counts only when the
                    // previous child is not a node, because between two adjacent nodes the gap is
                    // already the larger of the bottom margin and the next node's top margin.
                    // Example: bottom margin 8 and next top margin 12 give a 12-pixel gap, not 20.
                    if (kind == 38) {
                        if (index == 0 || !(this.children[index - 1] instanceof LayoutNode)) {
                            y += getTopMargin(record, deck_data);
                        }
                        int offset = -1;
                        int recordTag;
                        if ((recordTag = findTagIndex(record)) != -1) {
                            int marginKind = deck_data.styles.kind(recordTag, 25);
                            int marginValue = deck_data.styles.value(recordTag, 25);
                            // Style 25 with kind 16 and value 1 centres the block: content width
                            // 200 and block width 120 give an offset of 40. Otherwise the
                            // attribute-25 value, the one getLeftMargin reads, is the offset. A
                            // record with no tag keeps offset -1 and sits at lineX.
                            if (marginKind == 16 && marginValue == 1) {
                                // centered block
                                offset = contentWidth - getPackedHigh(record, 5) >> 1;
                            } else {
                                offset = getIntAttr(25, recordTag, deck_data, contentWidth);
                            }
                        }
                        setPackedValue(record, 1, offset == -1 ? lineX : lineX + offset, y);
                        // The next y is the block's bottom plus the margin gap described above.
                        int bottom = y + getPackedLow(record, 5);
                        int gap = getBottomMargin(record, deck_data);
                        if (index + 1 < this.childCount && this.children[index + 1] instanceof LayoutNode) {
                            gap = Math.max(gap, getTopMargin(((LayoutNode) this.children[index + 1]).data, deck_data));
                        }
                        y = bottom + gap;
                    } else {
                        // Inline record or other kind: when its width exceeds what is left on the
                        // line, the line is flushed first. Then the record is queued, and its
                        // width, if positive, is charged to the line.
                        int itemWidth;
                        if ((itemWidth = getPackedHigh(record, 5)) > remainingWidth) {
                            y = flowLines(deck_data, y, lineX, contentWidth, minLineHeight, remainingWidth, firstItem);
                            remainingWidth = contentWidth;
                        }
                        deck_data.items.addElement(record);
                        if (itemWidth > 0) {
                            remainingWidth -= itemWidth;
                        }
                    }
                    index++;
                    int recordFlags;
                    // A measurable record whose flags lack bits 1 and 2, while Theme.imageSetting
                    // is nonzero and deck flag 32 is set, marks this node dirty again from the
                    // next child. A later layout pass then runs here once more.
                    if (Deck.isMeasurable(record[0]) && Theme.imageSetting != 0 && !Util.hasFlag(recordFlags = Deck.flagsOf(record), 1)
                            && !Util.hasFlag(recordFlags, 2) && Util.hasFlag(deck_data.flags, 32)) {
                        propagateLayoutMark(index);
                    }
                    continue;
                }
            }
        }
        // Flushes the last line; the returned y is the bottom of the content.
        int contentHeight = flowLines(deck_data, y, lineX, contentWidth, minLineHeight, remainingWidth, firstItem);
        int endTag;
        // Adds bottom spacing, built like getTopSpacing: attribute 40 plus attribute 32 when style
        // 36 is nonzero. Style 36 and attribute 32 are the pair paintBackground uses as the bottom
        // border's style and width.
        int height = contentHeight + ((endTag = findTagIndex(this.data)) != -1
                ? getIntAttr(40, endTag, deck_data, 0) + (deck_data.styles.value(endTag, 36) == 0 ? 0 : getIntAttr(32, endTag, deck_data, 0))
                : 0);
        if (tagIndex != -1) {
            // The style-43 value, scaled against 0, is a lower bound on the height.
            height = Math.max(height, deck_data.styles.scaledValue(tagIndex, 43, 0));
        }
        setPackedValue(this.data, 5, avail_width, height);
    }

    /**
     * Refreshes a record's packed size in place, writing it only when hasSize ends up true. A
     * measurable record lacking a width or height attribute takes its size from decoded image
     * data. If no data is loaded and Deck.isSizedByAttr holds, it gets a fallback size: 18x14
     * without alt text, otherwise the alt text width plus 18 (at most half the view width) by at
     * least 14. Example: 60-pixel alt text on a 240-pixel view gives 78 wide.
     */
    private static void applySize(byte[] tagData, int width_limit, Deck deck_data) {
        if (!Deck.isEmptyTag(tagData[0]) && tagData[0] != 2) {
            boolean hasSize = Deck.isSizedByAttr(tagData);
            int width = getPackedHigh(tagData, 5);
            int height = getPackedLow(tagData, 5);
            int attrIdx = findTagIndex(tagData);
            int attrWidth = getIntAttr(42, attrIdx, deck_data, width_limit);
            int attrHeight = getIntAttr(43, attrIdx, deck_data, 0);
            if (Deck.isMeasurable(tagData[0]) && (attrWidth == 0 || attrHeight == 0)) {
                // Any exception while reading the image params or data is swallowed, leaving the
                // previous size in place.
                try {
                    int imageIndex = readParam(tagData, tagData[0] == 3 ? Deck.INPUT_PARAMS : Deck.OTHER_PARAMS, 0);
                    int recordFlags;
                    // The image lookup runs only when the record's flags have neither bit 1 nor
                    // bit 2 set.
                    if (!Util.hasFlag(recordFlags = Deck.flagsOf(tagData), 1) && !Util.hasFlag(recordFlags, 2)) {
                        int[] size = null;
                        byte[] imageBytes;
                        if ((imageBytes = (byte[]) deck_data.imageData.elementAt(imageIndex)) != null) {
                            // Decoded image data yields the size and marks the record resolved.
                            size = Util.parseIntArray(imageBytes);
                            hasSize = true;
                            Deck.markResolved(tagData);
                        } else if (Deck.isSizedByAttr(tagData)) {
                            size = new int[2];
                            String alt;
                            if (Util.isEmpty(alt = Util.readText(tagData, readParam(tagData, tagData[0] == 3 ? Deck.INPUT_PARAMS : Deck.OTHER_PARAMS, 1)))) {
                                size[0] = 18;
                                size[1] = 14;
                            } else {
                                byte font = Util.fontOf(0, 8);
                                size[0] = Math.min(Util.stringWidth(font, alt) + 18, deck_data.viewWidth / 2);
                                size[1] = Math.max(14, Util.lineHeight(font));
                            }
                        }
                        if (size != null && size[0] > 0 && size[1] > 0) {
                            width = size[0];
                            height = size[1];
                        }
                    }
                } catch (Exception e) {
                }
            } else {
                // Otherwise attributes drive the size. A width of kind 1 also counts as a size,
                // and horizontal spacing (attributes 41 and 39) is added to an explicit width. The
                // result is capped at width_limit minus the horizontal margins (25 and 23), and an
                // explicit height gets vertical spacing 38 and 40 added.
                if (attrIdx != -1 && deck_data.styles.kind(attrIdx, 42) == 1) {
                    hasSize = true;
                }
                int horizontalSpacing = getIntAttr(41, attrIdx, deck_data, width_limit) + getIntAttr(39, attrIdx, deck_data, width_limit);
                int horizontalGap = getIntAttr(25, attrIdx, deck_data, width_limit) + getIntAttr(23, attrIdx, deck_data, width_limit);
                if (hasSize) {
                    if (attrWidth > 0) {
                        width = attrWidth + horizontalSpacing;
                    }
                    width = Math.min(width, width_limit - horizontalGap);
                    if (attrHeight > 0) {
                        height = attrHeight + getIntAttr(38, attrIdx, deck_data, width_limit) + getIntAttr(40, attrIdx, deck_data, width_limit);
                    }
                }
                // Type-13 records with a tag and a negative style 51 grow to fit their label,
                // using text width plus 10 and line height plus 6 as minimums.
                if (tagData[0] == 13) {
                    String label = AttributeReader.readText(deck_data.strings, tagData);
                    if (attrIdx != -1) {
                        int font = resolveFont(deck_data, attrIdx);
                        if (deck_data.styles.value(attrIdx, 51) < 0) {
                            width = Math.max(width, Util.stringWidth(font, label) + 10);
                            height = Math.max(height, Util.lineHeight(font) + 6);
                        }
                    }
                }
                // A measurable record that ends with a positive size is marked resolved.
                if (Deck.isMeasurable(tagData[0]) && width > 0 && height > 0) {
                    Deck.markResolved(tagData);
                }
            }
            if (hasSize) {
                setPackedValue(tagData, 5, width, height);
            }
        }
    }

    /**
     * Lays out a table node. Column widths come from the per-column figures of collectRows; each
     * row is stacked from the top spacing, and each cell is laid out at its columns' width and
     * vertically aligned in the row. When the column minimums cannot fit, the method returns
     * before placing any row or writing the table size.
     */
    private void layoutTable(int width_limit, int flags, Deck deck_data) {
        int tagIndex = findTagIndex(this.data);
        Object[] table = this.collectRows(deck_data, width_limit);
        Object[][][] cells = (Object[][][]) table[0];
        int[][] columns = (int[][]) table[1];
        LayoutNode[] rowNodes = (LayoutNode[]) table[2];
        int rowCount = ((int[]) table[3])[0];
        int columnCount = ((int[]) table[3])[1];
        if (rowCount > 0 && columnCount > 0) {
            int[] columnWidths = new int[columnCount];
            int leftSpacing = getLeftSpacing(this.data, deck_data, width_limit);
            int rightSpacing = getRightSpacing(this.data, deck_data, width_limit);
            // Available width excludes margins and spacing on both sides.
            int available = width_limit - getLeftMargin(this.data, deck_data, width_limit) - getRightMargin(this.data, deck_data, width_limit) - leftSpacing - rightSpacing;
            int fixedWidth = getIntAttr(42, tagIndex, deck_data, width_limit);
            int tableWidth = 0;
            int minTotal = 0;
            int percentTotal = 0;
            int fixedTotal = 0;
            int flexMin = 0;
            int flexMax = 0;
            int percentSpace = 0;
            int extra = 0;
            int useMax = 0;
            int useMin = 0;
            int otherMax = 0;
            int otherMin = 0;
            // Percent columns are accepted left to right while their sum stays at most 100; a
            // column that would push past 100 loses its percent and joins the others. Example: 60%
            // then 50% keeps 60 and turns the second into an ordinary column. Non-percent columns
            // split into fixed ones (fixedTotal) and flexible ones (flexMin, flexMax).
            for (int col = 0; col < columnCount; col++) {
                minTotal += columns[col][1];
                if (columns[col][2] > 0 && percentTotal <= 100 - columns[col][2]) {
                    percentTotal += columns[col][2];
                } else {
                    if (columns[col][2] > 0) {
                        columns[col][2] = 0;
                    }
                    otherMax += columns[col][0];
                    otherMin += columns[col][1];
                    if (columns[col][3] > 0) {
                        fixedTotal += columns[col][3];
                    } else {
                        flexMin += columns[col][1];
                        flexMax += columns[col][0];
                    }
                }
            }
            if (minTotal > available) {
                return;
            }
            // An explicit width larger than the minimum total becomes the table width. An explicit
            // width that does not exceed it puts every column at its minimum.
            if (minTotal < fixedWidth && fixedWidth > 0) {
                tableWidth = fixedWidth;
            } else if (fixedWidth > 0) {
                useMin = 1;
                tableWidth = minTotal;
            }
            if (useMin == 0) {
                int flowWidth;
                // With percent columns and no set width, the table is made just wide enough for
                // the other columns' share to hold their max widths, rounded up. Example: otherMax
                // 90 with 40% taken gives (9000 + 59) / 60 = 150, whose 60% is 90. The available
                // width is used instead when it is not larger, or when the percents total 100.
                if (percentTotal != 0) {
                    if (tableWidth == 0) {
                        int needed;
                        if (percentTotal != 100 && (needed = (otherMax * 100 + 99 - percentTotal) / (100 - percentTotal)) < available) {
                            tableWidth = needed;
                        } else {
                            tableWidth = available;
                        }
                    }
                    // The non-percent share of the table, never below those columns' minimums; the
                    // rest of the table goes to percent columns.
                    if ((flowWidth = tableWidth * (100 - percentTotal) / 100) < otherMin) {
                        flowWidth = otherMin;
                    }
                    percentSpace = tableWidth - flowWidth;
                } else {
                    // Without percents, the table takes the flexible max plus the fixed widths
                    // when that is strictly less than the available width, else the available
                    // width.
                    if (tableWidth == 0) {
                        if (flexMax + fixedTotal < available) {
                            tableWidth = flexMax + fixedTotal;
                        } else {
                            tableWidth = available;
                        }
                    }
                    flowWidth = tableWidth;
                }
                // There are three cases. If everything fits at max width, the slack is spread. If
                // minimums plus fixed widths overflow, fixed columns are given up from the right.
                // Otherwise minimums fit and the slack above them is spread.
                if (flexMax + fixedTotal <= flowWidth) {
                    useMax = 1;
                    extra = flowWidth - flexMax - fixedTotal;
                } else if (flexMin + fixedTotal > flowWidth) {
                    // shrink fixed columns from the right until the minimums fit
                    int reduced = 0;
                    // Each fixed column from the right drops its fixed width, giving back its
                    // excess over its minimum, until the total fits; the column where it fits gets
                    // its minimum plus the leftover. Example: flowWidth 100, flexMin 40, fixed A
                    // (50, min 20) then B (40, min 30). B gives back 10, leaving 120, still too
                    // wide. A gives back 30, leaving 90, so A gets 20 + 10 = 30, and B, no longer
                    // fixed, sits at its minimum of 30.
                    for (int col = columnCount - 1; col >= 0; col--) {
                        if (columns[col][3] > 0) {
                            reduced += columns[col][3] - columns[col][1];
                            columns[col][3] = 0;
                            if (flexMin + fixedTotal - reduced < flowWidth) {
                                columns[col][3] += columns[col][1] + flowWidth - (flexMin + fixedTotal - reduced);
                                break;
                            }
                        }
                    }
                    extra = 0;
                } else {
                    extra = flowWidth - flexMin - fixedTotal;
                }
            }
            // Widths are assigned in column order. A percent column takes its share of the
            // remaining percent space, at least its minimum. Subtracting as it goes leaves
            // rounding leftovers to the last one, so 60 pixels for two 20% columns gives 30 and
            // 30.
            for (int col = 0; col < columnCount; col++) {
                if (useMin != 0) {
                    columnWidths[col] = columns[col][1];
                } else if (columns[col][2] > 0) {
                    columnWidths[col] = percentSpace * columns[col][2] / percentTotal;
                    columnWidths[col] = Math.max(columns[col][1], columnWidths[col]);
                    percentSpace -= columnWidths[col];
                    percentTotal -= columns[col][2];
                } else if (columns[col][3] > 0) {
                    columnWidths[col] = columns[col][3];
                } else {
                    // Flexible columns start at max or min and get slack in proportion to their
                    // max-minus-min spread, again subtracting as they go. When the remaining
                    // spreads sum to zero, the whole slack goes to the first column whose max
                    // differs from its min.
                    if (useMax != 0) {
                        columnWidths[col] = columns[col][0];
                    } else {
                        columnWidths[col] = columns[col][1];
                    }
                    if (flexMax != flexMin) {
                        int share = extra * (columns[col][0] - columns[col][1]) / (flexMax - flexMin);
                        columnWidths[col] += share;
                        extra -= share;
                        flexMax -= columns[col][0];
                        flexMin -= columns[col][1];
                    } else if (columns[col][0] != columns[col][1] && extra > 0) {
                        columnWidths[col] += extra;
                        extra = 0;
                    }
                }
            }
            int topSpacing;
            // Rows stack from the top spacing. row counts only row-node children (type 20), in the
            // same order collectRows used.
            int y = topSpacing = getTopSpacing(this.data, deck_data);
            int row = 0;
            for (int child = 0; child < this.childCount; child++) {
                if (this.children[child] instanceof LayoutNode && ((LayoutNode) this.children[child]).data[0] == 20) {
                    int rowHeight = 0;
                    int cellX = 0;
                    int column = 0;
                    // The row is placed at the left spacing and the current y; its cells are
                    // placed relative to it, starting at x 0.
                    setPackedValue(rowNodes[row].data, 1, leftSpacing, y);
                    LayoutNode rowNode = (LayoutNode) this.children[child];
                    for (int k = 0; k < rowNode.childCount; k++) {
                        if (rowNode.children[k] instanceof LayoutNode && ((LayoutNode) rowNode.children[k]).data[0] == 21) {
                            int colSpan = 1;
                            int rowSpan = 1;
                            LayoutNode cell;
                            // The grid slot for this column holds the cell and its {rowSpan,
                            // colSpan}. A cell spanning columns adds up the widths of all its
                            // columns.
                            if ((cell = (LayoutNode) cells[row][column][0]) != null) {
                                colSpan = ((int[]) cells[row][column][1])[1];
                                rowSpan = ((int[]) cells[row][column][1])[0];
                            }
                            int cellWidth = 0;
                            for (int s = 0; s < colSpan; s++) {
                                cellWidth += columnWidths[column + s];
                            }
                            // Only single-row cells set the row height here; row-spanning cells
                            // are reconciled in the column pass below.
                            if (cell != null) {
                                setPackedValue(cell.data, 1, cellX, 0);
                                cell.layoutContent(cellWidth, flags, deck_data);
                                if (rowSpan == 1) {
                                    rowHeight = Math.max(rowHeight, getPackedLow(cell.data, 5));
                                }
                            }
                            // When the slot does not hold child k, or is empty but marked as
                            // covered by a row span, child k is visited again. The next grid
                            // column is then matched against the same child.
                            if (rowNode.children[k] != cell && cell != null || cell == null && cells[row][column][1] == this) {
                                k--;
                            }
                            cellX += cellWidth;
                            column += colSpan;
                        } else {
                            setPackedValue(Deck.recordOf(this, child), 1, 4095, 1048575);
                        }
                    }
                    // Right edge of the row, used for its packed width.
                    int rowRight = leftSpacing + cellX;
                    for (int col = 0; col < columnCount; col++) {
                        LayoutNode cell;
                        if ((cell = (LayoutNode) cells[row][col][0]) != null) {
                            int cellTag = findTagIndex(cell.data);
                            int cellHeight = getPackedLow(cell.data, 5);
                            int rowSpan = ((int[]) cells[row][col][1])[0];
                            int spannedHeight = 0;
                            int remainder = 0;
                            // A cell spanning rows is stored in its last row. spannedHeight adds
                            // the height of the first cell found in each row above within the
                            // span, and the current row grows so the cell fits. Example: a
                            // 50-pixel cell over two rows, with 20 pixels above and 18 here, gives
                            // remainder 30 and a temporary row height of 50.
                            if (rowSpan > 1) {
                                for (int up = 1; up < rowSpan; up++) {
                                    for (int other = 0; other < columnCount; other++) {
                                        if (cells[row - up][other][0] != null) {
                                            spannedHeight += getPackedLow(((LayoutNode) cells[row - up][other][0]).data, 5);
                                            break;
                                        }
                                    }
                                }
                                int max;
                                remainder = max = Math.max(cellHeight - spannedHeight, rowHeight);
                                rowHeight = max + spannedHeight;
                            }
                            // A cell whose height differs from its row's is shifted by style 60:
                            // 115 (the default) and 111 centre it, 58 moves it to the bottom, and
                            // any other value leaves it at the top. The shift is applied to each
                            // layout record inside, or to every line run of split text, and the
                            // cell takes the row height.
                            if (cellHeight != rowHeight) {
                                int align = 115;
                                if (cellTag != -1) {
                                    align = deck_data.styles.value(cellTag, 60);
                                }
                                int offset = 0;
                                if (align != 115 && align != 111) {
                                    if (align == 58) {
                                        offset = rowHeight - cellHeight;
                                    }
                                } else {
                                    offset = rowHeight - cellHeight >> 1;
                                }
                                for (int n = 0; n < cell.childCount; n++) {
                                    byte[] record;
                                    if (Deck.isLayoutTag((record = Deck.recordOf(cell, n))[0]) && record[0] != 2) {
                                        int runIndex;
                                        byte[][] runs;
                                        if (record[0] == 0 && (runs = (runIndex = readParam(record, Deck.TEXT_PARAMS, 1)) == -1 ? null
                                                : (byte[][]) deck_data.lineRuns.elementAt(runIndex)) != null) {
                                            for (int r = 0; r < runs.length; r++) {
                                                setPackedValue(runs[r], 1, getPackedHigh(runs[r], 1), getPackedLow(runs[r], 1) + offset);
                                            }
                                        } else {
                                            setPackedValue(record, 1, getPackedHigh(record, 1), getPackedLow(record, 1) + offset);
                                        }
                                    }
                                }
                                setPackedValue(cell.data, 5, getPackedHigh(cell.data, 5), rowHeight);
                            }
                            // The spanning cell's own row node, its parent, gets the full spanned
                            // height, and this row keeps only the part below the rows above.
                            if (rowSpan > 1) {
                                setPackedValue(cell.parent.data, 5, getPackedHigh(cell.parent.data, 5), rowHeight);
                                rowHeight = remainder;
                            }
                        }
                    }
                    y += rowHeight;
                    setPackedValue(rowNodes[row++].data, 5, rowRight - leftSpacing, rowHeight);
                } else {
                    // Non-row children between rows keep their x and are stacked at the current y
                    // by their height.
                    byte[] record = Deck.recordOf(this, child);
                    setPackedValue(record, 1, getPackedHigh(record, 1), y);
                    y += getPackedLow(record, 5);
                }
            }
            // Final size: the table width plus horizontal spacing, and a height of the bottom of
            // the last row plus the top spacing once more.
            setPackedValue(this.data, 5, tableWidth + leftSpacing + rightSpacing, y + topSpacing);
        }
    }

    // Returns the cell grid, per column {max width, min width, percent, fixed width}, the row nodes and {rows, columns}.
    private Object[] collectRows(Deck deck_data, int width_limit) {
        // The first pass sizes the grid. A row's width is the sum of its column spans. Each
        // row-spanning cell raises a counter that is added to the widest-row check, and the
        // counter drops by one per row. The second pass fills the slots and the column measures.
        int rowCount = 0;
        int columnCount = 0;
        int row = 0;
        int widthKind = 0;
        int widthValue = 0;
        int pendingSpans = 0;
        for (int child = 0; child < this.childCount; child++) {
            if (this.children[child] instanceof LayoutNode && ((LayoutNode) this.children[child]).data[0] == 20) {
                rowCount++;
                int columnsInRow = 0;
                LayoutNode rowNode = (LayoutNode) this.children[child];
                for (int k = 0; k < rowNode.childCount; k++) {
                    if (rowNode.children[k] instanceof LayoutNode && ((LayoutNode) rowNode.children[k]).data[0] == 21) {
                        int span = readParam(((LayoutNode) rowNode.children[k]).data, Deck.SPAN_PARAMS, 0);
                        int width = 1;
                        if (span > 0) {
                            width = span;
                        } else if (span < 0) {
                            pendingSpans++;
                        }
                        columnsInRow += width;
                    }
                }
                columnCount = Math.max(columnCount, columnsInRow + pendingSpans);
                if (pendingSpans > 0) {
                    pendingSpans--;
                }
            }
        }
        Object[][][] cells = new Object[rowCount][columnCount][2];
        int[][] columns = new int[columnCount][4];
        LayoutNode[] rowNodes = new LayoutNode[rowCount];
        for (int child = 0; child < this.childCount; child++) {
            if (this.children[child] instanceof LayoutNode && ((LayoutNode) this.children[child]).data[0] == 20) {
                LayoutNode rowNode = (LayoutNode) this.children[child];
                rowNodes[row] = rowNode;
                int column = 0;
                int repeat = 0;
                for (int k = 0; k < rowNode.childCount; k++) {
                    if (rowNode.children[k] instanceof LayoutNode && ((LayoutNode) rowNode.children[k]).data[0] == 21) {
                        LayoutNode cell;
                        int cellTag;
                        if ((cellTag = findTagIndex((cell = (LayoutNode) rowNode.children[k]).data)) != -1) {
                            widthKind = deck_data.styles.kind(cellTag, 42);
                            widthValue = deck_data.styles.value(cellTag, 42);
                        }
                        int colSpan = 1;
                        int rowSpan = 1;
                        int span;
                        // A positive span is a column span. The same child is revisited once per
                        // spanned column through repeat and k--, filling one slot each time with
                        // its share of the measured widths. Example: a span-3 cell measured at 90
                        // wide raises each of its three columns' max to at least 30.
                        if ((span = readParam(cell.data, Deck.SPAN_PARAMS, 0)) > 0) {
                            colSpan = span;
                            if (repeat == 0) {
                                repeat = colSpan;
                            }
                        } else if (span < 0) {
                            rowSpan = span & 0x7f;
                            for (int r = row + 1; r < row + rowSpan - 1; r++) {
                                cells[r][column][1] = this;
                            }
                        }
                        // Advances to the first free column in the cell's last spanned row, where
                        // the cell is stored with its {rowSpan, colSpan}.
                        for (; cells[row + rowSpan - 1][column][1] != null && column < columnCount; column++) {
                        }
                        cells[row + rowSpan - 1][column][0] = cell;
                        cells[row + rowSpan - 1][column][1] = new int[]{rowSpan, colSpan};
                        // Measured with table expansion so nested tables report their full column
                        // width. The max and min shares become the column's preferred and minimum
                        // widths.
                        int[] size = measureNode(cell, deck_data, width_limit, true, true);
                        columns[column][0] = Math.max(columns[column][0], size[0] / colSpan);
                        columns[column][1] = Math.max(columns[column][1], size[1] / colSpan);
                        // Width kind 1 records a percent and kind 9 a fixed width; a fixed width
                        // below the column's preferred width is dropped. Without kind 9, a fixed
                        // width reported by measuring is used.
                        if (widthKind == 1) {
                            columns[column][2] = Math.max(columns[column][2], widthValue / colSpan);
                        }
                        if (widthKind == 9) {
                            columns[column][3] = Math.max(columns[column][3], widthValue / colSpan);
                            if (columns[column][3] < columns[column][0]) {
                                columns[column][3] = 0;
                            }
                        } else if (size[2] != 0) {
                            columns[column][3] = Math.max(columns[column][3], size[2] / colSpan);
                        }
                        column++;
                        if (repeat > 0 && --repeat > 0) {
                            k--;
                        }
                    }
                }
                row++;
            }
        }
        return new Object[]{cells, columns, rowNodes, new int[]{rowCount, columnCount}};
    }

    // Places the pending line items from firstItem on and returns the y below the line.
    private int flowLines(Deck deck_data, int y, int x, int lineWidth, int lineHeight, int remaining, int firstItem) {
        // When no item is queued from firstItem on, nothing is placed and y comes back unchanged.
        // Otherwise the items are positioned in four passes. Pass one handles horizontal placement
        // and gathers line heights; pass two sets vertical offsets against a shared baseline. Pass
        // three applies top/bottom alignment and padding, and pass four writes y and dequeues the
        // items.
        int size;
        if ((size = deck_data.items.size()) != 0 && firstItem < size) {
            int align = 59;
            int tagIndex;
            if ((tagIndex = findTagIndex(this.data)) != -1) {
                align = deck_data.styles.value(tagIndex, 16);
            }
            // This node's horizontal alignment (style 16) applies only to a partly filled line: 57
            // shifts the items by the whole leftover, 8 by half of it. Example: 40 pixels left
            // over with 8 moves them 20 right.
            if (remaining > 0 && remaining < lineWidth) {
                if (align == 57) {
                    x += remaining;
                } else if (align == 8) {
                    x += remaining >> 1;
                }
            }
            int valign = 111;
            int[] offsets = new int[size - firstItem];
            int n = 0;
            byte[] baselineItem = null;
            byte[] owner = null;
            int maxFontHeight = 0;
            int baselineHeight = 0;
            // In pass one, a {record, run} pair takes its styles from the record, while the run is
            // what gets placed.
            for (int k = firstItem; k < size; k++) {
                byte[] item;
                if (deck_data.items.elementAt(k) instanceof byte[][]) {
                    byte[][] pair;
                    owner = (pair = (byte[][]) deck_data.items.elementAt(k))[0];
                    item = pair[1];
                } else {
                    item = (byte[]) deck_data.items.elementAt(k);
                }
                int itemTag = findTagIndex(owner == null ? item : owner);
                maxFontHeight = Math.max(maxFontHeight, Util.lineHeight(resolveFont(deck_data, itemTag)));
                int itemLineHeight = getIntAttr(12, itemTag, deck_data, 0);
                // A lone non-text item of type 12, or one at most 2 pixels tall, sets the line
                // height to its own height and ignores fonts, so the line is no taller than the
                // item. Other non-text items can only raise the line height through their
                // line-height attribute.
                if (item[0] != 0 && item[0] != 120) {
                    if (size == 1 && (item[0] == 12 || getPackedLow(item, 5) <= 2)) {
                        lineHeight = getPackedLow(item, 5);
                        maxFontHeight = 0;
                    } else if (itemLineHeight > lineHeight) {
                        lineHeight = itemLineHeight;
                    }
                } else {
                    // For text with style 60 value 111 (the default), the item with the largest
                    // line height, or else the first, becomes the baseline item. Later items
                    // without their own line height, or with the same one, are flagged -1, so pass
                    // two gives them offset 0 like the baseline item.
                    valign = 111;
                    if (itemTag != -1) {
                        valign = deck_data.styles.value(itemTag, 60);
                    }
                    if (valign == 111) {
                        if (itemLineHeight > lineHeight) {
                            baselineItem = item;
                            lineHeight = itemLineHeight;
                            baselineHeight = itemLineHeight;
                        } else if (baselineItem == null) {
                            baselineItem = item;
                            baselineHeight = itemLineHeight;
                        } else if (itemLineHeight <= 0 || itemLineHeight == baselineHeight) {
                            offsets[n] = -1;
                        }
                    }
                }
                // Items are laid left to right with their margins; the y part of each position is
                // rewritten in the last pass.
                int itemX = x + getLeftMargin(owner == null ? item : owner, deck_data, lineWidth);
                setPackedValue(item, 1, itemX, 0);
                x = itemX + getPackedHigh(item, 5) + getRightMargin(owner == null ? item : owner, deck_data, lineWidth);
                n++;
            }
            int top = 0;
            int bottom = 0;
            // A baseline item's height replaces the font height, and the line is at least that
            // tall. Half the extra leading goes above: line height 18 with height 15 gives
            // halfLeading 2 and baseline 17.
            if (baselineItem != null) {
                maxFontHeight = getPackedLow(baselineItem, 5);
            }
            if (lineHeight < maxFontHeight) {
                lineHeight = maxFontHeight;
            }
            int halfLeading;
            int baseline = (halfLeading = (lineHeight - maxFontHeight + 1) / 2) + maxFontHeight;
            int index = 0;
            byte[] secondOwner = null;
            for (int k = firstItem; k < size; k++) {
                byte[] item;
                if (deck_data.items.elementAt(k) instanceof byte[][]) {
                    byte[][] pair;
                    secondOwner = (pair = (byte[][]) deck_data.items.elementAt(k))[0];
                    item = pair[1];
                } else {
                    item = (byte[]) deck_data.items.elementAt(k);
                }
                int itemTag = findTagIndex(secondOwner == null ? item : secondOwner);
                int itemHeight = getPackedLow(item, 5);
                // In pass two, non-text items count their vertical margins, and text counts its
                // own line height when one is set.
                if (item[0] != 0 && item[0] != 120) {
                    itemHeight = itemHeight + getTopMargin(item, deck_data) + getBottomMargin(item, deck_data);
                } else {
                    int itemLineHeight;
                    if ((itemLineHeight = getIntAttr(12, itemTag, deck_data, 0)) != 0) {
                        itemHeight = itemLineHeight;
                    }
                }
                if (itemTag != -1) {
                    valign = deck_data.styles.value(itemTag, 60);
                }
                // Offsets are relative to the line top. top goes negative and bottom positive when
                // an item sticks out, which grows the line. With baseline 17, a 12-pixel item at
                // 111 gets offset 5.
                if (item != baselineItem && offsets[index] != -1) {
                    switch (valign) {
                        case 111:
                            offsets[index] = baseline - itemHeight;
                            if (offsets[index] < top) {
                                top = offsets[index];
                            }
                            break;
                        case 114:
                            offsets[index] = halfLeading;
                            if (itemHeight + halfLeading > bottom + lineHeight) {
                                bottom = itemHeight + halfLeading - lineHeight;
                            }
                            break;
                        case 116:
                            offsets[index] = -(itemHeight + halfLeading - lineHeight);
                            if (offsets[index] < top) {
                                top = offsets[index];
                            }
                            break;
                        default:
                            break;
                    }
                    // span is the line's current full extent, used to grow the line for an item
                    // taller than it.
                    int span = -top + lineHeight + bottom;
                    switch (valign) {
                        case 58:
                            if (itemHeight > span) {
                                top += lineHeight + bottom - itemHeight;
                            }
                            break;
                        case 115:
                            if (lineHeight - itemHeight < top << 1) {
                                top = (lineHeight - itemHeight + 1) / 2;
                            }
                            if (itemHeight - lineHeight > bottom << 1) {
                                bottom = itemHeight - lineHeight + top;
                            }
                            offsets[index] = (lineHeight - itemHeight) / 2;
                            break;
                        default:
                            break;
                    }
                    index++;
                } else {
                    offsets[index++] = 0;
                }
            }
            // In pass three, style 60 value 56 pins an item to the top of the grown line and 58 to
            // its bottom. Every offset then gets the item's top padding: the top margin for
            // non-text, or half the gap between its line height and its height for text.
            int pos = 0;
            byte[] thirdOwner = null;
            for (int k = firstItem; k < size; k++) {
                byte[] item;
                if (deck_data.items.elementAt(k) instanceof byte[][]) {
                    byte[][] pair;
                    thirdOwner = (pair = (byte[][]) deck_data.items.elementAt(k))[0];
                    item = pair[1];
                } else {
                    item = (byte[]) deck_data.items.elementAt(k);
                }
                int itemTag = findTagIndex(thirdOwner == null ? item : thirdOwner);
                int itemHeight = getPackedLow(item, 5);
                int topPad;
                int fullHeight;
                if (item[0] != 0 && item[0] != 120) {
                    topPad = getTopMargin(item, deck_data);
                    fullHeight = itemHeight + topPad + getBottomMargin(item, deck_data);
                } else {
                    int itemLineHeight;
                    if ((itemLineHeight = getIntAttr(12, itemTag, deck_data, 0)) <= 0) {
                        itemLineHeight = lineHeight;
                    }
                    topPad = itemLineHeight - itemHeight >> 1;
                    fullHeight = itemLineHeight;
                }
                if (itemTag != -1) {
                    valign = deck_data.styles.value(itemTag, 60);
                }
                switch (valign) {
                    case 56:
                        offsets[pos] = top;
                        if (fullHeight > -top + lineHeight + bottom) {
                            bottom = fullHeight + top - lineHeight;
                        }
                        break;
                    case 58:
                        offsets[pos] = lineHeight + bottom - fullHeight;
                        break;
                    default:
                        break;
                }
                offsets[pos++] += topPad;
            }
            int m = 0;
            // Each item's y is the line y plus its offset measured from the grown top, never above
            // the line.
            for (int k = firstItem; k < size; k++) {
                byte[] item;
                if (deck_data.items.elementAt(k) instanceof byte[][]) {
                    item = ((byte[][]) deck_data.items.elementAt(k))[1];
                } else {
                    item = (byte[]) deck_data.items.elementAt(k);
                }
                setPackedValue(item, 1, getPackedHigh(item, 1), y + Math.max(0, offsets[m] - top));
                m++;
            }
            // Dequeues from the end so earlier indexes stay valid; the caller's items below
            // firstItem remain.
            for (int k = size - 1; k >= firstItem; k--) {
                deck_data.items.removeElementAt(k);
            }
            // Records the line top as this node's current height, keeping its width.
            setPackedValue(this.data, 5, getPackedHigh(this.data, 5), y);
            // The next line's y is the line's grown extent, so line height 18 with no overhang
            // returns y + 18.
            return y + bottom + lineHeight - top;
        }
        return y;
    }

    /**
     * Writes the position at offset 1 and the size at offset 5.
     */
    public static void setRect(byte[] record, int x, int y, int width, int height) {
        setPackedValue(record, 1, x, y);
        setPackedValue(record, 5, width, height);
    }

    // Packs a 12-bit high part and a 20-bit low part into one int at the offset.
    public static void setPackedValue(byte[] record, int offset, int high, int low) {
        // Values fit only in 0..4095 for the high part and 0..1048575 for the low part. The low
        // part is masked; a high value above 4095 loses its upper bits. Example: high 240 and low
        // 1000 pack to 240 * 1048576 + 1000.
        Deck.writeInt(record, offset, high << 20 | low & 0xfffff);
    }

    public static int getPackedHigh(byte[] record, int offset) {
        // The arithmetic shift is masked back to 12 bits, so the high part always reads as
        // 0..4095.
        return Deck.readInt(record, offset) >> 20 & 0xfff;
    }

    public static int getPackedLow(byte[] record, int offset) {
        // Low 20 bits only, so a negative value stored there reads back as a large positive one:
        // -1 comes back as 1048575.
        return Deck.readInt(record, offset) & 0xfffff;
    }

    /**
     * x and y are the two parts of the packed int at offset 1; width and height use offset 5.
     */
    private static int getX(byte[] record) {
        return getPackedHigh(record, 1);
    }

    /**
     * The scaled getters apply the Deck's scale only when the deck reports scaling.
     */
    private static int getScaledX(byte[] record, Deck deck) {
        if (deck.isScaled()) {
            return deck.scale(getPackedHigh(record, 1));
        }
        return getPackedHigh(record, 1);
    }

    private static int getY(byte[] record) {
        return getPackedLow(record, 1);
    }

    private static int getScaledY(byte[] record, Deck deck) {
        if (deck.isScaled()) {
            return deck.scale(getPackedLow(record, 1));
        }
        return getPackedLow(record, 1);
    }

    public static int getWidth(byte[] record) {
        return getPackedHigh(record, 5);
    }

    /**
     * Scaled width and height are kept at least 1 pixel so a tiny record does not vanish.
     */
    private static int getScaledWidth(byte[] record, Deck deck) {
        if (deck.isScaled()) {
            return Math.max(1, deck.scale(getPackedHigh(record, 5)));
        }
        return getPackedHigh(record, 5);
    }

    public static int getHeight(byte[] record) {
        return getPackedLow(record, 5);
    }

    private static int getScaledHeight(byte[] record, Deck deck) {
        if (deck.isScaled()) {
            return Math.max(1, deck.scale(getPackedLow(record, 5)));
        }
        return getPackedLow(record, 5);
    }

    /**
     * Left margin from attribute 25. A text record with neither margin nor left spacing gets 1,
     * which keeps adjacent text items a pixel apart in flowLines.
     */
    private static int getLeftMargin(byte[] record, Deck deck, int width) {
        int tagIndex;
        if ((tagIndex = findTagIndex(record)) != -1) {
            int gap = getIntAttr(25, tagIndex, deck, width);
            if (record[0] == 0 && gap == 0 && getLeftSpacing(record, deck, width) == 0) {
                return 1;
            }
            return gap;
        }
        return 0;
    }

    /**
     * Right margin from attribute 23, with the same 1-pixel rule for bare text.
     */
    private static int getRightMargin(byte[] record, Deck deck, int width) {
        int tagIndex;
        if ((tagIndex = findTagIndex(record)) != -1) {
            int gap = getIntAttr(23, tagIndex, deck, width);
            if (record[0] == 0 && gap == 0 && getRightSpacing(record, deck, width) == 0) {
                return 1;
            }
            return gap;
        }
        return 0;
    }

    /**
     * Top and bottom margins come from attributes 22 and 24, resolved against 0 rather than a
     * width.
     */
    private static int getTopMargin(byte[] record, Deck deck) {
        int tagIndex;
        if ((tagIndex = findTagIndex(record)) != -1) {
            return getIntAttr(22, tagIndex, deck, 0);
        }
        return 0;
    }

    private static int getBottomMargin(byte[] record, Deck deck) {
        int tagIndex;
        if ((tagIndex = findTagIndex(record)) != -1) {
            return getIntAttr(24, tagIndex, deck, 0);
        }
        return 0;
    }

    /**
     * Spacing is the padding attribute plus the border width when that side's border style is set.
     * The left side uses padding 41, style 37 and width 33, the same style and width
     * paintBackground draws for the left border.
     */
    private static int getLeftSpacing(byte[] record, Deck deck, int width) {
        int tagIndex;
        if ((tagIndex = findTagIndex(record)) != -1) {
            return getIntAttr(41, tagIndex, deck, width) + (deck.styles.value(tagIndex, 37) == 0 ? 0 : getIntAttr(33, tagIndex, deck, width));
        }
        return 0;
    }

    /**
     * Right side: padding 39, border style 35, border width 31.
     */
    private static int getRightSpacing(byte[] record, Deck deck, int width) {
        int tagIndex;
        if ((tagIndex = findTagIndex(record)) != -1) {
            return getIntAttr(39, tagIndex, deck, width) + (deck.styles.value(tagIndex, 35) == 0 ? 0 : getIntAttr(31, tagIndex, deck, width));
        }
        return 0;
    }

    /**
     * Top side: padding 38, border style 34, border width 30. The bottom counterpart is added
     * inline at the end of layoutContent.
     */
    private static int getTopSpacing(byte[] record, Deck deck) {
        int tagIndex;
        if ((tagIndex = findTagIndex(record)) != -1) {
            return getIntAttr(38, tagIndex, deck, 0) + (deck.styles.value(tagIndex, 34) == 0 ? 0 : getIntAttr(30, tagIndex, deck, 0));
        }
        return 0;
    }

    /**
     * Resolves a numeric style. Kind 16 goes through Metrics.resolveUnit without clamping; any
     * other kind is scaled against the base the caller passes and clamped at 0. No tag gives 0.
     */
    public static int getIntAttr(int attr, int tagIndex, Deck deck, int base) {
        if (tagIndex != -1) {
            if (deck.styles.kind(tagIndex, attr) == 16) {
                return Metrics.resolveUnit(deck.styles.value(tagIndex, attr));
            }
            return Math.max(0, deck.styles.scaledValue(tagIndex, attr, base));
        }
        return 0;
    }

    /**
     * Takes style 5 of the child's tag; when it is missing, nodes get 38 and records 37.
     * layoutContent stacks kind 38 as a block, and measureNode adds kinds 37, 41 and 50 to the
     * current line.
     */
    private static int getChildKind(Object child, Deck deck) {
        int kind = -1;
        boolean isNode;
        int tagIndex;
        if ((tagIndex = findTagIndex((isNode = child instanceof LayoutNode) ? ((LayoutNode) child).data : (byte[]) child)) != -1) {
            kind = deck.styles.value(tagIndex, 5);
        }
        if (kind == -1) {
            if (isNode) {
                kind = 38;
            } else {
                kind = 37;
            }
        }
        return kind;
    }

    /**
     * Text colour and background come from styles 4 and 0. A result of 0 means none is set, and
     * the painters then fall back to theme colours.
     */
    private static int getColor(int tagIndex, Deck deck) {
        if (tagIndex != -1) {
            return deck.styles.value(tagIndex, 4);
        }
        return 0;
    }

    private static int getBackgroundColor(int tagIndex, Deck deck) {
        if (tagIndex != -1) {
            return deck.styles.value(tagIndex, 0);
        }
        return 0;
    }

    /**
     * Null-tolerant wrapper that returns font 0 for a null record or deck.
     */
    public static int getFontOf(byte[] record, Deck deck) {
        if (record != null && deck != null) {
            return resolveFont(deck, findTagIndex(record));
        }
        return 0;
    }

    /**
     * A tag's font style of -1, or no tag at all, means the deck's default font.
     */
    private static int resolveFont(Deck deck, int tagIndex) {
        int font;
        if ((font = tagIndex == -1 ? deck.defaultFont : deck.styles.value(tagIndex, 7)) == -1) {
            return deck.defaultFont;
        }
        return font;
    }

    /**
     * Param 0 of a text record indexes deck.texts; a text record without that param gives null.
     */
    public static char[] getTextChars(byte[] record, Deck deck) {
        int textIndex;
        if ((textIndex = readParam(record, Deck.TEXT_PARAMS, 0)) == -1) {
            return null;
        }
        return (char[]) deck.texts.elementAt(textIndex);
    }

    /**
     * Builds the string of a length-prefixed param: a 2-byte length at the param's offset, with
     * the characters after it.
     */
    public static final String readString(byte[] record, byte[] layout, int param) {
        StringBuffer buffer = new StringBuffer();
        appendString(record, layout, param, buffer);
        return buffer.toString();
    }

    public static final void appendString(byte[] record, byte[] layout, int param, StringBuffer buffer) {
        int offset = readParam(record, layout, param);
        Util.readTextInto(record, offset + 2, Util.readLength(record, offset), buffer);
    }

    // Reads a parameter; the layout lists the byte size of each parameter (5 = length-prefixed text, returns its offset).
    public static int readParam(byte[] record, byte[] layout, int param) {
        // Params start right after the attribute area: offset 9 holds that area's length and the
        // area begins at 11. Example: a 6-byte attribute area puts the first param at 17. Layout
        // codes other than 1, 2, 4 and 5 take no bytes, and a param index beyond the layout gives
        // -1.
        int pos = Deck.readShort(record, 9) + 9 + 2;
        for (int i = 0; i < layout.length; i++) {
            switch (layout[i]) {
                case 1:
                    if (i == param) {
                        // Byte and short params come back sign-extended.
                        return record[pos];
                    }
                    pos++;
                    break;
                case 2:
                    if (i == param) {
                        return (short) Deck.readShort(record, pos);
                    }
                    pos += 2;
                    break;
                case 4:
                    if (i == param) {
                        return Deck.readInt(record, pos);
                    }
                    pos += 4;
                    break;
                case 5:
                    if (i == param) {
                        return pos;
                    }
                    pos += 2 + Deck.readShort(record, pos);
                    break;
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * Overwrites a byte or short param in place, skipping length-prefixed params by their stored
     * length, so the record never changes size.
     */
    public static void writeParam(byte[] record, byte[] layout, int param, int value) {
        int pos = Deck.readShort(record, 9) + 9 + 2;
        for (int i = 0; i < layout.length; i++) {
            switch (layout[i]) {
                case 1:
                    if (i == param) {
                        record[pos] = (byte) value;
                        return;
                    }
                    pos++;
                    break;
                case 2:
                    if (i == param) {
                        Deck.writeShort(record, pos, (short) value);
                        return;
                    }
                    pos += 2;
                    break;
                case 5:
                    pos += Util.readLength(record, pos) + 2;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Walks the attribute entries from offset 11. Each entry is an id byte followed by a value
     * whose size Deck.ATTR_TYPES gives per id: 1 byte, a 2-byte short, 3 unsigned bytes, a 4-byte
     * int, or type 5, a length-prefixed block whose offset is returned. The scan stops at the
     * first entry with the requested id and gives -1 when there is none.
     */
    public static int findAttr(byte[] record, int attr) {
        int end = Deck.readShort(record, 9) + 11;
        int result = -1;
        int pos = 11;
        while (pos < end) {
            byte id;
            switch (Deck.ATTR_TYPES[id = record[pos]]) {
                case 1:
                    if (record[pos] == attr) {
                        result = record[pos + 1];
                    }
                    pos += 2;
                    break;
                case 2:
                    if (record[pos] == attr) {
                        result = Deck.readShort(record, pos + 1);
                    }
                    pos += 3;
                    break;
                case 3:
                    if (record[pos] == attr) {
                        result = ((record[pos + 1] & 0xff) << 16) + ((record[pos + 2] & 0xff) << 8) + (record[pos + 3] & 0xff);
                    }
                    pos += 4;
                    break;
                case 4:
                    if (record[pos] == attr) {
                        result = Deck.readInt(record, pos + 1);
                    }
                    pos += 5;
                    break;
                case 5:
                    if (record[pos] == attr) {
                        result = pos + 1;
                    }
                    pos += Deck.readShort(record, pos + 1) + 3;
                    break;
                default:
                    break;
            }
            if (id == attr) {
                break;
            }
        }
        return result;
    }

    /**
     * Attribute 0 is the style tag index that every style lookup goes through. Records under 12
     * bytes have no attribute area and return -1.
     */
    public static int findTagIndex(byte[] record) {
        if (record != null && record.length >= 12) {
            return findAttr(record, 0);
        }
        return -1;
    }

    /**
     * Returns {preferred, minimum, 0} for one record, after applySize when asked. Text prefers its
     * full width and needs at most Util.minLineWidth. Other records longer than 11 bytes use their
     * packed width for both; anything shorter counts only its margins. Example: 120 pixels of
     * text, a min line of 30, margins 2 and padding 4 give {126, 36, 0}.
     */
    private static int[] measureRecord(byte[] record, Deck deck, int width, boolean applySizes) {
        int gaps;
        int maxWidth = gaps = getLeftMargin(record, deck, width) + getRightMargin(record, deck, width);
        int minWidth = gaps;
        if (applySizes) {
            applySize(record, width, deck);
        }
        if (record[0] == 0) {
            int padding = getLeftSpacing(record, deck, width) + getRightSpacing(record, deck, width);
            int font = getFontOf(record, deck);
            int textWidth = Util.charsWidth(font, getTextChars(record, deck));
            int max = gaps + textWidth;
            int min = gaps + Math.min(textWidth, Util.minLineWidth(font));
            maxWidth = max + padding;
            minWidth = min + padding;
        } else if (record.length > 11) {
            maxWidth = gaps + getPackedHigh(record, 5);
            minWidth = gaps + getPackedHigh(record, 5);
        }
        return new int[]{maxWidth, minWidth, 0};
    }

    // Returns {preferred width, minimum width, fixed width} of the node.
    private int[] measureNode(LayoutNode node, Deck deck, int width, boolean applySizes, boolean expandTables) {
        // Inline children add up on the current line; a child of another kind, or a type-2 break,
        // ends it, and the preferred width is the longest line. Example: text of 40 and 30, then a
        // block of 100, then text of 20 gives max(70, 100, 20) = 100. The minimum is the largest
        // child minimum, and fixed is whatever the last measured child reported.
        int maxLine = 0;
        int fixed = 0;
        int gaps = getLeftMargin(node.data, deck, width) + getRightMargin(node.data, deck, width);
        int spacing = getLeftSpacing(node.data, deck, width) + getRightSpacing(node.data, deck, width);
        int lineWidth = 0;
        int minWidth = 0;
        int innerWidth = width;
        for (int k = 0; k < node.childCount; k++) {
            byte[] record = Deck.recordOf(node, k);
            boolean isNode = node.children[k] instanceof LayoutNode;
            if (Deck.isLayoutTag(record[0])) {
                int[] size;
                if (isNode) {
                    if (record[0] == 25 && readParam(record, Deck.BREAK_PARAMS, 1) == 1) {
                        continue;
                    }
                    size = measureNode((LayoutNode) node.children[k], deck, innerWidth, applySizes, expandTables);
                } else {
                    size = measureRecord((byte[]) node.children[k], deck, innerWidth, applySizes);
                }
                fixed = size[2];
                int kind;
                if ((kind = getChildKind(node.children[k], deck)) != 37 && kind != 41 && kind != 50) {
                    // With expandTables, a nested table's fixed width is the sum of its columns'
                    // preferred widths, plus its own spacing and margins and this node's.
                    if (record[0] == 19 && expandTables) {
                        int[][] columns = (int[][]) ((LayoutNode) node.children[k]).collectRows(deck, innerWidth)[1];
                        int total = 0;
                        for (int c = 0; c < columns.length; c++) {
                            total += columns[c][0];
                        }
                        fixed = total + getLeftSpacing(((LayoutNode) node.children[k]).data, deck, innerWidth) + getRightSpacing(((LayoutNode) node.children[k]).data, deck, innerWidth)
                                + getLeftMargin(((LayoutNode) node.children[k]).data, deck, innerWidth) + getRightMargin(((LayoutNode) node.children[k]).data, deck, innerWidth) + gaps + spacing;
                    }
                    maxLine = Math.max(maxLine, Math.max(lineWidth, size[0]));
                    lineWidth = 0;
                } else if (record[0] == 2) {
                    maxLine = Math.max(maxLine, lineWidth);
                    lineWidth = 0;
                } else {
                    lineWidth += size[0];
                }
                minWidth = Math.max(minWidth, size[1]);
            }
        }
        // Both results include this node's margins and spacing.
        int max = Math.max(maxLine, lineWidth);
        return new int[]{max + gaps + spacing, minWidth + gaps + spacing, fixed};
    }

    /**
     * Outlines the union of the records' rectangles. Each rectangle is grown by an inset, 2 for a
     * single record and 3 for several, and its vertical edges are kept sorted by x. A sweep down
     * the y breakpoints then draws 2-pixel borders wherever coverage changes, tinting covered
     * areas where allowed. rect ends up holding the last record's rectangle, which the loading
     * hint below uses.
     */
    static void paintHighlight(Painter painter, Deck deck, Vector records, int width) {
        int[] rect = new int[4];
        Vector edges = new Vector();
        int top = Integer.MAX_VALUE;
        int showHint = 0;
        // Rectangles taller than this and wider than 40 are marked as shaded, which turns off the
        // translucent tint over the span they cover.
        int minHeight = 2 + (Util.lineHeight(deck.defaultFont) << 1);
        int size;
        int inset;
        if ((size = records.size()) == 1) {
            inset = 2;
        } else {
            inset = 3;
        }
        int k = 0;
        while (k < size) {
            byte[] record = (byte[]) records.elementAt(k);
            deck.positionOf(deck.contentLayout, record, rect);
            // A positive width overrides the record's scaled width.
            rect[2] = width > 0 ? width : getScaledWidth(record, deck);
            rect[3] = getScaledHeight(record, deck);
            // The hint is considered only for a single type-3 record wider than
            // ImageCache.sizeLimit whose image data is loaded.
            if (record[0] == 3 && rect[2] > ImageCache.sizeLimit && size == 1) {
                int imageIndex = readParam(record, record[0] == 3 ? Deck.INPUT_PARAMS : Deck.OTHER_PARAMS, 0);
                showHint = deck.imageData != null && deck.imageData.size() > imageIndex && deck.imageData.elementAt(imageIndex) != null ? 1 : 0;
            }
            // Compact tags move up and left by one pixel. Others grow by inset on each side less
            // one, are clamped at 0 on the left and top, and are cut at the view's right edge less
            // inset. Example: x 10 and width 50 with inset 3 become x 7 and width 54.
            if (Deck.isCompactTag(record[0])) {
                rect[0]--;
                rect[1]--;
            } else {
                if (rect[0] >= inset) {
                    rect[0] -= inset;
                    rect[2] += (inset << 1) - 2;
                } else {
                    // Near the edge, the growth is reduced by the missing room: x 1 with width 50
                    // becomes x 0 and width 50.
                    rect[2] += 2 * rect[0] - 2;
                    rect[0] = 0;
                }
                if (rect[1] >= inset) {
                    rect[1] -= inset;
                    rect[3] += (inset << 1) - 2;
                } else {
                    rect[3] += 2 * rect[1] - 2;
                    rect[1] = 0;
                }
                if (rect[0] + rect[2] > deck.viewLeft + deck.viewWidth - inset) {
                    rect[2] = deck.viewLeft + deck.viewWidth - inset - rect[0];
                }
            }
            top = Math.min(top, rect[1]);
            int left;
            int right = (left = rect[0]) + rect[2];
            // edges hold groups of {x, top, bottom, direction, shade}, sorted by x
            int pos = 0;
            // The left edge is inserted before the first group whose x is at least left, and the
            // right edge before the first group whose x exceeds right, so groups stay sorted by x.
            // Direction is +1 for a left edge and -1 for a right edge, and the shade value is
            // mirrored the same way.
            while (true) {
                int next = 2147483646;
                if (pos < edges.size()) {
                    next = (Integer) edges.elementAt(pos);
                }
                if (next >= left) {
                    edges.insertElementAt(new Integer(left), pos++);
                    edges.insertElementAt(new Integer(rect[1]), pos++);
                    edges.insertElementAt(new Integer(rect[1] + rect[3]), pos++);
                    edges.insertElementAt(new Integer(1), pos++);
                    edges.insertElementAt(new Integer(rect[2] > 40 && rect[3] > minHeight ? 1 : 0), pos++);
                    // Setting left to the maximum prevents a second insertion of the left edge
                    // while the scan moves on to the right edge's place.
                    left = Integer.MAX_VALUE;
                }
                if (next > right) {
                    edges.insertElementAt(new Integer(rect[2] > 40 && rect[3] > minHeight ? -1 : 0), pos);
                    edges.insertElementAt(new Integer(-1), pos);
                    edges.insertElementAt(new Integer(rect[1] + rect[3]), pos);
                    edges.insertElementAt(new Integer(rect[1]), pos);
                    edges.insertElementAt(new Integer(right), pos);
                    k++;
                    break;
                }
                pos += 5;
            }
        }
        // Each sweep step handles the horizontal band between prevY and top, then jumps to nextY,
        // the closest edge end below top, until none is left.
        int prevY = top;
        int nextY;
        for (; top != Integer.MAX_VALUE; top = nextY) {
            nextY = Integer.MAX_VALUE;
            int x = 0;
            int covering = 0;
            int entering = 0;
            int shaded = 0;
            int shadeDelta = 0;
            int e = 0;
            while (e < edges.size()) {
                int prevCovering = covering;
                int prevEntering = entering;
                // Groups within one pixel of the first are merged into a single x stop. covering
                // sums the directions of edges spanning the band above top, and entering those
                // spanning the band below, so a positive running sum means the x range lies inside
                // some rectangle.
                int edgeX = ((Integer) edges.elementAt(e)).intValue() + 1;
                shaded += shadeDelta;
                shadeDelta = 0;
                do {
                    e++;
                    int edgeTop = (Integer) edges.elementAt(e++);
                    int edgeBottom = (Integer) edges.elementAt(e++);
                    int direction = (Integer) edges.elementAt(e++);
                    int shade = (Integer) edges.elementAt(e++);
                    if (edgeTop > top) {
                        nextY = Math.min(nextY, edgeTop);
                    }
                    if (edgeBottom > top) {
                        nextY = Math.min(nextY, edgeBottom);
                    }
                    if (edgeTop < top && edgeBottom >= top) {
                        covering += direction;
                        shadeDelta += shade;
                    }
                    if (edgeTop <= top && edgeBottom > top) {
                        entering += direction;
                    }
                } while (e < edges.size() && ((Integer) edges.elementAt(e)).intValue() <= edgeX);
                edgeX--;
                // A covered span above this stop, with no large rectangle over it, is tiled with a
                // 16x16 tile of Theme colour 21 at alpha 20. The tile is built once, cached in
                // slot 15, and drawn only where alpha is supported.
                if (shaded == 0 && prevCovering > 0) {
                    Image image = null;
                    if (Platform.supportsAlpha() && (image = ImageCache.getInstance().images[15]) == null) {
                        Image tile;
                        Graphics graphics;
                        (graphics = (tile = Image.createImage(16, 16)).getGraphics()).setColor(Theme.colors[21]);
                        graphics.fillRect(0, 0, tile.getWidth(), tile.getHeight());
                        image = Util.withAlpha(20, tile);
                        ImageCache.getInstance().images[15] = image;
                    }
                    if (image != null) {
                        painter.saveClip();
                        painter.clipRect(x + 1, prevY + 1, edgeX - x, top - prevY);
                        for (int ty = prevY; ty <= top; ty += image.getHeight()) {
                            for (int tx = x; tx <= edgeX; tx += image.getWidth()) {
                                painter.drawImage(image, tx, ty, 20);
                            }
                        }
                        painter.restoreClip();
                    }
                }
                painter.setColor(Theme.colors[25]);
                // A vertical border is drawn where coverage starts or stops at this x, and a
                // horizontal border where the span is covered on one side of top but not the
                // other.
                if ((prevCovering == 0) != (covering == 0)) {
                    painter.fillRect(edgeX, prevY + 1, 2, top - prevY);
                }
                if ((prevCovering == 0) != (prevEntering == 0)) {
                    painter.fillRect(x + 1, top, edgeX - x, 2);
                }
                x = edgeX;
            }
            prevY = top;
        }
        // Draws the StringTable 129 label in white on a Theme colour 298 box at the rectangle's
        // corner, only when deck flag 3 is clear and loadState is 2.
        if (showHint != 0 && !deck.hasFlag(3) && deck.loadState == 2) {
            painter.saveClip();
            painter.clipRect(rect[0], rect[1], rect[2], rect[3]);
            String hint = StringTable.get(129);
            painter.setColor(Theme.colors[298]);
            painter.fillRect(rect[0] + 3, rect[1] + 3, Util.stringWidth(0, hint) + 2, Util.lineHeight(0) + 4);
            painter.setColor(16777215);
            painter.setFont(Util.fontOf(0, 8));
            painter.drawString(hint, rect[0] + 4, rect[1] + 4, 20);
            painter.restoreClip();
        }
    }

    /**
     * Paints this node and its subtree within the clip, in coordinates relative to the parent.
     * Nodes of zero size, or missing the clip, draw nothing. Otherwise the background is drawn,
     * the painter is translated to the node's origin, and each child is painted with the clip
     * shifted into the node's space. Any exception restores the translation saved on entry and
     * abandons the rest of this subtree.
     */
    public final void paint(Painter painter, Deck deck, int clipX, int clipY, int clipWidth, int clipHeight, int mode) {
        int translateX = painter.graphics.getTranslateX();
        int translateY = painter.graphics.getTranslateY();
        try {
            int x = getX(this.data);
            int y = getY(this.data);
            int width = getWidth(this.data);
            int height = getHeight(this.data);
            int offsetX = x;
            int offsetY = y;
            if (width == 0 || height == 0) {
                return;
            }
            // Type 25 with bit 1 of param 1 set is not painted.
            if (this.data[0] == 25 && (readParam(this.data, Deck.BREAK_PARAMS, 1) & 1) != 0) {
                return;
            }
            if (Util.intersects(x, y, width, height, clipX, clipY, clipWidth, clipHeight)) {
                // Type-51 nodes are drawn by ElementPainter.paintSpecial instead of the box
                // background.
                if (this.data[0] == 51) {
                    ElementPainter.paintSpecial(painter, this.data);
                } else {
                    paintBackground(painter, this.data, deck, mode);
                }
                // When the deck is scaled, the translation comes from the scaled position around
                // the deck origin instead of the raw x and y; the root is positioned by the deck
                // and not translated at all.
                if (deck.isScaled()) {
                    int[] position = new int[2];
                    if (this.parent == null) {
                        deck.positionOf(this, this.data, position);
                        offsetX = 0;
                        offsetY = 0;
                    } else {
                        Deck.positionIn(this.parent.parent, this.parent, this.data, position);
                        offsetX = deck.originX + deck.scale(position[0] - deck.originX);
                        offsetY = deck.originY + deck.scale(position[1] - deck.originY);
                    }
                }
                painter.translate(offsetX, offsetY);
                // The clip is moved into this node's coordinates for its children.
                int localClipX = clipX - x;
                int localClipY = clipY - y;
                for (int i = 0; i < this.childCount; i++) {
                    if (this.children[i] instanceof byte[]) {
                        byte[] record = (byte[]) this.children[i];
                        // Type-14 records start a link: param 3, when present, replaces the state,
                        // which is then shifted left with flag 1 set. Type 15 clears it. paintText
                        // reads flag 1 and the shifted state to pick link colours, so state 2
                        // becomes 4 with flag 1 set, and shifting right gives back 2.
                        if (record[0] == 14) {
                            byte state;
                            if ((state = (byte) readParam(record, Deck.ANCHOR_PARAMS, 3)) != -1) {
                                deck.linkState = state;
                            }
                            deck.linkState = (byte) Util.setFlag(deck.linkState <<= 1, 1);
                        } else if (record[0] == 15) {
                            deck.linkState = 0;
                        }
                        if (Deck.isDrawable(record[0])) {
                            int recordX = getX(record);
                            int recordY = getY(record);
                            int recordWidth = getWidth(record);
                            int recordHeight = getHeight(record);
                            // Text is painted even when its box misses the clip, because its line
                            // runs may lie elsewhere; paintText checks each run itself.
                            if (deck.isVisible() && (record[0] == 0 || Util.intersects(recordX, recordY, recordWidth, recordHeight, localClipX, localClipY, clipWidth, clipHeight))) {
                                // Records on the background layer skip their own box background.
                                if (!deck.isBackgroundLayer()) {
                                    paintBackground(painter, record, deck, mode);
                                }
                                switch (record[0]) {
                                    case 0:
                                        paintText(painter, record, deck, localClipX, localClipY, clipWidth, clipHeight, mode);
                                        break;
                                    case 3:
                                        paintImage(painter, record, deck, mode);
                                        break;
                                    case 4: {
                                        // The icon depends on whether the stored value starts with
                                        // '1'; icons are drawn only when unscaled.
                                        Image image = Config.getIcon(AttributeReader.readChars(deck.strings, record)[0] == '1' ? 18 : 17);
                                        int iconX = getScaledX(record, deck);
                                        int iconY = getScaledY(record, deck);
                                        if (!deck.isScaled()) {
                                            painter.drawImage(image, iconX, iconY, 0);
                                        }
                                        break;
                                    }
                                    case 5: {
                                        Image image = Config.getIcon(AttributeReader.readChars(deck.strings, record)[0] == '1' ? 16 : 15);
                                        int iconX = getScaledX(record, deck);
                                        int iconY = getScaledY(record, deck);
                                        if (!deck.isScaled()) {
                                            painter.drawImage(image, iconX, iconY, 0);
                                        }
                                        break;
                                    }
                                    case 6:
                                        paintFileField(painter, record, deck);
                                        break;
                                    case 7: {
                                        painter.save();
                                        int fieldX = getScaledX(record, deck);
                                        int fieldY = getScaledY(record, deck);
                                        int fieldWidth = getScaledWidth(record, deck);
                                        int fieldHeight = getScaledHeight(record, deck);
                                        int tagIndex = findTagIndex(record);
                                        painter.saveClip();
                                        painter.clipRect(fieldX, fieldY, fieldWidth, fieldHeight);
                                        boolean scaled = deck.isScaled();
                                        int font = resolveFont(deck, tagIndex);
                                        // lineMode 1 draws one clipped line ending in "...", and 2
                                        // wraps. inputType 3 with a real value shows a fixed row
                                        // of asterisks. An empty value shows the param-3 text in
                                        // placeholder colour 367.
                                        int lineMode = readParam(record, Deck.TEXT_FIELD_PARAMS, 1);
                                        int inputType = readParam(record, Deck.TEXT_FIELD_PARAMS, 2);
                                        char[] value = AttributeReader.readChars(deck.strings, record);
                                        int placeholder = 0;
                                        if (value == null || value.length <= 0) {
                                            value = Util.readText(record, readParam(record, Deck.TEXT_FIELD_PARAMS, 3)).toCharArray();
                                            placeholder = 1;
                                        }
                                        painter.setColor(Theme.colors[147]);
                                        painter.fillRect(fieldX + 1, fieldY + 1, fieldWidth - 2, fieldHeight - 2);
                                        if (!scaled && value != null && value.length > 0) {
                                            painter.setColor(Theme.colors[placeholder != 0 ? 367 : 146]);
                                            painter.setFont(font);
                                            int textX = fieldX + 5;
                                            int textWidth = fieldWidth - 10;
                                            if (inputType == 3 && placeholder == 0) {
                                                painter.drawString("*********", textX, fieldY, textWidth, fieldHeight, 1, 2);
                                            } else if (lineMode == 1) {
                                                painter.drawClippedString(new String(value), textX, fieldY, textWidth, fieldHeight, 1, 2, "...", true, 0);
                                            } else if (lineMode == 2) {
                                                painter.drawWrappedText(value, textX, fieldY + 2, textWidth, fieldHeight);
                                            }
                                        }
                                        painter.restoreClip();
                                        painter.setColor(Theme.colors[148]);
                                        painter.strokeBounds(fieldX, fieldY, fieldWidth, fieldHeight);
                                        painter.restore();
                                        break;
                                    }
                                    case 9: {
                                        painter.save();
                                        painter.setColor(0);
                                        boolean scaled = deck.isScaled();
                                        int tagIndex = findTagIndex(record);
                                        int fieldX = getX(record);
                                        int fieldY = getY(record);
                                        int fieldWidth = getWidth(record);
                                        int fieldHeight = getHeight(record);
                                        int[] colors = Theme.colors;
                                        // The button takes the rightmost 20 pixels. Every
                                        // coordinate is computed unscaled and then scaled
                                        // together, and the arrow and label are drawn only when
                                        // unscaled.
                                        int padding = 5;
                                        int right = fieldX + fieldWidth;
                                        int bottom = fieldY + fieldHeight;
                                        int buttonX;
                                        int buttonInnerX = (buttonX = right - 20) + 1;
                                        int buttonY = fieldY + 1;
                                        int gradientWidth = 18;
                                        int gradientHeight = fieldHeight - 2;
                                        int frameWidth = 17;
                                        int frameHeight = fieldHeight - 3;
                                        // The arrow tip sits one pixel left of the button's centre
                                        // and three below it; each pair of lines draws one side of
                                        // a chevron, in two colours.
                                        int arrowX = buttonX + (right - buttonX >> 1);
                                        int arrowY = fieldY + (bottom - fieldY >> 1);
                                        arrowX--;
                                        arrowY += 3;
                                        if (scaled) {
                                            fieldX = deck.scale(fieldX);
                                            fieldY = deck.scale(fieldY);
                                            fieldWidth = deck.scale(fieldWidth);
                                            fieldHeight = deck.scale(fieldHeight);
                                            buttonX = deck.scale(buttonX);
                                            padding = deck.scale(5);
                                            buttonInnerX = deck.scale(buttonInnerX);
                                            buttonY = deck.scale(buttonY);
                                            gradientWidth = deck.scale(18);
                                            gradientHeight = deck.scale(gradientHeight);
                                            frameWidth = deck.scale(17);
                                            frameHeight = deck.scale(frameHeight);
                                            arrowX = deck.scale(arrowX);
                                            arrowY = deck.scale(arrowY);
                                        }
                                        painter.setColor(colors[226]);
                                        painter.fillRect(fieldX + 1, fieldY + 1, fieldWidth - 2, fieldHeight - 2);
                                        painter.setColor(colors[227]);
                                        painter.strokeBounds(fieldX, fieldY, fieldWidth, fieldHeight);
                                        painter.drawLine(buttonX, fieldY, buttonX, fieldY + fieldHeight - 1);
                                        painter.fillGradient(colors, buttonInnerX, buttonY, gradientWidth, gradientHeight, true, 228, 4);
                                        painter.setColor(colors[232]);
                                        painter.drawRect(buttonInnerX, buttonY, frameWidth, frameHeight);
                                        if (!scaled) {
                                            // drop-down arrow
                                            painter.setColor(colors[235]);
                                            painter.drawLine(arrowX - 4, arrowY - 4, arrowX, arrowY);
                                            painter.drawLine(arrowX + 1 + 4, arrowY - 4, arrowX + 1, arrowY);
                                            painter.setColor(colors[233]);
                                            painter.drawLine(arrowX - 4, arrowY - 5, arrowX, arrowY - 1);
                                            painter.drawLine(arrowX + 1 + 4, arrowY - 5, arrowX + 1, arrowY - 1);
                                            painter.drawLine(arrowX - 3, arrowY - 5, arrowX, arrowY - 2);
                                            painter.drawLine(arrowX + 1 + 3, arrowY - 5, arrowX + 1, arrowY - 2);
                                            painter.drawLine(arrowX - 3, arrowY - 6, arrowX, arrowY - 3);
                                            painter.drawLine(arrowX + 1 + 3, arrowY - 6, arrowX + 1, arrowY - 3);
                                        }
                                        // The label is the selected option's text among the
                                        // options the view holds for this record.
                                        Vector options = deck.view.optionsFor(record);
                                        String label = AttributeReader.selectedLabel(deck.strings, options, record);
                                        if (!scaled && label != null && label.length() > 0) {
                                            int font = resolveFont(deck, tagIndex);
                                            painter.setColor(colors[234]);
                                            painter.setFont(font);
                                            painter.drawClippedString(label, fieldX + padding, fieldY, buttonX - fieldX - (padding << 1), fieldHeight, 1, 2, "...", true, 0);
                                        }
                                        painter.restore();
                                        break;
                                    }
                                    case 12:
                                        paintRule(painter, record);
                                        break;
                                    case 13:
                                        paintButton(painter, record, deck, mode);
                                        break;
                                    case 17:
                                        paintImage(painter, record, deck, mode);
                                        break;
                                    case 22:
                                        paintFill(painter, record, deck);
                                        break;
                                    case 28:
                                        paintPlugin(painter, record);
                                        break;
                                    case 31:
                                        paintMarker(painter, record);
                                        break;
                                    default: {
                                        ElementPainter.paint(painter, record, deck);
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        ((LayoutNode) this.children[i]).paint(painter, deck, localClipX, localClipY, clipWidth, clipHeight, mode);
                    }
                }
                painter.translate(-offsetX, -offsetY);
            }
            return;
        } catch (Exception e) {
            // Translates back to the values saved on entry, undoing whatever translation was
            // applied before the failure.
            painter.translate(translateX - painter.graphics.getTranslateX(), translateY - painter.graphics.getTranslateY());
            return;
        }
    }

    /**
     * Paints a file field: a value box with, on its right, a button sized to the StringTable 89
     * label plus 4 pixels.
     */
    private static void paintFileField(Painter painter, byte[] record, Deck deck) {
        int x = getScaledX(record, deck);
        int y = getScaledY(record, deck);
        int width = getScaledWidth(record, deck);
        int height = getScaledHeight(record, deck);
        byte font = deck.defaultFont;
        String value = new String(AttributeReader.readChars(deck.strings, record));
        boolean scaled = deck.isScaled();
        painter.save();
        try {
            String label = StringTable.get(89);
            int buttonWidth = Util.stringWidth(font, label) + 4;
            if (scaled) {
                buttonWidth = deck.scaleWidth(buttonWidth);
            }
            int[] colors = Theme.colors;
            int buttonX;
            int textRight = (buttonX = x + width - buttonWidth) - 1;
            painter.setColor(colors[133]);
            painter.fillRect(x + 1, y + 1, width - 2, height - 2);
            painter.setColor(colors[134]);
            painter.strokeBounds(x, y, width, height);
            painter.drawLine(buttonX - 1, y, buttonX - 1, y + height - 1);
            if (!scaled) {
                if (Util.isEmpty(value)) {
                    value = readString(record, Deck.FILE_PARAMS, 2);
                } else if (value.startsWith("photo://UC_Photo_")) {
                    // The photo index is the digits between the prefix and ".png"; a value not in
                    // that form throws, and the catch ends painting.
                    int photoIndex = Integer.parseInt(value.substring("photo://UC_Photo_".length(), value.indexOf(".png")));
                    if (deck.photos != null && deck.photos.elementAt(photoIndex) != null) {
                        value = value.substring(8);
                    } else {
                        short id = (short) AttributeReader.idOf(record);
                        deck.view.setValue(id, null);
                        value = null;
                    }
                } else if (value.startsWith(Schemes.internalPrefix)) {
                    value = readString(record, Deck.FILE_PARAMS, 2);
                }
                if (Util.notEmpty(value)) {
                    painter.setColor(colors[140]);
                    painter.drawString(value, x + 1, y, textRight - x - 1, height, 1, 2);
                }
            }
            int buttonState = readParam(record, Deck.FILE_PARAMS, 1);
            int fileType = readParam(record, Deck.FILE_PARAMS, 0);
            painter.fillGradient(colors, buttonX, y + 1, buttonWidth - 2, height - 2, true, 135, 4);
            painter.setColor(colors[139]);
            painter.drawRect(buttonX, y + 1, buttonWidth - 2, height - 3);
            // Button state 0 with file type 16 shows icon 19 centred; otherwise the label is
            // drawn.
            if (buttonState == 0 && fileType == 16) {
                Image image;
                if ((image = Config.getIcon(19)) != null) {
                    painter.drawImage(image, buttonX + (buttonWidth >> 1), y + (height >> 1), 3);
                }
            } else {
                painter.setColor(colors[140]);
                painter.drawString(label, buttonX, y, buttonWidth, height, 2, 2);
            }
        } catch (Exception e) {
            return;
        } finally {
            // The finally block restores the painter state on every path, including the early
            // return.
            painter.restore();
        }
    }

    /**
     * Paints an image record. Images are fetched only in mode flag 2, for records counted as
     * loaded: those on the background layer or with record flag 1 or 2. A fetched image is drawn
     * once, or tiled over the box on the background layer. Otherwise, when the deck has a source
     * for the image, a frame with an icon and alt text, or a plain fill, is drawn instead.
     */
    private void paintImage(Painter painter, byte[] record, Deck deck, int mode) {
        int recordFlags = Deck.flagsOf(record);
        // Under the alternative theme, type-3 records with flag 4 are not drawn while the deck is
        // loading.
        if (Theme.isAltTheme() && deck.isLoading() && record[0] == 3 && Util.hasFlag(recordFlags, 4)) {
            return;
        }
        int loaded = !deck.isBackgroundLayer() && !Util.hasFlag(recordFlags, 2) && !Util.hasFlag(recordFlags, 1) ? 0 : 1;
        int width = getScaledWidth(record, deck);
        int height = getScaledHeight(record, deck);
        if (width > 0 && height > 0) {
            int x = getScaledX(record, deck);
            int y = getScaledY(record, deck);
            painter.save();
            int imageIndex = readParam(record, record[0] == 3 ? Deck.INPUT_PARAMS : Deck.OTHER_PARAMS, 0);
            Image image = null;
            if (Util.hasFlag(mode, 2) && loaded != 0) {
                int[] size = ImageCache.imageSize(deck, record, width, height);
                image = ImageCache.getInstance().getImage(deck, this, indexOfChild(record), recordFlags, imageIndex, size);
            }
            if (image != null && image != Util.missingImage) {
                if (deck.isBackgroundLayer()) {
                    Image tile = image;
                    painter.saveClip();
                    painter.clipRect(x, y, width, height);
                    int tileWidth = tile.getWidth();
                    int tileHeight = tile.getHeight();
                    int clipX = painter.getClipX();
                    int clipY = painter.getClipY();
                    int clipWidth = painter.getClipWidth();
                    int clipHeight = painter.getClipHeight();
                    // enlarge small tiles to reduce the number of draw calls
                    if (clipWidth * clipHeight / (tileWidth * tileHeight) > 500 && tileWidth * tileHeight < 625) {
                        int newWidth = tileWidth;
                        int newHeight = tileHeight;
                        if (clipWidth / tileWidth > clipHeight / tileHeight) {
                            newWidth = tileWidth << 2;
                        } else {
                            newHeight = tileHeight << 2;
                        }
                        try {
                            Image enlarged;
                            Graphics graphics = (enlarged = Image.createImage(newWidth, newHeight)).getGraphics();
                            for (int tx = 0; tx < newWidth; tx += tileWidth) {
                                for (int ty = 0; ty < newHeight; ty += tileHeight) {
                                    graphics.drawImage(tile, tx, ty, 20);
                                }
                            }
                            tile = enlarged;
                            tileWidth = newWidth;
                            tileHeight = newHeight;
                        } catch (Throwable t) {
                        }
                    }
                    // One draw suffices when a tile covers the box; otherwise only tiles meeting
                    // the clip are drawn.
                    if (tileWidth >= width && tileHeight >= height) {
                        painter.drawImage(tile, x, y, 20);
                    } else {
                        for (int ty = y; ty < y + height; ty += tileHeight) {
                            for (int tx = x; tx < x + width; tx += tileWidth) {
                                if (Util.intersects(clipX, clipY, clipWidth, clipHeight, tx, ty, tileWidth, tileHeight)) {
                                    painter.drawImage(tile, tx, ty, 20);
                                }
                            }
                        }
                    }
                    painter.restoreClip();
                } else {
                    painter.drawImage(image, x, y, 20);
                }
                // The alternative theme darkens drawn images where alpha is available.
                if (Platform.supportsAlpha() && Theme.isAltTheme()) {
                    paintDimOverlay(painter, x, y, width, height);
                }
            } else if (deck.imageSources.elementAt(imageIndex) != null && (record[0] != 3 || !Util.hasFlag(recordFlags, 4))) {
                if (!deck.isScaled() && (deck.imageData.elementAt(imageIndex) == null || loaded == 0)) {
                    int borderColor = Theme.colors[299];
                    int textColor = Theme.colors[300];
                    Image icon = Config.getIcon(!Util.hasFlag(deck.flags, 32) && Theme.imageSetting != 0 ? 21 : 20);
                    painter.setColor(borderColor);
                    painter.strokeBounds(x, y, width, height);
                    painter.saveClip();
                    painter.clipRect(x + 1, y + 1, width - 1, height - 1);
                    painter.drawImage(icon, x + 1, y + 1, 20);
                    String alt;
                    if (Util.notEmpty(alt = Util.readText(record, readParam(record, record[0] == 3 ? Deck.INPUT_PARAMS : Deck.OTHER_PARAMS, 1)))) {
                        painter.setColor(textColor);
                        painter.setFont(0);
                        painter.drawString(alt, x + 2 + icon.getWidth(), y + 1, width - 3, height - 2, 1, 1);
                    }
                    painter.restoreClip();
                } else {
                    painter.setColor(Theme.colors[301]);
                    painter.fillRect(x, y, width, height);
                }
            }
            painter.restore();
            return;
        }
    }

    /**
     * Darkens a rectangle with a cached 16x16 black tile at alpha 140 (slot 19), tiled from its
     * top-left corner inside a clip set to the rectangle.
     */
    public static void paintDimOverlay(Painter painter, int x, int y, int width, int height) {
        ImageCache cache;
        if ((cache = ImageCache.getInstance()).images[19] == null) {
            Image image;
            Graphics graphics;
            (graphics = (image = Image.createImage(16, 16)).getGraphics()).setColor(0);
            graphics.fillRect(0, 0, 16, 16);
            cache.images[19] = Util.withAlpha(140, image);
        }
        painter.saveClip();
        painter.clipRect(x, y, width, height);
        int bottom = y + height;
        int right = x + width;
        for (; y < bottom; y += 16) {
            for (int tx = x; tx < right; tx += 16) {
                painter.drawImage(cache.images[19], tx, y, 20);
            }
        }
        painter.restoreClip();
    }

    /**
     * Paints a text record either as one box, when it has no run array, or run by run. Runs split
     * the text at the end offsets stored at offset 9, each starting where the previous one ended.
     * When scaled, bars in the text colour replace the characters.
     */
    private void paintText(Painter painter, byte[] record, Deck deck, int clipX, int clipY, int clipWidth, int clipHeight, int mode) {
        painter.save();
        char[] text = getTextChars(record, deck);
        int runIndex = readParam(record, Deck.TEXT_PARAMS, 1);
        int tagIndex;
        int color = getColor(tagIndex = findTagIndex(record), deck);
        int background = getBackgroundColor(tagIndex, deck);
        // Inside a link, states 1 and 2 have fixed colours per theme. Any other state uses Theme
        // colour 142 when the text has no colour or the alternative theme is on. Outside links the
        // fallback colour is 141.
        if (Util.hasFlag(deck.linkState, 1)) {
            byte state;
            if ((state = (byte) (deck.linkState >> 1)) == 1) {
                color = Theme.isAltTheme() ? 5242960 : 8388736;
            } else if (state == 2) {
                color = Theme.isAltTheme() ? 1400599 : 46336;
            } else if (color == 0 || Theme.isAltTheme()) {
                color = Theme.colors[142];
            }
        } else if (color == 0 || Theme.isAltTheme()) {
            color = Theme.colors[141];
        }
        int font = resolveFont(deck, tagIndex);
        painter.setFont(font);
        // Decoration comes from style 17; paintDecoration draws the values it knows.
        int decoration = tagIndex != -1 && deck.styles != null ? deck.styles.value(tagIndex, 17) : 0;
        int leftSpacing = getIntAttr(41, tagIndex, deck, 0);
        int rightSpacing = getIntAttr(39, tagIndex, deck, 0);
        int selectionBackground;
        int selectionColor;
        if (Theme.isAltTheme()) {
            selectionBackground = 467001;
            selectionColor = 3175835;
        } else {
            selectionBackground = 12967415;
            selectionColor = 2768725;
        }
        // A text record that fits on one line has no run array and paints from its own packed box.
        byte[][] runs = runIndex == -1 ? null : (byte[][]) deck.lineRuns.elementAt(runIndex);
        boolean scaled = deck.isScaled();
        if (runs == null) {
            int textX = getPackedHigh(record, 1) + leftSpacing;
            int textY = getPackedLow(record, 1);
            int textWidth = getPackedHigh(record, 5) - leftSpacing - rightSpacing;
            int textHeight = getPackedLow(record, 5);
            if (Util.intersects(textX, textY, textWidth, textHeight, clipX, clipY, clipWidth, clipHeight)) {
                if (scaled) {
                    paintPlaceholder(painter, deck.scale(textX), deck.scale(textY), deck.scale(textWidth), deck.scale(textHeight), color);
                } else {
                    if (background != 0 && !Theme.isAltTheme()) {
                        painter.setColor(background);
                        painter.fillRect(textX - leftSpacing, textY, textWidth + leftSpacing + rightSpacing, textHeight);
                    }
                    paintBackgroundImage(painter, record, deck, textX - leftSpacing, textY, textWidth + leftSpacing + rightSpacing, textHeight, mode);
                    if (TextSelection.getInstance().isSelected(record)) {
                        int[] range = TextSelection.getInstance().getRange(record);
                        // Selected text is drawn as three segments: the part before the range in
                        // the text colour, the range on the selection background, and the part
                        // after. Widths come from the font.
                        int beforeWidth = Util.substringWidth(font, text, 0, range[0]);
                        int selectedWidth = Util.substringWidth(font, text, range[0], range[1] - range[0]);
                        int afterWidth = textWidth - beforeWidth - selectedWidth;
                        painter.setColor(color);
                        painter.drawChars(text, 0, range[0], textX, textY);
                        paintDecoration(painter, textX, textY, beforeWidth, textHeight, decoration);
                        int selectedX = textX + beforeWidth;
                        painter.setColor(selectionBackground);
                        painter.fillRect(selectedX, textY, selectedWidth, textHeight);
                        painter.setColor(selectionColor);
                        painter.drawChars(text, range[0], range[1] - range[0], selectedX, textY);
                        paintDecoration(painter, selectedX, textY, selectedWidth, textHeight, decoration);
                        int afterX = selectedX + selectedWidth;
                        painter.setColor(color);
                        painter.drawChars(text, range[1], text.length - range[1], afterX, textY);
                        paintDecoration(painter, afterX, textY, afterWidth, textHeight, decoration);
                    } else {
                        painter.setColor(color);
                        painter.drawChars(text, 0, text.length, textX, textY);
                        paintDecoration(painter, textX, textY, textWidth, textHeight, decoration);
                    }
                }
            }
        } else {
            int start = 0;
            for (int r = 0; r < runs.length; r++) {
                int end = Deck.readShort(runs[r], 9);
                // Run boxes include the text padding, so unscaled runs subtract it to get the
                // glyph area.
                int runX = getScaledX(runs[r], deck) + (scaled ? 0 : leftSpacing);
                int runY = getScaledY(runs[r], deck);
                int runWidth = getScaledWidth(runs[r], deck) - (scaled ? 0 : rightSpacing + leftSpacing);
                int runHeight = getScaledHeight(runs[r], deck);
                if (Util.intersects(runX, runY, runWidth, runHeight, clipX, clipY, clipWidth, clipHeight)) {
                    if (scaled) {
                        paintPlaceholder(painter, runX, runY, runWidth, runHeight, color);
                    } else {
                        if (background != 0 && !Theme.isAltTheme()) {
                            painter.setColor(background);
                            painter.fillRect(runX - leftSpacing, runY, runWidth + leftSpacing + rightSpacing, runHeight);
                        }
                        paintBackgroundImage(painter, record, deck, runX - leftSpacing, runY, runWidth + leftSpacing + rightSpacing, runHeight, mode);
                        if (TextSelection.getInstance().isSelected(record)) {
                            int[] range = TextSelection.getInstance().getRange(record);
                            // Only the part of the selection inside this run is highlighted.
                            // Example: runs ending at 12 and 25 with a selection of 10 to 15: the
                            // first run highlights 10 to 12, the second 12 to 15.
                            if (start <= range[1] && end >= range[0]) {
                                int selectionStart = Math.max(start, range[0]);
                                int selectionEnd = Math.min(range[1], end);
                                int beforeWidth = Util.substringWidth(font, text, start, selectionStart - start);
                                int selectedWidth = Util.substringWidth(font, text, selectionStart, selectionEnd - selectionStart);
                                int afterWidth = runWidth - beforeWidth - selectedWidth;
                                painter.setColor(color);
                                painter.drawChars(text, start, selectionStart - start, runX, runY);
                                paintDecoration(painter, runX, runY, runWidth, runHeight, decoration);
                                paintDecoration(painter, runX, runY, beforeWidth, runHeight, decoration);
                                int selectedX = runX + beforeWidth;
                                painter.setColor(selectionBackground);
                                painter.fillRect(selectedX, runY, selectedWidth, runHeight);
                                painter.setColor(selectionColor);
                                painter.drawChars(text, selectionStart, selectionEnd - selectionStart, selectedX, runY);
                                paintDecoration(painter, selectedX, runY, selectedWidth, runHeight, decoration);
                                int afterX = selectedX + selectedWidth;
                                painter.setColor(color);
                                painter.drawChars(text, selectionEnd, end - selectionEnd, afterX, runY);
                                paintDecoration(painter, afterX, runY, afterWidth, runHeight, decoration);
                            } else {
                                painter.setColor(color);
                                painter.drawChars(text, start, end - start, runX, runY);
                            }
                        } else {
                            painter.setColor(color);
                            painter.drawChars(text, start, end - start, runX, runY);
                            paintDecoration(painter, runX, runY, runWidth, runHeight, decoration);
                        }
                    }
                }
                start = end;
            }
        }
        painter.restore();
    }

    // 105 draws a line at the top, 106 through the middle.
    private static void paintDecoration(Painter painter, int x, int y, int width, int height, int decoration) {
        // The line covers width pixels from x; other decoration values draw nothing.
        if (decoration == 106 || decoration == 105) {
            int lineY = 0;
            switch (decoration) {
                case 105:
                    lineY = y;
                    break;
                case 106:
                    lineY = y + (height >> 1);
                    break;
                default:
                    break;
            }
            painter.drawLine(x, lineY, x + width - 1, lineY);
        }
    }

    /**
     * Draws a bar in the given colour clipped to the box, used on scaled decks in place of glyphs.
     */
    private static void paintPlaceholder(Painter painter, int x, int y, int width, int height, int color) {
        painter.saveClip();
        painter.clipRect(x, y, width, height);
        painter.drawPlaceholderBar(x, y, width, color);
        painter.restoreClip();
    }

    /**
     * Paints a record's box background and borders from its style tag. It is skipped under the
     * alternative theme, for text and type-20 records, and for untagged records. Bottom border
     * style 35 switches to a notched frame: the box is inset 1 at each side, 6 at the top and 2 at
     * the bottom, and outlined in the top border colour. A triangular tab rising 5 pixels above
     * the top edge, 23 pixels in from the left, is filled with the background colour.
     */
    private void paintBackground(Painter painter, byte[] record, Deck deck, int mode) {
        if (!Theme.isAltTheme() && record[0] != 0 && record[0] != 20) {
            int tagIndex;
            if ((tagIndex = findTagIndex(record)) == -1) {
                return;
            }
            int bottomStyle = -1;
            if (tagIndex != -1) {
                bottomStyle = deck.styles.value(tagIndex, 36);
            }
            int notched = bottomStyle == 35 ? 1 : 0;
            painter.save();
            int x = getPackedHigh(record, 1);
            int y = getPackedLow(record, 1);
            int width = getPackedHigh(record, 5);
            int height = getPackedLow(record, 5);
            if (notched != 0) {
                y += 6;
                x++;
                width -= 2;
                height -= 8;
            }
            int background;
            if ((background = deck.styles.value(tagIndex, 0)) != 0) {
                painter.setColor(background);
                painter.fillRect(x, y, width, height);
            }
            // The background image goes over the colour fill and under the borders.
            paintBackgroundImage(painter, record, deck, x, y, width, height, mode);
            // per side (top, left, bottom, right): style, color, width
            int[][] borders = new int[3][4];
            borders[0][0] = deck.styles.value(tagIndex, 34);
            borders[0][1] = deck.styles.value(tagIndex, 37);
            borders[0][2] = deck.styles.value(tagIndex, 36);
            borders[0][3] = deck.styles.value(tagIndex, 35);
            borders[2][0] = getIntAttr(30, tagIndex, deck, 0);
            borders[2][1] = getIntAttr(33, tagIndex, deck, 0);
            borders[2][2] = getIntAttr(32, tagIndex, deck, 0);
            borders[2][3] = getIntAttr(31, tagIndex, deck, 0);
            borders[1][0] = deck.styles.value(tagIndex, 26);
            borders[1][1] = deck.styles.value(tagIndex, 29);
            borders[1][2] = deck.styles.value(tagIndex, 28);
            borders[1][3] = deck.styles.value(tagIndex, 27);
            int lineX = x;
            int lineY = y;
            if (notched == 0) {
                // Each side needs a style, colour and width that are all nonzero. It is drawn as
                // width one-pixel lines stepping inward, and the start point is then reset for the
                // next side. Example: a top width of 2 draws lines at y and y + 1.
                for (int side = 0; side < 4; side++) {
                    if (borders[0][side] != 0 && borders[1][side] != 0 && borders[2][side] != 0) {
                        painter.setStyle(borders[0][side]);
                        painter.setColor(borders[1][side]);
                        for (int n = 0; n < borders[2][side]; n++) {
                            switch (side) {
                                case 0:
                                    painter.drawLine(lineX, lineY, lineX + width - 1, lineY);
                                    lineY++;
                                    break;
                                case 1:
                                    painter.drawLine(lineX, lineY, lineX, lineY + height - 1);
                                    lineX++;
                                    break;
                                case 2:
                                    painter.drawLine(lineX, lineY + height - 1, lineX + width - 1, lineY + height - 1);
                                    lineY--;
                                    break;
                                case 3:
                                    painter.drawLine(lineX + width - 1, lineY, lineX + width - 1, lineY + height - 1);
                                    lineX--;
                                    break;
                                default:
                                    break;
                            }
                        }
                        lineX = x;
                        lineY = y;
                    }
                }
            } else {
                painter.setColor(borders[1][0]);
                painter.strokeBounds(lineX - 1, lineY - 1, width + 2, height + 2);
            }
            if (notched != 0) {
                int notchX = lineX + 23;
                int notchY = lineY - 1;
                painter.setColor(background);
                for (int n = 0; n < 6; n++) {
                    painter.drawLine(notchX + n, notchY - n, notchX + 10 - n, lineY - n);
                }
                painter.setColor(borders[1][0]);
                painter.drawLine(notchX, notchY, notchX + 5, notchY - 5);
                painter.drawLine(notchX + 10, notchY, notchX + 5, notchY - 5);
            }
            painter.restore();
            return;
        }
    }

    // Repeat mode 21 repeats horizontally, 22 vertically, 23 not at all.
    private boolean paintBackgroundImage(Painter painter, byte[] record, Deck deck, int x, int y, int width, int height, int mode) {
        // Draws the image named by style 51 over the box, clipped, and returns true only when it
        // was drawn. The size comes from the decoded image data, scaled by zoomLevel / 256 when
        // zoomLevel is above 256, so zoom 384 turns 20 into 30. The cache key uses this node's
        // place in its parent. Repeat style 50 and position styles 48 and 49 decide the tiling;
        // any exception returns false.
        int tagIndex = findTagIndex(record);
        int imageIndex = -1;
        if (tagIndex != -1) {
            imageIndex = deck.styles.value(tagIndex, 51);
        }
        try {
            if (imageIndex != -1 && Util.hasFlag(mode, 2)) {
                int[] size;
                if ((size = Util.parseIntArray((byte[]) deck.imageData.elementAt(imageIndex)))[0] > 0 && size[1] > 0) {
                    if (deck.zoomLevel > 256) {
                        size[0] = size[0] * deck.zoomLevel >> 8;
                        size[1] = size[1] * deck.zoomLevel >> 8;
                    }
                    Image image;
                    // A missing-image marker from the cache counts as no image.
                    if ((image = ImageCache.getInstance().getImage(deck, this.parent, this.parent.indexOfChild(this), 0, imageIndex, size)) == Util.missingImage) {
                        image = null;
                    }
                    int repeat = deck.styles.value(tagIndex, 50);
                    if (image != null) {
                        painter.saveClip();
                        painter.clipRect(x, y, width, height);
                        int tileWidth = image.getWidth();
                        int tileHeight = image.getHeight();
                        int startX = x;
                        int startY = y;
                        // Small tiles that would need 200 or more draws are copied 8 times along
                        // the repeat axis (21 across, 22 down), or 4 times along the axis with
                        // more repeats otherwise. Repeat 23 never enlarges.
                        if (repeat != 23 && tileWidth * tileHeight < 625 && width * height / (tileWidth * tileHeight) >= 200) {
                            int newWidth = tileWidth;
                            int newHeight = tileHeight;
                            if (repeat == 21) {
                                newWidth = tileWidth << 3;
                            } else if (repeat == 22) {
                                newHeight = tileHeight << 3;
                            } else if (width / tileWidth > height / tileHeight) {
                                newWidth = tileWidth << 2;
                            } else {
                                newHeight = tileHeight << 2;
                            }
                            try {
                                Image enlarged;
                                Graphics graphics = (enlarged = Image.createImage(newWidth, newHeight)).getGraphics();
                                for (int tx = 0; tx < newWidth; tx += tileWidth) {
                                    for (int ty = 0; ty < newHeight; ty += tileHeight) {
                                        graphics.drawImage(image, tx, ty, 20);
                                    }
                                }
                                image = enlarged;
                                tileWidth = newWidth;
                                tileHeight = newHeight;
                            } catch (Throwable t) {
                            }
                        }
                        int alignX = deck.styles.value(tagIndex, 48);
                        int alignY = deck.styles.value(tagIndex, 49);
                        // Horizontally, -1 or 59 keeps the left edge, 8 centres, 57 aligns right,
                        // and any other value is a pixel offset. Vertically, -1 or 56 keeps the
                        // top, 8 centres, and 58 aligns to the bottom. Example: box width 100 and
                        // tile 40 centred start at x + 30.
                        if (alignX != -1 && alignX != 59) {
                            if (alignX == 8) {
                                startX = x + (width - tileWidth >> 1);
                            } else if (alignX == 57) {
                                startX = x + (width - tileWidth);
                            } else {
                                startX = x + alignX;
                            }
                        }
                        if (alignY != -1 && alignY != 56) {
                            if (alignY == 8) {
                                startY = y + (height - tileHeight >> 1);
                            } else if (alignY == 58) {
                                startY = y + (height - tileHeight);
                            } else {
                                startY = y + alignY;
                            }
                        }
                        // tiles from the start position towards the bottom right
                        int tx = startX;
                        // Repeat 23 draws a single tile, 21 one row, 22 one column, and anything
                        // else the full grid.
                        forward: while (tx < x + width) {
                            int ty = startY;
                            while (true) {
                                if (ty < y + height) {
                                    painter.drawImage(image, tx, ty, 20);
                                    if (repeat == 23) {
                                        break;
                                    }
                                    if (repeat != 21) {
                                        ty += tileHeight;
                                        continue;
                                    }
                                }
                                if (repeat != 22) {
                                    tx += tileWidth;
                                    continue forward;
                                }
                                break;
                            }
                            break;
                        }
                        // tiles from the start position towards the top left
                        if (repeat != 23) {
                            // The backward pass starts one tile before the start on each repeating
                            // axis and stops once the next tile would lie wholly outside the box.
                            int backX = repeat == 22 ? startX : startX - tileWidth;
                            backward: while (true) {
                                if (backX < x - tileWidth) {
                                    break;
                                }
                                int backY = repeat == 21 ? startY : startY - tileHeight;
                                while (true) {
                                    if (backY >= y - tileHeight) {
                                        painter.drawImage(image, backX, backY, 20);
                                        if (repeat != 21) {
                                            backY = backY - tileHeight;
                                            continue;
                                        }
                                    }
                                    if (repeat != 22) {
                                        backX = backX - tileWidth;
                                        continue backward;
                                    }
                                    break;
                                }
                                break;
                            }
                        }
                        // The alternative theme darkens the drawn background with the dim overlay.
                        if (Platform.supportsAlpha() && Theme.isAltTheme()) {
                            paintDimOverlay(painter, x, y, width, height);
                        }
                        painter.restoreClip();
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Paints a button. A style background image is used if one draws; otherwise a gradient frame
     * from theme colours 236 on is drawn, or, with a custom background colour, that colour with a
     * white inner frame. The label is then centred in the tag's colour. Type-3 buttons show no
     * label on the background layer, and scaled decks get a bar instead of text.
     */
    private void paintButton(Painter painter, byte[] record, Deck deck, int mode) {
        painter.save();
        int x = getScaledX(record, deck);
        int y = getScaledY(record, deck);
        int width = getScaledWidth(record, deck);
        int height = getScaledHeight(record, deck);
        boolean scaled = deck.isScaled();
        int tagIndex = findTagIndex(record);
        int[] colors = Theme.colors;
        String label = AttributeReader.readText(deck.strings, record);
        int buttonType = readParam(record, Deck.BUTTON_PARAMS, 0);
        boolean altTheme = Theme.isAltTheme();
        int textColor = colors[242];
        int color;
        if (!altTheme && (color = getColor(tagIndex, deck)) != 0) {
            textColor = color;
        }
        if (!paintBackgroundImage(painter, record, deck, x, y, width, height, mode)) {
            int background = getBackgroundColor(tagIndex, deck);
            if (!altTheme && background != 0) {
                painter.fillGradient(new int[]{background}, x + 1, y + 1, width - 3, height - 2, true, 0, 1);
            } else {
                painter.fillGradient(colors, x + 1, y + 1, width - 3, height - 2, true, 236, 4);
            }
            painter.setColor(altTheme ? colors[240] : background == 0 ? colors[240] : 16777215);
            painter.drawRect(x + 1, y + 1, width - 3, height - 3);
            painter.setColor(altTheme ? colors[241] : background == 0 ? colors[241] : 11382189);
            if (!altTheme && background != 0) {
                painter.drawRect(x, y, width - 1, height - 1);
            } else {
                painter.strokeBounds(x, y, width, height);
            }
        }
        if (label != null && (!deck.isBackgroundLayer() || buttonType != 3)) {
            if (scaled) {
                paintPlaceholder(painter, x + (width >> 3) * 3, y + (height >> 2), width >> 2, height >> 1, textColor);
            } else {
                int font = resolveFont(deck, tagIndex);
                painter.setFont(font == -1 ? deck.defaultFont : font);
                painter.setColor(textColor);
                painter.drawString(new String(label), x, y, width, height, 2, 2);
            }
        }
        painter.restore();
    }

    /**
     * Fills the scaled box with the tag's background colour when one is set; draws nothing under
     * the alternative theme.
     */
    private static void paintFill(Painter painter, byte[] record, Deck deck) {
        if (Theme.isAltTheme()) {
            return;
        }
        painter.save();
        int x = getScaledX(record, deck);
        int y = getScaledY(record, deck);
        int width = getScaledWidth(record, deck);
        int height = getScaledHeight(record, deck);
        int background;
        if ((background = getBackgroundColor(findTagIndex(record), deck)) != 0) {
            painter.setColor(background);
            painter.fillRect(x, y, width, height);
        }
        painter.restore();
    }

    /**
     * Draws a line of Theme colour 299 with line style 29 along the record's top, width + 1 pixels
     * long.
     */
    private static void paintRule(Painter painter, byte[] record) {
        painter.save();
        int x = getPackedHigh(record, 1);
        int y = getPackedLow(record, 1);
        int width = getPackedHigh(record, 5);
        painter.setColor(Theme.colors[299]);
        painter.setStyle(29);
        painter.drawLine(x, y, x + width, y);
        painter.restore();
    }

    /**
     * Draws a box in fixed colours with a two-line frame and icon 25 centred.
     */
    private static void paintPlugin(Painter painter, byte[] record) {
        painter.save();
        int x = getPackedHigh(record, 1);
        int y = getPackedLow(record, 1);
        int width = getPackedHigh(record, 5);
        int height = getPackedLow(record, 5);
        Image image = Config.getIcon(25);
        painter.setColor(14740470);
        painter.fillRect(x, y, width, height);
        painter.drawImage(image, x + (width - image.getWidth() >> 1), y + (height - image.getHeight() >> 1), 20);
        painter.setColor(11258341);
        painter.drawRect(x, y, width - 1, height - 1);
        painter.setColor(15791611);
        painter.drawRect(x + 1, y + 1, width - 3, height - 3);
        painter.restore();
    }

    /**
     * Draws a small cross, 4 pixels wide and tall, starting 5 pixels across and 3 down into the
     * record, in text colour 141.
     */
    private static void paintMarker(Painter painter, byte[] record) {
        painter.save();
        int x = getPackedHigh(record, 1);
        int y = getPackedLow(record, 1);
        painter.setColor(Theme.colors[141]);
        painter.fillRect(x + 6, y + 3, 2, 4);
        painter.fillRect(x + 5, y + 4, 4, 2);
        painter.restore();
    }

    /**
     * Repeats the static initializer's report to MultiME.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bc");
    }

    public static void staticSuperCleaningRoutine() {
    }

}
