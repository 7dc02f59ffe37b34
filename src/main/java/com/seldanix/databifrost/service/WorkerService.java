/*
 * Base class for a background server with a start/stop lifecycle. start() moves status from
 * STOPPED to STARTING and runs the subclass's startServer() on a new thread. The subclass reports
 * readiness through onServerStart(), which sets SERVING, records the listen address, wakes threads
 * blocked in startForUrl() and posts onServerStart to each registered callback on the main thread.
 * Status returns to STOPPED only after startServer() returns, and that change is posted to the
 * main thread.
 */
package com.seldanix.databifrost.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.seldanix.databifrost.MyApplication;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.model.Service;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;

public abstract class WorkerService {
    public enum Status {
        STOPPED, STARTING, SERVING
    }

    public interface CallBack {
        void onServerStart();
        void onServerStop(String msg);
        default void onClientConnect(String account, String host) {
            Log.d("WorkerService", "account '" + account + "@" + host + "' connected");
        }
    }

    private final String TAG = "WorkerService";
    private final Object waiter = new Object();

    protected ExecutorService executor;
    private Status status = Status.STOPPED;
    /**
     * A copy-on-write set lets callbacks be iterated while other threads add or remove them, and
     * it ignores duplicates.
     */
    private final CopyOnWriteArraySet<CallBack> callBacks = new CopyOnWriteArraySet<>();

    protected final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * -1 and "" mean no address is being listened on.
     */
    private int listenPort = -1;
    private String listenIP = "";

    public boolean initialize(ExecutorService _executor) {
        executor = _executor;
        return true;
    }

    public void destroy() { stop(); }

    public void addCallBack(CallBack cb) {
        // Without this check, re-adding an already registered callback would fire onServerStart a
        // second time.
        if (callBacks.contains(cb)) return;

        callBacks.add(cb);

        //如果服务已启动，立即发出回调
        if (status == Status.SERVING)
            cb.onServerStart();
    }

    public void removeCallBack(CallBack cb) {
        callBacks.remove(cb);
    }

    protected void onStartCallBack() {
        for (CallBack cb : callBacks)
            mainHandler.post(cb::onServerStart);
    }

    protected void onStopCallBack(String msg) {
        for (CallBack cb : callBacks)
            mainHandler.post(() -> cb.onServerStop(msg));
    }

    protected void onServerStart(String listenIP, int listenPort) {
        status = Status.SERVING;
        this.listenIP = listenIP;
        this.listenPort = listenPort;
        // Because startForUrl holds waiter until wait() releases it, this notify cannot happen
        // before the waiter is waiting.
        synchronized (waiter) { waiter.notifyAll(); }

        onStartCallBack();
    }

    /**
     * Status is not changed here; the thread in start() resets it after startServer() returns.
     */
    protected void onServerStop() {
        listenIP = "";
        listenPort = -1;
        synchronized (waiter) { waiter.notifyAll(); }

        onStopCallBack("");
    }

    protected void onClientConnect(String account, String host) {
        for (CallBack cb : callBacks)
            mainHandler.post(() -> cb.onClientConnect(account, host));
    }

    /**
     * 确保服务已启动，且返回url
     * 此方法会阻塞等待服务启动（最长30秒），不应在ui线程中调用
     * @return 启动失败，返回null
     */
    public String startForUrl() {
        synchronized (waiter) {
            if (!isRunning()) {
                start();
                // Waits at most 30*1000 = 30000 ms. A stop notification or an interrupt also ends
                // the wait early, which is why isRunning is checked again below.
                try { waiter.wait(30*1000); }
                catch (InterruptedException e) {
                    Log.e(TAG, "exception while waiting for start " +
                            this.getClass().getSimpleName() + " : " + e);
                }

                if (!isRunning()) {
                    Log.w(TAG, "start " + this.getClass().getSimpleName() + " failed.");
                    return null;
                }
            }
            return url();
        }
    }

    public void start() {
        // Only STOPPED may start; a call while STARTING or SERVING is ignored.
        if (status != Status.STOPPED) {
            Log.w(TAG, "service is already started");
            return;
        }

        status = Status.STARTING;
        new Thread(() -> {
            int code = startServer();
            // A nonzero code means failure; callbacks then receive the app's err_msg string.
            if (code != 0) {
                onStopCallBack(MyApplication.getAppContext().getString(R.string.err_msg));
                Log.e(TAG, "start server failed, ret = " + code);
            }
            // Posting to the main thread means status changes after stop callbacks already queued
            // there.
            mainHandler.post(() -> status = Status.STOPPED);
        }).start();
    }

    public void stop() {
        // Calls stopServer whatever the current status is.
        int code = stopServer();
        if (code != 0)
            Log.e(TAG, "stopServer failed.");
    }

    protected abstract int startServer();
    protected abstract int stopServer();

    public abstract String url();

    public SCMService getScmService() {
        return ((MyApplication)MyApplication.getAppContext()).getScmService();
    }

    public String getIP() { return listenIP; }

    public int getPort() { return listenPort; }

    public Boolean isRunning() {
        return status == Status.SERVING;
    }

    protected abstract Service mine();

    protected abstract void onServiceFound(Service item);

    protected abstract void onServiceLost(Service item);
}
