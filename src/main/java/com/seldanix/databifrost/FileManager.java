/*
 * Keeps the app's catalogue of local folders and remote resource sets, lists their contents,
 * watches local folders for changes and downloads remote backup files. The single instance comes
 * from getInstance. Its constructor resolves the folder paths and then registers three local sets,
 * each with a file observer that recounts its items on every change. Remote sets live in a
 * LiveData list that is changed in place and re-published on the main thread. Listing, info
 * refresh and downloads run on a shared pool of five threads. Downloads in progress are tracked by
 * URI, so a listing can return the item that carries live progress.
 */
package com.seldanix.databifrost;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.mivevo.jni.SCMJNI;
import com.seldanix.databifrost.common.Utils;
import com.seldanix.databifrost.model.FileItem;
import com.seldanix.databifrost.model.ResourceSet;
import com.seldanix.databifrost.model.ResourceType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileManager extends ViewModel {
    private final static String TAG = FileManager.class.getSimpleName();

    /**
     * Receives the raw FileObserver event mask and the name of the changed entry, relative to the
     * watched folder.
     */
    public interface FileEventListener {
        void onEvent(int event, String name);
    }

    /**
     * Watches one folder for entries created, deleted or moved in or out, and for the folder
     * itself being deleted or moved, and passes each event on to every registered listener.
     */
    static class LocalFileObserver extends FileObserver {
        /**
         * Copy-on-write, so listeners can be added or removed from other threads while onEvent
         * iterates on the observer's thread.
         */
        private final List<FileEventListener> listeners = new CopyOnWriteArrayList<>();

        public LocalFileObserver(String path) {
            super(path, FileObserver.CREATE |
                    FileObserver.DELETE | FileObserver.DELETE_SELF |
                    FileObserver.MOVED_FROM | FileObserver.MOVE_SELF |
                    FileObserver.MOVED_TO);
        }

        @Override
        public void onEvent(int event, String name) {
            // Events without a name, such as those about the watched folder itself, and hidden
            // entries whose names begin with a dot reach no listener.
            if (Utils.isNullOrEmpty(name) || name.startsWith(".")) {
                return;
            }

            for (FileEventListener l : listeners) {
                l.onEvent(event, name);
            }
            Log.d(TAG, "file event: " + event + ", name: " + name);
        }

        public void addListener(FileEventListener l) {
            listeners.add(l);
        }

        public void removeListener(FileEventListener l) {
            listeners.remove(l);
        }
    }

    /**
     * Created lazily by getInstance rather than by a ViewModelProvider; the lint suppression
     * covers keeping it in a static field.
     */
    @SuppressLint("StaticFieldLeak")
    private static FileManager instance = null;

    private final static String SHARE_DIR_NAME = "share";

    /**
     * Synchronized so that concurrent first calls build only one instance; the constructor needs
     * the application context to be available already.
     */
    public static synchronized FileManager getInstance() {
        if (null == instance) {
            instance = new FileManager();
        }
        return instance;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pool of five threads shared by listFiles, refreshRemoteInfo and downloadRemoteFile. Once
     * destroy shuts it down, new tasks are rejected with an exception.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(5);
    /**
     * Keyed by watched path, so several listeners on the same path share one observer.
     */
    private final Map<String, LocalFileObserver> observers = new ConcurrentHashMap<>();

    private final List<FileItem> previews = new CopyOnWriteArrayList<>();

    /**
     * Downloads in progress, keyed by file URI; listFiles swaps a listed backup file for the entry
     * stored here so its progress stays visible.
     */
    private final ConcurrentHashMap<Uri, FileItem> downloads = new ConcurrentHashMap<>();

    /**
     * Filled once by initialize and read by getLocals, getLocal and initShare.
     */
    private final List<ResourceSet> locals = new ArrayList<>();

    /**
     * Starts as an empty list. The same list instance is mutated and re-posted, so observers
     * receive the identical reference each time.
     */
    private final MutableLiveData<List<ResourceSet>> remotes = new MutableLiveData<>(new ArrayList<>());

    private final String internalDir;
    public final String myDocumentDir;
    public final String myDesktopDir;
    public final String downloadDir;
    private final String sharePath;

    /**
     * Paths are resolved before initialize because addLocal lists and watches them. requireNonNull
     * throws when external app storage is unavailable, so construction fails instead of storing a
     * null path.
     */
    private FileManager() {
        Context context = MyApplication.getAppContext();
        internalDir = context.getFilesDir().getAbsolutePath();
        sharePath = Paths.get(context.getFilesDir().getAbsolutePath(), SHARE_DIR_NAME).toString();
        myDocumentDir = Objects.requireNonNull(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)).getAbsolutePath();
        myDesktopDir = Paths.get(Objects.requireNonNull(context.getExternalFilesDir(null)).getAbsolutePath(), "Desktop").toString();
        downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

        initialize();
    }

    /**
     * Returns the internal list itself, so callers see later additions.
     */
    public List<ResourceSet> getLocals() {
        return locals;
    }

    public LiveData<List<ResourceSet>> getRemotes() {
        return remotes;
    }

    public List<FileItem> getPreviews() {
        return previews;
    }

    /**
     * Replaces the contents in place, so a reference obtained earlier from getPreviews sees the
     * new items.
     */
    public void setPreviews(List<FileItem> previews) {
        this.previews.clear();
        this.previews.addAll(previews);
    }

    /**
     * Matches with ResourceSet.equals. An equal set already present is overwritten only when
     * replace is true; otherwise the call does nothing. A new set is appended. Publication goes
     * through the main handler because LiveData.setValue must run on the main thread.
     */
    public void addRemote(ResourceSet remote, boolean replace) {
        List<ResourceSet> rs = remotes.getValue();
        if (null != rs) {
            for (int i = 0; i < rs.size(); i++) {
                ResourceSet re = rs.get(i);
                if (re.equals(remote)) {
                    if (replace) {
                        rs.set(i, remote);
                        mainHandler.post(() -> remotes.setValue(rs));
                    }
                    return;
                }
            }
            rs.add(remote);
            mainHandler.post(() -> remotes.setValue(rs));
        }
    }

    /**
     * Returns every remote set whose host ID matches, or an empty array when the list value is
     * null.
     */
    public ResourceSet[] getRemotes(String deviceID) {
        List<ResourceSet> rs = remotes.getValue();
        if (null != rs) {
            return rs.stream().filter(r -> r.getHostID().equals(deviceID)).toArray(ResourceSet[]::new);
        }
        return new ResourceSet[0];
    }

    /**
     * Linear search by identifier; returns null when no local set matches.
     */
    public ResourceSet getLocal(String account) {
        for (ResourceSet re : locals) {
            if (re.getIdentifier().equals(account)) {
                return re;
            }
        }
        return null;
    }

    /**
     * A match needs type, host ID and identifier all equal; returns the first such set, or null.
     */
    public ResourceSet getRemote(String deviceID, ResourceType type, String account) {
        List<ResourceSet> rs = remotes.getValue();
        if (null != rs) {
            for (ResourceSet re : rs) {
                if (re.getType() == type && re.getHostID().equals(deviceID) && re.getIdentifier().equals(account)) {
                    return re;
                }
            }
        }
        return null;
    }

    /**
     * With no set, path is absolute. For a local set it is resolved under the set's path. For a
     * photo backup set it is a path inside the backup that the native layer turns into a URL.
     * Hidden entries are dropped in every branch, and any other set type yields an empty list. The
     * future completes on the shared executor.
     */
    public CompletableFuture<List<FileItem>> listFiles(ResourceSet rs, String path) {
        return CompletableFuture.supplyAsync(() -> {
            List<FileItem> files = new ArrayList<>();
            if (null == rs) {
                Arrays.stream(new FileItem(path, null).listFiles())
                        .filter(file -> !file.getName().startsWith("."))
                        .forEach(files::add);
            } else {
                if (rs.getType() == ResourceType.LOCAL_FILE) {
                    Arrays.stream(new FileItem(Paths.get(rs.getPath(), path).toString(), rs).listFiles())
                            .filter(file -> !file.getName().startsWith("."))
                            .forEach(files::add);
                } else if (rs.getType() == ResourceType.PHOTO_BACKUP) {
                    // A backup set without a node yields an empty list.
                    SCMJNI.NodeInfo node = rs.getNode();
                    if (null != node) {
                        String backUrl = SCMJNI.getInstance().filesync_get_backup_file_url(node.id, rs.getIdentifier(), path);
                        // Only folders, images and videos are kept from the backup listing.
                        Arrays.stream(new FileItem(backUrl, new SCMJNI.FileInfo(path, 0, 0, true, ""),
                                rs.getName(), rs).listFiles())
                                .filter(file -> !file.getName().startsWith(".") &&
                                        (file.isDirectory() || Utils.isImageFile(file.getMimeType()) || Utils.isVideoFile(file.getMimeType())))
                                .map(file -> {
                                    // An entry being downloaded is replaced by the same-URI item
                                    // from downloads, which carries the progress value.
                                    FileItem download = downloads.get(file.getUri());
                                    return null == download ? file : download;
                                })
                                .forEach(files::add);
                    }
                }
            }
            return files;
        }, executor);
    }

    /**
     * Only photo backup sets are handled. The native call lists the backup from its root. Images
     * and videos under /current/ and under /archive/ are counted separately: for example, 12
     * images in /current/ and 3 videos in /archive/ give current 12 and archive 3. The counts and
     * the formatted info string are written into the matching set, if one exists, from the
     * executor thread.
     */
    public void refreshRemoteInfo(String deviceID, ResourceType type, String account) {
        executor.submit(() -> {
            if (type == ResourceType.PHOTO_BACKUP) {
                SCMJNI.FileInfo[] files = SCMJNI.getInstance().filesync_list_backup_files(deviceID, account,
                        "/", true, true);
                long photoCount = Arrays.stream(files).filter(file ->
                        file.path.startsWith("/current/") && (Utils.isImageFile(file.mime_type) || Utils.isVideoFile(file.mime_type)))
                        .count();
                long archivePhotoCount = Arrays.stream(files).filter(file ->
                        file.path.startsWith("/archive/") && (Utils.isImageFile(file.mime_type) || Utils.isVideoFile(file.mime_type)))
                        .count();
                ResourceSet rs = getRemote(deviceID, type, account);
                if (null != rs) {
                    Context context = MyApplication.getAppContext();
                    rs.setCurrent(photoCount);
                    rs.setArchive(archivePhotoCount);
                    rs.setInfo(context.getString(R.string.photo_backup_info, photoCount, archivePhotoCount));
                }
                Log.d(TAG, "loadRemote: " + files.length + " photos, " + photoCount + " current, " + archivePhotoCount + " archive");
            }
        });
    }

    /**
     * Removes every set matching all three keys and re-publishes the list on the main thread, even
     * when nothing was removed.
     */
    public void delRemote(String deviceID, ResourceType type, String account) {
        List<ResourceSet> rs = remotes.getValue();
        if (null != rs) {
            rs.removeIf(r -> r.getType() == type && r.getHostID().equals(deviceID) && r.getIdentifier().equals(account));
            mainHandler.post(() -> remotes.setValue(rs));
        }
    }

    /**
     * Registers the documents, desktop and download folders in that order, each under a display
     * title taken from resources.
     */
    private void initialize() {
        Context context = MyApplication.getAppContext();

        addLocal(context.getString(R.string.my_documents), myDocumentDir);
        addLocal(context.getString(R.string.my_desktop), myDesktopDir);
        addLocal(context.getString(R.string.download_dir), downloadDir);
    }

    /**
     * Stops the pool from accepting new tasks while running ones finish, and stops every observer.
     * The observer map itself is left unchanged.
     */
    public void destroy() {
        executor.shutdown();
        for (LocalFileObserver observer : observers.values()) {
            observer.stopWatching();
        }
    }

    /**
     * Reuses the observer already watching path, or else creates one, starts it and stores it
     * under that path.
     */
    public void addFileEventListener(String path, FileEventListener l) {
        LocalFileObserver observer = observers.getOrDefault(path, null);
        if (null != observer) {
            observer.addListener(l);
        } else {
            observer = new LocalFileObserver(path);
            observer.addListener(l);
            observer.startWatching();
            observers.put(path, observer);
        }
    }

    /**
     * The caller gives no path, so the listener is removed from every observer. Any observer left
     * with no listeners is stopped and then dropped from the map, so a later addFileEventListener
     * on that path starts a fresh one.
     */
    public void removeFileEventListener(FileEventListener l) {
        for (LocalFileObserver observer : observers.values()) {
            observer.removeListener(l);
        }
        observers.values().stream().filter(o -> o.listeners.isEmpty()).forEach(LocalFileObserver::stopWatching);
        observers.values().removeIf(o -> o.listeners.isEmpty());
    }

    /**
     * Counts visible entries once now, then recounts on each observer event. The callback runs on
     * the observer's thread and updates the captured set's info directly. For example, a folder
     * holding a.txt, b.pdf and .nomedia shows "2 items".
     */
    private void addLocal(String title, String path) {
        long itemCount = Arrays.stream(new FileItem(path, null).listFiles())
                .filter(file -> !file.getName().startsWith(".")).count();
        ResourceSet rs = new ResourceSet(title, path, itemCount + " items");

        addFileEventListener(path, (event, name) -> {
            long fileCount = Arrays.stream(new FileItem(path, null).listFiles())
                    .filter(file -> !file.getName().startsWith(".")).count();
            rs.setInfo(fileCount + " items");
        });

        locals.add(rs);
    }

    /**
     * Queries the media store for video rows and collects their file-path column. On Android 10
     * and later the external volume URI is used. A null cursor or any query error is logged, and
     * the paths gathered so far, possibly none, are returned.
     */
    private List<String> getVideoFiles() {
        Uri collection;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            // 在 Android 10 以下版本，需要使用旧的 API
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        String[] projection = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATA
        };
        List<String> paths = new ArrayList<>();
        Context context = MyApplication.getAppContext();
        try (Cursor cursor = context.getContentResolver().query(
                collection, projection, null, null, null)) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            while (cursor.moveToNext()) {
                String path = cursor.getString(columnIndex);
                paths.add(path);
            }
        } catch (Exception e) {
            Log.e(TAG, "get video files failed, " + e);
        }
        return paths;
    }

    /**
     * Same query pattern as getVideoFiles, applied to images.
     */
    private List<String> getImageFiles() {
        Uri collection;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            // 在 Android 10 以下版本，需要使用旧的 API
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA
        };
        List<String> paths = new ArrayList<>();
        Context context = MyApplication.getAppContext();
        try (Cursor cursor = context.getContentResolver().query(
                collection, projection, null, null, null)) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            while (cursor.moveToNext()) {
                String path = cursor.getString(columnIndex);
                paths.add(path);
            }
        } catch (Exception e) {
            Log.e(TAG, "get image files failed, " + Log.getStackTraceString(e));
        }
        return paths;
    }

    /**
     * Same query pattern as getVideoFiles, applied to audio.
     */
    private List<String> getAudioFiles() {
        Uri collection;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            // 在 Android 10 以下版本，需要使用旧的 API
            collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATA
        };
        List<String> paths = new ArrayList<>();
        Context context = MyApplication.getAppContext();
        try (Cursor cursor = context.getContentResolver().query(
                collection, projection, null, null, null)) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            while (cursor.moveToNext()) {
                String path = cursor.getString(columnIndex);
                paths.add(path);
            }
        } catch (Exception e) {
            Log.e(TAG, "get audio files failed, " + Log.getStackTraceString(e));
        }
        return paths;
    }

    /**
     * Uses the same files URI regardless of Android version, and keeps only rows whose media type
     * is the document type.
     */
    private List<String> getDocFiles() {
        Uri collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
        String[] projection = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.DATA
        };
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "==" + MediaStore.Files.FileColumns.MEDIA_TYPE_DOCUMENT;
        List<String> paths = new ArrayList<>();
        Context context = MyApplication.getAppContext();
        try (Cursor cursor = context.getContentResolver().query(
                collection, projection, selection, null, null)) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            while (cursor.moveToNext()) {
                String path = cursor.getString(columnIndex);
                paths.add(path);
            }
        } catch (Exception e) {
            Log.e(TAG, "get Doc files failed, " + Log.getStackTraceString(e));
        }
        return paths;
    }

    /**
     * Rebuilds the shared root. It clears any old copy and copies in the bundled share assets. It
     * links the whole external storage root when the preference asks for it. It adds a link named
     * after each local set, pointing at that set's identifier. Finally it makes the root
     * read-only. Returns true at the first failing step and false when every step succeeds, so a
     * partly built folder can remain after a true result.
     */
    public boolean initShare() {
        File shareDir = new File(sharePath);
        if (shareDir.exists()) {
            // The old root was left read-only by an earlier run, so it must be made writable
            // before its entries can be deleted.
            if (!shareDir.setWritable(true)) {
                Log.e(TAG, "set shared root dir writable failed.");
                return true;
            }
            // Only direct entries are deleted. File.delete removes a link itself rather than its
            // target, but fails on a non-empty folder, which ends the call with true.
            File[] files = shareDir.listFiles();
            if (null != files) {
                for (File file : files) {
                    if (!file.delete()) {
                        Log.e(TAG, "clear share dir failed: " + file.getName());
                        return true;
                    }
                }
            }
            if (!shareDir.delete()) {
                Log.e(TAG, "clear shared root dir failed.");
                return true;
            }
        }

        if (!Utils.copyFilesFromAssets(SHARE_DIR_NAME, sharePath)) {
            Log.e(TAG, "copy files from assets failed.");
            return true;
        }

        if (PreferenceHelper.getInstance().getShareWhole()) {
            Context context = MyApplication.getAppContext();
            String linkPath = sharePath + "/" + context.getString(R.string.ext_storage_dir);
            String targetPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (!Utils.createSymbolicLink(linkPath, targetPath)) {
                Log.e(TAG, "create whole phone soft link failed.");
                return true;
            }
        }

        for (ResourceSet rs : getLocals()) {
            String linkPath = sharePath + "/" + rs.getName();
            String targetPath = rs.getIdentifier();
            if (!Utils.createSymbolicLink(linkPath, targetPath)) {
                Log.e(TAG, "create share dir soft link failed.");
                return true;
            }
        }

        // setReadOnly here blocks writes to the root folder itself.
        shareDir = new File(sharePath);
        if (!shareDir.setReadOnly()) {
            Log.e(TAG, "set shared root dir readonly failed.");
            return true;
        }
        return false;
    }

    public String getSharePath() {
        return sharePath;
    }

    /**
     * Accepts only non-empty files owned by a photo backup set. The item is registered under its
     * URI and given progress 0 before the copy starts, so listings pick it up at once. The copy
     * runs on the executor into a uniquely named temp file in the download folder. That file is
     * then renamed to the source file's base name.
     */
    public void downloadRemoteFile(FileItem file) {
        if (file.isDirectory() || 0 == file.length()) {
            Log.e(TAG, "download file failed: invalid file");
            return;
        }
        ResourceSet owner = file.getOwner();
        if (null == owner || owner.getType() != ResourceType.PHOTO_BACKUP) {
            Log.e(TAG, "download file failed: invalid owner");
            return;
        }
        // ConcurrentHashMap.contains tests values, so this looks for this same item already being
        // registered.
        if (downloads.contains(file)) {
            Log.i(TAG, "file '" + file.getName() + "' already downloading");
            return;
        }
        downloads.put(file.getUri(), file);
        file.getDownloadProgress().postValue(0);
        executor.submit(() -> {
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            File tempFile = null;
            try {
                inputStream = file.getInputStream();
                long fileSize = file.length();
                // Keeps only the last path segment, so a name such as dir/photo.jpg is saved as
                // photo.jpg.
                final String fileName = new File(file.getName()).getName();
                tempFile = new File(downloadDir, "downloading_" + UUID.randomUUID().toString() + ".temp");
                outputStream = new FileOutputStream(tempFile);
                byte[] buffer = new byte[8192];
                long downloadedSize = 0;
                int bytesRead;
                int lastProgress = 0;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    downloadedSize += bytesRead;

                    // Progress is posted only when the whole percentage changes; for example, 4096
                    // of 8192 bytes gives 50. At 100, a null is posted 100 ms later to clear the
                    // indicator.
                    if (fileSize > 0) {
                        int progress = (int) ((downloadedSize * 100) / fileSize);
                        if (progress != lastProgress) {
                            file.getDownloadProgress().postValue(progress);
                            if (progress == 100) {
                                mainHandler.postDelayed(() -> file.getDownloadProgress().postValue(null), 100);
                            }
                            lastProgress = progress;
                        }
                    }
                }
                // 重命名文件到最终位置
                File finalFile = new File(downloadDir, fileName);
                // On a name clash a counter is inserted before the extension: photo.jpg becomes
                // photo(1).jpg, then photo(2).jpg. A dot only at position 0, as in .hidden, is not
                // treated as an extension, which gives .hidden(1).
                if (finalFile.exists()) {
                    String name = fileName;
                    String extension = "";
                    int lastDotIndex = fileName.lastIndexOf('.');
                    if (lastDotIndex > 0) {
                        name = fileName.substring(0, lastDotIndex);
                        extension = fileName.substring(lastDotIndex);
                    }
                    int index = 1;
                    while (finalFile.exists()) {
                        String newName = name + "(" + index++ + ")" + extension;
                        finalFile = new File(downloadDir, newName);
                    }
                }
                if (tempFile.renameTo(finalFile)) {
                    Log.d(TAG, "File " + fileName + " downloaded and renamed to: " + finalFile.getName());
                } else {
                    Log.e(TAG, "Failed to rename temp file to: " + finalFile.getName());
                }
            } catch (IOException e) {
                Log.e(TAG, "download file failed: " + e);
            } finally {
                // Runs on success and failure alike, before the streams close, so a later call can
                // download the same file again.
                downloads.remove(file.getUri());
                if (null != inputStream) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "close input stream failed: " + e);
                    }
                }
                if (null != outputStream) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "close output stream failed: " + e);
                    }
                }
                // A temp file still there is a failed download or rename: it is not left behind.
                if (null != tempFile) {
                    tempFile.delete();
                }
            }
        });
    }
}
