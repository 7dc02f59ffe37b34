/*
 * Checks MainActivity's first-start flow and its peer list against simulated peers configured
 * through system properties. It covers the privacy dialog, starting SCMService and discovery on
 * agreement, the all-files access request, the bundled policy pages, declining, the scanning
 * timeout, peer rows, a peer leaving, and search by name. The looper runs in paused mode, so steps
 * idle the main looper themselves, and waitFor polls with a 15-second deadline for work done on
 * other threads. setUp clears singletons, denies the manage-external-storage app op and points the
 * peer.log property at a new file; start chooses the peers file through the peers property before
 * building the activity.
 */
package com.seldanix.databifrost.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.database.DataSetObserver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.seldanix.databifrost.DialogManager;
import com.seldanix.databifrost.FileManager;
import com.seldanix.databifrost.ModelHelper;
import com.seldanix.databifrost.MyApplication;
import com.seldanix.databifrost.PeersApp;
import com.seldanix.databifrost.PreferenceHelper;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.model.Node;
import com.seldanix.databifrost.service.SCMService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The Application Robolectric makes for this test; it is cast to MyApplication to read the SCM
     * service.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The log the simulated peers write to; its contents are printed when waitFor times out.
     */
    private File log;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The app's singletons outlive the Application Robolectric makes for each test.
        PeersApp.clearStatic(ModelHelper.class, PreferenceHelper.class, FileManager.class, DialogManager.class);
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("storage").toPath());
        // Leaving all-files access in MODE_ERRORED makes the app ask for it after agreement.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        log = tmp.newFile("peer.log");
        // The log path reaches the peer simulation through this property.
        System.setProperty("peer.log", log.getPath());
        // Cleared so a peers file from an earlier test cannot carry over; start sets it only when
        // a file is named.
        System.clearProperty("peers");
    }

    /** Starts MainActivity with that peers file (null: no peers) and returns the privacy dialog. */
    private Dialog start(String peers) throws Exception {
        // Resolves the named file from the test resources under /peers and passes its path through
        // the peers property.
        if (peers != null) System.setProperty("peers", new File(getClass().getResource("/peers/" + peers).toURI()).getPath());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the privacy dialog show before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private void agree(String peers) throws Exception {
        start(peers).findViewById(R.id.agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(String what, BooleanSupplier done) throws Exception {
        // Polls for at most 15 seconds.
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            // Each pass runs callbacks that background threads posted to the paused main looper;
            // the 20 ms sleep gives those threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what + "; peer log:\n" + peerLog());
    }

    private String peerLog() {
        try {
            return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ListView list() {
        return activity.findViewById(R.id.node_list_view);
    }

    /**
     * Builds a new row view from the adapter instead of reading the list's children, so it works
     * whether or not the list has laid out that row.
     */
    private View row(int i) {
        return list().getAdapter().getView(i, null, list());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Several dialogs may have been shown; only one that is still showing and whose message equals
     * the text is returned.
     */
    private static AlertDialog dialogSaying(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = d.findViewById(android.R.id.message);
            if (d.isShowing() && m != null && message.contentEquals(m.getText())) return (AlertDialog) d;
        }
        throw new AssertionError("no dialog saying " + message);
    }

    @Test
    public void agreeingStartsScmAndDiscoveryThenAsksForAllFilesAccess() throws Exception {
        Dialog privacy = start("two.json");
        assertTrue(privacy.isShowing());
        // No SCM service exists before the user agrees.
        assertNull(((MyApplication) app).getScmService());

        privacy.findViewById(R.id.agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(privacy.isShowing());
        SCMService scm = ((MyApplication) app).getScmService();
        assertTrue(scm.initialized());
        // workers is private, so it is read through reflection.
        Field workers = SCMService.class.getDeclaredField("workers");
        workers.setAccessible(true);
        assertEquals(4, ((List<?>) workers.get(scm)).size()); // FileDrop, FileSync, Clipboard, WebDAV
        // Discovery runs off the main thread, so the two rows are polled for.
        waitFor("discovery", () -> list().getCount() == 2);
        assertTrue(peerLog().contains("init_scm: this device SELF0TEST001, 2 simulated peer(s)"));
        assertTrue(peerLog().contains("start_scm: discovery running"));

        // Accepting the all-files dialog should open the system settings page for this package.
        dialogSaying(app.getString(R.string.all_file_permission_request_message_main)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());

        // The agreement is kept: the next start binds without asking again.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog holding the agree button is showing.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.agree) != null));
    }

    @Test
    public void privacyLinksShowTheBundledPages() throws Exception {
        // No peers file is needed for the link test.
        TextView instruction = start(null).findViewById(R.id.instruction);
        Spanned text = (Spanned) instruction.getText();
        String[][] links = {{app.getString(R.string.terms_of_use), "Agreement.html"}, {app.getString(R.string.privacy_policy), "Privacy.html"}};
        for (String[] link : links) {
            for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
                // Clicks the span whose covered text equals the link label.
                if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(link[0])) span.onClick(instruction);
            }
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
            // The link copies the asset to a local file named in the local extra, and the copy
            // must match the asset byte for byte.
            File local = new File(intent.getStringExtra("local"));
            try (InputStream asset = app.getAssets().open("privacy/" + link[1])) {
                assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(local.toPath()));
            }

            WebView web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get().findViewById(R.id.webview);
            // The WebView loads the copy through a file: URL.
            assertEquals("file://" + local.getPath(), shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void decliningEndsTheApp() throws Exception {
        start("two.json").findViewById(R.id.decline).performClick();
        // Advances the paused clock by 200 ms so the work posted after declining can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(((MyApplication) app).getScmService());
        // An empty log shows that no simulated peer activity was started.
        assertEquals("", peerLog());
    }

    @Test
    public void peersShowAsRowsWithNameIpIconAndOnePanelPerService() throws Exception {
        agree("two.json");
        waitFor("both peers", () -> list().getCount() == 2);
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scanning_node_view).getVisibility());

        View alice = row(0), bob = row(1);
        assertEquals("Alice's Laptop", text(alice, R.id.host_text_view));
        assertEquals("Bob's phone", text(bob, R.id.host_text_view));
        assertEquals(app.getString(R.string.ip_address, "127.0.0.1"), text(alice, R.id.ip_text_view));
        // getCreatedFromResId identifies which drawable resource the icon was built from.
        assertEquals(R.drawable.device_computer, shadowOf(((ImageView) alice.findViewById(R.id.host_image_view)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.device_phone_android, shadowOf(((ImageView) bob.findViewById(R.id.host_image_view)).getDrawable()).getCreatedFromResId());
        // Alice shows all four panels, while Bob shows only FileDrop and clipboard, matching the
        // services he advertises in the log line below.
        int[] panels = {R.id.file_drop_view, R.id.file_sync_view, R.id.file_share_view, R.id.clipboard_sync_view};
        int[] bobShows = {View.VISIBLE, View.GONE, View.GONE, View.VISIBLE};
        for (int i = 0; i < panels.length; i++) {
            assertEquals(View.VISIBLE, alice.findViewById(panels[i]).getVisibility());
            assertEquals(bobShows[i], bob.findViewById(panels[i]).getVisibility());
        }
        assertTrue(peerLog().contains("[Bob's phone (B0B0PH0NE002)] appears on the LAN at 127.0.0.1, advertising [FileDrop, ClipboardSync]"));
    }

    @Test
    public void withNoPeersScanningTurnsIntoTheEmptyViewAfterTenSeconds() throws Exception {
        agree(null);
        View scanning = activity.findViewById(R.id.scanning_node_view);
        assertEquals(View.VISIBLE, scanning.getVisibility());
        assertEquals(app.getString(R.string.scanning_node), text(scanning, R.id.waiting_prompt_text_view));
        // At 9.9 seconds the screen is still scanning; the next 100 ms reach 10 seconds, where it
        // switches to the empty view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9_900));
        assertEquals(View.VISIBLE, scanning.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, scanning.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_node_view).getVisibility());
    }

    @Test
    public void aLostPeerLeavesTheList() throws Exception {
        Dialog privacy = start("lost.json");
        // Found and lost may reach the main looper in one go: note every name the list shows.
        List<String> shown = new ArrayList<>();
        // The observer records each name every time the adapter changes, so a peer that comes and
        // goes between two idles is still caught.
        list().getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                for (int i = 0; i < list().getAdapter().getCount(); i++) shown.add(((Node) list().getAdapter().getItem(i)).name);
            }
        });
        // No idle follows the click, because waitFor idles the looper as it polls.
        privacy.findViewById(R.id.agree).performClick();
        waitFor("the peer to leave", () -> peerLog().contains("[Carol's tablet (CA201TAB0003)] leaves the LAN") && list().getCount() == 0);
        // Carol must have appeared at least once, and no other peer ever did.
        assertEquals(Collections.singleton("Carol's tablet"), new HashSet<>(shown));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_node_view).getVisibility());
    }

    @Test
    public void searchFiltersPeersByNameIgnoringCase() throws Exception {
        agree("two.json");
        waitFor("both peers", () -> list().getCount() == 2);
        SearchView search = activity.findViewById(R.id.search_view);
        assertEquals(View.VISIBLE, search.getVisibility());

        // An uppercase fragment still matches Alice's Laptop, and clearing the query brings both
        // rows back.
        search.setQuery("LAPT", false);
        assertEquals(1, list().getCount());
        assertEquals("Alice's Laptop", text(row(0), R.id.host_text_view));
        search.setQuery("", false);
        assertEquals(2, list().getCount());
    }
}
