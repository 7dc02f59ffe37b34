/*
 * Checks the local file explorer on Robolectric's shadow external storage: listing, sorting, grid
 * layout, multi-selection with delete, sharing a selection, and opening a file in another app.
 * setUp writes three visible files of 300, 100 and 200 bytes plus one hidden file into Download.
 * Each test reaches the explorer through openDownload, which taps the Files tab and then the
 * Download row. popup drives the overflow menu, and names reads file names in the order they are
 * laid out, so list assertions reflect what the user sees.
 */
package com.seldanix.databifrost.activity;

import static com.seldanix.databifrost.PeersApp.clearStatic;
import static com.seldanix.databifrost.PeersApp.idle;
import static com.seldanix.databifrost.PeersApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.seldanix.databifrost.FileManager;
import com.seldanix.databifrost.PreferenceHelper;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.common.GridItemDecoration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerActivityTest {
    /**
     * The Download directory inside the shadow storage; the delete test lists its contents
     * afterwards.
     */
    private File download;

    @Before
    public void setUp() throws Exception {
        // Points external storage at a directory registered with the shadow environment, so the
        // app and the test see the same files.
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("storage").toPath());
        // The app's singletons outlive a test in Robolectric's sandbox: each test starts with new ones.
        clearStatic(FileManager.class, PreferenceHelper.class);
        download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Files.write does not create parent folders, so Download must exist first.
        download.mkdirs();
        Files.write(new File(download, "a.txt").toPath(), new byte[300]);
        Files.write(new File(download, "B.jpg").toPath(), new byte[100]);
        Files.write(new File(download, "c.bin").toPath(), new byte[200]);
        // The hidden file is expected to stay out of the listing (three items) and to survive
        // deleting everything selected.
        Files.write(new File(download, ".hidden").toPath(), new byte[1]);
    }

    @Test
    public void downloadIsListedSortedAndItsFilesDeleted() throws Exception {
        FileExplorerActivity explorer = openDownload();
        RecyclerView list = explorer.findViewById(R.id.explorer_recycler_view);
        assertEquals(Arrays.asList("c.bin", "B.jpg", "a.txt"), names(list)); // by name, descending

        popup(explorer, R.id.sort_by_size); // same direction, new key
        // Sizes of 300, 200 and 100 bytes give a.txt, c.bin, B.jpg in descending order.
        assertEquals(Arrays.asList("a.txt", "c.bin", "B.jpg"), names(list));
        popup(explorer, R.id.sort_by_size); // the active key again flips the direction
        // Ascending by size: 100, 200, 300 bytes.
        assertEquals(Arrays.asList("B.jpg", "c.bin", "a.txt"), names(list));
        popup(explorer, R.id.layout_view);
        // Switching to the grid keeps the current ascending size order.
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(Arrays.asList("B.jpg", "c.bin", "a.txt"), names(list));
        // The decoration without edges: each gap between the three columns is the whole spacing, the edges get none.
        GridItemDecoration noEdge = new GridItemDecoration(30, 30, 3, false);
        List<String> offsets = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Rect r = new Rect();
            noEdge.getItemOffsets(r, list.getChildAt(i), list, new RecyclerView.State());
            offsets.add(r.left + "/" + r.right);
        }
        // With spacing 30 over 3 columns, each item's left and right offsets add up to 20. Column
        // 0 gets 0/20, column 1 gets 10/10 and column 2 gets 20/0, so each inner gap is 20+10 =
        // 10+20 = 30 and the outer edges get 0.
        assertEquals(Arrays.asList("0/20", "10/10", "20/0"), offsets);

        // A long click enters selection mode with just that item selected.
        list.getChildAt(0).performLongClick();
        idle();
        Toolbar top = explorer.findViewById(R.id.explorer_top_toolbar);
        assertEquals("已选择 1 项", top.getTitle().toString());
        // Starting from one selected item, this button brings the count to all three listed files.
        explorer.findViewById(R.id.select_cancel_all).performClick();
        idle();
        assertEquals("已选择 3 项", top.getTitle().toString());
        explorer.findViewById(R.id.explorer_delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the deletion and the list refresh run before the checks.
        idle();

        // Only the hidden file remains, because it was never listed and so never selected.
        assertEquals(Arrays.asList(".hidden"), Arrays.asList(download.list()));
        assertEquals(0, list.getAdapter().getItemCount());
        // Emptying the list also ends selection mode.
        assertFalse(explorer.isSelectionMode());
    }

    @Test
    public void selectionGoesToFileDropAndAFileThatCannotBePreviewedOpensInAnotherApp() throws Exception {
        FileExplorerActivity explorer = openDownload();
        RecyclerView list = explorer.findViewById(R.id.explorer_recycler_view);
        list.getChildAt(2).performLongClick(); // a.txt
        idle();
        // Sharing sends the selection to the app's own FileDropActivity as ACTION_SEND_MULTIPLE,
        // carrying file: Uris.
        explorer.findViewById(R.id.explorer_share_button).performClick();
        Intent share = shadowOf(explorer).getNextStartedActivity();
        assertEquals(FileDropActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(Arrays.asList(Uri.fromFile(new File(download, "a.txt"))),
                share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        explorer.onBackPressed(); // leaves selection mode
        idle();
        // Registers a fake activity with an ACTION_VIEW filter for text/plain, so the explorer has
        // an app to hand a.txt to.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(explorer.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(explorer.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // Outside selection mode, a plain click opens the file instead of selecting it.
        list.getChildAt(2).performClick();
        Intent view = shadowOf(explorer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("content", view.getData().getScheme()); // the FileProvider's Uri of a.txt
        assertEquals("a.txt", view.getData().getLastPathSegment());
    }

    /** Files tab, then its Download row, as the user taps them. */
    private static FileExplorerActivity openDownload() throws Exception {
        // setup() takes the activity through create, start and resume, so the tab views exist.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.main_nav_view)).setSelectedItemId(R.id.navigation_file);
        idle();
        ListView locals = main.findViewById(R.id.local_list_view);
        // Row index 2 of the locals list is expected to be Download. Its count reads 3 items
        // because the hidden file is not counted.
        View row = locals.getChildAt(2);
        assertEquals("下载", ((TextView) row.findViewById(R.id.name_text_view)).getText().toString());
        assertEquals("3 items", ((TextView) row.findViewById(R.id.info_text_view)).getText().toString());
        // performItemClick fires the list's item listener. Robolectric only records the started
        // intent, so the explorer is built from it below.
        locals.performItemClick(row, 2, locals.getItemIdAtPosition(2));
        Intent open = shadowOf(main).getNextStartedActivity();
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, open).setup().get();
        RecyclerView list = explorer.findViewById(R.id.explorer_recycler_view);
        // Files load asynchronously; waiting for three children makes the later index-based
        // lookups valid.
        waitUntil(() -> list.getChildCount() == 3);
        return explorer;
    }

    /**
     * Opens the overflow menu, fires the item on the latest shadow popup, and idles so the sort or
     * layout change is applied before the list is read.
     */
    private static void popup(FileExplorerActivity explorer, int item) {
        explorer.findViewById(R.id.more_menu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /**
     * Reads only laid-out children, which here covers all three files.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_name_text_view)).getText().toString());
        }
        return names;
    }
}
