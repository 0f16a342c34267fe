/*
 * Draws a scrollable, selectable list of text entries with optional icons inside a form, and
 * narrows it with a text filter. Every entry is kept in allItems, and the filtered subset is kept
 * in visibleItems in the same order. The selection and the scroll position index visibleItems.
 * Callers pass allItems positions to selectElement and removeItem and get one back from
 * getSelectedIndex, so these methods translate between the two vectors with indexOf. paint first
 * scrolls so the selected row is on screen, then draws the rows. traverse moves the selection on
 * key presses and repaints. The font, row metrics, scroll bar width and colors are static, so all
 * instances share them.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

import unnamed.Log;

/**
 * It is a custom List View class without using Canvas
 */
final class CustomListView extends CustomItem {

    /** Row height: the default font's height plus padding. */
    static final int rowHeight;

    private static Font defaultFont;
    /**
     * Static and shared by all instances: paint sets it to 8 when there are more entries than rows
     * and to 0 otherwise, and drawScrollBar and the row widths read it.
     */
    private static int scrollBarWidth = 8;
    private static int iconWidth;

    /**
     * These colors are static and are assigned by every constructor that takes a display, so the
     * most recently built list sets the colors for all lists.
     */
    private static int normalColor;
    private static int selectedTextColor;
    private static int selectedBgColor;

    private Display display;
    /**
     * Every entry in insertion order; the positions that callers use refer to this vector.
     */
    private Vector allItems;
    /**
     * Entries of allItems that pass the current filter, in allItems order; selectedIndex and
     * topIndex index this vector.
     */
    private Vector visibleItems;

    /**
     * Only grows, because setVisibleCount keeps the larger of the old and new widths.
     */
    private int prefWidth = 0;

    static {
        defaultFont = Font.getDefaultFont();
        rowHeight = defaultFont.getHeight() + 2;

        // The icon slot is square, one row high.
        iconWidth = rowHeight;
    }

    /**
     * Creates a custom list for the given display.
     * 
     * @param display
     */
    public CustomListView(Display display) { this(display, null, null); }

    /**
     * Sets neither the display nor the two vectors, so only the display constructor prepares the
     * list for use.
     */
    public CustomListView() { super(""); }

    /**
     * Creates a custom list for the given display.
     * 
     * @param display
     * @param itemLabels
     * @param itemIcons
     */
    private CustomListView(Display display, String[] itemLabels, Image[] itemIcons) {
        super("");
        this.display = display;
        setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_NEWLINE_BEFORE);

        // Colors used when drawing
        try {
            // If the colour query throws, the fallback is black text, a black highlight and white
            // highlighted text.
            normalColor = display.getColor(Display.COLOR_FOREGROUND);
            selectedBgColor = display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
            selectedTextColor = display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
        }
        catch (Exception ex) {
            normalColor = 0x000000;
            selectedBgColor = 0x000000;
            selectedTextColor = 0x00FFFFFF;
        }

