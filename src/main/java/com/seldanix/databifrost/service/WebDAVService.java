/*
 * Serves the device's share folder over WebDAV as the FileShare server, and acts as the native SCM
 * backend for that service. initialize registers its service info with SCMJNI and sets the WebDAV
 * log file; after that the native layer calls checkCompatibility, authorize, launchService and
 * deauthorize as peers negotiate. Peers get WebDAV accounts from their native auth info:
 * launchService adds one before starting the server, deauthorize and cancel remove one, and the
 * server's onStart adds one for every stored FileShare auth. apply and cancel are the client side
 * and call through SCMService on the pool.
 */
package com.seldanix.databifrost.service;

import android.util.Log;

import com.mivevo.jni.DAVJNI;
import com.mivevo.jni.SCMJNI;
import com.seldanix.databifrost.FileManager;
import com.seldanix.databifrost.ModelHelper;
import com.seldanix.databifrost.MyApplication;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.common.Utils;
import com.seldanix.databifrost.model.Node;
import com.seldanix.databifrost.model.Service;

import java.io.File;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;

public class WebDAVService extends DAVService implements SCMJNI.Backend {
    public static final String VERSION = "1.0";
    /**
     * Shared static description whose type and protocol identify this backend; SCMService uses its
     * type to route found and lost services to this worker.
     */
    private static final Service mine = new Service(
            Service.ServiceType.FileShare, Service.ServiceRole.server, Service.Protocol.WEBDAV, VERSION);

    public static final String LOG_FILE = "webdav.log";

    private final String TAG = WebDAVService.class.getSimpleName();

    /**
     * onStart adds an account for every stored FileShare auth that carries credentials, so each
     * authorized peer can log in to the newly started server. It then reports the address and port
     * on the main thread.
     */
    private final DAVJNI.CallBack callback = new DAVJNI.CallBack() {
        @Override
        public void onStart(String addr, int port) {
            ModelHelper helper = ModelHelper.getInstance();
            for (SCMJNI.ServiceAuth auth : helper.getAuths(Service.ServiceType.FileShare)) {
                if (auth.auth != null) {
                    addWebDavUser(auth.auth.account, auth.auth.password);
                }
            }

            mainHandler.post(() -> onServerStart(addr, port));
            Log.d(TAG, "WebDAV server started");
        }

        @Override
        public void onExit(int code) {
            // Calls the base class onServerStop on the main thread.
            mainHandler.post(WebDAVService.super::onServerStop);
            Log.d(TAG, "WebDAV server stopped");
        }
    };

    @Override
    protected Service mine() {
        return mine;
    }

    @Override
    protected int startServer() {
        // TLS with a self-signed certificate and the share directory are set before the server
        // starts. It binds to the address SCMService received from the native layer.
        enableWebDavTlsUsingSelfSignedCert();

        FileManager manager = FileManager.getInstance();
        setWebDavShareDir(manager.getSharePath());

        String address = getScmService().getMyIP();
        return startWebDavServer(callback, address);
    }

    @Override
    protected int stopServer() {
        return stopWebDavServer();
    }


    /**
     * Ignores any service that is not FileShare over WEBDAV. It applies without needing auth; on
     * success the main-thread hook fetches the peer's credentials and adds them as a WebDAV user.
     */
    public void apply(Service service) {
        executor.submit(() -> {
            if (service.getType() != Service.ServiceType.FileShare || service.getProtocol() != Service.Protocol.WEBDAV) {
                return;
            }
            getScmService().apply(service, false, () -> {
                SCMJNI.ServiceAuth info = SCMJNI.getInstance().get_auth_info(service.getOwner(), service.getType().toString());
                if (info != null && info.auth != null) {
                    addWebDavUser(info.auth.account, info.auth.password);
                }
            }, null);
        });
    }

    /**
     * Ignores any service that is not FileShare over WEBDAV. The account is removed before the
     * cancel is sent, and SCMService.cancel gets no hooks.
     */
    public void cancel(Service service) {
        executor.submit(() -> {
            if (service.getType() != Service.ServiceType.FileShare || service.getProtocol() != Service.Protocol.WEBDAV) {
                return;
            }

            SCMJNI.ServiceAuth info = SCMJNI.getInstance().get_auth_info(service.getOwner(), service.getType().toString());
            if (info != null && info.auth != null) {
                delWebDavUser(info.auth.account);
            }
            getScmService().cancel(service, null, null);
        });
    }

