package com.seldanix.databifrost.model;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.mivevo.jni.SCMJNI;
import com.seldanix.databifrost.MyApplication;
import com.seldanix.databifrost.common.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

/**
 * One entry shown in the file lists, backed by one of three things:
 * a local file (isLocal), a content:// Uri from the picker or a share intent (neither local nor
 * remote), or a file of a device's photo backup reached over HTTP(S) (isRemote).
 * Equality, hash and toString follow getUri(), so Glide's cache keys stay stable across
 * instances and runs; the selected, deleted and progress flags are left out.
 */
public class FileItem {
    private static final String TAG = FileItem.class.getSimpleName();
    private static final String CURRENT_DIR = "current";
    private static final String ARCHIVE_DIR = "archive";

    private final Uri uri;
    private final File file;                 // LOCAL only
    private final SCMJNI.FileInfo info;      // REMOTE only
    private final String remoteName;         // REMOTE only
    private final ResourceSet owner;

    private boolean selected = false;
    private boolean deleted = false;
    // null means no download progress is shown.
    private final MutableLiveData<Integer> downloadProgress = new MutableLiveData<>();

    // CONTENT query results, looked up on first use.
    private String contentName;
    private Long contentLength;
    private Long contentLastModified;
    private Boolean contentIsDir;

    public FileItem(String path) {
        this(path, null);
    }

    public FileItem(String path, ResourceSet owner) {
        this(new File(path), owner);
    }

    /**
     * A file:// Uri gives a local item, any other Uri a content item.
     */
    public FileItem(Uri uri) {
        this(uri, null);
    }

