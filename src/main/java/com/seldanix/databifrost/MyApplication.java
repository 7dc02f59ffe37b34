/*
 * Application object that holds state shared by all screens. It registers a Glide loader for
 * FileItem, tracks the last resumed activity and whether a MainActivity was ever created, passes
 * activity creation and state saving to DialogManager, and holds the current SCMService. Its
 * central job is a blocking bridge: showUserConfirmDialog parks a worker thread on the Service's
 * monitor while the main thread shows the confirm dialog, and the dialog's callbacks wake it with
 * a status code. showApplyFailedMessage then turns a non-success code into an alert on the current
 * activity.
 */
package com.seldanix.databifrost;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.bumptech.glide.Glide;
import com.mivevo.jni.SCMJNI;
import com.seldanix.databifrost.activity.BaseActivity;
import com.seldanix.databifrost.activity.MainActivity;
import com.seldanix.databifrost.glide.FileItemModelLoader;
import com.seldanix.databifrost.model.FileItem;
import com.seldanix.databifrost.model.Node;
import com.seldanix.databifrost.model.Service;
import com.seldanix.databifrost.service.SCMService;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class MyApplication extends Application {
    /**
     * Set in onCreate and read by getAppContext, so calling getAppContext before the application
     * is created throws a NullPointerException.
     */
    private static MyApplication instance;
    /**
     * Assigned only in onActivityResumed, so this holds the last resumed activity, which may since
     * have been paused or destroyed. Readers on the main thread check its type or isDestroyed
     * before using it.
     */
    public Activity currentActivity;

    private final String TAG = "MyApplication";

    /**
     * An atomic reference, so a service registered or unregistered on one thread is seen by
     * getScmService on any other thread.
     */
    private final AtomicReference<SCMService> scmServiceRef = new AtomicReference<>();
    private int activityCount = 0;
    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread, where dialogs
     * must be built.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set once any MainActivity is created in this process. FileDropActivity reads it to decide
     * whether to end the process.
     */
    public boolean isMainActivityLaunched = false;
    public boolean backgroundFlag = false;

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        instance = this;
        // Prepending places FileItemModelLoader ahead of loaders already registered for the same
        // types, so a Glide request made with a FileItem model is served as an InputStream by this
        // factory.
        Glide.get(this).getRegistry().prepend(FileItem.class, InputStream.class, new FileItemModelLoader.Factory());

        // 监听 App 生命周期状态
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                Log.d(TAG, "Application onStart");
            }

            @Override
            public void onStop(@NonNull LifecycleOwner owner) {
                Log.d(TAG, "Application onStop");
                // ProcessLifecycleOwner sends onStop when the app as a whole leaves the
                // foreground. The flag is set here and is not cleared anywhere in this class.
                backgroundFlag = true;
            }

            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
                Log.d(TAG, "Application onResume");
            }

            @Override
            public void onPause(@NonNull LifecycleOwner owner) {
                Log.d(TAG, "Application onPause");
            }
        });

        // 注册 Activity 生命周期回调
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
                // Incremented here and decremented in onActivityDestroyed, so it counts activities
                // that have been created but not yet destroyed.
                activityCount++;
                Log.d(TAG, "Activity created: " + activity.getClass().getSimpleName() + ", activityCount=" + activityCount);
                if (activity instanceof MainActivity) {
                    isMainActivityLaunched = true;
                }
                // DialogManager receives every created activity with its bundle, and each
                // saved-state bundle through onActivitySaveInstanceState below.
                DialogManager.getInstance().onActivityCreated(activity, bundle);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                Log.d(TAG, "Activity started: " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                Log.d(TAG, "Activity resumed: " + activity.getClass().getSimpleName());
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                Log.d(TAG, "Activity paused: " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                Log.d(TAG, "Activity stopped: " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
                Log.d(TAG, "Activity save instanceState: " + activity.getClass().getSimpleName());
                DialogManager.getInstance().onActivitySaveInstanceState(activity, bundle);
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                activityCount--;
                Log.d(TAG, "Activity destroyed: " + activity.getClass().getSimpleName() + ", activityCount=" + activityCount);
            }
        });
    }

    @Override
    public void onTerminate() {
        Log.d(TAG, "onTerminate");
        // Android calls onTerminate only in emulated processes and never on production devices, so
        // this cleanup cannot be relied on.
        FileManager.getInstance().destroy();
        super.onTerminate();
    }


    public void registerScmService(SCMService service) {
        scmServiceRef.set(service);
    }

    public void unregisterScmService() {
        scmServiceRef.set(null);
    }

    @Nullable
    public SCMService getScmService() {
        // Returns null before the first registerScmService call and after unregisterScmService.
        return scmServiceRef.get();
    }

    // 结果：SUCCESS 同意，REFUSED 拒绝，TIMEOUT 超时，USER_CANCELED 申请方取消，SYSTEM_NOT_READY 无法弹出确认框
    public int showUserConfirmDialog(Node node, final Service service) {
        // Blocks the calling thread for up to 60 s until a callback or the main-thread check sets
        // a result. It must not run on the main thread, since the posted dialog cannot be shown
        // while that thread waits. The result starts at TIMEOUT, so a wait that ends without a
        // callback reports a timeout.
        AtomicInteger confirmResult = new AtomicInteger(SCMJNI.Status.TIMEOUT);
        // The monitor stays held while the callbacks are installed and the dialog is posted. The
        // callbacks and the main-thread check also lock on service, so none of them can set a
        // result or notify until wait below releases the monitor. A notify therefore cannot arrive
        // before the wait and be lost.
        synchronized (service){
            // confirmResult is an AtomicInteger because the lambdas may capture only an
            // effectively final local and they write it from other threads. A callback that runs
            // after this method returns still changes the value, but it no longer affects the
            // result already returned.
            service.setConfirming(
                    ()->{
                        synchronized (service) {
                            confirmResult.set(SCMJNI.Status.SUCCESS);
                            service.notifyAll();
                            Log.d(TAG, "user agreed, node：" + node + ", service: " + service);
                        }
                    },
                    ()->{
                        synchronized (service){
                            confirmResult.set(SCMJNI.Status.REFUSED);
                            service.notifyAll();
                            Log.d(TAG, "user disagreed, node：" + node + ", service: " + service);
                        }
                    },
                    ()->{
                        synchronized (service){
                            confirmResult.set(SCMJNI.Status.TIMEOUT);
                            service.notifyAll();
                            Log.d(TAG, "auth timeout, node：" + node + ", service: " + service);
                        }
                    },
                    ()->{
                        synchronized (service) {
                            confirmResult.set(SCMJNI.Status.USER_CANCELED);
                            service.notifyAll();
                            Log.d(TAG, "applier cancel, node：" + node + ", service: " + service);
                        }
                    }
            );
            mainHandler.post(() -> {
                // A screen that is not a BaseActivity, or no resumed screen at all, cannot host
                // the dialog, so the caller is woken at once with SYSTEM_NOT_READY.
                if (currentActivity instanceof BaseActivity) {
                    DialogManager.getInstance().show((BaseActivity) currentActivity, node, service);
                } else {
                    synchronized (service) {
                        confirmResult.set(SCMJNI.Status.SYSTEM_NOT_READY);
                        service.notifyAll();
                    }
                }
            });

            try {
                long timeoutMillis = 60 * 1000;
                // A single wait with no loop: an interrupt or the 60 s limit returns whatever
                // result is set, normally the initial TIMEOUT.
                service.wait(timeoutMillis);
            } catch (InterruptedException e) {
                Log.e(TAG, "exception while waiting for user confirmation: " + e);
            }
        }
        // The result is read after the monitor is released. For example, a tap on agree at 10 s
        // sets SUCCESS and notifies, so wait returns and SUCCESS is returned.
        return confirmResult.get();
    }


    /**
     * Passes the pair on to DialogManager.cancel. A caller blocked in showUserConfirmDialog wakes
     * early only if one of the callbacks installed through setConfirming runs.
     */
    public void cancelUserConfirmDialog(Node node, Service service){
        DialogManager.getInstance().cancel(node, service);
    }

    /**
     * Codes SUCCESS (agreed) and USER_CANCELED (canceled by the applier) show nothing. Codes
     * REFUSED, TIMEOUT and SYSTEM_BUSY get specific texts, and any other code such as
     * SYSTEM_NOT_READY gets the generic message with the number.
     */
    public void showApplyFailedMessage(int confirmResult, Service service) {
        // 同意或取消就不用提示了
        if (confirmResult == SCMJNI.Status.SUCCESS || confirmResult == SCMJNI.Status.USER_CANCELED) return;

        // Posted to the main thread because it looks up the node and builds a dialog. The owner's
        // node name is used in brackets when it is found, and a generic word for the other side
        // otherwise. For example, REFUSED for a node named X gives the refusal text containing
        // [X], while SYSTEM_NOT_READY keeps the default text ending in its number.
        mainHandler.post(() -> {
            Node node = ModelHelper.getInstance().getNode(service.getOwner());
            String nodeName = node != null ? "[" + node.name + "]" : "对方";
            String msg = "向" + nodeName + "请求失败[" + confirmResult + "]";
            if (confirmResult == SCMJNI.Status.REFUSED) {
                msg = nodeName + "拒绝了你的请求";
            } else if(confirmResult == SCMJNI.Status.TIMEOUT){
                msg = "等待" + nodeName + "确认超时";
            } else if (confirmResult == SCMJNI.Status.SYSTEM_BUSY) {
                msg = nodeName + "系统忙，稍后再试";
            }

            // Built on the main thread, on whichever activity was last resumed at that moment; with
            // none resumed yet, or that one destroyed, there is no window to show it on.
            if (currentActivity == null || currentActivity.isDestroyed()) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
            builder.setTitle("请求失败");
            builder.setMessage(msg);
            builder.setPositiveButton("确认", null);
            builder.setCancelable(true);
            builder.create().show();
        });
    }
}
