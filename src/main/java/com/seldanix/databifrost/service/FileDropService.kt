/*
 * Connects a native file-drop engine to Android: it receives files after the user confirms them
 * and sends files to a peer. initialize registers a URI-based file system adapter and a confirm
 * callback with filedrop_init, saving into the public Downloads directory. Incoming requests reach
 * doConfirm, which decodes the JSON parameter, blocks on a dialog and returns a progress callback.
 * Outgoing files go through apply on the inherited executor. Each transfer's state lives on the
 * peer's Service through setApplying, setAuthorized, setServing and setUnauthorized, and UI
 * listeners are called only through posts to mainHandler.
 */
package com.seldanix.databifrost.service

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.mivevo.jni.SCMJNI
import com.mivevo.jni.SCMJNI.ConfirmResult
import com.mivevo.jni.SCMJNI.FileDropConfirm
import com.mivevo.jni.SCMJNI.FileDropProgress
import com.mivevo.jni.SCMJNI.FileSystemHelper
import com.mivevo.jni.SCMJNI.NodeInfo
import com.seldanix.databifrost.ModelHelper
import com.seldanix.databifrost.MyApplication
import com.seldanix.databifrost.PreferenceHelper
import com.seldanix.databifrost.R
import com.seldanix.databifrost.common.Utils
import com.seldanix.databifrost.model.FileItem
import com.seldanix.databifrost.model.Service
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import org.json.JSONException
import org.json.JSONObject

// file drop service
class FileDropService : WorkerService() {
    /**
     * Built once from filedrop_info() and returned unchanged by mine().
     */
    private val mine = Service("", SCMJNI.getInstance().filedrop_info(), false, null)
    private val tag = "FileDropService"

    // 文件系统接口实现
    private val fileSystemHelper: FileSystemHelper = object : FileSystemHelper {
        // Each helper method builds a new FileItem from the URI string, so nothing is cached
        // between calls from the native side.
        override fun Open(uri: String): InputStream {
            return FileItem(Uri.parse(uri)).inputStream
        }

        override fun Name(uri: String): String {
            return FileItem(Uri.parse(uri)).name
        }

        override fun Size(uri: String): Long {
            return FileItem(Uri.parse(uri)).length
        }

        override fun IsDir(uri: String): Boolean {
            return FileItem(Uri.parse(uri)).isDirectory
        }

        override fun ReadDir(uri: String): Array<String> {
            val folder = FileItem(Uri.parse(uri))

            // Children are returned as URI strings so they can be passed back into these same
            // helper methods.
            return folder.listFiles().map { it.uri.toString() }.toTypedArray()
        }
    }

