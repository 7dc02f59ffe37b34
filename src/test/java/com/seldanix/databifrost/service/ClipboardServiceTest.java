/*
 * Runs the app against a scripted peer: each PeersApp is built from a JSON scenario and writes the
 * peer's side to a log file. The tests drive the UI by tapping visible texts, wait on peer log
 * lines or screen text, and then check the system clipboard and ClipboardService's per-peer
 * history. They cover three cases: a full exchange both ways, receiving with clipboard writing
 * switched off, and cancelling a pending request. try-with-resources closes each PeersApp at the
 * end of its test.
 */
package com.seldanix.databifrost.service;

import static org.junit.Assert.*;

import android.content.ClipData;
import android.content.ClipboardManager;

import androidx.preference.PreferenceManager;

import com.seldanix.databifrost.MyApplication;
import com.seldanix.databifrost.PeersApp;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.activity.ClipboardActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipboardServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Requested from the panel menu and agreed: text copied here goes to the peer; the peer's text is kept,
     * written to the clipboard (not sent back), listed by ClipboardActivity and copied back from there.
     */
    @Test
    public void clipboardTextGoesOutAndComesIn() throws Exception {
        // Each test gets its own log file, so log assertions see only this run.
        try (PeersApp app = new PeersApp("clipboard.json", tmp.newFile("peer.log"))) {
            ClipboardManager clipboard = app.app.getSystemService(ClipboardManager.class);
            app.tap("剪贴板同步 未授权");
            app.tap("请求建立剪贴板同步关系");
            // The row's status text changes once the peer has agreed to the request.
            app.awaitShown("剪贴板同步 已就绪");

            // Result 0 in the peer's log confirms the push before the clipboard is checked.
            app.awaitLog("[Alice's laptop (A11CE0PC0006)] pushes clipboard text \"from alice\": 0");
            // getText returns a CharSequence, hence contentEquals rather than equals.
            app.await("the peer's text on the clipboard", () -> "from alice".contentEquals(text(clipboard)));

            clipboard.setPrimaryClip(ClipData.newPlainText("note", "from here"));
            app.awaitLog("[Alice's laptop (A11CE0PC0006)] received ClipboardSync update: clipboard text \"from here\"");
            // The peer's own text never comes back as an update, so writing it to the clipboard
            // does not echo it to the sender.
            assertFalse(app.peerLog().contains("received ClipboardSync update: clipboard text \"from alice\""));

            app.tap("剪贴板同步 已就绪");
            // follow returns the activity that the row tap started.
            assertTrue(app.follow() instanceof ClipboardActivity);
            app.awaitShown("from alice");
            app.tap("复制");
            // Copying from the history puts the peer's text back on the clipboard, overwriting
            // "from here".
            assertEquals("from alice", text(clipboard).toString());
        }
    }

    /** With the setting "write received clipboard" off: the peer's text is kept in the history only. */
    @Test
    public void receivedTextOnlyKeptWhenWritingIsOff() throws Exception {
        try (PeersApp app = new PeersApp("clipboard.json", tmp.newFile("peer.log"))) {
            // commit stores synchronously, so the switch is off before the peer's push is handled.
            PreferenceManager.getDefaultSharedPreferences(app.app).edit()
                    .putBoolean(app.app.getString(R.string.write_clipboard), false).commit();
            app.awaitLog("[Alice's laptop (A11CE0PC0006)] pushes clipboard text \"from alice\": 0");
            ClipboardService service = ((MyApplication) app.app).getScmService().clipboard;
            // The history is keyed by the peer's id; the test polls until a record exists.
            app.await("the text in the history", () -> service.getClipboard("A11CE0PC0006") != null);
            assertEquals("from alice", service.getClipboard("A11CE0PC0006").getRecords().get(0).getContent());
            // text returns "" when there is no primary clip, so this shows nothing was written.
            assertEquals("", text(app.app.getSystemService(ClipboardManager.class)));
        }
    }

    /** A request still waiting for the peer is cancelled from the panel: withdrawn, no failure shown. */
    @Test
    public void pendingRequestCancelled() throws Exception {
        // The slow scenario keeps the peer's answer back, so the request stays pending long enough
        // to be cancelled.
        try (PeersApp app = new PeersApp("clipboard-slow.json", tmp.newFile("peer.log"))) {
            app.tap("剪贴板同步 未授权");
            app.tap("请求建立剪贴板同步关系");
            // Tapping the row while it is pending withdraws the request.
            app.tap("剪贴板同步 申请中");
            app.awaitLog("[Alice's laptop (A11CE0PC0006)] this device withdraws ClipboardSync (request pending)");
            app.awaitLog("answers our ClipboardSync request: 15 (cancelled)");
            app.awaitShown("剪贴板同步 未授权");
            // A cancelled request goes back to unauthorized without showing the failure text.
            assertFalse(app.screen().contains("请求失败"));
        }
    }

    /**
     * Returns "" when no clip is set, otherwise the first item's text.
     */
    private static CharSequence text(ClipboardManager clipboard) {
        ClipData clip = clipboard.getPrimaryClip();
        return clip == null ? "" : clip.getItemAt(0).getText();
    }
}
