/*
 * Shows one list row per Node for sending a fixed set of files through that node's FileDrop
 * service over HTTP. getView reuses rows through a ViewHolder stored in the view tag, sets the
 * node's name and type icon, rebinds the service's progress callback, and then sets the button
 * action, status text colour, blink animation and progress ring from the service status. In the
 * UNAUTHORIZED state the button applies to send the files; in APPLYING, AUTHORIZED, SERVING and
 * any unlisted status it cancels; and in CONFIRMING it does nothing. Every action looks up the
 * owner's SCMService when tapped and is skipped while that is null.
 */
package com.seldanix.databifrost.adapter;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.seldanix.databifrost.R;
import com.seldanix.databifrost.activity.FileDropDialogFragment;
import com.seldanix.databifrost.common.CircleProgressView;
import com.seldanix.databifrost.model.FileItem;
import com.seldanix.databifrost.model.Node;
import com.seldanix.databifrost.model.Service;
import com.seldanix.databifrost.service.SCMService;

import java.util.ArrayList;

/**
 * 适配器类，用于将节点数据与视图绑定。
 * 通过此适配器，可以在 ListView 或其他类似视图中显示节点数据。
 */
public class FileDropAdapter extends ArrayAdapter<Node> {

    // 静态TAG用于日志输出
    private static final String TAG = "FileDropAdapter";

    /**
     * Created once from the owner's context and reused for every row.
     */
    private final LayoutInflater inflater;

    /**
     * Provides the context, resources and, at tap time, the SCMService, so a service that becomes
     * available later is still used.
     */
    private final FileDropDialogFragment owner;
    /**
     * The same array is passed to apply for whichever node's button is tapped.
     */
    private final FileItem[] files;

    /**
     * 构造方法。
     *
     * @param owner 所属的对话框，用于获取上下文、资源和服务。
     * @param files 要投递的文件。
     */
    public FileDropAdapter(FileDropDialogFragment owner, FileItem[] files) {
        // Starts with an empty list; rows appear only after nodes are added through the
        // ArrayAdapter methods, and getView inflates the row layout itself.
        super(owner.requireContext(), R.layout.item_node_filedrop, new ArrayList<>());
        this.inflater = LayoutInflater.from(owner.requireContext());
        this.owner = owner;
        this.files = files;
    }

    /**
     * 创建并初始化一个新的 ViewHolder 对象。
     *
     * @param view 要绑定的视图。
     * @return 初始化后的 ViewHolder 实例。
     */
    private ViewHolder createViewHolder(View view) {
        ViewHolder holder = new ViewHolder();

        // 初始化按钮
        holder.button = view.findViewById(R.id.file_drop_button);

        // 初始化显示主机名称的文本视图
        holder.nodeName = view.findViewById(R.id.file_drop_host_text_view);

        // 初始化显示状态的文本视图
        holder.statText = view.findViewById(R.id.file_drop_stat_text_view);
        // Fades the status text from 0 to full alpha over 500 ms and back, repeating forever,
        // which gives a 1-second blink cycle; one animator per holder, started or cancelled by
        // status.
        holder.statTextBlink = ObjectAnimator.ofFloat(holder.statText, "alpha", 0f, 1.0f);
        holder.statTextBlink.setDuration(500);
        holder.statTextBlink.setRepeatMode(ValueAnimator.REVERSE);
        holder.statTextBlink.setRepeatCount(ObjectAnimator.INFINITE);

        // 初始化圆形进度展示视图
        holder.progress = view.findViewById(R.id.file_drop_progress_view);
        // The progress ring starts at 0 and hidden; only the transferring states show it.
        holder.progress.setProgress(0);
        holder.progress.setVisibility(View.INVISIBLE);

        Log.d(TAG, "createViewHolder");
        return holder;
    }

    /**
     * 获取位于指定位置的视图。
     *
     * @param position 列表项的位置。
     * @param convertView 可重复利用的旧视图。
     * @param parent 父视图。
     * @return 生成或重用的视图。
     */
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // 获取指定位置的 Node 对象
        Node node = getItem(position);

        ViewHolder holder;

        // A new row is inflated only when no recycled view is offered; otherwise the holder stored
        // in its tag is reused.
        if (convertView == null) {
            // 如果 convertView 为空，则通过布局填充器加载新的视图，并创建 ViewHolder
            convertView = inflater.inflate(R.layout.item_node_filedrop, parent, false);
            holder = this.createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // 如果存在可重用的 convertView，则直接获取其关联的 ViewHolder
            holder = (ViewHolder) convertView.getTag();
        }

