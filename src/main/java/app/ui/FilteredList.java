/*
 * Searchable form whose filter method passes the pattern straight to setFilter.
 */
package app.ui;

import javax.microedition.lcdui.Display;

final class FilteredList extends SearchableForm
{

  FilteredList(final Display parent, final String formTitle)
  {
    super(parent, formTitle);
  }

  public final void filter(final String pattern)
  {
    setFilter(pattern);
  }
}
