/*
 * Stand-in for libarchive's Archive (me.zhanghai.android.libarchive), whose native library is
 * built for Android's libc and cannot load on the JVM. It holds only the members that
 * ArchiveExtractor calls and hands the reading on to commons-compress.
 */
package me.zhanghai.android.libarchive;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

public final class Archive {
    /** An open reader: its archive stream and the entry whose header was read last. */
    static final class Reader {
        ArchiveInputStream<?> in;
        org.apache.commons.compress.archivers.ArchiveEntry entry;
    }

    // A reader's handle also stands for its current entry. Handles start at 1, as 0 ends the
    // entries.
    static final Map<Long, Reader> READERS = new ConcurrentHashMap<>();
    private static final AtomicLong LAST = new AtomicLong();

    private Archive() { }

    public static long readNew() {
        long handle = LAST.incrementAndGet();
        READERS.put(handle, new Reader());
        return handle;
    }

    // The filter and the format are always detected from the data.
    public static void readSupportFilterAll(long archive) { }

    public static void readSupportFormatAll(long archive) { }

    public static void readOpenFileName(long archive, byte[] fileName, long blockSize)
            throws IOException {
        open(archive, new FileInputStream(new String(fileName, StandardCharsets.UTF_8)));
    }

    public static void readOpenFd(long archive, int fd, long blockSize) throws IOException {
        open(archive, new FileInputStream("/proc/self/fd/" + fd));
    }

    private static void open(long archive, InputStream file) throws IOException {
        InputStream in = new BufferedInputStream(file);
        try {
            try {
                in = new BufferedInputStream(CompressorStreamFactory.getSingleton()
                        .createCompressorInputStream(in));
            } catch (CompressorException uncompressed) {
                // No filter is found for an archive that isn't compressed.
            }
            READERS.get(archive).in = ArchiveStreamFactory.DEFAULT.createArchiveInputStream(in);
        } catch (ArchiveException e) {
            in.close();
            throw new IOException(e.getMessage(), e);
        }
    }

    public static long readNextHeader(long archive) throws IOException {
        Reader reader = READERS.get(archive);
        reader.entry = reader.in.getNextEntry();
        return reader.entry == null ? 0 : archive;
    }

    // Reading the next header skips the rest of the current entry's data.
    public static void readDataSkip(long archive) { }

    public static void readDataIntoFd(long archive, int fd) throws IOException {
        try (OutputStream out = new FileOutputStream("/proc/self/fd/" + fd)) {
            READERS.get(archive).in.transferTo(out);
        }
    }

    public static void readClose(long archive) throws IOException {
        Reader reader = READERS.get(archive);
        if (reader.in != null) reader.in.close();
    }

    public static void readFree(long archive) {
        READERS.remove(archive);
    }
}
