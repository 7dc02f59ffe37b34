// Stand-in, not app code: part of the replacement for the native libscm and the peer devices (see README).
package standin;

import com.mivevo.jni.DAVJNI;
import com.mivevo.jni.SCMJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Stands in for the WebDAV part of libscm behind com.mivevo.jni.DAVJNI (the natives the app calls:
 * logger, self-signed TLS switch, root folder, users, start/stop). start_webdav_server serves the
 * root folder with {@link WebDavServer}, calls onStart(ip, port) and blocks until
 * stop_webdav_server, then calls onExit(0); both callbacks run on the thread that called start.
 * State is per DAVJNI object; {@link #reset()} stops every running server.
 */
@Implements(value = DAVJNI.class, isInAndroidSdk = false)
public class ShadowDAVJNI {

    private static final Set<ShadowDAVJNI> RUNNING = ConcurrentHashMap.newKeySet();

    private final Map<String, String> users = new ConcurrentHashMap<>();
    private String logFile;
    private String rootDir;
    private boolean tls;
    private WebDavServer server;
    private CountDownLatch stopped;
    private volatile boolean silent;

    @Implementation
    protected int init_webdav_logger(String outFile, int level) {
        logFile = outFile;
        return SCMJNI.Status.SUCCESS;
    }

    @Implementation
    protected void enable_webdav_tls_using_selfsigned_cert() {
        tls = true;
    }

    @Implementation
    protected void set_webdav_root_dir(String dir) {
        rootDir = dir;
    }

    @Implementation
    protected void add_webdav_user(String username, String password) {
        users.put(username, password);
    }

    @Implementation
    protected void del_webdav_user(String username) {
        users.remove(username);
    }

    /** The second argument is the ip to listen on (call site), not a folder. */
    @Implementation
    protected int start_webdav_server(DAVJNI.CallBack callBack, String ip) {
        String host = ip == null || ip.isEmpty() ? "127.0.0.1" : ip;
        WebDavServer s;
        CountDownLatch latch;
        int port;
        synchronized (this) {
            if (server != null) return SCMJNI.Status.SYSTEM_ALREADY_RUNNING;
            s = new WebDavServer(rootDir == null ? "." : rootDir, users, logFile);
            try {
                port = s.start(host, tls);
            } catch (Exception e) {
                System.err.println("standin: WebDAV server cannot start: " + e);
                return SCMJNI.Status.SYSTEM_ERROR;
            }
            server = s;
            latch = stopped = new CountDownLatch(1);
            silent = false;
        }
        RUNNING.add(this);
        ScmCore.safely(() -> callBack.onStart(host, port));
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
        RUNNING.remove(this);
        if (!silent) ScmCore.safely(() -> callBack.onExit(0));
        return SCMJNI.Status.SUCCESS;
    }

    @Implementation
    protected int stop_webdav_server() {
        WebDavServer s;
        CountDownLatch latch;
        synchronized (this) {
            if (server == null) return SCMJNI.Status.SYSTEM_NOT_RUNNING;
            s = server;
            latch = stopped;
            server = null;
        }
        s.stop();
        latch.countDown();
        return SCMJNI.Status.SUCCESS;
    }

    @Resetter
    public static void reset() {
        for (ShadowDAVJNI dav : RUNNING.toArray(new ShadowDAVJNI[0])) {
            dav.silent = true;
            dav.stop_webdav_server();
        }
        RUNNING.clear();
    }
}
