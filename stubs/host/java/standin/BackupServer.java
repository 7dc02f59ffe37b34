// Stand-in, not app code: part of the replacement for the native libscm and the peer devices (see README).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Stands in for the peers' photo-backup file servers: one local HTTP server (the JDK's, on
 * 127.0.0.1 and a free port, started on first use, stopped at stop_scm/reset) serving each peer's
 * backup files at {@code http://<user>:<password>@127.0.0.1:<port>/<peer id>/<backup path>}, with
 * Basic auth per peer (GET, HEAD).
 */
final class BackupServer {

    private static HttpServer server;

    private BackupServer() {
    }

    static String url(Peers.Peer peer, String path) {
        return "http://" + peer.backupUser + ":" + peer.backupPassword + "@127.0.0.1:" + port() + "/"
                + URLEncoder.encode(peer.id, StandardCharsets.UTF_8).replace("+", "%20") + PeerHttp.encodePath(path);
    }

    private static synchronized int port() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException("standin: backup server cannot start", e);
            }
            server.createContext("/", BackupServer::handle);
            server.start();
        }
        return server.getAddress().getPort();
    }

    static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange x) throws IOException {
        try {
            String raw = x.getRequestURI().getRawPath();
            int slash = raw.indexOf('/', 1);
            String peerId = PeerHttp.decode(slash < 0 ? raw.substring(1) : raw.substring(1, slash));
            String path = slash < 0 ? "/" : PeerHttp.decode(raw.substring(slash));
            Peers.Peer peer = ScmCore.peers().peer(peerId);
            if (peer == null) {
                send(x, 404);
                return;
            }
            String expected = "Basic " + Base64.getEncoder().encodeToString(
                    (peer.backupUser + ":" + peer.backupPassword).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(x.getRequestHeaders().getFirst("Authorization"))) {
                x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"backup\"");
                send(x, 401);
                return;
            }
            if (!ScmCore.isPresent(peer)) {
                send(x, 503);
                return;
            }
            FileSyncCore.Entry e = FileSyncCore.backupEntry(peerId, path);
            if (e == null || !e.source.isFile()) {
                send(x, 404);
                return;
            }
            boolean head = x.getRequestMethod().equals("HEAD");
            if (!head && !x.getRequestMethod().equals("GET")) {
                send(x, 405);
                return;
            }
            x.getResponseHeaders().add("Content-Type", e.mime);
            long length = e.source.length();
            x.sendResponseHeaders(200, head ? -1 : (length == 0 ? -1 : length));
            if (!head) {
                try (InputStream in = Files.newInputStream(e.source.toPath()); OutputStream out = x.getResponseBody()) {
                    in.transferTo(out);
                }
                PeerLog.event(peer, "sent backup file " + path + " (" + length + " bytes) to this device");
            }
        } finally {
            x.close();
        }
    }

    private static void send(HttpExchange x, int status) throws IOException {
        x.sendResponseHeaders(status, -1);
    }
}
