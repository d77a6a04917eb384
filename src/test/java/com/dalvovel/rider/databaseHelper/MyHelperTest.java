/*
 * Checks, on Robolectric's SQLite, that the table MyHelper creates takes a row with a uuid and an
 * ID and refuses a second row with the same ID.
 */
package com.dalvovel.rider.databaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyHelperTest {

    @Test
    public void createsPrintUUidTableKeyedById() {
        SQLiteDatabase db = new MyHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put(DatabaseStatic.UUID, "uuid-1");
        row.put(DatabaseStatic.ID, "printer-1");
        // SQLiteDatabase.insert answers -1 on failure, so any other value means the first row went
        // in.
        assertNotEquals(-1, db.insert(DatabaseStatic.TABLE_NAME, null, row));
        row.put(DatabaseStatic.UUID, "uuid-2");
        // Only the UUID changed, so this insert must fail on the repeated ID, and the query below
        // shows the first row was left as it was.
        assertEquals(-1, db.insert(DatabaseStatic.TABLE_NAME, null, row));
        try (Cursor cursor = db.query(DatabaseStatic.TABLE_NAME, null, null, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("uuid-1", cursor.getString(cursor.getColumnIndexOrThrow(DatabaseStatic.UUID)));
        }
    }
}
