/*
 * Test helpers: waits for the app's background queues and the main looper, reads the texts a
 * screen, popup or dialog shows, and taps the view showing a given text.
 */
package com.zendanor.standarddelivery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

final class Screens {
    private Screens() {}

    /** Runs queued database work and the results it posts, until both are quiet. */
    static void settle() throws Exception {
        for (int round = 0; round < 4; round++) {
            RecordingDatabase.WORK.submit(() -> {}).get();
            MovementDatabase.WORK.submit(() -> {}).get();
            ShadowLooper.idleMainLooper();
        }
    }

    /** For work on queues the tests cannot reach, such as the backup screen's file thread. */
    static void waitFor(Activity activity, String text) throws Exception {
        for (int tries = 0; tries < 500 && !texts(root(activity)).contains(text); tries++) {
            Thread.sleep(10);
            settle();
        }
        if (!texts(root(activity)).contains(text)) throw new AssertionError("No " + text + " in:\n" + texts(root(activity)));
    }

    static View root(Activity activity) { return activity.getWindow().getDecorView(); }

    static View popup() { return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(); }

    static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    static String texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return String.join("\n", texts);
    }

    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(root(activity), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collect(((ViewGroup) view).getChildAt(index), texts);
            }
        }
    }

    /** The first visible view showing exactly the given text, else the first starting with it. */
    static TextView find(View root, String text) {
        TextView found = search(root, text, true);
        if (found == null) found = search(root, text, false);
        if (found == null) throw new AssertionError("Nothing shows " + text + " in:\n" + texts(root));
        return found;
    }

    static void tap(View root, String text) throws Exception {
        find(root, text).performClick();
        settle();
    }

    private static TextView search(View view, String text, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (exact ? shown.equals(text) : shown.startsWith(text)) return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                TextView found = search(((ViewGroup) view).getChildAt(index), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of the given type in the tree. */
    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                T found = first(((ViewGroup) view).getChildAt(index), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
