package com.seldanix.databifrost.model

/**
 * Only LOCAL_FILE counts as local. PHOTO_BACKUP and FILE_SHARE make a ResourceSet remote.
 */
enum class ResourceType{
    LOCAL_FILE, //本地文件夹
    PHOTO_BACKUP, //对方设备相册备份
    FILE_SHARE, //对方设备文件共享
}
