/*
 * Keeps text clipboard contents in sync with remote nodes over the SCM protocol. Local changes are
 * caught both by a clipboard-change listener and by a one-second poll on the main handler. A new
 * text that differs from the last one sent, and whose clip label is not this app's package name,
 * is encoded as JSON and pushed to every node whose matching service is AUTHORIZED. Incoming
 * updates reach the SCMJNI.Backend callbacks, are decoded, and are stored per remote node id. If
 * the preference allows, they are also written to the local clipboard under the package-name
 * label, so they are not sent back out. initialize must run first, because it sets
 * clipboardManager.
 */
package com.seldanix.databifrost.service;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

import com.mivevo.jni.SCMJNI;
import com.seldanix.databifrost.ModelHelper;
import com.seldanix.databifrost.MyApplication;
import com.seldanix.databifrost.PreferenceHelper;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.common.Utils;
import com.seldanix.databifrost.model.Clipboard;
import com.seldanix.databifrost.model.Node;
import com.seldanix.databifrost.model.Service;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipboardService extends WorkerService implements SCMJNI.Backend {
    public static final String VERSION = "1.0";
    private static final String TAG = ClipboardService.class.getSimpleName();
    /**
     * The single descriptor of this service: type ClipboardSync, role both, protocol SCM and
     * VERSION. It is used to find the matching Service on each node and is registered with the
     * native layer in initialize.
     */
    private static final Service mine = new Service(Service.ServiceType.ClipboardSync,
            Service.ServiceRole.both, Service.Protocol.SCM, VERSION);
    private ClipboardManager clipboardManager;
    private ClipboardManager.OnPrimaryClipChangedListener clipboardListener;
    /**
     * Last local text already pushed to peers, so that the listener and the poll, which both see
     * the same change, send it only once.
     */
    private String lastClipboardText = "";
    /**
     * One Clipboard record per remote owner id; updateService adds to it only from inside a
     * main-handler post.
     */
    private final ArrayList<Clipboard> clipboards = new ArrayList<>();

    /**
     * Payload carried in a Service's parameter string; only content goes on the wire, as a JSON
     * object with a single "content" key.
     */
    public static class Parameter {
        public int type;
        public String content;
        public Parameter(int type, String content) {
            this.type = type;
            this.content = content;
        }
        /**
         * The decoding constructor leaves content null when the JSON is malformed or lacks
         * "content", and type is always reset to 0 because it is never transmitted.
         */
        public Parameter(String parameter) {
            decode(parameter);
            this.type = 0;
        }
        /**
         * Returns null instead of throwing when JSON building fails, so callers may pass null on
         * as the parameter.
         */
        protected String encode() {
            try {
                JSONObject json = new JSONObject();
                json.put("content", content);
                return json.toString();
            } catch (JSONException e) {
                Log.d(TAG, "Parameter Encode failed: " + e.getMessage());
            }
            return null;
        }
        protected void decode(String parameter) {
            try {
                JSONObject json = new JSONObject(parameter);
                content = json.getString("content");
            } catch (JSONException e) {
                Log.d(TAG, "Parameter Decode failed: " + e.getMessage());
            }
        }
    }

    private final int CLIP_CHECK_INTERVAL = 1000;
    /**
     * Reposts itself after every check, so polling continues until destroy removes it from
     * mainHandler.
     */
    private final Runnable clipCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkIsClipboardChanged();
            mainHandler.postDelayed(this, CLIP_CHECK_INTERVAL);
        }
    };

    @Override
    protected Service mine() { return mine; }


    /**
     * Runs on the executor and silently ignores services of any other type before asking the SCM
     * service to apply.
     */
    public void apply(Service service) {
        executor.submit(() -> {
            if (service.getType() != Service.ServiceType.ClipboardSync) return;
            getScmService().apply(service, false, null, null);
        });
    }
    public void cancel(Service service) {
        executor.submit(() -> {
            if (service.getType() != Service.ServiceType.ClipboardSync) return;
            getScmService().cancel(service, null, null);
        });
    }
    @Override
    public boolean initialize(ExecutorService executor) {
        if (!super.initialize(executor)) return false;
        // Registers this object as the Backend, so the native layer calls checkCompatibility,
        // authorize, updateService and the other callbacks on it for this service.
        SCMJNI.getInstance().register_service_info(mine.toServiceInfo(), this);
        clipboardManager = (ClipboardManager) MyApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The listener and the poll share one check; duplicate notifications are filtered out by
        // lastClipboardText.
        clipboardListener = this::checkIsClipboardChanged;
        clipboardManager.addPrimaryClipChangedListener(clipboardListener);
        // 启动剪贴板状态检测
        checkIsClipboardChanged();
        mainHandler.postDelayed(clipCheckRunnable, CLIP_CHECK_INTERVAL);
        return true;
    }
    @Override
    public void destroy() {
        // The null check covers destroy being called when initialize returned early before
        // clipboardManager was set.
        super.destroy();
        mainHandler.removeCallbacks(clipCheckRunnable);
        if (clipboardManager != null)
            clipboardManager.removePrimaryClipChangedListener(clipboardListener);
    }

    /**
     * Encodes once and sets the same parameter on each node's matching service; nodes without that
     * service, or in any status other than AUTHORIZED, are skipped.
     */
    private void onClipboardChanged(String content) {
        Log.d(TAG, "onClipboardChanged: " + content);
        Parameter para = new Parameter(0, content);
        for (Node node : ModelHelper.getInstance().getNodes()) {
            Service service = node.getService(mine.getType(), mine.getProtocol());
            if (service != null && (service.getStatus() == Service.Status.AUTHORIZED)) {
                service.setParameter(para.encode());
                getScmService().update(service, null, null);
            }
        }
    }

    // 检测剪贴板状态
    private void checkIsClipboardChanged() {
        if (!clipboardManager.hasPrimaryClip()) return;
        // lastClipboardText is not updated on this early return. Text copied while no peer is
        // authorized is therefore sent at the first check after one becomes authorized, provided
        // it still differs.
        if (ModelHelper.getInstance().getAuthedServices(mine.getType()).isEmpty()) return;
        try {
            ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData == null || clipData.getItemCount() <= 0) return;
            CharSequence description = clipData.getDescription().getLabel();
            // 如果是从本应用写过去的，则不处理
            if (description == null || !Objects.equals(description, MyApplication.getAppContext().getPackageName())) {
                // Only the first item's text is used; a non-text item yields null and is ignored.
                CharSequence content = clipData.getItemAt(0).getText();
                if (content != null) {
                    String cliptext = content.toString();
                    // 当剪贴板内容改变时
                    if (!Objects.equals(cliptext, this.lastClipboardText)) {
                        onClipboardChanged(cliptext);
                        this.lastClipboardText = cliptext;
                    }
                }
            }
        } catch (Exception ex) {
            // Exceptions are logged and swallowed; the poll reposts itself anyway after the call
            // returns.
            Log.e(TAG, "checkIsClipboardChanged exception: " + ex.getMessage());
        }
    }

    /**
     * Must run where clipboardManager is set. It skips the write when the first item already
     * equals the content, and otherwise labels the new clip with the package name so
     * checkIsClipboardChanged ignores it.
     */
    public void writeClipboard(String content) {
        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData != null && clipData.getItemCount() > 0) {
            CharSequence text = clipData.getItemAt(0).getText();
            if (text != null && Objects.equals(text, content)) return;
        }
        clipData = ClipData.newPlainText(MyApplication.getAppContext().getPackageName(), content);
        clipboardManager.setPrimaryClip(clipData);
    }

    public Clipboard getClipboard(String owner) {
        // Returns the first record whose owner equals the given id, or null if there is none.
        return clipboards.stream().filter(c -> c.getOwner().equals(owner)).findFirst().orElse(null);
    }

    @Override
    public String url() { return null; }
    @Override
    protected void onServiceFound(Service service) {}
    @Override
    protected void onServiceLost(Service service) {}
    @Override
    public int checkCompatibility(SCMJNI.NodeInfo remoteInfo, SCMJNI.ServiceInfo remoteService) {
        // Versions are compared as floats, so "1.10" parses to 1.1 and ranks below "1.2". Returns
        // SUCCESS when remote is at least 1.0, SERVICE_MISMATCH when lower, and SYSTEM_ERROR when
        // unparseable.
        float remoteVersion, localVersion;
        try {
            remoteVersion = Float.parseFloat(remoteService.version);
            localVersion = Float.parseFloat(VERSION);
        } catch (NumberFormatException e) {
            return SCMJNI.Status.SYSTEM_ERROR;
        }
        return (remoteVersion >= localVersion) ? SCMJNI.Status.SUCCESS : SCMJNI.Status.SERVICE_MISMATCH;
    }
    @Override
    public int authorize(SCMJNI.NodeInfo remoteNode, SCMJNI.ServiceInfo remoteService) {
        Node node = ModelHelper.getInstance().getNode(remoteNode.id);
        if (node == null) return SCMJNI.Status.NODE_NOT_EXIST;
        Service service = node.getService(mine.getType(), mine.getProtocol());
        if (service == null) {
            Log.e(TAG, "can not find service, type: " + mine.getType() +
                    ", protocol: " + mine.getProtocol());
            return SCMJNI.Status.UNKNOWN;
        }
        if (service.getStatus() == Service.Status.AUTHORIZED) {
            Log.e(TAG, "service already authorized, id: " + remoteNode.id +
                    ", type: " + mine.getType());
            return SCMJNI.Status.SUCCESS;
        }
        MyApplication application = (MyApplication)MyApplication.getAppContext();
        service.setConfirmDlgTitle(application.getString(R.string.confirm_title_clipboard_sync));
        service.setConfirmDlgMessage(application.getString(R.string.confirm_message_clipboard_sync, node.name));
        // Any code other than SUCCESS, including a refusal, leaves the service marked
        // unauthorized.
        int resultCode = application.showUserConfirmDialog(node, service);
        if (resultCode == SCMJNI.Status.SUCCESS) {
            service.setAuthorized();
        } else {
            service.setUnauthorized();
        }
        return resultCode;
    }
    @Override
    public int deauthorize(SCMJNI.NodeInfo remoteNode, SCMJNI.ServiceInfo remoteService) {
        Node node = ModelHelper.getInstance().getNode(remoteNode.id);
        if (node != null) {
            Service service = node.getService(mine.getType(), mine.getProtocol());
            if (service != null) {
                // A pending confirmation is cancelled and its dialog dismissed before the service
                // is marked unauthorized. Returns SUCCESS even when node or service is missing.
                if (service.getStatus() == Service.Status.CONFIRMING) {
                    service.DoCancel();
                    ((MyApplication)MyApplication.getAppContext()).cancelUserConfirmDialog(
                            node, service);
                }
                service.setUnauthorized();
            }
        }
        return SCMJNI.Status.SUCCESS;
    }
    @Override
    protected int startServer() { return 0; }
    @Override
    protected int stopServer() { return 0; }
    @Override
    public int launchService(SCMJNI.NodeInfo remoteNode, SCMJNI.ServiceInfo remoteService) {
        // Launching needs no work here and is always accepted.
        return SCMJNI.Status.SUCCESS;
    }
    @Override
    public int updateService(SCMJNI.NodeInfo remoteNode, SCMJNI.ServiceInfo remoteService) {
        Log.d(TAG, "updateService: " + remoteService.parameter);
        Node node = ModelHelper.getInstance().getNode(remoteNode.id);
        // Codes: NODE_NOT_EXIST unknown node, SERVICE_MISMATCH no service, INVALID_PARAMETERS
        // empty or undecodable content. Returns SUCCESS before the content is actually stored.
        if (node == null) return SCMJNI.Status.NODE_NOT_EXIST;
        Service service = node.getService(mine.getType(), mine.getProtocol());
        if (service == null) return SCMJNI.Status.SERVICE_MISMATCH;
        Parameter para = new Parameter(remoteService.parameter);
        if (Utils.isNullOrEmpty(para.content)) return SCMJNI.Status.INVALID_PARAMETERS;
        // Storing and writing are done on the main thread, where writeClipboard and the clipboards
        // list are used.
        mainHandler.post(() -> {
            Clipboard clipboard = getClipboard(remoteNode.id);
            if (clipboard != null) clipboard.saveContent(para.content);
            else {
                // The first content from a node creates its record; later content overwrites it
                // through saveContent.
                clipboard = new Clipboard(remoteNode.id);
                clipboard.saveContent(para.content);
                clipboards.add(clipboard);
            }
            // requireNonNull throws inside the post if PreferenceHelper has no instance. When the
            // preference is off, content is only kept in the per-node record.
            if (Objects.requireNonNull(PreferenceHelper.getInstance()).getWriteClipBoard()) {
                writeClipboard(para.content);
            }
        });
        return SCMJNI.Status.SUCCESS;
    }
}
