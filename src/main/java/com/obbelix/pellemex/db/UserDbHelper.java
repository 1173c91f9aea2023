/*
 * Opens the user database at version 1 through DbContext, taking the database file name from
 * UserKeys.usersKey.
 */
package com.obbelix.pellemex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obbelix.pellemex.util.UserKeys;

public class UserDbHelper extends SQLiteOpenHelper {
    public UserDbHelper(Context context) {
        super(new DbContext(context), UserKeys.usersKey, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is a plain integer column without a key, so one id may appear in several rows.
        db.execSQL("create table users(_id integer, value text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
