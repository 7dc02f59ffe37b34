/*
 * Shows a bottom sheet with a title, a RecyclerView of menu items backed by MenuAdapter, and a
 * close button. The dialog is set up in three stages. onCreateDialog sets the Material sheet
 * container's background to transparent when the dialog is shown. onCreateView builds the content.
 * onStart expands the sheet fully and limits the window width to the shorter screen side.
 */
package com.seldanix.databifrost.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.adapter.MenuAdapter;
import com.seldanix.databifrost.model.MenuItem;

import java.util.List;

public class MenuDialogFragment extends BottomSheetDialogFragment {
    public static final String TAG = MenuDialogFragment.class.getSimpleName();

    private final String title;
    private final List<MenuItem> menuItems;

    /**
     * Title and items are held only in fields, and the same list reference is given to MenuAdapter
     * in onCreateView.
     */
    public MenuDialogFragment(String title, List<MenuItem> menuItems) {
        this.title = title;
        this.menuItems = menuItems;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载自定义布局
        View view = inflater.inflate(R.layout.dialog_fragment_menu, container, false);

        // 设置标题
        TextView titleTextView = view.findViewById(R.id.title_text_view);
        titleTextView.setText(title);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter receives this fragment along with the items.
        MenuAdapter adapter = new MenuAdapter(this, menuItems);
        recyclerView.setAdapter(adapter);
        Button closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (null != dialog) {
            // Looks up the Material library's bottom sheet container by its id; if it is absent,
            // the expand step is skipped.
            FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (null != bottomSheet) {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                // Expanded so the whole menu shows at once instead of opening at a peek height.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }

            Window window = dialog.getWindow();
            if (null != window) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                WindowManager windowManager = window.getWindowManager();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                int screenWidth = displayMetrics.widthPixels;
                int screenHeight = displayMetrics.heightPixels;
                // On a 1080x2400 screen the width becomes 1080 in both orientations, because the
                // limit is the shorter side. The height is left as the window already has it.
                WindowManager.LayoutParams params = window.getAttributes();
                // Limit the sheet width to the shorter screen side
                params.width = Math.min(screenWidth, screenHeight);
                window.setAttributes(params);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The background is set in the show listener, once the sheet container exists inside the
        // shown dialog.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (null != bottomSheet) {
                bottomSheet.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        return dialog;
    }

}
