/*
 * Runs as a foreground service that drives the native SCM discovery layer and keeps the shared
 * ModelHelper node list in step with it. initialize() must run once after onCreate: it sets up
 * native state, builds the local node from the worker services that initialize successfully, and
 * starts the native loop on a background thread with scmCallBack. Native found and lost events go
 * to the workers whose service type matches, update ModelHelper, then reach registered CallBack
 * listeners on the main thread. apply, cancel, request and update make native calls on a
 * five-thread pool and report through main-thread hooks. The discovery state moves from SCANNING
 * to NODE_FOUND or NO_NODE_FOUND.
 */
package com.seldanix.databifrost.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.mivevo.jni.SCMJNI;
import com.tencent.bugly.crashreport.CrashReport;
import com.seldanix.databifrost.BuildConfig;
import com.seldanix.databifrost.FileManager;
import com.seldanix.databifrost.ModelHelper;
import com.seldanix.databifrost.MyApplication;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.UpdateHelper;
import com.seldanix.databifrost.common.Utils;
import com.seldanix.databifrost.model.Node;
import com.seldanix.databifrost.model.ResourceSet;
import com.seldanix.databifrost.model.ResourceStatus;
import com.seldanix.databifrost.model.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class SCMService extends ForegroundService {

    private final String TAG = SCMService.class.getSimpleName();

    public enum State {
        NETWORK_OFF,
        SCANNING,
        NODE_FOUND,
        NO_NODE_FOUND
    }

    private String dataPath;
    private final String SCM_CHANNEL_ID = SCMService.class.getName();

    /**
     * Ends a scan: posted for 10 seconds after SCANNING is entered, it picks NO_NODE_FOUND for an
     * empty node list and NODE_FOUND otherwise.
     */
    private final Runnable finishScanningRunnable = () -> {
        ModelHelper helper = ModelHelper.getInstance();
        List<Node> nodes = helper.getNodes();
        if (nodes.isEmpty()) {
            setCurrentState(SCMService.State.NO_NODE_FOUND);
        } else {
            setCurrentState(State.NODE_FOUND);
        }
    };

    /**
     * Returns at once when the state is unchanged, so entering SCANNING again does not post a
     * second timeout. Entering SCANNING schedules the 10 000 ms scan end, and any other state
     * removes it. For example, a node found 3 s into a scan sets NODE_FOUND, and the pending
     * runnable is removed before it can fire.
     */
    private void setCurrentState(SCMService.State state) {
        ModelHelper helper = ModelHelper.getInstance();
        if (helper.getCurrentState() == state) return;

        helper.setCurrentState(state);
        if (state == State.SCANNING)
            mainHandler.postDelayed(finishScanningRunnable, 10 * 1000);
        else
            mainHandler.removeCallbacks(finishScanningRunnable);
    }

    /**
     * Parameterless completion hook that apply, cancel, request and update post to the main
     * thread.
     */
    public interface CallbackInterface {
        void Do();
    }

    /**
     * Listener for node changes; each method is invoked through mainHandler on the main thread.
     */
    public interface CallBack {
        void onNodeFound(Node node);

        void onNodeLost(Node node);

        void onNodeUpdate(String id);
    }

    /**
     * A copy-on-write set lets listeners be added or removed from any thread while the main thread
     * iterates it. A listener added twice is held once.
     */
    private final CopyOnWriteArraySet<CallBack> callBacks = new CopyOnWriteArraySet<>();

    public void addCallBack(CallBack callBack) {
        callBacks.add(callBack);
    }

    public void removeCallBack(CallBack callBack) {
        callBacks.remove(callBack);
    }

    private static final String ACCEPT_ACTION = "ACCEPT_ACTION";
    private static final String REJECT_ACTION = "REJECT_ACTION";

    /**
     * Receives the accept and reject notification actions. A null intent, a null action or any
     * other action is ignored, and each known action only shows a short toast.
     */
    public static class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                case ACCEPT_ACTION:
                    Toast.makeText(context, "Accepted", Toast.LENGTH_SHORT).show();
                    break;
                case REJECT_ACTION:
                    Toast.makeText(context, "Rejected", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Handles native SCM events. Model changes are made in the calling thread, while listener
     * notifications and state changes are posted to mainHandler.
     */
    private class ScmCallBack implements SCMJNI.CallBack {
        @Override
        public void onStart(String id) {
            Log.i(TAG, "scm start, id: " + id);
            // Stores the address the native layer reports for this node; getMyIP() returns it, and
            // WebDAVService binds its server to it.
            me.setIp(SCMJNI.getInstance().get_my_node_info().ip);
            lastDiscoveryTime.set(System.currentTimeMillis());
        }

        @Override
        public void onExit(int ret) {
            if (ret == SCMJNI.Status.SUCCESS) {
                Log.i(TAG, "scm stop normally");
            } else {
                Log.w(TAG, "scm stop with error: " + ret);
            }

            // requireNonNull makes a null remotes value throw here instead of being skipped.
            FileManager manager = FileManager.getInstance();
            ResourceSet[] sets = Objects.requireNonNull(manager.getRemotes().getValue()).toArray(new ResourceSet[0]);
            for (ResourceSet set : sets) {
                set.setStat(ResourceStatus.NONE);
            }

            // On the main thread, each node is removed from the model and reported lost to every
            // listener.
            mainHandler.post(() -> {
                for (Node node : ModelHelper.getInstance().getNodes()) {
                    ModelHelper.getInstance().getNodes().remove(node);
                    for (CallBack callback : callBacks) {
                        callback.onNodeLost(node);
                    }
                }
            });

            // stop() runs after both normal and failed exits, so stop_scm is called in either
            // case.
            SCMService.this.stop();
        }

        @Override
        public void onLost(SCMJNI.NodeInfo nodeInfo) {
            // Nodes missing from the model are ignored, so a lost event for an unknown or already
            // removed id changes nothing.
            Node node = ModelHelper.getInstance().getNode(nodeInfo.id);
            if (node == null) return;

            // Each service of the lost node goes to every worker whose own service type matches,
            // before the node leaves the model.
            for (Service service : node.getServices()) {
                for (WorkerService worker : workers) {
                    if (worker.mine().getType() == service.getType()) {
                        worker.onServiceLost(service);
                    }
                }
            }
            ModelHelper.getInstance().removeNode(node);

            // When this was the last node, the state becomes NO_NODE_FOUND, which also removes any
            // pending scan timeout.
            mainHandler.post(() -> {
                for (CallBack callback : callBacks) {
                    callback.onNodeLost(node);
                }
                if (ModelHelper.getInstance().getNodes().isEmpty()) {
                    setCurrentState(State.NO_NODE_FOUND);
                }
            });

            // Only resource sets belonging to the lost node's id are reset to NONE.
            FileManager manager = FileManager.getInstance();
            ResourceSet[] sets = manager.getRemotes(nodeInfo.id);
            for (ResourceSet set : sets) {
                set.setStat(ResourceStatus.NONE);
            }
        }

        @Override
        public void onFound(SCMJNI.NodeInfo nodeInfo) {
            // A node already in the model is not rebuilt, so repeated found events for the same id
            // are dropped.
            if (ModelHelper.getInstance().getNode(nodeInfo.id) != null) {
                return;
            }

            SCMJNI.ServiceInfo[] serviceInfos = SCMJNI.getInstance().get_service_infos(nodeInfo.id);
            // A null service list becomes empty, so the node is still added but with no services.
            if (serviceInfos == null) serviceInfos = new SCMJNI.ServiceInfo[0];
            // The third argument turns each update of this node into an onNodeUpdate(id) call on
            // every listener, posted to the main thread.
            Node node = new Node(nodeInfo, serviceInfos, id -> mainHandler.post(() -> {
                for (CallBack callback : callBacks) {
                    callback.onNodeUpdate(id);
                }
            }));

            // Workers learn of matching services before the node is added to the model and before
            // listeners are told.
            for (Service service : node.getServices()) {
                for (WorkerService worker : workers) {
                    if (worker.mine().getType() == service.getType()) {
                        worker.onServiceFound(service);
                    }
                }
            }

            ModelHelper.getInstance().addNode(node);
            mainHandler.post(() -> {
                for (CallBack callback : callBacks) {
                    callback.onNodeFound(node);
                }
                // NODE_FOUND also removes a pending scan timeout, so a scan that finds a node ends
                // early.
                setCurrentState(State.NODE_FOUND);
            });
        }

        @Override
        public void onEvent(int code, String message) {

        }
    }

    /**
     * Handler on the main looper; every listener call, state change and completion hook in this
     * class is posted through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Worker services; only those whose initialize succeeds join workers and the local node's
     * service list.
     */
    public final WebDAVService webdav = new WebDAVService();
    public final ClipboardService clipboard = new ClipboardService();
    public final FileSyncService fileSync = new FileSyncService();
    public final FileDropService filedrop = new FileDropService();

    /**
     * Local node with empty name and id until initialize replaces it.
     */
    private Node me = new Node(Node.DeviceType.Others, "", "");

    @Override
    public void onCreate() {
        super.setNotification(1001, getString(R.string.app_name) + "正在运行",
                "请保持本应用在屏幕运行，以避免App休眠，影响正常服务。");
        super.onCreate();

        // initialize() passes dataPath to the native init, so it must be called after onCreate.
        dataPath = getFilesDir().getPath();
        MyApplication application = (MyApplication) getApplicationContext();
        application.registerScmService(this);
    }

    @Override
    public void onDestroy() {
        MyApplication application = (MyApplication) getApplicationContext();
        application.unregisterScmService();

        UpdateHelper updateHelper = UpdateHelper.getInstance();
        updateHelper.stopUpdateCheckTimer();

        // The native loop is told to stop before shutdownNow, which discards queued pool tasks and
        // interrupts running ones; completion hooks from those tasks may then never be posted.
        this.stop();
        this.executor.shutdownNow();

        this.webdav.destroy();
        this.clipboard.destroy();
        this.filedrop.destroy();
        this.fileSync.destroy();

        super.onDestroy();
    }

    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel(SCM_CHANNEL_ID, getString(R.string.scm_service_notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription(getString(R.string.scm_service_notification_channel_description));
        notificationManager.createNotificationChannel(notificationChannel);
    }

    private void sendAuthorizeNotification(Service service) {
        int immutableFlag = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            immutableFlag = PendingIntent.FLAG_IMMUTABLE;
        } else {
            immutableFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        Intent acceptIntent = new Intent(this, ActionReceiver.class);
        acceptIntent.setAction(ACCEPT_ACTION);
        PendingIntent acceptPendingIntent = PendingIntent.getBroadcast(this, 0, acceptIntent, immutableFlag);

        Intent rejectIntent = new Intent(this, ActionReceiver.class);
        rejectIntent.setAction(REJECT_ACTION);
        PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(this, 1, rejectIntent, immutableFlag);

        Node owner = ModelHelper.getInstance().getNode(service.getOwner());
        String deviceName = owner.name;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, SCM_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.confirm_title))
                .setContentText(deviceName + " 请求" + service.getType().Name() + "服务")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .addAction(0, getString(R.string.confirm_agree), acceptPendingIntent)
                .addAction(0, getString(R.string.confirm_disagree), rejectPendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1002, builder.build());
    }

    private boolean checkNotificationChannelAllowsBanners(String channelId) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
        if (notificationChannel != null) {
            boolean isEnabled = notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            boolean isHeadsUpSetting = notificationChannel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT;

            return isEnabled && isHeadsUpSetting;
        }
        return false;
    }


    /**
     * Set only at the end of a successful initialize, so a failed native init leaves it false and
     * initialize can be called again.
     */
    private boolean initialized = false;

    public boolean initialized() {
        return initialized;
    }

    public void initialize() {
        if (initialized) {
            Log.w(TAG, "SCMService already initialized.");
            return;
        }

        // Native init gets the files directory; on failure the code is logged and shown in a long
        // toast, and nothing else is set up.
        int result = SCMJNI.getInstance().init_scm(dataPath, -1);
        if (result != SCMJNI.Status.SUCCESS) {
            Log.e(TAG, "scm init failed: " + result);
            Toast.makeText(this, "scm init failed: " + result, Toast.LENGTH_LONG).show();
            return;
        }

        Context context = getApplicationContext();

        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        strategy.setDeviceModel(Build.MODEL);
        // The crash-report channel falls back to a fixed name when BuildConfig.CHANNEL is empty,
        // then is upper-cased.
        strategy.setAppChannel((TextUtils.isEmpty(BuildConfig.CHANNEL) ? "ACME SOFT" : BuildConfig.CHANNEL).toUpperCase());
        // Crash reports are keyed by the native node id.
        strategy.setDeviceID(SCMJNI.getInstance().get_my_node_info().id);
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy);

        // The local node is rebuilt with this device's type, name and native node id.
        me = new Node(Utils.getDeviceType(), Utils.getDeviceName(), SCMJNI.getInstance().get_my_node_info().id);

        // Each worker gets the shared pool. Only a worker whose initialize returns true advertises
        // its service on the local node and receives found and lost events.
        if (filedrop.initialize(executor)) {
            me.addService(filedrop.mine());
            workers.add(filedrop);
        }

        if (fileSync.initialize(executor)) {
            me.addService(fileSync.mine());
            workers.add(fileSync);
        }

        if (clipboard.initialize(executor)) {
            me.addService(clipboard.mine());
            workers.add(clipboard);
        }

        if (webdav.initialize(executor)) {
            me.addService(webdav.mine());
            workers.add(webdav);
        }

        // Publishes the local type and name to the native layer before the loop starts.
        SCMJNI.getInstance().set_my_node_info(me.type.toString(), me.name);
        SCMJNI.getInstance().set_my_ip("0.0.0.0");

        // start() returns at once; onStart and node events arrive later from the native loop.
        this.start();

        // Entering SCANNING arms the 10-second scan timeout.
        setCurrentState(State.SCANNING);

        // The update check timer runs only when the build channel is empty; onDestroy stops it.
        if (TextUtils.isEmpty(BuildConfig.CHANNEL)) {
            UpdateHelper updateHelper = UpdateHelper.getInstance();
            updateHelper.startUpdateCheckTimer();
        }
        initialized = true;
        Log.d(TAG, "initialize, debug flag = " + BuildConfig.DEBUG);
    }

    /**
     * fileSync.launch() and start_scm both run on a new thread, in that order. Return codes
     * SUCCESS and SYSTEM_ALREADY_RUNNING are not logged as errors.
     */
    protected void start() {
        Thread thread = new Thread(() -> {
            fileSync.launch();

            int result = SCMJNI.getInstance().start_scm(scmCallBack);
            if (result != SCMJNI.Status.SUCCESS && result != SCMJNI.Status.SYSTEM_ALREADY_RUNNING) {
                Log.w(TAG, "scm error, errno = " + result);
            }
        });
        thread.start();
    }

    protected void stop() {
        SCMJNI.getInstance().stop_scm();
    }

    /**
     * Runs on the pool. The status goes from applying to authorized or unauthorized. Result
     * USER_CANCELED leaves the service unauthorized but shows no failure message and skips
     * onFailed. Callbacks run on the main thread.
     */
    public void apply(Service service, boolean needAuth, CallbackInterface onSuccess, CallbackInterface onFailed) {
        executor.submit(() -> {
            service.setApplying();
            SCMJNI.ServiceInfo serviceInfo = service.toServiceInfo();
            int result = SCMJNI.getInstance().apply_service(service.getOwner(), serviceInfo, needAuth);
            Log.d(TAG, "apply service from " + service.getOwner() + ", type: " + serviceInfo.type + ", result: " + result);
            if (result == SCMJNI.Status.SUCCESS) {
                service.setAuthorized();
                if (onSuccess != null) {
                    mainHandler.post(onSuccess::Do);
                }
            } else {
                service.setUnauthorized();
                if (result != SCMJNI.Status.USER_CANCELED) {
                    MyApplication application = (MyApplication) getApplication();
                    application.showApplyFailedMessage(result, service);
                    if (onFailed != null) {
                        mainHandler.post(onFailed::Do);
                    }
                }
            }
        });
    }

    /**
     * Owner and service info are read on the caller's thread before submitting, while apply,
     * request and update read them on the pool. The service ends unauthorized whatever the native
     * result.
     */
    public void cancel(Service service, CallbackInterface onSuccess, CallbackInterface onFailed) {
        String owner = service.getOwner();
        SCMJNI.ServiceInfo serviceInfo = service.toServiceInfo();
        executor.submit(() -> {
            int result = SCMJNI.getInstance().cancel_service(owner, serviceInfo);
            Log.d(TAG, "cancel service: " + service + ", result; " + result);

            service.setUnauthorized();

            if (result == SCMJNI.Status.SUCCESS) {
                if (onSuccess != null) {
                    mainHandler.post(onSuccess::Do);
                }
            } else {
                if (onFailed != null) {
                    mainHandler.post(onFailed::Do);
                }
            }
        });
    }

    /**
     * On SUCCESS the native call fills serviceInfo.url, which is copied onto the service; on
     * failure the service's URL is left unchanged.
     */
    public void request(Service service, CallbackInterface onSuccess, CallbackInterface onFailed) {
        executor.submit(() -> {
            SCMJNI.ServiceInfo serviceInfo = service.toServiceInfo();
            int result = SCMJNI.getInstance().request_service(service.getOwner(), serviceInfo);

            if (result == SCMJNI.Status.SUCCESS) {
                service.setUrl(serviceInfo.url);
                if (onSuccess != null) {
                    mainHandler.post(onSuccess::Do);
                }
            } else {
                if (onFailed != null) {
                    mainHandler.post(onFailed::Do);
                }
            }
            Log.d(TAG, "request service: " + service + ", result; " + result);
        });
    }

    /**
     * The service's status is never changed here; only the hooks report the result.
     */
    public void update(Service service, CallbackInterface onSuccess, CallbackInterface onFailed) {
        executor.submit(() -> {
            int result = SCMJNI.getInstance().update_service(service.getOwner(), service.toServiceInfo());

            Log.d(TAG, "update service: " + service + ", result; " + result);

            if (result == SCMJNI.Status.SUCCESS) {
                if (onSuccess != null) {
                    mainHandler.post(onSuccess::Do);
                }
            } else {
                if (onFailed != null) {
                    mainHandler.post(onFailed::Do);
                }
            }
        });
    }

    /**
     * Returns an empty string when me is null.
     */
    public String getMyID() {
        return (me != null) ? me.getId() : "";
    }

    public String getMyIP() {
        return (me != null) ? me.getIp() : "";
    }

    /**
     * One handler object is passed to start_scm on every start.
     */
    private final ScmCallBack scmCallBack = new ScmCallBack();
    /**
     * Filled only by initialize; found and lost events go to these workers in the order they were
     * added.
     */
    private final ArrayList<WorkerService> workers = new ArrayList<>();
    /**
     * Five-thread pool shared by this class and every worker through initialize; onDestroy shuts
     * it down.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(5);
    private final AtomicLong lastDiscoveryTime = new AtomicLong(0);

}
