/*
 * Registers FileItem as a Glide model. The Factory creates the loader, and for each request the
 * loader pairs a cache key built from the item with a fetcher that streams it.
 */
package com.seldanix.databifrost.glide

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import com.seldanix.databifrost.model.FileItem
import java.io.InputStream

class FileItemModelLoader : ModelLoader<FileItem, InputStream> {

    override fun buildLoadData( model: FileItem,  width: Int,  height: Int, options: Options ): ModelLoader.LoadData<InputStream> {
        // The cache key depends on FileItem's own equals and hashCode; width, height and options
        // play no part in it.
        return ModelLoader.LoadData(ObjectKey(model), FileItemDataFetcher(model))
    }

    override fun handles(model: FileItem): Boolean {
        return true
    }

    class Factory : ModelLoaderFactory<FileItem, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<FileItem, InputStream> {
            return FileItemModelLoader()
        }

        override fun teardown() {
        }
    }
}
