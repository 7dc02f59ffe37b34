/*
 * Binds each Node in the adapter's list to an item_node row that shows the host icon, name and IP
 * address, plus up to four service panels: file drop, file sync, file share and clipboard sync.
 * getView reuses rows through a ViewHolder kept in the view tag. It hides every panel, then shows
 * and rebinds only the panels for the node's current services. Each panel binder maps the service
 * status to a status icon, a label made of the type name plus a status suffix, a prompt text and a
 * click action. That action calls the SCMService held by the application object, opens the owning
 * HomeFragment's file selector, or shows a MenuDialogFragment. The owning fragment supplies
 * context, file selection and the fragment manager, so the adapter and its click handlers need
 * that fragment to be attached, because requireContext throws otherwise.
 */
package com.seldanix.databifrost.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.seldanix.databifrost.ModelHelper;
import com.seldanix.databifrost.MyApplication;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.activity.ClipboardActivity;
import com.seldanix.databifrost.activity.HomeFragment;
import com.seldanix.databifrost.activity.MenuDialogFragment;
import com.seldanix.databifrost.common.Utils;
import com.seldanix.databifrost.model.FileItem;
import com.seldanix.databifrost.model.MenuItem;
import com.seldanix.databifrost.model.Node;
import com.seldanix.databifrost.model.Service;
import com.seldanix.databifrost.service.SCMService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NodeAdapter extends ArrayAdapter<Node> {
    /**
     * Used only to tag the verbose log written when a row is inflated.
     */
    private static final String TAG = NodeAdapter.class.getSimpleName();
    /**
     * Created once from the owner's context and reused for every new row.
     */
    private final LayoutInflater inflater;
    /**
     * Supplies context, the file selector, startActivity and the fragment manager that hosts menu
     * dialogs.
     */
    private final HomeFragment owner;

    /**
     * Caches a row's view lookups so recycled rows skip findViewById. There is one ServiceView per
     * service type, so if a node has two services of the same type, both bind into the same panel
     * and the last one in the list wins.
     */
    static class ViewHolder {
        ImageView hostImgView;
        TextView hostTextView;
        TextView ipTextView;
        ServiceView fileDrop;
        ServiceView fileSync;
        ServiceView fileShare;
        ServiceView clipboard;
    }

    /**
     * Wraps one service panel. The same child ids are looked up inside each panel's own root, so
     * all four panels can share one layout.
     */
    static class ServiceView{
        View root;
        Button actionBtn;
        ImageView iconImg;
        ObjectAnimator animator;
        ImageView statImg;
        TextView promptTxt;
        ProgressBar progress;
        /**
         * Records which Service was last bound here; the progress callbacks compare against it to
         * drop updates for a service this panel no longer shows.
         */
        Service service;

        public ServiceView(View root) {
            this.root = root;
            this.actionBtn = root.findViewById(R.id.service_action_button);
            this.iconImg = root.findViewById(R.id.service_icon_img);
            this.statImg = root.findViewById(R.id.service_stat_img);
            // Spins the status image one full counterclockwise turn per 1000 ms and repeats until
            // cancelled. It is built once per panel and restarted or cancelled on each bind.
            this.animator = ObjectAnimator.ofFloat(statImg, "rotation", 0f, -360f);
            this.animator.setDuration(1000);
            this.animator.setRepeatCount(ObjectAnimator.INFINITE);
            this.promptTxt = root.findViewById(R.id.service_action_prompt);
            this.progress = root.findViewById(R.id.service_progress);
        }

        /**
         * Shows or hides the whole panel, not just one child view.
         */
        public void setVisibility(int visibility){
            root.setVisibility(visibility);
        }
    }

    /**
     * requireContext throws IllegalStateException if the fragment is not attached, so construct
     * the adapter only after attachment.
     */
    public NodeAdapter(HomeFragment owner) {
        // Starts with an empty backing list; nodes are supplied later through the ArrayAdapter
        // list methods.
        super(owner.requireContext(), R.layout.item_node, new ArrayList<>());
        this.inflater = LayoutInflater.from(owner.requireContext());
        this.owner = owner;
    }

    /**
     * Called only for freshly inflated rows, so the lookups cost once per row view rather than
     * once per bind.
     */
    private ViewHolder createViewHolder(View convertView){
        ViewHolder holder = new ViewHolder();
        holder.hostImgView = convertView.findViewById(R.id.host_image_view);
        holder.hostTextView = convertView.findViewById(R.id.host_text_view);
        holder.ipTextView = convertView.findViewById(R.id.ip_text_view);
        holder.fileDrop = new ServiceView(convertView.findViewById(R.id.file_drop_view));
        holder.fileSync = new ServiceView(convertView.findViewById(R.id.file_sync_view));
        holder.fileShare = new ServiceView(convertView.findViewById(R.id.file_share_view));
        holder.clipboard = new ServiceView(convertView.findViewById(R.id.clipboard_sync_view));
        return holder;
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means the list has no recycled row to offer. Inflating with
        // attachToRoot false applies the parent's layout params while leaving the list to add the
        // view itself.
        if(null == convertView) {
            convertView = inflater.inflate(R.layout.item_node, parent, false);
            Log.v(TAG, "position " + position + " convertView is null, new: " + convertView);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // The holder was stored in the tag when this row was first inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        // The node and its type are used without null checks, so every list entry must be a
        // non-null Node with a type.
        Node node = getItem(position);
        holder.hostImgView.setImageDrawable(ResourcesCompat.getDrawable(
                convertView.getContext().getResources(),
                node.type.getIconDrawableId(),
                null
        ));
        holder.hostTextView.setText(node.name);
        // The IP is formatted into the ip_address string resource rather than shown raw.
        holder.ipTextView.setText(getContext().getString(R.string.ip_address, node.getIp()));

        // All panels are hidden first; otherwise a recycled row would keep showing a panel for a
        // service the current node does not have.
        holder.fileDrop.setVisibility(View.GONE);
        holder.fileSync.setVisibility(View.GONE);
        holder.fileShare.setVisibility(View.GONE);
        holder.clipboard.setVisibility(View.GONE);

        // Only the four listed service types get a panel. A type matched by no case leaves nothing
        // shown, since the switch has no default.
        for(Service service : node.getServices()){
            switch (service.getType()){
                case FileDrop:
                    holder.fileDrop.setVisibility(View.VISIBLE);
                    setFileDropServiceView(holder.fileDrop, service);
                    break;
                case FileSync:
                    holder.fileSync.setVisibility(View.VISIBLE);
                    setFileSyncServiceView(holder.fileSync, service);
                    break;
                case FileShare:
                    holder.fileShare.setVisibility(View.VISIBLE);
                    setFileShareServiceView(holder.fileShare, service);
                    break;
                case ClipboardSync:
                    holder.clipboard.setVisibility(View.VISIBLE);
                    setClipboardServiceView(holder.clipboard, service);
                    break;
            }
        }
        return convertView;
    }

    /**
     * Looked up on every call, including inside click handlers, so a click after the fragment
     * detaches throws from requireContext. The cast requires the application class to be
     * MyApplication.
     */
    private SCMService getScmService() {
        return ((MyApplication)owner.requireContext().getApplicationContext()).getScmService();
    }

    /**
     * Shows a modal dialog with the service's detail text. Its single button only dismisses it.
     */
    private void showDetail(Service service) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle("错误详情");
        dialogBuilder.setMessage(service.getDetail());
        dialogBuilder.setPositiveButton("确认", (dialog, i) -> {
            dialog.dismiss();
        });
        dialogBuilder.create().show();
    }

    /**
     * The callback is registered before the selector opens so the chosen URIs reach this service.
     * Each call replaces the owner's callback, so only the most recently clicked service receives
     * a selection. Every URI becomes a FileItem with a null second argument, and the whole batch
     * goes to one filedrop.apply call. An empty selection passes an empty array.
     */
    private void sendFiles(Service service){
        owner.setFileSelectorCallback((uris)->{
            List<FileItem> items = new ArrayList<>();
            for(Uri uri : uris){
                items.add(new FileItem(uri, null));
            }
            getScmService().filedrop.apply(service, items.toArray(new FileItem[0]));
        });
        owner.openFileSelector();
    }

    /**
     * Resets the panel's shared state first (listener, progress bar, spinner, rotation), then lets
     * the status switch set the icon, label suffix, prompt and click action.
     */
    private void setFileDropServiceView(ServiceView view, Service service) {
        view.iconImg.setImageDrawable(ResourcesCompat.getDrawable(
                getContext().getResources(),
                R.drawable.service_filedrop,
                null));
        // Clears any listener from a previous bind, so states that set none, such as CONFIRMING
        // and the default, leave the button inert.
        view.actionBtn.setOnClickListener(null);
        view.actionBtn.setBackground(ResourcesCompat.getDrawable(
                getContext().getResources(),
                R.drawable.btn_filedrop,
                null));
        // The label is the type's Name() followed by a space and a status suffix added in the
        // switch.
        String action = service.getType().Name();
        // This default prompt stays for APPLYING, AUTHORIZED and SERVING, the states whose click
        // cancels the transfer.
        String prompt = "Click to Cancel";
        // Replaces the progress callback on every bind, so updates go to the bar in the row that
        // now shows this service, and only while it still shows it.
        view.service = service;
        service.setOnProgress(p -> {
            if (view.service == service) view.progress.setProgress(p);
        });
        // The bar is hidden unless a transfer is running, but it is preloaded with the current
        // percentage so it is correct the moment it is shown.
        view.progress.setVisibility(View.GONE);
        view.progress.setProgress(service.getPercentage());
        // cancel stops the spin but leaves the image at whatever angle it reached, so the rotation
        // is reset to upright.
        view.animator.cancel();
        view.statImg.setRotation(0);
        switch(service.getStatus()){
            case APPLYING:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_waiting,
                        null));
                action+=" 申请中";
                // Clicking while the request is pending cancels it through the file drop service.
                view.actionBtn.setOnClickListener(v->getScmService().filedrop.cancel(service));
                break;
            case CONFIRMING:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_waiting,
                        null));
                action+= " 确认中";
                prompt = "Waiting";
                break;
            // AUTHORIZED and SERVING are both shown as a running transfer, with a visible progress
            // bar, a spinning status icon and a click that cancels.
            case AUTHORIZED:
            case SERVING:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_processing,
                        null));
                action+=" 传输中";
                view.actionBtn.setOnClickListener(v->getScmService().filedrop.cancel(service));
                view.progress.setVisibility(View.VISIBLE);
                view.animator.start();
                break;
            case UNAUTHORIZED:
                action+=" 已就绪";
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_ready,
                        null));
                // Ready state: the click opens the file selector, and the selection is sent to
                // this service.
                view.actionBtn.setOnClickListener(v->sendFiles(service));
                prompt = "Click to Send";
                break;
            case FAULT:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_error,
                        null));
                action+=" 异常";
                // The click shows the service's error detail in a dialog.
                view.actionBtn.setOnClickListener(v->showDetail(service));
                prompt = "Click to View";
                break;
            default:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_unknown,
                        null));
                action+=" 状态未知";
                prompt = "Waiting";
                break;
        }
        view.actionBtn.setText(action);
        view.promptTxt.setText(prompt);
    }

    /**
     * Follows the same reset and status mapping as the file drop panel, but most states route the
     * click through a menu built by fileSync.generateAction instead of a direct action.
     */
    private void setFileSyncServiceView(ServiceView view, Service service) {
        view.iconImg.setImageDrawable(ResourcesCompat.getDrawable(
                getContext().getResources(),
                R.drawable.service_filesync,
                null));
        view.actionBtn.setOnClickListener(null);
        view.actionBtn.setBackground(ResourcesCompat.getDrawable(
                getContext().getResources(),
                R.drawable.btn_filesync,
                null));
        String action = service.getType().Name();
        // This default prompt stays for the menu-driven states: APPLYING, AUTHORIZED, LINKING,
        // SERVING, UNAUTHORIZED and STANDBY.
        String prompt = "Click to Setting";
        // Filled only by states that offer sync actions; an empty list means the menu listener
        // below is not installed.
        List<MenuItem> menuItems = new ArrayList<>();
        view.service = service;
        service.setOnProgress(p -> {
            if (view.service == service) view.progress.setProgress(p);
        });
        view.progress.setVisibility(View.GONE);
        view.progress.setProgress(service.getPercentage());
        view.animator.cancel();
        view.statImg.setRotation(0);
        switch(service.getStatus()){
            case APPLYING:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_waiting,
                        null));
                // generateAction returns an array. If it is empty, no menu is installed and the
                // button stays inert, because its listener was cleared above.
                menuItems.addAll(Arrays.asList(getScmService().fileSync.generateAction(service)));
                action+=" 申请中";
                break;
            case CONFIRMING:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_waiting,
                        null));
                action+= " 确认中";
                prompt = "Waiting";
                break;
            // AUTHORIZED and LINKING share the connecting display and the same action menu.
            case AUTHORIZED:
            case LINKING:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_waiting,
                        null));
                menuItems.addAll(Arrays.asList(getScmService().fileSync.generateAction(service)));
                action+=" 连接中";
                break;
            // SERVING is the only state that shows the progress bar and starts the spinner.
            case SERVING:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_processing,
                        null));
                menuItems.addAll(Arrays.asList(getScmService().fileSync.generateAction(service)));
                action+=" 同步中";
                view.progress.setVisibility(View.VISIBLE);
                view.animator.start();
                break;
            case UNAUTHORIZED:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_initial,
                        null));
                menuItems.addAll(Arrays.asList(getScmService().fileSync.generateAction(service)));
                action+=" 未设置";
                break;
            case FAULT:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_error,
                        null));
                action+=" 异常";
                // FAULT adds no menu items, so this direct listener is not overwritten by the menu
                // listener below.
                view.actionBtn.setOnClickListener(v->showDetail(service));
                prompt = "Click to View";
                break;
            case UNLINKING:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_waiting,
                        null));
                action+=" 断链中";
                prompt = "Waiting";
                break;
            case STANDBY:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_ready,
                        null));
                menuItems.addAll(Arrays.asList(getScmService().fileSync.generateAction(service)));
                action+=" 已完成";

                break;
            default:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_unknown,
                        null));
                action+=" 状态未知";
                prompt = "Waiting";
                break;
        }
        view.actionBtn.setText(action);
        view.promptTxt.setText(prompt);
        // Installed after the switch so the menu replaces any listener set there. The dialog title
        // uses the owning node's name, looked up at click time, and falls back to the service type
        // name when no node matches.
        if(!menuItems.isEmpty()){
            view.actionBtn.setOnClickListener((v)->{
                Node node = ModelHelper.getInstance().getNode(service.getOwner());
                new MenuDialogFragment(node!=null?node.name:service.getType().Name(), menuItems)
                        .show(owner.getParentFragmentManager(), MenuDialogFragment.TAG);
            });
        }
    }


    /**
     * Maps the file share service's status to the panel. Its click actions go through the webdav
     * service: cancel while applying, a revoke entry in a menu once authorized or serving, and a
     * guarded authorize entry when unauthorized.
     */
    private void setFileShareServiceView(ServiceView view, Service service) {
        view.iconImg.setImageDrawable(ResourcesCompat.getDrawable(
                getContext().getResources(),
                R.drawable.service_fileshare,
                null));
        view.actionBtn.setOnClickListener(null);
        view.actionBtn.setBackground(ResourcesCompat.getDrawable(
                getContext().getResources(),
                R.drawable.btn_fileshare,
                null));
        String action = service.getType().Name();
        // This default prompt stays for APPLYING, AUTHORIZED and SERVING.
        String prompt = "Click to Cancel";
        List<MenuItem> menuItems = new ArrayList<>();
        switch(service.getStatus()){
            case APPLYING:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_waiting,
                        null));
                action+=" 申请中";
                view.actionBtn.setOnClickListener(v->getScmService().webdav.cancel(service));
                break;
            case CONFIRMING:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_waiting,
                        null));
                action+= " 确认中";
                prompt = "Waiting";
                break;
            // Once authorized, the menu holds a single entry that revokes access through
            // webdav.cancel.
            case AUTHORIZED:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_authorized,
                        null));
                action+=" 已授权";
                menuItems.add(new MenuItem("撤销授权", (v)->getScmService().webdav.cancel(service)));
                break;
            case LINKING:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_waiting,
                        null));
                action+=" 连接中";
                prompt = "Waiting";
                break;
            // SERVING is shown as ready, with the same single revoke entry as AUTHORIZED.
            case SERVING:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_ready,
                        null));
                action+=" 已就绪";
                menuItems.add(new MenuItem("撤销授权", (v)->getScmService().webdav.cancel(service)));
                break;
            case UNAUTHORIZED:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_initial,
                        null));
                action+=" 未授权";
                prompt = "Click to Authorize";
                // Authorizing first checks all-files access permission, and webdav.apply runs only
                // after the user confirms.
                menuItems.add(new MenuItem("授权对方访问我的共享",
                        (v)->{
                            // With permission granted, the dialog names the peer (its node name,
                            // or "Unknown" when no node matches) together with the service owner
                            // id. It is not cancelable, so back or outside taps cannot dismiss it
                            // without a choice.
                            if(Utils.checkAllFilesAccessPermission()){
                                Context context = owner.requireContext();
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(context.getString(R.string.file_share_prompt_title));
                                Node node = ModelHelper.getInstance().getNode(service.getOwner());
                                builder.setMessage(context.getString(R.string.file_share_prompt_message,
                                        (node != null ? node.name : "Unknown"),
                                        service.getOwner()));
                                builder.setPositiveButton(R.string.confirm, (dialog, which) ->
                                        getScmService().webdav.apply(service));
                                builder.setNegativeButton(R.string.cancel, null);
                                builder.setCancelable(false);
                                builder.create().show();
                            }else{
                                // On Android 11 (API level R) and above, an explanatory dialog is
                                // shown and the permission request starts from its positive
                                // button. On older versions, a reason notification is posted and
                                // the request starts immediately.
                                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
                                    Utils.showPermissionRequestDialog(owner.requireContext(),
                                            owner.getString(R.string.permission_request_title),
                                            owner.getString(R.string.all_file_permission_request_message),
                                            (dialog, which) -> Utils.requestAllFilesAccessPermission(owner.requireContext()),
                                            null);
                                }else{
                                    Utils.showPermissionReasonNotification(
                                            owner.requireContext(),
                                            owner.getString(R.string.permission_title),
                                            owner.getString(R.string.all_file_permission_request_message));
                                    Utils.requestAllFilesAccessPermission(owner.requireContext());
                                }
                            }
                        }));
                break;
            case FAULT:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_error,
                        null));
                action+=" 异常";
                view.actionBtn.setOnClickListener(v->showDetail(service));
                prompt = "Click to View";
                break;
            // UNLINKING and STANDBY are not handled for file share and are shown the same as an
            // unknown status.
            case UNLINKING:
            case STANDBY:
            default:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_unknown,
                        null));
                action+=" 状态未知";
                prompt = "Waiting";
                break;
        }
        view.actionBtn.setText(action);
        view.promptTxt.setText(prompt);
        // The menu listener is installed last and so replaces any listener set in the switch; the
        // title falls back to the type name when the owner has no known node.
        if(!menuItems.isEmpty()){
            view.actionBtn.setOnClickListener((v)->{
                Node node = ModelHelper.getInstance().getNode(service.getOwner());
                new MenuDialogFragment(node != null ? node.name : service.getType().Name(), menuItems)
                        .show(owner.getParentFragmentManager(), MenuDialogFragment.TAG);
            });
        }
    }

    /**
     * Maps the clipboard sync status to the panel. Depending on status, the click cancels a
     * pending request, opens the clipboard screen, offers a menu entry that applies for sync, or
     * shows error detail.
     */
    private void setClipboardServiceView(ServiceView view, Service service) {
        view.iconImg.setImageDrawable(ResourcesCompat.getDrawable(
                getContext().getResources(),
                R.drawable.service_clipboardsync,
                null));
        view.actionBtn.setOnClickListener(null);
        view.actionBtn.setBackground(ResourcesCompat.getDrawable(
                getContext().getResources(),
                R.drawable.btn_clipboard,
                null));
        String action = service.getType().Name();
        // This default prompt stays for AUTHORIZED, SERVING and FAULT, which keep it.
        String prompt = "Click to View";
        List<MenuItem> menuItems = new ArrayList<>();
        switch(service.getStatus()){
            case APPLYING:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_waiting,
                        null));
                action+=" 申请中";
                prompt = "Click to Cancel";
                // A pending request is cancelled through the clipboard service.
                view.actionBtn.setOnClickListener(v->getScmService().clipboard.cancel(service));
                break;
            case CONFIRMING:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_waiting,
                        null));
                action+= " 确认中";
                prompt = "Waiting";
                break;
            // AUTHORIZED and SERVING open ClipboardActivity, passing the service owner as the
            // "title" extra.
            case AUTHORIZED:
            case SERVING:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_ready,
                        null));
                action+=" 已就绪";
                view.actionBtn.setOnClickListener(v->{
                    Intent intent = new Intent(owner.requireContext(), ClipboardActivity.class);
                    intent.putExtra("title", service.getOwner());
                    owner.startActivity(intent);
                });
                break;
            case UNAUTHORIZED:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_initial,
                        null));
                action+=" 未授权";
                prompt = "Click to Apply";
                // The single menu entry asks the clipboard service to apply for sync with this
                // peer.
                menuItems.add(new MenuItem("请求建立剪贴板同步关系", (v)->getScmService().clipboard.apply(service)));
                break;
            case FAULT:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_error,
                        null));
                action+=" 异常";
                view.actionBtn.setOnClickListener(v->showDetail(service));
                break;
            case UNLINKING:
            case STANDBY:
            default:
                view.statImg.setImageDrawable(ResourcesCompat.getDrawable(
                        getContext().getResources(),
                        R.drawable.status_unknown,
                        null));
                action+=" 状态未知";
                prompt = "Waiting";
                break;
        }
        view.actionBtn.setText(action);
        view.promptTxt.setText(prompt);
        // As in the other binders, the menu listener is installed after the switch, and the node
        // name is resolved when the button is clicked.
        if(!menuItems.isEmpty()){
            view.actionBtn.setOnClickListener((v)->{
                Node node = ModelHelper.getInstance().getNode(service.getOwner());
                new MenuDialogFragment(node != null ? node.name : service.getType().Name(), menuItems)
                        .show(owner.getParentFragmentManager(), MenuDialogFragment.TAG);
            });
        }
    }

}
