/*
 * Wraps SQLiteOpenHelper to create the schema from a list of CREATE statements and to turn query
 * cursors into string maps. It also defines the operation, response and message codes that
 * DatabaseAdapter switches on. The helper opens its own handles, and openDatabase and
 * closeDatabase manage a separate handle kept in db.
 */
package lannelia.selvilio.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

class DatabaseMgr extends SQLiteOpenHelper {

    /**
     * Operation codes chosen by WorkerThread.run in DatabaseAdapter.
     */
    public static final byte OPERATION_READ = 0;
    public static final byte OPERATION_BULK_INSERT = 1;
    public static final byte OPERATION_UPDATE_INSERTONCOND = 2;
    public static final byte OPERATION_REPLACE = 3;
    public static final byte OPERATION_DELETE = 4;
    public static final byte OPERATION_FOREIGN = 5;
    /**
     * Response codes handed to OperationComplete.taskComplete.
     */
    public static final byte DATA_RESP_SUCCESS = 0;
    public static final byte DATA_RESP_FAILURE = 1;
    /**
     * Values for Message.what, used to route worker results in DatabaseAdapter's handler.
     */
    protected static final byte CALLBACK_READ = 0;
    protected static final byte CALLBACK_WRITE = 1;
    protected static final byte CALLBACK_DELETE = 2;
    private Context mContext = null;
    private String DATABASE = null;
    private SQLiteDatabase db = null;
    private String[] mTables;

    public DatabaseMgr(Context context, String dbName, int dbversion,
                       String[] tables) {
        super(context, dbName, null, dbversion);
        mTables = tables;
        mContext = context;
        DATABASE = dbName;
    }

    /**
     * SQLiteOpenHelper calls this only when the database file is first created. Each statement
     * runs in array order, and one that fails throws, so creation fails.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        this.db = db;
        for (int i = 0; i < mTables.length; i++) {
            db.execSQL(mTables[i]);
        }
    }

    /**
     * Empty, so raising the database version leaves the existing tables and rows unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Any earlier handle kept in db is closed first, so only one handle is held at a time.
     */
    public SQLiteDatabase openDatabase(Context con) {
        closeDatabase();
        db =  con.openOrCreateDatabase(DATABASE, Context.MODE_PRIVATE, null);
        return db;
    }

    public void closeDatabase() {
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    /**
     * Returns null for a cursor with no rows, otherwise one map per row from column name to
     * string. SQL NULL becomes "", so {Date='x', Day=NULL} maps to Date="x" and Day="". With
     * duplicate column names, the later column overwrites the earlier one.
     */
    protected ArrayList<HashMap<String, String>> convertCursorToList(Cursor c) {
        ArrayList<HashMap<String, String>> list = null;
        if (c.getCount() > 0) {
            list = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> val;
            c.moveToFirst();
            if (c.isFirst()) {
                do {
                    int totalColumn = c.getColumnCount();
                    val = new HashMap<String, String>();
                    for (int i = 0; i < totalColumn; i++) {
                        if (c.getColumnName(i) != null) {
                            if (c.getString(i) != null) {
                                val.put(c.getColumnName(i), c.getString(i));
                            } else {
                                val.put(c.getColumnName(i), "");
                            }
                        }
                    }
                    list.add(val);
                } while (c.moveToNext());
            }
        }
        return list;
    }
    /**
     * Same mapping as convertCursorToList but for the first row only, returning null when the
     * cursor is empty.
     */
    protected HashMap<String, String> convertCursorToMap(Cursor c) {
        HashMap<String, String> map = null;
        if (c.getCount() > 0) {
            map = new HashMap<String, String>();
            c.moveToFirst();
            if (c.isFirst()) {
                int totalColumn = c.getColumnCount();
                for (int i = 0; i < totalColumn; i++) {
                    if (c.getColumnName(i) != null) {
                        if (c.getString(i) != null) {
                            map.put(c.getColumnName(i), c.getString(i));
                        } else {
                            map.put(c.getColumnName(i), "");
                        }
                    }
                }
            }
        }
        return map;
    }
}
