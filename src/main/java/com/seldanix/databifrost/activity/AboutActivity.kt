/*
 * Shows the about screen: the version, build and node details from the SCMJNI bridge, links to
 * legal pages and websites, and, only when BuildConfig.CHANNEL is empty, an update control. The
 * UpdateHelper singleton does the actual checking and downloading. In onCreate this activity
 * registers callbacks on it, and every callback, like onResume, calls refreshUpdateButton. That
 * method maps the helper's status and latestVersion to one of four UI states. The state setters
 * rewrite the button and the prompt row, which share one TextView and one ProgressBar.
 */
package com.seldanix.databifrost.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.net.toUri

import com.mivevo.jni.SCMJNI
import com.seldanix.databifrost.BuildConfig
import com.seldanix.databifrost.PreferenceHelper
import com.seldanix.databifrost.R
import com.seldanix.databifrost.UpdateHelper
import com.seldanix.databifrost.common.Utils

import java.util.Date

class AboutActivity : BaseActivity() {
    companion object {
        private const val TAG = "AboutActivity"
    }

    private lateinit var promptView: View
    private lateinit var promptText: TextView
    private lateinit var promptProgress: ProgressBar
    private lateinit var updateButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Locks phones to portrait and leaves the orientation free on any other device.
        requestedOrientation =
            if (Utils.isPhone()) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED


        setContentView(R.layout.activity_about)
        if (Utils.isTablet()) {
            setMaxWidthAsScreenWidth(R.id.activity_about_layout)
        }

