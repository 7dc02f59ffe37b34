/*
 * Java binding to a native library, reached through one lazily created instance whose native
 * methods cover node discovery, service registration and authorization, file drop, and folder
 * sync. Several nested classes are plain data holders passed into or returned from those natives,
 * and the getter methods hand out their Class objects. Callers supply behaviour through nested
 * interfaces: CallBack goes to start_scm, Backend to register_service_info, FileDropConfirm and
 * FileSystemHelper to filedrop_init, FileDropProgress to filedrop_apply, and FileSyncConfirm and
 * FileSyncCallback to filesync_init.
 */
package com.mivevo.jni;

import java.io.InputStream;

public class SCMJNI extends GOJNI {

    /**
     * Holds the shared instance; it is package-visible, so other classes in this package can read
     * or replace it directly.
     */
    static SCMJNI instance = null;
    /**
     * Creates the instance on the first call and returns that same object on every later call,
     * unless instance has been reset to null in the meantime.
     */
    static public SCMJNI getInstance() {
        if (instance == null) {
            instance = new SCMJNI();
        }
        return instance;
    }

    /**
     * Result codes as int constants: the two negative values mark unknown and unimplemented, 0 is
     * success, and 1 through 21 name distinct failures.
     */
    public interface Status {
        static public final int UNKNOWN = -1;
        static public final int UNIMPLEMENTED = -2;
        static public final int SUCCESS = 0;
        static public final int PROTOCOL_MISMATCH = 1;
        static public final int SERVICE_MISMATCH = 2;
        static public final int MESSAGE_ILLEGAL = 3;
        static public final int REFUSED = 4;
        static public final int AUTH_FAILED = 5;
        static public final int UNSUPPORTED_SERVICE = 6;
        static public final int INVALID_PARAMETERS = 7;
        static public final int SYSTEM_BUSY = 8;
        static public final int TIMEOUT = 9;
        static public final int SYSTEM_NOT_READY = 10;
        static public final int SYSTEM_ERROR = 11;
        static public final int NODE_NOT_EXIST = 12;
        static public final int SYSTEM_NOT_RUNNING = 13;
        static public final int SYSTEM_ALREADY_RUNNING = 14;
        static public final int USER_CANCELED = 15;
        static public final int REPEATED_OPERATION = 16;
        static public final int REPEATED_IDENTIFIER = 17;
        static public final int UNAUTHORIZED = 18;
        static public final int EXPIRED = 19;
        static public final int INVALID_IDENTIFIER = 20;
        static public final int ID_MISMATCH = 21;
    };

    /**
     * Each of these getters returns exactly one nested class as a Class object, so a caller
     * holding only this instance can reach the holder types.
     */
    public Class<?> getFileInfoClass() {
        return FileInfo.class;
    }

    public Class<?> getNodeInfoClass() {
        return NodeInfo.class;
    }

    public Class<?> getServiceInfoClass() {
        return ServiceInfo.class;
    }

    public Class<?> getAuthInfoClass() {
        return AuthInfo.class;
    }

    public Class<?> getServiceAuthClass() {
        return ServiceAuth.class;
    }

    public Class<?> getSyncFolderClass() {
        return SyncFolder.class;
    }

    public Class<?> getSyncStateClass() {
        return SyncState.class;
    }

    public Class<?> getSyncInfoClass() {
        return SyncInfo.class;
    }

    /**
     * Describes a node; the no-argument constructor sets every field to an empty string rather
     * than leaving it null.
     */
    public static class NodeInfo {
        public String type;
        public String name;
        public String ip;
        public String id;
        public String uuid;

        public NodeInfo() {
            type = "";
            name = "";
            ip = "";
            id = "";
            uuid = "";
        }

        /**
         * Arguments map in order t→type, n→name, i→ip, d→id, u→uuid.
         */
        public NodeInfo(String t, String n, String i, String d, String u) {
            type = t;
            name = n;
            ip = i;
            id = d;
            uuid = u;
        }

        public String toString() {
            return "type="+type+", name="+name+", ip="+ip+", id="+id+", uuid="+uuid;
        }
    }

    /**
     * Describes a service offered or requested by a node; defaults are empty strings, and the same
     * state is restored by clear().
     */
    public static class ServiceInfo {
        public String type;
        public String version;
        public String protocol;
        public String role;
        public String url;
        public String cert;
        public String parameter;

        public ServiceInfo() {
            type = "";
            version = "";
            protocol = "";
            role = "";
            url = "";
            cert = "";
            parameter = "";
        }

