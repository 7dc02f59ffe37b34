/*
 * Two end-to-end Robolectric tests drive the whole app through PeersApp against the peers listed
 * in photo-backup.json. A photo written into DCIM is backed up to the peer, and the backup is then
 * browsed from the Files tab. Items are downloaded, deleted and archived, first from the preview
 * page and then from a long-press selection. backUpAndOpenArchive does the shared setup and
 * returns the DCIM photo, so each test can check that archiving removed it. preview opens the
 * image page and taps the image so its toolbars appear. Each test ends by backing out to the
 * summary and checking it changed from "镜像 1，归档 2" to "镜像 1，归档 1".
 */
package com.seldanix.databifrost;

import static org.junit.Assert.*;

import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** A device's photo backup of this device, browsed from the Files tab. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    /**
     * Each test gets its own peer.log, so a log line written during one test can never satisfy
     * awaitLog in the other.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void photoBackupIsBrowsedPreviewedDownloadedDeletedAndArchived() throws Exception {
        // try-with-resources makes close destroy the remaining activities and clear the system
        // properties even when an assertion fails halfway.
        try (PeersApp app = new PeersApp("photo-backup.json", tmp.newFile("peer.log"))) {
            File photo = backUpAndOpenArchive(app);
            app.awaitShown("2024");
            // Loading the list makes the peer send cat.jpg for its thumbnail, so this line shows
            // the archive listing has reached the peer before anything is tapped.
            app.awaitLog("sent backup file /archive/cat.jpg (4123 bytes) to this device"); // its thumbnail

            app.tap("cat.jpg");
            preview(app);
            app.tap("分享"); // a remote file's download button
            File download = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "cat.jpg");
            // The download finishes off the main thread, so the test polls for the file instead of
            // checking right after the tap.
            app.await("cat.jpg in Download", download::exists);
            // The saved file must match, byte for byte, the resource that the peers serve as
            // cat.jpg.
            assertArrayEquals(Files.readAllBytes(new File(getClass().getResource("/peers/files/cat.jpg").toURI()).toPath()),
                    Files.readAllBytes(download.toPath()));

            app.tap("更多");
            app.tap("删除");
            // shows matches a text that ends a line, so the first line of the dialog message is
            // enough here.
            assertTrue(app.shows("归档文件删除后将无法恢复。"));
            app.tap("同意");
            app.awaitLog("deleted /archive/cat.jpg from its photo backup");
            // Leaving the preview returns to the archive list, which must have dropped the deleted
            // entry.
            app.back();
            assertFalse(app.shows("cat.jpg"));

            app.back();
            app.tap("current");
            app.tap("Camera");
            app.tap("IMG_0001.jpg");
            preview(app);
            app.tap("更多");
            app.tap("归档");
            app.tap("同意");
            // Archiving removes the photo's local copy in DCIM, and this happens asynchronously,
            // so it is awaited.
            app.await("the local copy deleted", () -> !photo.exists());
            app.back();
            assertFalse(app.shows("IMG_0001.jpg"));
            app.back();
            app.back();
            app.back();
            // Three more backs return to the Files tab, whose summary must reflect one archive
            // item deleted and one current photo archived.
            app.awaitShown("镜像 1，归档 1");
        }
    }

    /** The explorer's selection: download, delete and archive from its bottom toolbar. */
    @Test
    public void selectedBackupFilesAreDownloadedDeletedAndArchived() throws Exception {
        try (PeersApp app = new PeersApp("photo-backup.json", tmp.newFile("peer.log"))) {
            File photo = backUpAndOpenArchive(app);
            app.longTap("cat.jpg");
            app.tap("分享"); // download in a backup's archive
            app.tap("同意");
            File download = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "cat.jpg");
            // Waiting for the full 4123 bytes, rather than just for the file to exist, keeps a
            // partly written file from passing.
            app.await("cat.jpg in Download", () -> download.length() == 4123);
            app.longTap("cat.jpg");
            app.tap("分享");
            app.tap("同意");
            // A second download of a name that is already taken gets "(1)" before the extension
            // instead of overwriting the first file.
            File again = new File(download.getParentFile(), "cat(1).jpg"); // the name is taken
            app.await("cat(1).jpg in Download", () -> again.length() == 4123);

            app.longTap("cat.jpg");
            app.tap("删除");
            // The selection's dialog adds a second line with the count of selected items under the
            // archive warning.
            assertTrue(app.shows("归档文件删除后将无法恢复。\n确定删除选中的 1 项吗？"));
            app.tap("同意");
            app.awaitLog("deleted /archive/cat.jpg from its photo backup");
            assertFalse(app.shows("cat.jpg"));

            app.back();
            app.tap("current");
            app.tap("Camera");
            app.longTap("IMG_0001.jpg");
            // In the current folder the same delete button archives, and the dialog below is
            // checked to mention 归档文件.
            app.tap("删除"); // archive in the backup's current folder
            assertTrue(app.shows("归档文件"));
            app.tap("同意");
            // This is checked with no await, so the local copy must already be gone by the time
            // the step run by the tap returns.
            assertFalse(photo.exists());
            assertFalse(app.shows("IMG_0001.jpg"));
            app.back();
            app.back();
            app.back();
            app.awaitShown("镜像 1，归档 1");
        }
    }

    /** A photo in DCIM backed up to the peer from its FileSync panel, then its backup opened at archive/. */
    private static File backUpAndOpenArchive(PeersApp app) throws Exception {
        // The photo sits under DCIM/Camera, which the backup shows as current/Camera. mkdirs must
        // report that it created the directory, so the storage must start empty.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/IMG_0001.jpg");
        assertTrue(photo.getParentFile().mkdirs());
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        app.tap("文件同步 未设置");
        app.tap("将相册备份到此设备");
        app.tap("确定");
        app.awaitShown("文件同步 已完成");
        app.tap("文件");
        app.awaitShown("镜像 1，归档 2");
        app.tap("相册备份");
        // 相册备份 starts a separate activity, which follow launches the way the system would.
        app.follow();
        app.awaitShown("current");
        app.tap("archive");
        return photo;
    }

    /** Follows to the preview and taps its image, which brings up the toolbars. */
    private static void preview(PeersApp app) {
        app.follow();
        // Polls until the started activity has inflated its photo view, since the page may fill in
        // later.
        app.await("the image page", () -> app.top().findViewById(R.id.photo_view) != null);
        app.top().findViewById(R.id.photo_view).performClick();
    }
}
