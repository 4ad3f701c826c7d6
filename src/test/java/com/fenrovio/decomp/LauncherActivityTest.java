/*
 * Drives the launcher through Robolectric as a player would. Each test starts the manifest's
 * launcher activity, clicks its buttons by index and answers dialogs, then checks the page text
 * and the files left in the game root. latest idles the main looper and takes the top showing
 * dialog. page waits for the work behind run to put up a ScrollView page, and type fills an ask
 * dialog's fields and presses OK.
 */
package com.fenrovio.decomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** Each job, used from the launcher activity as a player would. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /** Starts the app as Android does: the manifest's launcher activity. */
    static Activity start() throws Exception {
        // Resolving the launcher intent finds the activity the manifest declares; setup brings it
        // up to a resumed, visible state.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(BuildConfig.APPLICATION_ID);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(main, 0);
        return Robolectric.buildActivity(Class.forName(info.activityInfo.name)
                .asSubclass(Activity.class), main).setup().get();
    }

    static Button button(Activity activity, int index) {
        // The content view's first child is the button column, so index follows the order of
        // buttons in onCreate.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    /** The dialog on top: the last one shown that still shows. */
    static AlertDialog latest() {
        // Idling runs everything posted to the main thread, such as the result that run posts from
        // its worker thread, before the dialogs are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Dismissed dialogs stay in the shown list, for example a Working... dialog, so the search
        // steps back past them; it stops at index 0 without checking it.
        int top = shown.size() - 1;
        while (top > 0 && !shown.get(top).isShowing()) top--;
        return (AlertDialog) shown.get(top);
    }

    /** The text of the page shown last, once the work behind it is done. */
    static String page() throws InterruptedException {
        // Waits up to 1000 times 10 ms, about 10 s, for the top dialog to show a ScrollView, which
        // the waiting dialog does not have.
        for (int i = 0; i < 1000 && !(shadowOf(latest()).getView() instanceof ScrollView); i++) {
            Thread.sleep(10);
        }
        ScrollView scroll = (ScrollView) shadowOf(latest()).getView();
        // A LauncherHelp page holds its TextView directly; otherwise the ScrollView holds a group
        // whose second child is the text, as on the Controls page.
        return scroll.getChildAt(0) instanceof TextView
                ? ((TextView) scroll.getChildAt(0)).getText().toString()
                : ((TextView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    static void type(String... lines) {
        AlertDialog dialog = latest();
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        // Fields are filled in the order of the ask dialog's hints.
        for (int i = 0; i < lines.length; i++) ((EditText) fields.getChildAt(i)).setText(lines[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static byte[] map(int scenarioType) {
        byte[] data = new byte[MccMaps.HEADER_BYTES];
        // Writes a little-endian header: one fixed int at byte 0, MccMaps.VERSION at 4, another
        // fixed int in the last four bytes and the scenario type as a short at byte 96; the rest
        // stays zero.
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 1751474532).putInt(4, MccMaps.VERSION)
                .putInt(MccMaps.HEADER_BYTES - 4, 1718579060).putShort(96, (short) scenarioType);
        return data;
    }

    static File write(File file, byte[] data) throws IOException {
        // Parent folders are made first, so nested paths can be written in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /** The provider of the picked documents: it opens the file that the Uri's path names. */
    public static class Documents extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void controlsOpenOnTheDevicesControllerAndThePickerChangesThePage() throws Exception {
        // With this manufacturer, Controls should open on the page naming the left thumbstick;
        // clicking child 0 of its group opens a picker that lists the three pages.
        ShadowBuild.setManufacturer("Oculus");
        button(start(), 0).performClick();
        assertEquals("Controls", shadowOf(latest()).getTitle());
        String quest = page();
        assertTrue(quest, quest.contains("Left thumbstick") && quest.contains("Menu button"));
        ScrollView scroll = (ScrollView) shadowOf(latest()).getView();
        ((ViewGroup) scroll.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(Arrays.asList("QUEST (TOUCH)", "PICO", "STEAM FRAME"),
                Arrays.asList(shadowOf(latest()).getItems()));
        shadowOf(latest()).clickOnItem(1);
        assertTrue(page().contains("Left joystick"));

        // A fresh start with another manufacturer opens on a different page.
        ShadowBuild.setManufacturer("Valve");
        button(start(), 0).performClick();
        assertTrue(page().contains("Left stick click"));
    }

    @Test
    public void menuPositionIsSavedInTheSettingsFile() throws Exception {
        Activity activity = start();
        // The [vr] section already has a key, and a blank line comes before it; picking anchor 1
        // must add menu_anchor right after scale and leave [game] alone.
        File config = write(new File(activity.getExternalFilesDir(null), "config.toml"),
                "[game]\nfov = 90\n\n[vr]\nscale = 1.5\n".getBytes(StandardCharsets.UTF_8));
        button(activity, 1).performClick();
        shadowOf(latest()).clickOnItem(1);
        assertEquals("[game]\nfov = 90\n\n[vr]\nscale = 1.5\nmenu_anchor = \"world\"\n",
                new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        assertEquals("Menu position: world", button(activity, 1).getText().toString());
        // A new activity reads the saved value back into its label.
        assertEquals("Menu position: world", button(start(), 1).getText().toString());
    }

    @Test
    public void importingAModArchiveInstallsTheModsFiles() throws Exception {
        Activity activity = start();
        File zip = new File(activity.getCacheDir(), "mod.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Textures.PAK checks that names match the catalogue regardless of case and install
            // under the catalogue's spelling; extra.txt is not in the catalogue and is not
            // installed.
            for (String name : new String[] {"pack/Textures.PAK", "pack/audio/sounds.pak",
                    "pack/extra.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(new byte[name.endsWith("sounds.pak") ? 2048 : 4096]);
            }
        }
        File installed = new File(activity.getExternalFilesDir(null), "mods/sample_textures");
        // Registers the provider under the authority "documents", so the content Uri below is
        // opened through a descriptor.
        Robolectric.setupContentProvider(Documents.class, "documents");
        // The second import, through a descriptor, finds both files installed already.
        Uri[] picked = {Uri.fromFile(zip), Uri.parse("content://documents" + zip.getPath())};
        for (int i = 0; i < picked.length; i++) {
            button(activity, 2).performClick();
            shadowOf(latest()).clickOnItem(0);
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().setData(picked[i]));
            // The first pass installs 2 files, and the second installs 0 because both are already
            // there whole.
            assertEquals((2 - 2 * i) + " files installed in Sample Texture Pack.", page());
        }
        // Only the two catalogue files exist, under their lower-case names.
        assertEquals(Arrays.asList("sounds.pak", "textures.pak"),
                Arrays.asList(installed.list()).stream().sorted().toList());
        assertEquals(4096, new File(installed, "textures.pak").length());
    }

    @Test
    public void mccMapsAreImportedManagedAndRemoved() throws Exception {
        Activity activity = start();
        File game = activity.getExternalFilesDir(null);
        File folder = new File(activity.getCacheDir(), "Halo/maps");
        // a30.map has a valid header, while old.map and the others are zero-filled or not maps;
        // two shared files sit in a custom_edition folder.
        write(new File(folder, "Pack/a30.map"), map(0));
        write(new File(folder, "Pack/a30.txt"), new byte[3]);
        write(new File(folder, "Pack/old.map"), new byte[4096]);
        write(new File(folder, "custom_edition/bitmaps.map"), new byte[10]);
        write(new File(folder, "custom_edition/sounds.map"), new byte[10]);
        write(new File(folder, "notes.doc"), new byte[1]);
        button(activity, 3).performClick();
        shadowOf(latest()).clickOnItem(0);
        type(folder.getPath());
        // Six files give 4 kept and 2 skipped, and old.map is not left in the package folder.
        assertEquals("4 files kept, 2 skipped.\n\n1 campaign and 0 multiplayer MCC maps installed. "
                + "MCC's resources: singleplayer no, multiplayer yes.", page());
        assertFalse(new File(game, "mcc_maps/Pack/old.map").exists());

        button(activity, 3).performClick();
        // Row 3 is the first package, after the three fixed actions.
        assertEquals("Pack: 1 levels, 0.0 MB", shadowOf(latest()).getItems()[3]);
        shadowOf(latest()).clickOnItem(3);
        // Item 0 of the package dialog disables it; the list comes back with the row marked, and
        // the level is moved under mcc_maps_disabled.
        shadowOf(latest()).clickOnItem(0);
        assertEquals("Pack: 1 levels, 0.0 MB (disabled)", shadowOf(latest()).getItems()[3]);
        assertTrue(new File(game, "mcc_maps_disabled/Pack/a30.map").isFile());
        shadowOf(latest()).clickOnItem(3);
        // Item 1 deletes the package, leaving only the three action rows.
        shadowOf(latest()).clickOnItem(1);
        assertEquals(3, shadowOf(latest()).getItems().length);
        // Remove all takes away the whole mcc_maps folder.
        shadowOf(latest()).clickOnItem(2);
        assertFalse(new File(game, "mcc_maps").exists());
    }

    @Test
    public void aWorkshopDownloadIsInstalledAsAPackage() throws Exception {
        Activity activity = start();
        File item = new File(activity.getCacheDir(), "123");
        write(new File(item, "maps/b30.map"), map(0));
        write(new File(item, "maps/bitmaps.map"), new byte[5]);
        write(new File(item, "maps/h2.map"), new byte[4096]);
        button(activity, 3).performClick();
        shadowOf(latest()).clickOnItem(1);
        // A non-numeric id stops at the error page before any work starts.
        type(item.getPath(), "not a number", "My Map!!");
        assertEquals("The Workshop id must be a number.", page());
        button(activity, 3).performClick();
        shadowOf(latest()).clickOnItem(1);
        type(item.getPath(), "123", "My Map!!");
        // The title My Map!! becomes the package name My_Map; bitmaps.map counts as a resource,
        // and the zero-filled h2.map is skipped.
        assertEquals("Installed as My_Map: 1 levels, 1 resources.\n\nSkipped: h2.map.", page());
        File installed = new File(activity.getExternalFilesDir(null), "mcc_maps/My_Map");
        assertTrue(new File(installed, "b30.map").isFile() && new File(installed, "bitmaps.map").isFile());
    }
}