        val toolbar = findViewById<Toolbar>(R.id.about_toolbar)
        toolbar.title = resources.getString(R.string.about_title)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        val versionTextView = findViewById<TextView>(R.id.version)
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = packageInfo.versionName ?: ""
            // longVersionCode needs API 28 or higher, and a null versionName is shown as "".
            val versionCode = packageInfo.longVersionCode
            // 拼接版本信息文本
            val versionInfo =
                getString(R.string.version, versionName, versionCode)
            versionTextView.text = versionInfo
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        val scmTextView = findViewById<TextView>(R.id.scm_info)
        try {
            val scmInfo = getString(R.string.scm_info, SCMJNI.getInstance().get_scm_version(), SCMJNI.getInstance().get_scm_buildtime())
            scmTextView.text = scmInfo
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // The node info is fetched once and used for both the uuid row and the id row.
        val node = SCMJNI.getInstance().get_my_node_info()
        val uuid = node.uuid
        // The uuid row is only made visible when the uuid is non-null and non-empty; otherwise it
        // keeps the visibility set in the layout.
        if (uuid != null && uuid.isNotEmpty()) {
            val uuidTextView = findViewById<TextView>(R.id.uuid)
            try {
                val uuidInfo = getString(R.string.uuid, uuid)
                uuidTextView.text = uuidInfo
                uuidTextView.visibility = View.VISIBLE
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }

        val idTextView = findViewById<TextView>(R.id.id)
        try {
            val idInfo = getString(R.string.id,node.id)
            idTextView.text = idInfo
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // 设置服务条款点击事件
        findViewById<TextView>(R.id.terms_of_use).setOnClickListener {
            openTermsOfUse()
        }

        // 设置隐私政策点击事件
        findViewById<TextView>(R.id.privacy_policy).setOnClickListener {
            openPrivacyPolicy()
        }

        findViewById<TextView>(R.id.beian_number).setOnClickListener {
            openUrl("https://beian.miit.gov.cn")
        }

        promptView = findViewById(R.id.about_prompt)
        promptText = findViewById(R.id.about_information)
        promptProgress = findViewById(R.id.about_progress)
        // INVISIBLE rather than GONE, so the prompt row keeps its space until a state setter shows
        // it.
        promptView.visibility = View.INVISIBLE
        
        updateButton = findViewById(R.id.about_check_for_update)

        findViewById<Button>(R.id.about_official_website).setOnClickListener {
            openUrl("https://www.databifrost.com")
        }
        findViewById<Button>(R.id.about_feedback).setOnClickListener {
            openUrl("https://www.databifrost.com/feedback")
        }

        // An empty CHANNEL enables the update UI; any other value hides the update button and its
        // divider instead.
        if (TextUtils.isEmpty(BuildConfig.CHANNEL)) {
            val updateHelper = UpdateHelper.getInstance()
            // When the error message is empty, no toast is shown and the button is only refreshed
            // to match the helper's current status.
            updateHelper.onFailed = { errMsg ->
                if (errMsg.isNotEmpty()) {
                    showToast(errMsg)
                }
                refreshUpdateButton()
            }
            updateHelper.onCheckStart = { refreshUpdateButton() }
            updateHelper.onCheckComplete = { promptMsg ->
                if (promptMsg.isNotEmpty()) {
                    showToast(promptMsg)
                }
                refreshUpdateButton()
            }
            updateHelper.onDownloadStart = { refreshUpdateButton() }
            updateHelper.onFinished = { refreshUpdateButton() }
        }
        else {
            updateButton.visibility = View.GONE
            findViewById<View>(R.id.about_divider1).visibility = View.GONE
        }

        Log.d(TAG, "onCreate")
    }

    override fun onResume() {
        super.onResume()
        // Refreshes on return, so any status change the helper went through while the screen was
        // hidden is reflected.
        if (TextUtils.isEmpty(BuildConfig.CHANNEL)) {
            refreshUpdateButton()
        }
        Log.d(TAG, "onResume")
    }

    override fun onDestroy() {
        // Detaches the failure, completion and finish callbacks so that the helper stops calling
        // into this activity after it is destroyed.
        UpdateHelper.getInstance().apply {
            onFailed = null
            onCheckComplete = null
            onFinished = null
        }

        super.onDestroy()
        Log.d(TAG, "onDestroy")
    }

    /**
     * Status takes priority over latestVersion. For example, if status is Downloading and
     * latestVersion is non-empty, the downloading state is shown, not the download button. Only
     * when neither check nor download is running does a stored version select setNewAvailable.
     */
    private fun refreshUpdateButton() {
        val h = UpdateHelper.getInstance()
        if (h.status == UpdateHelper.Status.Checking) setChecking()
        else if (h.status == UpdateHelper.Status.Downloading) setDownloading()
        else if (h.latestVersion != "") setNewAvailable()
        else setCheckable()
    }

    private fun setNewAvailable() {
        val helper = UpdateHelper.getInstance()

        updateButton.text = resources.getString(R.string.download_and_install)

        // 获取 Drawable（若获取失败会返回 null，需处理空值）
        val drawable = ContextCompat.getDrawable(this, R.drawable.read_circle_16)
        // setCompoundDrawables draws with the drawable's existing bounds, so they must be set
        // here; without them the icon would not appear.
        drawable?.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)

        // 设置到 Button 的右侧（第 3 个参数对应 right 位置）
        updateButton.setCompoundDrawables(
            null,       // left 位置：不设置图标，传 null
            null,       // top 位置：不设置图标，传 null
            drawable,   // right 位置：设置图标
            null        // bottom 位置：不设置图标，传 null
        )

        promptText.text = resources.getString(R.string.new_available, helper.latestVersion)
        promptView.visibility = View.VISIBLE
        promptProgress.visibility = View.GONE

        // Switches to the downloading UI before starting, so the screen changes at once rather
        // than waiting for the onDownloadStart callback.
        updateButton.setOnClickListener {
            setDownloading()
            helper.downloadAndInstallApk()
        }

        updateButton.isEnabled = true
    }

    private fun setChecking() {
        promptText.text = resources.getString(R.string.checking)
        promptProgress.visibility = View.VISIBLE
        promptView.visibility = View.VISIBLE

        updateButton.text = resources.getString(R.string.check_for_update)
        updateButton.setCompoundDrawables(null, null, null, null)
        // Disabling the button blocks a second check while one is running. The click listener is
        // left as it was.
        updateButton.isEnabled = false
    }

    private fun setDownloading() {
        promptText.text = resources.getString(R.string.downloading)
        promptProgress.visibility = View.VISIBLE
        promptView.visibility = View.VISIBLE

        updateButton.setCompoundDrawables(null, null, null, null)
        updateButton.isEnabled = true
    }

    /**
     * When lastCheckForUpdate is 0, the prompt is hidden. Otherwise it reports the version as
     * already the latest, with the time since the last check.
     */
    private fun setCheckable() {
        val prefs = PreferenceHelper.getInstance()
        val lastCheckTime = prefs.lastCheckForUpdate
        if (lastCheckTime != 0L) {
            val lastCheckRelativeStr = Utils.getRelativeTime(Date(lastCheckTime))
            promptText.text = resources.getString(R.string.already_latest, lastCheckRelativeStr)
            promptView.visibility = View.VISIBLE
        } else {
            promptView.visibility = View.INVISIBLE
        }
        promptProgress.visibility = View.GONE

        updateButton.text = resources.getString(R.string.check_for_update)
        updateButton.setCompoundDrawables(null, null, null, null)

        val helper = UpdateHelper.getInstance()
        updateButton.setOnClickListener {
            val prefs2 = PreferenceHelper.getInstance()
            // The preference is read again at click time, so a check that finished after this
            // state was set still counts. The result is a Long. For example, if the last check was
            // 15,500 ms ago, the remaining time is 44,500 ms and the toast says (44,500+999)/1000
            // = 45 seconds, rounded up. A stored 0 makes the remaining time negative, so the check
            // goes ahead.
            val remainingTime = 60 * 1000 - (System.currentTimeMillis() - prefs2.lastCheckForUpdate)
            if (remainingTime > 0) {
                showToast("Checking too frequently, please retry after ${(remainingTime + 999) / 1000} second.")
            } else {
                setChecking()
                helper.checkForUpdates()
            }
        }

        updateButton.isEnabled = true
    }

    /**
     * Opens the URL in an external app when one resolves the VIEW intent. Otherwise it falls back
     * to the in-app WebViewActivity, passing the title and url extras.
     */
    private fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, url.toUri())
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            val intent2 = Intent(this, WebViewActivity::class.java).apply {
                putExtra("title", getString(R.string.official_website))
                putExtra("url", url)
            }
            startActivity(intent2)
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
