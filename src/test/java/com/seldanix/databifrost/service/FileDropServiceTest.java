/*
 * Covers the file-drop flows against scripted peers. On the sending side, files go out through the
 * panel's document picker and through another app's share sheet into FileDropActivity. On the
 * receiving side, a confirm dialog with a preview stores the files in Download, scans them and
 * opens a preview. Both sides are also tested cancelling, and a closed device sheet is checked to
 * stop growing. The uri helper writes a temporary file and exposes it through the app's
 * FileProvider. shareSheet starts whichever activity resolves a SEND_MULTIPLE intent and returns
 * its device dialog. peerFile loads the bytes the peer sent from test resources.
 */
package com.seldanix.databifrost.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.seldanix.databifrost.ModelHelper;
import com.seldanix.databifrost.PeersApp;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.activity.FileDropActivity;
import com.seldanix.databifrost.activity.FileDropDialogFragment;
import com.seldanix.databifrost.activity.FilePreviewActivity;
import com.seldanix.databifrost.common.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class FileDropServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The FileDrop panel opens the document picker; both picked files arrive in the peer's inbox. */
    @Test
    public void panelSendsPickedFilesToPeer() throws Exception {
        try (PeersApp app = new PeersApp("filedrop-send.json", tmp.newFile("peer.log"))) {
            // "alpha" is 5 bytes and "bravo!" is 6, so the peer should report 11 bytes in total.
            Uri a = uri(app, "a.txt", "alpha"), b = uri(app, "b.txt", "bravo!");
            app.tap("文件投送 已就绪"); // Alice's row, found first
            // The panel tap starts the document picker for a result; the test answers it directly
            // instead of showing picker UI.
            ShadowActivity.IntentForResult picker = shadowOf(app.top()).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
            // A two-item ClipData is what a multi-select picker returns: the first item comes from
            // newRawUri, the second is added.
            ClipData picked = ClipData.newRawUri(null, a);
            picked.addItem(new ClipData.Item(b));
            Intent result = new Intent();
            result.setClipData(picked);
            // Delivers RESULT_OK to the top activity as if the user had picked both files.
            shadowOf(app.top()).receiveResult(picker.intent, Activity.RESULT_OK, result);

            app.awaitLog("[Alice's laptop (A11CE0PC0004)] file drop complete: 2 file(s), 11 bytes");
            // The peer's log names the path where it stored the file; the group captures it up to
            // the first whitespace.
            Matcher m = Pattern.compile("received b\\.txt \\(6 bytes\\) into (\\S+)").matcher(app.peerLog());
            assertTrue(m.find());
            assertEquals("bravo!", new String(Files.readAllBytes(Paths.get(m.group(1))), UTF_8));
            // Passes only once neither the transferring nor the requesting status is shown.
            app.await("Alice's panel ready again", () -> !app.shows("文件投送 传输中") && !app.shows("文件投送 申请中"));
            assertFalse(app.shows("请求失败"));
        }
    }

    /** From another app's share sheet: FileDropActivity offers the devices; the chosen one refuses: the failure dialog. */
    @Test
    public void shareSheetSendRefusedShowsFailure() throws Exception {
        try (PeersApp app = new PeersApp("filedrop-send.json", tmp.newFile("peer.log"))) {
            GridView devices = shareSheet(app).requireView().findViewById(R.id.file_drop_grid_view);
            // A one-element array lets the lambda hand the found row back out.
            View[] bob = new View[1];
            // The grid fills as devices are discovered, so the test polls until Bob's row is
            // bound.
            app.await("Bob's phone offered", () -> {
                for (int i = 0; i < devices.getChildCount(); i++) {
                    TextView name = devices.getChildAt(i).findViewById(R.id.file_drop_host_text_view);
                    if (name.getText().toString().equals("Bob's phone")) bob[0] = devices.getChildAt(i);
                }
                return bob[0] != null;
            });
            bob[0].findViewById(R.id.file_drop_button).performClick();

            app.awaitShown("[Bob's phone]拒绝了你的请求");
            app.awaitLog("[Bob's phone (B0B0PH0NE004)] answers our file drop: 4 (refused)");
            // After the refusal, no file reaches the peer.
            assertFalse(app.peerLog().contains("received"));
        }
    }

    /** A closed device sheet no longer lists the devices found after it closed. */
    @Test
    public void closedShareSheetHearsNoLaterDevices() throws Exception {
        // In this scenario Carol's tablet appears only after a delay.
        try (PeersApp app = new PeersApp("filedrop-late.json", tmp.newFile("peer.log"))) {
            DialogFragment sheet = shareSheet(app);
            ListAdapter devices = ((GridView) sheet.requireView().findViewById(R.id.file_drop_grid_view)).getAdapter();
            // At first only Alice's laptop is offered.
            app.await("Alice's laptop offered", () -> devices.getCount() == 1);
            sheet.requireView().findViewById(R.id.file_drop_close_button).performClick();
            // Carol has not appeared when the sheet closes, so anything about her arrives later.
            assertFalse(app.peerLog().contains("Carol"));

            app.awaitLog("[Carol's tablet (CA201TAB0014)] appears on the LAN");
            // Waits until ModelHelper knows the node, proof that the app has heard of it.
            app.await("Carol's tablet known", () -> ModelHelper.getInstance().getNode("CA201TAB0014") != null);
            // Lets pending work run so a late update would have reached the adapter; the count
            // stays 1.
            app.step();
            assertEquals(1, devices.getCount());
        }
    }

    /** The peer's files: the confirm dialog with its preview; agreed, they land in Download, scanned and previewed. */
    @Test
    public void peerFilesLandInDownloadAndArePreviewed() throws Exception {
        try (PeersApp app = new PeersApp("filedrop-receive.json", tmp.newFile("peer.log"))) {
            app.await("the confirm dialog", () -> app.screen().contains("Alice's laptop 向您发送 2 个文件"));
            ImageView preview = ShadowDialog.getLatestDialog().findViewById(R.id.image);
            // The preview shows a decoded bitmap of the offered image.
            assertTrue(preview.getDrawable() instanceof BitmapDrawable);
            app.tap("同意");

            app.awaitLog("[Alice's laptop (A11CE0PC0016)] sent 2 file(s)");
            File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            for (String name : new String[]{"notes.txt", "cat.jpg"}) {
                // Each stored file must match, byte for byte, the resource the peer sent.
                assertArrayEquals(Files.readAllBytes(peerFile(name).toPath()), Files.readAllBytes(new File(download, name).toPath()));
            }
            // Accepting the offer ends with the preview activity opened.
            assertTrue(app.follow() instanceof FilePreviewActivity);
            // Both stored paths are passed to the media scanner.
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(download, "notes.txt").getAbsolutePath()));
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(download, "cat.jpg").getAbsolutePath()));
        }
    }

    /** The peer withdraws its offer before it is answered: the dialog closes and nothing is written. */
    @Test
    public void peerCancelClosesTheDialog() throws Exception {
        try (PeersApp app = new PeersApp("filedrop-withdrawn.json", tmp.newFile("peer.log"))) {
            app.await("the confirm dialog", () -> app.screen().contains("Alice's laptop 向您发送 1 个文件"));
            app.awaitLog("[Alice's laptop (A11CE0PC0016)] offer answered: 15 (cancelled)");
            // The dialog closes by itself without being answered.
            app.await("the dialog to close", () -> !app.screen().contains("向您发送"));
            // Nothing was written to Download.
            assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt").exists());
        }
    }

    /** Another app shares a.txt through the share sheet: FileDropActivity's device sheet. */
    private DialogFragment shareSheet(PeersApp app) throws Exception {
        // A single shared stream is enough to reach the device sheet.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(uri(app, "a.txt", "alpha"))));
        // Resolving the intent, rather than naming a class, exercises the manifest's intent
        // filter.
        String target = app.app.getPackageManager().resolveActivity(send, 0).activityInfo.name;
        // NEW_TASK is needed when starting an activity from the application context.
        app.app.startActivity(send.setClassName(app.app, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(app.follow() instanceof FileDropActivity);
        return (DialogFragment) ((FileDropActivity) app.top()).getSupportFragmentManager()
                .findFragmentByTag(FileDropDialogFragment.TAG);
    }

    private Uri uri(PeersApp app, String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(UTF_8));
        // The file is shared as a content URI under the app's authority, as another app would
        // share it.
        return FileProvider.getUriForFile(app.app, Utils.getFileProviderAuthority(), f);
    }

    private static File peerFile(String name) throws Exception {
        // The peer's files sit under /peers/files on the test classpath.
        return new File(FileDropServiceTest.class.getResource("/peers/files/" + name).toURI());
    }
}
