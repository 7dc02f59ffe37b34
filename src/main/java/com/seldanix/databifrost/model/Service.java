/*
 * Tracks one service a node offers: its fixed identity (type, role, protocol, version, owner) plus
 * its changing status, URL, parameter, fault detail, progress and confirmation-dialog data. The
 * enums convert to and from the text used in native service records, and unmatched text falls back
 * to an unknown value. toServiceInfo turns the object back into such a record. Every status change
 * goes through setStatus, which clears progress outside SERVING and calls the change listener only
 * when the value really changes. While CONFIRMING, the object also holds four callbacks that the
 * Do methods run on the user's answer, a timeout or a cancellation.
 */
package com.seldanix.databifrost.model;

import android.graphics.Bitmap;

import com.mivevo.jni.SCMJNI;
import com.seldanix.databifrost.service.SCMService;

public class Service {

    public enum Status {UNKNOWN, // 初始状态
        SERVING,     // 服务已经准备好，可以提供服务
        FAULT,       // 故障状态，无法提供服务
        AUTHORIZED,  // 已授权，可以访问服务
        UNAUTHORIZED,// 未授权，没有访问权限
        CONFIRMING,  // 用户确认中
        APPLYING,    // 服务申请中
        LINKING,     // 服务启用中
        UNLINKING,   // 服务禁用中
        STANDBY
    }

    public enum ServiceType {FileShare, FileDrop, FileSync, ClipboardSync, CalendarSync, Unknown;

        /**
         * Case-insensitive name match; text matching no name, such as "calendar", yields Unknown.
         */
        public static ServiceType fromString(String str) {
            for (ServiceType type : ServiceType.values()) {
                if (type.name().equalsIgnoreCase(str)) {
                    return type;
                }
            }
            return Unknown;
        }

        /**
         * Gives a Chinese display label for each type, with a generic label for Unknown.
         */
        public String Name() {
            switch (this) {
                case FileShare:
                    return "文件共享";
                case FileDrop:
                    return "文件投送";
                case FileSync:
                    return "文件同步";
                case ClipboardSync:
                    return "剪贴板同步";
                case CalendarSync:
                    return "日历同步";
                default:
                    return "未知";
            }
        }
    }

    public enum Protocol {
        SCM, SMB, HTTP, WEBDAV, CALDAV, HYBRID_SYNCTHING, UNKNOWN;

        /**
         * Besides the plain names, accepts the colon form, so both "hybrid_syncthing" and
         * "HYBRID:SYNCTHING" give HYBRID_SYNCTHING; unmatched text gives UNKNOWN.
         */
        public static Protocol fromString(String str) {
            for (Protocol protocol : Protocol.values()) {
                if (protocol.name().equalsIgnoreCase(str)) {
                    return protocol;
                }
                else if (str.equalsIgnoreCase("HYBRID:SYNCTHING")) {
                    return HYBRID_SYNCTHING;
                }
            }
            return UNKNOWN;
        }

        /**
         * Writes HYBRID_SYNCTHING in its colon form, the same text fromString accepts, so the
         * value survives the trip through toServiceInfo and back.
         */
        @Override
        public String toString() {
            if (this == HYBRID_SYNCTHING) {
                return "HYBRID:SYNCTHING";
            }
            return super.toString();
        }
    }

    public enum ServiceRole {
        client,
        server,
        both,
        unknown;

        /**
         * The lowercase constant names are the text matched here and written by toServiceInfo, so
         * "Server" and "server" both give server.
         */
        public static ServiceRole fromString(String str) {
            for (ServiceRole role : ServiceRole.values()) {
                if (role.name().equalsIgnoreCase(str)) {
                    return role;
                }
            }
            return unknown;
        }
    }
    private final ServiceType type;
    private final ServiceRole role;
    private final Protocol protocol;
    private final String version;
    private final String owner;
    private Status status;
    private String url;
    private String detail;
    private String parameter;
    private final OnStatusChanged onStatusChanged;
    /**
     * Progress while SERVING; setStatus forces it to 0 for any other status.
     */
    private int percentage;
    private OnProgress onProgress;
    /**
     * Answers for a pending confirmation, stored by setConfirming and run by the Do methods; each
     * is replaced only by the next setConfirming.
     */
    private SCMService.CallbackInterface onAgree, onDisagree, onTimeout, onCancel;
    private Bitmap confirmDlgImage;
    private String confirmDlgMessage;
    private String confirmDlgTitle;

    public interface OnStatusChanged {
        void onStatusChanged();
    }

    public interface OnProgress {
        void onProgress(int percentage);
    }


    /**
     * Describes a locally offered service: empty owner and URL, UNKNOWN status and no change
     * listener, so status changes on it notify nobody.
     */
    public Service(ServiceType type, ServiceRole role, Protocol protocol, String version) {
        this.type = type;
        this.role = role;
        this.protocol = protocol;
        this.version = version;
        this.owner = "";
        this.url = "";
        this.status = Status.UNKNOWN;
        this.detail = "";
        this.parameter = null;
        this.onStatusChanged = null;
        this.onProgress = null;
    }