        /**
         * Arguments map in order t→type, v→version, p→protocol, r→role, u→url, c→cert,
         * pa→parameter.
         */
        public ServiceInfo(String t, String v, String p, String r, String u,String c,String pa) {
            type = t;
            version = v;
            protocol = p;
            role = r;
            url = u;
            cert = c;
            parameter = pa;
        }

        public String toString() {
            // Prints only type, version, protocol and role; url, cert and parameter are left out
            // of the text.
            return "type="+ type +", version="+version+", protocol="+protocol+", role="+role;
        }

        /**
         * Overwrites all seven fields with info's field references, so the two objects then share
         * the same String values; a null info throws NullPointerException on the first read.
         */
        public void copy(ServiceInfo info) {
            type = info.type;
            version = info.version;
            protocol = info.protocol;
            role = info.role;
            url = info.url;
            cert = info.cert;
            parameter = info.parameter;
        }

        public void clear() {
            type = "";
            version = "";
            protocol = "";
            role = "";
            url = "";
            cert = "";
            parameter = "";
        }
    }

    /**
     * Describes a file entry; numeric fields start at 0, is_dir at false and strings at empty.
     */
    public static class FileInfo {
        public String path;
        public long size;
        public long modified;
        public boolean is_dir;
        public String mime_type;

        public FileInfo() {
            path = "";
            size = 0;
            modified = 0;
            is_dir = false;
            mime_type = "";
        }

        public FileInfo(String p, long s, long m, boolean d, String t) {
            path = p;
            size = s;
            modified = m;
            is_dir = d;
            mime_type = t;
        }

        public String toString() {
            return "path="+ path +", size="+ size + ", modified="+ modified + ", is_dir="+ is_dir + ", mime_type="+ mime_type;
        }
    }

    /**
     * Account credentials; both constructors without a temp argument set temporary to false.
     */
    public static class AuthInfo {
        public String account;
        public String password;
        public boolean temporary;

        public AuthInfo() {
            account = "";
            password = "";
            temporary = false;
        }

        public AuthInfo(String acc, String pwd) {
            account = acc;
            password = pwd;
            temporary = false;
        }

        public AuthInfo(String acc, String pwd, boolean temp) {
            account = acc;
            password = pwd;
            temporary = temp;
        }

        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("acc="+account+", pwd="+password+", temp="+temporary);
            return builder.toString();
        }

