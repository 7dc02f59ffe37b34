// Stand-in, not app code: part of the replacement for the native libscm and the peer devices (see README).
package standin;

import com.mivevo.jni.SCMJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for libscm behind com.mivevo.jni.SCMJNI: one @Implementation for each native the app
 * calls, with the meaning the call sites give them (several JNI parameter names are stale). The
 * work is done by {@link ScmCore} (session, identity, services, authorisations), {@link PeerActions}
 * (the peers' own requests), {@link FileDropCore} and {@link FileSyncCore}; the simulated peers come
 * from the peers file described in {@link Peers}, and what they see goes to {@link PeerLog}.
 * Not implemented, because the app never calls them: request_service, is_scm_running,
 * get_node_info, get_scm_expiration, filesync_is_connected, filesync_enable_backup_dst,
 * filesync_*_custom_bisync, filesync_set_folder_ignores, filesync_scan_folder.
 */
@Implements(value = SCMJNI.class, isInAndroidSdk = false)
public class ShadowSCMJNI {

    // ---- session and identity

    @Implementation
    protected int init_scm(String dataDir, int authTimeoutMilliseconds) {
        return ScmCore.init();
    }

    /** Blocks until stop_scm; onStart and onExit run on the calling thread, the rest on the pool. */
    @Implementation
    protected int start_scm(SCMJNI.CallBack callback) {
        return ScmCore.start(callback);
    }

    @Implementation
    protected int stop_scm() {
        return ScmCore.stop();
    }

    @Implementation
    protected int set_my_ip(String ip) {
        ScmCore.setMyIp(ip);
        return SCMJNI.Status.SUCCESS;
    }

    /** Called as (type, name). */
    @Implementation
    protected void set_my_node_info(String type, String name) {
        ScmCore.setMyNodeInfo(type, name);
    }

    @Implementation
    protected SCMJNI.NodeInfo get_my_node_info() {
        return ScmCore.myNodeInfo();
    }

    @Implementation
    protected String get_scm_version() {
        return ScmCore.peers().self.scmVersion;
    }

    @Implementation
    protected String get_scm_buildtime() {
        return ScmCore.peers().self.scmBuildtime;
    }

    // ---- services and authorisations

    @Implementation
    protected int register_service_info(SCMJNI.ServiceInfo info, SCMJNI.Backend backend) {
        ScmCore.register(info, backend);
        return SCMJNI.Status.SUCCESS;
    }

    @Implementation
    protected SCMJNI.ServiceInfo[] get_service_infos(String peerId) {
        Peers.Peer peer = ScmCore.peers().peer(peerId);
        if (peer == null) return new SCMJNI.ServiceInfo[0];
        SCMJNI.ServiceInfo[] infos = new SCMJNI.ServiceInfo[peer.services.size()];
        for (int i = 0; i < infos.length; i++) infos[i] = peer.service(peer.services.get(i).type);
        return infos;
    }

    @Implementation
    protected int apply_service(String peerId, SCMJNI.ServiceInfo info, boolean control) {
        Peers.Peer peer = ScmCore.presentPeer(peerId);
        if (peer == null) return SCMJNI.Status.NODE_NOT_EXIST;
        if (info == null || peer.service(info.type) == null) return SCMJNI.Status.UNSUPPORTED_SERVICE;
        PeerLog.event(peer, "is asked by this device for " + info.type);
        int rc = ScmCore.awaitAnswer(peer, ScmCore.key(peerId, info.type), peer.answer(info.type));
        if (rc == SCMJNI.Status.SUCCESS) ScmCore.storeAuth(peerId, info.type);
        PeerLog.event(peer, "answers our " + info.type + " request: " + rc + PeerActions.answerText(rc));
        return rc;
    }

    @Implementation
    protected int cancel_service(String peerId, SCMJNI.ServiceInfo info) {
        boolean pending = ScmCore.cancelPending(ScmCore.key(peerId, info.type));
        boolean had = ScmCore.deleteAuth(peerId, info.type);
        Peers.Peer peer = ScmCore.peers().peer(peerId);
        if (peer != null && (pending || had)) {
            PeerLog.event(peer, "this device withdraws " + info.type + (pending ? " (request pending)" : ""));
        }
        return SCMJNI.Status.SUCCESS;
    }

    @Implementation
    protected int update_service(String peerId, SCMJNI.ServiceInfo info) {
        if (ScmCore.auth(peerId, info.type) == null) return SCMJNI.Status.UNAUTHORIZED;
        Peers.Peer peer = ScmCore.peers().peer(peerId);
        ScmCore.touch(peerId);
        String what = info.parameter;
        if (info.type.equals("ClipboardSync")) {
            try {
                what = "clipboard text \"" + new org.json.JSONObject(info.parameter).optString("content") + "\"";
            } catch (org.json.JSONException e) {
                what = "clipboard parameter " + info.parameter;
            }
        }
        if (peer != null) PeerLog.event(peer, "received " + info.type + " update: " + what);
        return SCMJNI.Status.SUCCESS;
    }

    @Implementation
    protected SCMJNI.ServiceAuth get_auth_info(String peerId, String type) {
        return ScmCore.auth(peerId, type);
    }

    @Implementation
    protected void delete_auth_info(String peerId, String type) {
        if (ScmCore.deleteAuth(peerId, type)) {
            Peers.Peer peer = ScmCore.peers().peer(peerId);
            if (peer != null) PeerLog.event(peer, "its " + type + " authorisation was deleted by this device");
        }
    }

    @Implementation
    protected SCMJNI.NodeInfo[] get_authorized_node_infos(String type) {
        return ScmCore.authorizedNodes(type);
    }

    /** Called with a peer id. */
    @Implementation
    protected String get_lastupdate_time(String peerId) {
        return ScmCore.lastUpdateTime(peerId);
    }

    // ---- FileDrop

    @Implementation
    protected int filedrop_init(String receiveDir, int flags, SCMJNI.FileDropConfirm confirm,
                                SCMJNI.FileSystemHelper helper) {
        return FileDropCore.init(receiveDir, confirm, helper);
    }

    @Implementation
    protected SCMJNI.ServiceInfo filedrop_info() {
        return FileDropCore.info();
    }

    /** Called as (peer id, file uris, preview JPEG or null, progress). */
    @Implementation
    protected int filedrop_apply(String peerId, String[] uris, byte[] previewJpeg, SCMJNI.FileDropProgress progress) {
        return FileDropCore.apply(peerId, uris, previewJpeg, progress);
    }

    @Implementation
    protected int filedrop_cancel(String peerId) {
        return FileDropCore.cancel(peerId);
    }

    @Implementation
    protected void filedrop_reset() {
        FileDropCore.reset();
    }

    // ---- FileSync

    @Implementation
    protected int filesync_flags() {
        return FileSyncCore.flags();
    }

    @Implementation
    protected SCMJNI.ServiceInfo filesync_info() {
        return FileSyncCore.info();
    }

    @Implementation
    protected int filesync_init(int filter, boolean photoContent, String profile, boolean enableFs,
                                SCMJNI.FileSyncConfirm confirm, SCMJNI.FileSyncCallback callback) {
        return FileSyncCore.init(confirm, callback);
    }

    @Implementation
    protected int filesync_shutdown() {
        return FileSyncCore.setRunning(false);
    }

    @Implementation
    protected int filesync_launch() {
        return FileSyncCore.setRunning(true);
    }

    @Implementation
    protected boolean filesync_is_running() {
        return FileSyncCore.isRunning();
    }

    /** Called with a peer id; returns its FileSync device id. */
    @Implementation
    protected String filesync_get_deviceid(String peerId) {
        return FileSyncCore.deviceId(peerId);
    }

    @Implementation
    protected SCMJNI.SyncInfo filesync_get_local_sync_info() {
        return FileSyncCore.localSyncInfo();
    }

    /** Called with a peer id. */
    @Implementation
    protected SCMJNI.SyncInfo filesync_get_remote_sync_info(String peerId) {
        return FileSyncCore.remoteSyncInfo(peerId);
    }

    /** Called with a local folder path. */
    @Implementation
    protected String[] filesync_find_folder_ids(String path) {
        return FileSyncCore.findFolderIds(path);
    }

    /** Called with a folder id. */
    @Implementation
    protected String[] filesync_get_shared_device_ids(String folderId) {
        return FileSyncCore.sharedDeviceIds(folderId);
    }

    @Implementation
    protected void filesync_enable_backup_src() {
        FileSyncCore.enableBackupSrc();
    }

    /** Called as (document folder, desktop folder, null, null, false, false). */
    @Implementation
    protected int filesync_enable_document_sync(String documentDir, String desktopDir, String[] paths,
                                                String[] pathsIds, boolean readonly, boolean enable) {
        return FileSyncCore.enableDocumentSync(documentDir);
    }

    /** Called with a peer id. */
    @Implementation
    protected int filesync_apply_document_sync(String peerId) {
        return FileSyncCore.applyDocumentSync(peerId);
    }

    @Implementation
    protected int filesync_pause_folder(String folderId, boolean pause) {
        return FileSyncCore.pause(folderId, pause);
    }

    /** Called as (peer id, photo folder id, path relative to the backup root, recursive, flag). */
    @Implementation
    protected SCMJNI.FileInfo[] filesync_list_backup_files(String peerId, String folderId, String path,
                                                           boolean includeSubDir, boolean onlyDirs) {
        return FileSyncCore.listBackupFiles(peerId, path, includeSubDir);
    }

    @Implementation
    protected String filesync_get_backup_file_url(String peerId, String folderId, String path) {
        return FileSyncCore.backupFileUrl(peerId, path);
    }

    @Implementation
    protected int filesync_delete_backup_file(String peerId, String folderId, String path) {
        return FileSyncCore.deleteBackupFile(peerId, path);
    }

    /** Called as (peer id, photo folder path, its label, ignored sub-paths). */
    @Implementation
    protected int filesync_apply_backup(String peerId, String photoDir, String label, String[] ignores) {
        return FileSyncCore.applyBackup(peerId, photoDir, label, ignores);
    }

    @Implementation
    protected int filesync_cancel(String peerId, String folderId) {
        return FileSyncCore.cancel(peerId, folderId);
    }

    @Implementation
    protected int filesync_cancel_all(String peerId) {
        return FileSyncCore.cancelAll(peerId);
    }

    // ---- between tests

    @Resetter
    public static void reset() {
        ScmCore.reset();
        FileDropCore.reset();
        FileSyncCore.reset();
    }
}
