/*
 * Redirects where SQLiteOpenHelper instances built on this wrapper keep their database files: they
 * get the path from getDatabasePath below, not from the default database directory.
 * getDatabasePath makes sure the folder and an empty file exist before it returns, and
 * openOrCreateDatabase opens whatever path that yields.
 */
package com.obbelix.pellemex.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;

/**
 * 将数据库文件放到应用files目录下的DB子目录中.
 */
public class DbContext extends ContextWrapper {

    public DbContext(Context base) {
        super(base);
    }

    /**
     * Returns null if the file cannot be created.
     */
    @Override
    public File getDatabasePath(String name) {
        File baseFile = null;
        // The folder is rebuilt from the application context's files directory on every call, so
        // every wrapper shares one DB folder whatever base context it wraps.
        String dbDir = getApplicationContext().getFilesDir().getAbsolutePath() + "/DB";
        File dir = new File(dbDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File f = new File(dbDir + "/" + name);
        boolean isSuccess = true;
        if (!f.exists()) {
            try {
                isSuccess = f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                isSuccess = false;
            }
        }
        if (isSuccess) {
            baseFile = f;
        }
        return baseFile;
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }
}
