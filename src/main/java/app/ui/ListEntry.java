/*
 * A list row holding display text, an optional icon and an id. Equality and hashing depend only on
 * the id; truncateToWidth cuts the text to fit a pixel width.
 */
package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

final class ListEntry {
    public String text;
    public Image icon;
    private Object id;

    public ListEntry(String text, Image icon, Object id) {
        if (text == null || id == null) {
            throw new NullPointerException();
        }
        this.text = text;
        this.icon = icon;
        this.id = id;
    }

    public final int hashCode() {
        // The id must be an Integer; any other type throws ClassCastException here and in equals.
        return 119 + ((Integer)this.id).intValue();
    }

    public final boolean equals(Object o) {
        return o instanceof ListEntry && ((Integer)id).equals(((ListEntry)o).id);
    }

    public final String truncateToWidth(Font font, int maxWidth) {
        char[] charArray = this.text.toCharArray();
        // The first ten characters are measured together and never cut. Example: with maxWidth 50
        // and every character 6 wide, ten characters give 60 and the eleventh gives 66 > 50, so 10
        // characters remain.
        int w = font.charsWidth(charArray, 0, Math.min(10, charArray.length));
        // Each further character is added to the width in turn.
        for (int i = 10; i < charArray.length; i++) {
            w += font.charWidth(charArray[i]);
            if (w > maxWidth) {
                // Drops the character that overflowed and all after it.
                return this.text.substring(0, i);
            }
        }
        return this.text;
    }
}
