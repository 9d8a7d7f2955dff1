/*
 * Wraps a SQLite database holding two tables: `stds`, one row per item, and `tags`, one row per
 * tag word, derived from each row's space-separated tags column. Call open() before any other
 * method; it creates or upgrades the schema through DatabaseHelper. Most local edits stamp
 * dtUpdated with the current time and reset sync to 0. updateGId, and updateStd with a non-null
 * gid, set sync to 1 instead. The write methods keep the `tags` table in step through updateTags.
 * storeInListDataAndClose copies a cursor into an in-memory StdData list and closes the database,
 * and getStdDataItemAt and getStdDataCount then read that list.
 */
package com.renlemex.android.stdOrganizerLib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StdDbAdapter {
    //Tabella stds
    public static final String KEY_ROWID = "_id";//		 integer,
    public static final String KEY_GID = "gid";
    public static final String KEY_ETAG = "etag";
    /**
     * Sync flag: 0 after local edits, 1 after updateGId or after updateStd with a non-null gid.
     */
    public static final String KEY_SYNC = "sync";// 		int not null,
    public static final String KEY_PRIORITY = "priority";// int not null,
    public static final String KEY_STARRED = "starred";//    int not null,
    /**
     * createStd always writes 0 here; onUpgrade copies this column into calendar.
     */
    public static final String KEY_COLLECTION_OLD = "collection";// int not null,
    public static final String KEY_CALENDAR = "calendar";// text not null,
    public static final String KEY_TITLE = "title";// 		text not null,
    public static final String KEY_TASK = "task";
    public static final String KEY_LINK = "link";
    public static final String KEY_DTFROM = "dtFrom";// 	  text,
    public static final String KEY_DTTO = "dtTo";
    public static final String KEY_PLACE = "place";// 	text ,
    public static final String KEY_TAGS = "tags";// 		text ,
    /**
     * Both timestamps hold milliseconds from Date.getTime().
     */
    public static final String KEY_DTCREATED1 = "dtCreated";// INTEGER,
    public static final String KEY_DTUPDATED1 = "dtUpdated";// INTEGER,
    /**
     * trashStd sets 1 and unTrashStd sets 0; refreshTagsDatabase skips rows with a nonzero value.
     */
    public static final String KEY_TRASH = "trash";// 	int not null

    public static final String DEFAULT_LINK = "";
    public static final int DEFAULT_PRIORITY = 5;
    //Tabella tags associati alle stds
    public static final String KEY1_ROWID = "_id";//		 integer,
    /**
     * Holds the `_id` of the `stds` row that a tag belongs to; updateTags deletes and rewrites
     * these rows per item.
     */
    public static final String KEY1_STDID = "stdid";// 		int not null,
    public static final String KEY1_TAG = "tag";// 		text not null
    /**
     * Aliases for the computed columns that fetchStds adds to its result.
     */
    public static final String KEY2_TEXT1 = "qrytext1";
    public static final String KEY2_TEXT2 = "qrytext2";
    /**
     * Row cap that createStd applies when the application label is the demo name; the count covers
     * trashed rows too, since fetchAllStds has no filter.
     */
    public static int MAX_ITEM_DEMO = 100;
    private static final String TAG = "StdDbAdapter";
    private static final String DATABASE_NAME = "StdDb";
    private static final String DATABASE_TABLE = "stds";
    private static final String DATABASE_TABLE1 = "tags";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on databases created with a lower
     * version.
     */
    private static final int DATABASE_VERSION = 19;
    private static final String DATABASE_CREATE = "create table stds (_id integer primary key autoincrement, "
            + "gid text , "
            + "etag text , "
            + "sync int not null , "
            + "priority int not null , "
            + "starred int not null , "
            + "collection int not null, "
            + "calendar text not null, "

            + "title text not null , "
            + "task text , "
            + "link text , "
            + "dtFrom text , "
            + "dtTo text , "
            + "place text , "
            + "tags text , "
            + "dtCreated INTEGER, "
            + "dtUpdated INTEGER, "
            + "trash int not null);";

    private static final String DATABASE_CREATE1 = "create table tags (_id integer primary key autoincrement,"
            + "stdid int not null , "
            + "tag text not null);";

    private final Context mCtx;
    /**
     * Null until the first storeInListDataAndClose call, which fills it; getStdDataItemAt and
     * getStdDataCount read it.
     */
    List<StdData> mStdData;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public StdDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the stds database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     *
     * @return this (self reference, allowing this to be chained in an
     * initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public StdDbAdapter open() throws SQLException {
        // getWritableDatabase runs onCreate when no database file exists, or onUpgrade when the
        // stored version is lower.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {

        mDbHelper.close();
    }

    public long createStd(String calendar
            , int priority
            , int starred
            , String title
            , String task
            , String link
            , String place
            , String dtFrom
            , String dtTo
            , String tags
            , int syncStatus) {
        // Delegates with empty strings for gid and etag.
        return createStd(
                ""
                , ""
                , calendar
                , priority
                , starred
                , title
                , task
                , link
                , place
                , dtFrom
                , dtTo
                , tags);
    }

    public long createStd(String gid, String etag
            , String calendar
            , int priority
            , int starred
            , String title
            , String task
            , String link
            , String place
            , String dtFrom
            , String dtTo
            , String tags) {

        StdApp myapp = ((StdApp) mCtx.getApplicationContext());
        // In the demo build, an insert is refused once the table already holds MAX_ITEM_DEMO rows.
        // For example, with 100 rows present the method returns -1 and inserts nothing.
        if (myapp.getApplicationInfo().labelRes == R.string.app_nameDemo) {
            Cursor cur = fetchAllStds();
            if (cur.getCount() >= MAX_ITEM_DEMO) {
                Log.i(TAG, "Demo mode, max item reached: " + MAX_ITEM_DEMO);
                cur.close();
                return -1;
            }
            cur.close();
        }


        ContentValues initialValues = new ContentValues();

        // A single timestamp is used for both created and updated, so a new row has equal values
        // in the two columns.
        long ldt = new Date().getTime();

        initialValues.put(KEY_COLLECTION_OLD, 0);

        initialValues.put(KEY_ETAG, etag);
        initialValues.put(KEY_GID, gid);
        initialValues.put(KEY_SYNC, 0);
        initialValues.put(KEY_DTUPDATED1, ldt);
        initialValues.put(KEY_DTCREATED1, ldt);

        initialValues.put(KEY_CALENDAR, calendar);
        initialValues.put(KEY_PRIORITY, priority);
        initialValues.put(KEY_STARRED, starred);
        initialValues.put(KEY_TITLE, title);
        initialValues.put(KEY_TASK, task);
        initialValues.put(KEY_LINK, link);
        initialValues.put(KEY_PLACE, place);
        initialValues.put(KEY_DTFROM, dtFrom);
        initialValues.put(KEY_DTTO, dtTo);
        initialValues.put(KEY_TAGS, tags);
        initialValues.put(KEY_TRASH, 0);
        long rowid = mDb.insert(DATABASE_TABLE, null, initialValues);

        // The `_id` returned by insert links the tag rows to the new item.
        updateTags(rowid, tags);
        return rowid;
    }

    public boolean deleteStd(long rowId) {

        // Removes only the `stds` row and returns true when a row matched.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Empties both tables but keeps their schema.
     */
    public void cleanDtb() {
        mDb.delete(DATABASE_TABLE, null, null);
        mDb.delete(DATABASE_TABLE1, null, null);
    }

    /**
     * Soft delete: sets trash to 1 and marks the row unsynced. Passing "" to updateTags drops the
     * row's tags, so fetchTags no longer lists them.
     */
    public boolean trashStd(long rowId) {

        ContentValues args = new ContentValues();
        args.put(KEY_TRASH, 1);
        args.put(KEY_DTUPDATED1, new Date().getTime());
        args.put(KEY_SYNC, 0);
        boolean result = mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
        updateTags(rowId, "");
        return result;
    }

    /**
     * Tag rows are not restored here; refreshTagsDatabase rebuilds them from the tags column.
     */
    public boolean unTrashStd(long rowId) {

        ContentValues args = new ContentValues();
        args.put(KEY_TRASH, 0);
        args.put(KEY_DTUPDATED1, new Date().getTime());
        args.put(KEY_SYNC, 0);
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public boolean starredStd(long rowId) {

        ContentValues args = new ContentValues();
        args.put(KEY_STARRED, 1);
        args.put(KEY_DTUPDATED1, new Date().getTime());
        args.put(KEY_SYNC, 0);
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public boolean unStarredStd(long rowId) {

        ContentValues args = new ContentValues();
        args.put(KEY_STARRED, 0);
        args.put(KEY_DTUPDATED1, new Date().getTime());
        args.put(KEY_SYNC, 0);
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Records the remote gid and etag with the supplied timestamp and sets sync to 1, marking the
     * row as in step.
     */
    public boolean updateGId(long rowId, String gid, String etag, long updated) {

        ContentValues args = new ContentValues();


        args.put(KEY_GID, gid);
        args.put(KEY_ETAG, etag);
        args.put(KEY_DTUPDATED1, updated);
        args.put(KEY_SYNC, 1);

        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public boolean moveToStd(long rowId, String calendar) {

        ContentValues args = new ContentValues();

        args.put(KEY_CALENDAR, calendar);
        args.put(KEY_DTUPDATED1, new Date().getTime());
        args.put(KEY_SYNC, 0);

        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public boolean moveDtStd(long rowId, String dtFrom, String dtTo) {

        ContentValues args = new ContentValues();
        // Changing the dates also clears the starred flag.
        args.put(KEY_STARRED, 0);
        args.put(KEY_DTFROM, dtFrom);
        args.put(KEY_DTTO, dtTo);
        args.put(KEY_DTUPDATED1, new Date().getTime());
        args.put(KEY_SYNC, 0);
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * fieldName is used directly as the column name. The tags column is special-cased so that the
     * `tags` table is rebuilt too.
     */
    public boolean updateStdField(long rowId, String fieldName, String value) {
        boolean result = false;

        if (fieldName.compareTo(KEY_TAGS) == 0) updateTags(rowId, value);

        ContentValues args = new ContentValues();


        args.put(fieldName, value);
        args.put(KEY_DTUPDATED1, new Date().getTime());
        args.put(KEY_SYNC, 0);

        result = mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;

        return result;
    }

    public boolean updateStd(long rowId, String calendar, int priority,
                             int starred, String title, String task, String link,
                             String place, String dtFrom, String dtTo,
                             String tags, String gid, String etag,
                             long updated,//forcemode
                             int trash
    )
    {
        ContentValues args = new ContentValues();


        args.put(KEY_CALENDAR, calendar);
        args.put(KEY_PRIORITY, priority);
        args.put(KEY_STARRED, starred);
        args.put(KEY_TITLE, title);
        args.put(KEY_TASK, task);
        args.put(KEY_LINK, link);
        args.put(KEY_PLACE, place);
        args.put(KEY_DTFROM, dtFrom);
        args.put(KEY_DTTO, dtTo);
        args.put(KEY_TAGS, tags);

        // A negative trash value leaves the trash column unchanged.
        if (trash >= 0)
            args.put(KEY_TRASH, trash);

        // An updated value of 0 stamps the current time; any other value is stored as given.
        if (updated == 0) {
            args.put(KEY_DTUPDATED1, new Date().getTime());
        } else args.put(KEY_DTUPDATED1, updated);//forcemode


        if (gid != null)
            args.put(KEY_GID, gid);
        if (etag != null)
            args.put(KEY_ETAG, etag);

        // The sync flag follows gid: non-null gives 1, null gives 0.
        if (gid != null)//always sync on gid
            args.put(KEY_SYNC, 1);
        else
            args.put(KEY_SYNC, 0);


        boolean result = mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;

        // Tags are rebuilt only when an existing row was actually updated.
        if (result) {
            updateTags(rowId, tags);
        }

        return result;
    }

    public Cursor fetchAllStds() {

        return mDb.query(DATABASE_TABLE, null, null, null, null, null, null);

    }

    /**
     * szWhere is appended as raw SQL after WHERE. The query adds qrytext1, "title - task", and
     * qrytext2, dtFrom followed by two spaces; by SQLite rules either one is NULL if a
     * concatenated column is NULL. It also adds mystar, which maps starred 1 to 0 and 0 to 1, so
     * sorting ascending on mystar lists starred rows first.
     */
    public Cursor fetchStds(String szWhere) {
        String szSelect =
                "Select * "
                        + ",(" + KEY_TITLE + " || ' - ' || " + KEY_TASK + ")" + " AS " + KEY2_TEXT1
                        + ", (" + KEY_DTFROM + " || ' ' || " + "' '" + ")" + " AS " + KEY2_TEXT2
                        + ", ((" + KEY_STARRED + "-1)*-1)" + " AS " + "mystar"
                        + " FROM " + DATABASE_TABLE + " WHERE " + szWhere;
        return mDb.rawQuery(szSelect, null);
    }

    public Cursor fetchStds(String szWhere, String szOrder) {
        // For example, ("trash=0", "priority") produces "... WHERE trash=0 ORDER BY priority".
        return fetchStds(szWhere + " ORDER BY " + szOrder);
    }

    public Cursor fetchStd(long rowId) throws SQLException {
        Cursor cursor =
                mDb.query(true, DATABASE_TABLE, null, KEY_ROWID + "="
                        + rowId, null, null, null, null, null);
        // moveToFirst positions the cursor on the matching row; if no row matches it returns false
        // and the cursor stays empty.
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Replaces all tag rows for one item. Old rows are deleted first, then the text is split on
     * single spaces. "work  home" splits into "work", "" and "home"; the empty piece is skipped
     * and two rows are inserted. A word that repeats is inserted once per occurrence.
     */
    private void updateTags(long rowid, String tags) {
        mDb.delete(DATABASE_TABLE1, KEY1_STDID + "=" + rowid, null);

        String ar[] = tags.split(" ");
        for (String tag : ar) {
            if (tag.compareTo("") != 0) {
                ContentValues initialValues = new ContentValues();
                initialValues.put(KEY1_TAG, tag);
                initialValues.put(KEY1_STDID, rowid);
                mDb.insert(DATABASE_TABLE1, null, initialValues);
            }
        }


    }

    public Cursor fetchTags() {
        // GROUP BY returns each distinct tag once, sorted by name. MAX(_id) aliased as `_id`
        // supplies the `_id` column that Android cursor adapters expect.
        String szSelect = "Select MAX(" + KEY1_ROWID + ") AS " + KEY1_ROWID + ", " + KEY1_TAG + " FROM " + DATABASE_TABLE1 + " GROUP BY " + KEY1_TAG + " ORDER BY " + KEY1_TAG;
        return mDb.rawQuery(szSelect, null);
    }

    public String[] getTagsArray(boolean firstEmpty) {
        Cursor c = fetchTags();
        int index = 0;
        String items[];
        // With firstEmpty, slot 0 holds "" and the tags fill the slots from 1 onward, so the array
        // is one longer than the cursor.
        if (firstEmpty) {
            items = new String[c.getCount() + 1];
            items[0] = "";
            index++;
        } else {
            items = new String[c.getCount()];
        }

        while (c.moveToNext()) {
            items[index] = c.getString(c.getColumnIndex(KEY1_TAG));
            index++;
        }
        c.close();
        return items;
    }

    /**
     * Rebuilds the whole `tags` table from the tags column of every row whose trash value is 0.
     */
    public void refreshTagsDatabase() {

        mDb.delete(DATABASE_TABLE1, null, null);
        int id;
        int trash;
        String tags;


        Cursor c = fetchAllStds();
        while (c.moveToNext()) {
            trash = c.getInt(c.getColumnIndex(KEY_TRASH));
            if (trash == 0) {
                id = c.getInt(c.getColumnIndex(KEY_ROWID));
                tags = c.getString(c.getColumnIndex(KEY_TAGS));
                updateTags(id, tags);
            }
        }
        c.close();

    }

    public Cursor rawQuery(String qryString) {
        return mDb.rawQuery(qryString, null);
    }

    public void execSQL(String qryString) {
        mDb.execSQL(qryString);
    }

    /**
     * Reuses and clears the list, then copies six columns from each remaining cursor row. It
     * closes both the cursor and the database, so open() must be called again before the next
     * query.
     */
    public void storeInListDataAndClose(Cursor cur) {
        if (mStdData == null)
            mStdData = new ArrayList<StdDbAdapter.StdData>();
        mStdData.clear();

        StdData stdData = null;
        while (cur.moveToNext()) {
            stdData = new StdData();
            stdData.id = cur.getLong(cur.getColumnIndex(KEY_ROWID));
            stdData.starred = cur.getInt(cur.getColumnIndex(KEY_STARRED));
            stdData.title = cur.getString(cur.getColumnIndex(KEY_TITLE));
            stdData.task = cur.getString(cur.getColumnIndex(KEY_TASK));
            stdData.link = cur.getString(cur.getColumnIndex(KEY_LINK));
            stdData.dtFrom = cur.getString(cur.getColumnIndex(KEY_DTFROM));
            mStdData.add(stdData);
        }
        cur.close();
        close();
    }

    public StdData getStdDataItemAt(int position) {
        // Returns null for a position outside the list.
        if (position < mStdData.size() && position >= 0) return mStdData.get(position);
        return null;
    }

    public int getStdDataCount() {
        return mStdData.size();
    }

    /**
     * Creates the schema on first open and alters it when DATABASE_VERSION rises.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
            db.execSQL(DATABASE_CREATE1);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");

            // errors during the upgrade are ignored
            try {
                // Adds the calendar column and fills it from the old collection column. Any
                // exception is swallowed; if the ALTER fails, for instance because the column
                // already exists, the UPDATE is skipped as well.
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + KEY_CALENDAR + " TEXT NOT NULL DEFAULT 'baz'");
                db.execSQL("UPDATE " + DATABASE_TABLE + " SET " + KEY_CALENDAR + "=" + KEY_COLLECTION_OLD);
            } catch (Exception e) {
            }

        }
    }

    /**
     * Snapshot of one row, holding only the columns that storeInListDataAndClose copies.
     */
    public static class StdData {
        public long id;
        public int starred;
        public String title;
        public String task;
        public String link;
        public String dtFrom;
    }
}
