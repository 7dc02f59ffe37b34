// Stand-in, not app code: part of the replacement for the native libscm and the peer devices (see README).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for libscm's WebDAV server (behind DAVJNI): the JDK's HTTP(S) server on the given ip
 * and a free port, serving the root folder (following its links) to the users of the table with
 * Basic auth: OPTIONS, GET, HEAD and a minimal PROPFIND (Depth 0 or 1). With TLS it uses a
 * self-signed key made once by keytool. Each request is appended to the logger file, if one was set.
 */
final class WebDavServer {

    private final Path root;
    private final Map<String, String> users;
    private final String logFile;
    private HttpServer server;

    WebDavServer(String root, Map<String, String> users, String logFile) {
        this.root = new File(root).toPath().toAbsolutePath().normalize();
        this.users = users;
        this.logFile = logFile;
    }

    /** Starts listening; returns the port. */
    int start(String ip, boolean tls) throws IOException {
        InetSocketAddress address = new InetSocketAddress(ip, 0);
        if (tls) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        String user = "-";
        int status = 500;
        try {
            String header = x.getRequestHeaders().getFirst("Authorization");
            if (header != null && header.startsWith("Basic ")) {
                String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                if (colon > 0 && pair.substring(colon + 1).equals(users.get(pair.substring(0, colon)))) {
                    user = pair.substring(0, colon);
                }
            }
            if (user.equals("-")) {
                x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"webdav\"");
                status = send(x, 401, null, null);
                return;
            }
            String rel = x.getRequestURI().getPath().replaceAll("^/+", "");
            if (("/" + rel + "/").contains("/../")) {
                status = send(x, 403, null, null);
                return;
            }
            Path target = root.resolve(rel);
            switch (x.getRequestMethod()) {
                case "OPTIONS":
                    x.getResponseHeaders().add("DAV", "1");
                    x.getResponseHeaders().add("Allow", "OPTIONS, GET, HEAD, PROPFIND");
                    status = send(x, 200, null, null);
                    break;
                case "GET":
                case "HEAD":
                    if (!Files.isRegularFile(target)) {
                        status = send(x, Files.isDirectory(target) ? 405 : 404, null, null);
                        break;
                    }
                    x.getResponseHeaders().add("Content-Type", Peers.guessMime(target.getFileName().toString()));
                    long length = Files.size(target);
                    boolean head = x.getRequestMethod().equals("HEAD");
                    x.sendResponseHeaders(200, head || length == 0 ? -1 : length);
                    status = 200;
                    if (!head) {
                        try (InputStream in = Files.newInputStream(target); OutputStream out = x.getResponseBody()) {
                            in.transferTo(out);
                        }
                    }
                    break;
                case "PROPFIND":
                    if (!Files.exists(target)) {
                        status = send(x, 404, null, null);
                        break;
                    }
                    x.getRequestBody().transferTo(OutputStream.nullOutputStream());
                    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
                    String href = "/" + rel;
                    propEntry(xml, href, target);
                    if (Files.isDirectory(target) && !"0".equals(x.getRequestHeaders().getFirst("Depth"))) {
                        List<Path> children = new ArrayList<>();
                        try (Stream<Path> list = Files.list(target)) {
                            list.sorted().forEach(children::add);
                        }
                        String base = href.endsWith("/") ? href : href + "/";
                        for (Path child : children) propEntry(xml, base + child.getFileName(), child);
                    }
                    xml.append("</D:multistatus>\n");
                    status = send(x, 207, "application/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
                    break;
                default:
                    status = send(x, 405, null, null);
            }
        } finally {
            x.close();
            log(x.getRemoteAddress() + " " + user + " " + x.getRequestMethod() + " " + x.getRequestURI() + " " + status);
        }
    }

    private static void propEntry(StringBuilder xml, String href, Path p) throws IOException {
        boolean dir = Files.isDirectory(p);
        String name = p.getFileName() == null ? "" : p.getFileName().toString();
        String h = PeerHttp.encodePath(dir && !href.endsWith("/") ? href + "/" : href);
        xml.append("<D:response><D:href>").append(escape(h)).append("</D:href><D:propstat><D:prop>")
                .append("<D:displayname>").append(escape(name)).append("</D:displayname>")
                .append("<D:getlastmodified>")
                .append(DateTimeFormatter.RFC_1123_DATE_TIME.format(
                        Files.getLastModifiedTime(p).toInstant().atZone(ZoneOffset.UTC)))
                .append("</D:getlastmodified>");
        if (dir) {
            xml.append("<D:resourcetype><D:collection/></D:resourcetype>");
        } else {
            xml.append("<D:resourcetype/><D:getcontentlength>").append(Files.size(p)).append("</D:getcontentlength>")
                    .append("<D:getcontenttype>").append(escape(Peers.guessMime(name))).append("</D:getcontenttype>");
        }
        xml.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static int send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        if (type != null) x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        }
        return status;
    }

    private void log(String line) {
        if (logFile == null || logFile.isEmpty()) return;
        synchronized (WebDavServer.class) {
            try (Writer w = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8)) {
                w.write(Instant.now() + " " + line + "\n");
            } catch (IOException e) {
                // the log is best effort
            }
        }
    }

    // ---- self-signed key, made once per run by keytool

    private static File keyStore;
    private static final char[] PASSWORD = "standin".toCharArray();

    private static synchronized SSLContext sslContext() throws IOException {
        try {
            if (keyStore == null) {
                File dir = Files.createTempDirectory("standin-webdav-").toFile();
                File file = new File(dir, "selfsigned.p12");
                String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
                Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "webdav", "-keyalg", "RSA",
                        "-keysize", "2048", "-validity", "3650", "-dname", "CN=standin-webdav",
                        "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                        "-keystore", file.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                        .redirectErrorStream(true).start();
                p.getInputStream().transferTo(OutputStream.nullOutputStream());
                if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0 || !file.isFile()) {
                    throw new IOException("keytool failed");
                }
                keyStore = file;
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                ks.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("self-signed key: " + e, e);
        }
    }
}
