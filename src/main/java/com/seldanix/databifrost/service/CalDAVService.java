/*
 * Runs the CalDAV calendar-sync server through the native DAV library and answers the SCM backend
 * calls for that service. initialize must succeed first: it sets up the log file, marks each
 * device calendar as served or hidden by its visibility flag, and sets a one-month time window.
 * jniHelper then serves calendars and events to the native server through CalendarManager,
 * applying that filter and window. Access goes through CalDAV user accounts taken from stored SCM
 * auth info, added on server start, successful apply and launch, and removed on cancel and
 * deauthorize.
 */
package com.seldanix.databifrost.service;

import android.util.Log;

import com.mivevo.jni.DAVJNI;
import com.mivevo.jni.SCMJNI;
import com.seldanix.databifrost.CalendarManager;
import com.seldanix.databifrost.ModelHelper;
import com.seldanix.databifrost.MyApplication;
import com.seldanix.databifrost.common.Utils;
import com.seldanix.databifrost.model.Node;
import com.seldanix.databifrost.model.Service;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;

public class CalDAVService extends DAVService implements SCMJNI.Backend {
    public final static String VERSION = "1.0";
    public final static String LOG_FILE = "caldav.log";
    private final static String TAG = CalDAVService.class.getSimpleName();
    /**
     * One shared description of the local CalendarSync offering; its type and protocol key every
     * peer-service lookup here, and its empty URL is replaced whenever a launch reply is built.
     */
    private final static Service mine = new Service(Service.ServiceType.CalendarSync, Service.ServiceRole.both, Service.Protocol.CALDAV, VERSION);
    /**
     * Half-width of the event window in milliseconds; 0 turns time filtering off.
     */
    private long timeFilter;
    /**
     * Maps calendar id text to whether that calendar may be served; filled by initialize from each
     * calendar's visibility.
     */
    private final ConcurrentMap<String, Boolean> calendarFilter = new ConcurrentHashMap<>();
    private final CalendarManager calendarManager = new CalendarManager();

    /**
     * Lengths in milliseconds: ONE_DAY is 86,400,000, ONE_MONTH is 30 days or 2,592,000,000, and
     * ONE_YEAR is 31,536,000,000, which exceeds the int range, so the values are long.
     */
    public enum TimeInterval {
        ONE_DAY(24 * 3600 * 1000L),
        ONE_WEEK(ONE_DAY.value * 7),
        ONE_MONTH(ONE_DAY.value * 30),
        TWO_MONTH(ONE_MONTH.value * 2),
        ONE_YEAR(ONE_DAY.value * 365);

        private final long value;

        TimeInterval(long v) {
            this.value = v;
        }
    }

    private final DAVJNI.CalendarHelper jniHelper = new DAVJNI.CalendarHelper() {
        @Override
        public DAVJNI.Calendar[] listCalendars() {
            List<DAVJNI.Calendar> calendars = new ArrayList<>();
            // Queries all calendars with a null id, then drops only those marked false. A calendar
            // missing from the filter, such as one added after initialize, is still listed, while
            // getCalendar and the event methods require an explicit true.
            List<CalendarManager.Calendar> cda = CalDAVService.this.calendarManager.queryCalendars(null);
            // 过滤掉不希望显示的日历
            cda.removeIf(calendar -> Boolean.FALSE.equals(calendarFilter.get(String.valueOf(calendar.calendarID))));
            for (var cd : cda) {
                calendars.add(cd.toJNICalendar());
            }
            return calendars.toArray(new DAVJNI.Calendar[0]);
        }

        @Override
        public DAVJNI.Calendar getCalendar(String id) {
            if (!Boolean.TRUE.equals(calendarFilter.get(id))) {
                return null;
            }
            List<CalendarManager.Calendar> cda = CalDAVService.this.calendarManager.queryCalendars(id);
            // More than one match for a single id is logged and treated as no result, the same
            // null as no match at all.
            if (cda.size() > 1) {
                Log.e(TAG, String.format("getCalendar, id=%s, get unexpected result.", id));
                return null;
            } else if (cda.size() == 0) {
                return null;
            } else {
                return cda.get(0).toJNICalendar();
            }
        }

        @Override
        public DAVJNI.Event[] listCalendarEvents(String id) {
            List<DAVJNI.Event> events = new ArrayList<>();
            if (!Boolean.TRUE.equals(calendarFilter.get(id))) {
                return new DAVJNI.Event[0];
            }

            // 时间过滤
            List<String> instanceIds = new ArrayList<>();
            // With the one-month default, instances from 30 days before now to 30 days after now
            // are collected, and their event ids go to queryEvents with the calendar id; with a
            // window of 0 the id list stays empty.
            if (timeFilter != 0) {
                long currentTime = System.currentTimeMillis();
                var eis = CalDAVService.this.calendarManager.queryInstances(currentTime - timeFilter, currentTime + timeFilter);
                for (var ei : eis) {
                    instanceIds.add(String.valueOf(ei.eventID));
                }
            }

            var ea = CalDAVService.this.calendarManager.queryEvents(id, instanceIds);
            for (var e : ea) {
                events.add(e.toJNIEvent());
            }
            return events.toArray(new DAVJNI.Event[0]);
        }

        @Override
        public DAVJNI.Event getCalendarEvent(String calid, String eventid) {
            if (!Boolean.TRUE.equals(calendarFilter.get(calid))) {
                return null;
            }
            List<String> eventIds = new ArrayList<>();
            // A null or empty event id leaves the id list empty; more than one resulting event is
            // logged and returned as null.
            if (eventid != null && !eventid.isEmpty()) {
                eventIds.add(eventid);
            }
            var es = CalDAVService.this.calendarManager.queryEvents(calid, eventIds);
            if (es.size() > 1) {
                Log.e(TAG, String.format("getCalendarEvent, cid=%s, eid=%s, unexpected result.", calid, eventid));
                return null;
            }
            return es.size() == 0 ? null : es.get(0).toJNIEvent();
        }
    };

