// Stand-in, not app code: part of the replacement for the native libscm and the peer devices (see README).
package standin;

import com.mivevo.jni.SCMJNI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the LAN as libscm sees it: this device's identity and the simulated peer devices,
 * read from the peers file named by the system property {@code peers} (no property: no peers and
 * the default identity below). Relative file names in the file are taken from the file's folder.
 *
 * <p>Format (JSON; every key optional except a peer's "id"):
 * <pre>
 * {
 *   "self": {                         // this device
 *     "id": "SELF0001", "uuid": "...", "ip": "127.0.0.1",
 *     "sync_device_id": "...",        // FileSync device id (default "SYNC-" + id)
 *     "scm_version": "...", "scm_buildtime": "..."
 *   },
 *   "peers": [ {
 *     "id": "PEER0001", "uuid": "...", "name": "Alice's PC",
 *     "type": "PC",                   // Phone, Tablet, PC, Server or Others
 *     "ip": "127.0.0.1",
 *     "found_ms": 1000,               // onFound this long after start_scm (default 0)
 *     "lost_ms": 90000,               // onLost this long after start_scm (default: never)
 *     "home": "/tmp/alice",           // the peer's own folder (default: a new temp folder);
 *                                     // inbox/ gets files we drop, fetched/ what it reads from our share,
 *                                     // backup/ copies of the photos we back up to it
 *     "services": [                   // what it advertises
 *       {"type": "FileDrop", "version": "1.0", "protocol": "HTTP", "role": "both"},
 *       {"type": "FileSync", "version": "1.0", "protocol": "HYBRID:SYNCTHING", "role": "both",
 *        "parameter": {"device_id": "ALICE-SYNC", "flags": 6}},   // object or string
 *       {"type": "FileShare", "version": "1.0", "protocol": "WEBDAV", "role": "client"},
 *       {"type": "ClipboardSync", "version": "1.0", "protocol": "SCM", "role": "both"} ],
 *     "answers": {                    // how its user answers our requests: Status code after a delay
 *       "default": {"status": 0, "delay_ms": 1500},
 *       "FileDrop": {"status": 4, "delay_ms": 3000},
 *       "FileSync.backup": {...}, "FileSync.document": {...}   // else "FileSync", else "default"
 *     },                              // (no entry at all: 0 after 1000 ms)
 *     "backup_files": [               // its photo backup of this device
 *       {"path": "/archive/2023/IMG_0001.jpg", "mime": "image/jpeg",
 *        "file": "peer-files/photo1.jpg", "modified_ms": 1700000000000} ],
 *     "requests": [                   // what it asks of us, at_ms after start_scm (run after its onFound)
 *       {"at_ms": 5000,  "do": "apply", "service": "ClipboardSync"},
 *       {"at_ms": 9000,  "do": "apply", "service": "FileShare", "fetch": "README.txt"},  // fetch optional
 *       {"at_ms": 12000, "do": "clipboard", "text": "hello"},
 *       {"at_ms": 15000, "do": "send_files", "files": ["peer-files/note.txt",
 *                                                    {"file": "peer-files/p.jpg", "mime": "image/jpeg"}],
 *        "preview": "peer-files/p.jpg"},
 *       {"at_ms": 20000, "do": "sync", "folder": "document"},          // or "backup"; "label" optional
 *       {"at_ms": 30000, "do": "cancel", "service": "FileDrop"},      // withdraws its own pending request
 *       {"at_ms": 40000, "do": "revoke", "service": "ClipboardSync"} ]
 *   } ]
 * }
 * </pre>
 * Backup paths start with "/current/" (the mirror of this device's photo folder) or "/archive/".
 */
final class Peers {

    static final class Self {
        String id = "SELF0000STANDIN";
        String uuid = "00000000-0000-4000-8000-000000000001";
        String ip = "127.0.0.1";
        String syncDeviceId = "";
        String scmVersion = "1.0.0-standin";
        String scmBuildtime = "2025-01-01 00:00:00";
    }

    static final class Answer {
        final int status;
        final long delayMs;

        Answer(int status, long delayMs) {
            this.status = status;
            this.delayMs = delayMs;
        }
    }

    static final class BackupFile {
        String path;
        String mime;
        File file;
        long modified;
    }

    static final class Request {
        long atMs;
        String action;
        JSONObject args;
    }

    static final class Peer {
        String id;
        String uuid;
        String name;
        String type;
        String ip;
        long foundMs;
        long lostMs = -1;
        File home;
        final List<SCMJNI.ServiceInfo> services = new ArrayList<>();
        final Map<String, Answer> answers = new HashMap<>();
        final List<BackupFile> backupFiles = new ArrayList<>();
        final List<Request> requests = new ArrayList<>();
        // Account the backup file URLs of this peer carry.
        final String backupUser = "bk" + UUID.randomUUID().toString().substring(0, 8);
        final String backupPassword = UUID.randomUUID().toString().replace("-", "");

        SCMJNI.NodeInfo nodeInfo() {
            return new SCMJNI.NodeInfo(type, name, ip, id, uuid);
        }

        /** A copy of the advertised service of that type, or null. */
        SCMJNI.ServiceInfo service(String type) {
            for (SCMJNI.ServiceInfo s : services) {
                if (s.type.equals(type)) {
                    SCMJNI.ServiceInfo copy = new SCMJNI.ServiceInfo();
                    copy.copy(s);
                    return copy;
                }
            }
            return null;
        }

        /** The first answer found under the keys, else "default", else SUCCESS after 1000 ms. */
        Answer answer(String... keys) {
            for (String key : keys) {
                Answer a = answers.get(key);
                if (a != null) return a;
            }
            Answer a = answers.get("default");
            return a != null ? a : new Answer(SCMJNI.Status.SUCCESS, 1000);
        }

        /** The FileSync device id from its advertised FileSync parameter, or "". */
        String syncDeviceId() {
            SCMJNI.ServiceInfo s = service("FileSync");
            if (s == null) return "";
            try {
                return new JSONObject(s.parameter).optString("device_id", "");
            } catch (JSONException e) {
                return "";
            }
        }

        /** A folder of the peer's own, made on first use. */
        synchronized File dir(String name) {
            if (home == null) {
                try {
                    home = Files.createTempDirectory("standin-peer-" + id.replaceAll("[^A-Za-z0-9_-]", "_") + "-").toFile();
                } catch (IOException e) {
                    throw new IllegalStateException("standin: no temp folder for peer " + id, e);
                }
            }
            File d = new File(home, name);
            d.mkdirs();
            return d;
        }

        String label() {
            return name + " (" + id + ")";
        }
    }

    final Self self = new Self();
    final List<Peer> peers = new ArrayList<>();
    File baseDir = new File(".");

    Peer peer(String id) {
        for (Peer p : peers) {
            if (p.id.equals(id)) return p;
        }
        return null;
    }

    static Peers empty() {
        Peers peers = new Peers();
        peers.self.syncDeviceId = "SYNC-" + peers.self.id;
        return peers;
    }

    static Peers load(String path) throws IOException, JSONException {
        File file = new File(path).getAbsoluteFile();
        JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Peers peers = new Peers();
        peers.baseDir = file.getParentFile();

        JSONObject self = root.optJSONObject("self");
        if (self != null) {
            peers.self.id = self.optString("id", peers.self.id);
            peers.self.uuid = self.optString("uuid", peers.self.uuid);
            peers.self.ip = self.optString("ip", peers.self.ip);
            peers.self.syncDeviceId = self.optString("sync_device_id", "");
            peers.self.scmVersion = self.optString("scm_version", peers.self.scmVersion);
            peers.self.scmBuildtime = self.optString("scm_buildtime", peers.self.scmBuildtime);
        }
        if (peers.self.syncDeviceId.isEmpty()) peers.self.syncDeviceId = "SYNC-" + peers.self.id;

        JSONArray list = root.optJSONArray("peers");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Peer p = new Peer();
            p.id = o.getString("id");
            p.uuid = o.optString("uuid", UUID.nameUUIDFromBytes(p.id.getBytes(StandardCharsets.UTF_8)).toString());
            p.name = o.optString("name", p.id);
            p.type = o.optString("type", "Others");
            p.ip = o.optString("ip", "127.0.0.1");
            p.foundMs = o.optLong("found_ms", 0);
            p.lostMs = o.optLong("lost_ms", -1);
            p.home = o.has("home") ? peers.file(o.getString("home")) : null;

            JSONArray services = o.optJSONArray("services");
            for (int j = 0; services != null && j < services.length(); j++) {
                JSONObject s = services.getJSONObject(j);
                Object parameter = s.opt("parameter");
                p.services.add(new SCMJNI.ServiceInfo(s.getString("type"), s.optString("version", "1.0"),
                        s.optString("protocol", ""), s.optString("role", "both"), s.optString("url", ""),
                        s.optString("cert", ""), parameter == null ? "" : parameter.toString()));
            }

            JSONObject answers = o.optJSONObject("answers");
            if (answers != null) {
                for (String key : keys(answers)) {
                    JSONObject a = answers.getJSONObject(key);
                    p.answers.put(key, new Answer(a.optInt("status", SCMJNI.Status.SUCCESS), a.optLong("delay_ms", 1000)));
                }
            }

            JSONArray files = o.optJSONArray("backup_files");
            for (int j = 0; files != null && j < files.length(); j++) {
                JSONObject f = files.getJSONObject(j);
                BackupFile b = new BackupFile();
                b.path = "/" + f.getString("path").replaceAll("^/+", "");
                b.file = peers.file(f.getString("file"));
                b.mime = f.optString("mime", guessMime(b.path));
                b.modified = f.optLong("modified_ms", b.file.lastModified());
                p.backupFiles.add(b);
            }

            JSONArray requests = o.optJSONArray("requests");
            for (int j = 0; requests != null && j < requests.length(); j++) {
                JSONObject r = requests.getJSONObject(j);
                Request q = new Request();
                q.atMs = r.optLong("at_ms", 0);
                q.action = r.getString("do");
                q.args = r;
                p.requests.add(q);
            }
            Collections.sort(p.requests, (a, b) -> Long.compare(a.atMs, b.atMs));
            peers.peers.add(p);
        }
        return peers;
    }

    File file(String name) {
        File f = new File(name);
        return f.isAbsolute() ? f : new File(baseDir, name);
    }

    static String guessMime(String name) {
        String mime = URLConnection.guessContentTypeFromName(name.toLowerCase());
        if (mime == null) {
            String lower = name.toLowerCase();
            if (lower.endsWith(".mp4")) mime = "video/mp4";
            else if (lower.endsWith(".heic")) mime = "image/heic";
            else if (lower.endsWith(".webp")) mime = "image/webp";
            else mime = "application/octet-stream";
        }
        return mime;
    }

    private static List<String> keys(JSONObject o) {
        List<String> keys = new ArrayList<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) keys.add(it.next());
        return keys;
    }
}
