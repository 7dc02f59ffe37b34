package com.seldanix.databifrost.service;

import static org.junit.Assert.*;

import android.os.Environment;
import android.widget.ListView;
import android.widget.ProgressBar;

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
public class FileSyncServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void photoBackupIsRequestedProgressesShowsInFilesAndStops() throws Exception {
        try (PeersApp app = new PeersApp("photo-backup.json", tmp.newFile("peer.log"))) {
            File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            assertTrue(camera.mkdirs());
            Files.write(new File(camera, "IMG_0001.jpg").toPath(), new byte[]{1, 2, 3});

            app.tap("文件同步 未设置");
            app.tap("将相册备份到此设备");
            app.tap("确定");
            app.awaitLog("[Backup PC (BKPC00000001)] is asked to keep a backup of folder '相册'");
            int[] progress = {0};
            app.await("the backup to finish", () -> {
                ListView rows = app.top().findViewById(R.id.node_list_view);
                ProgressBar bar = rows.getChildAt(0).findViewById(R.id.file_sync_view).findViewById(R.id.service_progress);
                progress[0] = Math.max(progress[0], bar.getProgress());
                return app.shows("文件同步 已完成");
            });
            assertTrue("progress shown on the panel", progress[0] > 0);
            app.awaitLog("folder '相册' in sync: 1 item(s), 3 bytes");

            app.tap("文件");
            app.awaitShown("镜像 1，归档 2");
            assertTrue(app.shows("相册备份") && app.shows("Backup PC") && app.shows("在线"));

            app.tap("设备");
            app.tap("文件同步 已完成");
            app.tap("停止备份相册到此设备");
            app.awaitLog("this device stops syncing folder backup://public?name=Photo");
            app.awaitShown("文件同步 未设置");
            app.tap("文件");
            assertFalse(app.shows("相册备份"));
        }
    }
}
