/*
 * Drives FileSync against scripted peers. It covers photo backup requested from the panel menu
 * through to its Files entry and stop, a refused document request, a peer that pushes clipboard
 * text and asks to sync DCIM, and a peer that revokes after document sync. Each test moves between
 * the "设备" and "文件" tabs by tapping their titles. It waits on peer log lines and screen text, and
 * on FileManager's local resource status. awaitSyncedWithProgress polls the first device row's
 * FileSync bar until the panel reports completion, keeping the highest progress seen so the test
 * can check that progress was ever shown.
 */
package com.seldanix.databifrost.service;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.os.Environment;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.seldanix.databifrost.FileManager;
import com.seldanix.databifrost.PeersApp;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.model.ResourceStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileSyncServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Backup requested from the FileSync panel menu, its progress, its Files entry, then stopped. */
    @Test
    public void photoBackupIsRequestedProgressesShowsInFilesAndStops() throws Exception {
        try (PeersApp app = new PeersApp("photo-backup.json", tmp.newFile("peer.log"))) {
            File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            // mkdirs must create the folder fresh; it returns false if the folder already exists.
            assertTrue(camera.mkdirs());
            // A single 3-byte photo makes the peer report 1 item and 3 bytes.
            Files.write(new File(camera, "IMG_0001.jpg").toPath(), new byte[]{1, 2, 3});

            app.tap("文件同步 未设置");
            app.tap("将相册备份到此设备");
            app.tap("确定");
            app.awaitLog("[Backup PC (BKPC00000001)] is asked to keep a backup of folder '相册'");
            awaitSyncedWithProgress(app);
            app.awaitLog("folder '相册' in sync: 1 item(s), 3 bytes");

            app.tap("文件");
            app.awaitShown("镜像 1，归档 2");
            app.awaitShown("相册备份");
            app.awaitShown("Backup PC");
            app.awaitShown("在线");

            app.tap("设备");
            app.tap("文件同步 已完成");
            app.tap("停止备份相册到此设备");
            app.awaitLog("this device stops syncing folder backup://public?name=Photo");
            app.awaitShown("文件同步 未设置");
            app.tap("文件");
            // Once the backup is stopped, its entry disappears from the Files tab.
            app.await("the backup's entry gone", () -> !app.shows("相册备份"));
        }
    }

    /** A peer that keeps no backups is offered document sync only; its refusal is shown and the request offered again. */
    @Test
    public void refusedDocumentSyncIsReportedAndOfferedAgain() throws Exception {
        try (PeersApp app = new PeersApp("document-refused.json", tmp.newFile("peer.log"))) {
            app.tap("文件同步 未设置");
            // A peer that keeps no backups is not offered photo backup.
            assertFalse(app.shows("将相册备份到此设备"));
            app.tap("请求同步文档");
            app.tap("确定");
            app.awaitLog("[Eve's PC (E7E0PC000005)] answers our request for folder 'Document': 4 (refused)");
            app.awaitShown("[Eve's PC]拒绝了你的请求");
            // Dismisses the refusal dialog before the row is checked.
            app.tap("确认");
            app.awaitShown("文件同步 未设置");
            app.tap("文件同步 未设置");
            // After the refusal, the request is offered again on the next tap.
            assertTrue(app.shows("请求同步文档"));
        }
    }

    /** A peer pushes clipboard text, asks to sync a folder (confirmed, then progress), then leaves. */
    @Test
    public void peerPushesClipboardSyncsAFolderAndLeaves() throws Exception {
        try (PeersApp app = new PeersApp("peer-requests.json", tmp.newFile("peer.log"))) {
            ClipboardManager clipboard = app.app.getSystemService(ClipboardManager.class);
            // With default settings, text pushed by the peer lands on the system clipboard.
            app.await("the pushed text on the clipboard", () -> clipboard.hasPrimaryClip()
                    && "Meeting moved to 3 pm".contentEquals(clipboard.getPrimaryClip().getItemAt(0).getText()));

            app.awaitShown("Carol's PC 请求同步您的“DCIM”，是否同意？");
            app.tap("同意");
            // Result 0 in the peer's log confirms that the agreement reached it.
            app.awaitLog("[Carol's PC (CA201PC00003)] sync request answered: 0 (agreed)");
            awaitSyncedWithProgress(app);
            app.tap("文件");
            app.awaitShown("在线");
            app.awaitShown("相册备份");
            app.awaitShown("Carol's PC");

            app.awaitLog("[Carol's PC (CA201PC00003)] leaves the LAN");
            // After the peer leaves, its Files entry shows offline while its device row is
            // removed.
            app.awaitShown("离线");
            app.tap("设备");
            app.await("Carol's row gone", () -> !app.shows("Carol's PC"));
        }
    }

    /** A peer's document sync request is confirmed, then the peer revokes FileSync. */
    @Test
    public void peerSyncsDocumentsThenRevokes() throws Exception {
        try (PeersApp app = new PeersApp("peer-revokes.json", tmp.newFile("peer.log"))) {
            app.awaitShown("Dave's laptop向您请求文档同步");
            app.tap("同意");
            awaitSyncedWithProgress(app);
            // myDocumentDir is the key under which FileManager holds the local documents resource.
            String documents = FileManager.getInstance().myDocumentDir;
            app.await("My documents synced", () -> FileManager.getInstance().getLocal(documents).getStat() == ResourceStatus.SYNCED);

            app.awaitLog("[Dave's laptop (DA7E0LAP0004)] revokes FileSync, folders unshared: [bisync://public?name=Document]");
            app.awaitShown("文件同步 未设置");
            // Revoking resets the local folder's status from SYNCED to NONE.
            app.await("My documents back to NONE", () -> FileManager.getInstance().getLocal(documents).getStat() == ResourceStatus.NONE);
        }
    }

    /** Waits for the FileSync panel to finish, having shown progress on its bar on the way. */
    private static void awaitSyncedWithProgress(PeersApp app) {
        // A one-element array lets the lambda keep the highest progress across polls.
        int[] progress = {0};
        app.await("the sync to finish", () -> {
            ListView rows = app.top().findViewById(R.id.node_list_view);
            // Reads the bar inside the FileSync view of the first row of the device list.
            ProgressBar bar = rows.getChildAt(0).findViewById(R.id.file_sync_view).findViewById(R.id.service_progress);
            // The maximum is kept because the bar's last value may differ from what was shown
            // during the transfer.
            progress[0] = Math.max(progress[0], bar.getProgress());
            return app.shows("文件同步 已完成");
        });
        // Fails if the bar never rose above 0 while the sync ran.
        assertTrue("progress shown on the panel", progress[0] > 0);
    }
}
