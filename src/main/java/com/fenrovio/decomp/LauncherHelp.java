package com.fenrovio.decomp;

import android.app.Activity;
import android.widget.ScrollView;
import android.widget.TextView;

/** A page of text in a dialog, for help and for the results of the launcher's work. */
final class LauncherHelp {
    private LauncherHelp() { }

    static void page(Activity activity, String title, String text) {
        // 20 dp in pixels, as in the Controls dialog.
        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
        TextView body = new TextView(activity);
        body.setTextIsSelectable(true);
        body.setPadding(pad, pad / 2, pad, pad);
        body.setText(WhatsNew.styled(text,
                (int) Math.ceil(body.getPaint().measureText("\u2022 "))));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        new GamepadNavigation.Builder(activity)
                .setTitle(title)
                .setView(scroll)
                .setPositiveButton("Close", null).show();
    }
}
