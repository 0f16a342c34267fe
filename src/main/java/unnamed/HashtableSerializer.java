package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads a backup as RecordStoreDb.backupDatabase writes it: an optional header "#2.0" (categories)
 * or "#3.0" (categories and folders), the record count, the next record id, then per record its
 * id, its length, its bytes and, with a header, its category and folder. Numbers are eight
 * hexadecimal digits.
 */
public final class HashtableSerializer {

    /** The backup's next record id, read by the last deserialize. */
    public int nextRecordId;

    private byte[] buf;
    private int pos;

    public Hashtable deserialize(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] chunk = new byte[1024];
        int n;
        // The whole stream is buffered before parsing. The loop stops on -1 and also on a
        // zero-length read.
        while ((n = in.read(chunk)) > 0) {
            out.write(chunk, 0, n);
        }
        buf = out.toByteArray();
        pos = 0;
        int fields = 0;
        // Only a leading '#' marks a header. Any other first byte means the headerless form, which
        // has no category or folder.
        if (buf.length >= 4 && buf[0] == '#') {
            // Any four-byte header other than "#3.0" counts as one extra field, so "#2.0" gives
            // categories only.
            fields = text(4).equals("#3.0") ? 2 : 1;
        }
        final int count = number();
        nextRecordId = number();
        final Hashtable items = new Hashtable(count);
        for (int i = 0; i < count; i++) {
            final int id = number();
            final String data = text(number());
            final int category = fields > 0 ? number() : 0;
            final int folder = fields > 1 ? number() : 0;
            // A duplicate id replaces the earlier entry.
            items.put(new Integer(id), new RecordEntry(data, id, category, folder));
        }
        return items;
    }

    private String text(final int length) throws IOException {
        // Negative lengths and reads past the end both throw, so a truncated backup fails with
        // IOException.
        if (length < 0 || pos + length > buf.length) {
            throw new IOException("backup too short");
        }
        pos += length;
        // The bytes are decoded with the platform's default charset.
        return new String(buf, pos - length, length);
    }

    private int number() throws IOException {
        try {
            // Eight hex digits are parsed as a long and then cast, so "0000000a" gives 10 and
            // "ffffffff" gives -1.
            return (int) Long.parseLong(text(8), 16);
        } catch (NumberFormatException e) {
            throw new IOException("bad number in backup");
        }
    }
}
