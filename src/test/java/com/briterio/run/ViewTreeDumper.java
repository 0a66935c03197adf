/*
 * Turns a view hierarchy into one text line per view, depth first, with two spaces of indent per
 * level. The public dump starts the private recursion at depth 0 on a shared StringBuilder. Each
 * call writes its own line first, then the lines of its children, in child order.
 */
package com.briterio.run;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

/** Prints a view hierarchy as indented text: class, id, bounds on screen, state and text. */
public final class ViewTreeDumper {
    private ViewTreeDumper() {}

    public static String dump(View root) {
        StringBuilder sb = new StringBuilder();
        dump(root, 0, sb);
        return sb.toString();
    }

    private static void dump(View v, int depth, StringBuilder sb) {
        // Strips the android.widget. or android.view. prefix, so android.widget.TextView prints as
        // TextView; classes from every other package keep their full name.
        sb.append("  ".repeat(depth)).append(v.getClass().getName().replaceFirst("^(android\\.widget|android\\.view)\\.", ""));
        if (v.getId() != View.NO_ID) {
            try {
                Resources r = v.getResources();
                // Framework ids are printed as "android:" plus their entry name, app ids as the
                // plain entry name; an id with no resource entry falls back to its value in hex.
                String pkg = r.getResourcePackageName(v.getId());
                sb.append(" #").append("android".equals(pkg) ? "android:" : "").append(r.getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
                sb.append(" #0x").append(Integer.toHexString(v.getId()));
            }
        }
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        // Prints the position on screen followed by the size, for example " [0,48 360x56]".
        sb.append(" [").append(loc[0]).append(',').append(loc[1]).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v.getVisibility() == View.GONE) sb.append(" GONE");
        if (v.getVisibility() == View.INVISIBLE) sb.append(" INVISIBLE");
        if (!v.isEnabled()) sb.append(" disabled");
        if (v.isSelected()) sb.append(" selected");
        if (v instanceof Checkable && ((Checkable) v).isChecked()) sb.append(" checked");
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Null or empty text is left out, and so is an empty content description.
            if (t != null && t.length() > 0) sb.append(" text=\"").append(t).append('"');
        }
        CharSequence cd = v.getContentDescription();
        if (cd != null && cd.length() > 0) sb.append(" desc=\"").append(cd).append('"');
        sb.append('\n');
        // Recursion stops at views that are not ViewGroups.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), depth + 1, sb);
            }
        }
    }
}
