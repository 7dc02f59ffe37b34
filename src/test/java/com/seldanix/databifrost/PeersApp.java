/*
 * Runs the full app under Robolectric the way a user would. The constructor drops the app's
 * leftover singletons, passes a peers JSON and a log file through system properties, grants
 * all-files access, marks the privacy and permission prompts as agreed, and starts MainActivity.
 * Tests then call tap, longTap, follow and back, with await in between; every wait advances the
 * main looper in 50 ms slices and also sleeps, so background threads make real progress. Started
 * activities are kept on a stack of controllers: follow pushes one, back pops one that finished,
 * and close destroys what is left and clears the properties. The screen is read as text by walking
 * the top activity's windows.
 */
package com.seldanix.databifrost;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import com.seldanix.databifrost.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app started as its launcher starts it (MainActivity binding the real SCMService), with the
 * stand-in playing the peers of src/test/resources/peers/NAME, on a shared storage that allows
 * all-files access and after an earlier start agreed to the privacy terms. Drives the main looper
 * while waiting, taps what the screens show and follows the activities the app starts.
 */
public final class PeersApp implements AutoCloseable {
    /**
     * Each await gives up after 20 s of wall-clock time; waitUntil uses its own, shorter limit of
     * 10 s.
     */
    private static final long WAIT_MS = 20_000;

    public final Application app = RuntimeEnvironment.getApplication();
    public final File log;
    /**
     * The controller on top holds the activity in front; follow pushes onto the stack and back
     * pops from it.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    public PeersApp(String peers, File log) throws Exception {
        this.log = log;
        // The app's singletons outlive a test in Robolectric's shared sandbox.
        FileManager old = (FileManager) clearStatic(FileManager.class);
        if (old != null) old.destroy();
        clearStatic(ModelHelper.class);
        clearStatic(DialogManager.class);
        clearStatic(PreferenceHelper.class);
        clearStatic(UpdateHelper.class);
        // The properties are set before MainActivity is built, so anything that reads them during
        // startup sees this test's peers file and log.
        System.setProperty("peers", new File(PeersApp.class.getResource("/peers/" + peers).toURI()).getPath());
        System.setProperty("peer.log", log.getPath());
        // Lets the activity's service binding reach the app's real service instead of a shadow.
        System.setProperty("robolectric.bindRealServices", "true");
        // Environment's public directories, such as DCIM and Download, resolve under this external
        // directory.
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("storage").toPath());
        // Reports the all-files-access app op as allowed for this package and uid.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Both flags are stored before MainActivity starts, so it opens straight to its screens
        // with no privacy or permission prompt.
        PreferenceHelper.getInstance().setPrivacyFlag("9.9.9");
        PreferenceHelper.getInstance().setPermissionFlag(true);
        stack.push(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Drops the app's singleton of each type; returns the last one dropped. */
    public static Object clearStatic(Class<?>... types) throws Exception {
        // For example, clearStatic(A.class, B.class) nulls both instance fields and returns B's
        // old value.
        Object old = null;
        for (Class<?> type : types) {
            // Every type passed in must declare a static field named instance; otherwise
            // getDeclaredField throws NoSuchFieldException.
            Field f = type.getDeclaredField("instance");
            f.setAccessible(true);
            old = f.get(null);
            f.set(null, null);
        }
        return old;
    }

