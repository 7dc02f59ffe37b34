// Stand-in, not app code: part of the replacement for the native libscm and the peer devices (see README).
package standin;

import com.mivevo.jni.SCMJNI;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the peer devices' own requests to this device (the "requests" of the peers file),
 * as libscm would deliver them: apply (FileShare, ClipboardSync) through the registered Backend,
 * clipboard pushes, revoke, cancel of a still pending request; send_files and sync are handed to
 * {@link FileDropCore} and {@link FileSyncCore}. Runs on the stand-in's pool.
 */
final class PeerActions {

    private PeerActions() {
    }

    static void run(Peers.Peer peer, Peers.Request r) {
        if (!ScmCore.isPresent(peer)) {
            PeerLog.event(peer, "request '" + r.action + "' skipped: the peer is not on the LAN");
            return;
        }
        ScmCore.touch(peer.id);
        switch (r.action) {
            case "apply":
                apply(peer, r.args.optString("service"), r.args.optString("fetch", ""));
                break;
            case "clipboard":
                clipboard(peer, r.args.optString("text"));
                break;
            case "send_files":
                FileDropCore.peerSend(peer, r.args);
                break;
            case "sync":
                FileSyncCore.peerSync(peer, r.args);
                break;
            case "revoke":
                revoke(peer, r.args.optString("service"));
                break;
            case "cancel":
                cancel(peer, r.args.optString("service"));
                break;
            default:
                PeerLog.event(peer, "unknown request '" + r.action + "' ignored");
        }
    }

    private static SCMJNI.ServiceInfo info(Peers.Peer peer, String type) {
        SCMJNI.ServiceInfo info = peer.service(type);
        return info != null ? info : new SCMJNI.ServiceInfo(type, "1.0", "", "both", "", "", "");
    }

    private static void apply(Peers.Peer peer, String type, String fetch) {
        SCMJNI.Backend backend = ScmCore.backend(type);
        if (backend == null) {
            PeerLog.event(peer, "asks for " + type + ": no such service here (6)");
            return;
        }
        SCMJNI.NodeInfo node = peer.nodeInfo();
        int rc = backend.checkCompatibility(node, info(peer, type));
        if (rc != SCMJNI.Status.SUCCESS) {
            PeerLog.event(peer, "asks for " + type + ": not compatible (" + rc + ")");
            return;
        }
        PeerLog.event(peer, "asks for " + type + ", waiting for this device's user");
        String key = ScmCore.key(peer.id, type);
        Runnable withdraw = () -> backend.deauthorize(node, info(peer, type));
        ScmCore.putPeerPending(key, withdraw);
        try {
            rc = backend.authorize(node, info(peer, type));
        } finally {
            ScmCore.removePeerPending(key, withdraw);
        }
        PeerLog.event(peer, "request for " + type + " answered: " + rc + answerText(rc));
        if (rc != SCMJNI.Status.SUCCESS) return;
        SCMJNI.ServiceAuth auth = ScmCore.storeAuth(peer.id, type);
        SCMJNI.ServiceInfo launch = info(peer, type);
        rc = backend.launchService(node, launch);
        PeerLog.event(peer, type + " launched: " + rc + (launch.url.isEmpty() ? "" : ", url " + launch.url));
        if (rc == SCMJNI.Status.SUCCESS && type.equals("FileShare") && !launch.url.isEmpty()) {
            openShare(peer, launch.url, auth.auth, fetch);
        }
    }

