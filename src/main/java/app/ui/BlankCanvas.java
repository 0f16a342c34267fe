package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Auxiliary technical class
 */
final class BlankCanvas extends Canvas {
  /**
   * Create an empty Canvas.
   */
  BlankCanvas(SearchableForm form) {
  }

  /**
   * Paint nothing.
   *
   * @param g
   *            instance of the Graphics context to be painted
   */
  protected final void paint(final Graphics g) {
    // intentionally blank
  }
}