    private final DAVJNI.CallBack jniCallback = new DAVJNI.CallBack() {
        @Override
        public void onStart(String address, int port) {
            // Registers a CalDAV user for each stored CalendarSync auth that carries credentials
            // before reporting the start, so earlier authorized peers can log in once the server
            // runs.
            List<SCMJNI.ServiceAuth> auths = ModelHelper.getInstance().getAuths(Service.ServiceType.CalendarSync);
            for (var auth : auths) {
                if (auth.auth != null) {
                    CalDAVService.this.addCalDavUser(auth.auth.account, auth.auth.password);
                }
            }
            // onServerStart and onServerStop are posted to mainHandler rather than called from
            // inside this callback.
            mainHandler.post(() -> onServerStart(address, port));
            Log.d(TAG, "CalDAV server started");
        }

        @Override
        public void onExit(int code) {
            mainHandler.post(CalDAVService.this::onServerStop);
            Log.d(TAG, "CalDAV server stopped");
        }
    };

    @Override
    protected Service mine() {
        return mine;
    }

    @Override
    protected int startServer() {
        // TLS with a self-signed certificate is enabled before the start call, and the server
        // binds to the address the SCM service reports for this device.
        enableCalDavTlsUsingSelfSignedCert();
        String address = getScmService().getMyIP();
        return super.startCalDavServer(jniCallback, jniHelper, address);
    }

    @Override
    protected int stopServer() {
        return super.stopCalDavServer();
    }

    /**
     * Only CalendarSync services are handled. On success the peer's stored credentials become a
     * CalDAV user, and missing auth info is only logged.
     */
    public void apply(Service service) {
        if (service.getType() != Service.ServiceType.CalendarSync) {
            return;
        }

        getScmService().apply(service, false,
                () -> {
                    var authInfo = SCMJNI.getInstance().get_auth_info(service.getOwner(), service.getType().toString());
                    if (authInfo != null && authInfo.auth != null) {
                        CalDAVService.this.addCalDavUser(authInfo.auth.account, authInfo.auth.password);
                    } else {
                        Log.e(TAG, "applyService success, but no auth info found.");
                    }
                },
                null);
    }

    /**
     * Removes the peer's CalDAV user, when its auth info has an account, before asking the SCM
     * service to cancel; other service types are ignored.
     */
    public void cancel(Service service) {
        if (service.getType() != Service.ServiceType.CalendarSync) {
            return;
        }
        var authInfo = SCMJNI.getInstance().get_auth_info(service.getOwner(), service.getType().toString());
        if (authInfo != null && authInfo.auth != null) {
            CalDAVService.this.delCalDavUser(authInfo.auth.account);
        }
        getScmService().cancel(service, null, null);
    }

    @Override
    public boolean initialize(ExecutorService executorService) {
        if (!super.initialize(executorService)) {
            return false;
        }

        // setup CalDAV logger
        String logDir = Utils.getLogDir();
        File logDirFile = new File(logDir);
        // A failed directory creation is only logged, and setup goes on to open the log file.
        if (!(logDirFile.exists() || logDirFile.mkdirs())) {
            Log.v(TAG, "make log dir failed.");
        }
        String logFile = Paths.get(logDir, LOG_FILE).toString();
        setCalDavLogger(logFile, -1);

        // init calendar filter
        var calendars = calendarManager.queryCalendars(null);
        // visible == 1 marks a calendar as servable; any other value hides it from getCalendar and
        // the event methods.
        for (var calendar: calendars) {
            calendarFilter.put(String.valueOf(calendar.calendarID), calendar.visible == 1);
        }
        // Until this runs, timeFilter stays 0 and events are not limited by time.
        timeFilter = TimeInterval.ONE_MONTH.value;
        return true;
    }

    @Override
    protected void onServiceFound(Service service) {

    }

    @Override
    protected void onServiceLost(Service service) {

    }

