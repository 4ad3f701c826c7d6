/*
 * Reads an archive with libarchive, from a path or from a file descriptor, and installs its
 * regular files one at a time. Both extract overloads create a read handle, enable every filter
 * and format, open the source and then hand the handle to entries, which walks the headers in
 * order. For each entry the installer supplies a target and an expected length; entries with no
 * target, or whose target importedValid already accepts, are skipped. Other entries are unpacked
 * into a ".part" file beside the target and passed to acceptPart. The handle is always closed and
 * freed through close, even when extraction throws.
 */
package com.fenrovio.decomp;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import me.zhanghai.android.libarchive.Archive;
import me.zhanghai.android.libarchive.ArchiveEntry;

/**
 * Reads an imported archive with libarchive and routes every regular file in
 * it through {@link ModInstaller#importTarget}/{@link ModInstaller#acceptPart}.
 */
final class ArchiveExtractor {
    private ArchiveExtractor() { }

    /** Extracts into the install folder, returning how many files were
     * accepted. */
    static int extract(ModInstaller installer, ModInstaller.Mod mod, File source,
            ModInstaller.Progress reporter) throws IOException {
        // The finally below releases this handle even when opening or reading fails, so nothing
        // leaks on a bad archive.
        long handle = Archive.readNew();
        try {
            // Enabling every filter and format lets libarchive detect the compression and
            // container itself instead of the code assuming one.
            Archive.readSupportFilterAll(handle);
            Archive.readSupportFormatAll(handle);
            // The path goes in as UTF-8 bytes, and 64 * 1024 is the read block size in bytes.
            Archive.readOpenFileName(handle, source.getAbsolutePath().getBytes(
                    StandardCharsets.UTF_8), 64 * 1024);
            return entries(installer, mod, handle, reporter);
        } finally {
            close(handle);
        }
    }

    /** As above, from a file descriptor. */
    static int extract(ModInstaller installer, ModInstaller.Mod mod,
            ParcelFileDescriptor source,
            ModInstaller.Progress reporter) throws IOException {
        long handle = Archive.readNew();
        try {
            Archive.readSupportFilterAll(handle);
            Archive.readSupportFormatAll(handle);
            Archive.readOpenFd(handle, source.getFd(), 64 * 1024);
            return entries(installer, mod, handle, reporter);
        } finally {
            close(handle);
        }
    }

    private static int entries(ModInstaller installer, ModInstaller.Mod mod,
            long handle, ModInstaller.Progress reporter) throws IOException {
        int accepted = 0;
        // Headers must be read in sequence, and each entry's data must be either skipped or fully
        // read before the next header.
        for (long entry; (entry = Archive.readNextHeader(handle)) != 0; ) {
            // Falls back to the raw pathname bytes decoded as UTF-8, then to an empty string, so
            // raw is never null below.
            String raw = ArchiveEntry.pathnameUtf8(entry);
            if (raw == null) {
                byte[] bytes = ArchiveEntry.pathname(entry);
                raw = bytes != null ? new String(bytes, StandardCharsets.UTF_8)
                        : "";
            }
            // Backslashes become slashes so only the base name is kept, e.g. "mods\maps\a.map"
            // gives "a.map"; a path ending in a separator gives an empty name.
            raw = raw.replace('\\', '/');
            String name = raw.substring(raw.lastIndexOf('/') + 1);
            // importTarget fills length[0] with the expected size; the mask compares the file-type
            // bits with the regular-file type, so directories and links never get a target.
            long[] length = new long[1];
            // Only regular files are offered to the installer.
            File dest = (ArchiveEntry.filetype(entry) & 0170000) == 0100000
                    ? installer.importTarget(mod, name, length) : null;
            // readDataSkip consumes the entry's data so the next readNextHeader starts at the
            // following entry.
            if (dest == null || installer.importedValid(mod, dest, length[0])) {
                Archive.readDataSkip(handle);
                continue;
            }
            File parent = dest.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot make " + parent);
            }
            // Writing to a ".part" sibling keeps dest untouched until acceptPart has checked the
            // data.
            File part = new File(dest.getPath() + ".part");
            reporter.report("Unpacking " + name + " ("
                    + ModInstaller.megabytes(length[0])
                    + ")...", -1);
            // MODE_TRUNCATE clears any leftover part from an earlier attempt before new bytes are
            // written.
            try (ParcelFileDescriptor out = ParcelFileDescriptor.open(part,
                    ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE
                    | ParcelFileDescriptor.MODE_WRITE_ONLY)) {
                Archive.readDataIntoFd(handle, out.getFd());
            }
            reporter.report("Checking " + name + "...", -1);
            installer.acceptPart(mod, part, dest, length[0]);
            // The count rises only after acceptPart returns without throwing.
            accepted++;
        }
        return accepted;
    }

    private static void close(long handle) throws IOException {
        try {
            Archive.readClose(handle);
        } finally {
            // readFree sits in a finally so the handle is freed even when readClose throws.
            Archive.readFree(handle);
        }
    }
}
