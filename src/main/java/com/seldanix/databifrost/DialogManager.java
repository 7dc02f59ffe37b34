/*
 * Shows and tracks confirmation dialogs that ask the user to accept or reject a service offered by
 * a node, each with a timeout that reports to the service. show builds the dialog, records it in
 * the shared dialogs list and posts a timeout runnable on the main looper. The accept, reject and
 * dismiss paths remove that pending timeout, and the dismiss listener also drops the list entry.
 * The two lifecycle methods must be called from the host's activity callbacks: saving marks each
 * open dialog in the bundle, and creation with that bundle re-shows dialogs whose activity was
 * destroyed, using the time left.
 */
package com.seldanix.databifrost;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.seldanix.databifrost.activity.BaseActivity;
import com.seldanix.databifrost.common.Utils;
import com.seldanix.databifrost.model.Node;
import com.seldanix.databifrost.model.Service;

import java.time.Instant;
import java.util.ArrayList;

public class DialogManager {
    private static DialogManager instance;

    /**
     * One record per shown dialog; the timeout runnable is kept so the same instance can later be
     * removed from the handler.
     */
    private static class DialogInfo {
        BaseActivity context;
        AlertDialog dialog;
        Node node;
        Service service;
        /**
         * Absolute expiry in epoch seconds, used on rebuild to work out how much time is left.
         */
        long expireTime;
        Runnable timeout;

        public DialogInfo(BaseActivity context, AlertDialog dialog, Node node, Service service, long expireTime, Runnable timeout) {
            this.context = context;
            this.dialog = dialog;
            this.node = node;
            this.service = service;
            this.expireTime = expireTime;
            this.timeout = timeout;
        }
    }

    private final String TAG = "DialogManager";

    /**
     * Timeout runnables run on the UI thread, where dismissing the dialog is allowed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Entries are added in show and leave through the dismiss listener, or through removeIf when
     * the owning activity is finishing or destroyed.
     */
    private final ArrayList<DialogInfo> dialogs = new ArrayList<>();

    public DialogManager() {
    }

