/*
 * Shows a browsable folder view for one resource set, either local, remote or a photo backup, and
 * lets the user navigate, sort, switch between list and grid, and act on a multi-selection.
 * onCreate resolves the resource and the starting path, then setCurrentPath drives everything
 * else: it rewires the bottom-toolbar actions, re-registers a file watch for local resources,
 * rebuilds the breadcrumb and calls refreshRecyclerView, which loads entries asynchronously and
 * posts them back through mainHandler. The shared fileList is both the sort target and the
 * adapter's backing list. Selection mode is signalled only by the bottom toolbar's visibility, so
 * enterSelectionMode and exitSelectionMode must be used to switch it.
 */
package com.seldanix.databifrost.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldanix.databifrost.FileManager;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.adapter.FileAdapter;
import com.seldanix.databifrost.common.GridItemDecoration;
import com.seldanix.databifrost.common.Utils;
import com.seldanix.databifrost.model.FileItem;
import com.seldanix.databifrost.model.ResourceSet;
import com.seldanix.databifrost.model.ResourceStatus;
import com.seldanix.databifrost.model.ResourceType;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class FileExplorerActivity extends BaseActivity {
    private static final String TAG = "FileExplorerActivity";
    /**
     * Intent extra key for the ResourceSet to browse; FileSearchActivity receives the same key
     * when a search is launched.
     */
    public static final String RESOURCE_SET = "resource_set";
    /**
     * Used both as an intent extra (starting folder, relative to the resource root) and as the
     * saved-state key for the folder being shown.
     */
    public static final String CURRENT_PATH = "current_path";

    private static final String VIEW_TYPE = "view_type";
    private static final String SORT_TYPE = "sort_type";
    private static final String DELIMITER = " > ";
    private FileAdapter adapter;
    private Toolbar topToolbar;
    private View emptyFolderView, loadingDatView;
    private DividerItemDecoration listDividerItemDecoration;
    private GridItemDecoration gridDividerItemDecoration;
    /**
     * viewType 0 means list layout and 1 means grid; spanCount is the grid column count, fixed
     * once in onCreate.
     */
    private int spanCount, viewType = 0;
    private RecyclerView recyclerView;
    private TextView pathView;
    private Toolbar bottomToolbar;
    private ImageButton shareOrDownloadBtn, deleteBtn;
    private MenuItem selectMenu;

    private ResourceSet resource;
    /**
     * Paths are relative to the resource root, with "" meaning the root itself; originalPath is
     * the entry folder and is the lowest level back navigation will climb to.
     */
    private String originalPath = "", currentPath = "";
    private FileManager.FileEventListener fileEventListener;
    /**
     * Bound to the main looper so that results from background loads and debounced file events
     * touch views only on the UI thread.
     */
    private Handler mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Utils.isPhone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        setContentView(R.layout.activity_file_explorer);

        if (Utils.isTablet()) {
            setMaxWidthAsScreenWidth(R.id.activity_file_explorer_layout);
        }

        mainHandler = new Handler(getMainLooper());

        // The intent carries a serialized copy; it is swapped for the FileManager instance, found
        // by host, type and identifier for remote sets or by path for local ones, so counts and
        // info set later land on the shared object.
        ResourceSet intentResource = (ResourceSet) getIntent().getSerializableExtra(RESOURCE_SET);
        if (intentResource.isRemote()) {
            resource = FileManager.getInstance().getRemote(intentResource.getHostID(), intentResource.getType(), intentResource.getIdentifier());
        } else {
            resource = FileManager.getInstance().getLocal(intentResource.getPath());
            if (resource == null) {
                // A local set FileManager does not know about is still browsable through the
                // intent's copy.
                resource = intentResource;
            }
        }

        String path = getIntent().getStringExtra(CURRENT_PATH);
        if (path != null) {
            // Setting both fields makes the starting folder the floor for onBackPressed, so back
            // closes the activity instead of climbing above it.
            currentPath = originalPath = path;
        }

        if (savedInstanceState != null) {
            // Restored before setRecyclerView and setCurrentPath so the saved layout and sort
            // order are used and the saved folder is the one loaded; originalPath still comes from
            // the intent.
            onLoadInstanceState(savedInstanceState);
        }

        pathView = findViewById(R.id.explorer_path_text_view);
        recyclerView = findViewById(R.id.explorer_recycler_view);
        listDividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        Drawable listDrawable = ContextCompat.getDrawable(this, R.drawable.divider_file_list);
        if (listDrawable != null) {
            listDividerItemDecoration.setDrawable(listDrawable);
        }

        // Tablets get four grid columns, phones three; the grid decoration needs the same count to
        // space columns correctly.
        spanCount = Utils.isTablet() ? 4 : 3;
        gridDividerItemDecoration = new GridItemDecoration(Utils.dpToPx(16), Utils.dpToPx(16), spanCount, true);

        emptyFolderView = findViewById(R.id.explorer_empty_file_view);

        loadingDatView = findViewById(R.id.explorer_loading_dat_view);
        TextView textView = loadingDatView.findViewById(R.id.waiting_prompt_text_view);
        textView.setText(R.string.loading_dat);

        topToolbar = findViewById(R.id.explorer_top_toolbar);
        bottomToolbar = findViewById(R.id.explorer_bottom_toolbar);
        shareOrDownloadBtn = findViewById(R.id.explorer_share_button);
        deleteBtn = findViewById(R.id.explorer_delete_button);

        // The adapter must exist before setCurrentPath, since the refresh it triggers notifies the
        // adapter.
        setRecyclerView();
        setCurrentPath(currentPath);

        // Either branch also installs the toolbar navigation, menu handlers and bottom-bar
        // visibility, so one of them must run during creation.
        if (adapter.getSelectedCount() > 0) {
            enterSelectionMode();
        } else {
            exitSelectionMode();
        }
        Log.d(TAG, "onCreate");
    }

    @Override
    protected void onDestroy() {
        // Unregisters the watch so file events no longer schedule refreshes on this activity after
        // it is gone.
        if (fileEventListener != null) {
            FileManager.getInstance().removeFileEventListener(fileEventListener);
        }
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Inside a photo backup folder, entries flagged as deleted while the activity was in the
        // background are dropped. Walking from the end keeps indexes valid: with three items and
        // index 1 deleted, removing it leaves index 0 untouched.
        if (resource.getType() == ResourceType.PHOTO_BACKUP && !currentPath.isEmpty()) {
            for (int i = fileList.size() - 1; i >= 0; i--) {
                FileItem file = fileList.get(i);
                if (file.getDeleted()) {
                    fileList.remove(i);
                    adapter.notifyItemRemoved(i);
                }
            }
        }
        Log.d(TAG, "onResume");
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CURRENT_PATH, currentPath);
        outState.putInt(VIEW_TYPE, viewType);
        // originalPath is not saved because the intent supplies it again on recreation.
        outState.putInt(SORT_TYPE, sortType);
    }

    private void onLoadInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey(CURRENT_PATH)) {
            currentPath = savedInstanceState.getString(CURRENT_PATH);
        }
        if (savedInstanceState.containsKey(VIEW_TYPE)) {
            viewType = savedInstanceState.getInt(VIEW_TYPE);
        }
        if (savedInstanceState.containsKey(SORT_TYPE)) {
            sortType = savedInstanceState.getInt(SORT_TYPE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode, then climbs one folder, and only finishes once the
        // entry folder is reached.
        if (isSelectionMode()) {
            exitSelectionMode();
        } else if (currentPath.length() > originalPath.length()) {
            // Strips the last segment: "a/b/c" becomes "a/b"; a single segment such as "a" has no
            // slash (idx -1) and goes to the root "".
            int idx = currentPath.lastIndexOf("/");
            if (idx > 0) {
                String upperPath = currentPath.substring(0, idx);
                setCurrentPath(upperPath);
            } else {
                setCurrentPath("");
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Two menus exist: the selection menu with select-all/cancel-all, and the normal one;
        // setSupportActionBar in enter/exitSelectionMode makes AppCompat rebuild the menu through
        // here, so the right one appears after each switch.
        if (isSelectionMode()) {
            inflater.inflate(R.menu.explorer_toolbar_menu_selection, menu);
            selectMenu = menu.findItem(R.id.select_cancel_all);
            updateSelectMenu();
        } else {
            inflater.inflate(R.menu.explorer_toolbar_menu, menu);
            // Photo backups hide and disable search entirely.
            if (resource.getType() == ResourceType.PHOTO_BACKUP) {
                MenuItem searchItem = menu.findItem(R.id.search_file);
                searchItem.setEnabled(false);
                searchItem.setVisible(false);
            }
        }
        Log.d(TAG, "onCreateOptionsMenu");
        return super.onCreateOptionsMenu(menu);
    }

    private void updateSelectMenu() {
        if (selectMenu != null) {
            // Everything selected shows "cancel all", otherwise "select all"; an empty folder with
            // nothing selected compares 0 == 0 and shows "cancel all".
            if (adapter.getSelectedCount() == fileList.size()) {
                selectMenu.setTitle(R.string.menu_cancel_all);
                selectMenu.setIcon(R.drawable.checkbox_multiple_marked);
            } else {
                selectMenu.setTitle(R.string.menu_select_all);
                selectMenu.setIcon(R.drawable.checkbox_multiple_outline);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes the other layout's divider before adding this one's, then builds a fresh adapter
     * over the same fileList so entries carry over without reloading.
     */
    private void setRecyclerView() {
        if (viewType == 1) {
            recyclerView.removeItemDecoration(listDividerItemDecoration);
            recyclerView.addItemDecoration(gridDividerItemDecoration);
            recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
            adapter = new FileAdapter(this, fileList, itemClickListener, itemLongClickListener, FileAdapter.GRID_ITEM_VIEW_FLAG);
            recyclerView.setAdapter(adapter);
        } else {
            recyclerView.removeItemDecoration(gridDividerItemDecoration);
            recyclerView.addItemDecoration(listDividerItemDecoration);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            adapter = new FileAdapter(this, fileList, itemClickListener, itemLongClickListener, FileAdapter.LIST_ITEM_VIEW_FLAG);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * sortType packs the key in the low bits and the reverse flag in bit 0x80; for example 0x82 is
     * time, reversed.
     */
    public static final int SORT_REVERSE_FLAG = 0x80;
    public static final int SORT_BY_NAME = 0x1;
    public static final int SORT_BY_TIME = 0x2;
    public static final int SORT_BY_SIZE = 0x3;
    public static final int SORT_BY_TYPE = 0x4;
    /**
     * Default is name with the reverse flag set, so the comparator negates the name comparison.
     */
    private int sortType = SORT_BY_NAME | SORT_REVERSE_FLAG;
    private final List<FileItem> fileList = new ArrayList<>();

    private final Comparator<FileItem> comparator = (o1, o2) -> {
        // Masking off the flag leaves the key; any key other than time, size or type falls through
        // to name.
        int t = sortType & ~SORT_REVERSE_FLAG, sortResult;
        if (t == SORT_BY_TIME) {
            sortResult = Long.compare(o1.lastModified(), o2.lastModified());
        } else if (t == SORT_BY_SIZE) {
            sortResult = Long.compare(o1.length(), o2.length());
        } else if (t == SORT_BY_TYPE) {
            // Files compare by extension ignoring case, two folders tie, and a folder against a
            // file returns 1, putting folders after files in ascending order and before them when
            // reversed.
            if (!o1.isDirectory() && !o2.isDirectory()) {
                sortResult = Utils.getFileExtension(o1.getName()).compareToIgnoreCase(Utils.getFileExtension(o2.getName()));
            } else if (o1.isDirectory() && o2.isDirectory()) {
                sortResult = 0;
            } else {
                sortResult = o1.isDirectory() ? 1 : -1;
            }
        } else {
            sortResult = o1.getName().compareToIgnoreCase(o2.getName());
        }
        // Reversal negates the whole result, so one comparator serves both directions.
        return (sortType & SORT_REVERSE_FLAG) != 0 ? -sortResult : sortResult;
    };

    private void showTopToolbarPopupMenu(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(this, anchorView);
        MenuInflater inflater = popupMenu.getMenuInflater();
        Menu menu = popupMenu.getMenu();
        inflater.inflate(R.menu.explorer_popup_menu, menu);
        // t and d are captured when the popup is built; the click handler compares against them,
        // which is correct because the popup closes after one choice.
        int t = sortType & ~SORT_REVERSE_FLAG;
        int d = sortType & SORT_REVERSE_FLAG;
        MenuItem item;
        if (t == SORT_BY_TIME) {
            item = menu.findItem(R.id.sort_by_time);
        } else if (t == SORT_BY_SIZE) {
            item = menu.findItem(R.id.sort_by_size);
        } else if (t == SORT_BY_TYPE) {
            item = menu.findItem(R.id.sort_by_type);
        } else {
            item = menu.findItem(R.id.sort_by_name);
        }
        // Only the active sort item shows an arrow, down for reversed and up for ascending.
        item.setIcon(d != 0 ? R.drawable.arrow_down_thin : R.drawable.arrow_up_thin);
        MenuItem viewTypeItem = menu.findItem(R.id.layout_view);
        viewTypeItem.setTitle(viewType == 0 ? getString(R.string.grid_view) : getString(R.string.list_view));
        viewTypeItem.setIcon(viewType == 0 ? R.drawable.ic_toolbar_view_grid
                : R.drawable.ic_toolbar_view_list);
        popupMenu.setOnMenuItemClickListener(clickedItem -> {
            if (clickedItem.getGroupId() == R.id.group_sort) {
                // Clears the arrow on the previously active item before the new one gets its
                // arrow.
                item.setIcon(R.drawable.transparent_24);
                // choosing the current sort key again toggles the direction
                if (clickedItem.getItemId() == R.id.sort_by_time) {
                    // Same key flips the direction, a new key keeps it: from 0x82 choosing time
                    // gives 0x02, while from 0x82 choosing size gives 0x83.
                    sortType = SORT_BY_TIME | (t == SORT_BY_TIME ? (d ^ SORT_REVERSE_FLAG) : d);
                } else if (clickedItem.getItemId() == R.id.sort_by_size) {
                    sortType = SORT_BY_SIZE | (t == SORT_BY_SIZE ? (d ^ SORT_REVERSE_FLAG) : d);
                } else if (clickedItem.getItemId() == R.id.sort_by_type) {
                    sortType = SORT_BY_TYPE | (t == SORT_BY_TYPE ? (d ^ SORT_REVERSE_FLAG) : d);
                } else if (clickedItem.getItemId() == R.id.sort_by_name) {
                    sortType = SORT_BY_NAME | (t == SORT_BY_NAME ? (d ^ SORT_REVERSE_FLAG) : d);
                }
                // Sorting the shared list in place and notifying the adapter reorders the view
                // without reloading from FileManager.
                fileList.sort(comparator);
                adapter.notifyDataSetChanged();
                clickedItem.setIcon((sortType & SORT_REVERSE_FLAG) != 0 ? R.drawable.arrow_down_thin : R.drawable.arrow_up_thin);
            } else if (clickedItem.getItemId() == R.id.layout_view) {
                if (viewType == 1) {
                    viewType = 0;
                } else if (viewType == 0) {
                    viewType = 1;
                }
                // The layout item names the layout the user would switch to, so list mode offers
                // "grid view".
                viewTypeItem.setTitle(viewType == 0 ? getString(R.string.grid_view) : getString(R.string.list_view));
                viewTypeItem.setIcon(viewType == 0 ? R.drawable.ic_toolbar_view_grid
                        : R.drawable.ic_toolbar_view_list);
                setRecyclerView();
            }
            return true;
        });
        Utils.displayPopupMenuIcon(popupMenu);
        popupMenu.show();
    }

    private final FileAdapter.OnItemClickListener itemClickListener = position -> {
        FileItem child = fileList.get(position);
        Log.v(TAG, "On item click, position: " + position + ", name: " + child.getName());
        if (child.isDirectory()) {
            // Joins the child name onto the current relative path; from the root "" plus "Photos"
            // gives "Photos".
            setCurrentPath(Paths.get(currentPath, child.getName()).toString());
        } else {
            if (FilePreviewActivity.support(child.getMimeType())) {
                // The preview gets only the non-folder entries in displayed order, so
                // indexOf(child) gives its position among files and swiping in the preview skips
                // folders.
                ArrayList<FileItem> files = fileList.stream()
                        .filter(f -> !f.isDirectory())
                        .collect(Collectors.toCollection(ArrayList::new));
                Utils.startPreviewActivity(files, files.indexOf(child));
            } else {
                // Types the preview cannot show are handed to another app.
                Utils.openFileUsingIntent(this, child);
            }
        }
    };

    private final FileAdapter.OnItemLongClickListener itemLongClickListener = position -> {
        Log.d(TAG, "OnItemLongClickListener");
        // A long press while already selecting does nothing here; toggling selected items is left
        // to the adapter.
        if (isSelectionMode()) {
            return;
        }
        // The photo backup root holds only top-level folders, so selection is not offered there.
        if (resource.getType() == ResourceType.PHOTO_BACKUP && Objects.equals(currentPath, "")) {
            return;
        }
        enterSelectionMode();
        // Selection mode is entered first so the adapter is in selecting state when the pressed
        // item is marked.
        adapter.setSelectedItem(position, true);
    };

    /**
     * clearList true replaces fileList wholesale after navigation; false hands the new entries to
     * adapter.updateFileList, which is used by file-event refreshes in the same folder.
     */
    private void refreshRecyclerView(Boolean clearList) {
        recyclerView.setVisibility(View.GONE);
        loadingDatView.setVisibility(View.VISIBLE);
        emptyFolderView.setVisibility(View.GONE);
        // Captured so late results for a folder the user has already left are discarded rather
        // than shown over the new folder.
        String currentPathSaved = currentPath;
        FileManager.getInstance().listFiles(resource, currentPath)
                .thenAccept(files -> {
                    // In the backup's current folder, entries are kept only if their local photo
                    // path is set and the file still exists.
                    if (isInBackupCurrent()) {
                        files.removeIf(file -> {
                            String localPath = file.getCurrentPhotoLocalPath();
                            return Utils.isNullOrEmpty(localPath) || !(new File(localPath).exists());
                        });
                    }
                    if (files.isEmpty()) {
                        mainHandler.post(() -> {
                            if (Objects.equals(currentPathSaved, currentPath)) {
                                recyclerView.setVisibility(View.GONE);
                                loadingDatView.setVisibility(View.GONE);
                                emptyFolderView.setVisibility(View.VISIBLE);
                                fileList.clear();
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        // Sorted before posting so only the list swap runs on the main thread.
                        files.sort(comparator);
                        mainHandler.post(() -> {
                            if (Objects.equals(currentPathSaved, currentPath)) {
                                recyclerView.setVisibility(View.VISIBLE);
                                loadingDatView.setVisibility(View.GONE);
                                emptyFolderView.setVisibility(View.GONE);
                                if (clearList) {
                                    fileList.clear();
                                    fileList.addAll(files);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    adapter.updateFileList(files);
                                }
                            }
                        });
                    }
                })
                .exceptionally(ex -> {
                    Log.e(TAG, "Error loading files", ex);
                    mainHandler.post(() -> {
                        // A failed load shows the empty-folder view but leaves fileList as it was.
                        if (Objects.equals(currentPathSaved, currentPath)) {
                            recyclerView.setVisibility(View.GONE);
                            loadingDatView.setVisibility(View.GONE);
                            emptyFolderView.setVisibility(View.VISIBLE);
                        }
                    });
                    // Returning null completes the chain normally, as the callback needs a value.
                    return null;
                });
    }

    /**
     * One span per breadcrumb segment; tapping it navigates to the relative path stored when the
     * breadcrumb was built.
     */
    class PathClickableSpan extends ClickableSpan {
        private final String path;

        public PathClickableSpan(String path) {
            this.path = path;
        }

        @Override
        public void onClick(@NonNull View widget) {
            setCurrentPath(path);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(getResources().getColor(R.color.blue_500, null));
            // remove underline
            ds.setUnderlineText(false);
            ds.clearShadowLayer();
        }
    }

    private void setCurrentPathTextView() {
        if (currentPath.isEmpty()) {
            pathView.setText(resource.getName());
            return;
        }
        // Builds the breadcrumb from the resource name plus relative path: name "Docs" with path
        // "a/b" becomes "Docs > a > b".
        String s = Paths.get(resource.getName(), currentPath).toString().replace("/", DELIMITER);
        pathView.setText(s);
        SpannableStringBuilder spanText = new SpannableStringBuilder(s);
        int i = 0, j;
        // Each segment before a delimiter gets a span to its folder; in "Docs > a > b", "Docs"
        // maps to "" (root), "a" maps to "a", and the final "b", the current folder, gets none.
        while ((j = s.indexOf(DELIMITER, i)) != -1) {
            String jumpPath = s.substring(0, j).replace(DELIMITER, "/")
                    .replaceFirst(Pattern.quote(resource.getName()), "").replaceFirst("/", "");
            spanText.setSpan(new PathClickableSpan(jumpPath), i, j, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            i = j + DELIMITER.length();
        }
        pathView.setMovementMethod(LinkMovementMethod.getInstance());
        // Horizontal scrolling keeps a deep path on one line instead of wrapping.
        pathView.setHorizontallyScrolling(true);
        pathView.setText(spanText);
        // Before the first layout pass getLayout returns null, so the scroll to the end is skipped
        // then; otherwise an overflowing path is scrolled so its last segments are visible.
        Layout layout = pathView.getLayout();
        if (layout != null && layout.getLineCount() > 0) {
            if (layout.getLineEnd(0) < pathView.getText().length()) {
                pathView.scrollTo(pathView.getWidth(), 0);
            }
        }
    }

    private void setCurrentPath(String newPath) {
        // Changing folders ends selection because the selected positions belong to the old
        // listing; reloading the same path keeps it.
        if (!Objects.equals(newPath, currentPath) && isSelectionMode()) {
            exitSelectionMode();
        }
        currentPath = newPath;
        if (resource.getType() == ResourceType.PHOTO_BACKUP) {
            // In a photo backup, the current folder offers share and archive (local copies), while
            // other folders offer download and delete; other resource types always get share and
            // delete.
            if (isInBackupCurrent()) {
                shareOrDownloadBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.toolbar_share_btn_selector_black));
                shareOrDownloadBtn.setOnClickListener(v -> shareSelectedFiles());
                deleteBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.toolbar_archive_btn_selector));
                deleteBtn.setOnClickListener(v -> archiveSelectedFiles());
            } else {
                shareOrDownloadBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.toolbar_download_btn_selector_black));
                shareOrDownloadBtn.setOnClickListener(v -> downloadSelectedFiles());
                deleteBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.toolbar_delete_btn_selector));
                deleteBtn.setOnClickListener(v -> deleteSelectedFiles());
            }
        } else {
            shareOrDownloadBtn.setOnClickListener(v -> shareSelectedFiles());
            deleteBtn.setOnClickListener(v -> deleteSelectedFiles());
        }
        // The previous folder's watch is dropped first so only one listener is registered at a
        // time.
        if (fileEventListener != null) {
            FileManager.getInstance().removeFileEventListener(fileEventListener);
        }
        setCurrentPathTextView();
        if (resource.getType() == ResourceType.LOCAL_FILE) {
            // Only local resources are watched; the same Runnable instance is reused so
            // removeCallbacks can cancel a pending refresh.
            Runnable runnable = () -> refreshRecyclerView(false);
            // debounce bursts of file events into one refresh
            fileEventListener = (event, changedPath) -> {
                mainHandler.removeCallbacks(runnable);
                // Each event pushes the refresh 500 ms later, so three events 100 ms apart lead to
                // a single refresh 500 ms after the last one.
                mainHandler.postDelayed(runnable, 500);
            };
            // The watch path is the absolute folder: resource root joined with the relative path.
            String p = Paths.get(resource.getPath(), currentPath).toString();
                FileManager.getInstance().addFileEventListener(p, fileEventListener);
        }
        refreshRecyclerView(true);
        Log.d(TAG, "setCurrentPath: resource = " + resource + ", currentPath = " + currentPath);
    }

    public boolean isSelectionMode() {
        // The bottom toolbar's visibility is the only record of selection mode, so it is set in
        // enterSelectionMode and cleared in exitSelectionMode.
        return bottomToolbar.getVisibility() == View.VISIBLE;
    }

    public void enterSelectionMode() {
        // Reinstalling the toolbar as the action bar makes the selection menu get inflated.
        setSupportActionBar(topToolbar);

        topToolbar.setNavigationIcon(R.drawable.ic_toolbar_close_black);
        topToolbar.setNavigationOnClickListener(v -> exitSelectionMode());

        topToolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.select_cancel_all) {
                // The menu item toggles: if anything is unselected everything is selected,
                // otherwise everything is cleared.
                if (adapter.getSelectedCount() != fileList.size()) {
                    adapter.selectAllItems();
                } else {
                    adapter.unselectAllItems();
                }
            }
            return true;
        });

        bottomToolbar.setVisibility(View.VISIBLE);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(getResources().getString(R.string.select_prompt, adapter.getSelectedCount()));
        }

        // The adapter calls this back on each selection change; the title count, the select-all
        // item and the bottom-toolbar enabled state all follow the current count, with zero
        // disabling share and delete.
        adapter.enterSelectionMode(() -> {
            int itemSelectedCount = adapter.getSelectedCount();
            updateSelectMenu();
            if (supportActionBar != null) {
                supportActionBar.setTitle(getResources().getString(R.string.select_prompt, itemSelectedCount));
            }
            if (itemSelectedCount == 0) {
                disableBottomToolbar();
            } else {
                enableBottomToolbar();
            }
            Log.d(TAG, "selection items changed");
        });
    }

    public void exitSelectionMode() {
        // Title is set before setSupportActionBar so the restored action bar shows the resource
        // name.
        topToolbar.setTitle(resource.getName());
        setSupportActionBar(topToolbar);

        topToolbar.setNavigationIcon(R.drawable.ic_toolbar_arrow_back);
        // Outside selection mode the navigation icon closes the activity outright rather than
        // climbing a folder.
        topToolbar.setNavigationOnClickListener(v -> finish());

        topToolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.search_file) {
                Intent intent = new Intent(this, FileSearchActivity.class);
                intent.putExtra(RESOURCE_SET, resource);
                // Search starts from the folder currently shown, not from the resource root.
                intent.putExtra(FileSearchActivity.SEARCH_PATH, currentPath);
                startActivity(intent);
                return true;
            } else if (item.getItemId() == R.id.layout_view) {

                // Toolbar toggle mirrors the popup's layout item: flip viewType and rebuild the
                // adapter.
                if (viewType == 1) {
                    viewType = 0;
                } else {
                    viewType = 1;
                }
                setRecyclerView();
                return true;
            } else if (item.getItemId() == R.id.more_menu) {
                // The popup is anchored to the toolbar's overflow item view.
                showTopToolbarPopupMenu(findViewById(R.id.more_menu));
                return true;
            }
            return false;
        });

        // Hiding the bottom toolbar is what makes isSelectionMode return false from here on.
        bottomToolbar.setVisibility(View.GONE);
        adapter.exitSelectionMode();
    }

    private void disableBottomToolbar() {
        bottomToolbar.setEnabled(false);
        shareOrDownloadBtn.setEnabled(false);
        deleteBtn.setEnabled(false);
    }

    private void enableBottomToolbar() {
        bottomToolbar.setEnabled(true);
        shareOrDownloadBtn.setEnabled(true);
        deleteBtn.setEnabled(true);
    }

    /**
     * Only photo backups have a "current" subtree; "current" and anything under "current/" count,
     * while a sibling such as "currently" does not.
     */
    private boolean isInBackupCurrent() {
        if (resource.getType() != ResourceType.PHOTO_BACKUP) {
            return false;
        }
        return currentPath.equals("current") || currentPath.startsWith("current/");
    }

    private void deleteSelectedFiles() {
        FileItem[] items = adapter.getSelectedFileItems();
        if (items.length == 0) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getString(R.string.delete_files_prompt_message, items.length);
        // Counts folders among the selection so the prompt can split files from folders, e.g. 5
        // items with 2 folders reads as 3 files and 2 folders.
        int folderCount = Arrays.stream(items).filter(FileItem::isDirectory).toArray().length;
        if (folderCount > 0) {
            message = getString(R.string.delete_files_prompt_message_with_folder, items.length, items.length - folderCount, folderCount);
        }
        if (resource.getType() == ResourceType.PHOTO_BACKUP) {
            // The first item decides whether the archive warning is shown and whether archive
            // counts change, so the whole selection is treated alike.
            if (items[0].isArchivePhoto()) {
                message = getString(R.string.delete_archive_file_prompt) + "\n" + message;
            }
        } else if (resource.getType() == ResourceType.LOCAL_FILE && resource.getStat() != ResourceStatus.NONE) {
            message = getString(R.string.delete_sync_file_prompt, resource.getName()) + "\n" + message;
        }
        builder.setTitle(getString(R.string.delete_file_prompt_title));
        builder.setMessage(message);
        builder.setPositiveButton(R.string.confirm_agree, (dialog, which) -> {
            // The watch is paused during deletion so the deletes do not schedule a refresh that
            // would race with removing the selected entries from the adapter.
            if (fileEventListener != null) {
                FileManager.getInstance().removeFileEventListener(fileEventListener);
            }
            for (FileItem item : items) {
                // A failed delete is logged and the loop continues with the rest; the item is
                // still removed from the list afterwards.
                if (!item.deleteAll()) {
                    Log.e(TAG, "Failed to delete file: " + item.getPath());
                }
            }
            if (items[0].isArchivePhoto()) {
                long current = resource.getCurrent();
                // The archive count drops by the number deleted and is floored at zero: archive 3
                // minus 5 items gives -2, stored as 0; the current count is left as it was.
                long archive = resource.getArchive() - items.length;
                if (archive <= 0) {
                    archive = 0;
                }
                resource.setCurrent(current);
                resource.setArchive(archive);
                resource.setInfo(getString(R.string.photo_backup_info, current, archive));
            }
            adapter.removeSelectedFiles();
            exitSelectionMode();
            // Re-registers the same listener on the current folder once the deletions are done.
            if (fileEventListener != null) {
                String p = Paths.get(resource.getPath(), currentPath).toString();
                FileManager.getInstance().addFileEventListener(p, fileEventListener);
            }
        });
        builder.setNegativeButton(R.string.confirm_disagree, (dialog, which) -> dialog.dismiss());
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The confirm button is tinted red because the action removes files.
        positive.setTextColor(ContextCompat.getColor(this, R.color.red_700));
    }

    private void archiveSelectedFiles() {
        FileItem[] items = adapter.getSelectedFileItems();
        if (items.length == 0) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.archive_file_prompt_title));
        String message = getString(R.string.archive_files_prompt_message, getString(R.string.archive_file_description), items.length);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.confirm_agree, (dialog, which) -> {
            for (FileItem item : items) {
                // Archiving deletes only the local copy of each current photo; items without a
                // local path are skipped.
                String localPath = item.getCurrentPhotoLocalPath();
                if (Utils.isNullOrEmpty(localPath)) {
                    continue;
                }
                FileItem localFile = new FileItem(localPath, null);
                localFile.deleteAll();
            }
            // Entries leave the view immediately without waiting for a reload.
            adapter.removeSelectedFiles();
            exitSelectionMode();
        });
        builder.setNegativeButton(R.string.confirm_disagree, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setTextColor(ContextCompat.getColor(this, R.color.red_700));
    }

    private void shareSelectedFiles() {
        ArrayList<Uri> uriList = new ArrayList<>();
        FileItem[] items = adapter.getSelectedFileItems();
        if (items.length == 0) {
            return;
        }

        // When the selection has no plain files to send, a notice is shown instead of starting the
        // share.
        if (!Utils.containFiles(items)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.file_drop));
            builder.setMessage(getString(R.string.file_drop_no_files));
            builder.setNegativeButton(R.string.confirm, (dialog, which) -> dialog.dismiss());
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }

        // In the backup's current folder the share uses URIs of the local photo copies, skipping
        // items with no local path; elsewhere each item's own URI is used.
        if (isInBackupCurrent()) {
            for (FileItem item : items) {
                String localPath = item.getCurrentPhotoLocalPath();
                if (Utils.isNullOrEmpty(localPath)) {
                    continue;
                }
                uriList.add(Uri.fromFile(new File(localPath)));
            }
        } else {
            Arrays.stream(items).map(FileItem::getUri).forEach(uriList::add);
        }

        // Sharing goes to FileDropActivity inside the app as a multi-item send, carrying the URIs
        // in EXTRA_STREAM.
        Intent intent = new Intent(FileExplorerActivity.this, FileDropActivity.class);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        startActivity(intent);
    }

    private void downloadSelectedFiles() {
        FileItem[] items = adapter.getSelectedFileItems();
        if (items.length == 0) {
            return;
        }

        // Folders cannot be downloaded, so any folder in the selection cancels the whole download
        // with a short notice.
        boolean hasFolder = Arrays.stream(items).anyMatch(FileItem::isDirectory);
        if (hasFolder) {
            Toast.makeText(this, R.string.download_folder_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.download_file_prompt_title));
        builder.setMessage(getString(R.string.download_files_prompt_message, items.length));
        builder.setPositiveButton(R.string.confirm_agree, (dialog, which) -> {
            for (FileItem item : items) {
                // Each file is handed to FileManager separately; selection ends right after
                // queueing, not after completion.
                FileManager.getInstance().downloadRemoteFile(item);
            }
            exitSelectionMode();
        });
        builder.setNegativeButton(R.string.confirm_disagree, (dialog, which) -> dialog.dismiss());
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
