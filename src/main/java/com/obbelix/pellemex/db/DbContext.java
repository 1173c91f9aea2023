package com.obbelix.pellemex.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * 将数据库文件放到应用files目录下的DB子目录中, 外部存储未挂载时返回null.
 */
public class DbContext extends ContextWrapper {

    /**
     * Wraps a context so SQLiteOpenHelper places its database files under files/DB.
     */
    public DbContext(Context base) {
        super(base);
    }

    /**
     * Returns null when external storage is not mounted, even though the path used is in internal
     * files storage. Returns null too if the file cannot be created.
     */
    @Override
    public File getDatabasePath(String name) {
        String state = Environment.getExternalStorageState();
        File baseFile = null;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            String dbDir = getApplicationContext().getFilesDir().getAbsolutePath() + "/DB";
            File dir = new File(dbDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File f = new File(dbDir + "/" + name);
            boolean isSuccess = true;
            // Creates an empty file up front; SQLite accepts a zero-length file as a new database.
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
        }
        return baseFile;
    }

    /**
     * Mode, factory and error handler are ignored; a null path from getDatabasePath makes this
     * open fail.
     */
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }
}
