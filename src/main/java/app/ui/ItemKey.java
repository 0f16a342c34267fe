/*
 * Identifies a list item by its numeric id. Equality and the hash use only id, so two keys with
 * the same id but different labels match as hashtable keys.
 */
package app.ui;

final class ItemKey {
    int id;
    String label;

    /**
     * The RecordManager argument is not stored.
     */
    ItemKey(RecordManager manager, int id, String label) {
        this.id = id;
        this.label = label;
    }

    @Override
    public final int hashCode() {
        return 119 + this.id;
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof ItemKey && ((ItemKey)object).id == this.id) {
            return true;
        }
        return false;
    }
}
