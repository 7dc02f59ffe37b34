// Stand-in, not app code: part of the replacement for the native libscm and the peer devices (see README).
package standin;

import com.mivevo.jni.SCMJNI;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the session core of libscm: identity, the discovery session (start_scm/stop_scm),
 * the registered services and their Backends, the authorisation store, the waits for a peer's
 * answer, and the stand-in's own small thread pool on which every callback into the app runs
 * (never while holding {@link #LOCK}). All state is static and cleared by {@link #reset()}.
 */
final class ScmCore {

    static final Object LOCK = new Object();

    /** One start_scm .. stop_scm run. */
    static final class Session {
        final SCMJNI.CallBack cb;
        final CountDownLatch stopped = new CountDownLatch(1);
        final long startNanos = System.nanoTime();
        volatile boolean silent;

        Session(SCMJNI.CallBack cb) {
            this.cb = cb;
        }

        long elapsedMs() {
            return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
        }
    }

    /** A request of ours waiting for a peer's answer (or a running transfer); cancel() aborts it. */
    static final class Pending {
        private final CountDownLatch cancelled = new CountDownLatch(1);

        void cancel() {
            cancelled.countDown();
        }

        boolean isCancelled() {
            return cancelled.getCount() == 0;
        }

        /** Waits ms; true when cancelled meanwhile (or interrupted). */
        boolean await(long ms) {
            try {
                return cancelled.await(Math.max(0, ms), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return true;
            }
        }
    }

    private static Peers peers;
    private static boolean loadFailed;
    private static String myType = "";
    private static String myName = "";
    private static String myIp = "";
    private static final Map<String, SCMJNI.Backend> backends = new HashMap<>();
    private static final Map<String, SCMJNI.ServiceAuth> auths = new LinkedHashMap<>();
    private static final Map<String, Instant> lastContact = new HashMap<>();
    private static final Set<String> present = new HashSet<>();
    private static final Map<String, Pending> pending = new HashMap<>();
    private static final Map<String, Runnable> peerPending = new HashMap<>();
    private static Session session;
    private static ScheduledThreadPoolExecutor pool;

    private ScmCore() {
    }

    // ---- identity and peers file

    static Peers peers() {
        synchronized (LOCK) {
            if (peers == null) {
                String path = System.getProperty("peers");
                loadFailed = false;
                if (path == null || path.isEmpty()) {
                    peers = Peers.empty();
                } else {
                    try {
                        peers = Peers.load(path);
                    } catch (Exception e) {
                        System.err.println("standin: cannot read peers file " + path + ": " + e);
                        peers = Peers.empty();
                        loadFailed = true;
                    }
                }
            }
            return peers;
        }
    }

    static int init() {
        Peers p = peers();
        synchronized (LOCK) {
            if (loadFailed) return SCMJNI.Status.INVALID_PARAMETERS;
        }
        PeerLog.event(null, "init_scm: this device " + p.self.id + ", " + p.peers.size() + " simulated peer(s)");
        return SCMJNI.Status.SUCCESS;
    }

    static void setMyIp(String ip) {
        synchronized (LOCK) {
            myIp = ip == null ? "" : ip;
        }
    }

    static void setMyNodeInfo(String type, String name) {
        synchronized (LOCK) {
            myType = type == null ? "" : type;
            myName = name == null ? "" : name;
        }
    }

    /** 0.0.0.0 (any) or nothing set reports the peers file's ip. */
    static SCMJNI.NodeInfo myNodeInfo() {
        Peers.Self self = peers().self;
        synchronized (LOCK) {
            String ip = myIp.isEmpty() || myIp.equals("0.0.0.0") ? self.ip : myIp;
            return new SCMJNI.NodeInfo(myType, myName, ip, self.id, self.uuid);
        }
    }

    // ---- session

    static int start(SCMJNI.CallBack cb) {
        Peers p = peers();
        Session s;
        synchronized (LOCK) {
            if (session != null) return SCMJNI.Status.SYSTEM_ALREADY_RUNNING;
            s = session = new Session(cb);
            present.clear();
        }
        PeerLog.event(null, "start_scm: discovery running");
        safely(() -> cb.onStart(p.self.id));
        for (Peers.Peer peer : p.peers) {
            later(s, peer.foundMs, () -> found(s, peer));
            if (peer.lostMs >= 0) later(s, peer.lostMs, () -> lost(s, peer));
        }
        boolean interrupted = false;
        while (true) {
            try {
                s.stopped.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
        if (!s.silent) {
            PeerLog.event(null, "start_scm: discovery stopped");
            safely(() -> cb.onExit(0));
        }
        return SCMJNI.Status.SUCCESS;
    }

    static int stop() {
        Session s;
        ScheduledThreadPoolExecutor p;
        synchronized (LOCK) {
            if (session == null) return SCMJNI.Status.SYSTEM_NOT_RUNNING;
            s = session;
            session = null;
            present.clear();
            p = pool;
            pool = null;
        }
        s.stopped.countDown();
        if (p != null) p.shutdownNow();
        BackupServer.stop();
        return SCMJNI.Status.SUCCESS;
    }

    private static void found(Session s, Peers.Peer peer) {
        synchronized (LOCK) {
            if (session != s) return;
            present.add(peer.id);
        }
        touch(peer.id);
        List<String> types = new ArrayList<>();
        for (SCMJNI.ServiceInfo info : peer.services) types.add(info.type);
        PeerLog.event(peer, "appears on the LAN at " + peer.ip + ", advertising " + types);
        safely(() -> s.cb.onFound(peer.nodeInfo()));
        long elapsed = s.elapsedMs();
        for (Peers.Request r : peer.requests) {
            later(s, Math.max(0, r.atMs - elapsed), () -> PeerActions.run(peer, r));
        }
    }

    private static void lost(Session s, Peers.Peer peer) {
        synchronized (LOCK) {
            if (session != s || !present.remove(peer.id)) return;
        }
        PeerLog.event(peer, "leaves the LAN");
        safely(() -> s.cb.onLost(peer.nodeInfo()));
    }

    /** The peer when it is currently on the LAN, else null. */
    static Peers.Peer presentPeer(String id) {
        Peers p = peers();
        synchronized (LOCK) {
            return present.contains(id) ? p.peer(id) : null;
        }
    }

    static boolean isPresent(Peers.Peer peer) {
        synchronized (LOCK) {
            return present.contains(peer.id);
        }
    }

    static void touch(String peerId) {
        synchronized (LOCK) {
            lastContact.put(peerId, Instant.now());
        }
    }

    static String lastUpdateTime(String peerId) {
        Instant t;
        synchronized (LOCK) {
            t = lastContact.get(peerId);
        }
        if (t == null) return "";
        return OffsetDateTime.ofInstant(t.truncatedTo(ChronoUnit.SECONDS), ZoneOffset.UTC)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    // ---- thread pool

    private static ScheduledThreadPoolExecutor pool() {
        synchronized (LOCK) {
            if (pool == null) {
                AtomicInteger n = new AtomicInteger();
                pool = new ScheduledThreadPoolExecutor(6, r -> {
                    Thread t = new Thread(r, "standin-" + n.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                });
                pool.setRemoveOnCancelPolicy(true);
            }
            return pool;
        }
    }

    /** Runs r on the pool after delayMs, unless the current session has ended by then. */
    static void later(long delayMs, Runnable r) {
        Session s;
        synchronized (LOCK) {
            s = session;
        }
        later(s, delayMs, r);
    }

    private static void later(Session s, long delayMs, Runnable r) {
        pool().schedule(() -> {
            synchronized (LOCK) {
                if (session != s) return;
            }
            safely(r);
        }, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
    }

    static void safely(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            System.err.println("standin: callback failed: " + t);
            t.printStackTrace();
            PeerLog.event(null, "error in a callback: " + t);
        }
    }

    // ---- services, answers, authorisations

    static void register(SCMJNI.ServiceInfo info, SCMJNI.Backend backend) {
        synchronized (LOCK) {
            backends.put(info.type, backend);
        }
    }

    static SCMJNI.Backend backend(String type) {
        synchronized (LOCK) {
            return backends.get(type);
        }
    }

    static String key(String peerId, String what) {
        return peerId + "\n" + what;
    }

    /**
     * Waits for the peer's answer under key: USER_CANCELED when cancelled meanwhile, REPEATED_OPERATION
     * when the same request is already waiting, else the answer's status after its delay.
     */
    static int awaitAnswer(Peers.Peer peer, String key, Peers.Answer answer) {
        Pending p = new Pending();
        synchronized (LOCK) {
            if (pending.containsKey(key)) return SCMJNI.Status.REPEATED_OPERATION;
            pending.put(key, p);
        }
        boolean cancelled = p.await(answer.delayMs);
        synchronized (LOCK) {
            pending.remove(key, p);
        }
        if (cancelled) return SCMJNI.Status.USER_CANCELED;
        touch(peer.id);
        return answer.status;
    }

    static void putPending(String key, Pending p) {
        synchronized (LOCK) {
            pending.put(key, p);
        }
    }

    static void removePending(String key, Pending p) {
        synchronized (LOCK) {
            pending.remove(key, p);
        }
    }

    /** Cancels what waits under key; true when something did. */
    static boolean cancelPending(String key) {
        Pending p;
        synchronized (LOCK) {
            p = pending.remove(key);
        }
        if (p != null) p.cancel();
        return p != null;
    }

    /** A peer's own request waiting for our side; its withdraw action runs on a "cancel" request. */
    static void putPeerPending(String key, Runnable withdraw) {
        synchronized (LOCK) {
            peerPending.put(key, withdraw);
        }
    }

    static void removePeerPending(String key, Runnable withdraw) {
        synchronized (LOCK) {
            peerPending.remove(key, withdraw);
        }
    }

    static Runnable takePeerPending(String key) {
        synchronized (LOCK) {
            return peerPending.remove(key);
        }
    }

    /** Keeps an existing authorisation, else stores a new one with fresh accounts. */
    static SCMJNI.ServiceAuth storeAuth(String peerId, String type) {
        touch(peerId);
        synchronized (LOCK) {
            SCMJNI.ServiceAuth auth = auths.get(key(peerId, type));
            if (auth == null) {
                auth = new SCMJNI.ServiceAuth(type, newAccount(), newAccount());
                auths.put(key(peerId, type), auth);
            }
            return copy(auth);
        }
    }

    static SCMJNI.ServiceAuth auth(String peerId, String type) {
        if ("FileDrop".equals(type)) return null;
        synchronized (LOCK) {
            SCMJNI.ServiceAuth auth = auths.get(key(peerId, type));
            return auth == null ? null : copy(auth);
        }
    }

    static boolean deleteAuth(String peerId, String type) {
        synchronized (LOCK) {
            return auths.remove(key(peerId, type)) != null;
        }
    }

    static SCMJNI.NodeInfo[] authorizedNodes(String type) {
        Peers p = peers();
        List<SCMJNI.NodeInfo> nodes = new ArrayList<>();
        synchronized (LOCK) {
            for (Peers.Peer peer : p.peers) {
                // The authorisation store keeps who, not where: no ip (the app takes it from a peer it sees).
                if (auths.containsKey(key(peer.id, type))) nodes.add(new SCMJNI.NodeInfo(peer.type, peer.name, "", peer.id, peer.uuid));
            }
        }
        return nodes.toArray(new SCMJNI.NodeInfo[0]);
    }

    private static SCMJNI.AuthInfo newAccount() {
        return new SCMJNI.AuthInfo("u" + UUID.randomUUID().toString().substring(0, 8),
                UUID.randomUUID().toString().replace("-", ""));
    }

    private static SCMJNI.ServiceAuth copy(SCMJNI.ServiceAuth a) {
        return new SCMJNI.ServiceAuth(a.type, new SCMJNI.AuthInfo(a.login.account, a.login.password),
                new SCMJNI.AuthInfo(a.auth.account, a.auth.password));
    }

    // ---- reset

    static void reset() {
        Session s;
        ScheduledThreadPoolExecutor p;
        List<Pending> waiting;
        synchronized (LOCK) {
            s = session;
            session = null;
            p = pool;
            pool = null;
            waiting = new ArrayList<>(pending.values());
            pending.clear();
            peerPending.clear();
            present.clear();
            auths.clear();
            lastContact.clear();
            backends.clear();
            peers = null;
            loadFailed = false;
            myType = "";
            myName = "";
            myIp = "";
        }
        if (s != null) {
            s.silent = true;
            s.stopped.countDown();
        }
        if (p != null) p.shutdownNow();
        for (Pending w : waiting) w.cancel();
        BackupServer.stop();
    }
}
