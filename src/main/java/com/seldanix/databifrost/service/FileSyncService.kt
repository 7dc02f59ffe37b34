/*
 * Connects the app to a native file-sync engine for photo backup and document sync with paired
 * remote devices. `initialize` prepares the local document and desktop folders and turns on the
 * native features. It then starts the engine with this object as both confirm handler and callback
 * receiver. It pauses or resumes the photo folder depending on all-files access, and records
 * remote and local resource states in FileManager. Menu actions from `generateAction` start or
 * cancel requests on the executor, and the `applying` and `confirming` maps track in-flight work
 * per service owner. Native callbacks refresh resource states and `localFaults`, then call
 * `updateStatus`, which derives each remote service's displayed state.
 */
package com.seldanix.databifrost.service

import android.os.Build
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.mivevo.jni.SCMJNI
import com.seldanix.databifrost.FileManager
import com.seldanix.databifrost.ModelHelper
import com.seldanix.databifrost.MyApplication
import com.seldanix.databifrost.R
import com.seldanix.databifrost.activity.BaseActivity
import com.seldanix.databifrost.common.Utils
import com.seldanix.databifrost.model.MenuItem
import com.seldanix.databifrost.model.ResourceSet
import com.seldanix.databifrost.model.ResourceStatus
import com.seldanix.databifrost.model.ResourceType
import com.seldanix.databifrost.model.Service
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements both native interfaces so that `filesync_init` can receive this same object for
 * confirmations (`doConfirm`, `doCancel`) and for sync events (`onSet`, `onCancel`, `onUpdate`,
 * `onLocalChanged`).
 */
class FileSyncService : WorkerService(), SCMJNI.FileSyncConfirm, SCMJNI.FileSyncCallback {
    private val tag = "FileSyncService"
    /**
     * Assigned in the init block from native info with an empty owner. Its type string selects
     * authorized nodes in `initialize` and auth info in `updateStatus`.
     */
    private val mine : Service
    /**
     * Holds the value 0 until `initialize` reads the native flags after `filesync_init` succeeds.
     * `generateAction` checks it before offering document sync.
     */
    private var flags = SCMJNI.FileSyncFlags(0)
    /**
     * Fixed folder ID for document sync. `doConfirm` compares incoming folders against it, and it
     * is used both to look up shared devices and to cancel document sync.
     */
    private val documentFolderID = "bisync://public?name=Document"
    /**
     * Maps a folder ID to the local error text with the "error:" prefix removed. Only
     * `onLocalChanged` adds or clears entries, and `updateStatus` reads them before it looks at
     * remote states.
     */
    private val localFaults : MutableMap<String, String> = ConcurrentHashMap()
    /**
     * Maps a service owner to the local directory paths whose apply request is still running.
     * While an owner has an entry, `updateStatus` reports that service as applying. Arrays are
     * replaced whole, never mutated in place.
     */
    private val applying : MutableMap<String, Array<String>> = ConcurrentHashMap()
    /**
     * Maps a service owner to the folder IDs waiting on the user's answer in `doConfirm`. While an
     * owner has an entry, `updateStatus` leaves that service's status unchanged.
     */
    private val confirming : MutableMap<String, Array<String>> = ConcurrentHashMap()
    /**
     * Absolute path of the public DCIM directory, resolved once when the service is constructed.
     * Its folder IDs identify the photo backup folder in every method here.
     */
    val photoDir : String = android.os.Environment.getExternalStoragePublicDirectory(
        android.os.Environment.DIRECTORY_DCIM).absolutePath

    override fun mine(): Service { return mine }
    /**
     * No URL is exposed for this service.
     */
    override fun url(): String { return "" }

    override fun onServiceFound(service: Service) {
        Log.d(tag, "onServiceFound: ${service.owner}")
    }

    override fun onServiceLost(service: Service) {
        Log.d(tag, "onServiceLost: ${service.owner}")
    }

