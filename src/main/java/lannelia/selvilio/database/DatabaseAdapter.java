/*
 * Queues database work on a single background thread and hands each result back through the
 * OperationComplete callback on the thread that built the adapter. A public method wraps its
 * arguments in a DataObj and submits a WorkerThread with an operation code. The worker runs the
 * matching handler under the adapter's monitor, opening and closing sqlDb itself. It then posts a
 * DataHandler message to dataHandler, which calls the callback. Because the executor has one
 * thread, jobs run one at a time in submit order, and isDateFound shares the same monitor.
 */
package lannelia.selvilio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lannelia.selvilio.utils.AppUtils;

/**
 * Runs every database job off the calling thread and returns the result through callbacks. Only
 * isDateFound works synchronously, and it waits for a running job, since both use sqlDb.
 */
public class DatabaseAdapter extends DatabaseMgr {

    /**
     * Shared handle that each job and isDateFound open, close and null again. It is only touched
     * while the adapter's monitor is held, since run() synchronizes on DatabaseAdapter.this and
     * isDateFound is a synchronized method.
     */
    private SQLiteDatabase sqlDb = null;

    public DatabaseAdapter(Context context, String dbName, int dbversion, String[] tables) {
        super(context, dbName, dbversion, tables);
    }

    /**
     * data is null after writes and deletes, after failures, and after reads that return no rows;
     * responce is DATA_RESP_SUCCESS or DATA_RESP_FAILURE.
     */
    public interface OperationComplete {
        void taskComplete(ArrayList<HashMap<String, String>> data,
                          byte responce);
    }

    public interface DatabaseDataSetComplete {
        void taskComplete(boolean isDataSetCompleted);
    }

    /**
     * One queued job: an operation code, its parameters and the callback that will receive its
     * result.
     */
    private class WorkerThread implements Runnable {

        private DataObj data;
        private OperationComplete callback;
        /**
         * An operation value that matches no case in run() does nothing, and no callback is sent
         * for it.
         */
        private byte operation = -1;

        public WorkerThread(byte operation, DataObj data,
                            OperationComplete callback) {
            this.operation = operation;
            this.data = data;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Holding the adapter's monitor keeps a synchronous isDateFound call from swapping
            // sqlDb while this job uses it.
            synchronized (DatabaseAdapter.this) {
                switch (operation) {
                    case OPERATION_READ:
                        handleRead();
                        break;
                    case OPERATION_BULK_INSERT:
                        handleBulkInsert();
                        break;
                    case OPERATION_UPDATE_INSERTONCOND:
                        handleUpdate();
                        break;
                    case OPERATION_REPLACE:
                        handleReplace();
                        break;
                    case OPERATION_DELETE:
                        handleClear();
                        break;
                    case OPERATION_FOREIGN:
                        handleForeignKeys();
                        break;
                }
            }
        }

        /**
         * Runs the text held in whereClause as a raw SQL statement within a transaction; the
         * callback gets no data, only a response code.
         */
        private void handleForeignKeys() {
            Message msg = new Message();
            msg.what = CALLBACK_WRITE;
            try {
                sqlDb = getWritableDatabase();
                sqlDb.beginTransaction();
                sqlDb.execSQL(data.getWhereClause());
                msg.obj = new DataHandler(null, DATA_RESP_SUCCESS, callback);
            } catch (SQLException ex) {
                msg.obj = new DataHandler(null, DATA_RESP_FAILURE, callback);
            } catch (Exception ex) {
                msg.obj = new DataHandler(null, DATA_RESP_FAILURE, callback);
            } finally {
                sqlDb.setTransactionSuccessful();
                sqlDb.endTransaction();
                sqlDb.close();
                sqlDb = null;
                dataHandler.sendMessage(msg);
            }
        }

