package com.zoho.livechat.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * ContentProvider over the SDK's SQLite database. Serves the tables named in DbContract at
 * content://AUTHORITY/TABLE.
 */
public class ChatProvider extends ContentProvider {

    /**
     * A table's index here is the match code its URI is added under, and table() maps the code
     * back by index. Any table listed here must also be created in Helper.onCreate.
     */
    private static final String[] TABLES = {
            DbContract.ChatsTable.TABLE,
            DbContract.MessagesTable.TABLE,
            DbContract.ArticlesTable.TABLE,
            DbContract.NotificationsTable.TABLE
    };

    /**
     * match returns NO_MATCH (-1) for any URI not added below, and table() turns that into an
     * exception.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < TABLES.length; i++) {
            MATCHER.addURI(DbContract.AUTHORITY, TABLES[i], i);
        }
    }

    /**
     * volatile so that threads calling getHelper see the helper that onCreate sets.
     */
    private static volatile Helper helper;

    /** The open database, once the provider has been created. */
    static SQLiteOpenHelper getHelper() {
        // Null before onCreate; ChatDatabase turns that into an IllegalStateException.
        return helper;
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper. The file is opened, or created through Helper.onCreate, on the
        // first getReadableDatabase or getWritableDatabase call.
        helper = new Helper(getContext());
        return true;
    }