    //region 确认接收处理
    private var fileDropConfirm: FileDropConfirm = object : FileDropConfirm {
        // Checks run in order (node known, node offers FileDrop, user accepts), and the first
        // failure returns its status with no callback attached.
        override fun doConfirm(node: NodeInfo, parameter: String): ConfirmResult {
            val result = ConfirmResult()
            val _node = ModelHelper.getInstance().getNode(node.id)
            if (_node == null) {
                Log.e(tag, "can not find node: ${node.id}")
                // 节点无效
                result.result = SCMJNI.Status.NODE_NOT_EXIST
                return result
            }

            val service = _node.getService(Service.ServiceType.FileDrop)
            if (service == null) {
                Log.e(tag, "can not find filedrop service")
                // 服务不支持
                result.result = SCMJNI.Status.SERVICE_MISMATCH
                return result
            }

            // If decoding fails, files is empty and preview is null, so the dialog still shows,
            // with zero files and size 0.
            val p = Parameter(parameter)
            var fileSize: Long = 0
            // Sums the declared sizes; two files of 1000 and 2500 bytes give 3500, which
            // formatFileSize renders for the message.
            for (fi in p.files) fileSize += fi.filesize
            val appContext = MyApplication.getAppContext() as MyApplication

            // 显示确认对话框
            service.confirmDlgTitle = appContext.getString(R.string.confirm_title_file_drop)
            service.confirmDlgMessage = appContext.getString(
                R.string.confirm_message_file_drop,
                _node.name,
                p.files.size,
                Utils.formatFileSize(fileSize)
            )
            // BitmapFactory returns null for bytes it cannot decode, so a bad preview only leaves
            // the dialog without an image.
            service.confirmDlgImage =
                if (p.preview != null) BitmapFactory.decodeByteArray(p.preview, 0, p.preview!!.size) else null

            // Blocks until the user answers. Any answer but SUCCESS is handed back as-is, and no
            // progress callback is attached.
            result.result = appContext.showUserConfirmDialog(_node, service)
            if (result.result != SCMJNI.Status.SUCCESS) {
                // 非确认
                service.setUnauthorized()
                return result
            }

            // 用户允许接收
            service.setAuthorized()

            // 处理接收结果
            result.callback = object : FileDropProgress {
                // Runs on the caller's thread: service state is updated there directly, while the
                // UI listener is posted to the main thread.
                override fun onProgress(percentage: Int) {
                    service.setServing(percentage)

                    mainHandler.post {
                        // 显示进度
                        if (service.onProgress != null) service.onProgress!!.onProgress(percentage)
                    }
                }

                override fun onFinish(status: Int, files: Array<String>) {
                    mainHandler.post {
                        // Clears the authorization for every status, success or not, before the
                        // results are handled.
                        service.setUnauthorized()

                        // 接收流程结束
                        if (files.isNotEmpty()) {
                            // Asks the media scanner to index the received paths so they show up
                            // in gallery and media apps.
                            MediaScannerConnection.scanFile(appContext, files, null, null)

                            // Opens the preview on the first received file, with every received
                            // file passed as the list.
                            if (PreferenceHelper.getInstance().autoPreview) {
                                // 自动预览
                                Utils.startPreviewActivity(files.map { FileItem(it) }, 0)
                            }
                        } else {
                            // With no files received, status SUCCESS or USER_CANCELED ends
                            // quietly. Any other status shows an error dialog on the current
                            // activity, when there is one that is not destroyed.
                            if (status == SCMJNI.Status.SUCCESS || status == SCMJNI.Status.USER_CANCELED) {
                                return@post
                            }
                            if (appContext.currentActivity == null || appContext.currentActivity.isDestroyed) {
                                return@post
                            }

                            // 错误类
                            val alertDialog = AlertDialog.Builder(appContext.currentActivity)
                                .setTitle("错误")
                                .setMessage("从 ${node.name} 接受文件失败。[${status}]")
                                .setPositiveButton("确认", null)
                                .setCancelable(true)
                                .create()

                            alertDialog.show()
                        }
                    }
                }

            }

            return result
        }

        // Uses the same lookups as doConfirm but only logs a missing node or service, because
        // there is no result to return.
        override fun doCancel(node: NodeInfo) {
            // 服务支持性检查
            val _node = ModelHelper.getInstance().getNode(node.id)
            if (_node == null) {
                Log.e(tag, "can not find node: ${node.id}")
                // 节点无效
                return
            }

            val service = _node.getService(Service.ServiceType.FileDrop)
            if (service == null) {
                Log.e(tag, "can not find filedrop service")
                // 服务不支持
                return
            }

            // Cancels on the service first, then asks the application to cancel the confirm dialog
            // for this node and service.
            service.DoCancel()
            (MyApplication.getAppContext() as MyApplication).cancelUserConfirmDialog(_node, service)
        }
    }
    //endregion

    override fun mine(): Service {
        return mine
    }

    override fun url(): String {
        return "" // 无连接信息
    }

    /**
     * The base class must initialize first; if it fails, the native layer is never set up.
     */
    override fun initialize(executor: ExecutorService): Boolean {
        if (!super.initialize(executor)) return false

        // 初始化文件drop处理
        val downloadDir =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
        // Hands both callback objects to the native layer, which calls back into them for incoming
        // transfers.
        val result = SCMJNI.getInstance().filedrop_init(downloadDir, -1, fileDropConfirm, fileSystemHelper)
        if (result != SCMJNI.Status.SUCCESS) {
            Log.e(tag, "file drop init failed: $result")
            return false
        }

        return true
    }

    /**
     * Native file-drop state is reset only after the base class has shut down.
     */
    override fun destroy() {
        super.destroy()

        SCMJNI.getInstance().filedrop_reset()
    }

    /**
     * Discovery events need no handling here.
     */
    override fun onServiceFound(service: Service) {
        // 无操作
    }

    override fun onServiceLost(service: Service) {
        // 无操作
    }

    /**
     * No server is run here, so start and stop both report 0.
     */
    override fun startServer(): Int {
        // 无操作
        return 0
    }

    override fun stopServer(): Int {
        // 无操作
        return 0
    }

