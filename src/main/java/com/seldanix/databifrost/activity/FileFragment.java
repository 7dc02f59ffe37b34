/*
 * Lists local storage roots and remote resource sets, and opens FileExplorerActivity for the one
 * that is tapped. The view is inflated once in onCreate and returned from onCreateView. The local
 * list is filled once from FileManager, while the remote list follows a LiveData for the
 * fragment's lifetime and its section is hidden whenever it is empty. Opening public external
 * storage first requires all-files access.
 */
package com.seldanix.databifrost.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.seldanix.databifrost.FileManager;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.adapter.ResourceAdapter;
import com.seldanix.databifrost.common.NoScrollListView;
import com.seldanix.databifrost.common.Utils;
import com.seldanix.databifrost.model.ResourceSet;

import java.util.ArrayList;

public class FileFragment extends Fragment {

    private Context context;
    private View rootView;

    public FileFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = requireContext();
        // Inflating with no parent is why the lint warning is suppressed; the root view is kept in
        // a field so onCreateView can hand it out.
        @SuppressLint("InflateParams") View root = View.inflate(context,
                R.layout.fragment_file,
                null);
        rootView = root;

        // The local adapter is filled once from getLocals when the fragment is created and is not
        // refreshed afterwards.
        ResourceAdapter localFileAdapter = new ResourceAdapter(context, FileManager.getInstance().getLocals());
        NoScrollListView localListView = root.findViewById(R.id.local_list_view);

        localListView.setAdapter(localFileAdapter);
        localListView.setOnItemClickListener((parent, view, position, id) -> {
            ResourceSet resource = localFileAdapter.getItem(position);
            if (resource == null) {
                return;
            }

            // Without all-files access, the tap asks for permission and returns without opening
            // anything, so the user must tap again after granting it. On Android R and above, a
            // dialog starts the request from its positive button; on earlier versions, a
            // notification is shown and the request starts at once.
            if (resource.isExternalStoragePublic() && !Utils.checkAllFilesAccessPermission()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Utils.showPermissionRequestDialog(context, context.getString(R.string.permission_request_title),
                            context.getString(R.string.all_file_permission_request_message),
                            (dialog, which) -> Utils.requestAllFilesAccessPermission(context),
                            null);
                } else {
                    Utils.showPermissionReasonNotification(context, context.getString(R.string.permission_title),
                            context.getString(R.string.all_file_permission_request_message));
                    Utils.requestAllFilesAccessPermission(context);
                }
                return;
            }

            Intent intent = new Intent(context, FileExplorerActivity.class);
            intent.putExtra(FileExplorerActivity.RESOURCE_SET, (ResourceSet) parent.getItemAtPosition(position));
            startActivity(intent);
        });


        TextView remoteLabelView = root.findViewById(R.id.remote_label);
        ResourceAdapter remoteFileAdapter = new ResourceAdapter(context, new ArrayList<>());
        NoScrollListView remoteListView = root.findViewById(R.id.remote_list_view);

        remoteListView.setAdapter(remoteFileAdapter);
        // Each emission replaces the whole adapter content, and the label and list are shown only
        // when at least one remote set exists.
        FileManager.getInstance().getRemotes().observe(FileFragment.this, remoteSets -> {
            remoteFileAdapter.clear();
            remoteFileAdapter.addAll(remoteSets);
            remoteFileAdapter.notifyDataSetChanged();
            if (remoteFileAdapter.getCount() > 0) {
                remoteLabelView.setVisibility(View.VISIBLE);
                remoteListView.setVisibility(View.VISIBLE);
            } else {
                remoteLabelView.setVisibility(View.GONE);
                remoteListView.setVisibility(View.GONE);
            }
        });
        remoteListView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(context, FileExplorerActivity.class);
            intent.putExtra(FileExplorerActivity.RESOURCE_SET, (ResourceSet) parent.getItemAtPosition(position));
            startActivity(intent);
        });
        Log.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated in onCreate
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The view is kept until onDestroy, so every onCreateView call during the fragment's life
        // returns this same instance.
        rootView = null;
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    public final static String TAG = FileFragment.class.getSimpleName();
}
