/*
 * List operations that a selectable list screen provides: selection, deletion, bulk item
 * replacement, adding commands and setting a command listener.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

interface SelectableList {
	public int getSelectedIndex();

	public void setSelectedIndex(int index, boolean set);

	public void delete(int index);

	public void deleteAll();

	public void setItems(Vector items);

	public void addCommand(Command c);

	public void setCommandListener(CommandListener cl);
}
