/*
 * Builds the launcher's one screen and runs each job from it. Dialogs from
 * GamepadNavigation.Builder collect a choice or typed text. The job then either changes files at
 * once on the main thread (menu position, or a Change on MccMaps) or goes through run, which does
 * the Work on a new thread and shows the text it returns with LauncherHelp.page. The fields root,
 * mods and maps are set in onCreate and shared by every job. The importing field carries the
 * chosen mod from chooseMod, across the document picker, to onActivityResult.
 */
package com.fenrovio.decomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * The app's start: one column of buttons, one for each of the launcher's
 * jobs. The game root is the app's external files folder.
 */
public final class LauncherActivity extends Activity {
    /**
     * Request code of the document picker; onActivityResult returns early for a result with any
     * other code.
     */
    private static final int PICK_ARCHIVE = 1;

    /** Work that runs off the main thread; it returns the text of its result page. */
    interface Work {
        /**
         * Called on the worker thread that run starts, so it must not touch views; when it throws
         * an IOException, the exception's message is shown as the page text instead.
         */
        String run(ModInstaller.Progress progress) throws IOException;
    }

    /**
     * The app's external files folder, handed to MenuPosition, ModInstaller and MccMaps as the
     * game root.
     */
    private File root;
    /**
     * Built from the text that ControlsGuide.file returns; ModInstaller reads a null text as a
     * catalogue with no mods.
     */
    private ModInstaller mods;
    private MccMaps maps;
    // The mod whose archive the document picker is choosing.
    private ModInstaller.Mod importing;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        root = getExternalFilesDir(null);
        mods = new ModInstaller(root, ControlsGuide.file(this, "mods/mods.txt"));
        maps = new MccMaps(root);

