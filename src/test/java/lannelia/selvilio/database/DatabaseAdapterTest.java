/*
 * Exercises the database adapter's background jobs against the app's own schema: each job answers
 * through an OperationComplete callback, which Result records, and await pumps the main looper
 * until that answer arrives. Every test starts from three calendar rows holding only a date and a
 * day, inserted through the adapter and each checked for success. Reads fill the ~ marks of a
 * query in order, updates and deletes take a where clause, and isDateFound answers on the calling
 * thread.
 */
package lannelia.selvilio.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DatabaseAdapterTest implements DatabaseConstants {

    private DatabaseAdapter adapter;

    /** Keeps what one job hands back, and whether it came on the main thread. */
    private static class Result implements DatabaseAdapter.OperationComplete {
        ArrayList<HashMap<String, String>> data;
        /**
         * Boxed so that null means the job has not answered yet; await waits on exactly that.
         */
        Byte response;
        boolean onMainThread;

        @Override
        public void taskComplete(ArrayList<HashMap<String, String>> data, byte responce) {
            this.data = data;
            this.response = responce;
            // Recorded at callback time, to check the answer is delivered on the main thread.
            this.onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }
    }

    @Before
    public void open() throws Exception {
        adapter = new DatabaseAdapter(RuntimeEnvironment.getApplication(), DATABASE_NAME, DATABASE_VERSION, DATABASE_TABLES);
        insert("10/16/2016", "ఆదివారం");
        insert("10/30/2016", "ఆదివారం");
        insert("11/14/2016", "సోమవారం");
    }

    @Test
    public void readsFillEachTildeInTurn() throws Exception {
        Result all = new Result();
        adapter.getData(GET_ALL_DATA, all);
        assertEquals(3, await(all).data.size());

        Result one = new Result();
        adapter.getData(GET_SELECTED_DATE_DATA, "10/30/2016", one);
        assertEquals(DatabaseAdapter.DATA_RESP_SUCCESS, (byte) await(one).response);
        assertTrue(one.onMainThread);
        assertEquals(1, one.data.size());
        assertEquals("ఆదివారం", one.data.get(0).get(Calendar_Details.CALENDAR_DAY));
        // The year-name column was never set by insert and reads back as an empty string.
        assertEquals("", one.data.get(0).get(Calendar_Details.CALENDAR_YEAR_NAME));

        Result two = new Result();
        adapter.getData("SELECT Date FROM TELUGU_CALENDAR WHERE Date = '~' OR Date = '~' ORDER BY Date",
                new String[]{"11/14/2016", "10/16/2016"}, two);
        assertEquals(2, await(two).data.size());
        assertEquals("10/16/2016", two.data.get(0).get("Date"));
        assertEquals("11/14/2016", two.data.get(1).get("Date"));

        Result none = new Result();
        adapter.getData(GET_SELECTED_DATE_DATA, "10/31/2016", none);
        assertEquals(DatabaseAdapter.DATA_RESP_SUCCESS, (byte) await(none).response);
        // A read that matches nothing still succeeds, but hands back null, not an empty list.
        assertNull(none.data);
    }

    @Test
    public void updatesOnConditionAndDeletes() throws Exception {
        ContentValues day = new ContentValues();
        day.put(Calendar_Details.CALENDAR_DAY, "మంగళవారం");
        Result update = new Result();
        // The where text picks the one row to update; only the Day column changes.
        adapter.insertUpdateOnCondition(TABLENAME_CALENDAR, "Date = '10/30/2016'", day, update);
        assertEquals(DatabaseAdapter.DATA_RESP_SUCCESS, (byte) await(update).response);
        assertEquals(1, rows("SELECT * FROM TELUGU_CALENDAR WHERE Day = 'మంగళవారం'"));

        Result delete = new Result();
        adapter.deleteData(TABLENAME_CALENDAR, "Date = '10/30/2016'", null, delete);
        assertEquals(DatabaseAdapter.DATA_RESP_SUCCESS, (byte) await(delete).response);
        // isDateFound answers directly with a boolean, without a callback.
        assertFalse(adapter.isDateFound(GET_SELECTED_DATE_DATA, "10/30/2016"));
        assertTrue(adapter.isDateFound(GET_SELECTED_DATE_DATA, "10/16/2016"));
        assertEquals(2, rows(GET_ALL_DATA));

        Result clear = new Result();
        // A null where clause deletes every row.
        adapter.deleteData(TABLENAME_CALENDAR, null, null, clear);
        await(clear);
        assertEquals(0, rows(GET_ALL_DATA));
    }

    @Test
    public void failingStatementReportsFailure() throws Exception {
        Result read = new Result();
        adapter.getData("SELECT * FROM NO_SUCH_TABLE WHERE Date = '~'", "10/30/2016", read);
        assertEquals(DatabaseAdapter.DATA_RESP_FAILURE, (byte) await(read).response);
        // Failures are delivered on the main thread as well, with null data.
        assertTrue(read.onMainThread);
        assertNull(read.data);
        // isDateFound reports false on a failing query instead of throwing.
        assertFalse(adapter.isDateFound("SELECT * FROM NO_SUCH_TABLE WHERE Date = '~'", "10/30/2016"));

        ContentValues row = new ContentValues();
        row.put(Calendar_Details.CALENDAR_DATE, "10/30/2016");
        Result insert = new Result();
        adapter.insert("NO_SUCH_TABLE", null, row, insert);
        assertEquals(DatabaseAdapter.DATA_RESP_FAILURE, (byte) await(insert).response);
    }

    @Test
    public void isDateFoundWaitsForTheRunningJob() throws Exception {
        // A read that takes a while on the worker, with a lookup on this thread meanwhile.
        Result slow = new Result();
        // The recursive count up to 3 000 000 keeps the worker busy for a while, and the 300 ms
        // sleep lets it start before the lookup.
        adapter.getData("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 3000000)"
                + " SELECT count(*) AS c FROM n", slow);
        Thread.sleep(300);
        // The lookup must still find the row while that job runs, and the job must then finish
        // normally.
        assertTrue(adapter.isDateFound(GET_SELECTED_DATE_DATA, "10/30/2016"));
        assertEquals(DatabaseAdapter.DATA_RESP_SUCCESS, (byte) await(slow).response);
        // Column values come back as strings, so the count compares as "3000000".
        assertEquals("3000000", slow.data.get(0).get("c"));
    }

    private void insert(String date, String day) throws Exception {
        ContentValues row = new ContentValues();
        row.put(Calendar_Details.CALENDAR_DATE, date);
        row.put(Calendar_Details.CALENDAR_DAY, day);
        Result result = new Result();
        adapter.insert(TABLENAME_CALENDAR, null, row, result);
        assertEquals(DatabaseAdapter.DATA_RESP_SUCCESS, (byte) await(result).response);
    }

    private int rows(String query) throws Exception {
        Result result = new Result();
        adapter.getData(query, result);
        // A null data list, as from a read with no match, counts as zero rows.
        return await(result).data == null ? 0 : result.data.size();
    }

    /** Runs the main looper until the job has answered, for ten seconds at most. */
    private static Result await(Result result) throws InterruptedException {
        // 200 rounds of 50 ms make the ten seconds; if no answer comes, the assert below fails
        // with its message.
        for (int i = 0; i < 200 && result.response == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the job answered", result.response != null);
        return result;
    }
}