        // 设置 Node 的名称
        holder.nodeName.setText(node.name);
        // 设置 Node 的图标
        holder.button.setImageDrawable(ResourcesCompat.getDrawable(
                owner.getResources(), node.type.getIconDrawableId(), null));

        // Status, progress and every button action below refer to this one service of the node.
        Service service = node.getService(
                Service.ServiceType.FileDrop, Service.Protocol.HTTP);

        // 供回调使用的 holder 引用
        final ViewHolder boundHolder = holder;
        // The service's progress callback is replaced on every bind, so it updates the holder that
        // bound it most recently, and only while that holder still shows this service.
        holder.service = service;
        service.setOnProgress(p -> {
            if (boundHolder.service == service) boundHolder.progress.setProgress(p);
        });

        // 根据 Node 的状态设置其他视图属性
        // Reset what only some states set, so a recycled row keeps no other node's look.
        holder.progress.setVisibility(View.INVISIBLE);
        holder.statText.setTextColor(getContext().getColor(R.color.gray_99));

        // Each branch sets the button's enabled state and listener, so a recycled row never keeps
        // an action from another state.
        switch (service.getStatus()) {
            case APPLYING:
                // 处理APPLYING状态
                holder.button.setEnabled(true);
                // After a cancel the button stays disabled until a later bind enables it again, so
                // repeated taps send no second request meanwhile.
                holder.button.setOnClickListener(v -> {
                    SCMService scm = owner.getScmService();
                    if (scm != null) {
                        scm.filedrop.cancel(service);
                        boundHolder.button.setEnabled(false);
                    }
                });
                holder.statText.setText("等待确认");
                holder.statTextBlink.start();
                break;
            case CONFIRMING:
                // 处理CONFIRMING状态
                holder.button.setEnabled(true);
                // The button stays enabled but has no action while confirming.
                holder.button.setOnClickListener(null);
                holder.statText.setText("确认中");
                holder.statTextBlink.start();
                break;
            case AUTHORIZED:
            case SERVING:
                // 处理AUTHORIZED和SERVING状态
                holder.progress.setVisibility(View.VISIBLE);
                // The ring is reset to 0 on each bind and then raised by the progress callback.
                holder.progress.setProgress(0);
                holder.button.setEnabled(true);
                holder.button.setOnClickListener(v -> {
                    SCMService scm = owner.getScmService();
                    if (scm != null) {
                        scm.filedrop.cancel(service);
                        boundHolder.button.setEnabled(false);
                    }
                });
                holder.statText.setText("传输中");
                holder.statTextBlink.start();
                break;
            case UNAUTHORIZED:
                // 处理UNAUTHORIZED状态
                holder.progress.setVisibility(View.INVISIBLE);
                holder.button.setEnabled(true);
                holder.button.setOnClickListener(v -> {
                    SCMService scm = owner.getScmService();
                    if (scm != null) {
                        // Sends this adapter's files to the node's service, then disables the
                        // button until the row is rebound.
                        scm.filedrop.apply(service, files);
                        boundHolder.button.setEnabled(false);
                    }
                });
                holder.statText.setText("");
                // The text is empty here, so whatever alpha the cancelled blink leaves has no
                // visible effect.
                holder.statTextBlink.cancel();
                break;
            // Any status not listed above is shown as an error in red with a cancel action.
            default:
                holder.button.setEnabled(true);
                holder.button.setOnClickListener(v -> {
                    SCMService scm = owner.getScmService();
                    if (scm != null) {
                        scm.filedrop.cancel(service);
                        boundHolder.button.setEnabled(false);
                    }
                });
                holder.statText.setText("异常");
                holder.statText.setTextColor(Color.RED);
                holder.statTextBlink.cancel();
                // cancel() leaves the alpha wherever the blink was, so the text is made opaque.
                holder.statText.setAlpha(1.0f);
        }

        return convertView;
    }

    /**
     * 辅助内部类，用来缓存视图中的各个子视图以提高性能。
     */
    static class ViewHolder {
        CircleProgressView progress;
        TextView nodeName;
        TextView statText;
        ImageButton button;
        ObjectAnimator statTextBlink;
        /**
         * The service this holder last bound, compared by reference in the progress callback so an
         * outdated callback cannot move this row's ring.
         */
        Service service;
    }
}
