/*
 * Feeds Glide the bytes of a FileItem: the loader builds one fetcher per request, loadData opens
 * the item's stream and hands it to Glide's callback, and cleanup later closes that same stream.
 * The stored stream is the only state shared between these calls.
 */
package com.seldanix.databifrost.glide

import android.util.Log
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import com.seldanix.databifrost.model.FileItem
import java.io.IOException
import java.io.InputStream

class FileItemDataFetcher(private val fileItem: FileItem) : DataFetcher<InputStream> {
    /**
     * Holds what loadData opened so that cleanup can close it; it stays null if opening threw or
     * yielded no stream.
     */
    private var stream: InputStream? = null

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
        try {
            val inputStream = fileItem.inputStream
            stream = inputStream

            if (inputStream != null) {
                callback.onDataReady(inputStream)
            } else {
                callback.onLoadFailed(Exception("FileItem 获取 InputStream 失败"))
            }

        } catch (e: Exception) {
            callback.onLoadFailed(e)
        }
    }

    override fun cleanup() {
        try {
            stream?.close()
        } catch (e: IOException) {
            Log.e("FileItemDataFetcher", "cleanup: ", e)
        }
    }

    override fun cancel() {
    }

    override fun getDataClass(): Class<InputStream> = InputStream::class.java

    override fun getDataSource(): DataSource {
        // Glide's cache records remote items as remote data and all other items as local data.
        return if (fileItem.isRemote) {
            DataSource.REMOTE
        } else {
            DataSource.LOCAL
        }
    }
}
