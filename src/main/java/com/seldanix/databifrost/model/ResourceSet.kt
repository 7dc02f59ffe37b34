/*
 * Describes a synchronised resource: either a local folder identified by its path, or a remote
 * photo backup or file share on a node. Info text and status are exposed through LiveData for
 * observers. Java serialization stores the plain fields and writes the node by hand, while the
 * LiveData fields are rebuilt on reading. Equality and hashing depend on whether the set is local
 * or remote.
 */
package com.seldanix.databifrost.model

import androidx.lifecycle.MutableLiveData
import com.mivevo.jni.SCMJNI
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

class ResourceSet : Serializable {
    val name: String
    val identifier: String
    /**
     * Reads and writes go through liveInfo. postValue applies later on the main thread, so a read
     * right after a set can still return the old text.
     */
    var info: String
        get()=liveInfo.value.orEmpty()
        set(value) { liveInfo.postValue(value) }
    /**
     * Reads NONE while the LiveData holds no value; setting it posts asynchronously, as with info.
     */
    var stat: ResourceStatus
        get()=liveStat.value ?: ResourceStatus.NONE
        set(value) { liveStat.postValue(value) }
    var type: ResourceType

    var current: Long = 0
    var archive: Long = 0

    @Transient var liveInfo: MutableLiveData<String>
    @Transient var liveStat: MutableLiveData<ResourceStatus>
    @Transient var node: SCMJNI.NodeInfo? = null

    constructor(name: String, identifier: String, info: String){
        this.type=ResourceType.LOCAL_FILE
        this.name = name
        this.identifier = identifier
        this.liveInfo = MutableLiveData(info)
        this.liveStat = MutableLiveData(ResourceStatus.NONE)
    }

    constructor(node: SCMJNI.NodeInfo, type: ResourceType, identifier: String, info: String) {
        // The display name is picked from the type, and a LOCAL_FILE passed here gets the fallback
        // name.
        val name=when(type){
            ResourceType.FILE_SHARE -> "文件共享"
            ResourceType.PHOTO_BACKUP -> "相册备份"
            else -> "未知类型"
        }
        this.type=type
        this.node = node
        this.name = name
        this.identifier = identifier
        // An empty info string is replaced by a placeholder that depends on the type.
        this.liveInfo = MutableLiveData(info.ifEmpty {
            when(type){
                ResourceType.PHOTO_BACKUP -> "--镜像 --归档"
                else -> "-- items"
            }
        })
        this.liveStat = MutableLiveData(ResourceStatus.NONE)
    }

    @Throws(IOException::class)
    private fun writeObject(out: ObjectOutputStream) {
        out.defaultWriteObject()
        val node = this.node
        // A flag comes before the node fields so that readObject knows whether four strings
        // follow; the field order here must match the order in which they are read.
        if (node != null) {
            out.writeBoolean(true)
            out.writeUTF(node.type)
            out.writeUTF(node.name)
            out.writeUTF(node.ip)
            out.writeUTF(node.id)
        } else {
            out.writeBoolean(false)
        }
    }

    @Throws(IOException::class, ClassNotFoundException::class)
    private fun readObject(input: ObjectInputStream) {
        input.defaultReadObject()
        // The transient live values are not in the stream; they are made anew, with no info text
        // and status NONE.
        liveInfo = MutableLiveData("")
        liveStat = MutableLiveData(ResourceStatus.NONE)
        if (input.readBoolean()) {
            val type = input.readUTF()
            val name = input.readUTF()
            val ip = input.readUTF()
            val id = input.readUTF()
            // Only the four written fields are restored, and the fifth argument is passed empty.
            node = SCMJNI.NodeInfo(type, name, ip, id, "")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ResourceSet) return false

        // Local sets match on path alone, remote sets need the same node id, type and identifier,
        // and a local set never equals a remote one.
        if(isLocal && other.isLocal){
            return identifier== other.identifier
        }
        if(isRemote && other.isRemote){
            return node?.id == other.node?.id && type == other.type && this.identifier == other.identifier
        }
        return false
    }

    override fun hashCode(): Int {
        if(isLocal) return identifier.hashCode()
        var result = identifier.hashCode()
        result = 31 * result + (node?.id?.hashCode()?:0)
        result = 31 * result + type.hashCode()
        return result
    }

    override fun toString(): String {
        return if(isLocal)
            "ResourceSet(type=$type, identifier='$identifier')"
        else
            "ResourceSet(node=${node?.id}, type=$type, identifier='$identifier')"
    }


    val isRemote: Boolean
        get() = type== ResourceType.PHOTO_BACKUP || type== ResourceType.FILE_SHARE
    val isLocal: Boolean
        get()= type== ResourceType.LOCAL_FILE
    val isExternalStoragePublic: Boolean
        get()=type== ResourceType.LOCAL_FILE && identifier.startsWith("/storage/emulated/0/") && !identifier.startsWith("/storage/emulated/0/Android/")
    val path: String
        get() = if (isLocal) { identifier } else { "" }
    val hostID: String
        get() = node?.id ?: ""
    val hostIp: String
        get() = node?.ip ?: ""
    val hostName: String
        get() = node?.name ?: ""
}
