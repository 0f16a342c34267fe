package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

final class SearchList
extends List
implements SelectableList {
    /**
     * Command type 8 is SCREEN, priority 2.
     */
    public static final Command searchCommand = new Command("Search", 8, 2);

    public SearchList(String title) {
        super(title, 3);
        this.addCommand(searchCommand);
    }

    @Override
    public final void setItems(Vector vector) {
        for (int i = 0; i < vector.size(); ++i) {
            ListEntry entry = (ListEntry)vector.elementAt(i);
            this.append(entry.text, entry.icon);
        }
    }
}
