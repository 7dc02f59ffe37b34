// Stand-in, not app code: part of the replacement for the native libscm and the peer devices (see README).
package standin;

import android.os.Environment;

import com.mivevo.jni.SCMJNI;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stands in for libscm's FileSync (Syncthing-style): the folder table (the photo folder, enabled by
 * filesync_enable_backup_src, and the document folder {@code bisync://public?name=Document}),
 * sharing a folder with a peer after its answer or after our confirm of its request, the sync
 * progress callbacks, and each peer's photo backup of this device: seeded from the peers file,
 * "/current/" mirroring this device's photo folder (a mirrored photo deleted here moves to
 * "/archive/"), listed, served by {@link BackupServer} and deleted.
 */
final class FileSyncCore {

    static final String PHOTO_ID = "backup://public?name=Photo";
    static final String DOCUMENT_ID = "bisync://public?name=Document";

    private static final class Folder {
        final String id;
        final int type;
        String label;
        String path;
        boolean paused;
        String[] ignores = new String[0];
        long sequence;
        // peer id -> the peer's state of this folder
        final Map<String, SCMJNI.SyncState> shared = new LinkedHashMap<>();

        Folder(String id, int type, String label, String path) {
            this.id = id;
            this.type = type;
            this.label = label;
            this.path = path;
        }
    }

    static final class Entry {
        final File source;
        final String mime;
        final long modified;
        final boolean mirrored;

        Entry(File source, String mime, long modified, boolean mirrored) {
            this.source = source;
            this.mime = mime;
            this.modified = modified;
            this.mirrored = mirrored;
        }
    }

    /** One peer's photo backup: file and folder paths start with "/". */
    private static final class Store {
        final TreeMap<String, Entry> files = new TreeMap<>();
        final TreeSet<String> dirs = new TreeSet<>();

        Store() {
            dirs.add("/current");
            dirs.add("/archive");
        }

        void put(String path, Entry e) {
            files.put(path, e);
            for (String d = parent(path); !d.equals("/"); d = parent(d)) dirs.add(d);
        }
    }

    private static int flags;
    private static SCMJNI.FileSyncConfirm confirm;
    private static SCMJNI.FileSyncCallback callback;
    private static boolean running;
    private static final Map<String, Folder> folders = new LinkedHashMap<>();
    private static final Map<String, Store> stores = new LinkedHashMap<>();

    private FileSyncCore() {
    }

    static void reset() {
        synchronized (ScmCore.LOCK) {
            flags = 0;
            confirm = null;
            callback = null;
            running = false;
            folders.clear();
            stores.clear();
        }
    }

    // ---- own settings

