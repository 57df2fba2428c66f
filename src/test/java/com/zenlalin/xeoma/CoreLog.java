package com.zenlalin.xeoma;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** Reads what the native core stand-in wrote to XEOMA_CORE_LOG since a mark. */
final class CoreLog {
    /**
     * Null when the variable is unset; the first open then throws.
     */
    private static final String PATH = System.getenv("XEOMA_CORE_LOG");

    static long mark() throws IOException {
        // Opened read-write so that a missing file is created; the mark is its length in bytes.
        try (RandomAccessFile file = new RandomAccessFile(PATH, "rw")) {
            return file.length();
        }
    }

    static List<String> since(long mark) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(PATH, "r")) {
            // Assumes under 2 GB written since the mark; a mark past the current length gives a
            // negative size and throws.
            byte[] added = new byte[(int) (file.length() - mark)];
            file.seek(mark);
            file.readFully(added);
            // split drops trailing empty strings, so a final newline adds no empty line.
            return Arrays.asList(new String(added, StandardCharsets.UTF_8).split("\n"));
        }
    }

    /** Whether a call starting so was logged since the mark, waiting up to 5 s for other threads. */
    static boolean saw(long mark, String callStart) throws IOException, InterruptedException {
        // 50 tries 100 ms apart make the 5 s; the whole log since the mark is reread each time.
        for (int attempt = 0; attempt < 50; attempt++) {
            if (since(mark).stream().anyMatch(line -> line.startsWith(callStart))) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
