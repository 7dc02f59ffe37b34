/*
 * Holds one peer device as the app sees it: its name, kind, id, address and the services it
 * offers, built either from native node and service records or from plain values. The record-based
 * constructor wraps each service record in a Service. That service starts authorized or not
 * according to stored auth info, and its change callback reports this node's current id to the
 * caller's listener. The id and address accessors lock the node. Services live in a copy-on-write
 * list, so lookups and conversion back to native records can iterate while services are added.
 */
package com.seldanix.databifrost.model;

import com.mivevo.jni.SCMJNI;
import com.seldanix.databifrost.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Node {
    public final String name;
    public final DeviceType type;
    private String id;
    private String ip;
    private final List<Service> services = new CopyOnWriteArrayList<>();

    public interface NodeChangedNotify {
        void onNodeChanged(String id);
    }

    /**
     * Calls get_auth_info once per service record with the node id and the record's type string; a
     * non-null result alone makes that service start authorized.
     */
    public Node(SCMJNI.NodeInfo info, SCMJNI.ServiceInfo[] serviceInfos, NodeChangedNotify callback) {
        id = info.id;
        name = info.name;
        type = DeviceType.fromString(info.type);
        ip = info.ip;
        for (SCMJNI.ServiceInfo s : serviceInfos) {
            var auth = SCMJNI.getInstance().get_auth_info(info.id, s.type);
            // The lambda reads the id field when it fires, not info.id, so a later setId changes
            // the id passed to the listener; a null callback makes status changes silent.
            addService(new Service(info.id, s, auth != null, () -> {
                if (callback != null) {
                    callback.onNodeChanged(id);
                }
            }));
        }
    }

    /**
     * Builds a node with no services and an empty address.
     */
    public Node(DeviceType type, String name, String id) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.ip = "";
    }

    public synchronized void setId(String id) {
        this.id = id;
    }

    public synchronized String getId() {
        return id;
    }

    public synchronized String getIp() {
        return ip;
    }

    public synchronized void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Returns the live list, not a copy; iterating it walks a snapshot taken when the iteration
     * starts.
     */
    public List<Service> getServices() {
        return services;
    }

    public enum DeviceType {
        Phone,
        Tablet,
        PC,
        Server,
        Others;

        /**
         * Matches enum names ignoring case, so "pc" and "PC" both give PC; any other text,
         * including null, falls back to Others.
         */
        public static DeviceType fromString(String value) {
            for (DeviceType type : DeviceType.values()) {
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return Others;
        }

        public int getIconDrawableId() {
            switch (this) {
                case Phone:
                    return R.drawable.device_phone_android;
                case PC:
                    return R.drawable.device_computer;
                case Tablet:
                    return R.drawable.device_tablet_android;
                case Server:
                    return R.drawable.device_server;
                default:
                    return R.drawable.device_unknown;
            }
        }
    }

    /**
     * Builds a fresh native record under the node lock, so id and address come from the same
     * moment; the type goes out as the enum name, which fromString reads back.
     */
    public synchronized SCMJNI.NodeInfo getNodeInfo() {
        final var nodeInfo = new SCMJNI.NodeInfo();
        nodeInfo.id = id;
        nodeInfo.name = name;
        nodeInfo.type = type.toString();
        nodeInfo.ip = ip;
        return nodeInfo;
    }

    public SCMJNI.ServiceInfo[] getServiceInfoArray() {
        List<SCMJNI.ServiceInfo> serviceInfoList = new ArrayList<>();
        for (Service service : services) {
            serviceInfoList.add(service.toServiceInfo());
        }

        return serviceInfoList.toArray(new SCMJNI.ServiceInfo[0]);
    }

    public void addService(Service service) {
        services.add(service);
    }

    /**
     * Returns the first service of that type in insertion order, or null when none matches; the
     * two-argument form also requires the protocol to match.
     */
    public Service getService(Service.ServiceType type) {
        return services.stream().filter(service -> service.getType() == type)
                .findFirst()
                .orElse(null);
    }

    public Service getService(Service.ServiceType type, Service.Protocol protocol) {
        return services.stream().filter(service -> service.getType() == type && service.getProtocol() == protocol)
                .findFirst()
                .orElse(null);
    }
}
