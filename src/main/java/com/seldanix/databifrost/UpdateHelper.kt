/*
 * Keeps one process-wide record of the newest app version offered by the server, its download URL
 * and its release notes, mirroring each value into PreferenceHelper so it survives restarts. A
 * main-thread timer, or a direct call, runs checkForUpdates, which queries ApiInstance on an IO
 * coroutine and applies the reply on the main thread, then offers a dialog when a version is
 * known. Accepting the dialog runs downloadAndInstallApk, which downloads the package, checks its
 * version name and signing certificates against the installed app, and hands it to the system
 * installer. The status field gates both entry points, and the callbacks report start, completion
 * and failure.
 */
package com.seldanix.databifrost

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.mivevo.jni.SCMJNI
import com.seldanix.databifrost.common.Utils
import com.seldanix.databifrost.common.ApiInstance
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateHelper {
    companion object {
        private const val TAG = "UpdateHelper"
        private var instance: UpdateHelper? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): UpdateHelper {
            if (instance == null) {
                instance = UpdateHelper()
            }
            return instance!!
        }
    }

    /**
     * The periodic check runnable is posted to this main-looper handler, so timer-driven checks
     * start on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the text of the last check: empty when an update was found or the check threw,
     * otherwise the server's message or a default. It is passed to onCheckComplete.
     */
    var message: String = ""

    /**
     * Each backing field is seeded from PreferenceHelper when the instance is built. Each setter
     * writes both the field and the preference, so the two agree as long as writes go through
     * these properties.
     */
    private var _latestVersion = PreferenceHelper.getInstance().latestVersion
    var latestVersion: String
        get() = synchronized(this) {
            _latestVersion
        }
        set(value) {
            synchronized(this) {
                _latestVersion = value
            }
            PreferenceHelper.getInstance().latestVersion = value
        }

    /**
     * The timer reads the preference directly rather than this field; the setter keeps both
     * holding the same value.
     */
    private var _lastCheckTime = PreferenceHelper.getInstance().lastCheckForUpdate
    internal var lastCheckTime: Long
        get() = _lastCheckTime
        set(value) {
            _lastCheckTime = value
            PreferenceHelper.getInstance().lastCheckForUpdate = value
        }

    private var _downloadUrl = PreferenceHelper.getInstance().downloadUrl
    internal var downloadUrl: String
        get() = _downloadUrl
        set(value) {
            _downloadUrl = value
            PreferenceHelper.getInstance().downloadUrl = value
        }

    private var _versionInfo = PreferenceHelper.getInstance().versionInfo
    internal var versionInfo: String
        get() = _versionInfo
        set(value) {
            _versionInfo = value
            PreferenceHelper.getInstance().versionInfo = value
        }

    /**
     * onCheckStart runs on the thread that called checkForUpdates; every other callback runs on
     * the main dispatcher.
     */
    var onFailed: ((message: String) -> Unit)? = null

    var onCheckStart: (() -> Unit)? = null

    var onCheckComplete: ((message: String) -> Unit)? = null

    var onDownloadStart: (() -> Unit)? = null

    var onFinished: (() -> Unit)? = null

    /**
     * A check or a download may start only from Idle. Installing is set just before the installer
     * intent is sent.
     */
    enum class Status {
        Idle,
        Checking,
        Downloading,
        Installing,
    }

    private var _status = Status.Idle
    var status: Status
        get() = synchronized(this) {
            _status
        }
        set(value) = synchronized(this) {
            _status = value
        }

    init {
        val application = MyApplication.getAppContext()
        val info = application.packageManager.getPackageInfo(
            application.packageName, 0
        )
        // A null versionName becomes "", which compares as 0.
        var cur = info.versionName ?: ""

        // version written in SharedPreferences is not newer than the current version:
        // the user has already updated the app, so remove version and
        // download-url in shared preference
        if (latestVersion.isNotEmpty() && isVersionLessOrEqual(latestVersion, cur)) {
            // Example: stored 1.2.0 and installed 1.2.0 compare as equal, so both cached values
            // are cleared and no dialog is shown.
            latestVersion = ""
            downloadUrl = ""
        }
        // if we have fetched a latest version, show the dialog
        if (latestVersion.isNotBlank() && TextUtils.isEmpty(BuildConfig.CHANNEL)) {
            // Because this runs in the constructor, the first getInstance call can open the dialog
            // when a cached newer version is still pending.
            showUpdateDialog()
        }
    }

    /**
     * Splits both strings on dots and drops parts that are not integers. It pads the shorter list
     * with zeros, then compares the parts left to right. Example: "1.10" vs "1.9" gives 10 > 9, so
     * false; "1.2" vs "1.2.0" pads to equal, so true; "1.2-beta" keeps only [1].
     */
    private fun isVersionLessOrEqual(v1: String, v2: String): Boolean {
        val parts1 = v1.split('.').mapNotNull { it.toIntOrNull() }
        val parts2 = v2.split('.').mapNotNull { it.toIntOrNull() }
        for (i in 0 until maxOf(parts1.size, parts2.size)) {
            val part1 = parts1.getOrNull(i) ?: 0
            val part2 = parts2.getOrNull(i) ?: 0
            if (part1 < part2) return true
            if (part1 > part2) return false
        }
        // All parts are equal, and equality counts as less-or-equal.
        return true
    }

    /**
     * Reschedules itself every minute but runs a check only when a full day has passed since the
     * stored check time. Example: stored 0 and now 86,400,000 ms, so it checks.
     */
    private val updateCheckRunnable = object : Runnable {
        override fun run() {
            val lastCheckTime = PreferenceHelper.getInstance().lastCheckForUpdate
            val currentTime = System.currentTimeMillis()
            val oneDayInMillis = 24 * 60 * 60 * 1000L
            if (currentTime - lastCheckTime >= oneDayInMillis) {
                getInstance().checkForUpdates()
            }
            // delay 1min
            mainHandler.postDelayed(this, 60 * 1000L)
        }
    }

    /**
     * The first tick comes after one second. Each call posts another copy of the runnable, and
     * stopUpdateCheckTimer removes every pending copy.
     */
    fun startUpdateCheckTimer() {
        mainHandler.postDelayed(updateCheckRunnable, 1000L)
    }

    fun stopUpdateCheckTimer() {
        mainHandler.removeCallbacks(updateCheckRunnable)
    }

    fun checkForUpdates() {
        // Returns at once while a check or download is running.
        if (status != Status.Idle) {
            return
        }
        this.status = Status.Checking
        onCheckStart?.invoke()
        val application = MyApplication.getAppContext()
        // This scope is not tied to any lifecycle, so the request finishes even if the caller goes
        // away.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Sends the node id and uuid from SCMJNI (empty when null), the installed version
                // name, the device type, the platform name, the OS release, the brand and the
                // model.
                val res = ApiInstance.checkUpdate(
                    SCMJNI.getInstance().get_my_node_info().id ?: "",
                    SCMJNI.getInstance().get_my_node_info().uuid ?: "",
                    application.packageManager.getPackageInfo(
                        application.packageName, 0
                    ).versionName ?: "",
                    Utils.getDeviceType().toString(),
                    "Android",
                    Build.VERSION.RELEASE,
                    Build.BRAND,
                    Build.MODEL,
                )
                withContext(Dispatchers.Main) {
                    // A reply counts as an update only when both version and url are present. It
                    // is not compared with the installed version here.
                    if (res.version != null && res.url != null) {
                        latestVersion = res.version!!
                        downloadUrl = res.url!!
                        versionInfo = res.info ?: ""
                        message = ""
                    } else {
                        latestVersion = ""
                        downloadUrl = ""
                        message = res.message ?: "No updates available"
                    }
                    // Only a reply updates the check time. After an exception the old time stays,
                    // so the timer retries on its next one-minute tick.
                    lastCheckTime = System.currentTimeMillis()
                    status = Status.Idle
                    onCheckComplete?.invoke(message)
                    // Status is already Idle here, so the dialog's confirm button can start
                    // downloadAndInstallApk, which returns unless Idle.
                    if (latestVersion.isNotBlank()) {
                        showUpdateDialog()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    latestVersion = ""
                    downloadUrl = ""
                    message = ""
                    status = Status.Idle
                    onFailed?.invoke("Failed to check for updates")
                    Log.e(TAG, "Failed to check for updates: ", e)
                }
            }
        }
    }

    fun downloadAndInstallApk() {
        if (status != Status.Idle) {
            return
        }
        // Set before launching so a second call made meanwhile returns early.
        status = Status.Downloading
        CoroutineScope(Dispatchers.Main).launch {
            onDownloadStart?.invoke()
            try {
                val apkFile = withContext(Dispatchers.IO) {
                    downloadApk(downloadUrl)
                }
                // Requires an exact string match with latestVersion, so "1.2" and "1.2.0" count as
                // different. On a mismatch the cached update is cleared, and the dialog stays away
                // until a later check finds it again.
                val fileVersion = getApkVersionInfo(apkFile)
                if (fileVersion.isEmpty() || fileVersion != latestVersion) {
                    latestVersion = ""
                    downloadUrl = ""
                    status = Status.Idle
                    onFailed?.invoke("Install failed, apk version incorrect.")
                    return@launch
                }
                if (!isSignedLikeInstalledApp(apkFile)) {
                    latestVersion = ""
                    downloadUrl = ""
                    status = Status.Idle
                    onFailed?.invoke("Install failed, apk signature incorrect.")
                    return@launch
                }
                // installApk only starts the installer activity, so Idle and onFinished follow as
                // soon as the intent is sent, not when installation completes.
                status = Status.Installing
                installApk(apkFile)
            } catch (e: Exception) {
                // Any failure, whether network, file or content-URI, clears the cached update just
                // like a failed verification.
                latestVersion = ""
                downloadUrl = ""
                status = Status.Idle
                onFailed?.invoke("Exception: ${e.message ?: "Unknown error"}")
                Log.e(TAG, "downloadAndInstallApk failed: ", e)
                return@launch
            }
            status = Status.Idle
            onFinished?.invoke()
        }
    }

    private suspend fun downloadApk(url: String): File = withContext(Dispatchers.IO) {
        val application = MyApplication.getAppContext()
        // The file name is fixed, so each download overwrites the previous one.
        val file = File(application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "databifrost.apk")

        if (file.exists()) {
            val existingVersion = getApkVersionInfo(file)
            // An existing file whose version matches latestVersion is reused without any network
            // access.
            if (existingVersion.isNotEmpty() && existingVersion == latestVersion) {
                Log.d(TAG, "apk already exists and is up to date: $existingVersion")
                return@withContext file
            }
        }

        val connection = URL(url).openConnection()
        connection.connect()
        val input = connection.getInputStream()
        val output = FileOutputStream(file)
        val buffer = ByteArray(1024)
        var bytesRead: Int
        // Copies in 1 KB chunks until read returns -1.
        while (input.read(buffer).also { bytesRead = it } != -1) {
            output.write(buffer, 0, bytesRead)
        }
        output.close()
        input.close()
        file
    }

    /**
     * Parses the archive without installing it. It returns "" when the archive can't be parsed or
     * has no versionName, and callers treat "" as a mismatch.
     */
    private fun getApkVersionInfo(apkFile: File): String {
        val application = MyApplication.getAppContext()
        val packageManager = application.packageManager
        val packageInfo = packageManager.getPackageArchiveInfo(apkFile.path, 0) ?: return ""
        return packageInfo.versionName ?: ""
    }

    /**
     * Requires the archive's package name to equal the app's own. On API 28 and later, a
     * multi-signer archive must have exactly the installed signer set. A single-signer archive
     * passes when every installed signer appears in the archive's signing history, which admits a
     * rotated key whose lineage contains the current certificate.
     */
    private fun isSignedLikeInstalledApp(apkFile: File): Boolean {
        val application = MyApplication.getAppContext()
        val packageManager = application.packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val archive = packageManager.getPackageArchiveInfo(
                apkFile.path, PackageManager.GET_SIGNING_CERTIFICATES
            ) ?: return false
            if (archive.packageName != application.packageName) return false
            val installed = packageManager.getPackageInfo(
                application.packageName, PackageManager.GET_SIGNING_CERTIFICATES
            )
            val archiveInfo = archive.signingInfo ?: return false
            val installedSigners = installed.signingInfo?.apkContentsSigners ?: return false
            if (archiveInfo.hasMultipleSigners()) {
                val archiveSigners = archiveInfo.apkContentsSigners ?: return false
                return archiveSigners.toSet() == installedSigners.toSet()
            }
            val archiveHistory = archiveInfo.signingCertificateHistory ?: return false
            return installedSigners.isNotEmpty() && installedSigners.all { it in archiveHistory }
        }
        // Before API 28 the full signature sets must be non-empty and equal.
        @Suppress("DEPRECATION")
        val archive = packageManager.getPackageArchiveInfo(
            apkFile.path, PackageManager.GET_SIGNATURES
        ) ?: return false
        if (archive.packageName != application.packageName) return false
        @Suppress("DEPRECATION")
        val installed = packageManager.getPackageInfo(
            application.packageName, PackageManager.GET_SIGNATURES
        )
        @Suppress("DEPRECATION")
        val archiveSigners = archive.signatures ?: return false
        @Suppress("DEPRECATION")
        val installedSigners = installed.signatures ?: return false
        return archiveSigners.isNotEmpty() && archiveSigners.toSet() == installedSigners.toSet()
    }

    /**
     * Builds a FileProvider content URI with authority packageName + ".provider" and grants read
     * access so the installer can open it. The assignment comes before addFlags, so both flags end
     * up set.
     */
    private fun installApk(file: File) {
        val application = MyApplication.getAppContext() as MyApplication
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        val apkUri = FileProvider.getUriForFile(
            application,
            application.applicationContext.packageName + ".provider", file
        )
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        application.currentActivity.startActivity(intent)
    }

    /**
     * Needs both a version and a URL. The message names the new version and adds the release notes
     * when present. The dialog can't be cancelled by touch, so the user must press confirm, which
     * starts downloadAndInstallApk, or cancel, which only dismisses and leaves the cached update
     * for the next launch.
     */
    private fun showUpdateDialog(
    ) {
        // Do nothing if apk latest version info has not been fetched
        // from server
        if (latestVersion.isEmpty()) {
            return
        }
        if (downloadUrl.isEmpty()) {
            return
        }
        val application = MyApplication.getAppContext() as MyApplication
        val currentActivity = application.currentActivity
        val builder = AlertDialog.Builder(
            currentActivity
        )
        builder.setTitle("发现新版本")
        if (versionInfo.isEmpty()) {
            builder.setMessage("发现可用新版本${latestVersion}，是否下载并安装？")
        } else {
            builder.setMessage("发现可用新版本${latestVersion}，" +
                    "更新内容：\n\n" +
                    "${versionInfo}\n\n" +
                    "是否下载并安装？")
        }
        builder.setPositiveButton(
            R.string.confirm
        ) { _, _ -> downloadAndInstallApk() }
        builder.setNegativeButton(
            R.string.cancel
        ) { dialog, _ -> dialog.dismiss() }
        builder.setCancelable(false)
        builder.show()
    }
}
