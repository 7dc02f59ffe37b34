/*
 * Shows clipboard sync records as list rows, each with its content, a relative sync time and a
 * copy button, and reuses rows through a ViewHolder kept in the row tag. The copy button passes
 * the record's content to writeClipboard on the clipboard component of the application's service.
 */
package com.seldanix.databifrost.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import com.seldanix.databifrost.MyApplication
import com.seldanix.databifrost.R
import com.seldanix.databifrost.model.Clipboard

class ClipboardAdapter (
    private val context: Context,
    objects: MutableList<Clipboard.Record>
) : ArrayAdapter<Clipboard.Record>(context, R.layout.item_clipboard, objects) {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    class ViewHolder {
        var contentView: TextView? = null
        var timeView: TextView? = null
        var copyButton: Button? = null
    }

    override fun getView(position: Int, itemView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        val row: View
        val holder: ViewHolder

        if (itemView == null) {
            row = inflater.inflate(R.layout.item_clipboard, parent, false)
            holder = ViewHolder().apply {
                contentView = row.findViewById(R.id.clipboard_sync_content_view)
                timeView = row.findViewById(R.id.clipboard_sync_time_view)
                copyButton = row.findViewById(R.id.clipboard_copy_button)
            }
            row.tag = holder
        } else {
            row = itemView
            holder = itemView.tag as ViewHolder
        }

        holder.contentView!!.text = item!!.content
        // relativeTime is inserted into the relative_sync_time format string.
        holder.timeView!!.text = context.resources.getString(
            R.string.relative_sync_time, item.relativeTime)
        // The listener is replaced on every bind, so a recycled row copies its current record.
        // When the service or its clipboard component is absent, a tap does nothing.
        holder.copyButton!!.setOnClickListener { view ->
            val application = context.applicationContext as MyApplication
            if (application.scmService != null) {
                application.scmService?.clipboard?.writeClipboard(item.content)
            }
        }

        return row
    }
}
