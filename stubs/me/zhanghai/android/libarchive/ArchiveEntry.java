/*
 * Stand-in for libarchive's ArchiveEntry (me.zhanghai.android.libarchive): the current entry of
 * a reader of the Archive stand-in beside it, read through commons-compress.
 */
package me.zhanghai.android.libarchive;

import java.nio.charset.StandardCharsets;

public final class ArchiveEntry {
    private ArchiveEntry() { }

    public static String pathnameUtf8(long entry) {
        return Archive.READERS.get(entry).entry.getName();
    }

    public static byte[] pathname(long entry) {
        return pathnameUtf8(entry).getBytes(StandardCharsets.UTF_8);
    }

    /** The stat file type bits: a folder or a regular file. */
    public static int filetype(long entry) {
        return Archive.READERS.get(entry).entry.isDirectory() ? 0040000 : 0100000;
    }
}
