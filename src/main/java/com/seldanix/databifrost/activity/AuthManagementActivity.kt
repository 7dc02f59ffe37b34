/*
 * Shows the nodes authorized for one service category and keeps that list current by polling once
 * per second on the main thread. onCreate turns the launching title into a ServiceType, binds an
 * AuthMngAdapter to the shared list and starts a runnable that reposts itself; onDestroy removes
 * it. Each tick merges fresh node infos into the list in place, then switches between the list and
 * the empty view.
 */
package com.seldanix.databifrost.activity

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import com.mivevo.jni.SCMJNI
import com.seldanix.databifrost.ModelHelper
import com.seldanix.databifrost.R
import com.seldanix.databifrost.adapter.AuthMngAdapter
import com.seldanix.databifrost.common.Utils
import com.seldanix.databifrost.model.AuthMngItem
import com.seldanix.databifrost.model.Service.ServiceType

class AuthManagementActivity : BaseActivity() {

    companion object {
        const val TITLE_KEY = "title"

        private const val TAG = "AuthManagementActivity"
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself 1000 ms after each refresh, so polling runs until onDestroy removes it.
     */
    private var runnable = object : Runnable {
        override fun run() {
            refreshAuthedNodes()
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Stays Unknown when the title matches none of the three category strings; its string form is
     * what the authorized-node query receives.
     */
    private var type = ServiceType.Unknown

    private lateinit var listView: ListView
    private lateinit var emptyView: View


    /**
     * Shared by reference with the adapter, so refreshAuthedNodes mutates it in place and then
     * notifies; replacing it would leave the adapter on a stale list.
     */
    private val list = ArrayList<AuthMngItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Utils.isPhone()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        setContentView(R.layout.activity_auth_management)


        if (Utils.isTablet()) {
            setMaxWidthAsScreenWidth(R.id.activity_auth_management_layout)
        }

        val authCategory = intent.getStringExtra(TITLE_KEY)
        if (authCategory == resources.getString(R.string.file_sync)) {
            type = ServiceType.FileSync
        } else if (authCategory == resources.getString(R.string.file_share)) {
            type = ServiceType.FileShare
        } else if (authCategory == resources.getString(R.string.clipboard_sync)) {
            type = ServiceType.ClipboardSync
        }

        val toolbar = findViewById<Toolbar>(R.id.auth_management_toolbar)
        authCategory?.let {
            toolbar.title = resources.getString(R.string.auth_management_category)
            toolbar.subtitle = authCategory
        }

        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        listView = findViewById(R.id.auth_management_list_view)
        listView.adapter = AuthMngAdapter(this, type, list)
        emptyView = findViewById(R.id.auth_management_empty_auth)

        // Posted rather than called, so the first refresh runs after onCreate returns and both
        // lateinit views are assigned.
        handler.post(runnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(runnable)
    }

    private fun refreshAuthedNodes() {

        val nodeInfos = SCMJNI.getInstance().get_authorized_node_infos(type.toString())

        var modified = false
        for (nodeInfo in nodeInfos) {
            val newItem = AuthMngItem(nodeInfo)
            val node = ModelHelper.getInstance().getNode(nodeInfo.id)
            // A node known to ModelHelper supplies its IP; otherwise the item gets a last-update
            // time, and a failed fetch or conversion is only logged.
            if (node != null) {
                newItem.node.ip = node.ip
            } else {
                try {
                    val time = SCMJNI.getInstance().get_lastupdate_time(nodeInfo.id)
                    newItem.lastActiveTime = Utils.rfc3339ToLocal(time)

                } catch (e: Exception) {
                    Log.w(TAG, "time rfc3339ToLocal exception: $e")
                }
            }

            val existedItem = list.find { it.node.id == newItem.node.id }
            if (existedItem != null) {
                // Compared with equals, so an unchanged entry stays put; a changed one is removed
                // and appended, and the sort below restores id order.
                if (existedItem != newItem) {
                    list.remove(existedItem)
                    list.add(newItem)
                    modified = true
                }
            } else {
                list.add(newItem)
                modified = true
            }
        }

        // Drops entries whose id is absent from this fetch. Example: list A,B and fetch B,C keeps
        // B, appends C, removes A, then sorts to B,C with one notify.
        val removed = list.removeAll { item ->
            val nodeInfo = nodeInfos.find { it.id == item.node.id }
            nodeInfo == null
        }

        if (modified || removed) {

            if (list.size > 1) {
                list.sortBy { it.node.id }
            }
            (listView.adapter as AuthMngAdapter).notifyDataSetChanged()
        }

        if (list.isEmpty()) {
            emptyView.visibility = View.VISIBLE
            listView.visibility = View.GONE
        } else {
            emptyView.visibility = View.GONE
            listView.visibility = View.VISIBLE
        }

    }
}
