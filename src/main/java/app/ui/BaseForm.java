package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Extended base Form for local changes (e.g. timer resets).
 */
abstract class BaseForm extends Form implements CommandListener {

  /**
   * Static and overwritten by every constructor, so all forms share the most recently passed
   * MIDlet.
   */
  protected static CryptWallet app;
  
  protected BaseForm(final MIDlet m, final String title) {
    super(title);
    app = (CryptWallet) m;
    // Any item edit resets the inactivity timer, as well as any command.
    setItemStateListener(new ExtFormItemListener(this));
    setCommandListener(this);
  }

  /**
   * Called by a system to indicated that a command has been invoked on a particular displayable.
   * 
   * This should also reset the inactivity Timer.
   *
   * @param c
   *            Command that was invoked
   * @param d
   *            Displayable where the command was invoked
   */
  public void commandAction(final Command c, final Displayable d) {
    app.resetTimer();
  }

}
