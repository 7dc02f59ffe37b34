/*
 * Binds authorization entries to list rows for one service type fixed at construction, each row
 * showing a node's icon, name, ID, online state and a cancel button. Rows are recycled through a
 * ViewHolder kept in the row tag, so each bind sets text, color, clickability and alpha in both
 * branches to clear what an earlier item left. Pressing cancel marks the item deleted and dims the
 * row. It then cancels authorization through the running service's component for the type when
 * ModelHelper knows the node and its service, and otherwise calls SCMJNI directly with the node
 * ID.
 */
package com.seldanix.databifrost.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.mivevo.jni.SCMJNI
import com.seldanix.databifrost.ModelHelper
import com.seldanix.databifrost.MyApplication
import com.seldanix.databifrost.R
import com.seldanix.databifrost.common.Utils
import com.seldanix.databifrost.model.AuthMngItem
import com.seldanix.databifrost.model.Node
import com.seldanix.databifrost.model.Service

class AuthMngAdapter(
    private val context: Context,
    private val type: Service.ServiceType,
    objects: List<AuthMngItem>
) : ArrayAdapter<AuthMngItem>(context, R.layout.item_auth_management, objects) {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    class ViewHolder {
        var nodeImgView: ImageView? = null
        var nodeName: TextView? = null
        var nodeID: TextView? = null
        var nodeStatus: TextView? = null
        var nodeInfo: TextView? = null
        var nodeButton: ImageButton? = null
        // The info view's layout colors, captured once at inflation, let an online row restore
        // them after the same row was grayed for an offline item.
        var infoColors: ColorStateList? = null
    }

    override fun getView(position: Int, itemView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        val row: View
        val holder: ViewHolder

        if (itemView == null) {
            row = inflater.inflate(R.layout.item_auth_management, parent, false)
            holder = ViewHolder().apply {
                nodeImgView = row.findViewById(R.id.auth_management_node_img_view)
                nodeName = row.findViewById(R.id.auth_management_node_name_view)
                nodeID = row.findViewById(R.id.auth_management_node_id)
                nodeStatus = row.findViewById(R.id.auth_management_node_status)
                nodeInfo = row.findViewById(R.id.auth_management_node_info)
                nodeButton = row.findViewById(R.id.cancel_auth_image_button)
                infoColors = nodeInfo?.textColors
            }
            row.tag = holder
        } else {
            row = itemView
            holder = itemView.tag as ViewHolder
        }

        holder.nodeImgView!!.setImageDrawable(
            ResourcesCompat.getDrawable(
                row.context.resources,
                Node.DeviceType.fromString(item!!.node.type).iconDrawableId,
                null))

        holder.nodeName!!.text = item.node.name
        // IDs that Utils accepts as UUIDs use the uuid label resource, and all others use the
        // plain id label.
        holder.nodeID!!.text = if (Utils.isUUIDFormat(item.node.id)) {
            context.getString(R.string.uuid, item.node.id)
        } else {
            context.getString(R.string.id, item.node.id)
        }
        // A node counts as online only when its IP is non-empty. Offline rows show the last active
        // time, or unknown, in gray.
        if (!Utils.isNullOrEmpty(item.node.ip)) {
            holder.nodeStatus!!.setText(R.string.on_line)
            holder.nodeStatus!!.setTextColor(context.getColor(R.color.bright_green))

            holder.nodeInfo!!.text = "IP: ${item.node.ip}"
            holder.nodeInfo!!.setTextColor(holder.infoColors)
        } else {
            holder.nodeStatus!!.setText(R.string.off_line)
            holder.nodeStatus!!.setTextColor(context.getColor(R.color.gray_aa))

            holder.nodeInfo!!.text = if (!Utils.isNullOrEmpty(item.lastActiveTime)) {
                "Last active: ${item.lastActiveTime}"
            } else {
                "Last active: unknown"
            }
            holder.nodeInfo!!.setTextColor(context.getColor(R.color.gray_aa))
        }

        // Rows whose cancellation was already requested stay at half opacity with the button
        // unclickable, and the else branch resets both for recycled rows.
        if (item.deleteFlag) {
            holder.nodeButton!!.setClickable(false)
            row.alpha = 0.5f
        } else {
            holder.nodeButton!!.setClickable(true)
            row.alpha = 1.0f
        }
        holder.nodeButton!!.setOnClickListener { view ->
            val scmService = (context.applicationContext as MyApplication).scmService
            // The flag is kept on the item rather than the view, so the dimmed state survives
            // scrolling and rebinding.
            item.deleteFlag = true
            holder.nodeButton!!.setClickable(false)
            row.alpha = 0.5f

            val node = ModelHelper.getInstance().getNode(item.node.id)
            // This path needs both the node from ModelHelper and its service of this type, because
            // the service object is what each component's cancel call receives.
            if (node != null && node.getService(type) != null) {
                when (type) {
                    Service.ServiceType.FileShare -> scmService?.webdav?.cancel(node.getService(type))
                    Service.ServiceType.ClipboardSync -> scmService?.clipboard?.cancel(node.getService(type))
                    Service.ServiceType.FileSync -> scmService?.fileSync?.cancelAllSync(node.getService(type))
                    else -> { }
                }
            } else {
                // Node or its service not found in ModelHelper.
                if (type == Service.ServiceType.FileSync) {
                    SCMJNI.getInstance().filesync_cancel_all(item.node.id)
                } else {
                    SCMJNI.getInstance().delete_auth_info(item.node.id, type.toString())
                }
            }
        }
        // Attaching the listener makes the button clickable again, so a deleted item's button is
        // made unclickable after it.
        holder.nodeButton!!.isClickable = !item.deleteFlag

        return row
    }
}
