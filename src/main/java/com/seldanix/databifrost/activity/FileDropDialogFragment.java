/*
 * Shows a bottom sheet that names how many files and folders are about to be dropped, and their
 * total size, above a grid of nearby nodes that accept file drops. onCreateView builds the title
 * and the adapter, then binds to SCMService. When the connection arrives, the grid is seeded from
 * ModelHelper's node list, the state LiveData picks which of four panels is visible, and the
 * fragment registers as a service callback so that found, lost and updated nodes reach the
 * adapter. onDestroyView removes that callback and unbinds, so binding follows the view's
 * lifetime, and dismissal is passed on to an optional listener.
 */
package com.seldanix.databifrost.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.seldanix.databifrost.ModelHelper;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.adapter.FileDropAdapter;
import com.seldanix.databifrost.common.Utils;
import com.seldanix.databifrost.model.FileItem;
import com.seldanix.databifrost.model.Node;
import com.seldanix.databifrost.model.Service;
import com.seldanix.databifrost.service.ForegroundService;
import com.seldanix.databifrost.service.SCMService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class FileDropDialogFragment extends BottomSheetDialogFragment implements SCMService.CallBack {
    private final OnDismissListener listener;
    /**
     * The context passed in is used both to bind and to unbind the service, so both calls go
     * through the same object.
     */
    private final Context context;
    private final List<FileItem> files;
    private View wifiOffView;
    private View emptyNodeView;
    private View scanningNodeView;
    private GridView gridView;
    private FileDropAdapter adapter;

    public FileDropDialogFragment(Context context, List<FileItem> files, OnDismissListener listener) {
        this.context = context;
        this.files = files;
        this.listener = listener;
    }

    /**
     * Wraps the single item in a one-element list, so the rest of the class only ever handles
     * lists.
     */
    public FileDropDialogFragment(Context context, FileItem file, OnDismissListener listener) {
        this(context, new ArrayList<FileItem>() {{
            add(file);
        }}, listener);
    }

    /**
     * With no listener, onDismiss skips the notification step.
     */
    public FileDropDialogFragment(Context context, FileItem file) {
        this(context, file, null);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.dialog_fragment_file_drop, container, false);
        long sumSize = 0;
        int directoryCount = 0;
        int fileCount = 0;

        // Folders and plain files are counted separately only to pick the title format; the size
        // adds each item's totalSize whatever its kind.
        for (FileItem file : files) {
            sumSize += file.totalSize();
            if (file.isDirectory()) {
                directoryCount++;
            } else {
                fileCount++;
            }
        }
        TextView title = root.findViewById(R.id.file_drop_title_text_view);
        // Example: two files and one folder give directoryCount 1 and fileCount 2, so the with_dir
        // format is chosen. An empty list gives 0 and 0, which falls into the first branch with a
        // file count of zero.
        if (directoryCount == 0) {
            title.setText(getString(R.string.file_drop_format, fileCount, Utils.formatFileSize(sumSize)));
        } else if (fileCount == 0) {
            title.setText(getString(R.string.file_drop_format_dir, directoryCount, Utils.formatFileSize(sumSize)));
        } else {
            title.setText(getString(R.string.file_drop_format_with_dir, directoryCount, fileCount, Utils.formatFileSize(sumSize)));
        }

        Button close = root.findViewById(R.id.file_drop_close_button);
        close.setOnClickListener(v -> dismiss());

        // Initialize the views
        emptyNodeView = root.findViewById(R.id.file_drop_empty_node_view);
        wifiOffView = root.findViewById(R.id.file_drop_wifi_off_view);

        scanningNodeView = root.findViewById(R.id.file_drop_scanning_node_view);
        TextView scanningTextView = scanningNodeView.findViewById(R.id.waiting_prompt_text_view);
        scanningTextView.setText(R.string.scanning_node);


        gridView = root.findViewById(R.id.file_drop_grid_view);
        // set the adapter
        this.adapter = new FileDropAdapter(this, files.toArray(new FileItem[0]));
        gridView.setAdapter(adapter);

        Intent scmIntent = new Intent(context, SCMService.class);
        // scmService stays null until onServiceConnected runs. The adapter and views are created
        // above so that the connection callback can fill them in, and BIND_AUTO_CREATE starts the
        // service if it is not already running.
        context.bindService(scmIntent, scmConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "onCreateView");
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {

            Window window = dialog.getWindow();
            if (window != null) {
                // Limit the dialog width to the shorter side of the screen
                DisplayMetrics displayMetrics = new DisplayMetrics();
                window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int width = displayMetrics.widthPixels;
                int height = displayMetrics.heightPixels;
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                // Example: a 1080x2400 portrait screen gives a width of 1080, and the same screen
                // in landscape (2400x1080) also gives 1080, so the sheet never spans a wide
                // screen.
                layoutParams.width = Math.min(width, height);
                window.setAttributes(layoutParams);
            }

            // The sheet is expanded so the whole grid shows at once rather than starting at the
            // peek height.
            FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                // set the state to be expanded
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
        Log.d(TAG, "onStart");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The service outlives this view, so the callback registered on connect is removed.
        if (scmService != null) {
            scmService.removeCallBack(this);
        }
        scmService = null;
        // This matches the bindService call in onCreateView, so each view creation binds exactly
        // once and each view destruction unbinds once.
        context.unbindService(scmConnection);
        Log.d(TAG, "onDestroyView");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // A transparent window background means only the inflated layout's own background is drawn
        // behind the sheet.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * A node qualifies only if it offers the FileDrop service over HTTP and that service's status
     * is neither FAULT nor UNKNOWN; a node without the service is rejected.
     */
    private boolean isValidNode(Node node) {
        Service service = node.getService(Service.ServiceType.FileDrop, Service.Protocol.HTTP);
        return service != null &&
                service.getStatus() != Service.Status.FAULT &&
                service.getStatus() != Service.Status.UNKNOWN;
    }

    @Override
    public void onNodeFound(Node node) {
        // The node is removed before it is added, so reporting the same node again replaces its
        // entry instead of adding a second one.
        if (isValidNode(node)) {
            adapter.remove(node);
            adapter.add(node);
        }
    }

    @Override
    public void onNodeLost(Node node) {
        adapter.remove(node);
    }

    @Override
    public void onNodeUpdate(String ID) {
        // The ID is not used; the whole grid is redrawn for any update.
        adapter.notifyDataSetChanged();
    }

    private void setScanningView() {
        scanningNodeView.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);
        emptyNodeView.setVisibility(View.GONE);
        wifiOffView.setVisibility(View.GONE);
    }

    private void setNodeGridView() {
        scanningNodeView.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
        emptyNodeView.setVisibility(View.GONE);
        wifiOffView.setVisibility(View.GONE);
    }

    private void setEmptyNodeView() {
        scanningNodeView.setVisibility(View.GONE);
        gridView.setVisibility(View.GONE);
        emptyNodeView.setVisibility(View.VISIBLE);
        wifiOffView.setVisibility(View.GONE);
    }

    private void setWifiOffView() {
        scanningNodeView.setVisibility(View.GONE);
        gridView.setVisibility(View.GONE);
        emptyNodeView.setVisibility(View.GONE);
        wifiOffView.setVisibility(View.VISIBLE);
    }

    /**
     * Any state other than the three checked ones, null included, shows the empty-node panel.
     */
    private void updateViewState(SCMService.State state) {
        if (state == SCMService.State.NETWORK_OFF) {
            setWifiOffView();
        } else if (state == SCMService.State.SCANNING) {
            setScanningView();
        } else if (state == SCMService.State.NODE_FOUND) {
            setNodeGridView();
        } else {
            setEmptyNodeView();
        }
    }

    /**
     * SCMService management
     */
    private SCMService scmService;
    public final static String TAG = FileDropDialogFragment.class.getSimpleName();
    private final ServiceConnection scmConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ForegroundService.LocalBinder binder = (ForegroundService.LocalBinder) service;
            scmService = (SCMService) binder.getService();
            // The service is initialized only if it has not been initialized already, so an
            // existing session is reused.
            if (!scmService.initialized()) {
                scmService.initialize();
            }
            List<Node> nodes = ModelHelper.getInstance().getNodes().stream().filter(FileDropDialogFragment.this::isValidNode).collect(Collectors.toList());
            // If no valid node is known yet, the adapter keeps its current contents rather than
            // being cleared.
            if (!nodes.isEmpty()) {
                adapter.clear();
                adapter.addAll(nodes);
            }
            // The observer's lifecycle owner is the fragment, and from then on every state change
            // switches which panel is visible.
            ModelHelper.getInstance().getCurrentStateLiveData().observe(FileDropDialogFragment.this, FileDropDialogFragment.this::updateViewState);
            // The callback is registered only after seeding, so node events arrive on top of the
            // initial list.
            scmService.addCallBack(FileDropDialogFragment.this);
            Log.d(TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is cleared here; onDestroyView still unbinds the connection.
            scmService = null;
            Log.d(TAG, "onServiceDisconnected");
        }
    };

    /**
     * Returns null before the service connects, after it disconnects, and after the view is
     * destroyed.
     */
    public SCMService getScmService() {
        return scmService;
    }

    public interface OnDismissListener {
        void onDismiss();
    }
}
