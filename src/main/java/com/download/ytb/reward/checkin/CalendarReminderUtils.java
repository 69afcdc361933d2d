/*
 * Manages, through the Android calendar provider, a calendar owned by this class's local account
 * and a daily check-in event in it. addCheckInCalendarEvent first finds or creates that calendar,
 * then inserts a daily event at 10:00 and an alert reminder for it. It returns false at the first
 * step that fails, and inserts made before a later failure are kept. queryCalendarEvent tells
 * whether any event with a given title has an occurrence in today's 24-hour window, and
 * CheckInDialog uses it to decide whether to offer the reminder switch.
 */
package com.download.ytb.reward.checkin;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;

import com.common.unit.Tools;

import java.util.Calendar;
import java.util.TimeZone;

import us.zaltemex.common.utils.SystemUtils;

public class CalendarReminderUtils {

    /**
     * Name and type together identify this class's calendar. addCalendarAccount writes them and
     * checkCalendarAccount filters by them, so changing either one leaves an earlier calendar
     * unfound and a new one is created.
     */
    private static String CALENDARS_ACCOUNT_NAME = "reminder@vidora.example";
    private static String CALENDARS_ACCOUNT_TYPE = "com.download.ytb";
    private static String CALENDARS_DISPLAY_NAME = "VIDORA账户";
    private static String CALENDARS_NAME = "VIDORA";

    /**
     * Raw provider URIs for calendars, events and reminders. Events and reminders are inserted
     * without the sync-adapter parameters.
     */
    private static String CALENDER_URL = "content://com.android.calendar/calendars";
    private static String CALENDER_EVENT_URL = "content://com.android.calendar/events";
    private static String CALENDER_REMINDER_URL = "content://com.android.calendar/reminders";

    /**
     * 检查是否有账户，没有则先添加账户，返回账户id，失败返回-1
     */
    private static int checkAndAddCalendarAccount(Context context) {
        //已有账户就直接返回
        int oldId = checkCalendarAccount(context);
        // Only a calendar of this class's account counts. checkCalendarAccount filters by account
        // name and type.
        if (oldId >= 0) {
            return oldId;
        } else {
            //没有账户就添加一个账户
            long addId = addCalendarAccount(context);
            //成功就重新查询账户id
            if (addId >= 0) {
                // The newly inserted id is not returned. The result comes from a fresh query,
                // which yields the first calendar row of this class's account.
                return checkCalendarAccount(context);
            } else {
                return -1;
            }
        }
    }

