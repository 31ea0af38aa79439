package com.elvalio.itelmobiledialer.database;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the first row of the query joined with '|'. A null value shows as "null", and a
     * query that returns no rows fails the test.
     */
    private static String row(SQLiteDatabase db, String sql) {
        try (Cursor cursor = db.rawQuery(sql, null)) {
            assertTrue(sql, cursor.moveToFirst());
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++)
                row.append(i == 0 ? "" : "|").append(cursor.getString(i));
            return row.toString();
        }
    }

    @Test
    public void newInstallGetsTheLatestTables() {
        // A new database is created at version 5 with every table. mininsec defaults to 60 when no
        // value is given.
        SQLiteDatabase db = new DatabaseHelper(context, "new.db").getWritableDatabase();
        assertEquals(5, db.getVersion());
        db.execSQL("insert into log(number, type, date, duration) values ('100', 1, 2, 3)");
        db.execSQL("insert into topuplog(topupid, number, amount, status, date) values (7, '100', '5', 0, 9)");
        db.execSQL("insert into mobilemoneylog(transactionid, number, status, date) values (8, '100', 0, 9)");
        db.execSQL("insert into group_messages(callerid, groupid, number, date, messagecontent, received) values ('c', 'g', '1', 2, 'hi', 3)");
        assertEquals("100|1|2|3|60", row(db, "select number, type, date, duration, mininsec from log"));
        assertEquals("7|5|9", row(db, "select topupid, amount, date from topuplog"));
    }

    @Test
    public void versionOneIsUpgradedKeepingItsRows() {
        // Builds a version 1 database by hand with the old schema, where log, sms_log and topuplog
        // have time instead of date and there is still a contacts table.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("old.db"), null);
        old.execSQL("create table log(_id integer primary key autoincrement, number text not null, type integer not null, time integer not null, duration integer not null)");
        old.execSQL("create table sms_log(_id integer primary key autoincrement, number text not null, time integer not null, content text not null)");
        old.execSQL("create table subscriber(_id integer, number text primary key not null, lookup_key text not null, presencestate integer not null default 4, presencenote text)");
        old.execSQL("create table messages(callerid text primary key, _id integer default 100, number text not null, messagetype integer not null default 2, "
                + "deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer)");
        old.execSQL("create table topuplog(_id integer primary key autoincrement, topupid integer not null, number text not null, amount text not null default 0, status integer not null, time integer not null)");
        old.execSQL("create table contacts(_id integer primary key)");
        old.execSQL("insert into log(number, type, time, duration) values ('100', 1, 11, 30)");
        old.execSQL("insert into sms_log(number, time, content) values ('200', 12, 'hello')");
        old.execSQL("insert into subscriber(_id, number, lookup_key, presencenote) values (1, '300', 'key', 'away')");
        old.execSQL("insert into messages(callerid, number, date, messagecontent) values ('m1', '400', 13, 'hi')");
        old.execSQL("insert into topuplog(topupid, number, amount, status, time) values (7, '500', '5', 1, 14)");
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = new DatabaseHelper(context, "old.db").getWritableDatabase();
        assertEquals(5, db.getVersion());
        // The time values move to date, and new columns get defaults: mininsec 60, sms_log type 0,
        // an empty subscriber name, a null subscriberimagehash, and received copied from the
        // message date.
        assertEquals("100|1|11|30|60", row(db, "select number, type, date, duration, mininsec from log"));
        assertEquals("200|12|hello|0", row(db, "select number, date, content, type from sms_log"));
        assertEquals("300|key|away|4||null", row(db, "select number, lookup_key, presencenote, presencestate, name, subscriberimagehash from subscriber"));
        assertEquals("m1|400|13|hi|13", row(db, "select callerid, number, date, messagecontent, received from messages"));
        assertEquals("7|500|5|1|14", row(db, "select topupid, number, amount, status, date from topuplog"));
        // The upgrade drops contacts and leaves no log_temp behind.
        assertEquals("0", row(db, "select count(*) from sqlite_master where name in ('contacts', 'log_temp')"));
        // group_table must exist after the upgrade; otherwise this insert throws.
        db.execSQL("insert into group_table(groupid, number) values ('g', '1')");
    }

    @Test
    public void failedUpgradeStepKeepsTheTableAndItsRows() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("partly.db"), null);
        // log already has its date column, so the version 2 step's copy of log fails after the rename
        old.execSQL("create table log(_id integer primary key autoincrement, number text not null, type integer not null, date integer not null, duration integer not null)");
        old.execSQL("create table subscriber(_id integer, number text primary key not null, lookup_key text not null, presencestate integer not null default 4, presencenote text)");
        old.execSQL("insert into log(number, type, date, duration) values ('100', 1, 11, 30)");
        old.setVersion(1);
        old.close();

        // Even though one step fails here, the upgrade must still reach version 5, keep log's row
        // with mininsec added, and remove log_temp.
        SQLiteDatabase db = new DatabaseHelper(context, "partly.db").getWritableDatabase();
        assertEquals(5, db.getVersion());
        assertEquals("100|1|11|30|60", row(db, "select number, type, date, duration, mininsec from log"));
        assertEquals("0", row(db, "select count(*) from sqlite_master where name = 'log_temp'"));
    }
}
