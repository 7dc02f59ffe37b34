/*
 * Shows ResourceSet items as rows of the item_resource layout and keeps each row live by observing
 * the item's status and info LiveData. getView reuses inflated rows through a ViewHolder stored in
 * the row's tag, draws the icon, name and info, detaches the observers of the item the row showed
 * before, then binds new ones. updateStatus shows either a sync icon for local items or a host and
 * online label for remote ones. isEnabled applies the same online rule, so offline remote rows
 * cannot be clicked. The context must be a LifecycleOwner.
 */
package com.seldanix.databifrost.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.seldanix.databifrost.R;
import com.seldanix.databifrost.model.ResourceSet;
import com.seldanix.databifrost.model.ResourceStatus;

import java.util.List;

public class ResourceAdapter extends ArrayAdapter<ResourceSet> {

    // caches the views of one list item
    static class ViewHolder {
        ImageView icon;
        TextView name, info, host, onlineStat;
        ImageView syncStat;
        ObjectAnimator animator;

        /**
         * The item whose observers currently feed this row; updateStatus reads it, and getView
         * uses it to detach those observers when the row is reused.
         */
        ResourceSet boundItem;                  // bind to a resource item
        /**
         * Both observers are kept so they can be removed from the old item's LiveData before the
         * row is bound to another item.
         */
        Observer<ResourceStatus> statObserver;
        Observer<String> infoObserver;
    }

    private final Context context;
    private final LayoutInflater inflater;

