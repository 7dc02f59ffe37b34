/*
 * Reads calendars, events and event instances from the Android calendar provider through the app's
 * ContentResolver and turns each row into a plain holder object. Calendar and Event rows can be
 * converted into their DAVJNI counterparts for native code, with numeric IDs turned into decimal
 * strings. queryEvents relies on makeEventsSelection to build its WHERE clause from an optional
 * calendar ID and event ID list, and fills gaps in the UID and timestamp from fallback columns.
 * Each query catches and logs its own exceptions, so callers get a possibly partial or empty list
 * rather than an error.
 */
package com.seldanix.databifrost;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import androidx.annotation.Nullable;

import com.mivevo.jni.DAVJNI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stateless apart from the context, so one instance can serve any number of queries; no call order
 * is required between the query methods.
 */
public class CalendarManager {
    private final static String TAG = "CalendarManager";
    /**
     * Used only to reach the ContentResolver for each query.
     */
    private final Context context;

    /**
     * Holds one row of CalendarContract.Calendars; calendarID keeps the provider's numeric _ID so
     * it can be passed back as a filter in queryEvents after conversion to a string.
     */
    static public class Calendar {

        public long calendarID;
        public long calendarColor;
        public String accountName;
        public String accountType;
        public String displayName;
        public String ownerAccount;
        public int visible;

        /**
         * Only the identity, account, color and display fields are carried over; the long ID
         * becomes its decimal text, so 3 becomes "3".
         */
        public DAVJNI.Calendar toJNICalendar() {
            DAVJNI.Calendar jniCalendar = new DAVJNI.Calendar();
            jniCalendar.calendarID = String.valueOf(this.calendarID);
            jniCalendar.calendarColor = this.calendarColor;
            jniCalendar.accountName = this.accountName;
            jniCalendar.accountType = this.accountType;
            jniCalendar.displayName = this.displayName;
            jniCalendar.ownerAccount = this.ownerAccount;
            return jniCalendar;
        }
    }

    /**
     * Holds one row of CalendarContract.Events after the UID and timestamp fallbacks in
     * queryEvents have been applied.
     */
    static public class Event {

        /* 非标准的事件时间戳列，值为 0 时以 dtstart 代替 */
        static public String TIME_STAMP = "event_time_stamp";
        /* 非标准的事件 uuid 列，uid2445 为空时作为 UID 使用 */
        static public String UUID = "event_uuid";

        public long eventID;
        public long calendarID;
        public long calendarColor;
        public String accountName;
        public String accountType;
        /**
         * Never null or empty once filled by queryEvents, because the last fallback builds a value
         * from the account and event ID.
         */
        public String uid;
        public String title;
        public String description;
        public int allDay;
        public long dtStart;
        public long dtEnd;
        public String duration;
        public String rRule;
        public String rDate;
        public String timeZone;
        public int availability;
        public long timeStamp;


        /**
         * Copies every field, turning eventID and calendarID into decimal strings, e.g. 42 becomes
         * "42".
         */
        public DAVJNI.Event toJNIEvent() {
            DAVJNI.Event jniEvent = new DAVJNI.Event();
            jniEvent.eventID = String.valueOf(this.eventID);
            jniEvent.calendarID = String.valueOf(this.calendarID);
            jniEvent.calendarColor = this.calendarColor;
            jniEvent.accountType = this.accountType;
            jniEvent.accountName = this.accountName;
            jniEvent.title = this.title;
            jniEvent.description = this.description;
            jniEvent.allDay = this.allDay;
            jniEvent.dtStart = this.dtStart;
            jniEvent.dtEnd = this.dtEnd;
            jniEvent.duration = this.duration;
            jniEvent.rRule = this.rRule;
            jniEvent.rDate = this.rDate;
            jniEvent.timeZone = this.timeZone;
            jniEvent.availability = this.availability;
            jniEvent.timeStamp = this.timeStamp;
            jniEvent.uid = this.uid;
            return jniEvent;
        }
    }

    /**
     * Holds one occurrence of an event in a time window, so a recurring event yields several
     * Instance objects sharing one eventID with different begin values.
     */
    static public class Instance {

