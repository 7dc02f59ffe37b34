/*
 * Wraps a node with a delete flag and last-active text, and defines equality by node id, name,
 * type and ip plus the last-active time.
 */
package com.seldanix.databifrost.model

import com.mivevo.jni.SCMJNI

class AuthMngItem(
    val node: SCMJNI.NodeInfo
){
    var deleteFlag: Boolean=false
    var lastActiveTime: String=""

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AuthMngItem) return false

        return node.id == other.node.id &&
                node.name == other.node.name &&
                node.type == other.node.type &&
                node.ip == other.node.ip &&
                lastActiveTime == other.lastActiveTime
    }

    override fun hashCode(): Int {
        // Hashes only id and lastActiveTime, a subset of the fields that equals compares, so equal
        // items still hash alike.
        var result = node.id.hashCode()
        result = 31 * result + lastActiveTime.hashCode()
        return result
    }
}
