/*
 * Shows a list of FileItem objects in a RecyclerView, using either list or grid rows for the whole
 * adapter according to the layout flag given to the constructor. onBindViewHolder fills each row
 * with the name, a date and size line, and an icon picked from the MIME type: a cached drawable, a
 * Glide thumbnail for images and videos, or the APK's own icon. For directories it also fetches
 * the entry count asynchronously through FileManager and posts the result back to the main thread.
 * A shared selection-mode flag shows the checkboxes, makes taps toggle them and writes each
 * checkbox state into its FileItem; enterSelectionMode and exitSelectionMode switch the flag and
 * rebind every row. While the context is a LifecycleOwner, each holder observes its item's
 * download-progress LiveData; the observer is swapped on rebind and removed on recycle, and
 * updateFileList replaces the items in place and dispatches a DiffUtil result keyed on URI.
 */
package com.seldanix.databifrost.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.icu.text.SimpleDateFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.seldanix.databifrost.FileManager;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.common.CircleProgressView;
import com.seldanix.databifrost.common.SquareImageView;
import com.seldanix.databifrost.common.Utils;
import com.seldanix.databifrost.model.FileItem;
import com.seldanix.databifrost.model.ResourceSet;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 文件列表的适配器，处理文件的显示、选中等操作。
 * 支持按列表或网格视图显示项目，并处理文件图标的显示逻辑。
 */
public class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {

    // 静态TAG用于日志输出
    private static final String TAG = "FileAdapter";

    // 创建主线程Handler用于切换到主线程
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 列表项点击事件监听器接口
     */
    public interface OnItemClickListener {
        /**
         * 当列表项被点击时调用。
         * @param position 被点击项目的位置。
         */
        void onItemClick(int position);
    }

    /**
     * 列表项长按事件监听器接口
     */
    public interface OnItemLongClickListener {
        /**
         * 当列表项被长按时调用。
         * @param position 被长按项目的位置。
         */
        void onItemLongClick(int position);
    }

    /**
     * 文件选择状态改变监听器接口
     */
    public interface OnSelectedItemsChangeListener {
        /**
         * 当选中项发生变化时调用。
         */
        void onSelectedItemsChanged();
    }

    /**
     * Used for inflating rows, Glide requests and string lookups; when it is also a
     * LifecycleOwner, it owns the download-progress observations.
     */
    private final Context context;
    /**
     * Held by reference, not copied, and changed in place by updateFileList, removeSelectedFiles
     * and the selection methods, so the caller's list must be mutable and sees those changes.
     */
    private final List<FileItem> items;
    /**
     * May be null; the click handler checks it before calling.
     */
    private final OnItemClickListener clickListener;
    /**
     * When null, no long-click handler is attached to rows at all.
     */
    private final OnItemLongClickListener longClickListener;
    /**
     * Either LIST_ITEM_VIEW_FLAG or GRID_ITEM_VIEW_FLAG; because it is final and returned for
     * every position, one adapter never mixes the two layouts.
     */
    private final int layoutFlag;

    // 缓存Drawable实例，避免重复加载
    private final Drawable folderNormal;
    /**
     * Each of these fallback icons is loaded once in the constructor, and the same Drawable
     * instance is then shared by every row that shows it.
     */
    private final Drawable fileUnknown;
    private final Drawable fileImage;
    private final Drawable fileVideo;
    private final Drawable fileAudio;
    private final Drawable fileDocument;
    private final Drawable fileAPK;
    private final Drawable filePDF;
    private final Drawable filePresentation;
    private final Drawable filePPT;
    private final Drawable fileExcel;
    private final Drawable fileWord;

    /**
     * Read by the bind code and by the click lambdas when an event happens, so after it changes,
     * rows must be rebound to show or hide their checkboxes.
     */
    private boolean isSelectionMode = false; // 标记是否处于选择模式
    /**
     * Set only by enterSelectionMode and reset to null by exitSelectionMode, so selection
     * callbacks outside selection mode reach no one.
     */
    private OnSelectedItemsChangeListener selectedItemsChangeListener;

    /**
     * These two values double as RecyclerView view types and as the ViewHolder's layout switch.
     */
    public static final int LIST_ITEM_VIEW_FLAG = 0;
    public static final int GRID_ITEM_VIEW_FLAG = 1;

