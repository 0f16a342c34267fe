package app.ui;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import unnamed.Log;

/**
 * Auxiliary class for filtering enlisted records.
 */
final class FilterItemListener implements ItemStateListener
{
	private SearchableForm list = null;

	/**
	 * Forwards every text-field change to this list as its new filter string.
	 */
	FilterItemListener(SearchableForm list)
	{
		this.list = list;
	}

	/**
	 * get invoked if 'Filter' TextField changes.
	 *
	 * @param item
	 *            the modified item.
	 */
	public final void itemStateChanged(final Item item)
	{
		Log.debug("CWFilteredList.itemStateChanged:^");
		if (item instanceof TextField)
		{
			// Only TextField changes filter the list; other item types are ignored.
			final String sFilter = ((TextField) item).getString();
			list.filter(sFilter);
		}
	}
}