        /**
         * Only updates: every row matching whereClause gets contentVal, and no where arguments are
         * bound. When no row matches, nothing is written, yet the callback still gets
         * DATA_RESP_SUCCESS.
         */
        private void handleUpdate() {
            Message msg = new Message();
            msg.what = CALLBACK_WRITE;
            try {
                sqlDb = getWritableDatabase();
                sqlDb.update(data.getTableName(), data.getContentVal(),
                        data.getWhereClause(), null);
                msg.obj = new DataHandler(null, DATA_RESP_SUCCESS, callback);
            } catch (SQLException e) {
                msg.obj = new DataHandler(null, DATA_RESP_FAILURE, callback);
            } catch (Exception e) {
                msg.obj = new DataHandler(null, DATA_RESP_FAILURE, callback);
            } finally {
                sqlDb.close();
                sqlDb = null;
                dataHandler.sendMessage(msg);
            }
        }

        private void handleBulkInsert() {
            Message msg = new Message();
            msg.what = CALLBACK_WRITE;
            try {
                // Writes contentVal as one row and ignores whereClause; a constraint failure makes
                // insertOrThrow throw, which is reported as DATA_RESP_FAILURE.
                sqlDb = getWritableDatabase();
                // The callback gets no data; the new row id is not passed back.
                sqlDb.insertOrThrow(data.getTableName(), null,
                        data.getContentVal());
                msg.obj = new DataHandler(null,
                        DATA_RESP_SUCCESS, callback);
            } catch (SQLException ex) {
                msg.obj = new DataHandler(null, DATA_RESP_FAILURE, callback);
            } catch (Exception ex) {
                msg.obj = new DataHandler(null, DATA_RESP_FAILURE, callback);
            } finally {
                sqlDb.close();
                sqlDb = null;
                dataHandler.sendMessage(msg);
            }
        }

        private void handleClear() {
            Message msg = new Message();
            msg.what = CALLBACK_DELETE;
            try {
                sqlDb = getWritableDatabase();
                // The mode is chosen in order: items, then whereClause, then no condition. Example
                // with 3 items: new char[2] gives two NUL chars, each replaced by "?,", and "?)"
                // is appended, giving "col IN (?,?,?)" with the items bound in order. An empty
                // items array makes the char array size -1, which throws and is reported as
                // failure.
                if (data.getItems() != null) {
                    // Builds "col IN (?,?,...,?)" with one placeholder per item
                    sqlDb.delete(
                            data.getTableName(),
                            data.getWhereColName()
                                    + " IN ("
                                    + new String(new char[data.getItems().length - 1])
                                    .replace("\0", "?,") + "?)",
                            data.getItems());
                } else if (data.getWhereClause() != null) {
                    sqlDb.delete(data.getTableName(), data.getWhereClause(),
                            null);
                } else {
                    // With neither items nor whereClause set, every row of the table is deleted.
                    sqlDb.delete(data.getTableName(), null, null);
                }
                msg.obj = new DataHandler(null, DATA_RESP_SUCCESS, callback);
            } catch (SQLException ex) {
                msg.obj = new DataHandler(null, DATA_RESP_FAILURE, callback);
            } catch (Exception ex) {
                msg.obj = new DataHandler(null, DATA_RESP_FAILURE, callback);
            } finally {
                sqlDb.close();
                sqlDb = null;
                dataHandler.sendMessage(msg);
            }
        }

        /**
         * Writes each ContentValues in contentList into the table. A null list throws inside the
         * try and is reported as failure.
         */
        private void handleReplace() {
            Message msg = new Message();
            msg.what = CALLBACK_WRITE;
            try {
                sqlDb = getWritableDatabase();
                sqlDb.beginTransaction();
                // All replace calls share one transaction, so they are committed together at
                // endTransaction, or none of them when one fails. replace removes a row that
                // conflicts on a unique key before inserting.
                for (int index = 0; index < data.getContentList().size(); index++) {
                    ContentValues val = data.getContentList().get(index);
                    sqlDb.replaceOrThrow(data.getTableName(), null, val);
                }
                sqlDb.setTransactionSuccessful();
                msg.obj = new DataHandler(null, DATA_RESP_SUCCESS, callback);
            } catch (SQLException ex) {
                msg.obj = new DataHandler(null, DATA_RESP_FAILURE, callback);
            } catch (Exception ex) {
                msg.obj = new DataHandler(null, DATA_RESP_FAILURE, callback);
            } finally {
                sqlDb.endTransaction();
                sqlDb.close();
                sqlDb = null;
                dataHandler.sendMessage(msg);
            }
        }

