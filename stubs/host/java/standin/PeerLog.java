// Stand-in, not app code: part of the replacement for the native libscm and the peer devices (see README).
package standin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

/**
 * Stands in for what the peer devices' users would see: every event a peer sees (requests made and
 * answered, files received, clipboard text received, HTTP fetch results) is appended as one line to
 * the file named by the system property {@code peer.log}; without the property nothing is written.
 * Line: {@code <UTC time> [<peer name> (<peer id>)] <event>}.
 */
final class PeerLog {

    private PeerLog() {
    }

    static void event(Peers.Peer peer, String message) {
        write((peer == null ? "[stand-in] " : "[" + peer.label() + "] ") + message);
    }

    private static synchronized void write(String text) {
        String path = System.getProperty("peer.log");
        if (path == null || path.isEmpty()) return;
        String line = Instant.now() + " " + text.replace('\r', ' ').replace('\n', ' ') + "\n";
        try (Writer w = new OutputStreamWriter(new FileOutputStream(path, true), StandardCharsets.UTF_8)) {
            w.write(line);
        } catch (IOException e) {
            System.err.println("standin: cannot write peer.log " + path + ": " + e);
        }
    }
}