    public FileItem(Uri uri, ResourceSet owner) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            this.file = new File(uri.getPath());
            this.uri = Uri.fromFile(file);
        } else {
            this.file = null;
            this.uri = uri;
        }
        this.info = null;
        this.remoteName = null;
        this.owner = owner;
    }

    /**
     * A photo-backup entry. url is its backup file URL (with user:password), info.path its
     * backup path; name is used only when the path has no last segment (the backup root).
     */
    public FileItem(String url, SCMJNI.FileInfo info, String name, ResourceSet owner) {
        this.uri = Uri.parse(url);
        this.file = null;
        this.info = info;
        String segment = lastSegment(info.path);
        this.remoteName = segment.isEmpty() && null != name ? name : segment;
        this.owner = owner;
    }

    private FileItem(File file, ResourceSet owner) {
        this.file = file;
        this.uri = Uri.fromFile(file);
        this.info = null;
        this.remoteName = null;
        this.owner = owner;
    }

    public boolean isLocal() {
        return null != file;
    }

    public boolean isRemote() {
        return null != info;
    }

    public File getFile() {
        return file;
    }

    @NonNull
    public Uri getUri() {
        return uri;
    }

    public ResourceSet getOwner() {
        return owner;
    }

    @NonNull
    public String getName() {
        if (isLocal()) {
            return file.getName();
        }
        if (isRemote()) {
            return remoteName;
        }
        if (null == contentName) {
            String name = null;
            try {
                name = Utils.getFileName(uri);
            } catch (Exception e) {
                Log.e(TAG, "get name failed: " + e);
            }
            if (Utils.isNullOrEmpty(name)) {
                name = uri.getLastPathSegment();
            }
            contentName = null == name ? "" : name;
        }
        return contentName;
    }

    public String getDisplayName() {
        return getName();
    }

    /**
     * LOCAL: the absolute path. REMOTE: the backup path. CONTENT: the data path, if any.
     */
    public String getPath() {
        if (isLocal()) {
            return file.getAbsolutePath();
        }
        if (isRemote()) {
            return info.path;
        }
        return Utils.getFilePathFromUri(uri);
    }

    public boolean isDirectory() {
        if (isLocal()) {
            return file.isDirectory();
        }
        if (isRemote()) {
            return info.is_dir;
        }
        if (null == contentIsDir) {
            try {
                contentIsDir = Utils.isDirectory(uri);
            } catch (Exception e) {
                Log.e(TAG, "is directory failed: " + e);
                contentIsDir = false;
            }
        }
        return contentIsDir;
    }

    /**
     * Size in bytes; 0 when unknown.
     */
    public long length() {
        if (isLocal()) {
            return file.length();
        }
        if (isRemote()) {
            return info.size;
        }
        if (null == contentLength) {
            long size = -1;
            try {
                size = Utils.getFileSize(uri);
            } catch (Exception e) {
                Log.e(TAG, "get size failed: " + e);
            }
            contentLength = Math.max(size, 0);
        }
        return contentLength;
    }

    public long getLength() {
        return length();
    }

    /**
     * Epoch milliseconds; 0 when unknown.
     */
    public long lastModified() {
        if (isLocal()) {
            return file.lastModified();
        }
        if (isRemote()) {
            // Backup times below 10^11 can only be seconds (as milliseconds they would lie in
            // 1973), so they are scaled to milliseconds.
            return info.modified < 100_000_000_000L ? info.modified * 1000 : info.modified;
        }
        if (null == contentLastModified) {
            contentLastModified = Utils.getFileLastModified(uri);
        }
        return contentLastModified;
    }

    public long getLastModified() {
        return lastModified();
    }

    /**
     * "" for directories, so they never count as images or videos.
     */
    public String getMimeType() {
        if (isDirectory()) {
            return "";
        }
        if (isRemote() && !Utils.isNullOrEmpty(info.mime_type)) {
            return info.mime_type;
        }
        if (!isLocal() && !isRemote()) {
            String type = MyApplication.getAppContext().getContentResolver().getType(uri);
            if (!Utils.isNullOrEmpty(type)) {
                return type;
            }
        }
        return Utils.getFileMimeType(getName());
    }

    /**
     * REMOTE bytes come from an HTTP(S) GET of the backup URL, with Basic auth taken from its
     * user:password.
     */
    public InputStream getInputStream() throws IOException {
        if (isLocal()) {
            return new FileInputStream(file);
        }
        if (isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String userInfo = uri.getUserInfo();
            if (!Utils.isNullOrEmpty(userInfo)) {
                String credentials = Base64.getEncoder().encodeToString(userInfo.getBytes(StandardCharsets.UTF_8));
                connection.setRequestProperty("Authorization", "Basic " + credentials);
            }
            return connection.getInputStream();
        }
        InputStream stream = MyApplication.getAppContext().getContentResolver().openInputStream(uri);
        if (null == stream) {
            throw new FileNotFoundException("can not open " + uri);
        }
        return stream;
    }

    /**
     * Never null. Children carry this item's owner. Content items have no children.
     */
    public FileItem[] listFiles() {
        if (isLocal()) {
            File[] files = file.listFiles();
            if (null == files) {
                return new FileItem[0];
            }
            return Arrays.stream(files).map(f -> new FileItem(f, owner)).toArray(FileItem[]::new);
        }
        if (isRemote() && info.is_dir && null != owner) {
            SCMJNI scm = SCMJNI.getInstance();
            SCMJNI.FileInfo[] infos = scm.filesync_list_backup_files(owner.getHostID(),
                    owner.getIdentifier(), info.path, false, false);
            if (null == infos) {
                return new FileItem[0];
            }
            return Arrays.stream(infos)
                    .map(i -> new FileItem(scm.filesync_get_backup_file_url(owner.getHostID(),
                            owner.getIdentifier(), i.path), i, null, owner))
                    .toArray(FileItem[]::new);
        }
        return new FileItem[0];
    }

    /**
     * LOCAL deletes the file (a directory only when empty); REMOTE deletes it on the backup
     * device.
     */
    public boolean delete() {
        if (isLocal()) {
            return file.delete();
        }
        if (isRemote() && null != owner) {
            return SCMJNI.Status.SUCCESS == SCMJNI.getInstance().filesync_delete_backup_file(owner.getHostID(),
                    owner.getIdentifier(), info.path);
        }
        return false;
    }

    /**
     * Deletes a directory with everything under it; a symbolic link is removed, not followed.
     */
    public boolean deleteAll() {
        boolean ok = true;
        if (isDirectory() && !(isLocal() && Files.isSymbolicLink(file.toPath()))) {
            for (FileItem child : listFiles()) {
                ok &= child.deleteAll();
            }
        }
        return delete() && ok;
    }

    /**
     * A file's length, or the sum over everything under a directory.
     */
    public long totalSize() {
        if (!isDirectory()) {
            return length();
        }
        long size = 0;
        for (FileItem child : listFiles()) {
            size += child.totalSize();
        }
        return size;
    }

    public MutableLiveData<Integer> getDownloadProgress() {
        return downloadProgress;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * A backup file under "current/", the mirror of this device's DCIM.
     */
    public boolean isCurrentPhoto() {
        return isRemote() && !info.is_dir && backupPath().startsWith(CURRENT_DIR + "/");
    }

    /**
     * A backup item under "archive/".
     */
    public boolean isArchivePhoto() {
        return isRemote() && backupPath().startsWith(ARCHIVE_DIR + "/");
    }

    /**
     * The local counterpart in DCIM of a backup item under "current" (file or folder), or "" for
     * any other item.
     */
    public String getCurrentPhotoLocalPath() {
        if (!isRemote()) {
            return "";
        }
        String path = backupPath();
        String dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        if (path.equals(CURRENT_DIR)) {
            return dcim;
        }
        if (path.startsWith(CURRENT_DIR + "/")) {
            return Paths.get(dcim, path.substring(CURRENT_DIR.length() + 1)).toString();
        }
        return "";
    }

    // The backup path without leading or trailing "/", e.g. "/current/a.jpg" -> "current/a.jpg".
    private String backupPath() {
        return trimSlashes(info.path);
    }

    private static String lastSegment(String path) {
        String p = trimSlashes(path);
        return p.substring(p.lastIndexOf('/') + 1);
    }

    private static String trimSlashes(String path) {
        String p = null == path ? "" : path;
        int start = 0, end = p.length();
        while (start < end && p.charAt(start) == '/') start++;
        while (end > start && p.charAt(end - 1) == '/') end--;
        return p.substring(start, end);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileItem)) return false;
        return uri.equals(((FileItem) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return uri.toString();
    }
}
