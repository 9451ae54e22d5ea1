/*
 * resetSingletons clears the static instance fields so the next getInstance builds anew. waitFor
 * and settle advance the Robolectric main looper clock in 20 ms steps while sleeping real time, so
 * network threads can answer. views, visibleTexts and viewWithText walk a dialog's view tree depth
 * first from its decor view.
 */
package com.lorrino;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrino.model.DataStorage;
import com.lorrino.provider.Lorrino;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the SDK tests: drops the SDK's two process-wide singletons so each test starts fresh,
 * runs the main looper (Retrofit and Picasso deliver there) until a condition holds, and reads
 * the views a dialog shows.
 */
public final class TestSupport {

    static {
        // Retrofit 2.9 delivers callbacks on the main looper only on a Dalvik VM (it reads this
        // once, when it is first used); on a device the SDK's callbacks run there.
        System.setProperty("java.vm.name", "Dalvik");
    }

    private TestSupport() {
    }

    public static void resetSingletons() throws Exception {
        // Both classes must declare a static field named instance; otherwise getDeclaredField
        // throws and the calling setUp fails.
        for (Class<?> c : new Class<?>[]{Lorrino.class, DataStorage.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Idles the main looper, advancing the clock, until the condition holds; fails after 15 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked first, so one that is already true returns without idling.
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Advancing the looper clock runs delayed posts, and the real sleep gives the HTTP
            // threads time to answer.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /** Lets pending replies land, for checks that something did NOT happen. */
    public static void settle() throws Exception {
        // 25 passes move the looper clock by 500 ms and take at least 250 ms of wall time.
        for (int i = 0; i < 25; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** The views of the given class under a dialog's window, in layout order. */
    public static <T extends View> List<T> views(Dialog dialog, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Starts at the decor view, so the window's frame views are searched too.
        collect(dialog.getWindow().getDecorView(), type, out);
        return out;
    }

    /** Texts of the TextViews (buttons included) a user sees under a dialog's window. */
    public static List<String> visibleTexts(Dialog dialog) {
        List<String> out = new ArrayList<>();
        for (TextView v : views(dialog, TextView.class)) {
            // isShown needs the view and all its ancestors to be visible and attached; alpha 0
            // leaves out views that are laid out but faded.
            if (v.isShown() && v.getAlpha() > 0) {
                out.add(v.getText().toString());
            }
        }
        return out;
    }

    public static View viewWithText(Dialog dialog, String text) {
        for (TextView v : views(dialog, TextView.class)) {
            // contentEquals compares characters, so styled text matches its plain string. Hidden
            // views match too, and the first in layout order wins.
            if (text.contentEquals(v.getText())) {
                return v;
            }
        }
        throw new AssertionError("no view with text " + text);
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        // The parent is added before its children, which gives depth-first layout order.
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }
}