    init
    {
        // `SCMJNI.getInstance()` is already called at construction time, before `initialize` runs.
        mine = Service("", SCMJNI.getInstance().filesync_info(), false, null)
    }
    /**
     * Steps run in a fixed order: base init, folder creation, enabling backup and document sync,
     * engine init, reading flags, photo-folder handling, then local resource status. The first
     * failure returns false and skips the remaining steps. Steps that already ran are not undone.
     */
    override fun initialize(executor: ExecutorService): Boolean {
        if (!super.initialize(executor))
        {
            return false
        }
        val documentDir = FileManager.getInstance().myDocumentDir
        val dirDocument = File(documentDir)
        // A directory that already exists passes. A failed `mkdirs` only counts when the directory
        // is still missing.
        if (!dirDocument.exists() && !dirDocument.mkdirs())
        {
            Log.e(tag, "create document dir failed")
            return false
        }
        val desktopDir = FileManager.getInstance().myDesktopDir
        val dirDesktop = File(desktopDir)
        if (!dirDesktop.exists() && !dirDesktop.mkdirs())
        {
            Log.e(tag, "create desktop dir failed")
            return false
        }
        SCMJNI.getInstance().filesync_enable_backup_src()        // 启用备份相关的功能
        // Document sync is enabled with the two folder paths before `filesync_init` runs. The
        // remaining arguments are passed as null or false.
        val ret = SCMJNI.getInstance().filesync_enable_document_sync(
            documentDir, desktopDir,null, null, false, false)
        if (ret != SCMJNI.Status.SUCCESS)
        {
            Log.e(tag, "file sync enable document sync failed: $ret")
            return false
        }
        // `this` is passed twice, once for each native interface this class implements, so all
        // confirmations and sync events arrive at the overrides below.
        val hr = SCMJNI.getInstance().filesync_init(-1,
            true, "127.0.0.1:8384",
            true, this, this);
        if (hr != SCMJNI.Status.SUCCESS)
        {
            Log.e(tag, "file sync init failed: $hr")
            return false
        }
        // Read only after init has succeeded, so a failed init leaves `flags` at 0.
        flags = SCMJNI.FileSyncFlags(SCMJNI.getInstance().filesync_flags())
        val photoFoldersID = SCMJNI.getInstance().filesync_find_folder_ids(photoDir)
        // Only the first folder ID found for the DCIM path is treated as the photo folder. If none
        // is found, both the pause handling and the remote registration below are skipped.
        val photoFolderID = photoFoldersID.firstOrNull()
        if (photoFolderID != null) {
            // Without all-files access the photo folder is kept paused. It is resumed only from
            // onPermissionGranted, and a denial leaves it paused. The prompt appears only if the
            // main activity has launched and an activity is in front.
            if (Utils.checkAllFilesAccessPermission()) {
                SCMJNI.getInstance().filesync_pause_folder(photoFolderID, false)
            } else {
                SCMJNI.getInstance().filesync_pause_folder(photoFolderID, true)
                // The permission prompt needs a `BaseActivity` in front. Otherwise the folder just
                // stays paused.
                val app = (MyApplication.getAppContext() as MyApplication)
                val activity = app.currentActivity as? BaseActivity
                if (app.isMainActivityLaunched && activity != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Utils.showPermissionRequestDialog(
                            activity,
                            activity.getString(R.string.permission_request_title),
                            activity.getString(R.string.all_file_permission_request_for_photo_backup),
                            { _, _ ->
                                activity.requestAllFilesAccessPermission(
                                    object: BaseActivity.OnAllFilesPermissionCallback {
                                        override fun onPermissionGranted() {
                                            SCMJNI.getInstance().filesync_pause_folder(photoFolderID, false)
                                        }

                                        override fun onPermissionDenied() {}
                                    }
                                )
                            },
                            null
                        )
                    } else {
                        // Below API level R, a reason notification is shown and the permission is
                        // requested at once, without waiting for a dialog button.
                        Utils.showPermissionReasonNotification(
                            activity,
                            activity.getString(R.string.permission_title),
                            activity.getString(R.string.permission_description)
                        )

                        activity.requestAllFilesAccessPermission(object :
                            BaseActivity.OnAllFilesPermissionCallback {
                            override fun onPermissionGranted() {
                                SCMJNI.getInstance().filesync_pause_folder(photoFolderID, false)
                            }

                            override fun onPermissionDenied() {}
                        })
                    }
                }
            }
            // For each authorized node, its device ID is checked against the devices sharing the
            // photo folder. Each match becomes a PHOTO_BACKUP remote resource, added with `true`
            // here, while `onSet` adds with `false`.
            val sids = SCMJNI.getInstance().filesync_get_shared_device_ids(photoFolderID)
            val nodes = SCMJNI.getInstance().get_authorized_node_infos(this.mine.type.toString())
            nodes.forEach { n ->
                val sDID = SCMJNI.getInstance().filesync_get_deviceid(n.id)
                if (sids.contains(sDID)) {
                    // Copies type, name and id from the authorized node and leaves the other two
                    // fields empty.
                    val infoNode = SCMJNI.NodeInfo(n.type, n.name, "", n.id, "")
                    val rs = ResourceSet(infoNode, ResourceType.PHOTO_BACKUP, photoFolderID, "")
                    FileManager.getInstance().addRemote(rs, true)
                }
            }
        }
        // A local resource becomes SYNCED when any of its folder IDs is shared with at least one
        // device. A resource with no shared folder keeps whatever status it already had.
        val rsList = FileManager.getInstance().getLocals()
        rsList?.forEach { r ->
            val folderIDs = SCMJNI.getInstance().filesync_find_folder_ids(r.identifier)
            folderIDs.forEach { f ->
                val sharedIDs = SCMJNI.getInstance().filesync_get_shared_device_ids(f)
                if (sharedIDs.isNotEmpty()) {
                    r.stat = ResourceStatus.SYNCED
                }
            }
        }
        return true
    }

    /**
     * This service runs no server of its own, so start and stop both report 0.
     */
    override fun startServer(): Int { return 0 }

    override fun stopServer(): Int { return 0 }

    fun launch() : Int
    {
        // Idempotent: returns SUCCESS without calling native code if sync is already running.
        // Otherwise the native error code is passed through.
        if (SCMJNI.getInstance().filesync_is_running())
        {
            return SCMJNI.Status.SUCCESS
        }
        // Native errors are logged and then returned unchanged to the caller.
        val err = SCMJNI.getInstance().filesync_launch()
        if (err != SCMJNI.Status.SUCCESS)
        {
            Log.e(tag, "file sync launch failed: $err")
            return err
        }
        Log.d(tag, "file sync launched successfully")
        return err
    }

    fun shutdown(): Int
    {
        // Idempotent: returns SUCCESS if sync is not running.
        if (!SCMJNI.getInstance().filesync_is_running())
        {
            return SCMJNI.Status.SUCCESS
        }
        // A failed shutdown is only logged as a warning, and its code is returned.
        val err = SCMJNI.getInstance().filesync_shutdown()
        if (err != SCMJNI.Status.SUCCESS)
        {
            Log.w(tag, "file sync shutdown failed: $err")
            return err
        }
        Log.d(tag, "file sync shutdown successfully")
        return err
    }

    /**
     * The base is destroyed first, then the engine is stopped. The shutdown result is ignored.
     */
    override fun destroy()
    {
        super.destroy()
        shutdown()
    }

    /**
     * Offers "stop" when a photo apply for this owner is in progress, or when the owner's device
     * already shares the photo folder. Otherwise it offers "start". A missing device ID becomes
     * "", and a missing photo folder skips the shared-device check, so in that case only the
     * applying state can select "stop".
     */
    private fun generatePhotoAction(service: Service) : MenuItem
    {
        val remoteID = SCMJNI.getInstance().filesync_get_deviceid(service.owner) ?: ""
        val photoFoldersID = SCMJNI.getInstance().filesync_find_folder_ids(photoDir)
        val photoFolderID = photoFoldersID.firstOrNull() ?: ""
        if (isApplying(service, photoDir)
            || (photoFolderID.isNotEmpty() && SCMJNI.getInstance().filesync_get_shared_device_ids(photoFolderID).contains(remoteID))) {
            return MenuItem("停止备份相册到此设备") { _ -> cancelPhotoBackup(service) }
        } else {
            return MenuItem("将相册备份到此设备") { _ ->
                val app = MyApplication.getAppContext() as MyApplication
                val activity = app.currentActivity
                if (activity != null) {
                    // With all-files access, a confirmation dialog starts the backup. Without it,
                    // only the permission flow runs, and the backup is not started by this tap.
                    if (Utils.checkAllFilesAccessPermission()) {
                        val dlgBuilder = AlertDialog.Builder(activity)
                        dlgBuilder.setTitle(activity.getString(R.string.backup_photo_prompt_title))
                        // Falls back to "Unknown" when the owner's node is not in the model. The
                        // owner ID is shown next to it either way.
                        val node = ModelHelper.getInstance().getNode(service.owner)
                        dlgBuilder.setMessage(
                            activity.getString(
                                R.string.backup_photo_prompt_message,
                                node?.name ?: "Unknown",
                                service.owner
                            )
                        )
                        dlgBuilder.setPositiveButton(R.string.confirm) { _, _ -> applyPhotoBackup(service) }
                        dlgBuilder.setNegativeButton(R.string.cancel, null)
                        // Not cancelable, so the dialog closes only through its two buttons.
                        dlgBuilder.setCancelable(false)

                        val dlg = dlgBuilder.create()
                        dlg.show()
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            Utils.showPermissionRequestDialog(
                                activity,
                                activity.getString(R.string.permission_request_title),
                                activity.getString(R.string.all_file_permission_request_message),
                                { _, _ -> Utils.requestAllFilesAccessPermission(activity) },
                                null
                            )
                        } else {
                            Utils.showPermissionReasonNotification(
                                activity,
                                activity.getString(R.string.permission_title),
                                activity.getString(R.string.permission_description)
                            )
                            Utils.requestAllFilesAccessPermission(activity)
                        }
                    }
                }
            }
        }
    }

    /**
     * Same shape as the photo action but without a permission check. Shared devices are looked up
     * on the fixed document folder ID, and the applying check uses the local document directory
     * path, matching the key that `applyDocumentSync` sets.
     */
    private fun generateDocumentAction(service: Service) : MenuItem
    {
        val remoteID = SCMJNI.getInstance().filesync_get_deviceid(service.owner) ?: ""
        val sharedDeviceIDs = SCMJNI.getInstance().filesync_get_shared_device_ids(documentFolderID)
        val localDir = FileManager.getInstance().myDocumentDir
        if (isApplying(service, localDir) || sharedDeviceIDs.contains(remoteID)) {
            return MenuItem("取消文档同步") { _ -> cancelDocumentSync(service) }
        } else {
            return MenuItem("请求同步文档") { _ ->
                val app = MyApplication.getAppContext() as MyApplication
                val activity = app.currentActivity
                if (activity != null) {
                    val dlgBuilder = AlertDialog.Builder(activity)
                    dlgBuilder.setTitle(activity.getString(R.string.document_sync_prompt_title))
                    val node = ModelHelper.getInstance().getNode(service.owner)
                    dlgBuilder.setMessage(activity.getString(R.string.document_sync_prompt_message,
                        node?.name ?: "Unknown", service.owner))
                    dlgBuilder.setPositiveButton(R.string.confirm) {_, _ -> applyDocumentSync(service)}
                    dlgBuilder.setNegativeButton(R.string.cancel, null)
                    dlgBuilder.setCancelable(false)

                    val dlg = dlgBuilder.create()
                    dlg.show()
                }
            }
        }
    }

    /**
     * Remote capabilities come from the service's parameter JSON. The photo item depends only on
     * the remote backup-destination flag, while the document item needs document sync enabled on
     * both sides. An unparsable parameter leaves the remote flags at 0.
     */
    fun generateAction(service: Service): Array<MenuItem> {
        val buttons: MutableList<MenuItem> = mutableListOf<MenuItem>()
        val param = Parameter(service.parameter)
        val remoteFlags: SCMJNI.FileSyncFlags = SCMJNI.FileSyncFlags(param.flags)
        if (remoteFlags.isBackupDstEnabled()) {
            buttons.add(generatePhotoAction(service))
        }
        if (remoteFlags.isDocumentSyncEnabled() && this.flags.isDocumentSyncEnabled()) {
            buttons.add(generateDocumentAction(service))
        }
        return buttons.toTypedArray()
    }

    /**
     * Returns false when the owner has no entry at all.
     */
    private fun isApplying(service: Service, path: String): Boolean
    {
        return applying[service.owner]?.contains(path) == true

    }

    /**
     * Builds a new array each time. The same dir added twice is stored twice, and `unsetApplying`
     * removes one occurrence per call. Status is recomputed after every change.
     */
    @Synchronized
    private fun setApplying(service: Service, dir: String) {
        if (!applying.containsKey(service.owner)) {
            applying[service.owner] =  arrayOf(dir)
        } else {
            val actions = applying[service.owner]
            if (actions != null) {
                val list = actions.toMutableList()
                list.add(dir)
                applying[service.owner] =  list.toTypedArray()
            } else {
                applying[service.owner] =  arrayOf(dir)
            }
        }
        updateStatus(service)
    }

    @Synchronized
    private fun unsetApplying(service: Service, dir: String)
    {
        if (applying.containsKey(service.owner)) {
            val actions = applying[service.owner]
            if (actions != null) {
                val list = actions.toMutableList()
                list.remove(dir)
                if (list.isEmpty()) {
                    applying.remove(service.owner)
                } else {
                    applying[service.owner] = list.toTypedArray()
                }
            } else applying.remove(service.owner)
        }
        updateStatus(service)
    }

    /**
     * Mirrors `setApplying` for the `confirming` map and also recomputes status.
     */
    private fun setConfirming(service: Service, dir: String) {
        if (!confirming.containsKey(service.owner)) {
            confirming[service.owner] =  arrayOf(dir)
        } else {
            val actions = confirming[service.owner]
            if (actions != null) {
                val list = actions.toMutableList()
                list.add(dir)
                confirming[service.owner] =  list.toTypedArray()
            } else {
                confirming[service.owner] =  arrayOf(dir)
            }
        }
        updateStatus(service)
    }

    /**
     * Mirrors `unsetApplying` for the `confirming` map. Removing the last folder lets
     * `updateStatus` change the status again.
     */
    private fun unsetConfirming(service: Service, dir: String)
    {
        if (confirming.containsKey(service.owner)) {
            val actions = confirming[service.owner]
            if (actions != null) {
                val list = actions.toMutableList()
                list.remove(dir)
                if (list.isEmpty()) {
                    confirming.remove(service.owner)
                } else {
                    confirming[service.owner] = list.toTypedArray()
                }
            } else confirming.remove(service.owner)
        }
        updateStatus(service)
    }

    /**
     * The duplicate check and `setApplying` run on the calling thread, so a second tap before the
     * executor starts is rejected. The native apply runs on the executor. Its result goes to
     * `showApplyFailedMessage` for every code except USER_CANCELED, then the applying entry is
     * cleared.
     */
    private fun applyPhotoBackup(service: Service) {
        if (isApplying(service, photoDir))
        {
            Log.w(tag, "photo backup already applying")
            return
        }
        setApplying(service, photoDir)
        executor.submit {
            val ret = SCMJNI.getInstance()
                .filesync_apply_backup(service.owner, photoDir, "相册", arrayOf("/Camera/cache"))
            if (ret != SCMJNI.Status.USER_CANCELED) {   // no failure message for USER_CANCELED
                (MyApplication.getAppContext() as MyApplication).showApplyFailedMessage(ret, service)
            }
            unsetApplying(service, photoDir)
        }
    }

    /**
     * The service is marked unlinking at once. On the executor, every photo folder ID is
     * cancelled, not only the first, and then status is recomputed.
     */
    private fun cancelPhotoBackup(service: Service) {
        service.setUnlinking()
        executor.submit {
            val photoFoldersID = SCMJNI.getInstance().filesync_find_folder_ids(photoDir)
            photoFoldersID.forEach { photoFolderID ->
                SCMJNI.getInstance().filesync_cancel(service.owner, photoFolderID)
            }
            updateStatus(service)
        }
    }

    /**
     * Keyed by the local document directory path, so `generateDocumentAction` sees the request as
     * in progress until the executor task clears it.
     */
    private fun applyDocumentSync(service: Service)
    {
        val localDir = FileManager.getInstance().myDocumentDir
        if (isApplying(service, localDir))
        {
            Log.w(tag, "document sync already applying")
            return
        }
        setApplying(service, localDir)
        executor.submit {
            val ret = SCMJNI.getInstance().filesync_apply_document_sync(service.owner)
            if (ret != SCMJNI.Status.USER_CANCELED) {        // no failure message for USER_CANCELED
                (MyApplication.getAppContext() as MyApplication).showApplyFailedMessage(ret, service)
            }
            unsetApplying(service, localDir)
        }
    }

    /**
     * Marks the service unlinking, then cancels only the document folder for this owner on the
     * executor.
     */
    private fun cancelDocumentSync(service: Service)
    {
        service.setUnlinking()
        executor.submit {
            SCMJNI.getInstance().filesync_cancel(service.owner, documentFolderID)
            updateStatus(service)
        }
    }

    /**
     * Public counterpart that cancels every folder shared with the owner in one native call, then
     * recomputes status.
     */
    fun cancelAllSync(service: Service) {
        service.setUnlinking()
        executor.submit {
            SCMJNI.getInstance().filesync_cancel_all(service.owner)
            updateStatus(service)
        }
    }

    /**
     * Handles a confirmation request for a remote node. An unknown node returns NODE_NOT_EXIST,
     * and a node without a FileSync service returns SERVICE_MISMATCH. The dialog result from
     * `showUserConfirmDialog` is returned to the native side. The confirming entry is set just
     * before that call and cleared right after, so any `updateStatus` during that call leaves the
     * service's status alone.
     */
    override fun doConfirm(
        node: SCMJNI.NodeInfo,
        folder: SCMJNI.SyncFolder
    ): Int {
        val n = ModelHelper.getInstance().getNode(node.id)
        if (n == null)
        {
            Log.e(tag, "can not find node: ${node.id}")
            return SCMJNI.Status.NODE_NOT_EXIST
        }
        val s = n.getService(Service.ServiceType.FileSync)
        if (s == null)
        {
            Log.e(tag, "can not find file sync service")
            return SCMJNI.Status.SERVICE_MISMATCH
        }
        val app = MyApplication.getAppContext() as MyApplication
        s.setConfirmDlgTitle(app.getString(R.string.confirm_title_file_sync))
        // Document sync requests get a fixed message with the node name. Other folders use the
        // string resource with the folder label.
        if (folder.id == documentFolderID)
        {
            s.setConfirmDlgMessage("${n.name}向您请求文档同步")
        } else {
            s.setConfirmDlgMessage(app.getString(R.string.confirm_message_file_sync,
                n.name, folder.label))
        }
        setConfirming(s, folder.id)
        val ret = app.showUserConfirmDialog(n, s)
        unsetConfirming(s, folder.id)
        return ret
    }

    /**
     * Clears the pending confirmation for the node: the service's own cancel runs first, then the
     * app closes the dialog. An unknown node or service is only logged.
     */
    override fun doCancel(node: SCMJNI.NodeInfo) {
        val n = ModelHelper.getInstance().getNode(node.id)
        if (n == null)
        {
            Log.e(tag, "can not find node: ${node.id}")
            return
        }
        val s = n.getService(Service.ServiceType.FileSync)
        if (s == null)
        {
            Log.e(tag, "can not find file sync service")
            return
        }
        s.DoCancel()
        val app = MyApplication.getAppContext() as MyApplication
        app.cancelUserConfirmDialog(n, s)
    }

    /**
     * Checks are applied in priority order, and the first match sets the status and returns:
     * applying, pending confirmation (no change), unauthorized, linking, local fault, remote
     * fault, a local folder that is neither syncing nor idle, and finally progress or standby.
     */
    private fun updateStatus(s: Service) {
        if (applying.containsKey(s.owner)) {
            s.setApplying()
            return
        }
        // status is left unchanged while a confirmation is pending
        if (confirming.containsKey(s.owner)) {
            return
        }
        val authInfo = SCMJNI.getInstance().get_auth_info(s.owner, this.mine().type.toString())
        if (authInfo == null || authInfo.isEmpty()) {
            s.setUnauthorized()
            return
        }
        val info = SCMJNI.getInstance().filesync_get_remote_sync_info(s.owner)
        // No remote sync info or no shared folders means the link is not set up yet, so the status
        // is linking.
        if (info == null || info.folders == null || info.folders.isEmpty()) {
            s.setLinking()
            return
        }
        val folders = info.folders
        // A single "unknown" remote state makes the whole service linking, even when other folders
        // report faults.
        for (remoteState in info.states) {
            if (remoteState.state == "unknown") {
                s.setLinking()
                return
            }
        }
        // Only local faults for folders listed in the remote info count. The first one found wins.
        folders.forEach { folder ->
            val fault = localFaults[folder.id]
            if (fault != null) {
                s.setFault(fault)
                return
            }
        }
        var faultIndex = -1
        // Remote states are paired with folders by index, so `states[j]` describes `folders[j]`.
        // The first state that is neither "valid" nor "unknown" is taken as the fault.
        for (j in info.states.indices) {
            if (info.states[j].state != "valid" && info.states[j].state != "unknown") {
                faultIndex = j
                break
            }
        }
        if(faultIndex >= 0) {
            val remoteState = info.states[faultIndex]
            // A state starting with "error:" is shown as it is, after the folder label. Any other
            // abnormal state is shown as the remote side's state.
            if (remoteState.state.startsWith("error:")) {
                s.setFault("'${info.folders[faultIndex].label}'同步故障，${info.states[faultIndex].state}")
            } else {
                s.setFault("'${info.folders[faultIndex].label}'同步故障, 对方状态异常: ${remoteState.state}")
            }
            return
        }
        // Takes the minimum remote percentage. For example, states at 80, 50 and 100 give 50. With
        // no states it stays 0.
        var remotePercent = 0
        if (info.states.isNotEmpty()) {
            remotePercent = info.states[0].percentage
            for (j in 1 .. info.states.lastIndex) {
                if (remotePercent > info.states[j].percentage) {
                    remotePercent = info.states[j].percentage
                }
            }
        }
        var percent = remotePercent
        val local = SCMJNI.getInstance().filesync_get_local_sync_info()
        for (i in local!!.folders.indices) {
            for (j in info.folders.indices) {
                // Only local folders that are also in the remote list take part. Each one can only
                // lower the percentage further.
                if (local.folders[i].id == info.folders[j].id) {
                    if (local.states[i].state != "syncing"
                        && local.states[i].state != "idle") {
                        // A local folder in any state other than syncing or idle sets plain
                        // serving, unless the service is already STANDBY or SERVING. It returns
                        // without reporting progress.
                        if (s.status != Service.Status.STANDBY
                            && s.status != Service.Status.SERVING) {
                            s.setServing()
                        }
                        return
                    }
                    percent = minOf(percent, local.states[i].percentage)
                }
            }
        }
        // Progress never goes below the service's current percentage. Example: remote minimum 50,
        // local 30 and current 40 give 40, so the service shows serving at 40. If everything is at
        // 100, the service switches to standby.
        percent = maxOf(percent, s.percentage)
        if (percent < 100) {
            s.setServing(percent)
            // The listener is called on the main handler with the value captured here. Nothing is
            // posted as 100; standby is set instead.
            mainHandler.post {
                val onProgress = s.getOnProgress()
                if (onProgress != null) {
                    onProgress.onProgress(percent)
                    Log.d(tag, "onProgress: ${s.owner}, ${s.type}, $percent%")
                }
            }
        } else {
            s.setStandby()
        }
    }

    /**
     * When the local folder is the photo folder and the node is known, a PHOTO_BACKUP remote
     * resource is added with `false`. Local resources are then promoted to SYNCED, but only from
     * NONE, unlike `initialize`, which overrides any status.
     */
    override fun onSet(
        nodeid: String,
        local: SCMJNI.SyncFolder,
        remote: SCMJNI.SyncFolder,
        remotestate: SCMJNI.SyncState
    ) {
        val photoFoldersID = SCMJNI.getInstance().filesync_find_folder_ids(photoDir)
        val photoFolderID = photoFoldersID.firstOrNull()
        if (photoFolderID != null && local.id == photoFolderID) {
            val node = ModelHelper.getInstance().getNode(nodeid)
            if (node != null) {
                val rs = ResourceSet(node.getNodeInfo(), ResourceType.PHOTO_BACKUP, photoFolderID, "")
                FileManager.getInstance().addRemote(rs, false)
            }
        }
        val rsList = FileManager.getInstance().getLocals()
        rsList?.forEach { r ->
            val folderIDs = SCMJNI.getInstance().filesync_find_folder_ids(r.identifier)
            folderIDs.forEach { f ->
                val sharedIDs = SCMJNI.getInstance().filesync_get_shared_device_ids(f)
                if (sharedIDs.isNotEmpty() && r.stat == ResourceStatus.NONE) {
                    r.stat = ResourceStatus.SYNCED
                    Log.d(tag, "onSet, set local file status to SYNCED, path: ${r.identifier}")
                }
            }
        }
    }

    /**
     * Removes the node's photo backup resource when the photo folder is among the cancelled IDs.
     * Local resources go back to NONE when their first folder ID is missing or no longer shared.
     * Only that first folder ID is checked here.
     */
    override fun onCancel(nodeid: String, folderids: Array<out String>) {
        val photoFoldersID = SCMJNI.getInstance().filesync_find_folder_ids(photoDir)
        val photoFolderID = photoFoldersID.firstOrNull()
        if (photoFolderID != null) {
            folderids.forEach {fid ->
                if (fid == photoFolderID) {
                    FileManager.getInstance().delRemote(nodeid, ResourceType.PHOTO_BACKUP, photoFolderID)
                }
            }
        }
        val rsList = FileManager.getInstance().getLocals()
        rsList?.forEach { r ->
            val folderIDs = SCMJNI.getInstance().filesync_find_folder_ids(r.identifier)
            val folderID = folderIDs.firstOrNull()
            if (Utils.isNullOrEmpty(folderID))
            {
                r.stat = ResourceStatus.NONE
                Log.d(tag, "onCancel, set local file status to NONE, path: ${r.identifier}")
            } else {
                val sharedIDs = SCMJNI.getInstance().filesync_get_shared_device_ids(folderID)
                if (sharedIDs.isEmpty()) {
                    r.stat = ResourceStatus.NONE
                    Log.d(tag, "onCancel, set local file status to NONE, path: ${r.identifier}")
                }
            }
        }
        // An unknown node or service ends the handler here, after the resource updates above.
        val node = ModelHelper.getInstance().getNode(nodeid) ?: return
        val s = node.getService(Service.ServiceType.FileSync) ?: return
        s.setUnlinking()
        // Status is recomputed 1000 ms after the service is marked unlinking, so the unlinking
        // state stays visible until then.
        mainHandler.postDelayed({
            updateStatus(s)
        }, 1000)
    }

    /**
     * A "valid" update on the photo folder marks the node's remote photo resource ONLINE and
     * refreshes its info. A valid update at 100% with zero global items marks each local resource
     * whose first folder ID matches as SYNCED. For example, 100% with 3 global items marks
     * nothing. The node's FileSync status is recomputed for every update from a known node.
     */
    override fun onUpdate(
        nodeid: String,
        folder: SCMJNI.SyncFolder,
        state: SCMJNI.SyncState
    ) {
        Log.d(tag, "onUpdate, node id: $nodeid, folder id: ${folder.id}, percentage: ${state.percentage}%, state: ${state.state}")
        val node = ModelHelper.getInstance().getNode(nodeid)
        if (node != null) {
            if (state.state == "valid") {
                val photoFoldersID = SCMJNI.getInstance().filesync_find_folder_ids(photoDir)
                val photoFolderID = photoFoldersID.firstOrNull()
                if (photoFolderID != null && folder.id == photoFolderID) {
                    var rs = FileManager.getInstance().getRemote(nodeid, ResourceType.PHOTO_BACKUP, photoFolderID)
                    if (rs != null) {
                        rs.stat = ResourceStatus.ONLINE
                    }
                    FileManager.getInstance().refreshRemoteInfo(nodeid, ResourceType.PHOTO_BACKUP, photoFolderID)
                }
                if (state.percentage == 100 && state.globalitems == 0) {
                    val rsList = FileManager.getInstance().getLocals()
                    rsList?.forEach { r ->
                        val folderIDs = SCMJNI.getInstance().filesync_find_folder_ids(r.identifier)
                        val folderID = folderIDs.firstOrNull()
                        if (folderID != null && folderID == folder.id) {
                            r.stat = ResourceStatus.SYNCED
                        }
                    }
                }
            }
            val s = node.getService(Service.ServiceType.FileSync)
            if (s != null) {
                updateStatus(s)
            }
        }
    }

    /**
     * Sets each local resource whose first folder ID matches: NONE when no device shares the
     * folder, otherwise SYNCED for "idle", ERROR for a state starting with "error", and SYNCING
     * for anything else.
     */
    override fun onLocalChanged(
        folder: SCMJNI.SyncFolder,
        state: SCMJNI.SyncState
    ) {
        Log.d(tag, "onLocalChanged, folder id: ${folder.id}, percentage: ${state.percentage}%, state: ${state.state}")
        val rsList = FileManager.getInstance().getLocals()
        rsList?.forEach { r ->
            val folderIDs = SCMJNI.getInstance().filesync_find_folder_ids(r.identifier)
            val folderID = folderIDs.firstOrNull()
            if (folderID != null && folderID == folder.id) {
                val sharedIDs = SCMJNI.getInstance().filesync_get_shared_device_ids(folderID)
                if (sharedIDs.isEmpty()) {
                    r.stat = ResourceStatus.NONE
                    Log.d(tag, "onLocalChanged, no shared device, set local file status to NONE, path: ${r.identifier}")
                } else {
                    val status = if (state.state == "idle")  ResourceStatus.SYNCED
                    else if (state.state.startsWith("error")) ResourceStatus.ERROR
                    else  ResourceStatus.SYNCING
                    r.stat = status
                    Log.d(tag, "onLocalChanged, set local file status to ${status}, path: ${r.identifier}")
                }
            }
        }
        if (state.state.startsWith("error")) {
            // For example, "error: x" is stored as "x". A state starting with "error" but without
            // the colon is stored whole, trimmed. Any other state clears the folder's fault.
            val err = state.state.removePrefix("error:").trim()
            localFaults[folder.id] = err
        } else {
            localFaults.remove(folder.id)
        }
        // A local change can affect every paired device, so the status of every authorized
        // FileSync service is recomputed.
        val services = ModelHelper.getInstance().getAuthedServices(Service.ServiceType.FileSync)
        services.forEach { service ->
            updateStatus(service)
        }
    }

    /**
     * Parses the service parameter JSON for "device_id" and "flags". On a parse error or a missing
     * key, the failure is logged and the defaults stay. Because "device_id" is read first, JSON
     * without it leaves `flags` at 0 even when "flags" is present.
     */
    class Parameter(rawValue: String) {
        private val tag = Parameter::class.java.simpleName
        private var deviceId = ""
        /**
         * Read by `generateAction` as the remote side's capability bits.
         */
        var flags: Int = 0

        private fun decode(rawValue: String) {
            try {
                val obj = JSONObject(rawValue)
                deviceId = obj.getString("device_id")
                flags = obj.getInt("flags")
            } catch (ex: JSONException) {
                Log.d(tag, "Parameter Decode failed: ${ex.message}")
            }
        }

        init {
            decode(rawValue)
        }
    }
}