        public long eventID;
        public long begin;
        public String title;
    }

    /**
     * The context comes from MyApplication and is read once here.
     */
    public CalendarManager() {
        this.context = MyApplication.getAppContext();
    }

    /**
     * A null calendarID lists every calendar the provider returns, including hidden ones, since
     * visible is read rather than filtered on; a non-null ID narrows the result to at most that
     * one calendar.
     */
    public List<Calendar> queryCalendars(@Nullable String calendarID) {
        List<Calendar> calendars = new ArrayList<>();
        String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.ACCOUNT_TYPE,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.OWNER_ACCOUNT,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.CALENDAR_COLOR,
                CalendarContract.Calendars.CALENDAR_COLOR_KEY,
                CalendarContract.Calendars.DELETED,
                CalendarContract.Calendars.VISIBLE,
        };
        String selection = null;
        String[] selectionArgs = null;
        if (calendarID != null) {
            // The ID goes in as a bound argument, not spliced into the SQL text.
            selection = "(" + CalendarContract.Calendars._ID + " = ?)";
            selectionArgs = new String[]{calendarID};
        }
        ContentResolver contentResolver = context.getContentResolver();
        // Without calendar read permission the provider throws, and the catch below turns that
        // into an empty list.
        try (Cursor cursor = contentResolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null)) {
            // getColumnIndexOrThrow fails fast if the provider lacks a column; the exception lands
            // in the catch and no rows are returned.
            int idCol = cursor.getColumnIndexOrThrow(CalendarContract.Calendars._ID);
            int accNameCol = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.ACCOUNT_NAME);
            int accTypeCol = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.ACCOUNT_TYPE);
            int ownerAccCol = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.OWNER_ACCOUNT);
            int calDisplayCol = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
            int calColorCol = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_COLOR);
            int visibleCol = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.VISIBLE);
            while (cursor.moveToNext()) {
                Calendar calendar = new Calendar();
                calendar.calendarID = cursor.getLong(idCol);
                calendar.accountType = cursor.getString(accTypeCol);
                calendar.accountName = cursor.getString(accNameCol);
                calendar.ownerAccount = cursor.getString(ownerAccCol);
                calendar.displayName = cursor.getString(calDisplayCol);
                // getInt gives a signed value, so masking keeps the 32 color bits as a positive
                // long; for example -16776961 becomes 0xFF0000FF, which is 4278190335.
                calendar.calendarColor = (long) cursor.getInt(calColorCol) & 0xFFFFFFFFL;
                calendar.visible = cursor.getInt(visibleCol);
                calendars.add(calendar);
                Log.v(TAG, String.format("id=%d, acc_type=%s, acc_name=%s, owner=%s, display=%s, acc_color=0x%X",
                        calendar.calendarID, calendar.accountType, calendar.accountName,
                        calendar.ownerAccount, calendar.displayName, calendar.calendarColor));
            }
        } catch (Exception e) {
            // Rows read before the failure stay in the list, so the caller may receive a partial
            // result.
            Log.e(TAG, "query calendars failed, " + e);
        }
        return calendars;
    }

    /**
     * Returns a two-element array: index 0 is the selection String and index 1 the String[] of
     * arguments, either of which may be null; queryEvents casts them back in that order.
     */
    private Object[] makeEventsSelection(@Nullable String calendarID, @Nullable List<String> eventIDs) {
        String selection = null;
        String[] selectionArgs = null;
        if (calendarID != null) {
            selection = "(" + CalendarContract.Events.CALENDAR_ID + "=?)";
            selectionArgs = new String[]{calendarID};
        }

        // With no event IDs the result is just the calendar clause, or two nulls when calendarID
        // is also null, which means no filtering.
        if (eventIDs == null || eventIDs.isEmpty()) {
            return new Object[]{
                    selection,
                    selectionArgs,
            };
        }

        // The calendar ID, if any, must stay first because its placeholder comes first in the
        // final selection.
        List<String> args = new ArrayList<>();
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }

        // Each event ID appends one "_ID=?" term and one argument, so the placeholders and args
        // stay equal in count and order. The terms are joined by OR, and the group is ANDed with
        // the calendar clause.
        String idSelection = null;
        for (String id : eventIDs) {
            if (idSelection != null) {
                idSelection = idSelection + "OR" + "(" + CalendarContract.Events._ID + "=?)";
            } else {
                idSelection = "(" + CalendarContract.Events._ID + "=?)";
            }
            args.add(id);
        }
        // For calendarID "3" and IDs ["7", "9"] this yields "(calendar_id=?)AND((_id=?)OR(_id=?))"
        // with arguments ["3", "7", "9"]; without a calendar ID it is only the parenthesised OR
        // group.
        selection = (selection != null ? selection + "AND" : "") + "(" + idSelection + ")";

        selectionArgs = args.toArray(new String[0]);
        return new Object[]{
                selection,
                selectionArgs,
        };
    }

    /**
     * Either filter may be null; with both absent every event from the provider is returned, and
     * an empty eventIDs list counts as absent.
     */
    public List<Event> queryEvents(@Nullable String calendarID, @Nullable List<String> eventIDs) {
        List<Event> events = new ArrayList<>();
        String[] projection = new String[]{
                CalendarContract.Events._ID,
                CalendarContract.Events.CALENDAR_ID,
                CalendarContract.Events.CALENDAR_COLOR,
                CalendarContract.Events.ACCOUNT_NAME,
                CalendarContract.Events.ACCOUNT_TYPE,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.ALL_DAY,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.DURATION,
                CalendarContract.Events.RRULE,
                CalendarContract.Events.RDATE,
                CalendarContract.Events.EVENT_TIMEZONE,
                CalendarContract.Events.EVENT_COLOR,
                CalendarContract.Events.EVENT_COLOR_KEY,
                CalendarContract.Events.DELETED,
                CalendarContract.Events.VISIBLE,
                CalendarContract.Events.AVAILABILITY,
                /* 标准的 UID，优先使用 */
                CalendarContract.Events.UID_2445,
                /* 非标准列，详见 Event 类的定义 */
                Event.TIME_STAMP,
                Event.UUID,
        };
        String selection = null;
        String[] selectionArgs = null;
        // A selection is built only when at least one filter is present; otherwise selection and
        // arguments stay null.
        if (!(calendarID == null && (eventIDs == null || eventIDs.isEmpty()))) {
            Object[] objects = makeEventsSelection(calendarID, eventIDs);
            selection = (String) objects[0];
            selectionArgs = (String[]) objects[1];
        }
        ContentResolver contentResolver = context.getContentResolver();
        try (Cursor cursor = contentResolver.query(
                CalendarContract.Events.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null)) {
            int idCol = cursor.getColumnIndexOrThrow(CalendarContract.Events._ID);
            int calIDCol = cursor.getColumnIndexOrThrow(CalendarContract.Events.CALENDAR_ID);
            int calColCol = cursor.getColumnIndexOrThrow(CalendarContract.Events.CALENDAR_COLOR);
            int accNameCol = cursor.getColumnIndexOrThrow(CalendarContract.Events.ACCOUNT_NAME);
            int accTypeCol = cursor.getColumnIndexOrThrow(CalendarContract.Events.ACCOUNT_TYPE);
            int titleCol = cursor.getColumnIndexOrThrow(CalendarContract.Events.TITLE);
            int descCol = cursor.getColumnIndexOrThrow(CalendarContract.Events.DESCRIPTION);
            int allDayCol = cursor.getColumnIndexOrThrow(CalendarContract.Events.ALL_DAY);
            int dtStartCol = cursor.getColumnIndexOrThrow(CalendarContract.Events.DTSTART);
            int dtEndCol = cursor.getColumnIndexOrThrow(CalendarContract.Events.DTEND);
            int durationCol = cursor.getColumnIndexOrThrow(CalendarContract.Events.DURATION);
            int rRuleCol = cursor.getColumnIndexOrThrow(CalendarContract.Events.RRULE);
            int rDateCol = cursor.getColumnIndexOrThrow(CalendarContract.Events.RDATE);
            int timeZoneCol = cursor.getColumnIndexOrThrow(CalendarContract.Events.EVENT_TIMEZONE);
            int availableCol = cursor.getColumnIndexOrThrow(CalendarContract.Events.AVAILABILITY);
            int uidCol = cursor.getColumnIndexOrThrow(CalendarContract.Events.UID_2445);
            // These two columns are requested by name in the projection, so a provider that lacks
            // them makes getColumnIndexOrThrow throw and the whole query returns no events.
            int timeStampCol = cursor.getColumnIndexOrThrow(Event.TIME_STAMP);
            int uuidCol = cursor.getColumnIndexOrThrow(Event.UUID);
            while (cursor.moveToNext()) {
                Event event = new Event();
                event.eventID = cursor.getLong(idCol);
                event.calendarID = cursor.getLong(calIDCol);
                // As in queryCalendars, the color is masked to an unsigned 32-bit value.
                event.calendarColor = (long) cursor.getInt(calColCol) & 0xFFFFFFFFL;
                event.accountName = cursor.getString(accNameCol);
                event.accountType = cursor.getString(accTypeCol);
                event.title = cursor.getString(titleCol);
                event.description = cursor.getString(descCol);
                event.allDay = cursor.getInt(allDayCol);
                event.dtStart = cursor.getLong(dtStartCol);
                event.dtEnd = cursor.getLong(dtEndCol);
                event.duration = cursor.getString(durationCol);
                event.rRule = cursor.getString(rRuleCol);
                event.rDate = cursor.getString(rDateCol);
                event.timeZone = cursor.getString(timeZoneCol);
                event.availability = cursor.getInt(availableCol);

                event.timeStamp = cursor.getLong(timeStampCol);
                // Replacing zero here means callers never see a zero timestamp unless dtStart is
                // also zero.
                if (event.timeStamp == 0) {
                    event.timeStamp = event.dtStart;
                }

                // The UID is taken from the first non-empty source in order: UID_2445, then the
                // UUID column, then a synthesised value.
                event.uid = cursor.getString(uidCol);
                if (event.uid == null || event.uid.isEmpty()) {
                        event.uid = cursor.getString(uuidCol);
                        if (event.uid == null || event.uid.isEmpty()) {
                            // With accountName "user", accountType "local" and eventID 42 this
                            // gives "user-local-42"; a null account part is concatenated as the
                            // text "null".
                            event.uid = event.accountName + "-" + event.accountType + "-" + event.eventID;
                        }
                    }

                events.add(event);
                Log.v(TAG, String.format("id=%d, title=%s, description=%s",
                        event.eventID, event.title, event.description));
            }
        } catch (Exception e) {
            Log.e(TAG, "query events failed, " + e);
        }
        return events;
    }

    /**
     * start and end are epoch milliseconds bounding the window whose expanded occurrences the
     * provider returns.
     */
    public List<Instance> queryInstances(long start, long end) {
        List<Instance> instances = new ArrayList<>();
        String[] projection = new String[]{
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.TITLE,
        };
        ContentResolver contentResolver = context.getContentResolver();
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the window as two path segments, begin then end, so the order of
        // these appendId calls matters.
        ContentUris.appendId(builder, start);
        ContentUris.appendId(builder, end);

        // No selection is passed, so every instance in the window across all calendars is
        // returned.
        try (Cursor cursor = contentResolver.query(builder.build(), projection, null, null, null)) {
            int idCol = cursor.getColumnIndexOrThrow(CalendarContract.Instances.EVENT_ID);
            int beginCol = cursor.getColumnIndexOrThrow(CalendarContract.Instances.BEGIN);
            int titleCol = cursor.getColumnIndexOrThrow(CalendarContract.Instances.TITLE);
            while (cursor.moveToNext()) {
                Instance instance = new Instance();
                instance.eventID = cursor.getLong(idCol);
                instance.begin = cursor.getLong(beginCol);
                instance.title = cursor.getString(titleCol);
                instances.add(instance);
            }
        } catch (Exception e) {
            // As in the other queries, a failure yields whatever instances were read before it,
            // possibly none.
            Log.e(TAG, "query instances failed, " + e);
        }
        return instances;
    }
}
