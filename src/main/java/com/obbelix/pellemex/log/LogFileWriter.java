/*
 * Collects log lines from the Logger listener methods on any thread and writes them on one
 * background thread to daily rolling files in a log directory under the root path. Each call fills
 * a pooled LogRecord and puts it on the pending queue. The writer thread drains the queue, formats
 * each record and appends it to the current file and, when one is set, to a per-course stream. It
 * then returns the record to the recycled pool. Every 30 seconds the writer calls checkRoll, which
 * switches files on a day change or at rollSize, and trimOldFiles keeps the file list near eight
 * entries.
 */
package com.obbelix.pellemex.log;

import android.content.Context;
import android.util.Log;

import com.obbelix.rtc.IoUtils;
import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LogFileWriter implements Logger.LogListener {
    /**
     * Volatile so that the unsynchronized first check in getInstance sees a fully built writer.
     */
    private static volatile LogFileWriter instance;
    private File logDir;
    /**
     * chunkSize is never read; rolling uses rollSize (4 MiB).
     */
    private final int chunkSize = 1048576;
    private final int rollSize = 4194304;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS");
    private Date lastTime = new Date();
    /**
     * Pool of cleared records that obtainRecord reuses; writeRecord caps it at 64.
     */
    private BlockingQueue<LogRecord> recycled = new LinkedBlockingQueue();
    private BlockingQueue<LogRecord> pending = new LinkedBlockingQueue();
    /**
     * Known log files from oldest to newest: loadExistingFiles sorts them and openLogFile appends
     * each new one, so the last entry is the newest and index 0 the oldest.
     */
    private List<LogFile> files = new ArrayList();
    private Runnable writerTask = new Runnable() {
        public void run() {
            long t0 = System.currentTimeMillis();
            LogRecord rec = null;
            while (true) {
                try {
                    // Waking every 100 ms even when the queue is empty lets the 30-second roll
                    // check run without new records arriving.
                    rec = LogFileWriter.this.pending.poll(100, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                }
                long t1 = System.currentTimeMillis();
                if (30000 + t0 < t1) {
                    t0 = t1;
                    LogFileWriter.this.checkRoll();
                }
                if (rec != null && LogFileWriter.this.currentFile != null) {
                    LogFileWriter.this.writeRecord(rec);
                    // Drains everything queued after the first record, so one flush covers the
                    // whole batch.
                    do {
                        rec = LogFileWriter.this.pending.poll();
                        if (rec != null) {
                            LogFileWriter.this.writeRecord(rec);
                        }
                    } while (rec != null);
                    LogFileWriter.this.currentFile.flush();
                }
            }
        }
    };
    private Thread writerThread;
    private LogFile currentFile;
    private Context context;
    /**
     * Optional second destination set by openCourseFile; each line written to the log file is
     * copied here as well.
     */
    private FileOutputStream courseStream;

    public static LogFileWriter getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        synchronized (LogFileWriter.class) {
            if (instance == null) {
                instance = new LogFileWriter(context);
            }
        }
        return instance;
    }

    public static LogFileWriter peekInstance() {
        return instance;
    }

    /**
     * Only the application context is kept, so the singleton does not hold a shorter-lived
     * context. If the directory is still missing after mkdirs, setup stops before loading files or
     * starting the writer thread.
     */
    private LogFileWriter(Context context) {
        this.context = context.getApplicationContext();
        File f = new File(FileUtils.getRootPath(), "log");
        f.mkdirs();
        if (!f.exists()) {
            Log.e(LogFileWriter.class.getSimpleName(), String.format("init log writter failed: %s create failed", new Object[]{f.getAbsolutePath()}));
            return;
        }
        if (!f.isDirectory()) {
            Log.e(LogFileWriter.class.getSimpleName(), String.format("init log writter failed: %s is not directory!!", new Object[]{f.getAbsolutePath()}));
        }
        this.logDir = f;
        // Existing files must be loaded before checkRoll, so that rollFile can continue the newest
        // existing file instead of starting again at sequence 1.
        loadExistingFiles();
        checkRoll();
        this.writerThread = new Thread(this.writerTask);
        this.writerThread.start();
    }

    private boolean endsWithNewline(String s) {
        if (s == null || s.length() == 0) {
            return false;
        }
        if (s.charAt(s.length() - 1) == '\n') {
            return true;
        }
        return false;
    }

    private void writeRecord(LogRecord rec) {
        if (this.currentFile != null && rec != null) {
            this.lastTime.setTime(rec.time);
            String time = this.timeFormat.format(this.lastTime);
            if (!endsWithNewline(rec.message)) {
                rec.message += "\n";
            }
            // Example: info("Net", "hi") called on thread main with id 1 becomes "<time>
            // (main/1)/Net/I: hi" plus the newline added above.
            String msg = String.format("%s (%s/%s)/%s: %s", new Object[]{time, rec.threadName, Long.valueOf(rec.threadId), rec.tag, rec.message});
            try {
                this.currentFile.write(msg.getBytes());
                if (courseStream != null) {
                    this.courseStream.write(msg.getBytes());
                }
            } catch (Exception e) {
                logError("write log file failed: " + e.getMessage());
            }
            // keep a small pool of records for reuse
            if (this.recycled.size() < 64) {
                // Clearing drops the message and the names, so pooled records keep no old strings
                // alive.
                rec.clear();
                this.recycled.offer(rec);
            }
        }
    }

    private void logError(String msg) {
        Log.e("LogFileWriter", msg);
    }

    private LogFile openLogFile(long ts, int sequence) {
        LogFile newLog = LogFile.create(this.logDir, ts, sequence);
        this.files.add(newLog);
        return newLog;
    }

    private void rollFile() {
        LogFile newLog = null;
        if (this.files.size() <= 0) {
            // With no known files, the first file of the current day gets sequence 1.
            newLog = openLogFile(System.currentTimeMillis(), 1);
        } else {
            newLog = this.files.get(this.files.size() - 1);
            // Size*0.8 >= 4 MiB means a new file only after about 5 MiB, e.g. 5,242,880 bytes
            // gives 4,194,304. checkRoll triggers at 4 MiB, so between 4 and 5 MiB the same last
            // file is reopened. A new day starts a new file at sequence 1.
            long ts = System.currentTimeMillis();
            int[] date = LogFile.splitDate(ts);
            boolean sameDay = date[0] == newLog.year && date[1] == newLog.monthDay;
            if (!sameDay || (newLog.size() * 8) / 10 >= rollSize) {
                // On the same day the sequence continues from the last file, e.g. 2 becomes 3.
                newLog = openLogFile(ts, sameDay ? newLog.sequence + 1 : 1);
            }
        }
        try {
            // The old file is closed first; if open then fails, currentFile stays null and
            // writerTask discards records until a later checkRoll opens a file.
            IoUtils.closeQuietly(this.currentFile);
            this.currentFile = null;
            newLog.open();
            this.currentFile = newLog;
        } catch (Exception e) {
            logError("roll log error, open file for write failed: " + newLog + ", error: " + e.getMessage());
        }
        trimOldFiles();
    }

    private void trimOldFiles() {
        // Only one file is removed per call: the oldest, at index 0, which is closed before it is
        // deleted. A list of nine drops to eight.
        if (this.files.size() > 8) {
            LogFile f = this.files.remove(0);
            IoUtils.closeQuietly(f);
            f.delete();
        }
    }

    private void checkRoll() {
        // Starts true, so a missing current file always triggers a roll; it becomes false only on
        // the same day with the file still under rollSize.
        boolean needRoll = true;
        if (this.currentFile != null) {
            int[] date = LogFile.splitDate(System.currentTimeMillis());
            if (date[0] != this.currentFile.year || date[1] != this.currentFile.monthDay) {
                needRoll = true;
            } else if (this.currentFile.size() < rollSize) {
                needRoll = false;
            }
        }
        if (needRoll) {
            if (this.currentFile != null) {
                IoUtils.closeQuietly(this.currentFile);
                this.currentFile = null;
            }
            rollFile();
        }
    }

    private void loadExistingFiles() {
        if (this.logDir != null) {
            File[] logFiles = this.logDir.listFiles();
            if (logFiles != null) {
                int n = logFiles.length;
                for (int i = 0; i < n; i++) {
                    File f = logFiles[i];
                    if (LogFile.isLogFileName(f.getName())) {
                        this.files.add(new LogFile(f));
                    }
                }
                // Orders files by year, then month-day, then sequence; because month-day is MMdd
                // read as one int, numeric order matches calendar order within a year.
                Collections.sort(this.files, new Comparator<LogFile>() {
                    @Override
                    public int compare(LogFile a, LogFile b) {
                        if (a.year < b.year) {
                            return -1;
                        }
                        if (a.year > b.year) {
                            return 1;
                        }
                        if (a.monthDay < b.monthDay) {
                            return -1;
                        }
                        if (a.monthDay > b.monthDay) {
                            return 1;
                        }
                        if (a.sequence < b.sequence) {
                            return -1;
                        }
                        if (a.sequence > b.sequence) {
                            return 1;
                        }
                        return 0;
                    }
                });
            }
        }
    }

    /**
     * The file name is appended straight to getCourseLogPath with no separator added, and an
     * existing file is appended to rather than replaced. The course_<id>_<expiry>.txt layout is
     * what LogUploader splits on underscores.
     */
    public void openCourseFile(String courseId, long expiredtime) {
        String fileName = "course_" + courseId + "_" + expiredtime + ".txt";
        File logFile = new File(FileUtils.getCourseLogPath() + fileName);
        try {
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            this.courseStream = new FileOutputStream(logFile, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void closeCourseFile() {
        if (this.courseStream != null) {
            try {
                this.courseStream.flush();
                this.courseStream.close();
                this.courseStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes a pooled record if one is free and otherwise allocates a new one; writeRecord returns
     * records to the pool.
     */
    private LogRecord obtainRecord() {
        LogRecord rec = this.recycled.poll();
        if (rec == null) {
            return new LogRecord();
        }
        return rec;
    }

    private long currentTime() {
        return System.currentTimeMillis();
    }

    private void enqueue(String cls, String type, String message) {
        LogRecord rec = obtainRecord();
        Thread t = Thread.currentThread();
        rec.fill(currentTime(), cls + "/" + type, message, t.getId(), t.getName());
        this.pending.offer(rec);
    }

    @Override
    public void verbose(String cls, String message) {
        // Verbose messages get the level letter D, not V.
        enqueue(cls, "D", message);
    }

    @Override
    public void info(String cls, String message) {
        enqueue(cls, "I", message);
    }

    @Override
    public void warn(String cls, String message) {
        enqueue(cls, "W", message);
    }

    @Override
    public void error(String cls, String message) {
        enqueue(cls, "E", message);
    }
}
