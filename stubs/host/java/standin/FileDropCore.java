// Stand-in, not app code: part of the replacement for the native libscm and the peer devices (see README).
package standin;

import com.mivevo.jni.SCMJNI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Stands in for libscm's FileDrop: our sends to a peer (filedrop_apply walks the files through the
 * app's FileSystemHelper, waits for the peer's answer, then streams them into the peer's inbox
 * folder with progress) and a peer's sends to us (FileDropConfirm.doConfirm, then the files are
 * written into the receive folder given to filedrop_init).
 */
final class FileDropCore {

    private static String receiveDir;
    private static SCMJNI.FileDropConfirm confirm;
    private static SCMJNI.FileSystemHelper helper;

    private FileDropCore() {
    }

    static SCMJNI.ServiceInfo info() {
        return new SCMJNI.ServiceInfo("FileDrop", "1.0", "HTTP", "both", "", "", "");
    }

    static int init(String dir, SCMJNI.FileDropConfirm c, SCMJNI.FileSystemHelper h) {
        synchronized (ScmCore.LOCK) {
            receiveDir = dir;
            confirm = c;
            helper = h;
        }
        return SCMJNI.Status.SUCCESS;
    }

    static void reset() {
        synchronized (ScmCore.LOCK) {
            receiveDir = null;
            confirm = null;
            helper = null;
        }
    }

    private static final class Item {
        final String uri;
        final String name;
        final long size;

        Item(String uri, String name, long size) {
            this.uri = uri;
            this.name = name;
            this.size = size;
        }
    }

    private static void walk(SCMJNI.FileSystemHelper h, String uri, String prefix, List<Item> items) {
        if (h.IsDir(uri)) {
            String dir = prefix + h.Name(uri) + "/";
            for (String child : h.ReadDir(uri)) walk(h, child, dir, items);
        } else {
            items.add(new Item(uri, prefix + h.Name(uri), h.Size(uri)));
        }
    }

    static int apply(String peerId, String[] uris, byte[] preview, SCMJNI.FileDropProgress progress) {
        Peers.Peer peer = ScmCore.presentPeer(peerId);
        if (peer == null) return SCMJNI.Status.NODE_NOT_EXIST;
        if (peer.service("FileDrop") == null) return SCMJNI.Status.UNSUPPORTED_SERVICE;
        SCMJNI.FileSystemHelper h;
        synchronized (ScmCore.LOCK) {
            h = helper;
        }
        if (h == null) return SCMJNI.Status.SYSTEM_NOT_READY;
        List<Item> items = new ArrayList<>();
        long total = 0;
        try {
            for (String uri : uris) walk(h, uri, "", items);
        } catch (RuntimeException e) {
            PeerLog.event(peer, "our file drop could not be read: " + e);
            return SCMJNI.Status.SYSTEM_ERROR;
        }
        for (Item i : items) total += i.size;
        PeerLog.event(peer, "is asked to receive " + items.size() + " file(s), " + total + " bytes"
                + (preview != null ? ", with a " + preview.length + "-byte preview" : ", no preview"));
        String key = ScmCore.key(peer.id, "FileDrop");
        int rc = ScmCore.awaitAnswer(peer, key, peer.answer("FileDrop"));
        PeerLog.event(peer, "answers our file drop: " + rc + PeerActions.answerText(rc));
        if (rc != SCMJNI.Status.SUCCESS) return rc;
        ScmCore.Pending transfer = new ScmCore.Pending();
        ScmCore.putPending(key, transfer);
        long size = total;
        ScmCore.later(0, () -> {
            try {
                receive(peer, h, items, size, progress, transfer);
            } finally {
                ScmCore.removePending(key, transfer);
            }
        });
        return SCMJNI.Status.SUCCESS;
    }

