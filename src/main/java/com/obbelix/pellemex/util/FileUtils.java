/*
 * Builds file-system paths as strings under the external storage root and does small file tasks:
 * saving a stream into the courseware directory, copying files, naming files with a key hash and
 * reporting free space. saveStream ties the instance methods together by ensuring the directory,
 * then creating the file and filling it. saveStream and copyFile log or print failures instead of
 * throwing, while createFile passes IOException on. Most paths end in a separator, so file names
 * are appended directly.
 */
package com.obbelix.pellemex.util;

import android.os.Environment;
import android.os.StatFs;

import com.obbelix.rtc.pellemex.YtLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * Paths are built from external storage under a "Pellemex" root; instance methods work on the
 * courseware directory only.
 */
public class FileUtils {

    private String logTag = FileUtils.class.getSimpleName();

    /**
     * Does not create parent directories, so ensureCoursewareDir must run first. If the file
     * already exists, createNewFile returns false and the existing file is returned.
     */
    public File createFile(String fileName) throws IOException {
        File file = new File(getCoursewarePath() + fileName);
        file.createNewFile();
        return file;
    }

    /**
     * The mkdirs() result is ignored: the File is returned whether or not the directory could be
     * made, and an existing directory is left as it is.
     */
    public File ensureCoursewareDir() {
        File directory = new File(getCoursewarePath());
        directory.mkdirs();
        return directory;
    }

    public boolean coursewareFileExists(String fileName) {
        File file = new File(getCoursewarePath() + fileName);
        return file.exists();
    }

    /**
     * Copies the whole stream into the courseware directory in 4 KB chunks. On an error the
     * partial file is deleted and null is returned. inputStream is not closed here; the caller
     * owns it.
     */
    public File saveStream(String fileName, InputStream inputStream) {
        OutputStream outputStream = null;
        File file = null;
        try {
            // createFile does not create the directory, so this step must come first.
            ensureCoursewareDir();
            file = createFile(fileName);
            // Opening the stream truncates the file, so an earlier file with the same name is
            // overwritten.
            outputStream = new FileOutputStream(file);
            int bufSize = 1024 * 4;
            byte[] buf = new byte[bufSize];
            int count;
            // read returns -1 only at end of stream, and count can be smaller than the buffer, so
            // only count bytes are written each time.
            while ((count = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, count);
            }
            outputStream.flush();
        } catch (Exception e) {
            YtLog.verbose(logTag, "write file error :" + e.getMessage());
            if (file != null) {
                file.delete();
                file = null;
            }
        } finally {
            try {
                // If setup failed before the stream was opened, outputStream is still null; the
                // exception from this call is caught and printed below.
                outputStream.close();
            } catch (Exception closeException) {
                System.out.println(closeException);
            }
        }
        return file;
    }

    /**
     * 获取 SdCard 上的应用根目录
     */
    public static String getRootPath() {
        return Environment.getExternalStorageDirectory() + File.separator + "Pellemex";
    }

    /**
     * 日志目录
     */
    public static String getLogPath() {
        return getRootPath() + "/log/";
    }

    /**
     * 课程日志目录
     */
    public static String getCourseLogPath() {
        return getRootPath() + "/log/course/";
    }

    /**
     * 临时日志目录
     */
    public static String getTempLogPath() {
        return getRootPath() + "/log/temp/";
    }

    /**
     * 崩溃日志目录
     */
    public static String getCrashPath() {
        return getRootPath() + "/crash/";
    }

    /**
     * 上传的文件目录
     */
    public static String getUploadedPath() {
        return getRootPath() + "/uploaded/";
    }

    /**
     * 课件目录
     */
    public static String getCoursewarePath() {
        return getRootPath() + File.separator + "courseware/";
    }

    /**
     * 回放目录
     */
    public static String getPlaybackPath() {
        return getRootPath() + File.separator + "playback/";
    }

    /**
     * mustfile 目录
     */
    public static String getMustFilePath() {
        return getRootPath() + File.separator + "mustfile" + File.separator;
    }

    /**
     * headResult.png 的路径
     */
    public static String getHeadResultPath() {
        return getRootPath() + File.separator + "headResult.png";
    }

    /**
     * 生成hash文件名
     * @param key
     * @param fileName
     * @return
     */
    public static String buildHashedFileName(String key, String fileName) {
        // The non-Word branch treats the last four characters as the extension, so "notes.pdf"
        // becomes "notes-<md5 of key>.pdf". Names ending in .doc or .docx are cut at the last dot
        // and given .pdf, so "plan.docx" becomes "plan-<md5 of key>.pdf". Names shorter than four
        // characters throw StringIndexOutOfBoundsException.
        return (!fileName.endsWith(".doc") && !fileName.endsWith(".docx")) ?
                (fileName.substring(0, fileName.length() - 4) + "-" + CryptoUtils.md5(key) + fileName.substring(fileName.length() - 4))
                : (fileName.substring(0, fileName.lastIndexOf('.')) + "-" + CryptoUtils.md5(key) + ".pdf");
    }

    /**
     * 获取SdCard可用空间（单位byte）
     */
    public static long getAvailableExternalBytes() {
        StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Free bytes are the available blocks times the block size, both long values.
        return fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
    }

    public static String formatSize(long size) {
        // Divides by 1 << 20 (1048576), so 1572864 gives "1.5MB", and exactly 0 gives "0MB" rather
        // than "0.0MB". String.format uses the default locale, which may print a comma as the
        // decimal separator.
        return size == 0 ? "0MB" : String.format("%.1fMB", (float) size / (float) (1 << 20));
    }

    /**
     * Errors are printed, not thrown, so the caller cannot tell whether the copy happened. An
     * existing desFile is truncated by FileOutputStream and then filled from position 0 by one
     * transferTo call.
     */
    public static void copyFile(File srcFile, File desFile) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            if (!desFile.exists()) {
                desFile.createNewFile();
            }
            inputStream = new FileInputStream(srcFile);
            outputStream = new FileOutputStream(desFile);

            inChannel = inputStream.getChannel();
            outChannel = outputStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();

            }
        }

    }

    public static long getAvailableSpaceMb() {
        StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = fs.getBlockSize();
        // getAvailableBlocks() returns an int but blockSize is a long, so the product is computed
        // in long. The result is whole megabytes rounded down, so 3,000,000,000 bytes gives 2861.
        long availableSize = fs.getAvailableBlocks() * blockSize;
        if (availableSize == 0) {
            return availableSize;
        }
        return availableSize / 1024 / 1024;
    }
}