    static SCMJNI.ServiceInfo info() {
        String parameter;
        try {
            parameter = new JSONObject().put("device_id", ScmCore.peers().self.syncDeviceId).put("flags", flags()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new SCMJNI.ServiceInfo("FileSync", "1.0", "HYBRID:SYNCTHING", "both", "", "", parameter);
    }

    static int flags() {
        synchronized (ScmCore.LOCK) {
            return flags;
        }
    }

    static void enableBackupSrc() {
        String dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        synchronized (ScmCore.LOCK) {
            flags |= SCMJNI.FileSyncFlags.BACKUP_SRC_FLAG;
            folders.putIfAbsent(PHOTO_ID, new Folder(PHOTO_ID, SCMJNI.FileSyncFlags.BACKUP_SRC_FLAG, "DCIM", dcim));
        }
    }

    /** The call site passes the document folder and the desktop folder; the document one is synced. */
    static int enableDocumentSync(String documentDir) {
        synchronized (ScmCore.LOCK) {
            flags |= SCMJNI.FileSyncFlags.DOCUMENT_SYNC_FLAG;
            folders.putIfAbsent(DOCUMENT_ID, new Folder(DOCUMENT_ID, SCMJNI.FileSyncFlags.DOCUMENT_SYNC_FLAG,
                    "Document", documentDir));
        }
        return SCMJNI.Status.SUCCESS;
    }

    static int init(SCMJNI.FileSyncConfirm c, SCMJNI.FileSyncCallback cb) {
        synchronized (ScmCore.LOCK) {
            confirm = c;
            callback = cb;
        }
        return SCMJNI.Status.SUCCESS;
    }

    static int setRunning(boolean run) {
        synchronized (ScmCore.LOCK) {
            running = run;
        }
        return SCMJNI.Status.SUCCESS;
    }

    static boolean isRunning() {
        synchronized (ScmCore.LOCK) {
            return running;
        }
    }

    static String deviceId(String peerId) {
        Peers.Peer peer = ScmCore.peers().peer(peerId);
        return peer == null ? "" : peer.syncDeviceId();
    }

    static String[] findFolderIds(String path) {
        List<String> ids = new ArrayList<>();
        if (path == null) return new String[0];
        String wanted = new File(path).getAbsolutePath();
        synchronized (ScmCore.LOCK) {
            for (Folder f : folders.values()) {
                if (new File(f.path).getAbsolutePath().equals(wanted) || f.id.equals(path)) ids.add(f.id);
            }
        }
        return ids.toArray(new String[0]);
    }

    static String[] sharedDeviceIds(String folderId) {
        Peers peers = ScmCore.peers();
        List<String> ids = new ArrayList<>();
        synchronized (ScmCore.LOCK) {
            Folder f = folders.get(folderId);
            if (f != null) {
                for (String peerId : f.shared.keySet()) {
                    Peers.Peer peer = peers.peer(peerId);
                    if (peer != null && !peer.syncDeviceId().isEmpty()) ids.add(peer.syncDeviceId());
                }
            }
        }
        return ids.toArray(new String[0]);
    }

    static int pause(String folderId, boolean pause) {
        synchronized (ScmCore.LOCK) {
            Folder f = folders.get(folderId);
            if (f == null) return SCMJNI.Status.INVALID_IDENTIFIER;
            f.paused = pause;
        }
        return SCMJNI.Status.SUCCESS;
    }

    // ---- our requests

    static int applyBackup(String peerId, String dir, String label, String[] ignores) {
        Peers.Peer peer = ScmCore.presentPeer(peerId);
        if (peer == null) return SCMJNI.Status.NODE_NOT_EXIST;
        if (peer.service("FileSync") == null) return SCMJNI.Status.UNSUPPORTED_SERVICE;
        Folder f;
        synchronized (ScmCore.LOCK) {
            f = folders.get(PHOTO_ID);
            if (f == null) {
                f = new Folder(PHOTO_ID, SCMJNI.FileSyncFlags.BACKUP_SRC_FLAG, "DCIM", dir);
                folders.put(PHOTO_ID, f);
            }
            if (dir != null && !dir.isEmpty()) f.path = dir;
            if (label != null && !label.isEmpty()) f.label = label;
            f.ignores = ignores == null ? new String[0] : ignores;
        }
        return request(peer, f, peer.answer("FileSync.backup", "FileSync"), "keep a backup of");
    }

    static int applyDocumentSync(String peerId) {
        Peers.Peer peer = ScmCore.presentPeer(peerId);
        if (peer == null) return SCMJNI.Status.NODE_NOT_EXIST;
        if (peer.service("FileSync") == null) return SCMJNI.Status.UNSUPPORTED_SERVICE;
        Folder f;
        synchronized (ScmCore.LOCK) {
            f = folders.get(DOCUMENT_ID);
        }
        if (f == null) return SCMJNI.Status.SYSTEM_NOT_READY;
        return request(peer, f, peer.answer("FileSync.document", "FileSync"), "sync");
    }

    private static int request(Peers.Peer peer, Folder f, Peers.Answer answer, String what) {
        PeerLog.event(peer, "is asked to " + what + " folder '" + f.label + "' (" + f.id + ")");
        int rc = ScmCore.awaitAnswer(peer, ScmCore.key(peer.id, "FileSync:" + f.id), answer);
        PeerLog.event(peer, "answers our request for folder '" + f.label + "': " + rc + PeerActions.answerText(rc));
        if (rc == SCMJNI.Status.SUCCESS) share(peer, f);
        return rc;
    }

    static int cancel(String peerId, String folderId) {
        boolean pending = ScmCore.cancelPending(ScmCore.key(peerId, "FileSync:" + folderId));
        List<String> gone = unshare(peerId, folderId, false);
        Peers.Peer peer = ScmCore.peers().peer(peerId);
        if (peer != null && (pending || !gone.isEmpty())) {
            PeerLog.event(peer, "this device stops syncing folder " + folderId + (pending ? " (request withdrawn)" : ""));
        }
        return SCMJNI.Status.SUCCESS;
    }

    static int cancelAll(String peerId) {
        List<String> ids;
        synchronized (ScmCore.LOCK) {
            ids = new ArrayList<>(folders.keySet());
        }
        for (String id : ids) ScmCore.cancelPending(ScmCore.key(peerId, "FileSync:" + id));
        List<String> gone = unshare(peerId, null, true);
        Peers.Peer peer = ScmCore.peers().peer(peerId);
        if (peer != null) PeerLog.event(peer, "this device ends all syncing with it " + gone);
        return SCMJNI.Status.SUCCESS;
    }

    /** Unshares one folder (or all); drops the FileSync auth when nothing is left; onCancel. */
    private static List<String> unshare(String peerId, String folderId, boolean dropAuth) {
        List<String> gone = new ArrayList<>();
        boolean left = false;
        SCMJNI.FileSyncCallback cb;
        synchronized (ScmCore.LOCK) {
            cb = callback;
            for (Folder f : folders.values()) {
                if (folderId == null || f.id.equals(folderId)) {
                    if (f.shared.remove(peerId) != null) gone.add(f.id);
                } else if (f.shared.containsKey(peerId)) {
                    left = true;
                }
            }
        }
        if (dropAuth || !left) ScmCore.deleteAuth(peerId, "FileSync");
        if (!gone.isEmpty() && cb != null) {
            String[] ids = gone.toArray(new String[0]);
            ScmCore.later(0, () -> cb.onCancel(peerId, ids));
        }
        return gone;
    }

    // ---- the peers' requests

    static void peerSync(Peers.Peer peer, JSONObject args) {
        String kind = args.optString("folder", "document");
        SCMJNI.FileSyncConfirm c;
        Folder f;
        synchronized (ScmCore.LOCK) {
            c = confirm;
            f = folders.get(kind.equals("backup") ? PHOTO_ID : DOCUMENT_ID);
        }
        if (c == null || f == null) {
            PeerLog.event(peer, "asks to sync '" + kind + "': FileSync is not set up here");
            return;
        }
        SCMJNI.SyncFolder offered = new SCMJNI.SyncFolder(f.id, f.type, args.optString("label", f.label),
                remotePath(peer, f));
        SCMJNI.NodeInfo node = peer.nodeInfo();
        String key = ScmCore.key(peer.id, "FileSync");
        Runnable withdraw = () -> c.doCancel(node);
        PeerLog.event(peer, "asks to sync folder '" + offered.label + "' (" + f.id + "), waiting for this device's user");
        ScmCore.putPeerPending(key, withdraw);
        int rc;
        try {
            rc = c.doConfirm(node, offered);
        } finally {
            ScmCore.removePeerPending(key, withdraw);
        }
        PeerLog.event(peer, "sync request answered: " + rc + PeerActions.answerText(rc));
        if (rc == SCMJNI.Status.SUCCESS) share(peer, f);
    }

    static void peerRevoke(Peers.Peer peer) {
        List<String> gone = unshare(peer.id, null, true);
        PeerLog.event(peer, "revokes FileSync, folders unshared: " + gone);
    }

    // ---- sharing and progress

    private static String remotePath(Peers.Peer peer, Folder f) {
        return f.id.equals(PHOTO_ID) ? peer.dir("backup").getPath() : new File(peer.dir("sync"), f.label).getPath();
    }

    private static void share(Peers.Peer peer, Folder f) {
        synchronized (ScmCore.LOCK) {
            f.shared.put(peer.id, new SCMJNI.SyncState("unknown", 0, 0, 0, 0, 0, 0, 0));
        }
        ScmCore.storeAuth(peer.id, "FileSync");
        PeerLog.event(peer, "now syncs folder '" + f.label + "' (" + f.id + ") with this device");
        SCMJNI.SyncFolder local = new SCMJNI.SyncFolder(f.id, f.type, f.label, f.path);
        SCMJNI.SyncFolder remote = new SCMJNI.SyncFolder(f.id, f.type, f.label, remotePath(peer, f));
        ScmCore.later(300, () -> {
            SCMJNI.FileSyncCallback cb;
            SCMJNI.SyncState state;
            synchronized (ScmCore.LOCK) {
                cb = callback;
                state = f.shared.get(peer.id);
            }
            if (state == null) return;
            if (cb != null) {
                cb.onSet(peer.id, local, remote, copy(state));
                cb.onLocalChanged(local, localState(f));
            }
            step(peer, f, remote, 0);
        });
    }

    private static void step(Peers.Peer peer, Folder f, SCMJNI.SyncFolder remote, int percent) {
        ScmCore.later(400, () -> {
            synchronized (ScmCore.LOCK) {
                if (!f.shared.containsKey(peer.id)) return;
            }
            if (percent == 100 && f.id.equals(PHOTO_ID)) mirror(peer, f);
            long[] count = count(new File(f.path));
            SCMJNI.SyncState state = new SCMJNI.SyncState("valid", (int) count[0], count[1], percent,
                    count[1] * (100 - percent) / 100, (int) (count[0] * (100 - percent) / 100), 0, 0);
            SCMJNI.FileSyncCallback cb;
            synchronized (ScmCore.LOCK) {
                if (!f.shared.containsKey(peer.id)) return;
                state.sequence = ++f.sequence;
                f.shared.put(peer.id, state);
                cb = callback;
            }
            if (cb != null) cb.onUpdate(peer.id, remote, copy(state));
            if (percent < 100) {
                step(peer, f, remote, percent + 25);
            } else {
                PeerLog.event(peer, "folder '" + f.label + "' in sync: " + count[0] + " item(s), " + count[1] + " bytes");
            }
        });
    }

    private static SCMJNI.SyncState localState(Folder f) {
        long[] count = count(new File(f.path));
        long sequence;
        synchronized (ScmCore.LOCK) {
            sequence = f.sequence;
        }
        return new SCMJNI.SyncState("idle", (int) count[0], count[1], 100, 0, 0, 0, sequence);
    }

    private static SCMJNI.SyncState copy(SCMJNI.SyncState s) {
        return new SCMJNI.SyncState(s.state, s.globalitems, s.globalbytes, s.percentage, s.needbytes, s.needitems,
                s.needdeletes, s.sequence);
    }

    /** {files, bytes} under dir, following no links. */
    private static long[] count(File dir) {
        long[] c = new long[2];
        File[] list = dir.listFiles();
        if (list == null) return c;
        for (File f : list) {
            if (Files.isSymbolicLink(f.toPath())) continue;
            if (f.isDirectory()) {
                long[] sub = count(f);
                c[0] += sub[0];
                c[1] += sub[1];
            } else {
                c[0]++;
                c[1] += f.length();
            }
        }
        return c;
    }

    static SCMJNI.SyncInfo localSyncInfo() {
        List<Folder> list;
        synchronized (ScmCore.LOCK) {
            list = new ArrayList<>(folders.values());
        }
        SCMJNI.SyncFolder[] fs = new SCMJNI.SyncFolder[list.size()];
        SCMJNI.SyncState[] ss = new SCMJNI.SyncState[list.size()];
        int photos = 0;
        for (int i = 0; i < list.size(); i++) {
            Folder f = list.get(i);
            fs[i] = new SCMJNI.SyncFolder(f.id, f.type, f.label, f.path);
            ss[i] = localState(f);
            if (f.id.equals(PHOTO_ID)) photos = ss[i].globalitems;
        }
        return new SCMJNI.SyncInfo(ScmCore.peers().self.syncDeviceId, fs, ss, "", photos);
    }

    /** By peer id or FileSync device id; null when no folder is shared with that peer. */
    static SCMJNI.SyncInfo remoteSyncInfo(String id) {
        Peers.Peer peer = null;
        for (Peers.Peer p : ScmCore.peers().peers) {
            if (p.id.equals(id) || (!p.syncDeviceId().isEmpty() && p.syncDeviceId().equals(id))) peer = p;
        }
        if (peer == null) return null;
        List<SCMJNI.SyncFolder> fs = new ArrayList<>();
        List<SCMJNI.SyncState> ss = new ArrayList<>();
        boolean photo = false;
        synchronized (ScmCore.LOCK) {
            for (Folder f : folders.values()) {
                SCMJNI.SyncState s = f.shared.get(peer.id);
                if (s == null) continue;
                fs.add(new SCMJNI.SyncFolder(f.id, f.type, f.label, remotePath(peer, f)));
                ss.add(copy(s));
                photo |= f.id.equals(PHOTO_ID);
            }
        }
        if (fs.isEmpty()) return null;
        int photos = 0;
        synchronized (ScmCore.LOCK) {
            photos = store(peer).files.size();
        }
        return new SCMJNI.SyncInfo(peer.syncDeviceId(), fs.toArray(new SCMJNI.SyncFolder[0]),
                ss.toArray(new SCMJNI.SyncState[0]), photo ? BackupServer.url(peer, "/") : "", photos);
    }

    // ---- photo backup on the peers

    private static Store store(Peers.Peer peer) {
        Store s = stores.get(peer.id);
        if (s == null) {
            s = new Store();
            for (Peers.BackupFile b : peer.backupFiles) {
                s.put(b.path, new Entry(b.file, b.mime, b.modified, false));
            }
            stores.put(peer.id, s);
        }
        return s;
    }

    static String normalize(String path) {
        String p = path == null ? "" : path.replaceAll("/+", "/");
        p = p.replaceAll("^/|/$", "");
        return "/" + p;
    }

    private static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    /** Copies new photos of the photo folder to "/current/", moves mirrored ones deleted here to "/archive/". */
    private static void mirror(Peers.Peer peer, Folder f) {
        String root;
        String[] ignores;
        synchronized (ScmCore.LOCK) {
            root = f.path;
            ignores = f.ignores;
        }
        List<File> local = new ArrayList<>();
        listFiles(new File(root), local);
        int added = 0;
        int archived = 0;
        File backupDir = peer.dir("backup");
        for (File file : local) {
            String rel = file.getAbsolutePath().substring(new File(root).getAbsolutePath().length()).replace('\\', '/');
            boolean ignored = false;
            for (String ignore : ignores) {
                String i = normalize(ignore);
                if (rel.equals(i) || rel.startsWith(i + "/")) ignored = true;
            }
            if (ignored) continue;
            String path = "/current" + rel;
            Entry e;
            synchronized (ScmCore.LOCK) {
                e = store(peer).files.get(path);
            }
            if (e != null && (!e.mirrored || (e.modified == file.lastModified() && e.source.length() == file.length()))) {
                continue;
            }
            File copy = new File(backupDir, path);
            copy.getParentFile().mkdirs();
            try {
                Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                PeerLog.event(peer, "could not back up " + file + ": " + ex);
                continue;
            }
            synchronized (ScmCore.LOCK) {
                store(peer).put(path, new Entry(copy, Peers.guessMime(file.getName()), file.lastModified(), true));
            }
            added++;
        }
        synchronized (ScmCore.LOCK) {
            Store s = store(peer);
            for (Map.Entry<String, Entry> e : new ArrayList<>(s.files.entrySet())) {
                String path = e.getKey();
                if (!e.getValue().mirrored || !path.startsWith("/current/")) continue;
                if (new File(root, path.substring("/current/".length())).exists()) continue;
                s.files.remove(path);
                String target = "/archive" + path.substring("/current".length());
                for (int i = 1; s.files.containsKey(target); i++) {
                    target = "/archive" + path.substring("/current".length()) + "(" + i + ")";
                }
                s.put(target, new Entry(e.getValue().source, e.getValue().mime, e.getValue().modified, false));
                archived++;
            }
        }
        if (added > 0 || archived > 0) {
            PeerLog.event(peer, "photo backup updated: " + added + " new in /current, " + archived + " moved to /archive");
        }
    }

    private static void listFiles(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.getName().startsWith(".")) continue;
            if (f.isDirectory()) listFiles(f, out);
            else if (f.isFile()) out.add(f);
        }
    }