    /**
     * 检查是否存在现有账户，存在则返回账户id，否则返回-1
     */
    private static int checkCalendarAccount(Context context) {
        // Only calendars of this class's account name and type are returned. This needs
        // READ_CALENDAR.
        String selection = CalendarContract.Calendars.ACCOUNT_NAME + " = ? AND "
                + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?";
        String[] selectionArgs = new String[]{CALENDARS_ACCOUNT_NAME, CALENDARS_ACCOUNT_TYPE};
        Cursor cursor = context.getContentResolver().query(Uri.parse(CALENDER_URL), null, selection, selectionArgs, null);
        try {
            if (cursor == null) {
                //查询异常
                return -1;
            }
            int count = cursor.getCount();
            //存在现有账户，取第一个账户的id返回
            if (count > 0) {
                // When several calendars match, the first row's _ID is taken, in whatever order
                // the provider returns them.
                cursor.moveToFirst();
                return cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID));
            } else {
                return -1;
            }
        } finally {
            // The finally block closes the cursor on every return path, including both the -1
            // return and the id return.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 添加日历账户，账户创建成功则返回账户id，否则返回-1
     */
    private static long addCalendarAccount(Context context) {
        TimeZone timeZone = TimeZone.getDefault();
        ContentValues value = new ContentValues();
        value.put(CalendarContract.Calendars.NAME, CALENDARS_NAME);
        value.put(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME);
        value.put(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE);
        value.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CALENDARS_DISPLAY_NAME);
        value.put(CalendarContract.Calendars.VISIBLE, 1);
        value.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
        value.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        value.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        value.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone.getID());
        value.put(CalendarContract.Calendars.OWNER_ACCOUNT, CALENDARS_ACCOUNT_NAME);
        value.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);

        Uri calendarUri = Uri.parse(CALENDER_URL);
        // The provider lets only a sync adapter insert a calendar, so the URI marks the caller as
        // one and names the account that the row belongs to.
        calendarUri = calendarUri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE)
                .build();

        Uri result = context.getContentResolver().insert(calendarUri, value);
        // A null insert result maps to -1. Otherwise the id is the last path segment of the
        // returned URI.
        return result == null ? -1 : ContentUris.parseId(result);
    }

    /**
     * 添加签到提醒事件及提醒
     */
    public static boolean addCheckInCalendarEvent(Context context) {
        if (context == null) {
            return false;
        }
        // 获取日历账户id，有账户则直接添加事件，没有则先添加账户，再添加事件
        int calID = checkAndAddCalendarAccount(context);
        if (calID < 0) {
            // 获取日历账户失败
            return false;
        }

        // 插入日历事件
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.TITLE, "vidora Check in");
        event.put(CalendarContract.Events.DESCRIPTION, "Continuously check-in for 7days to get coins");
        event.put(CalendarContract.Events.CALENDAR_ID, calID); //这里添加默认日历的id

        // Start is today at 10:00:00 local time, with the current milliseconds left in. Called at
        // 15:42:07.123, start becomes today 10:00:00.123, so today's occurrence already lies in
        // the past.
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(System.currentTimeMillis());//设置起始时间
        mCalendar.set(Calendar.HOUR_OF_DAY, 10);//设置开始小时
        mCalendar.set(Calendar.MINUTE, 0);//设置开始分钟
        mCalendar.set(Calendar.SECOND, 0);

        long start = mCalendar.getTime().getTime();
        event.put(CalendarContract.Events.DTSTART, start);  //起始时间
        // Recurring events take a DURATION instead of a DTEND, which is why no end time is set.
        event.put(CalendarContract.Events.DURATION, "PT10M");  //持续10分钟
        event.put(CalendarContract.Events.HAS_ALARM, true);   //设置是否有闹钟提醒
        event.put(CalendarContract.Events.EVENT_TIMEZONE, SystemUtils.getTimeZone());  //设置时区

        //插入重复周期
        //RRULE         表示事件什么时候重复执行
        //FREQ          表示重复频率  YEARLY/DAILY 按年或者按天重复
        //COUNT         表示一共重复的次数
        String rule = "FREQ=DAILY;COUNT=30";
        // With COUNT=30 the event recurs on 30 days: the start day and the 29 days after it.
        event.put(CalendarContract.Events.RRULE, rule);


        Uri newEvent = context.getContentResolver().insert(Uri.parse(CALENDER_EVENT_URL), event);
        if (newEvent == null) {
            // 添加日历事件失败直接返回
            return false;
        }

        //事件提醒的设定
        long id = ContentUris.parseId(newEvent);
        ContentValues values = new ContentValues();
        // A zero-minute lead with METHOD_ALERT raises the alert at each occurrence's start.
        values.put(CalendarContract.Reminders.EVENT_ID, id);
        // 提前时间，单位为分钟
        values.put(CalendarContract.Reminders.MINUTES, 0);
        // 提醒方式
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        // 插入提醒事件
        Uri uri = context.getContentResolver().insert(Uri.parse(CALENDER_REMINDER_URL), values);
        // Returning false here leaves the event inserted but without a reminder row.
        if (uri == null) {
            // 添加闹钟提醒失败直接返回
            return false;
        }
        return true;
    }

    /**
     * Without READ_CALENDAR permission the answer is false, the same as when no event is found.
     */
    public static boolean queryCalendarEvent(Context context, String title) {
        if (!Tools.checkPermissionGranted(context, Manifest.permission.READ_CALENDAR)) {
            return false;
        }
        //定义需要查询的列
        String[] projection = new String[]{CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.BEGIN, CalendarContract.Instances.TITLE};

        long start;
        long end;
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(System.currentTimeMillis());//设置起始时间
        // Milliseconds are not cleared, so the window starts up to 999 ms after midnight and ends
        // 86,400,000 ms later.
        mCalendar.set(Calendar.HOUR_OF_DAY, 0);//设置开始小时
        mCalendar.set(Calendar.MINUTE, 0);//设置开始分钟
        mCalendar.set(Calendar.SECOND, 0);

        //开始时间  今天零点
        start = mCalendar.getTimeInMillis();
        //结束时间  24小时后
        end = mCalendar.getTimeInMillis() + 1000 * 60 * 60 * 24;


        ContentResolver contentResolver = context.getContentResolver();
        // Only the title is matched, so an event with this title in any calendar counts, not only
        // one in this class's calendar.
        String selection = CalendarContract.Instances.TITLE + " = ?";
        String[] selectionArgs = new String[]{title};


        //通过ContentUris将时间范围设置到URI对象中
        Uri.Builder uriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // Begin and end are appended to the Instances URI, and the provider expands recurring
        // events into each occurrence within that range, so a daily event matches on every day it
        // recurs.
        ContentUris.appendId(uriBuilder, start);
        ContentUris.appendId(uriBuilder, end);
        //执行数据库查询
        Cursor cursor = contentResolver.query(uriBuilder.build(), projection, selection, selectionArgs, null);
        if (cursor == null) {
            return false;
        }

        //遍历查询结果
        while (cursor.moveToNext()) {
            long event_id = cursor.getLong(0);
            long begin = cursor.getLong(1);
            String title_demo = cursor.getString(2);

            // The first row with a nonzero event id ends the scan with true, after the cursor is
            // closed.
            if (event_id != 0) {
                cursor.close();
                return true;
            }
        }
        cursor.close();

        return false;
    }

}
