/*
 * Drives the app against simulated peers through PeersApp. It goes from the device screen into the
 * authorisation settings list, then checks each holder's row, its revoke button and the peer log
 * lines that each revocation writes. Each test opens a PeersApp over a peers file and a temporary
 * log file, taps labels as a user would, and waits on the log or the screen because peers answer
 * asynchronously. The row and text helpers read ListView rows by their name view, so they only see
 * rows the list has currently laid out as children.
 */
package com.seldanix.databifrost.activity;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.seldanix.databifrost.PeersApp;
import com.seldanix.databifrost.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp") // the settings list shows its authorisation entries
public class AuthManagementActivityTest {
    /**
     * A new folder per test holds the peer log, so one test's log lines cannot satisfy another
     * test's waits.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void clipboardSyncHoldersAreListedWithLastContactAndRevoked() throws Exception {
        // try-with-resources runs close() even when an assertion inside fails.
        try (PeersApp app = new PeersApp("auth.json", tmp.newFile("peer.log"))) {
            // The same label is tapped twice, and the two log lines below confirm that both
            // Alice's tablet and Bob's phone got an agreed answer.
            app.tap("同意");
            app.tap("同意");
            app.awaitLog("[Alice's tablet (A11CE0TAB001)] request for ClipboardSync answered: 0 (agreed)");
            app.awaitLog("[Bob's phone (B0B0PH0NE002)] request for ClipboardSync answered: 0 (agreed)");
            // Bob leaves the LAN while Alice stays, so the list later shows one holder online and
            // one offline.
            app.awaitLog("[Bob's phone (B0B0PH0NE002)] leaves the LAN");

            app.tap("设置");
            app.tap("剪贴板同步");
            app.follow();
            // Waits before reading rows, because row() fails at once if a name is not yet a child
            // of the list.
            app.awaitShown("Bob's phone");
            assertEquals("在线", text(row(app, "Alice's tablet"), R.id.auth_management_node_status));
            assertEquals("IP: 127.0.0.1", text(row(app, "Alice's tablet"), R.id.auth_management_node_info));
            // The offline status can arrive after the row first appears, so it is polled rather
            // than asserted once.
            app.await("Bob's phone shown offline", () -> "离线".equals(text(row(app, "Bob's phone"), R.id.auth_management_node_status)));
            // Once offline, the info line shows a minute-precision last-active timestamp instead
            // of the IP address.
            assertTrue(text(row(app, "Bob's phone"), R.id.auth_management_node_info)
                    .matches("Last active: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

            // The two revocations are logged with different wording, the online Alice's as a
            // withdrawal and the offline Bob's as a deletion; the test pins both.
            row(app, "Alice's tablet").findViewById(R.id.cancel_auth_image_button).performClick();
            app.awaitLog("[Alice's tablet (A11CE0TAB001)] this device withdraws ClipboardSync");
            // The row disappears after the log line is written, so its removal needs its own wait.
            app.await("Alice's row gone", () -> !app.shows("Alice's tablet"));
            row(app, "Bob's phone").findViewById(R.id.cancel_auth_image_button).performClick();
            app.awaitLog("[Bob's phone (B0B0PH0NE002)] its ClipboardSync authorisation was deleted by this device");
            // With no holders left, the list screen falls back to the no_auth_info text.
            app.awaitShown(app.app.getString(R.string.no_auth_info));

            // Back on the device tab, the clipboard entry's label is checked to confirm the
            // revocation reached that screen too.
            app.back();
            app.tap("设备");
            app.awaitShown("剪贴板同步 未授权");
        }
    }

    /** The FileSync entry: revoking a backup's device ends all syncing with it. */
    @Test
    public void fileSyncHolderRevokeEndsItsBackup() throws Exception {
        try (PeersApp app = new PeersApp("photo-backup.json", tmp.newFile("peer.log"))) {
            // Sets up a photo backup through the FileSync entry and confirms it, then waits until
            // the entry label changes before opening settings.
            app.tap("文件同步 未设置");
            app.tap("将相册备份到此设备");
            app.tap("确定");
            app.awaitShown("文件同步 已完成");
            app.tap("设置");
            app.tap("文件同步");
            app.follow();
            app.awaitShown("Backup PC");
            assertEquals("在线", text(row(app, "Backup PC"), R.id.auth_management_node_status));
            row(app, "Backup PC").findViewById(R.id.cancel_auth_image_button).performClick();
            // Revoking the FileSync holder ends every sync pair with it; the log names the pair in
            // brackets.
            app.awaitLog("[Backup PC (BKPC00000001)] this device ends all syncing with it [backup://public?name=Photo]");
            app.awaitShown(app.app.getString(R.string.no_auth_info));

            app.back();
            app.tap("文件");
            // The backup also leaves the files tab; removal is asynchronous, so it is polled.
            app.await("the backup's entry gone", () -> !app.shows("相册备份"));
            app.tap("设备");
            app.awaitShown("文件同步 未设置");
        }
    }

    /**
     * Scans only the laid-out child rows. A missing name fails with a dump of the whole screen to
     * help diagnose the failure.
     */
    private static View row(PeersApp app, String name) {
        ListView list = app.top().findViewById(R.id.auth_management_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.auth_management_node_name_view))) return list.getChildAt(i);
        }
        throw new AssertionError("no row for " + name + "; screen:\n" + app.screen());
    }

    /**
     * Assumes the id names a TextView inside the row; a missing id makes getText throw a
     * NullPointerException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
