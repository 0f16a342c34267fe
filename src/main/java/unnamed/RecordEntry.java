package unnamed;

/**
 * One record of a backup, or one category line of the category store.
 */
public final class RecordEntry {

    public String data;
    public int recordId;
    public int category;
    public int folder;

    /**
     * Folder is left at 0, as in a backup read without a "#3.0" header.
     */
    public RecordEntry(final String data, final int recordId, final int category) {
        this(data, recordId, category, 0);
    }

    public RecordEntry(final String data, final int recordId, final int category, final int folder) {
        this.data = data;
        this.recordId = recordId;
        this.category = category;
        this.folder = folder;
    }
}
