/*
 * Stores one text value per path in the t_playback table of playback.db, opened through
 * PlaybackDbHelper. Each method opens the writable database, does one insert, delete, update or
 * query keyed on the _id column, and closes it again. So calls do not depend on each other's
 * order, and no connection stays open between them.
 */
package com.obbelix.pellemex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PlaybackDao {
        private PlaybackDbHelper dbHelper;
        /**
         * Holds only the database opened by the current call; it is closed before the method
         * returns.
         */
        private SQLiteDatabase database;

        public PlaybackDao(Context context) {
            dbHelper = new PlaybackDbHelper(context);
        }

        /**
         * Returns the new row id, or -1 on failure. The table has no key, so repeated paths insert
         * duplicate rows.
         */
        public long insertPlayback(String path, String value) {
            database = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("_id", path);
            values.put("ptime", value);
            long result = database.insert("t_playback", null, values);
            database.close();
            return result;
        }

        public int deletePlayback(String path) {
            database = dbHelper.getWritableDatabase();
            // Removes every row whose _id equals path, duplicates included, and returns how many
            // rows went.
            int result = database.delete("t_playback", "_id=?", new String[]{path + ""});
            database.close();
            return result;
        }

        public int updatePlayback(String path, String value) {
            database = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("_id",path);
            values.put("ptime",value);
            // Returns the number of rows changed; 0 means no row had this path, so nothing was
            // written.
            int result = database.update("t_playback",values,"_id=?",new String[]{path+""});
            database.close();
            return result;
        }
    public String getPtime(String path) {
        String result = null;
        database = dbHelper.getWritableDatabase();
        Cursor cursor = database.query("t_playback", new String[]{"ptime"}, "_id=?", new String[]{path}, null, null, null);
        if (cursor != null && cursor.moveToFirst()){
            result = cursor.getString(cursor.getColumnIndex("ptime"));
        }
        if (cursor != null){
            cursor.close();
        }
        if (database.isOpen()){
            database.close();
        }
        return result;
    }
}
