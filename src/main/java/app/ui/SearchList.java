/*
 * Implicit list that shows ListEntry objects with their text and icon and carries the shared
 * Search command.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

final class SearchList
extends List
implements SelectableList {
    /**
     * Switches the item list to the searchable form.
     */
    public static final Command searchCommand = new Command("Search", Command.ITEM, 2);

    public SearchList(String title) {
        super(title, List.IMPLICIT);
        this.addCommand(searchCommand);
    }

    @Override
    public final void setItems(Vector vector) {
        // Entries are appended to whatever the list already holds.
        for (int i = 0; i < vector.size(); ++i) {
            ListEntry entry = (ListEntry)vector.elementAt(i);
            this.append(entry.text, entry.icon);
        }
    }
}