    private static void receive(Peers.Peer peer, SCMJNI.FileSystemHelper h, List<Item> items, long total,
                                SCMJNI.FileDropProgress progress, ScmCore.Pending transfer) {
        File inbox = peer.dir("inbox");
        List<String> names = new ArrayList<>();
        long done = 0;
        int last = -1;
        byte[] buf = new byte[64 * 1024];
        try {
            for (Item item : items) {
                File target = unique(new File(inbox, item.name));
                target.getParentFile().mkdirs();
                try (InputStream in = h.Open(item.uri); OutputStream out = new FileOutputStream(target)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        if (transfer.isCancelled()) {
                            PeerLog.event(peer, "file drop cancelled by this device after " + names.size() + " file(s)");
                            progress.onFinish(SCMJNI.Status.USER_CANCELED, names.toArray(new String[0]));
                            return;
                        }
                        out.write(buf, 0, n);
                        done += n;
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        if (percent != last && percent < 100) {
                            last = percent;
                            progress.onProgress(percent);
                        }
                    }
                }
                names.add(item.name);
                PeerLog.event(peer, "received " + item.name + " (" + target.length() + " bytes) into " + target);
            }
        } catch (IOException | RuntimeException e) {
            PeerLog.event(peer, "file drop failed after " + names.size() + " file(s): " + e);
            progress.onFinish(SCMJNI.Status.SYSTEM_ERROR, names.toArray(new String[0]));
            return;
        }
        progress.onProgress(100);
        PeerLog.event(peer, "file drop complete: " + names.size() + " file(s), " + done + " bytes");
        progress.onFinish(SCMJNI.Status.SUCCESS, names.toArray(new String[0]));
    }

    static int cancel(String peerId) {
        Peers.Peer peer = ScmCore.peers().peer(peerId);
        if (ScmCore.cancelPending(ScmCore.key(peerId, "FileDrop")) && peer != null) {
            PeerLog.event(peer, "our file drop is cancelled by this device");
        }
        return SCMJNI.Status.SUCCESS;
    }

    /** A peer offers files: doConfirm, then on SUCCESS the files go into the receive folder. */
    static void peerSend(Peers.Peer peer, JSONObject args) {
        SCMJNI.FileDropConfirm c;
        String dir;
        synchronized (ScmCore.LOCK) {
            c = confirm;
            dir = receiveDir;
        }
        if (c == null) {
            PeerLog.event(peer, "wants to send files: FileDrop is not initialised here");
            return;
        }
        List<File> files = new ArrayList<>();
        String parameter;
        try {
            JSONArray list = args.optJSONArray("files");
            JSONArray described = new JSONArray();
            for (int i = 0; list != null && i < list.length(); i++) {
                Object o = list.get(i);
                JSONObject entry = o instanceof JSONObject ? (JSONObject) o : new JSONObject().put("file", o.toString());
                File f = ScmCore.peers().file(entry.getString("file"));
                if (!f.isFile()) {
                    PeerLog.event(peer, "has no file " + f + " to send, left out");
                    continue;
                }
                files.add(f);
                described.put(new JSONObject().put("id", f.getName()).put("size", f.length())
                        .put("mime", entry.optString("mime", Peers.guessMime(f.getName()))));
            }
            Object preview = JSONObject.NULL;
            if (!args.optString("preview", "").isEmpty()) {
                File p = ScmCore.peers().file(args.getString("preview"));
                preview = Base64.getEncoder().encodeToString(Files.readAllBytes(p.toPath()));
            }
            parameter = new JSONObject().put("preview", preview).put("files", described).toString();
        } catch (JSONException | IOException e) {
            PeerLog.event(peer, "send_files request unusable: " + e);
            return;
        }
        SCMJNI.NodeInfo node = peer.nodeInfo();
        String key = ScmCore.key(peer.id, "FileDrop");
        Runnable withdraw = () -> c.doCancel(node);
        PeerLog.event(peer, "offers " + files.size() + " file(s), waiting for this device's user");
        ScmCore.putPeerPending(key, withdraw);
        SCMJNI.ConfirmResult result;
        try {
            result = c.doConfirm(node, parameter);
        } finally {
            ScmCore.removePeerPending(key, withdraw);
        }
        PeerLog.event(peer, "offer answered: " + result.result + PeerActions.answerText(result.result));
        if (result.result != SCMJNI.Status.SUCCESS || result.callback == null) return;

        long total = 0;
        for (File f : files) total += f.length();
        List<String> paths = new ArrayList<>();
        long done = 0;
        try {
            new File(dir).mkdirs();
            for (File f : files) {
                File target = unique(new File(dir, f.getName()));
                Files.copy(f.toPath(), target.toPath());
                paths.add(target.getAbsolutePath());
                done += f.length();
                result.callback.onProgress(total > 0 ? (int) (done * 100 / total) : 100);
            }
        } catch (IOException e) {
            PeerLog.event(peer, "sending failed: " + e);
            result.callback.onFinish(SCMJNI.Status.SYSTEM_ERROR, paths.toArray(new String[0]));
            return;
        }
        PeerLog.event(peer, "sent " + paths.size() + " file(s): " + paths);
        result.callback.onFinish(SCMJNI.Status.SUCCESS, paths.toArray(new String[0]));
    }

    /** name, else name(1).ext, name(2).ext, ... */
    private static File unique(File f) {
        if (!f.exists()) return f;
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            File c = new File(f.getParentFile(), base + "(" + i + ")" + ext);
            if (!c.exists()) return c;
        }
    }
}
