package com.seldanix.databifrost.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.seldanix.databifrost.R;
import com.seldanix.databifrost.activity.MenuDialogFragment;
import com.seldanix.databifrost.model.MenuItem;

import java.util.List;

/**
 * 用于管理菜单项的适配器类。
 * 该类继承自 RecyclerView.Adapter，并负责将菜单项数据绑定到相应的视图上。
 */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {

    /**
     * Menu buttons for a MenuDialogFragment. Tapping an item runs its listener and then closes the
     * dialog.
     */
    private final List<MenuItem> mItems;
    private final MenuDialogFragment owner;

    /**
     * 构造函数，初始化适配器及其数据源。
     *
     * @param owner 所属的菜单对话框，点击菜单项后关闭。
     * @param mItems 包含所有菜单项的列表。
     */
    public MenuAdapter(MenuDialogFragment owner, List<MenuItem> mItems) {
        this.owner = owner;
        this.mItems = mItems;
    }

    /**
     * 创建一个新的 ViewHolder 对象，用于持有布局视图。
     *
     * @param parent 要放置新视图的父视图组。
     * @param viewType 视图类型，通常不需要关注，除非你需要处理不同类型的视图。
     * @return 返回一个新的 ViewHolder 对象实例。
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 使用 LayoutInflater 从 XML 布局文件中实例化视图
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_menu, parent, false);

        // 返回一个新的 ViewHolder 实例
        return new ViewHolder(view);
    }

    /**
     * 设置每个 ViewHolder 显示的数据。
     *
     * @param holder ViewHolder 对象，用于访问和修改其内部的视图。
     * @param position 数据的位置。
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // 获取指定位置的菜单项数据
        MenuItem item = mItems.get(position);


        // 设置按钮文本
        holder.button.setText(item.getText());
        // A disabled button delivers no click, so its listener and the dismiss do not run.
        holder.button.setEnabled(item.getEnable());

        // Items without a listener get no click handler, so tapping them does not close the
        // dialog.
        if (item.getListener() != null) {
            holder.button.setOnClickListener(v -> {
                // The item's listener runs before the dialog is dismissed.
                item.getListener().onClick(v);
                owner.dismiss();
            });
        } else {
            holder.button.setOnClickListener(null);
        }
    }

    /**
     * 获取数据集的大小。
     *
     * @return 数据集中项目的数量。
     */
    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return mItems != null ? mItems.size() : 0;
    }

    /**
     * 每个 ViewHolder 对象用来缓存子视图的引用。
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final Button button;

        /**
         * 构造函数，接收一个视图并将其存储为 ViewHolder 的一部分。
         *
         * @param itemView 一个代表单个列表项的视图。
         */
        ViewHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.action_button);
        }
    }
}