    /**
     * Reads one file of our WebDAV share as the peer would: the given path, else the first file
     * that a PROPFIND of the root (then of its first folder) lists.
     */
    private static void openShare(Peers.Peer peer, String url, SCMJNI.AuthInfo account, String fetch) {
        String base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        try {
            String href = fetch.isEmpty() ? null : PeerHttp.encodePath("/" + fetch.replaceAll("^/+", ""));
            if (href == null) {
                List<String[]> entries = propfind(peer, base, "/", account);
                for (String[] e : entries) {
                    if (e[1] == null) {
                        href = e[0];
                        break;
                    }
                }
                if (href == null) {
                    for (String[] e : entries) {
                        if (e[1] != null && !e[0].equals("/")) {
                            for (String[] inner : propfind(peer, base, e[0], account)) {
                                if (inner[1] == null) {
                                    href = inner[0];
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            }
            if (href == null) {
                PeerLog.event(peer, "found no file to read in the share");
                return;
            }
            PeerHttp.Response r = PeerHttp.request("GET", base + href, account.account, account.password, null, null);
            String name = new File(PeerHttp.decode(href)).getName();
            if (r.status == 200) {
                File saved = new File(peer.dir("fetched"), name);
                Files.write(saved.toPath(), r.body);
                PeerLog.event(peer, "GET " + PeerHttp.decode(href) + " from the share: HTTP 200, " + r.body.length
                        + " bytes, saved as " + saved);
            } else {
                PeerLog.event(peer, "GET " + PeerHttp.decode(href) + " from the share: HTTP " + r.status);
            }
        } catch (Exception e) {
            PeerLog.event(peer, "reading the share " + url + " failed: " + e);
        }
    }

    private static final Pattern RESPONSE = Pattern.compile("<D:response>(.*?)</D:response>", Pattern.DOTALL);
    private static final Pattern HREF = Pattern.compile("<D:href>(.*?)</D:href>", Pattern.DOTALL);

    /** Entries below path: {href, "dir" or null}. */
    private static List<String[]> propfind(Peers.Peer peer, String base, String path, SCMJNI.AuthInfo account)
            throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Depth", "1");
        headers.put("Content-Type", "application/xml");
        PeerHttp.Response r = PeerHttp.request("PROPFIND", base + path, account.account, account.password, headers,
                "<?xml version=\"1.0\"?><D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>".getBytes());
        String body = new String(r.body, java.nio.charset.StandardCharsets.UTF_8);
        List<String[]> entries = new ArrayList<>();
        Matcher m = RESPONSE.matcher(body);
        while (m.find()) {
            Matcher h = HREF.matcher(m.group(1));
            if (!h.find() || h.group(1).equals(path)) continue;
            entries.add(new String[]{h.group(1), m.group(1).contains("<D:collection/>") ? "dir" : null});
        }
        PeerLog.event(peer, "PROPFIND " + PeerHttp.decode(path) + " on the share as " + account.account + ": HTTP "
                + r.status + ", " + entries.size() + " entries");
        return entries;
    }

    private static void clipboard(Peers.Peer peer, String text) {
        SCMJNI.Backend backend = ScmCore.backend("ClipboardSync");
        if (backend == null) {
            PeerLog.event(peer, "pushes clipboard text: no ClipboardSync here (6)");
            return;
        }
        SCMJNI.ServiceInfo info = info(peer, "ClipboardSync");
        try {
            info.parameter = new JSONObject().put("content", text).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        int rc = backend.updateService(peer.nodeInfo(), info);
        PeerLog.event(peer, "pushes clipboard text \"" + text + "\": " + rc);
    }

    private static void revoke(Peers.Peer peer, String type) {
        if (type.equals("FileSync")) {
            FileSyncCore.peerRevoke(peer);
            return;
        }
        SCMJNI.Backend backend = ScmCore.backend(type);
        // The app's deauthorize still reads the authorisation, so it goes after.
        int rc = backend == null ? SCMJNI.Status.UNSUPPORTED_SERVICE : backend.deauthorize(peer.nodeInfo(), info(peer, type));
        boolean had = ScmCore.deleteAuth(peer.id, type);
        PeerLog.event(peer, "revokes " + type + (had ? "" : " (it held no authorisation)") + ": " + rc);
    }

    private static void cancel(Peers.Peer peer, String type) {
        Runnable withdraw = ScmCore.takePeerPending(ScmCore.key(peer.id, type));
        if (withdraw == null) {
            PeerLog.event(peer, "cancel of its " + type + " request: nothing pending");
            return;
        }
        PeerLog.event(peer, "cancels its pending " + type + " request");
        withdraw.run();
    }

    static String answerText(int rc) {
        switch (rc) {
            case SCMJNI.Status.SUCCESS: return " (agreed)";
            case SCMJNI.Status.REFUSED: return " (refused)";
            case SCMJNI.Status.TIMEOUT: return " (timed out)";
            case SCMJNI.Status.SYSTEM_NOT_READY: return " (no dialog could be shown)";
            case SCMJNI.Status.USER_CANCELED: return " (cancelled)";
            default: return "";
        }
    }
}