    /**
     * 构造函数，初始化适配器。
     *
     * @param context 当前上下文。
     * @param items 文件项目列表。
     * @param clickListener 项目点击事件监听器。
     * @param longClickListener 项目长按事件监听器。
     * @param layoutFlag 布局标志，用于决定使用列表或网格布局。
     */
    public FileAdapter(Context context,
                       List<FileItem> items,
                       OnItemClickListener clickListener,
                       OnItemLongClickListener longClickListener,
                       int layoutFlag) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.layoutFlag = layoutFlag;

        // 初始化缓存的Drawable实例
        Resources res = context.getResources();
        folderNormal = ResourcesCompat.getDrawable(res, R.drawable.folder_normal_blue200, null);
        fileUnknown = ResourcesCompat.getDrawable(res, R.drawable.file_question, null);
        fileImage = ResourcesCompat.getDrawable(res, R.drawable.file_image, null);
        fileVideo = ResourcesCompat.getDrawable(res, R.drawable.file_video, null);
        fileAudio = ResourcesCompat.getDrawable(res, R.drawable.file_audio, null);
        fileDocument = ResourcesCompat.getDrawable(res,  R.drawable.file_document, null);
        fileAPK = ResourcesCompat.getDrawable(res, R.drawable.file_apk, null);
        filePDF = ResourcesCompat.getDrawable(res, R.drawable.file_pdf_box, null);
        filePresentation = ResourcesCompat.getDrawable(res, R.drawable.file_presentation_box, null);
        filePPT = ResourcesCompat.getDrawable(res, R.drawable.file_powerpoint_box, null);
        fileExcel = ResourcesCompat.getDrawable(res, R.drawable.file_excel_box, null);
        fileWord = ResourcesCompat.getDrawable(res, R.drawable.file_word_box, null);
    }

    /**
     * 获取指定位置项目的视图类型。
     *
     * @param position 项目位置。
     * @return 视图类型标志。
     */
    @Override
    public int getItemViewType(int position) {
        // Every position reports the same type, so all holders share one pool and one layout.
        return this.layoutFlag;
    }

    /**
     * 创建视图持有者，用于初始化项目视图。
     *
     * @param parent 父布局视图。
     * @param viewType 视图类型标志。
     * @return 新创建的视图持有者。
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        // Any view type other than GRID_ITEM_VIEW_FLAG falls back to the list row layout.
        if (viewType == GRID_ITEM_VIEW_FLAG) {
            view = inflater.inflate(R.layout.item_file_grid, parent, false);
        } else {
            view = inflater.inflate(R.layout.item_file, parent, false);
        }
        Log.d(TAG, "onCreateViewHolder");
        // The view type is passed on so the holder looks up the indicator only in the list layout.
        return new ViewHolder(view, viewType);
    }

    /**
     * 根据视图类型获取文件信息分隔符
     *
     * @return 分隔符字符串
     */
    private String getFileInfoDelimiter (int position) {
        String del;
        // List rows keep the info on one line, such as date + " - " + size, while grid rows put
        // the parts on two lines with a newline.
        if (this.getItemViewType(position) == LIST_ITEM_VIEW_FLAG) {
            del = " - ";
        }
        else {
            del = "\n";
        }
        return del;
    }

    /**
     * Detaches the progress observer when a holder leaves the screen, so the item's LiveData no
     * longer updates a holder that may next show another item.
     */
    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        if (holder.boundFile != null && holder.downloadProgressObserver != null) {
            // 移除观察者
            holder.boundFile.getDownloadProgress()
                    .removeObserver(holder.downloadProgressObserver);
            holder.downloadProgressObserver = null;
            holder.boundFile = null;
        }
        super.onViewRecycled(holder);
    }

    /**
     * 绑定数据到视图持有者。
     *
     * @param holder 要绑定数据的视图持有者。
     * @param position 项目位置。
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FileItem item = items.get(position);

        String delimiter = getFileInfoDelimiter(position); //获取视图类型分割符

        // 设置文件名
        holder.fileName.setText(item.getDisplayName());

        // 取消之前的Glide加载请求并清除ImageView
        Glide.with(context).clear(holder.fileIcon);
        // Clearing the tag stops any directory-count result still pending from an earlier bind
        // from being written; only directory rows set the tag again below.
        holder.fileInfo.setTag(null);

        if (item.isDirectory()) {
            // 对于目录项
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
            // Directory rows show only the date, with no time of day.
            final String time = sdf.format(new Date(item.lastModified()));
            holder.fileInfo.setText(time);
            // The tag records which item this holder now shows, and the asynchronous count
            // callback checks it before writing.
            holder.fileInfo.setTag(item);

            // Local items pass a null owner to FileManager, and remote items pass their
            // ResourceSet.
            final ResourceSet owner = item.isLocal() ? null : item.getOwner();
            // 异步获取目录项数量
            FileManager.getInstance().listFiles(owner, item.getPath())
                    .thenAccept(entries -> mainHandler.post(() -> {
                        // The listing future may complete off the main thread, hence the post to
                        // the main looper. By then the holder may have been rebound to another
                        // item, and this identity check drops such stale counts.
                        if (holder.fileInfo.getTag() == item) {
                            // For a list row with 12 entries this gives the date, then " - ", then
                            // "12", then the folder_item_name string.
                            final String info = time + delimiter + entries.size() + context.getString(R.string.folder_item_name);
                            holder.fileInfo.setText(info);
                        }
                    }));

            // 设置文件夹图标
            holder.fileIcon.setImageDrawable(folderNormal);

            // 根据选择模式设置目录指示器的可见性
            if (holder.indicator != null) {
                // The indicator exists only in the list layout; in selection mode it is hidden but
                // keeps its space.
                holder.indicator.setVisibility(isSelectionMode ? View.INVISIBLE : View.VISIBLE);
            }

        } else {
            // 对于文件项
            long size = item.getLength();
            // A last-modified value of 0 is treated as unknown, so the info then shows only the
            // formatted size.
            long time = item.getLastModified();
            String info;
            if (time == 0) info = Utils.formatFileSize(size);
            else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                info = sdf.format(new Date(time)) + delimiter + Utils.formatFileSize(size);
            }
            holder.fileInfo.setText(info);

            // File rows never show the directory indicator.
            if (holder.indicator != null) holder.indicator.setVisibility(View.INVISIBLE);

            // The checks below run in order and the first match wins; the presentation check alone
            // tests the file name instead of the MIME type.
            String mimeType = item.getMimeType();

            // 设置文件图标
            if (Utils.isPdfFile(mimeType)) {
                holder.fileIcon.setImageDrawable(filePDF);
            } else if (Utils.isPowerPointFile(mimeType)) {
                holder.fileIcon.setImageDrawable(filePPT);
            } else if (Utils.isWordFile(mimeType)) {
                holder.fileIcon.setImageDrawable(fileWord);
            } else if (Utils.isExcelFile(mimeType)) {
                holder.fileIcon.setImageDrawable(fileExcel);
            } else if (Utils.isPresentationFile(item.getName())) {
                holder.fileIcon.setImageDrawable(filePresentation);
            } else if (Utils.isImageFile(mimeType)) {
                // 使用Glide加载图片
                RequestOptions requestOptions = new RequestOptions()
                        .override(200, 200)
                        .signature(new ObjectKey(item.getLength() + "_" + item.getLastModified()))
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .centerCrop();


                // The cache signature is length + "_" + lastModified, for example "2048_0", so a
                // file whose size or timestamp changes gets a new cache entry. The thumbnail is
                // decoded at 200×200 and centre-cropped, and only the source data is cached on
                // disk.
                Glide.with(context)
                        .load(item)
                        .apply(requestOptions)
                        .placeholder(fileImage)
                        .error(fileImage)
                        .into(holder.fileIcon);
            } else if (Utils.isVideoFile(mimeType)) {
                // 从视频文件获取缩略图
                RequestBuilder<Drawable> requestBuilder;

                // Remote videos pass the FileItem to Glide and local ones pass its URI. For a
                // remote file of 20971520 bytes (20 × 1024 × 1024) or more, a cache miss shows the
                // fileVideo error drawable, because only the cache is consulted.
                if (item.isRemote()) {
                    requestBuilder = Glide.with(context).load(item);
                } else {
                    requestBuilder = Glide.with(context).load(item.getUri());
                }

                // 使用Glide加载视频缩略图，20MB及以上的远程文件只从缓存读取
                requestBuilder
                        .override(200, 200)
                        .onlyRetrieveFromCache(item.isRemote() && item.getLength() >= 20971520L)
                        .signature(new ObjectKey(item.getLength() + "_" + item.getLastModified()))
                        .placeholder(fileVideo)
                        .error(fileVideo)
                        .centerCrop()
                        .into(holder.fileIcon);
            } else if (Utils.isAudioFile(mimeType)) {
                holder.fileIcon.setImageDrawable(fileAudio);
            } else if (Utils.isDocumentFile(mimeType)) {
                holder.fileIcon.setImageDrawable(fileDocument);
            } else if (Utils.isApkFile(mimeType)) {
                // The APK's own icon is read from its path during the bind; an empty path or a
                // null icon falls back to the generic APK drawable.
                String filePath = item.getPath();
                if (!Utils.isNullOrEmpty(filePath)) {
                    Drawable icon = Utils.getApkIcon(filePath);
                    if (icon != null) {
                        holder.fileIcon.setImageDrawable(icon);
                    } else {
                        holder.fileIcon.setImageDrawable(fileAPK);
                    }
                } else {
                    holder.fileIcon.setImageDrawable(fileAPK);
                }
            } else {
                // Any type that matches none of the checks above gets the unknown-file icon.
                holder.fileIcon.setImageDrawable(fileUnknown);
            }
        }

        // 设置选择复选框的监听器
        holder.selector.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The position is read when the event happens rather than captured at bind, so it
            // stays correct after items are inserted or removed; NO_POSITION means the holder is
            // being removed and the change is ignored.
            int current = holder.getAdapterPosition();
            if (current != RecyclerView.NO_POSITION) {
                // The listener is installed before the checkbox state is restored below, so
                // restoring a changed state fires it once, writing the item's own value back and
                // notifying the selection listener.
                items.get(current).setSelected(isChecked);
                if (selectedItemsChangeListener != null) {
                    selectedItemsChangeListener.onSelectedItemsChanged();
                }
            }
        });

        // 设置项目点击监听器
        holder.itemView.setOnClickListener(v -> {
            int current = holder.getAdapterPosition();
            // In selection mode a tap only flips the checkbox, which updates the item through the
            // change listener above; the click listener is not called.
            if (isSelectionMode) {
                holder.selector.setChecked(!holder.selector.isChecked());
            } else if (clickListener != null && current != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(current);
            }
        });

        // 设置项目长按监听器
        if (longClickListener != null) {
            // Replaced on every bind so it always uses this holder's current position.
            holder.itemView.setOnLongClickListener(v -> {
                int current = holder.getAdapterPosition();
                // As with taps, a long press in selection mode only toggles the checkbox.
                if (isSelectionMode) {
                    holder.selector.setChecked(!holder.selector.isChecked());
                } else if (current != RecyclerView.NO_POSITION) {
                    longClickListener.onItemLongClick(current);
                }
                // Always consumes the long press, so no click follows it.
                return true;
            });
        }

        // 根据选择模式设置复选框的可见性
        if (isSelectionMode) {
            holder.selector.setVisibility(View.VISIBLE);
            // The checkbox is restored from the item's stored selection, because a recycled holder
            // may still show another item's state.
            holder.selector.setChecked(item.getSelected());
        } else {
            // GONE rather than INVISIBLE, so the checkbox takes no space outside selection mode.
            holder.selector.setVisibility(View.GONE);
        }

        // 立即更新进度，无论Context类型是什么
        updateProgress(holder, item.getDownloadProgress().getValue());

        // 仅在context是LifecycleOwner时设置观察者
        if (context instanceof LifecycleOwner) {
            // 为当前项目添加下载进度观察者
            if (holder.boundFile != null && holder.downloadProgressObserver != null) {
                // Without this removal, the previous item's LiveData would keep pushing its
                // progress into this holder alongside the new item's.
                holder.boundFile.getDownloadProgress().removeObserver(holder.downloadProgressObserver);
            }
            holder.boundFile = item;
            // A fresh observer per bind, paired with boundFile so onViewRecycled and the next bind
            // can remove exactly this one.
            holder.downloadProgressObserver = progress -> updateProgress(holder, progress);
            // LiveData delivers only while the lifecycle owner is active and drops the observer
            // when the owner is destroyed.
            item.getDownloadProgress().observe((LifecycleOwner) context, holder.downloadProgressObserver);
        }
    }

    /**
     * 更新进度视图的方法
     */
    private void updateProgress(ViewHolder holder, Integer progress) {
        // A null progress means no download, so the overlay is hidden; a value of 42, for example,
        // shows a ring at 42 and the text "42%".
        if (progress != null) {
            holder.progressView.setVisibility(View.VISIBLE);
            holder.progressCircle.setProgress(progress);
            holder.progressText.setText(String.format(Locale.getDefault(), "%d%%", progress));
        } else {
            holder.progressView.setVisibility(View.GONE);
        }
    }

    /**
     * 获取列表项数量。
     *
     * @return 列表项数量。
     */
    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    /**
     * 进入选择模式。
     *
     * @param listener 选中项变化监听器。
     */
    public void enterSelectionMode(OnSelectedItemsChangeListener listener) {
        isSelectionMode = true;
        selectedItemsChangeListener = listener;
        // Every visible row is rebound so its checkbox appears with the item's saved selection.
        notifyDataSetChanged();
    }

    /**
     * 退出选择模式并清除所有选择项。
     */
    public void exitSelectionMode() {
        isSelectionMode = false;
        selectedItemsChangeListener = null;
        // Selections are cleared before the rebind, so the next selection mode starts with every
        // box unchecked.
        items.forEach(item -> item.setSelected(false));
        notifyDataSetChanged();
    }

    /**
     * 移除所有已选择的文件项。
     */
    public void removeSelectedFiles() {
        // Does nothing outside selection mode.
        if (isSelectionMode) {
            // 从后向前遍历以避免索引错位
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).getSelected()) {
                    // Iterating from the end means each removal shifts only indices already
                    // visited. For example, with selected items at 1 and 3 out of 5, index 3 is
                    // removed first and index 1 still points at the right item, and each
                    // notifyItemRemoved matches the list as it stands.
                    items.remove(i);
                    notifyItemRemoved(i);
                }
            }

            // Notified once after all removals, not once per item.
            if (selectedItemsChangeListener != null) {
                selectedItemsChangeListener.onSelectedItemsChanged();
            }
        }
    }

    /**
     * 获取所有已选择的FileItem项。
     *
     * @return 已选择的FileItem数组。
     */
    public FileItem[] getSelectedFileItems() {
        // Keeps list order; returns an empty array when nothing is selected.
        return items.stream()
                .filter(FileItem::getSelected)
                .toArray(FileItem[]::new);
    }

    /**
     * 获取所有已选择的FileItem项的数量。
     *
     * @return 已选择的FileItem数量。
     */
    public int getSelectedCount() {
        // The stream count is a long and is narrowed to int.
        return (int) items.stream()
                .filter(FileItem::getSelected)
                .count();
    }

    /**
     * 选择所有项。
     */
    public void selectAllItems() {
        if (isSelectionMode) {
            items.forEach(item -> item.setSelected(true));
            if (selectedItemsChangeListener != null) {
                selectedItemsChangeListener.onSelectedItemsChanged();
            }
            // The selection listener is told before rows rebind to show every box checked.
            notifyDataSetChanged();
        }
    }

    /**
     * 取消选择所有项。
     */
    public void unselectAllItems() {
        if (isSelectionMode) {
            items.forEach(item -> item.setSelected(false));
            if (selectedItemsChangeListener != null) {
                selectedItemsChangeListener.onSelectedItemsChanged();
            }
            // As with selectAllItems, this does nothing outside selection mode.
            notifyDataSetChanged();
        }
    }

    /**
     * 设置指定位置的项选择状态。
     *
     * @param position 项目位置。
     * @param selected 是否选中。
     */
    public void setSelectedItem(int position, boolean selected) {
        // The position is not range-checked, so an out-of-range value throws from items.get. Only
        // this one row is rebound.
        if (isSelectionMode) {
            items.get(position).setSelected(selected);
            if (selectedItemsChangeListener != null) {
                selectedItemsChangeListener.onSelectedItemsChanged();
            }
            notifyItemChanged(position);
        }
    }

    /**
     * 更新文件列表
     * @param newItems 新的文件列表
     */
    public void updateFileList(List<FileItem> newItems) {
        // The diff is computed before the list is changed, because FileDiffCallback holds the same
        // list object as this.items; clearing it first would make the old list look empty.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
                new FileDiffCallback(this.items, newItems)
        );

        this.items.clear();
        this.items.addAll(newItems);
        // Dispatched only after the contents are replaced, so the notified positions match the new
        // data.
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * 文件项之间的差异计算回调，用于更新文件列表。
     */
    private static class FileDiffCallback extends DiffUtil.Callback {
        /**
         * Both lists are held by reference, not copied.
         */
        private final List<FileItem> oldList;
        private final List<FileItem> newList;

        /**
         * 构造函数，初始化新旧文件列表。
         *
         * @param oldList 旧的文件列表。
         * @param newList 新的文件列表。
         */
        public FileDiffCallback(List<FileItem> oldList, List<FileItem> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        /**
         * 获取旧列表的大小。
         *
         * @return 旧列表的大小。
         */
        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        /**
         * 获取新列表的大小。
         *
         * @return 新列表的大小。
         */
        @Override
        public int getNewListSize() {
            return newList.size();
        }

        /**
         * 判断项目是否相同。
         *
         * @param oldItemPosition 旧列表中的项目位置。
         * @param newItemPosition 新列表中的项目位置。
         * @return 如果项目相同，则返回 true；否则返回 false。
         */
        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Rows are matched by URI, so an item at a new position counts as moved rather than
            // removed and added; each old item's URI must be non-null.
            return oldList.get(oldItemPosition).getUri().equals(
                    newList.get(newItemPosition).getUri()
            );
        }

        /**
         * 判断项目内容是否相同。
         *
         * @param oldItemPosition 旧列表中的项目位置。
         * @param newItemPosition 新列表中的项目位置。
         * @return 如果项目内容相同，则返回 true；否则返回 false。
         */
        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            FileItem oldItem = oldList.get(oldItemPosition);
            FileItem newItem = newList.get(newItemPosition);
            // Contents compare only name, modification time and length, so selection or download
            // progress differences alone do not rebind a row through updateFileList.
            return oldItem.getName().equals(newItem.getName()) &&
                    oldItem.lastModified() == newItem.lastModified() &&
                    oldItem.length() == newItem.length();
        }
    }

    /**
     * 视图持有者，用于缓存列表项视图中的子视图。
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Made square from its width in the constructor.
         */
        SquareImageView fileIcon;
        TextView fileName;
        TextView fileInfo;
        /**
         * Null in the grid layout, which is why the bind code checks it.
         */
        ImageView indicator;
        CheckBox selector;

        // 进度相关的视图引用
        View progressView;
        CircleProgressView progressCircle;
        TextView progressText;

        // 回调引用
        Observer<Integer> downloadProgressObserver;
        /**
         * Set together with downloadProgressObserver, and both are cleared together in
         * onViewRecycled.
         */
        FileItem boundFile; // 跟踪当前绑定的 FileItem

        /**
         * 构造函数，初始化视图持有者。
         *
         * @param itemView 列表项的视图。
         */
        ViewHolder(View itemView, int layoutFlag) {
            super(itemView);

            fileIcon = itemView.findViewById(R.id.file_icon_img_view);
            // The icon's height follows its width, so it is square in both layouts.
            fileIcon.setSquareFlag(SquareImageView.WIDTH_BASED_SQUARE);

            fileName = itemView.findViewById(R.id.file_name_text_view);

            fileInfo = itemView.findViewById(R.id.file_info_text_view);

            // Only the list layout's indicator is looked up; it starts GONE until a directory bind
            // shows it.
            if (layoutFlag == LIST_ITEM_VIEW_FLAG) {
                indicator = itemView.findViewById(R.id.file_indicator_image_view);
                indicator.setVisibility(View.GONE);
            }

            selector = itemView.findViewById(R.id.file_select_checkbox);
            // The checkbox starts hidden and without a background; the bind makes it visible only
            // in selection mode.
            selector.setBackgroundResource(android.R.color.transparent);
            selector.setVisibility(View.GONE);

            // 获取进度相关的视图引用
            progressView = itemView.findViewById(R.id.file_download_progress_layout);
            progressCircle = itemView.findViewById(R.id.file_download_progress_circle);
            progressText = itemView.findViewById(R.id.file_download_progress_text);
            // The progress overlay starts hidden; updateProgress shows it only when the item has a
            // non-null progress.
            progressView.setVisibility(View.GONE);
        }
    }
}