    /**
     * Lazily creates the shared instance; synchronized so concurrent first calls create only one.
     */
    public synchronized static DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }

        return instance;
    }

    /**
     * timeout is in seconds, so 50 gives an expireTime of now + 50 and a handler delay of 50000
     * ms.
     */
    private void show(BaseActivity context, Node node, Service service, int timeout) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        setConfirmDialogView(context, builder, node, service);
        setConfirmDialogButton(context, builder, service, (dialog, which) -> {
            // The dialog is found by identity so its pending timeout is removed before DoAccept,
            // and DoTimeout cannot also fire. After a permission detour the listener receives the
            // permission dialog instead, so nothing matches and DoAccept still runs.
            dialogs.stream()
                    .filter(info -> info.dialog == dialog)
                    .findFirst().ifPresent(info -> {
                        mainHandler.removeCallbacks(info.timeout);
                    });

            service.DoAccept();
        }, (dialog, which) -> {
            dialogs.stream()
                    .filter(info -> info.dialog == dialog)
                    .findFirst().ifPresent(info -> {
                        mainHandler.removeCallbacks(info.timeout);
                    });

            service.DoReject();
        });
        // Back presses and outside touches cannot close the dialog, so it ends only by a button,
        // the timeout or cancel.
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();
        final DialogInfo info = new DialogInfo(context, dialog, node, service,
                Instant.now().getEpochSecond() + timeout, () -> {
            // The dismiss listener normally removes the entry; when the activity is going away the
            // dialog is not dismissed, so the entry is removed here instead.
            if (context.isFinishing() || context.isDestroyed()) {
                dialogs.removeIf(info1 -> info1.service == service && info1.node == node);
            } else {
                dialog.dismiss();
            }

            // Runs in both branches, so the service learns of the timeout even when the dialog was
            // not dismissed.
            service.DoTimeout();
        });

        dialogs.add(info);

        // Fires for button presses, the timeout's dismiss and cancel, so those paths share this
        // cleanup.
        dialog.setOnDismissListener(dialog1 -> {
            mainHandler.removeCallbacks(info.timeout);
            dialogs.removeIf(info1 -> info1.dialog == dialog);
            Log.d(TAG, "dismiss dialog: " + node.name + " " + service.getType().Name());
        });

        // Casting to long before multiplying keeps the millisecond value from overflowing int.
        mainHandler.postDelayed(info.timeout, (long) timeout * 1000);

        dialog.show();
    }

    /**
     * Public entry with a fixed 50-second timeout.
     */
    public void show(BaseActivity context, Node node, Service service) {
        show(context, node, service, 50);
        Log.d(TAG, "show dialog: " + node.name + " " + service.getType().Name());
    }

    /**
     * Closes only the first matching dialog and removes its timeout, without calling DoAccept,
     * DoReject or DoTimeout; if nothing matches it does nothing.
     */
    public void cancel(Node node, Service service) {
        dialogs.stream()
                .filter(info -> info.node == node && info.service == service)
                .findFirst().ifPresent(info -> {
                    mainHandler.removeCallbacks(info.timeout);
                    if (info.context.isFinishing() || info.context.isDestroyed()) {
                        dialogs.removeIf(info1 -> info1.service == service && info1.node == node);
                    } else {
                        info.dialog.dismiss();
                    }
                });
    }

    /**
     * The custom title and message are used only when both are non-empty; otherwise the generic
     * text with the node name and service type is used, and any custom image is ignored. The image
     * layout is used only when an image is present.
     */
    private void setConfirmDialogView(@NonNull BaseActivity context, @NonNull final AlertDialog.Builder builder, Node node, Service service) {
        String title = service.getConfirmDlgTitle();
        String message = service.getConfirmDlgMessage();
        if (Utils.isNullOrEmpty(title) || Utils.isNullOrEmpty(message)) {
            builder.setTitle(context.getString(R.string.confirm_title));
            builder.setMessage(context.getString(R.string.confirm_message, node.name, service.getType().Name()));
        } else {
            Bitmap image = service.getConfirmDlgImage();
            if (image != null) {
                View view = context.getLayoutInflater().inflate(R.layout.dialog_with_image, null);
                ImageView imageView = view.findViewById(R.id.image);
                TextView titleView = view.findViewById(R.id.title);
                TextView messageView = view.findViewById(R.id.message);

                titleView.setText(title);
                messageView.setText(message);
                imageView.setImageBitmap(image);

                builder.setView(view);
            } else {
                builder.setTitle(title);
                builder.setMessage(message);
            }
        }
    }

    /**
     * For FileShare and FileDrop, agreeing first checks all-files access. If access is missing on
     * Android R or later, an explanation dialog is shown: its positive button requests the
     * permission and routes the result to onAgree or onDisAgree, and its negative button goes
     * straight to onDisAgree. On older versions a reason notification is shown and the permission
     * is requested directly. Other types pass onAgree through unchanged.
     */
    private void setConfirmDialogButton(@NonNull BaseActivity context, @NonNull final AlertDialog.Builder builder, Service service,
                                        DialogInterface.OnClickListener onAgree, DialogInterface.OnClickListener onDisAgree) {
        Service.ServiceType type = service.getType();
        if (type == Service.ServiceType.FileShare || type == Service.ServiceType.FileDrop) {
            builder.setPositiveButton(R.string.confirm_agree, (dialog, which) -> {
                if (Utils.checkAllFilesAccessPermission()) {
                    onAgree.onClick(dialog, which);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Utils.showPermissionRequestDialog(context,
                                context.getString(R.string.permission_request_title),
                                context.getString(R.string.all_file_permission_request_message),
                                (dialog2, which2) -> {
                                    BaseActivity.OnAllFilesPermissionCallback callback = new BaseActivity.OnAllFilesPermissionCallback() {
                                        @Override
                                        public void onPermissionGranted() {
                                            onAgree.onClick(dialog2, which2);
                                        }

                                        @Override
                                        public void onPermissionDenied() {
                                            onDisAgree.onClick(dialog2, which2);
                                        }
                                    };

                                    context.requestAllFilesAccessPermission(callback);
                                },
                                onDisAgree);
                    } else {
                        Utils.showPermissionReasonNotification(context,
                                context.getString(R.string.permission_title),
                                context.getString(R.string.permission_description));

                        BaseActivity.OnAllFilesPermissionCallback callback = new BaseActivity.OnAllFilesPermissionCallback() {
                            @Override
                            public void onPermissionGranted() {
                                onAgree.onClick(dialog, which);
                            }

                            @Override
                            public void onPermissionDenied() {
                                onDisAgree.onClick(dialog, which);
                            }
                        };

                        context.requestAllFilesAccessPermission(callback);
                    }
                }
            });
        } else {
            builder.setPositiveButton(R.string.confirm_agree, onAgree);
        }
        // Rejection never needs a permission check, so it is wired directly for every type.
        builder.setNegativeButton(R.string.confirm_disagree, onDisAgree);
    }

    /**
     * Keys on node id and service type, so for id 7 and FileShare the key is
     * "DialogManager@7_FileShare". Two dialogs sharing both values share one saved flag.
     */
    private String dialogKey(Node node, Service service) {
        return TAG + "@" + node.getId() + "_" + service.getType().toString();
    }

    /**
     * Restores dialogs only when the flag was saved, the new activity is a BaseActivity and the
     * old owner is destroyed. Iterating over a copy matters because show and removeIf change the
     * list.
     */
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // 重建dialog
            for (DialogInfo info : new ArrayList<>(dialogs)) {
                if (!savedInstanceState.getBoolean(dialogKey(info.node, info.service), false))
                    continue;

                if (!(activity instanceof BaseActivity))
                    continue;

                if (info.context.isDestroyed()) {
                    // With expiry at T+50 and recreation at T+30, timeout is 20, which is above
                    // 10, so the dialog is shown again for 20 s. At T+45 it would be 5, so the
                    // dialog is not shown. The old runnable stays posted, finds the context
                    // destroyed, removes the entry and still calls DoTimeout.
                    int timeout = (int) (info.expireTime - Instant.now().getEpochSecond());
                    if (timeout > 10) {
                        BaseActivity context = (BaseActivity) activity;
                        Node node = info.node;
                        Service service = info.service;

                        // The old timeout and entry are removed first so the stale runnable cannot
                        // call DoTimeout while the rebuilt dialog is open.
                        mainHandler.removeCallbacks(info.timeout);
                        dialogs.removeIf(info1 -> info1 == info);

                        show(context, node, service, timeout);
                        Log.d(TAG, "rebuild dialog: " + info.node.name + " " + info.service.getType().Name());
                    } else {
                        Log.d(TAG, "rebuild dialog ignored: " + info.node.name + " " + info.service.getType().Name());
                    }
                }
            }
        }
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // 保存dialog
        for (DialogInfo info : dialogs) {
            // Only dialogs owned by this exact activity instance are marked, so other activities'
            // dialogs are not rebuilt on this one.
            if (info.context == activity) {
                outState.putBoolean(dialogKey(info.node, info.service), true);
                Log.d(TAG, "save dialog: " + info.node.name + " " + info.service.getType().Name());
            }
        }
    }
}
