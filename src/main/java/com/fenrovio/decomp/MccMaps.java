/*
 * Manages map packages installed under the game root: each package is a subfolder of mcc_maps, or
 * of a sibling disabled folder, holding level maps, resource maps and description text. A folder
 * named by SHARED is reserved for common resource maps. Levels are recognised by reading a
 * fixed-size header and checking two magic words and the version. An install builds the package in
 * a sibling staging folder, parks any existing package there under a ".previous" name, then
 * renames staging into place. recover() restores or clears whatever an interrupted install left
 * behind, and both packages() and installWorkshop call it first.
 */
package com.fenrovio.decomp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

final class MccMaps {
	static final String SHARED = "_shared";
	/**
	 * Every map header is read at this size; the foot magic word sits in its last four bytes.
	 */
	static final int HEADER_BYTES = 2048;
	static final int VERSION = 13;
	static final String WORKSHOP_FILE = "workshop.properties";
	/**
	 * Limit on package name length plus one plus the map stem length; folder "pack" (4) with
	 * "level.map" (stem 5) gives 10.
	 */
	static final int MAXIMUM_RELATIVE = 54;
	/**
	 * The mcc_maps folder itself; the disabled and staging folders are its siblings.
	 */
	final File root;

	static final class Header {
		final boolean mcc;
		/**
		 * -1 when the map is not recognised; count() tallies 0 as campaign and 1 as multiplayer.
		 */
		final int scenarioType;
		final String name;

		Header(final boolean mcc, final int scenarioType, final String name) {
			this.mcc = mcc;
			this.scenarioType = scenarioType;
			this.name = name;
		}
	}

	static final class Package {
		final String name;
		final File folder;
		final boolean enabled;
		/**
		 * Sum of the lengths of the folder's direct files only; levels counts those whose header
		 * is recognised.
		 */
		final long bytes;
		final int levels;
		/**
		 * workshopId and workshopUpdated are 0 when the properties file is absent or the value
		 * does not parse.
		 */
		final long workshopId;
		final String title;
		final long workshopUpdated;

		Package(final String name, final File folder, final boolean enabled, final long bytes, final int levels,
				final long workshopId, final String title, final long workshopUpdated) {
			this.name = name;
			this.folder = folder;
			this.enabled = enabled;
			this.bytes = bytes;
			this.levels = levels;
			this.workshopId = workshopId;
			this.title = title;
			this.workshopUpdated = workshopUpdated;
		}
	}

	MccMaps(final File gameRoot) {
		this.root = new File(gameRoot, "mcc_maps");
	}

	/**
	 * Little-endian: bytes 0x01, 0x02, 0x00, 0x00 give 0x0201 = 513.
	 */
	private static int u32(final byte[] data, final int at) {
		return (data[at] & 0xff) | ((data[at + 1] & 0xff) << 8) | ((data[at + 2] & 0xff) << 16)
				| ((data[at + 3] & 0xff) << 24);
	}

	static Header header(final byte[] data) {
		// Missing or short data gives an unrecognised header with an empty name, so callers never
		// get null.
		if (data == null || data.length < HEADER_BYTES) {
			return new Header(false, -1, "");
		}
		// Head and foot magic words plus the engine version mark a Halo 1 MCC map
		final boolean mcc = u32(data, 0) == 1751474532 && u32(data, HEADER_BYTES - 4) == 1718579060
				&& u32(data, 4) == VERSION;
		// Two-byte little-endian value at offset 96, kept only for a recognised map.
		final int scenarioType = (data[96] & 0xff) | ((data[97] & 0xff) << 8);
		// The name spans bytes 32 to 63 and ends at the first zero byte or after 32 bytes;
		// ISO-8859-1 turns each byte into one char.
		int end = 32;
		while (end < 64 && data[end] != 0) {
			end++;
		}
		return new Header(mcc, mcc ? scenarioType : -1, new String(data, 32, end - 32, StandardCharsets.ISO_8859_1));
	}

	static Header header(final File file) {
		final byte[] data = new byte[HEADER_BYTES];
		try (InputStream in = new FileInputStream(file)) {
			int got = 0;
			// One read may return fewer bytes than asked, so this loops until the buffer is full
			// or the stream ends.
			while (got < data.length) {
				final int n = in.read(data, got, data.length - got);
				if (n < 0) {
					break;
				}
				got += n;
			}
			// A file shorter than the header cannot be a map.
			if (got < data.length) {
				return new Header(false, -1, "");
			}
		} catch (IOException e) {
			return new Header(false, -1, "");
		}
		return header(data);
	}

