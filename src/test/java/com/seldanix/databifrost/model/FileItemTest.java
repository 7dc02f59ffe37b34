/*
 * Exercises FileItem across its three kinds of source: local paths or file URIs, content URIs that
 * are neither local nor remote, and remote HTTP items built from SCMJNI.FileInfo. It checks
 * naming, sizes, listing, deletion, equality and URI round trips. For photo-backup items it checks
 * how remote paths under /current and /archive map to local DCIM paths. The last test serves bytes
 * from a local HttpServer and checks that getInputStream sends the URL's user info as Basic
 * authentication.
 */
package com.seldanix.databifrost.model;

import static org.junit.Assert.*;

import android.net.Uri;
import android.os.Environment;

import com.mivevo.jni.SCMJNI;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileItemTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every item built here reports 10 bytes and a timestamp of 1700000000 seconds; directories
     * get an empty MIME type and files "image/jpeg". The display name is passed as null, so the
     * name comes from the path.
     */
    private static FileItem remote(String url, String path, boolean dir, ResourceSet owner) {
        return new FileItem(url, new SCMJNI.FileInfo(path, 10, 1700000000L, dir, dir ? "" : "image/jpeg"), null, owner);
    }

    @Test
    public void localFolderListsSizesAndDeletes() throws Exception {
        // Builds docs/a.txt (5 bytes) and docs/sub/b.bin (7 bytes).
        File dir = tmp.newFolder("docs");
        Files.write(new File(dir, "a.txt").toPath(), new byte[5]);
        File sub = tmp.newFolder("docs", "sub");
        Files.write(new File(sub, "b.bin").toPath(), new byte[7]);
        ResourceSet owner = new ResourceSet("Docs", dir.getAbsolutePath(), "");

        FileItem folder = new FileItem(dir.getAbsolutePath(), owner);
        assertTrue(folder.isLocal() && !folder.isRemote() && folder.isDirectory());
        assertEquals("docs", folder.getName());
        assertEquals(dir.getAbsolutePath(), folder.getPath());
        // The size is counted recursively: 5 from a.txt plus 7 from sub/b.bin gives 12, with the
        // folders themselves adding nothing.
        assertEquals(12, folder.totalSize());

        FileItem[] children = folder.listFiles();
        // Listing goes one level deep, giving a.txt and sub but not b.bin.
        assertEquals(2, children.length);
        // Children inherit the owner ResourceSet of the folder that listed them.
        assertTrue(Arrays.stream(children).allMatch(c -> c.getOwner() == owner));
        FileItem a = Arrays.stream(children).filter(c -> c.getName().equals("a.txt")).findFirst().get();
        assertEquals(5, a.length());
        assertEquals(a.length(), a.getLength());
        assertEquals(a.lastModified(), a.getLastModified());
        // A plain file lists as an empty array, not null.
        assertEquals(0, a.listFiles().length);
        // No download was started for this local item, so its progress value is null.
        assertNull(a.getDownloadProgress().getValue());

        // A missing folder lists nothing instead of null.
        assertEquals(0, new FileItem(new File(dir, "missing").getAbsolutePath(), null).listFiles().length);

        // delete fails on a non-empty folder, while deleteAll removes the whole tree.
        assertFalse(folder.delete());
        assertTrue(folder.deleteAll());
        assertFalse(dir.exists());
    }

    @Test
    public void fileUriIsLocalAndRoundTrips() throws Exception {
        // Spaces in both names make the URI carry encoded characters, which must be decoded back
        // to the real path.
        File dir = tmp.newFolder("my photos");
        File f = new File(dir, "a b.jpg");
        Files.write(f.toPath(), new byte[3]);

        FileItem item = new FileItem(Uri.fromFile(f));
        assertTrue(item.isLocal());
        assertEquals(f, item.getFile());
        assertEquals(Uri.fromFile(f).toString(), item.getUri().toString());
        // An item built from a file URI and one built from the same absolute path are equal and
        // hash alike.
        assertEquals(item, new FileItem(f.getAbsolutePath()));
        assertEquals(item.hashCode(), new FileItem(f.getAbsolutePath()).hashCode());
        assertEquals(item.getUri().toString(), item.toString());

        // What FileDropService's helper does with the strings the native side hands back.
        FileItem again = new FileItem(Uri.parse(item.getUri().toString()));
        assertEquals(f.getAbsolutePath(), again.getPath());
        assertEquals("a b.jpg", again.getName());
        assertEquals(3, again.getLength());
        // Listing the folder through its file URI yields child URIs identical in string form to
        // the one built with Uri.fromFile.
        String[] read = Arrays.stream(new FileItem(Uri.fromFile(dir)).listFiles()).map(c -> c.getUri().toString()).toArray(String[]::new);
        assertArrayEquals(new String[]{item.getUri().toString()}, read);
    }

    @Test
    public void contentUriIsNeitherLocalNorRemote() {
        Uri uri = Uri.parse("content://com.example.docs/document/42");
        FileItem item = new FileItem(uri, null);
        assertFalse(item.isLocal() || item.isRemote());
        assertNull(item.getFile());
        assertEquals(uri, item.getUri());
        // The name falls back to the last path segment of the content URI.
        assertEquals("42", item.getName());
        // Without a backing file there is nothing to list, and the result is empty rather than
        // null.
        assertEquals(0, item.listFiles().length);
        assertNotEquals(item, new FileItem(Uri.parse("content://com.example.docs/document/43")));
    }

    @Test
    public void remoteBackupPathsMapToCurrentAndArchive() {
        SCMJNI.NodeInfo node = new SCMJNI.NodeInfo("phone", "Peer", "127.0.0.1", "peer-1", "");
        ResourceSet owner = new ResourceSet(node, ResourceType.PHOTO_BACKUP, "user", "");
        String dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();

        // The root's path is empty, so it uses the explicit display name passed as the third
        // argument.
        FileItem root = new FileItem("http://u:p@127.0.0.1:1/", new SCMJNI.FileInfo("", 0, 0, true, ""), "相册备份", owner);
        assertEquals("相册备份", root.getName());

        FileItem current = remote("http://u:p@127.0.0.1:1/current/Camera/a.jpg", "/current/Camera/a.jpg", false, owner);
        assertTrue(current.isRemote() && !current.isLocal() && current.getFile() == null);
        assertEquals("a.jpg", current.getName());
        assertEquals("/current/Camera/a.jpg", current.getPath());
        // The credentials stay in the item's URI; remoteBytesComeWithBasicAuth relies on this.
        assertEquals("u:p", current.getUri().getUserInfo());
        // FileInfo's seconds become milliseconds: 1700000000 × 1000 = 1700000000000.
        assertEquals(1700000000000L, current.getLastModified());
        assertTrue(current.isCurrentPhoto() && !current.isArchivePhoto());
        // "/current/Camera/a.jpg" loses its "/current" prefix, and the rest is appended to DCIM,
        // giving dcim + "/Camera/a.jpg".
        assertEquals(dcim + "/Camera/a.jpg", current.getCurrentPhotoLocalPath());
        assertEquals(current, remote("http://u:p@127.0.0.1:1/current/Camera/a.jpg", "/current/Camera/a.jpg", false, owner));

        FileItem folder = remote("http://u:p@127.0.0.1:1/current/Camera", "/current/Camera", true, owner);
        // A directory under /current is not a current photo, yet it still maps to a local path.
        assertFalse(folder.isCurrentPhoto());
        assertEquals(dcim + "/Camera", folder.getCurrentPhotoLocalPath());
        assertEquals("", folder.getMimeType());

        FileItem archived = remote("http://u:p@127.0.0.1:1/archive/b.jpg", "/archive/b.jpg", false, owner);
        assertTrue(archived.isArchivePhoto() && !archived.isCurrentPhoto());
        // Archived photos have no local counterpart, so the mapped path is empty.
        assertEquals("", archived.getCurrentPhotoLocalPath());
    }

    @Test
    public void remoteBytesComeWithBasicAuth() throws Exception {
        byte[] body = "jpeg-bytes".getBytes(StandardCharsets.UTF_8);
        // Port 0 asks for any free port; the actual port is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only a request carrying the URL's credentials gets the body; any other gets 401,
            // with -1 meaning no body.
            boolean ok = "Basic dTpw".equals(exchange.getRequestHeaders().getFirst("Authorization")); // u:p
            exchange.sendResponseHeaders(ok ? 200 : 401, ok ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) { if (ok) out.write(body); }
        });
        server.start();
        try {
            String url = "http://u:p@127.0.0.1:" + server.getAddress().getPort() + "/archive/b.jpg";
            // The owner is null here: fetching needs only the URL and the path.
            try (InputStream in = remote(url, "/archive/b.jpg", false, null).getInputStream()) {
                assertArrayEquals(body, in.readAllBytes());
            }
        } finally {
            // Stops the server with no grace period, even if the read failed.
            server.stop(0);
        }
    }
}
