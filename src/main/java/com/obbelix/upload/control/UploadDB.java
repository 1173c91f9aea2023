/*
 * Keeps resumable upload records in a local SQLite database and manages its schema itself instead
 * of through SQLiteOpenHelper's version callbacks. init reads a stored major, minor and revision
 * version from its own table, migrates the resume table step by step to the current version,
 * rewrites the stored version and creates any missing table, all in one transaction, and reports
 * failures through Track. After that, queryResumes, upsertResume and deleteResume read and write
 * one row per local file path, keyed by that path.
 */
package com.obbelix.upload.control;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.obbelix.upload.util.Logger;
import com.obbelix.upload.util.MD5;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UploadDB extends SQLiteOpenHelper {

    /**
     * Used only to report a failed init as a SQLite error event.
     */
    private Track mTrack;

    /**
     * Opened in the constructor and opened again by init; the record methods use it directly and
     * need the resume table that init creates.
     */
    private SQLiteDatabase db;

    /**
     * Written to the version table by init; a lower stored version selects the migration steps
     * there.
     */
    static int MAJOR_VER = 1;
    static int MINOR_VER = 3;
    static int REVIS_VER = 0;
    private static final String VersionTable = "upload_version";
    public static final class VersionCols {
        static final String MajorVer = "major_ver";
        static final String MinorVer = "minor_ver";
        static final String RevisVer = "revis_ver";
    }

    private static final String ResumeTable = "upload_resume";
    public static final class ResumeCols {
        static final String FilePath = "file_path";
        static final String SessionId = "session_id";
        static final String Token = "token";
        static final String Url = "url";
        static final String ExtHeaders = "ext_headers";
        static final String Md5 = "md5";
    }

    UploadDB(Context context, Track track) {
        // The helper version stays 1 and onCreate and onUpgrade are empty, so only init builds and
        // migrates the schema.
        super(context, "upload.db", null, 1);
        mTrack = track;
        db = this.getWritableDatabase();
    }

    boolean init() {
        // opened again when an init follows a close
        db = this.getWritableDatabase();
        try {
            // Every step up to setTransactionSuccessful commits together; an exception skips that
            // call, so finally rolls all of them back.
            db.beginTransaction();

            Cursor vre = db.query("sqlite_master", null,
                    "type='table' AND name=?", new String[]{VersionTable},
                    null, null, null);
            // Checked before the CREATE below, which would otherwise make the version table always
            // exist.
            if (0 == vre.getCount()) {
                /* 没有版本表时，直接抛弃原有的续传表 */
                db.execSQL("DROP TABLE IF EXISTS " + ResumeTable + ";");
                Logger.INFO("version table is not exist, delete original table.");
            }
            vre.close();

            db.execSQL("CREATE TABLE IF NOT EXISTS " + VersionTable + "(" +
                    VersionCols.MajorVer + " INT NOT NULL, " +
                    VersionCols.MinorVer + " INT NOT NULL, " +
                    VersionCols.RevisVer + " INT NOT NULL);");
            vre = db.query(VersionTable, null, null, null, null, null, null);

            int last_major_ver = -1;
            int last_minor_ver = -1;
            int last_revis_ver = -1;
            // Only the first row is read; -1 left in place means no stored row, which skips every
            // migration step.
            if (0 != vre.getCount()) {
                if (vre.moveToNext()) {
                    last_major_ver =    vre.getInt(vre.getColumnIndex(VersionCols.MajorVer));
                    last_minor_ver =    vre.getInt(vre.getColumnIndex(VersionCols.MinorVer));
                    last_revis_ver =    vre.getInt(vre.getColumnIndex(VersionCols.RevisVer));
                }
            }
            vre.close();

            if (-1 != last_major_ver) {
                Logger.INFO(String.format(Locale.US, "last version: %d.%d.%d",
                        last_major_ver, last_minor_ver, last_revis_ver));

                // 1.0 records are discarded; the CREATE IF NOT EXISTS at the end rebuilds the
                // table with the full schema.
                if (last_major_ver == 1 && last_minor_ver == 0) {
                    db.execSQL("DROP TABLE " + ResumeTable + ";");
                }

                if (last_major_ver == 1 && last_minor_ver == 1) {
                    // CREATE TABLE AS copies the five columns with their data but keeps no
                    // constraints, which the index below restores for file_path.
                    db.execSQL("CREATE TABLE upload_temp AS SELECT " +
                            ResumeCols.FilePath + ", " + ResumeCols.SessionId + ", " +
                            ResumeCols.Token + ", " + ResumeCols.Url + ", " + ResumeCols.ExtHeaders +
                            " FROM " + ResumeTable + ";");
                    db.execSQL("DROP TABLE " + ResumeTable + ";");
                    db.execSQL("ALTER TABLE upload_temp RENAME TO " + ResumeTable + ";");
                    // the copy has no primary key: a unique path has replace overwrite a record again
                    db.execSQL("CREATE UNIQUE INDEX upload_resume_path ON " + ResumeTable + "(" +
                            ResumeCols.FilePath + ");");
                    // Lets the 1.2 step below run in the same init. Example: stored 1.1.0 runs
                    // this copy, then the md5 step, and is rewritten as 1.3.0.
                    last_minor_ver = 2;
                }

                if (last_major_ver == 1 && last_minor_ver == 2) {
                    // NOT NULL needs a default for existing rows; the loop below then replaces it
                    // with each file's MD5.
                    db.execSQL("ALTER TABLE " + ResumeTable + " ADD " + ResumeCols.Md5 +
                            " VARCHAR(64) DEFAULT 'hello' NOT NULL;");
                    List<String> paths = new ArrayList<>();
                    // Paths are collected and the cursor closed before any update runs.
                    Cursor c = db.query(ResumeTable, null, null, null, null, null, null);
                    if (c.getCount() > 0) {
                        while(c.moveToNext()) {
                            String filepath = c.getString(c.getColumnIndex(ResumeCols.FilePath));
                            paths.add(filepath);
                        }
                    }
                    c.close();

                    SQLiteStatement stat = db.compileStatement(
                            "UPDATE " + ResumeTable + " SET " + ResumeCols.Md5 + "=?" +
                                    " WHERE " + ResumeCols.FilePath + "=?;");
                    // One compiled statement is rebound per path, and clearBindings resets it for
                    // the next.
                    for (String elem : paths) {
                        String md5 = MD5.md5File(elem);
                        stat.bindString(1, md5);
                        stat.bindString(2, elem);
                        stat.execute();
                        stat.clearBindings();
                    }
                    stat.close();
                }
            }

            // The version table always ends with a single row holding the current version,
            // whatever was stored before.
            db.execSQL("DELETE FROM " + VersionTable + ";");
            db.execSQL(String.format(Locale.US,
                    "INSERT INTO %s(%s, %s, %s) VALUES(%d, %d, %d);",
                    VersionTable,
                    VersionCols.MajorVer,
                    VersionCols.MinorVer,
                    VersionCols.RevisVer,
                    UploadDB.MAJOR_VER,
                    UploadDB.MINOR_VER,
                    UploadDB.REVIS_VER));

            // Creates the table on a fresh install or after a drop and leaves an existing one as
            // it is; file_path as primary key allows one row per path.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + ResumeTable + "(" +
                    ResumeCols.FilePath + " VARCHAR(64) PRIMARY KEY, " +
                    ResumeCols.SessionId + " VARCHAR(32), " +
                    ResumeCols.Token + " VARCHAR(256), " +
                    ResumeCols.Url + " VARCHAR(128), " +
                    ResumeCols.ExtHeaders + " VARCHAR(1024) NOT NULL, " +
                    ResumeCols.Md5 + " VARCHAR(64) NOT NULL" +
                    ");");

            db.setTransactionSuccessful();

            return true;
        } catch (Exception e) {
            // A failed init is reported as kSqliteDBError under the generic upload step, with mark
            // code 1 and the exception message.
            Track.TrackMarkUploadFailData mark = mTrack.new TrackMarkUploadFailData();
            mark.code = 1;
            mark.detail = e.getMessage();
            mTrack.TrackOrderState(Track.kOtherFileUploadState, Track.kSqliteDBError, mark);
            Logger.ERROR(String.format(Locale.US, "init sqlite3 db occurs errors: %s", e.getMessage()));
            e.printStackTrace();
            return false;
        } finally {
            // Runs on both paths: it commits after setTransactionSuccessful, even though true was
            // already returned, and rolls back otherwise.
            db.endTransaction();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) { }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /**
     * Returns every stored row; an empty table gives an empty list, never null.
     */
    List<ResumeRecord> queryResumes() {
        List<ResumeRecord> list = new ArrayList<>();
        Cursor c = db.query(ResumeTable, null, null, null, null, null, null);
        if (c.getCount() > 0) {
            while(c.moveToNext()) {
                ResumeRecord elem = new ResumeRecord();
                elem.file_path =        c.getString(c.getColumnIndex(ResumeCols.FilePath));
                elem.session_id =       c.getString(c.getColumnIndex(ResumeCols.SessionId));
                elem.token =            c.getString(c.getColumnIndex(ResumeCols.Token));
                elem.url =              c.getString(c.getColumnIndex(ResumeCols.Url));
                elem.ext_headers_json = c.getString(c.getColumnIndex(ResumeCols.ExtHeaders));
                elem.md5 =              c.getString(c.getColumnIndex(ResumeCols.Md5));
                // Both duration fields are set to 10 on load; offset, file_size and recv_resp are
                // not stored and keep their defaults.
                elem.next_dura = 10;
                elem.curr_dura = 10;
                list.add(elem);
            }
        }
        c.close();
        return list;
    }

    void upsertResume(ResumeRecord record) {
        ContentValues values = new ContentValues();
        values.put(ResumeCols.FilePath, record.file_path);
        values.put(ResumeCols.SessionId, record.session_id);
        values.put(ResumeCols.Token, record.token);
        values.put(ResumeCols.Url, record.url);
        values.put(ResumeCols.ExtHeaders, record.ext_headers_json);
        values.put(ResumeCols.Md5, record.md5);
        // replaceOrThrow removes any row with the same file_path and inserts this one, so a
        // repeated path overwrites; a database error is thrown to the caller as SQLException.
        db.replaceOrThrow(ResumeTable, null, values);
        /* token 不写入日志 */
        Logger.INFO(String.format(Locale.US,
                "upsert resume record => file_path=%s, session_id=%s, token=%s, " +
                        "url=%s, ext_headers=%s, md5=%s",
                record.file_path, record.session_id, "***", record.url,
                record.ext_headers_json, record.md5));
    }

    void deleteResume(String path) {
        // A path with no row deletes nothing, and the log line is still written.
        db.delete(ResumeTable,
                ResumeCols.FilePath + "=?",
                new String[] { path });
        Logger.INFO(String.format(Locale.US,
                "delete resume record => file_path=%s", path));
    }

    class ResumeRecord {
        /**
         * The first six fields mirror the table columns; the rest exist only in memory.
         */
        String file_path;
        String session_id;
        String token;
        String url;
        String ext_headers_json;
        String md5;
        boolean recv_resp = false;
        int     offset = 0;
        int     next_dura = 10;
        int     curr_dura = 10;
        int     file_size = 0;
    }

}
