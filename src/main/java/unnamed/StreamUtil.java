package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class StreamUtil {

    /**
     * Reads a two-byte big-endian length.
     */
    public static int readLength(final InputStream in) throws IOException {
        final int high = in.read();
        final int low = in.read();
        // read returns -1 at the end of the stream, so a negative OR means either byte is missing.
        if ((high | low) < 0) {
            throw new IOException("end of stream");
        }
        // High byte first, so bytes 0x01 and 0x02 give 258.
        return (high << 8) | low;
    }
}