    @Override
    public boolean initialize(ExecutorService executor) {
        if (!super.initialize(executor)) {
            return false;
        }

        // Registering makes this object the backend the native layer calls for this service info.
        SCMJNI.getInstance().register_service_info(mine.toServiceInfo(), this);

        String logDir = Utils.getLogDir();
        File dir = new File(logDir);
        // A failed mkdirs is only logged, and the logger is still pointed at the file.
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Log.v(TAG, "make log dir failed.");
            }
        }
        setWebDavLogger(Paths.get(logDir, LOG_FILE).toString(), -1);

        return true;
    }

    @Override
    public void start() {
        if (FileManager.getInstance().initShare()) {
            onStopCallBack(MyApplication.getAppContext().getString(R.string.err_msg));
            return;
        }
        super.start();
    }

    /**
     * Peer versions are compared as floats against VERSION "1.0": "1.2" gives SUCCESS, "0.9" gives
     * SERVICE_MISMATCH, and a non-numeric value gives SYSTEM_ERROR. As floats, "1.10" reads as 1.1
     * and ranks below "1.9".
     */
    @Override
    public int checkCompatibility(SCMJNI.NodeInfo nodeInfo, SCMJNI.ServiceInfo serviceInfo) {
        float version;
        float myVersion;
        try {
            version = Float.parseFloat(serviceInfo.version);
            myVersion = Float.parseFloat(VERSION);
        } catch (NumberFormatException e) {
            return SCMJNI.Status.SYSTEM_ERROR;
        }

        return (version >= myVersion) ? SCMJNI.Status.SUCCESS : SCMJNI.Status.SERVICE_MISMATCH;
    }

    /**
     * An already authorized service returns SUCCESS without asking the user. Otherwise the
     * confirm dialog's result decides, and only SUCCESS marks the service authorized.
     */
    @Override
    public int authorize(SCMJNI.NodeInfo nodeInfo, SCMJNI.ServiceInfo serviceInfo) {
        ModelHelper helper = ModelHelper.getInstance();
        Node owner = helper.getNode(nodeInfo.id);
        if (owner == null) {
            return SCMJNI.Status.NODE_NOT_EXIST;
        }

        // The service is looked up on the peer's node by this backend's own type and protocol.
        Service service = owner.getService(mine.getType(), mine.getProtocol());
        if (service == null) {
            Log.e(TAG, "can not find service, type: " + mine.getType() + ", protocol: " + mine.getProtocol());
            return SCMJNI.Status.UNKNOWN;
        }

        if (service.getStatus() == Service.Status.AUTHORIZED) {
            Log.e(TAG, "service already authorized, id: " + nodeInfo.id + ", type: " + mine.getType());
            return SCMJNI.Status.SUCCESS;
        }

        MyApplication application = (MyApplication) MyApplication.getAppContext();
        service.setConfirmDlgTitle(application.getString(R.string.confirm_title_file_share));
        service.setConfirmDlgMessage(application.getString(R.string.confirm_message_file_share, owner.name));

        int result = application.showUserConfirmDialog(owner, service);
        if (result == SCMJNI.Status.SUCCESS) {
            service.setAuthorized();
        } else {
            service.setUnauthorized();
        }
        return result;
    }

    /**
     * Always returns SUCCESS, and unknown nodes or services change nothing. A pending confirmation
     * is cancelled and its dialog closed; otherwise the peer's WebDAV account is removed. Either
     * way the service ends unauthorized.
     */
    @Override
    public int deauthorize(SCMJNI.NodeInfo nodeInfo, SCMJNI.ServiceInfo serviceInfo) {
        ModelHelper helper = ModelHelper.getInstance();
        Node owner = helper.getNode(nodeInfo.id);
        if (owner != null) {
            Service service = owner.getService(mine.getType(), mine.getProtocol());
            if (service != null) {
                if (service.getStatus() == Service.Status.CONFIRMING) {
                    service.DoCancel();
                    MyApplication application = (MyApplication) MyApplication.getAppContext();
                    application.cancelUserConfirmDialog(owner, service);
                } else {
                    SCMJNI.ServiceAuth info = SCMJNI.getInstance().get_auth_info(nodeInfo.id, serviceInfo.type);
                    if (info != null && info.auth != null) {
                        delWebDavUser(info.auth.account);
                    }
                }
                service.setUnauthorized();
            }
        }
        return SCMJNI.Status.SUCCESS;
    }

    /**
     * Returns NODE_NOT_EXIST for an unknown node, SERVICE_MISMATCH when the node lacks this
     * service and SYSTEM_ERROR when no URL was obtained. The peer's account is added before the
     * server starts. serviceInfo is the output: own service info plus the URL.
     */
    @Override
    public int launchService(SCMJNI.NodeInfo nodeInfo, SCMJNI.ServiceInfo serviceInfo) {
        ModelHelper helper = ModelHelper.getInstance();
        Node owner = helper.getNode(nodeInfo.id);
        if (owner == null) {
            return SCMJNI.Status.NODE_NOT_EXIST;
        }
        Service service = owner.getService(mine.getType(), mine.getProtocol());
        if (service == null) {
            return SCMJNI.Status.SERVICE_MISMATCH;
        }

        // Credentials come from the native auth info for the requested service type. Without auth
        // the server still starts, but no account is added.
        SCMJNI.ServiceAuth info = SCMJNI.getInstance().get_auth_info(nodeInfo.id, serviceInfo.type);
        if (info != null && info.auth != null) {
            addWebDavUser(info.auth.account, info.auth.password);
        }
        String url = startForUrl();

        // A null or empty URL from startForUrl is treated as a failed start.
        if (Utils.isNullOrEmpty(url)) {
            return SCMJNI.Status.SYSTEM_ERROR;
        }

        // The URL is set after copy, so the copy cannot overwrite it.
        serviceInfo.copy(mine.toServiceInfo());
        serviceInfo.url = url;

        // The service is marked serving only once a URL exists.
        service.setServing();

        return SCMJNI.Status.SUCCESS;
    }

    /**
     * Updates are not supported, so the result is always UNIMPLEMENTED.
     */
    @Override
    public int updateService(SCMJNI.NodeInfo nodeInfo, SCMJNI.ServiceInfo serviceInfo) {
        return SCMJNI.Status.UNIMPLEMENTED;
    }

    /**
     * Found and lost peer services need no action in this worker.
     */
    @Override
    protected void onServiceFound(Service service) {

    }

    @Override
    protected void onServiceLost(Service service) {

    }
}