	/**
	 * Each char other than a letter, digit, underscore, hyphen or dot becomes an underscore, then
	 * leading dots are stripped: "../a b" gives ".._a_b" and then "_a_b". The result may be empty.
	 */
	static String safe(final String name) {
		final StringBuilder out = new StringBuilder();
		for (final char c : name.toCharArray()) {
			final boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_'
					|| c == '-' || c == '.';
			out.append(ok ? c : '_');
		}
		while (out.toString().startsWith(".")) {
			out.delete(0, 1);
		}
		return out.toString();
	}

	/**
	 * Case-insensitive match on the three resource map names, which are never counted as levels.
	 */
	static boolean resourceName(final String file) {
		final String lower = file.toLowerCase(Locale.ROOT);
		return lower.equals("bitmaps.map") || lower.equals("sounds.map") || lower.equals("loc.map");
	}

	/**
	 * The innermost folder not named "maps" becomes the package, else chosen is used: folders
	 * [pack, maps] with "A.map" give mcc_maps/pack/A.map. Null for other extensions, empty names,
	 * the shared folder or an over-long name.
	 */
	File target(final String chosen, final List<String> folders, final String file) {
		final String lower = file.toLowerCase(Locale.ROOT);
		if (!lower.endsWith(".map") && !lower.endsWith(".txt")) return null;
		String group = chosen;
		// Walks from the innermost folder outward.
		for (int index = folders.size() - 1; index >= 0; index--) {
			final String folder = folders.get(index);
			if (!folder.equalsIgnoreCase("maps")) {
				group = folder;
				break;
			}
		}
		group = safe(group);
		final String name = safe(file);
		if (group.isEmpty() || name.isEmpty() || group.equalsIgnoreCase(SHARED)) return null;
		if (lower.endsWith(".map")) {
			final String stem = name.substring(0, name.length() - 4);
			// A 50-char group with stem "level" gives 50 + 5 + 1 = 56 > 54, so the file is
			// rejected.
			if (stem.isEmpty() || group.length() + stem.length() + 1 > MAXIMUM_RELATIVE) return null;
		}
		return new File(new File(this.root, group), name);
	}

	/**
	 * bitmaps.map and sounds.map from a folder last named custom_edition go to shared/multiplayer;
	 * otherwise only bitmaps.map goes to shared/singleplayer. The name is lower-cased, and any
	 * other file gives null.
	 */
	File sharedTarget(final List<String> folders, final String file) {
		final String lower = file.toLowerCase(Locale.ROOT);
		final boolean custom = !folders.isEmpty() && folders.get(folders.size() - 1).equalsIgnoreCase("custom_edition");
		final File shared = new File(this.root, SHARED);
		if (custom && (lower.equals("bitmaps.map") || lower.equals("sounds.map"))) {
			return new File(new File(shared, "multiplayer"), lower);
		}
		if (!custom && lower.equals("bitmaps.map")) {
			return new File(new File(shared, "singleplayer"), lower);
		}
		return null;
	}

