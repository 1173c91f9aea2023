/*
 * Creates playback.db at version 1 through a DbContext, so the file lives in the DB folder that
 * context picks.
 */
package com.obbelix.pellemex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PlaybackDbHelper extends SQLiteOpenHelper {
    public PlaybackDbHelper(Context context) {
        super(new DbContext(context), "playback.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Neither column is a key, so duplicate _id values are allowed.
        db.execSQL("create table t_playback(_id text, ptime text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
