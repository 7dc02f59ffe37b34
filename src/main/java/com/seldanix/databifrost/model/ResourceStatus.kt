package com.seldanix.databifrost.model

/**
 * ResourceSet.stat reads NONE whenever its LiveData holds no value.
 */
enum class ResourceStatus {
    NONE, // 默认无状态
    SYNCING, // 同步中
    SYNCED, //已同步（空闲）
    ERROR, // 异常状态
    ONLINE//远程可用资源

}