    /**
     * Built from a native record reported for the node whose id is owner; unmatched type, role or
     * protocol text becomes the enums' unknown values.
     */
    public Service(String owner, SCMJNI.ServiceInfo serviceInfo, boolean authorized, OnStatusChanged onStatusChanged) {
        this.owner = owner;
        this.type = ServiceType.fromString(serviceInfo.type);
        this.role = ServiceRole.fromString(serviceInfo.role);
        this.protocol = Protocol.fromString(serviceInfo.protocol);
        this.version = serviceInfo.version;
        this.url = serviceInfo.url;
        this.parameter = serviceInfo.parameter;
        this.onStatusChanged = onStatusChanged;

        // 根据授权信息设置服务的状态
        if (authorized) {
            this.status = Status.AUTHORIZED;
        } else {
            this.status = Status.UNAUTHORIZED;
        }

        this.detail = "";
        this.onProgress = null;
    }

    /**
     * Locked so URL and parameter are read together; type, protocol and role go out through
     * toString, which gives the enum names, except the colon form for HYBRID_SYNCTHING.
     */
    synchronized public SCMJNI.ServiceInfo toServiceInfo() {
        return new SCMJNI.ServiceInfo(type.toString(), version, protocol.toString(), role.toString(), url, "", parameter);
    }

    public ServiceType getType() {
        return type;
    }

    public ServiceRole getRole() {
        return role;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public String getOwner() {
        return owner;
    }

    synchronized public String getUrl() {
        return url;
    }

    synchronized public void setUrl(String url) {
        this.url = url;
    }

    synchronized public String getDetail() {
        return detail;
    }

    synchronized public Status getStatus() {
        return status;
    }

    /**
     * Example: from SERVING at 40 percent, setLinking sets LINKING, clears percentage to 0 and
     * calls the listener once; calling setLinking again calls no listener, since the status is
     * unchanged.
     */
    synchronized public void setStatus(Status status) {
        var oldStatus = this.status;
        this.status = status;
        if (this.status != Status.SERVING) {
            this.percentage = 0;
        }
        if (oldStatus != status && onStatusChanged != null) {
            onStatusChanged.onStatusChanged();
        }
    }

    synchronized public void setAuthorized() {
        setStatus(Status.AUTHORIZED);
    }

    synchronized public void setUnauthorized() {
        setStatus(Status.UNAUTHORIZED);
    }

    synchronized public void setApplying() {
        setStatus(Status.APPLYING);
    }

    /**
     * The status switches before the four callbacks are stored, so the change listener runs while
     * the previous callbacks are still in place.
     */
    synchronized public void setConfirming(SCMService.CallbackInterface onAgree, SCMService.CallbackInterface onDisagree, SCMService.CallbackInterface onTimeout, SCMService.CallbackInterface onCancel) {
        setStatus(Status.CONFIRMING);
        this.onAgree = onAgree;
        this.onDisagree = onDisagree;
        this.onTimeout = onTimeout;
        this.onCancel = onCancel;
    }

    /**
     * Runs the stored agree callback; like the other Do methods it takes no lock and does nothing
     * when its callback is null.
     */
    public void DoAccept() {
        if (this.onAgree != null) {
            this.onAgree.Do();
        }
    }

    public void DoReject() {
        if (this.onDisagree != null) {
            this.onDisagree.Do();
        }
    }

    public void DoTimeout() {
        if (this.onTimeout != null) {
            this.onTimeout.Do();
        }
    }

    public void DoCancel() {
        if (this.onCancel != null) {
            this.onCancel.Do();
        }
    }

    synchronized public void setServing() {
        // Resets progress to 0 even when already SERVING, where setStatus alone would keep the old
        // value.
        this.percentage = 0;
        setStatus(Status.SERVING);
    }

    /**
     * Keeps the given value: setServing(75) leaves percentage at 75, because setStatus clears it
     * only outside SERVING; the listener fires on the first switch into SERVING, not on each later
     * progress update.
     */
    synchronized public void setServing(int percentage) {
        this.percentage = percentage;
        setStatus(Status.SERVING);
    }

    synchronized public void setLinking() {
        setStatus(Status.LINKING);
    }

    synchronized public void setUnlinking() {
        setStatus(Status.UNLINKING);
    }

    synchronized public void setStandby() {
        setStatus(Status.STANDBY);
    }
    /**
     * Stores the detail before switching to FAULT, so a listener reacting to the change can
     * already read it.
     */
    synchronized public void setFault(String detail) {
        this.detail = detail;
        setStatus(Status.FAULT);
    }

    synchronized public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    synchronized public String getParameter() {
        return parameter;
    }

    synchronized public OnProgress getOnProgress() {
        return onProgress;
    }

    public int getPercentage() {
        return percentage;
    }

    synchronized public void setOnProgress(OnProgress onProgress) {
        this.onProgress = onProgress;
    }

    synchronized public String getConfirmDlgTitle() {
        return confirmDlgTitle;
    }

    synchronized public void setConfirmDlgTitle(String confirmDlgTitle) {
        this.confirmDlgTitle = confirmDlgTitle;
    }

    synchronized public String getConfirmDlgMessage() {
        return confirmDlgMessage;
    }

    synchronized public void setConfirmDlgMessage(String confirmDlgMessage) {
        this.confirmDlgMessage = confirmDlgMessage;
    }

    synchronized public Bitmap getConfirmDlgImage() {
        return confirmDlgImage;
    }

    synchronized public void setConfirmDlgImage(Bitmap confirmDlgImage) {
        this.confirmDlgImage = confirmDlgImage;
    }
}
