/*
 * Shows the clipboard records of one node, picked by the id in the launching intent. onCreate
 * closes with a toast when the node is unknown; otherwise it shows the empty view and starts a
 * one-second poll on the main looper. Each tick either tries to obtain the node's clipboard from
 * the app's service or, once it has one, refreshes its record times; the clipboard's callbacks
 * then drive list updates until onDestroy stops the poll and detaches them.
 */
package com.seldanix.databifrost.activity

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.seldanix.databifrost.ModelHelper
import com.seldanix.databifrost.MyApplication
import com.seldanix.databifrost.R
import com.seldanix.databifrost.adapter.ClipboardAdapter
import com.seldanix.databifrost.common.Utils
import com.seldanix.databifrost.model.Clipboard

class ClipboardActivity : BaseActivity() {

    companion object {
        const val NODE_ID_KEY = "title"

        val TAG: String = ClipboardActivity::class.java.simpleName
    }

    private val handler = Handler(Looper.getMainLooper())
    private var runnable = object : Runnable {
        override fun run() {
            checkAndRefreshClipboard()
            handler.postDelayed(this, 1000)
        }
    }

    private lateinit var listView: ListView
    private lateinit var emptyView: View

    private var nodeID = ""
    /**
     * Null until a tick obtains it; while null each tick retries the lookup, afterwards ticks only
     * refresh record times.
     */
    private var clipboard : Clipboard? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Utils.isPhone()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        setContentView(R.layout.activity_clipboard)

        if (Utils.isTablet()) {
            setMaxWidthAsScreenWidth(R.id.activity_clipboard_layout)
        }

        // The !! throws if the intent has no string under this key, before any view is set up.
        nodeID = intent.getStringExtra(NODE_ID_KEY)!!
        val node = ModelHelper.getInstance().getNode(nodeID)

        if (node != null) {
            val toolbar = findViewById<Toolbar>(R.id.clipboard_toolbar)
            title?.let {
                toolbar.title = resources.getString(R.string.clipboard_title, node.name)
            }

            setSupportActionBar(toolbar)
            toolbar.setNavigationOnClickListener {
                finish()
            }

            listView = findViewById(R.id.clipboard_list_view)
            listView.visibility = View.GONE
            emptyView = findViewById(R.id.empty_clipboard_view)
            emptyView.visibility = View.VISIBLE

            handler.post(runnable)
        } else {
            Toast.makeText(this, getString(R.string.open_clipboard_failed), Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(runnable)
        // Detaches the callbacks so the clipboard stops calling into this activity's views.
        clipboard?.onRecordsChanged = null
        clipboard?.onNewRecordAdded = null

    }

    private fun checkAndRefreshClipboard() {
        if (clipboard == null) {
            val app = MyApplication.getAppContext() as MyApplication
            // Any null in this chain leaves clipboard null, and the next tick tries again.
            clipboard = app.getScmService()?.clipboard?.getClipboard(nodeID)

            clipboard?.let { clipboard ->
                val adapter = ClipboardAdapter(this, clipboard.records)
                listView.adapter = adapter

                if (!adapter.isEmpty) {
                    listView.visibility = View.VISIBLE
                    emptyView.visibility = View.GONE

                    adapter.notifyDataSetChanged()
                    // Index count minus one scrolls to the last record when the list first
                    // appears.
                    listView.smoothScrollToPosition(listView.adapter.count - 1)
                }

                // On every records change, picks list or empty view from the adapter's current
                // emptiness, then notifies.
                clipboard.onRecordsChanged = {
                    if (adapter.isEmpty) {
                        listView.visibility = View.GONE
                        emptyView.visibility = View.VISIBLE
                    } else {
                        listView.visibility = View.VISIBLE
                        emptyView.visibility = View.GONE
                    }
                    adapter.notifyDataSetChanged()
                }

                clipboard.onNewRecordAdded = {
                    listView.smoothScrollToPosition(listView.adapter.count - 1)
                }
            }

        } else {
            clipboard?.refreshRecordTime()
        }
    }
}