        // allocate room for internal vectors
        allItems = new Vector<ListEntry>(15);
        visibleItems = new Vector<ListEntry>(allItems.capacity());
    }

    /**
     * selectedIndex is -1 when nothing is selected; topIndex is the first row drawn; visibleCount
     * is the number of rows that fit, set by setVisibleCount.
     */
    private int selectedIndex = 0, topIndex = 0, visibleCount = 1;

    /**
     * False until the first traverse call after focus enters; that first call only records entry
     * and does not move the selection.
     */
    private boolean traversed = false;

    protected final void paint(Graphics g, int lWidth, int lHeight) {
        Log.log("CWCustomList.makeSelectedVisible:^ selectedIndex=" + selectedIndex + " _top="
                + topIndex + " _visible=" + visibleCount);
        // Scrolls the window just enough to show the selection. With visibleCount 5 and topIndex
        // 0, selecting 7 gives 7-0+1=8>5, so topIndex becomes 3 and rows 3 to 7 show with 7 at the
        // bottom; selecting 2 while topIndex is 3 sets topIndex to 2.
        if (selectedIndex >= 0) {
            if (selectedIndex < topIndex) {
                topIndex = selectedIndex;
            } else {
                if ((selectedIndex - topIndex + 1) > visibleCount) {
                    topIndex = selectedIndex - visibleCount + 1;
                }
            }
        }

        scrollBarWidth = visibleItems.size() > visibleCount ? 8 : 0;

        int dy = 2;
        int dx = lWidth;

        int off = 0;
        int curr = topIndex;
        // Draws only the rows that fit. With lHeight 100 and rowHeight 14, 7 rows are drawn, fewer
        // if the list is shorter.
        int last = Math.min(topIndex + (lHeight / rowHeight), visibleItems.size());
        Log.log("CWCustomList.paint: curr=" + curr + " last=" + last);
        for (; curr < last; ++curr) {
            ListEntry item = (ListEntry) visibleItems.elementAt(curr);
            if (curr == selectedIndex) {
                g.setColor(selectedBgColor);
                // The highlight stops short of the scroll bar column.
                g.fillRoundRect(0, dy, dx - scrollBarWidth, rowHeight, 10, 10);
                g.setColor(selectedTextColor);
            } else {
                g.setColor(normalColor);
            }

            off = 0;
            if (item.icon != null) {
                // Reserves the icon width plus a 2 px gap, so the truncated text does not run
                // under the icon.
                off = 2 + iconWidth;
                // The icon's right edge sits against the scroll bar column, and the icon is
                // centred in the row's icon slot.
                g.drawImage(item.icon, dx - scrollBarWidth, dy + 1 + (iconWidth / 2), Graphics.RIGHT
                        | Graphics.VCENTER);
            }
            // The text is truncated to the width left after the icon and the scroll bar, and is
            // drawn from x=2.
            g.drawString(item.truncateToWidth(defaultFont, dx - off - scrollBarWidth), 2, dy + 1, Graphics.LEFT
                    | Graphics.TOP);

            dy += rowHeight;
        }
        drawScrollBar(g, lHeight, lWidth);
    }

    private void drawScrollBar(Graphics g, int vHeight, int vWidth) {
        if (scrollBarWidth != 0) {
            // draw a vertical line
            g.setColor(selectedBgColor);
            g.drawLine(vWidth - 3, 0, vWidth - 3, vHeight);

            // draw the scrollbar handler
            int sliderH = (visibleCount * vHeight) / visibleItems.size();
            // The slider height is proportional to visibleCount over the entry count, and its top
            // moves with the selection over the last index. With vHeight 100, 5 rows and 20
            // entries, sliderH is 25; selecting 19 gives (75*19)/19=75, so the slider ends at the
            // bottom.
            int sliderY = ((vHeight - sliderH) * selectedIndex) / (visibleItems.size() - 1);
            Log.log("CWCustomList.drawScrollBar: sliderH=" + sliderH + " sliderY=" + sliderY);
            g.fillRect(vWidth - 5, sliderY, 5, sliderH);
        }
    }

    protected final int getPrefContentWidth(int height) { return prefWidth; }

    /**
     * Asks for exactly visibleCount rows, with a minimum of one row.
     */
    protected final int getPrefContentHeight(int width) { return rowHeight * visibleCount; }

    protected final int getMinContentWidth() { return prefWidth; }

    protected final int getMinContentHeight() { return rowHeight; }

    /**
     * Returning false lets focus leave the item: on an empty list, going up from the first row,
     * going down from the last row, or for any other direction. LEFT and RIGHT jump to the first
     * and last rows and still return true when already there.
     */
    protected final boolean traverse(int dir, int vWidth, int vHeight, int[] visRect) {
        Log.log("CWCustomList.traverse:^ dir=" + dir
                + " " + (dir == Canvas.UP ? "Up" : (dir == Canvas.DOWN ? "Down" : "NO")) + " traversedIn="
                + traversed + " size=" + visibleItems.size() + " selectedIndex=" + selectedIndex
                + " top=" + topIndex + " visible=" + visibleCount + " lh=" + rowHeight + " vpW="
                + vWidth + " vpH=" + vHeight + " visRect={" + visRect[0] + ", " + visRect[1] + ", "
                + visRect[2] + ", " + visRect[3] + "}");
        if (visibleItems.size() <= 0) {
            return false;
        }

        if (!traversed) {
            traversed = true;
        } else if (dir == Canvas.UP) {
            if (selectedIndex <= 0) {
                return false;
            }
            selectedIndex--;
        } else if (dir == Canvas.DOWN) {
            if (selectedIndex >= (visibleItems.size() - 1)) {
                return false;
            }
            selectedIndex++;
        } else if (dir == Canvas.LEFT) {
            // jump to the first item
            if (selectedIndex > 0) {
                selectedIndex = 0;
            }
        }else if (dir == Canvas.RIGHT) {
            // jump to the last item
            if (selectedIndex < (visibleItems.size() - 1)) {
                selectedIndex = visibleItems.size() - 1;
            }
        } else {
            return false;
        }
        repaint();
        return true;
    }

    protected final void traverseOut() {
        Log.log("CWCustomList.traverseOut:^ ");
        // Resets the flag so that the next entry does not move the selection.
        traversed = false;
    }

    final void selectElement(int i, boolean visible) {
        Log.log("CWCustomList.setSelectedIndex:^ elementNum=" + i);
        // i is an allItems position. If that entry is filtered out, indexOf gives -1, and the
        // selection is left unchanged.
        int j = (i == -1) ? -1 : visibleItems.indexOf(allItems.elementAt(i));
        selectVisibleIndex(j, visible);
    }

    private void selectVisibleIndex(int i, boolean visible) {
        // Changes the selection only for an index other than -1, different from the current one,
        // and when visible is true. An index outside visibleItems throws IndexOutOfBoundsException
        // through checkIndex.
        if ((i != -1) && (selectedIndex != i) && visible) {
            if ((i == -1) && (visibleItems.size() > 0)) {
                selectedIndex = (visibleItems.size() + 1);
            } else {
                checkIndex(i);
                selectedIndex = i;
            }
        }
    }

    final boolean addItems(int idx, Vector vector) {
        allItems.ensureCapacity(allItems.capacity());
        visibleItems.ensureCapacity(visibleItems.capacity());
        // The batch goes to positions 0 to n-1 of both vectors in batch order, ahead of existing
        // entries. A null entry or null text throws NullPointerException, and the entries before
        // it stay inserted.
        for (int j = 0; j < vector.size(); j++) {
            ListEntry item = (ListEntry) vector.elementAt(j);
            if ((item == null) || item.text == null) {
                throw new NullPointerException();
            }
            allItems.insertElementAt(item, j);
            visibleItems.insertElementAt(item, j);
        }
        // Selects the first row. An empty batch on an empty list whose selection is -1 reaches
        // checkIndex(0), which throws.
        selectVisibleIndex(0, true);
        return true;
    }

    final void clearItems() { selectedIndex = -1; visibleItems.removeAllElements(); allItems.removeAllElements();
    invalidate(); }

    final void removeItem(int i) {
        // i is an allItems position, and the entry must be visible now or checkIndex throws.
        int j = visibleItems.indexOf(allItems.elementAt(i));
        checkIndex(j);
        visibleItems.removeElementAt(j);
        allItems.removeElementAt(i);
        if (visibleItems.size() == 0) {
            selectedIndex = -1;
        } else if (j < selectedIndex) {
            selectedIndex--;
        } else if ((j == selectedIndex) && (selectedIndex == visibleItems.size())) {
            selectedIndex = (visibleItems.size() - 1);
        }
        invalidate();
    }

    final int getSelectedIndex() {
        if (selectedIndex == -1) {
            return -1;
        }
        // Maps the visible selection back to its allItems position.
        return allItems.indexOf(visibleItems.elementAt(selectedIndex));
    }

    private void checkIndex(int i) {
        if ((i < 0) || (i >= visibleItems.size())) {
            throw new IndexOutOfBoundsException();
        }
    }

    final void setVisibleCount(int height, int width) {
        Log.log("CWCustomList.setVisibleCount:^ count=" + height);
        // The height argument is a row count; -1 fills the current screen, for example 160/14
        // gives 11 rows.
        visibleCount = (height == -1) ? display.getCurrent().getHeight() / rowHeight : height;
        prefWidth = Math.max(width, prefWidth);
    }

    final void filter(String text) {
        // keep only those items containing the filter text
        visibleItems.removeAllElements();
        for (int i = 0; i < allItems.size(); i++) {
            ListEntry item = (ListEntry) allItems.elementAt(i);
            // Case-insensitive substring match; an empty filter keeps every entry, because
            // indexOf("") is 0.
            if (item.text.toLowerCase().indexOf(text.toLowerCase()) >= 0)
                visibleItems.addElement(item);
        }
        invalidate();
        // A match resets the selection to row 0. When nothing matches, nothing is selected.
        if (visibleItems.size() > 0) {
            selectVisibleIndex(0, true);
        } else {
            selectedIndex = -1;
        }
    }
}