    /** Runs 100 ms of the main looper. */
    public static void idle() {
        // Advances only the looper's virtual clock and runs the tasks due within it; no real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Idles the main looper until done, for 10 s at the most. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline uses the real clock because the looper's time is virtual.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            Thread.sleep(20);
            idle();
        }
    }

    public Activity top() {
        return stack.peek().get();
    }

    /** Runs 50 ms of the main looper while the app's and the stand-in's threads run for real. */
    public void step() {
        // idleFor runs posted main-thread work, and the real sleep lets the app's other threads
        // run. Skipping either one would stall work that waits on the other.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!done.getAsBoolean()) {
            // The failure message includes the current screen text, to show what was visible
            // instead.
            if (System.currentTimeMillis() > end) fail("waited " + WAIT_MS / 1000 + " s for " + what + "; screen:\n" + screen());
            step();
        }
    }

    public String peerLog() {
        try {
            // A log that does not exist yet reads as empty, so awaitLog keeps polling until the
            // peer writes it.
            return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public void awaitLog(String line) {
        await("peer log line '" + line + "'", () -> peerLog().contains(line));
    }

    /** The texts shown by the top activity's windows, bottom first. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        // The activity's own decor view comes first, followed by its other shown windows, such as
        // dialogs and popups.
        for (View w : windows()) texts(w, sb);
        return sb.toString();
    }

    public boolean shows(String text) {
        // Requires the text to end a line. For example, "cat.jpg" matches a line "cat.jpg" but not
        // "cat.jpg.bak".
        return screen().contains(text + "\n");
    }

    public void awaitShown(String text) {
        await("'" + text + "' on screen", () -> shows(text));
    }

    /** Taps the shown view of the topmost window holding text (its clickable ancestor or list row). */
    public void tap(String text) {
        // Waiting first means a tap issued before the screen finishes loading still lands.
        awaitShown(text);
        List<View> windows = windows();
        // Windows are searched from the last one back, so a dialog's button wins over the same
        // text in the activity beneath it.
        for (int i = windows.size() - 1; i >= 0; i--) {
            for (View c = find(windows.get(i), text); c != null; ) {
                ViewParent parent = c.getParent();
                // The search climbs from the matching view. The first clickable view gets a click;
                // a row of an AdapterView gets performItemClick with its position and id, as the
                // list's item listener expects.
                if (c.isClickable()) {
                    c.performClick();
                    step();
                    return;
                } else if (parent instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) parent;
                    int at = list.getPositionForView(c);
                    list.performItemClick(c, at, list.getItemIdAtPosition(at));
                    step();
                    return;
                }
                // The climb ends at the window root, whose parent is not a View.
                c = parent instanceof View ? (View) parent : null;
            }
        }
        fail("nothing to tap for '" + text + "'; screen:\n" + screen());
    }

    /** Long-presses the shown view holding text (its long-clickable ancestor). */
    public void longTap(String text) {
        awaitShown(text);
        // Only the activity's own window is searched, not dialogs or popups.
        for (View c = find(top().getWindow().getDecorView(), text); c != null; ) {
            if (c.isLongClickable()) {
                c.performLongClick();
                step();
                return;
            }
            c = c.getParent() instanceof View ? (View) c.getParent() : null;
        }
        fail("nothing to long-press for '" + text + "'; screen:\n" + screen());
    }

    /** Launches the activity the app started last, as the system would. */
    public Activity follow() {
        // getNextStartedActivity consumes the intent, so the next follow sees the activity started
        // after this one.
        await("an activity started", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The activity below is paused and stopped, as the system would do when a new one
            // covers it.
            stack.peek().pause().stop();
            stack.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        step();
        return top();
    }

    /** Ends the top activity if it finished, showing the one below again. */
    public void back() {
        // Back is skipped when the activity already finished, for example through its toolbar's
        // navigation. A back press that does not finish the activity, such as a WebView going back
        // in its history, leaves the stack as it is.
        if (!top().isFinishing()) top().onBackPressed();
        step();
        if (top().isFinishing()) {
            stack.pop().pause().stop().destroy();
            stack.peek().restart().resume();
            step();
        }
    }

    private List<View> windows() {
        List<View> out = new java.util.ArrayList<>();
        Activity a = top();
        out.add(a.getWindow().getDecorView());
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            // WindowManagerGlobal lists every window in the process, so only the shown ones whose
            // context belongs to the top activity are kept.
            if (v != a.getWindow().getDecorView() && v.isShown() && activityOf(v.getContext()) == a) out.add(v);
        }
        return out;
    }

    private static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        // A TextView gives its text. A view with no text gives its content description unless it
        // is a ViewGroup, so icon buttons still appear.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        else if (v.getContentDescription() != null && !(v instanceof ViewGroup)) sb.append(v.getContentDescription()).append('\n');
        // A view that is not VISIBLE returns before this line, so its whole subtree is left out of
        // the screen.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    /**
     * Depth-first search for the first visible view whose text or content description equals text
     * exactly.
     */
    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        CharSequence s = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        if (s != null && s.toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Override
    public void close() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.pop();
            // Controllers whose activities the app already destroyed are skipped, so none is
            // destroyed twice.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        // Runs the tasks still queued on the main looper before the properties they might read are
        // cleared.
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("peers");
        System.clearProperty("peer.log");
        System.clearProperty("robolectric.bindRealServices");
    }
}
