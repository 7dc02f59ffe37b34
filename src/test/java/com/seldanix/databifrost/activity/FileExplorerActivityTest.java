package com.seldanix.databifrost.activity;

import static org.junit.Assert.*;

import android.os.Environment;

import com.seldanix.databifrost.PeersApp;
import com.seldanix.databifrost.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void photoBackupIsBrowsedDownloadedDeletedAndArchived() throws Exception {
        try (PeersApp app = new PeersApp("photo-backup.json", tmp.newFile("peer.log"))) {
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
            app.follow();
            app.tap("archive");
            app.awaitShown("2024");
            System.out.println("SCREEN1\n" + app.screen());
            app.tap("cat.jpg");
            app.follow();
            app.await("the image page", () -> app.top().findViewById(R.id.photo_view) != null);
            app.top().findViewById(R.id.photo_view).performClick(); // shows the toolbars
            System.out.println("SCREEN2\n" + app.screen());
            app.tap("分享");
            File download = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "cat.jpg");
            app.await("cat.jpg in Download", download::exists);
            assertArrayEquals(Files.readAllBytes(new File(getClass().getResource("/peers/cat.jpg").toURI()).toPath()),
                    Files.readAllBytes(download.toPath()));
            app.tap("更多");
            System.out.println("SCREEN3\n" + app.screen());
            app.tap("删除");
            System.out.println("SCREEN4\n" + app.screen());
            app.tap("同意");
            app.awaitLog("deleted /archive/cat.jpg from its photo backup");
            app.back();
            System.out.println("SCREEN5\n" + app.screen());
            System.out.println("LOG\n" + app.peerLog());
        }
    }
}
