/*
 * Stores notices in one SQLite table, each row tagged with the user id that PrefUtils holds at
 * save time; loadPage reads back only rows for the current id and the given type. All instances
 * share one Helper, made again only when the Application instance changes.
 */
package com.netease.luobo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.netease.luobo.application.LuoboApplication;
import com.netease.luobo.entity.NoticeMessage;
import com.netease.luobo.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's notices kept on the device, newest first, in pages of 20 per type (0 system, 1 follow).
 * Kept notices have been shown, so they come back read.
 */
public class NoticeMessageDao {
    private static final int PAGE_SIZE = 20;
    /**
     * Shared by every instance; assigned under the class lock in the constructor.
     */
    private static Helper helper;
    private static LuoboApplication application;

    public NoticeMessageDao() {
        synchronized (NoticeMessageDao.class) {
            // Keeps the helper while the Application is the same object, so new instances do not
            // each make their own.
            if (helper == null || application != LuoboApplication.getInstance()) {
                application = LuoboApplication.getInstance();
                helper = new Helper(application);
            }
        }
    }

    /**
     * page counts from 1: page 3 gives LIMIT "40,20", rows 41 to 60 of the ordered result.
     */
    public List<NoticeMessage.Item> loadPage(int page, int type) {
        List<NoticeMessage.Item> items = new ArrayList<>();
        // Ties on create_time fall back to _id DESC, so the later-inserted row comes first and
        // page boundaries stay stable.
        Cursor cursor = helper.getReadableDatabase().query("notice",
                new String[]{"sender_id", "sender", "avatar", "message", "create_time"},
                "type = ? AND owner = ?", new String[]{String.valueOf(type), PrefUtils.getString("userId", "")}, null, null,
                "create_time DESC, _id DESC", (page - 1) * PAGE_SIZE + "," + PAGE_SIZE);
        try {
            while (cursor.moveToNext()) {
                NoticeMessage.Item item = new NoticeMessage.Item();
                // Column indexes follow the order of the projection above.
                item.setSenderId(cursor.getInt(0));
                item.setSender(cursor.getString(1));
                item.setAvatar(cursor.getString(2));
                item.setMessage(cursor.getString(3));
                item.setCreate_time(cursor.getLong(4));
                item.setReaded(true);
                items.add(item);
            }
        } finally {
            // Closed in finally, so a failed row read does not leave the cursor open.
            cursor.close();
        }
        return items;
    }

    /**
     * Each item becomes a new row; nothing here compares with stored rows, and the read flag is
     * not stored.
     */
    public void saveItems(List<NoticeMessage.Item> items, int type) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String owner = PrefUtils.getString("userId", "");
        // One transaction for the list: an exception before setTransactionSuccessful rolls back
        // every row inserted so far.
        db.beginTransaction();
        try {
            for (NoticeMessage.Item item : items) {
                ContentValues values = new ContentValues();
                values.put("owner", owner);
                values.put("type", type);
                values.put("sender_id", item.getSenderId());
                values.put("sender", item.getSender());
                values.put("avatar", item.getAvatar());
                values.put("message", item.getMessage());
                values.put("create_time", item.getCreate_time());
                db.insert("notice", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // Database file notice.db at schema version 1; onCreate runs only when the file is
            // first made.
            super(context, "notice.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // owner holds the user id as text, create_time the milliseconds as an integer, which
            // loadPage sorts on.
            db.execSQL("CREATE TABLE notice (_id INTEGER PRIMARY KEY AUTOINCREMENT, owner TEXT, type INTEGER, sender_id INTEGER,"
                    + " sender TEXT, avatar TEXT, message TEXT, create_time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
