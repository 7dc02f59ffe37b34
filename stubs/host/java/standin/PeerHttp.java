// Stand-in, not app code: part of the replacement for the native libscm and the peer devices (see README).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Stands in for a peer device's HTTP client: one HTTP/1.1 request over a plain socket (HTTPS
 * accepting the self-signed certificate of this device's WebDAV server), with Basic auth and any
 * method (PROPFIND included), on the calling thread; no client threads are left behind.
 */
final class PeerHttp {

    static final class Response {
        int status;
        final Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];
    }

    private PeerHttp() {
    }

    static Response request(String method, String url, String user, String password, Map<String, String> extra,
                            byte[] body) throws IOException {
        URL u = new URL(url);
        boolean tls = u.getProtocol().equals("https");
        int port = u.getPort() > 0 ? u.getPort() : u.getDefaultPort();
        String path = u.getPath().isEmpty() ? "/" : u.getPath();
        try (Socket socket = tls ? tlsSocket(u.getHost(), port) : new Socket(u.getHost(), port)) {
            socket.setSoTimeout(30000);
            StringBuilder head = new StringBuilder();
            head.append(method).append(' ').append(path).append(" HTTP/1.1\r\n");
            head.append("Host: ").append(u.getHost()).append(':').append(port).append("\r\n");
            if (user != null) {
                String token = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
                head.append("Authorization: Basic ").append(token).append("\r\n");
            }
            if (extra != null) {
                for (Map.Entry<String, String> e : extra.entrySet()) {
                    head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
                }
            }
            head.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n");
            head.append("Connection: close\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            if (body != null) out.write(body);
            out.flush();

            InputStream in = socket.getInputStream();
            Response r = new Response();
            String status = line(in);
            String[] parts = status.split(" ");
            if (parts.length < 2) throw new IOException("bad status line: " + status);
            r.status = Integer.parseInt(parts[1]);
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
            }
            if (method.equals("HEAD") || r.status == 204 || r.status == 304) return r;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if ("chunked".equalsIgnoreCase(r.headers.get("transfer-encoding"))) {
                while (true) {
                    String size = line(in);
                    int semi = size.indexOf(';');
                    int n = Integer.parseInt((semi >= 0 ? size.substring(0, semi) : size).trim(), 16);
                    if (n == 0) break;
                    copy(in, data, n);
                    line(in);
                }
            } else if (r.headers.containsKey("content-length")) {
                copy(in, data, Long.parseLong(r.headers.get("content-length")));
            } else {
                in.transferTo(data);
            }
            r.body = data.toByteArray();
            return r;
        }
    }

    static String encodePath(String path) {
        String[] segments = path.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            segments[i] = URLEncoder.encode(segments[i], StandardCharsets.UTF_8).replace("+", "%20");
        }
        return String.join("/", segments);
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static void copy(InputStream in, OutputStream out, long n) throws IOException {
        byte[] buf = new byte[8192];
        while (n > 0) {
            int r = in.read(buf, 0, (int) Math.min(buf.length, n));
            if (r < 0) throw new IOException("connection closed early");
            out.write(buf, 0, r);
            n -= r;
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static Socket tlsSocket(String host, int port) throws IOException {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{new X509ExtendedTrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) { }
                public void checkServerTrusted(X509Certificate[] c, String a) { }
                public void checkClientTrusted(X509Certificate[] c, String a, Socket s) { }
                public void checkServerTrusted(X509Certificate[] c, String a, Socket s) { }
                public void checkClientTrusted(X509Certificate[] c, String a, SSLEngine e) { }
                public void checkServerTrusted(X509Certificate[] c, String a, SSLEngine e) { }
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            SSLSocket socket = (SSLSocket) ctx.getSocketFactory().createSocket(host, port);
            socket.startHandshake();
            return socket;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