        /**
         * The query runs with no bind arguments, so the SQL string must already carry all its
         * values.
         */
        private void handleRead() {
            Cursor cursor = null;
            Message msg = new Message();
            msg.what = CALLBACK_READ;
            try {
                sqlDb = getReadableDatabase();
                cursor = sqlDb.rawQuery(data.getQuery(), null);
                if (cursor != null) {
                    // Rows become a list of column-to-string maps. Zero rows give null data with
                    // success, so callers must treat null as "nothing found", not as an error.
                    if (cursor.getCount() != 0) {
                        ArrayList<HashMap<String, String>> list = convertCursorToList(cursor);
                        msg.obj = new DataHandler(list, DATA_RESP_SUCCESS,
                                callback);
                    } else {
                        msg.obj = new DataHandler(null,
                                DATA_RESP_SUCCESS, callback);
                    }
                } else {
                    msg.obj = new DataHandler(null,
                            DATA_RESP_SUCCESS, callback);
                }
            } catch (SQLException e) {
                msg.obj = new DataHandler(null, DATA_RESP_FAILURE,
                        callback);
            } catch (Exception e) {
                msg.obj = new DataHandler(null, DATA_RESP_FAILURE, callback);
            }finally{
                sqlDb.close();
                if (cursor != null) {
                    cursor.close();
                }
                sqlDb = null;
                dataHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Carries the parameters of one job; each constructor fills a different subset of fields, and
     * each handler reads only its own. The (table, column, items) form feeds the IN delete. The
     * (table, clause) form feeds a delete by clause or the raw statement. The list form feeds
     * replace. The (table, clause, values) form feeds update, insert and delete. The sql-only form
     * feeds reads.
     */
    public class DataObj {

        private String tableName = null;
        private String sql = null;
        private String whereClause = null;
        private String[] singleItem = null;
        private ArrayList<ContentValues> contentList = null;
        private ContentValues contentVal = null;
        private String whereColName = null;

        public DataObj(String tableName, String whereColName, String[] data) {
            this.tableName = tableName;
            this.singleItem = data;
            this.whereColName = whereColName;
        }

        public DataObj(String tableName, String whereClause) {
            this.tableName = tableName;
            this.whereClause = whereClause;
        }

        public DataObj(String tableName, ArrayList<ContentValues> data) {
            this.tableName = tableName;
            this.contentList = data;
        }

        public DataObj(String tableName,
                       ArrayList<ContentValues> contentList, String whereColName) {
            this.tableName = tableName;
            this.contentList = contentList;
            this.whereColName = whereColName;
        }

        public DataObj(String tableName, String whereClause,
                       ContentValues contentVal) {
            this.tableName = tableName;
            this.whereClause = whereClause;
            this.contentVal = contentVal;
        }

        public DataObj(String sql) {
            this.sql = sql;
        }

        public String getTableName() {
            return tableName;
        }

        public ArrayList<ContentValues> getContentList() {
            return contentList;
        }

        public String getQuery() {
            return sql;
        }

        public String getWhereClause() {
            return whereClause;
        }

        public ContentValues getContentVal() {
            return contentVal;
        }

        public String getWhereColName() {
            return whereColName;
        }

        public String[] getItems() {
            return singleItem;
        }
    }

    /**
     * Message payload that carries a job's result, response code and callback from the worker
     * thread to dataHandler.
     */
    private class DataHandler {

        private ArrayList<HashMap<String, String>> data;
        private byte responce;
        private OperationComplete callback;

        public DataHandler(ArrayList<HashMap<String, String>> data,
                           byte resp, OperationComplete callback) {
            this.data = data;
            this.responce = resp;
            this.callback = callback;
        }

        public OperationComplete getCallback() {
            return callback;
        }

        public ArrayList<HashMap<String, String>> getData() {
            return data;
        }

        public byte getResponce() {
            return responce;
        }
    }

    /**
     * A single thread, so queued jobs never overlap and finish in the order they were submitted.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(1);

    public void getData(String query, OperationComplete callback) {
        DataObj data = new DataObj(query);
        executorService.submit(new WorkerThread(OPERATION_READ, data,
                callback));
    }

    /**
     * Builds the query with AppUtils.getStringQuery from query and replace before queuing the
     * read.
     */
    public void getData(String query, String replace,
                        OperationComplete callback) {
        DataObj data = new DataObj(AppUtils.getStringQuery(query, replace));
        executorService.submit(new WorkerThread(OPERATION_READ, data,
                callback));
    }

    public void getData(String query, String[] replace,
                        OperationComplete callback) {
        DataObj data = new DataObj(AppUtils.getStringQuery(query, replace));
        executorService.submit(new WorkerThread(OPERATION_READ, data,
                callback));
    }

    /**
     * Runs handleUpdate, which only updates the rows matching whereClause with whereColVal.
     */
    public void insertUpdateOnCondition(String tableName, String whereClause,
                                        ContentValues whereColVal, OperationComplete callback) {
        DataObj data = new DataObj(tableName, whereClause, whereColVal);
        executorService.submit(new WorkerThread(
                OPERATION_UPDATE_INSERTONCOND, data, callback));
    }

    /**
     * Queues a one-row insert of whereColVal; handleBulkInsert does not read whereClause.
     */
    public void insert(String tableName, String whereClause,
                       ContentValues whereColVal, OperationComplete callback) {
        DataObj data = new DataObj(tableName, whereClause, whereColVal);
        executorService.submit(new WorkerThread(OPERATION_BULK_INSERT,
                data, callback));
    }

    /**
     * Only tableName and whereClause take effect, because handleClear does not read whereColVal. A
     * null whereClause deletes all rows of the table.
     */
    public void deleteData(String tableName, String whereClause,
                       ContentValues whereColVal, OperationComplete callback) {
        DataObj data = new DataObj(tableName, whereClause, whereColVal);
        executorService.submit(new WorkerThread(OPERATION_DELETE,
                data, callback));
    }

    /**
     * Runs on the caller's thread and blocks it, also while a job is running. False means either
     * no matching row or a failed query; the two cases cannot be told apart.
     */
    public synchronized boolean isDateFound(String query, String replace) {
        Cursor cursor = null;
        boolean isDataFound = false;
        try {
            sqlDb = getReadableDatabase();
            cursor = sqlDb.rawQuery(AppUtils.getStringQuery(query, replace),
                    null);
            if (cursor != null) {
                // Any row at all counts as found; the row contents are never read.
                if (cursor.getCount() != 0) {
                    isDataFound = true;
                }
            }
        } catch (SQLException e) {
            isDataFound = false;
        } catch (Exception e) {
            isDataFound = false;
        }finally{
            sqlDb.close();
            if (cursor != null) {
                cursor.close();
            }
            sqlDb = null;
        }

        return isDataFound;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the adapter, since
     * field initializers run during construction. That thread must have a Looper, and all
     * callbacks run on it.
     */
    private Handler dataHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            DataHandler dh;
            // Read, write and delete results are delivered the same way. Messages with any other
            // what value are dropped, and a null callback is skipped.
            switch (msg.what) {
                case CALLBACK_READ: {
                    dh = (DataHandler) msg.obj;
                    if (dh.getCallback() != null) {
                        dh.getCallback().taskComplete(dh.getData(),
                                dh.getResponce());
                    }
                }
                break;
                case CALLBACK_WRITE:
                case CALLBACK_DELETE:
                    dh = (DataHandler) msg.obj;
                    if (dh.getCallback() != null) {
                        dh.getCallback().taskComplete(dh.getData(),
                                dh.getResponce());
                    }
                    break;
            }
        }
    };
}