        // Buttons are added in this order, so their child indexes are 0 Controls, 1 Menu position,
        // 2 Import a mod and 3 MCC maps; the activity test finds them by these indexes.
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        button(column, "Controls").setOnClickListener(v -> ControlsGuide.show(this));
        // The label shows the saved anchor, and the button is passed to menuPosition so it can
        // rewrite the label after a save.
        Button position = button(column, "Menu position: " + MenuPosition.read(root));
        position.setOnClickListener(v -> menuPosition(position));
        button(column, "Import a mod").setOnClickListener(v -> chooseMod());
        button(column, "MCC maps").setOnClickListener(v -> mccMaps());
        setContentView(column);
    }

    private Button button(LinearLayout column, String label) {
        Button button = new Button(this);
        LauncherTheme.button(button);
        button.setText(label);
        column.addView(button);
        return button;
    }

    private void menuPosition(Button position) {
        String[] anchors = MenuPosition.ANCHORS;
        // indexOf gives -1 when the saved value is none of the anchors, and the dialog then opens
        // with no item checked.
        int current = Arrays.asList(anchors).indexOf(MenuPosition.read(root));
        new GamepadNavigation.Builder(this)
                .setTitle("Menu position")
                .setSingleChoiceItems(anchors, current, (dialog, which) -> {
                    // The dialog is dismissed first so that an error page stands alone; the label
                    // changes only when the save succeeds.
                    dialog.dismiss();
                    try {
                        MenuPosition.save(root, anchors[which]);
                        position.setText("Menu position: " + anchors[which]);
                    } catch (IOException e) {
                        LauncherHelp.page(this, "Menu position", e.getMessage());
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }

    private void chooseMod() {
        List<ModInstaller.Mod> list = mods.mods();
        String[] titles = new String[list.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = list.get(i).title;
        new GamepadNavigation.Builder(this)
                .setTitle("Import a mod")
                .setItems(titles, (dialog, which) -> {
                    // Kept in a field because the picker's answer arrives later, in
                    // onActivityResult, not in this handler.
                    importing = list.get(which);
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("*/*"), PICK_ARCHIVE);
                })
                .setNegativeButton("Cancel", null).show();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Returns without work when the result belongs to another request, was cancelled, carries
        // no Uri, or no mod has been chosen.
        if (request != PICK_ARCHIVE || result != RESULT_OK || data == null
                || data.getData() == null || importing == null) {
            return;
        }
        Uri uri = data.getData();
        // Copied into locals so the background work keeps this pick even if importing is set again
        // by a later choice.
        ModInstaller.Mod mod = importing;
        run("Import a mod", progress -> {
            int count;
            // A file: Uri is read by its path, any other through a descriptor from its provider.
            if ("file".equals(uri.getScheme())) {
                count = ArchiveExtractor.extract(mods, mod, new File(uri.getPath()), progress);
            } else {
                // The descriptor stays open only while the archive is extracted;
                // try-with-resources closes it even when extract throws.
                try (ParcelFileDescriptor in = getContentResolver().openFileDescriptor(uri, "r")) {
                    count = ArchiveExtractor.extract(mods, mod, in, progress);
                }
            }
            // In the activity test, the first import of an archive reports 2 files; a repeat
            // import of the same archive reports 0.
            return count + " files installed in " + mod.title + ".";
        });
    }

    private void mccMaps() {
        List<MccMaps.Package> packages = maps.packages();
        String[] actions = { "Import maps from a folder", "Install a Workshop download",
                "Remove all MCC maps" };
        // Rows are the three fixed actions first, then one row per package, so a clicked index of
        // 3 or more maps back to packages.get(which - 3); a package row reads like "Pack: 1
        // levels, 0.0 MB (disabled)".
        String[] rows = new String[actions.length + packages.size()];
        System.arraycopy(actions, 0, rows, 0, actions.length);
        for (int i = 0; i < packages.size(); i++) {
            MccMaps.Package item = packages.get(i);
            rows[actions.length + i] = item.name + ": " + item.levels + " levels, "
                    + ModInstaller.megabytes(item.bytes) + (item.enabled ? "" : " (disabled)");
        }
        TextView summary = new TextView(this);
        // 20 dp turned into pixels with the screen density, for example 40 px at density 2, with
        // half that below the summary.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        summary.setPadding(pad, pad, pad, pad / 2);
        summary.setText(maps.summary());
        new GamepadNavigation.Builder(this)
                .setCustomTitle(summary)
                .setItems(rows, (dialog, which) -> {
                    if (which == 0) {
                        // The typed folder goes to importMaps on the worker thread; this path
                        // shows a result page and does not reopen the list.
                        ask("Import maps from a folder", new String[] { "Folder" },
                                typed -> run("Import maps from a folder",
                                        progress -> importMaps(new File(typed[0]))));
                    } else if (which == 1) {
                        ask("Install a Workshop download",
                                new String[] { "Folder", "Workshop id", "Title" }, this::installWorkshop);
                    } else if (which == 2) {
                        // Removes every package on the main thread; change reopens this list when
                        // the removal succeeds.
                        change("Remove all MCC maps", maps::removeAll);
                    } else {
                        managePackage(packages.get(which - actions.length));
                    }
                })
                .setNegativeButton("Close", null).show();
    }

    /** Copies every file below the folder to its place among the MCC maps. */
    private String importMaps(File folder) throws IOException {
        // kept counts copied files for which keepLevel returns true; skipped counts files with no
        // target and copied files for which it returns false.
        int kept = 0;
        int skipped = 0;
        // Files.walk holds directory handles, so try-with-resources closes the stream. The cast to
        // Iterable lets a plain loop run the copy, whose IOException a forEach lambda could not
        // throw.
        try (Stream<Path> walk = Files.walk(folder.toPath())) {
            for (Path path : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                // The folder names from the typed folder down to the file.
                List<String> folders = new ArrayList<>();
                // Example: for the folder .../maps and the file Pack/a30.map, the list is [maps,
                // Pack] and the name is a30.map; a file directly in the folder gives just [maps].
                folders.add(folder.getName());
                Path relative = folder.toPath().relativize(path);
                for (int i = 0; i < relative.getNameCount() - 1; i++) {
                    folders.add(relative.getName(i).toString());
                }
                String name = path.getFileName().toString();
                // Names that MccMaps.resourceName accepts go to a shared place chosen from their
                // folders; others are placed by the typed folder's name and their path.
                File target = MccMaps.resourceName(name) ? maps.sharedTarget(folders, name)
                        : maps.target(folder.getName(), folders, name);
                // A null target means the file has no place among the maps, so it is counted as
                // skipped without being copied.
                if (target == null) {
                    skipped++;
                    continue;
                }
                try (InputStream in = new FileInputStream(path.toFile())) {
                    MccMaps.copy(in, target);
                }
                if (MccMaps.keepLevel(target)) kept++; else skipped++;
            }
        }
        // For example "4 files kept, 2 skipped." followed by a blank line and the maps summary.
        return kept + " files kept, " + skipped + " skipped.\n\n" + maps.summary();
    }

    private void installWorkshop(String[] typed) {
        long id;
        try {
            // Parsed on the main thread before any work starts, so a bad id shows its page at once
            // and nothing is installed.
            id = Long.parseLong(typed[1].trim());
        } catch (NumberFormatException e) {
            LauncherHelp.page(this, "Install a Workshop download",
                    "The Workshop id must be a number.");
            return;
        }
        // Fields arrive in the order of the hints: folder, id, title.
        File folder = new File(typed[0]);
        run("Install a Workshop download", progress -> {
            MccMaps.Installed done = maps.installWorkshop(folder, id, typed[2],
                    folder.lastModified() / 1000);
            // Example: "Installed as My_Map: 1 levels, 1 resources.", with a "Skipped: ..."
            // paragraph only when the skipped list is not empty.
            return "Installed as " + done.packageName + ": " + done.levels + " levels, "
                    + done.resources + " resources." + (done.skipped.isEmpty() ? ""
                    : "\n\nSkipped: " + String.join(", ", done.skipped) + ".");
        });
    }

    private void managePackage(MccMaps.Package item) {
        // Item 0 switches the package between enabled and disabled, and item 1 deletes it; both go
        // through change, which reopens the map list on success.
        new GamepadNavigation.Builder(this)
                .setTitle(item.name)
                .setItems(new String[] { item.enabled ? "Disable" : "Enable", "Delete" },
                        (dialog, which) -> change(item.name, which == 0
                                ? () -> maps.setEnabled(item, !item.enabled)
                                : () -> maps.delete(item)))
                .setNegativeButton("Cancel", null).show();
    }

    /** A change to the MCC maps, made at once. */
    interface Change {
        /**
         * Runs on the main thread inside change, unlike Work; an IOException stops the change and
         * its message is shown.
         */
        void make() throws IOException;
    }

    private void change(String title, Change change) {
        try {
            change.make();
            // The list shows the maps as they are now.
            mccMaps();
        } catch (IOException e) {
            // On failure the list is not reopened; the error page shows instead.
            LauncherHelp.page(this, title, e.getMessage());
        }
    }

    /** Asks for one line of text for each hint. */
    private void ask(String title, String[] hints, Consumer<String[]> then) {
        // One single-line field per hint, in the hints' order, so typed[i] answers hints[i].
        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        EditText[] edits = new EditText[hints.length];
        for (int i = 0; i < hints.length; i++) {
            edits[i] = new EditText(this);
            edits[i].setHint(hints[i]);
            edits[i].setSingleLine(true);
            fields.addView(edits[i]);
        }
        new GamepadNavigation.Builder(this)
                .setTitle(title)
                .setView(fields)
                .setPositiveButton("OK", (dialog, which) -> {
                    String[] typed = new String[edits.length];
                    for (int i = 0; i < typed.length; i++) typed[i] = edits[i].getText().toString();
                    then.accept(typed);
                })
                .setNegativeButton("Cancel", null).show();
    }

    /** Runs the work off the main thread while a dialog shows its progress, then shows its
     * result or its failure on a page. */
    private void run(String title, Work work) {
        // Not cancelable, so the player cannot leave it while the thread still runs; it goes only
        // when the work ends.
        AlertDialog waiting = new GamepadNavigation.Builder(this)
                .setTitle(title)
                .setMessage("Working...")
                .setCancelable(false).show();
        // Progress is reported from the worker thread, so each message is posted to the main
        // thread; the percent is not shown.
        ModInstaller.Progress progress = (message, percent) ->
                runOnUiThread(() -> waiting.setMessage(message));
        new Thread(() -> {
            String text;
            try {
                text = work.run(progress);
            } catch (IOException e) {
                text = e.getMessage();
            }
            // text is assigned in two branches, so it is copied into a final local that the posted
            // lambda can capture.
            String result = text;
            // Back on the main thread, the result or error page replaces the waiting dialog.
            runOnUiThread(() -> {
                waiting.dismiss();
                LauncherHelp.page(this, title, result);
            });
        }).start();
    }
}
