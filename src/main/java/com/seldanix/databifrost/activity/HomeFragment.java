/*
 * Shows the discovered nodes in a list with a search filter, and switches between the wifi-off,
 * scanning, empty and list panels according to the service state that ModelHelper publishes as
 * live data. The whole view tree is built once in onCreate, and onCreateView hands back that same
 * tree. Node events are pushed in from outside through onNodeFound, onNodeLost and onNodeUpdate.
 * The typed search text is kept in queryKeyword, so nodes that arrive later are filtered the same
 * way as the current list. For file picking, a caller first sets a callback and then calls
 * openFileSelector; only non-empty picks are passed to that callback.
 */
package com.seldanix.databifrost.activity;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.seldanix.databifrost.ModelHelper;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.adapter.NodeAdapter;
import com.seldanix.databifrost.common.Utils;
import com.seldanix.databifrost.model.Node;
import com.seldanix.databifrost.service.SCMService;

import java.util.List;

public class HomeFragment extends Fragment {
    public static final String TAG = HomeFragment.class.getSimpleName();

    private View rootView;
    private SearchView searchView;
    private View wifiOffView;
    private View scanningNodeView;
    private View emptyNodeView;

    private ListView listView;
    private NodeAdapter adapter;
    ActivityResultLauncher<String[]> fdSelectorLauncher;
    /**
     * Null until setFileSelectorCallback is called, and picker results that arrive while it is
     * null are dropped.
     */
    ActivityResultCallback<List<Uri>> fdSelectorCallback = null;
    /**
     * Last search text; null or empty means no filter. onNodeFound also reads it, so a node that
     * arrives while a filter is active is shown only if it matches.
     */
    private String queryKeyword;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated here with no parent, not in onCreateView, so the views exist from creation
        // onward and survive view re-creation; onCreateView returns this same instance.
        rootView = View.inflate(requireContext(), R.layout.fragment_home, null);

        searchView = rootView.findViewById(R.id.search_view);
        // Stays hidden until setNodeListView shows it.
        searchView.setVisibility(View.GONE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the default handling, because filtering already
                // happens on every keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d(TAG, "Search text change: " + newText);
                queryKeyword = newText;
                // Each change rebuilds the list from ModelHelper's full node list. The match is a
                // case-insensitive substring test, so the query "lap" keeps a node named
                // "MyLaptop".
                adapter.clear();

                if (Utils.isNullOrEmpty(queryKeyword)) {
                    adapter.addAll(ModelHelper.getInstance().getNodes());
                } else {
                    for (final Node node : ModelHelper.getInstance().getNodes()) {
                        if (node.name.toLowerCase().contains(queryKeyword.toLowerCase())) {
                            adapter.add(node);
                        }
                    }
                }
                return true;
            }
        });

        wifiOffView = rootView.findViewById(R.id.wifi_off_view);
        emptyNodeView = rootView.findViewById(R.id.empty_node_view);
        scanningNodeView = rootView.findViewById(R.id.scanning_node_view);
        TextView waitingPromptTextView = scanningNodeView.findViewById(R.id.waiting_prompt_text_view);
        waitingPromptTextView.setText(R.string.scanning_node);
        adapter = new NodeAdapter(this);
        // Seeds the list with nodes that were known before this fragment existed; later changes
        // arrive through the onNode* methods.
        adapter.addAll(ModelHelper.getInstance().getNodes());
        listView = rootView.findViewById(R.id.node_list_view);
        listView.setAdapter(adapter);

        // With the fragment as lifecycle owner, LiveData delivers states only while the fragment
        // is started and removes the observer when it is destroyed.
        ModelHelper.getInstance().getCurrentStateLiveData().observe(this, this::updateViewState);

        // The launcher is registered during onCreate, as the result API requires, so
        // openFileSelector can use it later.
        fdSelectorLauncher = registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(),
                uris -> {
                    if (null != fdSelectorCallback) {
                        // The list is empty when the user cancels, so the callback only ever
                        // receives at least one uri.
                        if (!uris.isEmpty()) {
                            fdSelectorCallback.onActivityResult(uris);
                        }
                    }
                }
        );
        Log.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    public void onNodeFound(Node node) {
        Log.d(TAG, "node found, id: " + node.getId() + ", host: " + node.name);
        // Uses the same filter as onQueryTextChange. A node that does not match is not added, and
        // it only appears after the query changes and the list is rebuilt.
        if (!Utils.isNullOrEmpty(queryKeyword) && !node.name.toLowerCase().contains(queryKeyword.toLowerCase())) {
            return;
        }
        adapter.add(node);
    }

    public void onNodeLost(Node node) {
        Log.d(TAG, "node lost, id: " + node.getId());
        adapter.remove(node);
    }

    public void onNodeUpdate(String id) {
        Log.d(TAG, "node update, id: " + id);
        // The list contents stay as they are; the rows are redrawn from the Node objects the
        // adapter already holds.
        adapter.notifyDataSetChanged();
    }

    public void setFileSelectorCallback(ActivityResultCallback<List<Uri>> callback) {
        fdSelectorCallback = callback;
    }

    public void openFileSelector() {
        fdSelectorLauncher.launch(new String[]{"image/*", "video/*", "*/*"});
    }

    /**
     * Unlike the other three panel setters, this one leaves the visibility of searchView and
     * listView unchanged.
     */
    private void setScanningView() {
        wifiOffView.setVisibility(View.GONE);
        scanningNodeView.setVisibility(View.VISIBLE);
        emptyNodeView.setVisibility(View.GONE);
    }

    private void setNodeListView() {
        searchView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
        scanningNodeView.setVisibility(View.GONE);
        wifiOffView.setVisibility(View.GONE);
        emptyNodeView.setVisibility(View.GONE);
    }

    private void setEmptyNodeView() {
        searchView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        scanningNodeView.setVisibility(View.GONE);
        wifiOffView.setVisibility(View.GONE);
        emptyNodeView.setVisibility(View.VISIBLE);
    }

    private void setWifiOffView() {
        searchView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        scanningNodeView.setVisibility(View.GONE);
        wifiOffView.setVisibility(View.VISIBLE);
        emptyNodeView.setVisibility(View.GONE);
    }

    /**
     * Any state other than the three named ones, including null, falls through to the empty-node
     * panel.
     */
    private void updateViewState(final SCMService.State state) {
        if (state == SCMService.State.NETWORK_OFF) {
            setWifiOffView();
        } else if (state == SCMService.State.SCANNING) {
            setScanningView();
        } else if (state == SCMService.State.NODE_FOUND) {
            setNodeListView();
        } else {
            setEmptyNodeView();
        }
    }
}