    private static String table(Uri uri) {
        int match = MATCHER.match(uri);
        // An unknown URI throws rather than giving a null cursor or a zero count, so a wrong path
        // fails at the caller.
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Code i maps back to TABLES[i]; for example, code 1 gives MessagesTable.TABLE.
        return TABLES[match];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Grouping and having are passed as null; projection, selection and sort order come from
        // the caller as given.
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor on this URI, so a later notifyChange from insert, update or delete
        // marks its data as changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every table gets a directory type, since no single-row URIs are matched.
        return "vnd.android.cursor.dir/vnd." + DbContract.AUTHORITY + "." + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        // SQLiteDatabase.insert returns -1 when the row was not written; that case returns null
        // and sends no notification.
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // Appends the new row id, e.g. .../TABLE/12. table() would not match that URI.
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        // Observers hear only when rows were actually removed. A null selection removes every row
        // of the table.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // ChatDatabase's save methods test this count: 0 means no row had that id, and they insert
        // instead.
        int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            // Version 1 with the default cursor factory. SQLiteOpenHelper calls onUpgrade only
            // when this number is above the version stored in the file.
            super(context, "siq_chat.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Each table has an autoincrement integer ID key. Chat and message ids are TEXT and
            // matched as strings; times, flags and counts are INTEGER.
            db.execSQL("CREATE TABLE " + DbContract.ChatsTable.TABLE + " ("
                    + DbContract.ChatsTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + DbContract.ChatsTable.CONVID + " TEXT, "
                    + DbContract.ChatsTable.CHATID + " TEXT, "
                    + DbContract.ChatsTable.VISITORID + " TEXT, "
                    + DbContract.ChatsTable.STATUS + " INTEGER, "
                    + DbContract.ChatsTable.CHATTYPE + " INTEGER, "
                    + DbContract.ChatsTable.ISBOT + " INTEGER, "
                    + DbContract.ChatsTable.DEPTID + " TEXT, "
                    + DbContract.ChatsTable.DEPTNAME + " TEXT, "
                    + DbContract.ChatsTable.QUESTION + " TEXT, "
                    + DbContract.ChatsTable.TOPIC + " TEXT, "
                    + DbContract.ChatsTable.DRAFT + " TEXT, "
                    + DbContract.ChatsTable.LASTMSG + " TEXT, "
                    + DbContract.ChatsTable.LASTMSGTIME + " INTEGER, "
                    + DbContract.ChatsTable.LMTIME + " INTEGER, "
                    + DbContract.ChatsTable.PENDINGMSG + " TEXT, "
                    + DbContract.ChatsTable.PENDINGTIME + " INTEGER, "
                    + DbContract.ChatsTable.ATTENDER + " TEXT, "
                    + DbContract.ChatsTable.ATTENDER_ID + " TEXT, "
                    + DbContract.ChatsTable.ATTENDER_EMAIL + " TEXT, "
                    + DbContract.ChatsTable.ATTENDER_IMAGE + " TEXT, "
                    + DbContract.ChatsTable.ATTENDER_TYPING + " INTEGER, "
                    + DbContract.ChatsTable.GROUPNAME + " TEXT, "
                    + DbContract.ChatsTable.VISITORNAME + " TEXT, "
                    + DbContract.ChatsTable.SENDERID + " TEXT, "
                    + DbContract.ChatsTable.ANONYMOUS + " INTEGER, "
                    + DbContract.ChatsTable.TRIGGERID + " TEXT, "
                    + DbContract.ChatsTable.UNREAD + " INTEGER, "
                    + DbContract.ChatsTable.MSGCOUNT + " INTEGER, "
                    + DbContract.ChatsTable.QUEUE_POSITION + " INTEGER, "
                    + DbContract.ChatsTable.QUEUE_WAIT + " INTEGER, "
                    + DbContract.ChatsTable.QUEUE_START + " INTEGER, "
                    + DbContract.ChatsTable.WAITING_START + " INTEGER, "
                    + DbContract.ChatsTable.COUNTDOWN_START + " INTEGER, "
                    + DbContract.ChatsTable.COUNTDOWN_DURATION + " INTEGER)");
            // ChatDatabase finds a message by CHATID and MSGID. The pair has no unique constraint,
            // so updateMessage's synchronized update-then-insert is what keeps it to one row.
            db.execSQL("CREATE TABLE " + DbContract.MessagesTable.TABLE + " ("
                    + DbContract.MessagesTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + DbContract.MessagesTable.CONVID + " TEXT, "
                    + DbContract.MessagesTable.CHATID + " TEXT, "
                    + DbContract.MessagesTable.MSGID + " TEXT, "
                    + DbContract.MessagesTable.TYPE + " INTEGER, "
                    + DbContract.MessagesTable.SENDER + " TEXT, "
                    + DbContract.MessagesTable.DNAME + " TEXT, "
                    + DbContract.MessagesTable.MSG + " TEXT, "
                    + DbContract.MessagesTable.TIME + " INTEGER, "
                    + DbContract.MessagesTable.STIME + " INTEGER, "
                    + DbContract.MessagesTable.STATUS + " INTEGER, "
                    + DbContract.MessagesTable.MSGMETA + " TEXT, "
                    + DbContract.MessagesTable.ATTACHMENT + " TEXT)");
            // Articles are looked up by ARTICLE_ID, a text id kept apart from the row ID.
            db.execSQL("CREATE TABLE " + DbContract.ArticlesTable.TABLE + " ("
                    + DbContract.ArticlesTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + DbContract.ArticlesTable.ARTICLE_ID + " TEXT, "
                    + DbContract.ArticlesTable.CATEGORY_ID + " TEXT, "
                    + DbContract.ArticlesTable.TITLE + " TEXT, "
                    + DbContract.ArticlesTable.CONTENT + " TEXT, "
                    + DbContract.ArticlesTable.VIEWS + " INTEGER, "
                    + DbContract.ArticlesTable.LIKES + " INTEGER, "
                    + DbContract.ArticlesTable.DISLIKES + " INTEGER, "
                    + DbContract.ArticlesTable.RATED_TYPE + " INTEGER)");
            db.execSQL("CREATE TABLE " + DbContract.NotificationsTable.TABLE + " ("
                    + DbContract.NotificationsTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + DbContract.NotificationsTable.CHATID + " TEXT, "
                    + DbContract.NotificationsTable.MSG + " TEXT, "
                    + DbContract.NotificationsTable.TIME + " INTEGER)");
        }

        /**
         * Empty, so tables in an existing file are left as they are whatever the version numbers.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