	/**
	 * Writes a ".part" sibling first, so a failed read never leaves a half-written target, then
	 * replaces the target by rename. Returns the bytes copied; the input stream is left open for
	 * the caller.
	 */
	static long copy(final InputStream in, final File target) throws IOException {
		final File parent = target.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("cannot make " + parent);
		}
		final File part = new File(target.getPath() + ".part");
		long total = 0;
		final byte[] buffer = new byte[65536];
		try (OutputStream out = new FileOutputStream(part)) {
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				total += n;
			}
		}
		// renameTo can fail onto an existing file, so the old target is deleted first.
		if (target.exists() && !target.delete()) {
			part.delete();
			throw new IOException("cannot replace " + target.getName());
		}
		if (!part.renameTo(target)) {
			part.delete();
			throw new IOException("cannot write " + target.getName());
		}
		return total;
	}

	/**
	 * Deletes a .map file with an unrecognised header and returns false; resource maps and non-map
	 * files are kept unread.
	 */
	static boolean keepLevel(final File target) {
		if (!target.getName().toLowerCase(Locale.ROOT).endsWith(".map") || resourceName(target.getName())) {
			return true;
		}
		if (!header(target).mcc) {
			target.delete();
			return false;
		}
		return true;
	}

	/**
	 * Tallies recognised levels in top-level files and one folder level down, skipping shared;
	 * index 0 is campaign, 1 multiplayer. The disabled folder is not scanned.
	 */
	int[] levels() {
		final int[] counts = new int[2];
		final File[] top = this.root.listFiles();
		if (top == null) {
			return counts;
		}
		for (final File entry : top) {
			if (entry.isDirectory()) {
				if (entry.getName().equalsIgnoreCase(SHARED)) {
					continue;
				}
				final File[] inner = entry.listFiles();
				if (inner == null) {
					continue;
				}
				for (final File file : inner) {
					count(file, counts);
				}
			} else {
				count(entry, counts);
			}
		}
		return counts;
	}

	private static void count(final File file, final int[] counts) {
		if (!file.isFile() || !file.getName().toLowerCase(Locale.ROOT).endsWith(".map")
				|| resourceName(file.getName())) {
			return;
		}
		final Header info = header(file);
		if (!info.mcc) {
			return;
		} else if (info.scenarioType == 0) {
			counts[0]++;
		} else if (info.scenarioType == 1) {
			counts[1]++;
		}
	}

	boolean sharedSingleplayer() {
		return new File(this.root, SHARED + "/singleplayer/bitmaps.map").isFile();
	}

	/**
	 * Multiplayer resources count as present only when both bitmaps and sounds exist.
	 */
	boolean sharedMultiplayer() {
		return new File(this.root, SHARED + "/multiplayer/bitmaps.map").isFile()
				&& new File(this.root, SHARED + "/multiplayer/sounds.map").isFile();
	}

	String summary() {
		final int[] counts = levels();
		return counts[0] + " campaign and " + counts[1] + " multiplayer MCC maps installed. MCC's resources: singleplayer "
				+ (sharedSingleplayer() ? "yes" : "no") + ", multiplayer " + (sharedMultiplayer() ? "yes" : "no") + ".";
	}

	/**
	 * Removes the enabled, disabled and staging trees, stopping at the first entry that cannot be
	 * deleted.
	 */
	void removeAll() throws IOException {
		delete(this.root);
		delete(this.disabledRoot());
		delete(this.stagingRoot());
	}

	File disabledRoot() {
		return new File(this.root.getParentFile(), "mcc_maps_disabled");
	}

	File stagingRoot() {
		return new File(this.root.getParentFile(), "mcc_maps_installing");
	}

	void recover() {
		final File[] left = this.stagingRoot().listFiles();
		if (left == null) return;
		for (final File each : left) {
			final String name = each.getName();
			if (name.endsWith(".previous")) {
				final String original = name.substring(0, name.length() - ".previous".length());
				final int at = original.indexOf('@');
				// at > 0 means a name starting with '@' is taken whole.
				final File base = at > 0 && original.substring(at + 1).equals("disabled") ? this.disabledRoot()
						: this.root;
				final File back = new File(base, at > 0 ? original.substring(0, at) : original);
				// A failed restore falls through to deletion.
				if (!back.exists() && (base.isDirectory() || base.mkdirs()) && each.renameTo(back)) continue;
			}
			try {
				delete(each);
			} catch (IOException ignored) {
			}
		}
		// File.delete refuses a non-empty folder, so staging survives only if something in it
		// could not be removed.
		this.stagingRoot().delete();
	}

	/**
	 * Enabled packages come first, then disabled, each sorted case-insensitively; the title falls
	 * back to the folder name.
	 */
	List<Package> packages() {
		this.recover();
		final List<Package> result = new ArrayList<>();
		for (int pass = 0; pass < 2; pass++) {
			final File base = pass == 0 ? this.root : this.disabledRoot();
			final File[] folders = base.listFiles(child -> child.isDirectory());
			if (folders == null) continue;
			Arrays.sort(folders, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
			for (final File folder : folders) {
				if (folder.getName().equalsIgnoreCase(SHARED)) continue;
				long bytes = 0;
				int levels = 0;
				final File[] files = folder.listFiles(child -> child.isFile());
				if (files != null) for (final File file : files) {
					bytes += file.length();
					if (file.getName().toLowerCase(Locale.ROOT).endsWith(".map") && !resourceName(file.getName())
							&& header(file).mcc) {
						levels++;
					}
				}
				final Properties workshop = new Properties();
				final File info = new File(folder, WORKSHOP_FILE);
				if (info.isFile()) try (InputStream in = new FileInputStream(info)) {
					workshop.load(in);
				} catch (IOException ignored) {
				}
				result.add(new Package(folder.getName(), folder, pass == 0, bytes, levels,
						number(workshop.getProperty("id")), workshop.getProperty("title", folder.getName()),
						number(workshop.getProperty("time_updated"))));
			}
		}
		return result;
	}

	/**
	 * Null or non-numeric text gives 0.
	 */
	private static long number(final String text) {
		if (text == null) return 0;
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Moves the folder between the two roots by rename and refuses when the other root already has
	 * that name. The Package is immutable, so its enabled flag is stale after the move.
	 */
	void setEnabled(final Package item, final boolean enabled) throws IOException {
		if (item.enabled == enabled) return;
		final File base = enabled ? this.root : this.disabledRoot();
		if (!base.isDirectory() && !base.mkdirs()) throw new IOException("cannot make " + base.getName());
		final File target = new File(base, item.name);
		if (target.exists()) throw new IOException("a package named " + item.name + " is already "
				+ (enabled ? "enabled" : "disabled"));
		if (!item.folder.renameTo(target)) throw new IOException("cannot move " + item.name);
	}

	void delete(final Package item) throws IOException {
		delete(item.folder);
	}

	/**
	 * Title is made safe, cut to 24 chars, stripped of trailing underscores and dots, else
	 * "workshop_<id>". "My Map!" gives "My_Map_" then "My_Map"; if mcc_maps/My_Map records id 7
	 * and id is 9, "My_Map_2" is tried next.
	 */
	String workshopPackageName(final long id, final String title) {
		String name = safe(title == null ? "" : title.trim());
		if (name.length() > 24) name = name.substring(0, 24);
		while (name.endsWith("_") || name.endsWith(".")) name = name.substring(0, name.length() - 1);
		if (name.isEmpty()) name = "workshop_" + id;
		for (int attempt = 1;; attempt++) {
			final String candidate = attempt == 1 ? name : name + "_" + attempt;
			boolean taken = false;
			for (final File base : new File[] { this.root, this.disabledRoot() }) {
				final File folder = new File(base, candidate);
				final File info = new File(folder, WORKSHOP_FILE);
				// A name with no folder in either root never blocks.
				if (!folder.exists()) continue;
				final Properties props = new Properties();
				if (info.isFile()) try (InputStream in = new FileInputStream(info)) {
					props.load(in);
				} catch (IOException ignored) {
				}
				// A folder holding a different workshop item blocks this name
				if (number(props.getProperty("id")) != id) {
					taken = true;
					break;
				}
			}
			if (!taken) return candidate;
		}
	}

	static final class Installed {
		final String packageName;
		final int levels;
		final int resources;
		final List<String> skipped;

		Installed(final String packageName, final int levels, final int resources, final List<String> skipped) {
			this.packageName = packageName;
			this.levels = levels;
			this.resources = resources;
			this.skipped = skipped;
		}
	}

	/**
	 * Gathers files from the download, copies each recognised level with its resource maps and
	 * same-stem .txt from its own directory into staging, writes the properties, then swaps
	 * staging in. Throws when no level is recognised.
	 */
	Installed installWorkshop(final File downloaded, final long id, final String title, final long timeUpdated)
			throws IOException {
		final List<File> files = new ArrayList<>();
		collect(downloaded, files, 0);
		final List<File> levels = new ArrayList<>();
		final List<String> skipped = new ArrayList<>();
		for (final File file : files) {
			if (!file.getName().toLowerCase(Locale.ROOT).endsWith(".map") || resourceName(file.getName())) continue;
			if (header(file).mcc) levels.add(file);
			else skipped.add(file.getName());
		}
		if (levels.isEmpty()) {
			throw new IOException("\"" + title + "\" has no Halo 1 MCC maps"
					+ (skipped.isEmpty() ? "" : " (" + skipped.size() + " maps of another Halo game or format)")
					+ ": only Halo: Combat Evolved maps for MCC play here.");
		}
		// Clears anything parked by an interrupted earlier install, so a stale ".previous" entry
		// cannot be mistaken for this install's backup, and a parked folder is back before the
		// name and base are chosen.
		this.recover();
		final String name = this.workshopPackageName(id, title);
		final File existing = new File(this.disabledRoot(), name);
		// Reinstalling over a disabled package keeps it disabled.
		final File base = existing.isDirectory() ? this.disabledRoot() : this.root;
		final File folder = new File(base, name);
		final File staging = new File(this.stagingRoot(), name);
		// mkdirs also returns false when the folder already exists, so a leftover staging folder
		// stops the install.
		if (!staging.mkdirs()) throw new IOException("cannot make " + staging.getName());
		int resourceCount = 0, levelCount = 0;
		// Lower-cased names already copied, so case variants and resources beside several levels
		// are copied once.
		final Set<String> used = new HashSet<>();
		for (final File level : levels) {
			final String target = safe(level.getName());
			final String stem = target.substring(0, target.length() - 4);
			// The same length rule as target().
			if (stem.isEmpty() || name.length() + stem.length() + 1 > MAXIMUM_RELATIVE
					|| !used.add(target.toLowerCase(Locale.ROOT))) {
				skipped.add(level.getName());
				continue;
			}
			try (InputStream in = new FileInputStream(level)) {
				copy(in, new File(staging, target));
			}
			levelCount++;
			final File parent = level.getParentFile();
			final File[] beside = parent == null ? null : parent.listFiles(child -> child.isFile());
			if (beside != null) for (final File other : beside) {
				final String otherLower = other.getName().toLowerCase(Locale.ROOT);
				// Only the description named after this level's stem is copied.
				final boolean description = otherLower.equals(stem.toLowerCase(Locale.ROOT) + ".txt");
				if ((!resourceName(other.getName()) && !description) || !used.add(otherLower)) continue;
				try (InputStream in = new FileInputStream(other)) {
					copy(in, new File(staging, otherLower));
				}
				resourceCount++;
			}
		}
		final Properties info = new Properties();
		info.setProperty("id", Long.toString(id));
		info.setProperty("title", title == null ? "" : title);
		info.setProperty("time_updated", Long.toString(timeUpdated));
		try (OutputStream out = new FileOutputStream(new File(staging, WORKSHOP_FILE))) {
			info.store(out, "Steam Workshop item (MCC, Halo 1), installed by the launcher");
		}
		// The old folder is parked in staging so recover() can restore it after a crash
		final File previous = new File(this.stagingRoot(), name + (base == this.root ? "" : "@disabled") + ".previous");
		if (folder.exists() && !folder.renameTo(previous)) {
			delete(staging);
			throw new IOException("cannot replace " + name);
		}
		// On failure staging is discarded and the parked folder renamed back.
		if (!(base.isDirectory() || base.mkdirs()) || !staging.renameTo(folder)) {
			delete(staging);
			if (previous.exists()) previous.renameTo(folder);
			throw new IOException("cannot install " + name);
		}
		// Success makes the backup unneeded; staging is removed only if now empty.
		delete(previous);
		this.stagingRoot().delete();
		return new Installed(name, levelCount, resourceCount, skipped);
	}

	/**
	 * Depth 0 is the download itself; files up to four folder levels below are gathered, skipping
	 * folders whose names start with a dot.
	 */
	private static void collect(final File folder, final List<File> files, final int depth) {
		final File[] inner = folder.listFiles();
		if (inner == null) return;
		for (final File file : inner) {
			if (file.isDirectory()) {
				if (depth < 4 && !file.getName().startsWith(".")) {
					collect(file, files, depth + 1);
				}
			} else {
				files.add(file);
			}
		}
	}

	/**
	 * Depth-first, contents before the folder; a missing file is not an error.
	 */
	private static void delete(final File file) throws IOException {
		final File[] inner = file.listFiles();
		if (inner != null) {
			for (final File each : inner) {
				delete(each);
			}
		}
		if (file.exists() && !file.delete()) {
			throw new IOException("cannot remove " + file.getName());
		}
	}
}
