/*
 * Declares native entry points for two servers, one for CalDAV and one for WebDAV, along with the
 * data classes and callback interfaces passed between Java and native code. Because the class
 * extends GOJNI, the native library is loaded when the class initializes, before any of its native
 * methods can be called on an instance. The CalDAV server is given a CalendarHelper, which answers
 * lookups with Calendar and Event objects, while both servers report their start and exit through
 * a CallBack. getCalendarClass and getEventClass return the Class objects of those two nested
 * types.
 */
package com.mivevo.jni;

public class DAVJNI extends GOJNI {

    public Class<?> getCalendarClass() {
        return Calendar.class;
    }

    public Class<?> getEventClass() {
        return Event.class;
    }

    public static class Calendar {
        public String calendarID;
        public String ownerAccount;
        public String accountName;
        public String accountType;
        public String displayName;
        public long calendarColor;
    }

    public static class Event {
        public String eventID;
        public String calendarID;
        public String accountName;
        public String accountType;
        public String rRule; //repeat rule
        public String rDate; //repeat date
        public String title;
        public String description;
        public long dtStart;
        public long dtEnd;
        public long timeStamp;
        public String duration;
        public String uid;
        public int allDay;
        public int availability;
        public long calendarColor;
        public String timeZone;
    }

    /**
     * Implemented on the Java side and handed to start_caldav_server; single lookups take a
     * calendar ID, plus an event ID when fetching one event.
     */
    public interface CalendarHelper {
        Calendar[] listCalendars();

        Event[] listCalendarEvents(String clndrId);

        Calendar getCalendar(String clndrId);

        Event getCalendarEvent(String clndrId, String eventId);
    }

    /**
     * Passed to both start methods; onStart receives a host and port, and onExit receives an int
     * code.
     */
    public interface CallBack {
        void onStart(String host, int port);

        void onExit(int code);
    }

    public native int init_caldav_logger(String outDir, int level);

    public native int start_caldav_server(CallBack callBack, CalendarHelper helper, String authDir);

    public native int stop_caldav_server();

    public native void add_caldav_user(String username, String password);

    public native void del_caldav_user(String username);

    public native void enable_caldav_tls(String certFile, String keyFile);

    public native void enable_caldav_tls_using_selfsigned_cert();

    public native void disable_caldav_tls();

    public native int init_webdav_logger(String outDir, int level);

    /**
     * Unlike start_caldav_server, this takes no CalendarHelper, only the callback and an auth
     * directory.
     */
    public native int start_webdav_server(CallBack callBack, String authDir);

    public native int stop_webdav_server();

    public native void set_webdav_root_dir(String rootDir);

    public native void add_webdav_user(String username, String password);

    public native void del_webdav_user(String username);

    public native void enable_webdav_tls(String certFile, String keyFile);

    public native void enable_webdav_tls_using_selfsigned_cert();

    public native void disable_webdav_tls();
}
