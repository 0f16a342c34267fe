package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import unnamed.Log;

/**
 * It is a filter list combining a
 * {@link javax.microedition.lcdui.TextField TextField} item and a custom list.
 * <p/>
 * A FilteredList has filtering capability: the user can write a text filter in
 * the TextField and then the list is filtered, showing only those items
 * containing that filter text. When the text is empty, all the items are shown.
 */
abstract class SearchableForm extends Form implements SelectableList {

    /**
     * Command for hiding the search.
     */
    final static Command hideSearchCommand =
            new Command("Hide Search", Command.ITEM, 2);

    /**
     * Command for selecting an item.
     */
    final static Command selectCommand =
            new Command("", Command.SCREEN, 0);

    /**
     * OK and select are the same command object, so callers can compare against either one.
     */
    private final static Command okCommand = selectCommand;

    private TextField searchField;
    private CustomListView list;

    private int prefWidth = 0;

    public SearchableForm(Display display, String name) {
        super(name + " - Search");
        this.list = new CustomListView(display);
        this.searchField = new TextField("", "", 16, TextField.SENSITIVE | TextField.NON_PREDICTIVE);
        this.searchField.setLayout(Item.LAYOUT_EXPAND);
        
        // composite structure
        append(searchField);
        append(list);

        // default commands
        addCommand(hideSearchCommand);
        addCommand(okCommand);

        // default listener
        setItemStateListener(new FilterItemListener(this));

        // The canvas is used only to measure the full screen width for the preferred width.
        BlankCanvas canvas = new BlankCanvas(this);
        this.prefWidth = canvas.getWidth();
    }

    protected void sizeChanged(int w, int h) {
        Log.log("CWFilteredList.sizeChanged:^ h=" + h + " _prefWidth=" + prefWidth);
        // The list gets the rows left under the search field. For example, a height of 300 minus a
        // field of 40, with rows 20 high, gives 13 rows.
        this.prefWidth = Math.max(this.prefWidth, w);
        list.setVisibleCount(
                (h - searchField.getPreferredHeight()) / CustomListView.rowHeight, prefWidth);
    }

    public abstract void filter(String text);

    /**
     * Sets the items.
     *
     * @param data a vector with objects {@link ListEntry ListEntry}
     *             describing this list
     */
    public final void setItems(Vector data) { list.addItems(0, data); }

    /**
     * Sets the text filter and filters the items.
     *
     * @param text the filter item.
     */
    public final void setFilter(String text) {
        // The field is overwritten only to clear it, so typed non-empty text is not rewritten
        // while the user edits.
        if (text.equals(""))
            searchField.setString(text);
        list.filter(text);
    }

    /**
     * The index is into the unfiltered items, the same one getSelectedIndex returns.
     */
    public void delete(int i) { list.removeItem(i); }

    public void deleteAll() { list.clearItems(); }

    public int getSelectedIndex() {
        int index = list.getSelectedIndex();
        Log.log("CWFilteredList.getSelectedIndex: idx=" + index);
        return index;
    }

    public void setSelectedIndex(int i, boolean visible) { list.selectElement(i, visible); }
    
    public static SearchableForm create(Display d, String s) { return new FilteredList(d, s); }

}
