package com.bellato.codexcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Reads and drives a screen the way a user does: by the text shown. */
final class TestScreens {
    /** The top window: the latest dialog still showing, else the activity. */
    static View top(Activity activity) {
        Dialog dialog = topDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    static String text(Activity activity) { return text(top(activity)); }

    static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            out.append(text.getText().length() > 0 ? text.getText() : text.getHint() == null ? "" : "[" + text.getHint() + "]").append('\n');
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The first shown view whose text, hint or description is exactly label, or null. */
    static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && (label.contentEquals(((TextView) view).getText())
                || (((TextView) view).getHint() != null && label.contentEquals(((TextView) view).getHint())))) return view;
        if (view.getContentDescription() != null && label.contentEquals(view.getContentDescription())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view labelled label in the top window (or the clickable parent that holds it). */
    static void tap(Activity activity, String label) {
        View view = find(top(activity), label);
        if (view == null) throw new AssertionError("no \"" + label + "\" on screen:\n" + text(activity));
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Types value into the field whose hint is hint. */
    static void type(Activity activity, String hint, String value) {
        View view = find(top(activity), hint);
        if (!(view instanceof TextView)) throw new AssertionError("no field \"" + hint + "\" on screen:\n" + text(activity));
        ((TextView) view).setText(value);
        idle();
    }

    /** The system back key: closes the top dialog, else goes back in the activity. */
    static void back(Activity activity) {
        Dialog dialog = topDialog();
        if (dialog != null) dialog.onBackPressed(); else activity.onBackPressed();
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until condition holds, as background calls answer, for at most 20 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Waits until text shows in the top window of activity. */
    static void waitForText(Activity activity, String text) {
        try {
            waitFor(() -> text(activity).contains(text));
        } catch (AssertionError timeout) {
            throw new AssertionError("\"" + text + "\" did not show:\n" + text(activity));
        }
    }
}
