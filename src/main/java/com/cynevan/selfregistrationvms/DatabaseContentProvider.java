/*
 * Exposes one SQLite database through a content provider, mapping each content URI path to the
 * table of the same name. A static UriMatcher turns the path into a code that indexes TABLE_NAMES,
 * so query, insert, update and delete all resolve their table the same way. The helper creates the
 * schema and seeds the Cache settings rows on first open, and drops and rebuilds everything when
 * DATABASE_VERSION rises. Each write notifies the content resolver, so cursors returned by query,
 * which watch their URI, learn of the change.
 */
package com.cynevan.selfregistrationvms;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

public class DatabaseContentProvider extends ContentProvider {

    /**
     * Order matters: getTableName indexes this array with the UriMatcher code, so entry n must be
     * the table registered with code n in the static block; a new table needs an entry here, in
     * CREATE_STATEMENTS and in the matcher at the next code.
     */
    protected static final String[] TABLE_NAMES = {"Cache", "DestCompany", "VisitorType", "Purpose", "Pass",
                                                    "ContactTracingQuestionSet", "ContactTracingQuestion",
                                                    "HostDept", "Host"};

    /**
     * Run in order by DatabaseHelper.onCreate, so the Cache table is created before its seed rows.
     * Cache holds one row per setting keyed by Type, 11 defaults in all; the inserts run only on a
     * fresh or rebuilt database, so each Type starts with exactly one row. NOCASE columns compare
     * text case-insensitively.
     */
    protected static final String[] CREATE_STATEMENTS = {
            "CREATE TABLE IF NOT EXISTS Cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, Type VARCHAR(20), " +
                    "Value VARCHAR COLLATE NOCASE, LastUpdated DATE)",
            "INSERT INTO Cache (Type, Value, LastUpdated) VALUES ('Version', '0', '2013-01-01')",
            "INSERT INTO Cache (Type, Value, LastUpdated) VALUES ('ConfigCode', '', '2013-01-01')",
            "INSERT INTO Cache (Type, Value, LastUpdated) VALUES ('TermsConditions', '', '2013-01-01')",
            "INSERT INTO Cache (Type, Value, LastUpdated) VALUES ('ValidConfigCode', 'false', '2013-01-01')",
            "INSERT INTO Cache (Type, Value, LastUpdated) VALUES ('CompanyUID', '', '2013-01-01')",
            "INSERT INTO Cache (Type, Value, LastUpdated) VALUES ('ApiKey', '', '2013-01-01')",
            "INSERT INTO Cache (Type, Value, LastUpdated) VALUES ('CacheAppointmentData', '', '2013-01-01')",
            "INSERT INTO Cache (Type, Value, LastUpdated) VALUES ('CompanyLogo', '', '2013-01-01')",
            "INSERT INTO Cache (Type, Value, LastUpdated) VALUES ('Valid', 'false', '2013-01-01')",
            "INSERT INTO Cache (Type, Value, LastUpdated) VALUES ('LastSync', '', '2013-01-01')",
            "INSERT INTO Cache (Type, Value, LastUpdated) VALUES ('QuestionSetID', '0', '2013-01-01')",
            "CREATE TABLE IF NOT EXISTS DestCompany (_id INTEGER PRIMARY KEY AUTOINCREMENT, ID INT, " +
                    "Name NVARCHAR(255), Status VARCHAR(20))",
            "CREATE TABLE IF NOT EXISTS VisitorType (_id INTEGER PRIMARY KEY AUTOINCREMENT, ID INT, " +
                    "Name NVARCHAR(255), Status VARCHAR(20))",
            "CREATE TABLE IF NOT EXISTS Purpose (_id INTEGER PRIMARY KEY AUTOINCREMENT, ID INT, " +
                    "Name NVARCHAR(255), Status VARCHAR(20))",
            "CREATE TABLE IF NOT EXISTS Pass (_id INTEGER PRIMARY KEY AUTOINCREMENT, ID INT, " +
                    "PassCode NVARCHAR(255) COLLATE NOCASE, Status VARCHAR(20))",
            "CREATE TABLE IF NOT EXISTS ContactTracingQuestionSet (_id INTEGER PRIMARY KEY AUTOINCREMENT, ID INT, " +
                    "Name NVARCHAR(255) COLLATE NOCASE, Status VARCHAR(20))",
            "CREATE TABLE IF NOT EXISTS ContactTracingQuestion (_id INTEGER PRIMARY KEY AUTOINCREMENT, ID INT, " +
                    "Question NVARCHAR(1000) COLLATE NOCASE, Seq INT, SetID INT, TypeID INT, " +
                    "Selection NVARCHAR(1000) COLLATE NOCASE, Status VARCHAR(20))",
            "CREATE TABLE IF NOT EXISTS HostDept (_id INTEGER PRIMARY KEY AUTOINCREMENT, ID INT, " +
                    "Name NVARCHAR(255), Status VARCHAR(20))",
            "CREATE TABLE IF NOT EXISTS Host (_id INTEGER PRIMARY KEY AUTOINCREMENT, ID INT, " +
                    "Name NVARCHAR(255), Status VARCHAR(20))"
    };

