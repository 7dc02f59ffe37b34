/*
 * Bottom sheet listing the same preview files the pager shows. Tapping a row passes its index to
 * the listener given in the constructor and closes the sheet. onCreateDialog makes the window
 * background transparent, and onStart sets the width to the smaller screen side and opens the
 * sheet fully expanded.
 */
package com.seldanix.databifrost.activity.preview;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.seldanix.databifrost.FileManager;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.adapter.FileAdapter;
import com.seldanix.databifrost.model.FileItem;

import java.util.List;

public class PreviewListDialogFragment extends BottomSheetDialogFragment {
    public static final String TAG = PreviewListDialogFragment.class.getSimpleName();
    /**
     * Passed through the constructor rather than the arguments bundle; it may be null and is
     * checked before each use.
     */
    private final FileAdapter.OnItemClickListener listener;

    public PreviewListDialogFragment(FileAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_preview_list, container, false);
        final Button closeButton = view.findViewById(R.id.preview_list_close_button);
        // The close button only dismisses; no selection is reported.
        closeButton.setOnClickListener(v -> dismiss());

        RecyclerView recyclerView = view.findViewById(R.id.preview_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        // If the divider resource lookup returns null, the decoration keeps its default divider.
        Drawable drawable = ContextCompat.getDrawable(requireContext(), R.drawable.divider_file_list);
        if (drawable != null) {
            dividerItemDecoration.setDrawable(drawable);
        }
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Same list as the preview pages, so a row index is also a page position.
        List<FileItem> data = FileManager.getInstance().getPreviews();
        // Row clicks forward the index and then dismiss; the sheet closes even when no listener
        // was given.
        FileAdapter fileAdapter = new FileAdapter(requireContext(), data, position -> {
            if (listener != null) {
                listener.onItemClick(position);
            }
            dismiss();
        }, null, FileAdapter.LIST_ITEM_VIEW_FLAG);
        recyclerView.setAdapter(fileAdapter);
        Log.d(TAG, "onCreateView");
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // 将 Bottom Sheet 的宽度设置为屏幕宽度和长度的较小值
                DisplayMetrics displayMetrics = new DisplayMetrics();
                // Example: a 1080x2400 portrait screen gives width 1080, and the same screen in
                // landscape (2400x1080) also gives 1080, so the sheet keeps one width across
                // rotations.
                window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int screenWidth = displayMetrics.widthPixels;
                int screenHeight = displayMetrics.heightPixels;
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = Math.min(screenWidth, screenHeight); // 使用屏幕宽度和长度的较小值

                window.setAttributes(layoutParams);
            }

            // design_bottom_sheet is the Material container view inside the dialog; it exists by
            // onStart, so its behavior can be set to expanded here and the whole list shows
            // without a drag.
            FrameLayout bottomSheet = dialog.findViewById(
                    com.google.android.material.R.id.design_bottom_sheet
            );
            if (bottomSheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast holds because BottomSheetDialogFragment creates a BottomSheetDialog.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // Transparent window background, so only the layout's own background is drawn.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }
}
