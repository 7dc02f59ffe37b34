/*
 * Holds the app-wide service state and the list of known nodes. It also asks the native layer
 * which nodes' services of a given type have authorization info. The single instance comes from
 * getInstance. The state is a LiveData starting at NO_NODE_FOUND, and the node list is
 * copy-on-write, so it can be iterated while other threads add or remove nodes.
 */
package com.seldanix.databifrost;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.mivevo.jni.SCMJNI;
import com.seldanix.databifrost.model.Node;
import com.seldanix.databifrost.model.Service;
import com.seldanix.databifrost.service.SCMService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModelHelper {
    private static ModelHelper instance = null;

    public static synchronized ModelHelper getInstance() {
        if (null == instance) {
            instance = new ModelHelper();
        }
        return instance;
    }

    private final MutableLiveData<SCMService.State> _currentState =
            new MutableLiveData<>(SCMService.State.NO_NODE_FOUND);
    private final List<Node> nodes = new CopyOnWriteArrayList<>();

    public LiveData<SCMService.State> getCurrentStateLiveData() {
        return _currentState;
    }

    /**
     * LiveData.setValue must be called on the main thread.
     */
    public void setCurrentState(SCMService.State state) {
        _currentState.setValue(state);
    }

    public SCMService.State getCurrentState() {
        return _currentState.getValue();
    }

    /**
     * For each node offering a service of the type, asks the native layer for auth info by owner
     * and type name. Nodes without that service, or without auth info, are skipped.
     */
    public List<SCMJNI.ServiceAuth> getAuths(Service.ServiceType type) {
        List<SCMJNI.ServiceAuth> list = new ArrayList<>();
        for (Node node : nodes) {
            Service service = node.getService(type);
            if (null == service) {
                continue;
            }
            SCMJNI.ServiceAuth auth = SCMJNI.getInstance().get_auth_info(service.getOwner(),
                    service.getType().toString());
            if (null == auth) {
                continue;
            }
            list.add(auth);
        }
        return list;
    }

    public List<Node> getNodes() { return nodes; }

    public Node getNode(String nodeID) {
        return this.nodes.stream().filter(n -> Objects.equals(n.getId(), nodeID)).findFirst().orElse(null);
    }

    public void addNode(Node node) {
        // Nodes are unique by ID: a node whose ID is already present is ignored.
        if (nodes.stream().noneMatch(n -> Objects.equals(n.getId(), node.getId()))) {
            nodes.add(node);
        }
    }

    /**
     * Removes by Node.equals, not by ID.
     */
    public void removeNode(Node node) {
        nodes.remove(node);
    }

    /**
     * Same walk as getAuths, but returns the services that have auth info instead of the auth
     * records.
     */
    public List<Service> getAuthedServices(Service.ServiceType type) {
        List<Service> list = new ArrayList<>();
        for (Node n : nodes) {
            Service service = n.getService(type);
            if (null != service) {
                SCMJNI.ServiceAuth auth = SCMJNI.getInstance().get_auth_info(service.getOwner(),
                        service.getType().toString());
                if (null != auth) {
                    list.add(service);
                }
            }
        }
        return list;
    }
}
