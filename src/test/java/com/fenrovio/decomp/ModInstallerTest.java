/*
 * Checks ModInstaller against an inline catalog in which "==" lines open a mod with a title and a
 * folder, and each following line gives a file and its expected byte length. The tests cover
 * case-insensitive matching of imported names and acceptance or rejection of downloaded parts by
 * size.
 */
package com.fenrovio.decomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModInstallerTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Catalog: mod First in folder "first" expects Data.PAK of 3 bytes, and mod Second expects
     * b.pak of 5.
     */
    private final ModInstaller installer = new ModInstaller(new File("/game"),
            "# mods\n== First | first\nData.PAK 3\n\n== Second | second\nb.pak 5\n");
    private final ModInstaller.Mod mod = installer.mods().get(0);

    @Test
    public void importTargetMatchesTheModsFilesIgnoringCase() {
        assertEquals(2, installer.mods().size());
        long[] length = new long[1];
        // The match ignores case but keeps the catalog's spelling, and the expected length goes
        // into length[0].
        assertEquals(new File("/game/mods/first/Data.PAK"), installer.importTarget(mod, "data.pak", length));
        assertEquals(3, length[0]);
        // b.pak belongs to Second, so it has no target in First.
        assertNull(installer.importTarget(mod, "b.pak", length));
        assertNull(installer.importTarget(mod, "", length));
    }

    @Test
    public void onlyAPartOfTheRightLengthIsAccepted() throws IOException {
        File dest = new File(folder.getRoot(), "Data.PAK");
        File part = folder.newFile("Data.PAK.part");
        Files.write(part.toPath(), new byte[2]);
        try {
            installer.acceptPart(mod, part, dest, 3);
            fail();
        } catch (IOException e) {
            // A 2-byte part against an expected 3 is refused, and both sizes round to 0.0 MB.
            assertEquals("Data.PAK in First has the wrong size: 0.0 MB instead of 0.0 MB.", e.getMessage());
        }
        assertFalse(part.exists() || dest.exists());
        Files.write(part.toPath(), new byte[3]);
        Files.write(dest.toPath(), new byte[1]);
        // A 1-byte destination is not valid, and acceptPart then replaces it with the 3-byte part.
        assertFalse(installer.importedValid(mod, dest, 3));
        installer.acceptPart(mod, part, dest, 3);
        assertTrue(installer.importedValid(mod, dest, 3));
        // 1572864 bytes is 1.5 × 1048576, so sizes are binary megabytes to one decimal.
        assertEquals("1.5 MB", ModInstaller.megabytes(1572864));
    }
}
