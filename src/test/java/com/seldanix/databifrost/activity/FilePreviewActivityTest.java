/*
 * Checks the file preview screen: paging between an image, a video and a plain file, video
 * autoplay and playback speed, deleting from the preview, and the fallback when no app can open a
 * file. setUp writes a real 8x8 JPEG so the image page has something to decode, plus 100-byte
 * video and text files. Previews start either from a click in the explorer or through
 * Utils.startPreviewActivity in open; in both cases Robolectric only records the intent, so the
 * activity is built from it. video finds the visible VideoPreviewFragment, and delete drives the
 * overflow menu and its confirmation dialog.
 */
package com.seldanix.databifrost.activity;

import static com.seldanix.databifrost.PeersApp.clearStatic;
import static com.seldanix.databifrost.PeersApp.idle;
import static com.seldanix.databifrost.PeersApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.seldanix.databifrost.FileManager;
import com.seldanix.databifrost.PreferenceHelper;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.activity.preview.VideoPreviewFragment;
import com.seldanix.databifrost.common.Utils;
import com.seldanix.databifrost.model.FileItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FilePreviewActivityTest {
    private File download;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("storage").toPath());
        // The app's singletons outlive a test in Robolectric's sandbox: each test starts with new ones.
        clearStatic(FileManager.class, PreferenceHelper.class);
        download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        download.mkdirs();
        // A real JPEG rather than zero bytes, so the image page can produce a drawable.
        try (OutputStream out = new FileOutputStream(new File(download, "cat.jpg"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Files.write(new File(download, "clip.mp4").toPath(), new byte[100]);
        Files.write(new File(download, "notes.txt").toPath(), new byte[100]);
    }

    @Test
    public void anImageFromTheExplorerThenAVideoAndAnotherFileArePreviewed() throws Exception {
        // Index 2 of the locals is the Download set, the same row the Files tab opens.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileExplorerActivity.class)
                .putExtra("resource_set", FileManager.getInstance().getLocals().get(2));
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, intent).setup().get();
        RecyclerView list = explorer.findViewById(R.id.explorer_recycler_view);
        // Files load asynchronously; the index-based click below needs all three rows laid out.
        waitUntil(() -> list.getChildCount() == 3);
        list.getChildAt(2).performClick(); // cat.jpg (by name, descending)
        FilePreviewActivity preview = Robolectric.buildActivity(FilePreviewActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        TextView title = preview.findViewById(R.id.preview_title_text_view);
        assertEquals("cat.jpg", title.getText().toString());
        ImageView photo = preview.findViewById(R.id.photo_view);
        waitUntil(() -> photo.getDrawable() != null);

        ((ViewPager2) preview.findViewById(R.id.preview_view_pager)).setCurrentItem(1, false);
        // Idling lets the page change and the title update run.
        idle();
        // The pager keeps the explorer's order (notes.txt, clip.mp4, cat.jpg), so page 1 is the
        // video and page 0 the text file.
        assertEquals("clip.mp4", title.getText().toString());
        // The player comes from the resumed fragment, which is the page now in view.
        ExoPlayer player = video(preview).getPlayer();
        assertTrue(player.getPlayWhenReady()); // autoplay is on by default
        preview.findViewById(R.id.preview_more_button).performClick();
        // Speed is a two-level menu: the first action opens a submenu popup, and the second picks
        // 1.5x from that newer popup.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.set_video_speed, 0);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.speed_1_5, 0);
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0f);

        ((ViewPager2) preview.findViewById(R.id.preview_view_pager)).setCurrentItem(0, false);
        idle();
        // The text file's page shows the file name and its full path.
        assertEquals("notes.txt", ((TextView) preview.findViewById(R.id.file_name_text_view)).getText().toString());
        assertEquals(new File(download, "notes.txt").getPath(),
                ((TextView) preview.findViewById(R.id.full_path_text_view)).getText().toString());
    }

    @Test
    public void videoWaitsForPlayWhenAutoplayIsOff() throws Exception {
        // Turns autoplay off in the default shared preferences, keyed by the video_autoplay string
        // resource, before the preview starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.video_autoplay), false).commit();
        // Index 0 is opened, so the video is the first page shown.
        FilePreviewActivity preview = open("clip.mp4", "cat.jpg");
        ExoPlayer player = video(preview).getPlayer();
        assertFalse(player.getPlayWhenReady());
        // With autoplay off, playback starts only when the play button is tapped.
        preview.findViewById(R.id.video_play_button).performClick();
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void deletingRemovesTheFileAndItsPageAndTheLastOneClosesThePreview() throws Exception {
        // notes.txt is page 0; deleting it should move to cat.jpg and keep the activity open.
        FilePreviewActivity preview = open("notes.txt", "cat.jpg");
        delete(preview);
        assertFalse(new File(download, "notes.txt").exists());
        assertEquals("cat.jpg", ((TextView) preview.findViewById(R.id.preview_title_text_view)).getText().toString());
        assertFalse(preview.isFinishing());
        delete(preview);
        assertFalse(new File(download, "cat.jpg").exists());
        // Deleting the last remaining page finishes the activity.
        assertTrue(preview.isFinishing());
    }

    @Test
    public void openingAFileNoAppHandlesTellsSo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app handles text/plain
        // The prompt carries a clickable span that tries to open the file in another app.
        TextView prompt = open("notes.txt").findViewById(R.id.prompt_text_view);
        Spanned text = (Spanned) prompt.getText();
        // Assumes the first ClickableSpan in the prompt is the open link.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(prompt);
        assertEquals("No app can open this file", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Starts the preview at the first named file; the remaining names become the other pages in
     * the same order.
     */
    private FilePreviewActivity open(String... names) {
        Utils.startPreviewActivity(Arrays.stream(names).map(n -> new FileItem(new File(download, n).getPath(), null))
                .collect(java.util.stream.Collectors.toList()), 0);
        FilePreviewActivity preview = Robolectric.buildActivity(FilePreviewActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // Idling lets the first page load before the test inspects it.
        idle();
        return preview;
    }

    private static void delete(FilePreviewActivity preview) {
        preview.findViewById(R.id.preview_more_button).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.delete_file, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling applies the deletion and the page removal.
        idle();
    }

    /**
     * Fragments for neighbouring pages can be alive too, so only a resumed one counts as the
     * visible page.
     */
    private static VideoPreviewFragment video(FilePreviewActivity preview) {
        for (Fragment f : preview.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideoPreviewFragment && f.isResumed()) return (VideoPreviewFragment) f;
        }
        throw new AssertionError("no video page shown");
    }
}
