/*
 * Screen that receives files shared into the app through SEND or SEND_MULTIPLE intents. After the
 * privacy gate in BaseActivity passes, it wraps each shared Uri in a FileItem, lists the items
 * with FileAdapter and opens FileDropDialogFragment, handing it finishAndRemoveTask as its closing
 * action. Pausing the screen dismisses that dialog. Destroying the screen ends the process when no
 * MainActivity was ever created, so a process started by a share does not linger.
 */
package com.seldanix.databifrost.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldanix.databifrost.MyApplication;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.adapter.FileAdapter;
import com.seldanix.databifrost.common.Utils;
import com.seldanix.databifrost.model.FileItem;

import java.util.ArrayList;
import java.util.List;

public class FileDropActivity extends BaseActivity {
    private static final String TAG = "FileDropActivity";
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_file_drop);

        // On tablets the root layout is capped at the screen's shorter side.
        if(Utils.isTablet()){
            setMaxWidthAsScreenWidth(R.id.activity_file_drop_layout);
        }

        recyclerView = findViewById(R.id.filedrop_recycler_view);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        Drawable dr = ContextCompat.getDrawable(this, R.drawable.divider_file_list);
        if (dr != null) {
            dividerItemDecoration.setDrawable(dr);
        }
        recyclerView.addItemDecoration(dividerItemDecoration);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Intent intent = getIntent();
        if (intent != null) {
            // The handling runs inside the agreement callback, so nothing is listed or shown until
            // the user agrees, and declining kills the process instead. After agreement, any other
            // action finishes the screen.
            requestPrivacyAgreement(() -> {
                // 处理单个文件
                if (Intent.ACTION_SEND.equals(intent.getAction())) {
                    handleSingleFile(intent);
                }
                // 处理多个文件
                else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                    handleMultipleFiles(intent);
                } else {
                    finish();
                }
            });
        }
        Log.d(TAG, "onCreate");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        boolean isMainActivityLaunched = ((MyApplication) getApplication()).isMainActivityLaunched;
        // MyApplication sets this flag when a MainActivity is created in this process. If the app
        // was opened only through a share, the process is killed as soon as this screen goes away.
        if (!isMainActivityLaunched) {
            Log.d(TAG, "MainActivity not launched, exiting app.");
            finishAffinity();
            finishAndRemoveTask();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    protected void onPause() {
        // Dismissing on pause means the share dialog does not survive the user switching away or
        // another screen opening on top.
        FileDropDialogFragment f = (FileDropDialogFragment) getSupportFragmentManager().findFragmentByTag(FileDropDialogFragment.TAG);
        if (f != null) {
            f.dismiss();
        }
        super.onPause();
        Log.d(TAG, "onPause");
    }

    private void handleSingleFile(Intent intent) {
        // A missing EXTRA_STREAM is only logged, and the screen stays open with an empty list.
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null) {
            // 显示单个文件信息
            List<FileItem> fileItems = new ArrayList<>();
            // The list and the dialog each get their own FileItem for the same Uri.
            fileItems.add(new FileItem(uri, null));
            FileAdapter adapter = new FileAdapter(this, fileItems, null, null, FileAdapter.LIST_ITEM_VIEW_FLAG);
            recyclerView.setAdapter(adapter);

            FileDropDialogFragment dialogFragment = new FileDropDialogFragment(this, new FileItem(uri, null),
                    this::finishAndRemoveTask);
            dialogFragment.show(this.getSupportFragmentManager(), FileDropDialogFragment.TAG);
        } else {
            Log.e(TAG, "can not getParcelableExtra, file drop failed.");
        }
        Log.d(TAG, "handleSingleFile");
    }

    private void handleMultipleFiles(Intent intent) {
        ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // A null or empty Uri list is treated as a failed drop and only logged, leaving the screen
        // open with no items.
        if (uriList != null && !uriList.isEmpty()) {
            // 显示多个文件信息
            List<FileItem> fileItems = new ArrayList<>();
            for (Uri uri : uriList) {
                fileItems.add(new FileItem(uri, null));
            }

            FileAdapter adapter = new FileAdapter(this, fileItems, null, null, FileAdapter.LIST_ITEM_VIEW_FLAG);
            recyclerView.setAdapter(adapter);

            FileDropDialogFragment dialogFragment = new FileDropDialogFragment(this, fileItems,
                    this::finishAndRemoveTask);
            dialogFragment.show(getSupportFragmentManager(), FileDropDialogFragment.TAG);
        } else {
            Log.e(TAG, "can not getParcelableArrayListExtra, file drop failed.");
        }
        Log.d(TAG, "handleMultipleFiles");
    }
}
