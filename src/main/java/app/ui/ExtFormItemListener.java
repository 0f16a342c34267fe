/*
 * Resets the shared inactivity timer whenever any item on a BaseForm changes. It also logs the
 * item label.
 */
package app.ui;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

import unnamed.Log;

/**
 * Auxiliary class.
 */
final class ExtFormItemListener implements ItemStateListener {

  ExtFormItemListener(BaseForm form) {
  }

  public final void itemStateChanged(Item item) {
    Log.debug("ExtForm.ItemStateListener.itemStateChanged " + item.getLabel());
    BaseForm.app.resetTimer();
  }

}
