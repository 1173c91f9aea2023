/*
 * Represents one rolling log file whose name encodes a four-digit year, a four-digit month-day and
 * a sequence number, which the constructor parses back into int fields so callers can compare
 * files by date and order. create builds the name from a timestamp and a sequence, open attaches
 * an appending stream, and write, flush and close act on that stream only while it is open.
 */
package com.obbelix.pellemex.log;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogFile implements Closeable {

    /**
     * Produces the yyyy-MMdd middle of a file name, which namePattern captures as groups 1 and 2;
     * create and splitDate both use it, so the two always agree.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MMdd");
    private static Pattern namePattern = Pattern.compile("pellemex_log-(\\d{4})-(\\d{4})-(\\d+)\\.txt");
    File file;
    int year;
    int monthDay;
    int sequence;
    private FileOutputStream stream;

    LogFile(File file) {
        if (!isLogFileName(file.getName())) {
            throw new RuntimeException(file.getAbsolutePath() + " is not log file");
        }
        this.file = file;
        Matcher matcher = namePattern.matcher(file.getName());
        if (matcher.matches()) {
            // Integer.valueOf drops leading zeros in the month-day group, just as splitDate does,
            // so comparisons between parsed fields and splitDate results stay consistent.
            year = Integer.valueOf(matcher.group(1)).intValue();
            monthDay = Integer.valueOf(matcher.group(2)).intValue();
            sequence = Integer.valueOf(matcher.group(3)).intValue();
        }
    }

    /**
     * Formats the timestamp the same way as a file name and splits it on the dash, returning
     * {year, monthDay} for comparison with a file's parsed fields.
     */
    public static int[] splitDate(long val) {
        String time = dateFormat.format(new Date(val));
        String[] monthAndDay = time.split("-");
        int[] res = new int[monthAndDay.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = Integer.valueOf(monthAndDay[i]).intValue();
        }
        return res;
    }

    static LogFile create(File logDir, long ts, long sequence) {
        // %02d pads sequence 3 to 03, while 12 stays 12; the pattern accepts any number of digits,
        // so both parse back.
        String fileName = String.format("pellemex_log-%s-%02d.txt", dateFormat.format(new Date(ts)), Long.valueOf(sequence));
        File newLogFile = new File(logDir, fileName);
        if (!newLogFile.exists()) {
            try {
                // A failure here is ignored and the object is still returned; opening a
                // FileOutputStream later creates the file if it is still absent.
                newLogFile.createNewFile();
            } catch (IOException e) {
            }
        }
        return new LogFile(newLogFile);
    }

    @Override
    public String toString() {
        return String.format("%s", new Object[]{this.file.getName()});
    }

    static boolean isLogFileName(String name) {
        return namePattern.matcher(name).matches();
    }

    long size() {
        return this.file.length();
    }

    void open() throws FileNotFoundException {
        // Append mode keeps earlier content when the same file is reopened after a roll check.
        this.stream = new FileOutputStream(this.file, true);
    }

    @Override
    public void close() throws IOException {
        if (this.stream != null) {
            this.stream.close();
            this.stream = null;
        }
    }

    public void write(byte[] bytes) throws IOException {
        if (this.stream != null) {
            this.stream.write(bytes);
        }
    }

    public void flush() {
        if (this.stream != null) {
            try {
                this.stream.flush();
            } catch (IOException e) {
            }
        }
    }

    public void delete() {
        if (this.file != null) {
            this.file.delete();
            this.file = null;
        }
    }
}