    /**
     * Raising this makes the next open call onUpgrade, which discards every table, saved Cache
     * settings included, and reseeds the defaults.
     */
    private static final int DATABASE_VERSION = 4;

    private static final String AUTHORITY = "com.cynevan.selfregistrationvms";

    protected static final Uri CACHE_URI = Uri.parse("content://" + AUTHORITY + "/Cache");
    protected static final Uri DEST_COMPANY_URI = Uri.parse("content://" + AUTHORITY + "/DestCompany");
    protected static final Uri VISITOR_TYPE_URI = Uri.parse("content://" + AUTHORITY + "/VisitorType");
    protected static final Uri PURPOSE_URI = Uri.parse("content://" + AUTHORITY + "/Purpose");
    protected static final Uri PASS_URI = Uri.parse("content://" + AUTHORITY + "/Pass");
    protected static final Uri QUESTION_SET_URI = Uri.parse("content://" + AUTHORITY + "/ContactTracingQuestionSet");
    protected static final Uri QUESTION_URI = Uri.parse("content://" + AUTHORITY + "/ContactTracingQuestion");
    protected static final Uri HOSTDEPT_URI = Uri.parse("content://" + AUTHORITY + "/HostDept");
    protected static final Uri HOST_URI = Uri.parse("content://" + AUTHORITY + "/Host");

    /**
     * Matches only the bare table paths; a URI with an appended row id, such as the one insert
     * returns, gets NO_MATCH.
     */
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "Cache", 0);
        uriMatcher.addURI(AUTHORITY, "DestCompany", 1);
        uriMatcher.addURI(AUTHORITY, "VisitorType", 2);
        uriMatcher.addURI(AUTHORITY, "Purpose", 3);
        uriMatcher.addURI(AUTHORITY, "Pass", 4);
        uriMatcher.addURI(AUTHORITY, "ContactTracingQuestionSet", 5);
        uriMatcher.addURI(AUTHORITY, "ContactTracingQuestion", 6);
        uriMatcher.addURI(AUTHORITY, "HostDept", 7);
        uriMatcher.addURI(AUTHORITY, "Host", 8);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context, String dbName) {
            super(context, dbName, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for( String i: CREATE_STATEMENTS ){
                db.execSQL(i);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion) {
            Log.i("output", "DatabaseHelper, upgrading table from [" + oldVersion + "] to [" + newVersion + "]");
            // None of the listed names contain JOIN, so each table is dropped before onCreate
            // rebuilds the schema, and no data from the old version is kept.
            for( String i: TABLE_NAMES ){
                if( ! i.contains("JOIN") ) {
                    i = "DROP TABLE IF EXISTS " + i;
                    db.execSQL(i);
                }
            }
            onCreate(db);
        }
    }

    /**
     * An unmatched URI gives UriMatcher.NO_MATCH (-1), and indexing the array with it throws
     * ArrayIndexOutOfBoundsException, so callers must pass one of the table URIs above.
     */
    protected static String getTableName(Uri uri) {
        return TABLE_NAMES[uriMatcher.match(uri)];
    }

    private DatabaseHelper databaseHelper;

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        // A null selection deletes every row of the table. Observers of the table URI are notified
        // even when the returned count is zero.
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count = db.delete(getTableName(uri), s, strings);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;

    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure, so a non-positive id is raised as
        // SQLException. The notification goes to the new row URI, which still reaches cursors on
        // the table URI because a cursor's notification URI is observed with its descendants.
        long rowID = db.insert(getTableName(uri), null, contentValues);
        if (rowID > 0) {
            Uri _uri = ContentUris.withAppendedId(uri, rowID);
            getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        }
        throw new SQLException("Failed to insert row into " + uri);

    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened, and created or upgraded if needed,
        // on the first getReadableDatabase or getWritableDatabase call.
        databaseHelper = new DatabaseHelper(getContext(), Utility.getDBName());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // The cursor is registered on the request URI so the notifyChange calls in insert, update
        // and delete mark it for refresh.
        Cursor q = db.query(getTableName(uri), projection, selection, selectionArgs, null, null, sortOrder);
        q.setNotificationUri(getContext().getContentResolver(), uri);
        return q;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Returns the number of rows changed; as with delete, the table URI is notified whatever
        // that count is.
        int count = db.update(getTableName(uri), contentValues, s, strings);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