    @Override
    public int checkCompatibility(SCMJNI.NodeInfo nodeInfo, SCMJNI.ServiceInfo serviceInfo) {
        try {
            // Versions are compared as floats. A peer at "1.0" or above gives SUCCESS, a lower one
            // gives SERVICE_MISMATCH, and non-numeric text gives SYSTEM_ERROR. Note that "1.10"
            // parses as 1.1, which is below "1.2".
            float baseVersion = Float.parseFloat(serviceInfo.version);
            float myVersion = Float.parseFloat(VERSION);
            return baseVersion >= myVersion ? SCMJNI.Status.SUCCESS : SCMJNI.Status.SERVICE_MISMATCH;
        } catch (NumberFormatException e) {
            return SCMJNI.Status.SYSTEM_ERROR;
        }
    }

    @Override
    public int authorize(SCMJNI.NodeInfo nodeInfo, SCMJNI.ServiceInfo serviceInfo) {
        // get node and service from id and type
        Node node = ModelHelper.getInstance().getNode(nodeInfo.id);
        if (node == null) {
            return SCMJNI.Status.NODE_NOT_EXIST;
        }
        // Peer services are looked up by the local offering's type and protocol, so only a
        // CalendarSync entry over CALDAV on that node matches.
        Service service = node.getService(CalDAVService.mine.getType(), CalDAVService.mine.getProtocol());
        if (service == null) {
            Log.e(TAG, "can not find service, type: " + CalDAVService.mine.getType() + ", protocol: " + CalDAVService.mine.getProtocol());
            return SCMJNI.Status.UNKNOWN;
        }
        // check if the service is already authorized
        if (service.getStatus() == Service.Status.AUTHORIZED) {
            // An already authorized service gets SUCCESS at once, with no confirmation dialog,
            // though the call is logged at error level.
            Log.e(TAG, "service already authorized, id: " + nodeInfo.id + ", type: " + CalDAVService.mine.getType());
            return SCMJNI.Status.SUCCESS;
        }

        // SUCCESS means the user accepted. Any other result marks the service unauthorized and is
        // returned unchanged.
        int result = ((MyApplication) MyApplication.getAppContext()).showUserConfirmDialog(node, service);

        if (result == SCMJNI.Status.SUCCESS) {
            // auth success
            service.setAuthorized();
        } else {
            // auth failed
            service.setUnauthorized();
        }

        return result;
    }

    @Override
    public int deauthorize(SCMJNI.NodeInfo nodeInfo, SCMJNI.ServiceInfo serviceInfo) {
        Node node = ModelHelper.getInstance().getNode(nodeInfo.id);
        if (node != null) {
            Service service = node.getService(CalDAVService.mine.getType(), CalDAVService.mine.getProtocol());
            if (service != null) {
                // While a confirmation is pending, this cancels it and closes the dialog instead
                // of removing a CalDAV user. Either branch ends UNAUTHORIZED, and the method
                // returns SUCCESS even when the node or service is not found.
                if (service.getStatus() == Service.Status.CONFIRMING) {
                    service.DoCancel();
                    ((MyApplication) MyApplication.getAppContext()).cancelUserConfirmDialog(node, service);
                } else {
                    // Uses the type from the peer's record to find the account to remove.
                    var authInfo = SCMJNI.getInstance().get_auth_info(nodeInfo.id, serviceInfo.type);
                    if (authInfo != null && authInfo.auth != null) {
                        CalDAVService.this.delCalDavUser(authInfo.auth.account);
                    }
                }
                service.setUnauthorized();
            }
        }
        return SCMJNI.Status.SUCCESS;
    }

    @Override
    public int updateService(SCMJNI.NodeInfo nodeInfo, SCMJNI.ServiceInfo serviceInfo) {
        // Updates are always answered with UNIMPLEMENTED.
        return SCMJNI.Status.UNIMPLEMENTED;
    }

    @Override
    public int launchService(SCMJNI.NodeInfo nodeInfo, SCMJNI.ServiceInfo serviceInfo) {
        // get service from node
        Node node = ModelHelper.getInstance().getNode(nodeInfo.id);
        if (node == null) {
            // Codes: NODE_NOT_EXIST for no node, SERVICE_MISMATCH for no matching service,
            // SYSTEM_ERROR for no URL.
            return SCMJNI.Status.NODE_NOT_EXIST;
        }
        Service service = node.getService(CalDAVService.mine.getType(), CalDAVService.mine.getProtocol());
        if (service == null) {
            return SCMJNI.Status.SERVICE_MISMATCH;
        }

        // The peer's account is added before startForUrl is called, so the account is in place
        // when the server is reached through the returned URL.
        var authInfo = SCMJNI.getInstance().get_auth_info(nodeInfo.id, serviceInfo.type);
        if (authInfo != null && authInfo.auth != null) {
            CalDAVService.this.addCalDavUser(authInfo.auth.account, authInfo.auth.password);
        }

        String url = startForUrl();
        if (Utils.isNullOrEmpty(url)) {
            return SCMJNI.Status.SYSTEM_ERROR;
        }

        // serviceInfo is filled in place as the reply: the local description replaces the peer's
        // fields, then its empty URL is overwritten with the server's.
        serviceInfo.copy(CalDAVService.mine.toServiceInfo());
        serviceInfo.url = url;
        return SCMJNI.Status.SUCCESS;
    }
}
