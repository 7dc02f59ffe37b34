/*
 * Abstract WorkerService base for services that run CalDAV or WebDAV servers through one native
 * DAVJNI object per instance. Each protected method forwards its arguments unchanged to the
 * matching native call and returns that call's int status where there is one. Subclasses decide
 * which server to run and set loggers, TLS and users around start and stop.
 */
package com.seldanix.databifrost.service;

import com.mivevo.jni.DAVJNI;
import com.seldanix.databifrost.common.Utils;

public abstract class DAVService extends WorkerService {
    /**
     * One native handle per service object, shared by the CalDAV and WebDAV calls of that object.
     */
    private final DAVJNI server = new DAVJNI();

    protected int startCalDavServer(DAVJNI.CallBack callback, DAVJNI.CalendarHelper helper,
                                    String dbfilepath) {
        return server.start_caldav_server(callback, helper, dbfilepath);
    }

    protected int stopCalDavServer() {
        return server.stop_caldav_server();
    }

    protected void setCalDavLogger(String logfile, int loglevel) {
        server.init_caldav_logger(logfile, loglevel);
    }

    protected void enableCalDavTls(String cert, String key) {
        server.enable_caldav_tls(cert, key);
    }

    protected void enableCalDavTlsUsingSelfSignedCert() {
        server.enable_caldav_tls_using_selfsigned_cert();
    }

    protected void disableCalDavTls() {
        server.disable_caldav_tls();
    }

    protected int stopWebDavServer() {
        return server.stop_webdav_server();
    }

    protected void addCalDavUser(String username, String password) {
        server.add_caldav_user(username, password);
    }

    protected void delCalDavUser(String username) {
        server.del_caldav_user(username);
    }

    protected void addWebDavUser(String username, String password) {
        server.add_webdav_user(username, password);
    }

    protected void delWebDavUser(String username) {
        server.del_webdav_user(username);
    }

    protected int startWebDavServer(DAVJNI.CallBack callback, String datadir) {
        return server.start_webdav_server(callback, datadir);
    }

    protected void setWebDavShareDir(String datadir) {
        server.set_webdav_root_dir(datadir);
    }

    protected void setWebDavLogger(String logfile, int loglevel) {
        server.init_webdav_logger(logfile, loglevel);
    }

    protected void enableWebDavTls(String cert, String key) {
        server.enable_webdav_tls(cert, key);
    }

    protected void enableWebDavTlsUsingSelfSignedCert() {
        server.enable_webdav_tls_using_selfsigned_cert();
    }

    protected void disableWebDavTls() {
        server.disable_webdav_tls();
    }

    @Override
    public String url() {
        // Returns an empty string while no IP is known, rather than a URL with an empty host. The
        // scheme is fixed to https, and the port comes from getPort.
        if (Utils.isNullOrEmpty(getIP())) return "";
        return "https://" + getIP() + ":" + getPort();
    }

}
