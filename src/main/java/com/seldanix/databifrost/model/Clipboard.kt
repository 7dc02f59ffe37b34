/*
 * Keeps one owner's clipboard history as a list of timestamped records. Listeners are notified
 * when a record is added, and again whenever refreshing changes any record's relative-time text.
 */
package com.seldanix.databifrost.model

import com.seldanix.databifrost.PreferenceHelper
import com.seldanix.databifrost.common.Utils
import java.util.Date

class Clipboard(
    val owner: String,

){
    val records: ArrayList<Record> = ArrayList()

    var onRecordsChanged: (()->Unit)? = null
    var onNewRecordAdded: ((Record)->Unit)? = null

    fun saveContent(content: String){
        records.add(Record(content))
        // Caps the history at the preference size by dropping the oldest record; with a size of 3,
        // saving a fourth record removes the first.
        if(records.size > PreferenceHelper.getInstance().clipboardCacheSize){
            records.removeAt(0)
        }
        onRecordsChanged?.invoke()
        onNewRecordAdded?.invoke(records.last())
    }

    fun refreshRecordTime(){
        var changed= false
        for(record in records){
            // Every record is refreshed, because res is computed before the or, and the or keeps
            // any earlier change from being lost.
            val res=record.refreshRelativeTime()
            changed=  changed || res
        }
        if(changed){
            onRecordsChanged?.invoke()
        }
    }

    class Record(val content: String){
        private val date = Date()
        var relativeTime="刚刚"

        fun refreshRelativeTime(): Boolean{
            val previous= relativeTime
            relativeTime=Utils.getRelativeTime(date)
            return relativeTime != previous
        }
    }
}
