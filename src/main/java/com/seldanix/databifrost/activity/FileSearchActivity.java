/*
 * Searches, as the user types, for names containing the query beneath a path inside a resource
 * set. Each text change cancels the running task, clears the results and submits a new recursive
 * FileSearchTask to FileManager's executor. The task reports each match, the end of the search or
 * a cancellation through OnSearchResult from the worker thread. Each callback posts to the main
 * handler and applies its change only if its own query still equals searchText. Tapping a result
 * opens a folder in FileExplorerActivity, or previews or opens a file.
 */
package com.seldanix.databifrost.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldanix.databifrost.FileManager;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.adapter.FileAdapter;
import com.seldanix.databifrost.common.Utils;
import com.seldanix.databifrost.model.FileItem;
import com.seldanix.databifrost.model.ResourceSet;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class FileSearchActivity extends BaseActivity {
    public static final String RESOURCE_SET = "resource_set";
    public static final String SEARCH_PATH = "search_path";
    private final List<FileItem> listFile = new ArrayList<>();
    private ResourceSet resource;
    private FileAdapter adapter;
    private TextView promptView;
    private ProgressBar progressBar;
    /**
     * Holds the latest query, which the posted callbacks compare against to discard results from
     * older searches.
     */
    private String searchText;
    private String searchPath;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Utils.isPhone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        setContentView(R.layout.activity_file_search);
        if (Utils.isTablet()) {
            setMaxWidthAsScreenWidth(R.id.activity_file_search_layout);
        }

        // A remote set is looked up again by host ID, type and identifier. A local set is looked
        // up by path, and the copy from the intent is used if that lookup finds nothing.
        ResourceSet resource = (ResourceSet) getIntent().getSerializableExtra(RESOURCE_SET);
        if (resource.isRemote()) {
            this.resource = FileManager.getInstance().getRemote(resource.getHostID(), resource.getType(), resource.getIdentifier());
        } else {
            this.resource = FileManager.getInstance().getLocal(resource.getPath());
            if (this.resource == null) {
                // fall back to the resource passed in the intent
                this.resource = resource;
            }
        }

        // A path relative to the resource root; queryFiles joins the two.
        this.searchPath = getIntent().getStringExtra(SEARCH_PATH);

        // set toolbar
        Toolbar toolbar = findViewById(R.id.file_search_toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        // set recycler view
        RecyclerView recyclerView = findViewById(R.id.file_search_recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Set DividerItemDecoration to add dividers between items
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);

        Drawable dividerDrawable = ContextCompat.getDrawable(this, R.drawable.divider_file_list);
        if (dividerDrawable != null) {
            dividerItemDecoration.setDrawable(dividerDrawable);
        }

        recyclerView.addItemDecoration(dividerItemDecoration);

        this.adapter = new FileAdapter(this, listFile, position -> {
            FileItem item = listFile.get(position);
            if (item.isDirectory()) {
                Intent intent = new Intent(this, FileExplorerActivity.class);
                intent.putExtra(FileExplorerActivity.RESOURCE_SET, this.resource);
                // Pattern.quote makes any regex characters in the root path literal. Example: with
                // root /storage/emulated/0, the item /storage/emulated/0/Music/a becomes /Music/a.
                intent.putExtra(FileExplorerActivity.CURRENT_PATH, item.getPath().replaceFirst(Pattern.quote(this.resource.getPath()), ""));
                startActivity(intent);
                return;
            }
            String mimetype = Utils.getFileMimeType(item.getName());
            boolean canPreview = FilePreviewActivity.support(mimetype);
            if (canPreview) {
                // The preview list holds only files, so the index is found again in that filtered
                // list. Example: for results [dir, a.jpg, b.jpg], tapping b.jpg passes [a.jpg,
                // b.jpg] and index 1.
                ArrayList<FileItem> files = listFile.stream()
                        .filter(item1 -> !item1.isDirectory())
                        .collect(Collectors.toCollection(ArrayList::new));
                Utils.startPreviewActivity(files, files.indexOf(item));
            } else {
                Utils.openFileUsingIntent(this, item);
            }
        }, null, FileAdapter.LIST_ITEM_VIEW_FLAG);


        recyclerView.setAdapter(adapter);

        SearchView searchView = findViewById(R.id.file_search_search_view);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d(TAG, "onQueryTextSubmit");
                // Returning false leaves submit to the SearchView's default handling, since the
                // search already runs on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                queryFiles(newText);
                Log.d(TAG, "onQueryTextChange: " + newText);
                return true;
            }
        });

        progressBar = findViewById(R.id.file_search_progress);
        progressBar.setVisibility(View.GONE);

        promptView = findViewById(R.id.file_search_prompt);
        promptView.setVisibility(View.GONE);

        searchView.requestFocus();
        Log.d(TAG, "onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (future != null) {
            // Cancelling with interruption makes a running search stop at its next entry check.
            future.cancel(true);
        }
        Log.d(TAG, "onDestroy");
    }

    private Future<List<FileItem>> future;

    private void queryFiles(String name) {
        searchText = name;
        // cancel(true) interrupts the worker. Its onCanceled post then finds that searchText has
        // changed and does nothing.
        if (future != null) {
            future.cancel(true);
            future = null;
        }

        // Results are cleared immediately, including when the new query is empty.
        listFile.clear();
        adapter.notifyDataSetChanged();

        if (!Utils.isNullOrEmpty(name)) {
            // Example: root /storage/emulated/0 and search path Download give
            // /storage/emulated/0/Download.
            String path = Paths.get(resource.getPath(), searchPath).toString();

            FileItem fileDir = new FileItem(path, resource);
            OnSearchResult callback = new OnSearchResult() {
                @Override
                public void onFind(FileItem file) {
                    mainHandler.post(() -> {
                        // Example: after typing ab and then abc, matches posted by the ab task
                        // compare ab with abc and are dropped.
                        if (Objects.equals(name, searchText)) {
                            listFile.add(file);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onResult(List<FileItem> files) {
                    mainHandler.post(() -> {
                        if (Objects.equals(name, searchText)) {
                            progressBar.setVisibility(View.GONE);
                            // The count is taken from listFile, which holds the matches already
                            // shown, rather than from the files argument.
                            promptView.setText(getString(R.string.search_prompt_result, listFile.size(), name));
                        }
                    });
                    Log.d(FileSearchActivity.TAG, "on Result for name: " + name);
                }

                @Override
                public void onCanceled() {
                    mainHandler.post(() -> {
                        if (Objects.equals(name, searchText)) {
                            promptView.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    Log.d(FileSearchActivity.TAG, "on Canceled for name: " + name);
                }
            };
            FileSearchTask task = new FileSearchTask(fileDir, name, callback);
            promptView.setText(R.string.search_prompt_processing);
            promptView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // The future is kept so that the next query or onDestroy can cancel it.
            future = FileManager.getInstance().executor.submit(task);
        } else {
            promptView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Walks a folder tree depth-first on a worker thread. Each match is reported at once, and all
     * matches are returned at the end.
     */
    static class FileSearchTask implements Callable<List<FileItem>> {
        private final FileItem folder;
        private final String fileName;
        private final OnSearchResult callback;

        public FileSearchTask(FileItem folder, String fileName, OnSearchResult callback) {
            this.folder = folder;
            this.fileName = fileName;
            this.callback = callback;
        }

        @Override
        public List<FileItem> call() throws Exception {
            // If the walk is interrupted, InterruptedException leaves call before onResult, so a
            // cancelled search reports only onCanceled.
            List<FileItem> results = searchFiles(this.folder, this.fileName);
            this.callback.onResult(results);
            return results;
        }

        private List<FileItem> searchFiles(FileItem folder, String fileName) throws InterruptedException {
            List<FileItem> results = new ArrayList<>();
            // A null item or one that is not a directory yields an empty list.
            if (null == folder || !folder.isDirectory()) {
                return results;
            }

            // Names starting with a dot are skipped, and the subtrees of such folders are not
            // searched either.
            final FileItem[] files = Arrays.stream(folder.listFiles())
                    .filter(file -> !file.getName().startsWith("."))
                    .toArray(FileItem[]::new);

            for (FileItem file : files) {

                // isInterrupted does not clear the flag. The frame that first sees it calls
                // onCanceled, and its exception unwinds through every outer recursive frame.
                if (Thread.currentThread().isInterrupted()) {
                    callback.onCanceled();
                    throw new InterruptedException();
                }

                String name = file.getName();
                // The match is a case-insensitive substring, so Rep matches report.pdf. A matching
                // folder is reported and also searched.
                if (name.toLowerCase().contains(fileName.toLowerCase())) {
                    callback.onFind(file);
                    results.add(file);
                }

                if (file.isDirectory()) {
                    List<FileItem> subResults = searchFiles(file, fileName);
                    // Each match is listed before the matches found inside it, following the
                    // depth-first walk.
                    results.addAll(subResults);
                }
            }
            return results;
        }
    }

    /**
     * Every method is called on the worker thread, so implementations must switch to the main
     * thread before touching views.
     */
    interface OnSearchResult {
        void onFind(FileItem file);

        void onResult(List<FileItem> files);

        void onCanceled();
    }

    private static final String TAG = FileSearchActivity.class.getSimpleName();
}