    /**
     * 发送接收请求
     */
    fun apply(service: Service, files: Array<FileItem>) {
        // 放到工作线程处理
        executor.submit {
            // The state is set on the worker thread before the thumbnail work, which may be slow.
            service.setApplying()

            // 创建预览图
            var preview: ByteArray? = null
            // Only the first image or video whose thumbnail succeeds is used; for [document, video
            // with no thumbnail, image], the image supplies the preview.
            for (fi in files) {
                // 第一个图片、视频类文件，生成预览图片
                if (preview == null && (Utils.isImageFile(fi.mimeType) || Utils.isVideoFile(fi.mimeType))) {
                    val bmp = Utils.getThumbnail(fi.uri)
                    if (bmp != null) {
                        // 将第一个预览图片传输到对方
                        val baos = ByteArrayOutputStream()
                        // JPEG at quality 100.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                        preview = baos.toByteArray()
                    }
                }
            }

            // The native call gets the peer's owner, the file URIs as strings, the optional
            // preview and a progress callback; its return value chooses the state below.
            val result = SCMJNI.getInstance().filedrop_apply(
                service.owner,
                files.map { it.uri.toString() }.toTypedArray(),
                preview,
                object : FileDropProgress {
                    // Progress here changes no service state; it is only forwarded to the UI
                    // listener on the main thread.
                    override fun onProgress(percentage: Int) {
                        // 进度回调
                        mainHandler.post {
                            // 显示进度
                            if (service.onProgress != null) service.onProgress!!.onProgress(
                                percentage
                            )
                        }
                    }

                    // Passes the final status to showApplyFailedMessage whatever it is, after
                    // clearing authorization on the main thread.
                    override fun onFinish(status: Int, filename: Array<String>) {
                        mainHandler.post {
                            // 接收流程结束
                            service.setUnauthorized()

                            val appContext = MyApplication.getAppContext() as MyApplication
                            appContext.showApplyFailedMessage(status, service)
                        }
                    }
                })
            // 返回SUCCESS，表示文件接收成功
            // 返回USER_CANCELED，表示取消
            if (result == SCMJNI.Status.SUCCESS) {
                // A return of USER_CANCELED changes neither state nor message, leaving the cancel
                // path to settle the service.
                service.setServing()
            } else if (result != SCMJNI.Status.USER_CANCELED) {
                // Failure is reported on the worker thread, unlike the callbacks above, which post
                // to mainHandler.
                service.setUnauthorized()

                // 失败显示原因
                val appContext = MyApplication.getAppContext() as MyApplication
                appContext.showApplyFailedMessage(result, service)
            }
        }
    }

    /**
     * 取消申请接收
     */
    fun cancel(service: Service) {
        // Runs on the caller's thread: the native cancel is keyed by the peer's owner, then the
        // service is marked unauthorized.
        SCMJNI.getInstance().filedrop_cancel(service.owner)
        service.setUnauthorized()
    }


    /**
     * Expects JSON of the form {"preview": optional Base64 string, "files": [{"id", "size",
     * "mime"}]}, with the fields read as string, long and string.
     */
    class Parameter(rawValue: String) {
        private val tag: String = Parameter::class.java.simpleName
        val files: MutableList<FileInfo>
        var preview: ByteArray? = null

        init {
            // Assigned before decode runs, because decode adds to and clears this list.
            files = CopyOnWriteArrayList()

            decode(rawValue)
        }

        /**
         * 解码JSON参数
         */
        private fun decode(rawValue: String) {
            try {
                val obj = JSONObject(rawValue)

                // isNull is true both when "preview" is absent and when it is JSON null.
                if (!obj.isNull("preview")) {
                    val preview = obj.getString("preview")
                    // 解码预览图
                    this.preview = Base64.getDecoder().decode(preview)
                }

                val array = obj.getJSONArray("files")
                val cnt = array.length()
                for (i in 0 until cnt) {
                    val fobj = array.getJSONObject(i)

                    val fi = FileInfo()
                    fi.fileid = fobj.getString("id")
                    fi.filesize = fobj.getLong("size")
                    fi.mimetype = fobj.getString("mime")
                    // Entries are added one at a time, but a later bad entry clears the whole
                    // list, so decoding keeps all files or none.
                    files.add(fi)
                }
            } catch (ex: JSONException) {
                Log.d(tag, "Parameter Decode failed: " + ex.message)
                preview = null
                // Resets both fields so a partial decode never leaves half-filled data.
                files.clear()
            } catch (ex: IllegalArgumentException) {
                // A preview that is not valid Base64 fails the decode like malformed JSON.
                Log.d(tag, "Parameter Decode failed: " + ex.message)
                preview = null
                files.clear()
            }
        }

        /**
         * Defaults stay in place only until decode overwrites every field of an entry it adds.
         */
        class FileInfo {
            var fileid: String = ""
            var filesize: Long = 0
            var mimetype: String = ""

            override fun toString(): String {
                return "fileid=$fileid, filesize=$filesize, mimetype=$mimetype"
            }
        }
    }
}
