/*
 * Exercises MccMaps on real files under a JUnit temporary folder: reading a map's header, choosing
 * where an imported file goes from its folder chain and name, installing workshop items as named
 * packages, and bringing back packages left in the staging folder. Most tests build a fresh
 * MccMaps over the temporary root, and write lays files down by path so that MccMaps finds them on
 * disk.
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
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MccMapsTest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Parent folders are made first because Files.write does not create them.
	 */
	private File write(final String path, final byte[] data) throws IOException {
		final File file = new File(this.folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	@Test
	public void headerTellsAnMccMapItsTypeAndName() {
		final byte[] data = LauncherActivityTest.map(1);
		// The map's name is read from bytes 32 onward, so "b30" is written there.
		System.arraycopy("b30".getBytes(), 0, data, 32, 3);
		final MccMaps.Header header = MccMaps.header(data);
		assertTrue(header.mcc);
		assertEquals(1, header.scenarioType);
		assertEquals("b30", header.name);
		// An unknown scenario byte gives -1 rather than an error.
		data[4] = 7;
		assertEquals(-1, MccMaps.header(data).scenarioType);
		assertFalse(MccMaps.header(new byte[100]).mcc);
	}

	@Test
	public void filesArePlacedByTheirFolderAndName() {
		final MccMaps maps = new MccMaps(new File("/g"));
		// The first folder names the package, and the space in the file name becomes an
		// underscore.
		assertEquals(new File("/g/mcc_maps/Pack/a_b.map"), maps.target("x", List.of("Pack", "maps"), "a b.map"));
		// With only a "maps" folder, the item name "x" becomes the package.
		assertEquals(new File("/g/mcc_maps/x/a.txt"), maps.target("x", List.of("maps"), "a.txt"));
		assertNull(maps.target("x", List.of("Pack"), "a.doc"));
		// "_shared" is refused as a package name, and the next line refuses overlong folder and
		// file names.
		assertNull(maps.target("x", List.of("_shared"), "a.map"));
		assertNull(maps.target("x", List.of("g".repeat(20)), "s".repeat(34) + ".map"));
		// The folder picks the shared side, custom_edition giving multiplayer and maps giving
		// singleplayer, and the name is lowercased; sounds.map under maps has no target.
		assertEquals(new File("/g/mcc_maps/_shared/multiplayer/sounds.map"),
				maps.sharedTarget(List.of("custom_edition"), "Sounds.map"));
		assertEquals(new File("/g/mcc_maps/_shared/singleplayer/bitmaps.map"),
				maps.sharedTarget(List.of("maps"), "bitmaps.map"));
		assertNull(maps.sharedTarget(List.of("maps"), "sounds.map"));
	}

	@Test
	public void workshopInstallsReplaceTheirItemAndKeepItsSide() throws IOException {
		final MccMaps maps = new MccMaps(this.folder.getRoot());
		write("item/a30.map", LauncherActivityTest.map(0));
		write("other/c10.map", LauncherActivityTest.map(0));
		assertEquals("Map", maps.installWorkshop(new File(this.folder.getRoot(), "item"), 1, "Map", 5).packageName);
		// A second item with the same title gets the suffix _2 instead of replacing the first.
		assertEquals("Map_2", maps.installWorkshop(new File(this.folder.getRoot(), "other"), 2, "Map", 5).packageName);
		maps.setEnabled(maps.packages().get(0), false);
		// Reinstalling item 1 with a newer time keeps the name Map, records 9, and keeps the
		// package disabled.
		assertEquals("Map", maps.installWorkshop(new File(this.folder.getRoot(), "item"), 1, "Map", 9).packageName);
		final MccMaps.Package updated = maps.packages().get(1);
		assertEquals(9, updated.workshopUpdated);
		assertFalse(updated.enabled);
		// An install cut short left the disabled copy parked in staging
		maps.stagingRoot().mkdirs();
		// Moving the disabled copy into staging under "@disabled.previous" mimics an install that
		// stopped midway.
		assertTrue(new File(maps.disabledRoot(), "Map").renameTo(new File(maps.stagingRoot(), "Map@disabled.previous")));
		maps.installWorkshop(new File(this.folder.getRoot(), "item"), 1, "Map", 11);
		assertEquals(2, maps.packages().size());
		assertFalse(maps.packages().get(1).enabled);
		try {
			// Folder "a" was never written, so the install finds no maps and throws.
			maps.installWorkshop(new File(this.folder.getRoot(), "a"), 3, "Empty", 5);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("\"Empty\" has no Halo 1 MCC maps"));
		}
	}

	@Test
	public void aParkedPackageComesBackUnlessItsPlaceIsTaken() throws IOException {
		final MccMaps maps = new MccMaps(this.folder.getRoot());
		// Old is parked as disabled, Half has no ".previous" suffix, and Taken's place in mcc_maps
		// is already filled.
		write("mcc_maps_installing/Old@disabled.previous/a.map", new byte[1]);
		write("mcc_maps_installing/Half/a.map", new byte[1]);
		write("mcc_maps_installing/Taken.previous/a.map", new byte[1]);
		write("mcc_maps/Taken/b.map", new byte[1]);
		final List<MccMaps.Package> packages = maps.packages();
		// Only Taken and Old are listed, and the staging folder is cleared.
		assertEquals(2, packages.size());
		assertEquals("Old", packages.get(1).name);
		assertFalse(maps.stagingRoot().exists());
		try {
			maps.setEnabled(packages.get(1), true);
			write("mcc_maps_disabled/Taken/c.map", new byte[1]);
			// Once Old is enabled, disabling Taken clashes with the disabled folder of the same
			// name.
			maps.setEnabled(maps.packages().get(1), false);
			fail();
		} catch (IOException e) {
			assertEquals("a package named Taken is already disabled", e.getMessage());
		}
	}
}