    public ResourceAdapter(Context context, List<ResourceSet> items) {
        // The layout id goes to the superclass, but getView inflates rows itself and never calls
        // super.getView.
        super(context, R.layout.item_resource, items);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ResourceSet item = getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            // attachToRoot is false because the ListView adds the returned row to the parent
            // itself.
            convertView = inflater.inflate(R.layout.item_resource, parent, false);

            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.icon_image_view);
            holder.name = convertView.findViewById(R.id.name_text_view);
            holder.info = convertView.findViewById(R.id.info_text_view);
            holder.host = convertView.findViewById(R.id.host_text_view);
            holder.onlineStat = convertView.findViewById(R.id.stat_text_view);
            holder.syncStat = convertView.findViewById(R.id.sync_stat_image_view);
            // One full counter-clockwise turn per second, repeating until updateStatus cancels it;
            // it is created once per inflated row and reused across rebinds.
            holder.animator = ObjectAnimator.ofFloat(holder.syncStat, "rotation", 0f, -360f);
            holder.animator.setDuration(1000);
            holder.animator.setRepeatCount(ObjectAnimator.INFINITE);
            convertView.setTag(holder);
        } else {
            // Recycled row: the holder was stored in the tag when the row was first inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        // show different icon based on the resource item
        int icon = R.drawable.folder_question;
        // Remote items always get the network folder. Local items are matched by name against
        // localized strings, and any other name keeps the question-mark default.
        if (item.isRemote()) {
            icon = R.drawable.folder_network;
        } else {
            if (item.getName().equals(context.getString(R.string.my_documents)))
                icon = R.drawable.folder_document;
            else if (item.getName().equals(context.getString(R.string.my_desktop)))
                icon = R.drawable.folder_normal;
            else if (item.getName().equals(context.getString(R.string.download_dir)))
                icon = R.drawable.folder_download;
        }
        holder.icon.setImageDrawable(ResourcesCompat.getDrawable(
                context.getResources(), icon, null));
        holder.name.setText(item.getName());
        holder.info.setText(item.getInfo());

        // remove old observers of the previously bound item
        if (holder.boundItem != null) {
            // Without this, a recycled row would keep receiving updates from its former item and
            // overwrite the new item's info and status.
            if (holder.statObserver != null)
                holder.boundItem.getLiveStat().removeObserver(holder.statObserver);
            if (holder.infoObserver != null)
                holder.boundItem.getLiveInfo().removeObserver(holder.infoObserver);
        }

        // bind new observers
        holder.boundItem = item;
        // Drawn once the row is bound to this item, since updateStatus reads the bound item.
        updateStatus(convertView, holder, item.getStat());
        // Effectively final copies, so the lambdas below can capture them.
        View finalConvertView = convertView;
        ViewHolder finalHolder = holder;
        holder.statObserver = status -> updateStatus(finalConvertView, finalHolder, status);
        holder.infoObserver = info -> finalHolder.info.setText(info);
        // The cast throws if the context is not a LifecycleOwner. LiveData removes these observers
        // itself when that owner is destroyed, and sends the current value to them once the owner
        // is at least started.
        item.getLiveStat().observe((LifecycleOwner) context, holder.statObserver);
        item.getLiveInfo().observe((LifecycleOwner) context, holder.infoObserver);

        return convertView;
    }

    private void updateStatus(View convertView, ViewHolder holder, ResourceStatus status) {
        // No bound item means there is nothing to draw status for.
        if (holder.boundItem == null)
            return;

        ResourceSet item = holder.boundItem;
        if (!item.isRemote()) {
            // set gone all the status views of the remote resources
            holder.host.setVisibility(View.GONE);
            holder.onlineStat.setVisibility(View.GONE);

            // Local item: SYNCING spins the processing icon, SYNCED and ERROR show a still icon,
            // and any other status hides it.
            if (status == ResourceStatus.SYNCING) {
                holder.syncStat.setVisibility(View.VISIBLE);
                holder.syncStat.setImageDrawable(ResourcesCompat.getDrawable(
                        context.getResources(), R.drawable.status_processing, null));
                holder.animator.start();
            } else if (status == ResourceStatus.SYNCED) {
                holder.syncStat.setVisibility(View.VISIBLE);
                holder.syncStat.setImageDrawable(ResourcesCompat.getDrawable(
                        context.getResources(), R.drawable.status_ready, null));
                holder.animator.cancel();
                // cancel leaves the icon at whatever angle it had reached, so the rotation is
                // reset to upright.
                holder.syncStat.setRotation(0);
            } else if (status == ResourceStatus.ERROR) {
                holder.syncStat.setVisibility(View.VISIBLE);
                holder.syncStat.setImageDrawable(ResourcesCompat.getDrawable(
                        context.getResources(), R.drawable.status_error, null));
                holder.animator.cancel();
                holder.syncStat.setRotation(0);
            } else {
                // any other status, hide the icon and stop the animation
                holder.syncStat.setVisibility(View.GONE);
                holder.animator.cancel();
                holder.syncStat.setRotation(0);
            }
        } else {
            // set visible all the status views of the remote resources
            holder.host.setVisibility(View.VISIBLE);
            holder.onlineStat.setVisibility(View.VISIBLE);
            // Remote rows never show the sync icon; the host and online label replace it.
            holder.syncStat.setVisibility(View.GONE);

            holder.host.setText(item.getHostName());

            // set different status string and item enabled/disabled
            if (status == ResourceStatus.ONLINE) {
                holder.onlineStat.setText(context.getString(R.string.on_line));
                holder.onlineStat.setTextColor(context.getColor(R.color.green_500));
                // Enabled state and alpha go on the whole row: online rows are fully opaque and
                // offline ones are drawn at half alpha.
                if (convertView != null) {
                    convertView.setEnabled(true);
                    convertView.setAlpha(1.0f);
                }
            } else {
                // offline is default status
                holder.onlineStat.setText(context.getString(R.string.off_line));
                holder.onlineStat.setTextColor(context.getColor(R.color.gray_aa));
                if (convertView != null) {
                    convertView.setEnabled(false);
                    convertView.setAlpha(0.5f);
                }
            }
        }
    }

    @Override
    public boolean isEnabled(int position) {
        ResourceSet item = getItem(position);
        if (item == null)
            return false;
        return !item.isRemote() || item.getStat() == ResourceStatus.ONLINE;
    }
}