        /**
         * Returns true when either string is empty, e.g. account "a" with password "" gives true;
         * both must be non-empty for false. A null field throws NullPointerException here.
         */
        public Boolean isEmpty() {
            return (account.isEmpty() || password.isEmpty());
        }
    }

    /**
     * Pairs a type with two credential sets; the no-argument constructor leaves login and auth
     * null, so readers must check for null.
     */
    public static class ServiceAuth {
        public String type;
        public AuthInfo login;
        public AuthInfo auth;

        public ServiceAuth() {
            type = "";
        }

        public ServiceAuth(String t, AuthInfo l, AuthInfo a) {
            type = t;
            login = l;
            auth = a;
        }

        public String toString() {
            StringBuilder builder = new StringBuilder();
            // Null login or auth is printed as the text "null" instead of calling toString on it.
            builder.append("type="+type+", login="+(login==null?"null":login.toString())+", auth="+(auth==null?"null":auth.toString()));
            return builder.toString();
        }

        public Boolean isEmpty() {
            // The null checks come before each isEmpty call so short-circuiting avoids a
            // NullPointerException; the result is false only when both login and auth exist and
            // each has a non-empty account and password.
            return login == null || login.isEmpty() || auth == null || auth.isEmpty();
        }
    }

    /**
     * Describes a sync folder; type defaults to 0 and the strings to empty.
     */
    public static class SyncFolder {

        public String path;
        public String label;
        public String id;
        public int type;

        public SyncFolder() {
            path = "";
            label = "";
            id = "";
            type = 0;
        }

        /**
         * Constructor argument order (id, type, label, path) differs from the field declaration
         * order, so positional calls must follow this signature.
         */
        public SyncFolder(String i, int t, String l, String p) {
            id = i;
            type = t;
            label = l;
            path = p;
        }
    }

    /**
     * Counters describing a folder's sync progress; every number starts at 0 and state at an empty
     * string.
     */
    public static class SyncState {

        public String state;
        public int globalitems;

        public long globalbytes;

        public int percentage;

        public long needbytes;

        public int needitems;

        public int needdeletes;

        public long sequence;

        public SyncState() {
            state = "";
            globalitems = 0;
            globalbytes = 0;
            percentage = 0;
            needbytes = 0;
            needitems = 0;
            needdeletes = 0;
            sequence = 0;
        }

        /**
         * Arguments map in order s→state, gi→globalitems, gb→globalbytes, p→percentage,
         * nb→needbytes, ni→needitems, nd→needdeletes, se→sequence.
         */
        public SyncState(String s, int gi, long gb, int p, long nb, int ni, int nd, long se) {
            state = s;
            globalitems = gi;
            globalbytes = gb;
            percentage = p;
            needbytes = nb;
            needitems = ni;
            needdeletes = nd;
            sequence = se;
        }

    }

    /**
     * Groups a device id with its folders and their states plus backup details.
     */
    public static class SyncInfo {

        public String deviceid;
        public SyncFolder[] folders;
        public SyncState[] states;
        public String backupurl;
        public int photonum;
        /**
         * folders and states start as null, not empty arrays, so readers must check for null
         * before iterating.
         */
        public SyncInfo() {
            deviceid = "";
            folders = null;
            states = null;
            backupurl = "";
            photonum = 0;
        }

        /**
         * Stores the given array references directly, so later changes to the caller's arrays show
         * through this object.
         */
        public SyncInfo(String deviceid, SyncFolder[] folders, SyncState[] states, String backupurl, int photonum) {
            this.deviceid = deviceid;
            this.folders = folders;
            this.states = states;
            this.backupurl = backupurl;
            this.photonum = photonum;
        }
    }

    /**
     * Implemented by the caller and passed to start_scm; onFound and onLost receive a node, while
     * onExit and onEvent receive an int code.
     */
    public interface CallBack {
        void onFound(NodeInfo info);
        void onLost(NodeInfo info);
        void onStart(String msg);
        void onExit(int code);
        void onEvent(int code, String msg);
    }

    /**
     * Implemented by the caller and passed to register_service_info with a ServiceInfo; each
     * method gets the client node and the service info and returns an int.
     */
    public interface Backend {
        int checkCompatibility(NodeInfo client, ServiceInfo info);
        int updateService(NodeInfo client, ServiceInfo info);
        int authorize(NodeInfo client, ServiceInfo info);
        int deauthorize(NodeInfo client, ServiceInfo info);
        int launchService(NodeInfo client, ServiceInfo info);
    }

    public native int init_scm(String prefix, int auth_timeout_milliseconds);

    public native boolean is_scm_running();

    public native int start_scm(CallBack callback);

    public native int stop_scm();

    public native int set_my_ip(String ip);

    public native String get_scm_version();

    public native String get_scm_buildtime();

    public native String get_scm_expiration();

    public native void set_my_node_info(String name, String id);

    public native NodeInfo get_my_node_info();

    public native NodeInfo get_node_info(String type);

    public native NodeInfo[] get_authorized_node_infos(String type);

    public native String get_lastupdate_time(String type);

    /**
     * Takes the service description together with the Backend whose methods answer for that
     * service.
     */
    public native int register_service_info(ServiceInfo info, Backend backend);

    public native ServiceInfo[] get_service_infos(String node);

    public native int update_service(String device, ServiceInfo info);

    public native int request_service(String device, ServiceInfo info);

    /**
     * Same device and info arguments as request_service, plus a boolean control flag.
     */
    public native int apply_service(String device, ServiceInfo info, boolean control);

    public native int cancel_service(String device, ServiceInfo info);

    public native ServiceAuth get_auth_info(String device, String type);

    public native void delete_auth_info(String device, String type);




    /**
     * Passed to filedrop_init; doConfirm receives the offered paths as one String and answers with
     * a ConfirmResult.
     */
    public interface FileDropConfirm {
        ConfirmResult doConfirm(NodeInfo node, String paths);
        void doCancel(NodeInfo node);
    }

    /**
     * Receives progress as an int percent, then a final status with the resulting paths.
     */
    public interface FileDropProgress {
        void onProgress(int percent);
        void onFinish(int status, String[] paths);
    }

    /**
     * Passed to filedrop_init alongside the confirm handler; each method takes a path string and
     * answers one question about it or opens it as a stream.
     */
    public interface FileSystemHelper {
        String[] ReadDir(String path);
        InputStream Open(String path);
        boolean IsDir(String path);
        String Name(String path);
        long Size(String path);
    }

    public native int filedrop_init(String name, int flags, FileDropConfirm confirm, FileSystemHelper helper);

    public native ServiceInfo filedrop_info();

    /**
     * Destinations are given as a String array, while sources arrive as a byte array.
     */
    public native int filedrop_apply(String callback, String[] dstList, byte[] srcPaths, FileDropProgress callProgress);

    public native int filedrop_cancel(String callback);

    public native void filedrop_reset();

    /**
     * No constructor is declared, so a new instance has result 0 and callback null until set;
     * callback supplies the FileDropProgress for an accepted drop.
     */
    static public class ConfirmResult {
        public int result;
        public FileDropProgress callback;
    }

    /**
     * Passed to filesync_init; doConfirm gets the requesting node and the folder and returns an
     * int.
     */
    public interface FileSyncConfirm {
        int doConfirm(NodeInfo node, SyncFolder folder);
        void doCancel(NodeInfo node);
    }

    /**
     * Passed to filesync_init alongside FileSyncConfirm; each method reports a folder and its
     * state for a node or for the local side, and onCancel gives a node and its folder names.
     */
    public interface FileSyncCallback {
        void onSet(String node, SyncFolder localfolder, SyncFolder remotefolder, SyncState localstate);
        void onUpdate(String node, SyncFolder remotefolder, SyncState remotestate);
        void onLocalChanged(SyncFolder localfolder, SyncState localstate);
        void onCancel(String node, String[] folders);
    }

    /**
     * Wraps a bit set of four flags with values 1, 2, 4 and 8; for example, flags 5 sets
     * BACKUP_SRC_FLAG and DOCUMENT_SYNC_FLAG, so those two tests return true and the other two
     * false.
     */
    public static class FileSyncFlags {
        public static final int BACKUP_SRC_FLAG = 1 << 0;

        public static final int BACKUP_DST_FLAG = 1 << 1;

        public static final int DOCUMENT_SYNC_FLAG = 1 << 2;

        public static final int CUSTOM_BISYNC_FLAG = 1 << 3;

        /**
         * Final, so a FileSyncFlags never changes after construction; build a new one for
         * different bits.
         */
        public final int flags;
        public FileSyncFlags(int f) {
            flags = f;
        }

        /**
         * True only when no bit at all is set, so bits above the four named ones also make this
         * false.
         */
        public boolean nothingEnabled() {
            return flags == 0;
        }

        public boolean isBackupSrcEnabled() {
            return (flags & BACKUP_SRC_FLAG) != 0;
        }

        public boolean isBackupDstEnabled() {
            return (flags & BACKUP_DST_FLAG) != 0;
        }

        public boolean isDocumentSyncEnabled() {
            return (flags & DOCUMENT_SYNC_FLAG) != 0;
        }

        public boolean isCustomBiSyncEnabled() {
            return (flags & CUSTOM_BISYNC_FLAG) != 0;
        }
    }

    /**
     * Returns a raw int; wrapping it as new FileSyncFlags(...) gives the bit tests above.
     */
    public native int filesync_flags();

    public native ServiceInfo filesync_info();

    /**
     * Takes the confirm handler and event callback together with filter, content, profile and
     * file-system switches.
     */
    public native int filesync_init(int filter, boolean photocontent, String profile, boolean enablefs, FileSyncConfirm confirm, FileSyncCallback callback);

    public native int filesync_shutdown();

    public native int filesync_launch();

    public native boolean filesync_is_running();

    public native String filesync_get_deviceid(String name);

    public native SyncInfo filesync_get_local_sync_info();

    public native SyncInfo filesync_get_remote_sync_info(String deviceid);

    public native boolean filesync_is_connected(String deviceid);

    public native String[] filesync_find_folder_ids(String label);

    public native String[] filesync_get_shared_device_ids(String label);

    public native int filesync_enable_backup_dst(String deviceid);

    public native void filesync_enable_backup_src();

    /**
     * Takes a list of folders and a boolean that turns custom bidirectional sync on or off for
     * them.
     */
    public native int filesync_enable_custom_bisync(String deviceid, String[] folders, boolean enable);

    public native int filesync_apply_custom_bisync(String deviceid, String folder, String path);

    /**
     * Takes a folder id, two path arrays, a read-only flag and an enable switch.
     */
    public native int filesync_enable_document_sync(String deviceid, String folderid, String[] paths, String[] pathsIds, boolean readonly, boolean enable);

    public native int filesync_apply_document_sync(String deviceid);

    public native int filesync_set_folder_ignores(String folderid, String[] paths);

    public native int filesync_pause_folder(String folderid, boolean pause);

    public native int filesync_scan_folder(String folderid);

    /**
     * Two booleans narrow the listing: one includes subdirectories, the other limits results to
     * directories.
     */
    public native FileInfo[] filesync_list_backup_files(String deviceid, String dir, String path, boolean includeSubDir, boolean onlyDirs);

    public native String filesync_get_backup_file_url(String deviceid, String uid, String path);

    public native int filesync_delete_backup_file(String deviceid, String filter, String path);

    public native int filesync_apply_backup(String deviceid, String backupurl, String orientation, String[] types);

    /**
     * Cancels one folder for a device, while filesync_cancel_all takes only the device id.
     */
    public native int filesync_cancel(String deviceid, String folder);

    public native int filesync_cancel_all(String deviceid);
}
