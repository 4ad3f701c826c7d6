package com.fenrovio.decomp;

import android.app.Activity;
import android.os.Build;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The Controls dialog: one controller's page at a time, picked from a menu.
 * The picker opens on a guess at this device's controller. All of the text
 * lives in assets/controls/controllers.txt.
 */
final class ControlsGuide {
    private ControlsGuide() { }

    /** Which surface the controls text is filtered for, from the
     * application id. */
    static String where() {
        // An id ending in ".vr", such as "com.fenrovio.decomp.vr", gives "quest". Every other id gives
        // "phone".
        return BuildConfig.APPLICATION_ID.endsWith(".vr")
                ? "quest" : "phone";
    }

    /** The raw file; empty when the asset cannot be read. */
    static String file(Activity activity) {
        return file(activity, "controls/controllers.txt");
    }

    /** An asset's text; empty when it cannot be read. */
    static String file(Activity activity, String path) {
        try (InputStream in = activity.getAssets()
                .open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 at end of stream, which stops the loop.
            for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException ignored) {
            // An empty string parses to no pages, so show falls back to its message.
            return "";
        }
    }

    static void show(Activity activity) {
        ControlsText guide = new ControlsText(file(activity), where());
        List<ControlsText.Page> pages = guide.pages();
        // With no pages there is nothing to put in the picker, so a plain message page is shown
        // instead.
        if (pages.isEmpty()) {
            LauncherHelp.page(activity, "Controls", "The controls could not be read. "
                    + "The Field guide's controls pages have them too.");
            return;
        }
        String[] names = new String[pages.size()];
        for (int i = 0; i < names.length; i++) names[i] = pages.get(i).label;
        // This is a one-element array so the click lambdas can change the selected index.
        final int[] current = new int[] { ControlsText.first(
                pages, where().equals("quest"), Lepton.running(),
                Build.MANUFACTURER) };
        // 20 dp in pixels. For example, density 2.0 gives 40 px sides and 20 px top.
        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(pad, pad / 2, pad, pad);

        Button pick = new Button(activity);
        LauncherTheme.button(pick);
        column.addView(pick);

        TextView body = new TextView(activity);
        body.setTextSize(16);
        body.setLineSpacing(0, 1.1f);
        body.setTextIsSelectable(true);
        body.setPadding(0, pad / 2, 0, 0);
        column.addView(body);

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(column);

        Runnable render = () -> {
            pick.setText("Controller: " + names[current[0]] + "  (change)");
            // The width of the "• " prefix in the body's own paint is passed as the hanging indent
            // for bulleted lines.
            body.setText(WhatsNew.styled(guide.text(current[0]),
                    (int) Math.ceil(body.getPaint().measureText("\u2022 "))));
            // Every page change starts at the top instead of keeping the old scroll offset.
            scroll.scrollTo(0, 0);
        };
        pick.setOnClickListener(v -> new GamepadNavigation.Builder(activity)
                .setTitle("Your controller")
                .setSingleChoiceItems(names, current[0], (dialog, which) -> {
                    current[0] = which;
                    render.run();
                    dialog.dismiss();
                })
                .setNegativeButton("Cancel", null).show());
        render.run();
        new GamepadNavigation.Builder(activity)
                .setTitle("Controls")
                .setView(scroll)
                .setPositiveButton("Close", null).show();
    }
}
