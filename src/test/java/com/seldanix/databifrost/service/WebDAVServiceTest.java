package com.seldanix.databifrost.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldanix.databifrost.PeersApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class WebDAVServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Panel menu, confirm: the peer is authorised; when it opens the share the app prepares the share
     * folder and starts the WebDAV server, and the peer reads a Download file through its link; then revoked.
     */
    @Test
    public void authorisedPeerReadsShareThenIsRevoked() throws Exception {
        try (PeersApp app = new PeersApp("fileshare.json", tmp.newFile("peer.log"))) {
            File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            download.mkdirs();
            Files.write(new File(download, "shared.txt").toPath(), "for alice".getBytes(UTF_8));

            app.tap("文件共享 未授权");
            app.tap("授权对方访问我的共享");
            app.awaitShown("是否授权 Alice's laptop（A11CE0PC0005）访问我的共享？");
            app.tap("确定");
            app.awaitLog("[Alice's laptop (A11CE0PC0005)] answers our FileShare request: 0 (agreed)");
            app.awaitShown("文件共享 已授权");

            app.awaitLog("GET /下载/shared.txt from the share: HTTP 200, 9 bytes");
            app.awaitShown("文件共享 已就绪");

            app.tap("文件共享 已就绪");
            app.tap("撤销授权");
            app.awaitLog("[Alice's laptop (A11CE0PC0005)] this device withdraws FileShare");
            app.awaitShown("文件共享 未授权");
        }
    }

    /** A peer asks for FileShare: the confirm dialog; agreed, the share is launched and the peer reads a file. */
    @Test
    public void peerRequestAgreedLaunchesShare() throws Exception {
        try (PeersApp app = new PeersApp("fileshare-asks.json", tmp.newFile("peer.log"))) {
            app.awaitShown("Alice's laptop 请求访问您的共享文件，是否同意？");
            app.tap("同意");
            app.awaitLog("[Alice's laptop (A11CE0PC0015)] request for FileShare answered: 0 (agreed)");
            app.awaitLog("GET /README.txt from the share: HTTP 200");
            Matcher saved = Pattern.compile("saved as (\\S+)").matcher(app.peerLog());
            assertTrue(saved.find());
            try (InputStream asset = app.app.getAssets().open("share/README.txt")) {
                assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(Paths.get(saved.group(1))));
            }
            app.awaitShown("文件共享 已就绪");
        }
    }

    /** Disagreeing answers the peer 4 (ClipboardSync); a dialog left unanswered closes after 50 s with 9 (FileShare). */
    @Test
    public void peerRequestRefusedOrTimedOut() throws Exception {
        try (PeersApp app = new PeersApp("confirm-unanswered.json", tmp.newFile("peer.log"))) {
            answer(app, "Alice's laptop 请求同步剪贴板，是否同意？", DialogInterface.BUTTON_NEGATIVE);
            app.awaitLog("[Alice's laptop (A11CE0PC0015)] request for ClipboardSync answered: 4 (refused)");

            app.awaitShown("Bob's phone 请求访问您的共享文件，是否同意？");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
            app.awaitLog("[Bob's phone (B0B0PH0NE015)] request for FileShare answered: 9 (timed out)");
            assertFalse(app.shows("Bob's phone 请求访问您的共享文件，是否同意？"));
            assertFalse(app.peerLog().contains("launched"));
            app.awaitShown("剪贴板同步 未授权");
            app.awaitShown("文件共享 未授权");
        }
    }

    /** Clicks a button of the shown dialog asking message (another peer's dialog may be open on top of it). */
    private static void answer(PeersApp app, String message, int button) {
        app.awaitShown(message);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView text = d.findViewById(android.R.id.message);
            if (d.isShowing() && text != null && message.contentEquals(text.getText())) {
                ((AlertDialog) d).getButton(button).performClick();
                return;
            }
        }
        fail("no dialog asking " + message);
    }
}
