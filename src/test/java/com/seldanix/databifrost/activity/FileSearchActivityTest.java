/*
 * Checks file search launched from the explorer over Download. Search matches names without regard
 * to case, reaches into subfolders, leaves hidden files out, and opens a preview for a found file
 * or the explorer for a found folder. setUp creates a Cats folder and files whose names contain
 * cat in different cases, plus dog.png and a hidden .cat that must not match. searchFor walks from
 * the explorer to the search screen and waits for the result prompt; names and row then read
 * result rows by their name view.
 */
package com.seldanix.databifrost.activity;

import static com.seldanix.databifrost.PeersApp.clearStatic;
import static com.seldanix.databifrost.PeersApp.idle;
import static com.seldanix.databifrost.PeersApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.seldanix.databifrost.FileManager;
import com.seldanix.databifrost.PreferenceHelper;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.model.FileItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FileSearchActivityTest {

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("storage").toPath());
        // The app's singletons outlive a test in Robolectric's sandbox: each test starts with new ones.
        clearStatic(FileManager.class, PreferenceHelper.class);
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // assertTrue fails setup early if the folder cannot be made; mkdirs also creates Download
        // itself.
        assertTrue(new File(download, "Cats").mkdirs());
        Files.write(new File(download, "cat.jpg").toPath(), new byte[10]);
        Files.write(new File(download, "dog.png").toPath(), new byte[10]);
        Files.write(new File(download, ".cat").toPath(), new byte[10]);
        // Nested one level down to show that search descends into subfolders, with CAT in capitals
        // to show that case is ignored.
        Files.write(new File(download, "Cats/kitten-CAT.txt").toPath(), new byte[10]);
    }

    @Test
    public void searchFromTheExplorerFindsNestedNamesAndPreviewsAFoundImage() throws Exception {
        FileSearchActivity search = searchFor("cat");
        // Three results: the folder matches by its own name too, dog.png does not match, and the
        // hidden .cat is left out.
        assertEquals(new HashSet<>(Arrays.asList("cat.jpg", "Cats", "kitten-CAT.txt")), names(search));

        row(search, "cat.jpg").performClick();
        Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FilePreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview intent carries only an index; the items themselves sit in FileManager's
        // previews list.
        FileItem shown = FileManager.getInstance().getPreviews().get(preview.getIntExtra("current_index", -1));
        assertEquals("cat.jpg", shown.getName());
    }

    @Test
    public void aFoundFolderOpensTheExplorerThere() throws Exception {
        FileSearchActivity search = searchFor("cat");
        row(search, "Cats").performClick();
        Intent open = shadowOf(search).getNextStartedActivity();
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, open).setup().get();
        RecyclerView list = explorer.findViewById(R.id.explorer_recycler_view);
        // The new explorer lists the one file inside Cats.
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("kitten-CAT.txt", ((TextView) list.getChildAt(0).findViewById(R.id.file_name_text_view)).getText().toString());
        // The path label shows the root's display name followed by the subfolder.
        assertEquals("下载 > Cats", ((TextView) explorer.findViewById(R.id.explorer_path_text_view)).getText().toString());
    }

    /** The explorer over Download (as the Files tab opens it), its search item, then the query typed. */
    private static FileSearchActivity searchFor(String text) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileExplorerActivity.class)
                .putExtra("resource_set", FileManager.getInstance().getLocals().get(2));
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, intent).setup().get();
        // Idling lets the explorer finish loading before its search item is tapped.
        idle();
        explorer.findViewById(R.id.search_file).performClick();
        Intent open = shadowOf(explorer).getNextStartedActivity();
        FileSearchActivity search = Robolectric.buildActivity(FileSearchActivity.class, open).setup().get();
        ((SearchView) search.findViewById(R.id.file_search_search_view)).setQuery(text, false);
        TextView prompt = search.findViewById(R.id.file_search_prompt);
        // Results arrive asynchronously, and the prompt switches to its results wording once they
        // are ready.
        waitUntil(() -> prompt.getText().toString().startsWith("找到"));
        // Idling lets the list lay out its rows after the prompt has updated.
        idle();
        // The prompt embeds both the result count and the query text.
        assertEquals("找到 3 个与“" + text + "”相关的结果", prompt.getText().toString());
        return search;
    }

    /**
     * Collected into a set, since the order of results is not asserted.
     */
    private static Set<String> names(FileSearchActivity search) {
        RecyclerView list = search.findViewById(R.id.file_search_recycler_view);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_name_text_view)).getText().toString());
        }
        return names;
    }

    /**
     * Only laid-out rows are searched; a missing name fails the test.
     */
    private static View row(FileSearchActivity search, String name) {
        RecyclerView list = search.findViewById(R.id.file_search_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.file_name_text_view)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }
}
