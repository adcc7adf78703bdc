/*
 * Test helpers: waits for the apps' database and file queues and the main looper, and reads the
 * texts a screen shows.
 */
package com.zendanor.standarddelivery;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.robolectric.shadows.ShadowLooper;

final class Screens {
    private Screens() {}

    /** Runs queued background work and the results it posts, until both are quiet. */
    static void settle(ExecutorService... extra) throws Exception {
        for (int round = 0; round < 4; round++) {
            RecordingDatabase.WORK.submit(() -> {}).get();
            MovementDatabase.WORK.submit(() -> {}).get();
            for (ExecutorService queue : extra) queue.submit(() -> {}).get();
            ShadowLooper.idleMainLooper();
        }
    }

    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collect(((ViewGroup) view).getChildAt(index), texts);
            }
        }
    }

    /** The shown button with this text, or an AssertionError. */
    static View button(Activity activity, String text) {
        View found = find(activity.getWindow().getDecorView(), text);
        if (found == null) throw new AssertionError("No view shows " + text + " in " + texts(activity));
        return found;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = find(((ViewGroup) view).getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