    private static boolean photoShared(Peers.Peer peer) {
        synchronized (ScmCore.LOCK) {
            Folder f = folders.get(PHOTO_ID);
            return f != null && f.shared.containsKey(peer.id);
        }
    }

    /**
     * The peer's backup entries below path (recursive with includeSubDir). The last flag filters
     * nothing: the app's two calls need files with (true, true) and folders with (false, false).
     */
    static SCMJNI.FileInfo[] listBackupFiles(String peerId, String path, boolean includeSubDir) {
        Peers.Peer peer = ScmCore.presentPeer(peerId);
        if (peer == null) return new SCMJNI.FileInfo[0];
        if (photoShared(peer)) {
            Folder f;
            synchronized (ScmCore.LOCK) {
                f = folders.get(PHOTO_ID);
            }
            mirror(peer, f);
        }
        String dir = normalize(path);
        String prefix = dir.equals("/") ? "/" : dir + "/";
        List<SCMJNI.FileInfo> list = new ArrayList<>();
        synchronized (ScmCore.LOCK) {
            Store s = store(peer);
            for (String d : s.dirs) {
                if (d.startsWith(prefix) && (includeSubDir || parent(d).equals(dir))) {
                    list.add(new SCMJNI.FileInfo(d, 0, 0, true, ""));
                }
            }
            for (Map.Entry<String, Entry> e : s.files.entrySet()) {
                String p = e.getKey();
                if (p.startsWith(prefix) && (includeSubDir || parent(p).equals(dir))) {
                    Entry v = e.getValue();
                    list.add(new SCMJNI.FileInfo(p, v.source.length(), v.modified, false, v.mime));
                }
            }
        }
        return list.toArray(new SCMJNI.FileInfo[0]);
    }

