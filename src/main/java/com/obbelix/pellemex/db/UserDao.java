/*
 * Keeps a text value per integer id in the table named by UserKeys.usersKey, using UserDbHelper to
 * open the database. As in the playback store, each call opens the writable database for one
 * operation and closes it before returning.
 */
package com.obbelix.pellemex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obbelix.pellemex.util.UserKeys;

public class UserDao {
    private UserDbHelper dbHelper;
    private SQLiteDatabase database;

    public UserDao(Context context) {
        dbHelper = new UserDbHelper(context);
    }

    /**
     * Returns the row id or -1; duplicate ids give extra rows.
     */
    public long insertUser(int id, String value) {
        database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("value", value);
        long result = database.insert(UserKeys.usersKey, null, values);
        database.close();
        return result;
    }

    public int updateUser(int id, String value) {
        database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_id",id);
        values.put("value",value);
        // Returns how many rows with this id were rewritten; 0 means none existed, and nothing is
        // inserted in that case.
        int result = database.update(UserKeys.usersKey,values,"_id=?",new String[]{id+""});
        database.close();
        return result;
    }

    public String getUserValue(int id) {
        String result = null;
        database = dbHelper.getWritableDatabase();
        // Reads the whole table and compares _id in Java; the first matching row wins. An empty
        // table or no match leaves result null, because isAfterLast is already true or the loop
        // runs out.
        Cursor cursor = database.query(UserKeys.usersKey, null, null, null, null, null, null);
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            if (id == cursor.getInt(cursor.getColumnIndex("_id"))) {
                result = cursor.getString(cursor.getColumnIndex("value"));
                break;
            } else {
                cursor.moveToNext();
            }
        }
        cursor.close();
        if (database.isOpen()){
            database.close();
        }
        return result;
    }
}
