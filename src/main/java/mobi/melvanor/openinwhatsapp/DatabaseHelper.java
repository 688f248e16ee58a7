/*
 * Stores phone numbers in one SQLite table, numbers, with an autoincrement _id, a unique non-null
 * number and a note that defaults to 'unknown'. Inserts and deletes open the database and close it
 * within each call, while the two reads open it and leave it open. Raising the schema version runs
 * onUpgrade, which drops and recreates the table, so all stored numbers are lost on upgrade.
 */
package mobi.melvanor.openinwhatsapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper{


    DatabaseHelper(Context context) {
        super(context, "NumbersForWhatsApp", null, 4);


    }

    /**
     * insert
     */




    long insertNumber(PhoneNumber number) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("number", number.getNumber());

        // Only the number is written, so the note column gets its 'unknown' default. A number
        // already stored breaks the UNIQUE constraint, and insertOrThrow then throws instead of
        // returning -1.
        long rowId = db.insertOrThrow("numbers", null, values);
        db.close();

        return rowId;
    }

    /**
     * Fetch all stored numbers, newest first
     *
     * @return all stored numbers
     */


    List<PhoneNumber> getAllNumbers() {
        List<PhoneNumber> numbers = new ArrayList<>();

        // _id is autoincrement, so descending _id puts the most recently inserted numbers first.
        String query = "SELECT * FROM " + "numbers" + " ORDER BY "
                + "_id DESC";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery(query, null);

        // An empty table gives an empty list.
        if (c.moveToFirst()) {
            do {
                PhoneNumber number = new PhoneNumber();
                // These column indices rely on SELECT * returning the columns in the order
                // onCreate declares them: _id, number, note.
                number.setId(Integer.parseInt(c.getString(0)));
                number.setNumber(c.getString(1));
                number.setNote(c.getString(2));
                numbers.add(number);
            } while (c.moveToNext());
        }

        c.close();

        return numbers;
    }

    /**
     * Get a single stored number
     *
     * @param id row id of the number
     * @return object of PhoneNumber
     */
    PhoneNumber getNumberById(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query("numbers", new String[]{"_id", "number",
                        "note"}, "_id=?",
                new String[]{String.valueOf(id)}, null, null, null, null);

        // Stays null when no row has this id. The note is queried but never read, so the returned
        // object's note is null.
        PhoneNumber phoneNumber = null;
        if (cursor != null) {
            if (cursor.moveToFirst())
                phoneNumber = new PhoneNumber(Integer.parseInt(cursor.getString(0)),
                        cursor.getString(1));
            cursor.close();
        }

        return phoneNumber;
    }

    /**
     * delete a single stored number
     *
     * @param id row id of the number
     */
    void deleteNumber(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deleting an id that matches no row changes nothing; the count of deleted rows is
        // discarded.
        db.delete("numbers", "_id = ?", new String[]{id});
        db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // create table
        String CREATE_NUMBERS_TABLE = "CREATE TABLE numbers" + "("
                + "_id INTEGER PRIMARY KEY autoincrement," + "number TEXT NOT NULL unique," + "note TEXT NOT NULL DEFAULT 'unknown')";

        db.execSQL(CREATE_NUMBERS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + "numbers");

        // Create tables again
        onCreate(db);
    }
}
