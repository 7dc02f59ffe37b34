// Host, not app code: Robolectric hosting the app for the README's start command (see README).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.stream.Stream;

/**
 * The start command's host. Robolectric creates MyApplication from the manifest; this launches the launcher
 * activity and from then on only drives the main looper in real time (the threads of the app and of the
 * stand-in run for real), launches the activities the app starts (and ends them on finish/back), lets
 * Robolectric create the services the app binds (robolectric.bindRealServices), prints the texts of the top
 * activity, its dialogs and popups whenever they change, and writes PNGs of the screen into `shots`.
 * System properties: peers and peer.log (read by the stand-in), seconds (run time, default 20), shots (PNG
 * folder: step-N.png half a second after each step, end.png), steps: separated by ";;", each applied once the
 * screen shows what it names: tap:TEXT (view, link, menu or popup item showing TEXT; a disabled list row waits),
 * longtap:TEXT (long press on the view or list row showing TEXT), tap:#NAME and longtap:#NAME (the shown view
 * with id NAME), type:TEXT (into the focused field or the search box), back, pick:PATH,PATH (files the document
 * picker hands back next time), copy:TEXT (another app puts TEXT on the clipboard), share:PATH,PATH (another app
 * shares the files, ACTION_SEND or ACTION_SEND_MULTIPLE). storage=DIR: a copy of DIR's tree in the shared storage.
 * Relative paths resolve against surefire's working directory. Example:
 *   mvn -q -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Dpeers=$PWD/stubs/host/peers-example.json \
 *     -Dpeer.log=$PWD/peer.log -Dseconds=30 "-Dsteps=tap:同意;;tap:同意;;tap:文件" -Dshots=$PWD/shots
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The activities the host runs, top first. */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final long t0 = System.nanoTime();
    private long driven;
    private String shown = "";
    private int toasts;
    private List<Uri> picks;

    @Test
    public void run() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        // The device's shared storage, its public folders (DCIM, Download) in it: Robolectric mounts none by default.
        File storage = ShadowEnvironment.addExternalDir("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        if (System.getProperty("storage") != null) seed(new File(System.getProperty("storage")).toPath(), storage.toPath());
        allFilesAccess(AppOpsManager.MODE_ERRORED); // as on a fresh device: not yet allowed
        File shots = new File(System.getProperty("shots", "target/shots"));
        Deque<String> steps = new ArrayDeque<>();
        for (String s : System.getProperty("steps", "").split(";;")) {
            if (!s.trim().isEmpty()) steps.add(s.trim());
        }
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        long end = System.nanoTime() + Long.getLong("seconds", 20) * 1_000_000_000L, settle = 0;
        int done = 0;
        boolean shotDue = false;
        while (System.nanoTime() < end && follow()) {
            show();
            if (System.nanoTime() >= settle) {
                if (shotDue) shot(new File(shots, "step-" + done + ".png"));
                shotDue = false;
                if (!steps.isEmpty() && step(steps.peek())) {
                    say("step " + ++done + " done: " + steps.poll());
                    settle = System.nanoTime() + 500_000_000L;
                    shotDue = true;
                }
            }
            Thread.sleep(100);
            drive();
        }
        if (!stack.isEmpty()) {
            show();
            shot(new File(shots, "end.png"));
        } else {
            say("no activity left: the app has ended");
        }
        if (!steps.isEmpty()) say("steps not applied: " + steps);
    }

    /** Runs the main looper's tasks up to the real time elapsed. */
    private void drive() {
        long real = (System.nanoTime() - t0) / 1_000_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, real - driven)));
        driven = Math.max(driven, real);
    }

    private static void say(String s) {
        System.out.println("[host] " + s);
    }

    /** Ends the finished activities, launches the started ones; false when none is left. */
    private boolean follow() throws Exception {
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (!c.get().isFinishing()) continue;
            boolean top = c == stack.peek();
            stack.remove(c);
            if (top) c.topActivityResumed(false).pause();
            c.stop().destroy();
            say("finished " + c.get().getClass().getSimpleName());
            if (top && !stack.isEmpty()) stack.peek().restart().resume().topActivityResumed(true);
            drive();
        }
        ShadowActivity.IntentForResult started;
        while (!stack.isEmpty() && (started = shadowOf(stack.peek().get()).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            Intent intent = started.intent;
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(intent.getAction())) {
                allFilesAccess(AppOpsManager.MODE_ALLOWED); // what its user does on that settings screen
            }
            if (info != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                launch(new Intent(intent).setClassName(app, info.activityInfo.name));
            } else if (started.requestCode >= 0) {
                // Another app's screen (document picker, settings): answer at once, as its user would.
                boolean picker = Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())
                        || Intent.ACTION_GET_CONTENT.equals(intent.getAction());
                Intent data = null;
                if (picker && picks != null) {
                    data = new Intent().setData(picks.get(0));
                    data.setClipData(ClipData.newRawUri(null, picks.get(0)));
                    for (Uri uri : picks.subList(1, picks.size())) data.getClipData().addItem(new ClipData.Item(uri));
                }
                say(intent + (data != null ? " answered with " + picks : " answered RESULT_CANCELED"));
                picks = data != null ? null : picks;
                shadowOf(stack.peek().get()).receiveResult(intent, data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
            } else {
                say("no screen here for " + intent);
            }
            drive();
        }
        return !stack.isEmpty();
    }

    /** Copies dir's tree into the device's shared storage, as files already on the device. */
    private static void seed(Path dir, Path storage) throws Exception {
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = storage.resolve(dir.relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to);
                else Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        say("shared storage holds a copy of " + dir);
    }

    private void allFilesAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
        say("all files access " + (mode == AppOpsManager.MODE_ALLOWED ? "allowed" : "not allowed"));
    }

    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) below.topActivityResumed(false).pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
        stack.push(c);
        c.setup();
        if (below != null) below.saveInstanceState(new Bundle()).stop();
        say("started " + type.getSimpleName());
        drive();
    }

    /** The windows of the top activity, bottom first: its own, then its dialogs and popups. */
    private List<View> windows() {
        Activity a = stack.peek().get();
        View decor = a.getWindow().peekDecorView();
        List<View> out = new ArrayList<>();
        out.add(decor);
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (v != decor && v.isShown() && activityOf(v.getContext()) == a) out.add(v);
        }
        return out;
    }

    private static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    /** Prints the screen's texts when they changed, and new toasts. */
    private void show() {
        Activity a = stack.peek().get();
        StringBuilder sb = new StringBuilder();
        for (View w : windows()) {
            if (w != a.getWindow().peekDecorView()) sb.append(w.getClass().getSimpleName().equals("DecorView") ? "---- dialog ----\n" : "---- popup ----\n");
            List<String> texts = new ArrayList<>();
            texts(w, texts);
            for (String t : texts) sb.append(t).append('\n');
        }
        String screen = "==== " + a.getClass().getSimpleName() + " ====\n" + sb;
        if (!screen.equals(shown)) {
            System.out.printf("%n[%.1fs] %s", (System.nanoTime() - t0) / 1e9, screen);
            shown = screen;
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        String s = "";
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            s = t.getText().toString().trim();
            if (s.isEmpty() && !TextUtils.isEmpty(t.getHint())) s = "(" + t.getHint() + ")";
        }
        if (s.isEmpty() && !(v instanceof ViewGroup) && v.isClickable() && !TextUtils.isEmpty(v.getContentDescription())) s = "[" + v.getContentDescription() + "]";
        if (v instanceof CompoundButton) s = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + s;
        if (v instanceof WebView) s = "[web] " + ((WebView) v).getUrl();
        if (!s.isEmpty()) out.add(s.replace('\n', ' '));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private boolean step(String step) throws Exception {
        if (step.startsWith("copy:")) {
            // Another app's copy: plain text under a label that is not the app's package.
            app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("another app", step.substring(5)));
            return true;
        }
        if (step.startsWith("share:")) return share(step.substring(6).split(","));
        if (step.startsWith("pick:")) {
            picks = new ArrayList<>();
            for (String path : step.substring(5).split(",")) picks.add(uriOf(new File(path.trim()).getAbsoluteFile()));
            return true;
        }
        if (step.equals("back")) return back();
        if (step.startsWith("type:")) return type(step.substring(5));
        if (step.startsWith("tap:")) return tap(step.substring(4), false);
        if (step.startsWith("longtap:")) return tap(step.substring(8), true);
        say("unknown step, skipped: " + step);
        return true;
    }

    /** Another app shares the files the way the share sheet does, to the activity the manifest resolves. */
    private boolean share(String[] paths) throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        String type = null;
        for (String path : paths) {
            File file = new File(path.trim()).getAbsoluteFile();
            uris.add(uriOf(file));
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
            mime = mime != null ? mime : "application/octet-stream";
            type = type == null || type.equals(mime) ? mime
                    : type.split("/")[0].equals(mime.split("/")[0]) ? mime.split("/")[0] + "/*" : "*/*";
        }
        Intent intent = uris.size() == 1 ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0))
                : new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setType(type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null) {
            say("no activity takes " + intent);
            return true;
        }
        say("another app shares " + uris + " as " + type);
        launch(intent.setClassName(info.activityInfo.packageName, info.activityInfo.name));
        return true;
    }

    /** A content Uri of the app's FileProvider when it has one, else a file Uri. */
    private Uri uriOf(File file) {
        try {
            for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                if (p.name.equals(FileProvider.class.getName())) return FileProvider.getUriForFile(app, p.authority.split(";")[0], file);
            }
        } catch (Exception e) {
            say("no FileProvider for " + file + ": " + e);
        }
        return Uri.fromFile(file);
    }

    private boolean back() {
        List<View> windows = windows();
        View top = windows.get(windows.size() - 1);
        if (top == stack.peek().get().getWindow().peekDecorView()) {
            stack.peek().get().onBackPressed();
        } else {
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        return true;
    }

    private boolean type(String text) {
        List<View> windows = windows();
        View top = windows.get(windows.size() - 1);
        EditText field = top.findFocus() instanceof EditText ? (EditText) top.findFocus() : null;
        SearchView search = find(top, SearchView.class);
        if (field == null && search != null) {
            search.setIconified(false);
            field = find(search, EditText.class);
        }
        if (field == null) field = find(top, EditText.class);
        if (field == null) return false;
        field.requestFocus();
        field.getText().insert(Math.max(0, field.getSelectionEnd()), text);
        return true;
    }

    /** The first shown view of that type under v, or null. */
    private static <T extends View> T find(View v, Class<T> type) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private boolean tap(String text, boolean press) {
        List<View> windows = windows();
        View top = windows.get(windows.size() - 1); // the only window that takes taps
        if (text.startsWith("#")) {
            View v = top.findViewById(app.getResources().getIdentifier(text.substring(1), "id", app.getPackageName()));
            return v != null && v.isShown() && click(v, text, press);
        }
        View v = showing(top, text, true);
        if (v == null) v = showing(top, text, false);
        if (v != null) return click(v, text, press);
        if (press) return false;
        Toolbar bar = find(top, Toolbar.class);
        Menu menu = bar != null ? bar.getMenu() : null;
        for (int j = 0; menu != null && j < menu.size(); j++) {
            if (menu.getItem(j).isVisible() && text.contentEquals(menu.getItem(j).getTitle())) {
                return menu.performIdentifierAction(menu.getItem(j).getItemId(), 0);
            }
        }
        return false;
    }

    /** The first shown view under v whose text, hint or description is (or with exact false, holds) text. */
    private static View showing(View v, String text, boolean exact) {
        if (v.getVisibility() != View.VISIBLE) return null;
        CharSequence[] shows = {v instanceof TextView ? ((TextView) v).getText() : null,
                v instanceof TextView ? ((TextView) v).getHint() : null, v.getContentDescription()};
        for (CharSequence s : shows) {
            if (s != null && (exact ? s.toString().trim().equals(text) : s.toString().contains(text))) return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = showing(((ViewGroup) v).getChildAt(i), text, exact);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps (or with press, long-presses) v: a link in its text named text, else its nearest clickable ancestor or
     *  list row; false while disabled. */
    private static boolean click(View v, String text, boolean press) {
        if (!press && v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
            Spanned s = (Spanned) ((TextView) v).getText();
            for (ClickableSpan link : s.getSpans(0, s.length(), ClickableSpan.class)) {
                if (s.subSequence(s.getSpanStart(link), s.getSpanEnd(link)).toString().equals(text)) {
                    link.onClick(v);
                    return true;
                }
            }
        }
        if (v instanceof EditText) v.requestFocus();
        for (View c = v; c != null; ) {
            ViewParent parent = c.getParent();
            if (press && c.isLongClickable()) {
                if (!c.isEnabled()) return false;
                if (!c.performLongClick()) say("long tap on " + text + ": nothing took it");
                return true;
            } else if (press && parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int at = list.getPositionForView(c);
                AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
                if (l == null || !l.onItemLongClick(list, c, at, list.getItemIdAtPosition(at))) say("long tap on " + text + ": nothing took it");
                return true;
            } else if (!press && c.isClickable()) {
                if (!c.isEnabled()) return false; // wait until it is enabled
                if (!c.performClick()) say("tap on " + text + ": nothing took it");
                return true;
            } else if (!press && parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int at = list.getPositionForView(c);
                if (list.getAdapter() instanceof ListAdapter && !((ListAdapter) list.getAdapter()).isEnabled(at)) return false;
                if (!list.performItemClick(c, at, list.getItemIdAtPosition(at))) say("tap on " + text + ": nothing took it");
                return true;
            }
            c = parent instanceof View ? (View) parent : null;
        }
        say((press ? "long tap on " : "tap on ") + text + ": nothing took it");
        return true;
    }

    /** Draws the top activity's windows into one PNG. */
    private void shot(File file) throws Exception {
        View decor = stack.peek().get().getWindow().peekDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        List<View> windows = windows();
        int dim = 0; // only the topmost dimming window dims what lies behind it
        for (int i = 1; i < windows.size(); i++) {
            if ((((WindowManager.LayoutParams) windows.get(i).getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) dim = i;
        }
        for (View w : windows) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
            if (dim > 0 && w == windows.get(dim)) canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            Rect at = new Rect();
            Gravity.apply(lp.gravity, w.getWidth(), w.getHeight(), new Rect(0, 0, decor.getWidth(), decor.getHeight()), lp.x, lp.y, at);
            canvas.save();
            canvas.translate(w == decor ? 0 : at.left, w == decor ? 0 : at.top);
            w.draw(canvas);
            canvas.restore();
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("wrote " + file);
    }
}