    static Entry backupEntry(String peerId, String path) {
        Peers.Peer peer = ScmCore.peers().peer(peerId);
        if (peer == null) return null;
        synchronized (ScmCore.LOCK) {
            return store(peer).files.get(normalize(path));
        }
    }

    static String backupFileUrl(String peerId, String path) {
        Peers.Peer peer = ScmCore.peers().peer(peerId);
        return peer == null ? "" : BackupServer.url(peer, normalize(path));
    }

    static int deleteBackupFile(String peerId, String path) {
        Peers.Peer peer = ScmCore.presentPeer(peerId);
        if (peer == null) return SCMJNI.Status.NODE_NOT_EXIST;
        String p = normalize(path);
        boolean removed = false;
        synchronized (ScmCore.LOCK) {
            Store s = store(peer);
            if (s.files.remove(p) != null) {
                removed = true;
            } else if (s.dirs.contains(p)) {
                removed = true;
                s.files.keySet().removeIf(k -> k.startsWith(p + "/"));
                s.dirs.removeIf(k -> k.startsWith(p + "/"));
                if (!p.equals("/current") && !p.equals("/archive")) s.dirs.remove(p);
            }
        }
        PeerLog.event(peer, removed ? "deleted " + p + " from its photo backup" : "has no " + p + " to delete");
        return removed ? SCMJNI.Status.SUCCESS : SCMJNI.Status.INVALID_PARAMETERS;
    }
}
