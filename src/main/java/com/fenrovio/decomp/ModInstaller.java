package com.fenrovio.decomp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The mod catalogue, assets/mods/mods.txt, parsed, and where the files of an
 * imported mod go: mods/<folder> under the game root. Kept free of android
 * classes.
 */
final class ModInstaller {
    /** One mod of the catalogue. */
    static final class Mod {
        final String title;
        final File folder;
        // File names as the catalogue spells them, each with its size in bytes.
        final Map<String, Long> files = new LinkedHashMap<>();

        Mod(String title, File folder) {
            this.title = title;
            this.folder = folder;
        }
    }

    interface Progress {
        void report(String message, int percent);
    }

    private final List<Mod> mods = new ArrayList<>();

    ModInstaller(File root, String catalogue) {
        Mod mod = null;
        // Null reads as empty, as in ControlsText.
        for (String raw : (catalogue == null ? "" : catalogue).split("\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // A header looks like "== Title | folder"; the lines under it are "file-name bytes".
            if (line.startsWith("== ")) {
                String[] parts = line.substring(3).split("\\|", -1);
                mod = new Mod(parts[0].trim(), new File(root, "mods/"
                        + (parts.length > 1 ? parts[1].trim() : "")));
                mods.add(mod);
            } else if (mod != null) {
                int space = line.lastIndexOf(' ');
                mod.files.put(line.substring(0, space).trim(),
                        Long.parseLong(line.substring(space + 1)));
            }
        }
    }

    List<Mod> mods() {
        return mods;
    }

    /** The mod's file that an archive entry named {@code name} installs,
     * with its size in {@code length[0]}; null to skip the entry. */
    File importTarget(Mod mod, String name, long[] length) {
        for (Map.Entry<String, Long> file : mod.files.entrySet()) {
            if (file.getKey().equalsIgnoreCase(name)) {
                length[0] = file.getValue();
                return new File(mod.folder, file.getKey());
            }
        }
        return null;
    }

    /** True when {@code dest} is already installed whole. */
    boolean importedValid(Mod mod, File dest, long length) {
        return dest.isFile() && dest.length() == length;
    }

    void acceptPart(Mod mod, File part, File dest, long length)
            throws IOException {
        long got = part.length();
        if (got != length) {
            part.delete();
            throw new IOException(dest.getName() + " in " + mod.title
                    + " has the wrong size: " + megabytes(got) + " instead of "
                    + megabytes(length) + ".");
        }
        Files.move(part.toPath(), dest.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    static String megabytes(long bytes) {
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024));
    }
}
