/*
 * Checks ArchiveExtractor.extract on a gzip-compressed tar built in a temporary folder. Its
 * entries are matched against a one-mod catalogue and installed under mods/pack, progress messages
 * are reported, and a plain file is refused with an IOException.
 */
package com.fenrovio.decomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArchiveExtractorTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a directory entry and two zero-filled files of 4096 and 2048 bytes, the sizes the
     * test's catalogue lists.
     */
    private File tarGz() throws IOException {
        File file = folder.newFile();
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(
                new GzipCompressorOutputStream(new FileOutputStream(file)))) {
            out.putArchiveEntry(new TarArchiveEntry("pack/", TarArchiveEntry.LF_DIR));
            // The first name has a backslash before its file name; the test still expects it to
            // install as textures.pak.
            String[] names = {"pack/a\\textures.pak", "pack/b/sounds.pak"};
            int[] sizes = {4096, 2048};
            for (int i = 0; i < names.length; i++) {
                TarArchiveEntry entry = new TarArchiveEntry(names[i]);
                entry.setSize(sizes[i]);
                out.putArchiveEntry(entry);
                out.write(new byte[sizes[i]]);
                out.closeArchiveEntry();
            }
        }
        return file;
    }

    @Test
    public void aCompressedTarIsReadAndNoArchiveFails() throws IOException {
        ModInstaller installer = new ModInstaller(folder.getRoot(),
                "== Pack | pack\ntextures.pak 4096\nsounds.pak 2048\n");
        ModInstaller.Mod mod = installer.mods().get(0);
        List<String> messages = new ArrayList<>();
        // Both catalogue files are found, so extract returns 2.
        assertEquals(2, ArchiveExtractor.extract(installer, mod, tarGz(), (m, p) -> messages.add(m)));
        // 4096 bytes is about 0.004 MB, which megabytes rounds to 0.0 MB.
        assertEquals("Unpacking textures.pak (0.0 MB)...", messages.get(0));
        assertEquals(2048, new File(folder.getRoot(), "mods/pack/sounds.pak").length());

        try {
            ArchiveExtractor.extract(installer, mod, folder.newFile("plain.txt"), (m, p) -> { });
            fail();
        } catch (IOException expected) {
            // A file that is no archive fails at open.
        }
    }
}
