package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * The searchable list: searching through the MIDlet, then the rules of the custom list under it.
 */
public class SearchTest {

    @Test
    public void searchFiltersSelectsTheFilteredItemAndHides() throws Exception {
        Phone.firstPassword(WalletTest.PWD);
        Phone.add("Bank", "bank text");
        Phone.add("bike", "bike text");
        Phone.add("pin", "pin text");
        Phone.press("Search");
        Form form = (Form) Phone.waitFor("CrypticWallet-Items Search - Search");
        assertTrue(form.get(0) instanceof TextField && form.get(1) instanceof CustomListView);
        Phone.type(0, "I");
        CustomListView list = (CustomListView) form.get(1);
        // The filter "I" leaves bike and pin, as it matches in any case; these traversals move the
        // selection onto pin, whose text the editor must then show.
        list.traverse(Canvas.DOWN, 100, 100, new int[4]);
        list.traverse(Canvas.DOWN, 100, 100, new int[4]);
        Phone.press("");
        assertEquals("pin text", ((TextField) Phone.editor().get(1)).getString());
        Phone.press("Cancel");
        Phone.waitFor("CrypticWallet-Items Search");
        // Delete in search mode removes the selected filtered item, pin, from the store.
        Phone.press("Delete");
        Phone.press(Phone.waitFor("Delete item"), "OK");
        Phone.waitFor("CrypticWallet-Items Search");
        Phone.press("Hide Search");
        List plain = (List) Phone.waitFor("CrypticWallet-Items");
        // The plain list comes back without pin and without any filter.
        assertEquals("[Bank, bike]", java.util.Arrays.toString(WalletTest.titles(plain)));
    }

    private static CustomListView view(String... titles) throws Exception {
        Display display = Display.getDisplay(Phone.start());
        CustomListView view = new CustomListView(display);
        Vector items = new Vector();
        for (int i = 0; i < titles.length; i++) {
            // Record ids start at 2, as in the store, where record 1 holds the master list.
            items.addElement(new ListEntry(titles[i], null, new Integer(i + 2)));
        }
        view.addItems(0, items);
        return view;
    }

    @Test
    public void filterKeepsSubstringsInAnyCaseAndMapsRowsToRecords() throws Exception {
        CustomListView view = view("Apple", "banana", "Cherry", "grape");
        view.filter("AP");
        assertEquals(0, view.getSelectedIndex());
        // Indexes here are of the whole list: 3 is grape, though it is the second visible row.
        view.selectElement(3, true);
        assertEquals(3, view.getSelectedIndex());
        view.selectElement(1, true);
        // Selecting a row the filter hides leaves the selection as it was.
        assertEquals("a hidden item leaves the selection", 3, view.getSelectedIndex());
        view.filter("no match");
        assertEquals("nothing is selected", -1, view.getSelectedIndex());
        // An empty filter shows every row again.
        view.filter("");
        view.selectElement(2, true);
        assertEquals(2, view.getSelectedIndex());
    }

    @Test
    public void removalKeepsTheSelectionOnItsItem() throws Exception {
        CustomListView view = view("a", "b", "c", "d");
        view.selectElement(2, true);
        // Removing a row above the selection shifts it up with its item: c goes from 2 to 1.
        view.removeItem(0);
        assertEquals("c keeps the selection", 1, view.getSelectedIndex());
        view.selectElement(2, true);
        // When the selected last row goes, the selection moves to the new last row.
        view.removeItem(2);
        assertEquals("the last row is selected", 1, view.getSelectedIndex());
        view.removeItem(0);
        view.removeItem(0);
        // An emptied list has no selection.
        assertEquals(-1, view.getSelectedIndex());
    }
}
